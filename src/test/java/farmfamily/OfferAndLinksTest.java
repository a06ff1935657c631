/*
 * Drives a started game through its popup offers, the back-key exit prompt, links to other apps
 * and its info getters. Outcomes are checked through the Robolectric shadows,
 * ShadowSNSGameHelper's pause and resource state, and the intents the launcher records.
 */
package farmfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.fenrera.farmfamily.FarmFamily;

import farmfamily.host.FarmFamilyLauncher;
import farmfamily.host.ShadowSNSGameHelper;

import java.io.File;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class OfferAndLinksTest extends AppTestBase {
	/**
	 * The popup is taken to be the last child added to the activity's content view. Its first
	 * child holds the buttons that popupButton indexes.
	 */
	static ViewGroup popup(FarmFamily farm) {
		ViewGroup content = farm.findViewById(android.R.id.content);
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	static View popupButton(FarmFamily farm, int index) {
		return ((ViewGroup) popup(farm).getChildAt(0)).getChildAt(index);
	}

	@Test
	public void offerPopupPausesTheGameBuysOnTapAndCloses() throws Exception {
		// The offer needs its image in the item image directory, so the test waits for the
		// download before showing the popup.
		setPackageType(5);
		PurchasingManager.setPaid(true);
		FarmFamily farm = startGame();
		File image = new File(config().getItemImagePath(), "iap_offer.png");
		run(image::exists);

		game().showPopupOffer();
		assertTrue(ShadowSNSGameHelper.isPaused() && popup(farm).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) popupButton(farm, 0)).getDrawable());
		// Button 0 is the offer image. Tapping it closes the popup, resumes the game and ends in
		// 156 of resource 2, the same map that the gold3 purchase in ShopTest gives.
		popupButton(farm, 0).performClick();
		assertFalse(ShadowSNSGameHelper.isPaused() || popup(farm).getVisibility() == View.VISIBLE);
		run(() -> ShadowSNSGameHelper.resources().equals(Map.of(2, 156)));

		// The random offer can appear only after posted work runs, so the test waits for the pause
		// before pressing button 1, which closes it.
		game().showRandomPopupOffer();
		run(ShadowSNSGameHelper::isPaused);
		popupButton(farm, 1).performClick();
		assertFalse(ShadowSNSGameHelper.isPaused() || popup(farm).getVisibility() == View.VISIBLE);

		game().showSpin5PopupOffer();
		assertTrue(ShadowSNSGameHelper.isPaused());
		// Back dismisses an open popup and resumes the game.
		farm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(ShadowSNSGameHelper.isPaused() || popup(farm).getVisibility() == View.VISIBLE);

		// Once the offer image is deleted, showPopupOfferOfType returns false and the game is not
		// paused.
		image.delete();
		assertFalse(game().showPopupOfferOfType("iap"));
		assertFalse(ShadowSNSGameHelper.isPaused());
	}

	@Test
	public void backAsksToExitAndOnlyYesEndsTheGame() throws Exception {
		FarmFamily farm = startGame();
		// Both onKeyDown with back and onBackPressed raise the exit dialog. Choosing No leaves the
		// activity running.
		farm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(() -> dialog() != null && dialogText(dialog()).contains("Are you sure to exit now?"));
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(farm.isFinishing());

		farm.onBackPressed();
		run(() -> dialog().isShowing());
		// System.exit is turned into a SecurityException so that the Yes path can be observed
		// without ending the test JVM. Every other permission check passes, and the previous
		// manager is restored in finally.
		SecurityManager host = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
			fail("Yes did not end the game");
		} catch (SecurityException e) {
			// Yes must exit with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(host);
		}
	}

	/**
	 * Intents the app started for other apps, in the order the launcher recorded them.
	 */
	static Intent asked(int index) {
		return FarmFamilyLauncher.otherIntents.get(index);
	}

	@Test
	public void outsideLinksStartTheirIntents() throws Exception {
		startGame();
		// Positive on the rating hint gives intent 0, and each later call adds one more. The size
		// waits therefore fix the order checked below.
		game().showRatingHint();
		run(() -> dialog() != null);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		game().writeEmailToSupport();
		run(() -> FarmFamilyLauncher.otherIntents.size() == 2);
		game().openURL("http://127.0.0.1:8765/news");
		run(() -> FarmFamilyLauncher.otherIntents.size() == 3);
		game().openDownloadLink();
		run(() -> FarmFamilyLauncher.otherIntents.size() == 4);

		assertEquals("market://details?id=" + PACKAGE, asked(0).getDataString());
		assertEquals(Intent.ACTION_SENDTO, asked(1).getAction());
		assertEquals("mailto:support@example.com", asked(1).getDataString());
		assertEquals("FarmFamily 1.0", asked(1).getStringExtra(Intent.EXTRA_SUBJECT));
		// The support mail body must contain the current user id.
		assertTrue(asked(1).getStringExtra(Intent.EXTRA_TEXT).contains(config().getCurrentUserID()));
		assertEquals("http://127.0.0.1:8765/news", asked(2).getDataString());
		assertEquals(Intent.ACTION_VIEW + " market://details?id=" + PACKAGE,
				asked(3).getAction() + " " + asked(3).getDataString());
	}

	@Test
	public void gameInfoAnswersFromSettingsDeviceAndSave() throws Exception {
		startGame();
		// now is in seconds, so the current and last-exit times must both be in seconds and within
		// 5 of it.
		long now = System.currentTimeMillis() / 1000;
		assertEquals("iap", game().getConfigString("kPopupOfferList"));
		// A value set with setConfigInt reads back both as an int and as its decimal string.
		game().setConfigInt("kLevelCap", 30);
		assertEquals(30, game().getConfigInt("kLevelCap"));
		assertEquals("30", game().getConfigString("kLevelCap"));
		assertEquals(game().getCurrentUserID(), config().getCurrentUserID());
		assertEquals("FarmFamily", game().getLocalizedString("app_name"));
		// An unknown text key comes back as the key itself.
		assertEquals("no_such_text", game().getLocalizedString("no_such_text"));
		assertNotNull(game().getLocalMacAddress());
		assertEquals("1.0", game().getClientVersion());
		assertTrue(Math.abs(game().getCurrentTime() - now) < 5 && Math.abs(game().getLastExitTime() - now) < 5);
		// getTodayDate is the local date as an eight-digit yyyyMMdd integer.
		assertEquals(Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())), game().getTodayDate());
		// With no package type set, the game reports platform 0, package 1 and English for both
		// the path and the code.
		assertEquals("0 1 en en", game().getPlatformType() + " " + game().getPackageType() + " "
				+ game().getLanguagePath() + " " + game().getLanguageCode());
		assertEquals(Build.MODEL, game().getDeviceModel());
		assertTrue(game().getDeviceWidth() > 0 && game().getDeviceHeight() > 0);
		assertEquals(0, game().getTotalPayment());
		// Config param 3 matches the scheme of the gift links used in SaveAndItemsTest.
		assertEquals("topfarmfamily", game().getGameConfigParam(3));
		assertTrue(game().getRemoteFilePath("a.png").endsWith("/remote/a.png"));
		assertTrue(new File(game().getReportPath()).isDirectory());
	}
}
