package game;

import app.battle.Enemy;
import app.battle.Horse;
import battle.HorseProfile;
import battle.Racer;
import app.battle.Training;

import game.map.Building;
import app.map.SearchNode;
import app.map.Tile;
import app.track.Cell;
import app.track.TrackLayout;
import java.lang.reflect.Array;
import java.util.Vector;

import kairo.android.calc.Interpolator;
import kairo.android.engine.math.Vec2;
import kairo.android.geom.Geometry;

import app.state.GeometryUtils;
import app.state.MathUtil;

public final class Unit {
    private static MathUtil world;

    public static final String[] labels = { "----", "\u7af6\u5408", "\u8ffd\u4e0a", "\u8ffd\u4e0a",
            "\uff7d\uff80\uff90\uff85" };

    /**
     * Must stay ascending, because getCurveLevel stops at the first entry above the speed.
     */
    private static final float[] curveAngles =
            { 0.0F, 2.0F, 4.0F, 7.0F, 10.0F, 12.0F, 14.0F };

    /**
     * Shared by all units and only ever grown, never shrunk.
     */
    private static int[] indexBuffer = new int[10];

    public float accel;

    public float bodyWidth;

    public float velocity;

    public int carState;

    public HorseProfile profile;

    public int ammo;

    public int gridSlot;

    public int bonus;

    public int cooldown;

    public int deaths;

    public int mode;

    public int ownerId;

    public int loadCount;

    public int[] lanePath;

    public boolean enabled;

    public int[] levelStats;

    public int visitCount;

    public int targetId;

    public float heading;

    public float speed;

    public float grip;

    public Racer cell;

    public int bonusTicks;

    public int startSegment;

    public int lapCount;

    public Vec2 animator;

    public float driftAngle;

    public int stuckTicks;

    public int damageLevel;

    public int[] baseSpeeds;

    public int armor;

    public Vector sensors;

    public int action;

    public int bumpCount;

    public int aiIndex;

    public int groupIndex;

    public Vector commandQueue;

    public float endAngle;

    public float lateralOffset;

    public float lookX;

    public float trackDistance;

    public float distance;

    public float prevDistance;

    public int kind;

    public int crowdTicks;

    public int spawnIndex;

    public Building course;

    public Building attackFrame;

    public int lastTile;

    public Building baseFrame;

    public Building actionTarget;

    public int spotIndex;

    public int spotOption;

    public int stayTime;

    public int slotGroup;

    public int slotIndex;

    public int carType;

    private int tickCounter;

    public int aiMode;

    public float posX;

    public float posY;

    public int boost;

    public float velX;

    public double elapsedTime;

    public int gear;

    public int damageTaken;

    public int flags;

    public int deltaTicks;

    public boolean active;

    public int status;

    public boolean paused;

    public int airTime;

    private int[][] candidates;

    private int[][] cornerGrid;

