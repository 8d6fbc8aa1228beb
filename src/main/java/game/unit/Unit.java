package game.unit;

import app.battle.Facility;
import app.battle.Horse3;
import app.battle.Training;
import app.map.MapObject;
import app.map.Tile;
import app.state.GeometryUtils;
import app.state.MathUtil;
import app.track.TrackLayout;
import app.track.TrackLayout.Curve;
import app.track.TrackLayout.Straight;
import java.util.Vector;

import kairo.android.engine.math.Vec2;
import kairo.android.geom.Geometry;
import kairo.android.util.Bits;
import kairo.android.util.Pool;

public final class Unit {
    /**
     * Shared by all units and set elsewhere; the searches below are not reentrant, because they
     * share the pool, flags and scratch frame.
     */
    private static MathUtil world;
    private static Pool eventQueue = new Pool<>();
    private static boolean[] blocked = new boolean[6];
    private static Frame scratch2 = new Frame();
    public float heading;
    public Facility facility;
    public int ammo;
    public int lane;
    public int targetLane;
    public float offsetX;
    public float offsetY;
    public Horse3 cell;
    public int state;
    public float progress;
    public int armor;
    public int counter;
    public int timer;
    public int delay;
    public int flags;
    public MapObject course;
    public int courseLap;
    public MapObject attackFrame;
    public int attackDir;
    public int lastTile;
    public MapObject targetObject;
    public int targetID;
    public int mode2;
    public float posX;
    public float posY;
    public int kind;
    public float distance;
    public int number;
    public int tileX;
    public int tileY;
    private int[] cornerCells;

    public static final class AvoidState {
        public float minDist;
        public float[] start;
        public float[] direction;
        public float radius;
        public int priority;
        public float alpha;
        public float brakeCost;
        public int count;
        public float[] points;
        public int index;
        public int flags;

        public final boolean hasFlag(int flag) {
            if (Bits.isSet(flags, flag)) {
                return true;
            }
            return false;
        }

        public AvoidState() {
            start = new float[2];
            direction = new float[2];
        }
    }

    private void update() {
        if (this.targetID != -1 && world.map != null) {
            int i = 0;
            while (i < world.units.size()) {
                Unit unit = (Unit) world.units.elementAt(i);
                // Other units aimed at the same object get their pending type-10 command's third
                // field set from their own targetID.
                if (unit != this && unit.targetObject == this.targetObject) {
                    int[] command = unit.peekCommand();
                    if (command != null && command[0] == 10 && command.length != 2) {
                        command[2] = unit.targetID + 1;
                    }
                }
                i++;
            }
        }
        // Actions, commands and targets are cleared before updateTarget, so any route it queues
        // starts on an empty queue.
        setAction(0);
        clearCommands();
        clearTargets();
        updateTarget();
    }

    private int[] computeAnchor() {
        // Returns null when lastTile is -1 or no unit is found. Otherwise it returns the shared
        // cornerCells array, which each call overwrites.
        int[] anchor = null;
        if (this.lastTile != -1) {
            Unit unit = this;
            if (this.mode2 == 0) {
                unit = world.findUnit((Horse3) world.horses.elementAt(this.lastTile));
            }
            if (unit != null) {
                anchor = this.cornerCells;
                if (unit.attackFrame != null) {
                    int[] region = unit.attackFrame.getRegion(unit.attackDir, 3);
                    anchor[0] = region[0];
                    anchor[1] = region[1];
                } else {
                    Tile tile = unit.getTerrain();
                    // Example: tile pixel (100,50) gives (128,66), and with mode2 0 (122,69).
                    anchor[0] = (tile.pixelX + 30) - 2;
                    anchor[1] = (tile.pixelY + 15) + 1;
                }
                if (this.mode2 == 0) {
                    anchor[0] = anchor[0] - 6;
                    anchor[1] = anchor[1] + 3;
                }
            }
        }
        return anchor;
    }

