/*
 * Parses one map chip from a 52-column tab record and derives its working tables: hit rows and
 * pair indices from statRows, nonzero bonus weights, and a start direction from dirs. buildShapes,
 * a static pass run after game.enemies is filled, turns shapeTable into outlines pushed outward
 * path by path, with running lengths that getPoint and projectOntoSegment walk. reset rebuilds
 * battle state and, when the sheet frame resolves, per-frame part runs, path tables, size offsets
 * and hit masks. computeStats and getRank score an item's effects against this chip, and readState
 * and writeState stream the runtime fields.
 */
package app.battle;

import app.map.MapObject;
import app.state.GeometryUtils;
import app.state.RanchState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import kairo.android.anim.Tween;
import kairo.android.engine.math.Vec2;
import kairo.android.geom.Geometry;
import kairo.android.ui.Frame;
import kairo.android.ui.Stage;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

/**
 * Static tables and scratch arrays below are shared by every instance. Methods that return them
 * hand back the same array on each call, so callers copy what they need to keep.
 */
public final class MapChip extends Entity {

    /**
     * Leaves every field at its default and does not set game, so the static calls need a chip
     * built from a record.
     */
    public MapChip() { }
    
    /**
     * Builds one chip from a tab-separated record of at least 52 columns in fixed order. A short
     * record throws ArrayIndexOutOfBoundsException, and a non-numeric numeric column throws
     * NumberFormatException. It also sets the shared game reference that the static methods use.
     */
    public MapChip(int kind, final String line) {
        // Set on every parsing construction. buildShapes, reset, getLabelOffset, getShadowAlpha
        // and canRecruit read it.
        MapChip.game = RanchState.getInstance();
        this.kind = kind;
        final String[] parts = StringUtil.split(line, "\t", true);
        // index comes from column 0, and the kind argument is stored separately. typeId copies
        // index once parsing is done.
        index = Integer.parseInt(parts[0]);
        name = parts[1];
        reading = parts[2];
        description = parts[3];
        layer = Integer.parseInt(parts[4]);
        attack = Integer.parseInt(parts[5]);
        defense = Integer.parseInt(parts[6]);
        speed = Integer.parseInt(parts[7]);
        zoneMode = Integer.parseInt(parts[8]);
        cost = Integer.parseInt(parts[9]);
        range = Integer.parseInt(parts[10]);
        sheetIndex = Integer.parseInt(parts[11]);
        // Only the first element of column 12 is kept, so that column must hold at least one
        // number.
        startDir = GeometryUtils.parseIntArray(parts[12])[0];
        // Rows 0 to 2 of hitBoxes become hit masks in reset. Each entry is a frame index, or -1
        // for all frames.
        hitBoxes = GeometryUtils.parseIntMatrix(parts[13]);
        // Each row is {direction, frame, marker}. A marker of 1 sets startDir here and the base
        // direction in reset, so every row needs three columns.
        dirs = GeometryUtils.parseIntMatrix(parts[14]);
        width = Integer.parseInt(parts[15]);
        height = Integer.parseInt(parts[16]);
        // Row i lists the frame indices that take frames[i] and frameSets[i] in reset.
        subBoxes = GeometryUtils.parseIntMatrix(parts[17]);
        // frames, frameSets and frameSetsB are cubes. reset hands their entries out per frame as
        // pathsA, pathsB and pathsC.
        frames = GeometryUtils.parseIntCube(parts[18]);
        frameSets = GeometryUtils.parseIntCube(parts[19]);
        frameBoxes = GeometryUtils.parseIntMatrix(parts[20]);
        frameSetsB = GeometryUtils.parseIntCube(parts[21]);
        statY = Integer.parseInt(parts[22]);
        initialTurn = Integer.parseInt(parts[23]);
        pointCount = Integer.parseInt(parts[24]);
        offsetX = Integer.parseInt(parts[25]);
        offsetY = Integer.parseInt(parts[26]);
        facing = Integer.parseInt(parts[27]);
        maxLevel = Integer.parseInt(parts[28]);
        // Each row is {base, limit, ...}. getBaseStat reads column 0 and getLimit reads column 1.
        statRows = GeometryUtils.parseIntMatrix(parts[29]);
        frameCount = Integer.parseInt(parts[30]);
        // Becomes weights below, where only the nonzero entries are kept.
        bonus = GeometryUtils.parseIntArray(parts[31]);
        skill = parts[32];
        // Columns 33 and 34 are stored one higher than written, so a 0 in the data becomes 1.
        baseX = Integer.parseInt(parts[33]) + 1;
        baseY = Integer.parseInt(parts[34]) + 1;
        buildPrice = Integer.parseInt(parts[35]);
        demolishCost = Integer.parseInt(parts[36]);
        rangeX = Integer.parseInt(parts[37]);
        buildTime = Integer.parseInt(parts[38]);
        costs = GeometryUtils.parseIntArray(parts[39]);
        targets = GeometryUtils.parseIntArray(parts[40]);
        elements = GeometryUtils.parseIntArray(parts[41]);
        conditions = Requirement.parseMatrix(parts[42]);
        flags = Integer.parseInt(parts[43]);
        // Columns 44-51: a track zone's effect (surface, going; -1 none), its shape (-1 none) and
        // event (-1 none), the course drop gauge limit, the course kind, the placement level and
        // the entrance (-1 none).
        effectId = Integer.parseInt(parts[44]);
        effectLevel = Integer.parseInt(parts[45]);
        layout = Integer.parseInt(parts[46]);
        eventId = Integer.parseInt(parts[47]);
        dropThreshold = Integer.parseInt(parts[48]);
        category = Integer.parseInt(parts[49]);
        level = Integer.parseInt(parts[50]);
        entrance = Integer.parseInt(parts[51]);
        typeId = index;
        if (reading.length() == 0) {
            // An empty reading falls back to name, so it stays empty only when name is empty too.
            reading = name;
        }
        // A negative start direction falls back to 0. The last dirs row whose third column is 1
        // then overrides it, so every dirs row needs at least three columns.
        if (startDir < 0) {
            startDir = 0;
        }
        for (int i = 0; i < dirs.length; ++i) {
            if (dirs[i][2] == 1) {
                startDir = i;
            }
        }
        // A footprint of two or more cells sets flag bit 8. A 1x1 or zero-sized footprint leaves
        // flags as read.
        if (width * height >= 2) {
            flags |= 8;
        }
        // An empty skill column is stored as null, so readers must null-check rather than test the
        // length.
        if (skill.length() == 0) {
            skill = null;
        }
        hitIndices = new int[0];
        pairIndices = new int[] { -1, -1 };
        final Vector<Integer> hitList = new Vector<Integer>();
        // A statRows row counts when its first column is positive. Row 2 goes to pairIndices[1]
        // and row 0 only to hitIndices. Any other counted row goes to pairIndices[0], with the
        // last one winning. Unset slots stay -1.
        for (int j = 0; j < statRows.length; ++j) {
            // For example, first columns {5, 0, 3, 2} give hitIndices {0, 2, 3} and pairIndices
            // {3, 2}.
            if (statRows[j][0] > 0) {
                if (j == 2) {
                    pairIndices[1] = j;
                }
                else if (j != 0) {
                    pairIndices[0] = j;
                }
                // Every counted row goes to the hit list, including rows 0 and 2.
                hitList.addElement(new Integer(j));
            }
        }
        hitIndices = GeometryUtils.toIntArray(hitList);
        // Both arrays are sized to every statRows row, not just counted ones, so both are indexed
        // by row number.
        hitCount = new int[statRows.length];
        hitFlags = new boolean[statRows.length];
        for (int k = 0; k < hitIndices.length; ++k) {
            // hitIndices entries are row numbers, so each is in range for hitFlags. computeStats
            // reads hitFlags[1] and hitFlags[2].
            hitFlags[hitIndices[k]] = true;
        }
        final Vector<int[]> bonusList = new Vector<int[]>();
        // weights keeps only nonzero bonus entries as {position, value}, in position order. For
        // example, bonus {0, 3, 0, -1} gives {{1, 3}, {3, -1}}.
        for (int l = 0; l < bonus.length; ++l) {
            if (bonus[l] != 0) {
                bonusList.addElement(new int[] { l, bonus[l] });
            }
        }
        weights = new int[bonusList.size()][];
        for (int n = 0; n < weights.length; ++n) {
            weights[n] = bonusList.elementAt(n);
        }
    }
    
