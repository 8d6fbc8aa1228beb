/*
 * Holds the whole ranch game's state in one lazily made instance, along with the static helpers
 * the other classes share. The game record (vars) and the system record (saveData) are Record
 * objects written as length-prefixed tables. saveGame and loadGame write and read game.dat in one
 * fixed order that must stay in step, while the system record goes to system.dat behind the
 * Renderer and BoardLayer state. initTables must run after BootForm has filled the text tables: it
 * gives the tables their alias names, grows the seen-flags, then starts a new game or loads the
 * saved one. At run time, events and messages go through setFlag, addMessage and showMessage into
 * queues that the screens drain, and sprites are queued per layer by depth for drawLayer.
 */
package app.state;

import app.battle.Course;
import app.battle.MapChip;
import app.battle.Entity;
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
import app.game.Choice;
import app.game.GameLoop;
import app.game.GameScreen;
import app.game.RaceScreen;
import app.map.SearchNode;
import app.map.Tile;
import app.map.TileMap;
import app.media.Renderer;
import app.track.TrackLayout;
import game.Unit;
import game.unit.SavedRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import kairo.android.data.Assets;
import kairo.android.data.Storage;
import kairo.android.scene.Scene;
import kairo.android.storage.FileStore;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.SoundMixer;
import kairo.android.ui.Sprite;
import kairo.android.ui.UiManager;
import kairo.android.util.DataReader;
import kairo.android.util.LocaleUtil;
import kairo.android.util.StreamUtil;
import kairo.android.util.StringUtil;

/**
 * The game state: one instance (getInstance) holding the calendar, money, the tables BootForm
 * fills, the units, the events and messages, the two saved records (the game record in game.dat,
 * the system record in system.dat), and the static helpers the game shares.
 */
public final class RanchState {

	private static RanchState instance;

	/**
	 * Creates the state on the first call. The constructor reads no file, so until
	 * loadSystemRecord or initTables runs, the state holds fresh system and game records.
	 */
	public static RanchState getInstance() {
		if (instance == null) {
			instance = new RanchState();
		}
		return instance;
	}

	// ---------------------------------------------------------------- tables of directions

	/** Ranch grid steps {dcol, drow}: 0 row-1, 1 col+1, 2 row+1, 3 col-1. */
	public static final int[][] NEIGHBOR_OFFSETS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
	/**
	 * The same array object as NEIGHBOR_OFFSETS, so writing through either name changes both.
	 */
	public static final int[][] CARDINAL_OFFSETS = NEIGHBOR_OFFSETS;
	/** The Tile.scores slot of each NEIGHBOR_OFFSETS step. */
	public static final int[] NEIGHBOR_SLOTS = {0, 1, 2, 3};
	/** The same four directions as screen signs {x, y}, for offsets of 2:1 pixels. */
	public static final int[][] DIRECTIONS = {{1, -1}, {1, 1}, {-1, 1}, {-1, -1}};
	/**
	 * Another name for the DIRECTIONS array object itself, not a copy.
	 */
	public static final int[][] directionSteps = DIRECTIONS;
	/** Sixteen headings in steps of 22.5 degrees, as {x, y} per 100. */
	public static final int[][] directions = new int[16][2];
	/** Sixteen headings on the screen {x, y}; entry 2d is a racer's direction d (0 up-right, turning left by 45 degrees). */
	public static final float[][] DIRECTION_VECTORS = new float[16][2];
	/** Where smoke leaves a car, per heading: behind it. */
	public static final float[][] smokeOffsets = new float[8][2];

	static {
		// Heading i is i * 22.5 degrees, rounded to whole hundredths. For example, i = 2 (45
		// degrees) gives {71, 71}, and i = 4 gives {0, 100}.
		for (int i = 0; i < directions.length; i++) {
			double a = Math.toRadians(i * 22.5);
			directions[i][0] = (int) Math.round(Math.cos(a) * 100);
			directions[i][1] = (int) Math.round(Math.sin(a) * 100);
		}
		// Starts at 45 degrees and negates y because screen y grows downward. So entry 0 is
		// {0.707, -0.707} (up-right), entry 2 is {0, -1} (straight up), and each further entry
		// turns 22.5 degrees to the left.
		for (int i = 0; i < DIRECTION_VECTORS.length; i++) {
			double a = Math.toRadians(i * 22.5 + 45);
			DIRECTION_VECTORS[i][0] = (float) Math.cos(a);
			DIRECTION_VECTORS[i][1] = (float) -Math.sin(a);
		}
		// Takes the first eight DIRECTION_VECTORS entries, reverses them and scales them to 8
		// pixels. Entry 0 gives {-5.66, 5.66}, which lies behind a racer heading up-right.
		for (int i = 0; i < smokeOffsets.length; i++) {
			smokeOffsets[i][0] = -DIRECTION_VECTORS[i][0] * 8;
			smokeOffsets[i][1] = -DIRECTION_VECTORS[i][1] * 8;
		}
	}

	// ---------------------------------------------------------------- static tables

	/** File names of the character sprite sets in pack 1 entry 15. */
	public static final String[] CHARACTER_FILES = {"chara0.inf", "chara1.inf"};
	/** File names of the stance sprite sets in pack 1 entry 21. */
	public static final String[] STANCE_FILES = {"stance0.inf", "stance1.inf"};
	/** Sprite files that BootForm opens by table position. */
	public static final String[][] spriteFiles = {{"", "", "", "", ""}, {"", "", "", "", "phase.inf"}};
	/** Parts of the phase sprite that stay live. */
	public static final int[] knownIds = {18};
	/** The soft-key labels the scenes show in pairs (Scene.showMessages); none are set. */
	public static final String[] softKeyLabels = new String[17];
	/** The name a high-score page shows while nobody holds it. */
	public static final String[] defaultNames = {"", ""};

	static {
		// Fills every label with an empty string so that code drawing these labels never meets a
		// null.
		for (int i = 0; i < softKeyLabels.length; i++) {
			softKeyLabels[i] = "";
		}
	}

	/** The lines of talk.txt. */
	public static String[] talkLines;
	/** Tables of the record conversion (BootForm): none are known, so none are made up. */
	public static int[] supportIndex;
	public static int[] cardGroup;
	public static int[] cardSlot;
	public static int[] pending;
	public static int[][] statTable;
	/** The last shop item with flag 64 that lowers option 11. */
	public static int facilityIndex = -1;
	/** Colour of the lines in the unit windows. */
	public static final int lineColor = Graphics.rgb(255, 255, 255);

	/** The map view's off-screen buffers (GameScreen makes them). */
	public static Image mainBuffer;
	public static Graphics mainCanvas;
	public static Image overlayBuffer;
	public static Graphics overlayCanvas;

	// ---------------------------------------------------------------- the two records

	/** A saved record: the game record (vars) and the system record (saveData) are one each. */
	public static final class Record {
		/**
		 * The primary tables; read replaces them with new arrays, and link points the alias names
		 * below at whichever arrays are current.
		 */
		public int[] values;
		public long[] longs;
		public String[] texts;
		public byte[][] flags;
		/** The same tables under the callers' other names (link keeps them in step). */
		public int[] ints, vars, params;
		public long[] counters, funds;
		public String[] names;
		public byte[][] entries, grid, unlocked;

		/**
		 * Texts start as empty strings, and flag rows start with length zero until initTables
		 * grows them. link must run last so that the aliases name these new arrays.
		 */
		public Record(int valueCount, int longCount, int textCount, int flagCount) {
			values = new int[valueCount];
			longs = new long[longCount];
			texts = new String[textCount];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = "";
			}
			flags = new byte[flagCount][0];
			link();
		}

		/**
		 * read replaces each table with a new array, so this runs again after every read. Any
		 * reference to a table that was kept elsewhere still points at the old array.
		 */
		private void link() {
			ints = vars = params = values;
			counters = funds = longs;
			names = texts;
			entries = grid = unlocked = flags;
		}

		/**
		 * Each table is written as its count followed by its elements: values, then longs, then
		 * texts, then flag rows. read expects exactly this order. A null text is written as an
		 * empty string.
		 */
		public final void write(OutputStream out) throws IOException {
			StreamUtil.writeInt(out, values.length);
			for (int i = 0; i < values.length; i++) {
				StreamUtil.writeInt(out, values[i]);
			}
			StreamUtil.writeInt(out, longs.length);
			for (int i = 0; i < longs.length; i++) {
				StreamUtil.writeLong(out, longs[i]);
			}
			StreamUtil.writeInt(out, texts.length);
			for (int i = 0; i < texts.length; i++) {
				StreamUtil.writeString(out, texts[i] == null ? "" : texts[i]);
			}
			StreamUtil.writeInt(out, flags.length);
			for (int i = 0; i < flags.length; i++) {
				StreamUtil.writeBytes(out, flags[i], true);
			}
		}

