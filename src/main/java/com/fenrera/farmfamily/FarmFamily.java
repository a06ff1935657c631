/*
 * Hosts the Cocos2d-x game activity and connects it to the SNS helper singletons, a desktop
 * shortcut, a full-screen promotional popup and a Facebook friend picker. onCreate first saves any
 * deep-link invite ids and gift parameters. It then sends a first launch that did not come from
 * the splash screen back to SplashActivity; otherwise it stores itself in the static slotsCasino
 * and starts the helper sessions. Lifecycle callbacks forward to SNSGameHelper, SNSServerHelper
 * and SNSFacebookHelper, and when PLATFORM_CURRENT is 1 they also use the Amazon purchasing
 * manager. The popup and the friend list are overlays added once with addContentView and reused on
 * later calls.
 */
package com.fenrera.farmfamily;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.evsara.apphelper.PackageType;
import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SplashActivity;
import com.evsara.snsutils.SNSAmazonPurchaseListener;
import com.evsara.snsutils.SNSAmazonPurchasingObserver;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSDialogListener;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSFacebookListener;
import com.evsara.snsutils.SNSGameDataListener;
import com.evsara.snsutils.SNSPopupWindowListener;
import com.evsara.snsutils.SNSServerHelper;
import com.evsara.snsutils.WeiXinHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.PluginWrapper;

/**
 * Serves as the listener for purchases, popup requests, WeChat callbacks and Facebook data, so the
 * getters and setters below expose fields owned by this instance.
 */
