/*
 * Ending-list screen. Each activation clears all children and rebuilds them: a back button to
 * TitleModel, a gallery button shown only when a global flag from 51 to 61 is set, heading
 * sprites, a numbered button for each death ending whose flag (21–29) is set, two ending images
 * chosen by flags 11 and 12, and a pulsing background. Scene changes from the back and gallery
 * buttons and from the back key run in controller tasks. Arrow and center keys go to this screen's
 * own KeyAdapter, whose order is built from the children by setAutoOrder, with back focused first.
 */
package syronor.kurocoma.model;

import android.content.Context;
import android.graphics.Color;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Resource;
import syronor.kurocoma.SoundResource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.Texture;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.FlagManager;

/**
 * Ending list.
 *
 */
public class EndingListModel extends ModelBase {
	Button back;
	Button first;
	Button last;
	private KeyAdapter keyAdapter = new KeyAdapter();

	public EndingListModel(Context context, ViewController controller) {
		super(context, controller);
	}

	@Override
	public void onInitialize() {
		super.onInitialize();
	}

	@Override
	public void onActivate() {
		// Built anew on each activation, also on the return from the gallery.
		getChildren().clear();
		// keyAdapter is a field that outlives each activation, so it has to be added again after
		// the children are cleared.
		this.add(keyAdapter);
		SoundResource.playLoopBGM(10);

		//Back Button
		back = new Button(10, 10, Resource.texture("b01_off"), 50) {
			@Override
			public void onReleased() {
				// The scene change is queued as a controller task rather than run inside the
				// release handler.
				controller
						.addTask(controller.new SimpleTask(0) {
							@Override
							public void run(Object self) {
								controller
										.changeScene(new TitleModel(
												context,
												controller));
							}
						});
			}
		};
		back.setPressedImage(Resource.texture("b01_on"));
		this.add(back);

		//Gallery Button
		Button btn = new Button(790, 10, Resource.texture("b20_off"), 50) {
			@Override
			public void onReleased() {
				controller
				.addTask(controller.new SimpleTask(0) {
					@Override
					public void run(Object self) {
						controller
						.changeScene(new GalleryModel(
								context,
								controller));
					}
				});
			}
		};
		btn.setPressedImage(Resource.texture("b20_on"));

		//ギャラリー解放フラグの数
		int count = 0;
		// These are the same eleven flags GalleryModel checks for its pages, so the gallery button
		// appears only when the gallery has at least one page.
		for(int i=51; i<=61; i++){
			if(FlagManager.get(FlagManager.FlagType.GLOBAL, i)) count++;
		}
		//１以上の場合のみギャラリーボタンを表示
		if(count>0) this.add(btn);

		Texture tex = Resource.texture("l14");
		// Centered on x=480; a 200-px-wide texture would start at x=380.
		Sprite spr = new Sprite(480-tex.getWidth()/2, 10, tex, 50);
		this.add(spr);

		tex = Resource.texture("l15");
		spr = new Sprite(480-tex.getWidth()/2, 350, tex, 50);
		this.add(spr);

		// Death ending n (1–9) is unlocked by global flag 20+n and opens label DeathNN of script
		// gameover.
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 21)){
			numberButton("gameover", "Death01", 1);
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 22)){
			numberButton("gameover", "Death02", 2);
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 23)){
			numberButton("gameover", "Death03", 3);
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 24)){
			numberButton("gameover", "Death04", 4);
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 25)){
			numberButton("gameover", "Death05", 5);
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 26)){
			numberButton("gameover", "Death06", 6);
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 27)){
			numberButton("gameover", "Death07", 7);
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 28)){
			numberButton("gameover", "Death08", 8);
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 29)){
			numberButton("gameover", "Death09", 9);
		}

		keyAdapter.setFirst(first);
		keyAdapter.setWithButton(first, IArrowKeyListener.Direction.UPKEY, last);
		keyAdapter.setReverseOrder();

		Sprite spr2 = new Sprite(140, 120, Resource.texture("l16"), 20);
		this.add(spr2);

		Sprite spr3 = new Sprite(460, 120, Resource.texture("l17"), 20);
		this.add(spr3);

		// Each ending slot shows a placeholder image until its flag (11 or 12) is set, then the
		// ending picture, placed 16 px further left.
		if(!FlagManager.get(FlagManager.FlagType.GLOBAL, 11)){
			Sprite spr4 = new Sprite(236, 220, Resource.texture("end_list_img"), 20);
			this.add(spr4);
		}else{
			Sprite spr4 = new Sprite(220, 220, Resource.texture("end/end1"), 20);
			this.add(spr4);
		}

		if(!FlagManager.get(FlagManager.FlagType.GLOBAL, 12)){
			Sprite spr4 = new Sprite(556, 220, Resource.texture("end_list_img"), 20);
			this.add(spr4);
		}else{
			Sprite spr4 = new Sprite(540, 220, Resource.texture("end/end2"), 20);
			this.add(spr4);
		}


		Sprite spr4 = new Sprite(-88, 0, Resource.texture("title_back"), 0){
			//背景の明度を周期的に変化させる
			@Override
			public void internalFrame() {
				// Alpha is |0.7·sin(0.02·frame)|, so it runs between 0 and 0.7 and repeats about
				// every 157 frames.
				this.setAlpha((float)Math.abs(Math.sin(0.02* currentFrame)*0.7));
				super.internalFrame();
			}
		};
		// The same position and scales (1.109375 and 800/640 = 1.25) that GalleryModel uses for
		// its full-screen pages.
		spr4.scaleValueX = 1.109375;
		spr4.scaleValueY = 800f/640f;
		this.add(spr4);

		// Auto order is built after every child has been added so that all the buttons are
		// included; back then gets first focus.
		keyAdapter.setAutoOrder(this);
		keyAdapter.setFirst(back);

		super.onActivate();
	}

	void numberButton(final String script, final String label, final int n){
		// Icons are spaced 640/6 ≈ 106.7 px apart from x=0, so n=9 lands at x≈853.3; (n-1)/9 is 0
		// for every n from 1 to 9, which keeps them all on the row at y=460.
		Button btn = new Button(640.0/6.0*((n-1)%9), 320+140+(n-1)/9*110, Resource.texture("end_list_icon_off"), 40){
			@Override
			public void onReleased() {
				MainModel m = new MainModel(context, controller);
				m.jump(script, label);
				// fromBadEnd is set after jump and before the model is passed to changeScene.
				m.fromBadEnd = true;
				controller.changeScene(m);
				super.onReleased();
			}
		};
		btn.setPressedImage(Resource.texture("end_list_icon_on"));
		this.add(btn);

		// The number label shares the icon's origin, cast to int, so n=2 gives x=106.
		Sprite spr = Resource.splitTextSprite((int)(640.0/6.0*((n-1)%9)), 320+140+(n-1)/9*110,
				41, ""+n,
				30, Color.WHITE, 100, 100, false);
		this.add(spr);
	}




	@Override
	public void onBackKey() {
		super.onBackKey();

		// The back key leads to TitleModel, just like the on-screen back button.
		controller
		.addTask(controller.new SimpleTask(0) {
			@Override
			public void run(Object self) {
				controller
				.changeScene(new TitleModel(
						context,
						controller));
			}
		});
	}

	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		keyAdapter.onArrowKey(direction);
		super.onArrowKey(direction);
	}

	@Override
	public void onCenterKey() {
		keyAdapter.onCenterKey();
		super.onCenterKey();
	}
}
