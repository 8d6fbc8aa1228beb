// Stand-in for the framework's kairo.android.ui.Screen: the screen the keys come from; its state is the mask of the
// keys held (UiManager).
package kairo.android.ui;

public class Screen {

	public int getState() {
		return UiManager.getInstance().held();
	}
}
