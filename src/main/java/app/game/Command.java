/*
 * Shows and runs one modal window over the ranch, built from its kind and its subject fields.
 * Every frame, process rebuilds the title, the text lines and three parallel lists of labels,
 * shown values and {op, arg} codes, then maps the keys to cursor moves, page turns, a choice or a
 * cancel. paint wraps the lines once per build and draws at most eight choices per page. A chosen
 * code either changes game state directly, pushes a nested window made by sub that inherits the
 * subject fields, or closes this window, its chain of parents, or every window. A top-level window
 * opened over another one waits in a shared queue, and the queue hands out one window each time a
 * showing top-level window is released.
 */
package app.game;

import app.battle.MapChip;
import app.battle.Item;
import app.battle.Factor;
import app.battle.Jockey;
import app.battle.RaceProgram;
import app.battle.Racehorse;
import app.battle.Requirement;
import app.battle.Stage;
import app.battle.Ability;
import app.filename.FileNameDialog;
import app.map.Tile;
import app.media.Renderer;
import app.state.RanchState;
import game.Unit;
import java.io.File;
import java.io.IOException;
import java.util.Vector;
import kairo.android.core.Action;
import kairo.android.data.Storage;
import kairo.android.scene.Scene;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.Screen;

/**
 * The game's window (scene 5): a title, lines of text and a list of choices over the ranch. The
 * kind says what it shows; whoever opens it sets its subject (horse, person, race, facility…)
 * first. The player picks a choice with up/down and select (or a tap), turns pages with
 * left/right, and back closes it; a choice does its work on the game at once. Choice is the same
 * window under the name of the queued ones.
 */
public class Command extends BaseScreen implements Action {

	// The kinds the game opens.
	static final int MESSAGE = 2, MENU = 11, RACE_OFFER = 13, GAME_END = 14, FACILITY = 28, PERSON = 32,
			HORSE = 39, OFFSPRING = 44, RACE_DAY = 51, VISIT_DONE = 56, FOAL_GROWN = 57, HORSE_INFO = 64,
			CONDITION = 67, HORSE_LOST = 68, HEALED = 69, JOB_OFFER = 75, STAGES = 77, VISITOR = 78,
			STUD = 81;
	// The windows those lead to.
	static final int BUILD = 100, FOLLOW = 101, MARKET = 102, STAFF = 103, RESEARCH = 104, SETTINGS = 105,
			MANUAL = 106, RACES = 107, JOCKEYS = 108, ITEMS = 109, BLOODS = 110, MARES = 111, SELL = 112,
			RECOVER_SAVE = 113, RECOVER_NEW = 114, STUD_RIGHTS = 115;
	// What a choice does (the first of its two values; the second is its argument).
	private static final int CLOSE = 0, OPEN = 1, BUILD_AT = 2, DEMOLISH = 3, RELOCATE = 4, EXPAND = 5,
			FOLLOW_UNIT = 6, RANKING = 7, BUY = 8, HIRE = 9, FIRE = 10, STUDY = 11, SETTING = 12,
			ENTER_RACE = 13, RIDE = 14, GIVE = 15, BREED = 16, MATE = 17, CLAIM = 18, SOLD = 19, RUN = 20,
			SKIP = 21, REST = 22, NAME = 23, RETRY = 24, NEW_GAME = 25, QUIT = 26, MOVE_HERE = 27,
			REMOVE_HERE = 28, SHOW_HORSE = 29, NONE = 30, STYLE = 31;

	/** The settings rows: BaseScreen parameter, number of values, and the value names. */
	private static final int[] SETTING_KEYS = {0x90000, 0xA0000, 0x70000, 0xB0000, 0x80000};
	/**
	 * Each row holds the label and then one name per value; turn wraps the stored value over
	 * length - 1 names, so BGM and SE take 0 to 5, the next two rows 0 to 1 and the last 0 to 2.
	 */
	private static final String[][] SETTING_NAMES = {{"BGM", "0", "1", "2", "3", "4", "5"},
			{"SE", "0", "1", "2", "3", "4", "5"}, {"ｹﾞｰﾑ速度", "通常", "高速"},
			{"通貨", "円", "ﾄﾞﾙ"}, {"ﾌﾚｰﾑﾚｰﾄ", "標準", "省電力", "ﾚｰｽ中省電力"}};
	/**
	 * Width passed to drawDialogEx; wrap also caps the text at WIDTH - 20, which is 204.
	 */
	private static final int WIDTH = 224;
	/**
	 * Choices drawn at once; on a list without explicit pages the cursor's block is value / 8, and
	 * left/right jump the cursor by eight.
	 */
	private static final int PER_PAGE = 8;

	/** Windows opened while another one is showing, waiting for their turn. */
	private static final Vector waiting = new Vector();

	// GameLoop reads these: subState 0 while the window takes a choice, value the choice under the
	// cursor, timer the cursor's bounce after a move, startTime the moment the window opened.
	public int subState;
	public int value;
	public int timer;
	public long startTime;

	/**
	 * Picks the branch in build and onOpen; from 100 up the kinds are lists, and all of them
	 * except MANUAL, SELL and the two recovery kinds get an extra close choice.
	 */
	public int kind;
	/** 100 ends the game on the product page (GameScreen). */
	public int actionId;
	/** 2 keeps the ranch's entry panel in view under the window. */
	public int mode;
	/**
	 * The page a FACILITY list opens on, or, in a STUD_RIGHTS window, the research item whose
	 * study CLAIM starts.
	 */
	public int index;
	public Factor factor;
	/**
	 * theHorse tries horse, then cell, then subject, and sub copies all three, so a child window
	 * is about the same horse.
	 */
	public Racehorse horse;
	public Racehorse cell;
	/**
	 * thePerson tries the unit's person first, then shownPerson, then target.
	 */
	public Jockey shownPerson;
	public Jockey target;
	public Object subject;
	/**
	 * Racehorse list shown by an OFFSPRING window; build reads it directly, so it has to be set
	 * before that window opens.
	 */
	public Vector items;
	public RaceProgram race;
	public Unit unit;
	public Tile tile;
	/**
	 * When set, a FACILITY window pages through these tiles with page as the index, and tile is
	 * not used.
	 */
	public Tile[] tiles;

