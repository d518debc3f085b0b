// Stand-in for the publisher's consent (EULA / privacy) SDK: a plain dialog asking for consent;
// the answer is kept in the stand-in's own preferences.
package game.kemco.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConsentActivity {

	static final String PREFS = "game.kemco.eula2";
	static final String KEY_CONSENT = "CONSENT";

	/** Shows the consent dialog. Call on the UI thread. */
	public static void showchoiceDialogView(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("利用規約とプライバシーポリシー")
				.setMessage("本アプリの利用規約とプライバシーポリシーに同意しますか？")
				.setPositiveButton("同意する", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save(activity, true);
					}
				})
				.setNegativeButton("同意しない", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save(activity, false);
					}
				})
				.show();
	}

	private static void save(Activity activity, boolean consent) {
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_CONSENT, consent).apply();
	}
}
