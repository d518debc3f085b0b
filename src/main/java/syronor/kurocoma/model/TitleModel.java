/*
 * Runs the title screen: a vertical ring of menu buttons (the drum) that the player turns by
 * dragging or with the arrow keys, plus corner buttons for quitting, contact, purchase and a
 * check. onInitialize builds the sprites, the drum through makeDrum, the corner buttons and two
 * key adapters. onActivate lays the drum out with initDrum and turns it to its starting entry.
 * scroll moves every drum button, wraps it around the ring and sets its alpha and scale by its
 * distance from baseY, so the most opaque button is the highlighted one. onReleased and
 * internalFrame snap the drum onto baseY, and start opens the highlighted entry. The flags
 * dialogLock, scrollLock and allLock gate all input.
 */
package syronor.kurocoma.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import jp.syronor.activation.Utility;
import jp.syronor.sendmail.SendMail;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.NovelGameActivity;
import syronor.kurocoma.Resource;
import syronor.kurocoma.SoundResource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.Texture;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.Dialog;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.SaveData;

/**
 * タイトル画面用クラス
 */
public class TitleModel extends ModelBase {
	/**
	 * タイトル画面メニュー用列挙体
	 */
	enum MenuList {
		/**
		 * The drum order is held in menuEntries, not in this declaration order.
		 */
		START, CONTINUE, HELP, OPTION, GALLERY, EXTRA
	};

	/**
	 * Vertical pixel gap between drum slots; the ring height is size times this, and onReleased
	 * snaps only over less than one gap.
	 */
	static final float interval = 80;
	
	/**
	 * keyAdapter moves focus between drumButton and dummyButton; rightKeyAdapter moves among the
	 * corner buttons once dummyButton has focus.
	 */
	private KeyAdapter keyAdapter;
	private KeyAdapter rightKeyAdapter;
	
	/**
	 * 未選択時のメニュー画像ID用配列
	 */
	private static final String drumTextureOff[] = { "s01_off", "s02_off",
			"s04_off", "s05_off", "s06_off", "s08_off" };
	/**
	 * 選択時のメニュー画像ID用配列
	 */
	private static final String drumTextureOn[] = { "s01_on", "s02_on",
			"s04_on", "s05_on", "s06_on", "s08_on" };
	/**
	 * X基準位置
	 */
	int baseX;
	/**
	 * Y基準位置
	 */
	int baseY;
	/**
	 * タイトルメニュー用ボタン配列
	 */
	private ArrayList<Button> titleDrum;
	/**
	 * 未選択時タイトルメニューのテクスチャリスト
	 */
	private ArrayList<Texture> drumTexture;

	/**
	 * 選択時タイトルメニューのテクスチャリスト
	 */
	private ArrayList<Texture> drumTexturePressed;

	private Button buy;
	private Button check;
	private Button end;
	private Button toi;
	/**
	 * A textureless 280 by 260 area whose center key does nothing; in keyAdapter it stands for the
	 * whole right-hand button group.
	 */
	private Button dummyButton;

	/**
	 * Created in makeDrum as an invisible 400 by 200 area spanning baseY-100 to baseY+100;
	 * clicking it calls start.
	 */
	private Button drumButton;

	/**
	 * 位置の差分
	 */
	float dif = 0;
	/**
	 * ダイアログが出てるか
	 */
	private boolean dialogLock = false;
	/**
	 * タイトル画面のスクロールロック
	 */
	private boolean scrollLock = false;
	/**
	 * 全ロック
	 */
	private boolean allLock = false;

	Sprite toast;

	/**
	 * ドラム方向
	 */
	private float direction = 0;
	/**
	 * 移動量
	 */
	private float move = 0;
	/**
	 * タイトル画面の選択インデックス
	 */
	int selectIndex;
	/**
	 * タイトル用絵柄メニュー
	 */
	private MenuList[] menuEntries;
	/**
	 * キーアダプターを使うか
	 */
	private boolean keyAdapterEnable = false;

