/*
 * Runs one moving actor, which either walks the ranch map or, whenever world.session exists, runs
 * a track race. On the map, behaviour is a queue of int[] commands whose first element is an
 * opcode. decideAction, updateGoal, finishAction and the queue helpers append commands, and step
 * runs them through runCommands. In a race, route planning fills sensors with AvoidState markers
 * that updateActivity steers and brakes against; advance slides the unit along walls, and
 * updateRacer moves it and drops passed markers. preUpdate must run for every unit before any
 * update, since computeOffsets reads the others. Static scratch buffers are shared by all units.
 */
package game;

import app.battle.MapChip;
import app.battle.Item;
import app.battle.Jockey;
import app.battle.RaceProgram;
import app.battle.Racehorse;
import app.battle.RaceEvent;
import app.battle.Ability;
import app.game.BaseScreen;
import app.game.Choice;
import app.map.SearchNode;
import app.map.Tile;
import app.map.TileMap;
import app.state.GeometryUtils;
import app.state.RanchState;
import app.track.Cell;
import app.track.TrackLayout;
import app.track.TrackLayout.Curve;
import app.track.TrackLayout.Straight;
import data.GameData;
import debug.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kairo.android.anim.Easing;
import kairo.android.anim.Interpolator;
import kairo.android.engine.geom.Trig;
import kairo.android.engine.math.Vec2;
import kairo.android.geom.Geometry;
import kairo.android.graphics.math.Scalar;
import kairo.android.math.FMath;
import kairo.android.ui.Sprite;
import kairo.android.ui.UiManager;
import kairo.android.util.Bits;
import kairo.android.util.DataIO;
import kairo.android.util.DebugLog;
import kairo.android.util.Pool;
import kairo.base.debug.Debug;

public final class Unit {
	public static final String[] labels = {"----", "\u7af6\u5408", "\u8ffd\u4e0a", "\u8ffd\u4e0a",
			"\uff7d\uff80\uff90\uff85"};
	public static final float trackScale = (float)Math.sqrt(1125.D) / 2.23F;
	/**
	 * Two-float output buffer that updateRacer passes to Geometry.segmentsCrossAt; being static,
	 * every unit writes the same array.
	 */
	private static float[] scratch = new float[2];
	private static float[] hitResult = new float[2];
	/**
	 * Pool of Frame objects reused by searchRouteFull, one per corner step. It grows only when a
	 * search needs more steps than it holds, and a Frame returned from a search stays valid only
	 * until the next search by any unit.
	 */
	private static Pool eventQueue = new Pool();
	/**
	 * One flag per corner step of searchRouteFull, so a search chains at most six steps. A step's
	 * flag is set when isOccupying returns false for its frame, and only flagged frames are
	 * returned from the chain.
	 */
	private static boolean[] blocked = new boolean[6];
	/**
	 * Frame that buildSegment fills when its caller passes null, as selectRoute does through
	 * searchRouteInto; it is shared by all units.
	 */
	private static Frame sharedFrame = new Frame();
	/**
	 * Speed thresholds read by getCurveLevel: the level is the count of entries at or below the
	 * speed, and its seven values match the seven curveWeights.
	 */
	private static final float[] curveAngles = {0.F, 2.F, 4.F, 7.F, 10.F, 12.F, 14.F};
	/**
	 * Points of the last planned walk of a unitKind 1 unit, filled by opcode 1 only when
	 * Debug.enabled is set.
	 */
	public static Vector debugPoints = new Vector();
	private static int[] cellPosA = new int[2];
	/**
	 * Both names hold the RanchState singleton and are reassigned by every constructor, so world
	 * and game are the same object.
	 */
	private static RanchState world, game;
	private static UiManager uiState;
	/**
	 * Base times for levelUp, one per value of the jockey's distance; larger distances use the
	 * last entry.
	 */
	private static final int[] checkpointIds = new int[]{
		0x0e, 0x16, 0x1a, 0x1e, 0x22, 0x26, 0x2a, 0x2e, 0x32, 0x36, 0x3a, 0x3e, 0x42, 0x46, 0x4a, 0x4e, 0x52,
		0x56, 0x5a, 0x5e, 0x62, 0x66, 0x6a, 0x6e, 0x72, 0x76
	};

	/**
	 * Distance mark for the endpoints-line test in updateRacer and canUseSpecial: a crossing
	 * counts only when distance is more than 500 away from this value, unless it is 0.
	 */
	public float aimHeight;
	public float bodyWidth;
	public float bodyHeight;
	public float grip;
	public int blinkTimer;
	public int lastDirection;
	/**
	 * Reserve worn by hits (each 1000 idleTicks) before gutsLeft is touched. When it and gutsLeft
	 * are both 0, computeSpeed lowers pace and adjustValue quarters skill durations; at 0
	 * buildRenderData also draws an extra layer.
	 */
	public int staminaLeft;
	public int boostTicks;
	/**
	 * Boost level set from mode in step: 1 for modes 1 and 3, and 1 to 10 for mode 2. computeSpeed
	 * adds half of it to pace.
	 */
	public int bonus;
	/**
	 * Counts crossings of the track's endpoints line in updateRacer, capped at
	 * target.getTableValue(4), and also grows by one per pendingDamage hit; canUseSpecial needs
	 * hitCount + 1 to reach that table value.
	 */
	public int hitCount;
	/**
	 * Lifts the sprite: buildRenderData subtracts it from the drawn y. It is saved as a byte.
	 */
	public int boost;
	public int gearIndex;
	/**
	 * gutsLeft at race start (effective stat 6 times 3), used to size boostTicks.
	 */
	public int maxGuts;
	/**
	 * One byte per Jockey.typeIds entry for unitKind 3; tryPickFacility only considers objects
	 * whose type entry is 0 or less.
	 */
	public int[] levelStats;
	public boolean locked;
	public int[] effectiveStats;
	public int stock;
	/**
	 * Index into world.jockeys, or -1. isElite and isJumping read the jockey here; on the map,
	 * releaseTarget and opcode 20 look up the carried unit with it through world.findUnit.
	 */
	public int targetId;
	/**
	 * Displacement for this tick: step and updateRacer add it to the position and step then zeroes
	 * it, so it must be set again each tick.
	 */
	public float velX;
	public float velY;
	public float routeDistance;
	public int reserve;
	public boolean traceLog;
	public int effectSlot;
	public int effectDelay;
	/**
	 * Target lane as a percentage across the current straight, set by canAdvance; NaN means no
	 * lane change is under way. The lateral step in updateActivity moves endAngle toward it.
	 */
	public float driftAngle;
	/**
	 * Ticks the current lane change has lasted; advanceAlongPath abandons the change at 60.
	 */
	public int stuckTicks;
	/**
	 * While set in a race, updateActivity holds speed at 1 and step switches to action 4 after 60
	 * ticks.
	 */
	public boolean boosting;
	public int randomDelay;
	/**
	 * Lane position as a percentage across the straight, from calcHitInfo; a value below 0 or
	 * above 100 means the unit is past an edge.
	 */
	public float endAngle;
	public boolean dead;
	public int blockTicks;
	/**
	 * Accumulated wear in a race: updateRacer adds speed-based amounts and advance adds lost
	 * collision energy. step turns each full 1000 into one hit.
	 */
	public int idleTicks;
	public int stepCount;
	public int boostLevel;
	public int labelPosY;
	public float exitY;
	public float brakeForce;
	public float prevPosX;
	public int[] lanePath;
	/**
	 * Up to four draw layers of nine ints built by buildRenderData; frameCount says how many are
	 * valid. Slots used: [0] kind, [2] y times 100, [3] sprite set, [4] frame, [5] x, [6] y, [7]
	 * flag bits.
	 */
	public int[][] drawCommands;
	/**
	 * Skill rows {training, level, ...} waiting to fire. activateSkill moves one into activeSkills
	 * as {training, level, elapsed, 0} and logs it in usedSkills.
	 */
	public Vector pendingSkills;
	public Vector activeSkills;
	public Vector usedSkills;
	/**
	 * Pace stat recomputed by updateRacer every 41 ticks; computeSpeed adds 100 for elite jockeys
	 * and divides by 150.
	 */
	public int paceLevel;
	public int zoom;
	/**
	 * Index of the track element the route is planned for; prevIndex gives the element before it.
	 */
	public int routeElement;
	/**
	 * AvoidState markers queued by selectRoute in track order; updateRacer removes them from the
	 * front once passed.
	 */
	public Vector sensors;
	/**
	 * Current behaviour code, normally set through setAction. In this class 5 runs the course
	 * routine, 6 plays joy while housed, 7 waits until the world opens, 8 skips updateActivity and
	 * step's map movement, and 10 keeps retrying attachToSlot.
	 */
	public int action;
	public int attackTicks;
	public int goalType;
	public int goalId;
	public int goalParam;
	/**
	 * Laps completed, counted when startSegment wraps to 0; distance adds totalLength per lap.
	 */
	public int lapCount;
	public int drawScrollY;
	public int nudgeSide;
	public int attackTarget;
	/**
	 * FIFO of int[] commands with the opcode in element 0. runCommands runs the head, and
	 * queueCommand appends or inserts at insertIndex.
	 */
	public Vector commandQueue;
	public int stepCounter;
	public int sameDirTicks;
	public int lastLap;
	public int elapsedTicks;
	public int housingSlot;
	public int damage;
	public int drainCount;
	public float speed;
	public float distance;
	public float energy;
	public float lapDistance;
	public float lateralFactor;
	public float pushX;
	public int frameCount;
	public int moveTicks;
	public int skin;
	public int offsetY;
	public int lastGain;
	public int unitState;
	public int courseDistance;
	public int aiIndex;
	public boolean bonusVisit;
	/**
	 * Signed along-track distance from this unit to each unit of world.unitGroups[1], filled by
	 * computeOffsets; the index matches the position in that group.
	 */
	public float[] offsets;
	private int procId;
	/**
	 * 1 while runCommands is executing a command, otherwise -1.
	 */
	private int commandState;
	public int sign;
	public float[] boundsBuffer;
	public float prevPosY;
	public int targetUnitId;
	public app.map.MapObject course;
	public int courseLap;
	public app.map.MapObject targetFacility;
	public int drawX;
	/**
	 * Stage of the approach run by updateGoal: -1 nothing to approach, 0 set by attach, 1 walking
	 * to the object, 2 there and choosing a spot or queue slot.
	 */
	public int crowdTicks;
	public int opacity;
	/**
	 * Partner index, into world.jockeys for unitKind 1 and into world.horses for unitKind 0; -1
	 * when unpaired. It is dropped as soon as the partner's phase or state is no longer 2.
	 */
	public int pairedIndex;
	public app.map.MapObject homeFacility;
	/**
	 * {stat, change} pairs recorded when a course gauge fills; step drops the oldest every 54
	 * ticks.
	 */
	public Vector trail;
	public int smoothedY;
	public int bestLap;
	public int airTime;
	/**
	 * For unitKind 4, item ids still to be sent out by opcode 22, oldest first.
	 */
	public Vector items;
	/**
	 * Map object the unit is heading to or queuing at; cleared by clearTargets.
	 */
	public app.map.MapObject actionTarget;
	public int kind;
	public int assignedSlot;
	public int visitParam;
	/**
	 * queueLane and queuePosition pick the waiting tile from actionTarget.getTileRange. Position 0
	 * is the front of the line and -1 means the unit is not queuing.
	 */
	public int queueLane;
	public int queuePosition;
	public int unitId;
	private int attack;
	private int savedBaseFrame;
	private int slope;
	private int elapsedFrames;
	private int joyTicks;
	private float pushZ;
	private float turnRate;
	private float steerAngle;
	private int[] stepHistory;
	private float[] speedHistory;
	public int mode;
	public float posX;
	public float posY;
	public int lane;
	public float targetSpeed;
	public float weight;
	public double dirX;
	public double dirY;
	public int direction;
	public int savedDirection;
	public int force;
	public int animFrame;
	public int flags;
	public int attackId;
	public boolean moving;
	public int frameIndex;
	public int racePlace;
	public boolean visible;
	public boolean paused;
	public boolean selected;
	public int zone;
	private int historyCount = 0;
	public int[][] skillRows;
	private int[] routeCells;
	private float[] routeWeights;
	private float routeProgress;
	public Vector routeNodes;
	public float[] laneWeights;
	public float[] laneCosts;
	public float[] laneHeights;
	public Vec2[] laneBodies;
	private int[] cornerBuffer;
	private int[][] candidates;
	private int[][] cornerGrid;
	private int[] cellPos;

	/**
	 * Allocates the per-unit work buffers and sentinel values but skips setup, so initBuffers has
	 * not run yet; load calls it after reading.
	 */
	public Unit() {
		skillRows = new int[10][9];
		anchor = new Vec2();
		routeCells = null;
		routeWeights = null;
		routeProgress = 0.0F;
		routeNodes = new Vector();
		laneWeights = new float[3];
		laneCosts = new float[3];
		laneHeights = new float[3];
		laneBodies = new Vec2[] {
				new Vec2(), new Vec2(), new Vec2()};
		cornerBuffer = new int[2];
		candidates = new int[10][3];
		cornerGrid = new int[0][];
		cellPos = new int[2];
		commandQueue = new Vector();
		drawCommands = new int[4][9];
		// The static world and game references are refreshed from the singleton on every
		// construction.
		world = game = RanchState.getInstance();
		uiState = UiManager.getInstance();
		initDefaults();
	}

	/**
	 * Builds a ready unit of the given kind for record unitIndex through setup, which also assigns
	 * a uniqueId and calls initBuffers.
	 */
	public Unit(int unitType, int unitIndex) {
		skillRows = new int[10][9];
		anchor = new Vec2();
		routeCells = null;
		routeWeights = null;
		routeProgress = 0.0F;
		routeNodes = new Vector();
		laneWeights = new float[3];
		laneCosts = new float[3];
		laneHeights = new float[3];
		laneBodies = new Vec2[] {
				new Vec2(), new Vec2(), new Vec2()};
		cornerBuffer = new int[2];
		candidates = new int[10][3];
		cornerGrid = new int[0][];
		cellPos = new int[2];
		commandQueue = new Vector();
		drawCommands = new int[4][9];
		world = game = RanchState.getInstance();
		uiState = UiManager.getInstance();
		this.setup(unitType, unitIndex);
	}

	/**
	 * Sets the -1 "none" sentinels for every index field and clears all target fields; both
	 * construction paths run it.
	 */
	private void initDefaults() {
		this.procId = -1;
		this.goalId = -1;
		this.attackTarget = -1;
		this.commandState = -1;
		this.targetId = -1;
		this.zone = -1;
		this.frameIndex = -1;
		this.pairedIndex = -1;
		// Commands are appended (queueCommand inserts only at a position set for it).
		this.insertIndex = -1;
		this.travelDir = new Vec2();
		this.offsetY = 0;
		this.clearTargets();
	}

	/**
	 * Allocates the motion buffers and resets race and life state; setup and load call it.
	 */
	private void initBuffers() {
		// A history length of 1 turns off recordPosition's smoothing. Racing unitKind 1 units and
		// unitKind 4 units draw at their exact position, and others at the mean of their last four
		// positions.
		if (this.isInRace() && this.unitKind == 1) {
			this.historyBuffer = new float[1][2];
		} else if (this.unitKind == 4) {
			this.historyBuffer = new float[1][2];
		} else {
			this.historyBuffer = new float[4][2];
		}
		this.historyIndex = 0;
		this.historyCount = 0;
		// Seeds the history with the current position so the first smoothed value equals it.
		this.recordPosition();
		// Ten recent motion vectors for step's averaged heading in a race.
		this.rangeBuffer = new float[10][2];
		this.pathCount = 0;
		this.pathIndex = 0;
		this.racePlace = -1;
		this.routeElement = 0;
		this.sensors = new Vector();
		this.driftAngle = Float.NaN;
		this.stuckTicks = 0;
		this.visible = false;
		this.paused = false;
		this.savedDirection = this.direction;
		this.force = 0;
		this.dead = false;
		this.blockTicks = 0;
		this.idleTicks = 0;
		this.randomDelay = GeometryUtils.randomInt(20);
		this.boost = 0;
		this.boostTicks = 0;
		this.active = false;
		this.bonus = 0;
	}

	// Runs queued commands; returns false only when a stop command ends processing.
	private boolean runCommands() {
		// Each pass handles the head command. Cases that finish remove it and loop on to the next
		// command in the same tick. Cases that must wait return true, so the same command resumes
		// next tick.
		while (commandQueue.size() > 0) {
			commandState = 1;
			// Resetting joyTicks restarts the 20-tick playJoy cadence that updateActivity uses
			// once the queue is empty.
			this.joyTicks = 0;
			try {
				int[] cmd = this.peekCommand();

				switch (cmd[0]) {
				case 0: { // move toward a point
					// Opcode 0 is {0, x, y, step, [hundredths]}: step is the pixel distance per
					// tick. With a fifth element of 1 it is stored in hundredths, so 150 means
					// 1.5.
					float threshold = cmd[3];
					if (4 < cmd.length && cmd[4] == 1) {
						threshold = cmd[3] / 100.0F;
					}

					// steerToward sets this tick's velocity and returns false until the unit is
					// within half a pixel, so the command stays at the head until arrival.
					if (!this.steerToward(cmd[1], cmd[2], threshold)) {
						return true;
					}

					commandQueue.removeElementAt(0);
					break;
				}
				case 1: { // walk to a cell along a found path
					// Opcode 1 is {1, x, y, step, snap}: snap 1 or 0 is passed to findPath, and -1
					// derives it from facing 3 or 1.
					boolean snapToTile = cmd[4] == 1;
					if (cmd[4] == -1) {
						snapToTile = this.direction == 3 || this.direction == 1;
					}

					int startX = (int)this.posX;
					int startY = (int)this.posY;
					int destX = cmd[1];
					int destY = cmd[2];
					int moveSpeed = cmd[3];
					if (unitKind == 1 && Debug.enabled) {
						debugPoints.removeAllElements();
						debugPoints.addElement(new int[]{(int)this.posX, (int)this.posY});
					}

					// findPath gives a few intermediate corners or null. queueOrder appends, so
					// the moves follow whatever was already queued behind this command, and the
					// final move comes last.
					int[][] path = this.findPath(startX, startY, destX, destY, snapToTile);
					if (path != null) {
						for (int i = 0; i < path.length; ++i) {
							// queueOrder stores its three arguments as cmd[1..3], so these become
							// x, y and the step size of an opcode 0 move.
							this.queueOrder(path[i][0], path[i][1], moveSpeed);
							if (unitKind == 1 && Debug.enabled) {
								debugPoints.addElement(new int[]{path[i][0], path[i][1]});
							}
						}
					}

					this.queueOrder(destX, destY, moveSpeed);
					if (unitKind == 1 && Debug.enabled) {
						debugPoints.addElement(new int[]{destX, destY});
					}

					commandQueue.removeElementAt(0);
					break;
				}
				case 2:
					// Opcode 2 is {2, x, y, step, direction}: findRoute runs a tile search now and
					// queues the resulting moves.
					this.findRoute(cmd[1], cmd[2], cmd[3], cmd[4]);
					commandQueue.removeElementAt(0);
					break;
				case 3: { // move toward a point, easing the speed
					// Opcode 3 is {3, x, y, step, mode, ticks}; cmd[5] is a counter that this line
					// advances every tick.
					float threshold = cmd[3];
					int mode = cmd[4];
					int idx = cmd[5]++;
					// Mode 0 brakes near the goal: inside 80 pixels the step is interpolated from
					// cmd[3] toward 0.5 by how far inside the unit is. Other modes ramp the step
					// up from 0 over the first 40 ticks.
					if (mode == 0) {
						float factor = cmd[1] - this.posX;
						float dy = cmd[2] - this.posY;
						float dist = (float) Math.sqrt(factor * factor + dy * dy);
						if (dist < 80.F) {
							threshold = Easing.interpolate(threshold, 0.5F, 80.F, 80.F - dist, 0.F);
						}
					} else {
						threshold = Easing.interpolate(0.F, threshold, 40.F, idx, 0.F);
					}

					if (!this.steerToward(cmd[1], cmd[2], threshold)) {
						return true;
					}

					commandQueue.removeElementAt(0);
					break;
				}
				case 4: // set direction
					// Opcode 4 sets the facing index directly; unitKind 1 uses eight directions
					// and the others four.
					this.direction = cmd[1];
					commandQueue.removeElementAt(0);
					break;
				case 5: // set action
					// With cmd[2] equal to 1 the action goes through setAction, which also resets
					// animation and course state; otherwise only the field changes.
					if (cmd[2] == 1) {
						this.setAction(cmd[1]);
					} else {
						this.action = cmd[1];
					}

					if (commandQueue.size() > 0) {
						commandQueue.removeElementAt(0);
					}
					break;
				// Opcode 6 ends the unit: step returns false and update then marks it dead. The
				// command stays queued.
				case 6: // stop processing commands
					return false;

				// Opcode 7 is {7, ticks, hold}. The count is decremented before the test, so
				// queuePause(5) holds the queue for four ticks, and on the fifth tick the next
				// command runs at once. hold 1 keeps animFrame at 0.
				case 7: // wait
					if (cmd[2] == 1) {
						this.animFrame = 0;
					}

					--cmd[1];
					if (cmd[1] > 0) {
						return true;
					}

					commandQueue.removeElementAt(0);
					break;
				case 9: { // set goal
					// Opcode 9 stores a goal id, its kind and a parameter.
					int goal = cmd[1];
					int goalKind = cmd[2];
					int param = cmd[3];
					this.setGoal(goal, goalKind);
					this.goalParam = param;
					commandQueue.removeElementAt(0);
					break;
				}
				// Opcode 10 is {10, patience, countdown} and waits in line at actionTarget. The
				// unit walks to its queue tile. Each time countdown expires (every 5 to 24 ticks),
				// the front unit takes a free slot if there is one. Other units step forward when
				// the place ahead is empty, or else spend one unit of patience and leave when it
				// runs out; patience -1 waits forever.
				case 10: { // queue at a facility
					if (this.actionTarget != null && world.map.mapObjects.indexOf(this.actionTarget) != -1) {
						int[] moveTarget = this.actionTarget.getTileRange(this.queueLane, this.queuePosition);
						if (!this.steerToward((float)moveTarget[0], (float)moveTarget[1], 0.F)) {
							// While the unit is still walking, countdown is held at 0, so the
							// first check happens on the tick of arrival.
							cmd[2] = 0;
							return true;
						}

						if (--cmd[2] <= 0) {
							cmd[2] = GeometryUtils.randomInt(20) + 5;
							if (this.queuePosition == 0) {
								if (world.freeSlotCount(this.actionTarget) > 0) {
									int[] freeSlotIds = world.freeSlots(this.actionTarget);
									if (freeSlotIds != null && freeSlotIds.length > 0) {
										// Leaving the line: queuePosition -1 marks the unit as out
										// of it, and showMove queues the walk into the slot.
										this.queuePosition = -1;
										this.assignedSlot = freeSlotIds[0];
										this.showMove(this.actionTarget, this.assignedSlot, this.visitParam);
										this.clearTargets();
										commandQueue.removeElementAt(0);
										break;
									}

									// Free capacity was reported but no slot id came back, so the
									// unit gives up.
									this.leaveQueue();
									break;
								}
							} else if (world.occupantAt(this.actionTarget, this.queueLane, this.queuePosition - 1) == null) {
								--this.queuePosition;
							} else if (cmd[1] != -1 && --cmd[1] <= 0) {
								this.leaveQueue();
							}
						}

						if (moveTarget[2] != -1) {
							// moveTarget[2] is the facing for that tile, or -1 for none.
							this.direction = moveTarget[2];
						}

						this.animFrame = 0;
						return true;
					}

					this.leaveQueue();
					return true;
				}
				case 11: // update action
					// Opcode 11 is not removed here. finishAction calls leaveQueue, which clears
					// the whole queue, and may then queue new commands that this loop runs at
					// once.
					this.finishAction();
					break;
				case 12: // set phase
					this.getPerson().setPhase(cmd[1]);
					commandQueue.removeElementAt(0);
					break;
				case 13:
					// Puts this unit's id in vars.values[8] before raising event cmd[1] with the
					// stored text and the person's name.
					world.vars.values[8] = this.unitId;
					world.addEvent(
							cmd[1],
							world.vars.texts[0] + "\t" + this.getPerson().name,
							null);

					commandQueue.removeElementAt(0);
					break;
				case 14: // set flags
					this.flags = cmd[1];
					commandQueue.removeElementAt(0);
					break;
				case 15: // add flags
					this.flags = Bits.set(this.flags, cmd[1]);
					commandQueue.removeElementAt(0);
					break;
				case 16: // clear flags
					this.flags = Bits.clear(this.flags, cmd[1]);
					commandQueue.removeElementAt(0);
					break;
				case 17:
					// Opcode 17 does nothing and is dropped.
					commandQueue.removeElementAt(0);
					break;
				// Opcode 18 is {18, ticks, sharedWaits} and waits beside the partner. It ends when
				// the pair is broken. For unitKind 0, every tick on which the partner also has
				// opcode 18 at its head counts as a shared wait.
				case 18: { // wait for the paired unit
					++cmd[1];
					if (this.pairedIndex != -1) {
						if (this.unitKind == 1 && world.jockeys[this.pairedIndex].phase != 2) {
							this.pairedIndex = -1;
						} else if (this.unitKind == 0 && ((Racehorse)world.horses.elementAt(this.pairedIndex)).state != 2) {
							this.pairedIndex = -1;
						}
					}

					if (this.pairedIndex == -1) {
						commandQueue.removeElementAt(0);
						break;
					}

					if (this.unitKind == 0) {
						Unit above = world.findUnit((Racehorse)world.horses.elementAt(this.pairedIndex));
						if (above == null) {
							this.pairedIndex = -1;
							return true;
						}

						// nextOp is -1 when the partner's queue is empty.
						int nextOp = above.commandQueue.size() == 0 ? -1 : ((int[])above.commandQueue.firstElement())[0];
						if (nextOp == 18) {
							++cmd[2];
							if (cmd[2] == 5) {
								// After five shared waits the unit turns to direction 0.
								this.direction = 0;
							}

							// After 15 shared waits this unit takes over. The partner's queue is
							// replaced by a short wait (19) and a pause, and its targetId points
							// back here.
							if (cmd[2] >= 15) {
								above.targetId = this.unitId;
								above.clearCommands();
								above.queueCommand(new int[]{19, 0});
								above.queuePause(5);
								this.setAction(9);
								commandQueue.removeElementAt(0);
								break;
							}
						}
					}

					return true;
				}
				case 19: // wait
					// Opcode 19 counts cmd[1] up to 5, holding the queue for four ticks.
					++cmd[1];
					if (cmd[1] >= 5) {
						commandQueue.removeElementAt(0);
					} else {
						return true;
					}
					break;
				case 20: { // place the target unit beside this one
					// Opcode 20 waits one tick. On the second tick it puts the carried unit
					// (targetId) down beside this one and ends the carry.
					++cmd[1];
					if (cmd[1] >= 2) {
						Unit targetCell = world.findUnit(this.targetId);
						// Maps this unit's eight-way facing to 0 or 3 for the rider: facing / 2 %
						// 4 gives 0 to 3, then 1 becomes 0 and 2 becomes 3. Example: facing 4
						// gives 2, so apply is 3.
						int apply = this.direction / 2 % 4;
						if (apply == 1) {
							apply = 0;
						} else if (apply == 2) {
							apply = 3;
						}

						if (this.pairedIndex == this.targetId) {
							this.pairedIndex = -1;
							if (targetCell != null) {
								targetCell.pairedIndex = -1;
							}
						}

						this.targetId = -1;
						if (targetCell != null) {
							// The rider is placed at eight pixels times the x offset and four
							// times the y offset of the opposite direction ((apply + 2) % 4), then
							// pauses for 10.
							int[] offset = RanchState.DIRECTIONS[(apply + 2) % 4];
							targetCell.setAction(0);
							float newX = this.posX + offset[0] * 8;
							float newY = this.posY;
							targetCell.setPosition(newX, offset[1] * 4 + newY, apply);
							targetCell.queuePause(10);
						}

						commandQueue.removeElementAt(0);
					} else {
						return true;
					}
					break;
				}
				case 21: { // leave the facility
					// Opcode 21 leaves the object under the unit. Every other unit queuing there
					// has its countdown set to its position plus one, so the front unit rechecks
					// on the next tick; then the course is dropped.
					app.map.MapObject leftFacility = this.getStandingTile().getGroup();
					if (leftFacility != null) {
						for (int i = 0; i < world.units.size(); ++i) {
							Unit u = (Unit) world.units.elementAt(i);
							if (u != this && u.actionTarget == leftFacility) {
								int[] ucmd = u.peekCommand();
								if (ucmd != null && ucmd[0] == 10 && ucmd.length != 2) {
									ucmd[2] = u.queuePosition + 1;
								}
							}
						}
					}
					this.course = null;
					this.courseLap = 0;
					commandQueue.removeElementAt(0);
					break;
				}
				case 22: { // send out queued units
					// Opcode 22 is {22, countdown}: a unitKind 4 unit sends out its items, the
					// first at once and then one every 30 ticks. Each item becomes a new unitKind
					// 3 unit placed 12 right and 4 up. It walks to the front tile of the first
					// layer-3 object and then runs opcode 23.
					if (this.items.size() > 0 && --cmd[1] <= 0) {
						int cdId = (Integer)this.items.firstElement();
						Tile tile = ((app.map.MapObject)world.map.objectsByLayer[3].firstElement()).getFrontTile();
						Unit u = world.spawnUnit(3, cdId);
						u.flags |= 4;
						u.setPosition(this.posX + 2.0F + 10.0F, this.posY + 1.0F - 5.0F, 0);
						int[] labelPosition = tile.getLabelPosition();
						u.queueMove(labelPosition[0] + 2, labelPosition[1] + 1);
						u.queueArrival();
						this.items.removeElementAt(0);
						cmd[1] = 30;
					}

					if (this.items.size() == 0) {
						commandQueue.removeElementAt(0);
					} else {
						return true;
					}
					break;
				}
				case 23: {
					Tile tile = this.getStandingTile();
					// Opcode 23: on a type-70 tile whose level is not 1, the arrival is handled,
					// the queue cleared and a new goal sought. Anywhere else the unit takes
					// enterIdleState.
					if (tile != null && tile.getUnitTypeId() == 70 && tile.getLevel() != 1) {
						Jockey horse = this.getPerson();
						// Only a person in phase 0 fires the arrival. It gets a cooldown of 600
						// and a choice 75 is queued. Event 155 is shown once, naming the person's
						// card and supported horse when it has one.
						if (horse.phase == 0) {
							horse.sendEvent();
							horse.cooldown = 600;
							Choice c = new Choice(75);
							c.target = horse;
							RanchState.queueChoice(c);
							if (!world.hasFlag(155)) {
								String var = "";
								if (horse.supportIndex != -1) {
									var = world.cardSets[horse.cardGroup].cards[horse.cardSlot] + "\t"
											+ ((Racehorse)world.horses.elementAt(horse.supportIndex)).name;
								}

								world.showEvent(155, var);
							}
						}

						// vars.values[76] is incremented for each handled arrival; clearCommands
						// also drops this command.
						++world.vars.values[76];
						this.clearCommands();
						this.stopMoving();
						this.updateGoal();
						break;
					}

					this.enterIdleState();
					return true;
				}
				case 24: { // use the facility
					// Opcode 24 is {24, ticks, -1, extra}. Tick 20 tries a reaction and, for a
					// bonus visit, adds 20 to extra. Medals are paid at tick 26 + extra and the
					// command ends at 50 + extra. Example without a bonus: reaction at 20, medals
					// at 26, done at 50.
					++cmd[1];
					if (cmd[1] == 20) {
						this.tryTrigger(this.course);
						if (this.bonusVisit) {
							cmd[3] = 20;
						}
					}
					if (cmd[1] == 26 + cmd[3]) {
						Tile tile = this.getStandingTile();
						// The group's computePrice sets the fee; 500 applies when no group is
						// under the unit, and a bonus visit doubles it.
						int visitPrice = 500;
						if (tile != null && tile.getGroup() != null) {
							visitPrice = tile.getGroup().computePrice();
						}
						if (this.bonusVisit) {
							visitPrice *= 2;
						}
						this.gainMedals(visitPrice);
					}
					if (cmd[1] >= 50 + cmd[3]) {
						commandQueue.removeElementAt(0);
					} else {
						return true;
					}
					break;
				}
				case 25: {
					// Opcode 25 is {25, ticks, pose} and plays a timed pose sequence;
					// buildRenderData draws pose cmd[2] from sprite set 10 while it is not -1.
					// Poses change at ticks 20, 25 and 40, then alternate 3 and 4 from 45 to 95.
					// They stop at 105, and the command ends at 125.
					++cmd[1];
					int trigger = cmd[1];
					if (trigger == 20) {
						cmd[2] = 1;
					}
					if (trigger == 25) {
						cmd[2] = 2;
					}
					if (trigger == 40) {
						cmd[2] = 1;
					}
					if (trigger == 45) {
						cmd[2] = 3;
					}
					if (trigger == 55) {
						cmd[2] = 4;
					}
					if (trigger == 65) {
						cmd[2] = 3;
					}
					if (trigger == 75) {
						cmd[2] = 4;
					}
					if (trigger == 85) {
						cmd[2] = 3;
					}
					if (trigger == 95) {
						cmd[2] = 4;
					}
					if (trigger == 105) {
						cmd[2] = -1;
					}
					if (trigger >= 125) {
						commandQueue.removeElementAt(0);
					} else {
						return true;
					}
					break;
				}
				default:
					commandQueue.removeElementAt(0);
					break;
				}
			} finally {
				// Runs on every exit from a case, including the early returns, so commandState is
				// -1 whenever no command is executing.
				this.commandState = -1;
			}
		}

		return true;
	}

