package syronor.kurocoma;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import syronor.kurocoma.model.DialogModel;
import syronor.kurocoma.model.TitleModel;

@RunWith(RobolectricTestRunner.class)
public class QuitTest {

	/**
	 * Job 2 (quit and ad): the ad shows with the title; the quit button and the back key ask with
	 * a Dialog, no keeps the game, yes kills the process; the ad goes with the title and comes
	 * back with it.
	 */
	@Test
	public void quitFromTitleAndItsAd() {
		Phone phone = new Phone();
		phone.frames(200);
		assertTrue(phone.scene() instanceof TitleModel);
		assertTrue(adShowing(phone));

		phone.tap(70, 40);
		phone.frames(6);
		assertTrue(dialogOpen(phone));
		assertTrue(phone.screen().contains("\"要结束吗？\""));
		phone.tap(640, 352); // no
		phone.frames(6);
		assertFalse(dialogOpen(phone));
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		phone.key("back");
		phone.frames(6);
		assertTrue(dialogOpen(phone));
		phone.tap(320, 352); // yes
		phone.frames(6);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// Robolectric only records the kill: leaving the title takes the ad away
		phone.key("up");
		phone.frames(20);
		phone.key("up");
		phone.frames(20);
		phone.key("center");
		phone.frames(40);
		assertFalse(phone.scene() instanceof TitleModel);
		assertFalse(adShowing(phone));
		phone.key("back");
		phone.frames(40);
		assertTrue(phone.scene() instanceof TitleModel);
		assertTrue(adShowing(phone));
	}

	private static boolean dialogOpen(Phone phone) {
		for (ModelBase m : phone.chain()) {
			if (m instanceof DialogModel) {
				return true;
			}
		}
		return false;
	}

	private static boolean adShowing(Phone phone) {
		ViewGroup content = phone.getActivity().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v instanceof TextView && "AD".contentEquals(((TextView) v).getText())) {
				return v.isShown();
			}
		}
		return false;
	}
}
