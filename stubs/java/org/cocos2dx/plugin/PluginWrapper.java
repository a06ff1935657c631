// Stands in for the Cocos2d-x plugin framework's wrapper, which keeps the context it is started with.
package org.cocos2dx.plugin;

import android.content.Context;

public class PluginWrapper {
	private static Context context;

	public static void init(Context ctx) {
		context = ctx;
	}
}
