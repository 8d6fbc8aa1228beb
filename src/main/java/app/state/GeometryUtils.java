/*
 * Static helpers for angle and wrap-around differences, rounding, seeded random picks, element
 * swaps and fills, copies and resizes of int and float arrays, and parsing of delimited number
 * strings into one-, two- and three-level int arrays. segmentsIntersect combines an
 * interval-overlap check with cross-product side tests. circleHitsSegment solves a quadratic for
 * where a segment crosses a circle, then checks those points against an angular range. Every
 * random value comes from one shared Random, so setSeed fixes later results of randomInt, random
 * and weightedRandomIndex.
 */
package app.state;

import java.util.Random;
import java.util.Vector;

import kairo.android.math.Interpolation;
import kairo.android.util.StringUtil;

public final class GeometryUtils {
    private static Random random = new Random();
    private static float[][] tempPoints = new float[0][];
    private static float[][] tempLines = new float[0][];
    private static float[] tempPointA = new float[2];
    private static float[] tempPointB = new float[2];

    /**
     * Signed turn from x to y in degrees, folded into [-180, 180]; e.g. x = 350, y = 10 gives (10
     * - 350) % 360 = -340, which is below -180, so 360 is added and the result is 20.
     */
    public static float angleDiff(float x, float y) {
        float diff = (y - x) % 360;
        if (diff > 180) {
            diff -= 360;
        }
        if (diff < -180) {
            diff += 360;
        }
        return diff;
    }

    /**
     * Skips the square root, so compare the result against a squared radius or squared length.
     */
    public static float squaredDistance(float x1, float y1, float x2, float y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3, because the negative branch
     * subtracts 0.5 before the cast truncates toward zero.
     */
    public static int round(float v) {
        return (v > 0) ? (int) (v + 0.5f) : (int) (v - 0.5f);
    }

    /**
     * Result lies in 0 to range - 1. range must be positive, since % by zero throws
     * ArithmeticException; Math.abs cannot overflow because the remainder's magnitude is already
     * below range.
     */
    public static int randomInt(int range) {
        return Math.abs(random.nextInt() % range);
    }

    /** randomInt under the name the unit and screen code call it by. */
    public static int random(int range) {
        return randomInt(range);
    }

    /**
     * Shortest signed step from from to to on a ring of dim positions; e.g. from = 90, to = 10,
     * dim = 100 gives -80, which is below -50, so 100 is added and the result is +20, crossing the
     * wrap point.
     */
    public static int wrappedDiff(int from, int to, int dim) {
        int diff = (to - from) % dim;
        if (diff > dim / 2) {
            diff -= dim;
        }
        if (diff < -dim / 2) {
            diff += dim;
        }
        return diff;
    }

    /**
     * Splits percent at dim / 2. The first half interpolates start to end over dim / 2 steps; the
     * second half goes from end back to start over the remaining dim - dim / 2 steps, with 80 and
     * -80 as the last arguments.
     */
    public static int wrappedPosition(int start, int end, int dim, int percent) {
        return percent <= dim / 2
                ?
                Interpolation.interpolate(start, end, dim / 2, percent, 80)
                :
                Interpolation.interpolate(end, start, dim - dim / 2, percent - dim / 2, -80);

    }

    public static void setSeed(long seed) {
        random.setSeed(seed);
    }

    /**
     * Exchanges two elements in place; this and the array overloads below throw when either index
     * is out of range.
     */
    public static void swap(Vector aVector, int indexA, int indexB) {
        Object temp = aVector.elementAt(indexA);
        aVector.setElementAt(aVector.elementAt(indexB), indexA);
        aVector.setElementAt(temp, indexB);
    }

    public static void swap(float[] aFloat, int indexA, int indexB) {
        float temp = aFloat[indexA];
        aFloat[indexA] = aFloat[indexB];
        aFloat[indexB] = temp;
    }

    public static void fill(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    public static void swap(int[] array, int indexA, int indexB) {
        int temp = array[indexA];
        array[indexA] = array[indexB];
        array[indexB] = temp;
    }

    public static void swap(Object[] objects, int indexA, int indexB) {
        Object temp = objects[indexA];
        objects[indexA] = objects[indexB];
        objects[indexB] = temp;
    }

    public static void swap(boolean[] aBoolean, int indexA, int indexB) {
        boolean temp = aBoolean[indexA];
        aBoolean[indexA] = aBoolean[indexB];
        aBoolean[indexB] = temp;
    }

    /**
     * Handles jagged matrices, because each row's own length bounds the inner loop.
     */
    public static void fillMatrix(int[][] matrix, int value) {
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = value;
            }
        }
    }

