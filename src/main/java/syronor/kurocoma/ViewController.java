/*
 * Runs the game as an OpenGL ES 1.x view that draws a chain of scene models at about 30 frames per
 * second and routes touch, gesture and key input to them. The current model and the models reached
 * through getNextModel are drawn sprite by sprite each frame and receive events; touches go from
 * the last model in the chain back to the first. A scene change request only sets changeSceneWait
 * and the pending model, and onDrawFrame swaps models halfway through a 30-frame fade, blocking
 * input until the countdown ends. A history list allows returning to an earlier scene, and tasks
 * queued with addTask run on the render thread once per frame. Screenshots are downscaled and
 * saved as JPEG, and an opening video can be played over the GL surface.
 */
package syronor.kurocoma;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import syronor.kurocoma.model.SplashModel;
import syronor.kurocoma.model.TitleModel;

public class ViewController extends GLSurfaceView implements GestureDetector.OnGestureListener, GLSurfaceView.Renderer {

	// 全画面描画用の頂点座標。
	static final float squareVertices[] = { -1.0f, -1.0f,
			1.0f, -1.0f, -1.0f,
			1.0f, 1.0f,
			1.0f
	};
	// シーン履歴。
	private LinkedList<ModelBase> sceneHistory;
	// 次のモデル。場面全体。
	private ModelBase nextModel;
	// 現在のモデル
	private ModelBase model;
	/**
	 * Last surface size in physical pixels, set in onSurfaceChanged and used by screenLeft,
	 * screenRight and screenshots.
	 */
	protected int displayWidth;
	protected int displayHeight;
	/**
	 * Minimum maximum heap in megabytes; onSurfaceCreated shows a warning dialog below it.
	 */
	public static final long MINIMUM_HEAP = 24;
	// フレーム時間制御用。
	private static final long ONE_SEC_TO_NANO = TimeUnit.SECONDS.toNanos(1L);
	// 最小スリープ時間。
	private static final long ONE_MILLI_TO_NANO = TimeUnit.MILLISECONDS
			.toNanos(1L);
	/**
	 * Design space is 1136 x 640, with the 960-wide play area centred so that 88 units of margin
	 * lie on each side.
	 */
	public static final int BASE_LENGTH = 640;
	public static final int SCREEN_HEIGHT = 640;
	public static final int SCREEN_WIDTH = 1136;
	public static final float GL_HEIGHT = 1.0f;

	// ASPECT_RATIO=GL_WIDTH;
	public static final float GL_WIDTH = 1.775f;

	// ASPECT_RATIO=SCREEN_WIDTH / SCREEN_HEIGHT;
	public static final float ASPECT_RATIO = 1.775f;

	static int count = 0;

	// 決定キーの連打防止用。
	private int centerkeyTime;

	private NovelGameActivity activity;
	private GestureDetector gestureDetector;

	// テクスチャーID。
	private int textureId;
	// カラー用R,G,B
	private float red;
	private float green;
	private float blue;
	// シーン切替時のフェード用スプライト
	public Sprite fadeSprite;
	
	/**
	 * GL handle saved on every drawn frame so that screenshot work queued with queueEvent can
	 * reach it.
	 */
	private GL10 gl;

	/**
	 * Physical pixels per design unit, together with drawOffsetX and drawOffsetY which centre the
	 * viewport; all three are set in onSurfaceChanged.
	 */
	protected float scale = 1;
	private float drawOffsetX = 0.0f;
	private float drawOffsetY = 0.0f;
	private float touchOffsetX = 0.0f;
	private float touchOffsetY = 0.0f;
	public WebView webview = null;

	/**
	 * 静的なリスナキー
	 */
	private KeyAdapter staticKeyAdapter;

	/**
	 * シーンをまたがるメソッド発火を禁止する。
	 */
	private int pressTime;
	private int releaseTime;
	private int clickTime;

	/**
	 * モデルの変更中は操作を受け付けない。
	 */
	private int changeSceneWait;
	/**
	 * Input lockouts in frames: at 30 fps, TAP_WAIT of 6 blocks repeat taps for about 200 ms, and
	 * a full transition lasts TRANS_TIME * 2 = 30 frames, about one second.
	 */
	private static final int TAP_WAIT = 6;
	private static final int TRANS_TIME = 15;
	/**
	 * Planned start of the current frame; onDrawFrame pushes it forward by the sleep it chose, so
	 * the next frame measures its time from the planned wake-up.
	 */
	long startTime = System.nanoTime();
	long elapsedTime;
	long sleepTime;
	/**
	 * Target frame length in nanoseconds: 1,000,000,000 / 30 gives 33,333,333.
	 */
	long oneCycle = (long) Math.floor(ONE_SEC_TO_NANO / (double) 30);
	private long fpsCount = 0;
	private boolean returnScene = false;
	public boolean keyOperate = true;
	public boolean touchOperate = true;
	/**
	 * Queued tasks run only while this is true.
	 */
	public volatile boolean taskSync = false;
	/**
	 * Copy-on-write list, so onDrawFrame can remove finished tasks while iterating and other
	 * threads can add tasks at the same time.
	 */
	private CopyOnWriteArrayList<SimpleTask> tasks = new CopyOnWriteArrayList<SimpleTask>();


