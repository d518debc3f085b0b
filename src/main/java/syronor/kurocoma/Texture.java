/*
 * Wraps an OpenGL ES 1.0 texture whose upload runs later on the GL thread. Each constructor fills
 * in sizes and queues a Runnable: TextureLoader decodes or takes a bitmap and calls
 * restoreTexture, and TextureCreator points at a region of another texture. restoreTexture pads
 * the image to power-of-two sides, uploads it and sets endX/endY to the part holding real pixels.
 * createBuffer then turns startX..endX and startY..endY into the texture coordinates that drawing
 * reads. isActive turns true only after the queued work ran, and finalize hands non-shared
 * textures to Resource.addDestroyTexture.
 */
package syronor.kurocoma;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import syronor.kurocoma.object.SaveData;

public class Texture
{
	public int textureId;
	/**
	 * Maximum Java heap in megabytes, read once on the first restoreTexture call.
	 */
	private long dalvikHeap=0;				// ダルビックヒープ

	/**
	 * Set true on the GL thread once the queued loader or creator has run, and false in finalize.
	 */
	public boolean isActive;

	int height;
	int width;

	/**
	 * Power-of-two sides of the GL texture; width and height keep the real image size.
	 */
	int roundWidth;
	int roundHeight;
	/**
	 * Texture-space bounds in 0..1 of the padded texture that createBuffer turns into corner
	 * coordinates.
	 */
	float startX=0, startY=0, endX=1, endY=1;

	/**
	 * True for regions cut from another texture; they reuse its textureId, so finalize must not
	 * release it.
	 */
	boolean shared=false;

	/* テクスチャーを分割した数 */
	int splitX, splitY;
	protected Texture(){}

	/**
	 * テクスチャを生成します。
	 * 既存のテクスチャーからの切り出しです。(OpenGL固有)
	 *
	 * @param refTex
	 *            切り出し元のテクスチャー
	 * @param x
	 *            抽出する開始位置(x)
	 * @param y
	 *            抽出する開始位置(y)
	 * @param width
	 *            抽出する幅
	 * @param height
	 *            抽出する高さ
	 * @param controller
	 *            OpenGL命令を発行するコントローラー。ViewControllerを渡すこと。
	 */
	public Texture(Texture refTex, float x, float y, float width, float height, ViewController controller) {
		this();
		this.width = (int) width;
		this.height = (int) height;

		// Coordinates are taken from refTex's roundWidth/roundHeight only when the event runs.
		controller.queueEvent(new TextureCreator(refTex,x,y,width,height));
	}

	public Texture(Bitmap tex,GLSurfaceView view,boolean dontUseThis) {
	}

	public Texture(Bitmap tex,GLSurfaceView view) {
		this();
		// The loader recycles this bitmap after uploading it, so callers must not draw it
		// afterwards.
		view.queueEvent(new TextureLoader(tex));

		width = tex.getWidth();
		height = tex.getHeight();

		roundWidth= roundup2(width);
		roundHeight= roundup2(height);
	}

	public Texture(String path,String ext,int width,int height,GLSurfaceView view) {
		this();
		// These width and height values are provisional; restoreTexture replaces them with the
		// decoded bitmap's size.
		view.queueEvent( new TextureLoader(path,ext));

		this.width=width;
		this.height=height;

		roundWidth= roundup2(width);
		roundHeight= roundup2(height);
	}


	final class TextureLoader implements Runnable{
		Bitmap bm;
		String path,ext;
		public TextureLoader(Bitmap tex) {
			bm=tex;
		}
		public TextureLoader(String path,String ext){
			this.path=path;
			this.ext=ext;
		}
		@Override
		public void run() {
			if(bm==null && path!=null){
				AssetManager assets = NovelGameActivity.getContext().getAssets();
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inPurgeable=true;
				try {
					InputStream is = assets.open(path+"."+ext);
					bm = BitmapFactory.decodeStream(is,new Rect(),op);
					is.close();
				} catch (IOException e) {
					NLog.printStackTrace(e);
				}
			}
			// restoreTexture draws bm into its own padded copy, so the source can be recycled
			// right after.
			restoreTexture(bm);
			isActive=true;
			bm.recycle();
		}
	}

	class TextureCreator implements Runnable{
		Texture t;
		float sx,sy,sw,sh;
		public TextureCreator(Texture refTex, float x, float y, float width,
				float height) {
			t=refTex;
			sx=x;
			sy=y;
			sw=width;
			sh=height;
		}

		@Override
		public void run() {
			textureId = t.textureId;
			isActive=true;
			// Example: sx=64, sw=128 on a parent with roundWidth 512 gives startX 0.125 and endX
			// 0.375.
			startX = sx / t.roundWidth;
			endX = (sx+sw) / t.roundWidth;
			startY = sy / t.roundHeight;
			endY = (sy+sh) / t.roundHeight;

			roundWidth = t.roundWidth;
			roundHeight = t.roundHeight;

			path = t.path;
			ext = t.ext;
			createBuffer();
			// Marked shared so that finalize leaves the parent's GL texture alone.
			shared=true;
		}

	}

