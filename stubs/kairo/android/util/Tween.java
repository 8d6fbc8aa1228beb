// Stand-in for the framework's kairo.android.util.Tween (game/Unit.java): the interpolation of kairo.android.anim.Tween under another name.
package kairo.android.util;

public class Tween extends kairo.android.anim.Tween {
}
