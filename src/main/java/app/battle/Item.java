/*
 * Builds an item definition from one 19-column tab-separated record and keeps the run state that
 * save and load stream. reset seeds cost and duration from params, and starts the item in phase 1
 * when category or flag 1 calls for it. setPhase latches hasBegun on the first move from 0 to 1.
 * activate, begin and isReady pass eventIds to the shared RanchState, and updateCost raises cost
 * from the progress summed over every facility. The shared RanchState is captured by the first
 * parsed Item, so these calls need one to exist.
 */
package app.battle;

import app.game.BaseScreen;
import app.state.GeometryUtils;
import app.state.RanchState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

/**
 * An item parsed from one tab-separated line, plus the run state that save and load carry.
 */
public final class Item extends Entity {
	public static final int effectStatIds[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1, -1, -1 };
	/**
	 * Static and shared by every Item. Only the parsing constructor sets it, never the no-argument
	 * one.
	 */
	public static RanchState gameData = null;
	public String title;
	public int costs[];
	public int params[];
	public int category;
	public int cost;
	/**
	 * 0 means done for isDone, and 2 adds extraA and extraB to the saved stream.
	 */
	public int phase;
	public boolean hasBegun;
	/**
	 * Seeded from category by reset. A positive value starts the item in phase 1.
	 */
	public int daysLeft;
	public int duration;
	public int progress;
	public int stepA;
	public int stepB;
	public int stepC;
	public int counter;
	public int winCount;
	public int streak;
	public int[][] gates;
	public int kind;
	private int baseLevel;
	public int sortKey;
	public int tier;
	public int[][] options;
	public int[][][] tables;
	/** options under its other name (set with it). */
	public int[][] effects;
	public int[][] conditions;
	public int[][] eventIds;
	private int baseValue;
	public int[][] schedule;
	public String description;
	public int[][] extraFlags;
	public int limit;
	public int extraA;
	public int extraB;
	public boolean flagged;
	/** Columns under the names the ranch screen reads: the results of a finished research
	 * (extraFlags, or gates while that is empty). */
	public int[][] results, altResults;

	/**
	 * Leaves every field at its default, including a null params, so reset cannot run on an
	 * instance built this way until its fields are filled.
	 */
	public Item() {}

	/**
	 * Expects 19 tab-separated columns in this fixed order.
	 */
	public Item(int index, String line) {
		if (gameData == null) {
			gameData = RanchState.getInstance();
		}
		this.index = index;
		String[] parts = StringUtil.split(line, "\t", true);
		// Advanced after each read, so the assignments below consume the columns strictly in
		// order.
		int columnIndex = 0;
		this.title = parts[columnIndex++];
		this.kind = Integer.parseInt(parts[columnIndex++]);
		this.baseLevel = Integer.parseInt(parts[columnIndex++]);
		this.category = Integer.parseInt(parts[columnIndex++]);
		this.tier = Integer.parseInt(parts[columnIndex++]);
		this.costs = GeometryUtils.parseIntArray(parts[columnIndex++]);
		this.params = GeometryUtils.parseIntArray(parts[columnIndex++]);
		// Columns 7, 14, 15 and 16 go through Requirement.parseMatrix, and the other matrices use
		// GeometryUtils.
		this.gates = Requirement.parseMatrix(parts[columnIndex++]);
		// Same array as gates, not a copy, so a change made through either name shows in both.
		this.altResults = this.gates;
		this.baseValue = Integer.parseInt(parts[columnIndex++]);
		this.sortKey = Integer.parseInt(parts[columnIndex++]);
		this.options = GeometryUtils.parseIntMatrix(parts[columnIndex++]);
		this.effects = this.options;
		this.tables = GeometryUtils.parseIntCube(parts[columnIndex++]);
		this.schedule = GeometryUtils.parseIntMatrix(parts[columnIndex++]);
		this.limit = Integer.parseInt(parts[columnIndex++]);
		this.conditions = Requirement.parseMatrix(parts[columnIndex++]);
		this.eventIds = Requirement.parseMatrix(parts[columnIndex++]);
		this.extraFlags = Requirement.parseMatrix(parts[columnIndex++]);
		this.results = this.extraFlags;
		this.description = parts[columnIndex++];
		// flags is the last column, index 18, so a record needs 19 fields. A missing one throws
		// ArrayIndexOutOfBoundsException.
		this.flags = Integer.parseInt(parts[columnIndex++]);
	}

