package syronor.kurocoma;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;
import syronor.kurocoma.object.SaveData;

/** The flags the jobs unlock by: kinds, read lines, and what SaveData keeps of them. */
@RunWith(RobolectricTestRunner.class)
public class FlagManagerTest {

	/** Flags live in a static that outlasts the test: leave none behind for the next. */
	@After
	public void clearFlags() {
		FlagManager.clear();
	}

	@Test
	public void kindsAreApartAndClearLocalKeepsGlobals() {
		FlagManager.clear();
		assertFalse(FlagManager.get(FlagType.GLOBAL, 3));
		FlagManager.set(FlagType.LOCAL, 3, true);
		FlagManager.set(FlagType.ITEM, 4, true);
		FlagManager.set(FlagType.GLOBAL, 5, true);
		FlagManager.set(FlagType.NUMBER, 5, true);
		assertTrue(FlagManager.get(FlagType.LOCAL, 3));
		assertFalse(FlagManager.get(FlagType.GLOBAL, 3));
		assertFalse(FlagManager.get(FlagType.ITEM, 3));
		assertTrue(FlagManager.get(FlagType.ITEM, 4));
		assertFalse(FlagManager.get(FlagType.LOCAL, 5));
		assertFalse(FlagManager.get(FlagType.NUMBER, 5));
		assertEquals(0, FlagManager.getNumber(5));
		FlagManager.setNumber(5, 7);
		assertFalse(FlagManager.hasRead("001", 12));
		FlagManager.read("001", 12);
		assertTrue(FlagManager.hasRead("001", 12));
		assertFalse(FlagManager.hasRead("002", 12));
		assertFalse(FlagManager.hasRead("001", 13));

		FlagManager.clearLocal();
		assertFalse(FlagManager.get(FlagType.LOCAL, 3));
		assertFalse(FlagManager.get(FlagType.ITEM, 4));
		assertTrue(FlagManager.get(FlagType.GLOBAL, 5));
		assertEquals(7, FlagManager.getNumber(5));
		assertTrue(FlagManager.hasRead("001", 12));
	}

	/** Common data keeps global flags (set or cleared) and read lines; a slot keeps local flags. */
	@Test
	public void savedDataBringsFlagsBack() {
		FlagManager.clear();
		new Phone();
		FlagManager.set(FlagType.GLOBAL, 21, true);
		FlagManager.set(FlagType.GLOBAL, 61, true);
		FlagManager.set(FlagType.GLOBAL, 61, false);
		FlagManager.read("gameover", 14);
		FlagManager.set(FlagType.LOCAL, 9, true);
		SaveData.saveCommon();
		SaveData.saveSlot(3);

		// as on the next start
		FlagManager.clear();
		SaveData.loadCommon();
		assertTrue(FlagManager.get(FlagType.GLOBAL, 21));
		assertFalse(FlagManager.get(FlagType.GLOBAL, 61));
		assertTrue(FlagManager.hasRead("gameover", 14));
		assertFalse(FlagManager.get(FlagType.LOCAL, 9));

		FlagManager.set(FlagType.LOCAL, 10, true);
		SaveData.loadSlot(3);
		assertTrue(FlagManager.get(FlagType.LOCAL, 9));
		assertFalse(FlagManager.get(FlagType.LOCAL, 10));
		assertTrue(FlagManager.get(FlagType.GLOBAL, 21));
	}
}
