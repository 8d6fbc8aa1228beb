/*
 * Builds one race entry from a tab-separated data line and drives its run state through a fixed
 * cycle. reset sizes the months array and may start the entry, and isReady starts the race once
 * its unlock conditions pass. startNewRecord lays out the months and a fresh FrameList, and
 * buildSchedule draws entrants into a Frame and publishes counts to status slots. Every row-based
 * getter reads tables at currentIndex, so currentIndex must stay inside tables. save and load
 * mirror each other field by field, and the static gameData is shared by all instances for
 * courses, prizes, levels, stages and condition checks.
 */
package app.battle;

import app.frames.Frame;
import app.frames.FrameList;
import app.state.GeometryUtils;
import app.state.RanchState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

/**
 * One race entry parsed from a single tab-separated line, plus the per-run state that save and
 * load carry.
 */
public final class RaceProgram extends Entity {
    /**
     * Indexed by grade in startRace, so grade must stay within 0 to 8.
     */
    public static final String[] classNames = {
        "\u8349\u7af6\u99ac", "\u65b0\u99ac", "\u672a\u52dd\u5229", "500\u4e07", "1000\u4e07",
        "1600\u4e07", "G\u2162", "G\u2161", "G\u2160"
    };
    public static final int[] counts = {3, 4, 5, 6, 7};
    public static final String[] strengthLabels = {"\u306a\u3057", "\u5f31\u3044", "\u666e\u901a", "\u5f37\u3044"};
    /**
     * Stays null until the first RaceProgram is constructed, so any static use before then finds
     * null.
     */
    public static RanchState gameData = null;
    /**
     * Compared with the horse level in canRun and nextTimeFor, where 0 means open to every level.
     */
    public int grade;
    /**
     * A value of 1 makes speedFor read column 5 of a table row and moves the status slot from 19
     * to 20; every other value uses baseSpeed and slot 19.
     */
    public int mode;
    /**
     * setWaiting(true) copies waitHigh into waitTicks, and setWaiting(false) copies waitLow.
     */
    public int waitHigh;
    public int waitLow;
    public int[] frames;
    public int baseSpeed;
    public int rating;
    public String name;
    /**
     * isDone treats 0 as finished. Changes should go through setState so the 0-to-1 latch on
     * started is kept, and save writes this as a single byte.
     */
    public int state;
    public int waitTicks;
    public int order;
    /**
     * -1 means unrestricted. Any other value indexes horse.stagesWon in canRun and gameData.stages
     * in startRace, so it must be valid for both.
     */
    public int restrictIndex;
    public int stage;
    public int maxAge;
    public int minAge;
    /**
     * -1 disables the check; any other value indexes horse.raceWins in canRun.
     */
    public int requiredFlag;
    public String typeName;
    public String[] names;
    /**
     * Rows are selected by currentIndex. months and each new record get one entry per row, and the
     * shown code reads columns 0 to 7, 9, 10 and 12, so rows must be that wide when those getters
     * run.
     */
    public int[][] tables;
    public String[] labels;
    public String imagePath;
    public int tickCount;
    public int stepIndex;
    /**
     * One month index from 0 to 11 per tables row, filled by startNewRecord and saved without a
     * length.
     */
    public int[] months;
    public boolean started;
    /**
     * startNewRecord moves this into previousRecord before making a new one, and buildSchedule
     * appends its frame here.
     */
    public FrameList currentRecord;
    public FrameList previousRecord;
    /**
     * Set to -1 by reset and otherwise only carried through save and load here.
     */
    public int selectedIndex;
    /**
     * The row of tables, names, labels, values and plans that the per-row getters read; setWaiting
     * and startNewRecord rewind it to 0.
     */
    public int currentIndex;
    public int medalPrize;
    public int[][] paceTable;
    public int weight;
    public int[][] values;
    /**
     * Indexed by currentIndex in getPlans, so it needs an entry for each row in use.
     */
    public int[][][] plans;
    public int[] keys;
    public String[] tags;
    public String[] aliases;
    public int[][] rates;
    /**
     * slots, probabilities and conditionPlans share one index in pickEntrants, and the slot count
     * sets the size of its weight table.
     */
    public int[] slots;
    public String[] hints;
    public int[][] ranges;
    public int[] limits;
    public int[][] bonuses;
    public int[][][] bonusPlans;
    public int[] minimums;
    public int[] probabilities;
    public int[][][] conditionPlans;
    public String[] texts;
    public int extra;
    /**
     * isReady checks these through gameData.checkConditions, and passing them starts the race.
     */
    public int[][] unlockFlags;
    /**
     * Passed to gameData.applyEffects each time startRace runs.
     */
    public int[][] flagsAfter;
    public int[][] turnRules;
    public int[][] startRules;
    public int[][] endRules;
    // percentage applied to the speed for each level
    private static final int[] rateTable = {100, 40, 30, 20, 15, 14, 13, 12, 11, 10, 9, 8};
    private static final int[] stepTable = {13, 10, 8, 6, 5, 4, 3, 2, 1, 0};

