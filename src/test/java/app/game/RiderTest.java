package app.game;

import app.battle.Horse3;

import game.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.KEYCODE_BACK;
import static org.junit.Assert.*;

/** The rider pairing of game.Unit (a horse's jockey, lastTile, and the wait for him, pairedIndex) as the ranch runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RiderTest {

	/**
	 * Job 3: a bought horse with no jockey of its own goes into its stable (action 6, or 7 asleep)
	 * though jockey 0 is hired. Guards game.Unit.initDefaults' -1 for lastTile and pairedIndex:
	 * left at 0 they named jockey 0, and the horse stood waiting for him (command 18) for good.
	 */
	@Test
	public void aHorseWithNoJockeyIsNotHeldForJockeyZero() throws Exception {
		Game.boot();
		Horse3 horse = (Horse3) Game.state.horses.elementAt(5);
		horse.setState(2);
		Game.state.horseSlots[0].setPhase(2);
		Game.until(() -> Game.state.findUnit(horse) != null, 50);
		Unit u = Game.state.findUnit(horse);
		Game.until(() -> {
			// a job offer (a visitor at the lodge) comes at random and holds the ranch: back declines it
			if (Game.current() instanceof Choice) {
				Game.key(KEYCODE_BACK, 1);
			}
			return u.action == 6 || u.action == 7;
		}, 600);
		assertEquals(-1, u.lastTile);
		assertEquals(-1, u.targetId);
	}
}