    /**
     * Intersects the line from (29, 26) or (30, 26) along one unit vector with the line through
     * (px, py) along the other. The vectors are (-2, -1) and (2, -1) divided by sqrt(5), built on
     * first use. The result is a shared per-side array that the next call with the same flag
     * overwrites.
     */
    public static float[] computeNormal(float px, float py, final boolean firstNormal) {
        if (MapChip.normalVectors == null) {
            (MapChip.normalVectors = new float[2][])[0] = new float[] { -2.0f, -1.0f };
            MapChip.normalVectors[1] = new float[] { 2.0f, -1.0f };
            final float length = (float)Math.sqrt(5.0);
            MapChip.normalVectors[0][0] /= length;
            MapChip.normalVectors[0][1] /= length;
            MapChip.normalVectors[1][0] /= length;
            MapChip.normalVectors[1][1] /= length;
        }
        // normal gives the direction of the line from the fixed origin. The result row for this
        // side is reused on every call.
        final float[] normal = MapChip.normalVectors[firstNormal ? 0 : 1];
        // (i + 1) % 2 picks the vector not used for the first line.
        final float[] other = MapChip.normalVectors[((firstNormal ? 0 : 1) + 1) % MapChip.normalVectors.length];
        final float[] result = MapChip.normalCache[firstNormal ? 0 : 1];
        // The first vector starts from x 29 and the second from x 30, both at y 26.
        final float originX = firstNormal ? 29.0f : 30.0f;
        // The second line passes through (px, py) and (px - other[0], py - other[1]), so it runs
        // along the other vector.
        final Vec2 hit = Geometry.intersect(originX, 26.0f, originX + normal[0], 26.0f + normal[1], px, py, px - other[0], py - other[1]);
        result[0] = hit.x;
        // Vec2 carries the second planar coordinate in z.
        result[1] = hit.z;
        return result;
    }
    
    /**
     * Needs game.enemies filled and each listed chip constructed, since pointCount sizes the
     * outline. Each shapeTable entry starts with {chip index, dx, dy}, followed by outline points.
     * Path 0 gets those points shifted by (dx, dy); for example, chip 53's (74, 61) becomes (44,
     * 1). Every later path is the previous one pushed outward.
     */
    public static void buildShapes() {
        // First pass: copies each listed shape into path 0 of its chip's outline, shifted by the
        // entry's dx and dy.
        for (int i = 0; i < MapChip.shapeTable.length; ++i) {
            final int[][] shape = MapChip.shapeTable[i];
            final int enemyIndex = shape[0][0];
            final int dx = shape[0][1];
            final int dy = shape[0][2];
            // enemyIndex must name a chip already in game.enemies.
            final MapChip enemy = MapChip.game.enemies[enemyIndex];
            // pointCount must be at least 1, and every path has the same number of points as the
            // shape.
            enemy.outline = new int[enemy.pointCount][shape.length - 1][2];
            for (int j = 0; j < enemy.outline[0].length; ++j) {
                // Copies each point into the fresh outline arrays, so the shift below never
                // changes shapeTable.
                System.arraycopy(shape[j + 1], 0, enemy.outline[0][j], 0, enemy.outline[0][j].length);
            }
            for (int k = 0; k < enemy.outline[0].length; ++k) {
                enemy.outline[0][k][0] += dx;
                enemy.outline[0][k][1] += dy;
            }
        }
        // Second pass over every enemy. Chips without an outline, and null slots, are skipped.
        for (int l = 0; l < MapChip.game.enemies.length; ++l) {
            if (MapChip.game.enemies[l] != null) {
                final MapChip chip = MapChip.game.enemies[l];
                if (chip.outline != null) {
                    // picks which side of each edge counts as outward, from the turn of the first three points
                    int flip = 1;
                    // The winding test reads three points of path 0. It runs only when there is
                    // more than one path, and then path 0 needs at least three points.
                    if (chip.outline.length > 1) {
                        final int[] first = chip.outline[0][0];
                        final int[] second = chip.outline[0][1];
                        final int[] third = chip.outline[0][2];
                        // When Geometry.side returns 1 for these three points, flip becomes 0 and
                        // the opposite normal sign is used below.
                        flip = (Geometry.side(third[0], third[1], first[0], first[1], second[0], second[1]) == 1) ? 0 : 1;
                    }
                    final Vec2 normal = new Vec2();
                    // Each path is built from the one before, so path k sits k steps outside path
                    // 0.
                    for (int path = 1; path < chip.outline.length; ++path) {
                        final int[][] source = chip.outline[path - 1];
                        final int[][] target = chip.outline[path];
                        // Each point yields an edge to the next point, with the last wrapping to
                        // the first, stored as consecutive start/end rows.
                        final float[][] edges = new float[source.length * 2][2];
                        int point;
                        int edge;
                        for (point = 0, edge = 0; point < source.length; ++point, edge += 2) {
                            // Each edge keeps its own copy of both endpoints, so shifting one edge
                            // does not move its neighbour's ends.
                            edges[edge][0] = source[point][0];
                            edges[edge][1] = source[point][1];
                            edges[edge + 1][0] = source[(point + 1) % source.length][0];
                            edges[edge + 1][1] = source[(point + 1) % source.length][1];
                        }
                        // push every edge outward along its normal
                        for (int e = 0; e < edges.length; e += 2) {
                            final float[] from = edges[e];
                            final float[] to = edges[e + 1];
                            if (flip != 0) {
                                // Rotating the edge vector a quarter turn gives its normal, with x
                                // in normal.x and y in normal.z. flip picks which way it points.
                                normal.set(-(to[1] - from[1]), 0.0f, to[0] - from[0]);
                            }
                            else {
                                normal.set(to[1] - from[1], 0.0f, -(to[0] - from[0]));
                            }
                            // Unit length, so the shift below moves each edge exactly distance
                            // units.
                            normal.normalize();
                            // Edges with no extent along x (normal.z of 0) move 14 units; all
                            // others move 7.
                            float distance = 7.0f;
                            if (normal.z == 0.0f) {
                                distance = 14.0f;
                            }
                            from[0] += normal.x * distance;
                            from[1] += normal.z * distance;
                            to[0] += normal.x * distance;
                            to[1] += normal.z * distance;
                        }
                        // new corners are where neighbouring shifted edges meet
                        int edgeIndex = 0;
                        int corner = 0;
                        while (edgeIndex < edges.length) {
                            // For edgeIndex 0, the previous edge wraps to the last pair. Corners
                            // are truncated toward zero by the int cast.
                            final float[] prevEnd = edges[(edgeIndex - 1 + edges.length) % edges.length];
                            final float[] prevStart = edges[(edgeIndex - 2 + edges.length) % edges.length];
                            final float[] start = edges[edgeIndex];
                            final float[] end = edges[edgeIndex + 1];
                            // Meeting point of the previous shifted edge's line with this edge's
                            // line. It becomes the corner at the start of this edge, so corner k
                            // belongs to point k of the path.
                            final Vec2 cross = Geometry.intersect(prevEnd[0], prevEnd[1], prevStart[0], prevStart[1], start[0], start[1], end[0], end[1]);
                            target[corner][0] = (int)cross.x;
                            target[corner][1] = (int)cross.z;
                            ++corner;
                            edgeIndex += 2;
                        }
                    }
                    // Every path's edge lengths are rescaled so the loop measures exactly
                    // perimeter units (400). cumLength holds the running totals, truncated. For
                    // example, four edges of length 10 scale to 100 each and give {100, 200, 300,
                    // 400}. Each path needs a nonzero total length.
                    chip.cumLength = new int[chip.pointCount][];
                    chip.segmentLen = new int[chip.pointCount];
                    // Only chips with an outline get a perimeter. For every other chip it stays 0.
                    chip.perimeter = 400;
                    // Runs alike for path 0 and for every pushed-out path.
                    for (int path = 0; path < chip.outline.length; ++path) {
                        float total = 0.0f;
                        final float[] lengths = new float[chip.outline[path].length];
                        for (int p = 0; p < chip.outline[path].length; ++p) {
                            final int[] from = chip.outline[path][p];
                            final int[] to = chip.outline[path][(p + 1) % chip.outline[path].length];
                            final int dx = to[0] - from[0];
                            final int dy = to[1] - from[1];
                            // Length of the edge from point p to the next point, with the last
                            // edge closing the loop.
                            lengths[p] = (float)Math.sqrt((float)(dx * dx + dy * dy));
                            total += lengths[p];
                        }
                        for (int p = 0; p < lengths.length; ++p) {
                            // Scales each length so that the edges together sum to perimeter.
                            lengths[p] = lengths[p] * chip.perimeter / total;
                        }
                        float sum = 0.0f;
                        for (int p = 0; p < lengths.length; ++p) {
                            sum += lengths[p];
                            lengths[p] = sum;
                        }
                        chip.cumLength[path] = new int[lengths.length];
                        for (int p = 0; p < lengths.length; ++p) {
                            // The cast truncates each running total toward zero.
                            chip.cumLength[path][p] = (int)lengths[p];
                        }
                        // The last running total is forced to exactly perimeter so that truncation
                        // leaves no distance near the end without an edge.
                        chip.cumLength[path][chip.cumLength[path].length - 1] = chip.perimeter;
                        // Stays 0 when there is no anchor.
                        chip.segmentLen[path] = 0;
                        // Indices 53, 52 and 84 anchor on label-offset kinds 4, 5 and 13, the same
                        // kinds getKind returns for them; the rest anchor on the path's last
                        // point. The anchor is stored as a distance along the first edge. These
                        // calls need outline set and they fill the shared label-offset cache for
                        // those kinds.
                        int[] anchor;
                        if (chip.index == 53) {
                            anchor = chip.getLabelOffset(path, 4);
                        }
                        else if (chip.index == 52) {
                            anchor = chip.getLabelOffset(path, 5);
                        }
                        else if (chip.index == 84) {
                            anchor = chip.getLabelOffset(path, 13);
                        }
                        else {
                            anchor = chip.outline[path][chip.outline[path].length - 1];
                        }
                        if (anchor != null) {
                            // Stores the anchor as a distance along the first edge, clamped to
                            // that edge's share of the loop.
                            chip.segmentLen[path] = chip.projectOntoSegment(path, (float)anchor[0], (float)anchor[1]);
                        }
                    }
                    // Codes each path-0 edge by the signs of dx and dy. With dx > 0, dy < 0, = 0
                    // and > 0 give 0, 1 and 2; with dx < 0 they give 6, 5 and 4. With dx = 0, dy <
                    // 0 gives 7, dy > 0 gives 3, and a zero-length edge gives 0. For example, (0,
                    // 0) to (5, -3) is 0.
                    chip.edgeDir = new int[chip.outline[0].length];
                    for (int p = 0; p < chip.outline[0].length; ++p) {
                        final int[] from = chip.outline[0][p];
                        final int[] to = chip.outline[0][(p + 1) % chip.outline[0].length];
                        final int dx = to[0] - from[0];
                        final int dy = to[1] - from[1];
                        int dir = 0;
                        if (dx > 0) {
                            if (dy < 0) {
                                dir = 0;
                            }
                            else if (dy == 0) {
                                dir = 1;
                            }
                            else if (dy > 0) {
                                dir = 2;
                            }
                        }
                        else if (dx == 0) {
                            if (dy > 0) {
                                dir = 3;
                            }
                            else if (dy < 0) {
                                dir = 7;
                            }
                        }
                        else if (dy > 0) {
                            dir = 4;
                        }
                        else if (dy == 0) {
                            dir = 5;
                        }
                        else if (dy < 0) {
                            dir = 6;
                        }
                        chip.edgeDir[p] = dir;
                    }
                }
            }
        }
    }
    
