/*
 * Keeps one map cell's chip state in step with its neighbours and with the object placed on it.
 * setGroup appends the cell's own chip to the order list when that chip has flag 4, then resets
 * the chip to index 3. destroy later places orders[0] back through the tile map and calls update.
 * update re-derives joined directions here and around, registers nearby objects and rebuilds
 * neighbour links. All tiles share one RanchState and static scratch buffers, so a returned
 * position array is overwritten by the next call on any tile, and link rebuilding must not
 * overlap.
 */
package app.map;

import app.battle.MapChip;
import app.state.RanchState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kairo.android.util.StreamUtil;

/**
 * A map cell with its own type and direction, an optional MapObject whose terrain overrides that type,
 * a stack of orders, and links to adjacent tiles.
 */
public final class Tile
{
  /**
   * The cell's own chip; while a group is set, getUnitTypeFor(true) and hasFlags read
   * group.terrain instead.
   */
  private MapChip type;
  /**
   * Serves as the level in getLevel only while no group is set; otherwise the group's variant is
   * the level.
   */
  private int direction;
  public int alpha;
  /**
   * Each entry is a {chip index, variant} pair; null and an empty array both count as no orders.
   * The array is rebuilt on every insert, append or removal, and orders[0] is the entry destroy
   * places back.
   */
  private short[][] orders;
  public MapObject group;
  /**
   * Cached by updateFirstOrder from the first order whose chip is not plain ground, with
   * unitVariant holding that order's variant; -1 means no such order.
   */
  public short unitId;
  public short unitVariant;
  public int pixelX;
  public int pixelY;
  /**
   * Stored as bytes, so a column or row above 127 wraps negative when cast.
   */
  public byte column;
  public byte row;
  public boolean marked;
  /**
   * Set while a tile sits in the static scratch lists during refreshNeighborLinks, so it is
   * gathered only once; cleared again when copied into neighbors.
   */
  public boolean queued;
  private int[] scratch = new int[2];
  /**
   * Two rows of one entry per direction: row 0 is -2 for no cell, -1 for blocked and 10 for
   * passable, and row 1 holds the cost times ten.
   */
  public short[][] scores;
  /**
   * Shared by all tiles and returned directly by getAdjacentPosition, so a caller must copy the
   * values before the next call on any tile.
   */
  private static int[] resultBuffer = new int[2];
  private static int[] offsetBuffer = new int[2];
  /**
   * Two lists of up to 32 gathered tiles, one per neighborOffsets group; a 33rd tile in one group
   * would index past the end.
   */
  private static Tile[][] scratchTiles = new Tile[2][32];
  private static int[] scratchCounts = new int[2];
  /**
   * Group 0 holds the left and upper offsets, group 1 the right and lower ones; from (5, 5), group
   * 0 checks (4, 5) and (5, 4).
   */
  private static final int[][][] neighborOffsets = { { { -1, 0 }, { 0, -1 } }, { { 1, 0 }, { 0, 1 } } };
  /**
   * Indexed like neighborOffsets; the entries are ungrouped tiles or group anchors, never other
   * footprint cells.
   */
  public Tile[][] neighbors;
  /**
   * Fetched from RanchState.getInstance() by the first tile constructed and shared by every tile
   * after it.
   */
  private static RanchState helper;

  public Tile() {
    initPosition(0, 0); } 
  public Tile(int column, int row) {
    initPosition(column, row);
  }
  private int orderCount() {
    return this.orders == null ? 0 : this.orders.length;
  }

  /**
   * Open-side bitmask grid of the effective chip at the current level, indexed by row offset and
   * then column offset within a footprint.
   */
  private int[][] getCollisionMap() {
    return getUnitTypeFor(true).pathsA[getLevel()];
  }

  public static void clearStaticCache() {
  }

  public static int[][] getNoCollision() {
    return null;
  }


