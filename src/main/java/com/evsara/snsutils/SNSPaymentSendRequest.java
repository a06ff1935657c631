/*
 * One-shot HTTP handler that sends a payment's details to the game server's paymentSend.php. It
 * then tells its listener the server's verdict for that trade ID, or that the check failed.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSPaymentSendRequest extends AsyncHttpResponseHandler {

	private SNSPaymentSendListener listener;
	private String result;
	/**
	 * Appended to the sub-app ID; it must be set before start to take effect.
	 */
	private String subAppIdSuffix = "";
	private String tradeID = null;

	public SNSPaymentSendRequest(SNSPaymentSendListener listener, String result) {
		this.listener = listener;
		this.result = result;
	}

	public void setSubAppIdSuffix(String suffix) {
		subAppIdSuffix = suffix;
	}

	// reports the payment to the game server, which answers whether it is valid
	public void start(String payCode, String tradeID, int price) {
		// Kept so both callbacks can report which trade the answer belongs to.
		this.tradeID = tradeID;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		RequestParams params = new RequestParams();
		params.put("userID", mgr.getCurrentUserID());
		params.put("subAppID", mgr.getSubAppID() + subAppIdSuffix);
		params.put("payCode", payCode);
		params.put("tradeID", tradeID);
		params.put("price", String.valueOf(price));
		params.put("result", result);
		SNSHttpHelper.get(mgr.getGameServerURL() + "paymentSend.php", params, this);
	}

	@Override
	public void onSuccess(String content) {
		try {
			JSONObject resp = new JSONObject(content);
			// Only "valid": 1 counts as valid; a missing field reads as 0, so any other JSON
			// object is reported invalid.
			listener.onVerifySuccess(resp.optInt("valid") == 1, tradeID);
		} catch (JSONException e) {
			// A body that is not a JSON object is treated like a network failure.
			listener.onVerifyFailed(tradeID);
		}
	}

	@Override
	public void onFailure(Throwable error, String content) {
		listener.onVerifyFailed(tradeID);
	}
}
