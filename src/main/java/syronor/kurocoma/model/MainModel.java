/*
 * Runs a visual-novel scenario: operate() advances through the parsed lines of a Script, and
 * operate(String) executes each "#Name(args)" command or appends plain text to a buffer until
 * #MesEnd hands the buffered text to the Message board. Most commands that change the scene also
 * write their own command string into SaveData, so load() can rebuild the scene by replaying those
 * strings before resuming at the saved index. internalFrame() is the per-frame driver: it runs the
 * local task list, advances automatically in auto, skip or long-press mode, blinks the toasts,
 * shakes the model, steps BGM fades and counts down the shared waiting counter that blocks
 * operate(). The fields operating, waiting, status and speed are shared by the input handlers, the
 * deferred controller tasks and the script loop, and operate() only advances when operating is
 * true, waiting is not positive and status is NORMAL.
 */
package syronor.kurocoma.model;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import syronor.kurocoma.BustSprite;
import syronor.kurocoma.Button;
import syronor.kurocoma.FollowingSprite;
import syronor.kurocoma.IArrowKeyListener.Direction;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.NovelGameActivity;
import syronor.kurocoma.Resource;
import syronor.kurocoma.SoundResource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.Texture;
import syronor.kurocoma.Utility;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;
import syronor.kurocoma.object.Message;
import syronor.kurocoma.object.ResourceDef;
import syronor.kurocoma.object.SaveData;
import syronor.kurocoma.tween.Easing.EaseOutCubic;
import syronor.kurocoma.tween.Easing.Linear;
import syronor.kurocoma.tween.FadeTo;
import syronor.kurocoma.tween.Motion;
import syronor.kurocoma.tween.MoveTo;
import syronor.kurocoma.tween.Quake;
import syronor.kurocoma.tween.RotateTo;
import syronor.kurocoma.tween.Tween;

public class MainModel extends ModelBase {
	/**
	 * NORMAL advances on taps, AUTO advances once the message is no longer revealing, and SKIP
	 * advances every frame but only while the current block has been read before (already).
	 */
	enum Speed {
		NORMAL, AUTO, SKIP
	}

	/**
	 * Only NORMAL lets operate() advance; MENU, BACKLOG and HIDE make it return at once, so the
	 * script pauses while any overlay is open.
	 */
	enum State {
		NORMAL, MENU, BACKLOG, HIDE
	}

	/**
	 * Number of character slots; bustSprite, emotionSprite, effectSprite, charaNum and the
	 * per-slot SaveData arrays are indexed 0 to 9, while the tween commands treat slot 10 as the
	 * background.
	 */
	public static final int SLOT_SIZE = 10;
	/**
	 * Message y for #MesType(1); MESBOX_WINDOW_Y below is the y for #MesType(0), which is also
	 * where the message starts.
	 */
	private static final int MESBOX_FULL_Y = 126;
	private static final int MESBOX_WINDOW_Y = 460;

	Message message;
	Button white;
	Button buttonMenu;
	Button buttonAuto;
	Button buttonSkip;
	Button buttonRestore;
	Button buttonTips;
	FollowingSprite buttonTipsFade;
	ArrayList<Sprite> buttonUI;
	Sprite bgWhite;
	/**
	 * Comparison register: written by the Cmp commands, #Random and a choice click, and read by
	 * #JumpC and #If.
	 */
	int cmp;

	boolean secret = false;
	boolean showName = false;
	/**
	 * Character number last shown in each slot; imgFace, #ImgEmo and #ImgItem use it as the key
	 * into the ResourceDef tables.
	 */
	int[] charaNum = new int[SLOT_SIZE];
	BustSprite[] bustSprite = new BustSprite[SLOT_SIZE];
	FollowingSprite[] emotionSprite = new FollowingSprite[SLOT_SIZE];
	/**
	 * Sprites added by imgEffect for each slot; they are removed by #ImgEffectOff, by
	 * clearSlotSprite and when a new effect replaces them.
	 */
	ArrayList<FollowingSprite>[] effectSprite = new ArrayList[SLOT_SIZE];

	Script script;

	/**
	 * Position in script.parsedData of the line being run; operate() increments it before reading,
	 * so after load() sets it to the saved #MesSta line the next line read is the first one after
	 * it.
	 */
	int index;
	/**
	 * Index of the latest #MesSta; save() stores this rather than index so that a reload replays
	 * the whole message block.
	 */
	int lastIndex;

	boolean operating = true;
	/**
	 * Frame countdown decremented once per internalFrame; while it is above zero, operate(), the
	 * menu button and flings are ignored, and it may go negative without effect.
	 */
	private int waiting = 0;
	/**
	 * Set by #FlagMesAuto(1); while it is true a tap on the white button does nothing, and
	 * internalFrame clears it as soon as speed is no longer AUTO.
	 */
	private boolean flagMesAuto = false;

	StringBuilder sb = new StringBuilder();

	String charaName = "";
	Integer charaNameColor = 0;

	/**
	 * Copy-on-write so that internalFrame can remove finished tasks while iterating and commands
	 * run inside a task can add new ones safely.
	 */
	CopyOnWriteArrayList<Task> taskList = new CopyOnWriteArrayList<Task>();
	ArrayList<Sprite> dialogList = new ArrayList<Sprite>();

	/**
	 * Parallel backlog lists of text and name colour, kept at the same length and capped at 50
	 * entries by the #MesEnd task.
	 */
	LinkedList<String> backLogList = new LinkedList<String>();
	LinkedList<Integer> backLogColor = new LinkedList<Integer>();

	Speed speed = Speed.NORMAL;
	State status = State.NORMAL;

	/**
	 * True when the current message block was read before or SaveData.allSkip is set; SKIP mode
	 * only advances while it holds.
	 */
	private boolean already = false;
	/**
	 * Frames since the toolbar was last restored; internalFrame hides the buttons when it reaches
	 * exactly 150 and SaveData.buttonHide is on.
	 */
	int buttonHideCount = 0;
	boolean isActive = false;
	/**
	 * When set before activation, onActivate runs one more operate() and clears it.
	 */
	public boolean returnOperate = false;

	BackLogModel backLog;
	MenuUI menuUI;
	/**
	 * Leaf model that receives every sprite of priority 48 or above through add(), keeping the
	 * message window and UI in their own layer.
	 */
	ModelBase uiModel;

	Sprite toast;
	Sprite menuToast;
	Sprite messageBox;
	Sprite messageFrame;
	Sprite messageToast;
	Sprite name;
	Sprite imgBack;
	Sprite nameBack;

	public MainModel(Context parent, ViewController controller) {
		super(parent, controller);
	}

	/*
	 * priorityが48以上のスプライトはUI用モデルへ追加する
	 */
	@Override
	public synchronized void add(Sprite go) {
		// Until onInitialize has created uiModel, every sprite stays in this model whatever its
		// priority.
		if (go.priority >= 48 && uiModel != null) {
			uiModel.add(go);
		} else {
			super.add(go);
		}
	}

	@Override
	public void onInitialize() {
		//全体の白枠
		controller.fadeSprite = new Sprite(-88, 0, Resource.texture("black"), 0);
		controller.fadeSprite.scaleValueX = 71;
		controller.fadeSprite.scaleValueY = 40;
		controller.fadeSprite.setAlpha(0);
		

		//ボタン配列
		buttonUI = new ArrayList<Sprite>();

		//パラメーター系の初期化
		SaveData.bgm = "#BgmStop()";
		SaveData.bgColor = "#BgColor(0,0,0)";
		SaveData.mesColor = "#MesColor(0)";
		SaveData.mesType = "#MesType(0)";
		SaveData.mesWin = "#MesWin(0)";
		SaveData.mesName = "#MesName()";
		SaveData.imgBack = "#ImgBackOff()";
		SaveData.flagMesAuto = "";

		for (int i = 0; i < SLOT_SIZE; i++) {
			SaveData.imgBust[i] = "#ImgBustOff(" + i + ")";
			SaveData.imgFace[i] = "";
		}

		// Local flag 1026 always holds the opposite of SaveData.activate; load() and
		// onPurchaseStateChanged keep it in step the same way.
		if (SaveData.activate) {
			FlagManager.set(FlagType.LOCAL, 1026, false);
		} else {
			FlagManager.set(FlagType.LOCAL, 1026, true);
		}

		//UI用のモデル
		uiModel = new ModelBase(context, controller) {
		};
		addLeafModel(uiModel);

		//バックログモデル
		backLog = new BackLogModel(context, controller);
		addLeafModel(backLog);

		//メニューモデル
		menuUI = new MenuUI(context, controller, this);
		// The menu model starts shifted down by 640, the screen height also used for bust
		// placement.
		menuUI.modelY = 640;
		addLeafModel(menuUI);

		//メッセージボード
		message = new Message(47, MESBOX_WINDOW_Y, null, 51);
		add(message);

		//メッセージボックス
		messageBox = new Sprite(10, 410, Resource.texture("x09"), 49);
		add(messageBox);

		//メッセージフレーム
		messageFrame = new Sprite(10, 410, Resource.texture("x02"), 50);
		add(messageFrame);

		//名前背景
		nameBack = new Sprite(10, 360, Resource.texture("x07"), 48);
		add(nameBack);
		nameBack.setVisible(false);

		//スクリプトの読み込み
		script = new Script(context);
		// A new game always starts from script "001"; load() replaces this with
		// SaveData.scriptName.
		script.parseData(script.openFile("001"));

		//メニューボタン
		buttonMenu = new Button(20, 540, Resource.texture("x03_off"), 80) {
			@Override
			public void onReleased() {
				// The menu opens only from NORMAL state, outside a wait and at a savable point,
				// that is after a #MesEnd, #Select or #FlagMesAuto and not during a jump or
				// chapter skip.
				if (waiting > 0 || !savable || status != State.NORMAL) {
					return;
				}

				// A HIDE result from menuButton() marks this model as being in MENU, which stops
				// operate() until menuClosed or the back key returns it to NORMAL.
				MenuUI.Opening st = menuUI.menuButton();
				if (st == MenuUI.Opening.HIDE) {
					status = State.MENU;
				} else if (st == MenuUI.Opening.SHOW && status == State.MENU) {
					status = State.NORMAL;
				}
				speedNormal();
				for (Sprite sprite : buttonUI) {
					sprite.setVisible(false);
				}

				super.onReleased();
			}
		};
		// Each toolbar button widens its hit area (1.2 times wide, 4 times tall) and shifts it by
		// offsetY, so a touch near the bar still counts.
		buttonMenu.breakable = true;
		buttonMenu.hitScaleValueX = 1.2f;
		buttonMenu.hitScaleValueY = 4;
		buttonMenu.offsetY = 60;

		add(buttonMenu);
		buttonUI.add(buttonMenu);

		//オートモードボタン
		buttonAuto = new Button(600, 540, Resource.texture("x04_off"), 80) {
			@Override
			public void onClicked() {
				// The auto button toggles NORMAL and AUTO; from SKIP it returns to NORMAL rather
				// than switching to AUTO.
				if (speed == Speed.NORMAL) {
					speed = Speed.AUTO;
				} else {
					speedNormal();
				}

				super.onClicked();
			}
		};
		buttonAuto.breakable = true;
		buttonAuto.hitScaleValueX = 1.2f;
		buttonAuto.hitScaleValueY = 4;
		buttonAuto.offsetY = 60;

		add(buttonAuto);
		buttonUI.add(buttonAuto);

		//スキップボタン
		//長押しで連続スキップ
		buttonSkip = new Button(820, 540, Resource.texture("x05_off"), 80) {

			@Override
			public void onClicked() {
				// Releasing after a long press (counter above LONG_PRESS) only ends the continuous
				// skip, so the same gesture does not also toggle SKIP on.
				if (longpressCount > LONG_PRESS) {
					// 長押し解除
					longpressCount = 0;
				} else {
					if (speed == Speed.NORMAL) {
						speed = Speed.SKIP;
					} else {
						speedNormal();
					}
				}
				super.onClicked();
			}

			@Override
			public void onPressed() {
				// Holding the button counts up in internalFrame; past LONG_PRESS it skips.
				longpressCount = 1;
				super.onPressed();
			}

			@Override
			public void onReleased() {
				longpressCount = 0;
				super.onReleased();
			}

			@Override
			public void onCanceled() {
				// A cancelled press resets the counter but calls the parent's onReleased, not
				// onCanceled.
				longpressCount = 0;
				super.onReleased();
			}
		};
		buttonSkip.breakable = true;
		buttonSkip.hitScaleValueX = 1.2f;
		buttonSkip.hitScaleValueY = 4;
		buttonSkip.offsetY = 60;

		add(buttonSkip);
		buttonUI.add(buttonSkip);

		buttonTips = new Button(240, 540, Resource.texture("x06_off"), 80) {
			@Override
			public void onReleased() {
				Utility.showDebugDialog(MainModel.this);
			}
		};
		buttonTips.breakable = true;
		buttonTips.hitScaleValueX = 1.2f;
		buttonTips.hitScaleValueY = 4;
		buttonTips.offsetY = 60;

		//ホワイトボタン
		white = new Button(-88, 0, Resource.texture("white"), 70) {
			@Override
			public void onClicked() {
				controller.addTask(controller.new SimpleTask(0) {
					@Override
					public void run(Object self) {
						// The first tap on an unfinished message only completes it (skip() returns
						// true); the next tap finds nothing to reveal and advances the script.
						if (!flagMesAuto) {
							if (!message.skip()) {
								operate();
							}
							// A hidden window comes back on a tap only after the 10-frame wait set
							// by the downward fling, so the fling's own release does not undo it.
							if (status == State.HIDE && waiting <= 0) {

								unhide();
								status = State.NORMAL;
							}
							if (speed == Speed.SKIP) {
								speedNormal();
							}
							if (SaveData.buttonHide) {
								buttonHide();
							}
						}
					}
				});
				super.onClicked();
			}
		};
		white.scaleValueX = 71;
		white.scaleValueY = 40;
		white.hitScaleValueX = 71;
		white.hitScaleValueY = 40;
		white.setColor(0, 0, 0, 0);
		white.breakable = false;

		add(white);

		// Background colour layer at priority 0, recoloured by #BgColor; the background image sits
		// above it at priority 10.
		bgWhite = new Sprite(0, 0, Resource.texture("white"), 0);
		bgWhite.scaleValueX = 71;
		bgWhite.scaleValueY = 40;
		bgWhite.x = -88;
		bgWhite.setColor(0, 0, 0, 1);
		add(bgWhite);
		// Placeholder name sprite, so that hide(), unhide() and #Wait can use name before the
		// first #MesName replaces it.
		name = Resource.textSprite(0, 0, 0, "", 1, 0);
		name.setVisible(true);

		operating = true;

		// Starts the script; because operate() increments index first, the first line run is
		// parsedData[1].
		operate();

		toast = new Sprite(920, 600, Resource.texture("t03"), 100);
		add(toast);
		menuToast = new Sprite(430, 270, Resource.texture("t01_a"), 100);
		add(menuToast);

		// Places the blinking continue marker 100 in from the right edge and 40 up from the bottom
		// of the message box, at half scale.
		messageToast = new Sprite(messageBox.x + messageBox.width - 100,
				messageBox.y + messageBox.height - 40, Resource.texture("a01"),
				60);
		messageToast.scaleValueX = 0.5;
		messageToast.scaleValueY = 0.5;
		add(messageToast);
		super.onInitialize();

	}

