/*
 * Credit roll. onInitialize parses the "credit" script, and onActivate turns each non-comment line
 * into a sprite at y=960, queued in messageBuffer. Each frame internalFrame moves the shown
 * sprites up by scrollSpeed and releases the next queued sprite whenever waitTime drops below 0.
 * Once the queue is empty it counts endTime down and adds a closing caption. It then waits, sets
 * MainModel.returnOperate and returns to the previous scene. A tap toggles the speed between 4 and
 * 12.
 */
package syronor.kurocoma.model;

import android.content.Context;
import android.graphics.Color;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Resource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.ViewController;

// エンディングモデル
public class EndingModel extends ModelBase{
	private CopyOnWriteArrayList<Sprite> messageSprite,messageBuffer;
	private Script script;
	private WeakReference<MainModel> main;

	/**
	 * Counters below are decreased by scrollSpeed each frame, so they measure pixels scrolled
	 * rather than frames.
	 */
	private int scrollSpeed;
	private int endTime;
	private int waitTime;

	private boolean endFlag=false;
	private boolean isActive;
	public EndingModel(Context context, ViewController controller,MainModel main) {
		super(context, controller);
		this.main=new WeakReference<MainModel>(main);
	}

	public void onInitialize(){
		messageSprite = new CopyOnWriteArrayList<Sprite>();
		messageBuffer = new CopyOnWriteArrayList<Sprite>();
		script = new Script(context);
		script.parseData(script.openFile("credit"));
		scrollSpeed=1;
		super.onInitialize();
	}
	public void onActivate(){
		waitTime=0;
		endTime=-1;
		scrollSpeed=4;
		for(String s:script.parsedData){
			Sprite m = null;
			// Lines starting with "//" are skipped; a "%r" prefix is dropped and the line is drawn
			// in yellow.
			if(s.startsWith("//")){
				m=null;
			}else if(s.startsWith("%r")){
				m = Resource.splitTextSprite(
						0, 960, 22, s.substring(2), 32, Color.YELLOW, 960,
						128, false);
			}else{
				m = Resource.splitTextSprite(
						0, 960, 22, s, 32, Color.WHITE, 960,
						128, false);
			}
			if(m!=null)
			messageBuffer.add(m);
		}
		super.onActivate();
		isActive=true;
	}
	@Override
	public boolean onReleased(float x, float y) {
		if(scrollSpeed == 12){
			scrollSpeed=4;
		}else{
			scrollSpeed=12;
		}
		return false;
	}
	@Override
	public void internalFrame() {
		if(!isActive)return;
		for(Sprite s:messageSprite){
			s.y -= scrollSpeed;
		}
		if(waitTime < 0){
			if(messageBuffer.size()>0){
				Sprite next= messageBuffer.remove(0);
				messageSprite.add(next);
				add(next);
				// At speed 4, a wait of 60 gives 15 frames, and so 60 pixels, between lines.
				waitTime=60;

			}
		}
		if(messageBuffer.size()<=0){
			// Starts the end countdown once the queue is empty; at speed 4, 1024 drops below 30
			// after 249 frames.
			if(endTime <= 0){
				endTime=1024;
			}
		}
		if(endTime < 30 && endTime > 0 && !endFlag){
			add(Resource.splitTextSprite(0, 0, 50, "(c) 2014 Example Studio", 60, Color.WHITE, 960, 640, false));
			endFlag=true;
			// Holds the caption for 240/4 = 60 frames at speed 4 unless a tap changes the speed.
			waitTime=240;
			scrollSpeed=4;
		}
		waitTime-=scrollSpeed;
		endTime-=scrollSpeed;
		if(endFlag){
			if(waitTime <= 0){
				// returnOperate is set before returnScene, and only while the MainModel is still
				// alive.
				if(main.get()!=null)main.get().returnOperate=true;
				controller.returnScene();
			}
		}
		super.internalFrame();
	}
}
