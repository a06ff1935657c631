/*
 * Receives WeChat callbacks. onCreate builds an IWXAPI with the app ID from SNSConfigManager and
 * hands it the launching Intent, with this activity as handler. Requests and responses arrive in
 * onReq and onResp, which log them and forward them to the shared WeiXinHelper. The activity then
 * moves its task back and finishes shortly after.
 */
package com.fenrera.farmfamily.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.WeiXinHelper;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String APP_ID = SNSConfigManager.getConfigManager().getSystemInfoValue("kWeiXinAppID");

		api = WXAPIFactory.createWXAPI(this, APP_ID, false);

		api.handleIntent(getIntent(), this);
		
		// No content view is set, so the task is sent behind others to keep this empty screen out
		// of sight.
		moveTaskToBack(true);
		
		// finish runs 10 ms later on this thread's looper, after onCreate has returned.
		new Handler().postDelayed(new Runnable(){
			   public void run() {
			       //execute the task
				   finish();
			   }
			}, 10);
	}

    @Override
    public void onReq(BaseReq req) {
    	 SNSConfigManager.getConfigManager().logErrorInfo("run weixinhelper onReq()");
         WeiXinHelper helper = WeiXinHelper.getHelper();
         helper.onReq(req);
    }

    @Override
    public void onResp(BaseResp resp) {
    	SNSConfigManager.getConfigManager().logErrorInfo("run weixinhelper onResp()");
        WeiXinHelper helper = WeiXinHelper.getHelper();
        helper.onResp(resp);
    }

}
