// Stand-in for the framework's kairo.android.ui.FontMetrics: what Graphics.getFont() gives, seen as its measures (Font).
package kairo.android.ui;

public interface FontMetrics {

	int stringWidth(TextStyle style, String s);
}
