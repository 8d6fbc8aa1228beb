package app.game;

import android.graphics.Bitmap;
import app.battle.Enemy;
import app.battle.Horse2;
import app.battle.Horse3;
import java.util.Vector;
import kairo.android.anim.Tween;
import kairo.android.draw.DrawOption;
import kairo.android.geom.Rects;
import kairo.android.math.vector.Vec2;
import kairo.android.scene.Scene;
import kairo.android.ui.FontMetrics;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.TextStyle;
import kairo.android.util.Flags;
import app.media.Renderer;
import app.state.MathUtil;
import game.unit.Unit;
import app.map.Tile;
import app.map.TileMap;

/**
 * Map screen. Its statics viewWidth and viewHeight are shared; drawScene swaps in the zoomed size
 * while it draws into the off-screen buffer and restores them in a finally block.
 */
public final class GameScreen extends BaseScreen {
    public static int comboCount = 0;
    public static int baseY = 23;
    public static int viewWidth = 240;
    public static int viewHeight = 240 - GameScreen.baseY;
    public static boolean inView = false;
    public static final int COLOR_GREEN = Graphics.rgb(89, 182, 50);
    public static final int COLOR_MAGENTA = Graphics.rgb(255, 0, 255);
    public Unit focusUnit;
    public Tile focusTile;
    public int hoverType;
    public int boundsWidth;
    public int boundsHeight;
    public int clockState;
    public long startTime;
    public int zoomLevel;
    public int maxHitPoints;
    public boolean hasSelection;
    public int menuIndex;
    public int idleTimer;
    public boolean dirty;
    public int flashTimer;
    public boolean hasTarget;
    protected long lastTimeMillis;
    int[] anchor;
    public int mode;
    private boolean[][] occupied;
    private int[][] costGrid;
    private int animFrameA;
    private boolean[][] blocked;
    private int selectedX;
    private int hoverSlot;
    private int lastTileX;
    private int animFrameB;
    private int lastTileX2;
    private int actionsLeft;
    protected boolean canScroll;
    private Choice choice;
    private int frameCount3;
    private int debugStage;
    private int pendingCount;
    private int playerId;
    private int rangeLimit;
    private int lastSlot;
    private int direction;
    public int frame;
    public int level;
    public int mapWidth;
    public int cursorX2;
    public int dayTick;
    public int lastDayA;
    public int blinkTimer;
    public int cursorX;
    public int cursorY;
    public Unit pendingTarget;
    public boolean paused;
    public int[] clipBounds = new int[4];
    public int[] dirtyRect = new int[4];
    /** Time of day in hours, then sky tint red, green, blue and tint alpha. */
    final int[][] directionTable = {{0, 0, 30, 60, 160}, {4, 0, 30, 60, 160}, {5, 0, 30, 60, 128}, {6, 0, 0, 0, 0},
            {19, 0, 0, 0, 0}, {20, 60, 30, 0, 128}, {21, 0, 30, 60, 160}, {24, 0, 30, 60, 160}};
    protected Vec2 leftAnim;