	public ViewController(NovelGameActivity context) {

		super(context);
		// Starts the render thread, which calls onSurfaceCreated, onSurfaceChanged and then
		// onDrawFrame repeatedly.
		setRenderer(this); // 描画を開始
		sceneHistory = new LinkedList<ModelBase>();
		this.activity = context;
		gestureDetector = new GestureDetector(
				this.activity.getApplicationContext(), this);
		staticKeyAdapter = new KeyAdapter();
		taskSync = true;
	}

	/**
	 * Does the actual swap: destroys the old model, activates nextModel, and records it in the
	 * history only when it is not already there, so returning to an earlier scene does not add a
	 * duplicate entry.
	 */
	private synchronized void changeSceneNow() {
		model.onDestroy();
		model = nextModel;
		model.onActivate();
		if (!sceneHistory.contains(nextModel)) {
			sceneHistory.add(nextModel);
		}
		if (Koukoku.isDebug(activity)) {
			NLog.d("changeSceneNow", nextModel.toString());
		}
		nextModel = null;
	}

	/**
	 * Requests made while a transition is running (changeSceneWait > 0) are ignored. Otherwise the
	 * swap is left to onDrawFrame when the counter reaches TRANS_TIME; immediate swaps now and
	 * sets the counter to -1, so no fade step runs and input is accepted at once.
	 */
	public synchronized void changeScene(ModelBase e, boolean immediate) {
		if (changeSceneWait > 0) {
			return;
		}
		changeSceneWait = TRANS_TIME * 2;
		nextModel = e;
		returnScene = false;
		if (immediate) {
			changeSceneNow();
			changeSceneWait = -1;
		}
	}

	public synchronized void changeScene(ModelBase e) {
		changeScene(e, false);
		// A dropped request leaves a pending return as it is.
		if (nextModel == e) returnScene = false;
	}

	
	private synchronized void returnSceneNow() {
		model.onDestroy();
		if (sceneHistory.size() >= 1) {
			// Drops the current scene from the end of the history and reactivates the entry that
			// is then last. With nothing before it, the current scene stays and is reactivated.
			if (sceneHistory.size() >= 2) sceneHistory.removeLast();
			model = sceneHistory.getLast();
			model.onActivate();
		}
		if (Koukoku.isDebug(activity)) {
			NLog.d("ReturnSceneNow", sceneHistory.toString());
		}
	}

	
	/**
	 * Only marks a pending pop; onDrawFrame calls returnSceneNow when the countdown reaches
	 * TRANS_TIME. Repeated calls while a return is pending do nothing, and this method does not
	 * check changeSceneWait.
	 */
	public synchronized void returnScene() {
		if (returnScene == false) {
			changeSceneWait = TRANS_TIME * 2;
			returnScene = true;
			if (Koukoku.isDebug(activity)) {
				NLog.d("ReturnScene", sceneHistory.toString());
			}
		}
	}

	/**
	 * シーンをクリア
	 */
	public synchronized void clearScene() {
		// Resets the history so that the current model becomes the only entry, the one a later
		// return would fall back to.
		sceneHistory.clear();
		// 今までの流れにかかわらず、現在のモデルは再活性化されるのでリストに追加
		sceneHistory.add(model);
		Resource.clearCache();//キャッシュクリア
		System.gc();//GClaunch.
		NLog.d("ViewController","シーン履歴をクリアします");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
				
		// Touches are dropped while touch is disabled or a transition is running; returning false
		// here lets the view ignore the rest of the gesture.
		if (touchOperate == false) {
			return false;
		}
		if (changeSceneWait > 0) {
			return false;
		}
		boolean result = false;
		try {
			// The gesture detector sees the event first, so onSingleTapUp, onScroll and onFling
			// can fire even when the press and release lockouts below reject it.
			this.gestureDetector.onTouchEvent(event);
			PointF point = displayToScreen(event.getX(), event.getY());
			ModelBase e = model;
			if (e == null) {
				return true;
			}
			// 最前面のモデルから順にイベントを渡す。
			CopyOnWriteArrayList<ModelBase> list = new CopyOnWriteArrayList<ModelBase>();
			// Collects the chain from the current model onward; the loops below walk it from the
			// end, stopping when a handler returns false or the model is marked breakable.
			do {
				list.add(e);
			} while ((e = e.getNextModel()) != null);
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP) {
				if (releaseTime > 0) {
					return false;
				}
				for (int i = list.size() - 1; i >= 0; i--) {
					result = list.get(i).onReleased(point.x, point.y);
					if (!result || list.get(i).breakable) {
						break;
					}
				}
				// Each accepted release or press locks further ones for TAP_WAIT frames;
				// onDrawFrame counts the lock down.
				releaseTime = TAP_WAIT;
			} else if (action == MotionEvent.ACTION_DOWN) {
				if (pressTime > 0) {
					return false;
				}
				for (int i = list.size() - 1; i >= 0; i--) {
					result = list.get(i).onPressed(point.x, point.y);
					if (!result || list.get(i).breakable) {
						break;
					}
				}
				pressTime = TAP_WAIT;
			}
		} catch (Exception exc) {
			NLog.printStackTrace(exc);
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (touchOperate == false) {
			return false;
		}
		if (changeSceneWait > 0) {
			return false;
		}
		if (e1 == null || e2 == null) {
			return true;
		}
		ModelBase e = model;
		if (e == null) {
			return true;
		}
			do {
				PointF point = displayToScreen(e2.getX(), e2.getY());
				e.onScroll(e1.getX(), e1.getY(), e2.getX(), e2.getY(),
						distanceX / this.scale, distanceY
								/ this.scale, point.x, point.y);
				if (e.getNextModel() == null) {
					break;
				}
				e = e.getNextModel();
			} while (e != null);

		return false;
	}

