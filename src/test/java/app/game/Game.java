/*
 * Starts the game with its singletons reset, then runs the GameLoop's frames by hand from the test
 * thread, so tests step the game frame by frame. start clears leftover statics, builds the
 * Activity, queues BootForm and captures loop and state; boot then runs frames until the ranch
 * screen is current. until, window and key all advance through frame, which runs one loop update
 * and drains the main looper, so every wait is counted in frames. The other helpers push windows,
 * set the calendar or read private fields to reach a given screen.
 */
package app.game;

import android.os.Looper;
import android.view.KeyEvent;

import app.battle.Course;
import app.battle.MapChip;
import app.battle.Item;
import app.battle.Factor;
import app.battle.Jockey;
import app.battle.RaceProgram;
import app.battle.Racehorse;
import app.battle.Lesson;
import app.battle.RaceEvent;
import app.battle.Requirement;
import app.battle.Stage;
import app.battle.Ability;
import app.media.ViewScene;
import app.state.GeometryUtils;
import app.state.RanchState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import kairo.android.scene.Scene;
import kairo.android.ui.GameView;
import kairo.android.ui.IApplication;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the game as RanchActivity does (the framework's Activity, ViewScene,
 * BootForm on the GameLoop), but runs the loop's frames on the test's thread, so that a test
 * steps it frame by frame. Each boot begins with fresh singletons and a fresh files dir.
 */
final class Game {

	/**
	 * Set by start; every helper reads these, so start or boot must run first in each test.
	 */
	static GameLoop loop;
	static RanchState state;

	private Game() {
	}

	/** Boots to the ranch screen with the shipped data and returns it. */
	static GameScreen boot() throws Exception {
		start();
		// Allows up to 400 frames for the boot to reach the ranch screen.
		until(() -> loop.getCurrent() instanceof GameScreen, 400);
		return (GameScreen)loop.getCurrent();
	}

	/** Builds the framework's Activity and hands a BootForm to the loop, whose frames are still to run. */
	static void start() throws Exception {
		// Runs before the Activity is built, so the Activity and the loop make fresh singletons.
		fresh();
		Robolectric.buildActivity(IApplication.class).setup();
		ViewScene.initialize();
		loop = GameLoop.getInstance();
		loop.pushScene(null, new BootForm());
		// Read after the boot form is queued, so this is the instance made after fresh nulled the
		// old one.
		state = RanchState.getInstance();
	}

	/**
	 * Nulls the singletons that an earlier test left, and the game state that the tables', map's
	 * and units' classes keep in statics of their own (set once, by the first boot in the JVM), so
	 * the next start builds them anew; the game's random rolls start from one seed.
	 */
	static void fresh() throws Exception {
		clear(RanchState.class, "instance");
		clear(GameLoop.class, "instance");
		clear(ViewScene.class, "instance");
		clear(app.media.EffectManager.class, "instance");
		// The same rolls each run, so a test meets the same visitors and races every time.
		GeometryUtils.setSeed(1);
		Class<?>[] classes = {Course.class, MapChip.class, Item.class, Factor.class, Jockey.class, RaceProgram.class,
				Racehorse.class, Lesson.class, RaceEvent.class, Requirement.class, Stage.class, Ability.class,
				app.map.MapObject.class, app.map.Tile.class, app.track.Cell.class, game.Unit.class};
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				// Only static fields whose type is exactly RanchState are nulled; other statics in
				// these classes keep their values.
				if (f.getType() == RanchState.class && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs one frame of the loop, as its thread does, and lets the main looper's work run. */
	static void frame() {
		// The update comes before the next frame, in the order the loop's thread uses; the idle
		// then runs what the frame posted to the main thread.
		loop.updateState();
		loop.nextFrame();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	interface Condition {
		boolean holds();
	}

	/** Runs frames until the condition holds; fails after the given number of frames. */
	static void until(Condition c, int maxFrames) {
		// Checks before each frame and once more after the last: with maxFrames 5, at most five
		// frames run and six checks are made; a condition already true runs none.
		for (int i = 0; i < maxFrames; i++) {
			if (c.holds()) {
				return;
			}
			frame();
		}
		if (!c.holds()) {
			throw new AssertionError("not reached in " + maxFrames + " frames; current scene: " + current());
		}
	}

	static Scene current() {
		return loop.getCurrent();
	}

	/** Runs frames until a window of the kind comes up, and returns it. */
	static Command window(int kind, int maxFrames) {
		// The window must be a Command of that kind; a Command of another kind that comes first
		// keeps the wait going.
		until(() -> current() instanceof Command && ((Command) current()).kind == kind, maxFrames);
		return (Command) current();
	}

	/** Picks the window's choice with that label, as the player does with down and select. */
	static void pick(String label) throws Exception {
		// The row is the label's index, so the presses count from the first row.
		int row = ((java.util.Vector) field(current(), "labels")).indexOf(label);
		if (row < 0) {
			throw new AssertionError("no choice " + label);
		}
		key(KeyEvent.KEYCODE_DPAD_DOWN, row);
		key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
	}

	/** Presses an Android key on the game's view the given times, a frame each. */
	static void key(int code, int times) {
		for (int i = 0; i < times; i++) {
			GameView.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			GameView.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			frame();
		}
	}

	/** Enters the horse in the first race of its list with the first jockey offered; returns the race. */
	static RaceProgram enter(Racehorse horse) {
		Command races = new Command(Command.RACES);
		races.cell = horse;
		loop.pushScene(null, races);
		// Two selects take the first race and the first jockey; three backs close the windows.
		key(KeyEvent.KEYCODE_DPAD_CENTER, 2);
		key(KeyEvent.KEYCODE_BACK, 3);
		// The entered race is the entries slot indexed by vars 19.
		return state.entries[state.vars.values[19]];
	}

	/** Brings the ranch's mare back from the stud with her foal and grows it up; returns it, its FOAL_GROWN window up. */
	static Racehorse grownFoal() {
		Racehorse mare = (Racehorse) state.horses.elementAt(5);
		mare.setState(2);
		// The mare is back from the stud with her foal on the next tick.
		state.pendingVisits.addElement(new int[] {mare.index, 0, 86400, 86400, 39});
		until(() -> state.pendingVisits.isEmpty(), 5);
		Racehorse foal = (Racehorse) state.horses.lastElement();
		// With growth at its target, the next frames raise the FOAL_GROWN window.
		foal.growth = foal.growthTarget;
		window(Command.FOAL_GROWN, 5);
		return foal;
	}

	/** Sets the calendar to just before eight in the race's month and runs to its race-day window. */
	static Command raceDay(RaceProgram race) {
		int[] v = state.vars.values;
		v[1] = race.months[race.currentIndex];
		v[2] = 0;
		// 28740 seconds is one minute before 8:00, in week 0 of the race's month; up to 100 frames
		// are allowed for the window.
		v[3] = 8 * 3600 - 60;
		return window(Command.RACE_DAY, 100);
	}

	/** What a scene keeps in a field of its own, such as the lines and choices a window shows. */
	static Object field(Object o, String name) throws Exception {
		// Any Command, a subclass included, is read through Command's own declared fields, since
		// getDeclaredField does not search superclasses.
		Field f = (o instanceof Command ? Command.class : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