	public TitleModel(Context c, ViewController v) {
		super(c, v);
	}

	/**
	 * タイトルモデル初期化メソッド
	 */
	@Override
	public void onInitialize() {
		keyAdapter = new KeyAdapter();
		rightKeyAdapter = new KeyAdapter();
		titleDrum = new ArrayList<Button>();
		drumTexture = new ArrayList<Texture>();
		drumTexturePressed = new ArrayList<Texture>();
		// Ten slots for at most six entries; the unused slots stay null.
		menuEntries = new MenuList[10];
		controller.setColor(0, 0, 0);

		add(new Sprite(-88, 0, Resource.texture("title_screen"), 0));
		Sprite s = new Sprite(280, 610, Resource.texture("license"), 20);

		add(s);

		// Must be set before makeDrum, which places every drum button at baseX.
		baseX = 650;
		baseY = 500;
		makeDrum();

		// Every corner button checks allLock, so nothing opens during the fade into a new game.
		this.end = new Button(10, 10, Resource.texture("b17_off"), 50) {
			@Override
			public void onReleased() {
				if (!allLock)
					end();
				super.onReleased();
			}
		};
		end.setPressedImage(Resource.texture("b17_on"));
		add(end);

		this.toi = new Button(790, 10, Resource.texture("contact"), 50) {
			@Override
			public void onPressed() {
				if (!allLock)
					toiDialog();
				super.onPressed();
			}
		};
		toi.setPressedImage(Resource.texture("contact"));
		add(toi);

		check = new Button(760, 200, Resource.texture("menu7_1"), 50) {
			@Override
			public void onClicked() {
				if (!allLock)
					checkDialog();
				super.onClicked();
			}
		};
		check.setPressedImage(Resource.texture("menu7_2"));
		add(check);

		this.buy = new Button(720, 110, Resource.texture("menu6_1"), 50) {
			@Override
			public void onClicked() {
				if (!allLock)
					buyDialog();
				super.onClicked();
			}
		};
		buy.setPressedImage(Resource.texture("menu6_2"));
		if (!SaveData.activate)
			add(buy);

		this.dummyButton = new Button(720, 10, null, 10) {
			@Override
			public void onCenterKey() {
			}
		};
		dummyButton.width = 280;
		dummyButton.height = 260;
		add(dummyButton);

		// Makes drumButton and dummyButton neighbours, so arrow keys move focus between the drum
		// and the right-hand group.
		this.keyAdapter.add(this.drumButton, null, null, null, dummyButton);
		this.keyAdapter.add(dummyButton, null, null, drumButton, null);
		this.keyAdapter.setFirst(drumButton);
		add(keyAdapter);

		if (buy.isActive()) {
			this.rightKeyAdapter.setAutoOrder(Arrays.asList(new Button[] { toi, buy, check }));
		} else {
			this.rightKeyAdapter.setAutoOrder(Arrays.asList(new Button[] { toi, check }));
		}
		this.rightKeyAdapter.setFirst(toi);
		add(this.rightKeyAdapter);

		// The black sprite scaled 71 by 40 becomes the controller's fadeSprite, whose alpha the
		// START task changes.
		controller.fadeSprite = new Sprite(-88, 0, Resource.texture("black"), 0);
		controller.fadeSprite.scaleValueX = 71;
		controller.fadeSprite.scaleValueY = 40;

		controller.clearScene();

		SaveData.firstCheck = true;
		SaveData.saveCommon();

		super.onInitialize();

	}

	/**
	 * 広告削除メソッド
	 */
	@Override
	public void onDestroy() {
		((NovelGameActivity) getController().getContext()).removeSyronorAd();
		super.onDestroy();
	}

	/**
	 * お問い合わせメソッド
	 */
	private void toiDialog() {
		SendMail.otoiawase(NovelGameActivity.getActivity(),
				NovelGameActivity.getActivity().getAppIdString(), null);
	}

