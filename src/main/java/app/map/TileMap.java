/*
 * Keeps a grid of Tile cells indexed [row][column] for a map drawn in isometric screen space. It
 * places and removes single-cell tiles and multi-cell MapObject footprints, and keeps several
 * derived indexes in step with them: screen-space buckets, per-type and per-layer object lists,
 * the selectable list, and a play area marked by type-58 tiles. A map is built either from layout
 * bytes (parseTiles then loadFromBytes, which ends in rebuildIndex) or from a saved state through
 * load and save, which use the same field order. Path queries share one SearchNode grid and a
 * 256-slot circular queue: a best-first search that can retry with relaxed passability, and a
 * ring-by-ring flood. While loading is set, placement skips bucket and list upkeep so that
 * rebuildIndex can redo them later.
 */
package app.map;

import app.battle.MapChip;
import app.state.GeometryUtils;
import app.state.RanchState;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kairo.android.i.l;

public final class TileMap {

   public static final int[][] STEP_OFFSETS = new int[][] { {0, 4, 4, 4}, {0, 9, 2, 5}, {0, 6, 8, 10}, {0, 1, 7, 3}};
   // Half the length of a tile edge (30 x 15 half-diagonals)
   public static final int HALF_EDGE_LENGTH = (int)((float)Math.sqrt(1125.0) / 2.0);
   /**
    * Scratch side flags for computeJoinedDirection; being static, they are shared by every
    * instance and overwritten on each call.
    */
   private static boolean[] dirFlags = new boolean[4];
   /**
    * Static result buffers of findNearestTiles, reallocated only when the portal count changes;
    * the array returned there is this same buffer.
    */
   private static Tile[] cachedTiles = new Tile[0];
   private static int[] cachedDistances = new int[0];

   /**
    * One list per type index (256 lists), holding map objects whose terrain type has that index;
    * rebuilt by rebuildObjectLists and appended to by placeTile.
    */
   public Vector[] objectsByType;
   /**
    * One list per layer (64 lists), filled the same way from the terrain type's layer;
    * findNearestTiles reads layer 3.
    */
   public Vector[] objectsByLayer;
   /**
    * Portal cells as {column, row} pairs, in the row-major order parseTiles met them.
    */
   public int[][] portals;
   public int[] home;
   /**
    * Passed to MapObject.load for each object read by load, then handed to every object's
    * relinkOccupants in resetCache.
    */
   public Vector pendingOccupants;
   /**
    * Nonzero only during the retry in runSearchWithFallback, where it lets runSearch step through
    * slots whose scores[0] entry is negative.
    */
   public int pathMode;
   /**
    * While true, placeTile and removeTile skip bucket upkeep and display refresh, and
    * rebuildObjectLists does nothing.
    */
   public boolean loading = false;
   public Tile[][] tiles;
   /**
    * When false, placeTile and removeTile leave the screen buckets untouched even outside loading.
    */
   public boolean autoUpdate = true;
   /**
    * Inclusive play-area limits set by computeBounds from marker tiles; isInViewport tests against
    * them.
    */
   public int minCol;
   public int minRow;
   public int maxCol;
   public int maxRow;
   public Vector mapObjects;
   /** mapObjects under the names game.Unit reads; set with it. */
   public Vector structures, buildings;
   /**
    * Grid index limits set by computeViewBounds, which always makes them span the whole grid.
    */
   public int boundsMinX;
   public int boundsMinY;
   public int boundsMaxX;
   public int boundsMaxY;
   /**
    * Objects whose isReady is true, kept in step by updateSelectable and rebuilt by rebuildIndex.
    */
   public Vector selectable;
   public Vector visible;
   /**
    * Screen rectangle as left, top, width and height covering the whole grid plus margins, copied
    * from viewBounds.
    */
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   /**
    * Screen-space index: buckets[by][bx] lists every tile whose drawn box overlaps the 60 by 45
    * pixel cell at that offset from origin, so one tile can sit in several buckets.
    */
   public Vector[][] buckets;
   /**
    * Screen extent of the grid as {left, top, right, bottom}, set in rebuildIndex; bucket
    * coordinates are taken relative to its first two values.
    */
   public int[] origin;
   public boolean autoRefresh = true;
   /**
    * One node per cell, shared by runSearch and search and reused while the grid size is
    * unchanged, so a returned grid is overwritten by the next search.
    */
   private SearchNode[][] searchGrid;
   /**
    * Circular queue: queueHead is the oldest slot and queueSize the count in use, with positions
    * wrapping modulo queue.length.
    */
   private SearchNode[] queue = new SearchNode[256];
   private int queueHead;
   private int queueSize;
   /**
    * Scratch arrays reused across calls; tileBounds returns tileBox and getTileIndex returns
    * tileIndex, so a caller must read them before the next call.
    */
   private int[] viewBounds = new int[4];
   private int[] searchResult = new int[2];
   private int[] tileIndex = new int[2];
   private int[] tileBox = new int[4];
   private int[] scratchPair = new int[2];
   private RanchState game = RanchState.getInstance();
   /**
    * Entries are {Integer key, source array, returned copy}; getFlaggedObjects fills and reads
    * them.
    */
   private Vector cachedArrays = new Vector();

   public static int identity(final int v) {
      return v;
   }

