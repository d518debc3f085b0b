/*
 * Builds the extra-story menu: a left column of five list buttons with title text and lock
 * markers, and a right pane rebuilt by right() that shows the selected story's detail and one
 * action button, which either starts that story's script or opens a purchase prompt. Ownership
 * comes from the five SaveData episode flags, read through check() and counted by extraCount().
 * After onPurchaseStateChanged sets purchased, the next onWindowFocusChanged redraws the pane,
 * lock markers and bundle button from those flags. Key input goes through one KeyAdapter whose
 * order is rebuilt each time the pane changes.
 */
package syronor.kurocoma.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import java.util.ArrayList;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.Koukoku;
import syronor.kurocoma.NovelGameActivity;
import syronor.kurocoma.Resource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.Dialog;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.SaveData;

public class ExtraModel extends StartModel {

	/**
	 * Indexed 0..4 in parallel with extraDetail and extraScript; the list rows, check() and
	 * purchase() all use the same index.
	 */
	private static final String extraTitle[] = {
		"調書１：逆臣の真相",
		"調書２：犠牲の真実",
		"調書３：僭主の真意",
		"調書４：罪人の真心",
		"調子に乗りすぎた結果：@nやめて！みんな真剣よ！"
	};
	private static final String extraDetail[] = {
		"※本編読了後の閲覧を強く推奨※@n@n物語の結末を決定づけたと言っても@n過言ではない、かの人物の裏切り。@nその内にある見えざる深淵、@nその底にある消えざる心炎を、@n秘めし記憶の硝子越しに垣間見よ。",
		"※本編読了後の閲覧を強く推奨※@n@nかの事件において唯一、死の瞬間を@n公開されなかった者がいた。@n最期の瞬間、その瞳に映ったもの。@n刹那の逡巡、現世に遺したさけび。@nあなたは最も孤独な優しさを知る。",
		"※本編読了後の閲覧を強く推奨※@n@n奴はなぜ最後まで笑っていたのか？@n敗者たる奴を誰が悪と裁定できる？@n求めても得られぬ救済を求めず、@n求めた孤高を最期まで求め──否、@nあれが奴の最期と誰が決められる？",
		"※本編読了後の閲覧を強く推奨※@n@n否応なく人に罪を負わせた船旅。@nその船頭まで、あなたは許せるか。@n嘘も偽装も背信も誰かの為、@n毒も凶器も謀略も誰かの罪として、@nあなたはその者を許容できるのか。",
		"※本編読了後の閲覧を推奨※@n@nオラてめえ！　他のわけわからねえ@nカスコンテンツなんて読んでんじゃ@nねえぞ！　俺様が活躍するコレだけ@n読んどきゃいいんだよクラァア！！@n（以上、前説のコメントでした）"
	};

	/**
	 * Script names started by the action button when the story at the same index is owned.
	 */
	private static final String[] extraScript = {
		"ex1", "ex2", "ex3", "ex4", "ex5"
	};

	/**
	 * extraCount() ranges from 0 to 5, so this array and matomeBody each need exactly six entries,
	 * one per owned count.
	 */
	private static final String[] matomeTitle = {
		"まとめ買いへようこそ！",
		"１本のEXTRAストーリーを購入済み",
		"２本のEXTRAストーリーを購入済み",
		"３本のEXTRAストーリーを購入済み",
		"４本のEXTRAストーリーを購入済み",
		"全てのEXTRAストーリーを購入済み"
	};

	private static final String[] matomeBody = {
		"５本のEXTRAストーリーをまとめ買いできます\n５本を別々に買うより断然オトク！",
		"５本のEXTRAストーリーをまとめ買いできます\n残る４本を個別に買うより少しオトク！",
		"５本のEXTRAストーリーをまとめ買いできます\n残る３本を個別に買うのと同じ価格ですが、一気に買いたい場合はどうぞ！",
		"５本のEXTRAストーリーをまとめ買いする機能です\n今はかえって割高になってしまうため、お手数ですが残りを個別にご購入下さい",
		"５本のEXTRAストーリーをまとめ買いする機能です\nかえって割高になってしまうため、お手数ですが残りを個別にご購入下さい",
		"お買い上げありがとうございました！",
	};

	/**
	 * Title text sprites, one per row, recoloured by right() to mark the selection.
	 */
	private ArrayList<Sprite> textList;
	private KeyAdapter keyAdapter;

	/**
	 * first and last end up holding the first and fifth list rows; defineButton is the current
	 * right-pane action button and is replaced on each right() call.
	 */
	Button first, last, defineButton;
	private Button oshirase;
	/**
	 * True while a purchase confirmation Dialog is open, so the back key closes that Dialog
	 * instead of leaving the scene.
	 */
	private boolean dialogLock;

	/**
	 * Row last shown by right(), reused to rebuild the pane after a purchase.
	 */
	private int lastIndex = 0;
	private ArrayList<Sprite> extraLockSprite;

	/**
	 * List row clicked most recently; onCenterKey compares against it to move selection onto
	 * defineButton.
	 */
	private Button lastButton = null;
	private Dialog dia = null;
	/**
	 * Set by onPurchaseStateChanged and consumed by the next onWindowFocusChanged, so the refresh
	 * is deferred until a focus change arrives.
	 */
	private boolean purchased = false;

