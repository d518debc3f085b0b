package syronor.kurocoma;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.model.EndingListModel;
import syronor.kurocoma.model.GalleryModel;
import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;
import syronor.kurocoma.object.SaveData;

/** Job 12: GALLERY on the title opens the ending list, and from there the gallery. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/** Flags live in a static that outlasts the test: leave none behind for the next. */
	@After
	public void clearFlags() {
		FlagManager.clear();
	}

	/** GALLERY: one step up the drum from START. */
	private static void openEndingList(Phone p) {
		p.key("up");
		p.frames(20);
		p.key("center");
		p.frames(40);
		assertTrue(p.scene() instanceof EndingListModel);
	}

	private static void tapOn(Phone p, String name) {
		Sprite s = p.find(name);
		assertNotNull(name, s);
		p.tap((float) s.x + 10, (float) s.y + 10);
		p.frames(8);
	}

	/** The picture on screen (the pictures beside it wait off screen). */
	private static boolean onScreen(Phone p, String cg) {
		for (Sprite s : p.scene().getChildren()) {
			if (s.isVisible() && s.x == -88 && ("background/" + cg).equals(Phone.nameOf(s.getTexture()))) {
				return true;
			}
		}
		return false;
	}

	private static void flags(int... flags) {
		for (int f : flags) {
			FlagManager.set(FlagType.GLOBAL, f, true);
		}
		SaveData.saveCommon();
	}

	@Test
	public void badEndAndGallery() {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		flags(21, 23, 11, 51, 53);
		openEndingList(p);
		assertNotNull(p.find("end/end1"));
		assertNull(p.find("2"));
		// bad end 3 replays and comes back
		tapOn(p, "3");
		p.frames(20);
		assertTrue(p.scene() instanceof MainModel);
		// its sharing (job 15): back from both
		p.dialog("negative");
		p.dialog("negative");
		for (int i = 0; i < 12 && !(p.scene() instanceof EndingListModel); i++) {
			p.tap(480, 300);
			p.frames(20);
		}
		assertTrue(p.scene() instanceof EndingListModel);
		p.frames(30);
		tapOn(p, "b20_off");
		p.frames(30);
		assertTrue(p.scene() instanceof GalleryModel);
		assertNotNull(p.find("获得CG数：2张"));
		assertTrue(onScreen(p, "event_01"));
		// a second press while the picture slides is ignored
		p.key("right");
		p.frames(2);
		p.key("right");
		p.frames(15);
		assertTrue(onScreen(p, "event_03"));
		assertFalse(onScreen(p, "event_01"));
		p.fling("left");
		p.frames(15);
		assertTrue(onScreen(p, "event_01"));
		// a tap hides the controls, the next shows them
		p.tap(480, 300);
		p.frames(15);
		assertTrue(p.find("b16_r_off").y >= 640);
		assertTrue(p.find("b01_off").y + 60 <= 0);
		p.tap(480, 300);
		p.frames(15);
		assertEquals(550, p.find("b16_r_off").y, 0);
		p.key("back");
		p.frames(40);
		assertTrue(p.scene() instanceof EndingListModel);
	}

	/** Nothing shows without flags; bad ends run 21 to 29, endings 11 and 12, CGs 51 to 61. */
	@Test
	public void unlocksFollowFlags() {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		openEndingList(p);
		assertNull(p.find("b20_off"));
		assertNull(p.find("1"));
		assertNull(p.find("end/end1"));
		assertNull(p.find("end/end2"));
		p.key("back");
		p.frames(40);
		flags(12, 29, 61);
		openEndingList(p);
		assertNotNull(p.find("9"));
		assertNull(p.find("end/end1"));
		assertNotNull(p.find("end/end2"));
		tapOn(p, "b20_off");
		p.frames(30);
		assertNotNull(p.find("获得CG数：1张"));
		assertTrue(onScreen(p, "event_11"));
	}
}
