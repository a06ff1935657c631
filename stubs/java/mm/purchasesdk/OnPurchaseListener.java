// Stands in for the China Mobile billing SDK's listener, which receives the SDK's answers.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	void onAfterApply();

	void onAfterDownload();

	void onBeforeApply();

	void onBeforeDownload();

	void onInitFinish(int code);

	void onBillingFinish(int code, HashMap arg);

	void onQueryFinish(int code, HashMap arg);

	void onUnsubscribeFinish(int code);
}
