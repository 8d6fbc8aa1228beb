package unit;

import java.util.Vector;

import kairo.android.geom.vector.Vec;
import kairo.android.math.FMath;
import kairo.android.util.Bits;

import app.battle.Enemy;
import app.battle.Horse3;
import model.Status;
import app.battle.Training;
import app.state.GeometryUtils;
import app.state.MathUtil;
import unit.map.Placement;
import app.map.Tile;
import app.track.Cell;
import app.track.TrackLayout;

public final class Unit {

    private static MathUtil world;
    private static float[] progressResult = new float[2];
    public float startX;
    public float startY;
    public float goalX;
    public float goalY;
    public int category;
    public Status status;
    public int ammo;
    public int gridSlot;
    public int rank;
    public int lapCount;
    public int mode;
    public int ownerId;
    public int loadCount;
    public boolean active;
    public int[] slotValues;
    public int targetId;
    public float speed;
    public float grip;
    public Horse3 cell;
    public float turnAngle;
    public float brakeHeat;
    public float checkpointY;
    public int[] baseSpeeds;
    public int[][] sectorGrid;
    public Vector pendingCmds;
    public Vector activeCmds;
    public Vector doneCmds;
    public int armor;
    public int bonus2;
    public Vector events;
    public int action;
    public int emoteTicks;
    public int emoteDuration;
    public int emoteId;
    public int emoteFrame;
    public int subEmoteTicks;
    public int subEmoteDuration;
    public int subEmoteId;
    public Vector pathNodes;
    public int frameCount;
    public int drawX;
    public int checkpointIdx;
    public int labelX;
    public int dirtLevel;
    public int uniqueId;
    public int crowdTicks;
    public int alertTicks;
    private int lastEvent;
    private int pathIndex;
    public int stepCount;
    public Placement course;
    public int courseLap;
    public int checkpoint;
    public int aggression;
    public int nextStop;
    public Placement nextPlacement;
    public Placement actionTarget;
    public int attackTicks;
    public int accel2;
    public int brakeRate;
    public int cachedD;
    public int cachedE;
    public int cachedF;
    public int carType;
    private int routeTimer;
    private int idleTicks2;
    public int mode2;
    public float posX;
    public float posY;
    public int boost;
    public float height;
    public double distance;
    public int direction;
    public int hp;
    public int damageTaken;
    public int animFrame;
    public int flags;
    public int deltaTicks;
    public int waitIndex;
    public int tileX;
    public int tileY;
    public int homeX;
    public int homeY;
    private int historyIndex = 0;
    private int historyCount = 0;
    private float[][] historyBuffer = null;
    public int[][] commandData;

    /** 進行方向の直線と区間の線分との交点から、残り距離とその割合を求める */
    private static float[] measureProgress(int segment, float x, float y) {
        TrackLayout.Straight straight = findSegment(segment, x, y);
        // result and progressResult are the same shared static array. A caller must copy both
        // values before the next call, because any call overwrites them.
        float[] result = Unit.progressResult;
        Unit.progressResult[1] = 0.0F;
        result[0] = 0.0F;
        // The ray runs from (x, y) along the straight's direction and is cut against the segment
        // line[0]..line[1]. With no hit, both values stay 0. Example: length 200 and 50 units
        // projected to the hit give 150 remaining, which is 75%.
        Vec hit = FMath.intersect(x, y, x + straight.direction.x, y + straight.direction.y,
                straight.line[0].x, straight.line[0].y, straight.line[1].x, straight.line[1].y);
        if (hit != null) {
            Unit.progressResult[0] = straight.length
                    - FMath.projectLength(straight.direction.x, straight.direction.y, hit.x - x, hit.y - y);
            Unit.progressResult[1] = Unit.progressResult[0] * 100.0F / straight.length;
        }
        return Unit.progressResult;
    }

    private static float computeRatio(float f1, float f2) {
        float f3 = 57.0F / f1;
        // f1 = 57 gives f3 = 1 and a result of round(32 * f2); f1 = 114 and f2 = 1 give 64. When
        // 57 / f1 comes out as 0 or NaN (f1 infinite or NaN), the result is 100. f1 = 0 makes f3
        // infinite and yields 0.
        return f3 != 0.0F && !Float.isNaN(f3) ? FMath.round(32.0F * f2 / f3) : 100.0F;
    }

