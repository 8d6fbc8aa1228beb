package app.game;

import app.battle.Enemy;
import app.battle.Entity;
import app.game.GameState;
import layout.LayoutSolver;
import java.io.IOException;
import java.util.Vector;
import kairo.android.ui.p;
import kairo.android.ui.s;
import game.unit.Unit;
import app.map.Tile;
import app.map.TileMap;

public final class GameScreen extends BaseScreen {

    // Visible map area on screen; viewWidth/viewHeight are recomputed on every paint.
    public static int viewX = 0;
    public static int viewY = 23;
    public static int viewWidth = 240;
    /**
     * Starts at 217; paint replaces both sizes with values based on the screen size.
     */
    public static int viewHeight = 240 - GameScreen.viewY;
    public static boolean paused = false;

    // Fill colours for newly exposed strips of the map buffer.
    public static final int COLOR_GREEN = p.a(89, 182, 50);
    public static final int MAGENTA = p.a(255, 0, 255);

    public Unit focusUnit;
    public Tile focusCell;

    // Values last drawn on the status bar, compared to skip needless redraws.
    public int drawnSeason;
    public int drawnYear;
    public int drawnMonth;
    public int drawnTime;
    public long drawnMoney;

    public int zoomLevel;
    public int altZoomLevel;
    public boolean dirty;
    public boolean recenterPending;
    protected long dragTime;
    int[] extraBuffer;
    public int mode;
    private int selectStartX;
    private int selectStartY;
    /**
     * A value of Integer.MAX_VALUE makes the next buffer shift a full refill.
     */
    private int lastScrollX;
    private int lastScrollY;
    private int holdFrames;
    /**
     * Set to 40 on movement and counted down once per unchanged scroll call.
     */
    private int idleCountdown;
    private int targetStep;
    private int anchorX;
    private int anchorY;
    protected boolean canScroll;
    private Command command;
    private int secondaryFrame;
    private int paintStage;
    private int paintStep;
    private boolean initialized;
    private int effectCount;
    private int floatCount;
    private int enemyIndex;
    public int frame;
    public int gridSize;
    public int[] buffer;
    public int level;
    public int hitCount;
    public int clickCount;
    /**
     * Integer.MAX_VALUE means no season icon slide; any other value is the current slide step,
     * which ends at 15.
     */
    public int seasonTransition;
    public int eventCount;
    public int hoverType;
    public int extraValue;
    public int extraCount;
    public int extraIndex;
    public int cursorX;
    public int cursorY;
    public Unit pendingTarget;
    public boolean hasTarget;

    public float zoom = 1.0F;
    int[] seasonIcons = new int[2];
    private int[][] dirtyRects;
    private int[] returnedCell;
    private int[] cursorCell;
    private int[][] neighborOffsets;

    // Swipe momentum and its not yet applied fractional remainder.
    protected kairo.android.e.a.b_2 swipe;
    protected kairo.android.e.a.b_2 swipeRemainder;

