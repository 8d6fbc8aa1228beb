// Stand-in for the framework's kairo.android.ui.SpriteSet: the Sprite under another name (RankForm).
package kairo.android.ui;

public class SpriteSet extends Sprite {

	public SpriteSet(String name, String n2, String n3, String n4, String n5, String n6, String n7) {
		super(name, n2, n3, n4, n5, n6, n7);
	}
}
