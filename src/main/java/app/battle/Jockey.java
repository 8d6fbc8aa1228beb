/*
 * Holds one jockey's definition, parsed from a 24-field tab record, together with the run state
 * that reset initialises and readFrom and writeTo stream. The stream layout depends on flags 16
 * and 64 and on phase, and both methods test them at the same points. setPhase marks row 0 of the
 * shared catalog whenever phase becomes 1, and sendEvent and isReady run the skills script through
 * the shared RanchState. recordEvent tallies packed event keys in eventCounts. The shared
 * RanchState is captured by the first parsing construction, and reset also needs game.raceEvents
 * filled.
 */
package app.battle;

import app.state.GeometryUtils;
import app.state.RanchState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

public final class Jockey extends Entity {
    /**
     * Static and shared by every Jockey. Only the parsing constructor sets it, and reset,
     * setPhase, sendEvent, markDirty and isReady read it.
     */
    private static RanchState game;

    public static final String[] statNames = {"気力", "馬術", "追込", "ｺｰﾅｰ", "調教"};

    /**
     * Four rows of nine values each. statOrder lists each of 0 to 8 once, one per column of a row.
     */
    public static final int[][] statTable = {
            {240, 140, 400, 300, 150, 150, 30, 10, 5000},
            {260, 160, 600, 500, 200, 160, 40, 20, 8000},
            {280, 180, 800, 700, 250, 170, 50, 30, 11000},
            {300, 200, 1000, 900, 300, 180, 60, 40, 14000},
    };

    /**
     * These four ids are the ones mapTrainingId turns into 0 to 3.
     */
    public static final int[] typeIds = {1, 2, 3, 4};

    public static final int[] statOrder = {
            8, 7, 3, 6, 0, 2, 4, 1, 5
    };

    /**
     * Starts at initialValue on reset and is stored as an int in the per-run block.
     */
    public int stamina;
    /**
     * 0 means done for isDone, and 2 adds the slot, session and position fields to the saved
     * stream.
     */
    public int phase;
    public boolean started;
    /**
     * One entry per baseRows row. reset starts each at column 0 of its row, and the stream stores
     * each as a short.
     */
    public int[] stats;
    public int condition;
    public int turn;
    /**
     * Vector of int[]{key, count} pairs built by recordEvent. reset replaces it with an empty one.
     */
    public Vector eventCounts;
    public int speed;
    public int power;
    public int guts;
    /**
     * -1 means no support member. Otherwise it is an index into game.horses, which sendEvent reads
     * together with cardGroup and cardSlot.
     */
    public int supportIndex;
    public int cardGroup;
    public int cardSlot;
    public boolean pending;
    public int progress;
    /**
     * Rebuilt by every reset from game.raceEvents.
     */
    public RaceEvent[] raceEvents;
    public int bonusStat;
    public int targetIndex;

    public String name;
    public String description;
    public int rank;
    public int imageId;
    /**
     * Needs at least two entries. The constructor fills slots 0 and 1 when they hold -1.
     */
    public int[] images;
    public int grade;
    public int tier;
    public int price;
    public int initialValue;
    public int distance;
    public int rarity;
    public int cap;
    /**
     * Column 0 of each row is a starting stat, and getBaseValue reads column 1 of row 0.
     */
    public int[][] baseRows;
    public int category;
    public int[][] conditions;
    public int[][] skills;
    public String comment;
    public int[][] rewards;
    public String quitMessage;
    public int[][] bonuses;
    public int bonusType;
    /**
     * Split on '|' from column 21. Once the constructor finishes it is null, never empty.
     */
    public String[] tags;
    public String note;

    /**
     * -1 means unset for slot and the three positions. In phase 2 each is stored as a byte, so
     * only byte-sized values survive save and load.
     */
    public int slot;
    public int sessions;
    public int xPos;
    public int yPos;
    public int zPos;
    public int spin;
    public int winCount;
    public int placeCount;
    public int showCount;
    /** Ticks left of the event window a visit opened (the ranch counts it down). */
    public int cooldown;
    /** The running jump: its row in GameData.jumpParams, and -1 while there is none. */
    public int jumpType;
    /**
     * Starts at -1 on construction, and reset does not touch it.
     */
    public int jumpState = -1;

