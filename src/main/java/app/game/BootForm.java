/*
 * Boot and loading screen for the ranch game. init() prepares the system record, converts four
 * save entries from resource pack 0 if they are still -1, loads the load.dat sprite and starts a
 * loader thread that runs run(). run() moves step from 0 to 1, calls loadGameData() to fill the
 * shared state object with sprites, course data and parsed text tables, then waits a short time
 * and sets step 4. Meanwhile the main loop calls process() and paint(). These read step, progress,
 * progressMax, waitFrames and elapsedFrames, which the loader thread writes with no locking.
 * process() reacts to step 3 (failure) or step 4 (attach GameScreen), and paint() draws the
 * progress bar and marker while step is 1.
 */
package app.game;

import app.battle.Course;
import app.battle.MapChip;
import app.battle.Item;
import app.battle.Factor;
import app.battle.Jockey;
import app.battle.RaceProgram;
import app.battle.Racehorse;
import app.battle.Lesson;
import app.battle.RaceEvent;
import app.battle.Requirement;
import app.battle.Stage;
import app.battle.Ability;
import app.state.GeometryUtils;
import app.state.RanchState;
import app.state.Shape;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import kairo.android.data.Assets;
import kairo.android.data.ResourcePack;
import kairo.android.data.Storage;
import kairo.android.anim.Tween;
import kairo.android.ui.Graphics;
import kairo.android.ui.MessageBox;
import kairo.android.ui.Panel;
import kairo.android.ui.Sprite;
import kairo.android.util.Archive;
import kairo.android.util.RecordParser;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;
import kairo.android.util.TextUtil;
import kairo.base.debug.Debug;

/**
 * The Runnable half is the loader thread body, run(), started at the end of init().
 */
public final class BootForm extends BaseScreen implements Runnable {

    /**
     * Loaded from load.dat in init. It is tiled as the backdrop, and its animations supply the
     * title (3), the moving marker (4) and the flash (1).
     */
    private Sprite background;
    // 0: starting, 1: loading, 3: failed, 4: finished
    private int step;
    /**
     * Message shown on failure; it is set before setState(3) so process() has text for Choice or
     * the message box.
     */
    private String errorText;
    /**
     * Exception caught by run(), handed to ErrorForm when button mask 0x800 is pressed in the
     * failed state.
     */
    private Exception loadError;
    /**
     * Cleared in run()'s finally block on every exit path, including early returns after a
     * failure.
     */
    private Thread loaderThread;
    /**
     * When non-null, its second newline-separated line is compared with 109 to decide whether the
     * post-load wait is skipped.
     */
    private byte[] versionData;
    /**
     * Row n gives the two softKeyLabels indexes shown for step n, so it needs a row for every step
     * value up to 4.
     */
    private static final int[][] stepTable = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Counts paints during loading and wraps at Integer.MAX_VALUE; the marker frame changes every
     * second tick.
     */
    private int animTick;
    /**
     * Remaining 50 ms ticks of the post-load wait. While it is above 0, paint hides the dots and
     * moves the marker by elapsedFrames.
     */
    private int waitFrames;
    private int elapsedFrames;
    /**
     * Stays 0 until the marker passes x 171, then rises by one on each paint and picks the flash
     * frame.
     */
    private int flashPhase;
    /**
     * Marker x in the centred 240-pixel area; 0 means no marker is drawn.
     */
    private int markerX;
    /**
     * Paint count during loading, used as the time input of Tween.ease for the flash sprite's y
     * position.
     */
    private int frameCount;
    /**
     * Cycles 0..15 in process() and is reset by setState. paint appends one dot per full 4 above
     * 4, so 0 to 3 dots are shown.
     */
    private int dotCount;
    /**
     * Loader progress against progressMax. loadGameData has exactly thirty progress++ steps, so a
     * full load ends at 30 of 30.
     */
    private int progress;
    private int progressMax;
    /**
     * Choice screen pushed once in the failed state. While it is non-null, process() only waits
     * for that scene or opens ErrorForm.
     */
    private Choice nextForm;
    /**
     * Static, so it is filled only on the first BootForm run of the process.
     */
    private static Vector sharedForms;

