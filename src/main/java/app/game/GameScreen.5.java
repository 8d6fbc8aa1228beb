package app.game;

import app.game.GameState;
import app.state.GeometryUtils;
import app.battle.Enemy;
import java.util.Vector;
import kairo.android.geom.Geometry;
import kairo.android.res.Strings;
import world.Unit;
import world.map.Group;
import app.map.Tile;

public final class GameScreen extends BaseScreen {

    // 不正理由IDをメッセージに変換する
    private static String rejectReason(int reason) {
        // Reason codes run from 1 to 9 and match the values stored in costGrid. Any other code,
        // including 0, yields an empty message.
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
        int total = 0;
        Vector coords = getHighlightedCells();
        // Each entry is an {x, y} pair, while tiles are indexed [row][column]. Only editable cells
        // count, and an empty selection gives 0.
        for (int i = 0; i < coords.size(); i++) {
            int[] pos = (int[]) coords.elementAt(i);
            Tile tile = state.map.tiles[pos[1]][pos[0]];

            tile.getUnitType();
            if (tile != null && tile.getUnitTypeId() == type && state.map.isEditable(tile.column, tile.row)) {
                total += tile.getSellPrice();
            }
        }

        return total;
    }

    // 表示倍率を変更し、表示の中心を保つよう位置を調整する
    private void setZoom(int zoom) {
        // Both bounds are recomputed on every call. The lower bound follows getRowHeight and the
        // upper bound is fixed at 200.
        this.zoomBounds[0] = getRowHeight();
        this.zoomBounds[1] = 200;
        int[] zoomBounds = this.zoomBounds;
        int clamped = GameState.clamp(zoom, zoomBounds[0], zoomBounds[1]);
        // The cursor is adjusted only when the clamped value changes, so repeated calls at a limit
        // do not move it.
        if (clamped != zoomLevel) {
            int oldWidth = getViewWidth();
            int oldHeight = getProgressPercent();
            zoomLevel = clamped;
            // The cursor is shifted by half the size change to keep the centre fixed. For example,
            // a width going from 100 to 140 moves cursorX by -20.
            moveCursor(cursorX - (getViewWidth() - oldWidth) / 2, cursorY - (getProgressPercent() - oldHeight) / 2);
            resetCursor();
        }
    }

    public boolean hasTarget;

    private int actionsLeft;

    // 入力受付モード
    public int mode;

    private int maxHitPoints;

    // 設置有効フラグ配列
    private boolean[][] occupied;

    // 設置不可理由のグリッド
    private int[][] costGrid;

    private int rangeLimit;

    private int animFrameA;

    /**
     * -1 means no cell has been picked.
     */
    private int selectedX;

    private int selectedY;

    public int dayTick;

    public int formState;

    // 処理段階の記録
    private int debugStage;

    public int boundsHeight;

    public int animFrame;

    public int[] dirtyRect = new int[4];

    private boolean animating;

    public int hoverType;

    private int hoverSlot;

    private int lastSlot;

    public int blinkTimer;

    public int level;

    public int cursorX;

    public int cursorY;

    public int dayA;

    public int zoomLevel;

    public int lastTileX2;

    private int lastTileX;

    // 対象ユニット
    public Unit pendingTarget;

    public int[] cachedBounds = new int[4];

    protected long lastTimeMillis;

    protected long dragTime;

    private int hoverFrames;

    private int[] zoomBounds;

