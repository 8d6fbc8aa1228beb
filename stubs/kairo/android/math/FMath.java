// Stand-in for the framework's kairo.android.math.FMath (game/Unit.java): Geometry under another name, with round.
package kairo.android.math;

import kairo.android.geom.Geometry;

public class FMath extends Geometry {

	public static int round(float v) {
		return Math.round(v);
	}
}
