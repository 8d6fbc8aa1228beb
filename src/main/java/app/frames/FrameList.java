/*
 * Keeps an array of frames and a count of used slots, and stores both in a binary layout. The
 * layout is the frame count as a byte, then for each frame a byte row count and three ints per
 * row, then the used-slot count. readFrom replaces the array completely, and writeTo writes the
 * same layout.
 */
package app.frames;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kairo.android.util.StreamUtil;

public final class FrameList {

   public Frame[] frames;
   public int count;


   public FrameList() {
      this.frames = new Frame[0];
   }

   public final void addFrame(Frame frame) {
      // Requires count to be below frames.length, because the array is never grown here and starts
      // empty.
      this.frames[this.count] = frame;
      ++this.count;
   }

   public final void readFrom(InputStream stream) {
      this.frames = new Frame[StreamUtil.readByte(stream)];

      for(int i = 0; i < this.frames.length; ++i) {
         Frame frame = this.frames[i] = new Frame();
         // Every row is read as exactly three ints, so output from writeTo reads back correctly
         // only when each row has three entries.
         frame.cells = new int[StreamUtil.readByte(stream)][3];

         for(int row = 0; row < frame.cells.length; ++row) {
            for(int col = 0; col < frame.cells[row].length; ++col) {
               frame.cells[row][col] = StreamUtil.readInt(stream);
            }
         }
      }

      this.count = StreamUtil.readByte(stream);
   }

   public final void writeTo(OutputStream stream) throws IOException {
      // Lengths and count are cast to byte, which keeps only their low 8 bits.
      StreamUtil.writeByte(stream, (byte)this.frames.length);

      for(int i = 0; i < this.frames.length; ++i) {
         Frame frame = this.frames[i];
         StreamUtil.writeByte(stream, (byte)frame.cells.length);

         for(int row = 0; row < frame.cells.length; ++row) {
            for(int col = 0; col < frame.cells[row].length; ++col) {
               StreamUtil.writeInt(stream, frame.cells[row][col]);
            }
         }
      }

      StreamUtil.writeByte(stream, (byte)this.count);
   }
}
