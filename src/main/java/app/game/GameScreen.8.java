package app.game;

import app.battle.Entrant;
import app.battle.Facility;
import app.battle.Horse;
import app.battle.Race;
import app.battle.Stage;
import app.game.GameState;
import app.state.RandomUtils;
import app.world.Unit;
import app.world.map.Building;
import app.map.Tile;
import app.map.TileMap;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;

public final class GameScreen extends BaseScreen {

	public static int baseX = 0;

	public int mode;

	@Override
	public final boolean update() throws IOException, InterruptedException {
		super.update();
		busyState = 1;
		debugStage = 0;
		debugStage = 2000;
		int stepsPerFrame;
		// At 10 fps or below, two steps run per frame to keep game speed.
		if (loop.getFps() <= 10) {
			stepsPerFrame = 2;
		} else {
			stepsPerFrame = 1;
		}
		if (mode == 6) {
			// The wait counts in steps, not frames, so a slow frame rate does not lengthen it.
			waitTicks += stepsPerFrame;
			if (waitTicks <= 5) {
				busyState = -1;
				return true;
			}
			setMode(0);
		}
		// 建物のスロットから、別の建物に移ったユニットを外す
		for (int i = 0; i < state.map.layers[64].size(); i++) {
			Building item = (Building) state.map.layers[64].elementAt(i);
			if (item.slots != null) {
				for (int to = 0; to < item.slots.length; to++) {
					Unit _u = item.slots[to];
					if (_u != null && _u.building != item) {
						item.slots[to] = null;
					}
				}
			}
		}
		debugStage = 2002;
		state.updateStatus(1);
		debugStage = 2003;
		debugStage = 2004;
		debugStage = 2005;
		int gameSpeed = state.save.values[11] == 1 ? 2 : 1;
		// Double speed applies only in mode 0, and every other mode ticks once.
		int tickCount = mode != 0 ? 1 : gameSpeed;
		debugStage = 2006;
		if (state.save.values[18] != -1) {
			Race race = state.races[state.save.values[21]];
			debugStage = 2007;
			if (state.save.values[48] == 1) {
				for (int i = 0; i < state.raceEntries.length; i++) {
					Horse h = (Horse) state.horses.elementAt(state.raceEntries[i][0]);
					// Each rank has its own bit in values[49], so each rank's event fires at most
					// once until that bit is cleared. Java masks the shift count to five bits, so
					// ranks of 32 and above would reuse lower bits.
					int bit = 1 << h.rank;
					if ((state.save.values[49] & bit) == 0) {
						state.save.values[49] |= bit;
						if (h.rank == 2) {
							if (!state.hasSeen(225)) {
								state.showEvent(225,
										h.name + "\t" + kairo.android.text.Lang.get(Race.classNames[h.rank]));
							} else {
								state.showEvent(141,
										h.name + "\t" + kairo.android.text.Lang.get(Race.classNames[h.rank]));
							}
						} else if (h.rank > 2) {
							state.showEvent(140, h.name + "\t"
									+ kairo.android.text.Lang.get(Race.classNames[h.rank]));
						}
					}
				}
				for (int i = 0; i < state.races.length; i++) {
					Race other = state.races[i];
					if (other.state == 0 && other.hasFlag(2)) {
						boolean isFocusRace = false;
						for (int j = 0; j < state.raceEntries.length; j++) {
							Horse h = (Horse) state.horses.elementAt(state.raceEntries[j][0]);
							if (h.rank == other.grade) {
								isFocusRace = true;
							}
							if (isFocusRace) {
								break;
							}
						}
						if (isFocusRace) {
							state.addNotice(new int[]{13, i}, 0, null, 200);
						}
					}
				}
				if (!state.hasSeen(166)) {
					for (int i = 0; i < state.raceEntries.length; i++) {
						Horse h = (Horse) state.horses.elementAt(state.raceEntries[i][0]);
						if (h.rank >= 6) {
							state.save.values[6] |= 256;
							state.showEvent(166, h.name);
							break;
						}
					}
				}
				for (int i = 0; i < state.raceEntries.length; i++) {
					Horse h = (Horse) state.horses.elementAt(state.raceEntries[i][0]);
					if (h.stageTurn != -1) {
						int stageIndex = h.stageTurn;
						// The marker is cleared before trainingStage runs, so an entry's stage is
						// applied only once even if this block runs again.
						h.stageTurn = -1;
						h.trainingStage(stageIndex);
						// Integer division truncates, so 57 becomes 54.
						h.stats[1] = h.stats[1] * 95 / 100;
					}
				}
				if (state.save.values[18] == 0 && !state.hasSeen(209)) {
					state.queueEvent(209,
							((Horse) state.horses
									.elementAt(state.save.values[61])).name,
							null);
				}
				if (state.save.values[29] > 0) {
					// The start time is pushed 1800 ahead. A result below 32400 or at 43200 and
					// above falls back to 32400.
					int overRace = state.getTime() + 1800;
					if (overRace < 32400 || 43200 <= overRace) {
						overRace = 32400;
					}
					int[][] lines = race.getPlans();
					Vector list = new Vector();
					for (int i = 0; i < lines.length; i++) {
						int hid = lines[i][0];
						Entrant entrant = state.entrants[hid];
						if (entrant.hasTrait(64)) {
							int pt = 0;
							// The power is a percentage of the cap, and below 10 it adds no
							// tickets. For example, power 50 gives ((50-10)*250)/80+100 = 225, and
							// power 100 gives 90*250/80+100 = 381.
							int power = entrant.power * 100 / entrant.getMaxCap();
							if (power >= 10) {
								pt = ((power - 10) * 250) / 80 + 100;
							}
							if (pt > 0) {
								// The hundreds of pt are whole tickets and the remainder is the
								// chance of one more. At 225 the entrant gets 2 tickets, plus a
								// third with a 25 in 100 chance.
								int tet = pt % 100;
								int count = pt / 100;
								if (RandomUtils.randomInt(100) < tet) {
									count++;
								}
								for (int z = 0; z < count; z++) {
									list.addElement(new Integer(hid));
								}
							}
						}
					}
					// Each slot is swapped with a random slot anywhere in the list, so an entrant
					// with more tickets tends to appear earlier more often.
					for (int z = 0; z < list.size(); z++) {
						RandomUtils.swap(list, z, RandomUtils.randomInt(list.size()));
					}
					if (list.size() > 0) {
						GameState.PendingEvent event = new GameState.PendingEvent();
						event.type = 1;
						event.ids = list;
						event.time = overRace;
						state.pendingEvents.addElement(event);
					}
				}
				// Both flags are set together, so only one of events 142 and 143 is ever shown.
				if (!state.hasSeen(142) && !state.hasSeen(143)) {
					Horse h = (Horse) state.horses.elementAt(state.raceEntries[0][0]);
					if (state.save.values[18] == 0) {
						state.showEvent(142, h.name);
					} else {
						state.showEvent(143, h.name);
					}
					state.shownFlags[143] = 1;
					state.shownFlags[142] = 1;
				}
				if (race.restrictIndex != -1) {
					Stage stage = state.stages[race.restrictIndex];
					int restrictPos = 0;
					for (int i = 0; i < stage.tasks.length; i++) {
						if (stage.tasks[i] == race) {
							// The position is 1-based, and 0 means the race is not among the stage
							// tasks.
							restrictPos = i + 1;
							break;
						}
					}
					for (int i = 0; i < state.raceEntries.length; i++) {
						Horse h = (Horse) state.horses.elementAt(state.raceEntries[i][0]);
						int raced = h.countActiveRaces(stage);
						if (restrictPos == 2 && raced == 2) {
							state.showEvent(265, h.name);
							break;
						}
					}
				}
				if (race.grade >= 6 && !state.hasSeen(264)) {
					if (state.save.values[18] == 0) {
						state.save.values[72] = 0;
					} else {
						state.save.values[72]++;
						if (state.save.values[72] > 0) {
							state.triggerEvent(264);
						}
					}
				}
				if (state.save.values[69] != -1) {
					// values[69] is cleared whether or not the event was shown, so it never
					// carries over to the next result.
					if (GameState.isActive(this) && !state.hasSeen(235)) {
						state.showEvent(235, ((Horse) state.horses.elementAt(state.save.values[69])).name);
					}
					state.save.values[69] = -1;
				}
			}
			debugStage = 2013;
			race.currentIndex++;
			int raceIndex = race.currentIndex;
			if (raceIndex < race.tables.length) {
				race.prepareNext();
				int raceMonth = race.months[raceIndex] + 1;
				if (raceIndex == race.tables.length - 1) {
					state.showMessage(0,
							formatText("最終戦は <0>月 <1>です",
									new StringBuilder().append(raceMonth).append("\t").append(race.getNames()).toString()));
				} else {
					state
							.showMessage(0,
									formatText("次戦は <0>月 <1>です",
											new StringBuilder().append(raceMonth).append("\t").append(race.getNames()).toString()));
				}
			} else {
				// A missing or too-high selection is clamped to the current value of values[18].
				if (race.selectedIndex == -1 || race.selectedIndex > state.save.values[18]) {
					race.selectedIndex = state.save.values[18];
				}
				race.setWaiting(state.save.values[18] == 0);
				if (state.save.values[18] == 0) {
					race.tickCount++;
					Horse winner = (Horse) state.horses.elementAt(state.save.values[61]);
					if (race.tickCount == 1) {
						if (state.checkCondition(race.condition)) {
							state.runScript(race.startRules, true, new StringBuilder().append(race.name).append("\t").append(winner.name).toString(), null, 0);
						} else {
							state.runScript(race.endRules, true, new StringBuilder().append(race.name).append("\t").append(winner.name).toString(), null, 0);
						}
						if (race.distanceStep > 0) {
							state.addReward(new int[]{12, race.distanceStep}, 3, formatText("副賞『<co=0000C8><0></co>』<1>枚獲得", new StringBuilder().append("馬メダル\t").append(race.distanceStep).toString()));
						}
						if (race.paceTable.length > 0) {
							for (int i = 0; i < race.paceTable.length; i++) {
								Facility f = state.facilities[race.paceTable[i][0]];
								boolean success = true;
								if (f.kind == 5) {
									if (state.progress.flags[6][race.id + 100] == 1) {
										success = false;
									}
								} else if (f.getLevelWithBonus() <= 0 || f.phase == 0) {
									success = false;
								}
								if (success) {
									if (f.kind == 5) {
										state.progress.flags[6][race.id + 100] = 1;
									}
									String msg = race.paceTable[i][1] > 1 ? formatText("副賞『<co=0000C8><0></co>』<1>個獲得", new StringBuilder().append(f.title).append("\t").append(race.paceTable[i][1]).toString()) : formatText("副賞『<co=0000C8><0></co>』獲得", f.title);
									state.addReward(new int[]{22, race.paceTable[i][0], race.paceTable[i][1]}, 3, msg);
								}
							}
						}
						if (race.distanceStep <= 0) {
							int[][] prizes = race.paceTable;
						}
					}
					if (race.hasFlag(8)) {
						race.setState(2);
					}
				}
			}
			// These markers are reset so the race-result block runs only once per result.
			state.save.values[18] = -1;
			state.save.values[48] = 0;
			state.save.values[21] = -1;
			if (state.save.texts[1].length() > 0) {
				// Records are tab-separated and fields are comma-separated, with the horse index
				// first. A non-numeric field throws NumberFormatException.
				String[] train = kairo.android.text.Strings.split(state.save.texts[1], "\t");
				for (int i = 0; i < train.length; i++) {
					String[] str = kairo.android.text.Strings.split(train[i], ",");
					int hid = Integer.parseInt(str[0]);
					Horse horse = (Horse) state.horses.elementAt(hid);
					if (horse.state == 2 && horse.stageTurn != 3) {
						Integer.parseInt(str[1]);
						// The stat index falls in 2..5 and the gain in 5..9. A stat already at its
						// maximum gets a gain of a third, at least 1, which is 1..3.
						int ups = RandomUtils.randomInt(4) + 2;
						int lvl = RandomUtils.randomInt(5) + 5;
						if (horse.stats[ups] >= horse.getMaxStat(ups)) {
							lvl = GameState.max(lvl / 3, 1);
						}
						state.addReward(new int[]{26, horse.id, ups, lvl}, 0,
								formatText("<co=0,0,200><0></co>の<co=0,0,200><1></co>が <co=0,0,200>+<2></co> アップ",
										new StringBuilder().append(horse.name).append("\t").append(Horse.nameJpLong[ups]).append("\t").append(lvl).toString()));
					}
				}
			}
			// Cleared so the same training rewards are not granted again.
			state.save.texts[1] = "";
			paused = true;
		}
		debugStage = 2017;
		boolean result;
		if (GameState.isRequested(4)) {
			busyState = -1;
			result = transition(pendingChoice);
		} else if (GameState.isRequested(3)) {
			busyState = -1;
			result = transition(new Choice(11));
		} else {
			if (GameState.isRequested(2)) {
				setMode(0);
			}
			// The flag is read and cleared together, so a drag limits only this frame to one tick.
			boolean postAction = dragging;
			dragging = false;
			if (postAction) {
				tickCount = 1;
			}
			debugStage = 2020;
			// The loop runs at most 4 times. The first step always runs, extra steps run only when
			// canRunExtraStep allows, and the loop stops as soon as this screen is no longer
			// active.
			for (int n = 0; n < tickCount * stepsPerFrame; n++) {
				if (!GameState.isActive(this)) {
					break;
				} else {
					if (n == 0 || canRunExtraStep()) {
						tickGame(n);
					}
				}
			}
			busyState = -1;
			// The counter wraps to 0 when it reaches Integer.MAX_VALUE, so it never goes negative.
			frame = (frame + 1) % Integer.MAX_VALUE;
			if (saveRequested) {
				state.saveGame(true);
				saveRequested = false;
			}
			result = true;
		}

		return result;
	}

