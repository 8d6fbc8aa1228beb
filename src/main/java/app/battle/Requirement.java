/*
 * Holds one requirement parsed from a tab-separated line and checks it against the shared
 * RanchState. isReady passes the requirement rows to checkConditions and registers this index with
 * addEvent only when they pass. isDone reports true whenever the event with this index is not
 * pending.
 */
package app.battle;

import app.state.RanchState;
import kairo.android.util.StringUtil;

public final class Requirement extends Entity {
    public static String choices[];
    private static RanchState gameData = null;
    public String label;
    public int value;
    public int threshold;
    public int[][] requirements;
    public int[][] targets;

    public Requirement() {
    }

    public Requirement(String line) {
        if (gameData == null)
            gameData = RanchState.getInstance();
        String[] parts = StringUtil.split(line, "\t", true);
        int col = 0;
        index = Integer.parseInt(parts[col++]);
        label = parts[col++];
        value = Integer.parseInt(parts[col++]);
        threshold = Integer.parseInt(parts[col++]);
        requirements = parseMatrix(parts[col++]);
        targets = parseMatrix(parts[col++]);
    }

    // parses "a,b,c&d,e" into rows of ints
    public static int[][] parseMatrix(String s) {
        int result[][];
        if (s == null || s.length() == 0) {
            result = new int[0][];
        } else {
            // Rows are split on & and values on commas, so "1,2&3" gives {{1,2},{3}}, while null
            // or empty input gives zero rows rather than null.
            String parts[] = StringUtil.split(s, "&", true);
            result = new int[parts.length][];
            for (int i1 = 0; i1 < parts.length; i1++) {
                String items[] = StringUtil.split(parts[i1], ",", true);
                result[i1] = new int[items.length];
                for (int j = 0; j < items.length; j++)
                    result[i1][j] = Integer.parseInt(items[j]);

            }

        }
        return result;
    }

    @Override
    public final boolean isReady() {
        boolean ready = gameData.checkConditions(requirements);
        // The event is added only when the check passes, so a failed check adds nothing.
        if (ready)
            gameData.addEvent(index, null, null);
        return ready;
    }

    @Override
    public final boolean isDone() {
        return !gameData.isEventPending(index);
    }
}
