package syronor.kurocoma;

/**
 * Common base of sprites and controller tasks.
 * It declares nothing: anonymous subclasses use the enclosing model's names (x, add, remove...)
 * unqualified, and any member here would hide them.
 */
public class GameObject
{
	public GameObject()
	{
	}
}
