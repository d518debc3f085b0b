// Stand-in for the maker's ad SDK: instead of a web banner it shows a plain coloured "AD" label,
// added to the activity's content at the given place and removed again on adv_view_off.
package syronor.webview.test;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class syronorAdvPop {

	private static final int WIDTH_DP = 320;
	private static final int HEIGHT_DP = 50;

	private final Activity activity;
	private TextView view;

	public syronorAdvPop(Activity activity, String lang) {
		this.activity = activity;
	}

	/**
	 * Shows the banner with its top-left corner at (x, y) in screen pixels; a second call moves
	 * it. Call on the UI thread.
	 */
	public void adv_view(int x, int y) {
		float density = activity.getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) (WIDTH_DP * density), (int) (HEIGHT_DP * density), Gravity.TOP | Gravity.LEFT);
		params.leftMargin = x;
		params.topMargin = y;
		if (view == null) {
			view = new TextView(activity);
			view.setText("AD");
			view.setTextColor(Color.WHITE);
			view.setBackgroundColor(Color.rgb(0x30, 0x60, 0xc0));
			view.setGravity(Gravity.CENTER);
		}
		if (view.getParent() == null) {
			activity.addContentView(view, params);
		} else {
			view.setLayoutParams(params);
		}
	}

	/** Removes the banner, if it is showing. Call on the UI thread. */
	public void adv_view_off() {
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
