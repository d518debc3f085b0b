package syronor.kurocoma;

/**
 * タッチできるSprite。
 * ModelBase calls onPressed on touch-down, onClicked on a tap, onReleased on touch-up over it,
 * and onCanceled on every touch-up (hit or not). Disabled buttons get only onCanceled.
 */
public class Button extends Sprite
{
	/** A hit on this button is not passed to lower buttons or lower models. */
	public boolean breakable = false;
	private boolean enabled = true;
	private Texture normalImage;
	private Texture pressedImage;

	public Button(double x, double y, Texture t, int priority)
	{
		super(x, y, t, priority);
		normalImage = t;
	}

	/**
	 * Wraps an existing sprite (e.g. a text sprite): same place, image, size and colour.
	 */
	public Button(Sprite s)
	{
		this(s.x, s.y, s.getTexture(), s.priority);
		width = s.width;
		height = s.height;
		setColor(s.red, s.green, s.blue, s.alpha);
	}

	public void onPressed()
	{
		if (pressedImage != null)
		{
			setTexture(pressedImage);
		}
	}

	public void onReleased()
	{
		if (pressedImage != null)
		{
			setTexture(normalImage);
		}
	}

	/**
	 * Only undoes the pressed image; buttons without one keep whatever texture they set.
	 */
	public void onCanceled()
	{
		if (pressedImage != null)
		{
			setTexture(normalImage);
		}
	}

	public void onClicked()
	{
	}

	/**
	 * 決定キー: acts as a tap would.
	 */
	public void onCenterKey()
	{
		if (!enabled)
		{
			return;
		}
		onPressed();
		onClicked();
		onReleased();
		onCanceled();
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setPressedImage(Texture t)
	{
		pressedImage = t;
	}

	public void setNormalImage(Texture t)
	{
		normalImage = t;
	}

	public Texture getNormalImage()
	{
		return normalImage;
	}

	public Texture getPressedImage()
	{
		return pressedImage;
	}
}
