package syronor.kurocoma;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.model.StartModel;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;
import syronor.kurocoma.object.SaveData;

/** Job 10: with global flag 3, START on the title opens the chapter select. */
@RunWith(RobolectricTestRunner.class)
public class ChapterTest {

	/** Flags live in a static that outlasts the test: leave none behind for the next. */
	@After
	public void clearFlags() {
		FlagManager.clear();
	}

	private static final String[] CHAPTERS = { "sce_tit_00_off", "sce_tit_01_off", "sce_tit_02_off",
			"sce_tit_03_off", "sce_tit_04_off", "sce_tit_05_off", "sce_tit_ep_off", "sce_tit_c01_off" };

	/** Title with the given global flags set and saved, then START (the entry in front). */
	private static Phone startWith(int... flags) {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		for (int f : flags) {
			FlagManager.set(FlagType.GLOBAL, f, true);
		}
		SaveData.saveCommon();
		p.key("center");
		p.frames(40);
		assertTrue(p.scene() instanceof StartModel);
		return p;
	}

	@Test
	public void chapterFadesIntoGame() {
		Phone p = startWith(3, 5, 10);
		assertNotNull(p.find(CHAPTERS[0]));
		assertNotNull(p.find(CHAPTERS[2]));
		assertNull(p.find(CHAPTERS[1]));
		assertNull(p.find(CHAPTERS[6]));
		Sprite c01 = p.find(CHAPTERS[7]);
		p.tap((float) c01.x + 20, (float) c01.y + 20);
		p.frames(10);
		// back during the fade is ignored
		p.key("back");
		p.frames(50);
		assertTrue(p.scene() instanceof StartModel);
		p.frames(75);
		assertTrue(p.scene() instanceof MainModel);
		// c01 from its label: its background
		assertNotNull(p.find("background/back_22"));
	}

	/** Flags 3 to 10 each add their chapter, in that order, in one column that fits the screen. */
	@Test
	public void chapterListFollowsFlags() {
		Phone p = startWith(3, 4, 5, 6, 7, 8, 9, 10);
		double y = -1;
		for (String c : CHAPTERS) {
			Sprite s = p.find(c);
			assertNotNull(c, s);
			assertTrue(c, s.y > y && s.y >= 0 && s.y + s.height <= 640);
			y = s.y;
		}
	}
}
