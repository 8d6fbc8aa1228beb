// Stand-in for the framework's packed resources (kairo.android.data.ResourcePack): entry E of pack P is the app asset packP/E.
// The assets are plain files, so there is nothing to prepare, skip or release, and no decoder is used: setDecoder keeps the
// marker it is given and decodes nothing.
package kairo.android.data;

import java.io.IOException;
import kairo.android.core.Marker;

public class ResourcePack {

	private final int pack;
	private static Marker decoder;

	private ResourcePack(int pack) {
		this.pack = pack;
	}

	public static byte[] read(int pack, int entry) throws IOException {
		return Assets.read("pack" + pack + "/" + entry);
	}

	public static ResourcePack open(int pack) {
		return new ResourcePack(pack);
	}

	public byte[] getEntry(int entry) throws IOException {
		return read(pack, entry);
	}

	public void skip() {
	}

	public static void prepare() {
	}

	public static void release() {
	}

	public static void setDecoder(Marker marker) {
		decoder = marker;
	}
}
