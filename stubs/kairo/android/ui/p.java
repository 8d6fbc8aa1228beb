// Stand-in for the framework's obfuscated kairo.android.ui.p (GameScreen): the Graphics under its short names.
package kairo.android.ui;

import android.graphics.Bitmap;

public class p extends Graphics {

	p(Bitmap bitmap) {
		super(bitmap);
	}

	public static int a(int r, int g, int b) {
		return rgb(r, g, b);
	}

	public void h() {
		resetBlend();
		setOrigin(0, 0);
		resetClip();
	}

	public void a(float x, float y, float w, float h) {
		setClip(x, y, w, h);
	}

	public void c() {
		resetClip();
	}

	public void a(int color) {
		setColor(color);
	}

	public void a(String s, float x, float y, int align) {
		drawStringAligned(s, x, y, align);
	}

	public void g(int x, int y, int w, int h) {
		fillRect(x, y, w, h);
	}

	/** Moves the pixels of (x, y, w, h) of the image by (dx, dy). */
	public void a(int x, int y, int w, int h, int dx, int dy) {
		if (w > 0 && h > 0) {
			Bitmap area = Bitmap.createBitmap(bitmap, x, y, w, h);
			canvas.drawBitmap(area, x + dx, y + dy, null);
			area.recycle();
		}
	}
}