   // Best-first search from the start cell towards the target; the reached target cell is written to result
   private SearchNode[][] runSearch(final int startCol, final int startRow, final int targetCol, final int targetRow, final int preferredDirection, final int[] result) {
      final Tile[][] tiles = this.tiles;
      final int w = this.getWidth();
      final int h = this.tiles.length;
      if (this.searchGrid == null || this.searchGrid.length != h || this.searchGrid[0].length != w) {
         this.searchGrid = new SearchNode[h][w];
      }

      final SearchNode[][] grid = this.searchGrid;
      if (grid[0][0] == null) {
         for(int y = 0; y < h; ++y) {
            for(int x = 0; x < w; ++x) {
               grid[y][x] = new SearchNode(x, y);
            }
         }
      }

      int y;
      int x;
      // Every node is reset: prevColumn -1 means no predecessor, and a MAX_VALUE cost or estimate
      // means unreached. State bits used below are 1 popped, 2 queued, 4 target and 8 target
      // reached.
      for(y = 0; y < h; ++y) {
         for(x = 0; x < w; ++x) {
            grid[y][x].prevColumn = -1;
            grid[y][x].estimate = Integer.MAX_VALUE;
            grid[y][x].cost = Integer.MAX_VALUE;
            grid[y][x].state = 0;
         }
      }

      // The target is flagged with bit 4, so the search ends when the target is taken off the
      // queue rather than when it is first reached.
      grid[targetRow][targetCol].state |= 4;
      grid[startRow][startCol].cost = 0;
      grid[startRow][startCol].estimate = 0;
      this.queueHead = 0;
      this.queue[this.queueHead] = grid[startRow][startCol];
      this.queueSize = 1;

      SearchNode found = null;
      int stepCost;
      while(this.queueSize > 0) {
         // The queue stays sorted by estimate, so the head holds the lowest cost plus heuristic;
         // popping clears bit 2 and sets bit 1.
         SearchNode minNode = this.queue[this.queueHead];
         this.queueHead = (this.queueHead + 1) % this.queue.length;
         --this.queueSize;
         minNode.state &= -3;
         minNode.state |= 1;
         if (minNode.cost == Integer.MAX_VALUE) {
            break;
         }

         if ((minNode.state & 4) != 0) {
            found = minNode;
            break;
         }

         // A move along slot NEIGHBOR_SLOTS[i] needs the current tile to exist and its scores[1]
         // entry for that slot to be non-negative, and that entry is the step cost. Its scores[0]
         // entry must also be non-negative unless pathMode is set.
         for(int i = 0; i < RanchState.NEIGHBOR_OFFSETS.length; ++i) {
            Tile cur = tiles[minNode.row][minNode.column];
            if (cur != null && (cur.scores[0][RanchState.NEIGHBOR_SLOTS[i]] >= 0 || this.pathMode != 0) && (stepCost = cur.scores[1][RanchState.NEIGHBOR_SLOTS[i]]) >= 0) {
               x = minNode.column + RanchState.NEIGHBOR_OFFSETS[i][0];
               y = minNode.row + RanchState.NEIGHBOR_OFFSETS[i][1];
               // Turning costs one extra. A step whose direction differs from the previous step
               // adds 1, and at the start any slot other than preferredDirection adds 1 unless
               // that is -1. Example: stepping (3,3) to (4,3) then to (4,4) pays scores[1] plus 1
               // on the second step.
               if (minNode.prevColumn != -1) {
                  if (x - minNode.column != minNode.column - minNode.prevColumn || y - minNode.row != minNode.row - minNode.prevRow) {
                     ++stepCost;
                  }
               } else if (preferredDirection != -1 && RanchState.NEIGHBOR_SLOTS[i] != preferredDirection) {
                  ++stepCost;
               }

               stepCost += minNode.cost;
               // The heuristic is Manhattan distance times 30, or 0 when targetCol is -1. Example:
               // neighbour (5,3) with target (2,7) gives (3+4)*30 = 210.
               int estimate = 0;
               int tmp;
               if (targetCol != -1) {
                  tmp = x - targetCol;
                  int xDist = tmp < 0 ? -tmp : tmp;
                  tmp = y - targetRow;
                  int yDist = tmp < 0 ? -tmp : tmp;
                  estimate = (xDist + yDist) * 10 * 3;
               }

               SearchNode neighbor = grid[y][x];
               // The test uses <=, so an equal-cost route also replaces the predecessor. Popped
               // nodes are not excluded, so a cheaper route puts a node back on the queue.
               if (stepCost + estimate <= neighbor.estimate) {
                  neighbor.prevColumn = minNode.column;
                  neighbor.prevRow = minNode.row;
                  neighbor.cost = stepCost;
                  neighbor.estimate = stepCost + estimate;
                  int j;
                  // A node not yet queued is inserted from the tail, shifting entries with a
                  // larger estimate back one slot. It lands after the last entry with an estimate
                  // less than or equal to its own, so equal estimates stay first in, first out.
                  if ((neighbor.state & 2) == 0) {
                     for(j = this.queueSize - 1; j >= 0; --j) {
                        SearchNode queued = this.queue[(this.queueHead + j) % this.queue.length];
                        if (neighbor.estimate >= queued.estimate) {
                           break;
                        }

                        this.queue[(this.queueHead + j + 1) % this.queue.length] = queued;
                     }

                     this.queue[(j + this.queueHead + 1) % this.queue.length] = neighbor;
                     ++this.queueSize;
                     neighbor.state |= 2;
                  } else {
                     for(j = 0; j < this.queueSize; ++j) {
                        SearchNode queued = this.queue[(this.queueHead + j) % this.queue.length];
                        if (neighbor.estimate <= queued.estimate) {
                           break;
                        }
                     }

                     for(tmp = j; tmp < this.queueSize && neighbor != this.queue[(this.queueHead + tmp) % this.queue.length]; ++tmp) {
                     }

                     --tmp;

                     while(tmp >= j) {
                        this.queue[(this.queueHead + tmp + 1) % this.queue.length] = this.queue[(this.queueHead + tmp) % this.queue.length];
                        --tmp;
                     }

                     this.queue[(j + this.queueHead) % this.queue.length] = neighbor;
                  }
               }
            }
         }
      }

      // result holds {-1,-1} unless the target was dequeued. Following prevColumn and prevRow back
      // from the found node until prevColumn is -1 gives the route in reverse.
      result[1] = -1;
      result[0] = -1;
      if (found != null) {
         found.state |= 8;
         result[0] = found.column;
         result[1] = found.row;
      }

      return grid;
   }

   /**
    * Runs the search once as normal. If a target was given and not reached, it runs again with
    * pathMode 1, which drops the scores[0] test. The finally block restores pathMode to 0 even
    * when the search throws, so later searches start strict again.
    */
   private SearchNode[][] runSearchWithFallback(final int startCol, final int startRow, final int targetCol, final int targetRow, final int preferredDirection) {
      final int[] result = this.searchResult;

      try {
         SearchNode[][] grid = this.runSearch(startCol, startRow, targetCol, targetRow, preferredDirection, result);
         if (targetCol != -1 && targetRow != -1 && result[0] == -1) {
            this.pathMode = 1;
            grid = this.runSearch(startCol, startRow, targetCol, targetRow, preferredDirection, result);
         }

         return grid;
      } finally {
         this.pathMode = 0;
      }
   }

   /**
    * Adds the tile to every bucket in its tileBounds box; a null box leaves the tile out of the
    * index.
    */
   private void addToBuckets(Tile tile) {
      int[] box = this.tileBounds(tile);
      if (box != null) {
         for(int x = 0; x < box[2]; ++x) {
            for(int y = 0; y < box[3]; ++y) {
               this.buckets[box[1] + y][box[0] + x].addElement(tile);
            }
         }
      }

   }

   /**
    * Removal recomputes the same box, so it must run while the tile is still in the state it had
    * when added; placeTile and removeTile therefore call it before changing a tile.
    */
   private void removeFromBuckets(Tile tile) {
      int[] box = this.tileBounds(tile);
      if (box != null) {
         for(int x = 0; x < box[2]; ++x) {
            for(int y = 0; y < box[3]; ++y) {
               this.buckets[box[1] + y][box[0] + x].removeElement(tile);
            }
         }
      }

   }

   /**
    * Returns {bucket column, bucket row, columns, rows} in the shared tileBox, or null for a null
    * tile or when no box applies (no overlay unit and a secondary tile). The box starts as the
    * overlay unit's frame box. For a busy group it is replaced by sheet entry 57's box stretched
    * 30 pixels upward; otherwise it is merged with the tile type's box.
    */
   private int[] tileBounds(Tile tile) {
      int[] result = null;
      if (tile != null) {
         MapChip enemy = tile.getUnitType();
         boolean groupBusy = tile.isGroupBusy();
         short[] box = null;
         if (!groupBusy && tile.unitId != -1) {
            box = this.game.enemies[tile.unitId].getFrame().getBox(tile.unitVariant);
         }

         if (groupBusy) {
            box = this.game.sheets.entries[57].getBox(0);
            box[1] = (short)(box[1] - 30);
            box[3] = (short)(box[3] + 30);
         } else if (!tile.isSecondary()) {
            box = this.game.mergeBoxes(box, enemy.getFrame().getBox(tile.getLevel()));
         }

         // The box (x, y, w, h) is relative to the tile's pixel position. It is grown to cover
         // 0..60 by 0..29, turned into a width and height, moved to screen space relative to
         // origin, split into 60 by 45 cells and clamped to the grid. Example: box
         // {-10,-50,80,70}, tile at (300,200), origin (100,50) give left 190, top 100, width 80
         // and height 79, so columns 3 to 4 and rows 2 to 3, which is {3,2,2,2}.
         if (box != null) {
            int nx = box[0];
            int ny = box[1];
            int extentX = box[0] + box[2];
            int extentY = box[1] + box[3];
            if (nx > 0) {
               nx = 0;
            }

            if (ny > 0) {
               ny = 0;
            }

            if (extentX < 60) {
               extentX = 60;
            }

            if (extentY < 29) {
               extentY = 29;
            }

            extentX -= nx;
            extentY -= ny;
            nx += tile.getPixelX();
            ny += tile.getPixelY();
            nx -= this.origin[0];
            ny -= this.origin[1];
            int minX = RanchState.clamp(nx / 60, 0, this.buckets[0].length - 1);
            int minY = RanchState.clamp(ny / 45, 0, this.buckets.length - 1);
            int maxX = RanchState.clamp((nx + extentX - 1) / 60, 0, this.buckets[0].length - 1);
            int maxY = RanchState.clamp((ny + extentY - 1) / 45, 0, this.buckets.length - 1);
            this.tileBox[0] = minX;
            this.tileBox[1] = minY;
            this.tileBox[2] = RanchState.max(maxX - minX + 1, 1);
            this.tileBox[3] = RanchState.max(maxY - minY + 1, 1);
            result = this.tileBox;
         }
      }

      return result;
   }

