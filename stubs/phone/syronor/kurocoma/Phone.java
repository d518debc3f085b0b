package syronor.kurocoma;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import syronor.kurocoma.object.FlagManager;

/**
 * Stands in for the phone under Robolectric: its GPU (a GL10/GL11ExtensionPack that only counts
 * names), its 1136 x 640 landscape screen, touch, keys, text input, audio (MediaPlayer gets media
 * info, the opening VideoView is prepared and completed), vibration, the system's start of the next
 * activity, leaving and coming back, low memory, a restart, debug builds and opening a file.
 * <p>
 * new Phone() starts SyronorAuthActivity, then NovelGameActivity from the intent it sends, gives
 * the window focus and creates the GL surface. Every step then runs on the test (main) thread:
 * frames are queued on the GLSurfaceView's own GL thread and waited for, and the main looper is
 * advanced 33 ms per frame. Points are given in the 960 x 640 layout (screen x = layout x + 88).
 * screen() tells what the screen holds.
 * <p>
 * Needs src/test/resources/robolectric.properties: sdk=35, qualifiers for a 1136x640 mdpi
 * landscape screen, and the GLView shadow below (it records the text of each text sprite).
 */
public class Phone {

	/** Screen size in pixels. */
	public static final int WIDTH = ViewController.SCREEN_WIDTH, HEIGHT = ViewController.SCREEN_HEIGHT;
	/** Layout x 0 sits at screen x 88. */
	public static final int MARGIN = (WIDTH - 960) / 2;
	/** One frame of the game's 30 a second, in ms of the main looper's clock. */
	public static final int FRAME_MS = 33;
	/** Frames the opening movie plays before it completes (3 s). */
	public static final int VIDEO_FRAMES = 90;
	/**
	 * Length of every piece of music, in ms. Long, because Robolectric's player posts two events
	 * each time a looping track starts over, so a short loop floods the main looper within minutes.
	 */
	public static final int MUSIC_MS = 3_600_000;
	/** Longest wait for the GL thread, in s. */
	private static final int GL_TIMEOUT = 30;

	/** Text drawn into each FontTexture, read off the loader that Resource queues. */
	private static final Map<Texture, String> TEXTS = Collections.synchronizedMap(new WeakHashMap<Texture, String>());

	private ActivityController<NovelGameActivity> game;
	private NovelGameActivity activity;
	private ViewController controller;
	private GL10 gl;
	private int frame;
	private volatile Throwable glError;
	private boolean glGone;
	private final List<String> notes = new ArrayList<String>();

	// touch
	private long downTime;
	private float touchX, touchY;
	private boolean touching;

	// opening movie
	private VideoView video;
	private int videoFrames;

	// what has been told already
	private int toastsTold, dialogsTold;
	private final Map<SoundPool, Integer> effectsTold = new WeakHashMap<SoundPool, Integer>();
	/** Sound effects and vibrations since the last screen(). */
	private final List<String> heard = new ArrayList<String>();

