/*
 * init builds a race card from the ranch's entries and the drawn field, then spawns one unit per
 * gate on the circuit's track. Around every step that lets units act, the race's own unit lists,
 * track and session are swapped into the shared state and swapped out again. process moves through
 * four phases one frame at a time, and paint draws either the card or a camera view centred on the
 * followed racer. init must run before process or paint, because card, lanes and layout only exist
 * after it. score writes records and vars before the ranch screen is entered again.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import app.battle.Jockey;
import app.battle.RaceProgram;
import app.battle.Racehorse;
import app.frames.Frame;
import app.media.Renderer;
import app.state.GeometryUtils;
import app.state.RanchState;
import app.track.TrackLayout;
import game.Unit;
import kairo.android.draw.DrawOption;
import kairo.android.geom.Geometry;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;

/**
 * The race scene (state.secondaryScreen): the race of vars 21 is run on the track of its circuit.
 * It opens on the race card, a tap starts the racers from the gates, game.Unit's race tick runs
 * until every racer has crossed the finish line for the last time, and the result page lists
 * the order. The last tap writes the result where the ranch screen reads it (vars 18, 61, 48),
 * and the ranch screen, entered again, takes it in mode 6.
 */
public final class RaceScreen extends BaseScreen {

	/**
	 * Phases only move forwards: CARD to GATE on a tap, GATE to RUN after 30 frames, and RUN to
	 * RESULT once the last racer in the order has a zone.
	 */
	private static final int CARD = 0;
	private static final int GATE = 1;
	private static final int RUN = 2;
	private static final int RESULT = 3;

	/** Gate colours, so that the racers tell apart. */
	private static final int[] colors = {
		Graphics.rgb(255, 255, 255), Graphics.rgb(0, 0, 0), Graphics.rgb(220, 40, 40), Graphics.rgb(40, 80, 220),
		Graphics.rgb(240, 220, 40), Graphics.rgb(40, 160, 60), Graphics.rgb(250, 140, 30), Graphics.rgb(250, 150, 200)};

	/** The race's kind for the racers (game.Unit reads it through state.activeRace): 2 while they run. */
	public int kind;
	/** The racers by gate. */
	public Unit[] lanes = new Unit[0];

	private RaceProgram race;
	private TrackLayout layout;
	private RanchState.Session session;
	/**
	 * The race owns this unit list and these five lists. enter swaps them into the state and saves
	 * the ranch's in ranchUnits and ranchLists; leave puts the ranch's back.
	 */
	private final Vector units = new Vector();
	private final Vector[] lists = new Vector[5];
	private Vector ranchUnits;
	private Vector[] ranchLists;
	/** Race card by gate: {slot (-1 for the ranch's), horse, jockey (-1 none), gate, ranch entry (-1 rival), strength, popularity}. */
	private int[][] card = new int[0][];
	/** Gates in running order; at the end, the finishing order. */
	private int[] order = new int[0];
	/** Hoof prints {x, y}, the newest last. */
	private final Vector marks = new Vector();
	private String comment = "";
	private int phase;
	private int timer;
	/**
	 * follow is the lowest gate that holds a ranch runner, or 0 when no gate does. The camera, the
	 * place text and the player position all track it.
	 */
	private int follow;
	private float cameraX;
	private float cameraY;

	public RaceScreen(){
		super(2);
	}

