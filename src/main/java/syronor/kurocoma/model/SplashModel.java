/*
 * Shows a centred logo, then either moves on by itself after 60 frames or, on a path chosen by
 * chance when SaveData.firstCheck is set, shows a full-screen notice from frame 60 that waits for
 * a click or the centre key. next() is the single exit: guarded by nextFlag, it reloads common
 * save data, removes the sprites and either plays the opening video or switches to the title
 * scene.
 */
package syronor.kurocoma.model;

import android.content.Context;

import syronor.kurocoma.Button;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.NovelGameActivity;
import syronor.kurocoma.Resource;
import syronor.kurocoma.SoundResource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.Texture;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.SaveData;

public class SplashModel extends ModelBase {

	private Sprite logo;
	private Button adSprite;
	private boolean ad;
	private boolean nextFlag;
	private boolean checkFlag = false;

	public SplashModel(Context context, ViewController controller) {
		super(context, controller);
	}

	@Override
	public void onInitialize() {

		Texture tex = Resource.texture("logo_large");
		// Centres on a 960x640 layout, e.g. a 400-wide texture starts at x 280.
		logo = new Sprite(480 - tex.getWidth() / 2, 320 - tex.getHeight() / 2, tex, 50);

		add(logo);
		controller.setColor(1.0f, 1.0f, 1.0f);

		if (NovelGameActivity.isPremium()) {
			SaveData.activateAllExtra();
		}


		// The notice path needs SaveData.firstCheck true and a random draw of at most 0.5.
		ad = true;
		if(Math.random() > 0.5) ad = false;
		if(!SaveData.firstCheck) ad = false;

		super.onInitialize();
	}
	@Override
	public void onActivate() {
		// Shows the low-memory dialog when the heap limit is under 35 MiB.
		if(Runtime.getRuntime().maxMemory() < 1024 * 1024 * 35) NovelGameActivity.showLowmemoryDialog();

		super.onActivate();
	}

	@Override
	public void internalFrame() {
		if(!ad){
			if(currentFrame == 30) {
				// Stops the music once at frame 30; the runnable posted to the UI thread only sets
				// checkFlag the first time.
				++currentFrame;
				SoundResource.stopBGM();
				if(!SaveData.firstCheck) {
					if(!SaveData.isAllExtraActivated()) {
						NovelGameActivity.getActivity().runOnUiThread(new Runnable(){
							public void run() {
								if(checkFlag) return;
								checkFlag = true;
							}
						});
					}
				}
			}

			// Leaves from frame 60 on, but only while the view has window focus.
			if(currentFrame >= 60 && controller.hasWindowFocus() && !nextFlag) next();
		} else {
			// Adds the notice once at frame 60 and turns the background black; the scene then
			// waits for next().
			if(currentFrame == 60){
				adSprite = new Button(-88, 0, Resource.texture("attention"), 100) {
					@Override public void onClicked() {
						next();
						super.onClicked();
					}
				};
				adSprite.scaleValueX = 1.099609375;
				adSprite.scaleValueY = 1.25;
				add(adSprite);
				controller.setColor(0f, 0f, 0f);
			}
		}
		super.internalFrame();
	}

	void next() {
		// Keeps a second click or the timed path from running the exit twice.
		if(nextFlag) return;
		nextFlag = true;

		SoundResource.stopBGM();
		SaveData.loadCommon();

		logo.remove();
		if(adSprite != null) adSprite.remove();

		if(SaveData.opening) {
			controller.showVideoView("op.mp4");
		} else {
			controller.changeScene(new TitleModel(context, controller));
		}
	}

	public void onCenterKey() {
		// The centre key acts as a click on the notice once it exists; before that it does nothing
		// here.
		if(adSprite != null) adSprite.onClicked();

		super.onCenterKey();
	}
}
