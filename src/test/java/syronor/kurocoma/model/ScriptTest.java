/*
 * Runs Script.parseData and MainModel.operate directly, without starting the game's scenes. The
 * first test checks how #L labels are recorded. The second steps one script through If/Else,
 * JumpC, Select and Wait, calling internalFrame by hand and reading the text buffer sb, the
 * compare value cmp and index.
 */
package syronor.kurocoma.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.Phone;
import syronor.kurocoma.Sprite;

/** Script's labels, and MainModel.operate's If/Else, JumpC, Select and Wait. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

	/**
	 * Returns a modifiable list, unlike Arrays.asList alone.
	 */
	private static ArrayList<String> lines(String... l) {
		return new ArrayList<String>(Arrays.asList(l));
	}

	@Test
	public void labelsAreNormalisedAndTheFirstOneCounts() {
		Script s = new Script(null);
		// Labels are trimmed and cut at the comma, a repeated "top" keeps its first line, an empty
		// label is valid, and #LayerTo is not taken for a label.
		s.parseData(lines("#L(top)", "text", "#L( two , x )", "#LayerTo(1,2)", "#L(top)", "#L()"));
		assertEquals(Arrays.asList("top", "two", ""), s.labelTitle);
		// index n is line n of the file
		assertEquals(1, (int) s.labelList.get("top"));
		assertEquals(3, (int) s.labelList.get("two"));
		assertEquals(6, (int) s.labelList.get(""));
		assertEquals("#LayerTo(1,2)", s.parsedData.get(4));
		assertEquals(3, s.labelList.size());
	}

	@Test
	public void ifElseJumpSelectAndWait() {
		Phone p = new Phone();
		MainModel m = new MainModel(p.getActivity(), p.getController());
		m.script.parseData(lines("#CmpS(900)",
				"#If(==,1)", "A", "#If(==,0)", "B", "#EndIf()",
				"#Else()", "#If(>=,0)", "C", "#Else()", "D", "#EndIf()", "#EndIf()",
				"#JumpC(0,pick)", "E", "#L(pick)",
				"#Select(3,One,Two,Three)", "#JumpC(2,third)", "F", "#L(third)", "#Wait(3)", "G"));
		m.index = 0;
		// With the compare value at 0, If(==,1) falls through to Else, If(>=,0) writes C,
		// JumpC(0,pick) skips E, and operate stops at Select.
		m.operate();
		assertEquals("C@n", m.sb.toString());

		// three choices 96 apart, fading in disabled: a tap at once is lost
		ArrayList<String> options = new ArrayList<String>();
		for (Sprite s : m.dialogList) {
			if (Phone.textOf(s.getTexture()) != null) {
				options.add(Phone.textOf(s.getTexture()));
			}
		}
		assertEquals(Arrays.asList("One", "Two", "Three"), options);
		int select = m.index;
		// The third choice sits at y 340; tapped before its fade-in ends, it is disabled, so index
		// stays where it was.
		m.uiModel.onClicked(480, 340);
		assertEquals(select, m.index);
		for (int i = 0; i < 15; i++) {
			m.internalFrame();
		}
		// After 15 frames the choices are enabled, and tapping the third sets cmp to 2.
		m.uiModel.onClicked(480, 340);
		assertEquals(2, m.cmp);

		// JumpC(2) passes F; Wait(3) holds the script three frames, window hidden
		assertEquals("C@n", m.sb.toString());
		assertFalse(m.message.isVisible());
		// JumpC(2,third) skips F; Wait(3) then holds G until the third frame.
		m.operate();
		m.internalFrame();
		m.internalFrame();
		assertEquals("C@n", m.sb.toString());
		m.internalFrame();
		assertEquals("C@nG@n", m.sb.toString());
		assertTrue(m.index >= m.script.parsedData.size() - 1);
	}
}
