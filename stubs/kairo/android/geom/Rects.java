// Stand-in for the framework's kairo.android.geom.Rects (GameScreen.java): Geometry under another name.
package kairo.android.geom;

public class Rects extends Geometry {
}
