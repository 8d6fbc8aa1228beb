/*
 * Drives the ranch view with synthetic touches through Launcher.send and with key events on
 * GameView. Vars 4 and 5 are read as the scroll, and GameScreen.zoomLevel as the zoom. The log
 * test draws the view twice, with and without the message log, and measures the rows that differ.
 * Each touch is followed by one frame, so the game handles each event before the next one arrives.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.Launcher;

import kairo.android.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** Job 2: the ranch view, moved by the player's touches and keys on the game's view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTest {

	/** A touch of one or more pointers at the given view pixels, then a frame. */
	private static void touch(int action, long... xy) {
		// The pointer coordinates go in as flat x, y pairs, one pair per pointer. The frame after
		// the send lets the game take each event in turn.
		Launcher.send(GameView.getInstance(), SystemClock.uptimeMillis(), action, xy);
		Game.frame();
	}

	/**
	 * A drag scrolls the view along with it (100 by 50 view pixels are 50 by 25 of the panel's);
	 * two fingers spreading zoom in and closing zoom out; a key held down scrolls.
	 */
	@Test
	public void dragPinchAndKeysMoveTheView() throws Exception {
		GameScreen ranch = Game.boot();
		Game.frames(5);
		int[] v = Game.state.vars.values;
		// The drag is measured from these values of vars 4 and 5.
		int x = v[4], y = v[5];
		// Away from the lodge's front at the view's centre, where visitors walk.
		touch(MotionEvent.ACTION_DOWN, 120, 450);
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, 120 - 20 * i, 450 - 10 * i);
		}
		touch(MotionEvent.ACTION_UP, 20, 400);
		assertTrue(v[4] >= x + 50 && v[5] >= y + 25);

		// The booted ranch starts at zoom 100.
		assertEquals(100, ranch.zoomLevel);
		touch(MotionEvent.ACTION_DOWN, 100, 450);
		// The second pointer's index, 1, goes into the action's index bits; the two fingers start
		// 100 pixels apart.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 450, 200, 450);
		// The fingers spread from 100 to 180 apart (60 to 240), which must raise the zoom above
		// 100.
		touch(MotionEvent.ACTION_MOVE, 60, 450, 240, 450);
		int zoomedIn = ranch.zoomLevel;
		assertTrue(zoomedIn > 100);
		// The fingers close to 40 apart (130 to 170). The zoom must only drop below the spread's
		// level, not below 100.
		touch(MotionEvent.ACTION_MOVE, 130, 450, 170, 450);
		assertTrue(ranch.zoomLevel < zoomedIn);
		touch(MotionEvent.ACTION_UP, 130, 450);

		// After ten frames y is read again, so the key's scroll is measured from where the view
		// stands after the pinch.
		Game.frames(10);
		y = v[5];
		// The key stays down for ten frames between ACTION_DOWN and ACTION_UP; DPAD_DOWN must
		// raise var 5.
		GameView.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		Game.frames(10);
		GameView.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		assertTrue(v[5] > y);
	}

	/** What the view shows now, drawn again from the scenes as they stand. */
	private static Bitmap screen() {
		GameView view = GameView.getInstance();
		view.repaint();
		// The NATIVE graphics mode makes the draw produce real pixels, and the pixel comparison
		// below needs them.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	/**
	 * The message log over the map in mode 0: after many messages the older lines fade out, so
	 * the log spans at most the six lines above the band (14 panel pixels each).
	 */
	@Test
	public void theLogOverTheMapHoldsOnlyAFewRecentLines() throws Exception {
		Game.boot();
		for (int i = 0; i < 20; i++) {
			// Twenty long messages give the log more lines than it can show.
			Game.state.showMessage(0, "■■■■■■■■■■■■■■■■■■■■");
		}
		Game.frame();
		Bitmap with = screen();
		// With the log emptied, the same frame is drawn again without it, so any row that differs
		// belongs to the log.
		Game.state.messageLog.removeAllElements();
		Bitmap without = screen();
		int top = -1, bottom = -1;
		// Every pixel is compared: top keeps the first differing row and bottom the last.
		for (int y = 0; y < with.getHeight(); y++) {
			for (int x = 0; x < with.getWidth(); x++) {
				if (with.getPixel(x, y) != without.getPixel(x, y)) {
					top = top < 0 ? y : top;
					bottom = y;
				}
			}
		}
		assertTrue(top >= 0);
		// With a 480-wide bitmap, 6 lines of 14 panel pixels scale by 480 / 240 = 2, so the log
		// must span fewer than 168 view rows.
		assertTrue(bottom - top < 6 * 14 * with.getWidth() / 240);
	}
}
