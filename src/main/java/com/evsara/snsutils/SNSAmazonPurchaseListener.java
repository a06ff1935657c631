/*
 * Gives the purchase observer the current user, the SKU prefix to strip and the map of pending
 * request IDs.
 */
package com.evsara.snsutils;

import java.util.Map;

public interface SNSAmazonPurchaseListener {
	public String getCurrentUser();
	public void setCurrentUser(String currentUser);
	public String getIAPPrefix();
	public Map<String, String> getRequestIDs();
}
