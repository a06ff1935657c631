// Stands in for the Amazon app store's purchasing observer, which receives the store's answers.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	void onGetUserIdResponse(String requestId, String userId);

	void onPurchaseResponse(String requestId, String sku, boolean successful, String receiptId);
}