    public final boolean hasHighFlags() {
        // The mask is 0x180000, bits 19 and 20.
        return this.hasFlag(1572864);
    }
    
    public final boolean isDefaultGround() {
        // True for the chip with index 3 and no other.
        return this.index == 3;
    }

    // State 1: the chip is active (flag 1 or stock at reset, markDirty later).
    public final boolean isActive() {
        return this.state == 1;
    }
    
    /**
     * Returns the point at a distance along the path loop, wrapped by perimeter, with its edge's
     * direction code in [2]. The +0.1 lets a cast to int recover the code exactly. Only chips
     * set up by buildShapes have a nonzero perimeter; otherwise the % throws ArithmeticException.
     * The result is a shared array.
     */
    public final float[] getPoint(int pathIndex, final int distance) {
        // A negative pathIndex is treated as path 0, as in projectOntoSegment and getLabelOffset.
        if (pathIndex < 0) {
            pathIndex = 0;
        }
        // Cleared first because the point is built with += below.
        MapChip.tmpPoint[0] = 0.0f;
        MapChip.tmpPoint[1] = 0.0f;
        // Java % keeps the sign, so a negative distance gives a negative pos that falls in the
        // first edge with t below 0. Example: cumLength {100, 200, 300, 400} and distance 450 give
        // pos 50, edge 0 and t 0.5.
        for (int pos = distance % this.perimeter, j = 0; j < this.cumLength[pathIndex].length; ++j) {
            // The first edge whose running total exceeds pos contains the point.
            if (pos < this.cumLength[pathIndex][j]) {
                final int[] from = this.outline[pathIndex][j];
                final int[] to = this.outline[pathIndex][(j + 1) % this.outline[pathIndex].length];
                float t;
                if (j - 1 < 0) {
                    // On the first edge the fraction is measured from 0, and on later edges from
                    // the previous running total.
                    t = (float)pos / this.cumLength[pathIndex][j];
                }
                else {
                    t = (float)(pos - this.cumLength[pathIndex][j - 1]) / (this.cumLength[pathIndex][j] - this.cumLength[pathIndex][j - 1]);
                }
                MapChip.tmpPoint[0] += from[0] * (1.0f - t) + to[0] * t + 0.001f;
                MapChip.tmpPoint[1] += from[1] * (1.0f - t) + to[1] * t + 0.001f;
                MapChip.tmpPoint[2] = this.edgeDir[j] + 0.1f;
                return MapChip.tmpPoint;
            }
        }
        // Reached only when pos is not below the last running total; it then returns path point 0.
        MapChip.tmpPoint[0] += this.outline[pathIndex][0][0];
        MapChip.tmpPoint[1] += this.outline[pathIndex][0][1];
        MapChip.tmpPoint[2] = this.edgeDir[0] + 0.1f;
        return MapChip.tmpPoint;
    }
    
    /**
     * Projects (x, y) onto the path's first edge and converts outline units to loop distance by
     * cumLength[0] / length, clamped to [0, cumLength[0]]. For example, an edge 20 long with
     * cumLength[0] of 100 maps a point 5 along it to 25.
     */
    public final int projectOntoSegment(int pathIndex, final float x, final float y) {
        if (pathIndex < 0) {
            pathIndex = 0;
        }
        // Uses points 0 and 1 of the path, so it needs at least two points and a first edge of
        // nonzero length.
        final int[] from = this.outline[pathIndex][0];
        final int[] to = this.outline[pathIndex][1];
        final float dx = to[0] - from[0];
        final float dy = to[1] - from[1];
        final float length = (float)Math.sqrt(dx * dx + dy * dy);
        // Geometry.dot of the unit edge direction with the offset from point 0 gives the distance
        // along the edge before rescaling.
        return RanchState.clamp((int)(Geometry.dot(dx / length, dy / length, x - from[0], y - from[1]) * this.cumLength[pathIndex][0] / length), 0, this.cumLength[pathIndex][0]);
    }
    