    // 入力処理
    private boolean handleInput() {
        boolean ptn = false;

        // 前回からの経過時間を算出する
        long timeA = System.currentTimeMillis();
        // Elapsed time is bounded to 0-1000 ms. A clock that runs backwards gives 0, and a long
        // pause counts as at most one second.
        dragTime = GameState.clamp(timeA - lastTimeMillis, 0L, 1000L);
        lastTimeMillis = timeA;

        // Stage markers are written at fixed points, so the value left in debugStage shows the
        // last point reached.
        debugStage = 0x2774;
        if (mode == 0) {
            // This counts down once per frame in mode 0 and is reset to 6 whenever a unit is hit.
            // A kept target is dropped once it reaches 0 with nothing under the cursor, but only
            // in the branch where scrollView returns true.
            actionsLeft--;
            int x = state.playData.vars[4];
            int y = state.playData.vars[5];

            if (scrollView()) {
                // カーソルとの重なりで対象を探索する
                Unit found = null;
                for (int i = 0; i < state.units.size(); i++) {
                    Unit unit = (Unit) state.units.elementAt(i);
                    if (unit.isActive()) {
                        int[] boundsA = unit.commandData[0];
                        int boundsWidth = 15;
                        int boundsHeight = 25;
                        if (unit.mode2 == 1) {
                            boundsWidth = 21;
                            boundsHeight = 31;
                        }

                        // 指示当たり判定
                        int boundsLeft = boundsA[5] - unit.drawX - boundsWidth / 2;
                        int boundsTop = boundsA[6] - unit.checkpointIdx - boundsHeight;
                        // The comparisons are strict, so a point exactly on the box border is not
                        // a hit. The attackable check comes after the hit test, so a
                        // non-attackable unit under the cursor stops nothing and the search
                        // continues.
                        boolean hit = boundsLeft < x && x < boundsLeft + boundsWidth && boundsTop < y && y < boundsTop + boundsHeight;
                        if (hit && unit.isAttackable()) {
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
                    if (actionsLeft <= 0) {
                        pendingTarget = null;
                    }
                } else if (found != null) {
                    pendingTarget = found;
                    actionsLeft = 6;
                }

                // hasTarget is cleared on every frame where scrollView returns true, so a
                // confirmed target must be re-established afterwards.
                hasTarget = false;
            } else if (!hasTarget && hoverFrames > 0) {
                // カーソルとの重なりで対象を探索する
                Unit found = null;
                for (int i = 0; i < state.units.size(); i++) {
                    Unit unit = (Unit) state.units.elementAt(i);
                    if (unit.isActive() && unit.isAttackable()) {
                        // 指示当たり判定領域の算出
                        int boundsWidth = 15;
                        int boundsHeight = 25;
                        if (unit.mode2 == 1) {
                            boundsWidth = 21;
                            boundsHeight = 31;
                        }
                        int[] boundsA = unit.commandData[0];
                        int boundsLeft = boundsA[5] - unit.drawX - boundsWidth / 2;
                        int boundsTop = boundsA[6] - unit.checkpointIdx - boundsHeight;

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
                    actionsLeft = 6;
                }
            }

            if (hasTarget) {
                if (pendingTarget != null) {
                    layoutPanel(pendingTarget.ownerId, pendingTarget.loadCount - Unit.getPriority() - 10);
                } else {
                    hasTarget = false;
                }
            }

            // Dispatch depends on mode2: 0 pushes 32, 3 pushes 78, and 1 with a targetId opens the
            // two-way choice in mode 7. Otherwise 1 pushes 39 or 64 depending on whether the cell
            // is enabled. Any other mode2 pushes nothing, but still returns false.
            if (ui.isTapped(1048576)) {
                if (pendingTarget != null) {
                    if (hasTarget) {
                        // 対象ユニットの種別に応じてコマンドを変える
                        if (pendingTarget.mode2 == 0) {
                            Command command = new Command(32);
                            command.unit = pendingTarget;
                            pushCommand(command);
                            return false;
                        }
                        if (pendingTarget.mode2 == 3) {
                            Command command = new Command(78);
                            command.unit = pendingTarget;
                            pushCommand(command);
                            return false;
                        }
                        if (pendingTarget.mode2 == 1 && pendingTarget.targetId != -1) {
                            setMode(7);
                            return false;
                        }
                        if (pendingTarget.mode2 == 1) {
                            if (pendingTarget.cell.enabled) {
                                Command command = new Command(39);
                                command.cell = pendingTarget.cell;
                                pushCommand(command);
                                return false;
                            }
                            Command command = new Command(64);
                            command.cell = pendingTarget.cell;
                            pushCommand(command);
                        }
                        return false;
                    }
                    // Without hasTarget, the first tap only selects the unit; a later tap with
                    // hasTarget set issues the command.
                    selectUnit(pendingTarget);
                    return false;
                }
                Tile cellA = getCellAtCursor();
                if (cellA != null && cellA.hasFlags(256)) {
                    Group squad = cellA.getGroup();
                    // For type 61, the command targets the cell of the first occupant, not the
                    // tapped cell.
                    if (squad != null && squad.occupants != null && squad.occupants.length > 0 && squad.occupants[0] != null && cellA.getUnitTypeId() == 61) {
                        Command command = new Command(32);
                        command.unitCell = squad.occupants[0].getCell();
                        return pushCommand(command);
                    }
                    if (cellA.getUnitTypeId() == 64) {
                        // 同種の施設を一覧にして、選択中の施設の位置を記録する
                        Command command = new Command(28);
                        command.tile = cellA;
                        Vector anchors = new Vector();
                        // Every group of type 64 is listed, and index records where the tapped
                        // cell's own group falls in that list.
                        for (int i = 0; i < state.map.groupsByType[64].size(); i++) {
                            Group group = (Group) state.map.groupsByType[64].elementAt(i);
                            anchors.addElement(group.anchor);
                            if (squad == group) {
                                command.index = anchors.size() - 1;
                            }
                        }
                        command.tiles = new Tile[anchors.size()];
                        for (int i = 0; i < anchors.size(); i++) {
                            command.tiles[i] = (Tile) anchors.elementAt(i);
                        }
                        return pushCommand(command);
                    }
                    Command command = new Command(28);
                    command.tile = cellA;
                    return pushCommand(command);
                }
            }
        } else if (mode == 1) {
            scrollView();

            Tile cellA = getCellAtCursor();
            if (cellA == null || blinkTimer > 0 && (cellA.column != lastTileX2 || cellA.row != animFrame)) {
                blinkTimer = 0;
            }

            if (ui.isTapped(1048576) && cellA != null) {
                Enemy occupantA = state.types[lastSlot];
                // The placement-rule check runs before the funds check, so a blocked cell reports
                // its reason even when funds are short.
                if (!occupied[cellA.row][cellA.column]) {
                    return pushCommand(Command.message(rejectReason(costGrid[cellA.row][cellA.column])));
                }
                if (occupantA.spriteX > state.playData.funds[0]) {
                    // 必要な金額がない場合、エラー表示
                    return pushCommand(Command.message(Strings.get("資金が足りません")));
                }

                // 搭乗ユニットを引き継ぐため記憶する
                Group group = null;
                Unit[] array = null;
                if (occupantA.hasAttr(262144) && cellA.hasFlags(262144)) {
                    group = cellA.getGroup();
                    if (group != null) {
                        array = new Unit[group.occupants.length];
                        System.arraycopy(group.occupants, 0, array, 0, array.length);
                    }
                }

                // 金額を消費して設置する
                state.clearPopup();
                state.spend(occupantA.spriteX, 1);
                state.playSound(15);
                // The footprint spans sx columns and sy rows that extend left and up from the
                // tapped cell, so the tapped cell is its bottom-right corner. For example, sx=2
                // and sy=3 at column 10, row 5 covers columns 9-10 and rows 3-5. These indices are
                // not range-checked here.
                int sx = occupantA.getOffsetX(rangeLimit);
                int sy = occupantA.getOffsetY(rangeLimit);
                for (int i = 0; i < sy; i++) {
                    for (int j = 0; j < sx; j++) {
                        int x = cellA.column - j;
                        int y = cellA.row - i;
                        Tile cellB = state.map.tiles[y][x];

                        // Cells with flag 4, or road-type 65 cells when the pattern wants them
                        // kept, have their current type pushed onto the order stack. This keeps
                        // them beneath the new facility, and the push is skipped if that type is
                        // already first.
                        if (cellB.hasFlags(4)) {
                            if (!cellB.isFirstOrder(cellB.getUnitTypeId())) {
                                cellB.insertOrder(cellB.getUnitTypeId(), cellB.getLevel());
                            }
                        } else if (cellB.getUnitTypeId() == 65 && occupantA.isWanted(rangeLimit) && occupantA.getFlags(rangeLimit) == 0) {
                            if (!cellB.isFirstOrder(cellB.getUnitTypeId())) {
                                cellB.insertOrder(cellB.getUnitTypeId(), cellB.getLevel());
                            }
                        }
                    }
                }

                // 残数を1減らす
                if (occupantA.hasAttr(512)) {
                    // The remaining count is floored at 0. It is restored one at a time by removal
                    // in mode 3.
                    state.types[lastSlot].turn = GameState.max(state.types[lastSlot].turn - 1, 0);
                }

                Tile cellC = state.map.place(lastSlot, cellA.column, cellA.row, false, rangeLimit);

                // 搭乗ユニットを引き継ぐ
                if (array != null) {
                    group = cellC.getGroup();
                    group.occupants = new Unit[array.length];
                    for (int i = 0; i < array.length; i++) {
                        group.occupants[i] = array[i];
                        if (array[i] != null) {
                            array[i].attackFrame = group;
                        }
                    }
                }

                // 残数が尽きた場合、通常状態に戻す
                if (state.types[lastSlot].hasAttr(512) && state.types[lastSlot].turn <= 0) {
                    state.clearPopup();
                    setMode(0);
                } else {
                    selectPlayer(lastSlot, false, null, rangeLimit);
                }

                // 現在位置を記憶する
                lastTileX2 = cellA.column;
                animFrame = cellA.row;
                blinkTimer = 40;

                clearSelectionFlag();
            } else if (GameState.isKeyPressed(2)) {
                state.clearPopup();
                setMode(0);
            } else if (GameState.isKeyPressed(9)) {
                animating = true;
                cycleRotation();
            }
        } else if (mode == 3) {
            state.map.updateCursor(state.playData.vars[4], state.map.getPointerY());

            scrollView();

            if (ui.isTapped(1048576)) {
                // selectedX other than -1 means a type has already been picked by tapping a
                // flag-1024 cell. This tap then applies to every highlighted cell.
                if (selectedX != -1) {
                    // 費用を計算し、足りない場合はエラーメッセージ
                    int total = totalRefundOfType(maxHitPoints);
                    // The charge is refused only when it is positive and exceeds the funds; a
                    // total of 0 always proceeds.
                    if (total > 0 && total > state.playData.funds[0]) {
                        ptn = true;
                    } else {
                        state.playSound(16);

                        Vector coords = getHighlightedCells();
                        for (int i = 0; i < coords.size(); i++) {
                            int[] pos = (int[]) coords.elementAt(i);
                            Tile tile = state.map.tiles[pos[1]][pos[0]];

                            if (state.map.isEditable(tile.column, tile.row)) {
                                // Matching facilities are demolished. A matching floor layer is
                                // removed only when the path is clear and nothing stands on the
                                // cell.
                                if (tile.getUnitType().typeId == maxHitPoints) {
                                    state.map.demolish(tile);
                                } else if (tile.isPathClear() && tile.getTotalHeight() == 0 && tile.floorType == maxHitPoints) {
                                    tile.removeFirstOrder();
                                    tile.applyNeighborEffects();
                                    state.map.refreshArea(tile.column, tile.row, 1, 1);
                                    tile.refreshNeighbors();
                                }
                            }
                        }
                        // The map is invalidated once after the loop rather than once per tile.
                        state.map.invalidate();

                        resetCursor();

                        prepareGrid();
                        clearSelectionFlag();
                    }
                } else {
                    Tile cellA = getCellAtCursor();
                    if (cellA != null && occupied[cellA.row][cellA.column]) {
                        if (cellA.hasFlags(1024)) {
                            maxHitPoints = cellA.getUnitTypeId();

                            selectedX = cellA.column;
                            selectedY = cellA.row;
                        } else {
                            Enemy occupantB = cellA.getUnitType();
                            cellA.getLevel();

                            // The removal cost is checked only when it is positive.
                            if (occupantB.rangeX > 0 && !state.canAfford(occupantB.rangeX)) {
                                ptn = true;
                            }

                            if (!ptn) {
                                state.spend(occupantB.rangeX, 1);

                                // 残数を戻す
                                if (cellA.hasFlags(512)) {
                                    int val = cellA.getUnitTypeId();
                                    state.types[val].turn++;
                                }

                                state.playSound(16);
                                state.map.remove(cellA, true);

                                prepareGrid();
                            }
                        }
                    }
                }

                // コスト不足のエラー表示
                if (ptn) {
                    return pushCommand(Command.message(Strings.get("資金が足りません")));
                }
            } else if (GameState.isKeyPressed(2)) {
                resetCursor();

                state.clearPopup();
                setMode(0);
            }
        } else if (mode == 2) {
            state.map.updateCursor(state.playData.vars[4], state.map.getPointerY());

            scrollView();

            Tile cellA = getCellAtCursor();
            if (ui.isTapped(1048576)) {
                // The first tap fixes the starting corner, and the second applies the highlighted
                // area. Key 16 clears the corner so the area can be restarted.
                if (selectedX == -1) {
                    if (cellA != null) {
                        selectedX = cellA.column;
                        selectedY = cellA.row;
                        restartMove();
                    }
                } else {
                    Enemy occupantB = state.types[lastSlot];

                    int cost = countMatchingCells();
                    // The whole cost is checked against funds before any cell changes, so a
                    // refused tap changes nothing.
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

                        if (state.map.isEditable(cellB.column, cellB.row)) {
                            if (isWalkable(state.types[lastSlot].typeId, cellB.column, cellB.row)) {
                                // Any existing type is pushed onto the order stack before the new
                                // tile is written, so it stays underneath.
                                if (cellB.getUnitTypeId() != -1) {
                                    cellB.insertOrder(cellB.getUnitTypeId(), cellB.getLevel());
                                }

                                state.map.placeTile(lastSlot, pos[0], pos[1], false);
                            } else if (occupantB.typeId == 65 && cellB.isPathClear() && cellB.getTotalHeight() == 0) {
                                // An existing type-65 floor is removed first so that layer is not
                                // stacked twice. Its level is then recomputed for this position.
                                if (cellB.floorType == 65) {
                                    cellB.removeFirstOrder();
                                }

                                int val = state.map.computeLevel(cellB.column, cellB.row, 65);

                                cellB.insertOrder(65, val);
                                cellB.applyNeighborEffects();
                                state.map.refreshArea(cellB.column, cellB.row, 1, 1);
                                cellB.refreshNeighbors();
                            }
                        }
                    }

                    state.map.invalidate();

                    resetCursor();

                    selectPlayer(lastSlot, false, null, rangeLimit);
                    clearSelectionFlag();
                }
            } else if (GameState.isKeyPressed(2)) {
                resetCursor();

                state.clearPopup();
                setMode(0);
            } else if (GameState.isKeyPressed(9)) {
                cycleRotation();
            } else if (GameState.isKeyPressed(16)) {
                // 選択位置の解除
                state.clearPopup();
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
                if (lastSlot != -1) {
                    if (occupied[cellA.row][cellA.column]) {
                        Enemy occupantB = state.types[lastSlot];
                        Tile cellB = state.map.tiles[hoverSlot][lastTileX];
                        Enemy occupantC = cellB.getUnitType();
                        Group group = cellB.getGroup();

                        // 搭乗ユニットとその状態を記憶する
                        Unit[] array = new Unit[occupantC.pointCount];
                        int[] iArray = new int[occupantC.pointCount];
                        GeometryUtils.fill(iArray, -1);
                        if (group != null && group.occupants != null) {
                            for (int i = 0; i < array.length; i++) {
                                array[i] = group.occupants[i];
                                if (array[i] != null) {
                                    iArray[i] = array[i].action;
                                }
                            }
                        }

                        // Tapping the original cell again rotates in place with no charge. If the
                        // orientation is also unchanged, nothing is moved and only the view is
                        // refreshed.
                        if (cellA.column == lastTileX && cellA.row == hoverSlot) {
                            if (cellA.getLevel() == rangeLimit) {
                                refreshVisibility((Tile) null);
                            } else {
                                // Change notification is switched off only around this removal and
                                // is always switched back on before placing.
                                state.map.notifyChanges = false;
                                state.map.remove(cellA, true);
                                state.map.notifyChanges = true;

                                for (int i = 0; i < occupantB.height; i++) {
                                    for (int j = 0; j < occupantB.width; j++) {
                                        int x = cellA.column - j;
                                        int y = cellA.row - i;
                                        Tile cellC = state.map.tiles[y][x];

                                        if (cellC.hasFlags(4) && !cellC.isFirstOrder(cellC.getUnitTypeId())) {
                                            cellC.insertOrder(cellC.getUnitTypeId(), cellC.getLevel());
                                        }
                                    }
                                }

                                Tile cellD = state.map.place(occupantB.typeId, cellA.column, cellA.row, true, rangeLimit);
                                group = cellD.getGroup();
                                occupantC = cellD.getUnitType();

                                occupantC.turnCounter--;

                                // 搭乗ユニットを引き継ぐ
                                if (occupantC.hasAttr(262144)) {
                                    group.occupants = new Unit[array.length];
                                    for (int i = 0; i < array.length; i++) {
                                        group.occupants[i] = array[i];
                                        if (group.occupants[i] != null) {
                                            group.occupants[i].attackFrame = group;

                                            if (iArray[i] == 6 || iArray[i] == 7) {
                                                array[i].setAction(iArray[i]);
                                            }
                                        }
                                    }
                                }

                                if (group != null) {
                                    // Group state and timer are reset to -1 only when rotating in
                                    // place.
                                    group.state = -1;
                                    group.timer = -1;
                                }

                                refreshVisibility((Tile) null);
                            }
                        } else {
                            // Moving to a different cell removes the original first, then charges
                            // a flat 5000 before placing. The funds check for this amount happens
                            // on the first tap, not here.
                            state.map.remove(cellB, true);

                            state.playSound(15);
                            state.spend(5000, 1);

                            for (int i = 0; i < occupantB.height; i++) {
                                for (int j = 0; j < occupantB.width; j++) {
                                    int x = cellA.column - j;
                                    int y = cellA.row - i;
                                    Tile cellC = state.map.tiles[y][x];

                                    if (cellC.hasFlags(4) && !cellC.isFirstOrder(cellC.getUnitTypeId())) {
                                        cellC.insertOrder(cellC.getUnitTypeId(), cellC.getLevel());
                                    }
                                }
                            }

                            Tile cellD = state.map.place(occupantB.typeId, cellA.column, cellA.row, false, rangeLimit);
                            group = cellD.getGroup();
                            occupantC = cellD.getUnitType();

                            occupantC.turnCounter--;

                            // 搭乗ユニットを引き継ぐ
                            if (occupantC.hasAttr(262144)) {
                                group.occupants = new Unit[array.length];
                                for (int i = 0; i < array.length; i++) {
                                    group.occupants[i] = array[i];
                                    if (group.occupants[i] != null) {
                                        group.occupants[i].attackFrame = group;

                                        if (iArray[i] == 6 || iArray[i] == 7) {
                                            array[i].setAction(iArray[i]);
                                        }
                                    }
                                }
                            }

                            refreshVisibility((Tile) null);

                            blinkTimer = 40;

                            clearSelectionFlag();
                        }
                    }
                } else {
                    if (occupied[cellA.row][cellA.column]) {
                        if (5000L > state.playData.funds[0]) {
                            // 必要な金額がない場合、エラー表示
                            return pushCommand(Command.message(Strings.get("資金が足りません")));
                        }
                        refreshVisibility(cellA);
                    }
                }
                debugStage = 0x27DB;
            } else if (GameState.isKeyPressed(2)) {
                state.clearPopup();
                setMode(0);
            } else if (GameState.isKeyPressed(9)) {
                animating = true;
                cycleRotation();
            }
            debugStage = 0x27DC;
        } else if (mode == 7) {
            if (ui.isHeld(65536) || ui.isHeld(131072)) {
                // The value toggles between 0 and 1. Adding 2 keeps the operand non-negative
                // before the modulo, so (0 - 1 + 2) % 2 = 1.
                state.playData.vars[70] = (state.playData.vars[70] - 1 + 2) % 2;
            } else if (ui.isHeld(262144) || ui.isHeld(524288)) {
                state.playData.vars[70] = (state.playData.vars[70] + 1 + 2) % 2;
            }
            if (ui.isTapped(1048576)) {
                Command command;
                // 0 issues command 32 for the unit found by targetId; 1 issues command 64 for the
                // target's cell.
                if (state.playData.vars[70] == 0) {
                    command = new Command(32);
                    command.unit = state.findUnit(pendingTarget.targetId);
                } else {
                    command = new Command(64);
                    command.cell = pendingTarget.cell;
                }

                pushCommand(command);

                setMode(0);
            } else if (GameState.isKeyPressed(2)) {
                setMode(0);
            }
        }
        debugStage = 0x27DD;

        // This runs after every mode unless an early return skipped it.
        restartMove();

        debugStage = 0x27DE;

        return true;
    }

    // 配置パターンを次に切り替えて設置可能範囲を再計算する
    private void cycleRotation() {
        Enemy enemy = state.types[lastSlot];
        // The current pattern is found by its value in column 1, and the next one is taken with
        // wrap-around. If no entry matches, rangeLimit is left unchanged.
        for (int i = 0; i < enemy.dirs.length; i++) {
            if (enemy.dirs[i][1] == rangeLimit) {
                rangeLimit = enemy.dirs[(i + 1) % enemy.dirs.length][1];
                break;
            }
        }

        // While a picked facility is being moved, reach is recomputed from its original cell.
        if (mode == 4 && lastSlot != -1) {
            computeReach(state.map.tiles[hoverSlot][lastTileX]);
        } else {
            computeReach((Tile) null);
        }

        animFrameA = 0;
    }
}
