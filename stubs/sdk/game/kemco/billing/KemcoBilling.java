// Stand-in for the publisher's billing SDK used by Koukoku: no store can be reached here, so it
// answers unpaid. Nothing is entitled, a purchase or restore fails through the callback, and
// nothing here ever reports a success.
package game.kemco.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;

public class KemcoBilling {

	/** Billing results for the app. */
	public interface KemcoBillingCallback {
		void onBillingStart();

		void onBillingSuccess(String itemCode);

		void onBillingFailed(String message);

		void onClose();
	}

	private final Activity activity;
	private KemcoBillingCallback callback;

	public KemcoBilling(Activity activity, int a, int b, boolean c, boolean d) {
		this.activity = activity;
	}

	public void setCallback(KemcoBillingCallback callback) {
		this.callback = callback;
	}

	/**
	 * Items the store says this user owns: none.
	 */
	public static HashSet<String> getEntitledItem(Context context) {
		return new HashSet<String>();
	}

	/** The restore at start: nothing to restore, so nothing to report. */
	public void requestRestoreAppStart() {
		Log.d("KemcoBilling", "restore at start: nothing entitled");
	}

	/** A restore the user asked for: the store has no purchase to restore. */
	public void requestRestore() {
		fail("no purchase to restore");
	}

	/** A purchase: it does not go through. */
	public void requestBilling(String[] itemCodes) {
		if (callback != null) {
			callback.onBillingStart();
		}
		fail("not paid");
	}

	private void fail(final String message) {
		if (callback == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onBillingFailed(message);
			}
		});
	}
}