    /**
     * Shows the soft-key labels for the new step, then stores it and restarts the dot cycle. It is
     * called from both the loader thread and init.
     */
    private void setState(int index) {
        int[] pair = stepTable[index];
        showMessages(RanchState.softKeyLabels[pair[0]], RanchState.softKeyLabels[pair[1]]);
        step = index;
        dotCount = 0;
    }

    /**
     * Each block disposes the object already held in state before replacing it, so a second boot
     * can run over a filled state. Most blocks read one entry of resource pack 1 and advance
     * progress. Any exception goes back to run(), which sets step 3. Archives and streams are
     * closed in finally blocks on failure too.
     */
    private void loadGameData() throws Exception {
        progressMax = 30;
        progress = 0;

        if (state.unitSprites != null) {
            state.unitSprites.dispose();
        }
        state.unitSprites = new Sprite();
        state.unitSprites.load(ResourcePack.read(1, 1));
        progress++;

        if (state.weight != null) {
            state.weight.dispose();
        }
        // Variants whose name starts with "P" build this sprite with the seven-argument
        // constructor, with empty names; all others use the default constructor.
        if (state.variant.startsWith("P")) {
            state.weight = new Sprite("", null, "", "", "", "", "");
        } else {
            state.weight = new Sprite();
        }
        state.weight.load(ResourcePack.read(1, 14));
        progress++;

        if (state.panels[0] != null) {
            state.panels[0].dispose();
        }
        state.panels[0] = new Sprite("", null, "", "", "", "", "");
        state.panels[0].load(ResourcePack.read(1, 7));

        // activePanel is reset to -1 only when an old second panel existed. selectPanel(0) then
        // runs after both panels are loaded.
        if (state.panels[1] != null) {
            state.panels[1].dispose();
            state.activePanel = -1;
        }
        state.panels[1] = new Sprite();
        state.panels[1].load(ResourcePack.read(1, 17));
        state.selectPanel(0);

        if (state.cap != null) {
            state.cap.dispose();
        }
        state.cap = new Sprite();
        state.cap.load(ResourcePack.read(1, 12));
        // One condition per cap animation: the last track in cell 0 whose field 1 is 0 sets the
        // value to its field 7 negated, for example 12 gives -12. With no such track the value
        // stays 0.
        state.conditions = new int[state.cap.animations.length];
        for (int i = 0; i < state.conditions.length; i++) {
            int[][] tracks = state.cap.animations[i].getCells(0);
            for (int t = 0; t < tracks.length; t++) {
                if (tracks[t][1] == 0) {
                    state.conditions[i] = -tracks[t][7];
                }
            }
        }
        progress++;

        Archive archive = null;
        try {
            byte[] arcData = ResourcePack.read(1, 15);
            archive = new Archive(arcData);
            // Each dialog sprite is named by CHARACTER_FILES at the same index and is read from
            // the one archive, which is closed even if a load throws.
            for (int i = state.dialogs.length - 1; i >= 0; i--) {
                if (state.dialogs[i] != null) {
                    state.dialogs[i].dispose();
                }
                state.dialogs[i] = new Sprite(RanchState.CHARACTER_FILES[i], null, null, null, null, null, null);
                state.dialogs[i].loadFrom(archive);
            }
        } finally {
            if (archive != null) {
                archive.close();
            }
        }
        progress++;

        if (state.keyword != null) {
            state.keyword.dispose();
        }
        state.keyword = new Sprite();
        state.keyword.load(ResourcePack.read(1, 13));
        progress++;

        if (state.iconRenderer != null) {
            state.iconRenderer.dispose();
        }
        state.iconRenderer = new Sprite();
        state.iconRenderer.load(ResourcePack.read(1, 5));
        progress++;

        if (state.secondarySprites != null) {
            state.secondarySprites.dispose();
        }
        state.secondarySprites = new Sprite();
        state.secondarySprites.load(ResourcePack.read(1, 20));

        Archive stanceArchive = null;
        try {
            byte[] stanceData = ResourcePack.read(1, 21);
            stanceArchive = new Archive(stanceData);
            // Same pattern as the dialogs: each stance sprite is named by STANCE_FILES[i] and read
            // from archive entry 21.
            for (int i = state.stanceSprites.length - 1; i >= 0; i--) {
                if (state.stanceSprites[i] != null) {
                    state.stanceSprites[i].dispose();
                }
                state.stanceSprites[i] = new Sprite(RanchState.STANCE_FILES[i], null, null, null, null, null, null);
                state.stanceSprites[i].loadFrom(stanceArchive);
            }
        } finally {
            if (stanceArchive != null) {
                stanceArchive.close();
            }
        }
        progress++;

        ResourcePack bundle = null;
        Archive trackData = null;
        try {
            // The pack is released in finally only when open() succeeded, and the course archive
            // is always closed first.
            bundle = ResourcePack.open(1);
            trackData = new Archive(bundle.getEntry(11));
            state.parseInfo(new String(trackData.read("info.csv")));
            // courseImages takes its length from state.courseList, read after parseInfo has
            // processed info.csv. Each course needs a .gif in the archive, or read throws.
            state.courseImages = new byte[state.courseList.length][];
            // Course limits use a fixed 99 slots. A slot whose .txt file is missing keeps limit 0
            // and the empty array from new int[99][0].
            state.courseLimits = new int[99];
            state.courseExtras = new int[99][0];
            for (int i = 0; i < state.courseImages.length; i++) {
                state.courseImages[i] = trackData.read("course" + StringUtil.padLeft(String.valueOf(i), '0') + ".gif");
            }
            for (int i = 0; i < state.courseLimits.length; i++) {
                String path = "course" + StringUtil.padLeft(String.valueOf(i), '0') + ".txt";
                if (!trackData.exists(path)) continue;
                byte[] txt = trackData.read(path);
                String[] parts = StringUtil.split(new String(txt), "\n");
                // The first line of a course .txt is the limit. An optional second line becomes
                // the extras array; otherwise extras are empty.
                state.courseLimits[i] = Integer.parseInt(parts[0]);
                state.courseExtras[i] = new int[0];
                if (1 < parts.length) {
                    state.courseExtras[i] = GeometryUtils.parseIntArray(parts[1]);
                }
            }
        } finally {
            if (trackData != null) {
                trackData.close();
            }
            if (bundle != null) {
                ResourcePack.release();
            }
        }
        progress++;

        if (state.phase != null) {
            state.phase.dispose();
        }
        state.phase = null;
        state.phase = new Sprite();
        // Parts whose index is not in knownIds get mode 1; listed parts get mode 0 and are reset.
        // Part 18 is then reset in every case, so the sprite must have at least 19 parts.
        state.phase.open(RanchState.spriteFiles[1][4]);
        for (int i = 0; i < state.phase.parts.length; i++) {
            if (GeometryUtils.indexOf(RanchState.knownIds, i) == -1) {
                state.phase.parts[i].setMode(1);
            } else {
                state.phase.parts[i].setMode(0);
                state.phase.parts[i].reset();
            }
        }
        state.phase.parts[18].reset();
        progress++;

        if (state.sprites != null) {
            state.sprites.dispose();
        }
        state.sprites = new kairo.android.ui.Stage();
        state.sprites.load(ResourcePack.read(1, 2));
        progress++;

        if (state.backdrop != null) {
            state.backdrop.dispose();
        }
        state.backdrop = new Sprite();
        state.backdrop.load(ResourcePack.read(1, 6));
        progress++;

        if (state.labels != null) {
            state.labels.dispose();
        }
        state.labels = new Sprite();
        state.labels.load(ResourcePack.read(1, 22));
        progress++;

        if (state.effectSprites != null) {
            state.effectSprites.dispose();
        }
        state.effectSprites = new Sprite("img1.inf", null, null, null, null, null, null);
        state.effectSprites.load(ResourcePack.read(1, 9));
        progress++;

        // Entry 0 of pack 1 holds the text archive parsed below.
        byte[] engine = ResourcePack.read(1, 0);
        progress++;

        // Installed after the last ResourcePack read in this method.
        ResourcePack.setDecoder(new Shape());

        Archive textArchive = null;
        try {
            textArchive = new Archive(engine);
            // f is reused for each text file and set back to null after each close. Otherwise, if
            // the next open threw, its finally would close the previous stream again.
            InputStream f = null;
            {
                try {
                    f = textArchive.open("manual.txt");
                    byte[] b = StreamUtil.readAll(f);
                    state.manualLines = StringUtil.split(new String(b), "|");
                } finally {
                    if (f != null) {
                        f.close();
                    }
                }
                progress++;
                f = null;
                try {
                    f = textArchive.open("talk.txt");
                    byte[] b = StreamUtil.readAll(f);
                    RanchState.talkLines = StringUtil.split(new String(b), "|");
                } finally {
                    if (f != null) {
                        f.close();
                    }
                }
                progress++;
                f = null;
                try {
                    f = textArchive.open("news.txt");
                    byte[] b = StreamUtil.readAll(f);
                    // Each "|"-separated record has three tab-separated columns, for example
                    // "3\tA\tB" gives statOrder 3, newsTexts "A", bonusStat "B". A record with
                    // fewer columns throws and fails the load.
                    String[] list = StringUtil.split(new String(b), "|");
                    state.statOrder = new int[list.length];
                    state.newsTexts = new String[list.length];
                    state.bonusStat = new String[list.length];
                    for (int i = 0; i < list.length; i++) {
                        String[] col = StringUtil.split(list[i], "\t");
                        state.statOrder[i] = Integer.parseInt(col[0]);
                        state.newsTexts[i] = col[1];
                        state.bonusStat[i] = col[2];
                    }
                } finally {
                    if (f != null) {
                        f.close();
                    }
                }
                f = null;
                progress++;
                Vector v = new Vector();
                String[] str = StringUtil.readLines(textArchive, "events.txt");
                state.events = new Requirement[str.length];
                for (int i = 0; i < str.length; i++) {
                    state.events[i] = new Requirement(str[i]);
                    // visibleEvents collects events with no requirements or whose first
                    // requirement does not start with 0. It takes the objects from the array as
                    // built, before copyArray replaces state.events.
                    if (state.events[i].requirements.length == 0
                            || state.events[i].requirements[0][0] != 0) {
                        v.addElement(state.events[i]);
                    }
                }
                state.events = (Requirement[]) RanchState.copyArray(state.events, 2);
                state.visibleEvents = new Requirement[v.size()];
                for (int i = 0; i < state.visibleEvents.length; i++) {
                    state.visibleEvents[i] = (Requirement) v.elementAt(i);
                }

                progress++;
                try {
                    f = textArchive.open("evtmsgs.txt");
                    byte[] b = StreamUtil.readAll(f);
                    state.eventMessages = StringUtil.split(new String(b), "|");
                } finally {
                    if (f != null) {
                        f.close();
                    }
                }
                f = null;
                progress++;
                try {
                    f = textArchive.open("strtbl.txt");
                    byte[] b = StreamUtil.readAll(f);
                    // Split on newlines into a static table on Requirement rather than on the
                    // state object.
                    Requirement.choices = StringUtil.split(new String(b), "\n");
                } finally {
                    if (f != null) {
                        f.close();
                    }
                }
                f = null;
                progress++;
                state.charaLines = StringUtil.readLines(textArchive, "charas.txt");
                state.jockeys = new Jockey[state.charaLines.length];
                for (int i = 0; i < state.charaLines.length; i++) {
                    state.jockeys[i] = new Jockey(i, state.charaLines[i]);
                }
                state.jockeys = (Jockey[]) RanchState.copyArray(state.jockeys, 0);
                String[] chipLines = StringUtil.readLines(textArchive, "chips.txt");
                state.enemies = new MapChip[chipLines.length];
                for (int i = 0; i < state.enemies.length; i++) {
                    state.enemies[i] = new MapChip(i, chipLines[i]);
                }
                state.enemies = (MapChip[]) RanchState.copyArray(state.enemies, 1);
                // enemyIndex maps an enemy index to its position in flaggedChips, or -1 when the
                // enemy is null or lacks flag 524288. Example: flagged enemies at 2 and 5 give
                // enemyIndex[2] = 0 and enemyIndex[5] = 1.
                state.enemyIndex = new int[state.enemies.length];
                GeometryUtils.fill(state.enemyIndex, -1);
                Vector flaggedChips = new Vector();
                for (int i = 0; i < state.enemies.length; i++) {
                    if (state.enemies[i] != null && state.enemies[i].hasFlag(524288)) {
                        state.enemyIndex[i] = flaggedChips.size();
                        flaggedChips.addElement(state.enemies[i]);
                    }
                }
                // Copies the flagged chips in order, so flaggedChips[enemyIndex[i]] is enemy i for
                // every flagged enemy.
                state.flaggedChips = new MapChip[flaggedChips.size()];
                for (int i = 0; i < flaggedChips.size(); i++) {
                    state.flaggedChips[i] = (MapChip) flaggedChips.elementAt(i);
                }
                progress++;
                String[] zone = StringUtil.readLines(textArchive, "circuits.txt");
                state.courses = new Course[zone.length];
                for (int i = 0; i < state.courses.length; i++) {
                    state.courses[i] = new Course(zone[i]);
                }
                state.courses = (Course[]) RanchState.copyArray(state.courses, 3);
                progress++;
                String[] entryLines = StringUtil.readLines(textArchive, "entries.txt");
                state.entries = new RaceProgram[entryLines.length];
                for (int i = 0; i < state.entries.length; i++) {
                    state.entries[i] = new RaceProgram(i, entryLines[i]);
                }
                state.entries = (RaceProgram[]) RanchState.copyArray(state.entries, 4);
                progress++;
                // Factors, facilities, lessons, trainings, race events, stages and horses are each
                // built from one line of their text file, with the line index passed as id. Unlike
                // the earlier tables, these are not passed through copyArray.
                String[] bloodLines = StringUtil.readLines(textArchive, "bloods.txt");
                state.factors = new Factor[bloodLines.length];
                for (int i = 0; i < state.factors.length; i++) {
                    state.factors[i] = new Factor(i, bloodLines[i]);
                }
                progress++;
                String[] walk = StringUtil.readLines(textArchive, "items.txt");
                state.facilities = new Item[walk.length];
                for (int i = 0; i < state.facilities.length; i++) {
                    state.facilities[i] = new Item(i, walk[i]);
                }
                progress++;
                String[] lessonLines = StringUtil.readLines(textArchive, "trainings.txt");
                state.lessons = new Lesson[lessonLines.length];
                for (int i = 0; i < state.lessons.length; i++) {
                    state.lessons[i] = new Lesson(i, lessonLines[i]);
                }
                progress++;
                String[] abilityLines = StringUtil.readLines(textArchive, "abilities.txt");
                state.trainings = new Ability[abilityLines.length];
                for (int i = 0; i < state.trainings.length; i++) {
                    state.trainings[i] = new Ability(i, abilityLines[i]);
                }
                progress++;
                String[] lines = StringUtil.readLines(textArchive, "estimate_events.txt");
                state.raceEvents = new RaceEvent[lines.length];
                for (int i = 0; i < state.raceEvents.length; i++) {
                    state.raceEvents[i] = new RaceEvent(i, lines[i]);
                }
                lines = StringUtil.readLines(textArchive, "triple_crowns.txt");
                state.stages = new Stage[lines.length];
                for (int i = 0; i < state.stages.length; i++) {
                    state.stages[i] = new Stage(i, lines[i]);
                }
                progress++;
                String[] horseLines = StringUtil.readLines(textArchive, "horses.txt");
                state.horseList = new Racehorse[horseLines.length];
                for (int i = 0; i < state.horseList.length; i++) {
                    state.horseList[i] = new Racehorse(i, horseLines[i]);
                }
                progress++;
                // facilityIndex becomes the index of the last item with flag 64 that has an option
                // whose first value is 11 and second is negative, for example {11, -1}. If no item
                // matches, it keeps its previous value.
                for (int i = 0; i < state.facilities.length; i++) {
                    Item it = state.facilities[i];
                    if (it.hasFlag(64)) {
                        for (int j = 0; j < it.options.length; j++) {
                            if (it.options[j][0] != 11 || it.options[j][1] >= 0) continue;
                            RanchState.facilityIndex = i;
                        }
                    }
                }
            }
        } finally {
            if (textArchive != null) {
                textArchive.close();
            }
        }
        // Runs only after every table above has been parsed, followed by the chip shapes.
        RanchState.initTables();
        progress++;
        MapChip.buildShapes();
        // Flag arrays that are still empty are sized from the loaded tables: one byte per jockey,
        // factor, enemy or facility, five per jockey for slot 4, and fixed 50 and 200 for slots 2
        // and 6. Arrays that are not empty are kept as saved, even if a table's size differs.
        if (state.saveData.flags[0].length == 0) {
            state.saveData.flags[0] = new byte[state.jockeys.length];
        }
        if (state.saveData.flags[1].length == 0) {
            state.saveData.flags[1] = new byte[state.factors.length];
        }
        if (state.saveData.flags[2].length == 0) {
            state.saveData.flags[2] = new byte[50];
        }
        if (state.saveData.flags[3].length == 0) {
            state.saveData.flags[3] = new byte[state.enemies.length];
        }
        if (state.saveData.flags[4].length == 0) {
            state.saveData.flags[4] = new byte[state.jockeys.length * 5];
        }
        if (state.saveData.flags[5].length == 0) {
            state.saveData.flags[5] = new byte[state.facilities.length];
        }
        if (state.saveData.flags[6].length == 0) {
            state.saveData.flags[6] = new byte[200];
        }
        return;
    }