   public static void clearStatics() {
   }

   /**
    * Order matters. origin is needed by fillBuckets, bounds by the direction pass, and buckets
    * are filled last so tileBounds sees the final unit variants.
    */
   private void rebuildIndex() {
      this.visible = new Vector();
      int w = this.getWidth();
      int h = this.tiles.length;
      this.origin = new int[4];
      // Screen extent from toScreen of corner cells: x from cells (0,h-1) and (w-1,0), y from
      // (0,0) and (w-1,h-1), each moved by 30 or 15 pixels. fillBuckets sizes the bucket grid from
      // this.
      this.origin[0] = this.game.toScreen(0, h - 1)[0] - 30;
      this.origin[1] = this.game.toScreen(0, 0)[1] - 15;
      this.origin[2] = this.game.toScreen(w - 1, 0)[0] - 30;
      this.origin[3] = this.game.toScreen(w - 1, h - 1)[1] + 15;
      this.computeBounds();
      this.computeAllMoveScores();
      this.refreshAllNeighborLinks();
      this.rebuildObjectLists();
      this.computeViewBounds();

      int i;
      // Tiles inside the play area whose unit type has flag 64 get their variant from the
      // joined-side rule; a -1 result falls back to the type's startDir, floored at 0. This must
      // follow computeBounds, because isInViewport reads its limits.
      for(int y = 0; y < this.tiles.length; ++y) {
         for(int x = 0; x < this.tiles[y].length; ++x) {
            Tile tile = this.tiles[y][x];
            if (tile != null && tile.unitId != -1 && this.game.enemies[tile.unitId].hasFlag(64) && this.isInViewport(tile.column, tile.row)) {
               MapChip enemy = this.game.enemies[tile.unitId];
               i = this.computeJoinedDirection(x, y, tile.unitId, tile.unitVariant);
               if (i == -1) {
                  tile.unitVariant = (short)RanchState.max(enemy.startDir, 0);
               } else {
                  tile.unitVariant = (short)i;
               }
            }
         }
      }

      // Every object is removed with remove(true), and its timer and state are set to -1, before
      // the selectable list is rebuilt from isReady.
      for(i = 0; i < this.mapObjects.size(); ++i) {
         MapObject unit = (MapObject)this.mapObjects.elementAt(i);
         unit.remove(true);
         unit.timer = -1;
         unit.state = -1;
      }

      this.selectable = new Vector();

      for(i = 0; i < this.mapObjects.size(); ++i) {
         MapObject unit = (MapObject)this.mapObjects.elementAt(i);
         if (unit.isReady()) {
            this.selectable.addElement(unit);
         }
      }

      this.fillBuckets();
      this.game.renderer.refresh();
   }

   /**
    * Scans for marker tiles of type 58. Level 4 sets minCol one past its column, level 3 sets
    * minRow one past its row, level 2 sets maxCol one before its column and level 0 sets maxRow
    * one before its row. The max scans start from the found minimums, a limit with no marker keeps
    * its previous value, and cells must not be null. Example: a level-4 marker in column 2 gives
    * minCol 3.
    */
   private void computeBounds() {
      int w = this.getWidth();
      int h = this.tiles.length;

      int y;
      int x;
      scanMinCol:
      for(x = 0; x < w; ++x) {
         for(y = 0; y < h; ++y) {
            if (this.tiles[y][x].getUnitTypeId() == 58 && this.tiles[y][x].getLevel() == 4) {
               this.minCol = x + 1;
               break scanMinCol;
            }
         }
      }

      scanMinRow:
      for(y = 0; y < h; ++y) {
         for(x = 0; x < w; ++x) {
            if (this.tiles[y][x].getUnitTypeId() == 58 && this.tiles[y][x].getLevel() == 3) {
               this.minRow = y + 1;
               break scanMinRow;
            }
         }
      }

      scanMaxCol:
      for(x = this.minCol; x < w; ++x) {
         for(y = this.minRow; y < h; ++y) {
            if (this.tiles[y][x].getUnitTypeId() == 58 && this.tiles[y][x].getLevel() == 2) {
               this.maxCol = x - 1;
               break scanMaxCol;
            }
         }
      }

      for(y = this.minRow; y < h; ++y) {
         for(x = this.minCol; x < w; ++x) {
            if (this.tiles[y][x].getUnitTypeId() == 58 && this.tiles[y][x].getLevel() == 0) {
               this.maxRow = y - 1;
               return;
            }
         }
      }

   }

   /**
    * Skipped while loading. Groups units by their type's group (256 lists) and by layer (64 lists),
    * reusing existing vectors.
    */
   private void rebuildObjectLists() {
      if (!this.loading) {
         if (this.objectsByType == null) {
            this.objectsByType = new Vector[256];
         }

         int i;
         for(i = 0; i < this.objectsByType.length; ++i) {
            if (this.objectsByType[i] == null) {
               this.objectsByType[i] = new Vector();
            } else {
               this.objectsByType[i].removeAllElements();
            }
         }

         // Objects whose type index is -1 join no type list, and a layer of -1 likewise joins no
         // layer list below.
         for(i = 0; i < this.mapObjects.size(); ++i) {
            MapObject unit = (MapObject)this.mapObjects.elementAt(i);
            MapChip enemy = unit.terrain;
            if (enemy.index != -1) {
               this.objectsByType[enemy.index].addElement(unit);
            }
         }

         if (this.objectsByLayer == null) {
            this.objectsByLayer = new Vector[64];
         }

         for(i = 0; i < this.objectsByLayer.length; ++i) {
            if (this.objectsByLayer[i] == null) {
               this.objectsByLayer[i] = new Vector();
            } else {
               this.objectsByLayer[i].removeAllElements();
            }
         }

         for(i = 0; i < this.mapObjects.size(); ++i) {
            MapObject unit = (MapObject)this.mapObjects.elementAt(i);
            MapChip enemy = unit.terrain;
            if (enemy.layer != -1) {
               this.objectsByLayer[enemy.layer].addElement(unit);
            }
         }

         this.cachedArrays.removeAllElements();
      }

   }