    /**
     * Reads exactly 45 tab-separated columns in this fixed order. A short line throws
     * ArrayIndexOutOfBoundsException, and a non-numeric number column throws
     * NumberFormatException.
     */
    public RaceProgram(int index, String line) {
        // Shared by every instance and filled once, on the first construction.
        if (gameData == null)
            gameData = RanchState.getInstance();
        // index and flags are not declared in this class. index is later published to a status
        // slot by startNewRecord.
        this.index = index;
        // col moves forward by one per field, so the order of the statements below is the column
        // order, and moving one statement shifts every later column.
        String[] parts = StringUtil.split(line, "\t", true);
        int col = 0;
        this.name = parts[col++];
        this.mode = Integer.parseInt(parts[col++]);
        this.grade = Integer.parseInt(parts[col++]);
        this.rating = Integer.parseInt(parts[col++]);
        this.weight = Integer.parseInt(parts[col++]);
        this.frames = GeometryUtils.parseIntArray(parts[col++]);
        this.baseSpeed = Integer.parseInt(parts[col++]);
        this.medalPrize = Integer.parseInt(parts[col++]);
        this.paceTable = GeometryUtils.parseIntMatrix(parts[col++]);
        this.order = Integer.parseInt(parts[col++]);
        this.waitHigh = Integer.parseInt(parts[col++]);
        this.waitLow = Integer.parseInt(parts[col++]);
        this.restrictIndex = Integer.parseInt(parts[col++]);
        this.stage = Integer.parseInt(parts[col++]);
        this.minAge = Integer.parseInt(parts[col++]);
        this.maxAge = Integer.parseInt(parts[col++]);
        this.requiredFlag = Integer.parseInt(parts[col++]);
        this.typeName = parts[col++];
        // List columns separate their entries with '@'. An empty column gives a zero-length array,
        // which the defaults below replace.
        this.names = StringUtil.split(parts[col++], "@", true);
        this.tables = GeometryUtils.parseIntMatrix(parts[col++]);
        this.labels = StringUtil.split(parts[col++], "@", true);
        this.values = GeometryUtils.parseIntMatrix(parts[col++]);
        this.plans = GeometryUtils.parseIntCube(parts[col++]);
        this.keys = GeometryUtils.parseIntArray(parts[col++]);
        this.tags = StringUtil.split(parts[col++], "@", true);
        this.aliases = StringUtil.split(parts[col++], "@", true);
        this.rates = GeometryUtils.parseIntMatrix(parts[col++]);
        this.slots = GeometryUtils.parseIntArray(parts[col++]);
        this.hints = StringUtil.split(parts[col++], "@", true);
        this.ranges = GeometryUtils.parseIntMatrix(parts[col++]);
        this.limits = GeometryUtils.parseIntArray(parts[col++]);
        this.bonuses = GeometryUtils.parseIntMatrix(parts[col++]);
        this.bonusPlans = GeometryUtils.parseIntCube(parts[col++]);
        this.minimums = GeometryUtils.parseIntArray(parts[col++]);
        this.probabilities = GeometryUtils.parseIntArray(parts[col++]);
        this.conditionPlans = GeometryUtils.parseIntCube(parts[col++]);
        this.texts = StringUtil.split(parts[col++], "@", true);
        this.extra = Integer.parseInt(parts[col++]);
        // The condition and effect columns go through Requirement.parseMatrix rather than
        // GeometryUtils, so they follow that parser's format.
        this.unlockFlags = Requirement.parseMatrix(parts[col++]);
        this.flagsAfter = Requirement.parseMatrix(parts[col++]);
        this.turnRules = Requirement.parseMatrix(parts[col++]);
        this.startRules = Requirement.parseMatrix(parts[col++]);
        this.endRules = Requirement.parseMatrix(parts[col++]);
        this.imagePath = parts[col++];
        // The last column is read into flags, which hasFlag checks in reset and nextTimeFor.
        this.flags = Integer.parseInt(parts[col++]);
        // empty columns get a single placeholder entry
        if (this.names.length == 0)
            this.names = (new String[] {""});
        if (this.labels.length == 0)
            this.labels = (new String[] {""});
        // A single empty plan lets getPlans at row 0 return an empty array instead of throwing.
        if (this.plans.length == 0)
            this.plans = (new int[1][0][0]);
        if (this.keys.length == 0)
            this.keys = (new int[] {-1});
        if (this.tags.length == 0)
            this.tags = (new String[] {""});
        if (this.aliases.length == 0)
            this.aliases = (new String[] {""});
        // pickEntrants indexes slots, conditionPlans and probabilities with the same index, so the
        // three columns must have equal lengths. When all three are empty, each default has one
        // entry, which keeps them aligned.
        if (this.slots.length == 0)
            this.slots = (new int[] {-1});
        if (this.hints.length == 0)
            this.hints = (new String[] {""});
        if (this.texts.length == 0)
            this.texts = (new String[] {""});
        // The default is one row of ten zeros, so code reading up to column 9 of row 0 finds
        // zeros.
        if (this.ranges.length == 0)
            this.ranges = (new int[1][10]);
        if (this.limits.length == 0)
            this.limits = (new int[] {-1});
        // Like ranges, the default is a single row of ten zeros.
        if (this.bonuses.length == 0)
            this.bonuses = (new int[1][10]);
        if (this.bonusPlans.length == 0)
            this.bonusPlans = (new int[1][0][0]);
        if (this.minimums.length == 0)
            this.minimums = (new int[] {-1});
        // A default of 100 means the single default slot is picked outright whenever its
        // conditions pass.
        if (this.probabilities.length == 0)
            this.probabilities = (new int[] {100});
        if (this.conditionPlans.length == 0)
            this.conditionPlans = (new int[1][0][0]);
        // Blank names fall back to this entry's own name. This runs after the defaults above, so
        // an empty names column ends up as {name}.
        for (int i1 = 0; i1 < this.names.length; i1++)
            if (this.names[i1].length() == 0)
                this.names[i1] = this.name;
    }

