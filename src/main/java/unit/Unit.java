package unit;

import app.battle.Enemy;
import app.battle.Facility;
import app.battle.Horse;
import app.battle.Horse2;
import app.battle.Horse3;
import app.battle.RaceEvent;

import app.game.BaseScreen;

import app.state.GeometryUtils;
import app.state.MathUtil;
import unit.map.MapObject;
import app.map.SearchNode;
import app.map.Tile;
import java.util.Vector;

/**
 * Per-unit movement and race state; the world reference is static and shared by every instance, so
 * all units read one map and session.
 */
public final class Unit {
    private static MathUtil world;
    /**
     * Time thresholds indexed by the horse's distance; an index past the end uses the last entry,
     * 118.
     */
    private static final int[] checkpointIds = {14, 22, 26, 30, 34, 38, 42, 46, 50, 54, 58, 62, 66, 70, 74, 78, 82, 86, 90, 94, 98, 102, 106, 110, 114, 118};
    public float accel;
    public Horse2 target;
    public int boostTicks;
    public Horse3 cell;
    public float aimHeight;
    public int attackCount;
    public Vector sensors;
    public int action;
    public int bumpCount;
    public int stepCount;
    public Vector commandQueue;
    public int hitCount;
    public float distance;
    public int kind;
    public int lastRoll;
    public int ammo2;
    public int offsetY;
    public int boostLevel;
    public boolean acted;
    /**
     * -1 means commands are appended; any other value is the insert position, advanced after each
     * insert so consecutive inserts keep their order.
     */
    private int insertIndex;
    public MapObject course;
    public int courseLap;
    public int mode2;
    public float posX;
    public float posY;
    public int boost;
    public float velX;
    public double cosDir;
    public int hp;
    public int damageTaken;
    public int flags;
    public int deltaTicks;
    public boolean active;
    public int frameIndex;
    public int airTime;
    public int zone;

