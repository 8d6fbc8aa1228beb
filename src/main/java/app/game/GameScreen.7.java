package app.game;

import app.game.GameState;
import kairo.android.geom.Geometry;
import kairo.android.graphics.vector.Vec2;
import kairo.android.input.InputDevice;
import kairo.android.input.TouchEvent;
import kairo.android.util.Bits;
import kairo.android.util.Pool;
import game.unit.Unit;
import app.map.Tile;
import app.map.TileMap;

public final class GameScreen extends BaseScreen {
    // Vertical offset subtracted from touch coordinates
    public static int baseY = 23;
    public int mode;
    private int selectedX;
    private boolean[][] occupied;
    private int[][] costGrid;
    private boolean[][] blocked;
    private int lastTileX;
    private int hoverSlot;
    private int lastSlot;
    private int rangeLimit;
    private boolean animating;
    private int animFrameB;
    public int dragStartX;
    public int zoomLevel;
    public int menuIndex;
    public int menuCount;
    public boolean hasSelection;
    public int level;
    public int blinkTimer;
    public int frame;
    public int flashTimer;
    public int cursorX;
    public int cursorY;
    public Unit pendingTarget;
    public boolean hasTarget;
    public Unit focusUnit;
    public Tile focusCell;
    protected Vec2 leftAnim;
    protected Vec2 attackPaint;
    protected Pool infoPanel;
    public boolean dragging;
    public boolean dirty;
    protected boolean dragActive;
    protected boolean canScroll;
    private int actionsLeft;
    public int lastDayA;
    public int boundsWidth;
    public int boundsHeight;
    public boolean needsRecenter;
    private int goldAmount;
    private int itemCount;
    private int anchorX;
    private int anchorY;
    private int[] cursorCoord;

    /**
     * Reuses the grids unless the map size changed. A null focus rebuilds occupancy from tiles
     * with flag 2048 and clears the leader markers to -1. A non-null focus takes the column, row
     * and type from its group leader. Both paths end in mode 4 with the target cleared, and the
     * method always returns true.
     */
    public final boolean refreshVisibility(final Tile focus) {
        TileMap map = state.map;
        int w = map.getWidth();
        int h = map.getHeight();
        if (occupied == null || occupied.length != h || occupied[0].length != w) {
            occupied = new boolean[h][w];
        }
        if (costGrid == null || costGrid.length != h || costGrid[0].length != w) {
            costGrid = new int[h][w];
        }
        if (focus == null) {
            for (int row = 0; row < occupied.length; row++) {
                for (int col = 0; col < occupied[row].length; col++) {
                    occupied[row][col] = false;
                    Tile t = map.tiles[row][col];
                    if (t != null && t.hasFlags(2048)) {
                        occupied[row][col] = true;
                    }
                }
            }
            if (blocked == null || blocked.length != h || blocked[0].length != w) {
                blocked = new boolean[h][w];
            }
            for (int row = 0; row < blocked.length; row++) {
                for (int col = 0; col < blocked[row].length; col++) {
                    // blocked receives copied values rather than sharing the occupied arrays, so
                    // later changes to one do not show in the other.
                    blocked[row][col] = occupied[row][col];
                }
            }
            // -1 means no leader. The mode 4 spawn check in case 5 tests for it.
            lastTileX = -1;
            hoverSlot = -1;
            lastSlot = -1;
        } else {
            Tile tile = focus.getGroupLeader();
            lastTileX = tile.column;
            hoverSlot = tile.row;
            lastSlot = tile.getUnitTypeId();
            selectPlayer(lastSlot, false, tile, tile.getLevel());
            animating = false;
        }
        setMode(4);
        pendingTarget = null;
        hasTarget = false;
        focusUnit = null;
        animFrameB = 0;
        dirty = false;
        return true;
    }

