// The host's start of FarmFamily, run as `mvn -q test -Dtest=FarmFamilyLauncher` (add -Dlaunch.uri=... to open a
// link). It does what a device does and no more: gives the package its signing certificate, starts the game
// server stand-in, launches the app, lets the main looper run, starts each activity the app asks for, and prints
// which screens came up and what the game stand-in was given. Tests start the app through the same methods.
package farmfamily.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.evsara.apphelper.SplashActivity;
import com.evsara.snsutils.SNSConfigManager;
import com.fenrera.farmfamily.FarmFamily;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FarmFamilyLauncher {
	public static final String PACKAGE = "com.fenrera.farmfamily";
	/** The app's screens in the order they came up; intents for other apps, in the order asked. */
	public static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	public static final List<Intent> otherIntents = new ArrayList<>();

	/** What a device has before the app starts: its clock, a signing certificate for the package, the game server. */
	public static void prepareHost() throws Exception {
		screens.clear();
		otherIntents.clear();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(PACKAGE);
		info.signatures = new Signature[] { new Signature("3082010a0282010100c0ffee") };
		GameServerStandIn.start();
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(PACKAGE, SplashActivity.class.getName());
	}

	public static Intent linkIntent(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(PACKAGE, FarmFamily.class.getName());
	}

	/** Starts an activity of the app as the system would, or keeps an intent meant for another app. */
	public static void start(Intent intent) throws ClassNotFoundException {
		if (intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())) {
			otherIntents.add(intent);
			return;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screens.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/**
	 * Lets the main looper run, its clock going with the wall clock, and starts each activity the app asks for,
	 * until done holds after half a second without work, or the timeout passes.
	 */
	public static void runUntil(BooleanSupplier done, long timeoutMs) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + timeoutMs;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			boolean busy = !looper.isIdle();
			looper.idleFor(Duration.ofMillis(20));
			// Robolectric hands out the newest intent first; the system starts them in the order asked.
			List<Intent> asked = new ArrayList<>();
			for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
				asked.add(0, next);
			}
			for (Intent next : asked) {
				busy = true;
				start(next);
			}
			long now = System.currentTimeMillis();
			if (busy) {
				quietSince = now;
			} else if (now - quietSince >= 500 && done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void launch() throws Exception {
		prepareHost();
		String uri = System.getProperty("launch.uri", "");
		start(uri.isEmpty() ? launcherIntent() : linkIntent(uri));
		runUntil(() -> FarmFamily.slotsCasino != null, 30000);

		List<String> names = new ArrayList<>();
		for (ActivityController<? extends Activity> a : screens) {
			names.add(a.get().getClass().getSimpleName());
		}
		System.out.println("Screens that came up: " + String.join(" -> ", names));
		System.out.println("Game server was asked: " + GameServerStandIn.requests());
		String configPath = SNSConfigManager.getConfigManager().getConfigPath();
		System.out.println("Config folder " + configPath + ": " + Arrays.toString(new File(configPath).list()));
		String remotePath = SNSConfigManager.getConfigManager().getItemImagePath();
		System.out.println("Remote folder " + remotePath + ": " + Arrays.toString(new File(remotePath).list()));
		String save = ShadowSNSGameHelper.gameData();
		System.out.println("Game stand-in: save data " + (save == null ? "none (no save.dat yet)" : save) + ", resources "
				+ ShadowSNSGameHelper.resources() + ", missions " + ShadowSNSGameHelper.missions());
		System.out.println("Gift link kept: " + SNSConfigManager.getConfigManager().getNSDefaultValue("gmLinkGift"));
		for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			System.out.println("Broadcast asked for: " + b.getAction());
		}
		for (Intent i : otherIntents) {
			System.out.println("Asked another app for: " + i);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("facebook KeyHash:")) {
			if (!item.msg.contains(" ")) {
				System.out.println("Logged key hash: " + item.msg.trim());
			}
		}
	}
}