    /**
     * Redraws the status bar (year, month, clock, season icon and money)
     * when any of the shown values changed or the season icon is sliding.
     */
    private void drawStatusBar() {
        int seconds = state.getClockSeconds();
        // Truncates to whole half hours, so the clock and drawnTime change at most once per 30
        // minutes. For example, 3725 seconds gives 62 minutes, which is shown as 60.
        int minutes = seconds / 60 / 30 * 30;
        int[] ints = state.vars.ints;
        long[] longs = state.vars.longs;
        int seasonIcon;
        if (state.useAltSeasonIcon()) {
            seasonIcon = 4;
        } else {
            seasonIcon = GameState.seasonOf(ints[1]);
        }
        // While seasonTransition is not Integer.MAX_VALUE, this test always fails, so the bar is
        // redrawn on every call and the slide can advance.
        if (!(drawnYear == ints[0] && drawnMonth == ints[1] && drawnTime == minutes && drawnMoney == longs[0]
                && seasonTransition == Integer.MAX_VALUE && drawnSeason == seasonIcon)) {
            p g = GraphicsPool.a(state.statusBarImage);
            g.h();
            state.uiSprites.a(g, 0.0F, 0.0F, 4, 0);
            state.uiSprites.a(g, 24.0F, 0.0F, 4, 1);
            state.uiSprites.a(g, 133.0F, 0.0F, 4, 2);
            int stripWidth = Pointer.s() - 148 - 2;
            GameState.drawTiled(g, 148, 0, state.uiSprites.b[4], 3, stripWidth);
            state.uiSprites.a(g, stripWidth + 148, 0.0F, 4, 4);
            // When h.a() is false, three-digit years (shown year 100 and up) are moved 5 px right.
            int yearShift = !kairo.android.i.h.a() && 100 <= state.vars.ints[0] + 1 ? 5 : 0;
            if (kairo.android.i.h.a()) {
                state.uiSprites.a(g, 47.0F, 6.0F, 1, 0);
                state.drawNumber(g, 21, "", state.vars.ints[0] + 1, "", 45.0F, 6.0F, 0, 4);
            } else {
                state.uiSprites.b[1].a(g, 27.0F, 7.0F, state.uiSprites.a, 0);
                state.drawText(g, 21, String.valueOf(state.vars.ints[0] + 1), yearShift + 60, 7.0F, 0);
            }
            drawnYear = state.vars.ints[0];
            if (kairo.android.i.h.a()) {
                state.uiSprites.a(g, 83.0F, 6.0F, 1, 1);
                state.drawNumber(g, 21, "", state.vars.ints[1] + 1, "", 81.0F, 6.0F, 0, 4);
            } else {
                state.uiSprites.b[1].a(g, 66.0F, 7.0F, state.uiSprites.a, 1);
                state.drawText(g, 21, String.valueOf(state.vars.ints[1] + 1), 98.0F, 7.0F, 0);
            }
            drawnMonth = state.vars.ints[1];
            // Before or after noon
            int meridiem = seconds < 43200 ? 0 : 1;
            state.uiSprites.a(g, 99.0F, 2.0F, 45, meridiem);
            int hour = minutes / 60 % 12;
            // Hour 0 reads 12 unless h.a() is true, in which case it stays 0.
            int shownHour = !kairo.android.i.h.a() && hour == 0 ? 12 : hour;
            int minute = minutes % 60;
            // After the half-hour rounding the minute is always 0 or 30, so the pad only ever
            // turns 0 into "00".
            String pad = minute < 10 ? "0" : "";
            state.drawNumber(g, 22, "", shownHour, "", 116.0F, 11.0F, 0, 4);
            state.drawNumber(g, 22, pad, minute, "", 137.0F, 11.0F, 0, 4);
            state.digitSprites.a(g, 117.0F, 11.0F, 22, 10);
            drawnTime = minutes;
            if (seasonTransition == Integer.MAX_VALUE) {
                int season = GameState.seasonOf(state.vars.ints[1]);
                int icon = state.useAltSeasonIcon() ? 4 : season;
                state.uiSprites.a(g, 0.0F, 0.0F, 44, icon);
                drawnSeason = seasonIcon;
            } else {
                // Slide the old season icon out and the new one in.
                if (state.useAltSeasonIcon()) {
                    seasonIcons[0] = 4;
                    seasonIcons[1] = GameState.seasonOf(state.vars.ints[1]);
                } else {
                    seasonIcons[0] = GameState.seasonOf(state.vars.ints[1]);
                    seasonIcons[1] = 4;
                }
                g.a(1.0F, 2.0F, 22.0F, 19.0F);
                seasonTransition++;
                int offset = kairo.android.c.a_2.a(0, 24, 15, seasonTransition, 50);
                // seasonIcons[0] is drawn 24 px above seasonIcons[1], and both move together as
                // offset changes.
                state.uiSprites.a(g, 0.0F, offset - 24, 44, seasonIcons[0]);
                state.uiSprites.a(g, 0.0F, offset, 44, seasonIcons[1]);
                // After step 15 the slide ends; Integer.MAX_VALUE is the "no slide" marker tested
                // above.
                if (seasonTransition >= 15) {
                    seasonTransition = Integer.MAX_VALUE;
                }
                g.c();
                // drawnSeason does not match any non-negative icon while sliding, so the call
                // after the slide ends redraws once more with the static icon.
                drawnSeason = -1;
            }
            // Negative money is drawn in red.
            if (state.vars.longs[0] >= 0L) {
                g.a(p.a(0, 0, 0));
            } else {
                g.a(p.a(255, 0, 0));
            }
            g.a(formatMoney(state.vars.longs[0]), Pointer.s() - 9, 6.0F, 4);
            drawnMoney = state.vars.longs[0];
            GraphicsPool.b(g);
        }
    }

