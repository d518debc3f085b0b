/*
 * Builds a help screen from script files: the left window lists the script's label titles as
 * buttons, and releasing one fills the right window with that label's text lines and images. The
 * leftWindow.scrollable flag acts as the mode: true while the list is active, false while a page
 * is open. The back button, arrow keys and paging check that flag to choose between the list and
 * the page. Button releases and paging are queued on the controller as SimpleTasks instead of
 * running at once.
 */
package syronor.kurocoma.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import syronor.kurocoma.Button;
import syronor.kurocoma.IArrowKeyListener.Direction;
import syronor.kurocoma.KeyAdapter;
import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Resource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.Texture;
import syronor.kurocoma.ViewController;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;
import syronor.kurocoma.object.ScrollBar;
import syronor.kurocoma.object.ScrollBar.Scrollable;

public class HelpModel extends ModelBase{
	
	private Script script;
	
	// ヘルプリスト
	private ArrayList<String> labels;
	
	// 左のリスト用ウィンドウ
	Window leftWindow;
	// 右のヘルプ表示用ウィンドウ
	Window rightWindow;
	
	/**
	 * Y position for the next label button; each list rebuild resets it to 250 and each button
	 * adds 60, so after building it also gives the list's total height.
	 */
	private int helpY = 250;
	
	private KeyAdapter leftKeyAdapter;
	private KeyAdapter rightKeyAdapter;
	
	/**
	 * isHelp decides whether onActivate builds the list from help_00 or from help_01.
	 */
	public HelpModel(Context context, ViewController controller, boolean isHelp){
		super(context, controller);
		this.isHelp = isHelp;
	}
	
	/**
	 * first and last are the top and bottom label buttons of the current list, used to wire key
	 * navigation to the tab buttons.
	 */
	private Button first, last;
	private Button back;
	Button helpButton, ruleButton;
	private boolean isHelp;
	ScrollBar leftScrollBar;
	
	@Override
	public void onInitialize() {
		script= new Script(context);
		labels = new ArrayList<String>();
		
		// 左のリスト用ウィンドウ
		leftWindow = new Window(context, controller);
		// In onScroll, any scroll sprite whose y falls outside bound's top..bottom is hidden and,
		// if it is a Button, disabled.
		leftWindow.bound = new RectF(0,170,650,570);
		addLeafModel(leftWindow);
		
		helpButton = new Button(40, 120, Resource.texture("b14_off"), 120){
			@Override
			public void onClicked() {
				toHelp();
				super.onClicked();
			}
		};
		leftWindow.add(helpButton);
		
		// The second tab exists only when global flag 2 is set, so ruleButton can stay null; later
		// code checks it before use.
		if(FlagManager.get(FlagType.GLOBAL, 2)){
			ruleButton = new Button(160, 120, Resource.texture("b13_off"), 120){
				@Override
				public void onClicked(){
					toRule();
					super.onClicked();
				}
			};
			leftWindow.add(ruleButton);
		}
		
		Sprite spr = new Sprite(0, 120, Resource.texture("x12"), 30);
		leftWindow.add(spr);
		
		Sprite spr1 = new Sprite(0, 160, Resource.texture("x12_top"), 100);
		leftWindow.add(spr1);
		
		Sprite spr2 = new Sprite(0, 540, Resource.texture("x12_bottom"), 100);
		leftWindow.add(spr2);
		
		// The bar is added to this model, not the window, and stored as leftWindow.bar so the
		// window's onScroll can move it.
		ScrollBar sc = new ScrollBar(578,126,-1,508,null,110,leftWindow,false,leftWindow.yMin);
		add(sc);
		leftWindow.bar = sc;
		
		rightWindow = new Window(context, controller);
		rightWindow.bound = new RectF(0,30,960,550);
		addLeafModel(rightWindow);
		// A zero-distance scroll only clamps scrollY and applies visibility to the current scroll
		// sprites.
		rightWindow.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
		
		add(back = new Button(20, 20, Resource.texture("b01_off"), 30){
				@Override
				public void onReleased(){
					// In list mode the back button leaves the scene; with a page open it clears
					// the page and returns to list mode instead.
					if(leftWindow.scrollable)
					controller.returnScene();
					else{
					rightWindow.clear();
					leftWindow.scrollable = true;
					}
					super.onReleased();
				}
		});
		back.setPressedImage(Resource.texture("b01_on"));
		
		Sprite spr3 = new Sprite(-88, 0, Resource.texture("title_back"), 0){
			@Override
			public void internalFrame(){
				// Alpha is |sin(0.02·frame)|·0.5, so it pulses between 0 and 0.5, repeating about
				// every 157 frames.
				setAlpha((float) Math.abs(Math.sin(0.02 * this.currentFrame) * 0.5));
				super.internalFrame();
			}
		};
		spr3.scaleValueX = 1.109375;
		spr3.scaleValueY = 1.25;
		add(spr3);
		
		leftKeyAdapter = new KeyAdapter();
		leftWindow.add(leftKeyAdapter);
		
		rightKeyAdapter = new KeyAdapter();
		rightWindow.add(rightKeyAdapter);
		
		super.onInitialize();
	}
	
