// Stands in for the Amazon app store's purchasing manager: it answers unpaid unless a test calls setPaid(true).
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PurchasingManager {
	private static final String USER_ID = UUID.randomUUID().toString();
	private static PurchasingObserver observer;
	private static boolean paid = false;

	public static void registerObserver(PurchasingObserver o) {
		observer = o;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(requestId, USER_ID);
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = UUID.randomUUID().toString();
		final boolean successful = paid;
		final String receiptId = successful ? UUID.randomUUID().toString() : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(requestId, sku, successful, receiptId);
			}
		});
		return requestId;
	}

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}
}
