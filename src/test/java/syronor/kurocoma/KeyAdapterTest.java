/*
 * Drives KeyAdapter focus rules on four buttons of a model that is never shown, where each click
 * appends the button's name to one shared log. Focus is wired three ways in turn: by hand, by
 * setReverseOrder filling in return links, and by setAutoOrder from positions. The test then
 * checks that focus goes stale after clear, after a button's removal and after the adapter's
 * removal. The log builds up across these steps, so each expected string includes the clicks made
 * before it.
 */
package syronor.kurocoma;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.IArrowKeyListener.Direction;

/** KeyAdapter rules, on buttons of a model that is not on screen, in a launched game. */
@RunWith(RobolectricTestRunner.class)
public class KeyAdapterTest {

	private final StringBuilder log = new StringBuilder();

	/**
	 * Gives each button a 100 by 50 box, so the adapter can compare positions in auto order.
	 */
	private Button button(ModelBase m, String name, int x, int y) {
		Button b = new Button(x, y, null, 10) {
			@Override
			public void onClicked() {
				log.append(name);
			}
		};
		b.width = 100;
		b.height = 50;
		m.add(b);
		return b;
	}

	@Test
	public void navigation() {
		Phone phone = new Phone();
		ViewController c = phone.getController();
		ModelBase m = new ModelBase(phone.getActivity(), c) {};
		// Layout: a, b and d in one column at x 0 and y 0, 100, 200; e sits beside b at x 300.
		Button a = button(m, "a", 0, 0), b = button(m, "b", 0, 100), d = button(m, "d", 0, 200), e = button(m, "e", 300, 100);
		KeyAdapter k = new KeyAdapter();
		m.add(k);

		// an up-only chain a <- b <- d, closed by a.UP = d, then filled in the other way
		k.add(a, null, null, null, null);
		k.add(b, a, null, null, null);
		// The assertions below show the second argument is the up neighbour and the third the down
		// neighbour.
		k.add(d, b, e, null, null);
		k.setWithButton(a, Direction.UPKEY, d);
		k.setReverseOrder();
		k.setFirst(a);
		k.setFirst(Direction.RIGHTKEY, e);
		k.onCenterKey();
		assertEquals("nothing focused: the centre key does nothing", "", log.toString());
		k.onArrowKey(Direction.DOWNKEY);
		assertSame("the first key only focuses the first button", a, k.getSelect());
		k.onArrowKey(Direction.DOWNKEY);
		assertSame(b, k.getSelect());
		k.onArrowKey(Direction.DOWNKEY);
		assertSame(d, k.getSelect());
		k.onArrowKey(Direction.DOWNKEY);
		assertSame("an explicit link is kept by setReverseOrder", e, k.getSelect());
		k.onArrowKey(Direction.UPKEY);
		assertSame("e's way back was filled in", d, k.getSelect());
		k.onArrowKey(Direction.DOWNKEY);
		k.onArrowKey(Direction.UPKEY);
		k.onArrowKey(Direction.UPKEY);
		k.onArrowKey(Direction.UPKEY);
		k.onArrowKey(Direction.UPKEY);
		// Trace from e: down stays on e, then up goes e to d, d to b, b to a, and a to d.
		assertSame("a.UP = d closes the chain", d, k.getSelect());
		k.onArrowKey(Direction.LEFTKEY);
		assertSame("no link: the focus stays", d, k.getSelect());
		k.onCenterKey();
		d.setEnabled(false);
		k.onCenterKey();
		// Only the first centre key press clicked d; the second came after d was disabled.
		assertEquals("the centre key acts on the focus, not when disabled", "d", log.toString());

		// first button per direction; a SimpleTask neighbour runs on the next frame
		k.select(null);
		k.onArrowKey(Direction.RIGHTKEY);
		assertSame(e, k.getSelect());
		k.add(e, null, null, c.new SimpleTask(0) {
			@Override
			public void run(Object self) {
				log.append("task");
			}
		}, null);
		k.onArrowKey(Direction.LEFTKEY);
		assertSame(e, k.getSelect());
		phone.frames(1);
		// The task did not run during onArrowKey, and focus stayed on e; it ran on the next frame
		// after "d".
		assertEquals("dtask", log.toString());

		// positions: the nearest button that way, no wrap-around
		KeyAdapter auto = new KeyAdapter();
		m.add(auto);
		auto.setAutoOrder(Arrays.asList(a, b, d, e));
		auto.select(b);
		auto.onArrowKey(Direction.RIGHTKEY);
		assertSame(e, auto.getSelect());
		auto.onArrowKey(Direction.LEFTKEY);
		auto.onArrowKey(Direction.DOWNKEY);
		auto.onArrowKey(Direction.DOWNKEY);
		// Left returns from e to b, down moves to d, and the second down finds nothing below d and
		// stays.
		assertSame(d, auto.getSelect());

		// stale focus: after clear, after the button or the adapter went away
		k.select(b);
		k.clear();
		assertNull(k.getSelect());
		k.onCenterKey();
		k.add(b, null, null, null, null);
		assertSame("registered again, the focus counts again", b, k.getSelect());
		b.remove();
		assertNull(k.getSelect());
		k.onArrowKey(Direction.DOWNKEY);
		assertNull("the first button is no longer registered", k.getSelect());
		d.setEnabled(true);
		auto.remove();
		auto.onArrowKey(Direction.UPKEY);
		auto.onCenterKey();
		// d is enabled again here, so the unchanged log shows the adapter itself ignored the keys.
		assertEquals("a removed adapter takes no keys", "dtask", log.toString());
	}
}
