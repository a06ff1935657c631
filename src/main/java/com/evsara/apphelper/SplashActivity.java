/*
 * Startup screen that links the shared helper singletons and starts the item load, then hands over
 * to the game activity when told to. onCreate gives the config manager this activity as context
 * and the game helper as data listener, and makes the game helper the server helper's app
 * delegate. All of this is set before the load request starts with the same helper. startGameScene
 * is the exit point: it opens the game activity marked as coming from the logo.
 */
package com.evsara.apphelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenrera.farmfamily.FarmFamily;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSLoadItemsRequest;
import com.evsara.snsutils.SNSServerHelper;

public class SplashActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// the package type decides the platform, so it is read before the game helper is made
		PackageType.instance().initSession(this);
		
		SNSGameHelper helper=SNSGameHelper.getHelper();
		SNSConfigManager mgr=SNSConfigManager.getConfigManager();
		mgr.setContext(this);
		mgr.setGameDataListener(helper);
		helper.setSplashActivity(this);
		
		SNSServerHelper.getHelper().setAppDelegate(helper);
		SNSLoadItemsRequest.getSNSLoadItemsRequest().start(helper);
	}
	
	public void startGameScene()
	{
		Intent intent=new Intent(this, FarmFamily.class);
		intent.putExtra("fromActivity", "logo");
		startActivity(intent);
		// finish() removes the splash from the back stack, so Back in the game does not return to
		// it.
		finish();
	}
}
