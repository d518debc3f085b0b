package syronor.kurocoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.object.FlagManager;

/** Job 13: #Staff rolls the credits, a tap speeds them up, then the story goes on. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

	/** How far the STAFF line moves up in one frame. */
	private static double step(Phone p) {
		double y = p.find("STAFF").y;
		p.frames(1);
		return y - p.find("STAFF").y;
	}

	@Test
	public void staffRollsCreditsThenTheStoryGoesOn() {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		p.tap(650, 500);
		GameTest.until(p, "\"The ship's ", 300);
		// a long press on SKIP up to the choice; "Open" leads to the staff roll
		p.press(880, 600);
		p.frames(70);
		p.release(880, 600);
		GameTest.until(p, "\"Open\"", 20);
		p.frames(20);
		p.tap(480, 160);
		for (int i = 0; i < 12 && !p.screen().contains("\"The corridor"); i++) {
			p.frames(8);
			p.tap(480, 160);
		}
		p.frames(8);
		p.tap(480, 160);
		GameTest.until(p, "scene: EndingModel", 100);

		GameTest.until(p, "\"STAFF\"", 150);
		assertEquals(4, step(p), 0.01);
		p.tap(480, 320);
		p.frames(1);
		assertEquals(12, step(p), 0.01);
		GameTest.until(p, "scene: MainModel", 300);
		GameTest.until(p, "\"This is the end of the", 120);
		// the prologue's end asks for a review (job 15)
		assertTrue(p.screen().contains("dialog AlertDialog \"进行评分\""));
	}
}
