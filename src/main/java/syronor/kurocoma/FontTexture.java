package syronor.kurocoma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * 文字列を描いたテクスチャ。
 * Empty until its TextureLoader has run on the GL thread (isActive stays false until then).
 */
public class FontTexture extends Texture
{
	/** The paint the text was drawn with (set by Resource.textSprite only). */
	Paint usedPaint;

	public FontTexture()
	{
		super();
	}

	public Paint getUsedPaint()
	{
		return usedPaint;
	}

	/**
	 * Draws the lines into a bitmap and uploads it. Runs on the GL thread through queueEvent, so
	 * it must never throw: an exception there ends the GL thread.
	 */
	class TextureLoader implements Runnable
	{
		String[] lines;
		int w, h;
		Paint paint;
		ArrayList<Float> startX;

		TextureLoader(String[] lines, int width, int height, Paint paint, ArrayList<Float> startX)
		{
			this.lines = lines;
			this.w = width;
			this.h = height;
			this.paint = paint;
			this.startX = startX;
		}

		@Override
		public void run()
		{
			try
			{
				// Empty text measures 0 wide; a bitmap needs at least 1 x 1.
				Bitmap bm = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bm);
				Paint.FontMetrics fm = paint.getFontMetrics();
				float lh = fm.bottom - fm.top;
				for (int i = 0; i < lines.length; i++)
				{
					float sx = (startX == null) ? 0 : startX.get(i);
					canvas.drawText(lines[i], sx, i * lh - fm.top, paint);
				}
				restoreTexture(bm);
				isActive = true;
				bm.recycle();
			}
			catch (Exception e)
			{
				NLog.printStackTrace(e);
			}
		}
	}
}
