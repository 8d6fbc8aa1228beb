package game;

import data.Cell;
import data.CourseData;
import data.GameData;
import data.Profile;
import app.battle.Training;

import debug.Trace;

import game.course.Course;
import app.track.TrackLayout;

import java.util.Vector;

import kairo.android.anim.Easing;
import kairo.android.engine.geom.Trig;
import kairo.android.engine.geom.Vec3;
import kairo.android.math.Geometry;
import kairo.android.util.Bits;

import app.state.GeometryUtils;
import app.state.MathUtil;

/**
 * One entrant in a race or a visitor at a course. update3 either runs the facility routine or the
 * race physics for one frame, never both. Most fields are public and are read and written directly
 * by other classes.
 */
public final class Unit {
	
	private static MathUtil world;
	
	public static final String[] labels = {
		"----",
		"\u7af6\u5408",
		"\u8ffd\u4e0a",
		"\u8ffd\u4e0a",
		"\uff7d\uff80\uff90\uff85"
	};
	
	/**
	 * This buffer is shared by every unit and overwritten on each lane search. Its 30 entries
	 * split the lane position range 0..100 into buckets of 100/30 ≈ 3.33.
	 */
	private static int[] scratchInts = new int[30];
	
	/**
     * カーブ区分ごとの加速の倍率
     */
    private static float[] curveWeights = {5f, 3f, 0.5f, 0.02f, 0.01f, 0.006f, 0.003f};
    
    public float scaleX;
    public float scaleY;
    public int stallCount;
    public Profile profile;
    public int maxHealth;
    public int health;
    public int pendingDamage;
    public int hitCount;
    public int healthState;
    public int rank;
    public int entryNumber;
    public int[] lapTimes;
    public boolean finished;
    public int[] visitCounts;
    public int ownerId;
    public float heading;
    public float speed;
    public float maxSpeed;
    public Cell cell;
    public int team;
    public boolean boosting;
    public Vec3 sideDir;
    public float driftAngle;
    public boolean drifting;
    public int randomDelay;
    public int jumpTicks;
    public int raceTicks;
    public int lapCount;
    public float pushX;
    public float pushY;
    public int[] stats;
    public int attackCount;
    public int segmentIndex;
    public Vector avoidStates;
    public int action;
    public int slotIndex;
    public int waitTicks;
    public int idleTicks;
    public int bonusTicks;
    public int elapsedTicks;
    public Vector commandQueue;
    public int colorIndex;
    public int spriteIndex;
    public int labelX;
    public int zone;
    public float endAngle;
    public float trackDistance;
    public float height;
    public int variant;
    public boolean acted;
    public float[] neighborAngles;
    public int updateDelay;
    public float boostReserve;
    public int entryIndex;
    public Course course;
    public int courseLap;
    public Course attackFrame;
    public int attackDir;
    public int checkpoint;
    public int aggression;
    public Course baseFrame;
    public Vector trail;
    public int hitCount2;
    public int trailCursor;
    private int idleTicks2;
    private float pendingDx;
    private float pendingDy;
    public int mode2;
    public float x;
    public float z;
    public int groupId;
    public float velX;
    public float velY;
    public double dirX;
    public double dirZ;
    public int direction;
    public int number;
    public int stayTicks;
    public int kind;
    public boolean ready;
    public boolean visible;
    public boolean waiting;
    public int runTicks;
    
    /**
     * One steering constraint. The flags pick its role: 1 guide, 2 obstacle, 4 lane target, 8
     * circle or soft limit, 16 fixed heading, 64 lane guide, 128 slow zone.
     */
    public static final class AvoidState {
    	public float speedLimit;
    	public int flags;
    	public float radius;
    	public float[] center;
    	public int turnSign;
    	public float heading;
    	public int countdown;
    	public float lane;
    	public int param;
    	public float[] start = new float[2];
    	public float[] end = new float[2];
    	
    	public final boolean hasFlag(int flag) {
    		return Bits.has(flags, flag);
    	}
    }
    
