// Stand-in for the framework's kairo.android.engine.math.Angle (TrackLayout.java): Trig under another name.
package kairo.android.engine.math;

import kairo.android.engine.geom.Trig;

public class Angle extends Trig {
}
