/*
 * Each creation sets up the view scene. Only when the loop has no current scene is the boot form
 * pushed and the frame thread started, so an Activity made again reuses the running loop.
 */
package app.game;

import android.os.Bundle;

import app.media.ViewScene;
import kairo.android.ui.IApplication;

/**
 * The start: the application's Activity. The framework's base shows the GameView; this builds
 * the view's scene and its two layers, hands the boot screen to the game loop and starts it.
 */
public final class RanchActivity extends IApplication {

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);

		ViewScene.initialize();

		// An Activity made again while the game runs (a turn of the device) shows the running scenes.
		GameLoop loop = GameLoop.getInstance();
		if (loop.getCurrent() == null) {
			loop.pushScene(null, new BootForm());
			loop.begin();
		}
	}
}