    public BootForm() {
        super(0);
    }

    @Override
    public final void paint(Graphics c) {
        super.paint(c);
        c.setColor(Graphics.rgb(70, 28, 142));
        c.fillRect(0.0f, 0.0f, screen.getWidth(), screen.getHeight());
        // The backdrop sprite is tiled every 240 pixels across and every 23 pixels down until the
        // screen is covered.
        for (int y = 0; y < screen.getHeight(); y += 23) {
            for (int x = 0; x < screen.getWidth(); x += 240) {
                background.draw(c, x, y, 0);
            }
        }
        c.setOrigin((screen.getWidth() - 240) / 2, (screen.getHeight() - 240) / 2);
        if (step == 1) {
            String s = TextUtil.convert("ｱﾌﾟﾘ起動中");
            // Dots are added only while waitFrames is 0, so they stop during the post-load wait.
            for (int i = 4; i < dotCount && waitFrames == 0; i += 4) {
                s = s + ".";
            }
            // progress and progressMax are copied into locals so one paint uses a single pair
            // while the loader thread keeps changing them.
            int shownProgress = progress;
            int shownProgressMax = progressMax;
            c.setMode(true, 48, 48);
            animTick = (animTick + 1) % Integer.MAX_VALUE;
            background.drawFrame(c, 120.0f, 91.0f, 3, 0);
            if (shownProgressMax > 0) {
                // Bar width in pixels out of 120. Example: progress 15 of 30 gives 60. The shownProgressMax > 0
                // check covers the time before loadGameData sets progressMax.
                int r = (shownProgress * 120) / shownProgressMax;
                // A 4-pixel bar at rows 133..136 is drawn first. Single rows 132 to 135 are then
                // drawn over it in separate shades, so only row 136 keeps the first colour.
                c.setColor(Graphics.rgb(255, 0, 14));
                c.fillRect(45.0f, 133.0f, r, 4.0f);
                c.setColor(Graphics.rgb(255, 163, 168));
                c.fillRect(45.0f, 132.0f, r, 1.0f);
                c.setColor(Graphics.rgb(250, 0, 14));
                c.fillRect(45.0f, 133.0f, r, 1.0f);
                c.setColor(Graphics.rgb(198, 0, 11));
                c.fillRect(45.0f, 134.0f, r, 1.0f);
                c.setColor(Graphics.rgb(230, 0, 13));
                c.fillRect(45.0f, 135.0f, r, 1.0f);
            }
            c.setFont(0, 77, 255);
            c.drawString(s, 84.0f, 75.0f, Graphics.rgb(255, 255, 255));
            c.setClip(41.0f, 93.0f, 159.0f, 50.0f);
            // Once started, the flash phase advances by one per paint, whether or not the wait is
            // still running.
            if (flashPhase > 0) {
                flashPhase++;
            }
            // During the wait the marker starts at 163 and moves 10 pixels per elapsed frame.
            // elapsedFrames 1 gives 173, and 181 < 183 starts the flash. At the end of loading,
            // the bar rule gives 30*120/30 + 43 = 163, so the marker does not jump when the wait
            // begins.
            if (waitFrames > 0) {
                markerX = ((elapsedFrames * 10) + 165) - 2;
                if (flashPhase == 0 && 181 < markerX + 10) {
                    flashPhase = 1;
                }
            } else if (step == 1 && shownProgressMax > 0) {
                markerX = ((shownProgress * 120) / shownProgressMax) + 45 - 2;
            }
            frameCount++;
            if (markerX != 0) {
                // Frames 0..3 loop every two paints, moving to 4..7 once the flash has started.
                int markerFrame = ((animTick / 2) % 4) + (flashPhase > 0 ? 4 : 0);
                background.drawFrame(c, markerX, 135.0f, 4, markerFrame);
            }
            // Flash frame is flashPhase/4 + 1, capped at the last frame of animation 1, for
            // example flashPhase 8 gives 3. Before the flash it is 0.
            int flashFrame = flashPhase > 0 ? RanchState.min(flashPhase / 4 + 1, background.animations[1].frameCount() - 1) : 0;
            background.drawFrame(c, 181.0f, Tween.ease(53, 93, 15, frameCount, -80), 1, flashFrame);
            c.resetClip();
            c.restore();
        }
        c.setOrigin(0, 0);
    }

