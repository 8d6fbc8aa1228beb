/*
 * Models one ranch horse: its look as part ids, its pedigree, sixteen stats with per-stat limits,
 * its race record and its breeding links, all looked up through the shared RanchState in util. A
 * horse comes from a tab-separated data line, a copy of another horse, or createFoal. setup then
 * merges factor skills and subtracts factor penalties, and setState moves it through states 0..4,
 * with state 2 creating the race arrays. effectiveStat adds ability bonuses from bonusRows to the
 * raw stats, and style, aptitude, success rates, item effects and race comments all build on it.
 * read and write share one field order whose optional blocks depend on state and isFoal.
 */
package app.battle;

import app.game.BaseScreen;
import app.game.Choice;
import app.state.GeometryUtils;
import app.state.RanchState;
import game.Unit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * index, flags and hasFlag are inherited from Entity. Static tables are indexed by stat id 0..15,
 * the same ids that stats, statLimits and foalBaseStats use.
 */
public final class Racehorse extends Entity
{
    public static boolean globalFlag;
    public static int counter;
    /**
     * The RanchState every instance method goes through. Only the string constructor assigns it,
     * so it must be set before any horse runs resetState, read, setup or the stat helpers.
     */
    private static RanchState util;
    /**
     * Both name arrays hold 16 entries, one per stat id, aligned with statTable rows.
     */
    public static final String[] nameJpLong = new String[] { "\u6c17\u529b", "\u75b2\u52b4\u5ea6", "\uff7d\uff80\uff90\uff85", "\u901f\u5ea6", "\u5668\u7528", "\u77ac\u767a", "\u6839\u6027", "\uff79\uff9e\uff70\uff84", "\u8ce2\u3055", "\u4e08\u592b", "\u8abf\u5b50", "\uff83\uff9d\uff7c\uff6e\uff9d", "\u8ca0\u50b7", "\u829d", "\uff80\uff9e\uff70\uff84", "\u8a18\u61b6" };
    /**
     * Differs from nameJpLong only at stat 1, where this entry is one character shorter.
     */
    public static final String[] nameJpShort = new String[] { "\u6c17\u529b", "\u75b2\u52b4", "\uff7d\uff80\uff90\uff85", "\u901f\u5ea6", "\u5668\u7528", "\u77ac\u767a", "\u6839\u6027", "\uff79\uff9e\uff70\uff84", "\u8ce2\u3055", "\u4e08\u592b", "\u8abf\u5b50", "\uff83\uff9d\uff7c\uff6e\uff9d", "\u8ca0\u50b7", "\u829d", "\uff80\uff9e\uff70\uff84", "\u8a18\u61b6" };
    /**
     * The rows are indexed by stat id 0..15. Column 5 is the maximum that statLimit() and the
     * clamps fall back to. Column 1 selects whether penalties lower the limit (1) or the stat
     * itself, and also selects the 400 divisor in statRank. Column 0 flips the sign in
     * itemEffectLevel.
     */
    public static final int[][] statTable = { { 0, 0, 0, 0, 0, 100 }, { 1, 0, 0, 0, 1, 100 }, { 0, 1, 0, 0, 0, 999 }, { 0, 1, 0, 0, 0, 999 }, { 0, 1, 0, 0, 0, 999 }, { 0, 1, 0, 0, 0, 999 }, { 0, 0, 0, 1, 0, 300 }, { 0, 0, 0, 1, 0, 300 }, { 0, 0, 0, 1, 0, 300 }, { 0, 0, 0, 1, 0, 300 }, { 0, 0, 0, 0, 0, 100 }, { 0, 0, 0, 0, 0, 100 }, { 1, 0, 0, 0, 1, 100 }, { 0, 0, 1, 0, 0, 130 }, { 0, 0, 1, 0, 0, 130 }, { 0, 0, 0, 0, 0, 9 } };
    /**
     * The four stats that raceComment averages and ranks. createFoal seeds the same ids from the
     * mother's values, and their statTable column 1 is 1.
     */
    public static final int[] trainingStatIds = new int[] { 2, 3, 4, 5 };
    /**
     * Stats 6..9 have statTable column 3 set and a maximum of 300. createFoal seeds them from the
     * mother with the same formula as stats 2..5.
     */
    public static final int[] fatigueStatIds = new int[] { 6, 7, 8, 9 };
    public static final int[] comboStatIds = new int[] { 2, 3, 4, 5 };
    /**
     * Joins the 6..9 group with stats 13 and 14, the two stats that surfaceAptitude reads as 13 +
     * surface.
     */
    public static final int[] allStatIds = new int[] { 6, 7, 8, 9, 13, 14 };
    /**
     * Stats 13 and 14 both start at 100 in createFoal, which surfaceAptitude treats as a deviation
     * of 0.
     */
    public static final int[] foalStatIds = new int[] { 13, 14 };
    public static final int[] stageIds = new int[] { 1, 2, 3, 4, 5 };
    // How many mane types and pattern offsets the part data has (RankForm draws a display horse).
    public static final int MANE_TYPE_COUNT = 3;
    public static final int PATTERN_OFFSET_COUNT = 6;
    /**
     * Indexed by condition 0..3, the range that nextCondition and setCondition work in.
     */
    public static final String[] outcomeNames = new String[] { "\u5065\u5eb7", "\u6d88\u8017", "\u9aa8\u6298", "\u6b7b\u4ea1" };
    /**
     * Column 1 is the value setCondition writes into stat 12 and its limit for conditions 1 and 2.
     */
    public static final int[][] outcomeRates = new int[][] { { 100, 0 }, { 80, 60 }, { 70, 120 }, { 0, 990 } };
    public static final int[][] slotPairs = new int[][] { { 4, 5 }, { 2, 3 }, { 0, 1 } };
    public static final String[] sexNames = new String[] { "\u7261", "\u725d" };
    /**
     * Six coats, indexed by coat 0..5. updatePartIds maps the same range to parts 210..215 for
     * kind 1, and pickFoalName adds one prefix per coat.
     */
    public static final String[] coatNames = new String[] { "\u9e7f\u6bdb", "\u6817\u6bdb", "\u9ed2\u9e7f\u6bdb", "\u82a6\u6bdb", "\u9752\u6bdb", "\u767d\u6bdb" };
    /**
     * The weights are aligned by index with coatNames.
     */
    public static final int[] coatWeights = new int[] { 100, 100, 90, 60, 80, 10 };
    public static final String[] colorNames = new String[] { "\u91d1", "\u8336", "\u767d", "\u9ec4", "\u9ed2" };
    /**
     * The weights are aligned by index with colorNames.
     */
    public static final int[] colorWeights = new int[] { 50, 100, 10, 80, 100 };
    public static final String[] bodyColorNames = new String[] { "\u9ec4", "\u7d2b", "\u7dd1", "\u8d64", "\u6a59", "\u6c34", "\u9752", "\u9ed2", "\u767d" };
    /**
     * This is a permutation of the indices 0..8 into bodyColorNames.
     */
    public static final int[] bodyColorOrder = new int[] { 8, 7, 3, 6, 0, 2, 4, 1, 5 };
    public static final String[] dynastyNames = new String[] { "\u661f", "\u5927\u4f5c", "\u6d41\u661f" };
    /**
     * statRank returns the index of the first breakpoint at or above the scaled value. Scaled
     * values from 291 to 300 give rank 11, and so does anything above 300.
     */
    public static final int[] statBreakpoints = new int[] { 50, 70, 100, 120, 150, 170, 200, 220, 250, 270, 290, 300 };
    /**
     * Indexed by style 0..3, the range computeStyle returns.
     */
    public static final String[] styleNames = new String[] { "\u9003\u3052", "\u5148\u884c", "\u5dee\u3057", "\u8ffd\u8fbc " };
    /**
     * The descriptions are aligned with styleNames and indexed by the same style 0..3.
     */
    public static final String[] styleDescriptions = new String[] { "\u6700\u521d\u304b\u3089\u98db\u3070\u3057\u3066\u5148\u982d\u3092\u6b7b\u5b88\u3057\u307e\u3059", "\u5148\u982d\u96c6\u56e3\u3067\u5f85\u6a5f\u3057\u7d42\u76e4\u8ffd\u3044\u4e0a\u3052\u307e\u3059", "\u5f8c\u65b9\u96c6\u56e3\u3067\u5f85\u6a5f\u3057\u5f90\u3005\u306b\u8ffd\u3044\u4e0a\u3052\u307e\u3059", "\u6700\u5f8c\u65b9\u304b\u3089\u4e00\u6c17\u306b\u629c\u304d\u53bb\u308a\u307e\u3059" };
    /**
     * Both extras arrays are empty, so pickFoalName's prefix and suffix lists hold only the coat
     * and face-mark pieces it adds itself.
     */
    public static final String[] leftExtras = new String[0];
    public static final String[] rightExtras = new String[0];
    public static final int[][] baseStatTable = new int[][]
    {
        { 240, 140, 150, 150, 10, 110 },
        { 260, 160, 200, 160, 20, 120 },
        { 280, 180, 250, 170, 30, 130 },
        { 300, 200, 300, 180, 40, 140 }
    };
    /**
     * Set by read() when a foal record's parent-block check takes a byte that is not 16. It is
     * non-null only between that read call and the next one, which uses it as its state.
     */
    private static int[] pendingState = null;
    public static final String[] markSymbols = new String[] { "\u00d7", "\u25b3", "\u25cb", "\u25ce" };
    /**
     * Three slots, as successRates fills: 0 the base rate, 1 the boosted rate, 2 the clamp flag.
     */
    private static int[] rateScratch = new int[3];
    /**
     * Starts empty, so the first bonusRows call of any size builds the cache.
     */
    private static int[][][] cachedBonusRows = new int[0][][];
    public boolean breedingReserved;
    public boolean isFoal;
    /**
     * growth and growthTarget apply while isFoal is set. growthText works from their difference,
     * and read and write store them only for a foal in state 2.
     */
    public int growth;
    public int growthTarget;
    /**
     * -1 after resetState. read and write keep it only in state 2.
     */
    public int entryIndex;
    /**
     * One use count per util.bonusSlots entry, indexed by facility.index in itemEffects. Only
     * created by setState(2) or read in state 2.
     */
    public int[] itemUseCounts;
    public int spareValue;
    /**
     * resetState sets it to 4. read and write keep it only in state 2.
     */
    public int slotCount;
    /**
     * Six entries, created only in state 2.
     */
    public int[] raceStats;
    /**
     * {type, amount} penalty rows that setup copies from the horse's factor. read treats an empty
     * array under flag 4 as a sign to apply the penalties again.
     */
    public int[][] appliedFactors;
    /**
     * One flag per util.stages entry. write stores only the indices that are true.
     */
    public boolean[] stagesWon;
    /**
     * raceResults and raceWins are indexed by race index. stageWins and raceComment count a race
     * as won when raceWins is above 0.
     */
    public int[] raceResults;
    public int[] raceWins;
    public int careerWins;
    public int careerRaces;
    public long earnings;
    public int restCounter;
    /**
     * 0..3, advanced through nextCondition and setCondition. Conditions 1 and 2 add body part 170
     * or 171 in updatePartIds.
     */
    public int condition;
    public int lastPlace;
    /**
     * The sixteen starting values that createFoal picked. They are written only for a foal in
     * state 2 and can be dropped by clearParentData.
     */
    public int[] foalBaseStats;
    /**
     * The parent fields below are the mother's values at birth, captured by createFoal and written
     * only for a foal in state 2.
     */
    public int[] parentStats;
    public int[] parentLimits;
    public int parentBonus;
    public int parentPotential;
    public int[][] parentFactors;
    public int[][] parentBonusRows;
    /**
     * The mother's scheduleSlot at birth. createFoal sets hers to -1 after copying it.
     */
    public int parentSlot;
    /**
     * The schedule fields are set by resetSchedule to idle values and stored by read and write
     * only in state 2.
     */
    public int scheduleSlot;
    public int scheduleTime;
    public int scheduleTarget;
    public int scheduleStep;
    public int scheduleRace;
    public int scheduleRival;
    public int scheduleValue;
    public float paceFactor;
    public float spurtFactor;
    /**
     * One ratio per util.racerSlots entry, created only in state 2.
     */
    public float[] racerRatios;
    /**
     * Two race ids. -1 marks an empty entry, and setState clears both when the horse leaves state
     * 2.
     */
    public int[] targetRaces;
    public int targetRaceIndex;
    /**
     * Four markings that updatePartIds turns into group 1 parts 160..163.
     */
    public boolean[] markings = new boolean[4];
    /**
     * For the appearance ids here and below, -1 means absent, and updatePartIds adds no part for
     * them.
     */
    public int faceMark = -1;
    public int maneType = -1;
    public int patternOffset = -1;
    public int patternFront = -1;
    public int patternBack = -1;
    public int tailType = -1;
    public int headPart = -1;
    public int bodyPart = -1;
    /**
     * Two groups each, 0 and 1. updatePartIds fills both arrays, and only partIdsWithMane holds
     * the mane.
     */
    public int[][] partIds;
    public int[][] partIdsWithMane;
    public String name;
    public int kind;
    public int age;
    public int frontShape;
    public int backShape;
    public int coat;
    public int factorIndex;
    /**
     * Rows of {type, id}. createFoal puts the mother (type 1) at row 0 and the sire's factor (type
     * 0) at row 1. read always builds six rows.
     */
    public int[][] pedigree;
    public int level;
    /**
     * -1 entries mean the statTable maximum, as statLimit reads it. After read in state 4 this is
     * the same array as stats.
     */
    public int[] statLimits;
    public int[] stats;
    /**
     * Rows of {skill id, level}. setup keeps one row per skill, in ascending skill id.
     */
    public int[][] learnedSkills;
    /**
     * Style 0..3. resetState recomputes it only when it is -1.
     */
    public int style;
    public int price;
    /**
     * States 0..4. State 2 owns the race, schedule and foal data, and states 3 and 4 drop breeding
     * records.
     */
    public int state;
    public boolean registered;
    public int score;
    public String comment;
    public int phase;
    public boolean recovering;
    /**
     * Skill ids, with -1 marking an empty slot. resetState sizes it from effective stat 15.
     */
    public int[] memorySkills;
    /** Away from the ranch for a mating visit (the foal's arrival brings her back). */
    public boolean away;
    /** The monthly form cycle: step 0..7 of the current direction (recovering). */
    public int conditionStep;
    /** Fractions carried over from the hourly fatigue (X) and injury (Y) changes. */
    public float gaugeX, gaugeY;
    /** The share of triple-crown prizes won. */
    public int bonus;
    /** The stage whose training the horse takes after its race, -1 none. */
    public int stageTurn = -1;

    /**
     * stats is still null here, so effectiveStat(15) in resetState returns 0 and memorySkills
     * starts empty. style defaults to 0, not -1, so computeStyle is not called.
     */
    public Racehorse(final int id) {
        this.partIds = new int[2][0];
        this.partIdsWithMane = new int[2][0];
        this.index = id;
        this.resetState();
    }
    
