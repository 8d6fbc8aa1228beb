// Stand-in for the framework's plane geometry (kairo.android.geom.Geometry). Angles are in degrees, measured as atan2(y, x).
// Lines are given by two points; a point found is a Vec2 with its second value in z, as the two-value Vec2 constructor puts it.
package kairo.android.geom;

import kairo.android.engine.math.Vec2;

public class Geometry {

	// The direction of (x, y), in [0, 360).
	public static float angle(float x, float y) {
		float a = (float) Math.toDegrees(Math.atan2(y, x));
		return a < 0 ? a + 360 : a;
	}

	// The turn from (ax, ay) to (bx, by), in [0, 360).
	public static float angleBetween(float ax, float ay, float bx, float by) {
		float a = angle(bx, by) - angle(ax, ay);
		return a < 0 ? a + 360 : a;
	}

	// The turn from (ax, ay) to (bx, by), in [-180, 180]; NaN when one of them has no length.
	public static float angle(float ax, float ay, float bx, float by) {
		double c = dot(ax, ay, bx, by) / (Math.hypot(ax, ay) * Math.hypot(bx, by));
		float a = (float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c))));
		return cross(0, 0, ax, ay, bx, by) < 0 ? -a : a;
	}

	// a - b, in (-180, 180].
	public static float angleDiff(float a, float b) {
		float d = (a - b) % 360;
		if (d > 180) {
			d -= 360;
		} else if (d <= -180) {
			d += 360;
		}
		return d;
	}

	public static float dot(float ax, float ay, float bx, float by) {
		return ax * bx + ay * by;
	}

	// Twice the signed area of the triangle (x1, y1), (x2, y2), (x3, y3): positive when it turns from x towards y.
	public static float cross(float x1, float y1, float x2, float y2, float x3, float y3) {
		return (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
	}

	// The cross product of the vectors (x1, y1)->(x2, y2) and (x3, y3)->(x4, y4).
	public static float cross(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		return (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
	}

	// The sign (-1, 0, 1) of cross(): the same for the point first or the line first, as the order of the triangle only turns round.
	public static int side(float x1, float y1, float x2, float y2, float x3, float y3) {
		return (int) Math.signum(cross(x1, y1, x2, y2, x3, y3));
	}

	public static int sideOf(float x1, float y1, float x2, float y2, float x3, float y3) {
		return side(x1, y1, x2, y2, x3, y3);
	}

	// The distance of (px, py) from the line (x1, y1)-(x2, y2), signed as cross().
	public static float signedDistance(float x1, float y1, float x2, float y2, float px, float py) {
		return cross(x1, y1, x2, y2, px, py) / (float) Math.hypot(x2 - x1, y2 - y1);
	}

	public static float distanceToLine(float x1, float y1, float x2, float y2, float px, float py) {
		return signedDistance(x1, y1, x2, y2, px, py);
	}

	// How far (px, py) lies along the line from (x1, y1) towards (x2, y2).
	public static float project(float x1, float y1, float x2, float y2, float px, float py) {
		return projectLength(x2 - x1, y2 - y1, px - x1, py - y1);
	}

	public static float projection(float x1, float y1, float x2, float y2, float px, float py) {
		return project(x1, y1, x2, y2, px, py);
	}

	public static float projectDistance(float x1, float y1, float x2, float y2, float px, float py) {
		return project(x1, y1, x2, y2, px, py);
	}

	// The length of (bx, by) along the direction (ax, ay).
	public static float projectLength(float ax, float ay, float bx, float by) {
		return dot(ax, ay, bx, by) / (float) Math.hypot(ax, ay);
	}

	// The foot of p on the line a-b.
	public static Vec2 projection(Vec2 a, Vec2 b, Vec2 p) {
		float dx = b.x - a.x;
		float dz = b.z - a.z;
		float t = dot(dx, dz, p.x - a.x, p.z - a.z) / dot(dx, dz, dx, dz);
		return new Vec2(a.x + dx * t, a.z + dz * t);
	}

	public static Vec2 closestPoint(Vec2 a, Vec2 b, Vec2 p) {
		return projection(a, b, p);
	}

	// Where the lines (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) meet; null when they are parallel.
	public static Vec2 intersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		float d = cross(x1, y1, x2, y2, x3, y3, x4, y4);
		if (d == 0) {
			return null;
		}
		float t = cross(x1, y1, x3, y3, x3, y3, x4, y4) / d;
		return new Vec2(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t);
	}

	public static Vec2 intersect(Vec2 a, Vec2 b, Vec2 c, Vec2 d) {
		return intersect(a.x, a.z, b.x, b.z, c.x, c.z, d.x, d.z);
	}

	public static Vec2 intersection(Vec2 a, Vec2 b, Vec2 c, Vec2 d) {
		return intersect(a, b, c, d);
	}

	public static Vec2 intersectionPoint(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		return intersect(x1, y1, x2, y2, x3, y3, x4, y4);
	}

	public static Vec2 lineIntersection(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		return intersect(x1, y1, x2, y2, x3, y3, x4, y4);
	}

	// Whether the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) cross: each has the other's ends on two sides.
	public static boolean segmentsCross(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		return side(x1, y1, x2, y2, x3, y3) * side(x1, y1, x2, y2, x4, y4) < 0
				&& side(x3, y3, x4, y4, x1, y1) * side(x3, y3, x4, y4, x2, y2) < 0;
	}

	// segmentsCross, and where they cross in out[0], out[1].
	public static boolean segmentsCrossAt(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float[] out) {
		if (!segmentsCross(x1, y1, x2, y2, x3, y3, x4, y4)) {
			return false;
		}
		Vec2 p = intersect(x1, y1, x2, y2, x3, y3, x4, y4);
		out[0] = p.x;
		out[1] = p.z;
		return true;
	}

	// Whether (px, py) lies in the rectangle x, y, w, h.
	public static boolean contains(int px, int py, int x, int y, int w, int h) {
		return x <= px && px < x + w && y <= py && py < y + h;
	}

	// Whether the rectangles x1, y1, w1, h1 and x2, y2, w2, h2 overlap.
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	// Whether (px, pz) lies inside the polygon, by the even-odd rule.
	public static boolean containsPoint(Vec2[] polygon, float px, float pz) {
		boolean inside = false;
		for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
			Vec2 a = polygon[i];
			Vec2 b = polygon[j];
			if ((a.z > pz) != (b.z > pz) && px < (b.x - a.x) * (pz - a.z) / (b.z - a.z) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}
}
