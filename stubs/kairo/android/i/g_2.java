// Stand-in for the framework's obfuscated archive (kairo.android.i.g_2, GameScreen.java): an Archive, closed by a().
package kairo.android.i;

import java.io.IOException;
import kairo.android.util.Archive;

public class g_2 extends Archive {

	public g_2(byte[] zip) throws IOException {
		super(zip);
	}

	public void a() {
		close();
	}
}
