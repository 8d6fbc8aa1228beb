/*
 * Builds one factor record from a tab-separated row and keeps two pieces of per-record state,
 * state and triggered, that can be saved and loaded. Static helpers turn a factor type 0..10 and a
 * level into a scaled number and fill the matching factorTexts template with it. reset and
 * activate change state only through updateState, which records each entry into state 1 in the
 * shared catalog. The shared game reference is fetched by the first constructor call, so a Factor
 * must be constructed before any state change.
 */
package app.battle;

import app.game.BaseScreen;
import app.game.Choice;
import app.state.GeometryUtils;
import app.state.RanchState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;
import kairo.android.util.TextConverter;

public final class Factor extends Entity {
    /**
     * Shared by every Factor and set once by the first constructor; updateState reads it.
     */
    private static RanchState game;

    public String name;

    public String label;

    public int rank;

    public String[][] labels;

    public int[][] bonuses;

    public int[][] growth;

    /** The same tables under their other names (set with them): growth, bonuses. */
    public int[][] skills, penalties;

    public int[] levelCurve;

    public int limit;

    public int maxStat;

    public String description;

    public int state;

    public boolean triggered;

    /**
     * Eleven one-element rows, the same count as factorTexts rows.
     */
    public static final int[][] typeCodes = {
            {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {13}, {14}, {15}
    };

    /**
     * Rows are indexed by factorType 0..10, matching scaledValue. The columns are name, short template,
     * long template and short name.
     */
    public static final String[][] factorTexts = {
            {"ｽﾀﾐﾅ因子", "上限 <co=0,0,255>+<0></co>", "ｽﾀﾐﾅ上限<co=0,0,255>+<0></co>", "ｽﾀﾐﾅ"},
            {"速度因子", "上限 <co=0,0,255>+<0></co>", "速度上限<co=0,0,255>+<0></co>", "速度"},
            {"器用因子", "上限 <co=0,0,255>+<0></co>", "器用上限<co=0,0,255>+<0></co>", "器用"},
            {"瞬発因子", "上限 <co=0,0,255>+<0></co>", "瞬発上限<co=0,0,255>+<0></co>", "瞬発"},
            {"根性因子", "能力 <co=0,0,255>+<0></co>", "根性能力<co=0,0,255>+<0></co>", "根性"},
            {"ｹﾞｰﾄ因子", "能力 <co=0,0,255>+<0></co>", "ｹﾞｰﾄ能力<co=0,0,255>+<0></co>", "ｹﾞｰﾄ"},
            {"賢さ因子", "能力 <co=0,0,255>+<0></co>", "賢さ能力<co=0,0,255>+<0></co>", "賢さ"},
            {"丈夫因子", "能力 <co=0,0,255>+<0></co>", "丈夫能力<co=0,0,255>+<0></co>", "丈夫"},
            {" 芝 因子", "適正 <co=0,0,255>+<0></co>", " 芝 適正<co=0,0,255>+<0></co>", " 芝 "},
            {"ﾀﾞｰﾄ因子", "適正 <co=0,0,255>+<0></co>", "ﾀﾞｰﾄ適正<co=0,0,255>+<0></co>", "ﾀﾞｰﾄ"},
            {"記憶因子", "拡張 <co=0,0,255>+<0></co>", "記憶拡張<co=0,0,255>+<0></co>", "記憶"}
    };

    public Factor(int rowIndex, String rowText) {
        index = rowIndex;

        if (game == null) {
            game = RanchState.getInstance();
        }

        // The row needs at least 11 fields (0..10), and fields 2, 7, 8 and 10 must parse as ints,
        // or construction throws.
        String[] rowFields = StringUtil.split(rowText, "\t", true);
        name = rowFields[0];
        label = rowFields[1];
        rank = Integer.parseInt(rowFields[2]);

        // For example, "a,b&c" gives labels {{"a","b"},{"c"}}.
        String[] labelRows = StringUtil.split(rowFields[3], "&", true);
        labels = new String[labelRows.length][];
        for (int i = 0; i < labelRows.length; i++) {
            labels[i] = StringUtil.split(labelRows[i], ",", true);
        }

        growth = GeometryUtils.parseIntMatrix(rowFields[4]);
        bonuses = GeometryUtils.parseIntMatrix(rowFields[5]);
        // These are the same arrays, not copies, so a change made through one name shows through
        // the other.
        skills = growth; penalties = bonuses;
        levelCurve = GeometryUtils.parseIntArray(rowFields[6]);
        limit = Integer.parseInt(rowFields[7]);
        maxStat = Integer.parseInt(rowFields[8]);
        description = rowFields[9];
        // Bit 1 of these flags makes reset put the record into state 1.
        flags = Integer.parseInt(rowFields[10]);

    }


    /**
     * factorType 0..3 add 50 per level from 50, so lv 3 gives 150. 4..7 add 20 per level from 20, so lv
     * 3 gives 60. 8..9 add 2 per level from 3, so lv 3 gives 7. Any other id returns lv unchanged.
     */
    public static final int scaledValue(int factorType, int lv) {
        // Subtracting 1 makes level 1 give each group's base value, and level 0 gives base minus
        // one step, e.g. type 0 at lv 0 gives 0.
        int ret = lv - 1;
        switch (factorType) {

            case 0:
            case 1:
            case 2:
            case 3:
                ret = 50 + ret * 50;
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                ret = 20 + ret * 20;
                break;

            case 8:
            case 9:
                ret = 3 + ret * 2;
                break;

            // Same result as default, e.g. lv 4 gives 4.
            case 10:
                ret = lv;
                break;

            default:
                ret = lv;
                break;
        }
        return ret;
    }

    public static final String getLabel(int i1) {
        // -1 matches no suffix branch in formatLabel, so only the converted name is returned.
        return formatLabel(i1, -1);
    }

    /**
     * i1 must be 0..10 to index factorTexts; i2 of 2 or 3 adds a suffix, and any other value
     * returns the name alone.
     */
    public static final String formatLabel(int i1, int i2) {
        String t = TextConverter.convert(factorTexts[i1][0]);
        if (i2 == 1) {
            t = "" + t;
        } else if (i2 == 2) {
            t += TextConverter.convert(":強");
        } else if (i2 == 3) {
            t += TextConverter.convert(":極");
        }
        return t;
    }

    /**
     * triggered is set only on a 0 to 1 move. Every entry into state 1 marks this index in catalog
     * row 1; Jockey uses row 0.
     */
    private void updateState(int n) {

        if (state == 0 && n == 1)
            triggered = true;

        this.state = n;

        if (state == 1) {
            game.catalog.entries[1][index] = 1;
        }
    }

    public static final String formatShort(int factorType, int lv) {
        int entry = scaledValue(factorType, lv);
        // For example, type 4 at lv 2 scales to 40, which is passed as the value for the
        // template's <0> slot.
        return BaseScreen.formatTextWith(factorTexts[factorType][1], String.valueOf(entry));
    }

    public static final String formatLong(int factorType, int lv) {
        int entry = scaledValue(factorType, lv);
        return BaseScreen.formatTextWith(factorTexts[factorType][2], String.valueOf(entry));
    }

    public final void reset() {

        // With flag 1 set, the later move from 0 to 1 sets triggered back to true, so only
        // unflagged records end reset with it false.
        triggered = false;
        updateState(0);
        if (hasFlag(1)) {
            updateState(1);
        }
    }

    public final void readFrom(InputStream stream) {
        // Reads must follow writeTo's order, short then boolean; this bypasses updateState, so the
        // catalog is not marked.
        state = StreamUtil.readShort(stream);
        triggered = StreamUtil.readBoolean(stream);
    }

    public final void writeTo(OutputStream stream) throws IOException {
        StreamUtil.writeShort(stream, (short) state);
        StreamUtil.writeBoolean(stream, triggered);
    }

    public final Choice activate() {
        // Sets triggered only when coming from state 0, but marks the catalog on every call.
        updateState(1);

        return null;
    }
}