	@Override
	public void onActivate() {
		// Only the first activation starts the script; load() sets isActive itself, so a loaded
		// game is not advanced twice.
		if (!isActive) {
			operate();
		}
		isActive = true;

		// Window opacity is SaveData.opacity times 0.2, so a setting of 5 gives full alpha and 3
		// gives 0.6.
		messageBox.setAlpha(SaveData.opacity * 0.2f);
		nameBack.setAlpha(SaveData.opacity * 0.2f);

		// Toolbar buttons sit at y -60 when arranged at the top and 540 otherwise; setInitY makes
		// restoreInitialPoint return them there after buttonHide slides them away.
		for (Sprite b : buttonUI) {
			if (SaveData.buttonArrange) {
				b.y = -60;
				b.setInitY(-60);
			} else {
				b.y = 540;
				b.setInitY(540);
			}
			b.vy = 0;
		}

		menuUI.restoreInitialPoint();
		// Starting at 120 means the auto-hide check at 150 fires 30 frames after activation.
		buttonHideCount = 120;

		if (returnOperate) {
			operate();
			returnOperate = false;
		}
		controller.clearScene();
		super.onActivate();
	}

	/**
	 * メインゲームループ
	 */
	public void internalFrame() {
		// 個別のisActiveでタスクの動作/停止を制御できるようにする
		for (Task task : taskList) {
			// A task with isActive false stays in the list without running; one with isDestroy set
			// is removed after its turn, so a plain Task runs exactly once.
			if (task.isActive) {
				task.doTask();
			}
			if (task.isDestroy) {
				taskList.remove(task);
			}
		}
		if (status == State.NORMAL) {
			// Skip advances only on read text: skip() true means it just completed the message,
			// false means it was already done and the next line runs, so each frame either
			// finishes the text or moves on.
			if (speed == Speed.SKIP && already) {
				if (buttonSkip.getTexture().path != "x05_on") {
					buttonSkip.setTexture(Resource.texture("x05_on"));
				}
				if (buttonAuto.getTexture().path != "x04_off") {
					buttonAuto.setTexture(Resource.texture("x04_off"));
				}
				if (!message.skip()) {
					operate();
				}
			} else if (speed == Speed.AUTO) {
				if (buttonAuto.getTexture().path != "x04_on") {
					buttonAuto.setTexture(Resource.texture("x04_on"));
				}
				if (buttonSkip.getTexture().path != "x05_off") {
					buttonSkip.setTexture(Resource.texture("x05_off"));
				}

				// Auto mode advances as soon as the message is no longer revealing; operate()
				// still returns while waiting is positive, so #Wait pauses are kept.
				if (!message.isSkipping()) {
					operate();
				}
			} else if (longpressCount > LONG_PRESS) { // 長押し
				if (buttonSkip.getTexture().path != "x05_on") {
					buttonSkip.setTexture(Resource.texture("x05_on"));
				}
				if (buttonAuto.getTexture().path != "x04_off") {
					buttonAuto.setTexture(Resource.texture("x04_off"));
				}
				if (!message.skip()) {
					operate();
				}
			} else {
				if (buttonSkip.getTexture().path != "x05_off") {
					buttonSkip.setTexture(Resource.texture("x05_off"));
				}
				if (buttonAuto.getTexture().path != "x04_off") {
					buttonAuto.setTexture(Resource.texture("x04_off"));
				}
			}
			// On unread text the skip button shows its disabled texture, unless a long press is
			// already skipping.
			if (!already && longpressCount <= LONG_PRESS) {
				buttonSkip.setTexture(Resource.texture("x05_not"));
			}
			// longpressCount is incremented later in this frame, so it equals LONG_PRESS for
			// exactly one frame and the vibration fires once per hold.
			if (longpressCount == LONG_PRESS && SaveData.vibration) {
				Vibrator vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(300);
			}
		}
		// Blink alpha is sin(0.08 * count), which repeats every about 79 frames and is positive
		// for about 39 of them; the counter resets when neither toast is shown.
		if (status == State.HIDE) {
			toastCount++;
			float alpha = (float) Math.sin(0.08f * toastCount);

			toast.setVisible(true);
			toast.setAlpha(alpha);
		} else if (status == State.MENU) {
			toastCount++;
			float alpha = (float) Math.sin(0.08f * toastCount);

			menuToast.setVisible(true);
			menuToast.setAlpha(alpha);
		} else {
			toastCount = 0;
			toast.setVisible(false);
			menuToast.setVisible(false);
		}
		// The continue marker blinks only while message.check() is false, the state is NORMAL, the
		// message is visible and the script is running.
		if (!message.check() && status == State.NORMAL && message.isVisible()
				&& operating) {
			messageToast.setVisible(true);
			messageToast.setAlpha((float) Math.sin(0.08f * currentFrame));
		} else {
			messageToast.setVisible(false);
		}
		waiting--;
		buttonHideCount++;
		buttonWait--;
		// The equality test fires once per count-up; the restore strip resets the counter to 0, so
		// the buttons hide again 150 frames later.
		if (buttonHideCount == 150 && SaveData.buttonHide) {
			buttonHide();
		}
		if (speed != Speed.AUTO && flagMesAuto) {
			flagMesAuto = false;
		}
		tween.internalFrame();
		// With quakeFlag 1, 2 or 3 the model jitters every 3rd, 2nd or every frame; (int)(random *
		// 100) % 50 - 25 gives offsets from -25 to 24, and other frames snap back to 0.
		if (currentFrame % (4 - quakeFlag) == 0 && quakeFlag > 0) {
			modelX = (int) (Math.random() * 100) % 50 - 25;
			modelY = (int) (Math.random() * 100) % 50 - 25;
		} else {
			modelX = 0;
			modelY = 0;
		}
		if (longpressCount > 0) {
			longpressCount++;
		}
		// A BGM fade is active while bgmFadeMax is positive: with a max of 30, after 15 frames the
		// volume is 0.5 (falling for a fade-out, rising for a fade-in), and once the time passes
		// the max the volume is set to 0 or 1 and the fade ends.
		if (bgmFadeMax > 0) {
			bgmFadeTime++;
			if (bgmOut) {
				bgmFade = 1 - bgmFadeTime * 1.0f / bgmFadeMax;
			} else {
				bgmFade = bgmFadeTime * 1.0f / bgmFadeMax;
			}
			SoundResource.setVolume(bgmFade);
			if (bgmFadeMax < bgmFadeTime) {
				bgmFade = 0;
				bgmFadeMax = 0;
				if (bgmOut) {
					SoundResource.setVolume(0);
				} else {
					SoundResource.setVolume(1);
				}
			}
		}
		super.internalFrame();
	}

	/**
	 * Slides every toolbar button off-screen at 4 units per frame (upwards when arranged at the
	 * top) and puts a 960x40 invisible strip at that edge; releasing the strip stops them, puts
	 * them back and restarts the hide countdown.
	 */
	void buttonHide() {
		// Only one restore strip exists at a time; an older one is removed before a new one is
		// made.
		if (buttonRestore != null) {
			buttonRestore.remove();
		}
		int arrange = 1;
		if (SaveData.buttonArrange) {
			arrange = -1;
		}
		for (Sprite b : buttonUI) {
			b.vy = arrange * 4;
		}
		int y = 600;
		if (SaveData.buttonArrange) {
			y = 0;
		}
		buttonRestore = new Button(0, y, null, 100) {
			@Override
			public void onReleased() {
				for (Sprite b : buttonUI) {
					b.vy = 0;
					b.restoreInitialPoint();
				}
				buttonHideCount = 0;
				remove();
				super.onReleased();
			}
		};
		buttonRestore.width = 960;
		buttonRestore.height = 40;
		buttonRestore.breakable = true;
		add(buttonRestore);
	}