	// 物理的な画面の座標から現在のスプライトが置かれている座標系に変換する。
	public PointF displayToScreen(float x, float y) {
		// Converts to design units, then subtracts the 88-unit side margin so that x is relative
		// to the 960-wide play area. Example: with scale 1.5 and drawOffsetX 0, x = 300 gives 200
		// - 88 = 112.
		return new PointF((x - this.drawOffsetX) / this.scale
				- ((SCREEN_WIDTH - 960) / 2), (y - this.drawOffsetY)
				/ this.scale);
	}

	public float screenLeft() {
		float screen_ratio = (float) displayWidth / (float) displayHeight;
		// Left edge of the visible area in play-area units. For a 16:9-like ratio of 1.775: (1.775
		// - 1.5) * 640 / 2 = 88, so the result is -88; at a ratio of 1.5 it is 0.
		return (float) (-(((screen_ratio) - 1.5) * 640) / 2);
	}

	public float screenRight() {
		float screen_ratio = (float) displayWidth / (float) displayHeight;
		// Right edge, mirroring screenLeft: at ratio 1.775 it is 88 + 960 = 1048.
		return (float) (((((screen_ratio - 1.5) * 640)) / 2) + 960);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (changeSceneWait > 0) {
			return false;
		}
		ModelBase e = model;
		ModelBase.Dir dir = ModelBase.Dir.NEUTRAL;
		// A fling counts only past 960 px/s. The vertical checks come last and override the
		// horizontal one only when |vy| > |vx|: vx = 1200 and vy = -1500 first gives RIGHT, then
		// UP.
		if (velocityX > 960) {
			dir = ModelBase.Dir.RIGHT;
		}
		if (velocityX < -960) {
			dir = ModelBase.Dir.LEFT;
		}
		if (velocityY > 960 && Math.abs(velocityX) < Math.abs(velocityY)) {
			dir = ModelBase.Dir.DOWN;
		}
		if (velocityY < -960 && Math.abs(velocityX) < Math.abs(velocityY)) {
			dir = ModelBase.Dir.UP;
		}
		do {
			e.onFling(dir);
			if (e.getNextModel() == null) {
				break;
			}
		} while ((e = e.getNextModel()) != null);
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		try {
			if (clickTime > 0) {
				return false;
			}
			if (changeSceneWait > 0) {
				return false;
			}
			if (touchOperate == false) {
				return false;
			}
			boolean result = false;
			ModelBase me = model;
			PointF point = displayToScreen(e.getX(), e.getY());
			CopyOnWriteArrayList<ModelBase> list = new CopyOnWriteArrayList<ModelBase>();
			do {
				list.add(me);
			} while ((me = me.getNextModel()) != null);
			// Same front-to-back dispatch as onTouchEvent, with its own clickTime lockout.
			for (int i = list.size() - 1; i >= 0; i--) {
				result = list.get(i).onClicked(point.x, point.y);
				if (!result || list.get(i).breakable) {
					break;
				}
			}
			clickTime = TAP_WAIT;
		} catch (Exception exc) {
			NLog.printStackTrace(exc);
		}
		return false;
	}

	/**
	 *　backキー
	 */
	public void onBackKey() {
		if (changeSceneWait > 0) {
			return;
		}
		ModelBase me = model;
		do {
			me.onBackKey();
		} while ((me = me.getNextModel()) != null);
	}

