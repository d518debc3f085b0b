/*
 * Checks hit testing and touch dispatch on a bare ModelBase with invisible buttons that write
 * their callbacks into one shared log. The second test lays a full-screen button under the title
 * scene, to show that the yes/no DialogModel takes every touch while it is open. That test also
 * shows the button gets touches again once the dialog has closed.
 */
package syronor.kurocoma;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import syronor.kurocoma.model.DialogModel;
import syronor.kurocoma.model.TitleModel;

/** Hit tests and touch dispatch through ModelBase, and the yes/no Dialog on the title. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

	/**
	 * Shared by every button made here; each callback appends the button's letter, then "+" for
	 * pressed, "." for clicked and "-" for released.
	 */
	private final StringBuilder log = new StringBuilder();

	/** An invisible button that logs "name+" pressed, "name." clicked, "name-" released. */
	private Button button(ModelBase m, String name, int x, int y, int priority) {
		// No texture, so only the 100 x 100 size set below makes it hittable.
		Button b = new Button(x, y, null, priority) {
			@Override
			public void onPressed() {
				log.append(name).append('+');
			}

			@Override
			public void onClicked() {
				log.append(name).append('.');
			}

			@Override
			public void onReleased() {
				log.append(name).append('-');
			}
		};
		b.width = 100;
		b.height = 100;
		m.add(b);
		return b;
	}

	@Test
	public void hitsAndDispatch() {
		Phone phone = new Phone();
		ModelBase m = new ModelBase(phone.getActivity(), phone.getController()) {};
		Button low = button(m, "l", 0, 0, 1);
		// Overlaps low from x 50 to 100; hitScaleValueY 2 makes its hit box 200 tall, so (120,150)
		// hits only top.
		Button top = button(m, "t", 50, 0, 2);
		top.breakable = true;
		top.offsetX = 200;
		top.hitScaleValueY = 2;

		// (20,50) lies in low alone, and low is not breakable, so the call returns true.
		assertTrue("a plain button lets the touch go on", m.onClicked(20, 50));
		assertFalse("a breakable one stops it", m.onPressed(120, 150));
		assertEquals("l.t+", log.toString());
		// The hit box stays at x, y: offsetX only moves the drawing, so (300,50) hits nothing.
		assertTrue("the drawn offset is not hit", m.onClicked(300, 50));
		assertEquals("l.t+", log.toString());
		top.setEnabled(false);
		// (80,50) lies in both buttons; with top disabled, only low gets the release.
		assertTrue(m.onReleased(80, 50));
		assertEquals("a disabled button neither gets nor stops it", "l.t+l-", log.toString());
		// modelX moves every button 500 px right: (20,50) now misses, while (520,50) hits low.
		m.modelX = 500;
		assertTrue(m.onClicked(20, 50));
		assertEquals("l.t+l-", log.toString());
		m.onClicked(520, 50);
		assertEquals("the model's place counts", "l.t+l-l.", log.toString());
	}

	@Test
	public void dialogTakesTheTouch() {
		Phone phone = new Phone();
		phone.frames(200);
		ModelBase title = phone.scene();
		assertTrue(title instanceof TitleModel);
		log.setLength(0);
		// At layout x -88 and 1136 x 640 it covers the whole screen, beneath the title's own
		// sprites.
		Button under = button(title, "u", -88, 0, -1);
		under.width = 1136;
		under.height = 640;

		phone.key("back");
		assertEquals(2, phone.chain().size());
		assertTrue(phone.chain().get(1) instanceof DialogModel);
		phone.frames(3);
		// Neither the quit button nor the "no" tap may reach the button beneath while the dialog
		// is up.
		phone.tap(50, 40);
		phone.frames(6);
		phone.tap(600, 350);
		assertEquals("nothing reaches the title while the dialog is up", "", log.toString());
		phone.frames(1);
		assertEquals("no closes it", 1, phone.chain().size());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		phone.frames(6);
		// Once the dialog is closed, a tap reaches it in the order press, click, release.
		phone.tap(480, 600);
		assertEquals("u+u.u-", log.toString());

		phone.frames(6);
		phone.tap(50, 40);
		assertEquals(2, phone.chain().size());
		phone.frames(6);
		// Left moves the dialog's key focus to "yes", and center chooses it.
		phone.key("left");
		phone.key("center");
		phone.frames(1);
		assertEquals(1, phone.chain().size());
		assertTrue("yes ends the process", ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
