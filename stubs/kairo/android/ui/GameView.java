// Stand-in for the framework's kairo.android.ui.GameView: the View that shows the scenes added to it. The game loop
// calls repaint() on its own thread: the scenes are laid out when the size changed, then drawn (draw, drawOverlay)
// into a bitmap of the view's size, which onDraw shows. Touches reach each scene's allowsCommand as TouchEvents in
// view pixels; keys (digits, d-pad, centre/enter, back, menu, #) reach the UiManager as key masks. The view has no header or
// footer bar of its own (the stand-in shows no banner), so both measure 0.
package kairo.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.util.Vector;
import kairo.android.input.TouchEvent;
import kairo.android.scene.Scene;

public class GameView extends View {

	private static GameView instance;

	private final Vector<Scene> scenes = new Vector<>();
	private Bitmap frame;
	private boolean headerMeasured, footerMeasured, headerHidden;
	private int lastX, lastY;
	private float span;
	private boolean pinched;

	public GameView(Context context) {
		super(context);
		// A later Activity of the same process (a start after quit) shows the scenes the earlier view had.
		if (instance != null) scenes.addAll(instance.scenes);
		instance = this;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public static GameView getInstance() {
		return instance;
	}

	public void addScene(Scene scene) {
		scenes.addElement(scene);
	}

	public static int getViewWidth() {
		return instance.getWidth();
	}

	public int getViewHeight() {
		return getHeight() - (headerHidden ? 0 : getHeaderHeight());
	}

	public boolean isHeaderMeasured() {
		return headerMeasured;
	}

	public int getHeaderHeight() {
		headerMeasured = true;
		return 0;
	}

	public boolean isFooterMeasured() {
		return footerMeasured;
	}

	public void measureFooter() {
		footerMeasured = true;
	}

	public boolean isHeaderHidden() {
		return headerHidden;
	}

	public void setHeaderHidden(boolean hidden) {
		headerHidden = hidden;
	}

	/** Draws the scenes into the view's bitmap and has the view show it; false while the view has no size yet. */
	public boolean repaint() {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0) {
			return false;
		}
		Scene[] list = scenes.toArray(new Scene[0]);
		synchronized (this) {
			if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
				frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				for (Scene scene : list) {
					scene.layout();
				}
			}
			p g = new p(frame);
			for (Scene scene : list) {
				scene.draw(g);
				scene.drawOverlay(g);
			}
			g.dispose();
		}
		postInvalidate();
		return true;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (frame != null) {
			canvas.drawBitmap(frame, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int x = (int) e.getX(), y = (int) e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pinched = false;
				send(0, x, y, 0, 0, 0);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				pinched = true;
				span = span(e);
				break;
			case MotionEvent.ACTION_MOVE:
				if (e.getPointerCount() > 1 && span > 0) {
					float s = span(e);
					send(12, x, y, 0, 0, Math.round((s - span) * 100 / span));
					span = s;
				} else {
					send(8, x, y, x - lastX, y - lastY, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
				send(1, x, y, x - lastX, y - lastY, 0);
				// A touch that was a pinch is no tap.
				if (!pinched) send(5, x, y, 0, 0, 0);
				break;
		}
		lastX = x;
		lastY = y;
		return true;
	}

	private static float span(MotionEvent e) {
		return (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0));
	}

	private void send(int action, int x, int y, float dx, float dy, int scaleDelta) {
		for (Scene scene : scenes.toArray(new Scene[0])) {
			TouchEvent event = new TouchEvent();
			event.action = action;
			event.x = x;
			event.y = y;
			event.dx = dx;
			event.dy = dy;
			event.scaleDelta = scaleDelta;
			scene.allowsCommand(event);
		}
	}

	@Override
	public boolean onKeyDown(int code, KeyEvent e) {
		int mask = mask(code);
		if (mask == 0) {
			return super.onKeyDown(code, e);
		}
		UiManager.getInstance().keyDown(mask);
		return true;
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent e) {
		int mask = mask(code);
		if (mask == 0) {
			return super.onKeyUp(code, e);
		}
		UiManager.getInstance().keyUp(mask);
		return true;
	}

	/**
	 * The key mask of an Android key, 1 << the key number the screens read: the digit keys 0-9, 16 left, 17 up,
	 * 18 right, 19 down, 20 select, 11 the '#' key (boot error details); back presses key 2 (cancel, leave a
	 * screen) and menu key 3 (the ranch's menu).
	 */
	private static int mask(int code) {
		if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
			return 1 << (code - KeyEvent.KEYCODE_0);
		}
		switch (code) {
			case KeyEvent.KEYCODE_DPAD_LEFT: return 65536;
			case KeyEvent.KEYCODE_DPAD_UP: return 131072;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 262144;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 524288;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: return 1048576;
			case KeyEvent.KEYCODE_BACK: return 4;
			case KeyEvent.KEYCODE_MENU: return 8;
			case KeyEvent.KEYCODE_POUND: return 0x800;
			default: return 0;
		}
	}
}