    public static void reset() {}

    private void setup(int mode2, int carType) {
        initDefaults();
        if (world.saveData != null) {
            uniqueId = world.saveData.values[13];
            // 他のユニットと重ならない通し番号になるまで進める
            int unique;
            do {
                // The new unit takes the current counter value. The counter is then moved on until
                // it holds a value no unit in world.units uses, wrapping to 0 at
                // Integer.MAX_VALUE. The loop only ends once such a value exists.
                world.saveData.values[13] = (world.saveData.values[13] + 1) % Integer.MAX_VALUE;
                unique = 1;
                for (int i = 0; i < world.units.size() && unique != 0; i++) {
                    if (((Unit) world.units.elementAt(i)).uniqueId == world.saveData.values[13]) {
                        unique = 0;
                    }
                }
            } while (unique == 0);
        }
        this.carType = carType;
        emoteId = -1;
        subEmoteId = -1;
        this.mode2 = mode2;
        lastEvent = -1;
        direction = 2;
        pathNodes = new Vector<>();
        pathIndex = -1;
        deltaTicks = 0;
        waitIndex = -1;
        turnAngle = 0.0F;
        stepCount = 0;
        nextStop = -1;
        nextPlacement = null;
        clearTargets();
        setAction(0);
        // slotValues, one per world entry, exists only for mode2 3.
        if (mode2 == 3) {
            slotValues = new int[world.entries.length];
        }
        initBuffers();
    }

    private void queueWalk(int destX, int destY, int option) {
        queueCommand(new int[]{1, destX, destY, option, -1});
    }

    private void removeActive(int[] command) {
        activeCmds.removeElement(command);
    }

    /** 施設の中心から一定以上離れた位置なら 1 を返す */
    private static int edgeFlagAt(float x, float y) {
        int result = 1;
        Placement placement = Unit.world.placements.findAt(x, y);
        if (placement != null && placement.terrain.level > 1) {
            if (placement.terrain.typeId == 64) {
                float dx = x - placement.anchor.pixelX;
                float dy = y - placement.anchor.pixelY;
                int[] offset = Unit.world.offsetFor(-placement.getSize() + 1, 0);
                int inner = MathUtil.distance(offset[0], offset[1]) + 30;
                int dist = MathUtil.distance((int) dx, (int) dy);
                // The threshold is inner plus half the gap up to 77, using integer division.
                // Example: inner = 40 gives 40 + 18 = 58, so only dist > 58 returns 1.
                if ((float) (inner + (88 - inner - 11) / 2) < dist) {
                    return result;
                }
            }
            // The result is 0 everywhere else: with no placement, level 1 or below, another
            // typeId, or a point within the threshold.
            result = 0;
        } else {
            result = 0;
        }
        return result;
    }

    private void queueWalk(int destX, int destY) {
        queueCommand(new int[]{1, destX, destY, 0, -1});
    }

    private void restartEmote(int emoteId, int emoteDuration) {
        requestEmote(emoteId, emoteDuration);
        // emoteFrame is reset even when the request was refused.
        emoteFrame = 0;
    }

    private void requestEmote(int emoteId, int emoteDuration) {
        if (subEmoteTicks >= subEmoteDuration) {
            subEmoteId = -1;
        }
        if (emoteTicks >= this.emoteDuration) {
            this.emoteId = -1;
        }
        // Expired emotes are cleared first, so a finished emote of higher rank cannot block the
        // new one. outranks decides whether the request replaces the current emote.
        if (MathUtil.outranks(emoteId, this.emoteId)) {
            this.emoteId = emoteId;
            this.emoteDuration = emoteDuration;
            emoteTicks = 0;
            emoteFrame = 0;
        }
    }

    private boolean hasFlag(int bit) {
        return Bits.isSet(flags, bit);
    }