	/** Text lines and columns of a message window. */
	private int rows;
	/**
	 * Width in half-width characters; wrap limits a line to min(204, columns * 7) pixels, so the
	 * default 29 gives 203 and a message's 25 gives 175.
	 */
	private int columns;
	/**
	 * Body of MESSAGE and recovery windows; package-visible so that Choice can set it.
	 */
	String text;
	private String title;
	/**
	 * lines holds the text to wrap; labels, values and codes are parallel, with index i of each
	 * describing choice i, and build refills all four every frame.
	 */
	private final Vector lines = new Vector();
	private final Vector labels = new Vector();
	private final Vector values = new Vector();
	private final Vector codes = new Vector();
	/**
	 * Wrapped text cached by paint; build sets it back to null so the next paint wraps again.
	 */
	private Vector wrapped;
	/**
	 * The current page of a paged window; pages is reset to 0 by every build and set again only by
	 * the kinds that page.
	 */
	private int page;
	private int pages;
	/**
	 * Makes onOpen run only on the first init, even when a queued window is initialised a second
	 * time.
	 */
	private boolean opened;
	/**
	 * True for windows pushed from inside another window; they never wait in the queue, never take
	 * the next one from it, and closeChain climbs through them to parent.
	 */
	private boolean nested;
	/**
	 * Set while this window sits in the waiting queue; paint draws nothing and release leaves the
	 * queue alone.
	 */
	private boolean deferred;
	/**
	 * Once set, process returns false and paint draws nothing; init clears it.
	 */
	private boolean closed;
	/**
	 * Set by RUN so that release pushes the race scene after this window has gone.
	 */
	private boolean raceNext;
	private Command parent;

	/**
	 * Scene 5; columns defaults to 29 and rows to 0, so paint sizes the text area by the wrapped
	 * lines alone.
	 */
	public Command(int kind) {
		super(5);
		this.kind = kind;
		columns = 29;
	}

	/** A text window of rows lines of columns half-width characters. */
	public Command(int kind, int rows, int columns) {
		this(kind);
		this.rows = rows;
		this.columns = columns;
	}

	public static Command message(String text) {
		return message(text, null);
	}

	/** A message; args fill its <0>, <1>… (tab-separated). */
	public static Command message(String text, String args) {
		// Messages reserve at least 5 text rows and wrap at 25 columns (175 pixels); without args
		// the text is used as it is.
		Command c = new Command(MESSAGE, 5, 25);
		c.text = args == null ? text : formatTextWith(text, args);
		return c;
	}

	public static Command text(String text, String args) {
		return message(text, args);
	}

	/** The message of a scheduled event (evtmsgs.txt). */
	public static Command fromEvent(int code) {
		RanchState state = RanchState.getInstance();
		// Indexes eventMessages directly, so code must be within its range.
		Command c = message(state.eventMessages[code]);
		c.title = "お知らせ";
		return c;
	}

	public static Command create(String text) {
		return message(text);
	}

	public static Command createWith(String text, String args) {
		return message(text, args);
	}

	public static Command createWithMode(String text, String mode) {
		Command c = message(text);
		// mode arrives as text and is parsed; a string that is not a number throws
		// NumberFormatException.
		c.mode = Integer.parseInt(mode);
		return c;
	}

	public static String localize(String text, String args) {
		return formatTextWith(text, args);
	}

	/** The label of a choice from strtbl.txt, or the given one while the table isn't read. */
	private static String choice(int k, String label) {
		return (Requirement.choices != null && k < Requirement.choices.length) ? Requirement.choices[k] : label;
	}

	@Override
	public boolean init() throws IOException {
		// onOpen runs before the queue check, so a window that ends up queued has already done its
		// one-time work.
		super.init();
		if (!opened) {
			opened = true;
			onOpen();
		}
		// A window that another opens over the ranch while one is showing waits for its turn.
		Scene[] scenes = loop.getScenes();
		// at is this scene's place in the loop's stack; only a top-level window sitting directly
		// on another window is queued.
		int at = loop.indexOf(this);
		if (!nested && at > 0 && scenes[at - 1] instanceof Command) {
			deferred = true;
			waiting.addElement(this);
			// The scene steps back off the stack; the release of a top-level window pushes it
			// again later, and that init skips onOpen because opened is already set.
			SceneManager.goBack();
			return true;
		}
		// Reset for every showing, so a window coming back from the queue starts open with a fresh
		// opening animation, and build fills its lists before the first paint.
		deferred = false;
		closed = false;
		subState = 0;
		startTime = System.currentTimeMillis();
		build();
		return true;
	}

	@Override
	public boolean release() {
		super.release();
		// Only a top-level window that actually showed hands over to the first queued window, so
		// queued windows appear in the order they were opened, one per close.
		if (!deferred && !nested && !waiting.isEmpty()) {
			Command next = (Command) waiting.elementAt(0);
			waiting.removeElementAt(0);
			loop.pushScene(null, next);
		}
		// Cleared before the push so the race scene is pushed only once.
		if (raceNext) {
			raceNext = false;
			loop.pushScene(null, state.secondaryScreen);
		}
		return true;
	}

	@Override
	public boolean process() throws IOException, InterruptedException {
		super.process();
		// timer counts down by one per frame and stops at 0.
		if (timer > 0) {
			timer--;
		}
		// A closed window stops here, so no choice can run again after the close.
		if (closed) {
			return false;
		}
		// Rebuilding every frame keeps money, counts and stock current, and it moves value back to
		// 0 when the list has shrunk below it.
		build();
		int n = labels.size();
		// Only one key acts per frame, tested in this order; the cursor keys pass the new value
		// through cycle with the count n, and all keys that use the list need at least one choice.
		if (RanchState.isKeyPressed(17) && n > 0) {
			value = RanchState.cycle(value - 1, n);
		} else if (RanchState.isKeyPressed(19) && n > 0) {
			value = RanchState.cycle(value + 1, n);
		} else if (RanchState.isKeyPressed(16)) {
			turn(-1);
		} else if (RanchState.isKeyPressed(18)) {
			turn(1);
		} else if (RanchState.isKeyPressed(20) && n > 0) {
			// With no choices, select does nothing, because choose reads codes by index.
			choose(value);
		} else if (RanchState.isKeyPressed(2)) {
			cancel();
		}
		// Returning false tells the loop that the window closed during this frame.
		return !closed;
	}

	/** A tap on a choice selects it (Renderer then presses select). */
	@Override
	public void setParam(int p, int v) {
		// Parameters 0x100000 to 0x10ffff carry a choice index in v and only move the cursor; all
		// other parameters go to BaseScreen.
		if ((p & ~0xffff) == 0x100000) {
			value = v;
		} else {
			super.setParam(p, v);
		}
	}

	private void turn(int step) {
		// On the settings list, left/right changes the setting under the cursor and wraps over its
		// names; the close row after the five settings falls through to the other cases and does
		// nothing there.
		if (kind == SETTINGS && value < SETTING_KEYS.length) {
			int k = SETTING_KEYS[value];
			setParam(k, RanchState.cycle(getParam(k, 0) + step, SETTING_NAMES[value].length - 1));
		} else if (pages > 1) {
			// The cursor goes back to 0 because each page has its own choices.
			page = RanchState.cycle(page + step, pages);
			value = 0;
		} else if (labels.size() > PER_PAGE) {
			// Unpaged lists longer than eight move the cursor a whole block, clamped to the first
			// or last choice: value 3 of 12 choices with step 1 goes to 11.
			value = RanchState.clamp(value + step * PER_PAGE, 0, labels.size() - 1);
		}
	}

