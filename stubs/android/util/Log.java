// Stand-in for the Android converter's android.util.Log: prints each message with its tag.
package android.util;

/**
 * These methods return nothing and print to the console, unlike Android's Log.d, w and e, which
 * return an int and write to logcat.
 */
public final class Log {
	public static void d(String tag, String msg) {
		System.out.println("D/" + tag + ": " + msg);
	}

	public static void w(String tag, String msg) {
		System.err.println("W/" + tag + ": " + msg);
	}

	public static void e(String tag, String msg) {
		System.err.println("E/" + tag + ": " + msg);
	}
}
