/*
 * Saves through the game's own month turn, then restarts with Game.boot on the same files dir. The
 * first test marks values it can recognize and sets the clock ten seconds short of 86400 so the
 * month advances and game.dat appears. It then compares every array of both records after the
 * restart. The second test grows and names a foal, forces a month turn, and checks horse and unit
 * counts and the foal's fields after reloading.
 */
package app.game;

import app.battle.Racehorse;
import app.state.RanchState;

import java.io.File;

import kairo.android.ui.IApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** Job 15: the game and system records are saved, and the next start carries on from them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

	/**
	 * The month's turn writes game.dat; a new start in the same files reads both records back
	 * equal (the boot count in the system record one lower) and the bought horse is still owned.
	 */
	@Test
	public void nextStartCarriesOnFromTheSavedRecords() throws Exception {
		Game.boot();
		File game = new File(IApplication.getContext().getFilesDir(), "game.dat");
		// The first boot writes no game.dat, so its presence later proves the month turn saved.
		assertFalse(game.exists());
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		horse.setState(2);
		Game.state.vars.longs[0] = 1234567;
		Game.state.saveData.values[17] = 1;
		int[] v = Game.state.vars.values;
		v[2] = 3;
		// With v[3] set ten short of 86400, a few frames roll the clock over, and the wait below
		// looks for v[1] reaching 1.
		v[3] = 86400 - 10;
		Game.until(() -> v[1] == 1, 5);
		assertTrue(game.exists());
		// References to the old records are kept because the second boot replaces them in
		// Game.state.
		RanchState.Record saved = Game.state.vars, system = Game.state.saveData;
		int[] systemValues = system.values.clone();
		// The reloaded system record's index 5 is expected to be one below the value held now;
		// every other element must match.
		systemValues[5]--;

		Game.boot();
		RanchState.Record read = Game.state.vars;
		assertArrayEquals(saved.values, read.values);
		assertArrayEquals(saved.longs, read.longs);
		assertArrayEquals(saved.texts, read.texts);
		assertArrayEquals(systemValues, Game.state.saveData.values);
		assertArrayEquals(system.longs, Game.state.saveData.longs);
		assertArrayEquals(system.texts, Game.state.saveData.texts);
		assertArrayEquals(system.flags, Game.state.saveData.flags);
		assertEquals(2, ((Racehorse) Game.state.horses.elementAt(5)).state);
	}
	/**
	 * A foal bred on the ranch that has grown up is saved without the foal's parent block, and
	 * the next start reads it back and the records after it in step.
	 */
	@Test
	public void grownFoalIsReadBack() throws Exception {
		Game.boot();
		Racehorse foal = Game.grownFoal();
		Game.pick("決定");
		assertFalse(foal.isFoal);
		int[] v = Game.state.vars.values;
		// The month is captured so the wait is for any change rather than a particular month.
		int month = v[1];
		v[2] = 3;
		v[3] = 86400 - 10;
		Game.until(() -> v[1] != month, 5);
		// Counts are taken after the save so the reload can be compared against them.
		int horses = Game.state.horses.size(), units = Game.state.units.size();

		Game.boot();
		assertEquals(horses, Game.state.horses.size());
		assertEquals(units, Game.state.units.size());
		// The foal was appended, so it reads back as the last horse.
		Racehorse read = (Racehorse) Game.state.horses.lastElement();
		assertEquals(foal.name, read.name);
		assertEquals(2, read.state);
		assertFalse(read.isFoal);
	}
}
