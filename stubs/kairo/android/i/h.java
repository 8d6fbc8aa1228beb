// Stand-in for the framework's obfuscated locale helper (kairo.android.i.h, Racehorse.java, GameScreen.java): hands on to LocaleUtil.
package kairo.android.i;

import kairo.android.util.LocaleUtil;

public class h {

	public static boolean a() {
		return LocaleUtil.isJapanese();
	}

	public static String b(String text) {
		return LocaleUtil.translate(text);
	}
}
