// Stand-in for the framework's kairo.android.data.Assets: a file of the app's assets, read whole.
package kairo.android.data;

import java.io.IOException;
import java.io.InputStream;
import kairo.android.ui.IApplication;

public class Assets {

	public static byte[] read(String name) throws IOException {
		try (InputStream in = IApplication.getContext().getAssets().open(name)) {
			return in.readAllBytes();
		}
	}
}
