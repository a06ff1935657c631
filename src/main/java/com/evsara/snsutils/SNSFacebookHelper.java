/*
 * Singleton that runs Facebook actions for the game: login with a one-time coin prize, clearing of
 * stored invite request IDs, feed posts, friend invites and gift requests. Its state lives in the
 * config manager's NS defaults, so it survives restarts. Every call reaches the current Activity
 * and the game data listener through the config manager. startAction logs in first when needed and
 * stops if the user is still logged out.
 */
package com.evsara.snsutils;

import android.app.Activity;

import com.facebook.FacebookStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SNSFacebookHelper {

	private static final String kRequestIdsKey = "kFacebookRequestIds";
	private static final String kConnectPrizeKey = "kFacebookConnectPrize";

	private static SNSFacebookHelper helper = null;

	public static SNSFacebookHelper getHelper() {
		if (helper == null) {
			helper = new SNSFacebookHelper();
		}
		return helper;
	}

	public void setInviteRequestIdParam(String ids) {
		SNSConfigManager.getConfigManager().setNSDefaultValue(kRequestIdsKey, ids);
	}

	public void login() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		if (!FacebookStandIn.login(mgr.getContext())) {
			return;
		}
		// The flag goes from 0 to 1 once the prize is paid, so the systeminfo prize amount is
		// added only once while preferences last.
		if (mgr.getNSDefaultInt(kConnectPrizeKey) == 0) {
			int prize = Integer.parseInt(mgr.getSystemInfoValue(kConnectPrizeKey));
			mgr.getGameDataListener().addGameResource(SNSGameDataListener.GAME_RESOURCE_TYPE_COIN, prize);
			mgr.setNSDefaultInt(kConnectPrizeKey, 1);
		}
		// Stored IDs are comma-separated. Each non-empty ID is deleted and the list is then
		// cleared, so "12,,34" deletes 12 and 34.
		String ids = mgr.getNSDefaultValue(kRequestIdsKey);
		if (ids != null && ids.length() > 0) {
			for (String id : ids.split(",")) {
				if (id.length() > 0) {
					FacebookStandIn.deleteRequest(id);
				}
			}
			mgr.setNSDefaultValue(kRequestIdsKey, "");
		}
	}

	public boolean ifGotFacebookConnectPrize() {
		return SNSConfigManager.getConfigManager().getNSDefaultInt(kConnectPrizeKey) == 1;
	}

	public boolean isLoggedIn() {
		return FacebookStandIn.isLoggedIn();
	}

	public void logout() {
		FacebookStandIn.logout();
	}

	public void startAction(int action) {
		if (!isLoggedIn()) {
			login();
			if (!isLoggedIn()) {
				return;
			}
		}
		// 1 posts to the feed and 2 opens the invite list. 3 invites when there are invitable
		// friends and posts otherwise. Other values do nothing.
		if (action == 1) {
			publishFeed();
		} else if (action == 2) {
			showInviteFriends();
		} else if (action == 3) {
			if (FacebookStandIn.getInvitableFriends().size() > 0) {
				showInviteFriends();
			} else {
				publishFeed();
			}
		}
	}

	private void publishFeed() {
		String text = SNSConfigManager.getConfigManager().getLocalizedString("facebook_feed",
				"I'm playing FarmFamily, come and join my farm!");
		FacebookStandIn.publishFeed(text);
	}

	private void showInviteFriends() {
		final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		List<String[]> friends = FacebookStandIn.getInvitableFriends();
		// Each friend array is read as index 0 for the text, 1 for the title and 2 for the image
		// of a list row.
		for (String[] friend : friends) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("ItemImage", friend[2]);
			item.put("ItemTitle", friend[1]);
			item.put("ItemText", friend[0]);
			list.add(item);
		}
		final Activity act = SNSConfigManager.getConfigManager().getContext();
		// The list is handed to the current Activity on the UI thread.
		act.runOnUiThread(new Runnable() {
			public void run() {
				((SNSFacebookListener) act).showFaceBookInviteFriendsList(list);
			}
		});
	}

	public void sendFaceBookGift(String[] uids) {
		ArrayList<String> ids = new ArrayList<String>();
		for (String uid : uids) {
			// Empty IDs are dropped, and no request is sent when none remain.
			if (uid.length() > 0) {
				ids.add(uid);
			}
		}
		if (ids.size() == 0) {
			return;
		}
		String message = SNSConfigManager.getConfigManager().getLocalizedString("facebook_gift",
				"Here is a gift for your farm!");
		FacebookStandIn.sendRequests(ids.toArray(new String[ids.size()]), message);
	}

	public void onResume() {
		FacebookStandIn.activateApp(SNSConfigManager.getConfigManager().getContext());
	}
}