    /**
     * Shifts the map buffer by the camera movement since the last call and fills
     * the newly exposed strips. Returns those strips, or null if the camera did not move.
     */
    private int[][] scrollMapBuffer() {
        int[][] rects;
        if (lastScrollX == cursorX && lastScrollY == cursorY) {
            rects = null;
        } else {
            p g = GraphicsPool.a(GameState.mapLayerImage);
            int savedWidth = GameScreen.viewWidth;
            int savedHeight = viewHeight;
            // viewWidth and viewHeight hold the visible size only during this method. The finally
            // block restores them and returns g to the pool even if drawing throws.
            try {
                GameScreen.viewWidth = getVisibleWidth();
                viewHeight = getVisibleHeight();
                boolean transparent = state.vars.ints[10] == 1;
                // The shared dirtyRects array is returned and overwritten by the next call. Only
                // the strips filled in this call are current: one per moved axis, so at most two.
                rects = dirtyRects;
                int color = COLOR_GREEN;
                if (transparent) {
                    color = MAGENTA;
                }
                // Integer.MAX_VALUE in lastScrollX means no earlier position is kept, so the whole
                // view counts as exposed.
                if (lastScrollX == Integer.MAX_VALUE) {
                    rects[0][0] = GameScreen.viewX;
                    rects[0][1] = GameScreen.viewY;
                    rects[0][2] = GameScreen.viewWidth;
                    rects[0][3] = viewHeight;
                    if (transparent) {
                        GameState.mapLayer.b(0, 0, 0);
                    } else {
                        g.a(color);
                        g.g(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, viewHeight);
                    }
                } else {
                    // A positive difference means the camera moved left or up. Example: with a 240
                    // px view and cursorX going from 100 to 110, camDiffX is -10. The kept 230 px
                    // start at left 10 and shift by -10, and the strip from x 230 to 240 is
                    // filled.
                    int camDiffX = lastScrollX - cursorX;
                    int camDiffY = lastScrollY - cursorY;
                    int absX = Math.abs(camDiffX);
                    int absY = Math.abs(camDiffY);
                    int left = GameScreen.viewX;
                    int top = GameScreen.viewY;
                    int width = GameScreen.viewWidth;
                    int height = viewHeight;
                    int keptWidth = width - absX;
                    if (camDiffX < 0) {
                        left += absX;
                    }
                    int keptHeight = height - absY;
                    if (camDiffY < 0) {
                        top += absY;
                    }
                    int count;
                    // A negative kept size means the move exceeds the view, so nothing can be
                    // reused.
                    if (keptWidth >= 0 && keptHeight >= 0) {
                        if (camDiffX != 0 || camDiffY != 0) {
                            g.a(left, top, keptWidth, keptHeight, camDiffX, camDiffY);
                        }
                        if (camDiffX < 0) {
                            rects[0][0] = GameScreen.viewWidth - absX;
                            rects[0][1] = GameScreen.viewY;
                            rects[0][2] = absX;
                            rects[0][3] = viewHeight;
                            count = 1;
                        } else if (camDiffX > 0) {
                            rects[0][0] = 0;
                            rects[0][1] = GameScreen.viewY;
                            rects[0][2] = absX;
                            rects[0][3] = viewHeight;
                            count = 1;
                        } else {
                            count = 0;
                        }
                        if (camDiffY < 0) {
                            rects[count][0] = GameScreen.viewX;
                            rects[count][1] = GameScreen.viewY + viewHeight - absY;
                            rects[count][2] = GameScreen.viewWidth;
                            rects[count][3] = absY;
                            count++;
                        } else if (camDiffY > 0) {
                            rects[count][0] = GameScreen.viewX;
                            rects[count][1] = GameScreen.viewY;
                            rects[count][2] = GameScreen.viewWidth;
                            rects[count][3] = absY;
                            count++;
                        }
                    } else {
                        // Moved farther than the view: everything is exposed.
                        rects[0][0] = GameScreen.viewX;
                        rects[0][1] = GameScreen.viewY;
                        rects[0][2] = GameScreen.viewWidth;
                        rects[0][3] = viewHeight;
                        count = 1;
                    }
                    // With the transparent layer, the exposed strips are left unfilled.
                    if (!transparent) {
                        g.a(color);
                        for (int i = 0; i < count; i++) {
                            g.g(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
                        }
                    }
                }
                // These are updated only after a completed shift, so a throw repeats the whole
                // shift on the next call.
                lastScrollX = cursorX;
                lastScrollY = cursorY;
            } finally {
                GraphicsPool.b(g);
                GameScreen.viewWidth = savedWidth;
                viewHeight = savedHeight;
            }
        }
        return rects;
    }

    private void reapplyMode() {
        applyStateBounds(mode);
    }

    /**
     * Scrolls from held direction keys, touches near the view edges or leftover
     * swipe momentum. Speed grows with zoom and the time a key is held.
     * Returns whether the cursor position changed.
     */
    private boolean scrollView() {
        // A dragTime of 75 gives a zoom of 1.5; values below 50 give 1 and values from 100 up give
        // 2.
        zoom = GameState.clamp(dragTime / 50.0F, 1.0F, 2.0F);
        // deltaY starts as the straight scroll speed
        int deltaY;
        int diagonalSpeed;
        // Tier limits shrink as zoom grows. At zoom 2, speeds are 6 (diagonal 8) for 1 held frame,
        // 12 (16) up to 10 frames, then 24 (20). At zoom 1 they are 3 (4), 6 (8), then 12 (10).
        if (holdFrames <= (int) (3.0F / zoom)) {
            deltaY = (int) (3.0F * zoom);
            diagonalSpeed = (int) (4.0F * zoom);
        } else if (holdFrames <= (int) (20.0F / zoom)) {
            deltaY = (int) (6.0F * zoom);
            diagonalSpeed = (int) (8.0F * zoom);
        } else {
            deltaY = (int) (12.0F * zoom);
            diagonalSpeed = (int) (10.0F * zoom);
        }

        boolean up = GraphicsPool.a(131072);
        boolean down = GraphicsPool.a(524288);
        boolean left = GraphicsPool.a(65536);
        boolean right = GraphicsPool.a(262144);
        boolean edgePan = false;

        // Edge panning needs no held key, a mode from 1 to 4, a held touch, dirty false and
        // canScroll true. A touch within 24 px of an edge pans toward it, and corners pan
        // diagonally.
        if (!up && !down && !left && !right
                && (mode == 1 || mode == 2 || mode == 3 || mode == 4)
                && Pointer.c(17) && !dirty && canScroll) {
            int touchX = Pointer.b_4;
            int touchY = Pointer.c;
            int width = GameScreen.viewWidth;
            // Because of the 22 subtracted here, the bottom band starts 46 px above the bottom of
            // the view.
            int height = viewHeight - 22;
            if (touchY < viewY + 24) {
                up = true;
            }
            if (touchX > width + GameScreen.viewX - 24) {
                right = true;
            }
            if (touchY > viewY + height - 24) {
                down = true;
            }
            if (touchX < GameScreen.viewX + 24) {
                left = true;
            }
            edgePan = up || right || down || left;
        }

        int deltaX;
        // Diagonals move x by the full diagonal speed and y by half of it, a 2:1 slope.
        if (right && up) {
            deltaX = diagonalSpeed / 1;
            deltaY = -diagonalSpeed / 2;
        } else if (right && down) {
            deltaX = diagonalSpeed / 1;
            deltaY = diagonalSpeed / 2;
        } else if (left && up) {
            deltaX = -diagonalSpeed / 1;
            deltaY = -diagonalSpeed / 2;
        } else if (left && down) {
            deltaX = -diagonalSpeed / 1;
            deltaY = diagonalSpeed / 2;
        } else if (up) {
            deltaY = -deltaY;
            deltaX = 0;
        } else if (down) {
            // Down keeps deltaY positive, as the tiers set it.
            deltaX = 0;
        } else if (right) {
            deltaX = deltaY;
            deltaY = 0;
        } else if (left) {
            deltaX = -deltaY;
            deltaY = 0;
        } else {
            deltaY = 0;
            deltaX = 0;
        }

        int oldX = state.vars.ints[4];
        int oldY = state.vars.ints[5];
        if (deltaX == 0 && deltaY == 0) {
            holdFrames = 0;
            // Each idle frame adds swipe to the remainder, divides swipe by 1.75, and applies only
            // the whole part of the remainder, keeping the fraction. For example, 7 on x adds 7,
            // 4, 2.29, 1.31 and 0.75, after which 0.43 is zeroed.
            if (swipe.a != 0.0F || swipe.c != 0.0F) {
                swipeRemainder.a(swipe.a, swipe.b, swipe.c);
                swipe.b(swipe.a / 1.75F, swipe.b / 1.75F, swipe.c / 1.75F);
                if (Math.abs(swipe.a) < 0.5F) {
                    swipe.a = 0.0F;
                }
                if (Math.abs(swipe.c) < 0.5F) {
                    swipe.c = 0.0F;
                }
                int stepX = (int) swipeRemainder.a;
                int stepY = (int) swipeRemainder.c;
                swipeRemainder.a(-stepX, 0.0F, -stepY);
                // Outside modes 1 to 4, momentum moves the camera (cursorX/cursorY); inside them,
                // it moves the cursor pixel in ints[4]/ints[5].
                if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                    centerPanel(stepX + cursorX, stepY + cursorY);
                } else {
                    layoutPanel(stepX + state.vars.ints[4], stepY + state.vars.ints[5]);
                }
                // idleCountdown restarts at 40 when momentum stops. In modes 0, 5 and 8 it stays 0
                // while momentum runs.
                if (swipe.a == 0.0F && swipe.c == 0.0F) {
                    idleCountdown = 40;
                } else if (mode == 0 || mode == 5 || mode == 8) {
                    idleCountdown = 0;
                }
                // Returns true on every momentum frame, even when the position did not change, and
                // skips the idleCountdown update below.
                return true;
            }
        } else {
            holdFrames++;
            if (edgePan) {
                TileMap map = state.tileMap;
                int mapRight = map.left + map.width;
                int mapBottom = map.top + map.height;
                // The cursor pixel stays at least 6 px inside the right and bottom map edges, and
                // the camera keeps the visible area inside the map.
                state.vars.ints[4] = GameState.clamp(state.vars.ints[4] + deltaX, map.left, mapRight - 6);
                state.vars.ints[5] = GameState.clamp(state.vars.ints[5] + deltaY, map.top, mapBottom - 6);
                cursorX = GameState.clamp(deltaX + cursorX, map.left, mapRight - getVisibleWidth());
                // Y is bounded with max and then min, so on a map shorter than the visible height
                // the bottom bound wins and cursorY can go above map.top.
                cursorY = GameState.max(cursorY + deltaY, map.top);
                cursorY = GameState.min(cursorY, mapBottom - getVisibleHeight());
            } else {
                if (recenterPending) {
                    // Moves the cursor pixel to the centre of the visible area before applying
                    // this move.
                    state.vars.ints[4] = cursorX + getVisibleWidth() / 2;
                    state.vars.ints[5] = cursorY + getVisibleHeight() / 2;
                    recenterPending = false;
                }
                layoutPanel(deltaX + state.vars.ints[4], deltaY + state.vars.ints[5]);
            }
            // Any keyed or edge move cancels leftover momentum.
            swipe.b(0.0F, 0.0F, 0.0F);
        }
        boolean changed;
        // Only the cursor pixel counts as a change; movement of the camera alone returns false.
        if (oldX == state.vars.ints[4] && oldY == state.vars.ints[5]) {
            changed = false;
        } else {
            changed = true;
        }
        if (changed) {
            idleCountdown = 40;
        } else {
            // Counts down by one per unchanged call and never goes below 0.
            idleCountdown = GameState.max(idleCountdown - 1, 0);
        }
        return changed;
    }

