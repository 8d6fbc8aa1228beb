// Stand-in for the framework's kairo.android.math.Interpolation (GeometryUtils.java): the interpolation of kairo.android.anim.Tween under another name.
package kairo.android.math;

import kairo.android.anim.Tween;

public class Interpolation extends Tween {
}