	private void cancel() {
		// Leaving the settings list stores the settings; every other close only marks the window
		// closed.
		if (kind == SETTINGS) {
			state.saveSystemRecord();
		}
		close();
	}

	private void close() {
		// Only marks the window; process returns false at its next check and paint stops drawing.
		closed = true;
		subState = 1;
	}

	/** Closes this window and the ones it was opened from. */
	private void closeChain() {
		// Walks up through parents while the current window is nested, so a chain such as menu,
		// research and rights list closes together; a top-level window ends the walk after itself,
		// and finish is called on each window as well.
		for (Command c = this; c != null; c = c.nested ? c.parent : null) {
			c.close();
			c.finish();
		}
	}

	/** Closes every window: the ranch is current again. */
	private void closeAll() {
		// Every choice that hands input to the ranch for placing or following calls this first.
		loop.attach(state.primaryScreen);
	}

	/** A window opened from this one, about the same things; the caller pushes it. */
	private Command sub(int kind) {
		// The child is nested, so it shows at once over this window instead of waiting in the
		// queue; it gets horse, cell, race, factor and subject, but not the unit, the tiles or the
		// people.
		Command c = new Command(kind);
		c.nested = true;
		c.parent = this;
		c.horse = horse;
		c.cell = cell;
		c.race = race;
		c.factor = factor;
		c.subject = subject;
		return c;
	}

	private void show(Command c) {
		loop.pushScene(null, c);
	}

	private void say(String text) {
		// Nested so the notice shows at once over the current window; its parent stays null, so
		// closeChain stops at it.
		Command c = message(text);
		c.nested = true;
		loop.pushScene(null, c);
	}

	private void add(String label, int op, int arg) {
		add(label, null, op, arg);
	}

	/**
	 * shown may be null, and then paint draws no right-aligned value for the row.
	 */
	private void add(String label, String shown, int op, int arg) {
		labels.addElement(label);
		values.addElement(shown);
		codes.addElement(new int[] {op, arg});
	}

	private void line(String s) {
		lines.addElement(s);
	}

	/** The horse the window is about. */
	private Racehorse theHorse() {
		// The last fallback casts subject, so a subject that is not a Racehorse throws
		// ClassCastException.
		return horse != null ? horse : cell != null ? cell : (Racehorse) subject;
	}

	/** The person the window is about. */
	private Jockey thePerson() {
		return unit != null ? unit.getPerson() : shownPerson != null ? shownPerson : target;
	}

	/** Work done once, when the window first opens. */
	private void onOpen() {
		// Runs once per window, so a foal grows up only at the first open even though build runs
		// every frame.
		if (kind == FOAL_GROWN && horse.isFoal) {
			horse.growUp();
		}
		if (kind == VISIT_DONE) {
			horse.cancelBreeding();
		}
		if (kind == FACILITY && tiles != null) {
			// The list of one type opens on the facility that was tapped.
			page = index;
		}
		// Race windows opened with only subject set take the race from it.
		if (kind == RACE_OFFER || kind == RACE_DAY) {
			if (race == null) {
				race = (RaceProgram) subject;
			}
			mode = 2;
		}
	}

