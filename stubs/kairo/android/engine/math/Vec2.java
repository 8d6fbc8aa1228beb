// Stand-in for the framework's vector (kairo.android.engine.math.Vec2): x, y, z, with the ground plane in x and z.
// The two-value constructor sets x and z (y stays 0), as TrackLayout, game/Unit and MapChip read it.
package kairo.android.engine.math;

public class Vec2 {

	public float x;
	public float y;
	public float z;

	public Vec2() {
	}

	public Vec2(float x, float z) {
		this.x = x;
		this.z = z;
	}

	public Vec2(Vec2 v) {
		set(v);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vec2 v) {
		set(v.x, v.y, v.z);
	}

	public void setFrom(Vec2 v) {
		set(v);
	}

	public void setXyz(float x, float y, float z) {
		set(x, y, z);
	}

	public float getX() {
		return x;
	}

	public float getZ() {
		return z;
	}

	// To length 1; a vector of length 0 has no direction and throws.
	public void normalize() {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len == 0) {
			throw new ArithmeticException("zero vector");
		}
		x /= len;
		y /= len;
		z /= len;
	}
}
