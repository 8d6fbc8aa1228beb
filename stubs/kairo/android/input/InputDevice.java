// Stand-in for the framework's kairo.android.input.InputDevice: where a touch came from (type 17: the plain touch screen).
package kairo.android.input;

public class InputDevice {

	public static final int TOUCH = 17;

	public int type;
	public int code;

	public InputDevice(int type, int code) {
		this.type = type;
		this.code = code;
	}
}
