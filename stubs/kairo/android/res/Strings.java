// Stand-in for the framework's kairo.android.res.Strings (GameScreen.java): LocaleUtil under another name.
package kairo.android.res;

import kairo.android.util.LocaleUtil;

public class Strings extends LocaleUtil {
}