	/** Fills the title, lines and choices for the kind and page. */
	private void build() {
		// All four lists and the wrap cache are cleared, and pages is reset, so that kinds without
		// pages never keep an old count.
		lines.removeAllElements();
		labels.removeAllElements();
		values.removeAllElements();
		codes.removeAllElements();
		wrapped = null;
		pages = 0;
		// Label 2 from the table, or the fallback while the table is not loaded.
		String ok = choice(2, "決定");
		switch (kind) {
		case MESSAGE:
			// Only a missing title gets the default, so the notice title set by fromEvent survives
			// each rebuild.
			if (title == null) {
				title = "ﾒｯｾｰｼﾞ";
			}
			line(text);
			add(ok, CLOSE, 0);
			break;
		case MENU:
			title = "ﾒﾆｭｰ";
			// Money is read again each frame, so it follows spending made in windows opened from
			// the menu.
			line("資金 " + formatYen(state.vars.longs[0]));
			add("建設", OPEN, BUILD);
			add("撤去", DEMOLISH, 0);
			add("移動・回転", RELOCATE, 0);
			add("土地拡張", EXPAND, 0);
			add("追跡", OPEN, FOLLOW);
			add("馬の購入", OPEN, MARKET);
			add("人材", OPEN, STAFF);
			add("研究", OPEN, RESEARCH);
			add("設定", OPEN, SETTINGS);
			add("ﾗﾝｷﾝｸﾞ", RANKING, 0);
			add("説明", OPEN, MANUAL);
			add("閉じる", CLOSE, 0);
			break;
		case BUILD:
			title = "建設";
			line("資金 " + formatYen(state.vars.longs[0]));
			for (int i = 0; i < state.enemies.length; i++) {
				MapChip e = state.enemies[i];
				// Chips with stock (flag 512) can be built while any is left.
				if (e.isActive() && !(e.hasFlag(512) && e.turn <= 0)) {
					// Chips with stock show how many are left and the others show their price; the
					// argument is the chip's index in enemies.
					add(e.name, e.hasFlag(512) ? "残" + e.turn : formatYen(e.buildPrice), BUILD_AT, i);
				}
			}
			break;
		case FOLLOW:
			title = "追跡";
			for (int i = 0; i < state.units.size(); i++) {
				Unit u = (Unit) state.units.elementAt(i);
				// Units of kind 1 that have a horse and units of kind 0 that have a person are
				// listed; the argument is the index in units.
				if (u.unitKind == 1 && u.cell != null) {
					add(u.cell.name, "馬", FOLLOW_UNIT, i);
				} else if (u.unitKind == 0 && u.getPerson() != null) {
					add(u.getPerson().name, u.getPerson().getTitle(), FOLLOW_UNIT, i);
				}
			}
			if (labels.size() == 0) {
				line("牧場に馬も人もいません");
			}
			break;
		case MARKET:
			title = "馬の購入";
			line("資金 " + formatYen(state.vars.longs[0]));
			for (int i = 0; i < state.horses.size(); i++) {
				Racehorse h = (Racehorse) state.horses.elementAt(i);
				// Only horses in state 1 are for sale; BUY sets state 2, so a bought horse drops
				// out of the list on the next build.
				if (h.state == 1) {
					add(h.name, formatYen(h.price), BUY, i);
				}
			}
			break;
		case STAFF:
			title = "人材";
			for (int i = 0; i < state.jockeys.length; i++) {
				Jockey p = state.jockeys[i];
				// Hired people (phase 2) and known ones (phase 1) are listed with argument -1 - i,
				// which lets SHOW_HORSE tell a person from a horse index: person 0 becomes -1.
				if (p.phase == 2) {
					add(p.name + " " + p.getTitle(), "雇用中", SHOW_HORSE, -1 - i);
				} else if (p.phase == 1) {
					add(p.name + " " + p.getTitle(), formatYen(p.price), SHOW_HORSE, -1 - i);
				}
			}
			if (labels.size() == 0) {
				line("知り合いがいません");
			}
			break;
		case RESEARCH:
			title = "研究";
			line("資金 " + formatYen(state.vars.longs[0]));
			for (int i = 0; i < state.items.length; i++) {
				Item f = state.items[i];
				// Kind 2 items belong to the item list; a running study shows its progress as a
				// percentage, so progress 30 of duration 120 shows 25%, and a duration below 1 is
				// raised to 1 so the division never divides by zero.
				if (f.kind != 2 && f.phase == 2) {
					add(f.title, (f.progress * 100 / RanchState.max(f.duration, 1)) + "%", NONE, 0);
				} else if (f.kind != 2 && f.phase == 1) {
					add(f.title, formatYen(f.cost), STUDY, i);
				}
			}
			if (labels.size() == 0) {
				line("研究できるものがありません");
			}
			break;
		case STUD_RIGHTS:
			title = "種付け権";
			for (int i = 0; i < state.factors.length; i++) {
				if (state.factors[i].state == 0) {
					// Only lines in state 0 can be claimed; the argument is the line's index in
					// factors.
					add(state.factors[i].name, CLAIM, i);
				}
			}
			break;
		case SETTINGS:
			title = "設定";
			for (int i = 0; i < SETTING_KEYS.length; i++) {
				// Each row shows the name of its current value between arrows, the name at 1 + the
				// stored value.
				add(SETTING_NAMES[i][0], "< " + SETTING_NAMES[i][1 + getParam(SETTING_KEYS[i], 0)] + " >", SETTING, i);
			}
			break;
		case MANUAL:
			title = "説明";
			// Each manual line is one page and page picks it; with no lines an empty line is
			// shown.
			pages = state.manualLines.length;
			line(pages > 0 ? state.manualLines[page] : "");
			add(ok, CLOSE, 0);
			break;
		case GAME_END:
			title = "ｹﾞｰﾑｸﾘｱ";
			line(state.vars.texts[0] + "牧場の15年間、おつかれさまでした");
			line("資金 " + formatYen(state.vars.longs[0]));
			line("最高資金 " + formatYen(state.vars.longs[1]));
			add("ﾗﾝｷﾝｸﾞ", RANKING, 0);
			add(ok, CLOSE, 0);
			break;
		case FACILITY:
			buildFacility();
			break;
		case PERSON:
		case JOB_OFFER:
		case VISITOR:
			buildPerson();
			break;
		case HORSE:
		case HORSE_INFO:
		case CONDITION:
		case HORSE_LOST:
		case HEALED:
		case FOAL_GROWN:
			buildHorse();
			break;
		case OFFSPRING:
			title = "産駒";
			for (int i = 0; i < items.size(); i++) {
				Racehorse h = (Racehorse) items.elementAt(i);
				// The argument is the horse's index in horses, which SHOW_HORSE opens as a horse
				// window.
				add(h.name, h.age + "歳", SHOW_HORSE, state.horses.indexOf(h));
			}
			add(ok, CLOSE, 0);
			break;
		case VISIT_DONE:
			title = "種付け";
			line(formatTextWith("<0>が<1>の種付けを終えました", horse.name + "\t" + factor.name));
			line("まもなく仔馬と戻ります");
			add(ok, CLOSE, 0);
			break;
		case STUD:
			buildFactor();
			break;
		case MARES:
			title = factor.name;
			for (int i = 0; i < state.horses.size(); i++) {
				Racehorse h = (Racehorse) state.horses.elementAt(i);
				// canBreed keeps only owned, grown horses without a booking or a pending visit.
				if (canBreed(h)) {
					add(h.name, h.age + "歳", MATE, i);
				}
			}
			if (labels.size() == 0) {
				line("種付けできる馬がいません");
			}
			break;
		case BLOODS:
			title = choice(10, "種付けする");
			for (int i = 0; i < state.factors.length; i++) {
				if (state.factors[i].state == 1) {
					add(state.factors[i].name, state.factors[i].label, BREED, i);
				}
			}
			break;
		case ITEMS:
			title = "ｱｲﾃﾑ";
			for (int i = 0; i < state.items.length; i++) {
				Item f = state.items[i];
				if (f.kind == 2 && f.phase != 0) {
					// The mark comes from the horse's effect level for this item; stock on hand
					// shows as a count, and otherwise the price paid when it is given.
					String mark = Racehorse.markSymbols[theHorse().itemEffectLevel(f)];
					add(mark + " " + f.title, f.counter > 0 ? "x" + f.counter : formatYen(f.cost), GIVE, i);
				}
			}
			break;
		case RACES:
			title = "出走";
			for (int i = 0; i < state.entries.length; i++) {
				RaceProgram r = state.entries[i];
				// A race is listed when the horse can run it and the ranch's entry slot for the
				// race's mode is free or already holds this race.
				if (r.canRun(theHorse()) && isOpenFor(r)) {
					add(r.name, RaceProgram.classNames[r.grade], ENTER_RACE, i);
				}
			}
			if (labels.size() == 0) {
				line("出走できるﾚｰｽがありません");
			}
			break;
		case RACE_OFFER:
			buildRace();
			for (int i = 0; i < state.horses.size(); i++) {
				Racehorse h = (Racehorse) state.horses.elementAt(i);
				// Owned horses (state 2) that can run this race and have no entry yet; the
				// argument is a horse index, which ENTER_RACE reads as a horse on this kind.
				if (h.state == 2 && race.canRun(h) && entryOf(h) == -1) {
					add(h.name, RaceProgram.classNames[h.level], ENTER_RACE, i);
				}
			}
			add(choice(3, "やめる"), CLOSE, 0);
			break;
		case JOCKEYS:
			title = "騎手";
			line(theHorse().name + " / " + race.name);
			for (int i = 0; i < state.jockeys.length; i++) {
				Jockey p = state.jockeys[i];
				// Jockeys with flag 8 and hired ones are listed, unless they already ride in an
				// entry.
				if ((p.hasFlag(8) || p.phase == 2) && riderOf(i) == -1) {
					add(p.name, p.getTitle(), RIDE, i);
				}
			}
			if (labels.size() == 0) {
				line("騎手がいません");
			}
			break;
		case RACE_DAY:
			buildRace();
			for (int i = 0; i < state.raceEntries.length; i++) {
				int[] pair = state.raceEntries[i];
				// A pair with -1 in either place is skipped.
				if (pair[0] != -1 && pair[1] != -1) {
					line(((Racehorse) state.horses.elementAt(pair[0])).name + " / " + state.jockeys[pair[1]].name);
				}
			}
			add(choice(6, "出走させる"), RUN, 0);
			add(choice(7, "出走させない"), SKIP, 0);
			break;
		case STAGES:
			title = "三冠";
			for (int i = 0; i < state.stages.length; i++) {
				Stage s = state.stages[i];
				StringBuilder names = new StringBuilder();
				// Task names are joined with ・ between them.
				for (int k = 0; k < s.tasks.length; k++) {
					names.append(k > 0 ? "・" : "").append(s.tasks[k].name);
				}
				line(s.name + " " + formatYen(s.category));
				line(names.toString());
				line(s.description);
			}
			add(ok, CLOSE, 0);
			break;
		case SELL:
			title = choice(5, "売却する");
			line(formatTextWith("<0>を<1>で売却しますか？", theHorse().name + "\t" + formatYen(theHorse().salePrice())));
			add(choice(0, "はい"), SOLD, 0);
			add(choice(1, "いいえ"), CLOSE, 0);
			break;
		case RECOVER_SAVE:
		case RECOVER_NEW:
			title = "ｴﾗｰ";
			line(text);
			add("再試行", RETRY, 0);
			if (kind == RECOVER_NEW) {
				add("最初から始める", NEW_GAME, 0);
			}
			add("終了", QUIT, 0);
			break;
		default:
			title = "";
			add(ok, CLOSE, 0);
			break;
		}
		// The lists the windows lead to close with a choice of their own too.
		if (kind >= BUILD && kind != MANUAL && kind != SELL && kind != RECOVER_SAVE && kind != RECOVER_NEW) {
			add("閉じる", CLOSE, 0);
		}
		// Keeps the cursor on a real choice when the list has shrunk, for example after the last
		// horse on sale was bought.
		if (value >= labels.size()) {
			value = 0;
		}
	}

