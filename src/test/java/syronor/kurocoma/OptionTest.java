/*
 * Opens the options screen from a fresh title and checks its controls: taps on the switches, bars
 * and buttons, then arrow keys stepping the bars. Results are read from SaveData's static fields,
 * the saved preferences, the global flags and the music player's volume. Both tests start with
 * options(). musicVolume() reads the player's left volume through reflection and Robolectric's
 * shadow.
 */
package syronor.kurocoma;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import syronor.kurocoma.model.OptionModel;
import syronor.kurocoma.model.TitleModel;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;
import syronor.kurocoma.object.SaveData;

/** Options (job 8) and their bars. */
@RunWith(RobolectricTestRunner.class)
public class OptionTest {

	/** A fresh process on the title, then OPTION (fourth on the drum). */
	private static Phone options() {
		// Clearing the flags first keeps a global flag such as 41, set by one test, from carrying
		// into the other.
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		for (int i = 0; i < 3; i++) {
			p.key("down");
			p.frames(25);
		}
		p.key("center");
		p.frames(40);
		assertTrue(p.screen(), p.scene() instanceof OptionModel);
		return p;
	}

	private static float musicVolume() throws Exception {
		// The player is a static field of SoundResource, so it is read with get(null); its shadow
		// records the volume last set on it.
		Field f = SoundResource.class.getDeclaredField("player");
		f.setAccessible(true);
		return ((ShadowMediaPlayer) Shadow.extract((MediaPlayer) f.get(null))).getLeftVolume();
	}

	@Test
	public void optionsFromTheTitle() throws Exception {
		Phone p = options();
		p.tap(925, 630);
		p.frames(8);
		// The label is 5 characters and the date pattern is 4+1+2+1+2+1 = 11, so the first 16
		// characters of the toast must show today's date.
		assertEquals("更新日期：" + new SimpleDateFormat("yyyy'年'MM'月'dd'日'").format(new Date()),
				ShadowToast.getTextOfLatestToast().substring(0, 16));

		// the six switches
		for (int i = 0; i < 6; i++) {
			// Rows are 70 pixels apart from y 140, so the six taps land at 140, 210, 280, 350, 420
			// and 490 in the switch column at x 800.
			p.tap(800, 140 + 70 * i);
			p.frames(8);
		}
		assertFalse(SaveData.vibration);
		assertTrue(SaveData.lowTexture && SaveData.buttonHide && SaveData.buttonArrange && SaveData.allSkip);
		assertTrue("horror mask off", FlagManager.get(FlagType.GLOBAL, 41));
		// music volume 0, heard at once; text speed cell 0
		assertTrue(musicVolume() > 0);
		// Music bar cell 0 gives volume 0; the player is checked right after, so the change must
		// be heard at once and not only on leaving.
		p.tap(100, 350);
		p.frames(8);
		assertEquals(0, SaveData.bgmVolume);
		assertEquals(0f, musicVolume(), 0);
		// Text speed cell 0; because the cells count the speed down, this cell is the
		// MESSAGE_SPEED of 5 checked after leaving.
		p.tap(100, 150);
		p.frames(8);

		// the review button asks
		p.tap(850, 45);
		p.frames(8);
		assertNotNull(p.openDialog());
		p.dialog("negative");
		p.frames(8);

		// kept when leaving
		p.key("back");
		p.frames(40);
		assertTrue(p.scene() instanceof TitleModel);
		assertEquals(0, SaveData.getPreference().getInt("BGM_VOLUME", -1));
		assertEquals(5, SaveData.getPreference().getInt("MESSAGE_SPEED", -1));
		assertTrue(SaveData.getPreference().getBoolean("ALL_SKIP", false));

		// data reset: asked, then saves and settings back to defaults, back on the title
		SaveData.saveSlot(3);
		for (int i = 0; i < 3; i++) {
			p.key("down");
			p.frames(25);
		}
		p.key("center");
		p.frames(40);
		assertNotNull("the switch shows the kept setting", p.find("b10_e_on"));
		// The reset button only asks; slot 3 still exists until the confirm tap at (300, 340).
		p.tap(830, 590);
		p.frames(8);
		assertTrue(SaveData.isActive(3));
		p.tap(300, 340);
		p.frames(60);
		assertTrue(p.scene() instanceof TitleModel);
		assertFalse(SaveData.isActive(3));
		assertEquals(4, SaveData.bgmVolume);
		assertEquals(2, SaveData.messageSpeed);
		assertFalse(SaveData.allSkip);
		assertFalse(FlagManager.get(FlagType.GLOBAL, 41));
	}

	/**
	 * Sends n key events with no frames between them, then runs two frames before the caller
	 * checks the result.
	 */
	private static void keys(Phone p, String key, int n) {
		for (int i = 0; i < n; i++) {
			p.key(key);
		}
		p.frames(2);
	}

	@Test
	public void bars() throws Exception {
		Phone p = options();
		keys(p, "down", 1);
		// text speed: cell 3 of 0..5 is speed 2; the cells count down the speed, and stop at the ends
		keys(p, "right", 3);
		// Speed is 5 minus the cell: three rights from cell 3 reach cell 5, which is speed 0, and
		// the marker sits at 70 + 5 × 60 = 370. Six lefts go past cell 0 and stop there, at speed
		// 5 and x 70.
		assertEquals(0, SaveData.messageSpeed);
		assertTrue(p.screen().contains("p01_off at 370,130"));
		keys(p, "left", 6);
		assertEquals(5, SaveData.messageSpeed);
		assertTrue(p.screen().contains("p01_off at 70,130"));
		keys(p, "down", 1);
		keys(p, "right", 1);
		assertEquals(1, SaveData.autoSpeed);
		// music: the cell is the volume, a fifth of full per cell
		keys(p, "down", 1);
		keys(p, "left", 5);
		assertEquals(0, SaveData.bgmVolume);
		keys(p, "right", 1);
		assertEquals(1, SaveData.bgmVolume);
		// Volume 1 of 5 sets the player to 1/5 = 0.2.
		assertEquals(0.2f, musicVolume(), 0.001f);
		keys(p, "down", 1);
		keys(p, "right", 2);
		assertEquals(5, SaveData.seVolume);
		keys(p, "down", 1);
		keys(p, "left", 1);
		// The same 60-pixel step puts the opacity marker at 70 + 3 × 60 = 250 for cell 3.
		assertEquals(3, SaveData.opacity);
		assertTrue(p.screen().contains("p01_off at 250,530"));
	}
}
