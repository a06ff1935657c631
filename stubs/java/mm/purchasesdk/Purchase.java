// Stands in for the China Mobile billing SDK: it answers unpaid unless a test calls setPaid(true).
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class Purchase {
	private static final int INIT_OK = 100;
	private static final int QUERY_OK = 101;
	private static final int ORDER_OK = 102;
	private static final int ALREADY_ORDERED = 104;
	private static final int ORDER_FAILED = 401;

	private static Purchase instance = null;
	private static boolean paid = false;

	public static Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public void setAppInfo(String appId, String appKey) {
		// The real SDK checks the app with the carrier; nothing here reads the values.
	}

	/**
	 * Init always reports INIT_OK here, with no check made, while the real SDK can report a failed
	 * init.
	 */
	public void init(Context context, final OnPurchaseListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onInitFinish(INIT_OK);
			}
		});
	}

	/**
	 * The count is ignored, and the trade and order IDs are random UUIDs, not ones issued by the
	 * carrier.
	 */
	public void order(Context context, String paycode, int count, final OnPurchaseListener listener) {
		final int code;
		final HashMap<String, String> result;
		if (paid) {
			code = ORDER_OK;
			result = new HashMap<String, String>();
			result.put("Paycode", paycode);
			result.put("TradeID", UUID.randomUUID().toString());
			result.put("OrderId", UUID.randomUUID().toString());
		} else {
			code = ORDER_FAILED;
			result = null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onBillingFinish(code, result);
			}
		});
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "init succeeded";
		case QUERY_OK:
			return "already purchased";
		case ORDER_OK:
			return "order succeeded";
		case ALREADY_ORDERED:
			return "already ordered";
		case ORDER_FAILED:
			return "order not paid";
		default:
			return "unknown code " + code;
		}
	}

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}
}
