/*
 * Process-wide singleton that holds the current Activity and the game data listener, and serves
 * settings, storage paths, dialogs, links and the special IAP offer from them. Settings come from
 * two SharedPreferences files and from a JSON raw resource named systeminfo, which is parsed once
 * and cached. In getConfigValue, int overrides stored with setConfigInt take priority over
 * systeminfo; the server URLs, support email and special offer keys are all read through it.
 * setContext must be called before any member that reaches resources, preferences or the UI
 * thread.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNSConfigManager {
	
	private static final String TAG = "SNSConfigManager";
	private static final String NS_DEFAULTS = "SNSDefaults";
	private static final String CONFIG_VALUES = "SNSConfigValues";
	
	// 0 Google, 1 Amazon, 2 Alipay, 3 MM
	public static int PLATFORM_CURRENT = 0;
	
	private static SNSConfigManager configManager = null;
	
	/**
	 * Replaced by each setContext call, so dialogs and activity starts go to whichever Activity
	 * set itself last.
	 */
	private Activity context = null;
	private SNSGameDataListener gameDataListener = null;
	private SNSPopupWindowListener popupWindowListener = null;
	private JSONObject systemInfo = null;
	
	public static SNSConfigManager getConfigManager() {
		if (configManager == null) {
			configManager = new SNSConfigManager();
		}
		return configManager;
	}
	
	public void setContext(Activity ctx) {
		context = ctx;
	}
	
	public Activity getContext() {
		return context;
	}
	
	public void setGameDataListener(SNSGameDataListener listener) {
		gameDataListener = listener;
	}
	
	public SNSGameDataListener getGameDataListener() {
		return gameDataListener;
	}
	
	public void registerPopupWindowlistener(SNSPopupWindowListener listener) {
		popupWindowListener = listener;
	}
	
	public void logErrorInfo(String info) {
		Log.d(TAG, info);
	}
	
	public void logException(Exception ex) {
		Log.e(TAG, ex.toString(), ex);
	}
	
	/** ************** NS defaults ******************** */
	
	private SharedPreferences getNSDefaults() {
		return context.getSharedPreferences(NS_DEFAULTS, Context.MODE_PRIVATE);
	}
	
	/**
	 * A missing key reads as 0, which callers such as the Facebook connect prize treat as "not yet
	 * set".
	 */
	public int getNSDefaultInt(String key) {
		return getNSDefaults().getInt(key, 0);
	}
	
	public void setNSDefaultInt(String key, int value) {
		// commit writes synchronously, so the value is stored when the call returns.
		getNSDefaults().edit().putInt(key, value).commit();
	}
	
	public void setNSDefaultValue(String key, String value) {
		getNSDefaults().edit().putString(key, value).commit();
	}
	
	/**
	 * Returns null for a missing key; getCurrentUserID and the gift link check rely on this.
	 */
	public String getNSDefaultValue(String key) {
		return getNSDefaults().getString(key, null);
	}
	
	/** ************** settings ******************** */
	
	private synchronized JSONObject getSystemInfo() {
		// Synchronized so two threads cannot parse at once. A missing or malformed resource is
		// logged and replaced by an empty object, so later lookups return null and the parse is
		// not retried.
		if (systemInfo == null) {
			try {
				InputStream in = context.getResources().openRawResource(getResourceID("systeminfo", "raw"));
				systemInfo = new JSONObject(SNSFileUtil.readTextFromInputStream(in));
			} catch (Exception ex) {
				logException(ex);
				systemInfo = new JSONObject();
			}
		}
		return systemInfo;
	}
	
	public String getSystemInfoValue(String key) {
		// opt returns null for absent keys; numbers and nested objects come back in their string
		// form.
		Object value = getSystemInfo().opt(key);
		if (value == null)
			return null;
		return value.toString();
	}
	
	public JSONObject getSystemInfoDict(String key) {
		return getSystemInfo().optJSONObject(key);
	}
	
	private SharedPreferences getConfigValues() {
		return context.getSharedPreferences(CONFIG_VALUES, Context.MODE_PRIVATE);
	}
	
	public String getConfigValue(String key) {
		SharedPreferences prefs = getConfigValues();
		// This class stores only ints in this file, so a present key is read with getInt; for
		// example, setConfigInt("kSpecialIapBonus", 20) makes this return "20" whatever systeminfo
		// holds.
		if (prefs.contains(key))
			return String.valueOf(prefs.getInt(key, 0));
		return getSystemInfoValue(key);
	}
	
	public int getConfigInt(String key) {
		String value = getConfigValue(key);
		if (value == null)
			return 0;
		return Integer.parseInt(value);
	}
	
	public void setConfigInt(String key, int value) {
		getConfigValues().edit().putInt(key, value).commit();
	}
	
	public String getLocalizedString(String key, String def) {
		// getIdentifier returns 0 for an unknown name, which selects the default text.
		int id = getResourceID(key, "string");
		if (id == 0)
			return def;
		return context.getString(id);
	}
	
	public int getResourceID(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
	
	/** ************** dialog ******************** */
	
	public void showAlertDialog(final String title, final String msg, final String[] buttons, final SNSDialogListener listener) {
		// Runs on the UI thread, so callers on worker threads can raise dialogs.
		context.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(title);
				builder.setMessage(msg);
				// At most three buttons are shown, mapped in order to positive, negative and
				// neutral. The index given to the listener is the position in buttons, not the
				// dialog's which value.
				for (int i = 0; i < buttons.length && i < 3; i++) {
					final int idx = i;
					// An empty label falls back to the localized OK text.
					String text = buttons[i].length() == 0 ? getLocalizedString("OK", "OK") : buttons[i];
					DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null) {
								listener.onButtonClick(idx);
							}
						}
					};
					if (i == 0) {
						builder.setPositiveButton(text, click);
					} else if (i == 1) {
						builder.setNegativeButton(text, click);
					} else {
						builder.setNeutralButton(text, click);
					}
				}
				builder.create().show();
			}
		});
	}
	
	/** ************** save data hash ******************** */
	
	static String md5Hex(String data) {
		try {
			// Lowercase hex MD5 of the UTF-8 bytes, two digits per byte, so always 32 characters.
			// It is package-visible so SNSServerHelper can check gift link signatures.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public String addHashToSaveData(String data) {
		// Appends the hash as its own last line: "abc" becomes "abc", a newline and the digest of
		// "abc". verifySaveDataWithHash splits the two apart again.
		return data + "\n" + md5Hex(data);
	}
	
	public boolean verifySaveDataWithHash(String text) {
		// Splitting at the last newline lets the save data itself contain newlines; text with no
		// newline cannot carry a hash and fails.
		int pos = text.lastIndexOf('\n');
		if (pos < 0)
			return false;
		return md5Hex(text.substring(0, pos)).equals(text.substring(pos + 1));
	}
	
	public String stripHashFromSaveData(String text) {
		int pos = text.lastIndexOf('\n');
		// Text with no newline is returned whole.
		if (pos < 0)
			return text;
		return text.substring(0, pos);
	}
	
	public String readHashedSaveData(String path) {
		String text;
		try {
			text = SNSFileUtil.readTextFromInputStream(new FileInputStream(path));
		} catch (FileNotFoundException ex) {
			// A missing file is the normal first-run case and is not logged; other read errors
			// are.
			return null;
		} catch (Exception ex) {
			logException(ex);
			return null;
		}
		// Any change to the data or to the hash line fails verification, and the caller gets null
		// just as for a missing file.
		if (!verifySaveDataWithHash(text))
			return null;
		return stripHashFromSaveData(text);
	}
	
	/** ************** folders ******************** */
	
	private String getFilesSubPath(String name) {
		// Created on demand under the app's private files folder; a failed mkdirs is not reported,
		// and the path is returned anyway.
		File dir = new File(context.getFilesDir(), name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
	
	public String getConfigPath() {
		return getFilesSubPath("config");
	}
	
	public String getItemImagePath() {
		return getFilesSubPath("remote");
	}
	
	public String getReportPath() {
		return getFilesSubPath("report");
	}
	
	public boolean isUserFileExists(String name) {
		// Looks directly in the files folder, not in the config, remote or report subfolders.
		return new File(context.getFilesDir(), name).exists();
	}
	
	/** ************** app and device ******************** */
	
	public String getPackageID() {
		return context.getPackageName();
	}
	
	public String getPackageVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			logException(ex);
			return null;
		}
	}
	
	public synchronized String getCurrentUserID() {
		// Synchronized so two first calls cannot each create and store a different ID. The ID is
		// the millisecond time of the first call and stays fixed in preferences afterwards.
		String userID = getNSDefaultValue("kUserID");
		if (userID == null) {
			userID = String.valueOf(System.currentTimeMillis());
			setNSDefaultValue("kUserID", userID);
		}
		return userID;
	}
	
	public String getSubAppID() {
		// Needs the game data listener to be set; the value is whatever the game reports for the
		// sub-app parameter.
		return getGameDataListener().getGameConfigParam(SNSGameDataListener.PARAMTYPE_SUB_APP_ID);
	}
	
	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Any step may yield null, for example when there is no Wi-Fi service, and any null gives
		// an empty string.
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}
	
	public long getCurrentTime() {
		// Seconds since the epoch, truncated.
		return System.currentTimeMillis() / 1000;
	}
	
	public int getTodayDate() {
		// Formatted with a US locale so the digits are ASCII for parseInt; later days give larger
		// numbers, so the results compare directly.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
	}
	
	public boolean isUseHDResource() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Uses the longer screen side so orientation does not matter: 2048x1536 qualifies,
		// 1920x1080 does not.
		return Math.max(dm.widthPixels, dm.heightPixels) >= 2048;
	}
	
	public String getGameServerURL() {
		return getConfigValue("kGameServerURL");
	}
	
	public String getImageServerURL() {
		return getConfigValue("kImageServerURL");
	}
	
	public JSONArray getRemoteConfigFileNames() {
		return getSystemInfo().optJSONArray("kRemoteConfigFiles");
	}
	
	/** ************** special IAP offer ******************** */
	
	private String getItemImageFile(String key) {
		// Null when the key is unset or empty, or when the named file is not yet in the remote
		// folder.
		String name = getConfigValue(key);
		if (name == null || name.length() == 0)
			return null;
		File file = new File(getItemImagePath(), name);
		if (!file.exists())
			return null;
		return file.getAbsolutePath();
	}
	
	public String getPopupWindowImagePath() {
		return getItemImageFile("kSpecialIapImage");
	}
	
	public String getPopupWindowCloseImagePath() {
		return getItemImageFile("kSpecialIapCloseImage");
	}
	
	public void showSpecialIapOffer() {
		// No downloaded image means no offer. registerPopupWindowlistener must have been called
		// before an offer is shown or bought.
		if (getPopupWindowImagePath() == null)
			return;
		context.runOnUiThread(new Runnable() {
			public void run() {
				popupWindowListener.startPopupWindow();
			}
		});
	}
	
	public void buySpecialIAP() {
		popupWindowListener.closePopupWindow();
		getGameDataListener().buyIAPItem(getConfigValue("kSpecialIapItem"));
	}
	
	public int getSpecialIapBonusAmount(String itemID, int qty) {
		String item = getConfigValue("kSpecialIapItem");
		if (item == null || !item.equals(itemID))
			return 0;
		// The bonus is a percentage of qty with integer division: qty 250 and bonus 20 give 50,
		// qty 7 and bonus 20 give 1. Any other item gets 0.
		return qty * getConfigInt("kSpecialIapBonus") / 100;
	}
	
	/** ************** links ******************** */
	
	private void startActivityOnUiThread(final Intent intent) {
		// Activities start from the UI thread, so this can be called from any thread.
		context.runOnUiThread(new Runnable() {
			public void run() {
				context.startActivity(intent);
			}
		});
	}
	
	public void openURLByBrowser(String url) {
		startActivityOnUiThread(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	public void openDownloadLink() {
		// A market URI for this package, which a store app on the device can open.
		openURLByBrowser("market://details?id=" + getPackageID());
	}
	
	public void showRatingHint() {
		SNSDialogListener listener = new SNSDialogListener() {
			public void onButtonClick(int idx) {
				// Index 0 is the first button, "Rate Now"; "Later" does nothing.
				if (idx == 0) {
					openDownloadLink();
				}
			}
		};
		showAlertDialog(getLocalizedString("prompt_rate_title", "Rate This Game"),
				getLocalizedString("prompt_rate_msg", "If you enjoy this game, please take a moment to rate it. Thanks for your support!"),
				new String[] { getLocalizedString("prompt_rate_now", "Rate Now"),
						getLocalizedString("prompt_rate_later", "Later") }, listener);
	}
	
	public void writeEmailToSupport() {
		// The subject carries the app label and version, and the body the user ID and device
		// model, so support can identify the sender.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getConfigValue("kSupportEmail")));
		String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		intent.putExtra(Intent.EXTRA_SUBJECT, appName + " " + getPackageVersion());
		intent.putExtra(Intent.EXTRA_TEXT, "User ID: " + getCurrentUserID() + "\nDevice: " + Build.MODEL);
		startActivityOnUiThread(intent);
	}
}
