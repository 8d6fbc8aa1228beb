// Stand-in for the framework's kairo.android.scene.Scene: a screen of the game with an id, its layers and the
// lifecycle that the project's screens override. The project's SceneManager runs init/process/release and paint;
// the GameView runs layout, draw and drawOverlay on the scenes added to it and hands them the touches.
package kairo.android.scene;

import java.io.IOException;
import java.util.Vector;
import kairo.android.input.TouchEvent;
import kairo.android.ui.Graphics;

public class Scene {

	/** Drawn in order by draw(). */
	public final Vector<Layer> layers = new Vector<>();

	/** The two soft-key labels (left, right) that the scene last asked for (showMessages). */
	public final String[] softKeys = new String[2];

	private final int id;
	private boolean finished;

	public Scene() {
		this(0);
	}

	public Scene(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** The id tells the kind of scene. */
	public int getType() {
		return id;
	}

	public boolean init() throws IOException {
		return true;
	}

	/** One frame; false lets the scene leave. */
	public boolean process() throws IOException, InterruptedException {
		return true;
	}

	public boolean release() {
		return true;
	}

	public void paint(Graphics g) {
	}

	/** Draws the visible layers in order. */
	public void draw(Graphics g) {
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = layers.elementAt(i);
			if (layer.visible) {
				layer.draw(g);
			}
		}
	}

	/** Drawn after draw(); the scene has nothing of its own to add. */
	public void drawOverlay(Graphics g) {
	}

	/** Called when the view's size changed, before the next draw. */
	public void layout() {
	}

	public void onLayout(int width, int height) {
	}

	public int getParam(int index, int offset) {
		return 0;
	}

	public void setParam(int index, int value) {
	}

	/** A touch for the scene; true lets the default handling run. */
	public boolean allowsCommand(TouchEvent event) {
		return true;
	}

	public boolean finish() {
		finished = true;
		return true;
	}

	public boolean isFinished() {
		return finished;
	}

	public void showMessages(String left, String right) {
		softKeys[0] = left;
		softKeys[1] = right;
	}
}
