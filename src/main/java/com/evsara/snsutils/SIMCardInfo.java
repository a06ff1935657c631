/*
 * Sorts the device's SIM operator code into a small integer by comparing it against fixed lists of
 * codes.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMCardInfo {
	private TelephonyManager telephonyManager;

	public SIMCardInfo(Activity activity) {
		telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// 1: China Mobile, 4: Maxis, 0: other
	public int getProviderType() {
		// An unlisted or empty operator code falls through every check and gives 0.
		String op = telephonyManager.getSimOperator();
		if ("46000".equals(op) || "46002".equals(op) || "46007".equals(op))
			return 1;
		if ("50212".equals(op) || "50217".equals(op))
			return 4;
		return 0;
	}
}
