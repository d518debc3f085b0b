/*
 * Modal yes/no dialog. Activation builds two buttons, a wrapped message sprite, a blinking marker,
 * a scaled panel and a translucent black layer over the whole screen, links the buttons in the
 * controller's shared key adapter, and turns controller key operation off. Either button calls
 * remove(), which drops the visible parts at once and leaves the black layer, the key adapter and
 * key operation to a controller task. onYes and onNo are public and only call remove().
 */
package syronor.kurocoma.model;

import android.content.Context;
import android.graphics.Color;
import android.util.FloatMath;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Resource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.ViewController;

/**
 * Dialog.
 *
 */
public class DialogModel extends ModelBase {
	Sprite bg;
	Sprite messageSprite;
	Button yes;
	Button no;
	int x;
	int y;
	String message;
	Button black;
	Sprite toast;

	public DialogModel(Context context, ViewController controller, String mes) {
		super(context, controller);
		message = mes;
		// Top-left corner of the dialog; the buttons, message and panel are all placed relative to
		// it.
		x = 160;
		y = 80;
	}

	@Override
	public synchronized void onActivate() {
		KeyAdapter sKeyAdapter = this.getController().getStaticKeyAdapter();
		// With the default origin, Yes sits at (x+80, y+240) = (240, 320) and No at (x+400, y+240)
		// = (560, 320).
		yes = new Button(x+160-80, y+320-80, Resource.texture("b02_off"), 4){
			@Override
			public void onClicked() {
				onYes();
				super.onClicked();
			}
		};
		this.add(yes);
		yes.setPressedImage(Resource.texture("b02_on"));
		yes.breakable = true;

		no = new Button(x+480-80, y+320-80, Resource.texture("b03_off"), 4){
			@Override
			public void onClicked() {
				onNo();
				super.onClicked();
			}
		};
		this.add(no);
		no.setPressedImage(Resource.texture("b03_on"));
		no.breakable = true;

		// Each button is given the other in the last two slots, so arrow keys switch between them;
		// No is the default first focus, and Yes is the first target for LEFTKEY.
		sKeyAdapter.add(yes, null, null, no, no);
		sKeyAdapter.add(no, null, null, yes, yes);
		sKeyAdapter.setFirst(no);
		sKeyAdapter.setFirst(IArrowKeyListener.Direction.LEFTKEY, yes);

		this.add(sKeyAdapter);

		messageSprite = Resource.splitTextSprite(x, y, 2, message,
				32, Color.WHITE, 640, 240, true);
		this.add(messageSprite);
		toast = new Sprite(messageSprite.x+messageSprite.width,
				messageSprite.y+messageSprite.height, Resource.texture("a01"), 4){
			@Override
			public void internalFrame() {
				// Alpha follows sin(0.08·frame), which repeats about every 78.5 frames.
				float alpha = FloatMath.sin(0.08f* currentFrame);
				this.setAlpha(alpha);
				super.internalFrame();
			}
		};
		toast.scaleValueX = 0.5;
		toast.scaleValueY = 0.5;
		toast.rotate = 180;
		this.add(toast);

		bg = new Sprite(x, y, Resource.texture("dialog"), 1);
		// 1280/960 ≈ 1.333 enlarges the panel texture on both axes.
		bg.scaleValueX = 1280.0/960.0;
		bg.scaleValueY = 1280.0/960.0;
		this.add(bg);

		// The black layer is scaled 71 by 40 and shifted to x=-88; its hit area uses the same
		// scales as its image.
		black = new Button(0, 0, Resource.texture("black"), 0);
		black.breakable = true;
		black.scaleValueX = 71.0;
		black.scaleValueY = 640/16.0;
		black.hitScaleValueX = 71.0;
		black.hitScaleValueY = 640/16.0;
		black.x = -88;
		black.setAlpha(0.7f);
		this.add(black);


		// Key operation stays off while the dialog is shown and is turned back on in the task
		// queued by remove().
		this.getController().keyOperate = false;

		super.onActivate();
	}

	public void onYes(){
		remove();
	}

	public void onNo(){
		remove();
	}

	public void remove(){
		yes.remove();
		no.remove();
		messageSprite.remove();
		bg.remove();
		toast.remove();

		ViewController c = getController();
		// The black layer, the shared adapter's entries, this model's hold on the adapter and key
		// operation are handled in a queued controller task rather than at once; clear() empties
		// the shared adapter for whichever screen uses it next.
		c.addTask(c.new SimpleTask(0) {
			@Override
			public void run(Object self) {
				black.remove();
				getController().getStaticKeyAdapter().clear();
				DialogModel.this.remove(getController().getStaticKeyAdapter());
				getController().keyOperate = true;
			}
		});

	}
}
