/*
 * CG gallery with one page for each set global flag from 51 to 61, paged left and right with a
 * slide. Three full-screen sprites hold the current page (bg) and its wrapped neighbours. left()
 * and right() give all three the same horizontal speed and set an 8-frame counter; when the
 * counter reaches zero, internalFrame stops them through two chained controller tasks, moves them
 * back to their start positions and reloads their textures with setPage, and moveWait blocks new
 * moves until then. Tapping the picture or pressing center toggles a mode with the controls
 * hidden, vertical drags pan tall pictures, and back returns to the previous scene.
 */
package syronor.kurocoma.model;

import android.content.Context;
import android.graphics.Color;
import android.util.FloatMath;

import java.util.ArrayList;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Resource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.FlagManager;

public class GalleryModel extends ModelBase {

	/**
	 * bgName and texturePaths are filled together, so they always have the same length; bgName's
	 * size is the page count and texturePaths supplies the images.
	 */
	private ArrayList<String> bgName;
	private ArrayList<String> texturePaths;
	private Sprite bg;
	private Sprite bgLeft;
	private Sprite bgRight;
	/**
	 * Index of the current page, wrapped by left() and right().
	 */
	private int page;
	private Button left;
	private Button right;
	/**
	 * Frames left in a slide. It drops by one every frame and keeps going below zero when idle,
	 * because only hitting exactly 0 starts the settle.
	 */
	private int move = 0;
	private Button back;
	/**
	 * How far bg may be dragged upward, set by setPage; 0 when the picture fits.
	 */
	private float maxScrollY;
	private Button hideButton;
	private boolean hide = false;
	private Sprite black;
	private Sprite text;
	private Sprite toast;
	/**
	 * True from the frame move reaches 0 until setPage has run, so left() and right() ignore input
	 * in that time.
	 */
	private boolean moveWait = false;

	public GalleryModel(Context context, ViewController controller) {
		super(context, controller);
	}

