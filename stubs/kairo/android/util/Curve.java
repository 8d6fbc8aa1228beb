// Stand-in for the framework's kairo.android.util.Curve (GameScreen.java): the interpolation of kairo.android.anim.Tween under another name.
package kairo.android.util;

import kairo.android.anim.Tween;

public class Curve extends Tween {
}