    /**
     * Tests whether the segment (x1, y1)-(x2, y2) intersects the segment (x3, y3)-(x4, y4).
     */
    public static final boolean segmentsIntersect(
        float x1,
        float y1,
        float x2,
        float y2,
        float x3,
        float y3,
        float x4,
        float y4) {
        // First requires the x intervals and then the y intervals of the two segments to overlap.
        // Then neither segment may have both endpoints strictly on one side of the other's line,
        // meaning no cross-product product above zero. Touching or collinear overlap counts as
        // intersecting; e.g. (0,0)-(2,2) and (0,2)-(2,0) give side products of -16 and -16, so the
        // result is true.
        return (x1 >= x2
                ?
                (!(x1 < x3) || !(x1 < x4)) && (!(x2 > x3) || !(x2 > x4))
                :
                (!(x2 < x3) || !(x2 < x4)) && (!(x1 > x3) || !(x1 > x4))) && (y1 >= y2
                ?
                (!(y1 < y3) || !(y1 < y4)) && (!(y2 > y3) || !(y2 > y4))
                :
                (!(y2 < y3) || !(y2 < y4)) && (!(y1 > y3) || !(y1 > y4))) && (!(((x1 - x2) * (y3 - y1)
                + (y1 - y2) * (x1 - x3)) * ((x1 - x2) * (y4 - y1) + (y1 - y2) * (x1 - x4)) > 0.0f) && !((
                (x3 - x4) * (y1 - y3) + (y3 - y4) * (x3 - x1)) * ((x3 - x4) * (y2 - y3) + (y3 - y4) * (x3 - x2)) > 0.0f));
    }

    /**
     * Scratch buffer for circleHitsSegment that holds up to two crossing points; each call
     * overwrites it.
     */
    private static float[][] intersections = new float[2][2];

