/*
 * Covers three start paths: the real activity with its own loop thread, a corrupt game.dat leading
 * to the recovery Choice, and Game.boot stepping frames on the test thread. The first test polls
 * GameLoop for up to 20 seconds and quits the loop at the end so its thread does not outlive the
 * test.
 */
package app.game;

import android.view.KeyEvent;

import app.state.RanchState;

import java.io.File;
import java.io.FileOutputStream;

import kairo.android.ui.IApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** Job 1: the Activity, built as the host builds it, boots with the shipped data to the ranch, and the clock runs. */
	@Test
	public void activityBootsToTheRanchAndTheClockRuns() throws Exception {
		Game.fresh();
		Robolectric.buildActivity(RanchActivity.class).setup();
		GameLoop loop = GameLoop.getInstance();
		// A 20-second deadline; the assertion after the loop reports what screen was current if it
		// ran out.
		long end = System.currentTimeMillis() + 20000;
		while (!(loop.getCurrent() instanceof GameScreen) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("ranch screen: " + loop.getCurrent(), loop.getCurrent() instanceof GameScreen);
		RanchState state = RanchState.getInstance();
		int time = state.getTime();
		// 1.5 seconds of wall time lets the loop thread advance the game clock on its own.
		Thread.sleep(1500);
		assertNotEquals(time, state.getTime());
		loop.quit();
	}

	/**
	 * Job 1's error path: a saved game that can't be read stops the boot at the recovery window,
	 * and 最初から始める deletes it and boots a new ranch.
	 */
	@Test
	public void unreadableSaveOffersToStartOver() throws Exception {
		Game.start();
		File game = new File(IApplication.getContext().getFilesDir(), "game.dat");
		// Three bytes that cannot be read as a save are written to game.dat, and the wait below
		// lets the boot reach the recovery window.
		try (FileOutputStream out = new FileOutputStream(game)) {
			out.write(new byte[] {1, 2, 3});
		}
		Game.until(() -> Game.current() instanceof Choice, 400);
		assertEquals(Command.RECOVER_NEW, ((Command) Game.current()).kind);
		// One row down selects 最初から始める.
		Game.key(KeyEvent.KEYCODE_DPAD_DOWN, 1);
		Game.key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
		Game.until(() -> Game.current() instanceof GameScreen, 400);
		assertFalse(game.exists());
		// The funds equal a new ranch's starting value, proving nothing was read from the deleted
		// file.
		assertEquals(500000L, Game.state.vars.longs[0]);
	}

	/** The same start with the frames on the test's thread. */
	@Test
	public void bootStepsToTheRanch() throws Exception {
		GameScreen ranch = Game.boot();
		int time = Game.state.getTime();
		Game.frames(20);
		assertNotEquals(time, Game.state.getTime());
		assertSame(ranch, Game.state.primaryScreen);
	}
}
