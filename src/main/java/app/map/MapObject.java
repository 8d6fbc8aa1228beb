/*
 * Holds one placed object's type, variant, footprint tiles and effect timers, all working against
 * the shared RanchState board, units and view that initAt fetches once. place sets the type and
 * resets the effects. load rebuilds the footprint from a saved head tile and queues occupant
 * indices that relinkOccupants resolves later; save writes the same fields in the same order.
 * advance counts the delay and the timer down and calls activate when the delay runs out.
 * computeValue derives level from the type's total plus neighbour bonuses, and computeStat and
 * computePrice turn level into values whose growth shrinks at each step.
 */
package app.map;

import app.battle.MapChip;
import app.game.BaseScreen;
import app.state.GeometryUtils;
import app.state.RanchState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kairo.android.util.StreamUtil;

/**
 * A placed object occupying a footprint of tiles on the board.
 *
 */
public final class MapObject {
    /**
     * Static, so every object shares the state seen on the first construction.
     */
    private static RanchState ranchState;
    private static MapChip[] enemies;
    /** Number of timed effects that have run out. */
    public static int lostCount = 0;
    /**
     * {x, y, width, height} of the area computeValue scans. It is shared by all objects, so two
     * computations must not run at the same time.
     */
    private static int[] scratchRect = new int[4];

    /** Type of unit */
    public MapChip terrain;
    public int variant;
    /** Delay before the unit starts acting. */
    public int delay;
    public int buildTime;
    /** Corner tile of the footprint with the largest row and column. */
    public Tile anchor;
    /** Footprint tile grid ([row][col]). */
    public Tile[][] footprint;
    /** Attached units; null entries are free. */
    public game.Unit[] occupants;
    /** Value computed by computeValue, including neighbour bonuses. */
    public int level;
    public boolean registered;

    public boolean needsRedraw;
    /** Timed effect, or -1 when none. */
    public int timer;
    /** Ticks elapsed for the timed effect. */
    public int ticks;
    /** Tick limit for the timed effect. */
    public int ticksLimit;
    /** State effect, or -1 when none. */
    public int state;
    public int mode;
    public int hits;
    /** Elapsed count for the state effect. */
    public int elapsed;
    /** Limit for the state effect. */
    public int duration;
    public int total;
    /** Change entries as {key, amount} pairs, sorted by key. */
    public Vector history;

    public MapObject() {
        this.initAt(0, 0);
    }

    public MapObject(int column, int row) {
        this.initAt(column, row);
    }


    /**
     * The first argument picks the column and the second the row. A one-tile footprint is made
     * only when a board exists and neither value is -1.
     */
    private void initAt(int column, int row) {
        // Shared by every unit and set up once, on first use.
        if (ranchState == null) {
            ranchState = RanchState.getInstance();
            enemies = ranchState.enemies;
        }

        // With no board, or with -1 in either value, anchor and footprint stay null until load
        // sets them. The no-argument constructor takes tile [0][0].
        if (ranchState.board != null && column != -1 && row != -1) {
            this.anchor = ranchState.board.tiles[row][column];
            this.footprint = new Tile[][]{{this.anchor}};
        }
    }


    /**
     * Merges value into the entry for key, keeps entries sorted ascending by key, and drops
     * entries that reach zero. With {0,5},{2,3}, calling (1,4) gives {0,5},{1,4},{2,3}; then
     * calling (2,-3) removes the key 2 entry.
     */
    private void addHistory(int key, int value) {
        this.mode = 0;
        if (this.history == null) {
            this.history = new Vector();
        }

        this.total = 0;
        boolean found = false;

        // The first entry with a matching key takes the amount.
        for (int i = 0; i < this.history.size(); i++) {
            int[] entry = (int[]) this.history.elementAt(i);
            if (entry[0] == key) {
                entry[1] += value;
                found = true;
                break;
            }
        }

        if (!found) {
            this.history.addElement(new int[]{key, value});
        }

        // A full bubble sort by key runs on each call, so a newly appended entry moves into its
        // place.
        for (int i = 0; i < this.history.size() - 1; i++) {
            for (int j = this.history.size() - 1; j > i; j--) {
                int[] prev = (int[]) this.history.elementAt(j - 1);
                int[] cur = (int[]) this.history.elementAt(j);
                if (prev[0] > cur[0]) {
                    GeometryUtils.swap(this.history, j, j - 1);
                }
            }
        }

        // Walking backwards keeps removals from shifting entries not yet checked. The loop stops
        // before index 0, so the lowest-key entry stays even at zero.
        for (int i = this.history.size() - 1; i > 0; i--) {
            int[] entry = (int[]) this.history.elementAt(i);
            if (entry[1] == 0) {
                this.history.removeElementAt(i);
            }
        }
    }