	/**
	 * 広告削除メソッド
	 */
	private void buyDialog() {
		Utility.checkSignature(context);
		NovelGameActivity.isDebug(context);
		NovelGameActivity.getActivity().purchase("kemcoit00720000");
	}

	private void checkDialog() {
		NovelGameActivity.getActivity().purchase("check");
	}

	/**
	 * タイトルドラムメニュー生成メソッド
	 */
	public void makeDrum() {
		// count is the next free slot of menuEntries, keeping it parallel to titleDrum; when EXTRA
		// is left out, GALLERY takes slot 4 and the drum has five buttons.
		int count = 0;
		titleDrum.add(new Button(baseX, 0, Resource
				.texture(drumTextureOff[0]), 30));
		menuEntries[count] = MenuList.START;
		count++;
		titleDrum.add(new Button(baseX, 0, Resource
				.texture(drumTextureOff[1]), 30));
		menuEntries[count] = MenuList.CONTINUE;
		count++;
		FlagManager.get(FlagManager.FlagType.GLOBAL, 2);
		titleDrum.add(new Button(baseX, 0, Resource
				.texture(drumTextureOff[2]), 30));
		menuEntries[count] = MenuList.HELP;
		count++;
		titleDrum.add(new Button(baseX, 0, Resource
				.texture(drumTextureOff[3]), 30));
		menuEntries[count] = MenuList.OPTION;
		count++;
		if (!htv()) {
			/* HTV専用変更 */
			titleDrum.add(new Button(baseX, 0, Resource
					.texture(drumTextureOff[4]), 30));
			menuEntries[count] = MenuList.EXTRA;
			count++;
		}
		titleDrum.add(new Button(baseX, 0, Resource
				.texture(drumTextureOff[5]), 30));
		menuEntries[count] = MenuList.GALLERY;
		count++;

		htv();

		if (!SaveData.isAllExtraActivated())
			htv();
		drumButton = new Button(baseX - 100, baseY - 100, null, 60) {
			@Override
			public void onClicked() {
				TitleModel.this.start(menuEntries[selectIndex]);
				super.onClicked();
			}
		};
		drumButton.width = 400;
		drumButton.height = 200;
		add(drumButton);
		// Textures are gathered only after every button exists, so both texture lists follow
		// titleDrum order.
		for (Button btn : titleDrum) {
			add(btn);
			drumTexture.add(btn.getNormalImage());
			drumTexturePressed.add(btn.getPressedImage());
		}
	}

	/**
	 * 表示用オブジェクト初期化メソッド
	 */
	void initDrum() {
		// Centres the drum on baseY: with six buttons num is 3 and y0 is 500 - 240 = 260, giving
		// 260, 340, ..., 660; with five, y0 is 300.
		double num = titleDrum.size() / 2.0;
		double y0 = baseY - interval * num;
		for (int i = 0; i < titleDrum.size(); i++) {
			titleDrum.get(i).y = y0 + i * interval;
		}
	}

	/**
	 * 画面アクティベートメソッド
	 */
	@Override
	public void onActivate() {
		scrollLock = false;
		initDrum();

		// With six buttons, the first branch scrolls by -160, so button 1 moves from 340 to 500
		// and CONTINUE is centred; the second scrolls by -240, which centres START, and 660 + 240
		// = 900 wraps back to 420.
		if (SaveData.isActive(0)) {
			scroll((int) ((titleDrum.size() * 0.5 - 1) * -interval));
		} else {
			scroll((int) ((titleDrum.size() * 0.5) * -interval));
		}
		// Set to 1 whatever entry is centred; start replaces its argument with the most opaque
		// entry whenever the drum is non-empty.
		selectIndex = 1;
		if (!htv())
			((NovelGameActivity) getController().getContext()).showSyronorAd();
		SoundResource.playLoopBGM(10);
		super.onActivate();
	}

