// Stand-in for the framework's kairo.android.util.Flags (GameScreen.2.java): Bits under another name.
package kairo.android.util;

public class Flags extends Bits {
}
