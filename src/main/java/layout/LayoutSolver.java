/*
 * Computes a depth order for the shapes in each of four groups. addBox records outlines per group,
 * either as a flat box kept only by its centre or as a LayoutItem, and resetGroup clears the
 * counts. solve compares every pair of items and settles each item's score between the items it
 * beat and the others. It then sorts and spaces the items by score and slots the remaining
 * RanchState shapes between them by position. Last, it writes the rescaled values into slot 2 of
 * each shape's data. All storage is static and reused across calls.
 */
package layout;

import app.state.GeometryUtils;
import app.state.RanchState;

public final class LayoutSolver {

    // Number of layout items per group
    private static int[] groupSize = new int[4];
    /**
     * Reusable pool of LayoutItem objects per group; only the first groupSize entries hold current
     * data.
     */
    private static LayoutItem[][] groups = new LayoutItem[4][0];
    // Number of degenerate (flat) boxes per group
    private static int[] flatBoxCount = new int[4];
    /**
     * Flat boxes per group, each stored as {shape id, centre x, centre y}; entries past
     * flatBoxCount are spare slots kept for reuse.
     */
    private static int[][][] boxes = new int[4][0][3];
    /**
     * When false, addBox records nothing and solve returns immediately.
     */
    private static boolean enabled = true;

    private static int[] tempIndex = new int[8];
    /**
     * Scratch arrays shared by all groups. The shape-indexed ones grow to shapeCount + 5 and
     * sortOrder to itemCount + 5, each only when too short.
     */
    private static int[] shapeToItem = new int[0];
    private static int[] shapeToFlatBox = new int[0];
    private static int[] sortOrder = new int[0];
    private static float[] shapeScores = new float[0];

    public static void resetAll() {
        for (int group = 0; group < 4; group++) {
            resetGroup(group);
        }
    }

    /**
     * Resets only the counters; arrays and LayoutItem objects stay allocated and are overwritten
     * by later addBox calls.
     */
    public static void resetGroup(int group) {
        groupSize[group] = 0;
        flatBoxCount[group] = 0;
    }

    private static int lastCount = 0;

