package farmfamily;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.PlayStoreStandIn;
import com.evsara.apphelper.PackageType;
import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSGoogleBillingHelper;
import com.evsara.snsutils.SNSLoadItemsRequest;
import com.evsara.snsutils.SNSMMBillingHelper;
import com.evsara.snsutils.SNSMaxisBillingHelper;
import com.evsara.snsutils.SNSMultiIAPBillingHelper;
import com.evsara.snsutils.SNSServerHelper;
import com.evsara.snsutils.WeiXinHelper;
import com.facebook.FacebookStandIn;
import com.fenrera.farmfamily.FarmFamily;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import farmfamily.host.FarmFamilyLauncher;
import farmfamily.host.GameServerStandIn;
import farmfamily.host.ShadowSNSGameHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts each test as a new process of the app would be: no singletons, stores unpaid, a device's host part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String PACKAGE = FarmFamilyLauncher.PACKAGE;

	@Before
	public void newProcess() throws Exception {
		resetStatics();
		ShadowSNSGameHelper.reset();
		FacebookStandIn.reset();
		PlayStoreStandIn.setPaid(false);
		Purchase.setPaid(false);
		PurchasingManager.setPaid(false);
		WXAPIFactory.getSentRequests().clear();
		GameServerStandIn.requests().clear();
		FarmFamilyLauncher.prepareHost();
	}

	/** Robolectric keeps static fields from one test to the next; a new process starts without them. */
	static void resetStatics() throws Exception {
		Class<?>[] classes = { FarmFamily.class, SNSGameHelper.class, PackageType.class, SNSConfigManager.class,
				SNSServerHelper.class, SNSLoadItemsRequest.class, SNSFacebookHelper.class, WeiXinHelper.class,
				SNSGoogleBillingHelper.class, SNSMMBillingHelper.class, SNSMultiIAPBillingHelper.class,
				SNSMaxisBillingHelper.class };
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
					continue;
				}
				f.setAccessible(true);
				Class<?> t = f.getType();
				f.set(null, t == boolean.class ? false : t == int.class ? 0 : t == JSONObject.class ? new JSONObject() : null);
			}
		}
	}

	/** The manifest's PACKAGE_TYPE, as a build for another store has it. */
	static void setPackageType(int type) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PACKAGE)
				.applicationInfo.metaData.putInt("PACKAGE_TYPE", type);
	}

	static FarmFamily startGame() throws Exception {
		FarmFamilyLauncher.start(FarmFamilyLauncher.launcherIntent());
		run(() -> FarmFamily.slotsCasino != null);
		return FarmFamily.slotsCasino;
	}

	/** Runs the app until done holds (and it has been quiet a moment); fails when it never does. */
	static void run(BooleanSupplier done) throws Exception {
		FarmFamilyLauncher.runUntil(done, 15000);
		assertTrue(done.getAsBoolean());
	}

	/** Lets the app's clock move on, for work it posts with a delay. */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static SNSGameHelper game() {
		return SNSGameHelper.getHelper();
	}

	static SNSConfigManager config() {
		return SNSConfigManager.getConfigManager();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogText(AlertDialog d) {
		return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