	/**
	 * Always re-reads the file at the given path; an unknown label sends index to 0, and since the
	 * loop in operate(String) increments index after the command, execution continues at the line
	 * after the label's index.
	 */
	public void jump(Uri uri, String label) {
		// operating is cleared during parsing and then restored, so a jump made inside a chained
		// command leaves the caller's loop state as it was, while savable stays false.
		boolean wasOperating = operating;
		operating = false;
		savable = false;
		script.parseData(script.openFileAbsolutePath(uri.getPath()));
		if (script.labelList.containsKey(label)) {
			index = script.labelList.get(label);
		} else {
			index = 0;
		}
		operating = wasOperating;
	}

	public void jump(String scriptName, String label) {
		if (NovelGameActivity.isDebug(NovelGameActivity.getContext())) {
			if (scriptName.equals(script.getPath())) {
				NovelGameActivity.showToast("标签：" + label + "移动到");
			} else {
				NovelGameActivity.showToast("剧本：" + scriptName + "　标签：" + label
						+ "移动到");
			}
		}

		boolean wasOperating = operating;
		operating = false;
		savable = false;
		// The file is parsed only when the name differs from the current script, so a local jump
		// just moves index.
		if (!scriptName.equals(script.getPath())) {
			script.parseData(script.openFile(scriptName));
		}
		if (script.labelList.containsKey(label)) {
			index = script.labelList.get(label);
		} else {
			index = 0;
		}
		operating = wasOperating;
	}

	public void operateDebug(String cmd) {
		operate(cmd);
	}

	/**
	 * シナリオスクリプトを１行ずつ読み進める
	 */
	synchronized void operate() {
		// Any of the three guards returns without side effects, which is what lets taps, tasks and
		// frame updates call this freely.
		if (!operating || waiting > 0 || status != State.NORMAL) {
			return;
		}
		// controller.taskSync is held false while the line and any lines it chains run, and set
		// back to true afterwards.
		controller.taskSync = false;
		if (script.parsedData.size() > index) {
			index++;
			savable = false;
			try {
				operate(script.parsedData.get(index));
			} catch (Exception e) {
				e.printStackTrace();
				NovelGameActivity
						.showToast("剧本错误：" + index + "行附近");
			}
		}
		controller.taskSync = true;
	}

	/**
	 * Long-press threshold in frames, counted by longpressCount from the press of the skip button.
	 */
	static final private int LONG_PRESS = 45;