	private void buildFacility() {
		// With tiles set, page picks the facility and pages is their count, so left/right steps
		// through facilities of one type; otherwise only the single tile is shown.
		Tile t = tiles != null ? tiles[page] : tile;
		pages = tiles != null ? tiles.length : 0;
		app.map.MapObject group = t.getGroup();
		MapChip chip = t.getUnitTypeFor(true);
		title = chip.name;
		line(chip.description);
		line("住所(" + t.column + "," + t.row + ")  大きさ " + chip.getOffsetX(t.getLevel()) + "x" + chip.getOffsetY(t.getLevel()));
		if (group != null) {
			line("ﾚﾍﾞﾙ " + group.level + "  維持費 " + formatYen(chip.cost));
			StringBuilder s = new StringBuilder();
			for (int k = 0; k < MapChip.labels.length; k++) {
				s.append(MapChip.labels[k]).append(' ').append(group.getStat(k)).append("  ");
			}
			line(s.toString());
			// Each occupant slot shows its horse, or else its person, or else an empty mark.
			for (int k = 0; group.occupants != null && k < group.occupants.length; k++) {
				Unit u = group.occupants[k];
				line((k + 1) + ". " + (u == null ? "空き" : u.cell != null ? u.cell.name : u.getPerson() != null ? u.getPerson().name : ""));
			}
		}
		if (t.isUnitTypeOpen()) {
			line("営業中");
		}
		add("移動・回転", MOVE_HERE, 0);
		add("撤去", REMOVE_HERE, 0);
		add("閉じる", CLOSE, 0);
	}

	private void buildPerson() {
		Jockey p = thePerson();
		title = p.name;
		line(p.getTitle() + "  ﾗﾝｸ " + p.getTier());
		// Visitors show only name, rank and one talk line, then a close choice; the line is picked
		// by cycling the person's index plus vars value 2 over the talk lines.
		if (kind == VISITOR) {
			if (RanchState.talkLines != null && RanchState.talkLines.length > 0) {
				line("「" + RanchState.talkLines[RanchState.cycle(p.index + state.vars.values[2], RanchState.talkLines.length)] + "」");
			}
			add(choice(2, "決定"), CLOSE, 0);
			return;
		}
		if (kind == JOB_OFFER) {
			line(formatTextWith("<0>が牧場で働きたいと言っています", p.name));
		}
		StringBuilder s = new StringBuilder();
		// Stats go two to a text line: an odd i ends with a line break and an even i with spaces.
		for (int i = 0; i < Jockey.statNames.length && i < p.stats.length; i++) {
			s.append(Jockey.statNames[i]).append(' ').append(p.getStat(i)).append(i % 2 == 1 ? "\n" : "  ");
		}
		line(s.toString());
		line("給料 " + formatYen(p.price) + "/月");
		line("1着" + p.winCount + " 2着" + p.placeCount + " 3着" + p.showCount);
		// A hired person offers firing and anyone else offers hiring, both with the person's own
		// index.
		if (p.phase == 2) {
			add(choice(9, "解雇する"), FIRE, p.index);
		} else {
			add(choice(8, "雇う"), HIRE, p.index);
		}
		add(kind == JOB_OFFER ? choice(3, "やめる") : choice(2, "決定"), CLOSE, 0);
	}

