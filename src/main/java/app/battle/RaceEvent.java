/*
 * Builds one race event from a tab-separated data line, reading eight columns in a fixed order
 * into its fields. The rule matrix is parsed with Requirement.parseMatrix. When the event has
 * options, extra rule rows are placed in front of the parsed rules. An empty option list is stored
 * as null.
 */
package app.battle;

import app.state.GeometryUtils;
import app.state.RanchState;
import kairo.android.util.StringUtil;

public final class RaceEvent extends Entity {
    private static RanchState data;
    public int fired;
    public int jockeyIndex;
    public int threshold;
    public int prizeMoney;
    public int goalNumber;
    public int[][] gateSteps;
    public int[][] rules;
    public String[] options;

    public RaceEvent(int index, String line) {
        this.index = index;
        // The RanchState instance is fetched once and then shared by every instance through the
        // static field.
        if (data == null)
            data = RanchState.getInstance();
        String[] parts = StringUtil.split(line, "\t", true);
        // col advances after each read, so the order of these reads must match the column layout
        // of the data line.
        int col = 0;
        this.jockeyIndex = Integer.parseInt(parts[col++]);
        this.threshold = Integer.parseInt(parts[col++]);
        this.prizeMoney = Integer.parseInt(parts[col++]);
        this.goalNumber = Integer.parseInt(parts[col++]);
        this.gateSteps = GeometryUtils.parseIntMatrix(parts[col++]);
        this.rules = Requirement.parseMatrix(parts[col++]);
        this.options = StringUtil.split(parts[col++], "|", true);
        this.flags = Integer.parseInt(parts[col++]);
        // events with options get extra leading rules; rule 28 is added only if missing
        if (this.options.length > 0) {
            boolean hasRule28 = false;
            for (int i1 = 0; i1 < this.rules.length; i1++)
                if (this.rules[i1][0] == 28)
                    hasRule28 = true;

            // rulesIndex is both the number of prepended rows and the index where the parsed rules
            // start; with three rules and no 28 row, merged has five rows and the originals land
            // at indexes 2 to 4.
            int rulesIndex = !hasRule28 ? 2 : 1;
            int[][] merged = new int[this.rules.length + rulesIndex][];
            merged[0] = new int[] {5, 0x32};
            if (!hasRule28)
                merged[1] = new int[] {28};
            System.arraycopy(this.rules, 0, merged, rulesIndex, this.rules.length);
            this.rules = merged;
        }
        if (this.options.length == 0)
            this.options = null;
    }
}