    private Tile getCellAtCursor() {
        int[] c = getCursorCell();
        // Returns null when the cursor cell is off the map; tiles are indexed as [row][column].
        if (!state.tileMap.isInBounds(c[0], c[1])) return null;
        return state.tileMap.tiles[c[1]][c[0]];
    }

    /**
     * Converts the cursor pixel into the tile under it, preferring a raised
     * neighbouring tile whose top covers that pixel.
     */
    private int[] getCursorCell() {
        int px = state.vars.ints[4];
        int py = state.vars.ints[5];
        int wy = TileMap.toIsoY(py);
        int[] d2n = state.tileMap.cellAt(px, wy);
        int adjustedX = d2n[0];
        int adjustedY = d2n[1];
        int[][] neighborOffsets = this.neighborOffsets;
        // cellAt is rerun with each neighbour's height offset added, and the first neighbour whose
        // raised top maps to a different cell wins. The order of neighborOffsets therefore decides
        // between candidates.
        for (int i = 0; i < neighborOffsets.length; i++) {
            int nx = neighborOffsets[i][0] + adjustedX;
            int ny = neighborOffsets[i][1] + adjustedY;
            // Neighbours without a tile are skipped before tiles[ny][nx] is read.
            if (!state.tileMap.hasTile(nx, ny)) continue;
            int[] n2d = state.tileMap.cellAt(px, state.tileMap.tiles[ny][nx].getHeightOffset() + wy);
            if (n2d[0] != adjustedX || n2d[1] != adjustedY) {
                adjustedX = n2d[0];
                adjustedY = n2d[1];
                break;
            }
        }
        cursorCell[0] = adjustedX;
        cursorCell[1] = adjustedY;
        // The returned array is shared and overwritten on every call, so copy it before calling
        // again.
        returnedCell[0] = cursorCell[0];
        returnedCell[1] = cursorCell[1];
        return returnedCell;
    }