  /**
   * Gathers the four orthogonal neighbours of (x, y) into scratchTiles, with left and up going to
   * list 0 and right and down to list 1. Each bound is checked against the row actually indexed,
   * so rows may differ in length. A grouped tile is replaced by its anchor, so a multi-cell object
   * lands once however many footprint cells touch it.
   */
  private void collectReachable(int x, int y, Tile[][] tiles)
  {
    int i = 0;
    while (i < neighborOffsets.length) {
      int j = 0;
      while (j < neighborOffsets[i].length) {
        int nx = neighborOffsets[i][j][0] + x;
        int ny = neighborOffsets[i][j][1] + y;
        if ((ny >= 0) && (tiles.length > ny) && (nx >= 0) && 
          (tiles[ny].length > nx)) {
          Tile tile = tiles[ny][nx];
          if (tile != null) {
            if (tile.group != null) {
              tile = tile.group.anchor;
            }
            // Skipping this tile keeps a footprint from linking to itself, because its other cells
            // resolve to this anchor; queued stops a tile touched by two footprint cells from
            // being added twice.
            if ((this != tile) && (!tile.queued)) {
              scratchTiles[i][scratchCounts[i]] = tile;
              scratchCounts[i] += 1;
              tile.queued = true;
            }
          }
        }
        j++;
      }
      i++;
    }
  }

  /**
   * Puts a new tile in a neutral state: fully opaque, no cached unit, empty neighbour lists, and
   * every score -1 until computeMoveScores runs.
   */
  private void initPosition(int column, int row) {
    if (helper == null)
      helper = RanchState.getInstance();
    this.column = (byte)column;
    this.row = (byte)row;
    this.pixelX = RanchState.tilePixelX(column, row);
    this.pixelY = RanchState.tilePixelY(column, row);
    this.alpha = 255;
    this.unitId = -1;
    this.unitVariant = 0;
    this.neighbors = new Tile[2][0];
    this.scores = new short[2][4];
    for (int i = 0; i < this.scores.length; i++)
      for (int j = 0; j < this.scores[i].length; j++)
        this.scores[i][j] = -1;
  }

  /**
   * Rejects a busy group or a chip not wanted at this level. dx and dy are the cell's offset from
   * footprint[0][0], or (0, 0) when ungrouped. With getOffsetX 3 and getOffsetY 2, width and
   * height are both 2, so (1, 0) is rejected while (1, 1) and (0, 0) go on to the pathsC lookup.
   */
  public final boolean isPathClear()
  {
    if (isGroupBusy()) {
      return false;
    }
    MapChip enemy = getUnitTypeFor(true);
    int level = getLevel();
    if (!enemy.isWanted(level))
    {
      return false;
    }

    int dx;
    int dy;
    if (group != null) {
      dx = this.column - group.footprint[0][0].column;
      dy = this.row - group.footprint[0][0].row;
    } else {
      dx = dy = 0;
    }
    int width = enemy.getOffsetX(level) - 1;
    int height = enemy.getOffsetY(level);

    // cells off the left, right and bottom edges of the footprint are never clear
    if ((dx > 0) && (dx < width) && (dy < height - 1))
      return false;

    // With no pathsC grid for this level, every surviving cell is clear; otherwise only cells
    // marked 1 are.
    if (enemy.pathsC[level] == null)
      return true;
    if (enemy.pathsC[level][dy][dx] == 1) {
      return true;
    }
    return false;
  }

  public final boolean isUnitTypeOpen()
  {
    return 
      getUnitTypeFor(true).canRecruit();
  }
  public final boolean hasSpecialFlag() {
    return hasFlags(256);
  }

  public final int getPixelX() {
    return this.pixelX;
  }
  public final int getPixelY() {
    return this.pixelY;
  }

  /**
   * A grouped cell reports its group's getRows value; otherwise the chip's flags for the current
   * direction.
   */
  public final int getShapeBits() {
    return this.group != null ? this.group.getRows() : this.type.getFlags(this.direction);
  }
  public final boolean isSlotAvailable() {
    return canPerform(0);
  }

  public final MapChip getUnitType() {
    return getUnitTypeFor(true);
  }

  /**
   * With false, returns the cell's own chip even while a group covers it; with true, group.terrain
   * wins whenever a group is set.
   */
  public final MapChip getUnitTypeFor(boolean useGroup) {
    return (useGroup) && (this.group != null) ? this.group.terrain : this.type;
  }

  /**
   * A grouped cell forwards the direction to its group's setVariant and leaves its own direction
   * unchanged. An ungrouped cell refreshes the display only when the direction really changes and
   * its chip has flag 2.
   */
  public final void setDirection(int direction) {
    if (this.group != null) {
      this.group.setVariant(direction);
    } else {
      if ((this.direction != direction) && (hasFlags(2)))
        helper.display.refresh();
      this.direction = direction;
    } }