    public final void setVariant(int newVariant) {
        // The view refreshes only when the variant really changes on an object with flag 2.
        if (this.variant != newVariant && this.hasFlag(2)) {
            ranchState.view.refresh();
        }

        this.variant = newVariant;
    }

    public final void place(int enemyIndex, int variant) {
        MapChip enemy;
        if (enemyIndex == -1) {
            enemy = null;
        } else {
            enemy = ranchState.enemies[enemyIndex];
        }


        // Nothing happens when type and variant are both unchanged. Otherwise both effects reset
        // to -1 and the board recomputes what can be selected.
        if (enemy != this.terrain || variant != this.variant) {
            // The occupant array is rebuilt only when the type changes, not the variant, so a
            // variant change keeps occupants.
            if (enemy != this.terrain) {
                if (enemy != null && enemy.hasFlag(262144)) {
                    // Flag 262144 gives one occupant slot per point of the type.
                    this.occupants = new game.Unit[enemy.pointCount];
                } else {
                    this.occupants = null;
                }
            }

            this.terrain = enemy;
            this.variant = variant;
            this.timer = -1;
            this.state = -1;
            if (enemy != null) {
                // The new type's turnCounter grows by one each time an object takes it.
                this.terrain.turnCounter++;
            }
            RanchState.markChipSeen(enemy);

            ranchState.board.updateSelectable(this);


            // While the board is loading or autoUpdate is off, no view refresh runs for each
            // object.
            if (!ranchState.board.loading && ranchState.board.autoUpdate) {
                ranchState.view.refresh();
            }
        }
    }


    /**
     * Reads in the order save writes. place runs before the footprint is built and resets timer
     * and state to -1.
     */
    public final void load(InputStream stream, Vector pending) {
        // Read order: type short, variant byte, delay, build time, head column, head row, then one
        // short per occupant when flag 262144 is set.
        short unitIndex = StreamUtil.readShort(stream);
        this.variant = StreamUtil.readByte(stream);
        // The variant is set before place is called, so place acts only when the type differs from
        // the current one.
        this.place(unitIndex, this.variant);
        this.delay = StreamUtil.readShort(stream);
        this.buildTime = StreamUtil.readShort(stream);
        short headX = StreamUtil.readShort(stream);
        short headY = StreamUtil.readShort(stream);
        // The footprint is getOffsetY rows by getOffsetX columns, starting at the saved head tile.
        this.footprint = new Tile[
                this.terrain.getOffsetY(this.variant)
                ][
                this.terrain.getOffsetX(this.variant)
                ];

        for (int i = 0; i < this.footprint.length; i++) {
            for (int j = 0; j < this.footprint[i].length; j++) {
                // Tiles come from [headY + i][headX + j]. save writes the head as
                // footprint[0][0]'s column and then its row, matching headX and headY here.
                this.footprint[i][j] = ranchState.board.tiles[headY + i][headX + j];
                this.footprint[i][j].group = this;
            }
        }

        // The anchor is the tile with the largest row and column; activate and computeValue count
        // back from it.
        this.anchor
                = this.footprint[this.footprint.length - 1][this.footprint[0].length - 1];

        if (this.terrain.hasFlag(262144)) {
            this.occupants = new game.Unit[this.terrain.pointCount];

            for (int i = 0; i < this.occupants.length; i++) {
                short enemyIndex = StreamUtil.readShort(stream);
                // Occupant indices are queued because referenced units may not be loaded yet.
                // relinkOccupants must consume them in the same unit order.
                pending.addElement(new int[]{enemyIndex});
            }
        }

        // updateFirstOrder runs only after every tile has its group set.
        for (int i = 0; i < this.footprint.length; i++) {
            for (int j = 0; j < this.footprint[i].length; j++) {
                this.footprint[i][j].updateFirstOrder();
            }
        }
    }

