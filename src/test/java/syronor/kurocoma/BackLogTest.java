package syronor.kurocoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.object.FlagManager;

/** Job 5: the back log opens on a fling, drag or the up key, scrolls, and closes three ways. */
@RunWith(RobolectricTestRunner.class)
public class BackLogTest {

	private static void shown(Phone p, boolean open) {
		p.frames(8);
		// a whole line in one sprite is the log's; the message window draws letter by letter
		assertEquals(p.screen(), open, p.find("Where is everyone?") != null);
	}

	@Test
	public void backLogShowsScrollsAndCloses() throws Exception {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		p.tap(650, 500);
		GameTest.until(p, "\"The ship's ", 300);
		for (int i = 0; i < 8 && !p.screen().contains("\"Seiji looks"); i++) {
			p.tap(480, 300);
			p.frames(8);
		}

		p.fling("up");
		shown(p, true);
		for (String line : new String[] { "The ship's horn sounds once.", "Seiji", "Kaede", "Seiji, you are shaking." }) {
			assertNotNull(line, p.find(line));
		}
		// each entry in its speaker's colour (white without one)
		Field f = MainModel.class.getDeclaredField("backLogColor");
		f.setAccessible(true);
		assertEquals(Arrays.asList(-1, Color.rgb(223, 162, 3), Color.rgb(188, 255, 71), -1), f.get(p.scene()));

		// a drag down scrolls back; down away from the bottom only scrolls
		double y = p.find("Seiji").y;
		p.drag(480, 150, 480, 450);
		p.frames(2);
		assertTrue(p.find("Seiji").y > y);
		p.key("down");
		shown(p, true);
		p.tap(100, 40);
		shown(p, false);
		// closing does not go on to the choice
		assertNull(p.find("Hide"));

		p.drag(480, 450, 480, 150);
		shown(p, true);
		p.key("back");
		shown(p, false);

		p.key("up");
		shown(p, true);
		p.key("down");
		shown(p, false);
		assertNull(p.find("t03"));
	}

	@Test
	public void wrappedLinesFitTheirWidth() {
		new Phone();
		// narrow letters first: each later line is measured from its own start
		Sprite s = Resource.splitTextSprite(60, 0, 30, "iiiiiiiiiiiiiiiiiiiiiiiiWWWWWWWWWWWWWWWWWWWW", 28, -1, 200, 40, Resource.TextAlign.LEFT);
		assertTrue(s.width + " wide", s.width > 100 && s.width <= 200);
		// narrower than a letter: a letter a line, and the wrap ends
		Sprite one = Resource.splitTextSprite(0, 0, 30, "W", 28, -1, 5, 40, Resource.TextAlign.LEFT);
		Sprite three = Resource.splitTextSprite(0, 0, 30, "WWW", 28, -1, 5, 40, Resource.TextAlign.LEFT);
		assertEquals(3.0, (double) three.height / one.height, 0.1);
	}
}
