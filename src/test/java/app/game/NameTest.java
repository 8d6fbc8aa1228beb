/*
 * Drives the foal-naming flow on the main looper. The test boots the game and presses center on
 * the first menu row. It then runs one game frame on a daemon thread, because that frame blocks
 * until the form is answered. Meanwhile the test thread uses next to wait for each new dialog,
 * enter to fill the EditText and click 決定, and the positive button to dismiss each rejection. The
 * three rejection messages are checked in order before a valid name must land on the foal.
 */
package app.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.battle.Racehorse;

import java.util.Vector;

import kairo.android.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: FileNameDialog, opened from the window of a foal that has grown up (名前を付ける). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NameTest {

	/** Lets the main looper run until a dialog other than the given one shows, and returns it. */
	private static Dialog next(Dialog last) throws Exception {
		// Polls up to 200 times with 10 ms sleeps, so roughly two seconds plus looper work, before
		// failing with an AssertionError.
		for (int i = 0; i < 200; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Skipping last matters because the dialog just answered can still be the latest one
			// while it closes.
			if (d != null && d != last && d.isShowing()) {
				return d;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	private static View find(View v, Class<?> type, String text) {
		// A depth-first search of the view tree; the text check casts to Button, so text must be
		// null whenever type is not a Button class.
		if (type.isInstance(v) && (text == null || ((Button) v).getText().toString().equals(text))) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Enters the name in the form and presses 決定; returns the form, or the message box that answers. */
	private static Dialog enter(Dialog form, String name) throws Exception {
		View root = form.getWindow().getDecorView();
		((EditText) find(root, EditText.class, null)).setText(name);
		find(root, Button.class, "決定").performClick();
		// Returning the form itself lets next(form) wait for whatever dialog replaces it.
		return form;
	}

	/**
	 * A name too long, one with a forbidden character and an empty one each get their message
	 * and the form again; a good one names the horse.
	 */
	@Test
	public void nameEntryChecksTheNameAndNamesTheHorse() throws Exception {
		Game.boot();
		Racehorse foal = Game.grownFoal();
		assertEquals("名前を付ける", ((Vector) Game.field(Game.current(), "labels")).elementAt(0));
		// The down and up events together make one full press on the selected row.
		GameView.getInstance().dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_DPAD_CENTER));
		GameView.getInstance().dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_DPAD_CENTER));
		// The choice waits for the form to be answered, so its frame runs beside the test's thread.
		Thread frame = new Thread(() -> {
			Game.loop.updateState();
			Game.loop.nextFrame();
		});
		frame.setDaemon(true);
		frame.start();
		// bad[i] pairs with said[i]; the first name is 19 half-width characters, the second holds
		// a slash, the third is empty.
		String[] bad = {"ｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃ", "ab/cd", ""};
		String[] said = {"全角9文字以内にして下さい", "システムの都合上 / | < > は使えません", "名前を入力して下さい"};
		Dialog form = next(null);
		for (int i = 0; i < bad.length; i++) {
			Dialog box = next(enter(form, bad[i]));
			assertEquals(said[i], shadowOf((AlertDialog) box).getMessage().toString());
			((AlertDialog) box).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// After the message box is dismissed the form comes back, so this waits for a dialog
			// other than the box.
			form = next(box);
		}
		enter(form, "ﾊﾔﾃ");
		// The timeout keeps a frame that never returns from hanging the run; the name assertion
		// then fails instead.
		frame.join(5000);
		assertEquals("ﾊﾔﾃ", foal.name);
	}
}