  /**
   * A type index of -1 selects chip 3. Nothing changes when chip and direction already match.
   * Otherwise the fields always change, but the refresh is skipped while the map is loading or
   * auto-update is off.
   */
  public final void setUnitTypeAndDirection(int typeIndex, int direction) {
    int i = typeIndex == -1 ? 3 : typeIndex;
    MapChip enemy = helper.enemies[i];
    if ((enemy != this.type) || (direction != this.direction)) {
      this.type = enemy;
      this.direction = direction;
      if ((helper.tileMap.loading) || (!helper.tileMap.autoUpdate)) return;
      helper.display.refresh();
    }
  }

  /**
   * A null unit only clears the link, with no refresh. Otherwise a flag-4 chip is appended to the
   * orders before the reset to chip 3 overwrites type, and the display is then refreshed.
   */
  public final void setGroup(MapObject unit) {
    this.group = unit;
    if (this.group != null) {
      if ((this.type != null) && (this.type.hasFlag(4)))
      {
        addOrder(this.type.index, this.direction);
      }

      setUnitTypeAndDirection(-1, 0);
      helper.display.refresh();
    }
  }

  /**
   * Reads what writeState writes: a short chip index, a byte direction, a byte order count, then
   * that many short index and byte variant pairs. direction is assigned first, so only a chip
   * change can trigger a refresh. The count is a signed byte, so a written count above 127 reads
   * back negative and no orders are read.
   */
  public final void readState(InputStream stream) {
    short typeIndex = StreamUtil.readShort(stream);
    this.direction = StreamUtil.readByte(stream);
    setUnitTypeAndDirection(typeIndex, this.direction);
    this.orders = null;
    byte count = StreamUtil.readByte(stream);
    for (int i = 0; i < count; i++)
      addOrder(StreamUtil.readShort(stream), StreamUtil.readByte(stream));
  }

  public final void writeState(OutputStream stream)
    throws IOException
  {
    // A missing chip is written as -1, which readState maps to chip 3.
    StreamUtil.writeShort(stream, this.type != null ? (short)this.type.index : -1);
    StreamUtil.writeByte(stream, (byte)this.direction);
    StreamUtil.writeByte(stream, (byte)orderCount());
    for (int i = 0; i < orderCount(); i++) {
      short[] order = this.orders[i];
      StreamUtil.writeShort(stream, order[0]);
      // The variant is narrowed to a byte here, matching the byte readState reads.
      StreamUtil.writeByte(stream, (byte)order[1]);
    }
  }

  public final int getUnitTypeId() {
    MapChip enemy = getUnitTypeFor(true);
    return enemy != null ? enemy.index : -1;
  }

  /**
   * Copies the orders into a Vector, puts the new pair at the front and rebuilds the array, so the
   * new pair becomes orders[0], the one destroy places back.
   */
  public final void insertOrder(int typeIndex, int variant)
  {
    Vector vector = new Vector();
    if (this.orders != null)
      for (int i = 0; i < this.orders.length; i++) {
        vector.addElement(this.orders[i]);
      }
    vector.insertElementAt(new short[] { (short)typeIndex, (short)variant }, 0);
    this.orders = new short[vector.size()][];
    for (int j = 0; j < this.orders.length; j++) {
      this.orders[j] = ((short[])vector.elementAt(j));
    }
    updateFirstOrder();
  }

  /**
   * True when the effective chip has any bit of mask set; false when there is no chip.
   */
  public final boolean hasFlags(int mask)
  {
    MapChip enemy = getUnitTypeFor(true);

    if (this.group != null)
      enemy = this.group.terrain;
    return (enemy != null) && ((enemy.flags & mask) != 0);
  }

  public final int getUnitSize()
  {
    MapChip enemy = getUnitTypeFor(true);
    return enemy != null ? enemy.height : -1;
  }

  /**
   * Uses the same copy-and-rebuild as insertOrder but appends, so the existing orders[0] keeps its
   * place.
   */
  public final void addOrder(int typeIndex, int variant)
  {
    Vector vector = new Vector();
    if (this.orders != null)
      for (int i = 0; i < this.orders.length; i++) {
        vector.addElement(this.orders[i]);
      }
    vector.addElement(new short[] { 
      (short)typeIndex, (short)variant });
    this.orders = new short[vector.size()][];
    for (int j = 0; j < this.orders.length; j++) {
      this.orders[j] = ((short[])vector.elementAt(j));
    }
    updateFirstOrder();
  }