	/**
	 * Sprites belonging to the right pane; right() calls remove on all of them before adding new
	 * ones.
	 */
	private ArrayList<Sprite> rightWindow = new ArrayList<Sprite>();
	Button matome;
	public ExtraModel(Context context, ViewController controller) {
		super(context, controller);
	}

	@Override
	public void onInitialize() {

		textList = new ArrayList<Sprite>();
		extraLockSprite = new ArrayList<Sprite>();

		keyAdapter = new KeyAdapter();
		dialogLock = false;

		add(keyAdapter);

		// リスト表示作成
		for(int i = 0; i < 5; i++) {
			// Copy of i handed to setIndex, because the anonymous subclass keeps its own index
			// field.
			final int index = i;

			// Rows are 120 px apart starting at y 20, e.g. row 2 at 260; the title text below uses
			// the same y.
			Button sp = new Button(0, i * 120 + 20,
					Resource.texture("c03_off"), 20) {
				int index;
				@Override
				public void onClicked() {
					right(index);
					lastButton = this;
					super.onClicked();
				}
				// Returns this so the index can be set in the same expression that creates the
				// button.
				Button setIndex(int index){this.index = index;return this;}
			}.setIndex(index);
			add(sp);
			last = sp;
			if(first == null) first = sp;
			sp.scaleValueX = 1.3125;
			sp.hitScaleValueX = 1.3125;

			Sprite text = Resource.splitTextSprite(0, i * 120 + 20, 30,
					extraTitle[i], 30, Color.WHITE, 420, 100, true);
			add(text);
			textList.add(text);
		}

		// Lock markers sit 25 px below each row's top (45 + 120 * i) and are hidden for stories
		// already owned.
		for(int i = 0; i < 5; i++) {
			Sprite spr = new Sprite(5, 45 + 120 * i, Resource.texture("q02"),25);
			add(spr);
			extraLockSprite.add(spr);
		}

		for(int i = 0; i < 5; i++) {
			if(check(i)) {
				extraLockSprite.get(i).setVisible(false);
			}
		}


		// 基準サイズの背景をスケールして表示
		Sprite back = new Sprite(-88, 0, Resource.texture("title_back"), 0){

			@Override
			public void internalFrame() {
				// Alpha follows |sin(frame * 0.02)| * 0.7, so it pulses between 0 and 0.7 about
				// every 157 frames.
				setAlpha((float)Math.abs(Math.sin(currentFrame * 0.02) * 0.7));
				super.internalFrame();

			}

		};
		back.scaleValueX = 1.109375;
		back.scaleValueY = 1.25;
		add(back);

		Button b2 = new Button(780, 20,
				Resource.texture("b01_off"), 50) {

			@Override
			public void onReleased() {
				// Does nothing while startCount is above zero, as the other buttons here do.
				if(startCount > 0) return;
				controller.returnScene();

				super.onReleased();
			}

		};
		add(b2);
		b2.setPressedImage(Resource.texture("b01_on"));

		oshirase = new Button(780, 90,
				Resource.texture("enq"), 50) {

			@Override
			public void onReleased() {
				if(startCount > 0) return;

				NovelGameActivity.getActivity().enqueteDialog();

				super.onReleased();
			}

		};
		// This button is added only when global flag 20 is set and the build is neither Sugotoku
		// nor Ausp. onMenuKey calls its onReleased only when it is added.
		if (FlagManager.get(FlagManager.FlagType.GLOBAL, 20) && !NovelGameActivity.isSugotoku() && !NovelGameActivity.isAusp()) {
			add(oshirase);
		}

		matome = new Button(460, 20,
				Resource.texture("matomegai_off"), 50) {

			@Override
			public void onReleased() {
				if(startCount > 0) return;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// extraCount() picks both title and body, e.g. two owned stories select entry 2.
				builder.setTitle(matomeTitle[extraCount()]);
				builder.setCancelable(true);
				builder.setMessage(matomeBody[extraCount()]);

				// OKボタンを設定
				if(extraCount() < 3) {
					builder.setPositiveButton("まとめ買い", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Koukoku.purchase("kemcoit00720006");

						}
					});
				}
				builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				// ダイアログ表示
				AlertDialog dialog = builder.create();
				dialog.show();

				super.onReleased();
			}

		};
		matome.setPressedImage(Resource.texture("matomegai_on"));
		// With all five owned, the button shows the same texture in every state.
		if(extraCount() == 5) {
			matome.setTextureAuto(Resource.texture("matomegai_sumi_b"));
			matome.setNormalImage(Resource.texture("matomegai_sumi_b"));
			matome.setPressedImage(Resource.texture("matomegai_sumi_b"));
		}
		if(!NovelGameActivity.isAusp()&& !NovelGameActivity.isSugotoku()) add(matome);
		keyAdapter.setFirst(first);

		keyAdapter.setAutoOrder(this);
	}

	@Override
	public void onActivate() {
		// Selects row 0 so the right pane is filled as soon as the scene activates.
		right(0);
		SaveData.loadCommon();
	}

	/**
	 * Rebuilds the right pane for index: removes the old pane sprites, adds an action button
	 * labelled by ownership and the detail text, tints the chosen title red and the others white,
	 * then rebuilds key order so the new button is reachable.
	 */
	public void right(int index) {
		for(Sprite s : rightWindow) s.remove();

		defineButton = new Button(520, 520,
				Resource.texture("c03_off"), 40) {

			int index;
			public void onClicked() {
				// Owned stories start extraScript[index] with an empty label; otherwise a
				// confirmation Dialog opens and holds dialogLock until it is answered or removed.
				if(check(index)) {
					script = extraScript[index];
					label = "";
					start();
				} else {
					dialogLock = true;
					dia = null;
					dia = new Dialog(100, extraTitle[index]+"@nの購入ページに飛びます"){
						@Override public void onYes() {
							dialogLock = false;
							purchase(index);
							super.onYes();
						}
						// Clearing dialogLock here too covers closes that do not pass through
						// onYes.
						public void remove(){
							dialogLock = false;
							super.remove();
						}
					};
					add(dia);
				}
				super.onClicked();
			}
			Button setIndex(int index){this.index = index;return this;}
		}.setIndex(index);
		add(defineButton);
		rightWindow.add(defineButton);

		Sprite def = Resource.splitTextSprite(520, 520, 45,
				check(index) ? "読む" : "購入", 30, Color.WHITE, 320, 100, false);
		add(def);
		rightWindow.add(def);

		Sprite text = Resource.splitTextSprite(460, 90, 40,
				extraDetail[index], 30, Color.WHITE, 485, 460, false);
		add(text);
		rightWindow.add(text);

		for(int i = 0; i < textList.size(); i++) {
			if(i == index) textList.get(i).setColor(1f, 0.3f, 0.3f);
			else textList.get(i).setColor(1f, 1f, 1f);
		}
		lastIndex = index;
		// Cleared and rebuilt because the old defineButton was removed and a new one added.
		keyAdapter.clear();
		keyAdapter.setAutoOrder(this);
	}

	/**
	 * Maps rows 0..4 to the five episode flags; any other index reads as not owned.
	 */
	public boolean check(int index) {
		if(index == 0) return SaveData.episode01;
		if(index == 1) return SaveData.episode02;
		if(index == 2) return SaveData.episode03;
		if(index == 3) return SaveData.episode04;
		if(index == 4) return SaveData.episode05;
		return false;
	}

	/**
	 * Starts the single-story purchase for rows 0..4; any other index does nothing.
	 */
	public void purchase(int index) {

		if(index == 0) Koukoku.purchase("kemcoit00720001");
		else if(index == 1) Koukoku.purchase("kemcoit00720002");
		else if(index == 2) Koukoku.purchase("kemcoit00720003");
		else if(index == 3) Koukoku.purchase("kemcoit00720004");
		else if(index == 4) Koukoku.purchase("kemcoit00720005");

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Runs once per purchase notification whatever hasFocus is, since purchased is reset at
		// the end.
		if(purchased) {
			super.onWindowFocusChanged(hasFocus);

			right(lastIndex);

			// Unlike onInitialize, markers are also made visible again for flags that are now
			// false.
			for(int i = 0; i < 5; i++) {
				if(check(i)) {
					extraLockSprite.get(i).setVisible(false);
				} else {
					extraLockSprite.get(i).setVisible(true);
				}
			}
			if(extraCount() == 5) {
				matome.setTextureAuto(Resource.texture("matomegai_sumi_b"));
				matome.setPressedImage(Resource.texture("matomegai_sumi_b"));
				matome.setNormalImage(Resource.texture("matomegai_sumi_b"));
			}
			purchased = false;
		}

	}

	@Override
	public void onPurchaseStateChanged() {
		purchased = true;

		super.onPurchaseStateChanged();
	}
	@Override
	public void onBackKey() {
		// Back first closes an open purchase Dialog; only when none is open does it reach the
		// parent handler.
		if(dialogLock) {
			dialogLock = false;
			if(dia != null) dia.remove();
		}
		else super.onBackKey();
	}
	@Override
	public void onMenuKey() {
		if (getChildren().contains(oshirase)) oshirase.onReleased();
		super.onMenuKey();
	}

	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		super.onArrowKey(direction);
		keyAdapter.onArrowKey(direction);
	}
	@Override
	public void onCenterKey() {
		keyAdapter.onCenterKey();
		// Centre pressed on the most recently clicked row moves selection to the action button, so
		// the next press acts on it.
		if(keyAdapter.getSelect() == lastButton) {
			keyAdapter.select(defineButton);
		}
		super.onCenterKey();
	}

	/**
	 * Counts owned stories, 0 to 5; the count indexes matomeTitle and matomeBody and decides the
	 * bundle button's look.
	 */
	private int extraCount() {
		int count = 0;
		if(SaveData.episode01) count++;
		if(SaveData.episode02) count++;
		if(SaveData.episode03) count++;
		if(SaveData.episode04) count++;
		if(SaveData.episode05) count++;
		return count;
	}
}