	/**
	 *　メニューキー
	 */
	public void onMenuKey() {
		if (changeSceneWait > 0) {
			return;
		}
		if (keyOperate) {
			ModelBase me = model;
			do {
				me.onMenuKey();
			} while ((me = me.getNextModel()) != null);
		}
	}

	/**
	 *　方向キー
	 */
	public void onArrowKey(IArrowKeyListener.Direction dir) {
		if (changeSceneWait > 0) {
			return;
		}
		// 常に発火
		staticKeyAdapter.onArrowKey(dir);
		// オミットできる分
		if (keyOperate) {
			ModelBase me = model;
			do {
				me.onArrowKey(dir);
			} while ((me = me.getNextModel()) != null);
		}
	}

	/**
	 *　決定キー
	 */
	public void onCenterKey() {
		// The centre key also dismisses the opening video, which then moves to the title scene,
		// before the usual key handling.
		if (video != null) {
			removeVideoView();
		}
		if (centerkeyTime > 0) {
			return;
		}
		if (changeSceneWait > 0) {
			return;
		}
		// The static adapter gets the key even when keyOperate is false, while the model chain and
		// the repeat lockout apply only when it is true.
		staticKeyAdapter.onCenterKey();
		// オミットできる分
		if (keyOperate) {
			ModelBase me = model;
			do {
				me.onCenterKey();
			} while ((me = me.getNextModel()) != null);
			centerkeyTime = TAP_WAIT;
		}
	}

	/**
	 *　カメラキー
	 */
	public void onCameraKey() {
		if (changeSceneWait > 0) {
			return;
		}
		if (keyOperate) {
			ModelBase me = model;
			do {
				me.onCameraKey();
			} while ((me = me.getNextModel()) != null);
		}
	}

	public KeyAdapter getStaticKeyAdapter() {
		return this.staticKeyAdapter;
	}

