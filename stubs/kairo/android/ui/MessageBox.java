// Stand-in for the framework's kairo.android.ui.MessageBox: a message in an AlertDialog. show() waits until it is
// closed when called beside the UI thread, as the game's screens do.
package kairo.android.ui;

import android.app.AlertDialog;
import android.os.Looper;
import java.util.concurrent.CountDownLatch;

public class MessageBox {

	private final int type;
	private final String title;
	private String message;

	/** Type 0 shows an alert icon, any other type an information icon. */
	public MessageBox(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void show() {
		IApplication app = IApplication.getInstance();
		CountDownLatch closed = new CountDownLatch(1);
		app.runOnUiThread(() -> new AlertDialog.Builder(app).setTitle(title).setMessage(message)
				.setIcon(type == 0 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
				.setPositiveButton(android.R.string.ok, null).setOnDismissListener(d -> closed.countDown()).show());
		if (Looper.myLooper() != Looper.getMainLooper()) {
			try {
				closed.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
