/*
 * Checks saving and loading by driving the game through Phone, which takes touch points in the 960
 * x 640 layout. saveAndLoad goes through the menu into SaveLoadModel, writes slot 19, moves the
 * story on, then loads slot 19 back. The other two tests fill slots 5 and 6 straight from
 * SaveData's static fields. They run the load through the private load helper, so both calls go
 * through the controller's task queue inside a frame, as in the game.
 */
package syronor.kurocoma;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.model.SaveLoadModel;
import syronor.kurocoma.object.SaveData;

/** Save and load (job 7), and what MainModel.load rebuilds from a slot. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

	/**
	 * True when the leaf model of the chain has "Dialog" in its class name, so any dialog model
	 * counts without naming its class.
	 */
	private static boolean dialogOpen(Phone p) {
		return p.chain().get(p.chain().size() - 1).getClass().getName().contains("Dialog");
	}

	@Test
	public void saveAndLoad() {
		Phone p = MenuTest.startGame();
		// Taps on up to four times, 60 frames each, and stops early once the autosave of slot 0
		// exists.
		for (int i = 0; i < 4 && !SaveData.isActive(0); i++) {
			p.tap(480, 300);
			p.frames(60);
		}
		assertTrue("#Save autosaves to slot 0", SaveData.isActive(0));

		// Save: page 0 shows the autosave, which cannot be overwritten by hand
		p.key("menu");
		p.frames(20);
		p.tap(720, 132);
		p.frames(40);
		assertTrue(p.scene() instanceof SaveLoadModel);
		assertTrue(p.screen().contains("\"AUTO\""));
		// The AUTO slot on page 0 must not open the overwrite question.
		p.tap(200, 150);
		p.frames(8);
		assertFalse(dialogOpen(p));
		// a fling and a page dot to page 3, arrows to slot 19, asked, then written
		p.fling("left");
		p.frames(10);
		// The page dot at 580,600 shows page 3, whose first slot, 18, is empty.
		p.tap(580, 600);
		p.frames(10);
		assertTrue(p.screen().contains("\"DATA18@nNO DATA\""));
		// The key focus moves from slot 18 to 19, and center asks first; the slot is written only
		// after the yes at 300,340.
		p.key("right");
		p.key("right");
		p.key("center");
		p.frames(5);
		assertTrue(dialogOpen(p));
		assertFalse(SaveData.isActive(19));
		p.tap(300, 340);
		p.frames(20);
		assertTrue(SaveData.isActive(19));
		// A save also leaves a save19.jpg in the app's files directory, drawn as the slot's
		// thumbnail at 505,124.
		assertTrue(new File(p.getActivity().getFilesDir(), "save19.jpg").exists());
		String s = p.screen();
		assertTrue(s, s.contains("\"DATA19\"") && s.contains("\"001@n 『Seiji look』@n "));
		assertTrue(s, s.contains("(image) at 505,124"));
		p.key("back");
		p.frames(40);

		// on past the choice, then Load: the empty slot 18 is refused, slot 19 asked and loaded
		p.tap(480, 300);
		p.frames(20);
		p.tap(480, 160);
		p.frames(60);
		assertNull(p.find("emotion/01"));
		p.key("menu");
		p.frames(20);
		// The Load entry sits 90 px below Save (720,132) in the menu.
		p.tap(720, 222);
		p.frames(40);
		p.tap(100, 150);
		p.frames(8);
		assertFalse(dialogOpen(p));
		p.tap(600, 150);
		p.frames(8);
		assertTrue(dialogOpen(p));
		p.tap(300, 340);
		// 120 frames cover the scene change and the rebuild of the main scene.
		p.frames(120);
		assertTrue(p.scene() instanceof MainModel);
		s = p.screen();
		assertTrue(s, s.contains("\"Seiji looks at the door.\""));
		assertNotNull(p.find("background/bg_01"));
		assertNotNull(p.find("01seiji/01"));
		assertNotNull(p.find("emotion/01"));
		assertNotNull(p.find("02kaede/02_00"));
		assertNotNull(p.find("x09"));
		assertTrue(SoundResource.isPlaying());
	}

	private static void load(Phone p, final int slot) {
		final MainModel main = (MainModel) p.scene();
		ViewController c = p.getController();
		// Queued on the controller rather than called at once, so the load runs inside a frame, as
		// a load from the menu would.
		c.addTask(c.new SimpleTask(0) {
			@Override
			public void run(Object self) {
				SaveData.loadSlot(slot);
				main.load();
			}
		});
		p.frames(30);
	}

	@Test
	public void fadedInMusicSurvivesTwoLoads() throws Exception {
		// a fade-in without a length takes 30 frames, and the script goes on
		Phone p = DebugTest.play("#Bgm(3)\n#BgmOut()\n#BgmIn()\n#MesSta()\n#MesName()\nSecond.\n#MesEnd()\n#End()\n");
		assertTrue(p.screen(), p.screen().contains("\"Second.\""));
		MainModel main = (MainModel) p.scene();
		// main.save() copies the scene's state into SaveData, and saveSlot writes it. Saving again
		// after the first load checks that a loaded state saves and loads once more.
		main.save();
		SaveData.saveSlot(5);
		load(p, 5);
		main.save();
		SaveData.saveSlot(6);
		load(p, 6);
		assertEquals("3", SaveData.bgmNumber);
		assertTrue(SoundResource.isPlaying());
	}

	@Test
	public void loadReplaysTheSlot() {
		Phone p = MenuTest.startGame();
		MainModel main = (MainModel) p.scene();
		main.save();
		SaveData.saveSlot(5);
		// The slot fields hold script commands, and load replays them, so slot 6 gets no
		// background, no music, a hidden window, no bust 0, and bust 1 at x 520.
		SaveData.imgBack = "#ImgBackOff()";
		SaveData.bgm = "#BgmStop()";
		SaveData.mesWin = "#MesWin(-1)";
		SaveData.imgBust[0] = "#ImgBustOff(0)";
		SaveData.imgBust[1] = "#ImgBust(1,2,520,0)";
		SaveData.saveSlot(6);

		load(p, 6);
		assertNull(p.find("background/bg_01"));
		assertFalse(SoundResource.isPlaying());
		assertNull("window hidden", p.find("x09"));
		assertNull(p.find("01seiji/01"));
		assertEquals(520, p.find("02kaede/02").x, 0);

		// Loading slot 5 after slot 6 must also undo what slot 6 alone set, such as the bust in
		// slot 1.
		load(p, 5);
		assertNotNull(p.find("background/bg_01"));
		assertTrue(SoundResource.isPlaying());
		assertNotNull(p.find("x09"));
		assertNotNull(p.find("01seiji/01"));
		assertNull(p.find("02kaede/02"));
		p.frames(40);
		String s = p.screen();
		assertTrue(s, s.contains("\"Seiji\"") && s.contains("\"Where is everyone?\""));
	}
}