   /**
    * Calls refreshNeighborLinks on each non-null tile; rebuildIndex runs it after
    * computeAllMoveScores.
    */
   private void refreshAllNeighborLinks() {
      for(int y = 0; y < this.tiles.length; ++y) {
         for(int x = 0; x < this.tiles[y].length; ++x) {
            if (this.tiles[y][x] != null) {
               this.tiles[y][x].refreshNeighborLinks();
            }
         }
      }

   }

   /**
    * Calls computeMoveScores on each non-null tile; both searches read the scores tables this
    * produces.
    */
   private void computeAllMoveScores() {
      for(int y = 0; y < this.tiles.length; ++y) {
         for(int x = 0; x < this.tiles[y].length; ++x) {
            if (this.tiles[y][x] != null) {
               this.tiles[y][x].computeMoveScores();
            }
         }
      }

   }

   /**
    * Recreates the bucket grid from origin using ceiling division, then adds every tile. Example:
    * an origin spanning 950 by 400 pixels gives (950+59)/60 = 16 columns and (400+44)/45 = 9 rows.
    */
   private void fillBuckets() {
      int w = this.origin[2] - this.origin[0];
      int h = this.origin[3] - this.origin[1];
      int cols = (w + 60 - 1) / 60;
      int rows = (h + 45 - 1) / 45;
      this.buckets = new Vector[rows][cols];

      int y;
      int x;
      for(y = 0; y < this.buckets.length; ++y) {
         for(x = 0; x < this.buckets[y].length; ++x) {
            this.buckets[y][x] = new Vector(0);
         }
      }

      for(y = 0; y < this.tiles.length; ++y) {
         for(x = 0; x < this.tiles[y].length; ++x) {
            if (this.tiles[y][x] != null) {
               Tile tile = this.tiles[y][x];
               if (tile != null) {
                  this.addToBuckets(tile);
               }
            }
         }
      }

   }

   /**
    * Sets the index limits to the whole grid, then turns corner cells into a screen rectangle with
    * tilePixelX and tilePixelY. There are 60 pixels of margin left and top, 60 extra right and 30
    * extra below, and width and height are stored rather than right and bottom edges. Example:
    * minU 0, maxU 600, minV 0, maxV 300 give left -60, top -60, width 720, height 390.
    */
   private void computeViewBounds() {
      this.boundsMinY = Integer.MAX_VALUE;
      this.boundsMinX = Integer.MAX_VALUE;
      this.boundsMaxX = Integer.MIN_VALUE;
      this.boundsMaxY = Integer.MIN_VALUE;
      this.boundsMinY = 0;
      this.boundsMinX = 0;
      this.boundsMaxY = this.tiles.length - 1;
      this.boundsMaxX = this.tiles[0].length - 1;
      int nx = this.boundsMinX;
      int ny = this.boundsMinY;
      int px = this.boundsMaxX;
      int py = this.boundsMaxY;
      int minU = this.game.tilePixelX(nx, py);
      int maxU = this.game.tilePixelX(px, ny) + 60;
      int minV = this.game.tilePixelY(nx, ny);
      int maxV = this.game.tilePixelY(px, py) + 30;
      this.viewBounds[0] = minU - 60;
      this.viewBounds[1] = minV - 60;
      this.viewBounds[2] = maxU + 60 - this.viewBounds[0];
      this.viewBounds[3] = maxV + 30 - this.viewBounds[1];
      this.viewX = this.viewBounds[0];
      this.viewY = this.viewBounds[1];
      this.viewWidth = this.viewBounds[2];
      this.viewHeight = this.viewBounds[3];
   }

   /**
    * Column count taken from the first row, or 0 for an empty grid; every row is taken to have
    * that length.
    */
   public final int getWidth() {
      return this.tiles.length > 0 ? this.tiles[0].length : 0;
   }

   public final Tile tileAt(float worldX, float worldY) {
      return this.getTileAt(worldX, worldY);
   }

   /**
    * Converts the point to a cell with getTileIndex and returns that cell's group leader, so every
    * cell of a multi-cell footprint resolves to the same tile; null outside the grid or on an
    * empty cell.
    */
   public final Tile getTileAt(float worldX, float worldY) {
      int[] index = this.getTileIndex((int)worldX, (int)worldY);
      Tile adjacent = null;
      if (this.isInBounds(index[0], index[1])) {
         adjacent = this.tiles[index[1]][index[0]];
      }

      return adjacent != null ? adjacent.getGroupLeader() : null;
   }

   /**
    * Uses the type's startDir as the variant; a typeId of -1 selects variant 0.
    */
   public final Tile placeTile(int typeId, int col, int row, boolean initial) {
      return this.placeTile(typeId, col, row, initial, typeId != -1 ? this.game.enemies[typeId].startDir : 0);
   }

   public final Tile placeTile(int typeId, int x, int y, boolean instant, int variant) {
      Tile[][] tiles = this.tiles;
      // An empty target cell first gets a plain tile of type 3 and direction 0, so there is a
      // leader and a type to read.
      if (tiles[y][x] == null) {
         tiles[y][x] = new Tile(x, y);
         tiles[y][x].setUnitTypeAndDirection(3, 0);
      }

      MapChip enemy = this.game.enemies[typeId];
      Tile base = tiles[y][x];
      // The current footprint spans offX by offY cells ending at the group leader, which holds its
      // largest column and row. Those cells leave the buckets now and are re-added at the end,
      // after the change.
      byte baseX = base.getGroupLeader().column;
      byte baseY = base.getGroupLeader().row;
      int offX = base.getUnitType().getOffsetX(base.getLevel());
      int offY = base.getUnitType().getOffsetY(base.getLevel());
      int i;
      int j;
      if (!this.loading && this.autoUpdate) {
         for(i = 0; i < offX; ++i) {
            for(j = 0; j < offY; ++j) {
               this.removeFromBuckets(tiles[baseY - j][baseX - i]);
            }
         }
      }

      // Types with flag 8 become a MapObject covering a footprint; any other type only retypes the
      // single base tile.
      if (enemy.hasFlag(8)) {
         MapObject unit = new MapObject(base.column, base.row);
         unit.place(enemy.index, variant);
         // delay starts at the type's build time; instant placement sets it to 0 below, so the
         // object activates at once.
         unit.delay = unit.buildTime = enemy.buildTime;
         this.mapObjects.addElement(unit);
         this.updateSelectable(unit);
         // While loading, these lists are left alone and rebuildObjectLists rebuilds them later.
         if (!this.loading) {
            this.objectsByType[enemy.index].addElement(unit);
            if (enemy.layer != -1) {
               this.objectsByLayer[enemy.layer].addElement(unit);
            }

            // The cached arrays of getFlaggedObjects derive from objectsByType, so any change to it
            // clears them.
            this.cachedArrays.removeAllElements();
         }

         // The new footprint is getOffsetX by getOffsetY cells with (x, y) as its last column and
         // row. Example: width 2 and height 3 at (5,7) cover columns 4 to 5 and rows 5 to 7. Cells
         // are not range-checked, so the footprint must fit inside the grid.
         i = enemy.getOffsetX(variant);
         j = enemy.getOffsetY(variant);
         Tile[][] footprint = new Tile[j][i];

         int uX;
         int uY;
         for(uY = 0; uY < footprint.length; ++uY) {
            for(uX = 0; uX < footprint[uY].length; ++uX) {
               int tX = x - (i - 1) + uX;
               int tY = y - (j - 1) + uY;
               if (tiles[tY][tX] == null) {
                  tiles[tY][tX] = new Tile(tX, tY);
                  tiles[tY][tX].setUnitTypeAndDirection(3, 0);
               } else if (tiles[tY][tX].getGroup() != null) {
                  this.removeTile(tiles[tY][tX], false);
               }

               Tile tile = tiles[tY][tX];
               footprint[uY][uX] = tile;
               tile.setGroup(unit);
            }
         }

         unit.footprint = footprint;
         if (instant) {
            unit.delay = 0;
         }

         // An object still building is not activated. Outside loading, move scores are recomputed
         // through refreshArea over its footprint plus a one-cell ring.
         if (unit.delay == 0) {
            unit.activate();
         } else if (!this.loading) {
            Tile anchor = unit.footprint[0][0];
            this.refreshArea(anchor.column, anchor.row, i, j);
         }
      } else {
         base.setUnitTypeAndDirection(enemy.index, variant);
         base.update();
      }

      if (!this.loading && this.autoUpdate) {
         for(i = 0; i < offX; ++i) {
            for(j = 0; j < offY; ++j) {
               this.addToBuckets(tiles[baseY - j][baseX - i]);
            }
         }
      }

      // Outside loading, a busy group also makes the base tile refresh its neighbours.
      if (!this.loading && base.isGroupBusy()) {
         base.refreshNeighbors();
      }

      return tiles[y][x];
   }

