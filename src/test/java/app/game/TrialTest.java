/*
 * Boots the game with its calendar set a few seconds short of the trial's end, then steps through
 * the four end messages with the select key. It then checks that the app finishes and that a view
 * intent for a market page was queued. A second boot, with nothing set by hand, must bring the
 * same messages back.
 */
package app.game;

import android.content.Intent;

import kairo.android.ui.IApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the Lite version ends after year 1, month 2 (0-based), and stays ended. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrialTest {

	private static final String[] END = {"おつかれさまでした。<br>ここでLite版は終了となります",
			"なお製品版では年数制限なく心ゆくまでゲームが遊べ、色々な馬や仔馬の誕生が楽しめます。",
			"このあと正式版のサイトにアクセスすることが出来ます。", "それではまた会いましょう。"};

	/** Shows the end's four messages one after another, in order; the last one's close ends the game. */
	private static void endMessages() {
		// Each pass waits up to 5 for a Command window, checks its text against END[i] and presses
		// select once. Only the last message carries actionId 100; the other three carry 0.
		for (int i = 0; i < END.length; i++) {
			Game.until(() -> Game.current() instanceof Command, 5);
			Command window = (Command) Game.current();
			assertEquals(END[i], window.text);
			assertEquals(i == END.length - 1 ? 100 : 0, window.actionId);
			// Two scenes means one window over one other scene, so the messages come one at a time
			// and never stack.
			assertEquals(2, Game.loop.getScenes().length);
			Game.key(KEYCODE_DPAD_CENTER, 1);
		}
	}

	/**
	 * At the end of the last week of month 2 the ranch shows the four end messages; the last one
	 * quits the game and opens the product's market page. The game saved at that turn ends
	 * again as soon as it is started.
	 */
	@Test
	public void trialEndsOnTheMarketPageAndStaysEnded() throws Exception {
		Game.boot();
		int[] v = Game.state.vars.values;
		// Vars 0 and 1 are year 1 and month 2, as the class comment gives them. Var 2 is 3, the
		// week the test's comment calls the last. Var 3 is 86390, ten seconds short of 86400, so
		// the day ends within the first frames.
		v[0] = 1;
		v[1] = 2;
		v[2] = 3;
		v[3] = 86400 - 10;
		endMessages();
		// The game's scene turns null only after the last message's close, so isFinishing is read
		// after that point.
		Game.until(() -> Game.current() == null, 5);
		IApplication app = IApplication.getInstance();
		assertTrue(app.isFinishing());
		// Under Robolectric a started activity is recorded, not launched; this returns the intent
		// that the ending queued.
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("market://details?id=app.ranch", page.getDataString());

		// No vars are set this time, so the ending must come back from the stored game alone.
		Game.boot();
		endMessages();
	}
}
