// Stand-in for the maker's licence SDK: SyronorContainer asks the maker's licence server whether
// this install is authorised. No such server can be reached here, so the answer is always "no".
package jp.syronor.activation;

import android.app.Activity;
import android.util.Log;

public class SyronorContainer {

	/** Store the app was bought from. */
	public enum Market {
		Android,
	}

	private static SyronorContainer instance;

	private Market market;

	private SyronorContainer() {
	}

	public static synchronized SyronorContainer getInstance() {
		if (instance == null) {
			instance = new SyronorContainer();
		}
		return instance;
	}

	public void init(Activity activity, Market market) {
		this.market = market;
	}

	/**
	 * Asks the licence server; there is none to answer, so the install is never authorised.
	 */
	public boolean isAuthorized() {
		Log.d("SyronorContainer", "licence server unreachable (" + market + "): not authorised");
		return false;
	}

	/**
	 * Drops the instance; the next getInstance starts afresh.
	 */
	public static synchronized void close() {
		instance = null;
	}
}