    public final void save(OutputStream stream) throws IOException {
        StreamUtil.writeShort(stream, this.terrain != null
                ? (short) this.terrain.index : (short) -1);
        StreamUtil.writeByte(stream, (byte) this.variant);
        StreamUtil.writeShort(stream, (short) this.delay);
        StreamUtil.writeShort(stream, (short) this.buildTime);
        StreamUtil.writeShort(stream, (short) this.footprint[0][0].column);
        StreamUtil.writeShort(stream, (short) this.footprint[0][0].row);
        if (this.terrain.hasFlag(262144)) {
            for (int i = 0; i < this.occupants.length; i++) {
                // indexOf gives -1 for an occupant not in the list; relinkOccupants turns -1 back
                // into null.
                StreamUtil.writeShort(stream, (short) ranchState.units.indexOf(this.occupants[i]));
            }
        }
    }

    /**
     * Objects without occupants take no entries from pending.
     */
    public final void relinkOccupants(Vector pending) {
        if (this.occupants != null) {
            for (int i = 0; i < this.occupants.length; i++) {
                int[] entry = (int[]) pending.firstElement();
                this.occupants[i] = null;
                if (entry[0] != -1) {
                    this.occupants[i]
                            = (game.Unit) ranchState.units.elementAt(entry[0]);
                }

                // Exactly one queued entry is taken per occupant slot.
                pending.removeElementAt(0);
            }
        }
    }


    public final void remove(boolean updateHistory) {
        // Clearing registered lets activate add the object to visible again later.
        this.registered = false;
        // Without a board, only the registered flag changes.
        if (ranchState.board != null) {
            ranchState.board.visible.removeElement(this);
            // Value is recomputed only for units in mapObjects.
            if (ranchState.board.mapObjects.indexOf(this) != -1) {
                this.computeValue(updateHistory);
            }
        }
    }

    /** Advances the unit's delay/activation state. Returns true when the unit just became active. */
    public final boolean advance() {
        boolean advanced = false;
        // While flag 524288 is set and stats value 45 is 1, the countdown pauses.
        if (this.delay > 0) {
            if (this.hasFlag(524288)
                    && ranchState.stats.values[45] == 1) {
                return false;
            }

            this.delay--;
            // Returns true only on the tick the delay reaches zero. Effects already past their
            // limit are cleared here.
            if (this.delay <= 0) {
                this.activate();
                if (this.elapsed >= this.duration) {
                    this.state = -1;
                }

                if (this.ticks >= this.ticksLimit) {
                    this.timer = -1;
                }

                // canTrigger(1, state) decides whether the state effect becomes 1 with a 20-tick
                // duration, with elapsed starting again from 0.
                if (RanchState.canTrigger(1, this.state)) {
                    this.state = 1;
                    this.duration = 20;
                    this.elapsed = 0;
                }

                ranchState.board.updateSelectable(this);

                // The first flagged object to activate sets state flag 138 with its type's name;
                // later ones leave it.
                if (this.hasFlag(524288)
                        && !ranchState.hasFlag(138)) {
                    ranchState.setFlag(138, this.terrain.name);
                }

                if (this.hasFlag(524288)) {
                    ranchState.openMenu();
                }

                advanced = true;
            }

            // Runs on every tick of the countdown, including the tick that activated.
            ranchState.board.updateSelectable(this);
        }

        if (this.timer != -1) {
            // Post-increment: with ticks 0 and limit 3 the timer ends on the fourth call, and
            // lostCount grows by one.
            if (this.ticks++ >= this.ticksLimit) {
                this.timer = -1;
                lostCount++;
                ranchState.board.updateSelectable(this);
            }
        }

        return advanced;
    }


