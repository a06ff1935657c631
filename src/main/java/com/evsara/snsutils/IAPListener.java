/*
 * Receives the callbacks of the mm.purchasesdk purchase SDK, and of the payment report request
 * that this class starts. The init result goes to the IAPHandler as a Message. Billing, query and
 * unsubscribe results are turned into text and printed. When billing returns status 102 or 104
 * with a non-blank Paycode, it runs work on the context's UI thread: it notifies the game data
 * listener from SNSConfigManager, then starts an SNSPaymentSendRequest with this object as its
 * callback. The verify callbacks only log.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

class IAPListener implements OnPurchaseListener, SNSPaymentSendListener {
	private final String TAG = "IAPListener";

	/**
	 * Must be an Activity whenever a billing result carries a pay code, because onBillingFinish
	 * casts it to call runOnUiThread.
	 */
	private Context context = null;
	private IAPHandler iapHandler = null;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            ：应用的上下文
	 * @param iapHandler
	 *            ：购买结果处理的Handler
	 * 
	 */
	public IAPListener(Context context, IAPHandler iapHandler) {
		this.context = context;
		this.iapHandler = iapHandler;
	}

	@Override
	public void onAfterApply() {
	}

	@Override
	public void onAfterDownload() {
	}

	@Override
	public void onBeforeApply() {
	}

	@Override
	public void onBeforeDownload() {

	}

	@Override
	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);

		// The reason text for the init code travels as obj of a message with what 10000, and
		// sendToTarget delivers it on the handler's own thread.
		Message message = iapHandler.obtainMessage(10000);
		String result = "初始化结果：" + Purchase.getReason(code);
		message.obj = result;
		message.sendToTarget();
	}

	@Override
	public void onBillingFinish(int code, HashMap arg1) {
		Log.d(TAG, "billing finish, status code = " + code);
		String result = "订购结果：订购成功";
		Message message = iapHandler.obtainMessage(10001);

		// Only status 102 or 104 keeps the success text; any other code replaces it with the SDK's
		// reason. With a null map, the bare success text is printed.
		if (code == 102 || code == 104) {
			if (arg1 != null) {
				String leftTime = (String) arg1.get("LeftDay");
				// Fields are appended only when present and non-blank, e.g. LeftDay "30" and
				// OrderId "A1" give "订购结果：订购成功,剩余时间 ： 30,OrderID ： A1".
				if (leftTime != null && leftTime.trim().length() != 0)
					result += ",剩余时间 ： " + leftTime;

				String orderID = (String) arg1
						.get("OrderId");
				if (orderID != null && orderID.trim().length() != 0)
					result += ",OrderID ： " + orderID;

				String payCode = (String) arg1.get("Paycode");
				if (payCode != null && payCode.trim().length() != 0)
					result += ",Paycode:" + payCode;
				
				String tradeID = (String) arg1.get("TradeID");
				if(tradeID != null && tradeID.trim().length() != 0)
					result += ",tradeID:"+tradeID;
				
				String orderType = (String) arg1.get("OrderType");
				if(tradeID != null && tradeID.trim().length() != 0)
					result += ",ORDERTYPE:"+orderType;

				
				// The game is told about the purchase only when a pay code came back.
				if (payCode != null && payCode.trim().length() != 0) {

					final SNSGameDataListener data = SNSConfigManager
							.getConfigManager().getGameDataListener();
					// Final copies let the anonymous Runnable capture these values; a missing or
					// blank trade ID is passed on as the string "null".
					final String pPayCode = payCode;
					final String pTradeID = (tradeID == null || tradeID
							.trim().length() == 0) ? "null" : tradeID;
					final String res = result;
					final IAPListener listener = this;

					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							// The item is granted to the game before the report is built; any
							// exception while building or starting the report is caught and
							// printed inside the runnable.
							data.onBuyIAPItem(pPayCode, pTradeID);

							try {
								SNSPaymentSendRequest loader = new SNSPaymentSendRequest(
										listener, res);

									loader.setSubAppIdSuffix("_1");

								int iCurrencyValue = data
										.getIAPItemPriceInt(pPayCode);

								// The report carries the pay code, the trade ID and the game's
								// integer price for that pay code; its outcome returns through
								// onVerifySuccess or onVerifyFailed.
								loader.start(pPayCode, pTradeID, iCurrencyValue);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				}

			}
		} else {
			result = "订购结果：" + Purchase.getReason(code);
		}

		System.out.println(result);
	}

	@Override
	public void onQueryFinish(int code, HashMap arg1) {
		Log.d(TAG, "license finish, status code = " + code);
		Message message = iapHandler.obtainMessage(10002);
		String result = "查询成功,该商品已购买";
		// Only code 101 reads the map, and here arg1 is dereferenced without a null check, so the
		// SDK must pass a map with that code.
		if (code != 101) {
			result = "查询结果：" + Purchase.getReason(code);
		} else {
			String leftTime = (String) arg1.get("LeftDay");
			if (leftTime != null && leftTime.trim().length() != 0)
				result += ",剩余时间 ： " + leftTime;

			String orderID = (String) arg1.get("OrderId");
			if (orderID != null && orderID.trim().length() != 0)
				result += ",OrderID ： " + orderID;

			String payCode = (String) arg1.get("Paycode");
			if (payCode != null && payCode.trim().length() != 0)
				result += ",Paycode:" + payCode;

		}

		System.out.println(result);

	}

	@Override
	public void onUnsubscribeFinish(int code) {
		// The unsubscribe result is only printed.
		String result = "退订结果：" + Purchase.getReason(code);
		System.out.println(result);

	}

	@Override
	public void onVerifyFailed(String transaction) {
		Log.v("SNSPaymentSendRequest", "onVerifyFailed");

	}

	@Override
	public void onVerifySuccess(boolean isValid, String transaction) {
		Log.v("SNSPaymentSendRequest", "onVerifySuccess");

	}

}
