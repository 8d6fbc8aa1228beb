// Stand-in for the framework's kairo.android.util.DebugLog (game/Unit.java): the debug log of kairo.base.debug.Debug under another name.
package kairo.android.util;

import kairo.base.debug.Debug;

public class DebugLog extends Debug {
}
