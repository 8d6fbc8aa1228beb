// Stand-in for the framework's static kairo.android.io.DataReader (TrackLayout.java): the same stream helpers as kairo.android.util.StreamUtil, under another name.
package kairo.android.io;

import kairo.android.util.StreamUtil;

public class DataReader extends StreamUtil {
}
