/*
 * Handler on the given activity's main looper that only logs each message's obj, printing "null"
 * when obj is null.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class IAPHandler extends Handler {
	private static final String TAG = "IAPHandler";

	public IAPHandler(Activity activity) {
		super(activity.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		Log.d(TAG, String.valueOf(msg.obj));
	}
}