    /**
     * 施設内での行動、またはレース中の移動を1フレーム分進める
     */
    public final void update3() {
    	// Nothing advances while commands are still queued.
    	if (commandQueue.size() <= 0) {
    		if (!isRacing()) {
    			// Any exception in the facility routine is swallowed, so a bad course or table
    			// entry only skips this frame.
    			try {
    				if (action != 8) {
    					int hour = world.getHour();
    					if (hasGame()) {
    						getParams();
    						if (mode2 == 1) {
    							if (action == 6) {
    								if (attackFrame != null && !attackFrame.isFinished()) {
    									if (world.isOpen()) {
    										// A negative idleTicks2 stops playJoy from firing.
    										// Otherwise it fires on ticks 0, 20, 40 and so on.
    										if (idleTicks2 >= 0 && idleTicks2 % 20 == 0) {
    											playJoy();
    										}
    										idleTicks2++;
    									} else {
    										setAction(7);
    									}
    								} else {
    									setAction(0);
    								}
    							} else if (action == 10) {
    								playJoy();
    							} else if (action == 0) {
    								if (attackFrame == null) {
    									attachToSlot();
    								}
    								if (idleTicks2 >= 0 && idleTicks2 % 20 == 0) {
    									playJoy();
    								}
    								idleTicks2++;
    							} else if (action == 5) {
    								if (course != null && course.data.points.length > 0) {
    									CourseData et = course.data;
    									int beforeOp = aggression;
    									if (course.data.route != null) {
    										int addOp = 1;
    										if (checkpoint > 10) {
    											addOp = 3;
    										} else if (checkpoint > 5) {
    											addOp = 2;
    										}
    										// The step grows with the number of checkpoints passed
    										// and wraps around the course. Example: pointCount 12,
    										// aggression 10, checkpoint 11 gives (3 + 10) % 12 =
    										// 1.
    										aggression = (addOp + aggression) % et.pointCount;
    										float[] goal = course.getPoint(courseLap, aggression);
    										velX = goal[0] - x;
    										velY = goal[1] - z;
    										// The 0.1 margin keeps a stored direction such as
    										// 2.9999 from truncating to 2.
    										direction = (int) (goal[2] + 0.1f);
    									}
    									int dropSlot = world.dropSlots[et.typeIndex];
    									if (dropSlot != -1) {
    										float dropVal = 1f;
    										// オーナーの能力でドロップ量が増える
    										if (ownerId != -1) {
    											// The owner's stat adds a percentage to the drop
    											// gain, and the part above 20 counts half. Example:
    											// getStat 200 gives 40, which becomes 30, so dropVal
    											// is 1.3.
    											int stat = world.owners[ownerId].getStat(4) / 5;
    											if (stat > 20) {
    												stat -= 20;
    												stat = stat / 2 + 20;
    											}
    											dropVal = stat * 1f / 100f + 1f;
    										}
    										float[] gauges = cell.dropGauges;
    										gauges[dropSlot] = dropVal + gauges[dropSlot];
    										// When the gauge reaches the threshold, the dropped
    										// cells are marked and appended to the trail, and then
    										// the gauge restarts from zero.
    										if (cell.dropGauges[dropSlot] >= et.dropThreshold) {
    											Course attacker = course;
    											if (trail == null) {
    												trail = new Vector<>();
    											}
    											// A fresh trail also resets its counters, so stale
    											// cursor positions never point past the new entries.
    											if (trail.size() == 0) {
    												hitCount2 = 0;
    												trailCursor = 0;
    											}
    											int[][] drops = computeEffects(attacker, cell,
    													ownerId == -1 ? null : world.owners[ownerId]);
    											for (int i = 0; i < drops.length; i++) {
    												int tx = drops[i][0];
    												int ty = drops[i][1];
    												cell.mark(tx, ty, true);
    												trail.addElement(new int[]{tx, ty});
    											}
    											cell.dropGauges[dropSlot] = 0f;
    										}
    									}
    									// 夜間はゲートを越えたらコースを離れる
    									if (18 <= hour || hour < 4) {
    										int oldGate = et.gates[courseLap];
    										// This tests whether the gate lies in the stretch just
    										// travelled. Without a wrap that stretch is (beforeOp,
    										// aggression]. After a wrap only [0, aggression] is
    										// checked. Example: 10 → 1 with gate 0 leaves the
    										// course.
    										if (beforeOp < aggression
    												? beforeOp < oldGate && oldGate <= aggression
    												: oldGate <= aggression) {
    											velX = 0f;
    											velY = 0f;
    											baseFrame = null;
    											leaveCourse();
    										}
    									}
    								}
    								checkpoint++;
    							} else if (action == 7 && world.isOpen()) {
    								setAction(6);
    							}
    						} else if (mode2 == 0) {
    							if (action == 6) {
    								if (attackFrame != null && !attackFrame.isFinished()) {
    									if (world.isOpen()) {
    										if (idleTicks2 >= 0 && idleTicks2 % 20 == 0) {
    											playJoy();
    										}
    										idleTicks2++;
    									} else {
    										setAction(7);
    									}
    								} else {
    									setAction(0);
    								}
    							} else if (action == 10) {
    								playJoy();
    							} else if (action == 0) {
    								if (attackFrame == null) {
    									attachToSlot();
    								}
    								if (attackCount <= 0 && attackFrame != null) {
    									attach(attackFrame, attackDir, -1);
    								}
    								if (idleTicks2 >= 0 && idleTicks2 % 20 == 0) {
    									playJoy();
    								}
    								idleTicks2++;
    							} else if (action == 7 && world.isOpen()) {
    								setAction(6);
    							}
    						} else if (mode2 == 3) {
    							if (action == 0) {
    								if (idleTicks2 >= 0 && idleTicks2 % 20 == 0) {
    									playJoy();
    								}
    								idleTicks2++;
    							} else if (action == 5) {
    								checkpoint++;
    								int leaveTime = 90;
    								int catchTime = -1;
    								if (course == null) {
    									finishStay();
    								} else {
    									if (course.data.category == 1) {
    										catchTime = 90;
    										leaveTime = 110;
    									}
    									// catchTime stays -1 unless the category is 1, so a catch
    									// is only tried at tick 90 of a category-1 stay.
    									if (stayTicks == catchTime) {
    										Course target = course;
    										boolean catched;
    										// values[46] is a streak counter. Negative values
    										// count catches in a row and positive values count
    										// misses in a row. Two catches in a row force a miss
    										// and set the counter to 1.
    										if (world.saveData.values[46] <= -2) {
    											world.saveData.values[46] = 1;
    											catched = false;
    										} else {
    											CourseData targetData = target.data;
    											// Two misses in a row, or an acted visit, force a
    											// catch and set the counter to -1.
    											if (world.saveData.values[46] < 2 && !acted) {
    												int count = world.saveData.values[17];
    												// The catch chance in percent drops as values[17]
    												// grows. Example: 45 gives 60%, and 400 or more
    												// gives 10%.
    												int ratio = count < 15 ? 90
    														: count < 30 ? 70
    														: count < 60 ? 60
    														: count < 100 ? 50
    														: count < 200 ? 40 : count < 300 ? 30 : count < 400 ? 20 : 10;
    												if (GeometryUtils.randomInt(100) < ratio) {
    													if (world.saveData.values[46] > 0) {
    														world.saveData.values[46] = 0;
    													}
    													world.saveData.values[46]--;
    													catched = true;
    												} else {
    													if (world.saveData.values[46] < 0) {
    														world.saveData.values[46] = 0;
    													}
    													world.saveData.values[46]++;
    													catched = false;
    												}
    											} else {
    												world.saveData.values[46] = -1;
    												catched = true;
    											}
    										}
    										if (catched) {
    											int rank = course.getRank(1);
    											int sr = rank % 10;
    											// The base amount is rank / 10, at least 1. The
    											// remainder rank % 10 is the chance, out of 10, of
    											// one more.
    											int c1 = MathUtil.max(rank / 10, 1);
    											if (GeometryUtils.randomInt(10) < sr) {
    												c1++;
    											}
    											if (acted) {
    												c1++;
    											} else {
    												c1 += GeometryUtils.randomInt(2);
    											}
    											// 基本値を超えた分は半分に抑える
    											int bs = MathUtil.max(getParams().level, 1) * 10;
    											if (bs < c1) {
    												c1 = (c1 - bs) / 2 + bs;
    											}
    											int bs2 = bs * 2;
    											if (bs2 < c1) {
    												c1 = (c1 - bs2) / 2 + bs2;
    											}
    											int bs4 = bs2 * 2;
    											// The amount is at least 1 before the cap of 999
    											// minus values[17]. That cap can make it zero or
    											// less, and then nothing is paid.
    											int cattch = MathUtil.min(MathUtil.max(bs4 < c1 ? (c1 - bs4) / 2 + bs4 : c1, 1),
    													999 - world.saveData.values[17]);
    											if (cattch > 0) {
    												world.addMoney(cattch);
    												int teki = zone - 6;
    												// The label is lifted 10 more when the unit occupies
    												// a slot.
    												int labelY = slotIndex != -1 ? teki - 10 : teki;
    												world.showNumber(labelX, labelY, cattch);
    											}
    										}
    									}
    									// Each stay event is matched with ==, so it fires once per
    									// stay: visit and experience at tick 20, money at tick 50,
    									// the catch at tick 90, and leaving at leaveTime.
    									if (stayTicks == 50) {
    										Course target = course;
    										if (target != null && target.data.attributes[2]) {
    											int leakCank;
    											if (target == null) {
    												leakCank = 0;
    											} else {
    												CourseData enemy = target.data;
    												int rank = target.getRank(2);
    												getParams();
    												// The rank is multiplied by 1.5 when acted and
    												// rounded down to tens, but the result is never
    												// below the course limit. Example: rank 47 acted
    												// gives 70.
    												leakCank = MathUtil.max((acted ? rank * 150 / 100 : rank) / 10 * 10, enemy.getLimit(2));
    											}
    											if (leakCank > 0) {
    												gainMoney(leakCank);
    											}
    										}
    									}
    									if (stayTicks == 20) {
    										visit(course);
    										if (course.data.category == 0) {
    											Course target = course;
    											if (target != null && target.data.attributes[1]) {
    												// Experience is rank × (90..109) / 100, so a rank of
    												// 50 gives 45 to 54.
    												gainExperience(target.getRank(1) * (GeometryUtils.randomInt(20) + 90) / 100, acted);
    											}
    										}
    										int bookIndex = GeometryUtils.indexOf(world.bookTable, course.data.typeIndex);
    										// The course type must appear in bookTable. A missing
    										// type makes indexOf's result index the array, and any
    										// exception there is swallowed by the catch.
    										visitCounts[bookIndex]++;
    									}
    									if (stayTicks >= leaveTime) {
    										finishStay();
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
    			if (mode2 == 1) {
    				float goalSpeedLimit = getTopSpeed();
    				int accelStat = stats[5];
    				// While jumping, 2000 is added to the stat, so the base rises by 20.
    				float accelBase = (isJumping() ? accelStat + 2000 : accelStat) / 100f;
    				// Example: stat 500, no damage and rate 1 give 0.5 + 5 × 1 / 100 = 0.55.
    				float acceralate = 0.5f + (pendingDamage > 0 ? accelBase + pendingDamage : accelBase)
    						* MathUtil.max(getAccelRate(), 1f) / 100f;
    				// Damage is applied once and then cleared. It lowers maxHealth as well, and
    				// health is clamped into the new range.
    				if (pendingDamage > 0) {
    					maxHealth = MathUtil.max(maxHealth - pendingDamage, 0);
    					health = MathUtil.clamp(health - pendingDamage, 0, maxHealth);
    					pendingDamage = 0;
    					hitCount++;
    					if (health <= 0) {
    						healthState = 0;
    					}
    				}
    				if (healthState != 0 && maxHealth <= 0) {
    					healthState = 0;
    				}
    				if (attackCount <= 0 && maxHealth <= 0) {
    					stallCount++;
    				}
    				randomDelay--;
    				Trace.stage = 1000;
    				if (boosting) {
    					goalSpeedLimit = 1f;
    					speed = 1f;
    				}
    				Trace.stage = 1001;
    				// The speed cap of 8 applies once a visible unit has run more than 20 ticks.
    				if (visible && runTicks > 20 && goalSpeedLimit > 8f) {
    					goalSpeedLimit = 8f;
    				}
    				// 現在のトラック区間
    				int rseg = getSegment();
    				Vec3 segmentDir;
    				if (world.track.segments[rseg].getType() == 0) {
    					TrackLayout.Straight str = (TrackLayout.Straight) world.track.segments[rseg];
    					int length = str.length;
    					segmentDir = str.direction;
    				} else {
    					TrackLayout.Curve curve = (TrackLayout.Curve) world.track.segments[rseg];
    					int length = curve.length;
    					segmentDir = curve.direction;
    				}
    				Trace.stage = 1003;
    				AvoidState laneTarget = null;
    				AvoidState guide = null;
    				AvoidState obstacle = null;
    				AvoidState slowZone = null;
    				// Only the first state with each flag counts. Later duplicates are ignored.
    				for (int i = 0; i < avoidStates.size(); i++) {
    					AvoidState ad = (AvoidState) avoidStates.elementAt(i);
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
    				// When the guide's countdown reaches zero the guide ends, but endAvoid runs
    				// only after this frame's motion has been computed.
    				if (guide != null && guide.countdown > 0) {
    					guide.countdown--;
    					guideEnded = guide.countdown == 0;
    				} else {
    					guideEnded = false;
    				}
    				Trace.stage = 1004;
    				Trace.stage = 1008;
    				if (isJumping()) {
    					jumpTicks++;
    					int jumpLimit = GameData.ownerParams[world.owners[ownerId].jumpType][7];
    					if (jumpTicks > jumpLimit) {
    						world.owners[ownerId].jumpState = -1;
    					}
    				}
    				Trace.stage = 1010;
    				if (guide != null && guide.hasFlag(64) && Float.isNaN(driftAngle)) {
    					float gm = guide.lane;
    					boolean rightWall;
    					// A curve segment decides the wall side itself. On any other segment the
    					// previous one, wrapping to the last, is read as a Curve.
    					if (world.track.segments[segmentIndex].getType() == 1) {
    						rightWall = ((TrackLayout.Curve) world.track.segments[segmentIndex]).turn < 0;
    					} else {
    						rightWall = ((TrackLayout.Curve) world.track.segments[(segmentIndex - 1 + world.track.segments.length)
    								% world.track.segments.length]).turn < 0;
    					}
    					if (!world.track.clockwise) {
    						rightWall = !rightWall;
    					}
    					// The guide lane is measured from one wall, so it is mirrored to 100 -
    					// lane when the reference wall is on the right.
    					setSpeedTo(rightWall ? 100f - gm : gm);
    				}
    				Trace.stage = 1011;
    				if (Float.isNaN(driftAngle)) {
    					int edge = -1;
    					// Outside the 0..100 lane range, the unit is steered back to the nearest
    					// edge, but only on the first two or last two segments.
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
    				int cls = getCurveClass();
    				float curvespeedLimit = curveWeights[cls - 1];
    				// A nearly stopped unit gets a factor of at least 1 so it can pull away even
    				// in tight curves.
    				if (speed <= 1f && curvespeedLimit < 1f) {
    					curvespeedLimit = 1f;
    				}
    				if (curvespeedLimit < 0f) {
    					curvespeedLimit = 0f;
    				}
    				Trace.stage = 1012;
    				// 加速が大きいほど伸びを抑える
    				float curAcceleration = curvespeedLimit * acceralate;
    				int prev = 1;
    				if (isJumping()) {
    					prev = 15;
    				}
    				// Each pass halves the excess over a threshold that rises by 0.05. Example:
    				// 0.2 becomes 0.125, then 0.1125, then stops at 0.15. A jump starts at 0.75,
    				// so it is damped far less.
    				while (true) {
    					float threshold = prev * 0.05f;
    					if (!(curAcceleration > threshold)) {
    						break;
    					}
    					curAcceleration = (curAcceleration - threshold) / 2f + threshold;
    					prev++;
    				}
    				if (acceralate > 0f) {
    					curvespeedLimit = curAcceleration / acceralate;
    				}
    				if (guide != null && guide.hasFlag(16)) {
    					curvespeedLimit = 0f;
    				}
    				// collisionTime is the number of frames to the zone at the current speed.
    				// Braking starts once 0.1875 per frame can no longer shed the overshoot in
    				// time, and it brakes 0.25 per frame when the zone is under 10 frames away.
    				if (slowZone != null && speed + curvespeedLimit * acceralate > slowZone.speedLimit && speed > 0f) {
    					float shift = 0.1875f;
    					float radius = slowZone.speedLimit;
    					float dx = slowZone.start[0] - x;
    					float dy = slowZone.start[1] - z;
    					float collisionTime = (float) Math.sqrt(dy * dy + dx * dx) / speed;
    					if (0.1875f * collisionTime < speed + curvespeedLimit * acceralate - radius) {
    						if (radius < speed) {
    							float brake = collisionTime < 10f ? 0.25f : shift;
    							speed = MathUtil.max(speed - brake * 1f, radius);
    						}
    						curvespeedLimit = 0f;
    					}
    				}
    				Trace.stage = 1013;
    				Trace.stage = 1014;
    				if (obstacle != null && speed > obstacle.speedLimit && speed > 0f) {
    					float radius = obstacle.speedLimit;
    					if (obstacle.hasFlag(8)) {
    						// With flag 8 the speed closes a fifth of the gap each frame. Example:
    						// speed 10 and limit 5 give 9.
    						speed += (radius - speed) / 5f;
    						curvespeedLimit = 0f;
    					} else {
    						float dx = obstacle.start[0] - x;
    						float dy = obstacle.start[1] - z;
    						if ((float) Math.sqrt(dx * dx + dy * dy) / speed * 0.3f < speed - obstacle.speedLimit) {
    							float old = speed;
    							speed = MathUtil.max(speed - 0.3f, radius);
    							curvespeedLimit = 0f;
    							// Smoke only appears when the full 0.3 brake step was taken.
    							if (old - speed > 0.25f) {
    								MathUtil sp = world;
    								float nasx = x;
    								float nasy = z;
    								float vx = velX;
    								float vy = velY;
    								MathUtil.emitSmoke();
    							}
    						}
    					}
    				}
    				Trace.stage = 1015;
    				// While the unit is above a flag-8 obstacle's limit, it cannot accelerate at
    				// all.
    				float accelFactor = obstacle != null && obstacle.hasFlag(8) && obstacle.speedLimit < speed ? 0f : curvespeedLimit;
    				world.units.indexOf(this);
    				world.units.size();
    				Trace.stage = 1016;
    				float front_sdistance2;
    				if (world.track.segments[segmentIndex].getType() == 1 && laneTarget != null && speed > 0f) {
    					TrackLayout.Straight str = (TrackLayout.Straight) world.track.segments[getSegment()];
    					float srx = x;
    					float sry = z;
    					float mx = x + str.direction.x;
    					float my = z;
    					front_sdistance2 = Geometry.distanceToLine(srx, sry, mx, str.direction.z + my,
    							laneTarget.start[0], laneTarget.start[1]) / speed;
    				} else {
    					// Infinity means there is no nearby lane target, which lets the lane
    					// change logic below run.
    					front_sdistance2 = Float.POSITIVE_INFINITY;
    				}
    				if (raceTicks > 40 && front_sdistance2 > 40f) {
    					int[] nas = sortNeighbors(0, false);
    					int[] dir = scratchInts;
    					float delta = 100f / dir.length;
    					float gainaspush = Float.POSITIVE_INFINITY;
    					Unit blocker = null;
    					float pushAngle = Float.POSITIVE_INFINITY;
    					Unit leader = null;
    					float curr_t_s = speed;
    					for (int i = nas.length - 1; i >= 0; i--) {
    						int fcn_i = nas[i];
    						float diff = neighborAngles[fcn_i];
    						Unit ad = (Unit) world.units.elementAt(fcn_i);
    						// Only units within 5 track distance are considered.
    						if (!(Math.abs(ad.trackDistance - trackDistance) > 5f)) {
    							// 前を遅く走る車に合わせて減速する
    							if (ad.speed < speed && 0f < diff && diff < 45f && diff < pushAngle) {
    								float over = diff - 30f;
    								float otherSpeed = ad.speed;
    								curr_t_s = MathUtil.clamp(over >= 0f ? ad.speed - (15f - over) * 0.25f / 15f
    										: ad.speed - (30f - diff) * 0.75f / 30f - 0.25f, 1f, curr_t_s);
    								leader = ad;
    								pushAngle = diff;
    							}
    							// The blocker is the unit at the smallest forward angle: within
    							// 60°, or within 90° if it is slower.
    							if (diff < gainaspush && 0f <= diff && (diff < 60f || ad.speed < speed && diff < 90f)) {
    								blocker = ad;
    								gainaspush = diff;
    							}
    						}
    					}
    					if (blocker != null && Float.isNaN(driftAngle)) {
    						GeometryUtils.fill(dir, 0);
    						for (int fcn_i = nas.length - 1; fcn_i >= 0; fcn_i--) {
    							int ns_i = nas[fcn_i];
    							Unit a_i = (Unit) world.units.elementAt(ns_i);
    							float diff = neighborAngles[ns_i];
    							if (0f <= diff && (diff < 60f || a_i.speed < speed && diff < 90f)) {
    								// The half-width of the occupied band is in lane percent.
    								// Example: width 400 gives ±3.
    								float c = 1200f / findSegment(a_i.getSegment(), a_i.x, a_i.z).width;
    								float angleRange0 = a_i.endAngle - c;
    								float angleRange1 = a_i.endAngle + c;
    								int l0 = MathUtil.clamp((int) (dir.length * angleRange0 / 100f), 0, dir.length - 1);
    								int l1 = MathUtil.clamp((int) (dir.length * angleRange1 / 100f), 0, dir.length - 1);
    								for (; l0 <= l1; l0++) {
    									// Buckets of the blocker and of anything even closer are
    									// off limits. Other occupied buckets cost 1, plus 2 if
    									// that unit is slower.
    									if (a_i == blocker) {
    										dir[l0] = Integer.MAX_VALUE;
    									} else if (diff < gainaspush) {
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
    						// The edge buckets are never chosen, and the buckets next to them cost
    						// 2 more.
    						dir[dir.length - 1] = Integer.MAX_VALUE;
    						dir[0] = Integer.MAX_VALUE;
    						if (dir[1] != Integer.MAX_VALUE && dir[1] != 0) {
    							dir[1] += 2;
    						}
    						if (dir[dir.length - 2] != Integer.MAX_VALUE) {
    							dir[dir.length - 2] += 2;
    						}
    						float pw0 = this.endAngle;
    						int s_i = MathUtil.clamp((int) (dir.length * pw0 / 100f), 0, dir.length - 1);
    						// The unit's own bucket is excluded so it must move. Each bucket of
    						// distance costs 10, and the +1 below breaks ties toward the nearer
    						// half of its own bucket.
    						dir[s_i] = Integer.MAX_VALUE;
    						for (int k = 0; k < dir.length; k++) {
    							if (dir[k] != Integer.MAX_VALUE) {
    								dir[k] += Math.abs(s_i - k) * 10;
    							}
    						}
    						if (pw0 % delta <= delta / 2f) {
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
    						// This is a stable bubble sort of bucket indices by cost, so equal
    						// costs keep their left-to-right order.
    						for (int count = 0; count < sortedByAngle.length - 1; count++) {
    							for (int j = sortedByAngle.length - 1; j > count; j--) {
    								if (dir[sortedByAngle[j - 1]] > dir[sortedByAngle[j]]) {
    									GeometryUtils.swap(sortedByAngle, j - 1, j);
    								}
    							}
    						}
    						// Buckets are tried from cheapest up. The loop stops at the first
    						// blocked one or the first one canAdvance accepts.
    						for (int i = 0; i < sortedByAngle.length; i++) {
    							int j = sortedByAngle[i];
    							if (dir[j] == Integer.MAX_VALUE) {
    								break;
    							}
    							// This is the bucket centre. Example: bucket 0 maps to 1.67 and
    							// bucket 29 to 98.33.
    							float pw = delta / 2f + j * delta;
    							int avoided = 2;
    							if (front_sdistance2 < 40f) {
    								avoided = 1;
    							}
    							if (canAdvance(pw, avoided, false)) {
    								break;
    							}
    						}
    					}
    					if (leader != null) {
    						speed = curr_t_s;
    					}
    					// With no blocker the unit drifts back toward the low side of the lane,
    					// except on the goal segment.
    					if (blocker == null
    							&& Float.isNaN(driftAngle)
    							&& this.endAngle > 20f
    							&& getSegment() != world.track.goalSegment) {
    						GeometryUtils.fill(dir, 0);
    						for (int fcn_i = nas.length - 1; fcn_i >= 0; fcn_i--) {
    							int ad_i = nas[fcn_i];
    							float diff = neighborAngles[ad_i];
    							if (!(diff < -30f) && !(120f < diff)) {
    								Unit ad = (Unit) world.units.elementAt(ad_i);
    								float cr = 1800f / findSegment(ad.getSegment(), ad.x, ad.z).width;
    								float sr0 = ad.endAngle - cr;
    								float sr1 = ad.endAngle + cr;
    								int l0 = MathUtil.clamp((int) (dir.length * sr0 / 100f), 0, dir.length - 1);
    								int l1 = MathUtil.clamp((int) (dir.length * sr1 / 100f), 0, dir.length - 1);
    								for (; l0 <= l1; l0++) {
    									if (dir[l0] != Integer.MAX_VALUE) {
    										dir[l0]++;
    										if (ad.speed < speed || ad.getTopSpeed() < getTopSpeed()) {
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
    						// Only buckets below the current position stay open, and cost k × 10
    						// favours the lowest.
    						for (int ns_i = MathUtil.clamp((int) (this.endAngle * dir.length / 100f), 0, dir.length - 1);
    								ns_i < dir.length; ns_i++) {
    							dir[ns_i] = Integer.MAX_VALUE;
    						}
    						for (int k = 0; k < dir.length; k++) {
    							if (dir[k] != Integer.MAX_VALUE) {
    								dir[k] += k * 10;
    							}
    						}
    						int[] ns3 = new int[dir.length];
    						for (int from_i = 0; from_i < ns3.length; from_i++) {
    							ns3[from_i] = from_i;
    						}
    						for (int i = 0; i < ns3.length - 1; i++) {
    							for (int j = ns3.length - 1; j > i; j--) {
    								if (dir[ns3[j - 1]] > dir[ns3[j]]) {
    									GeometryUtils.swap(ns3, j - 1, j);
    								}
    							}
    						}
    						for (int i = 0; i < ns3.length; i++) {
    							int j = ns3[i];
    							if (dir[j] == Integer.MAX_VALUE || canAdvance(j * delta + delta / 2f, 0, true)) {
    								break;
    							}
    						}
    					}
    				}
    				Trace.stage = 1020;
    				Trace.stage = 1021;
    				// Acceleration is applied only when updateDelay has run down, so this block
    				// can skip frames.
    				if (--updateDelay <= 0) {
    					// Half of the reserve is added each time and the reserve halves. It is
    					// dropped once below 1. Example: 8 yields 4, then 2, then 1, then 0.5.
    					if (boostReserve > 0f) {
    						acceralate = boostReserve / 2f + acceralate;
    						boostReserve /= 2f;
    						if (boostReserve < 1f) {
    							boostReserve = 0f;
    						}
    					}
    					activateCommand(17);
    					int[] arr = findCommandByType(17);
    					if (arr != null) {
    						Training trainer = world.trainers[arr[0]];
    						int s = trainer.getPower(17, arr[1]) + 2;
    						int c = computeTraining(trainer, arr[1]);
    						acceralate += Easing.ease(s, 0f, c, arr[2], 50f);
    						// arr[2] counts the steps taken. The command is removed after c steps.
    						if (++arr[2] >= c) {
    							removeCommand(arr);
    						}
    					}
    					if (canRecharge()) {
    						activateCommand(16);
    					}
    					int[] arr2 = findCommandByType(16);
    					if (arr2 != null) {
    						Training trainer = world.trainers[arr2[0]];
    						acceralate += trainer.getPower(16, arr2[1]) / 3f;
    						int c = computeTraining(trainer, arr2[1]);
    						if (++arr2[2] >= c) {
    							removeCommand(arr2);
    						}
    					}
    					float wheelDynamics = acceralate * accelFactor;
    					if (speed < goalSpeedLimit) {
    						if (speed == 0f && 1f * wheelDynamics > 0f) {
    							MathUtil sp = world;
    							float nasx = x;
    							float[][] table = MathUtil.effectTable;
    							int dir = this.direction;
    							float nasy = z;
    							float[][] table1 = MathUtil.effectTable;
    							int dir1 = this.direction;
    							float[][] table2 = MathUtil.effectTable;
    							int dir2 = this.direction;
    							float[][] table3 = MathUtil.effectTable;
    							int dir3 = this.direction;
    							MathUtil.emitSmoke();
    						}
    						// Acceleration never overshoots the goal speed.
    						speed = MathUtil.min(wheelDynamics * 1f + speed, goalSpeedLimit);
    					} else if (speed > goalSpeedLimit) {
    						// Above the goal, speed closes a tenth of the gap each frame.
    						float shift = (goalSpeedLimit - speed) / 10f * 1f;
    						if (shift > 0.25f) {
    							MathUtil sp = world;
    							float nasx = x;
    							float nasy = z;
    							float vx = velX;
    							float vy = velY;
    							MathUtil.emitSmoke();
    						}
    						speed = shift + speed;
    					}
    				}
    				Trace.stage = 1022;
    				Vec3 vel_orig = new Vec3();
    				try {
    					if (guide != null && !guide.hasFlag(64)) {
    						if (guide.hasFlag(8)) {
    							// 円周に沿って進む
    							float dx = x - guide.center[0];
    							float dy = z - guide.center[1];
    							// The components are scaled down by 10 before squaring and the
    							// result is scaled back. The radius is the same as the plain
    							// distance.
    							float distance = dx / 10f * (dx / 10f) + dy / 10f * (dy / 10f);
    							if (distance > 0f) {
    								float radius = (float) Math.sqrt(distance) * 10f;
    								// Drifting 4 or more off the guide radius ends the circle
    								// guide.
    								if (4f <= Math.abs(radius - guide.radius)) {
    									guideEnded = true;
    								}
    								float radian = Geometry.angle(dx / 10f, dy / 10f);
    								float[] centerA = guide.center;
    								Trig.cos(radian);
    								float[] centerB = guide.center;
    								Trig.sin(radian);
    								float circumference = 6.2831855f * radius;
    								// The current angle is turned into arc length, speed is added
    								// against turnSign, and the result is turned back into an
    								// angle. 6.2831855 is 2π.
    								float arc = radian * circumference / 360f + speed * 1f * guide.turnSign * -1f;
    								if (!Float.isNaN(circumference)) {
    									float nextRadian = arc * 360f / circumference;
    									float gainas_x = guide.center[0] + Trig.cos(nextRadian) * radius;
    									float centerY = guide.center[1];
    									float gainas_y = Trig.sin(nextRadian) * radius + centerY;
    									vel_orig.set(gainas_x - x, 0f, gainas_y - z);
    								}
    							}
    							float closest = Float.MAX_VALUE;
    							Unit ahead = null;
    							int[] nas = sortNeighbors(4, true);
    							float ex = x;
    							float ez = z;
    							double jx = dirX;
    							float s1 = speed;
    							double jz = dirZ;
    							float s2 = speed;
    							TrackLayout.Curve curve = (TrackLayout.Curve) world.track.segments[rseg];
    							for (int i = 0; i < nas.length; i++) {
    								int fcn_i = nas[i];
    								Unit other = (Unit) world.unitGroups[1].elementAt(fcn_i);
    								if (other != this) {
    									float gap = other.trackDistance - trackDistance;
    									if (!curve.isClockwise()) {
    										gap = -gap;
    									}
    									float diff = neighborAngles[fcn_i];
    									// Only units ahead on the same track within ±30° and less
    									// than 5 apart count. The gap is flipped on
    									// counter-clockwise curves.
    									if (-30f <= diff && diff <= 30f && 0f < gap && gap < 5f && closest > gap) {
    										closest = gap;
    										ahead = other;
    									}
    								}
    							}
    							if (ahead != null) {
    								// closest is always below 5 here, so blend is 1 and the ahead
    								// unit's direction is used.
    								float blend = 1f - MathUtil.max(closest - 5f, 0f) / 5f;
    								vel_orig.normalize();
    								vel_orig.set((float) (vel_orig.x * (1f - blend) + ahead.dirX * blend), 0f,
    										(float) (vel_orig.z * (1f - blend) + ahead.dirZ * blend));
    							}
    						} else {
    							vel_orig.set(guide.start[0] - x, 0f, guide.start[1] - z);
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
    				// The turn rate is computed at a speed of at least 1, so a stopped unit can
    				// still turn.
    				float limitSpeed = curSpeed < 1f ? 1f : curSpeed;
    				float radianLimit = computeSpeed(getHandling(), limitSpeed);
    				float goalRadian;
    				if (guide != null && guide.hasFlag(16)) {
    					goalRadian = guide.heading;
    				} else {
    					// Headings carry a -45° offset, which is undone when dirX and dirZ are
    					// rebuilt below.
    					goalRadian = (360f + (Geometry.angle(vel_orig.x, -vel_orig.getZ()) - 45f)) % 360f;
    				}
    				float diff = Math.abs(heading - goalRadian);
    				// This takes the short way round. Example: heading 350 and goal 10 give a goal
    				// of 370 and a diff of 20.
    				if (diff > 180f) {
    					if (heading < goalRadian) {
    						goalRadian -= 360f;
    					} else {
    						goalRadian += 360f;
    					}
    					diff = Math.abs(heading - goalRadian);
    				}
    				// On a circle, or within the turn limit, the heading snaps straight to the
    				// goal.
    				if (onCircle || !(diff > radianLimit)) {
    					radianLimit = diff;
    				}
    				if (heading < goalRadian) {
    					heading = radianLimit * 1f + heading;
    				} else {
    					heading -= radianLimit * 1f;
    				}
    				if (heading < 0f) {
    					// This brings a negative heading into range. Example: -370 gets +720 and
    					// becomes 350.
    					heading += (float) (((int) heading / -360 + 1) * 360);
    				}
    				heading %= 360f;
    				Trace.stage = 1024;
    				double rad2 = (heading + 45.0) * 3.1415927410125732 / 180.0;
    				dirX = Math.sin(rad2);
    				dirZ = -Math.cos(rad2);
    				Trace.stage = 1025;
    				velX = (float) (dirX * speed);
    				velY = (float) (dirZ * speed);
    				if (guideEnded) {
    					endAvoid();
    				}
    			}
    			// This records the forward velocity before the lane drift and push are added.
    			pendingDx = velX;
    			pendingDy = velY;
    			Trace.stage = 1026;
    			// 目標の車線へ横移動する
    			if (!Float.isNaN(driftAngle) && world.track != null) {
    				// A circle guide at the front cancels the lane change.
    				if (avoidStates.size() > 0 && ((AvoidState) avoidStates.firstElement()).hasFlag(8)) {
    					driftAngle = Float.NaN;
    				} else {
    					TrackLayout.Straight segment = findSegment(getSegment(), x, z);
    					float dA = Math.abs(this.endAngle - driftAngle);
    					// The step is at most 0.25 lane percent while drifting, otherwise 1. It is
    					// converted to distance by width / 100.
    					float s_r = MathUtil.min(dA, drifting ? 0.25f : 1f);
    					float oppositeDirection = segment.width * s_r / 100f;
    					Vec3 vector = this.sideDir;
    					double sideX = dirZ;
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
    					// The lane change ends once it is within 0.001 of the target.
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
    
}
