/*
 * Plays a full race through the game's own screens. Stats are skewed so the entered horse must
 * win; the horse is entered and race day reached. Center keys then move from the ranch to
 * RaceScreen and start the run, and Game.frame steps it until isRunning ends. The field's units
 * are checked for lap counts and a complete, finish-ordered placing, and a reflective enter/leave
 * pair exercises the lane-change release in setPosition. Finally the ranch's return in mode 6 is
 * followed until the prize appears exactly once in the funds and the result line in the message
 * log.
 */
package app.game;

import app.battle.RaceProgram;
import app.battle.Racehorse;

import game.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** Job 11, the race: entry, race day, the race run on the shipped track, and the result on the ranch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceTest {

	/**
	 * A horse entered for the debut race (its race list, then the jockey list) runs it on race
	 * day in RaceScreen on course 00: every racer crosses the finish line for the race's last lap
	 * and the field is placed 1..n in the order of its finishing ticks; the strongest horse wins.
	 * The result page's tap takes the ranch back (mode 6), which takes the result once, shows its
	 * messages and pays the prize once; the ranch waits in mode 6 on each return.
	 */
	@Test
	public void anEnteredHorseRunsTheRaceAndTheRanchPaysItsPrizeOnce() throws Exception {
		GameScreen ranch = Game.boot();
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		horse.setState(2);
		// The place comes from the stats: the entered horse at its limits, the others at none.
		for (int k = 0; k < Game.state.horses.size(); k++) {
			Racehorse h = (Racehorse) Game.state.horses.elementAt(k);
			// Stats 2 through 7 are pushed 9999 up for the entered horse and down for all others,
			// so the winner is fixed rather than left to chance.
			for (int i = 2; i <= 7; i++) {
				h.changeStat(i, h == horse ? 9999 : -9999);
			}
		}
		Game.state.jockeys[0].setPhase(2);
		RaceProgram race = Game.enter(horse);
		assertSame(ranch, Game.current());
		assertEquals(0, race.index);

		// Race day: the ranch checks its entries in the race's month at eight.
		Game.raceDay(race);
		// v holds the game's own array, so the lambda below sees later writes to index 18.
		int[] v = Game.state.vars.values;
		Game.key(KEYCODE_DPAD_CENTER, 1);
		Game.until(() -> Game.current() instanceof RaceScreen, 5);
		RaceScreen scene = (RaceScreen) Game.current();
		Unit[] field = scene.lanes;
		assertTrue(field.length > 1);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		Game.until(() -> scene.isRunning(), 5);
		// A racer that loses its line (game.Unit.endAvoid) sticks on the rail and never finishes.
		for (int frames = 0; scene.isRunning(); frames++) {
			// The 3000-frame cap turns a racer that never finishes into a failure instead of an
			// endless loop.
			assertTrue(frames < 3000);
			Game.frame();
		}
		boolean[] placed = new boolean[field.length];
		Unit ours = null;
		for (Unit u : field) {
			assertEquals(race.getTableValue(4), u.hitCount);
			assertTrue(u.zone > 0);
			// racePlace is 0-based; marking each index here and requiring every slot true
			// afterwards proves the places are exactly 0..n-1 with no duplicates.
			placed[u.racePlace] = true;
			for (Unit w : field) {
				// No pair may have one unit finishing earlier (smaller zone) yet placed behind the
				// other.
				assertFalse(u.zone < w.zone && u.racePlace > w.racePlace);
			}
			ours = u.cell == horse ? u : ours;
		}
		for (boolean p : placed) {
			assertTrue(p);
		}
		assertEquals(0, ours.racePlace);
		// A lane change's target angle is let go when the racer's angle passes it downwards too.
		java.lang.reflect.Method enter = RaceScreen.class.getDeclaredMethod("enter");
		java.lang.reflect.Method leave = RaceScreen.class.getDeclaredMethod("leave");
		enter.setAccessible(true);
		leave.setAccessible(true);
		// enter and leave are not public, hence reflection; leave is invoked afterwards to balance
		// enter.
		enter.invoke(scene);
		ours.endAngle += 10f;
		// driftAngle sits 5 below the raised endAngle with stuckTicks cleared, and setPosition
		// keeps position and direction, so the only effect under test is driftAngle becoming NaN.
		ours.driftAngle = ours.endAngle - 5f;
		ours.stuckTicks = 0;
		ours.setPosition(ours.posX, ours.posY, ours.direction);
		assertTrue(Float.isNaN(ours.driftAngle));
		leave.invoke(scene);

		// The prize is computed before the frames that pay it, so each frame's change in longs[0]
		// can be compared with it.
		int prize = race.computeIncome();
		assertTrue(prize > 0);
		Game.frames(15);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		assertSame(ranch, Game.current());
		// Right after the tap the ranch is already current and in mode 6, before it has taken the
		// result.
		assertEquals(6, ranch.mode);
		Game.until(() -> v[18] == -1 && ranch.mode == 0, 20);
		assertEquals(1, horse.careerRaces);
		assertEquals(1, horse.careerWins);
		assertEquals(3, horse.level);
		// The prize is paid when its message (result row {1, prize}) shows, and never again; the
		// ranch's own windows (job offers) are closed as they come.
		int paid = 0;
		// after counts frames since the first payment; 500 more frames give any second payment
		// time to show, and the 3000 cap ends a run that never pays.
		for (int i = 0, after = 0; after < 500; i++) {
			assertTrue(i < 3000);
			long before = Game.state.vars.longs[0];
			if (Game.current() instanceof Command) {
				Game.key(KEYCODE_BACK, 1);
			}
			Game.frame();
			// A frame counts as a payment only when longs[0] rose by exactly prize, so unrelated
			// income or costs in the same frame do not count.
			paid += Game.state.vars.longs[0] - before == prize ? 1 : 0;
			after += paid > 0 ? 1 : 0;
		}
		assertEquals(1, paid);
		assertTrue(Game.state.messageLog.contains(horse.name + "は" + field.length + "頭中1着でした"));

		// The next race's return waits in mode 6 again.
		v[18] = 0;
		Game.loop.refresh(ranch);
		Game.frame();
		assertEquals(6, ranch.mode);
	}
}