	/**
	 * テクスチャーを復元します。
	 */
	synchronized public void restoreTexture(Bitmap tex){
		// Runs on the GL thread through TextureLoader.run, which is why it can use
		// Resource.getGLInstance directly.
		width = tex.getWidth();
		height = tex.getHeight();

		int[] texs = new int[1];
		if(dalvikHeap==0){
			dalvikHeap = Runtime.getRuntime().maxMemory()/1024/1024;
		}

		// ROUND
		roundWidth= roundup2(width);
		roundHeight= roundup2(height);

		// 低画質設定時はARGB_4444を使う
		Bitmap.Config c =Bitmap.Config.ARGB_8888;
		// ARGB_4444 halves the bytes per pixel of the padded upload.
		if(SaveData.lowTexture){
			c=Bitmap.Config.ARGB_4444;
		}
		Bitmap t=Bitmap.createBitmap(roundWidth,roundHeight,c);

		Canvas canvas = new Canvas(t);
		// The image sits at the top-left, so real pixels fill 0..endX by 0..endY and the rest is
		// padding.
		canvas.drawBitmap(tex, 0.0f,0.0f, null);

		// Example: width 300 pads to 512, so endX = 300/512 ≈ 0.586.
		endX = width*1f/roundWidth;
		endY = height*1f/roundHeight;
		// A zero side makes roundup2 return 0, and 0/0 would give NaN, so the bound is forced to
		// 0.
		if(width == 0) endX = 0;
		if(height == 0) endY = 0;

		GL10 gl = Resource.getGLInstance();
		gl.glGenTextures( 1, texs ,0 );
		// Binding the new name first makes texImage2D and the parameter calls apply to it.
		gl.glBindTexture( GL10.GL_TEXTURE_2D, texs[0] );

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, t, 0);
		t.recycle(); // Texture Load実行後、Bitmapは不要につきRecycle()

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// Clamping keeps edge sampling from wrapping round to the opposite side.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );

		textureId = texs[0];

		// Runs last because it reads the endX/endY just computed.
		createBuffer();
	}

	/**
	 * Creates a new GL texture of the padded size, fills it from a blank ARGB_8888 bitmap, then
	 * binds textureId again.
	 */
	public void drawFrameBuffer(Texture texture){
		GL10 gl = Resource.getGLInstance();

		int[] texs = new int[1];
		gl.glGenTextures( 1, texs ,0 );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, texs[0] );

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );

		Bitmap tex= Bitmap.createBitmap(roundWidth, roundHeight, Bitmap.Config.ARGB_8888);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tex, 0);
		tex.recycle();

		gl.glBindTexture(GL10.GL_TEXTURE_2D,textureId);
	}

	/**
	 * Eight floats for four corners, rebuilt by every createBuffer call.
	 */
	public FloatBuffer texcoordsBuffer;

	/**
	 * Corners in the order top-left, top-right, bottom-left, bottom-right of the image.
	 */
	public void createBuffer(){
		float[] a = new float[]{	0f + startX, 		0f + startY,
				1f*endX,        0f + startY,
				0f + startX,    1f*endY,
				1f*endX,        1f*endY };
		// 4 bytes per float times 8 floats; GL reads direct buffers, and these need native byte
		// order.
		ByteBuffer ibb = ByteBuffer.allocateDirect(4 * 8);
		ibb.order(ByteOrder.nativeOrder());
		texcoordsBuffer = ibb.asFloatBuffer();
		texcoordsBuffer.put(a);
		// Rewound so readers start from the first coordinate.
		texcoordsBuffer.position(0);
	}

	@Override
	protected void finalize() throws Throwable {
		try{
			if(!shared){
				Resource.addDestroyTexture(this);
				isActive=false;
			}
		}catch(Exception e){
			NLog.printStackTrace(e);
		}finally {
			super.finalize();
		}
	}

	public boolean isShared(){
		return shared;
	}

	public int getWidth(){return width;}
	public int getHeight(){return height;	}

	public String path=null,ext=null;
	void setPath(String path){
		this.path = path;
	}
	void setExt(String ext){
		this.ext = ext;
	}
	void setSplitX(int x){
		this.splitX = x;
	}
	void setSplitY(int y){
		this.splitY = y;
	}

	// 2のべき乗に切り上げる
	public static int roundup2(int input){
		// Smears the highest set bit down, then adds one: 300 → 299 → 511 → 512, while 256 → 255 →
		// 256 stays. Zero gives 0, and negatives return 0.
		if (input < 0) return 0;
		--input;
		input |= input>>1;
		input |= input>>2;
		input |= input>>4;
		input |= input>>8;
		return ( input|(input>>16) )+1;
	}
}