    /**
     * Per-battle reset. game.renderStates must exist, since levels and visited are sized to it.
     * Everything after getFrame runs only when the sheet's frame resolves; otherwise reached,
     * segments and the per-frame tables keep their earlier values.
     */
    public final void reset() {
        // changed and state restart here, and readState can overwrite them afterwards.
        this.changed = false;
        this.state = 0;
        // turn restarts from initialTurn, and turnCounter from 0, on every reset.
        this.turn = this.initialTurn;
        this.turnCounter = 0;
        // levels and visited are fresh arrays with one slot per render state. computeStats reads
        // levels[item.index], so item indices must be below this length.
        this.levels = new int[MapChip.game.renderStates.length];
        this.visited = new boolean[MapChip.game.renderStates.length];
        // hitCount keeps its array, and only its values are zeroed.
        GeometryUtils.fill(this.hitCount, 0);
        // Flag 1 or a positive initialTurn starts the chip in state 1.
        if (this.hasFlag(1) || this.initialTurn > 0) {
            this.state = 1;
        }
        final Frame frame = this.getFrame();
        if (frame != null) {
            // Without targets, every entry stays false.
            this.reached = new boolean[frame.getCount()];
            // A first target of -1 marks every frame. Otherwise each target is a frame index and
            // must be below the frame count.
            if (this.targets.length > 0) {
                if (this.targets[0] == -1) {
                    for (int i = 0; i < this.reached.length; ++i) {
                        this.reached[i] = true;
                    }
                }
                else {
                    for (int j = 0; j < this.targets.length; ++j) {
                        // For example, targets {0, 2} on a three-frame sheet mark frames 0 and 2.
                        this.reached[this.targets[j]] = true;
                    }
                }
            }
            // Splits each frame's part list into runs. A type -9 part closes the current run and
            // opens one with z from part[7]. A type -8 part closes it and opens one with z 0, tied
            // to a new segmentInfo entry. A -1 at the start of an empty run is skipped. Each run
            // is {end | start << 16, z, info index or -1, minX, minY, width, height}.
            final Vector<int[]> infoList = new Vector<int[]>();
            this.segments = new int[frame.getCount()][][];
            // Declared outside the frame loop. After a -8 as the last part of a frame no run
            // closes, so that info index carries into the next frame's first run.
            int lastIndex = -1;
            for (int k = 0; k < frame.getCount(); ++k) {
                final Vector<int[]> segmentList = new Vector<int[]>();
                final int[][] parts = frame.getParts(k);
                int end = 0;
                int start = 0;
                // Each frame's first run starts at z 15 until a -9 part sets another.
                int z = 15;
                for (int l = 0; l < parts.length; ++l) {
                    final int[] part = parts[l];
                    if (part[1] == -9) {
                        if (start < end) {
                            // Both part positions must stay below 65536 to survive the packing.
                            // For example, start 3 and end 7 pack to 0x00030007.
                            segmentList.addElement(new int[] { end | start << 16, z, lastIndex, 0, 0, 0, 0 });
                            lastIndex = -1;
                        }
                        z = part[7];
                        // The marker part opens the next run. For example, part types {0, 0, -9,
                        // 0} give runs [0, 2) and [2, 4), and the second run includes the marker.
                        start = (end = l);
                    }
                    else if (part[1] == -8) {
                        if (start < end) {
                            segmentList.addElement(new int[] { end | start << 16, z, lastIndex, 0, 0, 0, 0 });
                        }
                        final int[] data = RanchState.partData(part);
                        z = 0;
                        // A copy of the part data is stored, and lastIndex points at it for the
                        // run that the next marker or the frame end closes.
                        infoList.addElement(GeometryUtils.copy(data));
                        lastIndex = infoList.size() - 1;
                        start = (end = l);
                    }
                    else if (part[1] == -1 && start == end) {
                        start = (end = l);
                    }
                    else {
                        // An ordinary part extends the current run to include part l.
                        end = l + 1;
                    }
                }
                if (start < end) {
                    segmentList.addElement(new int[] { end | start << 16, z, lastIndex, 0, 0, 0, 0 });
                    lastIndex = -1;
                }
                this.segments[k] = new int[segmentList.size()][];
                for (int n = 0; n < this.segments[k].length; ++n) {
                    this.segments[k][n] = segmentList.elementAt(n);
                    // The sort key is z * 100 plus the run's position, so runs with equal z keep
                    // list order. It stays unique only while a frame has fewer than 100 runs.
                    this.segments[k][n][1] = this.segments[k][n][1] * 100 + n;
                    // low 16 bits: end part (exclusive), high 16 bits: first part
                    final int packed = this.segments[k][n][0];
                    int partEnd = frame.getPartCount();
                    int partStart;
                    if (packed != -1) {
                        partEnd = 0xffff & packed;
                        // The high 16 bits hold the first part, and the low 16 bits hold the end,
                        // exclusive.
                        partStart = packed >> 16;
                    }
                    else {
                        partStart = 0;
                    }
                    // The bounding box covers parts of type >= 0, -2, -3 or -4, with position at
                    // [6], [7] and size at [4], [5]. Width and height are max - min + 1. With no
                    // such parts, fields 3 to 6 stay 0.
                    int maxY = Integer.MIN_VALUE;
                    int minY = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE;
                    int minX = Integer.MAX_VALUE;
                    // Only the parts inside this run are measured.
                    for (int p = partStart; p < partEnd; ++p) {
                        final int[] part = frame.getPart(k, p);
                        if (part[1] >= 0 || part[1] == -2 || part[1] == -4 || part[1] == -3) {
                            if (part[6] < minX) {
                                minX = part[6];
                            }
                            if (part[7] < minY) {
                                minY = part[7];
                            }
                            if (maxX < part[6] + part[4]) {
                                maxX = part[6] + part[4];
                            }
                            if (maxY < part[7] + part[5]) {
                                maxY = part[7] + part[5];
                            }
                        }
                    }
                    if (minX != Integer.MAX_VALUE) {
                        // For example, parts at x 2 and 10 with widths 4 and 3 give minX 2, maxX
                        // 13 and width 12.
                        this.segments[k][n][3] = minX;
                        this.segments[k][n][4] = minY;
                        this.segments[k][n][5] = maxX - minX + 1;
                        this.segments[k][n][6] = maxY - minY + 1;
                    }
                }
            }
            // segmentInfo collects the data of every -8 part across all frames, in order, and runs
            // refer to it by index.
            this.segmentInfo = new int[infoList.size()][];
            for (int i = 0; i < this.segmentInfo.length; ++i) {
                this.segmentInfo[i] = infoList.elementAt(i);
            }
            // Every frame defaults to the last frames entry, and frame indices listed in subBoxes
            // row i use frames[i] instead. frames needs at least as many entries as subBoxes has
            // rows.
            this.pathsA = new int[frame.getCount()][][];
            for (int i = 0; i < this.pathsA.length; ++i) {
                // These rows are shared with frames, not copied, so writing into a pathsA row also
                // changes frames. frames must not be empty.
                this.pathsA[i] = this.frames[this.frames.length - 1];
            }
            for (int i = 0; i < this.subBoxes.length; ++i) {
                for (int j = 0; j < this.subBoxes[i].length; ++j) {
                    // Every subBoxes entry must be a valid frame index.
                    this.pathsA[this.subBoxes[i][j]] = this.frames[i];
                }
            }
            // Same scheme from frameSets, but empty sets are skipped, so a frame can stay null.
            this.pathsB = new int[frame.getCount()][][];
            if (this.frameSets.length > 0) {
                for (int i = 0; i < this.pathsB.length; ++i) {
                    if (this.frameSets[this.frameSets.length - 1].length > 0) {
                        this.pathsB[i] = this.frameSets[this.frameSets.length - 1];
                    }
                }
                for (int i = 0; i < this.subBoxes.length; ++i) {
                    for (int j = 0; j < this.subBoxes[i].length; ++j) {
                        if (this.frameSets[i].length > 0) {
                            this.pathsB[this.subBoxes[i][j]] = this.frameSets[i];
                        }
                    }
                }
            }
            // Same scheme, pairing frameBoxes rows with frameSetsB.
            this.pathsC = new int[frame.getCount()][][];
            for (int i = 0; i < this.pathsC.length; ++i) {
                // frameSetsB must not be empty, and unlike frameSets its empty sets are not
                // skipped.
                this.pathsC[i] = this.frameSetsB[this.frameSetsB.length - 1];
            }
            for (int i = 0; i < this.frameBoxes.length; ++i) {
                for (int j = 0; j < this.frameBoxes[i].length; ++j) {
                    this.pathsC[this.frameBoxes[i][j]] = this.frameSetsB[i];
                }
            }
            // isLooping is true when entry 1 of the frame's info is negative.
            this.isLooping = (frame.getInfo()[1] < 0);
            // Stays empty without dirs, and getOffsetX and getOffsetY then fall back to width and
            // height.
            this.offsets = new int[0][];
            // A dirs row is {direction, frame, marker}, and frames without a row use the base
            // direction. Width and height are swapped when a frame's direction parity differs from
            // the base. For example, a 2x1 chip with base 0 gets {1, 2} for a frame facing 1 and
            // {2, 1} for one facing 2. The two size arrays are shared across frames and must not
            // be written.
            if (this.hasOffsets()) {
                final int[] normalSize = { this.width, this.height };
                final int[] swappedSize = { this.height, this.width };
                this.offsets = new int[frame.getCount()][];
                // The first dirs row marked 1 gives the base direction; otherwise row 0 does.
                int baseDir = this.dirs[0][0];
                for (int i = 0; i < this.dirs.length; ++i) {
                    if (this.dirs[i][2] == 1) {
                        baseDir = this.dirs[i][0];
                        break;
                    }
                }
                for (int i = 0; i < this.offsets.length; ++i) {
                    int dir = baseDir;
                    for (int j = 0; j < this.dirs.length; ++j) {
                        if (this.dirs[j][1] == i) {
                            dir = this.dirs[j][0];
                            break;
                        }
                    }
                    // A frame facing a direction with the same parity as the base keeps width by
                    // height.
                    this.offsets[i] = normalSize;
                    if (dir % 2 != baseDir % 2) {
                        this.offsets[i] = swappedSize;
                    }
                }
            }
            // Per-frame hit mask: hitBoxes row 0 adds 3, row 1 adds 5, row 2 adds 1, and later
            // rows add nothing. A -1 entry applies to every frame, and a frame listed in rows 0
            // and 1 gets 7. hitTest reads these masks.
            this.hitMasks = new int[frame.getCount()];
            GeometryUtils.fill(this.hitMasks, 0);
            // Rows after 2 leave mask at 0, so their entries change nothing.
            for (int i = 0; i < this.hitBoxes.length; ++i) {
                int mask = 0;
                if (i == 0) {
                    mask = 3;
                }
                else if (i == 1) {
                    mask = 5;
                }
                else if (i == 2) {
                    mask = 1;
                }
                for (int j = 0; j < this.hitBoxes[i].length; ++j) {
                    if (this.hitBoxes[i][j] == -1) {
                        for (int k = 0; k < this.hitMasks.length; ++k) {
                            this.hitMasks[k] |= mask;
                        }
                    }
                    else {
                        // Listed frame indices must be below the frame count.
                        this.hitMasks[this.hitBoxes[i][j]] |= mask;
                    }
                }
            }
        }
    }
    
