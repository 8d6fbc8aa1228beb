// Stand-in for the framework's kairo.android.data.Storage: whether the app's files dir holds a saved game.
package kairo.android.data;

import java.io.File;
import kairo.android.ui.IApplication;

public class Storage {

	// The file of the game record in the app's files dir.
	public static final String GAME = "game.dat";

	// -1 when there is no saved game, else 0.
	public static int status() {
		return new File(IApplication.getContext().getFilesDir(), GAME).exists() ? 0 : -1;
	}
}