	@Override
	public final boolean onLeave() {
		super.onLeave();
		state.resetInput();
		state.popups.removeAllElements();
		if (loop.indexOf(state.currentForm) == -1) {
			host.quit();
		}
		return true;
	}

	public int frame;
	public int cursorX;
	public int cursorY;
	public Unit focusUnit;
	public Unit pendingTarget;
	public boolean hasTarget;
	public int lastYear;
	public int lastMonth;
	public int lastDay;
	public int lastMoney;
	public long lastTime;

	/** カーソル位置リセット */
	public final void resetCursor() {
		// Integer.MAX_VALUE means no touch has been recorded.
		lastTouchY = Integer.MAX_VALUE;
		lastTouchX = Integer.MAX_VALUE;
	}

	/** ヘッダー画像を作り直して黒で塗る */
	public final void initView() {
		// The old graphics and image are disposed before the new header replaces them.
		if (state.headerImage != null) {
			state.headerGraphics.dispose();
			state.headerImage.dispose();
		}
		state.headerImage = Image.create(
				renderer.getWidth(), baseY);
		state.headerGraphics = state.headerImage.getGraphics();
		lastMonth = -1;
		lastDay = -1;
		lastTime = -1L;
		lastMoney = -1;
		lastYear = -1;
		Graphics _g = state.headerGraphics;
		_g.setColor(Graphics.rgb(0, 0, 0));
		_g.fillRect(0.0f, 0.0f, state.headerImage.getWidth(),
				state.headerImage.getHeight());
		resetCursor();
	}

