/*
 * Arrow and centre key callbacks; KeyAdapter implements them to move button focus.
 */
package syronor.kurocoma;

/**
 * 方向キー・決定キーのリスナ
 */
public interface IArrowKeyListener
{
	enum Direction
	{
		/**
		 * KeyAdapter indexes its link arrays by ordinal, matching add's up, down, left, right
		 * argument order.
		 */
		UPKEY, DOWNKEY, LEFTKEY, RIGHTKEY
	}

	void onArrowKey(Direction direction);

	void onCenterKey();
}