    @Override
    public final boolean init() throws IOException {
        super.init();
        // When no system record loads, five entries of pack 0 are skipped and a fresh record is
        // reset and saved before anything else reads saveData.
        if (!state.loadSystemRecord()) {
            ResourcePack.prepare();
            ResourcePack pack = null;
            try {
                pack = ResourcePack.open(0);
                pack.skip();
                pack.skip();
                pack.skip();
                pack.skip();
                pack.skip();
            } finally {
                if (pack != null) {
                    ResourcePack.release();
                }
            }
            state.resetSystemRecord();
            state.saveSystemRecord();
        }
        // Each row gives: saveData value index, name text slot, code text slot, and pack 0 entry
        // to parse.
        int[][] convert = {{6, 2, 4, 1}, {7, 3, 5, 2}, {8, 6, 8, 3}, {9, 7, 9, 4}};
        boolean commit = false;
        for (int ti = 0; ti < convert.length; ti++) {
            int i = convert[ti][0];
            int nameSlot = convert[ti][1];
            int codeSlot = convert[ti][2];
            int file = convert[ti][3];
            // Only values still at -1 are converted. The three parsed numbers are packed in base
            // 100, for example 1, 2, 3 gives 10203. Any Throwable leaves the value at -1, so a
            // later init tries again.
            if (state.saveData.values[i] == -1) {
                try {
                    byte[] converted = ResourcePack.read(0, file);
                    RecordParser conv = new RecordParser(RanchState.supportIndex, RanchState.cardGroup, RanchState.cardSlot, RanchState.pending, RanchState.statTable);
                    conv.parse(converted);
                    state.saveData.values[i] = (conv.numbers[0] * 100 * 100) + (conv.numbers[1] * 100) + conv.numbers[2];
                    state.saveData.texts[codeSlot] = String.valueOf(conv.codes[0]);
                    state.saveData.texts[nameSlot] = conv.names[0];
                    commit = true;
                } catch (Throwable th) {
                }
            }
        }
        // The record is saved once, and only if at least one slot was converted.
        if (commit) {
            state.saveSystemRecord();
        }
        input.beginFrame();
        input.endFrame();
        background = new Sprite();
        background.load(Assets.read("load.dat"));
        animTick = 0;
        waitFrames = 0;
        elapsedFrames = 0;
        flashPhase = 0;
        markerX = 0;
        frameCount = 0;
        // Step 0 is set before the thread starts, so run() always begins with the step-0 work.
        setState(0);
        errorText = null;
        versionData = null;
        loaderThread = new Thread(this);
        loaderThread.start();
        return true;
    }