	private void buildHorse() {
		Racehorse h = theHorse();
		title = h.name;
		// Three pages: a summary, the stats, and the learned skills.
		pages = 3;
		if (kind == CONDITION) {
			line(formatTextWith("<0>が<1>しました", h.name + "\t" + Racehorse.outcomeNames[h.condition]));
		} else if (kind == HORSE_LOST) {
			line(formatTextWith("<0>が<1>歳でこの世を去りました", h.name + "\t" + h.age));
		} else if (kind == HEALED) {
			line(formatTextWith("<0>の怪我が治りました", h.name));
		} else if (kind == FOAL_GROWN) {
			line(formatTextWith("<0>が成馬になりました", h.name));
		}
		if (page == 0) {
			// The table indexes are clamped so that a sex, coat or class value out of range still
			// picks a name.
			line(h.age + "歳 " + Racehorse.sexNames[RanchState.clamp(h.kind, 0, 1)] + " " + Racehorse.coatNames[RanchState.clamp(h.coat, 0, Racehorse.coatNames.length - 1)]
					+ "  " + RaceProgram.classNames[RanchState.clamp(h.level, 0, RaceProgram.classNames.length - 1)]);
			line("脚質 " + Racehorse.styleNames[h.getStyle()] + "  " + Racehorse.outcomeNames[h.condition]
					+ (h.condition != 0 ? h.phaseText() : ""));
			line(h.isFoal ? h.growthMessage() : Racehorse.styleDescriptions[h.getStyle()]);
			line(h.careerRaces + "戦" + h.careerWins + "勝  賞金 " + formatYen(h.earnings));
			if (h.isBreedingReserved() && h.breedingPartner() != null) {
				line("種付け予約 " + h.breedingPartner().name);
			}
		} else if (page == 1) {
			StringBuilder s = new StringBuilder();
			// The first four stats come from trainingStatIds and the rest from fatigueStatIds, two
			// to a line, each as effective value, limit and grade.
			for (int k = 0; k < Racehorse.trainingStatIds.length + Racehorse.fatigueStatIds.length; k++) {
				int stat = k < 4 ? Racehorse.trainingStatIds[k] : Racehorse.fatigueStatIds[k - 4];
				s.append(Racehorse.nameJpShort[stat]).append(' ').append(h.effectiveStat(stat)).append('/')
						.append(h.statLimit(stat)).append(" (").append(h.statGrade(stat)).append(')')
						.append(k % 2 == 1 ? "\n" : "  ");
			}
			line(s.toString());
		} else {
			for (int k = 0; h.learnedSkills != null && k < h.learnedSkills.length; k++) {
				// Each learned skill is a pair of training index and level; its first effect, if
				// there is one, is shown with its value at that level.
				Ability t = state.trainings[h.learnedSkills[k][0]];
				int level = h.learnedSkills[k][1];
				line(t.name + " Lv" + level + (t.effects.length > 0
						? "  " + Ability.lookupName(t.effects[0][0]) + "+" + t.computeValue(0, level) : ""));
			}
			if (h.learnedSkills == null || h.learnedSkills.length == 0) {
				line("覚えた技はありません");
			}
		}
		// Actions appear only on a HORSE window for an owned horse, and a foal gets no race
		// choice.
		if (kind == HORSE && h.state == 2) {
			if (!h.isFoal) {
				add(choice(6, "出走させる"), OPEN, RACES);
			}
			add("脚質", "< " + Racehorse.styleNames[h.getStyle()] + " >", STYLE, 0);
			add("ｱｲﾃﾑ", OPEN, ITEMS);
			if (canBreed(h)) {
				add(choice(10, "種付けする"), OPEN, BLOODS);
			}
			add(choice(5, "売却する"), OPEN, SELL);
		}
		// Rest is offered only when the horse holds a race entry.
		if (kind == CONDITION && entryOf(h) != -1) {
			add(choice(11, "休ませる"), REST, 0);
		}
		if (kind == FOAL_GROWN) {
			add("名前を付ける", NAME, 0);
		}
		add(choice(2, "決定"), CLOSE, 0);
	}

	private void buildFactor() {
		title = factor.name;
		line(factor.description);
		// With horse set, the window also announces that this horse can now be bred with the line.
		if (horse != null) {
			line(formatTextWith("<0>の種付けができるようになりました", horse.name));
		}
		// Each bonus is a pair of label code and amount.
		for (int k = 0; k < factor.bonuses.length; k++) {
			line(Factor.getLabel(factor.bonuses[k][0]) + " " + Factor.formatLong(factor.bonuses[k][0], factor.bonuses[k][1]));
		}
		add(choice(10, "種付けする"), OPEN, MARES);
		add(choice(2, "決定"), CLOSE, 0);
	}

	private void buildRace() {
		title = race.name;
		line(RaceProgram.classNames[race.grade] + "  " + race.getTemplate().name);
		line((race.surface() == 0 ? "芝" : "ﾀﾞｰﾄ") + "  賞金 " + formatYen(race.computeIncome()) + "  ﾚﾍﾞﾙ" + race.getRequiredLevel());
	}

	/** Owned, grown, not already away for a mating. */
	private boolean canBreed(Racehorse h) {
		if (h.state != 2 || h.isFoal || h.isBreedingReserved()) {
			return false;
		}
		// A horse with a record in pendingVisits, whose first value is the horse index, is refused
		// too.
		for (int i = 0; i < state.pendingVisits.size(); i++) {
			if (((int[]) state.pendingVisits.elementAt(i))[0] == h.index) {
				return false;
			}
		}
		return true;
	}

	/** The race's entry slot (20 for mode 1, 19 otherwise) is free or already holds it. */
	private boolean isOpenFor(RaceProgram r) {
		// Vars values 19 and 20 hold the entry slot for each mode, -1 when free; a race is open
		// when both are free or its own mode's slot already names it. With 19 = -1 and 20 = 4, a
		// mode-1 race with index 4 is open and a mode-0 race is not.
		int other = state.vars.values[r.mode == 1 ? 19 : 20];
		int slot = state.vars.values[r.mode == 1 ? 20 : 19];
		return (slot == -1 && other == -1) || slot == r.index;
	}

	private int entryOf(Racehorse h) {
		// Returns the position of the first entry pair whose horse is h, or -1; riderOf does the
		// same for a jockey index.
		for (int i = 0; i < state.raceEntries.length; i++) {
			if (state.raceEntries[i][0] == h.index) {
				return i;
			}
		}
		return -1;
	}

	private int riderOf(int person) {
		for (int i = 0; i < state.raceEntries.length; i++) {
			if (state.raceEntries[i][1] == person) {
				return i;
			}
		}
		return -1;
	}

