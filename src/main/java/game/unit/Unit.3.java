package game.unit;

import app.battle.Horse;
import app.battle.Horse3;
import java.util.Vector;
import kairo.android.ui.SpriteSet;

public final class Unit {
	public float posX;
	public float posY;
	public float velX;
	public Horse3 cell;
	public boolean visible;
	public int action;
	public int[] lanePath;
	public float speed;
	public int attackCount;
	public float endAngle;
	public float lateralSpeed;
	public int laneChangeTicks;
	public int carType;
	public int zone;
	public float grip;
	public Vector commandQueue;
	public int[][] commandData;
	public int commandDataCount;
	public int deaths;
	public boolean paused;
	public int attackDir;
	public game.unit.map.MapObject attackFrame;
	public game.unit.map.MapObject course;
	public int effectSlot;
	public float[] offsets;
	private int insertIndex;
	public int effectType;
	public int bonusTicks;
	public int targetId;
	private int hazardTicks;
	private int pushTicks;
	private int lastCellX;
	private int lastCellY;
	public int boost;
	public game.unit.map.MapObject baseFrame;
	private int savedBaseFrame;
	public double cosDir;
	public double angle;
	private float[][] historyBuffer = null;
	public game.unit.map.MapObject actionTarget;
	public int mode;
	public boolean disabled;
	public int mode2;
	public boolean active;
	public int airTime;
	public int combo;
	public int status;
	public int phase;
	public int level;
	public int row;
	public int column;

	private static app.state.MathUtil world;

	public final int[] getAnimFrames() {
		// Only the first command entry drives the frame: element 0 picks the sprite set, and
		// elements 3 to 6 feed computeFrame.
		if (this.commandDataCount <= 0)
			return null;
		SpriteSet sprites = world.defaultSprites;
		int kind = this.commandData[0][0];
		if (kind == 2)
			sprites = mode2 == 1 ? world.secondarySprites : world.defaultSprites;
		else if (kind == 6)
			sprites = world.effectSprites;
		else if (kind == 4)
			sprites = world.itemSprites;
		else if (kind == 11)
			sprites = world.secondarySprites;
		return world.computeFrame(sprites.images[this.commandData[0][3]], this.commandData[0][5], this.commandData[0][6], this.commandData[0][4]);
	}

	public final boolean isAttackable() {
		// Actions 6 and 7 count only with a nonzero mode2. Actions 1, 8 and 9 never count. Action
		// 5 counts only without a course or when the course has flag 16384.
		return (!(action == 6 || action == 7) || (this.mode2 != 0)) && action != 1 && action != 8 && action != 9 && (action != 5 || course == null || course.hasFlag(16384));
	}

	public final void clearCommands() {
		this.commandQueue.removeAllElements();
		// An insertIndex of -1 stays -1; any other value rewinds to 0.
		if (this.insertIndex != -1) {
			this.insertIndex = 0;
		}
	}

	public final void queueIdle() {
		queueCommand(new int[] { 6 });
	}

	public final void queueAttack() {
		queueCommand(new int[] { 22, 0 });
	}

	public final void queueDeath() {
		queueCommand(new int[] { 23, 0 });
	}

	public final int[] peekCommand() {
		return this.commandQueue.size() == 0 ? null : (int[]) this.commandQueue.firstElement();
	}

	public final app.battle.Horse getCell() {
		// Null when carType is -1 or mode2 is 1.
		return (this.carType == -1 || (this.mode2 == 1)) ? null : world.horses[this.carType];
	}

	public final int getSpriteId() {
		return this.mode2 == 1 ? 22 : 28;
	}

	public final void reset() {
		lanePath = null;
		// Empty the queue before dropping it.
		if (commandQueue != null)
			commandQueue.removeAllElements();
		commandQueue = null;
		historyBuffer = null;
		commandData = null;
	}

	public final int prevIndex() {
		// Adding the length keeps the result non-negative: attackCount 0 with 8 points gives 7.
		return ((attackCount - 1) + world.track.points.length)
				% world.track.points.length;
	}

	public final int getPixelX() {
		// Truncates toward zero, so a speed of 2.6 gives 10.
		return (int) (speed * 4F);
	}

	public final int getPixelY() {
		return (int) (computeSpeed() * 4F);
	}

