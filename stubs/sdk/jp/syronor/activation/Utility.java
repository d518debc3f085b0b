// Stand-in for the maker's licence SDK helpers: the debuggable flag of the installed app, and the
// signature check against the maker's licence, which never passes here.
package jp.syronor.activation;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Utility {

	/**
	 * True when the app is built debuggable (ApplicationInfo.FLAG_DEBUGGABLE). A null context
	 * yields false.
	 */
	public static boolean isDebug(Context context) {
		if (context == null) {
			return false;
		}
		ApplicationInfo info = context.getApplicationInfo();
		return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Licence check of the app's signature; the maker's licence cannot be checked here, so it
	 * always fails.
	 */
	public static boolean checkSignature(Context context) {
		return false;
	}
}
