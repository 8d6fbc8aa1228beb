// Stand-in for the framework's kairo.android.ui.UrlOpener: opens an address with an ACTION_VIEW Intent.
package kairo.android.ui;

import android.content.Intent;
import android.net.Uri;

public final class UrlOpener {

	public static void open(String url) {
		IApplication.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