	private void queuePairWait() {
		// Opcode 18 with its tick and shared-wait counters at 0.
		this.queueCommand(new int[] {0x12, 0, 0});
	}

	private void queueFacilityUse() {
		// Opcode 24 with its tick counter and extra time at 0.
		this.queueCommand(new int[] {0x18, 0, -1, 0});
	}

	private boolean planMove() {
		TrackLayout track = world.track;

		if (track.elements[this.prevIndex()].getType() != 1) {
			return false;
		}

		TrackLayout.Curve geom = ((TrackLayout.Curve)track.elements[this.prevIndex()]);
		float curveAngle = this.calcHitInfo(this.prevIndex(), this.posX, this.posY)[1];
		float tx = (float)this.dirX;
		float ty = (float)this.dirY;

		TrackLayout.Straight nearStraight = this.findSegment(this.prevIndex(), this.posX, this.posY);
		if (nearStraight.index + 1 == geom.index) {
			int side = Geometry.side(
					this.posX, this.posY, this.posX + nearStraight.normal.x, this.posY + nearStraight.normal.z,
					this.posX + tx, this.posY + ty);
			if (geom.isForward() ? side == 1 : side == -1) {
				tx = nearStraight.normal.x;
				ty = nearStraight.normal.z;
			}
		}

		Frame routeSearch = this.searchRouteFull((nearStraight.index - 1 + track.elements.length) % track.elements.length, this.posX, this.posY, this.posX, this.posY, tx, ty, Float.NaN, RanchState.max(curveAngle - 5.F, 0.F), curveAngle);
		if (this.traceLog) {
			DebugLog.print("mov=" + routeSearch.done + ":" + (int)this.posX + "," + (int)this.posY + " " + (int)(this.posX + this.dirX * 50.D) + "," + (int)(this.posY + this.dirY * 50.D));
			DebugLog.print("tri=" + (int)routeSearch.matrix[0][0] + "," + (int)routeSearch.matrix[0][1] + " " + (int)routeSearch.matrix[1][0] + "," + (int)routeSearch.matrix[1][1] + " " + (int)routeSearch.matrix[2][0] + "," + (int)routeSearch.matrix[2][1]);
			DebugLog.print("rad=" + (int)routeSearch.startVel[2]);
			DebugLog.print("enter=" + (int)routeSearch.startPos[0] + "," + (int)routeSearch.startPos[1]);
		}

		if (routeSearch.done) {
			this.sensors.removeAllElements();
			AvoidState headingSensor = new AvoidState();
			this.sensors.addElement(headingSensor);
			headingSensor.start = new float[]{this.posX, this.posY};
			headingSensor.direction = new float[]{tx, ty};
			headingSensor.flags = 1 << 2;
		} else {
			this.sensors.removeAllElements();
			System.arraycopy(routeSearch.startVel, 0, this.laneHeights, 0, routeSearch.startVel.length);
			System.arraycopy(routeSearch.endVel, 0, this.laneWeights, 0, routeSearch.endVel.length);
			System.arraycopy(routeSearch.accel, 0, this.laneCosts, 0, routeSearch.accel.length);

			this.laneBodies[0].set(routeSearch.matrix[0][0], 0.F, routeSearch.matrix[0][1]);
			this.laneBodies[1].set(routeSearch.matrix[1][0], 0.F, routeSearch.matrix[1][1]);
			this.laneBodies[2].set(routeSearch.matrix[2][0], 0.F, routeSearch.matrix[2][1]);

			float entryDist = Geometry.signedDistance(
					routeSearch.startPos[0], routeSearch.startPos[1],
					routeSearch.matrix[1][0], routeSearch.matrix[1][1], this.posX, this.posY);
			if (entryDist < -1.F) {
				AvoidState curveSensor = new AvoidState();
				this.sensors.addElement(curveSensor);
				curveSensor.start = GeometryUtils.copy(routeSearch.startPos);
				curveSensor.direction = new float[]{tx, ty};
				curveSensor.radius = this.angleScore(routeSearch.startVel[2], this.computeTurnRate());
				curveSensor.flags = 1 | 1 << 1;
			}

			AvoidState curveSensor = new AvoidState();
			this.sensors.addElement(curveSensor);
			curveSensor.start = GeometryUtils.copy(routeSearch.endPos);
			curveSensor.direction = new float[] {routeSearch.endNode.normal.x, routeSearch.endNode.normal.z};
			curveSensor.flags = 1 | 1 << 1 | 1 << 2 | 1 << 3;
			curveSensor.radius = this.angleScore(routeSearch.startVel[2], this.computeTurnRate());
			curveSensor.priority = (routeSearch.endNode.index - routeSearch.startEdge.index - 1 + track.elements.length) % track.elements.length;
			curveSensor.minDist = routeSearch.startVel[2];
			curveSensor.points = new float[] {routeSearch.startVel[0], routeSearch.startVel[1]};
			curveSensor.count = geom.angleDelta >= 0 ? 1 : -1;
			this.applyAvoidance(curveSensor, tx, ty);
		}

		return true;
	}

	/**
	 * A marker on the planned racing line; updateRacer removes it once the unit reaches the line
	 * through start across direction. Its role comes from hasFlag. 1 steers toward start or along
	 * a circle. 2 caps speed at radius. 4 is the lane target and runs selectRoute, priority
	 * elements on, when passed. 8 means circle following. 16 turns to heading brakeCost. 64 asks
	 * for lane alpha. 128 brakes toward radius ahead of start.
	 */
	public static final class AvoidState {
		public float[] start = new float[2];
		public float[] direction = new float[2];
		/**
		 * Speed limit at this marker, from angleScore; it is compared with speed, not used as a
		 * distance.
		 */
		public float radius;
		public int flags;
		/**
		 * Radius of the arc that circle following (flag 8) keeps; the guide ends once the unit
		 * drifts 4 or more from it.
		 */
		public float minDist;
		/**
		 * Arc centre {x, y} for flag 8.
		 */
		public float[] points;
		/**
		 * Turn sense for flag 8, 1 or -1 from the curve's angleDelta; it sets which way the unit
		 * moves round the centre.
		 */
		public int count;
		/**
		 * Heading in degrees that a flag 16 marker turns to; the marker counts as passed once the
		 * heading is within 1 degree.
		 */
		public float brakeCost;
		/**
		 * Countdown of ticks; when updateActivity brings a positive value to 0, the guide is
		 * ended.
		 */
		public int index;
		/**
		 * Lane percentage requested by a flag 64 guide.
		 */
		public float alpha;
		/**
		 * How many track elements past routeElement + 1 selectRoute jumps when this marker is
		 * passed.
		 */
		public int priority;

		public final boolean hasFlag(int flag) {
			return Bits.isSet(flags, flag);
		}
	}

	private void setGoal(int goal, int kind) {
		this.goalId = goal;
		this.goalType = kind;
	}

	/**
	 * Pays the medals and floats the amount six pixels above the label position that
	 * buildRenderData last computed.
	 */
	private void gainMedals(int amount) {
		world.addMedals(amount);
		world.showNumber(this.labelX, this.labelPosY - 6, amount);
	}

	private void stopMoving() {
		this.velX = 0.F;
		this.velY = 0.F;
	}

    private static int[] indexBuffer = new int[10];

    public float accel;

    public float velocity;

    public int carState;

    public int gutsLeft;

    public int cooldown;

    public boolean enabled;

    public int visitCount;

    /**
     * Facing in degrees from 0 up to 360, kept 45 degrees behind the math angle of the motion.
     * updateActivity turns it toward the goal and derives dirX and dirY from heading + 45.
     */
    public float heading;

    public int bonusTicks;

    /**
     * Index into track.routeSegments that advanceAlongPath moves forward as the unit passes each
     * segment's boundary.
     */
    public int startSegment;

    /**
     * Unit vector of the track's running direction at the unit's position, set by
     * advanceAlongPath.
     */
    public Vec2 travelDir;

    /**
     * Length in ticks of the current effect, set by setTarget.
     */
    public int bumpCount;

    public int groupIndex;

    /**
     * Distance left across the straight to its outer edge, from calcHitInfo; canAdvance and the
     * boost checks compare it between units.
     */
    public float lateralOffset;

    /**
     * Distance along the lap before entryDistance is subtracted.
     */
    public float trackDistance;

    public float prevDistance;

    /**
     * Index into world.map.portals, read by enterIdleState.
     */
    public int spawnIndex;

    public app.map.MapObject housing;

    /**
     * Map object that decideAction sends the unit back to; it is saved by index.
     */
    public app.map.MapObject baseFrame;

    public int spotIndex;

    public int spotOption;

    /**
     * Patience passed to opcode 10 when queuing at actionTarget; -1 waits forever.
     */
    public int stayTime;

    public int slotGroup;

    public int slotIndex;

    public int recordId;

    /**
     * Tick count behind the periodic checks in updateTimers and the foal wandering in
     * decideAction.
     */
    private int tickCounter;

    /**
     * Selects behaviour throughout. 1 carries a Racehorse in cell, has no person and runs the race
     * physics. 0 pairs through world.horses. 3 uses levelStats and visits facilities. 4 holds
     * items to send out.
     */
    public int unitKind;

    public double elapsedTime;

    public int gear;

    /**
     * Enables terrain aptitude in computeTurnRate and wear from speed and collisions; isActive
     * also needs a unitKind of 0, 1 or 3.
     */
    public boolean active;

    public int status;

    /** A value of the horse the unit was spawned for (its effective stat 2). */
    public int anchorX;

    /**
     * Recomputes the unit's place on the track from its position: the route segment it is in,
     * lapDistance and distance, travelDir, lateralOffset and endAngle, and whether a pending lane
     * change has finished. It does nothing outside a race.
     */
    private void advanceAlongPath()
    {
        if (this.isInRace())
        {
            float prevEndAngle = this.endAngle;
            TrackLayout.RouteSegment routeSegment;
            // Steps startSegment forward while the unit's side of the segment's boundary line
            // equals the stored side; a wrap to index 0 counts a lap.
            while (true)
            {
                routeSegment = Unit.world.track.routeSegments[this.startSegment];
                if (Geometry.sideOf(this.posX, this.posY,
                        routeSegment.point.x, routeSegment.point.z, routeSegment.offset.x, routeSegment.offset.z) != routeSegment.side)
                {
                    break;
                }
                this.startSegment = (this.startSegment + 1) % Unit.world.track.routeSegments.length;
                if (this.startSegment == 0)
                {
                    this.lapCount++;
                }
            }
            float[] hitInfo = this.calcHitInfo(this.prevIndex(), this.posX, this.posY);
            this.lateralOffset = hitInfo[0];
            this.endAngle = hitInfo[1];
            TrackLayout.RouteSegment prevSeg = Unit.world.track.routeSegments[((this.startSegment - 1) + Unit.world.track.routeSegments.length) % Unit.world.track.routeSegments.length];
            routeSegment = Unit.world.track.routeSegments[this.startSegment];
            this.lapDistance = routeSegment.startDistance;
            // On an arc segment, the distance into it is its length times the swept angle over the
            // total arc. Example: an arc of 90 degrees with 45 swept and length 100 gives 50.
            if (routeSegment.hasStart())
            {
                float dx = this.posX - routeSegment.start.x;
                float dz = this.posY - routeSegment.start.z;
                float len = (float)Math.sqrt(dx * dx + dz * dz);
                float dirX = dx / len;
                float dirZ = dz / len;
                float arcAngle;
                if (routeSegment.arcAngle >= 0.0F)
                {
                    arcAngle = Geometry.angleBetween(routeSegment.prevTangent.x, routeSegment.prevTangent.z, dirX, dirZ);
                }
                else
                {
                    arcAngle = Geometry.angleBetween(routeSegment.nextTangent.x, routeSegment.nextTangent.z, dirX, dirZ);
                }
                // A unit exactly at the arc's start point gives len 0 and NaN components, which is
                // treated as 0 degrees swept.
                if (Float.isNaN(arcAngle))
                {
                    arcAngle = 0.0F;
                }
                float totalAngle = Math.abs(routeSegment.arcAngle) % 360.0F;
                this.lapDistance += RanchState.clamp(routeSegment.length * arcAngle / totalAngle, 0.0F, routeSegment.length);
                float percent = RanchState.clamp(arcAngle * 100.0F / totalAngle, 0.0F, 100.0F);
                Vec2 vec2 = this.travelDir;
                // The blend weights sum to 100 rather than 1; normalize removes that scale,
                // leaving a direction partway from entryDir to exitDir.
                float blendX = routeSegment.entryDir.x * (100.0F - percent) + routeSegment.exitDir.x * percent;
                float blendZ = routeSegment.entryDir.z * (100.0F - percent);
                vec2.set(blendX, 0.0F, percent * routeSegment.exitDir.z + blendZ);
                this.travelDir.normalize();
            }
            else
            {
                // On a straight segment, the distance is where the line through the unit along the
                // tangent meets the line between the two segment points, projected on the
                // direction and clamped to the segment length.
                Vec2 vec2 = Geometry.intersect(prevSeg.point.x, prevSeg.point.z, routeSegment.point.x, routeSegment.point.z,
                        this.posX, this.posY, this.posX + routeSegment.tangent.x, this.posY + routeSegment.tangent.z);
                float projected = Geometry.projectDistance(prevSeg.point.x, prevSeg.point.z,
                        prevSeg.point.x + routeSegment.direction.x, prevSeg.point.z + routeSegment.direction.z,
                        vec2.x, vec2.z);
                float base = this.lapDistance;
                this.lapDistance = RanchState.clamp(projected, 0.0F, routeSegment.length) + base;
                // Forward segments run against their stored direction.
                if (!routeSegment.forward)
                {
                    this.travelDir.setFrom(routeSegment.direction);
                }
                else
                {
                    this.travelDir.set(-routeSegment.direction.x, 0.0F, -routeSegment.direction.z);
                }
            }
            this.trackDistance = this.lapDistance;
            // computeOffsets reads the route segment and the distance along it under these names.
            this.routeSegmentIndex = this.startSegment;
            this.routeDistance = this.trackDistance;
            // trackDistance keeps the unadjusted value, while lapDistance is made relative to the
            // track's entryDistance.
            this.lapDistance -= Unit.world.track.entryDistance;
            // distance is the total covered over all laps: lapCount times totalLength plus the lap
            // distance.
            this.prevDistance = this.distance;
            this.distance = Unit.world.track.totalLength * this.lapCount + this.lapDistance;
            // A pending lane change ends when the target lane lies between the previous and the
            // new endAngle (with 4 points of slack), or after 60 ticks; stuckTicks restarts at 0
            // either way.
            if (!Float.isNaN(this.driftAngle))
            {
                if (prevEndAngle <= this.driftAngle && this.driftAngle <= this.endAngle + 4.0F)
                {
                    this.driftAngle = Float.NaN;
                }
                else if (this.driftAngle <= prevEndAngle && this.endAngle - 4.0F <= this.driftAngle)
                {
                    this.driftAngle = Float.NaN;
                }
                if (!Float.isNaN(this.driftAngle) && ++this.stuckTicks >= 60)
                {
                    this.driftAngle = Float.NaN;
                }
                if (Float.isNaN(this.driftAngle))
                {
                    this.stuckTicks = 0;
                }
            }
        }
    }

    /**
     * Target top speed for this tick: race progress shaped by the horse's running style, scaled by
     * pace level and terrain aptitude, plus any bonus and active skill boosts.
     */
    private float computeSpeed()
    {
        float terrainRate = computeTurnRate();
        int level = this.paceLevel;
        if (this.isElite())
            level += 100;
        // Example: paceLevel 50 on an elite target becomes 150, so levelFactor is 3.
        float levelFactor = 2.0F + level / 150.0F;
        TrackLayout trackLayout = world.track;
        // Percent of the race covered; distance includes completed laps.
        float progress = this.distance * 100.0F / trackLayout.loopLength;
        // Style 0 starts at 120 and tapers toward 80 over 60 percent of the race. Style 3 starts
        // at 80 and rises toward 120 from 40 percent. Styles 1 and 2 use GeometryUtils.curve,
        // style 2 shifted 40 points later. Any other style stays at 100.
        switch (this.cell.style)
        {
        case 0:
            progress = Interpolator.interpolate(120.0F, 80.0F, 60.0F, progress, 0.0F);
            break;
        case 1:
            progress = GeometryUtils.curve(progress);
            break;
        case 2:
            progress = GeometryUtils.curve(progress - 40.0F);
            break;
        case 3:
            progress = Interpolator.interpolate(80.0F, 120.0F, 60.0F, progress - 40.0F, 0.0F);
            break;
        default:
            progress = 100.0F;
        }
        // Example: progress 100 and levelFactor 3 give a pace of 3.
        float pace = progress * levelFactor / 100.0F;
        if (this.bonus > 0)
            pace += this.bonus * 0.5F;
        // With no staminaLeft and no gutsLeft left, pace is interpolated toward 70 percent using carState
        // over a range of 60.
        if (this.staminaLeft <= 0 && this.gutsLeft <= 0)
        {
            pace = Interpolator.interpolate(pace, 0.7F * pace, 60.0F, this.carState, 0.0F);
        }
        // Terrain aptitude 100 leaves pace unchanged: a pace of 3 gives 4 + 3 = 7.
        float result = 4.0F + (pace * terrainRate) / 100.0F;
        // Skill 17 adds 1 + value / 2.5 (value 5 gives 3), faded to 0 over the last 5 ticks before
        // its limit. effect[2] is its elapsed tick count, advanced in updateActivity.
        int[] effect = this.findActiveSkill(17);
        int value;
        int limit;
        float extra;
        if (effect != null)
        {
            Ability training = world.trainings[effect[0]];
            value = training.valueFor(17, effect[1]);
            limit = this.adjustValue(training, effect[1]);
            extra = 1.0F + value / 2.5F;
            if (effect[2] >= limit - 5)
            {
                extra = Interpolator.interpolate(extra, 0.0F, 5.0F, effect[2] - (limit - 5), 0.0F);
            }
            result += extra;
        }
        // Skill 16 adds 0.1 + value / 6, faded the same way.
        effect = this.findActiveSkill(16);
        if (effect != null)
        {
            Ability training = world.trainings[effect[0]];
            value = training.valueFor(16, effect[1]);
            limit = this.adjustValue(training, effect[1]);
            extra = 0.1F + value / 6.0F;
            if (effect[2] >= limit - 5)
            {
                extra = Interpolator.interpolate(extra, 0.0F, 5.0F, effect[2] - (limit - 5), 0.0F);
            }
            result += extra;
        }
        return result;
    }

    /**
     * Maps acceleration stat 4 (plus 100 for an elite jockey) to a rate: stat / 50 + 0.5, scaled
     * by RanchState.scaleFactor(100, 1) / 100, plus 0.1. Example: stat 50 gives 1.5 before
     * scaling.
     */
    private float getAccelRate()
    {
        int stat = this.effectiveStats[4];
        return ((this.isElite() ? stat + 100 : stat) / 5.0F / 10.0F + 0.5F) * RanchState.scaleFactor(100.0F, 1.0F) / 100.0F + 0.1F;
    }

    /**
     * Terrain aptitude in percent at the unit's position. It is 100 unless an active unit with a
     * horse stands inside a track cell zone that has an effect; then the horse's surfaceAptitude
     * for that effect and level applies, and the first matching cell wins.
     */
    private float computeTurnRate()
    {
        float rate;
        if (this.cell != null && this.active)
        {
            Cell[] cells = Unit.world.track.getCellsAt(this.posX, this.posY);
            if (cells != null)
            {
                for (int i = 0; i < cells.length; i++)
                {
                    Cell zone = cells[i];
                    MapChip area = zone.getChip();
                    if (area.effectId != -1 && this.isInsideZone(zone, this.posX, this.posY))
                    {
                        return this.cell.surfaceAptitude(area.effectId, area.effectLevel);
                    }
                }
                return 100.0F;
            }
            rate = 100.0F;
        }
        else
        {
            rate = 100.0F;
        }
        return rate;
    }

    private int getCurveLevel()
    {
        int i;
        // stops at the first threshold above the current speed
        for (i = 0; i < curveAngles.length && !(this.speed < curveAngles[i]); i++)
        {
        }
        // Example: speed 5 passes thresholds 0, 2 and 4 and stops at 7, so i is 3 and
        // curveWeights[2] = 0.5 applies.
        return RanchState.clampIndex(i, 1, curveAngles.length);
    }

    /**
     * True when the assigned jockey has grade 5; elites gain 100 on their pace and acceleration
     * stats.
     */
    private boolean isElite()
    {
        return this.targetId != -1 && Unit.world.jockeys[this.targetId].grade == 5;
    }

    /**
     * Advances the approach to actionTarget by crowdTicks stage and returns false while it has
     * queued commands to walk. Stage 0 leaves the current course or routes to the target; stage 2
     * picks a spot or a queue slot.
     */
    private boolean updateGoal()
    {
        boolean flag = true;
        if (this.crowdTicks != -1)
        {
            if (this.crowdTicks == 0)
            {
                // Already on the target course, so no walk is needed.
                if (this.course != null && this.course == this.actionTarget)
                {
                    this.crowdTicks = 2;
                    this.slotIndex = -1;
                }
                else
                {
                    if (this.course != null)
                    {
                        // updateTarget queues the exit from the current course; those commands
                        // must finish first.
                        this.updateTarget();
                        if (this.commandQueue.size() > 0)
                        {
                            return false;
                        }
                    }
                    this.crowdTicks = 1;
                    // Routes to the target's entrance point for spotIndex only when the unit is
                    // not yet standing on the target's tiles.
                    if (!this.isOccupying(this.actionTarget))
                    {
                        int[] cellCoord = this.actionTarget.getBounds(this.spotIndex);
                        this.buildCommand(cellCoord[0], cellCoord[1]);
                    }
                    // No route queued means the unit is already there; findSlot tells whether it
                    // must queue (a slot index) or not (-1).
                    if (this.commandQueue.size() == 0)
                    {
                        this.crowdTicks = 2;
                        this.slotIndex = Unit.world.findSlot(this.actionTarget, this.slotGroup);
                    }
                }
                if (this.commandQueue.size() > 0)
                {
                    return false;
                }
            }
            if (this.crowdTicks == 2)
            {
                // With neither a slot nor a spot, the unit takes the first free spot; with no free
                // spot, it queues at slot 0.
                if (this.slotIndex == -1 && this.spotIndex == -1)
                {
                    int[] freeSpots = Unit.world.findFreeSpots(this.actionTarget);
                    if (freeSpots.length > 0)
                    {
                        this.spotIndex = freeSpots[0];
                    }
                    else
                    {
                        this.slotIndex = 0;
                    }
                }
                if (this.slotIndex == -1)
                {
                    // A spot is free: showMove walks in and the target is released.
                    this.showMove(this.actionTarget, this.spotIndex, this.spotOption);
                    this.clearTargets();
                }
                else
                {
                    int[] cellCoord2 = this.actionTarget.getTileRange(this.slotGroup, this.slotIndex);
                    float dx = this.posX - cellCoord2[0];
                    float dy = this.posY - cellCoord2[1];
                    float distSq = dx * dx
                            + dy * dy;
                    if (distSq > 1.0F)
                    {
                        this.buildCommand(cellCoord2[0], cellCoord2[1]);
                    }
                    this.queueCommand(new int[] { 10 , this.stayTime, 0 });
                }
                if (this.commandQueue.size() > 0)
                {
                    flag = false;
                }
            }
        }
        return flag;
    }

    private void decideAction() {
        if (unitKind == 1) {
            if (!Unit.world.map.isInViewport(getStandingTile())) {
                if (action == 0) {
                    finishAction();
                }
                return;
            }
            if (housing == null && action == 0)
                setAction(10);
            if (action == 10) {
                releaseTarget();
                updateTimers();
                return;
            }
            if (cell.isFoal) {
                if (Unit.world.isRunning() && Unit.world.getHour() < 17) {
                    tickCounter++;
                    if (action == 6 || action == 7) {
                        tickCounter = 0;
                        setAction(0);
                    }
                    if (tickCounter % 4 == 1 && !tryMoveToSafeCell())
                        tickCounter = 0;
                } else if (action == 6) {
                    setAction(7);
                } else if (action != 7) {
                    finishAction();
                }
                return;
            }
            if (Unit.world.isRunning()) {
                // Clear a stale pairing or a demolished base before either is acted on below.
                if (pairedIndex != -1 && Unit.world.jockeys[pairedIndex].phase != 2)
                    pairedIndex = -1;
                if (baseFrame != null && Unit.world.map.buildings
                        .indexOf(baseFrame) == -1)
                    baseFrame = null;
                if (pairedIndex != -1 && targetId != pairedIndex) {
                    setAction(0);
                    queueWaypoint(computeAnchor());
                    queueFacing(6);
                    queuePairWait();
                    return;
                }
                if (baseFrame != null) {
                    if (targetId != -1 && !Unit.world.hasShownEvent(148))
                        try {
                            Unit.world.setFlag(148, Unit.world.jockeys[targetId].name + "\t" + cell.name);
                        } catch (Exception exception) {}
                    attach(baseFrame, -1, -1);
                    return;
                }
                if (action == 6 || action == 7)
                    return;
            } else {
                if (action == 6) {
                    setAction(7);
                    return;
                }
                if (action == 7)
                    return;
            }
            finishAction();
            return;
        }
        if (unitKind == 0) {
            Unit.world.getHour();
            if (!Unit.world.map.isInViewport(getStandingTile())) {
                if (action == 0)
                    finishAction();
                return;
            }
            if (housing == null && action == 0)
                setAction(10);
            if (action == 10) {
                updateTimers();
                return;
            }
            if (Unit.world.isRunning()) {
                if (pairedIndex != -1 && ((Racehorse)Unit.world.horses.elementAt(pairedIndex)).state != 2)
                    pairedIndex = -1;
                if (baseFrame != null && Unit.world.map.mapObjects
                        .indexOf(baseFrame) == -1)
                    baseFrame = null;
                if (pairedIndex != -1) {
                    setAction(0);
                    queueWaypoint(computeAnchor());
                    queueFacing(0);
                    queuePairWait();
                    return;
                }
                if (baseFrame != null) {
                    attach(baseFrame, -1, -1);
                    return;
                }
                if (action == 6 || action == 7)
                    return;
            } else {
                if (action == 6) {
                    setAction(7);
                    return;
                }
                if (action == 7)
                    return;
            }
            finishAction();
        } else if (unitKind == 3) {
            if (!tryPickFacility())
                enterIdleState();
        }
    }

    private boolean tryPickFacility() {
        Jockey target = getPerson();
        int lateHour = (17 > Unit.world.getHour() && Unit.world.getHour() >= 4) ? 0 : 1;
        if (visitCount > 0 && lateHour != 0)
            return false;
        int busyAreas = 0;
        for (int i = 0; i < Unit.world.enemies.length; i++) {
            MapChip e = Unit.world.enemies[i];
            if (e != null && e.hasFlag(1048576) && Unit.world.map.objectsByType[i].size() > 0)
                busyAreas++;
        }
        int skipChance = Interpolator.interpolateInt(50, 30, 9, busyAreas, 25) * visitCount;
        if (GeometryUtils.random(100) < skipChance)
            return false;
        Vector vector = new Vector<>();
        app.map.MapObject[] array = Unit.world.map.getFlaggedObjects();
        if (indexBuffer.length < array.length)
            indexBuffer = new int[array.length];
        GeometryUtils.fill(indexBuffer, -1);
        for (int i = 0; i < array.length; i++) {
            app.map.MapObject building = array[i];
            int typeIndex = GeometryUtils.indexOf(Jockey.typeIds, building.terrain.kind);
            if (levelStats[typeIndex] <= 0) {
                Unit.world.refresh(building);
                building.hits = building.computeStat(0);
                vector.addElement(building);
            }
        }
        if (visitCount == 0 && (vector.size() == 0 || lateHour != 0) || (visitCount > 0 && GeometryUtils.random(8) == 0)) {
            chooseAction();
            visitCount++;
            return true;
        }
        if (vector.size() == 0)
            return false;
        int[] gridPos = Unit.world.map.toGrid(posX, posY);
        SearchNode[][] nodes = Unit.world.map.search(gridPos[0], gridPos[1], 21);
        Tile[] entrances = world.findTiles(RanchState.toArray(vector), nodes);
        int[] weights = new int[entrances.length];
        for (int i = 0; i < entrances.length; i++) {
            weights[i] = entrances[i].getGroup().hits;
        }
        int nearCount = 0;
        int[] steps = new int[weights.length];
        for (int i = 0; i < entrances.length; i++) {
            app.map.MapObject building = entrances[i].getGroup();
            Tile entrance = entrances[i];
            int step = nodes[entrance.row][entrance.column].cost / 10;
            if (step > 10) {
                // take the shortest distance to any tile of the building
                for (int j = 0; j < building.footprint.length; j++) {
                    for (int k = 0; k < building.footprint[j].length; k++) {
                        Tile part = building.footprint[j][k];
                        int partStep = nodes[part.row][part.column].cost / 10;
                        if (partStep >= step)
                            partStep = step;
                        step = partStep;
                    }
                }
            }
            if (step <= 10)
                nearCount++;
            steps[i] = step;
            if (step > 20) {
                weights[i] = weights[i] * 25 / 100;
            } else if (step > 15) {
                weights[i] = weights[i] * 50 / 100;
            } else if (step > 10) {
                weights[i] = weights[i] * 75 / 100;
            }
        }
        int picked = GeometryUtils.weightedRandomIndex(weights);
        if (picked == -1)
            return false;
        attach(entrances[picked].getGroup(), -1, -1);
        if (10 < steps[picked] && nearCount <= weights.length * 30 / 100 && visitCount == 0 &&
                !Unit.world.hasShownEvent(216)) {
            Unit.world.vars.values[8] = target.index;
            try {
                Unit.world.showEvent(216);
            } catch (Exception ex) {}
        }
        visitCount++;
        return true;
    }