    /**
     * In mode 1 the speed comes from column 5 of the given table row instead of baseSpeed.
     * Negative values become 0. level must be 0 to 11 to index rateTable.
     */
    public final int speedFor(int row, int level) {
        int speed = baseSpeed;
        // In mode 1, row must be a valid table row with at least six columns.
        if (mode == 1)
            speed = tables[row][5];
        if (speed < 0)
            speed = 0;
        // Scales by a percentage, then truncates to a multiple of 10. For example, 1234 at level 1
        // (40%) gives 49360 / 100 = 493, then 49 * 10 = 490. speed * rate must fit in an int.
        speed = speed * rateTable[level] / 100 / 10 * 10;
        return speed;
    }

    /**
     * Sizes months to the number of table rows. started ends true only when flag 1 moves the state
     * from 0 to 1.
     */
    public final void reset() {
        // state is zeroed directly, so setState(0) does not latch. The following setState(1) then
        // sees state 0 and sets started.
        state = 0;
        started = false;
        waitTicks = 0;
        currentIndex = 0;
        selectedIndex = -1;
        tickCount = 0;
        stepIndex = 0;
        // A fresh zeroed array sized to the current tables; save needs it to exist.
        months = new int[tables.length];
        currentRecord = null;
        previousRecord = null;
        setState(0);
        if (hasFlag(1))
            setState(1);
    }