    /**
     * Sets only index. Every definition field stays at its default, so reset and readFrom on such
     * an instance fail on the null baseRows.
     */
    public Jockey(int ID) {
        index = ID;
    }

    /**
     * Parses 24 tab fields. Fields 14, 15, 17 and 19 go through Requirement.parseMatrix.
     */
    public Jockey(int ID, String rowText) {
        index = ID;

        if (game == null) {
            game = RanchState.getInstance();
        }

        // Field order: name, description, rank, imageId, images, grade, tier, price, initialValue,
        // distance, rarity, cap, baseRows, category, conditions, skills, comment, rewards,
        // quitMessage, bonuses, bonusType, tags, note, flags.
        String[] rowFields = StringUtil.split(rowText, "\t", true);
        name = rowFields[0];
        description = rowFields[1];
        rank = Integer.parseInt(rowFields[2]);
        imageId = Integer.parseInt(rowFields[3]);
        images = GeometryUtils.parseIntArray(rowFields[4]);
        grade = Integer.parseInt(rowFields[5]);
        tier = Integer.parseInt(rowFields[6]);
        price = Integer.parseInt(rowFields[7]);
        initialValue = Integer.parseInt(rowFields[8]);
        distance = Integer.parseInt(rowFields[9]);
        rarity = Integer.parseInt(rowFields[10]);
        cap = Integer.parseInt(rowFields[11]);
        baseRows = GeometryUtils.parseIntMatrix(rowFields[12]);
        category = Integer.parseInt(rowFields[13]);
        conditions = Requirement.parseMatrix(rowFields[14]);
        skills = Requirement.parseMatrix(rowFields[15]);
        comment = rowFields[16];
        rewards = Requirement.parseMatrix(rowFields[17]);
        quitMessage = rowFields[18];
        bonuses = Requirement.parseMatrix(rowFields[19]);
        bonusType = Integer.parseInt(rowFields[20]);
        tags = StringUtil.split(rowFields[21], "|", true);
        note = rowFields[22];
        // A record shorter than 24 fields throws ArrayIndexOutOfBoundsException, and a non-numeric
        // number field throws NumberFormatException.
        flags = Integer.parseInt(rowFields[23]);

        // images needs at least two entries. Slot 1 is filled after slot 0, so it can inherit
        // imageId through slot 0.
        if (images[0] == -1 && imageId != -1) {
            // For example, images {-1, -1} with imageId 7 becomes {7, 7}. With imageId -1 it stays
            // {-1, -1}.
            images[0] = imageId;
        }
        if (images[1] == -1) {
            images[1] = images[0];
        }

        // Without an own message, one of the default lines is picked by index.
        if (quitMessage.length() == 0) {
            String[] lines = {
                    "明日から本気だします…",
                    "この牧場が大好きです…",
                    "私以外にした方がいいかも",
                    "次はｹﾞｰﾑ会社に就職かな…",
                    "覚悟はできています…たぶん",
                    "ﾏﾝｼｮﾝを買ったばかりです",
                    "次は馬券師になるかな…",
                    "馬がやめないでと言ってます…",
                    "いままでも貢献していますよ？",
                    "私の勝率を見て下さい！",
                    "次は鹿と仲良くなります",
                    "ホントは車に乗るのが得意です",
                    "実はﾗｲﾊﾞﾙからｽｶｳﾄされてます",
                    "ようやく仕事に慣れたのに…",
                    "勝つためには私が必要では？",
                    "フフフ…私を解雇できるかな？"
            };
            // For example, index 17 picks 17 % 16 = 1, the second line.
            quitMessage = lines[index % lines.length];
        }

        // Runtime fields start cleared; reset() clears them again.
        slot = -1;
        sessions = 0;
        xPos = -1;
        yPos = -1;
        zPos = -1;
        spin = 0;
        winCount = 0;
        placeCount = 0;
        showCount = 0;

        // Tagged entries get a leading entry 28 in their skills unless one is present.
        if (tags.length > 0) {
            // Every skills row needs at least one element. A row starting with 28 anywhere in the
            // list counts as present.
            boolean re = false;
            for (int i = 0; i < skills.length; i++) {
                // 0x1c is 28, the id being checked for.
                if (skills[i][0] == 0x1c) {
                    re = true;
                }
            }

            if (re == false) {

                // The added row goes first so that it comes before the parsed skills.
                int[][] newSkills = new int[skills.length + 1][];
                newSkills[0] = new int[]{0x1c};
                // Copies the old rows after the new first slot, so their relative order is kept.
                System.arraycopy(skills, 0, newSkills, 1, skills.length);
                skills = newSkills;
            }
        }

        // Runs after the skill check, which needs the array. From here on no tags means null, not
        // an empty array.
        if (tags.length == 0) {
            tags = null;
        }
    }

