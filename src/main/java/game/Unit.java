package game;

import app.battle.Horse;
import battle.Partner;
import battle.Person;

import app.game.Choice;

import app.battle.Facility;
import app.map.Tile;
import app.track.TrackLayout;

import app.state.GeometryUtils;
import state.World;
import java.lang.reflect.Array;
import java.util.Vector;

import kairo.android.anim.Easing;
import kairo.android.geom.Geometry;
import kairo.android.graphics.math.Vec3;
import kairo.android.ui.UiManager;
import kairo.android.util.Bits;
import kairo.android.util.DebugLog;
import kairo.android.util.Pool;
import kairo.app.config.Config;

/**
 * Per-unit movement, command-queue and track-avoidance state. The static scratch arrays and pools
 * below are shared by every instance.
 */
public final class Unit {
	public static final String[] labels = {"----", "\u7af6\u5408", "\u8ffd\u4e0a", "\u8ffd\u4e0a",
			"\uff7d\uff80\uff90\uff85"};
	/**
	 * Works out to about 33.54 / 2.23, roughly 15.04.
	 */
	public static final float trackScale = (float)Math.sqrt(1125.D) / 2.23F;
	private static int[] scratchInts = new int[30];
	private static float[] scratch = new float[2];
	private static float[] hitResult = new float[2];
	private static Pool eventQueue = new Pool();
	private static boolean[] blocked = new boolean[6];
	private static Frame scratch2 = new Frame();
	/**
	 * Read index by index with curveWeights, so the two arrays must keep the same length (7).
	 */
	private static final float[] curveAngles = {0.F, 2.F, 4.F, 7.F, 10.F, 12.F, 14.F};
	private static float[] curveWeights = {5.F, 3.F, .5F, .02F, .01F, .006F, .003F};
	private static int[] indexBuffer = new int[10];
	public static Vector debugPoints = new Vector();
	private static int[] cellPosA = new int[2];
	private static int[] cellPosB = new int[2];
	/**
	 * Static, yet every constructor assigns it again, so all units read the instance fetched by
	 * the most recent construction.
	 */
	private static World world;
	private static UiManager uiState;
	private static final int[] checkpointIds = new int[]{
		0x0e, 0x16, 0x1a, 0x1e, 0x22, 0x26, 0x2a, 0x2e, 0x32, 0x36, 0x3a, 0x3e, 0x42, 0x46, 0x4a, 0x4e, 0x52,
		0x56, 0x5a, 0x5e, 0x62, 0x66, 0x6a, 0x6e, 0x72, 0x76
	};

