// Stand-in for the framework's obfuscated kairo.android.ui.s (GameScreen): the Sprite under its short name (its short
// members a(), b(), c(), a, b, d are Sprite's).
package kairo.android.ui;

public class s extends Sprite {

	public s() {
		super();
	}

	public s(String name, String n2, String n3, String n4, String n5, String n6, String n7) {
		super(name, n2, n3, n4, n5, n6, n7);
	}
}
