package race;

import app.battle.Horse2;
import app.battle.Horse3;

import race.map.MapObject;
import app.track.TrackLayout;

import app.state.GeometryUtils;
import app.state.MathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import kairo.android.geom.Geometry;
import kairo.android.graphics.math.Scalar;
import kairo.android.graphics.math.Vec2;
import kairo.android.util.Bits;
import kairo.android.util.DataIO;
import kairo.app.debug.Debug;

// A racer on the track: saved state, per-tick movement, wall sliding and route following.
public final class Unit {
    /**
     * Shared by every unit, so it holds a result only until the next call that writes into it.
     */
    private static MathUtil game;
    private static float[] scratch = new float[2];

    public int kind;
    public int carType;
    public int mode2;
    public float posX;
    public float posY;
    public int boost;
    public int direction;
    public int animFrame;
    public int flags;
    public int deltaTicks;
    public int action;
    public boolean visible;
    public boolean paused;
    public boolean dead;
    public boolean active;
    public int airTime;
    public float velY;
    public float velX;
    private int hazardTicks;
    private int pushTicks;
    private int lastCellX;
    private int lastCellY;
    public float distance;
    private int routeTimer;
    private int blockIndex;
    public int cooldown;
    private float distanceTotal;
    public int stepCount;
    public double cosDir;
    public double angle;
    public int ammo2;
    public float fuel;
    public float heading;
    public float pushY;
    public int checkpoint;
    public int combo;
    public boolean acted;
    public int flagB;
    public int offsetX;
    public float brakeHeat;
    public float checkpointY;
    public float[] boundsBuffer;
    private float dirX;
    private float dirY;
    public int lastRoll;
    public int offsetY;
    public int boostLevel;
    public int mode;
    public MapObject course;
    public int courseLap;
    public MapObject attackFrame;
    public int attackDir;
    public int[] levelStats;
    public int currentLane;
    private int savedBaseFrame;
    public MapObject baseFrame;
    public int crowdTicks;
    public int attackTicks;
    public int lastTile;
    public int effectSlot;
    private Vec2 anchor;
    public int accel2;
    public int brakeRate;
    public float[] laneHeights;
    public float[] laneWeights;
    public float[] laneCosts;
    public float accel;
    public float bottomOffset;
    private int[] anchorSegment;
    private float[] anchorFraction;
    public Vec2[] laneBodies;
    public Vector sensors;
    public Vector routeNodes;
    public Vector commandQueue;
    public float speed;
    public int gearIndex;
    public Horse3 cell;
    public int cachedD;
    public boolean boosting;
    public int randomDelay;
    public float bodyWidth;
    public float bodyHeight;
    public Horse2 target;
    public int targetId;
    public float aimHeight;
    public int cachedE;
    public int cachedF;
    public Vector trail;
    public int hitCount2;
    public int effectFlags;
    public boolean offRoad;
    public Vector items;
    public int idleTicks;
    public MapObject actionTarget;
    public int hitCount;
    public int elapsedTicks2;
    private int idleTicks2;
    private int moveLimit;
    public int aggression;
    public int damageLevel;
    public int[] baseSpeeds;
    public int attackCount;
    public int glow;
    public int zone;

    /**
     * A sensor line queued on a unit: update2 removes it once it is passed, either by crossing the
     * line or, with flag 16, by matching the heading.
     */
    public static final class AvoidState {
        public float[] start;
        public float[] direction;
        public float radius;
        public int flags;
        public float minDist;
        public float[] points;
        public int count;
        public float brakeCost;
        public int index;
        public float alpha;
        public int priority;

        public AvoidState() {
            start = new float[2];
            direction = new float[2];
        }

        public final boolean hasFlag(int flag) {
            return Bits.has(flags, flag);
        }
    }