  /**
   * Starts from this cell's screen position: side 0 subtracts 11 from y, side 2 adds 11, side 3
   * subtracts 22 from x, side 1 adds 22, and any other side leaves it unchanged. For (100, 50),
   * side 3 gives (78, 50).
   */
  public final int[] getAdjacentPosition(int side)
  {
    int[] offsets = getTileOffsets();
    resultBuffer[0] = offsets[0];
    resultBuffer[1] = offsets[1];
    if (side == 0)
      resultBuffer[1] -= 11;
    else if (side == 2)
      resultBuffer[1] += 11;
    else if (side == 3)
      resultBuffer[0] -= 22;
    else if (side == 1)
      resultBuffer[0] += 22;
    return resultBuffer;
  }

  public final MapObject getGroup()
  {
    return this.group;
  }

  /**
   * Compares against orders[0] only; false when there are no orders.
   */
  public final boolean isFirstOrder(int typeIndex)
  {
    return (orderCount() != 0) && (typeIndex == this.orders[0][0]);
  }

  public final int getLevel()
  {
    return this.group != null ? this.group.variant : this.direction;
  }

  /**
   * Shifts pixelY by offset, multiplies by 100 and subtracts 10; pixelY 40 with offset 5 gives
   * 4490.
   */
  public final int getScaledY(int offset)
  {
    return (this.pixelY + offset) * 100 - 10;
  }

  /**
   * Re-derives this cell's joined direction, then its cached unit's, then those of nearby cells.
   * Outside loading it also refreshes the drawn area, registers nearby objects and rebuilds
   * neighbour links. Returns at once when there is no effective chip.
   */
  public final void update()
  {
    int roll = 0;

    MapChip enemy = getUnitTypeFor(true);
    if (enemy == null)
      return;
    // A flag-64 chip takes its direction from the surrounding cells; a -1 result falls back to
    // helper.max of the chip's startDir and 0. With flag 8 the result goes through group.place
    // instead of this cell.
    if (hasFlags(64)) {
      roll = helper.tileMap.computeJoinedDirection(this.column, this.row, getUnitTypeId(), getLevel());
      if (roll == -1)
        roll = helper.max(enemy.startDir, 0);
      if (hasFlags(8))
        this.group.place(enemy.index, roll);
      else
        setUnitTypeAndDirection(enemy.index, roll);
    }
    // The cached unit gets the same treatment, but only on a path-clear cell, and only its variant
    // changes.
    if ((isPathClear()) && (this.unitId != -1) && 
      (helper.enemies[this.unitId].hasFlag(64))) {
      roll = helper.tileMap.computeJoinedDirection(this.column, this.row, this.unitId, this.unitVariant);
      if (roll == -1)
        this.unitVariant = ((short)helper.max(
          helper.enemies[this.unitId].startDir, 0));
      else
        this.unitVariant = ((short)roll);
    }
    applyNeighborEffects();
    if (!helper.tileMap.loading) {
      helper.tileMap.refreshArea(this.column, this.row, 1, 1);
      Tile[][] tiles = helper.tileMap.tiles;
      // Each object with a cell within two columns and two rows is added to the visible list once;
      // registered stops repeat additions on later updates.
      for (int j = -2; j <= 2; j++) {
        for (int k = -2; k <= 2; k++) {
          int x = this.column + k;
          int y = this.row + j;
          if ((y < 0) || (tiles.length <= y) || (x < 0) || 
            (tiles[y].length <= x)) continue;
          Tile tile = tiles[y][x];
          if (tile == null)
            continue;
          MapObject unit = tile.group;
          if (unit != null) {
            if (!unit.registered)
              helper.tileMap.visible.addElement(unit);
            unit.registered = true;
          }
        }
      }
    }
    if (!helper.tileMap.loading)
      refreshNeighbors();
  }