	@Override
	public void internalFrame(){
		// Counts down from the 10 set in onActivate; showWindow ignores requests until it reaches
		// 0.
		waitTime--;
		super.internalFrame();
	}
	
	void toHelp(){
		
		// Ignored while a page is open, so the list cannot be rebuilt under it.
		if(leftWindow.scrollable == false) return;
		
		leftKeyAdapter.clear();
		first = null;
		labels.clear();
		helpY = 250;
		leftWindow.clearScrollSprite();
		if(leftScrollBar!=null) leftScrollBar.remove();
		
		ArrayList<String> array = script.openFile("help_00");
		script.parseData(array);
		
		for(String string : script.labelTitle){
			labels.add(string);
			labelButton(string);
		}
		
		// Lets the list scroll up by its overflow: with 10 labels helpY ends at 850, giving yMin =
		// -230.
		leftWindow.yMin = -helpY + 620;
		leftWindow.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
		
		// Each tab's texture is set the opposite way in toRule, so the two tabs swap textures when
		// the mode changes.
		if(helpButton!=null) helpButton.setTextureAuto(Resource.texture("b14_off"));
		if(ruleButton!=null) ruleButton.setTextureAuto(Resource.texture("b13_on"));
		
		// 左のウィンドウ内のカーソル移動処理
		leftKeyAdapter.add(helpButton, last, first, ruleButton, ruleButton);// 先頭
		leftKeyAdapter.add(ruleButton,  last, first, helpButton, helpButton);// 先頭
		leftKeyAdapter.setWithButton(first, Direction.UPKEY, helpButton);
		leftKeyAdapter.setWithButton(last, Direction.DOWNKEY, helpButton);
		leftKeyAdapter.setReverseOrder();
		leftKeyAdapter.setFirst(helpButton);
		
	}
	
