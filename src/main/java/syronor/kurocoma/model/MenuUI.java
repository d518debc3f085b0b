package syronor.kurocoma.model;

import android.content.Context;

import java.util.ArrayList;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Resource;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.Dialog;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;

/**
 * In-game menu: a leaf model of MainModel that waits below the screen (modelY 640) and slides in
 * when opened. While open its black layer keeps taps from the game below and its own key adapter
 * takes the arrows and the centre key; back and menu keys stay MainModel's.
 * onInitialize runs inside the ModelBase constructor, before field initialisers and before main
 * is set, so fields here have no initialisers and the sprites are made there.
 */
public class MenuUI extends ModelBase {
	enum Opening {
		SHOW, HIDE
	}

	/** Pixels per frame of the slide. */
	private static final int SLIDE = 64;

	private MainModel main;
	// Set on the UI thread (keys, taps), read by internalFrame on the GL thread.
	private volatile boolean open;
	private volatile boolean closing;
	private ArrayList<Button> entries;
	private Button rule;
	private Button close;
	private KeyAdapter keyAdapter;
	private Dialog dia;

	public MenuUI(Context context, ViewController controller, MainModel main) {
		super(context, controller);
		this.main = main;
	}

	@Override
	public void onInitialize() {
		// Full-screen blocker behind the entries: taps on the open menu stop here.
		Button black = new Button(-88, 0, Resource.texture("black"), 0);
		black.scaleValueX = 71;
		black.scaleValueY = 40;
		black.hitScaleValueX = 71;
		black.hitScaleValueY = 40;
		black.setAlpha(0.6f);
		black.breakable = true;
		add(black);

		entries = new ArrayList<Button>();
		entries.add(entry("b04", new Runnable() {
			public void run() {
				controller.changeScene(new SaveLoadModel(context, controller, true, main));
			}
		}));
		entries.add(entry("b05", new Runnable() {
			public void run() {
				controller.changeScene(new SaveLoadModel(context, controller, false, main));
				// Back to NORMAL before the load, whose operate() does nothing in MENU; next
				// frame, so a centre-key tap MainModel queued for this key still finds MENU.
				controller.addTask(controller.new SimpleTask(0) {
					@Override
					public void run(Object self) {
						main.menuClosed();
					}
				});
			}
		}));
		entries.add(entry("b06", new Runnable() {
			public void run() {
				controller.changeScene(new OptionModel(context, controller, false));
			}
		}));
		entries.add(entry("b08", new Runnable() {
			public void run() {
				// Closed first: the skip ends in load() and operate(), which do nothing in MENU.
				hideMenu();
				main.menuClosed();
				main.chapterSkip();
			}
		}));
		entries.add(entry("b09", new Runnable() {
			public void run() {
				if (dia != null) {
					return;
				}
				dia = new Dialog(100, "要回到标题画面吗？") {
					@Override
					public void onYes() {
						controller.changeScene(new TitleModel(context, controller));
						super.onYes();
					}

					@Override
					public void remove() {
						dia = null;
						super.remove();
					}
				};
				add(dia);
			}
		}));
		close = entry("b01", new Runnable() {
			public void run() {
				hideMenu();
			}
		});
		close.x = 10;
		close.y = 10;
		add(close);

		keyAdapter = new KeyAdapter();
		add(keyAdapter);
		for (Button b : entries) {
			add(b);
		}
		if (FlagManager.get(FlagType.GLOBAL, 2)) {
			addRuleButton();
		} else {
			layout();
		}
		super.onInitialize();
	}

	/**
	 * A menu button: its action runs only while the menu is open.
	 */
	private Button entry(String name, final Runnable action) {
		Button b = new Button(0, 0, Resource.texture(name + "_off"), 10) {
			@Override
			public void onClicked() {
				if (open) {
					action.run();
				}
				super.onClicked();
			}
		};
		b.setPressedImage(Resource.texture(name + "_on"));
		b.breakable = true;
		return b;
	}

	/**
	 * Stacks the entries in a column right of the centre (the "menu" toast blinks at the centre
	 * under this layer) and chains them for the keys, the close button last.
	 */
	private void layout() {
		int n = entries.size();
		for (int i = 0; i < n; i++) {
			Button b = entries.get(i);
			b.x = 720 - b.width / 2;
			b.y = 320 - n * 45 + i * 90 + 5;
		}
		keyAdapter.clear();
		Button prev = null;
		for (Button b : entries) {
			keyAdapter.add(b, prev, null, null, null);
			prev = b;
		}
		keyAdapter.add(close, prev, null, null, null);
		keyAdapter.setWithButton(entries.get(0), IArrowKeyListener.Direction.UPKEY, close);
		keyAdapter.setReverseOrder();
		keyAdapter.setFirst(entries.get(0));
	}

	/**
	 * Rule entry (HelpModel on the rules), once global flag 2 is set; calling it again does
	 * nothing.
	 */
	void addRuleButton() {
		if (rule != null) {
			return;
		}
		rule = entry("b07", new Runnable() {
			public void run() {
				controller.changeScene(new HelpModel(context, controller, false));
			}
		});
		entries.add(3, rule);
		add(rule);
		layout();
	}

	/**
	 * Toggles the menu and returns the state before: HIDE means it was hidden and now opens,
	 * SHOW that it was open and now closes.
	 */
	Opening menuButton() {
		if (open) {
			hideMenu();
			return Opening.SHOW;
		}
		open = true;
		closing = false;
		return Opening.HIDE;
	}

	/**
	 * Starts the slide out; main.menuClosed() follows when it is down.
	 */
	private void hideMenu() {
		open = false;
		closing = true;
		keyAdapter.select(null);
		if (dia != null) {
			dia.remove();
		}
	}

	/**
	 * Closed at once, below the screen, with the game's buttons back (every time the game scene
	 * comes back).
	 */
	void restoreInitialPoint() {
		hideMenu();
		closing = false;
		modelY = 640;
		main.menuClosed();
	}

	@Override
	public void internalFrame() {
		if (open && modelY > 0) {
			modelY = Math.max(0, modelY - SLIDE);
		} else if (!open && closing) {
			modelY = Math.min(640, modelY + SLIDE);
			if (modelY >= 640) {
				closing = false;
				main.menuClosed();
			}
		}
		super.internalFrame();
	}

	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		if (open) {
			keyAdapter.onArrowKey(direction);
		}
	}

	@Override
	public void onCenterKey() {
		if (open) {
			keyAdapter.onCenterKey();
		}
	}
}
