// Stand-in for the framework's kairo.android.anim.Oscillator (GameScreen.java): the interpolation of kairo.android.anim.Tween under another name.
package kairo.android.anim;

public class Oscillator extends Tween {
}