    private void advanceAlongPath()
    {
        if (this.hasGame())
        {
            float prevEndAngle = this.endAngle;
            TrackLayout.RouteSegment routeSegment;
            while (true)
            {
                routeSegment = Unit.world.track.routeSegments[this.startSegment];
                if (Geometry.sideOf(this.posX, this.posY,
                        routeSegment.entry.x, routeSegment.entry.z, routeSegment.exit.x, routeSegment.exit.z) != routeSegment.cornerSide)
                {
                    break;
                }
                // Walk forward through every segment whose entry-exit line the unit has already
                // crossed. Wrapping back to segment 0 is what counts a lap.
                this.startSegment = (this.startSegment + 1) % Unit.world.track.routeSegments.length;
                if (this.startSegment == 0)
                {
                    this.lapCount++;
                }
            }
            float[] hitInfo = this.calcHitInfo(this.prevIndex(), this.posX, this.posY);
            this.lateralOffset = hitInfo[0];
            this.endAngle = hitInfo[1];
            // Adding the array length before the modulo keeps the index non-negative when
            // startSegment is 0.
            TrackLayout.RouteSegment prevSeg = Unit.world.track.routeSegments[((this.startSegment - 1) + Unit.world.track.routeSegments.length) % Unit.world.track.routeSegments.length];
            routeSegment = Unit.world.track.routeSegments[this.startSegment];
            this.lookX = routeSegment.distanceStart;
            if (routeSegment.hasStart())
            {
                float dx = this.posX - routeSegment.start.x;
                float dz = this.posY - routeSegment.start.z;
                float len = (float)Math.sqrt(dx * dx + dz * dz);
                float dirX = dx / len;
                float dirZ = dz / len;
                float arcAngle;
                if (routeSegment.angle >= 0.0F)
                {
                    arcAngle = Geometry.angleBetween(routeSegment.prevTangent.x, routeSegment.prevTangent.z, dirX, dirZ);
                }
                else
                {
                    arcAngle = Geometry.angleBetween(routeSegment.nextTangent.x, routeSegment.nextTangent.z, dirX, dirZ);
                }
                // A position exactly on the arc start gives zero length and a NaN direction. Treat
                // that as no progress into the arc.
                if (Float.isNaN(arcAngle))
                {
                    arcAngle = 0.0F;
                }
                // Distance into a curved segment is proportional to the swept angle. Example: a 90
                // degree arc of length 200 swept by 45 degrees adds 100 and gives percent 50.
                float totalAngle = Math.abs(routeSegment.angle) % 360.0F;
                this.lookX += MathUtil.clamp(routeSegment.length * arcAngle / totalAngle, 0.0F, routeSegment.length);
                float percent = MathUtil.clamp(arcAngle * 100.0F / totalAngle, 0.0F, 100.0F);
                Vec2 vec2 = this.animator;
                // Blend the entry and exit tangents by percent (0 to 100). The result is
                // normalized afterwards, so the scale of 100 does not matter.
                float blendX = routeSegment.inTangent.x * (100.0F - percent) + routeSegment.outTangent.x * percent;
                float blendZ = routeSegment.inTangent.z * (100.0F - percent);
                vec2.set(blendX, 0.0F, percent * routeSegment.outTangent.z + blendZ);
                this.animator.normalize();
            }
            else
            {
                // On a straight segment, find where the line along the segment direction through
                // the unit meets the entry-to-entry line, then measure that point along the
                // segment axis.
                Vec2 vec2 = Geometry.intersect(prevSeg.entry.x, prevSeg.entry.z, routeSegment.entry.x, routeSegment.entry.z,
                        this.posX, this.posY, this.posX + routeSegment.direction.x, this.posY + routeSegment.direction.z);
                float projected = Geometry.projectDistance(prevSeg.entry.x, prevSeg.entry.z,
                        prevSeg.entry.x + routeSegment.axis.x, prevSeg.entry.z + routeSegment.axis.z,
                        vec2.x, vec2.z);
                float base = this.lookX;
                this.lookX = MathUtil.clamp(projected, 0.0F, routeSegment.length) + base;
                if (!routeSegment.isReversed)
                {
                    this.animator.setFrom(routeSegment.direction);
                }
                else
                {
                    this.animator.set(-routeSegment.direction.x, 0.0F, -routeSegment.direction.z);
                }
            }
            this.trackDistance = this.lookX;
            // trackDistance keeps the unadjusted value, while lookX is made relative to the
            // track's entryIndex.
            this.lookX -= (float)Unit.world.track.entryIndex;
            this.prevDistance = this.distance;
            // Distance counts completed laps, so it keeps growing across the lap boundary.
            // prevDistance is saved first so callers can compare the old and new values.
            this.distance = Unit.world.track.totalLength * this.lapCount + this.lookX;
            // A pending driftAngle (not NaN) is cleared once the end angle sweeps across it in
            // either direction, with a 4 degree tolerance. It is also cleared after 60 consecutive
            // calls without crossing. stuckTicks only counts while it is pending and restarts at
            // zero once it is cleared.
            if (!Float.isNaN(this.driftAngle))
            {
                if (prevEndAngle <= this.driftAngle && this.driftAngle <= this.endAngle + 4.0F)
                {
                    this.driftAngle = Float.NaN;
                }
                else if (this.driftAngle >= prevEndAngle && this.endAngle - 4.0F >= this.driftAngle)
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

    private float computeSpeed()
    {
        float terrainRate = computeTurnRate();
        int level = this.damageLevel;
        if (this.isElite())
            level += 100;
        // Example: damageLevel 50 on an elite target becomes 150, so levelFactor is 3.
        float levelFactor = 2.0F + level / 150.0F;
        TrackLayout trackLayout = world.track;
        // Race progress is a percentage of the loop length, reshaped per race id. Unknown ids use
        // a flat 100.
        float progress = this.distance * 100.0F / trackLayout.loopLength;
        switch (this.cell.lastRaceId)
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
        float pace = progress * levelFactor / 100.0F;
        if (this.bonus > 0)
            pace += this.bonus * 0.5F;
        // With no armor and no ammo left, pace is interpolated toward 70 percent using carState
        // over a range of 60.
        if (this.armor <= 0 && this.ammo <= 0)
        {
            pace = Interpolator.interpolate(pace, 0.7F * pace, 60.0F, this.carState, 0.0F);
        }
        // A terrain rate of 100 leaves pace unchanged. Example: progress 100 with levelFactor 3
        // gives pace 3, so the result is 4.03.
        float result = 4.0F + (pace * terrainRate) / 100.0F;
        int[] effect = this.buildCommandInfo(17);
        int value;
        int limit;
        float extra;
        if (effect != null)
        {
            Training training = world.trainings[effect[0]];
            value = training.getValue(17, effect[1]);
            limit = this.adjustValue(training, effect[1]);
            // Example: a training value of 5 gives an extra of 3.
            extra = 1.0F + value / 2.5F;
            // Within the last five units before the effect's limit, the bonus is interpolated from
            // its full value toward zero.
            if (effect[2] >= limit - 5)
            {
                extra = Interpolator.interpolate(extra, 0.0F, 5.0F, effect[2] - (limit - 5), 0.0F);
            }
            result += extra;
        }
        effect = this.buildCommandInfo(16);
        if (effect != null)
        {
            Training training = world.trainings[effect[0]];
            value = training.getValue(16, effect[1]);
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

    private float computeStatFactor()
    {
        int stat = this.baseSpeeds[4];
        // Example: a stat of 50 on a non-elite unit gives (1.0 + 0.5), scaled by scaleFactor /
        // 100, plus 0.1.
        return ((this.isElite() ? stat + 100 : stat) / 5.0F / 10.0F + 0.5F) * MathUtil.scaleFactor(100.0F, 1.0F) / 100.0F + 0.1F;
    }

    private float computeTurnRate()
    {
        float rate;
        if (this.cell != null && this.active)
        {
            Cell[] cells = Unit.world.track.cellsAt(this.posX, this.posY);
            if (cells != null)
            {
                for (int i = 0; i < cells.length; i++)
                {
                    Cell zone = cells[i];
                    Enemy area = zone.getArea();
                    // The first zone at this point that has an effect and really contains the
                    // point decides the rate. Otherwise the rate is the neutral 100.
                    if (area.effectId != -1 && this.isInsideZone(zone, this.posX, this.posY))
                    {
                        return this.cell.getTerrainRate(area.effectId, area.effectLevel);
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
        // Example: speed 5 passes 0, 2 and 4 and stops at 7, so i is 3. A speed at or above 14
        // runs off the end with i equal to 7.
        return MathUtil.clampIndex(i, 1, curveAngles.length);
    }

    private boolean isElite()
    {
        // targetId -1 means no target and must be checked before indexing entries.
        return this.targetId != -1 && Unit.world.entries[this.targetId].grade == 5;
    }

    private boolean updateGoal()
    {
        boolean flag = true;
        // crowdTicks -1 means this goal logic is off. 0 means starting, 1 means moving toward the
        // target, and 2 means at the target choosing a slot or spot.
        if (this.crowdTicks != -1)
        {
            if (this.crowdTicks == 0)
            {
                if (this.course != null && this.course == this.actionTarget)
                {
                    this.crowdTicks = 2;
                    this.slotIndex = -1;
                }
                else
                {
                    if (this.course != null)
                    {
                        this.updateTarget();
                        if (this.commandQueue.size() > 0)
                        {
                            // Any queued commands mean the unit is still on its way, so report the
                            // goal as unfinished.
                            return false;
                        }
                    }
                    this.crowdTicks = 1;
                    if (!this.isOccupying(this.actionTarget))
                    {
                        int[] cellCoord = this.actionTarget.getSpot(this.spotIndex);
                        this.buildCommand(cellCoord[0], cellCoord[1]);
                    }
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
                // Neither a slot nor a spot is chosen yet. Take the first free spot, or fall back
                // to slot 0 when none is free.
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
                    this.showMove(this.actionTarget, this.spotIndex, this.spotOption);
                    this.clearTargets();
                }
                else
                {
                    int[] cellCoord2 = this.actionTarget.getSlotPoint(this.slotGroup, this.slotIndex);
                    float dx = this.posX - cellCoord2[0];
                    float dy = this.posY - cellCoord2[1];
                    float distSq = dx * dx
                            + dy * dy;
                    // Compared squared to skip the square root. The unit only moves when it is
                    // more than 1 unit away from the slot.
                    if (distSq > 1.0F)
                    {
                        this.buildCommand(cellCoord2[0], cellCoord2[1]);
                    }
                    // Queued after any move, so the stay of stayTime begins on arrival.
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
        if (aiMode == 1) {
            if (!Unit.world.map.contains(getTerrain())) {
                if (action == 0) {
                    finishAction();
                }
                return;
            }
            if (attackFrame == null && action == 0)
                setAction(10);
            if (action == 10) {
                releaseTarget();
                updateTimers();
                return;
            }
            if (cell.hasFoalPlan) {
                if (Unit.world.isRunning() && Unit.world.getTime() < 17) {
                    tickCounter++;
                    if (action == 6 || action == 7) {
                        tickCounter = 0;
                        setAction(0);
                    }
                    // Runs on every fourth call. A failed move restarts the count.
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
                // Clear a stale last tile or a demolished base before either is acted on below.
                if (lastTile != -1 && Unit.world.entries[lastTile].status != 2)
                    lastTile = -1;
                if (baseFrame != null && Unit.world.map.buildings
                        .indexOf(baseFrame) == -1)
                    baseFrame = null;
                if (lastTile != -1 && targetId != lastTile) {
                    // Reset to action 0 before computing the anchor action.
                    setAction(0);
                    setAction(computeAnchor());
                    queueBoost(6);
                    queueWait();
                    return;
                }
                if (baseFrame != null) {
                    // Event 148 is shown only once. Exceptions from showing it are ignored so they
                    // cannot interrupt the decision.
                    if (targetId != -1 && !Unit.world.hasShownEvent(148))
                        try {
                            Unit.world.showEventWithText(148, Unit.world.entries[targetId].name + "\t" + cell.name);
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
        if (aiMode == 0) {
            Unit.world.getTime();
            if (!Unit.world.map.contains(getTerrain())) {
                if (action == 0)
                    finishAction();
                return;
            }
            if (attackFrame == null && action == 0)
                setAction(10);
            if (action == 10) {
                updateTimers();
                return;
            }
            if (Unit.world.isRunning()) {
                if (lastTile != -1 && ((Racer)Unit.world.racers.elementAt(lastTile)).state != 2)
                    lastTile = -1;
                if (baseFrame != null && Unit.world.map.buildings
                        .indexOf(baseFrame) == -1)
                    baseFrame = null;
                if (lastTile != -1) {
                    setAction(0);
                    setAction(computeAnchor());
                    queueBoost(0);
                    queueWait();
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
        } else if (aiMode == 3) {
            if (!trySpawnWave())
                enterIdleState();
        }
    }

    private boolean trySpawnWave() {
        Horse target = getCell();
        // lateHour is 1 outside hours 4 to 16. After the first visit, no wave starts during those
        // late hours.
        int lateHour = (17 > Unit.world.getTime() && Unit.world.getTime() >= 4) ? 0 : 1;
        if (visitCount > 0 && lateHour != 0)
            return false;
        int busyAreas = 0;
        for (int i = 0; i < Unit.world.enemies.length; i++) {
            Enemy e = Unit.world.enemies[i];
            if (e != null && e.hasFlag(1048576) && Unit.world.map.occupants[i].size() > 0)
                busyAreas++;
        }
        // Zero on the first visit, so the first attempt is never skipped. On later visits the
        // chance scales with visitCount.
        int skipChance = Interpolator.interpolateInt(50, 30, 9, busyAreas, 25) * visitCount;
        if (GeometryUtils.random(100) < skipChance)
            return false;
        Vector vector = new Vector<>();
        Building[] array = Unit.world.map.getBuildings();
        // Resized to at least the building count and reset to -1 on every call.
        if (indexBuffer.length < array.length)
            indexBuffer = new int[array.length];
        GeometryUtils.fill(indexBuffer, -1);
        for (int i = 0; i < array.length; i++) {
            Building building = array[i];
            int typeIndex = GeometryUtils.indexOf(Unit.world.typeIds, building.terrain.kind);
            // Only buildings whose type has no remaining level stat are candidates. Their hits are
            // recomputed before they are weighted.
            if (levelStats[typeIndex] <= 0) {
                Unit.world.refresh(building);
                building.hits = building.computeHits(0);
                vector.addElement(building);
            }
        }
        // With no candidates or a late hour on the first visit, or a 1-in-8 chance on later
        // visits, the unit chooses another action instead.
        if (visitCount == 0 && (vector.size() == 0 || lateHour != 0) || (visitCount > 0 && GeometryUtils.random(8) == 0)) {
            chooseAction();
            visitCount++;
            return true;
        }
        if (vector.size() == 0)
            return false;
        int[] gridPos = Unit.world.map.toGrid(posX, posY);
        SearchNode[][] nodes = Unit.world.map.search(gridPos[0], gridPos[1], 21);
        MathUtil world = Unit.world;
        Tile[] entrances = world.findTiles(MathUtil.toArray(vector), nodes);
        int[] weights = new int[entrances.length];
        for (int i = 0; i < entrances.length; i++) {
            weights[i] = entrances[i].getBuilding().hits;
        }
        int nearCount = 0;
        int[] steps = new int[weights.length];
        for (int i = 0; i < entrances.length; i++) {
            Building building = entrances[i].getBuilding();
            Tile entrance = entrances[i];
            int step = nodes[entrance.gridY][entrance.gridX].cost / 10;
            // For an entrance more than 10 steps away, use the nearest tile of the whole building.
            if (step > 10) {
                // take the shortest distance to any tile of the building
                for (int j = 0; j < building.tiles.length; j++) {
                    for (int k = 0; k < building.tiles[j].length; k++) {
                        Tile part = building.tiles[j][k];
                        int partStep = nodes[part.gridY][part.gridX].cost / 10;
                        if (partStep >= step)
                            partStep = step;
                        step = partStep;
                    }
                }
            }
            if (step <= 10)
                nearCount++;
            steps[i] = step;
            // Weight decays with distance. Example: 40 hits at 18 steps becomes 20.
            if (step > 20) {
                weights[i] = weights[i] * 25 / 100;
            } else if (step > 15) {
                weights[i] = weights[i] * 50 / 100;
            } else if (step > 10) {
                weights[i] = weights[i] * 75 / 100;
            }
        }
        int picked = GeometryUtils.weightedPick(weights);
        if (picked == -1)
            return false;
        attach(entrances[picked].getBuilding(), -1, -1);
        // The hint event 216 is shown once, on a first visit, when the pick is far and at most 30
        // percent of targets are near. Example: 10 entrances allow at most 3 near ones.
        if (10 < steps[picked] && nearCount <= weights.length * 30 / 100 && visitCount == 0 &&
                !Unit.world.hasShownEvent(216)) {
            Unit.world.eventContext.params[8] = target.id;
            try {
                Unit.world.showEvent(216);
            } catch (Exception ex) {}
        }
        visitCount++;
        return true;
    }

    private void enterIdleState() {
        update();
        setAction(0);
        int[] array = Unit.world.map.spawnPoints[spawnIndex];
        setAction(Unit.world.map.tiles[array[1]][array[0]].getActionType());
        queueIdle();
        // Bit 0 of flags is set once the unit has gone idle at its spawn tile.
        flags |= 0x1;
    }

    private void updateTimers() {
        int found = 0;
        tickCounter++;
        // Each periodic check fires on the first tick of its period: every 20, 100, 220 and 280
        // calls.
        if (tickCounter % 20 == 1) {
            attachToSlot();
            if (attackFrame != null) {
                finishAction();
                return;
            }
            if (aiMode == 1 && !Unit.world.isRunning()) {
                setAction(7);
                return;
            }
        }
        if (tickCounter % 220 == 1)
            if (aiMode == 0) {
                setTarget(8, 40);
            } else {
                setTarget(9, 40);
            }
        if (tickCounter % 100 == 1 &&
                !tryMoveToSafeCell())
            tickCounter = 80;
        if (tickCounter % 280 == 1) {
            // found is shared by both searches, but only one of them runs because aiMode cannot be
            // both 0 and 1.
            if (aiMode == 0 &&
                    !Unit.world.hasShownEvent(151)) {
                for (int i = 0; i < Unit.world.map.structures.size(); i++) {
                    Building building = (Building)Unit.world.map.structures.elementAt(i);
                    // Event 151 is shown when no open building of kind 61 exists.
                    if (building.terrain.kind == 61 && building.isOpen()) {
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    Unit.world.eventContext.params[8] = carType;
                    try {
                        Unit.world.showEventWithText(151, getCell().name);
                    } catch (Exception ex) {}
                }
            }
            if (aiMode == 1 &&
                    !Unit.world.hasShownEvent(152)) {
                for (int i = 0; i < Unit.world.map.structures.size(); i++) {
                    Building building = (Building)Unit.world.map.structures.elementAt(i);
                    if (building.terrain.kind == 64 && building.isOpen()) {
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
        Tile tl = getTerrain();
        // Mode 1 on such a tile, one time in three: queue boost and steer commands and return
        // false. Callers treat false as a failed move.
        if (aiMode == 1 && (tl
                .hasFlag(4) || (tl.isPathClear() && tl.getTotalHeight() == 0)) &&
                GeometryUtils.random(3) == 0) {
            if (gear == 0) {
                queueBoost(2);
                queueSteer(4);
            }
            if (gear != 4)
                queueBoost(4);
            queueCommand(new int[] { 25, 0, -1 });
            return false;
        }
        int width = Unit.world.map.maxX - Unit.world.map.minX + 1;
        int height = Unit.world.map.maxY - Unit.world.map.minY + 1;
        // The grid is rebuilt when the map size changes and zeroed on every call before counting.
        if (cornerGrid.length != Unit.world.map
                .getHeight() || cornerGrid[0].length != Unit.world.map.getWidth()) {
            int[] sizeArray = { Unit.world.map.getHeight(), Unit.world.map.getWidth() };
            cornerGrid = (int[][])Array.newInstance(int.class, sizeArray);
        }
        GeometryUtils.fillGrid(cornerGrid, 0);
        // count the cells the other units stand on or are heading to
        for (int i = 0; i < Unit.world.units.size(); i++) {
            Unit unit = (Unit)Unit.world.units.elementAt(i);
            if (unit != this) {
                int[] cellPos = Unit.world.map.toGrid(unit.posX, unit.posY);
                // Scan from the newest queued command back and use the first move-type command (0,
                // 1 or 2) as the unit's destination. A unit with no such command is counted where
                // it stands.
                for (int j = unit.commandQueue.size() - 1; j >= 0; j--) {
                    int[] command = (int[])unit.commandQueue.elementAt(j);
                    if (command[0] == 0 || command[0] == 1 || command[0] == 2) {
                        cellPos = Unit.world.map.pointToGrid(command[1], command[2]);
                        break;
                    }
                }
                if (Unit.world.map.isInside(cellPos[0], cellPos[1]))
                    cornerGrid[cellPos[1]][cellPos[0]]++;
            }
        }
        Tile current = getTerrain();
        int count = 0;
        for (int k = 0; k < height; k++) {
            for (int l = 0; l < width; l++) {
                int gx = Unit.world.map.minX + l;
                int gy = Unit.world.map.minY + k;
                Tile tile = Unit.world.map.tiles[gy][gx];
                int[] point = tile.getPoint(2);
                boolean free = Unit.world.map.isFree(point[0], point[1]);
                if (!tile.hasFlag(8) || tile.hasFlag(32768) || free) {
                    // lower scores are preferred
                    int score = Math.abs(tile.gridX - current.gridX) + Math.abs(tile.gridY - current.gridY);
                    if (tile.hasFlag(8) && !tile.hasFlag(32768))
                        score += 4;
                    if (free)
                        score += 2;
                    // Edge rows and columns and the unit's current tile are penalized so they are
                    // chosen less often.
                    if (k == height - 1 || l == width - 1)
                        score += 10;
                    if (current == tile)
                        score += 10;
                    // Each other unit already on or heading for the tile adds 15, so a crowded
                    // cell outweighs most of the distance and flag penalties above.
                    int weight = score + cornerGrid[gy][gx] * 15;
                    // Grow the candidate list five rows past the current count and fill the new
                    // rows.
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
        // Bubble sort in ascending weight. Only the first five entries are used afterwards, so the
        // order of the rest does not matter.
        for (int i = 0; i < count - 1; i++) {
            for (int j = count - 1; j > i; j--) {
                if (candidates[j - 1][2] > candidates[j][2]) {
                    int[] swap = candidates[j];
                    candidates[j] = candidates[j - 1];
                    candidates[j - 1] = swap;
                }
            }
        }
        int pickCount = MathUtil.min(5, count);
        if (pickCount == 0)
            return true;
        int total = 0;
        for (int i = 0; i < pickCount; i++)
            total += candidates[i][2];
        int roll = GeometryUtils.random(total);
        int sum = 0;
        int picked = 0;
        // Roulette pick over the lowest-weight candidates. Each of the first pickCount entries
        // wins when the roll falls inside its share of the cumulative sum, so within that group a
        // larger weight is more likely to be chosen. Example weights 3, 5, 8 give total 16, and a
        // roll of 6 lands on the second entry.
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
        if (target != getTerrain()) {
            int[] point = target.getPoint(2);
            int fromX = point[0];
            int fromY = point[1];
            boolean upperFree = true;
            boolean lowerFree = true;
            // Tiles flagged 8 without flag 32768 may have blocked sides. Move toward a free side,
            // and stay at the centre when both sides are blocked.
            if (target.hasFlag(8) && !target.hasFlag(32768)) {
                int[] upper = target.getPoint(3);
                upperFree = Unit.world.map.isFree(upper[0], upper[1]);
                int[] lower = target.getPoint(1);
                lowerFree = Unit.world.map.isFree(lower[0], lower[1]);
            }
            int toX;
            int toY;
            if (!upperFree && !lowerFree) {
                toX = fromX;
                toY = fromY;
            } else {
                int[] side;
                if (upperFree && lowerFree) {
                    side = target.getPoint(GeometryUtils.random(2) == 0 ? 3 : 1);
                } else if (upperFree) {
                    side = target.getPoint(3);
                } else {
                    side = target.getPoint(1);
                }
                toX = side[0];
                toY = side[1];
            }
            // Place the target somewhere between the tile's centre point and the chosen free side.
            // Example: ratio 50 with centre (100, 40) and side (120, 40) gives (110, 40).
            int ratio = GeometryUtils.random(80);
            fromX = fromX + (toX - fromX) * ratio / 100;
            fromY = fromY + (toY - fromY) * ratio / 100;
            // Reset the action before queueing the move.
            setAction(0);
            buildCommand(fromX, fromY);
        }
        return true;
    }
}
