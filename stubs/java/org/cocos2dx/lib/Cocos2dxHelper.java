// Stands in for the Cocos2d-x engine's Java helper (only the device model is asked for).
package org.cocos2dx.lib;

import android.os.Build;

public class Cocos2dxHelper {
	public static String getDeviceModel() {
		return Build.MODEL;
	}
}
