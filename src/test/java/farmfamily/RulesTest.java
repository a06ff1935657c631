/*
 * Checks the helpers directly without starting the game. Parsing reads from a string reader, and
 * the save-hash and SIM checks run against a bare Robolectric activity.
 */
package farmfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.evsara.snsutils.CSVReader;
import com.evsara.snsutils.SIMCardInfo;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSStringUtil;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules that the jobs rest on: catalogue rows, plural names, save hashes, SIM providers. */
public class RulesTest extends AppTestBase {
	@Test
	public void csvRowsAreKeyedByHeaderAndFirstColumnSkippingBlankLines() throws Exception {
		// The blank second line is skipped, leaving two rows. The dictionary keys each row by its
		// first column, ID, and the array keeps row order, with Price read back as an int.
		String csv = "ID,ItemName,Price\n\ngold1,gold,1\nbeans1,beans,2\n";
		JSONObject dict = CSVReader.readCSVFileIntoDictionary(new StringReader(csv), ',');
		assertEquals(2, dict.length());
		assertEquals("beans", dict.getJSONObject("beans1").getString("ItemName"));
		assertEquals(2, CSVReader.readCSVFileIntoArray(new StringReader(csv), ',').getJSONObject(1).getInt("Price"));
	}

	@Test
	public void pluralAddsSOnlyToALetterWordCountedOverOne() {
		// lives already ends in s, and 宝石 and " gold!" do not end in an ASCII letter, so only coin
		// at count 2 gains an s.
		assertEquals("lives", SNSStringUtil.getPluralWord("lives", 3));
		assertEquals("coins", SNSStringUtil.getPluralWord("coin", 2));
		assertEquals("coin", SNSStringUtil.getPluralWord("coin", 1));
		assertEquals("宝石", SNSStringUtil.getPluralWord("宝石", 5));
		assertEquals(" gold!", SNSStringUtil.getPluralWord(" gold!", 5));
	}

	@Test
	public void hashedSaveDataIsReadOnlyWhenItsHashHolds() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		mgr.setContext(act);
		// The embedded newline checks that a hash covers data spanning lines. Replacing a alters
		// the text, so verification fails.
		String hashed = mgr.addHashToSaveData("{\"data\":\"a\nb\"}");
		assertTrue(mgr.verifySaveDataWithHash(hashed));
		assertEquals("{\"data\":\"a\nb\"}", mgr.stripHashFromSaveData(hashed));
		assertFalse(mgr.verifySaveDataWithHash(hashed.replace("a", "c")));

		File f = new File(act.getFilesDir(), "h");
		// A tampered file and a missing file both read as null.
		Files.write(f.toPath(), hashed.replace("b", "c").getBytes("UTF-8"));
		assertNull(mgr.readHashedSaveData(f.getPath()));
		assertNull(mgr.readHashedSaveData(f.getPath() + "-missing"));
	}

	@Test
	public void simOperatorGivesTheProvider() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		// MCC-MNC codes are paired by index with expected provider types; 46001 and the empty code
		// both give 0. Each operator is passed as the assert message, so a failure names the code.
		String[] operators = { "46000", "46002", "46007", "50212", "50217", "46001", "" };
		int[] providers = { 1, 1, 1, 4, 4, 0, 0 };
		for (int i = 0; i < operators.length; i++) {
			shadowOf(tm).setSimOperator(operators[i]);
			assertEquals(operators[i], providers[i], new SIMCardInfo(act).getProviderType());
		}
	}
}
