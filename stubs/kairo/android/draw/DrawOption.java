// Stand-in for the framework's kairo.android.draw.DrawOption: a value that goes with a panel the project's Renderer draws.
package kairo.android.draw;

public final class DrawOption {

	public final int value;

	private DrawOption(int value) {
		this.value = value;
	}

	public static DrawOption defaults() {
		return new DrawOption(0);
	}

	public static DrawOption of(int value) {
		return new DrawOption(value);
	}

	public DrawOption withValue(int value) {
		return new DrawOption(value);
	}
}