    /**
     * Reads the fields in exactly the order and widths save writes them; any change here must be
     * mirrored in save, or every later field is read from the wrong offset.
     */
    public final void load(InputStream is) {
        kind = DataIO.readInt(is);
        carType = DataIO.readShort(is);
        mode2 = DataIO.readByte(is);
        posX = DataIO.readFloat(is);
        posY = DataIO.readFloat(is);
        boost = DataIO.readByte(is);
        velX = DataIO.readFloat(is);
        velY = DataIO.readFloat(is);
        direction = DataIO.readByte(is);
        animFrame = DataIO.readInt(is);
        flags = DataIO.readInt(is);
        deltaTicks = DataIO.readInt(is);
        action = DataIO.readByte(is);
        gearIndex = DataIO.readShort(is);
        targetId = DataIO.readShort(is);
        lastTile = DataIO.readShort(is);
        savedBaseFrame = DataIO.readShort(is);
        checkpoint = DataIO.readInt(is);
        aggression = DataIO.readShort(is);
        courseLap = DataIO.readByte(is);
        // A count of zero means no trail follows. trail, hitCount2 and effectFlags then keep
        // whatever values they had before load.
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
        hazardTicks = DataIO.readShort(is);
        pushTicks = DataIO.readShort(is);
        lastCellX = DataIO.readShort(is);
        lastCellY = DataIO.readShort(is);
        attackDir = DataIO.readByte(is);
        if (mode2 == 3) {
            currentLane = DataIO.readByte(is);
            // The entry count is not stored; it comes from game.unitTypes, so that table must have
            // the same length when the stream is written and when it is read.
            levelStats = new int[game.unitTypes.length];
            for (int i = 0; i < levelStats.length; i++) {
                levelStats[i] = DataIO.readByte(is);
            }
            flagB = DataIO.readByte(is);
            offsetX = DataIO.readInt(is);
            lastRoll = DataIO.readInt(is);
            ammo2 = DataIO.readInt(is);
            offsetY = DataIO.readInt(is);
            boostLevel = DataIO.readInt(is);
            acted = DataIO.readBoolean(is);
        } else if (mode2 == 4) {
            items = new Vector<>();
            int count = DataIO.readByte(is);
            for (int i = 0; i < count; i++) {
                int itemId = DataIO.readShort(is);
                items.addElement(new Integer(itemId));
            }
        }
        idleTicks2 = DataIO.readShort(is);
        moveLimit = DataIO.readShort(is);
        attackTicks = DataIO.readByte(is);
        accel2 = DataIO.readByte(is);
        brakeRate = DataIO.readByte(is);
        cachedD = DataIO.readShort(is);
        cachedE = DataIO.readByte(is);
        cachedF = DataIO.readByte(is);
        crowdTicks = DataIO.readByte(is);
        commandQueue = MathUtil.readVector(is);
        // Runs only after every field is read, because it uses the loaded posX, posY and
        // direction.
        initBuffers();
        setPosition(posX, posY, direction);
    }

    public final void save(OutputStream os) throws IOException {
        DataIO.writeInt(os, kind);
        DataIO.writeShort(os, (short) carType);
        DataIO.writeByte(os, (byte) mode2);
        DataIO.writeFloat(os, posX);
        DataIO.writeFloat(os, posY);
        DataIO.writeByte(os, (byte) boost);
        DataIO.writeFloat(os, velX);
        DataIO.writeFloat(os, velY);
        DataIO.writeByte(os, (byte) direction);
        DataIO.writeInt(os, animFrame);
        DataIO.writeInt(os, flags);
        DataIO.writeInt(os, deltaTicks);
        DataIO.writeByte(os, (byte) action);
        DataIO.writeShort(os, (short) gearIndex);
        DataIO.writeShort(os, (short) targetId);
        DataIO.writeShort(os, (short) lastTile);
        // References to other map objects are stored as their index in game.units.list, with -1
        // for null.
        DataIO.writeShort(os, (short) (baseFrame == null ? -1 : game.units.list.indexOf(baseFrame)));
        DataIO.writeInt(os, checkpoint);
        DataIO.writeShort(os, (short) aggression);
        DataIO.writeByte(os, (byte) courseLap);
        // A null trail and an empty trail are written the same way, as a zero count with nothing
        // after it.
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
        DataIO.writeShort(os, (short) (course == null ? -1 : game.units.list.indexOf(course)));
        DataIO.writeShort(os, (short) (attackFrame == null ? -1 : game.units.list.indexOf(attackFrame)));
        DataIO.writeShort(os, (short) (actionTarget == null ? -1 : game.units.list.indexOf(actionTarget)));
        DataIO.writeByte(os, (byte) attackDir);
        if (mode2 == 3) {
            DataIO.writeByte(os, (byte) currentLane);
            for (int i = 0; i < levelStats.length; i++) {
                DataIO.writeByte(os, (byte) levelStats[i]);
            }
            DataIO.writeByte(os, (byte) flagB);
            DataIO.writeInt(os, offsetX);
            DataIO.writeInt(os, lastRoll);
            DataIO.writeInt(os, ammo2);
            DataIO.writeInt(os, offsetY);
            DataIO.writeInt(os, boostLevel);
            DataIO.writeBoolean(os, acted);
        } else if (mode2 == 4) {
            DataIO.writeByte(os, (byte) items.size());
            for (int i = 0; i < items.size(); i++) {
                DataIO.writeShort(os, (short) ((Integer) items.elementAt(i)).intValue());
            }
        }
        DataIO.writeShort(os, (short) idleTicks2);
        DataIO.writeShort(os, (short) moveLimit);
        DataIO.writeByte(os, (byte) attackTicks);
        DataIO.writeByte(os, (byte) accel2);
        DataIO.writeByte(os, (byte) brakeRate);
        DataIO.writeShort(os, (short) cachedD);
        DataIO.writeByte(os, (byte) cachedE);
        DataIO.writeByte(os, (byte) cachedF);
        DataIO.writeByte(os, (byte) crowdTicks);
        MathUtil.writeVector(os, commandQueue);
    }

