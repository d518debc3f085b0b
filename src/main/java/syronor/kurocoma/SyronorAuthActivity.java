/*
 * On each resume, puts a logging default uncaught-exception handler in front of any earlier one,
 * initializes the SyronorContainer singleton for the Android market, calls isAuthorized, and
 * starts NovelGameActivity. The activity finishes itself when it is paused or when Back is pressed
 * down.
 */
package syronor.kurocoma;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import jp.syronor.activation.SyronorContainer;

public class SyronorAuthActivity extends Activity {
	private SyronorContainer kContainer;

	@Override
	public void onResume() {
		super.onResume();

		// The earlier handler is captured before it is replaced so the new one can forward to it;
		// if there was none, the exception is only logged.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log.e("Uncaught Exception", e.getMessage());
				if (previous != null)
					previous.uncaughtException(t, e);
			}
		});

		  kContainer = SyronorContainer.getInstance();
		  kContainer.init(this, SyronorContainer.Market.Android);           //認証クラス初期化

		  kContainer.isAuthorized();

		Intent it = new Intent(this, NovelGameActivity.class);
		startActivity(it);
	}

	/**
	 * キーイベントの受け取り
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();

		// On the Back key, ACTION_DOWN finishes the activity and returns false, while any other
		// action, such as ACTION_UP, is reported as consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				finish();
				return false;
			default:
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	  * Pause.
	  */
	@Override
	 protected void onPause()
	 {
		  finish();
		  super.onPause();
	   }
}
