// Stand-in for the framework's kairo.android.util.Language (FileNameDialog.java): LocaleUtil under another name.
package kairo.android.util;

public class Language extends LocaleUtil {
}
