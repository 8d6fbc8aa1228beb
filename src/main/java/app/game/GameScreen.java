/*
 * Runs the ranch map screen. process() handles each frame: it finishes a pending race result,
 * opens queued windows, and otherwise calls tickGame once or more; tickGame runs the simulation,
 * the clock (advanceTime), the timed mode animations and handleInput. paint() calls drawScene,
 * which draws the status bar, copies the unchanged map buffer, redraws only the strips that
 * scrollMapBuffer exposed (drawMap queues their sprites), and then draws overlays and the message
 * bar for the current mode. The mode field selects the behaviour: 1 places a facility, 2 paves a
 * line, 3 removes, 4 relocates, 5 pans to a target, 6 fades in, 7 shows a two-panel choice and 8
 * expands the ranch area. The reach grids occupied, costGrid and blocked are rebuilt by
 * computeReach, startRelocate and startDemolish, and both drawing and input read them. The static
 * viewWidth and viewHeight are shared, and drawScene and scrollMapBuffer temporarily replace them
 * with zoomed sizes.
 */
package app.game;

import android.graphics.Bitmap;
import app.battle.MapChip;
import app.battle.Entity;
import app.battle.Item;
import app.battle.Factor;
import app.battle.Jockey;
import app.battle.RaceProgram;
import app.battle.Racehorse;
import app.battle.Stage;
import app.map.Tile;
import app.map.TileMap;
import app.media.Renderer;
import app.state.GeometryUtils;
import app.state.RanchState;
import game.Unit;
import game.unit.SavedRecord;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import kairo.android.anim.Interpolator;
import kairo.android.anim.Oscillator;
import kairo.android.anim.Tween;
import kairo.android.draw.DrawOption;
import kairo.android.geom.Geometry;
import kairo.android.geom.Rects;
import kairo.android.input.TouchEvent;
import kairo.android.res.Strings;
import kairo.android.scene.Scene;
import kairo.android.ui.FontMetrics;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.Image;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.TextStyle;
import kairo.android.ui.UrlOpener;
import kairo.android.ui.p;
import kairo.android.ui.s;
import kairo.android.util.Bits;
import kairo.android.util.Curve;
import kairo.android.util.Flags;
import kairo.android.util.Pool;
import kairo.android.util.TextUtil;
import layout.LayoutSolver;

/**
 * Draws the map view for the game and holds the reach grids used while choosing where to move or
 * place.
 *
 * Map screen. Its statics viewWidth and viewHeight are shared; drawScene swaps in the zoomed size
 * while it draws into the off-screen buffer and restores them in a finally block.
 *
 * Main play screen: each call to tickGame advances the simulation by one step, runs the timed mode
 * animations and handles input, and the panel helpers keep the view inside the tile map.
 *
 * Screen that owns the game clock: advanceTime moves time forward and fires every timed rule that
 * depends on it.
 */
public final class GameScreen extends BaseScreen {

    public static boolean enabled = false;
    public int hoverType;
    /**
     * Camera top-left in map pixels. centerViewOn, setViewTopLeft and edge panning clamp it so
     * that the zoomed view stays inside the tile map's view rectangle.
     */
    public int viewOriginX;
    public int viewOriginY;
    // 対象ユニット
    public Unit pendingTarget;
    /**
     * True once startTargeting has run for pendingTarget. While it is set, the view follows the
     * target and a tap opens the target's info command instead of starting to follow it.
     */
    public boolean hasTarget;
    /**
     * The unit that the mode 5 and tap pans ease toward. When it is null, the pan aims at
     * focusCell instead.
     */
    public Unit focusUnit;
    /**
     * Scratch rectangle {left, top, width, height}. drawScene fills it with the view area before
     * calling drawMap, and drawMap refills it before handing it to setViewport.
     */
    public int[] dirtyRect = new int[4];
    public int[] cachedBounds = new int[4];
    /**
     * Visible tiles that drawMap gathers from the map buckets on each paint. Only the first
     * visibleTileCount entries are valid.
     */
    private Tile[] tileCache;
    /**
     * Set by a tap in modes 1 to 4 to start a pan toward focusCell. While it is set, tickGame only
     * advances the pan and skips the simulation and input. It is cleared after six pan steps or by
     * setMode.
     */
    public boolean dirty;
    /**
     * Index into state.enemies and state.types of the chip being placed, paved or moved. In mode 4
     * it is -1 until a facility has been picked.
     */
    private int buildType;
    /**
     * Rotation (level) that is used for the facility footprint, for the preview and for placement.
     * cycleRotation steps it through the chip's dirs table.
     */
    private int buildRotation;
    /**
     * Number of valid entries in tileCache from the last drawMap call.
     */
    private int visibleTileCount;
    /**
     * Shared static result of playOnLayers, with one effect address per layer. Each call
     * overwrites it, so the caller must read it before the next call.
     */
    private static int[] resultBuffer = new int[4];
    /**
     * Like occupied, but filled through checkPlacement. This means a relocated facility's original
     * spot with an unchanged rotation counts as not allowed.
     */
    private boolean[][] blocked;
    // 設置有効フラグ配列
    private boolean[][] occupied;
    // 設置不可理由のグリッド
    private int[][] costGrid;
    /**
     * Frame counter cycling from 0 to 19 in the placement modes. In mode 1 its two halves
     * alternate between the cursor sprite and the facility preview.
     */
    private int animFrameA;
    /**
     * Frame counter cycling from 0 to 19 that drives the pulsing highlight on the cursor tile.
     */
    private int animFrameB;
    // 処理段階の記録
    private int debugStage;
    /**
     * Column of the first cell of a line in modes 2 and 3, or -1 while no start has been chosen.
     * selectedY holds the row.
     */
    private int selectedX;
    private int selectedY;
    /**
     * Set when the rotation key is pressed in modes 1 and 4, and cleared when selectBuildType is
     * called with cancel or by startRelocate.
     */
    private boolean animating;
    // Visible map area on screen; viewWidth/viewHeight are recomputed on every paint.
    // Vertical offset subtracted from touch coordinates
    public static int viewLeft = 0;
    /**
     * Height of the clock and status bar at the top of the screen, in screen pixels. The map view
     * starts below it, and the header image is this tall.
     */
    public static int baseY = 23;
    /**
     * Width of the map view. tickGame and paint set it to the screen size; drawScene and
     * scrollMapBuffer replace it with the zoomed width while they draw into the off-screen
     * buffers.
     */
    public static int viewWidth = 240;
    /**
     * Height of the map view below the header. The screen and zoomed values are swapped in the
     * same way as viewWidth.
     */
    public static int viewHeight = 240 - GameScreen.baseY;
    public static boolean inView = false;
    public Tile focusTile;
    public int boundsWidth;
    public int boundsHeight;
    public int clockState;
    public long startTime;
    /**
     * Zoom in percent: map pixels times zoomLevel / 100 give screen pixels. applyZoom keeps it
     * between minZoomLevel() and 200.
     */
    public int zoomLevel;
    /**
     * Chip type id that a line removal in mode 3 clears. It is taken from the first cell when that
     * cell has flag 1024.
     */
    public int demolishType;
    /**
     * True from touch-down until the finger moves 4 px or more. While it is set, the flashing
     * placement marker is hidden.
     */
    public boolean hasSelection;
    /**
     * Screen position of the last touch-down. The move events compare against it to tell a drag
     * from a tap.
     */
    public int touchDownX;
    public int idleTimer;
    /**
     * Frames since touch-down. The placement marker stays fully visible for 20 frames and then
     * fades over the next 20.
     */
    public int flashTimer;
    /**
     * Wall-clock time of the previous handleInput call, used to measure dragTime.
     */
    protected long lastTimeMillis;
    int[] anchor;
    /**
     * Row of the group leader (bottom-right tile) of the facility being relocated in mode 4, or -1
     * while none has been picked. leaderColumn holds the column.
     */
    private int leaderRow;
    private int leaderColumn;
    /**
     * Column of the cell where the last placement happened. blinkTimer is cleared as soon as the
     * cursor leaves this cell (together with lastTapRow).
     */
    private int lastTapColumn;
    /**
     * Frames for which the cursor stays visible. Cursor movement sets it to 40, and idle calls of
     * scrollView count it down to 0.
     */
    private int cursorShowFrames;
    /**
     * True when the last press landed on or near the cursor cell in modes 1 to 4. Only then does
     * the release act as a placement tap and may touches near the edges pan the view.
     */
    protected boolean canScroll;
    private Choice choice;
    /**
     * Frames since the last setMode call. It drives the tweens of the mode 6 fade and of the mode
     * 7 panels.
     */
    private int modeFrames;
    /**
     * Count shown in the side panel. A nonzero value slides the panel in and a zero value slides
     * it out, one floatCount step per frame.
     */
    private int pendingCount;
    /**
     * Compared with the current month to choose the side panel's icon.
     */
    private int playerId;
    /**
     * Frame counter that process advances once per call; the cursor sprites pick their animation
     * frame from it.
     */
    public int frame;
    public int level;
    public int mapWidth;
    public int cursorX2;
    /**
     * Reset to 0 whenever advanceTime crosses between day and night.
     */
    public int dayTick;
    public int lastDayA;
    /**
     * Set to 40 after a placement and counted down once per tickGame call in mode 1. While it is
     * above 0, the message bar shows a placement message and the cursor icon uses frame 0.
     */
    public int blinkTimer;
    public int[] clipBounds = new int[4];
	/**
	 * Set by process after a race result has been handled. The next mode 0 tick rebuilds the unit
	 * lists and clears it, and while it is set the cursor is hidden in modes 0 and 5.
	 */
	public static boolean paused = false;
	public boolean selecting;
	// 入力受付モード
	public int mode;
	public int pauseTicks;
	/**
	 * tickPhase records how far the last tickGame call got.
	 */
	private int tickPhase, attackPower, defense, experience;
	/**
	 * Last message of the period-end sequence, carrying actionId 100. The next tickGame call that
	 * runs as the first step handles that action and then clears the field.
	 */
	private Command pendingDialog;
	/**
	 * One row per mode (0 to 8), holding the left and right index into RanchState.softKeyLabels that
	 * showModeSoftKeys passes to showMessages.
	 */
	private static final int[][] modeSoftKeys = new int[][]{
			{3, 4}, {0, 2}, {0, 2}, {0, 2},
			{0, 2}, {0, 0}, {0, 0}, {0, 2}, {0, 0},
	};
	public long lastTick;
	// Fill colours for newly exposed strips of the map buffer.
	public static final int COLOR_GREEN;
	static {
		COLOR_GREEN = Graphics.getColor(89, 182, 50);
	}
	/**
	 * Tile that the tap pan eases toward when focusUnit is null.
	 */
	public Tile focusCell;
	public int scrollX, scrollY;
	public int[] lowValues = new int[4];
	public int[] highValues = new int[4];
	int[] points;
	private boolean[][] reachable, marked;
	/**
	 * Rectangle of the area that mode 8 clears, set by startExpand from a blockRects row (together
	 * with expandLeft).
	 */
	private int selectedSlot, expandTop, expandWidth, expandHeight;
	protected boolean busy;
    /**
     * Set to true by advanceTime whenever the hour changes.
     */
    public static boolean clockChanged = false;
    /**
     * Set by advanceTime when the clock's hour count wraps. process then saves the game and clears
     * the flag.
     */
    public boolean saveRequested;
    /**
     * Consecutive advanceTime calls with funds below 30000. It resets to 0 as soon as the funds
     * recover.
     */
    public int lowFundsCount;
    public int[] slots = new int[4];
    public int formState;
    public int lastTapRow;
    public int dayA;
    protected long dragTime;
    /**
     * Lower and upper zoom bound, recomputed by each applyZoom call.
     */
    private int[] zoomBounds;
    public static final int MAGENTA = p.a(255, 0, 255);
    // Values last drawn on the status bar, compared to skip needless redraws.
    public int drawnSeason;
    public int drawnYear;
    public int drawnMonth;
    public int drawnTime;
    public long drawnMoney;
    int[] extraBuffer;
    /**
     * Camera origin at the last scrollMapBuffer call. Integer.MAX_VALUE (set by resetCursor) makes
     * the next paint redraw the whole view. lastScrollY is the vertical counterpart.
     */
    private int lastScrollX;
    private int lastScrollY;
    /**
     * Frames in a row with a scroll input. It selects the speed tier in scrollView.
     */
    private int holdFrames;
    /**
     * Cursor point at the start of a pan; the pan eases from here to its target. anchorY is the
     * vertical counterpart.
     */
    private int anchorX;
    private int anchorY;
    private int secondaryFrame;
    /**
     * 2 while paint runs and -1 after it returns. paintStep is reset at the start of each paint.
     */
    private int paintStage;
    private int paintStep;
    /**
     * Guards the part of init that runs only on the first load of this screen.
     */
    private boolean initialized;
    /**
     * Slide position of the side panel, from 0 (hidden) to 10 (shown).
     */
    private int floatCount;
    public int gridSize;
    public int[] buffer;
    public int hitCount;
    public int clickCount;
    /**
     * Frames into the sliding season icon in the status bar, or Integer.MAX_VALUE when no slide is
     * running.
     */
    public int seasonTransition;
    public int eventCount;
    public int extraValue;
    public int extraCount;
    public int extraIndex;
    /**
     * Scroll speed factor from 1 to 2, derived from the frame time, so that scrolling covers the
     * same distance at low frame rates.
     */
    public float zoom = 1.0F;
    /**
     * The two icons of a season slide: the outgoing one and the incoming one.
     */
    int[] seasonIcons = new int[2];
    private int[][] dirtyRects;
    /**
     * Array returned by getCursorCell. Every call overwrites it, so callers that need the cell
     * later must copy it.
     */
    private int[] returnedCell;
    private int[] cursorCell;
    private int[][] neighborOffsets;
    // Swipe momentum and its not yet applied fractional remainder.
    protected kairo.android.e.a.b_2 swipe;
    protected kairo.android.e.a.b_2 swipeRemainder;
    // The pinch level (60..240): above 100 it gives the zoom less 40, at least 100.
    public int pinchLevel;
    public int touchDownY;
    /**
     * Up to five recent drag deltas, newest first. A non-empty history at release means the
     * gesture was a drag and not a tap.
     */
    protected Pool dragHistory;
    /**
     * Set when one drag step exceeds 25 px. process then runs only a single tick on the next
     * frame.
     */
    public boolean dragging;
    /**
     * True from touch-down until release or pinch. Drag moves only pan the view while it is set.
     */
    protected boolean dragActive;
    /**
     * Set when a touch moves the cursor to the touch point. The next key scroll or drag first
     * re-centres the cursor on the view centre.
     */
    public boolean needsRecenter;
    /**
     * Set to 6 when a new target is picked and counted down by each mode 0 input pass. Once it
     * reaches 0, a touch or cursor move that misses every unit drops the target.
     */
    private int targetGraceFrames;
    /**
     * Step counter of the running pan or expansion sequence. Setting it to 0 restarts the
     * sequence.
     */
    private int panStep;
    /**
     * Scratch cell {column, row} used by the press handling.
     */
    private int[] cursorCoord;
	private int expandLeft;
	/**
	 * Window taken from state.popups that process opens on this frame.
	 */
	private Choice pendingChoice;
	/**
	 * Steps counted in mode 6. Once it passes 5, process switches to mode 0.
	 */
	private int waitTicks;
	/**
	 * 1 while process is working and -1 once it has finished; toString reports it.
	 */
	private int busyState;
	private int selectionMode;
	/** 範囲の左・上・右・下 */
	private static final int[][] blockRects = { { 7, 5, 13, 6 }, { 5, 5, 6, 12 },
			{ 5, 3, 13, 4 }, { 3, 3, 4, 12 }, { 3, 1, 13, 2 }, { 1, 1, 2, 12 } };
	/** Time of day in hours, then sky tint red, green, blue and tint alpha. */
	final int[][] directionTable = {  { 0, 0, 30, 60, 160},
			{ 4, 0, 30, 60, 160}, { 5, 0, 30, 60, 128}, { 6, 0, 0, 0, 0 },
			{19, 0, 0, 0, 0},	   { 20, 60,30,0,128 }, {21, 0, 30, 60,160},
			{24, 0, 30, 60,160} };


    /**
     * Allocates the scratch arrays once. The reach grids are created on first use, sized to the
     * map.
     */
    public GameScreen() {
        super(3);
        // Holds the bounds that applyZoom recomputes.
        zoomBounds = new int[2];
        // At most two strips are exposed per scroll: one per moved axis.
        dirtyRects = new int[2][4];
        // getCursorCell writes the cell into cursorCell and returns the copy in returnedCell.
        returnedCell = new int[2];
        cursorCell = new int[2];
        // The cells in front of a cell (drawn lower on the screen), whose raised tops can cover it.
        neighborOffsets = new int[][] { { 1, 1 }, { 0, 1 }, { 1, 0 } };
        // Momentum left after a swipe; scrollView applies it and lets it decay.
        swipe = new kairo.android.e.a.b_2();
        // Fractional part of the momentum not yet turned into whole pixels.
        swipeRemainder = new kairo.android.e.a.b_2();
        // A map has at most 127 by 127 cells (one byte each side in its file), each listed once.
        tileCache = new Tile[128 * 128];
        // Recent drag deltas, newest first.
        dragHistory = new Pool();
        // Scratch cell used when a press is checked against the cursor.
        cursorCoord = new int[2];
        // init lays out the panel (visibleMapWidth divides by the zoom) before it resets the zoom.
        zoomLevel = 100;
    }


