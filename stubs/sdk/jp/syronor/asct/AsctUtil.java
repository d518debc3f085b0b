// Stand-in for the maker's legal-notice page (the notice under the Specified Commercial
// Transactions Act, shown in a web view): a plain dialog with the notice; closing it runs the
// runnable set with setOnCloseWebview.
package jp.syronor.asct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AsctUtil {

	static final String TITLE = "特定商取引法に基づく表記";
	static final String NOTICE = "販売価格：各商品の購入画面に表示します。\n"
			+ "支払方法：各ストアの決済方法によります。\n"
			+ "提供時期：決済完了後、すぐにご利用いただけます。\n"
			+ "返品・キャンセル：商品の性質上、購入後の返品・キャンセルはできません。\n"
			+ "お問い合わせ：タイトル画面のお問い合わせからご連絡ください。";

	private final Activity activity;
	private Runnable onClose;

	public AsctUtil(Activity activity) {
		this.activity = activity;
	}

	/** Shows the notice. Call on the UI thread. */
	public void checkAndShowWebview() {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(TITLE)
				.setMessage(NOTICE)
				.setPositiveButton("閉じる", null)
				.create();
		// Read when the dialog goes, so a runnable set after showing still runs.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (onClose != null) {
					onClose.run();
				}
			}
		});
		dialog.show();
	}

	public void setOnCloseWebview(Runnable onClose) {
		this.onClose = onClose;
	}
}
