// Stand-in for the framework's debug switch (kairo.base.debug.Debug): a flag the game toggles, and a log line.
package kairo.base.debug;

import android.util.Log;

/**
 * Prints through Log.d, tag kairo.
 */
public class Debug {

	public static boolean enabled;

	public static void print(String text) {
		Log.d("kairo", text);
	}
}
