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
		assertFalse(game.exists());
		Racehorse horse = (Racehorse) Game.state.horses.elementAt(5);
		horse.setState(2);
		Game.state.vars.longs[0] = 1234567;
		Game.state.saveData.values[17] = 1;
		int[] v = Game.state.vars.values;
		v[2] = 3;
		v[3] = 86400 - 10;
		Game.until(() -> v[1] == 1, 5);
		assertTrue(game.exists());
		RanchState.Record saved = Game.state.vars, system = Game.state.saveData;
		int[] systemValues = system.values.clone();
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
}
