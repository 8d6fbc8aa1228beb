package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import app.game.RanchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kairo.android.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start command (see README): builds the game's Activity under
 * Robolectric, lets its game loop run, delivers the taps and drags given in -Dlaunch, and writes
 * what the view shows to PNG files under target/screens at the times given.
 * -Dlaunch="run=MS shot=MS tap=X,Y@MS drag=X1,Y1,X2,Y2@MS …": times in milliseconds from the
 * start, positions in the view's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void run() throws Exception {
		String[] spec = System.getProperty("launch", "run=8000 shot=200 shot=8000").trim().split("\\s+");
		long runFor = 0;
		List<long[]> steps = new ArrayList<>();
		for (String s : spec) {
			String[] kv = s.split("=", 2);
			String[] at = kv[1].split("@");
			long time = Long.parseLong(at[at.length - 1]);
			if (kv[0].equals("run")) {
				runFor = time;
				continue;
			}
			String[] xy = at.length > 1 ? at[0].split(",") : new String[0];
			long[] step = new long[6];
			step[0] = time;
			step[1] = kv[0].equals("shot") ? 0 : kv[0].equals("tap") ? 1 : 2;
			for (int i = 0; i < xy.length; i++) {
				step[2 + i] = Long.parseLong(xy[i]);
			}
			steps.add(step);
		}
		steps.sort((a, b) -> Long.compare(a[0], b[0]));

		// The host's window: the Activity is created and resumed, and its view is laid out to the
		// display's size, so the game loop draws from the first frames of the boot on.
		Robolectric.buildActivity(RanchActivity.class).create().start().postCreate(null).resume();
		View view = GameView.getInstance();
		DisplayMetrics display = view.getResources().getDisplayMetrics();
		view.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, display.widthPixels, display.heightPixels);
		long start = System.currentTimeMillis();
		int next = 0;
		while (true) {
			long now = System.currentTimeMillis() - start;
			while (next < steps.size() && steps.get(next)[0] <= now) {
				long[] step = steps.get(next++);
				if (step[1] == 0) {
					shot(view, step[0]);
				} else if (step[1] == 1) {
					touch(view, step[2], step[3], step[2], step[3]);
				} else {
					touch(view, step[2], step[3], step[4], step[5]);
				}
			}
			if (now >= runFor && next >= steps.size()) {
				break;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static void touch(View view, long x1, long y1, long x2, long y2) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		send(view, down, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 4 && (x1 != x2 || y1 != y2); i++) {
			Thread.sleep(50);
			send(view, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
		}
		Thread.sleep(50);
		send(view, down, MotionEvent.ACTION_UP, x2, y2);
	}

	private static void send(View view, long down, int action, long x, long y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void shot(View view, long time) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/shot-" + time + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen at " + time + " ms: " + file.getAbsolutePath());
	}
}
