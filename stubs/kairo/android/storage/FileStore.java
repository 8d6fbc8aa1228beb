// Stand-in for the framework's kairo.android.storage.FileStore: files in the app's files dir.
package kairo.android.storage;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.ui.IApplication;

public class FileStore {

	public static InputStream open(String name) throws IOException {
		return IApplication.getContext().openFileInput(name);
	}

	// A new file of that name, in place of the old one.
	public static OutputStream create(String name) throws IOException {
		return IApplication.getContext().openFileOutput(name, Context.MODE_PRIVATE);
	}
}
