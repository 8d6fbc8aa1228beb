// Stand-in for the framework's locale and text look-ups (kairo.android.util.LocaleUtil): the game is in Japanese, so text is handed back as it is.
package kairo.android.util;

public class LocaleUtil {

	public static String translate(String text) {
		return text;
	}

	public static String get(String text) {
		return translate(text);
	}

	public static String convert(String text) {
		return translate(text);
	}

	public static boolean isJapanese() {
		return true;
	}

	public static boolean isOverseas() {
		return !isJapanese();
	}

	// The other edition is never claimed here.
	public static boolean isVariant() {
		return false;
	}
}
