// Stand-in for the maker's contact-mail helper: opens the user's mail app (ACTION_SENDTO, mailto:)
// with a subject and body that carry the app id, the app version and the device.
package jp.syronor.sendmail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

public class SendMail {

	/**
	 * @param appId the app's id, put in the subject and the body
	 * @param note  extra text for the body, or null
	 */
	public static void otoiawase(Activity activity, String appId, String note) {
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		StringBuilder body = new StringBuilder();
		body.append("\n\n----\n");
		body.append("App ID: ").append(appId).append('\n');
		body.append("Version: ").append(version).append('\n');
		body.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		body.append("Android: ").append(Build.VERSION.RELEASE).append('\n');
		if (note != null) {
			body.append(note).append('\n');
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "お問い合わせ (" + appId + ")");
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "メールアプリが見つかりません", Toast.LENGTH_SHORT).show();
		}
	}
}
