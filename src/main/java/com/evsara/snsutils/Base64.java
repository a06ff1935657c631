/*
 * Wraps the platform Base64 codec without line breaks and turns its IllegalArgumentException on
 * bad input into the checked Base64DecoderException.
 */
package com.evsara.snsutils;

public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