    public final int computeValue(boolean updateHistory) {
        MapChip enemy = this.terrain;
        // The old level and stats 1 and 2 are taken before level changes, because getStat derives
        // from level.
        int previousLevel = this.level;
        int previousValue = this.getStat(1);
        int previousStat2 = this.getStat(2);
        // Level starts at the type's total for stat 0. Objects that qualify then add neighbour
        // bonuses to it.
        this.level = enemy.getTotal(0);
        // Bonus-giving units (flag 32768), delayed units and types without hits collect no
        // bonus; their level stays the type's base total.
        if (this.delay <= 0 && !this.hasFlag(32768)
                && this.terrain.hasHits()) {
            byte column = this.anchor.column;
            byte row = this.anchor.row;
            int variant = this.variant;

            Tile[][] boardTiles = ranchState.board.tiles;
            int offsetX = enemy.getOffsetX(variant);
            int offsetY = enemy.getOffsetY(variant);
            // The anchor is the footprint's bottom-right tile, so this gives the top-left: anchor
            // column 6 with width 2 gives 5.
            int coordX = column - (offsetX - 1);
            int coordY = row - (offsetY - 1);
            if (coordX != -1) {
                coordX--;
                coordY--;
                offsetX += 2;
                offsetY += 2;
            }

            // Footprint columns 5..6 have coordX 5; after widening, the scan starts at x 3 and is
            // 6 wide, covering rings at x 3, 4, 7 and 8.
            scratchRect[0] = coordX - 1;
            scratchRect[1] = coordY - 1;
            scratchRect[2] = offsetX + 2;
            scratchRect[3] = offsetY + 2;

            // Bonus-giving units in the two-tile ring around the footprint add part of their
            // value; the share shrinks towards the outer ring and the corners.
            for (int i = 0; i < scratchRect[3]; i++) {
                for (int x = 0; x < scratchRect[2]; x++) {
                    if (1 >= i || i >= scratchRect[3] - 2 || 1 >= x
                            || x >= scratchRect[2] - 2) {
                        int tileX = scratchRect[0] + x;
                        int tileY = scratchRect[1] + i;
                        // The ring can reach past the board edge, so bounds are checked before
                        // indexing.
                        if (ranchState.board.isInBounds(tileX, tileY)
                                && boardTiles[tileY][tileX] != null
                                && !boardTiles[tileY][tileX].isGroupBusy()) {
                            MapChip neighbourType = boardTiles[tileY][tileX].getUnitType();
                            int bonus = 0;
                            if (neighbourType != null && neighbourType.hasFlag(32768)) {
                                bonus = neighbourType.getTotal(0);
                            }

                            if (bonus > 0) {
                                int ring = 0;
                                int width = scratchRect[2];
                                int height = scratchRect[3];
                                if (i == 0 || i == height - 1) {
                                    if (x == 0 || x == width - 1) {
                                        ring = 4;
                                    } else if (x == 1 || x == width - 2) {
                                        ring = 3;
                                    } else {
                                        ring = 2;
                                    }
                                } else if (x == 0 || x == width - 1) {
                                    if (i == 1 || i == height - 2) {
                                        ring = 3;
                                    } else {
                                        ring = 2;
                                    }
                                } else if (i == 1 || i == height - 2) {
                                    if (x == 1 || x == width - 2) {
                                        ring = 1;
                                    } else {
                                        ring = 0;
                                    }
                                } else {
                                    ring = 0;
                                }

                                // Divisors by position: inner-ring edge 1, inner-ring corner 2,
                                // outer edge 4, outer tile next to a corner 8, outer corner 10. A
                                // neighbour total of 40 gives 40, 20, 10, 5 or 4; a total of 9 on
                                // an outer corner gives 0.
                                if (ring == 0) {
                                    bonus /= 1;
                                }
                                else if (ring == 1) {
                                    bonus /= 2;
                                } else if (ring == 2) {
                                    bonus /= 4;
                                } else if (ring == 3) {
                                    bonus /= 8;
                                } else if (ring == 4) {
                                    bonus /= 10;
                                }

                                // Bonuses add up over every neighbour tile found. A neighbour with
                                // several tiles in the ring counts once per tile.
                                this.level += bonus;
                            }
                        }
                    }
                }
            }

            // No history is recorded while previousLevel is 0, so the first computation after
            // placement adds no entry.
            if (updateHistory && previousLevel > 0) {
                // Each difference compares the new value with the one taken on entry.
                int dLevel = this.level - previousLevel;
                int dValue = this.getStat(1) - previousValue;
                int dStat2 = this.getStat(2) - previousStat2;
                if (dLevel != 0) {
                    this.addHistory(0, dLevel);
                }

                if (dValue != 0) {
                    // hitFlags 1 and 2 decide whether changes in those stats are recorded. Stat 2
                    // also needs config value 17 to be 1.
                    if (enemy.hitFlags[1]) {
                        this.addHistory(1, dValue);
                    }
                }

                if (dStat2 != 0) {
                    if (enemy.hitFlags[2]
                            && ranchState.config.values[17] == 1) {
                        // Stat 2 is compared through its formatted, parsed value; the difference
                        // times 100 is stored under key 2.
                        int current = Integer.parseInt(
                                BaseScreen.formatNumber(
                                        "",
                                        this.getStat(2),
                                        false));
                        int previous = Integer.parseInt(
                                BaseScreen.formatNumber(
                                        "",
                                        previousStat2,
                                        false));
                        int change = current - previous;
                        if (change != 0) {
                            this.addHistory(2, change * 100);
                        }
                    }
                }
            }

            return this.level;
        } else {
            return this.level;
        }
    }


