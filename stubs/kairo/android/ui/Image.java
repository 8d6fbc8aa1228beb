// Stand-in for the framework's kairo.android.ui.Image: a Bitmap to draw or to draw on.
package kairo.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import java.io.IOException;

public class Image {

	final Bitmap bitmap;

	Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** The flag is not read: every Image can be drawn on. */
	public static Image create(int width, int height, boolean flag, Bitmap.Config config) {
		return new Image(Bitmap.createBitmap(width, height, config));
	}

	public static Image create(int width, int height) {
		return create(width, height, false, Bitmap.Config.ARGB_8888);
	}

	/** A PNG (or any image file BitmapFactory reads). */
	static Image decode(byte[] data) throws IOException {
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (b == null) {
			throw new IOException("not an image");
		}
		return new Image(b);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public p getGraphics() {
		return new p(bitmap);
	}

	public void dispose() {
		bitmap.recycle();
	}

	/** Every pixel becomes the colour, fully transparent where the image has alpha. */
	public void clear(int r, int g, int b) {
		bitmap.eraseColor(Color.argb(0, r, g, b));
	}
}
