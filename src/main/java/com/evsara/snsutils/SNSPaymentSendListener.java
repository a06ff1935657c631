/*
 * Result of a payment report: the server's verdict with the trade ID, or a failure.
 */
package com.evsara.snsutils;

public interface SNSPaymentSendListener {
	public void onVerifySuccess(boolean isValid, String transaction);
	public void onVerifyFailed(String transaction);
}