    /**
     * Draws one frame. The world goes into an off-screen buffer at the zoomed size and is scaled
     * onto g; scroll hints, side panels, the bottom bar and mode popups are drawn on top. Mode
     * values 0 to 8 are drawn; any other value draws nothing here.
     */
    private void drawScene(Graphics g) {
        // values[10] set to 1 picks the 32-bit buffer format, the sky and fog pass, and shadowed
        // names in the bar.
        boolean highQuality = state.vars.values[10] == 1;
        // A map pixel plus scrollX and scrollY is a screen pixel; the camera point (cursorX,
        // cursorY) lands on the view's top-left corner (comboCount, baseY).
        int scrollX = GameScreen.comboCount - cursorX;
        int scrollY = baseY - cursorY;
        boolean interactive = true;
        // Modes 7 and 8 hide the cursor, the pointer icon, layer 0's extra pass, effects and the
        // message log.
        if (mode == 7) {
            interactive = false;
        }
        if (mode == 8) {
            interactive = false;
        }
        debugStage = 3;
        // Off the current screen the side panel skips its animation. rangeLimit jumps to fully
        // shown (10) or hidden (0), and the per-frame step further down leaves it there.
        if (!isCurrentScreen()) {
            if (pendingCount > 0) {
                rangeLimit = 10;
            } else {
                rangeLimit = 0;
            }
        }
        Bitmap.Config config;
        if (highQuality) {
            config = Bitmap.Config.ARGB_8888;
        } else {
            config = Bitmap.Config.RGB_565;
        }
        // Buffers are 100/60 of the pointer size plus one pixel. For example, 240 wide gives 24000
        // / 60 + 1 = 401.
        int viewportWidth = pointer.width() * 100 / 60 + 1;
        int viewportHeight = pointer.height() * 100 / 60 + 1;
        // Recreate the off-screen buffers when the size or pixel format changed.
        if (MathUtil.mainBuffer == null || MathUtil.mainBuffer.getWidth() != viewportWidth
                || MathUtil.mainBuffer.getHeight() != viewportHeight
                || ((Bitmap) MathUtil.mainBuffer.getBitmap()).getConfig() != config) {
            // All four buffers are created together, so a non-null mainBuffer means all four exist
            // and are disposed before being replaced.
            if (MathUtil.mainBuffer != null) {
                MathUtil.mainCanvas.dispose();
                MathUtil.mainBuffer.dispose();
                MathUtil.overlayCanvas.dispose();
                MathUtil.overlayBuffer.dispose();
            }
            MathUtil.mainBuffer = Image.create(viewportWidth, viewportHeight, false, config);
            MathUtil.mainCanvas = MathUtil.mainBuffer.getGraphics();
            // Opaque formats such as RGB_565 are filled black through the canvas; formats with
            // alpha are cleared instead.
            if (config != Bitmap.Config.ARGB_4444 && config != Bitmap.Config.ARGB_8888) {
                MathUtil.mainCanvas.setRgb(0, 0, 0);
                MathUtil.mainCanvas.fillRect(0.0F, 0.0F, viewportWidth, viewportHeight);
            } else {
                MathUtil.mainBuffer.clear(0, 0, 0);
            }
            MathUtil.overlayBuffer = Image.create(viewportWidth, viewportHeight, false, config);
            MathUtil.overlayCanvas = MathUtil.overlayBuffer.getGraphics();
            if (config != Bitmap.Config.ARGB_4444 && config != Bitmap.Config.ARGB_8888) {
                MathUtil.overlayCanvas.setRgb(0, 0, 0);
                MathUtil.overlayCanvas.fillRect(0.0F, 0.0F, viewportWidth, viewportHeight);
            } else {
                MathUtil.overlayBuffer.clear(0, 0, 0);
            }
            resetCursor();
            updateCursorPosition();
        }
        if (mode == 0 || mode == 6 || mode == 1 || mode == 3 || mode == 2 || mode == 5 || mode == 4 || mode == 7
                || mode == 8) {
            try {
                // Each frame every unit starts out of view and copies lastEvent into uiState; only
                // visible units get a screen position. insertIndex, set here, is the y used later
                // for the target marker. An exception ends the pass, and units after the failing
                // one keep last frame's values.
                for (int unitIndex = 0; unitIndex < state.units.size(); unitIndex++) {
                    Unit unit = (Unit) state.units.elementAt(unitIndex);
                    unit.inView = false;
                    unit.uiState = unit.lastEvent;
                    unit.insertIndex = unit.historyIndex - Unit.getBaseOffset() - unit.getHeightOffset();
                    if (unit.isVisible()) {
                        unit.inView = true;
                        unit.updateScreenPosition(scrollX, scrollY);
                    }
                }
            } catch (Exception e) {
            }
            // cell may be null. Uses below are guarded by a null check or by showCursor, which
            // starts false for null.
            Tile cell = getCellAtCursor();
            debugStage = 5;
            debugStage = 6;
            if (isInitialState()) {
                if (pointer.hasFlag(17)) {
                    Renderer.drawPanel(g, 17, -1000, -1000, 2000, 2000, 0, DrawOption.defaults().withValue(40));
                } else {
                    Renderer.drawPanel(g, 17, GameScreen.comboCount, baseY, GameScreen.viewWidth, viewHeight, 0,
                            DrawOption.defaults());
                }
                if (mode == 0) {
                    Renderer.drawPanel(g, 4, GameScreen.comboCount, -200, GameScreen.viewWidth, baseY + 200 + 10, 22,
                            DrawOption.of(32));
                }
            }
            // The clock strip bitmap is rebuilt when its size no longer matches the pointer width
            // and baseY.
            if (pointer.width() != state.screen.getWidth() || baseY != state.screen.getHeight()) {
                initView();
            }
            state.prepareScreen();
            drawClock();
            // Only the top baseY rows of the strip are copied.
            g.drawRegion(state.screen, 0.0F, 0.0F, 0, 0, state.screen.getWidth(), baseY);
            if (highQuality) {
                TileMap map = state.map;
                int mapTop = map.offsetY;
                int mapBottom = map.height + mapTop - viewHeight - cursorY;
                int fogStart = pointer.height() - viewHeight + 40;
                int fogEnd = pointer.height() - 240 + baseY - MathUtil.clamp(fogStart - mapBottom / 10, 0, fogStart);
                // Sky tint interpolated between the table rows around the current time of day.
                int time = state.getTimeOfDay();
                int alpha = 0;
                int tint = 0;
                // The loop stops at the first row whose hour is past the current time, in seconds.
                // Hours must rise strictly or the divisor is zero. For example, 4:30 = 16200 s
                // stops at the 5 h row: ratio = (16200 - 14400) * 100 / 3600 = 50, so alpha = (160
                // * 50 + 128 * 50) / 100 = 144. A time at or past 24 h finds no row and leaves
                // tint and alpha at 0.
                for (int row = 1; row < directionTable.length; row++) {
                    if (time < directionTable[row][0] * 60 * 60) {
                        int ratio = (time - directionTable[row - 1][0] * 60 * 60) * 100
                                / (directionTable[row][0] * 60 * 60 - directionTable[row - 1][0] * 60 * 60);
                        tint = Graphics.rgb(
                                (directionTable[row - 1][1] * (100 - ratio) + directionTable[row][1] * ratio) / 100,
                                (directionTable[row - 1][2] * (100 - ratio) + directionTable[row][2] * ratio) / 100,
                                (directionTable[row - 1][3] * (100 - ratio) + directionTable[row][3] * ratio) / 100);
                        alpha = (directionTable[row - 1][4] * (100 - ratio) + directionTable[row][4] * ratio) / 100;
                        break;
                    }
                }
                g.setClip((float) GameScreen.comboCount, (float) baseY, (float) GameScreen.viewWidth,
                        (float) viewHeight);
                MathUtil.drawRepeated(g, GameScreen.comboCount, fogEnd, state.backdrop.frames[0], 0,
                        GameScreen.viewWidth);
                state.backdrop.draw(g, GameScreen.comboCount, fogEnd, 0);
                if (baseY < fogEnd) {
                    g.setRgb(98, 237, 253);
                    g.fillRect(GameScreen.comboCount, baseY, GameScreen.viewWidth, fogEnd - baseY);
                }
                // A black tint means no overlay, which covers the rows from 6 h to 19 h.
                if (tint != Graphics.rgb(0, 0, 0)) {
                    // The two blend weights always add up to 255.
                    g.setBlend(1, alpha, 255 - alpha);
                    g.setColor(tint);
                    g.fillRect(GameScreen.comboCount, baseY, GameScreen.viewWidth, viewHeight);
                    g.resetBlend();
                }
                g.resetClip();
            }
            // viewWidth and viewHeight hold the zoomed size only inside this try. The finally
            // restores them, so any code called in between sees the zoomed size.
            int mapW = GameScreen.viewWidth;
            int mapH = viewHeight;
            Graphics g2 = g;
            try {
                g2 = graphicsPool.obtain(MathUtil.mainCanvas);
                GameScreen.viewWidth = getZoomedWidth();
                viewHeight = getZoomedHeight();
                Bitmap.Config bufferConfig = ((Bitmap) MathUtil.mainBuffer.getBitmap()).getConfig();
                // Only buffers with alpha are cleared per frame; an opaque buffer keeps the
                // previous frame's pixels under what is drawn over it.
                if (bufferConfig == Bitmap.Config.ARGB_4444 || bufferConfig == Bitmap.Config.ARGB_8888) {
                    MathUtil.mainBuffer.clear(0, 0, 0);
                }
                int[][] blocks = getHighlightedCells();
                dirtyRect[0] = GameScreen.comboCount;
                dirtyRect[1] = baseY;
                dirtyRect[2] = GameScreen.viewWidth;
                dirtyRect[3] = viewHeight;
                drawRoute(dirtyRect, blocks);
                boolean showCursor = cell != null;
                if (showCursor) {
                    // animFrameA and animFrameB cycle 0 to 19, one step per frame while a cell is
                    // under the cursor.
                    switch (mode) {
                        case 1:
                        case 2:
                            animFrameA = (animFrameA + 1) % 20;
                            animFrameB = (animFrameB + 1) % 20;
                            break;
                        case 3:
                            animFrameB = (animFrameB + 1) % 20;
                            break;
                        case 8:
                            showCursor = false;
                            break;
                        case 4:
                            animFrameA = (animFrameA + 1) % 20;
                            animFrameB = (animFrameB + 1) % 20;
                            break;
                        case 0:
                        case 5:
                            if (!cell.isSelectable()) {
                                showCursor = false;
                            }
                            if (paused || pendingTarget != null) {
                                showCursor = false;
                            }
                            break;
                    }
                }
                if (!interactive) {
                    showCursor = false;
                }
                debugStage = 7;
                // In mode 1 the cursor sprite shows only while animFrameA is 10 to 19, and the
                // facility preview below only while it is 0 to 9, so the two alternate every 10
                // frames. Modes other than 1 to 4 also need actionsLeft above 0.
                if (showCursor && (actionsLeft > 0 || mode == 3 || mode == 1 || mode == 2 || mode == 4)
                        && cell != null && (mode != 1 || animFrameA >= 10)) {
                    int cellY = cell.getScreenY() + scrollY;
                    if (!cell.isGround()) {
                        cellY -= cell.getFacility().offsetY;
                    }
                    Tile terrain = cell.getBaseTile();
                    if (mode == 3) {
                        int depth = terrain.getDrawOrder(240) + 1;
                        int spriteFrame = frame / 4 % state.sprites.frames[37].getFrameCount();
                        // Sort key tileY * 100 + tileX is unique per tile only while tileX stays
                        // below 100.
                        state.queueSprite(0, 5, cell.tileY * 100 + cell.tileX, depth, 39, spriteFrame,
                                cell.getScreenX() + scrollX, cellY);
                    } else {
                        int depth = terrain.getDrawOrder(240);
                        int spriteFrame = frame / 4 % state.sprites.frames[43].getFrameCount();
                        state.queueSprite(0, 5, cell.tileY * 100 + cell.tileX, depth, 43, spriteFrame,
                                cell.getScreenX() + scrollX, cellY);
                        if (mode == 4 && lastSlot == -1) {
                            state.queueSprite(0, 5, cell.tileY * 100 + cell.tileX, cell.getDrawOrder(30) - 1, 41, 1,
                                    cell.getScreenX() + scrollX, cell.getScreenY() + scrollY - 5);
                        }
                    }
                }
                // && binds tighter than ||: mode 2 always, mode 3 only once selectedX is set.
                if (mode == 2 || mode == 3 && selectedX != -1) {
                    for (int mapY = state.map.minY; mapY <= state.map.maxY; mapY++) {
                        for (int mapX = state.map.minX; mapX <= state.map.maxX; mapX++) {
                            Tile t = state.map.tiles[mapY][mapX];
                            if (t != null && (t.hasFlag(8192) || t.getLevel() == 0 && t.isVacant())) {
                                int x = t.getScreenX() + scrollX;
                                int y = t.getScreenY() + scrollY;
                                // Tiles whose 60 by 30 box does not touch the view are skipped.
                                if (GameScreen.comboCount <= x + 60 && baseY <= y + 30
                                        && GameScreen.comboCount + GameScreen.viewWidth >= x
                                        && baseY + viewHeight >= y) {
                                    int depth = t.getBaseTile().getDrawOrder(5);
                                    state.queueSprite(0, 5, t.tileX + t.tileY * 100, depth, 38, 0, x, y);
                                }
                            }
                        }
                    }
                }
                for (int layer = 0; layer < 4; layer++) {
                    state.setLayerScroll(layer, scrollY * 100);
                }
                if (blocks != null) {
                    Graphics g3 = graphicsPool.obtain(MathUtil.overlayCanvas);
                    try {
                        // Block i clips the overlay canvas for layer i + 1.
                        for (int i = 0; i < blocks.length; i++) {
                            g3.setClip((float) blocks[i][0], (float) blocks[i][1], (float) blocks[i][2],
                                    (float) blocks[i][3]);
                            state.drawLayer(g3, i + 1, Flags.combine(-1, 1));
                            g3.resetClip();
                        }
                    } finally {
                        graphicsPool.release(g3);
                    }
                }
                // The overlay buffer is copied before layer 0, so layer 0 draws on top of it.
                g2.drawRegion(MathUtil.overlayBuffer, GameScreen.comboCount, baseY, GameScreen.comboCount, baseY,
                        GameScreen.viewWidth, viewHeight);
                g2.setClip((float) GameScreen.comboCount, (float) baseY, (float) GameScreen.viewWidth,
                        (float) viewHeight);
                state.drawLayer(g2, 0, Flags.combine(-1, 5373953));
                if (mode == 1 || mode == 2 || mode == 3 && selectedX != -1) {
                    // Pulsing highlight on the tile under the cursor.
                    int t = (animFrameB + 14) % 20;
                    int resId = 37;
                    int spriteFrame = 0;
                    if (mode == 3) {
                        resId = 39;
                        spriteFrame = 1;
                        // A sheet with a single frame falls back to its last frame index, 0.
                        if (1 >= state.sprites.frames[39].getFrameCount()) {
                            spriteFrame = state.sprites.frames[39].getFrameCount() - 1;
                            resId = 39;
                        }
                    }
                    int[] frameRect = state.sprites.frames[resId].getFrameRect(spriteFrame, 0);
                    float scale = 1.1F + t * 0.02F;
                    int transparency = Tween.ease(128, 0, 20, t, 0);
                    // Offsets of half the size difference keep the scaled sprite centred where the
                    // unscaled one would sit.
                    int scaledW = (int) (frameRect[4] * scale);
                    int scaledH = (int) (scale * frameRect[5]);
                    int[] cursorCell = getCursorCell();
                    // The map is indexed [y][x], and the cursor cell is bounds-checked before the
                    // lookup.
                    if (state.map.contains(cursorCell[0], cursorCell[1])) {
                        g2.setAlphaBlend(1, transparency);
                        Tile terrainAtCursor = state.map.tiles[cursorCell[1]][cursorCell[0]];
                        if (mode == 2 || mode == 3 && selectedX != -1) {
                            // Modes 2 and 3 pulse getActiveTile instead of the tile under the
                            // cursor.
                            terrainAtCursor = getActiveTile();
                        }
                        int drawX = terrainAtCursor.pixelX + scrollX + (frameRect[4] - scaledW) / 2;
                        int tileTop = terrainAtCursor.pixelY + scrollY - terrainAtCursor.getElevation();
                        MathUtil.drawStretched(g2, drawX, (frameRect[5] - scaledH) / 2 + tileTop,
                                state.sprites.frames[resId], spriteFrame, scaledW, scaledH);
                        g2.resetBlend();
                    }
                }
                if (mapCoordinate(393216, 0) == 1) {
                    g2.setBlend(1, 96, 159);
                    state.drawLayer(g2, 0, 2050);
                    g2.setBlend(0, 255, 0);
                }
                state.getTimeOfDay();
                debugStage = 20;
                if (showCursor && lastSlot != -1 && (mode == 1 || mode == 4 && lastSlot != -1) && animFrameA < 10
                        && cell != null) {
                    Enemy e = state.enemies[lastSlot];
                    if (mode != 2 || selectedX == -1) {
                        state.drawFacilityPreview(g2, e, cell.getScreenX() + scrollX, cell.getScreenY() + scrollY,
                                direction, false, frame);
                    }
                }
                if (interactive && mode != 6) {
                    state.drawLayer(g2, 0, 5373953);
                }
                debugStage = 26;
                if (mode == 1) {
                    // In mode 1, lastSlot must be a valid index into state.enemies.
                    Enemy e = state.enemies[lastSlot];
                    if (cell != null && e.hasFlag(512)) {
                        state.drawLabel(g2, 20, ":", e.caption, "", cell.getScreenX() + 60 + 11 + scrollX,
                                cell.getScreenY() - 14 + scrollY, 2, 4);
                    }
                }
                if (mode == 2 || mode == 3 && selectedX != -1) {
                    Vector cellList = getCursorCellList();
                    for (int i = 0; i < cellList.size(); i++) {
                        int[] pos = (int[]) cellList.elementAt(i);
                        Tile t = state.map.tiles[pos[1]][pos[0]];
                        int x = t.getScreenX() + scrollX;
                        int y = t.getScreenY() + scrollY;
                        g2.setRgb(255, 0, 0);
                        int[] bounds = state.getSpriteBounds(state.sprites.frames[20], x, y, 0);
                        if (Rects.intersects(GameScreen.comboCount, baseY, GameScreen.viewWidth, viewHeight,
                                bounds[0], bounds[1], bounds[2], bounds[3])) {
                            state.sprites.frames[20].draw(g2, x, y, state.sprites.sheet, 0);
                        }
                        // With a single cell, the connection value picks the outline. Values 0 and
                        // 3 draw their own four lines and break out of the loop, which is safe
                        // since the list has one entry. Otherwise pos[2] is overwritten in the
                        // list entry: 0 for 1, and 4 for any other value.
                        if (cellList.size() == 1) {
                            int connection = state.map.getConnection(pos[0], pos[1], 65);
                            if (connection == 0) {
                                g2.drawLine(x + 22 + 8, y + 15 + 11 - 4, x + 30 + 22 + 8, y + 11 - 4);
                                g2.drawLine(x + 30, y + 30, x + 60, y + 15);
                                g2.drawLine(x, y + 15, x + 30, y + 30);
                                g2.drawLine(x + 30 - 22 - 8, y + 11 - 4, x + 60 - 22 - 8, y + 15 + 11 - 4);
                                break;
                            }
                            if (connection == 3) {
                                g2.drawLine(x + 30, y + 30, x + 30 - 8, y + 30 - 4);
                                g2.drawLine(x + 30, y + 30, x + 30 + 8, y + 30 - 4);
                                g2.drawLine(x + 30, y + 30 - 8, x + 30 - 8, y + 30 - 4);
                                g2.drawLine(x + 30, y + 30 - 8, x + 30 + 8, y + 30 - 4);
                                break;
                            }
                            if (connection == 1) {
                                pos[2] = 0;
                            } else {
                                pos[2] = 4;
                            }
                        }
                        // pos[2] up to 3 draws two lines along one diagonal; above 3 draws two
                        // along the other.
                        if (pos[2] <= 3) {
                            g2.drawLine(x + 22, y + 15 + 11, x + 30 + 22, y + 11);
                            g2.drawLine(x + 30, y + 30, x + 60, y + 15);
                        } else {
                            g2.drawLine(x, y + 15, x + 30, y + 30);
                            g2.drawLine(x + 30 - 22, y + 11, x + 60 - 22, y + 15 + 11);
                        }
                    }
                }
                if (interactive && mode != 6) {
                    state.drawEffects(g2, -scrollX, -scrollY);
                }
                if (MathUtil.isScreenActive(this) && interactive && !paused && actionsLeft > 0
                        && pendingTarget != null && isNotFinalState()) {
                    // The marker sits 4 px above insertIndex, and 10 px more for kind 3 units.
                    int markerY = pendingTarget.insertIndex + scrollY - 4;
                    if (pendingTarget.kind == 3) {
                        markerY -= 10;
                    }
                    state.iconRenderer.draw(g2, pendingTarget.anchors[0][5], markerY, 14, 0);
                }
                if (MathUtil.isScreenActive(this) && interactive && actionsLeft > 0 && !paused && isNotFinalState()) {
                    // The pointer icon uses frame 1 in modes 1, 3 and 4 over a free or missing
                    // cell, otherwise frame 0. In mode 1 a running blinkTimer forces frame 0.
                    int cursorIcon = (mode == 1 || mode == 3 || mode == 4)
                            && (cell == null || !occupied[cell.tileY][cell.tileX]) ? 1 : 0;
                    int iconFrame = mode == 1 && blinkTimer > 0 ? 0 : cursorIcon;
                    state.iconRenderer.draw(g2, state.vars.values[4] + scrollX, state.vars.values[5] + scrollY, 13,
                            iconFrame);
                }
                debugStage = 31;
                debugStage = 32;
                g2.resetClip();
            } finally {
                graphicsPool.release(g2);
                GameScreen.viewWidth = mapW;
                viewHeight = mapH;
                // This runs even if drawing threw. The buffer is scaled from the zoomed size back
                // to the restored view size.
                g.drawScaled(MathUtil.mainBuffer, GameScreen.comboCount, baseY, GameScreen.viewWidth, viewHeight,
                        GameScreen.comboCount, baseY, getZoomedWidth(), getZoomedHeight());
            }
            // Border line under the clock bar.
            g.setRgb(0, 0, 0);
            // A half-pixel line centred on baseY.
            g.fillRect(0.0F, baseY - 0.25F, pointer.width(), 0.5F);
            g.setClip((float) GameScreen.comboCount, (float) baseY, (float) GameScreen.viewWidth, (float) viewHeight);
            if ((mode == 1 || mode == 2 || mode == 3 || mode == 4) && pointer.hasFlag(17) && !hasSelection
                    && canScroll) {
                // flashTimer only grows here. The corner marks stay opaque for 20 frames, then
                // ease from 255 toward 0 over the next 20.
                flashTimer++;
                int alpha = 255;
                if (flashTimer > 20) {
                    alpha = Tween.ease(255, 0, 20, flashTimer - 20, 0);
                }
                if (alpha > 0) {
                    g.setAlphaBlend(1, alpha);
                    int[] cursorCell = getCursorCell();
                    int[] pixOffset = state.tileToScreen(cursorCell[0], cursorCell[1]);
                    // Tile pixels to screen: the centre of the 60 by 30 tile, minus the camera,
                    // times zoomLevel percent. At zoomLevel 50, a centre 120 px right of cursorX
                    // lands 60 px into the view.
                    int markX = GameScreen.comboCount + (pixOffset[0] + 30 - cursorX) * zoomLevel / 100;
                    int markY = baseY + (pixOffset[1] + 15 - cursorY) * zoomLevel / 100;
                    state.sprites.draw(g, markX + 60, markY - 30, 25, 0);
                    state.sprites.draw(g, markX + 60, markY + 30, 25, 1);
                    state.sprites.draw(g, markX - 60, markY + 30, 25, 2);
                    state.sprites.draw(g, markX - 60 - 2, markY - 30 - 7, 25, 3);
                    g.resetBlend();
                }
                // Scroll arrows at the view edge the pointer is close to.
                int pointerX = pointer.x;
                int pointerY = pointer.y;
                int width = GameScreen.viewWidth;
                // The 22 px bottom bar is left out. Each arrow shows while the pointer is within
                // 24 px of that edge.
                int height = viewHeight - 22;
                if (pointerY < baseY + 24) {
                    MathUtil.drawStretched(g, GameScreen.comboCount, baseY, state.sprites.frames[23], 0, width, -1);
                    state.sprites.draw(g, GameScreen.comboCount + width / 2, baseY, 24, 0);
                }
                if (pointerX > GameScreen.comboCount + width - 24) {
                    MathUtil.drawStretched(g, GameScreen.comboCount + width, baseY, state.sprites.frames[23], 1, -1,
                            height);
                    state.sprites.draw(g, GameScreen.comboCount + width, baseY + height / 2, 24, 1);
                }
                if (pointerY > baseY + height - 24) {
                    MathUtil.drawStretched(g, GameScreen.comboCount, baseY + height, state.sprites.frames[23], 2,
                            width, -1);
                    state.sprites.draw(g, GameScreen.comboCount + width / 2, baseY + height, 24, 2);
                }
                if (pointerX < GameScreen.comboCount + 24) {
                    MathUtil.drawStretched(g, GameScreen.comboCount, baseY, state.sprites.frames[23], 3, -1, height);
                    state.sprites.draw(g, GameScreen.comboCount, baseY + height / 2, 24, 3);
                }
            }
            g.resetClip();
            // Bit 0x200 of values[6] is set and event 174 posted whenever flag 512 is not set.
            if (state.isFlagSet(512) || state.vars.values[17] > 0) {
                int medalX = pointer.width() - 52 - 1;
                int medalY = baseY + 1;
                state.iconRenderer.draw(g, medalX, medalY, 45, 1);
                state.drawNumber(g, 44, (long) state.vars.values[17], (float) (medalX + 48 - 1),
                        (float) (medalY + 4), 0, 4);
                if (!state.isFlagSet(512)) {
                    state.vars.values[6] |= 0x200;
                    state.postEvent(174, "\u99ac\u30e1\u30c0\u30eb\t" + state.vars.values[17]);
                }
            }
            Scene currentScene = sceneManager.getCurrentScene();
            int retractBegin;
            // retractBegin is the panel's y, and Integer.MAX_VALUE means no panel. A type 5 scene
            // must be a Choice for the cast.
            if (isCurrentScreen()) {
                retractBegin = baseY + 1;
            } else if (currentScene.getType() == 5 && ((Choice) currentScene).mode == 2) {
                int offset = 0;
                if (state.vars.values[19] != -1) {
                    offset = 15;
                }
                if (rangeLimit != 0) {
                    offset += 28;
                }
                // Both rows together add 3 px of spacing: 15 + 28 + 3 = 46, so a 320 px high
                // pointer gives 320 - 22 - 46 = 252.
                int gap = state.vars.values[19] != -1 && rangeLimit != 0 ? offset + 3 : offset;
                retractBegin = pointer.height() - 22 - gap;
            } else {
                retractBegin = Integer.MAX_VALUE;
            }
            // rangeLimit moves one step per frame, toward 10 while items are pending and toward 0
            // otherwise; it drives the slide.
            if (pendingCount == 0) {
                rangeLimit = MathUtil.max(rangeLimit - 1, 0);
            } else {
                rangeLimit = MathUtil.min(rangeLimit + 1, 10);
            }
            if (retractBegin != Integer.MAX_VALUE) {
                if (rangeLimit != 0) {
                    int slideTarget;
                    if (pendingCount == 0) {
                        slideTarget = -80;
                    } else {
                        slideTarget = 80;
                    }
                    // The panel slides in from x = -95 to 0.
                    int panelX = Tween.ease(-95, 0, 8, rangeLimit - 2, slideTarget);
                    // Icon 1 is for the player id in values[1], 2 for the next id, and id + 3 for
                    // the rest. The marker below uses the same mapping.
                    int playerIcon = playerId == state.vars.values[1] ? 1
                            : playerId == state.vars.values[1] + 1 ? 2 : playerId + 3;
                    state.sprites.draw(g, panelX, retractBegin, 9, playerIcon);
                    if (isUnlocked()) {
                        state.sprites.drawSprite(g, panelX + 73, retractBegin + 2, 7);
                    }
                    int digitsRight = panelX + 65;
                    int digitX = (isUnlocked() ? 0 : 13) + digitsRight;
                    // Digits are drawn lowest first, stepping 5 px left; a value of 0 draws none.
                    int number = 2;
                    while (number > 0) {
                        int digit = number % 10;
                        state.sprites.draw(g, digitX, retractBegin + 3, 8, digit);
                        number /= 10;
                        digitX -= 5;
                    }
                    // Rows below move down by up to 31 px as the panel shows.
                    retractBegin += Tween.ease(0, 31, 10, rangeLimit, slideTarget);
                }
                if (state.vars.values[19] != -1) {
                    Horse2 marker = state.horses[state.vars.values[19]];
                    int markerIcon = marker.ownerIds[0] == state.vars.values[1] ? 1
                            : marker.ownerIds[0] == state.vars.values[1] + 1 ? 2 : marker.ownerIds[0] + 3;
                    state.sprites.draw(g, 0.0F, retractBegin, 10, markerIcon);
                }
            }
            // Message bar at the bottom of the screen.
            int barWidth = MathUtil.max(pointer.width(), pointer.margin() * 2 + 240);
            int barX = pointer.margin();
            int innerWidth = barWidth - barX * 2;
            int rightEdge = barWidth - barX;
            Graphics menu = state.beginHud(g);
            int logBottom = pointer.height() + 0;
            if (mode == 0 && isCurrentScreen() && pendingTarget != null && pendingTarget.kind != 0
                    && pendingTarget.kind == 1) {
                logBottom -= 22;
                Horse3 mount = pendingTarget.horse;
                int textY = pointer.height() - 17 + 1;
                MathUtil.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                menu.setRgb(0, 0, 0);
                menu.fillRect(barX + 27 - 6, textY, 3.0F, 12.0F);
                // Gauge height is 0 to 14 px; 50 of a maximum of 100 gives 7. getStatMax(0) must
                // not be 0.
                int gauge = mount.stats[0] * 14 / mount.getStatMax(0);
                menu.setRgb(255, 169, 248);
                menu.fillRect(barX + 27 - 7, textY + 12 - gauge, 1.0F, gauge);
                menu.setRgb(218, 0, 158);
                menu.fillRect(barX + 27 - 7 + 1, textY + 12 - gauge, 2.0F, gauge);
                menu.setRgb(249, 0, 237);
                menu.fillRect(barX + 27 - 7 + 3, textY + 12 - gauge, 1.0F, gauge);
                state.drawHorse(menu, barX + 11, textY + 15, mount, 11, 0);
                // Use a smaller font when the name does not fit.
                FontMetrics font = menu.getFont();
                TextStyle tag = style("10,,+1");
                if (font.stringWidth(tag, mount.name) > 72) {
                    tag = style("8,,+2");
                    // A name still wider than 72 px at size 6 is drawn anyway.
                    if (font.stringWidth(tag, mount.name) > 72) {
                        tag = style("6,,+3");
                    }
                }
                // Three black copies shifted by one pixel form the shadow.
                if (state.vars.values[10] == 1) {
                    menu.setRgb(0, 0, 0);
                    menu.drawText(tag, mount.name, barX + 27, textY + 1);
                    menu.drawText(tag, mount.name, barX + 27 + 1, textY + 1);
                    menu.drawText(tag, mount.name, barX + 27 + 1, textY);
                }
                menu.setRgb(255, 255, 255);
                menu.drawText(tag, mount.name, barX + 27, textY);
                if (mount.resting) {
                    menu.setRgb(200, 255, 255);
                    menu.drawTextAligned(style("10,,+1"), mount.getStatusText(false), rightEdge - 8, textY, 4);
                } else {
                    menu.setRgb(200, 255, 255);
                    menu.drawText(style("10,,+1"), "\u75b2\u52b4", barX + 104, textY);
                    state.drawFatigue(menu, barX + 133, textY, innerWidth - 133 - 57, mount.getStat(1), 1, mount);
                    state.iconRenderer.drawGauge(menu, rightEdge - 8, textY + 12, 94, mount.fatigue, 68);
                }
            }
            if (mode == 1) {
                Enemy enemy = state.enemies[lastSlot];
                String enemyName = enemy.name;
                int buildingCost = enemy.buildCost;
                MathUtil.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                if (blinkTimer > 0) {
                    String msg = enemy.buildState == 0 ? format("<0>\u3092\u5efa\u7bc9\u3057\u307e\u3057\u305f", enemyName)
                            : format("<0>\u3092\u5efa\u7bc9\u4e2d\u3067\u3059", enemyName);
                    menu.setRgb(255, 255, 255);
                    menu.drawString(msg, barX + 8, pointer.height() - 17 + 1);
                } else {
                    int messageId = -1;
                    int cost = -1;
                    Tile terrain = getCellAtCursor();
                    if (terrain != null) {
                        // occupied and costGrid are indexed [tileY][tileX].
                        if (occupied[terrain.tileY][terrain.tileX]) {
                            menu.setRgb(255, 255, 255);
                            menu.drawString(format("\u4f4f\u6240(<0>,<1>)", (int) terrain.tileX + "\t" + (int) terrain.tileY),
                                    barX + 8, pointer.height() - 17 + 1);
                            cost = buildingCost;
                        } else {
                            // costGrid holds a message id for a free tile; -1 shows nothing.
                            messageId = costGrid[terrain.tileY][terrain.tileX];
                        }
                    } else {
                        // No tile under the cursor uses message 1.
                        messageId = 1;
                    }
                    if (cost != -1) {
                        String costText = formatMoney((long) cost);
                        // The cost turns red when it is above counters[0].
                        if (cost > state.vars.counters[0]) {
                            menu.setColor(Graphics.rgb(200, 0, 0));
                        } else {
                            menu.setColor(Graphics.rgb(0, 200, 200));
                        }
                        menu.drawStringAligned(costText, rightEdge - 8, pointer.height() - 17 + 1, 4);
                    }
                    if (messageId != -1) {
                        String str = getPlacementMessage(messageId);
                        menu.setRgb(255, 255, 255);
                        menu.drawString(str, barX + 8, pointer.height() - 17 + 1);
                    }
                }
            }
            if (mode == 3) {
                MathUtil.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                Tile target = getCellAtCursor();
                int cost;
                if (selectedX == -1) {
                    String facilityName;
                    if (target != null && target.getFacility() != null && occupied[target.tileY][target.tileX]) {
                        Enemy e = target.getFacility();
                        facilityName = e.name;
                        cost = e.removeCost;
                    } else {
                        facilityName = null;
                        cost = -1;
                    }
                    if (facilityName != null) {
                        menu.setRgb(255, 255, 255);
                        menu.drawString(format("\u300e<0>\u300f\u3092\u64a4\u53bb", facilityName), barX + 8,
                                pointer.height() - 17 + 1);
                    }
                } else {
                    menu.setRgb(255, 255, 255);
                    menu.drawString("\u3069\u3053\u307e\u3067\u64a4\u53bb\u3057\u307e\u3059\u304b\uff1f", barX + 8,
                            pointer.height() - 17 + 1);
                    cost = getRemovalCost(lastTileX2);
                }
                // Modes 3 and 4 show only positive costs; modes 1 and 2 show any cost other than
                // -1, including 0.
                if (cost > 0) {
                    String costText = formatMoney((long) cost);
                    if (cost > state.vars.counters[0]) {
                        menu.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        menu.setColor(Graphics.rgb(0, 200, 200));
                    }
                    menu.drawStringAligned(costText, rightEdge - 8, pointer.height() - 17 + 1, 4);
                }
            }
            if (mode == 2) {
                String facilityName = state.enemies[lastSlot].name;
                MathUtil.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                if (selectedX == -1) {
                    menu.setRgb(255, 255, 255);
                    menu.drawString(format("\u3069\u3053\u304b\u3089 <0> \u3092\u6577\u304d\u307e\u3059\u304b\uff1f",
                            facilityName), barX + 8, pointer.height() - 17 + 1);
                } else {
                    menu.setRgb(255, 255, 255);
                    menu.drawString("\u3069\u3053\u307e\u3067\u6577\u304d\u307e\u3059\u304b\uff1f", barX + 8,
                            pointer.height() - 17 + 1);
                    int cost = getPavingCost();
                    if (cost != -1) {
                        String costText = formatMoney((long) cost);
                        if (cost > state.vars.counters[0]) {
                            menu.setColor(Graphics.rgb(200, 0, 0));
                        } else {
                            menu.setColor(Graphics.rgb(0, 200, 200));
                        }
                        menu.drawStringAligned(costText, rightEdge - 8, pointer.height() - 17 + 1, 4);
                    }
                }
            }
            if (mode == 4) {
                MathUtil.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                Tile target = getCellAtCursor();
                int cost;
                if (lastSlot == -1) {
                    String facilityName = null;
                    if (target != null && target.getFacility() != null && occupied[target.tileY][target.tileX]) {
                        facilityName = target.getFacility().name;
                    }
                    if (facilityName != null) {
                        menu.setRgb(255, 255, 255);
                        String str = format("\u300e<0>\u300f\u3092\u914d\u7f6e\u66ff\u3048", facilityName);
                        menu.drawString(str, barX + 8, pointer.height() - 17 + 1);
                        // Moving costs a fixed 5000; picking a facility or rotating in place shows
                        // no cost.
                        cost = 5000;
                    } else {
                        menu.setRgb(255, 255, 255);
                        menu.drawString(
                                "\u3069\u306e\u65bd\u8a2d\u3092\u914d\u7f6e\u63db\u3048\u3057\u307e\u3059\u304b\uff1f",
                                barX + 8, pointer.height() - 17 + 1);
                        cost = -1;
                    }
                } else {
                    menu.setRgb(255, 255, 255);
                    // The cursor is back on the tile stored in hoverSlot and lastTileX. The same
                    // rotation gives the move prompt, and a different one the rotate-in-place
                    // prompt.
                    if (target != null && target.tileX == hoverSlot && target.tileY == lastTileX) {
                        if (direction == target.getRotation()) {
                            menu.drawString("\u3069\u3053\u306b\u79fb\u52d5\u3057\u307e\u3059\u304b\uff1f", barX + 8,
                                    pointer.height() - 17 + 1);
                            cost = -1;
                        } else {
                            menu.drawString("\u305d\u306e\u5834\u3067\u56de\u8ee2\u3057\u307e\u3059", barX + 8,
                                    pointer.height() - 17 + 1);
                            cost = -1;
                        }
                    } else {
                        menu.drawString("\u3069\u3053\u306b\u914d\u7f6e\u3057\u307e\u3059\u304b\uff1f", barX + 8,
                                pointer.height() - 17 + 1);
                        cost = 5000;
                    }
                }
                if (cost > 0) {
                    String costText = formatMoney((long) cost);
                    if (cost > state.vars.counters[0]) {
                        menu.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        menu.setColor(Graphics.rgb(0, 200, 200));
                    }
                    menu.drawStringAligned(costText, rightEdge - 8, pointer.height() - 17 + 1, 4);
                }
            }
            Graphics front = state.nextLayer(menu, 30);
            // The log is clipped to the view above the bottom bar. Modes 1 to 3 give up 22 px for
            // their bar; mode 0 did so already when showing a horse. lim is -1 in mode 0 and 100
            // otherwise.
            if (MathUtil.isScreenActive(this) && interactive && (mode == 0 || mode == 1 || mode == 2 || mode == 3)) {
                int lim = -1;
                if (mode != 0) {
                    lim = 100;
                }
                if (mode == 1 || mode == 2 || mode == 3) {
                    logBottom -= 22;
                }
                front.setClip((float) GameScreen.comboCount, (float) baseY, (float) GameScreen.viewWidth,
                        (float) (logBottom - baseY));
                state.drawMessages(front, logBottom, lim);
                state.drawMessageLog(front, logBottom, true, lim);
                front.resetClip();
            }
            if (mode == 7) {
                // Two choice panels growing out of the target unit.
                int x = (int) pendingTarget.posX + scrollX;
                int y = (int) pendingTarget.posY + scrollY;
                int panelLeft = x - 80 - 5;
                if (panelLeft < 0) {
                    panelLeft = 0;
                }
                int popupX = panelLeft + 160 + 10 >= pointer.width() ? pointer.width() - 170 : panelLeft;
                int above = y - 60 - 30;
                int popupY = above < baseY ? y + 10 : above;
                int selectedRight = 0;
                int selectedMiddle = 0;
                for (int i = 0; i < 2; i++) {
                    // Each panel grows from the unit's position to its slot centre, popupX + 40 or
                    // + 130, as frameCount3 advances.
                    int centerX = Tween.ease(x, popupX + 40 + i * 90, 2, frameCount3, 80);
                    int centerY = Tween.ease(y, popupY + 30, 2, frameCount3, 80);
                    int w = Tween.ease(0, 80, 2, frameCount3, 80);
                    int h = Tween.ease(0, 60, 2, frameCount3, 80);
                    // Zero-size panels are skipped.
                    if (w * h > 0) {
                        int left = centerX - w / 2;
                        int top = centerY - h / 2;
                        front.setBlend(1, 220, 35);
                        state.drawFrame(front, left, top, left + w, top + h);
                        Renderer.drawWindow(front, 3, left, top, w, h, 0x100000 | i);
                        front.resetBlend();
                        // values[70] is the selected index; its edges are kept for the pointer
                        // icon.
                        if (state.vars.values[70] == i) {
                            front.setBlend(1, 96, 255);
                            front.setRgb(0, 255, 0);
                            front.drawBox(left + 3, top + 3, left + w - 3, top + h - 3);
                            front.resetBlend();
                            selectedRight = left + w;
                            selectedMiddle = top + (h - 20) / 2;
                        }
                        if (frameCount3 >= 2) {
                            front.setColor(MathUtil.lineColor);
                            front.drawLine(left + 2, top + h - 20, left + w - 3, top + h - 20);
                            String label;
                            if (i == 0) {
                                state.drawCharacter(front, left + w / 2, top + h - 23 + 2, 2,
                                        state.getAnimationFrame(2, frameCount3), pendingTarget.characterId);
                                label = state.characters[pendingTarget.characterId].name;
                            } else {
                                state.drawHorse(front, left + w / 2, top + h - 23 - 2, pendingTarget.horse, 0, 5);
                                state.drawHorse(front, left + w / 2, top + h - 23 - 2, pendingTarget.horse, 2,
                                        state.getHorseFrame(2, frameCount3, 5));
                                label = pendingTarget.horse.name;
                            }
                            int textLeft = left + 5;
                            int clipW = w - 10;
                            int textY = top + h - 16;
                            int textWidth = front.getFont().stringWidth(style("10,,+1"), label);
                            int textX;
                            // Long labels scroll left, hold, then scroll back.
                            if (textWidth > clipW + 3) {
                                // The cycle is 160 frames. With an overflow of 30: frames 0 to 19
                                // hold, 20 to 49 scroll 1 px per frame, 50 to 99 hold at -30, 100
                                // to 129 come back, and 130 to 159 hold. Labels at most 3 px too
                                // wide are centred instead.
                                int t = frameCount3 % 160;
                                int overflow = textWidth - clipW;
                                if (20 <= t && t < 100) {
                                    textX = textLeft - MathUtil.min(t - 20, overflow);
                                } else {
                                    textX = textLeft;
                                }
                                if (100 <= t && t < 160) {
                                    t -= 100;
                                    textX -= MathUtil.max(overflow - t, 0);
                                }
                            } else {
                                textX = (clipW - textWidth) / 2 + textLeft;
                            }
                            front.pushClip(textLeft, 0.0F, clipW, pointer.height());
                            front.setRgb(30, 30, 30);
                            front.drawText(style("10,,+1"), label, textX, textY);
                            front.popClip();
                        }
                    }
                }
                if (frameCount3 >= 2) {
                    state.iconRenderer.draw(front, selectedRight - 5, selectedMiddle, 0, frameCount3);
                }
            }
            if (mode == 6) {
                // The black overlay fades from opaque to clear over 5 frames.
                int fade = Tween.ease(255, 0, 5, frameCount3, 0);
                front.setBlend(1, fade, 255 - fade);
                front.setColor(Graphics.rgb(0, 0, 0));
                front.fillRect(0.0F, 0.0F, pointer.width(), pointer.height());
                front.setBlend(0, 255, 0);
            }
        }
        Vector debugPoints = Unit.debugPoints;
        debugStage = 33;
    }
}
