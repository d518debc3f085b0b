package syronor.kurocoma.tween;

import java.util.Random;

import syronor.kurocoma.Sprite;

/**
 * Shaking glyph: a new jitter of up to 2 px on the draw offsets every frame, until cleared.
 */
public class Shake extends Motion {
	private static final Random random = new Random();

	public Shake(Sprite spr) {
		super(spr);
	}

	@Override
	boolean frame() {
		spr.offsetX = random.nextInt(5) - 2;
		spr.offsetY = random.nextInt(5) - 2;
		return false;
	}
}
