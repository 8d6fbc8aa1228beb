// Stand-in for the framework's kairo.android.ui.Sprite: a set of entries (animations) drawn from images.
//
// The stand-in's sprite file is UTF-8 text, one statement a line; blank lines and lines starting with # are skipped:
//   img NAME                 an image, a PNG file; images are numbered 0, 1, ... in the order of these lines
//   anim [TICKS [LOOP]]      starts the next entry; update() moves it one frame every TICKS calls (default 1);
//                            LOOP -1 starts over after the last frame (the default), 0 stays on the last frame
//   frame                    starts the next frame of the entry (a part with no frame open starts one)
//   part T I SX SY W H X Y [...]
//                            a part of the frame: a tag T, an image number I (a negative I is a marker and is not
//                            drawn), the rectangle SX SY W H of that image, drawn with its top left at X Y from the
//                            point given to draw; more integers may follow, for the callers that read them
// The PNG files are read from the archive the sprite file came from (loadFrom), otherwise from the app's assets.
// Entries are numbered from 0 in the order of the anim lines. frames, animations, sprites, parts, entries, items and b
// are one array of the entries under the callers' names (d[0] is that array too); images, sheet, values and a are one
// array of the images. The short names a(), b(), c() are the framework's obfuscated ones (GameScreen calls them).
package kairo.android.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import kairo.android.core.Options;
import kairo.android.data.Assets;
import kairo.android.data.ResourcePack;
import kairo.android.util.Archive;

public class Sprite {

	public Frame[] frames, animations, sprites, parts, entries, items, b;
	public Image[] images, sheet, values, a;
	public Frame[][] d;

	/** The sprite file's name in an archive (loadFrom). */
	protected final String name;
	private String[] imageNames;

	public Sprite() {
		this(null, null, null, null, null, null, null);
	}

	/** The first name is the sprite file's in an archive; the others are not read by the stand-in. */
	public Sprite(String name, String n2, String n3, String n4, String n5, String n6, String n7) {
		this.name = name;
	}

	/** Reads a sprite file and its images from the app's assets. */
	public void load(byte[] data) throws IOException {
		read(data);
		decode(null, true);
	}

	public void loadFrom(Archive archive) throws IOException {
		read(archive.read(name));
		decode(archive, true);
	}

	/** The sprite file that is the app asset of that name. */
	public void open(String asset) throws IOException {
		load(Assets.read(asset));
	}

	/** The sprite file that is the resource pack entry the option names. */
	public void setOption(Options option) throws IOException {
		load(ResourcePack.read(option.pack, option.entry));
	}

	public void dispose() {
		for (int i = 0; images != null && i < images.length; i++) {
			if (images[i] != null) {
				images[i].dispose();
			}
		}
	}

	public void release() {
		dispose();
	}

	public void a() {
		dispose();
	}

	public void b(byte[] data) throws IOException {
		load(data);
	}

	/** Reads the sprite file from the archive; c then decodes the images. */
	public void b(Archive archive) throws IOException {
		read(archive.read(name));
	}

	/** Decodes the images of the entries still held in d[0] (an entry set to null there is left out). */
	public void c(Archive archive) throws IOException {
		decode(archive, false);
	}

	public void a(Graphics g, float x, float y, int anim, int frame) {
		drawFrame(g, x, y, anim, frame);
	}

	/** Entry anim at the frame it has come to. */
	public void draw(Graphics g, float x, float y, int anim) {
		drawFrame(g, x, y, anim, frames[anim].current);
	}

	public void drawSprite(Graphics g, int x, int y, int anim) {
		draw(g, x, y, anim);
	}

	public void draw(Graphics g, float x, float y, int anim, int frame) {
		drawFrame(g, x, y, anim, frame);
	}

	public void drawFrame(Graphics g, float x, float y, int anim, int frame) {
		frames[anim].draw(g, x, y, images, frame);
	}

	/** Entry anim as a gauge: its frames are the levels from empty to full, and value out of max picks one. */
	public void drawGauge(Graphics g, float x, float y, int anim, int value, int max) {
		int n = frames[anim].getFrameCount();
		drawFrame(g, x, y, anim, Math.max(0, Math.min(n - 1, value * n / Math.max(max, 1))));
	}

	/** Reads the sprite file; the images are not decoded yet. */
	protected void read(byte[] data) throws IOException {
		Vector<String> names = new Vector<>();
		Vector<Frame> list = new Vector<>();
		Vector<int[][]> cells = null;
		Vector<int[]> cell = null;
		for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("img")) {
				names.add(w[1]);
			} else if (w[0].equals("anim")) {
				finish(list, cells, cell);
				cells = new Vector<>();
				cell = null;
				list.add(new Frame(new int[]{w.length > 1 ? Integer.parseInt(w[1]) : 1, w.length > 2 ? Integer.parseInt(w[2]) : -1}));
			} else if (w[0].equals("frame") || (w[0].equals("part") && cell == null)) {
				if (cell != null) {
					cells.add(cell.toArray(new int[0][]));
				}
				cell = new Vector<>();
			}
			if (w[0].equals("part")) {
				int[] part = new int[w.length - 1];
				for (int i = 0; i < part.length; i++) {
					part[i] = Integer.parseInt(w[i + 1]);
				}
				cell.add(part);
			} else if (!w[0].isEmpty() && !w[0].startsWith("#") && !w[0].matches("img|anim|frame")) {
				throw new IOException("sprite file: " + line);
			}
		}
		finish(list, cells, cell);
		imageNames = names.toArray(new String[0]);
		frames = animations = sprites = parts = entries = items = b = list.toArray(new Frame[0]);
		images = sheet = values = a = new Image[imageNames.length];
		d = new Frame[][]{frames};
	}

	private static void finish(Vector<Frame> list, Vector<int[][]> cells, Vector<int[]> cell) {
		if (cells != null) {
			if (cell != null) {
				cells.add(cell.toArray(new int[0][]));
			}
			list.lastElement().cells = cells.toArray(new int[0][][]);
		}
	}

	/** Decodes the images: all of them, or only those that the entries still held use. */
	protected void decode(Archive from, boolean all) throws IOException {
		boolean[] used = new boolean[images.length];
		for (int i = 0; i < frames.length; i++) {
			for (int f = 0; frames[i] != null && f < frames[i].cells.length; f++) {
				for (int[] part : frames[i].cells[f]) {
					if (part[1] >= 0) {
						used[part[1]] = true;
					}
				}
			}
		}
		for (int i = 0; i < images.length; i++) {
			if (all || used[i]) {
				images[i] = Image.decode(from != null ? from.read(imageNames[i]) : Assets.read(imageNames[i]));
			}
		}
	}
}
