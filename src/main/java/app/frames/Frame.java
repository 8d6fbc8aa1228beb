/*
 * Holds one frame as rows of int cells and starts with no rows.
 */
package app.frames;

public final class Frame {

   public int[][] cells;

   public Frame() {
      this.cells = new int[0][];
   }
}
