/*
 * Base class for a model that owns a priority-ordered list of sprites and a chain of leaf models
 * linked through nextModel. The constructor fetches the shared resource singletons and then calls
 * onInitialize, so a subclass override runs before the subclass's own field initializers.
 * internalFrame advances a frame counter and ticks each sprite. Touch callbacks walk the sprites
 * from the highest priority down and test only Buttons, in model-local coordinates. A press may
 * capture a draggable button, which then receives scroll deltas until the next release or click.
 */
package syronor.kurocoma;

import android.content.Context;

import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ModelBase implements IArrowKeyListener
{
	public static enum Dir
	{
		UP, DOWN, LEFT, RIGHT, NEUTRAL
	}

	protected SoundResource sound;
	protected ViewController controller;
	protected Resource resource;

	protected Context context;
	protected DraggableSprite capture;
	protected boolean breakable = false;// タッチイベントの貫通
	public int currentFrame;

	private boolean	initialized = false;						// 初期化済みフラグ
	private ModelBase nextModel = null;							// リーフモデル
	private CopyOnWriteArrayList<Sprite> children  = new CopyOnWriteArrayList<Sprite>();				// 子オブジェクトリスト

	/**
	 * Touch coordinates are shifted by modelX and modelY before each hit test.
	 */
	public double scaleValue;
	public int modelX;
	public int modelY;

	public ModelBase myInstance;
	public ModelBase(Context context, ViewController controller)
	{
		this.controller = controller;
		this.context = context;
		myInstance = this;
		currentFrame = 0;

		resource = Resource.getInstance(context);
		sound = SoundResource.getInstance(context);

		scaleValue = 1.0;
		modelX = 0;
		modelY = 0;

		onInitialize();
	}
	public ViewController getController()
	{
		return (controller);
	}
	public ModelBase getNextModel()
	{
		return (nextModel);
	}

	/**
	 * Walks to the tail of the chain, appends the model there and then activates it.
	 */
	public void addLeafModel(final ModelBase nextModel)
	{
		ModelBase current = this;
		// 既存次のモデルを辿る
		while (current.getNextModel() != null)
		{
			current = current.nextModel;
			if (current == null)
				return;
		}

		current.nextModel = nextModel;
		nextModel.onActivate();
	}

	/**
	 * Replaces the direct leaf, so any models that followed the old leaf drop out of this chain.
	 */
	public void setLeafModel(final ModelBase model)
	{
		nextModel = model;
		model.onActivate();
	}
	/**
	 * Unlinks me wherever it sits below this model and splices its own leaf into its place: A→B→C
	 * with me=B gives A→C. Returns false if me is not found. Neither removal calls onDestroy.
	 */
	public boolean removeLeafModel(ModelBase me)
	{
		ModelBase	current   = this;
		while (current.nextModel != null)
		{
			if (me == current.nextModel)
			{
				if (me.nextModel != null) // 孫がいる場合
				{
					current.nextModel = me.nextModel;
				}
				else
				{
					current.nextModel = null;
				}
				return (true);
			}
			current = current.nextModel;
		}
		return (false);
	}
	/**
	 * Drops only the direct leaf and moves its leaf, if any, up into its place.
	 */
	public boolean removeLeafModel()
	{
		if (nextModel != null)
		{
			if (nextModel.nextModel != null) // 孫がいる場合
			{
				nextModel = nextModel.nextModel;
			}
			else
			{
				nextModel = null;
			}
			return (true);
		}
		return (false);
	}
	public void clearLeafModel()
	{
		nextModel = null;
	}


	/**
	 * Keeps children sorted by ascending priority. The object goes before the first child with a
	 * greater priority, or at the end if there is none, so equal priorities keep insertion order:
	 * for priorities 1,3,5, adding 3 gives 1,3,3(new),5. onActivate runs before the insert, even
	 * when the list is empty.
	 */
	public synchronized void add(Sprite object)
	{
		object.onActivate(this);
		int s = children.size();
		int p = object.priority;
		if( s != 0 )
		{
			int cnt = 0;
			for(Sprite child : children)
			{
				if(cnt == (s-1))
				{
					if(child.priority > p)
					{
						children.add(cnt,object);
						return;
					}
					else
					{
						children.add(object);
						return;
					}
				}
				else
				{
					if(child.priority > p)
					{
						if(s-1 > cnt)
						{
							children.add(cnt,object);
							return;
						}
						else
						{
							children.add(object);
							return;
						}
					}
				}

				cnt++;
			}

		}
		else
		{
			children.add(object);
		}
	}
	/**
	 * Removing and re-adding keeps the list sorted, which setting priority directly would not.
	 * onActivate runs again on the re-add.
	 */
	public void changePriority(Sprite s,int priority)
	{
		remove(s);
		s.priority = priority;
		add(s);
	}
	
	public void remove(GameObject object)
	{
		children.remove(object);
	}

	public class PriorityComparator implements Comparator<Sprite>
	{
		/**
		 * Equal priorities compare as 1, so two sprites are never reported as equal.
		 */
		public int compare(Sprite lhs, Sprite rhs)
		{
	        return (lhs.priority - rhs.priority >= 0) ? 1 : -1;
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public synchronized  CopyOnWriteArrayList<Sprite> getChildren()
	{
		return (children);
	}
	public boolean isInitialized()
	{
		return (initialized);
	}
	public void onInitialize()
	{
		initialized = true;
	}
	public void onDestroy()
	{
	}
	/**
	 * The for-each walks a snapshot of the copy-on-write list, so sprites added or removed during
	 * a tick only take effect on the next frame.
	 */
	public void internalFrame()
	{
		currentFrame++;
		for (Sprite obj : getChildren())
		{
			obj.internalFrame();
		}
	}
	public void onActivate()
	{
	}
	public void onPause()
	{
	}
	public void onBackKey()
	{
	}
	public void onCameraKey()
	{
	}
	public void onMenuKey()
	{
	}
	/**
	 * Walks from the end of the list, the highest priority, downward. A hit on a breakable Button
	 * clears passOn even when that button is disabled, so lower buttons get no press and the
	 * caller receives false. Only the first draggable button that is hit is captured.
	 */
	public synchronized boolean onPressed(float coordinateX, float coordinateY)
	{
		CopyOnWriteArrayList<Sprite> children = getChildren();
		int count = children.size();
		boolean passOn = true;
		for(int i = count-1;i >= 0; i--)
		{
			Sprite child = children.get(i);
			if(child instanceof Button)
			{
				if(!child.hitCheckPoint((int)coordinateX - modelX, (int)coordinateY - modelY))
				{
					continue;
				}
				if(child instanceof Button)
				{
					if(((Button)child).isEnabled() && passOn == true)
					{
						((Button)child).onPressed();
					}
				}
				if (child instanceof DraggableSprite && capture == null)
				{
					capture = (DraggableSprite)child;
				}
				if (!((Button)child).breakable)
				{
				}
				else
				{
					passOn = false;
				}
			}
		}
		return(passOn);
	}
	public synchronized boolean onReleased(float coordinateX, float coordinateY)
	{
		CopyOnWriteArrayList<Sprite> children = getChildren();
		int count = children.size();
		boolean passOn = true;
		for(int i = count - 1; i>=0 ;i--)
		{
			Sprite child = children.get(i);
			if(child instanceof Button)
			{
				// Every Button is cancelled after this check, hit or not, including one that has
				// just been released.
				if(child instanceof Button)
				{

					if(!child.hitCheckPoint((int)coordinateX - modelX, (int)coordinateY - modelY))
					{
					}
					else if(((Button)child).isEnabled() && passOn == true)
					{
						((Button)child).onReleased();
						if (!((Button)child).breakable)
						{
						}
						else
						{
							passOn = false;
						}
					}
					((Button)child).onCanceled();
				}
			}
		}
		// A release ends any drag capture.
		capture = null;
		return(passOn);
	}
	public synchronized boolean onClicked(float coordinateX, float coordinateY)
	{
		CopyOnWriteArrayList<Sprite> children = getChildren();
		int count = children.size();
		boolean passOn = true;
		// The size check stops the walk from reading past the end if a click handler removes
		// sprites.
		for(int i = count - 1; i>=0 && children.size() > i ;i--)
		{
			Sprite child = children.get(i);
			if(child instanceof Button)
			{
				if(child instanceof Button)
				{

					if(!child.hitCheckPoint((int)coordinateX - modelX, (int)coordinateY - modelY))
					{
					}
					else if(((Button)child).isEnabled() && passOn == true)
					{
						((Button)child).onClicked();
						if (!((Button)child).breakable)
						{
						}
						else
						{
							passOn = false;
						}
					}
				}
			}
		}
		capture = null;
		return(passOn);
	}
	public void onLongPress(float x, float y)
	{
	}
	public void onFling(Dir dir)
	{
	}
	public void onScroll(float startX, float startY,
			float currentX, float currentY,
			float distanceX, float distanceY,
			float canvasX, float canvasY)
	{
		// Only the sprite captured in onPressed receives the deltas.
		if (capture != null)
		{
			capture.onScroll(distanceX, distanceY);
		}
	}
	@Override
	public void onArrowKey(IArrowKeyListener.Direction direction) {}
	@Override
	public void onCenterKey() {}
	public void onWindowFocusChanged(boolean hasFocus){}
	public void onScall(float x,float y,float l){}

	public void onPurchaseStateChanged()
	{
		// 購入状況が変更された
	}
}
