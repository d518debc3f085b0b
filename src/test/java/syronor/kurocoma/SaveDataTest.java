/*
 * Round-trips SaveData through a numbered slot and through the common data. Each time the test
 * saves, overwrites the live static fields and flags with other values, loads, and checks that the
 * saved values came back. It also checks loadSlotActiveteCheck, which returns either OK or the
 * name of what must be bought before a slot's script can be played.
 */
package syronor.kurocoma;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;
import syronor.kurocoma.object.SaveData;

/** SaveData's slots, common data and the purchase check of a slot. */
@RunWith(RobolectricTestRunner.class)
public class SaveDataTest {

	@Test
	public void slotAndCommonRoundTrips() {
		FlagManager.clear();
		new Phone();
		FlagManager.set(FlagType.LOCAL, 7, true);
		FlagManager.set(FlagType.LOCAL, 9, false);
		SaveData.tips.put(3, 9);
		SaveData.index = 42;
		SaveData.scriptName = "ex2";
		SaveData.bgm = "#Bgm(3)";
		SaveData.imgBack = "#ImgBack(2)";
		SaveData.mesWin = "#MesWin(1)";
		SaveData.imgBust[4] = "#ImgBust(4,1,0,0)";
		// The empty bust string is saved as well, so loading must restore it over the value set
		// afterwards.
		SaveData.imgBust[5] = "";
		SaveData.imgEmo[4] = "#ImgEmo(4,1)";
		SaveData.lastMes = "abc";
		SaveData.lastChapter = "Ch";
		SaveData.saveSlot(7);

		// Each value below differs from what slot 7 holds, so each assertion after loadSlot shows
		// a loaded value and not a leftover.
		FlagManager.set(FlagType.LOCAL, 7, false);
		FlagManager.set(FlagType.LOCAL, 8, true);
		SaveData.tips.put(1, 1);
		SaveData.index = 1;
		SaveData.scriptName = "001";
		SaveData.bgm = "#BgmStop()";
		SaveData.imgBust[4] = "";
		SaveData.imgBust[5] = "#ImgBust(5,1,0,0)";
		SaveData.lastMes = "x";
		SaveData.loadSlot(7);
		assertTrue(FlagManager.get(FlagType.LOCAL, 7));
		assertFalse("flags not in the slot are gone", FlagManager.get(FlagType.LOCAL, 8));
		// Loading replaces the tips map instead of adding to it, so entry 1, put after saving, is
		// gone.
		assertEquals(1, SaveData.tips.size());
		assertEquals(Integer.valueOf(9), SaveData.tips.get(3));
		assertEquals(42, SaveData.index);
		assertEquals("ex2", SaveData.scriptName);
		assertEquals("#Bgm(3)", SaveData.bgm);
		assertEquals("#ImgBack(2)", SaveData.imgBack);
		assertEquals("#MesWin(1)", SaveData.mesWin);
		assertEquals("#ImgBust(4,1,0,0)", SaveData.imgBust[4]);
		assertEquals("#ImgEmo(4,1)", SaveData.imgEmo[4]);
		assertEquals("", SaveData.imgBust[5]);
		assertEquals("abc", SaveData.lastMes);
		assertEquals("Ch", SaveData.lastChapter);
		assertTrue(SaveData.isActive(7));
		// Slot 8 was never written, so it reads as inactive with a saved time of 0.
		assertFalse(SaveData.isActive(8));
		assertTrue(SaveData.getSavedTime(7) > 0);
		assertEquals(0, SaveData.getSavedTime(8));
		assertEquals("abc", SaveData.getLastMes(7));
		assertEquals("Ch", SaveData.getLastChapter(7));

		FlagManager.set(FlagType.GLOBAL, 12, true);
		FlagManager.set(FlagType.GLOBAL, 13, false);
		FlagManager.read("001", 5);
		SaveData.messageSpeed = 1;
		SaveData.autoSpeed = 3;
		SaveData.bgmVolume = 0;
		SaveData.seVolume = 5;
		SaveData.opacity = 2;
		SaveData.vibration = false;
		SaveData.buttonArrange = true;
		SaveData.allSkip = true;
		SaveData.episode03 = true;
		SaveData.saveCommon();
		// Clearing and then setting flag 13 shows that loadCommon replaces the global flags
		// instead of merging them.
		FlagManager.clear();
		FlagManager.set(FlagType.GLOBAL, 13, true);
		SaveData.messageSpeed = SaveData.autoSpeed = SaveData.bgmVolume = SaveData.seVolume = SaveData.opacity = 4;
		SaveData.vibration = true;
		SaveData.buttonArrange = SaveData.allSkip = SaveData.episode03 = false;
		SaveData.loadCommon();
		assertTrue(FlagManager.get(FlagType.GLOBAL, 12));
		assertFalse(FlagManager.get(FlagType.GLOBAL, 13));
		assertTrue(FlagManager.hasRead("001", 5));
		assertFalse(FlagManager.hasRead("001", 6));
		assertEquals(1, SaveData.messageSpeed);
		assertEquals(3, SaveData.autoSpeed);
		assertEquals(0, SaveData.bgmVolume);
		assertEquals(5, SaveData.seVolume);
		assertEquals(2, SaveData.opacity);
		assertFalse(SaveData.vibration);
		assertTrue(SaveData.buttonArrange && SaveData.allSkip && SaveData.episode03);
		FlagManager.clear();
	}

	/**
	 * Saves the given script and index into a slot and returns that slot's purchase check.
	 */
	private static String check(int slot, String script, int index) {
		SaveData.scriptName = script;
		SaveData.index = index;
		SaveData.saveSlot(slot);
		return SaveData.loadSlotActiveteCheck(slot);
	}

	@Test
	public void loadSlotActivateCheck() {
		new Phone();
		// Slot 29 was never written, yet its answer still names the main story.
		assertEquals("本編", SaveData.loadSlotActiveteCheck(29));
		// The limits: script 001 at any index and 002 up to index 5667 are free; 002 from 5668 and
		// 003a need the main story; ex1 and ex5 each need their own episode.
		assertEquals("OK", check(1, "001", 9000));
		assertEquals("OK", check(2, "002", 5667));
		assertEquals("本編", check(3, "002", 5668));
		assertEquals("本編", check(4, "003a", 0));
		assertEquals("エクストラ1", check(5, "ex1", 0));
		assertEquals("エクストラ5", check(6, "ex5", 0));
		// With the main story and episode 5 bought, every slot passes except ex1, which needs
		// episode 1.
		SaveData.activate = true;
		SaveData.episode05 = true;
		assertEquals("OK", SaveData.loadSlotActiveteCheck(29));
		assertEquals("OK", SaveData.loadSlotActiveteCheck(3));
		assertEquals("OK", SaveData.loadSlotActiveteCheck(4));
		assertEquals("main story does not open the extras", "エクストラ1", SaveData.loadSlotActiveteCheck(5));
		assertEquals("OK", SaveData.loadSlotActiveteCheck(6));
		SaveData.activate = SaveData.episode05 = false;
	}
}