	@Override
	public final boolean init() throws IOException{
		super.init();
		for (int i = 0; i < lists.length; i++){
			lists[i] = new Vector();
		}
		units.removeAllElements();
		marks.removeAllElements();
		race = state.entries[state.vars.values[21]];
		// The field of this leg is drawn once (the leg after a result is drawn by the ranch).
		if (race.currentRecord.count <= race.currentIndex){
			race.buildSchedule();
		}
		Frame field = race.currentRecord.frames[race.currentIndex];

		// Ranch runners come first, one row for each raceEntries row whose first column is not -1.
		// The row keeps column 1 as its jockey and the entry's index in column 4.
		Vector rows = new Vector();
		for (int i = 0; i < state.raceEntries.length; i++){
			if (state.raceEntries[i][0] != -1){
				rows.addElement(new int[]{-1, state.raceEntries[i][0], state.raceEntries[i][1], 0, i, 0, 0});
			}
		}
		for (int i = 0; i < field.cells.length; i++){
			int slot = field.cells[i][0];
			int id = race.slots[slot];
			// A rival that is one of the ranch's runners runs once.
			boolean skip = (id < 0) || (id >= state.horses.size());
			for (int k = 0; k < rows.size(); k++){
				skip |= ((int[])rows.elementAt(k))[1] == id;
			}
			if (!skip){
				rows.addElement(new int[]{slot, id, -1, 0, -1, 0, 0});
			}
		}
		// The gates are drawn at random.
		for (int i = rows.size() - 1; i > 0; i--){
			// Walking down from the last row, each row swaps with one picked by randomInt(i + 1),
			// so any row can end up at any gate.
			GeometryUtils.swap(rows, i, GeometryUtils.randomInt(i + 1));
		}
		card = new int[rows.size()][];
		rows.copyInto(card);
		follow = 0;
		// Walking backwards leaves follow on the lowest gate whose column 4 is not -1. Strength is
		// the sum of effective stats 2 to 5.
		for (int i = card.length - 1; i >= 0; i--){
			Racehorse h = horseOf(i);
			card[i][3] = i;
			card[i][5] = h.effectiveStat(2) + h.effectiveStat(3) + h.effectiveStat(4) + h.effectiveStat(5);
			if (card[i][4] != -1){
				follow = i;
			}
		}
		// Popularity follows strength: 0 is the favourite.
		for (int i = 0; i < card.length; i++){
			for (int k = 0; k < card.length; k++){
				// Counts the rows that rank ahead: stronger ones, or equally strong ones at a
				// lower gate, so no two rows share a rank. Strengths {50, 70, 50} give
				// popularities {1, 0, 2}.
				if ((card[k][5] > card[i][5]) || ((card[k][5] == card[i][5]) && (k < i))){
					card[i][6]++;
				}
			}
		}
		comment = Racehorse.raceComment(race, card[follow][0], horseOf(follow), card[follow], card);

		// The track of the circuit: the racers' statics read it from the state while it is built.
		layout = new TrackLayout();
		session = new RanchState.Session();
		// enter must come before load, build and spawning, because they read the race's lists and
		// track from the state. The finally block restores the ranch's lists even when loading
		// throws.
		enter();
		try {
			layout.load(state.courseImages[race.getTemplate().getIndex()]);
			layout.build(0, race.getTableValue(4));
			// The final stretch: from the start of the finish line's piece to the line, on the last lap.
			session.goal = layout.endpoints;
			session.index = layout.startIndex;
			session.length = layout.loopLength;
			session.margin = layout.routeOffset;
			lanes = new Unit[card.length];
			for (int i = 0; i < card.length; i++){
				// The unit lands in the race's list, which the state holds while entered. Its id
				// is the horse index plus 1000, its target is the race and its targetId is the
				// row's jockey.
				Unit u = state.spawnUnit(1, card[i][1] + 1000);
				u.target = race;
				u.targetId = card[i][2];
				u.active = true;
				u.setData(horseOf(i));
				int[] p = layout.getLanePosition(i);
				u.setPosition(p[0], p[1], -1);
				// Facing along the track, as the race tick turns its heading.
				u.heading = (360.0f + (Geometry.angle(u.travelDir.x, -u.travelDir.z) - 45.0f)) % 360.0f;
				// The route starts at the segment after the start segment and wraps at the element
				// count.
				u.selectRoute((layout.startSegment.index + 1) % layout.elements.length);
				lanes[i] = u;
			}
			// Fills order and racePlace before the first frame, so process can read order[0] and
			// paint can read the followed racer's place.
			rank();
		} finally {
			leave();
		}
		phase = CARD;
		timer = 0;
		// Snaps the camera to the followed racer, so the easing in paint starts from there and not
		// from 0,0.
		refresh();
		return true;
	}

	/** Puts the race into the state for the racers' tick; the ranch stays with the screen below. */
	private void enter(){
		// Calls to enter and leave must alternate. A second enter without a leave in between would
		// save the race's lists as the ranch's.
		ranchUnits = state.units;
		ranchLists = state.unitLists;
		state.units = units;
		// One array of lists serves as unitLists, unitGroups and lanes alike.
		state.unitLists = state.unitGroups = state.lanes = lists;
		state.track = state.course = layout;
		state.session = session;
		state.activeRace = this;
	}

