/*
 * Routes a purchase either to MM billing or to Alipay through the game data listener.
 * purchaseProduct picks the route from the SIM provider type. purchaseProductWithIAPList instead
 * shows a dialog with one button per entry in mData and picks the route from the chosen entry's
 * platform_type. The dialog is built on first use and then reused, and each button reads the
 * paycode and count saved by the latest call. init must run first to set activity, mData and the
 * SIM info.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class SNSMultiIAPBillingHelper {
	
	private Activity activity;
	private static SNSMultiIAPBillingHelper helper = null;
	/**
	 * Paycode and count of the latest request; the reused dialog's buttons read these fields, so
	 * reopening it charges the new values.
	 */
	private String mPaycode = null;
	private int mProductNum = 0;
	private Dialog mDialog = null;
	
	private SIMCardInfo mSimCardInfo = null;
	private ArrayList<HashMap<String, Object>> mData = null;
	
	public static SNSMultiIAPBillingHelper getHelper(){
		if(helper == null){
			helper = new SNSMultiIAPBillingHelper();
		}
		return helper;
	}
	
	public void init(Activity mainView, ArrayList<HashMap<String, Object>> data) {
		activity = mainView;
		mData = data;
		mSimCardInfo = new SIMCardInfo(activity);
	}
	
	public boolean isVisible() {
		if(mDialog == null)
			return false;
		return mDialog.isShowing();
	}
	
	public void closePopupView() {
		if(null != mDialog) {
			mDialog.dismiss();
		}
	}
	
	public void purchaseProduct(String paycode, int productNum){
		// provider type 1 pays through MM billing, others through Alipay
		if(1 == mSimCardInfo.getProviderType()){
			SNSMMBillingHelper.getHelper().purchaseProduct(paycode, productNum);
		}
		else {
			SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
			lsn.purchaseAlipay(paycode);
		}
	}
	
	public void purchaseProductWithIAPList(String paycode, int productNum) {
		mPaycode = paycode;
		mProductNum = productNum;
		
		// Built once and reused, so changes to mData after the first call add or remove no
		// buttons.
		if(null == mDialog) {
			LinearLayout frameLayout = new LinearLayout(activity);
			frameLayout.setGravity(Gravity.CENTER);
			frameLayout.setOrientation(LinearLayout.VERTICAL);
			
			for(int i = 0; i < mData.size(); i++) {
				String title = (String)mData.get(i).get("title");
				addItem(title, i + 1, frameLayout);
			}
			
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			Activity act = mgr.getContext();
			
			//dialog参数设置
			mDialog = new Dialog(activity);		//创建自定义样式dialog
			mDialog.setContentView(frameLayout);
			mDialog.setTitle("请选择支付方式");

			Window dialogWindow = mDialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();

			WindowManager m = act.getWindowManager();
			Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
			DisplayMetrics dm = new DisplayMetrics();
			d.getMetrics(dm);
			
	        // Height is 40 dp per option plus four more rows: 2 options at density 2.0 give 40 *
	        // 2.0 * 6 = 480 px; width is the full screen width.
	        lp.height = (int)(40 * dm.density * (mData.size() + 4)); 	//高度
	        lp.width = (int)(dm.widthPixels * 1.0);		//宽度
	        
			//将属性设置给窗体
			dialogWindow.setAttributes(lp);
		}
		
		mDialog.show();	//显示对话框
	}
	
	private void addItem(String title, int imgId, LinearLayout frameLayout) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		Activity act = mgr.getContext();
		
		DisplayMetrics dm = new DisplayMetrics();  
		act.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
		float density = dm.density;
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40 * density));
		param.rightMargin = param.leftMargin = (int)(10 * density);

		Button btn = new Button(activity);
		btn.setText(title);
		// The tag is the 1-based position in mData, so the listener reads entry index - 1.
		btn.setTag(imgId);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int index = (Integer)v.getTag();
				
				Integer platformType = (Integer)mData.get(index - 1).get("platform_type");
				// platform_type 3 goes to MM billing; for other types only the second button
				// starts Alipay, and any other button does nothing.
				if (platformType == 3) {
					SNSMMBillingHelper.getHelper().purchaseProduct(mPaycode, mProductNum);
				}
				else {
					if(index == 2) {
						SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
						lsn.purchaseAlipay(mPaycode);
					}
				}
			}
		});
		frameLayout.addView(btn, param);
	}
}
