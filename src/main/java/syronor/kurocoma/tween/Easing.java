package syronor.kurocoma.tween;

/**
 * Easing curves (Penner style): t elapsed frames, b start value, c change, d duration in frames.
 */
public interface Easing {
	double ease(double t, double b, double c, double d);

	class Linear implements Easing {
		@Override
		public double ease(double t, double b, double c, double d) {
			return c * t / d + b;
		}
	}

	class EaseOutCubic implements Easing {
		@Override
		public double ease(double t, double b, double c, double d) {
			double p = t / d - 1;
			return c * (p * p * p + 1) + b;
		}
	}
}