    private void updateTarget() {
        if (this.course != null) {
            // The course is dropped when its object has left the map or the current position is
            // blocked.
            if (world.map.mapObjects.indexOf(this.course) == -1 || world.map.isBlocked(this.posX, this.posY)) {
                this.course = null;
                return;
            }
            setAction(0);
            int[] iArr;
            if (this.course.terrain.level == 88) {
                iArr = this.course.getRegion(this.courseLap, -1);
                int regionX = iArr[0];
                int regionY = iArr[1];
                // Example: region (100,200) gives dock (120,190), approach (108,184), and check
                // point (96,190).
                int dockX = iArr[0] + 20;
                int dockY = iArr[1] - 10;
                int approachX = dockX - 12;
                int approachY = dockY - 6;
                float dx = this.posX - (approachX - 12);
                float dy = this.posY - (approachY + 6);
                // Docking moves are queued only within 3 units (9 = 3²) of the check point, and
                // before the move to the bounds.
                if ((dx * dx) + (dy * dy) <= 9.0f) {
                    queueMove(approachX, approachY);
                    queueOrder(dockX, dockY, 1);
                    queueOrder(regionX, regionY, 1);
                }
            }
            iArr = this.course.getBounds(this.courseLap);
            float dx = iArr[0] - this.posX;
            float dy = iArr[1] - this.posY;
            // Skips the move when already within 2 units (4 = 2²).
            if ((dx * dx) + (dy * dy) > 4.0f) {
                queueAction(iArr[0], iArr[1]);
            }
            queueCommand(new int[]{21});
        }
    }

    private boolean attachToSlot() {
        boolean found = false;
        if (this.mode2 == 1 || this.mode2 == 0) {
            if (this.mode2 == 1) {
                Horse3 partner;
                // A leader shares its follower's frame without claiming a slot; only a follower
                // writes itself into the occupant slot.
                if (this.cell.leader) {
                    partner = this.cell.getFollower();
                } else {
                    partner = this.cell.getLeader();
                }
                if (partner != null && partner.state == 2) {
                    Unit unit = world.findUnit(partner);
                    if (unit != null && unit.attackFrame != null) {
                        this.attackFrame = unit.attackFrame;
                        this.attackDir = unit.attackDir;
                        if (!this.cell.leader) {
                            this.attackFrame.occupants[this.attackDir] = this;
                        }
                        return true;
                    }
                }
            }
            // Other mode2 values never attach and return false. Otherwise it takes the first free
            // slot of the first object that is not busy.
            int type = this.mode2 == 0 ? 61 : 64;
            Vector objects = world.map.objectsByType[type];
            for (int i = 0; i < objects.size(); i++) {
                MapObject object = (MapObject) objects.elementAt(i);
                if (!object.isBusy()) {
                    for (int slot = 0; slot < object.occupants.length; slot++) {
                        if (object.occupants[slot] == null) {
                            this.attackFrame = object;
                            this.attackDir = slot;
                            object.occupants[slot] = this;
                            return true;
                        }
                    }
                }
            }
        }
        return found;
    }

    private static float speedFactor(float distance, float time) {
        // Zero time gives the cap of 32 instead of dividing by zero. Example: distance 2, time 4
        // gives 64/16 = 4.
        if (time * time <= 0.0f) {
            return 32.0f;
        }
        return MathUtil.limit((distance * 32.0f) / (time * time), 32.0f);
    }

    private int adjustValue(Training rating, int level) {
        int value = rating.getRating(level);
        // With neither armor nor ammo the rating is quartered with integer division, e.g. 7
        // becomes 1.
        return (this.armor > 0 || this.ammo > 0) ? value : value / 4;
    }

    private Frame searchRoute(int index, float ox, float oy, float startPercent, float minDist, float maxDist) {
        return searchRouteFull(index, ox, oy, Float.NaN, Float.NaN, Float.NaN, Float.NaN, startPercent, minDist, maxDist);
    }

