/*
 * Receives the position, in the buttons array, of the dialog button pressed.
 */
package com.evsara.snsutils;

public interface SNSDialogListener {
	public void onButtonClick(int idx);
}
