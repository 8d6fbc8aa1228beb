/*
 * Turns one tab-separated record into a fixed ability definition and keeps the small run state
 * that save data carries: state, triggered and level. Effect rows are {id, start, end, ...}, and
 * computeValue, valueFor and getRating pass columns 1 and 2 to Interpolator with maxLevel as the
 * span. getMaxValue instead uses levelCurve with maxLevel - 1. State changes go through setState,
 * which raises triggered, except in readFrom, which restores all three fields as stored. The
 * shared RanchState is captured by the first constructor call, so apply works only after at least
 * one Ability has been parsed.
 */
package app.battle;

import app.state.GeometryUtils;
import app.state.RanchState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.anim.Interpolator;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

/**
 * The constructor fills index and the inherited flags from column 11. reset tests those flags
 * through hasFlag(1).
 */
public final class Ability extends Entity {
    /**
     * Static, so every Ability shares it. apply dereferences it, which fails until some Ability
     * has been constructed from a record.
     */
    private static RanchState game;

    /**
     * 0 after reset. 1 and 2 are reached through setState, with 2 set by apply or by flag bit 1 in
     * reset. readFrom assigns it straight from the stream.
     */
    public int state;
    /**
     * Set by setState on the first move from 0 to 1 or on any move into 2. Only reset clears it,
     * and readFrom overwrites it from the stream.
     */
    public boolean triggered;

    /**
     * Starts at 1 in reset. getMaxValue uses level - 1 as the interpolation position, so level 1
     * is the bottom of levelCurve and level maxLevel is the top.
     */
    public int level;

    public String name;

    public int type;

    public int cost;

    public int duration;

    public int tier;

    public int maxLevel;

    /**
     * Parsed from column 6. getMaxValue reads entries 0 and 1 as the two ends, so it needs at
     * least two.
     */
    public int[] levelCurve;

    public int category;

    /**
     * One row per effect: column 0 is the effect id, and columns 1 and 2 are the interpolation
     * ends.
     */
    public int[][] effects;

    public int[][] bonuses;

    public String text;

    /**
     * Indexed by the value passed to lookupName. Only column 0 is read, and a -1 there selects the
     * fallbackNames entry with the same index.
     */
    public static final int[][] nameRefs = {
            {0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1},
            {6, 1}, {7, 1}, {8, 1}, {9, 1}, {10, 1}, {11, 1},
            {12, 1}, {13, 1}, {14, 1}, {15, 1}, {-1, 0}, {-1, 0}
    };

    /**
     * Same length as nameRefs. Only the entries at rows whose ref is -1 are read, so the null
     * entries are never returned.
     */
    public static final String[] fallbackNames = {
            null, null, null, null, null, null,
            null, null, null, null, null, null,
            null, null, null, null, "末脚", "ﾛｹｽﾀ"
    };

    /**
     * Parses one tab-separated record of twelve fields. A missing field throws, and so does a
     * non-numeric number field.
     */
    public Ability(int ID, String rowText) {
        index = ID;

        // The shared instance is fetched once, on the first construction, and reused by every
        // later Ability.
        if (game == null) {
            game = RanchState.getInstance();
        }

        // The twelve fields run name, type, cost, duration, tier, maxLevel, levelCurve, category,
        // effects, bonuses, text and flags, and must match the data's column order.
        String[] rowFields = StringUtil.split(rowText, "\t", true);
        name = rowFields[0];
        type = Integer.parseInt(rowFields[1]);
        cost = Integer.parseInt(rowFields[2]);
        duration = Integer.parseInt(rowFields[3]);
        tier = Integer.parseInt(rowFields[4]);
        maxLevel = Integer.parseInt(rowFields[5]);
        levelCurve = GeometryUtils.parseIntArray(rowFields[6]);
        category = Integer.parseInt(rowFields[7]);
        effects = GeometryUtils.parseIntMatrix(rowFields[8]);
        bonuses = GeometryUtils.parseIntMatrix(rowFields[9]);
        text = rowFields[10];
        flags = Integer.parseInt(rowFields[11]);

        // Drops the first 'm' or 'b' found inside the "<po=...>" tag.
        int pos = text.indexOf("<po=");
        if (pos != -1) {
            // If no '>' follows the tag, end is -1 and the scan does not run, so the text is kept
            // unchanged.
            int end = text.indexOf(">", pos);

            // start keeps the tag position because pos is reused below for the letter index.
            int start = pos;
            // pos now holds the index of the letter to drop; -1 means none was found.
            pos = -1;
            // The scan starts at the '<' and includes the '>', so only letters inside the tag can
            // match. For example, "a<po=m3>" has the tag at 1 and its first 'm' at 5, and becomes
            // "a<po=3>".
            for (int i = start; i <= end; i++) {
                int ch = text.charAt(i);
                if (ch == 'm' || ch == 'b') {
                    pos = i;
                    break;
                }
            }

            if (pos != -1) {
                String head = text.substring(0, pos);
                text = head + text.substring(pos + 1, text.length());
            }
        }

    }