	/** Does what choice i says. */
	private void choose(int i) {
		// selectedIndex is set for BaseScreen first; the code's first value picks the action and
		// the second is its argument.
		selectedIndex = i;
		int[] code = (int[]) codes.elementAt(i);
		int arg = code[1];
		GameScreen ranch = state.primaryScreen;
		switch (code[0]) {
		case CLOSE:
			cancel();
			break;
		case OPEN:
			// The child is pushed over this window, which stays open beneath it.
			show(sub(arg));
			break;
		case BUILD_AT:
			// Placement actions close every window first so that the ranch takes the input.
			closeAll();
			ranch.startBuild(arg);
			break;
		case DEMOLISH:
			closeAll();
			ranch.startDemolish();
			break;
		case RELOCATE:
			closeAll();
			ranch.startRelocate(null);
			break;
		case EXPAND:
			// Unlike the other ranch actions, expanding leaves the windows in place.
			ranch.startExpand();
			break;
		case FOLLOW_UNIT:
			closeAll();
			ranch.startTargeting((Unit) state.units.elementAt(arg));
			break;
		case RANKING:
			loop.pushScene(null, new RankForm());
			break;
		case BUY: {
			Racehorse h = (Racehorse) state.horses.elementAt(arg);
			// Money is checked before anything changes; a shortfall opens a notice and the horse
			// stays on sale.
			if (!state.canAfford(h.price)) {
				say("資金が足りません");
				break;
			}
			state.spend(h.price, 0);
			h.setState(2);
			state.addMessage(0, formatTextWith("<co=60,100,200><0></co>を購入しました", h.name));
			break;
		}
		case SHOW_HORSE: {
			// Negative arguments are people and -1 - arg undoes the staff list's encoding, so -3
			// gives person 2; all other arguments are horse indexes.
			Command c = sub(arg < 0 ? PERSON : HORSE_INFO);
			if (arg < 0) {
				c.shownPerson = state.jockeys[-1 - arg];
			} else {
				c.cell = (Racehorse) state.horses.elementAt(arg);
			}
			show(c);
			break;
		}
		case HIRE:
			// Hiring closes only this person window, and the staff list beneath shows the person
			// as hired on its next build.
			state.jockeys[arg].setPhase(2);
			state.addMessage(0, formatTextWith("<co=60,100,200><0></co>を雇いました", state.jockeys[arg].name));
			close();
			break;
		case FIRE: {
			Jockey p = state.jockeys[arg];
			p.setPhase(1);
			close();
			// The window closes first, then a nested notice shows the person's own quit message or
			// a default one.
			say(p.quitMessage != null && p.quitMessage.length() > 0 ? p.quitMessage
					: formatTextWith("<0>が牧場を去りました", p.name));
			break;
		}
		case STUDY: {
			Item f = state.items[arg];
			// The rights to a blood line (kind 5) name the line first; one is studied at a time.
			if (f.kind == 5 && state.vars.values[60] != -1) {
				say("種付け権の研究中です");
			} else if (f.kind == 5) {
				Command c = sub(STUD_RIGHTS);
				// The rights list keeps the research item's index so that CLAIM can start that
				// study.
				c.index = arg;
				show(c);
			} else {
				startStudy(f);
			}
			break;
		}
		case CLAIM:
			// index is the item passed on from STUDY; the chosen line is stored in vars value 60
			// only when the study started, and then the whole chain back to the first window
			// closes.
			if (startStudy(state.items[index])) {
				state.vars.values[60] = arg;
				closeChain();
			}
			break;
		case SETTING:
			// Select on a setting row works like a right press on that row.
			value = arg;
			turn(1);
			break;
		case STYLE:
			// The running style the horse races with (BaseScreen: horse index and style packed in v).
			setParam(0x150000, (state.horses.indexOf(theHorse()) << 8) | RanchState.cycle(theHorse().getStyle() + 1, Racehorse.styleNames.length));
			break;
		case ENTER_RACE: {
			Command c = sub(JOCKEYS);
			// On a race offer the argument is a horse and the race is this window's; from a
			// horse's race list the argument is a race index and the horse comes through sub.
			if (kind == RACE_OFFER) {
				c.cell = (Racehorse) state.horses.elementAt(arg);
			} else {
				c.race = state.entries[arg];
			}
			show(c);
			break;
		}
		case RIDE: {
			Racehorse h = theHorse();
			// The entry slot is checked again because another entry may have taken it after the
			// list was built.
			if (!isOpenFor(race)) {
				say("他のﾚｰｽに登録中です");
				break;
			}
			// A race that is not yet in its mode's slot starts a new record.
			if (state.vars.values[race.mode == 1 ? 20 : 19] != race.index) {
				race.startNewRecord();
			}
			// Entries grow by copying into an array one longer and appending {horse index, jockey
			// index}; that one array is then set on all four fields.
			int[][] list = new int[state.raceEntries.length + 1][];
			System.arraycopy(state.raceEntries, 0, list, 0, state.raceEntries.length);
			list[list.length - 1] = new int[] {h.index, arg};
			state.raceEntries = state.slotPairs = state.entryTable = state.leaders = list;
			state.addMessage(0, formatTextWith("<co=60,100,200><0></co>を<1>に登録しました", h.name + "\t" + race.name));
			closeChain();
			break;
		}
		case GIVE: {
			Item f = state.items[arg];
			Racehorse h = theHorse();
			// Stock is used first; otherwise the cost is paid, and with neither the item has no
			// effect and nothing is counted.
			if (f.counter > 0) {
				f.counter--;
			} else if (state.canAfford(f.cost)) {
				state.spend(f.cost, 0);
			} else {
				say("資金が足りません");
				break;
			}
			int[][] effects = h.itemEffects(f);
			for (int k = 0; k < effects.length; k++) {
				int stat = Item.effectStatIds[effects[k][0]];
				// Effects whose stat maps to -1 are skipped.
				if (stat != -1) {
					h.changeStat(stat, effects[k][1]);
				}
			}
			// The horse counts its uses per item index.
			h.itemUseCounts[f.index]++;
			state.addMessage(0, formatTextWith("<co=60,100,200><0></co>に<1>を与えました", h.name + "\t" + f.title));
			break;
		}
		case BREED:
			book(theHorse(), state.factors[arg]);
			closeChain();
			break;
		case MATE:
			book((Racehorse) state.horses.elementAt(arg), factor);
			closeChain();
			break;
		case SOLD: {
			Racehorse h = theHorse();
			state.spend(-h.salePrice(), 0);
			h.setState(4);
			state.addMessage(0, formatTextWith("<co=60,100,200><0></co>を売却しました", h.name));
			closeChain();
			break;
		}
		case RUN:
			// The race scene (RaceScreen) opens over the ranch once this window is gone.
			raceNext = true;
			close();
			break;
		case SKIP:
			// Without the ranch's pairs the field is drawn and the ranch closes the race, as on a
			// cancelled entry.
			state.raceEntries = state.slotPairs = state.entryTable = state.leaders = new int[0][];
			race.buildSchedule();
			close();
			break;
		case REST: {
			Racehorse h = theHorse();
			// The new list is one shorter: h's entry is left out and the other pairs keep their
			// order.
			int[][] list = new int[state.raceEntries.length - 1][];
			for (int k = 0, n = 0; k < state.raceEntries.length; k++) {
				if (state.raceEntries[k][0] != h.index) {
					list[n++] = state.raceEntries[k];
				}
			}
			state.raceEntries = state.slotPairs = state.entryTable = state.leaders = list;
			close();
			break;
		}
		case NAME: {
			// The dialog blocks until it returns; the name changes only when the result ends with
			// a backspace character, which is stripped, so any other result keeps the old name.
			FileNameDialog dialog = new FileNameDialog("馬の名前", horse.name, 18);
			String name = dialog.waitForResult(new Screen());
			if (name != null && name.endsWith("\b")) {
				horse.name = name.substring(0, name.length() - 1);
			}
			break;
		}
		case RETRY:
			// Retry restarts from the boot screen; a new game first deletes the saved game file in
			// the app's files directory.
			loop.attach(new BootForm());
			break;
		case NEW_GAME:
			new File(IApplication.getContext().getFilesDir(), Storage.GAME).delete();
			loop.attach(new BootForm());
			break;
		case QUIT:
			loop.quit();
			break;
		case MOVE_HERE:
			// A move costs 5000, as the ranch's own pick-up in mode 4 asks.
			if (!state.canAfford(5000)) {
				say("資金が足りません");
				break;
			}
			closeAll();
			// The move starts from the facility on the current page, or from the single tile.
			ranch.startRelocate(tiles != null ? tiles[page] : tile);
			break;
		case REMOVE_HERE:
			closeAll();
			ranch.startDemolish();
			break;
		default:
			break;
		}
	}

