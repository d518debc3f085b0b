package syronor.kurocoma.tween;

import syronor.kurocoma.Sprite;

/**
 * Alpha from start by change: FadeTo(s, 1, -1, ...) fades out to 0, (0, 1) fades in. The first
 * value is set on the first frame, not here, so a fade-in never shows alpha 0.
 */
public class FadeTo extends Motion {
	private double start, change;

	public FadeTo(Sprite spr, double start, double change, int frames, Easing easing) {
		super(spr, frames, easing);
		this.start = start;
		this.change = change;
	}

	@Override
	boolean frame() {
		t++;
		spr.setAlpha((float) Math.max(0, Math.min(1, at(start, change))));
		return t >= frames;
	}
}