	/**
	 * 表示・スクロール処理
	 */
	@Override
	public void internalFrame() {
		// Spends move in steps of 5 pixels per frame, then the rest in one step: a move of 12
		// scrolls 5, 5 and then 2.
		if (move > 5 && !scrollLock) {
			if (direction > 0) {
				scroll(5);
				move -= 5;
			} else {
				scroll(-5);
				move -= 5;
			}
		} else if (move > 0 && !scrollLock) {
			if (direction > 0) {
				scroll(move);
			} else {
				scroll(-move);
			}
			move = 0;
		}
		// Every 100 frames the BGM call is repeated, and the volume is reset to 1 unless allLock
		// is set, so the START fade is not undone.
		if (currentFrame % 100 == 0) {
			SoundResource.playLoopBGM(10);
			if (!allLock)
				SoundResource.setVolume(1f);
		}
		super.internalFrame();
	}

	/**
	 * 終了メソッド
	 */
	void end() {
		if (!dialogLock) {
			// dialogLock is set once the dialog is added and cleared by its remove override, so
			// the end button and the back key cannot stack dialogs; Yes kills the process.
			Dialog dia = new Dialog(60, "要结束吗？") {
				@Override
				public void onYes() {
					super.onYes();
					android.os.Process.killProcess(android.os.Process.myPid());
				}

				@Override
				public void remove() {
					dialogLock = false;
					super.remove();
				}
			};
			add(dia);
			dialogLock = true;
		}
	}

	/**
	 * タイトルメニュー選択インデックス
	 * 
	 * @param st
	 *            メュー列挙体
	 */
	void start(MenuList st) {
		// Ignored while a dialog is open, a snap is pending, a scene change has begun or the fade
		// runs.
		if (dialogLock || move > 0 || scrollLock || allLock) {

		} else {
			if (!Utility.checkSignature(context))
				NovelGameActivity.isDebug(context);

			SoundResource.playLoopBGM(10);
			// Stops drag and snap for the rest of this screen's life; onActivate clears it on
			// return.
			scrollLock = true;
			move = 0;
			if (titleDrum.size() > 0) {
				// Collections.sort is stable, so among equally opaque buttons the earliest in
				// titleDrum wins; the chosen entry is always the highlighted one.
				ArrayList<Sprite> alphaSort = new ArrayList<Sprite>(titleDrum);
				Collections.sort(alphaSort, new AlphaComparator());
				selectIndex = titleDrum.indexOf(alphaSort.get(0));
				st = menuEntries[selectIndex];
			}

			switch (st) {
			case START:
				// With global flag 3 set, START goes straight to StartModel; otherwise a 150-step
				// fade task runs first.
				if (FlagManager.get(FlagManager.FlagType.GLOBAL, 3)) {
					controller.changeScene(new StartModel(context, controller));
					break;
				}
				// Each step lowers the BGM and sets the fade alpha to 1 - taskCount/150: about 0
				// at taskCount 150 and 0.993 at 1, where the BGM stops and MainModel begins.
				controller.addTask(controller.new SimpleTask(150) {
					@Override
					public void run(Object self) {
						allLock = true;
						SoundResource.fadeBGM(-0.006666667f);
						controller.fadeSprite.setAlpha(1 - 0.006666667f * taskCount);
						if (taskCount == 1) {
							SoundResource.stopBGM();
							controller
									.changeScene(new MainModel(context,
											controller), true);
						}
					}
				});
				break;
			case CONTINUE:
				controller.changeScene(new SaveLoadModel(context, controller,
						false, new MainModel(context, controller)));
				break;
			case HELP:
				controller.changeScene(new HelpModel(context, controller, true));
				break;
			case OPTION:
				controller
						.changeScene(new OptionModel(context, controller, true));
				break;
			case GALLERY:
				controller.changeScene(new EndingListModel(context, controller));
				break;
			case EXTRA:
				controller.changeScene(new ExtraModel(context, controller));
				break;
			}
		}
	}

