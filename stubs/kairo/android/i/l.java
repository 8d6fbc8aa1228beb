// Stand-in for the framework's obfuscated stream helpers (kairo.android.i.l, called by Racehorse and TileMap): hands on to StreamUtil.
package kairo.android.i;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.StreamUtil;

public class l {

	public static byte[] a(InputStream in) {
		return StreamUtil.readBytes(in);
	}

	public static byte c(InputStream in) {
		return StreamUtil.readByte(in);
	}

	public static short d(InputStream in) {
		return StreamUtil.readShort(in);
	}

	public static int e(InputStream in) {
		return StreamUtil.readInt(in);
	}

	public static long f(InputStream in) {
		return StreamUtil.readLong(in);
	}

	public static boolean g(InputStream in) {
		return StreamUtil.readBoolean(in);
	}

	public static float h(InputStream in) {
		return StreamUtil.readFloat(in);
	}

	public static String i(InputStream in) {
		return StreamUtil.readString(in);
	}

	public static void a(OutputStream out, byte v) throws IOException {
		StreamUtil.writeByte(out, v);
	}

	public static void a(OutputStream out, short v) throws IOException {
		StreamUtil.writeShort(out, v);
	}

	public static void a(OutputStream out, int v) throws IOException {
		StreamUtil.writeInt(out, v);
	}

	public static void a(OutputStream out, long v) throws IOException {
		StreamUtil.writeLong(out, v);
	}

	public static void a(OutputStream out, boolean v) throws IOException {
		StreamUtil.writeBoolean(out, v);
	}

	public static void a(OutputStream out, float v) throws IOException {
		StreamUtil.writeFloat(out, v);
	}

	public static void a(OutputStream out, String v) throws IOException {
		StreamUtil.writeString(out, v);
	}

	public static void a(OutputStream out, byte[] b, boolean withLength) throws IOException {
		StreamUtil.writeBytes(out, b, withLength);
	}
}