    /**
     * Collects the occupied tiles on the straight line from the selection start
     * to the cursor, along the longer axis.
     */
    private Vector getHighlightedCells() {
        int[] cell = getCursorCell();
        Vector highlightedCells = new Vector();
        // selectStartX of -1 means no start is set, and the result is empty.
        if (selectStartX != -1) {
            int x0 = GameState.minOf(selectStartX, cell[0]);
            int y0 = GameState.minOf(selectStartY, cell[1]);
            int x1 = GameState.maxOf(selectStartX, cell[0]);
            int y1 = GameState.maxOf(selectStartY, cell[1]);
            int y;
            int endY;
            int dir;
            int endX;
            int startX;
            // Ties use the vertical line, and the line runs through the start's row or column, not
            // the cursor's. Example: start (2,5) and cursor (7,6) give a width of 5 against a
            // height of 1, so row 5 from x 2 to 7 is scanned with dir 4.
            if (x1 - x0 > y1 - y0) {
                endY = y = selectStartY;
                dir = 4;
                endX = x1;
                startX = x0;
            } else {
                startX = endX = selectStartX;
                endY = y1;
                y = y0;
                dir = 0;
            }
            for (; y <= endY; y++) {
                for (int x = startX; x <= endX; x++) {
                    // Off-map cells are skipped, and only occupied tiles are added, as {column,
                    // row, dir}.
                    if (x >= 0 && x < state.tileMap.getWidth() && y >= 0 && y < state.tileMap.getHeight()) {
                        Tile n0 = state.tileMap.tiles[y][x];
                        if (n0.getOccupant() != null) {
                            highlightedCells.addElement(new int[] { n0.column, n0.row, dir });
                        }
                    }
                }
            }
        }
        return highlightedCells;
    }

