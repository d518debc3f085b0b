package syronor.kurocoma;

/**
 * 立ち絵。
 * Holds its face-colour and eyebrow overlays (FollowingSprites) and adds them to its own model;
 * remove() takes them along.
 */
public class BustSprite extends Sprite
{
	private FollowingSprite color;
	private FollowingSprite brow;

	public BustSprite(double x, double y, Texture t, int priority)
	{
		super(x, y, t, priority);
	}

	/**
	 * 顔色: replaces the current colour overlay.
	 */
	public void setColor(FollowingSprite overlay)
	{
		removeColor();
		color = attach(overlay);
	}

	public void removeColor()
	{
		if (color != null)
		{
			color.remove();
			color = null;
		}
	}

	/**
	 * 眉: replaces the current eyebrow overlay.
	 */
	public void setBrow(FollowingSprite overlay)
	{
		if (brow != null)
		{
			brow.remove();
		}
		brow = attach(overlay);
	}

	public void setScaleXY(double scale)
	{
		scaleValueX = scale;
		scaleValueY = scale;
		if (color != null)
		{
			color.scaleValueX = scale;
			color.scaleValueY = scale;
		}
		if (brow != null)
		{
			brow.scaleValueX = scale;
			brow.scaleValueY = scale;
		}
	}

	@Override
	public void remove()
	{
		removeColor();
		if (brow != null)
		{
			brow.remove();
			brow = null;
		}
		super.remove();
	}

	// The overlay takes the bust's scale and goes into the bust's model.
	private FollowingSprite attach(FollowingSprite overlay)
	{
		overlay.scaleValueX = scaleValueX;
		overlay.scaleValueY = scaleValueY;
		if (parent != null)
		{
			parent.add(overlay);
		}
		return overlay;
	}
}
