package syronor.kurocoma.tween;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syronor.kurocoma.Sprite;
import syronor.kurocoma.tween.Easing.EaseOutCubic;
import syronor.kurocoma.tween.Easing.Linear;

/** The tweens MainModel and Message run: end values, endless motions, null sprites, clearAll. */
public class TweenTest {

	private static void run(Tween t, int frames) {
		for (int i = 0; i < frames; i++) {
			t.internalFrame();
		}
	}

	@Test
	public void motionsReachTheirEndValuesAndLeave() {
		Tween t = new Tween();
		Sprite out = new Sprite(0, 0, null, 0), in = new Sprite(0, 0, null, 0);
		Sprite move = new Sprite(960, 300, null, 0), turn = new Sprite(0, 0, null, 0);
		in.setAlpha(0);
		t.add(new FadeTo(out, 1, -1, 10, new Linear()));
		t.add(new FadeTo(in, 0, 1, 10, new Linear()));
		t.add(new MoveTo(move, 80, 80, 10, new EaseOutCubic()));
		t.add(new RotateTo(turn, 0, -90, 10, new Linear()));
		// a slot without a bust gives a null sprite: dropped, never run
		t.add(new MoveTo(null, 1, 1, 10, new Linear()));
		assertEquals(4, t.getMotions().size());
		t.internalFrame();
		// the fade-in is above 0 from its first frame (operate clears busts at alpha 0)
		assertTrue(in.getAlpha() > 0 && in.getAlpha() < 1);
		assertTrue(move.x < 960 && move.x > 80);
		run(t, 9);
		assertEquals(0, out.getAlpha(), 0);
		assertEquals(1, in.getAlpha(), 0);
		assertEquals(80, move.x, 0);
		assertEquals(80, move.y, 0);
		assertEquals(270, turn.rotate, 0);
		assertEquals(0, t.getMotions().size());
	}

	@Test
	public void quakeAndShakeRunUntilRemovedOrCleared() {
		Tween t = new Tween();
		Sprite bust = new Sprite(100, 100, null, 0), glyph = new Sprite(0, 0, null, 0);
		Quake q = new Quake(bust, 0, 1, 30, 10);
		t.add(q);
		t.add(new Shake(glyph));
		double shook = 0, swayed = 0;
		for (int i = 0; i < 300; i++) {
			t.internalFrame();
			shook = Math.max(shook, Math.abs(glyph.offsetX) + Math.abs(glyph.offsetY));
			swayed = Math.max(swayed, Math.abs(bust.offsetY));
		}
		assertTrue(shook > 0 && shook <= 4);
		assertEquals(2, t.getMotions().size());
		// vector 1 sways up and down on the offset by velocity, leaving x, y to MoveTo
		assertEquals(10, swayed, 0.001);
		assertEquals(0, bust.offsetX, 0);
		assertEquals(100, bust.y, 0);
		q.remove();
		assertEquals(1, t.getMotions().size());

		// clearAll drops what runs where it stands, without its end value
		Sprite fading = new Sprite(0, 0, null, 0);
		t.add(new FadeTo(fading, 1, -1, 10, new Linear()));
		run(t, 5);
		t.clearAll();
		run(t, 10);
		assertEquals(0.5, fading.getAlpha(), 0.001);
		assertEquals(0, t.getMotions().size());
	}
}