    /**
     * Tests whether the segment (x1, y1)-(x2, y2) meets the circle around (cx, cy) at a point
     * whose direction from the centre lies in the range bounded by the vectors to (x3, y3) and
     * (x4, y4).
     */
    public static final boolean circleHitsSegment(
        float x1,
        float y1,
        float x2,
        float y2,
        float cx,
        float cy,
        float radius,
        float x3,
        float y3,
        float x4,
        float y4) {
        float segDx = x2 - x1;
        float segDy = y2 - y1;
        float relX = x1 - cx;
        float relY = y1 - cy;
        // Putting P1 + t * (segDx, segDy) into the circle equation gives a t^2 + b t + c = 0, and
        // a negative discriminant means the whole line misses. E.g. segment (-2, 0)-(2, 0), centre
        // (0, 0), radius 1 gives a = 16, b = -16, c = 3, det = 64.
        float a = segDy * segDy + segDx * segDx;
        float b = 2 * (relX * segDx + relY * segDy);
        float c = relX * relX + relY * relY - radius * radius;
        float det = b * b - 4.0f * a * c;
        if (det < 0) {
            return false;
        }
        det = (float) Math.sqrt(det);
        float[][] out = intersections;
        int outIndex = 0;
        // Keeps only roots with 0 <= t <= 1, which lie on the segment itself; the example gives t
        // = 0.25 and 0.75, the points (-1, 0) and (1, 0). A segment wholly inside the circle has
        // both roots outside this range and stores no points.
        for (int i = 0; i < 2; i++) {
            float t;
            if (i == 0) {
                t = (-b - det) / (2.0f * a);
            } else {
                t = (-b + det) / (2.0f * a);
            }
            if (t < 0.0f || 1.0f < t) {
                continue;
            }
            out[outIndex][0] = x1 + segDx * t;
            out[outIndex][1] = y1 + segDy * t;
            outIndex++;
        }
        // From here the bound points are vectors from the centre; the crossing points are shifted
        // the same way inside the loop.
        x3 -= cx;
        x4 -= cx;
        y3 -= cy;
        y4 -= cy;
        // A negative cross product of the two bound vectors means the range from the first to the
        // second spans more than a half turn. Then either side test alone accepts a point;
        // otherwise both tests must pass.
        boolean wideArc = x3 * y4 - x4 * y3 < 0.0f;
        for (int i = 0; i < outIndex; i++) {
            float orientation1 = x3 * (out[i][1] - cy) - (out[i][0] - cx) * y3;
            float orientation2 = (out[i][1] - cy) * x4 - (out[i][0] - cx) * y4;
            if (wideArc) {
                if (orientation1 >= 0 || orientation2 <= 0) {
                    return true;
                }
            } else {
                if (orientation1 >= 0 && orientation2 <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for null input, otherwise a new array holding the same values.
     */
    public static float[] copy(float[] values) {
        if (values == null) {
            return null;
        } else {
            float[] ret = new float[values.length];
            System.arraycopy(values, 0, ret, 0, values.length);
            return ret;
        }
    }

    /**
     * Splits on commas with StringUtil.split and parses each piece with Integer.parseInt, which
     * throws NumberFormatException on a piece that is not an integer; pieces "3", "5", "8" give
     * {3, 5, 8}.
     */
    public static int[] parseIntArray(String str) {
        String[] s = StringUtil.split(str, ",", true);
        int[] i = new int[s.length];
        for (int p = 0; p < i.length; p++) {
            i[p] = Integer.parseInt(s[p]);
        }
        return i;
    }

    /**
     * Every element must be an Integer: any other type throws ClassCastException, and a null
     * element throws NullPointerException.
     */
    public static int[] toIntArray(Vector vector) {
        int[] ret = new int[vector.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ((Integer) vector.elementAt(i)).intValue();
        }
        return ret;
    }

    public static int[] copy(int[] values) {
        if (values == null) {
            return null;
        } else {
            int[] ret = new int[values.length];
            System.arraycopy(values, 0, ret, 0, values.length);
            return ret;
        }
    }

    /**
     * Copies row by row into new arrays, so a null row throws NullPointerException when its length
     * is read.
     */
    public static int[][] copy(int[][] values) {
        if (values == null) {
            return null;
        } else {
            int[][] ret = new int[values.length][];
            for (int i = 0; i < values.length; i++) {
                ret[i] = new int[values[i].length];
                System.arraycopy(values[i], 0, ret[i], 0, values[i].length);
            }
            return ret;
        }
    }

    /**
     * Interpolates from 80 to 120 over a span of 30 while v <= 30, and past that from 120 back to
     * 80, with v shifted down by 30.
     */
    public static float curve(float v) {
        return v <= 30.0f ? Interpolation.interpolate(80.0f, 120.0f, 30.0f, v, 0.0f) : Interpolation
            .interpolate(120.0f, 80.0f, 30.0f, v - 30.0f, -0.0f);
    }

    /**
     * Draws a number below the weight total and walks the running sum. For {2, 0, 3} the sum is 5:
     * draws 0-1 give 0, draws 2-4 give 2, and index 1 is never chosen. Null, empty or all-zero
     * input returns -1.
     */
    public static int weightedRandomIndex(int[] weights) {
        if (weights == null || weights.length == 0) {
            return -1;
        }
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
        }
        if (sum == 0) {
            return -1;
        }
        int i = randomInt(sum);
        for (int p = 0, s = 0; p < weights.length; p++) {
            s += weights[p];
            if (i < s) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Builds a new array one shorter, copying the parts before and after index; {4, 5, 6} at index
     * 1 gives {4, 6}. An empty src gives a negative array size, which throws.
     */
    public static int[] removeAt(int[] src, int index) {
        int[] r = new int[src.length - 1];
        if (index > 0) {
            System.arraycopy(src, 0, r, 0, index);
        }
        if (r.length - index > 0) {
            System.arraycopy(src, index + 1, r, index, r.length - index);
        }
        return r;
    }

    /**
     * Splits rows on "&" and reads each row with parseIntArray, so pieces "1,2" and "3" give {{1,
     * 2}, {3}}.
     */
    public static int[][] parseIntMatrix(String matrix) {
        String[] s = StringUtil.split(matrix, "&", true);
        int[][] r = new int[s.length][];
        for (int i = 0; i < r.length; i++) {
            r[i] = parseIntArray(s[i]);
        }
        return r;
    }

    public static int sum(int[] values) {
        int sum = 0;
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                sum += values[i];
            }
        }
        return sum;
    }

    /**
     * Truncates or zero-pads to length: {1, 2, 3} to 5 gives {1, 2, 3, 0, 0}, and to 2 gives {1,
     * 2}.
     */
    public static int[] resize(int[] values, int length) {
        int[] temp = new int[length];
        if (length > values.length) {
            System.arraycopy(values, 0, temp, 0, values.length);
        } else {
            System.arraycopy(values, 0, temp, 0, length);
        }
        return temp;
    }

    /**
     * "@" separates matrices and is the loosest separator, then "&" separates rows, then ","
     * separates values.
     */
    public static int[][][] parseIntCube(String cube) {
        String[] s = StringUtil.split(cube, "@", true);
        int[][][] r = new int[s.length][][];
        for (int i = 0; i < r.length; i++) {
            r[i] = parseIntMatrix(s[i]);
        }
        return r;
    }

    /**
     * Pads with -1 instead of 0, so {1, 2} to 4 gives {1, 2, -1, -1}; when shrinking, the fill
     * loop starts past the end and does nothing.
     */
    public static int[] resizeFill(int[] values, int length) {
        int[] temp = new int[length];
        if (length > values.length) {
            System.arraycopy(values, 0, temp, 0, values.length);
        } else {
            System.arraycopy(values, 0, temp, 0, length);
        }
        for (int i = values.length; i < temp.length; i++) {
            temp[i] = -1;
        }
        return temp;
    }

    /**
     * Returns the first matching index, or -1 when the element is absent or array is null.
     */
    public static int indexOf(int[] array, int element) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == element) {
                return i;
            }
        }
        return -1;
    }

}