    /**
     * Types 1, 2, 3, 8, 11 and 15 never come from this table, so those getLabelOffset cases are
     * reached only by direct calls.
     */
    public final int getKind() {
        // Unlisted indices map to -1. The other results are type values that getLabelOffset
        // handles.
        return (this.index == 64) ? 0 : ((this.index == 53) ? 4 : ((this.index == 52) ? 5 : ((this.index == 54) ? 6 : ((this.index == 55) ? 7 : ((this.index == 61) ? 9 : ((this.index == 63) ? 10 : ((this.index == 56) ? 12 : ((this.index == 84) ? 13 : ((this.index == 62) ? 14 : -1)))))))));
    }
    
    /**
     * sheetStages must have an entry at sheetIndex / 1000. A null entry is allowed, because
     * getFrame checks it.
     */
    public final Stage getStage() {
        // sheetIndex packs stage * 1000 + frame; for example, 2015 is frame 15 of stage 2.
        return RanchState.getInstance().sheetStages[this.sheetIndex / 1000];
    }
    
    public final Frame getFrame() {
        final Stage stage = this.getStage();
        if (stage != null && stage.frames != null) {
            // Frame sheetIndex % 1000 of the stage. The result is null when the stage or its
            // frames are missing.
            return stage.frames[this.sheetIndex % 1000];
        }
        return null;
    }
    
    public final int[] getScreenPos(final int pathIndex) {
        // Kind -1 takes the uncached default offset. The shared screenPos is overwritten by the
        // next call.
        final int[] labelOffset = this.getLabelOffset((pathIndex < 0) ? 0 : pathIndex, this.getKind());
        // facing 0 selects the first normal vector, and any other facing selects the second. The
        // casts below truncate the float results.
        final float[] computeNormal = computeNormal(labelOffset[0], labelOffset[1], this.facing == 0);
        MapChip.screenPos[0] = (int)computeNormal[0];
        MapChip.screenPos[1] = (int)computeNormal[1];
        return MapChip.screenPos;
    }
    
    public final int[] getDrawPos(final int pathIndex, final int slot) {
        // The returned array is shared and overwritten by the next call.
        final int[] temp = MapChip.tmpOffset;
        final int[] base = this.getScreenPos(pathIndex);
        temp[0] = base[0];
        temp[1] = base[1];
        // Code 0 for facing 0, otherwise 3.
        temp[2] = ((this.facing == 0) ? 0 : 3);
        // Slot -1 keeps the base position. Otherwise the slot, cycled by 4, spreads along (2, 1)
        // when facing is 1, else along (-2, -1). c = 0 stays put, 1 moves +4 steps, 2 moves -4 and
        // 3 moves +8. For example, facing 1 with c = 3 offsets by (16, 8).
        if (slot != -1) {
            int stepY;
            int stepX;
            if (this.facing == 1) {
                stepY = 1;
                stepX = 2;
            }
            else {
                stepX = -2;
                stepY = -1;
            }
            final int c = RanchState.cycle(slot, 4);
            // (c + 1) / 2 maps c values 0, 1, 2 and 3 to 0, 1, 1 and 2.
            int distance = (c + 1) / 2;
            if (distance < 0) {
                distance = 0;
            }
            // even values go one way, odd values the other
            final int shift = (c % 2 == 0 ? -distance : distance) * 4;
            temp[0] = stepX * shift + base[0];
            temp[1] = stepY * shift + base[1];
        }
        return temp;
    }
    