	private void leave(){
		state.units = ranchUnits;
		state.unitLists = state.unitGroups = state.lanes = ranchLists;
		state.track = state.course = null;
		state.session = null;
		state.activeRace = null;
	}

	private Racehorse horseOf(int gate){
		return (Racehorse)state.horses.elementAt(card[gate][1]);
	}

	/** Running order: finished racers by finish time, then the others by distance run. racePlace is a racer's place. */
	private void rank(){
		order = new int[lanes.length];
		for (int i = 0; i < order.length; i++){
			order[i] = i;
		}
		// This is a bubble sort from the back: a pair swaps when the later racer is ahead. A
		// finished racer (zone not -1) beats an unfinished one, a lower zone beats a higher one,
		// and more distance beats less among unfinished racers. Equal pairs never swap, so ties
		// keep gate order.
		for (int i = 0; i < order.length - 1; i++){
			for (int k = order.length - 1; k > i; k--){
				Unit a = lanes[order[k - 1]];
				Unit b = lanes[order[k]];
				boolean behind = (a.zone == -1) ? ((b.zone != -1) || (b.distance > a.distance)) : ((b.zone != -1) && (b.zone < a.zone));
				if (behind){
					int t = order[k];
					order[k] = order[k - 1];
					order[k - 1] = t;
				}
			}
		}
		for (int i = 0; i < order.length; i++){
			lanes[order[i]].racePlace = i;
		}
	}

	/** Hoof prints on the ground of the track (game.Unit, on cells with an event). */
	public final void setPoint(int id, int x, int y){
		marks.addElement(new int[]{x, y});
		if (marks.size() > 64){
			marks.removeElementAt(0);
		}
	}

	/** True while the racers run (GameLoop's frame-rate mode 2 runs races faster). */
	public final boolean isRunning(){
		return (phase == GATE) || (phase == RUN);
	}

	/** The view is laid out again: the camera goes straight to the followed racer. */
	public final void refresh(){
		// With no lanes the camera stays where it is.
		if (lanes.length > 0){
			cameraX = lanes[follow].posX;
			cameraY = lanes[follow].posY;
		}
	}

	@Override
	public final boolean process() throws IOException, InterruptedException{
		super.process();
		// Key 20 is the key that the drawPanel call at the end of paint presses for a tap.
		boolean tapped = RanchState.isKeyPressed(20);
		// timer counts frames since the last phase change. GATE waits until it passes 30, and
		// RESULT ignores taps until it passes 10.
		timer++;
		if (phase == CARD){
			if (tapped){
				phase = GATE;
				timer = 0;
			}
		}else if (phase == GATE){
			if (timer > 30){
				phase = RUN;
				// kind is 2 only while the racers run; the move to RESULT sets it back to 0.
				kind = 2;
			}
		}else if (phase == RUN){
			// Double speed runs two ticks a frame.
			int steps = (state.vars.values[11] == 1) ? 2 : 1;
			// The race's lists sit in the state only for the ticks. The finally block restores the
			// ranch's lists even if a tick throws.
			enter();
			try {
				// The loop also stops as soon as the race ends, so the second tick at double speed
				// does not run after RESULT is reached.
				for (int s = 0; (s < steps) && (phase == RUN); s++){
					// 2 while all run, 3 once the winner is in (game.Unit moves its racer in both).
					state.player.gameData = (lanes[order[0]].zone != -1) ? 3 : 2;
					// The player position mirrors the followed racer, cut down to whole numbers.
					state.player.position[0] = (int)lanes[follow].posX;
					state.player.position[1] = (int)lanes[follow].posY;
					// Every racer's preUpdate finishes before the first update of the tick.
					for (int i = 0; i < lanes.length; i++){
						lanes[i].preUpdate();
					}
					for (int i = 0; i < lanes.length; i++){
						lanes[i].update();
					}
					rank();
					// rank puts every unfinished racer behind every finished one, so a zone on the
					// last place means that all have finished.
					if (lanes[order[order.length - 1]].zone != -1){
						phase = RESULT;
						kind = 0;
						timer = 0;
					}
				}
			} finally {
				leave();
			}
		}else if (phase == RESULT){
			if (tapped && (timer > 10)){
				score();
				// The ranch is entered again; with var 18 set it opens in mode 6 and takes the result.
				loop.refresh(state.primaryScreen);
				// Returning false lets the scene manager take this screen off its stack.
				return false;
			}
		}
		return true;
	}