    private int countMatchingCells() {
        Vector cells2 = getHighlightedCells();
        // enemyIndex must be a valid index into state.enemies; -1 would throw here.
        Enemy hovered = state.enemies[enemyIndex];
        int totalHoveredTiles = 0;
        for (int i = 0; i < cells2.size(); i++) {
            int[] cell2 = (int[]) cells2.elementAt(i);
            Tile n2 = state.tileMap.tiles[cell2[1]][cell2[0]];
            n2.getOccupant();
            // Each qualifying cell adds the hovered enemy's areaValue once, so the total is
            // areaValue times the number of qualifying cells.
            if (state.tileMap.hasTile(n2.column, n2.row) && isWalkable(hovered.kind, n2.column, n2.row)
                    || hovered.kind == 65 && n2.isPathClear() && n2.getTotalHeight() == 0 && n2.unitId != 65) {
                totalHoveredTiles += state.enemies[enemyIndex].areaValue;
            }
        }
        return totalHoveredTiles;
    }

    private void clearSelectionFlag() {
        // Mode 3 keeps the mark, and an enemyIndex of -1 means nothing is marked.
        if (mode != 3 && enemyIndex != -1 && state.enemies[enemyIndex].marked) {
            state.enemies[enemyIndex].marked = false;
        }
    }