   // Recomputes move scores around the given area, skipping the four corners
   public final void refreshArea(int left, int top, int width, int height) {
      // The area grows by one cell on each side. Cells outside the grid, null cells and the four
      // corners of the grown area are skipped. Example: left 4, top 5, width 2, height 3 updates
      // columns 3 to 6 and rows 4 to 8, except (3,4), (6,4), (3,8) and (6,8).
      left = left - 1;
      top = top - 1;
      width = width + 2;
      height = height + 2;
      Tile[][] tiles = this.tiles;

      for(int y = top; y < top + height; ++y) {
         for(int x = left; x < left + width; ++x) {
            if (y >= 0 && tiles.length > y && x >= 0 && tiles[y].length > x && (y != top && y != top + height - 1 || x != left && x != left + width - 1) && tiles[y][x] != null) {
               tiles[y][x].computeMoveScores();
            }
         }
      }

   }

   /**
    * Keeps selectable matching isReady. A ready object is added once, an object no longer ready is
    * removed, and any other case is left alone.
    */
   public final void updateSelectable(MapObject unit) {
      int i = this.selectable.indexOf(unit);
      if (i == -1) {
         if (unit.isReady()) {
            this.selectable.addElement(unit);
         }
      } else if (!unit.isReady()) {
         this.selectable.removeElementAt(i);
      }

   }

   public final void removeTile(Tile tile) {
      this.removeTile(tile, false);
   }

   /**
    * Clears a tile or its whole group. The footprint size and leader are read before destroy, so
    * the same cells are taken out of and put back into the buckets. With fillCleared, cells
    * reporting plain ground afterwards get type 0 placed instantly. Outside loading, the renderer
    * is then refreshed and the game state notified.
    */
   public final void removeTile(Tile tile, boolean fillCleared) {
      if (tile != null) {
         MapObject group = tile.getGroup();
         MapChip enemy = tile.getUnitType();
         Tile[][] tiles = this.tiles;
         int level = tile.getLevel();
         int h = enemy.getOffsetX(level);
         int v = enemy.getOffsetY(level);
         byte baseX = tile.getGroupLeader().column;
         byte baseY = tile.getGroupLeader().row;
         int i;
         int j;
         if (!this.loading && this.autoUpdate) {
            for(i = 0; i < h; ++i) {
               for(j = 0; j < v; ++j) {
                  this.removeFromBuckets(tiles[baseY - j][baseX - i]);
               }
            }
         }

         if (group != null) {
            group.destroy();
         } else {
            tile.destroy();
         }

         if (fillCleared) {
            for(i = 0; i < h; ++i) {
               for(j = 0; j < v; ++j) {
                  int x = baseX - i;
                  int y = baseY - j;
                  if (tiles[y][x].isPlainGround()) {
                     this.placeTile(0, x, y, true);
                  }
               }
            }
         }

         if (!this.loading && this.autoUpdate) {
            for(i = 0; i < h; ++i) {
               for(j = 0; j < v; ++j) {
                  this.addToBuckets(tiles[baseY - j][baseX - i]);
               }
            }
         }

         if (!this.loading) {
            this.syncDisplay();
            this.game.notifyTilesChanged();
         }

      }
   }

   /**
    * Reads a saved state in this order: two size values, a presence bitmask, the state of each
    * present tile, an object count and the objects, a portal count with {column, row} pairs, and
    * the home pair. The tile loop uses the existing grid dimensions, so tiles must already have
    * matching size. Derived indexes are not rebuilt here.
    */
   public final void load(InputStream in) {
      try {
         this.loading = true;
         RanchState.resetState();
         this.mapObjects = new Vector();
         // structures and buildings are the same Vector as mapObjects, so all three names see
         // every change.
         this.structures = this.buildings = this.mapObjects;
         this.selectable = new Vector();
         this.visible = new Vector();
         this.pendingOccupants = new Vector();
         int width = l.c(in);
         int height = l.c(in);
         byte[] bitmask = l.a(in);
         int pos = 0;

         int s;
         for(s = 0; s < this.tiles.length; ++s) {
            for(int x = 0; x < this.getWidth(); ++x) {
               // Cell index pos runs row by row, and bit pos%8 of byte pos/8 says whether the cell
               // has a tile. Example: width 10, row 1, column 2 give pos 12, byte 1, bit 4. Only
               // cells with the bit set get a new tile.
               if ((bitmask[pos / 8] & 1 << pos % 8) != 0) {
                  this.tiles[s][x] = new Tile(x, s);
                  this.tiles[s][x].readState(in);
               }

               ++pos;
            }
         }

         s = l.d(in);

         int u;
         for(u = 0; u < s; ++u) {
            MapObject unit = new MapObject();
            unit.load(in, this.pendingOccupants);
            this.mapObjects.addElement(unit);
         }

         s = l.c(in);
         this.portals = new int[s][2];

         for(u = 0; u < this.portals.length; ++u) {
            this.portals[u][0] = l.c(in);
            this.portals[u][1] = l.c(in);
         }

         this.home = new int[2];
         this.home[0] = l.c(in);
         this.home[1] = l.c(in);
      } finally {
         // loading is cleared even if reading throws.
         this.loading = false;
      }

   }

   /**
    * Writes the sequence that load reads. Width, height, portal count, portal and home coordinates
    * are cast to byte and the object count to short, so only the low 8 or 16 bits are kept; for
    * example, a width of 300 becomes 44. The bitmask has one bit per cell rounded up to whole
    * bytes, so 10 by 10 cells need 13 bytes.
    */
   public final void save(OutputStream out) throws IOException {
      byte[] bitmask = new byte[(this.tiles.length * this.tiles[0].length + 7) / 8];
      int pos = 0;

      int y;
      for(y = 0; y < this.tiles.length; ++y) {
         for(int x = 0; x < this.getWidth(); ++x) {
            if (this.tiles[y][x] != null) {
               bitmask[pos / 8] = (byte)(bitmask[pos / 8] | 1 << pos % 8);
            }

            ++pos;
         }
      }

      l.a(out, (byte)this.tiles[0].length);
      l.a(out, (byte)this.tiles.length);
      l.a(out, bitmask, true);

      int u;
      for(y = 0; y < this.tiles.length; ++y) {
         for(u = 0; u < this.getWidth(); ++u) {
            if (this.tiles[y][u] != null) {
               this.tiles[y][u].writeState(out);
            }
         }
      }

      l.a(out, (short)this.mapObjects.size());

      for(u = 0; u < this.mapObjects.size(); ++u) {
         ((MapObject)this.mapObjects.elementAt(u)).save(out);
      }

      l.a(out, (byte)this.portals.length);

      for(u = 0; u < this.portals.length; ++u) {
         l.a(out, (byte)this.portals[u][0]);
         l.a(out, (byte)this.portals[u][1]);
      }

      l.a(out, (byte)this.home[0]);
      l.a(out, (byte)this.home[1]);
   }

