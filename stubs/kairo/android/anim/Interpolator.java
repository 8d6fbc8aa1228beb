// Stand-in for the framework's kairo.android.anim.Interpolator (game/Unit.java): the interpolation of kairo.android.anim.Tween under another name.
package kairo.android.anim;

public class Interpolator extends Tween {
}
