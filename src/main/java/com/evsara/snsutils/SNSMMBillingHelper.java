/*
 * Wraps the mm.purchasesdk Purchase singleton for in-app billing and works out a sub-app id from a
 * channel file bundled with the app. The constructor reads the app id and key from
 * SNSConfigManager, init passes them to the SDK and registers one IAPListener, and purchaseProduct
 * forwards orders through that listener. init has to run before purchaseProduct, because it
 * assigns purchase, activity and mListener. The channel id is read once from the mmiap.xml
 * resource with an XmlPullParser, cached in channelID, and mapped to a sub-app id that doAction
 * returns under the key return.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mm.purchasesdk.Purchase;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SNSMMBillingHelper implements SNSPluginInterface{
	public static Purchase purchase;
	private Activity activity;
	/**
	 * Set only after purchase.init succeeds, so a failed init can be retried by calling init
	 * again; a failure in setAppInfo is only printed and does not stop init.
	 */
	private Boolean m_bInitialized = false;
	private static SNSMMBillingHelper helper = null;
	private IAPListener mListener;
	private String APPID = "";
	private String APPKEY = "";
	private final String CHANNEL_FILE="mmiap.xml";
	/**
	 * Stays null while the channel is unknown, so getChannelID reads the resource again on each
	 * call until a channel is found.
	 */
	private String  channelID=null;
	private static String admobPublisherID = null;
	public SNSMMBillingHelper(){
		APPID = SNSConfigManager.getConfigManager().getConfigValue("kMMBillingAPPID");
		APPKEY = SNSConfigManager.getConfigManager().getConfigValue("kMMBillingAPPKey");
	}
	public static SNSMMBillingHelper getHelper(){
		if(helper == null){
			helper = new SNSMMBillingHelper();
		}
		return helper;
	}
	public void init(Activity mainView){
		if(m_bInitialized == false){
			activity = mainView;
			IAPHandler iapHandler = new IAPHandler(activity);
			mListener = new IAPListener(activity, iapHandler);
			
			purchase = Purchase.getInstance();
			try {
				purchase.setAppInfo(APPID, APPKEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				purchase.init(activity, mListener);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			m_bInitialized = true;
		}
	}
	
	/**
	 * Needs a prior successful init; an SDK exception is only printed and the order is dropped.
	 */
	public void purchaseProduct(String paycode, int productNum){
		try {
			purchase.order(activity, paycode, productNum, mListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public JSONObject doAction(String action, JSONObject param) {
		JSONObject ret = new JSONObject();
		if(action.equals("getSubAppIDByChannelId")){
			String r = getSubAppIDByChannelId();
			if(r!= null){
				 try {
					ret.put("return", r);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			 }
		}
		return ret;
	}
	
    public String getChannelID(Context c){
    	if(channelID==null)
    		LoadChannelID(c);
    	return channelID;
    }
    public String getSubAppIDByChannelId(){
    	SNSConfigManager mgr = SNSConfigManager.getConfigManager();
    	// Default when the channel is unknown or matches no row; otherwise the first row whose key
    	// equals the channel id supplies the result, e.g. channel 0000000000 gives 42.
    	String res="42";
    	String[] [] map=new String[][]{{"0000000000","42"},{"","47"},{"","45"},{"","46"},{"","48"},
    			{"","49"},{"","50"},{"","51"}};
    		String chID = getChannelID(mgr.getContext());
    		if(chID!=null){
    			for(int i=0;i<map.length;i++){
    				if(map[i][0].equals(chID) ){
    					res=map[i][1];
    					break;
    				}
    			}
    		}
    		return res;
    }
	
	
    private String getResFileContent(String fileName,Context context){
    	StringBuilder builder = new StringBuilder();  
    	// Loads through the class loader of the context's class, not from the app's assets; a
    	// missing resource returns null.
    	InputStream inputStream = context.getClass().getClassLoader().getResourceAsStream(fileName);
    	if(inputStream!=null){
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));  
	        String content = "";  
	        try {
				// readLine drops line breaks, so the file's lines are joined with no separator
				// before parsing.
				while (bufferedReader.ready()) {  
				    content = bufferedReader.readLine();  
				    builder.append(content);  
				}
				bufferedReader.close();
			} catch (IOException e) {
				return null;
			}
	       return builder.toString();
    	}      
    	return null;
    }

    private String LoadChannelID(Context context){
    	if(channelID==null){
    		 String channelStr=getResFileContent( CHANNEL_FILE,context);
    		 // no channel file bundled: leave the channel unknown
    		 if(channelStr==null){
    			 return null;
    		 }
    		 try {
				XmlPullParserFactory factory =XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				byte[] data = channelStr.getBytes();
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				parser.setInput(bais, "utf-8");
				int    event= parser.getEventType();
				String tag;
				// Scans every element; each channel start tag overwrites channelID with its text,
				// so the last one wins, and nextText leaves the parser on the matching end tag
				// before next() moves on.
				while (event != XmlPullParser.END_DOCUMENT) { 
					switch(event){  
					    case XmlPullParser.START_TAG: 
					    	 tag=parser.getName();
					    	 if("channel".equals(tag))
					    	 {
					    		 channelID=parser.nextText();
					    	 }
					    break;
					}
					event=parser.next();
				}
			} catch (XmlPullParserException | IOException e) {
				// A parse error leaves the channel unknown instead of keeping a partly read value.
				channelID=null;
			}  
    	}
    	return channelID;
    }
}
