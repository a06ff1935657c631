/*
 * Connects the native game code to Android services. It loads the in-app item list from a raw CSV
 * resource, and the task list and remote-file list from hashed config JSON. It reads and writes a
 * hash-checked save file whose extraInfo object holds purchase history and bonus state. It sends
 * purchases to one of four billing paths, chosen by SNSConfigManager.PLATFORM_CURRENT, which the
 * constructor derives from the package type. Callers use getHelper, then initSession, then
 * loadSaveData; the loaded game string reaches native code through startGameScene, because
 * loadSaveData first passes null.
 */
package com.evsara.apphelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fenrera.farmfamily.FarmFamily;
import com.fenrera.farmfamily.R;
import com.evsara.snsutils.CSVReader;
import com.evsara.snsutils.SNSApplicationListener;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSDialogListener;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSFileUtil;
import com.evsara.snsutils.SNSGameDataListener;
import com.evsara.snsutils.SNSGoogleBillingHelper;
import com.evsara.snsutils.SNSMMBillingHelper;
import com.evsara.snsutils.SNSMultiIAPBillingHelper;
import com.evsara.snsutils.SNSPluginInterface;
import com.evsara.snsutils.SNSServerHelper;
import com.evsara.snsutils.SNSStringUtil;
import com.evsara.snsutils.WeiXinHelper;
import com.evsara.snsutils.WeiXinListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SNSGameHelper implements SNSGameDataListener, WeiXinListener, SNSApplicationListener
{

	/**
	 * Constant returned by getTopFarmCurAPIVersion.
	 */
	private static final int TOPFARM_CURRENT_APIVER=9;
	
	/**
	 * Singleton instance, created by the first getHelper call and reused afterwards.
	 */
	private static SNSGameHelper gHelper=null;
	
	/**
	 * Public resource codes, kept apart from the values 1 and 2 that getIAPItemType returns for
	 * purchasable currencies.
	 */
	public static final int RESOURCE_TYPE_BOOSTER_X3=101;
	public static final int RESOURCE_TYPE_BOOSTER_X5=102;
	public static final int RESOURCE_TYPE_BOOSTER_X10=103;
	public static final int RESOURCE_TYPE_COLLECTION_ITEM=104;
	public static final int RESOURCE_TYPE_MACHINE_KEY=105;
	
	private SnsLoadingActivity loadingActivity=null;
	/**
	 * FarmFamily activity set by initSession. The Amazon purchase path, the UI-thread purchase
	 * path, the display-size getters and getNativeThumbBitmap dereference it, so they need
	 * initSession to have run first.
	 */
	private FarmFamily slotsCasino=null;
	private SplashActivity splashActivity=null;
	/**
	 * Java-side state saved next to the native game string under the "extInfo" key. Keys used here
	 * are pendingIAP, iapList, totalPay, iapSkipCount and kSlotDailyBonusDate.
	 */
	private JSONObject extraInfo=null;
	/**
	 * CSV rows keyed by item ID, which the lookups here query with optJSONObject(itemID).
	 * iapItemListArray holds the same rows in file order for getIAPItemIDText.
	 */
	private JSONObject iapItemList=null;
	private JSONArray iapItemListArray=null;
	/**
	 * Machine ID to record map filled by loadRemoteFiles. Reloads overwrite entries with the same
	 * ID and never remove entries.
	 */
	private JSONObject m_remoteMachines=null;
	/**
	 * Item ID that onBuyIAPItem uses in place of the test SKU "android.test.purchased".
	 */
	public String curItemID=null;
	/**
	 * Config manager reference assigned in initSession. Methods that read it throw
	 * NullPointerException if they run before that call.
	 */
	private SNSConfigManager mgr2=null;
	/**
	 * Game string read by loadSaveData and held until onGameSceneLoaded passes it to native code
	 * and clears it.
	 */
	private String loadedGameData=null;
	/**
	 * The no-argument Handler constructor binds to the looper of the creating thread. Each message
	 * must carry a JSONObject with an "ID" field, and one unit of that product is bought through
	 * SNSMMBillingHelper.
	 */
	Handler buyHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int qty = 1;
			JSONObject rec=(JSONObject)msg.obj;
			String productID=rec.optString("ID");
			SNSMMBillingHelper.getHelper().purchaseProduct(productID,qty);
		}
	};
	/**
	 * Runs delayed work on the creating thread's looper; showEmailLinkPrize uses it.
	 */
	Handler prizeHandler=new Handler();
	/**
	 * Round-robin position in kPopupOfferList. It persists between showPopupOffer calls so each
	 * call starts after the vendor tried last.
	 */
	int m_popupShown=0;
	
	/**
	 * Hands an argument to threads started by buyIAPItem and openURL. Each thread reads the field
	 * when it runs, not at the time of the call.
	 */
	private String pendingParam=null;
	private HandlerThread pendingThread=null;

	/**
	 * PLATFORM_CURRENT is set once here: MM package gives 3, Alipay package gives 2, Amazon
	 * package gives 1, and anything else gives 0. Item-list file names, billing paths and
	 * item-name languages all branch on this value.
	 */
	public SNSGameHelper()
	{
		extraInfo=new JSONObject();
		m_remoteMachines=new JSONObject();
		if( PackageType.instance().getPackageType() == PackageType.PT_MM_CN_WEIXIN_MM )
		{
			SNSConfigManager.PLATFORM_CURRENT=3;
		}
		else if( PackageType.instance().getPackageType() == PackageType.PT_TOPGAME_CN_WEIXIN_ALIPAY )
		{
			SNSConfigManager.PLATFORM_CURRENT=2;
		}
		else if( PackageType.instance().getPackageType() == PackageType.PT_AMAZON_EN_FACEBOOK )
		{
			SNSConfigManager.PLATFORM_CURRENT=1;
		}
		else
		{
			SNSConfigManager.PLATFORM_CURRENT=0;
		}
	}
	
	public static SNSGameHelper getHelper()
	{
		if( gHelper == null )
		{
			gHelper=new SNSGameHelper();
		}
		
		return gHelper;
	}
	
	
	/**
	 * Registers this object as the server app delegate, the game-data listener and the WeiXin
	 * listener, and caches the config manager in mgr2.
	 */
	public void initSession(FarmFamily act)
	{
		slotsCasino=act;
		
		SNSServerHelper.getHelper().setAppDelegate(this);
		mgr2=SNSConfigManager.getConfigManager();
		SNSConfigManager.getConfigManager().setGameDataListener(this);
		
		WeiXinHelper.getHelper().setWXlistener(this);
	}
	
	/**
	 * Picks the CSV by platform: 2 reads iapitemlist1, 3 reads iapitemlist2, and others read
	 * iapitemlist. The resource is parsed into both a keyed dictionary and an ordered array. Any
	 * exception is swallowed and leaves the fields as they were, which may be null.
	 */
	private void loadIapItemList()
	{
		SNSConfigManager mgr=SNSConfigManager.getConfigManager();
		String iapfilename="iapitemlist";
		
		if( SNSConfigManager.PLATFORM_CURRENT == 2 )
		{
			iapfilename="iapitemlist1";
		}
		else if( SNSConfigManager.PLATFORM_CURRENT == 3 )
		{
			iapfilename="iapitemlist2";
		}
		int resID=mgr.getResourceID(iapfilename, "raw");
		InputStream in = mgr.getContext().getResources().openRawResource(resID);
		
		try{
			InputStreamReader reader = new InputStreamReader(in,"UTF-8");
			iapItemList = CSVReader.readCSVFileIntoDictionary(reader, ',');
			mgr.logErrorInfo("fileHash:"+iapItemList.toString());
			reader.close();
			
			in = mgr.getContext().getResources().openRawResource(resID);
			reader = new InputStreamReader(in,"UTF-8");
			iapItemListArray = CSVReader.readCSVFileIntoArray(reader, ',');
			reader.close();
			in.close();
				
		}
		catch (Exception ex){
		}
		
		// Tells native code the list is present. The check also passes when this load failed but
		// an earlier load succeeded.
		if( iapItemList != null )
		{
			setGoldsAmount();
		}
	}
	
	/**
	 * Each task in the hashed JSON array that matches this sub-app and is inside its start/end
	 * dates is passed to native code as ID plus end time. Any exception, including a bad number in
	 * one task, stops processing of the remaining tasks.
	 */
	private void loadTaskList()
	{
		SNSConfigManager mgr=SNSConfigManager.getConfigManager();
		String remoteFilePath=mgr.getConfigPath()+"/item_tasklist_new";
		String text=mgr.readHashedSaveData(remoteFilePath);

		if( text == null )
		{
			return;
		}
		
		try{
			InputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
			if( in == null )
			{
				return;
			}

			// A non-numeric sub-app ID throws here, which is caught below, so no task is set.
			int subAppID=Integer.parseInt(mgr.getSubAppID());
			
			JSONArray taskArray=new JSONArray(text);
			for( int i=0; i < taskArray.length(); i++ )
			{
				JSONObject taskobj=taskArray.optJSONObject(i);
				String taskID=taskobj.optString("ID");
				String endTime=taskobj.optString("endTime");
				String startTime=taskobj.optString("startTime");
				String subID=taskobj.optString("subID");
				String periodType=taskobj.optString("periodType");
				// A missing durationHour becomes "" and Integer.parseInt throws. That ends the
				// loop for this and all later tasks.
				int durationHour=Integer.parseInt(taskobj.optString("durationHour"));
				
				if( isSubApp(subAppID, subID) )
				{
					// Dates are parsed in the device's default time zone and converted to seconds
					// to compare with getCurrentTime.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					Date dt=df.parse(endTime);
					long etime=0;
					if( dt != null )
					{
						etime=dt.getTime()/1000;
					}

					long stime=0;
					dt=df.parse(startTime);
					if( dt != null )
					{
						stime=dt.getTime()/1000;
					}
					
					long now=mgr.getCurrentTime();
					// Both bounds are strict, so a task is skipped at exactly its start or end
					// second.
					if( now > stime && now < etime )
					{
						// Recurring tasks end at the close of the current week or month period
						if( periodType != null && periodType.equals("week") )
						{
							// Example with stime=0 and now 10 days later (864000 s): gap=1, so
							// etime=604800. With durationHour 0 the end moves to 1209600 (day 14)
							// and the task is kept. With durationHour=24 the end is 691200, which
							// is below now, so the task is skipped for the rest of this week.
							long gap=(now-stime)/(7*24*3600);
							
							etime=stime+gap*86400*7;
							if( durationHour > 0 )
							{
								etime+=durationHour*3600;
							}
							else
							{
								etime+=7*24*3600;
							}
							
							if( now > etime )
							{
								continue;
							}
								
						}
						if( periodType != null && periodType.equals("month") )
						{
							// Same scheme with fixed 30-day periods. For example, now at day 45
							// gives gap 1 and a period starting at day 30.
							long gap=(now-stime)/(30*24*3600);
							
							etime=stime+gap*86400*30;
							if( durationHour > 0 )
							{
								etime+=durationHour*3600;
							}
							else
							{
								etime+=30*24*3600;
							}
							
							if( now > etime )
							{
								continue;
							}

						}
						// etime is narrowed to int seconds before crossing into native code.
						severToSetMissionByTag(Integer.parseInt(taskID), (int)etime);
					}

				}
			}
			
			mgr.logErrorInfo("loadTaskList run");
			
			in.close();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
				
	}
	
	/**
	 * Null, empty or "all" match every sub-app. Otherwise the list is split on commas and compared
	 * as integers, so "3,7" matches 7. An entry such as " 7" or "x" throws NumberFormatException
	 * to the caller.
	 */
	private boolean isSubApp(int subID, String idList)
	{
		if( idList == null || idList.length()==0 || idList.equals("all") )
		{
			return true;
		}
		String[] ob=idList.split(",");
		for( String sid : ob )
		{
			if( Integer.parseInt(sid) == subID )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fills m_remoteMachines from the "item_remotefiles" array in the hashed config file. If the
	 * key is missing, the null array throws, the exception is caught, and the map is left
	 * unchanged.
	 */
	private void loadRemoteFiles()
	{
		SNSConfigManager mgr=SNSConfigManager.getConfigManager();
		String remoteFilePath=mgr.getConfigPath()+"/item_remotefiles";
		String text=mgr.readHashedSaveData(remoteFilePath);
		if( text == null )
		{
			return;
		}
		
		try{
			InputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
			if( in == null )
			{
				return;
			}
			
			InputStreamReader reader = new InputStreamReader(in,"UTF-8");
			
			JSONObject obj=new JSONObject(text);
			JSONArray machinesArray=obj.optJSONArray("item_remotefiles");
			for( int i=0; i < machinesArray.length(); i++ )
			{
				JSONObject rec=machinesArray.optJSONObject(i);
				String machineID=rec.optString("ID");
				m_remoteMachines.putOpt(machineID,rec);
			}


			mgr.logErrorInfo("loadRemoteFiles run");
			reader.close();
			
			in.close();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null before a successful load. Otherwise it returns every item ID in JSONObject key
	 * order, which is not the CSV order.
	 */
	@Override
	public ArrayList<String> getIAPItemIDList()
	{
		ArrayList<String> list=null;
		if( iapItemList == null )
		{
			return null;
		}
		
		list=new ArrayList<String>();
		
		Iterator<String> it=iapItemList.keys();
		while( it.hasNext() )
		{
			String key=it.next();
			list.add(key);
		}
		
		return list;
	}
	
	/**
	 * Wraps the ordered rows under "iapitemlist". If the array is null, put removes the key and
	 * the result is "{}".
	 */
	public String getIAPItemIDText()
	{
		JSONObject iapObj=new JSONObject();
		
		try {
			iapObj.put("iapitemlist", iapItemListArray);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return iapObj.toString();
	}
	
	/**
	 * Returns 1 or 2 for the two currency item names; the Chinese names apply on platforms 2 and
	 * 3, the English names otherwise. Zero means the item is not a currency, and onBuyIAPItem then
	 * calls purchaseSucceedNative instead.
	 */
	@Override
	public int getIAPItemType(String itemName)
	{
		if( SNSConfigManager.PLATFORM_CURRENT == 2 ||  SNSConfigManager.PLATFORM_CURRENT == 3  )
		{
			if( itemName.equals("超级星星"))
			{
				return 1;
			}
			else if( itemName.equals("宝石"))
			{
				return 2;
			}
		}
		else
		{
			if( itemName.equals("beans"))
			{
				return 1;
			}
			else if( itemName.equals("gold"))
			{
				return 2;
			}
		}
		return 0;
	}
	
	@Override
	public boolean verifySaveData(String data)
	{
		return true;
	}
	
	/**
	 * Runs at config load and again on every return to the foreground through onGoesForground.
	 */
	@Override
	public void loadConfigFiles()
	{
		loadIapItemList();
		loadTaskList();	
		loadRemoteFiles();
	}
	
	/**
	 * Every path calls setGameData(null) so native code starts empty. The save is hashed JSON of
	 * the form {"data": game string, "extInfo": object}. If the hash does not verify, extraInfo
	 * keeps its current value and no game string is stored.
	 */
	@Override
	public void loadSaveData()
	{
		loadedGameData=null;
		SNSConfigManager mgr=SNSConfigManager.getConfigManager();
		String fileName="save.dat";
		
		if( !mgr.isUserFileExists(fileName) )
		{
			setGameData(null);
			return;
		}
		
		try {
			InputStream in=mgr.getContext().openFileInput(fileName);
			String text=SNSFileUtil.readTextFromInputStream(in);

			if( !mgr.verifySaveDataWithHash(text)  )
			{
				mgr.logErrorInfo(fileName+" is corrupt, refuse to read it.");
				setGameData(null);
			}
			else
			{
				String gameData=mgr.stripHashFromSaveData(text);
				
				
				JSONObject data=new JSONObject(gameData);
				extraInfo=data.optJSONObject("extInfo");
				
				if( extraInfo == null )
				{
					extraInfo=new JSONObject();
				}
				
				String gameStr=data.optString("data");
				loadedGameData=gameStr;
				// The real game string waits in loadedGameData until the game scene exists.
				setGameData(null);
				mgr.logErrorInfo("load game data ok:"+gameData);
				
			}
		}
		catch (Exception ex)
		{
			setGameData(null);
			mgr.logException(ex);
		}
		
	}
	
	public void setSplashActivity(SplashActivity activity)
	{
		splashActivity=activity;
	}
	
	@Override
	public void startMainActivity()
	{
		// Needs setSplashActivity first; otherwise this throws NullPointerException.
		splashActivity.startGameScene();
	}
	
	/**
	 * Delivers the stored game string once and then clears it, so a second call does nothing.
	 */
	public void onGameSceneLoaded()
	{
		if( loadedGameData != null )
		{
			setGameData(loadedGameData);
			loadedGameData=null;
		}
	}
	
	@Override
	public void startGameScene()
	{
		onGameSceneLoaded();

		// Records the current time under kLastExitTime; getLastExitTime reads it back.
		mgr2.setNSDefaultInt("kLastExitTime", getCurrentTime());
	}
	
	
	public void onGoesBackground()
	{
		SNSServerHelper.getHelper().onApplicationGoesBackground();
	}
	
	public void onGoesForground()
	{
		SNSServerHelper.getHelper().onApplicationGoesForground();
		
		loadConfigFiles();
	}
	
	@Override
	public Object getExtraInfo(String key)
	{
		if( extraInfo == null || key == null)
		{
			return  null;
		}
		
		
		return extraInfo.opt(key);
	}
	
	/**
	 * optInt returns 0 for a missing key and for a value that cannot be read as a number.
	 */
	@Override
	public int getExtraInfoInt(String key)
	{
		if( extraInfo == null || key == null)
		{
			return 0;
		}
		return extraInfo.optInt(key);
	}
	
	/**
	 * JSONObject.put with a null value removes the key. Put failures, such as non-finite numbers,
	 * are ignored.
	 */
	@Override
	public void setExtraInfo(String key, Object val)
	{
		if( key == null)
		{
			return ;
		}
		if( extraInfo == null )
		{
			extraInfo=new JSONObject();
		}
		try{
			extraInfo.put(key, val);
		}
		catch( Exception ex )
		{
			
		}
		
	}
	
	@Override
	public void setExtraInfoInt(String key, int val)
	{
		if( key == null)
		{
			return ;
		}
		if( extraInfo == null )
		{
			extraInfo=new JSONObject();
		}
		try{
			extraInfo.put(key, val);
		}
		catch( Exception ex )
		{
			
		}
	}

	
	@Override
	public void addGameResource(int resID, int count)
	{
		addGameResourceNative(resID,count);
	}
	
	@Override
	public int getGameResource(int resID)
	{
		return getGameResourceNative(resID);
	}
	
	@Override
	public int getIAPCoinCount(int type)
	{
		return 0;
	}
	
	@Override
	public int getIAPLeafCount(int type)
	{
		return 0;
	}
	
	@Override
	public void onAddFreeCoins(int coins)
	{
		addGameResource(GAME_RESOURCE_TYPE_COIN,coins);
	}

	/**
	 * Order matters. The test SKU is replaced with curItemID, and an unknown item is queued in
	 * pendingIAP with an alert. A known item has its tid checked against iapList, and a duplicate
	 * returns before anything is credited or shown. The tid is then recorded, totalPay is raised,
	 * any bonus quantity is added, and currency or a native unlock is granted before the thank-you
	 * dialog.
	 */
	@Override
	public void onBuyIAPItem(String itemID, String tid)
	{
		SNSConfigManager mgr=SNSConfigManager.getConfigManager();
		
		if( iapItemList == null )
		{
			loadIapItemList();
		}
		if ( itemID.equals("android.test.purchased")) {
			itemID = curItemID;
		}
		JSONObject record=(JSONObject)iapItemList.optJSONObject(itemID);

		
		JSONObject rec=new JSONObject();
		try{
			rec.put("itemID", itemID);
			rec.put("tid", tid);
		}
		catch( Exception ex )
		{
			
		}
		
		String[] btns={
				"OK",
		};
		
		if( record == null )
		{			
			JSONArray arr=null;
			
			if( extraInfo != null )
			{
				arr=extraInfo.optJSONArray("pendingIAP");
			}
				
			if( arr == null )
			{
				arr=new JSONArray();
			}
			
			try {
				arr.put(rec);
				extraInfo.put("pendingIAP", arr);
			}
			catch(Exception ex)
			{
				
			}
			
			mgr.showAlertDialog("Invalid SKU"+itemID, "No item found:"+itemID, btns, null);
		}
		else
		{
			int price=record.optInt("Price");
			JSONArray tids=extraInfo.optJSONArray("iapList");
			if( tids == null )
			{
				tids=new JSONArray();
			}
			mgr.logErrorInfo("transactionList:"+tids.toString());
			
			
			try {
				boolean isDuplicate=false;
				int count=tids.length();
				if( count > 0 )
				{
					// Scans newest first, since a repeated delivery is most likely near the end of
					// the list.
					for( int i=count-1; i >=0; i-- )
					{
						JSONObject trobj=tids.optJSONObject(i);
						String lastTid=trobj.optString("tid");
						if( lastTid.equals(tid) )
						{
							mgr.logErrorInfo("duplicate tid:"+tid);
							isDuplicate=true;
							break;
						}
					}
				}
				
				if (isDuplicate)
				{
					return;
				}
				tids.put(rec);
				extraInfo.put("iapList", tids);
				int totalPayment=getExtraInfoInt("totalPay");
				
				// Example: Price 5 adds 5*100-1=499 to totalPay; the daily-bonus tiers in
				// checkDailyBonus are compared against this total.
				setExtraInfoInt("totalPay", totalPayment+(price*100)-1);
			} catch (Exception e) {
				
			}
			
			int qty=record.optInt("Quantity");
			
			
			// Package type 4 with a zero price marks iapSkipCount, which getSkipIAPCount returns.
			if( PackageType.instance().getPackageType() == 4 && price==0 )
			{
				try {
					extraInfo.put("iapSkipCount", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Example: Quantity 100 with a config bonus of 20 credits 120 and shows 120 in the
			// message.
			int addup=mgr.getSpecialIapBonusAmount(itemID, qty);
			qty=qty+addup;
			
			String itemName=record.optString("ItemName");
			int resType=getIAPItemType(itemName);
			if( resType > 0 )
			{
				addGameResource(resType,qty);
			}
			else
			{
				purchaseSucceedNative(itemID);
			}
			
			String itemNamePlural=SNSStringUtil.getPluralWord(itemName, qty);
			
			// Default message; the branches below replace it for specific item IDs and item names.
			String msg=String.format(mgr2.getLocalizedString("BUY_MSG_SUCCESS", "You just bought %s %s successfully!"),qty,itemNamePlural);
			
			if ( itemID.equals("upgradelives30") || itemID.equals("升级到8个体力") )
			{
				String msg1=mgr2.getLocalizedString("BUY_MSG_SUCCESS_upgradelives30", "You have successfully upgraded max lives to 8 with all lives remaining.");
				msg = msg1;
			}
			else if (itemID.equals("superpower1") || itemID.equals("钥匙1") )
			{
				String msg2=mgr2.getLocalizedString("BUY_MSG_SUCCESS_superpower1", "Level unlocked. You have also received 3 QUEST levels.");
				msg = msg2;
			}
			else if (itemName.equals("gold") || itemName.equals("宝石") )
			{
				String msg1=String.format(mgr2.getLocalizedString("BUY_MSG_SUCCESS", "You just bought %s %s successfully!"),qty,mgr2.getLocalizedString("CoinName1", " gold"));
				msg = msg1;
			}
			else if (itemName.equals("beans") || itemName.equals("超级星星") )
			{
				String msg1=String.format(mgr2.getLocalizedString("BUY_MSG_SUCCESS", "You just bought %s %s successfully!"),qty,mgr2.getLocalizedString("CoinName2", " beans"));
				msg = msg1;
			}
			else if (itemName.equals("move") || itemName.equals("额外的移动步数") )
			{
				String msg1 = String.format(mgr2.getLocalizedString("BUY_MSG_SUCCESS2", "Your purchase is successful!"));
				msg = msg1;
			}
			
			mgr.showAlertDialog(mgr2.getLocalizedString("prompt_thank", "Thank You"), msg, btns, null);
			
		}
	}
	
	/**
	 * Unlike the price lookups, this normalizes the ID through convertAndroidItemID first. It
	 * returns 0 when no row matches.
	 */
	@Override
	public int getIAPItemCount(String itemID)
	{
		if( iapItemList == null )
		{
			loadIapItemList();
		}
		
		itemID=convertAndroidItemID(itemID);
		
		JSONObject record=iapItemList.optJSONObject(itemID);
		if( record == null )
		{
			return 0;
		}
		
		return record.optInt("Quantity");
	}
	
	/**
	 * Lower-cases with Locale.US so the result does not depend on the device locale, then rewrites
	 * special_gems. For example, "Special_Gems_10" becomes "gem_10". String.replace changes every
	 * occurrence, not only the prefix.
	 */
	public String convertAndroidItemID(String itemID)
	{
		itemID=itemID.toLowerCase(Locale.US);
		if( itemID.startsWith("special_gems") )
		{
			itemID=itemID.replace("special_gems", "gem");
		}
		return itemID;
	}
	
	/**
	 * Ends any pending thread, normalizes the ID, then dispatches by platform. 0 calls Google
	 * billing on a new thread. 1 sends an Amazon request for the prefixed SKU and stores its
	 * request ID so the response can be matched. 2 calls native Alipay. 3 buys one unit of the CSV
	 * row's ID on the UI thread.
	 */
	@Override
	public void buyIAPItem(String itemID)
	{
		onBuyIAPItemFinished();
		
		itemID=convertAndroidItemID(itemID);
		
		pendingParam=itemID;
		
		if( SNSConfigManager.PLATFORM_CURRENT == 0 )
		{
			new Thread("buyIAPItemThread")
			{
				@Override
				public void run()
				{
					SNSGoogleBillingHelper.getHelper().buyItem(pendingParam);
				}
			}.start();
		}
		else if (SNSConfigManager.PLATFORM_CURRENT == 1 )
		{

			String skuName=slotsCasino.getIAPPrefix()+itemID;
		    // The returned request ID is saved next to the SKU because the Amazon result arrives
		    // asynchronously with only that ID.
		    final String requestId = PurchasingManager.initiatePurchaseRequest(skuName);
		    slotsCasino.storeRequestId(requestId, skuName);

		    Log.v("Amazon-IAP", String.format("Sending Request for Sku: %s Request ID: %s", skuName, requestId));
		}
		else if( SNSConfigManager.PLATFORM_CURRENT == 2 )
		{
			purchaseAlipay(itemID);
		}
		else if( SNSConfigManager.PLATFORM_CURRENT == 3 )
		{
			if( iapItemList == null )
			{
				loadIapItemList();
			}
			final JSONObject rec=iapItemList.optJSONObject(itemID);
			
			slotsCasino.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							String productID=rec.optString("ID");
							int qty=1;
							SNSMultiIAPBillingHelper.getHelper().purchaseProduct(productID,qty);
						}
					});
			
		}
		
	}

	
	public void onBuyIAPItemFinished()
	{
		if( pendingThread != null )
		{
			pendingThread.quit();
			pendingThread=null;
		}
	}
	
	/**
	 * Looks up the raw ID without convertAndroidItemID and returns 0 when no row matches.
	 */
	@Override
	public int getIAPItemPriceInt(String itemID)
	{
		if( iapItemList == null )
		{
			loadIapItemList();
		}
		
		JSONObject record=(JSONObject)iapItemList.optJSONObject(itemID);
		if( record == null )
		{
			return 0;
		}
		
		return record.optInt("Price");
	}

	/**
	 * Returns "6" when no row matches. Otherwise it returns the double's string form, so Price 6
	 * gives "6.0" and Price 0.99 gives "0.99".
	 */
	public String getIAPItemPriceString(String itemID)
	{
		if( iapItemList == null )
		{
			loadIapItemList();
		}
		
		JSONObject record=iapItemList.optJSONObject(itemID);
		if( record == null )
		{
			return "6";
		}
		
		double p=record.optDouble("Price");
		if( SNSConfigManager.PLATFORM_CURRENT == 2 ||  SNSConfigManager.PLATFORM_CURRENT == 3  )
		{
			p*=1;
		}
		
		return p+"";
	}
	
	/**
	 * Maps five known English item names to localized strings and returns "" for any other name.
	 */
	@Override
	public String getIAPItemName(String itemID)
	{
		JSONObject rec=iapItemList.optJSONObject(itemID);
		String itemName=rec.optString("ItemName");

		
		if ( itemName.equals("gold") )
		{
			return mgr2.getLocalizedString("CoinName1", "gold");
		}
		
		if ( itemName.equals("beans") )
		{
			return mgr2.getLocalizedString("CoinName2", "beans");
		}
		
		if ( itemName.equals("lives") )
		{
			return mgr2.getLocalizedString("lives", "lives");
		}
		
		if ( itemName.equals("superpower") )
		{
			return mgr2.getLocalizedString("superpower", "superpower");
		}
		
		if ( itemName.equals("move") )
		{
			return mgr2.getLocalizedString("move", "move");
		}
		
		return "";
	}
	

	
	/**
	 * Three item IDs are answered before the row lookup. Other IDs get a Chinese label built from
	 * the row's count, and "" if the name is not one of the two currencies.
	 */
	public String getIAPItemShowName(String itemID)
	{
		if( iapItemList == null )
		{
			loadIapItemList();
		}
		
		if (itemID.equals("升级到8个体力")) {
			return "升级到8个体力";
		}
		if (itemID.equals("钥匙1")) {
			return String.format("%s把钥匙",getIAPItemCount(itemID));
		}
		if (itemID.equals("额外的移动步数1")) {
			return String.format("%s步额外的移动步数",getIAPItemCount(itemID));
		}
		
		JSONObject rec=iapItemList.optJSONObject(itemID);
		String itemName=rec.optString("ItemName");
		
		if ( itemName.equals("宝石") )
		{
			return String.format("%s个宝石", getIAPItemCount(itemID));
		}
		
		if ( itemName.equals("超级星星") )
		{
			return String.format("%s个超级星星", getIAPItemCount(itemID));
		}
		
		return "";
	}
	
	/**
	 * Returns a fixed Chinese description per item name, or "" for any other name.
	 */
	public String getIAPItemDes(String itemID)
	{
		if( iapItemList == null )
		{
			loadIapItemList();
		}
		
		JSONObject rec=iapItemList.optJSONObject(itemID);
		String itemName=rec.optString("ItemName");
		
		if ( itemName.equals("超级星星"))
		{
			return "超级星星可以购买收获加成和水壶道具";
		}
		
		if ( itemName.equals("宝石") )
		{
			return "宝石可以购买道具和超级星星";
		}
		
		if ( itemName.equals("体力") )
		{
			return "体力从5个升级到8个";
		}
		
		if ( itemName.equals("钥匙") )
		{
			return "购买钥匙可以立即解锁新章节";
		}
		
		if ( itemName.equals("额外的移动步数") )
		{
			return "5步额外的移动步数";
		}
			
		return "";
	}
	
	/**
	 * Prefers the store price from Google billing. If that is null, it builds one from the CSV
	 * integer price, so 5 becomes "$4.99". It returns null when neither source knows the item.
	 */
	public String getIAPItemPrice(String itemID)
	{
		if( iapItemList == null )
		{
			loadIapItemList();
		}
		
		String price=SNSGoogleBillingHelper.getHelper().getItemPrice(itemID);
		mgr2.logErrorInfo("getIAPItemPrice("+itemID+"):"+price);
		if( price == null )
		{	        
	        JSONObject rec=iapItemList.optJSONObject(itemID);
			if( rec == null )
			{
				return null;
			}
			int p=rec.optInt("Price");
			
			price="$"+(p-1)+".99";
			
		}
		
		return price;
	}
	
	/**
	 * Lists recorded transaction IDs in purchase order and returns null when nothing has been
	 * recorded. A record without a tid adds "".
	 */
	@Override
	public ArrayList<String> getStoredTransactionIDList()
	{
		ArrayList<String> list=null;
		JSONArray arr=extraInfo.optJSONArray("iapList");
		if( arr == null )
		{
			return null;
		}
		
		list=new ArrayList<String>();
		for( int i=0; i < arr.length(); i++ )
		{
			JSONObject rec=arr.optJSONObject(i);
			if( rec != null )
			{
				String val=rec.optString("tid");
				list.add(val);
			}
		}
		
		return list;
	}
	
	@Override
	public void onAddItem(String resName, int val)
	{
		
	}
	
	
    
	@Override
	public void saveGame()
	{
		mgr2.logErrorInfo("save game now");
		// The return value of saveToLocalFile is not checked, so a failed write is only logged.
		String saveStr=exportToString();
		saveToLocalFile(saveStr);
		
	}
	
	public void facebookLogin()
	{
		SNSFacebookHelper.getHelper().login();
	}
	public void facebookPublishFeed()
	{
		SNSFacebookHelper.getHelper().startAction(1);
	}
	public void facebookLogout()
	{
		SNSFacebookHelper.getHelper().logout();
	}
	public void facebookInviteFriend()
	{
		SNSFacebookHelper.getHelper().startAction(2);
	}
	
	public void facebookInviteOrFeed()
	{
		SNSFacebookHelper.getHelper().startAction(3);
	}
	
	public void publishFeedToFriendCircle()
	{
		WeiXinHelper.getHelper().publishFeedToFriendCircle();
	}
	
	public boolean isWeixinConnected()
	{
		return WeiXinHelper.getHelper().hasConnected();
	}
	
	public int getWeixinInviteCount()
	{
		return WeiXinHelper.getHelper().getTodayInviteCount();
	}
	
	public int getWeixinPublishNoteStatus()
	{
		return WeiXinHelper.getHelper().getTodayPublishCount();
	}
	
	public void weixinOpen()
	{
		WeiXinHelper.getHelper().weixinOpen();
	}
	
	public void weixinInviteFriends()
	{
		WeiXinHelper.getHelper().inviteFriend();
	}
	
	public void weixinPublishNote()
	{
		WeiXinHelper.getHelper().publishNote();
	}
	
	
	public boolean ifGotFacebookConnectPrize()
	{
		return SNSFacebookHelper.getHelper().ifGotFacebookConnectPrize();
	}
	
	public boolean isFacebookLoggedIn()
	{
		return SNSFacebookHelper.getHelper().isLoggedIn();
	}
	
	/**
	 * Builds {"data": native game string, "extInfo": extraInfo} and appends a hash; loadSaveData
	 * reverses this with verifySaveDataWithHash and stripHashFromSaveData.
	 */
	@Override
	public String exportToString()
	{
		JSONObject data=null;
		SNSConfigManager mgr=SNSConfigManager.getConfigManager();
		
		String gameStr=getGameData();
		data=new JSONObject();
		
		try{
			data.put("data", gameStr);
			data.put("extInfo", extraInfo);
		}
		catch( Exception ex )
		{
			mgr.logException(ex);
		}

		String str=data.toString();
		
		
		return mgr.addHashToSaveData(str);
	}
	
	@Override
	public boolean importFromString(String gameStr)
	{
		// Writes the string unchanged. Its hash is checked only when loadSaveData next reads
		// save.dat.
		return saveToLocalFile(gameStr);
	}

	/**
	 * Overwrites save.dat in app-private storage and returns false if any exception is thrown.
	 */
	public  boolean saveToLocalFile(String saveStr)
	{
		boolean ret=false;
		
		SNSConfigManager mgr=SNSConfigManager.getConfigManager();
		String fileName="save.dat";
		
		try{
			OutputStream out=mgr.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			SNSFileUtil.writeTextToOutputStream(out, saveStr);
			out.close();
			
			ret=true;
			
		}
		catch (Exception ex)
		{
			mgr.logException(ex);
		}

		return ret;
	}
	
	
	/**
	 * JNI entry points. Calling one before its native library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	private native void onDestroyNative();
	private native int getGameResourceNative(int type);
	private native void purchaseSucceedNative(String itemID);
	private native void setLoadingDoneNative();
	public native void purchaseAlipayNative(String itemID);
	public native boolean setGameData(String data);
	public native String getGameData();
	public native void pauseGame(boolean pause);
	private native int addGameResourceNative(int type, int count);
	public native void onWeixinFeedSucceedNative();
	public native int getServerKey(Context act);
	
	@Override
	public void purchaseAlipay(String itemID)
	{
		purchaseAlipayNative(itemID);
	}

	@Override
	public int getServerKey()
	{
		// Passes splashActivity, so setSplashActivity must have been called first.
		return getServerKey(splashActivity);
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		SNSServerHelper.getHelper().onActivityResult(requestCode, resultCode, data);
	}
	
	public void onDestroy()
	{
		// The pending thread is stopped before the server helper and native side are torn down.
		onBuyIAPItemFinished();
		
		SNSServerHelper.getHelper().onDestroy();
		onDestroyNative();
	}

	public void buyGooglePlayItem(String itemID)
	{
		SNSGoogleBillingHelper.getHelper().buyItem(itemID);
	}
	
	public int getConfigInt(String key)
	{
		return SNSConfigManager.getConfigManager().getConfigInt(key);
	}
	
	public String getConfigString(String key)
	{
		return mgr2.getConfigValue(key);
	}
	
	public void setConfigInt(String key, int val)
	{
		SNSConfigManager.getConfigManager().setConfigInt(key, val);
	}
	
	public String getCurrentUserID()
	{
		return SNSConfigManager.getConfigManager().getCurrentUserID();
	}
	
	public String getLocalizedString(String str)
	{
		return mgr2.getLocalizedString(str,str);
	}
	
	public String getLocalMacAddress()
	{
		return mgr2.getLocalMacAddress();
	}
	
    public boolean isAdVisible() {
        return false;
    }

    public void showRatingHint()
    {
    	SNSConfigManager.getConfigManager().showRatingHint();
    }
    
    public void writeEmailToSupport()
    {
    	new Thread()
    	{
    		@Override
    		public void run()
    		{
    			SNSConfigManager.getConfigManager().writeEmailToSupport();
    		}
    	}.start();
    	
    }
    
    
    
    public int getLastExitTime()
    {
    	return  mgr2.getNSDefaultInt("kLastExitTime");
    }
    
    public String getClientVersion()
    {
    	return mgr2.getPackageVersion();
    }
    
    public int getCurrentTime()
    {
    	// Narrows the config manager's long time to int.
    	return (int)mgr2.getCurrentTime();
    }
    
    public int getTodayDate()
    {
    	return mgr2.getTodayDate();
    }
    
    public int getPlatformType()
    {
    	return SNSConfigManager.PLATFORM_CURRENT;
    }
    
    public int getPackageType()
    {
    	return PackageType.instance().getPackageType();
    }
    
    public int getSkipIAPCount()
    {
    	// Returns 1 after a free purchase on package type 4, and 0 otherwise.
    	int cnt=extraInfo.optInt("iapSkipCount");
    	
    	return cnt;
    }
    
    public String getLanguagePath()
    {
    	
    	// Both Chinese package types use the zh-Hans resources; every other package uses en.
    	if(  PackageType.instance().getPackageType() == PackageType.PT_MM_CN_WEIXIN_MM 
    	  || PackageType.instance().getPackageType() == PackageType.PT_TOPGAME_CN_WEIXIN_ALIPAY )
    	{
    		return "zh-Hans";
    	}
    	
    	return "en";
    }
    
    public String getLanguageCode()
    {
    	if(  PackageType.instance().getPackageType() == PackageType.PT_MM_CN_WEIXIN_MM 
      	  || PackageType.instance().getPackageType() == PackageType.PT_TOPGAME_CN_WEIXIN_ALIPAY )
      	{
      		return "zh";
      	}
    	
    	return "en";
    }
    
    public String getDeviceModel()
    {
    	return Cocos2dxHelper.getDeviceModel();
    }
    
    public int getDeviceWidth()
    {
    	    	// Reads the default display's metrics through slotsCasino, so initSession must
    	    	// have run. heightPixels is read the same way below.
    	    	DisplayMetrics dm = new DisplayMetrics();  
    	      slotsCasino.getWindowManager().getDefaultDisplay().getMetrics(dm);  
    	  	  
    	      return dm.widthPixels;  


    }

    public int getDeviceHeight()
    {
    	    	DisplayMetrics dm = new DisplayMetrics();  
    	      slotsCasino.getWindowManager().getDefaultDisplay().getMetrics(dm);  
    	  	  
    	      return dm.heightPixels;  

    }
    
    public int getTotalPayment()
    {
    	// Returns the total built in onBuyIAPItem, where each purchase adds price*100-1.
    	return getExtraInfoInt("totalPay");
    }
    
    public void openDownloadLink()
    {
    	new Thread("openDownloadLink")
    	{
    		@Override
    		public void run()
    		{
    			mgr2.openDownloadLink();
    		}
    	}.start();
    	
    }
    
    public void showEmailLinkPrize()
    {
    	// Delays the server prize by 2000 ms on prizeHandler's looper.
    	prizeHandler.postDelayed(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    	    	SNSServerHelper.getHelper().showEmailLinkPrize();    			
    		}
    	}, 2000);

    }
    
    public boolean showPopupOfferOfType(String type)
    {
    	return SNSServerHelper.getHelper().showPopupOfferOfType(type);
    }
    
    public void showRandomPopupOffer()
    {
    	// Sleeps 1.2 s on a new thread before asking the config manager for the offer, so the
    	// caller's thread is never blocked.
    	new Thread()
    	{
    		@Override
    		public void run()
    		{
    			try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			mgr2.showSpecialIapOffer();
    		}
    	}.start();
    }
    
    /**
     * Uses kPopupOfferSpin5List, falling back to kPopupOfferList, and returns if both are empty.
     * Math.random is in [0,1), so with "a,b,c" idx is 0, 1 or 2.
     */
    public void showSpin5PopupOffer()
    {
        String venderStr=mgr2.getConfigValue("kPopupOfferSpin5List");
        if( venderStr == null || venderStr.length() == 0 )
        {
        	venderStr=mgr2.getConfigValue("kPopupOfferList");
        }
        if( venderStr ==null || venderStr.length() == 0 )
        {
        	return ;
        }
        String[] venderArr=venderStr.split(",");
        int count=venderArr.length;
        int idx=(int)(count*Math.random());
        String vender=venderArr[idx];
        showPopupOfferOfType(vender);
        return ;    	
    }
    
    /**
     * Example with "a,b,c" and m_popupShown=2: it tries c and wraps the index to 0, and if c is
     * not shown it tries a, then b. It stops after the first vendor shown, or after three
     * failures. It returns at once if the saved index is past the end of a shorter list.
     */
    public void showPopupOffer()
    {
        String venderStr=mgr2.getConfigValue("kPopupOfferList");
        if( venderStr ==null || venderStr.length() == 0 )
        {
        	return ;
        }
        String[] venderArr=venderStr.split(",");
        int skipCount=0;
        while( true )
        {
        	if( m_popupShown >= venderArr.length )
        	{
        		return ;
        	}
        	String vender=venderArr[m_popupShown];
        	m_popupShown++;
        	
        	if( m_popupShown >= venderArr.length )
        	{
        		m_popupShown=0;
        	}
        	
        	if( showPopupOfferOfType(vender) )
        	{
        		return;
        	}
        	
        	skipCount++;
        	if( skipCount >= venderArr.length )
        	{
        		return;
        	}
        }
    }
    
    public String getReportPath()
    {
    	return mgr2.getReportPath();
    }
    
    
    public String getRemoteFolderPath()
    {
    	return mgr2.getItemImagePath();
    }
	public String getRemoteFilePath(String fileName)
	{
		return getRemoteFolderPath()+"/"+fileName;
	}
	public String getRemoteSubFolderFilePath(String subFolder, String fileName)
	{
		return getRemoteFolderPath()+"/"+subFolder+"/"+fileName;
	}
	
	/**
	 * Relative names resolve under the remote folder and absolute paths are used as they are.
	 * Either way, the base name is checked against the bundled list, so "/x/y/m1.png" is checked
	 * as "m1.png". An empty name throws at charAt(0).
	 */
	public boolean isRemoteFileExists(String fileName)
	{
		File f=null;
		if( fileName.charAt(0) != '/' )
		{
			f=new File(getRemoteFilePath(fileName));
		}
		else
		{
			f=new File(fileName);
		}
		
		mgr2.logErrorInfo(fileName+":"+(f.exists()?"exist!":"no exist!"));
		
		if( !f.exists() )
		{
			return false;
		}
		
		if( fileName.charAt(0) == '/' )
		{
			fileName=fileName.substring(fileName.lastIndexOf('/')+1);
		}
		
		return isRemoteFileLoaded(fileName);
	}
	
	/**
	 * Returns true when the machine is listed, its RemoteFile name has at least 3 characters, the
	 * file is on disk, and FormatVer is at least minFormatVer. A minFormatVer of 0 or less skips
	 * the version check.
	 */
	boolean isRemoteMachineFileLoaded(String machineID, int minFormatVer)
	{
		if( m_remoteMachines == null 
		|| machineID == null )
		{
			return false;
		}
		
		if( !m_remoteMachines.has(machineID) )
		{
			return false;
		}
		
		JSONObject info=m_remoteMachines.optJSONObject(machineID);
		if( info == null )
		{
			return false;
		}

		String fileName=info.optString("RemoteFile");
		if( fileName == null || fileName.length() < 3 )
		{
			return false;
		}
		String remoteFile=getRemoteFilePath(fileName);
		File f=new File(remoteFile);
		if( !f.exists() )
		{
			return false;
		}
		
		if( minFormatVer <= 0 )
		{
			return true;
		}
		
		// A missing FormatVer throws NumberFormatException here. isRemoteFileLoaded catches it and
		// returns false.
		int fmtVer=Integer.parseInt(info.optString("FormatVer"));
		if( fmtVer >= minFormatVer )
		{
			return true;
		} 
		return false;
	}

	/**
	 * Reads the bundled remotefilenames CSV on every call to map a file name to its MachineID and
	 * minFormatVer. It returns false if the name is not listed or on any error.
	 */
	boolean isRemoteFileLoaded(String fileName)
	{
		InputStream in = null;
		try {
			SNSConfigManager mgr=SNSConfigManager.getConfigManager();
			int resID=mgr.getResourceID("remotefilenames", "raw");
			in = mgr.getContext().getResources().openRawResource(resID);
			
			JSONObject remoteFileDict=null;
			if( in != null )
			{
				InputStreamReader reader = new InputStreamReader(in,"UTF-8");
				remoteFileDict = CSVReader.readCSVFileIntoDictionary(reader, ',');

				
				JSONObject info=remoteFileDict.optJSONObject(fileName);
				if( info != null )
				{
					String machineID=info.optString("MachineID");
					int minFormatVer=Integer.parseInt(info.optString("minFormatVer"));
					
					in.close();
					reader.close();
					return isRemoteMachineFileLoaded(machineID,minFormatVer);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try {
				if( in != null ) in.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Runs once per date, and the date is stored before the dialog, so the bonus is offered once a
	 * day. Example: totalPay 5000 reaches the 4900 tier and gives 3000. Coins are added only when
	 * button 0 is tapped.
	 */
	public boolean checkDailyBonus()
	{
		int date=getExtraInfoInt("kSlotDailyBonusDate");
		int today=mgr2.getTodayDate();
		if( date != today )
		{
			setExtraInfoInt("kSlotDailyBonusDate",today);
			int payment=getTotalPayment();
			int bonus=500;
			
			if( payment >= 900 )
			{
				bonus=1000;
			}
			
			if( payment >= 4900 )
			{
				bonus=3000;
			}
			
			if( payment >= 9900 )
			{
				bonus=5000;
			}
			
			if( payment >= 29000 )
			{
				bonus=10000;
			}
			
			if( payment >= 49000 )
			{
				bonus=15000;
			}
			
			if( payment >= 99000 )
			{
				bonus=20000;
			}
			
			if( payment >= 149000 )
			{
				bonus=25000;
			}
			
			if( payment >= 199000 )
			{
				bonus=30000;
			}
			
			if( payment >= 249000 )
			{
				bonus=35000;
			}
			
			if( payment >= 299000 )
			{
				bonus=40000;
			}
			
			
			if( mgr2.getPackageID().indexOf("slotsvegas") >= 0 )
			{
				// Example: level 12 gives 12/5+1=3, so a 3000 bonus becomes 9000.
				int level=getGameResource(GAME_RESOURCE_TYPE_LEVEL)/5+1;
				
				bonus=bonus*level;
			}
			
			final int coins=bonus;
			SNSDialogListener handle=new SNSDialogListener()
			{
				@Override
				public void onButtonClick(int idx)
				{
					if( idx == 0 )
					{
						onAddFreeCoins(coins);
					}
				}
			};
			
			SNSConfigManager.getConfigManager().showAlertDialog("System Message", 
					String.format("To thank you for having made purchases from the in-game store, we are giving you %s bonus coins. Come back tomorrow to collect this bonus again. The more purchases you make, the higher your daily bonus will be.",bonus), 
					new String[]{"ok"}, handle);
			return true;
		}
		return false;
	}
	
	public void openURL(String path)
	{
		// The URL passes through pendingParam and is opened on a new thread.
		pendingParam=path;
		new Thread()
		{
			@Override
			public void run()
			{
				mgr2.openURLByBrowser(pendingParam);
			}
		}.start();
	}
	
	public void onBackPressed()
	{
		if( slotsCasino != null )
		{
			slotsCasino.onBackPressed();
		}
	}
	
	/**
	 * Maps four fixed file names to bundled drawables and returns null for any other name.
	 */
	@Override
	public Bitmap getNativeThumbBitmap(String thumbImagePath)
	{
		if( thumbImagePath.equals("weixin-feed-thumb.jpg") )
		{
			return BitmapFactory.decodeResource(slotsCasino.getResources(), R.drawable.weixin_feed_thumb);
		}
		
		if( thumbImagePath.equals("weixin-invite-icon.jpg") )
		{
			return BitmapFactory.decodeResource(slotsCasino.getResources(), R.drawable.weixin_invite_icon);
		}
		
		if( thumbImagePath.equals("weixin-passlevel-thumb.jpg") )
		{
			return BitmapFactory.decodeResource(slotsCasino.getResources(), R.drawable.weixin_passlevel_thumb);
		}
		
		if( thumbImagePath.equals("weixin-passlevel.jpg") )
		{
			return BitmapFactory.decodeResource(slotsCasino.getResources(), R.drawable.weixin_passlevel);
		}
		
		return null;
	}
	
	@Override
	public void onWeixinFeedSucceed()
	{
		onWeixinFeedSucceedNative();
	}
	
	/**
	 * The sub-app ID depends on platform: 1 gives "30", 2 gives "41", 3 takes the MM channel's
	 * value, and 0 gives "40" for the Google TW package and "0" otherwise. The app scheme follows
	 * the language code, and keys not handled here return null.
	 */
	@Override
	public String getGameConfigParam(int key)
	{
		if( key == PARAMTYPE_GOOGLEBILLINGPREFIX )
		{
			return "YOUR_GAME_CONFIG_KEY";
		}
		
		if( key == PARAMTYPE_SUB_APP_ID )
		{
			if( SNSConfigManager.PLATFORM_CURRENT == 1 )
			{
				return "30";
			}
			
			if( SNSConfigManager.PLATFORM_CURRENT == 2 )
			{
				return "41";
			}
			
			if( SNSConfigManager.PLATFORM_CURRENT == 3 )
			{
				return SNSMMBillingHelper.getHelper().getSubAppIDByChannelId();
			}
			else if( SNSConfigManager.PLATFORM_CURRENT == 0 )
			{
				if( PackageType.instance().getPackageType() == PackageType.PT_GOOGLE_TW_FACEBOOK )
				{
					return "40";
				}
				else
				{
					return "0";
				}
			}
			return "0";
		}
		
		if( key == PARAMTYPE_APPSCHEME )
		{
			if( getLanguageCode().equals("zh") )
			{
				return "topfarmfamilycn";
			}
			else
			{
				return "topfarmfamily";
			}
		}
		
		if (key == PARAMTYPE_FACEBOOK_SYCH_FLAG) {
			return "0";
		}
		
		return null;
	}
	
	@Override
	public String getGoogleLicenseKey()
	{
		// Each character of the key is stored XOR-encoded
		int[] part=new int[]{
				67,85,79,72,69,86,83,89,95,84,73,95,69,81,95,67};
		
		// Applies the two XOR constants in turn to each entry and appends the result as a char.
		StringBuffer sb=new StringBuffer();
		for( int i=0; i < part.length; i++ )
		{
			int dir_c=part[i]^100^126;
			char c=(char)dir_c;
			sb.append(c);
		}
		
		mgr2.logErrorInfo("GoogleLicenseKey:"+sb);
		
		return sb.toString();
	}

	@Override
	public void setGameDataFB(String gameData) {
	}

	@Override
	public String exportToString1() 
	{
		return null;
	}

	@Override
	public void updateWorldMapUI() 
	{
		
	}
	
	@Override
	public int getTopFarmCurAPIVersion() 
	{
		return TOPFARM_CURRENT_APIVER;
	}
	
	@Override
	public int recordPurchaseEvents(String ipaId, String price, String tid ) 
	{
		return 0;
	}

	/**
	 * Only the name "MM" returns a plugin; any other name returns null.
	 */
	@Override
	public SNSPluginInterface getPlugin(String name)
	{
		if( name.equals("MM") )
		{
			return SNSMMBillingHelper.getHelper();
		}

		return null;
	}
	
	/**
	 * loadTaskList calls this with a task ID and the end time it computed, in epoch seconds.
	 */
	public native void severToSetMissionByTag(int reqMissionID, int nUtcEnd);
	
	/**
	 * Called after the IAP item list has been read.
	 */
	private native void setGoldsAmount();

}
