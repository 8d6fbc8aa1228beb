// Stand-in for the framework's kairo.android.ui.TextRenderer: a sprite of drawn texts, drawn by entry and frame
// (the Sprite under another name: draw(g, x, y, entry, frame)).
package kairo.android.ui;

public class TextRenderer extends Sprite {
}
