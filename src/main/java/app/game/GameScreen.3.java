package app.game;

import app.battle.Entity;
import app.battle.Facility;
import app.battle.Factor;
import app.battle.Horse;
import app.battle.Horse3;
import app.state.GeometryUtils;
import app.state.MathUtil;
import game.unit.SavedRecord;
import app.unit.Unit;
import app.unit.map.MapObject;
import app.map.Tile;
import app.map.TileMap;
import java.util.Vector;

import kairo.android.graphics.shape.Vec2;
import kairo.android.text.TextUtil;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.UrlOpener;
import kairo.android.util.Interpolator;

/**
 * Main play screen: each call to tickGame advances the simulation by one step, runs the timed mode
 * animations and handles input, and the panel helpers keep the view inside the tile map.
 */
public final class GameScreen extends BaseScreen {

	protected Vec2 leftAnim;
	protected Vec2 attackPaint;

	public boolean canScroll;

	public static int comboCount = 0, baseY = 23,
			viewWidth = 240,
			viewHeight = 240 - baseY;

	public static boolean paused = false;

	public boolean dragging, selecting, dirty;

	public int mode;
	private int itemCount, anchorX, anchorY;
	public int buffer[], pauseTicks, clickCount, level, menuCount, dayTick;
	private int tickPhase, debugStage, lastSlot, attackPower, defense, experience, actionsLeft, hoverType;

	private Command pendingDialog;

	/**
	 * One row per mode (0 to 8), holding the min and max index into MathUtil.valueTable that
	 * applyStateBounds passes to setIntervals.
	 */
	private static final int[][] stateLimits = new int[][]{
			{3, 4}, {0, 2}, {0, 2}, {0, 2},
			{0, 2}, {0, 0}, {0, 0}, {0, 2}, {0, 0},
	};

	public int clockState, lastDayA, boundsWidth, boundsHeight;
	public long lastTick;

	public static final int COLOR_GREEN;

	static {
		COLOR_GREEN = Graphics.getColor(89, 182, 50);
	}

	public Unit focusUnit, pendingTarget;
	public Tile focusCell;
	public int scrollX, scrollY, selectedIndex, hoverSlot, cursorX, cursorY;
	public int[] lowValues = new int[4];
	public int[] highValues = new int[4];
	int[] points;
	private boolean[][] reachable, marked;
	private int selectedX, selectedSlot, frameCount3, moveSteps, attackSteps, pathLength;
	protected boolean busy;


	/**
	 * Bounds the focus point in vars 4 and 5 to the map with a 6-pixel margin, then puts the
	 * view's top-left so that point sits at its centre.
	 */
	private void layoutPanel(int x, int y) {

		TileMap tileMap = state.tileMap;
		int right = tileMap.originX + tileMap.pixelWidth;
		int bottom = tileMap.originY + tileMap.pixelHeight;

		state.vars.values[4] = MathUtil.clamp(x, tileMap.originX, right - 6);
		state.vars.values[5] = MathUtil.clamp(y, tileMap.originY, bottom - 6);

		cursorX = MathUtil.clamp(state.vars.values[4] - progressPercent() / 2, tileMap.originX, right - progressPercent());
		// For Y, the top bound is applied first and the bottom bound last.
		cursorY = MathUtil.atLeast(state.vars.values[5] - getProgressPercent() / 2, tileMap.originY);
		cursorY = MathUtil.atMost(cursorY, bottom - getProgressPercent());
	}