	// Signed distance along the track from this unit to each unit of group 1.
	public final void computeOffsets() {
		// Sized once, on the first call, from group 1's size at that moment.
		if (this.offsets == null)
			this.offsets = new float[world.unitGroups[1].size()];
		Vector units = world.unitGroups[1];
		for (int index = 0; index < units.size(); index++) {
			Unit other = (Unit) units
					.elementAt(index);
			float total = 0;
			if (other != this && other != null) {
				// Wrap the raw gap into half a lap either way so the shorter direction around the
				// track is used. With totalLength 1000, other at 900 and this at 100, the gap 800
				// becomes -200, so the other counts as 200 behind.
				float gap = other.lateralSpeed - lateralSpeed;
				if (gap > world.track.totalLength / 2F)
					gap -= world.track.totalLength;
				if (gap < world.track.totalLength / -2F)
					gap += world.track.totalLength;

				int segmentIndex = laneChangeTicks;

				// The walk runs forward over segments for a gap of zero or more and backward
				// otherwise. It always ends on the other unit's segment.
				int step = gap >= 0 ? 1 : -1;
				while (true) {
					app.track.TrackLayout.RouteSegment segment = world.track.segments[segmentIndex];
					float part;

					if (gap >= 0) {
						part = segment.length;
						// The first and last segments count only partially. When both units share
						// one segment, this yields other.lateralSpeed - lateralSpeed.
						if (segmentIndex == other.laneChangeTicks) {
							part = other.lateralSpeed - segment.distanceStart;
						}
						if (segmentIndex == laneChangeTicks) {
							part -= lateralSpeed - segment.distanceStart;
						}
					} else {
						part = -segment.length;
						if (segmentIndex == other.laneChangeTicks) {
							part = other.lateralSpeed
									- segment.distanceStart
									- segment.length;
						}
						if (segmentIndex == laneChangeTicks) {
							part -= lateralSpeed - segment.distanceStart
									- segment.length;
						}
					}
					// On segments with a start, endAngle acts as a 0..100 percentage, and reversed
					// segments use its complement. With endAngle 25 a part of 40 becomes 10, or 30
					// if reversed. The result is clamped to ±segment.length.
					if (segment.hasStart()) {
						if (!segment.isReversed)
							part = part * endAngle / 100F;
						else
							part = part * (100F - endAngle) / 100F;
						if (part < -segment.length)
							part = -segment.length;
						else if (part > segment.length)
							part = segment.length;
					}
					total += part;
					if (segmentIndex == other.laneChangeTicks)
						break;

					// Adding segments.length keeps the index non-negative when stepping back from
					// 0.
					segmentIndex = (segmentIndex + step + world.track.segments.length)
							% world.track.segments.length;
				}
			}
			// Entries for this unit itself or a null slot stay 0.
			this.offsets[index] = total;
		}
	}

	public final void updateAction() {
		setAction(0);
		if (this.attackFrame == null) {
			attachToSlot();
		}
		update();
		// A plan is built only when update() has left the queue empty.
		if (commandQueue.size() > 0)
			return;
		if (targetId != -1) {
			int[] anchor = computeAnchor();
			queueWaypoint(anchor);
			queueSteer(10);
			queueCommand(new int[] { 20, 0 });
			queueSteer(10);
			queueCommand(new int[] { 11 });
		} else {
			if (attackFrame != null) {
				if (this.mode2 == 1 && cell.hasFoalPlan)
					this.attach(attackFrame, attackDir, 1);
				else
					this.attach(attackFrame, this.attackDir, -1);
			} else if (!world.map.isPassable(getTerrain())) {
				int[] position = ((game.unit.map.MapObject) world.map.objectGroups[70]
						.firstElement())
						.footprint[0][0].getAdjacentPosition(2);
				buildCommand(position[0], position[1]);
			}
		}
	}

	// Resolves the object references from their saved indices.
	public final void restoreRefs() {
		// Clear everything first so a saved index of -1 leaves that reference null.
		baseFrame = null;
		cell = null;
		course = null;
		attackFrame = null;
		actionTarget = null;
		if (savedBaseFrame != -1)
			baseFrame = (game.unit.map.MapObject) world.map.objects.elementAt(this.savedBaseFrame);

		if (hazardTicks != -1) {
			this.cell = (Horse3) world.horse3List
					.elementAt(hazardTicks);
		}

		if (this.pushTicks != -1)
			this.course = (game.unit.map.MapObject) world.map.objects.elementAt(this.pushTicks);

		if (this.lastCellX != -1)
			this.attackFrame = (game.unit.map.MapObject) world.map.objects.elementAt(this.lastCellX);

		if (this.lastCellY != -1)
			this.actionTarget = (game.unit.map.MapObject) world.map.objects.elementAt(this.lastCellY);
	}

	public final app.map.Tile getTerrain() {
		int[] cellIndex = world.map.toCell(posX, posY);
		// Tiles are indexed row first, so the y cell comes before the x cell.
		return world.map.tiles[cellIndex[1]][cellIndex[0]];
	}

	public final float getElevation() {
		// Elevation is always 0 while a track is loaded.
		return world.track != null ? 0F : world.map.heightAt(posX, posY);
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
			// Arrays are zeroed in place, so their lengths set in the constructor are kept.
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

	public static final class AvoidState {

		public float weight;

		public int flags;

		public float distance;

		public float[] samples;

		public int count;

		public float offset;

		public int index;

		public float angle;

		public int timer;

		public float[] origin = new float[2];

		public float[] target = new float[2];

		public final boolean hasFlag(int mask) {
			return kairo.android.util.Bits.isSet(this.flags, mask);
		}
	}
}
