/*
 * Holds one saved record and serialises it in a fixed order: six ints, the label, a counted data
 * array, and then the grid inline only when typeId is -1. read consumes the fields in exactly the
 * order write emits them. When typeId is not -1, read fetches the grid through
 * RanchState.getGridById instead of the stream. The full constructor takes typeId from
 * RanchState.findGridId, so a grid that lookup does not recognise is later written inline.
 */
package game.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.state.RanchState;
import kairo.android.util.StreamUtil;

/**
 * Record read from and written to a stream. The grid is stored inline only when it has no id.
 */
public final class SavedRecord {
    /** Id of the grid, or -1 when the grid is stored with the record. */
    public int typeId;
    /** Grid data; written to the stream only when {@link #typeId} is -1. */
    public int[][] grid;
    public int rank;
    public int amount;
    public int atHour;
    public int ticksLeft;
    public int extra;
    public String label;
    public int[] data;

    /**
     * Leaves data null, which write stores as a count of 0.
     */
    public SavedRecord() {
        this.typeId = -1;
        this.grid = null;
        this.rank = 0;
        this.amount = 0;
        // atHour starts at -1 in both constructors.
        this.atHour = -1;
        this.ticksLeft = -1;
        this.extra = -1;
        this.label = "";
    }

    public SavedRecord(int[][] grid, int rank, int amount,
            int ticksLeft, int extra, String label, int[] data) {
        RanchState util = RanchState.getInstance();
        this.typeId = util.findGridId(grid);
        this.grid = grid;
        this.rank = rank;
        this.amount = amount;
        this.atHour = -1;
        this.ticksLeft = ticksLeft;
        this.extra = extra;
        this.label = label;
        this.data = null;
        // The array is copied, so later changes to the caller's array do not reach this record.
        if (data != null) {
            this.data = new int[data.length];
            System.arraycopy(data, 0, this.data, 0, this.data.length);
        }
    }

    /**
     * Field order must match write exactly; any change to one needs the same change in the other.
     */
    public final void read(InputStream stream) {
        this.typeId = StreamUtil.readInt(stream);
        this.rank = StreamUtil.readInt(stream);
        this.amount = StreamUtil.readInt(stream);
        this.atHour = StreamUtil.readInt(stream);
        this.ticksLeft = StreamUtil.readInt(stream);
        this.extra = StreamUtil.readInt(stream);
        this.label = StreamUtil.readString(stream);
        // A count of 0 produces an empty array, not null.
        this.data = new int[StreamUtil.readInt(stream)];

        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = StreamUtil.readInt(stream);
        }

        if (this.typeId == -1) {
            // The row count and each row length are single bytes, as write stores them.
            this.grid = new int[StreamUtil.readByte(stream)][];

            for (int i = 0; i < this.grid.length; i++) {
                byte length = StreamUtil.readByte(stream);
                this.grid[i] = new int[length];
                for (int j = 0; j < this.grid[i].length; j++) {
                    this.grid[i][j] = StreamUtil.readInt(stream);
                }
            }
        }

        // A known id replaces the grid with the one RanchState returns for that id.
        RanchState util = RanchState.getInstance();
        if (this.typeId != -1) {
            this.grid = util.getGridById(this.typeId);
        }
    }

    public final void write(OutputStream stream) throws IOException {
        StreamUtil.writeInt(stream, this.typeId);
        StreamUtil.writeInt(stream, this.rank);
        StreamUtil.writeInt(stream, this.amount);
        StreamUtil.writeInt(stream, this.atHour);
        StreamUtil.writeInt(stream, this.ticksLeft);
        StreamUtil.writeInt(stream, this.extra);
        // A null label is written as an empty string, so read returns "" rather than null.
        StreamUtil.writeString(stream, this.label == null ? "" : this.label);
        if (this.data == null) {
            StreamUtil.writeInt(stream, 0);
        } else {
            StreamUtil.writeInt(stream, this.data.length);
            for (int i = 0; i < this.data.length; i++) {
                StreamUtil.writeInt(stream, this.data[i]);
            }
        }

        if (this.typeId == -1) {
            // A null grid is written as zero rows and is read back as an empty array.
            if (this.grid == null) {
                StreamUtil.writeByte(stream, (byte) 0);
            } else {
                // Lengths are cast to byte, so read rebuilds the same shape only when the row
                // count and each row length fit in a signed byte (at most 127).
                StreamUtil.writeByte(stream, (byte) this.grid.length);
                for (int i = 0; i < this.grid.length; i++) {
                    StreamUtil.writeByte(stream, (byte) this.grid[i].length);
                    for (int j = 0; j < this.grid[i].length; j++) {
                        StreamUtil.writeInt(stream, this.grid[i][j]);
                    }
                }
            }
        }
    }
}
