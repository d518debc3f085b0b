/*
 * Back-log screen. showLog lays out one sprite per text line from y=80 downward and works out the
 * scroll range yMin..yMax, with yMax staying 0. scrollTo then offsets every sprite by scrollY.
 * Drags, arrow keys and the scroll bar change scrollY, and internalFrame adds a decaying fling
 * each frame. remove clears the screen and tells the MainModel through a weak reference. guardLock
 * ignores remove while showLog runs and after a removal.
 */
package syronor.kurocoma.model;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Resource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.ScrollBar;

// バックログ
public class BackLogModel extends ModelBase implements ScrollBar.Scrollable
{
	private Button black=null,close=null,black2=null;
	private WeakReference<MainModel> main=null;
	private ScrollBar bar;
	private int yMin=0,yMax=0;
	private CopyOnWriteArrayList<Sprite> message;
	/**
	 * True while showLog rebuilds the screen and after remove, so remove runs at most once per
	 * shown log.
	 */
	private boolean guardLock=false;

	// フリックについて
	private float velocity=0;
	private double scrollY;
	/**
	 * Set by onScroll so that the next frame skips the fling step while a drag is in progress.
	 */
	private boolean moveFlag=false;

	public BackLogModel(Context context, ViewController controller) {
		super(context, controller);
		message = new CopyOnWriteArrayList<Sprite>();
	}
	public void showLog(String[] texts,Integer[] colors,MainModel m){
		controller.screenLeft();
		guardLock=true;

		int size = 30;
		yMax=0;
		// Example: two one-line entries of height 30 start at 380. Each entry subtracts 30 for its
		// line and 30 for its gap, giving 260. Since 260 > yMax, scrollTo settles at 260 and
		// shifts a short log downward.
		yMin=texts.length>7?530:size*texts.length+320;

		// Clears anything left from an earlier showLog so repeated calls don't stack sprites.
		if(black!=null){
			black.remove();
		}
		if(black2!=null)black2.remove();
		if(close!=null)close.remove();
		for(Sprite s:message){
			s.remove();
		}
		message.clear();
		if(bar!=null)bar.remove();

		black2 = new Button(-88,0,Resource.texture("black"),20);
		black2.scaleValueX=71.0625;
		black2.scaleValueY=720/18.0;
		black2.hitScaleValueX=71.0625;
		black2.hitScaleValueY=720/18.0;
		black2.setAlpha(0.75f);
		add(black2);
		black2.breakable=true;
		close = new Button(40, 10, Resource.texture("b01_off"),100){
			public void onClicked(){
				BackLogModel.this.remove();
				super.onClicked();
			}
		};
		close.setPressedImage(Resource.texture("b01_on"));
		// Its click removes black2, so it must stop the tap itself or the game goes on too.
		close.breakable=true;
		add(close);

		int y=80;

		int countText=0;
		for(String str:texts){
			String[] part = str.split("\n");
			for(String hit:part){
				// Every line of one entry uses the same colour, so colors needs at least
				// texts.length items.
				Sprite temp = Resource.splitTextSprite(60, y, 30, hit, 28, colors[countText], 840, size-4, Resource.TextAlign.LEFT);
				message.add(temp);
				add(temp);
				// Each line lowers yMin by its height, so scrollY = yMin brings the final lines
				// into view.
				yMin-=temp.height;
				y+=temp.height;
			}
			yMin-=size;
			countText++;
			y+=size;
		}

		this.main = new WeakReference<MainModel>(m);
		// Starts at yMin, showing the last entries.
		scrollY = yMin;
		scrollTo();

		guardLock=false;
	}

	public void remove(){
		if(guardLock)return;
		if(black!=null)black.remove();
		if(black2!=null)black2.remove();
		if(close!=null)close.remove();
		for(Sprite s:message){
			s.remove();
		}
		message.clear();
		if(bar!=null)bar.remove();

		// Only notifies the MainModel if it has not been collected.
		if(this.main!=null)if(this.main.get()!=null){
			this.main.get().backLogClosed();
		}
		guardLock=true;
	}

	@Override
	public void onScroll(float startX, float startY, float currentX, float currentY,
			float distanceX, float distanceY, float canvasX, float canvasY) {
		// A downward drag (negative distanceY) raises scrollY and moves the text down.
		scrollY += -distanceY;
		scrollTo();
		// The last drag step, doubled, becomes the fling speed used by internalFrame once dragging
		// stops.
		velocity = distanceY * 2.0f;
		moveFlag=true;
		if(bar!=null){
			if(capture==null){
				// Bar position is scrollY/yMin: 0 at the top (scrollY 0) and 1 at the bottom
				// (scrollY yMin).
				bar.scroll(scrollY /yMin);
			}
		}
		super.onScroll(startX, startY, currentX, currentY, distanceX, distanceY, canvasX, canvasY);
	}
	@Override
	public void scroll(double val) {
		// Inverse of the bar mapping: val 0 gives 0 and val 1 gives yMin.
		scrollY = (yMin - yMax) * val;
		scrollTo();
	}
	private void scrollTo(){
		// yMax is applied before yMin, so yMin wins when yMin > yMax.
		if(scrollY > yMax){
			scrollY = yMax;
		}
		if(scrollY < yMin){
			scrollY = yMin;
		}

		for(Sprite s:message){
			s.y = s.initY+scrollY;
		}
	}

	@Override
	public void internalFrame() {
		if(!moveFlag){
			// Example: a 180 fling divided by 1.05 each frame falls under 2 after about 93 frames
			// and then stops.
			if(velocity>180.0f){
				velocity = 180.0f;
			}
			if(velocity<-180.0f){
				velocity = -180.0f;
			}
			velocity = (float) (velocity/1.05);
			if(Math.abs(velocity) < 2){
				velocity = 0.0f;
			}
			// Subtracted because velocity has the sign of distanceY, while dragging adds
			// -distanceY.
			scrollY -= velocity;
			scrollTo();
		}else{
			moveFlag=false;
		}
		super.internalFrame();
	}

	@Override
	public void onBackKey() {
		if(!guardLock)remove();
		super.onBackKey();
	}

	@Override
	public void onArrowKey(IArrowKeyListener.Direction d){
		if(d==IArrowKeyListener.Direction.UPKEY){
			this.onScroll(0, 0, 0, 0, 0, -20, 0, 0);
		}else if(d==IArrowKeyListener.Direction.DOWNKEY){
			// Down at the bottom end closes the log.
			if(scrollY==yMin && !guardLock){
				remove();
			}
			this.onScroll(0, 0, 0, 0, 0, 20, 0, 0);
		}else if(d==IArrowKeyListener.Direction.LEFTKEY){
			// Left and right page by 320 pixels per press.
			this.onScroll(0, 0, 0, 0, 0, -320, 0, 0);
		}else if(d==IArrowKeyListener.Direction.RIGHTKEY){
			this.onScroll(0, 0, 0, 0, 0, 320, 0, 0);
		}
		super.onArrowKey(d);
	}
}
