package game.unit;

import app.battle.Enemy;
import app.battle.Entry;
import app.battle.Horse;
import app.battle.Horse2;

import app.map.Building;
import app.map.Tile;

import app.state.MathUtil;
import app.state.Rng;
import app.track.Cell;
import app.track.TrackLayout;
import java.util.Vector;

import kairo.android.anim.Interpolator;
import kairo.android.geom.Geometry;
import kairo.android.math.trig.Trig;
import kairo.android.util.Bits;

public final class Unit {
    private static MathUtil world;
    // Labels for the strategy modes
    public static final String[] STRATEGY_NAMES = {"----", "\u7af6\u5408", "\u8ffd\u4e0a", "\u8ffd\u4e0a",
            "\uff7d\uff80\uff90\uff85"};
    /**
     * This scratch array is shared by every instance. Its contents only hold within a single step
     * call.
     */
    private static int[] cellPosB = new int[2];
    public float bodyWidth;
    public Horse2 target;
    public int ammo;
    public int gridSlot;
    public int boostTicks;
    public int bonus;
    public int cooldown;
    public int deaths;
    public int mode;
    public int[] lanePath;
    public float heading;
    public float speed;
    public Horse cell;
    public boolean active;
    public float altitude;
    public boolean boosting;
    public int blockTicks;
    public int idleTicks;
    public int elapsedTicks;
    public float checkpointX;
    public float checkpointY;
    public int armor;
    public int drsTicks;
    public int bonus2;
    public int aiIndex;
    public Vector sensors;
    public int action;
    public int effectElapsed;
    public int bumpCount;
    public int effectType;
    public int effectDelay;
    public int effectSlot;
    public int airTime;
    public int attackCount;
    public Vector commandQueue;
    public float lateralOffset;
    public float distance;
    public float exitY;
    public int kind;
    public int routeState;
    public int displayAmount;
    public int pendingAmount;
    public int countTicks;
    public int transferred;
    public int transferLimit;
    private int lastEvent;
    public int stepCounter;
    public float[] offsets;
    public int blinkTimer;
    public Building targetUnit;
    public Vector trail;
    public int trailAge;
    public int trailCount;
    public int recoverGauge;
    public Building actionTarget;
    public int routeSlot;
    public int routeIndex;
    private float pendingDx;
    private float pendingDy;
    public int carType;
    public float posX;
    public float posY;
    public int glow;
    public float velX;
    public float velY;
    public double accumX;
    public double accumY;
    public int direction;
    public int hp;
    public int damageTaken;
    public int animFrame;
    public int effectFlags;
    public int deltaTicks;
    public boolean visible;
    public int combo;
    public int lap;
    public boolean offRoad;
    public int stepCount;
    private int pathCount = 0;
    private int pathIndex = 0;
    private float[][] rangeBuffer = null;

    /**
     * Per-sensor avoidance state. step reads only flag bits 1 and 8 through hasFlag.
     */
    public static final class AvoidState {
        public float distance;
        public int flags;
        public float width;
        public float[] samples;
        public int lane;
        public float offset;
        public int target;
        public float speed;
        public int timer;
        public float[] start = new float[2];
        public float[] end = new float[2];

        public final boolean hasFlag(int flag) {
            return Bits.has(flags, flag);
        }
    }