	/**
	 * params needs at least 3 entries, because entries 0 and 2 seed cost and duration. A positive
	 * category or flag 1 starts the item active, which latches hasBegun.
	 */
	public final void reset() {
		phase = 0;
		hasBegun = false;
		// category doubles as the starting daysLeft.
		daysLeft = category;
		duration = params[2];
		progress = 0;
		counter = 0;
		stepA = 0;
		stepB = 0;
		stepC = 0;
		// Cost restarts at params[0]. updateCost then raises it from that base.
		cost = params[0];
		flagged = false;
		winCount = 0;
		streak = 0;
		extraA = 0;
		extraB = 0;
		// Goes through setPhase so that the move to phase 1 just below passes the 0-to-1 check
		// that sets hasBegun.
		setPhase(0);
		if (daysLeft > 0 || hasFlag(1)) {
			setPhase(1);
		}
		if (hasFlag(2)) {
			flagged = true;
		}
	}

	/**
	 * Only the move from 0 to 1 raises hasBegun. Moving from 2 to 1 leaves it as it was, and
	 * nothing here clears it.
	 */
	public final void setPhase(int phase) {
		if (this.phase == 0 && phase == 1) {
			hasBegun = true;
		}
		this.phase = phase;
	}

	/**
	 * Must mirror the field order in save. extraA and extraB exist in the stream only when phase
	 * is 2, so phase must be read first.
	 */
	public final void load(InputStream in) {
		// Assigned directly, bypassing setPhase, so hasBegun comes only from the stream.
		phase = StreamUtil.readByte(in);
		hasBegun = StreamUtil.readBoolean(in);
		daysLeft = StreamUtil.readInt(in);
		duration = StreamUtil.readInt(in);
		progress = StreamUtil.readInt(in);
		stepA = StreamUtil.readInt(in);
		stepB = StreamUtil.readInt(in);
		cost = StreamUtil.readInt(in);
		counter = StreamUtil.readInt(in);
		stepC = StreamUtil.readInt(in);
		// Stored as single bytes, so these counts must fit in a byte.
		winCount = StreamUtil.readByte(in);
		streak = StreamUtil.readByte(in);
		flagged = StreamUtil.readBoolean(in);
		// load does not call reset, so outside phase 2 extraA and extraB keep whatever values the
		// item held before.
		if (phase == 2) {
			extraA = StreamUtil.readInt(in);
			extraB = StreamUtil.readInt(in);
		}
	}

	/**
	 * Layout is phase as a byte, then hasBegun, then eight ints (daysLeft, duration, progress,
	 * stepA, stepB, cost, counter, stepC). After those come winCount and streak as bytes, then
	 * flagged, then two ints in phase 2. The byte casts keep only the low 8 bits.
	 */
	public final void save(OutputStream out)
			throws IOException {
		StreamUtil.writeByte(out, (byte) phase);
		StreamUtil.writeBoolean(out, hasBegun);
		StreamUtil.writeInt(out, daysLeft);
		StreamUtil.writeInt(out, duration);
		StreamUtil.writeInt(out, progress);
		StreamUtil.writeInt(out, stepA);
		StreamUtil.writeInt(out, stepB);
		StreamUtil.writeInt(out, cost);
		StreamUtil.writeInt(out, counter);
		StreamUtil.writeInt(out, stepC);
		StreamUtil.writeByte(out, (byte) winCount);
		StreamUtil.writeByte(out, (byte) streak);
		StreamUtil.writeBoolean(out, flagged);
		// Must use the same condition as load, or later reads go out of step.
		if (phase == 2) {
			StreamUtil.writeInt(out, extraA);
			StreamUtil.writeInt(out, extraB);
		}
	}