    /**
     * Returns {x, y, code} in a shared array. Type -1 is recomputed on each call. Other types are
     * cached in a static table keyed only by type and path, so type must be below 64, and each
     * cache row is sized by the pointCount of the first chip to ask for that type.
     */
    public final int[] getLabelOffset(int pathIndex, final int type) {
        if (pathIndex < 0) {
            pathIndex = 0;
        }
        if (type == -1) {
            // The default (30, 15) with per-index adjustments. This branch is neither cached nor
            // affected by pathIndex.
            MapChip.labelOffset[0] = 30;
            MapChip.labelOffset[1] = 15;
            if (this.index == 85) {
                MapChip.labelOffset[0] += 8;
                MapChip.labelOffset[1] -= 4;
            }
            else if (this.index == 81) {
                MapChip.labelOffset[0] = 14;
                MapChip.labelOffset[1] = 7;
            }
            else if (this.index == 94) {
                MapChip.labelOffset[0] = 6;
                MapChip.labelOffset[1] = 11;
            }
            else if (this.index == 88) {
                MapChip.labelOffset[0] = 26;
                MapChip.labelOffset[1] = 21;
            }
            MapChip.labelOffset[2] = -1;
            return MapChip.labelOffset;
        }
        if (MapChip.labelOffsetCache[type] == null) {
            MapChip.labelOffsetCache[type] = new int[this.pointCount][];
        }
        if (MapChip.labelOffsetCache[type][pathIndex] != null) {
            // A cached entry is copied into the shared array, so callers never hold the cache row
            // itself.
            System.arraycopy(MapChip.labelOffsetCache[type][pathIndex], 0, MapChip.labelOffset, 0, MapChip.labelOffset.length);
        }
        else {
            float dirX = 0.0f;
            float dirY = 0.0f;
            int[][] edge = null;
            if (this.outline != null) {
                edge = this.outline[pathIndex];
                // A vector across the first edge: the edge's dy doubled and its dx halved with
                // integer division.
                dirX = -(edge[1][1] - edge[0][1]) * 2;
                dirY = (edge[1][0] - edge[0][0]) / 2;
            }
            MapChip.labelOffset[0] = 30;
            MapChip.labelOffset[1] = 15;
            MapChip.labelOffset[2] = -1;
            // Kinds 4, 5 and 13 intersect a line from a start point along -(dirX, dirY) with the
            // first edge. Kinds 6, 8 and 12 take that edge's first point. All six need outline.
            // Kinds 9, 10 and 14 leave the code at -1, and unlisted types keep (30, 15, -1).
            switch (type) {
                case 0: {
                    MapChip.labelOffset[0] = 23;
                    MapChip.labelOffset[1] = -18;
                    MapChip.labelOffset[2] = 2;
                    break;
                }
                case 1: {
                    MapChip.labelOffset[0] = 33;
                    MapChip.labelOffset[1] = -13;
                    MapChip.labelOffset[2] = 2;
                    break;
                }
                case 2: {
                    MapChip.labelOffset[0] = 3;
                    MapChip.labelOffset[1] = -8;
                    MapChip.labelOffset[2] = 2;
                    break;
                }
                case 3: {
                    MapChip.labelOffset[0] = -3;
                    MapChip.labelOffset[1] = 3;
                    MapChip.labelOffset[2] = 3;
                    break;
                }
                case 4: {
                    final int[] screen = MapChip.game.toScreen(0, -1);
                    MapChip.labelOffset[0] = 30 + screen[0];
                    MapChip.labelOffset[1] = 15 + screen[1];
                    MapChip.labelOffset[2] = 0;
                    final Vec2 hit = Geometry.intersect(MapChip.labelOffset[0], MapChip.labelOffset[1], MapChip.labelOffset[0] - dirX, MapChip.labelOffset[1] - dirY, edge[0][0], edge[0][1], edge[1][0], edge[1][1]);
                    MapChip.labelOffset[0] = (int)hit.x;
                    MapChip.labelOffset[1] = (int)hit.z;
                    break;
                }
                case 5: {
                    final int[] screen = MapChip.game.toScreen(-1, 0);
                    MapChip.labelOffset[0] = 30 + screen[0];
                    MapChip.labelOffset[1] = 15 + screen[1];
                    MapChip.labelOffset[2] = 3;
                    final Vec2 hit = Geometry.intersect(MapChip.labelOffset[0], MapChip.labelOffset[1], MapChip.labelOffset[0] - dirX, MapChip.labelOffset[1] - dirY, edge[0][0], edge[0][1], edge[1][0], edge[1][1]);
                    MapChip.labelOffset[0] = (int)hit.x;
                    MapChip.labelOffset[1] = (int)hit.z;
                    break;
                }
                case 6: {
                    MapChip.labelOffset[0] = edge[0][0];
                    MapChip.labelOffset[1] = edge[0][1];
                    MapChip.labelOffset[2] = 3;
                    break;
                }
                case 7: {
                    final int[] screen = MapChip.game.toScreen(0, -2);
                    // The net shift from (30, 15) is (0, -8) on top of the screen offset.
                    MapChip.labelOffset[0] = 30 + screen[0] + 8 - 8;
                    MapChip.labelOffset[1] = 15 + screen[1] - 4 - 4;
                    MapChip.labelOffset[2] = 2;
                    break;
                }
                case 8: {
                    MapChip.labelOffset[0] = edge[0][0];
                    MapChip.labelOffset[1] = edge[0][1];
                    MapChip.labelOffset[2] = 2;
                    break;
                }
                case 9: {
                    MapChip.labelOffset[0] = 23;
                    MapChip.labelOffset[1] = 16;
                    break;
                }
                case 10: {
                    MapChip.labelOffset[0] = 60;
                    MapChip.labelOffset[1] = -4;
                    break;
                }
                case 11: {
                    // Kind 11 has one position for path 0 and another for every other path, as
                    // kind 15 does below.
                    if (pathIndex == 0) {
                        MapChip.labelOffset[0] = 18;
                        MapChip.labelOffset[1] = -6;
                        break;
                    }
                    MapChip.labelOffset[0] = 34;
                    MapChip.labelOffset[1] = 2;
                    break;
                }
                case 12: {
                    MapChip.labelOffset[0] = edge[0][0];
                    MapChip.labelOffset[1] = edge[0][1];
                    MapChip.labelOffset[2] = 3;
                    break;
                }
                case 13: {
                    final int[] screen = MapChip.game.toScreen(0, 0);
                    // Kind 13 starts from (15, 7) instead of (30, 15).
                    MapChip.labelOffset[0] = 15 + screen[0];
                    MapChip.labelOffset[1] = 7 + screen[1];
                    MapChip.labelOffset[2] = 3;
                    final Vec2 hit = Geometry.intersect(MapChip.labelOffset[0], MapChip.labelOffset[1], MapChip.labelOffset[0] - dirX, MapChip.labelOffset[1] - dirY, edge[0][0], edge[0][1], edge[1][0], edge[1][1]);
                    MapChip.labelOffset[0] = (int)hit.x;
                    MapChip.labelOffset[1] = (int)hit.z;
                    break;
                }
                case 14: {
                    MapChip.labelOffset[0] = 7;
                    MapChip.labelOffset[1] = 2;
                    break;
                }
                case 15: {
                    MapChip.labelOffset[0] = (pathIndex == 0) ? 24 : 42;
                    MapChip.labelOffset[1] = (pathIndex == 0) ? -15 : 6;
                    MapChip.labelOffset[2] = 2;
                    break;
                }
            }
            // Index 64 spreads its paths by (24, 12) per path, applied after the type offset and
            // before caching.
            if (this.index == 64) {
                MapChip.labelOffset[0] += pathIndex * 24;
                MapChip.labelOffset[1] += pathIndex * 12;
            }
            // Caches a copy, so later writes to the shared array do not change the cache.
            MapChip.labelOffsetCache[type][pathIndex] = GeometryUtils.copy(MapChip.labelOffset);
        }
        return MapChip.labelOffset;
    }
    
    /**
     * Only indices 54 and 88 cast shadows; all others return 0. For 54, points above the limit
     * line and left of startX get 13, fading linearly to 0 at endX, so halfway gives 6.5.
     */
    public final float getShadowAlpha(float x, float y, final int pathIndex) {
        float alpha = 0.0f;
        if (this.index == 54) {
            // getOffsetX and getOffsetY are called with pathIndex. When dirs is not empty, reset
            // must therefore have built offsets with more entries than pathIndex.
            final int[] corner = MapChip.game.toScreen(-this.getOffsetX(pathIndex) + 1, -this.getOffsetY(pathIndex) + 1);
            final int startX = RanchState.projectX(corner[0] + 14, corner[1] + 15 + 7);
            final int[] origin = MapChip.game.toScreen(0, 0);
            final int endX = RanchState.projectX(origin[0] + 6, origin[1] + 15 + 3);
            // The point counts only when its projected y is below limitY - 6.
            final int limitY = RanchState.projectY(origin[0], origin[1]) - 15 + 30;
            final int[] pos = RanchState.project((int)x, (int)y);
            if (limitY - 6 > pos[1]) {
                if (pos[0] < startX) {
                    return 13.0f;
                }
                if (endX >= pos[0]) {
                    alpha = 13.0f - (pos[0] - startX) * 13.0f / (endX - startX);
                }
            }
        }
        else if (this.index == 88) {
            // For 88, regions bounded by projected corners return 16 or 28, with two interpolated
            // bands between them.
            final int[] pos = RanchState.project((int)x, (int)y);
            final int px = pos[0];
            final int py = pos[1];
            final int[] first = RanchState.project(40, 11);
            final int firstX = first[0];
            final int firstY = first[1];
            final int[] second = RanchState.project(30, 22);
            final int secondX = second[0];
            final int secondY = second[1];
            if (firstX <= px && px <= secondX) {
                if (firstY <= py && py <= secondY) {
                    return Tween.interpolate(16, 0, secondY - firstY, py - firstY, 0);
                }
                if (py < firstY) {
                    return 16.0f;
                }
            }
            // Reached when the point lies outside the first band's x range, or below that band.
            final int[] upper = RanchState.project(30, 7);
            final int upperX = upper[0];
            final int upperY = upper[1];
            final int rightX = RanchState.project(38, 11)[0];
            if (py <= upperY) {
                if (upperX <= px && px <= rightX) {
                    return Tween.interpolate(28, 16, rightX - upperX, px - upperX, 0);
                }
                if (px < upperX) {
                    return 28.0f;
                }
                return 16.0f;
            }
            else {
                final int[] lower = RanchState.project(23, 18);
                final int lowerX = lower[0];
                final int lowerY = lower[1];
                if (px <= lowerX && py <= lowerY) {
                    return 28.0f;
                }
            }
        }
        return alpha;
    }
    
    public final int getHitCount(final int n) {
        // n is a statRows row number.
        return this.hitCount[n];
    }
    
    public final void setHitCount(final int n, final int value) {
        this.hitCount[n] = value;
    }
    
    public final int getTotal(final int n) {
        // The base from statRows plus the hits counted for that row.
        return this.getBaseStat(n) + this.hitCount[n];
    }
    
    public final int getBaseStat(final int n) {
        return this.statRows[n][0];
    }

    // The cap of statRows row n, as computeStats uses row 2's.
    public final int getLimit(final int n) {
        return this.statRows[n][1];
    }
    
