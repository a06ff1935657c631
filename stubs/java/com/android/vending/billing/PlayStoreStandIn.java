// Stands in for Google Play in-app billing: it lists no prices and answers unpaid unless a test calls setPaid(true).
// A paid purchase is signed with the stand-in's own RSA key pair, not with any key the app knows.
package com.android.vending.billing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn {
	private static KeyPair keys = null;
	private static boolean paid = false;

	public static String getPrice(String sku) {
		return null;
	}

	public static synchronized String[] purchase(String sku) {
		if (!paid) {
			return null;
		}
		try {
			if (keys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				keys = generator.generateKeyPair();
			}
			JSONObject json = new JSONObject();
			json.put("productId", sku);
			json.put("orderId", UUID.randomUUID().toString());
			String purchaseJson = json.toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys.getPrivate());
			signer.update(purchaseJson.getBytes(StandardCharsets.UTF_8));
			String signature = Base64.getEncoder().encodeToString(signer.sign());
			return new String[] { purchaseJson, signature };
		} catch (GeneralSecurityException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}
}