    /**
     * resetState replaces memorySkills, so the source's memory skills are copied back after it.
     * resetState also reads stats through effectiveStat, so it must run after the stats are
     * copied.
     */
    public Racehorse(final int id, final Racehorse source) {
        this.partIds = new int[2][0];
        this.partIdsWithMane = new int[2][0];
        this.index = id;
        this.name = source.name;
        this.kind = source.kind;
        this.age = source.age;
        this.frontShape = source.frontShape;
        this.backShape = source.backShape;
        this.coat = source.coat;
        this.patternOffset = source.patternOffset;
        this.patternFront = source.patternFront;
        this.patternBack = source.patternBack;
        this.maneType = source.maneType;
        this.tailType = source.tailType;
        this.faceMark = source.faceMark;
        // markings is already allocated for this instance, so its entries are copied rather than
        // the array being shared with the source.
        System.arraycopy(source.markings, 0, this.markings, 0, this.markings.length);
        this.headPart = source.headPart;
        this.bodyPart = source.bodyPart;
        this.factorIndex = source.factorIndex;
        this.pedigree = GeometryUtils.copy(source.pedigree);
        this.level = source.level;
        this.statLimits = GeometryUtils.copy(source.statLimits);
        this.stats = GeometryUtils.copy(source.stats);
        this.learnedSkills = GeometryUtils.copy(source.learnedSkills);
        this.style = source.style;
        this.price = source.price;
        this.state = source.state;
        this.registered = source.registered;
        this.score = source.score;
        this.comment = source.comment;
        this.flags = source.flags;
        this.phase = source.phase;
        this.recovering = source.recovering;
        // resetState overwrites the phase and recovering values copied just above (phase becomes 1
        // and recovering becomes true). It also clears the race record and applied factors and
        // sets score to 0.
        this.resetState();
        this.memorySkills = GeometryUtils.copy(source.memorySkills);
    }
    
    /**
     * The line holds tab-separated fields 0..23. Field 12 lists markings as 1 or other values, and
     * markings has room for 4 entries. Field 18 is a matrix of {stat, limit} rows. Racehorse.util is
     * set before resetState needs it.
     */
    public Racehorse(final int id, final String line) {
        this.partIds = new int[2][0];
        this.partIdsWithMane = new int[2][0];
        this.index = id;
        if (Racehorse.util == null) {
            Racehorse.util = RanchState.getInstance();
        }
        // Fields are taken by position from split. A line with fewer than 24 fields fails at the
        // first missing index.
        final String[] split = kairo.android.i.m.a(line, "\t", true);
        this.name = split[0];
        this.kind = Integer.parseInt(split[1]);
        this.age = Integer.parseInt(split[2]);
        this.frontShape = Integer.parseInt(split[3]);
        this.backShape = Integer.parseInt(split[4]);
        this.coat = Integer.parseInt(split[5]);
        this.patternOffset = Integer.parseInt(split[6]);
        this.patternFront = Integer.parseInt(split[7]);
        this.patternBack = Integer.parseInt(split[8]);
        this.maneType = Integer.parseInt(split[9]);
        this.tailType = Integer.parseInt(split[10]);
        this.faceMark = Integer.parseInt(split[11]);
        // Only the value 1 sets a marking. Positions not given stay false.
        final int[] markValues = GeometryUtils.parseIntArray(split[12]);
        for (int i = 0; i < markValues.length; ++i) {
            this.markings[i] = markValues[i] == 1;
        }
        this.headPart = Integer.parseInt(split[13]);
        this.bodyPart = Integer.parseInt(split[14]);
        this.factorIndex = Integer.parseInt(split[15]);
        this.pedigree = GeometryUtils.parseIntMatrix(split[16]);
        this.level = Integer.parseInt(split[17]);
        // The number of rows sets the length of both arrays. resetState reads stats[15] through
        // effectiveStat, so the line needs at least 16 rows.
        final int[][] intMatrix = GeometryUtils.parseIntMatrix(split[18]);
        this.statLimits = new int[intMatrix.length];
        this.stats = new int[intMatrix.length];
        for (int j = 0; j < intMatrix.length; ++j) {
            this.stats[j] = intMatrix[j][0];
            this.statLimits[j] = intMatrix[j][1];
        }
        this.learnedSkills = GeometryUtils.parseIntMatrix(split[19]);
        this.style = Integer.parseInt(split[20]);
        this.price = Integer.parseInt(split[21]);
        this.comment = split[22];
        this.flags = Integer.parseInt(split[23]);
        this.score = 0;
        // style comes from field 20, so computeStyle runs in resetState only when that field is
        // -1.
        this.resetState();
    }
    
    /**
     * The value is scaled to a 0..300 range before the breakpoint search. The divisor is 400 for
     * stats whose statTable column 1 is 1, and the stat's table maximum otherwise. Example: stat 3
     * at 200 gives 200 * 300 / 400 = 150, the fifth breakpoint, so rank 4. Anything above 300 is
     * rank 11.
     */
    public static int statRank(final int stat, final int value) {
        final int limit = Racehorse.statTable[stat][5];
        // Integer division truncates. Example: stat 0 (maximum 100) at 50 scales to 50 * 300 / 100
        // = 150, which is rank 4. Stat 2 at 999 scales to 999 * 300 / 400 = 749, which is rank 11.
        final int scaled = value * 300 / ((Racehorse.statTable[stat][1] == 1) ? 400 : limit);
        for (int i = 0; i < Racehorse.statBreakpoints.length; ++i) {
            if (scaled <= Racehorse.statBreakpoints[i]) {
                return i;
            }
        }
        return 11;
    }
    