    public final boolean hasOffsets() {
        // When true, getOffsetX and getOffsetY read offsets, which exists only after reset has
        // resolved the sheet frame.
        return this.dirs.length > 0;
    }
    
    public final int getOffsetX(final int n) {
        return this.hasOffsets() ? this.offsets[n][0] : this.width;
    }
    
    public final int getOffsetY(final int n) {
        return this.hasOffsets() ? this.offsets[n][1] : this.height;
    }
    
    public final int getFlags(final int n) {
        // n is a frame index, and the mask is the value hitTest reads.
        return this.hitMasks[n];
    }
    
    /**
     * changed records only the move into state 1 from another state; repeat calls leave it alone.
     */
    public final void markDirty() {
        if (this.state != 1) {
            this.changed = true;
        }
        this.state = 1;
    }
    
    /**
     * Compares the projected point with two fixed lines near the projected origin. Mask 1 needs
     * both lines passed, 3 the y line, 5 the x line, and 7 either. Any other mask, including 0,
     * never hits.
     */
    public final boolean hitTest(final float x, final float y, final int n) {
        boolean hit = false;
        final int mask = this.hitMasks[n];
        if (mask != 0) {
            // For example, if the origin projects to (0, 0), edgeX is 88 and pastX needs px of at
            // least 78. edgeY is 15, and pastY needs py of at least 10.
            final int edgeX = RanchState.projectX(0, 0) + 30 + 60 - 2;
            final int edgeY = RanchState.projectY(0, 0) - 15 + 30;
            final int px = RanchState.projectX((int)x, (int)y);
            final int py = RanchState.projectY((int)x, (int)y);
            boolean pastX = false;
            boolean pastY = false;
            if (edgeX - 10 <= px) {
                pastX = true;
            }
            if (edgeY - 5 <= py) {
                pastY = true;
            }
            if (mask == 1) {
                if (pastX && pastY) {
                    hit = true;
                }
            }
            else if (mask == 7) {
                if (pastX || pastY) {
                    hit = true;
                }
            }
            else if (mask == 5) {
                hit = pastX;
            }
            else if (mask == 3) {
                hit = pastY;
            }
        }
        return hit;
    }
    
    /**
     * Returns the change that item's effects make to stat 2, stat 1 and level, as one
     * shared row the next call overwrites. It uses the unit's values when a unit is given,
     * otherwise this chip's totals. statRows needs at least three rows.
     */
    public final int[][] computeStats(final MapObject unit, final Item item) {
        // Allocated once per chip and reused, and every call zeroes it first.
        if (this.statBuf == null) {
            (this.statBuf = new int[1][])[0] = new int[3];
        }
        GeometryUtils.fillMatrix(this.statBuf, 0);
        final int[][] result = this.statBuf;
        // item.tables is indexed by this chip's index. A null row leaves every change at 0.
        final int[][] effects = item.tables[this.index];
        final int[][] stats = new int[2][];
        stats[0] = new int[2];
        stats[1] = new int[2];
        // Each pair holds {before, after}. The effects below change only the after value, and the
        // results are the differences.
        stats[0][0] = (stats[0][1] = ((unit != null) ? unit.getStat(2) : this.getTotal(2)));
        stats[1][0] = (stats[1][1] = ((unit != null) ? unit.getStat(1) : this.getTotal(1)));
        int[] levelPair = new int[2];
        levelPair[0] = (levelPair[1] = ((unit != null) ? unit.level : this.getTotal(0)));
        // uses counts earlier applications of this item and drives the decay below.
        final int uses = this.levels[item.index];
        for (int i = 0; (effects != null) && (i < effects.length); ++i) {
            final int effect = effects[i][0];
            int amount = 0;
            // A row with only an id gives amount 0.
            if (1 < effects[i].length) {
                amount = effects[i][1];
            }
            switch (effect) {
                default: {
                    continue;
                }
                case 12:
                case 13: {
                    int scaled;
                    // Render-state flag 16 turns off the decay. For example, amount 20 after two
                    // uses becomes 20, then 15, then 11 with integer division.
                    if (!item.hasFlag(16)) {
                        scaled = amount;
                        // each earlier use cuts the effect to 75%
                        for (int j = 0; j < uses; ++j) {
                            scaled = scaled * 75 / 100;
                        }
                    }
                    else {
                        scaled = amount;
                    }
                    // Effect 12 moves stat 1 only on chips whose hitFlags[1] is set. Effect 13
                    // moves stat 2 only when hitFlags[2] is set.
                    if (effect == 12 && this.hitFlags[1]) {
                        // A positive effect 12 that decayed to 0 still gives 1 while there have
                        // been fewer than 10 earlier uses.
                        if (scaled == 0 && amount > 0 && uses < 10) {
                            scaled = 1;
                        }
                        // Raised values never drop below 0.
                        stats[1][1] = RanchState.max(scaled + stats[1][1], 0);
                        continue;
                    }
                    if (effect == 13 && this.hitFlags[2]) {
                        stats[0][1] = RanchState.max(scaled + stats[0][1], 0);
                        continue;
                    }
                    continue;
                }
                case 14: {
                    // Level effects apply only when there are no earlier uses.
                    if (uses <= 0) {
                        // With no earlier uses, several level rows add up.
                        levelPair[1] = levelPair[1] + amount;
                        continue;
                    }
                    continue;
                }
            }
        }
        // The limit applies only when stat 2 rose, so falls pass through unchanged.
        if (stats[0][0] < stats[0][1]) {
            final int total = this.getTotal(2);
            final int limit = this.statRows[2][1];
            // For example, with total 40, limit 50 and gain 20, room is 10 and the other 10 counts
            // as 2, so the gain becomes 12.
            if ((stats[0][1] - stats[0][0]) + total > limit) {
                // gains beyond the limit count only a fifth
                final int room = RanchState.max(limit - total, 0);
                stats[0][1] = (room + ((stats[0][1] - stats[0][0]) - room) / 5) + stats[0][0];
            }
        }
        // Differences: [0] is stat 2, [1] is stat 1 and [2] is level.
        result[0][0] = stats[0][1] - stats[0][0];
        result[0][1] = stats[1][1] - stats[1][0];
        result[0][2] = levelPair[1] - levelPair[0];
        return result;
    }
    
    /**
     * Rank is 1 when neither stat changes. Otherwise the score is the stat-1 change plus a 25th of
     * the stat-2 change: negative gives 0, up to 6 gives 2, and above 6 gives 3. For example,
     * changes of 50 and 3 score 5, which is rank 2.
     */
    public final int getRank(final MapObject unit, final Item item) {
        int rank = 1;
        final int[][] computeStats = this.computeStats(unit, item);
        if (computeStats[0][0] != 0 || computeStats[0][1] != 0) {
            // Integer division truncates toward zero, so stat-2 changes between -24 and 24 add
            // nothing.
            final int extra = computeStats[0][0] / 25;
            rank = 0;
            final int score = computeStats[0][1] + extra;
            if (score >= 0) {
                rank = ((score <= 6) ? 2 : 3);
            }
        }
        return rank;
    }
    
    /**
     * Requires flag 128, and the conditions, when there are any, must also hold.
     */
    public final boolean canRecruit() {
        if (!this.hasFlag(128)) {
            return false;
        }
        if (this.conditions.length > 0) {
            return MapChip.game.checkConditions(this.conditions);
        }
        return true;
    }
    
    public final boolean hasHits() {
        return this.hitIndices.length > 0;
    }
    
    public final boolean isLarge() {
        // The same three indices whose outline anchors come from label kinds in buildShapes.
        return this.index == 53 || this.index == 52 || this.index == 84;
    }
    
    public final boolean isWanted(final int n) {
        // Returns false for an out-of-range n or before reset has filled reached.
        return this.reached != null && n >= 0 && this.reached.length > n && this.reached[n];
    }
    
    /**
     * Must mirror writeState field for field. Flags and hitIndices must match those at write time,
     * and reset must have run so that levels has its length.
     */
    public final void readState(final InputStream inputStream) {
        // levels must already have the length it had at write time, which comes from
        // game.renderStates.
        if (this.hasFlag(65536)) {
            for (int i = 0; i < this.levels.length; ++i) {
                this.levels[i] = StreamUtil.readByte(inputStream);
            }
        }
        if (this.hasFlag(512)) {
            this.turn = StreamUtil.readByte(inputStream);
        }
        // The state byte is always present, whatever the flags.
        this.state = StreamUtil.readByte(inputStream);
        if (this.hasFlag(2048)) {
            this.changed = StreamUtil.readBoolean(inputStream);
        }
        // The number of ints is hitCount.length, one per statRows row, not the number of counted
        // rows.
        if (this.hitIndices.length > 0) {
            for (int j = 0; j < this.hitCount.length; ++j) {
                this.hitCount[j] = StreamUtil.readInt(inputStream);
            }
        }
    }
    
