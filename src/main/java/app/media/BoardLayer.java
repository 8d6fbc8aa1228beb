/*
 * Draws a dark strip along the bottom of the layer's area, with its height set through setY. It
 * scales the layer by a saved percentage that readState and writeState move as one int, so the
 * callers must read and write in the same order.
 */
package app.media;

import java.io.IOException;
import java.io.OutputStream;

import kairo.android.scene.Layer;
import kairo.android.ui.Graphics;
import kairo.android.util.DataReader;
import kairo.android.util.StreamUtil;

/**
 * The lower layer: the board strip along the bottom of the view, below the panel. Mode 0 gives
 * the full strip, mode 1 a lower one, and mode 2 none. Its art is a plain placeholder.
 */
public final class BoardLayer extends Layer {

   /** The board size in percent, kept in system.dat. */
   private static int savedSize = 100;

   private int mode;
   private int stripHeight;

   private BoardLayer() {}

   public static BoardLayer create() {
      return new BoardLayer();
   }

   public static void readState(DataReader reader) {
      savedSize = StreamUtil.readInt(reader);
   }

   public static void writeState(OutputStream out) throws IOException {
      StreamUtil.writeInt(out, savedSize);
   }

   @Override
   public final void setScale(int scale) {
      // Integer math truncates. Example: scale 75 passes 75 with savedSize 100, and 60 with
      // savedSize 80.
      super.setScale(scale * savedSize / 100);
   }

   public final int getMode() {
      return mode;
   }

   public final void setMode(int mode) {
      this.mode = mode;
   }

   /** The height of the strip, which lies at the bottom of the layer's area. */
   @Override
   public final void setY(int height) {
      stripHeight = height;
   }

   @Override
   public final void draw(Graphics g) {
      g.setColor(40, 40, 48);
      // The strip's top is the layer's bottom edge minus stripHeight, so a stripHeight of 0 fills
      // nothing.
      g.fillRect(getX(), getY() + getHeight() - stripHeight, getWidth(), stripHeight);
   }
}
