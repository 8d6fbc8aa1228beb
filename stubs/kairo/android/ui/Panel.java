// Stand-in for the framework's kairo.android.ui.Panel: the project only makes one (BootForm keeps it with its forms).
package kairo.android.ui;

public class Panel {
}
