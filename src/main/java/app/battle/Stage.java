/*
 * A stage parsed from a tab-separated row that owns the RaceProgram entries restricted to it. load
 * must run before findTaskById or complete, because it builds tasks: it collects the matching
 * programs, sorts them by stage number and resets the stage's state. complete runs from load when
 * flag 1 is set, or from isReady when the start conditions hold. It applies the end conditions
 * with the stage name and a count of eligible horses, starts every idle task and sets
 * GameScreen.paused.
 */
package app.battle;

import app.game.GameScreen;
import app.state.GeometryUtils;
import app.state.RanchState;
import java.util.Vector;

public final class Stage extends Entity{
	public String name;
	public String description;

	public int mode;
	public int size;
	public int category;
	public int[][] requirements;
	public int cost;
	public int[][] rewards;
	public boolean finished;
	public RaceProgram[] tasks;

	private static RanchState state;

	/** The crown's number (its index) under the name the ranch screen reads. */
	public int tier;

	/**
	 * Columns in order: name, mode, size, category, requirements, cost, start conditions, end
	 * conditions, rewards, description, flags.
	 */
	public Stage(int idx, String s){
		index = idx;
		tier = idx;

		if (state == null) state = RanchState.getInstance();

		String part[] = kairo.android.util.StringUtil.split(s, "\t", true);
		name = part[0];
		mode = Integer.parseInt(part[1]);
		size = Integer.parseInt(part[2]);
		category = Integer.parseInt(part[3]);
		requirements = GeometryUtils.parseIntMatrix(part[4]);
		cost = Integer.parseInt(part[5]);
		startConditions = Requirement.parseMatrix(part[6]);
		endConditions = Requirement.parseMatrix(part[7]);
		rewards = Requirement.parseMatrix(part[8]);
		description = part[9];
		flags = Integer.parseInt(part[10]);
	}

	public int[][] startConditions;
	public int[][] endConditions;
	public int progress;
	public boolean locked;
	public int attempts;

	private void setProgress(int value){
		// finished turns true only on the step from 0 to 1, which complete performs after load has
		// reset progress to 0.
		if ((this.progress == 0) && (value == 1)){
			finished = true;
		}

		this.progress = value;
	}

	/**
	 * Returns the first task in sorted order whose stage equals code, or null. tasks must have
	 * been built by load.
	 */
	public final RaceProgram findTaskById(int code){
		for (int i = 0; i < tasks.length; i++){
			if (tasks[i].stage == code){
				return tasks[i];
			}
		}

		return null;
	}

	/**
	 * Gathers the RaceProgram entries whose restrictIndex equals this stage's index.
	 */
	public final void load(){
			finished = false;
			attempts = 0;
			locked = false;

		Vector v = new Vector();

		for(int i=0; i < state.racePrograms.length; i++){
			RaceProgram race = state.racePrograms[i];

			if (race.restrictIndex == index){
				v.addElement(race);
			}
		}

		tasks = new RaceProgram[v.size()];

		for (int i = 0; i < tasks.length; i++){
			tasks[i] = (RaceProgram)v.elementAt(i);
		}

		// sort the tasks by stage number
		for (int i = 0; i < tasks.length - 1; i++){
			for (int j = tasks.length - 1; j > i; j--){
				// The strict comparison never swaps equal stage numbers, so ties keep the order in
				// which racePrograms listed them.
				if (tasks[j - 1].stage > tasks[j].stage){
					RaceProgram task = tasks[j];
					tasks[j] = tasks[j - 1];
					tasks[j - 1] = task;
				}
			}
		}

		// Progress was 0 or is now 0, so this leaves finished false as set above.
		setProgress(0);

		if (hasFlag(1)){
			complete();
		}
	}

	public final void complete(){
		int count = 0;

		// Counts horses in state 2 that the first, lowest-stage task accepts. With no tasks the
		// count stays 0. Example: three such horses, two accepted, gives the text "name\t2".
		for (int i = 0; i < state.horses.size(); i++){
			Racehorse horse = (Racehorse)state.horses.elementAt(i);

			if (horse.state == 2){
				if ((tasks.length > 0) && (tasks[0].canRun(horse))){
					count++;
				}
			}
		}

		setProgress(1);

		state.applyEffects(endConditions, true, (name + "\t" + count), null, 0);

		for (int i = 0; i < tasks.length; i++){
			// Only tasks still in state 0 are started, so a task already running or finished is
			// left alone.
			if (tasks[i].state == 0){
				tasks[i].startRace();
			}
		}

		GameScreen.paused = true;
	}

	@Override
	public final boolean isReady(){
		// As in Lesson, a true result also triggers complete, so each successful check reapplies
		// the end conditions.
		boolean result = state.checkConditions(startConditions);

		if (result){
			complete();
		}

		return result;
	}

	@Override
	public final boolean isDone(){
		return progress == 0;
	}

}
