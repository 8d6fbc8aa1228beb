package app.game;

import app.game.GameState;
import app.state.GeometryUtils;
import layout.LayoutSolver;
import app.battle.Enemy;
import java.util.Vector;
import kairo.android.anim.Oscillator;
import kairo.android.bits.Bits;
import kairo.android.geom.Geometry;
import kairo.android.ui.SpriteSheet;
import world.Unit;
import app.battle.Facility;
import app.map.Tile;
import app.map.TileMap;

/**
 * Draws the map view for the game and holds the reach grids used while choosing where to move or
 * place.
 */
public final class GameScreen extends BaseScreen {

    public static int viewX = 0;

    public static int viewY = 23;

    public static int viewWidth = 240;

    /**
     * This is computed once when the class loads, 240 - 23 = 217. Later changes to viewY do not
     * update it.
     */
    public static int viewHeight = 240 - GameScreen.viewY;

    public static boolean enabled = false;

    public int hoverType;

    public int cursorX;

    public int cursorY;

    public Unit pendingTarget;

    public boolean hasTarget;

    public Unit focusUnit;

    public int[] dirtyRect = new int[4];

    public int[] cachedBounds = new int[4];

    private Tile[] tileCache;

    public boolean dirty;

    public int mode;

    private int lastSlot;

    private int rangeLimit;

    private int highlightIndex;

    private static int[] resultBuffer = new int[4];

    private boolean[][] blocked;

    private boolean[][] occupied;

    private int[][] costGrid;

    private int animFrameA;

    private int animFrameB;

    private int debugStage;

    private int selectedX;

    private int selectedY;

    private boolean animating;

