/*
 * Sells coin and gem reloads by premium SMS and then polls a billing server to see whether the
 * charge went through. buyItem checks the price and the SIM provider and asks for confirmation. It
 * then sends an SMS with the game keyword, the item id and the user id, and starts
 * requestServerBuyResult ten seconds later. Each poll sends an encrypted request and decrypts the
 * reply, inflating it when the server says it is compressed. The reply's running coin and gem
 * totals are compared with totals stored through the game data listener, and only the difference
 * is granted. init must come first because it sets activity and simCardInfo.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSMaxisBillingHelper{
	/**
	 * Number of follow-up polls after the first: requestServerBuyResult(30) counts down to 0, so
	 * up to 31 requests are made, 10 seconds apart, about five minutes in all.
	 */
	public static final int REQUEST_COUNT = 30;
	
	private static SNSMaxisBillingHelper smsHelper = null;
	private Activity activity = null;
	
	private String urlPath = "http://billing.example/mo/charge";
	
	/**
	 * Created in init; buyItem reads its provider type, so init must run first.
	 */
	SIMCardInfo simCardInfo = null;
	
	public static SNSMaxisBillingHelper getHelper(){
		if(smsHelper == null){
			smsHelper = new SNSMaxisBillingHelper();
		}
		return smsHelper;
	}
	
	public void init(Activity act){
		activity = act;
		simCardInfo = new SIMCardInfo(activity);
	}

	
	/**
	 * Returns true once sendTextMessage accepts the message without throwing; it does not wait for
	 * delivery, and nothing in this class receives the empty broadcast set as the sent intent.
	 */
	public boolean sendSMS(String address, String content){
		boolean ret = true;
		try {
			SmsManager smsManager = SmsManager.getDefault();
			PendingIntent sentIntent = PendingIntent.getBroadcast(activity, 0, new Intent(), 0);
			
			smsManager.sendTextMessage(address, null, content, sentIntent, null);
		} catch (Exception ex) {
			ex.printStackTrace();
        	SNSDialogListener handle = new SNSDialogListener(){
				@Override
				public void onButtonClick(int action){
				}	
			};
			SNSConfigManager.getConfigManager().showAlertDialog("Promotion", "" + ex.toString(), new String[]{""}, handle);
			SNSConfigManager.getConfigManager().logErrorInfo("SNSSMSHelper sendSMS error!");
			ret = false;
		}
		return ret;
	}

	/**
	 * requestCount is how many retries are still allowed; each retry, after an uncharged reply or
	 * a network failure, passes requestCount - 1, and retrying stops at 0.
	 */
	public void requestServerBuyResult(final int requestCount){
		RequestParams params = new RequestParams();
		final 	SNSConfigManager mgr = SNSConfigManager.getConfigManager();

		final SNSGameDataListener lsn = mgr.getGameDataListener();
		
		String userID = mgr.getCurrentUserID();

		String keyword = lsn.getGameConfigParam(5);	
		
		JSONObject paramJsn = new JSONObject();
		try {
			// The current user id fills both uid and mobile; type carries game config parameter 5,
			// the same keyword that buyItem puts in the SMS.
			paramJsn.put("uid", userID);
			paramJsn.put("type", keyword);
			paramJsn.put("mobile", userID);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		
		byte[] key = "".getBytes();
		byte[] iv = "".getBytes();
		// The JSON is encrypted with DES in CBC mode and then Base64-encoded; the reply is
		// Base64-decoded and decrypted with the same key and iv, the same steps in reverse.
		params.put("data", Base64.encode(DESUtil.CBCEncrypt(paramJsn.toString().getBytes(), key, iv)));
		params.put("usezip", "0");
		SNSHttpHelper.get(urlPath, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				// An empty reply, and any decode or parse failure below, ends polling with no
				// retry.
				if(content == null || content.length() == 0){
					mgr.logErrorInfo("content error.");
					return;
				}
				String data;
				int usezip;
				JSONObject contentJSN;
				try {
					contentJSN = new JSONObject(content);
					data = contentJSN.optString("data");
					usezip = contentJSN.optInt("usezip");
					if(contentJSN == null){
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				byte[] dataBase64;
				try {
					dataBase64 = Base64.decode(data);
					if(dataBase64 == null){
						return;
					}
				} catch (Base64DecoderException e) {
					e.printStackTrace();
					return;
				}
				
				byte[] b = DESUtil.CBCDecrypt(dataBase64, key, iv);
				// The reply's usezip field says whether it is zlib-compressed; the request always
				// sends usezip 0.
				if(1 == usezip) {
					b = ZLibUtils.decompress(b);
				}
				
				String info = new String(b);
				
				JSONObject dataJSN;
				try {
					dataJSN = new JSONObject(info);
					if(dataJSN == null){
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				JSONObject itemJSN = dataJSN.optJSONObject("items");

				// charged 0 means the server has not yet seen the charge, so another poll is
				// scheduled in 10 seconds while retries remain; new Handler() binds to the calling
				// thread's Looper.
				if (dataJSN.optInt("charged") == 0) {
					if (requestCount > 0){
						new Handler().postDelayed(new Runnable(){
							public void run() {
								requestServerBuyResult(requestCount - 1);
							}
						}, 10000);
					}
				}
				else {
					int coin_total_server = itemJSN.optInt("coin");
					int gem_total_server = itemJSN.optInt("");
					String msg = "You just get";
					int coin_add = 0;
					int gem_add = 0;
					
					// Grants only the growth of the server's running total over the stored one:
					// stored 100 and server 150 grants 50 and stores 150, while server 120 against
					// stored 150 grants nothing and keeps 150, so the stored total never goes
					// down.
					int coin_total = lsn.getExtraInfoInt("kMaxisChargeCoinTotal");
					if(coin_total_server > coin_total) {
						coin_add = coin_total_server - coin_total;
						coin_total = coin_total_server;
					}
					lsn.setExtraInfoInt("kMaxisChargeCoinTotal", coin_total);
					
					int gem_total = lsn.getExtraInfoInt("kMaxisChargeGemTotal");
					if(gem_total_server > gem_total) {
						gem_add = gem_total_server - gem_total;
						gem_total = gem_total_server;
					}
					lsn.setExtraInfoInt("kMaxisChargeGemTotal", gem_total);
					
					// Neither total grew, so nothing is granted and a toast shows the coin totals
					// instead.
					if(coin_add <= 0 && gem_add <= 0) {
			    		Toast.makeText(activity.getApplicationContext(), "val:0."
			    				+ "coin_total:" + coin_total + " coin_total_server:" + coin_total_server, 
			    				Toast.LENGTH_SHORT).show();
					}
					else {
						if (coin_add > 0) {
							// Coins are added as resource type 1 and gems, below, as type 2, each
							// named with CoinName1 or CoinName2.
							mgr.getGameDataListener().addGameResource(1, coin_add);

							String coinName = mgr.getLocalizedString("CoinName1", "coin");
							// The plural form is used only for amounts above one.
							if(coin_add > 1)
								coinName = SNSStringUtil.getPluralWord(coinName, coin_add);
							msg +=  " " + coin_add + " " + coinName + "!";
						}
						if (gem_add > 0) {
							String coinName = mgr.getLocalizedString("CoinName2", "");
							if(gem_add > 1)
								coinName = SNSStringUtil.getPluralWord(coinName, gem_add);						
							mgr.getGameDataListener().addGameResource(2, gem_add);
							
							msg += " " + gem_add + " " + coinName + "!";
						}
						
						SNSDialogListener handle = new SNSDialogListener(){
							@Override
							public void onButtonClick(int action){
							}	
						};
						SNSConfigManager.getConfigManager().showAlertDialog("Promotion", msg, new String[]{""}, handle);
						
						mgr.logErrorInfo("maxis billing verify success.");
					}
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse){
				mgr.logErrorInfo("maxis billing verify fail.");
				// A network failure retries on the same 10-second schedule as an uncharged reply.
				if (requestCount > 0){
					new Handler().postDelayed(new Runnable(){
						public void run() {
							requestServerBuyResult(requestCount - 1);
						}
					}, 10000);
				}
			}
		});
	}
	
	public void buyItem(String itemID){
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		final SNSGameDataListener lsn = mgr.getGameDataListener();
		final int price = lsn.getIAPItemPriceInt(itemID);

		// Items priced above 50 are refused before the provider check.
		if(price > 50) {
			SNSConfigManager.getConfigManager().showAlertDialog("Promotion", "Coming soon!", new String[]{""}, 
			new SNSDialogListener(){
				@Override
				public void onButtonClick(int action){
				}	
			});
			
			return;
		}
		
		// provider type 4: Maxis
		if(4 != simCardInfo.getProviderType()) {
			SNSConfigManager.getConfigManager().showAlertDialog("Promotion", "Reload is only allowed for Maxis User!", new String[]{""}, 
			new SNSDialogListener(){
				@Override
				public void onButtonClick(int action){
				}	
			});
			
			return;
		}
		
		final String itemName = lsn.getIAPItemName(itemID);
		final int type = lsn.getIAPItemType(itemName);
		final int count = lsn.getIAPItemCount(itemID);
		
		// Button index 0 confirms; index 1, Cancel, does nothing.
		SNSDialogListener handle = new SNSDialogListener(){
			@Override
			public void onButtonClick(int action){
				if(action == 0) {
					String keyword = lsn.getGameConfigParam(5);

					String userID = mgr.getCurrentUserID();
					// The user id goes into both the SMS and the poll, so an empty or zero id
					// stops the purchase here.
					if(userID == null || userID.length() == 0 || "0".equals(userID)) {
			    		Toast.makeText(activity.getApplicationContext(), "userid: 0.", 
			    				Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The body is the keyword, the item id with gold replaced by coin, and the
					// user id, separated by spaces; item gold100 for user 77 becomes the keyword
					// followed by coin100 77.
					boolean send =  SNSMaxisBillingHelper.this.sendSMS("23110", keyword + " " + itemID.replace("gold", "coin") + " " + userID);
					if(send){
						// Polling starts 10 seconds after a successful send, with the full
						// REQUEST_COUNT retries; nothing is polled if the send fails.
						new Handler().postDelayed(new Runnable(){
							public void run() {
								requestServerBuyResult(REQUEST_COUNT);
							}
						}, 10000);
					}
				}
			}	
		};
		
		String coinName = mgr.getLocalizedString("CoinName1", "coin");
		if(type == 2)
			coinName = mgr.getLocalizedString("CoinName2", "");
		if(count > 1)
			coinName = SNSStringUtil.getPluralWord(coinName, count);
		
		// price is an int printed through %s, so price 5 and count 100 read as RM5 for 100
		// followed by the plural coin name.
		SNSConfigManager.getConfigManager().showAlertDialog("Promotion", String.format("You will purchase RM%s for %s %s!", price, count, coinName), new String[]{"", "Cancel"}, handle);
	}
}