    /**
     * v must lie in 0..17. Rows 0..15 read Racehorse.nameJpLong at the same index; rows 16 and 17
     * have ref -1 and use fallbackNames.
     */
    public static final String lookupName(int v) {
        // A v outside 0..17 throws ArrayIndexOutOfBoundsException.
        int ref = nameRefs[v][0];
        return (ref != -1) ? Racehorse.nameJpLong[ref] : fallbackNames[v];
    }

    /**
     * triggered is raised by the first 0 to 1 move and by any entry into 2. It is never cleared
     * here.
     */
    private void setState(int n) {

        // Both tests read the old state before it is overwritten below, so a direct move from 0 to
        // 2 raises triggered through the second test.
        if (state == 0 && n == 1)
            triggered = true;
        if (state != 2 && n == 2)
            triggered = true;

        state = n;
    }

    /**
     * Columns 1 and 2 of the effects row are the two ends passed to the interpolation over
     * maxLevel.
     */
    public final int computeValue(int idx, int entry) {
        // idx must name an existing row with at least three columns. entry is passed as the
        // position within the span maxLevel.
        int t = effects[idx][1];
        int u = effects[idx][2];
        return Interpolator.interpolate(t, u, maxLevel, entry, 0);
    }

    /**
     * With flag bit 1 the entry ends up in state 2 with triggered true, because setState(0) runs
     * first.
     */
    public final void reset() {
        // Cleared before setState so that a value left by an earlier run does not survive, since
        // setState(0) cannot raise it again.
        triggered = false;
        level = 1;
        setState(0);
        if (hasFlag(1))
            setState(2);
    }

    /**
     * The field order and widths must mirror writeTo. Level travels as one byte, so only values
     * that fit a byte round-trip.
     */
    public final void readFrom(InputStream stream) {
        // Assigned directly rather than through setState, so loading never raises triggered
        // itself. That value comes only from the next read.
        state = StreamUtil.readShort(stream);
        triggered = StreamUtil.readBoolean(stream);
        level = StreamUtil.readByte(stream);
    }

    /**
     * Writes state as a short, triggered as a boolean and level as a byte, in the order readFrom
     * expects. The short cast keeps only the low 16 bits of state.
     */
    public final void writeTo(OutputStream stream) throws IOException {
        StreamUtil.writeShort(stream, (short) state);
        StreamUtil.writeBoolean(stream, triggered);
        StreamUtil.writeByte(stream, (byte) level);
    }

    /**
     * The first row with id 16 or 17 decides. Id 17 gives 40; id 16 gives value * 5 + 100, e.g. 4
     * gives 120. With neither id the result is 20.
     */
    public final int getRating(int lv) {
        for (int i = 0; i < effects.length; i++) {
            int id = effects[i][0];
            // computeValue runs for every visited row before the id test. Each row up to the
            // deciding one therefore needs three columns, even though the id-17 branch ignores the
            // value.
            int value = computeValue(i, lv);
            if (id == 17) {
                return 40;
            }
            if (id == 16) {
                return value * 5 + 100;
            }
        }
        return 20;
    }

    /**
     * Uses the first row whose id matches, and returns 0 when no row does.
     */
    public final int valueFor(int effectKind, int entry) {
        int t = -1;
        for (int i2 = 0; i2 < effects.length; i2++) {
            if (effects[i2][0] == effectKind) {
                t = i2;
                break;
            }
        }
        return (t != -1) ? Interpolator.interpolate(effects[t][1], effects[t][2], maxLevel, entry, 0) : 0;
    }

    /**
     * Moves to state 2, raising triggered unless the state already was 2, then sets shared game
     * flag 0xd2 if it is still clear. It needs game, which only the constructor sets.
     */
    public final void apply() {
        setState(2);
        if (!game.isFlagSet(0xd2)) {
            game.setFlag(0xd2);
        }
    }

    /**
     * The result is truncated to a multiple of 5, e.g. 37 gives 35 and -7 gives -5.
     */
    public final int getMaxValue() {
        int t = levelCurve[0];
        int u = levelCurve[1];

        // Level 1 maps to position 0, and level maxLevel maps to position maxLevel - 1, the end of
        // the span.
        int entry = level - 1;
        int x2 = maxLevel - 1;
        int rawMax = Interpolator.interpolate(t, u, x2, entry, -10);

        // Integer division truncates toward zero, so negative results move up toward 0 as well.
        return rawMax / 5 * 5;
    }
}
