package syronor.kurocoma.tween;

import syronor.kurocoma.Sprite;

/**
 * One animation of one sprite. Constructors must not throw: they run in GL-thread tasks, and a
 * null sprite only makes Tween.add drop the motion.
 */
public abstract class Motion {
	protected Sprite spr;
	/** Frames run so far. */
	protected int t = 0;
	Tween owner;
	/** Length and curve of a motion that ends. */
	protected int frames;
	protected Easing easing;

	public Motion(Sprite spr) {
		this.spr = spr;
	}

	Motion(Sprite spr, int frames, Easing easing) {
		this.spr = spr;
		this.frames = frames;
		this.easing = easing;
	}

	/**
	 * The eased value at frame t; exactly start + change from the last frame on.
	 */
	double at(double start, double change) {
		return t >= frames ? start + change : easing.ease(t, start, change, frames);
	}

	public Sprite getSpr() {
		return spr;
	}

	/**
	 * Stops the motion and detaches it from its Tween.
	 */
	public void remove() {
		if (owner != null) {
			owner.remove(this);
			owner = null;
		}
	}

	/**
	 * Advances one frame; true when the motion has ended.
	 */
	abstract boolean frame();
}