    /**
     * Advances the unit by one tick. It returns false only when the queued commands fail. Every
     * other path returns true.
     */
    public final boolean step() {
        lastEvent = -1;
        // The effect countdown runs only while effectType is not -1. effectDelay is checked before
        // it is decremented, so a delay of 0 starts counting effectElapsed on the first tick. The
        // effect ends once effectElapsed reaches bumpCount.
        if (effectType != -1 && effectDelay-- <= 0 && ++effectElapsed >= bumpCount) {
            effectType = -1;
        }
        boolean result;
        if (!hasGame()) {
            if (action != 8) {
                Entry entry = getEntry();
                // Recover the first stat while it is below its maximum
                if (this.carType == 0) {
                    if (entry.getStat(0) < entry.getStatMax()) {
                        // Type 0 gains 5 per tick, so it gets one point every 20 ticks. Type 1
                        // gains 3 per tick, so it takes 34 ticks. At full stat the gauge resets to
                        // 0, so no progress carries over.
                        if ((recoverGauge += 5) >= 100) {
                            entry.stats[0]++;
                            recoverGauge = 0;
                        }
                    } else {
                        recoverGauge = 0;
                    }
                } else if (this.carType == 1) {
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
                        // Wrapping keeps the frame counter from overflowing into negatives.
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
                // 1.243225 is 1.115 squared, so the facing only changes at speeds of about 1.115
                // per tick or more.
                if (velX * velX + velY * velY >= 1.243225F
                        && (action != 5 || targetUnit == null || targetUnit.terrain.outline == null)) {
                    // Skews the velocity at a 2:1 ratio and then picks the dominant axis. For
                    // example velocity (1, 0) becomes (1, -0.5), which gives direction 1. A tie
                    // keeps the old direction.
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
                    // This type uses the eight-step direction scale, so the four values become 0,
                    // 2, 4 and 6.
                    if (this.carType == 1) {
                        direction *= 2;
                    }
                }
                Tile previousTile = getTile();
                float prevX = posX;
                float prevY = posY;
                posX += velX;
                posY += velY;
                speed = velX * velX + velY * velY;
                Tile currentTile = getTile();
                if (this.carType == 3 && !hasEffect(4) && !hasEffect(1) && world.isEventOn()) {
                    if (currentTile.getType() != 3) {
                        currentTile = null;
                    }
                    // A unit that was on a type 3 tile last tick is tested against that tile, even
                    // after it has moved off.
                    if (previousTile.getType() == 3) {
                        currentTile = previousTile;
                    }
                    if (currentTile != null) {
                        Tile entrance = currentTile.getBuilding().getEntranceTile();
                        int[] pos = entrance.getPosition();
                        // The building is handled only once the move reaches or crosses the
                        // entrance, that is, when the cross product is zero or below.
                        if (Geometry.cross(prevX, prevY, pos[0], pos[1], posX, pos[0], posY, pos[1]) <= 0.0F) {
                            int capacity = 0;
                            int usage = 0;
                            for (int i = 0; i < world.entries.length; i++) {
                                Entry other = world.entries[i];
                                if (other.hasFlag(64)) {
                                    capacity += other.getCapacity();
                                    usage += other.usage;
                                }
                            }
                            int percent = usage * 100 / capacity;
                            // Worked tiers: 0% gives tier 1 and threshold 4. 30% gives tier 5 and
                            // threshold 8. 80% gives tier 7, plus 1 for being above 75, so
                            // threshold 11.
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
                            // At or above the threshold level the chance stays at 5. Below it, the
                            // chance comes from linearInt between 100 and 20, using threshold - 1
                            // and the level.
                            if (level < threshold) {
                                threshold--;
                                chance = Interpolator.linearInt(100, 20, threshold, level, 0);
                            }
                            // A success sets flag bit 4 and moves the unit straight to the exit. A
                            // failure sets bit 1. Both bits are tested through hasEffect at the
                            // start of this branch.
                            if (Rng.nextInt(100) < chance) {
                                effectFlags |= 4;
                                clearRoute();
                                int[] exit = entrance.getExitPosition();
                                moveTo(exit[0], exit[1]);
                                commitMove();
                            } else {
                                effectFlags |= 1;
                            }
                        }
                    }
                }
                // Velocity counts for one tick only. It is cleared after the move, so the next
                // tick must set it again.
                velX = 0.0F;
                velY = 0.0F;
                Tile movedTile = getTile();
                // The target is dropped when the unit leaves the building it was in, or crosses
                // into the gate from outside.
                if (targetUnit != null && targetUnit == previousTile.getBuilding()
                        && (targetUnit != movedTile.getBuilding()
                        || !world.gate.contains(prevX, prevY) && world.gate.contains(posX, posY))) {
                    targetUnit = null;
                }
                if (trail != null && trail.size() > 0) {
                    trailAge++;
                    trailCount++;
                    // The oldest trail point is dropped every 54 ticks. trailCount keeps counting.
                    if (trailAge >= 54) {
                        trailAge = 0;
                        trail.removeElementAt(0);
                    }
                }
                if (routeState == 1 && hasReached(actionTarget)) {
                    routeState = 2;
                    routeIndex = world.findRoute(actionTarget, routeSlot);
                    // A missing route leaves routeIndex at -1 and keeps the current route.
                    if (routeIndex != -1) {
                        routeIndex++;
                        clearRoute();
                    }
                }
                // Count the pending amount up in steps of a fifth
                if (countTicks > 0) {
                    countTicks++;
                    Entry.markDirty();
                    // Once countTicks reaches 21 it is set back to 20, so one chunk moves every
                    // tick. For example 23 moves in chunks of 4, 3, 3, 2, 2, 1 and so on. Below 5
                    // it moves one unit at a time, keeping the sign. After pendingAmount hits 0,
                    // countTicks climbs to 40 and then stops the count.
                    if (countTicks >= 21 && pendingAmount != 0) {
                        int amount = pendingAmount / 5;
                        if (amount == 0) {
                            if (pendingAmount > 0) {
                                amount = MathUtil.min(1, pendingAmount);
                            }
                            if (pendingAmount < 0) {
                                amount = MathUtil.max(-1, pendingAmount);
                            }
                        }
                        pendingAmount -= amount;
                        countTicks = 20;
                        // Both totals are floored at 0. Reaching transferLimit drops whatever is
                        // still pending.
                        displayAmount = MathUtil.max(displayAmount + amount, 0);
                        transferred = MathUtil.max(amount + transferred, 0);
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
                // While boosting in any action other than 4, action 4 is forced after 60 ticks.
                if (!(action == 4)) {
                    blockTicks++;
                    if (blockTicks >= 60) {
                        setAction(4);
                    }
                }
                result = true;
            } else {
                if (!hasGame()) {
                    if (carType != 0 && carType != 3) {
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
                    // bonus2 has changed this tick.
                    drsTicks = bonus2;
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
                            // bonus2 cycles through 0 to 3, advancing once every getSpeedTier
                            // ticks while the unit walks without commands.
                            if (stepCounter >= getSpeedTier()) {
                                bonus2 = (bonus2 + 1) % 4;
                                stepCounter = 0;
                            }
                        }
                    } else {
                        animFrame = 0;
                        bonus2 = 0;
                        stepCounter = 0;
                    }
                }

                if (carType != 0 && carType != 3) {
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
                    } else if (hasGame()) {
                        if (world.enemy.kind == 2) {
                            elapsedTicks++;
                        }

                        if (offRoad) {
                            idleTicks = 0;
                        }

                        // Each full 1000 idle ticks is one hit, and armor absorbs hits first. Any
                        // remaining hits cost 2 ammo each. For example idleTicks 2500 with armor 1
                        // gives 2 hits: armor drops to 0, ammo drops by 2, and 500 ticks carry
                        // over.
                        if (idleTicks >= 1000) {
                            int count = idleTicks / 1000;
                            idleTicks %= 1000;
                            int armorDamage = MathUtil.min(count, armor);
                            int hpDamage = count - armorDamage;

                            armor = MathUtil.max(armor - armorDamage, 0);
                            // This runs only while ammo is left. Running out here ends mode 4 at
                            // once.
                            if (armor <= 0 && ammo > 0) {
                                mode = 4;
                                ammo = MathUtil.max(ammo - hpDamage * 2, 0);
                                cooldown = 100;
                                deaths++;
                                if (ammo <= 0) {
                                    mode = 0;
                                }
                            }
                        }

                        if (mode == 4) {
                            if (armor > 0) {
                                mode = 0;
                            }
                        } else if (mode == 3) {
                            bonus = 1;
                        } else if (mode == 1) {
                            bonus = 1;
                        } else if (mode == 2) {
                            // Both terms are floored at 1 so the division cannot blow up. For
                            // example ammo 20, remaining 100 and elapsed 50 give 20 / 2 = 10, the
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
                            bonus = MathUtil.clamp((int) (ammo / (remaining / raceDuration)), 1, 10);
                        }

                        if (mode == 0 && ammo > 0) {
                            cooldown = MathUtil.max(cooldown - 1, 0);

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
                                    // Reuses the shared scratch array, so the window must be read
                                    // before step runs again.
                                    int[] ranges = cellPosB;
                                    ranges[1] = 0;
                                    ranges[0] = 0;

                                    // Pick the rank window in which the unit tries to push forward
                                    if (!canUseSpecial()) {
                                        TrackLayout layout = world.track;
                                        float covered = this.distance;
                                        float totalLength = layout.loopLength - layout.routeOffset;
                                        int laneCount = world.enemy.lanes.length;
                                        int style = cell.speedStyle;
                                        int maxIdx = laneCount - 1;

                                        // A window of laneCount lies past the last index, so combo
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
                                                // Style 2 narrows the window over the first half of
                                                // the loop, then follows the same path as style 1
                                                // over the second half.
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

                                    // Mode 3 needs combo past the window and no cooldown. Mode 1
                                    // needs combo inside the window, a cooldown of 50 or less, and
                                    // a faster unit nearby.
                                    if (ranges[1] < combo && cooldown <= 0) {
                                        mode = 3;
                                    } else if (ranges[0] <= combo && combo <= ranges[1] && cooldown <= 50) {
                                        float closestDist = Float.MAX_VALUE;
                                        Unit nearest = null;

                                        // Stops at the first other unit that is within 30 ahead or
                                        // behind (dx from offsets), within 30 sideways, and faster
                                        // than this one. offsets is indexed in step with
                                        // world.units. A one-lane nudge is set only when that unit
                                        // is also within 20 (distSq under 400) and more than 5 to
                                        // either side.
                                        for (int i = 0; i < offsets.length; i++) {
                                            Unit other = (Unit) world.units.elementAt(i);
                                            if (other != this) {
                                                float dx = offsets[i];
                                                float dy = other.lateralOffset - lateralOffset;
                                                float distSq = dx * dx + dy * dy;
                                                boolean isClose = -30.0F <= dx && dx < 30.0F
                                                    && Math.abs(dy) < 30.0F && speed < other.speed
                                                    && distSq < closestDist;
                                                // When the unit is not close, the loop carries the
                                                // previous candidate forward. That candidate is
                                                // always null here, so the loop just moves on.
                                                if (!isClose) {
                                                    other = nearest;
                                                    distSq = closestDist;
                                                }

                                                if (other != null) {
                                                    if (deltaTicks == 0 && distSq < 400.0f) {
                                                        float diff = other.lateralOffset - lateralOffset;
                                                        if (diff < -5.0f) {
                                                            deltaTicks = -1;
                                                        } else if (diff > 5.0f) {
                                                            deltaTicks = 1;
                                                        }

                                                        if (deltaTicks != 0) {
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
                                        // Worked boost: gridSlot 250 gives 30 + 25 = 55, and
                                        // gridSlot 500 gives 50 + 40 = 90. The result never goes
                                        // above the remaining ammo.
                                        boostTicks = MathUtil.max(gridSlot / 10, 30) +
                                            MathUtil.min(gridSlot / 10, 40);
                                        boostTicks = MathUtil.min(boostTicks, ammo);
                                        cooldown = 100;
                                        deaths = 0;
                                    }
                                }
                            } else {
                                // With the special available, the whole ammo goes into one boost.
                                mode = 2;
                                boostTicks = ammo;
                                deaths = 0;
                            }
                        }

                        if (deltaTicks != 0) {
                            if (--blinkTimer <= 0) {
                                deltaTicks = 0;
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
                        // pathIndex counts the filled slots and stops at the buffer length.
                        // pathCount is the next slot to write.
                        if (pathIndex > rangeBuffer.length) {
                            pathIndex = rangeBuffer.length;
                        }
                        pathCount = ((pathCount + 1) % rangeBuffer.length);

                        int i = (int) heading;
                        if (pathIndex > 0) {
                            float sumX = 0.0f;
                            float sumY = 0.0f;

                            // The newest sample has weight 1 and each older one weighs (length -
                            // j) / length. The sum is then divided by the sample count, not by the
                            // sum of the weights. With four full slots the weights are 1, 0.75,
                            // 0.5 and 0.25, all divided by 4.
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

                            // If the angle cannot be computed, the truncated heading is used
                            // instead.
                            try {
                                i = (int) Geometry.angle(sumX, sumY);
                            } catch (Exception ignored) {}
                        }

                        while (i < 0) {
                            i += 360;
                        }

                        // Splits the angle into eight 45 degree sectors, rounding to the nearest
                        // one. For example 22 gives 44/45 = 0, 23 gives 45/45 = 1, and 350 gives
                        // 372/45 = 8, which wraps to 0.
                        int quantized = ((i % 360) + 22) / 45 % 8;
                        // A direction of -1 means no direction has been chosen yet. The first tick
                        // takes the heading sector and resets the repeat count.
                        if (direction == -1) {
                            direction = quantized;
                            hp = direction;
                            damageTaken = 0;
                        } else {
                            TrackLayout.Straight seg = findSegment(prevIndex(), posX, posY);
                            // The neighbours are two elements away in either direction and wrap
                            // around the element array.
                            TrackLayout.Straight prevSeg = (TrackLayout.Straight) world.track.elements[(seg.index - 2 + world.track.elements.length) % world.track.elements.length];
                            TrackLayout.Straight nextSeg = (TrackLayout.Straight) world.track.elements[(seg.index + 2) % world.track.elements.length];
                            int newDir = seg.angleIndex;
                            // An even angleIndex maps straight to a direction. An odd one takes
                            // the direction of the element two before or two after. The choice
                            // depends on which side of the tangent line the unit is on, measured
                            // through a point 10% along the inner edge. A reversed track swaps the
                            // sides.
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
                            // hp keeps the last chosen direction. damageTaken counts the
                            // consecutive ticks it stayed the same.
                            if (hp == newDir) {
                                damageTaken++;
                            } else {
                                hp = newDir;
                                damageTaken = 0;
                            }
                            direction = newDir;
                        }
                        // Keeps direction in the range 0 to 7.
                        direction = (direction + 8) % 8;
                    }
                } else if (!(pendingDx == 0 && pendingDy == 0)) {
                    // Uses the same 2:1 skew as the velocity facing, applied to the pending move
                    // instead.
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
                    if (speed > 0 && drsTicks != bonus2 && stepCounter == 0) {
                        // Only phases 0 and 2 leave marks, and each uses a different offset behind
                        // the unit.
                        boolean isLeft = bonus2 == 0;
                        boolean isRight = bonus2 == 2;
                        if (isLeft || isRight) {
                            float wx = posX;
                            float wz = posY;
                            float wOff = isLeft ? (11 + 2) : (0 + 3);

                            float sx = wx - MathUtil.DIRECTION_VECTORS[direction * 2][0] * wOff;
                            float sz = wz - wOff * MathUtil.DIRECTION_VECTORS[direction * 2][1];

                            float coefX = -velX / 4.0f;
                            float coefZ = -velY / 4.0f;
                            float coefY = 1.0f;
                            int cellEffectMode = -1;

                            Cell[] cells = world.track.getCellsAt(posX, posY);
                            if (cells != null) {
                                for (int i = 0; i < cells.length; i++) {
                                    Cell c = cells[i];
                                    Enemy info = c.getEnemy();
                                    if (info.mp != -1 && isInsideZone(c, posX, posY)) {
                                        cellEffectMode = info.mp;
                                        break;
                                    }
                                }
                            }

                            // Cell effect mode 3 zeroes all motion coefficients but still applies
                            // the effect.
                            if (cellEffectMode == 3) {
                                coefX = 0.0f;
                                coefZ = 0.0f;
                                coefY = 0.0f;
                            }

                            if (cellEffectMode != -1) {
                                world.applyEffect(sx, sz, coefX, coefZ, coefY, cellEffectMode);
                            }

                            // direction * 2 indexes DIRECTION_VECTORS, and the clockwise entry two
                            // further on wraps around its length.
                            float[] dir = MathUtil.DIRECTION_VECTORS[direction * 2];
                            float[] dirCw = MathUtil.DIRECTION_VECTORS[((direction * 2 + 2)
                                % MathUtil.DIRECTION_VECTORS.length)];
                            float wxBackLeft = posX;
                            float wzBackLeft = posY;
                            float backDepth = isLeft ? -2.0f : -6.0f;

                            float backPointX = wxBackLeft - MathUtil.DIRECTION_VECTORS[direction * 2][0] * backDepth;
                            float backPointZ = wzBackLeft - backDepth *
                                MathUtil.DIRECTION_VECTORS[direction * 2][1];

                            float offsetX = 3.0f;
                            float offsetZ = 16 + 0;

                            int lx = (int) (backPointX - dirCw[0] * offsetX + dir[0] * 0);
                            int lz = (int) (backPointZ - dirCw[1] * offsetX + dir[1] * 0);

                            int rx = (int) (backPointX + dirCw[0] * offsetX - dir[0] * offsetZ);
                            int rz = (int) (backPointZ + dirCw[1] * offsetX - dir[1] * offsetZ);

                            int leftIdx = findEntityAt(lx, lz);
                            if (leftIdx != -1) {
                                world.enemy.setPoint(leftIdx, lx, lz);
                            }

                            int rightIdx = findEntityAt(rx, rz);
                            if (rightIdx != -1) {
                                world.enemy.setPoint(rightIdx, rx, rz);
                            }
                        }
                    }

                    // Clears the tick's motion and pending move, so nothing carries into the next
                    // step.
                    velX = 0;
                    velY = 0;
                    pendingDx = 0;
                    pendingDy = 0;
                    if (!hasGame()) {
                        result = true;
                    } else {
                        checkpointX = posX;
                        checkpointY = posY;
                        result = true;
                    }
                }
            }
        }

        return result;
    }
}
