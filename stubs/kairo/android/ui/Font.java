// Stand-in for the framework's kairo.android.ui.Font: the text measures of a Graphics' paint.
package kairo.android.ui;

import android.graphics.Paint;

public class Font implements FontMetrics {

	private final Paint paint;

	Font(Paint paint) {
		this.paint = paint;
	}

	public int stringWidth(String s) {
		return Math.round(paint.measureText(s));
	}

	public int stringWidth(TextStyle style, String s) {
		return Math.round(style.apply(paint).measureText(s));
	}
}
