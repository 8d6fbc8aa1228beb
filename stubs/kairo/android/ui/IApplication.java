// Stand-in for the framework's kairo.android.ui.IApplication: the application base, an Activity that shows the
// GameView. The project's own Activity extends it.
package kairo.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

public class IApplication extends Activity {

	private static IApplication instance;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		instance = this;
		GameView view = new GameView(this);
		setContentView(view);
		view.requestFocus();
	}

	public static IApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	/** Waits for the given number of frames of the 20 a second that the game loop aims at. */
	public static void waitFrame(int frames) {
		try {
			Thread.sleep(frames * 50L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public int getDisplayWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/** In percent: how large the 240-pixel game area is drawn to fill the display's shorter side. */
	public int getScale() {
		return Math.min(getDisplayWidth(), getDisplayHeight()) * 100 / 240;
	}

	/** A display setting of the game's (config value 16), which the stand-in has no use for. */
	public void a(int mode) {
	}
}
