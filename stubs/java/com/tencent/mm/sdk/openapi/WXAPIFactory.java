// Stands in for the WeChat SDK's API factory; its API talks to the WeChat app (package com.tencent.mm) by intents.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	private static final String WX_PACKAGE = "com.tencent.mm";
	private static final List<BaseReq> sentRequests = new ArrayList<BaseReq>();

	/**
	 * checkSignature is ignored here.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXAPI(context);
	}

	public static List<BaseReq> getSentRequests() {
		return sentRequests;
	}

	private static class WXAPI implements IWXAPI {
		private final Context context;

		WXAPI(Context context) {
			this.context = context;
		}

		/**
		 * Only checks that WeChat is installed; nothing is registered with WeChat.
		 */
		public boolean registerApp(String appId) {
			return isWXAppInstalled();
		}

		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		public boolean openWXApp() {
			return launchWeChat();
		}

		public boolean sendReq(BaseReq req) {
			if (!isWXAppInstalled()) {
				return false;
			}
			// Only records the request and opens WeChat; the request's data is not passed to it.
			sentRequests.add(req);
			launchWeChat();
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent.hasExtra("_wxapi_resp_errcode")) {
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("_wxapi_resp_errcode", 0);
				resp.transaction = intent.getStringExtra("_wxapi_resp_transaction");
				handler.onResp(resp);
				return true;
			}
			if (intent.hasExtra("_wxapi_req_transaction")) {
				BaseReq req = new BaseReq();
				req.transaction = intent.getStringExtra("_wxapi_req_transaction");
				handler.onReq(req);
				return true;
			}
			return false;
		}

		private boolean launchWeChat() {
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(WX_PACKAGE);
			if (launch == null) {
				return false;
			}
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
			return true;
		}
	}
}
