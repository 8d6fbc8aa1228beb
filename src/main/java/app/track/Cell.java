/*
 * Holds one chip placed on a track cell: its position and a chip looked up in the chip table of
 * the shared RanchState singleton. The constructor stores the position, and setState or setType
 * then picks the chip. The chip queries (getChip, getKind and allowsMore) are only meaningful
 * between setType and release. Pixel coordinates come from RanchState's tile mapping of the column
 * and row.
 */
package app.track;

import app.battle.MapChip;
import app.state.RanchState;

/**
 * One chip placed on a track cell: its slot in the cell's bucket, the cell's column and row, the
 * chip (an entry of the chip table) and its side, which picks the chip's frame.
 */
public final class Cell {

    /**
     * Shared by every Cell and filled by the first constructor call, so setType works only after
     * some Cell has been built.
     */
    private static RanchState context;
    private int slot;
    private int column;
    private int row;
    private MapChip enemy;
    private int side;

    public Cell(int slot, int column, int row) {
        if (context == null) {
            context = RanchState.getInstance();
        }
        this.slot = slot;
        this.column = column;
        this.row = row;
    }

    public final void setState(int type, int side) {
        setType(type);
        this.side = side;
    }

    public final void setType(int type) {
        // type indexes enemies directly, so a value outside the table throws
        // ArrayIndexOutOfBoundsException.
        this.enemy = context.enemies[type];
    }

    public final MapChip getChip() {
        return this.enemy;
    }

    public final int getFrameIndex() {
        return this.side;
    }

    public final int getKind() {
        // Dereferences enemy, so it throws NullPointerException before any setType or after
        // release; allowsMore does the same.
        return this.enemy.getKind();
    }

    /**
     * A multi-cell chip covers its bucket, so no later cell of the bucket is drawn.
     */
    public final boolean allowsMore() {
        return !this.enemy.hasFlag(8);
    }

    public final int getColumn() {
        return this.column;
    }

    public final int getRow() {
        return this.row;
    }

    /**
     * The top-left pixel of the cell's 60 x 30 diamond, as for a map tile.
     */
    public final int getX() {
        return RanchState.tilePixelX(this.column, this.row);
    }

    public final int getY() {
        return RanchState.tilePixelY(this.column, this.row);
    }

    public final void release() {
        // Clears only the chip, so setType or setState can put the cell back in use.
        this.enemy = null;
    }
}
