package syronor.kurocoma;

/**
 * ドラッグできるボタン。
 * ModelBase captures the topmost one hit on touch-down and feeds it the drag until the touch
 * ends. distanceY is previous minus current: positive when the finger moves up.
 */
public class DraggableSprite extends Button
{
	public DraggableSprite(double x, double y, Texture t, int priority)
	{
		super(x, y, t, priority);
	}

	public void onScroll(float distanceX, float distanceY)
	{
	}
}
