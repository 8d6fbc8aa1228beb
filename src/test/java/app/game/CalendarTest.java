/*
 * Checks the calendar's rollover by setting vars 0-3 just before a day's end and stepping frames
 * until the seconds wrap, then comparing year, month and week; the second test checks a news flag
 * as the clock passes one o'clock.
 */
package app.game;

import app.battle.Racehorse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** The ranch's calendar (game record vars 0-3: year, month, week, seconds) as the clock runs over its turns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {

	/** Sets the calendar to the last seconds of the given week and lets the ranch run over it. */
	private static int[] runOver(int year, int month, int week) {
		int[] v = Game.state.vars.values;
		v[0] = year;
		v[1] = month;
		v[2] = week;
		// 86390 is ten seconds short of a day; the wait ends once the seconds fall below it, which
		// only the wrap to the next day gives.
		v[3] = 86400 - 10;
		Game.until(() -> v[3] < 86400 - 10, 5);
		return new int[] {v[0], v[1], v[2]};
	}

	/**
	 * The end of a day moves to the next week; the end of the fourth week to the next month,
	 * which pays the month's upkeep; the end of December to January of the next year, in which
	 * the ranch's horses are a year older.
	 */
	@Test
	public void calendarStepsOverADayAMonthAndAYear() throws Exception {
		Game.boot();
		// State 2 is the state a bought horse reaches in MenuTest, so this horse is counted among
		// the ranch's.
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		horse.setState(2);
		int age = horse.age;
		assertArrayEquals(new int[] {0, 4, 2}, runOver(0, 4, 1));
		// Read after the first step and before the month's end, so the difference is the one
		// upkeep charge.
		long funds = Game.state.vars.longs[0];
		int upkeep = Game.state.getUpkeep() + Game.state.getFacilityUpkeep();
		assertTrue(upkeep > 0);
		assertArrayEquals(new int[] {0, 5, 0}, runOver(0, 4, 3));
		assertEquals(funds - upkeep, Game.state.vars.longs[0]);
		assertEquals(age, horse.age);
		assertArrayEquals(new int[] {1, 0, 0}, runOver(0, 11, 3));
		assertEquals(age + 1, horse.age);
	}

	/** As the clock passes one o'clock, the news tells of a horse worn out (condition 1). */
	@Test
	public void oneOClockTellsOfAWornHorse() throws Exception {
		Game.boot();
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		horse.setState(2);
		horse.condition = 1;
		// 46790 is ten seconds before 13:00; up to five frames are allowed to reach 46800.
		Game.state.vars.values[3] = 13 * 3600 - 10;
		Game.until(() -> Game.state.vars.values[3] >= 13 * 3600, 5);
		assertTrue(Game.state.hasFlag(169));
	}
}
