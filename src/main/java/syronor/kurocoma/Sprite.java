package syronor.kurocoma;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 画面に表示する画像1枚。
 * x, y is the top-left corner in the model's 960 x 640 layout; ViewController draws it at
 * x + offsetX, y + offsetY with the size width * scaleValueX by height * scaleValueY.
 * Anonymous subclasses use the enclosing model's names unqualified, so keep the member names
 * here few.
 */
public class Sprite extends GameObject
{
	public double x, y;
	public double vx, vy;
	public double initY;
	private double initX;
	public double offsetX, offsetY;
	public double scaleValueX = 1, scaleValueY = 1;
	public double hitScaleValueX = 1, hitScaleValueY = 1;
	public int width, height;
	public int priority;
	public float rotate;
	float xRotate, yRotate;
	public boolean visible = true;

	protected ModelBase parent;
	protected boolean isActive = false;
	protected int currentFrame = 0;

	private Texture texture;
	// Tint and alpha; colorBuffer holds them premultiplied for the 4 vertices.
	float red = 1, green = 1, blue = 1, alpha = 1;
	FloatBuffer colorBuffer;

	public Sprite(double x, double y, Texture t, int priority)
	{
		this.x = x;
		this.y = y;
		initX = x;
		initY = y;
		texture = t;
		if (t != null)
		{
			width = t.getWidth();
			height = t.getHeight();
		}
		this.priority = priority;
		// 16 floats x 4 bytes, native order for GL.
		ByteBuffer bb = ByteBuffer.allocateDirect(16 * 4);
		bb.order(ByteOrder.nativeOrder());
		colorBuffer = bb.asFloatBuffer();
		updateColor();
	}

	/**
	 * Called by ModelBase.add on every add (also the re-add of changePriority).
	 */
	public void onActivate(ModelBase model)
	{
		parent = model;
		isActive = true;
	}

	/**
	 * 毎フレーム(GLスレッド)
	 */
	public void internalFrame()
	{
		x += vx;
		y += vy;
		currentFrame++;
	}

	/**
	 * Removes this sprite from the model it was added to; does nothing when not added.
	 */
	public void remove()
	{
		if (parent != null)
		{
			parent.remove(this);
		}
		parent = null;
		isActive = false;
	}

	public boolean isActive()
	{
		return isActive;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public Texture getTexture()
	{
		return texture;
	}

	/**
	 * Replaces the image, keeping width and height.
	 */
	public void setTexture(Texture t)
	{
		texture = t;
	}

	/**
	 * Replaces the image and takes its size.
	 */
	public void setTextureAuto(Texture t)
	{
		texture = t;
		if (t != null)
		{
			width = t.getWidth();
			height = t.getHeight();
		}
	}

	/**
	 * Stored as given (callers test getAlpha() < 0); clamped only for drawing.
	 */
	public void setAlpha(float alpha)
	{
		this.alpha = alpha;
		updateColor();
	}

	public float getAlpha()
	{
		return alpha;
	}

	/**
	 * Tint in 0..1, keeping the alpha.
	 */
	public void setColor(float r, float g, float b)
	{
		red = r;
		green = g;
		blue = b;
		updateColor();
	}

	public void setColor(float r, float g, float b, float a)
	{
		alpha = a;
		setColor(r, g, b);
	}

	public void setScaleValueX(double scale)
	{
		scaleValueX = scale;
	}

	public void setScaleValueY(double scale)
	{
		scaleValueY = scale;
	}

	/**
	 * Hit box is x..x+width*hitScaleValueX, y..y+height*hitScaleValueY (offsets and draw scale
	 * are not part of it).
	 */
	public boolean hitCheckPoint(int px, int py)
	{
		return x <= px && px <= x + width * hitScaleValueX
				&& y <= py && py <= y + height * hitScaleValueY;
	}

	public void setX(double x)
	{
		this.x = x;
	}

	public void setY(double y)
	{
		this.y = y;
	}

	public void setInitY(double y)
	{
		initY = y;
	}

	public void restoreInitialPoint()
	{
		x = initX;
		y = initY;
	}

	// Absolute puts, so the GL thread always reads from position 0.
	private void updateColor()
	{
		float a = Math.max(0, Math.min(1, alpha));
		for (int i = 0; i < 4; i++)
		{
			colorBuffer.put(i * 4, red * a);
			colorBuffer.put(i * 4 + 1, green * a);
			colorBuffer.put(i * 4 + 2, blue * a);
			colorBuffer.put(i * 4 + 3, a);
		}
	}
}