	private boolean[][] occupied;
	private int[][] costGrid;
	private boolean[][] blocked;
	private int selectedX;
	private int selectedY;
	private int stepCount;
	private int lastTouchX;
	private int lastTouchY;
	private int elapsedTicks;
	private int anchorX;
	private int anchorY;
	public boolean dirty;
	public boolean dragging;
	public boolean saveRequested;
	private int areaLeft;
	private Choice pendingChoice;
	private int waitTicks;
	private int busyState;
	private int debugStage;
	private int selectionMode;
	public int[] dirtyRect = new int[4];
	public int[] cachedBounds = new int[4];
	private int areaTop;
	private int areaWidth;
	private int areaHeight;

	/** マップの通行情報を作り直す */
	public final boolean prepareGrid() {
		setMode(3);
		selectedX = -1;
		selectedY = -1;
		TileMap m = state.map;
		int w = m.getWidth();
		int h = m.getHeight();
		// The grids are reallocated only when the map size changes, otherwise the arrays are
		// reused and overwritten.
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
					occupied[y][x] = tile.isBlocked();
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
		// blocked starts each time as a copy of occupied.
		for (int j = 0; j < blocked.length; j++) {
			for (int k = 0; k < blocked[j].length; k++) {
				blocked[j][k] = occupied[j][k];
			}
		}
		focusUnit = null;
		hasTarget = false;
		pendingTarget = null;
		stepCount = 0;
		dirty = false;
		return true;
	}

