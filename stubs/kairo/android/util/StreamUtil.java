// Stand-in for the framework's binary stream helpers (kairo.android.util.StreamUtil): big-endian, as java.io.DataInput.
// Reads throw no checked exception (their callers catch none): a failed read throws UncheckedIOException. Writes throw IOException.
package kairo.android.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class StreamUtil {

	private interface Reader<T> {
		T read(DataInputStream in) throws IOException;
	}

	private static <T> T read(InputStream in, Reader<T> reader) {
		try {
			return reader.read(in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static DataOutputStream data(OutputStream out) {
		return out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
	}

	public static byte readByte(InputStream in) {
		return read(in, DataInputStream::readByte);
	}

	public static short readShort(InputStream in) {
		return read(in, DataInputStream::readShort);
	}

	public static int readInt(InputStream in) {
		return read(in, DataInputStream::readInt);
	}

	public static long readLong(InputStream in) {
		return read(in, DataInputStream::readLong);
	}

	public static boolean readBoolean(InputStream in) {
		return read(in, DataInputStream::readBoolean);
	}

	public static float readFloat(InputStream in) {
		return read(in, DataInputStream::readFloat);
	}

	public static String readString(InputStream in) {
		return read(in, d -> d.readUTF());
	}

	// An int length, then that many bytes (as writeBytes writes them with the length).
	public static byte[] readBytes(InputStream in) {
		return read(in, d -> {
			byte[] b = new byte[d.readInt()];
			d.readFully(b);
			return b;
		});
	}

	// Everything up to the end of the stream.
	public static byte[] readAll(InputStream in) {
		return read(in, InputStream::readAllBytes);
	}

	public static void writeByte(OutputStream out, byte v) throws IOException {
		data(out).writeByte(v);
	}

	public static void writeShort(OutputStream out, short v) throws IOException {
		data(out).writeShort(v);
	}

	public static void writeInt(OutputStream out, int v) throws IOException {
		data(out).writeInt(v);
	}

	public static void writeLong(OutputStream out, long v) throws IOException {
		data(out).writeLong(v);
	}

	public static void writeBoolean(OutputStream out, boolean v) throws IOException {
		data(out).writeBoolean(v);
	}

	public static void writeFloat(OutputStream out, float v) throws IOException {
		data(out).writeFloat(v);
	}

	public static void writeString(OutputStream out, String v) throws IOException {
		data(out).writeUTF(v);
	}

	// withLength puts the int length first, so that readBytes can read the bytes back.
	public static void writeBytes(OutputStream out, byte[] b, boolean withLength) throws IOException {
		if (withLength) {
			data(out).writeInt(b.length);
		}
		out.write(b);
	}
}
