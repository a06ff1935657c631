package farmfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evsara.apphelper.SplashActivity;
import com.fenrera.farmfamily.FarmFamily;

import farmfamily.host.FarmFamilyLauncher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestBase {
	static List<Class<?>> screens() {
		List<Class<?>> list = new ArrayList<>();
		FarmFamilyLauncher.screens.forEach(c -> list.add(c.get().getClass()));
		return list;
	}

	static long shortcutRequests() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
	}

	@Test
	public void launcherLoadsItemsThenOpensTheGame() throws Exception {
		startGame();
		assertEquals(List.of(SplashActivity.class, FarmFamily.class), screens());
		assertTrue(FarmFamilyLauncher.screens.get(0).get().isFinishing());
		assertNotNull(config().readHashedSaveData(config().getConfigPath() + "/item_tasklist_new"));
		assertEquals(1, shortcutRequests());
		assertTrue(ShadowLog.getLogsForTag("facebook KeyHash:").stream().anyMatch(l -> l.msg.trim().length() == 28));

		resetStatics();
		startGame();
		assertEquals(1, shortcutRequests());
	}

	@Test
	public void startWithoutSplashIsSentToTheSplashFirst() throws Exception {
		FarmFamilyLauncher.start(new Intent().setClassName(PACKAGE, FarmFamily.class.getName()));
		run(() -> FarmFamily.slotsCasino != null);
		assertEquals(List.of(FarmFamily.class, SplashActivity.class, FarmFamily.class), screens());
		assertTrue(FarmFamilyLauncher.screens.get(0).get().isFinishing());
	}
}
