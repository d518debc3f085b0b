/*
 * Checks the title screen: its drum of entries turned by keys, drags and taps, and the ad view
 * that shows only while the title does. It also checks the back key, which first drops the key
 * focus and then opens the quit question. The quit button, contact mail and the CHECK dialog round
 * it off. Each step waits a few frames so that input lands after the scene has settled.
 */
package syronor.kurocoma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import syronor.kurocoma.model.DialogModel;
import syronor.kurocoma.model.EndingListModel;
import syronor.kurocoma.model.HelpModel;
import syronor.kurocoma.model.TitleModel;

@RunWith(RobolectricTestRunner.class)
public class TitleTest {

	/**
	 * Depth-first search for a TextView whose text is exactly "AD"; contentEquals also matches
	 * styled text.
	 */
	private static boolean ad(View v) {
		if (v instanceof TextView && "AD".contentEquals(((TextView) v).getText())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (ad(((ViewGroup) v).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** The drum entry at the centre, lit. */
	private static void centred(Phone phone, String name) {
		// Only the lit ("_on") sprite of an entry is searched, and it must sit at y 500, the
		// drum's centre row.
		Sprite s = phone.find(name);
		assertNotNull(name + " lit", s);
		assertEquals(name + " at the centre", 500, s.y, 0.01);
	}

	@Test
	public void title() {
		Phone phone = new Phone();
		phone.frames(200);
		assertTrue(phone.scene() instanceof TitleModel);
		View decor = phone.getActivity().getWindow().getDecorView();
		assertTrue("the ad shows", ad(decor));
		centred(phone, "s01_on");

		// keys turn the drum; the centre key opens the lit entry
		phone.key("down");
		phone.frames(20);
		centred(phone, "s02_on");
		phone.key("up");
		phone.frames(20);
		// Going up from s01 wraps round to s08.
		phone.key("up");
		phone.frames(20);
		centred(phone, "s08_on");
		phone.key("center");
		phone.frames(40);
		assertTrue("GALLERY", phone.scene() instanceof EndingListModel);
		assertFalse("the ad goes with the title", ad(decor));
		phone.key("back");
		phone.frames(40);
		assertTrue(phone.scene() instanceof TitleModel);
		assertTrue(ad(decor));

		// a drag turns it and it snaps on release; a tap on it opens the lit entry
		phone.key("down");
		phone.frames(20);
		// A slow 120 px drag upward with no fling speed, so the drum stops where it snaps on
		// release, leaving s04 centred.
		phone.drag(650, 500, 650, 380);
		phone.frames(20);
		centred(phone, "s04_on");
		phone.tap(700, 500);
		phone.frames(40);
		assertTrue("HELP", phone.scene() instanceof HelpModel);
		phone.key("back");
		phone.frames(40);
		assertTrue(phone.scene() instanceof TitleModel);

		// back with the key focus on only drops the focus; then it asks to quit
		phone.key("back");
		assertEquals(1, phone.chain().size());
		phone.key("back");
		assertTrue(phone.chain().get(1) instanceof DialogModel);
		assertNotNull(phone.find("要结束吗？"));
		// The dialog is given 3 frames before the tap; "no" at 600,350 closes it after one more
		// frame.
		phone.frames(3);
		phone.tap(600, 350);
		phone.frames(1);
		assertEquals("no", 1, phone.chain().size());
		phone.frames(6);
		// The top-left quit button opens the same dialog; "yes" at 300,350 kills the process,
		// which ShadowProcess records.
		phone.tap(50, 40);
		assertTrue("the quit button", phone.chain().get(1) instanceof DialogModel);
		phone.frames(6);
		phone.tap(300, 350);
		phone.frames(1);
		assertEquals(1, phone.chain().size());
		assertTrue("yes ends the process", ShadowProcess.wasKilled(android.os.Process.myPid()));

		// contact
		phone.frames(6);
		// The contact button sends an ACTION_SENDTO intent whose data is just "mailto:".
		phone.tap(850, 40);
		Intent mail = shadowOf(phone.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", String.valueOf(mail.getData()));

		// CHECK asks before it restores the purchases
		phone.frames(6);
		// CHECK opens an Android AlertDialog with the check_dialog text, and its negative button
		// closes it without restoring anything.
		phone.tap(850, 230);
		AlertDialog check = (AlertDialog) phone.openDialog();
		assertEquals(phone.getActivity().getString(R.string.check_dialog), shadowOf(check).getMessage().toString());
		phone.dialog("negative");
		assertFalse(check.isShowing());
	}
}
