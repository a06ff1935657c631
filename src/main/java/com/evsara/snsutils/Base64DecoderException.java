/*
 * Checked exception that carries the platform decoder's message when Base64 input cannot be
 * decoded.
 */
package com.evsara.snsutils;

public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String msg) {
		super(msg);
	}
}
