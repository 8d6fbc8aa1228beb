// Stand-in for the framework's kairo.android.ui.Stage: a sprite sheet whose frames MapChip.getFrame reads (not
// app.battle.Stage). It is a SpriteSheet, so one sheet can be held under both names.
package kairo.android.ui;

public class Stage extends SpriteSheet {
}