	public float aimHeight;
	public float bodyWidth;
	public float bodyHeight;
	public float grip;
	public int blinkTimer;
	public Partner partner;
	public int hp;
	public int armor;
	public int boostTicks;
	public int active;
	public int bonus;
	public int hitCount;
	public int boost;
	public int gearIndex;
	public int gridSlot;
	public int[] levelStats;
	public boolean locked;
	public int[] baseSpeeds;
	public int stock;
	public int targetId;
	public float velX;
	public float velY;
	public float lateralSpeed;
	public Person person;
	public int reserve;
	public boolean traceLog;
	public int effectSlot;
	public int effectDelay;
	public Vec3 animator;
	public float driftAngle;
	public int stuckTicks;
	public boolean boosting;
	public int randomDelay;
	public float endAngle;
	public boolean dead;
	public int blockTicks;
	public int idleTicks;
	public int stepCount;
	public int boostLevel;
	public int dirtLevel;
	public float exitY;
	public float brakeForce;
	public float brakeHeat;
	public float brakeRate;
	public int[] lanePath;
	public int[][] commandData;
	public Vector pendingCmds;
	public Vector activeCmds;
	public Vector doneCmds;
	public int lateralOffset;
	public int damageLevel;
	public int zoom;
	public int attackCount;
	public Vector sensors;
	public int action;
	public int attackTicks;
	public int goalType;
	public int goalId;
	public int goalParam;
	public int lapCount;
	public int checkpointIdx;
	public int deltaTicks;
	public int attackTarget;
	public Vector commandQueue;
	public int stepCounter;
	public int damageTaken;
	public int lastLap;
	public int elapsedTicks;
	public int attackDir;
	public int damage;
	public int deaths;
	public float speed;
	public float distance;
	public float energy;
	public float lookX;
	public float lateralFactor;
	public float pushX;
	public int frameCount;
	public int moveTicks;
	public int skin;
	public int offsetY;
	public int lastRoll;
	public int unitState;
	public int aggression;
	public int aiIndex;
	public boolean bonusVisit;
	public float[] offsets;
	private int procId;
	private int commandState;
	public int sign;
	public float[] boundsBuffer;
	public int ownerId;
	public float checkpointY;
	public int targetUnitId;
	public Facility course;
	public int courseLap;
	public Facility targetFacility;
	public int drawX;
	public int crowdTicks;
	public int opacity;
	public int pairedIndex;
	public Facility homeFacility;
	public Vector trail;
	public int loadCount;
	public int bestLap;
	public int airTime;
	public Vector items;
	public Facility actionTarget;
	public int kind;
	public int assignedSlot;
	public int visitParam;
	public int pushY;
	public int queueLane;
	public int queuePosition;
	public int unitId;
	private int attack;
	private int acted;
	private int savedBaseFrame;
	private int slope;
	private int elapsedFrames;
	private int checkpoint;
	private int idleTicks2;
	private int glow;
	private float pushZ;
	private float turnRate;
	private float steerAngle;
	private float heading;
	private int[] stepHistory;
	private float[] speedHistory;
	private int bumpCount;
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
	public int combo;
	public int historyIndex;
	public boolean visible;
	public boolean paused;
	public boolean selected;
	public int lastTile;
	public int zone;
	private int historyStart = 0;
	private int historyCount = 0;
	private float[][] positionHistory = null;
	private int trailStart = 0;
	private int trailCount = 0;
	private float[][] trailPoints = null;
	public int[][] sectorGrid;
	private Vec3 anchor;
	private int[] routeCells;
	private float[] routeWeights;
	private float routeProgress;
	public Vector routeNodes;
	public float[] laneWeights;
	public float[] laneCosts;
	public float[] laneHeights;
	public Vec3[] laneBodies;
	private int[] cornerBuffer;
	private int[][] candidates;
	private int[][] cornerGrid;
	private int[] cellPos;

	public Unit() {
		int[] dims = new int[]{10, 9};
		sectorGrid = (int[][])Array.newInstance(int.class, dims);
		anchor = new Vec3();
		routeCells = null;
		routeWeights = null;
		routeProgress = 0.0F;
		routeNodes = new Vector();
		laneWeights = new float[3];
		laneCosts = new float[3];
		laneHeights = new float[3];
		laneBodies = new Vec3[] {
				new Vec3(), new Vec3(), new Vec3()};
		cornerBuffer = new int[2];
		int[] dims2 = new int[]{10, 3};
		candidates = (int[][])Array.newInstance(int.class, dims2);
		cornerGrid = new int[0][];
		cellPos = new int[2];
		world = World.getInstance();
		uiState = UiManager.getInstance();
		initDefaults();
	}

	public Unit(int unitType, int unitIndex) {
		int[] dims = new int[]{10, 9};
		sectorGrid = (int[][])Array.newInstance(int.class, dims);
		anchor = new Vec3();
		routeCells = null;
		routeWeights = null;
		routeProgress = 0.0F;
		routeNodes = new Vector();
		laneWeights = new float[3];
		laneCosts = new float[3];
		laneHeights = new float[3];
		laneBodies = new Vec3[] {
				new Vec3(), new Vec3(), new Vec3()};
		cornerBuffer = new int[2];
		int[] dims2 = new int[]{10, 3};
		candidates = (int[][])Array.newInstance(int.class, dims2);
		cornerGrid = new int[0][];
		cellPos = new int[2];
		world = World.getInstance();
		uiState = UiManager.getInstance();
		this.begin(unitType, unitIndex);
	}

