/*
 * Stores a sprite part's outline as line pieces and ranks parts by screen depth. init turns point
 * pairs into pieces and resets the solver counters. solve is expected to turn the y values into
 * pixels before prepare derives the per-piece bounds. relation compares two items by the screen y
 * of their pieces where their x spans overlap. The arrays are reused and only grow, so only the
 * first count pieces are valid.
 */
package layout;

/**
 * One sprite part given to LayoutSolver.addBox: its outline as a line of points, split into
 * pieces (one per pair of neighbouring points), and the counters solve fills in.
 */
public final class LayoutItem {

    // Number of pieces; coords holds x0, y0, x1, y1 per piece, y in hundredths until solve.
    public int count;
    public int[] coords = new int[0];
    // The shape this item orders.
    public int index;

    public int wins;
    public int total;
    public int neighborCount;
    public int fixedNeighbors;
    public int priority;
    public int[] neighbors = new int[0];
    public int[] directions = new int[0];
    public float score;
    public boolean fixed;

    // Set by prepare: the lowest y, and per piece the region behind it.
    public int maxY;
    public int pieceCount;
    public boolean isBox;
    // Two per piece: the largest x + 2y and y - x / 2 of its ends.
    public int[] boxPoints = new int[0];
    // Six per piece: its left end, a point straight above it, and its right end.
    public int[] edges = new int[0];

    /**
     * points holds n values, x, y pairs relative to (x, y); y is in hundredths.
     */
    public void init(int x, int y, int[] points, int n, int id) {
        index = id;
        // Three points (n = 6) give two pieces; a single point (n = 2) gives 0, which is raised to
        // 1.
        count = n / 2 - 1;
        if (count < 1) {
            count = 1;
        }
        // The array is kept when it is large enough, so values past count * 4 may be left over
        // from earlier use.
        if (coords.length < count * 4) {
            coords = new int[count * 4];
        }
        // Fewer than two points give one piece of no length (at (x, y) when there are none).
        for (int p = 0; p < count; p++) {
            int q = p * 2;
            // e is the index of the piece's far point. At the last point (q + 3 >= n) it equals q,
            // so the piece starts and ends at the same point.
            int e = (q + 3 < n) ? q + 2 : q;
            coords[p * 4 + 0] = x + ((q + 1 < n) ? points[q] : 0);
            // Only the point's offset is multiplied by 100; the base y is added as given, and a
            // missing coordinate counts as 0.
            coords[p * 4 + 1] = y + ((q + 1 < n) ? points[q + 1] : 0) * 100;
            coords[p * 4 + 2] = x + ((e + 1 < n) ? points[e] : 0);
            coords[p * 4 + 3] = y + ((e + 1 < n) ? points[e + 1] : 0) * 100;
        }
        // The counters are reset so that an item reused for a new layout carries nothing over from
        // an earlier solve.
        wins = 0;
        total = 0;
        neighborCount = 0;
        fixedNeighbors = 0;
        priority = 0;
        score = 0;
        fixed = false;
    }

    /**
     * Runs after solve has turned y into pixels.
     */
    public void prepare() {
        pieceCount = count;
        // Both arrays are resized on the boxPoints check alone, which keeps edges at six entries
        // per piece.
        if (boxPoints.length < count * 2) {
            boxPoints = new int[count * 2];
            edges = new int[count * 6];
        }
        // Starting at MIN_VALUE means the first piece's larger y always replaces it.
        maxY = Integer.MIN_VALUE;
        isBox = true;
        for (int p = 0; p < count; p++) {
            int x0 = coords[p * 4 + 0];
            int y0 = coords[p * 4 + 1];
            int x1 = coords[p * 4 + 2];
            int y1 = coords[p * 4 + 3];
            maxY = Math.max(maxY, Math.max(y0, y1));
            // A piece along one of the two isometric axes (2:1) bounds a quadrant.
            if (Math.abs(x1 - x0) != Math.abs(y1 - y0) * 2) {
                isBox = false;
            }
            // For ends (0,0) and (30,15), x + 2y gives 0 and 60, so 60 is stored, and y - x / 2
            // gives 0 and 0. x / 2 truncates toward zero.
            boxPoints[p * 2 + 0] = Math.max(x0 + y0 * 2, x1 + y1 * 2);
            boxPoints[p * 2 + 1] = Math.max(y0 - x0 / 2, y1 - x1 / 2);
            // The ends are swapped so that the edges entries always start at the left end.
            if (x1 < x0) {
                int t = x0;
                x0 = x1;
                x1 = t;
                t = y0;
                y0 = y1;
                y1 = t;
            }
            edges[p * 6 + 0] = x0;
            edges[p * 6 + 1] = y0;
            edges[p * 6 + 2] = x0;
            // The middle point is the left end moved up by one pixel.
            edges[p * 6 + 3] = y0 - 1;
            edges[p * 6 + 4] = x1;
            edges[p * 6 + 5] = y1;
        }
    }

    /**
     * 1 when a lies in front of b (lower on the screen where their pieces overlap in x), 2 when b
     * does, 0 when the pieces disagree or tie, -1 when no pieces overlap.
     */
    public static int relation(LayoutItem a, LayoutItem b) {
        boolean overlap = false;
        boolean front = false;
        boolean back = false;
        for (int p = 0; p < a.count; p++) {
            for (int q = 0; q < b.count; q++) {
                // lo and hi bound the shared x range. Pieces that only touch at one x (lo == hi)
                // still count as overlapping.
                int lo = Math.max(Math.min(a.coords[p * 4], a.coords[p * 4 + 2]), Math.min(b.coords[q * 4], b.coords[q * 4 + 2]));
                int hi = Math.min(Math.max(a.coords[p * 4], a.coords[p * 4 + 2]), Math.max(b.coords[q * 4], b.coords[q * 4 + 2]));
                if (lo > hi) {
                    continue;
                }
                overlap = true;
                // Both pieces are sampled at the middle of the shared range.
                float x = (lo + hi) / 2.0f;
                float ya = a.yAt(p, x);
                float yb = b.yAt(q, x);
                // A larger y is lower on the screen, so that piece is in front.
                if (ya > yb) {
                    front = true;
                } else if (yb > ya) {
                    back = true;
                }
            }
        }
        if (!overlap) {
            return -1;
        }
        // The result is 0 when the samples went both ways or were all equal.
        return (front == back) ? 0 : (front ? 1 : 2);
    }

    private float yAt(int p, float x) {
        int x0 = coords[p * 4 + 0];
        int y0 = coords[p * 4 + 1];
        int x1 = coords[p * 4 + 2];
        int y1 = coords[p * 4 + 3];
        // A vertical piece has no slope, so its lower end (the larger y) is used and a division by
        // zero is avoided.
        if (x0 == x1) {
            return Math.max(y0, y1);
        }
        // For the piece (0,0)-(30,15), x = 10 gives 0 + 15 * 10 / 30 = 5.
        return y0 + (y1 - y0) * (x - x0) / (x1 - x0);
    }
}