	@Override
	public void onActivate() {
		super.onActivate();

		bgName = new ArrayList<String>();
		texturePaths = new ArrayList<String>();

		black = new Sprite(-88, 540, Resource.texture("black"), 20);
		black.scaleValueX = 71.0;
		black.scaleValueY = 6.25;
		black.setAlpha(0.6f);
		this.add(black);


		back = new Button(20, 20, Resource.texture("b01_off"), 100) {
			@Override
			public void onReleased() {
				controller.returnScene();
			}
		};
		back.breakable = true;
		this.add(back);
		back.setPressedImage(Resource.texture("b01_on"));

		int count = 0;

		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 51)){
			bgName.add("event_01");
			texturePaths.add("background/event_01");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 52)){
			bgName.add("event_02");
			texturePaths.add("background/event_02");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 53)){
			bgName.add("event_03");
			texturePaths.add("background/event_03");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 54)){
			bgName.add("event_04");
			texturePaths.add("background/event_04");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 55)){
			bgName.add("event_05");
			texturePaths.add("background/event_05");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 56)){
			bgName.add("event_06");
			texturePaths.add("background/event_06");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 57)){
			bgName.add("event_07");
			texturePaths.add("background/event_07");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 58)){
			bgName.add("event_08");
			texturePaths.add("background/event_08");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 59)){
			bgName.add("event_09");
			texturePaths.add("background/event_09");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 60)){
			bgName.add("event_10");
			texturePaths.add("background/event_10");
			count++;
		}
		if(FlagManager.get(FlagManager.FlagType.GLOBAL, 61)){
			bgName.add("event_11");
			texturePaths.add("background/event_11");
			count++;
		}

		// Shows the unlocked count, for example 获得CG数：3张 when three flags are set.
		text = Resource.splitTextSprite(0, 540, 30, "获得CG数："+count+"张", 30, Color.WHITE, 960, 100, false);
		this.add(text);

		// The three page sprites start without a texture; setPage assigns one only when there is
		// at least one page.
		bg = new Sprite(-88, 0, null, 0);
		this.add(bg);
		bg.scaleValueX = 1.109375;
		bg.scaleValueY = 800f/640f;

		// bgLeft starts at 1048 and holds page+1, and bgRight starts at -1224 and holds page-1;
		// each is 1136 px from bg's -88, which is 8 × 142, so right() slides bgLeft into bg's
		// place and left() slides in bgRight.
		bgLeft = new Sprite(1048, 0, null, 0);
		this.add(bgLeft);
		bgLeft.scaleValueX = 1.109375;
		bgLeft.scaleValueY = 800f/640f;


		bgRight = new Sprite(-1224, 0, null, 0);
		this.add(bgRight);
		bgRight.scaleValueX = 1.109375;
		bgRight.scaleValueY = 800f/640f;


		// Invisible tap area over the picture, 540 px tall so it stops above the bottom bar;
		// hide() stretches it to 640.
		hideButton = new Button(-88, 0, null, 20){
			@Override
			public void onClicked() {
				GalleryModel.this.hide();
			}
		};
		hideButton.width = 1136;
		hideButton.height = 540;
		this.add(hideButton);


		left = new Button(10, 550, Resource.texture("b16_l_off"), 30) {
			@Override
			public void onReleased() {
				left();
				super.onReleased();
			}
			@Override
			public void internalFrame() {
				// Alpha is |0.4·sin(0.1·frame)+0.6|, which pulses between 0.2 and 1.0.
				this.setAlpha((float) Math.abs(Math.sin(0.10* currentFrame)*0.4+0.6));
				super.internalFrame();
			}
		};

		right = new Button(870, 550, Resource.texture("b16_r_off"), 30) {
			@Override
			public void onReleased() {
				right();
				super.onReleased();
			}
			@Override
			public void internalFrame() {
				this.setAlpha((float) Math.abs(Math.sin(0.10* currentFrame)*0.4+0.6));
				super.internalFrame();
			}
		};

		this.add(left);
		left.breakable = true;
		left.setPressedImage(Resource.texture("b16_l_on"));

		this.add(right);
		right.breakable = true;
		right.setPressedImage(Resource.texture("b16_r_on"));

		if(count>0){
			this.setPage();
		}

		toast = new Sprite(900, 580, Resource.texture("t03"), 30){
			@Override
			public void internalFrame() {
				float alpha = FloatMath.sin(0.08f* currentFrame);
				this.setAlpha(alpha);
				super.internalFrame();
			}
		};
		this.add(toast);
		toast.setVisible(false);
	}



	private void left(){
		if(move <= 0 && moveWait == false){
			bg.vx = 142;
			bgRight.vx = 142;
			bgLeft.vx = 142;
			move = 8;
			page--;
			// Wraps around, so going back from page 0 lands on the last page.
			if(page < 0) page = bgName.size()-1;
		}
	}

	private void right(){
		if(move <= 0 && moveWait == false){
			bg.vx = -142;
			bgRight.vx = -142;
			bgLeft.vx = -142;
			move = 8;
			page++;
			if(page > bgName.size()-1) page = 0;
		}
	}

	@Override
	public void onScroll(float sx, float sy, float ex, float ey,
			float distanceX, float distanceY, float canvasX, float canvasY) {
		// A drag moves only bg vertically, clamped between 0 and -maxScrollY; restoreInitialPoint
		// resets it after each page change.
		bg.y -= distanceY;

		if(bg.y > 0) bg.y = 0;
		if(bg.y < -maxScrollY) bg.y = -maxScrollY;

		super.onScroll(sx, sy, ex, ey, distanceX, distanceY, canvasX, canvasY);
	}

	void setPage(){
		int index = page;
		// Texture lookups run inside try, so when the list is empty get() throws and the catch
		// leaves the textures and maxScrollY unchanged.
		try{
			bg.setTextureAuto(Resource.texture(texturePaths.get(index), "jpg"));

			// Neighbours wrap: with 3 pages and page 0, bgRight gets index 2 and bgLeft index 1;
			// with a single page, all three show page 0.
			if(page <= 0) index = bgName.size()-1;
			else index = page-1;

			bgRight.setTextureAuto(Resource.texture(texturePaths.get(index), "jpg"));
			if(page >= bgName.size()-1) index = 0;
			else index = page+1;

			bgLeft.setTextureAuto(Resource.texture(texturePaths.get(index), "jpg"));

			// For a picture 700 px tall, maxScrollY = 700·1.25 − 640 = 235.
			if(bg.height>640){
				maxScrollY = (float)(bg.height*bg.scaleValueY)-640;
			}else{
				maxScrollY = 0;
			}

		}catch(Exception e){}
	}


	@Override
	public void onFling(ModelBase.Dir dir) {
		super.onFling(dir);

		// A leftward fling moves forward as right() does, and a rightward fling moves back as
		// left() does.
		if(dir.equals(ModelBase.Dir.LEFT)){
			right();
		}else if(dir.equals(ModelBase.Dir.RIGHT)){
			left();
		}
	}

	void hide(){
		// The first call slides back up and the bar, arrows and label down at 30 px per frame,
		// extends the tap area and shows the toast; the next call stops them and returns them to
		// their start positions.
		if(!hide){
			hide = true;
			back.vy = -30;
			black.vy = 30;
			left.vy = 30;
			right.vy = 30;
			text.vy = 30;

			hideButton.height = 640;
			toast.setVisible(true);
		}else{
			hide = false;
			back.vy = 0;
			back.restoreInitialPoint();
			black.vy = 0;
			black.restoreInitialPoint();
			left.vy = 0;
			left.restoreInitialPoint();
			right.vy = 0;
			right.restoreInitialPoint();
			text.vy = 0;
			text.restoreInitialPoint();
			hideButton.height = 540;
			toast.setVisible(false);
		}
	}


	@Override
	public void internalFrame() {

		// move passes 0 only once per slide, so the settle below runs once for each move.
		move--;
		if(move == 0) {
			moveWait = true;
			// Two chained tasks: the first stops the sprites, and the second moves them back and
			// swaps textures, so the new page is loaded only after motion has stopped.
			controller.addTask(controller.new SimpleTask(0) {
				public void run(Object self) {
					bg.vx = 0;
					bgLeft.vx = 0;
					bgRight.vx = 0;
					controller.addTask(controller.new SimpleTask(0) {
						public void run(Object self) {
							bg.restoreInitialPoint();
							bg.vx = 0;
							bgLeft.restoreInitialPoint();
							bgLeft.vx = 0;
							bgRight.restoreInitialPoint();
							bgRight.vx = 0;
							setPage();
							moveWait = false;
						}
					});
				}
			});
		}

		super.internalFrame();
	}


	@Override
	public void onBackKey() {
		controller.returnScene();
		super.onBackKey();
	}



	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {
		if(direction == IArrowKeyListener.Direction.LEFTKEY){
			left();
		}else if(direction == IArrowKeyListener.Direction.RIGHTKEY){
			right();
		}
		super.onArrowKey(direction);
	}



	@Override
	public void onCenterKey() {
		// Center acts as a tap on the picture area and toggles hide; the null check covers a call
		// before onActivate has built the button.
		if(hideButton != null) hideButton.onClicked();
		super.onCenterKey();
	}

}
