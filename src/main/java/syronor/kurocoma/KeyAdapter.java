package syronor.kurocoma;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 方向キーでボタンを選ぶ。
 * Holds, for each registered button, its neighbour in each direction (a Button to move the focus
 * to, or a ViewController.SimpleTask to run), and draws a focus frame over the selected button.
 * A selection or first button that is no longer registered or no longer added counts as none.
 */
public class KeyAdapter extends Sprite implements IArrowKeyListener
{
	private static final Direction[] DIRS = Direction.values();

	// Built on the UI or GL thread, read by internalFrame on the GL thread.
	private Map<Button, GameObject[]> links = new ConcurrentHashMap<Button, GameObject[]>();
	private Button selected;
	private Button firstButton;
	private Map<Direction, Button> firstByDir = new EnumMap<Direction, Button>(Direction.class);
	private Texture frame;

	public KeyAdapter()
	{
		// Above the buttons it frames, and >= 48 so MainModel puts it in its UI model.
		super(0, 0, null, 200);
	}

	@Override
	public void onActivate(ModelBase model)
	{
		// Loaded here, not in the constructor: the static instance is made before Resource has a
		// context.
		if (frame == null)
		{
			frame = Resource.texture("x01");
		}
		super.onActivate(model);
	}

	@Override
	public void internalFrame()
	{
		moveFrame();
		super.internalFrame();
	}

	/**
	 * Registers b's neighbours (Button or SimpleTask, null for none); replaces b's earlier entry.
	 */
	public void add(Button b, GameObject up, GameObject down, GameObject left, GameObject right)
	{
		if (b == null)
		{
			return;
		}
		links.put(b, new GameObject[] { up, down, left, right });
	}

	public void setFirst(Button b)
	{
		firstButton = b;
	}

	public void setFirst(Direction d, Button b)
	{
		firstByDir.put(d, b);
	}

	public void setWithButton(Button from, Direction d, GameObject to)
	{
		if (from == null || to == null)
		{
			return;
		}
		linksOf(from)[d.ordinal()] = to;
	}

	/**
	 * For every link a -d-> B (B a Button) sets B -opposite(d)-> a where B has no link yet.
	 */
	public void setReverseOrder()
	{
		for (Map.Entry<Button, GameObject[]> e : new ArrayList<Map.Entry<Button, GameObject[]>>(links.entrySet()))
		{
			for (Direction d : DIRS)
			{
				GameObject to = e.getValue()[d.ordinal()];
				if (to instanceof Button)
				{
					GameObject[] back = linksOf((Button) to);
					int o = opposite(d).ordinal();
					if (back[o] == null)
					{
						back[o] = e.getKey();
					}
				}
			}
		}
	}

	/**
	 * Links the buttons by position: in each direction, the nearest one that lies that way
	 * (distance along the direction plus twice the sideways distance). No wrap-around.
	 */
	public void setAutoOrder(Collection<? extends Button> buttons)
	{
		for (Button a : buttons)
		{
			if (a == null)
			{
				continue;
			}
			GameObject[] l = new GameObject[DIRS.length];
			for (Direction d : DIRS)
			{
				double best = Double.MAX_VALUE;
				for (Button b : buttons)
				{
					if (b == null || b == a)
					{
						continue;
					}
					double dx = centerX(b) - centerX(a);
					double dy = centerY(b) - centerY(a);
					double along = d == Direction.UPKEY ? -dy : d == Direction.DOWNKEY ? dy
							: d == Direction.LEFTKEY ? -dx : dx;
					double side = (d == Direction.UPKEY || d == Direction.DOWNKEY) ? Math.abs(dx) : Math.abs(dy);
					if (along > 0 && along + 2 * side < best)
					{
						best = along + 2 * side;
						l[d.ordinal()] = b;
					}
				}
			}
			links.put(a, l);
		}
	}

	/**
	 * The same over the Buttons added to the model.
	 */
	public void setAutoOrder(ModelBase model)
	{
		ArrayList<Button> buttons = new ArrayList<Button>();
		for (Sprite s : model.getChildren())
		{
			if (s instanceof Button)
			{
				buttons.add((Button) s);
			}
		}
		setAutoOrder(buttons);
	}

	/**
	 * Sets the focus (null clears it).
	 */
	public void select(Button b)
	{
		selected = b;
		moveFrame();
	}

	public Button getSelect()
	{
		return isUsable(selected) ? selected : null;
	}

	/**
	 * No focus: selects the first button (per direction if set) without moving. With focus:
	 * follows the link; a SimpleTask is queued with the controller.
	 */
	@Override
	public void onArrowKey(Direction direction)
	{
		if (!isActive)
		{
			return;
		}
		if (getSelect() == null)
		{
			Button b = firstByDir.get(direction);
			select(isUsable(b) ? b : isUsable(firstButton) ? firstButton : null);
			return;
		}
		GameObject[] l = links.get(selected);
		GameObject to = l == null ? null : l[direction.ordinal()];
		if (to instanceof Button)
		{
			if (isUsable((Button) to))
			{
				select((Button) to);
			}
		}
		else if (to instanceof ViewController.SimpleTask && parent != null)
		{
			parent.getController().addTask((ViewController.SimpleTask) to);
		}
	}

	@Override
	public void onCenterKey()
	{
		Button b = getSelect();
		if (isActive && b != null && b.isEnabled())
		{
			b.onCenterKey();
		}
	}

	/**
	 * Shows the frame on the current selection.
	 */
	public void selectFrame()
	{
		moveFrame();
	}

	/**
	 * Puts the frame over the selected button as drawn now (hidden without a selection).
	 */
	public void moveFrame()
	{
		Button b = getSelect();
		if (b == null || frame == null)
		{
			setTexture(null);
			return;
		}
		x = b.x + b.offsetX;
		y = b.y + b.offsetY;
		width = (int) (b.width * b.scaleValueX);
		height = (int) (b.height * b.scaleValueY);
		setTexture(frame);
	}

	/**
	 * Drops all links; the selection and first buttons stay, but count only once registered
	 * again.
	 */
	public void clear()
	{
		links.clear();
		moveFrame();
	}

	private boolean isUsable(Button b)
	{
		return b != null && b.isActive() && links.containsKey(b);
	}

	private GameObject[] linksOf(Button b)
	{
		GameObject[] l = links.get(b);
		if (l == null)
		{
			l = new GameObject[DIRS.length];
			links.put(b, l);
		}
		return l;
	}

	private static Direction opposite(Direction d)
	{
		switch (d)
		{
		case UPKEY:
			return Direction.DOWNKEY;
		case DOWNKEY:
			return Direction.UPKEY;
		case LEFTKEY:
			return Direction.RIGHTKEY;
		default:
			return Direction.LEFTKEY;
		}
	}

	private static double centerX(Sprite s)
	{
		return s.x + s.offsetX + s.width * s.scaleValueX / 2;
	}

	private static double centerY(Sprite s)
	{
		return s.y + s.offsetY + s.height * s.scaleValueY / 2;
	}
}
