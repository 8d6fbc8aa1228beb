// Stand-in for the framework's kairo.android.ui.Graphics: drawing onto an Image (a Bitmap) through a Canvas, a Paint
// and a Matrix. Coordinates go through the matrix and then the origin (setOrigin). A clip is kept in bitmap
// pixels from the moment it is set. Text is drawn with its top at y. Every Graphics the stand-in makes is a p.
package kairo.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import java.util.Vector;

public class Graphics {

	protected final Bitmap bitmap;
	protected Canvas canvas;
	protected final Paint paint = new Paint();

	private Matrix matrix = new Matrix();
	private int originX, originY;
	private int color = 0xff000000;
	private int alpha = 255;
	private boolean additive;
	private int textAlpha = 255;
	private RectF clip;
	private final Vector<RectF> clips = new Vector<>();
	private final Vector<Object[]> saved = new Vector<>();

	Graphics(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.canvas = new Canvas(bitmap);
		paint.setAntiAlias(true);
	}

	public static int rgb(int r, int g, int b) {
		return 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
	}

	public static int getColor(int r, int g, int b) {
		return rgb(r, g, b);
	}

	public void setColor(int argb) {
		color = argb;
	}

	public void setColor(int r, int g, int b) {
		color = rgb(r, g, b);
	}

	public void setRgb(int r, int g, int b) {
		color = rgb(r, g, b);
	}

	/** Mode 0 draws opaque; otherwise a is the weight of what is drawn and b that of what lies below (255: added). */
	public void setBlend(int mode, int a, int b) {
		alpha = mode == 0 ? 255 : a;
		additive = mode != 0 && a + b > 255;
	}

	public void setAlphaBlend(int mode, int a) {
		setBlend(mode, a, 255 - a);
	}

	public void resetBlend() {
		setBlend(0, 255, 0);
	}

	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
		apply();
	}

	/** The whole transform, origin included. */
	public Matrix getMatrix() {
		Matrix m = new Matrix(matrix);
		m.preTranslate(originX, originY);
		return m;
	}

	/** Makes m the whole transform; the origin stays in force for later setOrigin calls. */
	public void setMatrix(Matrix m) {
		matrix = new Matrix(m);
		matrix.preTranslate(-originX, -originY);
		apply();
	}

	public boolean isFilter() {
		return paint.isFilterBitmap();
	}

	public void setFilter(boolean filter) {
		paint.setFilterBitmap(filter);
	}

	/** Saves the state (restore takes it back) and sets the image filter; the two numbers are not read. */
	public void setMode(boolean filter, int a, int b) {
		save();
		setFilter(filter);
	}

	public void setClip(float x, float y, float w, float h) {
		clip = toBitmap(x, y, w, h);
		apply();
	}

	public void resetClip() {
		clip = null;
		apply();
	}

	/** Clips to the rectangle within the clip in force, until popClip. */
	public void pushClip(float x, float y, float w, float h) {
		clips.addElement(clip);
		RectF r = toBitmap(x, y, w, h);
		if (clip != null && !r.intersect(clip)) {
			r.setEmpty();
		}
		clip = r;
		apply();
	}

	public void popClip() {
		clip = clips.remove(clips.size() - 1);
		apply();
	}

	public void save() {
		saved.addElement(new Object[]{new Matrix(matrix), originX, originY, color, alpha, additive, clip,
				paint.isFilterBitmap(), paint.getTypeface(), textAlpha});
	}

	/** Takes back the state of the last save, if any. */
	public void restore() {
		if (saved.isEmpty()) {
			return;
		}
		Object[] s = saved.remove(saved.size() - 1);
		matrix = (Matrix) s[0];
		originX = (Integer) s[1];
		originY = (Integer) s[2];
		color = (Integer) s[3];
		alpha = (Integer) s[4];
		additive = (Boolean) s[5];
		clip = (RectF) s[6];
		paint.setFilterBitmap((Boolean) s[7]);
		paint.setTypeface((Typeface) s[8]);
		textAlpha = (Integer) s[9];
		apply();
	}

	public void dispose() {
		canvas = null;
	}

	public void fillRect(float x, float y, float w, float h) {
		canvas.drawRect(x, y, x + w, y + h, fill(Paint.Style.FILL));
	}

	public void drawRect(int x, int y, int w, int h) {
		canvas.drawRect(x, y, x + w, y + h, fill(Paint.Style.STROKE));
	}

	/** Fills the rectangle between two corners. */
	public void drawBox(int x1, int y1, int x2, int y2) {
		canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), fill(Paint.Style.FILL));
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1, y1, x2, y2, fill(Paint.Style.STROKE));
	}

	/** Face 0 is the default typeface, 1 monospace, 2 serif; style bit 1 is bold, bit 2 italic; alpha (0 to 255) is the text's. */
	public void setFont(int face, int style, int alpha) {
		Typeface family = face == 1 ? Typeface.MONOSPACE : face == 2 ? Typeface.SERIF : Typeface.DEFAULT;
		paint.setTypeface(Typeface.create(family, style & 3));
		textAlpha = alpha & 0xff;
	}

	public Font getFont() {
		return new Font(new Paint(paint));
	}

	public void drawString(String s, float x, float y) {
		text(paint, s, x, y, color);
	}

	public void drawString(String s, float x, float y, int color) {
		setColor(color);
		drawString(s, x, y);
	}

	/** Align 4: x is the right end of the text; otherwise its left end. */
	public void drawStringAligned(String s, float x, float y, int align) {
		drawTextAligned(null, s, x, y, align);
	}

	public void drawText(TextStyle style, String s, float x, float y) {
		drawTextAligned(style, s, x, y, 0);
	}

	public void drawTextAligned(TextStyle style, String s, float x, float y, int align) {
		Paint p = style == null ? paint : style.apply(paint);
		if ((align & 4) != 0) {
			x -= p.measureText(s);
		}
		text(p, s, x, y, style == null || style.color == null ? color : style.color);
	}

	/** The region (sx, sy, w, h) of the image, unscaled, at (x, y). */
	public void drawRegion(Image image, float x, float y, int sx, int sy, int w, int h) {
		drawImage(image, x, y, w, h, sx, sy, w, h);
	}

	public void drawScaled(Image image, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
		drawImage(image, x, y, w, h, sx, sy, sw, sh);
	}

	/** The region (sx, sy, sw, sh) of the image, scaled into (x, y, w, h). */
	public void drawImage(Image image, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
		canvas.drawBitmap(image.bitmap, new Rect(sx, sy, sx + sw, sy + sh), new RectF(x, y, x + w, y + h), fill(Paint.Style.FILL));
	}

	private void text(Paint p, String s, float x, float y, int c) {
		p.setColor(c);
		p.setAlpha((c >>> 24) * alpha / 255 * textAlpha / 255);
		p.setStyle(Paint.Style.FILL);
		p.setXfermode(additive ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
		canvas.drawText(s, x, y - p.ascent(), p);
	}

	private Paint fill(Paint.Style style) {
		paint.setColor(color);
		paint.setAlpha((color >>> 24) * alpha / 255);
		paint.setStyle(style);
		paint.setXfermode(additive ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null);
		return paint;
	}

	private RectF toBitmap(float x, float y, float w, float h) {
		RectF r = new RectF(x, y, x + w, y + h);
		getMatrix().mapRect(r);
		return r;
	}

	private void apply() {
		if (canvas == null) {
			return;
		}
		canvas.restoreToCount(1);
		canvas.save();
		if (clip != null) {
			canvas.clipRect(clip);
		}
		canvas.setMatrix(getMatrix());
	}
}
