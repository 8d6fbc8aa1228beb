// Stand-in for the framework's kairo.android.input.TouchEvent: one touch as the GameView takes it from a MotionEvent,
// in view pixels. action: 0 down, 8 move (dx, dy since the last event), 1 up, 5 release after the up,
// 12 pinch (scaleDelta in percent).
package kairo.android.input;

public class TouchEvent {

	public InputDevice device = new InputDevice(InputDevice.TOUCH, 0);
	public int action;
	public int x;
	public int y;
	public float dx;
	public float dy;
	public int scaleDelta;
}
