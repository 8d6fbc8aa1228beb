// Stand-in for the framework's trigonometry and scalar helpers (kairo.android.engine.geom.Trig): angles in degrees.
package kairo.android.engine.geom;

public class Trig {

	public static float sin(float degrees) {
		return (float) Math.sin(Math.toRadians(degrees));
	}

	public static float cos(float degrees) {
		return (float) Math.cos(Math.toRadians(degrees));
	}

	public static int abs(int v) {
		return Math.abs(v);
	}

	public static float abs(float v) {
		return Math.abs(v);
	}
}