    /**
     * Layout: levels as bytes (flag 65536), turn byte (flag 512), state byte, changed (flag 2048),
     * then every hitCount as an int when any hit row counts. Byte fields keep only their low 8
     * bits.
     */
    public final void writeState(final OutputStream outputStream) throws IOException {
        if (this.hasFlag(65536)) {
            // Levels are written as bytes, so each use count must fit in a byte to round-trip.
            for (int i = 0; i < this.levels.length; ++i) {
                StreamUtil.writeByte(outputStream, (byte)this.levels[i]);
            }
        }
        if (this.hasFlag(512)) {
            StreamUtil.writeByte(outputStream, (byte)this.turn);
        }
        StreamUtil.writeByte(outputStream, (byte)this.state);
        if (this.hasFlag(2048)) {
            StreamUtil.writeBoolean(outputStream, this.changed);
        }
        if (this.hitIndices.length > 0) {
            for (int j = 0; j < this.hitCount.length; ++j) {
                StreamUtil.writeInt(outputStream, this.hitCount[j]);
            }
        }
    }
    
    public static final String[] labels;
    public static final String[] marks;
    public static final int[][][] shapeTable;
    /**
     * Static, shared by every chip and set by each parsing construction.
     */
    private static RanchState game;
    /**
     * The value passed to the constructor, kept apart from index.
     */
    public int kind;
    public String name;
    public String reading;
    public String description;
    public int layer;
    public int attack;
    public int defense;
    public int speed;
    public int zoneMode;
    public int cost;
    public int range;
    public int sheetIndex;
    public int startDir;
    public int[][] hitBoxes;
    public int[][] dirs;
    public int width;
    public int height;
    public int[][] subBoxes;
    public int[][][] frames;
    public int[][][] frameSets;
    public int[][] frameBoxes;
    public int[][][] frameSetsB;
    public int statY;
    public int initialTurn;
    /**
     * The number of outline paths that buildShapes makes, and the row count of any label cache
     * this chip creates first.
     */
    public int pointCount;
    public int offsetX;
    public int offsetY;
    /**
     * 0 selects the first normal vector and draw code 0. 1 spreads slots along (2, 1).
     */
    public int facing;
    /**
     * Set by markDirty when the state moves into 1 and cleared by reset. It is stored only under
     * flag 2048.
     */
    public boolean changed;
    public int maxLevel;
    /**
     * One {width, height} per frame, sometimes swapped. reset builds it only when dirs is not
     * empty.
     */
    private int[][] offsets;
    private int[] hitMasks;
    /**
     * Frame indices from column 40, or a first -1 for all frames, that reset marks in reached.
     */
    private int[] targets;
    private int[][] statRows;
    public int frameCount;
    public int[] bonus;
    public String skill;
    public int baseX;
    public int baseY;
    public int buildPrice;
    public int demolishCost;
    public int rangeX;
    public int buildTime;
    public int[] costs;
    public int[] elements;
    public int[][] conditions;
    public int[] hitIndices;
    public int[] pairIndices;
    /**
     * One per statRows row. reset zeroes it, getTotal reads it, and it is streamed as ints when
     * any row counts.
     */
    public int[] hitCount;
    /**
     * True for the rows listed in hitIndices.
     */
    public boolean[] hitFlags;
    /**
     * {position, value} pairs for the nonzero bonus entries.
     */
    public int[][] weights;
    /**
     * One per render state. It is stored as bytes under flag 65536, and computeStats reads it as
     * the use count.
     */
    public int[] levels;
    /**
     * One per frame. reset sets it from targets, and isWanted reads it.
     */
    public boolean[] reached;
    /**
     * Per frame, the runs that reset splits from the parts: {packed range, sort key, info index,
     * minX, minY, width, height}.
     */
    public int[][][] segments;
    public int[][] segmentInfo;
    public boolean[] visited;
    public boolean isLooping;
    protected int[][] statBuf;
    /**
     * 0 after reset unless flag 1 or a positive initialTurn applies, and markDirty sets it to 1.
     */
    public int state;
    public int turn;
    public int turnCounter;
    /**
     * Per frame, the frames entry that reset assigned: the last entry by default, or the one whose
     * subBoxes row lists the frame.
     */
    public int[][][] pathsA;
    /**
     * Like pathsA but taken from frameSets, and null for frames whose set would be empty.
     */
    public int[][][] pathsB;
    /**
     * Like pathsA but taken from frameSetsB, with frameBoxes choosing the rows.
     */
    public int[][][] pathsC;
    /**
     * Indexed [path][point][x, y], and filled only for chips named in shapeTable.
     */
    public int[][][] outline;
    /**
     * Per path, the running edge totals, scaled so that the last equals perimeter.
     */
    public int[][] cumLength;
    /**
     * Direction codes of path 0's edges, which getPoint uses for every path.
     */
    public int[] edgeDir;
    /**
     * Per path, the anchor's distance along the first edge, set by buildShapes.
     */
    public int[] segmentLen;
    private static float[][] normalVectors;
    /**
     * Shared result of getPoint, overwritten by the next call.
     */
    private static float[] tmpPoint;
    /**
     * One result row for each side of computeNormal.
     */
    private static float[][] normalCache;
    private static int[] labelOffset;
    /**
     * Indexed [type][path] and filled lazily by getLabelOffset.
     */
    private static int[][][] labelOffsetCache;
    /**
     * Shared results of getScreenPos and getDrawPos.
     */
    private static int[] screenPos;
    private static int[] tmpOffset;
    /**
     * 400 after buildShapes for chips with an outline, and 0 otherwise.
     */
    public int perimeter;
    public int effectId;
    public int effectLevel;
    public int layout;
    public int eventId;
    public int dropThreshold;
    public int category;
    public int level;
    private int entrance;
    /** The table index under the name the ranch screen reads (set with index). */
    public int typeId;

    public final int getEntrance() {
        // -1 means no entrance, as column 51 defines.
        return entrance;
    }

    public final boolean hasAttr(int mask) {
        // Same as hasFlag with the same mask.
        return hasFlag(mask);
    }
    
    static {
        labels = new String[] { "\u9b45\u529b", "\u54c1\u8cea", "\u4fa1\u683c" };
        // Each entry is {chip index, dx, dy} followed by the path-0 outline points.
        shapeTable = new int[][][] { { { 53, -30, -60 }, { 74, 61 }, { 127, 35 }, { 127, 27 }, { 116, 22 }, { 109, 22 }, { 56, 48 }, { 56, 56 }, { 67, 61 } }, { { 52, -90, -60 }, { 105, 60 }, { 53, 34 }, { 53, 24 }, { 60, 21 }, { 71, 21 }, { 123, 47 }, { 123, 57 }, { 117, 60 } }, { { 54, -60, -51 }, { 97, 67 }, { 32, 33 }, { 32, 33 }, { 97, 67 } }, { { 55, 0, -53 }, { 80, 42 }, { 33, 65 }, { 29, 63 }, { 76, 40 } }, { { 56, -59, -32 }, { 95, 45 }, { 87, 46 }, { 71, 39 }, { 71, 28 }, { 58, 20 }, { 39, 21 }, { 25, 15 }, { 25, 10 }, { 33, 8 }, { 50, 18 }, { 50, 28 }, { 67, 36 }, { 83, 34 }, { 95, 41 } }, { { 84, -30, -51 }, { 61, 59 }, { 31, 45 }, { 60, 31 }, { 90, 45 } } };
        marks = new String[] { "\u00D7", "\u2010", "\u25CB", "\u25CE" };
        // Scratch arrays sized for the results they carry: three floats for getPoint, two rows of
        // two floats for computeNormal, and three ints for label offsets.
        MapChip.tmpPoint = new float[3];
        MapChip.normalCache = new float[2][2];
        MapChip.labelOffset = new int[3];
        // One row per label type, so types must stay below 64.
        MapChip.labelOffsetCache = new int[64][][];
        MapChip.screenPos = new int[2];
        MapChip.tmpOffset = new int[3];
    }
}
