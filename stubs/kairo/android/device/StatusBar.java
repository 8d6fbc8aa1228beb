// Stand-in for the framework's kairo.android.device.StatusBar: the height of the system status bar, as the
// platform's resources give it.
package kairo.android.device;

import android.content.res.Resources;

public final class StatusBar {

	public static int getHeight() {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id == 0 ? 0 : res.getDimensionPixelSize(id);
	}
}
