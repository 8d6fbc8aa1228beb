// Stand-in for the framework's interpolation (kairo.android.anim.Tween): from `from` to `to` over `duration` steps, at step t.
// t is held to 0..duration. ease is a percent: 100 slows towards the end, -100 starts slowly, 0 is a straight line.
package kairo.android.anim;

public class Tween {

	// The share of the way gone at the share p of the time.
	private static double curve(double p, float ease) {
		return p + p * (1 - p) * ease / 100;
	}

	public static float ease(float from, float to, float duration, float t, float ease) {
		if (t >= duration) {
			return to;
		}
		if (t <= 0) {
			return from;
		}
		return (float) (from + (to - from) * curve(t / duration, ease));
	}

	public static int ease(int from, int to, int duration, int t, int ease) {
		if (t >= duration) {
			return to;
		}
		if (t <= 0) {
			return from;
		}
		if (ease == 0) {
			return (int) (from + (long) (to - from) * t / duration);
		}
		return (int) (from + Math.round((to - from) * curve((double) t / duration, ease)));
	}

	public static float interpolate(float from, float to, float duration, float t, float ease) {
		return ease(from, to, duration, t, ease);
	}

	public static int interpolate(int from, int to, int duration, int t, int ease) {
		return ease(from, to, duration, t, ease);
	}

	public static int interpolateInt(int from, int to, int duration, int t, int ease) {
		return ease(from, to, duration, t, ease);
	}

	public static float linear(float from, float to, float duration, float t, float ease) {
		return ease(from, to, duration, t, ease);
	}

	public static int linearInt(int from, int to, int duration, int t, int ease) {
		return ease(from, to, duration, t, ease);
	}

	// There and back: from to `to` over duration steps, then back to from over as many, again and again.
	public static int wave(int from, int to, int duration, int t, int ease) {
		int k = Math.floorMod(t, 2 * duration);
		return k < duration ? ease(from, to, duration, k, ease) : ease(to, from, duration, k - duration, ease);
	}
}
