// Stand-in for the framework's obfuscated string helper (kairo.android.i.m, Racehorse.java): hands on to StringUtil.
package kairo.android.i;

import kairo.android.util.StringUtil;

public class m {

	public static String[] a(String s, String delim, boolean keepEmpty) {
		return StringUtil.split(s, delim, keepEmpty);
	}
}