  /**
   * Returns false while the game is not running or the cell has no group. inPhase holds at hour 4
   * or from 19 through 21. Chips 61 and 64 follow inPhase only when the requested slot is
   * occupied, otherwise false; chip 70 also needs level 0. For the listed chips, 12 <= hour
   * excludes hour 4, so hour 20 gives true and hour 4 false. Every other chip gives false.
   */
  public final boolean canPerform(int slot) {
    MapChip enemy = getUnitTypeFor(true);
    if (!helper.isRunning()) {
      return false;
    }
    MapObject unit = this.group;

    if (unit == null) {
      return false;
    }

    int phase = helper.currentHour();
    boolean inPhase = ((4 <= phase) && (phase <= 4)) || (
      (19 <= phase) && (phase < 22));

    if (enemy.index == 61) {
      if ((unit.occupants != null) && (slot < unit.occupants.length) && (unit.occupants[slot] != null))
        return inPhase;
    }
    else if (enemy.index == 64) {
      if ((unit.occupants != null) && (slot < unit.occupants.length) && (unit.occupants[slot] != null))
        return inPhase;
    }
    else if (enemy.index == 70) {
      return (getLevel() == 0) && (inPhase);
    }
    if (enemy.index == 80) return (12 <= helper.currentHour()) && (inPhase);
    if (enemy.index == 81) return (12 <= helper.currentHour()) && (inPhase);
    if (enemy.index == 69) return (12 <= helper.currentHour()) && (inPhase);
    if (enemy.index == 82) return (12 <= helper.currentHour()) && (inPhase);
    if (enemy.index == 83) return (12 <= helper.currentHour()) && (inPhase);
    if (enemy.index == 89) return (12 <= helper.currentHour()) && (inPhase);
    if (enemy.index == 87) return (12 <= helper.currentHour()) && (inPhase);
    if (enemy.index == 90) return (12 <= helper.currentHour()) && (inPhase);
    if (enemy.index == 94) return (12 <= helper.currentHour()) && (inPhase);

    return false;
  }

  /**
   * For each RanchState.NEIGHBOR_OFFSETS cell inside the map and viewport, repeats update's fixes
   * with the same startDir fallback: a flag-64 chip gets a fresh joined direction, and a
   * path-clear cell a fresh unit variant. Unlike update, the chip result always goes through
   * setUnitTypeAndDirection, even on grouped cells.
   */
  public final void applyNeighborEffects()
  {
    TileMap tileMap = helper.tileMap;
    Tile[][] tiles = tileMap.tiles;
    int[][] offsets = RanchState.NEIGHBOR_OFFSETS;
    for (int i = 0; i < offsets.length; i++) {
      int x = offsets[i][0] + this.column;
      int y = offsets[i][1] + this.row;
      if ((tileMap.isInBounds(x, y)) && (tileMap.isInViewport(x, y))) {
        Tile tile = tiles[y][x];
        if (tile == null)
          continue;
        MapChip enemy = tile.getUnitTypeFor(true);
        if (tile.hasFlags(64)) {
          int roll = tileMap.computeJoinedDirection(x, y, enemy.index, tile.getLevel());
          if (roll == -1)
            roll = helper.max(enemy.startDir, 0);
          tile.setUnitTypeAndDirection(enemy.index, roll);
        }
        if ((tile.isPathClear()) && (tile.unitId != -1) && 
          (helper.enemies[tile.unitId].hasFlag(64))) {
          int roll = tileMap.computeJoinedDirection(x, y, tile.unitId, tile.unitVariant);
          if (roll == -1)
            roll = helper.max(helper.enemies[tile.unitId].startDir, 0);
          tile.unitVariant = ((short)roll);
        }
      }
    }
  }

  /**
   * The first pass refreshes the old neighbours, then this tile rebuilds its own lists, and the
   * second pass refreshes the new ones. Tiles that stopped touching this one and tiles that
   * started touching it both see the change.
   */
  public final void refreshNeighbors()
  {
    for (int i = 0; i < this.neighbors.length; i++) {
      for (int j = 0; j < this.neighbors[i].length; j++) {
        if (this.neighbors[i][j] == null)
          continue;
        this.neighbors[i][j].refreshNeighborLinks();
      }
    }

    refreshNeighborLinks();

    for (int i = 0; i < this.neighbors.length; i++) {
      for (int j = 0; j < this.neighbors[i].length; j++) {
        if (this.neighbors[i][j] == null)
          continue;
        this.neighbors[i][j].refreshNeighborLinks();
      }
    }
  }

  /**
   * The chip is read before group is cleared, so a grouped cell tests its group's terrain for flag
   * 4096. With stored orders, orders[0] is placed back through the tile map and then dropped; with
   * none, the cell returns to chip 3 with direction 0.
   */
  public final void destroy()
  {
    MapChip enemy = getUnitTypeFor(true);
    if ((helper.tileMap.autoRefresh) && (enemy != null) && (enemy.hasFlag(4096)))
      helper.markDirtyAt(this.pixelX, this.pixelY);
    this.group = null;
    if (orderCount() > 0) {
      short[] order = this.orders[0];
      helper.tileMap.placeTile(order[0], this.column, this.row, true, order[1]);
      removeFirstOrder();
    } else {
      setUnitTypeAndDirection(3, 0);
    }
    update();
  }

