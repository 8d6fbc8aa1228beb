/*
 * Checks the jockey pairing that game.Unit keeps in pairedIndex and targetId, letting the ranch
 * run frames through Game.until. The first test hires jockey 0 but leaves the bought horse without
 * a jockey and waits for it to reach its stable. The second puts a type-61 lodging tile on the
 * map, hires jockey 1, reaches race day and follows him onto the horse and off again. Both polling
 * loops press back on any Choice window so a random offer cannot hold the ranch.
 */
package app.game;

import app.battle.Racehorse;

import game.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** The rider pairing of game.Unit (a horse's jockey and the wait for him, pairedIndex) as the ranch runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RiderTest {

	/**
	 * Job 3: a bought horse with no jockey of its own goes into its stable (action 6, or 7 asleep)
	 * though jockey 0 is hired. Guards game.Unit.initDefaults' -1 for pairedIndex:
	 * left at 0 they named jockey 0, and the horse stood waiting for him (command 18) for good.
	 */
	@Test
	public void aHorseWithNoJockeyIsNotHeldForJockeyZero() throws Exception {
		Game.boot();
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		horse.setState(2);
		Game.state.jockeys[0].setPhase(2);
		// The horse's unit exists only after some frames have run, so it is looked up only once it
		// appears.
		Game.until(() -> Game.state.findUnit(horse) != null, 50);
		Unit u = Game.state.findUnit(horse);
		Game.until(() -> {
			// a job offer (a visitor at the lodge) comes at random and holds the ranch: back declines it
			if (Game.current() instanceof Choice) {
				Game.key(KEYCODE_BACK, 1);
			}
			return u.action == 6 || u.action == 7;
		}, 600);
		// Both links stay at -1: the horse names no jockey and carries no rider.
		assertEquals(-1, u.pairedIndex);
		assertEquals(-1, u.targetId);
	}

	/**
	 * Job 4: on race day the ranch pairs each entered horse with its jockey (the race-day loop's
	 * two writes); the jockey, living in a type-61 lodging, walks to his horse and mounts it (the
	 * horse's targetId is he), and a select on that horse gives the two panels (mode 7).
	 */
	@Test
	public void onRaceDayTheJockeyMountsHisHorse() throws Exception {
		GameScreen ranch = Game.boot();
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		horse.setState(2);
		// Places a type-61 tile at 8, 11 before hiring, so jockey 1 has a lodging to live in.
		Game.state.map.placeTile(61, 8, 11, false, 0);
		Game.state.jockeys[1].setPhase(2);
		Game.raceDay(Game.enter(horse));
		Unit mount = Game.state.findUnit(horse);
		assertEquals(1, mount.pairedIndex);
		// The pairing is two-way: the horse's unit names jockey 1, and jockey 1's unit names horse
		// index 5.
		assertEquals(5, Game.state.findUnit(1).pairedIndex);
		// Picking 出走させない closes the race-day choice so frames run on the ranch and the jockey can
		// walk over.
		Game.pick("出走させない");
		Game.until(() -> {
			if (Game.current() instanceof Choice) {
				Game.key(KEYCODE_BACK, 1);
			}
			return mount.targetId == 1;
		}, 600);
		// Selecting the mounted horse waits for mode 0 before the center press, which must then
		// open the two-panel mode 7.
		ranch.startTargeting(mount);
		Game.until(() -> ranch.mode == 0, 20);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		assertEquals(7, ranch.mode);
		// With nowhere to ride to, he gets off again beside the horse (command 20).
		Game.key(KEYCODE_BACK, 1);
		Game.until(() -> mount.targetId == -1, 100);
		Unit rider = Game.state.findUnit(1);
		// The rider must stand within 8 horizontally and 4 vertically of the horse once he has
		// dismounted.
		assertEquals(mount.posX, rider.posX, 8);
		assertEquals(mount.posY, rider.posY, 4);
	}
}
