/*
 * Exercises the settings window through key presses alone. openSettings presses menu, moves eight
 * rows down, confirms, and asserts the Command kind. The first test changes the volume, sound
 * effect, currency and speed rows and checks mixer fields, the funds line and the clock; clock
 * pins the loop's frame count by reflection so game time per frame is comparable, and a second
 * boot shows the settings loaded back. The second test toggles the frame-rate row and measures two
 * seconds of frames against the loop's limit and count.
 */
package app.game;

import java.lang.reflect.Field;
import java.util.Vector;

import kairo.android.ui.SoundMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** Job 12: the settings window (menu → 設定), a row a setting, changed with left and right. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	private static void openSettings() {
		Game.key(KEYCODE_MENU, 1);
		// Eight rows down reaches 設定 only while the menu keeps its current order.
		Game.key(KEYCODE_DPAD_DOWN, 8);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		assertEquals(Command.SETTINGS, ((Command) Game.current()).kind);
	}

	/**
	 * Game time that a number of frames on the ranch runs in work hours (10 o'clock), after one to settle,
	 * with the loop's count of frames a second held at 20: a slow machine would count 10 or fewer, and
	 * the ranch would run two steps a frame to keep pace.
	 */
	private static int clock(int frames) throws Exception {
		Field fps = GameLoop.class.getDeclaredField("fps");
		Field second = GameLoop.class.getDeclaredField("lastSecondTime");
		fps.setAccessible(true);
		second.setAccessible(true);
		fps.setInt(Game.loop, 20);
		// lastSecondTime set to Long.MAX_VALUE keeps the count at the 20 just written for the
		// whole measurement.
		second.setLong(Game.loop, Long.MAX_VALUE);
		// 10 * 3600 = 36000 seconds puts the clock at 10 o'clock, inside work hours.
		Game.state.vars.values[3] = 10 * 3600;
		Game.frame();
		int t = Game.state.getTime();
		Game.frames(frames);
		// The return is game seconds elapsed over the frames after the settling one.
		return Game.state.getTime() - t;
	}

	/**
	 * Volumes reach the mixer (0 mutes), the sound effect plays on its change, high speed runs
	 * the clock twice as fast, dollars show in the funds; closing the window keeps the system
	 * settings in system.dat for the next start.
	 */
	@Test
	public void settingsChangeTheGameAndOutliveARestart() throws Exception {
		Game.boot();
		SoundMixer mixer = SoundMixer.getInstance();
		openSettings();
		Game.key(KEYCODE_DPAD_RIGHT, 1);
		assertEquals(204, mixer.output[0]);
		// One step right from the start gives output 204; four steps left from there reach 0 and
		// set muted.
		Game.key(KEYCODE_DPAD_LEFT, 4);
		assertTrue(mixer.muted[0]);
		assertEquals(0, mixer.output[0]);
		// -1 means no sound was recorded, so the check below sees only the sound played by the row
		// change.
		mixer.played = -1;
		Game.key(KEYCODE_DPAD_DOWN, 1);
		Game.key(KEYCODE_DPAD_RIGHT, 1);
		assertEquals(204, mixer.output[1]);
		assertEquals(Game.state.soundSet.ids[8], mixer.played);
		Game.key(KEYCODE_DPAD_DOWN, 2);
		// Two rows further down is the currency row; the funds line with a dollar sign confirms
		// the change.
		Game.key(KEYCODE_DPAD_RIGHT, 1);
		Game.key(KEYCODE_BACK, 1);
		Game.frame();
		assertEquals("資金 $5,000", ((Vector) Game.field(Game.current(), "lines")).elementAt(0));
		Game.key(KEYCODE_BACK, 1);
		// The normal rate is measured before the speed row changes, so the second measurement must
		// be exactly twice it.
		int normal = clock(5);
		openSettings();
		Game.key(KEYCODE_DPAD_DOWN, 2);
		Game.key(KEYCODE_DPAD_RIGHT, 1);
		Game.key(KEYCODE_BACK, 2);
		assertEquals(2 * normal, clock(5));

		Game.boot();
		assertTrue(mixer.muted[0]);
		// Same mixer instance across boots, so these values show what the second boot loaded from
		// system.dat.
		assertEquals(204, mixer.output[1]);
		assertEquals("$5,000", BaseScreen.formatYen(Game.state.vars.longs[0]));
	}

	/**
	 * The frame rate row: 省電力 holds the ranch to 10 frames a second (limit 9 + 1), 標準 to 20
	 * (+ 1); the loop counts the frames it ran in the last second.
	 */
	@Test
	public void frameRateModeLimitsTheLoopAndItsCount() throws Exception {
		Game.boot();
		openSettings();
		Game.key(KEYCODE_DPAD_DOWN, 4);
		Game.key(KEYCODE_DPAD_RIGHT, 1);
		Game.key(KEYCODE_BACK, 2);
		// The first pass runs with the row just moved right (limit 9); the left press at the end
		// of the pass sets the row back for the limit-20 pass.
		int[] limits = {9, 20};
		for (int limit : limits) {
			Game.frames(3);
			long start = System.currentTimeMillis();
			int frames = 0;
			for (; System.currentTimeMillis() - start < 2000; frames++) {
				Game.frame();
			}
			// Frames counted over the measured wall time, in frames per second.
			double rate = frames * 1000.0 / (System.currentTimeMillis() - start);
			assertEquals(limit, Game.loop.getFrameLimit());
			int fps = Game.loop.getFps();
			// Allows 1.5 above the limit for timing jitter at the window's edges.
			assertTrue(rate + " a second", rate <= limit + 1.5);
			// The count follows the rate that the machine reaches, which a busy machine holds below the limit.
			assertTrue(fps + " fps at " + rate, fps <= limit + 2 && Math.abs(fps - rate) <= 3);
			openSettings();
			Game.key(KEYCODE_DPAD_DOWN, 4);
			Game.key(KEYCODE_DPAD_LEFT, 1);
			Game.key(KEYCODE_BACK, 2);
		}
	}
}
