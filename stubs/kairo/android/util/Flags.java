// Stand-in for the framework's kairo.android.util.Flags (GameScreen.java): Bits under another name.
package kairo.android.util;

public class Flags extends Bits {
}
