// Stand-in for the framework's kairo.android.scene.Layer: a rectangle of a scene, in view pixels, drawn by
// Scene.draw. The project's layers (app.media.Renderer, app.media.BoardLayer) extend it and draw themselves.
package kairo.android.scene;

import kairo.android.ui.Graphics;

public class Layer {

	public boolean visible = true;

	private int x, y, width, height;
	private int scale = 100;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The scale in percent, as setScale gave it. */
	public int getSize() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public boolean isActive() {
		return visible;
	}

	public void draw(Graphics g) {
	}
}
