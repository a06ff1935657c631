/*
 * An empty Activity subclass that adds nothing to the platform Activity.
 */
package com.evsara.apphelper;

import android.app.Activity;

public class SnsLoadingActivity extends Activity
{
}
