package syronor.kurocoma.tween;

import syronor.kurocoma.Sprite;

/**
 * Moves the sprite from where it is when the motion is made to (x, y).
 */
public class MoveTo extends Motion {
	private double sx, sy, x, y;
	private int frames;
	private Easing easing;

	public MoveTo(Sprite spr, double x, double y, int frames, Easing easing) {
		super(spr);
		if (spr != null) {
			sx = spr.x;
			sy = spr.y;
		}
		this.x = x;
		this.y = y;
		this.frames = frames;
		this.easing = easing;
	}

	@Override
	boolean frame() {
		t++;
		if (t >= frames) {
			spr.setX(x);
			spr.setY(y);
			return true;
		}
		spr.setX(easing.ease(t, sx, x - sx, frames));
		spr.setY(easing.ease(t, sy, y - sy, frames));
		return false;
	}
}