    // Moves by the current velocity, sliding along the nearest wall hit, at most three times.
    public final void advance() {
        int i;
        boolean didMove = false;
        distanceTotal = 0.0F;
        // i ends as the number of walls hit this call. It is 0 when the path was clear and 3 when
        // every pass ended on a wall.
        for (i = 0; i < 3; i++) {
            // fuel and pushY are cleared after the first hit, so they only add to the first pass.
            float dx = (velX + fuel) * 1.0F;
            float dy = (velY + pushY) * 1.0F;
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
                        // Keeps the crossing nearest the start. On equal distances the first
                        // segment found wins.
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
                // The unit is placed at the crossing point, pushed one unit out along the wall
                // normal, so the next pass does not start on the wall.
                float nextX = anchor.x + bestNormal[0] * 1.0F;
                float nextY = anchor.z + bestNormal[1] * 1.0F;
                float mx = nextX - posX;
                float my = nextY - posY;
                distanceTotal += (float) Math.sqrt(mx * mx + my * my);
                posX = nextX;
                posY = nextY;
                pushY = 0.0F;
                fuel = 0.0F;
                // The remaining motion becomes the intended end point projected onto the wall
                // line, measured from the new position. This makes the unit slide along the wall
                // instead of stopping.
                velX = out.x + bestNormal[0] * 1.0F - posX;
                velY = out.z + bestNormal[1] * 1.0F - posY;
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
            // Folded into 0..90 degrees so that running along the wall in either direction counts
            // the same.
            float relAngle = Scalar.abs(Geometry.angleDiff(heading, lineAngle));
            if (relAngle > 90.0F) {
                relAngle = 180.0F - relAngle;
            }
            // Within 15 degrees of the wall the hit is a glancing one, and speed is left as it
            // was.
            if (Scalar.abs(relAngle) > 15.0F) {
                float prevSpeed = speed;
                speed = distanceTotal + (float) Math.sqrt(velX * velX + velY * velY);
                float newSpeed = speed;
                if (active && !visible && !paused && !offRoad) {
                    // Only a loss of speed adds to idleTicks. Example: speed drops from 4 to 2, so
                    // 16 - 4 = 12, 12 / 5 * 1000 = 2400, and halved this adds 1200.
                    float energy = prevSpeed * prevSpeed - newSpeed * newSpeed;
                    if (energy > 0.0F) {
                        idleTicks += (int)(energy / 5.0F * 1000.0F) / 2;
                    }
                }
                if (prevSpeed - speed > 0.25F) {
                    MathUtil.triggerEvent();
                }
            }
            // Three hits in one call means the unit is wedged, so all motion is dropped.
            if (i >= 3) {
                velX = 0.0F;
                velY = 0.0F;
                fuel = 0.0F;
                pushY = 0.0F;
            }
        }
    }

    public final void queueBrake(int amount) {
        // Each queued command is an int array whose first entry picks the kind; the rest are its
        // arguments.
        queueCommand(new int[] {5, amount, 1});
    }

    public final void queueMove(int dx, int dy) {
        queueCommand(new int[] {0, dx, dy, 0});
    }

    public final void queueSteer(int amount) {
        queueCommand(new int[] {7, amount, 1});
    }

    public final void queueBoost(int amount) {
        queueCommand(new int[] {4, amount, 0});
    }

