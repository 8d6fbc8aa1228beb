/*
 * Sets the calendar and the funds directly in Game.state.vars, then runs frames with Game.until or
 * Game.frames until the expected window, flag or sum appears. As these tests set them, vars 0, 1
 * and 3 are the year, the month and the time of day in seconds, and longs[0] is the funds. A flag
 * raised by an event marks that it fired. Running more frames afterwards checks that the event
 * does not fire twice.
 */
package app.game;

import app.battle.Item;
import app.battle.Factor;
import app.battle.Jockey;
import app.battle.RaceProgram;
import app.battle.Racehorse;
import app.battle.Lesson;
import app.map.Tile;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/** Job 3: time runs on the ranch, and what comes at its time comes (the calendar's own turns: CalendarTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YearTest {

	/**
	 * Research: the stud rights (item kind 5) bought from the menu's list for a blood line are
	 * paid at once and run their ticks (params[2]); then the line is open and its window (81)
	 * comes up with the line's sire, and the next line may be studied (var 60 free). The ranch,
	 * left under 30000 by the purchase, gets its one-time rescue 80 ticks on (event 104: its
	 * script pays var 8, which the event's parameter sets).
	 */
	@Test
	public void researchFinishesWithItsWindow() throws Exception {
		GameScreen ranch = Game.boot();
		Item rights = null;
		// The search has no bound: with no item of kind 5 it runs off the array and throws
		// ArrayIndexOutOfBoundsException. The line search below does the same.
		for (int i = 0; rights == null; i++) {
			rights = Game.state.items[i].kind == 5 ? Game.state.items[i] : null;
		}
		Factor line = null;
		for (int i = 0; line == null; i++) {
			line = Game.state.factors[i].state == 0 ? Game.state.factors[i] : null;
		}
		long funds = Game.state.vars.longs[0];
		int cost = rights.cost;
		Game.key(KEYCODE_MENU, 1);
		Game.pick("研究");
		Game.pick(rights.title);
		Game.pick(line.name);
		// The cost is taken at once, before any tick of the research runs.
		assertEquals(funds - cost, Game.state.vars.longs[0]);
		assertEquals(2, rights.phase);
		Game.until(() -> Game.current() == ranch, 10);
		// The window must come within the item's duration plus 20 frames.
		Command done = Game.window(Command.STUD, rights.duration + 20);
		assertSame(line, done.factor);
		assertSame(Game.state.horses.elementAt(line.rank), done.horse);
		// Once done, the line's state goes from 0 to 1, the rights' phase from 2 to 1, and var 60
		// to -1.
		assertEquals(1, line.state);
		assertEquals(1, rights.phase);
		assertEquals(-1, Game.state.vars.values[60]);
		Game.key(KEYCODE_BACK, 1);
		Game.until(() -> Game.state.hasFlag(104), 100);
		// The rescue adds exactly 100000 to what the purchase left. The next 100 frames must leave
		// that sum unchanged, so it is paid only once.
		assertEquals(funds - cost + 100000, Game.state.vars.longs[0]);
		Game.frames(100);
		assertEquals(funds - cost + 100000, Game.state.vars.longs[0]);
	}

	/**
	 * Race entries: a horse entered in a race from her window, with a hired jockey, is called on
	 * the race's month after 8:00 (the race-day window, 51, with the pair), and not on another.
	 */
	@Test
	public void raceDayWindowOpensInTheRacesMonth() throws Exception {
		GameScreen ranch = Game.boot();
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		horse.setState(2);
		Jockey jockey = Game.state.jockeys[0];
		jockey.setPhase(2);
		Game.until(() -> Game.state.findUnit(horse) != null, 20);
		ranch.startTargeting(Game.state.findUnit(horse));
		Game.until(() -> ranch.mode == 0, 20);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		// The race picked must be entries[0]; its name is what the list shows.
		RaceProgram race = Game.state.entries[0];
		Game.pick("出走させる");
		Game.pick(race.name);
		Game.pick(jockey.name);
		Game.until(() -> Game.current() == ranch, 10);
		int[] v = Game.state.vars.values;
		// Var 19 holds the entered race's index.
		assertEquals(race.index, v[19]);
		int month = race.months[race.currentIndex];
		// (month + 11) % 12 is the month before the race: month 0 gives 11, and month 4 gives 3.
		// The clock sits ten seconds short of 8:00, so 8:00 passes within the 30 frames.
		v[1] = (month + 11) % 12;
		v[3] = 8 * 3600 - 10;
		Game.frames(30);
		// The ranch is still on top, so no race-day window opened in the wrong month.
		assertSame(ranch, Game.current());
		v[1] = month;
		v[3] = 8 * 3600 - 10;
		Command day = Game.window(Command.RACE_DAY, 30);
		assertSame(race, day.race);
		// lines is a private Vector; one entry must read "horse / jockey".
		assertTrue(((Vector) Game.field(day, "lines")).contains(horse.name + " / " + jockey.name));
	}

	/**
	 * A scheduled event of events.txt: the spring festival (301) fires in April (month 3) of the
	 * first year, not in March, once, with its income (its script: funds + 50000).
	 */
	@Test
	public void festivalFiresInItsMonthWithItsIncome() throws Exception {
		Game.boot();
		int[] v = Game.state.vars.values;
		v[1] = 2;
		// March at 10:00, run 150 frames; flag 301 must stay unset.
		v[3] = 10 * 3600;
		Game.frames(150);
		assertFalse(Game.state.hasFlag(301));
		// The funds are read after the March frames, so only the festival changes them.
		long funds = Game.state.vars.longs[0];
		v[1] = 3;
		Game.until(() -> Game.state.hasFlag(301), 150);
		assertEquals(funds + 50000, Game.state.vars.longs[0]);
		// Another 150 frames in April leave the sum as it was, so the festival fires only once.
		Game.frames(150);
		assertEquals(funds + 50000, Game.state.vars.longs[0]);
	}

	/**
	 * Visitors: the ranch's roll brings a fan (a person with flag 64) in at the portal nearest the
	 * ranch; he walks to the front of its first layer-3 building, the lodge (chip 70: game.Unit's
	 * arrival, opcode 23, lets in only who stands on a chip-70 tile). Thirty-one stays in a row that
	 * gain him at most 1 bring his event 234.
	 */
	@Test
	public void visitorWalksFromThePortalToTheLodge() throws Exception {
		Game.boot();
		Game.state.vars.values[3] = 10 * 3600;
		// At 10:00, up to 3000 frames for unitLists[3] to get its first unit.
		Game.until(() -> Game.state.unitLists[3].size() > 0, 3000);
		game.Unit visitor = (game.Unit) Game.state.unitLists[3].firstElement();
		assertTrue(visitor.getPerson().hasFlag(64));
		// He must stand on the first of findNearestTiles() when he is first seen.
		assertSame(Game.state.board.findNearestTiles()[0], visitor.getStandingTile());
		Tile front = ((app.map.MapObject) Game.state.board.objectsByLayer[3].firstElement()).getFrontTile();
		assertEquals(70, front.getUnitTypeId());
		// Copied, so the target stays as read now even if the tile's own array changes later.
		int[] at = front.getLabelPosition().clone();
		// The wait also ends if he leaves the units; in that case the distance asserts below fail
		// unless he arrived first.
		Game.until(() -> Math.abs(visitor.posX - at[0]) + Math.abs(visitor.posY - at[1]) < 3 || !Game.state.units.contains(visitor), 400);
		assertEquals(at[0], visitor.posX, 3);
		assertEquals(at[1], visitor.posY, 3);
		// levelUp is private, so it is reached by reflection. It is called 31 times with 0 and
		// false, and flag 234 is read straight after, with no frame between.
		java.lang.reflect.Method levelUp = game.Unit.class.getDeclaredMethod("levelUp", int.class, boolean.class);
		levelUp.setAccessible(true);
		for (int i = 0; i < 31; i++) {
			levelUp.invoke(visitor, 0, false);
		}
		assertTrue(Game.state.hasFlag(234));
	}

	/** Game time that one frame of the ranch runs from the given hour (a frame may run two ticks when the loop is slow). */
	private static int frameFrom(int hour) {
		// For example, hour 22 sets var 3 to 79200; the result is how much getTime grew over one
		// frame.
		Game.state.vars.values[3] = hour * 3600;
		int t = Game.state.getTime();
		Game.frame();
		return Game.state.getTime() - t;
	}

	/**
	 * Day and night: off work hours (9:00-17:00) the ranch's clock runs ten times as fast, 1600
	 * seconds a tick, while no message waits and no one is at work; in work hours 160 a tick.
	 */
	@Test
	public void offWorkHoursTheIdleRanchRunsTenTimesAsFast() throws Exception {
		Game.boot();
		// Waits up to 600 for flag 300 and an empty pending count, so the idle condition holds
		// when both samples are taken.
		Game.until(() -> Game.state.hasFlag(300) && Game.state.getPendingCount() == 0, 600);
		int day = frameFrom(10);
		int night = frameFrom(22);
		// Each check accepts one tick or two: 160 or 320 by day, 1600 or 3200 at night.
		assertTrue("day " + day, day == 160 || day == 320);
		assertTrue("night " + night, night == 1600 || night == 3200);
	}

	/**
	 * The ranch's scan of what opens (events, people, items, lessons, stages in turn): what starts
	 * open is not opened again (condition 0) and the training theory opens once (2,320), so the
	 * scan gets past the items to the lessons: in the second year, with 1,000,000 in hand, the
	 * theory may be studied and the special lesson opens, and with it its legendary jockey is met.
	 */
	@Test
	public void scanReachesTheLessons() throws Exception {
		Game.boot();
		// Lesson 6 and flags[0][6] share index 6; both start at 0.
		Lesson lesson = Game.state.lessons[6];
		assertEquals(0, lesson.progress);
		assertEquals(0, Game.state.saveData.flags[0][6]);
		// Year 1, the second year, and funds of 1000000 are all that is set before waiting up to
		// 1000 frames for progress 1.
		Game.state.vars.values[0] = 1;
		Game.state.vars.longs[0] = 1000000L;
		Game.until(() -> lesson.progress == 1, 1000);
		assertEquals(1, lesson.progress);
		assertEquals(1, Game.state.saveData.flags[0][6]);
		// items[5] must also be at phase 1 when the lesson opens.
		assertEquals(1, Game.state.items[5].phase);
	}
}
