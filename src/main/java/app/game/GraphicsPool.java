/*
 * Static helpers open a Graphics on an image and dispose of it, and ask the UiManager singleton
 * whether a key is held or was tapped this frame. The instance methods wrap use of a shared
 * Graphics in save and restore, so each obtain must be matched by a release.
 */
package app.game;

import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.UiManager;
import kairo.android.ui.p;

/**
 * Hands out a Graphics to draw into an off-screen image and takes it back, and reads the keys
 * for the screens that poll them.
 */
public final class GraphicsPool {

	/** A Graphics that draws into the image; give it back with closeGraphics. */
	public static p openGraphics(Image image){
		return image.getGraphics();
	}

	public static void closeGraphics(Graphics g){
		g.dispose();
	}

	/** True while a key of the mask is held. */
	public static boolean isKeyHeld(int key){
		return UiManager.getInstance().isHeld(key);
	}

	/** True when a key of the mask went down in this frame. */
	public static boolean isKeyDown(int key){
		return UiManager.getInstance().isTapped(key);
	}

	/** Keeps the state of a shared Graphics until release. */
	public Graphics obtain(Graphics g){
		g.save();
		return g;
	}

	public void release(Graphics g){
		g.restore();
	}
}