	/**
	 * スクロールイベント処理
	 * 
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param distanceX
	 * @param distanceY
	 * @param canvasX
	 * @param canvasY
	 */
	@Override
	public void onScroll(float startX, float startY, float endX, float endY,
			float distanceX, float distanceY, float canvasX, float canvasY) {
		super.onScroll(startX, startY, endX, endY, distanceX, distanceY,
				canvasX, canvasY);

		// Drags are ignored while locked or while a snap is pending; direction keeps the drag's
		// sign for onReleased and internalFrame.
		if (dialogLock || allLock) {

		} else if (move > 0) {

		} else {
			// The drum moves a quarter of the finger distance.
			scroll(distanceY / 4);
			direction = distanceY;
		}
	}

	/**
	 * スクロールイベント処理
	 * 
	 * @param distanceY
	 */
	void scroll(float distanceY) {

		for (Sprite spr : titleDrum) {
			spr.y -= distanceY;
			// Turns the list into a ring: with six buttons the limits are 260 and 740, so a button
			// pushed to 745 wraps to 265.
			if (spr.y > baseY + titleDrum.size() * interval / 2) {
				spr.y -= titleDrum.size() * interval;
			}
			if (spr.y < baseY - titleDrum.size() * interval / 2) {
				spr.y += titleDrum.size() * interval;
			}
			double dist = Math.abs(baseY - spr.y);
			// Alpha falls linearly from 1 at baseY to 0 at 120 pixels away; a button 40 pixels off
			// gets 0.667.
			spr.setAlpha((float) (120 - dist) / 120f);
			if (spr.getAlpha() < 0)
				spr.setAlpha(0);

			// Scale is 2 at alpha 1, about 1.65 at alpha 0.667 and 0 at alpha 0.1.
			spr.setScaleValueX((1 - Math.log10(1 / spr.getAlpha())) * 2);
			spr.setScaleValueY((1 - Math.log10(1 / spr.getAlpha())) * 2);

			// These offsets keep a scaled button centred on its own x and y: at scale 2, offsetX
			// is minus half the width.
			spr.offsetX = (1 - spr.scaleValueX) / 2 * spr.width;
			spr.offsetY = -spr.height * spr.scaleValueY / 2;
		}

		if (titleDrum.size() > 0) {
			ArrayList<Sprite> alphaSort = new ArrayList<Sprite>(titleDrum);
			Collections.sort(alphaSort, new AlphaComparator());
			for (int i = 0; i < alphaSort.size(); i++) {
				Button btn = (Button) alphaSort.get(i);
				// The images follow the button's own entry, which a left-out EXTRA does not shift.
				int image = Arrays.asList(drumTextureOff).indexOf(btn.getNormalImage().path);
				// Only the most opaque button shows its selected texture.
				if (i == 0) {
					btn.setTextureAuto(Resource.texture(drumTextureOn[image]));
				} else {
					btn.setTextureAuto(Resource.texture(drumTextureOff[image]));
				}
			}
		}
	}