    private void enterIdleState() {
        leaveQueue();
        setAction(0);
        int[] array = Unit.world.map.portals[spawnIndex];
        setAction(Unit.world.map.tiles[array[1]][array[0]].getLevel());
        queueIdle();
        flags |= 0x1;
    }

    private void updateTimers() {
        int found = 0;
        tickCounter++;
        if (tickCounter % 20 == 1) {
            attachToSlot();
            if (housing != null) {
                finishAction();
                return;
            }
            if (unitKind == 1 && !Unit.world.isRunning()) {
                setAction(7);
                return;
            }
        }
        if (tickCounter % 220 == 1)
            if (unitKind == 0) {
                setTarget(8, 40);
            } else {
                setTarget(9, 40);
            }
        if (tickCounter % 100 == 1 &&
                !tryMoveToSafeCell())
            tickCounter = 80;
        if (tickCounter % 280 == 1) {
            if (unitKind == 0 &&
                    !Unit.world.hasShownEvent(151)) {
                for (int i = 0; i < Unit.world.map.structures.size(); i++) {
                    app.map.MapObject building = (app.map.MapObject)Unit.world.map.mapObjects.elementAt(i);
                    if (building.terrain.kind == 61 && !building.isBusy()) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    Unit.world.eventContext.params[8] = recordId;
                    try {
                        Unit.world.showEventWithText(151, getPerson().name);
                    } catch (Exception ex) {}
                }
            }
            if (unitKind == 1 &&
                    !Unit.world.hasShownEvent(152)) {
                for (int i = 0; i < Unit.world.map.mapObjects.size(); i++) {
                    app.map.MapObject building = (app.map.MapObject)Unit.world.map.mapObjects.elementAt(i);
                    if (building.terrain.kind == 64 && !building.isBusy()) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0)
                    try {
                        Unit.world.showEventWithText(152,
                                cell.name);
                    } catch (Exception ex) {}
            }
        }
    }

    private boolean tryMoveToSafeCell() {
        Tile tl = getStandingTile();
        // Mode 1 on such a tile, one time in three: queue facing and pause commands and return
        // false. Callers treat false as a failed move.
        if (unitKind == 1 && (tl
                .hasFlags(4) || (tl.isPathClear() && tl.getShapeBits() == 0)) &&
                GeometryUtils.random(3) == 0) {
            if (gear == 0) {
                queueFacing(2);
                queuePause(4);
            }
            if (gear != 4)
                queueFacing(4);
            queueCommand(new int[] { 25, 0, -1 });
            return false;
        }
        int width = Unit.world.map.maxCol - Unit.world.map.minCol + 1;
        int height = Unit.world.map.maxRow - Unit.world.map.minRow + 1;
        if (cornerGrid.length != Unit.world.map
                .getHeight() || cornerGrid[0].length != Unit.world.map.getWidth()) {
            cornerGrid = new int[Unit.world.map.getHeight()][Unit.world.map.getWidth()];
        }
        GeometryUtils.fillMatrix(cornerGrid, 0);
        // count the cells the other units stand on or are heading to
        for (int i = 0; i < Unit.world.units.size(); i++) {
            Unit unit = (Unit)Unit.world.units.elementAt(i);
            if (unit != this) {
                int[] cellPos = Unit.world.map.toGrid(unit.posX, unit.posY);
                for (int j = unit.commandQueue.size() - 1; j >= 0; j--) {
                    int[] command = (int[])unit.commandQueue.elementAt(j);
                    if (command[0] == 0 || command[0] == 1 || command[0] == 2) {
                        cellPos = Unit.world.map.getTileIndex(command[1], command[2]);
                        break;
                    }
                }
                if (Unit.world.map.isInBounds(cellPos[0], cellPos[1]))
                    cornerGrid[cellPos[1]][cellPos[0]]++;
            }
        }
        Tile current = getStandingTile();
        int count = 0;
        for (int k = 0; k < height; k++) {
            for (int l = 0; l < width; l++) {
                int gx = Unit.world.map.minCol + l;
                int gy = Unit.world.map.minRow + k;
                Tile tile = Unit.world.map.tiles[gy][gx];
                int[] point = tile.getAdjacentPosition(2);
                boolean free = !Unit.world.map.isHitAt(point[0], point[1]);
                if (!tile.hasFlags(8) || tile.hasFlags(32768) || free) {
                    // lower scores are preferred
                    int score = Math.abs(tile.column - current.column) + Math.abs(tile.row - current.row);
                    if (tile.hasFlags(8) && !tile.hasFlags(32768))
                        score += 4;
                    if (free)
                        score += 2;
                    if (k == height - 1 || l == width - 1)
                        score += 10;
                    if (current == tile)
                        score += 10;
                    int weight = score + cornerGrid[gy][gx] * 15;
                    if (count >= candidates.length) {
                        int[][] grown = new int[count + 5][];
                        System.arraycopy(candidates, 0, grown, 0, candidates.length);
                        candidates = grown;
                        for (int n = 0; n < candidates.length; n++) {
                            if (candidates[n] == null)
                                candidates[n] = new int[3];
                        }
                    }
                    candidates[count][0] = gx;
                    candidates[count][1] = gy;
                    candidates[count][2] = weight;
                    count++;
                }
            }
        }
        for (int i = 0; i < count - 1; i++) {
            for (int j = count - 1; j > i; j--) {
                if (candidates[j - 1][2] > candidates[j][2]) {
                    int[] swap = candidates[j];
                    candidates[j] = candidates[j - 1];
                    candidates[j - 1] = swap;
                }
            }
        }
        int pickCount = RanchState.min(5, count);
        if (pickCount == 0)
            return true;
        int total = 0;
        for (int i = 0; i < pickCount; i++)
            total += candidates[i][2];
        int roll = GeometryUtils.random(total);
        int sum = 0;
        int picked = 0;
        while (true) {
            if (picked >= pickCount) {
                picked = roll;
                break;
            }
            sum += candidates[picked][2];
            if (roll < sum)
                break;
            picked++;
        }
        Tile target = Unit.world.map.tiles[candidates[picked][1]][candidates[picked][0]];
        if (target != getStandingTile()) {
            int[] point = target.getAdjacentPosition(2);
            int fromX = point[0];
            int fromY = point[1];
            boolean upperFree = true;
            boolean lowerFree = true;
            if (target.hasFlags(8) && !target.hasFlags(32768)) {
                int[] upper = target.getAdjacentPosition(3);
                upperFree = !Unit.world.map.isHitAt(upper[0], upper[1]);
                int[] lower = target.getAdjacentPosition(1);
                lowerFree = !Unit.world.map.isHitAt(lower[0], lower[1]);
            }
            int toX;
            int toY;
            if (!upperFree && !lowerFree) {
                toX = fromX;
                toY = fromY;
            } else {
                int[] side;
                if (upperFree && lowerFree) {
                    side = target.getAdjacentPosition(GeometryUtils.randomInt(2) == 0 ? 3 : 1);
                } else if (upperFree) {
                    side = target.getAdjacentPosition(3);
                } else {
                    side = target.getAdjacentPosition(1);
                }
                toX = side[0];
                toY = side[1];
            }
            int ratio = GeometryUtils.random(80);
            fromX = fromX + (toX - fromX) * ratio / 100;
            fromY = fromY + (toY - fromY) * ratio / 100;
            setAction(0);
            buildCommand(fromX, fromY);
        }
        return true;
    }

    // A unit that follows the track pieces and finds routes across the tile map.
    public boolean drifting;
    public int attachSlot;
    public int attachEntrance;
    public int cachedD;
    public int cachedE;
    public int cachedF;
    private int[] sectorIndex;
    private float[] sectorWeights; // For neighbor sorting
    public int botState;
    public int glow;

    public static TrackLayout.Straight findSegment(int trackIndex, float posX, float posY)
    {
        TrackLayout.Straight straight;
        if(world.track.elements[trackIndex].getType() == 0)
            straight = (TrackLayout.Straight)world.track.elements[trackIndex];
        else
        {
            TrackLayout.Curve curve = (TrackLayout.Curve)world.track.elements[trackIndex];
            Vec2 vertex1 = curve.startPoint;
            Vec2 vertex2 = curve.endPoint;
            if(curve.isForward())
            {
                vertex1 = curve.endPoint;
                vertex2 = curve.startPoint;
            }
            float vecX = -(vertex2.z - vertex1.z);
            float vecY = vertex2.x - vertex1.x;
            if(curve.angleDelta < 0)
            {
                vecX *= -1f;
                vecY *= -1f;
            }
            if(Geometry.cross(vertex1.x, vertex1.z, vertex1.x + vecX, vertex1.z + vecY, posX, posY) >= 0.0F)
                straight = (TrackLayout.Straight)world.track.elements[(trackIndex + 1) % world.track.elements.length];
            else
                straight = (TrackLayout.Straight)world.track.elements[(trackIndex - 1 + world.track.elements.length) % world.track.elements.length];
        }
        // search the neighbouring straights alternately backwards and forwards
        for(int i = 0; i < world.track.elements.length / 2; i++)
        {
            int dist = (i + 1) / 2;
            int sgn = i % 2 != 0 ? 2 : -2;
            TrackLayout.Straight candidate = (TrackLayout.Straight)world.track.elements[((straight.index + dist * sgn) + world.track.elements.length) % world.track.elements.length];
            if(Geometry.side(posX, posY, candidate.innerEdge[0].x, candidate.innerEdge[0].z, candidate.innerEdge[1].x, candidate.innerEdge[1].z) != Geometry.side(posX, posY, candidate.outerEdge[0].x, candidate.outerEdge[0].z, candidate.outerEdge[1].x, candidate.outerEdge[1].z) && Geometry.side(posX, posY, candidate.innerEdge[0].x, candidate.innerEdge[0].z, candidate.outerEdge[0].x, candidate.outerEdge[0].z) != Geometry.side(posX, posY, candidate.innerEdge[1].x, candidate.innerEdge[1].z, candidate.outerEdge[1].x, candidate.outerEdge[1].z))
                return candidate;
        }
        return straight;
    }

    private void queueMove(int x, int y, int arg, boolean flag)
    {
        queueCommand(new int[] {
            1, x, y, arg, !flag ? 0 : 1
        });
    }

    private void attach(app.map.MapObject object, int value, int limit)
    {
            clearTargets();
            int resolved = limit != -1 ? limit : object.terrain.getEntrance();
            actionTarget = object;
            attackTarget = 0;
            attachSlot = value;
            attachEntrance = resolved;
            cachedD = -1;
            cachedE = value;
            cachedF = -1;
            crowdTicks = 0;
            if(value != -1 && object.terrain.category == 64)
                cachedE = value;
    }

    private void applyAvoidance(AvoidState avoid, float magnitude, float accum)
    {
        if(avoid.hasFlag(8))
            if(avoid.minDist < 10F)
            {
                avoid.flags = Bits.clear(avoid.flags, 10);
                if(Geometry.cross(posX, posY, posX + magnitude, posY + accum, avoid.start[0], avoid.start[1]) < 0.0F)
                   avoid.flags = Bits.clear(avoid.flags, 1);
            } else
            {
                float angle = Geometry.angle(avoid.direction[0], avoid.direction[1], avoid.start[0] - posX, avoid.start[1] - posY);
                if(!Float.isNaN(angle) && -10F <= angle && angle <= 10F)
                {
                    avoid.flags = Bits.clear(avoid.flags, 10);
                    if(Geometry.cross(posX, posY, posX + magnitude, posY + accum, avoid.start[0], avoid.start[1]) < 0.0F)
                        avoid.flags = Bits.clear(avoid.flags, 1);
                }
            }
    }

    private void smoothPath(Vector args)
    {
        boolean flag = false;
        for(int k = 0; k < 3; k++)
        {
            // drop the middle one of three evenly spaced points
            int before[] = null;
            int middle[] = null;
            for(int l = 0; l < args.size(); l++)
            {
                int current[] = (int[])args.elementAt(l);
                if(before == null)
                {
                    before = current;
                    continue;
                }
                if(middle != null)
                {
                    if(middle[0] - before[0] == current[0] - middle[0] && middle[1] - before[1] == current[1] - middle[1])
                    {
                        args.removeElementAt(l - 1);
                        l--;
                        flag = true;
                    } else
                    {
                        before = middle;
                    }
                }
                middle = current;
            }

            // drop a point right next to the previous one on the same kind of tile
            for(int l = 0; l < args.size() - 1; l++)
            {
                int point[] = (int[])args.elementAt(l);
                int next[] = (int[])args.elementAt(l + 1);
                if(world.map.isHitAt(point[0], point[1]) == world.map.isHitAt(next[0], next[1]))
                {
                    int dx = next[0] - point[0];
                    int dy = next[1] - point[1];
                    if(dy * dy + dx * dx <= 1)
                    {
                        args.removeElementAt(l + 1);
                        l--;
                        flag = true;
                    }
                }
            }

            // drop a point where the path turns back
            int lastX = (int)posX;
            int lastY = (int)posY;
            int index = 0;
            while(index < args.size()) 
            {
                int point[] = (int[])args.elementAt(index);
                world.tileMap.toTile(lastX, lastY);
                if(index + 1 < args.size())
                {
                    Tile tiles[][] = world.tileMap.tiles;
                    Tile.clearStaticCache();
                    int next[] = (int[])args.elementAt(index + 1);
                    int inX = point[0] - lastX;
                    int inY = point[1] - lastY;
                    int outX = next[0] - point[0];
                    int outY = next[1] - point[1];
                    if(Geometry.dot((inY * 2 + inX) / 2, (inY - inX / 2) / 2, (outY * 2 + outX) / 2, (outY - outX / 2) / 2) < 0.0F)
                    {
                        args.removeElementAt(index);
                        index--;
                        flag = true;
                        index++;
                        continue;
                    }
                }
                lastX = point[0];
                lastY = point[1];
                index++;
            }
            if(!flag)
                break;
        }
        if(args.size() > 0)
        {
            int first[] = (int[])args.firstElement();
            if(first[0] == (int)posX && first[1] == (int)posY)
                args.removeElementAt(0);
        }
    }

    private void queueWaypoint(int[] wp)
    {
        queueCommand(new int[] {
            2, wp[0], wp[1], 0, 0
        });
    }

    private boolean setSpeedTo(float limit)
    {
        return canAdvance(limit, 0, false);
    }

    private boolean steerToward(float destX, float destY, float speed)
    {
        boolean arrived = true;
        if(0.0F <= speed && speed < 0.1F)
            speed = 2.23F;
        float diffX = destX - posX;
        float diffY = destY - posY;
        if(speed < 0.0F)
        {
            posX = destX;
            posY = destY;
            historyCount = 0;
            recordPosition();
        } else
        {
            float dist2 = diffX * diffX + diffY * diffY;
            if(dist2 < 0.25F);
            else
            {
                float dist = (float)Math.sqrt(dist2);
                if(dist < speed)
                {
                    // the squared distance must fit in 12-bit fixed point
                    if(dist2 * 4096.0F > 2.1474836E09F || dist2 * 4096.0F < -2.1474836E09F)
                        throw new IllegalArgumentException();
                    if(dist2 == Float.NaN || dist2 == Float.POSITIVE_INFINITY || dist2 == Float.NEGATIVE_INFINITY)
                        throw new IllegalArgumentException();
                    if((int)(dist2 * 4096.0F) >= 0)
                        speed = dist;
                }
                velX = (diffX * speed) / dist;
                velY = (diffY * speed) / dist;
                arrived = false;
            }
        }
        return arrived;
    }

    private boolean canAdvance(float target, int level, boolean drift)
    {
        boolean result = false;
        if(!Float.isNaN(target))
        {

            TrackLayout.Straight segment = findSegment(prevIndex(), posX, posY);
            float[] hit = hitResult;
            hitResult[1] = 0.0F;
            hit[0] = 0.0F;
            float low = lateralOffset;
            float high = segment.width * target / 100f;
            if(low > high)
            {
                float swap = low;
                low = high;
                high = swap;
            }
            low -= 5f;
            high += 5f;
            float minAngle = -90f;
            if(level >= 2)
                minAngle = 0f;
            else
            if(level > 0)
                minAngle = -45f;
            // blocked by another unit within the lateral range ahead
            boolean free = true;
            for(int i = 0; free & i < offsets.length; i++)
            {
                Unit other = (Unit)world.units.elementAt(i);
                if(other != this && !(other.lateralOffset < low) && !(high < other.lateralOffset) && (!(Math.abs(lateralOffset - other.lateralOffset) <= 5f) || (!(lateralOffset <= other.lateralOffset) || !(target < endAngle)) && (!(other.lateralOffset <= lateralOffset) || !(endAngle < target))))
                    if(minAngle < offsets[i] && offsets[i] < 30f)
                        free = false;
            }

            if(!free)
                return result;
        }
        driftAngle = target;
        stuckTicks = 0;
        drifting = drift;
        return true;
    }

    private boolean isOccupying(app.map.MapObject object)
    {
        Tile tile = getStandingTile();
        return tile != null && tile.getGroup() == object;
    }

    private static boolean isOccupying(Frame frame)
    {
        if(findSegment(frame.endNode.index, frame.endPos[0], frame.endPos[1]) != frame.endNode)
            return true;
        float firstPos[] = frame.startPos;
        float secondPos[] = frame.endPos;
        // The wall test takes the arc clockwise on the screen, so a left turn (positive
        // angleDelta) passes its endpoints reversed.
        if(frame.startEdge.angleDelta > 0)
        {
            firstPos = frame.endPos;
            secondPos = frame.startPos;
        }
        int startIndex = frame.endNode.index;
        int endIndex = frame.endEdge.index;
        TrackLayout.Piece pieces[] = world.track.elements;
        TrackLayout.Piece allPieces[] = world.track.elements;
        int walls[][][] = world.track.laneSides;
        float planes[][][] = world.track.laneWeights;
        for(int i = 0; i < walls.length; i++)
        {
            int group[][] = walls[i];
            for(int j = 0; j < group.length; j++)
            {
                int wall[] = group[j];
                if(GeometryUtils.circleHitsSegment(wall[0], wall[1], wall[2], wall[3], frame.startVel[0], frame.startVel[1], frame.startVel[2], firstPos[0], firstPos[1], secondPos[0], secondPos[1]))
                    return true;
            }
        }

        return false;
    }

    private static boolean isInsideZone(Cell cell, float offX, float offY)
    {
        boolean flag = false;
        int iLevelType = cell.getChip().layout;
        if(iLevelType == -1)
            return flag;
        int iObjType = cell.getKind();
        float localX = offX - cell.getX();
        float localY = offY - cell.getY();
        int iMapX = RanchState.toMapX((int)localX, (int)localY);
        int iMapY = RanchState.toMapY((int)localX, (int)localY);
        if(iLevelType == 0)
        {
            if(iObjType == 8)
            {
                if(localX > 30F)
                    flag = true;
                return flag;
            }
            if(iObjType == 9)
            {
                if(localX < 30F)
                    flag = true;
                return flag;
            }
            if(iObjType == 10)
            {
                if(localY < 15F)
                    flag = true;
                return flag;
            }
            if(iObjType == 11)
            {
                if(localY > 15F)
                    flag = true;
                return flag;
            }
        } else
        if(iLevelType == 1)
        {
            if(iObjType == 4)
            {
                if(iMapY < RanchState.toMapY(19, 5))
                    flag = true;
                return flag;
            }
            if(iObjType == 5)
            {
                if(iMapX < RanchState.toMapX(38, 4))
                    flag = true;
                return flag;
            }
            if(iObjType == 6)
            {
                if(iMapX > RanchState.toMapX(49, 9))
                    flag = true;
                return flag;
            }
            if(iObjType == 7)
            {
                if(iMapY > RanchState.toMapY(9, 10))
                    flag = true;
                return flag;
            }
            if(iObjType == 8)
            {
                if(localY >= 25F)
                    flag = true;
                return flag;
            }
            if(iObjType == 9)
            {
                if(localX >= 52F)
                    flag = true;
                return flag;
            }
            if(iObjType == 10)
            {
                if(localX <= 9F)
                    flag = true;
                return flag;
            }
            if(iObjType == 11)
            {
                if(localY <= 3F)
                    flag = true;
                return flag;
            }
            if(iObjType == 12)
            {
                if(localY >= 10F)
                    flag = true;
                return flag;
            }
            if(iObjType == 13)
            {
                if(localX >= 20F)
                    flag = true;
                return flag;
            }
            if(iObjType == 14)
            {
                if(localX <= 38F)
                    flag = true;
                return flag;
            }
            if(iObjType == 15)
            {
                if(localY <= 18F)
                    flag = true;
                return flag;
            }
        }
        return true;
    }

    // Searches a tile route to x, y and queues the commands that follow it.
    private int[] findRoute(int x, int y, int speed, int direction)
    {
        TileMap tiling = world.tileMap;
        Vector args = new Vector();
        float startX = posX;
        float startY = posY;
        boolean startBlocked = world.map.isHitAt(posX, posY);
        boolean endBlocked = world.map.isHitAt(x, y);
        app.map.MapObject collision = world.map.getObjectAt(posX, posY);
        if(!startBlocked && collision != null && collision.terrain.getEntrance() != -1)
        {
            int[] optimalApproach = collision.getBounds(isTargetable(posX, posY));
            startX = optimalApproach[0];
            startY = optimalApproach[1];
        }
        int[] startTile = tiling.toTile((int)startX, (int)startY);
        int startCol = RanchState.clamp(startTile[0], 0, tiling.getColumns() - 1);
        int startRow = RanchState.clamp(startTile[1], 0, tiling.getRows() - 1);
        int[] endTile = tiling.toTile(x, y);
        int endCol = RanchState.clamp(endTile[0], 0, tiling.getColumns() - 1);
        int endRow = RanchState.clamp(endTile[1], 0, tiling.getRows() - 1);
        
        SearchNode[][] searchResults = tiling.searchWithFallback(startCol, startRow, endCol, endRow, this.direction);
        SearchNode nodeAtTarget = searchResults[endRow][endCol];
        boolean unreachable = (nodeAtTarget.state & 1) == 0;
        if(unreachable)
            nodeAtTarget = world.nearestReachable(searchResults, endCol, endRow, -1);
        
        if(nodeAtTarget != null && direction != 0)
        {
            int coordOffset = endRow - nodeAtTarget.row;
            int slantOffset = endCol - nodeAtTarget.column;
            x += (slantOffset - coordOffset) * 2 * direction;
            y += (slantOffset + coordOffset) * 1 * direction;
        }
        for(SearchNode node = nodeAtTarget; node != null; node = searchResults[node.prevRow][node.prevColumn])
        {
            args.insertElementAt(node, 0);
            if(node.prevColumn == -1)
                break;
        }

        if(unreachable)
            args.addElement(searchResults[endRow][endCol]);
        Vector vecPoints = new Vector();
        for(int i = 0; i < args.size(); i++)
        {
            SearchNode searchnode = (SearchNode)args.elementAt(i);
            int screen[] = world.toScreen(searchnode.column, searchnode.row);
            screen[1] += 11;
            int point[] = new int[2];
            System.arraycopy(screen, 0, point, 0, 2);
            if(startCol == endCol && startRow == endRow && startBlocked == endBlocked)
            {
                if(i == 0)
                {
                    point[0] = (int)startX;
                    point[1] = (int)startY;
                }
                if(i == args.size() - 1)
                {
                    point[0] = x;
                    point[1] = y;
                }
            }
            vecPoints.addElement(point);
        }

        if(!startBlocked && vecPoints.size() > 0 && args.size() >= 2)
            if(GeometryUtils.squaredDistance(posX, posY, startX, startY) < 1f)
            {
                int shape = world.tileMap.tiles[startRow][startCol].getShapeBits();
                boolean alongColumn = shape == 3;
                if(shape == 0 || shape == 7 || shape == 1)
                {
                    SearchNode sn1 = (SearchNode)args.elementAt(0);
                    SearchNode sn2 = (SearchNode)args.elementAt(1);
                    alongColumn = sn1.column == sn2.column;
                }
                float exit[] = world.tileMap.getLocalCoords(posX, posY, alongColumn);
                int exitPoint[] = {
                    (int)exit[0], (int)exit[1]
                };
                vecPoints.insertElementAt(exitPoint, 1);
            } else
            {
                int awayPath[][] = findPath((int)posX, (int)posY, (int)startX, (int)startY, true);
                int startPos[] = {
                    (int)posX, (int)posY
                };
                vecPoints.insertElementAt(startPos, 0);
                if(awayPath != null)
                {
                    int step = 0;
                    int insertAt = 1;
                    for(step = 0; step < awayPath.length; insertAt++)
                    {
                        int waypoint[] = awayPath[step];
                        vecPoints.insertElementAt(waypoint, insertAt);
                        step++;
                    }

                }
            }
        boolean addTarget = true;
        if(vecPoints.size() > 0)
        {
            int last[] = (int[])vecPoints.lastElement();
            addTarget = last[0] != x || last[1] != y;
        }
        if(addTarget)
            vecPoints.addElement(new int[] {
                x, y
            });
        smoothPath(vecPoints);
        int sX = (int)posX;
        int sY = (int)posY;
        for(int k = 0; k < vecPoints.size(); k++)
        {
            int point[] = (int[])vecPoints.elementAt(k);
            int distX = point[0] - sX;
            int distY = point[1] - sY;
            if(Math.abs(Math.abs(distX / 2) - Math.abs(distY)) <= 4)
                queueOrder(point[0], point[1], speed);
            else
            if(k + 1 < vecPoints.size())
            {
                int next[] = (int[])vecPoints.elementAt(k + 1);
                int delta[] = RanchState.project(next[0] - point[0], next[1] - point[1]);
                if(delta[0] < 0)
                {
                    delta[0] *= -1;
                }
                if(delta[1] < 0)
                {
                    delta[1] *= -1;
                }
                int approach = -1;
                if(delta[0] > delta[1])
                    approach = 1;
                else
                if(delta[0] < delta[1])
                    approach = 0;
                if(approach != -1)
                    queueMove(point[0], point[1], speed, approach == 0);
                else
                    queueWalkTo(point[0], point[1], speed);
            } else
                queueWalkTo(point[0], point[1], speed);
            cornerBuffer[0] = point[0];
            cornerBuffer[1] = point[1];
            sX = point[0];
            sY = point[1];
        }

        return cornerBuffer;
    }

    // Returns the indices of the other units, sorted by the value that mode selects.
    private int[] sortNeighbors(int mode, boolean forward)
    {
        if(sectorIndex == null)
        {
            sectorIndex = new int[offsets.length - 1];
            sectorWeights = new float[offsets.length - 1];
        }
        int index[] = sectorIndex;
        float weights[] = sectorWeights;
        GeometryUtils.fill(index, -1);
        int replaceIndex = 0;
        for(int l = 0; l < offsets.length; l++)
        {
            Unit unit = (Unit)world.unitGroups[1].elementAt(l);
            if(unit != this)
            {
                index[replaceIndex] = l;
                if(mode == 0)
                    weights[replaceIndex] = offsets[l];
                else
                if(mode == 1)
                    weights[replaceIndex] = unit.endAngle - endAngle;
                else
                if(mode == 2)
                    weights[replaceIndex] = Math.abs(offsets[l]);
                else
                if(mode == 3)
                    weights[replaceIndex] = Math.abs(unit.endAngle - endAngle);
                else
                if(mode == 4)
                {
                    float dy = unit.posY - posY;
                    float dx = unit.posX - posX;
                    weights[replaceIndex] = dy * dy + dx * dx;
                }
                replaceIndex++;
            }
        }

        for(int pass = 0; pass < index.length - 1; pass++)
        {
            for(int j = index.length - 1; j > pass; j--)
            {
                boolean outOfOrder = forward ? weights[j - 1] > weights[j] : weights[j - 1] < weights[j];
                if(outOfOrder)
                {
                    GeometryUtils.swap(weights, j - 1, j);
                    GeometryUtils.swap(index, j - 1, j);
                }
            }

        }

        return index;
    }

    /*
     * One entrant in a race or a visitor at a course. updateActivity either runs the facility routine or the
     * race physics for one frame, never both. Most fields are public and are read and written directly
     * by other classes.
     */
	private static int[] scratchInts = new int[30];
	
	/**
     * カーブ区分ごとの加速の倍率
     */
    private static float[] curveWeights = {5f, 3f, 0.5f, 0.02f, 0.01f, 0.006f, 0.003f};
    
    public float scaleX;
    public float scaleY;
    public int stallCount;
    public int maxHealth;
    public int health;
    public int pendingDamage;
    public int healthState;
    public int rank;
    public int entryNumber;
    public int[] lapTimes;
    public boolean finished;
    public int[] visitCounts;
    public float maxSpeed;
    public int team;
    public Vec2 sideDir;
    public int jumpTicks;
    public int raceTicks;
    public float pushY;
    public int[] stats;
    public int segmentIndex;
    public int waitTicks;
    public int colorIndex;
    public int spriteIndex;
    public int labelX;
    public float height;
    public int variant;
    public boolean acted;
    public float[] neighborAngles;
    public int updateDelay;
    public float boostReserve;
    public int entryIndex;
    public int checkpoint;
    public int hitCount2;
    public int trailCursor;
    private float pendingDx;
    private float pendingDy;
    public int groupId;
    public int number;
    public boolean ready;
    public boolean waiting;
    public int runTicks;
    