   /**
    * Builds a map from layout bytes. parseTiles creates the grid, then each tile's type goes
    * through placeTile with loading set, so no buckets or object lists change until rebuildIndex
    * at the end. Single-cell types are placed in a first pass and larger ones in a second. There,
    * flag 524288 keeps the build delay and other types are placed instantly.
    */
   public final void loadFromBytes(byte[] raw) throws IOException {
      this.parseTiles(raw);
      this.loading = true;

      try {
         this.mapObjects = new Vector();
         this.structures = this.buildings = this.mapObjects;
         this.selectable = new Vector();
         this.visible = new Vector();

         int tx;
         int ty;
         // tx walks rows and ty walks columns, hence placeTile(..., ty, tx, ...); the tile's level
         // is passed as the variant.
         for(tx = 0; tx < this.tiles.length; ++tx) {
            for(ty = 0; ty < this.tiles[tx].length; ++ty) {
               Tile tile = this.tiles[tx][ty];
               if (tile != null) {
                  MapChip enemy = tile.getUnitTypeFor(false);
                  if (enemy.width == 1 && enemy.height == 1) {
                     this.placeTile(enemy.index, ty, tx, true, tile.getLevel());
                  }
               }
            }
         }

         for(tx = 0; tx < this.tiles.length; ++tx) {
            for(ty = 0; ty < this.tiles[tx].length; ++ty) {
               Tile tile = this.tiles[tx][ty];
               if (tile != null) {
                  MapChip enemy = tile.getUnitTypeFor(false);
                  if (enemy != null && (enemy.width > 1 || enemy.height > 1)) {
                     if (enemy.hasFlag(524288)) {
                        this.placeTile(enemy.index, ty, tx, false, tile.getLevel());
                     } else {
                        this.placeTile(enemy.index, ty, tx, true, tile.getLevel());
                     }
                  }
               }
            }
         }

         // The direction pass needs the play-area limits, since computeJoinedDirection checks
         // isInViewport.
         this.computeBounds();

         for(tx = 0; tx < this.tiles.length; ++tx) {
            for(ty = 0; ty < this.tiles[tx].length; ++ty) {
               Tile tile = this.tiles[tx][ty];
               // Tiles with flag 64 take the joined direction when one is found, set on their
               // group when they have one. applyNeighborEffects then runs for each of them.
               if (tile != null && tile.hasFlags(64)) {
                  int i = this.resolveDirection(ty, tx, tile.getUnitTypeId());
                  if (i != -1) {
                     MapObject unit = tile.getGroup();
                     if (unit != null) {
                        unit.setVariant(i);
                     } else {
                        tile.setDirection(i);
                     }
                  }

                  tile.applyNeighborEffects();
               }
            }
         }
      } finally {
         this.loading = false;
      }

      // Runs after loading is cleared, because rebuildObjectLists does nothing while loading.
      this.rebuildIndex();

      // For types with flag 512, turn drops by the number of objects of that type, never below 0.
      // Example: turn 5 with 2 objects gives 3, and with 7 objects gives 0. objectsByType is
      // filled by now because rebuildIndex has run.
      for(int i = 0; i < this.game.enemies.length; ++i) {
         MapChip enemy = this.game.enemies[i];
         if (enemy != null && enemy.hasFlag(512)) {
            enemy.turn = RanchState.max(enemy.turn - this.objectsByType[i].size(), 0);
         }
      }

   }

   /**
    * Returns null off the map. Otherwise the point is made relative to the tile, or to the group's
    * anchor for a grouped tile, and passed to computeNormal. That array is shifted back to world
    * space and returned.
    */
   public final float[] getLocalCoords(float worldX, float worldY, boolean primary) {
      Tile tile = this.getTileAt(worldX, worldY);
      if (tile == null) {
         return null;
      } else {
         MapObject unit = tile.getGroup();
         if (unit != null) {
            tile = unit.anchor;
         }

         float lx = worldX - tile.pixelX;
         float ly = worldY - tile.pixelY;
         float[] result = MapChip.computeNormal(lx, ly, primary);
         result[0] += tile.pixelX;
         result[1] += tile.pixelY;
         return result;
      }
   }

   /**
    * Unbounded flood that runs until every reachable cell is visited.
    */
   public final SearchNode[][] search(int col, int row) {
      return this.search(col, row, Integer.MAX_VALUE);
   }

   // Breadth-first flood from the given cell, stopping after maxCost rings
   public final SearchNode[][] search(int col, int row, int maxCost) {
      Tile[][] tiles = this.tiles;
      int w = this.getWidth();
      int h = this.tiles.length;
      if (this.searchGrid == null || this.searchGrid.length != h || this.searchGrid[0].length != w) {
         this.searchGrid = new SearchNode[h][w];
      }

      SearchNode[][] grid = this.searchGrid;
      if (grid[0][0] == null) {
         for(int y = 0; y < h; ++y) {
            for(int x = 0; x < w; ++x) {
               grid[y][x] = new SearchNode(x, y);
            }
         }
      }

      int y;
      int x;
      for(y = 0; y < h; ++y) {
         for(x = 0; x < w; ++x) {
            grid[y][x].prevColumn = -1;
            grid[y][x].cost = Integer.MAX_VALUE;
            grid[y][x].state = 0;
         }
      }

      // The start is marked visited with bit 1 and cost 0. y counts rings, so a cell first reached
      // in ring n gets cost n*10; unreached cells keep cost MAX_VALUE and prevColumn -1.
      grid[row][col].cost = 0;
      grid[row][col].state |= 1;
      y = 1;
      this.queueHead = 0;
      this.queue[this.queueHead] = grid[row][col];
      this.queueSize = 1;

      while(this.queueSize > 0) {
         // Only the nodes queued before this pass are taken, so each pass expands exactly one
         // ring.
         int i = this.queueSize;

         for(x = 0; x < i; ++x) {
            SearchNode node = this.queue[this.queueHead];
            this.queueHead = (this.queueHead + 1) % this.queue.length;
            --this.queueSize;

            // Uses the four cardinal offsets, with scores[0][j] indexed directly by j; a negative
            // score blocks that side. A node is queued at most once, because bit 1 is set when it
            // is first reached.
            for(int j = 0; j < RanchState.CARDINAL_OFFSETS.length; ++j) {
               if (tiles[node.row][node.column] != null) {
                  short h2 = tiles[node.row][node.column].scores[0][j];
                  if (h2 >= 0) {
                     int[] offset = RanchState.CARDINAL_OFFSETS[j];
                     SearchNode neighbor = grid[node.row + offset[1]][node.column + offset[0]];
                     if ((neighbor.state & 1) == 0) {
                        if (h2 != -1) {
                           neighbor.prevColumn = node.column;
                           neighbor.prevRow = node.row;
                           neighbor.cost = y * 10;
                           neighbor.state |= 1;
                           this.queue[(this.queueHead + this.queueSize) % this.queue.length] = neighbor;
                           ++this.queueSize;
                        } else {
                           neighbor.state |= 1;
                        }
                     }
                  }
               }
            }
         }

         // Stops once the ring counter reaches maxCost after a pass. Example: maxCost 3 expands
         // two rings, so costs go up to 20; maxCost 1 or 2 expands one ring.
         ++y;
         if (y >= maxCost) {
            break;
         }
      }

      return grid;
   }

