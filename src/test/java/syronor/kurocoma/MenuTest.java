package syronor.kurocoma;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.model.HelpModel;
import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.model.MenuUI;
import syronor.kurocoma.model.TitleModel;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.SaveData;

/** The in-game menu (job 6) and its open/close state. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/** A fresh process: no flags. START, then on to Seiji's first line, bust and background up. */
	static Phone startGame() {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		p.tap(650, 500);
		p.frames(180);
		for (int i = 0; i < 4 && p.find("01seiji/01") == null; i++) {
			p.tap(480, 300);
			p.frames(60);
		}
		assertNotNull(p.screen(), p.find("01seiji/01"));
		return p;
	}

	private static MenuUI menu(Phone p) {
		for (ModelBase m : p.chain()) {
			if (m instanceof MenuUI) {
				return (MenuUI) m;
			}
		}
		throw new AssertionError("no menu in " + p.chain());
	}

	private static Object call(Object o, String name) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = MainModel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void inGameMenu() {
		Phone p = startGame();
		p.key("menu");
		p.frames(20);
		assertEquals("open", 0, menu(p).modelY);
		assertNull("the game's buttons go", p.find("x03_off"));
		p.key("back");
		p.frames(20);
		assertEquals("closed", 640, menu(p).modelY);
		assertNotNull("the game's buttons are back", p.find("x03_off"));

		// Save asks, then writes slot 1 and its thumbnail
		p.key("menu");
		p.frames(20);
		p.tap(720, 132);
		p.frames(40);
		p.tap(600, 150);
		p.frames(10);
		p.tap(300, 340);
		p.frames(20);
		assertTrue(SaveData.isActive(1));
		assertTrue(new File(p.getActivity().getFilesDir(), "save1.jpg").exists());
		p.key("back");
		p.frames(40);

		// Option: window opacity 1, applied back in the game
		p.key("menu");
		p.frames(20);
		p.tap(720, 312);
		p.frames(40);
		p.tap(160, 550);
		p.frames(8);
		p.key("back");
		p.frames(40);
		assertTrue(p.scene() instanceof MainModel);
		assertEquals(0.2f, p.find("x09").getAlpha(), 0.001f);
		assertEquals(640, menu(p).modelY);

		// Skip to the next choice; no Rule yet
		p.key("menu");
		p.frames(20);
		assertNull(p.find("b07_off"));
		p.tap(720, 402);
		p.frames(80);
		assertTrue(p.screen(), p.screen().contains("\"Hide\""));

		// Open: the script sets global flag 2, and the menu shows Rule
		p.tap(480, 160);
		p.frames(40);
		p.tap(480, 300);
		p.frames(40);
		p.key("menu");
		p.frames(20);
		assertNotNull(p.find("b07_off"));
		p.tap(720, 357);
		p.frames(40);
		assertTrue(p.scene() instanceof HelpModel);
		p.key("back");
		p.frames(40);

		// Title after yes
		p.key("menu");
		p.frames(20);
		p.tap(720, 537);
		p.frames(10);
		p.tap(300, 340);
		p.frames(60);
		assertTrue(p.scene() instanceof TitleModel);

		// CONTINUE (first, with the autosave the skip wrote) loads slot 1 back: same message,
		// background and bust
		p.key("center");
		p.frames(40);
		p.tap(600, 150);
		p.frames(10);
		p.tap(300, 340);
		p.frames(120);
		assertTrue(p.scene() instanceof MainModel);
		String s = p.screen();
		assertTrue(s, s.contains("\"Where is everyone?\""));
		assertNotNull(p.find("background/bg_01"));
		assertNotNull(p.find("01seiji/01"));
		FlagManager.clear();
	}

	@Test
	public void skipPassesIfBlocksAndStopsAtTheEnd() throws Exception {
		Phone p = DebugTest.play("#Ret(1)\n#MesSta()\n#MesName()\nOne.\n#MesEnd()\n#CmpS(1)\n#If(==,1)\n#ImgBack(4)\n"
				+ "#Else()\n#ImgBack(6)\n#EndIf()\n#MesSta()\n#MesName()\nTwo.\n#MesEnd()\n#Select(2,A,B)\n"
				+ "#MesSta()\n#MesName()\nThree.\n#MesEnd()\n#MesSta()\n#MesName()\nFour.\n#MesEnd()\n#End()\n");
		p.key("menu");
		p.frames(20);
		p.tap(720, 402);
		p.frames(80);
		assertNotNull("the skip runs through the else branch to the choice", p.find("A"));
		assertNotNull(p.find("background/bg_06"));

		// from after the choice it stops at End, which runs once: the title, one purchase notice
		p.tap(480, 160);
		p.frames(60);
		p.key("menu");
		p.frames(20);
		p.tap(720, 402);
		p.frames(80);
		assertTrue(p.scene() instanceof TitleModel);
		String s = p.screen();
		assertEquals(s, 1, s.split("可购买本篇的下文。\" \\[positive OK\\] open", -1).length - 1);
		FlagManager.clear();
	}

	@Test
	public void openCloseState() throws Exception {
		Phone p = startGame();
		MainModel main = (MainModel) p.scene();
		MenuUI menu = menu(p);
		p.key("menu");
		p.frames(20);
		assertEquals("MENU", String.valueOf(field(main, "status")));
		int index = (Integer) field(main, "index");
		p.tap(300, 300);
		p.frames(40);
		assertEquals("a tap on the open menu does not reach the game", index, field(main, "index"));

		// as every return from a sub-screen: closed at once, game state and buttons back
		call(menu, "restoreInitialPoint");
		assertEquals(640, menu.modelY);
		assertEquals("NORMAL", String.valueOf(field(main, "status")));
		assertNotNull(p.find("x03_off"));

		assertEquals("was hidden, opens", "HIDE", String.valueOf(call(menu, "menuButton")));
		p.frames(20);
		assertEquals(0, menu.modelY);
		assertEquals("was open, closes", "SHOW", String.valueOf(call(menu, "menuButton")));
		assertEquals("HIDE", String.valueOf(call(menu, "menuButton")));
		assertEquals("SHOW", String.valueOf(call(menu, "menuButton")));
		p.frames(20);
		assertEquals(640, menu.modelY);

		// the close button: slides out, then the game is told
		p.key("menu");
		p.frames(20);
		p.tap(60, 40);
		p.frames(2);
		assertEquals("MENU", String.valueOf(field(main, "status")));
		p.frames(20);
		assertEquals(640, menu.modelY);
		assertEquals("NORMAL", String.valueOf(field(main, "status")));
		assertNotNull(p.find("x03_off"));
	}
}