    public final boolean update2() {
        float dx = velX * 1.0F;
        float dy = velY * 1.0F;
        int state = game.player.gameData;
        posX += dx;
        posY += dy;
        routeTimer++;
        // damageLevel is recomputed every 41 ticks from baseSpeeds[3]. Setting routeTimer to 1000
        // elsewhere forces a recompute on the next tick.
        if (routeTimer > 40) {
            int base = baseSpeeds[3];
            if (!canUseSpecial()) {
                int dmg = MathUtil.roll(50, base);
                base -= dmg;
                if (dmg > 0) {
                    base += GeometryUtils.randomInt(dmg);
                }
            } else {
                blockIndex++;
                // The bonus applies on every second recompute and grows at a fifth of its rate
                // past 40. Example: combo 5 gives 75, which becomes 35 / 5 + 40 = 47 in integer
                // division.
                if (blockIndex % 2 == 0) {
                    int bonus = combo * 15;
                    if (bonus > 40) {
                        bonus = (bonus - 40) / 5 + 40;
                    }
                    base += bonus;
                }
            }
            damageLevel = base;
            routeTimer = 0;
        }
        if (visible) {
            airTime++;
        }
        if (visible) {
            int ticks = airTime;
        }
        if (state == 2 || state == 3) {
            if (active && !visible && !paused && !offRoad && !(speed <= 0.0F)) {
                // Above 500 the energy counts at half rate. Example: speed 15 gives 225 * 3.6 =
                // 810, which becomes 500 + 155 = 655.
                float energy = speed * speed * 3.6F;
                if (energy > 500.0F) {
                    energy = 500.0F + (energy - 500.0F) / 2.0F;
                }
                idleTicks = (int) (energy + idleTicks);
            }
            // Drop the sensors that have been passed, in order.
            boolean skip = false;
            // Only the head of the queue is tested, so a later sensor stays queued until every
            // earlier one has been passed.
            while (!skip) {
                if (sensors.size() > 0) {
                    AvoidState s = (AvoidState) sensors.firstElement();
                    boolean blocked;
                    if (s.hasFlag(16)) {
                        float target = s.brakeCost;
                        float deltaHeading = Math.abs(heading - target);
                        // Shifts the target by 360 degrees so the difference is taken the short
                        // way round. Example: heading 359 and target 0.5 give 358.5, then target
                        // 360.5 gives 1.5.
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
                        float cross = Geometry.side(
                                s.start[0], s.start[1],
                                s.start[0] + s.direction[0],
                                s.start[1] + s.direction[1], px, py);
                        // Being on the line, or on its non-negative side, counts as passed.
                        if (cross >= 0.0F) {
                            blocked = true;
                        }
                    }
                    if (blocked) {
                        s.hasFlag(2);
                        if (s.hasFlag(4)) {
                            selectRoute(
                                    (attackCount + 1 + s.priority) % game.track.elements.length);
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
                if (mode2 == 1 && distance >= 0.0F && game.track.endpoints != null) {
                    Vec2[] endpoints = game.track.endpoints;
                    float[] outCoord = scratch;
                    if (Geometry.segmentsCrossAt(brakeHeat, checkpointY, posX, posY,
                            endpoints[0].x, endpoints[0].z,
                            endpoints[1].x, endpoints[1].z, outCoord)
                            && (aimHeight == 0.0F || 500.0F < Math.abs(aimHeight - distance))) {
                        // hitCount never exceeds target.getTableValue(4).
                        if (hitCount < target.getTableValue(4)) {
                            hitCount++;
                        }
                        glow = 40;
                        // The zone == -1 test lets this run only once, on the crossing that
                        // reaches the cap.
                        if (hitCount == target.getTableValue(4) && zone == -1) {
                            Vec2 hit = Geometry.intersectionPoint(brakeHeat, checkpointY, posX, posY,
                                    endpoints[0].x, endpoints[0].z,
                                    endpoints[1].x, endpoints[1].z);
                            float total = (float) Math.sqrt(
                                    (posX - brakeHeat) * (posX - brakeHeat)
                                    + (posY - checkpointY) * (posY - checkpointY));
                            float partial = (float) Math.sqrt(
                                    (hit.x - brakeHeat) * (hit.x - brakeHeat)
                                    + (hit.z - checkpointY) * (hit.z - checkpointY));
                            // This is the fraction of this tick's movement that lies past the
                            // line. Example: moving 10 units and meeting the line after 4 gives
                            // 0.6. A zero-length move gives 0/0, which the NaN check catches.
                            float f = (total - partial) / total;
                            if (!Float.isNaN(f)) {
                                increment = 50 - MathUtil.roll((int)(f * 50.0F), 50);
                            } else {
                                increment = 50;
                            }
                            paused = true;
                            // paused stops further energy from adding to idleTicks. zone records
                            // the finish time including the part-tick increment.
                            zone = elapsedTicks2 + increment;
                            bodyWidth = bodyHeight = posX;
                            accel = bottomOffset = posY;
                            int[] targetPos = game.player.getPosition();
                            bodyWidth = targetPos[0];
                            accel = targetPos[1];
                        }
                    }
                }
                // Once hitCount reaches the cap, elapsedTicks2 stops advancing, and the finishing
                // tick's share is carried only in zone.
                if (hitCount < target.getTableValue(4)) {
                    elapsedTicks2 += increment;
                }
            }
            boolean wasBlocked = canUseSpecial();
            advanceAlongPath();
            if (!wasBlocked && canUseSpecial()) {
                routeTimer = 1000;
            }
        }
        if (Debug.enabled) {
            float tx = posX - dirX;
            float ty = posY - dirY;
            // Squared distance, so a point is recorded once the unit is at least one unit away.
            if (tx * tx + ty * ty >= 1.0F) {
                routeNodes.addElement(new float[] {posX, posY});
            }
        }
        return true;
    }

    // Tries track elements from the given index on until one yields a route, then queues its sensors.
    public final void selectRoute(int targetIndex) {
        // The loop has no bound, so at least one track element must yield a route. attackCount is
        // set to each tried index before that index is searched.
        boolean straight = false;
        int idx = targetIndex;
        while (true) {
            attackCount = idx;
            int type = game.track.elements[idx].getType();
            TrackLayout tl = game.track;
            if (type == 1) {
                prevIndex();
                float[] info = calcHitInfo(prevIndex(), posX, posY);
                // Keeps the offset within 5..95 and maxOff at offset - 5, never below 0. Example:
                // 3 gives 5 and 0, while 50 gives 50 and 45.
                float offset = MathUtil.clamp(info[1], 5.0F, 95.0F);
                float limit = MathUtil.clamp(offset, 5.0F, 95.0F);
                float maxOff = MathUtil.max((offset < limit ? offset : limit) - 5.0F, 0.0F);
                Frame f = searchRoute(attackCount, posX, posY, offset, maxOff, limit);
                if (f.done) {
                    straight = false;
                } else {
                    float[] seg = new float[] {f.startPos[0], f.startPos[1]};
                    float[] nrm = new float[] {f.startNode.normal.x, f.startNode.normal.z};
                    float turn = f.startVel[2];
                    // When the route ends two elements on, a search with a fixed offset of 5
                    // supplies the start point instead, but only if that search succeeds.
                    if (f.endNode.index == (f.startNode.index + 2) % tl.elements.length) {
                        Frame g = searchRouteInto(attackCount, posX, posY, 5.0F, 0.0F, 5.0F, null);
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
                float limit = MathUtil.clamp(hit, 5.0F, 95.0F);
                float maxOff = MathUtil.max((hit < limit ? hit : limit) - 5.0F, 0.0F);
                Frame f = searchRoute(prevIndex(), posX, posY, hit, maxOff, limit);
                if (!f.done) {
                    // laneHeights, laneWeights and laneCosts must be at least as long as the
                    // frame's arrays, or arraycopy throws.
                    System.arraycopy(f.startVel, 0, laneHeights, 0, f.startVel.length);
                    System.arraycopy(f.endVel, 0, laneWeights, 0, f.endVel.length);
                    System.arraycopy(f.accel, 0, laneCosts, 0, f.accel.length);
                    laneBodies[0].setXyz(f.matrix[0][0], 0.0F, f.matrix[0][1]);
                    laneBodies[1].setXyz(f.matrix[1][0], 0.0F, f.matrix[1][1]);
                    laneBodies[2].setXyz(f.matrix[2][0], 0.0F, f.matrix[2][1]);
                    float cross = Geometry.side(
                            f.startPos[0], f.startPos[1],
                            f.matrix[1][0], f.matrix[1][1], posX, posY);
                    // This extra sensor is queued before the end sensor, so update2 tests it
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
                    // Counts the elements between the start edge and the end node, wrapped to be
                    // non-negative. Example: 10 elements, start 8, end 2 gives (2 - 8 - 1 + 10) %
                    // 10 = 3.
                    s.priority = (f.endNode.index - f.startEdge.index - 1
                            + game.track.elements.length) % game.track.elements.length;
                    s.minDist = f.startVel[2];
                    s.points = new float[] {f.startVel[0], f.startVel[1]};
                    // Records which way the curve turns, taken from the sign of angleDelta.
                    s.count = c.angleDelta >= 0 ? 1 : -1;
                    applyAvoidance(s, (float) cosDir, (float) angle);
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
            // Uses the shorter of the two edges, as a squared length. The thresholds 360000 and
            // 1000000 are 600 and 1000 units squared.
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