    // Draws the visible tiles, the facilities and the units, then the overlays drawn on top of them.
    private void drawMap(int[] bounds, int[][] mask)
    {
        // Night shading for units applies only in high quality mode.
        boolean nightOn = state.isHighQuality() ? state.isNight() : false;
        int[] sets = state.settings.values;
        // Added to map pixels to get positions in the buffer's view area; offY is the vertical
        // counterpart.
        int offX = viewLeft - viewOriginX;
        int offY = baseY - viewOriginY;
        // The night flag for tiles. It is passed as the last argument of drawPieceFull.
        boolean nightB = state.isNight() ? state.isHighQuality() : false;
        int edgeFlag = 0;
        // Setting 10 switches on the edge strips drawn along the map's last column and last row.
        if (state.settings.values[10] == 1) {
            edgeFlag = 1;
        }
        int fallbackLvl = sets[4];
        int[] root = state.tileMap.getTileIndex(fallbackLvl, state.tileMap.getDefaultTile());
        TileMap tm = state.tileMap;
        // The camera position relative to the map origin, used to find which 60 by 45 px buckets
        // the view covers.
        int svx0 = viewOriginX - tm.origin[0];
        int svy0 = viewOriginY - tm.origin[1];
        int mcx0 = 60;
        int mcy0 = 45;
        // Bucket range of the view, clamped to the grid. For example, svx0 130 and a view 240 px
        // wide give columns 2 to 6.
        int minCol = RanchState.clamp((svx0 / mcx0),  0, (tm.buckets[0].length - 1));
        int minRow = RanchState.clamp((svy0 / mcy0),  0, (tm.buckets.length - 1));
        int maxCol = RanchState.clamp(((svx0 + viewWidth) / mcx0),  0, (tm.buckets[0].length - 1));
        int maxRow = RanchState.clamp(((svy0 + viewHeight) / mcy0),  0, (tm.buckets.length - 1));
        visibleTileCount = 0;
        // Each tile is added once, tracked by its marked flag. Its group leader is added too, so a
        // facility whose leader lies in a bucket outside the view is still drawn.
        for (int bucketRow = minRow; bucketRow <= maxRow; bucketRow++) {
            for (int bucketCol = minCol; bucketCol <= maxCol; bucketCol++) {
                Vector bucketList = tm.buckets[bucketRow][bucketCol];
                if (bucketList != null) {
                    for (int ti = 0; ti < bucketList.size(); ti++) {
                        Tile tile = (Tile) bucketList.elementAt(ti);
                        // Tiles outside the map's bounds rectangle are skipped.
                        if (tile != null && !tile.marked && !(tile.column < tm.boundsMinX || tm.boundsMaxX < tile.column || tile.row < tm.boundsMinY || tm.boundsMaxY < tile.row)) {
                            tileCache[visibleTileCount] = tile;
                            visibleTileCount++;
                            tile.marked = true;
                            Tile leader = tile.getGroupLeader();
                            if (!leader.marked) {
                                tileCache[visibleTileCount] = leader;
                                visibleTileCount++;
                                leader.marked = true;
                            }
                        }
                    }
                }
            }
        }
        // The marks are cleared so that the next paint can collect the tiles again.
        for (int ui = 0; ui < visibleTileCount; ui++) {
            tileCache[ui].marked = false;
        }
        int uOffX = viewLeft - viewOriginX;
        int uOffY = baseY - viewOriginY;
        Tile[] visibleTiles = tileCache;
        int visCount = visibleTileCount;
        for (int vi = 0; vi < visCount; vi++) {
            Tile tile = visibleTiles[vi];
            // Tile chip, group and level give each tile's sprite, footprint size (ox by oy) and
            // hit flags.
            MapChip u = tile.getUnitType();
            app.map.MapObject group = tile.getGroup();
            int spriteId = u.sheetIndex;
            int hp = u.layer;
            int lvl = tile.getLevel();
            int px = tile.getPixelX();
            int py = tile.getPixelY();
            int sx = px + uOffX;
            int sy = py + uOffY;
            // Depth value of the tile, from its scaled y.
            int tagH = tile.getScaledY(0);
            int ox = u.getOffsetX(lvl);
            int oy = u.getOffsetY(lvl);
            int mirrorH = 0;
            if (nightB) {
                mirrorH = 1;
            }
            int flags = u.layer;
            // A tile whose path is clear first draws the chip stored beneath it (unitId and
            // unitVariant) one depth step lower, so that it appears under the top chip.
            if (tile.isPathClear()) {
                drawPieceInStrips(sx, sy, tagH - 1, mirrorH, tile, tile.unitId, tile.unitVariant, mask, bounds);
            } else if (mask != null) {
                int hitMask = u.getFlags(lvl);
                byte overlap = -1;
                // The hit flags describe which edges of the footprint get an extra piece. They
                // apply only when the chip is wanted at this level or its group is under
                // construction.
                if (hitMask != 0 && (u.isWanted(lvl) || tile.isGroupBusy())) {
                    int rx = 0;
                    int ry = 0;
                    if (group != null) {
                        rx = tile.column - group.footprint[0][0].column;
                        ry = tile.row - group.footprint[0][0].row;
                    }
                    // Tests go from most to fewest hitMask bits, because 7 also satisfies the 5, 3
                    // and 1 masks. rx and ry are measured from the footprint's first tile, so ox -
                    // 1 and oy - 1 mean the far column and the far row.
                    if ((hitMask & 7) == 7 && rx == ox - 1 && ry == oy - 1) {
                        overlap = 0;
                    } else if ((hitMask & 5) == 5 && rx == ox - 1) {
                        overlap = 1;
                    } else if ((hitMask & 3) == 3 && ry == oy - 1) {
                        overlap = 2;
                    } else if ((hitMask & 1) == 1 && rx == ox - 1 && ry == oy - 1) {
                        overlap = 3;
                    }
                }
                // Tiles of a group under construction draw sprite 57, using frame 4 when no edge
                // case matched.
                if (tile.isGroupBusy()) {
                    byte subIdx = (byte) overlap;
                    if (subIdx == -1) {
                        subIdx = 4;
                    }
                    int[] p1 = state.getSpriteBounds(state.spriteSheet.sprites[57], sx, sy, (subIdx & 255));
                    // Nothing is queued when the piece touches no exposed strip.
                    int overlapMask = overlapMask(mask, p1);
                    if (overlapMask != 0) {
                        drawPieceFull(tile, state.spriteSheet, overlapMask, sx, sy, 57, (subIdx & 255), mirrorH);
                    }
                } else if (overlap != -1) {
                    // Otherwise the edge piece comes from sprite 65 and uses the matched case as
                    // its frame.
                    drawPieceInStrips(sx, sy, tagH - 1, mirrorH, tile, 65, (overlap & 255), mask, bounds);
                }
            }
            // The facility itself is drawn once, from its leader tile.
            if (tile.getGroupLeader() == tile) {
                // During construction the whole footprint is covered with scaffold pieces. The
                // leader is the bottom-right cell, so the loops start oy - 1 rows and ox - 1
                // columns before it.
                if (tile.isGroupBusy()) {
                    int hitMask = u.getFlags(lvl);
                    // Build progress in steps: buildTime minus the remaining delay.
                    int depth = group.buildTime - group.delay;
                    for (int yi = 0; yi < oy; yi++) {
                        for (int xi = 0; xi < ox; xi++) {
                            Tile sub = tm.tiles[tile.row - (oy - 1) + yi][tile.column - (ox - 1) + xi];
                            int px0 = sub.getPixelX();
                            int py0 = sub.getPixelY();
                            int quadX = px0 + uOffX;
                            int quadY = py0 + uOffY;
                            // Scaffold stage from 0 to 2. For example, depth 15 of buildTime 30
                            // gives 45 / 30 = 1.
                            int dFrame = RanchState.min(((depth * 3) / group.buildTime),  2);
                            int[] p1 = state.getSpriteBounds(state.spriteSheet.sprites[55], quadX, quadY, (dFrame & 255));
                            int overlapMask = 0;
                            // The scaffold is culled against the whole view bounds, not against
                            // the strips, and is drawn on layer 0 (bit 1).
                            if (!(bounds[0] > p1[0] + p1[2] || bounds[1] > p1[1] + p1[3] || bounds[0] + bounds[2] < p1[0] || bounds[1] + bounds[3] < p1[1])) {
                                overlapMask = 1;
                            }
                            if (overlapMask == 0) {
                                continue;
                            }
                            drawPieceFull(sub, state.spriteSheet, overlapMask, quadX, quadY, 55, (dFrame & 255), mirrorH);
                            // Rim piece: 0 for the far corner, 1 for the far column, 2 for the far
                            // row. Without hit flags the frames move up by 3.
                            int rimFrame = -1;
                            if (xi == ox - 1 && yi == oy - 1) {
                                rimFrame = 0;
                            } else if (xi == ox - 1) {
                                rimFrame = 1;
                            } else if (yi == oy - 1) {
                                rimFrame = 2;
                            }
                            if (rimFrame != -1 && hitMask == 0) {
                                rimFrame = ((rimFrame + 3) & 255);
                            }
                            if (rimFrame != -1) {
                                drawPieceFull(sub, state.spriteSheet, overlapMask, quadX, quadY, 56, (rimFrame & 255), mirrorH);
                            }
                            // The first column gets a side piece on the left, and the first row
                            // (yi 0) gets one on the right. Edges with hit flags use the smaller
                            // offsets and frames 6 and 7.
                            if (xi == 0) {
                                if (yi == oy - 1 && hitMask != 0) {
                                    drawPieceFull(sub, state.spriteSheet, overlapMask, quadX - 24, quadY - 12, 56, 6, mirrorH);
                                } else {
                                    drawPieceFull(sub, state.spriteSheet, overlapMask, quadX - 30, quadY - 15, 56, 4, mirrorH);
                                }
                            }
                            if (yi == 0) {
                                if (xi == ox - 1 && hitMask != 0) {
                                    drawPieceFull(sub, state.spriteSheet, overlapMask, quadX + 24, quadY - 12, 56, 7, mirrorH);
                                } else {
                                    drawPieceFull(sub, state.spriteSheet, overlapMask, quadX + 30, quadY - 15, 56, 5, mirrorH);
                                }
                            }
                        }
                    }
                } else if (!(tile.isPlainGround())) {
                    // Built tiles draw the facility sprite at its level.
                    drawPieceInStrips(sx, sy, tagH, mirrorH, tile, spriteId, lvl, mask, bounds);
                    // Chip 64 adds status icons for the actions it can perform, chip 70 one icon,
                    // and chip 94 one icon when a slot is free. These are redrawn each frame on
                    // layer 0.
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
        boolean nightE = state.isNight() ? state.isHighQuality() : false;
        int nightIso = nightE ? 1 : 0;
        // The edge strips are culled against the view rectangle and drawn with the night flag.
        if (edgeFlag != 0) {
            int mw = tm.getWidth();
            int mh = tm.getHeight();
            // Right edge: one piece per row except the last, which the bottom loop covers with its
            // corner face 2.
            for (int yy = 0; yy < mh - 1; yy++) {
                Tile north = tm.tiles[yy][mw - 1];
                int px0 = north.getPixelX() + uOffX;
                int py0 = north.getPixelY() + 15 + uOffY;
                int hScale = north.getScaledY(10);
                int[] p1 = state.getSpriteBounds(state.spriteSheet.sprites[52], px0, py0, 1);
                if (!(viewLeft > p1[0] + p1[2] || baseY > p1[1] + p1[3] || viewLeft + viewWidth < p1[0] || baseY + viewHeight < p1[1])) {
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
                if (!(viewLeft > p1[0] + p1[2] || baseY > p1[1] + p1[3] || viewLeft + viewWidth < p1[0] || baseY + viewHeight < p1[1])) {
                    state.drawEdgeSprite(0, 5, hScale, 52, (face & 255), px0, py0, nightIso);
                }
            }
        }
        // Map object effects. A one-shot effect (state) plays before the looping one (timer).
        for (int oidx = 0; oidx < tm.mapObjects.size(); oidx++) {
            app.map.MapObject ent = (app.map.MapObject) tm.mapObjects.elementAt(oidx);
            Tile at = ent.anchor;
            int oneShotEffect = ent.state;
            int loopEffect = ent.timer;
            if (oneShotEffect != -1 || loopEffect != -1) {
                MapChip entType = ent.terrain;
                int entVariant = ent.variant;
                int w = entType.getOffsetX(entVariant);
                int h = entType.getOffsetY(entVariant);
                int spx = at.getPixelX();
                int spy = at.getPixelY();
                // Anchor point at the centre of the footprint's far corner. For example, w 2 and h
                // 1 give cellX0 = spx + 15 and cellY0 = spy + 8.
                int cellX0 = (spx + 30) - (((w - 1) * 30) / 2);
                int cellY0 = ((spy + 15) - (((w - 1) * 15) / 2)) - (((h - 1) * 15) / 2);
                int cellX1 = cellX0 + (((h - 1) * 30) / 2);
                int cellY1 = cellY0;
                // Depth from the screen y, scaled by 100 and offset so that effects sort in front
                // of the tiles in the same row.
                int cellZ = (cellY0 * 100) + 500;
                int drawY = -30 - ent.getDrawLift();
                if (entType.hasFlag(2)) {
                    drawY = -15;
                }
                cellX1 = cellX1 + uOffX;
                cellY1 = cellY1 + drawY + uOffY;
                if (oneShotEffect != -1) {
                    state.playEffect(0, 0, -1, cellZ, 30, oneShotEffect, cellX1, cellY1, 0, ent.elapsed);
                    ent.elapsed++;
                    // The one-shot effect stops by setting state to -1 after duration frames. The
                    // looping loopEffect then plays, but only in mode 0.
                    if (ent.elapsed >= ent.duration) {
                        ent.state = -1;
                    }
                } else if (loopEffect != -1 && mode == 0) {
                    state.playEffect(0, 0, -1, cellZ, 30, loopEffect, cellX1, cellY1, 0, ent.ticks);
                }
            }
        }
        // Speech balloons. Each object's history holds queued entries, and the first one is shown.
        for (int hidx = 0; hidx < tm.mapObjects.size(); hidx++) {
            app.map.MapObject ent = (app.map.MapObject) tm.mapObjects.elementAt(hidx);
            if (ent.history != null && ent.history.size() > 0) {
                Tile at = ent.anchor;
                MapChip entType = ent.terrain;
                int entVariant = ent.variant;
                int w = entType.getOffsetX(entVariant);
                int h = entType.getOffsetY(entVariant);
                int spx = at.getPixelX();
                int spy = at.getPixelY();
                int hx = ((spx + 30) - (((w - 1) * 30) / 2));
                int hy = ((spy + 15) - (((w - 1) * 15) / 2));
                hx = hx + (((h - 1) * 30) / 2);
                hy -= ((h - 1) * 15) / 2;
                int hz = (hy * 100) + 500;
                int hDrawY = -30 - ent.getDrawLift();
                if (entType.hasFlag(2)) {
                    hDrawY = -15;
                }
                hx = hx + uOffX;
                hy += hDrawY;
                hy = hy + uOffY;
                // The sign of the first entry's second value picks a fixed lift of 3 px or a bob
                // upward or downward.
                int[] first = (int[]) ent.history.firstElement();
                int off = 0;
                if (first[1] == 0) {
                    off = -3;
                } else if (first[1] > 0) {
                    off = -(Oscillator.wave(0, 3, 3, ent.total, 0));
                } else if (first[1] < 0) {
                    off = (Oscillator.wave(0, 3, 3, ent.total, 0));
                }
                hy = hy + off;
                if (ent.history.size() > 0) {
                    if (Geometry.intersects(viewLeft, baseY, viewWidth, viewHeight, hx - 40, hy - 20, 80, 20)) {
                        state.drawSprite(0, 22, hidx, hz + 1000 + 100, 0, -1, hx, hy);
                    }
                }
                // Each entry is shown for 32 frames and then removed. The list becomes null when
                // it is empty.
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
        // Units are drawn from the draw commands that buildRenderData prepared for this frame.
        for (int uidx = 0; uidx < state.units.size(); uidx++) {
            Unit unit = (Unit) state.units.elementAt(uidx);
            if (unit.getStandingTile() != null) {
                int nightBit = nightOn ? 1 : 0;
                int ux0 = (int) unit.posX + offX;
                int uy0 = (int) (unit.posY - unit.getElevation()) + offY;
                // Unit depth: the foot y times 100.
                int uz0 = (int) unit.posY * 100;
                // Units with recorded frames replay them as effects.
                if (unit.frameCount > 0) {
                    for (int commandIndex = 0; commandIndex < unit.frameCount; commandIndex++) {
                        int[] cmd = unit.drawCommands[commandIndex];
                        // A command without an owner is given this unit's index as its key.
                        if (cmd[1] == -1) {
                            cmd[1] = uidx;
                        }
                        // OR-ing nightBit adds the night flag to whatever flags the command already
                        // carries.
                        state.playEffect(0, cmd[0], cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7] | nightBit, cmd[8]);
                    }
                } else if (unit.unitKind == 0 && (unit.action == 6 || unit.action == 7)) {
                    int uyf = uy0 - 35;
                    int uz = ((int) unit.posY * 100) + 1000 + 50;
                    if (unit.housing == null) {
                        state.drawSprite(0, 18, uidx, uz, 0, 0, ux0, uyf);
                    } else {
                        int[] anchorOffsets = unit.housing.anchor.getTileOffsets();
                        int targetIX = anchorOffsets[0];
                        int targetIY = anchorOffsets[1];
                        uz = (targetIY * 100) + 1000 + 50;
                        targetIX = targetIX + offX;
                        targetIY = targetIY + (offY - 25);
                        state.drawSprite(0, 18, uidx, uz, 0, 0, targetIX, targetIY);
                    }
                }
                // The labels and marks below are drawn only while this screen is on top.
                if (!(!isCurrentScreen())) {
                    if ((unit.effectType != -1) && (mode == 0)) {
                        // The effect label sits above the unit's label point and moves higher for
                        // a trained mark and for horses.
                        int efY = unit.labelPosY + offY - 2 - 4;
                        if (unit.trainedMark > 0) {
                            efY = efY - 8;
                        }
                        if (unit.unitKind == 1) {
                            efY = efY - 4;
                        }
                        if (Geometry.intersects(viewLeft, baseY, viewWidth, viewHeight, ux0 - 40, efY - 20, 80, 20)) {
                            state.playEffect(0, 0, -1, uz0 + 1000 + 100, 30, unit.effectType, ux0, efY, 0, unit.effectElapsed);
                        }
                    }
                    // A horse in state 2 with a trail shows a bobbing icon. Without a trail,
                    // action 5 on a course with points shows a label instead.
                    if (unit.unitKind == 1 && unit.cell.state == 2) {
                        if (!((unit.trail == null) || (unit.trail.size() <= 0))) {
                            int cy = uy0 - 20;
                            if (unit.targetId != -1) {
                                cy = cy - 10;
                            }
                            cy = cy - Oscillator.wave(0, 6, 4, unit.effectFlags, 80);
                            if (unit.trail.size() > 0) {
                                if (Geometry.intersects(viewLeft, baseY, viewWidth, viewHeight, ux0 - 40, cy - 20, 80, 20)) {
                                    state.drawSprite(0, 17, uidx, uz0 + 1000 + 100, 0, -1, ux0, cy);
                                }
                            }
                        } else if (unit.action == 5) {
                            if ((unit.course != null) && (unit.course.terrain.pointCount > 0)) {
                                int ex = ux0 - 16;
                                int ey = uy0 - 40;
                                if (unit.targetId != -1) {
                                    ey = ey - 10;
                                }
                                int labelPart = 0;
                                if (unit.course.hasFlag(8388608)) {
                                    labelPart = 2;
                                }
                                int[] labelBounds = state.labels.sprites[15].getPart(labelPart, 0);
                                if (Geometry.intersects(viewLeft, baseY, viewWidth, viewHeight, ex, ey, labelBounds[4], labelBounds[5])) {
                                    state.drawSprite(0, 16, uidx, uz0 + 1000 + 50, 15, labelPart, ex, ey);
                                }
                            }
                        }
                    }
                    // Kind 3 units show a mark when they are trained or are the current target.
                    boolean showsMark = (unit.unitKind == 3) ? (unit.trainedMark > 0 || pendingTarget == unit) : false;
                    if (showsMark) {
                        int cx = unit.labelX + offX;
                        int cy = unit.labelPosY + offY - 2 - 5;
                        int[] labelBounds = state.getSpriteBounds(state.spriteSheet.sprites[63], cx, cy, 0);
                        if (Geometry.intersects(viewLeft, baseY, viewWidth, viewHeight, labelBounds[0] - 10, labelBounds[1], labelBounds[2] + 20, labelBounds[3])) {
                            state.drawSprite(0, 20, uidx, uz0 + 1000, 0, 0, cx, cy);
                        }
                    }
                }
            }
        }
        // Resets the view rectangle and hands the unit offsets to the renderer.
        dirtyRect[0] = viewLeft;
        dirtyRect[1] = baseY;
        dirtyRect[2] = viewWidth;
        dirtyRect[3] = viewHeight;
        state.setViewport(offX, offY, dirtyRect);
    }

    /**
     * True when a facility of chipType could stand with its bottom-right cell at (x, y) under the
     * current buildRotation, with no cells exempted as a moved facility's own.
     */
    private boolean isWalkable(int chipType, int x, int y)
    {
        return canPlaceAt(chipType, x, y, null) == 0;
    }

    /**
     * Selects plan newType, rebuilds the reach grids from sourceTile and clears any target, focus
     * and animation state. It always returns true.
     */
    private boolean selectBuildType(int newType, boolean cancel, Tile sourceTile, int startRotation)
    {
        // Chips with flag 1024 are laid out as lines (mode 2), and the others are placed one at a
        // time (mode 1).
        MapChip plan = state.enemies[newType];
        // buildType must be set before computeReach, which reads it.
        buildType = newType;
        // A negative rotation is stored as 0.
        buildRotation = RanchState.max(startRotation, 0);
        // A new selection forgets any line start.
        selectedX = -1;
        selectedY = -1;
        if (cancel) {
            animating = false;
        }
        // setMode runs after buildType is set, because showModeSoftKeys reads
        // state.slots[buildType].
        if (!(Bits.isSet(plan.flags, 1024))) {
            setMode(1);
        } else {
            setMode(2);
        }
        // The grids depend on buildType and buildRotation, so they are rebuilt on every selection.
        computeReach(sourceTile);
        animFrameA = 0;
        // Placing facilities ends any unit targeting and any pan still running.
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
        // The result is the shared static resultBuffer, so its contents are valid only until the
        // next call.
        GeometryUtils.fill(resultBuffer, -1);
        if (flags == 0) {
            return resultBuffer;
        }
        // Walks layers 0 to 3. For example, flags 6 plays the effect on layers 1 and 2 and leaves
        // 0 and 3 at -1.
        byte layer = 0;
        while (layer < 4) {
            if (Bits.isSet(flags, 1 << layer)) {
                resultBuffer[layer] = state.playEffect(layer, effectSystem, effectId, animIndex, pairKey, frameIndex, x, y, layerMask, flipMask);
            }
            layer++;
        }
        return resultBuffer;
    }

    /**
     * Rebuilds the reach grids for buildType at buildRotation. costGrid gets canPlaceAt's reason
     * code for each cell, occupied marks the cells with code 0, and blocked uses checkPlacement,
     * which also rejects the facility's unchanged original spot. The grids are reallocated only
     * when the map size changes. sourceTile is the relocated facility, whose own cells count as
     * free; null means a new placement.
     */
    private void computeReach(Tile sourceTile)
    {
        TileMap tm = state.tileMap;
        int width = tm.getWidth();
        int height = tm.getHeight();
        if (occupied == null || occupied.length != height || occupied[0].length != width) {
            occupied = new boolean[height][width];
        }
        if (costGrid == null || costGrid.length != height || costGrid[0].length != width) {
            costGrid = new int[height][width];
        }
        for (int row = 0; row < occupied.length; row++) {
            for (int col = 0; col < occupied[row].length; col++) {
                costGrid[row][col] = canPlaceAt(buildType, col, row, sourceTile);
                occupied[row][col] = costGrid[row][col] == 0;
            }
        }
        if (blocked == null || blocked.length != height || blocked[0].length != width) {
            blocked = new boolean[height][width];
        }
        for (int row = 0; row < blocked.length; row++) {
            for (int col = 0; col < blocked[row].length; col++) {
                blocked[row][col] = checkPlacement(buildType, col, row, sourceTile, true) == 0;
            }
        }
    }

    /**
     * Queues each part of a sprite frame as an effect on the layers in flags, keyed by the tile,
     * and registers hit boxes for the parts that carry them.
     */
    private void drawPieceFull(Tile tile, SpriteSheet pos, int flags, int x, int y, int pieceSprite, int ox, int oy)
    {
        if (tile == null) {
            return;
        }
        int tx = tile.column;
        int ty = tile.row;
        // Key for the tile, row times 100 plus column. It is unique while the map has fewer than
        // 100 columns.
        int cellKey = ty * 100 + tx;
        // An empty frame queues nothing.
        int[][] seg = pos.sprites[pieceSprite].getFrameParts(ox);
        if (seg.length <= 0) {
            return;
        }
        // Effect system by sheet: 5 for the main sheet and 15 for either alt sheet. Alt sheet 1
        // adds 1000 to the sprite id, so the two alt sheets never share keys.
        int max = 6;
        if (pos == state.spriteSheet) {
            max = 5;
        } else if (pos == state.altSheets[0]) {
            max = 15;
            pieceSprite = (pieceSprite % 1000);
        } else if (pos == state.altSheets[1]) {
            max = 15;
            pieceSprite = (pieceSprite % 1000) + 1000;
        }
        // Depth base for the parts. A -9 marker part can replace it.
        int baseH = tile.getScreenYOffset() + 0;
        int[] pendingBox = null;
        for (int i = 0; i < seg.length; i++) {
            // Marker -9 changes the depth base to the tile's scaled y at the value in the part's
            // field 7.
            if (seg[i][1] == -9) {
                int rootId = pos.sprites[(pieceSprite % 1000)].getPart(ox, i)[7];
                baseH = tile.getScaledY(rootId) + 0;
            } else if (seg[i][1] == -8) {
                // Marker -8 carries a hit box that belongs to the next drawn part.
                pendingBox = RanchState.partData(seg[i]);
            } else {
                int[] addrs = playOnLayers(flags, max, cellKey, baseH, pieceSprite, ox, x, y, oy, i);
                if (pendingBox != null) {
                    // Part y relative to the map origin, times 100, which matches the scale given
                    // to setLayerScroll.
                    int uy = (y - (baseY - viewOriginY)) * 100;
                    for (int i2 = 0; i2 < addrs.length; i2++) {
                        if (!(addrs[i2] == -1)) {
                            // The box is registered on each layer where the part was actually
                            // queued.
                            LayoutSolver.addBox(i2, x, uy, pendingBox, addrs[i2]);
                        }
                    }
                    pendingBox = null;
                }
            }
        }
    }

    /**
     * Draws the whole frame: the status bar, the map through the off-screen buffers at the current
     * zoom, the overlays of the current mode, the side panel, the message bar and the mode 7 and
     * mode 6 overlays.
     */
    private void drawScene(Graphics g) {
        boolean highQuality = state.vars.values[10] == 1;
        // A map pixel plus scrollX and scrollY is a screen pixel; the camera point (viewOriginX,
        // viewOriginY) lands on the view's top-left corner (viewLeft, baseY).
        int scrollX = GameScreen.viewLeft - viewOriginX;
        int scrollY = baseY - viewOriginY;
        // Modes 7 and 8 hide the cursor, the effects and the message log.
        boolean interactive = true;
        if (mode == 7) {
            interactive = false;
        }
        if (mode == 8) {
            interactive = false;
        }
        debugStage = 3;
        // Off the current screen the side panel skips its animation. floatCount jumps to fully
        // shown (10) or hidden (0), and the per-frame step further down leaves it there.
        if (!isCurrentScreen()) {
            if (pendingCount > 0) {
                floatCount = 10;
            } else {
                floatCount = 0;
            }
        }
        Bitmap.Config config;
        if (highQuality) {
            config = Bitmap.Config.ARGB_8888;
        } else {
            config = Bitmap.Config.RGB_565;
        }
        // The buffers must hold the largest zoomed view, at zoom 60. For example, a width of 480
        // gives 480 × 100 / 60 + 1 = 801.
        int viewportWidth = pointer.width() * 100 / 60 + 1;
        int viewportHeight = pointer.height() * 100 / 60 + 1;
        // Recreate the off-screen buffers when the size or pixel format changed.
        if (RanchState.mainBuffer == null || RanchState.mainBuffer.getWidth() != viewportWidth
                || RanchState.mainBuffer.getHeight() != viewportHeight
                || ((Bitmap) RanchState.mainBuffer.getBitmap()).getConfig() != config) {
            if (RanchState.mainBuffer != null) {
                RanchState.mainCanvas.dispose();
                RanchState.mainBuffer.dispose();
                RanchState.overlayCanvas.dispose();
                RanchState.overlayBuffer.dispose();
            }
            RanchState.mainBuffer = Image.create(viewportWidth, viewportHeight, false, config);
            RanchState.mainCanvas = RanchState.mainBuffer.getGraphics();
            // Formats without alpha are filled black, and alpha formats are cleared.
            if (config != Bitmap.Config.ARGB_4444 && config != Bitmap.Config.ARGB_8888) {
                RanchState.mainCanvas.setRgb(0, 0, 0);
                RanchState.mainCanvas.fillRect(0.0F, 0.0F, viewportWidth, viewportHeight);
            } else {
                RanchState.mainBuffer.clear(0, 0, 0);
            }
            RanchState.overlayBuffer = Image.create(viewportWidth, viewportHeight, false, config);
            RanchState.overlayCanvas = RanchState.overlayBuffer.getGraphics();
            if (config != Bitmap.Config.ARGB_4444 && config != Bitmap.Config.ARGB_8888) {
                RanchState.overlayCanvas.setRgb(0, 0, 0);
                RanchState.overlayCanvas.fillRect(0.0F, 0.0F, viewportWidth, viewportHeight);
            } else {
                RanchState.overlayBuffer.clear(0, 0, 0);
            }
            // New buffers hold nothing, so the whole map is marked for a redraw and the cursor is
            // clamped again.
            resetCursor();
            updateCursorPosition();
        }
        // The body runs for modes 0 to 8.
        if (mode == 0 || mode == 6 || mode == 1 || mode == 3 || mode == 2 || mode == 5 || mode == 4 || mode == 7
                || mode == 8) {
            try {
                // Each frame the active units build their render data. An exception ends the pass,
                // and units after the failing one keep last frame's data.
                for (int unitIndex = 0; unitIndex < state.units.size(); unitIndex++) {
                    Unit unit = (Unit) state.units.elementAt(unitIndex);
                    if (unit.isActive()) {
                        unit.buildRenderData(scrollX, scrollY);
                    }
                }
            } catch (Exception e) {
            }
            // The cell under the cursor is found once and used by all the overlays below.
            Tile cell = getCellAtCursor();
            debugStage = 5;
            debugStage = 6;
            if (isCurrentScreen()) {
                if (pointer.hasFlag(17)) {
                    Renderer.drawPanel(g, 17, -1000, -1000, 2000, 2000, 0, DrawOption.defaults().withValue(40));
                } else {
                    Renderer.drawPanel(g, 17, GameScreen.viewLeft, baseY, GameScreen.viewWidth, viewHeight, 0,
                            DrawOption.defaults());
                }
                if (mode == 0) {
                    Renderer.drawPanel(g, 4, GameScreen.viewLeft, -200, GameScreen.viewWidth, baseY + 200 + 10, 22,
                            DrawOption.of(32));
                }
            }
            // A change in screen width or header height rebuilds the header image.
            if (pointer.width() != state.screen.getWidth() || baseY != state.screen.getHeight()) {
                initView();
            }
            state.prepareScreen();
            // The status bar is drawn into the header image and copied to the top baseY rows.
            drawStatusBar();
            g.drawRegion(state.screen, 0.0F, 0.0F, 0, 0, state.screen.getWidth(), baseY);
            // High quality adds the backdrop behind the map, a sky colour above the backdrop and
            // the time-of-day tint.
            if (highQuality) {
                TileMap map = state.map;
                int mapTop = map.viewY;
                int mapBottom = map.viewHeight + mapTop - viewHeight - viewOriginY;
                int fogStart = pointer.height() - viewHeight + 40;
                // The backdrop's top moves with a tenth of the distance left to the map bottom,
                // clamped to fogStart.
                int fogEnd = pointer.height() - 240 + baseY - RanchState.clamp(fogStart - mapBottom / 10, 0, fogStart);
                // Sky tint interpolated between the table rows around the current time of day.
                int time = state.getTimeOfDay();
                int alpha = 0;
                int tint = 0;
                // Finds the first row whose hour lies past the current time and blends it with the
                // row before. For example, 4:30 (16200 s) lies between the 4 h and 5 h rows: ratio
                // 50 gives alpha (160 + 128) / 2 = 144 and tint (0, 30, 60).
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
                g.setClip(GameScreen.viewLeft, baseY, GameScreen.viewWidth,
                        viewHeight);
                RanchState.drawStretched(g, GameScreen.viewLeft, fogEnd, state.backdrop.frames[0], 0,
                        GameScreen.viewWidth, -1);
                state.backdrop.draw(g, GameScreen.viewLeft, fogEnd, 0);
                if (baseY < fogEnd) {
                    g.setRgb(98, 237, 253);
                    g.fillRect(GameScreen.viewLeft, baseY, GameScreen.viewWidth, fogEnd - baseY);
                }
                // Between 6 h and 19 h both neighbouring rows are zero, so the tint is black and
                // the overlay is skipped.
                if (tint != Graphics.rgb(0, 0, 0)) {
                    g.setBlend(1, alpha, 255 - alpha);
                    g.setColor(tint);
                    g.fillRect(GameScreen.viewLeft, baseY, GameScreen.viewWidth, viewHeight);
                    g.resetBlend();
                }
                g.resetClip();
            }
            // The screen sizes are saved here, and the finally block restores them.
            int mapW = GameScreen.viewWidth;
            int mapH = viewHeight;
            Graphics g2 = g;
            try {
                // The map is drawn into the main buffer at map scale, with the view sizes set to
                // the zoomed area.
                g2 = graphicsPool.obtain(RanchState.mainCanvas);
                GameScreen.viewWidth = visibleMapWidth();
                viewHeight = visibleMapHeight();
                Bitmap.Config bufferConfig = ((Bitmap) RanchState.mainBuffer.getBitmap()).getConfig();
                if (bufferConfig == Bitmap.Config.ARGB_4444 || bufferConfig == Bitmap.Config.ARGB_8888) {
                    RanchState.mainBuffer.clear(0, 0, 0);
                }
                // The returned strips are the parts of the cached map that must be drawn again.
                int[][] blocks = scrollMapBuffer();
                dirtyRect[0] = GameScreen.viewLeft;
                dirtyRect[1] = baseY;
                dirtyRect[2] = GameScreen.viewWidth;
                dirtyRect[3] = viewHeight;
                // drawMap queues the tiles, effects and units; the layers below draw them.
                drawMap(dirtyRect, blocks);
                boolean showCursor = cell != null;
                if (showCursor) {
                    // Advances the cursor animations per mode, and hides the cursor in mode 8 and,
                    // in modes 0 and 5, when it is outside the viewport, paused or following a
                    // target.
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
                            if (!state.map.isInViewport(cell)) {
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
                // frames. Modes other than 1 to 4 also need cursorShowFrames above 0.
                if (showCursor && (cursorShowFrames > 0 || mode == 3 || mode == 1 || mode == 2 || mode == 4)
                        && cell != null && (mode != 1 || animFrameA >= 10)) {
                    // On a built tile the cursor is raised by the chip's offsetY.
                    int cellY = cell.getPixelY() + scrollY;
                    if (!cell.isPlainGround()) {
                        cellY -= cell.getUnitType().offsetY;
                    }
                    Tile terrain = cell.getGroupLeader();
                    // Removal uses cursor sprite 39 and the other modes sprite 43. Mode 4 before a
                    // pick adds sprite 41.
                    if (mode == 3) {
                        int depth = terrain.getScaledY(240) + 1;
                        int spriteFrame = frame / 4 % state.sprites.frames[39].getFrameCount();
                        state.queueSprite(0, 5, cell.row * 100 + cell.column, depth, 39, spriteFrame,
                                cell.getPixelX() + scrollX, cellY);
                    } else {
                        int depth = terrain.getScaledY(240);
                        int spriteFrame = frame / 4 % state.sprites.frames[43].getFrameCount();
                        state.queueSprite(0, 5, cell.row * 100 + cell.column, depth, 43, spriteFrame,
                                cell.getPixelX() + scrollX, cellY);
                        if (mode == 4 && buildType == -1) {
                            state.queueSprite(0, 5, cell.row * 100 + cell.column, cell.getScaledY(30) - 1, 41, 1,
                                    cell.getPixelX() + scrollX, cell.getPixelY() + scrollY - 5);
                        }
                    }
                }
                // The marker sprite 38 is shown on tiles with flag 8192 and on plain ground at
                // level 0, in mode 2 and in mode 3 once a line start exists.
                if (mode == 2 || mode == 3 && selectedX != -1) {
                    for (int mapY = state.map.minRow; mapY <= state.map.maxRow; mapY++) {
                        for (int mapX = state.map.minCol; mapX <= state.map.maxCol; mapX++) {
                            Tile t = state.map.tiles[mapY][mapX];
                            if (t != null && (t.hasFlags(8192) || t.getLevel() == 0 && t.isPlainGround())) {
                                int x = t.getPixelX() + scrollX;
                                int y = t.getPixelY() + scrollY;
                                if (GameScreen.viewLeft <= x + 60 && baseY <= y + 30
                                        && GameScreen.viewLeft + GameScreen.viewWidth >= x
                                        && baseY + viewHeight >= y) {
                                    int depth = t.getGroupLeader().getScaledY(5);
                                    state.queueSprite(0, 5, t.column + t.row * 100, depth, 38, 0, x, y);
                                }
                            }
                        }
                    }
                }
                for (int layer = 0; layer < 4; layer++) {
                    // Layer scroll is in hundredths of a pixel, matching the y that drawPieceFull
                    // registers boxes with.
                    state.setLayerScroll(layer, scrollY * 100);
                }
                // Each exposed strip i is redrawn from layer i + 1, clipped to the strip, into the
                // cached map buffer.
                if (blocks != null) {
                    Graphics overlayGraphics = graphicsPool.obtain(RanchState.overlayCanvas);
                    try {
                        for (int i = 0; i < blocks.length; i++) {
                            overlayGraphics.setClip(blocks[i][0], blocks[i][1], blocks[i][2],
                                    blocks[i][3]);
                            state.drawLayer(overlayGraphics, i + 1, Flags.combine(-1, 1));
                            overlayGraphics.resetClip();
                        }
                    } finally {
                        graphicsPool.release(overlayGraphics);
                    }
                }
                // The cached map is copied under the per-frame layers.
                g2.drawRegion(RanchState.overlayBuffer, GameScreen.viewLeft, baseY, GameScreen.viewLeft, baseY,
                        GameScreen.viewWidth, viewHeight);
                g2.setClip(GameScreen.viewLeft, baseY, GameScreen.viewWidth,
                        viewHeight);
                state.drawLayer(g2, 0, Flags.combine(-1, 5373953));
                if (mode == 1 || mode == 2 || mode == 3 && selectedX != -1) {
                    // Pulsing highlight on the tile under the cursor.
                    int t = (animFrameB + 14) % 20;
                    int resId = 37;
                    int spriteFrame = 0;
                    if (mode == 3) {
                        resId = 39;
                        spriteFrame = 1;
                        if (1 >= state.sprites.frames[39].getFrameCount()) {
                            spriteFrame = state.sprites.frames[39].getFrameCount() - 1;
                            resId = 39;
                        }
                    }
                    int[] frameRect = state.sprites.frames[resId].getFrameRect(spriteFrame, 0);
                    float scale = 1.1F + t * 0.02F;
                    int transparency = Tween.ease(128, 0, 20, t, 0);
                    int scaledW = (int) (frameRect[4] * scale);
                    int scaledH = (int) (scale * frameRect[5]);
                    int[] cursorCell = getCursorCell();
                    // The highlight sits on the cursor tile, or on the line's first cell in mode 2
                    // and in mode 3 once a start exists. Its top is raised by the tile's height.
                    if (state.map.isInBounds(cursorCell[0], cursorCell[1])) {
                        g2.setAlphaBlend(1, transparency);
                        Tile terrainAtCursor = state.map.tiles[cursorCell[1]][cursorCell[0]];
                        if (mode == 2 || mode == 3 && selectedX != -1) {
                            terrainAtCursor = getActiveTile();
                        }
                        int drawX = terrainAtCursor.pixelX + scrollX + (frameRect[4] - scaledW) / 2;
                        int tileTop = terrainAtCursor.pixelY + scrollY - heightOf(terrainAtCursor);
                        RanchState.drawStretched(g2, drawX, (frameRect[5] - scaledH) / 2 + tileTop,
                                state.sprites.frames[resId], spriteFrame, scaledW, scaledH);
                        g2.resetBlend();
                    }
                }
                // With parameter 393216 set to 1, layer 0 is drawn again at part strength.
                if (getParam(393216, 0) == 1) {
                    g2.setBlend(1, 96, 159);
                    state.drawLayer(g2, 0, 2050);
                    g2.setBlend(0, 255, 0);
                }
                state.getTimeOfDay();
                debugStage = 20;
                // The facility preview shows during the first half of the animFrameA cycle, while
                // the cursor sprite shows during the second half.
                if (showCursor && buildType != -1 && (mode == 1 || mode == 4 && buildType != -1) && animFrameA < 10
                        && cell != null) {
                    MapChip e = state.enemies[buildType];
                    if (mode != 2 || selectedX == -1) {
                        state.drawFacilityPreview(g2, e, cell.getPixelX() + scrollX, cell.getPixelY() + scrollY,
                                buildRotation, false, frame);
                    }
                }
                if (interactive && mode != 6) {
                    state.drawLayer(g2, 0, 5373953);
                }
                debugStage = 26;
                if (mode == 1) {
                    // In mode 1, buildType must be a valid index into state.enemies.
                    MapChip e = state.enemies[buildType];
                    // Chips with flag 512 show the remaining count (turn) beside the cursor.
                    if (cell != null && e.hasFlag(512)) {
                        state.drawLabel(g2, 20, ":", String.valueOf(e.turn), "", cell.getPixelX() + 60 + 11 + scrollX,
                                cell.getPixelY() - 14 + scrollY, 2, 4);
                    }
                }
                // Line overlay: each cell of the line gets the red marker sprite 20 and two
                // direction lines.
                if (mode == 2 || mode == 3 && selectedX != -1) {
                    Vector cellList = getHighlightedCells();
                    for (int i = 0; i < cellList.size(); i++) {
                        int[] pos = (int[]) cellList.elementAt(i);
                        Tile t = state.map.tiles[pos[1]][pos[0]];
                        int x = t.getPixelX() + scrollX;
                        int y = t.getPixelY() + scrollY;
                        g2.setRgb(255, 0, 0);
                        int[] bounds = state.getSpriteBounds(state.sprites.frames[20], x, y, 0);
                        if (Rects.intersects(GameScreen.viewLeft, baseY, GameScreen.viewWidth, viewHeight,
                                bounds[0], bounds[1], bounds[2], bounds[3])) {
                            state.sprites.frames[20].draw(g2, x, y, state.sprites.sheet, 0);
                        }
                        // With a single cell the direction comes from its neighbours. A connection
                        // of 0 or 3 draws a cross or a junction mark and ends the loop there,
                        // since no other cells exist.
                        if (cellList.size() == 1) {
                            int connection = state.map.resolveDirection(pos[0], pos[1], 65);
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
                        // Direction 0 to 3 draws the lines of a column, and 4 those of a row.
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
                if (RanchState.isScreenActive(this) && interactive && !paused && cursorShowFrames > 0
                        && pendingTarget != null && !isFinished()) {
                    // The marker sits 4 px above the unit's head, and 10 px more for kind 3 units.
                    int markerY = (int) (pendingTarget.smoothedY - Unit.getPriority() - pendingTarget.getElevation()) + scrollY - 4;
                    if (pendingTarget.kind == 3) {
                        markerY -= 10;
                    }
                    state.iconRenderer.draw(g2, pendingTarget.drawCommands[0][5], markerY, 14, 0);
                }
                if (RanchState.isScreenActive(this) && interactive && cursorShowFrames > 0 && !paused && !isFinished()) {
                    // Cursor icon frame 1 means placement is not allowed here: no cell, or the
                    // cell is not marked in occupied.
                    int cursorIcon = (mode == 1 || mode == 3 || mode == 4)
                            && (cell == null || !occupied[cell.row][cell.column]) ? 1 : 0;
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
                // The zoomed part of the main buffer is stretched onto the screen view. For
                // example, at zoom 200 a 240 px wide view shows 120 map pixels.
                g.drawScaled(RanchState.mainBuffer, GameScreen.viewLeft, baseY, GameScreen.viewWidth, viewHeight,
                        GameScreen.viewLeft, baseY, visibleMapWidth(), visibleMapHeight());
            }
            // Border line under the clock bar.
            g.setRgb(0, 0, 0);
            g.fillRect(0.0F, baseY - 0.25F, pointer.width(), 0.5F);
            g.setClip(GameScreen.viewLeft, baseY, GameScreen.viewWidth, viewHeight);
            // When the press landed on the cursor in a placement mode, a marker flashes at the
            // cursor cell and arrows show the edge zones that pan the view.
            if ((mode == 1 || mode == 2 || mode == 3 || mode == 4) && pointer.hasFlag(17) && !hasSelection
                    && canScroll) {
                // The marker is fully visible for 20 frames and then fades over 20 more.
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
                    // times zoomLevel percent. At zoomLevel 50, a centre 120 px right of viewOriginX
                    // lands 60 px into the view.
                    int markX = GameScreen.viewLeft + (pixOffset[0] + 30 - viewOriginX) * zoomLevel / 100;
                    int markY = baseY + (pixOffset[1] + 15 - viewOriginY) * zoomLevel / 100;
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
                int height = viewHeight - 22;
                // The arrow zones match scrollView's: 24 px from each edge, with the bottom edge
                // 22 px above the view bottom for the message bar.
                if (pointerY < baseY + 24) {
                    RanchState.drawStretched(g, GameScreen.viewLeft, baseY, state.sprites.frames[23], 0, width, -1);
                    state.sprites.draw(g, GameScreen.viewLeft + width / 2, baseY, 24, 0);
                }
                if (pointerX > GameScreen.viewLeft + width - 24) {
                    RanchState.drawStretched(g, GameScreen.viewLeft + width, baseY, state.sprites.frames[23], 1, -1,
                            height);
                    state.sprites.draw(g, GameScreen.viewLeft + width, baseY + height / 2, 24, 1);
                }
                if (pointerY > baseY + height - 24) {
                    RanchState.drawStretched(g, GameScreen.viewLeft, baseY + height, state.sprites.frames[23], 2,
                            width, -1);
                    state.sprites.draw(g, GameScreen.viewLeft + width / 2, baseY + height, 24, 2);
                }
                if (pointerX < GameScreen.viewLeft + 24) {
                    RanchState.drawStretched(g, GameScreen.viewLeft, baseY, state.sprites.frames[23], 3, -1, height);
                    state.sprites.draw(g, GameScreen.viewLeft, baseY + height / 2, 24, 3);
                }
            }
            g.resetClip();
            // The medal counter appears once flag 512 is set or any medals are held. The first
            // time, it sets bit 0x200 of value 6 and flag 174.
            if (state.isFlagSet(512) || state.vars.values[17] > 0) {
                int medalX = pointer.width() - 52 - 1;
                int medalY = baseY + 1;
                state.iconRenderer.draw(g, medalX, medalY, 45, 1);
                state.drawNumber(g, 44, state.vars.values[17], medalX + 48 - 1,
                        medalY + 4, 0, 4);
                if (!state.isFlagSet(512)) {
                    state.vars.values[6] |= 0x200;
                    state.setFlag(174, "\u99ac\u30e1\u30c0\u30eb\t" + state.vars.values[17]);
                }
            }
            Scene currentScene = sceneManager.getCurrentScene();
            int retractBegin;
            // Vertical position of the side panel: below the header on this screen, above the
            // message bar under a mode 2 command of scene type 5, and hidden otherwise.
            if (isCurrentScreen()) {
                retractBegin = baseY + 1;
            } else if (currentScene.getType() == 5 && ((Command) currentScene).mode == 2) {
                int offset = 0;
                if (state.vars.values[19] != -1) {
                    offset = 15;
                }
                if (floatCount != 0) {
                    offset += 28;
                }
                // When both the marker and the panel are present, 3 px of spacing is added.
                int gap = state.vars.values[19] != -1 && floatCount != 0 ? offset + 3 : offset;
                retractBegin = pointer.height() - 22 - gap;
            } else {
                retractBegin = Integer.MAX_VALUE;
            }
            // floatCount moves one step per frame, toward 10 while items are pending and toward 0
            // otherwise; it drives the slide.
            if (pendingCount == 0) {
                floatCount = RanchState.max(floatCount - 1, 0);
            } else {
                floatCount = RanchState.min(floatCount + 1, 10);
            }
            if (retractBegin != Integer.MAX_VALUE) {
                if (floatCount != 0) {
                    int slideTarget;
                    if (pendingCount == 0) {
                        slideTarget = -80;
                    } else {
                        slideTarget = 80;
                    }
                    // Panel x eases from -95 to 0 as floatCount moves from 2 upward.
                    int panelX = Tween.ease(-95, 0, 8, floatCount - 2, slideTarget);
                    // Icon 1 means this month, 2 the next month, and otherwise playerId plus 3.
                    int playerIcon = playerId == state.vars.values[1] ? 1
                            : playerId == state.vars.values[1] + 1 ? 2 : playerId + 3;
                    state.sprites.draw(g, panelX, retractBegin, 9, playerIcon);
                    if (isUnlocked()) {
                        state.sprites.drawSprite(g, panelX + 73, retractBegin + 2, 7);
                    }
                    int digitsRight = panelX + 65;
                    // Digits are drawn from the units leftward, 5 px apart. For example, 27 draws
                    // 7 and then 2 five pixels to its left. Without the unlock mark the digits
                    // start 13 px further right.
                    int digitX = (isUnlocked() ? 0 : 13) + digitsRight;
                    int number = pendingCount;
                    while (number > 0) {
                        int digit = number % 10;
                        state.sprites.draw(g, digitX, retractBegin + 3, 8, digit);
                        number /= 10;
                        digitX -= 5;
                    }
                    // The race marker moves down as the panel slides in.
                    retractBegin += Tween.ease(0, 31, 10, floatCount, slideTarget);
                }
                if (state.vars.values[19] != -1) {
                    RaceProgram marker = state.entries[state.vars.values[19]];
                    int markerIcon = marker.months[0] == state.vars.values[1] ? 1
                            : marker.months[0] == state.vars.values[1] + 1 ? 2 : marker.months[0] + 3;
                    state.sprites.draw(g, 0.0F, retractBegin, 10, markerIcon);
                }
            }
            // Message bar at the bottom of the screen.
            int barWidth = RanchState.max(pointer.width(), pointer.margin() * 2 + 240);
            int barX = pointer.margin();
            int innerWidth = barWidth - barX * 2;
            int rightEdge = barWidth - barX;
            Graphics menu = state.beginHud(g);
            int logBottom = pointer.height() + 0;
            // With a horse targeted in mode 0, the bar shows its name, a gauge and its fatigue,
            // and the message log moves up 22 px.
            if (mode == 0 && isCurrentScreen() && pendingTarget != null && pendingTarget.kind != 0
                    && pendingTarget.kind == 1) {
                logBottom -= 22;
                Racehorse mount = pendingTarget.cell;
                int textY = pointer.height() - 17 + 1;
                RanchState.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                menu.setRgb(0, 0, 0);
                menu.fillRect(barX + 27 - 6, textY, 3.0F, 12.0F);
                // Gauge height from 0 to 14 px. For example, stats[0] of 50 with a maximum of 100
                // gives 7 px.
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
                // The name tries font sizes 10, 8 and then 6 until it fits 72 px.
                TextStyle tag = style("10,,+1");
                if (font.stringWidth(tag, mount.name) > 72) {
                    tag = style("8,,+2");
                    if (font.stringWidth(tag, mount.name) > 72) {
                        tag = style("6,,+3");
                    }
                }
                // High quality adds a dark outline by drawing the name three times, offset by 1
                // px.
                if (state.vars.values[10] == 1) {
                    menu.setRgb(0, 0, 0);
                    menu.drawText(tag, mount.name, barX + 27, textY + 1);
                    menu.drawText(tag, mount.name, barX + 27 + 1, textY + 1);
                    menu.drawText(tag, mount.name, barX + 27 + 1, textY);
                }
                menu.setRgb(255, 255, 255);
                menu.drawText(tag, mount.name, barX + 27, textY);
                // Foals show growth text; other horses show a fatigue bar and a gauge.
                if (mount.isFoal) {
                    menu.setRgb(200, 255, 255);
                    menu.drawTextAligned(style("10,,+1"), mount.growthText(false), rightEdge - 8, textY, 4);
                } else {
                    menu.setRgb(200, 255, 255);
                    menu.drawText(style("10,,+1"), "\u75b2\u52b4", barX + 104, textY);
                    state.drawFatigue(menu, barX + 133, textY, innerWidth - 133 - 57, mount.getStat(1), 1, mount);
                    state.iconRenderer.drawGauge(menu, rightEdge - 8, textY + 12, 94, mount.stats[1], 68);
                }
            }
            if (mode == 1) {
                MapChip enemy = state.enemies[buildType];
                String enemyName = enemy.name;
                int buildingCost = enemy.buildPrice;
                RanchState.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                // Right after a placement the bar shows one of two messages, chosen by whether the
                // chip's buildTime is 0.
                if (blinkTimer > 0) {
                    String msg = enemy.buildTime == 0 ? format("<0>\u3092\u5efa\u7bc9\u3057\u307e\u3057\u305f", enemyName)
                            : format("<0>\u3092\u5efa\u7bc9\u4e2d\u3067\u3059", enemyName);
                    menu.setRgb(255, 255, 255);
                    menu.drawString(msg, barX + 8, pointer.height() - 17 + 1);
                } else {
                    int messageId = -1;
                    int cost = -1;
                    Tile terrain = getCellAtCursor();
                    // A placeable cell shows its coordinates and the price. An unplaceable one
                    // shows the reason from costGrid, and no cell counts as reason 1.
                    if (terrain != null) {
                        if (occupied[terrain.row][terrain.column]) {
                            menu.setRgb(255, 255, 255);
                            menu.drawString(format("\u4f4f\u6240(<0>,<1>)", (int) terrain.column + "\t" + (int) terrain.row),
                                    barX + 8, pointer.height() - 17 + 1);
                            cost = buildingCost;
                        } else {
                            messageId = costGrid[terrain.row][terrain.column];
                        }
                    } else {
                        messageId = 1;
                    }
                    if (cost != -1) {
                        String costText = formatMoney(cost);
                        // The price turns red when it exceeds funds counter 0.
                        if (cost > state.vars.counters[0]) {
                            menu.setColor(Graphics.rgb(200, 0, 0));
                        } else {
                            menu.setColor(Graphics.rgb(0, 200, 200));
                        }
                        menu.drawStringAligned(costText, rightEdge - 8, pointer.height() - 17 + 1, 4);
                    }
                    if (messageId != -1) {
                        String str = rejectReason(messageId);
                        menu.setRgb(255, 255, 255);
                        menu.drawString(str, barX + 8, pointer.height() - 17 + 1);
                    }
                }
            }
            if (mode == 3) {
                RanchState.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                Tile target = getCellAtCursor();
                int cost;
                // Before a line start, the bar names the removable facility under the cursor with
                // its demolishCost. After the start, it shows a prompt and the total cost of the
                // line.
                if (selectedX == -1) {
                    String facilityName;
                    if (target != null && target.getUnitType() != null && occupied[target.row][target.column]) {
                        MapChip e = target.getUnitType();
                        facilityName = e.name;
                        cost = e.demolishCost;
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
                    cost = totalRefundOfType(demolishType);
                }
                if (cost > 0) {
                    String costText = formatMoney(cost);
                    if (cost > state.vars.counters[0]) {
                        menu.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        menu.setColor(Graphics.rgb(0, 200, 200));
                    }
                    menu.drawStringAligned(costText, rightEdge - 8, pointer.height() - 17 + 1, 4);
                }
            }
            if (mode == 2) {
                String facilityName = state.enemies[buildType].name;
                RanchState.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                // Before the start it shows a prompt with the chip name. After the start, it shows
                // another prompt and the price for the cells on the line.
                if (selectedX == -1) {
                    menu.setRgb(255, 255, 255);
                    menu.drawString(format("\u3069\u3053\u304b\u3089 <0> \u3092\u6577\u304d\u307e\u3059\u304b\uff1f",
                            facilityName), barX + 8, pointer.height() - 17 + 1);
                } else {
                    menu.setRgb(255, 255, 255);
                    menu.drawString("\u3069\u3053\u307e\u3067\u6577\u304d\u307e\u3059\u304b\uff1f", barX + 8,
                            pointer.height() - 17 + 1);
                    int cost = countMatchingCells();
                    if (cost != -1) {
                        String costText = formatMoney(cost);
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
                RanchState.drawStretched(menu, barX, pointer.height() - 22, state.sprites.frames[42], 0, innerWidth, -1);
                Tile target = getCellAtCursor();
                int cost;
                // Picking phase: a movable facility under the cursor shows its name and the fixed
                // relocation fee of 5000, the same fee handleInput charges.
                if (buildType == -1) {
                    String facilityName = null;
                    if (target != null && target.getUnitType() != null && occupied[target.row][target.column]) {
                        facilityName = target.getUnitType().name;
                    }
                    if (facilityName != null) {
                        menu.setRgb(255, 255, 255);
                        String str = format("\u300e<0>\u300f\u3092\u914d\u7f6e\u66ff\u3048", facilityName);
                        menu.drawString(str, barX + 8, pointer.height() - 17 + 1);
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
                    // The cursor is back on the tile stored in leaderRow and leaderColumn. The same
                    // rotation gives the move prompt, and a different one the rotate-in-place
                    // prompt.
                    if (target != null && target.column == leaderColumn && target.row == leaderRow) {
                        if (buildRotation == target.getLevel()) {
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
                    String costText = formatMoney(cost);
                    if (cost > state.vars.counters[0]) {
                        menu.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        menu.setColor(Graphics.rgb(0, 200, 200));
                    }
                    menu.drawStringAligned(costText, rightEdge - 8, pointer.height() - 17 + 1, 4);
                }
            }
            Graphics front = state.nextLayer(menu, 30);
            // The message log is clipped to the area above the bar. Outside mode 0 the log shows
            // at most 100.
            if (RanchState.isScreenActive(this) && interactive && (mode == 0 || mode == 1 || mode == 2 || mode == 3)) {
                int lim = -1;
                if (mode != 0) {
                    lim = 100;
                }
                if (mode == 1 || mode == 2 || mode == 3) {
                    logBottom -= 22;
                }
                front.setClip(GameScreen.viewLeft, baseY, GameScreen.viewWidth,
                        logBottom - baseY);
                state.drawMessages(front, logBottom, lim);
                state.drawMessageLog(front, logBottom, true, lim);
                front.resetClip();
            }
            if (mode == 7) {
                // Two choice panels growing out of the target unit.
                int x = (int) pendingTarget.posX + scrollX;
                int y = (int) pendingTarget.posY + scrollY;
                // The two panels together are 170 px wide and are kept on screen. They sit above
                // the unit unless that would reach into the header, and then go below it.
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
                    // + 130, as modeFrames advances.
                    int centerX = Tween.ease(x, popupX + 40 + i * 90, 2, modeFrames, 80);
                    int centerY = Tween.ease(y, popupY + 30, 2, modeFrames, 80);
                    int w = Tween.ease(0, 80, 2, modeFrames, 80);
                    int h = Tween.ease(0, 60, 2, modeFrames, 80);
                    // Nothing is drawn while a panel still has no area.
                    if (w * h > 0) {
                        int left = centerX - w / 2;
                        int top = centerY - h / 2;
                        front.setBlend(1, 220, 35);
                        state.drawFrame(front, left, top, left + w, top + h);
                        Renderer.drawWindow(front, 3, left, top, w, h, 0x100000 | i);
                        front.resetBlend();
                        // Value 70 holds the chosen panel, 0 or 1, which gets a green frame and
                        // the pointer.
                        if (state.vars.values[70] == i) {
                            front.setBlend(1, 96, 255);
                            front.setRgb(0, 255, 0);
                            front.drawBox(left + 3, top + 3, left + w - 3, top + h - 3);
                            front.resetBlend();
                            selectedRight = left + w;
                            selectedMiddle = top + (h - 20) / 2;
                        }
                        // Contents appear from the second frame: the person on the left and the
                        // horse on the right, each with a name line.
                        if (modeFrames >= 2) {
                            front.setColor(RanchState.lineColor);
                            front.drawLine(left + 2, top + h - 20, left + w - 3, top + h - 20);
                            String label;
                            if (i == 0) {
                                state.drawCharacter(front, left + w / 2, top + h - 23 + 2, 2,
                                        state.getAnimationFrame(2, modeFrames), state.findUnit(pendingTarget.targetId).recordId);
                                label = state.characters[state.findUnit(pendingTarget.targetId).recordId].name;
                            } else {
                                state.drawHorse(front, left + w / 2, top + h - 23 - 2, pendingTarget.cell, 0, 5);
                                state.drawHorse(front, left + w / 2, top + h - 23 - 2, pendingTarget.cell, 2,
                                        state.getHorseFrame(2, modeFrames, 5));
                                label = pendingTarget.cell.name;
                            }
                            int textLeft = left + 5;
                            int clipW = w - 10;
                            int textY = top + h - 16;
                            int textWidth = front.getFont().stringWidth(style("10,,+1"), label);
                            int textX;
                            // Long labels scroll left, hold, then scroll back.
                            if (textWidth > clipW + 3) {
                                // A 160-frame cycle. Example with an overflow of 30: from t 20 to
                                // 50 the text slides 30 px left, it holds until t 100, and it
                                // returns by t 130.
                                int t = modeFrames % 160;
                                int overflow = textWidth - clipW;
                                if (20 <= t && t < 100) {
                                    textX = textLeft - RanchState.min(t - 20, overflow);
                                } else {
                                    textX = textLeft;
                                }
                                if (100 <= t && t < 160) {
                                    t -= 100;
                                    textX -= RanchState.max(overflow - t, 0);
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
                if (modeFrames >= 2) {
                    // Pointer icon to the right of the chosen panel.
                    state.iconRenderer.draw(front, selectedRight - 5, selectedMiddle, 0, modeFrames);
                }
            }
            if (mode == 6) {
                // Fade from black over 5 frames after the screen opens during a race.
                int fade = Tween.ease(255, 0, 5, modeFrames, 0);
                front.setBlend(1, fade, 255 - fade);
                front.setColor(Graphics.rgb(0, 0, 0));
                front.fillRect(0.0F, 0.0F, pointer.width(), pointer.height());
                front.setBlend(0, 255, 0);
            }
        }
        debugStage = 33;
    }

	/**
	 * Moves the cursor point (values 4 and 5) to (x, y), keeping it at least 6 px inside the map's
	 * view rectangle, and centres the camera on it while keeping the whole visible area inside the
	 * map. For example, with viewX 0, a map 1000 px wide and a visible width of 240, x 100 gives
	 * viewOriginX = clamp(-20, 0, 760) = 0.
	 */
	private void centerViewOn(int x, int y) {

		TileMap tileMap = state.tileMap;
		int right = tileMap.viewX + tileMap.viewWidth;
		int bottom = tileMap.viewY + tileMap.viewHeight;

		state.vars.values[4] = RanchState.clamp(x, tileMap.viewX, right - 6);
		state.vars.values[5] = RanchState.clamp(y, tileMap.viewY, bottom - 6);

		viewOriginX = RanchState.clamp(state.vars.values[4] - visibleMapWidth() / 2, tileMap.viewX, right - visibleMapWidth());
		// The vertical clamp uses a lower and then an upper bound, so on a map shorter than the
		// view the bottom bound wins.
		viewOriginY = RanchState.atLeast(state.vars.values[5] - visibleMapHeight() / 2, tileMap.viewY);
		viewOriginY = RanchState.atMost(viewOriginY, bottom - visibleMapHeight());
	}

	/**
	 * Advances the screen by one step and returns false when a window takes over. renderInterval
	 * is the step's index within the frame: only step 0 handles the pending dialog action, updates
	 * overlays and reads input, and later steps stop when another scene is on top.
	 */
	private boolean tickGame(int renderInterval) {
		boolean check = true;
		// Screen sizes of the view, unzoomed.
		viewWidth = display.getWidth() - viewLeft;
		viewHeight = display.getHeight() - baseY;

		tickPhase = 1;

		// Hover state is rebuilt on every step.
		state.hoverIndex = -1;
		state.hoverUnit = null;
		state.hoverTile = null;
		state.hoverObject = null;
		state.hoverX = -1;
		state.hoverY = -1;

		tickPhase = 2;

		if (pendingDialog != null) {
			// Later steps of a frame leave the dialog for the next frame's first step.
			if (renderInterval > 0) {
				return true;
			}

			try {
				// 製品版のページを開く
				if (pendingDialog.actionId == 100) {
					sceneManager.quit();
					String packageName = IApplication.getContext().getPackageName();
					// Action 100 quits and opens the store page for the package name with its last
					// character removed.
					UrlOpener.open(new StringBuilder("market://details?id=").append(packageName.substring(0, packageName.length() - 1)).toString());
					return true;
				}
			} finally {
				// The dialog is cleared whether or not its action was handled.
				pendingDialog = null;
			}
		}

		tickPhase = 3;

		if (pendingDialog != null) {
			return true;
		}

		// Extra steps run only while this screen is current.
		if (renderInterval > 0 && sceneManager.getCurrent() != this) {
			return false;
		}

		modeFrames = (modeFrames + 1) % Integer.MAX_VALUE;

		// Hour at the start of the step, which the hour-bound saved records compare against.
		int h = state.getHour();
		tickPhase = 4;

		// The opening event (flag 100) must be shown before anything else runs.
		if (!state.hasFlag(100)) {
			state.startEvent(100, state.vars.texts[0], null);
			return false;
		}

		// 選択解除
		if (pendingTarget != null
				&& (pendingTarget.action == 8 || pendingTarget.action == 1
				|| state.units.indexOf(pendingTarget) == -1)) {
			pendingTarget = null;
		}

		// Eases the view toward the focus over 6 steps (panStep 0 to 5). After that, mode 5
		// drops back to mode 0, or the dirty pass just ends. focusCell must be set whenever
		// focusUnit is null.
		if (mode == 5 || dirty) {
			int centerX;
			int centerY;

			if (focusUnit != null) {
				Unit unit = focusUnit;

				centerX = (int) unit.posX;
				// The aim point is the unit's head: its y minus 10 px, its height and the unit
				// size.
				centerY = (int) (unit.posY - 10 - unit.height) - Unit.getSize();
			} else {
				Tile tile = focusCell;
				centerX = tile.getPixelX() + 30;
				centerY = tile.getPixelY() + 15;
			}

			// Each step eases from the anchor to the target, in 5 parts over panStep.
			centerViewOn(Interpolator.interpolate(anchorX, centerX, 5, panStep, 0), Interpolator.interpolate(anchorY, centerY, 5, panStep, 0));
			// The cursor stays visible during the pan.
			cursorShowFrames = 40;
			if (++panStep >= 6) {
				if (mode == 5) {
					setMode(0);
				} else {
					dirty = false;
				}
			}
		}

		if (!dirty) {

			// Area-clearing sequence driven by panStep: steps 0 to 9 pan, step 20 clears tiles
			// and draws borders, step 30 or later rebuilds and returns to mode 0.
			if (mode == 8) {

				TileMap map = state.tileMap;

				// Pans to the middle of the longer side. For example, 4 columns by 2 rows targets
				// tiles[expandTop][buildType + 2].
				Tile centerTile = expandWidth > expandHeight
						? map.tiles[expandTop][expandLeft + expandWidth / 2]
						: map.tiles[expandTop + expandHeight / 2][expandLeft];

				int screenX = centerTile.pixelX;
				int screenY = centerTile.pixelY;

				// Steps 0 to 9 pan, easing in 8 parts.
				if (panStep <= 9) {
					centerViewOn(Interpolator.interpolate(anchorX, screenX, 8, panStep, 0),
							Interpolator.interpolate(anchorY, screenY, 8, panStep, 0));
					cursorShowFrames = 40;
				}

				int minCol = expandHeight > 0 ? map.minCol : map.minRow;
				int maxCol = expandHeight > 0 ? map.maxCol : map.maxRow;

				// Tiles inside the rectangle are removed, the map's minimum bounds grow to cover
				// it, and border chip 58 is placed just outside the new left column and top row.
				// autoRefresh is off during the batch.
				if (panStep == 20) {

					for (int i = 0; i < expandHeight; i++) {
						for (int j = 0; j < expandWidth; j++) {
							int col = expandLeft + j;
							int row = expandTop + i;

							state.tileMap.removeTile(map.tiles[row][col]);
						}
					}

					if (expandLeft < map.minCol) map.minCol = expandLeft;
					if (expandTop < map.minRow) map.minRow = expandTop;

					state.tileMap.autoRefresh = false;
					for (int i = map.minRow; i <= map.maxRow; i++) {
						int j = map.minCol - 1;
						if (map.tiles[i][j].getUnitTypeId() != 58) {
							state.tileMap.removeTile(map.tiles[i][j]);
							// Left border cells use level 4, and the top ones level 3.
							state.tileMap.placeTile(58, j, i, true, 4);
						}
					}

					for (int j = map.minCol; j <= map.maxCol; j++) {
						int i = map.minRow - 1;
						if (map.tiles[i][j].getUnitTypeId() != 58) {
							state.tileMap.removeTile(map.tiles[i][j]);
							state.tileMap.placeTile(58, j, i, true, 3);
						}
					}
					state.tileMap.autoRefresh = true;
				}

				if (panStep >= 30) {

					// The map is laid out again, the cursor re-clamped, and event 162 started.
					map.relayout();
					centerViewOn(viewOriginX + viewWidth / 2, viewOriginY + viewHeight / 2);
					setMode(0);
					state.startEvent(162, null, null);
					sceneManager.refresh(this);
				}

				panStep++;
			}

			// Timers and effects advance in every mode except 6 and 7.
			if (mode == 0 || mode == 1 || mode == 2 || mode == 3
					|| mode == 4 || mode == 5 || mode == 8) {
				state.updateTimers();
				state.updateEffects();
			}

			if (mode == 0) {

				if (paused) {
					// A race just ended, so the lists are rebuilt first.
					rebuildUnitLists();
					paused = false;
				}

				tickPhase = 12;

				// Units spawned in this step share this count, which staggers their departures.
				int spawnCount = 0;

				// horse3 → unit
				for (int i = 0; i < state.horses.size(); i++) {
					Racehorse horse3 = (Racehorse) state.horses.elementAt(i);
					if (horse3.state == 2 && !horse3.away) {
						// A horse that is on the ranch and not away gets a unit, with id 1000 plus
						// its index.
						Unit unit = state.findUnit(horse3);
						if (unit == null) {
							unit = state.createUnit(1, horse3.index + 1000);
							unit.setData(horse3);
							int[] spawnPos = state.tileMap.findNearestTiles()[0].getLabelPosition();
							unit.setPosition(spawnPos[0], spawnPos[1], 6);
							// The first unit leaves at once. Later horses wait 20 frames per
							// earlier unit, and a foal 5 frames less. For example, spawnCount 2
							// waits 40, or 35 for a foal.
							if (spawnCount == 0) {
								unit.setMoveType(0);
							} else {
								int offsetX = spawnCount * 20;
								if (horse3.isFoal) {
									offsetX = (spawnCount - 1) * 20 + 15;
								}
								unit.setMoveType(1);
								unit.queuePause(offsetX);
								unit.queueFacing(0);
							}
							// The unit's anchorX comes from the horse's effective stat 2.
							unit.anchorX = horse3.effectiveStat(2);
							spawnCount++;

							if (!state.hasFlag(135)) {
								state.setFlag(135);
							}
						}
					}
				}

				// 不要なUNIT削除
				int removeCount = 0;
				// Walked backward so that removing units does not skip entries. Horse units leave
				// when their horse is off the ranch or away.
				for (int i = state.unitLists[1].size() - 1; i >= 0; i--) {
					Unit unit = (Unit) state.unitLists[1].elementAt(i);
					if (unit.cell.state != 2 || unit.cell.away) {
						unit.clearTargets();
						unit.clearCommands();
						state.removeUnit(unit);
						removeCount++;
					}
				}

				// horse → unit
				for (int i = 0; i < state.jockeys.length; i++) {
					Jockey h2 = state.jockeys[i];
					// A person in phase 2 without a unit gets one, waiting 10 frames per earlier
					// spawn.
					if (h2.phase != 2 || state.getUnitById(h2.index) != null) {
						continue;
					}
					Unit u = state.createUnit(0, h2.index);
					int[] spawnPos = state.tileMap.findNearestTiles()[0].getLabelPosition();
					u.setPosition(spawnPos[0], spawnPos[1], 3);
					if (spawnCount == 0) {
						u.setMoveType(0);
					} else {
						u.setMoveType(1);
						u.queuePause(spawnCount * 10);
						u.queueFacing(0);
					}
					spawnCount++;
				}

				// 古いhorseユニット削除
				for (int i = state.unitLists[0].size() - 1; i >= 0; i--) {
					Unit unit = (Unit) state.unitLists[0].elementAt(i);
					if (unit.getPerson().phase != 2) {
						unit.clearTargets();
						unit.clearCommands();
						state.removeUnit(unit);
						removeCount++;
					}
				}

				// The lists are rebuilt only when something changed.
				if (spawnCount > 0 || removeCount > 0) {
					state.rebuildLists();
				}

				// Value 41 counts down to the next chance of a visit. Once it reaches 0, each step
				// rolls until a visit is scheduled, and the countdown then restarts at 40.
				if (--state.vars.values[41] <= 0) {

					int season = state.getHour();

					int weight = 0;
					int busyTime = 0;

					for (int i = 0; i < state.jockeys.length; i++) {
						Jockey h2 = state.jockeys[i];
						if (h2.hasFlag(64)) {
							weight += h2.power;
							busyTime += h2.getMaxCap();
						}
					}

					int cost = Interpolator.interpolate(110, 90, weight, busyTime, 80);

					// Base odds by hour: 1 in 84 from 6 to 16, 1 in 120 at 5, 17 and 18, and 1 in
					// 360 otherwise, scaled by cost percent.
					int baseCost = (6 <= season && season <= 16) ? 84 : (5 <= season && season <= 18) ? 120 : 360;
					baseCost = baseCost * cost / 100;

					// The odds are at least 1 in 1, since random is given a minimum of 1.
					if (GeometryUtils.random(RanchState.atLeast(baseCost, 1)) == 0) {
						scheduleFanVisit();
						state.vars.values[41] = 40;
					}
				}

				for (int i = 0; i < state.jockeys.length; i++) {
					if (state.jockeys[i].cooldown > 0) {
						state.jockeys[i].cooldown--;
					}
				}

				// メッセージカウント
				int selected = -1;
				for (int i = 0; i < state.pendingMessages.size(); i++) {
					// Entry slot 3 holds the message's delay in q[1], counted down each step.
					// selected becomes the first entry whose delay has ended.
					int[] q = (int[]) ((Object[]) state.pendingMessages.elementAt(i))[3];
					if (q[1] > 0) q[1]--;
					selected = (selected == -1 && q[1] <= 0) ? i : selected;
				}

				// メッセージ取り出し
				if (state.messageQueue.size() == 0 && selected != -1) {
					Object[] pendingEntry = (Object[]) state.pendingMessages.elementAt(selected);
					state.pendingMessages.removeElementAt(selected);

					String message = (String) pendingEntry[2];
					state.applyResult((int[]) pendingEntry[0], message.length() == 0);

					if (message.length() > 0) {
						int kind = (Integer) pendingEntry[1];
						int[] addr = (int[]) pendingEntry[3];
						if (kind == 2) {
							state.showMessage(kind, message, addr[0]);
						} else {
							state.showMessage(kind, message);
						}
					}
				}

				int size = state.savedRecords.size();

				// Saved records wait for their hour (when they have one) and then count ticksLeft
				// down to 0. Removing a record steps i and size back so that the next one is not
				// skipped.
				for (int i = 0; i < size; i++) {

					SavedRecord data = (SavedRecord) state.savedRecords.elementAt(i);

					// 時刻指定の予約はその時刻まで待つ
					if (data.atHour != -1) {
						if (h != data.atHour) {
							continue;
						}
						data.atHour = -1;
					}

					if (--data.ticksLeft > 0) {
						continue;
					}

					state.savedRecords.removeElementAt(i);
					i--;
					size--;

					// Values 8 and 9 pass the record's rank and amount to the reward texts.
					state.vars.values[8] = data.rank;
					state.vars.values[9] = data.amount;

					state.applyRewards(data.grid, true, data.label, data.data, data.extra);
				}

				tickPhase = 13;

				// Overlays advance once per frame, on the first step.
				if (renderInterval == 0) {
					state.overlays.items[0].update();
					state.overlays.items[1].update();
				}

				// Side 1 rescans from its start on every step; the other sides continue where they
				// stopped.
				state.scanIndexes[1] = 0;

				if (state.scanCountdown <= 0) {

					int[] idx = state.scanIndexes;

					outer:
					for (int side = 1; side < state.scanGroups.length; side++) {

						Entity[] list = state.scanGroups[side];

						while (idx[side] < list.length) {

							Entity entity = list[idx[side]];

							// The first entity that is ready and starts ends the scan and sets a
							// wait of 40 to 79 steps.
							if (entity.isReady() && entity.tryStart()) {
								state.scanCountdown = GeometryUtils.random(40) + 40;
								break outer;
							}

							idx[side]++;
						}
					}

				} else {
					state.scanCountdown--;
				}

				// Delayed command: value 42 is the code index, value 43 the counter and value 44
				// the delay. When the delay ends, the command is pushed and the slot freed.
				if (state.vars.values[42] != -1) {
					state.vars.values[43]++;
					if (state.vars.values[43] >= state.vars.values[44]) {
						pushCommand(Command.fromEvent(state.commandCodes[state.vars.values[42]]));
						state.vars.values[42] = -1;
					}
				}

				// Work in progress: each phase 2 facility counts progress up to its duration and
				// then finishes.
				for (int i = 0; i < state.facilities.length; i++) {

					Item facility = state.facilities[i];

					if (facility.phase != 2) {
						continue;
					}

					if (++facility.progress < facility.duration) {
						continue;
					}

					// Kind 5 activates the chosen factor (value 60) and opens the stud command
					// with its horse.
					if (facility.kind == 5) {

						facility.setPhase(1);

						Factor factor = state.factors[state.vars.values[60]];
						factor.activate();

						Command c = new Command(Command.STUD);
						c.factor = factor;
						c.horse = (Racehorse) state.horses
								.elementAt(factor.rank);

						pushCommand(c);
						state.vars.values[60] = -1;

					} else {

						facility.setPhase(3);

						// Other kinds finish with their results, or with altResults when the
						// results are empty, and show a completion message.
						if (facility.results.length == 0
								&& facility.altResults.length > 0) {

							state.applyRewards(facility.altResults, true, null, null, 0);

						} else {
							state.applyRewards(facility.results, true, null, null, 0);
						}

						state.showMessage(0,
								format("<co=0,0,200><0></co>の研究完了",
										facility.title));

						// Flag 213 is set the first time a finished reward list contains type 9.
						if (!state.hasFlag(213)) {

							int[][] list =
									facility.results.length == 0
											? facility.altResults
											: facility.results;

							for (int j = 0; j < list.length; j++) {

								if (list[j][0] == 9) {
									state.setFlag(213);
									break;
								}
							}
						}
					}
				}

				boolean wasWorkTime = state.isWorkTime();

				// Seconds of game time per step. Outside work time, when nothing is pending and
				// every horse and person unit has action 4, 7 or 10, time runs ten times faster,
				// at 1600.
				int time = 160;

				if (!wasWorkTime) {

					// 全員待機中なら時間を早める
					boolean flag = state.getPendingCount() <= 0;

					if (flag) {

						for (int j = 0; j < state.units.size(); j++) {
							Unit u = (Unit) state.units
									.elementAt(j);

							if ((u.unitKind == 1 || u.unitKind == 0)
									&& u.action != 4 && u.action != 7 && u.action != 10) {
								flag = false;
								break;
							}
						}
					}

					if (flag) {
						time = 1600;
					}
				}

				advanceTime(time);

				// A revision change resets the shared state and redraws the map.
				if (state.revision != state.getRevision()) {

					RanchState.reset();
					state.updateLayout();
					refreshView();
				}

				tickPhase = 14;

				int y = state.vars.values[0];
				int month = state.vars.values[1];
				int day = state.vars.values[2];
				int sec = state.vars.values[3];

				// Lite版の期間終了
				if (y > 1 || (y == 1 && month > 2)
						|| (y == 1 && month == 2 && day == 3
						&& sec + time >= 86400)) {

					pushCommand(Command.message(TextUtil.convert(
							"おつかれさまでした。<br>ここでLite版は終了となります"), null));
					pushCommand(Command.message(TextUtil.convert(
							"なお製品版では年数制限なく心ゆくまでゲームが遊べ、色々な馬や仔馬の誕生が楽しめます。"),
							null));
					pushCommand(Command.message(TextUtil.convert(
							"このあと正式版のサイトにアクセスすることが出来ます。"),
							null));

					pendingDialog = Command.message(TextUtil.convert(
							"それではまた会いましょう。"), null);

					pendingDialog.actionId = 100;

					return pushCommand(pendingDialog);
				}

				// At the end of year 15 (flag value 12 guards it), the progress is saved, event
				// 101 is shown and command 14 is opened.
				if (state.vars.values[12] == 0 && y == 15 && month == 2 && day == 3
						&& sec + time >= 86400) {

					state.vars.values[12] = 1;

					state.progress.values[11] = 1;

					state.saveProgress();

					state.startEvent(101, state.vars.texts[0] + "\t16", null);

					return pushCommand(new Command(14));
				}

				// When work time ends, horse and person units that are working (action 0 or 5) are
				// stopped.
				if (wasWorkTime && !state.isWorkTime()) {

					for (int j = 0; j < state.units.size(); j++) {
						Unit u = (Unit) state.units
								.elementAt(j);

						if ((u.unitKind == 1 || u.unitKind == 0)
								&& (u.action == 0 || u.action == 5)) {
							u.clearTargets();
							u.clearCommands();
							u.setAction(0);
						}
					}
				}

				tickPhase = 15;
				// The unit and map object updates run only while this screen is current.
				if (!isCurrentScreen()) {
					return true;
				}

				tickPhase = 133;
				try
				{
					// Every unit is prepared before any is updated.
					for (int i = state.units.size() - 1; i >= 0; i--) {

						Unit u = (Unit) state.units.elementAt(i);

						u.preUpdate();
					}
				} catch (Exception ex)
				{
					throw ex;
				}

				tickPhase = 134;
				Vector vector;
				try
				{
					vector = null;
					// Dead units are collected here and removed after the loop, so that the
					// indexes stay valid during update.
					for (int i = state.units.size() - 1; i >= 0; i--)
					{
						Unit u = (Unit) state.units.elementAt(i);
						if (!u.isAlive())
						{
							if (vector == null)
							{
								vector = new Vector();
							}
							vector.addElement(u);
						}
						else
						{
							u.update();
						}
					}
				}
				catch (Exception ex)
				{
					throw ex;
				}

				tickPhase = 135;
				if (vector != null)
				{
					for (int i = 0; i < vector.size(); i++)
					{
						try
						{
							// A failed removal is skipped so that the rest still leave.
							state.removeUnit((Unit) vector.elementAt(i));
						}
						catch (Exception ex2)
						{
						}
					}
				}

				tickPhase = 22;
				// Objects advance with autoUpdate off. An object that throws is dropped, and any
				// that changed cause one rebuild and redraw.
				state.tileMap.autoUpdate = false;
				boolean flag = false;
				for (int i = 0; i < state.tileMap.mapObjects.size(); i++)
				{
					try
					{
						if (((app.map.MapObject) state.tileMap.mapObjects.elementAt(i)).advance())
						{
							flag = true;
						}
					}
					catch (Exception ex2)
					{
						state.tileMap.mapObjects.removeElementAt(i);
						i--;
					}
				}
				state.tileMap.autoUpdate = true;

				if (flag)
				{
					state.rebuildLists();
					refreshView();
				}

				state.finishTick();
			}
			else if (mode == 1 && blinkTimer > 0)
			{
				blinkTimer--;
			}

			tickPhase = 10000;

			// Input is read only on the first step of a frame.
			check = (renderInterval == 0) ? handleInput() : true;

			tickPhase = 10001;

			try
			{
				// Registered objects in the visible list are removed, with the redraw choice taken
				// from needsRedraw, and the list is emptied every step.
				for (int i = state.tileMap.visible.size() - 1; i >= 0; i--)
				{

					app.map.MapObject u = (app.map.MapObject) state.tileMap.visible
							.elementAt(i);

					if (u.registered)
					{

						u.remove(!u.needsRedraw);
						u.needsRedraw = false;
					}
				}
			}
			catch (Exception ex)
			{
			}

			if (state.tileMap.visible.size() > 0)
			{
				state.tileMap.visible.removeAllElements();
			}

			tickPhase = 10002;
		}

		return check;
	}

	private void setMode(int newMode) {
		// showModeSoftKeys must run before mode is reassigned, because it reads the previous mode.
		showModeSoftKeys(newMode);
		// The mode tweens start over, and any pending dialog or tap pan is dropped.
		modeFrames = 0;
		pendingDialog = null;
		mode = newMode;
		dirty = false;
	}

	/**
	 * Inverse of centerViewOn: the top-left is bounded first, and the centre in vars 4 and 5 is
	 * derived from it.
	 */
	private void setViewTopLeft(int x, int y) {

		TileMap tileMap = state.tileMap;
		int right = tileMap.viewX + tileMap.viewWidth;
		int bottom = tileMap.viewY + tileMap.viewHeight;

		viewOriginX = RanchState.clamp(x, tileMap.viewX, right - visibleMapWidth());
		viewOriginY = RanchState.atLeast(y, tileMap.viewY);
		viewOriginY = RanchState.atMost(viewOriginY, bottom - visibleMapHeight());

		state.vars.values[4] = viewOriginX + visibleMapWidth() / 2;
		state.vars.values[5] = viewOriginY + visibleMapHeight() / 2;
	}

	private void showModeSoftKeys(int newMode) {

		int[] limit = modeSoftKeys[newMode];
		if (limit == null) {
			return;
		}

		int leftKeyIndex = limit[0];
		int rightKeyIndex = limit[1];

		// For modes 1 and 2, buildType must be a valid slot index here. A match forces left
		// index 9, and leaving mode 2 with a selection forces right index 16.
		if ((newMode == 1
				|| (newMode == 2 && selectedX == -1)
				|| (newMode == 4 && buildType != -1))
				&& state.slots[buildType].isActive()) {
			leftKeyIndex = 9;
		}

		if (mode == 2 && selectedX != -1) {
			rightKeyIndex = 16;
		}

		// The two indexes choose labels from RanchState.softKeyLabels.
		showMessages(RanchState.softKeyLabels[leftKeyIndex], RanchState.softKeyLabels[rightKeyIndex]);
	}

    /**
     * Moves the clock forward by seconds and then fires every rule whose moment was crossed: day,
     * month and year roll-overs, timers, monthly upkeep, aging, stage events, horse fatigue,
     * visits, restocking, scheduled arrivals and race entry. The previous clock values are taken
     * first, so each rule compares before and after.
     */
    private void advanceTime(int seconds) {
        // Value 3 is seconds into the day, value 2 the day (0 to 3), value 1 the month (0 to 11)
        // and value 0 the year.
        int prevDayOfWeek = this.state.vars.ints[3];
        int prevDayIndex = this.state.getTime();
        int prevYear = this.state.vars.ints[0];
        int prevMonth = this.state.vars.ints[1];
        int prevWeek = this.state.vars.ints[2];
        int prevHour = this.state.getHour();
        int prevMinute = this.state.getMinute();

        this.state.vars.ints[3] = this.state.vars.ints[3] + seconds;

        // Roll the clock over into weeks, months and years.
        while (this.state.vars.ints[3] >= 86400) {
            this.state.vars.ints[2] = this.state.vars.ints[2] + 1;
            this.state.vars.ints[3] = this.state.vars.ints[3] - 86400;
            // Each new day counts down waitTicks of races in state 1, except for the two entered
            // races in values 19 and 20.
            for (int i = 0; i < this.state.raceTable.length; i++) {
                RaceProgram racer = this.state.raceTable[i];
                if (racer.index != this.state.vars.ints[20] && racer.index != this.state.vars.ints[19] && racer.state == 1 && racer.waitTicks > 0) {
                    racer.waitTicks = racer.waitTicks - 1;
                }
            }
            // Four days make a month. Each month, every grown horse on the ranch moves stat 10 up
            // or down, switching direction after 8 steps.
            if (this.state.vars.ints[2] >= 4) {
                this.state.vars.ints[2] = 0;
                this.state.vars.ints[1] = this.state.vars.ints[1] + 1;

                for (int j = 0; j < this.state.horses.size(); j++) {
                    Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(j);
                    if (ranchHorse.state == 2 && !ranchHorse.isFoal) {
                        int adjustment;
                        if (ranchHorse.recovering) {
                            adjustment = 20;
                            Unit unit = this.state.getUnitFor(ranchHorse);
                            if (unit != null && unit.housing == null) {
                                // A horse with a unit that has no housing gains only half the
                                // rising amount.
                                adjustment = 10;
                            }
                        } else {
                            adjustment = -20;
                        }
                        int delta = adjustment * GeometryUtils.wrappedPosition(25, 100, 7, ranchHorse.conditionStep) / 100;
                        // Stat 10 stays within 0 to 100.
                        ranchHorse.stats[10] = RanchState.clamp(delta + ranchHorse.stats[10], 0, 100);
                        ranchHorse.conditionStep = ranchHorse.conditionStep + 1;
                        if (ranchHorse.conditionStep >= 8) {
                            ranchHorse.conditionStep = 0;
                            ranchHorse.recovering = !ranchHorse.recovering;
                        }
                    }
                }

                // Twelve months make a year.
                if (this.state.vars.ints[1] >= 12) {
                    this.state.vars.ints[1] = 0;
                    this.state.vars.ints[0] = this.state.vars.ints[0] + 1;
                }
            }
        }

        // When the combined time in hours is lower than before, it has wrapped, and a save is
        // requested.
        int prevHourCount = RanchState.toTime(prevWeek, prevDayOfWeek) / 3600;
        if (this.state.getTime() / 3600 < prevHourCount) {
            saveRequested = true;
        }
        // Timers in values 24 to 27 start on a new hour (40), at 9:00 (80), on a new month (120)
        // and on every third month (160). Each counts down once per call and clears its effect
        // (effects 2 to 5) when it reaches 0.
        if (prevHour != this.state.getHour()) {
            this.state.vars.ints[24] = 40;
        }
        if (prevHour < 9 && 9 <= this.state.getHour()) {
            this.state.vars.ints[25] = 80;
        }
        if (prevMonth != this.state.vars.ints[1]) {
            this.state.vars.ints[26] = 120;
            if (this.state.vars.ints[1] % 3 == 0) {
                this.state.vars.ints[27] = 160;
            }
        }
        if (this.state.vars.ints[24] > 0) {
            this.state.vars.ints[24] = this.state.vars.ints[24] - 1;
            if (this.state.vars.ints[24] <= 0) {
                this.state.effects[2] = 0;
            }
        }
        if (this.state.vars.ints[25] > 0) {
            this.state.vars.ints[25] = this.state.vars.ints[25] - 1;
            if (this.state.vars.ints[25] <= 0) {
                this.state.effects[3] = 0;
            }
        }
        if (this.state.vars.ints[26] > 0) {
            this.state.vars.ints[26] = this.state.vars.ints[26] - 1;
            if (this.state.vars.ints[26] <= 0) {
                this.state.effects[4] = 0;
            }
        }
        if (this.state.vars.ints[27] > 0) {
            this.state.vars.ints[27] = this.state.vars.ints[27] - 1;
            if (this.state.vars.ints[27] <= 0) {
                this.state.effects[5] = 0;
            }
        }
        // Until flag 104 exists, 80 calls in a row with funds below 30000 add event 104, which
        // carries 100000.
        if (!this.state.hasFlag(104)) {
            if (this.state.vars.longs[0] < 30000L) {
                lowFundsCount++;
                if (lowFundsCount >= 80) {
                    this.state.addEvent(104, null, new int[] { 100000 });
                    this.state.addMessage(0, format("臨時収入 <co=000080><0></co>を入手しました", formatMoney(100000L)));
                }
            }
            else {
                lowFundsCount = 0;
            }
        }
        // Breeding timer: value 36 is the factor, value 37 the elapsed time and value 38 the
        // length. When it completes, flag 134 is set and the offspring command opens with the
        // factor's horses.
        if (this.state.vars.ints[36] != -1) {
            this.state.vars.ints[37] = RanchState.min(this.state.vars.ints[37] + seconds, this.state.vars.ints[38]);
            if (this.state.vars.ints[37] >= this.state.vars.ints[38]) {
                Factor factor = this.state.factors[this.state.vars.ints[36]];
                Vector horses = this.state.getHorsesOf(factor);
                this.state.setFlag(134, factor.name + "\t" + horses.size());
                Command command = new Command(Command.OFFSPRING);
                command.items = horses;
                pushCommand(command);
                this.state.vars.ints[36] = -1;
            }
        }
        // A change between day and night redraws the map.
        boolean prevNight = RanchState.isNightAt(prevDayIndex);
        if (prevNight != RanchState.isNightAt(this.state.getTime())) {
            resetCursor();
            dayTick = 0;
        }

        // On a new month the monthly counters reset, value 15 counts up, and the upkeep of owned
        // horses and of facilities is paid in two categories with one combined message.
        if (prevMonth != this.state.vars.ints[1]) {
            for (int m = 0; m < this.state.statCounters[0].length; m++) {
                for (int month = 0; month < this.state.statCounters[0][m].length; month++) {
                    this.state.statCounters[0][m][month] = 0L;
                }
            }
            this.state.vars.ints[15] = this.state.vars.ints[15] + 1;
            this.state.resetCounters(4);
            int ownedMaintenance = this.state.getUpkeep();
            int facilityMaintenance = this.state.getFacilityUpkeep();
            int maintenance = ownedMaintenance + facilityMaintenance;
            if (maintenance > 0) {
                this.state.payFunds(ownedMaintenance, 2);
                this.state.payFunds(facilityMaintenance, 4);
                this.state.addMessage(0, format("維持費が <0> ひかれました", formatMoney(maintenance)));
            }
        }
        // Value 45 is cleared at 20:00 from month 3 on.
        if (this.state.vars.ints[45] == 1 && prevHour < 20 && 20 <= this.state.getHour() && 3 <= this.state.vars.ints[1]) {
            this.state.vars.ints[45] = 0;
        }

        // On a new year the yearly counters reset, all race results clear, horses on the ranch and
        // retired horses age, and horses of 20 or more may retire.
        if (prevYear != this.state.vars.ints[0]) {
            for (int y = 0; y < this.state.statCounters[1].length; y++) {
                for (int year = 0; year < this.state.statCounters[1][y].length; year++) {
                    this.state.statCounters[1][y][year] = 0L;
                }
            }

            boolean retired = false;
            boolean aged = false;
            for (int i = 0; i < this.state.horses.size(); i++) {
                Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(i);
                // Every horse's race results reset each year, whatever its status.
                GeometryUtils.fill(ranchHorse.raceResults, 0);
                if (ranchHorse.state == 2 || ranchHorse.state == 3) {
                    ranchHorse.age++;
                    aged = true;
                    if (ranchHorse.state == 2) {
                        // Flags 227 and 228 record the first horse on the ranch to reach age 3 and
                        // age 10.
                        if (ranchHorse.age == 3 && !this.state.hasFlag(227)) {
                            this.state.setFlag(227, ranchHorse.name);
                        }
                        if (ranchHorse.age == 10 && !this.state.hasFlag(228)) {
                            this.state.setFlag(228, ranchHorse.name);
                        }
                    }
                    if (ranchHorse.age >= 20) {
                        int chance = Curve.interpolate(0, 100, 20, ranchHorse.age - 20, 0);
                        // Only one horse a year, unless the chance is certain.
                        if ((chance == 100 || !retired) && GeometryUtils.randomInt(100) < chance) {
                            ranchHorse.setState(3);
                            retired = true;
                        }
                    }
                }
            }

            if (aged) {
                this.state.addMessage(null, 0, "お馬達の年齢が上がりました");
            }
            // Stage locks and value 73 reset with the year.
            for (int s = 0; s < this.state.stages.length; s++) {
                this.state.stages[s].locked = false;
            }
            this.state.vars.ints[73] = 0;
        }

        // In month 0, flag 214 at 7:00 names the first horse of 4 or more, and flag 215 at 6:00
        // the first horse of 3.
        if (!this.state.hasFlag(214) && this.state.vars.ints[1] == 0 && prevHour < 7 && 7 <= this.state.getHour()) {
            for (int h = 0; h < this.state.horses.size(); h++) {
                Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(h);
                if (ranchHorse.state == 2 && ranchHorse.age >= 4) {
                    this.state.setFlag(214, ranchHorse.name + "\t" + ranchHorse.age);
                    break;
                }
            }
        }
        if (!this.state.hasFlag(215) && this.state.vars.ints[1] == 0 && prevHour < 6 && 6 <= this.state.getHour()) {
            for (int h = 0; h < this.state.horses.size(); h++) {
                Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(h);
                if (ranchHorse.state == 2 && ranchHorse.age == 3) {
                    this.state.setFlag(215, ranchHorse.name + "\t" + ranchHorse.age);
                    break;
                }
            }
        }

        if (prevYear != this.state.vars.ints[0]) {
            for (int h = 0; h < this.state.horses.size(); h++) {
                Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(h);
                if (ranchHorse.state == 2 && ranchHorse.age == 3) {
                    for (int i = 0; i < Racehorse.trainingStatIds.length; i++) {
                        int statId = Racehorse.trainingStatIds[i];
                        // On the new year, horses turning 3 keep 70% of each training stat. For
                        // example, 80 becomes 56.
                        ranchHorse.stats[statId] = ranchHorse.stats[statId] * 70 / 100;
                    }
                    this.state.addMessage(null, 0, format("<co=60,100,200><0></co>が三歳馬になりました", ranchHorse.name));
                }
            }
        }

        if (prevHour != this.state.getHour()) {
            clockChanged = true;
        }

        // In month 1 at 14:00, with value 59 above 0, every stage completes once (flag 243) and
        // the stages command opens.
        if (prevHour < 14 && 14 <= this.state.getHour() && this.state.vars.ints[1] == 1 && !this.state.hasFlag(243) && this.state.vars.ints[59] > 0) {
            for (int i = 0; i < this.state.stages.length; i++) {
                this.state.stages[i].complete();
            }
            this.state.setFlag(243);
            pushCommand(new Command(Command.STAGES));
        }

        // In month 2 at 10:00, when stage 0 has progress 1, each stage counts the horses on the
        // ranch that can run its first task.
        if (prevHour < 10 && 10 <= this.state.getHour() && this.state.vars.ints[1] == 2 && this.state.stages[0].progress == 1) {
            int[] filled = new int[this.state.stages.length];
            boolean[] trained = new boolean[this.state.horses.size()];

            for (int currentStage = 0; currentStage < this.state.stages.length; currentStage++) {
                Stage s = this.state.stages[currentStage];
                for (int i = 0; i < this.state.horses.size(); i++) {
                    Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(i);
                    if (ranchHorse.state == 2 && s.tasks[0].canRun(ranchHorse)) {
                        filled[currentStage]++;
                        trained[i] = true;
                    }
                }
            }

            // Only stages 0 and 1 count toward matchedStageCount, so the flag below is 257 when one of them has
            // a match and 258 when both do.
            int matchedStageCount = 0;
            if (filled[0] > 0) {
                matchedStageCount = 1;
            }
            if (filled[1] > 0) {
                matchedStageCount++;
            }

            if (matchedStageCount == 0) {
                this.state.setFlag(245);
            } else {
                int trainedCount = 0;
                for (int i = 0; i < trained.length; i++) {
                    if (trained[i]) {
                        trainedCount++;
                    }
                }
                // Flag 246 carries the number of horses that fit any stage. Stages with entries
                // are locked, and their names are joined with tabs.
                this.state.setFlag(246, String.valueOf(trainedCount));
                String str = "";
                for (int i = 0; i < filled.length; i++) {
                    if (filled[i] > 0) {
                        Stage s2 = this.state.stages[i];
                        s2.locked = true;
                        if (str.length() > 0) {
                            str = str + "\t";
                        }
                        str = str + s2.name;
                    }
                }
                matchedStageCount += 257;
                this.state.setFlag(matchedStageCount - 1, str);
            }
        }

        // At 18:00, with no race entered (value 19), flag 261 is set when a locked stage's first
        // task falls in this month.
        if (prevHour < 18 && 18 <= this.state.getHour() && this.state.vars.ints[19] == -1) {
            boolean hasPending = false;
            int i = 0;
            while (true) {
                Stage candidateStage;
                if (i < this.state.stages.length) {
                    candidateStage = this.state.stages[i];
                    if (candidateStage.locked && candidateStage.tasks[0].getFixedMonth() - 1 == this.state.vars.ints[1]) {
                        hasPending = true;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }

            if (hasPending) {
                this.state.setFlag(261);
            }
        }

        // Month 11, 8:15 — award resolution.
        if (this.state.getHour() == 8 && prevMinute < 15 && 15 <= this.state.getMinute() && this.state.vars.ints[1] + 1 == 11) {
            Stage lockedStage = null;
            for (int i = 0; i < this.state.stages.length; i++) {
                if (this.state.stages[i].locked) {
                    lockedStage = this.state.stages[i];
                    break;
                }
            }

            // Needs a locked stage and value 73 above 0. The horse with the most stage wins is
            // chosen, and on a tie the first one is kept.
            if (lockedStage != null && this.state.vars.ints[73] > 0) {
                int bestContribution = 0;
                Racehorse bestHorse = null;
                for (int i = 0; i < this.state.horses.size(); i++) {
                    Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(i);
                    int contribution = ranchHorse.stageWins(lockedStage);
                    if (bestContribution < contribution) {
                        bestContribution = contribution;
                        bestHorse = ranchHorse;
                    }
                }

                this.state.setFlag(266, lockedStage.name);

                // 0 wins gives flag 248, 1 or 2 gives flag 249 with a title, and 3 wins takes the
                // stage.
                if (bestContribution == 0) {
                    this.state.setFlag(248, lockedStage.name);
                }
                else if (bestContribution < 3) {
                    String award = "";
                    if (bestContribution == 1) {
                        award = localize("一冠");
                    }
                    else if (bestContribution == 2) {
                        award = localize("二冠");
                    }
                    this.state.setFlag(249, bestHorse.name + "\t" + award);
                }
                else if (bestContribution == 3) {
                    bestHorse.stagesWon[lockedStage.tier] = true;
                    bestHorse.earnings += lockedStage.category;
                    // Bonus is a third of the prize, rounded down to hundreds. For example,
                    // 1000000 gives 333300.
                    bestHorse.bonus += lockedStage.category / 3 / 100 * 100;
                    this.state.setFlag(250, bestHorse.name + "\t" + lockedStage.name);
                    this.state.addEvent(267, formatMoney(lockedStage.category) + "\t" + lockedStage.size, new int[] { lockedStage.category, lockedStage.size });

                    // Each stage requirement adds a side prize message with the item and its
                    // count.
                    for (int r = 0; r < lockedStage.requirements.length; r++) {
                        Item facility = this.state.items[lockedStage.requirements[r][0]];
                        String text = "";
                        if (lockedStage.requirements[r][1] > 1) {
                            text = format("副賞『<co=0000C8><0></co>』<1>個獲得", facility.title + "\t" + lockedStage.requirements[r][1]);
                        }
                        else {
                            text = format("副賞『<co=0000C8><0></co>』獲得", facility.title + "\t" + lockedStage.requirements[r][1]);
                        }
                        this.state.addMessage(new int[] { 22, lockedStage.requirements[r][0], lockedStage.requirements[r][1] }, 3, text);
                    }

                    this.state.applyEffects(lockedStage.rewards, true, lockedStage.name + "\t" + bestHorse.name, null, 0);
                    lockedStage.attempts++;
                    this.state.setFlag(268, bestHorse.name);

                    if (lockedStage.tier == 0 && !this.state.hasFlag(262)) {
                        this.state.setFlag(262, bestHorse.name);
                    }
                    if (lockedStage.tier == 1 && !this.state.hasFlag(263)) {
                        this.state.setFlag(263, bestHorse.name);
                    }
                }
            }

            // All stage locks are cleared after the ceremony, won or not.
            for (int i = 0; i < this.state.stages.length; i++) {
                this.state.stages[i].locked = false;
            }
            this.state.vars.ints[73] = 0;
        }

        // At 12:00, flag 222 names the foal recorded in value 68 when its growth completed, if it
        // is still on the ranch.
        if (prevHour < 12 && 12 <= this.state.getHour() && !this.state.hasFlag(222) && this.state.vars.ints[68] != -1) {
            Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(this.state.vars.ints[68]);
            if (ranchHorse.state == 2) {
                this.state.setFlag(222, ranchHorse.name);
            }
            this.state.vars.ints[68] = -1;
        }

        // At 13:00, flag 169 names the first horse on the ranch with condition 1 or 2.
        if (prevHour < 13 && 13 <= this.state.getHour() && !this.state.hasFlag(169)) {
            for (int i = 0; i < this.state.horses.size(); i++) {
                Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(i);
                if (ranchHorse.state == 2 && (ranchHorse.condition == 1 || ranchHorse.condition == 2)) {
                    this.state.setFlag(169, ranchHorse.name + "\t" + localize(Racehorse.outcomeNames[ranchHorse.condition] + " ").trim());
                    break;
                }
            }
        }

        if (!this.state.hasFlag(137) && this.state.getIdleCount() > 0 && 9 <= prevHour && prevHour < 16 && this.state.getFullCount() > 0) {
            this.state.setFlag(137);
            this.state.vars.ints[6] = this.state.vars.ints[6] | 2048;
        }

        // Minutes into the current hour.
        int minuteOfHour = this.state.getTime() / 60 % 60;

        // At minute 15 and minute 45, boards of type 70 in variant 0 switch to variant 1 when no
        // race or training runs and no unit stands on them. Variants 1 and 2 fall back to 0 during
        // a race.
        if (prevMinute < 15 && 15 <= minuteOfHour || prevMinute < 45 && 45 <= minuteOfHour) {
            for (int m = 0; m < this.state.board.objectsByType[70].size(); m++) {
                app.map.MapObject board = (app.map.MapObject) this.state.board.objectsByType[70].elementAt(m);
                if (board.variant == 0) {
                    if (!this.state.isRacing()) {
                        boolean canActivate;
                        if (this.state.getTrainingCount() == 0) {
                            canActivate = true;
                        }
                        else {
                            canActivate = false;
                        }
                        if (canActivate) {
                            for (int u = 0; u < this.state.units.size(); u++) {
                                Tile anchor = ((Unit) this.state.units.elementAt(u)).getStandingTile();
                                if (anchor != null && anchor.getGroup() == board) {
                                    canActivate = false;
                                    break;
                                }
                            }
                            if (canActivate) {
                                board.setVariant(1);
                            }
                        }
                    }
                }
                else if (board.variant == 1 || board.variant == 2) {
                    if (this.state.isRacing()) {
                        board.setVariant(0);
                    }
                }
            }
        }

        // Active boards show variant 2 while a lane unit stands on the board's anchor row and
        // variant 1 otherwise.
        for (int groupIdx = 0; groupIdx < this.state.board.objectsByType[70].size(); groupIdx++) {
            app.map.MapObject markedA = (app.map.MapObject) this.state.board.objectsByType[70].elementAt(groupIdx);
            if (markedA.variant != 0) {
                int foundInLane1 = 0;
                for (int u = 0; u < this.state.lanes[1].size(); u++) {
                    Tile anchorA = ((Unit) this.state.lanes[1].elementAt(u)).getStandingTile();
                    if (anchorA != null && anchorA.getGroup() == markedA && anchorA.row == markedA.anchor.row) {
                        foundInLane1 = 1;
                        break;
                    }
                }
                if (foundInLane1 == 0) {
                    for (int u = 0; u < this.state.lanes[0].size(); u++) {
                        Tile anchorA = ((Unit) this.state.lanes[0].elementAt(u)).getStandingTile();
                        if (anchorA != null && anchorA.getGroup() == markedA && anchorA.row == markedA.anchor.row) {
                            foundInLane1 = 1;
                            break;
                        }
                    }
                }
                if (markedA.variant == 1 && foundInLane1 != 0) {
                    markedA.setVariant(2);
                }
                else if (markedA.variant == 2 && foundInLane1 == 0) {
                    markedA.setVariant(1);
                }
            }
        }

        // Hourly fatigue. A horse with a unit but no housing counts as idle and recovers stat 1,
        // and any other horse loses stat 1 to its durability factor. Fractions build up in gaugeX.
        // For example, a loss of 1.5 per hour removes 1, and then 2 in the next hour.
        if (prevHour != this.state.getHour()) {
            for (int h = 0; h < this.state.horses.size(); h++) {
                Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(h);
                if (ranchHorse.state == 2) {
                    boolean idle = false;
                    Unit unit2 = this.state.getUnitFor(ranchHorse);
                    if (unit2 != null && unit2.housing == null) {
                        idle = true;
                    }

                    if (ranchHorse.stats[1] > 0 && !idle) {
                        int i = (int) (ranchHorse.gaugeX += ranchHorse.durabilityFactor() / 24.0F);
                        if (i > 0) {
                            int[] satisfaction = ranchHorse.stats;
                            satisfaction[1] = RanchState.max(satisfaction[1] - i, 0);
                        }
                        ranchHorse.gaugeX -= i;
                    }
                    if (idle) {
                        int i = (int) (ranchHorse.gaugeX -= Racehorse.getRate(5) / 24.0F);
                        if (i < 0) {
                            ranchHorse.changeStat(1, -i);
                        }
                        ranchHorse.gaugeX -= i;
                    }
                    // A horse with a non-zero condition loses stat 12 in the same way, through
                    // gaugeY.
                    if (ranchHorse.condition != 0) {
                        int i = (int) (ranchHorse.gaugeY += ranchHorse.strictDurabilityFactor() / 24.0F);
                        if (i > 0) {
                            ranchHorse.changeStat(12, -i);
                        }
                        ranchHorse.gaugeY -= i;
                    }
                    // Flag 188 names the first horse whose stat 1 reaches 70% of its limit.
                    if (!this.state.hasFlag(188) && ranchHorse.stats[1] >= ranchHorse.statLimit(1) * 70 / 100) {
                        this.state.setFlag(188, ranchHorse.name);
                    }
                }
            }
        }

        if (!this.state.hasFlag(150) && this.state.getHour() == 4 && prevMinute < 30 && 30 <= this.state.getMinute() && this.state.getPlanCount() > 0) {
            this.state.vars.ints[51] = this.state.vars.ints[51] + 1;
            // ints[51] counts the 4:30 crossings while plans exist. From the second crossing on,
            // the first phase-2 owned horse with an active housing is recorded in ints[8].
            if (this.state.vars.ints[51] >= 2) {
                for (int h = 0; h < this.state.jockeyTable.length; h++) {
                    Jockey h2 = this.state.jockeyTable[h];
                    if (h2.phase == 2) {
                        Unit actor = this.state.getUnitById(h2.index);
                        if (actor != null && actor.housing != null) {
                            this.state.vars.ints[8] = h2.index;
                            this.state.setFlag(150);
                            break;
                        }
                    }
                }
            }
        }

        // Value 33 is the cooldown between foal-grown events.
        if (this.state.vars.ints[33] > 0) {
            this.state.vars.ints[33] = this.state.vars.ints[33] - 1;
        }

        for (int h = 0; h < this.state.horses.size(); h++) {
            Racehorse ranchHorse = (Racehorse) this.state.horses.elementAt(h);
            if (ranchHorse.isFoal && ranchHorse.state == 2) {
                // Foal growth counts seconds toward growthTarget. On completion, event 223 is
                // added, the foal command opens, the foal is recorded in value 68, and the
                // cooldown is set to 60.
                ranchHorse.growth = RanchState.min(ranchHorse.growth + seconds, ranchHorse.growthTarget);
                // Once growth reaches growthTarget, it stays capped there and the event
                // waits for the cooldown to end.
                if (ranchHorse.growth >= ranchHorse.growthTarget && this.state.vars.ints[33] <= 0) {
                    this.state.addEvent(223, ranchHorse.name, null);
                    Command grownFoal = new Command(Command.FOAL_GROWN);
                    grownFoal.horse = ranchHorse;
                    pushCommand(grownFoal);
                    this.state.vars.ints[68] = ranchHorse.index;
                    this.state.vars.ints[33] = 60;
                }
            }
        }

        // Value 31 is the cooldown between visit notices.
        if (this.state.vars.ints[31] > 0) {
            this.state.vars.ints[31] = this.state.vars.ints[31] - 1;
        }

        // Each visit is {horse, factor, elapsed, length, stage}. When the time is up, a stage of 0
        // waits for the cooldown to send a notice and moves to 1. From 1 it counts 40 calls, then
        // the horse returns, a foal joins the herd, and the visit is removed.
        for (int m = 0; m < this.state.pendingVisits.size(); m++) {
            int[] visit = (int[]) this.state.pendingVisits.elementAt(m);
            visit[2] = RanchState.min(visit[2] + seconds, visit[3]);
            if (visit[2] >= visit[3]) {
                if (visit[4] != 0) {
                    visit[4] = visit[4] + 1;
                    if (visit[4] >= 40) {
                        Racehorse sire = (Racehorse) this.state.horses.elementAt(visit[0]);
                        sire.away = false;
                        Racehorse foal = Racehorse.createFoal(sire, this.state.factors[visit[1]]);
                        this.state.horses.addElement(foal);
                        Racehorse dam = foal.dam();
                        if (dam != null && dam.state == 2) {
                            this.state.addMessage(0, format("<co=60,100,200><0></co>が仔馬と戻りました", sire.name));
                        }
                        else {
                            this.state.addMessage(0, format("仔馬 <co=60,100,200><0></co>がやって来ました", foal.name));
                        }
                        this.state.vars.ints[32] = this.state.vars.ints[32] + 1;
                        this.state.pendingVisits.removeElementAt(m);
                        m--;
                    }
                }
                else if (this.state.vars.ints[31] == 0) {
                    this.state.vars.ints[31] = 60;
                    visit[4] = 1;
                    Command visitDone = new Command(Command.VISIT_DONE);
                    visitDone.horse = (Racehorse) this.state.horses.elementAt(visit[0]);
                    visitDone.factor = this.state.factors[visit[1]];
                    pushCommand(visitDone);
                }
            }
        }

        // Monthly restocking of shop items.
        if (prevMonth != this.state.vars.ints[1] && canRestock(this.state.vars.ints[6])) {
            boolean supplyChanged = false;
            boolean postedOwnMessage = false;
            Vector availableFacilities = new Vector();
            Vector reorderedFacilities = new Vector();

            debugStage = 10013;
            for (int i = 0; i < this.state.items.length; i++) {
                Item facility = this.state.items[i];
                // Stocked items (flag 32, active, with parameter 2) advance stepB. Items with flag
                // 256 wait for the promotion draw, and the rest for the normal draw.
                if (facility.hasFlag(32) && facility.phase != 0 && facility.params[2] != 0) {
                    facility.stepB++;
                    if (facility.costs[2] > 0 && facility.stepB == facility.costs[2] && facility.duration > 0 && !facility.hasFlag(128)) {
                        facility.duration = 0;
                    }
                    else if (facility.hasFlag(256)) {
                        reorderedFacilities.addElement(new Integer(i));
                    }
                    else {
                        availableFacilities.addElement(new Integer(i));
                    }
                }
            }

            debugStage = 10014;
            for (int idx = 0; idx < availableFacilities.size(); idx++) {
                try {
                    Item facility = this.state.items[((Integer) availableFacilities.elementAt(idx)).intValue()];
                    int maxDuration = facility.costs[0];
                    int range = this.state.vars.ints[62] + maxDuration;
                    boolean eligible = true;
                    // An item that reached its progress cap (cost 4) or its day cap (cost 6) is
                    // not restocked.
                    if (facility.costs[4] > 0 && facility.progress + facility.duration >= facility.costs[4]) {
                        eligible = false;
                    }
                    if (facility.costs[6] > 0 && facility.daysLeft >= facility.costs[6]) {
                        eligible = false;
                    }
                    if (eligible) {
                        // An item whose interval (cost 1) has passed and that has no stock draws
                        // its stock. Flag 128 gives the fixed amount, and otherwise the chance is
                        // 100, 30 or 10 percent by cost 3, with an amount from 1 (or 2) to the
                        // range.
                        if (facility.stepB > facility.costs[1] && facility.duration == 0) {
                            if (facility.hasFlag(128)) {
                                facility.duration = facility.costs[0];
                                if (facility.duration > 0) {
                                    supplyChanged = true;
                                }
                            } else {
                                int probability = facility.costs[3];
                                int chance = 0;
                                if (probability == 0) {
                                    chance = 100;
                                } else if (probability == 1) {
                                    chance = 30;
                                } else if (probability == 2) {
                                    chance = 10;
                                }

                                if (GeometryUtils.randomInt(100) < chance) {
                                    int min = 1;
                                    if (this.state.vars.ints[62] == 2) {
                                        min = 2;
                                        range--;
                                    }
                                    facility.duration = min + GeometryUtils.randomInt(range);
                                    if (facility.duration > 0) {
                                        supplyChanged = true;
                                    }
                                }
                            }

                            if (facility.duration > 0) {
                                facility.stepB = 0;
                                if (facility.hasFlag(4)) {
                                    this.state.addMessage(null, 1, format("<co=000080><0></co>を入荷", facility.title));
                                    // An item with flag 4 posts its own message. postedOwnMessage then
                                    // suppresses the generic restock message for the rest of this
                                    // month.
                                    supplyChanged = false;
                                    postedOwnMessage = true;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // If one facility update throws, keep processing the others.
                }
            }

            Vector restockCandidates = new Vector();
            for (int i = 0; i < this.state.items.length; i++) {
                Item facility = this.state.items[i];
                // Items long without stock may come back. The threshold counter (cost 5) is
                // lowered once at 30 and again at 60 progress, and one random candidate receives
                // stock.
                if (facility.duration <= 0 && facility.costs[5] > 0) {
                    int threshold = facility.costs[5];
                    if (facility.progress >= 30) {
                        threshold--;
                    }
                    if (facility.progress >= 60) {
                        threshold--;
                    }
                    if (facility.phase == 1 && facility.hasFlag(32) && !facility.hasFlag(128) && facility.counter >= threshold) {
                        restockCandidates.addElement(facility);
                    }
                }
            }
            if (restockCandidates.size() > 0) {
                Item facility = (Item) restockCandidates.elementAt(GeometryUtils.randomInt(restockCandidates.size()));
                facility.duration = GeometryUtils.randomInt(facility.costs[0]) + 1;
                if (facility.duration > 0) {
                    supplyChanged = true;
                }
            }

            debugStage = 10015;

            Vector promotionCandidates = new Vector();
            for (int i = 0; i < availableFacilities.size(); i++) {
                Item facility = this.state.items[((Integer) availableFacilities.elementAt(i)).intValue()];
                // Kind 2 items that are overdue are shuffled and then sorted by waiting time,
                // longest first, and the first two get a stock of 2.
                if (facility.duration <= 0 && facility.kind == 2 && !facility.hasFlag(128) && facility.stepB >= facility.costs[1] + 1) {
                    promotionCandidates.addElement(availableFacilities.elementAt(i));
                }
            }

            debugStage = 10016;

            if (promotionCandidates.size() > 0) {
                int[] comboList = GeometryUtils.toIntArray(promotionCandidates);
                for (int k = 0; k < comboList.length; k++) {
                    int r = GeometryUtils.randomInt(comboList.length);
                    if (k != r) {
                        int temp = comboList[r];
                        comboList[r] = comboList[k];
                        comboList[k] = temp;
                    }
                }

                for (int i = 0; i < comboList.length - 1; i++) {
                    for (int j = comboList.length - 1; j > i; j--) {
                        if (this.state.items[comboList[j - 1]].stepB < this.state.items[comboList[j]].stepB) {
                            int swap = comboList[j];
                            comboList[j] = comboList[j - 1];
                            comboList[j - 1] = swap;
                        }
                    }
                }

                for (int i = 0; i < 2 && i < comboList.length; i++) {
                    this.state.items[comboList[i]].duration = 2;
                    this.state.items[comboList[i]].stepB = 0;
                    supplyChanged = true;
                }
            }

            debugStage = 10017;

            Vector promoCandidates = null;
            if (reorderedFacilities.size() > 0) {
                // Promotion draw: up to 100 rounds, until there are two or more hits or one hit
                // with an amount of 2 or more.
                for (int trial = 0; trial < 100; trial++) {
                    for (int i = 0; i < reorderedFacilities.size(); i++) {
                        Item facility = this.state.items[((Integer) reorderedFacilities.elementAt(i)).intValue()];
                        int factor = facility.costs[0];
                        int range = this.state.vars.ints[62] + factor;
                        if (facility.stepB > facility.costs[1] && facility.duration == 0) {
                            int probability = facility.costs[3];
                            int chance = 0;
                            if (probability == 0) {
                                chance = 100;
                            } else if (probability == 1) {
                                chance = 30;
                            } else if (probability == 2) {
                                chance = 10;
                            }

                            if (facility.costs[6] > 0 && facility.daysLeft >= facility.costs[6]) {
                                chance = 0;
                            }

                            if (GeometryUtils.randomInt(100) < chance) {
                                int min = 1;
                                if (this.state.vars.ints[62] == 2) {
                                    min = 2;
                                    range--;
                                }
                                int assignedDuration = GeometryUtils.randomInt(range) + min;
                                if (promoCandidates == null) {
                                    promoCandidates = new Vector();
                                }
                                promoCandidates.addElement(new int[] { facility.index, assignedDuration });
                            }
                        }
                    }
                    if (promoCandidates != null && (promoCandidates.size() >= 2 || ((int[]) promoCandidates.elementAt(0))[1] >= 2)) {
                        break;
                    }
                }
            }

            debugStage = 10018;

            // Hits are trimmed at random to 2, 3 (at 4 or more) or 4 (at 7 or more), and each kept
            // hit gets its amount.
            if (promoCandidates != null) {
                int maxAssignments = 2;
                if (promoCandidates.size() >= 7) {
                    maxAssignments = 4;
                } else if (promoCandidates.size() >= 4) {
                    maxAssignments = 3;
                }

                int limit = RanchState.min(maxAssignments, promoCandidates.size());
                while (limit < promoCandidates.size()) {
                    promoCandidates.removeElementAt(GeometryUtils.randomInt(promoCandidates.size()));
                }

                for (int i = 0; i < promoCandidates.size(); i++) {
                    int[] pendingPromo = (int[]) promoCandidates.elementAt(i);
                    Item facility = this.state.items[pendingPromo[0]];
                    facility.duration = pendingPromo[1];
                    if (facility.duration > 0) {
                        facility.stepB = 0;
                    }
                    if (facility.duration > 0) {
                        supplyChanged = true;
                    }
                }
            }

            // One generic message, unless an item posted its own.
            if (supplyChanged && !postedOwnMessage) {
                this.state.addMessage(null, 1, "商品を入荷しました");
            }

            // Counts the months each stocked item has been without stock, which feeds the
            // threshold above.
            for (int i = 0; i < this.state.items.length; i++) {
                Item facility = this.state.items[i];
                if (facility.phase == 1 && facility.hasFlag(32) && !facility.hasFlag(128)) {
                    if (facility.duration == 0) {
                        facility.counter++;
                    }
                    else {
                        facility.counter = 0;
                    }
                }
            }

            debugStage = 10019;
        }

        for (int m = 0; m < this.state.scheduled.size(); m++) {
            RanchState.ScheduledEvent scheduled = (RanchState.ScheduledEvent) this.state.scheduled.elementAt(m);
            // Events whose time falls in the span this call crossed are marked fired.
            if (!scheduled.fired && prevDayIndex < scheduled.time && scheduled.time <= this.state.getTime()) {
                scheduled.fired = true;
            }
        }

        debugStage = 10011;
        // Handle only the last fired event per call.
        for (int m = this.state.scheduled.size() - 1; m >= 0; m--) {
            RanchState.ScheduledEvent scheduled = (RanchState.ScheduledEvent) this.state.scheduled.elementAt(m);
            if (!scheduled.fired) {
                continue;
            }

            // Kind 0 is an arrival. The edge that the entry tile lies on sets the walking
            // direction, the people are offset sideways and staggered 20 frames apart, and they
            // walk to the front tile of the first layer 3 object.
            if (scheduled.kind == 0) {
                int direction;
                debugStage = 10012;
                Tile spawn = this.state.board.findNearestTiles()[0];
                if (spawn.row == this.state.board.boundsMaxY) {
                    direction = 2;
                }
                else if (spawn.row == this.state.board.boundsMinY) {
                    direction = 0;
                }
                else if (spawn.column == this.state.board.boundsMinX) {
                    direction = 1;
                }
                else if (spawn.column == this.state.board.boundsMaxX) {
                    direction = 3;
                }
                else {
                    direction = 0;
                }

                int xOffset = RanchState.DIRECTIONS[(direction + 1) % 4][0] * 2;
                int yOffset = RanchState.DIRECTIONS[(direction + 1) % 4][1] * 1;

                debugStage = 10013;
                for (int j = 0; j < scheduled.targets.size(); j++) {
                    Jockey horse = this.state.jockeyTable[((Integer) scheduled.targets.elementAt(j)).intValue()];
                    Unit unit = this.state.spawnUnit(3, horse.index);
                    Tile destination = null;

                    if (direction == 3) {
                        destination = this.state.board.tiles[spawn.row][this.state.board.boundsMinX];
                    }
                    else if (direction == 1) {
                        destination = this.state.board.tiles[spawn.row][this.state.board.boundsMaxX];
                    }
                    else if (direction == 0) {
                        destination = this.state.board.tiles[this.state.board.boundsMaxY][spawn.column];
                    }
                    else if (direction == 2) {
                        destination = this.state.board.tiles[this.state.board.boundsMinY][spawn.column];
                    }

                    // routeIndex is the portal matching the tile on the opposite edge, or 0 when
                    // none matches.
                    unit.routeIndex = 0;
                    for (int k = 0; k < this.state.board.portals.length; k++) {
                        int[] pair = this.state.board.portals[k];
                        if (pair[0] == destination.column && pair[1] == destination.row) {
                            unit.routeIndex = k;
                        }
                    }

                    int[] startOffset = spawn.getCenterOffset();
                    unit.setPosition(startOffset[0] + xOffset, startOffset[1] + yOffset, direction);
                    unit.queuePause(j * 20);

                    Tile dest = ((app.map.MapObject) this.state.board.objectsByLayer[3].firstElement()).getFrontTile();
                    int[] targetPos = dest.getLabelPosition();
                    unit.queueMove(targetPos[0] + xOffset, targetPos[1] + yOffset);
                    unit.queueArrival();
                    unit.flags = unit.flags | 4;
                }
                debugStage = 10014;
            }
            else if (scheduled.kind == 1) {
                debugStage = 10015;
                int startCol = this.state.board.boundsMinX;
                int startRow = this.state.board.home[1];
                Tile start = this.state.board.tiles[startRow][startCol];

                Unit stableUnit = this.state.spawnUnit(4, -1);

                int[] centerOffset = start.getCenterOffset();
                stableUnit.setPosition(centerOffset[0], centerOffset[1], 1);
                stableUnit.items = new Vector();
                for (int j = 0; j < scheduled.targets.size(); j++) {
                    Jockey horse = this.state.jockeyTable[((Integer) scheduled.targets.elementAt(j)).intValue()];
                    stableUnit.items.addElement(new Integer(horse.index));
                }

                Tile stableAnchor = ((app.map.MapObject) this.state.board.objectsByLayer[3].firstElement()).getFrontTile();
                int[] pathAnchor = this.state.board.tiles[startRow][stableAnchor.column].getAdjacentPosition(2);

                stableUnit.queueWalkTo(pathAnchor[0], pathAnchor[1], 0);
                stableUnit.queuePause(20);
                stableUnit.queueSendOut();
                stableUnit.queuePause(20);

                int[] exitCenter = this.state.board.tiles[startRow][this.state.board.boundsMaxX].getCenterOffset();
                stableUnit.queueWalkTo(exitCenter[0], exitCenter[1], 1);
                stableUnit.queueArrival();
                debugStage = 10016;
            }

            debugStage = 10017;
            this.state.scheduled.removeElementAt(m);
            break;
        }

        debugStage = 10018;
        // resetCursor forces a full map redraw.
        if (RanchState.isNightAt(prevDayIndex) != this.state.isNight() && this.state.isSeasonOver()) {
            resetCursor();
        }

        // Entity scans restart at 4:00 and at 12:00.
        if (prevHour < 4 && 4 <= this.state.getHour()) {
            this.state.restartScan(0);
        }
        if (prevHour < 12 && 12 <= this.state.getHour()) {
            this.state.restartScan(1);
        }

        debugStage = 10019;
        // Race start check, between 8 and 9 o'clock while no race is running (value 18). Value 20
        // is checked before value 19, and the first race that has reached its start time (2:00 for
        // mode 1 and 4:00 for mode 0, in its month) decides the outcome.
        if (this.state.vars.ints[18] == -1 && 8 <= prevHour && prevHour <= 9) {
            for (int slot = 0; slot < 2; slot++) {
                int raceId;
                if (slot == 0) {
                    raceId = this.state.vars.ints[20];
                }
                else {
                    raceId = this.state.vars.ints[19];
                }
                if (raceId != -1) {
                    RaceProgram entryRace = this.state.raceTable[raceId];
                    if (entryRace.mode == 1 && this.state.vars.ints[3] < 7200 || entryRace.mode == 0 && this.state.vars.ints[3] < 14400 || this.state.vars.ints[1] != entryRace.months[entryRace.currentIndex]) {
                        continue;
                    }

                    String title = entryRace.getTemplate().name;

                    this.state.vars.ints[21] = entryRace.index;

                    Vector validPairs = new Vector();
                    boolean removedHorse = false;
                    boolean removedJockey = false;
                    int index = 0;
                    // Pairs whose horse left the ranch or whose jockey is not available are
                    // cleared, and the reason is remembered.
                    while (index < this.state.slotPairs.length) {
                        int[] pair = this.state.slotPairs[index];
                        if (pair[0] != -1 && pair[1] != -1) {
                            Racehorse horse3 = (Racehorse) this.state.horses.elementAt(pair[0]);
                            Jockey jockey = this.state.jockeyTable[pair[1]];
                            boolean isAlive = horse3.state == 2;
                            boolean isValidJockey = jockey.hasFlag(8) || jockey.phase == 2;
                            if (isAlive && isValidJockey) {
                                validPairs.addElement(pair);
                            }
                            else {
                                pair[1] = -1;
                                pair[0] = -1;
                                if (!isAlive) {
                                    removedHorse = true;
                                }
                                if (!isValidJockey) {
                                    removedJockey = true;
                                }
                            }
                        }
                        index++;
                    }

                    this.state.slotPairs = new int[validPairs.size()][];
                    // The same array serves as slotPairs, raceEntries, entryTable and leaders.
                    this.state.raceEntries = this.state.entryTable = this.state.leaders = this.state.slotPairs;
                    for (int k = 0; k < this.state.slotPairs.length; k++) {
                        this.state.slotPairs[k] = (int[]) validPairs.elementAt(k);
                    }

                    if (this.state.slotPairs.length > 0) {
                        for (int k = 0; k < this.state.slotPairs.length; k++) {
                            if (this.state.slotPairs[k][0] != -1) {
                                int[][] entries = this.state.slotPairs;
                                // The horse waits for its jockey, and the jockey goes to his horse.
                                Unit horseUnit = this.state.getUnitFor((Racehorse) this.state.horses.elementAt(entries[k][0]));
                                if (horseUnit != null) horseUnit.pairedIndex = entries[k][1];
                                int[][] entriesAgain = this.state.slotPairs;
                                Unit jockeyUnit = this.state.findUnit(entriesAgain[k][1]);
                                if (jockeyUnit != null) jockeyUnit.pairedIndex = entriesAgain[k][0];
                            }
                        }
                        // With entries left, event 108 and the race day command start the race.
                        this.state.addEvent(108, entryRace.name, null);
                        Command raceCommand = new Command(Command.RACE_DAY);
                        raceCommand.race = entryRace;
                        pushCommand(raceCommand);
                        break;
                    }

                    // Otherwise the race is cancelled with a message naming the missing horse or
                    // the missing jockey, and its schedule is rebuilt.
                    if (removedHorse) {
                        entryRace.buildSchedule();
                        pushCommand(Command.text("登録した競走馬がいないので、出走取消になりました", null));
                        break;
                    }

                    if (removedJockey) {
                        entryRace.buildSchedule();
                        pushCommand(Command.text("登録した騎手がいないので、出走取消になりました", null));
                        break;
                    }
                    break;
                }
            }
        }
        debugStage = 10020;
    }

    // 不正理由IDをメッセージに変換する
    private static String rejectReason(int reason) {
        // canPlaceAt returns codes 1 to 4 and checkPlacement code 5. Code 0 and any unknown code
        // give an empty string.
        return reason == 1 ? "そこには建てられません"
                : reason == 2 ? "そこにはまだ建てられません"
                : reason == 3 ? "施設と重なっています"
                : reason == 4 ? "壁と重なっています"
                : reason == 5 ? "同じ場所に配置替えは出来ません"
                : reason == 6 ? "道路に面していません"
                : reason == 7 ? "橋は陸に接続して下さい"
                : reason == 8 ? "坂には建てられません"
                : reason == 9 ? "坂以外には建てられません" : "";
    }

    // 選択範囲内で指定種別のマスにかかる費用の合計を求める
    private int totalRefundOfType(int type) {
        // Sums demolishCost over the line's cells of this chip type that are inside the viewport.
        int total = 0;
        Vector coords = getHighlightedCells();
        for (int i = 0; i < coords.size(); i++) {
            int[] pos = (int[]) coords.elementAt(i);
            Tile tile = state.map.tiles[pos[1]][pos[0]];

            tile.getUnitType();
            if (tile != null && tile.getUnitTypeId() == type && state.map.isInViewport(tile.column, tile.row)) {
                total += tile.getUnitType().demolishCost;
            }
        }

        return total;
    }

    // 表示倍率を変更し、表示の中心を保つよう位置を調整する
    private void applyZoom(int zoom) {
        // Both bounds are recomputed on every call. The lower bound follows minZoomLevel and the
        // upper bound is fixed at 200.
        this.zoomBounds[0] = minZoomLevel();
        this.zoomBounds[1] = 200;
        int[] zoomBounds = this.zoomBounds;
        int clamped = RanchState.clamp(zoom, zoomBounds[0], zoomBounds[1]);
        if (clamped != zoomLevel) {
            int oldWidth = visibleMapWidth();
            int oldHeight = visibleMapHeight();
            zoomLevel = clamped;
            // The cursor is shifted by half the size change to keep the centre fixed. For example,
            // a width going from 100 to 140 moves viewOriginX by -20.
            setViewTopLeft(viewOriginX - (visibleMapWidth() - oldWidth) / 2, viewOriginY - (visibleMapHeight() - oldHeight) / 2);
            // The scale changed, so the whole map is drawn again.
            resetCursor();
        }
    }

    // 入力処理
    private boolean handleInput() {
        boolean shortOfFunds = false;

        // 前回からの経過時間を算出する
        long timeA = System.currentTimeMillis();
        // Frame time in ms, from 0 to 1000, which scrollView turns into a speed factor.
        dragTime = RanchState.clamp(timeA - lastTimeMillis, 0L, 1000L);
        lastTimeMillis = timeA;

        debugStage = 0x2774;
        if (mode == 0) {
            targetGraceFrames--;
            int x = state.playData.vars[4];
            int y = state.playData.vars[5];

            // When the cursor moved, units under it become the target. The box is 15 by 25 px, or
            // 21 by 31 for horses, placed centred above the unit's draw point.
            if (scrollView()) {
                // カーソルとの重なりで対象を探索する
                Unit found = null;
                for (int i = 0; i < state.units.size(); i++) {
                    Unit unit = (Unit) state.units.elementAt(i);
                    if (unit.isActive()) {
                        int[] boundsA = unit.drawCommands[0];
                        int boundsWidth = 15;
                        int boundsHeight = 25;
                        if (unit.unitKind == 1) {
                            boundsWidth = 21;
                            boundsHeight = 31;
                        }

                        // 指示当たり判定
                        int boundsLeft = boundsA[5] - unit.drawX - boundsWidth / 2;
                        int boundsTop = boundsA[6] - unit.drawScrollY - boundsHeight;
                        boolean hit = boundsLeft < x && x < boundsLeft + boundsWidth && boundsTop < y && y < boundsTop + boundsHeight;
                        if (hit && unit.isShown()) {
                            found = unit;
                            break;
                        }
                    }
                }

                if (found == null && pendingTarget != null) {
                    Tile cell = getCellAtCursor();
                    if (cell != null && cell.hasSpecialFlag()) {
                        pendingTarget = null;
                    }

                    // 猶予時間を超えた場合、対象を消す
                    if (targetGraceFrames <= 0) {
                        pendingTarget = null;
                    }
                } else if (found != null) {
                    pendingTarget = found;
                    targetGraceFrames = 6;
                }

                // Moving the cursor stops following.
                hasTarget = false;
            } else if (!hasTarget && cursorShowFrames > 0) {
                // カーソルとの重なりで対象を探索する
                Unit found = null;
                for (int i = 0; i < state.units.size(); i++) {
                    Unit unit = (Unit) state.units.elementAt(i);
                    if (unit.isActive() && unit.isShown()) {
                        // 指示当たり判定領域の算出
                        int boundsWidth = 15;
                        int boundsHeight = 25;
                        if (unit.unitKind == 1) {
                            boundsWidth = 21;
                            boundsHeight = 31;
                        }
                        int[] boundsA = unit.drawCommands[0];
                        int boundsLeft = boundsA[5] - unit.drawX - boundsWidth / 2;
                        int boundsTop = boundsA[6] - unit.drawScrollY - boundsHeight;

                        // 指示当たり判定
                        boolean hit = Geometry.contains(x, y, boundsLeft, boundsTop, boundsWidth, boundsHeight);
                        if (hit) {
                            found = unit;
                            break;
                        }
                    }
                }

                if (found != null) {
                    pendingTarget = found;
                    targetGraceFrames = 6;
                }
            }

            // Following keeps the view centred 10 px above the target's head.
            if (hasTarget) {
                if (pendingTarget != null) {
                    centerViewOn(pendingTarget.screenX, pendingTarget.smoothedY - Unit.getPriority() - 10);
                } else {
                    hasTarget = false;
                }
            }

            // Dispatch depends on unitKind: 0 pushes 32, 3 pushes 78, and 1 with a targetId opens the
            // two-way choice in mode 7. Otherwise 1 pushes 39 or 64 depending on whether the cell
            // is enabled. Any other unitKind pushes nothing, but still returns false.
            if (ui.isTapped(1048576)) {
                if (pendingTarget != null) {
                    if (hasTarget) {
                        // 対象ユニットの種別に応じてコマンドを変える
                        if (pendingTarget.unitKind == 0) {
                            Command command = new Command(Command.PERSON);
                            command.unit = pendingTarget;
                            pushCommand(command);
                            return false;
                        }
                        if (pendingTarget.unitKind == 3) {
                            Command command = new Command(Command.VISITOR);
                            command.unit = pendingTarget;
                            pushCommand(command);
                            return false;
                        }
                        if (pendingTarget.unitKind == 1 && pendingTarget.targetId != -1) {
                            setMode(7);
                            return false;
                        }
                        if (pendingTarget.unitKind == 1) {
                            if (pendingTarget.cell.registered) {
                                Command command = new Command(Command.HORSE);
                                command.cell = pendingTarget.cell;
                                pushCommand(command);
                                return false;
                            }
                            Command command = new Command(Command.HORSE_INFO);
                            command.cell = pendingTarget.cell;
                            pushCommand(command);
                        }
                        return false;
                    }
                    // A first tap on a target starts following it.
                    startTargeting(pendingTarget);
                    return false;
                }
                Tile cellA = getCellAtCursor();
                // Tapping a facility (flag 256): chip 61 with an occupant opens that person, chip
                // 64 opens a list of every chip 64 facility with the tapped one selected, and any
                // other opens the facility itself.
                if (cellA != null && cellA.hasFlags(256)) {
                    app.map.MapObject tappedGroup = cellA.getGroup();
                    if (tappedGroup != null && tappedGroup.occupants != null && tappedGroup.occupants.length > 0 && tappedGroup.occupants[0] != null && cellA.getUnitTypeId() == 61) {
                        Command command = new Command(Command.PERSON);
                        command.shownPerson = tappedGroup.occupants[0].getPerson();
                        return pushCommand(command);
                    }
                    if (cellA.getUnitTypeId() == 64) {
                        // 同種の施設を一覧にして、選択中の施設の位置を記録する
                        Command command = new Command(Command.FACILITY);
                        command.tile = cellA;
                        Vector anchors = new Vector();
                        for (int i = 0; i < state.map.objectsByType[64].size(); i++) {
                            app.map.MapObject group = (app.map.MapObject) state.map.objectsByType[64].elementAt(i);
                            anchors.addElement(group.anchor);
                            if (tappedGroup == group) {
                                command.index = anchors.size() - 1;
                            }
                        }
                        command.tiles = new Tile[anchors.size()];
                        for (int i = 0; i < anchors.size(); i++) {
                            command.tiles[i] = (Tile) anchors.elementAt(i);
                        }
                        return pushCommand(command);
                    }
                    Command command = new Command(Command.FACILITY);
                    command.tile = cellA;
                    return pushCommand(command);
                }
            }
        } else if (mode == 1) {
            scrollView();

            Tile cellA = getCellAtCursor();
            // The placement blink stops once the cursor leaves the cell of the last placement.
            if (cellA == null || blinkTimer > 0 && (cellA.column != lastTapColumn || cellA.row != lastTapRow)) {
                blinkTimer = 0;
            }

            if (ui.isTapped(1048576) && cellA != null) {
                MapChip buildChip = state.types[buildType];
                if (!occupied[cellA.row][cellA.column]) {
                    // An unplaceable cell shows its reason and places nothing.
                    return pushCommand(Command.message(rejectReason(costGrid[cellA.row][cellA.column])));
                }
                if (buildChip.buildPrice > state.playData.funds[0]) {
                    // 必要な金額がない場合、エラー表示
                    return pushCommand(Command.message(Strings.get("資金が足りません")));
                }

                // 搭乗ユニットを引き継ぐため記憶する
                app.map.MapObject group = null;
                Unit[] array = null;
                // Chips with attribute 262144 built over a cell with flag 262144 keep that cell's
                // occupants.
                if (buildChip.hasAttr(262144) && cellA.hasFlags(262144)) {
                    group = cellA.getGroup();
                    if (group != null) {
                        array = new Unit[group.occupants.length];
                        System.arraycopy(group.occupants, 0, array, 0, array.length);
                    }
                }

                // 金額を消費して設置する
                state.clearHover();
                state.spend(buildChip.buildPrice, 1);
                state.playSound(15);
                int sx = buildChip.getOffsetX(buildRotation);
                int sy = buildChip.getOffsetY(buildRotation);
                // Over the footprint, existing ground with flag 4, and path chip 65 under a
                // rotation that is wanted without flags, is kept beneath the new chip
                // (insertOrder) unless it is already first.
                for (int i = 0; i < sy; i++) {
                    for (int j = 0; j < sx; j++) {
                        int x = cellA.column - j;
                        int y = cellA.row - i;
                        Tile cellB = state.map.tiles[y][x];

                        if (cellB.hasFlags(4)) {
                            if (!cellB.isFirstOrder(cellB.getUnitTypeId())) {
                                cellB.insertOrder(cellB.getUnitTypeId(), cellB.getLevel());
                            }
                        } else if (cellB.getUnitTypeId() == 65 && buildChip.isWanted(buildRotation) && buildChip.getFlags(buildRotation) == 0) {
                            if (!cellB.isFirstOrder(cellB.getUnitTypeId())) {
                                cellB.insertOrder(cellB.getUnitTypeId(), cellB.getLevel());
                            }
                        }
                    }
                }

                // 残数を1減らす
                if (buildChip.hasAttr(512)) {
                    // A counted chip loses one use, not going below 0.
                    state.types[buildType].turn = RanchState.max(state.types[buildType].turn - 1, 0);
                }

                Tile cellC = state.map.placeTile(buildType, cellA.column, cellA.row, false, buildRotation);
                resetCursor();

                // 搭乗ユニットを引き継ぐ
                if (array != null) {
                    group = cellC.getGroup();
                    group.occupants = new Unit[array.length];
                    for (int i = 0; i < array.length; i++) {
                        group.occupants[i] = array[i];
                        if (array[i] != null) {
                            array[i].housing = group;
                        }
                    }
                }

                // 残数が尽きた場合、通常状態に戻す
                if (state.types[buildType].hasAttr(512) && state.types[buildType].turn <= 0) {
                    state.clearHover();
                    setMode(0);
                } else {
                    selectBuildType(buildType, false, null, buildRotation);
                }

                // 現在位置を記憶する
                lastTapColumn = cellA.column;
                lastTapRow = cellA.row;
                blinkTimer = 40;

                clearSelectionFlag();
            } else if (RanchState.isKeyPressed(2)) {
                state.clearHover();
                setMode(0);
            } else if (RanchState.isKeyPressed(9)) {
                // Key 9 rotates the facility.
                animating = true;
                cycleRotation();
            }
        } else if (mode == 3) {

            scrollView();

            if (ui.isTapped(1048576)) {
                if (selectedX != -1) {
                    // 費用を計算し、足りない場合はエラーメッセージ
                    int total = totalRefundOfType(demolishType);
                    if (total > 0 && total > state.playData.funds[0]) {
                        shortOfFunds = true;
                    } else {
                        state.spend(total, 1);
                        state.playSound(16);

                        Vector coords = getHighlightedCells();
                        for (int i = 0; i < coords.size(); i++) {
                            int[] pos = (int[]) coords.elementAt(i);
                            Tile tile = state.map.tiles[pos[1]][pos[0]];

                            if (state.map.isInViewport(tile.column, tile.row)) {
                                if (tile.getUnitType().typeId == demolishType) {
                                    state.map.removeTile(tile);
                                } else if (tile.isPathClear() && tile.getShapeBits() == 0 && tile.unitId == demolishType) {
                                    tile.removeFirstOrder();
                                    tile.applyNeighborEffects();
                                    state.map.refreshArea(tile.column, tile.row, 1, 1);
                                    tile.refreshNeighbors();
                                }
                            }
                        }
                        state.map.syncDisplay();

                        resetCursor();

                        // startDemolish rebuilds the grids and clears the line start.
                        startDemolish();
                        clearSelectionFlag();
                    }
                } else {
                    Tile cellA = getCellAtCursor();
                    if (cellA != null && occupied[cellA.row][cellA.column]) {
                        // A facility with flag 1024 starts a line of its type. Any other removable
                        // facility is removed at once for its demolishCost.
                        if (cellA.hasFlags(1024)) {
                            demolishType = cellA.getUnitTypeId();

                            selectedX = cellA.column;
                            selectedY = cellA.row;
                        } else {
                            MapChip removedChip = cellA.getUnitType();
                            cellA.getLevel();

                            if (removedChip.demolishCost > 0 && !state.canAfford(removedChip.demolishCost)) {
                                shortOfFunds = true;
                            }

                            if (!shortOfFunds) {
                                state.spend(removedChip.demolishCost, 1);

                                // 残数を戻す
                                if (cellA.hasFlags(512)) {
                                    int removedTypeId = cellA.getUnitTypeId();
                                    state.types[removedTypeId].turn++;
                                }

                                state.playSound(16);
                                state.map.removeTile(cellA, true);
                                resetCursor();

                                startDemolish();
                            }
                        }
                    }
                }

                // コスト不足のエラー表示
                if (shortOfFunds) {
                    return pushCommand(Command.message(Strings.get("資金が足りません")));
                }
            } else if (RanchState.isKeyPressed(2)) {
                resetCursor();

                state.clearHover();
                setMode(0);
            }
        } else if (mode == 2) {

            scrollView();

            Tile cellA = getCellAtCursor();
            if (ui.isTapped(1048576)) {
                // The first tap sets the line start, and the second pays for the line and builds
                // it.
                if (selectedX == -1) {
                    if (cellA != null) {
                        selectedX = cellA.column;
                        selectedY = cellA.row;
                        refreshSoftKeys();
                    }
                } else {
                    MapChip buildChip = state.types[buildType];

                    int cost = countMatchingCells();
                    if (cost > state.playData.funds[0]) {
                        // 必要な金額がない場合、エラー表示
                        return pushCommand(Command.message(Strings.get("資金が足りません")));
                    }
                    state.playSound(15);
                    state.spend(cost, 1);

                    Vector coords = getHighlightedCells();
                    for (int i = 0; i < coords.size(); i++) {
                        int[] pos = (int[]) coords.elementAt(i);
                        Tile cellB = state.map.tiles[pos[1]][pos[0]];
                        cellB.getUnitType();

                        if (state.map.isInViewport(cellB.column, cellB.row)) {
                            // Free cells get the chip with the old one kept beneath. For path chip
                            // 65 on clear flat tiles, any old path is replaced and the new path
                            // takes its direction from its neighbours.
                            if (isWalkable(state.types[buildType].typeId, cellB.column, cellB.row)) {
                                if (cellB.getUnitTypeId() != -1) {
                                    cellB.insertOrder(cellB.getUnitTypeId(), cellB.getLevel());
                                }

                                state.map.placeTile(buildType, pos[0], pos[1], false);
                            } else if (buildChip.typeId == 65 && cellB.isPathClear() && cellB.getShapeBits() == 0) {
                                if (cellB.unitId == 65) {
                                    cellB.removeFirstOrder();
                                }

                                int floorDirection = state.map.resolveDirection(cellB.column, cellB.row, 65);

                                cellB.insertOrder(65, floorDirection);
                                cellB.applyNeighborEffects();
                                state.map.refreshArea(cellB.column, cellB.row, 1, 1);
                                cellB.refreshNeighbors();
                            }
                        }
                    }

                    state.map.syncDisplay();

                    resetCursor();

                    // The grids are rebuilt for the next line.
                    selectBuildType(buildType, false, null, buildRotation);
                    clearSelectionFlag();
                }
            } else if (RanchState.isKeyPressed(2)) {
                resetCursor();

                state.clearHover();
                setMode(0);
            } else if (RanchState.isKeyPressed(9)) {
                cycleRotation();
            } else if (RanchState.isKeyPressed(16)) {
                // 選択位置の解除
                state.clearHover();
                selectedX = -1;
                selectedY = -1;
            }
        } else if (mode == 4) {
            debugStage = 0x27D8;

            scrollView();
            debugStage = 0x27D9;

            Tile cellA = getCellAtCursor();
            if (ui.isTapped(1048576) && cellA != null) {
                debugStage = 0x27DA;
                // With a facility picked, a tap on an allowed cell either turns it in place or
                // moves it.
                if (buildType != -1) {
                    if (occupied[cellA.row][cellA.column]) {
                        MapChip buildChip = state.types[buildType];
                        Tile cellB = state.map.tiles[leaderRow][leaderColumn];
                        MapChip movedChip = cellB.getUnitType();
                        app.map.MapObject group = cellB.getGroup();

                        // 搭乗ユニットとその状態を記憶する
                        Unit[] array = new Unit[movedChip.pointCount];
                        int[] savedActions = new int[movedChip.pointCount];
                        GeometryUtils.fill(savedActions, -1);
                        if (group != null && group.occupants != null) {
                            for (int i = 0; i < array.length; i++) {
                                array[i] = group.occupants[i];
                                if (array[i] != null) {
                                    savedActions[i] = array[i].action;
                                }
                            }
                        }

                        if (cellA.column == leaderColumn && cellA.row == leaderRow) {
                            // The same cell with the same rotation just leaves the facility as it
                            // was.
                            if (cellA.getLevel() == buildRotation) {
                                startRelocate((Tile) null);
                            } else {
                                state.map.autoRefresh = false;
                                state.map.removeTile(cellA, true);
                                state.map.autoRefresh = true;

                                for (int i = 0; i < buildChip.height; i++) {
                                    for (int j = 0; j < buildChip.width; j++) {
                                        int x = cellA.column - j;
                                        int y = cellA.row - i;
                                        Tile cellC = state.map.tiles[y][x];

                                        if (cellC.hasFlags(4) && !cellC.isFirstOrder(cellC.getUnitTypeId())) {
                                            cellC.insertOrder(cellC.getUnitTypeId(), cellC.getLevel());
                                        }
                                    }
                                }

                                Tile cellD = state.map.placeTile(buildChip.typeId, cellA.column, cellA.row, true, buildRotation);
                                group = cellD.getGroup();
                                movedChip = cellD.getUnitType();

                                movedChip.turnCounter--;

                                // 搭乗ユニットを引き継ぐ
                                if (movedChip.hasAttr(262144)) {
                                    group.occupants = new Unit[array.length];
                                    for (int i = 0; i < array.length; i++) {
                                        group.occupants[i] = array[i];
                                        if (group.occupants[i] != null) {
                                            group.occupants[i].housing = group;

                                            if (savedActions[i] == 6 || savedActions[i] == 7) {
                                                array[i].setAction(savedActions[i]);
                                            }
                                        }
                                    }
                                }

                                if (group != null) {
                                    // app.map.MapObject state and timer are reset to -1 only when rotating in
                                    // place.
                                    group.state = -1;
                                    group.timer = -1;
                                }

                                startRelocate((Tile) null);
                            }
                        } else {
                            // Moving removes the old facility, charges 5000 and places it at the
                            // cursor.
                            state.map.removeTile(cellB, true);

                            state.playSound(15);
                            state.spend(5000, 1);

                            for (int i = 0; i < buildChip.height; i++) {
                                for (int j = 0; j < buildChip.width; j++) {
                                    int x = cellA.column - j;
                                    int y = cellA.row - i;
                                    Tile cellC = state.map.tiles[y][x];

                                    if (cellC.hasFlags(4) && !cellC.isFirstOrder(cellC.getUnitTypeId())) {
                                        cellC.insertOrder(cellC.getUnitTypeId(), cellC.getLevel());
                                    }
                                }
                            }

                            Tile cellD = state.map.placeTile(buildChip.typeId, cellA.column, cellA.row, false, buildRotation);
                            resetCursor();
                            group = cellD.getGroup();
                            movedChip = cellD.getUnitType();

                            movedChip.turnCounter--;

                            // 搭乗ユニットを引き継ぐ
                            if (movedChip.hasAttr(262144)) {
                                group.occupants = new Unit[array.length];
                                for (int i = 0; i < array.length; i++) {
                                    group.occupants[i] = array[i];
                                    if (group.occupants[i] != null) {
                                        group.occupants[i].housing = group;

                                        if (savedActions[i] == 6 || savedActions[i] == 7) {
                                            array[i].setAction(savedActions[i]);
                                        }
                                    }
                                }
                            }

                            startRelocate((Tile) null);

                            blinkTimer = 40;

                            clearSelectionFlag();
                        }
                    }
                } else {
                    // Picking phase: a movable facility is chosen when 5000 is available.
                    if (occupied[cellA.row][cellA.column]) {
                        if (5000L > state.playData.funds[0]) {
                            // 必要な金額がない場合、エラー表示
                            return pushCommand(Command.message(Strings.get("資金が足りません")));
                        }
                        startRelocate(cellA);
                    }
                }
                debugStage = 0x27DB;
            } else if (RanchState.isKeyPressed(2)) {
                state.clearHover();
                setMode(0);
            } else if (RanchState.isKeyPressed(9) && buildType != -1) {
                animating = true;
                cycleRotation();
            }
            debugStage = 0x27DC;
        } else if (mode == 7) {
            if (ui.isHeld(65536) || ui.isHeld(131072)) {
                // Left and right keys toggle the choice between 0 and 1. For example, 0 becomes (0
                // - 1 + 2) % 2 = 1.
                state.playData.vars[70] = (state.playData.vars[70] - 1 + 2) % 2;
            } else if (ui.isHeld(262144) || ui.isHeld(524288)) {
                state.playData.vars[70] = (state.playData.vars[70] + 1 + 2) % 2;
            }
            if (ui.isTapped(1048576)) {
                // Panel 0 opens the person and panel 1 the horse info, then mode 0 returns.
                Command command;
                if (state.playData.vars[70] == 0) {
                    command = new Command(Command.PERSON);
                    command.unit = state.findUnit(pendingTarget.targetId);
                } else {
                    command = new Command(Command.HORSE_INFO);
                    command.cell = pendingTarget.cell;
                }

                pushCommand(command);

                setMode(0);
            } else if (RanchState.isKeyPressed(2)) {
                setMode(0);
            }
        }
        debugStage = 0x27DD;

        // The soft keys follow the current mode and selection on every call.
        refreshSoftKeys();

        debugStage = 0x27DE;

        return true;
    }

    // 配置パターンを次に切り替えて設置可能範囲を再計算する
    private void cycleRotation() {
        MapChip enemy = state.types[buildType];
        // The current pattern is found by its value in column 1, and the next one is taken with
        // wrap-around. If no entry matches, buildRotation is left unchanged.
        for (int i = 0; i < enemy.dirs.length; i++) {
            if (enemy.dirs[i][1] == buildRotation) {
                buildRotation = enemy.dirs[(i + 1) % enemy.dirs.length][1];
                break;
            }
        }

        // While relocating, the moved facility's own cells stay free for the new rotation.
        if (mode == 4 && buildType != -1) {
            computeReach(state.map.tiles[leaderRow][leaderColumn]);
        } else {
            computeReach((Tile) null);
        }

        animFrameA = 0;
    }

    /**
     * Redraws the status bar (year, month, clock, season icon and money)
     * when any of the shown values changed or the season icon is sliding.
     */
    private void drawStatusBar() {
        int seconds = state.getTimeOfDay();
        // Minutes into the day, rounded down to 30. For example, 8:47 (31620 s) gives 510, shown
        // as 8:30.
        int minutes = seconds / 60 / 30 * 30;
        int[] ints = state.vars.ints;
        long[] longs = state.vars.longs;
        int seasonIcon;
        if (state.useAltSeasonIcon()) {
            seasonIcon = 4;
        } else {
            seasonIcon = RanchState.seasonOf(ints[1]);
        }
        // The bar is redrawn only when a shown value changed or the season icon is sliding.
        if (!(drawnYear == ints[0] && drawnMonth == ints[1] && drawnTime == minutes && drawnMoney == longs[0]
                && seasonTransition == Integer.MAX_VALUE && drawnSeason == seasonIcon)) {
            p g = GraphicsPool.openGraphics(state.statusBarImage);
            g.h();
            state.uiSprites.a(g, 0.0F, 0.0F, 4, 0);
            state.uiSprites.a(g, 24.0F, 0.0F, 4, 1);
            state.uiSprites.a(g, 133.0F, 0.0F, 4, 2);
            int stripWidth = Pointer.getScreenWidth() - 148 - 2;
            RanchState.drawStretched(g, 148, 0, state.uiSprites.b[4], 3, stripWidth, -1);
            state.uiSprites.a(g, stripWidth + 148, 0.0F, 4, 4);
            // The year is shifted 5 px when it has three digits, in the second of the two layouts.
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
            // In that layout, hour 0 is shown as 12.
            int shownHour = !kairo.android.i.h.a() && hour == 0 ? 12 : hour;
            int minute = minutes % 60;
            String pad = minute < 10 ? "0" : "";
            state.drawNumber(g, 22, "", shownHour, "", 116.0F, 11.0F, 0, 4);
            state.drawNumber(g, 22, pad, minute, "", 137.0F, 11.0F, 0, 4);
            state.digitSprites.a(g, 117.0F, 11.0F, 22, 10);
            drawnTime = minutes;
            // With no slide, the current season icon is drawn and remembered.
            if (seasonTransition == Integer.MAX_VALUE) {
                int season = RanchState.seasonOf(state.vars.ints[1]);
                int icon = state.useAltSeasonIcon() ? 4 : season;
                state.uiSprites.a(g, 0.0F, 0.0F, 44, icon);
                drawnSeason = seasonIcon;
            } else {
                // Slide the old season icon out and the new one in.
                if (state.useAltSeasonIcon()) {
                    seasonIcons[0] = 4;
                    seasonIcons[1] = RanchState.seasonOf(state.vars.ints[1]);
                } else {
                    seasonIcons[0] = RanchState.seasonOf(state.vars.ints[1]);
                    seasonIcons[1] = 4;
                }
                g.a(1.0F, 2.0F, 22.0F, 19.0F);
                // The slide runs over 15 frames. drawnSeason -1 keeps the bar redrawing until it
                // ends.
                seasonTransition++;
                int offset = kairo.android.c.a_2.a(0, 24, 15, seasonTransition, 50);
                state.uiSprites.a(g, 0.0F, offset - 24, 44, seasonIcons[0]);
                state.uiSprites.a(g, 0.0F, offset, 44, seasonIcons[1]);
                if (seasonTransition >= 15) {
                    seasonTransition = Integer.MAX_VALUE;
                }
                g.c();
                drawnSeason = -1;
            }
            // Negative money is drawn in red.
            if (state.vars.longs[0] >= 0L) {
                g.a(p.a(0, 0, 0));
            } else {
                g.a(p.a(255, 0, 0));
            }
            g.a(formatMoney(state.vars.longs[0]), Pointer.getScreenWidth() - 9, 6.0F, 4);
            drawnMoney = state.vars.longs[0];
            GraphicsPool.closeGraphics(g);
        }
    }

    /**
     * Shifts the map buffer by the camera movement since the last call and fills
     * the newly exposed strips. Returns those strips, or null if the camera did not move.
     */
    private int[][] scrollMapBuffer() {
        int[][] rects;
        if (lastScrollX == viewOriginX && lastScrollY == viewOriginY) {
            rects = null;
        } else {
            p g = GraphicsPool.openGraphics(RanchState.overlayBuffer);
            int savedWidth = GameScreen.viewWidth;
            int savedHeight = viewHeight;
            try {
                GameScreen.viewWidth = visibleMapWidth();
                viewHeight = visibleMapHeight();
                boolean transparent = state.vars.ints[10] == 1;
                // The returned array is the dirtyRects field, so it stays valid only until the
                // next call.
                rects = dirtyRects;
                int color = COLOR_GREEN;
                if (transparent) {
                    color = MAGENTA;
                }
                // After resetCursor the whole view counts as exposed.
                if (lastScrollX == Integer.MAX_VALUE) {
                    rects[0][0] = GameScreen.viewLeft;
                    rects[0][1] = GameScreen.baseY;
                    rects[0][2] = GameScreen.viewWidth;
                    rects[0][3] = viewHeight;
                    if (transparent) {
                        RanchState.overlayBuffer.clear(0, 0, 0);
                    } else {
                        g.a(color);
                        g.g(GameScreen.viewLeft, GameScreen.baseY, GameScreen.viewWidth, viewHeight);
                    }
                } else {
                    // A positive difference means the camera moved left or up. Example: with a 240
                    // px view and viewOriginX going from 100 to 110, camDiffX is -10. The kept 230 px
                    // start at left 10 and shift by -10, and the strip from x 230 to 240 is
                    // filled.
                    int camDiffX = lastScrollX - viewOriginX;
                    int camDiffY = lastScrollY - viewOriginY;
                    int absX = Math.abs(camDiffX);
                    int absY = Math.abs(camDiffY);
                    int left = GameScreen.viewLeft;
                    int top = GameScreen.baseY;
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
                    // A move larger than the view leaves nothing to keep.
                    if (keptWidth >= 0 && keptHeight >= 0) {
                        if (camDiffX != 0 || camDiffY != 0) {
                            g.a(left, top, keptWidth, keptHeight, camDiffX, camDiffY);
                        }
                        if (camDiffX < 0) {
                            rects[0][0] = GameScreen.viewWidth - absX;
                            rects[0][1] = GameScreen.baseY;
                            rects[0][2] = absX;
                            rects[0][3] = viewHeight;
                            count = 1;
                        } else if (camDiffX > 0) {
                            rects[0][0] = 0;
                            rects[0][1] = GameScreen.baseY;
                            rects[0][2] = absX;
                            rects[0][3] = viewHeight;
                            count = 1;
                        } else {
                            count = 0;
                        }
                        if (camDiffY < 0) {
                            rects[count][0] = GameScreen.viewLeft;
                            rects[count][1] = GameScreen.baseY + viewHeight - absY;
                            rects[count][2] = GameScreen.viewWidth;
                            rects[count][3] = absY;
                            count++;
                        } else if (camDiffY > 0) {
                            rects[count][0] = GameScreen.viewLeft;
                            rects[count][1] = GameScreen.baseY;
                            rects[count][2] = GameScreen.viewWidth;
                            rects[count][3] = absY;
                            count++;
                        }
                    } else {
                        // Moved farther than the view: everything is exposed.
                        rects[0][0] = GameScreen.viewLeft;
                        rects[0][1] = GameScreen.baseY;
                        rects[0][2] = GameScreen.viewWidth;
                        rects[0][3] = viewHeight;
                        count = 1;
                    }
                    if (!transparent) {
                        g.a(color);
                        for (int i = 0; i < count; i++) {
                            g.g(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
                        }
                    }
                }
                // The next call measures the movement from here.
                lastScrollX = viewOriginX;
                lastScrollY = viewOriginY;
            } finally {
                GraphicsPool.closeGraphics(g);
                GameScreen.viewWidth = savedWidth;
                viewHeight = savedHeight;
            }
        }
        return rects;
    }

    private void refreshSoftKeys() {
        showModeSoftKeys(mode);
    }

    /**
     * Scrolls from held direction keys, touches near the view edges or leftover
     * swipe momentum. Speed grows with zoom and the time a key is held.
     * Returns whether the cursor position changed.
     */
    private boolean scrollView() {
        // Speed factor from the frame time: 50 ms gives 1, 75 ms gives 1.5, and the value stays
        // between 1 and 2.
        zoom = RanchState.clamp(dragTime / 50.0F, 1.0F, 2.0F);
        // deltaY starts as the straight scroll speed
        int deltaY;
        int diagonalSpeed;
        // Three speed tiers by hold time. At factor 1 the speeds are 3, 6 and then 12, changing
        // after 3 and 20 frames, with diagonal speeds of 4, 8 and 10.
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

        boolean up = GraphicsPool.isKeyHeld(131072);
        boolean down = GraphicsPool.isKeyHeld(524288);
        boolean left = GraphicsPool.isKeyHeld(65536);
        boolean right = GraphicsPool.isKeyHeld(262144);
        boolean edgePan = false;

        // Without keys, in modes 1 to 4, a held touch within 24 px of an edge pans the view, as
        // long as the press landed on the cursor and no tap pan is running.
        if (!up && !down && !left && !right
                && (mode == 1 || mode == 2 || mode == 3 || mode == 4)
                && Pointer.isTouchHeld(17) && !dirty && canScroll) {
            int touchX = Pointer.x;
            int touchY = Pointer.y;
            int width = GameScreen.viewWidth;
            int height = viewHeight - 22;
            if (touchY < baseY + 24) {
                up = true;
            }
            if (touchX > width + GameScreen.viewLeft - 24) {
                right = true;
            }
            if (touchY > baseY + height - 24) {
                down = true;
            }
            if (touchX < GameScreen.viewLeft + 24) {
                left = true;
            }
            edgePan = up || right || down || left;
        }

        int deltaX;
        // Diagonals move half as far vertically, matching the 2:1 shape of the tiles.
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
            // Momentum shrinks by 1.75 each frame and whole pixels are taken from the remainder.
            // For example, 7 gives 4, 2.29, 1.31, 0.75, 0.43 and then stops.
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
                // Outside modes 1 to 4, momentum moves the camera (viewOriginX/viewOriginY); inside them,
                // it moves the cursor pixel in ints[4]/ints[5].
                if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                    setViewTopLeft(stepX + viewOriginX, stepY + viewOriginY);
                } else {
                    centerViewOn(stepX + state.vars.ints[4], stepY + state.vars.ints[5]);
                }
                // cursorShowFrames restarts at 40 when momentum stops. In modes 0, 5 and 8 it stays 0
                // while momentum runs.
                if (swipe.a == 0.0F && swipe.c == 0.0F) {
                    cursorShowFrames = 40;
                } else if (mode == 0 || mode == 5 || mode == 8) {
                    cursorShowFrames = 0;
                }
                // Returns true on every momentum frame, even when the position did not change, and
                // skips the cursorShowFrames update below.
                return true;
            }
        } else {
            holdFrames++;
            // Edge panning moves the cursor point and the camera by the same step, each clamped to
            // the map.
            if (edgePan) {
                TileMap map = state.tileMap;
                int mapRight = map.viewX + map.viewWidth;
                int mapBottom = map.viewY + map.viewHeight;
                state.vars.ints[4] = RanchState.clamp(state.vars.ints[4] + deltaX, map.viewX, mapRight - 6);
                state.vars.ints[5] = RanchState.clamp(state.vars.ints[5] + deltaY, map.viewY, mapBottom - 6);
                viewOriginX = RanchState.clamp(deltaX + viewOriginX, map.viewX, mapRight - visibleMapWidth());
                // Y is bounded with max and then min, so on a map shorter than the visible height
                // the bottom bound wins and viewOriginY can go above map.viewY.
                viewOriginY = RanchState.max(viewOriginY + deltaY, map.viewY);
                viewOriginY = RanchState.min(viewOriginY, mapBottom - visibleMapHeight());
            } else {
                // After a touch moved the cursor, keys continue from the view centre.
                if (needsRecenter) {
                    state.vars.ints[4] = viewOriginX + visibleMapWidth() / 2;
                    state.vars.ints[5] = viewOriginY + visibleMapHeight() / 2;
                    needsRecenter = false;
                }
                centerViewOn(deltaX + state.vars.ints[4], deltaY + state.vars.ints[5]);
            }
            // Any key scroll stops the momentum.
            swipe.b(0.0F, 0.0F, 0.0F);
        }
        boolean changed;
        if (oldX == state.vars.ints[4] && oldY == state.vars.ints[5]) {
            changed = false;
        } else {
            changed = true;
        }
        if (changed) {
            cursorShowFrames = 40;
        } else {
            cursorShowFrames = RanchState.max(cursorShowFrames - 1, 0);
        }
        return changed;
    }

    /**
     * Returns the tile under the cursor, or null when the cursor lies outside the map.
     */
    private Tile getCellAtCursor() {
        int[] c = getCursorCell();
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
        // Ground cell under the cursor pixel.
        int wy = TileMap.identity(py);
        int[] groundCell = state.tileMap.getTileIndex(px, wy);
        int adjustedX = groundCell[0];
        int adjustedY = groundCell[1];
        int[][] neighborOffsets = this.neighborOffsets;
        for (int i = 0; i < neighborOffsets.length; i++) {
            int nx = neighborOffsets[i][0] + adjustedX;
            int ny = neighborOffsets[i][1] + adjustedY;
            if (!state.tileMap.isInBounds(nx, ny)) continue;
            // The neighbour's height raises the lookup point. If the point then falls in another
            // cell, that raised cell covers the cursor and wins. Neighbours are tried in order,
            // diagonal first.
            int[] raisedCell = state.tileMap.getTileIndex(px, heightOf(state.tileMap.tiles[ny][nx]) + wy);
            if (raisedCell[0] != adjustedX || raisedCell[1] != adjustedY) {
                adjustedX = raisedCell[0];
                adjustedY = raisedCell[1];
                break;
            }
        }
        cursorCell[0] = adjustedX;
        cursorCell[1] = adjustedY;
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
        // selectedX of -1 means no start is set, and the result is empty.
        if (selectedX != -1) {
            int x0 = RanchState.minOf(selectedX, cell[0]);
            int y0 = RanchState.minOf(selectedY, cell[1]);
            int x1 = RanchState.maxOf(selectedX, cell[0]);
            int y1 = RanchState.maxOf(selectedY, cell[1]);
            int y;
            int endY;
            int dir;
            int endX;
            int startX;
            // The longer span picks the line direction: a row along selectedY (direction 4) or a
            // column along selectedX (direction 0). For example, start (2, 5) and cursor (7, 6)
            // give row 5, columns 2 to 7. A tie gives a column.
            if (x1 - x0 > y1 - y0) {
                endY = y = selectedY;
                dir = 4;
                endX = x1;
                startX = x0;
            } else {
                startX = endX = selectedX;
                endY = y1;
                y = y0;
                dir = 0;
            }
            for (; y <= endY; y++) {
                for (int x = startX; x <= endX; x++) {
                    // Off-map cells are skipped, and every tile that holds a chip is added, as
                    // {column, row, dir}.
                    if (x >= 0 && x < state.tileMap.getWidth() && y >= 0 && y < state.tileMap.getHeight()) {
                        Tile n0 = state.tileMap.tiles[y][x];
                        if (n0.getUnitType() != null) {
                            highlightedCells.addElement(new int[] { n0.column, n0.row, dir });
                        }
                    }
                }
            }
        }
        return highlightedCells;
    }

    private int countMatchingCells() {
        Vector cellsToCount = getHighlightedCells();
        // buildType must be a valid index into state.enemies; -1 would throw here.
        MapChip hovered = state.enemies[buildType];
        int totalHoveredTiles = 0;
        for (int i = 0; i < cellsToCount.size(); i++) {
            int[] highlightedCell = (int[]) cellsToCount.elementAt(i);
            Tile n2 = state.tileMap.tiles[highlightedCell[1]][highlightedCell[0]];
            n2.getUnitType();
            // Each qualifying cell adds the chip's build price (buildPrice) once, so the total is
            // the price times the number of qualifying cells.
            if (state.tileMap.isInBounds(n2.column, n2.row) && isWalkable(hovered.kind, n2.column, n2.row)
                    || hovered.kind == 65 && n2.isPathClear() && n2.getShapeBits() == 0 && n2.unitId != 65) {
                totalHoveredTiles += state.enemies[buildType].buildPrice;
            }
        }
        return totalHoveredTiles;
    }

    private void clearSelectionFlag() {
        // Mode 3 keeps the mark, and an buildType of -1 means nothing is marked.
        if (mode != 3 && buildType != -1 && state.enemies[buildType].changed) {
            state.enemies[buildType].changed = false;
        }
    }

    @Override
    public final int getParam(int x, int y) {
        // Delegates to the base screen.
        return super.getParam(x, y);
    }

    /** Starts targeting with the given unit and keeps the cursor position as anchor. */
    public final void startTargeting(Unit unit) {
        // The pan starts from the current cursor point. hasTarget is set after setMode, so
        // following begins at once.
        pendingTarget = unit;
        focusUnit = unit;
        focusCell = null;
        panStep = 0;
        anchorX = state.vars.ints[4];
        anchorY = state.vars.ints[5];
        setMode(5);
        hasTarget = true;
    }

    @Override
    public final void paint(Graphics g) {
        super.paint(g);
        // Screen sizes of the view, unzoomed.
        viewWidth = Pointer.getScreenWidth() - viewLeft;
        viewHeight = Pointer.getScreenHeight() - baseY;
        paintStage = 2;
        paintStep = 0;
        // Zoom is kept within minZoomLevel() to 240, and applyZoom runs only when it was out of
        // range.
        int z = RanchState.clamp(zoomLevel, minZoomLevel(), 240);
        if (z != zoomLevel) {
            applyZoom(z);
        }
        try {
            // drawScene does all the drawing.
            drawScene(g);
        } catch (Exception e3) {
            throw e3;
        }
        paintStage = -1;
    }

    @Override
    public final boolean init() throws IOException {
        super.init();
        // The first load finishes entities that were left done and clears the entity and effect
        // queues (when value 30 is 1), then restores the view around the saved cursor point.
        if (!initialized) {
            if (state.vars.ints[30] == 1) {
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
            state.mapSprites = null;
            if (command == null) {
                command = new Command(2, 5, 25);
            }
            centerViewOn(state.vars.ints[4], state.vars.ints[5]);
            frame = 0;
            secondaryFrame = 0;
            state.effectQueue.removeAllElements();
            TileMap.clearStatics();
            initialized = true;
        }
        // No season slide is running after a load.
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
        // Variants whose name starts with "P" reload the character sprite sets.
        if (state.variantName.startsWith("P")) {
            if (state.characterSprites[0] != null) {
                state.characterSprites[0].a();
            }
            state.characterSprites[0] = null;
            if (state.characterSprites[1] != null) {
                state.characterSprites[1].a();
            }
            state.characterSprites[1] = null;
            RanchState.freeMemory();
            kairo.android.i.g_2 spriteStream = null;
            try {
                final byte[] spriteData = kairo.android.d.e_2.a(1, 15);
                spriteStream = new kairo.android.i.g_2(spriteData);
                for (int n2 = state.characterSprites.length - 1; n2 >= 0; --n2) {
                    if (state.characterSprites[n2] != null) {
                        state.characterSprites[n2].a();
                    }
                    state.characterSprites[n2] = new s(RanchState.CHARACTER_FILES[n2],
                            null, null, null, null, null, null);
                    state.characterSprites[n2].b(spriteStream);
                    // Keep only the frame set selected by ints[35].
                    for (int n3 = 0; n3 <= 15; ++n3) {
                        if (state.vars.ints[35] != n3) {
                            state.characterSprites[n2].d[0][n3] = null;
                        }
                    }
                    state.characterSprites[n2].c(spriteStream);
                }
            } finally {
                if (spriteStream != null) {
                    spriteStream.a();
                }
            }
        }
        RanchState.freeMemory();
        // Both zoom levels reset on every load: the pinch level 120 lies in the 100-140 band
        // that gives zoom 100.
        zoomLevel = 100;
        pinchLevel = 120;
        // initView rebuilds the header at the current size and forces a full map redraw.
        initView();
        if (command == null) {
            command = new Command(2, 5, 25);
        }

        // A race in progress (value 18) opens with the mode 6 fade. Otherwise the screen starts in
        // mode 0.
        if (state.vars.ints[18] != -1) {
            setMode(6);
            waitTicks = 0;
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
        rebuildUnitLists();

        // The side panel starts fully in or fully out, with no slide.
        if (pendingCount > 0) {
            floatCount = 10;
        } else {
            floatCount = 0;
        }

        app.a(state.config.values[16]);
        super.setParam(393216, super.getParam(393216, 0));

        // The cursor and view are clamped for the new zoom.
        updateCursorPosition();
        return true;
    }

    /**
     * Starts placing chip i at its start rotation, clearing the rotation flag.
     */
    public final boolean startBuild(int i) {
        return selectBuildType(i, true, null, state.enemies[i].startDir);
    }

    /**
     * Enters mode 4. With focus null, the player is still to choose a facility: only tiles with
     * flag 2048 are allowed, and no facility is picked. With a tile, its group leader is picked,
     * and the grids are built for its chip with its own cells free. Any target or pan is cleared.
     */
    public final boolean startRelocate(final Tile focus) {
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
                    blocked[row][col] = occupied[row][col];
                }
            }
            leaderColumn = -1;
            leaderRow = -1;
            buildType = -1;
        } else {
            Tile tile = focus.getGroupLeader();
            leaderColumn = tile.column;
            leaderRow = tile.row;
            buildType = tile.getUnitTypeId();
            // selectBuildType sets mode 1 or 2 and rebuilds the grids; mode 4 is set right after.
            selectBuildType(buildType, false, tile, tile.getLevel());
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
        if (event.device.type == 17) {
            final int kind = event.action;
            // Converts screen coordinates to map coordinates, scaled by 100 / zoomPercent() and
            // offset by the cursor. Multiplying before dividing keeps integer precision. For
            // example, x = 50, speed 200 and viewOriginX 10 give 10 + 2500 / 200 = 35.
            int touchMapX = viewOriginX + (event.x * 100) / zoomPercent();
            int touchMapY = viewOriginY + ((event.y - baseY) * 100) / zoomPercent();
            float dragDeltaX = (event.dx * 100) / zoomPercent();
            float dragDeltaY = (event.dy * 100) / zoomPercent();
            switch (kind) {
                case 0:
                    dragHistory.clear();
                    swipe.b(0, 0, 0);
                    dragActive = true;
                    canScroll = false;
                    cursorShowFrames = 40;
                    touchDownX = event.x;
                    touchDownY = event.y;
                    dirty = false;
                    hasSelection = true;
                    flashTimer = 0;
                    // In mode 0 a press moves the cursor to the touch point and picks the unit
                    // under it. The box is 22 by 34 px, or 28 by 40 for horses.
                    if (mode == 0) {
                        state.vars.values[4] = touchMapX;
                        state.vars.values[5] = touchMapY;
                        needsRecenter = true;
                        int px = state.vars.values[4];
                        int py = state.vars.values[5];
                        // Find the first active, attackable unit whose sprite box contains the touch point
                        Unit found = null;
                        int unitIndex = 0;
                        while (unitIndex < state.units.size()) {
                            Unit cand = (Unit) state.units.elementAt(unitIndex);
                            if (cand.isActive()) {
                                int[] fp = cand.drawCommands[0];
                                // The hit box is 22 by 34, or 28 by 40 when unitKind is 1. Both sides
                                // grow by 16 for the current target so it is easier to touch
                                // again.
                                int hb = 22;
                                int vb = 34;
                                if (cand.unitKind == 1) {
                                    hb = 28;
                                    vb = 40;
                                }
                                if (hasTarget && pendingTarget == cand) {
                                    hb += 16;
                                    vb += 16;
                                }
                                int by = fp[5] - cand.drawX - (hb / 2);
                                int bw = fp[6] - cand.drawScrollY - vb;
                                boolean hit = by < px && px < by + hb
                                        && bw < py && py < bw + vb;
                                if (hit && cand.isShown()) {
                                    int dx = (int) (cand.posX - px);
                                    int dy = (int) ((cand.posY - 15f) - py);
                                    if (dx * dx + dy * dy < Integer.MAX_VALUE) {
                                        found = cand;
                                    }
                                    break;
                                }
                            }
                            unitIndex++;
                        }
                        if (found != null) {
                            // Re-touching the same target keeps its state. Only a new target
                            // resets targetGraceFrames to 6 and spawns a pointer.
                            if (pendingTarget != found) {
                                pendingTarget = found;
                                targetGraceFrames = 6;
                                hasTarget = false;
                                renderer.spawnEffect(2, 0, 0, -1, null).payload = pendingTarget;
                            }
                        } else if (pendingTarget != null) {
                            // With no unit hit, the target is dropped if the tapped tile has flag
                            // 256 or targetGraceFrames has run out.
                            int[] mapCoord = getCursorCell();
                            if (state.map.isInBounds(mapCoord[0], mapCoord[1])) {
                                Tile mt = state.map.tiles[mapCoord[1]][mapCoord[0]];
                                if (mt.hasFlags(256)) {
                                    pendingTarget = null;
                                }
                            }
                            if (targetGraceFrames <= 0) {
                                pendingTarget = null;
                            }
                        }
                    } else if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                        canScroll = false;
                        // The press is on the cursor when it lands in the cursor's cell or in a
                        // box above and below it. That box is 2000 / zoomLevel px taller on each
                        // side, 20 px at zoom 100. A press elsewhere leaves canScroll false, so
                        // the gesture pans the view.
                        int[] tileCoord = state.map.getTileIndex(touchMapX, touchMapY);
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
                                int[] mainC = RanchState.screenToGrid(touchMapX, touchMapY);
                                int mx1 = mainC[0];
                                int mz1 = mainC[1];
                                int spanH = 2000 / zoomLevel;
                                int[] sc = RanchState.tileToScreen(gx0, gz0);
                                sc[0] += 30;
                                sc[1] -= state.map.getHeightAt(gx0, gz0);
                                int[] topC = RanchState.screenToGrid(sc[0], sc[1] - spanH);
                                int mx2 = topC[0];
                                int mz2 = topC[1];
                                int[] botC = RanchState.screenToGrid(sc[0], sc[1] + 30 + spanH);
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
                                    // A non-empty dragHistory makes the release in case 5 skip all
                                    // tap handling, so this press is never treated as a tap.
                                    dragHistory.add(new int[]{0, 0});
                                    ui.playEffect(1048576);
                                }
                            }
                        }

                    }
                    break;
                case 1:
                    // The release gives momentum: the last drag delta, with no remainder.
                    if (dragHistory.size > 0 && dragActive) {
                        int[] lastPos = (int[]) dragHistory.items[0];
                        swipe.b((int) dragDeltaX - lastPos[0], 0, (int) dragDeltaY - lastPos[1]);
                        swipeRemainder.b(0, 0, 0);
                    }
                    dragActive = false;
                    break;
                case 5:
                    // A release with no drag history counts as a tap.
                    if (dragHistory.size == 0) {
                        if (mode == 0 && pendingTarget != null) {
                            // While following, a tap on the target's 26 by 38 px box sends the
                            // confirm input. Otherwise the tap starts following, and the first
                            // time (bit 0x8000 of value 6) a short guide message is shown.
                            if (hasTarget) {
                                touchMapX = viewOriginX + (event.x * 100) / zoomPercent();
                                touchMapY = viewOriginY + ((event.y - baseY) * 100) / zoomPercent();
                                int tcx = (int) pendingTarget.posX;
                                int tcy = (int) (pendingTarget.posY - pendingTarget.boost
                                        - pendingTarget.getElevation());
                                if (pendingTarget.isShown()) {
                                    tcy -= 38;
                                    int tlx = tcx - 13;
                                    if (Geometry.contains(touchMapX, touchMapY, tlx, tcy, 26, 38)) {
                                        ui.playEffect(1048576);
                                    }
                                }
                            } else {
                                state.vars.values[4] = viewOriginX + (visibleMapWidth() / 2);
                                state.vars.values[5] = viewOriginY + (visibleMapHeight() / 2);
                                startTargeting(pendingTarget);
                                boolean flagged = Bits.hasFlag(state.vars.values[6], 0x8000);
                                if (!flagged) {
                                    if (pendingTarget.unitKind == 1) {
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
                        // A tap on the cursor sends the confirm input. When it will place a
                        // facility, it also spawns effect 3 carrying the cell, chip and rotation.
                        if (canScroll) {
                            ui.playEffect(1048576);
                            Tile mainCell = getCellAtCursor();
                            boolean dragSpawn = mode == 4 && buildType != -1 && leaderColumn != -1
                                    && mainCell != null && occupied[mainCell.row][mainCell.column]
                                    && (mainCell.column != leaderColumn || mainCell.row != leaderRow);
                            boolean spawnMine = mode == 1 && mainCell != null
                                    && occupied[mainCell.row][mainCell.column];
                            if (spawnMine || (mode == 4 && dragSpawn)) {
                                int[] mapCoord = getCursorCell();
                                if (state.map.isInBounds(mapCoord[0], mapCoord[1])) {
                                    renderer.spawnEffect(3, 0, 0, -1, null).payload =
                                            new int[]{mapCoord[0], mapCoord[1], buildType, buildRotation};
                                }
                            }
                            break;
                        }
                        // A tap elsewhere in modes 1 to 4 pans to the tapped tile.
                        if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                            touchMapX = viewOriginX + (event.x * 100) / zoomPercent();
                            touchMapY = viewOriginY + ((event.y - baseY) * 100) / zoomPercent();
                            int[] tileCoord = state.map.getTileIndex(touchMapX, touchMapY);
                            if (state.map.isInBounds(tileCoord[0], tileCoord[1])) {
                                state.vars.values[4] = viewOriginX + (visibleMapWidth() / 2);
                                state.vars.values[5] = viewOriginY + (visibleMapHeight() / 2);
                                Tile tap = state.map.tiles[tileCoord[1]][tileCoord[0]];
                                pendingTarget = null;
                                focusUnit = null;
                                focusCell = tap;
                                panStep = 0;
                                anchorX = state.vars.values[4];
                                anchorY = state.vars.values[5];
                                hasTarget = false;
                                dirty = true;
                            }
                        }

                    }
                    break;
                case 8:
                    // Moves under 4 px from the press are ignored while the press is still a
                    // possible tap.
                    if (!hasSelection || Math.abs(touchDownX - event.x) >= 4 || Math.abs(touchDownY - event.y) >= 4) {
                        hasSelection = false;
                        if (dragActive) {
                            if (needsRecenter) {
                                int cx = viewOriginX + (visibleMapWidth() / 2);
                                int cy = viewOriginY + (visibleMapHeight() / 2);
                                centerViewOn(cx, cy);
                                needsRecenter = false;
                            }
                            // A single step over 25 px marks a drag.
                            if (dragDeltaX * dragDeltaX + dragDeltaY * dragDeltaY > 625) {
                                dragging = true;
                            }
                            cursorShowFrames = 0;
                            // In modes 1 to 4 a drag carries the cursor, and in the other modes it
                            // moves the camera.
                            if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                                centerViewOn(state.vars.values[4] - (int) dragDeltaX,
                                        state.vars.values[5] - (int) dragDeltaY);
                            } else {
                                setViewTopLeft(viewOriginX - (int) dragDeltaX, viewOriginY - (int) dragDeltaY);
                            }
                        }
                        int[] pos;
                        // When the press was on the cursor, the cursor follows the finger.
                        if (canScroll) {
                            state.vars.values[4] = touchMapX;
                            state.vars.values[5] = touchMapY;
                            needsRecenter = true;
                        }
                        if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
                            cursorShowFrames = 40;
                        }
                        // Keep the latest drag deltas, reusing the oldest entry once five are stored
                        if (dragHistory.size < 5) {
                            pos = new int[2];
                        } else {
                            pos = (int[]) dragHistory.lastElement();
                            dragHistory.removeAt(dragHistory.size - 1);
                        }
                        pos[0] = (int) dragDeltaX;
                        pos[1] = (int) dragDeltaY;
                        dragHistory.insertAt(pos, 0);
                    }
                    break;
                case 12:
                    canScroll = false;
                    // The zoom input is clamped between minZoomLevel() and 240. Values above 100
                    // are lowered by 40 before wrapping, so 150 becomes 110 first.
                    pinchLevel = RanchState.clamp(pinchLevel + event.scaleDelta, minZoomLevel(), 240);
                    int newZoom = pinchLevel;
                    if (newZoom > 100) {
                        newZoom -= 40;
                        newZoom = RanchState.max(newZoom, 100);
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

	@Override
	public final boolean process() throws IOException, InterruptedException {
		super.process();
		busyState = 1;
		debugStage = 0;
		debugStage = 2000;
		int stepsPerFrame;
		// At 10 fps or less, each frame runs two steps.
		if (loop.getFps() <= 10) {
			stepsPerFrame = 2;
		} else {
			stepsPerFrame = 1;
		}
		if (mode == 6) {
			waitTicks += stepsPerFrame;
			if (waitTicks <= 5) {
				busyState = -1;
				return true;
			}
			setMode(0);
		}
		// 建物のスロットから、別の建物に移ったユニットを外す
		for (int i = 0; i < state.map.objectsByType[64].size(); i++) {
			app.map.MapObject item = (app.map.MapObject) state.map.objectsByType[64].elementAt(i);
			if (item.occupants != null) {
				for (int to = 0; to < item.occupants.length; to++) {
					Unit _u = item.occupants[to];
					if (_u != null && _u.housing != item) {
						item.occupants[to] = null;
					}
				}
			}
		}
		debugStage = 2002;
		state.updateStatus(1);
		debugStage = 2003;
		debugStage = 2004;
		debugStage = 2005;
		// Double speed (save value 11) runs two steps per frame, but only in mode 0.
		int gameSpeed = state.save.values[11] == 1 ? 2 : 1;
		int tickCount = mode != 0 ? 1 : gameSpeed;
		debugStage = 2006;
		// Save value 18 holds a finished race's place (0 is treated as a win), and -1 when none is
		// pending.
		if (state.save.values[18] != -1) {
			RaceProgram race = state.races[state.save.values[21]];
			debugStage = 2007;
			// Value 48 set to 1 marks the first pass over this result, which shows the class
			// events.
			if (state.save.values[48] == 1) {
				for (int i = 0; i < state.raceEntries.length; i++) {
					Racehorse h = (Racehorse) state.horses.elementAt(state.raceEntries[i][0]);
					// Each class level shows its event once, tracked by bits in value 49.
					int bit = 1 << h.level;
					if ((state.save.values[49] & bit) == 0) {
						state.save.values[49] |= bit;
						if (h.level == 2) {
							if (!state.hasSeen(225)) {
								state.showEvent(225,
										h.name + "\t" + kairo.android.text.Lang.get(RaceProgram.classNames[h.level]));
							} else {
								state.showEvent(141,
										h.name + "\t" + kairo.android.text.Lang.get(RaceProgram.classNames[h.level]));
							}
						} else if (h.level > 2) {
							state.showEvent(140, h.name + "\t"
									+ kairo.android.text.Lang.get(RaceProgram.classNames[h.level]));
						}
					}
				}
				for (int i = 0; i < state.races.length; i++) {
					RaceProgram other = state.races[i];
					if (other.state == 0 && other.hasFlag(2)) {
						boolean isFocusRace = false;
						for (int j = 0; j < state.raceEntries.length; j++) {
							Racehorse h = (Racehorse) state.horses.elementAt(state.raceEntries[j][0]);
							if (h.level == other.grade) {
								isFocusRace = true;
							}
							if (isFocusRace) {
								break;
							}
						}
						if (isFocusRace) {
							state.addMessage(new int[]{13, i}, 0, null, 200);
						}
					}
				}
				if (!state.hasSeen(166)) {
					for (int i = 0; i < state.raceEntries.length; i++) {
						Racehorse h = (Racehorse) state.horses.elementAt(state.raceEntries[i][0]);
						if (h.level >= 6) {
							state.save.values[6] |= 256;
							state.showEvent(166, h.name);
							break;
						}
					}
				}
				for (int i = 0; i < state.raceEntries.length; i++) {
					Racehorse h = (Racehorse) state.horses.elementAt(state.raceEntries[i][0]);
					if (h.stageTurn != -1) {
						int stageIndex = h.stageTurn;
						h.stageTurn = -1;
						h.trainingStage(stageIndex);
						h.stats[1] = h.stats[1] * 95 / 100;
					}
				}
				if (state.save.values[18] == 0 && !state.hasSeen(209)) {
					state.addEvent(209,
							((Racehorse) state.horses
									.elementAt(state.save.values[61])).name,
							null);
				}
				// With value 29 above 0, a crowd of fans is scheduled 30 minutes later, moved to
				// 9:00 when that falls outside 9:00 to 12:00.
				if (state.save.values[29] > 0) {
					int eventTime = state.getTime() + 1800;
					if (eventTime < 32400 || 43200 <= eventTime) {
						eventTime = 32400;
					}
					int[][] lines = race.getPlans();
					Vector list = new Vector();
					for (int i = 0; i < lines.length; i++) {
						int entrantIndex = lines[i][0];
						Jockey entrant = state.entrants[entrantIndex];
						if (entrant.hasFlag(64)) {
							int pt = 0;
							int power = entrant.power * 100 / entrant.getMaxCap();
							if (power >= 10) {
								// Tickets from power percent: 10% gives 100, and each further 8
								// points add 25. For example, 50% gives 225, which is 2 tickets
								// with a 25% chance of a third.
								pt = ((power - 10) * 250) / 80 + 100;
							}
							if (pt > 0) {
								int extraTicketChance = pt % 100;
								int count = pt / 100;
								if (GeometryUtils.randomInt(100) < extraTicketChance) {
									count++;
								}
								for (int z = 0; z < count; z++) {
									list.addElement(new Integer(entrantIndex));
								}
							}
						}
					}
					// The ticket list is shuffled before the event is queued.
					for (int z = 0; z < list.size(); z++) {
						GeometryUtils.swap(list, z, GeometryUtils.randomInt(list.size()));
					}
					if (list.size() > 0) {
						RanchState.ScheduledEvent event = new RanchState.ScheduledEvent();
						event.kind = 1;
						event.targets = list;
						event.time = eventTime;
						state.scheduled.addElement(event);
					}
				}
				if (!state.hasSeen(142) && !state.hasSeen(143)) {
					Racehorse h = (Racehorse) state.horses.elementAt(state.raceEntries[0][0]);
					if (state.save.values[18] == 0) {
						state.showEvent(142, h.name);
					} else {
						state.showEvent(143, h.name);
					}
					state.shownFlags[143] = 1;
					state.shownFlags[142] = 1;
				}
				// For a stage race, event 265 names the first entered horse with two stage wins
				// when this race is the stage's second task.
				if (race.restrictIndex != -1) {
					Stage stage = state.stages[race.restrictIndex];
					int restrictPos = 0;
					for (int i = 0; i < stage.tasks.length; i++) {
						if (stage.tasks[i] == race) {
							restrictPos = i + 1;
							break;
						}
					}
					for (int i = 0; i < state.raceEntries.length; i++) {
						Racehorse h = (Racehorse) state.horses.elementAt(state.raceEntries[i][0]);
						int raced = h.stageWins(stage);
						if (restrictPos == 2 && raced == 2) {
							state.showEvent(265, h.name);
							break;
						}
					}
				}
				// For grade 6 and above, value 72 counts the losses since the last win, and event
				// 264 is added after a loss.
				if (race.grade >= 6 && !state.hasSeen(264)) {
					if (state.save.values[18] == 0) {
						state.save.values[72] = 0;
					} else {
						state.save.values[72]++;
						if (state.save.values[72] > 0) {
							state.addEvent(264, null, null);
						}
					}
				}
				if (state.save.values[69] != -1) {
					if (RanchState.isActive(this) && !state.hasSeen(235)) {
						state.showEvent(235, ((Racehorse) state.horses.elementAt(state.save.values[69])).name);
					}
					state.save.values[69] = -1;
				}
			}
			debugStage = 2013;
			// The series moves to its next race. When races are left, the next one is scheduled
			// and announced (the last one with its own message).
			race.currentIndex++;
			int raceIndex = race.currentIndex;
			if (raceIndex < race.tables.length) {
				race.buildSchedule();
				int raceMonth = race.months[raceIndex] + 1;
				if (raceIndex == race.tables.length - 1) {
					state.showMessage(0,
							format("最終戦は <0>月 <1>です",
									new StringBuilder().append(raceMonth).append("\t").append(race.getNames()).toString()));
				} else {
					state
							.showMessage(0,
									format("次戦は <0>月 <1>です",
											new StringBuilder().append(raceMonth).append("\t").append(race.getNames()).toString()));
				}
			} else {
				// After the last race, the best place is kept. A win counts up tickCount, and the
				// first win runs the win or end rules and grants the medal and item prizes.
				if (race.selectedIndex == -1 || race.selectedIndex > state.save.values[18]) {
					race.selectedIndex = state.save.values[18];
				}
				race.setWaiting(state.save.values[18] == 0);
				if (state.save.values[18] == 0) {
					race.tickCount++;
					Racehorse winner = (Racehorse) state.horses.elementAt(state.save.values[61]);
					if (race.tickCount == 1) {
						if (state.checkConditions(race.turnRules)) {
							state.runScript(race.startRules, true, new StringBuilder().append(race.name).append("\t").append(winner.name).toString(), null, 0);
						} else {
							state.runScript(race.endRules, true, new StringBuilder().append(race.name).append("\t").append(winner.name).toString(), null, 0);
						}
						if (race.medalPrize > 0) {
							state.addReward(new int[]{12, race.medalPrize}, 3, format("副賞『<co=0000C8><0></co>』<1>枚獲得", new StringBuilder().append("馬メダル\t").append(race.medalPrize).toString()));
						}
						if (race.paceTable.length > 0) {
							for (int i = 0; i < race.paceTable.length; i++) {
								Item f = state.facilities[race.paceTable[i][0]];
								boolean success = true;
								if (f.kind == 5) {
									// A kind 5 prize is given once per race, remembered in
									// progress flag 6 at race index plus 100.
									if (state.progress.flags[6][race.index + 100] == 1) {
										success = false;
									}
								} else if (f.getLevelWithBonus() <= 0 || f.phase == 0) {
									success = false;
								}
								if (success) {
									if (f.kind == 5) {
										state.progress.flags[6][race.index + 100] = 1;
									}
									String msg = race.paceTable[i][1] > 1 ? format("副賞『<co=0000C8><0></co>』<1>個獲得", new StringBuilder().append(f.title).append("\t").append(race.paceTable[i][1]).toString()) : format("副賞『<co=0000C8><0></co>』獲得", f.title);
									state.addReward(new int[]{22, race.paceTable[i][0], race.paceTable[i][1]}, 3, msg);
								}
							}
						}
					}
					if (race.hasFlag(8)) {
						race.setState(2);
					}
				}
			}
			// The pending result is cleared.
			state.save.values[18] = -1;
			state.save.values[48] = 0;
			state.save.values[21] = -1;
			// Save text 1 lists "horse,x" entries separated by tabs. Each horse still on the ranch
			// gains 5 to 9 in a random stat from 2 to 5, cut to a third (at least 1) when that
			// stat is at its limit. For example, 8 becomes 2.
			if (state.save.texts[1].length() > 0) {
				String[] train = kairo.android.text.Strings.split(state.save.texts[1], "\t");
				for (int i = 0; i < train.length; i++) {
					String[] str = kairo.android.text.Strings.split(train[i], ",");
					int horseId = Integer.parseInt(str[0]);
					Racehorse horse = (Racehorse) state.horses.elementAt(horseId);
					if (horse.state == 2 && horse.stageTurn != 3) {
						Integer.parseInt(str[1]);
						int ups = GeometryUtils.randomInt(4) + 2;
						int lvl = GeometryUtils.randomInt(5) + 5;
						if (horse.stats[ups] >= horse.statLimit(ups)) {
							lvl = RanchState.max(lvl / 3, 1);
						}
						state.addReward(new int[]{26, horse.index, ups, lvl}, 0,
								format("<co=0,0,200><0></co>の<co=0,0,200><1></co>が <co=0,0,200>+<2></co> アップ",
										new StringBuilder().append(horse.name).append("\t").append(Racehorse.nameJpLong[ups]).append("\t").append(lvl).toString()));
					}
				}
			}
			state.save.texts[1] = "";
			// The next step rebuilds the unit lists.
			paused = true;
		}
		debugStage = 2017;
		boolean result;
		// The windows the game queues (RanchState.queueChoice) open one at a time over the ranch.
		if (state.popups.size() > 0) {
			pendingChoice = (Choice) state.popups.firstElement();
			state.popups.removeElementAt(0);
		}
		// A queued window or a menu request takes this frame instead of the simulation.
		if (pendingChoice != null) {
			busyState = -1;
			result = pushCommand(pendingChoice);
			pendingChoice = null;
		} else if (RanchState.isRequested(3) || RanchState.isRequested(22)) {
			busyState = -1;
			result = pushCommand(new Choice(Command.MENU));
		} else {
			if (RanchState.isRequested(2)) {
				setMode(0);
			}
			// A drag this frame allows only a single step.
			boolean postAction = dragging;
			dragging = false;
			if (postAction) {
				tickCount = 1;
			}
			debugStage = 2020;
			// The first step always runs, and extra steps only in mode 0 while the screen stays
			// active.
			for (int n = 0; n < tickCount * stepsPerFrame; n++) {
				if (!RanchState.isActive(this)) {
					break;
				} else {
					if (n == 0 || canRunExtraStep()) {
						tickGame(n);
					}
				}
			}
			busyState = -1;
			frame = (frame + 1) % Integer.MAX_VALUE;
			// A new-day save happens after the steps.
			if (saveRequested) {
				state.saveGame(true);
				saveRequested = false;
			}
			result = true;
		}

		return result;
	}

	@Override
	public final boolean release() {
		// Input and queued windows are dropped. The host quits when the current form is no longer
		// in the loop.
		super.release();
		state.resetInput();
		state.popups.removeAllElements();
		if (loop.indexOf(state.currentForm) == -1) {
			host.quit();
		}
		return true;
	}

	/** カーソル位置リセット */
	public final void resetCursor() {
		// Both marks make the next scrollMapBuffer call redraw the whole view.
		lastScrollY = Integer.MAX_VALUE;
		lastScrollX = Integer.MAX_VALUE;
	}

	/** ヘッダー画像を作り直して黒で塗る */
	public final void initView() {
		// The old header is disposed before a new one is made at the current width.
		if (state.headerImage != null) {
			state.headerGraphics.dispose();
			state.headerImage.dispose();
		}
		state.headerImage = Image.create(
				pointer.width(), baseY);
		// The header doubles as the screen image and the status bar image.
		state.screen = state.statusBarImage = state.headerImage;
		state.headerGraphics = state.headerImage.getGraphics();
		// The drawn values are set to -1 so that drawStatusBar redraws everything.
		drawnMonth = -1;
		drawnSeason = -1;
		drawnMoney = -1L;
		drawnTime = -1;
		drawnYear = -1;
		Graphics _g = state.headerGraphics;
		_g.setColor(Graphics.rgb(0, 0, 0));
		_g.fillRect(0.0f, 0.0f, state.headerImage.getWidth(),
				state.headerImage.getHeight());
		resetCursor();
	}

	/** マップの通行情報を作り直す */
	public final boolean startDemolish() {
		// Mode 3 starts with no line start.
		setMode(3);
		selectedX = -1;
		selectedY = -1;
		TileMap m = state.map;
		int w = m.getWidth();
		int h = m.getHeight();
		if (occupied == null || occupied.length != h || occupied[0].length != w) {
			int[] dims = new int[2];
			dims[0] = h;
			dims[1] = w;
			occupied = (boolean[][]) Array.newInstance(
					Boolean.TYPE, dims);
		}
		if (costGrid == null || costGrid.length != h || costGrid[0].length != w) {
			int[] dims = new int[2];
			dims[0] = h;
			dims[1] = w;
			costGrid = (int[][]) Array.newInstance(Integer.TYPE,
					dims);
		}
		for (int y = 0; y < occupied.length; y++) {
			for (int x = 0; x < occupied[y].length; x++) {
				occupied[y][x] = false;
				Tile tile = m.tiles[y][x];
				if (tile != null) {
					// Removable tiles are built-on tiles whose chip is neither 0 nor the border
					// chip 58.
					occupied[y][x] = !tile.isPlainGround() && tile.getUnitTypeId() != 0 && tile.getUnitTypeId() != 58;
				}
			}
		}
		if (blocked == null || blocked.length != h || blocked[0].length != w) {
			int[] dims = new int[2];
			dims[0] = h;
			dims[1] = w;
			blocked = (boolean[][]) Array.newInstance(Boolean.TYPE,
					dims);
		}
		for (int j = 0; j < blocked.length; j++) {
			for (int k = 0; k < blocked[j].length; k++) {
				blocked[j][k] = occupied[j][k];
			}
		}
		focusUnit = null;
		hasTarget = false;
		pendingTarget = null;
		animFrameB = 0;
		dirty = false;
		return true;
	}

	/** ターン開始 */
	public final void startExpand() {
		// Target and following are cleared before the expansion pan.
		focusUnit = null;
		pendingTarget = null;
		panStep = 0;
		anchorX = state.save.values[4];
		anchorY = state.save.values[5];
		setMode(8);
		hasTarget = false;
		// Rows of blockRects are used in turn, counted by save value 52, and stay on the last row
		// after that. For example, row 0 gives left 7, top 5, width 7 and height 2.
		int[] range = blockRects[RanchState
				.min(state.save.values[52], blockRects.length - 1)];
		state.save.values[52]++;
		expandLeft = range[0];
		expandTop = range[1];
		expandWidth = (range[2] - range[0]) + 1;
		expandHeight = (range[3] - range[1]) + 1;
		loop.attach(this);
	}

	public final int visibleMapWidth() {
		// zoomPercent must not return 0, or the division throws ArithmeticException.
		return (pointer.width() - viewLeft) * 100 / zoomPercent();
	}

	/**
	 * Added to map pixels to get positions in the view; viewOffsetY is the vertical counterpart.
	 */
	public final int viewOffsetX() {
		return viewLeft - viewOriginX;
	}

	public final int viewOffsetY() {
		return baseY - viewOriginY;
	}

	@Override
	public final String toString() {
		// Reports the mode, busyState and debugStage.
		return new StringBuilder().append("FarmForm:")
				.append(mode).append(",")
				.append(busyState).append(",")
				.append(debugStage).toString();
	}

    // The visible map height in map pixels, 100 x the view height / zoom (visibleMapWidth is the width).
    public final int visibleMapHeight() {
        return (pointer.height() - baseY) * 100 / zoomPercent();
    }

    // The zoom in percent.
    public final int zoomPercent() {
        return zoomLevel;
    }

    // The smallest zoom: the zoomed view must fit the off-screen buffers, 100 / 60 of the view.
    private int minZoomLevel() {
        return 60;
    }

    // Opens a window scene (a command, message or menu) over the ranch.
    private boolean pushCommand(Scene command) {
        return loop.pushScene(null, command);
    }

    /**
     * Formats text by filling the <n> slots from tab-separated args.
     */
    private static String format(String text, String args) {
        return formatTextWith(text, args);
    }

    /**
     * Money text for the bar and messages.
     */
    private static String formatMoney(long value) {
        return formatYen(value);
    }

    // Draws a map sprite of the tile sheet into the exposed strips (mask) that it touches.
    private void drawPieceInStrips(int x, int y, int h, int flip, Tile tile, int sprite, int frame, int[][] mask, int[] bounds) {
        int layers = overlapMask(mask, state.getSpriteBounds(state.sprites.frames[sprite], x, y, frame));
        if (layers != 0) {
            drawPieceFull(tile, state.sprites, layers, x, y, sprite, frame, flip);
        }
    }

    // Draws a sprite on the front layer (0), which is drawn again every frame.
    private void drawPiece(Tile tile, SpriteSheet sheet, int x, int y, int sprite, int frame) {
        drawPieceFull(tile, sheet, 1, x, y, sprite, frame, 0);
    }

    // Bit i + 1 (the layer that draws strip i) for each exposed strip that the box {x, y, w, h} touches.
    private int overlapMask(int[][] mask, int[] box) {
        int layers = 0;
        for (int i = 0; mask != null && i < mask.length; i++) {
            if (Geometry.intersects(mask[i][0], mask[i][1], mask[i][2], mask[i][3], box[0], box[1], box[2], box[3])) {
                // For example, a box touching only strip 1 gives 4, the bit of layer 2.
                layers |= 1 << (i + 1);
            }
        }
        return layers;
    }

    /**
     * Why a facility of chip type may not stand with its bottom-right cell at (col, row), turned
     * to buildRotation: a rejectReason code, or 0 when it may. The cells of src's facility (the one
     * being moved) count as free, its own place too (a tap there turns it or puts it back).
     */
    private int canPlaceAt(int type, int col, int row, Tile src) {
        MapChip enemy = state.enemies[type];
        TileMap map = state.map;
        app.map.MapObject moved = src == null ? null : src.getGroup();
        // Cells are checked from the bottom-right cell outward, and the first failing cell decides
        // the reason.
        for (int i = 0; i < enemy.getOffsetY(buildRotation); i++) {
            for (int j = 0; j < enemy.getOffsetX(buildRotation); j++) {
                int x = col - j;
                int y = row - i;
                if (!map.isInBounds(x, y) || map.tiles[y][x] == null) {
                    return 1;
                }
                Tile t = map.tiles[y][x];
                if (t.getUnitTypeId() == 58) {
                    return 4;
                }
                if (x < map.minCol || map.maxCol < x || y < map.minRow || map.maxRow < y) {
                    return 2;
                }
                // Cells of the moved facility, or the source tile itself when it has no group, do
                // not block.
                boolean own = src != null && (moved != null ? t.getGroup() == moved : t == src);
                // A cell blocks when it has a group, is built on with a chip other than 0 or 65
                // and without flag 4, or already holds this chip type.
                if (!own && (t.getGroup() != null || !t.isPlainGround() && t.getUnitTypeId() != 0 && t.getUnitTypeId() != 65 && !t.hasFlags(4)
                        || t.getUnitTypeId() == type)) {
                    return 3;
                }
            }
        }
        return 0;
    }

    // The same test for a facility being moved, which may not be put back in its own place and turn.
    private int checkPlacement(int type, int col, int row, Tile src, boolean moving) {
        if (moving && src != null && src.column == col && src.row == row && src.getLevel() == buildRotation) {
            return 5;
        }
        return canPlaceAt(type, col, row, src);
    }

    // The first cell of the line being paved or cleared; the cell under the cursor until it is chosen.
    private Tile getActiveTile() {
        return selectedX == -1 ? getCellAtCursor() : state.map.tiles[selectedY][selectedX];
    }

    // Keeps the cursor point and the view inside the map at the current zoom.
    private void updateCursorPosition() {
        centerViewOn(state.vars.values[4], state.vars.values[5]);
    }

    // A visit on the next step, as a scheduled arrival (kind 0), by one of the people who come to
    // see the horses (flag 64), picked at random.
    private void scheduleFanVisit() {
        Vector fans = new Vector();
        for (int i = 0; i < state.jockeys.length; i++) {
            if (state.jockeys[i].hasFlag(64)) {
                fans.addElement(new Integer(i));
            }
        }
        if (fans.size() > 0) {
            RanchState.ScheduledEvent visit = new RanchState.ScheduledEvent();
            visit.targets = new Vector();
            visit.targets.addElement(fans.elementAt(GeometryUtils.randomInt(fans.size())));
            visit.time = state.getTime() + 1;
            state.scheduled.addElement(visit);
        }
    }

    // After a load and after races start or end, the lists of the units on the ranch are rebuilt.
    private void rebuildUnitLists() {
        state.rebuildLists();
    }

    // The monthly restock of the shop.
    private boolean canRestock(int flags) {
        return true;
    }

    // Only the simulation (mode 0) runs more than one step per frame; the other modes tick once.
    private boolean canRunExtraStep() {
        return mode == 0;
    }

    // The whole map layer is drawn again on the next frame.
    public final void refresh() {
        resetCursor();
    }

    private void refreshView() {
        refresh();
    }

    // A tile's raised height in pixels, at its centre.
    private int heightOf(Tile tile) {
        return (int) state.map.getHeightAt(tile.pixelX + 30, tile.pixelY + 15);
    }
}
