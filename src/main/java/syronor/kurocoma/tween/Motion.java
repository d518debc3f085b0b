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

	public Motion(Sprite spr) {
		this.spr = spr;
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
