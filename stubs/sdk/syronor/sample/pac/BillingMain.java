// Stand-in for the maker's billing SDK (in-app store): no store can be reached here, so it always
// answers unpaid. A restore finds nothing new (notBilling) and a purchase does not go through
// (biillingError with "NOTPAY", which NovelGameActivity.be() shows as "no purchase update").
// Nothing here calls item_Get: only a test may answer paid, by calling item_Get itself.
package syronor.sample.pac;

import android.app.Activity;
import android.util.Log;

public class BillingMain {

	/** The code of a purchase the store did not take. */
	public static final String NOT_PAID = "NOTPAY";

	protected final Activity activity;
	/** The last purchase response the app saved; the store has nothing to add to it. */
	protected String dlResponse;

	public BillingMain(Activity activity, String dlResponse) {
		this.activity = activity;
		this.dlResponse = dlResponse;
	}

	/**
	 * An empty id restores past purchases, any other id buys that item. The answer comes on the
	 * UI thread.
	 */
	public void start_Billing(final String id) {
		Log.d("BillingMain", "start_Billing " + id);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (id == null || id.equals("")) {
					// restore: nothing bought beyond dlResponse
					notBilling();
				} else {
					biillingError(NOT_PAID);
				}
			}
		});
	}

	/**
	 * The store screen reported a finished payment: the store is asked for it, and it has no
	 * new purchase to report.
	 */
	public void payInfo() {
		notBilling();
	}

	/**
	 * The store screen reported an error code; it is passed on as it is.
	 */
	public void payInfo_error(String err_code) {
		biillingError(err_code);
	}

	/** Purchased items; the app overrides it to unlock them. */
	public void item_Get(int i, String[] inapp_products, String str, String[] inapp_nameproducts) {
		dlResponse = str;
	}

	/** Nothing new was bought. */
	public void notBilling() {
		Log.d("BillingMain", "notBilling");
	}

	/** The store refused or failed, with its code. */
	public void biillingError(String err_code) {
		Log.d("BillingMain", "biillingError " + err_code);
	}
}
