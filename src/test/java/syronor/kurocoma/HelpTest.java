package syronor.kurocoma;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.model.HelpModel;
import syronor.kurocoma.model.TitleModel;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;

/** Job 9: help and rules from the title. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** Flags live in a static that outlasts the test: leave none behind for the next. */
	@After
	public void clearFlags() {
		FlagManager.clear();
	}

	/** Title, HELP (two steps down the drum), after the scene change. */
	private static Phone openHelp() {
		Phone p = new Phone();
		p.frames(200);
		p.key("down");
		p.frames(20);
		p.key("down");
		p.frames(20);
		p.key("center");
		p.frames(40);
		assertTrue(p.scene() instanceof HelpModel);
		return p;
	}

	private static void tapOn(Phone p, String name) {
		Sprite s = p.find(name);
		assertNotNull(name, s);
		p.tap((float) s.x + 10, (float) s.y + 10);
		// past the 6 frames in which the next tap is ignored
		p.frames(8);
	}

	@Test
	public void helpPagesFromTitle() {
		FlagManager.clear();
		Phone p = openHelp();
		assertNotNull(p.find("Reading"));
		assertNotNull(p.find("Saving"));
		// no rule tab without global flag 2
		assertNull(p.find("b13_on"));
		tapOn(p, "Window");
		assertNotNull(p.find("Flick down to hide the window."));
		// another entry while a page is open does nothing
		tapOn(p, "Menu");
		assertNotNull(p.find("Flick down to hide the window."));
		assertNull(p.find("The MENU button opens the menu:"));
		p.key("right");
		p.frames(2);
		assertNotNull(p.find("The MENU button opens the menu:"));
		p.key("left");
		p.frames(2);
		p.key("left");
		p.frames(2);
		assertNotNull(p.find("Tap the screen to show the"));
		assertNotNull(p.find("help_screen"));
		// before the first page comes the last
		p.key("left");
		p.frames(2);
		assertNotNull(p.find("There are five pages of six"));
		p.key("back");
		p.frames(2);
		assertNull(p.find("There are five pages of six"));
		assertTrue(p.scene() instanceof HelpModel);
		p.key("back");
		p.frames(40);
		assertTrue(p.scene() instanceof TitleModel);
	}

	/** help_01 entries: #F(n) needs flag n, #X(a,b) needs a and not b; #F inside a page ends it. */
	@Test
	public void ruleListFollowsFlags() {
		FlagManager.clear();
		FlagManager.set(FlagType.GLOBAL, 2, true);
		Phone p = openHelp();
		tapOn(p, "b13_on");
		assertNotNull(p.find("Rules"));
		assertNotNull(p.find("FirstBadEnd"));
		assertNull(p.find("Chapters"));
		assertNull(p.find("Endings"));
		assertNull(p.find("Reading"));
		tapOn(p, "Rules");
		assertNotNull(p.find("A wrong choice ends the game."));
		assertNull(p.find("You have seen a bad end."));
		p.key("back");
		p.frames(2);

		FlagManager.set(FlagType.GLOBAL, 3, true);
		FlagManager.set(FlagType.GLOBAL, 21, true);
		tapOn(p, "b13_off");
		assertNotNull(p.find("Rules"));
		assertNotNull(p.find("Chapters"));
		assertNull(p.find("FirstBadEnd"));
		assertNull(p.find("Endings"));
		tapOn(p, "Rules");
		assertNotNull(p.find("You have seen a bad end."));
	}
}