  public final int getRange() {
    // Group width when grouped, else the chip's range, and 0 with neither.
    return this.group != null ? this.group.getWidth() : 
      this.type != null ? this.type.range : 0;
  }
  public final boolean isGroupBusy() {
    return this.group != null ? this.group.isBusy() : false;
  }

  public final int[] getTileOffsets() {
    return RanchState.toScreen(this.column, this.row);
  }
  public final int[] getCenterOffset() {
    return getAdjacentPosition(2);
  }

  /**
   * Picks side 3 on the map's minimum column, side 1 on its minimum row, and side 2 elsewhere; a
   * cell on both minimums gets side 1 because the row test runs last.
   */
  public final int[] getDefaultOffset() {
    int i = this.column == helper.tileMap.boundsMinX ? 3 : 2;
    i = this.row == helper.tileMap.boundsMinY ? 1 : i;
    return getAdjacentPosition(i);
  }

  /**
   * Uses its own buffer, so a position from getAdjacentPosition stays valid; from (x, y) it gives
   * (x + 4, y + 9).
   */
  public final int[] getLabelPosition() {
    int[] position = getAdjacentPosition(2);
    // Side 2 already added 11 to y, so subtracting 2 leaves the net +9.
    offsetBuffer[0] = (position[0] + 4);
    offsetBuffer[1] = (position[1] - 2);
    return offsetBuffer;
  }

  /**
   * A busy group draws with no lift; otherwise the effective chip's statY is used.
   */
  public final int getDrawLift() {
    if (!isGroupBusy()) {
      return getUnitTypeFor(true).statY;
    }
    return 0;
  }

  public final boolean isPlainGround() {
    return (this.group == null) && (this.type.isDefaultGround());
  }

  public final Tile getGroupLeader()
  {
    return this.group != null ? this.group.anchor : this;
  }

  /**
   * unitId takes the first order whose type is not the plain ground; with none it stays -1 and variant 0.
   */
  public final void updateFirstOrder()
  {
    // Each stored chip index is looked up in helper.enemies, so it must be a valid index there.
    this.unitId = -1;
    this.unitVariant = 0;
    for (int i = 0; i < orderCount(); i++) {
      short[] order = this.orders[i];
      if (!helper.enemies[order[0]].isDefaultGround()) {
        this.unitId = order[0];
        this.unitVariant = order[1];
        break;
      }
    }
  }

  /**
   * At least one order must exist, because removeElementAt(0) throws on an empty Vector; destroy
   * checks orderCount first.
   */
  public final void removeFirstOrder() {
    Vector vector = new Vector();
    if (this.orders != null)
      for (int i = 0; i < this.orders.length; i++) {
        vector.addElement(this.orders[i]);
      }
    vector.removeElementAt(0);
    this.orders = new short[vector.size()][];
    for (int j = 0; j < this.orders.length; j++) {
      this.orders[j] = ((short[])vector.elementAt(j));
    }
    updateFirstOrder();
  }

  /**
   * True for every footprint cell except the group's anchor.
   */
  public final boolean isSecondary()
  {
    return (this.group != null) && (this.group.anchor != this);
  }

  /**
   * A secondary cell empties its lists, so links live only on anchors and ungrouped cells.
   * Otherwise the counts are reset, neighbours are gathered from every other footprint cell and
   * then this one, and each list is copied out, reallocated only when its size changed. Clearing
   * queued during the copy is needed, or later gathers would skip those tiles.
   */
  public final void refreshNeighborLinks()
  {
    if (isSecondary()) {
      for (int i = 0; i < this.neighbors.length; i++)
        if (this.neighbors[i].length > 0) {
          this.neighbors[i] = new Tile[0];
        }
    } else {
      Tile[][] tiles = helper.tileMap.tiles;
      for (int i = 0; i < scratchCounts.length; i++) {
        scratchCounts[i] = 0;
      }
      MapObject unit = this.group;
      if (unit != null) {
        for (int j = 0; j < unit.footprint.length; j++) {
          for (int k = 0; k < unit.footprint[j].length; k++) {
            Tile tile = unit.footprint[j][k];
            if ((tile != null) && (tile != this))
            {
              collectReachable(tile.column, tile.row, tiles);
            }
          }
        }
      }
      collectReachable(this.column, this.row, tiles);
      for (int i = 0; i < this.neighbors.length; i++) {
        if (scratchCounts[i] != this.neighbors[i].length) {
          this.neighbors[i] = new Tile[scratchCounts[i]];
        }
        for (int j = 0; j < this.neighbors[i].length; j++) {
          this.neighbors[i][j] = scratchTiles[i][j];
          this.neighbors[i][j].queued = false;
        }
      }
    }
  }