    // Returns the waypoints between two points, routing through an entry point when only one end is inside.
    private static int[][] findPath(int x1, int y1, int x2, int y2, boolean startFirst) {
        // A point off the map gives no tile, and the whole search returns null.
        Tile tile1 = world.map.tileAt((float) x1, (float) y1);
        Tile tile2 = world.map.tileAt((float) x2, (float) y2);
        if (tile1 != null && tile2 != null) {
            MapObject unit1 = tile1.getGroup();
            MapObject unit2 = tile2.getGroup();
            int parity;
            // Parity picks which of the first two corners is tried first; index (parity + k) % 2
            // alternates between them.
            if (startFirst) {
                parity = 0;
            } else {
                parity = 1;
            }

            boolean solid1 = world.map.isInside(x1, y1);
            boolean solid2 = world.map.isInside(x2, y2);
            // Both ends on the same side of the inside test: one corner is enough.
            if (solid1 == solid2) {
                int[][] path = world.routeCorners(x1, y1, x2, y2);
                for (int k = 0; k < path.length; k++) {
                    int px = path[(parity + k) % 2][0];
                    int py = path[(parity + k) % 2][1];
                    // A corner within 4 of either end is skipped. The side check applies only to
                    // the first try; on the second (k == 1) any side is accepted.
                    if (GeometryUtils.distance((float) px, (float) py, (float) x1, (float) y1) >= 4.0F
                            && GeometryUtils.distance((float) px, (float) py, (float) x2, (float) y2) >= 4.0F
                            && (k == 1 || world.map.isInside(px, py) == solid1)) {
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
                    // Copied so that setting mid to null or using it below never touches the
                    // group's own array.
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
                    // Each leg keeps the first corner at least 4 from both of its ends and on that
                    // end's side.
                    if (GeometryUtils.distance(px, py, fx1, fy1) >= 4.0F
                            && GeometryUtils.distance((float) px, (float) py, (float) mid[0], (float) mid[1]) >= 4.0F
                            && world.map.isInside(px, py) == solid1) {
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
                    if (GeometryUtils.distance(px, py, fx2, fy2) >= 4.0F
                            && GeometryUtils.distance((float) px, (float) py, (float) mid[0], (float) mid[1]) >= 4.0F
                            && world.map.isInside(px, py) == solid2) {
                        near2 = new int[]{px, py};
                        break;
                    }
                    m++;
                }

                // A leg with no corner whose end lies within 4 of the entry drops the entry, which
                // would otherwise repeat that end.
                if (near1 == null && mid != null && GeometryUtils.distance(mid[0], mid[1], fx1, fy1) <= 4.0F) {
                    mid = null;
                }

                if (near2 == null && mid != null && GeometryUtils.distance(mid[0], mid[1], fx2, fy2) <= 4.0F) {
                    mid = null;
                }

                if (near1 == null && near2 == null && mid == null) {
                    return null;
                } else {
                    // Points keep path order: start leg, entry, end leg; any of them may be
                    // absent.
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
                // Sides differ but the start has no usable group: the corner must be inside on the
                // first try and may lie anywhere on the second.
                int[][] path = world.routeCorners(x1, y1, x2, y2);

                for (int k = 0; k < path.length; k++) {
                    int px = path[(parity + k) % 2][0];
                    int py = path[(parity + k) % 2][1];
                    if (GeometryUtils.distance((float) px, (float) py, (float) x1, (float) y1) >= 4.0F
                            && GeometryUtils.distance((float) px, (float) py, (float) x2, (float) y2) >= 4.0F
                            && (k == 1 || world.map.isInside(px, py))) {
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
    private int[][] computeEffects(MapObject unit, Horse3 horse3, Horse horse) {
        Enemy enemy = unit.terrain;
        int stat = unit.getStat(1);
        // Stat points above 15 count double, up to 20 extra. Stat 20 gives 25; stat 40 gives 40 +
        // 20 = 60.
        int bonus = stat + MathUtil.clamp(stat - 15, 0, 20);
        int extra = 0;
        if (horse != null) {
            extra = horse.getStat(4);
        }

        Vector effects = new Vector<>();

        for (int n = 0; n < enemy.weights.length; n++) {
            int statId = enemy.weights[n][0];
            int delta = enemy.weights[n][1];
            int[] row = Horse3.statTable[statId];
            int current = horse3.maxStats[statId];
            int max = horse3.getMaxStat(statId);
            // Factor is in hundredths of a point, with its sign taken from delta. A delta of 0
            // counts as negative.
            int factor;
            if (delta > 0) {
                factor = 100;
            } else {
                factor = -100;
            }

            int scale = 100;
            int cost;
            // For type-1 stats the cost base depends on delta: 1 gives 100, 2 gives 150, 3 gives
            // 300. With bonus 25 and delta 3, cost is 375.
            if (Horse3.statTable[statId][1] == 1) {
                if (delta == 2) {
                    scale = 150;
                }

                if (delta == 3) {
                    scale += 200;
                }

                cost = scale + bonus * 3;
            } else {
                // For other stats, for example delta -2 with bonus 25: 50 + 50 + 100 = 200.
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
                        // A present horse adds 50 to the cost. Any magnitude past 1000 counts
                        // half, so 1400 becomes 1200.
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
                        // Once the current value passes half the limit, the gain goes through
                        // Tween.interpolate between factor and min(150, factor) over limit / 2.
                        if (current > limit / 2) {
                            factor = kairo.android.util.Tween.interpolate(factor, MathUtil.min(150, factor), limit / 2, current - limit / 2, 0);
                        }

                        MathUtil.min(limit, row[5]);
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

                        MathUtil.min(limit, row[5]);
                    }
                    break;
                case 10:
                    factor *= 2;
                    if (factor < 0) {
                        // This halves only the part of the cost above 100, so cost 200 gives a
                        // multiplier of 150.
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

                        MathUtil.min(limit, row[5]);
                    }
                    break;
                case 15:
                    factor = factor * 25 / 100;
            }

            // The hundredths are kept as a chance to round away from zero.
            int rem = factor % 100;
            int whole = factor / 100;
            // For example, 250 gives 2 or, half the time, 3; -250 gives -2 or -3. Below 100 in
            // magnitude, whole is 0 and stays 0.
            if (GeometryUtils.random(100) < Math.abs(rem)) {
                if (whole > 0) {
                    whole++;
                } else if (whole < 0) {
                    whole--;
                }
            }

            int step;
            if (whole < 0) {
                // A loss never exceeds the current value, so the stat cannot go below zero.
                step = MathUtil.max(whole, -current);
            } else {
                step = whole;
            }

            if (step > 0) {
                // A gain is capped so that current plus step stays within row[5].
                step = MathUtil.min(step, row[5] - current);
            }

            if (step != 0) {
                effects.addElement(new int[]{statId, step});
            }

            // A positive gain on a type-1 stat that the cap reduced to zero shows event 172 once.
            // Display errors are ignored so the effects are still returned.
            if (step == 0 && whole > 0 && Horse3.statTable[statId][1] == 1 && !world.hasShown(172)) {
                try {
                    world.showEventText(172, cell.name + "\t" + Horse3.nameJpLong[statId]);
                } catch (Exception ignored) {
                }
            }
        }

        // An object with weights that changed nothing still applies stat 10 by random(3) + 1.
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
     * hasGame). aimHeight 0 means no aim height is set.
     */
    private boolean canUseSpecial() {
        return distance >= 0.0F && world.session.goal != null && (aimHeight == 0.0F || 500.0F < Math.abs(aimHeight - distance)) && hitCount + 1 >= target.getTableValue(4) && prevIndex() == world.session.index && distance >= world.session.length - world.session.margin;
    }

    private static boolean hasGame() {
        return world.session != null;
    }

    // Picks a flagged map object to walk to, weighted by distance, or wanders when none is found.
    private boolean chooseAction() {
        int bestCode = 0;
        Vector targets = new Vector();

        for (int i = 0; i < world.types.length; i++) {
            Enemy type = world.types[i];
            // Collects every placement of each type carrying flag 4194304.
            if (type != null && type.hasFlag(4194304)) {
                for (int j = 0; j < world.map.placements[type.id].size(); j++) {
                    targets.addElement(world.map.placements[type.id].elementAt(j));
                }
            }
        }

        Tile chosen;
        if (targets.size() > 0) {
            int[] pos = world.map.toGrid(posX, posY);
            SearchNode[][] nodes = world.map.search(pos[0], pos[1]);
            MathUtil world = Unit.world;
            MathUtil world1 = Unit.world;
            // Each scored row holds the tile at [1] and an Integer distance at [2].
            Object[][] scored = MathUtil.rankByDistance(MathUtil.toArray(targets), nodes);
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
                // Inverts distances so the nearest gets the most weight: distances 2, 5, 10 become
                // 9, 6, 1. The farthest always gets 1.
                weights[i] = maxVal - weights[i] + 1;
            }

            for (int i = 0; i < weights.length; i++) {
                Tile tile = (Tile) scored[i][1];
                if (tile.hasFlags(524288) || tile.hasFlags(1048576)) {
                    // These tiles get a percent multiplier from Tween.interpolate(300, 100) over
                    // distance - 3 against 8.
                    weights[i] = kairo.android.util.Tween.interpolate(300, 100, 8, rowsLeft[i] - 3, 0) * weights[i] / 100;
                }

                // Targets farther than 15 have their weight halved, never below 1.
                if (rowsLeft[i] > 15) {
                    weights[i] = MathUtil.max(weights[i] / 2, 1);
                }
            }

            // A pick of -1 falls through to wandering.
            int pick = GeometryUtils.weightedIndex(weights);
            if (pick != -1) {
                chosen = (Tile) scored[pick][1];
            } else {
                chosen = null;
            }
        } else {
            chosen = null;
        }

        if (chosen == null) {
            Tile tile1 = getCurrentTile();
            if (tile1.getUnitTypeId() == 70) {
                MapObject unit = tile1.getGroup();
                Tile tileA = unit.footprint[0][0];
                Tile tileB = unit.footprint[0][1];
                int[] posA = tileA.getAdjacentPosition(1);
                int ax = posA[0];
                int ay = posA[1];
                int[] posB = tileB.getAdjacentPosition(2);
                int bx = posB[0];
                int by = posB[1];
                int[] gridA = MathUtil.pixelToGrid(ax, ay);
                int gax = gridA[0];
                int gay = gridA[1];
                int[] gridB = MathUtil.pixelToGrid(bx, by);
                int gbx = gridB[0];
                int gby = gridB[1];
                // A random point inside the grid rectangle spanned by the two footprint tiles'
                // adjacent positions.
                int[] target2 = MathUtil.gridToPixel(gax + GeometryUtils.random(gbx - gax), GeometryUtils.random(gby - gay) + gay);
                queueMove(target2[0], target2[1], 0, false);
            } else if (GeometryUtils.random(2) != 0) {
                // Otherwise a coin flip chooses between boost code 0 and 3.
                bestCode = 3;
            }

            queueBoost(bestCode);
            queueSkip();
            queueSteer(5);
        } else {
            MapObject unit = chosen.getGroup();
            Enemy enemy = unit.terrain;
            Tile first = unit.footprint[0][0];
            Tile last = unit.footprint[enemy.rows - 1][enemy.columns - 1];
            // The aim rectangle runs from the first footprint tile at (+30, +6) to the last at
            // (+30, +15), since 30 - 11 - 4 = 15.
            int[] startGrid = MathUtil.pixelToGrid(first.pixelX + 30, first.pixelY + 6);
            int sx = startGrid[0];
            int sy = startGrid[1];
            int[] endGrid = MathUtil.pixelToGrid(last.pixelX + 30, last.pixelY + 30 - 11 - 4);
            int ex = endGrid[0];
            int ey = endGrid[1];
            int[] aimPos = MathUtil.gridToPixel(sx + GeometryUtils.random(ex - sx), sy + GeometryUtils.random(ey - sy));
            int rows = unit.getRows();
            boolean flagA;
            // Rows 7 or 3 set flagA; rows 7 or 5 set flagB.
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

            // A clear last tile holding unit 65 can add the same flags from its variant, but never
            // clear them.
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
            // Type 64 ignores flagB.
            if (enemy.id == 64) {
                flagC = 0;
            } else {
                flagC = flagB;
            }

            // When both flags are set, a coin flip decides flagA.
            if (flagA && flagC != 0) {
                flagA = GeometryUtils.random(2) == 0;
            }

            float[] fs = world.map.findStandPoint(aimPos[0], aimPos[1], flagA);
            buildCommand((int) fs[0], (int) fs[1]);
            queueBoost(!flagA ? 3 : bestCode);
            queueSkip();
            queueSteer(5);
        }

        return true;
    }

    private static float angleDegrees(float f1, float f2) {
        // A zero from computeSpeed makes this float division give Infinity or NaN.
        return 57.0F * f1 / computeSpeed(f2, f1);
    }

    private int levelUp(int time, boolean inRace) {
        Horse horse = getCell();
        int base = checkpointIds[MathUtil.min(horse.distance, checkpointIds.length - 1)];
        // The speed-to-track percent raises the threshold. For example, base 26 at 95% gives 32. A
        // track of 0 throws ArithmeticException.
        int ratio = horse.speed * 100 / horse.track;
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
            // Each 10% of base past base adds one rank; base 32 gives a step of 3, so time 50
            // gives 6. The max of 1 keeps bases under 10 from dividing by zero.
            rank = (time - base) / MathUtil.max(base * 10 / 100, 1);
        }

        // Ranks past 15 count half: 21 becomes 18.
        if (rank > 15) {
            rank -= 15;
            rank = rank / 2 + 15;
        }

        // Each further band of 5 above the cap only counts half.
        int cap = 20;

        // For example, 40 becomes 30 at cap 20, then 27 at cap 25, and stops at cap 30.
        for (; rank > cap; cap += 5) {
            rank = cap + (rank - cap) / 2;
        }

        if (rank < 0) {
            rank = 0;
        }

        // In a race the rank is raised by half and then by random(3) + 1.
        if (inRace) {
            rank = rank * 150 / 100 + (GeometryUtils.random(3) + 1);
        }

        // At least 1 is always applied, while the returned rank may be 0.
        int gained = MathUtil.max(rank, 1);
        Horse horse1 = getCell();
        if (gained <= 1) {
            horse1.bonusStat = MathUtil.min(horse1.bonusStat + 1, 0);
            if (horse1.bonusStat > 30 && !world.hasShown(234)) {
                world.record.values[8] = horse1.id;

                try {
                    world.showEvent(234);
                } catch (Exception ignored) {
                }
            }
        } else if (!inRace) {
            // A gain above 1 outside a race resets bonusStat.
            horse1.bonusStat = 0;
        }

        // Speed and track before the gain are kept in offsetY and boostLevel.
        lastRoll = gained;
        ammo2 = 1;
        offsetY = horse1.speed;
        boostLevel = horse1.track;
        horse1.speed = MathUtil.max(gained + horse1.speed, 0);
        int rate = horse1.speed * 100 / horse1.track;

        for (int i = 0; i < horse1.scenarios.length; i++) {
            RaceEvent event = horse1.scenarios[i];
            if (event.rate == 0 && event.surface <= rate) {
                // Marked before anything is shown, so each scenario fires at most once. Errors
                // from the display are swallowed so that the remaining rewards still run.
                event.rate = 1;

                try {
                    world.showScript(event.rules, true, horse1.name, null, 0);
                } catch (Exception ignored) {
                }

                if (event.course > 0) {
                    try {
                        world.showReward(219, horse1.name + "\t" + BaseScreen.formatYen(event.course), new int[]{event.course});
                    } catch (Exception ignored) {
                    }
                }

                if (event.ageGroup > 0) {
                    try {
                        world.showReward(220, horse1.name + "\t" + event.ageGroup, new int[]{event.ageGroup});
                    } catch (Exception ignored) {
                    }
                }

                for (int k = 0; k < event.gateSteps.length; k++) {
                    Facility fac = world.facilities[event.gateSteps[k][0]];
                    int blocked = 0;
                    // A kind-5 facility is blocked once unlocked[6] is set for it; other kinds are
                    // blocked when leveled with a nonzero phase. A blocked step shows reward 220
                    // with 30 instead.
                    if (fac.kind == 5) {
                        if (world.progress.unlocked[6][fac.id] == 1) {
                            blocked = 1;
                        }
                    } else if (fac.getLevelWithBonus() > 0 && fac.phase != 0) {
                        blocked = 1;
                    }

                    if (blocked != 0) {
                        try {
                            world.showReward(220, horse1.name + "\t30", new int[]{30});
                        } catch (Exception ignored) {
                        }
                    } else {
                        if (fac.kind == 5) {
                            world.progress.unlocked[6][event.id] = 1;
                        }

                        try {
                            world.showReward(221, horse1.name + "\t" + fac.title, new int[]{fac.id, event.gateSteps[k][1]});
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        return rank;
    }

    private void queueOrder(int type, int x, int y) {
        // Command layout is {0, type, x, y}.
        queueCommand(new int[]{0, type, x, y});
    }

    private void showMove(MapObject course, int courseLap, int offset) {
        Enemy enemy = course.terrain;
        setAction(0);
        // From inside, the unit first moves to the course bounds if it is more than 4 away.
        if (world.map.isInsideAt(posX, posY)) {
            int[] pos = course.getBounds(courseLap);
            if (GeometryUtils.distance(posX, posY, pos[0], pos[1]) > 4.0F) {
                queueWait(pos[0], pos[1], 0);
            }

            int[] pos1 = course.getRegion(courseLap, offset);
            int id = enemy.id;
            // Types 63 and 62 use regions 11 and 15 instead of offset. A third value of -1 means
            // no boost; type 62 always doubles it, and the others double it only in mode2 1.
            if (enemy.id == 63) {
                int[] pos2 = course.getRegion(courseLap, 11);
                queueAction(pos2[0], pos2[1]);
                if (pos2[2] != -1) {
                    if (mode2 == 1) {
                        queueBoost(pos2[2] * 2);
                    } else {
                        queueBoost(pos2[2]);
                    }
                }
            } else if (enemy.id == 62) {
                int[] pos2 = course.getRegion(courseLap, 15);
                queueAction(pos2[0], pos2[1]);
                if (pos2[2] != -1) {
                    queueBoost(pos2[2] * 2);
                }
            } else {
                queueAction(pos1[0], pos1[1]);
                if (pos1[2] != -1) {
                    if (mode2 == 1) {
                        queueBoost(pos1[2] * 2);
                    } else {
                        queueBoost(pos1[2]);
                    }
                }
            }
        } else {
            int[] pos = course.getRegion(courseLap, offset);
            queueAction(pos[0], pos[1]);
            if (pos[2] != -1) {
                if (mode2 == 1) {
                    queueBoost(pos[2] * 2);
                } else {
                    queueBoost(pos[2]);
                }
            }
        }

        if (course.terrain.id == 88) {
            // Type 88 adds a zigzag. Region (100, 50) gives (120, 40), (108, 34), then (96, 40).
            int[] pos = course.getRegion(courseLap, offset);
            int px = pos[0] + 20;
            int py = pos[1] - 10;
            queueTimed(px, py, 1.0F);
            int qx = px - 12;
            int qy = py - 6;
            queueTimed(qx, qy, 1.0F);
            queueStep(qx - 12, qy + 6);
            queueBoost(3);
        }

        // Offsets 9, 0 and 1 brake with 6; all others brake with 5.
        if (offset != 9 && offset != 0 && offset != 1) {
            queueBrake(5);
        } else {
            queueBrake(6);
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

    private boolean tryTrigger(MapObject unit) {
        int code = 17;
        acted = false;
        // Chance falls with difficulty: difficulty 5 gives 24 - 12 = 12; difficulty 10 or more
        // gives 0.
        int chance = MathUtil.max(24 - world.getDifficulty() * 10 * 24 / 100, 0);
        if (GeometryUtils.random(100) < chance) {
            Enemy enemy;
            if (unit == null) {
                enemy = null;
            } else {
                enemy = unit.terrain;
            }

            if (enemy == null) {
                // With no object, a coin flip chooses between codes 17 and 18.
                if (GeometryUtils.random(2) != 0) {
                    code = 18;
                }
            } else {
                switch (enemy.id) {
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
                    // Listed and unlisted ids alike get code 0. setTarget is still called with it.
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
                        // Type 88 keeps code 17 on the other half of the flip.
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

        // True only when the chance roll passed and a target was set.
        return acted;
    }
}