	/**
	 * コマンドを実行し、文章であればバッファに溜めます
	 */
	synchronized void operate(String cmd) {
		// Replayed SaveData slots may be null or empty for unused slots, and those are ignored
		// here.
		if (cmd == null || cmd == "") {
			return;
		}
		// Captured once so that tasks queued now still see whether a long press was skipping when
		// the command ran.
		final boolean skipping = longpressCount > LONG_PRESS;
		int i = 0;
		// Busts faded to alpha 0 or below, such as by #ImgBustOffAdv's fade, are cleared here
		// along with their attachments and tweens.
		while (i < SLOT_SIZE) {
			if (bustSprite[i] != null && bustSprite[i].getAlpha() <= 0) {
				clearSlotSprite(i);
			}
			i++;
		}

		// 中断されるまで後続の行を続けて処理する
		while (true) {
			// The loop keeps running lines until a command returns; commands that need a pause
			// (#MesEnd, #Select, #Wait, wipes, #End, #Staff, #FlagMesAuto) return, the others fall
			// through to the next line.
			if (cmd.startsWith("#")) {
				final Program p = new Program(cmd);
				Log.d("MainModel", index + "/" + p.body);

				if (p.body.equals("MesEnd")) {
					// The text is copied out and the buffer emptied immediately, so the next block
					// starts clean even though display happens in a later controller task.
					final String mes = sb.toString();
					sb.delete(0, sb.length());
					savable = true;
					if (!chapterSkip) {
						controller.addTask(controller.new SimpleTask(0) { // ChapterSkip中は文字を描画しない
							@Override
							public void run(Object self) {
										String retMes;
										// Text is shown at once when skipping, and revealed
										// gradually otherwise.
										if (speed != Speed.SKIP && !skipping) {
											retMes = message.mes(mes, false);
										} else {
											retMes = message.mes(mes, true);
										}
										
										// Named lines are logged as "name\nmessage"; unnamed lines
										// get colour -1 in the parallel colour list.
										if (!charaName.equals("")) {
											retMes = charaName + "\n" + retMes;
										} else {
											charaNameColor = -1;
										}
										backLogList.addLast(retMes);
										backLogColor.add(charaNameColor);
										if (backLogList.size() > 50) {
											backLogList.removeFirst();
											backLogColor.removeFirst();
										}
										charaName = "";
										if (status != State.HIDE) {
											message.setVisible(true);
										}
										// #Save only arms autoSave; the save happens here at the
										// next message, writing slot 0 and showing an icon that
										// fades in over 20 frames, holds, fades out from frame 40
										// and is removed at frame 60.
										if (autoSave) {
											save();
											SaveData.saveSlot(0);
											autoSave = false;
											Sprite spr = new Sprite(895, 475,
													Resource.texture("autosave_on"),
													120) {
												public void internalFrame() {
													if (currentFrame < 20) {
														setAlpha(currentFrame / 20.0f);
													}
													if (currentFrame > 40) {
														setAlpha(1 - (currentFrame - 40) / 20.0f);
													}
													if (currentFrame == 60) {
														remove();
													}
													super.internalFrame();
												}
											};
											spr.setAlpha(0);
											add(spr);
										}
								}
							});
						}

					return;

				} else if (p.body.equals("MesSta")) {
					lastIndex = index;
					// The read check is made before marking the line read, so already reflects
					// earlier playthroughs and not the current one.
					if (FlagManager.hasRead(script.getPath(), index)) {
						already = true;
					} else {
						already = false;
					}
					if (SaveData.allSkip) {
						already = true;
					}
					FlagManager.read(script.getPath(), index);

				} else if (p.body.equals("Select")) {

					// args[0] is the option count; an extra trailing argument is taken as the
					// default value, so #Select(2,Yes,No,1) gives options Yes and No with default
					// 1, while #Select(2,Yes,No) has default 0.
					int num = Integer.parseInt(p.args[0]);
					if (num + 1 < p.argnum) {
						selectButton(num, Integer.parseInt(p.args[p.argnum - 1]),
								new ArrayList<String>(Arrays.asList(p.args)).subList(1, p.argnum - 1));
					} else {
						selectButton(num, 0,
								new ArrayList<String>(Arrays.asList(p.args)).subList(1, p.argnum));
					}
					savable = true;
					return;
				} else if (p.body.equals("Jump")) {

					jump(script.getPath(), p.args[0]);
				} else if (p.body.equals("JumpC")) {

					// Conditional jump within the current script when cmp equals args[0].
					if (cmp == Integer.parseInt(p.args[0])) {
						jump(script.getPath(), p.args[1]);
					}
				} else if (p.body.equals("JumpF")) {

					jump(p.args[0], p.args[1]);
				} else if (p.body.equals("If")) {

					boolean flag = false;

					// The operator is given as 0 or ==, 1 or >=, 2 or <=; any other operator
					// leaves flag false, so the If block is skipped.
					if (p.args[0].equals("0") || p.args[0].equals("==")) {

						if (cmp == Integer.parseInt(p.args[1])) {
							flag = true;
						}
					} else if (p.args[0].equals("1") || p.args[0].equals(">=")) {

						if (cmp >= Integer.parseInt(p.args[1])) {
							flag = true;
						}
					} else if (p.args[0].equals("2") || p.args[0].equals("<=")) {

						if (cmp <= Integer.parseInt(p.args[1])) {
							flag = true;
						}
					}

					// A false condition moves index to the matching Else or EndIf, and the loop's
					// increment resumes on the line after it.
					if (!flag) {
						index = findLine(true);
					}
				} else if (p.body.equals("Else")) {

					// Reaching Else means the true branch has finished, so it skips to the
					// matching EndIf; findLine(false) does not stop at an Else.
					index = findLine(false);
				} else if (p.body.equals("EndIf")) {
					;
				} else if (p.body.equals("Quake")) {

					// RepeatTask(4) runs with repeat 3, 2, 1, 0, so the offsets go 20, 0, 20, 0
					// and the window ends at rest.
					taskList.add(new RepeatTask(4) {
						@Override
						protected void run() {
							for (Sprite spr : message.getMessageSprite()) {
								spr.offsetX = repeat % 2 * 20;
								spr.offsetY = repeat % 2 * 20;

							}
							messageBox.offsetX = repeat % 2 * 20;
							messageBox.offsetY = repeat % 2 * 20;
							messageFrame.offsetX = repeat % 2 * 20;
							messageFrame.offsetY = repeat % 2 * 20;
						}
					});

				} else if (p.body.equals("QuakeStart")) {
					// The command is recorded even during a chapter skip so that load() reapplies
					// it; the strength is clamped to 1 to 3.
					SaveData.quakeFlag = cmd;
					// スキップ中はフラグだけ保存して描画をスキップする
					if (chapterSkip) {
						return;
					}
					quakeFlag = Integer.parseInt(p.args[0]);
					if (quakeFlag > 3) {
						quakeFlag = 3;
					}
					if (quakeFlag < 1) {
						quakeFlag = 1;
					}
				} else if (p.body.equals("QuakeStop")) {
					SaveData.quakeFlag = cmd;
					if (chapterSkip) {
						return;
					}
					quakeFlag = 0;
				} else if (p.body.equals("Vib")) {
					if (SaveData.vibration) {
						Vibrator vibrator = (Vibrator) context
								.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(300);
					}

				} else if (p.body.equals("Se")) {

					try {
						// Sound effects are looked up by index in sound.se; a bad index or number
						// is only printed and does not stop the script.
						SoundResource.playSE(sound.se.get(Integer
								.parseInt(p.args[0])));
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (p.body.equals("Bgm")) {
					// Starting a track cancels any fade in progress; "#Bgm()" has the single empty
					// argument that Program gives an empty argument list, so it replays
					// SaveData.bgmNumber.
					SaveData.bgm = cmd;
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							bgmOut = false;
							bgmFadeMax = 0;
							bgmFadeTime = 0;
							bgmFade = 1;
							if (!"".equals(p.args[0])) {
								bgm(p.args[0]);
							} else {
								bgm(SaveData.bgmNumber);
							}
							SoundResource.setVolume(bgmFade);
							// "#Bgm()" keeps the number it played.
							if (!"".equals(p.args[0])) SaveData.bgmNumber = p.args[0];
						}

					});
				} else if (p.body.equals("BgmStop")) {
					SaveData.bgm = cmd;
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							SoundResource.stopBGM();
						}
					});
				} else if (p.body.equals("BgmOut")) {
					// Saved as a stop, so a game loaded after a fade-out starts silent; the fade
					// length defaults to 30 frames.
					SaveData.bgm = "#BgmStop()";
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							int time = 30;
							if (p.argnum > 0 && !"".equals(p.args[0])) {
								time = Integer.parseInt(p.args[0]);
							}

							if (SoundResource.isPlaying()) {
								bgmOut = true;
								bgmFadeMax = time;
								bgmFadeTime = 0;
							} else {
								SoundResource.setVolume(0);
							}
						}
					});
				} else if (p.body.equals("BgmIn")) {
					// Saved as "#Bgm()", which on load restarts SaveData.bgmNumber at full volume;
					// live, it fades a playing track up from 0 over args[0] frames, 30 by default.
					SaveData.bgm = "#Bgm()";
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							int time = 30;
							if (p.argnum > 0 && !"".equals(p.args[0])) {
								time = Integer.parseInt(p.args[0]);
							}

							if (SoundResource.isPlaying()) {
								bgmOut = false;
								bgmFadeMax = time;
								bgmFadeTime = 0;
								SoundResource.setVolume(0);
							} else {
								SoundResource.setVolume(1);
							}
						}
					});
				} else if (p.body.equals("ImgBust")) {
					SaveData.imgBust[Integer.parseInt(p.args[0])] = cmd;
					if (chapterSkip) {
						return;
					}
					// Arguments are slot, number, x and rotation; y is passed as 0 and yAuto puts
					// the bust's bottom at y 640.
					imgBust(Integer.parseInt(p.args[0]), Integer.parseInt(p.args[1]),
							Integer.parseInt(p.args[2]), 0,
							Integer.parseInt(p.args[3]), true);
				} else if (p.body.equals("ImgBustAdv")) {
					SaveData.imgBust[Integer.parseInt(p.args[0])] = cmd;
					if (chapterSkip) {
						return;
					}
					// Direction 1 to 4 sets the slide vector left, up, right or down; imgBust
					// starts the sprite beyond the opposite edge, so direction 1 (vx -1) enters
					// from x 960.
					int direction = Integer.parseInt(p.args[5]);
					double vx = 0, vy = 0;
					int fade = Integer.parseInt(p.args[4]);
					int time = Integer.parseInt(p.args[6]);
					if (direction == 1) {
						vx = -1;
					}
					if (direction == 2) {
						vy = -1;
					}
					if (direction == 3) {
						vx = 1;
					}
					if (direction == 4) {
						vy = 1;
					}
					imgBust(Integer.parseInt(p.args[0]), Integer.parseInt(p.args[1]),
							Integer.parseInt(p.args[2]), Integer.parseInt(p.args[3]),
							0, false, vx, vy, fade, time);
				} else if (p.body.equals("ImgBustXY")) {
					SaveData.imgBust[Integer.parseInt(p.args[0])] = cmd;
					if (chapterSkip) {
						return;
					}
					imgBust(Integer.parseInt(p.args[0]), Integer.parseInt(p.args[1]),
							Integer.parseInt(p.args[2]), Integer.parseInt(p.args[3]),
							Integer.parseInt(p.args[4]), false);
				} else if (p.body.equals("ImgBustXYScaled")) {
					SaveData.imgBust[Integer.parseInt(p.args[0])] = cmd;
					if (chapterSkip) {
						return;
					}
					// args[5] and args[6] are percentages, so 150 gives a scale of 1.5.
					imgBust(Integer.parseInt(p.args[0]), Integer.parseInt(p.args[1]),
							Integer.parseInt(p.args[2]), Integer.parseInt(p.args[3]),
							Integer.parseInt(p.args[4]), false, 0, 0, 0, 0,
							0.01f * Integer.parseInt(p.args[5]),
							0.01f * Integer.parseInt(p.args[6])
							);
				} else if (p.body.equals("ImgBustOff")) {
					// SaveData.clearSlot runs before the off command is recorded, and the sprite
					// removal is deferred to a controller task.
					final int slot = Integer.parseInt(p.args[0]);
					SaveData.clearSlot(slot);
					SaveData.imgBust[Integer.parseInt(p.args[0])] = cmd;
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							clearSlotSprite(slot);
						}
					});
				} else if (p.body.equals("ImgBustOffAdv")) {

					final int time = Integer.parseInt(p.args[3]);
					final int slot = Integer.parseInt(p.args[0]);
					SaveData.clearSlot(slot);
					// Recorded as a plain #ImgBustOff, so a reload removes the bust without
					// replaying the exit animation.
					SaveData.imgBust[slot] = "#ImgBustOff(" + slot + ")";
					if (chapterSkip) {
						return;
					}
					final int fade = Integer.parseInt(p.args[1]);
					final int direction = Integer.parseInt(p.args[2]);
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							Sprite s = bustSprite[slot];
							if (bustSprite[slot] != null) {
								// With skip active, or with neither fade nor direction, the bust
								// goes at once; && binds tighter, so the last two tests only
								// matter together.
								if (speed == Speed.SKIP || skipping || fade == 0
										&& direction == 0) {
									clearSlotSprite(slot);
								} else {
									if (fade > 0) {
										// Fades alpha from 1 to -1 over fade frames, so it reaches
										// 0 halfway, and the next operate(String) then clears the
										// slot.
										FadeTo f = new FadeTo(bustSprite[slot], 1,
												-1, fade, new Linear());
										tween.add(f);
										if (bustSprite[slot] != null) {
											bustSprite[slot].removeColor();
										}
									}
									if (direction != 0) {
										double ex = 0, ey = 0;
										// Exit targets: 1 off the left edge, 2 down to y 640, 3 to
										// x 1136, 4 above the top edge.
										if (direction == 1) {
											ex = 0 - s.width;
											ey = s.y;
										}
										if (direction == 2) {
											ex = s.x;
											ey = 640;
										}
										if (direction == 3) {
											ex = 1136;
											ey = s.y;
										}
										if (direction == 4) {
											ex = s.x;
											ey = 0 - s.height;
										}
										Motion m = new MoveTo(s, ex, ey, time,
												new Linear());
										tween.add(m);
									}
								}
							}
						}
					});
				} else if (p.body.equals("ImgFace")) {
					// ImgFaceは何もしない
				} else if (p.body.equals("ImgFaceAdv")) {
					try {
						// Takes six numeric arguments (slot, brow, eyes, mouth, colour, closed
						// eyes); a bad value shows a toast instead of stopping the script.
						SaveData.imgFace[Integer.parseInt(p.args[0])] = cmd;
						if (chapterSkip) {
							return;
						}
						final int slot = Integer.parseInt(p.args[0]);
						final int brow = Integer.parseInt(p.args[1]);
						final int eyes = Integer.parseInt(p.args[2]);
						final int mouth = Integer.parseInt(p.args[3]);
						// 肌の色と目つぶり
						final int color = Integer.parseInt(p.args[4]);
						final int shutEye = Integer.parseInt(p.args[5]);
						imgFace(slot, brow, eyes, mouth, color, shutEye);
					} catch (Exception e) {
						NovelGameActivity.showToast("不正なパラメータ:imgFace="
								+ p.args[0] + "/@" + index);
					}
				} else if (p.body.equals("ImgEmo")) {
					SaveData.imgEmo[Integer.parseInt(p.args[0])] = cmd;
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							try {
								int slot = Integer.parseInt(p.args[0]);
								int emo = Integer.parseInt(p.args[1]);
								// Expressions 1 to 8 look up offsets in the character's tables;
								// the offsets are scaled by the bust's scale and the new sprite
								// replaces any previous one, 0 removes it, and other values do
								// nothing.
								if (emo > 0 && emo <= 8) {
									int x = ResourceDef.imgEmotionX.get(charaNum[slot])[emo - 1];
									int y = ResourceDef.imgEmotionY.get(charaNum[slot])[emo - 1];
									Sprite b = bustSprite[slot];

									FollowingSprite f = new FollowingSprite(b.x + x, b.y + y,
											Resource.texture(ResourceDef.imgEmotionPath
													.get(emo)), b.priority + 1, b);
									add(f);
									f.offsetX = x * b.scaleValueX;
									f.offsetY = y * b.scaleValueY;
									f.scaleValueX = b.scaleValueX;
									f.scaleValueY = b.scaleValueY;
									// 古いスプライトはここで削除する
									if (emotionSprite[slot] != null) {
										emotionSprite[slot].remove();
										emotionSprite[slot] = null;
									}
									emotionSprite[slot] = f;
								} else if (emo == 0) {
									if (emotionSprite[slot] != null) {
										emotionSprite[slot].remove();
										emotionSprite[slot] = null;
									}
								}
							} catch (Exception e) {
								NovelGameActivity
										.showToast("エラー:imgEmo=" + p.args[0] + "/@"
												+ index);
							}
						}
					});
				} else if (p.body.equals("ImgItem")) {

					SaveData.imgItem[Integer.parseInt(p.args[0])] = cmd;
					if (chapterSkip) {
						return;
					}
					final int slot = Integer.parseInt(p.args[0]);
					final int item = Integer.parseInt(p.args[1]);
					Integer.parseInt(p.args[2]);
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							try {
								if (bustSprite[slot] != null) {
									Sprite b = bustSprite[slot];
									int n = charaNum[slot];
									// Item numbers are 1-based: item 1 uses the character's first
									// item path, and a number past the table adds nothing.
									if (ResourceDef.imgItemPath.get(n) != null
											&& ResourceDef.imgItemPath.get(n).length > item - 1) {
										FollowingSprite f = new FollowingSprite(0, 0,
												Resource.texture(ResourceDef.imgItemPath.get(n)[item - 1]),
												b.priority + 2, b);
										f.followVisibility = true;
										add(f);
									}
								}
							} catch (Exception e) {
								NovelGameActivity
										.showToast("不正なパラメータ:imgItem=" + p.args[0] + "/@"
												+ index);
							}
						}
					});
				} else if (p.body.equals("ImgBack")) {
					SaveData.imgBack = cmd;
					if (chapterSkip) {
						return;
					}
					try {
						imgBack(Integer.parseInt(p.args[0]));
					} catch (Exception e) {
						NovelGameActivity.showToast("不正なパラメータ:imgBack="
								+ p.args[0] + "/@" + index);
					}
				} else if (p.body.equals("ImgBackOff")) {
					SaveData.imgBack = cmd;
					if (chapterSkip) {
						return;
					}
					if (MainModel.this.imgBack != null) {
						MainModel.this.imgBack.setVisible(false);
					}
				} else if (p.body.equals("ImgAlpha")) {
					final int slot = Integer.parseInt(p.args[0]);
					final int percent = Integer.parseInt(p.args[1]);
					SaveData.imgAlpha[slot] = cmd;
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							if (bustSprite[slot] != null) {
								bustSprite[slot].setAlpha(0.01f * percent);
							}
						}
					});
				} else if (p.body.equals("ImgScale")) {
					final int slot = Integer.parseInt(p.args[0]);
					final int percent = Integer.parseInt(p.args[1]);
					SaveData.imgScale[slot] = cmd;
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							if (bustSprite[slot] != null) {
								bustSprite[slot].setScaleXY(0.01 * percent);
							}
						}
					});
				} else if (p.body.equals("ImgAnim")) {
					final int slot = Integer.parseInt(p.args[0]);
					final int type = Integer.parseInt(p.args[1]);
					final int vector = Integer.parseInt(p.args[2]);
					// Inside this branch the local speed hides the Speed field of the same name.
					final int speed = Integer.parseInt(p.args[3]);
					final int velocity = Integer.parseInt(p.args[4]);
					SaveData.imgAnim[slot] = cmd;
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							if (bustSprite[slot] != null) {
								tween.add(new Quake(bustSprite[slot], type, vector, speed,
										velocity));
							}
						}
					});

				} else if (p.body.equals("ImgEffect")) {

					imgEffect(Integer.parseInt(p.args[0]), Integer.parseInt(p.args[1]));
				} else if (p.body.equals("ImgEffectOff")) {
					try {
						int slot = Integer.parseInt(p.args[0]);
						if (effectSprite[slot] != null) {
							for (Sprite spr : effectSprite[slot]) {
								spr.remove();
							}
							effectSprite[slot] = null;
						}
					} catch (Exception e) {
						NovelGameActivity.showToast("不正なパラメータ:ImgEffectOff="
								+ p.args[0] + "/@" + index);
					}
				} else if (p.body.equals("BgColor")) {
					SaveData.bgColor = cmd;
					if (chapterSkip) {
						return;
					}
					try {
						// Components are given as 0 to 255 and divided by 255, so
						// #BgColor(255,128,0) gives 1.0, about 0.5 and 0.
						bgWhite.setColor(Float.parseFloat(p.args[0]) / 255,
								Float.parseFloat(p.args[1]) / 255,
								Float.parseFloat(p.args[2]) / 255);
					} catch (Exception e) {
						NovelGameActivity.showToast("不正なパラメータ:BgColor="
								+ p.args[0] + "/@" + index);
					}
				} else if (p.body.equals("MesColor")) {
					SaveData.mesColor = cmd;
					if (chapterSkip) {
						return;
					}
					// Index into textColor, which has entries 0 to 3.
					message.setBaseColor(textColor[Integer.parseInt(p.args[0])]);
				} else if (p.body.equals("MesType")) {
					SaveData.mesType = cmd;
					if (chapterSkip) {
						return;
					}
					// Type 0 puts the text in the lower window with the box hidden; type 1 moves
					// it to the full-screen y of 126 and shows the box.
					if (p.args[0].equals("0")) {
						message.y = MESBOX_WINDOW_Y;
						messageBox.setVisible(false);
					} else if (p.args[0].equals("1")) {
						message.y = MESBOX_FULL_Y;
						messageBox.setVisible(true);
					}
				} else if (p.body.equals("MesWin")) {
					SaveData.mesWin = cmd;
					if (chapterSkip) {
						return;
					}
					if (messageBox != null) {
						// -1 hides the window (and the name if shown); 0 and 2 select the x09 box,
						// 1 and 3 the x10 box and set secret, and any other value keeps the
						// current texture.
						if (p.args[0].equals("-1")) {
							messageBox.setVisible(false);
							messageFrame.setVisible(false);
							if (showName) {
								nameBack.setVisible(false);
								name.setVisible(false);
							}
						} else {
							messageBox.setVisible(true);
							messageFrame.setVisible(true);
							if (showName) {
								nameBack.setVisible(true);
								name.setVisible(true);
							}
							if (p.args[0].equals("0")) {
								messageBox.setTextureAuto(Resource.texture("x09"));
								secret = false;
							} else if (p.args[0].equals("1")) {
								messageBox.setTextureAuto(Resource.texture("x10"));
								secret = true;
							} else if (p.args[0].equals("2")) {
								messageBox.setTextureAuto(Resource.texture("x09"));
								secret = false;
							} else if (p.args[0].equals("3")) {
								messageBox.setTextureAuto(Resource.texture("x10"));
								secret = true;
							}
						}
					}
				} else if (p.body.equals("MesName")) {
					SaveData.mesName = cmd;
					if (chapterSkip) {
						return;
					}
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							if (name != null) {
								name.remove();
							}
							int color = 0;
							try {
								// The optional second argument chooses a nameColor entry; a
								// missing or non-numeric value stays 0.
								if (p.argnum >= 2) {
									color = Integer.parseInt(p.args[1]);
								}
							} catch (NumberFormatException e) {

							}

							name = Resource.splitTextSprite((int) nameBack.x, (int) nameBack.y
									+ 1, nameBack.priority + 1, p.args[0], 32,
									nameColor[color], 280, 55, false);
							add(name);
							charaName = p.args[0];
							charaNameColor = nameColor[color];
							// Color.rgb(255,255,255) equals -1 as an int, so the default white
							// name is logged in the backlog as green (88,255,88).
							if (charaNameColor == 0 || charaNameColor == -1) {
								charaNameColor = Color.rgb(88, 255, 88);
							}
							if (charaName.equals("")) {
								messageFrame.setTextureAuto(Resource.texture("x02"));
								nameBack.setVisible(false);
								showName = false;
							} else {
								messageFrame.setTextureAuto(Resource.texture("x02"));
								nameBack.setVisible(true);
								showName = true;
							}
						}
					});
				} else if (p.body.equals("WipeOut")) {
					final int time;
					// The wipe lasts 30 frames, or 1 frame when skipping, and the following #Wait
					// of the same length pauses the script until it ends.
					if (speed == Speed.SKIP || skipping) {
						time = 1;
					} else {
						time = 30;
					}
					taskList.add(new RepeatTask(time) {
						@Override
						protected void run() {
							// RepeatTask passes repeat from time-1 down to 0, so the overlay alpha
							// rises from 1/30 to 1; WipeIn below uses repeat/time and falls to 0.
							float fraction = (float) (time - repeat) / time;
							if (p.args[0].equals("0")) {
								white.setColor(0, 0, 0, fraction);
							} else if (p.args[0].equals("1")) {
								white.setColor(fraction, fraction, fraction, fraction);
							} else if (p.args[0].equals("2")) {
								white.setColor(fraction, 0, 0, fraction);
							} else if (p.args[0].equals("3")) {
								white.setColor(0, fraction, 0, fraction);
							} else if (p.args[0].equals("4")) {
								white.setColor(0, 0, fraction, fraction);
							}
						}
					});
					operate("#Wait(" + time + ")");
					return;
				} else if (p.body.equals("WipeIn")) {
					final int time;
					if (speed == Speed.SKIP || skipping) {
						time = 1;
					} else {
						time = 30;
					}
					taskList.add(new RepeatTask(time) {
						@Override
						protected void run() {
							float fraction = (float) repeat / time;
							if (p.args[0].equals("0")) {
								white.setColor(0, 0, 0, fraction);
							} else if (p.args[0].equals("1")) {
								white.setColor(fraction, fraction, fraction, fraction);
							} else if (p.args[0].equals("2")) {
								white.setColor(fraction, 0, 0, fraction);
							} else if (p.args[0].equals("3")) {
								white.setColor(0, fraction, 0, fraction);
							} else if (p.args[0].equals("4")) {
								white.setColor(0, 0, fraction, fraction);
							}
						}
					});
					operate("#Wait(" + time + ")");
					return;
				} else if (p.body.equals("Flash")) {
					// The overlay is shown at full colour and cleared 6 frames later; the loop
					// does not return, so later lines run now and only subsequent operate() calls
					// wait out the 6 frames.
					white.setAlpha(1.0f);
					if (p.args[0].equals("0")) {
						white.setColor(1, 1, 1);
					} else if (p.args[0].equals("1")) {
						white.setColor(1, 0, 0);
					} else if (p.args[0].equals("2")) {
						white.setColor(0, 1, 0);
					} else if (p.args[0].equals("3")) {
						white.setColor(0, 0, 1);
					} else if (p.args[0].equals("4")) {
						white.setColor(0, 0, 0);
					} else {
						NovelGameActivity.showToast("不正なパラメータ:Flash=" + p.args[0]);
					}

					taskList.add(new TimerTask(6) {
						@Override
						protected void run() {
							white.setAlpha(0);
						}
					});

					waiting = 6;
				} else if (p.body.equals("FlagSON")) {
					FlagManager.set(FlagType.LOCAL, Integer.parseInt(p.args[0]), true);
				} else if (p.body.equals("FlagSOFF")) {
					FlagManager.set(FlagType.LOCAL, Integer.parseInt(p.args[0]), false);
				} else if (p.body.equals("CmpS")) {
					final int slot = Integer.parseInt(p.args[0]);
					boolean b = FlagManager.get(FlagType.LOCAL, slot);
					if (b) {
						cmp = 1;
					} else {
						cmp = 0;
					}
					if (NovelGameActivity.isDebug(NovelGameActivity.getContext())) {
						NovelGameActivity.showToast("比較(S)" + slot + "："
								+ cmp);
					}
				} else if (p.body.equals("FlagCON")) {
					FlagManager.set(FlagType.GLOBAL, Integer.parseInt(p.args[0]), true);
					// Turning on global flag 2 also adds the rule button to the menu.
					if (Integer.parseInt(p.args[0]) == 2) {
						menuUI.addRuleButton();
					}
				} else if (p.body.equals("FlagCOFF")) {
					FlagManager.set(FlagType.GLOBAL, Integer.parseInt(p.args[0]), false);
				} else if (p.body.equals("CmpC")) {
					final int slot = Integer.parseInt(p.args[0]);
					boolean b = FlagManager.get(FlagType.GLOBAL, slot);
					if (b) {
						cmp = 1;
					} else {
						cmp = 0;
					}
					if (NovelGameActivity.isDebug(NovelGameActivity.getContext())) {
						NovelGameActivity.showToast("比較(C)：" + slot
								+ "：" + cmp);
					}
				} else if (p.body.equals("FlagION")) {
					FlagManager.set(FlagType.ITEM, Integer.parseInt(p.args[0]), true);
				} else if (p.body.equals("FlagIOFF")) {
					FlagManager.set(FlagType.ITEM, Integer.parseInt(p.args[0]), false);
				} else if (p.body.equals("CmpI")) {
					boolean b = FlagManager.get(FlagType.ITEM, Integer.parseInt(p.args[0]));
					if (b) {
						cmp = 1;
					} else {
						cmp = 0;
					}
				} else if (p.body.equals("NumberSet") || p.body.equals("NumberAdd")
						|| p.body.equals("NumberSub")) {
					// 数値系コマンドは何もしない
				} else if (p.body.equals("Kokuhaku")) {
					// Only recorded, so that load() replays it.
					SaveData.kokuhaku = cmd;
				} else if (p.body.equals("Tips")) {
					int tipId = Integer.parseInt(p.args[0]);
					int value = Integer.parseInt(p.args[1]);
					// Tip values other than 0 or 1 are ignored.
					if (value >= 0 && value <= 1) {
						SaveData.tips.put(tipId, value);
						newTips = true;
					}
				} else if (p.body.equals("CmpN")) {
					cmp = FlagManager.getNumber(Integer.parseInt(p.args[0]));

				} else if (p.body.equals("End")) {
					// Ends the script: a bad-end run returns to the ending list, others to the
					// title, and ret 1 (set by #Ret) also shows a dialog.
					operating = false;
					savable = false;
					if (fromBadEnd) {
						controller.changeScene(new EndingListModel(context, controller));
					} else {
						controller.changeScene(new TitleModel(context, controller));
						if (ret == 1) {
							NovelGameActivity.showDialog("从标题画面的购买键\n可购买本篇的下文。");
						}
					}
					return;

				} else if (p.body.equals("FlagMesAuto")) {
					// 1 forces AUTO and makes taps ignored; 0 returns to normal speed.
					if (p.args[0].equals("0")) {
						speedNormal();
						flagMesAuto = false;
					} else if (p.args[0].equals("1")) {
						speed = Speed.AUTO;
						flagMesAuto = true;
					}
					savable = true;
					return;
				} else if (p.body.equals("Random")) {
					try {
						int r = Integer.parseInt(p.args[0]);
						Random rand = new Random();
						// cmp becomes a value from 0 to r-1, so #Random(3) gives 0, 1 or 2.
						cmp = rand.nextInt(r);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				} else if (p.body.equals("L")) {
					// Chapter label stored in save data through save().
					lastChapter = p.args[0];

				} else if (p.body.equals("OpEnd")) {

					controller.changeScene(new TitleModel(context, controller));
				} else if (p.body.equals("Wait")) {
					if (!operating) {
						return;
					}
					if (name != null) {
						name.remove();
					}
					messageFrame.setTextureAuto(Resource.texture("x02"));
					nameBack.setVisible(false);
					showName = false;
					// When skipping, any wait shortens to 2 frames.
					int w = Integer.parseInt(p.args[0]);
					if (speed == Speed.SKIP || skipping) {
						w = 2;
					}
					// waiting reaches 0 one frame before the TimerTask fires, so the timer's
					// operate() is not blocked; with #Wait(30), waiting is 29 and the timer fires
					// on frame 30.
					waiting = w - 1;
					message.setVisible(false);

					taskList.add(new TimerTask(w) {
						@Override
						public void run() {
							// Only NORMAL resumes from the timer; in AUTO and SKIP internalFrame
							// advances once waiting has run out.
							if (speed == Speed.NORMAL) {
								operate();
							}
						}
					});
					return;
				} else if (p.body.equals("Staff")) {
					speedNormal();
					// A plain Task runs once on the next frame, switching to the staff roll with
					// this model passed along.
					taskList.add(new Task() {
						@Override
						protected void run() {
							controller.changeScene(new EndingModel(context, controller,
									MainModel.this));
						}
					});
					return;
				} else if (p.body.equals("Save")) {
					// Deferred: the save is made at the next #MesEnd task.
					autoSave = true;
				} else if (p.body.equals("Activate")) {
					// 追加解禁フラグ
					try {
						// 0 to 5 set the unlock flags and 10 to 15 clear the same flags; other
						// numbers change nothing.
						int slot = Integer.parseInt(p.args[0]);
						if (slot == 0) {
							SaveData.activate = true;
						} // ストーリーフラグ
						if (slot == 1) {
							SaveData.episode01 = true;
						}
						if (slot == 2) {
							SaveData.episode02 = true;
						}
						if (slot == 3) {
							SaveData.episode03 = true;
						}
						if (slot == 4) {
							SaveData.episode04 = true;
						}
						if (slot == 5) {
							SaveData.episode05 = true;
						}
						if (slot == 10) {
							SaveData.activate = false;
						}
						if (slot == 11) {
							SaveData.episode01 = false;
						}
						if (slot == 12) {
							SaveData.episode02 = false;
						}
						if (slot == 13) {
							SaveData.episode03 = false;
						}
						if (slot == 14) {
							SaveData.episode04 = false;
						}
						if (slot == 15) {
							SaveData.episode05 = false;
						}
					} catch (Exception e) {
						// 数値以外が指定された場合の例外処理
						e.printStackTrace();
					}
				}

				else if (p.body.equals("SNSOpen")) {
					// FB、Twitterダイアログ表示
					int type = Integer.parseInt(p.args[0]); // 共有種類
					// Share types 1 and 2 open the first share dialog and 3 and 4 the second, each
					// with its own title and text; other types do nothing.
					String adMessage = p.args[1];
					String endNum = p.args[2];
					if (type == 1) {
						// twitter シェアダイアログ
						NovelGameActivity
								.getActivity()
								.twitterDialog(
										adMessage,
										"将本次的惨叫发推特",
										"点击「推特」可以启动浏览器，使用外部服务(Twitter)。和其他牺牲者欢谈，增加牺牲者吧！",
										endNum);
					} else if (type == 2) {
						NovelGameActivity
								.getActivity()
								.twitterDialog(
										adMessage,
										"将本次的攻略宣言发推特",
										"点击「推特」可以启动浏览器，使用外部服务(Twitter)。与其他攻略者共享达成感，更加享受本作吧！",
										endNum);
					} else if (type == 3) {
						// FBシェアダイアログ
						NovelGameActivity
								.getActivity()
								.facebookDialog(
										adMessage,
										"分享本次的惨叫",
										"点击「分享」可以启动浏览器，使用外部服务(Facebook)。将惨叫和评论投稿至你的空间，增加牺牲者吧！",
										endNum);
					} else if (type == 4) {
						NovelGameActivity
								.getActivity()
								.facebookDialog(
										adMessage,
										"分享本次的攻略宣言",
										"点击「分享」可以启动浏览器，使用外部服务(Facebook)。将攻略宣言与评论投稿至你的空间，告诉朋友吧！ ",
										endNum);
					}
				}

				else if (p.body.equals("Ret")) {
					try {
						// ret is later read by #End; 2 opens the review dialog unless
						// SaveData.reviewCheck is set.
						ret = Integer.parseInt(p.args[0]);
						if (ret == 2 && !SaveData.reviewCheck) {
							NovelGameActivity.getActivity().reviewDialog(); // レビューダイアログ表示
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// 以下、移動量制御用コマンド
				else if (p.body.equals("FadeTo") || p.body.equals("MoveTo")
						|| p.body.equals("RotateTo")) {

					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							Sprite b = null;

							// Slots 0 to 9 target a bust and 10 the background; other slots leave
							// b null.
							int slot = Integer.parseInt(p.args[0]);
							if (slot >= 0 && slot < SLOT_SIZE) {
								b = bustSprite[slot];
							}
							if (slot == 10) {
								b = imgBack;
							}
							// Arguments are slot, frames and two values passed to the motion;
							// MoveTo uses a cubic ease-out and the others are linear.
							int frame = Integer.parseInt(p.args[1]);
							int param1 = Integer.parseInt(p.args[2]);
							int param2 = Integer.parseInt(p.args[3]);

							Motion m = null;
							if (p.body.equals("FadeTo")) {
								m = new FadeTo(b, param1, param2, frame,
										new Linear());
							} else if (p.body.equals("MoveTo")) {
								m = new MoveTo(b, param1, param2, frame,
										new EaseOutCubic());
							} else if (p.body.equals("RotateTo")) {
								m = new RotateTo(b, param1, param2, frame,
										new Linear());
							}
							if (m != null) {
								tween.add(m);
							}
						}
					});
				} else if (p.body.equals("LayerTo")) {
					controller.addTask(controller.new SimpleTask(0) {
						@Override
						public void run(Object self) {
							int slot = Integer.parseInt(p.args[0]);
							int layer = Integer.parseInt(p.args[1]);
							changePriority(bustSprite[slot], layer);
						}
					});
				} else {
					// Unknown commands are reported only in debug builds and otherwise skipped.
					if (jp.syronor.activation.Utility.isDebug(context)) {
						NovelGameActivity.showToast("输入了未知命令:" + p.body);
					}
				}

			} else {

				// Plain lines are buffered with the "@n" separator until #MesEnd.
				sb.append(cmd);
				sb.append("@n");
			}

			// A command that cleared operating (a choice, #End, or a chapter skip or load replay)
			// stops the chain here, so those callers run just one line per call.
			if (!operating) {
				return;
			}
			index++;
			if (index >= script.parsedData.size()) {
				return;
			}
			cmd = script.parsedData.get(index);
		}

	}

	/**
	 * Scans forward from the line after index for the matching EndIf, or Else when findElse is
	 * true, at nesting depth 0. The match is tested before the depth changes, so in If A / If B /
	 * Else / EndIf / Else the inner Else and EndIf are passed over and the outer Else is returned.
	 */
	@SuppressWarnings("unused")
	private int findLine(boolean findElse) {
		int nest = 0;

		for (int i = index + 1;; i++) {

			String text = script.parsedData.get(i);
			if (text.startsWith("#")) {
				Program p = new Program(text);
				if (nest == 0 && p.body.equals("EndIf") || findElse
						&& nest == 0 && p.body.equals("Else")) {
					return i;
				}
				if (p.body.equals("If")) {
					nest++;
				} else if (p.body.equals("EndIf")) {
					nest--;
				}
			}
		}

	}

	/**
	 * Tweens that target the bust are removed before the sprite, so no motion keeps driving a
	 * removed sprite; then the bust, its emotion and its effects are removed and their slots
	 * nulled.
	 */
	private void clearSlotSprite(int slot) {
		CopyOnWriteArraySet<Motion> motions = tween.getMotions();
		for (Motion m : motions) {
			if (m.getSpr().equals(bustSprite[slot])) {
				m.remove();
			}
		}
		if (bustSprite[slot] != null) {
			bustSprite[slot].remove();
			bustSprite[slot] = null;
		}
		if (emotionSprite[slot] != null) {
			emotionSprite[slot].remove();
			emotionSprite[slot] = null;
		}
		if (effectSprite[slot] != null) {
			for (Sprite s : effectSprite[slot]) {
				s.remove();
			}
			effectSprite[slot] = null;
		}
	}

	private boolean chapterSkip = false;

	/**
	 * Fast-forwards to the next choice or end: with operating false and chapterSkip true, state
	 * commands only update SaveData and text is not drawn, and the scene is then rebuilt through a
	 * save and reload of slot 0.
	 */
	public void chapterSkip() {
		if (operating) {
			operating = false;
			chapterSkip = true;
			NovelGameActivity.getActivity().showProgress("跳到下一选项");
			taskList.add(new Task() {

				@Override
				protected void run() {
					String line;
					// The whole scan runs inside one task in a single frame; matching is by
					// prefix, so "#Jump" also covers JumpC and JumpF, and "#Bgm" and "#ImgBust"
					// cover their variants.
					do {
						index++;
						line = script.parsedData.get(index);
						for (String entry : new String[] { "#If","#EndIf", "#Jump",
								"#Else", "#FlagS", "#CmpS", "#FlagC", "#CmpC",
								"#FlagI", "#CmpI", "#QuakeStart", "#QuakeStop",
								"#Bgm", "#BgmStop", "#BgmOut", "#BgmIn",
								"#ImgBust", "#ImgBustAdv", "#ImgBustXY",
								"#ImgBustXYScaled", "#ImgBustOff",
								"#ImgBustOffAdv", "#ImgFaceAdv", "#ImgEmo",
								"#ImgItem", "#ImgBack", "#ImgBackOff",
								"#ImgAlpha", "#ImgScale", "#ImgAnim",
								"#BgColor", "#MesColor", "#MesType",
								"#MesWin", "#MesName", "#MesSta", "#MesEnd" }) {
							if (line.startsWith(entry)) {
								operate(line);
								break;
							}
						}
					} while (!line.startsWith("#Select") && !line.startsWith("#End("));
					// Steps back one line so the next operate() increments onto the #Select or
					// #End line.
					index--;

					chapterSkip = false;
					operating = true;
					message.lastMes = "(選択肢)";
					save(); //保存データに反映
					SaveData.saveCommon();
					SaveData.saveSlot(0); //スロット0に保存
					SaveData.loadSlot(0); //スロット0を読み込む

					// load() restores index to lastIndex, the last #MesSta passed during the scan,
					// and replays the recorded scene before advancing.
					load();

					taskList.add(new Task() {

						@Override
						protected void run() {
							NovelGameActivity.getActivity().removeProgress();
							operate();
						}
					});
				}
			});
		}
	}

	/**
	 * Sliding and fading bust at normal scale.
	 */
	private void imgBust(final int slot, final int number, final double x, final double y,
			int rotation, final boolean yAuto, final double vx, final double vy,
			final int fade, final int time) { // fade,vx,vy対応
		imgBust(slot, number, x, y, rotation, yAuto, vx, vy, fade, time, 1, 1);
	}

	private void imgBust(final int slot, final int number, final double x, final double y,
			int rotation, final boolean yAuto, final double vx, final double vy,
			final int fade, final int time, final float scaleX, final float scaleY) { //スケーリング対応
		// A bust already in the slot is removed now, and again inside the task in case another was
		// added while it was queued.
		if (bustSprite[slot] != null) {
			clearSlotSprite(slot);
		}
		controller.addTask(controller.new SimpleTask(0) {
			@Override
			public void run(Object self) {
				try {

					Texture t = null;
					if (ResourceDef.imgBustPath.containsKey(number)) {
					  t = Resource.texture(ResourceDef.imgBustPath.get(number));
					} else {
						NovelGameActivity
						.showToast("立ち絵未実装");
					}

					// Priority 20 + 2 * slot puts higher slots above lower ones, from 20 for slot
					// 0 to 38 for slot 9; face and emotion layers use +1 and items +2.
					BustSprite spr = new BustSprite(x, y, t, 20 + slot * 2);

					// Bottom-aligns the bust: a texture 500 tall gets y 140.
					if (yAuto && t != null) {
						spr.y = 640 - t.getHeight();
					}
					
					spr.scaleValueX = scaleX;
					spr.scaleValueY = scaleY;
					spr.hitScaleValueX = scaleX;
					spr.hitScaleValueY = scaleY;
					// 立ち絵の上書きを考慮して初期化
					if (bustSprite[slot] != null) {
						clearSlotSprite(slot);
					}
					bustSprite[slot] = spr;
					charaNum[slot] = number;

					// Slide-in starts just beyond the edge opposite the motion (x -width, x 960, y
					// -height or y 640) and eases to (x, y); skip or a long press places the bust
					// directly.
					if ((vx != 0 || vy != 0) && speed != Speed.SKIP
							&& longpressCount < LONG_PRESS) {
						if (vx > 0) {
							spr.x = 0 - spr.width;
						}
						if (vx < 0) {
							spr.x = 960;
						}
						if (vy > 0) {
							spr.y = 0 - spr.height;
						}
						if (vy < 0) {
							spr.y = 640;
						}
						MoveTo m = new MoveTo(spr, x, y, time, new EaseOutCubic());
						tween.add(m);
					}
					// A non-zero fade brings alpha from 0 to 1 over that many frames.
					if (fade != 0 && speed != Speed.SKIP
							&& longpressCount < LONG_PRESS) {
						FadeTo f = new FadeTo(spr, 0, 1, fade, new Linear());
						tween.add(f);
					}
					add(spr);
				} catch (Exception e) {
					NovelGameActivity.showToast("ImBustでエラー@" + index + "行目付近slot="
							+ slot);
				}
			}
		});
	}

	/**
	 * Plain bust without motion or fade.
	 */
	private void imgBust(final int slot, final int number, final int x, final int y,
			int rotation, final boolean yAuto) {
		imgBust(slot, number, x, y, rotation, yAuto, 0, 0, 0, 0);
	}

	/**
	 * Runs on a controller task and applies the colour and brow layers of the bust in the slot;
	 * any exception, such as an out-of-range index, only shows a toast.
	 */
	private void imgFace(final int slot, final int brow, final int eye, final int mouth,
			final int faceColor, final int shutEye) { // 肌の色と目つぶり

		controller.addTask(controller.new SimpleTask(0) {
			@Override
			public void run(Object self) {
				try {
					BustSprite b = bustSprite[slot];
					int n = charaNum[slot];
					// 顔色のパスが空文字なら透明扱い
					if (b != null) {

							// An in-range colour index with an empty path removes the colour
							// layer, while an out-of-range index leaves it as it was.
							if (ResourceDef.imgColorPath.get(n) != null
									&& ResourceDef.imgColorPath.get(n).length > faceColor) {
								if (!"".equals(ResourceDef.imgColorPath.get(n)[faceColor])) {
									FollowingSprite c = new FollowingSprite(0, 0,
											Resource.texture(ResourceDef.imgColorPath.get(n)[faceColor]),
											b.priority + 1, b);
									b.setColor(c);
								} else {
									// 顔色透明時
									b.removeColor();
								}
							}
							if (ResourceDef.imgBrowPath.get(n) != null
									&& ResourceDef.imgBrowPath.get(n).length > brow) {
								FollowingSprite br = new FollowingSprite(0, 0,
										Resource.texture(ResourceDef.imgBrowPath.get(n)[brow]),
										b.priority + 1, b);
								b.setBrow(br);
							}

					}
				} catch (Exception e) {
					NovelGameActivity.showToast("ImgFaceでエラー@" + index + "行目付近slot="
							+ slot);
				}
			}
		});
	}

	/**
	 * Builds a new set of sprites that follow the slot's bust and replaces any earlier set.
	 * Numbers 1, 6, 7 and 8 share one set: 1 shows all three parts, 6 leaves out the second, 7 the
	 * first and 8 keeps only the third; 2 is a pair and 3 to 5 are single sprites. Any other
	 * number gives an empty list, which still removes the previous effects.
	 */
	@SuppressWarnings("unchecked")
	private void imgEffect(final int slot, final int number) { // エフェクトはすべて追従
		controller.addTask(controller.new SimpleTask(0) {
			@Override
			public void run(Object self) {

				ArrayList<FollowingSprite> list = new ArrayList<FollowingSprite>();
				Sprite b = bustSprite[slot];
				double dx = bustSprite[slot].x;
				double dy = bustSprite[slot].y;
				if (number == 1 || number == 6
						|| number == 7 || number == 8) {

					if (number != 7 && number != 8) {
						FollowingSprite spr = new FollowingSprite(dx - 170,
								dy - 278, Resource.texture("baphomet_01"),
								b.priority + 1, b, -170, -278);
						list.add(spr);
					}
					if (number != 6 && number != 8) {
						FollowingSprite spr = new FollowingSprite(dx - 308,
								dy + 221, Resource.texture("baphomet_02"),
								b.priority + 1, b, -308, 221);
						list.add(spr);
					}
					FollowingSprite spr = new FollowingSprite(dx + 200, dy + 100,
							Resource.texture("baphomet_03"), b.priority + 1, b, 200, 100);
					list.add(spr);
				} else if (number == 2) {
					FollowingSprite spr = new FollowingSprite(dx - 180,
							dy + 112, Resource.texture("flame_a_01"),
							b.priority + 1, b, -180, 112);
					list.add(spr);

					FollowingSprite spr1 = new FollowingSprite(dx + 170,
							dy - 48, Resource.texture("flame_a_02"),
							b.priority + 1, b, 170, -48);
					list.add(spr1);

				} else if (number == 3) {
					FollowingSprite spr = new FollowingSprite(dx - 180,
							dy - 160, Resource.texture("flame_b"), b.priority + 1, b, -180, -160);
					list.add(spr);
				} else if (number == 4) {
					FollowingSprite spr = new FollowingSprite(dx - 209,
							dy - 31, Resource.texture("venom_a"), b.priority + 1, b, -209, -31);
					list.add(spr);
				} else if (number == 5) {
					FollowingSprite spr = new FollowingSprite(dx - 289,
							dy - 71, Resource.texture("venom_b"), b.priority + 1, b, -289, -71);
					list.add(spr);
				}
				if (effectSprite[slot] != null) {
					for (Sprite s : effectSprite[slot]) {
						s.remove();
					}
				}
				effectSprite[slot] = list;
				for (Sprite s : list) {
					add(s);
				}
			}
		});

	}

	/**
	 * Replaces the background image at priority 10, above the bgWhite colour layer and below the
	 * busts, scaled by 71/64 and 40/32 (about 1.11 and 1.25).
	 */
	private void imgBack(int index) {
		if (imgBack != null) {
			imgBack.remove();
		}
		String path = ResourceDef.resourcePath.get(index);
		imgBack = new Sprite(-88, 0, Resource.texture(path, "jpg"), 10);
		imgBack.scaleValueX = 71 / 64.0;
		imgBack.scaleValueY = 40 / 32.0;
		add(imgBack);

	}

	/**
	 * A non-numeric track number is only printed.
	 */
	private void bgm(String number) {
		try {
			SoundResource.playLoopBGM(Integer.parseInt(number));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows count choice bars stacked from y 128, with 96 between rows plus 48 when there are two
	 * or fewer, so two options sit at 128 and 272 and three at 128, 224 and 320. The script stays
	 * stopped until a bar is clicked, which puts the 0-based choice into cmp and resumes.
	 */
	private void selectButton(final int count, int defaultValue, List<String> options) {
		operating = false;
		longpressCount = -1;
		speedNormal();

		selectKeyAdapter = new KeyAdapter();
		add(selectKeyAdapter);

		Button prevButton = null;
		Button firstButton = null;

		for (int i = 0; i < count; i++) {
			int gap = 0;
			if (count <= 2) {
				gap = 48;
			}
			Sprite spr = Resource.splitTextSprite(210, (gap + 96) * i + 128 + 2, 81, options.get(i), 32, -1, 540, 64, false);
			add(spr);
			dialogList.add(spr);

			// 点滅するマーカー
			Sprite underBar = new Sprite(210, (gap + 96) * i + 128, Resource
					.texture("select_bar_u01"), 81) {
				@Override
				public void internalFrame() {
					// 点滅
					setAlpha((float) (0.3 + Math.sin(0.08 * MainModel.this.currentFrame) * 0.3));
					super.internalFrame();
				}
			};
			add(underBar);
			dialogList.add(underBar);

			final Button btn = new Button(210, (gap + 96) * i + 128, Resource
					.texture("select_bar_off"), 80) {
				@Override
				public void onClicked() {
					// Key navigation ends first, then every choice sprite except the clicked bar
					// and its text is removed and all bars are disabled against a second click.
					selectKeyAdapter.remove();

					for (Sprite spr : dialogList) {
						if (!spr.equals(this) && !spr.equals(text)) {
							spr.remove();
						}
						if (spr instanceof Button) {
							((Button) spr).setEnabled(false);
						}
					}
					// The chosen bar and its text fade out over 30 frames and are removed on the
					// second-last step.
					taskList.add(new RepeatTask(30) {
						@Override
						protected void run() {
							if (repeat == 1) {
								remove();
								myInstance = null;
								spr.remove();
								text = null;
							}
							if (myInstance != null) {
								myInstance.setAlpha(repeat / 30f);
							}
							if (text != null) {
								text.setAlpha(repeat / 30f);
							}

						}
					});

					dialogList.clear();
					cmp = val;
					operating = true;
					operate();
					super.onClicked();
				}

				private Button myInstance;
				private Sprite text;

				// Called during construction so the anonymous button knows its own index and text
				// and can refer to itself from tasks.
				public Button setVal(int val, Sprite text) {
					this.val = val;
					this.text = text;
					myInstance = this;
					return this;

				}

				private int val;
				
			}.setVal(i, spr);
			btn.setAlpha(0);
			btn.setEnabled(false);
			// Bars fade in over 15 frames and are enabled only near the end, on the run with
			// repeat 1, so an early tap is not taken.
			taskList.add(new RepeatTask(15) {
				@Override
				protected void run() {
					if (repeat == 1) {
						btn.setEnabled(true);
					}
					if (btn != null) {
						btn.setAlpha((15 - repeat) / 15f);
					}
					if (spr != null) {
						spr.setAlpha((15 - repeat) / 15f);
					}
				}
			});
			btn.setPressedImage(Resource.texture("select_bar_on"));
			add(btn);
			dialogList.add(btn);

			// 選択肢を上下で選択できるようにする
			selectKeyAdapter.add(btn, prevButton, null, null, null);
			if (firstButton == null) {
				firstButton = btn;
			}
			prevButton = btn;
		}
		// 最初のボタンと最後のボタンを接続
		selectKeyAdapter.setWithButton(firstButton, Direction.UPKEY, prevButton);
		selectKeyAdapter.setReverseOrder();
		// ファーストをリセット
		selectKeyAdapter.setFirst(firstButton);
	}

	/**
	 * A downward fling hides the window and sets a 10-frame wait; an upward one opens the backlog.
	 * Both act only in NORMAL state at normal speed outside waits and unsavable moments, and the
	 * state is checked again when the queued task runs.
	 */
	@Override
	public void onFling(Dir dir) {
		if (waiting > 0 || !savable) {
			return;
		}
		if (dir == Dir.DOWN && status == State.NORMAL && speed == Speed.NORMAL) {
			controller.addTask(controller.new SimpleTask(0) {
				@Override
				public void run(Object self) {
					if (status == State.NORMAL) {
						hide();
						status = State.HIDE;
						waiting = 10;
						message.skip();
					}
				}
			});
		} else if (dir == Dir.UP && status == State.NORMAL
				&& speed == Speed.NORMAL) {
			controller.addTask(controller.new SimpleTask(0) {
				@Override
				public void run(Object self) {
					if (status == State.NORMAL) {
						final String[] texts = backLogList.toArray(new String[0]);
						final Integer[] colors = backLogColor.toArray(new Integer[0]);
						backLog.showLog(texts, colors, MainModel.this);
						backLog.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
						message.skip();
						hide();
						status = State.BACKLOG;
					}
				}
			});
		}
		super.onFling(dir);
	}

	/**
	 * The window slides down 40 per frame and the name hides; unhide() below puts each piece back
	 * at its initial point and stops it.
	 */
	public void hide() {
		for (Sprite spr : buttonUI) {
			spr.setVisible(false);
		}
		message.setVisible(false);
		messageBox.vy = 40;
		messageFrame.vy = 40;
		name.setVisible(false);
		nameBack.vy = 40;
		speedNormal();
	}

	public void unhide() {
		for (Sprite spr : buttonUI) {
			spr.setVisible(true);
		}
		message.setVisible(true);
		messageBox.restoreInitialPoint();
		messageBox.vy = 0;
		messageFrame.restoreInitialPoint();
		messageFrame.vy = 0;
		if (showName) {
			name.setVisible(true);
		}
		nameBack.restoreInitialPoint();
		nameBack.vy = 0;
	}

	/**
	 * Also clears the resource cache and the scroll total gathered while the backlog was open.
	 */
	public void backLogClosed() {
		if (status == State.BACKLOG) {
			status = State.NORMAL;
		}
		speedNormal();
		unhide();
		// リソースキャッシュをクリア
		Resource.clearCache();
		scroll = 0;

	}

	public void menuClosed() {
		for (Sprite sprite : buttonUI) {
			sprite.setVisible(true);
		}
		if (status == State.MENU) {
			status = State.NORMAL;
		}
	}

	/**
	 * Loadデータを適用します
	 */
	public synchronized void load() {
		if (SaveData.activate) {
			FlagManager.set(FlagType.LOCAL, 1026, false);
		} else {
			FlagManager.set(FlagType.LOCAL, 1026, true);
		}

		newTips = false;
		/* パラメータ系の初期化 */
		for (int i = 0; i < SLOT_SIZE; i++) {
			clearSlotSprite(i);
		}
		for (Sprite spr : dialogList) {
			spr.remove();
		}

		tween.clearAll();
		SoundResource.stopBGM();
		operating = false;

		// スクリプトの再読み込み
		script = new Script(context);
		script.parseData(script.openFile(SaveData.scriptName));
		try {
			// 保存されたコマンドの再実行
			operate(SaveData.imgBack);
			operate(SaveData.bgm);
			operate(SaveData.bgColor);
			operate(SaveData.mesColor);
			operate(SaveData.mesType);
			operate(SaveData.mesWin);
			operate(SaveData.mesName);
			operate(SaveData.kokuhaku);
			operate(SaveData.quakeFlag);

			for (int i = 0; i < SLOT_SIZE; i++) {

				operate(SaveData.imgBust[i]);
				operate(SaveData.imgFace[i]);
				operate(SaveData.imgScale[i]);
				operate(SaveData.imgAlpha[i]);
				operate(SaveData.imgAnim[i]);
				operate(SaveData.imgEmo[i]);
				operate(SaveData.imgItem[i]);

			}
			// Clears any wait a replayed command may have set, so the final operate() is not
			// blocked.
			waiting = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		index = SaveData.index;
		lastIndex = index;

		backLogList.clear();
		backLogColor.clear();

		white.setColor(1, 1, 1, 0);
		operating = true;
		if (status == State.MENU) {
			buttonMenu.onReleased();
		}

		message.lastMes = SaveData.lastMes;
		lastChapter = SaveData.lastChapter;

		isActive = true;
		// Runs the line after the saved #MesSta, replaying the message block that was on screen.
		operate();
	}
	
	/**
	 * 最後のメッセージは10文字まで切り出して保存します
	 */
	
	public synchronized void save() {
		// Saves the #MesSta position rather than index so that loading repeats the whole block.
		SaveData.index = lastIndex;
		SaveData.scriptName = script.getPath();
		int mLength = 10;
		// Keeps at most the first 10 characters, so a 25-character message stores its first 10,
		// and then strips line separators.
		if (message.lastMes.length() < 10) {
			mLength = message.lastMes.length();
		}
		SaveData.lastMes = message.lastMes.substring(0, mLength);
		SaveData.lastMes = SaveData.lastMes.replaceAll(System
				.getProperty("line.separator"), "");
		SaveData.lastChapter = lastChapter;
	}

	public void onMenuKey() {
		buttonMenu.onReleased();
		super.onMenuKey();
	}

	@Override
	public void onBackKey() {
		// Back closes an open menu or brings a hidden window back.
		if (status == State.MENU) {
			MenuUI.Opening st = menuUI.menuButton();
			if (st == MenuUI.Opening.HIDE) {
				status = State.MENU;
			} else if (st == MenuUI.Opening.SHOW && status == State.MENU) {
				status = State.NORMAL;
			}
			speedNormal();
		}
		if (status == State.HIDE) {
			unhide();
			status = State.NORMAL;
		}

		super.onBackKey();
	}

	int scroll = 0;
	int buttonWait = 0;

	boolean scrollReleased = false;

	@Override
	public void onScroll(float x1, float y1, float x2, float y2,
			float distanceX, float distanceY, float canvasX, float canvasY) {
		// Vertical drags are accumulated and read when the touch is released.
		scroll += distanceY;
		super.onScroll(x1, y1, x2, y2, distanceX, distanceY, canvasX, canvasY);
	}

	int ret = 0;

	@Override
	public boolean onReleased(float x, float y) {
		longpressCount = 0;
		// A drag of more than 200 in total acts as an upward fling (backlog) and less than -200 as
		// a downward one (hide); either blocks the toolbar for 10 frames through buttonWait.
		if (scroll > 200) {
			onFling(Dir.UP);
			scroll = 0;
			scrollReleased = true;
		} else if (scroll < -200) {
			onFling(Dir.DOWN);
			scroll = 0;
			scrollReleased = true;
		}
			scroll = 0;
			if (scrollReleased) { 
				scrollReleased = false;			
				buttonWait = 10;
			}
		return super.onReleased(x, y);
	}

	@Override
	public void onPurchaseStateChanged() {
		if (SaveData.activate) {
			FlagManager.set(FlagType.LOCAL, 1026, false);
		} else {
			FlagManager.set(FlagType.LOCAL, 1026, true);
		}

		super.onPurchaseStateChanged();

	}

	@Override
	public void onArrowKey(Direction direction) {

		// Right steps NORMAL to AUTO and then to SKIP, the latter only on read text; left steps
		// back down; up and down act as flings only while the script is running.
		if (direction == Direction.RIGHTKEY && status == State.NORMAL) {
			if (speed == Speed.NORMAL) {
				speed = Speed.AUTO;
			} else if (speed == Speed.AUTO && already) {
				speed = Speed.SKIP;
			}
		} else if (direction == Direction.LEFTKEY && status == State.NORMAL) {
			if (speed == Speed.SKIP) {
				speed = Speed.AUTO;
			} else if (speed == Speed.AUTO) {
				speed = Speed.NORMAL;
			}
		} else if (direction == Direction.UPKEY && operating) {
			onFling(Dir.UP);
			if (status == State.HIDE) {
				unhide();
				status = State.NORMAL;
			}
		} else if (direction == Direction.DOWNKEY && operating) {
			onFling(Dir.DOWN);
		}

		// Arrow keys are also passed to the choice adapter while one exists.
		if (selectKeyAdapter != null) {
			selectKeyAdapter.onArrowKey(direction);
		}
		super.onArrowKey(direction);
	}

	@Override
	public void onCenterKey() {
		// The center key acts as a tap on the screen, after the choice it picks (as a tap on a
		// choice reaches that button first), so it does not also pass the chosen branch's message.
		if (selectKeyAdapter != null) {
			selectKeyAdapter.onCenterKey();
		}
		white.onClicked();
		super.onCenterKey();
	}

	/**
	 * フォーカスが変化した際にAutoもFF（スキップ）も止めます。
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		speedNormal();
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Leaves auto and skip and resets the long-press counter, which also ends a held skip.
	 */
	void speedNormal() {
		speed = Speed.NORMAL;
		longpressCount = 0;
	}

	/**
	 * Splits a command line such as "#ImgBust(1, 3, 200, 0)" into body "ImgBust" and args
	 * ["1","3","200","0"]. All whitespace is removed first, so arguments cannot contain spaces,
	 * and "#MesName()" gives one empty argument, argnum 1.
	 */
	class Program {

		String body;
		String[] args;
		int argnum;

		public Program(String text) {

			String cmd = text.substring(1).replaceAll("\\s", "");
			int offsetBracket = cmd.indexOf("(");
			int offsetCloseBracket = cmd.indexOf(")");
			body = cmd.substring(0, offsetBracket);
			args = cmd.substring(offsetBracket + 1, offsetCloseBracket).split(
					",");
			argnum = args.length;
		}

	}

	@Override
	public void onCameraKey() {
		if (jp.syronor.activation.Utility.isDebug(context)) {
			Utility.showDebugDialog(this);
		}
	}

	/**
	 * Frame task for taskList: isDestroy starts true, so a plain Task runs once on the next frame
	 * and is then removed.
	 */
	abstract class Task {

		boolean isActive = true;
		boolean isDestroy = true;

		protected abstract void run();

		public void doTask() {

			this.run();
		}
	}

	/**
	 * Counts down before each run, so RepeatTask(n) runs n times with repeat from n-1 to 0 and is
	 * removed after the run at 0.
	 */
	abstract class RepeatTask extends Task {
		int repeat;

		public RepeatTask(int repeat) {
			this.repeat = repeat;
			isDestroy = false;
		}

		@Override
		public void doTask() {
			repeat--;
			if (repeat <= 0) {
				isActive = false;
				isDestroy = true;
			}
			super.doTask();
		}

	}

	/**
	 * Runs only once, on the frame its countdown reaches 0, so TimerTask(6) fires on the sixth
	 * frame.
	 */
	abstract class TimerTask extends Task {
		int wait;

		public TimerTask(int wait) {
			this.wait = wait;
			isDestroy = false;
		}

		@Override
		public void doTask() {
			wait--;
			if (wait <= 0) {
				isActive = false;
				isDestroy = true;
				run();
			}
		}
	}

	private boolean newTips = false;
	int toastCount = 0;
	private boolean bgmOut = false;
	private float bgmFade = 0;
	/**
	 * Twelve name colours for #MesName's second argument, indexes 0 to 11.
	 */
	private static final int[] nameColor = { Color.rgb(255, 255, 255),
			Color.rgb(223, 162, 3), Color.rgb(188, 255, 71), Color.rgb(249, 225, 62),
			Color.rgb(169, 246, 238), Color.rgb(235, 198, 209), Color.rgb(103, 160,
					177), Color.rgb(198, 178, 177), Color.rgb(191, 162, 225),
			Color.rgb(254, 105, 180), Color.rgb(251, 111, 92), Color.rgb(255, 0, 0) };
	/**
	 * Four base text colours for #MesColor, indexes 0 to 3.
	 */
	private static final int[] textColor = { Color.rgb(255, 255, 255),
			Color.rgb(255, 0, 0), Color.rgb(64, 64, 64), Color.rgb(128, 128, 128)

	};

	private int quakeFlag = 0;
	/**
	 * Motion scheduler advanced once per internalFrame; clearSlotSprite and load() remove its
	 * motions.
	 */
	private Tween tween = new Tween();

	private int bgmFadeTime;
	private int bgmFadeMax;
	/**
	 * Zero when idle; the skip button sets it to 1, internalFrame counts it up while it is
	 * positive, and past LONG_PRESS it drives continuous skipping.
	 */
	private int longpressCount = 0; // 長押しで連続スキップ
	boolean fromBadEnd;
	private boolean autoSave = false; //セーブポイント代わりフラグ
	/**
	 * True only at points where the script waits for the player (after #MesEnd, #Select or
	 * #FlagMesAuto); the menu and flings check it.
	 */
	private boolean savable = true; //セーブ可能フラグ（選択肢中などは不可）
	private String lastChapter = "";

	private KeyAdapter selectKeyAdapter;
}
