/*
 * Draws a window of any size from a nine-slice texture. "f03" is split into a 3 by 3 grid, the
 * centre tile becomes this sprite's own texture, and onActivate adds eight extra sprites to the
 * model for the four corners and four edges. Corners and edges are treated as 20 units thick.
 * Edges are stretched along the full width or height and drawn one priority above the centre, with
 * corners one higher still to cover the edges' ends. setVisible, setX, setY and remove forward to
 * the eight parts, so they need onActivate to have run first.
 */
package syronor.kurocoma.object;

import syronor.kurocoma.ModelBase;
import syronor.kurocoma.Resource;
import syronor.kurocoma.Sprite;
import syronor.kurocoma.Texture;

/**
 * 自由サイズウィンドウ
 *
 */
public class FreesizeWindow extends Sprite
{
    Texture[] split;
    Sprite leftTop, rightTop, leftBottom, rightBottom;
    Sprite left, top, right, bottom;

    public FreesizeWindow(double x, double y, Texture t, int priority, int width, int height)
    {
        super(x, y, t, priority);
        split = Resource.splitTexture("f03", 3, 3);
        // The texture passed in is replaced at once by the centre tile, index 4 of the grid.
        setTexture(split[4]);
        this.width = width;
        this.height = height;
    }

    @Override
    public void onActivate(ModelBase model)
    {
        leftTop = new Sprite(x, y, split[0], priority + 2);
        model.add(leftTop);
        // Right and bottom pieces sit 20 in from the far edge; with width 200 at x 50, the right
        // column starts at 230.
        rightTop = new Sprite(x + width - 20, y, split[2], priority + 2);
        model.add(rightTop);
        leftBottom = new Sprite(x, y + height - 20, split[6], priority + 2);
        model.add(leftBottom);
        rightBottom = new Sprite(x + width - 20, y + height - 20, split[8], priority + 2);
        model.add(rightBottom);
        left = new Sprite(x, y, split[3], priority + 1);
        // Scaling a piece treated as 20 high by height / 20 stretches it over the full height, for
        // example 3.0 for a window 60 high.
        left.scaleValueY = height / 20.0;
        model.add(left);
        right = new Sprite(x + width - 20, y, split[5], priority + 1);
        right.scaleValueY = height / 20.0;
        model.add(right);
        top = new Sprite(x, y, split[1], priority + 1);
        top.scaleValueX = width / 20.0;
        model.add(top);
        bottom = new Sprite(x, y + height - 20, split[7], priority + 1);
        bottom.scaleValueX = width / 20.0;
        model.add(bottom);

        super.onActivate(model);
    }

    @Override
    public void setVisible(boolean visible)
    {
        // The part sprites are null until onActivate, so this method and the setters below must
        // run after it.
        leftTop.visible = visible;
        rightTop.visible = visible;
        leftBottom.visible = visible;
        rightBottom.visible = visible;
        left.visible = visible;
        top.visible = visible;
        right.visible = visible;
        bottom.visible = visible;

        super.setVisible(visible);
    }

    @Override
    public void setX(double x)
    {
        leftTop.x = x;
        // Keeps the right column 20 in from the right edge, matching onActivate.
        rightTop.x = width + x - 20;
        leftBottom.x = x;
        rightBottom.x = width + x - 20;

        right.x = width + x - 20;
        left.x = x;
        top.x = x;
        bottom.x = x;

        super.setX(x);
    }

    @Override
    public void setY(double y)
    {
        leftTop.y = y;
        rightTop.y = y;
        leftBottom.y = height + y - 20;
        rightBottom.y = height + y - 20;

        left.y = y;
        right.y = y;
        top.y = y;
        // Only the bottom row moves to the lower edge; the left and right edges start at the top
        // and are stretched down.
        bottom.y = height + y - 20;
        super.setY(y);
    }


    @Override
    public void remove()
    {
        // The parts were added to the model separately, so each must be removed from it too.
        leftTop.remove();
        rightTop.remove();
        leftBottom.remove();
        rightBottom.remove();

        left.remove();
        top.remove();
        right.remove();
        bottom.remove();
        super.remove();
    }
}
