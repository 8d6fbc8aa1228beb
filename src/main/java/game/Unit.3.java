package game;

import game.map.MapObject;
import app.map.SearchNode;
import app.map.Tile;
import app.map.TileMap;
import app.track.Cell;
import app.track.TrackLayout;
import java.util.Vector;
import kairo.android.engine.math.Vec2;
import kairo.android.geom.Geometry;
import kairo.android.util.Bits;
import app.state.GeometryUtils;
import app.state.MathUtil;

// A unit that follows the track pieces and finds routes across the tile map.
public final class Unit
{
    private static MathUtil world;
    private static float[] hitResult = new float[2];

    public float accel;
    public float driftAngle;
    public int stuckTicks;
    public boolean drifting;
    public int zone;
    public int airTime;
    public float endAngle;
    public float lateralOffset;
    public int crowdTicks;
    public float[] offsets;
    public MapObject actionTarget;
    public int attackTarget;
    public int accel2;
    public int brakeRate;
    public int cachedD;
    public int cachedE;
    public int cachedF;
    public int carType;
    private int[] sectorIndex;
    private float[] sectorWeights; // For neighbor sorting
    public float posX;
    public float posY;
    public int botState;
    public float velX;
    public float velY;
    public int direction;
    public boolean active;
    public int aiIndex;
    public boolean paused;
    public boolean dead;
    public int boost;
    public int glow;
    private int historyCount = 0;
    private int[] cornerBuffer;

    public static final class AvoidState
    {

        public float[] position;

        public float[] heading;

        public float speed;

        public int flags;

        public float distance;

        public float[] bounds;

        public int count;

        public float time;

        public int index;

        public float angle;

        public int target;


        public final boolean hasFlag(int flag)
        {
            return Bits.has(flags, flag);
        }

        public AvoidState()
        {
            position = new float[2];
            heading = new float[2];
        }
    }

    /**
     * Returns the straight that contains the point, starting from piece trackIndex. Kind 0 pieces
     * are straights. For a curve, the side of the point picks the next or the previous straight.
     * If no straight within half the course contains the point, the starting straight is returned.
     */
    public static TrackLayout.Straight findSegment(int trackIndex, float posX, float posY)
    {
        TrackLayout.Straight straight;
        if(world.course.pieces[trackIndex].kind() == 0)
            straight = (TrackLayout.Straight)world.course.pieces[trackIndex];
        else
        {
            TrackLayout.Curve curve = (TrackLayout.Curve)world.course.pieces[trackIndex];
            Vec2 vertex1 = curve.startPoint;
            Vec2 vertex2 = curve.endPoint;
            if(curve.isReversed())
            {
                vertex1 = curve.endPoint;
                vertex2 = curve.startPoint;
            }
            // (-dz, dx) is the chord from vertex1 to vertex2 turned a quarter turn. It is flipped
            // for curves with negative direction, so the cross sign picks the side consistently.
            float vecX = -(vertex2.z - vertex1.z);
            float vecY = vertex2.x - vertex1.x;
            if(curve.direction < 0)
            {
                vecX *= -1f;
                vecY *= -1f;
            }
            if(Geometry.cross(vertex1.x, vertex1.z, vertex1.x + vecX, vertex1.z + vecY, posX, posY) >= 0.0F)
                straight = (TrackLayout.Straight)world.course.pieces[(trackIndex + 1) % world.course.pieces.length];
            else
                straight = (TrackLayout.Straight)world.course.pieces[(trackIndex - 1 + world.course.pieces.length) % world.course.pieces.length];
        }
        // search the neighbouring straights alternately backwards and forwards
        for(int i = 0; i < world.course.pieces.length / 2; i++)
        {
            int dist = (i + 1) / 2;
            int sgn = i % 2 != 0 ? 2 : -2;
            // Straights sit at every second index, so stepping by two stays on straights. i = 0,
            // 1, 2, 3, 4 gives offsets 0, +2, -2, +4, -4 from the chosen straight, wrapped round
            // the course.
            TrackLayout.Straight candidate = (TrackLayout.Straight)world.course.pieces[((straight.index + dist * sgn) + world.course.pieces.length) % world.course.pieces.length];
            // The point is inside a straight when it lies between its two side edges and also
            // between its near and far edges.
            if(Geometry.side(posX, posY, candidate.nearEdge[0].x, candidate.nearEdge[0].z, candidate.farEdge[0].x, candidate.farEdge[0].z) != Geometry.side(posX, posY, candidate.nearEdge[1].x, candidate.nearEdge[1].z, candidate.farEdge[1].x, candidate.farEdge[1].z) && Geometry.side(posX, posY, candidate.nearEdge[0].x, candidate.nearEdge[0].z, candidate.nearEdge[1].x, candidate.nearEdge[1].z) != Geometry.side(posX, posY, candidate.farEdge[0].x, candidate.farEdge[0].z, candidate.farEdge[1].x, candidate.farEdge[1].z))
                return candidate;
        }
        return straight;
    }