    /**
     * started latches only on the 0-to-1 transition. Nothing here clears it; only reset and load
     * set it back.
     */
    public final void setState(int newState) {
        if (state == 0 && newState == 1)
            started = true;
        state = newState;
    }

    /**
     * Also rewinds to the first row and writes -1 into the status slot that startNewRecord fills
     * with this index: slot 20 in mode 1, slot 19 otherwise.
     */
    public final void setWaiting(boolean waiting) {
        // Only the wait length depends on the argument; the row rewind and the status reset always
        // happen.
        if (waiting)
            waitTicks = waitHigh;
        else
            waitTicks = waitLow;
        currentIndex = 0;
        if (mode == 1)
            RanchState.getInstance().status.values[20] = -1;
        else
            RanchState.getInstance().status.values[19] = -1;
    }

    /**
     * Must read fields in exactly the order save writes them. The months count comes from
     * tables.length, not from the stream, so the table data must match what was loaded when the
     * save was made.
     */
    public final void load(InputStream in) {
        // The read order is one byte, one boolean, five ints, the months, then two records that
        // are each preceded by a boolean marker.
        state = StreamUtil.readByte(in);
        started = StreamUtil.readBoolean(in);
        waitTicks = StreamUtil.readInt(in);
        currentIndex = StreamUtil.readInt(in);
        selectedIndex = StreamUtil.readInt(in);
        tickCount = StreamUtil.readInt(in);
        stepIndex = StreamUtil.readInt(in);
        // Because save writes no count, the number of month ints read must equal tables.length, or
        // every later field is misread.
        months = new int[tables.length];
        for (int i1 = 0; i1 < months.length; i1++)
            months[i1] = StreamUtil.readInt(in);
        // A false marker means no record was saved, and the field is left null.
        currentRecord = null;
        previousRecord = null;
        if (StreamUtil.readBoolean(in)) {
            currentRecord = new FrameList();
            currentRecord.readFrom(in);
        }
        if (StreamUtil.readBoolean(in)) {
            previousRecord = new FrameList();
            previousRecord.readFrom(in);
        }
    }

    /**
     * state is written as one byte, so it must fit in a byte. months must already exist, from
     * reset or load, or this throws.
     */
    public final void save(OutputStream out) throws IOException {
        // A state outside the byte range is truncated here and loads back as a different value.
        StreamUtil.writeByte(out, (byte)state);
        StreamUtil.writeBoolean(out, started);
        StreamUtil.writeInt(out, waitTicks);
        StreamUtil.writeInt(out, currentIndex);
        StreamUtil.writeInt(out, selectedIndex);
        StreamUtil.writeInt(out, tickCount);
        StreamUtil.writeInt(out, stepIndex);
        // Writes months.length ints with no count, which is why load sizes months from tables.
        for (int i1 = 0; i1 < months.length; i1++)
            StreamUtil.writeInt(out, months[i1]);
        StreamUtil.writeBoolean(out, currentRecord != null);
        if (currentRecord != null)
            currentRecord.writeTo(out);
        StreamUtil.writeBoolean(out, previousRecord != null);
        if (previousRecord != null)
            previousRecord.writeTo(out);
    }

    /**
     * All gates must pass. The horse must not be a foal; its age must lie within minAge..maxAge,
     * where -1 disables a bound; raceWins[requiredFlag] must be set; stagesWon[restrictIndex]
     * must be clear. Grade 0 is open to all, grade 1 needs level exactly 1, and higher grades
     * need level of at least grade.
     */
    public final boolean canRun(Racehorse horse) {
        boolean able = false;
        // For example, with minAge 2 and maxAge -1, a horse aged 3 passes the age gates and one
        // aged 1 fails them.
        if (!horse.isFoal && (minAge == -1 || horse.age >= minAge) && (maxAge == -1 || maxAge >= horse.age) && (requiredFlag == -1 || horse.raceWins[requiredFlag] != 0) && (restrictIndex == -1 || !horse.stagesWon[restrictIndex])) {
            if (grade == 0)
                able = true;
            else
            if (grade == 1)
            {
                // Grade 1 rejects every level except exactly 1, higher levels included.
                if (horse.level == grade)
                    able = true;
            } else
            if (horse.level >= grade)
                able = true;
        }
        return able;
    }