    private static int findEventAt(int x, int y) {
        Cell[] cells = world.cellMap.cellsAt((float) x, (float) y);
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                Cell cell = cells[i];
                Enemy enemy = cell.getEnemy();
                // The first cell whose enemy has an event and that attach accepts wins. -1 means
                // no cells or no match.
                if (enemy.eventId != -1 && attach(cell, x, y)) {
                    return enemy.eventId;
                }
            }
            return -1;
        }
        return -1;
    }

    private void showIcon(int icon) {
        world.prepareIcon(icon, 2);
        int iconY = dirtLevel - 6;
        if (emoteId != -1) {
            // The icon is raised 10 pixels above an emote, or 3 while an alert is shown.
            iconY -= 10;
        } else if (alertTicks > 0) {
            iconY -= 3;
        }
        world.drawIcon(labelX, iconY, icon);
    }

    private int[] findCommandByType(int effectType) {
        for (int i = 0; i < activeCmds.size(); i++) {
            int[] command = (int[]) activeCmds.elementAt(i);
            // command[0] indexes world.trainings. The first active command whose training has an
            // effect of this type is returned.
            Training training = world.trainings[command[0]];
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

    private boolean activateCommand(int slot) {
        int entry = -1;
        for (int i = 0; i < pendingCmds.size(); i++) {
            int[] command = (int[]) pendingCmds.elementAt(i);
            Training training = world.trainings[command[0]];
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
            // The first pending command with a matching effect becomes a new 4-element active
            // entry {id, value, 0, 0} plus a done entry {id, 0}. The result is false when nothing
            // matches.
            int[] command = (int[]) pendingCmds.elementAt(entry);
            pendingCmds.removeElementAt(entry);
            activeCmds.addElement(new int[]{command[0], command[1], 0, 0});
            doneCmds.addElement(new int[]{command[0], 0});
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
        // -1 marks each cached value as unset.
        actionTarget = null;
        attackTicks = -1;
        accel2 = -1;
        brakeRate = -1;
        cachedD = -1;
        cachedE = -1;
        cachedF = -1;
        crowdTicks = -1;
    }

    public final boolean isActive() {
        // Only modes 0, 1 and 3 can be active; modes 2 and 4 never are.
        return active && (mode2 == 1 || mode2 == 0 || mode2 == 3);
    }

    /** 速度に応じた段階を 1..4 で返す */
    public final int getSpeedTier() {
        // 1 is the fastest tier. Example: speed 10 gives 3, and 17 or above gives 1.
        return speed < 7.0F ? 4 : speed < 12.0F ? 3 : speed < 17.0F ? 2 : 1;
    }

    public final void releaseTarget() {
        // Only mode2 1 with a set target releases. targetId is cleared even when the unit is not
        // found or not in action 9.
        if (mode2 != 1 || targetId == -1) {
            return;
        }
        Unit ride = world.findUnit(targetId);
        if (ride != null && ride.action == 9) {
            // The ridden unit is dropped at this unit's position with half its direction index.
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
        // historyBuffer is a ring: historyIndex is the next slot to write and historyCount stops
        // growing at the buffer length. Slot (historyIndex + length - k - 1) % length is the k-th
        // newest sample, so k = 0 is the one just written. historyBuffer starts null, so it must
        // be allocated with at least one row before this runs.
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
        if (mode2 == 1) {
            l1 = 100.0F;
        }
        if (f1 - posX < -l1 || l1 < f1 - posX) {
            f1 = posX;
        }
        if (f - posY < -l1 / 2.0F || l1 / 2.0F < f - posY) {
            f = posY;
        }
        ownerId = (int) posX;
        loadCount = (int) posY;
    }

    /** 位置と向きを直接設定する */
    public final void setPosition(float nx, float ny, int newDirIndex) {
        posX = nx;
        posY = ny;
        direction = newDirIndex;
        brakeHeat = posX;
        checkpointY = posY;
        hp = direction;
        damageTaken = 0;
        // The history is reset before recordPosition, so the new spot does not share the buffer
        // with the old trail.
        historyIndex = 0;
        historyCount = 0;
        recordPosition();
        advanceAlongPath();
    }

    public final void setAction(int nextAction) {
        animFrame = 0;
        deltaTicks = 0;
        // Entering action 5 on a course with an outline projects the position, relative to the
        // anchor, onto segment courseLap. This applies to large terrain only; other terrain gives
        // 0.
        if (nextAction == 5 && course != null && course.terrain.outline != null) {
            if (course.terrain.isLarge()) {
                aggression = course.terrain.projectOntoSegment(courseLap,
                        posX - course.anchor.pixelX,
                        posY - course.anchor.pixelY);
            } else {
                aggression = 0;
            }
        }
        if (nextAction == 5) {
            checkpoint = 0;
        } else if (nextAction == 6) {
            idleTicks2 = -40;
        }
        // action is set before releaseTarget, which only changes the ridden unit.
        action = nextAction;
        if (nextAction == 10) {
            releaseTarget();
        }
    }

    /** 描画コマンドを組み立てる */
    public final void buildRenderData(int scrollX, int scrollY) {
        int frames = 1;
        drawX = scrollX;
        checkpointIdx = scrollY;
        int destX = ownerId;
        int destY = loadCount + 0;
        int[] commandData0 = commandData[0];
        commandData0[1] = -1;
        // Row layout as used here: [0] kind, [2] y * 100 as a depth value, [3] sprite set, [4]
        // frame, [5] and [6] screen position, [7] flag bits. Extra rows offset [2] by a few units
        // from the same base. With y = 30, the shadow row's 3000 - 95 = 2905 still stays above row
        // 29's 2900.
        commandData0[5] = destX + scrollX;
        commandData0[6] = destY + scrollY - boost - (int) getElevation();
        commandData0[0] = 1;
        commandData0[2] = destY * 100;
        commandData0[3] = 2;
        commandData0[4] = direction;
        commandData0[8] = -1;
        commandData0[7] = 0;
        if (mode2 == 1) {
            if (carType != -1 && mode2 == 1) {
                world.rivalList.elementAt(carType % 1000);
            }
            if (action == 4) {
                frameCount = 0;
                return;
            }
            if (action != 7 && action != 6) {
                int rowY = -1;
                int[] rowX = getGridPosition();
                if (rowX != null) {
                    rowY = rowX[0];
                }
                commandData0[0] = 11;
                if (rowY == 0) {
                    commandData0[3] = 3;
                    commandData0[4] = world.spriteIndex(commandData0[3], animFrame, direction);
                } else if (rowY == 25 && rowX[2] != -1) {
                    commandData0[3] = 10;
                    commandData0[4] = rowX[2];
                } else if (action == 5 && course != null) {
                    Enemy podium = course.terrain;
                    if (podium.typeId == 53 && speed > 0.0F) {
                        commandData0[3] = 4;
                        commandData0[4] = world.spriteIndex(commandData0[3], animFrame, direction);
                    } else if (podium.typeId == 84 && speed > 0.0F) {
                        commandData0[3] = 3;
                        commandData0[4] = world.spriteIndex(commandData0[3], animFrame, direction);
                    } else if (podium.typeId == 55) {
                        commandData0[3] = 8;
                        commandData0[4] = world.spriteIndex(commandData0[3], animFrame, direction);
                    } else if (podium.typeId == 63) {
                        commandData0[3] = 7;
                        commandData0[4] = world.spriteIndex(commandData0[3], 1, direction);
                    } else if (podium.typeId == 62) {
                        // 400 フレーム周期でコマを切り替える
                        commandData0[3] = 6;
                        commandData0[4] = 5;
                        // tickSeq is negative while animFrame < 40, and Java's % keeps the sign,
                        // so the first branch (<= 15) holds and frame 7 is shown. Remainders from
                        // 301 to 399 match no branch and keep frame 5.
                        int tickSeq = animFrame - 40;
                        int tickN = 400;
                        if (tickSeq % tickN <= 15) {
                            commandData0[4] = 7;
                        } else if (tickSeq % tickN <= 25) {
                            commandData0[4] = 8;
                        } else if (tickSeq % tickN <= 35) {
                            commandData0[4] = 9;
                        } else if (tickSeq % tickN <= 45) {
                            commandData0[4] = 8;
                        } else if (tickSeq % tickN <= 55) {
                            commandData0[4] = 9;
                        } else if (tickSeq % tickN <= 65) {
                            commandData0[4] = 8;
                        } else if (tickSeq % tickN <= 75) {
                            commandData0[4] = 9;
                        } else if (tickSeq % tickN <= 85) {
                            commandData0[4] = 8;
                        } else if (tickSeq % tickN <= 160) {
                            commandData0[4] = 5;
                        } else if (tickSeq % tickN <= 300) {
                            commandData0[4] = 6;
                        }
                    } else {
                        if (speed > 0.0F) { // 動いている
                            commandData0[3] = 4;
                            commandData0[4] = world.spriteIndex(commandData0[3], animFrame, direction);
                        } else { // 停止
                            commandData0[3] = 2;
                            commandData0[4] = world.spriteIndex(commandData0[3], 0, direction);
                        }
                    }
                } else {
                    if (speed == 0.0F) { // 停止
                        commandData0[3] = 2;
                        commandData0[4] = world.spriteIndex(commandData0[3], 0, direction);
                    } else { // 動いている
                        commandData0[3] = 4;
                        if (mode != 0) {
                            commandData0[3] = 5;
                        }
                        commandData0[4] = world.spriteIndex(commandData0[3], 0, direction) + bonus2;
                    }
                }
                // 施設の範囲内にいる場合は描き直す
                if (!hasGame() && commandData0[3] != 7 && commandData0[3] != 8) {
                    Tile practice = getScreenYOffset();
                    // Integer.MAX_VALUE means no box for this type. The box is given in pixels
                    // from the group anchor and is compared in grid cells after toGrid.
                    int poleMinX = Integer.MAX_VALUE;
                    int poleMinY = Integer.MAX_VALUE;
                    int poleMaxX = Integer.MAX_VALUE;
                    int poleMaxY = Integer.MAX_VALUE;
                    if (practice.getUnitTypeId() == 55) {
                        poleMinX = 80;
                        poleMinY = -19;
                        poleMaxX = 33;
                        poleMaxY = 15;
                    }
                    if (practice.getUnitTypeId() == 63) {
                        poleMinX = 27;
                        poleMinY = -22;
                        poleMaxX = 30;
                        poleMaxY = 9;
                    }
                    if (poleMinX != Integer.MAX_VALUE) {
                        Tile ub = practice.getGroup().anchor;
                        int[] ptCur = MathUtil.toGrid((int) posX, (int) posY);
                        int curX = ptCur[0];
                        int curY = ptCur[1];
                        int[] ptA = MathUtil.toGrid(poleMinX + ub.pixelX,
                                poleMinY + ub.pixelY);
                        int boxMinX = ptA[0];
                        int boxMinY = ptA[1];
                        int[] ptB = MathUtil.toGrid(poleMaxX + ub.pixelX,
                                poleMaxY + ub.pixelY);
                        int boxMaxX = ptB[0];
                        int boxMaxY = ptB[1];
                        if (boxMinX <= curX && curX <= boxMaxX && boxMinY <= curY
                                && curY <= boxMaxY) {
                            commandData0[3] = 8;
                            commandData0[4] = world.spriteIndex(commandData0[3], animFrame, direction);
                        }
                    }
                }

                if (commandData0[3] == 4 && mode != 0) {
                    commandData0[3] = 5;
                }
                if (hasGame() && activeCmds.size() > 0) {
                    if (findCommandByType(17) != null) {
                        commandData0[7] = commandData0[7] | 0x08;
                    }
                    // Effects 17 and 16 set bits 0x08 and 0x10. The check below on mask 0x18 turns
                    // sprite set 4 into 5 when either one is present.
                    if (findCommandByType(16) != null) {
                        commandData0[7] = commandData0[7] | 0x10;
                    }
                }
                if (commandData0[3] == 4
                        && (commandData0[7] & 0x18) != 0) {
                    commandData0[3] = 5;
                }
                if (commandData0[3] == 8 || commandData0[3] == 7) {
                    frames = 2;
                } else {
                    System.arraycopy(commandData[0], 0, commandData[2], 0,
                            commandData[0].length);
                    commandData[2][0] = 11;
                    commandData[2][3] = 0;
                    commandData[2][4] = direction;
                    commandData[2][2] = commandData[2][2] - 100 + 5;
                    frames = 3;
                }
                // This row is written at index frames, so it goes after whatever rows the branch
                // above used, and frames grows by one.
                if (hasGame() && armor <= 0) {
                    System.arraycopy(commandData[0], 0, commandData[frames], 0,
                            commandData[0].length);
                    commandData[frames][0] = 12;
                    commandData[frames][2] = commandData0[2] + 3;
                    commandData[frames][3] = 23;
                    commandData[frames][4] = world.spriteIndex(23, animFrame, direction);
                    commandData[frames][5] = commandData0[5];
                    commandData[frames][6] = commandData0[6];
                    frames++;
                }
            } else {
                commandData0[0] = 11;
                commandData0[3] = 6;
                if (action == 6) {
                    commandData0[4] = 0;
                } else if (action == 7) {
                    commandData0[4] = 1;
                }
                System.arraycopy(commandData[0], 0, commandData[2], 0,
                        commandData[0].length);
                commandData[2][0] = 11;
                commandData[2][3] = 0;
                commandData[2][4] = 4;
                commandData[2][2] = commandData[2][2] - 500 + 5;
                frames = 3;
            }
            labelX = commandData0[5] - scrollX;
            dirtLevel = commandData0[6] - scrollY - 14;
            // 乗っているときはレイヤー情報からラベル位置を求める
            if (targetId != -1 && frames > 0) {
                int[][] bundleLayers = world.animTable.layouts[commandData0[3]].layoutFor(commandData0[4]);
                for (int i = 0; i < bundleLayers.length; i++) {
                    int[] layerInfo = bundleLayers[i];
                    if (layerInfo[1] == 1) {
                        // The label is centred on the first layer of type 1: x offset plus half
                        // its width, y offset plus half its height, minus 6. Example: offset 10
                        // and width 20 give +20.
                        labelX = commandData0[5] - scrollX + layerInfo[6] + layerInfo[4] / 2;
                        dirtLevel = commandData0[6] - scrollY + layerInfo[7] + layerInfo[5] / 2
                                - 6;
                        break;
                    }
                }
            }
        } else if (mode2 == 4) {
            commandData0[0] = 5;
            commandData0[3] = 61;
            // The frame toggles every 5 ticks: animFrame 0 to 4 gives 0 and 5 to 9 gives 1.
            commandData0[4] = (animFrame / 5) % 2;
            System.arraycopy(commandData[0], 0, commandData[1], 0,
                    commandData[0].length);
            commandData[1][3] = 60;
            commandData[1][4] = 0;
            commandData[1][2] = commandData[1][2] - 3000 + 5;
            frames = 2;
        } else {
            getCenterOffset();
            if (lastEvent != -1) {
                commandData0[3] = lastEvent;
            }
            commandData0[3] = MathUtil.pickType(5, direction);
            commandData0[4] = world.frameFor(commandData0[3], animFrame);
            if (action == 4) {
                frameCount = 0;
                return;
            }
            if (action == 7) {
                frameCount = 0;
                return;
            }
            if (mode2 == 3 && action == 5) {
                int j1 = -1;
                if (course != null) {
                    j1 = course.terrain.typeId;
                }
                if (j1 == 85) {
                    commandData0[3] = 7;
                    commandData0[4] = 0;
                    int i3 = course.anchor.pixelX + 34;
                    int l3 = course.anchor.pixelY + 8;
                    commandData0[5] = i3 + scrollX;
                    commandData0[6] = l3 + scrollY - (int) getElevation() - 3;
                    commandData0[2] = l3 * 100;
                    commandData0[7] |= 6;
                    int i2 = -1;
                    // The badge row appears only for checkpoint 20 to 22, 55 to 57 or 90 to 92,
                    // with frames 0 to 2. Other values leave a single row.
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
                        System.arraycopy(commandData[0], 0, commandData[1], 0, commandData[0].length);
                        commandData[1][0] = 21;
                        commandData[1][3] = 18;
                        commandData[1][4] = i2;
                        commandData[1][5] = k3 + scrollX;
                        commandData[1][6] = i4 + scrollY - (int) getElevation() - 10;
                        commandData[1][2] = i4 * 100;
                        commandData[1][7] = 0;
                        frames = 2;
                    }
                } else if (j1 == 88) {
                    int k1 = -1;
                    // k1 is 0 from checkpoint 5, then 0 to 3 for checkpoint 45 to 48, and -1 again
                    // from 85.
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
                        commandData0[3] = MathUtil.pickType(13, direction);
                        commandData0[4] = world.frameFor(commandData0[3], k1);
                        frames = 1;
                    } else {
                        commandData0[4] = 0;
                        frames = 1;
                    }
                } else {
                    commandData0[4] = 0;
                    frames = 1;
                }
            } else {
                int j1 = -1;
                int[] rowX = getGridPosition();
                if (rowX != null) {
                    j1 = rowX[0];
                }
                if (j1 == 0) {
                    commandData0[3] = MathUtil.pickType(9, direction);
                    commandData0[4] = world.frameFor(commandData0[3], animFrame);
                    frames = 1;
                } else {
                    if (j1 == 24) {
                        // k1 is rowX[1] minus (rowX[3] + 25) only inside [rowX[3] + 25, rowX[3] +
                        // 29), which gives 0 to 3. Otherwise it is 0.
                        int k1 = rowX[3] + 25 <= rowX[1] && rowX[1] < rowX[3] + 29
                                ? rowX[1] - (rowX[3] + 25) : 0;
                        commandData0[3] = MathUtil.pickType(13, direction);
                        commandData0[4] = world.frameFor(commandData0[3], k1);
                    }
                    frames = 1;
                }
            }

            // 頭上のラベル位置
            if (frames > 0) {
                int[][] bundleLayers = world.iconTable.layouts[commandData0[3]].layoutFor(commandData0[4]);
                for (int i = 0; i < bundleLayers.length; i++) {
                    int[] layerInfo = bundleLayers[i];
                    if (layerInfo[1] == 0) {
                        labelX = commandData0[5] - scrollX + layerInfo[6] + layerInfo[4] / 2;
                        dirtLevel = commandData0[6] - scrollY + layerInfo[7] + layerInfo[5] / 2
                                - 8;
                        break;
                    }
                }
            }
        }
        frameCount = frames;
    }

    public final void queueTimed(int posture, int delayTicks, float duration) {
        // The duration is stored in hundredths and truncated: 1.5 gives 150.
        queueCommand(new int[]{0, posture, delayTicks, (int) (duration * 100F), 1});
    }

    public final void queueMoveStep(int destTileX, int destTileY, int followTarget) {
        queueCommand(new int[]{3, destTileX, destTileY, 4, followTarget, 0});
    }

    /** 能力データを設定する */
    public final void setData(Horse3 horse) {
        cell = horse;

        if (hasGame()) {
            baseSpeeds = new int[16];
            for (int i = 0; i < baseSpeeds.length; i++) {
                baseSpeeds[i] = cell.getStat(i);
                // ステータス 10 (0..100) で ±10% 補正する
                if (i == 6 || i == 7) {
                    // Stat 10 is clamped to 0..100 and mapped to -10..+10 with integer division.
                    // 100 gives 110%, 0 gives 90%, 75 gives 105%, and 54 truncates to 0 (no
                    // change).
                    int j1 = MathUtil.clamp(cell.getStat(10), 0, 100);
                    j1 = (j1 - 50) * 10 / 50;
                    baseSpeeds[i] = (j1 + 100) * baseSpeeds[i] / 100;
                }
            }
            // Pending commands point at rows of this copy, not at the horse's own table. Rows with
            // -1 are skipped, and only trainings with flag 16 are queued.
            sectorGrid = GeometryUtils.copy(horse.getSkillTable());

            pendingCmds = new Vector<>();
            activeCmds = new Vector<>();
            doneCmds = new Vector<>();
            for (int i = 0; i < sectorGrid.length; i++) {
                if (sectorGrid[i][0] == -1) {
                    continue;
                }
                int k = sectorGrid[i][0];
                if (world.trainings[k].hasFlag(16)) {
                    pendingCmds.addElement(sectorGrid[i]);
                }
            }
            routeTimer = 0;
            // These use stat 6 after the ±10% adjustment, tripled.
            ammo = baseSpeeds[6] * 3;
            gridSlot = baseSpeeds[6] * 3;
        }

        if (hasGame()) {
            // computeSpeed runs after baseSpeeds is filled in above.
            grip = computeSpeed();
        }
    }
}