	/** Starts a research (or a purchase of rights) when the money is there. */
	private boolean startStudy(Item f) {
		// Returns true only when the study started, which CLAIM uses to decide whether to store
		// the chosen line.
		if (!state.canAfford(f.cost)) {
			say("資金が足りません");
			return false;
		}
		state.spend(f.cost, 0);
		f.setPhase(2);
		f.progress = 0;
		f.duration = f.params[2];
		f.updateCost();
		state.addMessage(0, formatTextWith("『<co=0,0,200><0></co>』の研究を始めました", f.title));
		return true;
	}

	/** Books the horse with the blood line: it leaves for the mating and comes back with a foal. */
	private void book(Racehorse h, Factor f) {
		// The booking is kept in three places: foalRecords gets {horse, line}, the horse is marked
		// reserved, and pendingVisits gets a five-value record beginning with horse and line,
		// which canBreed checks.
		state.foalRecords.addElement(new int[] {h.index, f.index});
		h.breedingReserved = true;
		state.pendingVisits.addElement(new int[] {h.index, f.index, 0, 86400, 0});
		// She leaves the ranch for the visit (GameScreen removes her unit) and comes back with the foal.
		h.away = true;
		state.addMessage(0, formatTextWith("<co=60,100,200><0></co>の種付けを予約しました", h.name));
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// Nothing is drawn while the window is closed or queued, so only the base scene shows.
		if (closed || deferred) {
			return;
		}
		Font font = g.getFont();
		// Text is wrapped once per build, here rather than in build, because wrapping needs the
		// font of the graphics.
		if (wrapped == null) {
			wrapped = new Vector();
			for (int i = 0; i < lines.size(); i++) {
				wrap(font, (String) lines.elementAt(i), wrapped);
			}
		}
		// Paged windows show their choices from 0; the others show the block of eight that holds
		// the cursor, so value 10 starts at 8.
		int first = pages > 1 ? 0 : value / PER_PAGE * PER_PAGE;
		int shown = RanchState.min(labels.size() - first, PER_PAGE);
		// Text rows are at least rows and at most what fits beside the choices: with 3 choices,
		// (200 - 48) / 14 = 10 rows.
		int textRows = RanchState.min(RanchState.max(wrapped.size(), rows), (200 - shown * 16) / 14);
		// Height is 32 plus 14 per text row and 16 per choice: 5 text rows and 1 choice give 32 +
		// 70 + 16 = 118.
		int full = 32 + textRows * 14 + shown * 16;
		int height = full;
		// The window opens from its middle over a tenth of a second.
		long age = System.currentTimeMillis() - startTime;
		if (age < 100 && age >= 0) {
			// At age 0 the height is 20/120 of full and it reaches 119/120 at age 99; from 100 on,
			// and for a negative age after a clock change, the window is full height.
			height = height * (int) (age + 20) / 120;
		}
		// The page marker counts explicit pages, or blocks of eight choices rounded up, so 9
		// choices give 2.
		int total = pages > 1 ? pages : (labels.size() + PER_PAGE - 1) / PER_PAGE;
		int at = pages > 1 ? page : value / PER_PAGE;
		// A tap outside the choices presses nothing, except on a window with one choice.
		Renderer.drawWindow(g, labels.size() == 1 ? 3 : 17, -1000, -1000, 2000, 2000, 0x100000);
		// The positions used below all come from the bounds that drawDialogEx returns.
		int[] b = drawDialogEx(g, WIDTH, height, title, 6, 4, shown * 16 + 6, 0, at, total);
		// While the window is still opening only its frame is drawn, and text and choices wait for
		// full height.
		if (height < full) {
			return;
		}
		g.setColor(Graphics.rgb(30, 30, 30));
		for (int i = 0; i < textRows && i < wrapped.size(); i++) {
			// Text is drawn with its top at y.
			g.drawString((String) wrapped.elementAt(i), b[9] + 2, b[6] + 2 + i * 14);
		}
		if (kind == PERSON || kind == JOB_OFFER) {
			state.drawCharacter(g, b[7] - 16, b[6] + 30, 2, state.getAnimationFrame(2, tick), thePerson().index);
		}
		int y = b[8] + 2;
		for (int i = first; i < first + shown; i++) {
			// The cursor row gets a highlight and a ▶ marker moved left by timer pixels.
			if (i == value) {
				g.setColor(Graphics.rgb(200, 225, 255));
				g.fillRect(b[9], y, b[10], 15);
				g.setColor(Graphics.rgb(60, 100, 200));
				g.drawString("▶", b[9] + 1 - timer, y + 1);
			}
			g.setColor(Graphics.rgb(0, 0, 0));
			g.drawString((String) labels.elementAt(i), b[9] + 14, y + 1);
			String shownValue = (String) values.elementAt(i);
			if (shownValue != null) {
				g.drawStringAligned(shownValue, b[7] - 4, y + 1, 4);
			}
			// Each row's tap area carries 0x100000 | i, the range that setParam treats as
			// selecting a choice.
			Renderer.drawWindow(g, 3, b[9], y, b[10], 15, 0x100000 | i);
			y += 16;
		}
	}

	/** Breaks a text into lines that fit the window: <br> and new lines break, colour tags go. */
	private void wrap(Font font, String s, Vector out) {
		// <br> becomes a line break before plainText strips the tags.
		s = RanchState.plainText(s.replace("<br>", "\n"));
		// For a message of 25 columns this gives min(204, 175) = 175.
		int width = RanchState.min(WIDTH - 20, columns * 7);
		// The limit -1 keeps trailing empty parts, so blank lines stay as empty rows.
		String[] parts = s.split("\n", -1);
		for (int i = 0; i < parts.length; i++) {
			String rest = parts[i];
			do {
				if (rest.length() == 0) {
					out.addElement(rest);
					break;
				}
				// Each row takes at least one character, so a character wider than the width still
				// moves on; the row then grows while the next longer prefix fits.
				int n = 1;
				while (n < rest.length() && font.stringWidth(rest.substring(0, n + 1)) <= width) {
					n++;
				}
				out.addElement(rest.substring(0, n));
				rest = rest.substring(n);
			} while (rest.length() > 0);
		}
	}
}
