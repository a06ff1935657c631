package farmfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.PlayStoreStandIn;
import com.evsara.snsutils.SNSMaxisBillingHelper;
import com.evsara.snsutils.SNSMultiIAPBillingHelper;
import com.fenrera.farmfamily.FarmFamily;

import farmfamily.host.GameServerStandIn;
import farmfamily.host.ShadowSNSGameHelper;

import java.util.List;
import java.util.Map;

import mm.purchasesdk.Purchase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

public class ShopTest extends AppTestBase {
	/**
	 * Item id for the MM package type; when MM is not used, the same id is sent to Alipay.
	 */
	static final String MM_GEMS = "30000000000001";

	static void setSim(String operator) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator(operator);
	}

	/**
	 * True when any captured log message contains the text; used where a store outcome is only
	 * logged.
	 */
	static boolean logged(String text) {
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
	}

	@Test
	public void catalogueAnswersFromTheStoreList() throws Exception {
		startGame();
		// The default catalogue holds 11 ids, and GOLD1 is found as well. gold3 prices as 10 in
		// both int and string form but shows as $9.99, and an unknown id has no price.
		assertEquals(11, game().getIAPItemIDList().size());
		assertTrue(game().getIAPItemIDText().contains("upgradelives30"));
		assertEquals(10, game().getIAPItemCount("GOLD1"));
		assertEquals(10, game().getIAPItemPriceInt("gold3"));
		assertEquals("10.0", game().getIAPItemPriceString("gold3"));
		assertEquals("$9.99", game().getIAPItemPrice("gold3"));
		assertNull(game().getIAPItemPrice("nope"));
		assertEquals("beans", game().getIAPItemName("beans1"));
		// Item type is looked up by item name without the number: gold is 2 and beans is 1.
		assertEquals(2, game().getIAPItemType("gold"));
		assertEquals(1, game().getIAPItemType("beans"));
		assertEquals("gem2", game().convertAndroidItemID("Special_Gems2"));
	}

	@Test
	public void alipayCatalogueNamesItsItems() throws Exception {
		// Package type 2 loads a catalogue with Chinese names, where a show name puts the count
		// before the name, as with 10 and 宝石.
		setPackageType(2);
		startGame();
		assertEquals("10个宝石", game().getIAPItemShowName("宝石1"));
		assertEquals("5步额外的移动步数", game().getIAPItemShowName("额外的移动步数1"));
		assertEquals("购买钥匙可以立即解锁新章节", game().getIAPItemDes("钥匙1"));
		assertEquals(2, game().getIAPItemType("宝石"));
	}

	@Test
	public void paidPurchaseGrantsOnceWithTheOfferBonus() throws Exception {
		startGame();
		// Paying for gold3 grants 156 of resource 2 and raises total payment to 999. Transaction
		// t1 is then stored, so repeating it grants nothing.
		game().onBuyIAPItem("gold3", "t1");
		assertEquals(Map.of(2, 156), ShadowSNSGameHelper.resources());
		assertEquals(999, game().getTotalPayment());
		assertTrue(dialogText(dialog()).contains("156"));

		game().onBuyIAPItem("gold3", "t1");
		assertEquals(Map.of(2, 156), ShadowSNSGameHelper.resources());
		assertEquals(List.of("t1"), game().getStoredTransactionIDList());

		// superpower1 is recorded as purchased instead of granting resources, and it shows a
		// level-unlocked dialog.
		game().onBuyIAPItem("superpower1", "t2");
		assertEquals(List.of("superpower1"), ShadowSNSGameHelper.purchased());
		assertTrue(dialogText(dialog()).contains("Level unlocked"));

		// An unknown SKU is kept under pendingIAP and reported as an invalid SKU.
		game().onBuyIAPItem("nope", "t3");
		assertTrue(game().getExtraInfo("pendingIAP").toString().contains("nope"));
		assertTrue(dialogText(dialog()).startsWith("Invalid SKUnope"));
	}

	@Test
	public void googlePlayGrantsNothingUnpaidOrWithoutTheLicenceKey() throws Exception {
		startGame();
		game().buyIAPItem("gold1");
		run(() -> logged("Google Play purchase of gold1 was not paid"));
		PlayStoreStandIn.setPaid(true);
		game().buyIAPItem("gold1");
		run(() -> logged("Google Play purchase of gold1 refused") || logged("gold1 has a bad signature"));
		assertTrue(ShadowSNSGameHelper.resources().isEmpty());
	}

	@Test
	public void amazonGrantsOnlyAPaidPurchase() throws Exception {
		setPackageType(5);
		FarmFamily farm = startGame();
		// Starting the game sets the purchasing user. An unpaid purchase ends with no pending
		// request ids and no grant, and a paid one grants 10 of resource 2.
		assertTrue(farm.getCurrentUser() != null);
		game().buyIAPItem("gold1");
		run(() -> farm.getRequestIDs().isEmpty());
		assertTrue(ShadowSNSGameHelper.resources().isEmpty());

		PurchasingManager.setPaid(true);
		game().buyIAPItem("gold1");
		run(() -> ShadowSNSGameHelper.resources().equals(Map.of(2, 10)));
	}

	@Test
	public void alipayHandsTheItemToTheGame() throws Exception {
		setPackageType(2);
		startGame();
		game().buyIAPItem("宝石1");
		assertEquals(List.of("宝石1"), ShadowSNSGameHelper.alipayRequests());
	}

	@Test
	public void mmOrdersOnChinaMobileAndReportsThePayment() throws Exception {
		// Type 4 with operator 46000 uses MM. Config param 2 is 42, and the payment report sent to
		// the server carries subAppID=42_1.
		setPackageType(4);
		setSim("46000");
		startGame();
		assertEquals("42", game().getGameConfigParam(2));
		game().buyIAPItem(MM_GEMS);
		// An always-true condition just lets posted work settle before checking that the unpaid
		// order granted nothing.
		run(() -> true);
		assertTrue(ShadowSNSGameHelper.resources().isEmpty());

		Purchase.setPaid(true);
		game().buyIAPItem(MM_GEMS);
		run(() -> GameServerStandIn.requests().stream().anyMatch(r -> r.contains("/paymentSend.php")));
		assertEquals(Map.of(2, 10), ShadowSNSGameHelper.resources());
		assertTrue(GameServerStandIn.requests().stream().anyMatch(r -> r.contains("subAppID=42_1")));
	}

	@Test
	public void mmOnAnotherSimOrByChoiceGoesToAlipay() throws Exception {
		setPackageType(4);
		// Operator 46001, which RulesTest maps to provider 0, sends the MM item straight to
		// Alipay.
		setSim("46001");
		startGame();
		game().buyIAPItem(MM_GEMS);
		run(() -> !ShadowSNSGameHelper.alipayRequests().isEmpty());

		// Buying through the IAP list shows a choice dialog instead. The test descends through
		// single-child wrappers to the two buttons and clicks the second, which also goes to
		// Alipay.
		SNSMultiIAPBillingHelper.getHelper().purchaseProductWithIAPList(MM_GEMS, 1);
		Dialog choice = ShadowDialog.getLatestDialog();
		ViewGroup buttons = (ViewGroup) choice.findViewById(android.R.id.content);
		while (buttons.getChildCount() == 1) {
			buttons = (ViewGroup) buttons.getChildAt(0);
		}
		assertEquals(2, buttons.getChildCount());
		buttons.getChildAt(1).performClick();
		assertEquals(List.of(MM_GEMS, MM_GEMS), ShadowSNSGameHelper.alipayRequests());
	}

	@Test
	public void maxisReloadSendsTheSmsOnlyOnMaxis() throws Exception {
		FarmFamily farm = startGame();
		SNSMaxisBillingHelper maxis = SNSMaxisBillingHelper.getHelper();
		maxis.init(farm);
		// gold6 gets a coming-soon dialog, and a non-Maxis operator is refused. On 50212, which is
		// provider 4 in RulesTest, a price prompt appears, and OK sends an SMS to 23110 ending in
		// coin1 and the user id.
		maxis.buyItem("gold6");
		run(() -> dialog() != null && dialogText(dialog()).contains("Coming soon!"));
		setSim("46000");
		maxis.buyItem("gold1");
		run(() -> dialogText(dialog()).contains("only allowed for Maxis"));

		setSim("50212");
		maxis.buyItem("gold1");
		run(() -> dialogText(dialog()).contains("You will purchase RM1 for 10"));
		Button ok = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, ok.getVisibility());
		assertEquals("OK", ok.getText().toString());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("23110", sms.getDestinationAddress());
		assertTrue(sms.getText().endsWith(" coin1 " + config().getCurrentUserID()));
	}

	@Test
	public void dailyBonusPaysOncePerDayByTotalPaid() throws Exception {
		startGame();
		// The first check of the day pays and makes resource 1 read 500, and a second check is
		// refused. Clearing kSlotDailyBonusDate allows another check, and with totalPay at 4900
		// resource 1 then reads 3500.
		assertTrue(game().checkDailyBonus());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Map.of(1, 500), ShadowSNSGameHelper.resources());
		assertFalse(game().checkDailyBonus());

		game().setExtraInfoInt("kSlotDailyBonusDate", 0);
		game().setExtraInfoInt("totalPay", 4900);
		assertTrue(game().checkDailyBonus());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Map.of(1, 3500), ShadowSNSGameHelper.resources());
	}
}
