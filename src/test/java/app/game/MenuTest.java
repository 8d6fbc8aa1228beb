/*
 * Drives the menu with key presses from a booted ranch and checks the mode, funds, horse states
 * and windows that result. menu opens the menu, moves down the given rows and selects; each key
 * press runs one frame. The rows used are 0 build list, 1 demolish, 2 relocate, 3 expansion, 4 the
 * follow list, 5 the market and 9 the high scores.
 */
package app.game;

import app.battle.Racehorse;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** The ranch's menu (Command kind 11) and the windows it leads to, driven by the player's keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

	/** Opens the menu and picks its entry at the given row. */
	private static void menu(int row) {
		Game.key(KEYCODE_MENU, 1);
		// Fails at once if the menu key opened no Command window.
		assertTrue(Game.current() instanceof Command);
		Game.key(KEYCODE_DPAD_DOWN, row);
		Game.key(KEYCODE_DPAD_CENTER, 1);
	}

	/** Build, demolish, relocate and expansion each hand the ranch its mode; back leaves it. */
	@Test
	public void menuEntriesPutTheRanchInTheirModes() throws Exception {
		GameScreen ranch = Game.boot();
		menu(0);
		assertEquals(Command.BUILD, ((Command) Game.current()).kind);
		// Selecting the build list's first entry puts the ranch in mode 1.
		Game.key(KEYCODE_DPAD_CENTER, 1);
		int[] rows = {1, 2, 3}, modes = {3, 4, 8};
		// Runs one pass more than rows: i=0 checks mode 1 from the build list, then rows 1, 2 and
		// 3 give modes 3, 4 and 8; back returns mode 0 each time.
		for (int i = 0; i <= rows.length; i++) {
			assertSame(ranch, Game.current());
			assertEquals(i == 0 ? 1 : modes[i - 1], ranch.mode);
			Game.key(KEYCODE_BACK, 1);
			assertEquals(0, ranch.mode);
			if (i < rows.length) {
				menu(rows[i]);
			}
		}
	}

	/**
	 * The market: a new ranch buys its dearest horse with its own funds and pays for it; a horse
	 * dearer than what is left is refused and nothing is paid; the bought horse comes onto the
	 * ranch, and the follow list and the select key open that horse's window.
	 */
	@Test
	public void marketBuysWithFundsOnlyAndTheHorsesWindowShowsIt() throws Exception {
		GameScreen ranch = Game.boot();
		// Horses 7 and 6 start in state 1, for sale; a bought horse moves to state 2.
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(7), other = (Racehorse) Game.state.horses.elementAt(6);
		assertEquals(1, horse.state);
		menu(5);
		Game.key(KEYCODE_DPAD_DOWN, 2);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		// A new ranch starts with 500000.
		long left = 500000L - horse.price;
		assertEquals(left, Game.state.vars.longs[0]);
		assertEquals(2, horse.state);
		assertTrue(other.price > left);
		Game.key(KEYCODE_BACK, 2);
		menu(5);
		Game.key(KEYCODE_DPAD_DOWN, 1);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		// The refusal leaves the funds and the other horse's state unchanged.
		assertEquals("資金が足りません", ((Command) Game.current()).text);
		assertEquals(left, Game.state.vars.longs[0]);
		assertEquals(1, other.state);
		Game.key(KEYCODE_BACK, 3);
		// The bought horse gets a unit on the map within 20 frames, before the follow list is
		// opened.
		Game.until(() -> Game.state.findUnit(horse) != null, 20);
		menu(4);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		Game.until(() -> ranch.mode == 0, 20);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		Command window = (Command) Game.current();
		assertSame(horse, window.cell);
		assertEquals(horse.name, Game.field(window, "title"));
		// A bought horse's line is built from its careerRaces and careerWins with a zero prize.
		assertTrue(((Vector) Game.field(window, "lines")).contains(horse.careerRaces + "戦" + horse.careerWins + "勝  賞金 ¥0"));
	}

	/**
	 * The high scores from the menu: right turns to the second page, which shows the best funds
	 * reached, this game's included; left turns back; back returns to the menu.
	 */
	@Test
	public void highScoresTurnTheirTwoPagesAndBackReturnsToTheMenu() throws Exception {
		Game.boot();
		int horses = Game.state.horses.size();
		menu(9);
		assertTrue(Game.current() instanceof RankForm);
		// getPeakFunds reads 0 on the first page and 500000, the starting funds, on the second.
		assertEquals(0L, Game.state.getPeakFunds());
		Game.key(KEYCODE_DPAD_RIGHT, 1);
		assertEquals(500000L, Game.state.getPeakFunds());
		Game.key(KEYCODE_DPAD_LEFT, 1);
		assertEquals(0L, Game.state.getPeakFunds());
		Game.key(KEYCODE_BACK, 1);
		assertEquals(Command.MENU, ((Command) Game.current()).kind);
		// Viewing the scores adds and removes no horse.
		assertEquals(horses, Game.state.horses.size());
	}
}
