// Stand-in for the framework's obfuscated interpolation (kairo.android.c.a_2, Racehorse.java, GameScreen.java): hands on to Tween.
package kairo.android.c;

import kairo.android.anim.Tween;

public class a_2 {

	public static int a(int from, int to, int duration, int t, int ease) {
		return Tween.ease(from, to, duration, t, ease);
	}
}
