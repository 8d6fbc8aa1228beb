/*
 * set writes the last touch position and the held device type together into static fields. The
 * panel's size comes from ViewScene.panel: its width and height, times 100, divided by its size.
 * The instance getters all pass through to these statics, so every Pointer reports the same
 * values.
 */
package app.game;

import app.media.ViewScene;

/**
 * The panel's size in panel pixels, and the touch on it, as the screens read them. The panel
 * layer (app.media.Renderer) sets the touch fields as it hands each touch on.
 */
public final class Pointer {

	/** The last touch position in panel pixels. */
	public static int x;
	public static int y;

	/** The device type of the touch that is held, or -1 when none is. */
	private static int held = -1;

	public static void set(int touchX, int touchY, int device){
		x = touchX;
		y = touchY;
		held = device;
	}

	/** The panel's width in view pixels over its scale, rounded. */
	public static int getScreenWidth(){
		// Adding half the size before dividing rounds to the nearest pixel. A width of 480 with
		// size 150 gives (48000 + 75) / 150 = 320.
		return (ViewScene.panel.getWidth() * 100 + ViewScene.panel.getSize() / 2) / ViewScene.panel.getSize();
	}

	public static int getScreenHeight(){
		return (ViewScene.panel.getHeight() * 100 + ViewScene.panel.getSize() / 2) / ViewScene.panel.getSize();
	}

	/** True while a touch of the device type is held. */
	public static boolean isTouchHeld(int device){
		return (held == device);
	}

	public int width(){
		return getScreenWidth();
	}

	public int height(){
		return getScreenHeight();
	}

	public int getWidth(){
		return getScreenWidth();
	}

	public int getHeight(){
		return getScreenHeight();
	}

	/** The side inset of the message bar; the panel has none. */
	public int margin(){
		return 0;
	}

	public boolean hasFlag(int device){
		return isTouchHeld(device);
	}
}
