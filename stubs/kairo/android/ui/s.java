// Stand-in for the framework's obfuscated kairo.android.ui.s (GameScreen): the Sprite under its short names.
// b(Archive) reads the sprite file and c(Archive) then decodes the images of the entries still held in d[0].
package kairo.android.ui;

import java.io.IOException;
import kairo.android.util.Archive;

public class s extends Sprite {

	public Image[] a;
	public Frame[] b;
	public Frame[][] d;

	public s() {
		super();
	}

	public s(String name, String n2, String n3, String n4, String n5, String n6, String n7) {
		super(name, n2, n3, n4, n5, n6, n7);
	}

	public void a() {
		dispose();
	}

	public void b(byte[] data) throws IOException {
		load(data);
		link();
	}

	public void b(Archive archive) throws IOException {
		read(archive.read(name));
		link();
	}

	public void c(Archive archive) throws IOException {
		decode(archive, false);
	}

	public void a(Graphics g, float x, float y, int anim, int frame) {
		drawFrame(g, x, y, anim, frame);
	}

	private void link() {
		a = images;
		b = frames;
		d = new Frame[][]{frames};
	}
}
