package farmfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.fenrera.farmfamily.FarmFamily;
import com.fenrera.farmfamily.R;
import com.fenrera.farmfamily.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import farmfamily.host.FarmFamilyLauncher;
import farmfamily.host.ShadowSNSGameHelper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class SocialTest extends AppTestBase {
	static final String PICTURE = "http://127.0.0.1:8765/general/iap_offer.png";

	@Test
	public void facebookLoginPaysThePrizeOnceAndDeletesLinkRequests() throws Exception {
		FarmFamilyLauncher.start(FarmFamilyLauncher.linkIntent("topfarmfamily://open?request_ids=11,12"));
		run(() -> FarmFamily.slotsCasino != null);
		game().facebookLogin();
		assertTrue(game().isFacebookLoggedIn() && game().ifGotFacebookConnectPrize());
		assertEquals(Map.of(1, 500), ShadowSNSGameHelper.resources());
		assertEquals(List.of("11", "12"), FacebookStandIn.getDeletedRequests());

		game().facebookLogout();
		assertFalse(game().isFacebookLoggedIn());
		game().facebookLogin();
		assertEquals(Map.of(1, 500), ShadowSNSGameHelper.resources());
		assertEquals(2, FacebookStandIn.getDeletedRequests().size());

		game().facebookInviteOrFeed();
		game().facebookPublishFeed();
		assertEquals(2, FacebookStandIn.getPublishedFeeds().size());
	}

	@Test
	public void inviteListSendsAGiftToTheCheckedFriendsOnly() throws Exception {
		FarmFamily farm = startGame();
		FacebookStandIn.addFriend("u1", "Ann", PICTURE);
		FacebookStandIn.addFriend("u2", "Bob", PICTURE);
		game().facebookInviteFriend();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		ListView list = farm.findViewById(R.id.fb_listView);
		assertEquals(2, list.getChildCount());
		assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.FB_USER_ItemTitle)).getText().toString());
		((CheckBox) list.getChildAt(1).findViewById(R.id.FB_USER_CheckBox1)).setChecked(true);
		farm.findViewById(R.id.button_send).performClick();
		assertEquals(1, FacebookStandIn.getSentRequests().size());
		assertTrue(FacebookStandIn.getSentRequests().get(0).startsWith("u2:"));

		// A list longer than the screen: only the rows shown can be checked, and sending still works.
		for (int i = 3; i < 60; i++) {
			FacebookStandIn.addFriend("u" + i, "F" + i, "");
		}
		game().facebookInviteFriend();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		list = farm.findViewById(R.id.fb_listView);
		assertTrue(list.getChildCount() < list.getCount());
		((CheckBox) list.getChildAt(0).findViewById(R.id.FB_USER_CheckBox1)).setChecked(true);
		farm.findViewById(R.id.button_send).performClick();
		assertTrue(FacebookStandIn.getSentRequests().get(1).startsWith("u1:"));
		// An empty avatar URL gives no picture, and no crash on the download thread.
		assertNull(FarmFamily.returnBitMap(""));
	}

	static void answer(String transaction, int errCode) throws Exception {
		FarmFamilyLauncher.start(new Intent().setClassName(PACKAGE, WXEntryActivity.class.getName())
				.putExtra("_wxapi_resp_errcode", errCode).putExtra("_wxapi_resp_transaction", transaction));
	}

	@Test
	public void weixinSendsOnlyWhenInstalledAndItsAnswersCountToday() throws Exception {
		startGame();
		assertFalse(game().isWeixinConnected());
		game().publishFeedToFriendCircle();
		assertTrue(WXAPIFactory.getSentRequests().isEmpty());

		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		pm.installPackage(wx);
		ComponentName wxMain = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		pm.addActivityIfNotPresent(wxMain);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(wxMain, filter);

		assertTrue(game().isWeixinConnected());
		game().weixinOpen();
		game().publishFeedToFriendCircle();
		game().weixinPublishNote();
		game().weixinInviteFriends();
		run(() -> FarmFamilyLauncher.otherIntents.size() == 4);
		assertEquals("com.tencent.mm", FarmFamilyLauncher.otherIntents.get(0).getComponent().getPackageName());
		List<BaseReq> sent = WXAPIFactory.getSentRequests();
		assertEquals(3, sent.size());
		assertEquals(List.of(1, 1, 0), List.of(sent.get(0).scene, sent.get(1).scene, sent.get(2).scene));
		assertTrue(sent.get(0).thumb != null && sent.get(1).image != null && sent.get(2).thumb != null);

		answer(sent.get(0).transaction, 0);
		answer(sent.get(2).transaction, -2);
		assertEquals(1, game().getWeixinPublishNoteStatus());
		assertEquals(1, ShadowSNSGameHelper.feedsSucceeded());
		assertEquals(0, game().getWeixinInviteCount());
		answer(sent.get(2).transaction, 0);
		assertEquals(1, game().getWeixinInviteCount());
	}
}
