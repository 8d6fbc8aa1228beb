/*
 * Reads a track from a byte stream into a row-by-column table of cell stacks, plus two polygons,
 * waypoints, a finish line and lane tables. It then turns the polygons into a chain of straight
 * and curve pieces and a route of segments with running distances. A coarse grid of 60-by-45-pixel
 * buckets indexes every cell by its frame box, and addCellAt and removeCell keep that grid in step
 * with the cell table. load must run before build, which reads waypoints, polygons and corner
 * cells. build must run before getLanePosition and before any call that touches the grid.
 * tmpPoint, cellRange and the static outBuffer are reused, so each returned array is overwritten
 * by the next call that fills it.
 */
package app.track;

import app.battle.MapChip;
import app.state.RanchState;
import game.Unit;
import kairo.android.engine.math.Angle;
import kairo.android.engine.math.Vec2;
import kairo.android.geom.Geometry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import kairo.android.io.DataReader;

public final class TrackLayout {

    /**
     * Shared state fetched once; used for screen conversion, frame boxes, tile types, flags and
     * redraws.
     */
    private RanchState context = RanchState.getInstance();
    /**
     * Returned by pixelToCell and overwritten on every call, so callers must copy it before
     * calling again.
     */
    private int[] tmpPoint = new int[2];
    /**
     * Returned by computeCellRange as {first column, first row, column count, row count};
     * registerCell and removeCell both read it.
     */
    private int[] cellRange = new int[4];
    private int[] spareBuffer = new int[2];

    /**
     * Appends the cell to every grid bucket its frame box covers, growing each bucket array by
     * one. A cell without a box is not indexed. Registering the same cell twice stores it twice
     * per bucket, while removeCell takes out only one occurrence.
     */
    private void registerCell(Cell cell) {
        int[] range = computeCellRange(cell);
        if (range == null) {
            return;
        }
        // dx walks columns and dy walks rows, and grid is indexed [row][column], hence
        // grid[gy][gx].
        for (int dx = 0; dx < range[2]; dx++) {
            for (int dy = 0; dy < range[3]; dy++) {
                int gx = range[0] + dx;
                int gy = range[1] + dy;
                // A null bucket is empty, so the first cell creates a one-element array.
                if (this.grid[gy][gx] == null) {
                    this.grid[gy][gx] = new Cell[]{cell};
                } else {
                    Cell[] merged = new Cell[this.grid[gy][gx].length + 1];
                    System.arraycopy(this.grid[gy][gx], 0, merged, 0, this.grid[gy][gx].length);
                    merged[merged.length - 1] = cell;
                    this.grid[gy][gx] = merged;
                }
            }
        }
    }

    // Rotates the polygon so that it starts at the edge nearest the waypoint and runs in the waypoint's direction.
    private void orientPolygon(int polygon, int waypoint) {
        int[] wp = this.waypoints[waypoint];
        // Tile coordinates to the screen centre of a 60-by-30 isometric tile: waypoint (2,1) gives
        // cx = 60 - 30 + 30 = 60 and cy = 30 + 15 + 15 = 60.
        float cx = ((wp[0] * 30) - (wp[1] * 30)) + 30;
        float cy = ((wp[0] * 15) + (wp[1] * 15)) + 15;
        // wp[2] indexes directionVectors, so it must lie in 0..3.
        int corner = wp[2];
        int[][] pts = this.polygons[polygon];
        int startOffset = 0;
        float bestDist = Float.MAX_VALUE;
        int bestIndex = -1;
        // Each edge p0 to p1 (the last wraps to the first) is a candidate. Only edges where the
        // centre's foot falls between the endpoints count, and the nearest such foot wins.
        for (int i = 0; i < pts.length; i++) {
            int[] p0 = pts[i];
            int[] p1 = pts[(i + 1) % pts.length];
            float ex = p1[0] - p0[0];
            float ey = p1[1] - p0[1];
            double len = Math.sqrt((ex * ex) + (ey * ey));
            float ux = (float) (ex / len);
            float uy = (float) (ey / len);
            // t0 is used as the distance from p0 along the unit edge direction, as the foot
            // computation below shows.
            float t0 = Geometry.project(p0[0], p0[1], p0[0] + ux, p0[1] + uy, cx, cy);
            if (t0 >= 0.0f && t0 <= len) {
                float px = p0[0] + (ux * t0);
                float py = p0[1] + (t0 * uy);
                float dx = px - cx;
                float dy = py - cy;
                float d = (dx * dx) + (dy * dy);
                if (d < bestDist) {
                    // A negative projection of the waypoint's direction onto the edge means the
                    // waypoint runs against the polygon's order, so the walk below goes backwards.
                    float left = Geometry.project(0.0f, 0.0f, ux, uy, directionVectors[corner][0], directionVectors[corner][1]);
                    startOffset = left < 0.0f ? 1 : 0;
                    bestDist = d;
                    bestIndex = i;
                }
            }
        }
        // In reverse order the walk starts at the far end of the chosen edge, so the same edge
        // comes first, traversed the other way. For four points with bestIndex 1 the order becomes
        // 2, 1, 0, 3.
        int step = 1;
        if (startOffset != 0) {
            step = -1;
            bestIndex = (bestIndex + 1) % pts.length;
        }
        // Points are collected first because writing pts in place would overwrite points not yet
        // read.
        Vector vector = new Vector();
        for (int k = 0; k < pts.length; k++) {
            // Adding twice the length keeps the sum non-negative before %, since k*step falls to
            // -(n-1) and bestIndex stays -1 when no edge qualified. In that case, walking forward,
            // the order starts at the last point.
            vector.addElement(pts[(((k * step) + bestIndex) + (pts.length * 2)) % pts.length]);
        }
        for (int k = 0; k < vector.size(); k++) {
            // The polygon's own array is reordered, so the assignment below stores the same
            // reference.
            pts[k] = (int[]) vector.elementAt(k);
        }
        this.polygons[polygon] = pts;
    }

