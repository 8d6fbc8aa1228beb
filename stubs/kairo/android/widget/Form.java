// Stand-in for the framework's kairo.android.widget.Form: a form of components, shown as an AlertDialog that lists
// their views. update() is called again and again from the game's thread: it shows the form while it is closed and
// hands each button pressed since to onCommand (type 1). A pressed button closes the form.
package kairo.android.widget;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import java.util.Vector;
import kairo.android.ui.IApplication;

public class Form {

	private final Vector<Component> components = new Vector<>();
	private final Vector<Component> pressed = new Vector<>();
	private AlertDialog dialog;
	private boolean open;

	public void add(Component component) {
		components.addElement(component);
	}

	public void update() {
		Component[] list;
		synchronized (this) {
			if (!open && pressed.isEmpty()) {
				open = true;
				IApplication app = IApplication.getInstance();
				app.runOnUiThread(() -> {
					LinearLayout layout = new LinearLayout(app);
					layout.setOrientation(LinearLayout.VERTICAL);
					for (Component c : components) {
						layout.addView(c.create(app, this));
					}
					dialog = new AlertDialog.Builder(app).setView(layout).setCancelable(false).show();
				});
			}
			list = pressed.toArray(new Component[0]);
			pressed.clear();
		}
		for (Component c : list) {
			onCommand(c, 1);
		}
	}

	public void onCommand(Component component, int type) {
	}

	/** A button of the form was pressed (on the UI thread). */
	synchronized void press(Component button) {
		for (Component c : components) {
			c.read();
		}
		pressed.addElement(button);
		open = false;
		dialog.dismiss();
	}
}
