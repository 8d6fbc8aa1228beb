// Stand-in for the framework's kairo.android.ui.SpriteSheet: the Sprite under another name (GameScreen's map sheets).
package kairo.android.ui;

public class SpriteSheet extends Sprite {
}