	/**
	 * -1 marks "none" for the ids and indexes set here; later code compares against -1 rather than
	 * 0.
	 */
	private void initDefaults() {
		this.procId = -1;
		this.goalId = -1;
		this.attackTarget = -1;
		this.commandState = -1;
		this.targetId = -1;
		this.zone = -1;
		this.frameIndex = -1;
		this.animator = new Vec3();
		this.offsetY = 0;
		this.clearTargets();
	}

	/**
	 * Mode 4, and mode 1 when a game is present, keep a one-entry position history; every other
	 * case keeps four.
	 */
	private void initBuffers() {
		if (this.hasGame() && this.mode == 1) {
			int[] dimsRing = new int[]{1, 2};
			this.positionHistory = (float[][])Array.newInstance(float.class, dimsRing);
		} else if (this.mode == 4) {
			int[] dimsRing = new int[]{1, 2};
			this.positionHistory = (float[][])Array.newInstance(float.class, dimsRing);
		} else {
			int[] dimsBuf = new int[]{4, 2};
			this.positionHistory = (float[][])Array.newInstance(float.class, dimsBuf);
		}
		this.historyStart = 0;
		this.historyCount = 0;
		// Called after the ring counters are zeroed, so the history starts out holding the current
		// position.
		this.recordPosition();
		{
			int[] dimsPath = new int[]{10, 2};
			this.trailPoints = (float[][])Array.newInstance(float.class, dimsPath);
		}
		this.trailStart = 0;
		this.trailCount = 0;
		this.combo = -1;
		this.attackCount = 0;
		this.sensors = new Vector();
		// NaN marks the drift angle as not yet set; a NaN never compares equal, so it must be
		// tested with isNaN.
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
		this.active = 0;
		this.bonus = 0;
	}