    @Override
    public final boolean allowsCommand(final TouchEvent event) {
        boolean consumed = false;
        // Only device type 17 is handled, and it returns false. Every other device returns true.
        if (event.device.type == 17) {
            final int kind = event.action;
            InputDevice mods = event.device; final int deviceCode = mods.code;
            // Converts screen coordinates to map coordinates, scaled by 100 / getSpeed() and
            // offset by the cursor. Multiplying before dividing keeps integer precision. For
            // example, x = 50, speed 200 and cursorX 10 give 10 + 2500 / 200 = 35.
            int state2 = cursorX + (event.x * 100) / getSpeed();
            int state3 = cursorY + ((event.y - baseY) * 100) / getSpeed();
            float floatState1 = (event.dx * 100) / getSpeed();
            float floatState2 = (event.dy * 100) / getSpeed();
            switch (kind) {
                case 0:
                    // A new press discards the drag history and records the down position, which
                    // case 8 uses as the origin for its 4-unit drag test.
                    infoPanel.clear();
                    leftAnim.set(0, 0, 0);
                    dragActive = true;
                    canScroll = false;
                    actionsLeft = 40;
                    menuIndex = event.x;
                    menuCount = event.y;
                    dirty = false;
                    hasSelection = true;
                    flashTimer = 0;
                    if (mode == 0) {
                        state.vars.values[4] = state2;
                        state.vars.values[5] = state3;
                        needsRecenter = true;
                        int px = state.vars.values[4];
                        int py = state.vars.values[5];
                        // Find the first active, attackable unit whose sprite box contains the touch point
                        Unit found = null;
                        int unitIndex = 0;
                        while (unitIndex < state.units.size()) {
                            Unit cand = (Unit) state.units.elementAt(unitIndex);
                            if (cand.selectable && cand.isActive()) {
                                int[] fp = cand.commandData[0];
                                // The hit box is 22 by 34, or 28 by 40 when mode2 is 1. Both sides
                                // grow by 16 for the current target so it is easier to touch
                                // again.
                                int hb = 22;
                                int vb = 34;
                                if (cand.mode2 == 1) {
                                    hb = 28;
                                    vb = 40;
                                }
                                if (hasTarget && pendingTarget == cand) {
                                    hb += 16;
                                    vb += 16;
                                }
                                int by = fp[5] - cand.drawX - (hb / 2);
                                int bw = fp[6] - cand.checkpointIdx - vb;
                                boolean hit = by < px && px < by + hb
                                        && bw < py && py < bw + vb;
                                if (hit && cand.isAttackable()) {
                                    int dx = (int) (cand.posX - px);
                                    int dy = (int) ((cand.posY - 15f) - py);
                                    if (dx * dx + dy * dy < Integer.MAX_VALUE) {
                                        found = cand;
                                    }
                                    // Stops at the first attackable hit, so units earlier in the
                                    // list win overlaps.
                                    break;
                                }
                            }
                            unitIndex++;
                        }
                        if (found != null) {
                            // Re-touching the same target keeps its state. Only a new target
                            // resets goldAmount to 6 and spawns a pointer.
                            if (pendingTarget != found) {
                                pendingTarget = found;
                                goldAmount = 6;
                                hasTarget = false;
                                renderer.spawnPointer(2, 0, 0, -1, null).target = pendingTarget;
                            }
                        } else if (pendingTarget != null) {
                            // With no unit hit, the target is dropped if the tapped tile has flag
                            // 256 or goldAmount has run out.
                            int[] mapCoord = getCursorCell();
                            if (state.map.isInBounds(mapCoord[0], mapCoord[1])) {
                                Tile mt = state.map.tiles[mapCoord[1]][mapCoord[0]];
                                if (mt.hasFlags(256)) {
                                    pendingTarget = null;
                                }
                            }
                            if (goldAmount <= 0) {
                                pendingTarget = null;
                            }
                        }
                    } else if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                        canScroll = false;
                        int[] tileCoord = state.map.getTileIndex(state2, state3);
                        int tx = tileCoord[0];
                        int ty = tileCoord[1];
                        Tile cell = getCellAtCursor();
                        int[] cached = null;
                        if (cell != null) {
                            int[] cc = cursorCoord;
                            cc[0] = cell.column;
                            cc[1] = cell.row;
                            cached = cc;
                        }
                        if (cached != null && state.map.isInBounds(cached[0], cached[1])) {
                            if (tx != cached[0] || ty != cached[1]) {
                                int gx0 = cached[0];
                                int gz0 = cached[1];
                                int[] mainC = GameState.screenToGrid(state2, state3);
                                int mx1 = mainC[0];
                                int mz1 = mainC[1];
                                int spanH = 2000 / zoomLevel;
                                int[] sc = state.gridToScreen(gx0, gz0);
                                sc[0] += 30;
                                sc[1] -= state.map.heightAt((float) gx0, (float) gz0);
                                int[] topC = GameState.screenToGrid(sc[0], sc[1] - spanH);
                                int mx2 = topC[0];
                                int mz2 = topC[1];
                                // When the tap lands on a different tile than the cursor cell, it
                                // only counts if it falls inside a box around that cell's screen
                                // position. The box is raised by the terrain height and stretched
                                // by spanH = 2000 / zoomLevel above and below, so zoomLevel 100
                                // gives 20 and zoomLevel must not be zero. A miss breaks out of
                                // the switch, so canScroll stays false.
                                int[] botC = GameState.screenToGrid(sc[0], sc[1] + 30 + spanH);
                                int rw = botC[0] - mx2;
                                int rh = botC[1] - mz2;
                                if (!Geometry.contains(mx1, mz1, mx2, mz2, rw, rh)) {
                                    break;
                                }
                            }
                            canScroll = true;
                            dragActive = false;
                            if (mode == 2) {
                                if (selectedX == -1) {
                                    // A non-empty infoPanel makes the release in case 5 skip all
                                    // tap handling, so this press is never treated as a tap.
                                    infoPanel.add(new int[]{0, 0});
                                    ui.playEffect(1048576);
                                }
                            }
                        }

                    }
                    break;
                case 1:
                    if (infoPanel.size > 0 && dragActive) {
                        int[] lastPos = (int[]) infoPanel.items[0];
                        // The release velocity is the current delta minus the newest stored delta.
                        leftAnim.set((int) floatState1 - lastPos[0], 0, (int) floatState2 - lastPos[1]);
                        attackPaint.set(0, 0, 0);
                    }
                    dragActive = false;
                    break;
                case 5:
                    // Releases that recorded drag deltas are not taps, so none of the tap handling
                    // below runs.
                    if (infoPanel.size == 0) {
                        if (mode == 0 && pendingTarget != null) {
                            if (hasTarget) {
                                state2 = cursorX + (event.x * 100) / getSpeed();
                                state3 = cursorY + ((event.y - baseY) * 100) / getSpeed();
                                int tcx = (int) pendingTarget.posX;
                                int tcy = (int) (pendingTarget.posY - pendingTarget.boost
                                        - pendingTarget.getElevation());
                                if (pendingTarget.isAttackable()) {
                                    tcy -= 38;
                                    int tlx = tcx - 13;
                                    // The touch box is 26 wide and 38 tall, with its bottom at the
                                    // target's feet after boost and elevation are subtracted.
                                    if (Geometry.contains(state2, state3, tlx, tcy, 26, 38)) {
                                        ui.playEffect(1048576);
                                    }
                                }
                            } else {
                                state.vars.values[4] = cursorX + (progressPercent() / 2);
                                state.vars.values[5] = cursorY + (getProgressPercent() / 2);
                                trackUnit(pendingTarget);
                                // Bit 0x8000 of values[6] marks that the tracking hint was shown,
                                // so it appears only once.
                                boolean flagged = Bits.hasFlag(state.vars.values[6], 0x8000);
                                if (!flagged) {
                                    if (pendingTarget.mode2 == 1) {
                                        final String tag = Choice.localize("馬の追跡を開始します。<br>このあと、もう一回馬をタッチすると詳しい情報も見れます。", "");
                                        runCommand(tag);
                                    } else {
                                        final String tag = Choice.localize("人の追跡を開始します。<br>このあと、もう一回人をタッチすると詳しい情報も見れます。", "");
                                        runCommand(tag);
                                    }
                                    state.vars.values[6] |= 0x8000;
                                }
                            }
                        } else if (mode == 0) {
                            ui.playEffect(1048576);
                        }
                        if (canScroll) {
                            ui.playEffect(1048576);
                            Tile mainCell = getCellAtCursor();
                            // In mode 4 a pointer spawns only when a group leader is known (no -1
                            // markers), the touched cell is occupied, and it differs from the
                            // leader's own cell.
                            boolean dragSpawn = mode == 4 && lastSlot != -1 && lastTileX != -1
                                    && mainCell != null && occupied[mainCell.row][mainCell.column]
                                    && (mainCell.column != lastTileX || mainCell.row != hoverSlot);
                            boolean spawnMine = mode == 1 && mainCell != null
                                    && occupied[mainCell.row][mainCell.column];
                            if (spawnMine || (mode == 4 && dragSpawn)) {
                                int[] mapCoord = getCursorCell();
                                if (state.map.isInBounds(mapCoord[0], mapCoord[1])) {
                                    renderer.spawnPointer(3, 0, 0, -1, null).target =
                                            new int[]{mapCoord[0], mapCoord[1], lastSlot, rangeLimit};
                                }
                            }
                            // A scroll-enabled release ends here, so tapping never also selects a
                            // tile below.
                            break;
                        }
                        if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                            state2 = cursorX + (event.x * 100) / getSpeed();
                            state3 = cursorY + ((event.y - baseY) * 100) / getSpeed();
                            int[] tileCoord = state.map.getTileIndex(state2, state3);
                            if (state.map.isInBounds(tileCoord[0], tileCoord[1])) {
                                state.vars.values[4] = cursorX + (progressPercent() / 2);
                                state.vars.values[5] = cursorY + (getProgressPercent() / 2);
                                Tile tap = state.map.tiles[tileCoord[1]][tileCoord[0]];
                                pendingTarget = null;
                                focusUnit = null;
                                focusCell = tap;
                                itemCount = 0;
                                anchorX = state.vars.values[4];
                                anchorY = state.vars.values[5];
                                hasTarget = false;
                                dirty = true;
                            }
                        }

                    }
                    break;
                case 8:
                    // A press counts as a drag once it moves 4 or more units from the down point
                    // in either axis. After hasSelection is cleared it stays a drag until the next
                    // down event.
                    if (!hasSelection || Math.abs(menuIndex - event.x) >= 4 || Math.abs(menuCount - event.y) >= 4) {
                        hasSelection = false;
                        if (dragActive) {
                            if (needsRecenter) {
                                int cx = cursorX + (progressPercent() / 2);
                                int cy = cursorY + (getProgressPercent() / 2);
                                layoutPanel(cx, cy);
                                needsRecenter = false;
                            }
                            // 625 is 25 squared, so dragging is set once the per-event delta
                            // exceeds 25 units.
                            if (floatState1 * floatState1 + floatState2 * floatState2 > 625) {
                                dragging = true;
                            }
                            actionsLeft = 0;
                            if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                                layoutPanel(state.vars.values[4] - (int) floatState1,
                                        state.vars.values[5] - (int) floatState2);
                            } else {
                                centerPanel(cursorX - (int) floatState1, cursorY - (int) floatState2);
                            }
                        }
                        int[] pos;
                        if (canScroll) {
                            state.vars.values[4] = state2;
                            state.vars.values[5] = state3;
                            needsRecenter = true;
                        }
                        if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                            actionsLeft = 40;
                        }
                        // Keep the latest drag deltas, reusing the oldest entry once five are stored
                        if (infoPanel.size < 5) {
                            pos = new int[2];
                        } else {
                            pos = (int[]) infoPanel.lastElement();
                            infoPanel.removeAt(infoPanel.size - 1);
                        }
                        pos[0] = (int) floatState1;
                        pos[1] = (int) floatState2;
                        infoPanel.insertAt(pos, 0);
                    }
                    break;
                case 12:
                    canScroll = false;
                    // The zoom input is clamped between getRowHeight() and 240. Values above 100
                    // are lowered by 40 before wrapping, so 150 becomes 110 first.
                    dragStartX = GameState.clamp(dragStartX + event.scaleDelta, getRowHeight(), 240);
                    int newZoom = dragStartX;
                    if (newZoom > 100) {
                        newZoom -= 40;
                        newZoom = GameState.wrap(newZoom, 100);
                    }
                    applyZoom(newZoom);
                    dragActive = false;
                    break;
                default:
                    break;
            }
        } else {
            consumed = true;
        }
        return consumed;
    }

    @Override
    public final void onLayout(final int w, final int h) {
        super.onLayout(w, h);
    }

}