    /**
     * Orders the shapes of a group by depth and writes the result into each shape's depth slot.
     */
    public static void solve(int group, int yOffsetScale100) {
        lastCount = 0;
        if (!enabled) {
            return;
        }

        RanchState state = RanchState.getInstance();

        int shapeCount = state.shapeCounts[group];
        int[][] shapes = state.shapeData[group];

        int itemCount = groupSize[group];
        LayoutItem[] items = groups[group];
        int boxCount = flatBoxCount[group];
        int[][] outBoxes = boxes[group];
        // Box ids and item index values serve as positions in these arrays, so each must be below
        // their length.
        if (shapeToItem.length < shapeCount) {
            shapeToItem = new int[shapeCount + 5];
            shapeToFlatBox = new int[shapeCount + 5];
            shapeScores = new float[shapeCount + 5];
        }

        if (sortOrder.length < itemCount) {
            sortOrder = new int[itemCount + 5];
        }

        // The y values, the second and fourth of each group of four coords, are offset and divided
        // by 100 in the stored array itself. Each solve call therefore rescales whatever the items
        // hold at that moment. prepare then runs on the reduced values.
        for (int item = 0; item < itemCount; item++) {
            LayoutItem i = items[item];
            for (int p = 0; p < i.count; p++) {
                i.coords[p * 4 + 1] = (i.coords[p * 4 + 1] + yOffsetScale100) / 100;
                i.coords[p * 4 + 3] = (i.coords[p * 4 + 3] + yOffsetScale100) / 100;
            }
            i.prepare();
        }

        // Compares each unordered pair once. Result 1 credits the first item and 2 the second, and
        // only the winner's counters change. Any other result adds one to both totals, so total -
        // wins counts an item's undecided pairs.
        for (int item = 0; item < itemCount; item++) {
            for (int item2 = item + 1; item2 < itemCount; item2++) {
                int r = LayoutItem.relation(items[item], items[item2]);
                if (r == 1) {
                    items[item].wins++;
                    items[item].total++;
                } else if (r == 2) {
                    items[item2].wins++;
                    items[item2].total++;
                } else {
                    items[item].total++;
                    items[item2].total++;
                }

                // Pairs with result -1 get no neighbour link. For each other result both items are
                // linked, with direction 0 when that item won the pair and 1 otherwise.
                if (r == -1) {
                    continue;
                }

                // Full neighbour lists grow by five slots through GeometryUtils.resize, which
                // keeps neighbors and directions the same length.
                LayoutItem i1 = items[item];
                if (i1.neighborCount >= i1.neighbors.length) {
                    i1.neighbors = GeometryUtils.resize(i1.neighbors, i1.neighborCount + 5);
                    i1.directions = GeometryUtils.resize(i1.directions, i1.neighborCount + 5);
                }
                i1.neighbors[i1.neighborCount] = item2;
                i1.directions[i1.neighborCount] = (r == 1) ? 0 : 1;
                i1.neighborCount++;

                LayoutItem i2 = items[item2];
                if (i2.neighborCount >= i2.neighbors.length) {
                    i2.neighbors = GeometryUtils.resize(i2.neighbors, i2.neighborCount + 5);
                    i2.directions = GeometryUtils.resize(i2.directions, i2.neighborCount + 5);
                }
                i2.neighbors[i2.neighborCount] = item;
                i2.directions[i2.neighborCount] = (r == 2) ? 0 : 1;
                i2.neighborCount++;
            }
        }

        int[] order = sortOrder;
        int j = 0;

        // Items with no undecided pair are fixed at once with their win count as score; the rest
        // go into order[0..j) to be placed.
        for (int item = 0; item < itemCount; item++) {
            if (items[item].wins == items[item].total) {
                items[item].score = items[item].wins;
                items[item].fixed = true;
            } else {
                order[j++] = item;
            }
        }

        for (int item = 0; item < j; item++) {
            LayoutItem i = items[order[item]];
            for (int item2 = 0; item2 < i.neighborCount; item2++) {
                if (items[i.neighbors[item2]].fixed) {
                    i.fixedNeighbors++;
                }
            }
            // Priority favours items whose neighbours are already fixed: the fixed share times
            // 10000 outweighs the raw count, so 3 fixed of 4 neighbours gives 4 + 7500 = 7504,
            // while 10 unfixed neighbours give 10.
            i.priority = i.neighborCount;
            if (i.neighborCount > 0) {
                i.priority += 10000 * i.fixedNeighbors / i.neighborCount;
            }
        }

        // Fix the remaining items one by one, highest priority first
        while (j > 0) {
            // Scans for the highest priority, keeping the earliest entry on ties because the
            // comparison is strict; the pick is then removed by shifting the tail left.
            int maxPriority = items[order[0]].priority;
            int index = 0;
            for (int item = 1; item < j; item++) {
                if (maxPriority < items[order[item]].priority) {
                    maxPriority = items[order[item]].priority;
                    index = item;
                }
            }

            int item = order[index];
            for (int i = index + 1; i < j; i++) {
                order[i - 1] = order[i];
            }
            j--;

            LayoutItem i = items[item];
            // The score starts in [wins, total] and is narrowed by each neighbour, using a fixed
            // neighbour's score or an unfixed one's wins or total. Won pairs raise the lower bound
            // and all others lower the upper bound. E.g. wins 2, total 6, a fixed beaten neighbour
            // at 3 and another fixed neighbour at 5 give score 4.
            float min = i.wins;
            float max = i.total;
            for (int item2 = 0; item2 < i.neighborCount; item2++) {
                LayoutItem neighborItem = items[i.neighbors[item2]];
                if (!neighborItem.fixed) {
                    if (i.directions[item2] == 0 && min <= neighborItem.wins) {
                        min = neighborItem.wins;
                    }
                    if (i.directions[item2] == 1 && neighborItem.total < max) {
                        max = neighborItem.total;
                    }
                } else {
                    if (i.directions[item2] == 0 && min <= neighborItem.score) {
                        min = neighborItem.score;
                    }
                    if (i.directions[item2] == 1 && neighborItem.score < max) {
                        max = neighborItem.score;
                    }
                }
            }

            i.score = min + (max - min) / 2.0f;
            i.fixed = true;

            // Fixing this item raises each unfixed neighbour's fixed share, so their priorities
            // are recomputed before the next pick.
            for (int item2 = 0; item2 < i.neighborCount; item2++) {
                LayoutItem i2 = items[i.neighbors[item2]];
                if (!i2.fixed) {
                    i2.fixedNeighbors++;
                    i2.priority = i2.neighborCount;
                    if (i2.neighborCount > 0) {
                        i2.priority += 10000 * i2.fixedNeighbors / i2.neighborCount;
                    }
                }
            }
        }

        // Sorts ascending; with itemCount 0, high is -1, and the sort stops immediately.
        sortByScore(items, 0, itemCount - 1);

        // Scores within 0.001 of the previous distinct value share its new score, and each new
        // value becomes its position times one million. So scores 1.5, 1.5, 4 become 0, 0,
        // 2000000, and distinct items end up at least a million apart.
        float lastScore = -1;
        float score = 0;
        for (int item = 0; item < itemCount; item++) {
            LayoutItem i = items[item];
            if (Math.abs(i.score - lastScore) < 0.001f) {
                i.score = score;
            } else {
                lastScore = i.score;
                score = item * 1000000.0f;
                i.score = score;
            }
        }

        // Maps each shape number to its flat box and to its item's position after the sort; -1
        // marks a shape with neither.
        GeometryUtils.fill(shapeToFlatBox, -1);
        for (int b = 0; b < boxCount; b++) {
            shapeToFlatBox[outBoxes[b][0]] = b;
        }

        GeometryUtils.fill(shapeToItem, -1);
        for (int item = 0; item < itemCount; item++) {
            shapeToItem[items[item].index] = item;
        }

        for (int shape = 0; shape < shapeCount; shape++) {
            int[] s = shapes[shape];

            // Non-item shapes take their anchor from their flat box centre, or else from s[5] and
            // s[2], with 30 added to x for the listed s[0] codes.
            if (shapeToItem[shape] == -1) {
                int startX = s[5];
                int startY = s[2];
                if (shapeToFlatBox[shape] != -1) {
                    startX = outBoxes[shapeToFlatBox[shape]][1];
                    startY = outBoxes[shapeToFlatBox[shape]][2];
                } else if (s[0] == 3
                    || s[0] == 7
                    || s[0] == 15) {
                    startX += 30;
                }
                // Converts the anchor to the items' reduced y scale and derives right = x + 2y and
                // upperY = y - x / 2 for the box test.
                int y = (startY + yOffsetScale100) / 100;
                int right = startX + y * 2;
                int upperY = y - startX / 2;
                // The default places the shape after every item. Items are scanned in ascending
                // score order, and the first one covering the anchor supplies its score instead.
                shapeScores[shape] = itemCount * 1000000.0f;
                for (int ii = 0; ii < itemCount; ii++) {
                    LayoutItem i = items[ii];
                    boolean hit = false;
                    // Only items whose maxY reaches y are tested. A box item covers the anchor
                    // when some box point is at or beyond both right and upperY. Other items test
                    // each piece, a start (edges 0, 1) with two ends (2, 3 and 4, 5): the anchor
                    // must be on the non-negative side of the first edge and the non-positive side
                    // of the second.
                    if (i.maxY >= y) {
                        if (i.isBox) {
                            for (int p = 0; p < i.pieceCount; p++) {
                                if (right <= i.boxPoints[p * 2 + 0] && upperY <= i.boxPoints[p * 2 + 1]) {
                                    hit = true;
                                    break;
                                }
                            }
                        } else {
                            for (int p = 0; p < i.pieceCount; p++) {
                                boolean hit0 =
                                    (i.edges[p * 6 + 3] - y) * i.edges[p * 6 + 0]
                                        + (i.edges[p * 6 + 1] - i.edges[p * 6 + 3]) * startX
                                        + (y - i.edges[p * 6 + 1]) * i.edges[p * 6 + 2] >= 0
                                    &&
                                        (i.edges[p * 6 + 5] - y) * i.edges[p * 6 + 0]
                                            + (i.edges[p * 6 + 1] - i.edges[p * 6 + 5]) * startX
                                            + (y - i.edges[p * 6 + 1]) * i.edges[p * 6 + 4] <= 0;
                                if (hit0) {
                                    hit = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (hit) {
                        shapeScores[shape] = i.score;
                        break;
                    }
                }
                // Places the shape half a rank step before its cover, offset by raw s[2] plus
                // yOffsetScale100 even when the anchor came from a flat box. E.g. a cover score of
                // 2000000 and 3000 give 1503000.
                shapeScores[shape] = -500000 + shapeScores[shape] + (s[2] + yOffsetScale100);
            } else {
                shapeScores[shape] = items[shapeToItem[shape]].score;
            }
        }

        // Rescale the scores into the int range
        float max = 0;
        // The largest magnitude maps to about Integer.MAX_VALUE, and max falls back to 1 when
        // every score is 0. E.g. a largest magnitude of 2500000 gives a scale near 859; the clamp
        // keeps float rounding from pushing the cast past the int range.
        for (int p = 0; p < shapeCount; p++) {
            float v = shapeScores[p] < 0 ? -shapeScores[p] : shapeScores[p];
            if (v > max) {
                max = v;
            }
        }
        if (max == 0) {
            max = 1;
        }
        float scale = 2.1474835E9f / max;
        for (int p = 0; p < shapeCount; p++) {
            // s[2] was read above as the shape's y and is overwritten with its depth here, so this
            // write has to stay after the scoring loop.
            shapes[p][2] = (int) RanchState.clamp(shapeScores[p] * scale, -2.1474835E9f, 2.1474835E9f);
        }
    }

    /**
     * Reads points as x, y pairs relative to (x, y) and takes their bounding box. A box of zero
     * width or height keeps only its centre, so points {0, 0, 10, 0} at (100, 50) store {id, 105,
     * 50}. Any other outline becomes the group's next LayoutItem. With no points the unequal
     * starting extremes send the call to the item branch.
     */
    public static void addBox(int group, int x, int y, int[] points, int id) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;

        int actualPoints = points.length;

        if (enabled) {
            int right = Integer.MIN_VALUE;
            int left = Integer.MAX_VALUE;

            for (int p = 0; p < actualPoints; p += 2) {
                if (points[p + 0] < left) {
                    left = points[p + 0];
                }
                if (points[p + 0] > right) {
                    right = points[p + 0];
                }
                if (points[p + 1] < top) {
                    top = points[p + 1];
                }
                if (points[p + 1] > bottom) {
                    bottom = points[p + 1];
                }
            }

            if (top == bottom || left == right) {
                // Flat box storage grows to five slots past the count, filled with fresh int[3]
                // arrays, while item storage grows by one new LayoutItem at a time.
                if (boxes[group].length <= flatBoxCount[group]) {
                    int[][] temp = new int[flatBoxCount[group] + 5][];
                    System.arraycopy(boxes[group], 0, temp, 0, boxes[group].length);
                    for (int p = boxes[group].length; p < temp.length; p++) {
                        temp[p] = new int[3];
                    }
                    boxes[group] = temp;
                }

                int[] box = boxes[group][flatBoxCount[group]];
                box[0] = id;
                box[1] = x + left + (right - left) / 2;
                box[2] = y + top + (bottom - top) / 2;

                flatBoxCount[group]++;
            } else {
                if (groups[group].length <= groupSize[group]) {
                    LayoutItem[] temp = new LayoutItem[groups[group].length + 1];
                    System.arraycopy(groups[group], 0, temp, 0, groups[group].length);
                    for (int p = groups[group].length; p < temp.length; p++) {
                        temp[p] = new LayoutItem();
                    }
                    groups[group] = temp;
                }
                groups[group][groupSize[group]].init(x, y, points, actualPoints, id);
                groupSize[group]++;
            }
        }
    }

    /**
     * In-place quicksort.
     */
    private static void sortByScore(LayoutItem[] items, int low, int high) {
        int i;
        int pivot;

        // The pivot is the larger of the first two distinct scores in the range, so neither part
        // is empty; a range whose scores are all equal is already in order and ends the loop.
        while (low != high) {
            // Find two values not equal
            int i2 = low + 1;
            while (i2 <= high && (items[low].score == items[i2].score)) {
                i2++;
            }
            if (i2 > high) {
                pivot = -1;
            } else if (items[low].score >= items[i2].score) {
                pivot = low;
            } else {
                pivot = i2;
            }

            if (pivot == -1) {
                break;
            }

            // Partition
            float pivotValue = items[pivot].score;
            int j = high;
            for (i = low; i <= j; i++, j--) {
                while (i <= high && (items[i].score < pivotValue)) {
                    i++;
                }
                while (j >= low && (items[j].score >= pivotValue)) {
                    j--;
                }
                if (i > j) {
                    break;
                }

                LayoutItem temp = items[i];
                items[i] = items[j];
                items[j] = temp;
            }

            // Recurse on the lower part, loop on the upper part
            sortByScore(items, low, i - 1);
            low = i;
        }
    }

    /**
     * Enables the system.
     */
    public static void enable() {
        enabled = true;
    }

}
