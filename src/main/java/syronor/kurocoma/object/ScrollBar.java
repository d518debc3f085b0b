package syronor.kurocoma.object;

import syronor.kurocoma.DraggableSprite;
import syronor.kurocoma.Resource;
import syronor.kurocoma.Texture;

/**
 * Scroll bar knob that runs down a track of the given length from (x, y). scroll(rate) places it,
 * 0 at the top and 1 at the bottom; when made draggable, dragging it moves it and tells the
 * target the new rate.
 */
public class ScrollBar extends DraggableSprite {
	/**
	 * What a scroll bar moves: rate 0 is the top, 1 the bottom.
	 */
	public interface Scrollable {
		void scroll(double rate);
	}

	private double top;
	private int length;
	private Scrollable target;
	private boolean draggable;

	/**
	 * a and b (the callers pass -1/0 and the content's extent) are not used: the knob keeps the
	 * size of its image.
	 */
	public ScrollBar(double x, double y, int a, int length, Texture tex, int priority,
			Scrollable target, boolean draggable, int b) {
		super(x, y, tex != null ? tex : Resource.texture("x08"), priority);
		top = y;
		this.length = length;
		this.target = target;
		this.draggable = draggable;
	}

	/**
	 * Places the knob; the rate is held to 0..1, and NaN or an infinity (0/0 from a window that
	 * does not scroll) counts as 0.
	 */
	public void scroll(double rate) {
		if (Double.isNaN(rate) || Double.isInfinite(rate)) {
			rate = 0;
		}
		rate = Math.max(0, Math.min(1, rate));
		y = top + rate * range();
	}

	@Override
	public void onScroll(float distanceX, float distanceY) {
		if (!draggable || range() <= 0) {
			return;
		}
		// distanceY is positive when the finger moves up.
		scroll((y - distanceY - top) / range());
		if (target != null) {
			target.scroll((y - top) / range());
		}
	}

	private double range() {
		return Math.max(0, length - height);
	}
}
