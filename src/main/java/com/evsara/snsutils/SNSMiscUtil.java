/*
 * Returns the default locale's language code, such as "en".
 */
package com.evsara.snsutils;

import java.util.Locale;

public class SNSMiscUtil {

	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
