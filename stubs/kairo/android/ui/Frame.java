// Stand-in for the framework's kairo.android.ui.Frame: one entry of a sprite, an animation of frames, each frame a list
// of parts {tag, image, sx, sy, w, h, x, y, ...} (see Sprite for the file that they come from).
package kairo.android.ui;

public class Frame {

	int[][][] cells = new int[0][][];
	int current;

	private final int[] info;
	private int ticks;
	private int mode;

	Frame(int[] info) {
		this.info = info;
	}

	public int getCount() {
		return cells.length;
	}

	public int getFrameCount() {
		return cells.length;
	}

	public int frameCount() {
		return cells.length;
	}

	public int[][] getParts(int frame) {
		return cells[frame];
	}

	public int[][] getFrameParts(int frame) {
		return cells[frame];
	}

	public int[][] getCells(int frame) {
		return cells[frame];
	}

	public int[] getPart(int frame, int part) {
		return cells[frame][part];
	}

	public int[] getFrameRect(int frame, int part) {
		return cells[frame][part];
	}

	public int[] getBox(int frame, int part) {
		return cells[frame][part];
	}

	/** The parts of the frame it has come to. */
	public int getPartCount() {
		return cells[current].length;
	}

	/** {ticks a frame, -1 when it loops (0 when it stays on the last frame)}. */
	public int[] getInfo() {
		return info;
	}

	/** {x, y, w, h} around the drawn parts of the frame, or null when it draws nothing. */
	public short[] getBox(int frame) {
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int[] p : cells[frame]) {
			if (p[1] >= 0) {
				x0 = Math.min(x0, p[6]);
				y0 = Math.min(y0, p[7]);
				x1 = Math.max(x1, p[6] + p[4]);
				y1 = Math.max(y1, p[7] + p[5]);
			}
		}
		return x0 > x1 ? null : new short[]{(short) x0, (short) y0, (short) (x1 - x0), (short) (y1 - y0)};
	}

	/** Mode 0 plays on update(), any other mode holds the frame. */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void reset() {
		current = 0;
		ticks = 0;
	}

	public void update() {
		if (mode != 0 || cells.length == 0 || ++ticks < info[0]) {
			return;
		}
		ticks = 0;
		if (++current >= cells.length) {
			current = info[1] < 0 ? 0 : cells.length - 1;
		}
	}

	/** Draws the frame's image parts at (x, y) from the images given; a frame number past the last wraps around. */
	public void draw(Graphics g, float x, float y, Image[] sheet, int frame) {
		if (cells.length == 0) {
			return;
		}
		for (int[] p : cells[Math.floorMod(frame, cells.length)]) {
			if (p[1] >= 0 && sheet[p[1]] != null) {
				g.drawImage(sheet[p[1]], x + p[6], y + p[7], p[4], p[5], p[2], p[3], p[4], p[5]);
			}
		}
	}

	public void a(Graphics g, float x, float y, Image[] sheet, int frame) {
		draw(g, x, y, sheet, frame);
	}
}
