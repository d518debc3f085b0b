package syronor.kurocoma;

/**
 * 他のSpriteに追従するSprite (face parts, emotions, items, effects on a bust).
 * Every frame it takes the target's drawn position plus (dx, dy) and the target's alpha; it removes
 * itself once the target has been removed.
 */
public class FollowingSprite extends Sprite
{
	/** When set, visibility is copied from the target every frame. */
	public boolean followVisibility = false;
	private Sprite target;
	private double dx, dy;

	public FollowingSprite(double x, double y, Texture t, int priority, Sprite target)
	{
		this(x, y, t, priority, target, 0, 0);
	}

	public FollowingSprite(double x, double y, Texture t, int priority, Sprite target, int dx, int dy)
	{
		super(x, y, t, priority);
		this.target = target;
		this.dx = dx;
		this.dy = dy;
	}

	@Override
	public void internalFrame()
	{
		if (!target.isActive())
		{
			remove();
			return;
		}
		// The target's offsets too, so parts shake along with a quaking bust.
		x = target.x + target.offsetX + dx;
		y = target.y + target.offsetY + dy;
		if (getAlpha() != target.getAlpha())
		{
			setAlpha(target.getAlpha());
		}
		if (followVisibility)
		{
			visible = target.isVisible();
		}
		super.internalFrame();
	}
}