    /** The fixed month of row 0, 1..12 (-1 none). */
    public final int getFixedMonth() {
        return tables[0][2];
    }

    public final int getTableValue(int column) {
        // currentIndex must be a valid row and column must lie inside that row, or this throws.
        return tables[currentIndex][column];
    }

    // Column 6 of the current row: 0 turf, 1 dirt.
    public final int surface() {
        return getTableValue(6);
    }

    // Column 7 of the current row: 0 good, 1 and 2 heavier going.
    public final int trackCondition() {
        return getTableValue(7);
    }

    /**
     * Returns -1 when nothing is required: for grade 0, or when level exceeds grade. Otherwise the
     * value is returned only if level is below it.
     */
    public final int nextTimeFor(int row, int level) {
        int required = -1;
        if (grade == 0)
            required = -1;
        else
        if (grade >= level) {
            int minLevel = -1;
            // Grade 1 gives 3 on row 0 and 2 on other rows. Higher grades give grade + 1 on row 0
            // and -1 elsewhere. Flag 4 adds one on row 0, and the result is capped at 8. For
            // example, grade 3, row 0, flag 4 gives 5, so level 2 returns 5.
            if (grade == 1) {
                if (row == 0)
                    minLevel = 3;
                else
                    minLevel = 2;
                if (row == 0 && hasFlag(4))
                    minLevel++;
            } else {
                if (row == 0)
                    minLevel = grade + 1;
                else
                    minLevel = -1;
                if (row == 0 && hasFlag(4))
                    minLevel++;
            }
            if (minLevel != -1)
                minLevel = RanchState.min(minLevel, 8);
            // When minLevel is -1, any level of -1 or more leaves the result at -1.
            if (level < minLevel)
                required = minLevel;
        }
        return required;
    }

    public final int[] currentRow() {
        return tables[currentIndex];
    }

    /**
     * Column 0 of the current row indexes gameData.courses.
     */
    public final Course getTemplate() {
        // Column 0 must be a valid index into gameData.courses.
        return gameData.courses[tables[currentIndex][0]];
    }

    /**
     * Not a pure query: passing the unlock conditions starts the race immediately.
     */
    @Override
    public final boolean isReady() {
        // Each call that passes fires startRace again, so callers that poll this repeat the start
        // effects.
        boolean open = gameData.checkConditions(unlockFlags);
        if (open)
            startRace();
        return open;
    }

    /**
     * Done whenever the state has returned to 0.
     */
    @Override
    public final boolean isDone() {
        // reset can leave state at 1 through flag 1, so a freshly reset entry is not necessarily
        // done.
        return state == 0;
    }

    public final String getLabels() {
        // These four getters index their column at currentIndex, so each column needs more entries
        // than currentIndex.
        return labels[currentIndex];
    }

    public final int[] getCounts() {
        return values[currentIndex];
    }

    public final String getNames() {
        return names[currentIndex];
    }

    public final int[][] getPlans() {
        return plans[currentIndex];
    }

    /**
     * row[3] picks the prize column and row[4] the rival count. Outside the guarded range the
     * income is 0. The guard checks prizeSteps, so prizeTable needs at least as many rows.
     */
    public final int computeIncome() {
        int total = 0;
        int[] row = currentRow();
        // The course's code, not its index in courses, selects the prize row.
        int courseNo = gameData.courses[row[0]].code;
        int winIndex = row[3];
        int rivals = row[4];
        // winIndex is checked against the prize row's length, but rivals is not bounded here.
        if (courseNo < gameData.prizeSteps.length && winIndex < gameData.prizeTable[courseNo].length) {
            // Truncates to whole thousands, then multiplies by 200. For example, prize 5500, 3
            // rivals and step 250 give 6000 / 1000 * 200 = 1200.
            total = (gameData.prizeTable[courseNo][winIndex] + (rivals - 1) * gameData.prizeSteps[courseNo]) / 1000 * 200;
        }
        return total;
    }

