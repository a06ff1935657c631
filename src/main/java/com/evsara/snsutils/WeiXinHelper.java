/*
 * Shares game texts and images to WeChat through one process-wide instance with a lazily built
 * IWXAPI, and keeps per-day counts of successful invites and publishes. The public share methods
 * go through sendReq, which reads bitmaps from the listener, so setWXlistener has to be called
 * before any share. onResp receives replies, matches the transaction prefix back to the kind of
 * share and bumps a dated counter in the config manager's stored ints. The getTodayInviteCount and
 * getTodayPublishCount getters read those same counters.
 */
package com.evsara.snsutils;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeiXinHelper {

	/**
	 * Copied into BaseReq.scene: invites use SCENE_SESSION, while feed and note use
	 * SCENE_TIMELINE.
	 */
	private static final int SCENE_SESSION = 0;
	private static final int SCENE_TIMELINE = 1;

	/**
	 * Created on the first getHelper call and then reused for the life of the process.
	 */
	private static WeiXinHelper helper = null;
	private IWXAPI api = null;
	private WeiXinListener listener = null;

	public static WeiXinHelper getHelper() {
		if (helper == null) {
			helper = new WeiXinHelper();
		}
		return helper;
	}

	/**
	 * Built on first use from the app id under config key kWeiXinAppID and registered once. Later
	 * calls reuse the same instance, so the id is read only once.
	 */
	private IWXAPI getApi() {
		if (api == null) {
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			String appId = mgr.getSystemInfoValue("kWeiXinAppID");
			api = WXAPIFactory.createWXAPI(mgr.getContext(), appId, false);
			api.registerApp(appId);
		}
		return api;
	}

	public void setWXlistener(WeiXinListener lsn) {
		listener = lsn;
	}

	public boolean hasConnected() {
		return getApi().isWXAppInstalled();
	}

	public void weixinOpen() {
		getApi().openWXApp();
	}

	public void publishFeedToFriendCircle() {
		sendReq("feed", SCENE_TIMELINE, "FarmFamily", "Come and play FarmFamily with me!", null, "weixin-feed-thumb.jpg");
	}

	public void publishNote() {
		sendReq("note", SCENE_TIMELINE, "I passed a level in FarmFamily!", "Can you beat my farm?",
				"weixin-passlevel.jpg", "weixin-passlevel-thumb.jpg");
	}

	public void inviteFriend() {
		sendReq("invite", SCENE_SESSION, "Join me in FarmFamily", "Come and build a farm with me!", null,
				"weixin-invite-icon.jpg");
	}

	// The transaction starts with the kind, which onResp reads back; texts are keyed weixin_<kind>_title/_desc.
	private void sendReq(String kind, int scene, String title, String desc, String image, String thumb) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		BaseReq req = new BaseReq();
		// A millisecond timestamp suffix keeps each transaction distinct; for example, kind invite
		// at 1700000000000 ms gives invite1700000000000. onResp looks only at the prefix.
		req.transaction = kind + System.currentTimeMillis();
		req.scene = scene;
		req.title = mgr.getLocalizedString("weixin_" + kind + "_title", title);
		req.description = mgr.getLocalizedString("weixin_" + kind + "_desc", desc);
		// Only the note request carries a full image. Feed and invite pass null and send just the
		// thumbnail.
		if (image != null) {
			req.image = listener.getNativeThumbBitmap(image);
		}
		req.thumb = listener.getNativeThumbBitmap(thumb);
		getApi().sendReq(req);
	}

	public void onReq(BaseReq req) {
		SNSConfigManager.getConfigManager().logErrorInfo("weixin onReq: " + req.transaction);
	}

	public void onResp(BaseResp resp) {
		// A failed or unidentified reply changes nothing: any nonzero errCode, or a missing
		// transaction, returns before any counting.
		if (resp.errCode != 0 || resp.transaction == null) {
			return;
		}
		if (resp.transaction.startsWith("invite")) {
			addTodayCount("kWeixinInvite-");
		} else if (resp.transaction.startsWith("feed") || resp.transaction.startsWith("note")) {
			addTodayCount("kWeixinPublish-");
			listener.onWeixinFeedSucceed();
		}
	}

	/**
	 * The key is the prefix plus config's today date, so each day counts under a new key.
	 */
	private void addTodayCount(String prefix) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String key = prefix + mgr.getTodayDate();
		mgr.setNSDefaultInt(key, mgr.getNSDefaultInt(key) + 1);
	}

	public int getTodayInviteCount() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		return mgr.getNSDefaultInt("kWeixinInvite-" + mgr.getTodayDate());
	}

	public int getTodayPublishCount() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		return mgr.getNSDefaultInt("kWeixinPublish-" + mgr.getTodayDate());
	}
}