    /**
     * 施設内での行動、またはレース中の移動を1フレーム分進める
     */
    public final void updateActivity() {
    	if (commandQueue.size() <= 0) {
    		if (!isInRace()) {
    			try {
    				if (action != 8) {
    					int hour = world.getHour();
    					if (!isInRace()) {
    						getPerson();
    						if (unitKind == 1) {
    							if (action == 6) {
    								if (housing != null && !housing.isBusy()) {
    									if (world.isOpen()) {
    										// A negative joyTicks stops playJoy from firing.
    										// Otherwise it fires on ticks 0, 20, 40 and so on.
    										if (joyTicks >= 0 && joyTicks % 20 == 0) {
    											playJoy();
    										}
    										joyTicks++;
    									} else {
    										setAction(7);
    									}
    								} else {
    									setAction(0);
    								}
    							} else if (action == 10) {
    								playJoy();
    							} else if (action == 0) {
    								if (housing == null) {
    									attachToSlot();
    								}
    								if (joyTicks >= 0 && joyTicks % 20 == 0) {
    									playJoy();
    								}
    								joyTicks++;
    							} else if (action == 5) {
    								if (course != null && course.terrain.cumLength.length > 0) {
    									MapChip courseChip = course.terrain;
    									int prevCourseDistance = courseDistance;
    									if (course.terrain.outline != null) {
    										int courseStep = 1;
    										if (checkpoint > 10) {
    											courseStep = 3;
    										} else if (checkpoint > 5) {
    											courseStep = 2;
    										}
    										// The step grows with the number of checkpoints passed
    										// and wraps around the course. Example: pointCount 12,
    										// courseDistance 10, checkpoint 11 gives (3 + 10) % 12 =
    										// 1.
    										courseDistance = (courseStep + courseDistance) % courseChip.pointCount;
    										float[] goal = course.getPixelPos(courseLap, courseDistance);
    										velX = goal[0] - posX;
    										velY = goal[1] - posY;
    										direction = (int) (goal[2] + 0.1f);
    									}
    									int dropSlot = world.enemyIndex[courseChip.index];
    									if (dropSlot != -1) {
    										float dropVal = 1f;
    										// オーナーの能力でドロップ量が増える
    										if (targetId != -1) {
    											int stat = world.owners[targetId].getStat(4) / 5;
    											if (stat > 20) {
    												stat -= 20;
    												stat = stat / 2 + 20;
    											}
    											dropVal = stat * 1f / 100f + 1f;
    										}
    										float[] gauges = cell.racerRatios;
    										gauges[dropSlot] = dropVal + gauges[dropSlot];
    										// When the gauge reaches the threshold, the horse gets
    										// the course's stat changes {stat, step}, each appended
    										// to the trail, and then the gauge restarts from zero.
    										if (cell.racerRatios[dropSlot] >= courseChip.dropThreshold) {
    											app.map.MapObject attacker = course;
    											if (trail == null) {
    												trail = new Vector<>();
    											}
    											if (trail.size() == 0) {
    												hitCount2 = 0;
    												trailCursor = 0;
    											}
    											int[][] drops = computeEffects(attacker, cell,
    													targetId == -1 ? null : world.owners[targetId]);
    											for (int i = 0; i < drops.length; i++) {
    												int tx = drops[i][0];
    												int ty = drops[i][1];
    												cell.applyStatChange(tx, ty, true);
    												trail.addElement(new int[]{tx, ty});
    											}
    											cell.racerRatios[dropSlot] = 0f;
    										}
    									}
    									// 夜間はゲートを越えたらコースを離れる
    									if (18 <= hour || hour < 4) {
    										int oldGate = courseChip.segmentLen[courseLap];
    										// This tests whether the gate lies in the stretch just
    										// travelled. Without a wrap that stretch is (prevCourseDistance,
    										// courseDistance]. After a wrap only [0, courseDistance] is
    										// checked. Example: 10 → 1 with gate 0 leaves the
    										// course.
    										if (prevCourseDistance < courseDistance
    												? prevCourseDistance < oldGate && oldGate <= courseDistance
    												: oldGate <= courseDistance) {
    											velX = 0f;
    											velY = 0f;
    											baseFrame = null;
    											finishAction();
    										}
    									}
    								}
    								checkpoint++;
    							} else if (action == 7 && world.isOpen()) {
    								setAction(6);
    							}
    						} else if (unitKind == 0) {
    							if (action == 6) {
    								if (housing != null && !housing.isBusy()) {
    									if (world.isOpen()) {
    										if (joyTicks >= 0 && joyTicks % 20 == 0) {
    											playJoy();
    										}
    										joyTicks++;
    									} else {
    										setAction(7);
    									}
    								} else {
    									setAction(0);
    								}
    							} else if (action == 10) {
    								playJoy();
    							} else if (action == 0) {
    								if (housing == null) {
    									attachToSlot();
    								}
    								if (routeElement <= 0 && housing != null) {
    									attach(housing, housingSlot, -1);
    								}
    								if (joyTicks >= 0 && joyTicks % 20 == 0) {
    									playJoy();
    								}
    								joyTicks++;
    							} else if (action == 7 && world.isOpen()) {
    								setAction(6);
    							}
    						} else if (unitKind == 3) {
    							if (action == 0) {
    								if (joyTicks >= 0 && joyTicks % 20 == 0) {
    									playJoy();
    								}
    								joyTicks++;
    							} else if (action == 5) {
    								checkpoint++;
    								int leaveTime = 90;
    								int catchTime = -1;
    								if (course == null) {
    									finishAction();
    								} else {
    									if (course.terrain.category == 1) {
    										catchTime = 90;
    										leaveTime = 110;
    									}
    									if (checkpoint == catchTime) {
    										app.map.MapObject target = course;
    										boolean caught;
    										if (world.vars.values[46] <= -2) {
    											world.vars.values[46] = 1;
    											caught = false;
    										} else {
    											MapChip targetData = target.terrain;
    											if (world.vars.values[46] < 2 && !acted) {
    												int count = world.vars.values[17];
    												int ratio = count < 15 ? 90
    														: count < 30 ? 70
    														: count < 60 ? 60
    														: count < 100 ? 50
    														: count < 200 ? 40 : count < 300 ? 30 : count < 400 ? 20 : 10;
    												if (GeometryUtils.randomInt(100) < ratio) {
    													if (world.vars.values[46] > 0) {
    														world.vars.values[46] = 0;
    													}
    													world.vars.values[46]--;
    													caught = true;
    												} else {
    													if (world.vars.values[46] < 0) {
    														world.vars.values[46] = 0;
    													}
    													world.vars.values[46]++;
    													caught = false;
    												}
    											} else {
    												world.vars.values[46] = -1;
    												caught = true;
    											}
    										}
    										if (caught) {
    											int rank = course.getStat(1);
    											int sr = rank % 10;
    											int c1 = RanchState.max(rank / 10, 1);
    											if (GeometryUtils.randomInt(10) < sr) {
    												c1++;
    											}
    											if (acted) {
    												c1++;
    											} else {
    												c1 += GeometryUtils.randomInt(2);
    											}
    											// 基本値を超えた分は半分に抑える
    											int bs = RanchState.max(getPerson().rank, 1) * 10;
    											if (bs < c1) {
    												c1 = (c1 - bs) / 2 + bs;
    											}
    											int bs2 = bs * 2;
    											if (bs2 < c1) {
    												c1 = (c1 - bs2) / 2 + bs2;
    											}
    											int bs4 = bs2 * 2;
    											int caughtMedals = RanchState.min(RanchState.max(bs4 < c1 ? (c1 - bs4) / 2 + bs4 : c1, 1),
    													999 - world.vars.values[17]);
    											if (caughtMedals > 0) {
    												world.addMedals(caughtMedals);
    												int numberY = labelPosY - 6;
    												int labelY = slotIndex != -1 ? numberY - 10 : numberY;
    												world.showNumber(labelX, labelY, caughtMedals);
    											}
    										}
    									}
    									if (checkpoint == 50) {
    										app.map.MapObject target = course;
    										if (target != null && target.terrain.hitFlags[2]) {
    											int medalGain;
    											if (target == null) {
    												medalGain = 0;
    											} else {
    												MapChip enemy = target.terrain;
    												int rank = target.getStat(2);
    												getPerson();
    												medalGain = RanchState.max((acted ? rank * 150 / 100 : rank) / 10 * 10, enemy.getLimit(2));
    											}
    											if (medalGain > 0) {
    												gainMedals(medalGain);
    											}
    										}
    									}
    									if (checkpoint == 20) {
    										tryTrigger(course);
    										if (course.terrain.category == 0) {
    											app.map.MapObject target = course;
    											if (target != null && target.terrain.hitFlags[1]) {
    												levelUp(target.getStat(1) * (GeometryUtils.randomInt(20) + 90) / 100, acted);
    											}
    										}
    										int bookIndex = GeometryUtils.indexOf(world.bookTable, course.terrain.index);
    										visitCounts[bookIndex]++;
    									}
    									if (checkpoint >= leaveTime) {
    										finishAction();
    									}
    								}
    							}
    						}
    					}
    				}
    			} catch (Exception ex) {
    				// 無視する
    			}
    		} else {
    			if (unitKind == 1) {
    				float goalSpeedLimit = computeSpeed();
    				int accelStat = stats[5];
    				float accelBase = (isJumping() ? accelStat + 2000 : accelStat) / 100f;
    				float baseAccel = 0.5f + (pendingDamage > 0 ? accelBase + pendingDamage : accelBase)
    						* RanchState.max(getAccelRate(), 1f) / 100f;
    				if (pendingDamage > 0) {
    					maxHealth = RanchState.max(maxHealth - pendingDamage, 0);
    					health = RanchState.clamp(health - pendingDamage, 0, maxHealth);
    					pendingDamage = 0;
    					hitCount++;
    					if (health <= 0) {
    						healthState = 0;
    					}
    				}
    				if (healthState != 0 && maxHealth <= 0) {
    					healthState = 0;
    				}
    				if (routeElement <= 0 && maxHealth <= 0) {
    					stallCount++;
    				}
    				randomDelay--;
    				Trace.stage = 1000;
    				if (boosting) {
    					goalSpeedLimit = 1f;
    					speed = 1f;
    				}
    				Trace.stage = 1001;
    				if (visible && runTicks > 20 && goalSpeedLimit > 8f) {
    					goalSpeedLimit = 8f;
    				}
    				// 現在のトラック区間
    				int rseg = prevIndex();
    				Vec2 segmentDir;
    				if (world.track.segments[rseg].getType() == 0) {
    					TrackLayout.Straight str = (TrackLayout.Straight) world.track.segments[rseg];
    					segmentDir = str.normal;
    				} else {
    					TrackLayout.Curve curve = (TrackLayout.Curve) world.track.segments[rseg];
    					segmentDir = curve.bisector;
    				}
    				Trace.stage = 1003;
    				AvoidState laneTarget = null;
    				AvoidState guide = null;
    				AvoidState obstacle = null;
    				AvoidState slowZone = null;
    				for (int i = 0; i < sensors.size(); i++) {
    					AvoidState ad = (AvoidState) sensors.elementAt(i);
    					guide = guide == null && ad.hasFlag(1) ? ad : guide;
    					if (obstacle == null && ad.hasFlag(2)) {
    						obstacle = ad;
    					}
    					if (slowZone == null && ad.hasFlag(128)) {
    						slowZone = ad;
    					}
    					if (laneTarget == null && ad.hasFlag(4)) {
    						laneTarget = ad;
    					}
    				}
    				boolean guideEnded;
    				if (guide != null && guide.index > 0) {
    					guide.index--;
    					guideEnded = guide.index == 0;
    				} else {
    					guideEnded = false;
    				}
    				Trace.stage = 1004;
    				Trace.stage = 1008;
    				if (isJumping()) {
    					jumpTicks++;
    					int jumpLimit = GameData.jumpParams[world.owners[targetId].jumpType][7];
    					if (jumpTicks > jumpLimit) {
    						world.owners[targetId].jumpState = -1;
    					}
    				}
    				Trace.stage = 1010;
    				if (guide != null && guide.hasFlag(64) && Float.isNaN(driftAngle)) {
    					float guideLane = guide.alpha;
    					boolean rightWall;
    					if (world.track.segments[segmentIndex].getType() == 1) {
    						rightWall = ((TrackLayout.Curve) world.track.elements[segmentIndex]).angleDelta < 0;
    					} else {
    						rightWall = ((TrackLayout.Curve) world.track.segments[(segmentIndex - 1 + world.track.segments.length)
    								% world.track.elements.length]).angleDelta < 0;
    					}
    					if (world.vars.values[22] != 1) {
    						rightWall = !rightWall;
    					}
    					setSpeedTo(rightWall ? 100f - guideLane : guideLane);
    				}
    				Trace.stage = 1011;
    				if (Float.isNaN(driftAngle)) {
    					int edge = -1;
    					if (this.endAngle < 0f) {
    						edge = 0;
    					} else if (100f < this.endAngle) {
    						edge = 100;
    					}
    					if (edge != -1 && (rseg == 0
    							|| rseg == 1
    							|| rseg == world.track.segments.length - 1
    							|| rseg == world.track.segments.length - 2)) {
    						setSpeedTo((float) edge);
    					}
    				}
    				float curveSpeed = speed;
    				int curveLevel = getCurveLevel();
    				float curvespeedLimit = curveWeights[curveLevel - 1];
    				if (speed <= 1f && curvespeedLimit < 1f) {
    					curvespeedLimit = 1f;
    				}
    				if (curvespeedLimit < 0f) {
    					curvespeedLimit = 0f;
    				}
    				Trace.stage = 1012;
    				// 加速が大きいほど伸びを抑える
    				float curAcceleration = curvespeedLimit * baseAccel;
    				int prev = 1;
    				if (isJumping()) {
    					prev = 15;
    				}
    				while (true) {
    					float threshold = prev * 0.05f;
    					if (!(curAcceleration > threshold)) {
    						break;
    					}
    					curAcceleration = (curAcceleration - threshold) / 2f + threshold;
    					prev++;
    				}
    				if (baseAccel > 0f) {
    					curvespeedLimit = curAcceleration / baseAccel;
    				}
    				if (guide != null && guide.hasFlag(16)) {
    					curvespeedLimit = 0f;
    				}
    				if (slowZone != null && speed + curvespeedLimit * baseAccel > slowZone.radius && speed > 0f) {
    					float shift = 0.1875f;
    					float radius = slowZone.radius;
    					float dx = slowZone.start[0] - posX;
    					float dy = slowZone.start[1] - posY;
    					float collisionTime = (float) Math.sqrt(dy * dy + dx * dx) / speed;
    					if (0.1875f * collisionTime < speed + curvespeedLimit * baseAccel - radius) {
    						if (radius < speed) {
    							float brake = collisionTime < 10f ? 0.25f : shift;
    							speed = RanchState.max(speed - brake * 1f, radius);
    						}
    						curvespeedLimit = 0f;
    					}
    				}
    				Trace.stage = 1013;
    				Trace.stage = 1014;
    				if (obstacle != null && speed > obstacle.radius && speed > 0f) {
    					float radius = obstacle.radius;
    					if (obstacle.hasFlag(8)) {
    						speed += (radius - speed) / 5f;
    						curvespeedLimit = 0f;
    					} else {
    						float dx = obstacle.start[0] - posX;
    						float dy = obstacle.start[1] - posY;
    						if ((float) Math.sqrt(dx * dx + dy * dy) / speed * 0.3f < speed - obstacle.radius) {
    							float old = speed;
    							speed = RanchState.max(speed - 0.3f, radius);
    							curvespeedLimit = 0f;
    							if (old - speed > 0.25f) {
    								RanchState sp = world;
    								float nasx = posX;
    								float nasy = posY;
    								float vx = velX;
    								float vy = velY;
    								RanchState.emitSmoke();
    							}
    						}
    					}
    				}
    				Trace.stage = 1015;
    				float accelFactor = obstacle != null && obstacle.hasFlag(8) && obstacle.radius < speed ? 0f : curvespeedLimit;
    				world.units.indexOf(this);
    				world.units.size();
    				Trace.stage = 1016;
    				float frontDistance;
    				if (world.track.segments[segmentIndex].getType() == 1 && laneTarget != null && speed > 0f) {
    					TrackLayout.Straight str = (TrackLayout.Straight) world.track.elements[prevIndex()];
    					float srx = posX;
    					float sry = posY;
    					float mx = posX + str.normal.x;
    					float my = posY;
    					frontDistance = Geometry.distanceToLine(srx, sry, mx, str.normal.z + my,
    							laneTarget.start[0], laneTarget.start[1]) / speed;
    				} else {
    					frontDistance = Float.POSITIVE_INFINITY;
    				}
    				if (elapsedTicks > 40 && frontDistance > 40f) {
    					int[] neighborOrder = sortNeighbors(0, false);
    					int[] dir = scratchInts;
    					float delta = 100f / dir.length;
    					float blockerAngle = Float.POSITIVE_INFINITY;
    					Unit blocker = null;
    					float leaderAngle = Float.POSITIVE_INFINITY;
    					Unit leader = null;
    					float followSpeed = speed;
    					for (int i = neighborOrder.length - 1; i >= 0; i--) {
    						int fcn_i = neighborOrder[i];
    						float diff = neighborAngles[fcn_i];
    						Unit ad = (Unit) world.units.elementAt(fcn_i);
    						if (!(Math.abs(ad.trackDistance - trackDistance) > 5f)) {
    							// 前を遅く走る車に合わせて減速する
    							if (ad.speed < speed && 0f < diff && diff < 45f && diff < leaderAngle) {
    								float over = diff - 30f;
    								float otherSpeed = ad.speed;
    								followSpeed = RanchState.clamp(over >= 0f ? ad.speed - (15f - over) * 0.25f / 15f
    										: ad.speed - (30f - diff) * 0.75f / 30f - 0.25f, 1f, followSpeed);
    								leader = ad;
    								leaderAngle = diff;
    							}
    							if (diff < blockerAngle && 0f <= diff && (diff < 60f || ad.speed < speed && diff < 90f)) {
    								blocker = ad;
    								blockerAngle = diff;
    							}
    						}
    					}
    					if (blocker != null && Float.isNaN(driftAngle)) {
    						GeometryUtils.fill(dir, 0);
    						for (int fcn_i = neighborOrder.length - 1; fcn_i >= 0; fcn_i--) {
    							int ns_i = neighborOrder[fcn_i];
    							Unit a_i = (Unit) world.units.elementAt(ns_i);
    							float diff = neighborAngles[ns_i];
    							if (0f <= diff && (diff < 60f || a_i.speed < speed && diff < 90f)) {
    								float c = 1200f / findSegment(a_i.prevIndex(), a_i.posX, a_i.posY).width;
    								float angleRange0 = a_i.endAngle - c;
    								float angleRange1 = a_i.endAngle + c;
    								int l0 = RanchState.clamp((int) (dir.length * angleRange0 / 100f), 0, dir.length - 1);
    								int l1 = RanchState.clamp((int) (dir.length * angleRange1 / 100f), 0, dir.length - 1);
    								for (; l0 <= l1; l0++) {
    									if (a_i == blocker) {
    										dir[l0] = Integer.MAX_VALUE;
    									} else if (diff < blockerAngle) {
    										dir[l0] = Integer.MAX_VALUE;
    									} else if (dir[l0] != Integer.MAX_VALUE) {
    										dir[l0]++;
    										if (a_i.speed < speed) {
    											dir[l0] += 2;
    										}
    									}
    								}
    							}
    						}
    						dir[dir.length - 1] = Integer.MAX_VALUE;
    						dir[0] = Integer.MAX_VALUE;
    						if (dir[1] != Integer.MAX_VALUE && dir[1] != 0) {
    							dir[1] += 2;
    						}
    						if (dir[dir.length - 2] != Integer.MAX_VALUE) {
    							dir[dir.length - 2] += 2;
    						}
    						float ownLane = this.endAngle;
    						int s_i = RanchState.clamp((int) (dir.length * ownLane / 100f), 0, dir.length - 1);
    						dir[s_i] = Integer.MAX_VALUE;
    						for (int k = 0; k < dir.length; k++) {
    							if (dir[k] != Integer.MAX_VALUE) {
    								dir[k] += Math.abs(s_i - k) * 10;
    							}
    						}
    						if (ownLane % delta <= delta / 2f) {
    							for (int k = s_i + 1; k < dir.length; k++) {
    								if (dir[k] != Integer.MAX_VALUE) {
    									dir[k]++;
    								}
    							}
    						} else {
    							for (int k = 0; k < s_i; k++) {
    								if (dir[k] != Integer.MAX_VALUE) {
    									dir[k]++;
    								}
    							}
    						}
    						int[] sortedByAngle = new int[dir.length];
    						for (int s = 0; s < sortedByAngle.length; s++) {
    							sortedByAngle[s] = s;
    						}
    						for (int count = 0; count < sortedByAngle.length - 1; count++) {
    							for (int j = sortedByAngle.length - 1; j > count; j--) {
    								if (dir[sortedByAngle[j - 1]] > dir[sortedByAngle[j]]) {
    									GeometryUtils.swap(sortedByAngle, j - 1, j);
    								}
    							}
    						}
    						for (int i = 0; i < sortedByAngle.length; i++) {
    							int j = sortedByAngle[i];
    							if (dir[j] == Integer.MAX_VALUE) {
    								break;
    							}
    							float bucketLane = delta / 2f + j * delta;
    							int avoided = 2;
    							if (frontDistance < 40f) {
    								avoided = 1;
    							}
    							if (canAdvance(bucketLane, avoided, false)) {
    								break;
    							}
    						}
    					}
    					if (leader != null) {
    						speed = followSpeed;
    					}
    					if (blocker == null
    							&& Float.isNaN(driftAngle)
    							&& this.endAngle > 20f
    							&& prevIndex() != world.track.startIndex) {
    						GeometryUtils.fill(dir, 0);
    						for (int fcn_i = neighborOrder.length - 1; fcn_i >= 0; fcn_i--) {
    							int ad_i = neighborOrder[fcn_i];
    							float diff = neighborAngles[ad_i];
    							if (!(diff < -30f) && !(120f < diff)) {
    								Unit ad = (Unit) world.units.elementAt(ad_i);
    								float cr = 1800f / findSegment(ad.prevIndex(), ad.posX, ad.posY).width;
    								float sr0 = ad.endAngle - cr;
    								float sr1 = ad.endAngle + cr;
    								int l0 = RanchState.clamp((int) (dir.length * sr0 / 100f), 0, dir.length - 1);
    								int l1 = RanchState.clamp((int) (dir.length * sr1 / 100f), 0, dir.length - 1);
    								for (; l0 <= l1; l0++) {
    									if (dir[l0] != Integer.MAX_VALUE) {
    										dir[l0]++;
    										if (ad.speed < speed || ad.computeSpeed() < computeSpeed()) {
    											dir[l0] = Integer.MAX_VALUE;
    										}
    										if (diff < 75f) {
    											dir[l0] = Integer.MAX_VALUE;
    										}
    									}
    								}
    							}
    						}
    						dir[dir.length - 1] = Integer.MAX_VALUE;
    						dir[0] = Integer.MAX_VALUE;
    						for (int ns_i = RanchState.clamp((int) (this.endAngle * dir.length / 100f), 0, dir.length - 1);
    								ns_i < dir.length; ns_i++) {
    							dir[ns_i] = Integer.MAX_VALUE;
    						}
    						for (int k = 0; k < dir.length; k++) {
    							if (dir[k] != Integer.MAX_VALUE) {
    								dir[k] += k * 10;
    							}
    						}
    						int[] dirOrder = new int[dir.length];
    						for (int from_i = 0; from_i < dirOrder.length; from_i++) {
    							dirOrder[from_i] = from_i;
    						}
    						for (int i = 0; i < dirOrder.length - 1; i++) {
    							for (int j = dirOrder.length - 1; j > i; j--) {
    								if (dir[dirOrder[j - 1]] > dir[dirOrder[j]]) {
    									GeometryUtils.swap(dirOrder, j - 1, j);
    								}
    							}
    						}
    						for (int i = 0; i < dirOrder.length; i++) {
    							int j = dirOrder[i];
    							if (dir[j] == Integer.MAX_VALUE || canAdvance(j * delta + delta / 2f, 0, true)) {
    								break;
    							}
    						}
    					}
    				}
    				Trace.stage = 1020;
    				Trace.stage = 1021;
    				if (--updateDelay <= 0) {
    					if (boostReserve > 0f) {
    						baseAccel = boostReserve / 2f + baseAccel;
    						boostReserve /= 2f;
    						if (boostReserve < 1f) {
    							boostReserve = 0f;
    						}
    					}
    					activateSkill(17);
    					int[] arr = findActiveSkill(17);
    					if (arr != null) {
    						Ability trainer = world.abilityTable[arr[0]];
    						int s = trainer.valueFor(17, arr[1]) + 2;
    						int c = adjustValue(trainer, arr[1]);
    						baseAccel += Easing.ease(s, 0f, c, arr[2], 50f);
    						if (++arr[2] >= c) {
    							removeSkill(arr);
    						}
    					}
    					if (canUseSpecial()) {
    						activateSkill(16);
    					}
    					int[] arr2 = findActiveSkill(16);
    					if (arr2 != null) {
    						Ability trainer = world.abilityTable[arr2[0]];
    						baseAccel += trainer.valueFor(16, arr2[1]) / 3f;
    						int c = adjustValue(trainer, arr2[1]);
    						if (++arr2[2] >= c) {
    							removeSkill(arr2);
    						}
    					}
    					float wheelDynamics = baseAccel * accelFactor;
    					if (speed < goalSpeedLimit) {
    						if (speed == 0f && 1f * wheelDynamics > 0f) {
    							RanchState sp = world;
    							float nasx = posX;
    							float[][] table = RanchState.smokeOffsets;
    							int dir = this.direction;
    							float nasy = posY;
    							float[][] table1 = RanchState.smokeOffsets;
    							int dir1 = this.direction;
    							float[][] table2 = RanchState.smokeOffsets;
    							int dir2 = this.direction;
    							float[][] table3 = RanchState.smokeOffsets;
    							int dir3 = this.direction;
    							RanchState.emitSmoke();
    						}
    						speed = RanchState.min(wheelDynamics * 1f + speed, goalSpeedLimit);
    					} else if (speed > goalSpeedLimit) {
    						float shift = (goalSpeedLimit - speed) / 10f * 1f;
    						if (shift < -0.25f) {
    							RanchState sp = world;
    							float nasx = posX;
    							float nasy = posY;
    							float vx = velX;
    							float vy = velY;
    							RanchState.emitSmoke();
    						}
    						speed = shift + speed;
    					}
    				}
    				Trace.stage = 1022;
    				Vec2 vel_orig = new Vec2();
    				try {
    					if (guide != null && !guide.hasFlag(64)) {
    						if (guide.hasFlag(8)) {
    							// 円周に沿って進む
    							float dx = posX - guide.points[0];
    							float dy = posY - guide.points[1];
    							float distance = dx / 10f * (dx / 10f) + dy / 10f * (dy / 10f);
    							if (distance > 0f) {
    								float radius = (float) Math.sqrt(distance) * 10f;
    								if (4f <= Math.abs(radius - guide.minDist)) {
    									guideEnded = true;
    								}
    								float radian = Geometry.angle(dx / 10f, dy / 10f);
    								float[] centerA = guide.points;
    								Trig.cos(radian);
    								float[] centerB = guide.points;
    								Trig.sin(radian);
    								float circumference = 6.2831855f * radius;
    								float arc = radian * circumference / 360f + speed * 1f * guide.count * -1f;
    								if (!Float.isNaN(circumference)) {
    									float nextRadian = arc * 360f / circumference;
    									float arcX = guide.points[0] + Trig.cos(nextRadian) * radius;
    									float centerY = guide.points[1];
    									float arcY = Trig.sin(nextRadian) * radius + centerY;
    									vel_orig.set(arcX - posX, 0f, arcY - posY);
    								}
    							}
    							float closest = Float.MAX_VALUE;
    							Unit ahead = null;
    							int[] neighborOrder = sortNeighbors(4, true);
    							float ex = posX;
    							float ez = posY;
    							double jx = dirX;
    							float s1 = speed;
    							double jz = dirY;
    							float s2 = speed;
    							TrackLayout.Curve curve = (TrackLayout.Curve) world.track.elements[rseg];
    							for (int i = 0; i < neighborOrder.length; i++) {
    								int fcn_i = neighborOrder[i];
    								Unit other = (Unit) world.unitGroups[1].elementAt(fcn_i);
    								if (other != this) {
    									float gap = other.trackDistance - trackDistance;
    									if (!curve.isForward()) {
    										gap = -gap;
    									}
    									float diff = neighborAngles[fcn_i];
    									if (-30f <= diff && diff <= 30f && 0f < gap && gap < 5f && closest > gap) {
    										closest = gap;
    										ahead = other;
    									}
    								}
    							}
    							if (ahead != null) {
    								float blend = 1f - RanchState.max(closest - 5f, 0f) / 5f;
    								vel_orig.normalize();
    								vel_orig.set((float) (vel_orig.x * (1f - blend) + ahead.dirX * blend), 0f,
    										(float) (vel_orig.z * (1f - blend) + ahead.dirY * blend));
    							}
    						} else {
    							vel_orig.set(guide.start[0] - posX, 0f, guide.start[1] - posY);
    						}
    						vel_orig.normalize();
    					} else {
    						vel_orig.set(segmentDir.x, 0f, segmentDir.z);
    					}
    				} catch (Exception lone) {
    					vel_orig.set(segmentDir.x, 0f, segmentDir.z);
    				}
    				Trace.stage = 1023;
    				boolean onCircle = guide != null && guide.hasFlag(8);
    				float curSpeed = speed;
    				float limitSpeed = curSpeed < 1f ? 1f : curSpeed;
    				float radianLimit = computeSpeed(computeTurnRate(), limitSpeed);
    				float goalRadian;
    				if (guide != null && guide.hasFlag(16)) {
    					goalRadian = guide.brakeCost;
    				} else {
    					goalRadian = (360f + (Geometry.angle(vel_orig.x, -vel_orig.getZ()) - 45f)) % 360f;
    				}
    				float diff = Math.abs(heading - goalRadian);
    				if (diff > 180f) {
    					if (heading < goalRadian) {
    						goalRadian -= 360f;
    					} else {
    						goalRadian += 360f;
    					}
    					diff = Math.abs(heading - goalRadian);
    				}
    				if (onCircle || !(diff > radianLimit)) {
    					radianLimit = diff;
    				}
    				if (heading < goalRadian) {
    					heading = radianLimit * 1f + heading;
    				} else {
    					heading -= radianLimit * 1f;
    				}
    				if (heading < 0f) {
    					heading += (float) (((int) heading / -360 + 1) * 360);
    				}
    				heading %= 360f;
    				Trace.stage = 1024;
    				double rad2 = (heading + 45.0) * 3.1415927410125732 / 180.0;
    				dirX = Math.cos(rad2);
    				dirY = -Math.sin(rad2);
    				Trace.stage = 1025;
    				velX = (float) (dirX * speed);
    				velY = (float) (dirY * speed);
    				if (guideEnded) {
    					endAvoid();
    				}
    			}
    			pendingDx = velX;
    			pendingDy = velY;
    			Trace.stage = 1026;
    			// 目標の車線へ横移動する
    			if (!Float.isNaN(driftAngle) && world.track != null) {
    				if (sensors.size() > 0 && ((AvoidState) sensors.firstElement()).hasFlag(8)) {
    					driftAngle = Float.NaN;
    				} else {
    					TrackLayout.Straight segment = findSegment(prevIndex(), posX, posY);
    					// The lane change moves across the track: the piece's tangent.
    					this.sideDir = segment.tangent;
    					float dA = Math.abs(this.endAngle - driftAngle);
    					float s_r = RanchState.min(dA, drifting ? 0.25f : 1f);
    					float oppositeDirection = segment.width * s_r / 100f;
    					Vec2 vector = this.sideDir;
    					double sideX = dirY;
    					double sideZ = -dirX;
    					float wheelDirection = 0f;
    					if (this.endAngle < driftAngle) {
    						wheelDirection = Geometry.dot((float) sideX, (float) sideZ,
    								vector.getX() * oppositeDirection, oppositeDirection * vector.getZ());
    					} else if (driftAngle < this.endAngle) {
    						wheelDirection = Geometry.dot((float) sideX, (float) sideZ,
    								-vector.getX() * oppositeDirection, oppositeDirection * -vector.getZ());
    					}
    					velX = (float) (sideX * wheelDirection + velX);
    					velY = (float) (wheelDirection * sideZ + velY);
    					if (dA - s_r <= 0.001f) {
    						driftAngle = Float.NaN;
    					}
    				}
    			}
    			Trace.stage = 1027;
    			velX += pushX;
    			velY += pushY;
    			if (world.track != null) {
    				// 押された分の速度を減衰させる
    				pushX += -pushX * 0.25f * 1f;
    				pushY += -pushY * 0.25f * 1f;
    				if (pushX * pushX + pushY * pushY < 0.010000001f) {
    					pushY = 0f;
    					pushX = 0f;
    				}
    			}
    		}
    	}
    }

    private void playJoy() {
    	tryTrigger(housing);
    }

