package syronor.kurocoma.tween;

import syronor.kurocoma.Sprite;

/**
 * Endless sway of a bust on its draw offsets (so it does not fight MoveTo over x/y): vector 0
 * sideways, 1 up and down, otherwise both; speed in degrees of the wave per frame; velocity the
 * amplitude in pixels. The type is kept for the script but not used.
 */
public class Quake extends Motion {
	private int vector, speed, velocity;

	public Quake(Sprite spr, int type, int vector, int speed, int velocity) {
		super(spr);
		this.vector = vector;
		this.speed = speed;
		this.velocity = velocity;
	}

	@Override
	boolean frame() {
		t++;
		double d = velocity * Math.sin(Math.toRadians((double) t * speed));
		if (vector != 1) {
			spr.offsetX = d;
		}
		if (vector != 0) {
			spr.offsetY = d;
		}
		return false;
	}
}
