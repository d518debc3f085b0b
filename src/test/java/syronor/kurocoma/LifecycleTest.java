/*
 * Drives the game through the Phone helper across one run of lifecycle events. Pausing writes the
 * settings to the "DMLC" preferences and stops the music, and the music stays off across title
 * frames until focus returns with resume. Low memory drops the cached textures. Key events then
 * turn the title drum to the options screen, open its menu-key dialog and go back.
 */
package syronor.kurocoma;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syronor.kurocoma.model.OptionModel;
import syronor.kurocoma.model.TitleModel;
import syronor.kurocoma.object.SaveData;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Test
	public void pauseFocusLowMemoryKeys() {
		Phone phone = new Phone();
		phone.frames(200);
		assertTrue(phone.scene() instanceof TitleModel);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DMLC", 0);

		// leaving saves the settings and stops the music; it stays off without focus
		SaveData.bgmVolume = 2;
		phone.pause();
		assertEquals(2, prefs.getInt("BGM_VOLUME", -1));
		assertFalse(SoundResource.isPlaying());
		phone.frames(110);
		assertFalse("the title asks for its music again, in vain", SoundResource.isPlaying());
		phone.resume();
		assertTrue("focus brings it back", SoundResource.isPlaying());

		// low memory empties the texture cache
		Texture t = Resource.texture("title_screen");
		// While a texture is cached, two lookups give one object, so a different object after
		// lowMemory shows that the cache was emptied.
		assertSame(t, Resource.texture("title_screen"));
		phone.lowMemory();
		assertNotSame(t, Resource.texture("title_screen"));

		// arrows and centre reach the title, menu and back the option screen
		for (int i = 0; i < 3; i++) {
			// Three downs turn the drum to its fourth entry, and frames run between them so each
			// turn finishes first.
			phone.key("down");
			phone.frames(20);
		}
		phone.key("center");
		phone.frames(40);
		assertTrue(phone.scene() instanceof OptionModel);
		phone.key("menu");
		assertTrue("the review dialog", phone.openDialog() != null && phone.openDialog().isShowing());
		phone.dialog("negative");
		phone.key("back");
		phone.frames(40);
		assertTrue(phone.scene() instanceof TitleModel);
	}
}
