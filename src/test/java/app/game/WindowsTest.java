/*
 * Sets horses, people and tiles directly in Game.state and waits for the Command window each
 * should bring, using Game.window with a frame bound. It answers those windows with Game.key or
 * Game.pick, and reads their private fields through Game.field. After each answer it checks the
 * state that results: a person's phase, a horse's unit on the ranch, the pending visits and a
 * foal's parents. Most tests end by waiting for the ranch to be the current scene again, so
 * nothing is left open.
 */
package app.game;

import app.battle.Jockey;
import app.battle.Racehorse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** The windows (Command, Choice) that the game opens over the ranch, and what their choices do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WindowsTest {

	/** Taps a unit on the ranch twice, as the player does: it is followed, then its window opens. */
	private static void tap(GameScreen ranch, game.Unit unit) {
		// Select is pressed only after the ranch is back in mode 0; the callers then wait on
		// Game.window for the window itself.
		ranch.startTargeting(unit);
		Game.until(() -> ranch.mode == 0, 20);
		Game.key(KEYCODE_DPAD_CENTER, 1);
	}

	/**
	 * The windows that the game queues through the state (a horse's condition: RanchState.queueChoice)
	 * come up one at a time in the order queued, each about its horse and each closed by the
	 * player; then the ranch's time goes on and the event message it had waiting comes last.
	 */
	@Test
	public void queuedWindowsComeUpInTheirOrderEachClosedByThePlayer() throws Exception {
		GameScreen ranch = Game.boot();
		Racehorse a = (Racehorse) Game.state.horses.elementAt(5), b = (Racehorse) Game.state.horses.elementAt(6);
		a.setState(2);
		b.setState(2);
		// Condition 1 with stat 12 lowered by 1000 for a, and condition 3 for b, lead to the
		// expected windows below. These are CONDITION and HEALED about a, then HORSE_LOST about b.
		a.setCondition(1);
		a.changeStat(12, -1000);
		b.setCondition(3);
		int[] v = Game.state.vars.values;
		v[42] = 0;
		v[43] = 0;
		v[44] = 1;
		// kinds and about are parallel arrays: window i must be of kinds[i] and about about[i], so
		// any other order fails.
		int[] kinds = {Command.CONDITION, Command.HEALED, Command.HORSE_LOST};
		Racehorse[] about = {a, a, b};
		for (int i = 0; i < kinds.length; i++) {
			Command w = Game.window(kinds[i], 20);
			assertSame(about[i], w.subject);
			assertEquals(about[i].name, Game.field(w, "title"));
			// Exactly two scenes: the window being checked and the one under it, never two windows
			// at once.
			assertEquals(2, Game.loop.getScenes().length);
			Game.key(KEYCODE_BACK, 1);
		}
		Command event = Game.window(Command.MESSAGE, 20);
		// The event window's text is eventMessages at the index held in commandCodes[0].
		assertEquals(Game.state.eventMessages[Game.state.commandCodes[0]], event.text);
		Game.key(KEYCODE_BACK, 1);
		Game.until(() -> Game.current() == ranch, 5);
	}

	/**
	 * A person's window fires and hires: fired from his window on the ranch, he says his farewell
	 * and leaves the ranch; hired again from his window in the staff list, he comes back.
	 */
	@Test
	public void thePersonsWindowFiresAndHires() throws Exception {
		GameScreen ranch = Game.boot();
		Jockey p = Game.state.jockeys[0];
		p.setPhase(2);
		// setPhase(2) alone brings his unit, found by p.index, within 20.
		Game.until(() -> Game.state.getUnitById(p.index) != null, 20);
		tap(ranch, Game.state.getUnitById(p.index));
		assertEquals(p.name, Game.field(Game.window(Command.PERSON, 20), "title"));
		Game.pick("解雇する");
		// His phase goes from 2 to 1 on firing and back to 2 on hiring.
		assertEquals(1, p.phase);
		assertEquals(p.quitMessage, Game.window(Command.MESSAGE, 20).text);
		Game.key(KEYCODE_BACK, 1);
		// His unit must be gone once the farewell is closed and the ranch is on top.
		Game.until(() -> Game.current() == ranch && Game.state.getUnitById(p.index) == null, 20);
		Game.key(KEYCODE_MENU, 1);
		Game.pick("人材");
		// The staff list names each entry as name, a space, then getTitle().
		Game.pick(p.name + " " + p.getTitle());
		assertSame(p, Game.window(Command.PERSON, 20).shownPerson);
		Game.pick("雇う");
		assertEquals(2, p.phase);
		// Two BACK presses close what the menu opened. The wait then checks that the ranch is
		// current and his unit is back.
		Game.key(KEYCODE_BACK, 2);
		Game.until(() -> Game.current() == ranch && Game.state.getUnitById(p.index) != null, 20);
	}

	/**
	 * A horse's window books a mating: 種付けする and a blood line send her off the ranch for the
	 * visit (Command.book), through a next start too; when it ends its window says so, and she comes
	 * back with the line's foal.
	 */
	@Test
	public void theHorsesWindowSendsHerToTheStudAndSheComesBackWithAFoal() throws Exception {
		GameScreen ranch = Game.boot();
		Racehorse mare = (Racehorse) Game.state.horses.elementAt(5);
		mare.setState(2);
		// Her unit appears within 20 after setState(2).
		Game.until(() -> Game.state.findUnit(mare) != null, 20);
		tap(ranch, Game.state.findUnit(mare));
		Game.window(Command.HORSE, 20);
		Game.pick("種付けする");
		Game.pick(Game.state.factors[1].name);
		Game.until(() -> Game.current() == ranch, 5);
		Game.frames(5);
		assertNull(Game.state.findUnit(mare));
		// A next start during the visit keeps her away: game.dat holds the visit.
		Game.state.saveGame(false);
		Game.boot();
		// After the reboot, element 5 is the reloaded mare, a new object, so the rest of the test
		// uses away and not mare.
		Racehorse away = (Racehorse) Game.state.horses.elementAt(5);
		Game.frames(5);
		assertTrue(away.away);
		assertNull(Game.state.findUnit(away));
		// The count before the foal is born, so the foal is expected at index horses.
		int horses = Game.state.horses.size();
		((int[]) Game.state.pendingVisits.elementAt(0))[2] = 86400;
		Command done = Game.window(Command.VISIT_DONE, 20);
		assertSame(away, done.horse);
		assertSame(Game.state.factors[1], done.factor);
		Game.key(KEYCODE_BACK, 1);
		// Up to 300 frames for the visit list to empty and her unit to return.
		Game.until(() -> Game.state.pendingVisits.isEmpty() && Game.state.findUnit(away) != null, 300);
		Racehorse foal = (Racehorse) Game.state.horses.elementAt(horses);
		assertSame(away, foal.dam());
		// The foal's dam is the mare, and parent(false) is horses at the line's rank.
		assertSame(Game.state.horses.elementAt(Game.state.factors[1].rank), foal.parent(false));
	}

	/**
	 * Job 5: select on a stable opens the list of the ranch's stables on that stable's own page;
	 * on a type-61 facility it opens the window of the person in it.
	 */
	@Test
	public void facilityWindowsOpenOnTheTappedFacility() throws Exception {
		GameScreen ranch = Game.boot();
		app.map.TileMap map = Game.state.map;
		// A type-64 tile goes at (9, 12), which is tiles[12][9], since rows come first.
		map.placeTile(64, 9, 12, false, 0);
		int[] p = app.state.RanchState.toScreen(8, 11);
		// The view's centre, held in vars 4 and 5, is put on toScreen(8, 11), and select is
		// pressed there.
		Game.state.vars.values[4] = p[0];
		Game.state.vars.values[5] = p[1];
		Game.frame();
		Game.key(KEYCODE_DPAD_CENTER, 1);
		Command list = Game.window(Command.FACILITY, 20);
		assertEquals(2, list.tiles.length);
		// The page, read through reflection, must index the placed tile within the list's two
		// tiles.
		assertSame(map.tiles[12][9], list.tiles[(Integer) Game.field(list, "page")]);
		Game.key(KEYCODE_BACK, 1);

		// The group of the placed type-61 tile is the object whose occupant slot 0 is watched.
		app.map.MapObject barn = map.placeTile(61, 13, 10, false, 0).getGroup();
		Game.state.jockeys[0].setPhase(2);
		// With jockey 0 set to phase 2, slot 0 must fill within 50.
		Game.until(() -> barn.occupants[0] != null, 50);
		p = app.state.RanchState.toScreen(12, 9);
		Game.state.vars.values[4] = p[0];
		Game.state.vars.values[5] = p[1];
		Game.key(KEYCODE_DPAD_CENTER, 1);
		assertSame(Game.state.jockeys[0], Game.window(Command.PERSON, 20).shownPerson);
	}
}
