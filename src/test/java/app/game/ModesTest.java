/*
 * Drives build, pave, demolish, relocate and expansion as a player would: menu and build open a
 * mode, select moves the cursor vars 4 and 5 to a cell's screen point and presses select, and
 * refusal closes a refusal window and checks the ranch is back. Each test then checks funds and
 * the chips on the map. A facility is placed by its bottom-right cell and covers the cells up and
 * left of it, so a 2x2 stable at (8,11) covers columns 7-8, rows 10-11.
 */
package app.game;

import app.map.TileMap;
import app.state.RanchState;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

/**
 * The ranch's build modes as the player drives them: the menu's entries, then the cursor put on a
 * cell and select pressed. The start map's land is columns 7-13, rows 7-12, walled by chip 58; the
 * stable (64) stands on columns 8-9, rows 8-9, the jockey lodge (70) on columns 11-12, rows 7-8.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModesTest {

	/** Opens the menu and picks its entry at the given row. */
	private static void menu(int row) {
		Game.key(KEYCODE_MENU, 1);
		Game.key(KEYCODE_DPAD_DOWN, row);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		// the ranch takes keys again from the frame after the window has gone
		Game.frame();
	}

	/** Picks chip from the menu's build list. */
	private static void build(int chip) throws Exception {
		menu(0);
		Vector codes = (Vector) Game.field(Game.current(), "codes");
		int row = 0;
		// Scans for the entry whose second value is the chip; a chip not in the list runs past the
		// end and elementAt throws.
		while (((int[]) codes.elementAt(row))[1] != chip) {
			row++;
		}
		Game.key(KEYCODE_DPAD_DOWN, row);
		Game.key(KEYCODE_DPAD_CENTER, 1);
		// One more frame, as in menu, before the ranch takes the cursor.
		Game.frame();
	}

	/** Puts the cursor on the cell and presses select. */
	private static void select(int col, int row) {
		// Vars 4 and 5 hold the cursor as a screen point, so the cell is converted through
		// toScreen first.
		int[] p = RanchState.toScreen(col, row);
		Game.state.vars.values[4] = p[0];
		Game.state.vars.values[5] = p[1];
		Game.key(KEYCODE_DPAD_CENTER, 1);
	}

	private static int chipAt(int col, int row) {
		return Game.state.map.tiles[row][col].getUnitTypeId();
	}

	private static long funds() {
		return Game.state.vars.longs[0];
	}

	/** The message the refused tap shows; back closes it and the mode goes on. */
	private static String refusal(GameScreen ranch) {
		assertTrue(Game.current() instanceof Command);
		String text = ((Command) Game.current()).text;
		Game.key(KEYCODE_BACK, 1);
		// The extra frame lets the ranch take keys again after the window goes.
		Game.frame();
		assertSame(ranch, Game.current());
		return text;
	}

	/**
	 * Build (mode 1): each placement rule refuses with its reason and charges nothing (outside the
	 * land 2, on a facility 3, across the wall 4), as does a price above the funds; a free place
	 * takes the facility at its price; a chip of limited stock goes from the list once its last
	 * one stands, and the ranch leaves the mode.
	 */
	@Test
	public void buildRefusesEachRuleAndShortFundsThenPlacesAtItsPrice() throws Exception {
		GameScreen ranch = Game.boot();
		build(64);
		assertEquals(1, ranch.mode);
		select(3, 3);
		assertEquals("そこにはまだ建てられません", refusal(ranch));
		// A stable anchored at (9,10) would cover columns 8-9, rows 9-10, overlapping the stable
		// on row 9.
		select(9, 10);
		assertEquals("施設と重なっています", refusal(ranch));
		// At (7,7) the footprint reaches column 6 and row 6, the wall's line.
		select(7, 7);
		assertEquals("壁と重なっています", refusal(ranch));
		// One short of the stable's price of 200000.
		Game.state.vars.longs[0] = 199999;
		select(8, 11);
		assertEquals("資金が足りません", refusal(ranch));
		assertEquals(199999L, funds());
		// Chip 3 still under the cell shows nothing was placed.
		assertEquals(3, chipAt(8, 11));
		Game.state.vars.longs[0] = 500000;
		select(8, 11);
		assertEquals(300000L, funds());
		// Placed at (8,11), the stable covers (7,10), its top-left cell; 500000 - 200000 = 300000.
		assertEquals(64, chipAt(7, 10));
		assertEquals(2, Game.state.map.objectsByType[64].size());
		Game.key(KEYCODE_BACK, 1);
		assertEquals(0, ranch.mode);

		// enemies[91].turn counts the chip's stock: one left, then 0 after placing.
		assertEquals(1, Game.state.enemies[91].turn);
		build(91);
		select(13, 12);
		assertEquals(91, chipAt(13, 12));
		assertEquals(0, Game.state.enemies[91].turn);
		// Placing the last one ends the mode at once, with no back key.
		assertEquals(0, ranch.mode);
		menu(0);
		Vector codes = (Vector) Game.field(Game.current(), "codes");
		for (int i = 0; i < codes.size(); i++) {
			assertNotEquals(91, ((int[]) codes.elementAt(i))[1]);
		}
	}

	/**
	 * Pave (mode 2): a line from its first cell to the cursor costs the chip's price for each cell
	 * that it lays; the stable's two cells in the line are left and not charged.
	 */
	@Test
	public void aPavedLineCostsThePriceOfTheCellsItLays() throws Exception {
		GameScreen ranch = Game.boot();
		build(66);
		assertEquals(2, ranch.mode);
		select(7, 9);
		// The line from (7,9) to (11,9) spans five cells; the stable holds two, so three are laid
		// at 1000 each.
		select(11, 9);
		assertEquals(500000L - 3 * 1000, funds());
		for (int col : new int[] {7, 10, 11}) {
			assertEquals(66, chipAt(col, 9));
		}
		assertEquals(64, chipAt(8, 9));
		assertEquals(64, chipAt(9, 9));
	}

	/**
	 * Demolish (mode 3): one facility gives back its removal price (chips.txt col 36, half the
	 * build price); a line of one laid type goes whole and gives back the price of each cell.
	 */
	@Test
	public void demolitionRefundsOneFacilityAndEachCellOfALine() throws Exception {
		GameScreen ranch = Game.boot();
		build(66);
		// Seven cells, columns 7-13 on row 10, are laid for 7000.
		select(7, 10);
		select(13, 10);
		Game.key(KEYCODE_BACK, 1);
		assertEquals(500000L - 7 * 1000, funds());
		menu(1);
		assertEquals(3, ranch.mode);
		select(9, 9);
		// Selecting any stable cell removes the whole stable for 100000.
		assertEquals(500000L - 7 * 1000 + 100000, funds());
		assertEquals(0, Game.state.map.objectsByType[64].size());
		select(8, 10);
		// Selecting from column 8 to column 12 inside the laid line removes those five cells for
		// 500 each, 2500; the cells at columns 7 and 13 stay.
		select(12, 10);
		assertEquals(500000L - 7 * 1000 + 100000 + 5 * 500, funds());
		for (int col = 8; col <= 12; col++) {
			assertNotEquals(66, chipAt(col, 10));
		}
		assertEquals(66, chipAt(7, 10));
		assertEquals(66, chipAt(13, 10));
	}

	/**
	 * Relocate (mode 4): key 9 turns nothing while no facility is picked up; with less than 5000
	 * the facility is not picked up; with it, the stable moves to the free place for 5000 and
	 * leaves its old cells.
	 */
	@Test
	public void relocationCosts5000() throws Exception {
		GameScreen ranch = Game.boot();
		menu(2);
		assertEquals(4, ranch.mode);
		// Nothing is held, so key 9 opens no window and the ranch stays current.
		Game.key(KEYCODE_9, 1);
		assertSame(ranch, Game.current());
		Game.state.vars.longs[0] = 4999;
		select(9, 9);
		// With less than 5000 the pick-up is refused and nothing is held.
		assertEquals("資金が足りません", refusal(ranch));
		Game.state.vars.longs[0] = 500000;
		select(9, 9);
		// Dropped with its corner at (13,10), the stable covers columns 12-13, rows 9-10.
		select(13, 10);
		assertEquals(495000L, funds());
		assertEquals(64, chipAt(12, 9));
		assertEquals(64, chipAt(13, 10));
		assertNotEquals(64, chipAt(8, 8));
		assertEquals(1, Game.state.map.objectsByType[64].size());
	}

	/**
	 * Rotation (modes 1 and 4): key 9 turns the turf course (1x2, chips.txt col 14's turns) while
	 * it is placed, so it stands on two columns and one row; picked up (5000 at hand), turned back
	 * and put on its own cell, it turns in place for no charge (the 5000 is charged for a move).
	 */
	@Test
	public void rotationTurnsTheFootprintInModes1And4() throws Exception {
		GameScreen ranch = Game.boot();
		build(53);
		// Turned before placing: at (10,11) it covers columns 9-10 of row 11 instead of column 10,
		// rows 10-11.
		Game.key(KEYCODE_9, 1);
		select(10, 11);
		// The course's price is 400000, taken from the 500000 start.
		assertEquals(100000L, funds());
		assertEquals(53, chipAt(9, 11));
		assertNotEquals(53, chipAt(10, 10));
		Game.key(KEYCODE_BACK, 1);
		menu(2);
		select(10, 11);
		// Picked up at its corner, turned back and put down on the same cell, it stands on column
		// 10, rows 10-11, and the funds stay at 100000.
		Game.key(KEYCODE_9, 1);
		select(10, 11);
		assertEquals(4, ranch.mode);
		assertEquals(100000L, funds());
		assertEquals(53, chipAt(10, 10));
		assertNotEquals(53, chipAt(9, 11));
	}

	/**
	 * Expansion (mode 8): each expansion adds the next strip of land (rows 5-6 over columns 7-13,
	 * then columns 5-6), moves the wall out to its edge and costs nothing.
	 */
	@Test
	public void expansionAddsTheNextStripOfLand() throws Exception {
		GameScreen ranch = Game.boot();
		TileMap map = Game.state.map;
		for (int step = 0; step < 2; step++) {
			menu(3);
			assertEquals(8, ranch.mode);
			// Mode 8 ends by itself within 60 frames, with no key needed.
			Game.until(() -> ranch.mode == 0, 60);
		}
		assertEquals(500000L, funds());
		// Two strips are added, rows 5-6 first and then columns 5-6, so the land's first row and
		// first column both become 5.
		assertEquals(5, map.minRow);
		assertEquals(5, map.minCol);
		// The wall moves out to row 4 and column 4; its old cells (8,6) and (6,8) are now land.
		assertEquals(58, chipAt(8, 4));
		assertEquals(58, chipAt(4, 8));
		assertNotEquals(58, chipAt(8, 6));
		assertNotEquals(58, chipAt(6, 8));
	}
}