    private Frame searchRouteFull(int index, float ox, float oy, float startX, float startY, float dirX, float dirY,
            float startPercent, float minDist, float maxDist) {
        // Assumes the track alternates straights and curves, so the element at index must be a
        // Curve; every chained step below moves two elements on, to the next curve.
        Curve curve = (Curve) world.track.elements[index];
        if (curve.isForward()) {
            // The exit percent is flipped for a forward curve so that it is measured from the same
            // side of the track as for a reverse curve.
            maxDist = 100.0f - maxDist;
        }
        int direction = curve.angleDelta;
        int lastStep = 0;
        // Extends the route over the following corners while they turn the same way.
        for (int k = 0; k < blocked.length; k++) {
            blocked[k] = false;
            int nextIndex = ((lastStep * 2) + index) % world.track.elements.length;
            Curve curve2 = (Curve) world.track.elements[nextIndex];
            // Frames are pooled per step and reused across searches. The returned Frame is
            // overwritten by the next search from any unit, so callers must not keep it.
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
                // The chain stops at the first following curve that turns the other way
                // (angleDelta has the opposite sign).
                if ((curve2.angleDelta * direction) < 0) {
                    break;
                }
                float clipMax;
                if (curve2.isForward()) {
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
                // If the probe starts at or beyond the previous exit, measured along the previous
                // corner-to-exit direction, this is the last step taken. It is not taken at all if
                // an earlier step was already unoccupied.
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
            // blocked[k] is set when the step is NOT occupied, so it marks a usable step.
            if (!isOccupying(routeFrame)) {
                blocked[k] = true;
            }
            lastStep++;
            if (brk != 0) {
                break;
            }
        }
        Frame frame;
        // Prefers the furthest step whose frame was built and is not occupied. Only slots below
        // lastStep are read, because blocked[] entries beyond it may still hold values from an
        // earlier search.
        for (int i = lastStep - 1; i >= 0; i--) {
            frame = (Frame) eventQueue.items[i];
            if (!frame.done && blocked[i]) {
                return frame;
            }
        }
        frame = (Frame) eventQueue.items[0];
        // Fallback: retries the first step with the lane percent lowered in steps of 5, e.g.
        // minDist 20 tries 15, 10, 5, 0. It then tries from maxDist-5 down to minDist.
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
        // If every attempt is occupied or failed, the first pooled frame is returned as is,
        // possibly with done set.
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
            // Falls back to one static frame shared by all callers.
            frame = scratch2;
        }
        // Reset before any work, so an early return or the catch below leaves a cleared frame.
        frame.reset();
        try {
            float lane = MathUtil.clamp(lanePercent, 0.0f, 100.0f);
            float exit = MathUtil.clamp(exitPercent, 0.0f, 100.0f);
            TrackLayout layout = world.track;
            int stepIndex = step - 1;
            Straight straight = (Straight) layout.elements[(segmentIndex - 1 + layout.elements.length)
                    % layout.elements.length];
            // Worked indices for segmentIndex 3, 10 elements: step 1 uses curve 3, straight2 4,
            // curve2 5. Step 2 uses curve 3, straight2 6, curve2 7, with the straight between at
            // 4. Step 3 uses curve 5, straight2 8.
            Curve curve = (Curve) layout.elements[(segmentIndex + stepIndex - stepIndex % 2) % layout.elements.length];
            Straight straight2 = (Straight) layout.elements[(stepIndex * 2 + segmentIndex + 1) % layout.elements.length];
            Curve curve2 = (Curve) layout.elements[(stepIndex * 2 + segmentIndex + 2) % layout.elements.length];
            frame.startNode = straight;
            frame.startEdge = curve;
            frame.endNode = straight2;
            frame.endEdge = curve2;
            Vec2[] edge = straight2.innerEdge;
            Vec2 curveStart = curve.startPoint;
            Vec2 curveEnd = curve.endPoint;
            int sign;
            // A forward curve mirrors the construction: outer edge, swapped curve endpoints,
            // negative tangent sign.
            if (curve.isForward()) {
                edge = straight2.outerEdge;
                curveStart = curve.endPoint;
                curveEnd = curve.startPoint;
                sign = -1;
            } else {
                sign = 1;
            }
            float angle = Math.abs(GeometryUtils.angleDiff(Geometry.angle(dirX, dirY),
                    Geometry.angle(straight2.normal.x, straight2.normal.y)));
            // Nothing is built when the heading is within 1 degree of parallel to the exit normal,
            // since the intersection below would be undefined.
            if (!(angle <= 1.0f) && !(179.0f <= angle)) {
                // Offset of exit percent of the exit straight's radius along its tangent, e.g.
                // radius 40 and exit 25 give 10 units.
                Vec2 borderOff = new Vec2(straight2.tangent.x * sign * straight2.radius * exit / 100.0f,
                        exit * (straight2.tangent.y * sign * straight2.radius) / 100.0f);
                Vec2 start = new Vec2(startX, startY);
                Vec2 border = new Vec2(edge[1].x + borderOff.x, edge[1].y + borderOff.y);
                Vec2 corner = Geometry.intersect(start, new Vec2(startX + dirX, startY + dirY), border,
                        new Vec2(edge[0].x + borderOff.x - straight2.normal.x,
                                edge[0].y + borderOff.y - straight2.normal.y));
                float lineX;
                float lineY;
                float lineX2;
                float lineY2;
                float axisY;
                float axisX;
                // On odd steps the turn-in line crosses the straight between two curves at the
                // lane percent.
                if (stepIndex % 2 == 1) {
                    Straight between = (Straight) layout.elements[(segmentIndex + stepIndex) % layout.elements.length];
                    Vec2[] betweenEdge = between.innerEdge;
                    if (curve.isForward()) {
                        betweenEdge = between.outerEdge;
                    }
                    axisX = sign * -between.tangent.x;
                    axisY = -between.tangent.y * sign;
                    float offset = between.radius * lane / 100.0f;
                    float offX = between.tangent.x * offset * sign;
                    float offY = between.tangent.y * offset * sign;
                    lineX = betweenEdge[0].x + offX;
                    lineY = betweenEdge[0].y + offY;
                    lineX2 = offX + betweenEdge[1].x;
                    lineY2 = betweenEdge[1].y + offY;
                } else {
                    Vec2 from1 = new Vec2(start.x - corner.x, start.y - corner.y);
                    Vec2 from2 = new Vec2(border.x - corner.x, border.y - corner.y);
                    float dist1 = (from1.x * from1.x) + (from1.y * from1.y);
                    float dist2 = (from2.x * from2.x) + (from2.y * from2.y);

                    Vec2 n1 = new Vec2(from1);
                    Vec2 n2 = new Vec2(from2);
                    try {
                        n1.normalize();
                        n2.normalize();
                    } catch (Exception e) {
                        return frame;
                    }

                    float sumX = n1.x + n2.x;
                    float sumY = n1.y + n2.y;
                    float sumLen = (float) Math.sqrt((sumX * sumX) + (sumY * sumY));
                    axisX = sumX / sumLen;
                    axisY = sumY / sumLen;

                    float reach;
                    if (dist1 < dist2) {
                        reach = Geometry.dot(axisX, axisY, from1.x, from1.y);
                    } else {
                        reach = Geometry.dot(axisX, axisY, from2.x, from2.y);
                    }
                    float spanX = curveEnd.x - curveStart.x;
                    float spanY = curveEnd.y - curveStart.y;
                    float px = spanX * lane / 100.0f + curveStart.x;
                    float py = spanY * lane / 100.0f + curveStart.y;
                    float laneReach = Geometry.dot(axisX, axisY, px - corner.x, py - corner.y);
                    if (!(reach < laneReach)) {
                        reach = laneReach;
                    }
                    lineX = axisX * reach + corner.x;
                    lineY = corner.y + reach * axisY;
                    lineX2 = lineX + axisY;
                    lineY2 = lineY + -axisX;
                }
                // On the first step the construction is skipped when the turn-in line lies behind
                // the corner along the bisector.
                if (stepIndex != 0 || !(Geometry.dot(lineX - corner.x, lineY - corner.y, axisX, axisY) < 0.0f)) {
                    float entryX = start.x;
                    float entryY = start.y;
                    Vec2 isect = Geometry.lineIntersection(start.x, start.y, corner.x, corner.y, lineX, lineY, lineX2,
                            lineY2);
                    Vec2 isect2 = Geometry.lineIntersection(corner.x, corner.y, border.x, border.y, lineX, lineY, lineX2,
                            lineY2);
                    float[] accelEnd = MathUtil.innerArc(isect.x, isect.y, corner.x, corner.y, isect2.x, isect2.y);
                    System.arraycopy(accelEnd, 0, frame.endVel, 0, accelEnd.length);
                    float[] accelStart = MathUtil.outerArc(isect.x, isect.y, corner.x, corner.y, isect2.x, isect2.y);
                    System.arraycopy(accelStart, 0, frame.accel, 0, accelEnd.length);
                    frame.matrix[0][0] = isect.x;
                    frame.matrix[0][1] = isect.y;
                    frame.matrix[1][0] = corner.x;
                    frame.matrix[1][1] = corner.y;
                    frame.matrix[2][0] = isect2.x;
                    frame.matrix[2][1] = isect2.y;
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
                            float cy = endNode.innerEdge[0].y + (endNode.innerEdge[1].y - endNode.innerEdge[0].y) / 2.0f;
                            float dx = endNode.outerEdge[0].x + (endNode.outerEdge[1].x - endNode.outerEdge[0].x) / 2.0f;
                            float dy = endNode.outerEdge[0].y + (endNode.outerEdge[1].y - endNode.outerEdge[0].y) / 2.0f;
                            int notReversed = !world.track.reversed ? 1 : 0;
                            // Walks from the outer arc towards the inner one until the point lies on the wanted side.
                            for (float verif = 100.0f; verif >= 0.0f; verif -= 10.0f) {
                                accelX = accelEnd[0] + (accelStart[0] - accelEnd[0]) * verif / 100.0f;
                                accelY = accelEnd[1] + (accelStart[1] - accelEnd[1]) * verif / 100.0f;
                                accelZ = accelEnd[2] + (accelStart[2] - accelEnd[2]) * verif / 100.0f;
                                float mid = Geometry.projection(corner.x, corner.y, corner.x + straight2.normal.x,
                                        corner.y + straight2.normal.y, accelX, accelY);
                                int side = Geometry.side(corner.x + straight2.normal.x * mid,
                                        corner.y + mid * straight2.normal.y, cx, cy, dx, dy);
                                if (notReversed == 0 ? side != 1 : side != -1) {
                                    break search;
                                }
                            }
                        }
                        // Used when both curves turn the same way or no point qualified: the
                        // outer-arc point.
                        accelX = endX;
                        accelZ = endZ;
                        accelY = endY;
                    }
                    // If the chosen point is behind the current position along the heading, it is
                    // moved to where the arc crosses the perpendicular through that position.
                    // Example: projections -3 and 1 give t = 3*100/(1+3) = 75. This is skipped for
                    // chained steps, whose from position is NaN.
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
                    float back = Geometry.projection(corner.x, corner.y, corner.x - dirX, corner.y - dirY, accelX, accelY);
                    frame.startPos[0] = corner.x - dirX * back;
                    frame.startPos[1] = corner.y - back * dirY;
                    float along = Geometry.projection(corner.x, corner.y, corner.x + straight2.normal.x,
                            corner.y + straight2.normal.y, accelX, accelY);
                    frame.endPos[0] = corner.x + straight2.normal.x * along;
                    float[] endPos = frame.endPos;
                    float cornerY = corner.y;
                    endPos[1] = along * straight2.normal.y + cornerY;
                    // Any NaN in the result marks the frame done, which callers treat as no usable
                    // route.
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
        float start = MathUtil.clamp(startPercent, 0.0f, 100.0f);
        float lane = MathUtil.clamp(lanePercent, 0.0f, 100.0f);
        float exit = MathUtil.clamp(exitPercent, 0.0f, 100.0f);
        Straight straight = (Straight) layout.elements[(segmentIndex - 1 + layout.elements.length) % layout.elements.length];
        Curve curve = (Curve) layout.elements[segmentIndex];
        Vec2[] vec2Arr = straight.innerEdge;
        int i;
        if (curve.isForward()) {
            // For a forward curve the start is measured from the outer edge, e.g. 25 becomes 75.
            start = 100.0f - start;
            vec2Arr = straight.outerEdge;
            i = -1;
        } else {
            i = 1;
        }
        // Start offset along the preceding straight, e.g. radius 40 and start 25 give 10 units
        // from the edge corner. The heading used is that straight's normal.
        float offsetX = straight.tangent.x * i * straight.radius * start / 100.0f;
        float offsetY = i * straight.tangent.y * straight.radius * start / 100.0f;
        return buildSegment(segmentIndex, fromX, fromY, vec2Arr[0].x + offsetX, vec2Arr[0].y + offsetY,
                straight.normal.x, straight.normal.y, lane, exit, frame, step, maxAngle);
    }
}
