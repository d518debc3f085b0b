package syronor.kurocoma;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.object.FlagManager;

/** Job 4: tap, AUTO, the arrow keys, hiding the window, a long press and SKIP over read text. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	private static boolean shows(Phone p, String what) {
		return p.screen().contains(what);
	}

	private static void start(Phone p) {
		p.tap(650, 500);
		GameTest.until(p, "\"The ship's ", 300);
	}

	@Test
	public void tapAutoArrowsHideLongPressAndSkip() {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		start(p);
		// a tap shows the whole message, the next goes on
		p.tap(480, 300);
		p.frames(6);
		assertTrue(p.screen(), shows(p, "\"Then the deck falls silent.\""));
		p.tap(480, 300);
		p.frames(12);
		assertTrue(shows(p, "\"Where"));
		assertFalse(shows(p, "\"This is not funny.\""));

		// AUTO goes on by itself; AUTO again stops it
		p.tap(660, 600);
		GameTest.until(p, "\"Someone", 300);
		assertNotNull(p.find("x04_on"));
		p.tap(660, 600);
		p.frames(2);
		assertNotNull(p.find("x04_off"));

		// arrows: right to AUTO; SKIP is refused on unread text; left back to NORMAL
		p.key("right");
		p.key("right");
		p.frames(1);
		assertNotNull(p.find("x04_on"));
		assertNotNull(p.find("x05_not"));
		p.key("left");
		p.frames(1);
		assertNotNull(p.find("x04_off"));

		// a fling down hides the window until a tap, which does not go on
		p.frames(20);
		p.fling("down");
		p.frames(15);
		assertFalse(shows(p, "\"Someone is at the door.\""));
		assertNotNull(p.find("t03"));
		p.tap(480, 300);
		p.frames(6);
		assertTrue(shows(p, "\"Someone is at the door.\""));

		// a long press on SKIP skips unread text, up to the choice
		p.press(880, 600);
		p.frames(70);
		p.release(880, 600);
		GameTest.until(p, "\"Hide\"", 20);

		// down the bad end to the title, then SKIP runs through the text now read
		p.frames(20);
		p.tap(480, 300);
		for (int i = 0; i < 6 && !shows(p, "scene: TitleModel"); i++) {
			p.frames(60);
			// back from the bad end's sharing (job 15)
			p.dialog("negative");
			p.dialog("negative");
			p.tap(480, 300);
		}
		GameTest.until(p, "scene: TitleModel", 60);
		// CONTINUE is in front now: turn the drum back to START
		p.frames(30);
		p.key("up");
		p.frames(20);
		p.key("center");
		GameTest.until(p, "\"The ship's ", 300);
		assertNull(p.find("x05_not"));
		p.tap(880, 600);
		GameTest.until(p, "\"Hide\"", 40);
	}
}
