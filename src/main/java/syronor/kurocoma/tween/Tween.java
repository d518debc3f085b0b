package syronor.kurocoma.tween;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runs motions, one step per internalFrame. Everything here may be called on the GL thread and
 * must not throw.
 */
public class Tween {
	private CopyOnWriteArraySet<Motion> motions = new CopyOnWriteArraySet<Motion>();

	/**
	 * A motion without a sprite is dropped, so getSpr() never returns null.
	 */
	public void add(Motion m) {
		if (m == null || m.getSpr() == null) {
			return;
		}
		m.owner = this;
		motions.add(m);
	}

	void remove(Motion m) {
		motions.remove(m);
	}

	/**
	 * Drops every motion where it stands, without its final value.
	 */
	public void clearAll() {
		motions.clear();
	}

	public void internalFrame() {
		// Iterates a snapshot, so motions may end or be removed during the loop.
		for (Motion m : motions) {
			if (m.frame()) {
				m.remove();
			}
		}
	}

	/**
	 * The live set of motions (callers remove from it while iterating, which the set allows).
	 */
	public CopyOnWriteArraySet<Motion> getMotions() {
		return motions;
	}
}