    private void queueMove(int x, int y, int arg, boolean flag)
    {
        // Command 1 carries the flag as 0 or 1. Waypoints use command 2.
        queueCommand(new int[] {
            1, x, y, arg, !flag ? 0 : 1
        });
    }

    private void attach(MapObject object, int value, int limit)
    {
            clearTargets();
            // A limit of -1 takes the object's entrance instead.
            int resolved = limit != -1 ? limit : object.info.getEntrance();
            actionTarget = object;
            attackTarget = 0;
            accel2 = value;
            brakeRate = resolved;
            cachedD = -1;
            cachedE = value;
            cachedF = -1;
            crowdTicks = 0;
            if(value != -1 && object.info.category == 64)
                cachedE = value;
    }

    private void applyAvoidance(AvoidState avoid, float magnitude, float accum)
    {
        // Only applies with flag 8 set, when the target is within 10 units or its bearing is
        // within 10 of the heading. A target on the cross < 0 side of (magnitude, accum) also
        // clears flag 1.
        if(avoid.hasFlag(8))
            if(avoid.distance < 10F)
            {
                avoid.flags = Bits.clear(avoid.flags, 10);
                if(Geometry.cross(posX, posY, posX + magnitude, posY + accum, avoid.position[0], avoid.position[1]) < 0.0F)
                   avoid.flags = Bits.clear(avoid.flags, 1);
            } else
            {
                float angle = Geometry.angle(avoid.heading[0], avoid.heading[1], avoid.position[0] - posX, avoid.position[1] - posY);
                if(!Float.isNaN(angle) && -10F <= angle && angle <= 10F)
                {
                    avoid.flags = Bits.clear(avoid.flags, 10);
                    if(Geometry.cross(posX, posY, posX + magnitude, posY + accum, avoid.position[0], avoid.position[1]) < 0.0F)
                        avoid.flags = Bits.clear(avoid.flags, 1);
                }
            }
    }

