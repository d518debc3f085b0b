package syronor.kurocoma.tween;

import syronor.kurocoma.Sprite;

/**
 * Moves the sprite from where it is when the motion is made to (x, y).
 */
public class MoveTo extends Motion {
	private double sx, sy, x, y;

	public MoveTo(Sprite spr, double x, double y, int frames, Easing easing) {
		super(spr, frames, easing);
		if (spr != null) {
			sx = spr.x;
			sy = spr.y;
		}
		this.x = x;
		this.y = y;
	}

	@Override
	boolean frame() {
		t++;
		spr.setX(at(sx, x - sx));
		spr.setY(at(sy, y - sy));
		return t >= frames;
	}
}