    // Draws the visible tiles, the facilities and the units, then the overlays drawn on top of them.
    private void drawScene(int[] bounds, int[][] mask)
    {
        boolean nightOn = state.isOnline() ? state.isNight() : false;
        int[] sets = state.settings.values;
        int offX = viewX - cursorX;
        int offY = viewY - cursorY;
        boolean nightB = state.isNight() ? state.isOnline() : false;
        int edgeFlag = 0;
        if (state.settings.values[10] == 1) {
            edgeFlag = 1;
        }
        int fallbackLvl = sets[4];
        int[] root = state.tileMap.getTileIndex(fallbackLvl, state.tileMap.getDefaultTile());
        TileMap tm = state.tileMap;
        // centerOn runs before origin is read below, so the bucket range uses the re-centred
        // origin.
        tm.centerOn(root[0], root[1]);
        tm = state.tileMap;
        int svx0 = cursorX - tm.origin[0];
        int svy0 = cursorY - tm.origin[1];
        int mcx0 = 60;
        int mcy0 = 45;
        // Buckets are 60 by 45 pixels. For example, svx0 = 130 gives column 2, and with viewWidth
        // 240 the last column is 370 / 60 = 6. Both ends are clamped into the bucket grid, so a
        // negative or oversized offset still yields a valid range.
        int minCol = GameState.clamp((svx0 / mcx0),  0, (tm.buckets[0].length - 1));
        int minRow = GameState.clamp((svy0 / mcy0),  0, (tm.buckets.length - 1));
        int maxCol = GameState.clamp(((svx0 + viewWidth) / mcx0),  0, (tm.buckets[0].length - 1));
        int maxRow = GameState.clamp(((svy0 + viewHeight) / mcy0),  0, (tm.buckets.length - 1));
        highlightIndex = 0;
        for (int bucketRow = minRow; bucketRow <= maxRow; bucketRow++) {
            for (int bucketCol = minCol; bucketCol <= maxCol; bucketCol++) {
                Vector bucketList = tm.buckets[bucketRow][bucketCol];
                if (bucketList != null) {
                    for (int ti = 0; ti < bucketList.size(); ti++) {
                        Tile tile = (Tile) bucketList.elementAt(ti);
                        // The marked flag keeps a tile that sits in several buckets from being
                        // listed twice, and makes sure a group leader is listed once even when
                        // several of its members are visible. tileCache must have room for every
                        // visible tile plus its leaders.
                        if (tile != null && !tile.marked && !(tile.column < tm.boundsMinX || tm.boundsMaxX < tile.column || tile.row < tm.boundsMinY || tm.boundsMaxY < tile.row)) {
                            tileCache[highlightIndex] = tile;
                            highlightIndex++;
                            tile.marked = true;
                            Tile leader = tile.getGroupLeader();
                            if (!leader.marked) {
                                tileCache[highlightIndex] = leader;
                                highlightIndex++;
                                leader.marked = true;
                            }
                        }
                    }
                }
            }
        }
        // Marks are cleared right after collection so the next frame starts unmarked. Nothing
        // below reads the flag.
        for (int ui = 0; ui < highlightIndex; ui++) {
            tileCache[ui].marked = false;
        }
        int uOffX = viewX - cursorX;
        int uOffY = viewY - cursorY;
        Tile[] visibleTiles = tileCache;
        int visCount = highlightIndex;
        for (int vi = 0; vi < visCount; vi++) {
            Tile tile = visibleTiles[vi];
            Enemy u = tile.getUnitType();
            Facility group = tile.getGroup();
            int spriteId = u.sprite;
            int hp = u.hp;
            int lvl = tile.getLevel();
            int px = tile.getPixelX();
            int py = tile.getPixelY();
            int sx = px + uOffX;
            int sy = py + uOffY;
            int tagH = tile.getScaledY(0);
            int ox = u.getOffsetX(lvl);
            int oy = u.getOffsetY(lvl);
            int mirrorH = 0;
            if (nightB) {
                mirrorH = 1;
            }
            int flags = u.hp;
            if (tile.isPathClear()) {
                applyAreaEffect(sx, sy, tagH - 1, mirrorH, tile, tile.unitId, tile.unitVariant, mask, bounds);
            } else if (mask != null) {
                int occF = u.getFlags(lvl);
                byte overlap = -1;
                if (occF != 0 && (u.isWanted(lvl) || tile.isGroupBusy())) {
                    int rx = 0;
                    int ry = 0;
                    if (group != null) {
                        rx = tile.column - group.footprint[0][0].column;
                        ry = tile.row - group.footprint[0][0].row;
                    }
                    // Tests go from most to fewest occF bits, because 7 also satisfies the 5, 3
                    // and 1 masks. rx and ry are measured from the footprint's first tile, so ox -
                    // 1 and oy - 1 mean the far column and the far row.
                    if ((occF & 7) == 7 && rx == ox - 1 && ry == oy - 1) {
                        overlap = 0;
                    } else if ((occF & 5) == 5 && rx == ox - 1) {
                        overlap = 1;
                    } else if ((occF & 3) == 3 && ry == oy - 1) {
                        overlap = 2;
                    } else if ((occF & 1) == 1 && rx == ox - 1 && ry == oy - 1) {
                        overlap = 3;
                    }
                }
                if (tile.isGroupBusy()) {
                    byte subIdx = (byte) overlap;
                    // A busy group with no matching corner still draws, using frame 4.
                    if (subIdx == -1) {
                        subIdx = 4;
                    }
                    int[] p1 = state.getSpriteBounds(state.spriteSheet.sprites[57], sx, sy, (subIdx & 255));
                    int overlapMask = overlapMask(mask, p1);
                    if (overlapMask != 0) {
                        drawPieceFull(tile, state.spriteSheet, overlapMask, sx, sy, 57, (subIdx & 255), mirrorH);
                    }
                } else if (overlap != -1) {
                    applyAreaEffect(sx, sy, tagH - 1, mirrorH, tile, 65, (overlap & 255), mask, bounds);
                }
            }
            // Only the leader draws group pieces, so a multi-tile group is drawn once rather than
            // once per member.
            if (tile.getGroupLeader() == tile) {
                if (tile.isGroupBusy()) {
                    int outAccent = u.getFlags(lvl);
                    int depth = group.offsetX - group.delay;
                    for (int yi = 0; yi < oy; yi++) {
                        for (int xi = 0; xi < ox; xi++) {
                            // The leader is the footprint tile with the largest row and column.
                            // Sub-tiles are walked back from it by oy - 1 rows and ox - 1 columns,
                            // so the whole footprint must lie inside tm.tiles.
                            Tile sub = tm.tiles[tile.row - (oy - 1) + yi][tile.column - (ox - 1) + xi];
                            int px0 = sub.getPixelX();
                            int py0 = sub.getPixelY();
                            int quadX = px0 + uOffX;
                            int quadY = py0 + uOffY;
                            // The frame grows with depth and is capped at 2. For example, offsetX
                            // 30 and delay 10 give depth 20 and 60 / 30 = 2.
                            int dFrame = GameState.min(((depth * 3) / group.offsetX),  2);
                            int[] p1 = state.getSpriteBounds(state.spriteSheet.sprites[55], quadX, quadY, (dFrame & 255));
                            int overlapMask = 0;
                            if (!(bounds[0] > p1[0] + p1[2] || bounds[1] > p1[1] + p1[3] || bounds[0] + bounds[2] < p1[0] || bounds[1] + bounds[3] < p1[1])) {
                                overlapMask = 1;
                            }
                            if (overlapMask == 0) {
                                continue;
                            }
                            drawPieceFull(sub, state.spriteSheet, overlapMask, quadX, quadY, 55, (dFrame & 255), mirrorH);
                            int rimFrame = -1;
                            if (xi == ox - 1 && yi == oy - 1) {
                                rimFrame = 0;
                            } else if (xi == ox - 1) {
                                rimFrame = 1;
                            } else if (yi == oy - 1) {
                                rimFrame = 2;
                            }
                            // Far-edge rims use frames 0 to 2 when the accent flag is set and
                            // frames 3 to 5 otherwise.
                            if (rimFrame != -1 && outAccent == 0) {
                                rimFrame = ((rimFrame + 3) & 255);
                            }
                            if (rimFrame != -1) {
                                drawPieceFull(sub, state.spriteSheet, overlapMask, quadX, quadY, 56, (rimFrame & 255), mirrorH);
                            }
                            // The first column gets a left-edge piece and the first row gets a
                            // top-edge piece. The far corner uses the accent variant (6 or 7) at a
                            // smaller offset.
                            if (xi == 0) {
                                if (yi == oy - 1 && outAccent != 0) {
                                    drawPieceFull(sub, state.spriteSheet, overlapMask, quadX - 24, quadY - 12, 56, 6, mirrorH);
                                } else {
                                    drawPieceFull(sub, state.spriteSheet, overlapMask, quadX - 30, quadY - 15, 56, 4, mirrorH);
                                }
                            }
                            if (yi == 0) {
                                if (xi == ox - 1 && outAccent != 0) {
                                    drawPieceFull(sub, state.spriteSheet, overlapMask, quadX + 24, quadY - 12, 56, 7, mirrorH);
                                } else {
                                    drawPieceFull(sub, state.spriteSheet, overlapMask, quadX + 30, quadY - 15, 56, 5, mirrorH);
                                }
                            }
                        }
                    }
                } else if (!(tile.isIdle())) {
                    applyAreaEffect(sx, sy, tagH, mirrorH, tile, spriteId, lvl, mask, bounds);
                    if (spriteId == 64) {
                        if (tile.canPerform(0)) {
                            drawPiece(tile, state.spriteSheet, sx, sy, 54, 1);
                        }
                        if (tile.canPerform(1)) {
                            drawPiece(tile, state.spriteSheet, sx, sy, 54, 2);
                        }
                    }
                    if (spriteId == 70) {
                        if (tile.canPerform(0)) {
                            drawPiece(tile, state.spriteSheet, sx, sy, 62, 0);
                        }
                    }
                    if (spriteId == 94) {
                        if (tile.isSlotAvailable()) {
                            drawPiece(tile, state.spriteSheet, sx, sy, 17, 1);
                        }
                    }
                }
            }
        }
        boolean nightE = state.isNight() ? state.isOnline() : false;
        int nightIso = nightE ? 1 : 0;
        if (edgeFlag != 0) {
            int mw = tm.getWidth();
            int mh = tm.getHeight();
            // The last row is skipped here because the south loop draws its corner tile with face
            // 2.
            for (int yy = 0; yy < mh - 1; yy++) {
                Tile north = tm.tiles[yy][mw - 1];
                int px0 = north.getPixelX() + uOffX;
                int py0 = north.getPixelY() + 15 + uOffY;
                int hScale = north.getScaledY(10);
                int[] p1 = state.getSpriteBounds(state.spriteSheet.sprites[52], px0, py0, 1);
                if (!(viewX > p1[0] + p1[2] || viewY > p1[1] + p1[3] || viewX + viewWidth < p1[0] || viewY + viewHeight < p1[1])) {
                    state.drawEdgeSprite(0, 5, hScale, 52, 1, px0, py0, nightIso);
                }
            }
            for (int xc = 0; xc < mw; xc++) {
                Tile south = tm.tiles[mh - 1][xc];
                int px0 = south.getPixelX() + uOffX;
                int py0 = south.getPixelY() + 15 + uOffY;
                int hScale = south.getScaledY(25);
                int face = 0;
                if (xc == mw - 1) {
                    face = 2;
                }
                int[] p1 = state.getSpriteBounds(state.spriteSheet.sprites[52], px0, py0, (face & 255));
                if (!(viewX > p1[0] + p1[2] || viewY > p1[1] + p1[3] || viewX + viewWidth < p1[0] || viewY + viewHeight < p1[1])) {
                    state.drawEdgeSprite(0, 5, hScale, 52, (face & 255), px0, py0, nightIso);
                }
            }
        }
        for (int oidx = 0; oidx < tm.mapObjects.size(); oidx++) {
            Facility ent = (Facility) tm.mapObjects.elementAt(oidx);
            Tile at = ent.anchor;
            int fAx = ent.state;
            int fClip = ent.timer;
            if (fAx != -1 || fClip != -1) {
                Enemy tTile = ent.terrain;
                int lvl1 = ent.variant;
                int w = tTile.getOffsetX(lvl1);
                int h = tTile.getOffsetY(lvl1);
                int spx = at.getPixelX();
                int spy = at.getPixelY();
                // The anchor is shifted by half the footprint. For w = h = 2 this gives cellX0 =
                // spx + 15 and cellY0 = spy + 1, because 15 / 2 truncates to 7.
                int cellX0 = (spx + 30) - (((w - 1) * 30) / 2);
                int cellY0 = ((spy + 15) - (((w - 1) * 15) / 2)) - (((h - 1) * 15) / 2);
                int cellX1 = cellX0 + (((h - 1) * 30) / 2);
                int cellY1 = cellY0;
                // Depth is taken from map-space y before the screen offsets are added, so it does
                // not change as the view scrolls.
                int cellZ = (cellY0 * 100) + 500;
                int drawY = -30 - ent.getCost();
                if (tTile.hasFlag(2)) {
                    drawY = -15;
                }
                cellX1 = cellX1 + uOffX;
                cellY1 = cellY1 + drawY + uOffY;
                if (fAx != -1) {
                    state.playEffect(0, 0, -1, cellZ, 30, fAx, cellX1, cellY1, 0, ent.elapsed);
                    ent.elapsed++;
                    // The one-shot effect stops by setting state to -1 after duration frames. The
                    // looping fClip effect then plays, but only in mode 0.
                    if (ent.elapsed >= ent.duration) {
                        ent.state = -1;
                    }
                } else if (fClip != -1 && mode == 0) {
                    state.playEffect(0, 0, -1, cellZ, 30, fClip, cellX1, cellY1, 0, ent.ticks);
                }
            }
        }
        for (int hidx = 0; hidx < tm.mapObjects.size(); hidx++) {
            Facility ent = (Facility) tm.mapObjects.elementAt(hidx);
            if (ent.history != null && ent.history.size() > 0) {
                Tile at = ent.anchor;
                Enemy tTile = ent.terrain;
                int lvl1 = ent.variant;
                int w = tTile.getOffsetX(lvl1);
                int h = tTile.getOffsetY(lvl1);
                int spx = at.getPixelX();
                int spy = at.getPixelY();
                int hx = ((spx + 30) - (((w - 1) * 30) / 2));
                int hy = ((spy + 15) - (((w - 1) * 15) / 2));
                hx = hx + (((h - 1) * 30) / 2);
                hy -= ((h - 1) * 15) / 2;
                int hz = (hy * 100) + 500;
                int hDrawY = -30 - ent.getCost();
                if (tTile.hasFlag(2)) {
                    hDrawY = -15;
                }
                hx = hx + uOffX;
                hy += hDrawY;
                hy = hy + uOffY;
                int[] first = (int[]) ent.history.firstElement();
                int off = 0;
                // The sign of the first entry's second value sets the bob direction. Zero holds a
                // fixed lift of 3.
                if (first[1] == 0) {
                    off = -3;
                } else if (first[1] > 0) {
                    off = -(Oscillator.wave(0, 3, 3, ent.total, 0));
                } else if (first[1] < 0) {
                    off = (Oscillator.wave(0, 3, 3, ent.total, 0));
                }
                hy = hy + off;
                if (ent.history.size() > 0) {
                    if (Geometry.intersects(viewX, viewY, viewWidth, viewHeight, hx - 40, hy - 20, 80, 20)) {
                        state.drawSprite(0, 22, hidx, hz + 1000 + 100, 0, -1, hx, hy);
                    }
                }
                // ent.mode counts frames. Every 32 frames the oldest entry is dropped, and an
                // emptied history is set to null so the check above skips this facility.
                ent.mode++;
                ent.total = ent.total + 1;
                if (ent.mode >= 32) {
                    ent.mode = 0;
                    ent.history.removeElementAt(0);
                    if (ent.history.size() == 0) {
                        ent.history = null;
                    }
                }
            }
        }
        debugStage = 13;
        for (int uidx = 0; uidx < state.units.size(); uidx++) {
            Unit unit = (Unit) state.units.elementAt(uidx);
            if (unit.getTerrain() != null) {
                int lIso = nightOn ? 1 : 0;
                int ux0 = (int) unit.posX + offX;
                int uy0 = (int) (unit.posY - unit.getElevation()) + offY;
                int uz0 = (int) unit.posY * 100;
                if (unit.hasCommandData) {
                    for (int ai2 = 0; ai2 < unit.frameCount; ai2++) {
                        int[] cmd = unit.commandData[ai2];
                        // A -1 owner is replaced in place with the unit index, so the change
                        // persists into later frames.
                        if (cmd[1] == -1) {
                            cmd[1] = uidx;
                        }
                        // OR-ing lIso adds the night flag to whatever flags the command already
                        // carries.
                        state.playEffect(0, cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7] | lIso, cmd[8]);
                    }
                } else if (unit.mode2 == 0 && (unit.action == 6 || unit.action == 7)) {
                    int uyf = uy0 - 35;
                    int uz = ((int) unit.posY * 100) + 1000 + 50;
                    Facility highlightGroup = unit.attackFrame;
                    if (unit.attackFrame == null) {
                        state.drawSprite(0, 18, uidx, uz, 0, 0, ux0, uyf);
                    } else {
                        int[] retVal = unit.attackFrame.anchor.getGridPosition();
                        int targetIX = retVal[0];
                        int targetIY = retVal[1];
                        // With a target set, the marker is drawn over the target's grid position,
                        // with depth taken from the target's row.
                        uz = (targetIY * 100) + 1000 + 50;
                        targetIX = targetIX + offX;
                        targetIY = targetIY + (offY - 25);
                        state.drawSprite(0, 18, uidx, uz, 0, 0, targetIX, targetIY);
                    }
                }
                // This is true only while this screen is the current one.
                if (!(!isCurrentScreen())) {
                    if ((unit.effectType != -1) && (mode == 0)) {
                        int efY = unit.dirtLevel + offY - 2 - 4;
                        if (unit.ammo2 > 0) {
                            efY = efY - 8;
                        }
                        if (unit.mode2 == 1) {
                            efY = efY - 4;
                        }
                        if (Geometry.intersects(viewX, viewY, viewWidth, viewHeight, ux0 - 40, efY - 20, 80, 20)) {
                            state.playEffect(0, 0, -1, uz0 + 1000 + 100, 30, unit.effectType, ux0, efY, 0, unit.effectElapsed);
                        }
                    }
                    if (unit.mode2 == 1 && unit.cell.zone == 2) {
                        if (!((unit.trail == null) || (unit.trail.size() <= 0))) {
                            int cy = uy0 - 20;
                            if (unit.targetId != -1) {
                                cy = cy - 10;
                            }
                            cy = cy - Oscillator.wave(0, 6, 4, unit.effectFlags, 80);
                            if (unit.trail.size() > 0) {
                                if (Geometry.intersects(viewX, viewY, viewWidth, viewHeight, ux0 - 40, cy - 20, 80, 20)) {
                                    state.drawSprite(0, 17, uidx, uz0 + 1000 + 100, 0, -1, ux0, cy);
                                }
                            }
                        } else if (unit.action == 5) {
                            if ((unit.course != null) && (unit.course.info.count > 0)) {
                                int ex = ux0 - 16;
                                int ey = uy0 - 40;
                                if (unit.targetId != -1) {
                                    ey = ey - 10;
                                }
                                int eirt = 0;
                                if (unit.course.hasFlag(8388608)) {
                                    eirt = 2;
                                }
                                int[] labelBounds = state.labels.sprites[15].getPart(eirt, 0);
                                if (Geometry.intersects(viewX, viewY, viewWidth, viewHeight, ex, ey, labelBounds[4], labelBounds[5])) {
                                    state.drawSprite(0, 16, uidx, uz0 + 1000 + 50, 15, eirt, ex, ey);
                                }
                            }
                        }
                    }
                    boolean bFlag = (unit.mode2 == 3) ? (unit.ammo2 > 0 || pendingTarget == unit) : false;
                    if (bFlag) {
                        int cx = unit.labelX + offX;
                        int cy = unit.dirtLevel + offY - 2 - 5;
                        int[] labelBounds = state.getSpriteBounds(state.spriteSheet.sprites[63], cx, cy, 0);
                        if (Geometry.intersects(viewX, viewY, viewWidth, viewHeight, labelBounds[0] - 10, labelBounds[1], labelBounds[2] + 20, labelBounds[3])) {
                            state.drawSprite(0, 20, uidx, uz0 + 1000, 0, 0, cx, cy);
                        }
                    }
                }
            }
        }
        // The viewport is reset to the whole view on every call, overwriting any earlier dirty
        // rectangle.
        dirtyRect[0] = viewX;
        dirtyRect[1] = viewY;
        dirtyRect[2] = viewWidth;
        dirtyRect[3] = viewHeight;
        state.setViewport(offX, offY, dirtyRect);
    }

    private boolean isWalkable(int moveK, int x, int y)
    {
        return canPlaceAt(moveK, x, y, null) == 0;
    }

    /**
     * Selects plan planK, rebuilds the reach grids from sourceTile and clears any target, focus
     * and animation state. It always returns true.
     */
    private boolean selectPlayer(int planK, boolean cancel, Tile sourceTile, int moveK)
    {
        Enemy plan = state.enemies[planK];
        // lastSlot must be set before computeReach, which reads it.
        lastSlot = planK;
        // A negative range is stored as 0.
        rangeLimit = GameState.max(moveK, 0);
        selectedX = -1;
        selectedY = -1;
        if (cancel) {
            animating = false;
        }
        // Plans without flag 1024 use mode 1 and the others use mode 2.
        if (!(Bits.isSet(plan.flags, 1024))) {
            setMode(1);
        } else {
            setMode(2);
        }
        computeReach(sourceTile);
        animFrameA = 0;
        pendingTarget = null;
        hasTarget = false;
        focusUnit = null;
        animFrameB = 0;
        dirty = false;
        return true;
    }

    // Plays the effect on every layer whose bit is set in flags; unused layers stay -1.
    private int[] playOnLayers(int flags, int effectSystem, int effectId, int animIndex, int pairKey, int frameIndex, int x, int y, int layerMask, int flipMask)
    {
        // resultBuffer is static and shared, so each call overwrites the array the previous call
        // returned. Callers must read it before calling again.
        GeometryUtils.fill(resultBuffer, -1);
        if (flags == 0) {
            return resultBuffer;
        }
        byte layer = 0;
        // Only bits 0 to 3 of flags are checked; higher bits are ignored.
        while (layer < 4) {
            if (Bits.isSet(flags, 1 << layer)) {
                resultBuffer[layer] = state.playEffect(layer, effectSystem, effectId, animIndex, pairKey, frameIndex, x, y, layerMask, flipMask);
            }
            layer++;
        }
        return resultBuffer;
    }

    private void computeReach(Tile sourceTile)
    {
        TileMap tm = state.tileMap;
        int width = tm.getWidth();
        int height = tm.getHeight();
        // The grids are reallocated only when the map size changes. Otherwise they are reused, and
        // every cell is rewritten below.
        if (occupied == null || occupied.length != height || occupied[0].length != width) {
            occupied = new boolean[height][width];
        }
        if (costGrid == null || costGrid.length != height || costGrid[0].length != width) {
            costGrid = new int[height][width];
        }
        for (int row = 0; row < occupied.length; row++) {
            for (int col = 0; col < occupied[row].length; col++) {
                costGrid[row][col] = canPlaceAt(lastSlot, col, row, sourceTile);
                // A cost of 0 from canPlaceAt counts as placeable, the same test isWalkable uses.
                occupied[row][col] = costGrid[row][col] == 0;
            }
        }
        if (blocked == null || blocked.length != height || blocked[0].length != width) {
            blocked = new boolean[height][width];
        }
        for (int row = 0; row < blocked.length; row++) {
            for (int col = 0; col < blocked[row].length; col++) {
                blocked[row][col] = checkPlacement(lastSlot, col, row, sourceTile, true) == 0;
            }
        }
    }

    /**
     * Nothing is drawn for a null tile or a frame with no parts.
     */
    private void drawOverlay(Tile tile, SpriteSheet pos, int flags, int x, int y, int pixel_count, int ox, int oy)
    {
        if (tile == null) {
            return;
        }
        int tx = tile.column;
        int ty = tile.row;
        // Packs the cell into one key. For example, row 3 column 7 gives 307. Keys stay distinct
        // only while the column is below 100.
        int tAlt = ty * 100 + tx;
        int[][] seg = pos.sprites[pixel_count].getFrameParts(ox);
        if (seg.length <= 0) {
            return;
        }
        // Each sheet has its own effect system. Ids from the second alt sheet are moved into the
        // 1000s so they do not collide with ids from the first.
        int max = 6;
        if (pos == state.spriteSheet) {
            max = 5;
        } else if (pos == state.altSheets[0]) {
            max = 15;
            pixel_count = (pixel_count % 1000);
        } else if (pos == state.altSheets[1]) {
            max = 15;
            pixel_count = (pixel_count % 1000) + 1000;
        }
        int baseH = tile.getTerrain() + 0;
        int[] ei = null;
        for (int i = 0; i < seg.length; i++) {
            // Marker parts draw nothing. A -9 part rebases the height from its entry at index 7,
            // and a -8 part stores a box that applies only to the next drawn part.
            if (seg[i][1] == -9) {
                int rootId = pos.sprites[(pixel_count % 1000)].getPart(ox, i)[7];
                baseH = tile.getScaledY(rootId) + 0;
            } else if (seg[i][1] == -8) {
                ei = GameState.toRectangle(seg[i]);
            } else {
                int[] addrs = playOnLayers(flags, max, tAlt, baseH, pixel_count, ox, x, y, oy, i);
                if (ei != null) {
                    // The screen offset is removed so the box is placed by map-space y, scaled by
                    // 100 like the other depth values.
                    int uy = (y - (viewY - cursorY)) * 100;
                    for (int i2 = 0; i2 < addrs.length; i2++) {
                        if (!(addrs[i2] == -1)) {
                            LayoutSolver.addBox(i2, x, uy, ei, addrs[i2]);
                        }
                    }
                    ei = null;
                }
            }
        }
    }
}