    /**
     * Skill ids 1..4 map to 0..3; any other id gives -1.
     */
    public static final int mapTrainingId(int skillId) {
        // Unmatched ids fall through the switch with o still -1.
        int o = -1;
        switch (skillId) {
            case 1:
                o = 0;
                break;
            case 2:
                o = 1;
                break;
            case 3:
                o = 2;
                break;
            case 4:
                o = 3;
                break;
        }
        return o;
    }

    public static final int defaultLimit() {
        // A fixed value that does not depend on this jockey.
        return 50;
    }

    /**
     * game is set only by the parsing constructor, so reset needs at least one Jockey built from a
     * record. Stats start at column 0 of each baseRows row. raceEvents collects, in game order,
     * the events whose jockeyIndex equals this index.
     */
    public final void reset() {
        // A fresh array on each reset, so arrays handed out earlier keep their old values.
        stats = new int[baseRows.length];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = baseRows[i][0];
        }
        targetIndex = -1;
        stamina = initialValue;
        turn = 0;
        // Cleared so that tallies from an earlier run do not carry over.
        eventCounts = new Vector();
        slot = -1;

        sessions = 0;
        xPos = -1;
        yPos = -1;
        zPos = -1;
        spin = 0;

        progress = 0;

        condition = 0;

        winCount = 0;
        placeCount = 0;
        showCount = 0;

        winCount = 0;
        placeCount = 0;
        showCount = 0;

        speed = 0;
        power = 0;
        guts = 0;

        supportIndex = -1;
        cardGroup = -1;
        cardSlot = -1;

        pending = false;

        bonusStat = 0;

        started = false;
        // setPhase(0) does not touch the catalog. Only the flag-1 path reaches setPhase(1), which
        // latches started and marks the catalog.
        setPhase(0);
        if (hasFlag(1)) setPhase(1);