    /**
     * Same rounding as speedFor at level 0, but it ignores mode and does not clamp negatives. 1234
     * becomes 1230, and -15 becomes -10.
     */
    public final int getBaseSpeed() {
        return baseSpeed * rateTable[0] / 100 / 10 * 10;
    }

    public final int getRating() {
        return rating;
    }

    /**
     * tables must have at least one row, because months[0] is written.
     */
    public final void startNewRecord() {
        // The status slots are reached through getInstance, not through the static gameData.
        RanchState math = RanchState.getInstance();
        waitTicks = 0;
        currentIndex = 0;
        // nextMonth may advance the calendar, so call this once per new record.
        months[0] = nextMonth();
        // Following months run consecutively and wrap. A start of 10 gives 10, 11, 0, 1.
        for (int i1 = 1; i1 < months.length; i1++)
            months[i1] = (months[i1 - 1] + 1) % 12;

        // Keeps the last record as previous and starts a new one with an empty Frame per table
        // row.
        previousRecord = currentRecord;
        currentRecord = new FrameList();
        // The record is pre-sized with one empty Frame per table row before buildSchedule appends
        // its frame.
        currentRecord.frames = new Frame[tables.length];
        for (int i1 = 0; i1 < currentRecord.frames.length; i1++)
            currentRecord.frames[i1] = new Frame();

        // Publishes this entry's index in the same slot that setWaiting clears to -1.
        if (mode == 1)
            math.status.values[20] = index;
        else
            math.status.values[19] = index;
    }

    /**
     * currentRecord must exist, so startNewRecord has to run first.
     */
    public final void buildSchedule() {
        RanchState math = RanchState.getInstance();
        getTemplate();
        Frame frame = new Frame();
        // Each entrant is a slot index from pickEntrants. Its length, which can fall short of the
        // column 12 target, becomes the cell count.
        int entrants[] = pickEntrants();
        // Each cell holds an entrant slot followed by two columns starting at 0.
        frame.cells = new int[entrants.length][3];
        for (int i1 = 0; i1 < frame.cells.length; i1++) {
            frame.cells[i1][0] = entrants[i1];
            frame.cells[i1][1] = 0;
            frame.cells[i1][2] = 0;
        }

        // bubble sort by the third column
        for (int i1 = 0; i1 < frame.cells.length - 1; i1++) {
            // Swaps only on a strictly greater key, so equal keys keep draw order.
            for (int i2 = frame.cells.length - 1; i2 > i1; i2--) {
                int temp[] = frame.cells[i2 - 1];
                int next[] = frame.cells[i2];
                if (temp[2] > next[2]) {
                    frame.cells[i2] = temp;
                    frame.cells[i2 - 1] = next;
                }
            }

        }

        int target = 0;
        // The frame is added after sorting, so the record holds the sorted order.
        currentRecord.addFrame(frame);
        // Target is column 0 of the first entryTable row not equal to -1. It stays 0 if there is
        // none.
        for (int i1 = 0; i1 < gameData.entryTable.length; i1++)
            if (gameData.entryTable[i1][0] != -1) {
                target = gameData.entryTable[i1][0];
                break;
            }

        // Status slot 18 gets the entrant count, 61 the target, and 48 is reset to 0.
        math.status.values[18] = frame.cells.length;
        math.status.values[61] = target;
        math.status.values[48] = 0;
    }