    @Override
    public final int mapCoordinate(int x, int y) {
        return super.mapCoordinate(x, y);
    }

    /** Starts targeting with the given unit and keeps the cursor position as anchor. */
    public final void startTargeting(Unit unit) {
        pendingTarget = unit;
        focusUnit = unit;
        focusCell = null;
        targetStep = 0;
        // The anchor is the cursor pixel at the moment targeting starts.
        anchorX = state.vars.ints[4];
        anchorY = state.vars.ints[5];
        setMode(5);
        // Set after setMode(5), so it is true on return whatever setMode does.
        hasTarget = true;
    }

    @Override
    public final void paint(p g) {
        super.paint(g);
        // Recomputed from the screen size on each paint, replacing the initial 240-based values.
        viewWidth = Pointer.s() - viewX;
        viewHeight = Pointer.t() - viewY;
        paintStage = 2;
        paintStep = 0;
        // Zoom is kept within getMinZoom() to 240, and applyZoom runs only when it was out of
        // range.
        int z = GameState.clamp(zoomLevel, getMinZoom(), 240);
        if (z != zoomLevel) {
            applyZoom(z);
        }
        try {
            drawScene(g);
        } catch (Exception e3) {
            throw e3;
        }
        // If drawScene throws, the exception is rethrown before this line and paintStage stays 2.
        paintStage = -1;
    }