    /**
     * Returns the shared cellRange, or null for a null cell or a missing box. Any exception while
     * reading the chip's frame box is caught and handled as a missing box, so such a cell stays
     * out of the grid.
     */
    private int[] computeCellRange(Cell cell) {
        if (cell == null) {
            return null;
        }
        MapChip enemy = cell.getChip();
        short[] bounds = null;
        try {
            bounds = context.mergeBoxes(null, enemy.getFrame().getBox(cell.getFrameIndex()));
        } catch (Exception e) {}
        if (bounds == null) {
            return null;
        }
        // The box is read as x offset, y offset, width and height relative to the cell position.
        short ox = bounds[0];
        short oy = bounds[1];
        short sw = bounds[2];
        short sh = bounds[3];
        int x = ox + cell.getX();
        int y = oy + cell.getY();
        // Offsets are taken from the origin that build sets, so the grid must already exist.
        int dx0 = x - originX;
        int dy0 = y - originY;
        int cellX = 60;
        int cellY = 45;
        // Boxes reaching past the map are clamped into the edge buckets. For dx0 = 130 and width
        // 100, c0 = 2 and c1 = 229 / 60 = 3, which gives two columns.
        int c0 = RanchState.clamp(dx0 / cellX, 0, grid[0].length - 1);
        int r0 = RanchState.clamp(dy0 / cellY, 0, grid.length - 1);
        int c1 = RanchState.clamp((dx0 + sw - 1) / cellX, 0, grid[0].length - 1);
        int r1 = RanchState.clamp((dy0 + sh - 1) / cellY, 0, grid.length - 1);
        cellRange[0] = c0;
        cellRange[1] = r0;
        // The floor of one keeps an empty box indexed: width 0 at dx0 = 120 gives c0 = 2, c1 = 119
        // / 60 = 1 and count max(0, 1) = 1.
        cellRange[2] = RanchState.max(c1 - c0 + 1, 1);
        cellRange[3] = RanchState.max(r1 - r0 + 1, 1);
        return cellRange;
    }    
    
    
    public static final int[][] cornerTable = {
        {0, 4, 4, 4}, {0, 9, 2, 5}, {0, 6, 8, 10}, {0, 1, 7, 3}
    };
    /**
     * Four screen directions with x twice y, matching the 2:1 tiles; orientPolygon picks one by
     * the waypoint's third value.
     */
    private static final float[][] directionVectors = {
        {2.0f, -1.0f}, {2.0f, 1.0f}, {-2.0f, 1.0f}, {-2.0f, -1.0f}
    };
    /**
     * Static, so every instance shares the array that getLanePosition returns.
     */
    private static int[] outBuffer = new int[2];
    /**
     * Pixel bounds of the map, set by build; originX and originY anchor the bucket grid.
     */
    public int originX;
    public int originY;
    public int width;
    public int height;
    /**
     * Stacks indexed [row][column]; load leaves an empty position null except at the four corners.
     */
    public Cell[][][] cells = new Cell[0][][];
    /**
     * True only while load runs; the finally block clears it even when reading fails.
     */
    public boolean loading = false;
    public boolean built;
    /**
     * One array per type value 0..127, holding the cells whose tile type has flag 8; unused types
     * get an empty array.
     */
    public Cell[][] cellsByType;
    /**
     * Each waypoint is {tile x, tile y, direction index}.
     */
    public int[][] waypoints;
    /**
     * Two screen points of the finish line, or null when both stored points coincide.
     */
    public Vec2[] endpoints;
    /**
     * Per lane, each entry holds four ints here and two floats in laneWeights, read in pairs by
     * load.
     */
    public int[][][] laneSides;
    public float[][][] laneWeights;
    public boolean ready = true;
    /**
     * Screen start point moved onto the start straight's edge line; getLanePosition offsets lanes
     * from it.
     */
    public int[] anchorPoint = new int[2];
    public Vec2 anchor;
    /**
     * Index in elements of the piece holding the finish line's midpoint, or -1.
     */
    public int startIndex;
    public Straight startSegment;
    public int startDirection;
    public int entryDistance;
    /**
     * Distance from the previous route point to where the finish line crosses the finish segment.
     */
    public int routeOffset;
    /**
     * Alternates Straight at even indices and Curve at odd indices; build casts by that order.
     */
    public Piece[] elements;
    /** elements under the names game.Unit reads; set with it. */
    public Piece[] pieces, segments;
    /**
     * totalLength is the sum of all route segment lengths; phaseOffset is the route distance from
     * the entry point to the finish line; loopLength adds whole laps to it.
     */
    public float totalLength;
    public float loopLength;
    public float phaseOffset;
    public Cell[][][] grid;
    /**
     * [0] and [1] are the two track borders as {x, y} points. build pairs index k of both, so they
     * must hold the same number of points.
     */
    public int[][][] polygons;
    public RouteSegment[] routeSegments;
    public boolean reversed;

    /**
     * Column count is read from row 0; with no rows it is 0.
     */
    public final int getColumns() {
        return this.cells.length > 0 ? this.cells[0].length : 0;
    }