    public final void activate() {
        Tile[][] tiles = ranchState.board.tiles;
        MapChip enemy = this.terrain;
        // The delay is cleared first, so isBusy is false while the tiles update.
        this.delay = 0;
        if (enemy != null) {
            int offsetX = enemy.getOffsetX(this.variant);
            int offsetY = enemy.getOffsetY(this.variant);

            // Tiles are filled x columns left and y rows up from the anchor, covering the same
            // area that load walks from the head tile.
            for (int y = 0; y < offsetY; y++) {
                for (int x = 0; x < offsetX; x++) {
                    // Footprint tiles are walked back from the anchor corner; missing ones are created.
                    int tileX = this.anchor.column - x;
                    int tileY = this.anchor.row - y;
                    // Missing footprint tiles are created; existing ones are updated.
                    if (tiles[tileY][tileX] == null) {
                        ranchState.board.placeTile(3, tileX, tileY, true);
                    } else {
                        tiles[tileY][tileX].update();
                    }
                }
            }

            if (!ranchState.board.loading) {
                // registered keeps the unit from being added to visible twice; nothing is
                // queued while loading.
                if (!this.registered) {
                    ranchState.board.visible.addElement(this);
                }

                this.registered = true;
                // needsRedraw is raised on every activation outside loading.
                this.needsRedraw = true;
            }

            if (!ranchState.board.loading && ranchState.board.autoUpdate) {
                ranchState.board.syncDisplay();
            }

            ranchState.board.updateSelectable(this);
        }
    }

        public final boolean hasFlag(
                int flag) {
        // Reads the type's flags, so a null type throws; the object needs a placed type.
        return (this.terrain.flags & flag) != 0;
    }

    /**
     * Offsets from the type are made relative to the anchor tile's pixel position.
     */
    public final float[] getPixelPos(
            int facing,
            int index) {
        float[] result
                = this.terrain.getPoint(facing, index);
        result[0] += this.anchor.pixelX;
        result[1] += this.anchor.pixelY;
        return result;
    }


    /**
     * Releases this unit's tiles and occupants, detaches units that refer to it, removes it from
     * the board lists and clears references.
     */
  public final void destroy() {

    // Units referring to this one are detached before its tiles are destroyed.
    for (int i = 0; i < this.ranchState.units.size(); i++) {
      // The first pass clears baseFrame and resets units whose course or action target is this
      // object. A second pass below clears any housing still pointing here.
      game.Unit unit = (game.Unit) this.ranchState.units.elementAt(i);
      if (unit.baseFrame == this) {
        unit.baseFrame = null;
      }

      if (unit.course == this || unit.actionTarget == this) {
        unit.course = null;
        unit.clearTargets();
        unit.clearCommands();
        unit.setAction(0);
      }
    }

    if (this.occupants != null) {
      for (int i = 0; i < this.occupants.length; i++) {
        if (this.occupants[i] != null && this.occupants[i].housing == this) {
          this.occupants[i].housing = null;
        }

        this.occupants[i] = null;
      }

      this.occupants = null;
    }

    for (int i = 0; i < this.ranchState.units.size(); i++) {
      game.Unit unit = (game.Unit) this.ranchState.units.elementAt(i);
      if (unit.housing == this) {
        unit.housing = null;
      }
    }

    // Every tile is destroyed before any slot is set to null.
    for (int i = 0; i < this.footprint.length; i++) {
      for (int j = 0; j < this.footprint[i].length; j++) {
        this.footprint[i][j].destroy();
      }
    }

    for (int i = 0; i < this.footprint.length; i++) {
      for (int j = 0; j < this.footprint[i].length; j++) {
        this.footprint[i][j] = null;
      }
    }

    this.footprint = null;
    this.anchor = null;
    this.ranchState.board.mapObjects.removeElement(this);
    this.ranchState.board.selectable.removeElement(this);
    // Per-type and per-group lists are left alone during loading; layer not -1 selects the group
    // list.
    if (!this.ranchState.board.loading) {
      // Removing the object from the per-type and per-layer lists needs its type, so terrain is
      // cleared only afterwards.
      this.ranchState.board.objectsByType[this.terrain.index].removeElement(this);
      if (this.terrain.layer != -1) {
        this.ranchState.board.objectsByLayer[this.terrain.layer].removeElement(this);
      }

      this.ranchState.board.clearCache();
    }

    if (!this.ranchState.board.loading && this.ranchState.board.autoUpdate) {
      this.ranchState.board.syncDisplay();
    }

    this.terrain = null;
    this.anchor = null;
    if (this.footprint != null) {
      for (int i = 0; i < this.footprint.length; i++) {
        for (int j = 0; j < this.footprint[i].length; j++) {
          this.footprint[i][j] = null;
        }

        this.footprint[i] = null;
      }

      this.footprint = null;
    }
  }