	// Runs queued commands; returns false only when a stop command ends processing.
	private boolean runCommands() {
		if (!this.hasGame()) {
			Tile[][] tiles = world.map.tiles;
		}

		while (commandQueue.size() > 0) {
			// Reset in the finally block, so it reads 1 only while a single command is executing,
			// including on return or exception.
			commandState = 1;
			this.idleTicks2 = 0;
			try {
				int[] cmd = this.peekCommand();

				switch (cmd[0]) {
				case 0: { // move toward a point
					float threshold = cmd[3];
					// With a fifth element of 1, cmd[3] is in hundredths: 150 gives a threshold of
					// 1.5.
					if (4 < cmd.length && cmd[4] == 1) {
						threshold = cmd[3] / 100.0F;
					}

					if (!this.steerToward((float) cmd[1], (float) cmd[2], threshold)) {
						return true;
					}

					commandQueue.removeElementAt(0);
					break;
				}
				case 1: { // walk to a cell along a found path
					boolean snapToTile = cmd[4] == 1;
					// -1 lets the current facing decide: directions 1 and 3 snap to tiles.
					if (cmd[4] == -1) {
						snapToTile = this.direction == 3 || this.direction == 1;
					}

					int startX = (int)this.posX;
					int startY = (int)this.posY;
					int destX = cmd[1];
					int destY = cmd[2];
					int gridtype = cmd[3];
					if (mode == 1 && Config.debug) {
						debugPoints.removeAllElements();
						debugPoints.addElement(new int[]{(int)this.posX, (int)this.posY});
					}

					int[][] path = this.findPath(startX, startY, destX, destY, snapToTile);
					if (path != null) {
						for (int i = 0; i < path.length; ++i) {
							this.queueOrder(path[i][0], path[i][1], gridtype);
							if (mode == 1 && Config.debug) {
								debugPoints.addElement(new int[]{path[i][0], path[i][1]});
							}
						}
					}

					// The destination is queued even when no path is found, so the unit still
					// heads straight for it.
					this.queueOrder(destX, destY, gridtype);
					if (mode == 1 && Config.debug) {
						debugPoints.addElement(new int[]{destX, destY});
					}

					commandQueue.removeElementAt(0);
					break;
				}
				case 2:
					this.findRoute(cmd[1], cmd[2], cmd[3], cmd[4]);
					commandQueue.removeElementAt(0);
					break;
				case 3: { // move toward a point, easing the speed
					float threshold = cmd[3];
					// This local hides the mode field for the rest of the case.
					int mode = cmd[4];
					int idx = cmd[5]++;
					// Mode 0 eases the threshold toward 0.5 over the last 80 units of distance.
					// Any other mode ramps it up from 0 over 40 calls, counted in cmd[5].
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

					if (!this.steerToward((float) cmd[1], (float) cmd[2], threshold)) {
						return true;
					}

					commandQueue.removeElementAt(0);
					break;
				}
				case 4: // set direction
					this.direction = cmd[1];
					commandQueue.removeElementAt(0);
					break;
				case 5: // set action
					if (cmd[2] == 1) {
						this.setAction(cmd[1]);
					} else {
						this.action = cmd[1];
					}

					// The head is removed only if the queue still holds an element after the
					// action change.
					if (commandQueue.size() > 0) {
						commandQueue.removeElementAt(0);
					}
					break;
				case 6: // stop processing commands
					return false;

				case 7: // wait
					if (cmd[2] == 1) {
						this.animFrame = 0;
					}

					// The count is decremented before the test, so a wait of 1 ends on the same
					// call and a wait of n yields n - 1 frames.
					--cmd[1];
					if (cmd[1] > 0) {
						return true;
					}

					commandQueue.removeElementAt(0);
					break;
				case 9: { // set goal
					int goal = cmd[1];
					int goalKind = cmd[2];
					int param = cmd[3];
					this.setGoal(goal, goalKind);
					this.goalParam = param;
					commandQueue.removeElementAt(0);
					break;
				}
				case 10: { // queue at a facility
					// If the facility has left the map's list, the unit abandons the queue.
					if (this.actionTarget != null && world.map.facilities.indexOf(this.actionTarget) != -1) {
						int[] moveTarget = this.actionTarget.getTileRange(this.queueLane, this.queuePosition);
						if (!this.steerToward((float)moveTarget[0], (float)moveTarget[1], 0.F)) {
							// Zeroing the countdown makes the next decrement reach -1, so the
							// queue check runs on the first call after arrival.
							cmd[2] = 0;
							return true;
						}

						if (--cmd[2] <= 0) {
							// The next queue check comes after a random 5 to 24 calls, assuming
							// randomInt returns 0 to 19.
							cmd[2] = GeometryUtils.randomInt(20) + 5;
							// Position 0 is the head of the line. Only that unit may claim a free
							// slot; the others advance one place when the place ahead is empty.
							if (this.queuePosition == 0) {
								if (world.freeSlotCount(this.actionTarget) > 0) {
									int[] diceRoll = world.freeSlots(this.actionTarget);
									if (diceRoll != null && diceRoll.length > 0) {
										this.queuePosition = -1;
										this.assignedSlot = diceRoll[0];
										this.showMove(this.actionTarget, this.assignedSlot, this.visitParam);
										this.clearTargets();
										commandQueue.removeElementAt(0);
										break;
									}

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
							this.direction = moveTarget[2];
						}

						this.animFrame = 0;
						return true;
					}

					this.leaveQueue();
					return true;
				}
				case 11: // update action
					this.updateAction();
					break;
				case 12: // set phase
					this.getHorse().setPhase(cmd[1]);
					commandQueue.removeElementAt(0);
					break;
				case 13:
					world.save.counters[8] = this.unitId;
					world.showDialog(
							cmd[1],
							world.save.names[0] + "\t" + this.getHorse().name,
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
					commandQueue.removeElementAt(0);
					break;
				case 18: { // wait for the paired unit
					// cmd[1] counts calls; cmd[2] counts calls in which the paired unit's head
					// command is also 18.
					++cmd[1];
					if (this.pairedIndex != -1) {
						// The pairing is dropped as soon as the partner leaves phase/state 2.
						if (this.mode == 1 && world.rivals[this.pairedIndex].phase != 2) {
							this.pairedIndex = -1;
						} else if (this.mode == 0 && ((Person)world.persons.elementAt(this.pairedIndex)).state != 2) {
							this.pairedIndex = -1;
						}
					}

					if (this.pairedIndex == -1) {
						commandQueue.removeElementAt(0);
						break;
					}

					if (this.mode == 0) {
						Unit above = world.unitOf((Person)world.persons.elementAt(this.pairedIndex));
						if (above == null) {
							this.pairedIndex = -1;
							return true;
						}

						int nextOp = above.commandQueue.size() == 0 ? -1 : ((int[])above.commandQueue.firstElement())[0];
						if (nextOp == 18) {
							++cmd[2];
							if (cmd[2] == 5) {
								this.direction = 0;
							}

							// After 15 shared waits this unit takes over. The partner's queue is
							// replaced by a short wait (19) and a steer, and its targetId points
							// back here.
							if (cmd[2] >= 15) {
								above.targetId = this.unitId;
								above.clearCommands();
								above.queueCommand(new int[]{19, 0});
								above.queueSteer(5);
								this.setAction(9);
								commandQueue.removeElementAt(0);
								break;
							}
						}
					}

					return true;
				}
				case 19: // wait
					++cmd[1];
					// The counter is incremented before the test, so from 0 the command yields
					// four times and ends on the fifth call.
					if (cmd[1] >= 5) {
						commandQueue.removeElementAt(0);
					} else {
						return true;
					}
					break;
				case 20: { // place the target unit beside this one
					++cmd[1];
					if (cmd[1] >= 2) {
						Unit targetCell = world.findUnit(this.targetId);
						// Maps the facing to 0 or 3 only: a direction of 4 gives 2, which becomes
						// 3.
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
							// The target is placed on the side opposite the chosen facing, 8 units
							// per x step and 4 per y step.
							int[] offset = World.directions[(apply + 2) % 4];
							targetCell.setAction(0);
							float newX = this.posX + offset[0] * 8;
							float newY = this.posY;
							targetCell.setPosition(newX, offset[1] * 4 + newY, apply);
							targetCell.queueSteer(10);
						}

						commandQueue.removeElementAt(0);
					} else {
						return true;
					}
					break;
				}
				case 21: { // leave the facility
					Facility gt = this.getTile().getGroup();
					if (gt != null) {
						for (int i = 0; i < world.units.size(); ++i) {
							Unit u = (Unit) world.units.elementAt(i);
							if (u != this && u.actionTarget == gt) {
								int[] ucmd = u.peekCommand();
								// Commands of length 2 are skipped because they have no cmd[2] to
								// set. Others get their countdown set to their queue position plus
								// one, so units further back recheck later.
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
					// One queued unit is sent out every 30 calls. The first goes out as soon as
					// the countdown, which starts from cmd[1], reaches zero.
					if (this.items.size() > 0 && --cmd[1] <= 0) {
						int cdId = (Integer)this.items.firstElement();
						Tile tile = ((Facility)world.map.facilityLists[3].firstElement()).getFrontTile();
						Unit u = world.spawnUnit(3, cdId);
						u.skin = GeometryUtils.randomInt(world.map.skins.length);
						u.flags |= 4;
						u.setPosition(this.posX + 2.0F + 10.0F, this.posY + 1.0F - 5.0F, 0);
						int[] labelPosition = tile.getLabelPosition();
						u.queueMove(labelPosition[0] + 2, labelPosition[1] + 1);
						u.queueDeath();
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
					Tile tile = this.getTile();
					if (tile != null && tile.getUnitTypeId() == 70 && tile.getLevel() != 1) {
						Horse horse = this.getHorse();
						if (horse.phase == 0) {
							horse.sendEvent();
							horse.eventTimer = 600;
							Choice c = new Choice(75);
							c.target = horse;
							World.postEvent(c);
							// Event 155 is shown only while it is unseen. The support name is
							// added, tab-separated, only when a support index exists.
							if (!world.isEventSeen(155)) {
								String var = "";
								if (horse.supportIndex != -1) {
									var = world.cardSets[horse.cardGroup].cards[horse.cardSlot] + "\t"
											+ ((Person)world.persons.elementAt(horse.supportIndex)).name;
								}

								world.showEvent(155, var);
							}
						}

						++world.save.counters[76];
						this.clearCommands();
						this.stopMoving();
						this.updateGoal();
						break;
					}

					this.enterIdleState();
					return true;
				}
				case 24: { // use the facility
					++cmd[1];
					// A bonus visit adds 20 calls to the later steps: the price appears at call 46
					// instead of 26 and the command ends at 70 instead of 50, and the price shown
					// is doubled.
					if (cmd[1] == 20) {
						this.tryTrigger(this.course);
						if (this.bonusVisit) {
							cmd[3] = 20;
						}
					}
					if (cmd[1] == 26 + cmd[3]) {
						Tile tile = this.getTile();
						int charValue = 500;
						if (tile != null && tile.getGroup() != null) {
							charValue = tile.getGroup().computePrice();
						}
						if (this.bonusVisit) {
							charValue *= 2;
						}
						this.drawStatus(charValue);
					}
					if (cmd[1] >= 50 + cmd[3]) {
						commandQueue.removeElementAt(0);
					} else {
						return true;
					}
					break;
				}
				case 25: {
					++cmd[1];
					int trigger = cmd[1];
					// A fixed timeline that writes a display state into cmd[2] at set calls, then
					// ends at call 125.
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
					// Unknown opcodes are dropped so they cannot stall the queue.
					commandQueue.removeElementAt(0);
					break;
				}
			} finally {
				this.commandState = -1;
			}
		}

		return true;
	}

	private void queueWait() {
		// Opcode 18 (pair wait) with both counters at zero.
		this.queueCommand(new int[] {0x12, 0, 0});
	}

	private void queueSkip() {
		// Opcode 24 (use facility) with its counter and its extra delay, cmd[3], at zero.
		this.queueCommand(new int[] {0x18, 0, -1, 0});
	}

	/**
	 * Returns false unless the current track element is type 1, the curve type that is cast to
	 * TrackLayout.Curve. Otherwise it rebuilds the sensors for that curve and returns true.
	 */
	private boolean planMove() {
		TrackLayout track = world.track;

		if (track.elements[this.segmentIndex()].getType() != 1) {
			return false;
		}

		TrackLayout.Curve geom = ((TrackLayout.Curve)track.elements[this.segmentIndex()]);
		float curveAngle = this.calcHitInfo(this.segmentIndex(), this.posX, this.posY)[1];
		float tx = (float)this.dirX;
		float ty = (float)this.dirY;

		TrackLayout.Straight hitInfo2 = this.findSegment(this.segmentIndex(), this.posX, this.posY);
		// When the nearest straight leads directly into this curve and the heading points outward
		// for the curve's direction, the straight's normal replaces the heading.
		if (hitInfo2.index + 1 == geom.index) {
			int side = Geometry.side(
					this.posX, this.posY, this.posX + hitInfo2.normal.x, this.posY + hitInfo2.normal.z,
					this.posX + tx, this.posY + ty);
			if (geom.isForward() ? side == 1 : side == -1) {
				tx = hitInfo2.normal.x;
				ty = hitInfo2.normal.z;
			}
		}

		// The search starts one element before that straight and wraps around: index 0 on a
		// 12-element track starts at 11. The angle window is [max(angle - 5, 0), angle].
		Frame ppInfo = this.searchRouteFull((hitInfo2.index - 1 + track.elements.length) % track.elements.length, this.posX, this.posY, this.posX, this.posY, tx, ty, Float.NaN, World.max(curveAngle - 5.F, 0.F), curveAngle);
		if (this.traceLog) {
			DebugLog.print("mov=" + ppInfo.done + ":" + (int)this.posX + "," + (int)this.posY + " " + (int)(this.posX + this.dirX * 50.D) + "," + (int)(this.posY + this.dirY * 50.D));
			DebugLog.print("tri=" + (int)ppInfo.matrix[0][0] + "," + (int)ppInfo.matrix[0][1] + " " + (int)ppInfo.matrix[1][0] + "," + (int)ppInfo.matrix[1][1] + " " + (int)ppInfo.matrix[2][0] + "," + (int)ppInfo.matrix[2][1]);
			DebugLog.print("rad=" + (int)ppInfo.startVel[2]);
			DebugLog.print("enter=" + (int)ppInfo.startPos[0] + "," + (int)ppInfo.startPos[1]);
		}

		// A finished search leaves one sensor along the current heading, with only bit 2 (value 4)
		// set.
		if (ppInfo.done) {
			this.sensors.removeAllElements();
			AvoidState info2 = new AvoidState();
			this.sensors.addElement(info2);
			info2.start = new float[]{this.posX, this.posY};
			info2.direction = new float[]{tx, ty};
			info2.flags = 1 << 2;
		} else {
			this.sensors.removeAllElements();
			System.arraycopy(ppInfo.startVel, 0, this.laneHeights, 0, ppInfo.startVel.length);
			System.arraycopy(ppInfo.endVel, 0, this.laneWeights, 0, ppInfo.endVel.length);
			System.arraycopy(ppInfo.accel, 0, this.laneCosts, 0, ppInfo.accel.length);

			this.laneBodies[0].set(ppInfo.matrix[0][0], 0.F, ppInfo.matrix[0][1]);
			this.laneBodies[1].set(ppInfo.matrix[1][0], 0.F, ppInfo.matrix[1][1]);
			this.laneBodies[2].set(ppInfo.matrix[2][0], 0.F, ppInfo.matrix[2][1]);

			float entryDist = Geometry.signedDistance(
					ppInfo.startPos[0], ppInfo.startPos[1],
					ppInfo.matrix[1][0], ppInfo.matrix[1][1], this.posX, this.posY);
			// An entry sensor is added only when the unit is more than 1 unit on the negative side
			// of the entry line.
			if (entryDist < -1.F) {
				AvoidState info3 = new AvoidState();
				this.sensors.addElement(info3);
				info3.start = GeometryUtils.copy(ppInfo.startPos);
				info3.direction = new float[]{tx, ty};
				info3.radius = this.angleScore(ppInfo.startVel[2], this.computeTurnRate());
				info3.flags = 1 | 1 << 1;
			}

			AvoidState info3 = new AvoidState();
			this.sensors.addElement(info3);
			info3.start = GeometryUtils.copy(ppInfo.endPos);
			info3.direction = new float[] {ppInfo.endNode.normal.x, ppInfo.endNode.normal.z};
			info3.flags = 1 | 1 << 1 | 1 << 2 | 1 << 3;
			info3.radius = this.angleScore(ppInfo.startVel[2], this.computeTurnRate());
			// Counts the elements strictly between the start edge and the end node, with
			// wraparound: a start of 10 and an end of 2 on 12 elements gives 3.
			info3.priority = (ppInfo.endNode.index - ppInfo.startEdge.index - 1 + track.elements.length) % track.elements.length;
			info3.minDist = ppInfo.startVel[2];
			info3.points = new float[] {ppInfo.startVel[0], ppInfo.startVel[1]};
			// Gives the turn side: +1 when angleDelta is zero or more, otherwise -1.
			info3.count = geom.angleDelta >= 0 ? 1 : -1;
			this.applyAvoidance(info3, tx, ty);
		}

		return true;
	}

	/**
	 * One sensor built by planMove; the bits of flags say which fields apply.
	 */
	public static final class AvoidState {
		public float[] start = new float[2];
		public float[] direction = new float[2];
		public float radius;
		public int flags;
		public float minDist;
		public float[] points;
		public int count;
		public float brakeCost;
		public int index;
		public float alpha;
		public int priority;

		public final boolean hasFlag(int flag) {
			return Bits.isSet(flags, flag);
		}
	}
}
