// Stand-in for the native game (libgame.so): a Robolectric shadow serving SNSGameHelper's native methods.
// It keeps what the game would hold, and static accessors let the launcher and tests read and set it.
package farmfamily.host;

import android.content.Context;

import com.evsara.apphelper.SNSGameHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SNSGameHelper.class)
public class ShadowSNSGameHelper {
	public static final int SERVER_KEY = 73519;

	private static String gameData;
	private static boolean paused;
	private static int feedsSucceeded;
	private static final Map<Integer, Integer> resources = new HashMap<>();
	private static final List<String> purchased = new ArrayList<>();
	private static final List<String> alipayRequests = new ArrayList<>();
	private static final Map<Integer, Integer> missions = new HashMap<>();

	public static void reset() {
		gameData = null;
		paused = false;
		feedsSucceeded = 0;
		resources.clear();
		purchased.clear();
		alipayRequests.clear();
		missions.clear();
	}

	@Implementation
	protected boolean setGameData(String data) {
		gameData = data;
		return true;
	}

	@Implementation
	protected String getGameData() {
		return gameData;
	}

	@Implementation
	protected int addGameResourceNative(int type, int count) {
		resources.merge(type, count, Integer::sum);
		return resources.get(type);
	}

	@Implementation
	protected int getGameResourceNative(int type) {
		return resources.getOrDefault(type, 0);
	}

	@Implementation
	protected void purchaseSucceedNative(String itemID) {
		purchased.add(itemID);
	}

	@Implementation
	protected void purchaseAlipayNative(String itemID) {
		// Alipay is a payment service: the request is kept and nothing is paid.
		alipayRequests.add(itemID);
	}

	@Implementation
	protected void severToSetMissionByTag(int missionID, int utcEnd) {
		missions.put(missionID, utcEnd);
	}

	@Implementation
	protected void pauseGame(boolean pause) {
		paused = pause;
	}

	@Implementation
	protected int getServerKey(Context context) {
		return SERVER_KEY;
	}

	@Implementation
	protected void onDestroyNative() {
	}

	@Implementation
	protected void setLoadingDoneNative() {
	}

	@Implementation
	protected void onWeixinFeedSucceedNative() {
		feedsSucceeded++;
	}

	@Implementation
	protected void setGoldsAmount() {
	}

	public static String gameData() {
		return gameData;
	}

	public static void setSavedGame(String data) {
		gameData = data;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static int feedsSucceeded() {
		return feedsSucceeded;
	}

	public static Map<Integer, Integer> resources() {
		return resources;
	}

	public static List<String> purchased() {
		return purchased;
	}

	public static List<String> alipayRequests() {
		return alipayRequests;
	}

	public static Map<Integer, Integer> missions() {
		return missions;
	}
}