	/**
	 * The message is shown only for kind 1 and only when broadcast is true. Effects are applied
	 * either way.
	 */
	public final void activate(boolean broadcast) {
		setPhase(1);
		// eventIds and the title go to gameData.applyEffects on every call, before any message.
		gameData.applyEffects(eventIds, broadcast, title, null, 0);
		if (broadcast && kind == 1) {
			// The title is passed into the fixed template through BaseScreen.formatTextWith.
			gameData.showMessage(0, BaseScreen.formatTextWith("\u300e<co=0,0,200><0></co>\u300f\u304c\u7814\u7a76\u51fa\u6765\u307e\u3059", title));
		}
	}

	public final int getBaseLevel() {
		return baseLevel;
	}

	/**
	 * Same as activate(true): the effects are applied, and kind 1 items show their message.
	 */
	public final void begin() {
		activate(true);
	}

	/**
	 * Not a pure query: meeting the conditions activates the item.
	 */
	@Override
	public final boolean isReady() {
		boolean ready = gameData.checkConditions(conditions);
		if (ready) {
			activate(true);
		}
		return ready;
	}

	@Override
	public final boolean isDone() {
		// Phase 0 counts as done, which includes items that were reset and never started.
		return phase == 0;
	}

	/**
	 * The total counts positive progress across all facilities, including this one.
	 */
	public final void updateCost() {
		int total = 0;
		for (int i = 0; i < gameData.facilities.length; i++) {
			// Zero and negative progress are skipped, so they neither add nor subtract.
			if (gameData.facilities[i].progress > 0) {
				total += gameData.facilities[i].progress;
			}
		}
		if (kind == 4) {
			int index = 0;
			int costs[] = { 100000, 300000, 600000, 1000000, 1500000, 3000000, 5000000 };
			// Kind 4 ignores params[1] and picks from a fixed ladder. A total of 2 gives 600000,
			// and any total of 6 or more gives 5000000.
			index = RanchState.clamp(total, 0, costs.length - 1);
			cost = costs[index];
		} else if (params[1] > 0) {
			int adjust = params[1];
			// the increase shrinks as progress grows
			if (hasFlag(256)) {
				// Bands of five progress steps cut the increase from 80% down to 10%. Integer
				// division means a small adjust, such as 5 at 10%, becomes 0.
				if (progress <= 5) {
					adjust = adjust * 80 / 100;
				} else if (progress <= 10) {
					adjust = adjust * 70 / 100;
				} else if (progress <= 15) {
					adjust = adjust * 60 / 100;
				} else if (progress <= 20) {
					adjust = adjust * 50 / 100;
				} else if (progress <= 25) {
					adjust = adjust * 40 / 100;
				} else if (progress <= 30) {
					adjust = adjust * 30 / 100;
				} else if (progress <= 35) {
					adjust = adjust * 20 / 100;
				} else {
					adjust = adjust * 10 / 100;
				}
			}
			// Capped at 10,000,000 before truncating to whole hundreds. For example, cost 12345
			// plus 700 (1000 at 70%, progress 7) becomes 13045, then 13000. A params[1] of 0 or
			// less leaves cost unchanged.
			cost = RanchState
					.min(cost += adjust, 0x989680);
			cost = cost / 100 * 100;
		}
	}

	/**
	 * Kind 5 adds 10 per streak, so base 20 with streak 3 gives 50.
	 */
	public final int getLevelWithBonus() {
		// baseValue comes from column 8 of the record and is never changed here.
		int level = baseValue;
		if (kind == 5) {
			level += streak * 10;
		}
		return level;
	}
}
