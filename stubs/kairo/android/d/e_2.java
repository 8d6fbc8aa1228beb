// Stand-in for the framework's obfuscated resource reader (kairo.android.d.e_2, GameScreen.java): hands on to ResourcePack.read.
package kairo.android.d;

import java.io.IOException;
import kairo.android.data.ResourcePack;

public class e_2 {

	public static byte[] a(int pack, int entry) throws IOException {
		return ResourcePack.read(pack, entry);
	}
}