  /**
   * Bit dir of a mask allows leaving a cell that way, and bit opp + 4 allows entering from the
   * opposite side, so moving in direction 0 needs bit 6 (64) on the neighbour. A grouped cell
   * reads its mask at its offset from footprint[0][0] and adds the anchor's unit mask when the
   * anchor is path-clear; the neighbour adds its own unit's mask.
   */
  public final void computeMoveScores()
  {
    if (this.scores.length == 0)
      return;
    // Any exception, such as one from a null chip, ends the loop silently and leaves later
    // directions with their previous scores.
    try
    {
      Tile[][] tiles = helper.tileMap.tiles;
      MapObject unit = this.group;
      int[][] collision = getCollisionMap();
      int open = collision[0][0];    // exits allowed bitmask

      if (unit != null) {
        Tile anchor = unit.footprint[0][0];
        int ty = this.row - anchor.row;
        int tx = this.column - anchor.column;
        open = collision[ty][tx];

        if (anchor.isPathClear() && anchor.unitId != -1) {
          int[][][] paths = helper.enemies[anchor.unitId].pathsA;
          open |= paths[anchor.unitVariant][0][0];
        }
      }

      MapChip ownType = getUnitTypeFor(true);

      for (int dir = 0; dir < RanchState.NEIGHBOR_OFFSETS.length; dir++) {
        int nx = this.column + RanchState.NEIGHBOR_OFFSETS[dir][0];
        int ny = this.row    + RanchState.NEIGHBOR_OFFSETS[dir][1];

        this.scores[0][dir] = -2;
        this.scores[1][dir] = -2;

        if (ny < 0 || tiles.length <= ny || nx < 0 || tiles[ny].length <= nx)
          continue;

        Tile neighbor = tiles[ny][nx];
        if (neighbor == null) continue;

        MapChip neighborType = neighbor.getUnitTypeFor(true);

        // A blocked exit costs this chip's baseY times ten, and a blocked entry the neighbour
        // chip's baseY times ten; row 0 stays -1 for both.
        this.scores[0][dir] = -1;
        this.scores[1][dir] = -1;

        int score = ownType.baseY;

        if ((1 << dir & open) == 0) {
          this.scores[1][dir] = (short)(score * 10);
          continue;
        }

        MapObject nUnit = neighbor.group;
        score = neighborType.baseY;

        int nOpen = 0;
        int[][] nCollision = neighbor.getCollisionMap();
        nOpen = nCollision[0][0];

        if (nUnit != null) {
          Tile nAnchor = nUnit.footprint[0][0];
          int nty = neighbor.row    - nAnchor.row;
          int ntx = neighbor.column - nAnchor.column;
          nOpen = nCollision[nty][ntx];
        }

        if (neighbor.isPathClear() && neighbor.unitId != -1) {
          int[][][] npaths = helper.enemies[neighbor.unitId].pathsA;
          nOpen |= npaths[neighbor.unitVariant][0][0];
        }

        // the neighbour must also allow entry from the opposite side
        int opp = (dir + 2) % 4;
        if ((nOpen & 1 << opp + 4) == 0) {
          this.scores[1][dir] = (short)(score * 10);
          continue;
        }

        // A passable move costs ten times the larger of the neighbour unit's baseX and the
        // neighbour chip's baseX, the unit counting as -1 when absent or not path-clear; unit 3
        // and chip 5 give 50.
        score = neighbor.isPathClear() && neighbor.unitId != -1 ? helper.enemies[neighbor.unitId].baseX : -1;

        score = score < neighborType.baseX ? neighborType.baseX : score;
        this.scores[0][dir] = 10;
        this.scores[1][dir] = (short)(score * 10);
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Equals getScaledY(15); pixelY 40 gives 5490.
   */
  public final int getScreenYOffset()
  {
    return (this.pixelY + 15) * 100 - 10;
  }
}
