/*
 * Covers gift links, server item data and the save file across app starts. A gift link is signed
 * with the MD5 of the gift JSON followed by the shadow's server key. Saves go to save.dat in the
 * files directory, are checked by their hash on start and reach the game through
 * ShadowSNSGameHelper. A restart is simulated with resetStatics and ShadowSNSGameHelper.reset,
 * followed by a new start.
 */
package farmfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evsara.snsutils.SNSLoadItemsRequest;
import com.fenrera.farmfamily.FarmFamily;

import farmfamily.host.FarmFamilyLauncher;
import farmfamily.host.GameServerStandIn;
import farmfamily.host.ShadowSNSGameHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SaveAndItemsTest extends AppTestBase {
	static final String GIFT = "{\"1\":100,\"2\":5}";

	/**
	 * Lowercase hex MD5, zero-padded to 32 digits because BigInteger drops leading zeros.
	 */
	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	/**
	 * Starts the app through a deep link that carries the URL-encoded gift and its signature, then
	 * waits for the game activity to exist.
	 */
	static void openGiftLink(String sig) throws Exception {
		FarmFamilyLauncher.start(FarmFamilyLauncher.linkIntent("topfarmfamily://gift?gift="
				+ URLEncoder.encode(GIFT, "UTF-8") + "&sig=" + sig));
		run(() -> FarmFamily.slotsCasino != null);
	}

	static String savedFile() throws Exception {
		return new String(Files.readAllBytes(new File(config().getContext().getFilesDir(), "save.dat").toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void signedGiftLinkPaysOnce() throws Exception {
		// The prize is granted after posted work, so the clock is moved on 2100 ms before checking
		// resources 1 and 2.
		openGiftLink(md5(GIFT + ShadowSNSGameHelper.SERVER_KEY));
		game().showEmailLinkPrize();
		idleFor(2100);
		assertEquals(Map.of(1, 100, 2, 5), ShadowSNSGameHelper.resources());
		assertTrue(dialog().isShowing());

		// Showing the prize again adds nothing, because the gift is used up by the first showing.
		game().showEmailLinkPrize();
		idleFor(2100);
		assertEquals(Map.of(1, 100, 2, 5), ShadowSNSGameHelper.resources());
	}

	@Test
	public void giftLinkWithWrongSigIsRefusedAndUsedUp() throws Exception {
		// A signature made with the wrong key grants nothing, shows an invalid message and clears
		// the stored gmLinkGift value.
		openGiftLink(md5(GIFT + "1"));
		game().showEmailLinkPrize();
		idleFor(2100);
		assertTrue(ShadowSNSGameHelper.resources().isEmpty());
		assertTrue(dialogText(dialog()).toLowerCase().contains("invalid"));
		assertNull(config().getNSDefaultValue("gmLinkGift"));
	}

	@Test
	public void serverItemsGiveLiveTasksAndRemoteFiles() throws Exception {
		startGame();
		run(() -> new File(config().getItemImagePath(), "iap_offer.png").exists());
		// The server items define missions 101 and 102. Mission 101 has a fixed end time, and
		// mission 102 ends within the coming seven days.
		assertEquals(Set.of(101, 102), ShadowSNSGameHelper.missions().keySet());
		assertEquals(2145830400, (int) ShadowSNSGameHelper.missions().get(101));
		long weekEnd = ShadowSNSGameHelper.missions().get(102);
		long now = System.currentTimeMillis() / 1000;
		assertTrue(weekEnd > now && weekEnd <= now + 7 * 86400);

		// iap_offer.png arrives with the item load, while map2.png exists only after a manual
		// download request.
		assertTrue(game().isRemoteFileExists("iap_offer.png"));
		assertFalse(game().isRemoteFileExists("map2.png"));
		SNSLoadItemsRequest.getSNSLoadItemsRequest().downloadRemoteFileManual("map2.png", 1);
		run(() -> game().isRemoteFileExists("map2.png"));
	}

	@Test
	public void saveIsHandedToTheGameOnTheNextStart() throws Exception {
		startGame();
		ShadowSNSGameHelper.setSavedGame("farm:level7");
		// totalPay is saved along with the game data and must come back as getTotalPayment after
		// the restart.
		game().setExtraInfoInt("totalPay", 999);
		game().saveGame();

		resetStatics();
		ShadowSNSGameHelper.reset();
		startGame();
		assertEquals("farm:level7", ShadowSNSGameHelper.gameData());
		assertEquals(999, game().getTotalPayment());
	}

	@Test
	public void corruptSaveIsRefused() throws Exception {
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("save.dat", 0)) {
			// The save data is followed on the next line by a hash that does not match it, so the
			// start must pass no game data.
			out.write("{\"data\":\"farm:level7\"}\n0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		}
		startGame();
		assertNull(ShadowSNSGameHelper.gameData());
	}

	@Test
	public void backgroundSavesAndARemadeGameReloadsIt() throws Exception {
		startGame();
		// Screen 1 is the game activity. Pausing and stopping it writes save.dat, and rebuilding
		// it from the saved instance state after a reset reloads that save.
		ActivityController<?> game = FarmFamilyLauncher.screens.get(1);
		ShadowSNSGameHelper.setSavedGame("farm:level8");
		game.pause().stop();
		assertTrue(savedFile().contains("farm:level8"));

		Bundle state = new Bundle();
		game.saveInstanceState(state);
		resetStatics();
		ShadowSNSGameHelper.reset();
		Robolectric.buildActivity(FarmFamily.class, game.getIntent()).setup(state);
		assertEquals("farm:level8", ShadowSNSGameHelper.gameData());
	}

	@Test
	public void exitPromptUploadsTheSave() throws Exception {
		// The upload file is deleted first so that its reappearance signals the upload. The body
		// is form-encoded, so the colon appears as %3A.
		GameServerStandIn.SAVE_UPLOAD.delete();
		startGame();
		ShadowSNSGameHelper.setSavedGame("farm:level9");
		FarmFamily.slotsCasino.onBackPressed();
		run(GameServerStandIn.SAVE_UPLOAD::exists);
		String body = new String(Files.readAllBytes(GameServerStandIn.SAVE_UPLOAD.toPath()), StandardCharsets.UTF_8);
		assertTrue(body.contains("userID=" + config().getCurrentUserID()));
		assertTrue(body.contains("farm%3Alevel9"));
	}
}
