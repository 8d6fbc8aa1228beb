// Stand-in for the framework's string helpers (kairo.android.util.StringUtil).
package kairo.android.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class StringUtil {

	// Cuts s at every delim (a plain string, not a pattern); keepEmpty keeps the empty pieces, so that columns stay in place.
	// An empty s has no pieces.
	public static String[] split(String s, String delim, boolean keepEmpty) {
		if (s.isEmpty()) {
			return new String[0];
		}
		ArrayList<String> parts = new ArrayList<>();
		int from = 0;
		for (int at; (at = s.indexOf(delim, from)) >= 0; from = at + delim.length()) {
			if (keepEmpty || at > from) {
				parts.add(s.substring(from, at));
			}
		}
		if (keepEmpty || from < s.length()) {
			parts.add(s.substring(from));
		}
		return parts.toArray(new String[0]);
	}

	public static String[] split(String s, String delim) {
		return split(s, delim, false);
	}

	// The lines of a UTF-8 text in an archive, blank lines left out.
	public static String[] readLines(Archive archive, String name) throws IOException {
		return split(new String(archive.read(name), StandardCharsets.UTF_8).replace("\r", ""), "\n");
	}

	// Puts the tab-separated pieces of arg in place of <0>, <1>, ... (one piece: <0> only).
	public static String format(String s, String arg) {
		String[] pieces = arg.split("\t", -1);
		for (int i = 0; i < pieces.length; i++) {
			s = s.replace("<" + i + ">", pieces[i]);
		}
		return s;
	}

	// Pads s on the left with c to width characters.
	public static String pad(String s, int width, char c) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < width) {
			b.insert(0, c);
		}
		return b.toString();
	}

	// Two characters, as in the names course00 to course99.
	public static String padLeft(String s, char c) {
		return pad(s, 2, c);
	}

	public static String padWith(String s, char c) {
		return padLeft(s, c);
	}
}