	/** Writes the result of the ranch's horses: records, prize, class, and the marks the ranch reads. */
	private void score(){
		// best takes the place of the first ranch row met in finishing order. It stays -1 when no
		// ranch horse ran, and var 18 then gets -1.
		int best = -1;
		for (int p = 0; p < order.length; p++){
			int[] row = card[order[p]];
			if (row[4] == -1){
				continue;
			}
			Racehorse h = horseOf(order[p]);
			// The ranch's best-placed horse is the one the ranch reports (var 18 its place, 0 = won).
			if (best == -1){
				best = p;
				state.vars.values[61] = row[1];
			}
			h.careerRaces++;
			h.lastPlace = p;
			// Places 0, 1 and 2 each add to their own jockey counter. Column 2 is -1 for rivals,
			// who have no jockey.
			if (row[2] != -1){
				Jockey jockey = state.jockeys[row[2]];
				if (p == 0){
					jockey.winCount++;
				}else if (p == 1){
					jockey.placeCount++;
				}else if (p == 2){
					jockey.showCount++;
				}
			}
			// Name, field size and the 1-based place are joined by tabs to fill the placeholders
			// <0> to <2>.
			state.addMessage(0, formatTextWith("<0>は<1>頭中<2>着でした", h.name + "\t" + order.length + "\t" + (p + 1)));
			if (p == 0){
				h.careerWins++;
				h.raceWins[race.index]++;
				// The prize is added to the horse's earnings and travels with the message as the
				// data {1, prize}.
				int prize = race.computeIncome();
				h.earnings += prize;
				// Paid when the message is shown on the ranch.
				state.addMessage(new int[]{1, prize}, 3, formatTextWith("賞金『<co=0000C8><0></co>』獲得", formatYen(prize)));
			}
			// The class: a debut race moves every runner on (a winner past the maidens), a win lifts
			// the horse above the race's grade.
			if (race.grade == 1){
				h.level = (p == 0) ? 3 : 2;
			}else if ((p == 0) && (race.grade > 1) && (h.level <= race.grade)){
				// Grade 3 with level 3 and a win gives min(4, last class index). A horse already
				// above the grade keeps its level.
				h.level = RanchState.min(race.grade + 1, RaceProgram.classNames.length - 1);
			}
		}
		// Var 61 is written only once, with the horse index of the best-placed ranch horse.
		state.vars.values[18] = best;
		state.vars.values[48] = 1;
	}

