// Stand-in for the framework's kairo.android.text.Lang (GameScreen.java): LocaleUtil under another name.
package kairo.android.text;

import kairo.android.util.LocaleUtil;

public class Lang extends LocaleUtil {
}