   public final SearchNode[][] searchWithFallback(int startCol, int startRow, int targetCol, int targetRow, int preferredDirection) {
      return this.runSearchWithFallback(startCol, startRow, targetCol, targetRow, preferredDirection);
   }

   public final int getColumns() {
      return this.getWidth();
   }

   public final int getRows() {
      return this.getHeight();
   }

   public final int getHeight() {
      return this.tiles.length;
   }

   /**
    * Type 65 falls back to 1, and every other type to -1.
    */
   public final int resolveDirection(int col, int row, int typeId) {
      return this.computeJoinedDirection(col, row, typeId, typeId == 65 ? 1 : -1);
   }

   /**
    * Only types with flag 64 and group 65 are resolved; other types return fallback, and an empty
    * cell returns 0. Each cardinal neighbour inside the grid and the bounds counts as joined when
    * it has the same type, or is path clear with this group as its unit. A neighbour of another
    * type joins only when its shape bits fit that side and the footprint size at this
    * level.
    */
   public final int computeJoinedDirection(int col, int row, int typeId, int fallback) {
      Tile[][] tiles = this.tiles;
      Tile tile = tiles[row][col];
      if (tile == null) {
         return 0;
      } else {
         MapChip enemy = this.game.enemies[typeId];
         if (!enemy.hasFlag(64) || enemy.index != 65) {
            return fallback;
         } else {
            boolean[] joinedSides = dirFlags;
            int level = tile.getLevel();

            int i;
            int edgeBits;
            int footprintCols;
            for(i = 0; i < RanchState.CARDINAL_OFFSETS.length; ++i) {
               int neighborCol = RanchState.CARDINAL_OFFSETS[i][0] + col;
               int neighborRow = RanchState.CARDINAL_OFFSETS[i][1] + row;
               joinedSides[i] = false;
               if (this.isInBounds(neighborCol, neighborRow) && tiles[neighborRow][neighborCol] != null && this.isInViewport(neighborCol, neighborRow)) {
                  Tile tile1 = tiles[neighborRow][neighborCol];
                  if (tile1.getUnitTypeId() != enemy.index && (!tile1.isPathClear() || tile1.unitId != enemy.index)) {
                     if (tile1.getShapeBits() != 0) {
                        edgeBits = tile1.getShapeBits();
                        footprintCols = enemy.getOffsetX(level);
                        int footprintRows = enemy.getOffsetY(level);
                        // Side tests for a neighbour of another type with shape bits. Side 0 needs
                        // a one-row footprint and either bit values 1 and 2, or a one-column
                        // footprint and bit 1. Side 1 needs one row and bits 1 and 2, and side 2
                        // needs one column and bits 1 and 4. Side 3 needs one column and either
                        // bits 1 and 4, or one row and bit 1.
                        if (i == 0 && footprintRows - 1 == 0) {
                           if ((edgeBits & 3) == 3 || --footprintCols == 0 && (edgeBits & 1) == 1) {
                              joinedSides[i] = true;
                           }
                        } else if (i == 1 ? footprintRows - 1 == 0 && (edgeBits & 3) == 3 : (i == 2 ? --footprintCols == 0 && (edgeBits & 5) == 5 : i == 3 && --footprintCols == 0 && ((edgeBits & 5) == 5 || footprintRows - 1 == 0 && (edgeBits & 1) == 1))) {
                           joinedSides[i] = true;
                        }
                     }
                  } else {
                     joinedSides[i] = true;
                  }
               }
            }

            // Joined sides map to a direction: sides 0 and 3 give 0; 0 alone gives 1; 3 without 0
            // gives 2; 1 and 2 give 3; 1 alone gives 2; 2 alone gives 1; no side gives fallback.
            // Example: sides 1 and 3 joined give 2.
            if (joinedSides[0]) {
               return joinedSides[3] ? 0 : 1;
            } else if (joinedSides[3]) {
               return 2;
            } else if (joinedSides[1] && joinedSides[2]) {
               return 3;
            } else if (joinedSides[1]) {
               return 2;
            } else {
               return joinedSides[2] ? 1 : fallback;
            }
         }
      }
   }

   /**
    * Object owning the cell under the point, or null when there is no cell or no group.
    */
   public final MapObject getObjectAt(float worldX, float worldY) {
      Tile tile = this.getTileAt(worldX, worldY);
      return tile != null ? tile.getGroup() : null;
   }

   /**
    * Reads a column count, a row count, then for each cell, row by row, an entry count followed by
    * that many entries. Every cell first gets a tile of type 3 and direction 0. An entry is a type
    * id followed by a variant, unless the id is -1, which gives type 3 variant 0 with nothing more
    * read. The stream is closed and loading cleared even on failure.
    */
   public final void parseTiles(byte[] raw) throws IOException {
      ByteArrayInputStream in = null;
      this.loading = true;
      Vector portals = new Vector();

      try {
         in = new ByteArrayInputStream(raw);
         int columns = l.c(in);
         this.tiles = new Tile[l.c(in)][columns];

         int i;
         int j;
         for(i = 0; i < this.tiles.length; ++i) {
            for(j = 0; j < this.tiles[i].length; ++j) {
               byte count = l.c(in);
               if (count == 0) {
                  this.tiles[i][j] = new Tile(j, i);
                  this.tiles[i][j].setUnitTypeAndDirection(3, 0);
               } else {
                  this.tiles[i][j] = new Tile(j, i);
                  this.tiles[i][j].setUnitTypeAndDirection(3, 0);
                  int order = 0;

                  for(int k = 0; k < count; ++k) {
                     byte variant;
                     short typeId;
                     if ((typeId = l.d(in)) == -1) {
                        variant = 0;
                        typeId = 3;
                     } else {
                        variant = l.c(in);
                     }

                     // Entries with layer 2 are recorded as portals and layer 6 as home, where the last
                     // one wins; neither is put on the tile. The first other entry sets the tile's
                     // type, and later ones are added as orders.
                     if (this.game.enemies[typeId].layer == 2) {
                        portals.addElement(new int[]{j, i});
                     } else if (this.game.enemies[typeId].layer == 6) {
                        this.home = new int[]{j, i};
                     } else {
                        if (order == 0) {
                           this.tiles[i][j].setUnitTypeAndDirection(typeId, variant);
                        } else {
                           this.tiles[i][j].addOrder(typeId, variant);
                        }

                        ++order;
                     }
                  }
               }
            }
         }

         // Portals are replaced wholesale, while home changes only when a layer-6 entry was read
         // and otherwise keeps its previous value.
         this.portals = new int[portals.size()][];

         for(i = 0; i < this.portals.length; ++i) {
            this.portals[i] = (int[])portals.elementAt(i);
         }
      } finally {
         if (in != null) {
            in.close();
         }

         this.loading = false;
      }

   }

   /**
    * Inclusive test against the limits from computeBounds.
    */
   public final boolean isInViewport(int col, int row) {
      return this.minRow <= row && row <= this.maxRow && this.minCol <= col && col <= this.maxCol;
   }

   public final boolean isInViewport(Tile tile) {
      return tile == null ? false : this.isInViewport(tile.column, tile.row);
   }

