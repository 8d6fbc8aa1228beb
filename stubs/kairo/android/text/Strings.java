// Stand-in for the framework's kairo.android.text.Strings (GameScreen.java): StringUtil under another name.
package kairo.android.text;

import kairo.android.util.StringUtil;

public class Strings extends StringUtil {
}