    private boolean isJumping() {
    	return targetId != -1 && world.jockeys[targetId].jumpState != -1;
    }

    private void endAvoid() {
    	for (int i = 0; i < sensors.size(); i++) {
    		AvoidState s = (AvoidState) sensors.elementAt(i);
    		if (s.hasFlag(1)) {
    			sensors.removeElementAt(i);
    			// As a passed sensor (updateRacer): one that leads on chooses the route ahead.
    			if (s.hasFlag(4)) {
    				selectRoute((routeElement + 1 + s.priority) % world.track.elements.length);
    			}
    			return;
    		}
    	}
    }

    public Item facility;
    public int targetLane;
    public Racehorse cell;
    public int state;
    public float progress;
    public int counter;
    public int timer;
    public int delay;
    public int tileX;
    public int tileY;
    private int[] cornerCells = new int[2];

    private void leaveQueue() {
        if (this.queuePosition != -1 && world.map != null) {
            int i = 0;
            while (i < world.units.size()) {
                Unit unit = (Unit) world.units.elementAt(i);
                if (unit != this && unit.actionTarget == this.actionTarget) {
                    int[] command = unit.peekCommand();
                    if (command != null && command[0] == 10 && command.length != 2) {
                        command[2] = unit.queuePosition + 1;
                    }
                }
                i++;
            }
        }
        setAction(0);
        clearCommands();
        clearTargets();
        updateTarget();
    }

    private int[] computeAnchor() {
        // Returns null when pairedIndex is -1 or no unit is found. Otherwise it returns the shared
        // cornerCells array, which each call overwrites.
        int[] anchor = null;
        if (this.pairedIndex != -1) {
            Unit unit = this;
            if (this.unitKind == 0) {
                unit = world.findUnit((Racehorse) world.horses.elementAt(this.pairedIndex));
            }
            if (unit != null) {
                anchor = this.cornerCells;
                if (unit.housing != null) {
                    int[] region = unit.housing.getRegion(unit.housingSlot, 3);
                    anchor[0] = region[0];
                    anchor[1] = region[1];
                } else {
                    Tile tile = unit.getStandingTile();
                    // Example: tile pixel (100,50) gives (128,66), and with unitKind 0 (122,69).
                    anchor[0] = (tile.pixelX + 30) - 2;
                    anchor[1] = (tile.pixelY + 15) + 1;
                }
                if (this.unitKind == 0) {
                    anchor[0] = anchor[0] - 6;
                    anchor[1] = anchor[1] + 3;
                }
            }
        }
        return anchor;
    }

    private void updateTarget() {
        if (this.course != null) {
            if (world.map.mapObjects.indexOf(this.course) == -1 || world.map.isHitAt(this.posX, this.posY)) {
                this.course = null;
                return;
            }
            setAction(0);
            int[] iArr;
            if (this.course.terrain.index == 88) {
                iArr = this.course.getRegion(this.courseLap, -1);
                int regionX = iArr[0];
                int regionY = iArr[1];
                int dockX = iArr[0] + 20;
                int dockY = iArr[1] - 10;
                int approachX = dockX - 12;
                int approachY = dockY - 6;
                float dx = this.posX - (approachX - 12);
                float dy = this.posY - (approachY + 6);
                if ((dx * dx) + (dy * dy) <= 9.0f) {
                    queueMove(approachX, approachY);
                    queueOrder(dockX, dockY, 1);
                    queueOrder(regionX, regionY, 1);
                }
            }
            iArr = this.course.getBounds(this.courseLap);
            float dx = iArr[0] - this.posX;
            float dy = iArr[1] - this.posY;
            if ((dx * dx) + (dy * dy) > 4.0f) {
                queueWalkTo(iArr[0], iArr[1]);
            }
            queueCommand(new int[]{21});
        }
    }

    private boolean attachToSlot() {
        boolean found = false;
        if (this.unitKind == 1 || this.unitKind == 0) {
            if (this.unitKind == 1) {
                Racehorse partner;
                if (!this.cell.isFoal) {
                    partner = this.cell.findFoal();
                } else {
                    partner = this.cell.dam();
                }
                if (partner != null && partner.state == 2) {
                    Unit unit = world.findUnit(partner);
                    if (unit != null && unit.housing != null) {
                        this.housing = unit.housing;
                        this.housingSlot = unit.housingSlot;
                        if (this.cell.isFoal) {
                            this.housing.occupants[this.housingSlot] = this;
                        }
                        return true;
                    }
                }
            }
            // Other unitKind values never attach and return false. Otherwise it takes the first free
            // slot of the first object that is not busy.
            int type = this.unitKind == 0 ? 61 : 64;
            Vector objects = world.map.objectsByType[type];
            for (int i = 0; i < objects.size(); i++) {
                app.map.MapObject object = (app.map.MapObject) objects.elementAt(i);
                if (!object.isBusy()) {
                    for (int slot = 0; slot < object.occupants.length; slot++) {
                        if (object.occupants[slot] == null) {
                            this.housing = object;
                            this.housingSlot = slot;
                            object.occupants[slot] = this;
                            return true;
                        }
                    }
                }
            }
        }
        return found;
    }

    private static float computeSpeed(float distance, float time) {
        if (time * time <= 0.0f) {
            return 32.0f;
        }
        return RanchState.min((distance * 32.0f) / (time * time), 32.0f);
    }

    private int adjustValue(Ability rating, int level) {
        int value = rating.getRating(level);
        // With neither staminaLeft nor gutsLeft the rating is quartered with integer division, e.g. 7
        // becomes 1.
        return (this.staminaLeft > 0 || this.gutsLeft > 0) ? value : value / 4;
    }

    private Frame searchRoute(int index, float ox, float oy, float startPercent, float minDist, float maxDist) {
        return searchRouteFull(index, ox, oy, Float.NaN, Float.NaN, Float.NaN, Float.NaN, startPercent, minDist, maxDist);
    }

    private Frame searchRouteFull(int index, float ox, float oy, float startX, float startY, float dirX, float dirY,
            float startPercent, float minDist, float maxDist) {
        Curve curve = (Curve) world.track.elements[index];
        if (curve.isForward()) {
            maxDist = 100.0f - maxDist;
        }
        int direction = curve.angleDelta;
        int lastStep = 0;
        // Extends the route over the following corners while they turn the same way.
        for (int k = 0; k < blocked.length; k++) {
            blocked[k] = false;
            int nextIndex = ((lastStep * 2) + index) % world.track.elements.length;
            Curve exitCurve = (Curve) world.track.elements[nextIndex];
            if (lastStep >= eventQueue.size) {
                eventQueue.add(new Frame());
            }
            Frame routeFrame = (Frame) eventQueue.items[lastStep];
            int brk = 0;

            if (lastStep == 0) {
                if (Float.isNaN(startPercent)) {
                    routeFrame = searchRouteIntoFull(index, ox, oy, startX, startY, dirX, dirY, minDist, maxDist, routeFrame);
                } else {
                    routeFrame = searchRouteInto(index, ox, oy, startPercent, minDist, maxDist, routeFrame);
                }
                if (routeFrame.done) {
                    break;
                }
            } else {
                if ((exitCurve.angleDelta * direction) < 0) {
                    break;
                }
                float clipMax;
                if (exitCurve.isForward()) {
                    clipMax = (100.0f - maxDist);
                } else {
                    clipMax = maxDist;
                }
                routeFrame = searchRouteInto(nextIndex, Float.NaN, Float.NaN, clipMax, minDist, maxDist, routeFrame);
                if (routeFrame.done) {
                    break;
                }
                Frame prev = (Frame) eventQueue.items[lastStep - 1];
                float[] endPos = prev.endPos;
                float dx = prev.matrix[2][0] - prev.matrix[1][0];
                float dy = prev.matrix[2][1] - prev.matrix[1][1];
                if (Geometry.projection(endPos[0], endPos[1], dx + endPos[0], endPos[1] + dy, routeFrame.startPos[0],
                        routeFrame.startPos[1]) >= 0.0f) {
                    boolean blockedAny = false;
                    for (int m = 0; m < lastStep; m++) {
                        if (blocked[m]) {
                            blockedAny = true;
                            break;
                        }
                    }
                    if (blockedAny) {
                        break;
                    }
                    brk = 1;
                } else {
                    brk = 0;
                }
                if (Float.isNaN(startPercent)) {
                    routeFrame = buildRouteStep(index, ox, oy, startX, startY, dirX, dirY, minDist, maxDist, routeFrame,
                            lastStep + 1);
                } else {
                    routeFrame = buildRouteStepSimple(index, ox, oy, startPercent, minDist, maxDist, routeFrame, lastStep + 1);
                }
                if (routeFrame.done) {
                    break;
                }
            }
            if (!isOccupying(routeFrame)) {
                blocked[k] = true;
            }
            lastStep++;
            if (brk != 0) {
                break;
            }
        }
        Frame frame;
        for (int i = lastStep - 1; i >= 0; i--) {
            frame = (Frame) eventQueue.items[i];
            if (!frame.done && blocked[i]) {
                return frame;
            }
        }
        frame = (Frame) eventQueue.items[0];
        for (float f = minDist - 5.0f; f >= 0.0f; f -= 5.0f) {
            if (Float.isNaN(startPercent)) {
                frame = searchRouteIntoFull(index, ox, oy, startX, startY, dirX, dirY, f, maxDist, frame);
            } else {
                frame = searchRouteInto(index, ox, oy, startPercent, f, maxDist, frame);
            }
            if (!frame.done && !isOccupying(frame)) {
                return frame;
            }
        }
        for (float f = maxDist - 5.0f; f >= minDist; f -= 5.0f) {
            if (Float.isNaN(startPercent)) {
                frame = searchRouteIntoFull(index, ox, oy, startX, startY, dirX, dirY, f, maxDist, frame);
            } else {
                frame = searchRouteInto(index, ox, oy, startPercent, f, maxDist, frame);
            }
            if (!frame.done && !isOccupying(frame)) {
                return frame;
            }
        }
        return (Frame) eventQueue.items[0];
    }

    private Frame searchRouteIntoFull(int segmentIndex, float fromX, float fromY, float startX, float startY,
            float dirX, float dirY, float lanePercent, float exitPercent, Frame frame) {
        return buildRouteStep(segmentIndex, fromX, fromY, startX, startY, dirX, dirY, lanePercent, exitPercent, frame, 1);
    }

    private Frame buildRouteStep(int segmentIndex, float fromX, float fromY, float startX, float startY,
            float dirX, float dirY, float lanePercent, float exitPercent, Frame frame, int step) {
        float maxAngle = angleDegrees(computeSpeed(), computeTurnRate());
        return buildSegment(segmentIndex, fromX, fromY, startX, startY, dirX, dirY, lanePercent, exitPercent, frame, step,
                maxAngle);
    }

    private static Frame buildSegment(int segmentIndex, float fromX, float fromY, float startX, float startY,
            float dirX, float dirY, float lanePercent, float exitPercent, Frame frame, int step, float maxAngle) {
        if (frame == null) {
            frame = sharedFrame;
        }
        frame.reset();
        try {
            float lane = RanchState.clamp(lanePercent, 0.0f, 100.0f);
            float exit = RanchState.clamp(exitPercent, 0.0f, 100.0f);
            TrackLayout layout = world.track;
            int stepIndex = step - 1;
            Straight straight = (Straight) layout.elements[(segmentIndex - 1 + layout.elements.length)
                    % layout.elements.length];
            // Worked indices for segmentIndex 3, 10 elements: step 1 uses curve 3, exitStraight 4,
            // exitCurve 5. Step 2 uses curve 3, exitStraight 6, exitCurve 7, with the straight between at
            // 4. Step 3 uses curve 5, exitStraight 8.
            Curve curve = (Curve) layout.elements[(segmentIndex + stepIndex - stepIndex % 2) % layout.elements.length];
            Straight exitStraight = (Straight) layout.elements[(stepIndex * 2 + segmentIndex + 1) % layout.elements.length];
            Curve exitCurve = (Curve) layout.elements[(stepIndex * 2 + segmentIndex + 2) % layout.elements.length];
            frame.startNode = straight;
            frame.startEdge = curve;
            frame.endNode = exitStraight;
            frame.endEdge = exitCurve;
            Vec2[] edge = exitStraight.innerEdge;
            Vec2 curveStart = curve.startPoint;
            Vec2 curveEnd = curve.endPoint;
            int sign;
            if (curve.isForward()) {
                edge = exitStraight.outerEdge;
                curveStart = curve.endPoint;
                curveEnd = curve.startPoint;
                sign = -1;
            } else {
                sign = 1;
            }
            float angle = Math.abs(GeometryUtils.angleDiff(Geometry.angle(dirX, dirY),
                    Geometry.angle(exitStraight.normal.x, exitStraight.normal.z)));
            if (!(angle <= 1.0f) && !(179.0f <= angle)) {
                Vec2 borderOff = new Vec2(exitStraight.tangent.x * sign * exitStraight.radius * exit / 100.0f,
                        exit * (exitStraight.tangent.z * sign * exitStraight.radius) / 100.0f);
                Vec2 start = new Vec2(startX, startY);
                Vec2 border = new Vec2(edge[1].x + borderOff.x, edge[1].z + borderOff.z);
                Vec2 corner = Geometry.intersect(start, new Vec2(startX + dirX, startY + dirY), border,
                        new Vec2(edge[0].x + borderOff.x - exitStraight.normal.x,
                                edge[0].z + borderOff.z - exitStraight.normal.z));
                float lineX;
                float lineY;
                float lineX2;
                float lineY2;
                float axisY;
                float axisX;
                if (stepIndex % 2 == 1) {
                    Straight between = (Straight) layout.elements[(segmentIndex + stepIndex) % layout.elements.length];
                    Vec2[] betweenEdge = between.innerEdge;
                    if (curve.isForward()) {
                        betweenEdge = between.outerEdge;
                    }
                    axisX = sign * -between.tangent.x;
                    axisY = -between.tangent.z * sign;
                    float offset = between.radius * lane / 100.0f;
                    float offX = between.tangent.x * offset * sign;
                    float offY = between.tangent.z * offset * sign;
                    lineX = betweenEdge[0].x + offX;
                    lineY = betweenEdge[0].z + offY;
                    lineX2 = offX + betweenEdge[1].x;
                    lineY2 = betweenEdge[1].z + offY;
                } else {
                    Vec2 from1 = new Vec2(start.x - corner.x, start.z - corner.z);
                    Vec2 from2 = new Vec2(border.x - corner.x, border.z - corner.z);
                    float dist1 = (from1.x * from1.x) + (from1.z * from1.z);
                    float dist2 = (from2.x * from2.x) + (from2.z * from2.z);

                    Vec2 n1 = new Vec2(from1);
                    Vec2 n2 = new Vec2(from2);
                    try {
                        n1.normalize();
                        n2.normalize();
                    } catch (Exception e) {
                        return frame;
                    }

                    float sumX = n1.x + n2.x;
                    float sumY = n1.z + n2.z;
                    float sumLen = (float) Math.sqrt((sumX * sumX) + (sumY * sumY));
                    axisX = sumX / sumLen;
                    axisY = sumY / sumLen;

                    float reach;
                    if (dist1 < dist2) {
                        reach = Geometry.dot(axisX, axisY, from1.x, from1.z);
                    } else {
                        reach = Geometry.dot(axisX, axisY, from2.x, from2.z);
                    }
                    float spanX = curveEnd.x - curveStart.x;
                    float spanY = curveEnd.z - curveStart.z;
                    float px = spanX * lane / 100.0f + curveStart.x;
                    float py = spanY * lane / 100.0f + curveStart.z;
                    float laneReach = Geometry.dot(axisX, axisY, px - corner.x, py - corner.z);
                    if (!(reach < laneReach)) {
                        reach = laneReach;
                    }
                    lineX = axisX * reach + corner.x;
                    lineY = corner.z + reach * axisY;
                    lineX2 = lineX + axisY;
                    lineY2 = lineY + -axisX;
                }
                if (stepIndex != 0 || !(Geometry.dot(lineX - corner.x, lineY - corner.z, axisX, axisY) < 0.0f)) {
                    float entryX = start.x;
                    float entryY = start.z;
                    Vec2 isect = Geometry.lineIntersection(start.x, start.z, corner.x, corner.z, lineX, lineY, lineX2,
                            lineY2);
                    Vec2 isect2 = Geometry.lineIntersection(corner.x, corner.z, border.x, border.z, lineX, lineY, lineX2,
                            lineY2);
                    float[] accelEnd = RanchState.innerArc(isect.x, isect.z, corner.x, corner.z, isect2.x, isect2.z);
                    System.arraycopy(accelEnd, 0, frame.endVel, 0, accelEnd.length);
                    float[] accelStart = RanchState.outerArc(isect.x, isect.z, corner.x, corner.z, isect2.x, isect2.z);
                    System.arraycopy(accelStart, 0, frame.accel, 0, accelEnd.length);
                    frame.matrix[0][0] = isect.x;
                    frame.matrix[0][1] = isect.z;
                    frame.matrix[1][0] = corner.x;
                    frame.matrix[1][1] = corner.z;
                    frame.matrix[2][0] = isect2.x;
                    frame.matrix[2][1] = isect2.z;
                    float endX = accelStart[0];
                    float endY = accelStart[1];
                    float endZ = accelStart[2];
                    float accelX;
                    float accelY;
                    float accelZ;
                    search: {
                        if (curve.isForward() != frame.endEdge.isForward()) {
                            Straight endNode = frame.endNode;
                            float cx = endNode.innerEdge[0].x + (endNode.innerEdge[1].x - endNode.innerEdge[0].x) / 2.0f;
                            float cy = endNode.innerEdge[0].z + (endNode.innerEdge[1].z - endNode.innerEdge[0].z) / 2.0f;
                            float dx = endNode.outerEdge[0].x + (endNode.outerEdge[1].x - endNode.outerEdge[0].x) / 2.0f;
                            float dy = endNode.outerEdge[0].z + (endNode.outerEdge[1].z - endNode.outerEdge[0].z) / 2.0f;
                            int notReversed = !world.track.reversed ? 1 : 0;
                            // Walks from the outer arc towards the inner one until the point lies on the wanted side.
                            for (float verif = 100.0f; verif >= 0.0f; verif -= 10.0f) {
                                accelX = accelEnd[0] + (accelStart[0] - accelEnd[0]) * verif / 100.0f;
                                accelY = accelEnd[1] + (accelStart[1] - accelEnd[1]) * verif / 100.0f;
                                accelZ = accelEnd[2] + (accelStart[2] - accelEnd[2]) * verif / 100.0f;
                                float mid = Geometry.projection(corner.x, corner.z, corner.x + exitStraight.normal.x,
                                        corner.z + exitStraight.normal.z, accelX, accelY);
                                int side = Geometry.side(corner.x + exitStraight.normal.x * mid,
                                        corner.z + mid * exitStraight.normal.z, cx, cy, dx, dy);
                                if (notReversed == 0 ? side != 1 : side != -1) {
                                    break search;
                                }
                            }
                        }
                        accelX = endX;
                        accelZ = endZ;
                        accelY = endY;
                    }
                    if (!Float.isNaN(fromX) && !Float.isNaN(maxAngle)
                            && Geometry.projection(fromX, fromY, fromX + dirX, fromY + dirY, accelX, accelY) < 0.0f) {
                        float arg2 = Geometry.projection(fromX, fromY, fromX + dirX, fromY + dirY, accelEnd[0],
                                accelEnd[1]);
                        float arg4 = Geometry.projection(fromX, fromY, fromX + dirX, fromY + dirY, accelStart[0],
                                accelStart[1]);
                        if (arg2 < 0.0f) {
                            arg2 = -1.0f * arg2;
                        }
                        float t = arg2 * 100.0f / ((arg4 < 0.0f ? arg4 * -1.0f : arg4) + arg2);
                        accelX = accelEnd[0] + (accelStart[0] - accelEnd[0]) * t / 100.0f;
                        accelY = accelEnd[1] + (accelStart[1] - accelEnd[1]) * t / 100.0f;
                        accelZ = accelEnd[2] + t * (accelStart[2] - accelEnd[2]) / 100.0f;
                        Geometry.projection(fromX, fromY, fromX + dirX, fromY + dirY, accelX, accelY);
                    }
                    frame.startVel[0] = accelX;
                    frame.startVel[1] = accelY;
                    frame.startVel[2] = accelZ;
                    float back = Geometry.projection(corner.x, corner.z, corner.x - dirX, corner.z - dirY, accelX, accelY);
                    frame.startPos[0] = corner.x - dirX * back;
                    frame.startPos[1] = corner.z - back * dirY;
                    float along = Geometry.projection(corner.x, corner.z, corner.x + exitStraight.normal.x,
                            corner.z + exitStraight.normal.z, accelX, accelY);
                    frame.endPos[0] = corner.x + exitStraight.normal.x * along;
                    float[] endPos = frame.endPos;
                    float cornerY = corner.z;
                    endPos[1] = along * exitStraight.normal.z + cornerY;
                    if (Float.isNaN(frame.startPos[0] + frame.startPos[1] + frame.endPos[0] + frame.endPos[1]
                            + frame.startVel[0] + frame.startVel[1] + frame.startVel[2])) {
                        frame.reset();
                        frame.done = true;
                    } else {
                        frame.done = false;
                    }
                }
            }
        } catch (Exception e) {
            frame.reset();
        }
        return frame;
    }

    private Frame searchRouteInto(int segmentIndex, float fromX, float fromY, float startPercent, float lanePercent,
            float exitPercent, Frame frame) {
        return buildRouteStepSimple(segmentIndex, fromX, fromY, startPercent, lanePercent, exitPercent, frame, 1);
    }

    private Frame buildRouteStepSimple(int segmentIndex, float fromX, float fromY, float startPercent,
            float lanePercent, float exitPercent, Frame frame, int step) {
        float maxAngle = angleDegrees(computeSpeed(), computeTurnRate());
        return buildSegmentAt(segmentIndex, fromX, fromY, startPercent, lanePercent, exitPercent, frame, step, maxAngle);
    }

    public static Frame buildSegmentAt(int segmentIndex, float fromX, float fromY, float startPercent,
            float lanePercent, float exitPercent, Frame frame, int step, float maxAngle) {
        TrackLayout layout = world.track;
        float start = RanchState.clamp(startPercent, 0.0f, 100.0f);
        float lane = RanchState.clamp(lanePercent, 0.0f, 100.0f);
        float exit = RanchState.clamp(exitPercent, 0.0f, 100.0f);
        Straight straight = (Straight) layout.elements[(segmentIndex - 1 + layout.elements.length) % layout.elements.length];
        Curve curve = (Curve) layout.elements[segmentIndex];
        Vec2[] vec2Arr = straight.innerEdge;
        int i;
        if (curve.isForward()) {
            start = 100.0f - start;
            vec2Arr = straight.outerEdge;
            i = -1;
        } else {
            i = 1;
        }
        float offsetX = straight.tangent.x * i * straight.radius * start / 100.0f;
        float offsetY = i * straight.tangent.z * straight.radius * start / 100.0f;
        return buildSegment(segmentIndex, fromX, fromY, vec2Arr[0].x + offsetX, vec2Arr[0].z + offsetY,
                straight.normal.x, straight.normal.z, lane, exit, frame, step, maxAngle);
    }

    private static int[] rankWindow = new int[2];
    public RaceProgram target;
    public float altitude;
    public int prevStepPhase;
    public int stepPhase;
    public int effectElapsed;
    public int effectType;
    public int routeState;
    public int displayAmount;
    public int pendingAmount;
    public int countTicks;
    public int transferred;
    public int transferLimit;
    private int lastEvent;
    public app.map.MapObject targetUnit;
    public int trailAge;
    public int trailCount;
    public int recoverGauge;
    public int routeSlot;
    public int routeIndex;
    public int effectFlags;
    public int lap;
    public boolean offRoad;
    private int pathCount = 0;
    private int pathIndex = 0;
    private float[][] rangeBuffer = null;

