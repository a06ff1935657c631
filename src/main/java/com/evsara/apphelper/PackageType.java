/*
 * Reads an integer package type from the manifest meta-data key PACKAGE_TYPE and caches it in one
 * lazily created shared instance. Call initSession with a Context before getPackageType, which
 * returns -1 until a read succeeds.
 */
package com.evsara.apphelper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageType {
	public static final int PT_GOOGLE_EN_FACEBOOK = 1;
	public static final int PT_TOPGAME_CN_WEIXIN_ALIPAY = 2;
	public static final int PT_GOOGLE_TW_FACEBOOK = 3;
	public static final int PT_MM_CN_WEIXIN_MM = 4;
	public static final int PT_AMAZON_EN_FACEBOOK = 5;
	public static final int PT_MM_CN_WEIXIN_MM_ALIPAY = 6;
	
	static PackageType s_instance = null;
	
	private int current_package_type = -1;
	
	public static PackageType instance() {
		if (s_instance == null) {
			s_instance = new PackageType();
		}
		return s_instance;
	}
	
	public void initSession(Context c) {
		// -1 means "not read yet", so later calls skip the lookup once a read succeeds, while a
		// NameNotFoundException leaves -1 and the next call retries.
		if (current_package_type == -1) {
			try {
				ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
				current_package_type = info.metaData.getInt("PACKAGE_TYPE");
				Log.d("PACKAGE_TYPE", "Current package type is " + current_package_type);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getPackageType(){
		return current_package_type;
	}
}
