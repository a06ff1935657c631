/*
 * Contract the game implements so the SNS utilities can read and change its state. It covers IAP
 * item prices, names, types and counts, and game resources. It also covers export, import,
 * verification and saving of save data, key-value extra info, config parameters and plugins. The
 * integer constants are the type and parameter codes shared by both sides. After a billing
 * success, IAPListener calls onBuyIAPItem and then getIAPItemPriceInt, both on the UI thread.
 */
package com.evsara.snsutils;

import java.util.ArrayList;

public interface SNSGameDataListener {

	public void updateWorldMapUI();
	
	/**
	 * The returned integer price is sent as the currency value in the payment report that
	 * IAPListener starts.
	 */
	public int getIAPItemPriceInt(String productId);
	public ArrayList<String> getIAPItemIDList();
	
	public void purchaseAlipay(String outTradeNo);

	public String getIAPItemName(String productId);

	public int getIAPItemType(String productId);	
	public int getIAPCoinCount(int itemType);
	public int getIAPLeafCount(int itemType);

	/**
	 * Called by IAPListener on the UI thread with the pay code and the trade ID; the trade ID is
	 * the string "null" when the SDK returned none.
	 */
	public void onBuyIAPItem(String _strPayCode, String _strTransactionID);

	public SNSPluginInterface getPlugin(String key);

	public Object getExtraInfo(String key);
	
	public String exportToString();
	
	public boolean importFromString(String gameData);

	public void saveGame();

	public String getGameConfigParam(int paramType);

	public String getGoogleLicenseKey();

	public int getGameResource(int type);

	public void setGameDataFB(String fbData);

	public int getServerKey();

	public int getTopFarmCurAPIVersion();

	public int getIAPItemCount(String productId);

	public void addGameResource(int type, int nAdd);

	public String exportToString1();

	public int recordPurchaseEvents(String transCode, String transReason,
			String purchaseCurrency);

	public void setExtraInfo(String key, Object obj);

	public boolean verifySaveData(String saveStr);

	public void setExtraInfoInt(String key, int value);

	public int getExtraInfoInt(String key);
	
	public static final int GAME_RESOURCE_TYPE_COIN = 1;
	public static final int GAME_RESOURCE_TYPE_LEAF = 2;
	public static final int GAME_RESOURCE_TYPE_EXP = 3;
	public static final int GAME_RESOURCE_TYPE_LEVEL = 4;
	public static final int GAME_RESOURCE_TYPE_IAP_COIN = 5;
	public static final int GAME_RESOURCE_TYPE_IAP_LEAF = 6;
	public static final int GAME_RESOURCE_TYPE_IAP_PROMO = 7;

	public static final int PARAMTYPE_GOOGLEBILLINGPREFIX = 1;
	public static final int PARAMTYPE_SUB_APP_ID = 2;
	public static final int PARAMTYPE_APPSCHEME = 3;
	public static final int PARAMTYPE_GAME_GROUP = 4;
	public static final int PARAMTYPE_APP_KEYWORD = 5;
	public static final int PARAMTYPE_FACEBOOK_SYCH_FLAG = 6;
	public void onAddFreeCoins(int nAddCoins);

	ArrayList<String> getStoredTransactionIDList();
	void onAddItem(String productId, int nToAddCountAll);
	void buyIAPItem(String pProductId);
}
