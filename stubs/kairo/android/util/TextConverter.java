// Stand-in for the framework's kairo.android.util.TextConverter (Factor.java): LocaleUtil under another name.
package kairo.android.util;

public class TextConverter extends LocaleUtil {
}
