/*
 * Runs the game's Activity under Robolectric and drives it from a timed script read from the
 * launch property. The script is parsed into steps sorted by time. A loop then fires each step
 * whose time has come, aiming touches at the dialog's decor view while a dialog shows and at the
 * game view otherwise. Between passes it idles the main looper every 10 ms, until both the run
 * time and the last step have passed. The app's files dir is filled from KEPT before the Activity
 * is built and copied back after the loop, so saves carry over to the next run.
 */
package app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.game.RanchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import kairo.android.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start command (see README): builds the game's Activity under
 * Robolectric, lets its game loop run, delivers the taps, drags, pinches, keys and text given in
 * -Dlaunch, and writes what the screen shows, the app's dialogs included, to PNG files under
 * target/screens at the times given. The app's files dir is kept in target/app-files between runs.
 * -Dlaunch="run=MS shot=MS tap=X,Y@MS drag=X1,Y1,X2,Y2@MS pinch=X,Y,D1,D2@MS key=NAME@MS
 * text=WORD@MS …": times in milliseconds from the start, positions in the screen's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * Holds the app's files between runs; only top-level files are copied in and out (see copy).
	 */
	private static final File KEPT = new File("target/app-files");

	@Test
	public void run() throws Exception {
		// Tokens are split on runs of whitespace; with no property the run lasts 8000 ms and shots
		// are taken at 200 and 8000.
		String[] spec = System.getProperty("launch", "run=8000 shot=200 shot=8000").trim().split("\\s+");
		long runFor = 0;
		List<Object[]> steps = new ArrayList<>();
		for (String s : spec) {
			String[] kv = s.split("=", 2);
			// The time is what follows the last '@', or the whole value when there is none:
			// "tap=10,20@500" gives time 500 and argument "10,20", while "run=8000" or "shot=200"
			// give their time and an empty argument.
			int at = kv[1].lastIndexOf('@');
			long time = Long.parseLong(kv[1].substring(at + 1));
			// run sets only the end time and is never queued as a step.
			if (kv[0].equals("run")) {
				runFor = time;
				continue;
			}
			// A step is {time as Long, kind, argument before the '@'}.
			steps.add(new Object[] {time, kv[0], at < 0 ? "" : kv[1].substring(0, at)});
		}
		// List.sort is stable, so steps given for the same time fire in the order written.
		steps.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));

		// The files the last run left, as a phone keeps them between starts.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Done before the Activity is created, so the app's files are in place from its first
		// start.
		copy(KEPT, files);

		// The host's window: the Activity is created and resumed, and its view is laid out to the
		// display's size, so the game loop draws from the first frames of the boot on.
		Robolectric.buildActivity(RanchActivity.class).create().start().postCreate(null).resume();
		View view = GameView.getInstance();
		DisplayMetrics display = view.getResources().getDisplayMetrics();
		view.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, display.widthPixels, display.heightPixels);
		// Step times are measured by the host's clock from here, after layout, not from the
		// Activity's creation.
		long start = System.currentTimeMillis();
		int next = 0;
		while (true) {
			long now = System.currentTimeMillis() - start;
			// Every step already due runs in this pass, so a late pass fires several in a row.
			while (next < steps.size() && (Long) steps.get(next)[0] <= now) {
				Object[] step = steps.get(next++);
				String kind = (String) step[1], arg = (String) step[2];
				long[] n = numbers(arg);
				// What shows on top: the app's dialog while one is up, else the game's view.
				Dialog dialog = ShadowDialog.getLatestDialog();
				View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : view;
				if (kind.equals("shot")) {
					shot(view, top, (Long) step[0]);
				} else if (kind.equals("tap")) {
					touch(top, n[0], n[1], n[0], n[1]);
				} else if (kind.equals("drag")) {
					touch(top, n[0], n[1], n[2], n[3]);
				} else if (kind.equals("pinch")) {
					// A pinch always goes to the game's view, even while a dialog is up.
					pinch(view, n[0], n[1], n[2], n[3]);
				} else if (kind.equals("key")) {
					// key=BACK looks up KEYCODE_BACK; down and up go to the game's view back to
					// back.
					int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
					view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
					view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				} else if (kind.equals("text")) {
					((EditText) find(top, EditText.class)).setText(arg);
				}
			}
			// The loop ends only once the run time has passed and every step has fired, so a step
			// later than run stretches the run.
			if (now >= runFor && next >= steps.size()) {
				break;
			}
			// Lets the work queued on the main looper run between passes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Only reached when the loop finishes without an exception.
		copy(files, KEPT);
	}

	private static long[] numbers(String arg) {
		String[] parts = arg.split(",");
		long[] n = new long[parts.length];
		// An argument that is not only digits, minus signs and commas skips the loop and leaves
		// zeros: "BACK" or an empty argument gives {0} instead of a parse error.
		for (int i = 0; i < n.length && arg.matches("[-0-9,]+"); i++) {
			n[i] = Long.parseLong(parts[i]);
		}
		return n;
	}

	/** Copies the files of one folder into another, which is made if it is missing. */
	private static void copy(File from, File to) throws Exception {
		to.mkdirs();
		File[] list = from.listFiles();
		// A missing source folder leaves listFiles null, so nothing is copied; subfolders are
		// skipped.
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i].isFile()) {
				Files.copy(list[i].toPath(), new File(to, list[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Depth-first, first match in child order; null when nothing under v is of the type, so the
	 * text step needs an EditText under the top view.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A touch on the view, given in screen pixels, from the first point to the second. */
	private static void touch(View view, long x1, long y1, long x2, long y2) throws InterruptedException {
		int[] at = new int[2];
		// Screen pixels become view pixels by subtracting the view's screen position.
		view.getLocationOnScreen(at);
		long down = SystemClock.uptimeMillis();
		send(view, down, MotionEvent.ACTION_DOWN, x1 - at[0], y1 - at[1]);
		// A tap sends no moves; a drag sends four evenly spaced ones, e.g. from (0,0) to (100,40):
		// (25,10), (50,20), (75,30), (100,40), using integer division.
		for (int i = 1; i <= 4 && (x1 != x2 || y1 != y2); i++) {
			Thread.sleep(50);
			send(view, down, MotionEvent.ACTION_MOVE, x1 - at[0] + (x2 - x1) * i / 4, y1 - at[1] + (y2 - y1) * i / 4);
		}
		// The 50 ms gaps give the gesture real elapsed time, since each event's time comes from
		// uptimeMillis.
		Thread.sleep(50);
		send(view, down, MotionEvent.ACTION_UP, x2 - at[0], y2 - at[1]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Two fingers centred on (x, y), d1 pixels apart along the x axis, then d2, then lifted. */
	private static void pinch(View view, long x, long y, long d1, long d2) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		// Positions go to the view as given, with no shift by its screen position as touch makes.
		send(view, down, MotionEvent.ACTION_DOWN, x - d1 / 2, y);
		// Pointer index 1 goes into the action's index bits, marking the second finger as the one
		// coming down while the first stays.
		send(view, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - d1 / 2, y, x + d1 / 2, y);
		long d = d1;
		for (int i = 1; i <= 4; i++) {
			Thread.sleep(50);
			// The spread moves in quarters: at x=240 with d1=100 and d2=200 the fingers are 125,
			// 150, 175, then 200 apart, ending at 140 and 340.
			d = d1 + (d2 - d1) * i / 4;
			send(view, down, MotionEvent.ACTION_MOVE, x - d / 2, y, x + d / 2, y);
		}
		// The second finger lifts first, then the first one at its last spot.
		send(view, down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - d / 2, y, x + d / 2, y);
		send(view, down, MotionEvent.ACTION_UP, x - d / 2, y);
	}

	/** An event of one or two pointers, at the given pairs of view pixels. */
	public static void send(View view, long down, int action, long... xy) {
		// Pointer ids run 0 to count-1 in pair order; a trailing odd value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// All events of one gesture share its down time; meta state, buttons, device, edge flags,
		// source and flags are 0, and both precisions are 1.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		// obtain takes the event from a pool, so it is returned once dispatched.
		e.recycle();
	}

	/** The game's view, and over it the dialog on top where it stands on the screen. */
	private static void shot(View view, View top, long time) throws Exception {
		// The bitmap is sized to the game view, so any part of a dialog beyond it is cut off.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		if (top != view) {
			int[] at = new int[2];
			top.getLocationOnScreen(at);
			// The dialog is drawn at its screen offset over the game view's pixels.
			canvas.translate(at[0], at[1]);
			top.draw(canvas);
		}
		// Named by the step's scheduled time; two shots at the same time write one file.
		File file = new File("target/screens/shot-" + time + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen at " + time + " ms: " + file.getAbsolutePath());
	}
}