	public void onPurchaseStateChanged() {
		ModelBase me = model;
		do {
			me.onPurchaseStateChanged();
		} while ((me = me.getNextModel()) != null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ModelBase me = model;
		if (me == null) {
			return;
		}
		do {
			me.onWindowFocusChanged(hasFocus);
		} while ((me = me.getNextModel()) != null);
		// The video follows window focus: it is paused when focus is lost and restarted when focus
		// returns.
		if (!hasFocus && video != null) {
			video.pause();
		}
		if (hasFocus && video != null) {
			video.start();
		}

	}

	/**
	 * GLサーフェス作成時の初期化。最初のシーンの生成と端末の対応チェックを行う。
	 */
	@Override
	public void onSurfaceCreated(final GL10 gl, EGLConfig config) {
		// resume時に同じGLCONTEXTかどうかを一応確認。
		if (Resource.getGLInstance() != gl) {
			// A new GL context has lost every texture, so the instance is swapped and the textures
			// are reloaded before anything is drawn.
			Resource.setGLInstance(gl, this);
			Resource.restoreTexture();
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Only the first surface creation builds the splash scene; on later surface recreations
		// the existing model chain is kept.
		if (model == null) {
			model = new SplashModel(activity.getApplicationContext(), this);
			sceneHistory.add(model);
			model.onActivate();
		}
		// 可能な最大テクスチャーサイズを求める固定処理。
		int[] temp = new int[1];
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, temp, 0);
		NLog.i("onSurfaceCreated","Max Size:" + temp[0]);
		maxTextureSize = temp[0];
		// A full-width texture needs more than 1136 pixels, so devices whose maximum texture size
		// is 1136 or less get an unsupported warning.
		if (maxTextureSize <= SCREEN_WIDTH) {
			NovelGameActivity
					.showDialog("お使いの端末は非対応です(GL_MAX_TEXTURE_SIZE)");
		}
		long maxHeapMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		if (maxHeapMb < MINIMUM_HEAP) {
			NovelGameActivity.showDialog("お使いの端末は非対応です(HEAP_SIZE)");
		}
	}

	@Override
	public void onSurfaceChanged(final GL10 gl, final int width,
			final int height) {
		float screen_ratio = (float) width / height;
		// Wider than 1136:640: fit the height and centre horizontally. Example: 1920x1080 gives
		// scale 1080 / 640 = 1.6875 and drawOffsetX = (int)(1920 - 1917) / 2 = 1.
		if (screen_ratio > (float) SCREEN_WIDTH / SCREEN_HEIGHT) {
			this.scale = ((float) height / BASE_LENGTH);
			this.drawOffsetX = ((int) (width - SCREEN_WIDTH * this.scale) / 2);
			this.drawOffsetY = 0;
		} else if (screen_ratio < 1.50) {
			// Narrower than 3:2: fit the 960-wide play area to the width, centre it vertically,
			// and let the negative x offset crop the margins. Example: 1024x768 gives scale
			// 1.0667, drawOffsetY 42 and drawOffsetX -93.
			this.scale = ((float) width / (BASE_LENGTH + 320));
			this.drawOffsetY = ((int) (height - BASE_LENGTH * this.scale) / 2);
			this.drawOffsetX = ((int) (width - SCREEN_WIDTH * this.scale) / 2);
		} else {
			// From 3:2 up to 1136:640: fit the height; drawOffsetX is zero or negative, so part of
			// the side margins falls off-screen. Example: 960x640 gives scale 1 and drawOffsetX
			// -88.
			this.scale = ((float) height / BASE_LENGTH);
			this.drawOffsetX = ((int) (width - SCREEN_WIDTH * this.scale) / 2);
			this.drawOffsetY = 0;
		}
		displayWidth = width;
		displayHeight = height;
		// Offsets are subtracted on both sides, so with a negative offset the viewport grows
		// beyond the surface and stays centred, e.g. 1024 + 186 = 1210 wide.
		gl.glViewport(
				(int) this.drawOffsetX,
				(int) this.drawOffsetY,
				width - (int) this.drawOffsetX * 2,
				height - (int) this.drawOffsetY
						* 2);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// A projection of ±1.775 by ±1 matches the 1136:640 design space, so each GL unit equals
		// 320 design units on both axes.
		gl.glOrthof(-ASPECT_RATIO, ASPECT_RATIO, -GL_HEIGHT, GL_HEIGHT, -1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);// テクスチャ座標配列を使用
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);// 頂点座標配列を使用
			// これresume時に同じGLCONTEXTかどうかを一応確認。
			if (Resource.getGLInstance() != gl) {
					Resource.setGLInstance(gl, this);
			}
		// 画像全体描画用フローティング頂点バッファ作成
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(squareVertices.length * 4);
		// Direct buffers in native byte order are required for GL client arrays. This full-screen
		// quad stays bound as the vertex pointer for every later draw.
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
		floatBuffer.put(squareVertices);
		floatBuffer.position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floatBuffer);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		// The blend function ONE / ONE_MINUS_SRC_ALPHA expects textures with premultiplied alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);

	}

	/*
	 * 端末の最大テクスチャサイズ。
	 */
	public static int maxTextureSize;

	@Override
	public void onResume() {
		Resource.restoreTexture();
		super.onResume();
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		this.gl = gl;
		try {
			// A paused frame returns at once, skipping the lockout counters, tasks, texture
			// cleanup and the frame-rate sleep.
			if(pauseDraw){
				return;
			}
			gl.glClearColor(red, green, blue, 1.00f);// 背景色を設定
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);// ディスプレイをきれいにする。
			ModelBase model_inner = this.model;
			do {
				model_inner.internalFrame();
		    // Each model advances one frame before its visible, textured sprites are drawn in list
		    // order, so later sprites and later models cover earlier ones.
		    for (Sprite e : model_inner.getChildren()) {
		    	if (e.isVisible() && e.getTexture()!=null && pauseDraw==false){
		    		putSprite(gl, e,model_inner);
		    	}
			}
			if(model_inner.getNextModel()==null){
				break;//ループ脱出
			}else{
				model_inner = model_inner.getNextModel();	
			}
			} while (model_inner != null);
			if (fadeSprite != null) {
				if (changeSceneWait > TRANS_TIME) {
					// The transition lasts TRANS_TIME * 2 = 30 frames. While changeSceneWait runs
					// 30..16 the fade sprite fades in with alpha (30 - w) / 15 (w = 20 gives
					// about 0.67). At exactly 15 the model is swapped, with returnScene choosing
					// pop or push. From 14 down to 0 it fades out with alpha w / 15.
					fadeSprite.setAlpha((TRANS_TIME * 2F - changeSceneWait) / TRANS_TIME);
				} else if (changeSceneWait == TRANS_TIME && returnScene==false) {
					changeSceneNow();
				} else if (changeSceneWait == TRANS_TIME && returnScene==true){
					returnSceneNow();
				}else if (changeSceneWait < TRANS_TIME && changeSceneWait >= 0) {
					fadeSprite.setAlpha((float) this.changeSceneWait / TRANS_TIME);
				}
			    	if (fadeSprite.isVisible() && fadeSprite.getTexture()!=null && pauseDraw==false){
			    		putSprite(gl, fadeSprite,model);
			    	}
				// The countdown, and so the scene swap, only advances while fadeSprite is set. Every
				// input gate checks changeSceneWait > 0, so input stays blocked until the counter
				// falls to 0 or below.
				changeSceneWait--;
			}
			// Lockouts count down once per drawn frame and go negative; each gate only tests for >
			// 0.
			pressTime--;
			releaseTime--;
			clickTime--;
			centerkeyTime--;
			// A task runs and then loses one from its count; a task created with a count of 0 or 1
			// runs exactly once.
			if(taskSync){
				for (SimpleTask e : tasks) {
					e.run(e.self);
					e.taskCount--;
					if(e.taskCount<=0){
						tasks.remove(e);
					}
				}
			}
			// Deletes the GL textures queued for destruction; this has to happen here because only
			// the render thread holds the GL context.
			for(Texture res: Resource.getInstance(this.getContext()).getDestroyTexture()){
				synchronized (res) {
					gl.glDeleteTextures(1, new int[]{ res.textureId},0);
					Resource.getInstance(getContext()).getDestroyTexture().remove(res);
				}
			}
		} catch (Exception e) {
			NLog.printStackTrace(e);
		}
		fpsCount++;
		if(fpsCount>30){
			fpsCount = 0;
		}
		// Sleeps away the rest of the 33.3 ms frame, but for at least 1 ms. Example: 10 ms of work
		// gives a sleep of 23.3 ms, truncated to 23 ms by the millisecond conversion.
		elapsedTime = System.nanoTime() - startTime;
		sleepTime = oneCycle - elapsedTime;
		if (sleepTime < ONE_MILLI_TO_NANO) {
			sleepTime = ONE_MILLI_TO_NANO;
		}
		startTime = System.nanoTime() + sleepTime;
		try {
			Thread.sleep(sleepTime / 1000 / 1000);
		} catch (InterruptedException e) {
			NLog.printStackTrace(e);
		}
	}

	/**
	 * Draws one sprite as the shared unit quad, transformed from design coordinates into GL units.
	 * Sprites whose texture is not active are skipped.
	 */
	private void putSprite(GL10 gl,Sprite sprite,ModelBase model_inner){
		Texture texture = sprite.getTexture();
    	if(texture==null){
    		return;
    	}
    			if(texture.isActive ==false){
    				return;
    			}

    		    	gl.glLoadIdentity();
    		  	
    		    	// With yRotate 0, the two 180-degree turns together negate y and z, so sprite
    		    	// y grows downward as in screen coordinates.
    		    	gl.glRotatef(sprite.yRotate+180, 0.0f, 1.0f, 0.0f);
    				gl.glRotatef(180, 0.0f, 0.0f, 1.0f);
    				// Moves to the sprite's top-left corner: x gets the model offset and the 88
    				// margin, is scaled by the model, then re-centred on 568 and divided by 568 *
    				// 1.775 (1/320 per unit); y does the same around 320.
    				gl.glTranslatef(
    						(float)((sprite.x + sprite.offsetX + model_inner.modelX + (SCREEN_WIDTH - 960) / 2.0)*model_inner.scaleValue - SCREEN_WIDTH / 2.0)
    								/ (SCREEN_WIDTH / 2) * GL_WIDTH,
    						(float)((sprite.y + sprite.offsetY + model_inner.modelY)*model_inner.scaleValue - SCREEN_HEIGHT / 2.0) / (SCREEN_HEIGHT / 2)
    								* GL_HEIGHT, 0);
    				// Then shifts by half the sprite's scaled size, to its centre, so that
    				// rotations and the quad scale below work about the centre.
    				gl.glTranslatef(
    						(float) (sprite.scaleValueX *model_inner.scaleValue*sprite.width) / SCREEN_WIDTH * GL_WIDTH,
    						(float) (sprite.scaleValueY *sprite.height*model_inner.scaleValue) / SCREEN_HEIGHT * GL_HEIGHT, 0);

    				// Only positive angles are applied; a rotation of zero or less is skipped.
    				if (sprite.rotate > 0) {
    					gl.glRotatef(sprite.rotate, 0.0f, 0.0f, 1.0f);
    				}
    				  if (sprite.xRotate >0) {
    					gl.glRotatef(sprite.xRotate, 1.0f, 0.0f, 0.0f);
    				}

    				// Scales the ±1 quad to half the sprite size in GL units: width / 640 equals
    				// (width / 2) / 320. The model's scaleValue is not applied here.
    				gl.glScalef(
    						(float) ((sprite.width*1.0f / BASE_LENGTH)
    							* sprite.scaleValueX),
    						(float) ((sprite.height * 1.0f / BASE_LENGTH)
    							* sprite.scaleValueY),
    						1);
    				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,
    						texture.texcoordsBuffer);
    				// Skips the rebind when the texture is already bound; any other code that
    				// binds a texture has to update textureId.
    				if (textureId != texture.textureId) {
    					gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
    					textureId = texture.textureId;
    				}
    				gl.glColorPointer(4, GL10.GL_FLOAT, 0, sprite.colorBuffer);
    				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
	}
	
	/**
	 * 描写OFF
	 */
	public boolean pauseDraw;

	/**
	 * スクリーンショットを取得する。ただし、グラフィックを１枚のテクスチャに描き込むためコストがかかる。
	 * 
	 * @param fileName 保存するファイル名(拡張子なし)
	 */
	public void takeScreenShot(final String fileName,final List<ModelBase> models) {
		// Runs on the render thread, because GL calls are only valid there; the gl used is the one
		// saved by the latest onDrawFrame.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				int targetTexture = createTargetTexture(gl, displayWidth,
						displayHeight);
				int frameBuffer = createFrameBuffer(gl, targetTexture);
				for(ModelBase m:models){
				for (Sprite e : m.getChildren()) {
			    	if (e.isVisible() && e.getTexture()!=null){
			    		putSprite(gl,e,m);
			    	}
				}
				}
				saveScreen(gl, displayWidth, displayHeight, fileName);
				releaseFrameBuffer(gl, targetTexture, frameBuffer);
			}
		});
	}
	
	/**
	 * Creates a framebuffer object with the texture as its colour attachment and throws, with the
	 * status in hex, if it is incomplete. The default framebuffer is bound again before returning.
	 */
	public int createFrameBuffer(GL10 gl,int texture) {
		GL11ExtensionPack glImp = (GL11ExtensionPack) gl;

		int[] framebuffers = new int[1];
		glImp.glGenFramebuffersOES(1, framebuffers, 0);
		int framebuffer = framebuffers[0];
		glImp.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				framebuffer);

		glImp.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
				GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D,
				texture, 0);

		int status = glImp
				.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);

		if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES)
			throw new RuntimeException("Framebuffer is not complete: "
					+ Integer.toHexString(status));

		glImp.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);

		return framebuffer;
	}
	
	/**
	 * Frees both the texture and the framebuffer created for one screenshot.
	 */
	public void releaseFrameBuffer(GL10 gl, int texture, int frameBuffer) {
		GL11ExtensionPack glImp = (GL11ExtensionPack) gl;

		gl.glDeleteTextures(1, new int[] { texture }, 0);
		glImp.glDeleteFramebuffersOES(1, new int[] { frameBuffer }, 0);
	}

	/**
	 * Allocates an empty RGBA texture rounded up to powers of two, e.g. 1920x1080 becomes
	 * 2048x2048. The unpack alignment is set to 1 only during the upload and then put back to 4.
	 */
	private int createTargetTexture(GL10 gl, int w, int h) {
		int[] textures = new int[1];
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1); //4->1
		gl.glGenTextures(1, textures, 0);
		int texture = textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		// putSprite's cache must know this bind, or a sprite with the cached id draws with it.
		textureId = texture;

		// Create Empty Texture
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, roundup2(w),
				roundup2(h), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4); //1->4

		return texture;
	}

	public void saveScreen(GL10 gl, int w, int h, final String fileName) {
		if (gl != null) {
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);//4->1
			ByteBuffer pixelBuffer = ByteBuffer
					.allocateDirect(w * h * 4);
			pixelBuffer.order(ByteOrder.nativeOrder());
			pixelBuffer.position(0);
			gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA,
					GL10.GL_UNSIGNED_BYTE, pixelBuffer);

			Bitmap bmp = Bitmap
					.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(pixelBuffer);

			/* 幅128程度まで段階的に縮小し、途中で上下反転する */
			Matrix matrix = new Matrix();
			int nTargetBitmapSize = 128;
			int iterate = 4;
			// Shrinks in four equal steps toward a width of 128: the factor is (128 / w)^(1/4).
			// For w = 1920 that is about 0.508 per step, and 0.508^4 * 1920 is about 128.
			float fFactor = (float) Math.exp(Math.log(nTargetBitmapSize
					/ (double) w)
					/ iterate);
			matrix.postScale(fFactor, fFactor);
			Bitmap ret = Bitmap.createBitmap(bmp, 0, 0, // x,y
					bmp.getWidth(), bmp.getHeight(), matrix, true);
			for (int i = 0; i < iterate - 1; i++) {
				// The test is true only at i = 2, the last pass, so the vertical flip is added
				// once to turn the bottom-up GL rows upright.
				if (i == iterate / 2f) {
					matrix.postScale(1.0f, -1.0f);
				}
				ret = Bitmap.createBitmap(ret, 0, 0, // x,y
						ret.getWidth(), ret.getHeight(), matrix, true);
			}
			// ファイル書き出し
			FileOutputStream fos = null;
			try {
				// Writes name.jpg at the highest JPEG quality into the app's private files
				// directory, then closes the stream.
				fos = new FileOutputStream(NovelGameActivity.getActivity()
						.getFileStreamPath("").getAbsolutePath()
						+ "/" + fileName + ".jpg");
				ret.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
				NLog.printStackTrace(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						NLog.printStackTrace(e);
					}
				}
			}
			bmp.recycle();
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);//1->4
		}
	}

	private VideoView video;
	private LinearLayout videoLayout;

	/**
	 * Plays the bundled opening video over the GL view on the UI thread: touching it or reaching
	 * its end removes it, the GL view is hidden meanwhile, and playback begins once the player is
	 * prepared.
	 */
	public void showVideoView(final String path) {
		SharedPreferences data = activity.getSharedPreferences("DMLC",
				Context.MODE_PRIVATE);
		String filePath = data.getString("FILE_PATH", "/");
		NovelGameActivity.post(new Runnable() {

					@Override
					public void run() {
						activity.getWindow().setFormat(
								PixelFormat.TRANSPARENT);
						// Any touch on the video dismisses it.
						video = new VideoView(activity) {
							@Override
							public boolean onTouchEvent(MotionEvent event) {
								removeVideoView();
								return super.onTouchEvent(event);
							}

						};
						video.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						/* パス指定 */

						Uri videoUri = Uri
								.parse("android.resource://"
										+ NovelGameActivity.getContext()
												.getPackageName() + "/"
										+ R.raw.op);
						video.setVideoURI(videoUri);
						/* フォーカスを当てる */
						video.setFocusable(true);

						video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								removeVideoView();
							}
						});
						/* 表示切替 */

						if (videoLayout != null) {
							removeVideoView();
						}
						videoLayout = new LinearLayout(activity);
						videoLayout.addView(video, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT));
						videoLayout.setGravity(Gravity.CENTER);
						setColor(0 , 0, 0);
						activity.addFrameView(videoLayout);
						// Hides the GL view while the video layout is on top; removeVideoView
						// makes it visible again.
						setVisibility(View.INVISIBLE);
						video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								video.start();
								NovelGameActivity.showToast("黒の令達");
							}
						});
						SoundResource.stopBGM();
					}

				});
	}

	/**
	 * Plays the same video straight onto this view's surface holder, releasing the player when
	 * playback completes.
	 */
	public void showVideo(final String path) {
		NovelGameActivity.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.getWindow().setFormat(
						PixelFormat.TRANSPARENT);
				MediaPlayer mediaPlayer = MediaPlayer.create(
						activity, R.raw.op);
				mediaPlayer.setDisplay(getHolder());
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mediaPlayer.start();

			}

		});
	}

	/**
	 * The view is torn down on the UI thread, and the switch to the title scene is queued as a
	 * task so that changeScene runs on the render thread. If a transition is running at that
	 * moment, the request is ignored.
	 */
	public void removeVideoView() {
		if (video == null) {
			return;
		}
		NovelGameActivity.post(new Runnable() {

			@Override
			public void run() {
		if (video != null) {
			video.stopPlayback();
			video.setOnCompletionListener(null);
			video = null;
		}
		setVisibility(View.VISIBLE);
		if (videoLayout != null) {
			activity.removeFrameView(videoLayout);
			videoLayout = null;
		}
		addTask(new SimpleTask(0){

			@Override
			public void run(Object self) {
				// タイトル画面へ移行
				ViewController.this.changeScene(new TitleModel(ViewController.this.activity, ViewController.this));
				
			}
			
		});
			}

		});
		// The BGM stop runs on the calling thread at once, before the posted teardown.
		SoundResource.stopBGM();
	}
	
	/**
	 * Tasks run in onDrawFrame only while taskSync is true.
	 */
	public void addTask(SimpleTask task){
		this.tasks.add(task);
	}
	
	public abstract class ControllerCallBack {
		public abstract void finished();
	}
	
	/**
	 * Per-frame job run by onDrawFrame, which passes it the object stored with setSelf.
	 */
	public abstract class SimpleTask extends GameObject{

		/**
		 * タスク完了までの残り実行回数。
		 */
		protected int taskCount;
		protected Object self;
		/**
		 * taskCount is the number of frames the task runs; values of 1 or less run it once.
		 */
		public SimpleTask(int taskCount) {
			super();
			this.taskCount = taskCount;
		}
		public abstract void run(Object self);
		
		public SimpleTask setSelf(Object self) {
			this.self = self;
			return this;
		}
		
		
	}
	
	

	public void setColor(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	public void enableScrollGesture(){
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	// 2の累乗に切り上げる
	int roundup2(int n) {
		// Rounds up by smearing the highest set bit of n - 1 into every lower bit and adding 1.
		// Example: 1136 gives 1135, which becomes 2047, giving 2048. An input of 0 gives -1, which
		// stays -1, giving 0; exact powers of two are returned unchanged.
		if (n < 0) {
			return 0;
		}
		n = n - 1;
		n = n | (n >> 1);
		n = n | (n >> 2);
		n = n | (n >> 4);
		n = n | (n >> 8);
		n = n | (n >> 16);
		return n + 1;
	}
}
