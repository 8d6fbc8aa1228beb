// Stand-in for the framework's bit-mask helpers (kairo.android.util.Bits).
package kairo.android.util;

public class Bits {

	public static boolean has(int flags, int mask) {
		return (flags & mask) != 0;
	}

	public static boolean isSet(int flags, int mask) {
		return has(flags, mask);
	}

	public static boolean hasFlag(int flags, int mask) {
		return has(flags, mask);
	}

	public static int set(int flags, int mask) {
		return flags | mask;
	}

	public static int clear(int flags, int mask) {
		return flags & ~mask;
	}

	// The bits that both masks hold.
	public static int combine(int a, int b) {
		return a & b;
	}

	// The high and the low byte of a packed short.
	public static int[] unpack(short v) {
		return new int[] {(v >> 8) & 0xff, v & 0xff};
	}
}
