package syronor.kurocoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.object.Message;
import syronor.kurocoma.object.SaveData;

/** object.Message: the %co, %wt, %sp, %rb and %qu tags, letter timing, and a tap's skip(). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	private static int shown(Message m, int frames) {
		for (int i = 0; i < frames; i++) {
			m.internalFrame();
		}
		int n = 0;
		for (Sprite s : m.getMessageSprite()) {
			n += s.isVisible() ? 1 : 0;
		}
		return n;
	}

	private static List<Sprite> texts(ModelBase host, String text) {
		List<Sprite> l = new ArrayList<Sprite>();
		for (Sprite s : host.getChildren()) {
			if (text.equals(Phone.textOf(s.getTexture())) && s.isActive()) {
				l.add(s);
			}
		}
		return l;
	}

	@Test
	public void tagsAndTiming() {
		Phone p = new Phone();
		ModelBase host = new ModelBase(p.getActivity(), p.getController()) {
		};
		Message m = new Message(0, 0, null, 51);
		host.add(m);
		SaveData.messageSpeed = 2;

		// two frames a letter; %wt1 holds the next letter 30 frames, %sp5 makes it five a letter,
		// a bad %wt argument is only logged
		assertEquals("abcde\nfghi\n", m.mes("ab%co1c%coed%wt1e%wtx@n%sp5fg%spehi"));
		List<Sprite> g = m.getMessageSprite();
		assertEquals(1, g.get(2).red, 0);
		assertEquals(0, g.get(2).green, 0);
		assertEquals(1, g.get(3).green, 0);
		assertEquals(4, shown(m, 36));
		assertEquals(5, shown(m, 1));
		assertEquals(7, shown(m, 4));
		assertEquals(7, shown(m, 4));
		assertEquals(8, shown(m, 1));
		// a tap shows the rest; the next tap finds it complete and goes on
		assertTrue(m.check());
		assertTrue(m.skip());
		assertEquals(9, shown(m, 1));
		assertFalse(m.check());
		assertFalse(m.skip());

		// ruby: the reading in [] is left out of the text and centred over its letters
		assertEquals("xABC\n", m.mes("x%rbsAB[yo]%rbeC"));
		assertTrue(texts(host, "a").isEmpty());
		Sprite y = texts(host, "y").get(0), o = texts(host, "o").get(0);
		assertEquals(29 + 29, (y.x + y.width / 2.0 + o.x + o.width / 2.0) / 2, 1);
		assertTrue(y.y < m.getMessageSprite().get(1).y);

		// %qu shakes its letters until the next message
		m.mes("%qu1ab%quec");
		g = m.getMessageSprite();
		double a = 0, c = 0;
		for (int i = 0; i < 20; i++) {
			m.internalFrame();
			a += Math.abs(g.get(0).offsetX) + Math.abs(g.get(1).offsetY);
			c += Math.abs(g.get(2).offsetX) + Math.abs(g.get(2).offsetY);
		}
		assertTrue(a > 0);
		assertEquals(0, c, 0);
		m.mes("z");
		assertTrue(texts(host, "y").isEmpty() && texts(host, "b").isEmpty());

		// %wt before the first letter holds the whole message back; a % too near the end is text
		assertEquals("ab100%\n", m.mes("%wt1ab100%"));
		assertEquals(0, shown(m, 30));
		assertEquals(2, shown(m, 1));

		// clearing or removing the message takes its reading with it
		m.mes("%rbsA[yo]%rbe");
		m.clearMessage();
		assertTrue(texts(host, "y").isEmpty());
		m.mes("%rbsA[yo]%rbe");
		m.remove();
		assertTrue(texts(host, "y").isEmpty());
	}
}
