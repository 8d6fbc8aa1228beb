/*
 * A lesson parsed from a tab-separated row, with a saved progress value and finished flag. isReady
 * tests the start conditions and, when they hold, runs start at once. start sets progress to 1 and
 * applies the end conditions through RanchState. isDone reports progress back at 0. getCodeFor
 * turns the lesson's condition value for a code into a pair of numbers, using indexOf to find the
 * condition row under the lesson's mode.
 */
package app.battle;

import app.state.GeometryUtils;
import app.state.RanchState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Lesson extends Entity{
	public int progress;

	public String name;
	public String description;
	public int[][] conditions;

	public int mode;
	public int category;
	public int cost;
	public int reward;
	public int duration;
	public int bonus;
	public boolean finished;
	public int[][] startConditions;
	public int[][] endConditions;

	/**
	 * Used by indexOf when mode is 0. The position of a code in this table also selects its row in
	 * conditions.
	 */
	public static final int[] modeOneCodes = {1, 2, 3, 4};
	/**
	 * Used by indexOf for any non-zero mode. getCodeFor also reads Racehorse.statTable at the code
	 * found here.
	 */
	public static final int[] modeTwoCodes = {2, 3, 4, 5, 1, 11};

	private static RanchState state;
	/**
	 * Shared by every Lesson and returned by getCodeFor, so a caller must copy the pair before the
	 * next call on any lesson.
	 */
	private static int[] scratch = new int[2];

	/**
	 * Columns in order: name, mode, conditions matrix, category, cost, bonus, duration, reward,
	 * start conditions, end conditions, description, flags.
	 */
	public Lesson(int idx, String s){
		if (state == null) state = RanchState.getInstance();

		index = idx;

		String part[] = kairo.android.util.StringUtil.split(s, "\t", true);
		name = part[0];
		mode = Integer.parseInt(part[1]);
		conditions = GeometryUtils.parseIntMatrix(part[2]);
		category = Integer.parseInt(part[3]);
		cost = Integer.parseInt(part[4]);
		bonus = Integer.parseInt(part[5]);
		duration = Integer.parseInt(part[6]);
		reward = Integer.parseInt(part[7]);
		startConditions = Requirement.parseMatrix(part[8]);
		endConditions = Requirement.parseMatrix(part[9]);
		description = part[10];
		flags = Integer.parseInt(part[11]);
	}

	private void setProgress(int value){
		// finished is set only on the step from 0 to 1; moving 1 to 1 or back to 0 leaves it
		// unchanged.
		if ((this.progress == 0) && (value == 1)){
			finished = true;
		}

		this.progress = value;
	}

	public final void restart(){
		finished = false;
		// Going through 0 first makes the following setProgress(1) count as a fresh start. A
		// lesson with flag 1 therefore ends up in progress with finished true again.
		setProgress(0);

		if (hasFlag(1)){
			setProgress(1);
		}
	}

	public final void load(InputStream stream){
		progress = kairo.android.util.StreamUtil.readShort(stream);

		finished = kairo.android.util.StreamUtil.readBoolean(stream);
	}

	public final void save(OutputStream stream) throws IOException{
		kairo.android.util.StreamUtil.writeShort(stream, (short)progress);
		kairo.android.util.StreamUtil.writeBoolean(stream, finished);
	}

	/**
	 * Returns null when the code is not in the mode's table or its condition value is 0. Otherwise
	 * it returns scratch holding 73 and a value graded from the condition.
	 */
	public final int[] getCodeFor(int code){
		int index = indexOf(code);
		int result[] = null;

		if (index != -1){
			result = scratch;
			int skill = conditions[index][0];

			if (skill == 0){
				result = null;
			}else if (mode == 0){
				// Grading: 6 or more gives 2, 3 to 5 gives 1, 1 to 2 gives 0, -1 to -2 gives 5, -3
				// to -5 gives 6, and -6 or less gives 7. Example: a value of -4 yields 6.
				int odds = (skill >= 6) ? 2 : ((skill >= 3) ? 1 : ((skill > 0) ? 0 : 0));

				if (skill <= -6){
					odds = 7;
				}else if (skill <= -3){
					odds = 6;
				}else if (skill < 0){
					odds = 5;
				}

				result[0] = 73;
				result[1] = odds;
			}else{
				int odds = (skill >= 6) ? 2 : ((skill >= 3) ? 1 : ((skill > 0) ? 0 : 0));

				if (skill <= -6){
					odds = 7;
				}else if (skill <= -3){
					odds = 6;
				}else if (skill < 0){
					odds = 5;
				}

				result[0] = 73;
				result[1] = odds;

				// Example: a value of 4 gives 1, which becomes 11 when the statTable row for this
				// code has 1 in column 0.
				if (Racehorse.statTable[modeTwoCodes[index]][0] == 1){
					result[1] += 10;
				}
			}
		}

		return result;
	}

	/**
	 * Example: with mode 0, code 3 gives 2. With any other mode, code 11 gives 5 and code 6 gives
	 * -1.
	 */
	public final int indexOf(int code){
		int result;

		if (mode == 0){
			for (result = 0; result < modeOneCodes.length; result++){
				if (modeOneCodes[result] == code){
					return result;
				}
			}
		}else{
			for (result = 0; result < modeTwoCodes.length; result++){
				if (modeTwoCodes[result] == code){
					return result;
				}
			}
		}

		return -1;
	}

	public final void start(){
		setProgress(1);

		// Progress is set before the effects are applied, so anything the effects check already
		// sees this lesson as started.
		state.applyEffects(endConditions, true, name, null, 0);

		if (hasFlag(2)){
			state.config.grid[0][6] = 1;
		}
	}

	/**
	 * Mode 0 and unlisted categories give 2. Other modes map categories 5, 6, 7 and 8 to 3, 4, 6
	 * and 22.
	 */
	public final int getLevelCode(){
		int fee = 2;

		if (mode != 0){
			if (category == 5){
				fee = 3;
			}else if (category == 6){
				fee = 4;
			}else if (category == 7){
				fee = 6;
			}else if (category == 8){
				fee = 22;
			}
		}

		return fee;
	}

	@Override
	public final boolean isReady(){
		// Checking is not side-effect free: every true result calls start, which applies the end
		// conditions again.
		boolean result = state.checkConditions(startConditions);

		if (result){
			start();
		}

		return result;
	}

	@Override
	public final boolean isDone(){
		return progress == 0;
	}
}