    public final boolean step() {
        lastEvent = -1;
        if (effectType != -1 && effectDelay-- <= 0 && ++effectElapsed >= bumpCount) {
            effectType = -1;
        }
        boolean result;
        if (!isInRace()) {
            if (action != 8) {
                Jockey entry = getPerson();
                // Recover the first stat while it is below its maximum
                if (this.unitKind == 0) {
                    if (entry.getStat(0) < entry.getMaxCap()) {
                        if ((recoverGauge += 5) >= 100) {
                            entry.stats[0]++;
                            recoverGauge = 0;
                        }
                    } else {
                        recoverGauge = 0;
                    }
                } else if (this.unitKind == 1) {
                    if (cell.getStat(0) < cell.getStatMax(0)) {
                        if ((recoverGauge += 3) >= 100) {
                            cell.stats[0]++;
                            recoverGauge = 0;
                        }
                    } else {
                        recoverGauge = 0;
                    }
                }
                if (!runCommands()) {
                    return false;
                }
                if (action == 0) {
                    if (velX == 0.0F && velY == 0.0F) {
                        animFrame = 0;
                    } else {
                        animFrame = (animFrame + 1) % 1073741823;
                    }
                } else if (action == 6) {
                    animFrame = (animFrame + 1) % 1073741823;
                } else if (action == 5) {
                    if (targetUnit == null || targetUnit.terrain.outline == null) {
                        animFrame = (animFrame + 1) % 1073741823;
                    } else if (!(velX * velX + velY * velY < 0.1F)) {
                        animFrame = (animFrame + 1) % Integer.MAX_VALUE;
                    } else {
                        animFrame = 0;
                    }
                } else {
                    animFrame = 0;
                }
                if (velX * velX + velY * velY >= 1.243225F
                        && (action != 5 || targetUnit == null || targetUnit.terrain.outline == null)) {
                    float dirX = velX + velY * 30.0F / 15.0F;
                    float dirY = velY - velX * 15.0F / 30.0F;
                    float absDirX = dirX >= 0 ? dirX : -dirX;
                    float absDirY = dirY >= 0 ? dirY : -dirY;
                    if (absDirX > absDirY) {
                        if (dirX < 0) {
                            direction = 3;
                        } else {
                            direction = 1;
                        }
                    } else if (absDirX < absDirY) {
                        if (dirY < 0) {
                            direction = 0;
                        } else {
                            direction = 2;
                        }
                    }
                    if (this.unitKind == 1) {
                        direction *= 2;
                    }
                }
                Tile previousTile = getStandingTile();
                float prevX = posX;
                float prevY = posY;
                posX += velX;
                posY += velY;
                speed = velX * velX + velY * velY;
                Tile currentTile = getStandingTile();
                if (this.unitKind == 3 && !hasEffect(4) && !hasEffect(1) && world.isEventOn()) {
                    if (currentTile.getUnitTypeId() != 3) {
                        currentTile = null;
                    }
                    if (previousTile.getUnitTypeId() == 3) {
                        currentTile = previousTile;
                    }
                    if (currentTile != null) {
                        Tile entrance = currentTile.getGroup().getFrontTile();
                        int[] pos = entrance.getLabelPosition();
                        if (Geometry.cross(prevX, prevY, pos[0], pos[1], posX, pos[0], posY, pos[1]) <= 0.0F) {
                            int capacity = 0;
                            int usage = 0;
                            for (int i = 0; i < world.jockeys.length; i++) {
                                Jockey other = world.jockeys[i];
                                if (other.hasFlag(64)) {
                                    capacity += other.getMaxCap();
                                    usage += other.power;
                                }
                            }
                            int percent = usage * 100 / capacity;
                            int tier = 1;
                            if (percent > 1) {
                                tier = 2;
                            }
                            if (percent > 5) {
                                tier++;
                            }
                            if (percent > 10) {
                                tier++;
                            }
                            if (percent > 20) {
                                tier++;
                            }
                            if (percent > 35) {
                                tier++;
                            }
                            if (percent > 50) {
                                tier++;
                            }
                            int threshold = (percent > 75 ? tier + 1 : tier) + 3;
                            int level = world.getLevel();
                            int chance = 5;
                            if (level < threshold) {
                                threshold--;
                                chance = Interpolator.linearInt(100, 20, threshold, level, 0);
                            }
                            if (GeometryUtils.random(100) < chance) {
                                effectFlags |= 4;
                                clearCommands();
                                int[] exit = entrance.getDefaultOffset();
                                queueMove(exit[0], exit[1]);
                                queueArrival();
                            } else {
                                effectFlags |= 1;
                            }
                        }
                    }
                }
                velX = 0.0F;
                velY = 0.0F;
                Tile movedTile = getStandingTile();
                if (targetUnit != null && targetUnit == previousTile.getGroup()
                        && (targetUnit != movedTile.getGroup()
                        || !world.map.isInViewport(world.map.getTileAt(prevX, prevY)) && world.map.isInViewport(world.map.getTileAt(posX, posY)))) {
                    targetUnit = null;
                }
                if (trail != null && trail.size() > 0) {
                    trailAge++;
                    trailCount++;
                    if (trailAge >= 54) {
                        trailAge = 0;
                        trail.removeElementAt(0);
                    }
                }
                if (routeState == 1 && isOccupying(actionTarget)) {
                    routeState = 2;
                    routeIndex = world.findRoute(actionTarget, routeSlot);
                    if (routeIndex != -1) {
                        routeIndex++;
                        clearCommands();
                    }
                }
                // Count the pending amount up in steps of a fifth
                if (countTicks > 0) {
                    countTicks++;
                    Jockey.markDirty();
                    if (countTicks >= 21 && pendingAmount != 0) {
                        int amount = pendingAmount / 5;
                        if (amount == 0) {
                            if (pendingAmount > 0) {
                                amount = RanchState.min(1, pendingAmount);
                            }
                            if (pendingAmount < 0) {
                                amount = RanchState.max(-1, pendingAmount);
                            }
                        }
                        pendingAmount -= amount;
                        countTicks = 20;
                        displayAmount = RanchState.max(displayAmount + amount, 0);
                        transferred = RanchState.max(amount + transferred, 0);
                        if (transferred >= transferLimit) {
                            pendingAmount = 0;
                        }
                    }
                    if (countTicks >= 40) {
                        countTicks = 0;
                    }
                }
            }
            result = true;
        } else {
            boolean hasCommands = commandQueue.size() > 0;

            if (hasCommands && !runCommands()) {
                result = false;
            } else if (boosting) {
                if (!(action == 4)) {
                    blockTicks++;
                    if (blockTicks >= 60) {
                        setAction(4);
                    }
                }
                result = true;
            } else {
                if (!isInRace()) {
                    if (unitKind != 0 && unitKind != 3) {
                        if (velX == 0 && velY == 0) {
                            animFrame = 0;
                        } else {
                            animFrame = (animFrame + 1) % Integer.MAX_VALUE;
                        }
                    } else {
                        animFrame = (animFrame + 1) % Integer.MAX_VALUE;
                    }
                } else {
                    // Saves the previous step phase. The footstep check below fires only when
                    // stepPhase has changed this tick.
                    prevStepPhase = stepPhase;
                    if (action == 0) {
                        if (hasCommands) {
                            if (velX != 0 || velY != 0) {
                                animFrame = (animFrame + 1) % 1073741823;
                            }
                        } else {
                            if (pendingDx != 0 || pendingDy != 0) {
                                animFrame = (animFrame + 1) % 1073741823;
                            }
                            stepCounter++;
                            // stepPhase cycles through 0 to 3, advancing once every getSpeedTier
                            // ticks while the unit walks without commands.
                            if (stepCounter >= getSpeedTier()) {
                                stepPhase = (stepPhase + 1) % 4;
                                stepCounter = 0;
                            }
                        }
                    } else {
                        animFrame = 0;
                        stepPhase = 0;
                        stepCounter = 0;
                    }
                }

                if (unitKind != 0 && unitKind != 3) {
                    if (hasCommands) {
                        if (velX != 0 || velY != 0) {
                            float dirX = velX + velY * 30 / 15;
                            float dirY = velY - velX * 15 / 30;
                            float absDirX = dirX >= 0 ? dirX : -dirX;
                            float absDirY = dirY >= 0 ? dirY : -dirY;

                            if (absDirX > absDirY) {
                                if (dirX < 0) {
                                    direction = 6;
                                } else {
                                    direction = 2;
                                }
                            } else if (absDirX < absDirY) {
                                if (dirY < 0) {
                                    direction = 0;
                                } else {
                                    direction = 4;
                                }
                            }
                        }
                    } else if (isInRace()) {
                        if (world.activeRace.kind == 2) {
                            elapsedTicks++;
                        }

                        if (offRoad) {
                            idleTicks = 0;
                        }

                        // Each full 1000 idle ticks is one hit, and staminaLeft absorbs hits first. Any
                        // remaining hits cost 2 gutsLeft each. For example idleTicks 2500 with staminaLeft 1
                        // gives 2 hits: staminaLeft drops to 0, gutsLeft drops by 2, and 500 ticks carry
                        // over.
                        if (idleTicks >= 1000) {
                            int count = idleTicks / 1000;
                            idleTicks %= 1000;
                            int staminaDamage = RanchState.min(count, staminaLeft);
                            int gutsDamage = count - staminaDamage;

                            staminaLeft = RanchState.max(staminaLeft - staminaDamage, 0);
                            // This runs only while gutsLeft is left. Running out here ends mode 4 at
                            // once.
                            if (staminaLeft <= 0 && gutsLeft > 0) {
                                mode = 4;
                                gutsLeft = RanchState.max(gutsLeft - gutsDamage * 2, 0);
                                cooldown = 100;
                                drainCount++;
                                if (gutsLeft <= 0) {
                                    mode = 0;
                                }
                            }
                        }

                        if (mode == 4) {
                            if (staminaLeft > 0) {
                                mode = 0;
                            }
                        } else if (mode == 3) {
                            bonus = 1;
                        } else if (mode == 1) {
                            bonus = 1;
                        } else if (mode == 2) {
                            // Both terms are floored at 1 so the division cannot blow up. For
                            // example gutsLeft 20, remaining 100 and elapsed 50 give 20 / 2 = 10, the
                            // cap.
                            float remaining = world.track.loopLength -
                                this.distance;
                            float raceDuration = this.distance - exitY;
                            if (raceDuration <= 1) {
                                raceDuration = 1;
                            }
                            if (remaining <= 1) {
                                remaining = 1;
                            }
                            bonus = RanchState.clamp((int) (gutsLeft / (remaining / raceDuration)), 1, 10);
                        }

                        if (mode == 0 && gutsLeft > 0) {
                            cooldown = RanchState.max(cooldown - 1, 0);

                            if (!canUseSpecial()) {
                                boolean trailBlocked = false;
                                for (int i = 0; i < sensors.size(); i++) {
                                    AvoidState state = (AvoidState)
                                        sensors.elementAt(i);
                                    if (state.hasFlag(1)) {
                                        trailBlocked = state.hasFlag(8);
                                        break;
                                    }
                                }

                                if (!trailBlocked) {
                                    int[] ranges = rankWindow;
                                    ranges[1] = 0;
                                    ranges[0] = 0;

                                    // Pick the rank window in which the unit tries to push forward
                                    if (!canUseSpecial()) {
                                        TrackLayout layout = world.track;
                                        float covered = this.distance;
                                        float totalLength = layout.loopLength - layout.routeOffset;
                                        int laneCount = world.activeRace.lanes.length;
                                        int style = cell.style;
                                        int maxIdx = laneCount - 1;

                                        // A window of laneCount lies past the last index, so racePlace
                                        // cannot fall inside it. Style 0 gives the window [0, 0].
                                        if (style == 0) {
                                            ranges[0] = 0;
                                            ranges[1] = 0;
                                        } else if (style == 1) {
                                            if (elapsedTicks < 80) {
                                                ranges[0] = maxIdx + 1;
                                                ranges[1] = maxIdx + 1;
                                            } else {
                                                ranges[0] = (int) Interpolator.linear(laneCount / 2.0f, 1.0f, totalLength, covered, 0.0f);
                                                ranges[1] = (int) Interpolator.linear(laneCount / 1.3f, 2.0f, totalLength, covered, 0.0f);
                                            }
                                        } else if (style == 2) {
                                            if (elapsedTicks < 120) {
                                                ranges[0] = maxIdx + 1;
                                                ranges[1] = maxIdx + 1;
                                            } else {
                                                float half = (totalLength * 50.0f) / 100.0f;
                                                if (covered < half) {
                                                    ranges[0] = (int) Interpolator.linear(laneCount - 2, laneCount / 2.0f, half, covered, 0.0f);
                                                    maxIdx++;
                                                    ranges[1] = (int) Interpolator.linear(maxIdx, laneCount / 1.3f, half, covered, 0.0f);
                                                } else {
                                                    ranges[0] = (int) Interpolator.linear(laneCount / 2.0f, 1.0f, half, covered - half, 0.0f);
                                                    ranges[1] = (int) Interpolator.linear(laneCount / 1.3f, 2.0f, half, covered - half, 0.0f);
                                                }
                                            }
                                        } else if (style == 3) {
                                            ranges[0] = maxIdx + 1;
                                            ranges[1] = maxIdx + 1;
                                        }
                                    }

                                    // Mode 3 needs racePlace past the window and no cooldown. Mode 1
                                    // needs racePlace inside the window, a cooldown of 50 or less, and
                                    // a faster unit nearby.
                                    if (ranges[1] < racePlace && cooldown <= 0) {
                                        mode = 3;
                                    } else if (ranges[0] <= racePlace && racePlace <= ranges[1] && cooldown <= 50) {
                                        float closestDist = Float.MAX_VALUE;
                                        Unit nearest = null;

                                        for (int i = 0; i < offsets.length; i++) {
                                            Unit other = (Unit) world.units.elementAt(i);
                                            if (other != this) {
                                                float dx = offsets[i];
                                                float dy = other.lateralOffset - lateralOffset;
                                                float distSq = dx * dx + dy * dy;
                                                boolean isClose = -30.0F <= dx && dx < 30.0F
                                                    && Math.abs(dy) < 30.0F && speed < other.speed
                                                    && distSq < closestDist;
                                                if (!isClose) {
                                                    other = nearest;
                                                    distSq = closestDist;
                                                }

                                                if (other != null) {
                                                    if (nudgeSide == 0 && distSq < 400.0f) {
                                                        float diff = other.lateralOffset - lateralOffset;
                                                        if (diff < -5.0f) {
                                                            nudgeSide = -1;
                                                        } else if (diff > 5.0f) {
                                                            nudgeSide = 1;
                                                        }

                                                        if (nudgeSide != 0) {
                                                            blinkTimer = 20;
                                                        }
                                                    }
                                                    mode = 1;
                                                    break;
                                                }
                                                closestDist = distSq;
                                                nearest = other;
                                            }
                                        }
                                    }

                                    if (mode != 0) {
                                        // Worked boost: maxGuts 250 gives 30 + 25 = 55, and
                                        // maxGuts 500 gives 50 + 40 = 90. The result never goes
                                        // above the remaining gutsLeft.
                                        boostTicks = RanchState.max(maxGuts / 10, 30) +
                                            RanchState.min(maxGuts / 10, 40);
                                        boostTicks = RanchState.min(boostTicks, gutsLeft);
                                        cooldown = 100;
                                        drainCount = 0;
                                    }
                                }
                            } else {
                                // With the special available, the whole gutsLeft goes into one boost.
                                mode = 2;
                                boostTicks = gutsLeft;
                                drainCount = 0;
                            }
                        }

                        if (nudgeSide != 0) {
                            if (--blinkTimer <= 0) {
                                nudgeSide = 0;
                            }
                        }
                        float speedVal = speed;
                        if (speedVal <= 0.1f) {
                            speedVal = 0.1f;
                        }
                        // Ring buffer of recent motion vectors, averaged with decreasing weight
                        rangeBuffer[pathCount][0] = Trig.cos(heading) * speedVal;
                        rangeBuffer[pathCount][1] = speedVal * Trig.sin(heading);
                        pathIndex++;
                        if (pathIndex > rangeBuffer.length) {
                            pathIndex = rangeBuffer.length;
                        }
                        pathCount = ((pathCount + 1) % rangeBuffer.length);

                        int i = (int) heading;
                        if (pathIndex > 0) {
                            float sumX = 0.0f;
                            float sumY = 0.0f;

                            for (int j = 0; j < pathIndex; j++) {
                                int index = (pathCount + rangeBuffer.length - j - 1) % rangeBuffer.length;
                                float weight = (rangeBuffer.length - j);
                                sumX += rangeBuffer[index][0] * weight / rangeBuffer.length;
                                sumY += rangeBuffer[index][1] * weight / rangeBuffer.length;
                            }

                            if (pathIndex > 0) {
                                sumX /= pathIndex;
                                sumY /= pathIndex;
                            }

                            try {
                                i = (int) Geometry.angle(sumX, sumY);
                            } catch (Exception ignored) {}
                        }

                        while (i < 0) {
                            i += 360;
                        }

                        int quantized = ((i % 360) + 22) / 45 % 8;
                        if (direction == -1) {
                            direction = quantized;
                            lastDirection = direction;
                            sameDirTicks = 0;
                        } else {
                            TrackLayout.Straight seg = findSegment(prevIndex(), posX, posY);
                            TrackLayout.Straight prevSeg = (TrackLayout.Straight) world.track.elements[(seg.index - 2 + world.track.elements.length) % world.track.elements.length];
                            TrackLayout.Straight nextSeg = (TrackLayout.Straight) world.track.elements[(seg.index + 2) % world.track.elements.length];
                            int newDir = seg.angleIndex;
                            if (seg.angleIndex % 2 == 0) {
                                newDir = seg.angleIndex / 2;
                            } else {
                                float ix = seg.innerEdge[0].x + (seg.innerEdge[1].x - seg.innerEdge[0].x) * 10.0F / 100.0F;
                                float zMid = seg.innerEdge[0].z + (seg.innerEdge[1].z - seg.innerEdge[0].z) * 10.0F / 100.0F;
                                int side = Geometry.side(posX, posY, ix, zMid, seg.tangent.x + ix, seg.tangent.z + zMid);
                                if (world.track.reversed) {
                                    if (side < 0) {
                                        newDir = prevSeg.angleIndex / 2;
                                    } else {
                                        newDir = nextSeg.angleIndex / 2;
                                    }
                                } else if (side > 0) {
                                    newDir = prevSeg.angleIndex / 2;
                                } else {
                                    newDir = nextSeg.angleIndex / 2;
                                }
                            }
                            // lastDirection keeps the last chosen direction. sameDirTicks counts the
                            // consecutive ticks it stayed the same.
                            if (lastDirection == newDir) {
                                sameDirTicks++;
                            } else {
                                lastDirection = newDir;
                                sameDirTicks = 0;
                            }
                            direction = newDir;
                        }
                        direction = (direction + 8) % 8;
                    }
                } else if (!(pendingDx == 0 && pendingDy == 0)) {
                    float dxD = (pendingDx + pendingDy * 30 / 15);
                    float dzD = (pendingDy - pendingDx * 15 / 30);
                    float absDx = dxD >= 0 ? dxD : -dxD;
                    float absDz = dzD >= 0 ? dzD : -dzD;
                    if (absDx > absDz) {
                        if (dxD < 0) direction = 3;
                        else direction = 1;
                    } else if (absDx < absDz) {
                        if (dzD < 0) direction = 0;
                        else direction = 2;
                    }
                }

                if (hasCommands) {
                    result = true;
                } else {
                    // Footstep effects when the step phase changes
                    if (speed > 0 && prevStepPhase != stepPhase && stepCounter == 0) {
                        boolean isLeft = stepPhase == 0;
                        boolean isRight = stepPhase == 2;
                        if (isLeft || isRight) {
                            float wx = posX;
                            float wz = posY;
                            float wOff = isLeft ? (11 + 2) : (0 + 3);

                            float sx = wx - RanchState.DIRECTION_VECTORS[direction * 2][0] * wOff;
                            float sz = wz - wOff * RanchState.DIRECTION_VECTORS[direction * 2][1];

                            float coefX = -velX / 4.0f;
                            float coefZ = -velY / 4.0f;
                            float coefY = 1.0f;
                            int cellEffectMode = -1;

                            Cell[] cells = world.track.getCellsAt(posX, posY);
                            if (cells != null) {
                                for (int i = 0; i < cells.length; i++) {
                                    Cell c = cells[i];
                                    MapChip info = c.getChip();
                                    if (info.zoneMode != -1 && isInsideZone(c, posX, posY)) {
                                        cellEffectMode = info.zoneMode;
                                        break;
                                    }
                                }
                            }

                            if (cellEffectMode == 3) {
                                coefX = 0.0f;
                                coefZ = 0.0f;
                                coefY = 0.0f;
                            }

                            if (cellEffectMode != -1) {
                                world.applyEffect(sx, sz, coefX, coefZ, coefY, cellEffectMode);
                            }

                            float[] dir = RanchState.DIRECTION_VECTORS[direction * 2];
                            float[] dirCw = RanchState.DIRECTION_VECTORS[((direction * 2 + 2)
                                % RanchState.DIRECTION_VECTORS.length)];
                            float wxBackLeft = posX;
                            float wzBackLeft = posY;
                            float backDepth = isLeft ? -2.0f : -6.0f;

                            float backPointX = wxBackLeft - RanchState.DIRECTION_VECTORS[direction * 2][0] * backDepth;
                            float backPointZ = wzBackLeft - backDepth *
                                RanchState.DIRECTION_VECTORS[direction * 2][1];

                            float offsetX = 3.0f;
                            float offsetZ = 16 + 0;

                            int lx = (int) (backPointX - dirCw[0] * offsetX + dir[0] * 0);
                            int lz = (int) (backPointZ - dirCw[1] * offsetX + dir[1] * 0);

                            int rx = (int) (backPointX + dirCw[0] * offsetX - dir[0] * offsetZ);
                            int rz = (int) (backPointZ + dirCw[1] * offsetX - dir[1] * offsetZ);

                            int leftIdx = findZoneEvent(lx, lz);
                            if (leftIdx != -1) {
                                world.activeRace.setPoint(leftIdx, lx, lz);
                            }

                            int rightIdx = findZoneEvent(rx, rz);
                            if (rightIdx != -1) {
                                world.activeRace.setPoint(rightIdx, rx, rz);
                            }
                        }
                    }

                    velX = 0;
                    velY = 0;
                    pendingDx = 0;
                    pendingDy = 0;
                    if (!isInRace()) {
                        result = true;
                    } else {
                        prevPosX = posX;
                        prevPosY = posY;
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The screen's per-tick pass calls this for every unit before any unit moves: in a race each
     * unit first measures its distance to the others.
     */
    public final void preUpdate() {
        if (isInRace()) {
            computeOffsets();
        }
    }

    public final boolean isAlive() {
        return !dead;
    }

    /**
     * One tick: an idle unit on the ranch decides what to do next and heads for the object it
     * attached to (updateGoal), then the frame routine, the command queue and the move run. A
     * unit whose queue stops (opcode 6) is dead.
     */
    public final void update() {
        if (!isInRace() && commandQueue.size() == 0) {
            decideAction();
            if (commandQueue.size() == 0) {
                updateGoal();
            }
        }
        updateActivity();
        if (isInRace()) {
            // A racer moves by this tick's velocity, slid along the rails, before step() clears it.
            advance();
            updateRacer();
        }
        if (!step()) {
            dead = true;
        }
        recordPosition();
    }

    private boolean hasEffect(int bit) {
        return Bits.isSet(effectFlags, bit);
    }

	public int routeSegmentIndex;
	private int savedHorseIndex;
	private int savedCourseIndex;
	private int savedHousingIndex;
	private int savedTargetIndex;
	private float[][] historyBuffer = null;
	public boolean disabled;
	public int phase;
	public int level;
	public int row;
	public int column;

	public final int[] getAnimFrames() {
		if (this.frameCount <= 0)
			return null;
		Sprite sprites = world.unitSprites;
		int kind = this.drawCommands[0][0];
		if (kind == 2)
			sprites = unitKind == 1 ? world.secondarySprites : world.unitSprites;
		else if (kind == 6)
			sprites = world.effectSprites;
		else if (kind == 4)
			sprites = world.itemSprites;
		else if (kind == 11)
			sprites = world.secondarySprites;
		return world.computeFrame(sprites.images[this.drawCommands[0][3]], this.drawCommands[0][5], this.drawCommands[0][6], this.drawCommands[0][4]);
	}

	public final boolean isShown() {
		// Actions 6 and 7 count only with a nonzero unitKind. Actions 1, 8 and 9 never count. Action
		// 5 counts only without a course or when the course has flag 16384.
		return (!(action == 6 || action == 7) || (this.unitKind != 0)) && action != 1 && action != 8 && action != 9 && (action != 5 || course == null || course.hasFlag(16384));
	}

	public final void clearCommands() {
		this.commandQueue.removeAllElements();
		if (this.insertIndex != -1) {
			this.insertIndex = 0;
		}
	}

	public final void queueIdle() {
		queueCommand(new int[] { 6 });
	}

	public final void queueSendOut() {
		queueCommand(new int[] { 22, 0 });
	}

	public final void queueArrival() {
		queueCommand(new int[] { 23, 0 });
	}

	public final int[] peekCommand() {
		return this.commandQueue.size() == 0 ? null : (int[]) this.commandQueue.firstElement();
	}

	public final app.battle.Jockey getPerson() {
		// Null when recordId is -1 or unitKind is 1.
		return (this.recordId == -1 || (this.unitKind == 1)) ? null : world.jockeys[this.recordId];
	}

	public final int getSpriteId() {
		return this.unitKind == 1 ? 22 : 28;
	}

	public final void reset() {
		lanePath = null;
		if (commandQueue != null)
			commandQueue.removeAllElements();
		commandQueue = null;
		historyBuffer = null;
		drawCommands = null;
	}

	public final int prevIndex() {
		// Adding the length keeps the result non-negative: routeElement 0 with 8 points gives 7.
		return ((routeElement - 1) + world.track.elements.length)
				% world.track.segments.length;
	}

	public final int getPixelX() {
		return (int) (speed * 4F);
	}

	public final int getPixelY() {
		return (int) (computeSpeed() * 4F);
	}

	// Signed distance along the track from this unit to each unit of group 1.
	public final void computeOffsets() {
		if (this.offsets == null)
			this.offsets = new float[world.unitGroups[1].size()];
		// The bearing of each other racer from this one's heading, in degrees (positive to its right).
		if (this.neighborAngles == null)
			this.neighborAngles = new float[this.offsets.length];
		Vector units = world.unitGroups[1];
		for (int index = 0; index < units.size(); index++) {
			Unit other = (Unit) units
					.elementAt(index);
			float total = 0;
			if (other != this && other != null) {
				float gap = other.routeDistance - routeDistance;
				if (gap > world.track.totalLength / 2F)
					gap -= world.track.totalLength;
				if (gap < world.track.totalLength / -2F)
					gap += world.track.totalLength;

				int segmentIndex = routeSegmentIndex;

				int step = gap >= 0 ? 1 : -1;
				while (true) {
					app.track.TrackLayout.RouteSegment segment = world.track.routeSegments[segmentIndex];
					float part;

					if (gap >= 0) {
						part = segment.length;
						// The first and last segments count only partially. When both units share
						// one segment, this yields other.routeDistance - routeDistance.
						if (segmentIndex == other.routeSegmentIndex) {
							part = other.routeDistance - segment.startDistance;
						}
						if (segmentIndex == routeSegmentIndex) {
							part -= routeDistance - segment.startDistance;
						}
					} else {
						part = -segment.length;
						if (segmentIndex == other.routeSegmentIndex) {
							part = other.routeDistance
									- segment.startDistance
									- segment.length;
						}
						if (segmentIndex == routeSegmentIndex) {
							part -= routeDistance - segment.startDistance
									- segment.length;
						}
					}
					if (segment.hasStart()) {
						if (!segment.forward)
							part = part * endAngle / 100F;
						else
							part = part * (100F - endAngle) / 100F;
						if (part < -segment.length)
							part = -segment.length;
						else if (part > segment.length)
							part = segment.length;
					}
					total += part;
					if (segmentIndex == other.routeSegmentIndex)
						break;

					segmentIndex = (segmentIndex + step + world.track.routeSegments.length)
							% world.track.routeSegments.length;
				}
			}
			this.offsets[index] = total;
			if (other != this && other != null)
				this.neighborAngles[index] = Geometry.angle((float) dirX, (float) dirY, other.posX - posX, other.posY - posY);
		}
	}

	public final void finishAction() {
		setAction(0);
		if (this.housing == null) {
			attachToSlot();
		}
		leaveQueue();
		if (commandQueue.size() > 0)
			return;
		if (targetId != -1) {
			int[] anchor = computeAnchor();
			queueWaypoint(anchor);
			queuePause(10);
			queueCommand(new int[] { 20, 0 });
			queuePause(10);
			queueCommand(new int[] { 11 });
		} else {
			if (housing != null) {
				if (this.unitKind == 1 && cell.isFoal)
					this.attach(housing, housingSlot, 1);
				else
					this.attach(housing, this.housingSlot, -1);
			} else if (!world.map.isInViewport(getStandingTile())) {
				int[] position = ((app.map.MapObject) world.map.objectsByType[70]
						.firstElement())
						.footprint[0][0].getAdjacentPosition(2);
				buildCommand(position[0], position[1]);
			}
		}
	}

	// Resolves the object references from their saved indices.
	public final void restoreRefs() {
		baseFrame = null;
		cell = null;
		course = null;
		housing = null;
		actionTarget = null;
		if (savedBaseFrame != -1)
			baseFrame = (app.map.MapObject) world.map.mapObjects.elementAt(this.savedBaseFrame);

		if (savedHorseIndex != -1) {
			this.cell = (Racehorse) world.racehorseList
					.elementAt(savedHorseIndex);
		}

		if (this.savedCourseIndex != -1)
			this.course = (app.map.MapObject) world.map.mapObjects.elementAt(this.savedCourseIndex);

		if (this.savedHousingIndex != -1)
			this.housing = (app.map.MapObject) world.map.mapObjects.elementAt(this.savedHousingIndex);

		if (this.savedTargetIndex != -1)
			this.actionTarget = (app.map.MapObject) world.map.mapObjects.elementAt(this.savedTargetIndex);
	}

	public final app.map.Tile getStandingTile() {
		int[] cellIndex = world.map.getTileIndexAt(posX, posY);
		return world.map.tiles[cellIndex[1]][cellIndex[0]];
	}

	public final float getElevation() {
		return world.track != null ? 0F : world.map.getHeightAt(posX, posY);
	}

	public static final class Frame {
		public app.track.TrackLayout.Straight startNode;

		public app.track.TrackLayout.Curve startEdge;

		public app.track.TrackLayout.Straight endNode;

		public app.track.TrackLayout.Curve endEdge;

		public boolean done;

		public float[] startPos;

		public float[] endPos;

		public float[] startVel;

		public float[] endVel;

		public float[] accel;

		public float[][] matrix;

		public Frame() {
			this.startPos = new float[2];
			this.endPos = new float[2];
			this.startVel = new float[3];
			this.endVel = new float[3];
			this.accel = new float[3];
			this.matrix = new float[3][2];
		}

		public final void reset() {
			this.startNode = null;
			this.startEdge = null;
			this.endNode = null;
			this.endEdge = null;
			this.done = true;
			for (int index = 0; index < this.startPos.length; index++) {
				this.startPos[index] = 0;
			}
			for (int index = 0; index < this.endPos.length; index++) {
				this.endPos[index] = 0;
			}
			for (int index = 0; index < this.startVel.length; index++) {
				this.startVel[index] = 0;
			}
			for (int index = 0; index < this.endVel.length; index++) {
				this.endVel[index] = 0;
			}
			for (int index = 0; index < this.accel.length; index++) {
				this.accel[index] = 0;
			}
			for (int index = 0; index < this.matrix.length; index++) {
				for (int column = 0; column < this.matrix[index].length; column++)
					this.matrix[index][column] = 0;
			}
		}
	}

    public int trainedMark;
    private int insertIndex;

    // Returns the waypoints between two points, routing through an entry point when only one end is inside.
    private static int[][] findPath(int x1, int y1, int x2, int y2, boolean startFirst) {
        Tile tile1 = world.map.tileAt((float) x1, (float) y1);
        Tile tile2 = world.map.tileAt((float) x2, (float) y2);
        if (tile1 != null && tile2 != null) {
            app.map.MapObject unit1 = tile1.getGroup();
            app.map.MapObject unit2 = tile2.getGroup();
            int parity;
            if (startFirst) {
                parity = 0;
            } else {
                parity = 1;
            }

            boolean solid1 = world.map.isHitAt(x1, y1);
            boolean solid2 = world.map.isHitAt(x2, y2);
            if (solid1 == solid2) {
                int[][] path = world.routeCorners(x1, y1, x2, y2);
                for (int k = 0; k < path.length; k++) {
                    int px = path[(parity + k) % 2][0];
                    int py = path[(parity + k) % 2][1];
                    if (GeometryUtils.squaredDistance((float) px, (float) py, (float) x1, (float) y1) >= 4.0F
                            && GeometryUtils.squaredDistance((float) px, (float) py, (float) x2, (float) y2) >= 4.0F
                            && (k == 1 || world.map.isHitAt(px, py) == solid1)) {
                        return new int[][]{{px, py}};
                    }
                }
                return null;
            } else if (unit1 != null && unit1.terrain.getKind() != -1 && unit2 != null) {
                float fx1 = x1;
                float fy1 = y1;
                float fx2 = x2;
                float fy2 = y2;
                int[] mid;
                if (solid1) {
                    mid = GeometryUtils.copy(unit2.getBounds(isTargetable(fx2, fy2)));
                } else {
                    mid = GeometryUtils.copy(unit1.getBounds(isTargetable(fx1, fy1)));
                }

                int[][] path1 = world.routeCorners((int) fx1, (int) fy1, mid[0], mid[1]);
                int k = 0;
                int[] near1;
                while (true) {
                    if (k >= path1.length) {
                        near1 = null;
                        break;
                    }
                    int px = path1[(parity + k) % 2][0];
                    int py = path1[(parity + k) % 2][1];
                    if (GeometryUtils.squaredDistance(px, py, fx1, fy1) >= 4.0F
                            && GeometryUtils.squaredDistance((float) px, (float) py, (float) mid[0], (float) mid[1]) >= 4.0F
                            && world.map.isHitAt(px, py) == solid1) {
                        near1 = new int[]{px, py};
                        break;
                    }
                    k++;
                }

                int[][] path2 = world.routeCorners(mid[0], mid[1], (int) fx2, (int) fy2);
                int m = 0;
                int[] near2;
                while (true) {
                    if (m >= path2.length) {
                        near2 = null;
                        break;
                    }
                    int px = path2[(parity + m) % 2][0];
                    int py = path2[(parity + m) % 2][1];
                    if (GeometryUtils.squaredDistance(px, py, fx2, fy2) >= 4.0F
                            && GeometryUtils.squaredDistance((float) px, (float) py, (float) mid[0], (float) mid[1]) >= 4.0F
                            && world.map.isHitAt(px, py) == solid2) {
                        near2 = new int[]{px, py};
                        break;
                    }
                    m++;
                }

                if (near1 == null && mid != null && GeometryUtils.squaredDistance(mid[0], mid[1], fx1, fy1) <= 4.0F) {
                    mid = null;
                }

                if (near2 == null && mid != null && GeometryUtils.squaredDistance(mid[0], mid[1], fx2, fy2) <= 4.0F) {
                    mid = null;
                }

                if (near1 == null && near2 == null && mid == null) {
                    return null;
                } else {
                    Vector points = new Vector<>();
                    if (near1 != null) {
                        points.addElement(near1);
                    }

                    if (mid != null) {
                        points.addElement(mid);
                    }

                    if (near2 != null) {
                        points.addElement(near2);
                    }

                    int[][] result = new int[points.size()][];

                    for (int k2 = 0; k2 < points.size(); k2++) {
                        result[k2] = (int[]) points.elementAt(k2);
                    }

                    return result;
                }
            } else {
                int[][] path = world.routeCorners(x1, y1, x2, y2);

                for (int k = 0; k < path.length; k++) {
                    int px = path[(parity + k) % 2][0];
                    int py = path[(parity + k) % 2][1];
                    if (GeometryUtils.squaredDistance((float) px, (float) py, (float) x1, (float) y1) >= 4.0F
                            && GeometryUtils.squaredDistance((float) px, (float) py, (float) x2, (float) y2) >= 4.0F
                            && (k == 1 || world.map.isHitAt(px, py))) {
                        return new int[][]{{px, py}};
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    // Builds the list of {statId, change} pairs a map object applies to the unit.
    private int[][] computeEffects(app.map.MapObject unit, Racehorse horse3, Jockey horse) {
        MapChip enemy = unit.terrain;
        int stat = unit.getStat(1);
        int bonus = stat + RanchState.clamp(stat - 15, 0, 20);
        int extra = 0;
        if (horse != null) {
            extra = horse.getStat(4);
        }

        Vector effects = new Vector<>();

        for (int n = 0; n < enemy.weights.length; n++) {
            int statId = enemy.weights[n][0];
            int delta = enemy.weights[n][1];
            int[] row = Racehorse.statTable[statId];
            int current = horse3.stats[statId];
            int max = horse3.statLimit(statId);
            int factor;
            if (delta > 0) {
                factor = 100;
            } else {
                factor = -100;
            }

            int scale = 100;
            int cost;
            if (Racehorse.statTable[statId][1] == 1) {
                if (delta == 2) {
                    scale = 150;
                }

                if (delta == 3) {
                    scale += 200;
                }

                cost = scale + bonus * 3;
            } else {
                cost = (Math.abs(delta) - 1) * 50 + bonus * 2 + 100;
            }

            switch (statId) {
                case 0:
                    factor *= 5;
                    if (factor > 0) {
                        factor = factor * cost / 100;
                    }
                    break;
                case 1:
                    factor *= 2;
                    if (factor < 0) {
                        int abs = Math.abs((horse != null ? cost + 50 : cost) * factor / 100);
                        if (abs > 1000) {
                            abs -= 1000;
                            abs = abs / 2 + 1000;
                        }

                        factor = -abs;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    factor *= 1;
                    if (factor > 0) {
                        if (horse != null) {
                            factor += 100;
                        }

                        factor = factor * cost / 100;
                        int limit = extra / 2 + max;
                        if (current > limit / 2) {
                            factor = kairo.android.util.Tween.interpolate(factor, RanchState.min(150, factor), limit / 2, current - limit / 2, 0);
                        }

                        RanchState.min(limit, row[5]);
                    }
                    break;
                case 6:
                case 7:
                case 8:
                    factor *= 1;
                    if (factor > 0) {
                        if (horse != null) {
                            factor += 30;
                        }

                        factor = factor * cost / 100;
                        int limit = extra / 3 + max;
                        if (current > limit / 2) {
                            factor = kairo.android.util.Tween.interpolate(factor, 30, limit / 2, current - limit / 2, 0);
                        }

                        RanchState.min(limit, row[5]);
                    }
                    break;
                case 10:
                    factor *= 2;
                    if (factor < 0) {
                        cost -= 100;
                        factor = factor * (cost / 2 + 100) / 100;
                    }
                    break;
                case 11:
                    factor *= 4;
                    if (factor < 0) {
                        factor = factor * cost / 100;
                    }
                    break;
                case 12:
                    factor *= 3;
                    if (factor < 0) {
                        if (horse != null) {
                            cost += 50;
                        }

                        factor = factor * cost / 100;
                    }
                    break;
                case 13:
                case 14:
                    factor *= 1;
                    if (factor > 0) {
                        if (horse != null) {
                            factor += 5;
                        }

                        cost -= 100;
                        factor = factor * (cost / 2 + 100) / 100;
                        int limit = extra / 6 + max;
                        if (current > limit / 2) {
                            factor = kairo.android.util.Tween.interpolate(factor, 30, limit / 2, current - limit / 2, 0);
                        }

                        RanchState.min(limit, row[5]);
                    }
                    break;
                case 15:
                    factor = factor * 25 / 100;
            }

            // The hundredths are kept as a chance to round away from zero.
            int rem = factor % 100;
            int whole = factor / 100;
            if (GeometryUtils.random(100) < Math.abs(rem)) {
                if (whole > 0) {
                    whole++;
                } else if (whole < 0) {
                    whole--;
                }
            }

            int step;
            if (whole < 0) {
                step = RanchState.max(whole, -current);
            } else {
                step = whole;
            }

            if (step > 0) {
                step = RanchState.min(step, row[5] - current);
            }

            if (step != 0) {
                effects.addElement(new int[]{statId, step});
            }

            if (step == 0 && whole > 0 && Racehorse.statTable[statId][1] == 1 && !world.hasShown(172)) {
                try {
                    world.setFlag(172, cell.name + "\t" + Racehorse.nameJpLong[statId]);
                } catch (Exception ignored) {
                }
            }
        }

        if (effects.size() == 0 && enemy.weights.length > 0) {
            effects.addElement(new int[]{10, GeometryUtils.random(3) + 1});
        }

        int[][] result = new int[effects.size()][];

        for (int n = 0; n < result.length; n++) {
            result[n] = (int[]) effects.elementAt(n);
        }

        return result;
    }

    /**
     * This reads world.session fields without a null check, so the session must exist (see
     * isInRace). aimHeight 0 means no aim height is set.
     */
    private boolean canUseSpecial() {
        return distance >= 0.0F && world.session.goal != null && (aimHeight == 0.0F || 500.0F < Math.abs(aimHeight - distance)) && hitCount + 1 >= target.getTableValue(4) && prevIndex() == world.session.index && distance >= world.session.length - world.session.margin;
    }

    private static boolean isInRace() {
        return world.session != null;
    }

    // Picks a flagged map object to walk to, weighted by distance, or wanders when none is found.
    private boolean chooseAction() {
        int bestCode = 0;
        Vector targets = new Vector();

        for (int i = 0; i < world.types.length; i++) {
            MapChip type = world.types[i];
            if (type != null && type.hasFlag(4194304)) {
                for (int j = 0; j < world.map.objectsByType[type.index].size(); j++) {
                    targets.addElement(world.map.objectsByType[type.index].elementAt(j));
                }
            }
        }

        Tile chosen;
        if (targets.size() > 0) {
            int[] pos = world.map.toGrid(posX, posY);
            SearchNode[][] nodes = world.map.search(pos[0], pos[1]);
            Object[][] scored = RanchState.rankByDistance(RanchState.toArray(targets), nodes);
            int[] weights = new int[scored.length];
            int[] rowsLeft = new int[scored.length];
            int maxVal = 0;

            for (int i = 0; i < scored.length; i++) {
                rowsLeft[i] = weights[i] = (Integer) scored[i][2];
                if (maxVal < weights[i]) {
                    maxVal = weights[i];
                }
            }

            for (int i = 0; i < weights.length; i++) {
                weights[i] = maxVal - weights[i] + 1;
            }

            for (int i = 0; i < weights.length; i++) {
                Tile tile = (Tile) scored[i][1];
                if (tile.hasFlags(524288) || tile.hasFlags(1048576)) {
                    weights[i] = kairo.android.util.Tween.interpolate(300, 100, 8, rowsLeft[i] - 3, 0) * weights[i] / 100;
                }

                if (rowsLeft[i] > 15) {
                    weights[i] = RanchState.max(weights[i] / 2, 1);
                }
            }

            int pick = GeometryUtils.weightedRandomIndex(weights);
            if (pick != -1) {
                chosen = (Tile) scored[pick][1];
            } else {
                chosen = null;
            }
        } else {
            chosen = null;
        }

        if (chosen == null) {
            Tile tile1 = getStandingTile();
            if (tile1.getUnitTypeId() == 70) {
                app.map.MapObject unit = tile1.getGroup();
                Tile tileA = unit.footprint[0][0];
                Tile tileB = unit.footprint[0][1];
                int[] posA = tileA.getAdjacentPosition(1);
                int ax = posA[0];
                int ay = posA[1];
                int[] posB = tileB.getAdjacentPosition(2);
                int bx = posB[0];
                int by = posB[1];
                int[] gridA = RanchState.pixelToGrid(ax, ay);
                int gax = gridA[0];
                int gay = gridA[1];
                int[] gridB = RanchState.pixelToGrid(bx, by);
                int gbx = gridB[0];
                int gby = gridB[1];
                int[] target2 = RanchState.gridToPixel(gax + GeometryUtils.random(gbx - gax), GeometryUtils.random(gby - gay) + gay);
                queueMove(target2[0], target2[1], 0, false);
            } else if (GeometryUtils.random(2) != 0) {
                // Otherwise a coin flip chooses between facing 0 and 3.
                bestCode = 3;
            }

            queueFacing(bestCode);
            queueFacilityUse();
            queuePause(5);
        } else {
            app.map.MapObject unit = chosen.getGroup();
            MapChip enemy = unit.terrain;
            Tile first = unit.footprint[0][0];
            Tile last = unit.footprint[enemy.getOffsetY(unit.variant) - 1][enemy.getOffsetX(unit.variant) - 1];
            int[] startGrid = RanchState.pixelToGrid(first.pixelX + 30, first.pixelY + 6);
            int sx = startGrid[0];
            int sy = startGrid[1];
            int[] endGrid = RanchState.pixelToGrid(last.pixelX + 30, last.pixelY + 30 - 11 - 4);
            int ex = endGrid[0];
            int ey = endGrid[1];
            int[] aimPos = RanchState.gridToPixel(sx + GeometryUtils.random(ex - sx), sy + GeometryUtils.random(ey - sy));
            int rows = unit.getRows();
            boolean flagA;
            if (rows == 7 || rows == 3) {
                flagA = true;
            } else {
                flagA = false;
            }

            int flagB;
            if (rows == 7 || rows == 5) {
                flagB = 1;
            } else {
                flagB = 0;
            }

            if (last.isPathClear() && last.unitId == 65) {
                int e1 = world.types[last.unitId].getFlags(last.unitVariant);
                if (e1 == 7 || e1 == 3) {
                    flagA = true;
                }

                if (e1 == 7 || e1 == 5) {
                    flagB = 1;
                }
            }

            int flagC;
            if (enemy.index == 64) {
                flagC = 0;
            } else {
                flagC = flagB;
            }

            if (flagA && flagC != 0) {
                flagA = GeometryUtils.random(2) == 0;
            }

            float[] fs = world.map.getLocalCoords(aimPos[0], aimPos[1], flagA);
            buildCommand((int) fs[0], (int) fs[1]);
            queueFacing(!flagA ? 3 : bestCode);
            queueFacilityUse();
            queuePause(5);
        }

        return true;
    }

    private static float angleDegrees(float f1, float f2) {
        return 57.0F * f1 / computeSpeed(f2, f1);
    }

    private int levelUp(int time, boolean inRace) {
        Jockey horse = getPerson();
        int base = checkpointIds[RanchState.min(horse.distance, checkpointIds.length - 1)];
        int ratio = horse.speed * 100 / horse.getMaxCap();
        if (ratio > 90) {
            base += 6;
        } else if (ratio > 60) {
            base += 4;
        } else if (ratio > 30) {
            base += 2;
        }

        int rank;
        if (time < base) {
            rank = 0;
        } else {
            rank = (time - base) / RanchState.max(base * 10 / 100, 1);
        }

        if (rank > 15) {
            rank -= 15;
            rank = rank / 2 + 15;
        }

        // Each further band of 5 above the cap only counts half.
        int cap = 20;

        for (; rank > cap; cap += 5) {
            rank = cap + (rank - cap) / 2;
        }

        if (rank < 0) {
            rank = 0;
        }

        if (inRace) {
            rank = rank * 150 / 100 + (GeometryUtils.random(3) + 1);
        }

        int gained = RanchState.max(rank, 1);
        Jockey rider = getPerson();
        if (gained <= 1) {
            rider.bonusStat = RanchState.min(rider.bonusStat + 1, 100);
            if (rider.bonusStat > 30 && !world.hasShown(234)) {
                world.vars.values[8] = rider.index;

                try {
                    world.showEvent(234);
                } catch (Exception ignored) {
                }
            }
        } else if (!inRace) {
            rider.bonusStat = 0;
        }

        lastGain = gained;
        trainedMark = 1;
        offsetY = rider.speed;
        boostLevel = rider.getMaxCap();
        rider.speed = RanchState.max(gained + rider.speed, 0);
        int rate = rider.speed * 100 / rider.getMaxCap();

        for (int i = 0; i < rider.raceEvents.length; i++) {
            RaceEvent event = rider.raceEvents[i];
            if (event.fired == 0 && event.threshold <= rate) {
                event.fired = 1;

                try {
                    world.applyEffects(event.rules, true, rider.name, null, 0);
                } catch (Exception ignored) {
                }

                if (event.prizeMoney > 0) {
                    try {
                        world.showReward(219, rider.name + "\t" + BaseScreen.formatYen(event.prizeMoney), new int[]{event.prizeMoney});
                    } catch (Exception ignored) {
                    }
                }

                if (event.goalNumber > 0) {
                    try {
                        world.showReward(220, rider.name + "\t" + event.goalNumber, new int[]{event.goalNumber});
                    } catch (Exception ignored) {
                    }
                }

                for (int k = 0; k < event.gateSteps.length; k++) {
                    Item fac = world.facilities[event.gateSteps[k][0]];
                    int blocked = 0;
                    // A kind-5 facility is blocked once unlocked[6] is set for its event; other kinds are
                    // blocked when leveled with a nonzero phase. A blocked step shows reward 220
                    // with 30 instead.
                    if (fac.kind == 5) {
                        if (world.saveData.flags[6][event.index] == 1) {
                            blocked = 1;
                        }
                    } else if (fac.getLevelWithBonus() > 0 && fac.phase != 0) {
                        blocked = 1;
                    }

                    if (blocked != 0) {
                        try {
                            world.showReward(220, rider.name + "\t30", new int[]{30});
                        } catch (Exception ignored) {
                        }
                    } else {
                        if (fac.kind == 5) {
                            world.saveData.flags[6][event.index] = 1;
                        }

                        try {
                            world.addEvent(221, rider.name + "\t" + fac.title, new int[]{fac.index, event.gateSteps[k][1]});
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        return rank;
    }

    private void queueOrder(int type, int x, int y) {
        queueCommand(new int[]{0, type, x, y});
    }

    private void showMove(app.map.MapObject course, int courseLap, int offset) {
        MapChip enemy = course.terrain;
        setAction(0);
        if (world.map.isHitAt(posX, posY)) {
            int[] pos = course.getBounds(courseLap);
            if (GeometryUtils.squaredDistance(posX, posY, pos[0], pos[1]) > 4.0F) {
                queueWalkTo(pos[0], pos[1], 0);
            }

            int[] pos1 = course.getRegion(courseLap, offset);
            int id = enemy.index;
            // Types 63 and 62 use regions 11 and 15 instead of offset. A third value of -1 means
            // no facing; type 62 always doubles it, and the others double it only in unitKind 1.
            if (enemy.index == 63) {
                int[] pos2 = course.getRegion(courseLap, 11);
                queueWalkTo(pos2[0], pos2[1]);
                if (pos2[2] != -1) {
                    if (unitKind == 1) {
                        queueFacing(pos2[2] * 2);
                    } else {
                        queueFacing(pos2[2]);
                    }
                }
            } else if (enemy.index == 62) {
                int[] pos2 = course.getRegion(courseLap, 15);
                queueWalkTo(pos2[0], pos2[1]);
                if (pos2[2] != -1) {
                    queueFacing(pos2[2] * 2);
                }
            } else {
                queueWalkTo(pos1[0], pos1[1]);
                if (pos1[2] != -1) {
                    if (unitKind == 1) {
                        queueFacing(pos1[2] * 2);
                    } else {
                        queueFacing(pos1[2]);
                    }
                }
            }
        } else {
            int[] pos = course.getRegion(courseLap, offset);
            queueWalkTo(pos[0], pos[1]);
            if (pos[2] != -1) {
                if (unitKind == 1) {
                    queueFacing(pos[2] * 2);
                } else {
                    queueFacing(pos[2]);
                }
            }
        }

        if (course.terrain.index == 88) {
            int[] pos = course.getRegion(courseLap, offset);
            int px = pos[0] + 20;
            int py = pos[1] - 10;
            queueMoveAtSpeed(px, py, 1.0F);
            int qx = px - 12;
            int qy = py - 6;
            queueMoveAtSpeed(qx, qy, 1.0F);
            queueMoveAtSpeed(qx - 12, qy + 6, 1.0F);
            queueFacing(3);
        }

        // Offsets 9, 0 and 1 set action 6; all others set action 5.
        if (offset != 9 && offset != 0 && offset != 1) {
            queueSetAction(5);
        } else {
            queueSetAction(6);
        }

        acted = false;
        this.course = course;
        this.courseLap = courseLap;
    }

    // Appends the command, or inserts it at the current insert position when one is set.
    private void queueCommand(int[] command) {
        if (insertIndex == -1) {
            commandQueue.addElement(command);
        } else {
            commandQueue.insertElementAt(command, insertIndex);
            insertIndex++;
        }
    }

    private boolean tryTrigger(app.map.MapObject unit) {
        int code = 17;
        acted = false;
        int chance = RanchState.max(24 - world.getDifficulty() * 10 * 24 / 100, 0);
        if (GeometryUtils.randomInt(100) < chance) {
            MapChip enemy;
            if (unit == null) {
                enemy = null;
            } else {
                enemy = unit.terrain;
            }

            if (enemy == null) {
                if (GeometryUtils.random(2) != 0) {
                    code = 18;
                }
            } else {
                switch (enemy.index) {
                    case 69:
                        code = GeometryUtils.random(2) == 0 ? 20 : 24;
                        break;
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 84:
                    case 86:
                    case 91:
                    case 92:
                    case 93:
                    case 95:
                    default:
                        code = 0;
                        break;
                    case 80:
                        code = GeometryUtils.random(2) == 0 ? 14 : 15;
                        break;
                    case 81:
                        code = GeometryUtils.random(2) == 0 ? 18 : 19;
                        break;
                    case 82:
                        code = GeometryUtils.random(2) == 0 ? 20 : 21;
                        break;
                    case 83:
                        code = GeometryUtils.random(2) == 0 ? 25 : 26;
                        break;
                    case 85:
                        code = GeometryUtils.random(2) == 0 ? 11 : 5;
                        break;
                    case 87:
                        code = GeometryUtils.random(2) == 0 ? 22 : 23;
                        break;
                    case 88:
                        if (GeometryUtils.random(2) == 0) {
                            code = 16;
                        }
                        break;
                    case 89:
                        code = GeometryUtils.random(2) == 0 ? 12 : 13;
                        break;
                    case 90:
                        code = GeometryUtils.random(2) == 0 ? 27 : 2;
                        break;
                    case 94:
                        code = GeometryUtils.random(2) == 0 ? 28 : 29;
                }
            }

            setTarget(code, 20);
            acted = true;
        }

        return acted;
    }

    private static float[] progressResult = new float[2];
    public float startX;
    public float startY;
    public float goalX;
    public float goalY;
    public int category;
    public int screenX;
    public float turnAngle;
    public Vector events;
    public int emoteTicks;
    public int emoteDuration;
    public int emoteId;
    public int emoteFrame;
    public int subEmoteTicks;
    public int subEmoteDuration;
    public int subEmoteId;
    public Vector pathNodes;
    public int uniqueId;
    public int alertTicks;
    public int nextStop;
    public app.map.MapObject nextPlacement;
    private int routeTimer;
    public int waitIndex;
    public int homeX;
    public int homeY;
    private int historyIndex = 0;

    /** 進行方向の直線と区間の線分との交点から、残り距離とその割合を求める */
    private static float[] calcHitInfo(int segment, float x, float y) {
        TrackLayout.Straight straight = findSegment(segment, x, y);
        float[] result = Unit.progressResult;
        Unit.progressResult[1] = 0.0F;
        result[0] = 0.0F;
        // The ray runs from (x, y) across the straight (its tangent) and is cut against the far
        // edge outerEdge[0]..outerEdge[1]. With no hit, both values stay 0. Example: width (radius)
        // 200 and 50 units projected to the hit give 150 remaining, which is 75%.
        Vec2 hit = FMath.intersect(x, y, x + straight.tangent.x, y + straight.tangent.z,
                straight.outerEdge[0].x, straight.outerEdge[0].z, straight.outerEdge[1].x, straight.outerEdge[1].z);
        if (hit != null) {
            Unit.progressResult[0] = straight.radius
                    - FMath.projectLength(straight.tangent.x, straight.tangent.z, hit.x - x, hit.z - y);
            Unit.progressResult[1] = Unit.progressResult[0] * 100.0F / straight.radius;
        }
        return Unit.progressResult;
    }

    private static float angleScore(float f1, float f2) {
        float f3 = 57.0F / f1;
        return f3 != 0.0F && !Float.isNaN(f3) ? FMath.round(32.0F * f2 / f3) : 100.0F;
    }

    private void setup(int unitKind, int recordId) {
        initDefaults();
        if (world.vars != null) {
            uniqueId = world.vars.values[13];
            // 他のユニットと重ならない通し番号になるまで進める
            int unique;
            do {
                world.vars.values[13] = (world.vars.values[13] + 1) % Integer.MAX_VALUE;
                unique = 1;
                for (int i = 0; i < world.units.size() && unique != 0; i++) {
                    if (((Unit) world.units.elementAt(i)).uniqueId == world.vars.values[13]) {
                        unique = 0;
                    }
                }
            } while (unique == 0);
        }
        this.recordId = recordId;
        this.unitId = recordId;
        emoteId = -1;
        subEmoteId = -1;
        this.unitKind = unitKind;
        lastEvent = -1;
        direction = 2;
        pathNodes = new Vector<>();
        pathIndex = -1;
        nudgeSide = 0;
        waitIndex = -1;
        turnAngle = 0.0F;
        stepCount = 0;
        nextStop = -1;
        nextPlacement = null;
        clearTargets();
        setAction(0);
        // slotValues, one per world entry, exists only for unitKind 3.
        if (unitKind == 3) {
            levelStats = new int[Jockey.typeIds.length];
        }
        initBuffers();
    }

    public final void queueWalkTo(int destX, int destY, int option) {
        queueCommand(new int[]{1, destX, destY, option, -1});
    }

    private void removeSkill(int[] command) {
        activeSkills.removeElement(command);
    }

    /** 施設の中心から一定以上離れた位置なら 1 を返す */
    private static int isTargetable(float x, float y) {
        int result = 1;
        app.map.MapObject placement = Unit.world.map.getObjectAt(x, y);
        if (placement != null && placement.terrain.level > 1) {
            if (placement.terrain.index == 64) {
                float dx = x - placement.anchor.pixelX;
                float dy = y - placement.anchor.pixelY;
                int[] offset = RanchState.tileToScreen(-placement.getWidth() + 1, 0);
                int inner = RanchState.distance(offset[0], offset[1]) + 30;
                int dist = RanchState.distance((int) dx, (int) dy);
                if ((float) (inner + (88 - inner - 11) / 2) < dist) {
                    return result;
                }
            }
            result = 0;
        } else {
            result = 0;
        }
        return result;
    }

    private void queueWalkTo(int destX, int destY) {
        queueCommand(new int[]{1, destX, destY, 0, -1});
    }

    private void restartEmote(int emoteId, int emoteDuration) {
        requestEmote(emoteId, emoteDuration);
        emoteFrame = 0;
    }

    private void requestEmote(int emoteId, int emoteDuration) {
        if (subEmoteTicks >= subEmoteDuration) {
            subEmoteId = -1;
        }
        if (emoteTicks >= this.emoteDuration) {
            this.emoteId = -1;
        }
        if (RanchState.outranks(emoteId, this.emoteId)) {
            this.emoteId = emoteId;
            this.emoteDuration = emoteDuration;
            emoteTicks = 0;
            emoteFrame = 0;
        }
    }

    private boolean hasFlag(int bit) {
        return Bits.isSet(flags, bit);
    }

    private static int findZoneEvent(int x, int y) {
        Cell[] cells = world.track.getCellsAt((float) x, (float) y);
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                Cell cell = cells[i];
                MapChip enemy = cell.getChip();
                if (enemy.eventId != -1 && isInsideZone(cell, x, y)) {
                    return enemy.eventId;
                }
            }
            return -1;
        }
        return -1;
    }

    private void showIcon(int icon) {
        world.prepareIcon(icon, 2);
        int iconY = labelPosY - 6;
        if (emoteId != -1) {
            iconY -= 10;
        } else if (alertTicks > 0) {
            iconY -= 3;
        }
        world.drawIcon(labelX, iconY, icon);
    }

    private int[] findActiveSkill(int effectType) {
        for (int i = 0; i < activeSkills.size(); i++) {
            int[] command = (int[]) activeSkills.elementAt(i);
            Ability training = world.trainings[command[0]];
            for (int j = 0; j < training.effects.length; j++) {
                if (training.effects[j][0] == effectType) {
                    return command;
                }
            }
        }
        return null;
    }

    private int[] buildCommand(int kind, int target) {
        return findRoute(kind, target, 0, 0);
    }

    private boolean activateSkill(int slot) {
        int entry = -1;
        for (int i = 0; i < pendingSkills.size(); i++) {
            int[] command = (int[]) pendingSkills.elementAt(i);
            Ability training = world.trainings[command[0]];
            boolean match = false;
            for (int j = 0; j < training.effects.length; j++) {
                if (training.effects[j][0] == slot) {
                    match = true;
                    break;
                }
            }
            if (match) {
                entry = i;
                break;
            }
        }
        if (entry != -1) {
            int[] command = (int[]) pendingSkills.elementAt(entry);
            pendingSkills.removeElementAt(entry);
            activeSkills.addElement(new int[]{command[0], command[1], 0, 0});
            usedSkills.addElement(new int[]{command[0], 0});
        }
        return entry != -1;
    }

    public static int getPriority() {
        return 0;
    }

    public static int getSize() {
        return 80;
    }

    /** 行動対象の参照を解除する */
    public final void clearTargets() {
        actionTarget = null;
        attackTicks = -1;
        attachSlot = -1;
        attachEntrance = -1;
        cachedD = -1;
        cachedE = -1;
        cachedF = -1;
        crowdTicks = -1;
    }

    public final boolean isActive() {
        return active && (unitKind == 1 || unitKind == 0 || unitKind == 3);
    }

    /** 速度に応じた段階を 1..4 で返す */
    public final int getSpeedTier() {
        return speed < 7.0F ? 4 : speed < 12.0F ? 3 : speed < 17.0F ? 2 : 1;
    }

    public final void releaseTarget() {
        // Only unitKind 1 with a set target releases. targetId is cleared even when the unit is not
        // found or not in action 9.
        if (unitKind != 1 || targetId == -1) {
            return;
        }
        Unit ride = world.findUnit(targetId);
        if (ride != null && ride.action == 9) {
            ride.setPosition(posX, posY, direction / 2);
            ride.setAction(0);
        }
        targetId = -1;
    }

    public final void recordPosition() {
        historyBuffer[historyIndex][0] = posX;
        historyBuffer[historyIndex][1] = posY;
        historyCount++;
        if (historyCount > historyBuffer.length) {
            historyCount = historyBuffer.length;
        }
        historyIndex = (historyIndex + 1) % historyBuffer.length;
        float f = 0.0F;
        float f1 = 0.0F;
        int k1 = 0;
        do {
            if (k1 >= historyCount) {
                break;
            }
            f1 += historyBuffer[(historyIndex + historyBuffer.length - k1 - 1)
                    % historyBuffer.length][0];
            f += historyBuffer[(historyIndex + historyBuffer.length - k1 - 1)
                    % historyBuffer.length][1];
            k1++;
        } while (true);
        if (historyCount > 0) {
            f1 /= historyCount;
            f /= historyCount;
        }
        float l1 = 6.0F;
        if (unitKind == 1) {
            l1 = 100.0F;
        }
        if (f1 - posX < -l1 || l1 < f1 - posX) {
            f1 = posX;
        }
        if (f - posY < -l1 / 2.0F || l1 / 2.0F < f - posY) {
            f = posY;
        }
        screenX = (int) f1;
        smoothedY = (int) f;
    }

    /** 位置と向きを直接設定する */
    public final void setPosition(float nx, float ny, int newDirIndex) {
        posX = nx;
        posY = ny;
        direction = newDirIndex;
        prevPosX = posX;
        prevPosY = posY;
        lastDirection = direction;
        sameDirTicks = 0;
        historyIndex = 0;
        historyCount = 0;
        recordPosition();
        advanceAlongPath();
    }

    public final void setAction(int nextAction) {
        animFrame = 0;
        nudgeSide = 0;
        if (nextAction == 5 && course != null && course.terrain.outline != null) {
            if (course.terrain.isLarge()) {
                courseDistance = course.terrain.projectOntoSegment(courseLap,
                        posX - course.anchor.pixelX,
                        posY - course.anchor.pixelY);
            } else {
                courseDistance = 0;
            }
        }
        if (nextAction == 5) {
            checkpoint = 0;
        } else if (nextAction == 6) {
            joyTicks = -40;
        }
        action = nextAction;
        if (nextAction == 10) {
            releaseTarget();
        }
    }

    /** 描画コマンドを組み立てる */
    public final void buildRenderData(int scrollX, int scrollY) {
        int frames = 1;
        drawX = scrollX;
        drawScrollY = scrollY;
        int destX = screenX;
        int destY = smoothedY + 0;
        int[] mainCommand = drawCommands[0];
        mainCommand[1] = -1;
        mainCommand[5] = destX + scrollX;
        mainCommand[6] = destY + scrollY - boost - (int) getElevation();
        mainCommand[0] = 1;
        mainCommand[2] = destY * 100;
        mainCommand[3] = 2;
        mainCommand[4] = direction;
        mainCommand[8] = -1;
        mainCommand[7] = 0;
        if (unitKind == 1) {
            if (recordId != -1 && unitKind == 1) {
                world.rivalList.elementAt(recordId % 1000);
            }
            if (action == 4) {
                frameCount = 0;
                return;
            }
            if (action != 7 && action != 6) {
                int headOp = -1;
                int[] headCommand = peekCommand();
                if (headCommand != null) {
                    headOp = headCommand[0];
                }
                mainCommand[0] = 11;
                if (headOp == 0) {
                    mainCommand[3] = 3;
                    mainCommand[4] = world.spriteIndex(mainCommand[3], animFrame, direction);
                } else if (headOp == 25 && headCommand[2] != -1) {
                    mainCommand[3] = 10;
                    mainCommand[4] = headCommand[2];
                } else if (action == 5 && course != null) {
                    MapChip courseChip = course.terrain;
                    if (courseChip.index == 53 && speed > 0.0F) {
                        mainCommand[3] = 4;
                        mainCommand[4] = world.spriteIndex(mainCommand[3], animFrame, direction);
                    } else if (courseChip.index == 84 && speed > 0.0F) {
                        mainCommand[3] = 3;
                        mainCommand[4] = world.spriteIndex(mainCommand[3], animFrame, direction);
                    } else if (courseChip.index == 55) {
                        mainCommand[3] = 8;
                        mainCommand[4] = world.spriteIndex(mainCommand[3], animFrame, direction);
                    } else if (courseChip.index == 63) {
                        mainCommand[3] = 7;
                        mainCommand[4] = world.spriteIndex(mainCommand[3], 1, direction);
                    } else if (courseChip.index == 62) {
                        // 400 フレーム周期でコマを切り替える
                        mainCommand[3] = 6;
                        mainCommand[4] = 5;
                        int tickSeq = animFrame - 40;
                        int tickN = 400;
                        if (tickSeq % tickN <= 15) {
                            mainCommand[4] = 7;
                        } else if (tickSeq % tickN <= 25) {
                            mainCommand[4] = 8;
                        } else if (tickSeq % tickN <= 35) {
                            mainCommand[4] = 9;
                        } else if (tickSeq % tickN <= 45) {
                            mainCommand[4] = 8;
                        } else if (tickSeq % tickN <= 55) {
                            mainCommand[4] = 9;
                        } else if (tickSeq % tickN <= 65) {
                            mainCommand[4] = 8;
                        } else if (tickSeq % tickN <= 75) {
                            mainCommand[4] = 9;
                        } else if (tickSeq % tickN <= 85) {
                            mainCommand[4] = 8;
                        } else if (tickSeq % tickN <= 160) {
                            mainCommand[4] = 5;
                        } else if (tickSeq % tickN <= 300) {
                            mainCommand[4] = 6;
                        }
                    } else {
                        if (speed > 0.0F) { // 動いている
                            mainCommand[3] = 4;
                            mainCommand[4] = world.spriteIndex(mainCommand[3], animFrame, direction);
                        } else { // 停止
                            mainCommand[3] = 2;
                            mainCommand[4] = world.spriteIndex(mainCommand[3], 0, direction);
                        }
                    }
                } else {
                    if (speed == 0.0F) { // 停止
                        mainCommand[3] = 2;
                        mainCommand[4] = world.spriteIndex(mainCommand[3], 0, direction);
                    } else { // 動いている
                        mainCommand[3] = 4;
                        if (mode != 0) {
                            mainCommand[3] = 5;
                        }
                        mainCommand[4] = world.spriteIndex(mainCommand[3], 0, direction) + stepPhase;
                    }
                }
                // 施設の範囲内にいる場合は描き直す
                if (!isInRace() && mainCommand[3] != 7 && mainCommand[3] != 8) {
                    Tile standingTile = getStandingTile();
                    int poleMinX = Integer.MAX_VALUE;
                    int poleMinY = Integer.MAX_VALUE;
                    int poleMaxX = Integer.MAX_VALUE;
                    int poleMaxY = Integer.MAX_VALUE;
                    if (standingTile.getUnitTypeId() == 55) {
                        poleMinX = 80;
                        poleMinY = -19;
                        poleMaxX = 33;
                        poleMaxY = 15;
                    }
                    if (standingTile.getUnitTypeId() == 63) {
                        poleMinX = 27;
                        poleMinY = -22;
                        poleMaxX = 30;
                        poleMaxY = 9;
                    }
                    if (poleMinX != Integer.MAX_VALUE) {
                        Tile anchorTile = standingTile.getGroup().anchor;
                        int[] ptCur = RanchState.toGrid((int) posX, (int) posY);
                        int curX = ptCur[0];
                        int curY = ptCur[1];
                        int[] ptA = RanchState.toGrid(poleMinX + anchorTile.pixelX,
                                poleMinY + anchorTile.pixelY);
                        int boxMinX = ptA[0];
                        int boxMinY = ptA[1];
                        int[] ptB = RanchState.toGrid(poleMaxX + anchorTile.pixelX,
                                poleMaxY + anchorTile.pixelY);
                        int boxMaxX = ptB[0];
                        int boxMaxY = ptB[1];
                        if (boxMinX <= curX && curX <= boxMaxX && boxMinY <= curY
                                && curY <= boxMaxY) {
                            mainCommand[3] = 8;
                            mainCommand[4] = world.spriteIndex(mainCommand[3], animFrame, direction);
                        }
                    }
                }

                if (mainCommand[3] == 4 && mode != 0) {
                    mainCommand[3] = 5;
                }
                if (isInRace() && activeSkills.size() > 0) {
                    if (findActiveSkill(17) != null) {
                        mainCommand[7] = mainCommand[7] | 0x08;
                    }
                    if (findActiveSkill(16) != null) {
                        mainCommand[7] = mainCommand[7] | 0x10;
                    }
                }
                if (mainCommand[3] == 4
                        && (mainCommand[7] & 0x18) != 0) {
                    mainCommand[3] = 5;
                }
                if (mainCommand[3] == 8 || mainCommand[3] == 7) {
                    frames = 2;
                } else {
                    System.arraycopy(drawCommands[0], 0, drawCommands[2], 0,
                            drawCommands[0].length);
                    drawCommands[2][0] = 11;
                    drawCommands[2][3] = 0;
                    drawCommands[2][4] = direction;
                    drawCommands[2][2] = drawCommands[2][2] - 100 + 5;
                    frames = 3;
                }
                if (isInRace() && staminaLeft <= 0) {
                    System.arraycopy(drawCommands[0], 0, drawCommands[frames], 0,
                            drawCommands[0].length);
                    drawCommands[frames][0] = 12;
                    drawCommands[frames][2] = mainCommand[2] + 3;
                    drawCommands[frames][3] = 23;
                    drawCommands[frames][4] = world.spriteIndex(23, animFrame, direction);
                    drawCommands[frames][5] = mainCommand[5];
                    drawCommands[frames][6] = mainCommand[6];
                    frames++;
                }
            } else {
                mainCommand[0] = 11;
                mainCommand[3] = 6;
                if (action == 6) {
                    mainCommand[4] = 0;
                } else if (action == 7) {
                    mainCommand[4] = 1;
                }
                System.arraycopy(drawCommands[0], 0, drawCommands[2], 0,
                        drawCommands[0].length);
                drawCommands[2][0] = 11;
                drawCommands[2][3] = 0;
                drawCommands[2][4] = 4;
                drawCommands[2][2] = drawCommands[2][2] - 500 + 5;
                frames = 3;
            }
            labelX = mainCommand[5] - scrollX;
            labelPosY = mainCommand[6] - scrollY - 14;
            // 乗っているときはレイヤー情報からラベル位置を求める
            if (targetId != -1 && frames > 0) {
                int[][] bundleLayers = world.unitSprites.frames[mainCommand[3]].getParts(mainCommand[4]);
                for (int i = 0; i < bundleLayers.length; i++) {
                    int[] layerInfo = bundleLayers[i];
                    if (layerInfo[1] == 1) {
                        labelX = mainCommand[5] - scrollX + layerInfo[6] + layerInfo[4] / 2;
                        labelPosY = mainCommand[6] - scrollY + layerInfo[7] + layerInfo[5] / 2
                                - 6;
                        break;
                    }
                }
            }
        } else if (unitKind == 4) {
            mainCommand[0] = 5;
            mainCommand[3] = 61;
            mainCommand[4] = (animFrame / 5) % 2;
            System.arraycopy(drawCommands[0], 0, drawCommands[1], 0,
                    drawCommands[0].length);
            drawCommands[1][3] = 60;
            drawCommands[1][4] = 0;
            drawCommands[1][2] = drawCommands[1][2] - 3000 + 5;
            frames = 2;
        } else {
            if (lastEvent != -1) {
                mainCommand[3] = lastEvent;
            }
            mainCommand[3] = RanchState.pickType(5, direction);
            mainCommand[4] = world.frameFor(mainCommand[3], animFrame);
            if (action == 4) {
                frameCount = 0;
                return;
            }
            if (action == 7) {
                frameCount = 0;
                return;
            }
            if (unitKind == 3 && action == 5) {
                int j1 = -1;
                if (course != null) {
                    j1 = course.terrain.index;
                }
                if (j1 == 85) {
                    mainCommand[3] = 7;
                    mainCommand[4] = 0;
                    int i3 = course.anchor.pixelX + 34;
                    int l3 = course.anchor.pixelY + 8;
                    mainCommand[5] = i3 + scrollX;
                    mainCommand[6] = l3 + scrollY - (int) getElevation() - 3;
                    mainCommand[2] = l3 * 100;
                    mainCommand[7] |= 6;
                    int i2 = -1;
                    if (checkpoint >= 90) {
                        i2 = checkpoint - 90;
                    } else if (checkpoint >= 55) {
                        i2 = checkpoint - 55;
                    } else if (checkpoint >= 20) {
                        i2 = checkpoint - 20;
                    }
                    if (i2 >= 0 && i2 < 3) {
                        int k3 = course.anchor.pixelX + 24;
                        int i4 = course.anchor.pixelY + 12;
                        System.arraycopy(drawCommands[0], 0, drawCommands[1], 0, drawCommands[0].length);
                        drawCommands[1][0] = 21;
                        drawCommands[1][3] = 18;
                        drawCommands[1][4] = i2;
                        drawCommands[1][5] = k3 + scrollX;
                        drawCommands[1][6] = i4 + scrollY - (int) getElevation() - 10;
                        drawCommands[1][2] = i4 * 100;
                        drawCommands[1][7] = 0;
                        frames = 2;
                    }
                } else if (j1 == 88) {
                    int k1 = -1;
                    if (5 <= checkpoint) {
                        k1 = 0;
                    }
                    if (45 <= checkpoint && checkpoint < 49) {
                        k1 = checkpoint - 45;
                    }
                    if (checkpoint >= 85) {
                        k1 = -1;
                    }
                    if (k1 != -1) {
                        mainCommand[3] = RanchState.pickType(13, direction);
                        mainCommand[4] = world.frameFor(mainCommand[3], k1);
                        frames = 1;
                    } else {
                        mainCommand[4] = 0;
                        frames = 1;
                    }
                } else {
                    mainCommand[4] = 0;
                    frames = 1;
                }
            } else {
                int j1 = -1;
                int[] headCommand = peekCommand();
                if (headCommand != null) {
                    j1 = headCommand[0];
                }
                if (j1 == 0) {
                    mainCommand[3] = RanchState.pickType(9, direction);
                    mainCommand[4] = world.frameFor(mainCommand[3], animFrame);
                    frames = 1;
                } else {
                    if (j1 == 24) {
                        // k1 is headCommand[1] minus (headCommand[3] + 25) only inside [headCommand[3] + 25, headCommand[3] +
                        // 29), which gives 0 to 3. Otherwise it is 0.
                        int k1 = headCommand[3] + 25 <= headCommand[1] && headCommand[1] < headCommand[3] + 29
                                ? headCommand[1] - (headCommand[3] + 25) : 0;
                        mainCommand[3] = RanchState.pickType(13, direction);
                        mainCommand[4] = world.frameFor(mainCommand[3], k1);
                    }
                    frames = 1;
                }
            }

            // 頭上のラベル位置
            if (frames > 0) {
                int[][] bundleLayers = world.iconRenderer.frames[mainCommand[3]].getParts(mainCommand[4]);
                for (int i = 0; i < bundleLayers.length; i++) {
                    int[] layerInfo = bundleLayers[i];
                    if (layerInfo[1] == 0) {
                        labelX = mainCommand[5] - scrollX + layerInfo[6] + layerInfo[4] / 2;
                        labelPosY = mainCommand[6] - scrollY + layerInfo[7] + layerInfo[5] / 2
                                - 8;
                        break;
                    }
                }
            }
        }
        frameCount = frames;
    }

    public final void queueMoveAtSpeed(int posture, int delayTicks, float duration) {
        queueCommand(new int[]{0, posture, delayTicks, (int) (duration * 100F), 1});
    }

    public final void queueMoveStep(int destTileX, int destTileY, int followTarget) {
        queueCommand(new int[]{3, destTileX, destTileY, 4, followTarget, 0});
    }

    /** 能力データを設定する */
    public final void setData(Racehorse horse) {
        cell = horse;

        if (isInRace()) {
            effectiveStats = new int[16];
            // The race tick reads the same effective stats as stats (stats[5] the acceleration).
            stats = effectiveStats;
            for (int i = 0; i < effectiveStats.length; i++) {
                effectiveStats[i] = cell.getStat(i);
                // ステータス 10 (0..100) で ±10% 補正する
                if (i == 6 || i == 7) {
                    int j1 = RanchState.clamp(cell.getStat(10), 0, 100);
                    j1 = (j1 - 50) * 10 / 50;
                    effectiveStats[i] = (j1 + 100) * effectiveStats[i] / 100;
                }
            }
            skillRows = GeometryUtils.copy(horse.bonusRows());

            pendingSkills = new Vector<>();
            activeSkills = new Vector<>();
            usedSkills = new Vector<>();
            for (int i = 0; i < skillRows.length; i++) {
                if (skillRows[i][0] == -1) {
                    continue;
                }
                int k = skillRows[i][0];
                if (world.trainings[k].hasFlag(16)) {
                    pendingSkills.addElement(skillRows[i]);
                }
            }
            routeTimer = 0;
            gutsLeft = effectiveStats[6] * 3;
            maxGuts = effectiveStats[6] * 3;
            // The stamina is the reserve that running wears down before the guts (step).
            staminaLeft = effectiveStats[2];
        }

        if (isInRace()) {
            // computeSpeed runs after effectiveStats is filled in above.
            grip = computeSpeed();
        }
    }

    private void setTarget(int type, int duration) {
        effectType = type;
        effectDelay = 0;
        effectElapsed = 0;
        bumpCount = duration;
    }

    // A racer on the track: saved state, per-tick movement, wall sliding and route following.
    private int blockIndex;
    private float distanceTotal;
    public float fuel;
    public int flagB;
    public int offsetX;
    private float traceX;
    private float traceY;
    public int currentLane;
    private Vec2 anchor;
    public float bottomOffset;
    private int[] anchorSegment;
    private float[] anchorFraction;
    public int raceClock;
    private int moveLimit;

    public final void load(InputStream is) {
        kind = DataIO.readInt(is);
        recordId = DataIO.readShort(is);
        unitId = recordId;
        unitKind = DataIO.readByte(is);
        posX = DataIO.readFloat(is);
        posY = DataIO.readFloat(is);
        boost = DataIO.readByte(is);
        velX = DataIO.readFloat(is);
        velY = DataIO.readFloat(is);
        direction = DataIO.readByte(is);
        animFrame = DataIO.readInt(is);
        flags = DataIO.readInt(is);
        nudgeSide = DataIO.readInt(is);
        action = DataIO.readByte(is);
        gearIndex = DataIO.readShort(is);
        targetId = DataIO.readShort(is);
        pairedIndex = DataIO.readShort(is);
        savedBaseFrame = DataIO.readShort(is);
        checkpoint = DataIO.readInt(is);
        courseDistance = DataIO.readShort(is);
        courseLap = DataIO.readByte(is);
        byte n = DataIO.readByte(is);
        if (n > 0) {
            trail = new Vector<>();
            for (int i = 0; i < n; i++) {
                int[] point = new int[2];
                point[0] = DataIO.readByte(is);
                point[1] = DataIO.readByte(is);
                trail.addElement(point);
            }
            hitCount2 = DataIO.readShort(is);
            effectFlags = DataIO.readShort(is);
        }
        savedHorseIndex = DataIO.readShort(is);
        savedCourseIndex = DataIO.readShort(is);
        savedHousingIndex = DataIO.readShort(is);
        savedTargetIndex = DataIO.readShort(is);
        housingSlot = DataIO.readByte(is);
        if (unitKind == 3) {
            currentLane = DataIO.readByte(is);
            levelStats = new int[Jockey.typeIds.length];
            for (int i = 0; i < levelStats.length; i++) {
                levelStats[i] = DataIO.readByte(is);
            }
            flagB = DataIO.readByte(is);
            offsetX = DataIO.readInt(is);
            lastGain = DataIO.readInt(is);
            trainedMark = DataIO.readInt(is);
            offsetY = DataIO.readInt(is);
            boostLevel = DataIO.readInt(is);
            acted = DataIO.readBoolean(is);
        } else if (unitKind == 4) {
            items = new Vector<>();
            int count = DataIO.readByte(is);
            for (int i = 0; i < count; i++) {
                int itemId = DataIO.readShort(is);
                items.addElement(new Integer(itemId));
            }
        }
        joyTicks = DataIO.readShort(is);
        moveLimit = DataIO.readShort(is);
        attackTicks = DataIO.readByte(is);
        attachSlot = DataIO.readByte(is);
        attachEntrance = DataIO.readByte(is);
        cachedD = DataIO.readShort(is);
        cachedE = DataIO.readByte(is);
        cachedF = DataIO.readByte(is);
        crowdTicks = DataIO.readByte(is);
        commandQueue = RanchState.readVector(is);
        initBuffers();
        setPosition(posX, posY, direction);
    }

    public final void save(OutputStream os) throws IOException {
        DataIO.writeInt(os, kind);
        DataIO.writeShort(os, (short) recordId);
        DataIO.writeByte(os, (byte) unitKind);
        DataIO.writeFloat(os, posX);
        DataIO.writeFloat(os, posY);
        DataIO.writeByte(os, (byte) boost);
        DataIO.writeFloat(os, velX);
        DataIO.writeFloat(os, velY);
        DataIO.writeByte(os, (byte) direction);
        DataIO.writeInt(os, animFrame);
        DataIO.writeInt(os, flags);
        DataIO.writeInt(os, nudgeSide);
        DataIO.writeByte(os, (byte) action);
        DataIO.writeShort(os, (short) gearIndex);
        DataIO.writeShort(os, (short) targetId);
        DataIO.writeShort(os, (short) pairedIndex);
        DataIO.writeShort(os, (short) (baseFrame == null ? -1 : world.map.mapObjects.indexOf(baseFrame)));
        DataIO.writeInt(os, checkpoint);
        DataIO.writeShort(os, (short) courseDistance);
        DataIO.writeByte(os, (byte) courseLap);
        if (trail == null || trail.size() == 0) {
            DataIO.writeByte(os, (byte) 0);
        } else {
            DataIO.writeByte(os, (byte) trail.size());
            for (int i = 0; i < trail.size(); i++) {
                int[] point = (int[]) trail.elementAt(i);
                DataIO.writeByte(os, (byte) point[0]);
                DataIO.writeByte(os, (byte) point[1]);
            }
            DataIO.writeShort(os, (short) hitCount2);
            DataIO.writeShort(os, (short) effectFlags);
        }
        DataIO.writeShort(os, (short) (cell == null ? -1 : cell.index));
        DataIO.writeShort(os, (short) (course == null ? -1 : world.map.mapObjects.indexOf(course)));
        DataIO.writeShort(os, (short) (housing == null ? -1 : world.map.mapObjects.indexOf(housing)));
        DataIO.writeShort(os, (short) (actionTarget == null ? -1 : world.map.mapObjects.indexOf(actionTarget)));
        DataIO.writeByte(os, (byte) housingSlot);
        if (unitKind == 3) {
            DataIO.writeByte(os, (byte) currentLane);
            for (int i = 0; i < levelStats.length; i++) {
                DataIO.writeByte(os, (byte) levelStats[i]);
            }
            DataIO.writeByte(os, (byte) flagB);
            DataIO.writeInt(os, offsetX);
            DataIO.writeInt(os, lastGain);
            DataIO.writeInt(os, trainedMark);
            DataIO.writeInt(os, offsetY);
            DataIO.writeInt(os, boostLevel);
            DataIO.writeBoolean(os, acted);
        } else if (unitKind == 4) {
            DataIO.writeByte(os, (byte) items.size());
            for (int i = 0; i < items.size(); i++) {
                DataIO.writeShort(os, (short) ((Integer) items.elementAt(i)).intValue());
            }
        }
        DataIO.writeShort(os, (short) joyTicks);
        DataIO.writeShort(os, (short) moveLimit);
        DataIO.writeByte(os, (byte) attackTicks);
        DataIO.writeByte(os, (byte) attachSlot);
        DataIO.writeByte(os, (byte) attachEntrance);
        DataIO.writeShort(os, (short) cachedD);
        DataIO.writeByte(os, (byte) cachedE);
        DataIO.writeByte(os, (byte) cachedF);
        DataIO.writeByte(os, (byte) crowdTicks);
        RanchState.writeVector(os, commandQueue);
    }

    // Moves by the current velocity, sliding along the nearest wall hit, at most three times.
    public final void advance() {
        int i;
        boolean didMove = false;
        distanceTotal = 0.0F;
        for (i = 0; i < 3; i++) {
            float dx = velX + fuel;
            float dy = velY + pushY;
            float nearest = Float.MAX_VALUE;
            int[] bestSeg = null;
            float[] bestNormal = null;
            for (int boxIdx = 0; boxIdx < game.track.laneSides.length; boxIdx++) {
                int[][] boxPoints = game.track.laneSides[boxIdx];
                float[][] boxNormals = game.track.laneWeights[boxIdx];
                for (int s = 0; s < boxPoints.length; s++) {
                    int[] p = boxPoints[s];
                    float[] n = boxNormals[s];
                    if (Geometry.segmentsCross(posX, posY, posX + dx, posY + dy, p[0], p[1], p[2], p[3])) {
                        Vec2 out = Geometry.intersection(
                                new Vec2(p[0], p[1]), new Vec2(p[2], p[3]),
                                new Vec2(posX, posY), new Vec2(posX + dx, posY + dy));
                        float ddx = out.x - posX;
                        float ddy = out.z - posY;
                        float sq = ddx * ddx + ddy * ddy;
                        if (!(sq >= nearest)) {
                            nearest = sq;
                            bestSeg = p;
                            bestNormal = n;
                            anchor.set(out);
                        }
                    }
                }
            }
            if (bestSeg != null) {
                Vec2 out = Geometry.projection(
                        new Vec2(bestSeg[0], bestSeg[1]),
                        new Vec2(bestSeg[2], bestSeg[3]),
                        new Vec2(posX + dx, posY + dy));
                float nextX = anchor.x + bestNormal[0];
                float nextY = anchor.z + bestNormal[1];
                float mx = nextX - posX;
                float my = nextY - posY;
                distanceTotal += (float) Math.sqrt(mx * mx + my * my);
                posX = nextX;
                posY = nextY;
                pushY = 0.0F;
                fuel = 0.0F;
                velX = out.x + bestNormal[0] - posX;
                velY = out.z + bestNormal[1] - posY;
                boundsBuffer = new float[] {
                        bestSeg[0], bestSeg[1], bestSeg[2], bestSeg[3],
                        bestNormal[0], bestNormal[1], anchor.x, anchor.z
                };
                anchorSegment = bestSeg;
                anchorFraction = bestNormal;
                didMove = true;
            } else {
                didMove = false;
            }
            if (!didMove) {
                break;
            }
        }
        if (i != 0) {
            float lineAngle = Geometry.angle(
                    anchorSegment[0] - anchorSegment[2],
                    -(anchorSegment[1] - anchorSegment[3])) - 45.0F;
            float relAngle = Scalar.abs(Geometry.angleDiff(heading, lineAngle));
            if (relAngle > 90.0F) {
                relAngle = 180.0F - relAngle;
            }
            if (Scalar.abs(relAngle) > 15.0F) {
                float prevSpeed = speed;
                speed = distanceTotal + (float) Math.sqrt(velX * velX + velY * velY);
                float newSpeed = speed;
                if (active && !visible && !paused && !offRoad) {
                    float energy = prevSpeed * prevSpeed - newSpeed * newSpeed;
                    if (energy > 0.0F) {
                        idleTicks += (int)(energy / 5.0F * 1000.0F) / 2;
                    }
                }
                if (prevSpeed - speed > 0.25F) {
                    RanchState.playBumpSound();
                }
            }
            if (i >= 3) {
                velX = 0.0F;
                velY = 0.0F;
                fuel = 0.0F;
                pushY = 0.0F;
            }
        }
    }

    public final void queueSetAction(int amount) {
        queueCommand(new int[] {5, amount, 1});
    }

    public final void queueMove(int dx, int dy) {
        queueCommand(new int[] {0, dx, dy, 0});
    }

    /** How a unit spawned on the ranch starts: 0 at once, 1 after the wait and heading queued next. */
    public final void setMoveType(int type) {
        status = type;
    }

    public final void queuePause(int amount) {
        queueCommand(new int[] {7, amount, 1});
    }

    public final void queueFacing(int amount) {
        queueCommand(new int[] {4, amount, 0});
    }

    public final boolean updateRacer() {
        float dx = velX;
        float dy = velY;
        int state = game.player.gameData;
        posX += dx;
        posY += dy;
        routeTimer++;
        // paceLevel is recomputed every 41 ticks from effectiveStats[3]. Setting routeTimer to 1000
        // elsewhere forces a recompute on the next tick.
        if (routeTimer > 40) {
            int base = effectiveStats[3];
            if (!canUseSpecial()) {
                int dmg = RanchState.min(50, base);
                base -= dmg;
                if (dmg > 0) {
                    base += GeometryUtils.randomInt(dmg);
                }
            } else {
                blockIndex++;
                // The bonus applies on every second recompute and grows at a fifth of its rate
                // past 40. Example: racePlace 5 gives 75, which becomes 35 / 5 + 40 = 47 in integer
                // division.
                if (blockIndex % 2 == 0) {
                    int bonus = racePlace * 15;
                    if (bonus > 40) {
                        bonus = (bonus - 40) / 5 + 40;
                    }
                    base += bonus;
                }
            }
            paceLevel = base;
            routeTimer = 0;
        }
        if (visible) {
            airTime++;
        }
        if (state == 2 || state == 3) {
            if (active && !visible && !paused && !offRoad && !(speed <= 0.0F)) {
                float energy = speed * speed * 3.6F;
                if (energy > 500.0F) {
                    energy = 500.0F + (energy - 500.0F) / 2.0F;
                }
                idleTicks = (int) (energy + idleTicks);
            }
            // Drop the sensors that have been passed, in order.
            boolean skip = false;
            while (!skip) {
                if (sensors.size() > 0) {
                    AvoidState s = (AvoidState) sensors.firstElement();
                    boolean blocked;
                    if (s.hasFlag(16)) {
                        float target = s.brakeCost;
                        float deltaHeading = Math.abs(heading - target);
                        if (deltaHeading > 180.0F) {
                            target = heading < target ? target - 360.0F : target + 360.0F;
                            deltaHeading = Math.abs(heading - target);
                        }
                        blocked = deltaHeading < 1.0F;
                    } else {
                        blocked = false;
                    }
                    if (!blocked) {
                        float px = posX;
                        float py = posY;
                        // The sensor's line runs across its direction through its start.
                        float cross = Geometry.side(
                                s.start[0], s.start[1],
                                s.start[0] + s.direction[1],
                                s.start[1] - s.direction[0], px, py);
                        // Being on the line, or past it, counts as passed.
                        if (cross >= 0.0F) {
                            blocked = true;
                        }
                    }
                    if (blocked) {
                        s.hasFlag(2);
                        if (s.hasFlag(4)) {
                            selectRoute(
                                    (routeElement + 1 + s.priority) % game.track.elements.length);
                        }
                        sensors.removeElementAt(0);
                    } else {
                        skip = true;
                    }
                } else {
                    skip = true;
                }
            }
            int increment = 50;
            if (!visible) {
                if (unitKind == 1 && distance >= 0.0F && game.track.endpoints != null) {
                    Vec2[] endpoints = game.track.endpoints;
                    float[] outCoord = scratch;
                    if (Geometry.segmentsCrossAt(prevPosX, prevPosY, posX, posY,
                            endpoints[0].x, endpoints[0].z,
                            endpoints[1].x, endpoints[1].z, outCoord)
                            && (aimHeight == 0.0F || 500.0F < Math.abs(aimHeight - distance))) {
                        if (hitCount < target.getTableValue(4)) {
                            hitCount++;
                        }
                        glow = 40;
                        if (hitCount == target.getTableValue(4) && zone == -1) {
                            Vec2 hit = Geometry.intersectionPoint(prevPosX, prevPosY, posX, posY,
                                    endpoints[0].x, endpoints[0].z,
                                    endpoints[1].x, endpoints[1].z);
                            float total = (float) Math.sqrt(
                                    (posX - prevPosX) * (posX - prevPosX)
                                    + (posY - prevPosY) * (posY - prevPosY));
                            float partial = (float) Math.sqrt(
                                    (hit.x - prevPosX) * (hit.x - prevPosX)
                                    + (hit.z - prevPosY) * (hit.z - prevPosY));
                            float f = (total - partial) / total;
                            if (!Float.isNaN(f)) {
                                increment = 50 - RanchState.min((int)(f * 50.0F), 50);
                            } else {
                                increment = 50;
                            }
                            paused = true;
                            zone = raceClock + increment;
                            bodyWidth = bodyHeight = posX;
                            accel = bottomOffset = posY;
                            int[] targetPos = game.player.getPosition();
                            bodyWidth = targetPos[0];
                            accel = targetPos[1];
                        }
                    }
                }
                // Once hitCount reaches the cap, raceClock stops advancing, and the finishing
                // tick's share is carried only in zone.
                if (hitCount < target.getTableValue(4)) {
                    raceClock += increment;
                }
            }
            boolean wasBlocked = canUseSpecial();
            advanceAlongPath();
            if (!wasBlocked && canUseSpecial()) {
                routeTimer = 1000;
            }
        }
        if (Debug.enabled) {
            float tx = posX - traceX;
            float ty = posY - traceY;
            if (tx * tx + ty * ty >= 1.0F) {
                routeNodes.addElement(new float[] {posX, posY});
            }
        }
        return true;
    }

    // Tries track elements from the given index on until one yields a route, then queues its sensors.
    public final void selectRoute(int targetIndex) {
        // The loop has no bound, so at least one track element must yield a route. routeElement is
        // set to each tried index before that index is searched.
        boolean straight = false;
        int idx = targetIndex;
        while (true) {
            routeElement = idx;
            int type = game.track.elements[idx].getType();
            TrackLayout tl = game.track;
            if (type == 1) {
                prevIndex();
                float[] info = calcHitInfo(prevIndex(), posX, posY);
                float offset = RanchState.clamp(info[1], 5.0F, 95.0F);
                float limit = RanchState.clamp(offset, 5.0F, 95.0F);
                float maxOff = RanchState.max((offset < limit ? offset : limit) - 5.0F, 0.0F);
                Frame f = searchRoute(routeElement, posX, posY, offset, maxOff, limit);
                if (f.done) {
                    straight = false;
                } else {
                    float[] seg = new float[] {f.startPos[0], f.startPos[1]};
                    float[] nrm = new float[] {f.startNode.normal.x, f.startNode.normal.z};
                    float turn = f.startVel[2];
                    if (f.endNode.index == (f.startNode.index + 2) % tl.elements.length) {
                        Frame g = searchRouteInto(routeElement, posX, posY, 5.0F, 0.0F, 5.0F, null);
                        if (!g.done) {
                            seg[0] = g.startPos[0];
                            seg[1] = g.startPos[1];
                            nrm[0] = g.startNode.normal.x;
                            nrm[1] = g.startNode.normal.z;
                            turn = g.startVel[2];
                        }
                    }
                    AvoidState s = new AvoidState();
                    s.start = seg;
                    s.direction = nrm;
                    s.radius = angleScore(turn, computeTurnRate());
                    s.flags = 132;
                    sensors.addElement(s);
                    straight = true;
                }
            } else {
                TrackLayout.Curve c = (TrackLayout.Curve) tl.elements[prevIndex()];
                float hit = calcHitInfo(prevIndex(), posX, posY)[1];
                float limit = RanchState.clamp(hit, 5.0F, 95.0F);
                float maxOff = RanchState.max((hit < limit ? hit : limit) - 5.0F, 0.0F);
                Frame f = searchRoute(prevIndex(), posX, posY, hit, maxOff, limit);
                if (!f.done) {
                    System.arraycopy(f.startVel, 0, laneHeights, 0, f.startVel.length);
                    System.arraycopy(f.endVel, 0, laneWeights, 0, f.endVel.length);
                    System.arraycopy(f.accel, 0, laneCosts, 0, f.accel.length);
                    laneBodies[0].setXyz(f.matrix[0][0], 0.0F, f.matrix[0][1]);
                    laneBodies[1].setXyz(f.matrix[1][0], 0.0F, f.matrix[1][1]);
                    laneBodies[2].setXyz(f.matrix[2][0], 0.0F, f.matrix[2][1]);
                    float cross = Geometry.signedDistance(
                            f.startPos[0], f.startPos[1],
                            f.matrix[1][0], f.matrix[1][1], posX, posY);
                    // This extra sensor is queued before the end sensor, so updateRacer tests it
                    // first.
                    if (cross < -1.0F) {
                        AvoidState s = new AvoidState();
                        sensors.addElement(s);
                        s.start = GeometryUtils.copy(f.startPos);
                        s.direction = new float[] {c.startDir.x, c.startDir.z};
                        s.radius = angleScore(f.startVel[2], computeTurnRate());
                        s.flags = 195;
                        float[] sc = calcHitInfo(f.startNode.index, s.start[0], s.start[1]);
                        s.alpha = sc[1];
                        s.radius = angleScore(f.startVel[2], computeTurnRate());
                    }
                    AvoidState s = new AvoidState();
                    sensors.addElement(s);
                    s.start = GeometryUtils.copy(f.endPos);
                    s.direction = new float[] {f.endNode.normal.x, f.endNode.normal.z};
                    s.flags = 15;
                    s.radius = angleScore(f.startVel[2], computeTurnRate());
                    s.priority = (f.endNode.index - f.startEdge.index - 1
                            + game.track.elements.length) % game.track.elements.length;
                    s.minDist = f.startVel[2];
                    s.points = new float[] {f.startVel[0], f.startVel[1]};
                    s.count = c.angleDelta >= 0 ? 1 : -1;
                    applyAvoidance(s, (float) dirX, (float) dirY);
                    straight = true;
                } else {
                    straight = false;
                }
            }
            if (straight) {
                break;
            }
            idx = (idx + 1) % game.track.elements.length;
        }
        if (game.track.elements[prevIndex()].getType() == 0) {
            TrackLayout.Straight s = (TrackLayout.Straight) game.track.elements[prevIndex()];
            float dx1 = s.innerEdge[0].x - s.innerEdge[1].x;
            float dy1 = s.innerEdge[0].z - s.innerEdge[1].z;
            float dx2 = s.outerEdge[0].x - s.outerEdge[1].x;
            float dy2 = s.outerEdge[0].z - s.outerEdge[1].z;
            float len = dx1 * dx1 + dy1 * dy1;
            if (len > dx2 * dx2 + dy2 * dy2) {
                len = dx2 * dx2 + dy2 * dy2;
            }
            // Shorter straights get a shorter random delay.
            if (len < 360000.0F) {
                randomDelay = GeometryUtils.randomInt(4) + 3;
            } else if (len < 1000000.0F) {
                randomDelay = GeometryUtils.randomInt(10) + 4;
            } else {
                randomDelay = GeometryUtils.randomInt(25) + 6;
            }
        }
    }
}