    @Override
    public final boolean loadLevel() throws IOException {
        super.loadLevel();
        if (!initialized) {
            if (state.vars.ints[30] == 1) {
                // Group 0 is skipped. Finished entities are completed before the queues are
                // cleared, and ints[30] is reset so this runs once per set flag.
                for (int n = 1; n < state.entityGroups.length; ++n) {
                    Entity[] temp = state.entityGroups[n];
                    for (int i = 0; i < temp.length; ++i) {
                        final Entity e2 = temp[i];
                        if (e2.isDone()) {
                            e2.complete();
                        }
                    }
                }
                state.entityQueue.removeAllElements();
                state.effectQueue.removeAllElements();
                state.vars.ints[30] = 0;
            }
            if (state.mapSprites != null) {
                state.mapSprites.a();
            }
            // Dropped here so the map sprites are reloaded below for the current map id.
            state.mapSprites = null;
            if (command == null) {
                command = new Command(2, 5, 25);
            }
            layoutPanel(state.vars.ints[4], state.vars.ints[5]);
            frame = 0;
            secondaryFrame = 0;
            state.effectQueue.removeAllElements();
            TileMap.reset();
        }
        seasonTransition = Integer.MAX_VALUE;
        if (state.overlaySprites != null) {
            state.overlaySprites.a();
        }
        state.overlaySprites = null;
        if (state.extraSprites != null) {
            state.extraSprites.a();
        }
        state.extraSprites = null;
        if (state.uiSprites != null) {
            state.uiSprites.a();
        }
        state.uiSprites = new s();
        state.uiSprites.b(kairo.android.d.e_2.a(1, 14));
        if (state.mapSprites == null) {
            state.mapSprites = new s("img" + state.getMapId() + ".inf", null, null, null, null, null, null);
            state.mapSprites.b(kairo.android.d.e_2.a(1, 25));
        }
        if (state.variantName.startsWith("P")) {
            // The old character sprites are freed and memory is released before loading, so both
            // sets are never held at once.
            if (state.characterSprites[0] != null) {
                state.characterSprites[0].a();
            }
            state.characterSprites[0] = null;
            if (state.characterSprites[1] != null) {
                state.characterSprites[1].a();
            }
            state.characterSprites[1] = null;
            GameState.freeMemory();
            kairo.android.i.g_2 inputstream1 = null;
            try {
                final byte[] abyte1 = kairo.android.d.e_2.a(1, 15);
                inputstream1 = new kairo.android.i.g_2(abyte1);
                // Every entry is read from one stream in reverse index order, so this order must
                // match the data layout.
                for (int n2 = state.characterSprites.length - 1; n2 >= 0; --n2) {
                    if (state.characterSprites[n2] != null) {
                        state.characterSprites[n2].a();
                    }
                    state.characterSprites[n2] = new s(GameState.CHARACTER_FILES[n2],
                            null, null, null, null, null, null);
                    state.characterSprites[n2].b(inputstream1);
                    // Keep only the frame set selected by ints[35].
                    for (int n3 = 0; n3 <= 15; ++n3) {
                        // If ints[35] is outside 0 to 15, all 16 frame sets are dropped.
                        if (state.vars.ints[35] != n3) {
                            state.characterSprites[n2].d[0][n3] = null;
                        }
                    }
                    state.characterSprites[n2].c(inputstream1);
                }
            } finally {
                // The stream is closed even when a read throws.
                if (inputstream1 != null) {
                    inputstream1.a();
                }
            }
        }
        GameState.freeMemory();
        // Both zoom levels reset on every load.
        zoomLevel = 100;
        altZoomLevel = 120;
        initView();
        // Covers loads where initialized is true, which skip the earlier creation.
        if (command == null) {
            command = new Command(2, 5, 25);
        }

        // An ints[18] other than -1 starts in mode 6; otherwise the screen starts in mode 0.
        if (state.vars.ints[18] != -1) {
            setMode(6);
        } else {
            setMode(0);
        }
        frame = 0;
        gridSize = 0;
        buffer = new int[2];
        level = 0;
        clickCount = 0;
        hitCount = 0;
        eventCount = 0;
        hoverType = 0;
        secondaryFrame = 0;
        state.effectQueue.removeAllElements();

        LayoutSolver.enable();
        updateSpawnRange();

        if (effectCount > 0) {
            floatCount = 10;
        } else {
            floatCount = 0;
        }

        app.a(state.config.values[16]);
        super.setMapCoordinate(393216, super.mapCoordinate(393216, 0));

        updateCursorPosition();
        return true;
    }

    public final boolean selectIndex(int i) {
        // i must be a valid index into state.enemies; that enemy's startDir is passed on.
        return selectPlayer(i, true, null, state.enemies[i].startDir);
    }

}
