// Stand-in for the maker's billing SDK, In-app Billing v3 variant: the same store as BillingMain,
// answering unpaid.
package syronor.sample.pac;

import android.app.Activity;

public class BillingV3Main extends BillingMain {

	public BillingV3Main(Activity activity, String dlResponse) {
		super(activity, dlResponse);
	}
}