public class FarmFamily extends Cocos2dxActivity implements
		SNSAmazonPurchaseListener, SNSPopupWindowListener, IWXAPIEventHandler,
		SNSFacebookListener {

	/**
	 * Overlay for the promotional popup, created on the first startPopupWindow and then reused;
	 * while it is VISIBLE the back key closes it instead of prompting to exit.
	 */
	private LinearLayout framelayout = null;

	/**
	 * Static reference to the live activity; onCreate checks it for null to decide whether the
	 * splash redirect applies, and only then assigns it.
	 */
	public static FarmFamily slotsCasino = null;
	/**
	 * Kept so that startCheckingGameStatus can pass the saved state to
	 * SNSServerHelper.onGameSceneLoaded.
	 */
	private Bundle instanceState = null;
	private String currentUser;
	/**
	 * Maps request id to key through storeRequestId; it is replaced by a new empty map on every
	 * onStart, so entries from before a stop are lost.
	 */
	public Map<String, String> requestIds;

	static {
		// Loads the native game library when the class is first loaded, before any activity method
		// runs.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PackageType.instance().initSession(this);
		PluginWrapper.init(this);
		this.instanceState = savedInstanceState;
		// check url scheme
		Uri intentUri = getIntent().getData();
		// Deep-link handling runs before the splash redirect, so parameters from the launching URI
		// are stored even when this instance finishes immediately.
		if (intentUri != null) {
			SNSConfigManager.getConfigManager().setContext(this);
			String requestIdParam = intentUri.getQueryParameter("request_ids");
			if (requestIdParam != null) {
				SNSFacebookHelper.getHelper().setInviteRequestIdParam(
						requestIdParam);
			}
			String uriScheme = intentUri.getScheme();
			String appScheme = SNSGameHelper.getHelper().getGameConfigParam(SNSGameDataListener.PARAMTYPE_APPSCHEME);
			// Gift parameters are accepted only when the URI scheme equals the game's configured
			// scheme, and only when both gift and sig are present.
			if (uriScheme.equals(appScheme)) {
				String giftParam = intentUri.getQueryParameter("gift");
				String sigParam = intentUri.getQueryParameter("sig");
				if (giftParam != null && sigParam != null) {
					String decodeStr = null;
					try {
						// If decoding throws, decodeStr stays null and null is what gets stored as
						// the gift.
						decodeStr = URLDecoder.decode(giftParam, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// The decoded gift and its signature are stored as persistent defaults under
					// gmLinkGift and gmLinkGiftSig for the game to read later.
					SNSConfigManager.getConfigManager().setNSDefaultValue(
							"gmLinkGift", decodeStr);
					SNSConfigManager.getConfigManager().setNSDefaultValue(
							"gmLinkGiftSig", sigParam);
				}
			}
		}

		// Applies only while no instance has registered yet: a launch whose fromActivity extra is
		// missing or not "logo" goes to the splash screen, and this activity finishes before any
		// session setup.
		if (slotsCasino == null) {
			String from = getIntent().getStringExtra("fromActivity");
			if (from == null || !from.equals("logo")) {
				Intent intent = new Intent();
				intent.setClass(this, SplashActivity.class);
				startActivity(intent);
				finish();
				return;
			}
		}
		slotsCasino = this;

		// Session setup and the shortcut check run only for instances that passed the splash
		// check.
		startCheckingGameStatus();
		addShortcutToDesktop();
		
        try {
            // Computes the SHA digest of each signing certificate and logs it Base64-encoded; a
            // missing package or algorithm is only logged.
            PackageInfo info = getPackageManager().getPackageInfo("com.fenrera.farmfamily", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("facebook KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        	Log.d("facebook KeyHash:", "NameNotFoundException");
        } catch (NoSuchAlgorithmException e) {
        	Log.d("facebook KeyHash:", "NoSuchAlgorithmException");
        }
        
        Log.d("facebook KeyHash:", "slots oncreate()");
        
	}

	/**
	 * Initializes the SNSGameHelper and SNSServerHelper sessions and registers this activity as
	 * popup listener, then starts the game scene and reports it loaded with the bundle saved in
	 * onCreate.
	 */
	public void startCheckingGameStatus() {

		SNSGameHelper.getHelper().initSession(this);
		SNSConfigManager.getConfigManager().registerPopupWindowlistener(this);
		SNSServerHelper.getHelper().initSession(this);
		SNSServerHelper.getHelper().startGameScene();
		SNSServerHelper.getHelper().onGameSceneLoaded(this, instanceState);

	}

	public void onGameSceneLoaded() {
	}

	@Override
	public void onStart() {
		super.onStart();
		requestIds = new HashMap<String, String>();
		// When PLATFORM_CURRENT is 1, a new purchasing observer bound to this activity is
		// registered on each start.
		if (SNSConfigManager.PLATFORM_CURRENT == 1) {
			PurchasingManager.registerObserver(new SNSAmazonPurchasingObserver(
					this));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		SNSConfigManager.getConfigManager().logErrorInfo("SlotsCasino onStop");
		// onStop and onRestart together tell the game helper when the app goes to the background
		// and when it comes back.
		SNSGameHelper.getHelper().onGoesBackground();
		SNSConfigManager.getConfigManager().logErrorInfo(
				"application goes background");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SNSGameHelper.getHelper().onGoesForground();
		SNSConfigManager.getConfigManager().logErrorInfo(
				"application goes forground");

	}

	@Override
	protected void onResume() {
		super.onResume();
		SNSFacebookHelper.getHelper().onResume();
		if (SNSConfigManager.PLATFORM_CURRENT == 1) {
			// On the same platform, each resume sends a new user id request.
			PurchasingManager.initiateGetUserIdRequest();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SNSServerHelper.getHelper().onSaveInstanceState(outState);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SNSGameHelper.getHelper().handleActivityResult(requestCode, resultCode,
				data);
	}

	public void onDestroy() {
		// Helper cleanup runs before the superclass teardown.
		SNSGameHelper.getHelper().onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Only the first back-key event is handled, and held-key repeats go to the superclass; a
		// visible popup is closed instead of showing the exit prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (framelayout != null && framelayout.getVisibility() == View.VISIBLE) {
				closePopupWindow();
			} else {
				this.onBackPressed();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		// Back never finishes the activity directly; it always goes through the exit prompt.
		showExitPromptDialog();
	}

	protected void showExitPromptDialog() {
		SNSDialogListener handle = new SNSDialogListener() {

			@Override
			public void onButtonClick(int idx) {
				// Index 0 is the first button, Yes: the helper is destroyed and the process is
				// killed; other indexes do nothing here.
				if (idx == 0) {
					SNSGameHelper.getHelper().onDestroy();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}

			}
		};
		// Save data is uploaded as soon as the prompt opens, before the user answers, so it is
		// pushed even if they choose No.
		SNSServerHelper.getHelper().uploadSaveDataToServer();

		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// The order of the button labels fixes the indexes handled above: 0 is Yes and 1 is No.
		SNSConfigManager.getConfigManager().showAlertDialog(
				mgr.getLocalizedString("prompt_systemmsg", "System Message"),
				mgr.getLocalizedString("prompt_askexit",
						"Are you sure to exit now?"),
				new String[] { mgr.getLocalizedString("prompt_yes", "Yes"),
						mgr.getLocalizedString("prompt_no", "No"), }, handle);

	}

	/**
	 * add shortcut
	 */
	private void addShortcutToDesktop() {
		// The flag is set to 1 before the launcher is checked, so the install is attempted at most
		// once per stored flag, even if the query or broadcast fails.
		int addShortcut = SNSConfigManager.getConfigManager().getNSDefaultInt(
				"addShortcut");
		if (addShortcut != 1) {

			SNSConfigManager.getConfigManager().setNSDefaultInt("addShortcut",
					1);
			String shortcutName = getResources().getText(R.string.app_name)
					.toString();
			// The broadcast is skipped when the launcher already lists an entry with the app name;
			// duplicate=false also asks the launcher not to add a second one.
			if (!hasShortCut()) {
				Intent shortcut = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				shortcut.putExtra("duplicate", false);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(this,
								R.drawable.icon));
				// The shortcut opens SplashActivity, so it follows the same entry path as a normal
				// start.
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
						getApplicationContext(), SplashActivity.class));
				sendBroadcast(shortcut);
			}
		}
	}

	/**
	 * check if the shortcut is existed on the desktop
	 * 
	 * @return boolean
	 */
	public boolean hasShortCut() {

		// Finds the launcher's settings provider by the permission that guards it, trying the read
		// permission first and then the write one.
		String AUTHORITY = getAuthorityFromPermission(this,
				"com.android.launcher.permission.READ_SETTINGS");
		if (AUTHORITY == null) {
			AUTHORITY = getAuthorityFromPermission(this,
					"com.android.launcher.permission.WRITE_SETTINGS");
		}

		boolean result = false;
		if (AUTHORITY == null) {
			Log.e("", "no authority");
		} else {
			Log.e("", "authority:" + AUTHORITY);

			// Queries the launcher's favorites for a row whose title equals the app name; any
			// matching row counts as an existing shortcut.
			final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
					+ "/favorites?notify=true");

			String shortcutName = getResources().getText(R.string.app_name)
					.toString();
			Cursor c = getContentResolver().query(CONTENT_URI, null,
					"title=?", new String[] { shortcutName }, null);
			// A null cursor and an empty result both give false, and the cursor is closed in
			// either case.
			result = (c != null && c.moveToFirst());
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * get the authority of the content provider guarded by the given permission
	 * 
	 * @param context
	 * @param permission
	 * @return String
	 */
	static String getAuthorityFromPermission(Context context, String permission) {
		// Scans the providers of every installed package in order and returns the authority of the
		// first one whose read or write permission equals the argument; it returns null when
		// nothing matches or when the permission is null.
		if (permission == null)
			return null;
		List<PackageInfo> packInfos = context.getPackageManager()
				.getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (packInfos != null) {
			for (PackageInfo info : packInfos) {
				ProviderInfo[] providers = info.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						if (permission.equals(provider.readPermission))
							return provider.authority;
						if (permission.equals(provider.writePermission))
							return provider.authority;
					}
				}
			}
		}
		return null;
	}

	// ////////////////////PopupWindow//////////////////////////
	public void startPopupWindow() {
		// A null image path means there is no popup to show, so nothing happens and the game is
		// not paused.
		String popupImagePic = SNSConfigManager.getConfigManager()
				.getPopupWindowImagePath();
		if (popupImagePic != null) {
			// pause game
			SNSGameHelper.getHelper().pauseGame(true);
			// show popup windows on game screen
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The overlay is added to the content view only once; later calls clear its children
			// and build them again.
			if (framelayout == null) {
				framelayout = new LinearLayout(this);
				framelayout.setGravity(Gravity.CENTER);
				// ARGB black with alpha 0xcc, which dims the game behind the centered content.
				framelayout.setBackgroundColor(0xcc000000);
				addContentView(framelayout, lp);
			} else {
				framelayout.removeAllViews();
			}

			LinearLayout ll2 = new LinearLayout(this);
			ll2.setGravity(Gravity.LEFT | Gravity.TOP);
			framelayout.addView(ll2, lp2);

			ImageView btnPop = new ImageView(this);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The promo image is given at least three quarters of the screen in each dimension;
			// for example, a 1280x720 display gives 960x540.
			int width = dm.widthPixels * 3 / 4;
			int height = dm.heightPixels * 3 / 4;
			btnPop.setMinimumWidth(width);
			btnPop.setMinimumHeight(height);
			btnPop.setImageDrawable(Drawable.createFromPath(popupImagePic));
			btnPop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 启动付费页
					SNSConfigManager.getConfigManager().buySpecialIAP();
				}
			});
			ll2.addView(btnPop);

			ImageView btnClose = new ImageView(this);
			// The close button is a square one sixth of the image's minimum height, so the 540
			// above gives 90 pixels.
			btnClose.setMinimumWidth(height / 6);
			btnClose.setMinimumHeight(height / 6);
			String closeImagepath = SNSConfigManager.getConfigManager()
					.getPopupWindowCloseImagePath();
			// A configured close image path takes precedence; otherwise the bundled close drawable
			// is used.
			if (closeImagepath != null) {
				btnClose.setImageDrawable(Drawable
						.createFromPath(closeImagepath));
			} else {
				btnClose.setImageDrawable(getResources().getDrawable(
						R.drawable.close));
			}

			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closePopupWindow();
				}
			});
			ll2.addView(btnClose);
			// Made visible last, which also undoes a GONE set by an earlier close.
			framelayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the overlay rather than removing it, so startPopupWindow can reuse it, and unpauses
	 * the game that startPopupWindow paused.
	 */
	public void closePopupWindow() {
		framelayout.setVisibility(View.GONE);
		SNSGameHelper.getHelper().pauseGame(false);
	}

	public void storeRequestId(String requestId, String key) {
		// Needs onStart to have run, since requestIds is created there; a repeated requestId
		// replaces its earlier key.
		requestIds.put(requestId, key);
	}

	@Override
	public String getCurrentUser() {
		return currentUser;
	}

	@Override
	public void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	@Override
	public String getIAPPrefix() {
		// The package id followed by a dot, so an id of "pkg" gives "pkg.".
		return SNSConfigManager.getConfigManager().getPackageID() + ".";
	}

	@Override
	public Map<String, String> getRequestIDs() {
		return requestIds;
	}

	LinearLayout fb_framelayout = null;
	Handler imgHandler = new Handler();

	public void showFaceBookInviteFriendsList(
			ArrayList<HashMap<String, Object>> itemslist) {
		// An empty list returns before any overlay is created or shown.
		if (itemslist.size() == 0) {
			return;
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Reused in the same way as the popup overlay, but without the dimmed background.
		if (fb_framelayout == null) {
			fb_framelayout = new LinearLayout(this);
			fb_framelayout.setLayoutParams(lp);
			fb_framelayout.setGravity(Gravity.CENTER);
			addContentView(fb_framelayout, lp);

		} else {
			fb_framelayout.removeAllViews();
		}
		fb_framelayout.setVisibility(View.VISIBLE);

		LinearLayout ll2 = (LinearLayout) inflater.inflate(
				R.layout.fb_list_users, null);
		ll2.setGravity(Gravity.LEFT | Gravity.TOP);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		// The list takes the full screen width and three quarters of the screen height.
		int height = dm.heightPixels * 3 / 4;

		TextView btnClose = (TextView) ll2.findViewById(R.id.button_close);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fb_framelayout.setVisibility(View.GONE);
			}
		});

		final ListView list = (ListView) ll2.findViewById(R.id.fb_listView);
		// Binds the ItemImage, ItemTitle and ItemText values of each row map to the row's image
		// view and its two text views.
		SimpleAdapter listItemAdapter = new SimpleAdapter(this,
				itemslist,// 数据来源
				R.layout.fb_list_items,

				// 动态数组与ImageItem对应的子项
				new String[] { "ItemImage", "ItemTitle", "ItemText" },

				// ImageItem的XML文件里面的一个ImageView,两个TextView ID
				new int[] { R.id.FB_USER_ItemImage, R.id.FB_USER_ItemTitle,
						R.id.FB_USER_ItemText }) {

			@Override
			public void setViewImage(ImageView v, final String value) {
				if (v.getId() == R.id.FB_USER_ItemImage) {
					final ImageView viewIcon = v;
					new Thread() {
						public void run() {
							final Bitmap img = returnBitMap(value);
							imgHandler.post(new Runnable() {
								public void run() {
									// A failed download leaves the view as it was.
									if (img != null) {
										viewIcon.setImageBitmap(img);
									}
								}
							});
						}
					}.start();

				}
			}

		};
		list.setAdapter(listItemAdapter);
		LinearLayout.LayoutParams lp_list = new LinearLayout.LayoutParams(
				width, height);
		list.setLayoutParams(lp_list);

		TextView send = (TextView) ll2.findViewById(R.id.button_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the uid text from each current child row whose checkbox is ticked and
				// joins the uids with commas, then splits them again for sendFaceBookGift. With
				// three rows and only row 0 ticked the string is "a,", and split drops the
				// trailing empty part, giving ["a"]. With no rows ticked the array holds one empty
				// string.
				fb_framelayout.setVisibility(View.GONE);
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < list.getChildCount(); i++) {
					CheckBox cb = ((CheckBox) list.getChildAt(i).findViewById(
							R.id.FB_USER_CheckBox1));
					if (cb.isChecked()) {
						TextView uidview = ((TextView) list.getChildAt(i)
								.findViewById(R.id.FB_USER_ItemText));
						sb.append(uidview.getText().toString());
						if (i < list.getCount() - 1) {
							sb.append(",");

						}
					}
				}

				SNSFacebookHelper.getHelper().sendFaceBookGift(
						sb.toString().split(","));
			}
		});

		// The inflated layout is attached last, after the adapter and all listeners have been set.
		fb_framelayout.addView(ll2, lp2);
	}

	// 处理用户头像和好友头像的URL访问。返回图片的BitMap
	public static Bitmap returnBitMap(String url) {
		// Blocking network call that runs on the worker threads above. A malformed URL or an I/O
		// error prints the trace and gives null, and the finally block disconnects any opened
		// connection.
		URL myFileUrl = null;
		Bitmap bitmap = null;

		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// download or decode failed
		if (bitmap == null) {
			return null;
		}
		// Every decoded image is scaled to 100x100 pixels, whatever its aspect ratio.
		return resizeBitmap(bitmap, 100, 100);
	}

	// 重新设定图片大小。
	private static Bitmap resizeBitmap(Bitmap bitmap, float w, float h) {
		Matrix matrix = new Matrix();
		// Each axis gets its own float scale factor: a 200x50 image gets 0.5 and 2.0 and ends up
		// 100x100.
		matrix.postScale(w / bitmap.getWidth(), h / bitmap.getHeight());
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizeBmp;
	}

	@Override
	public void onReq(BaseReq req) {
		// WeChat callbacks are logged and then passed unchanged to WeiXinHelper.
		SNSConfigManager.getConfigManager().logErrorInfo("run weixinhelper onReq()");
		WeiXinHelper.getHelper().onReq(req);
	}

	@Override
	public void onResp(BaseResp resp) {
		SNSConfigManager.getConfigManager().logErrorInfo("run weixinhelper onResp()");
		WeiXinHelper.getHelper().onResp(resp);
	}

	/**
	 * These listener callbacks have empty bodies, so selector templates, ticket messages and
	 * profile updates are ignored in this activity.
	 */
	@Override
	public void showSelectorTemplet(String title,
			ArrayList<HashMap<String, Object>> itemslist) {
	}

	@Override
	public void onReceiveFBTicket(Message msg) {
	}

	@Override
	public void setUserProfile(String userId, String userName,
			String profileUrl) {
	}
}
