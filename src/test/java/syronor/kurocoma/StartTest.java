/*
 * Checks the way in: splash logo, an optional attention notice, the opening movie and the title
 * with its music. It ends with the low-memory dialog, whose positive choice is kept in SaveData
 * and in the shared preferences.
 */
package syronor.kurocoma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syronor.kurocoma.model.SplashModel;
import syronor.kurocoma.model.TitleModel;
import syronor.kurocoma.object.SaveData;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Whether the piece of music playing is number n. */
	static boolean musicIs(int n) throws Exception {
		// Reads SoundResource's private playing field by reflection and compares it by identity
		// with music n; it is false whenever nothing plays.
		Field f = SoundResource.class.getDeclaredField("playing");
		f.setAccessible(true);
		return SoundResource.isPlaying() && f.get(null) == SoundResource.getInstance(null).bgm.get(n);
	}

	@Test
	public void splashMovieTitle() throws Exception {
		// seen the title before: the attention notice may come
		RuntimeEnvironment.getApplication().getSharedPreferences("DMLC", 0).edit().putBoolean("FIRST_CHECK", true).commit();
		Phone phone = new Phone();
		assertTrue(phone.scene() instanceof SplashModel);
		assertNotNull(phone.find("logo_large"));
		phone.frames(62);
		// The notice may or may not appear; while it is up no movie view exists, and a tap lets
		// the movie start.
		if (phone.find("attention") != null) {
			assertNull("the notice waits for a tap", Phone.findView(phone.getActivity().getWindow().getDecorView(), VideoView.class));
			phone.tap(480, 320);
		}
		phone.frames(1);
		VideoView v = Phone.findView(phone.getActivity().getWindow().getDecorView(), VideoView.class);
		assertNotNull("the opening movie plays", v);
		assertEquals("android.resource://syronor.kurocoma/" + R.raw.op, shadowOf(v).getVideoURIString());
		// The center key ends the movie early; 35 frames later its view is gone and the title is
		// up.
		phone.key("center");
		phone.frames(35);
		assertNull(Phone.findView(phone.getActivity().getWindow().getDecorView(), VideoView.class));
		assertTrue(phone.scene() instanceof TitleModel);
		assertTrue("title music", musicIs(10));

		// the low-heap dialog of the splash (this JVM's heap is too big for it): the choice is saved
		NovelGameActivity.showLowmemoryDialog();
		phone.frames(1);
		phone.dialog("positive");
		assertTrue(SaveData.lowTexture);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("DMLC", 0).getBoolean("LOW_TEXTURE", false));
	}
}
