/*
 * Singleton that buys an item through the Play Store purchase call and checks the returned
 * purchase data against its signature with the game's RSA public key. On success it reports the
 * product and order IDs to the game data listener on the UI thread.
 */
package com.evsara.snsutils;

import com.android.vending.billing.PlayStoreStandIn;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public class SNSGoogleBillingHelper {

	private static SNSGoogleBillingHelper helper = null;

	public static SNSGoogleBillingHelper getHelper(){
		if(helper == null){
			helper = new SNSGoogleBillingHelper();
		}
		return helper;
	}

	public void buyItem(String itemID) {
		final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		final SNSGameDataListener lsn = mgr.getGameDataListener();
		String[] p = PlayStoreStandIn.purchase(itemID);
		// Null means no paid purchase. Otherwise p[0] is the signed purchase JSON and p[1] its
		// Base64 signature.
		if(p == null) {
			mgr.logErrorInfo("Google Play purchase of " + itemID + " was not paid");
			return;
		}

		try {
			// The license key is Base64 X.509 key data for an RSA public key.
			byte[] keyBytes = Base64.decode(lsn.getGoogleLicenseKey());
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(p[0].getBytes("UTF-8"));
			if(!sig.verify(Base64.decode(p[1]))) {
				mgr.logErrorInfo("Google Play purchase of " + itemID + " has a bad signature");
				return;
			}

			// A failure in key decoding or signature checking, or a missing productId or orderId,
			// lands in the catch and grants nothing.
			JSONObject purchase = new JSONObject(p[0]);
			final String productId = purchase.getString("productId");
			final String orderId = purchase.getString("orderId");
			mgr.getContext().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lsn.onBuyIAPItem(productId, orderId);
				}
			});
		} catch (Exception e) {
			mgr.logErrorInfo("Google Play purchase of " + itemID + " refused: " + e);
		}
	}

	public String getItemPrice(String itemID) {
		return PlayStoreStandIn.getPrice(itemID);
	}
}