   /**
    * Relinks every object's occupants from pendingOccupants, then rebuilds all derived state
    * through rebuildIndex.
    */
   public final void resetCache() {
      int y;
      int x;
      for(y = 0; y < this.tiles.length; ++y) {
         for(x = 0; x < this.tiles[y].length; ++x) {
            if (this.tiles[y][x] != null) {
               Tile.clearStaticCache();
            }
         }
      }

      for(y = 0; y < this.mapObjects.size(); ++y) {
         ((MapObject)this.mapObjects.elementAt(y)).relinkOccupants(this.pendingOccupants);
      }

      this.rebuildIndex();
   }

   /**
    * The column check uses that row's own length; a negative column or row is out of bounds.
    */
   public final boolean isInBounds(int x, int y) {
      return y >= 0 && y < this.tiles.length && x >= 0 && x < this.tiles[y].length;
   }

   public final int[] toGrid(float worldX, float worldY) {
      return this.getTileIndexAt(worldX, worldY);
   }

   public final int[] getTileIndexAt(float worldX, float worldY) {
      return this.getTileIndex((int)worldX, (int)worldY);
   }

   public final int probeTile(float worldX, float worldY) {
      this.getTileAt(worldX, worldY);
      return 0;
   }

   public final int[] toTile(int x, int y) {
      return this.getTileIndex(x, y);
   }

   // Converts screen coordinates to a (column, row) grid index
   public final int[] getTileIndex(int x, int y) {
      // Inverts the isometric projection with 30 and 15 pixel steps. The +3000 and +1500 offsets,
      // taken back off as 100 after dividing, keep the dividend positive for moderately negative
      // points, so the division rounds down rather than toward zero. Example: (90,45) gives
      // 3150/30-100 = 5, column 2, and 1515/15-100 = 1, row 0. The shared tileIndex array is
      // returned.
      int minX = y * 30 / 15 + x - 30 + 3000;
      int minY = y - x * 15 / 30 + 15 + 1500;
      this.tileIndex[0] = (minX / 30 - 100) / 2;
      this.tileIndex[1] = (minY / 15 - 100) / 2;
      return this.tileIndex;
   }

   /**
    * Collects objects of every type with flag 1048576, in type order. The first call builds the
    * list from objectsByType and caches it. Later calls copy the cached source into the same
    * returned array, so callers get one reused array that each call restores. rebuildObjectLists,
    * placeTile and clearCache drop the cache.
    */
   public final MapObject[] getFlaggedObjects() {
      int i;
      for(i = 0; i < this.cachedArrays.size(); ++i) {
         Object[] arr = (Object[])this.cachedArrays.elementAt(i);
         if ((Integer)arr[0] == 1048576) {
            MapObject[] r = (MapObject[])arr[1];
            MapObject[] result = (MapObject[])arr[2];
            System.arraycopy(r, 0, result, 0, r.length);
            return result;
         }
      }

      Vector matches = new Vector();

      for(i = 0; i < this.game.enemies.length; ++i) {
         if (this.game.enemies[i] != null && this.game.enemies[i].hasFlag(1048576)) {
            for(int j = 0; j < this.objectsByType[i].size(); ++j) {
               matches.addElement(this.objectsByType[i].elementAt(j));
            }
         }
      }

      MapObject[] r = RanchState.toMapObjectArray(matches);
      MapObject[] result = new MapObject[r.length];
      System.arraycopy(r, 0, result, 0, r.length);
      this.cachedArrays.addElement(new Object[]{new Integer(1048576), r, result});
      return result;
   }

   public final void clearCache() {
      this.cachedArrays.removeAllElements();
   }

   /**
    * Hit-tests the cell's type at the point relative to the tile, using its level. For a grouped
    * cell, the point is taken relative to the group's anchor and the group's variant is used. If
    * that misses and the tile is path clear, its overlay unit type is tested with unitVariant.
    */
   public final boolean isHitAt(float worldX, float worldY) {
      Tile tile = this.getTileAt(worldX, worldY);
      if (tile == null) {
         return false;
      } else {
         MapChip enemy = tile.getUnitType();
         MapObject unit = tile.getGroup();
         boolean result;
         if (unit == null) {
            result = enemy.hitTest(worldX - tile.pixelX, worldY - tile.pixelY, tile.getLevel());
         } else {
            result = enemy.hitTest(worldX - unit.anchor.pixelX, worldY - unit.anchor.pixelY, unit.variant);
         }

         if (!result && tile.isPathClear()) {
            result = this.game.enemies[tile.unitId].hitTest(worldX - tile.pixelX, worldY - tile.pixelY, tile.unitVariant);
         }

         return result;
      }
   }

   /**
    * Returns getShadowAlpha of the type at the point, taken relative to the tile or its group's
    * anchor, at the tile's level; 0 off the map.
    */
   public final float getHeightAt(float worldX, float worldY) {
      Tile tile = this.getTileAt(worldX, worldY);
      if (tile == null) {
         return 0.0F;
      } else {
         MapObject unit = tile.getGroup();
         if (unit != null) {
            tile = unit.anchor;
         }

         MapChip enemy = tile.getUnitType();
         float lx = worldX - tile.pixelX;
         float ly = worldY - tile.pixelY;
         int level = tile.getLevel();
         return enemy.getShadowAlpha(lx, ly, level);
      }
   }

   public final void syncDisplay() {
      this.game.renderer.refresh();
   }

   public final int getDefaultTile() {
      return this.game.tileDefaults.values[5];
   }

   // Portal tiles sorted by their distance to the nearest unit of layer 3
   public final Tile[] findNearestTiles() {
      // Reads the game's map rather than this instance. Each portal's distance is the smallest
      // Manhattan distance to the front tile of any layer-3 object; with no such objects every
      // distance stays MAX_VALUE and the order is unchanged.
      int[][] portals = this.game.map.portals;
      Vector unitList = this.game.map.objectsByLayer[3];
      if (cachedTiles.length != portals.length) {
         cachedTiles = new Tile[portals.length];
         cachedDistances = new int[portals.length];
      }

      Tile[] tiles = cachedTiles;
      int[] distances = cachedDistances;
      GeometryUtils.fill(distances, Integer.MAX_VALUE);

      int i;
      int j;
      Tile portalTile;
      for(i = 0; i < tiles.length; ++i) {
         portalTile = this.game.map.tiles[portals[i][1]][portals[i][0]];
         tiles[i] = portalTile;

         for(j = 0; j < unitList.size(); ++j) {
            Tile endTile = ((MapObject)unitList.elementAt(j)).getFrontTile();
            int dx = Math.abs(portalTile.column - endTile.column);
            int dy = Math.abs(portalTile.row - endTile.row);
            int dist = dy + dx;
            if (dist < distances[i]) {
               distances[i] = dist;
            }
         }
      }

      // Bubble sort by distance that moves tiles in step. Only strictly larger values swap, so
      // ties keep portal order. Example: distances 5, 2, 5 become 2, 5, 5. The result is the
      // shared static cachedTiles array.
      for(i = 0; i < distances.length - 1; ++i) {
         for(j = distances.length - 1; j > i; --j) {
            if (distances[j - 1] > distances[j]) {
               GeometryUtils.swap(tiles, j - 1, j);
               GeometryUtils.swap(distances, j - 1, j);
            }
         }
      }

      return tiles;
   }

   /**
    * Recomputes the play-area limits and the view rectangle without rebuilding buckets or object
    * lists.
    */
   public final void relayout() {
      this.computeBounds();
      this.computeViewBounds();
   }
}
