package syronor.kurocoma.tween;

import syronor.kurocoma.Sprite;

/**
 * Angle from start by change, in degrees, like FadeTo.
 */
public class RotateTo extends Motion {
	private double start, change;

	public RotateTo(Sprite spr, double start, double change, int frames, Easing easing) {
		super(spr, frames, easing);
		this.start = start;
		this.change = change;
	}

	@Override
	boolean frame() {
		t++;
		double r = at(start, change) % 360;
		// The renderer only turns angles above 0, so -90 is drawn as 270.
		spr.rotate = (float) (r < 0 ? r + 360 : r);
		return t >= frames;
	}
}