	/**
	 * 指離しイベント
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	@Override
	public boolean onReleased(float x, float y) {
		// Needs three or more buttons because it compares the two most opaque; a positive
		// direction picks the lower one and a negative the upper one.
		if (titleDrum.size() > 2 && !scrollLock) {
			ArrayList<Sprite> alphaSort = new ArrayList<Sprite>(titleDrum);
			Collections.sort(alphaSort, new AlphaComparator());
			int first = titleDrum.indexOf(alphaSort.get(0));
			int second = titleDrum.indexOf(alphaSort.get(1));
			if (direction > 0) {
				if (titleDrum.get(first).y > titleDrum.get(second).y)
					selectIndex = first;
				else
					selectIndex = second;
			} else if (direction < 0) {
				if (titleDrum.get(first).y < titleDrum.get(second).y)
					selectIndex = first;
				else
					selectIndex = second;
			} else {
				selectIndex = first;
			}
			// A button at 530 gives a move of 30, which internalFrame then scrolls in the sign of
			// direction; a gap of a whole interval cancels the snap.
			move = (float) Math.abs(titleDrum.get(selectIndex).y - baseY);
			if (Math.abs(move) > interval - 1e-7)
				move = 0;
			// With move above zero this call does not scroll; with move at zero it redraws alpha
			// and textures at the current position.
			onScroll(0, 0, 0, 0, 0, 0, 0, 0);
		}
		return super.onReleased(x, y);
	}

	/**
	 * 方向キー処理
	 * 
	 * @param direction
	 */
	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		if (!allLock) {
			if (!keyAdapterEnable) {
				// UP acts as a tiny drag: scroll(-0.25) leaves the upper neighbour 79.75 pixels
				// away as second most opaque, so onReleased picks it and the drum snaps down onto
				// it.
				if (direction == IArrowKeyListener.Direction.UPKEY) {
					onScroll(0, 0, 0, 0, 0, -1, 0, 0);
					onReleased(0, 0);
				} else if (direction == IArrowKeyListener.Direction.DOWNKEY) {
					onScroll(0, 0, 0, 0, 0, 1, 0, 0);
					onReleased(0, 0);
				}
			}

			keyAdapter.onArrowKey(direction);
			if (keyAdapterEnable)
				rightKeyAdapter.onArrowKey(direction);
			// Focus on dummyButton hands the arrow keys to rightKeyAdapter. Entering that group always
			// starts at toi.
			if (keyAdapter.getSelect().equals(dummyButton)) {
				if (!keyAdapterEnable)
					rightKeyAdapter.select(toi);
				keyAdapterEnable = true;
			} else {
				rightKeyAdapter.select(null);
				keyAdapterEnable = false;
			}
			super.onArrowKey(direction);
		}
	}

	/**
	 * 中心キー処理
	 */
	@Override
	public void onCenterKey() {
		// The drum starts an entry only while focus is outside the right-hand group; both adapters
		// still get the key.
		if (!keyAdapterEnable && !allLock)
			start(menuEntries[selectIndex]);
		keyAdapter.onCenterKey();
		if (keyAdapterEnable)
			this.rightKeyAdapter.onCenterKey();
		super.onCenterKey();
	}

	/**
	 * 広告削除ボタン削除メソッド
	 */
	@Override
	public void onPurchaseStateChanged() {
		// Removes the buy button once the purchase is active and clears the drum-side focus.
		if (buy != null && SaveData.activate)
			buy.remove();
		keyAdapter.select(null);
		super.onPurchaseStateChanged();
	}

	/**
	 * バックキー押下処理
	 */
	@Override
	public void onBackKey() {
		if((!allLock)){
			// With no focus the back key asks to quit; otherwise it first clears focus in both
			// adapters.
			if(keyAdapter.getSelect() == null){
				end();
			}
			else{
				keyAdapter.select(null);
				rightKeyAdapter.select(null);
			}
		
			super.onBackKey();
		}
	}

	/**
	 * アルファ値順ソーター
	 * 
	 *
	 */
	class AlphaComparator implements Comparator<Sprite> {

		/**
		 * 比較メソッド
		 * 
		 * @param lhs
		 * @param rhs
		 * @return
		 */
		@Override
		public int compare(Sprite lhs, Sprite rhs) {
			// Orders by descending alpha, so element 0 is the most opaque; equal alphas compare as
			// 0.
			int ret = 0;
			if (lhs.getAlpha() < rhs.getAlpha()) {
				ret = 1;
			} else if (lhs.getAlpha() > rhs.getAlpha()) {
				ret = -1;
			}
			return ret;
		}
	}

	/**
	 * HTV用判定メソッド
	 * 
	 * @return
	 */
	private boolean htv() {
		// True when the package name contains "htv"; this leaves out EXTRA and skips the ad on
		// activation.
		return getController().getContext().getPackageName().contains("htv");
	}
}