    /**
     * The foal starts as a copy of the mother and then has most fields overwritten. The steps are
     * ordered: pedigree must be rebuilt before pickFoalName reads it, the mother's scheduleSlot
     * must be read before it is cleared, and setState(2) must reset condition before updatePartIds
     * reads it.
     */
    public static Racehorse createFoal(final Racehorse mother, final Factor factor) {
        final RanchState instance = RanchState.getInstance();
        // The copy constructor gives the foal the mother's appearance, stats and limits, which the
        // code below partly overwrites. Its index is the current size of horses, the next position
        // in that list.
        final Racehorse foal = new Racehorse(instance.horses.size(), mother);
        // A placeholder name built from progress value 32 plus 1. pickFoalName replaces it further
        // down.
        foal.name = "\u7523\u99d2" + (instance.vars.values[32] + 1);
        foal.kind = 0;
        foal.age = 0;
        foal.factorIndex = mother.factorIndex;
        foal.isFoal = true;
        foal.growth = 0;
        foal.style = mother.style;
        foal.level = 1;
        foal.phase = 1;
        foal.score = 0;
        foal.registered = true;
        foal.learnedSkills = new int[0][];
        foal.memorySkills = new int[0];
        foal.appliedFactors = new int[0][];
        // The loop assumes 16 stats. Each chosen value goes into both foalBaseStats and stats.
        foal.foalBaseStats = new int[16];
        for (int i = 0; i < 16; ++i) {
            int value;
            switch (i) {
                case 0: {
                    // This stat 0 value is replaced later, when stat 0 and its limit are set from
                    // the mother's limit.
                    value = foal.statLimit(i);
                    break;
                }
                case 1:
                case 11:
                case 12:
                case 15: {
                    // Stats 1, 11, 12 and 15 start at 0. Stat 15 at 0 matches the empty
                    // memorySkills array set above.
                    value = 0;
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5: {
                    // Each trainable stat starts at randomInt(6) + 5 percent of the mother's
                    // value, and never below 1. Example: 400 at 7 percent gives 28.
                    value = RanchState.max(foal.stats[i] * (GeometryUtils.randomInt(6) + 5) / 100, 1);
                    break;
                }
                case 6:
                case 7:
                case 8:
                case 9: {
                    value = RanchState.max(foal.stats[i] * (GeometryUtils.randomInt(6) + 5) / 100, 1);
                    break;
                }
                case 10: {
                    // Stat 10 starts at the fixed value 50.
                    value = 50;
                    break;
                }
                case 13:
                case 14: {
                    // 100 is the neutral point in surfaceAptitude, so a new foal's aptitude starts
                    // at 100 on either surface.
                    value = 100;
                    break;
                }
                default: {
                    value = 0;
                    break;
                }
            }
            foal.foalBaseStats[i] = foal.stats[i] = value;
        }
        // The price is a hundredth of the mother's price, with the part above 10000 halved, then
        // rounded down to hundreds with a floor of 1000. Example: 3,000,000 becomes 30000, then
        // 10000 + 20000 / 2 = 20000. A mother priced at 50,000 gives 500, which is raised to 1000.
        foal.price = mother.price / 100;
        if (foal.price > 10000) {
            foal.price = (foal.price - 10000) / 2 + 10000;
        }
        // The division then multiplication by 100 drops the last two digits. Example: 20050
        // becomes 20000.
        foal.price = RanchState.max(foal.price / 100 * 100, 1000);
        for (int j = 0; j < foal.markings.length; ++j) {
            // Each of the four markings is drawn separately.
            foal.markings[j] = (GeometryUtils.randomInt(2) == 0);
        }
        // The mother and the sire's factor take the first two pedigree slots.
        final int[][] pedigree = new int[foal.pedigree.length][];
        // The mother's own pedigree moves down two slots, so her parents become the foal's
        // grandparents and her last two entries are dropped. Entries are {type, id}: type 0 refers
        // to a factor, type 1 to a horse, and -1 means none.
        System.arraycopy(foal.pedigree, 0, pedigree, 2, pedigree.length - 2);
        // Row 0 is type 1 (a horse index) and row 1 is type 0 (a factor index). parent() and
        // pickFoalName resolve both types.
        pedigree[0] = new int[] { 1, mother.index };
        pedigree[1] = new int[] { 0, factor.index };
        foal.pedigree = pedigree;
        // birthTime is compared with timeInMonth to decide how much longer the growth target has
        // to run.
        final int birthTime = GeometryUtils.randomInt(36000) + 21600;
        foal.growth = 0;
        foal.growthTarget = 1036800;
        // Example: with timeInMonth 30000 and birthTime 40000, the target is 10000 + 1036800 =
        // 1046800.
        if (instance.timeInMonth() < birthTime) {
            foal.growthTarget = birthTime - instance.timeInMonth() + foal.growthTarget;
        }
        else {
            // Example: timeInMonth 50000 and birthTime 40000 give 40000 + (345600 - 50000) +
            // 1036800 = 1372400.
            foal.growthTarget = birthTime + (345600 - instance.timeInMonth()) + foal.growthTarget;
        }
        // others is null, so only util.horses is searched for name clashes.
        foal.name = pickFoalName(foal, null);
        // The foal's stat 0 is the mother's limit plus 10 when that limit is 20 or less, and plus
        // 2 otherwise, capped at 99. So 15 gives 25, and 98 gives 99.
        int spirit = mother.statLimits[0];
        if (spirit <= 20) {
            spirit += 10;
        }
        else {
            spirit += 2;
        }
        final int min = RanchState.min(spirit, 99);
        // This overwrites the stat 0 and limit 0 chosen in the loop, so both now equal the value
        // derived from the mother.
        foal.stats[0] = foal.statLimits[0] = min;
        // The parent snapshot is taken from the mother's values now, so later changes to her do
        // not reach the foal's saved copy.
        foal.parentStats = GeometryUtils.copy(mother.stats);
        foal.parentLimits = GeometryUtils.copy(mother.statLimits);
        foal.parentBonus = mother.parentBonus;
        foal.parentPotential = mother.parentPotential;
        foal.parentFactors = GeometryUtils.copy(mother.appliedFactors);
        // bonusRows() returns the shared cache, so the mother's rows are handed straight to
        // GeometryUtils.copy rather than stored.
        foal.parentBonusRows = GeometryUtils.copy(mother.bonusRows());
        foal.parentSlot = mother.scheduleSlot;
        mother.scheduleSlot = -1;
        // The foal carries the mother's state from the copy. setState(2) creates its race arrays
        // and schedule and sets condition to 0.
        foal.setState(2);
        foal.updatePartIds();
        return foal;
    }
    
    /**
     * This builds two weighted text lists. List 0 collects strengths: the race's own comment,
     * stats at or above the horse's average, and strong surface aptitude. List 1 collects
     * popularity, crown progress and, in state 2, condition and weaknesses. One text is picked
     * from each list, and the two are joined by a newline.
     */
    public static String raceComment(final RaceProgram race, final int commentIndex, final Racehorse horse, final int[] entry, final int[][] entries) {
        // A race with one slot never gets the first- or second-favourite texts.
        final boolean single = race.slots.length == 1;
        Racehorse favorite = null;
        for (int i = 0; i < entries.length; ++i) {
            // The favorite is the entry whose column 6 is 0, and column 1 indexes util.horses.
            // favorite.name is read when this horse's column 6 is 1, so entries must then contain
            // a row with 0.
            if (entries[i][6] == 0) {
                favorite = (Racehorse)Racehorse.util.horses.elementAt(entries[i][1]);
                break;
            }
        }
        String raceText = null;
        if (commentIndex != -1 && race.texts[commentIndex].length() > 0) {
            raceText = race.texts[commentIndex];
        }
        // The mean of the four trainable stats is the bar that both the strength and the weakness
        // texts are measured against.
        final int average = (horse.effectiveStat(2) + horse.effectiveStat(3) + horse.effectiveStat(5) + horse.effectiveStat(4)) / 4;
        int best = 0;
        for (int j = 0; j < Racehorse.trainingStatIds.length; ++j) {
            final int value = horse.effectiveStat(Racehorse.trainingStatIds[j]);
            if (value > best) {
                best = value;
            }
        }
        // crownCount stays -1 and stage stays null when the race belongs to no stage; stage is
        // used only when crownCount is 2.
        int crownCount = -1;
        Stage stage = null;
        if (race.restrictIndex != -1) {
            stage = Racehorse.util.stages[race.restrictIndex];
            crownCount = 0;
            // Counts the stage races this horse has already won, the same count that stageWins
            // gives.
            for (int k = 0; k < stage.tasks.length; ++k) {
                if (horse.raceWins[stage.tasks[k].index] > 0) {
                    ++crownCount;
                }
            }
        }
        final int surface = race.surface();
        // surface and aptitude also pick the surface texts, and only surfaces 0 and 1 have any.
        final int aptitude = horse.surfaceAptitude(surface, race.trackCondition());
        final Vector[] texts = new Vector[2];
        for (int l = 0; l < texts.length; ++l) {
            texts[l] = new Vector();
            final Vector vector = texts[l];
            if (l == 0) {
                if (raceText != null) {
                    // Weight 1000 makes pickWeighted subtract 900 from every weight. Each strength
                    // weight below is at most 900 and drops to 0, so a race text, when present, is
                    // always the one chosen.
                    addText(vector, raceText, 1000);
                }
                for (int n = 0; n < Racehorse.trainingStatIds.length; ++n) {
                    final int statId = Racehorse.trainingStatIds[n];
                    final int value = horse.effectiveStat(statId);
                    if (value >= average) {
                        // The weight comes from the a_2 call with the best lead and this stat's
                        // lead over the average. A weight of 0 adds no text.
                        final int weight = kairo.android.c.a_2.a(10, 100, best - average, value - average, 0);
                        if (weight != 0) {
                            if (statId == 2) {
                                // Each stat has three phrasings and one is drawn at random. The
                                // branches for stats 2, 3, 5 and 4 differ only in their texts.
                                final int pick = GeometryUtils.randomInt(3);
                                if (pick == 0) {
                                    addText(vector, kairo.android.i.h.b("\u8c4a\u5bcc\u306a\u30b9\u30bf\u30df\u30ca\u3067\u4ed6\u3092\u6291\u3048\u3089\u308c\u308b\u304b\u3002"), weight);
                                }
                                if (pick == 1) {
                                    addText(vector, kairo.android.i.h.b("\u81ea\u6162\u306e\u30b9\u30bf\u30df\u30ca\u3067\u6700\u5f8c\u307e\u3067\u671f\u5f85\u3067\u304d\u307e\u3059\u3002"), weight);
                                }
                                if (pick == 2) {
                                    addText(vector, kairo.android.i.h.b("\u7121\u5c3d\u8535\u306e\u30b9\u30bf\u30df\u30ca\u304c\u6301\u3061\u5473\u3067\u3059\u3002"), weight);
                                }
                            }
                            if (statId == 3) {
                                final int pick = GeometryUtils.randomInt(3);
                                if (pick == 0) {
                                    addText(vector, kairo.android.i.h.b("\u826f\u3044\u811a\u3092\u6301\u3064\u99ac\u3067\u3001\u76f4\u7dda\u306f\u898b\u6240\u3067\u3059\u3002"), weight);
                                }
                                if (pick == 1) {
                                    addText(vector, kairo.android.i.h.b("\u8abf\u6559\u3067\u306f\u3044\u3044\u30bf\u30a4\u30e0\u3067\u524d\u8a55\u5224\u304c\u9ad8\u3044\u99ac\u3067\u3059\u3002"), weight);
                                }
                                if (pick == 2) {
                                    addText(vector, kairo.android.i.h.b("\u30b9\u30d4\u30fc\u30c9\u52dd\u8ca0\u306a\u3089\u3070\u3001\u4e0a\u4f4d\u306b\u98df\u3044\u8fbc\u307f\u305d\u3046\u3067\u3059\u3002"), weight);
                                }
                            }
                            if (statId == 5) {
                                final int pick = GeometryUtils.randomInt(3);
                                if (pick == 0) {
                                    addText(vector, kairo.android.i.h.b("\u5207\u308c\u5473\u92ed\u3044\u672b\u811a\u3067\u52dd\u5229\u3092\u72d9\u3046\u3002"), weight);
                                }
                                if (pick == 1) {
                                    addText(vector, kairo.android.i.h.b("\u6700\u5f8c\u306e\u76f4\u7dda\u306e\u7206\u767a\u529b\u306b\u671f\u5f85\u304c\u9ad8\u307e\u308a\u307e\u3059\u3002"), weight);
                                }
                                if (pick == 2) {
                                    addText(vector, kairo.android.i.h.b("\u500b\u6027\u3042\u3075\u308c\u308b\u52a0\u901f\u3067\u52dd\u8ca0\u306b\u6311\u307f\u307e\u3059\u3002"), weight);
                                }
                            }
                            if (statId == 4) {
                                final int pick = GeometryUtils.randomInt(3);
                                if (pick == 0) {
                                    addText(vector, kairo.android.i.h.b("\u4f53\u304c\u67d4\u3089\u304b\u304f\u3001\u5c0f\u56de\u308a\u306e\u52b9\u304f\u4f4e\u71c3\u8cbb\u3002"), weight);
                                }
                                if (pick == 1) {
                                    addText(vector, kairo.android.i.h.b("\u30b3\u30fc\u30ca\u30fc\u306e\u3046\u307e\u3055\u306b\u5b9a\u8a55\u304c\u3042\u308a\u307e\u3059\u3002"), weight);
                                }
                                if (pick == 2) {
                                    addText(vector, kairo.android.i.h.b("\u4f4d\u7f6e\u53d6\u308a\u306e\u5668\u7528\u3055\u3067\u4e0a\u4f4d\u3092\u72d9\u3044\u307e\u3059\u3002"), weight);
                                }
                            }
                        }
                    }
                }
                // Only aptitude of 105 and above earns a strength text, and 95 and below a
                // weakness text. See surfaceAptitude for the 50..140 range.
                if (aptitude >= 105) {
                    // The weight comes from the a_2 call with the aptitude's excess over 105, and
                    // the text depends on the surface.
                    final int weight = kairo.android.c.a_2.a(100, 150, 20, aptitude - 105, 0);
                    if (surface == 0) {
                        addText(vector, kairo.android.i.h.b("\u5f97\u610f\u306a\u829d\u30b3\u30fc\u30b9\u3067\u811a\u529b\u3092\u62ab\u9732\u3057\u307e\u3059\u3002"), weight);
                    }
                    if (surface == 1) {
                        addText(vector, kairo.android.i.h.b("\u5f97\u610f\u306a\u30c0\u30fc\u30c8\u3067\u4e0a\u4f4d\u3092\u72d9\u3044\u307e\u3059\u3002"), weight);
                    }
                }
            }
            else {
                // Column 6 of this horse's entry selects a popularity text: 0 gives a weight-500
                // text, and 1 gives a weight-100 text that names the favourite.
                if (entry[6] == 0 && !single) {
                    final int pick = GeometryUtils.randomInt(2);
                    if (pick == 0) {
                        addText(vector, kairo.android.i.h.b("\u73fe\u5728\u4e00\u756a\u4eba\u6c17\u306e\u672c\u547d\u99ac\u3002"), 500);
                    }
                    if (pick == 1) {
                        addText(vector, kairo.android.i.h.b("\u73fe\u5728\u306e\u3068\u3053\u308d\u5727\u5012\u7684\u306a\u4e00\u756a\u4eba\u6c17\u3067\u3059\u3002"), 500);
                    }
                }
                if (entry[6] == 1 && !single) {
                    final int pick = GeometryUtils.randomInt(2);
                    if (pick == 0) {
                        addText(vector, BaseScreen.formatTextWith("<0>\u3068\u306e\u52dd\u8ca0\u306b\u6ce8\u76ee\u3057\u307e\u3057\u3087\u3046\u3002", favorite.name), 100);
                    }
                    if (pick == 1) {
                        addText(vector, BaseScreen.formatTextWith("<0>\u306b\u6b21\u30502\u756a\u4eba\u6c17\u3067\u3059\u3002", favorite.name), 100);
                    }
                }
                // One crown won gives a fixed text. Two crowns give a text with the stage name.
                // Both carry weight 1000, which leaves every weight of 900 or less at 0 in
                // pickWeighted.
                if (crownCount == 1) {
                    addText(vector, kairo.android.i.h.b("\u4eca\u65e5\u52dd\u3066\u3070\u4e8c\u51a0\u3002\u5927\u304d\u306a\u5922\u3092\u4e57\u305b\u30ec\u30fc\u30b9\u306b\u6311\u307f\u307e\u3059\u3002"), 1000);
                }
                if (crownCount == 2) {
                    addText(vector, BaseScreen.formatTextWith("\u4eca\u56de\u52dd\u5229\u3059\u308b\u4e8b\u304c\u51fa\u6765\u308c\u3070<0>\u9054\u6210\u3067\u3059\u304c\u2026\u52dd\u8ca0\u306e\u884c\u65b9\u306b\u6ce8\u76ee\u3067\u3059\u3002", stage.name), 1000);
                }
                // Condition and weakness texts are added only for a horse in state 2. Condition 1
                // texts weigh 100 and condition 2 texts weigh 500.
                if (horse.state == 2) {
                    if (horse.condition == 1) {
                        final int pick = GeometryUtils.randomInt(2);
                        if (pick == 0) {
                            addText(vector, kairo.android.i.h.b("\u5c11\u3057\u6d88\u8017\u6c17\u5473\u306e\u3088\u3046\u3001\u30b4\u30fc\u30eb\u307e\u3067\u30b9\u30bf\u30df\u30ca\u3092\u6301\u305f\u305b\u3089\u308c\u308b\u304b\u3002"), 100);
                        }
                        if (pick == 1) {
                            addText(vector, kairo.android.i.h.b("\u75b2\u308c\u306e\u8272\u304c\u6fc3\u304f\u30d0\u30c6\u3066\u308b\u3088\u3046\u3067\u3059\u3002"), 100);
                        }
                    }
                    if (horse.condition == 2) {
                        final int pick = GeometryUtils.randomInt(2);
                        if (pick == 0) {
                            addText(vector, kairo.android.i.h.b("\u30b1\u30ac\u3092\u62bc\u3057\u3066\u306e\u51fa\u5834\u3067\u3059\u3002\u7121\u7406\u304c\u305f\u305f\u3089\u306a\u3051\u308c\u3070\u3088\u3044\u3067\u3059\u304c\u2026"), 500);
                        }
                        if (pick == 1) {
                            addText(vector, kairo.android.i.h.b("\u306a\u3093\u3068\u3082\u75db\u3005\u3057\u3044\u59ff\u3001\u672c\u5f53\u306b\u5927\u4e08\u592b\u306a\u306e\u304b\uff1f"), 500);
                        }
                    }
                    for (int n = 0; n < Racehorse.trainingStatIds.length; ++n) {
                        final int statId = Racehorse.trainingStatIds[n];
                        final int value = horse.effectiveStat(statId);
                        if (value < average) {
                            // A weakness text needs the stat to be below 60 percent of the
                            // average. Example: with an average of 200, only stats under 120
                            // qualify.
                            final int threshold = (int)(average * 0.6);
                            if (threshold > value) {
                                // The weight comes from the a_2 call with the threshold and the
                                // stat value, and a weight of 0 adds no text.
                                final int weight = kairo.android.c.a_2.a(200, 50, threshold, value, 0);
                                if (weight != 0) {
                                    if (statId == 2) {
                                        final int pick = GeometryUtils.randomInt(2);
                                        if (pick == 0) {
                                            addText(vector, kairo.android.i.h.b("\u3057\u304b\u3057\u30b9\u30bf\u30df\u30ca\u304c\u8ab2\u984c\u3067\u3001\u9a0e\u624b\u306e\u624b\u8155\u304c\u554f\u308f\u308c\u307e\u3059\u3002"), weight);
                                        }
                                        if (pick == 1) {
                                            addText(vector, kairo.android.i.h.b("\u8ab2\u984c\u306e\u30b9\u30bf\u30df\u30ca\u4e0d\u8db3\u306f\u514b\u670d\u3067\u304d\u305f\u3067\u3057\u3087\u3046\u304b\u3002"), weight);
                                        }
                                    }
                                    if (statId == 3) {
                                        final int pick = GeometryUtils.randomInt(2);
                                        if (pick == 0) {
                                            addText(vector, kairo.android.i.h.b("\u3057\u304b\u3057\u901f\u3044\u65b9\u3067\u306f\u306a\u3044\u306e\u3067\u3001\u8ffd\u3044\u8fbc\u307f\u99ac\u306b\u6ce8\u610f\u304c\u5fc5\u8981\u3067\u3059\u3002"), weight);
                                        }
                                        if (pick == 1) {
                                            addText(vector, kairo.android.i.h.b("\u809d\u5fc3\u306e\u30b9\u30d4\u30fc\u30c9\u306b\u4eca\u4e00\u3064\u8feb\u529b\u304c\u3042\u308a\u307e\u305b\u3093\u3002"), weight);
                                        }
                                    }
                                    if (statId == 5 && GeometryUtils.randomInt(1) == 0) {
                                        addText(vector, kairo.android.i.h.b("\u3057\u304b\u3057\u77ac\u767a\u529b\u306b\u6b20\u3051\u3001\u65e9\u3081\u306e\u4ed5\u639b\u3051\u304c\u5fc5\u8981\u3067\u3057\u3087\u3046\u3002"), weight);
                                    }
                                    if (statId == 4) {
                                        final int pick = GeometryUtils.randomInt(2);
                                        if (pick == 0) {
                                            addText(vector, kairo.android.i.h.b("\u3057\u304b\u3057\u30b3\u30fc\u30ca\u30fc\u306f\u6700\u3082\u82e6\u624b\u3001\u305d\u308c\u307e\u3067\u306b\u30ea\u30fc\u30c9\u3092\u5e83\u3052\u3089\u308c\u308b\u304b\u3002"), weight);
                                        }
                                        if (pick == 1) {
                                            addText(vector, kairo.android.i.h.b("\u5668\u7528\u3055\u306b\u6b20\u3051\u3001\u76f4\u7dda\u307e\u3067\u306e\u5c55\u958b\u306b\u5de5\u592b\u304c\u5fc5\u8981\u3067\u3059\u3002"), weight);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (aptitude <= 95) {
                        // The weight comes from the a_2 call with the aptitude, using 95 as the
                        // upper bound.
                        final int weight = kairo.android.c.a_2.a(300, 100, 95, aptitude, 0);
                        if (surface == 0) {
                            addText(vector, kairo.android.i.h.b("\u3057\u304b\u3057\u829d\u3068\u306e\u76f8\u6027\u306b\u4e0d\u5b89\u3092\u62b1\u3048\u3066\u3044\u307e\u3059\u3002"), weight);
                        }
                        if (surface == 1) {
                            addText(vector, kairo.android.i.h.b("\u3057\u304b\u3057\u529b\u306e\u3044\u308b\u30c0\u30fc\u30c8\u3067\u82e6\u6226\u304c\u4e88\u60f3\u3055\u308c\u307e\u3059\u3002"), weight);
                        }
                    }
                }
            }
        }
        // One text is drawn from each list on its own, so the strength line and the second line
        // are independent picks.
        String text = pickWeighted(texts[0]);
        final String secondText = pickWeighted(texts[1]);
        // If both lists are empty the result is "". If only the second list yields text, it comes
        // without a leading newline.
        if (text == null) {
            text = "";
        }
        if (secondText != null) {
            if (text.length() > 0) {
                text = text + "\n";
            }
            text = text + secondText;
        }
        return text;
    }
    
    // Appends an increasing number until no other horse uses the name.
    private static String uniqueName(final Racehorse horse, final String baseName, final Vector others) {
        int suffix = 1;
        String candidate = baseName;
        while (true) {
            boolean taken = false;
            if (others != null) {
                for (int i = 0; i < others.size(); ++i) {
                    final Racehorse other = (Racehorse)others.elementAt(i);
                    // other != horse keeps the horse's own current name from counting as a clash.
                    if (other != horse && other.name.equals(candidate)) {
                        taken = true;
                        break;
                    }
                }
            }
            if (!taken) {
                // util.horses is searched only when the others list has no clash.
                for (int j = 0; j < Racehorse.util.horses.size(); ++j) {
                    final Racehorse other = (Racehorse)Racehorse.util.horses.elementAt(j);
                    if (other != horse && other.name.equals(candidate)) {
                        taken = true;
                        break;
                    }
                }
            }
            if (!taken) {
                // The first free name is returned only if RanchState.nameWidth gives 12 or less. A
                // free name that is too wide returns null without trying more suffixes.
                return (RanchState.nameWidth(candidate) <= 12) ? candidate : null;
            }
            ++suffix;
            // The suffix starts at 2, so the names tried are the base name, then base plus 2, then
            // base plus 3. The separator between them is empty or one space, depending on the
            // h.a() call.
            candidate = baseName + (kairo.android.i.h.a() ? "" : " ") + String.valueOf(suffix);
        }
    }
    
    /**
     * Heads come from one factor's labels[0] plus the prefixes, and tails from the other
     * factor's labels[1] plus the suffixes. Both factor orders are tried. If no candidate fits,
     * the horse's factor name run through uniqueName is used, which can itself be null.
     */
    public static String pickFoalName(final Racehorse horse, final Vector others) {
        final RanchState instance = RanchState.getInstance();
        final Vector<String> prefixes = new Vector<String>();
        for (int i = 0; i < Racehorse.leftExtras.length; ++i) {
            prefixes.addElement(Racehorse.leftExtras[i]);
        }
        // Each coat 0..5 adds its own prefix, and face marks 0 and 2 add one more.
        if (horse.coat == 0) {
            prefixes.addElement(kairo.android.i.h.b("\uff76\uff79\uff9e"));
        }
        if (horse.coat == 1) {
            prefixes.addElement(kairo.android.i.h.b("\uff78\uff98"));
        }
        if (horse.coat == 2) {
            prefixes.addElement(kairo.android.i.h.b("\uff78\uff9b"));
        }
        if (horse.coat == 3) {
            prefixes.addElement(kairo.android.i.h.b("\uff71\uff7c"));
        }
        if (horse.coat == 4) {
            prefixes.addElement(kairo.android.i.h.b("\uff71\uff75"));
        }
        if (horse.coat == 5) {
            prefixes.addElement(kairo.android.i.h.b("\uff7c\uff9b"));
        }
        if (horse.faceMark == 0) {
            prefixes.addElement(kairo.android.i.h.b("\uff8e\uff7c"));
        }
        if (horse.faceMark == 2) {
            prefixes.addElement(kairo.android.i.h.b("\uff85\uff76\uff9e\uff9a"));
        }
        final Vector<String> suffixes = new Vector<String>();
        for (int j = 0; j < Racehorse.rightExtras.length; ++j) {
            suffixes.addElement(Racehorse.rightExtras[j]);
        }
        // Face mark 1 adds a tail piece instead of a head piece.
        if (horse.faceMark == 1) {
            suffixes.addElement(kairo.android.i.h.b("\uff80\uff9e\uff72\uff7b\uff78"));
        }
        final Factor[] factors = new Factor[2];
        for (int k = 0; k < factors.length; ++k) {
            // Pedigree type 0 holds a factor index and type 1 a horse index whose factorIndex is
            // used. Any other type, or a missing factor, falls back to the horse's own
            // factorIndex.
            if (horse.pedigree[k][0] == 0) {
                // Type 0 is a direct factor index. Type 1 reads the factorIndex of the horse at
                // that index.
                factors[k] = instance.factors[horse.pedigree[k][1]];
            }
            else if (horse.pedigree[k][0] == 1) {
                factors[k] = instance.factors[((Racehorse)instance.horses.elementAt(horse.pedigree[k][1])).factorIndex];
            }
            if (factors[k] == null) {
                factors[k] = instance.factors[horse.factorIndex];
            }
        }
        final Vector<String> preferred = new Vector<String>();
        Vector<String> candidates = new Vector<String>();
        for (int l = 0; l < factors.length; ++l) {
            final Factor factor = factors[l];
            // With two factors, l = 0 joins factor 0's heads with factor 1's tails, and l = 1
            // joins them the other way round.
            final Factor otherFactor = factors[(l + 1) % 2];
            final String[] heads = factor.labels[0];
            final String[] tails = otherFactor.labels[1];
            // Factor heads come first and the prefixes after them, so n below heads.length reads
            // the factor labels.
            for (int n = 0; n < heads.length + prefixes.size(); ++n) {
                String head;
                if (n < heads.length) {
                    head = heads[n];
                }
                else {
                    head = prefixes.elementAt(n - heads.length);
                }
                // A head ending in either of the two listed characters loses that last character
                // before joining.
                if (head.endsWith("\uff9d") || head.endsWith("\uff70")) {
                    head = head.substring(0, head.length() - 1);
                }
                for (int m = 0; m < tails.length + suffixes.size(); ++m) {
                    String tail;
                    if (m < tails.length) {
                        tail = tails[m];
                    }
                    else {
                        tail = suffixes.elementAt(m - tails.length);
                    }
                    // When the head's last character equals the tail's first, the tail drops it,
                    // so the character is not doubled at the join.
                    if (head.length() > 0 && tail.length() > 0 && head.charAt(head.length() - 1) == tail.charAt(0)) {
                        tail = tail.substring(1);
                    }
                    // A head equal to its tail is skipped, and candidates that uniqueName rejects
                    // are left out.
                    if (!head.equals(tail)) {
                        // The separator follows the same h.a() rule as uniqueName.
                        final String unique = uniqueName(horse, head + (kairo.android.i.h.a() ? "" : " ") + tail, others);
                        if (unique != null) {
                            candidates.addElement(unique);
                        }
                    }
                }
            }
        }
        if (preferred.size() != 0) {
            candidates = preferred;
        }
        // One candidate is drawn at random. With none, the name falls back to the horse's own
        // factor name.
        return (candidates.size() > 0) ? candidates.elementAt(GeometryUtils.randomInt(candidates.size())) : uniqueName(horse, instance.factors[horse.factorIndex].name, others);
    }
    
    /**
     * All weights are lowered by (highest - 100), so the top weight becomes 100. Example: weights
     * 1000, 500 and 100 become 100, 0 and 0, so only the top text can be picked. A -1 index from
     * weightedRandomIndex yields null.
     */
    private static String pickWeighted(final Vector vector) {
        final int[] weights = new int[vector.size()];
        int highest = 0;
        for (int i = 0; i < vector.size(); ++i) {
            // Each entry is the Object[] {int[] {weight}, text} that addText builds.
            weights[i] = ((int[])((Object[])vector.elementAt(i))[0])[0];
            if (highest < weights[i]) {
                highest = weights[i];
            }
        }
        // With a highest weight of 100 or less the offset is 0 and the weights stay as they are.
        // Example: 100 and 50 keep their ratio.
        final int offset = RanchState.max(highest - 100, 0);
        for (int j = 0; j < weights.length; ++j) {
            weights[j] = RanchState.max(weights[j] - offset, 0);
        }
        final int weightedRandomIndex = GeometryUtils.weightedRandomIndex(weights);
        return (weightedRandomIndex == -1) ? null : (String)((Object[])vector.elementAt(weightedRandomIndex))[1];
    }
    
    /**
     * No fallback is given, so a part id missing from the pool is dropped.
     */
    private static void addUniqueId(final Vector vector, final int group, final int partId) {
        addUniqueId(vector, group, partId, -1);
    }
    
    /**
     * A part id missing from racePools[group].entries, whether out of range or null, is replaced
     * by the fallback. Example: frontShape 20 with coat 3 tries 23, and uses 20 if 23 is absent.
     * Groups other than 0 and 1 are not checked. Ids already in the vector, and -1, are never
     * added.
     */
    private static void addUniqueId(final Vector vector, final int group, int partId, int fallback) {
        if (group == 0) {
            if (partId != -1 && (Racehorse.util.racePools[0].entries.length <= partId || Racehorse.util.racePools[0].entries[partId] == null)) {
                partId = fallback;
            }
        }
        else if (group == 1 && partId != -1 && (Racehorse.util.racePools[1].entries.length <= partId || Racehorse.util.racePools[1].entries[partId] == null)) {
            partId = fallback;
        }
        if (partId != -1) {
            // From here fallback holds the id to add: the original id if the pool has it,
            // otherwise the fallback itself.
            fallback = partId;
        }
        if (fallback != -1) {
            for (int i = 0; i < vector.size(); ++i) {
                if (((Integer)vector.elementAt(i)).intValue() == fallback) {
                    return;
                }
            }
            // Ids are kept in insertion order, which is the order that partIds receives them.
            vector.addElement(new Integer(fallback));
        }
    }
    
    private static void addText(final Vector vector, final String text, final int weight) {
        // The weight is wrapped in a one-element int array, as pickWeighted expects.
        vector.addElement(new Object[] { new int[] { weight }, text });
    }
    
    /**
     * The shape is rounded down to tens. The 10s match only mark 1, the 50s match any mark except
     * 0, the 40s always match, and other bases never match. Example: shape 47 matches any mark.
     */
    public static boolean isGradeMatch(final int shape, final int mark) {
        final int base = shape / 10 * 10;
        return (base == 10) ? (mark == 1) : ((base == 50) ? (mark != 0) : (base == 40));
    }
    
    public static int gradeOf(final int value) {
        // Delegates to RanchState.scoreOf, as statGrade does for an effective stat.
        return RanchState.scoreOf(value);
    }
    
    /**
     * Stat 13 keeps the default 10, and an id not listed maps to -1.
     */
    public static int statMessageId(final int stat) {
        int messageId = 10;
        if (stat == 2) {
            messageId = 20;
        }
        else if (stat == 3) {
            messageId = 21;
        }
        else if (stat == 4) {
            messageId = 22;
        }
        else if (stat == 5) {
            messageId = 23;
        }
        else if (stat != 13) {
            // Example: stat 14 gives 11, stat 10 gives 24, stat 6 gives 13 and stat 9 gives 12.
            // Stats 0, 1, 11, 12 and 15 give -1.
            messageId = (stat == 14) ? 11 : ((stat == 10) ? 24 : ((stat == 6) ? 13 : ((stat == 7) ? 14 : ((stat == 8) ? 15 : ((stat == 9) ? 12 : -1)))));
        }
        return messageId;
    }
    
    public static int styleIndex(final int value) {
        // Returns its argument unchanged.
        return value;
    }
    
    /**
     * This needs Racehorse.util to be set, since it sizes the race and stage arrays from it. The
     * memory slots are sized by effective stat 15 and filled with -1. style is recomputed only
     * while it is -1.
     */
    private void resetState() {
        this.phase = 1;
        this.breedingReserved = false;
        this.entryIndex = -1;
        this.recovering = true;
        this.isFoal = false;
        this.condition = 0;
        this.lastPlace = -1;
        this.targetRaceIndex = -1;
        this.targetRaces = new int[2];
        this.slotCount = 4;
        this.score = 0;
        // Both target race entries start empty (-1).
        GeometryUtils.fill(this.targetRaces, -1);
        this.restCounter = 0;
        // An empty array, which setup fills unless flag 8 is set.
        this.appliedFactors = new int[0][];
        if (this.style == -1) {
            this.style = this.computeStyle();
        }
        // effectiveStat still sees the old memorySkills through bonusRows, so skill bonuses to
        // stat 15 from the previous slots count toward the new size.
        this.memorySkills = new int[this.effectiveStat(15)];
        GeometryUtils.fill(this.memorySkills, -1);
        // raceResults and raceWins are sized from util.entries here, and stagesWon from
        // util.stages.
        this.raceResults = new int[Racehorse.util.entries.length];
        this.raceWins = new int[Racehorse.util.entries.length];
        this.stagesWon = new boolean[Racehorse.util.stages.length];
        this.careerWins = 0;
        this.careerRaces = 0;
        this.earnings = 0L;
    }
    
    /**
     * Puts every schedule field back to idle: -1 for slot, race, rival and target, and 0 for time,
     * step and value. read calls it before the state-2 block reloads them.
     */
    private void resetSchedule() {
        this.scheduleSlot = -1;
        this.scheduleTime = 0;
        this.scheduleRace = -1;
        this.scheduleRival = -1;
        this.scheduleTarget = -1;
        this.scheduleStep = 0;
        this.scheduleValue = 0;
    }
    
    /**
     * This counts the races in the stage that this horse has won at least once.
     */
    public final int stageWins(final Stage stage) {
        int count = 0;
        for (int i = 0; i < stage.tasks.length; ++i) {
            final RaceProgram race = stage.tasks[i];
            if (this.raceWins[race.index] > 0) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * A pedigree type of -1 gives null. Type 0 resolves the factor's rank (its horse's index),
     * and any other type is a direct index into util.horses.
     */
    public final Racehorse parent(final boolean mother) {
        int[] entry;
        if (mother) {
            entry = this.pedigree[0];
        }
        else {
            entry = this.pedigree[1];
        }
        // A type 0 entry is turned into a horse index through util.factors[id].rank.
        return (entry[0] == -1) ? null : ((entry[0] == 0) ? ((Racehorse)Racehorse.util.horses.elementAt(Racehorse.util.factors[entry[1]].rank)) : ((Racehorse)Racehorse.util.horses.elementAt(entry[1])));
    }
    
    /**
     * Each call subtracts the factor penalties again, so it must run once per horse unless flag 8
     * is set. Penalties for stats whose statTable column 1 is 1 lower the limit; the rest lower
     * the stat.
     */
    public final void setup() {
        // Every horse passes through state 0. Flag 1 then moves it on to state 1, which also marks
        // it registered.
        this.setState(0);
        if (this.hasFlag(1)) {
            this.setState(1);
        }
        if (!this.hasFlag(8)) {
            final Factor factor = Racehorse.util.factors[this.factorIndex];
            // levels has one entry per training. Each skill keeps the higher level of the factor
            // and the learned list. Example: factor {5, 2} with learned {5, 3} and {7, 1} gives
            // {5, 3} and {7, 1}.
            final int[] levels = new int[Racehorse.util.trainings.length];
            for (int i = 0; i < factor.skills.length; ++i) {
                final int skillLevel = factor.skills[i][1];
                if (levels[factor.skills[i][0]] < skillLevel) {
                    levels[factor.skills[i][0]] = skillLevel;
                }
            }
            for (int j = 0; j < this.learnedSkills.length; ++j) {
                final int skillLevel = this.learnedSkills[j][1];
                if (levels[this.learnedSkills[j][0]] < skillLevel) {
                    levels[this.learnedSkills[j][0]] = skillLevel;
                }
            }
            final Vector vector = new Vector();
            // Rows are rebuilt in ascending skill id, and skills left at level 0 are dropped.
            for (int k = 0; k < levels.length; ++k) {
                if (levels[k] > 0) {
                    vector.addElement(new int[] { k, levels[k] });
                }
            }
            this.learnedSkills = new int[vector.size()][];
            for (int l = 0; l < this.learnedSkills.length; ++l) {
                this.learnedSkills[l] = (int[])vector.elementAt(l);
            }
        }
        if (!this.hasFlag(8)) {
            this.appliedFactors = GeometryUtils.copy(Racehorse.util.factors[this.factorIndex].penalties);
            for (int n = 0; n < this.appliedFactors.length; ++n) {
                final int type = this.appliedFactors[n][0];
                // Factor.scaledValue turns the stored amount into stat points, and
                // Factor.typeCodes gives the stat it targets.
                final int amount = Factor.scaledValue(type, this.appliedFactors[n][1]);
                final int statId = Factor.typeCodes[type][0];
                if (Racehorse.statTable[statId][1] == 1) {
                    this.statLimits[statId] -= amount;
                }
                else {
                    this.stats[statId] -= amount;
                }
            }
        }
    }
    
    /**
     * Calling setState(2) always reallocates the race arrays and resets the schedule, even when
     * the state is already 2. Moving to 3 or 4 drops every breeding record of this horse.
     */
    public final void setState(final int state) {
        if (this.state == 0 && state == 1) {
            // Only the move from state 0 to state 1 marks the horse registered.
            this.registered = true;
        }
        if (this.state == 2 && state != 2) {
            // Leaving state 2 clears both target races and the target index.
            this.targetRaceIndex = -1;
            this.targetRaces[1] = -1;
            this.targetRaces[0] = -1;
        }
        this.state = state;
        if (this.state == 2) {
            // racerRatios and itemUseCounts are sized from util at the time of the call, so they
            // follow the current racer and bonus slot counts.
            this.racerRatios = new float[Racehorse.util.racerSlots.length];
            this.targetRaces = new int[] { -1, -1 };
            this.targetRaceIndex = -1;
            this.itemUseCounts = new int[Racehorse.util.bonusSlots.length];
            this.raceStats = new int[6];
            this.condition = 0;
            this.resetSchedule();
        }
        if (state == 4 || state == 3) {
            final RanchState instance = RanchState.getInstance();
            // Moving to state 3 or 4 removes this horse's foal records and clears breedingReserved
            // before the housing handover.
            this.cancelBreeding();
            final Unit ownUnit = instance.findUnit(this);
            if (ownUnit != null) {
                final Racehorse foal = this.findFoal();
                Unit foalUnit;
                if (foal != null) {
                    foalUnit = instance.findUnit(foal);
                }
                else {
                    foalUnit = null;
                }
                // The foal takes over the parent's slot.
                if (foalUnit != null && ownUnit.housing != null && (foalUnit.housing == null || foalUnit.housing == ownUnit.housing)) {
                    foalUnit.housing = ownUnit.housing;
                    foalUnit.housingSlot = ownUnit.housingSlot;
                    foalUnit.housing.occupants[foalUnit.housingSlot] = foalUnit;
                    // This horse's unit loses its housing, and the foal's unit is now listed in
                    // that housing's occupants at the same slot.
                    ownUnit.housing = null;
                }
            }
        }
    }
    
    /**
     * ignoreLimit, or a limit of 0 or below, caps at the table maximum. increasing is taken before
     * clamping, so a delta clamped to 0 still counts as an increase.
     */
    public final void applyStatChange(final int stat, int delta, final boolean ignoreLimit) {
        int limit;
        if (!ignoreLimit) {
            limit = this.statLimit(stat);
        }
        else {
            limit = 0;
        }
        if (limit <= 0) {
            limit = Racehorse.statTable[stat][5];
        }
        final boolean increasing = delta > 0;
        // Negative deltas stop at 0. Example: a stat of 40 with -60 becomes a delta of -40.
        if (delta < 0 && this.stats[stat] + delta < 0) {
            delta = -this.stats[stat];
        }
        // Positive deltas stop at the limit. Example: 90 with +20 and limit 100 becomes +10. A
        // stat already above the limit gets 0.
        if (delta > 0 && this.stats[stat] + delta > limit) {
            delta = RanchState.max(limit - this.stats[stat], 0);
        }
        // Fatigue reaching its limit from below moves the condition one step through
        // nextCondition. Example: 90 plus 15 with limit 100 clamps to 100 and triggers it. Fatigue
        // that is already at the limit never triggers it again.
        if (stat == 1 && increasing) {
            final int fatigueLimit = this.statLimit(1);
            if (this.stats[1] < fatigueLimit) {
                this.stats[1] = RanchState.clamp(delta + this.stats[1], 0, this.statLimit(1));
                if (this.stats[1] >= fatigueLimit) {
                    final int next = this.nextCondition();
                    if (next != -1) {
                        this.setCondition(next);
                    }
                }
            }
            else {
                this.stats[1] = RanchState.clamp(delta + this.stats[1], 0, this.statLimit(1));
            }
        }
        else if (stat == 12 && delta < 0 && this.condition != 0) {
            this.stats[stat] = RanchState.max(delta + this.stats[stat], 0);
            if (this.stats[stat] <= 0) {
                final Choice choice = new Choice(69);
                choice.subject = this;
                RanchState.queueChoice(choice);
                // A failing logEvent is ignored, so the condition still goes back to 0.
                try {
                    Racehorse.util.logEvent(239, this.name);
                }
                catch (Exception ex) {}
                this.setCondition(0);
            }
        }
        else {
            // Every other stat, including stat 12 while the condition is 0, just adds the clamped
            // delta.
            this.stats[stat] += delta;
        }
    }
    
    /**
     * Fields are read in the same order and widths that write() uses, and several blocks depend on
     * the state read first. Any field added here must also be added to write() at the same
     * position.
     */
    public final void read(final InputStream inputStream) {
        // If the previous record's parent-block check consumed a byte that was not a block length,
        // that byte stands in for this record's state, and it is cleared so only one record uses
        // it. pendingState is static, so records must be read one after another from the same
        // stream.
        if (Racehorse.pendingState == null) {
            this.state = kairo.android.i.l.c(inputStream);
        }
        else {
            this.state = Racehorse.pendingState[0];
            Racehorse.pendingState = null;
        }
        this.name = kairo.android.i.l.i(inputStream);
        this.age = kairo.android.i.l.d(inputStream);
        this.kind = kairo.android.i.l.c(inputStream);
        this.frontShape = kairo.android.i.l.c(inputStream);
        this.backShape = kairo.android.i.l.c(inputStream);
        this.coat = kairo.android.i.l.c(inputStream);
        this.factorIndex = kairo.android.i.l.c(inputStream);
        if (this.state == 2 || this.state == 3) {
            // breedingReserved is present only in states 2 and 3, matching write.
            this.breedingReserved = kairo.android.i.l.g(inputStream);
        }
        this.patternOffset = kairo.android.i.l.c(inputStream);
        this.patternFront = kairo.android.i.l.d(inputStream);
        this.patternBack = kairo.android.i.l.d(inputStream);
        this.maneType = kairo.android.i.l.c(inputStream);
        this.tailType = kairo.android.i.l.c(inputStream);
        this.faceMark = kairo.android.i.l.c(inputStream);
        for (int i = 0; i < this.markings.length; ++i) {
            this.markings[i] = kairo.android.i.l.g(inputStream);
        }
        this.headPart = kairo.android.i.l.d(inputStream);
        this.bodyPart = kairo.android.i.l.d(inputStream);
        // read always builds six pedigree rows, so write must be given a pedigree of exactly six
        // rows.
        this.pedigree = new int[6][2];
        for (int j = 0; j < this.pedigree.length; ++j) {
            this.pedigree[j][0] = kairo.android.i.l.c(inputStream);
            this.pedigree[j][1] = kairo.android.i.l.d(inputStream);
        }
        this.level = kairo.android.i.l.c(inputStream);
        this.price = kairo.android.i.l.e(inputStream);
        // Always sixteen stats, whatever length write was given.
        this.stats = new int[16];
        for (int k = 0; k < this.stats.length; ++k) {
            this.stats[k] = kairo.android.i.l.d(inputStream);
        }
        // A count comes first, then one {skill, level} pair per row.
        this.learnedSkills = new int[kairo.android.i.l.c(inputStream)][2];
        for (int l = 0; l < this.learnedSkills.length; ++l) {
            this.learnedSkills[l][0] = kairo.android.i.l.c(inputStream);
            this.learnedSkills[l][1] = kairo.android.i.l.c(inputStream);
        }
        // These arrays are sized from util.ranks, and the sparse index/value pairs that follow
        // fill them. Entries that are not listed stay 0.
        this.raceResults = new int[Racehorse.util.ranks.length];
        this.raceWins = new int[Racehorse.util.ranks.length];
        this.stagesWon = new boolean[Racehorse.util.stages.length];
        final byte resultCount = kairo.android.i.l.c(inputStream);
        for (int n = 0; n < resultCount; ++n) {
            final byte index = kairo.android.i.l.c(inputStream);
            final short value = kairo.android.i.l.d(inputStream);
            this.raceResults[index] = value;
        }
        final byte winCount = kairo.android.i.l.c(inputStream);
        for (int n = 0; n < winCount; ++n) {
            final byte index = kairo.android.i.l.c(inputStream);
            final byte value = kairo.android.i.l.c(inputStream);
            this.raceWins[index] = value;
        }
        final byte stageCount = kairo.android.i.l.c(inputStream);
        // Each listed index marks one won stage.
        for (int n = 0; n < stageCount; ++n) {
            final byte index = kairo.android.i.l.c(inputStream);
            this.stagesWon[index] = true;
        }
        this.careerWins = kairo.android.i.l.d(inputStream);
        this.careerRaces = kairo.android.i.l.d(inputStream);
        this.earnings = kairo.android.i.l.f(inputStream);
        // A count comes first, then one {type, amount} pair per row.
        this.appliedFactors = new int[kairo.android.i.l.c(inputStream)][2];
        for (int n = 0; n < this.appliedFactors.length; ++n) {
            this.appliedFactors[n][0] = kairo.android.i.l.c(inputStream);
            this.appliedFactors[n][1] = kairo.android.i.l.c(inputStream);
        }
        // With flag 4 and no applied factors in the stream, stats and limits are taken from
        // horseList[index] and the factor penalties are subtracted again, as in setup().
        if (this.hasFlag(4) && this.appliedFactors.length == 0) {
            final Racehorse saved = Racehorse.util.horseList[this.index];
            this.statLimits = GeometryUtils.copy(saved.statLimits);
            this.stats = GeometryUtils.copy(saved.stats);
            this.appliedFactors = GeometryUtils.copy(Racehorse.util.factors[this.factorIndex].penalties);
            for (int n = 0; n < this.appliedFactors.length; ++n) {
                final int type = this.appliedFactors[n][0];
                final int amount = Factor.scaledValue(type, this.appliedFactors[n][1]);
                final int statId = Factor.typeCodes[type][0];
                if (Racehorse.statTable[statId][1] == 1) {
                    this.statLimits[statId] -= amount;
                }
                else {
                    this.stats[statId] -= amount;
                }
            }
        }
        if (this.state == 4) {
            // State 4 stores no limits. statLimits therefore becomes the same array object as
            // stats, and any later change to one shows in the other.
            this.statLimits = this.stats;
            this.registered = false;
            this.score = 0;
        }
        else {
            // Sixteen limits, then registration, score, phase, style and a count-prefixed list of
            // memory skills.
            this.statLimits = new int[16];
            for (int n = 0; n < this.statLimits.length; ++n) {
                this.statLimits[n] = kairo.android.i.l.d(inputStream);
            }
            this.registered = kairo.android.i.l.g(inputStream);
            this.score = kairo.android.i.l.e(inputStream);
            this.phase = kairo.android.i.l.c(inputStream);
            this.style = kairo.android.i.l.c(inputStream);
            this.memorySkills = new int[kairo.android.i.l.c(inputStream)];
            for (int n = 0; n < this.memorySkills.length; ++n) {
                this.memorySkills[n] = kairo.android.i.l.c(inputStream);
            }
        }
        // The state-2 block, in the same order that write emits it.
        if (this.state == 2) {
            this.racerRatios = new float[Racehorse.util.racerSlots.length];
            for (int n = 0; n < this.racerRatios.length; ++n) {
                this.racerRatios[n] = kairo.android.i.l.h(inputStream);
            }
            this.targetRaces = new int[2];
            for (int n = 0; n < this.targetRaces.length; ++n) {
                this.targetRaces[n] = kairo.android.i.l.d(inputStream);
            }
            this.targetRaceIndex = kairo.android.i.l.d(inputStream);
            this.isFoal = kairo.android.i.l.g(inputStream);
            if (this.isFoal) {
                // growth and growthTarget are present only when isFoal was written as true.
                this.growth = kairo.android.i.l.e(inputStream);
                this.growthTarget = kairo.android.i.l.e(inputStream);
            }
            this.entryIndex = kairo.android.i.l.e(inputStream);
            this.itemUseCounts = new int[Racehorse.util.bonusSlots.length];
            // Only the first useCount entries are filled. Any others stay 0.
            final byte useCount = kairo.android.i.l.c(inputStream);
            for (int n = 0; n < useCount; ++n) {
                this.itemUseCounts[n] = kairo.android.i.l.c(inputStream);
            }
            this.recovering = kairo.android.i.l.g(inputStream);
            this.slotCount = kairo.android.i.l.c(inputStream);
            this.raceStats = new int[6];
            for (int n = 0; n < this.raceStats.length; ++n) {
                this.raceStats[n] = kairo.android.i.l.d(inputStream);
            }
            this.condition = kairo.android.i.l.c(inputStream);
            this.lastPlace = kairo.android.i.l.c(inputStream);
            this.paceFactor = kairo.android.i.l.h(inputStream);
            this.spurtFactor = kairo.android.i.l.h(inputStream);
            this.restCounter = kairo.android.i.l.c(inputStream);
        }
        // The parent block follows only for a foal, as write() emits it (isFoal is read only in
        // state 2); a horse bred here that has grown up has none.
        final boolean hasParentData = this.isFoal;
        // Runs before the optional blocks, so a horse outside state 2 ends with an idle schedule.
        this.resetSchedule();
        if (hasParentData) {
            // Returning early also skips the schedule fields below, so they keep the values
            // resetSchedule just set.
            final byte statCount = kairo.android.i.l.c(inputStream);
            if (statCount != 16) {
                // Not a parent block: the byte is kept as the next record's state.
                Racehorse.pendingState = new int[] { statCount };
                return;
            }
            this.foalBaseStats = new int[statCount];
            for (int n = 0; n < this.foalBaseStats.length; ++n) {
                this.foalBaseStats[n] = kairo.android.i.l.d(inputStream);
            }
            // Each parent array has its own length prefix, so its size follows what write stored.
            this.parentStats = new int[kairo.android.i.l.c(inputStream)];
            for (int n = 0; n < this.parentStats.length; ++n) {
                this.parentStats[n] = kairo.android.i.l.d(inputStream);
            }
            this.parentLimits = new int[kairo.android.i.l.c(inputStream)];
            for (int n = 0; n < this.parentLimits.length; ++n) {
                this.parentLimits[n] = kairo.android.i.l.d(inputStream);
            }
            this.parentBonus = kairo.android.i.l.e(inputStream);
            this.parentPotential = kairo.android.i.l.e(inputStream);
            this.parentSlot = kairo.android.i.l.e(inputStream);
            this.parentFactors = new int[kairo.android.i.l.c(inputStream)][2];
            for (int n = 0; n < this.parentFactors.length; ++n) {
                this.parentFactors[n][0] = kairo.android.i.l.c(inputStream);
                this.parentFactors[n][1] = kairo.android.i.l.c(inputStream);
            }
            this.parentBonusRows = new int[kairo.android.i.l.c(inputStream)][2];
            for (int n = 0; n < this.parentBonusRows.length; ++n) {
                this.parentBonusRows[n][0] = kairo.android.i.l.c(inputStream);
                this.parentBonusRows[n][1] = kairo.android.i.l.c(inputStream);
            }
        }
        if (this.state == 2) {
            // The schedule block is present only in state 2 and closes the record.
            this.scheduleSlot = kairo.android.i.l.c(inputStream);
            this.scheduleTime = kairo.android.i.l.e(inputStream);
            this.scheduleRace = kairo.android.i.l.c(inputStream);
            this.scheduleRival = kairo.android.i.l.c(inputStream);
            this.scheduleTarget = kairo.android.i.l.c(inputStream);
            this.scheduleStep = kairo.android.i.l.c(inputStream);
            this.scheduleValue = kairo.android.i.l.d(inputStream);
        }
    }
    
    /**
     * The order and widths here must match read() field for field. Many values are cast to byte or
     * short, so anything outside -128..127 or -32768..32767 is stored wrapped.
     */
    public final void write(final OutputStream outputStream) throws IOException {
        // The state is written first so that read can choose the optional blocks before reaching
        // them.
        kairo.android.i.l.a(outputStream, (byte)this.state);
        kairo.android.i.l.a(outputStream, this.name);
        kairo.android.i.l.a(outputStream, (short)this.age);
        kairo.android.i.l.a(outputStream, (byte)this.kind);
        kairo.android.i.l.a(outputStream, (byte)this.frontShape);
        kairo.android.i.l.a(outputStream, (byte)this.backShape);
        kairo.android.i.l.a(outputStream, (byte)this.coat);
        kairo.android.i.l.a(outputStream, (byte)this.factorIndex);
        if (this.state == 2 || this.state == 3) {
            kairo.android.i.l.a(outputStream, this.breedingReserved);
        }
        kairo.android.i.l.a(outputStream, (byte)this.patternOffset);
        kairo.android.i.l.a(outputStream, (short)this.patternFront);
        kairo.android.i.l.a(outputStream, (short)this.patternBack);
        kairo.android.i.l.a(outputStream, (byte)this.maneType);
        kairo.android.i.l.a(outputStream, (byte)this.tailType);
        kairo.android.i.l.a(outputStream, (byte)this.faceMark);
        for (int i = 0; i < this.markings.length; ++i) {
            kairo.android.i.l.a(outputStream, this.markings[i]);
        }
        kairo.android.i.l.a(outputStream, (short)this.headPart);
        kairo.android.i.l.a(outputStream, (short)this.bodyPart);
        for (int j = 0; j < this.pedigree.length; ++j) {
            kairo.android.i.l.a(outputStream, (byte)this.pedigree[j][0]);
            kairo.android.i.l.a(outputStream, (short)this.pedigree[j][1]);
        }
        kairo.android.i.l.a(outputStream, (byte)this.level);
        // The price is written at full width, unlike the byte or short casts on either side of it.
        kairo.android.i.l.a(outputStream, this.price);
        for (int k = 0; k < this.stats.length; ++k) {
            kairo.android.i.l.a(outputStream, (short)this.stats[k]);
        }
        kairo.android.i.l.a(outputStream, (byte)this.learnedSkills.length);
        for (int l = 0; l < this.learnedSkills.length; ++l) {
            kairo.android.i.l.a(outputStream, (byte)this.learnedSkills[l][0]);
            kairo.android.i.l.a(outputStream, (byte)this.learnedSkills[l][1]);
        }
        // Race results, wins and won stages are stored sparsely as index/value pairs, and only
        // non-zero entries are written; read() leaves the others at zero. Indices are cast to
        // byte.
        final Vector<int[]> results = new Vector<int[]>();
        for (int n = 0; n < this.raceResults.length; ++n) {
            if (this.raceResults[n] > 0) {
                results.addElement(new int[] { n, this.raceResults[n] });
            }
        }
        final Vector<int[]> wins = new Vector<int[]>();
        for (int n = 0; n < this.raceWins.length; ++n) {
            if (this.raceWins[n] > 0) {
                wins.addElement(new int[] { n, this.raceWins[n] });
            }
        }
        final Vector<int[]> stagesDone = new Vector<int[]>();
        for (int n = 0; n < this.stagesWon.length; ++n) {
            if (this.stagesWon[n]) {
                stagesDone.addElement(new int[] { n });
            }
        }
        // Each sparse list is written as a count followed by its pairs, in this order: results,
        // wins, stages.
        kairo.android.i.l.a(outputStream, (byte)results.size());
        for (int n = 0; n < results.size(); ++n) {
            final int[] row = results.elementAt(n);
            kairo.android.i.l.a(outputStream, (byte)row[0]);
            kairo.android.i.l.a(outputStream, (short)row[1]);
        }
        kairo.android.i.l.a(outputStream, (byte)wins.size());
        for (int n = 0; n < wins.size(); ++n) {
            final int[] row = wins.elementAt(n);
            kairo.android.i.l.a(outputStream, (byte)row[0]);
            kairo.android.i.l.a(outputStream, (byte)row[1]);
        }
        kairo.android.i.l.a(outputStream, (byte)stagesDone.size());
        for (int n = 0; n < stagesDone.size(); ++n) {
            kairo.android.i.l.a(outputStream, (byte)stagesDone.elementAt(n)[0]);
        }
        kairo.android.i.l.a(outputStream, (short)this.careerWins);
        kairo.android.i.l.a(outputStream, (short)this.careerRaces);
        // earnings is written as a long, read back by the matching call in read.
        kairo.android.i.l.a(outputStream, this.earnings);
        kairo.android.i.l.a(outputStream, (byte)this.appliedFactors.length);
        for (int n = 0; n < this.appliedFactors.length; ++n) {
            kairo.android.i.l.a(outputStream, (byte)this.appliedFactors[n][0]);
            kairo.android.i.l.a(outputStream, (byte)this.appliedFactors[n][1]);
        }
        // This mirrors read(): for state 4 nothing is written for limits, registration, score,
        // phase, style or memory skills.
        if (this.state != 4) {
            for (int n = 0; n < this.statLimits.length; ++n) {
                kairo.android.i.l.a(outputStream, (short)this.statLimits[n]);
            }
            kairo.android.i.l.a(outputStream, this.registered);
            kairo.android.i.l.a(outputStream, this.score);
            kairo.android.i.l.a(outputStream, (byte)this.phase);
            kairo.android.i.l.a(outputStream, (byte)this.style);
            kairo.android.i.l.a(outputStream, (byte)this.memorySkills.length);
            for (int n = 0; n < this.memorySkills.length; ++n) {
                kairo.android.i.l.a(outputStream, (byte)this.memorySkills[n]);
            }
        }
        // The state-2 block. Its order must match read: ratios, targets, target index, foal
        // growth, entry index, item uses, recovering, slot count, race stats, condition, last
        // place, pace, spurt, rest counter.
        if (this.state == 2) {
            for (int n = 0; n < this.racerRatios.length; ++n) {
                kairo.android.i.l.a(outputStream, this.racerRatios[n]);
            }
            for (int n = 0; n < this.targetRaces.length; ++n) {
                kairo.android.i.l.a(outputStream, (short)this.targetRaces[n]);
            }
            kairo.android.i.l.a(outputStream, (short)this.targetRaceIndex);
            kairo.android.i.l.a(outputStream, this.isFoal);
            if (this.isFoal) {
                kairo.android.i.l.a(outputStream, this.growth);
                kairo.android.i.l.a(outputStream, this.growthTarget);
            }
            kairo.android.i.l.a(outputStream, this.entryIndex);
            // read() sizes itemUseCounts from util.bonusSlots and fills only as many entries
            // as this count, so the count must not exceed that length.
            kairo.android.i.l.a(outputStream, (byte)this.itemUseCounts.length);
            for (int n = 0; n < this.itemUseCounts.length; ++n) {
                kairo.android.i.l.a(outputStream, (byte)this.itemUseCounts[n]);
            }
            kairo.android.i.l.a(outputStream, this.recovering);
            kairo.android.i.l.a(outputStream, (byte)this.slotCount);
            for (int n = 0; n < this.raceStats.length; ++n) {
                kairo.android.i.l.a(outputStream, (short)this.raceStats[n]);
            }
            kairo.android.i.l.a(outputStream, (byte)this.condition);
            kairo.android.i.l.a(outputStream, (byte)this.lastPlace);
            kairo.android.i.l.a(outputStream, this.paceFactor);
            kairo.android.i.l.a(outputStream, this.spurtFactor);
            kairo.android.i.l.a(outputStream, (byte)this.restCounter);
        }
        // This block must start with the length of foalBaseStats, which is 16; read() reads it
        // for a foal and checks for that value.
        if (this.isFoal && this.state == 2) {
            kairo.android.i.l.a(outputStream, (byte)this.foalBaseStats.length);
            for (int n = 0; n < this.foalBaseStats.length; ++n) {
                kairo.android.i.l.a(outputStream, (short)this.foalBaseStats[n]);
            }
            kairo.android.i.l.a(outputStream, (byte)this.parentStats.length);
            for (int n = 0; n < this.parentStats.length; ++n) {
                kairo.android.i.l.a(outputStream, (short)this.parentStats[n]);
            }
            kairo.android.i.l.a(outputStream, (byte)this.parentLimits.length);
            for (int n = 0; n < this.parentLimits.length; ++n) {
                kairo.android.i.l.a(outputStream, (short)this.parentLimits[n]);
            }
            kairo.android.i.l.a(outputStream, this.parentBonus);
            kairo.android.i.l.a(outputStream, this.parentPotential);
            kairo.android.i.l.a(outputStream, this.parentSlot);
            kairo.android.i.l.a(outputStream, (byte)this.parentFactors.length);
            for (int n = 0; n < this.parentFactors.length; ++n) {
                kairo.android.i.l.a(outputStream, (byte)this.parentFactors[n][0]);
                kairo.android.i.l.a(outputStream, (byte)this.parentFactors[n][1]);
            }
            kairo.android.i.l.a(outputStream, (byte)this.parentBonusRows.length);
            for (int n = 0; n < this.parentBonusRows.length; ++n) {
                kairo.android.i.l.a(outputStream, (byte)this.parentBonusRows[n][0]);
                kairo.android.i.l.a(outputStream, (byte)this.parentBonusRows[n][1]);
            }
        }
        // The schedule block is written last, after any parent block, as read expects.
        if (this.state == 2) {
            kairo.android.i.l.a(outputStream, (byte)this.scheduleSlot);
            kairo.android.i.l.a(outputStream, this.scheduleTime);
            kairo.android.i.l.a(outputStream, (byte)this.scheduleRace);
            kairo.android.i.l.a(outputStream, (byte)this.scheduleRival);
            kairo.android.i.l.a(outputStream, (byte)this.scheduleTarget);
            kairo.android.i.l.a(outputStream, (byte)this.scheduleStep);
            kairo.android.i.l.a(outputStream, (short)this.scheduleValue);
        }
    }
    
    /**
     * Both memory and learned skills count.
     */
    public final boolean hasSkill(final Ability training) {
        for (int i = 0; i < this.memorySkills.length; ++i) {
            // Skills are matched by training.index, for memory slots and for learned rows alike.
            if (this.memorySkills[i] == training.index) {
                return true;
            }
        }
        for (int j = 0; j < this.learnedSkills.length; ++j) {
            if (this.learnedSkills[j][0] == training.index) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns {rate, boosted rate, clamp flag} in the shared rateScratch array. Both rates compare
     * effective stat 8 plus the scaled bonus against training.getMaxValue(), and the boosted rate
     * adds an extra amount chosen by progress values 74 and 75.
     */
    public final int[] successRates(final Ability training, final int bonus) {
        // A bonus above 100 after scaling is only half counted. Example: a bonus of 200 scales to
        // 150, which becomes 100 + 50 / 2 = 125.
        int scaledBonus = bonus * 75 / 100;
        if (scaledBonus > 100) {
            scaledBonus -= 100;
            scaledBonus = scaledBonus / 2 + 100;
        }
        // rateScratch is one static array shared by every call. The returned rates are
        // overwritten by the next successRates call on any horse.
        final int[] rates = Racehorse.rateScratch;
        final int power = this.effectiveStat(8) + scaledBonus;
        final int difficulty = training.getMaxValue();
        final int low = RanchState.max(difficulty - 30, 0);
        // The rate rises linearly from low to difficulty. Example: difficulty 50 and power 44 give
        // low 20, so (44 - 20) * 100 / 30 = 80. training.getMaxValue() must be above 0, otherwise the
        // divisor is 0.
        int rate = RanchState.clamp((power - low) * 100 / (RanchState.max(difficulty, 0) - low), 5, 95);
        if (low - 20 <= rate) {
            rate = RanchState.max(rate, 5);
        }
        rates[0] = rate;
        rates[2] = 0;
        // rates[2] flags the clamp: -1 at the 5 floor, 1 at the 95 ceiling, 0 otherwise.
        if (rate <= 5) {
            rates[2] = -1;
        }
        else if (rate >= 95) {
            rates[2] = 1;
        }
        int extra;
        // The boosted rate adds 30 while progress value 74 is 0. Otherwise progress value 75
        // chooses 5, 7 or 10 for modes 1 to 3, and 0 for any other mode.
        if (Racehorse.util.vars.values[74] == 0) {
            extra = 30;
        }
        else {
            final int mode = Racehorse.util.vars.values[75];
            extra = (mode == 1) ? 5 : 0;
            if (mode == 2) {
                extra = 7;
            }
            if (mode == 3) {
                extra = 10;
            }
        }
        // Example: difficulty 50 and power 44 plus an extra of 30 give (74 - 20) * 100 / 30 = 180.
        // That clamps to 95, which is then reported as 100.
        final int boostedPower = scaledBonus + this.effectiveStat(8) + extra;
        final int boostedDifficulty = training.getMaxValue();
        final int boostedLow = RanchState.max(boostedDifficulty - 30, 0);
        final int boostedRate = RanchState.clamp((boostedPower - boostedLow) * 100 / (RanchState.max(boostedDifficulty, 0) - boostedLow), 5, 95);
        rates[1] = (boostedLow - 20 <= boostedRate) ? RanchState.max(boostedRate, 5) : boostedRate;
        // A boosted rate at the 95 ceiling is reported as a certain 100.
        if (rates[1] >= 95) {
            rates[1] = 100;
        }
        return rates;
    }
    
    /**
     * Only effects with a non-zero result are returned, as {type, amount} rows. The method reads
     * itemUseCounts, which exists only after setState(2) or read() in state 2.
     */
    public final int[][] itemEffects(final Item facility) {
        // useCount is the number of times this facility was used before, read from its slot in
        // itemUseCounts.
        final int useCount = this.itemUseCounts[facility.index];
        final Vector vector = new Vector();
        for (int i = 0; i < facility.effects.length; ++i) {
            final int type = facility.effects[i][0];
            int amount = facility.effects[i][1];
            // Item.effectStatIds maps the effect type to a stat. With -1 there is no stat, and
            // both limit and current stay 0.
            final int statId = Item.effectStatIds[type];
            int limit = 0;
            int current;
            if (statId != -1) {
                limit = this.statLimit(statId);
                if (limit <= 0) {
                    limit = Racehorse.statTable[statId][5];
                }
                current = this.stats[statId];
            }
            else {
                current = 0;
            }
            switch (type) {
                case 0: {
                    if (amount > 0) {
                        // Positive type-0 amounts are cut to the room left. Example: limit 100,
                        // current 70 and +50 give 30.
                        amount = RanchState.min(amount, limit - current);
                        break;
                    }
                    if (amount < 0) {
                        // A negative type-0 amount shrinks by 5 for each year over 7 and is
                        // dropped once it reaches 0. Example: age 9 with -20 gives -10. Age 12
                        // gives +5, which becomes 0 and is dropped.
                        amount = RanchState.max(RanchState.min((this.age - 7) * 5 + amount, 0), -current);
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4: {
                    // Repeated use of the same facility weakens its effect.
                    if (!facility.hasFlag(16)) {
                        // Each prior use keeps 75 percent of the amount unless facility flag 16 is
                        // set. Example: 40 after two uses gives 30, then 22.
                        for (int n = 0; n < useCount; ++n) {
                            amount = amount * 75 / 100;
                        }
                    }
                    // At or above the horse's limit the gain is halved, but it may then rise up to
                    // the table maximum.
                    if (amount > 0 && limit > 0) {
                        if (current >= limit) {
                            amount /= 2;
                        }
                        // Example: current 250 with limit 250 and +40 halves to 20, then fits
                        // under the table maximum of 300.
                        limit = Racehorse.statTable[statId][5];
                    }
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8: {
                    if (!facility.hasFlag(16)) {
                        for (int n = 0; n < useCount; ++n) {
                            amount = amount * 75 / 100;
                        }
                    }
                    // Types 5..8 always use the table maximum as their cap, so the horse's own
                    // limit plays no part.
                    limit = Racehorse.statTable[statId][5];
                    break;
                }
                case 9: {
                    if (amount > 0) {
                        // Type 9 follows type 0's cap for gains, and its losses stop at the
                        // current value, with no age adjustment.
                        amount = RanchState.min(amount, limit - current);
                        break;
                    }
                    if (amount < 0) {
                        amount = RanchState.max(amount, -current);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            if (statId != -1) {
                // The final clamp, shared by every type with a stat, matches applyStatChange.
                // Example: stat 280 with +40 and cap 300 gives +20.
                if (amount < 0 && this.stats[statId] + amount < 0) {
                    amount = -this.stats[statId];
                }
                if (amount > 0 && this.stats[statId] + amount > limit) {
                    amount = RanchState.max(limit - this.stats[statId], 0);
                }
            }
            // Effects cut to 0 are left out, so an empty result means the facility would change
            // nothing.
            if (amount != 0) {
                vector.addElement(new int[] { type, amount });
            }
        }
        final int[][] effects = new int[vector.size()][];
        for (int j = 0; j < vector.size(); ++j) {
            effects[j] = (int[])vector.elementAt(j);
        }
        return effects;
    }
    
    /**
     * Returns 0 when stats is null. Stat 9 is scaled by age and kept at 1 or more. Ability
     * bonuses from both learned and memory skills are added for effects that name this stat.
     */
    public final int effectiveStat(final int stat) {
        int total = 0;
        if (this.stats != null) {
            int base = this.stats[stat];
            if (stat == 9) {
                // Stat 9 is multiplied by a percentage from the a_2 call on age - 3, divided by
                // 100, and never falls below 1.
                base = RanchState.max(base * kairo.android.c.a_2.a(100, 0, 5, this.age - 3, -20) / 100, 1);
            }
            // bonusRows returns the shared cache, so the rows are read right away, before any
            // other horse's call can overwrite them.
            final int[][] rows = this.bonusRows();
            int bonus = 0;
            for (int i = 0; i < rows.length; ++i) {
                if (rows[i][0] != -1) {
                    final Ability training = Racehorse.util.trainings[rows[i][0]];
                    final int skillLevel = rows[i][1];
                    for (int n = 0; n < training.effects.length; ++n) {
                        // An effect counts toward this stat when Ability.nameRefs for its effect
                        // type names the stat. Its value is computed at the row's level.
                        if (Ability.nameRefs[training.effects[n][0]][0] == stat) {
                            bonus += training.computeValue(n, skillLevel);
                        }
                    }
                }
            }
            total = base + bonus;
        }
        return total;
    }
    
    public final int itemEffectLevel(final Item facility) {
        // Example: +2 on a stat with statTable column 0 set, plus +5 on another stat, sums to -2 +
        // 5 = 3, which gives level 1.
        final int[][] effects = this.itemEffects(facility);
        int sum = 0;
        for (int i = 0; i < effects.length; ++i) {
            final int type = effects[i][0];
            int amount = effects[i][1];
            final int statId = Item.effectStatIds[type];
            if (statId != -1) {
                // Stats whose statTable column 0 is 1 count against the level. Effects with no
                // stat add 10. Sums of 1..3 give 1, 4..8 give 2, and above 8 give 3; a sum of 0 or
                // below gives 0.
                if (Racehorse.statTable[statId][0] == 1) {
                    amount = -amount;
                }
                sum += amount;
            }
            else {
                sum += 10;
            }
        }
        return (sum > 0) ? ((sum <= 3) ? 1 : ((sum <= 8) ? 2 : 3)) : 0;
    }
    
    /**
     * Always returns null after moving to state 1.
     */
    public final Choice activate() {
        // Only moves the horse to state 1. Coming from state 0, that marks it registered.
        this.setState(1);
        return null;
    }
    
    /** Applies the rewards of stage stageIndex to this horse (its training after the race). */
    public final void trainingStage(final int stageIndex) {
        Racehorse.util.applyEffects(Racehorse.util.stages[stageIndex].rewards, true, this.name, this, 0);
    }

    /** Fatigue points a horse away from its stable gains a day. */
    public static float getRate(final int perDay) {
        // Returns the per-day value unchanged, as a float.
        return perDay;
    }

    public final String growthText(final boolean detailed) {
        // Example: 1036800 still to grow at timeInMonth 0 gives 259200 / 86400 = 3.
        final int months = ((this.growthTarget - this.growth) / 4 + Racehorse.util.timeInMonth()) / 86400;
        // detailed picks the longer wording. Both wordings show months when it is above 0, and a
        // shorter fixed text is used otherwise.
        if (months > 0) {
            return detailed ? BaseScreen.formatNumberText("\u6210\u99ac\u3078\u6b8b\u308a <0>\u30f6\u6708\u307b\u3069\u5fc5\u8981\u3067\u3059", months) : BaseScreen.formatNumberText("\u6b8b\u308a <0>\u30f6\u6708\u3067\u6210\u9577", months);
        }
        return detailed ? kairo.android.i.h.b("\u305d\u308d\u305d\u308d\u6210\u99ac\u306b\u80b2\u3061\u305d\u3046\u3067\u3059") : kairo.android.i.h.b("\u305d\u308d\u305d\u308d\u6210\u9577\u3057\u305d\u3046");
    }
    
    public final int[] baseSuccessRates(final Ability training) {
        // Calls successRates with no bonus, so the returned array is the same shared rateScratch.
        return this.successRates(training, 0);
    }
    
    public final int levelCost() {
        // Returns -1 from level 9 upward.
        return (this.level >= 9) ? -1 : kairo.android.c.a_2.a(100, 800, 8, this.level, 0);
    }
    
    public final void changeStat(final int stat, final int delta) {
        // Applies the change under the horse's own limit, falling back to the table maximum when
        // that limit is 0 or below.
        this.applyStatChange(stat, delta, false);
    }
    
    /**
     * A stored limit of -1 means the table maximum.
     */
    public final int statLimit(final int stat) {
        return (this.statLimits[stat] == -1) ? Racehorse.statTable[stat][5] : this.statLimits[stat];
    }

    public final int getStat(final int stat) {
        // getStat and getStatMax forward to effectiveStat and statLimit.
        return effectiveStat(stat);
    }

    public final int getStatMax(final int stat) {
        return statLimit(stat);
    }
    
    /**
     * Only state 2 has a real aptitude; other states get 100. The deviation of stat 13 + surface
     * from 100 is cut to 10 percent on track condition 1 and to 50 percent on condition 2. The
     * result has a floor of 50, any part above 120 is halved, and the whole is clamped to 50..140.
     * Example: 160 on condition 2 gives 100 + 30 = 130, then 125.
     */
    public final int surfaceAptitude(final int surface, final int trackCondition) {
        int aptitude;
        if (this.state != 2) {
            aptitude = 100;
        }
        else {
            // Surface 0 reads stat 13 and surface 1 reads stat 14.
            int value = this.effectiveStat(surface + 13) - 100;
            if (trackCondition == 1) {
                value = value * 10 / 100;
            }
            if (trackCondition == 2) {
                value = value * 50 / 100;
            }
            value += 100;
            if (value < 50) {
                value = 50;
            }
            if (value > 120) {
                value -= 120;
                value = value / 2 + 120;
            }
            aptitude = RanchState.clamp(value, 50, 140);
        }
        return aptitude;
    }
    
    public final int currentStatRank(final int stat) {
        // Ranks the effective stat, so ability bonuses can raise the rank.
        return statRank(stat, this.effectiveStat(stat));
    }
    
    public final int salePrice() {
        final int price = this.price;
        // Example: a price of 1234 outside state 3 gives 925, rounded down to 920. The minimum is
        // 10.
        return RanchState.max(((this.state == 3) ? (price * 50 / 100) : (price * 75 / 100)) / 10 * 10, 10);
    }
    
    public final int statGrade(final int stat) {
        // Grades the effective stat through RanchState.scoreOf.
        return RanchState.scoreOf(this.effectiveStat(stat));
    }
    
    /**
     * Pass 0 fills partIds and pass 1 fills partIdsWithMane; only pass 1 adds the mane. This must
     * rerun after any change to appearance or condition, as setCondition, growUp and createFoal
     * do.
     */
    public final void updatePartIds() {
        for (int pass = 0; pass < 2; ++pass) {
            final boolean withMane = pass == 1;
            for (int group = 0; group < 2; ++group) {
                final Vector vector = new Vector();
                if (group == 0) {
                    // Mane ids start at 120 plus maneType, or at 110 in the case below.
                    int maneBase = 120;
                    // A front shape in the 40s, or head part 183, moves the mane ids down from the
                    // 120s to the 110s.
                    if (this.frontShape / 10 * 10 == 40 || this.headPart == 183) {
                        maneBase = 110;
                    }
                    if (this.frontShape != -1) {
                        // The coat-specific front shape is tried first, and the plain frontShape
                        // is used if the pool has no part for it.
                        addUniqueId(vector, group, this.frontShape + this.coat, this.frontShape);
                    }
                    if (this.faceMark != -1) {
                        // Face marks map to group 0 parts 160 and up. Group 1 uses the same
                        // numbers for markings, but the two groups are checked against different
                        // pools.
                        addUniqueId(vector, group, this.faceMark + 160);
                    }
                    if (this.patternOffset != -1 && this.patternFront != -1) {
                        addUniqueId(vector, group, this.patternFront + this.patternOffset, this.patternFront);
                    }
                    if (this.tailType != -1) {
                        // The tail part is tailType plus 100.
                        addUniqueId(vector, group, this.tailType + 100);
                    }
                    if (withMane && this.maneType != -1) {
                        addUniqueId(vector, group, maneBase + this.maneType);
                    }
                    if (this.headPart != -1) {
                        addUniqueId(vector, group, this.headPart);
                    }
                    // Kind 1 adds 210 plus coat for coats 0..5 (other coats keep 210) and always
                    // adds part 186.
                    if (this.kind == 1) {
                        int coatPart = 210;
                        if (this.coat == 0) {
                            coatPart = 210;
                        }
                        if (this.coat == 1) {
                            coatPart = 211;
                        }
                        if (this.coat == 2) {
                            coatPart = 212;
                        }
                        if (this.coat == 3) {
                            coatPart = 213;
                        }
                        if (this.coat == 4) {
                            coatPart = 214;
                        }
                        if (this.coat == 5) {
                            coatPart = 215;
                        }
                        addUniqueId(vector, group, coatPart);
                        addUniqueId(vector, group, 186);
                    }
                }
                else if (group == 1) {
                    if (this.backShape != -1) {
                        addUniqueId(vector, group, this.backShape + this.coat, this.backShape);
                    }
                    // Each of the four markings adds one fixed group 1 part, 160 to 163.
                    if (this.markings[0]) {
                        addUniqueId(vector, group, 160);
                    }
                    if (this.markings[1]) {
                        addUniqueId(vector, group, 161);
                    }
                    if (this.markings[2]) {
                        addUniqueId(vector, group, 162);
                    }
                    if (this.markings[3]) {
                        addUniqueId(vector, group, 163);
                    }
                    if (this.patternOffset != -1 && this.patternBack != -1) {
                        addUniqueId(vector, group, this.patternBack + this.patternOffset, this.patternBack);
                    }
                    if (this.bodyPart != -1) {
                        addUniqueId(vector, group, this.bodyPart);
                    }
                    // The condition adds part 170 or 171, so the parts go stale when condition
                    // changes without this call.
                    if (this.condition == 1) {
                        addUniqueId(vector, group, 170);
                    }
                    if (this.condition == 2) {
                        addUniqueId(vector, group, 171);
                    }
                }
                // Pass 0 writes partIds and pass 1 writes partIdsWithMane. The two differ only by
                // the mane part.
                if (!withMane) {
                    this.partIds[group] = GeometryUtils.toIntArray(vector);
                }
                else {
                    this.partIdsWithMane[group] = GeometryUtils.toIntArray(vector);
                }
            }
        }
    }
    
    public final Racehorse dam() {
        // Resolves pedigree row 0, so it can return null when that row's type is -1.
        return this.parent(true);
    }
    
    public final Racehorse findFoal() {
        for (int i = 0; i < Racehorse.util.horses.size(); ++i) {
            final Racehorse other = (Racehorse)Racehorse.util.horses.elementAt(i);
            // This returns the first foal in state 2 whose dam is this horse.
            if (other.state == 2 && other.isFoal && other.parent(true) == this) {
                return other;
            }
        }
        return null;
    }
    
    public final void changeCondition(final int value) {
        // Forwards to setCondition, with the same parts refresh and queued choices.
        this.setCondition(value);
    }
    
    public final void growUp() {
        // isFoal is cleared first, so from now on write emits no parent block for this horse.
        this.isFoal = false;
        final Racehorse[] parents = new Racehorse[2];
        for (int i = 0; i < parents.length; ++i) {
            // Both pedigree rows are resolved without a -1 check, so a grown foal needs both rows
            // set.
            if (this.pedigree[i][0] == 0) {
                parents[i] = (Racehorse)Racehorse.util.horses.elementAt(Racehorse.util.factors[this.pedigree[i][1]].rank);
            }
            else {
                parents[i] = (Racehorse)Racehorse.util.horses.elementAt(this.pedigree[i][1]);
            }
        }
        this.age = 1;
        // Example: a price of 1000 becomes 3000; the minimum is 100.
        this.price = RanchState.max(this.price * 3 / 100 * 100, 100);
        int chosen = GeometryUtils.randomInt(parents.length);
        // Avoids picking the same parent three times in a row.
        if (chosen == 0) {
            // records value 12 counts consecutive picks: positive for parent 0 and negative for
            // parent 1. Example: after two picks of 0 the value is 2, and a third pick of 0 makes
            // 3, resets it and switches to parent 1.
            if (Racehorse.util.records.values[12] < 0) {
                Racehorse.util.records.values[12] = 0;
            }
            Racehorse.util.records.values[12]++;
            if (Racehorse.util.records.values[12] >= 3) {
                Racehorse.util.records.values[12] = 0;
                chosen = 1;
            }
        }
        else {
            if (Racehorse.util.records.values[12] > 0) {
                Racehorse.util.records.values[12] = 0;
            }
            Racehorse.util.records.values[12]--;
            if (Racehorse.util.records.values[12] <= -3) {
                Racehorse.util.records.values[12] = 0;
                chosen = 0;
            }
        }
        // rebuildLists failures are ignored, and the inheritance below goes ahead.
        try {
            Racehorse.util.rebuildLists();
        }
        catch (Exception ex) {}
        final Racehorse source = parents[chosen];
        // The chosen parent supplies the factor and every shape and pattern id together.
        this.factorIndex = source.factorIndex;
        this.patternFront = source.patternFront;
        this.patternBack = source.patternBack;
        this.tailType = source.tailType;
        this.headPart = source.headPart;
        this.bodyPart = source.bodyPart;
        this.frontShape = source.frontShape;
        this.backShape = source.backShape;
        // The mane always comes from parents[0]; pattern offset and coat each come from a parent
        // drawn independently.
        this.maneType = parents[0].maneType;
        this.patternOffset = parents[GeometryUtils.randomInt(parents.length)].patternOffset;
        this.coat = parents[GeometryUtils.randomInt(parents.length)].coat;
        // The face mark is redrawn from three values, and isGradeMatch can clear it against the
        // inherited front shape.
        this.faceMark = GeometryUtils.randomInt(3);
        // The new face mark is cleared to -1 whenever it matches the front shape by isGradeMatch.
        if (isGradeMatch(this.frontShape, this.faceMark)) {
            this.faceMark = -1;
        }
        for (int j = 0; j < this.markings.length; ++j) {
            this.markings[j] = (GeometryUtils.randomInt(2) == 1);
        }
        if (isGradeMatch(this.frontShape, this.faceMark)) {
            this.faceMark = -1;
        }
        // The parts are rebuilt so the new appearance shows in partIds.
        this.updatePartIds();
    }
    
    /**
     * Conditions 1 and 2 set stat 12 and its limit from outcomeRates, 60 and 120. -99 and 3 reset
     * the condition to 0 and move the horse to state 4.
     */
    public final void setCondition(final int value) {
        this.condition = value;
        if (value == 1) {
            // Example: condition 1 sets stat 12 and its limit to 60, and condition 2 sets both to
            // 120. Both conditions queue Choice 67 and differ only in event 237 or 238.
            this.stats[12] = this.statLimits[12] = Racehorse.outcomeRates[this.condition][1];
            final Choice choice = new Choice(67);
            choice.subject = this;
            RanchState.queueChoice(choice);
            try {
                Racehorse.util.logEvent(237, this.name);
            }
            catch (Exception ex) {}
        }
        else if (value == 2) {
            this.stats[12] = this.statLimits[12] = Racehorse.outcomeRates[this.condition][1];
            final Choice fractureChoice = new Choice(67);
            fractureChoice.subject = this;
            RanchState.queueChoice(fractureChoice);
            try {
                Racehorse.util.logEvent(238, this.name);
            }
            catch (Exception ex2) {}
        }
        else if (value == -99 || value == 3) {
            this.condition = 0;
            // setState(4) also cancels breeding and hands the housing slot to a foal of this
            // horse.
            this.setState(4);
            try {
                Racehorse.util.logEvent(129, this.name + "\t" + this.age);
            }
            catch (Exception ex3) {}
            final Choice deathChoice = new Choice(68);
            deathChoice.subject = this;
            RanchState.queueChoice(deathChoice);
            // Event 229 is logged only while the ranch flag 229 is not set.
            if (!Racehorse.util.hasFlag(229)) {
                try {
                    Racehorse.util.logEvent(229, this.name + "\t" + this.age);
                }
                catch (Exception ex4) {}
            }
        }
        // Any other value, including 0, just stores the condition. The parts are rebuilt in every
        // case, which drops or adds parts 170 and 171.
        this.updatePartIds();
    }
    
    public final int getStyle() {
        // Returns the stored style without recomputing it.
        return this.style;
    }
    
    /**
     * Memory skills are searched before learned ones, and -1 entries are skipped.
     */
    public final int findSkillOfType(final int type) {
        if (type != -1) {
            for (int i = 0; i < this.memorySkills.length; ++i) {
                if (this.memorySkills[i] != -1 && Racehorse.util.trainings[this.memorySkills[i]].type == type) {
                    return this.memorySkills[i];
                }
            }
            for (int j = 0; j < this.learnedSkills.length; ++j) {
                if (this.learnedSkills[j][0] != -1 && Racehorse.util.trainings[this.learnedSkills[j][0]].type == type) {
                    return this.learnedSkills[j][0];
                }
            }
            return -1;
        }
        return -1;
    }
    
    /**
     * The stats are compared in percent of the mean of stats 2, 3 and 5, and a mean of 0 divides
     * by zero. Example: stats 60, 120 and 90 have mean 90, so stamina is 66 and speed 133, which
     * gives style 2.
     */
    public final int computeStyle() {
        final int average = (this.effectiveStat(2) + this.effectiveStat(3) + this.effectiveStat(5)) / 3;
        final int stamina = this.effectiveStat(2) * 100 / average;
        final int speed = this.effectiveStat(3) * 100 / average;
        final int burst = this.effectiveStat(5) * 100 / average;
        if (stamina < 100 && speed > 100) {
            if (stamina < 60) {
                return 3;
            }
            if (stamina < 80) {
                return 2;
            }
        }
        if (stamina > 100 && speed < 100) {
            if (speed < 60) {
                return 0;
            }
            if (speed < 80) {
                return 1;
            }
        }
        // When neither contrast applies, a low burst picks style 0 or 1. Example: stats 100, 100
        // and 100 all give 100, so the style is drawn at random.
        return (burst < 60) ? 0 : ((burst < 80) ? 1 : GeometryUtils.randomInt(4));
    }
    
    /**
     * From condition 0, stat 9 below 10 gives 3, 10..99 gives 2, and 100 or more gives 1. Later
     * conditions step up by one; at 3 the result is -1, meaning no change.
     */
    public final int nextCondition() {
        int next = 3;
        if (this.condition == 0) {
            final int sturdiness = this.effectiveStat(9);
            if (sturdiness >= 10) {
                if (sturdiness < 100) {
                    next = 2;
                }
                else {
                    next = 1;
                }
            }
        }
        else {
            next = RanchState.min(this.condition + 1, 3);
            if (next == this.condition) {
                next = -1;
            }
        }
        return next;
    }
    
    // Rows of {skill, level, learned flag, source index}; the arrays are cached per size and reused.
    public final int[][] bonusRows() {
        int count = 0;
        if (this.learnedSkills != null) {
            count = this.learnedSkills.length + 0;
        }
        if (this.memorySkills != null) {
            count += this.memorySkills.length;
        }
        // The cache grows to count + 1 entries, and entry i holds i rows; for example, count 3
        // builds sizes 0, 1, 2 and 3. Every horse with the same count gets the same array, so a
        // later call overwrites rows a caller still holds.
        if (count >= Racehorse.cachedBonusRows.length) {
            Racehorse.cachedBonusRows = new int[count + 1][][];
            for (int i = 0; i < Racehorse.cachedBonusRows.length; ++i) {
                Racehorse.cachedBonusRows[i] = new int[i][4];
            }
        }
        // Rows hold {skill, level, learned flag, source index}. Learned rows come first with flag
        // 1, and memory rows follow with flag 0.
        final int[][] rows = Racehorse.cachedBonusRows[count];
        int row = 0;
        if (this.learnedSkills != null) {
            for (int j = 0; j < this.learnedSkills.length; ++j) {
                rows[row][0] = this.learnedSkills[j][0];
                rows[row][1] = this.learnedSkills[j][1];
                // Column 3 records the position in the source array, learnedSkills or
                // memorySkills.
                rows[row][2] = 1;
                rows[row][3] = j;
                ++row;
            }
        }
        if (this.memorySkills != null) {
            for (int k = 0; k < this.memorySkills.length; ++k) {
                final int skill = this.memorySkills[k];
                rows[row][0] = skill;
                rows[row][1] = 0;
                rows[row][2] = 0;
                rows[row][3] = k;
                // An empty memory slot (-1) keeps level 0; effectiveStat skips rows whose skill is
                // -1.
                if (skill != -1) {
                    rows[row][1] = Racehorse.util.trainings[skill].level;
                }
                ++row;
            }
        }
        return rows;
    }
    
    /**
     * Here half is 150, since the stat 9 table maximum is 300. At 300 the result is 120 * 12 / 100
     * + 12 = 26.4. At 75 it is 7.5. The floor is 5.
     */
    public final float durabilityFactor() {
        // 300 / 2 is taken in integers before the conversion to float. The result is 150.
        final float half = Racehorse.statTable[9][5] / 2;
        final float diff = this.effectiveStat(9) - half;
        return RanchState.atLeast(((diff < 0.0f) ? (diff * 75.0f / half) : (diff * 120.0f / half)) * 12.0f / 100.0f + 12.0f, 5.0f);
    }
    
    /**
     * This is the same as durabilityFactor except that the part below half scales by 100. At 75
     * the result is 6, and at 0 it is held at 5.
     */
    public final float strictDurabilityFactor() {
        // Below half, a stat of 0 gives -100 * 12 / 100 + 12 = 0, which is raised to the floor of
        // 5.
        final float half = Racehorse.statTable[9][5] / 2;
        final float diff = this.effectiveStat(9) - half;
        return RanchState.atLeast(((diff < 0.0f) ? (diff * 100.0f / half) : (diff * 120.0f / half)) * 12.0f / 100.0f + 12.0f, 5.0f);
    }
    
    /**
     * For a horse listed in util.leaders, this returns progress value 19 when set, otherwise value
     * 20; everyone else gets -1.
     */
    public final int enteredRace() {
        if (Racehorse.util.vars.values[19] != -1 || Racehorse.util.vars.values[20] != -1) {
            for (int i = 0; i < Racehorse.util.leaders.length; ++i) {
                // The loop runs to leaders.length and compares column 0 of raceEntries at each
                // position with this horse's index.
                if (Racehorse.util.raceEntries[i][0] == this.index) {
                    return (Racehorse.util.vars.values[19] != -1) ? Racehorse.util.vars.values[19] : Racehorse.util.vars.values[20];
                }
            }
            return -1;
        }
        return -1;
    }
    
    public final boolean isBreedingReserved() {
        // The flag is stored and read only in states 2 and 3, so it counts only there.
        return (this.state != 2 && this.state != 3) ? false : this.breedingReserved;
    }
    
    public final void cancelBreeding() {
        // Iterating backward keeps removals from skipping the following record.
        for (int i = Racehorse.util.foalRecords.size() - 1; i >= 0; --i) {
            if (((int[])Racehorse.util.foalRecords.elementAt(i))[0] == this.index) {
                Racehorse.util.foalRecords.removeElementAt(i);
            }
        }
        this.breedingReserved = false;
    }
    
    /**
     * Returns the stored int[] itself, whose column 0 is a horse index and column 1 is a factor
     * index.
     */
    public final int[] breedingRecord() {
        // Searching from the end returns the most recently added record for this horse.
        for (int i = Racehorse.util.foalRecords.size() - 1; i >= 0; --i) {
            final int[] record = (int[])Racehorse.util.foalRecords.elementAt(i);
            if (record[0] == this.index) {
                return record;
            }
        }
        return null;
    }
    
    public final Racehorse breedingPartner() {
        final int[] record = this.breedingRecord();
        // Column 1 of a record is a factor index, resolved to that factor's horse.
        return (record != null) ? ((Racehorse)Racehorse.util.horses.elementAt(Racehorse.util.factors[record[1]].rank)) : null;
    }
    
    /**
     * Drops the birth snapshot. write reads these arrays for a foal in state 2, so call this only
     * once isFoal is false or the state has changed.
     */
    public final void clearParentData() {
        this.foalBaseStats = null;
        this.parentStats = null;
        this.parentLimits = null;
        this.parentFactors = null;
        this.parentBonusRows = null;
    }
    
    public final String growthMessage() {
        // The detailed wording of growthText.
        return this.growthText(true);
    }
    
    public final String phaseText() {
        // recovering picks one of two fixed labels, shown in parentheses.
        return this.recovering ? "(\u56de\u5fa9\u671f)" : "(\u4f4e\u4e0b\u671f)";
    }
}