	/** Starts the launcher, then the game, and creates the GL surface. */
	public Phone() {
		TEXTS.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MUSIC_MS, 0));
		launch();
	}

	/** Taps the game's icon: the launcher, then the game from the intent it sends, on a new GL surface. */
	private void launch() {
		gl = newGL();
		glGone = false;
		glError = null;
		ActivityController<SyronorAuthActivity> auth = Robolectric.buildActivity(SyronorAuthActivity.class).setup();
		Intent next = shadowOf(auth.get()).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("SyronorAuthActivity started no activity");
		}
		// as the system does: the launcher pauses, the game starts, the launcher stops
		auth.pause();
		game = Robolectric.buildActivity(NovelGameActivity.class, next).setup();
		auth.stop().destroy();
		activity = game.get();
		controller = activity.controller;
		Thread glThread = (Thread) field(GLSurfaceView.class, controller, "mGLThread");
		if (glThread != null) {
			// only tells; the thread still ends, as on a phone
			glThread.setUncaughtExceptionHandler((t, e) -> {
				glError = e;
				e.printStackTrace();
			});
		}
		game.windowFocusChanged(true);
		if (controller.getWidth() == 0) {
			controller.layout(0, 0, WIDTH, HEIGHT);
		}
		onGL(() -> controller.onSurfaceCreated(gl, null));
		onGL(() -> controller.onSurfaceChanged(gl, WIDTH, HEIGHT));
		idle(0);
	}

	/** Leaves the game as the home key does: it pauses and its window loses focus. */
	public void pause() {
		game.pause();
		game.windowFocusChanged(false);
		settle();
	}

	/** Comes back to the game: it resumes and its window has focus again. */
	public void resume() {
		game.resume();
		game.windowFocusChanged(true);
		settle();
	}

	/** The system is short of memory: the game's onLowMemory. */
	public void lowMemory() {
		activity.onLowMemory();
		settle();
	}

	/**
	 * Ends the game as a player does (leaves it and the system ends it) and starts it again from
	 * the launcher: the app's files stay, what the process held (its flags) goes.
	 */
	public void restart() {
		pause();
		game.stop().destroy();
		FlagManager.clear();
		launch();
	}

	/** From now on the installed game is a debug build (its application info is FLAG_DEBUGGABLE), or not. */
	public void debuggable(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		for (ApplicationInfo i : new ApplicationInfo[] { app.getApplicationInfo(), installed }) {
			i.flags = on ? i.flags | ApplicationInfo.FLAG_DEBUGGABLE : i.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
		}
	}

	/** Opens a file with the game: a VIEW intent with its URI, handed to the running (singleTop) game. */
	public void open(String path) {
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile())));
		settle();
	}

	/** Types text into the text field of the open dialog. */
	public void type(String text) {
		Dialog d = openDialog();
		EditText field = d == null ? null : findView(d.getWindow().getDecorView(), EditText.class);
		if (field == null) {
			note("no open dialog with a text field");
			return;
		}
		field.append(text);
		settle();
	}

	public NovelGameActivity getActivity() {
		return activity;
	}

	public ViewController getController() {
		return controller;
	}

	/** The current scene (the head of the model chain). */
	public ModelBase scene() {
		return (ModelBase) field(ViewController.class, controller, "model");
	}

	/** Runs n frames. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	private void frame() {
		if (glGone) {
			return;
		}
		onGL(() -> controller.onDrawFrame(gl));
		frame++;
		// texture loads queued during the frame
		onGL(() -> {});
		idle(FRAME_MS);
		playVideo();
		onGL(() -> {});
		listen();
	}

	/** Touches the layout point (x, y) and lifts the finger one frame later. */
	public void tap(float x, float y) {
		press(x, y);
		frame();
		release(x, y);
	}

	/** Puts a finger down at the layout point (x, y). */
	public void press(float x, float y) {
		downTime = SystemClock.uptimeMillis();
		touching = true;
		touch(MotionEvent.ACTION_DOWN, x, y);
	}

	/** Lifts the finger at (x, y), moving it there first if it was elsewhere. */
	public void release(float x, float y) {
		if (!touching) {
			press(x, y);
		}
		if (x != touchX || y != touchY) {
			touch(MotionEvent.ACTION_MOVE, x, y);
		}
		touch(MotionEvent.ACTION_UP, x, y);
		touching = false;
	}

	/** Drags slowly from (x1, y1) to (x2, y2) over 10 frames, holds 5 frames and lifts: no fling. */
	public void drag(float x1, float y1, float x2, float y2) {
		press(x1, y1);
		for (int i = 1; i <= 10; i++) {
			frame();
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		frames(5);
		// a late sample at rest, so the lift has no speed
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		release(x2, y2);
	}

	/** Flings 300 px in a direction (up, down, left, right) within 3 frames, from the layout centre. */
	public void fling(String dir) {
		float dx = 0, dy = 0;
		switch (dir) {
		case "up": dy = -1; break;
		case "down": dy = 1; break;
		case "left": dx = -1; break;
		case "right": dx = 1; break;
		default: throw new IllegalArgumentException("fling " + dir);
		}
		float x = 480 - dx * 150, y = 320 - dy * 150;
		press(x, y);
		for (int i = 1; i <= 3; i++) {
			frame();
			touch(MotionEvent.ACTION_MOVE, x + dx * 100 * i, y + dy * 100 * i);
		}
		release(x + dx * 300, y + dy * 300);
	}

	private void touch(int action, float x, float y) {
		touchX = x;
		touchY = y;
		if (openDialog() != null) {
			note("touch not delivered: a dialog is open");
			return;
		}
		int[] at = new int[2];
		controller.getLocationInWindow(at);
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				x + MARGIN + at[0], y + at[1], 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
		settle();
	}

	/** Presses and releases a key: back, menu, camera, center, enter, up, down, left, right. */
	public void key(String name) {
		int code;
		switch (name) {
		case "back": code = KeyEvent.KEYCODE_BACK; break;
		case "menu": code = KeyEvent.KEYCODE_MENU; break;
		case "camera": code = KeyEvent.KEYCODE_CAMERA; break;
		case "center": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
		case "enter": code = KeyEvent.KEYCODE_ENTER; break;
		case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
		case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
		case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
		case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
		default: throw new IllegalArgumentException("key " + name);
		}
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
		// an open dialog's window has the keys
		Dialog d = openDialog();
		if (d != null) {
			d.dispatchKeyEvent(down);
			d.dispatchKeyEvent(up);
		} else {
			activity.dispatchKeyEvent(down);
			activity.dispatchKeyEvent(up);
		}
		settle();
	}

	/** Presses a button (positive, negative, neutral) of the open Android alert dialog. */
	public void dialog(String which) {
		int button;
		switch (which) {
		case "positive": button = DialogInterface.BUTTON_POSITIVE; break;
		case "negative": button = DialogInterface.BUTTON_NEGATIVE; break;
		case "neutral": button = DialogInterface.BUTTON_NEUTRAL; break;
		default: throw new IllegalArgumentException("dialog " + which);
		}
		Dialog d = openDialog();
		android.widget.Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : null;
		if (b == null || b.getVisibility() != View.VISIBLE) {
			note("no open dialog with a " + which + " button");
			return;
		}
		b.performClick();
		settle();
	}

	/** The open dialog in front, or null. */
	public Dialog openDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** A visible sprite whose image name or text is the given one, front-most first; or null. */
	public Sprite find(String name) {
		List<ModelBase> chain = chain();
		for (int m = chain.size() - 1; m >= 0; m--) {
			List<Sprite> children = chain.get(m).getChildren();
			for (int i = children.size() - 1; i >= 0; i--) {
				Sprite s = children.get(i);
				if (s.isVisible() && name.equals(nameOf(s.getTexture()))) {
					return s;
				}
			}
		}
		return null;
	}

	/** The text of a text sprite's texture, or null. */
	public static String textOf(Texture t) {
		return t == null ? null : TEXTS.get(t);
	}

	/** The image name (Texture.path) or the text of a texture, or null. */
	public static String nameOf(Texture t) {
		if (t == null) {
			return null;
		}
		String text = textOf(t);
		if (text != null) {
			return text;
		}
		return t.path;
	}

	/** The models from the current scene down its leaf chain. */
	public List<ModelBase> chain() {
		List<ModelBase> list = new ArrayList<ModelBase>();
		for (ModelBase m = scene(); m != null && !list.contains(m); m = m.getNextModel()) {
			list.add(m);
		}
		return list;
	}

	/**
	 * What the screen holds: the scene chain, each visible sprite (image name or "text", layout
	 * position and drawn size, back to front), the fade, the movie, music, and the toasts, dialogs
	 * and started activities since the last call.
	 */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		sb.append("frame ").append(frame);
		List<ModelBase> chain = chain();
		sb.append("  scene:");
		for (ModelBase m : chain) {
			sb.append(' ').append(className(m));
		}
		sb.append('\n');
		Object wait = field(ViewController.class, controller, "changeSceneWait");
		if (wait instanceof Integer && (Integer) wait > 0) {
			sb.append("  (scene change: input ignored for ").append(wait).append(" frames)\n");
		}
		for (ModelBase m : chain) {
			if (chain.size() > 1) {
				sb.append(" ").append(className(m)).append(":\n");
			}
			describe(sb, m);
		}
		Sprite fade = controller.fadeSprite;
		if (fade != null && fade.isVisible() && fade.getAlpha() > 0) {
			sb.append("  fade ").append(fmt(fade.getAlpha())).append('\n');
		}
		if (video != null) {
			sb.append("  movie ").append(shadowOf(video).getVideoURIString()).append(" playing, frame ").append(videoFrames).append('\n');
		}
		if (SoundResource.isPlaying()) {
			ShadowMediaPlayer player = Shadow.extract(field(SoundResource.class, null, "player"));
			sb.append("  music playing, volume ").append(fmt(player.getLeftVolume())).append('\n');
		}
		for (String h : heard) {
			sb.append("  ").append(h).append('\n');
		}
		heard.clear();
		// Android views laid over the game (the ad)
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (ViewGroup g : new ViewGroup[] { content, (ViewGroup) controller.getParent() }) {
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = g.getChildAt(i);
				if (v != controller && v != controller.getParent() && !(v instanceof VideoView) && v.isShown()) {
					sb.append("  view ").append(className(v));
					if (v instanceof TextView) {
						sb.append(" \"").append(((TextView) v).getText()).append('"');
					}
					int[] at = new int[2];
					v.getLocationInWindow(at);
					sb.append(" at ").append(box(at[0] - MARGIN, at[1], v.getWidth(), v.getHeight())).append('\n');
				}
			}
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsTold < toasts.size(); toastsTold++) {
			sb.append("  toast \"").append(String.valueOf(field(Shadow.extract(toasts.get(toastsTold)), "text")).replace("\n", "\\n")).append("\"\n");
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = 0; i < dialogs.size(); i++) {
			Dialog d = dialogs.get(i);
			if (i >= dialogsTold || d.isShowing()) {
				describe(sb, d);
			}
		}
		dialogsTold = dialogs.size();
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			sb.append("  started ").append(intent.getAction() == null ? "" : intent.getAction());
			if (intent.getComponent() != null) {
				sb.append(' ').append(intent.getComponent().getClassName());
			}
			if (intent.getData() != null) {
				sb.append(' ').append(intent.getData());
			}
			sb.append('\n');
		}
		if (activity.isFinishing()) {
			sb.append("  activity finishing\n");
		}
		if (glError != null) {
			sb.append("  GL thread died: ").append(glError).append('\n');
		}
		synchronized (notes) {
			for (String n : notes) {
				sb.append("  note: ").append(n).append('\n');
			}
			notes.clear();
		}
		return sb.toString();
	}

	/**
	 * Lists a model's sprites back to front: visible ones with a texture, and visible Buttons
	 * without one ("area"). One-line text sprites that follow each other closely on one line (a
	 * message's letters) are joined; sprites wholly off the 1136 x 640 screen are only counted.
	 */
	private static void describe(StringBuilder sb, ModelBase m) {
		String text = null;
		double tx = 0, ty = 0, tw = 0, th = 0;
		int off = 0;
		for (Sprite s : m.getChildren()) {
			Texture t = s.getTexture();
			boolean button = s instanceof Button;
			if (!s.isVisible() || (t == null && !button)) {
				continue;
			}
			double x = s.x + s.offsetX + m.modelX, y = s.y + s.offsetY + m.modelY;
			double w = s.width * s.scaleValueX, h = s.height * s.scaleValueY;
			if (x >= WIDTH - MARGIN || x + w <= -MARGIN || y >= HEIGHT || y + h <= 0) {
				off++;
				continue;
			}
			String line = textOf(t);
			boolean plain = line != null && Sprite.class.equals(s.getClass()) && s.getAlpha() == 1;
			if (plain && text != null && y == ty && x >= tx + tw - 1 && x <= tx + tw + th
					&& !line.contains("@n") && !text.contains("@n")) {
				// the next letter of the same line
				text += line;
				tw = x + w - tx;
				th = Math.max(th, h);
				continue;
			}
			if (text != null) {
				sb.append("  \"").append(text).append("\" at ").append(box(tx, ty, tw, th)).append('\n');
				text = null;
			}
			if (plain) {
				text = line;
				tx = x;
				ty = y;
				tw = w;
				th = h;
				continue;
			}
			sb.append("  ");
			if (!Sprite.class.equals(s.getClass())) {
				sb.append('[').append(className(s)).append("] ");
			}
			if (t == null) {
				sb.append("area");
			} else if (line != null) {
				sb.append('"').append(line).append('"');
			} else if (t.path != null) {
				sb.append(t.path);
			} else {
				sb.append("(image)");
			}
			sb.append(" at ").append(box(x, y, w, h));
			if (button) {
				double hw = s.width * s.hitScaleValueX, hh = s.height * s.hitScaleValueY;
				if (s.offsetX != 0 || s.offsetY != 0 || hw != w || hh != h) {
					sb.append(" hit ").append(box(s.x + m.modelX, s.y + m.modelY, hw, hh));
				}
				if (!((Button) s).isEnabled()) {
					sb.append(" disabled");
				}
			}
			if (s.getAlpha() != 1) {
				sb.append(" alpha ").append(fmt(s.getAlpha()));
			}
			if (t != null && !t.isActive) {
				sb.append(" (not loaded)");
			}
			sb.append('\n');
		}
		if (text != null) {
			sb.append("  \"").append(text).append("\" at ").append(box(tx, ty, tw, th)).append('\n');
		}
		if (off > 0) {
			sb.append("  (").append(off).append(" off screen)\n");
		}
	}

	/** "x,y wxh", rounded. */
	private static String box(double x, double y, double w, double h) {
		return round(x) + "," + round(y) + " " + round(w) + "x" + round(h);
	}

	private static void describe(StringBuilder sb, Dialog d) {
		sb.append("  dialog ").append(className(d));
		if (d instanceof AlertDialog) {
			ShadowAlertDialog sd = Shadow.extract(d);
			if (sd.getTitle() != null && sd.getTitle().length() > 0) {
				sb.append(" \"").append(sd.getTitle()).append('"');
			}
			if (sd.getMessage() != null) {
				sb.append(" \"").append(sd.getMessage().toString().replace("\n", "\\n")).append('"');
			}
			String[] names = { "positive", "negative", "neutral" };
			int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
			for (int i = 0; i < 3; i++) {
				android.widget.Button b = ((AlertDialog) d).getButton(which[i]);
				if (b != null && b.getVisibility() == View.VISIBLE) {
					sb.append(" [").append(names[i]).append(' ').append(b.getText()).append(']');
				}
			}
		}
		EditText field = findView(d.getWindow().getDecorView(), EditText.class);
		if (field != null) {
			sb.append(" field \"").append(field.getText()).append('"');
		}
		sb.append(d.isShowing() ? " open" : " closed").append('\n');
	}

	/** Prepares a new opening movie at once and completes it after VIDEO_FRAMES frames. */
	private void playVideo() {
		VideoView v = findView(activity.getWindow().getDecorView(), VideoView.class);
		if (v != video) {
			video = v;
			videoFrames = 0;
			if (v != null) {
				MediaPlayer.OnPreparedListener prepared = shadowOf(v).getOnPreparedListener();
				if (prepared != null) {
					prepared.onPrepared(new MediaPlayer());
				}
				idle(0);
			}
		} else if (v != null && ++videoFrames >= VIDEO_FRAMES) {
			MediaPlayer.OnCompletionListener done = shadowOf(v).getOnCompletionListener();
			if (done != null) {
				done.onCompletion(new MediaPlayer());
				idle(0);
			}
		}
	}

	/** The first view of the given type in a view tree, or null. */
	public static <T extends View> T findView(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = findView(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs r on the GL thread and waits for it; nothing it throws reaches that thread. */
	private void onGL(Runnable r) {
		if (glGone) {
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		controller.queueEvent(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				e.printStackTrace();
				note("GL thread: " + e);
			} finally {
				done.countDown();
			}
		});
		try {
			for (int waited = 0; !done.await(100, TimeUnit.MILLISECONDS); waited += 100) {
				if (glError != null || waited >= GL_TIMEOUT * 1000) {
					glGone = true;
					note("the GL thread " + (glError != null ? "died" : "does not answer") + ": nothing more is drawn");
					return;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs what the main looper holds now, then the GL events queued so far. */
	private void settle() {
		idle(0);
		onGL(() -> {});
		listen();
	}

	/** Notes each sound effect played and each vibration begun since the last look. */
	@SuppressWarnings("unchecked")
	private void listen() {
		Object sound = field(SoundResource.class, null, "instance");
		if (sound != null) {
			for (Map.Entry<Integer, SoundPool> e : ((SoundResource) sound).se.entrySet()) {
				List<ShadowSoundPool.Playback> played = (List<ShadowSoundPool.Playback>) field(Shadow.extract(e.getValue()), "playedSounds");
				Integer told = effectsTold.get(e.getValue());
				for (int i = told == null ? 0 : told; i < played.size(); i++) {
					heard.add("sound effect " + e.getKey() + ", volume " + fmt(played.get(i).leftVolume));
				}
				effectsTold.put(e.getValue(), played.size());
			}
		}
		ShadowVibrator vibrator = Shadow.extract(activity.getSystemService(Context.VIBRATOR_SERVICE));
		if (vibrator.getMilliseconds() > 0) {
			heard.add("vibration " + vibrator.getMilliseconds() + " ms");
			ShadowVibrator.reset();
		}
	}

	private void idle(int ms) {
		if (ms > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		} else {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void note(String s) {
		synchronized (notes) {
			if (!notes.contains(s)) {
				notes.add(s);
			}
		}
	}

	private static String round(double d) {
		return Double.isNaN(d) || Double.isInfinite(d) ? "?" : Long.toString(Math.round(d));
	}

	private static String fmt(double d) {
		return String.format("%.2f", d);
	}

	private static String className(Object o) {
		String n = o.getClass().getName();
		return n.substring(n.lastIndexOf('.') + 1);
	}

	private static Object field(Object o, String name) {
		return field(o.getClass(), o, name);
	}

	private static Object field(Class<?> c, Object o, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Keeps the lines of a text loader (an inner Runnable of a Texture holding a String[]) as the
	 * text of that texture.
	 */
	static void noteEvent(Runnable r) {
		try {
			Texture owner = null;
			String[] lines = null;
			for (Class<?> c = r.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getType() == String[].class) {
						f.setAccessible(true);
						lines = (String[]) f.get(r);
					} else if (Texture.class.isAssignableFrom(f.getType()) && f.isSynthetic()) {
						f.setAccessible(true);
						owner = (Texture) f.get(r);
					}
				}
			}
			if (owner != null && lines != null) {
				TEXTS.put(owner, String.join("@n", lines));
			}
		} catch (Exception e) {
			// not a text loader
		}
	}

	/** A GPU that does nothing: it counts names up, reports a 2048 texture limit and complete framebuffers. */
	private static GL10 newGL() {
		InvocationHandler h = new InvocationHandler() {
			private int names;

			@Override
			public Object invoke(Object proxy, Method m, Object[] a) {
				try {
					String n = m.getName();
					if (n.equals("equals")) {
						return proxy == a[0];
					}
					if (n.equals("hashCode")) {
						return System.identityHashCode(proxy);
					}
					if (n.equals("toString")) {
						return "Phone.GL";
					}
					if (n.startsWith("glGen") && a != null && a.length >= 2) {
						int count = (Integer) a[0];
						for (int i = 0; i < count; i++) {
							if (a[1] instanceof int[]) {
								((int[]) a[1])[(Integer) a[2] + i] = ++names;
							} else if (a[1] instanceof IntBuffer) {
								((IntBuffer) a[1]).put(++names);
							}
						}
						return null;
					}
					if (n.equals("glGetIntegerv") && a[1] instanceof int[]) {
						((int[]) a[1])[(Integer) a[2]] = (Integer) a[0] == GL10.GL_MAX_TEXTURE_SIZE ? 2048 : 0;
						return null;
					}
					if (n.equals("glCheckFramebufferStatusOES")) {
						return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
					}
					if (n.equals("glReadPixels") && a[6] instanceof ByteBuffer) {
						ByteBuffer b = (ByteBuffer) a[6];
						while (b.hasRemaining()) {
							b.put((byte) 0x80);
						}
						b.rewind();
						return null;
					}
					if (n.equals("glGetString")) {
						return "";
					}
				} catch (Throwable e) {
					// the GL thread never gets an exception from here
				}
				Class<?> r = m.getReturnType();
				if (r == int.class) {
					return 0;
				}
				if (r == boolean.class) {
					return false;
				}
				if (r == float.class) {
					return 0f;
				}
				return null;
			}
		};
		return (GL10) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11ExtensionPack.class }, h);
	}

	/** The GLSurfaceView as Robolectric has it, except that queued events are looked at first. */
	@Implements(GLSurfaceView.class)
	public static class GLView extends ShadowGLSurfaceView {
		@RealObject
		private GLSurfaceView real;

		@Implementation
		protected void queueEvent(Runnable r) {
			noteEvent(r);
			reflector(GLViewReflector.class, real).queueEvent(r);
		}
	}

	@ForType(GLSurfaceView.class)
	interface GLViewReflector {
		@Direct
		void queueEvent(Runnable r);
	}
}
