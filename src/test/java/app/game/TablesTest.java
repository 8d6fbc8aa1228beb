/*
 * Checks the tables that boot builds from the text archive and the rules computed from them. rows
 * reads a file from pack 1 entry 0 and splits it the way the reader does, so each table's length
 * can be compared with its row count. The other tests set fields on horses, abilities, items and
 * races directly and check derived values: stat ranks, success rates, prices, race entry, prizes
 * and foal creation.
 */
package app.game;

import app.battle.*;
import app.state.RanchState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import kairo.android.data.ResourcePack;
import kairo.android.util.Archive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** The data tables (app.battle) that BootForm builds from the text archive, and the rules they compute. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TablesTest {

	/** The non-blank pieces of a file of the text archive (pack 1, entry 0), split as its reader splits it. */
	private static String[] rows(String name, String separator) throws Exception {
		String text = new String(new Archive(ResourcePack.read(1, 0)).read(name), StandardCharsets.UTF_8);
		ArrayList<String> rows = new ArrayList<>();
		// Carriage returns are removed first so CRLF files split on a newline the same as LF;
		// quoting is needed because the bar separator is a regex metacharacter.
		for (String s : text.replace("\r", "").split(Pattern.quote(separator))) {
			// Empty pieces are dropped: "a||b|" splits to a, empty, b and yields two rows.
			if (!s.isEmpty()) {
				rows.add(s);
			}
		}
		return rows.toArray(new String[0]);
	}

	/** Job 1's data: every table of the archive is built, one record per row of its file. */
	@Test
	public void bootBuildsEveryTableFromTheArchive() throws Exception {
		Game.boot();
		RanchState s = Game.state;
		assertEquals(rows("charas.txt", "\n").length, s.jockeys.length);
		assertEquals(rows("chips.txt", "\n").length, s.enemies.length);
		assertEquals(rows("circuits.txt", "\n").length, s.courses.length);
		assertEquals(rows("entries.txt", "\n").length, s.entries.length);
		assertEquals(rows("bloods.txt", "\n").length, s.factors.length);
		assertEquals(rows("items.txt", "\n").length, s.items.length);
		assertEquals(rows("trainings.txt", "\n").length, s.lessons.length);
		assertEquals(rows("abilities.txt", "\n").length, s.trainings.length);
		assertEquals(rows("estimate_events.txt", "\n").length, s.raceEvents.length);
		assertEquals(rows("triple_crowns.txt", "\n").length, s.stages.length);
		assertEquals(rows("horses.txt", "\n").length, s.horseList.length);
		// One horse object exists per horses.txt row.
		assertEquals(s.horseList.length, s.horses.size());
		assertEquals(rows("strtbl.txt", "\n").length, Requirement.choices.length);
		assertEquals(rows("manual.txt", "|").length, s.manualLines.length);
		assertEquals(rows("talk.txt", "|").length, RanchState.talkLines.length);
		assertEquals(rows("news.txt", "|").length, s.statOrder.length);
		assertEquals(rows("evtmsgs.txt", "|").length, s.eventMessages.length);
		// Each event is polled unless its own first requirement is {0} (BootForm tested events[0]).
		String[] events = rows("events.txt", "\n");
		assertEquals(events.length, s.events.length);
		int visible = 0;
		for (String line : events) {
			// The -1 limit keeps trailing empty columns, so column 4 exists even when it is blank.
			String requirements = line.split("\t", -1)[4];
			// The first requirement is taken up to a comma or ampersand: "0&3" hides an event,
			// while "2,0" or an empty column leaves it visible.
			visible += requirements.isEmpty() || !requirements.split("[,&]")[0].equals("0") ? 1 : 0;
		}
		assertTrue(visible > 0);
		assertEquals(visible, s.visibleEvents.length);
		// The track chips get their outlines (BootForm called MapChip.resetCache, which was no call at all).
		for (int[][] shape : MapChip.shapeTable) {
			// shape[0][0] indexes the chip in the enemies table that the shape belongs to.
			MapChip chip = s.enemies[shape[0][0]];
			assertEquals(400, chip.perimeter);
			assertEquals(chip.pointCount, chip.outline.length);
			assertNotNull(chip.getPoint(chip.pointCount - 1, 250));
		}
	}

	/**
	 * A new ranch's horses come from horses.txt through setup(): flag 1 registers a horse, flag 8
	 * keeps its skills as listed, and otherwise its bloodline's skills join its own by ability id.
	 */
	@Test
	public void newHorsesTakeTheirFlagsAndBloodlineSkills() throws Exception {
		Game.boot();
		Racehorse[] h = new Racehorse[Game.state.horses.size()];
		Game.state.horses.copyInto(h);
		// Racehorse stored the flags column where hasFlag never read it: every horse then reads as state 0.
		assertEquals(1, h[5].state);
		assertTrue(h[5].registered);
		assertEquals(0, h[8].state);
		// Flag 8 (a bloodline's sire): skills as in the file.
		assertEquals("[[2, 3]]", Arrays.deepToString(h[0].learnedSkills));
		// setup() merged by row number instead of ability id: horse 6 (bloodline 2: abilities 0 and 5)
		// would get abilities 0 and 1, horse 8 (bloodline 3: ability 6) ability 0.
		assertEquals("[[0, 1], [5, 1]]", Arrays.deepToString(h[6].learnedSkills));
		assertEquals("[[6, 1]]", Arrays.deepToString(h[8].learnedSkills));
		assertEquals("[[3, 1]]", Arrays.deepToString(h[7].learnedSkills));
		// A learned ability adds to its stat.
		Ability guts = Game.state.trainings[6];
		// A positive value makes the next equality prove the learned ability is added on top of
		// stats[6].
		assertTrue(guts.computeValue(0, 1) > 0);
		assertEquals(h[8].stats[6] + guts.computeValue(0, 1), h[8].effectiveStat(6));
		// Stat ranks: 0..300 of 400 for the trained stats 2-5, of the table maximum for the others.
		assertEquals(4, Racehorse.statRank(3, 200));
		// The same 200 gives rank 4 for trained stat 3 but 6 for stat 6, and 999 on stat 3 gives
		// 11.
		assertEquals(6, Racehorse.statRank(6, 200));
		assertEquals(11, Racehorse.statRank(3, 999));
	}

	/**
	 * An ability's difficulty climbs its level curve, and a horse's success rates fall with it
	 * (nothing in the tree calls successRates yet; it is the only reader of getMaxValue).
	 */
	@Test
	public void trainingSuccessFallsAsTheAbilityLevelRises() throws Exception {
		Game.boot();
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		Ability t = Game.state.trainings[2];
		Game.state.vars.values[74] = 0;
		t.level = 1;
		assertEquals(t.levelCurve[0], t.getMaxValue());
		// Fifteen below the first level's difficulty gives rates 50, 100 and 0.
		horse.stats[8] = t.levelCurve[0] - 15;
		int[] rates = horse.successRates(t, 0).clone();
		assertArrayEquals(new int[] {50, 100, 0}, rates);
		// getMaxValue read levelCurve[0] twice: the top level was as easy as the first.
		t.level = t.maxLevel;
		assertEquals(t.levelCurve[1], t.getMaxValue());
		assertArrayEquals(new int[] {5, 5, -1}, horse.successRates(t, 0));
		// Thirty below the top level; a bonus of 40 counts 40 * 3 / 4 = 30 and covers the whole
		// gap, giving the 95 ceiling.
		horse.stats[8] = t.levelCurve[1] - 30;
		// A bonus counts three quarters: 40 gives 30 of 30 needed, the ceiling.
		assertArrayEquals(new int[] {95, 100, 1}, horse.successRates(t, 40));
	}

	/** Sale prices of horses and the prices of research and advertising as they rise. */
	@Test
	public void pricesOfHorsesAndItems() throws Exception {
		Game.boot();
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		horse.price = 1234;
		// Price 1234 sells for 920 while active; after setState(3), 610, and a price of 5 still
		// yields 10.
		assertEquals(920, horse.salePrice());
		// Retired: half.
		horse.setState(3);
		assertEquals(610, horse.salePrice());
		horse.price = 5;
		assertEquals(10, horse.salePrice());
		Item research = Game.state.items[5];
		Item advert = Game.state.items[7];
		assertEquals(1, research.kind);
		assertEquals(4, advert.kind);
		assertEquals(research.params[0], research.cost);
		research.updateCost();
		// The research cost starts at params[0], and updateCost adds params[1] to it.
		assertEquals(research.params[0] + research.params[1], research.cost);
		advert.updateCost();
		// The advert's cost follows research progress: 100000 at 0, 600000 at 2, 5000000 at 40.
		assertEquals(100000, advert.cost);
		research.progress = 2;
		advert.updateCost();
		assertEquals(600000, advert.cost);
		research.progress = 40;
		advert.updateCost();
		assertEquals(5000000, advert.cost);
	}

	/**
	 * Race entry by age, class, foal and won crown; the prize of a race from its circuit's table
	 * (course00/01.txt) and its laps.
	 */
	@Test
	public void racesAdmitByAgeClassAndCrownAndPayTheirPrize() throws Exception {
		Game.boot();
		RaceProgram[] races = Game.state.entries;
		RaceProgram debut = races[0], maiden = races[1], crown = races[7], local = races[11];
		assertEquals(1, debut.grade);
		assertEquals(0, crown.restrictIndex);
		Racehorse young = (Racehorse) Game.state.horses.elementAt(5);
		Racehorse old = (Racehorse) Game.state.horses.elementAt(0);
		// canRun read Racehorse under names it lacks (hasFoalPlan, ownerId, temper, ownedFlags): isFoal, age, level, stagesWon.
		assertTrue(debut.canRun(young));
		assertTrue(local.canRun(young));
		assertFalse(maiden.canRun(young));
		// Level 2 moves the horse out of the debut race and into the maiden race.
		young.level = 2;
		assertFalse(debut.canRun(young));
		assertTrue(maiden.canRun(young));
		young.isFoal = true;
		assertFalse(local.canRun(young));
		assertFalse(crown.canRun(old));
		old.age = 3;
		assertTrue(crown.canRun(old));
		old.stagesWon[0] = true;
		// A crown stage already won bars the horse, while races[10] still admits it.
		assertFalse(crown.canRun(old));
		assertTrue(races[10].canRun(old));
		// (prize + (laps - 1) * step) / 1000 * 200 of the circuit's code (courseNumber in the first commit):
		// course00 {500000, ...}, course01 {..., 12000000} step 100000.
		assertEquals(100000, debut.computeIncome());
		assertEquals(2420000, races[9].computeIncome());
	}

	/** A mare's foal, as the ranch creates it when a mating visit ends. */
	@Test
	public void foalTakesItsMotherAndTheSiresBloodline() throws Exception {
		Game.boot();
		Racehorse mother = (Racehorse) Game.state.horses.elementAt(6);
		mother.setState(2);
		mother.price = 5000000;
		int n = Game.state.horses.size();
		Racehorse foal = Racehorse.createFoal(mother, Game.state.factors[1]);
		Game.state.horses.addElement(foal);
		// createFoal sets index to the list size before the foal is added, so adding it must
		// follow straight after.
		assertEquals(n, foal.index);
		assertTrue(foal.isFoal);
		assertEquals(0, foal.age);
		assertEquals(1, foal.level);
		assertEquals(2, foal.state);
		for (int i = 2; i <= 9; i++) {
			// Each of stats 2 to 9 lies between 5% of the mother's (at least 1) and 10%: a
			// mother's 400 gives 20 to 40.
			assertTrue(foal.stats[i] >= Math.max(mother.stats[i] * 5 / 100, 1) && foal.stats[i] <= mother.stats[i] / 10);
		}
		assertEquals(50, foal.stats[10]);
		assertEquals(100, foal.stats[13]);
		// The limit grows by 10 when it is 20 or less and by 2 otherwise, capped at 99: 15 gives
		// 25, 98 gives 99.
		assertEquals(RanchState.min(mother.statLimits[0] + (mother.statLimits[0] <= 20 ? 10 : 2), 99), foal.stats[0]);
		// 5,000,000 / 100 = 50000, the part above 10000 halved.
		assertEquals(30000, foal.price);
		assertSame(mother, foal.parent(true));
		// The sire is the bloodline's horse: Factor.rank (horseIndex in the first commit).
		assertSame(Game.state.horses.elementAt(Game.state.factors[1].rank), foal.parent(false));
		assertArrayEquals(mother.pedigree[0], foal.pedigree[2]);
		assertNotNull(foal.name);
		assertFalse(foal.name.startsWith("産駒"));
		// The generated name must fit a width of 12 as nameWidth measures it.
		assertTrue(RanchState.nameWidth(foal.name) <= 12);
	}
}
