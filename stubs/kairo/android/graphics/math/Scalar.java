// Stand-in for the framework's kairo.android.graphics.math.Scalar (game/Unit.java): Trig under another name.
package kairo.android.graphics.math;

import kairo.android.engine.geom.Trig;

public class Scalar extends Trig {
}