    private void smoothPath(Vector args)
    {
        boolean flag = false;
        // At most three passes of the three rules. Looping stops after a pass when nothing has
        // been removed yet.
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
                    // before is kept after a removal, so a straight run collapses onto its ends.
                    // (0,0),(2,1),(4,2),(6,3) becomes (0,0),(6,3).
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
                if(world.tileMap.isBlocked(point[0], point[1]) == world.tileMap.isBlocked(next[0], next[1]))
                {
                    int dx = next[0] - point[0];
                    int dy = next[1] - point[1];
                    // The removal is limited to points at most one unit apart that are both
                    // blocked or both unblocked. l-- retests the same point against its new
                    // neighbour.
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
                    Tile.prepare();
                    int next[] = (int[])args.elementAt(index + 1);
                    int inX = point[0] - lastX;
                    int inY = point[1] - lastY;
                    int outX = next[0] - point[0];
                    int outY = next[1] - point[1];
                    // Both steps are skewed before the dot product. A negative result means the
                    // path turns back by more than a right angle, and the corner point is dropped.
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
        // A first point equal to the unit's integer position would queue a move to where it
        // already stands.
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
        // Level 0 and no drift: the most permissive blocking check.
        return canAdvance(limit, 0, false);
    }

    private boolean steerToward(float destX, float destY, float speed)
    {
        boolean arrived = true;
        // A non-negative speed below 0.1 is replaced by a default step. A negative speed places
        // the unit directly on the destination.
        if(0.0F <= speed && speed < 0.1F)
            speed = 2.23F;
        float diffX = destX - posX;
        float diffY = destY - posY;
        if(speed < 0.0F)
        {
            posX = destX;
            posY = destY;
            // A jump breaks the trail, so the history restarts from the new position.
            historyCount = 0;
            recordPosition();
        } else
        {
            float dist2 = diffX * diffX + diffY * diffY;
            // Within 0.5 units the destination counts as reached and the velocity is left
            // unchanged.
            if(dist2 < 0.25F);
            else
            {
                float dist = (float)Math.sqrt(dist2);
                // The step is capped at the remaining distance, so the unit does not overshoot. At
                // distance 3 with speed 5 the velocity has length 3.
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
        // A NaN target skips the blocking check and is always accepted.
        if(!Float.isNaN(target))
        {

            TrackLayout.Straight segment = findSegment(prevIndex(), posX, posY);
            // hitResult is a shared static, cleared on every call.
            float[] hit = hitResult;
            hitResult[1] = 0.0F;
            hit[0] = 0.0F;
            float low = lateralOffset;
            // The lateral range runs from the current offset to target percent of the segment
            // width, widened by 5 each side. With width 40, target 50 and offset 10, the range is
            // 5 to 25.
            float high = segment.width * target / 100f;
            if(low > high)
            {
                float swap = low;
                low = high;
                high = swap;
            }
            low -= 5f;
            high += 5f;
            // The level sets the lowest offset that can block: -90 for level 0, -45 for level 1, 0
            // for level 2 and above. The upper bound is always 30.
            float minAngle = -90f;
            if(level >= 2)
                minAngle = 0f;
            else
            if(level > 0)
                minAngle = -45f;
            // blocked by another unit within the lateral range ahead
            boolean free = true;
            // i indexes both offsets and world.units, so offsets must not be longer than
            // world.units.
            for(int i = 0; free & i < offsets.length; i++)
            {
                Unit other = (Unit)world.units.elementAt(i);
                // A unit within 5 lateral units on the greater side is ignored when target <
                // endAngle, and one on the lesser side is ignored when target > endAngle.
                // Otherwise any unit inside the widened range blocks.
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

    private boolean isOccupying(MapObject object)
    {
        Tile tile = getTerrain();
        return tile != null && tile.getObject() == object;
    }

    /**
     * Returns true when the frame's end falls on another straight, or when any wall crosses the
     * span between the frame's start and end. Returns false otherwise.
     */
    private static boolean isFrameClear(Frame frame)
    {
        if(findSegment(frame.segment.index, frame.end[0], frame.end[1]) != frame.segment)
            return true;
        float firstPos[] = frame.start;
        float secondPos[] = frame.end;
        // The endpoints are passed in track order, which reverses for curves with negative
        // direction.
        if(frame.curve.direction < 0)
        {
            firstPos = frame.end;
            secondPos = frame.start;
        }
        int startIndex = frame.segment.index;
        int endIndex = frame.lastSegment.index;
        TrackLayout.Piece pieces[] = world.course.pieces;
        TrackLayout.Piece allPieces[] = world.course.pieces;
        int walls[][][] = world.course.walls;
        float planes[][][] = world.course.wallPlanes;
        for(int i = 0; i < walls.length; i++)
        {
            int group[][] = walls[i];
            for(int j = 0; j < group.length; j++)
            {
                int wall[] = group[j];
                if(GeometryUtils.crossesWall(wall[0], wall[1], wall[2], wall[3], frame.line[0], frame.line[1], frame.line[2], firstPos[0], firstPos[1], secondPos[0], secondPos[1]))
                    return true;
            }
        }

        return false;
    }

    /**
     * Layout -1 always returns false. For the listed layout and kind pairs, the result comes from
     * a threshold on local or map coordinates. Any other pair returns true.
     */
    private static boolean isInsideZone(Cell cell, float offX, float offY)
    {
        boolean flag = false;
        int iLevelType = cell.getInfo().layout;
        if(iLevelType == -1)
            return flag;
        int iObjType = cell.getKind();
        float localX = offX - cell.getX();
        float localY = offY - cell.getY();
        int iMapX = MathUtil.toMapX((int)localX, (int)localY);
        int iMapY = MathUtil.toMapY((int)localX, (int)localY);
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
                if(iMapY < MathUtil.toMapY(19, 5))
                    flag = true;
                return flag;
            }
            if(iObjType == 5)
            {
                if(iMapX < MathUtil.toMapX(38, 4))
                    flag = true;
                return flag;
            }
            if(iObjType == 6)
            {
                if(iMapX > MathUtil.toMapX(49, 9))
                    flag = true;
                return flag;
            }
            if(iObjType == 7)
            {
                if(iMapY > MathUtil.toMapY(9, 10))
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
        boolean startBlocked = world.tileMap.isBlocked(posX, posY);
        boolean endBlocked = world.tileMap.isBlocked(x, y);
        MapObject collision = world.tileMap.objectAt(posX, posY);
        // A unit standing on an object with an entrance starts its route from that object's
        // approach point for its quadrant.
        if(!startBlocked && collision != null && collision.info.getEntrance() != -1)
        {
            int[] optimalApproach = collision.approachPoint(quadrantOf(posX, posY));
            startX = optimalApproach[0];
            startY = optimalApproach[1];
        }
        int[] startTile = tiling.toTile((int)startX, (int)startY);
        int startCol = MathUtil.clamp(startTile[0], 0, tiling.getColumns() - 1);
        int startRow = MathUtil.clamp(startTile[1], 0, tiling.getRows() - 1);
        int[] endTile = tiling.toTile(x, y);
        int endCol = MathUtil.clamp(endTile[0], 0, tiling.getColumns() - 1);
        int endRow = MathUtil.clamp(endTile[1], 0, tiling.getRows() - 1);
        
        SearchNode[][] searchResults = tiling.search(startCol, startRow, endCol, endRow, this.direction);
        SearchNode nodeAtTarget = searchResults[endRow][endCol];
        // Bit 1 of flags marks a node the search reached. Otherwise the nearest reachable node is
        // used instead. If that is null the tile route is empty.
        boolean unreachable = (nodeAtTarget.flags & 1) == 0;
        if(unreachable)
            nodeAtTarget = world.nearestReachable(searchResults, endCol, endRow, -1);
        
        if(nodeAtTarget != null && direction != 0)
        {
            int coordOffset = endRow - nodeAtTarget.row;
            int slantOffset = endCol - nodeAtTarget.col;
            // Shifts the target by how far the reached node falls short of the wanted tile. With
            // direction 1, a row gap of 1 and a column gap of 2, x gains 2 and y gains 3.
            x += (slantOffset - coordOffset) * 2 * direction;
            y += (slantOffset + coordOffset) * 1 * direction;
        }
        for(SearchNode node = nodeAtTarget; node != null; node = searchResults[node.parentRow][node.parentCol])
        {
            args.insertElementAt(node, 0);
            if(node.parentCol == -1)
                break;
        }

        // The wanted tile is appended after the reachable part, so the route still ends at the
        // requested tile.
        if(unreachable)
            args.addElement(searchResults[endRow][endCol]);
        Vector vecPoints = new Vector();
        for(int i = 0; i < args.size(); i++)
        {
            SearchNode searchnode = (SearchNode)args.elementAt(i);
            int screen[] = world.tileToScreen(searchnode.col, searchnode.row);
            screen[1] += 11;
            int point[] = new int[2];
            System.arraycopy(screen, 0, point, 0, 2);
            // When start and end share a tile and the same blocked state, the end points use the
            // exact coordinates rather than tile centres.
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

        // Near the start point, a tile exit point goes second. Otherwise a path from the current
        // position to the start point is put in front.
        if(!startBlocked && vecPoints.size() > 0 && args.size() >= 2)
            if(GeometryUtils.distance(posX, posY, startX, startY) < 1f)
            {
                int shape = world.tileMap.tiles[startRow][startCol].getShape();
                // Shape 3 always exits along the column. Shapes 0, 1 and 7 decide from the
                // direction of the first step.
                boolean alongColumn = shape == 3;
                if(shape == 0 || shape == 7 || shape == 1)
                {
                    SearchNode sn1 = (SearchNode)args.elementAt(0);
                    SearchNode sn2 = (SearchNode)args.elementAt(1);
                    alongColumn = sn1.col == sn2.col;
                }
                float exit[] = world.tileMap.exitPoint(posX, posY, alongColumn);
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
            // Steps whose |dx/2| and |dy| differ by at most 4 are queued as plain orders. Other
            // steps choose a move along the dominant axis of the next step, or a wait on a tie or
            // at the last point.
            if(Math.abs(Math.abs(distX / 2) - Math.abs(distY)) <= 4)
                queueOrder(point[0], point[1], speed);
            else
            if(k + 1 < vecPoints.size())
            {
                int next[] = (int[])vecPoints.elementAt(k + 1);
                int delta[] = MathUtil.toMapDelta(next[0] - point[0], next[1] - point[1]);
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
                    queueWait(point[0], point[1], speed);
            } else
                queueWait(point[0], point[1], speed);
            cornerBuffer[0] = point[0];
            cornerBuffer[1] = point[1];
            sX = point[0];
            sY = point[1];
        }

        // Returns the cornerBuffer field holding the last queued point. The next call overwrites
        // it.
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

        // Bubble sort, ascending when forward is true and descending otherwise. The strict
        // comparison keeps equal weights in group order.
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
}