	void toRule(){
		
		if(leftWindow.scrollable == false) return;
		
		leftKeyAdapter.clear();
		first = null;
		labels.clear();
		helpY = 250;
		leftWindow.clearScrollSprite();
		if(leftScrollBar!=null) leftScrollBar.remove();
		
		ArrayList<String> array = script.openFile("help_01");
		script.parseData(array);
		
		for(String string : script.labelTitle){
			
			boolean flag = true;
			
			try {
				
				// labelList gives the label's index in parsedData, and the line right after it is
				// checked. #F(5) keeps the label only if global flag 5 is set; #X(3,4) keeps it
				// only if flag 3 is set and flag 4 is not.
				String command = script.parsedData.get(script.labelList.get(string)+1);
				
				// 次がプログラムだったら
				if(command.startsWith("#")){
					Program program = new Program(command);
					
					// フラグ処理
					if(program.body.equals("F")){
						int flagNo = Integer.parseInt(program.args[0]);
						if(!FlagManager.get(FlagType.GLOBAL , flagNo)) flag = false;
					}
					// フラグ１が立っていて、フラグ２が立っていない
					else if(program.body.equals("X")){
						int flagNo = Integer.parseInt(program.args[0]);
						int flagNo2 = Integer.parseInt(program.args[1]);
						if(!FlagManager.get(FlagType.GLOBAL , flagNo) ||
							FlagManager.get(FlagType.GLOBAL , flagNo2)  ) flag = false;
					}
					
					
				}
				
				if(flag == true){
					labelButton(string);
					labels.add(string);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			
		}
		
		leftWindow.yMin = -helpY + 620;
		leftWindow.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
		
		if(helpButton!=null) helpButton.setTextureAuto(Resource.texture("b14_on"));
		if(ruleButton!=null) ruleButton.setTextureAuto(Resource.texture("b13_off"));
		
		// 左のウィンドウ内のカーソル移動処理
		leftKeyAdapter.add(helpButton, last, first, ruleButton, ruleButton);// 先頭
		leftKeyAdapter.add(ruleButton,  last, first, helpButton, helpButton);// 先頭
		leftKeyAdapter.setWithButton(first, Direction.UPKEY, helpButton);
		leftKeyAdapter.setWithButton(last, Direction.DOWNKEY, helpButton);
		leftKeyAdapter.setReverseOrder();
		leftKeyAdapter.setFirst(helpButton);
		
	}
	
	@Override
	public void onActivate(){
		if(isHelp) toHelp();
		else toRule();
		waitTime = 10;
		super.onActivate();
	}
	
	private Button labelButton(final String label){
		// The label text is also the key later passed to showWindow and searched in labelList.
		Button btn = new Button(Resource.textSprite(50, helpY, 50, label, 32, Color.WHITE)){
			@Override
			public void onReleased(){
				// Opening the page is queued as a controller task rather than run inside the
				// release handler.
				controller.addTask(controller.new SimpleTask(0){
					@Override
					public void run(Object sender) {
						showWindow(label);
					}
				});
				super.onReleased();
			}
		};
		
		if(first == null) first = btn;
		// Each new button is appended after the previous last, forming a chain in list order for
		// the key adapter.
		leftKeyAdapter.add(btn, last, null, null, null);
		last = btn;
		
		leftWindow.addScrollSprite(btn);
		
		helpY += 60;
		return btn;
	}
	
	int waitTime;
	private String lastLabel;
	private void showWindow(final String label){
		
		if(waitTime > 0) return; // 連打防止
		
		// While a page is open, further label releases do nothing until list mode is restored.
		if(leftWindow.scrollable == false) return;
		
		if(label.equals("")){
			leftWindow.scrollable = true;
			rightWindow.clear();
		}
		lastLabel = label;
		
		rightWindow.clearScrollSprite();
		Sprite spr = new Sprite(250, 20, Resource.texture("x13"), 60);
		rightWindow.add(spr);
		
		Sprite spr1 = new Sprite(250, 84, Resource.texture("x13_top"), 100);
		rightWindow.add(spr1);
		
		Sprite spr2 = new Sprite(250, 490, Resource.texture("x13_bottom"), 100);
		rightWindow.add(spr2);
		
		rightWindow.bound = new RectF(250,100,900,540);
		
		ArrayList<String> array = getScriptText(label);
		int s = 180;
		for(String str : array){
			
			// A line starting with * names a texture shown as an image button centred on x=575. It
			// is added with add, not addScrollSprite, so it does not scroll and uses no text row.
			if(str.startsWith("*")){
				final Texture texture = Resource.texture(str.substring(1));
				Button popup = new Button(868 - texture.getWidth()*0.4, 100, texture, 100){
					@Override
					public void onClicked(){
						super.onClicked();
					}
				};
				popup.x = 575 - texture.getWidth()/2;
				
				rightWindow.add(popup);
				continue;
			}
			
			rightWindow.addScrollSprite(Resource.textSprite(
					300, s, 65, str, 24, Color.WHITE));
			// Text rows are 30 px apart starting at y=180.
			s+=30;
			
		}
		
		// Switching to page mode freezes the left list and sends arrow keys to the right window.
		leftWindow.scrollable = false;
		// The page scrolls by its overflow past 540: 20 text rows give s=780, so yMin = -240.
		if(s > 540) rightWindow.yMin = - (s-540);
		else rightWindow.yMin =0;
		rightWindow.yMax =0;
		
		if(rightWindow.bar != null) rightWindow.bar.remove();
		ScrollBar sc = new ScrollBar(878,86,0,474,null,110,rightWindow,false,s);
		rightWindow.add(sc);
		rightWindow.bar = sc;
		
		rightWindow.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
		
		Button right = new Button(754, 20, Resource.texture("b15_r_off"), 110) {
			@Override
			public void onClicked(){
				super.onClicked();
				nextWindow(label, 1);
			}
		};
		rightWindow.add(right);
		// Widens the arrow buttons' touch area to 3× width and 2× height.
		right.hitScaleValueX = 3;
		right.offsetX = right.width;
		right.hitScaleValueY = 2;
		
		Button left = new Button(216,20,Resource.texture("b15_l_off"), 110) {
			@Override
			public void onClicked(){
				super.onClicked();
				nextWindow(label, -1);
			}
		};
		rightWindow.add(left);
		left.hitScaleValueX = 3;
		left.offsetX = left.width;
		left.hitScaleValueY = 2;
		
		Sprite titleText = Resource.splitTextSprite(
				350, 25, 120, label, 32, Color.rgb(255, 50, 50), 450, 64, true);
		rightWindow.add(titleText);
		
		// A 60%-opaque black texture stretched 37×33 dims the screen behind the page.
		Button black = new Button(0, 120, Resource.texture("black"), 0);
		black.setAlpha(0.6f);
		black.scaleValueX = 37;
		black.scaleValueY = 33;
		
		rightWindow.add(black);
		
	}
	
	/**
	 * Finds current's index in labels, or labels.size() if it is absent. It then wraps: with 5
	 * labels, index 4 plus 1 gives 0, and index 0 minus 1 becomes i=5, sub=-1, giving 4.
	 */
	private void nextWindow(String current, int sub){
		// ラベル番号を持ってくる
		int i = 0;
		for(String string : labels){
			if(string.equals(current)) break;
			i++;
		}
		
		if(i + sub > labels.size()-1){ i = 0; sub = 0; }
		if(i + sub < 0){ i = labels.size(); sub = -1; }
		
		final int next = i + sub;
		
		controller.addTask(controller.new SimpleTask(0){
			@Override
			public void run(Object sender) {
				rightWindow.clear();
				// showWindow returns early unless list mode is on, so the flag must be restored
				// before reopening.
				leftWindow.scrollable = true;
				// Guards an empty list, where next ends up 0 or -1.
				if(labels.size() <= next) return;
				if(next< 0) return;
				showWindow(labels.get(next));
			}
		});
		
	}
	
	/**
	 * Collects the lines after label until a #L directive or a #F whose global flag is unset. //
	 * lines and other directives are skipped. It returns an empty list if the label is unknown.
	 */
	private ArrayList<String> getScriptText(String label){
		
		ArrayList<String> array = new ArrayList<String>();
		
		if(script.labelList.containsKey(label)){
			
			int i = script.labelList.get(label);
			
			for(i = i + 1; i < script.parsedData.size();i++){
				String string =  script.parsedData.get(i);
				
				if(string.startsWith("#")){
					Program program = new Program(string);
					if(program.body.equals("L")){
						break; // ラベルタグだったらおわり
					}
					else if(program.body.equals("F")){
						// フラグタグ
						int flagNo = Integer.parseInt(program.args[0]);
						if(FlagManager.get(FlagType.GLOBAL , flagNo) == false) break;
					}
				}
				else if((string.startsWith("//"))){
					// コメント
				}
				else{
					array.add(string);
				}
			}
			
		}
		
		return array;
		
	}
	
	/**
	 * Parses a directive line such as "#X( 3, 4 )": it drops the #, strips all whitespace, takes
	 * body "X", and splits the text between the parentheses into args ["3","4"]. A line without (
	 * makes substring throw StringIndexOutOfBoundsException.
	 */
	class Program{
		String body;
		String[] args;
		int argnum;
		
		public Program(String line){
			String string = line.substring(1);
			string = string.replaceAll("\\s", ""); // スペースをすべて削除
			int bodyStart = string.indexOf("(");
			int bodyEnd = string.indexOf(")");
			this.body = string.substring(0, bodyStart);
			args = string.substring(bodyStart + 1, bodyEnd).split(",");
			argnum = args.length;
		}
	}
	
	@Override
	public void onBackKey(){
		super.onBackKey();
		// Reuses the back button's release logic, so the hardware back key also closes an open
		// page before leaving.
		if(back != null) back.onReleased();
	}
	
	@Override
	public void onArrowKey(Direction direction) {
		// In list mode the key moves the selection, then scrolls the list so the selected button
		// is centred.
		if(leftWindow.scrollable){
			leftKeyAdapter.onArrowKey(direction);
			if(leftKeyAdapter.getSelect() != null){
				leftWindow.scrollToSprite(leftKeyAdapter.getSelect());
				leftKeyAdapter.selectFrame();
			}
		}
		else{ 
			rightKeyAdapter.onArrowKey(direction);
			// rightWindowスクロール
			if(direction == Direction.DOWNKEY)  rightWindow.onScroll(0, 0, 0, 0, 0, 20, 0, 0);
			else if(direction == Direction.UPKEY) rightWindow.onScroll(0, 0, 0, 0, 0, -20, 0, 0);
			else if(direction == Direction.LEFTKEY) nextWindow(lastLabel, -1);
			else if(direction == Direction.RIGHTKEY) nextWindow(lastLabel, 1);
		}
		super.onArrowKey(direction);
	}
	
	@Override
	public void onCenterKey(){
		// Both adapters receive the center key whichever mode is active.
		leftKeyAdapter.onCenterKey();
		rightKeyAdapter.onCenterKey();
		super.onCenterKey();
	}
	
	/**
	 * A scrollable area: sprites added through addScrollSprite follow scrollY, and other children
	 * stay fixed.
	 */
	class Window extends ModelBase implements Scrollable{

		/**
		 * scrollY is added to each scroll sprite's initY and kept within yMin..yMax, where yMin is
		 * ≤ 0 for scrollable content.
		 */
		int scrollY;
		int yMax, yMin;
		
		ScrollBar bar;
		boolean scrollable;
		CopyOnWriteArrayList<Sprite> scrollSprite = new CopyOnWriteArrayList<Sprite>();
		
		RectF bound = new RectF(0,200,200,600);
		
		public Window(Context context, ViewController controller){
			super(context, controller);
			scrollable = true;
		}
		
		@Override
		public void scroll(double scrollRate) {
		}
		
		@Override
		public void onScroll(float x, float y, float sx, float sy, float distanceX, float distanceY, float sx1, float sy1) {
			
			
			if(scrollable == false) return;
			
			// A positive distanceY lowers scrollY, moving content up.
			scrollY -= distanceY;
			
			if(scrollY > yMax) scrollY = yMax;
			if(scrollY < yMin) scrollY = yMin;
			
			for(Sprite spr : scrollSprite){
				spr.y = spr.initY + scrollY;
				
				if(spr.y < bound.top || spr.y > bound.bottom){
					spr.setVisible(false);
					if(spr instanceof Button) ((Button) spr).setEnabled(false);
				}
				else{
					spr.setVisible(true);
					if(spr instanceof Button) ((Button) spr).setEnabled(true);
				}
				
			}
			
			// The bar's position is scrollY/yMin, which is 0 at the top and 1 at the fully
			// scrolled end.
			if(bar != null) bar.scroll((double)scrollY/(double)yMin);
			if(leftKeyAdapter != null) leftKeyAdapter.moveFrame();
			
			super.onScroll(x, y, sx, sy, distanceX, distanceY, sx1, sy1);
		}
		
		public void scrollToSprite(Sprite spr){
			if(scrollSprite.contains(spr)){
				// Centres the sprite in bound; onScroll then clamps the result. For example, bound
				// 170..570 has centre 370, so initY 850 gives -480, clamped to yMin.
				scrollY = - (int) (spr.initY-((bound.top + bound.bottom)/2));
				this.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
			}
		}
		
		void addScrollSprite(Sprite spr){
			this.add(spr);
			scrollSprite.add(spr);
		}
		
		/**
		 * Besides removing the scroll sprites, this resets the scroll limits and position; the
		 * callers set yMin again after rebuilding.
		 */
		void clearScrollSprite(){
			for(Sprite spr : scrollSprite){
				spr.remove();
			}
			scrollSprite.clear();
			yMin = 0;
			yMax = 0;
			scrollY = 0;
		}
		
		/**
		 * Removes every child, including fixed ones, but leaves scrollSprite and the scroll limits
		 * untouched.
		 */
		void clear(){
			for(Sprite spr : this.getChildren()){
				spr.remove();
			}
			
		}
		
	}
	
}
