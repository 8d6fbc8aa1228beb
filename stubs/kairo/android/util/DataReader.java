// Stand-in for the framework's kairo.android.util.DataReader (ViewScene.java): an input stream over saved state that closes without a checked exception.
package kairo.android.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataReader extends FilterInputStream {

	public DataReader(InputStream in) {
		super(in);
	}

	@Override
	public void close() {
		try {
			super.close();
		} catch (IOException e) {
			// nothing is left to release
		}
	}
}
