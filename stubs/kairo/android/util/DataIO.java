// Stand-in for the framework's kairo.android.util.DataIO (game/Unit.java): the same stream helpers as StreamUtil, under another name.
package kairo.android.util;

public class DataIO extends StreamUtil {
}
