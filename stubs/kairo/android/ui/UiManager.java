// Stand-in for the framework's kairo.android.ui.UiManager: the key state that the screens read. Keys come from the
// GameView (keyDown/keyUp) and go into the state when the loop ticks or begins a frame; a key that went down since
// the last frame, or a press the game makes itself (playEffect, setMask), counts as tapped for one frame.
package kairo.android.ui;

import java.util.Vector;
import kairo.android.core.Ticker;

public final class UiManager {

	private static final UiManager instance = new UiManager();

	/** Key events from the view: {mask, 1 down or 0 up}. */
	private final Vector<int[]> events = new Vector<>();
	private int held;
	private int pending;
	private int tapped;

	private final Ticker ticker = this::pump;

	public static UiManager getInstance() {
		return instance;
	}

	/** Drops the presses not yet seen by a frame. */
	public static void flush() {
		synchronized (instance) {
			instance.pump();
			instance.pending = 0;
		}
	}

	/** Ticking moves the view's key events into the key state. */
	public Ticker getTicker() {
		return ticker;
	}

	public void keyDown(int mask) {
		events.addElement(new int[]{mask, 1});
	}

	public void keyUp(int mask) {
		events.addElement(new int[]{mask, 0});
	}

	private synchronized void pump() {
		while (!events.isEmpty()) {
			int[] e = events.remove(0);
			if (e[1] == 1) {
				held |= e[0];
				pending |= e[0];
			} else {
				held &= ~e[0];
			}
		}
	}

	public synchronized void reset() {
		events.clear();
		held = pending = tapped = 0;
	}

	/** A press of the keys in the next frame. */
	public synchronized void setMask(int mask) {
		pending |= mask;
	}

	public synchronized void playEffect(int mask) {
		pending |= mask;
	}

	/** A device setting (BaseScreen.setParam) that the stand-in has no use for. */
	public void setFlag(boolean flag) {
	}

	public synchronized void beginFrame() {
		pump();
		tapped = pending;
		pending = 0;
	}

	public synchronized void endFrame() {
		tapped = 0;
	}

	public synchronized boolean isTapped(int mask) {
		return (tapped & mask) != 0;
	}

	/** Tapped in this frame, or pressed since it (what a thread beside the loop sees). */
	public synchronized boolean isPressed(int mask) {
		return ((tapped | pending) & mask) != 0;
	}

	public synchronized boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	/** The keys held now. */
	synchronized int held() {
		pump();
		return held;
	}

	/** The keys held, or pressed in this frame. */
	public synchronized int getButtons() {
		return held | tapped;
	}
}
