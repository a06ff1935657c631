/*
 * Encrypts and decrypts byte arrays with a CBC block cipher. Both directions share doCipher, so
 * key and IV handling is the same for both.
 */
package com.evsara.snsutils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {

	public static byte[] CBCEncrypt(byte[] data, byte[] key, byte[] iv) {
		return doCipher(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public static byte[] CBCDecrypt(byte[] data, byte[] key, byte[] iv) {
		return doCipher(Cipher.DECRYPT_MODE, data, key, iv);
	}

	// DES/CBC/PKCS5Padding, key and iv zero-padded or cut to 8 bytes; null when the cipher fails
	private static byte[] doCipher(int mode, byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			// For example, a 5-byte key gets three zero bytes appended, and a 16-byte IV keeps
			// only its first 8 bytes.
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"),
					new IvParameterSpec(Arrays.copyOf(iv, 8)));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Callers must check for null; this also covers decrypting data with wrong padding or
			// a wrong key.
			return null;
		}
	}
}
