/*
 * Boots the shipped ranch and checks the map through the game state: a hired unit's walk from the
 * gate, a placed facility's footprint and occupant slot, and a save read back after a second boot.
 * Cells are {col, row}, while tiles is indexed [row][col]. Hiring sets jockey 0's phase and waits
 * for unit 0.
 */
package app.game;

import app.map.Tile;
import app.map.TileMap;
import app.state.RanchState;
import game.Unit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

/** The ranch map (app.map) as the game joins it: routes, placed objects and their occupants, save and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

	/** The cell {col, row} under a unit. */
	private static int[] cellOf(Unit u) {
		// The clone gives the caller an array of its own to keep or compare.
		return Game.state.map.getTileIndexAt(u.posX, u.posY).clone();
	}

	/** Hires person 0 (Command HIRE) and returns the unit the ranch spawns for him at the gate. */
	private static Unit hire() {
		RanchState s = Game.state;
		// Phase 2 makes the ranch spawn unit 0; phase 1, set later, removes it.
		s.jockeys[0].setPhase(2);
		Game.until(() -> s.getUnitById(0) != null, 50);
		return s.getUnitById(0);
	}

	/** A hired person walks from the gate, by the route TileMap's search finds, to the jockey lodge (game.Unit.finishAction). */
	@Test
	public void personWalksARouteFoundOnTheShippedMap() throws Exception {
		Game.boot();
		TileMap map = Game.state.map;
		app.map.MapObject lodge = (app.map.MapObject) map.objectsByType[70].firstElement();
		// The goal is the cell beside the lodge's first footprint tile in direction 2.
		int[] p = lodge.footprint[0][0].getAdjacentPosition(2);
		int[] goal = map.getTileIndexAt(p[0], p[1]).clone();
		Unit u = hire();
		// The unit starts at the gate outside the viewport; reaching the lodge brings it inside.
		assertFalse(map.isInViewport(u.getStandingTile()));
		Set<Integer> chips = new HashSet<>();
		Game.until(() -> {
			int[] c = cellOf(u);
			// Records the chip under the unit every frame, so any cell it crossed can be checked
			// afterwards.
			chips.add(map.tiles[c[1]][c[0]].getUnitTypeId());
			return Arrays.equals(goal, c);
		}, 400);
		// Guards game.Unit.findRoute's node point (toScreen): from the tile's left/top the walk ran a
		// column off the route, over the fence (chip 58) beside the gate.
		assertFalse("walked over the fence", chips.contains(58));
		assertTrue(map.isInViewport(u.getStandingTile()));
	}

	/** A placed facility covers its cells back from its corner; a hired person takes its slot, walks in, and frees it when fired. */
	@Test
	public void placedObjectCoversItsFootprintAndTakesAndFreesAnOccupant() throws Exception {
		Game.boot();
		RanchState s = Game.state;
		TileMap map = s.map;
		// as the build mode places it (TileMap.placeTile writes the footprint, battle.md §4 slip 7)
		app.map.MapObject facility = map.placeTile(61, 9, 12, false, 0).getGroup();
		assertTrue(map.objectsByType[61].contains(facility));
		// The anchor at column 9, row 12 is the bottom-right corner: the 2x2 footprint is columns
		// 8-9, rows 11-12, and footprint[r][c] is tiles[11+r][8+c].
		assertSame(map.tiles[12][9], facility.anchor);
		assertEquals(2, facility.footprint.length);
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 2; c++) {
				Tile t = map.tiles[11 + r][8 + c];
				assertSame(t, facility.footprint[r][c]);
				assertSame(facility, t.getGroup());
				assertEquals(61, t.getUnitTypeId());
			}
		}
		// The cell right of the anchor, column 10, stays free.
		assertNull(map.tiles[12][10].getGroup());

		Unit u = hire();
		Game.until(() -> facility.occupants[0] == u, 20);
		assertSame(facility, u.housing);
		// Allows up to 600 frames for the unit to stand on a facility cell with no commands left.
		Game.until(() -> facility == map.tiles[cellOf(u)[1]][cellOf(u)[0]].getGroup() && u.commandQueue.size() == 0, 600);

		s.jockeys[0].setPhase(1);
		Game.until(() -> !s.units.contains(u), 20);
		assertNull(facility.occupants[0]);
	}

	/** A tile's saved and derived values: its own chip and turn, the chip shown, its object, orders and move scores. */
	private static String tiles() throws Exception {
		StringBuilder b = new StringBuilder();
		TileMap map = Game.state.map;
		for (Tile[] row : map.tiles) {
			for (Tile t : row) {
				// Null tiles print as '-'; orders is private and read through field.
				b.append(t == null ? "-" : t.getUnitTypeFor(false).index + "/" + t.getLevel() + "/" + t.getUnitTypeId()
						+ "/" + map.mapObjects.indexOf(t.getGroup()) + Arrays.deepToString((short[][]) Game.field(t, "orders"))
						+ Arrays.deepToString(t.scores)).append(' ');
			}
			b.append('\n');
		}
		return b.toString();
	}

	/** A unit's saved fields, with its facility as an index of the map's objects. */
	private static String unit(Unit u) {
		StringBuilder b = new StringBuilder(u.kind + " " + u.recordId + " " + u.unitKind + " " + u.posX + "," + u.posY
				+ " " + u.direction + " " + u.action + " " + u.flags + " " + u.housingSlot + " "
				+ Game.state.map.mapObjects.indexOf(u.housing) + " " + Game.state.map.mapObjects.indexOf(u.actionTarget));
		for (Object o : u.commandQueue) {
			b.append(' ').append(Arrays.toString((int[]) o));
		}
		return b.toString();
	}

	/** Job 15 on the map: the tiles, placed objects and units that saveGame writes are read back equal at the next start. */
	@Test
	public void unitAndMapReadBackEqual() throws Exception {
		Game.boot();
		RanchState s = Game.state;
		app.map.MapObject facility = s.map.placeTile(61, 9, 12, false, 0).getGroup();
		// a cell paved as the build mode paves it: the ground it covers kept as an order beneath
		Tile road = s.map.tiles[12][10];
		// The cell's ground is pushed as an order before chip 65 covers it, so the save must keep
		// both.
		road.insertOrder(road.getUnitTypeId(), road.getLevel());
		s.map.placeTile(65, 10, 12, false);
		Unit u = hire();
		// The save is taken once the unit holds slot 0 and its posX is negative.
		Game.until(() -> facility.occupants[0] == u && u.posX < 0, 100);
		assertTrue(s.saveGame(false));
		String tiles = tiles(), unit = unit(u);
		int n = s.units.size();

		// The second boot in the same test reads back what saveGame wrote; fresh resets only the
		// singletons and statics.
		Game.boot();
		s = Game.state;
		assertEquals(tiles, tiles());
		assertEquals(n, s.units.size());
		Unit read = s.getUnitById(0);
		assertEquals(unit, unit(read));
		// The housing link is rebuilt both ways: the object's slot 0 holds the unit that was read.
		assertSame(read, read.housing.occupants[0]);
	}
}