        Vector found = new Vector();
        // Scans every race event in order. With none matching, raceEvents ends up empty rather
        // than null.
        for (int ii = 0; ii < game.raceEvents.length; ii++) {
            if (game.raceEvents[ii].jockeyIndex == this.index) {
                found.addElement(game.raceEvents[ii]);
            }
        }
        raceEvents = new RaceEvent[found.size()];
        for (int ii = 0; ii < raceEvents.length; ii++) {
            raceEvents[ii] = (RaceEvent) found.elementAt(ii);
        }
    }

    /**
     * started latches on phase 1 and is never cleared here. Each entry into phase 1 marks catalog
     * row 0 at this index.
     */
    public final void setPhase(int n) {
        phase = n;
        if (n == 1) {
            started = true;
        }

        if (phase == 1) {
            // catalog.entries[0] must be longer than index.
            game.catalog.entries[0][index] = 1;
        }

    }

    /**
     * Counts of zero or below are ignored. The key packs three values, e.g. type 2, eventId 5,
     * count 3 gives 20503. It stays unique only while eventId and count are below 100. A repeated
     * key increments the second slot.
     */
    public final void recordEvent(int type, int eventId, int count) {
        if (count > 0) {
            int flag = type * 10000 + eventId * 100 + count;

            boolean t = false;
            for (int i2 = 0; i2 < eventCounts.size(); i2++) {
                int[] i3 = (int[]) eventCounts.elementAt(i2);
                // A linear search over the existing pairs. The first pair with the same key has
                // its count raised.
                if (i3[0] == flag) {
                    t = true;
                    ++i3[1];
                    break;
                }
            }

            if (!t) {
                eventCounts.addElement(new int[]{flag, 1});
            }
        }
    }

    /**
     * reset() runs first, so fields the stream skips keep their defaults and raceEvents is
     * rebuilt. Phase is assigned directly, bypassing setPhase and the catalog. It is read before
     * the phase-2 block it controls. Flag 16 omits the per-run block and flag 64 adds bonusStat;
     * any change must be made in writeTo too.
     */
    public final void readFrom(InputStream stream) {
        // Because reset runs first, a jockey with flag 1 marks the catalog through setPhase(1),
        // even though phase is then overwritten from the stream.
        reset();

        phase = StreamUtil.readShort(stream);
        started = StreamUtil.readBoolean(stream);
        // started and pending are always stored right after phase, whatever the flags.
        pending = StreamUtil.readBoolean(stream);

        if (!hasFlag(16)) {
            // The stat count comes from baseRows, not the stream, so changing baseRows shifts
            // every later field of stored data.
            stats = new int[baseRows.length];
            for (int t = 0; t < stats.length; t++) {
                stats[t] = StreamUtil.readShort(stream);
            }
            condition = StreamUtil.readShort(stream);
            targetIndex = StreamUtil.readShort(stream);
            stamina = StreamUtil.readInt(stream);
            turn = StreamUtil.readInt(stream);
            eventCounts = new Vector();
            // Entry counts travel as shorts, matching the casts in writeTo.
            short t = StreamUtil.readShort(stream);
            for (int i2 = 0; i2 < t; i2++) {
                int i3 = StreamUtil.readInt(stream);
                // Counts are stored as shorts, so a count above 32767 comes back changed.
                short i4 = StreamUtil.readShort(stream);
                eventCounts.addElement(new int[]{i3, i4});
            }
            winCount = StreamUtil.readInt(stream);
            placeCount = StreamUtil.readInt(stream);
            showCount = StreamUtil.readInt(stream);
        }
        speed = StreamUtil.readInt(stream);
        power = StreamUtil.readInt(stream);
        guts = StreamUtil.readInt(stream);
        // Uses the phase just read, matching writeTo, which tests the phase it writes.
        if (phase == 2) {
            slot = StreamUtil.readByte(stream);
            sessions = StreamUtil.readInt(stream);
            xPos = StreamUtil.readByte(stream);
            yPos = StreamUtil.readByte(stream);
            zPos = StreamUtil.readByte(stream);
            spin = StreamUtil.readByte(stream);
            progress = StreamUtil.readShort(stream);
        }
        // These three fields are present for every flag combination.
        supportIndex = StreamUtil.readInt(stream);
        cardGroup = StreamUtil.readShort(stream);
        cardSlot = StreamUtil.readShort(stream);
        if (hasFlag(64)) {
            bonusStat = StreamUtil.readInt(stream);
        }
    }

    /**
     * Writes phase as a short, then started and pending, then the per-run block unless flag 16 is
     * set. Next come speed, power and guts, the phase-2 block, supportIndex, cardGroup and
     * cardSlot, and bonusStat under flag 64. Short and byte casts keep only the low bits.
     */
    public final void writeTo(OutputStream stream) throws IOException {
        StreamUtil.writeShort(stream, (short) phase);
        StreamUtil.writeBoolean(stream, started);
        StreamUtil.writeBoolean(stream, pending);

        if (!hasFlag(16)) {
            for (int i = 0; i < stats.length; i++) {
                StreamUtil.writeShort(stream, (short) stats[i]);
            }
            StreamUtil.writeShort(stream, (short) condition);
            StreamUtil.writeShort(stream, (short) targetIndex);
            StreamUtil.writeInt(stream, stamina);
            StreamUtil.writeInt(stream, turn);
            StreamUtil.writeShort(stream, (short) eventCounts.size());
            for (int i = 0; i < eventCounts.size(); i++) {
                int[] i3 = (int[]) eventCounts.elementAt(i);
                StreamUtil.writeInt(stream, i3[0]);
                StreamUtil.writeShort(stream, (short) i3[1]);
            }
            StreamUtil.writeInt(stream, winCount);
            StreamUtil.writeInt(stream, placeCount);
            StreamUtil.writeInt(stream, showCount);
        }
        StreamUtil.writeInt(stream, speed);
        StreamUtil.writeInt(stream, power);
        StreamUtil.writeInt(stream, guts);
        if (phase == 2) {
            StreamUtil.writeByte(stream, (byte) slot);
            StreamUtil.writeInt(stream, sessions);
            StreamUtil.writeByte(stream, (byte) xPos);
            StreamUtil.writeByte(stream, (byte) yPos);
            StreamUtil.writeByte(stream, (byte) zPos);
            StreamUtil.writeByte(stream, (byte) spin);
            StreamUtil.writeShort(stream, (short) progress);
        }
        StreamUtil.writeInt(stream, supportIndex);
        StreamUtil.writeShort(stream, (short) cardGroup);
        StreamUtil.writeShort(stream, (short) cardSlot);
        if (hasFlag(64)) {
            StreamUtil.writeInt(stream, bonusStat);
        }
    }

    public final int getImage(int n) {
        // Slots 0 and 1 are always filled by the parsing constructor, and other slots depend on
        // the record.
        return images[n];
    }

    /**
     * With no support member the script gets an empty string. Otherwise it gets the card line and
     * the member name joined by a tab, so cardGroup and cardSlot must be valid. Phase 1 is set
     * before the script runs.
     */
    public final void sendEvent() {
        String t = "";
        if (supportIndex != -1) {
            // Looks up the card line and the support horse's name, so all three indexes must point
            // at existing entries.
            t = game.cardGroups[cardGroup].lines[cardSlot] + "\t"
                    + ((Racehorse) game.horses.elementAt(supportIndex)).name;
        }
        // Phase 1 is set before the script runs, so the catalog is already marked while the script
        // executes.
        setPhase(1);
        // For tagged jockeys, skills already begins with the added 28 row.
        game.runScript(skills, true, t, null, 0);
    }

    /** The money shown on the ranch screen changed: its status bar is drawn again. */
    public static void markDirty() {
        // Does nothing until game and its primary screen exist.
        if (game != null && game.primaryScreen != null) {
            game.primaryScreen.drawnMoney = -1L;
        }
    }

    public final int getBaseValue() {
        // Needs baseRows row 0 to have at least two columns.
        return baseRows[0][1];
    }

    /**
     * When the conditions pass, this call also fires sendEvent, so each passing call runs the
     * script again.
     */
    @Override
    public final boolean isReady() {
        boolean u = game.checkConditions(conditions);
        if (u) {
            sendEvent();
        }
        return u;
    }

    public final int getStat(int n) {
        return stats[n];
    }

    @Override
    public final boolean isDone() {
        return phase == 0;
    }

    /**
     * A cap of -1 means the default of 100.
     */
    public final int getMaxCap() {
        return (cap != -1) ? cap : 100;
    }

    /**
     * Type 2 is 1.5 times stats[1], with the part above 200 halved, e.g. 200 gives 300 then 250.
     * Types 3 and 5 use stats[2], with type 5 halved. Type 4 uses stats[3]. Other types give 0.
     */
    public final int getStatBonus(int type) {
        if (type == 3) {
            return stats[2];
        } else if (type == 2) {
            // Integer math truncates. For example, 133 gives 199, which stays below the 200 knee.
            int t = stats[1] * 150 / 100;
            if (t > 200) {
                t = 200 + ((t - 200) / 2);
            }
            return t;
        } else if (type == 5) {
            return stats[2] / 2;
        } else if (type == 4) {
            return stats[3];
        } else {
            return 0;
        }
    }

    public final String getTitle() {
        // Returns description, not name.
        String s = description;
        return s;
    }

    public final int getDoubleTier() {
        return tier * 2;
    }

    public final int getTier() {
        return tier;
    }

    /**
     * Distances up to 2 give band 1, up to 5 give 2, up to 9 give 3 and up to 13 give 4. Anything
     * larger gives 6.
     */
    public final int getDistanceBand() {
        int band = 2;
        if (distance <= 2) {
            band = 1;
        } else if (distance <= 5) {
            band = 2;
        } else if (distance <= 9) {
            band = 3;
        } else if (distance <= 13) {
            band = 4;
        } else {
            band = 6;
        }
        return band;
    }
}