    // Builds the straight and curve pieces of the track and the route running along them.
    public final void build(int lane, int cycles) {
        // Both polygons are turned from the same waypoint, so outer[k] and inner[k] stay matching
        // corners for all pairing below.
        orientPolygon(0, lane);
        orientPolygon(1, lane);
        // Screen y is stored in the z of each Vec2 with y set to 0; two-argument Vec2s are read
        // back through x and z throughout.
        Vec2[] corners = new Vec2[4];
        for (int k = 0; k < corners.length; k++) {
            corners[k] = new Vec2();
        }
        int[][] outer = this.polygons[0];
        int[][] inner = this.polygons[1];
        int[] wpPoint = this.context.toScreen(this.waypoints[lane][0], this.waypoints[lane][1]);
        for (int k = 0; k < outer.length; k++) {
            int[] o0 = outer[k];
            int[] o1 = outer[(k + 1) % outer.length];
            int[] i0 = inner[k];
            int[] i1 = inner[(k + 1) % inner.length];
            corners[0].set(o0[0], 0.0f, o0[1]);
            corners[1].set(o1[0], 0.0f, o1[1]);
            corners[2].set(i1[0], 0.0f, i1[1]);
            corners[3].set(i0[0], 0.0f, i0[1]);
            // The band quad whose edges are outer k and inner k and that holds the waypoint fixes
            // the winding. It depends on which side of the inner edge the outer edge's midpoint
            // lies, and reversed flips every straight's tangent. When no quad holds the waypoint,
            // reversed keeps its earlier value.
            if (Geometry.containsPoint(corners, wpPoint[0], wpPoint[1])) {
                float outerMid = Geometry.sideOf(o0[0] + ((o1[0] - o0[0]) / 2), o0[1] + ((o1[1] - o0[1]) / 2), i0[0], i0[1], i1[0], i1[1]);
                this.reversed = outerMid == 1;
                break;
            }
        }
        int[] startPt = this.context.toScreen(this.waypoints[lane][0], this.waypoints[lane][1]);
        int startX = startPt[0];
        int startY = startPt[1];
        this.anchor = new Vec2(startX, startY);
        // The map bounds come from the four corner stacks, which load guarantees are non-empty.
        // Left is the bottom-left cell, right is the top-right cell plus 60, top is the top-left
        // cell and bottom is the bottom-right cell.
        int lastCol = this.cells[0].length - 1;
        int lastRow = this.cells.length - 1;
        int leftX = this.cells[lastRow][0][0].getX();
        int rightX = this.cells[0][lastCol][0].getX() + 60;
        int topY = this.cells[0][0][0].getY();
        int bottomY = this.cells[lastRow][lastCol][0].getY() + 29;
        this.originX = leftX;
        // With topY 100 and a bottom cell at y 400, originY = 71, bottomY = 429 and height = 458 -
        // 71 - 15 = 372.
        this.originY = topY - 29;
        this.width = rightX - this.originX;
        this.height = (bottomY + 29) - this.originY - 15;
        this.built = true;
        // Ceiling division keeps a partial bucket at the right and bottom: height 372 gives (372 +
        // 44) / 45 = 9 rows.
        this.grid = new Cell[(this.height + 45 - 1) / 45][(this.width + 60 - 1) / 60][];
        for (int r = 0; r < this.cells.length; r++) {
            for (int c = 0; c < this.cells[r].length; c++) {
                if (this.cells[r][c] != null) {
                    for (int k = 0; k < this.cells[r][c].length; k++) {
                        Cell cell = this.cells[r][c][k];
                        if (cell != null) {
                            registerCell(cell);
                            // A stack is registered bottom up and stops after the first cell whose
                            // allowsMore is false, so cells above it stay out of the grid.
                            if (!cell.allowsMore()) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        int[][] outer2 = this.polygons[0];
        int[][] inner2 = this.polygons[1];
        Straight[] straights = new Straight[outer2.length];
        for (int k = 0; k < outer2.length; k++) {
            int innerShorter;
            int[] o0 = outer2[k];
            int[] o1 = outer2[(k + 1) % outer2.length];
            int[] i0 = inner2[k];
            int[] i1 = inner2[(k + 1) % inner2.length];
            Straight straight = new Straight();
            // innerEdge takes the polygons[0] edge and outerEdge the polygons[1] edge.
            straight.innerEdge = new Vec2[]{new Vec2(o0[0], o0[1]), new Vec2(o1[0], o1[1])};
            straight.outerEdge = new Vec2[]{new Vec2(i0[0], i0[1]), new Vec2(i1[0], i1[1])};
            // (o1 - o0) / 2 is integer division, so this midpoint is truncated, unlike the float
            // midpoint further down.
            float mx = o0[0] + ((o1[0] - o0[0]) / 2);
            float my = o0[1] + ((o1[1] - o0[1]) / 2);
            Vec2 mid = new Vec2(mx, my);
            // radius starts as the distance from the midpoint to the nearest point on the
            // polygons[1] edge. It is replaced below when the tangent line meets that edge's line.
            Vec2 foot = Geometry.closestPoint(straight.outerEdge[0], straight.outerEdge[1], mid);
            float fdx = mid.x - foot.x;
            float fdy = mid.z - foot.z;
            straight.radius = (float) Math.sqrt((fdx * fdx) + (fdy * fdy));
            Vec2 dir = new Vec2(straight.innerEdge[1].x - straight.innerEdge[0].x, straight.innerEdge[1].z - straight.innerEdge[0].z);
            float angle = Geometry.angle(dir.x / 2.0f, -dir.z);
            innerShorter = 0;
            // The angle is shifted by -45, truncated and wrapped into 0..359, then rounded to the
            // nearest 22.5-degree step by adding 11.25: 55 gives 66.25 / 22.5 = 2. Sixteen steps
            // fill a circle, which the curve wrap below relies on.
            straight.angleIndex = (int) (angle - 45.0f + 360.0f) % 360;
            straight.angleIndex = (int) ((straight.angleIndex + 11.25f) / 22.5f) % RanchState.directions.length;
            // Despite its name, normal holds the unit direction along the polygons[0] edge, not a
            // perpendicular.
            straight.normal.set(straight.innerEdge[1].x - straight.innerEdge[0].x, 0.0f, straight.innerEdge[1].z - straight.innerEdge[0].z);
            straight.normal.normalize();
            if (!this.reversed) {
                // Perpendicular to the edge, negated when reversed, then x doubled and z halved
                // before normalizing. Edge (60,30) gives (-30,60), which becomes (-60,30).
                straight.tangent.set(-(o1[1] - o0[1]), 0.0f, o1[0] - o0[0]);
            } else {
                straight.tangent.set(o1[1] - o0[1], 0.0f, -(o1[0] - o0[0]));
            }
            straight.tangent.x = straight.tangent.x * 2.0f;
            straight.tangent.z = straight.tangent.z / 2.0f;
            straight.tangent.normalize();
            float outerDx = straight.outerEdge[1].x - straight.outerEdge[0].x;
            float innerDx = straight.innerEdge[1].x - straight.innerEdge[0].x;
            float innerDz = straight.innerEdge[1].z - straight.innerEdge[0].z;
            float outerDz = straight.outerEdge[1].z - straight.outerEdge[0].z;
            float innerSq = (innerDx * innerDx) + (innerDz * innerDz);
            float outerSq = (outerDx * outerDx) + (outerDz * outerDz);
            // width is the shorter of the two edge lengths.
            if (innerSq < outerSq) {
                innerShorter = 1;
            }
            if (innerShorter != 0) {
                straight.width = (float) Math.sqrt((innerDx * innerDx) + (innerDz * innerDz));
            } else {
                straight.width = (float) Math.sqrt((outerDx * outerDx) + (outerDz * outerDz));
            }
            float midX = o0[0] + ((o1[0] - o0[0]) / 2.0f);
            float midY = o0[1] + ((o1[1] - o0[1]) / 2.0f);
            Vec2 hit = Geometry.intersect(midX, midY, midX + straight.tangent.x, midY + straight.tangent.z, i0[0], i0[1], i1[0], i1[1]);
            if (hit != null) {
                // Dot product of the unit tangent with the offset to the hit, so radius is a
                // signed distance along the tangent.
                straight.radius = Geometry.dot(straight.tangent.x, straight.tangent.z, hit.x - midX, hit.z - midY);
            }
            straights[k] = straight;
        }
        // Curve k sits at vertex k and joins straight k-1 to straight k. startPoint is the
        // polygons[0] vertex and endPoint the polygons[1] vertex.
        Curve[] curves = new Curve[outer2.length];
        for (int k = 0; k < outer2.length; k++) {
            int[] o0 = outer2[k];
            int[] i0 = inner2[k];
            Straight prev = straights[(k - 1 + straights.length) % straights.length];
            Straight next = straights[k];
            Curve curve = new Curve();
            curve.startAngle = prev.angleIndex;
            curve.endAngle = next.angleIndex;
            curve.angleDelta = curve.endAngle - curve.startAngle;
            // Folds the step difference into -7..8: start 15 and end 1 gives -14, which becomes 2.
            if (curve.angleDelta <= -8) {
                curve.angleDelta += 16;
            } else if (curve.angleDelta > 8) {
                curve.angleDelta -= 16;
            }
            curve.startPoint.set(o0[0], 0.0f, o0[1]);
            curve.endPoint.set(i0[0], 0.0f, i0[1]);
            // The curve shares the straights' normal objects rather than copies.
            curve.startDir = prev.normal;
            curve.endDir = next.normal;
            float sx = curve.startDir.x + curve.endDir.x;
            float sy = curve.startDir.z + curve.endDir.z;
            // The bisector is the normalized sum of the two edge directions: a direction, not a position.
            curve.bisector = new Vec2(sx, sy);
            curve.bisector.normalize();
            curves[k] = curve;
        }
        // Straight k is followed by curve k+1, the curve at its end vertex. With n edges there are
        // 2n elements, and the last is curve 0, which the cast below relies on.
        this.elements = new Piece[straights.length + curves.length];
        int idx = 0;
        for (int k = 0; k < straights.length; k++) {
            this.elements[idx++] = straights[k];
            this.elements[idx++] = curves[(k + 1) % curves.length];
        }
        for (int k = 0; k < this.elements.length; k++) {
            // index is the position in elements; startIndex and the finish-line search compare
            // against it.
            this.elements[k].index = k;
        }
        this.pieces = this.segments = this.elements;
        float[][] curveData = new float[curves.length][3];
        for (int k = 0; k < curves.length; k++) {
            Curve curve = curves[k];
            Vec2 from = curve.startPoint;
            Vec2 to = curve.endPoint;
            if (curve.isForward()) {
                from = curve.endPoint;
                to = curve.startPoint;
            }
            float dx = to.x - from.x;
            float dy = to.z - from.z;
            curveData[k][0] = from.x + (dx / 2.0f);
            curveData[k][1] = from.z + (dy / 2.0f);
            curveData[k][2] = ((float) Math.sqrt((dy * dy) + (dx * dx))) / 2.0f;
            if (Angle.abs(curve.angleDelta) <= 1.0f) {
                curveData[k][2] = curveData[k][2] * 2.0f;
            }
        }
        Vector route = new Vector();
        Curve lastCurve = (Curve) this.elements[this.elements.length - 1];
        Straight firstStraight = (Straight) this.elements[0];
        // Seed segment used only as the "previous" of element 0, so the first straight measures
        // from the last curve's point; it is never added to the route.
        RouteSegment first = new RouteSegment();
        if (!lastCurve.isForward()) {
            first.start = first.point = lastCurve.startPoint;
            float fx = first.point.x + (firstStraight.tangent.x * firstStraight.radius);
            float fy = first.point.z + (firstStraight.tangent.z * firstStraight.radius);
            first.offset = new Vec2(fx, fy);
        } else {
            first.start = first.point = lastCurve.endPoint;
            float fx = first.point.x - (firstStraight.tangent.x * firstStraight.radius);
            float fy = first.point.z - (firstStraight.tangent.z * firstStraight.radius);
            first.offset = new Vec2(fx, fy);
        }
        first.forward = lastCurve.isForward();
        this.totalLength = 0.0f;
        for (int k = 0; k < this.elements.length; k++) {
            Curve curve;
            // prevSeg is the last segment added, or the seed when the route is still empty.
            RouteSegment prevSeg = route.size() > 0 ? (RouteSegment) route.lastElement() : first;
            if (this.elements[k].getType() == 0) {
                Straight straight = (Straight) this.elements[k];
                Curve nextCurve = (Curve) this.elements[(k + 1) % this.elements.length];
                RouteSegment seg = new RouteSegment();
                seg.element = straight;
                // The segment's point is the next curve's endpoint on the side its isForward
                // picks. offset is that point moved radius along the tangent, or back along it
                // when forward, in which case the stored tangent is also flipped.
                if (!nextCurve.isForward()) {
                    seg.point = nextCurve.startPoint;
                    float sx = seg.point.x + (straight.tangent.x * straight.radius);
                    float sy = seg.point.z + (straight.tangent.z * straight.radius);
                    seg.offset = new Vec2(sx, sy);
                    seg.tangent = straight.tangent;
                } else {
                    seg.point = nextCurve.endPoint;
                    float sx = seg.point.x - (straight.tangent.x * straight.radius);
                    float sy = seg.point.z - (straight.tangent.z * straight.radius);
                    seg.offset = new Vec2(sx, sy);
                    seg.tangent = new Vec2(-straight.tangent.x, -straight.tangent.z);
                }
                // side tells which side of the line from point to offset a point 10 units along
                // the edge direction lies on.
                float px = seg.point.x + (straight.normal.x * 10.0f);
                float py = seg.point.z + (straight.normal.z * 10.0f);
                seg.side = Geometry.sideOf(px, py, seg.point.x, seg.point.z, seg.offset.x, seg.offset.z);
                seg.forward = nextCurve.isForward();
                Vec2 n0 = prevSeg.point;
                Vec2 n1 = seg.point;
                // direction runs from the previous route point to this one, and length is the
                // distance between them along it: points (0,0) and (30,40) give direction
                // (0.6,0.8) and length 50. startDistance is the total before this segment is
                // added.
                seg.direction = new Vec2(n1.x - n0.x, n1.z - n0.z);
                seg.direction.normalize();
                seg.length = Geometry.project(n0.x, n0.z, n0.x + seg.direction.x, n0.z + seg.direction.z, n1.x, n1.z);
                seg.startDistance = this.totalLength;
                this.totalLength += seg.length;
                seg.angleIndex = straight.angleIndex;
                route.addElement(seg);
                if (k == 0) {
                    // entryDistance is the distance along the first straight to where the line from
                    // anchor along the tangent crosses it.
                    Vec2 hit = Geometry.intersect(n0.x, n0.z, n1.x, n1.z, this.anchor.x, this.anchor.z, this.anchor.x + seg.tangent.x, this.anchor.z + seg.tangent.z);
                    this.entryDistance = (int) Geometry.project(n0.x, n0.z, n0.x + seg.direction.x, n0.z + seg.direction.z, hit.x, hit.z);
                }
            } else {
                // Because elements alternate, both neighbours of a curve are straights.
                Straight prevStraight = (Straight) this.elements[(k - 1 + this.elements.length) % this.elements.length];
                curve = (Curve) this.elements[k];
                Straight nextStraight = (Straight) this.elements[(k + 1) % this.elements.length];
                RouteSegment seg = new RouteSegment();
                seg.element = curve;
                if (!curve.isForward()) {
                    seg.point = curve.startPoint;
                    float sx = seg.point.x + (nextStraight.tangent.x * nextStraight.radius);
                    float sy = seg.point.z + (nextStraight.tangent.z * nextStraight.radius);
                    seg.offset = new Vec2(sx, sy);
                    seg.entryDir = prevStraight.tangent;
                    seg.exitDir = nextStraight.tangent;
                } else {
                    seg.point = curve.endPoint;
                    float sx = seg.point.x - (nextStraight.tangent.x * nextStraight.radius);
                    float sy = seg.point.z - (nextStraight.tangent.z * nextStraight.radius);
                    seg.offset = new Vec2(sx, sy);
                    seg.entryDir = new Vec2(-prevStraight.tangent.x, -prevStraight.tangent.z);
                    seg.exitDir = new Vec2(-nextStraight.tangent.x, -nextStraight.tangent.z);
                }
                float px = seg.point.x + (nextStraight.normal.x * 10.0f);
                float py = seg.point.z + (nextStraight.normal.z * 10.0f);
                seg.side = Geometry.sideOf(px, py, seg.point.x, seg.point.z, seg.offset.x, seg.offset.z);
                seg.forward = curve.isForward();
                seg.prevTangent = prevStraight.tangent;
                seg.nextTangent = nextStraight.tangent;
                seg.prevStraight = prevStraight;
                seg.nextStraight = nextStraight;
                // startVel[0], startVel[1] and startVel[2] are read as the arc centre x, the arc
                // centre z and the radius.
                Unit.Frame arc = Unit.buildSegmentAt(curve.index, Float.NaN, Float.NaN, 100.0f, 0.0f, 100.0f, null, 1, Float.NaN);
                seg.start = seg.point;
                seg.arcRadius = arc.startVel[2];
                seg.arcCenter = new Vec2(arc.startVel[0], arc.startVel[1]);
                // Turns above 180 degrees are shifted down by 360 so the arc is taken the short
                // way.
                seg.arcAngle = Geometry.angleBetween(seg.entryDir.x, seg.entryDir.z, seg.exitDir.x, seg.exitDir.z);
                if (seg.arcAngle > 180.0f) {
                    seg.arcAngle -= 360.0f;
                }
                seg.startDistance = this.totalLength;
                // Arc length is |angle| / 360 of the circumference: 90 degrees at radius 40 gives
                // 0.25 * 251.3 = 62.8.
                seg.length = ((Math.abs(seg.arcAngle) % 360.0f) * (6.2831855f * seg.arcRadius)) / 360.0f;
                seg.centerDir = new Vec2(seg.arcCenter.x - seg.start.x, seg.arcCenter.z - seg.start.z);
                // Measured before normalizing, both components doubled, so centerSpan is twice the
                // distance from start to centre: an offset of (3,4) gives 10.
                seg.centerSpan = (float) Math.sqrt((seg.centerDir.x * 2.0f) * (seg.centerDir.x * 2.0f) + ((seg.centerDir.z * 2.0f) * (seg.centerDir.z * 2.0f)));
                seg.centerDir.normalize();
                route.addElement(seg);
                this.totalLength += seg.length;
            }
        }
        // One route segment per element, in the same order.
        this.routeSegments = new RouteSegment[route.size()];
        for (int k = 0; k < this.routeSegments.length; k++) {
            this.routeSegments[k] = (RouteSegment) route.elementAt(k);
        }
        int[] startCell = this.context.toScreen(this.waypoints[lane][0], this.waypoints[lane][1]);
        this.anchorPoint[0] = startCell[0];
        this.anchorPoint[1] = startCell[1];
        this.startDirection = this.waypoints[lane][2];
        // The piece found at the start point is used as a Straight.
        this.startSegment = Unit.findSegment(0, this.anchorPoint[0], this.anchorPoint[1]);
        Vec2[] edge = this.startSegment.innerEdge;
        Vec2 startTangent = this.startSegment.tangent;
        // The start point is moved along the reversed tangent onto the start straight's edge line,
        // then truncated to ints.
        Vec2 onEdge = Geometry.intersect(edge[0].x, edge[0].z, edge[1].x, edge[1].z, this.anchorPoint[0], this.anchorPoint[1], this.anchorPoint[0] - startTangent.x, this.anchorPoint[1] - startTangent.z);
        this.anchorPoint[0] = (int) onEdge.x;
        this.anchorPoint[1] = (int) onEdge.z;
        // load leaves endpoints unset when both stored points coincide: then no piece holds the
        // finish line, startIndex is -1 and phaseOffset stays 0.
        this.startIndex = this.endpoints == null ? -1 : Unit.findSegment(0, this.endpoints[0].x + ((this.endpoints[1].x - this.endpoints[0].x) / 2.0f), this.endpoints[0].z + ((this.endpoints[1].z - this.endpoints[0].z) / 2.0f)).index;
        this.phaseOffset = 0.0f;
        // With startIndex -1 nothing matches. Otherwise, for the finish segment, phaseOffset =
        // crossing distance + startDistance - entryDistance: 30 + 200 - 50 = 180.
        for (int k = 0; k < this.routeSegments.length; k++) {
            if (this.routeSegments[k].element.index == this.startIndex) {
                RouteSegment seg = this.routeSegments[k];
                Vec2 k0 = this.routeSegments[(k - 1 + this.routeSegments.length) % this.routeSegments.length].point;
                Vec2 k1 = this.routeSegments[k].point;
                Vec2 hit = Geometry.intersect(k0.x, k0.z, k1.x, k1.z, this.endpoints[0].x, this.endpoints[0].z, this.endpoints[1].x, this.endpoints[1].z);
                float phase = Geometry.project(k0.x, k0.z, k0.x + seg.direction.x, k0.z + seg.direction.z, hit.x, hit.z);
                this.routeOffset = (int) phase;
                this.phaseOffset = phase + (seg.startDistance - this.entryDistance);
            }
        }
        // Total 1000, three cycles and phase 180 give 2180; one cycle gives the phase alone.
        this.loopLength = this.totalLength * (cycles - 1) + this.phaseOffset;
        this.context.view.invalidate();
    }    
    

    
    
    /**
     * One per piece. Straights fill tangent, direction and angleIndex. Curves fill start, entry
     * and exit directions, the arc fields, centerDir and centerSpan.
     */
    public final class RouteSegment {
        public Piece element;
        public Vec2 start;
        public Vec2 entryDir;
        public Vec2 exitDir;
        public float arcAngle;
        public Vec2 arcCenter;
        public float arcRadius;
        public Vec2 prevTangent;
        public Vec2 nextTangent;
        public Straight prevStraight;
        public Straight nextStraight;
        public float length;
        public float startDistance;
        public Vec2 point;
        public Vec2 offset;
        public int side;
        public boolean forward;
        public Vec2 direction;
        public Vec2 tangent;
        public Vec2 centerDir;
        public float centerSpan;
        public int angleIndex;

        /**
         * Within routeSegments only curve segments set start, so this is true exactly for curves.
         */
        public final boolean hasStart() {
            return this.start != null;
        }

    }
    
    
    /**
     * getType returns 0 for Straight and 1 for Curve; build chooses its casts on that value.
     */
    public abstract class Piece {
        public int index;

        public abstract int getType();
    }

    public final class Straight extends Piece {
        /**
         * -1 until build assigns a 22.5-degree step index.
         */
        public int angleIndex = -1;
        public float radius;
        public Vec2[] innerEdge = new Vec2[]{new Vec2(), new Vec2()};
        public Vec2[] outerEdge = new Vec2[]{new Vec2(), new Vec2()};
        public Vec2 tangent = new Vec2();
        public Vec2 normal = new Vec2(0.0f, -1.0f);
        public float width;

        @Override
        public final int getType() {
            return 0;
        }

    }    

    public final class Curve extends Piece {
        public int startAngle;
        public int endAngle;
        public int angleDelta;
        public Vec2 startDir;
        public Vec2 endDir;
        public Vec2 startPoint = new Vec2();
        public Vec2 endPoint = new Vec2();
        public Vec2 bisector;

        /**
         * Forward when the turn is negative, flipped unless flag 22 in the shared vars equals 1. A
         * zero turn is therefore forward whenever that flag is not 1.
         */
        public final boolean isForward() {
            boolean forward = this.angleDelta < 0;
            if (TrackLayout.this.context.vars.values[22] != 1) {
                forward = !forward;
            }
            return forward;
        }

        @Override
        public final int getType() {
            return 1;
        }

    }    
    
    /**
     * Puts a new cell on top of the stack at column x and row y, using the old length as its stack
     * index. The stack must not be null, and build must have made the grid. State is set before
     * registering because the grid range depends on the cell's frame.
     */
    public final void addCellAt(int x, int y, int type, int side) {
        Cell[] old = this.cells[y][x];
        this.cells[y][x] = new Cell[old.length + 1];
        System.arraycopy(old, 0, this.cells[y][x], 0, old.length);
        Cell[] slots = this.cells[y][x];
        int last = this.cells[y][x].length - 1;
        Cell cell = new Cell(last, x, y);
        slots[last] = cell;
        cell.setState(type, side);
        registerCell(cell);
        this.context.view.invalidate();
    }

    public final void removeCell(Cell cell) {
        int col = cell.getColumn();
        int row = cell.getRow();
        // The range is computed from the cell's current state before anything changes, so it
        // matches the buckets it was registered in.
        int[] range = computeCellRange(cell);
        if (range != null) {
            for (int dx = 0; dx < range[2]; dx++) {
                for (int dy = 0; dy < range[3]; dy++) {
                    int gx = range[0] + dx;
                    int gy = range[1] + dy;
                    // Only the first occurrence in each bucket is removed; a bucket left empty
                    // becomes a zero-length array, not null.
                    if (this.grid[gy][gx] != null) {
                        int idx = -1;
                        for (int j = 0; j < this.grid[gy][gx].length; j++) {
                            if (cell == this.grid[gy][gx][j]) {
                                idx = j;
                                break;
                            }
                        }
                        if (idx != -1) {
                            Cell[] kept = new Cell[this.grid[gy][gx].length - 1];
                            int write = 0;
                            for (int j = 0; j < this.grid[gy][gx].length; j++) {
                                if (j != idx) {
                                    kept[write++] = this.grid[gy][gx][j];
                                }
                            }
                            this.grid[gy][gx] = kept;
                        }
                    }
                }
            }
        }
        Vector vector = new Vector();
        Cell[] bucket = this.cells[row][col];
        for (int k = 0; k < bucket.length; k++) {
            if (cell != bucket[k]) {
                vector.addElement(bucket[k]);
            }
        }
        // A stack is never left empty: the removed cell is reset to state (0,0), registered again
        // and kept as the only entry.
        if (vector.size() == 0) {
            cell.setState(0, 0);
            registerCell(cell);
            vector.addElement(cell);
        }
        this.cells[row][col] = new Cell[vector.size()];
        for (int k = 0; k < vector.size(); k++) {
            this.cells[row][col][k] = (Cell) vector.elementAt(k);
        }
        this.context.view.invalidate();
    }

    /**
     * Format: unsigned column and row counts, then the waypoints as short, short and byte, four
     * ints for the finish line, and two polygons as a count followed by short pairs. Two lane
     * tables follow, each entry four ints and two floats. Last come the stacks in row-major order,
     * each a count followed by a type byte per cell and an optional side byte.
     */
    public final void load(byte[] data) throws IOException {
        this.loading = true;
        RanchState.reset();
        ByteArrayInputStream stream = null;
        try {
            stream = new ByteArrayInputStream(data);
            int cols = DataReader.readByte(stream) & 0xFF;
            int rows = DataReader.readByte(stream) & 0xFF;
            // The waypoint count is read as a signed byte.
            this.waypoints = new int[DataReader.readByte(stream)][3];
            for (int i = 0; i < this.waypoints.length; i++) {
                this.waypoints[i][0] = DataReader.readShort(stream);
                this.waypoints[i][1] = DataReader.readShort(stream);
                this.waypoints[i][2] = DataReader.readByte(stream);
            }
            int sx = DataReader.readInt(stream);
            int sy = DataReader.readInt(stream);
            int ex = DataReader.readInt(stream);
            int ey = DataReader.readInt(stream);
            if (sx != ex || sy != ey) {
                this.endpoints = new Vec2[]{new Vec2(sx, sy), new Vec2(ex, ey)};
            }
            this.polygons = new int[2][][];
            for (int i = 0; i < this.polygons.length; i++) {
                int count = DataReader.readByte(stream);
                this.polygons[i] = new int[count][2];
                for (int j = 0; j < count; j++) {
                    this.polygons[i][j][0] = DataReader.readShort(stream);
                    this.polygons[i][j][1] = DataReader.readShort(stream);
                }
            }
            this.laneSides = new int[2][][];
            this.laneWeights = new float[2][][];
            for (int lane = 0; lane < this.laneSides.length; lane++) {
                int segments = DataReader.readByte(stream);
                this.laneSides[lane] = new int[segments][4];
                this.laneWeights[lane] = new float[segments][2];
                for (int s = 0; s < segments; s++) {
                    for (int e = 0; e < this.laneSides[lane][s].length; e++) {
                        this.laneSides[lane][s][e] = DataReader.readInt(stream);
                    }
                    for (int w = 0; w < this.laneWeights[lane][s].length; w++) {
                        this.laneWeights[lane][s][w] = DataReader.readFloat(stream);
                    }
                }
            }
            // 128 buckets cover every type value after the -1 and high-bit handling below, which
            // keep types in 0..127.
            Vector[] byType = new Vector[128];
            this.cells = new Cell[rows][cols][];
            for (int r = 0; r < this.cells.length; r++) {
                for (int c = 0; c < this.cells[r].length; c++) {
                    int count = DataReader.readByte(stream);
                    if (count == 0) {
                        // An empty stack at one of the four map corners gets a single type-3 cell
                        // so that build can read the corner positions; other empty stacks stay
                        // null.
                        if (r == 0 || r == this.cells.length - 1) {
                            if (c == 0 || c == this.cells[0].length - 1) {
                                this.cells[r][c] = new Cell[1];
                                this.cells[r][c][0] = new Cell(0, c, r);
                                this.cells[r][c][0].setType(3);
                            }
                        }
                    } else {
                        this.cells[r][c] = new Cell[count];
                        Cell[] slots = this.cells[r][c];
                        for (int i = 0; i < slots.length; i++) {
                            Cell cell = new Cell(i, c, r);
                            slots[i] = cell;
                            int type = DataReader.readByte(stream);
                            int s = 0;
                            // -1 stands for type 3 with no side byte, and is tested before the
                            // mask, which would turn it into 127.
                            if (type == -1) {
                                type = 3;
                            }
                            // The high bit marks a cell stored without a side byte.
                            else if ((type & 0x80) != 0) {
                                type &= 0x7F;
                            } else {
                                s = DataReader.readByte(stream);
                            }
                            // Cells whose tile type has flag 8 are also collected per type, in
                            // reading order.
                            if (this.context.tileTypes[type].hasFlag(8)) {
                                if (byType[type] == null) {
                                    byType[type] = new Vector();
                                }
                                byType[type].addElement(cell);
                            }
                            cell.setState(type, s);
                        }
                    }
                }
            }
            // Every type gets an array, empty when no cell matched, so cellsByType holds no null
            // after a load.
            this.cellsByType = new Cell[byType.length][];
            for (int i = 0; i < byType.length; i++) {
                if (byType[i] == null) {
                    this.cellsByType[i] = new Cell[0];
                } else {
                    this.cellsByType[i] = new Cell[byType[i].size()];
                    for (int j = 0; j < this.cellsByType[i].length; j++) {
                        this.cellsByType[i][j] = (Cell) byType[i].elementAt(j);
                    }
                }
            }
        } finally {
            // Runs even when reading fails, leaving whatever fields were filled before the
            // failure.
            if (stream != null) {
                stream.close();
            }
            this.loading = false;
        }
    }

    /**
     * Quadrant of the start tangent picks dir: x > 0 with z < 0 gives 0, x > 0 with z > 0 gives 1,
     * x <= 0 with z > 0 gives 2, and x <= 0 with z < 0 gives 3. A zero z leaves 0.
     */
    public final int[] getLanePosition(int lane) {
        Vec2 tangent = this.startSegment.tangent;
        int dir = 0;
        if (tangent.x > 0.0f) {
            if (tangent.z < 0.0f) {
                dir = 0;
            }
            if (tangent.z > 0.0f) {
                dir = 1;
            }
        } else {
            if (tangent.z > 0.0f) {
                dir = 2;
            }
            if (tangent.z < 0.0f) {
                dir = 3;
            }
        }
        int[] out = outBuffer;
        int[] step = RanchState.directionSteps[dir];
        // Lanes are spaced 14 by 7 pixels along the step, plus a 10 by 5 margin, keeping the 2:1
        // ratio: lane 2 lies 38 and 19 times the step components from anchorPoint. The result is
        // the shared static buffer.
        out[0] = this.anchorPoint[0] + (lane * 14 * step[0]) + (step[0] * 10);
        out[1] = this.anchorPoint[1] + (lane * 7 * step[1]) + (step[1] * 5);
        return out;
    }

    public final Cell[] getCellsAt(float x, float y) {
        int[] p = pixelToCell((int) x, (int) y);
        int col = p[0];
        int row = p[1];
        boolean valid = true;
        if (row < 0 || row >= this.cells.length || col < 0 || col >= this.cells[row].length) {
            valid = false;
        }
        // Null outside the map; a position inside it can still hold a null stack.
        return valid ? this.cells[p[1]][p[0]] : null;
    }

    public final int getRows() {
        return this.cells.length;
    }

    // Converts an isometric screen position to cell coordinates.
    public final int[] pixelToCell(int x, int y) {
        // Adding 3000 and 1500, which are 100 tiles of 30 and 15, keeps the quotients from
        // non-negative values for points up to those distances left of or above the origin; the
        // 100 is subtracted afterwards. The tile (1,0) centre at (60,30) gives 3090 / 30 = 103, so
        // column (103 - 100) / 2 = 1, and 1515 / 15 = 101, so row 0.
        this.tmpPoint[0] = ((((y * 30) / 15) + x) - 30) + 3000;
        this.tmpPoint[1] = (y - ((x * 15) / 30) + 15) + 1500;
        this.tmpPoint[0] = (this.tmpPoint[0] / 30 - 100) / 2;
        this.tmpPoint[1] = (this.tmpPoint[1] / 15 - 100) / 2;
        return this.tmpPoint;
    }

    /**
     * Releases every cell and nulls every stack and row, but cells keeps its length with null
     * rows. load must run again before getColumns, getCellsAt or build; clear itself needs a prior
     * load for cellsByType.
     */
    public final void clear() {
        for (int r = 0; r < this.cells.length; r++) {
            for (int c = 0; c < this.cells[r].length; c++) {
                if (this.cells[r][c] != null) {
                    for (int i = 0; i < this.cells[r][c].length; i++) {
                        this.cells[r][c][i].release();
                        this.cells[r][c][i] = null;
                    }
                    this.cells[r][c] = null;
                }
            }
            this.cells[r] = null;
        }
        for (int i = 0; i < this.cellsByType.length; i++) {
            if (this.cellsByType[i] != null) {
                for (int j = 0; j < this.cellsByType[i].length; j++) {
                    this.cellsByType[i][j] = null;
                }
                this.cellsByType[i] = null;
            }
        }
        this.cellsByType = null;
        RanchState.reset();
    }    
}
