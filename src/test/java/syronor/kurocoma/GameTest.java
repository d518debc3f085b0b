package syronor.kurocoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;

/** Job 3: START plays script 001, here down the "Hide" choice to its bad end and back to the title. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/** Runs frames until the screen (joined lines, image names, scene names) shows what. */
	static void until(Phone p, String what, int max) {
		for (int i = 0; i < max && !p.screen().contains(what); i += 5) {
			p.frames(5);
		}
		assertTrue(what + " not shown:\n" + p.screen(), p.screen().contains(what));
	}

	/** Taps, 8 frames apart, until the screen shows what. */
	private static void tapUntil(Phone p, String what, int taps) {
		for (int i = 0; i < taps && !p.screen().contains(what); i++) {
			p.tap(480, 300);
			p.frames(8);
		}
		until(p, what, 0);
	}

	@Test
	public void newGamePlaysTheScriptToItsBadEndAndTheTitle() {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		p.tap(650, 500);
		until(p, "scene: MainModel", 300);
		until(p, "\"The ship's ", 60);
		assertNotNull(p.find("background/bg_01"));
		assertTrue(SoundResource.isPlaying());
		p.tap(480, 300);
		p.frames(6);
		String screen = p.screen();
		assertTrue(screen, screen.contains("\"Then the deck falls silent.\"") && screen.contains("\"fog horn\""));

		tapUntil(p, "\"This is not funny.\"", 3);
		assertNotNull(p.find("Seiji"));
		assertNotNull(p.find("emotion/01"));
		// the bust slides in from the right and stops at x 80
		assertTrue(p.find("01seiji/01").x > 80);
		p.frames(20);
		assertEquals(80, p.find("01seiji/01").x, 0.1);
		StringBuilder red = new StringBuilder();
		for (Sprite s : p.chain().get(1).getChildren()) {
			if (s.isVisible() && s.red == 1 && s.green == 0 && Phone.textOf(s.getTexture()) != null) {
				red.append(Phone.textOf(s.getTexture()));
			}
		}
		assertEquals("not", red.toString());

		tapUntil(p, "\"Someone", 3);
		for (String layer : new String[] { "Kaede", "02kaede/02", "02kaede/02_00", "01rumiko/A1_tears" }) {
			assertNotNull(layer, p.find(layer));
		}
		tapUntil(p, "\"Seiji looks", 3);
		assertNotNull("autosave badge", p.find("autosave_on"));
		tapUntil(p, "\"Hide\"", 3);
		// the choices fade in disabled: a tap at once is lost
		p.tap(480, 300);
		p.frames(20);
		assertNotNull(p.find("Open"));
		p.key("down");
		p.key("down");
		p.key("center");
		until(p, "\"I'll hide under the bed.\"", 150);
		assertNotNull("effect", p.find("flame_b"));
		assertFalse(FlagManager.get(FlagType.GLOBAL, 21));

		tapUntil(p, "\"BAD END 1\"", 2);
		assertTrue(FlagManager.get(FlagType.GLOBAL, 21));
		assertNull(p.find("01seiji/01"));
		// the bad end offers sharing (job 15): back from both
		p.dialog("negative");
		p.dialog("negative");
		p.tap(480, 300);
		p.frames(8);
		p.tap(480, 300);
		until(p, "scene: TitleModel", 150);
	}
}
