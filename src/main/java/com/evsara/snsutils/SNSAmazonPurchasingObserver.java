/*
 * Receives Amazon in-app purchasing callbacks and records the user ID. A successful purchase whose
 * request ID is in the listener's map becomes an item grant through the game data listener, and
 * that request is then removed from the map.
 */
package com.evsara.snsutils;

import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.Map;

public class SNSAmazonPurchasingObserver implements PurchasingObserver {

	private SNSAmazonPurchaseListener listener;

	public SNSAmazonPurchasingObserver(SNSAmazonPurchaseListener listener) {
		this.listener = listener;
	}

	@Override
	public void onGetUserIdResponse(String requestId, String userId) {
		listener.setCurrentUser(userId);
	}

	@Override
	public void onPurchaseResponse(String requestId, String sku, boolean successful, String receiptId) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		Map<String, String> requestIds = listener.getRequestIDs();
		boolean known = requestIds.containsKey(requestId);

		if(!successful) {
			mgr.logErrorInfo("Amazon purchase of " + sku + " failed (request " + requestId + ")");
		}
		else if(known) {
			String itemID = sku;
			String prefix = listener.getIAPPrefix();
			// For example, with prefix "com.game." the SKU "com.game.coins100" grants item
			// "coins100"; a SKU without the prefix is passed through unchanged.
			if(sku.startsWith(prefix)) {
				itemID = sku.substring(prefix.length());
			}
			mgr.getGameDataListener().onBuyIAPItem(itemID, receiptId);
		}

		// Failed purchases are removed as well, so each known request ID is handled once; unknown
		// IDs are neither granted nor removed.
		if(known) {
			requestIds.remove(requestId);
		}
	}
}
