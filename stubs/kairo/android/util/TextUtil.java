// Stand-in for the framework's kairo.android.util.TextUtil (BootForm.java): LocaleUtil under another name.
package kairo.android.util;

public class TextUtil extends LocaleUtil {
}