  public final int[] getBounds(int index) {
    int[] bounds = this.terrain.getScreenPos(index);
    // A null from the type is passed on; otherwise the anchor's pixel position is added to the
    // first two entries.
    if (bounds == null) {
      return null;
    } else {
      bounds[0] += this.anchor.pixelX;
      bounds[1] += this.anchor.pixelY;
      return bounds;
    }
  }

  public final int[] getRegion(int facing, int index) {
    // As in getPixelPos and getTileRange, the anchor's pixel position is added to the first two
    // entries of the array the type returns.
    int[] region = this.terrain.getLabelOffset(facing, index);
    region[0] += this.anchor.pixelX;
    region[1] += this.anchor.pixelY;
    return region;
  }

  public final int getWidth() {
    return this.terrain.rangeX;
  }


  public final int getStat(
      int statIndex) {
      int statBase
          = this.terrain.getBaseStat(statIndex);
    // Base stat plus the growth that computeStat derives from level.
    return statBase + this.computeStat(statIndex);
  }

  public final int[] getTileRange(int facing, int index) {
    int[] range = this.terrain.getDrawPos(facing, index);
    range[0] += this.anchor.pixelX;
    range[1] += this.anchor.pixelY;
    return range;
  }

  /** Growth beyond the type's total is halved in three steps of a quarter of the total each. */
  public final int computeStat(
      int statIndex) {
    // Level 100 on stat 0 with total 40: above 40 it becomes 30 + 40 = 70; above 50 it becomes 10
    // + 50 = 60; 60 is not above 60, so the result is 60 plus the hit count.
    int hitBase = this.terrain.getHitCount(statIndex);
    int maxValue = this.terrain.getTotal(statIndex);

      // Stat 2 scales level by 20 before the steps, then drops to a multiple of 10.
      int multiplier = statIndex == 2 ? 20 : 1;
    int scaled = this.level * multiplier;
    if (maxValue < scaled) {
      scaled = (scaled - maxValue) / 2 + maxValue;
    }

    if (maxValue + maxValue / 4 < scaled) {
      scaled = (scaled - (maxValue + maxValue / 4)) / 2 + (maxValue + maxValue / 4);
    }

    if (maxValue + maxValue / 4 + maxValue / 4 < scaled) {
      scaled = (scaled - (maxValue + maxValue / 4 + maxValue / 4))
          / 2
          + (maxValue + maxValue / 4 + maxValue / 4);
    }

    if (statIndex == 2) {
      return scaled / 10 * 10 + hitBase;
    } else {
      return scaled + hitBase;
    }
  }

  public final boolean isBusy() {
    return this.delay > 0;
  }

  /**
   * No lift while the delay is positive.
   */
  public final int getDrawLift() {
    // statY lifts the drawing only once the delay is over.
    return this.isBusy() ? 0 : this.terrain.statY;
  }

  /**
   * False when there is no delay, timer or state; true otherwise.
   */
  public final boolean isReady() {
    return this.delay <= 0 && this.timer == -1 && this.state == -1
        ? false
        : true;
  }

  public final int getOffsetX() {
    return this.terrain.getOffsetX(this.variant);
  }

  public final int getRows() {
    return this.terrain.getFlags(this.variant);
  }

  /** Growth above 500, 625 and 750 is halved at each step. */
  public final int computePrice() {
    // Level 40 gives 800, then 650 above 500, then 637 above 625 (25 / 2 is 12), and it stays
    // under 750. Rounding down gives 630, plus 500 makes 1130.
    int price = this.level * 20;
    if (500 < price) {
      price -= 500;
      price = price / 2 + 500;
    }

    if (625 < price) {
      price -= 625;
      price = price / 2 + 625;
    }

    if (750 < price) {
      price -= 750;
      price = price / 2 + 750;
    }

      return price / 10 * 10 + 500;
  }

  public final Tile getFrontTile() {
    // Needs a footprint with at least two rows.
    return this.footprint[1][0];
  }
}