    @Override
    public final boolean process() throws IOException, InterruptedException {
        boolean r = true;
        super.process();
        if (background != null) {
            background.animations[3].update();
        }
        // Input bit 2 toggles the debug flag at any step.
        if (input.isPressed(2)) {
            Debug.enabled = !Debug.enabled;
        }
        dotCount = (dotCount + 1) % 16;
        if (step == 3) {
            // A Choice was already pushed, so only the ErrorForm shortcut (mask 0x800) and the
            // scene state are checked.
            if (nextForm != null) {
                if ((input.getButtons() & 0x800) != 0) {
                    loop.pushScene(null, new ErrorForm(loadError));
                }
                r = loop.isSceneDone();
            } else if (state.unitSprites != null) {
                if (Storage.status() == -1) {
                    nextForm = Choice.fromSave(errorText);
                } else {
                    nextForm = Choice.fromNew(errorText);
                }
                r = loop.pushScene(null, nextForm);
            } else {
                MessageBox box = new MessageBox(0, "ｴﾗｰ");
                box.setMessage(errorText);
                box.show();
                if ((input.getButtons() & 0x800) != 0) {
                    loop.pushScene(null, new ErrorForm(loadError));
                }
                r = loop.isSceneDone();
            }
        } else {
            if (step == 4) {
                // Loading is done: the ranch screen takes this screen's place.
                state.secondaryScreen = new RaceScreen();
                loop.attach(state.primaryScreen = state.gameScreen = state.currentForm = state.ranchScreen = new GameScreen());
            }
            // Throttles the main loop to about one frame per 50 ms while loading or waiting.
            Thread.sleep(50L);
        }
        return r;
    }

