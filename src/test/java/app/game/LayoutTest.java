/*
 * Boots on a 480x800 portrait display and checks the panel, the board mode and the scale to game
 * pixels, then switches the qualifiers to landscape and rebuilds the Activity to check the new
 * layout.
 */
package app.game;

import app.media.ViewScene;
import app.media.Renderer;

import kairo.android.ui.IApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** ViewScene's layout of the game panel (where the scenes paint) and the board below it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutTest {

	/**
	 * In portrait the panel is a full-width square on the board's strip, 240 game pixels a side; turned
	 * to landscape, the running ranch gets the whole view, 240 game pixels high and wider, and
	 * shows more of the map.
	 */
	@Test
	public void panelFitsPortraitAndLandscape() throws Exception {
		GameScreen ranch = Game.boot();
		Renderer panel = ViewScene.panel;
		// Its bottom (536) meets the board's strip (240 high) above the status bar (24).
		assertArrayEquals(new int[] {0, 56, 480, 480}, new int[] {panel.getX(), panel.getY(), panel.getWidth(), panel.getHeight()});
		assertEquals(0, ViewScene.board.getMode());
		// 480 view pixels over 240 game pixels: two view pixels to one game pixel.
		assertEquals(240, Pointer.getScreenWidth());
		assertEquals(240, ranch.visibleMapWidth());

		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
		// A new Activity under the new qualifiers makes the layout be done again; two frames let
		// the game pick up the new size.
		Robolectric.buildActivity(IApplication.class).setup();
		Game.frames(2);
		assertArrayEquals(new int[] {0, 0, 800, 480}, new int[] {panel.getX(), panel.getY(), panel.getWidth(), panel.getHeight()});
		assertEquals(2, ViewScene.board.getMode());
		// 800x480 at the same scale gives 400 by 240 game pixels.
		assertEquals(400, Pointer.getScreenWidth());
		assertEquals(240, Pointer.getScreenHeight());
		assertEquals(400, ranch.visibleMapWidth());
	}
}