	@Override
	public final void paint(Graphics g){
		super.paint(g);
		int w = pointer.width();
		int h = pointer.height();
		Font font = g.getFont();
		g.setColor(Graphics.rgb(70, 150, 70));
		g.fillRect(0.0f, 0.0f, w, h);
		// CARD draws the card list. Every other phase draws the track view, and RESULT lays the
		// result box over it.
		if (phase == CARD){
			g.setColor(Graphics.rgb(20, 40, 20));
			g.fillRect(0.0f, 0.0f, w, h);
			g.setColor(Graphics.rgb(255, 255, 255));
			g.drawString(race.name + " " + race.getTemplate().name, 8.0f, 6.0f);
			int y = 26;
			for (int i = 0; i < card.length; i++){
				// Gate colours repeat every 8 gates, and ranch horses are named in yellow.
				g.setColor(colors[i % colors.length]);
				g.fillRect(8.0f, y + 2, 10.0f, 10.0f);
				g.setColor((card[i][4] != -1) ? Graphics.rgb(255, 230, 120) : Graphics.rgb(255, 255, 255));
				g.drawString((i + 1) + " " + horseOf(i).name, 24.0f, y);
				// Popularity is shown 1-based, right-aligned 8 pixels from the panel's edge.
				g.drawString((card[i][6] + 1) + "番人気", w - 8 - font.stringWidth((card[i][6] + 1) + "番人気"), y);
				y += 14;
			}
			g.setColor(Graphics.rgb(255, 255, 255));
			y = drawText(g, font, comment, y + 8, w);
			g.drawString("ﾀｯﾌﾟでｽﾀｰﾄ", 8.0f, y + 8);
		}else{
			// The camera eases towards the followed racer.
			cameraX += (lanes[follow].posX - cameraX) / 4.0f;
			cameraY += (lanes[follow].posY - cameraY) / 4.0f;
			// These offsets bring the camera point to the panel centre. Track points are drawn as
			// x and z, and racers as posX and posY, all shifted by the same offsets.
			int ox = (int)(w / 2 - cameraX);
			int oy = (int)(h / 2 - cameraY);
			g.setColor(Graphics.rgb(150, 110, 70));
			for (int i = 0; i < marks.size(); i++){
				int[] m = (int[])marks.elementAt(i);
				g.fillRect(m[0] + ox - 1, m[1] + oy - 1, 2.0f, 2.0f);
			}
			g.setColor(Graphics.rgb(255, 255, 255));
			for (int k = 0; k < layout.polygons.length; k++){
				int[][] pts = layout.polygons[k];
				for (int i = 0; i < pts.length; i++){
					int[] a = pts[i];
					// The modulo closes each polygon from its last point back to its first.
					int[] b = pts[(i + 1) % pts.length];
					g.drawLine(a[0] + ox, a[1] + oy, b[0] + ox, b[1] + oy);
				}
			}
			if (layout.endpoints != null){
				g.setColor(Graphics.rgb(220, 30, 30));
				g.drawLine((int)layout.endpoints[0].x + ox, (int)layout.endpoints[0].z + oy, (int)layout.endpoints[1].x + ox, (int)layout.endpoints[1].z + oy);
			}
			for (int i = 0; i < lanes.length; i++){
				int x = (int)lanes[i].posX + ox;
				int y = (int)lanes[i].posY + oy;
				g.setColor(Graphics.rgb(60, 40, 20));
				g.fillRect(x - 6, y - 4, 12.0f, 8.0f);
				g.setColor(colors[i % colors.length]);
				g.fillRect(x - 5, y - 3, 10.0f, 6.0f);
				if (card[i][4] != -1){
					g.setColor(Graphics.rgb(255, 230, 120));
					g.drawString(horseOf(i).name, x - font.stringWidth(horseOf(i).name) / 2, y - 20);
				}
			}
			g.setColor(Graphics.rgb(0, 0, 0));
			g.fillRect(0.0f, 0.0f, w, 20.0f);
			g.setColor(Graphics.rgb(255, 255, 255));
			g.drawString(race.name, 4.0f, 3.0f);
			// racePlace is 0-based, so the leader shows 1.
			String place = (lanes[follow].racePlace + 1) + "番手";
			if (phase == GATE){
				place = "ｽﾀｰﾄ";
			}
			g.drawString(place, w - 4 - font.stringWidth(place), 3.0f);
			if (phase == RESULT){
				g.setColor(Graphics.rgb(20, 40, 20));
				// The box is one 14-pixel row per racer tall, plus 34 pixels for the margins and
				// the prompt line.
				g.fillRect(8.0f, 28.0f, w - 16, order.length * 14 + 34);
				int y = 34;
				for (int i = 0; i < order.length; i++){
					g.setColor((card[order[i]][4] != -1) ? Graphics.rgb(255, 230, 120) : Graphics.rgb(255, 255, 255));
					g.drawString((i + 1) + "着 " + horseOf(order[i]).name, 16.0f, y);
					y += 14;
				}
				g.setColor(Graphics.rgb(255, 255, 255));
				g.drawString("ﾀｯﾌﾟで牧場へ", 16.0f, y + 4);
			}
		}
		// A tap anywhere presses the centre key.
		Renderer.drawPanel(g, 1, 0, 0, w, h, 20, DrawOption.defaults());
	}

	/** Draws the text broken into lines that fit the panel; returns the y below it. */
	private static int drawText(Graphics g, Font font, String text, int y, int w){
		// Text is split at newlines first, then each line is wrapped to the longest prefix within
		// w - 16, at least one character at a time, 14 pixels apart.
		String[] lines = kairo.android.text.Strings.split(text, "\n");
		for (int i = 0; i < lines.length; i++){
			String s = lines[i];
			while (s.length() > 0){
				int n = s.length();
				while ((n > 1) && (font.stringWidth(s.substring(0, n)) > w - 16)){
					n--;
				}
				g.drawString(s.substring(0, n), 8.0f, y);
				s = s.substring(n);
				y += 14;
			}
		}
		return y;
	}

	@Override
	public final String toString(){
		return "RaceScreen:" + phase + "," + timer;
	}
}