    @Override
    public final boolean release() {
        super.release();
        if (background != null) {
            background.dispose();
        }
        background = null;
        return true;
    }

    @Override
    public final void run() {
        // progressMax is 0 until loadGameData sets it to 30, so paint draws no bar and no
        // bar-based marker during step 0.
        progressMax = 0;
        progress = 0;
        // Created once and kept for the rest of the run
        if (sharedForms == null) {
            sharedForms = new Vector();
            sharedForms.addElement(new Choice());
            sharedForms.addElement(new RankForm());
            sharedForms.addElement(new app.map.MapObject());
            sharedForms.addElement(new app.map.TileMap());
            sharedForms.addElement(new app.map.Tile());
            sharedForms.addElement(new app.map.SearchNode(0, 0));
            sharedForms.addElement(new app.track.TrackLayout());
            sharedForms.addElement(new app.track.Cell(0, 0, 0));
            sharedForms.addElement(new game.Unit());
            sharedForms.addElement(new game.unit.SavedRecord());
            sharedForms.addElement(new app.filename.FileNameDialog());
            sharedForms.addElement(new Panel());
            sharedForms.addElement(new game.unit.SavedRecord());
            sharedForms.addElement(new Requirement());
            sharedForms.addElement(new Jockey(0));
            sharedForms.addElement(new MapChip());
            sharedForms.addElement(new Item());
        }
        try {
            if (step == 0) {
                try {
                    // The stored value 0 is raised to at least 109 and saved. saveData.values[5]
                    // is then decremented and saved again before loading begins.
                    if (state.saveData.values[0] < 109) {
                        state.saveData.values[0] = 109;
                        state.saveSystemRecord();
                    }
                    state.saveData.values[5]--;
                    state.saveSystemRecord();
                    setState(1);
                } catch (Exception e) {
                    loadError = e;
                    errorText = TextUtil.convert("読み込みに失敗しました。");
                    setState(3);
                    return;
                }
            }
            if (step == 1) {
                try {
                    loadGameData();
                    // Saves again after loading, which also stores any flag arrays loadGameData
                    // has just sized.
                    state.saveSystemRecord();
                } catch (Exception e2) {
                    loadError = e2;
                    System.out.println("" + loadError);
                    errorText = TextUtil.convert("読み込みに失敗しました。");
                    setState(3);
                    return;
                }
            }
            try {
                // 10 ticks of 50 ms, about half a second. The wait is dropped when versionData's
                // second line is above 109, for example "110", or when it cannot be parsed. With
                // versionData null, as init leaves it, the wait stays.
                waitFrames = 10;
                elapsedFrames = 0;
                if (!(versionData == null || Integer.parseInt(StringUtil.split(new String(versionData), "\n")[1]) <= 109)) {
                    waitFrames = 0;
                }
            } catch (Exception e3) {
                waitFrames = 0;
            }
            // Each tick sleeps 50 ms and advances elapsedFrames, which moves the marker in paint.
            // Input bit 1048576 ends the wait early.
            while (waitFrames > 0) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e4) {
                }
                waitFrames--;
                elapsedFrames++;
                if (input.isPressed(1048576)) {
                    waitFrames = 0;
                }
            }
            // Step 4 is picked up by process(), which attaches the GameScreen.
            setState(4);
        } finally {
            loaderThread = null;
        }
    }

    @Override
    public final String toString() {
        return "BootForm:" + step;
    }
}
