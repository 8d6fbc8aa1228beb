// Stand-in for the framework's kairo.android.ui.TextStyle: a text look written "size,colour,spacing", each part
// optional: size in pixels, colour as hex RRGGBB, spacing in pixels added between letters (such as "10,,+1").
package kairo.android.ui;

import android.graphics.Paint;

public class TextStyle {

	final float size;
	final Integer color;
	final float spacing;

	private TextStyle(float size, Integer color, float spacing) {
		this.size = size;
		this.color = color;
		this.spacing = spacing;
	}

	public static TextStyle parse(String s) {
		String[] part = (s + ",,").split(",", -1);
		float size = part[0].isEmpty() ? 0 : Float.parseFloat(part[0]);
		Integer color = part[1].isEmpty() ? null : 0xff000000 | Integer.parseInt(part[1], 16);
		float spacing = part[2].isEmpty() ? 0 : Float.parseFloat(part[2]);
		return new TextStyle(size, color, spacing);
	}

	/** A copy of the paint in this style. */
	Paint apply(Paint paint) {
		Paint p = new Paint(paint);
		if (size > 0) {
			p.setTextSize(size);
		}
		p.setLetterSpacing(spacing / p.getTextSize());
		return p;
	}
}