	/**
	 * Returns false when another scene is current during a render-interval call, or when event 100
	 * has just been started; the early dialog path returns true.
	 */
	private boolean tickGame(int renderInterval) {
		boolean check = true;
		viewWidth = display.getWidth() - comboCount;
		viewHeight = display.getHeight() - baseY;

		tickPhase = 1;

		state.hoverIndex = -1;
		state.hoverUnit = null;
		state.hoverTile = null;
		state.hoverObject = null;
		state.hoverX = -1;
		state.hoverY = -1;

		tickPhase = 2;

		// A dialog queued on an earlier tick is handled only on a call with renderInterval 0, and
		// the finally clears it on every path, including the quit path.
		if (pendingDialog != null) {
			if (renderInterval > 0) {
				return true;
			}

			try {
				// 製品版のページを開く
				if (pendingDialog.actionId == 100) {
					sceneManager.quit();
					String packageName = IApplication.getContext().getPackageName();
					// The market id is the package name with its final character dropped.
					UrlOpener.open(new StringBuilder("market://details?id=").append(packageName.substring(0, packageName.length() - 1)).toString());
					return true;
				}
			} finally {
				pendingDialog = null;
			}
		}

		tickPhase = 3;

		if (pendingDialog != null) {
			return true;
		}

		if (renderInterval > 0 && sceneManager.getCurrent() != this) {
			return false;
		}

		// The modulo wraps the counter to 0 before it can reach Integer.MAX_VALUE, so the
		// increment never overflows.
		frameCount3 = (frameCount3 + 1) % Integer.MAX_VALUE;

		int h = state.getHour();
		tickPhase = 4;

		if (!state.hasFlag(100)) {
			state.startEvent(100, state.vars.texts[0], null);
			return false;
		}

		// 選択解除
		if (pendingTarget != null
				&& (pendingTarget.activity == 8 || pendingTarget.activity == 1
				|| state.units.indexOf(pendingTarget) == -1)) {
			pendingTarget = null;
		}

		// Eases the view toward the focus over 6 steps (itemCount 0 to 5). After that, mode 5
		// drops back to mode 0, or the dirty pass just ends. focusCell must be set whenever
		// focusUnit is null.
		if (mode == 5 || dirty) {
			int centerX;
			int centerY;

			if (focusUnit != null) {
				Unit unit = focusUnit;

				centerX = (int) unit.posX;
				centerY = (int) unit.posY - 10 - unit.height - Unit.getHeadOffset();
			} else {
				Tile tile = focusCell;
				centerX = tile.getScreenX() + 30;
				centerY = tile.getScreenY() + 15;
			}

			layoutPanel(Interpolator.interpolate(anchorX, centerX, 5, itemCount, 0), Interpolator.interpolate(anchorY, centerY, 5, itemCount, 0));
			actionsLeft = 40;
			if (++itemCount >= 6) {
				if (mode == 5) {
					setMode(0);
				} else {
					dirty = false;
				}
			}
		}

		if (!dirty) {

			// Area-clearing sequence driven by itemCount: steps 0 to 9 pan, step 20 clears tiles
			// and draws borders, step 30 or later rebuilds and returns to mode 0.
			if (mode == 8) {

				TileMap map = state.tileMap;

				// Pans to the middle of the longer side. For example, 4 columns by 2 rows targets
				// tiles[moveSteps][lastSlot + 2].
				Tile centerTile = attackSteps > pathLength
						? map.tiles[moveSteps][lastSlot + attackSteps / 2]
						: map.tiles[moveSteps + pathLength / 2][lastSlot];

				int screenX = centerTile.pixelX;
				int screenY = centerTile.pixelY;

				if (itemCount <= 9) {
					layoutPanel(Interpolator.interpolate(anchorX, screenX, 8, itemCount, 0),
							Interpolator.interpolate(anchorY, screenY, 8, itemCount, 0));
					actionsLeft = 40;
				}

				int minCol = pathLength > 0 ? map.minCol : map.minRow;
				int maxCol = pathLength > 0 ? map.maxCol : map.maxRow;

				if (itemCount == 20) {

					for (int i = 0; i < pathLength; i++) {
						for (int j = 0; j < attackSteps; j++) {
							int col = lastSlot + j;
							int row = moveSteps + i;

							state.tileMap.clearTile(map.tiles[row][col]);
							if (map.tiles[row][col].canGrow()) {
								map.tiles[row][col].setTimer(60, GeometryUtils.random(3));
							}
						}
					}

					// Bounds only grow toward lower indices. minCol and minRow must stay at least
					// 1, because the border rows below index minCol - 1 and minRow - 1.
					if (lastSlot < map.minCol) map.minCol = lastSlot;
					if (moveSteps < map.minRow) map.minRow = moveSteps;

					// autoRefresh is off while the border tiles are batch-placed and is restored
					// once they are done.
					state.tileMap.autoRefresh = false;
					for (int i = map.minRow; i <= map.maxRow; i++) {
						int j = map.minCol - 1;
						if (map.tiles[i][j].getType() != 58) {
							state.tileMap.clearTile(map.tiles[i][j]);
							state.tileMap.placeTile(58, j, i, true, 4);
						}
					}

					for (int j = map.minCol; j <= map.maxCol; j++) {
						int i = map.minRow - 1;
						if (map.tiles[i][j].getType() != 58) {
							state.tileMap.clearTile(map.tiles[i][j]);
							state.tileMap.placeTile(58, j, i, true, 3);
						}
					}
					state.tileMap.autoRefresh = true;
				}

				if (itemCount >= 30) {

					map.rebuild();
					layoutPanel(cursorX + viewWidth / 2, cursorY + viewHeight / 2);
					setMode(0);
					state.startEvent(162, null, null);
					sceneManager.refresh(this);
				}

				itemCount++;
			}

			if (mode == 0 || mode == 1 || mode == 2 || mode == 3
					|| mode == 4 || mode == 8 || mode == 8) {
				state.updateTimers();
				state.updateEffects();
			}

			if (mode == 0) {

				if (paused) {
					updateSpawnRange();
					paused = false;
				}

				tickPhase = 12;

				// The count is shared with the horse loop below, so all units spawned in one tick
				// are staggered together. The first gets no delay. Later ones get spawnCount * 20,
				// or (spawnCount - 1) * 20 + 15 when compact: the second spawn gets 20, or 15 if
				// compact.
				int spawnCount = 0;

				// horse3 → unit
				for (int i = 0; i < state.horses.size(); i++) {
					Horse3 horse3 = (Horse3) state.horses.elementAt(i);
					if (horse3.status == 2 && !horse3.away) {
						Unit unit = state.findUnit(horse3);
						if (unit == null) {
							unit = state.createUnit(1, horse3.id + 1000);
							unit.setHorse(horse3);
							int[] spawnPos = state.tileMap.getEntrances()[0].getPosition();
							unit.setPosition(spawnPos[0], spawnPos[1], 6);
							if (spawnCount == 0) {
								unit.setMoveType(0);
							} else {
								int offsetX = spawnCount * 20;
								if (horse3.compact) {
									offsetX = (spawnCount - 1) * 20 + 15;
								}
								unit.setMoveType(1);
								unit.setDelay(offsetX);
								unit.setDirection(0);
							}
							unit.anchorX = horse3.getValue(2);
							spawnCount++;

							if (!state.hasFlag(135)) {
								state.setFlag(135);
							}
						}
					}
				}

				// 不要なUNIT削除
				int removeCount = 0;
				// Iterates backward so removeUnit does not shift unvisited entries.
				for (int i = state.unitLists[1].size() - 1; i >= 0; i--) {
					Unit unit = (Unit) state.unitLists[1].elementAt(i);
					if (unit.record.status != 2) {
						unit.cancelAction();
						unit.clearRoute();
						state.removeUnit(unit);
						removeCount++;
					}
				}

				// horse → unit
				for (int i = 0; i < state.horseSlots.length; i++) {
					Horse h2 = state.horseSlots[i];
					if (h2.status != 2 || state.findHorseUnit(h2.id) != null) {
						continue;
					}
					Unit u = state.createUnit(0, h2.id);
					int[] spawnPos = state.tileMap.getEntrances()[0].getPosition();
					u.setPosition(spawnPos[0], spawnPos[1], 3);
					if (spawnCount == 0) {
						u.setMoveType(0);
					} else {
						u.setMoveType(1);
						u.setDelay(spawnCount * 10);
						u.setDirection(0);
					}
					spawnCount++;
				}

				// 古いhorseユニット削除
				for (int i = state.unitLists[0].size() - 1; i >= 0; i--) {
					Unit unit = (Unit) state.unitLists[0].elementAt(i);
					if (unit.getHorse().status != 2) {
						unit.cancelAction();
						unit.clearRoute();
						state.removeUnit(unit);
						removeCount++;
					}
				}

				// Lists are rebuilt only when this tick added or removed a unit.
				if (spawnCount > 0 || removeCount > 0) {
					state.rebuildLists();
				}

				// The counter keeps falling below 0 until a roll succeeds, so the roll repeats
				// every tick until then; a success resets it to 40.
				if (--state.vars.values[41] <= 0) {

					int season = state.getHour();

					int weight = 0;
					int busyTime = 0;

					for (int i = 0; i < state.horseSlots.length; i++) {
						Horse h2 = state.horseSlots[i];
						if (h2.hasFlag(64)) {
							weight += h2.getScore();
							busyTime += h2.maxScore;
						}
					}

					int cost = Interpolator.interpolate(110, 90, weight, busyTime, 80);

					// Hours 6 to 16 give 84, hours 5 and 17 to 18 give 120, and all other hours
					// give 360. The result is then scaled by cost percent: 84 * 90 / 100 = 75.
					int baseCost = (6 <= season && season <= 16) ? 84 : (5 <= season && season <= 18) ? 120 : 360;
					baseCost = baseCost * cost / 100;

					if (GeometryUtils.random(MathUtil.atLeast(baseCost, 1)) == 0) {
						triggerRandomEvent();
						state.vars.values[41] = 40;
					}
				}

				for (int i = 0; i < state.horseSlots.length; i++) {
					if (state.horseSlots[i].cooldown > 0) {
						state.horseSlots[i].cooldown--;
					}
				}

				// メッセージカウント
				int selected = -1;
				// Every countdown ticks down, and the first one that reaches 0 is chosen. It is
				// released only while messageQueue is empty, so at most one message comes out per
				// tick.
				for (int i = 0; i < state.pendingMessages.size(); i++) {
					int[] q = (int[]) ((Object[]) state.pendingMessages.elementAt(i))[3];
					if (q[1] > 0) q[1]--;
					selected = (selected == -1 && q[1] <= 0) ? i : selected;
				}

				// メッセージ取り出し
				if (state.messageQueue.size() == 0 && selected != -1) {
					Object[] pop = (Object[]) state.pendingMessages.elementAt(selected);
					state.pendingMessages.removeElementAt(selected);

					String message = (String) pop[2];
					// An entry with empty text applies its result and shows nothing. Kind 2 also
					// passes addr[0].
					state.applyResult((int[]) pop[0], message.length() == 0);

					if (message.length() > 0) {
						int kind = (Integer) pop[1];
						int[] addr = (int[]) pop[3];
						if (kind == 2) {
							state.showMessage(kind, message, addr[0]);
						} else {
							state.showMessage(kind, message);
						}
					}
				}

				// Removal steps i and size back so the next record is not skipped.
				int size = state.savedRecords.size();

				for (int i = 0; i < size; i++) {

					SavedRecord data = (SavedRecord) state.savedRecords.elementAt(i);

					// 時刻指定の予約はその時刻まで待つ
					if (data.hour != -1) {
						if (h != data.hour) {
							continue;
						}
						data.hour = -1;
					}

					if (--data.delay > 0) {
						continue;
					}

					state.savedRecords.removeElementAt(i);
					i--;
					size--;

					// Vars 8 and 9 are set before applyRewards runs.
					state.vars.values[8] = data.firstParam;
					state.vars.values[9] = data.secondParam;

					state.applyRewards(data.effects, true, data.source, data.target, data.option);
				}

				tickPhase = 13;

				if (renderInterval == 0) {
					state.overlays.items[0].update();
					state.overlays.items[1].update();
				}

				// Side 1 is rescanned from the start every tick. Other sides resume where they
				// stopped. Side 0 is never scanned. At most one entity starts per countdown, and a
				// start resets the countdown to random(40) + 40.
				state.bonusIndexes[1] = 0;

				if (state.bonusCountdown <= 0) {

					int[] idx = state.bonusIndexes;

					outer:
					for (int side = 1; side < state.bonusGroups.length; side++) {

						Entity[] list = state.bonusGroups[side];

						while (idx[side] < list.length) {

							Entity entity = list[idx[side]];

							if (entity.isReady() && entity.tryStart()) {
								state.bonusCountdown = GeometryUtils.random(40) + 40;
								break outer;
							}

							idx[side]++;
						}
					}

				} else {
					state.bonusCountdown--;
				}

				// -1 means nothing is scheduled. Var 43 counts ticks up to var 44, then the
				// command at commandCodes[var 42] is pushed once.
				if (state.vars.values[42] != -1) {
					state.vars.values[43]++;
					if (state.vars.values[43] >= state.vars.values[44]) {
						pushCommand(Command.fromEvent(state.commandCodes[state.vars.values[42]]));
						state.vars.values[42] = -1;
					}
				}

				for (int i = 0; i < state.facilities.length; i++) {

					Facility facility = state.facilities[i];

					if (facility.phase != 2) {
						continue;
					}

					if (++facility.progress < facility.duration) {
						continue;
					}

					// Kind 5 needs var 60 to hold a valid factor index when it completes; the
					// index is cleared to -1 after the command is queued.
					if (facility.kind == 5) {

						facility.setPhase(1);

						Factor factor = state.factors[state.vars.values[60]];
						factor.activate();

						Command c = new Command(81);
						c.factor = factor;
						c.horse = (Horse3) state.horses
								.elementAt(factor.horseIndex);

						pushCommand(c);
						state.vars.values[60] = -1;

					} else {

						facility.setPhase(3);

						// altResults are used only when results is empty and altResults is not;
						// the flag scan below picks its list the same way.
						if (facility.results.length == 0
								&& facility.altResults.length > 0) {

							state.applyRewards(facility.altResults, true, null, null, 0);

						} else {
							state.applyRewards(facility.results, true, null, null, 0);
						}

						state.showMessage(0,
								formatText("<co=0,0,200><0></co>の研究完了",
										facility.name));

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

				// Off work hours, time runs at 1600 per tick instead of 160 when nothing is
				// pending and no side 0 or 1 unit is in an activity other than 4, 7 or 10.
				boolean flag2 = state.isWorkTime();

				int time = 160;

				if (!flag2) {

					// 全員待機中なら時間を早める
					boolean flag = state.getPendingCount() <= 0;

					if (flag) {

						for (int j = 0; j < state.units.size(); j++) {
							Unit u = (Unit) state.units
									.elementAt(j);

							if ((u.side == 1 || u.side == 0)
									&& u.activity != 4 && u.activity != 7 && u.activity != 10) {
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

				if (state.revision != state.getRevision()) {

					MathUtil.reset();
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

				// Var 12 makes this run only once; it is set before saveProgress.
				if (state.vars.values[12] == 0 && y == 15 && month == 2 && day == 3
						&& sec + time >= 86400) {

					state.vars.values[12] = 1;

					state.progress.values[11] = 1;

					state.saveProgress();

					state.startEvent(101, state.vars.texts[0] + "\t16", null);

					return pushCommand(new Command(14));
				}

				// Runs only on the tick that crosses out of work time, resetting side 0 and 1
				// units that were in activity 0 or 5.
				if (flag2 && !state.isWorkTime()) {

					for (int j = 0; j < state.units.size(); j++) {
						Unit u = (Unit) state.units
								.elementAt(j);

						if ((u.side == 1 || u.side == 0)
								&& (u.activity == 0 || u.activity == 5)) {
							u.cancelAction();
							u.clearRoute();
							u.resetAction();
						}
					}
				}

				tickPhase = 15;
				if (!shouldUpdate()) {
					return true;
				}

				tickPhase = 133;
				try
				{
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
					// Dead units are collected and removed after the loop so the list is not
					// changed while it is being walked. A failing removal does not stop the
					// remaining ones.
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
							state.removeUnit((Unit) vector.elementAt(i));
						}
						catch (Exception ex2)
						{
						}
					}
				}

				tickPhase = 22;
				state.tileMap.autoUpdate = false;
				boolean flag = false;
				for (int i = 0; i < state.tileMap.mapObjects.size(); i++)
				{
					try
					{
						if (((MapObject) state.tileMap.mapObjects.elementAt(i)).update())
						{
							flag = true;
						}
					}
					catch (Exception ex2)
					{
						// A map object that throws is dropped, and i steps back to stay on the
						// next entry.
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
			else if (mode == 1 && hoverSlot > 0)
			{
				hoverSlot--;
			}

			tickPhase = 10000;

			// Input is handled only on calls with renderInterval 0.
			check = (renderInterval == 0) ? handleInput() : true;

			tickPhase = 10001;

			try
			{
				for (int i = state.tileMap.visible.size() - 1; i >= 0; i--)
				{

					MapObject u = (MapObject) state.tileMap.visible
							.elementAt(i);

					if (u.changed)
					{

						u.refresh(!u.hidden);
						u.hidden = false;
					}
				}
			}
			catch (Exception ex)
			{
			}

			// Changed objects are refreshed once, and then the visible list is emptied every tick.
			if (state.tileMap.visible.size() > 0)
			{
				state.tileMap.visible.removeAllElements();
			}

			tickPhase = 10002;
		}

		return check;
	}


	private void setMode(int newMode) {
		// applyStateBounds must run before mode is reassigned, because it reads the previous mode.
		applyStateBounds(newMode);
		frameCount3 = 0;
		pendingDialog = null;
		mode = newMode;
		dirty = false;
	}

	/**
	 * Inverse of layoutPanel: the top-left is bounded first, and the centre in vars 4 and 5 is
	 * derived from it.
	 */
	private void centerPanel(int x, int y) {

		TileMap tileMap = state.tileMap;
		int right = tileMap.originX + tileMap.pixelWidth;
		int bottom = tileMap.originY + tileMap.pixelHeight;

		cursorX = MathUtil.clamp(x, tileMap.originX, right - progressPercent());
		cursorY = MathUtil.atLeast(y, tileMap.originY);
		cursorY = MathUtil.atMost(cursorY, bottom - getProgressPercent());

		state.vars.values[4] = cursorX + progressPercent() / 2;
		state.vars.values[5] = cursorY + getProgressPercent() / 2;
	}

	private void applyStateBounds(int newMode) {

		int[] limit = stateLimits[newMode];
		if (limit == null) {
			return;
		}

		int minIndex = limit[0];
		int maxIndex = limit[1];

		// For modes 1 and 2, selectedSlot must be a valid slot index here. A match forces min
		// index 9, and leaving mode 2 with a selection forces max index 16.
		if ((newMode == 1
				|| (newMode == 2 && selectedX == -1)
				|| (newMode == 4 && selectedSlot != -1))
				&& state.slots[selectedSlot].isActive()) {
			minIndex = 9;
		}

		if (mode == 2 && selectedX != -1) {
			maxIndex = 16;
		}

		setIntervals(MathUtil.valueTable[minIndex], MathUtil.valueTable[maxIndex]);
	}
}