    public final void startRace() {
        // Set the state first so started latches before effects run.
        setState(1);
        // The entry name is passed with flagsAfter, and the effects run on every start.
        gameData.applyEffects(flagsAfter, true, name, null, 0);
        if (restrictIndex == -1) {
            // The news text is the name and the class label joined by a tab.
            gameData.setFlag(230, name + "\t" + classNames[grade]);
        } else
        {
            // restrictIndex indexes gameData.stages here, as it indexes horse.stagesWon in canRun.
            Stage stage1 = gameData.stages[restrictIndex];
            // Completes the stage only while its progress is 0, so a repeat run does not complete
            // it again.
            if (stage1.progress == 0)
                stage1.complete();
        }
    }

    /**
     * Returns slot indices. Slots whose conditions pass are taken outright at odds of 100 or more;
     * otherwise their odds become draw weights.
     */
    public final int[] pickEntrants() {
        Vector picks = new Vector();
        // Column 0 holds the slot index. Column 1 holds its draw weight, which stays 0 when the
        // conditions fail or the slot was taken outright.
        int heats[][] = new int[slots.length][2];
        for (int i1 = 0; i1 < slots.length; i1++) {
            // Set before each check so the conditions can refer to this race.
            gameData.selectedRace = this;
            heats[i1][0] = i1;
            heats[i1][1] = 0;
            if (gameData.checkConditions(conditionPlans[i1])) {
                int odds = probabilities[i1];
                // For example, odds of 100 add the slot before any draw, while odds of 40 make it
                // a candidate of weight 40.
                if (odds >= 100)
                    picks.addElement(new Integer(i1));
                else
                    heats[i1][1] = odds;
            }
        }

        // weighted random draw until the entry count is reached
        for (int target = getTableValue(12); picks.size() < target;) {
            int total = 0;
            for (int i2 = 0; i2 < heats.length; i2++)
                total += heats[i2][1];

            // Stops short of the target once every weight is used, so fewer entrants than the
            // target can be returned.
            if (total <= 0)
                break;
            // For weights 30, 0, 70, a draw of 50 passes the running sums 30 and 30 and lands
            // under 100, picking slot 2.
            int odds = GeometryUtils.randomInt(total);
            int sum = 0;
            for (int i2 = 0; i2 < heats.length; i2++) {
                sum += heats[i2][1];
                if (odds < sum) {
                    picks.addElement(new Integer(i2));
                    // Zeroing the weight makes the draw without replacement.
                    heats[i2][1] = 0;
                    break;
                }
            }

        }

        // Outright picks come first in slot order, followed by drawn slots in draw order.
        return GeometryUtils.toIntArray(picks);
    }

    public final int getOrder() {
        return order;
    }

    /**
     * Column 9 overrides when set. Otherwise levelTable at the row given by column 1 supplies it,
     * and when both are -1 it is 1.
     */
    public final int getRequiredLevel() {
        // For example, with column 9 at -1 and column 1 at 3, the result is levelTable[3].options.
        int value = getTableValue(9);
        if (value == -1) {
            int row = getTableValue(1);
            if (row != -1)
                value = gameData.levelTable[row].options;
            else
                value = 1;
        }
        return value;
    }

    /**
     * Column 9 decides the source here too. When it is set, column 10 is used; otherwise
     * levelTable's rate is used, and the default is 1.
     */
    public final int getDifficulty() {
        int value = 1;
        // When column 9 is set, its own value is ignored here and column 10 is returned, even if
        // that is -1.
        if (getTableValue(9) != -1) {
            value = getTableValue(10);
        } else {
            int row = getTableValue(1);
            if (row != -1)
                value = gameData.levelTable[row].rate;
        }
        return value;
    }

    /**
     * A fixed month in column 2 of the first row is 1-based, so 4 gives 3.
     */
    public final int nextMonth() {
        int month = 0;
        // A set fixed month skips the calendar update, so repeated records fall in the same month.
        if (tables[0][2] != -1) {
            month = tables[0][2] - 1;
        } else {
            // The current month is read before updateCalendar, and the next one is returned, so 11
            // gives 0. Only this branch advances the calendar.
            int currentMonth = gameData.status.values[1];
            // updateCalendar runs after the current month is read, so the returned month does not
            // depend on what the update writes.
            gameData.updateCalendar();
            month = (currentMonth + 1) % 12;
        }
        return month;
    }
}
