/*
 * Singleton that connects activity lifecycle events and server calls with the app delegate and the
 * game data listener. loadFinished runs the delegate's config load, save load and main activity
 * start in that order. onGameSceneLoaded repeats the loading when the game activity is rebuilt
 * from saved state. It also uploads save data, pays out signed gift links once and shows the
 * special IAP offer. The app delegate and the config context must be set before any of these are
 * used.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SNSServerHelper {

	private static SNSServerHelper helper = null;
	private SNSApplicationListener appDelegate = null;

	public static SNSServerHelper getHelper(){
		if(helper == null){
			helper = new SNSServerHelper();
		}
		return helper;
	}

	public void setAppDelegate(SNSApplicationListener delegate) {
		appDelegate = delegate;
	}

	public void initSession(Activity act) {
		SNSConfigManager.getConfigManager().setContext(act);
		// Only platform code 3 sets up the billing helpers, offering a choice between platform
		// types 3 and 2.
		if(SNSConfigManager.PLATFORM_CURRENT == 3) {
			SNSMMBillingHelper.getHelper().init(act);

			ArrayList<HashMap<String, Object>> choices = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> mm = new HashMap<String, Object>();
			mm.put("title", "中国移动");
			mm.put("platform_type", 3);
			choices.add(mm);
			HashMap<String, Object> alipay = new HashMap<String, Object>();
			alipay.put("title", "支付宝");
			alipay.put("platform_type", 2);
			choices.add(alipay);
			SNSMultiIAPBillingHelper.getHelper().init(act, choices);
		}
	}

	public void loadFinished() {
		// Config files load before save data, and only then does the main activity start.
		appDelegate.loadConfigFiles();
		appDelegate.loadSaveData();
		appDelegate.startMainActivity();
	}

	public void startGameScene() {
		appDelegate.startGameScene();
	}

	public void onGameSceneLoaded(Activity act, Bundle saved) {
		// the system ended the game and remade it without the splash: load what the splash would have
		if(saved != null) {
			appDelegate.loadConfigFiles();
			appDelegate.loadSaveData();
			appDelegate.startGameScene();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		// The game is saved whenever the system saves instance state and whenever the app goes to
		// the background.
		SNSConfigManager.getConfigManager().getGameDataListener().saveGame();
	}

	public void onApplicationGoesBackground() {
		SNSConfigManager.getConfigManager().getGameDataListener().saveGame();
	}

	public void onApplicationGoesForground() {
		SNSConfigManager.getConfigManager().logErrorInfo("application goes foreground");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SNSConfigManager.getConfigManager().logErrorInfo("onActivityResult(" + requestCode + "," + resultCode + ")");
	}

	public void onDestroy() {
		// Stops any running item download when the activity is destroyed.
		SNSLoadItemsRequest.stopDownload();
	}

	public void uploadSaveDataToServer() {
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		RequestParams params = new RequestParams();
		params.put("userID", mgr.getCurrentUserID());
		// The whole exported save goes as one POST field. The server's reply is only logged, so a
		// failed upload is not retried.
		params.put("saveData", mgr.getGameDataListener().exportToString());
		String url = mgr.getGameServerURL() + "syncSave2.php";
		SNSHttpHelper.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				mgr.logErrorInfo("syncSave2.php answered: " + content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				mgr.logErrorInfo("syncSave2.php failed: " + error + " " + content);
			}
		});
	}

	public void showEmailLinkPrize() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String gift = mgr.getNSDefaultValue("gmLinkGift");
		if(gift == null) {
			return;
		}
		String sig = mgr.getNSDefaultValue("gmLinkGiftSig");
		SNSGameDataListener lsn = mgr.getGameDataListener();
		String[] btns = { mgr.getLocalizedString("OK", "OK") };

		JSONObject prize = null;
		try {
			// Valid only when the stored signature equals the MD5 of the gift text with the server
			// key's string form appended. A missing signature never matches.
			if(SNSConfigManager.md5Hex(gift + String.valueOf(lsn.getServerKey())).equals(sig)) {
				prize = new JSONObject(gift);
			}
		} catch (Exception e) {
			// not a JSON object: treated as an invalid link
			prize = null;
		}

		if(prize != null) {
			StringBuilder got = new StringBuilder();
			// Each key is a resource type number and each value an amount: {"1":50,"3":2} adds 50
			// of type 1 and 2 of type 3, and lists both in the message.
			Iterator<String> it = prize.keys();
			while(it.hasNext()) {
				String key = it.next();
				int type = Integer.parseInt(key);
				int count = prize.optInt(key);
				lsn.addGameResource(type, count);
				if(got.length() > 0) {
					got.append(", ");
				}
				got.append(count).append(" x ").append(mgr.getLocalizedString("GIFT_RESOURCE_" + type, "resource " + type));
			}
			// The localized text must hold one %s for the joined list.
			String msg = String.format(mgr.getLocalizedString("GIFT_LINK_RECEIVED", "You have received: %s"), got.toString());
			mgr.showAlertDialog(mgr.getLocalizedString("GIFT_LINK_TITLE", "Gift"), msg, btns, null);
		}
		else {
			mgr.showAlertDialog(mgr.getLocalizedString("GIFT_LINK_TITLE", "Gift"),
					mgr.getLocalizedString("GIFT_LINK_INVALID", "This gift link is invalid."), btns, null);
		}

		// a link pays once
		mgr.setNSDefaultValue("gmLinkGift", null);
		// Putting null removes the entry, so the next call returns at the first check; an invalid
		// link is cleared as well.
		mgr.setNSDefaultValue("gmLinkGiftSig", null);
	}

	public boolean showPopupOfferOfType(String type) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// Only the "iap" type is handled, and only once its image is downloaded. The result tells
		// the caller whether an offer was started.
		if("iap".equals(type) && mgr.getPopupWindowImagePath() != null) {
			mgr.showSpecialIapOffer();
			return true;
		}
		return false;
	}
}
