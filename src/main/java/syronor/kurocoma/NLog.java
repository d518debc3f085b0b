/*
 * Offers log calls at the usual levels, but every method body is empty, so calling them produces
 * no output.
 */
package syronor.kurocoma;

/**
 * NovelGameActivity用のログ出力クラス。出力は無効化されている。
 */
public class NLog
{
	private final static String	TAG = "NovelGameLog";


	public static void v(String tag, String message)
	{
	};

	public static void d(String tag, String message)
	{
	};

	public static void i(String tag, String message)
	{
	};

	public static void e(String tag, String message)
	{
	};

	public static void printStackTrace(Exception e)
	{
	};
}