	/** ターン開始 */
	public final void startTurn() {
		focusUnit = null;
		pendingTarget = null;
		elapsedTicks = 0;
		anchorX = state.save.values[4];
		anchorY = state.save.values[5];
		setMode(8);
		hasTarget = false;
		// The counter keeps growing, but the index is clamped, so once it passes the end the last
		// rectangle is reused.
		int[] range = blockRects[GameState
				.min(state.save.values[52], blockRects.length - 1)];
		state.save.values[52]++;
		areaLeft = range[0];
		areaTop = range[1];
		// Right and bottom are inclusive. For example, {7, 5, 13, 6} gives left 7, top 5, width 7
		// and height 2.
		areaWidth = (range[2] - range[0]) + 1;
		areaHeight = (range[3] - range[1]) + 1;
		loop.attach(this);
	}

	/** 範囲の左・上・右・下 */
	private static final int[][] blockRects = { { 7, 5, 13, 6 }, { 5, 5, 6, 12 },
			{ 5, 3, 13, 4 }, { 3, 3, 4, 12 }, { 3, 1, 13, 2 }, { 1, 1, 2, 12 } };

	final int[][] directionTable = {  { 0, 0, 30, 60, 160},
			{ 4, 0, 30, 60, 160}, { 5, 0, 30, 60, 128}, { 6, 0, 0, 0, 0 },
			{19, 0, 0, 0, 0},	   { 20, 60,30,0,128 }, {21, 0, 30, 60,160},
			{24, 0, 30, 60,160} };

	public final int progressPercent() {
		// getSpeed must not return 0, or the division throws ArithmeticException.
		return (this.renderer.getWidth() - baseX) * 100 / getSpeed();
	}

	public final int elapsedTime() {
		return baseX - cursorX;
	}

	public final int remainingSpace() {
		return baseY - cursorY;
	}


	public static int baseY = 23;
	/**
	 * This is computed once at class load from baseY, giving 217. Later changes to baseY do not
	 * update it.
	 */
	public static int viewHeight = 240 - GameScreen.baseY;
	public static boolean paused = false;

	@Override
	public final String toString() {
		return new StringBuilder().append("FarmForm:")
				.append(mode).append(",")
				.append(busyState).append(",")
				.append(debugStage).toString();
	}

}
