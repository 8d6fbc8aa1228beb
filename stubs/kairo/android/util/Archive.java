// Stand-in for the framework's kairo.android.util.Archive: the files of a zip archive (java.util.zip), read by name.
package kairo.android.util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Archive {

	private final Map<String, byte[]> entries = new HashMap<>();

	public Archive(byte[] zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				if (!e.isDirectory()) {
					entries.put(e.getName(), in.readAllBytes());
				}
			}
		}
	}

	public boolean exists(String name) {
		return entries.containsKey(name);
	}

	public byte[] read(String name) throws IOException {
		byte[] b = entries.get(name);
		if (b == null) {
			throw new FileNotFoundException(name);
		}
		return b;
	}

	public InputStream open(String name) throws IOException {
		return new ByteArrayInputStream(read(name));
	}

	public void close() {
		entries.clear();
	}
}
