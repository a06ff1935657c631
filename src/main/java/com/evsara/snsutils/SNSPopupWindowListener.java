/*
 * Opens and closes the special offer popup and shows a titled selection list of item maps.
 */
package com.evsara.snsutils;

import java.util.ArrayList;
import java.util.HashMap;

public interface SNSPopupWindowListener {
	public void startPopupWindow();
	public void closePopupWindow();
	public void showSelectorTemplet(String title, ArrayList<HashMap<String, Object>> itemslist);
}