		/** Reads what write wrote; a table keeps at least its present length. */
		public final void read(InputStream in) {
			// Each table is sized to whichever is larger, the stored count or its present length.
			// For example, a file holding 50 values read into a 100-value record gives 100 slots:
			// the first 50 come from the file and the rest are zero, not the record's old values.
			int n = StreamUtil.readInt(in);
			int[] v = new int[Math.max(n, values.length)];
			for (int i = 0; i < n; i++) {
				v[i] = StreamUtil.readInt(in);
			}
			values = v;
			n = StreamUtil.readInt(in);
			long[] l = new long[Math.max(n, longs.length)];
			for (int i = 0; i < n; i++) {
				l[i] = StreamUtil.readLong(in);
			}
			longs = l;
			n = StreamUtil.readInt(in);
			String[] t = new String[Math.max(n, texts.length)];
			// The loop runs over the whole new length: slots beyond the stored count get empty
			// strings, so no text is ever left null.
			for (int i = 0; i < t.length; i++) {
				t[i] = i < n ? StreamUtil.readString(in) : "";
			}
			texts = t;
			n = StreamUtil.readInt(in);
			// Flag rows beyond the stored count become empty byte arrays. initTables grows them to
			// their table sizes later.
			byte[][] f = new byte[Math.max(n, flags.length)][];
			for (int i = 0; i < f.length; i++) {
				f[i] = i < n ? StreamUtil.readBytes(in) : new byte[0];
			}
			flags = f;
			// Points every alias at the newly read arrays; without this, callers that use the
			// other names would see the tables from before the read.
			link();
		}
	}

	/** File of the system record; ViewScene reads the layer state at its head. */
	public static final String SYSTEM_FILE = "system.dat";

	/** The game record: values (calendar at 0..3, cursor at 4/5, medals at 17, ...), longs (money at 0, its peak at 1), texts (ranch name at 0). */
	public Record vars;
	/** The game record under the callers' other names (set with vars). */
	public Record save, playData, settings, options, stats, tileDefaults, records, status, record, eventContext;
	/** The system record: values (version 0, volumes 3/4, boots 5, cleared 11, dollar 17), longs (the two high scores), texts (their holders at 0/1), flags (seen people, factors, ..., items, races). */
	public Record saveData;
	/** The system record under the callers' other names (setSystemRecord). */
	public Record config, catalog, progress, levelData;
	/** Event ids already shown (game record). */
	public byte[] shownFlags;
	/** Spending per category: [0] this month, [1] this year. */
	public long[][][] statCounters;

	// ---------------------------------------------------------------- tables BootForm fills

	public String variant, variantName;
	/**
	 * BootForm fills these from the text tables. linkTables copies several of them into alias
	 * fields once, so a table replaced after initTables leaves its aliases on the old array.
	 */
	public String[] manualLines;
	public int[] statOrder;
	public String[] newsTexts;
	public String[] bonusStat;
	public Requirement[] events;
	public Requirement[] visibleEvents;
	public String[] eventMessages;
	public String[] charaLines;
	public MapChip[] enemies;
	public int[] enemyIndex;
	public MapChip[] flaggedChips;
	public Course[] courses;
	public RaceProgram[] entries;
	public Factor[] factors;
	public Item[] facilities;
	public Lesson[] lessons;
	public Ability[] trainings;
	public RaceEvent[] raceEvents;
	public Stage[] stages;
	/** The people (charas.txt). */
	public Jockey[] jockeys;
	/** The racehorse templates (horses.txt). */
	public Racehorse[] horseList;
	public String[] courseList;
	public byte[][] courseImages;
	public int[] courseLimits;
	public int[][] courseExtras;
	/** Other names of the tables above (linkTables sets them once BootForm has filled the tables). */
	public MapChip[] types, tileTypes, slots;
	public RaceProgram[] raceTable, races, racePrograms, ranks;
	public Item[] items, renderStates, bonusSlots;
	public Jockey[] jockeyTable, characters, entrants, owners, rivals;
	public Racehorse[] horseTemplates, savedHorses;
	public Ability[] abilityTable;
	/** The chips with a drop slot (flag 524288), in enemyIndex order: a horse's course gauges. */
	public MapChip[] racerSlots;
	public byte[][] courseSlots;
	public int[] prizeSteps, dropSlots;
	public int[][] prizeTable;
	/** Per animation of cap: the offset of its ground track. */
	public int[] conditions;
	/** Card texts of the people's support lines, by group and slot (no table ships them). */
	public CardGroup[] cardGroups = new CardGroup[0], cardSets = cardGroups;
	/** Race level rows (RaceProgram tables column 1; the shipped races use none). */
	public Level[] levelTable = new Level[0];
	/** The chips of the training tracks (MapChip.shapeTable), in its order: a horse's visit count per track. */
	public int[] bookTable = new int[0];
	/** LayoutSolver's shapes per group: counts and rows {kind, , y, , , x}. */
	public int[] shapeCounts = new int[4];
	public int[][][] shapeData = new int[4][0][];

	public static final class CardGroup {
		/**
		 * Both names start on the same empty array.
		 */
		public String[] lines = new String[0], cards = lines;
	}

	public static final class Level {
		public int options;
		public int rate;
	}

	// sprite sets loaded by BootForm and GameScreen
	public Sprite unitSprites;
	/** GameScreen's status-bar set (pack 1 entry 14; BootForm loads the same entry as weight). */
	public kairo.android.ui.s uiSprites;
	public Sprite weight;
	/**
	 * Two panel sets; selectPanel picks one by index, and activePanel stays -1 until it is first
	 * called.
	 */
	public Sprite[] panels = new Sprite[2];
	public int activePanel = -1;
	/** The selected panel set (its images draw the page arrows). */
	public Sprite imageSet, panelSet;
	public Sprite cap, overlays;
	/**
	 * All three names share one array, sized by CHARACTER_FILES (two entries).
	 */
	public Sprite[] characterSprites = new Sprite[CHARACTER_FILES.length], dialogs = characterSprites, racePools = characterSprites;
	public Sprite keyword, digitSprites;
	public Sprite iconRenderer;
	public Sprite secondarySprites;
	public Sprite[] stanceSprites = new Sprite[STANCE_FILES.length];
	public Sprite phase, itemSprites;
	/** The main sheet (pack 1 entry 2): map pieces, chips, cursors, frames. */
	public kairo.android.ui.Stage sprites, spriteSheet, spriteSet, sheets;
	/** Sheets drawn with their own effect system besides the main one (GameScreen). */
	public Sprite[] altSheets = new Sprite[2];
	/** Chip sheets by MapChip.sheetIndex / 1000; sheet 0 is sprites. */
	public kairo.android.ui.Stage[] sheetStages = new kairo.android.ui.Stage[1];
	public Sprite backdrop;
	public Sprite labels;
	public Sprite effectSprites;
	public kairo.android.ui.s mapSprites;
	public kairo.android.ui.s overlaySprites;
	public kairo.android.ui.s extraSprites;
	public Image headerImage, screen, statusBarImage;
	public Graphics headerGraphics;
	/** Sound numbers to mixer ids. */
	public SoundSet soundSet = new SoundSet();

	public static final class SoundSet {
		/**
		 * Sound number n plays mixer id ids[n]. The table starts as the identity 0..31, so
		 * playSound accepts only the numbers 0 to 31.
		 */
		public int[] ids = new int[32];

		SoundSet() {
			for (int i = 0; i < ids.length; i++) {
				ids[i] = i;
			}
		}
	}

	// ---------------------------------------------------------------- the ranch and its units

	public TileMap map, tileMap, board;
	/** The race track while a race runs (course is its other name: set both). */
	public TrackLayout track, course;
	/** The race being run on the track (null on the ranch): its goal, goal segment, length and final stretch. */
	public Session session;
	/** The race being run (its kind, its racers by gate, its hoof prints); null on the ranch. */
	public RaceScreen activeRace;
	/** The racer the view follows. */
	public Player player = new Player();

	public static final class Session {
		public Object goal;
		public int index;
		public float length;
		public float margin;
	}

	public static final class Player {
		public int gameData;
		public int[] position = new int[2];

		public int[] getPosition() {
			return position;
		}
	}
	/** Every moving unit. */
	public Vector units = new Vector();
	/** The units by kind (Unit.unitKind). */
	public Vector[] unitLists = new Vector[5], unitGroups = unitLists, lanes = unitLists;
	/** The live racehorses (Racehorse). */
	public final Vector horses = new Vector(), persons = horses, members = horses, racers = horses, racehorseList = horses, rivalList = horses;
	/** Race entries {horse, jockey}. */
	public int[][] raceEntries, slotPairs, entryTable, leaders;
	/** The race being prepared (RaceProgram.pickEntrants). */
	public RaceProgram selectedRace;
	/** The ranch screen, and the screen a race runs in. */
	public GameScreen primaryScreen, gameScreen, currentForm, ranchScreen;
	public RaceScreen secondaryScreen;
	/** Foals waiting for a name: {horse, factor, ...}. */
	public Vector foalRecords = new Vector();
	/** Visits due: {kind, factor, horse}. */
	public Vector pendingVisits = new Vector();
	/** Scheduled events (ScheduledEvent). */
	public Vector scheduled = new Vector();
	/** Delayed scripts (SavedRecord). */
	public Vector savedRecords = new Vector();
	/** Messages waiting: {int[] result, Integer kind, String text, int[] {kind, countdown}}. */
	public Vector pendingMessages = new Vector();
	/** Messages shown: {String text, int[] {kind, time, addr}}. */
	public Vector messageQueue = new Vector();
	/** The message log, newest first. */
	public Vector messageLog = new Vector();
	/** Choices waiting to be shown (Choice). */
	public Vector popups = new Vector();
	public Vector effectQueue = new Vector();
	public Vector entityQueue = new Vector();
	/** The entities scanned for starts; side 0 is never scanned. */
	public Entity[][] entityGroups = new Entity[1][0], scanGroups = entityGroups;
	/**
	 * The scan position of each entity group; restartScan sets the positions back to zero.
	 */
	public int[] scanIndexes = new int[1];
	public int scanCountdown;
	/** Effect countdowns shown on the map (2..5). */
	public int[] effects = new int[8];
	/** Code of the command each scheduled var 42 pushes. */
	public int[] commandCodes = new int[0];
	public int hoverIndex = -1;
	public Unit hoverUnit;
	public Tile hoverTile;
	public app.map.MapObject hoverObject;
	public int hoverX = -1;
	public int hoverY = -1;
	/** The layout revision the screen last laid out. */
	public int revision;
	/**
	 * Raised by every layout change. The screen compares getRevision with revision to see whether
	 * it has to lay itself out again, and updateLayout makes the two equal.
	 */
	private int layoutRevision;
	/** Number of the ranch map in pack 1 entry 25 (img<id>.inf). */
	private int mapId;
	/** Sprites queued per layer: {set, key, depth, anim, frame, x, y, flags, time}. */
	private final Vector[] layerQueue = {new Vector(), new Vector(), new Vector(), new Vector()};
	private final int[] layerScroll = new int[4];
	/**
	 * {offset x, offset y, width, height}, as setViewport stores it.
	 */
	private final int[] viewport = new int[4];
	/** Floating numbers on the map: {x, y, value, time}. */
	private final Vector numbers = new Vector();
	private int tick;

	/**
	 * saveGame writes a scheduled event's fired flag, time, kind and targets, in that order.
	 */
	public static final class ScheduledEvent {
		public boolean fired;
		public int time;
		public int kind;
		public Vector targets;
	}

	private RanchState() {
		// The variant tag is "P" when LocaleUtil reports a variant locale, and empty otherwise.
		variant = variantName = LocaleUtil.isVariant() ? "P" : "";
		setSystemRecord(newSystemRecord());
		// The kind lists must exist before newGameRecord, because it clears each of them.
		for (int i = 0; i < unitLists.length; i++) {
			unitLists[i] = new Vector();
		}
		newGameRecord();
	}

	/**
	 * A system record of 20 values, 2 longs, 10 texts and 7 flag rows. The 7 rows match the 7
	 * sizes that initTables grows them to.
	 */
	private static Record newSystemRecord() {
		Record r = new Record(20, 2, 10, 7);
		// Both volumes start at level 3; update scales a level by 51, so 3 gives 153.
		r.values[3] = 3;
		r.values[4] = 3;
		for (int i = 6; i <= 9; i++) {
			r.values[i] = -1;
		}
		for (int i = 0; i < defaultNames.length; i++) {
			r.texts[i] = defaultNames[i];
		}
		return r;
	}

	/** An empty game record and empty runtime lists: the calendar at year 1, January, 8:00. */
	private void newGameRecord() {
		// One Record under eleven names: 100 values, 2 longs, 4 texts and no flag rows.
		vars = save = playData = settings = options = stats = tileDefaults = records = status = record = eventContext = new Record(100, 2, 4, 0);
		int[] v = vars.values;
		// 8 * 3600 = 28800 seconds into the day, which getHour reads as 8.
		v[3] = 8 * 3600;
		// These slots mean "none" at -1. For example, isRacing tests slot 21 against -1.
		int[] none = {18, 19, 20, 21, 36, 42, 60, 61, 68, 69};
		for (int i = 0; i < none.length; i++) {
			v[none[i]] = -1;
		}
		// The peak (longs[1]) starts at the starting funds, so spend and finishTick raise it only
		// once the funds pass 500000.
		vars.longs[0] = 500000L;
		vars.longs[1] = vars.longs[0];
		// the ranch's name: news, commands and the high scores read it
		vars.texts[0] = "ひまわり";
		// Room for 1024 event ids; hasFlag and setFlag ignore ids outside this range.
		shownFlags = new byte[1024];
		statCounters = new long[2][5][1];
		// Emptying the runtime lists lets loadGame call this first and then append the saved
		// horses, units and events to empty vectors.
		units.removeAllElements();
		for (int i = 0; i < unitLists.length; i++) {
			unitLists[i].removeAllElements();
		}
		horses.removeAllElements();
		raceEntries = slotPairs = entryTable = leaders = new int[0][];
		scheduled.removeAllElements();
		savedRecords.removeAllElements();
		pendingMessages.removeAllElements();
		messageQueue.removeAllElements();
		messageLog.removeAllElements();
		popups.removeAllElements();
		pendingVisits.removeAllElements();
		foalRecords.removeAllElements();
		effectQueue.removeAllElements();
		entityQueue.removeAllElements();
	}

	// ---------------------------------------------------------------- saving and loading

	/** Reads the system record from system.dat (after the layer state at its head); false when there is none yet. */
	public final boolean loadSystemRecord() {
		// Reads in the same order that saveSystemRecord writes: Renderer state, BoardLayer state,
		// then the record. Any exception, including a missing file, returns false.
		DataReader reader = null;
		try {
			reader = new DataReader(FileStore.open(SYSTEM_FILE));
			Renderer.readState(reader);
			app.media.BoardLayer.readState(reader);
			// Starting from a new system record only sets the minimum table sizes (20, 2, 10, 7).
			// read does not keep its default values for slots the file lacks; those become 0 or
			// empty strings.
			Record r = newSystemRecord();
			r.read(reader);
			// saveData is replaced only after the whole record has been read, so a failed read
			// leaves the previous record in place.
			setSystemRecord(r);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/** Reads the track archive's info.csv: one line per course ("NN,name"); courseList holds the lines. */
	public final void parseInfo(String csv) {
		// Each line is trimmed, so a trailing carriage return is removed, and blank lines are
		// dropped. For example, "01,A\r\n\r\n02,B" gives {"01,A", "02,B"}.
		String[] lines = StringUtil.split(csv, "\n");
		Vector v = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0) {
				v.addElement(line);
			}
		}
		courseList = new String[v.size()];
		v.copyInto(courseList);
	}

	/** Starts a fresh system record (first start). */
	public final void resetSystemRecord() {
		setSystemRecord(newSystemRecord());
	}

	/**
	 * Points all five names at one record, so they never disagree.
	 */
	private void setSystemRecord(Record r) {
		saveData = config = catalog = progress = levelData = r;
	}

	/** Writes the system record to system.dat, behind the layer state ViewScene reads first. */
	public final boolean saveSystemRecord() {
		// Builds the whole file in memory first, so the file is written in one step, after every
		// part has been serialized.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Renderer.writeState(out);
			app.media.BoardLayer.writeState(out);
			saveData.write(out);
			writeFile(SYSTEM_FILE, out.toByteArray());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The stream is closed even when the write throws, and the IOException still reaches the
	 * caller.
	 */
	private static void writeFile(String name, byte[] data) throws IOException {
		OutputStream out = FileStore.create(name);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** The year-15 end: the finished game's funds and its peak go into the high scores, and the system record is saved. */
	public final void saveProgress() {
		// Only a strictly higher amount replaces the best score; the holder stored is the ranch
		// name in game text 0.
		if (vars.longs[0] > saveData.longs[0]) {
			saveData.longs[0] = vars.longs[0];
			saveData.texts[0] = vars.texts[0];
		}
		recordPeakFunds();
		saveSystemRecord();
	}

	/** Reads the system record back, so the high scores show what is saved. */
	public final void refreshData() {
		// Replaces saveData with what is on disk; a failed read is ignored and keeps the record in
		// memory.
		loadSystemRecord();
	}

	/** Folds the running game's peak funds (kept up to year 15) into the second high score. */
	public final void recordPeakFunds() {
		// The second high score's holder is also the ranch name, taken from game text 0.
		if (vars.longs[1] > saveData.longs[1]) {
			saveData.longs[1] = vars.longs[1];
			saveData.texts[1] = vars.texts[0];
		}
	}

	/** The best clear funds. */
	public final long getBestFunds() {
		return saveData.longs[0];
	}

	/** The best funds reached by year 15. */
	public final long getPeakFunds() {
		return saveData.longs[1];
	}

	/** Writes the game record and everything the ranch holds to game.dat; with all, the system record too. */
	public final boolean saveGame(boolean all) {
		// The order here must match loadGame exactly. The per-table loops write no counts, so when
		// loading, each table must have the same length it had when saved.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			vars.write(out);
			StreamUtil.writeBytes(out, shownFlags, true);
			for (int i = 0; i < statCounters.length; i++) {
				for (int j = 0; j < statCounters[i].length; j++) {
					for (int k = 0; k < statCounters[i][j].length; k++) {
						StreamUtil.writeLong(out, statCounters[i][j][k]);
					}
				}
			}
			for (int i = 0; i < jockeys.length; i++) {
				jockeys[i].writeTo(out);
			}
			for (int i = 0; i < entries.length; i++) {
				entries[i].save(out);
			}
			for (int i = 0; i < courses.length; i++) {
				courses[i].save(out);
			}
			for (int i = 0; i < factors.length; i++) {
				factors[i].writeTo(out);
			}
			for (int i = 0; i < items.length; i++) {
				items[i].save(out);
			}
			for (int i = 0; i < lessons.length; i++) {
				lessons[i].save(out);
			}
			for (int i = 0; i < trainings.length; i++) {
				trainings[i].writeTo(out);
			}
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].writeState(out);
			}
			for (int i = 0; i < stages.length; i++) {
				// Stage has no stream methods, so its public int and boolean fields are written by
				// reflection, sorted by name.
				writeFields(out, stages[i]);
			}
			// Horses and units carry a count, because their number changes during play.
			StreamUtil.writeInt(out, horses.size());
			for (int i = 0; i < horses.size(); i++) {
				((Racehorse) horses.elementAt(i)).write(out);
			}
			StreamUtil.writeInt(out, units.size());
			for (int i = 0; i < units.size(); i++) {
				((Unit) units.elementAt(i)).save(out);
			}
			map.save(out);
			// Race entries are written as a row count, then each row's length and its values.
			writeMatrix(out, raceEntries);
			StreamUtil.writeInt(out, scheduled.size());
			for (int i = 0; i < scheduled.size(); i++) {
				ScheduledEvent e = (ScheduledEvent) scheduled.elementAt(i);
				StreamUtil.writeBoolean(out, e.fired);
				StreamUtil.writeInt(out, e.time);
				StreamUtil.writeInt(out, e.kind);
				writeVector(out, e.targets);
			}
			StreamUtil.writeInt(out, savedRecords.size());
			for (int i = 0; i < savedRecords.size(); i++) {
				((SavedRecord) savedRecords.elementAt(i)).write(out);
			}
			writeVector(out, pendingVisits);
			writeVector(out, foalRecords);
			// Written only after every part has been serialized; an IOException at any point
			// returns false without writing.
			writeFile(Storage.GAME, out.toByteArray());
		} catch (IOException e) {
			return false;
		}
		// With all false, a written game returns true. With all true, the result is
		// saveSystemRecord's, and the game file has already been written even if that save fails.
		return !all || saveSystemRecord();
	}

	/** Reads game.dat back in the order saveGame wrote it; false when it can't. */
	public final boolean loadGame() {
		InputStream in = null;
		try {
			in = FileStore.open(Storage.GAME);
			// Clears the lists and replaces vars before reading, so the loaded horses, units and
			// events go into empty vectors.
			newGameRecord();
			vars.read(in);
			byte[] seen = StreamUtil.readBytes(in);
			// The stored seen-ids are copied into the 1024-entry table: extra bytes are dropped,
			// and a shorter array leaves the rest unset.
			System.arraycopy(seen, 0, shownFlags, 0, Math.min(seen.length, shownFlags.length));
			for (int i = 0; i < statCounters.length; i++) {
				for (int j = 0; j < statCounters[i].length; j++) {
					for (int k = 0; k < statCounters[i][j].length; k++) {
						statCounters[i][j][k] = StreamUtil.readLong(in);
					}
				}
			}
			for (int i = 0; i < jockeys.length; i++) {
				jockeys[i].readFrom(in);
			}
			for (int i = 0; i < entries.length; i++) {
				entries[i].load(in);
			}
			for (int i = 0; i < courses.length; i++) {
				courses[i].load(in);
			}
			for (int i = 0; i < factors.length; i++) {
				factors[i].readFrom(in);
			}
			for (int i = 0; i < items.length; i++) {
				items[i].load(in);
			}
			for (int i = 0; i < lessons.length; i++) {
				lessons[i].load(in);
			}
			for (int i = 0; i < trainings.length; i++) {
				trainings[i].readFrom(in);
			}
			for (int i = 0; i < enemies.length; i++) {
				// Each chip is reset before its saved state is read, so fields the stream does not
				// carry start from their reset values.
				enemies[i].reset();
				enemies[i].readState(in);
			}
			for (int i = 0; i < stages.length; i++) {
				readFields(in, stages[i]);
			}
			int n = StreamUtil.readInt(in);
			for (int i = 0; i < n; i++) {
				// The loop counter becomes the horse index, matching the horse's position in
				// horses.
				Racehorse h = new Racehorse(i);
				h.read(in);
				horses.addElement(h);
			}
			n = StreamUtil.readInt(in);
			for (int i = 0; i < n; i++) {
				Unit u = new Unit();
				u.load(in);
				// Every loaded unit is marked active, as spawnUnit does for new ones.
				u.active = true;
				units.addElement(u);
			}
			map = tileMap = board = new TileMap();
			// The map starts from the shipped map.dat and then takes its saved state from the
			// stream, in that order. resetCache runs after both.
			map.loadFromBytes(Assets.read(MAP_FILE));
			map.load(in);
			map.resetCache();
			// The units are relinked with restoreRefs only after the map holds its saved state.
			for (int i = 0; i < units.size(); i++) {
				((Unit) units.elementAt(i)).restoreRefs();
			}
			raceEntries = slotPairs = entryTable = leaders = readMatrix(in);
			n = StreamUtil.readInt(in);
			for (int i = 0; i < n; i++) {
				ScheduledEvent e = new ScheduledEvent();
				e.fired = StreamUtil.readBoolean(in);
				e.time = StreamUtil.readInt(in);
				e.kind = StreamUtil.readInt(in);
				e.targets = readVector(in);
				scheduled.addElement(e);
			}
			n = StreamUtil.readInt(in);
			for (int i = 0; i < n; i++) {
				SavedRecord r = new SavedRecord();
				r.read(in);
				savedRecords.addElement(r);
			}
			pendingVisits = readVector(in);
			// A mare on a mating visit stays away until she comes back with the foal (Command.book).
			for (int i = 0; i < pendingVisits.size(); i++) {
				((Racehorse) horses.elementAt(((int[]) pendingVisits.elementAt(i))[0])).away = true;
			}
			foalRecords = readVector(in);
			// Loaded units were added only to units, so the kind lists are rebuilt from their
			// unitKind.
			rebuildLists();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// A failure to close is ignored; the result of the load stands.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/** The ranch map of a new game (the asset TileMap.loadFromBytes reads). */
	public static final String MAP_FILE = "map.dat";

	/** A new ranch: fresh records of every table, the ranch map of map.dat, the map id 0. */
	public final void newGame() throws IOException {
		// Each table is brought back to its starting state, the horses are created from the
		// horseList templates, and the map comes from map.dat.
		newGameRecord();
		for (int i = 0; i < jockeys.length; i++) {
			jockeys[i].reset();
		}
		for (int i = 0; i < entries.length; i++) {
			entries[i].reset();
		}
		for (int i = 0; i < stages.length; i++) {
			stages[i].load();
		}
		for (int i = 0; i < factors.length; i++) {
			factors[i].reset();
		}
		for (int i = 0; i < trainings.length; i++) {
			trainings[i].reset();
		}
		for (int i = 0; i < items.length; i++) {
			items[i].reset();
		}
		for (int i = 0; i < lessons.length; i++) {
			lessons[i].restart();
		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].reset();
		}
		for (int i = 0; i < courses.length; i++) {
			courses[i].results = new Vector();
		}
		for (int i = 0; i < horseList.length; i++) {
			// Horse i is made from template i, so the horse indexes follow the template order.
			Racehorse h = new Racehorse(i, horseList[i]);
			h.setup();
			horses.addElement(h);
		}
		mapId = 0;
		map = tileMap = board = new TileMap();
		map.loadFromBytes(Assets.read(MAP_FILE));
		// The view opens on the front of the ranch's layer-3 building (the lodge), where visitors go.
		Tile front = ((app.map.MapObject) map.objectsByLayer[3].firstElement()).getFrontTile();
		// Vars 4 and 5 hold the centre pixel of the front tile. For example, the tile (10, 4)
		// gives x = (10 - 4) * 30 + 30 = 210 and y = (10 + 4) * 15 + 15 = 225.
		vars.values[4] = tilePixelX(front.column, front.row) + 30;
		vars.values[5] = tilePixelY(front.column, front.row) + 15;
	}

	/** The public int and boolean fields of a record that has no stream methods (Stage), by name. */
	private static Field[] stateFields(Object o) {
		// Keeps public, non-static, non-final int and boolean fields, sorted by name.
		// Class.getFields returns fields in no particular order, and the sort gives writeFields
		// and readFields the same order.
		Field[] all = o.getClass().getFields();
		Vector v = new Vector();
		for (int i = 0; i < all.length; i++) {
			int m = all[i].getModifiers();
			if (!java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)
					&& (all[i].getType() == int.class || all[i].getType() == boolean.class)) {
				v.addElement(all[i]);
			}
		}
		Field[] f = new Field[v.size()];
		v.copyInto(f);
		java.util.Arrays.sort(f, (a, b) -> a.getName().compareTo(b.getName()));
		return f;
	}

	/**
	 * An IllegalAccessException is rethrown as an IOException, so saveGame returns false.
	 */
	private static void writeFields(OutputStream out, Object o) throws IOException {
		Field[] f = stateFields(o);
		try {
			for (int i = 0; i < f.length; i++) {
				if (f[i].getType() == int.class) {
					StreamUtil.writeInt(out, f[i].getInt(o));
				} else {
					StreamUtil.writeBoolean(out, f[i].getBoolean(o));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Fields are read in the same sorted order writeFields used. A failure propagates into
	 * loadGame's catch, which returns false.
	 */
	private static void readFields(InputStream in, Object o) throws IllegalAccessException {
		Field[] f = stateFields(o);
		for (int i = 0; i < f.length; i++) {
			if (f[i].getType() == int.class) {
				f[i].setInt(o, StreamUtil.readInt(in));
			} else {
				f[i].setBoolean(o, StreamUtil.readBoolean(in));
			}
		}
	}

	/**
	 * Rows may differ in length. For example, {{1, 2}, {3}} is written as 2, then 2, 1, 2, then 1,
	 * 3.
	 */
	private static void writeMatrix(OutputStream out, int[][] m) throws IOException {
		StreamUtil.writeInt(out, m.length);
		for (int i = 0; i < m.length; i++) {
			StreamUtil.writeInt(out, m[i].length);
			for (int j = 0; j < m[i].length; j++) {
				StreamUtil.writeInt(out, m[i][j]);
			}
		}
	}

	/**
	 * Reverses writeMatrix: a row count, then each row's length followed by its values.
	 */
	private static int[][] readMatrix(InputStream in) {
		int[][] m = new int[StreamUtil.readInt(in)][];
		for (int i = 0; i < m.length; i++) {
			m[i] = new int[StreamUtil.readInt(in)];
			for (int j = 0; j < m[i].length; j++) {
				m[i][j] = StreamUtil.readInt(in);
			}
		}
		return m;
	}

	/** Writes a Vector of int[] (or Integer) entries. */
	public static void writeVector(OutputStream out, Vector v) throws IOException {
		// A null vector is written as count -1. An Integer is written as -1 and its value; an
		// int[] as its length and values. For example, [5, {7, 8}] gives 2, -1, 5, 2, 7, 8. Any
		// other element type fails the int[] cast.
		StreamUtil.writeInt(out, v == null ? -1 : v.size());
		for (int i = 0; v != null && i < v.size(); i++) {
			Object o = v.elementAt(i);
			if (o instanceof Integer) {
				StreamUtil.writeInt(out, -1);
				StreamUtil.writeInt(out, ((Integer) o).intValue());
			} else {
				int[] a = (int[]) o;
				StreamUtil.writeInt(out, a.length);
				for (int j = 0; j < a.length; j++) {
					StreamUtil.writeInt(out, a[j]);
				}
			}
		}
	}

	/** Reads what writeVector wrote. */
	public static Vector readVector(InputStream in) {
		// Count -1 gives back null, not an empty vector. An element length of -1 restores an
		// Integer, and 0 restores an empty int[].
		int n = StreamUtil.readInt(in);
		if (n < 0) {
			return null;
		}
		Vector v = new Vector();
		for (int i = 0; i < n; i++) {
			int len = StreamUtil.readInt(in);
			if (len < 0) {
				v.addElement(Integer.valueOf(StreamUtil.readInt(in)));
			} else {
				int[] a = new int[len];
				for (int j = 0; j < len; j++) {
					a[j] = StreamUtil.readInt(in);
				}
				v.addElement(a);
			}
		}
		return v;
	}

	/**
	 * Runs once BootForm has read every text table: the entity groups, the chip sheets, the
	 * command codes, then the saved game, or a new one when none is saved or it can't be read.
	 */
	public static void initTables() throws IOException {
		RanchState s = getInstance();
		// Runs first: the entity groups below use items, which is the alias set here, and saveGame
		// and newGame read the aliased tables too.
		s.linkTables();
		s.sheetStages[0] = s.sprites;
		// Group 0 is an empty table, which matches restartScan never resetting side 0.
		s.entityGroups = s.scanGroups = new Entity[][] {new Entity[0], s.visibleEvents, s.jockeys, s.items, s.lessons, s.stages};
		s.scanIndexes = new int[s.entityGroups.length];
		s.bookTable = new int[MapChip.shapeTable.length];
		// Entry i is MapChip.shapeTable[i][0][0], in the order of shapeTable.
		for (int i = 0; i < s.bookTable.length; i++) {
			s.bookTable[i] = MapChip.shapeTable[i][0][0];
		}
		// The system record's seen-flags, one per person, factor, 50, chip, 5 per person, item, 200
		// race rewards: grown to the tables' sizes, what a saved record holds kept.
		int[] sizes = {s.jockeys.length, s.factors.length, 50, s.enemies.length, s.jockeys.length * 5, s.items.length, 200};
		for (int i = 0; i < sizes.length; i++) {
			byte[] f = s.saveData.flags[i];
			// Rows are only grown, and the seen-flags a saved record holds are copied in. A saved
			// row longer than its table keeps its length.
			if (f.length < sizes[i]) {
				s.saveData.flags[i] = new byte[sizes[i]];
				System.arraycopy(f, 0, s.saveData.flags[i], 0, f.length);
			}
		}
		s.commandCodes = new int[s.eventMessages.length];
		// Command code i starts out equal to i, one per event message.
		for (int i = 0; i < s.commandCodes.length; i++) {
			s.commandCodes[i] = i;
		}
		// A storage status of -1 starts a new game; any other status loads the saved game.
		if (Storage.status() == -1) {
			s.newGame();
		} else if (!s.loadGame()) {
			// A saved game that can't be read fails the boot: its recovery window offers to start over.
			throw new IOException(Storage.GAME);
		}
	}

	/** Gives the tables and sprite sets BootForm filled their other names (the same objects). */
	private void linkTables() {
		// Each group of names ends up sharing one object with the table BootForm filled. The
		// assignments run once, so a table replaced later leaves these names behind.
		types = tileTypes = slots = enemies;
		raceTable = races = racePrograms = ranks = entries;
		items = renderStates = bonusSlots = facilities;
		jockeyTable = characters = entrants = owners = rivals = jockeys;
		horseTemplates = savedHorses = horseList;
		abilityTable = trainings;
		racerSlots = flaggedChips;
		courseSlots = courseImages;
		prizeSteps = courseLimits;
		prizeTable = courseExtras;
		dropSlots = enemyIndex;
		spriteSheet = spriteSet = sheets = sprites;
		itemSprites = phase;
		overlays = cap;
		digitSprites = keyword;
	}

	// ---------------------------------------------------------------- calendar and clock

	/** Seconds into the month: week * 86400 + seconds into the day. */
	public static int toTime(int week, int seconds) {
		// For example, week 2 at 8:00 gives 2 * 86400 + 28800 = 201600.
		return week * 86400 + seconds;
	}

	/** The time within the month (vars 2 and 3). */
	public final int getTime() {
		return toTime(vars.values[2], vars.values[3]);
	}

	/** Seconds into the day (var 3). */
	public final int getTimeOfDay() {
		return vars.values[3];
	}

	public final int getHour() {
		// For example, 30600 seconds gives hour 8.
		return vars.values[3] / 3600;
	}

	public final int getMinute() {
		// For example, 30600 seconds gives 510 minutes, and 510 % 60 = 30.
		return vars.values[3] / 60 % 60;
	}

	/** Night runs from 19:00 to 5:00. */
	public static boolean isNightAt(int time) {
		// Only the time of day counts. For example, 201600 % 86400 = 28800, which is hour 8, so
		// not night. 19:00 counts as night, and 5:00 does not.
		int hour = time % 86400 / 3600;
		return hour < 5 || 19 <= hour;
	}

	public final boolean isNight() {
		return isNightAt(getTime());
	}

	/** Night shading is drawn in the high-quality view (var 10). */
	public final boolean isHighQuality() {
		return vars.values[10] == 1;
	}

	/** 0 spring (March-May), 1 summer, 2 autumn, 3 winter. */
	public static int seasonOf(int month) {
		// Months count from 0 (January). For example, month 2 gives 12 % 12 / 3 = 0 (spring),
		// month 11 gives 21 % 12 / 3 = 3 (winter), and month 0 gives 10 / 3 = 3 (winter).
		return (month + 10) % 12 / 3;
	}

	/** The status bar shows the race icon instead of the season while a race is on. */
	public final boolean useAltSeasonIcon() {
		return isRacing();
	}

	/** The last week of the year. */
	public final boolean isSeasonOver() {
		// True in month 11, week 3; week 3 is the last week, as toTime counts weeks within a
		// month.
		return vars.values[1] == 11 && vars.values[2] == 3;
	}

	/** Working hours, 9:00 to 17:00: facilities are open and staff at work. */
	public final boolean isOpen() {
		int hour = getHour();
		// Hours 9 to 16 inclusive; at 17:00 the ranch is closed.
		return 9 <= hour && hour < 17;
	}

	/** The ranch runs while its screen is the current scene. */
	public final boolean isRunning() {
		return isScreenActive(primaryScreen);
	}

	/** A race is being run (var 21 holds its index). */
	public final boolean isRacing() {
		return vars.values[21] != -1;
	}

	/** A race with no fixed month takes the next one: the screen lays the calendar out again. */
	public final void updateCalendar() {
		// Raising the revision is all this does; the screen sees the change and lays the calendar
		// out again.
		layoutRevision++;
	}

	// ---------------------------------------------------------------- money

	public final boolean canAfford(long amount) {
		// Having exactly the amount is enough.
		return vars.longs[0] >= amount;
	}

	/** Pays amount from the funds under a spending category (1 building, 2 upkeep of people, 4 upkeep of facilities); a negative amount is income. */
	public final void spend(long amount, int category) {
		// A positive amount is counted in both the month and the year counters of the category.
		// Income (a negative amount) lowers nothing. For example, spend(20000, 1) at 500000 leaves
		// 480000 and adds 20000 to both category-1 counters.
		vars.longs[0] -= amount;
		if (amount > 0) {
			statCounters[0][category][0] += amount;
			statCounters[1][category][0] += amount;
		}
		// The peak rises with the funds only before year 15, so later income leaves the second
		// high score alone.
		if (vars.values[0] < 15 && vars.longs[0] > vars.longs[1]) {
			vars.longs[1] = vars.longs[0];
		}
	}

	/** Clears one spending category of this month. */
	public final void resetCounters(int category) {
		// Clears the month counter only; the year total keeps the amount.
		statCounters[0][category][0] = 0L;
	}

	/** The monthly pay of the people working on the ranch. */
	public final int getUpkeep() {
		int sum = 0;
		for (int i = 0; i < jockeys.length; i++) {
			// Only people in phase 2 are paid.
			if (jockeys[i].phase == 2) {
				sum += jockeys[i].price;
			}
		}
		return sum;
	}

	/** The monthly upkeep of the placed facilities (their chip's cost). */
	public final int getFacilityUpkeep() {
		int sum = 0;
		for (int i = 0; map != null && i < map.mapObjects.size(); i++) {
			app.map.MapObject u = (app.map.MapObject) map.mapObjects.elementAt(i);
			// Map objects without a terrain chip add nothing.
			if (u.terrain != null) {
				sum += u.terrain.cost;
			}
		}
		return sum;
	}

	/** The horse medals (var 17), at most 999. */
	public final void addMedals(int medals) {
		// Capped at 999 on the way up.
		vars.values[17] = min(vars.values[17] + medals, 999);
	}

	// ---------------------------------------------------------------- units and look-ups

	/** A new unit of a kind (Unit.unitKind: 0 person, 1 horse, 3 rider, 4 cart) for a record id, added to units. */
	public final Unit spawnUnit(int kind, int id) {
		// The kind indexes unitLists, so it must be 0..4. The unit goes into both the full list
		// and its kind list.
		Unit u = new Unit(kind, id);
		u.active = true;
		units.addElement(u);
		unitLists[kind].addElement(u);
		return u;
	}

	public final void removeUnit(Unit u) {
		// Removes the unit from every kind list, not only its own, so it disappears from every
		// list whatever kind it has now.
		units.removeElement(u);
		for (int i = 0; i < unitLists.length; i++) {
			unitLists[i].removeElement(u);
		}
		if (hoverUnit == u) {
			hoverUnit = null;
		}
		// A unit that leaves the ranch gives its facility slot back (a fired person's lodge, a sold horse's stable).
		if (u.housing != null && u.housing.occupants != null && u.housing.occupants[u.housingSlot] == u) {
			u.housing.occupants[u.housingSlot] = null;
		}
	}

	/** Sorts units into unitLists by kind again. */
	public final void rebuildLists() {
		for (int i = 0; i < unitLists.length; i++) {
			unitLists[i].removeAllElements();
		}
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			// Units with a kind outside 0..4 stay in units but go into no kind list.
			if (0 <= u.unitKind && u.unitKind < unitLists.length) {
				unitLists[u.unitKind].addElement(u);
			}
		}
	}

	/** The unit of a racehorse (kind 1, id = index + 1000), or null. */
	public final Unit findUnit(Racehorse horse) {
		for (int i = 0; horse != null && i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			// For example, horse index 3 matches the kind-1 unit with record id 1003.
			if (u.unitKind == 1 && u.recordId == horse.index + 1000) {
				return u;
			}
		}
		return null;
	}

	/** The unit of the person a horse's targetId names (a rider), or null. */
	public final Unit findUnit(int person) {
		return getUnitById(person);
	}

	/** The unit of a person (kind 0, id = the person's index), or null. */
	public final Unit getUnitById(int person) {
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (u.unitKind == 0 && u.recordId == person) {
				return u;
			}
		}
		return null;
	}

	/** The live horses of a bloodline. */
	public final Vector getHorsesOf(Factor factor) {
		Vector v = new Vector();
		for (int i = 0; i < horses.size(); i++) {
			Racehorse h = (Racehorse) horses.elementAt(i);
			// Compares bloodline indexes, not the factor objects.
			if (h.factorIndex == factor.index) {
				v.addElement(h);
			}
		}
		return v;
	}

	/** People at work with nothing to do. */
	public final int getIdleCount() {
		int n = 0;
		for (int i = 0; i < unitLists[0].size(); i++) {
			Unit u = (Unit) unitLists[0].elementAt(i);
			// A person without housing counts as idle.
			if (u.housing == null) {
				n++;
			}
		}
		return n;
	}

	/** Facilities whose every occupant slot is taken. */
	public final int getFullCount() {
		int n = 0;
		for (int i = 0; map != null && i < map.mapObjects.size(); i++) {
			app.map.MapObject o = (app.map.MapObject) map.mapObjects.elementAt(i);
			// Facilities with no occupant slots at all are not counted as full.
			if (o.occupants != null && o.occupants.length > 0 && freeSlotCount(o) == 0) {
				n++;
			}
		}
		return n;
	}

	/** Messages and delayed scripts still to come. */
	public final int getPendingCount() {
		return pendingMessages.size() + messageQueue.size() + savedRecords.size() + popups.size();
	}

	/** Breeding bookings. */
	public final int getPlanCount() {
		return foalRecords.size();
	}

	/** Horses in training (at a facility). */
	public final int getTrainingCount() {
		int n = 0;
		for (int i = 0; i < unitLists[1].size(); i++) {
			if (((Unit) unitLists[1].elementAt(i)).housing != null) {
				n++;
			}
		}
		return n;
	}

	public final int freeSlotCount(app.map.MapObject facility) {
		return freeSlots(facility).length;
	}

	/** The indexes of a facility's empty occupant slots. */
	public final int[] freeSlots(app.map.MapObject facility) {
		// A null facility, or one without occupant slots, has no free slots.
		if (facility == null || facility.occupants == null) {
			return new int[0];
		}
		Vector v = new Vector();
		for (int i = 0; i < facility.occupants.length; i++) {
			if (facility.occupants[i] == null) {
				v.addElement(Integer.valueOf(i));
			}
		}
		return GeometryUtils.toIntArray(v);
	}

	/** The unit at a queue position of a facility's lane: the position-th unit queued for it on that lane. */
	public final Unit occupantAt(app.map.MapObject facility, int lane, int position) {
		// Returns the first match in units order; no match gives null.
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			if (u.actionTarget == facility && u.queueLane == lane && u.queuePosition == position) {
				return u;
			}
		}
		return null;
	}

	/** The free slot of a facility's slot group, or -1. */
	public final int findSlot(app.map.MapObject facility, int group) {
		// Returns the lowest free slot index, or -1 when all slots are taken.
		int[] free = freeSlots(facility);
		return free.length == 0 ? -1 : free[0];
	}

	/** The free slots of a facility. */
	public final int[] findFreeSpots(app.map.MapObject facility) {
		return freeSlots(facility);
	}

	/** A facility's route for a slot: the slot itself while it is free, else -1. */
	public final int findRoute(app.map.MapObject facility, int slot) {
		// For example, with four slots, slot 2 gives 2 while it is empty and -1 once it is taken;
		// slot 5 gives -1.
		return facility != null && facility.occupants != null && 0 <= slot && slot < facility.occupants.length
				&& facility.occupants[slot] == null ? slot : -1;
	}

	/** Frames of an animation of the unit sprites (at least 1). */
	private int frameCount(int anim) {
		// Any failure, such as unset sprites or a bad animation index, gives 1. The callers divide
		// by this count, so it is never zero.
		try {
			return max(unitSprites.animations[anim].getFrameCount(), 1);
		} catch (Exception e) {
			return 1;
		}
	}

	/** Frame of an animation of the unit sprites for a running frame number. */
	public final int frameFor(int anim, int frame) {
		// For example, running frame 7 of a 3-frame animation gives frame 1.
		return frame % frameCount(anim);
	}

	/** Sprite of an animation frame facing a direction: the frames of each direction follow one another. */
	public final int spriteIndex(int anim, int frame, int direction) {
		// With fewer than four frames, direction is ignored. For example, 8 frames give 2 per
		// direction, and direction 3 at frame 5 gives 3 * 2 + 5 % 2 = 7.
		int n = frameCount(anim);
		int perDirection = max(n / 4, 1);
		return n < 4 ? frame % n : direction % 4 * perDirection + frame % perDirection;
	}

	/** Animation of a kind facing a direction: the back views (directions 0 and 3) follow the front one. */
	public static int pickType(int base, int direction) {
		// Directions 0 and 3 use the animation after base, and the others use base itself.
		return direction == 0 || direction == 3 ? base + 1 : base;
	}

	/** The frame box {x, y, w, h} of frame number frame in a strip of square frames of an image, placed at (x, y). */
	public final int[] computeFrame(Image image, int x, int y, int frame) {
		// Returns six values despite the name: the target {x, y} and the source strip box {frame *
		// size, 0, size, size}. For example, a 32-pixel-high strip at frame 3 has its source x at
		// 96.
		int size = image.getHeight();
		return new int[] {x, y, frame * size, 0, size, size};
	}

	/** Frame of an animation of the character sprites at a tick (one step per 4 ticks). */
	public final int getAnimationFrame(int anim, int tick) {
		try {
			// For example, tick 13 with 3 frames gives 13 / 4 = 3, and 3 % 3 = 0. A failure gives
			// frame 0.
			return tick / 4 % max(characterSprites[0].animations[anim].getFrameCount(), 1);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Frame of a horse animation at a tick, starting from a base frame. */
	public final int getHorseFrame(int anim, int tick, int base) {
		// The frame count comes from the unit sprites. For example, base 10, tick 9 and a 2-frame
		// animation give 10 + 2 % 2 = 10.
		return base + frameFor(anim, tick / 4);
	}

	/** Frame of an animation at a tick, one step per speed ticks. */
	public final int frameAtTick(int anim, int tick, int speed) {
		// A speed below 1 counts as 1, so the division is safe.
		return frameFor(anim, tick / max(speed, 1));
	}

	/** The entrances of the candidate facilities that the search reached, nearest first. */
	public final Tile[] findTiles(Object[] candidates, SearchNode[][] nodes) {
		Object[][] ranked = rankByDistance(candidates, nodes);
		Tile[] tiles = new Tile[ranked.length];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = (Tile) ranked[i][1];
		}
		return tiles;
	}

	/** Rows {target, tile, Integer cost} for the targets whose anchor tile the search reached, nearest first. */
	public static Object[][] rankByDistance(Object[] targets, SearchNode[][] nodes) {
		Vector rows = new Vector();
		for (int i = 0; i < targets.length; i++) {
			// A target is either a Tile or a MapObject's anchor tile; anything else fails the
			// cast.
			Tile tile = targets[i] instanceof Tile ? (Tile) targets[i] : ((app.map.MapObject) targets[i]).anchor;
			// Nodes are indexed [row][column]; tiles outside the grid are skipped.
			if (tile == null || tile.row < 0 || tile.row >= nodes.length || tile.column < 0 || tile.column >= nodes[tile.row].length) {
				continue;
			}
			SearchNode node = nodes[tile.row][tile.column];
			// Bit 1 of state marks a node that the search reached; other nodes are skipped.
			if (node == null || (node.state & 1) == 0) {
				continue;
			}
			Object[] row = {targets[i], tile, Integer.valueOf(node.cost)};
			int at = 0;
			// A row is inserted after every row with the same cost or less, so equal costs keep
			// their input order. For example, costs 5, 3, 5 come out as 3, then the first 5, then
			// the second 5.
			while (at < rows.size() && ((Integer) ((Object[]) rows.elementAt(at))[2]).intValue() <= node.cost) {
				at++;
			}
			rows.insertElementAt(row, at);
		}
		Object[][] result = new Object[rows.size()][];
		rows.copyInto(result);
		return result;
	}

	/** The reached node nearest to (col, row), within maxDistance steps (-1: any). */
	public final SearchNode nearestReachable(SearchNode[][] nodes, int col, int row, int maxDistance) {
		// Distance counts grid steps (|dc| + |dr|). On a tie, the first node in row-by-row order
		// wins, because only a strictly smaller distance replaces it.
		SearchNode best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int r = 0; r < nodes.length; r++) {
			for (int c = 0; c < nodes[r].length; c++) {
				SearchNode node = nodes[r][c];
				if (node == null || (node.state & 1) == 0) {
					continue;
				}
				int d = Math.abs(c - col) + Math.abs(r - row);
				if (d < bestDistance && (maxDistance < 0 || d <= maxDistance)) {
					best = node;
					bestDistance = d;
				}
			}
		}
		return best;
	}

	/** The two corners of a path along the ranch's axes from (x1, y1) to (x2, y2). */
	public final int[][] routeCorners(int x1, int y1, int x2, int y2) {
		// Corners in pixels, with steps of 2:1. For example, from (0, 0) to (120, 0): s = 30 and t
		// = 30, so the corners are (60, 30) and (60, -30), each one leg along each axis. Integer
		// division truncates, so odd differences can put a corner a pixel off.
		int s = ((y2 - y1) + (x2 - x1) / 2) / 2;
		int t = ((x2 - x1) / 2 - (y2 - y1)) / 2;
		return new int[][] {{x1 + 2 * s, y1 + s}, {x1 + 2 * t, y1 - t}};
	}

	/** The circle {cx, cy, r} that meets both legs of a corner at the shorter leg's length. */
	public static float[] innerArc(float ax, float ay, float cx, float cy, float bx, float by) {
		return arc(ax, ay, cx, cy, bx, by, false);
	}

	/** The same circle at the longer leg's length. */
	public static float[] outerArc(float ax, float ay, float cx, float cy, float bx, float by) {
		return arc(ax, ay, cx, cy, bx, by, true);
	}

	/**
	 * Returns {centre x, centre y, radius} of the circle that touches both legs at len from the
	 * corner. For example, corner (0, 0) with a = (10, 0) and b = (0, 10) gives half = 45 degrees,
	 * radius 10 * tan 45 = 10, and the centre at 14.14 along the bisector, which is (10, 10).
	 */
	private static float[] arc(float ax, float ay, float cx, float cy, float bx, float by, boolean outer) {
		float la = (float) Math.sqrt((ax - cx) * (ax - cx) + (ay - cy) * (ay - cy));
		float lb = (float) Math.sqrt((bx - cx) * (bx - cx) + (by - cy) * (by - cy));
		// A leg of zero length gives a zero radius at the corner itself.
		if (la == 0.0F || lb == 0.0F) {
			return new float[] {cx, cy, 0.0F};
		}
		float len = outer ? Math.max(la, lb) : Math.min(la, lb);
		float ux = (ax - cx) / la;
		float uy = (ay - cy) / la;
		float vx = (bx - cx) / lb;
		float vy = (by - cy) / lb;
		// The centre lies on the bisector; the tangent points are len from the corner.
		float hx = ux + vx;
		float hy = uy + vy;
		float hl = (float) Math.sqrt(hx * hx + hy * hy);
		float cos = ux * vx + uy * vy;
		// The dot product is clamped to -1..1, so that rounding never takes acos out of its
		// domain.
		float half = (float) Math.acos(max(-1.0F, min(1.0F, cos))) / 2.0F;
		// Legs that run in opposite directions (bisector length 0) or in the same direction (half
		// angle 0) have no fitting circle, so the point at len along leg a is returned with radius
		// 0.
		if (hl == 0.0F || Math.sin(half) == 0.0) {
			return new float[] {cx + ux * len, cy + uy * len, 0.0F};
		}
		float radius = len * (float) Math.tan(half);
		float dist = len / (float) Math.cos(half);
		return new float[] {cx + hx / hl * dist, cy + hy / hl * dist, radius};
	}

	/** Lays out a building's occupants again. */
	public final void refresh(app.map.MapObject building) {
		// Nothing happens while no map is loaded.
		if (map != null) {
			map.updateSelectable(building);
		}
	}

	/** The ranch's level: one per year played. */
	public final int getLevel() {
		// Year 0 is level 1.
		return vars.values[0] + 1;
	}

	/** Difficulty 0..10: it grows with the years. */
	public final int getDifficulty() {
		// For example, year 3 gives 3, and year 14 gives 10.
		return min(vars.values[0], 10);
	}

	/** A scheduled event has fired and is still running. */
	public final boolean isEventOn() {
		// True when any scheduled event has fired.
		for (int i = 0; i < scheduled.size(); i++) {
			if (((ScheduledEvent) scheduled.elementAt(i)).fired) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- events and messages

	/** Event id shown before. */
	public final boolean hasFlag(int id) {
		// Ids outside the table count as never shown.
		return 0 <= id && id < shownFlags.length && shownFlags[id] != 0;
	}

	public final void setFlag(int id) {
		setFlag(id, null);
	}

	/** Marks event id shown and queues its message (news.txt) with the tab-separated args in its <0>, <1>, ... */
	public final void setFlag(int id, String args) {
		// An id outside the table is not marked, but its message is still looked up and queued.
		if (0 <= id && id < shownFlags.length) {
			shownFlags[id] = 1;
		}
		String text = eventText(id, args);
		if (text.length() > 0) {
			// The pending row {result, kind, text, {id, countdown}} has the event id at [3][0],
			// which isEventPending reads.
			pendingMessages.addElement(new Object[] {null, Integer.valueOf(0), text, new int[] {id, 0}});
		}
	}

	/** The text of event id (news.txt: the row whose statOrder is id), with the args put in. */
	private String eventText(int id, String args) {
		// Row k of news.txt belongs to the event whose id is statOrder[k]. With no matching row,
		// or no statOrder yet, the text is empty and setFlag queues nothing.
		for (int k = 0; statOrder != null && k < statOrder.length; k++) {
			if (statOrder[k] == id) {
				return format(newsTexts[k], args);
			}
		}
		return "";
	}

	/** Puts the tab-separated args into the <0>, <1>, ... of a text. */
	private static String format(String text, String args) {
		if (args == null) {
			return text;
		}
		// Part i replaces every <i> in the text. For example, "<0> won <1>" with args "Star\tCup"
		// gives "Star won Cup".
		String[] parts = StringUtil.split(args, "\t", true);
		for (int i = 0; i < parts.length; i++) {
			String key = "<" + i + ">";
			int at;
			while ((at = text.indexOf(key)) != -1) {
				text = text.substring(0, at) + parts[i] + text.substring(at + key.length());
			}
		}
		return text;
	}

	/**
	 * Shows event id with args and runs its script (the targets of events.txt row id), with the
	 * params in vars 8 and 9 as the delayed scripts have them.
	 */
	public final void addEvent(int id, String args, int[] params) {
		// The order matters: the message is queued first, then up to two params go into vars 8 and
		// 9 before the script runs, so that a {2} row adds the var 8 just set.
		setFlag(id, args);
		if (params != null) {
			for (int i = 0; i < params.length && i < 2; i++) {
				vars.values[8 + i] = params[i];
			}
		}
		Requirement event = findEvent(id);
		if (event != null) {
			applyEffects(event.targets, true, args, null, 0);
		}
	}

	private Requirement findEvent(int id) {
		// Matches on the event's index field, not its position in events.
		for (int i = 0; events != null && i < events.length; i++) {
			if (events[i] != null && events[i].index == id) {
				return events[i];
			}
		}
		return null;
	}

	/** An event whose message still waits to be shown. */
	public final boolean isEventPending(int id) {
		for (int i = 0; i < pendingMessages.size(); i++) {
			// Messages queued by addMessage carry -1 here, so they never match an event id of 0 or
			// more.
			if (((int[]) ((Object[]) pendingMessages.elementAt(i))[3])[0] == id) {
				return true;
			}
		}
		return false;
	}

	/** Queues a window (shown by the ranch screen in turn). */
	public static void queueChoice(Choice choice) {
		getInstance().popups.addElement(choice);
	}

	/** The build menu opens. */
	public final void openMenu() {
		queueChoice(new Choice(11));
	}

	public final void addMessage(int kind, String text) {
		addMessage(null, kind, text);
	}

	public final void addMessage(int[] result, int kind, String text) {
		addMessage(result, kind, text, 0);
	}

	/** Queues a message (kind 0 news, 1 shop, 3 reward) and its result row, shown delay ticks from now; an empty text only applies the result. */
	public final void addMessage(int[] result, int kind, String text, int delay) {
		// The countdown sits at [3][1], and the event slot [3][0] is -1. A null text is stored as
		// an empty string.
		pendingMessages.addElement(new Object[] {result, Integer.valueOf(kind), text == null ? "" : text, new int[] {-1, delay}});
	}

	public final void showMessage(int kind, String text) {
		showMessage(kind, text, -1);
	}

	/** Shows a message now (it stays up for a while) and keeps it in the log. */
	public final void showMessage(int kind, String text, int addr) {
		// The queue entry's time starts at 0 and updateStatus advances it. The log keeps the
		// newest text at index 0 and at most 20 texts.
		messageQueue.addElement(new Object[] {text, new int[] {kind, 0, addr}});
		messageLog.insertElementAt(text, 0);
		if (messageLog.size() > 20) {
			messageLog.removeElementAt(messageLog.size() - 1);
		}
	}

	/**
	 * True when every row holds: {0} never, {1, id} event seen, {2, id} not seen, {3, var, v} var >= v,
	 * {4, var, v} var < v, {5, n} funds >= n, {6, y} year >= y, {7, m} month == m. No rows: true.
	 */
	public final boolean checkConditions(int[][] rows) {
		// Empty rows are skipped, unknown kinds pass, and missing arguments count as 0. For
		// example, {{6, 3}, {7, 4}} holds from year 3 on, in month 4 only.
		for (int i = 0; rows != null && i < rows.length; i++) {
			int[] r = rows[i];
			if (r.length == 0) {
				continue;
			}
			int a = r.length > 1 ? r[1] : 0;
			int b = r.length > 2 ? r[2] : 0;
			boolean ok;
			switch (r[0]) {
			case 0:
				ok = false;
				break;
			case 1:
				ok = hasFlag(a);
				break;
			case 2:
				ok = !hasFlag(a);
				break;
			case 3:
				ok = vars.values[a] >= b;
				break;
			case 4:
				ok = vars.values[a] < b;
				break;
			case 5:
				ok = vars.longs[0] >= a;
				break;
			case 6:
				ok = vars.values[0] >= a;
				break;
			case 7:
				ok = vars.values[1] == a;
				break;
			default:
				ok = true;
				break;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** Applies every row of a script (see applyResult); args fill the messages of shown events. */
	public final void applyEffects(int[][] rows, boolean show, String args, Object target, int option) {
		// When shown, a row of kind 8 goes to setFlag with args, so its message gets them. Every
		// other row, and kind 8 when not shown, goes to applyResult with silent set to !show,
		// where kind 8 queues the message without args.
		for (int i = 0; rows != null && i < rows.length; i++) {
			if (rows[i].length > 0 && rows[i][0] == 8 && show) {
				setFlag(rows[i].length > 1 ? rows[i][1] : -1, args);
			} else {
				applyResult(rows[i], !show);
			}
		}
	}

	/**
	 * One script row: {0, id} marks event id shown, {1, n} funds + n, {2} funds + var 8,
	 * {8, id} shows event id, {9, chip} the chip may be built, {12, n} medals + n,
	 * {13, race} the race's entry window, {22, item, n} item stock + n, {26, horse, stat, n} a horse's stat + n.
	 */
	public final void applyResult(int[] row, boolean silent) {
		// Missing arguments count as 0. Kinds not listed do nothing.
		if (row == null || row.length == 0) {
			return;
		}
		int a = row.length > 1 ? row[1] : 0;
		int b = row.length > 2 ? row[2] : 0;
		switch (row[0]) {
		case 0:
			if (0 <= a && a < shownFlags.length) {
				shownFlags[a] = 1;
			}
			break;
		case 1:
			// Income has category 0 and is not counted there. A negative n becomes a positive
			// spend, which is counted in category 0.
			spend(-a, 0);
			break;
		case 2:
			spend(-vars.values[8], 0);
			break;
		case 8:
			setFlag(a, null);
			break;
		case 9:
			// Flag row 3 holds one byte per chip, as initTables sizes it.
			saveData.flags[3][a] = 1;
			break;
		case 12:
			addMedals(a);
			break;
		case 13:
			Choice c = new Choice(13);
			// The window's subject is race program a of the entries table.
			c.subject = entries[a];
			queueChoice(c);
			break;
		case 22:
			items[a].counter += b;
			break;
		case 26:
			((Racehorse) horses.elementAt(a)).changeStat(b, row[3]);
			break;
		default:
			break;
		}
	}

	/** Restarts the scan of the entity groups: k 0 every side (a new day), k 1 the sides after the first. */
	public final void restartScan(int k) {
		// For example, with six groups, k 0 clears sides 1 to 5 and k 1 clears sides 2 to 5. Side
		// 0 is never cleared.
		for (int side = k == 0 ? 1 : 2; side < scanIndexes.length; side++) {
			scanIndexes[side] = 0;
		}
	}

	/** The script matrices of every table, in a fixed order: a grid's id is its place here. */
	private Vector grids;

	/**
	 * Built once, on first use, so it must not run before BootForm has filled the tables. Null
	 * table rows take no id. Fields are sorted by name because getFields has no fixed order.
	 * Adding or removing table rows, or int[][] fields in those classes, shifts every later id.
	 */
	private Vector grids() {
		if (grids == null) {
			grids = new Vector();
			Object[][] tables = {events, jockeys, enemies, courses, entries, factors, items, lessons, trainings, raceEvents, stages};
			for (int t = 0; t < tables.length; t++) {
				for (int i = 0; tables[t] != null && i < tables[t].length; i++) {
					Object o = tables[t][i];
					if (o == null) {
						continue;
					}
					Field[] fields = o.getClass().getFields();
					java.util.Arrays.sort(fields, (f1, f2) -> f1.getName().compareTo(f2.getName()));
					for (int f = 0; f < fields.length; f++) {
						if (fields[f].getType() == int[][].class && !java.lang.reflect.Modifier.isStatic(fields[f].getModifiers())) {
							try {
								// A null field value still takes an id, which keeps the ids after
								// it in place.
								grids.addElement(fields[f].get(o));
							} catch (IllegalAccessException e) {
							}
						}
					}
				}
			}
		}
		return grids;
	}

	/** The id of a script matrix of the tables, or -1 when it is none of theirs. */
	public final int findGridId(int[][] grid) {
		Vector v = grids();
		for (int i = 0; grid != null && i < v.size(); i++) {
			// Compares by identity: an equal matrix that is a different object is not found.
			if (v.elementAt(i) == grid) {
				return i;
			}
		}
		return -1;
	}

	public final int[][] getGridById(int id) {
		Vector v = grids();
		// Ids outside the list give null.
		return 0 <= id && id < v.size() ? (int[][]) v.elementAt(id) : null;
	}

	/** The message on show goes after 90 frames; frames frames have passed. */
	public final void updateStatus(int frames) {
		// Only the message at the head ages. For example, with 30 frames per call it goes on the
		// third call, at 90.
		if (messageQueue.size() > 0) {
			int[] q = (int[]) ((Object[]) messageQueue.elementAt(0))[1];
			q[1] += frames;
			if (q[1] >= 90) {
				messageQueue.removeElementAt(0);
			}
		}
	}

	/** The floating numbers rise and go after 30 ticks. */
	public final void updateTimers() {
		// Walks backwards, so removing an entry does not skip the next one. The age n[3] also
		// raises the number one pixel per tick in drawEffects.
		for (int i = numbers.size() - 1; i >= 0; i--) {
			int[] n = (int[]) numbers.elementAt(i);
			if (++n[3] >= 30) {
				numbers.removeElementAt(i);
			}
		}
	}

	/** Effects on the map run their time and go. */
	public final void updateEffects() {
		// Each effect's age sits at index 6, and it goes after 20 updates.
		for (int i = effectQueue.size() - 1; i >= 0; i--) {
			float[] e = (float[]) effectQueue.elementAt(i);
			if (++e[6] >= 20) {
				effectQueue.removeElementAt(i);
			}
		}
	}

	/** The end of a ranch tick: the tick count, and the peak funds up to year 15. */
	public final void finishTick() {
		tick++;
		// The same peak rule as spend, so income that does not pass through spend still raises the
		// peak before year 15.
		if (vars.values[0] < 15 && vars.longs[0] > vars.longs[1]) {
			vars.longs[1] = vars.longs[0];
		}
	}

	/**
	 * -1 matches no volume level, so the first update always applies the volumes.
	 */
	private int appliedBgm = -1;
	private int appliedSe = -1;

	/** Each frame: the sound volumes follow the system record. */
	public final void update() {
		// The mixer is touched only when a level changes. A level becomes 51 per step (3 gives
		// 153), and level 0 also mutes the channel.
		int bgm = saveData.values[3];
		int se = saveData.values[4];
		if (bgm != appliedBgm || se != appliedSe) {
			SoundMixer mixer = SoundMixer.getInstance();
			mixer.setVolume(0, bgm * 51);
			mixer.setMuted(0, bgm == 0);
			mixer.setVolume(1, se * 51);
			mixer.setMuted(1, se == 0);
			mixer.apply();
			appliedBgm = bgm;
			appliedSe = se;
		}
	}

	public final void playSound(int n) {
		// n indexes the 32-entry sound table.
		SoundMixer.getInstance().play(soundSet.ids[n]);
	}

	/** A racer lost speed at a stroke: the bump sound. */
	public static void playBumpSound() {
		getInstance().playSound(16);
	}

	/** A puff of smoke behind the focused racer. */
	public static void emitSmoke() {
		// The same seven-float layout as applyEffect, at (0, 0) with mode 2 and age 0.
		getInstance().effectQueue.addElement(new float[] {0, 0, 0, 0, 0, 2, 0});
	}

	/** A race-track cell's effect at (x, z): motion coefficients and its mode, drawn as a mark on the track. */
	public final void applyEffect(float x, float z, float coefX, float coefZ, float coefY, int mode) {
		// Layout {x, z, coefX, coefZ, coefY, mode, age}. updateEffects ages index 6, and
		// drawEffects marks (x, z).
		effectQueue.addElement(new float[] {x, z, coefX, coefZ, coefY, mode, 0});
	}

	/** A number rising from (x, y), such as medals caught. */
	public final void showNumber(int x, int y, int value) {
		// Layout {x, y, value, age}; updateTimers ages index 3.
		numbers.addElement(new int[] {x, y, value, 0});
	}

	/** The layout changed (the map or the race calendar): the screen lays itself out again. */
	public final void notifyTilesChanged() {
		layoutRevision++;
	}

	public final int getRevision() {
		return layoutRevision;
	}

	/** The screen has laid out the present revision; the unit lists follow it. */
	public final void updateLayout() {
		// Marks the revision as laid out, and rebuilds the kind lists while the screen does its
		// layout.
		revision = layoutRevision;
		rebuildLists();
	}

	/** The part of the map under a pixel must be drawn again. */
	public final void markDirtyAt(int x, int y) {
		// The pixel is a tile's left-top corner, as tilePixelX and tilePixelY give it, so 30 and
		// 15 are added to reach its centre. For example, (30, 45) becomes (60, 60), which is tile
		// (2, 1).
		int[] cell = screenToGrid(x + 30, y + 15);
		if (map != null) {
			map.refreshArea(cell[0], cell[1], 1, 1);
		}
	}

	/** Marks the ranch for drawing again. */
	public final class Display {
		public final void refresh() {
			// All three names of this view raise the same revision that getRevision returns.
			layoutRevision++;
		}

		public final void invalidate() {
			refresh();
		}
	}

	public final Display view = new Display(), display = view, renderer = view;

	/** Clears what the state keeps of a map or track (before one is read, after one is cleared). */
	public static void reset() {
		// Does nothing before the instance exists.
		if (instance != null) {
			instance.clearHover();
			for (int i = 0; i < instance.layerQueue.length; i++) {
				instance.layerQueue[i].removeAllElements();
			}
		}
	}

	public static void resetState() {
		reset();
	}

	/** The pointer's hover over the map is dropped. */
	public final void clearHover() {
		hoverIndex = -1;
		hoverUnit = null;
		hoverTile = null;
		hoverObject = null;
		hoverX = -1;
		hoverY = -1;
	}

	/** Leaving the ranch: the hover and the keys held are dropped. */
	public final void resetInput() {
		clearHover();
		// Also resets the UiManager, so that keys held on the ranch do not carry over.
		UiManager.getInstance().reset();
	}

	/** A facility of a chip was placed: the chip counts as seen. */
	public static void markChipSeen(MapChip enemy) {
		byte[] seen = getInstance().saveData.flags[3];
		// Chips are flag row 3 of the system record; an index past the row is ignored.
		if (enemy != null && enemy.index < seen.length) {
			seen[enemy.index] = 1;
		}
	}

	/** A facility's state may move on to kind once it is below it. */
	public static boolean canTrigger(int kind, int current) {
		return current < kind;
	}

	public final int getMapId() {
		return mapId;
	}

	/** Selects the panel set whose images the windows draw. */
	public final void selectPanel(int index) {
		activePanel = index;
		// The index must be 0 or 1, the two panel slots.
		imageSet = panelSet = panels[index];
	}

	// ---------------------------------------------------------------- input look-ups

	/** Key number key (mask 1 << key) went down this frame. */
	public static boolean isKeyPressed(int key) {
		// For example, key 3 tests mask 8.
		return UiManager.getInstance().isTapped(1 << key);
	}

	/** The scene is the current scene of the game loop. */
	public static boolean isScreenActive(Scene scene) {
		return scene != null && GameLoop.getInstance().getCurrent() == scene;
	}

	// ---------------------------------------------------------------- coordinates

	/** Left pixel of tile (col, row): tiles are 60 x 30 diamonds. */
	public static int tilePixelX(int col, int row) {
		// For example, tile (2, 1) has left pixel (2 - 1) * 30 = 30 and top pixel (2 + 1) * 15 =
		// 45.
		return (col - row) * 30;
	}

	/** Top pixel of tile (col, row). */
	public static int tilePixelY(int col, int row) {
		return (col + row) * 15;
	}

	/** {left, top} of tile (col, row). */
	public static int[] tileToScreen(int col, int row) {
		return new int[] {tilePixelX(col, row), tilePixelY(col, row)};
	}

	/** The centre pixel of tile (col, row). */
	public static int[] toScreen(int col, int row) {
		return new int[] {tilePixelX(col, row) + 30, tilePixelY(col, row) + 15};
	}

	/** A pixel along the ranch's axes (project), as the units aim within a facility (game.Unit.chooseAction); gridToPixel turns it back. */
	public static int[] pixelToGrid(int x, int y) {
		return project(x, y);
	}

	/** The tile {col, row} under a pixel. */
	public static int[] screenToGrid(int x, int y) {
		// Inverts the tile centres, using floorDiv so that pixels left of or above the origin give
		// negative tiles instead of truncating toward zero. For example, (60, 60) gives (150 / 60,
		// 90 / 60) = (2, 1).
		return new int[] {Math.floorDiv(x + 2 * y - 30, 60), Math.floorDiv(2 * y - x + 30, 60)};
	}

	/** A pixel along the ranch's axes: {along columns, along rows}, 30 a tile. */
	public static int[] project(int x, int y) {
		return new int[] {projectX(x, y), projectY(x, y)};
	}

	public static int projectX(int x, int y) {
		// x / 2 truncates toward zero. For example, the pixel (30, 45) projects to (60, 30), which
		// is 2 tiles along the columns and 1 along the rows.
		return x / 2 + y;
	}

	public static int projectY(int x, int y) {
		return y - x / 2;
	}

	/** The union of two boxes {x, y, w, h}; a null side gives a copy of the other. */
	public final short[] mergeBoxes(short[] a, short[] b) {
		if (a == null || b == null) {
			// With both null the result is null. Otherwise the non-null box is cloned, so the
			// caller never shares the array passed in.
			return a == null ? (b == null ? null : (short[]) b.clone()) : (short[]) a.clone();
		}
		int x = Math.min(a[0], b[0]);
		int y = Math.min(a[1], b[1]);
		int r = Math.max(a[0] + a[2], b[0] + b[2]);
		int d = Math.max(a[1] + a[3], b[1] + b[3]);
		return new short[] {(short) x, (short) y, (short) (r - x), (short) (d - y)};
	}

	/** The box {x, y, w, h} of a frame's box k drawn at (x, y). */
	public final int[] getSpriteBounds(kairo.android.ui.Frame frame, int x, int y, int k) {
		short[] box = frame.getBox(k);
		// A frame without box k gives a zero-sized box at (x, y).
		return box == null ? new int[] {x, y, 0, 0} : new int[] {x + box[0], y + box[1], box[2], box[3]};
	}

	/** The box {x, y, w, h} of a sprite part (Frame.getPart: size at 4/5, place at 6/7). */
	public static int[] partData(int[] part) {
		return new int[] {part[6], part[7], part[4], part[5]};
	}

	// ---------------------------------------------------------------- the callers' other names of members above

	public final boolean hasSeen(int id) { return hasFlag(id); }
	public final boolean isFlagSet(int id) { return hasFlag(id); }
	public final boolean hasShown(int id) { return hasFlag(id); }
	public final boolean hasShownEvent(int id) { return hasFlag(id); }
	public final void showEvent(int id) { setFlag(id); }
	public final void showEvent(int id, String args) { setFlag(id, args); }
	public final void showEventWithText(int id, String args) { setFlag(id, args); }
	public final void logEvent(int id, String args) { setFlag(id, args); }
	public final void startEvent(int id, String args, int[] params) { addEvent(id, args, params); }
	public final void showReward(int id, String args, int[] params) { addEvent(id, args, params); }
	public final void runScript(int[][] rows, boolean show, String args, Object target, int option) { applyEffects(rows, show, args, target, option); }
	public final void applyRewards(int[][] rows, boolean show, String args, Object target, int option) { applyEffects(rows, show, args, target, option); }
	public final void addReward(int[] result, int kind, String text) { addMessage(result, kind, text); }
	public final int playEffect(int layer, int set, int key, int depth, int anim, int frame, int x, int y, int flags, int time) { return drawSprite(layer, set, key, depth, anim, frame, x, y, flags, time); }
	public final int queueSprite(int layer, int set, int key, int depth, int anim, int frame, int x, int y) { return drawSprite(layer, set, key, depth, anim, frame, x, y); }
	public final Unit createUnit(int kind, int id) { return spawnUnit(kind, id); }
	public final Unit getUnitFor(Racehorse horse) { return findUnit(horse); }
	public final void payFunds(long amount, int category) { spend(amount, category); }
	public final boolean isWorkTime() { return isOpen(); }
	public final int timeInMonth() { return getTime(); }
	public final int currentHour() { return getHour(); }
	public static boolean isCurrent(Scene scene) { return isScreenActive(scene); }
	public static boolean isActive(Scene scene) { return isScreenActive(scene); }
	public static boolean isRequested(int key) { return isKeyPressed(key); }
	public static int[] toGrid(int x, int y) { return screenToGrid(x, y); }
	/**
	 * The inverse of project: for example, (60, 30) gives back (30, 45).
	 */
	public static int[] gridToPixel(int x, int y) { return new int[] {x - y, (x + y) / 2}; }
	public static int toMapX(int x, int y) { return projectX(x, y); }
	public static int toMapY(int x, int y) { return projectY(x, y); }
	public static int atLeast(int v, int floor) { return max(v, floor); }
	public static float atLeast(float v, float floor) { return max(v, floor); }
	public static int atMost(int v, int ceiling) { return min(v, ceiling); }
	public static int minOf(int a, int b) { return min(a, b); }
	public static int maxOf(int a, int b) { return max(a, b); }

	// ---------------------------------------------------------------- static helpers

	public static int clamp(int v, int lo, int hi) {
		// lo is checked before hi.
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static long clamp(long v, long lo, long hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	/** v held to lo .. size - 1 (an index). */
	public static int clampIndex(int v, int lo, int size) {
		// For example, with size 5 the result is held to lo..4.
		return clamp(v, lo, size - 1);
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static long min(long a, long b) {
		return a < b ? a : b;
	}

	public static float min(float a, float b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static long max(long a, long b) {
		return a > b ? a : b;
	}

	public static float max(float a, float b) {
		return a > b ? a : b;
	}

	/** v mod n, never negative. */
	public static int cycle(int v, int n) {
		// For example, cycle(-1, 4) gives 3, where % alone would give -1.
		return (v % n + n) % n;
	}

	public static int distance(int dx, int dy) {
		// Squares are computed in double so that large offsets do not overflow int, and the result
		// is truncated. For example, (3, 4) gives 5.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	public static float scaleFactor(float a, float b) {
		return a * b;
	}

	/** An emote replaces the one showing when none shows or it is the higher. */
	public static boolean outranks(int emote, int current) {
		// -1 means no emote is showing; a tie does not replace the current emote.
		return current == -1 || emote > current;
	}

	/** Display width of a name: a half-width character 1, others 2. */
	public static int nameWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Characters below 0x100 and the half-width katakana range U+FF61 to U+FF9F count 1.
			// For example, "A" followed by a full-width katakana character gives 3.
			w += c < 0x100 || (0xFF61 <= c && c <= 0xFF9F) ? 1 : 2;
		}
		return w;
	}

	/** The grade of a stat value: the number of stat breakpoints it reaches. */
	public static int scoreOf(int value) {
		int n = 0;
		// Counts breakpoints from the start and stops at the first one the value does not reach.
		while (n < Racehorse.statBreakpoints.length && value >= Racehorse.statBreakpoints[n]) {
			n++;
		}
		return n;
	}

	public static Object[] toArray(Vector v) {
		Object[] a = new Object[v.size()];
		v.copyInto(a);
		return a;
	}

	public static app.map.MapObject[] toMapObjectArray(Vector v) {
		app.map.MapObject[] a = new app.map.MapObject[v.size()];
		v.copyInto(a);
		return a;
	}

	/** A copy of a table, of the same array type; the key names the table and changes nothing. */
	public static Object copyArray(Object array, int key) {
		// The copy is shallow: elements that are objects are shared with the original.
		int n = java.lang.reflect.Array.getLength(array);
		Object copy = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), n);
		System.arraycopy(array, 0, copy, 0, n);
		return copy;
	}

	/** Lets the memory of dropped sprites go before big ones load. */
	public static void freeMemory() {
		// Only requests a collection; the VM may ignore the request.
		System.gc();
	}

	// ---------------------------------------------------------------- drawing

	/** The sprite set of a queued sprite's set number: 5 the main sheet, 4 items, 6 effects, 11 the second unit set, others the units. */
	private Sprite setFor(int set) {
		switch (set) {
		case 5:
			return sprites;
		case 4:
			return phase;
		case 6:
			return effectSprites;
		case 11:
			return secondarySprites;
		default:
			return unitSprites;
		}
	}

	/** Queues a sprite on a layer; the layer draws them by depth. */
	public final int drawSprite(int layer, int set, int key, int depth, int anim, int frame, int x, int y) {
		return drawSprite(layer, set, key, depth, anim, frame, x, y, 0, 0);
	}

	/** The same with flags and the time an animated sprite has run (frame -1 animates). Returns its place in the layer. */
	public final int drawSprite(int layer, int set, int key, int depth, int anim, int frame, int x, int y, int flags, int time) {
		// A new entry goes after every entry of equal or lower depth, so sprites of equal depth
		// draw in the order they were queued. For example, with depths 10, 20, 20, a sprite of
		// depth 15 goes to place 1. Later inserts can move the place returned.
		Vector q = layerQueue[layer];
		int[] e = {set, key, depth, anim, frame, x, y, flags, time};
		int at = q.size();
		while (at > 0 && ((int[]) q.elementAt(at - 1))[2] > depth) {
			at--;
		}
		q.insertElementAt(e, at);
		return at;
	}

	/** Queues a map-edge wall sprite at (x, y), sorted by depth (the tile's Tile.getScaledY). */
	public final void drawEdgeSprite(int layer, int set, int depth, int anim, int frame, int x, int y, int flags) {
		drawSprite(layer, set, -1, depth, anim, frame, x, y, flags, 0);
	}

	/** Draws a layer's queued sprites, back to front, at their view positions (the callers add the view offset). */
	public final void drawLayer(Graphics g, int layer, int flags) {
		Vector q = layerQueue[layer];
		for (int i = 0; i < q.size(); i++) {
			int[] e = (int[]) q.elementAt(i);
			Sprite s = setFor(e[0]);
			// Entries whose set has no sprite, or with a negative animation, are skipped.
			if (s != null && e[3] >= 0) {
				// Frame -1 animates at one frame per 4 time units; for example, time 10 gives
				// frame 2.
				int frame = e[4] >= 0 ? e[4] : e[8] / 4;
				s.drawFrame(g, e[5], e[6], e[3], frame);
			}
		}
	}

	public final void setLayerScroll(int layer, int scroll) {
		layerScroll[layer] = scroll;
	}

	/** Where the map view looks: the offset and the rectangle {x, y, w, h} that changed. */
	public final void setViewport(int offX, int offY, int[] rect) {
		// Keeps the offset and the width and height of the rectangle.
		viewport[0] = offX;
		viewport[1] = offY;
		viewport[2] = rect[2];
		viewport[3] = rect[3];
	}

	/** A new picture: the layers start empty. */
	public final void prepareScreen() {
		for (int i = 0; i < layerQueue.length; i++) {
			layerQueue[i].removeAllElements();
		}
	}

	/** The graphics the bottom bar draws on (over the map). */
	public final Graphics beginHud(Graphics g) {
		return g;
	}

	/** The graphics of the layer above (windows over the bar). */
	public final Graphics nextLayer(Graphics g, int height) {
		return g;
	}

	private int iconLayer;

	/** The layer the next emote icon goes on. */
	public final void prepareIcon(int icon, int layer) {
		// Remembers the layer that drawIcon queues on; the icon argument is not stored.
		iconLayer = layer;
	}

	public final void drawIcon(int x, int y, int icon) {
		// Depth y * 100 + 99 (4099 for y 40) puts the icon after everything queued at that depth
		// or lower.
		drawSprite(iconLayer, 5, -1, y * 100 + 99, icon, 0, x, y);
	}

	/** The floating numbers and the track marks. */
	public final void drawEffects(Graphics g, int dx, int dy) {
		g.setColor(Graphics.rgb(255, 255, 0));
		for (int i = 0; i < numbers.size(); i++) {
			int[] n = (int[]) numbers.elementAt(i);
			// The number rises one pixel per tick of age.
			g.drawString("+" + n[2], n[0] + dx, n[1] + dy - n[3]);
		}
		g.setColor(Graphics.rgb(160, 140, 100));
		for (int i = 0; i < effectQueue.size(); i++) {
			float[] e = (float[]) effectQueue.elementAt(i);
			// A 4 x 4 mark centred on the effect's position.
			g.fillRect(e[0] + dx - 2, e[1] + dy - 2, 4.0F, 4.0F);
		}
	}

	/** The message on show, in a band above bottom. */
	public final void drawMessages(Graphics g, int bottom, int limit) {
		if (messageQueue.size() == 0) {
			return;
		}
		// Only the head of the queue is shown, in a 480 x 20 band that ends at bottom.
		String text = (String) ((Object[]) messageQueue.elementAt(0))[0];
		g.setColor(Graphics.rgb(0, 0, 60));
		g.fillRect(0.0F, bottom - 20, 480.0F, 20.0F);
		g.setColor(Graphics.rgb(255, 255, 255));
		g.drawString(plainText(text), 4.0F, bottom - 16);
	}

	/** A text without its colour tags (<co=…>…</co>), as the message band and log show it. */
	public static String plainText(String s) {
		// For example, "<co=1>Win</co>!" becomes "Win!".
		s = s.replace("</co>", "");
		for (int open = s.indexOf("<co="); open != -1; open = s.indexOf("<co=")) {
			s = s.substring(0, open) + s.substring(s.indexOf('>', open) + 1);
		}
		return s;
	}

	/**
	 * The earlier messages above the one on show, newest lowest; limit lines at most (-1 all).
	 * With fade each older line is fainter, and the seventh back is gone, so at most the 100
	 * pixels that the other modes give hold the log.
	 */
	public final void drawMessageLog(Graphics g, int bottom, boolean fade, int limit) {
		int lines = limit < 0 ? messageLog.size() : min(messageLog.size(), limit / 14);
		for (int i = 1; i < lines; i++) {
			int alpha = fade ? 255 - i * 40 : 255;
			if (alpha <= 0) {
				break;
			}
			// The alpha goes in the top byte of an ARGB colour over white.
			g.setColor(alpha << 24 | 0xffffff);
			g.drawString(plainText((String) messageLog.elementAt(i)), 4.0F, bottom - 20 - i * 14);
		}
	}

	/** A plain frame from (x1, y1) to (x2, y2). */
	public final void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
		// Two nested rectangles give a frame two pixels thick.
		g.setColor(Graphics.rgb(60, 100, 200));
		g.drawRect(x1, y1, x2 - x1, y2 - y1);
		g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
	}

	/** A window width x height centred in the 240 x 240 panel, with its title. */
	public final void drawWindow(Graphics g, int width, int height, int flags, String title) {
		// For example, a width of 200 gives x = 120 - 100 = 20.
		int x = 120 - width / 2;
		int y = 120 - height / 2;
		g.setColor(Graphics.rgb(255, 255, 255));
		g.fillRect(x, y, width, height);
		g.setColor(Graphics.rgb(60, 100, 200));
		g.fillRect(x, y, width, 16.0F);
		g.drawRect(x, y, width, height);
		g.setColor(Graphics.rgb(255, 255, 255));
		g.drawString(title, x + 4, y + 2);
	}

	/** A text label "caption sep value" at (x, y). */
	public final void drawLabel(Graphics g, int size, String sep, String caption, String value, int x, int y, int align, int margin) {
		String text = caption + sep + value;
		g.setColor(Graphics.rgb(0, 0, 0));
		// The black box's width assumes each character is size / 2 wide.
		g.fillRect(x - margin, y - 12 - margin, text.length() * size / 2 + margin * 2, 12 + margin * 2);
		g.setColor(Graphics.rgb(255, 255, 255));
		g.drawString(text, x, y);
	}

	/** The badge of a new record at (x, y). */
	public final void drawLabel(Graphics g, int x, int y, int kind, int tick) {
		if (labels != null) {
			// The badge frame advances once every 4 ticks and wraps at the animation's frame
			// count.
			labels.drawFrame(g, x, y, kind, tick / 4 % max(labels.animations[kind].getFrameCount(), 1));
		}
	}

	/** A number in the digit sprites of an animation (its frames 0..9), right-aligned at x when align is 0. */
	public final void drawNumber(Graphics g, int anim, long value, float x, float y, int align, int digits) {
		drawNumber(g, anim, "", value, "", x, y, align, digits);
	}

	public final void drawNumber(Graphics g, int anim, String prefix, long value, String suffix, float x, float y, int align, int width) {
		// With align 0, x is moved left by the character count times width. For example, prefix
		// "$", value 1234 and width 6 make 5 characters, so x - 30. drawText then steps 6 pixels
		// per character.
		drawText(g, anim, prefix + value + suffix, align == 0 ? x - (prefix.length() + String.valueOf(value).length() + suffix.length()) * width : x, y, 0);
	}

	/** A text in the digit sprites (digits only; other characters are written out). */
	public final void drawText(Graphics g, int anim, String text, float x, float y, int align) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Digits use the frames 0..9 of the animation, and any other character is drawn as
			// text 8 pixels lower.
			if (uiSprites != null && '0' <= c && c <= '9') {
				uiSprites.drawFrame(g, x, y, anim, c - '0');
			} else {
				g.setColor(Graphics.rgb(0, 0, 0));
				g.drawString(String.valueOf(c), x, y + 8);
			}
			x += 6;
		}
	}

	/** A fatigue bar of width w for value (0..100). */
	public final void drawFatigue(Graphics g, int x, int y, int w, int value, int kind, Object who) {
		g.setColor(Graphics.rgb(40, 40, 40));
		g.fillRect(x, y + 4, w, 6.0F);
		// Above 70 the bar is red. The value is held to 0..100, so w 50 with value 80 fills 40
		// pixels.
		g.setColor(value > 70 ? Graphics.rgb(230, 40, 40) : Graphics.rgb(60, 200, 60));
		g.fillRect(x, y + 4, w * clamp(value, 0, 100) / 100, 6.0F);
	}

	/** A racehorse at (x, y), in an animation frame. */
	public final void drawHorse(Graphics g, int x, int y, Racehorse horse, int anim, int frame) {
		if (unitSprites != null && horse != null) {
			unitSprites.drawFrame(g, x, y, anim, frame);
		}
	}

	/** The same, with the badge of a new horse. */
	public final void drawHorse(Graphics g, int x, int y, Racehorse horse, int anim, int frame, int badge) {
		drawHorse(g, x, y, horse, anim, frame);
	}

	/** A person (characterId) at (x, y). */
	public final void drawCharacter(Graphics g, int x, int y, int anim, int frame, int characterId) {
		// The character id wraps over the character sets, so negative ids also choose a set; an
		// unset set falls back to the unit sprites.
		Sprite s = characterSprites[cycle(characterId, characterSprites.length)];
		if (s == null) {
			s = unitSprites;
		}
		if (s != null) {
			s.drawFrame(g, x, y, anim, frame);
		}
	}

	/** The facility under the cursor, at the turn's frame (direction) that placing it would give. */
	public final void drawFacilityPreview(Graphics g, MapChip e, int x, int y, int direction, boolean blocked, int frame) {
		drawChip(g, e, x, y, direction);
	}

	/** A chip's sprite at (x, y). */
	public final void drawChip(Graphics g, MapChip e, float x, float y) {
		drawChip(g, e, x, y, 0);
	}

	/** A frame of a chip's sprite at (x, y). */
	private void drawChip(Graphics g, MapChip e, float x, float y, int frame) {
		kairo.android.ui.Frame f = e.getFrame();
		if (f != null && sprites != null) {
			// Drawn from the main sheet's images; nothing is drawn while the chip has no frame or
			// the sheet is unset.
			f.draw(g, (int) x, (int) y, sprites.sheet, frame);
		}
	}

	/** A unit's sprite at (x, y). */
	public final void drawUnit(Graphics g, int x, int y, int anim, int frame, Unit u) {
		if (unitSprites != null) {
			unitSprites.drawFrame(g, x, y, anim, frame);
		}
	}

	/** A frame of the main sheet drawn stretched over w x h (-1 keeps its own size in that direction). */
	public static void drawStretched(Graphics g, int x, int y, kairo.android.ui.Frame f, int frame, int w, int h) {
		// Parts are placed relative to the frame box, which is scaled to w x h. For example, a box
		// 20 wide stretched to 40 gives sx 2, so a part 5 pixels into the box lands at x + 10. An
		// empty box draws nothing.
		short[] box = f.getBox(frame);
		Image[] sheet = getInstance().sprites.images;
		if (box == null || box[2] == 0 || box[3] == 0) {
			return;
		}
		float sx = w < 0 ? 1.0F : (float) w / box[2];
		float sy = h < 0 ? 1.0F : (float) h / box[3];
		int[][] parts = f.getParts(frame);
		for (int i = 0; i < parts.length; i++) {
			int[] p = parts[i];
			if (p[1] >= 0 && sheet[p[1]] != null) {
				// p[1] selects the sheet image, p[2..5] the source rectangle, and p[6..7] the
				// part's place. Parts with no image are skipped.
				g.drawImage(sheet[p[1]], x + (p[6] - box[0]) * sx, y + (p[7] - box[1]) * sy, p[4] * sx, p[5] * sy, p[2], p[3], p[4], p[5]);
			}
		}
	}
}
