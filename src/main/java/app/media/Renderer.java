/*
 * Collects tap areas while the scenes paint, and turns queued touches into key presses. Each draw
 * clears the static region list, repaints every scene into an offscreen image the size of the
 * Pointer screen, and stretches that image into the layer. The draw helpers append rectangles to
 * the list, in image pixels, as the scenes call them during painting. The view thread calls queue,
 * and the game loop later calls dispatch, which hit-tests against the regions of the most recent
 * draw; a dispatch before any draw finds no areas.
 */
package app.media;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import app.game.GameLoop;
import app.game.Pointer;
import kairo.android.draw.DrawOption;
import kairo.android.input.TouchEvent;
import kairo.android.scene.Layer;
import kairo.android.scene.Scene;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.UiManager;
import kairo.android.util.DataReader;
import kairo.android.util.StreamUtil;

/**
 * The upper layer, on which the game's scenes are painted, bottom up, into a panel image that is
 * then scaled onto the view. It is also the touch surface: the draw helpers register the areas
 * that a tap presses (a key, or a window item), and dispatch hands the queued touches, in panel
 * pixels, to the current scene.
 */
public final class Renderer extends Layer {

   /** The panel size in percent, kept in system.dat. */
   private static int savedSize = 100;

   /** Areas drawn in the last frame: {device type, left, top, right, bottom, code}. */
   private static final Vector regions = new Vector();

   /**
    * Filled by the view thread through queue and emptied by dispatch through next; both of those
    * methods are synchronized on this layer.
    */
   private final Vector touches = new Vector();
   /**
    * The area found by the last down touch, or null. It is kept across events, so moves and the
    * release report the area the touch started in.
    */
   private int[] touched;
   private Image frame;
   private Graphics frameGraphics;

   private Renderer() {}

   public static Renderer create() {
      return new Renderer();
   }

   public static void readState(DataReader reader) {
      savedSize = StreamUtil.readInt(reader);
   }

   public static void writeState(OutputStream out) throws IOException {
      StreamUtil.writeInt(out, savedSize);
   }

   @Override
   public final void setScale(int scale) {
      // The same percentage scaling as the board layer, using this layer's own savedSize.
      super.setScale(scale * savedSize / 100);
   }

   /** Draws the arrow image as a button of the device type; see drawSprite. */
   public static void drawImage(Graphics g, int type, int x, int y, Image image, int direction, int key, kairo.android.core.Effect effect) {
      Matrix saved = g.getMatrix();
      // Direction 3 flips the image horizontally about its centre column, x + width / 2; every
      // other direction draws it unflipped.
      if(direction == 3) {
         Matrix mirror = new Matrix(saved);
         mirror.preScale(-1.0F, 1.0F, x + image.getWidth() / 2.0F, y);
         g.setMatrix(mirror);
      }

      g.drawImage(image, x, y, image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight());
      // The matrix is restored before addRegion, so the tap area is mapped without the flip; a
      // flip about the centre covers the same rectangle anyway.
      g.setMatrix(saved);
      addRegion(g, type, x, y, image.getWidth(), image.getHeight(), key);
   }

   /**
    * Draws the arrow image at (x, y), mirrored when it points left (direction 3), as a button
    * that presses key 1 << key when tapped.
    */
   public static void drawSprite(Graphics g, int x, int y, Image image, int direction, int key) {
      drawImage(g, 1, x, y, image, direction, key, null);
   }

   /** An area of the given device type; a tap on a button area presses key 1 << key. */
   public static void drawPanel(Graphics g, int type, int x, int y, int w, int h, int key, DrawOption option) {
      addRegion(g, type, x, y, w, h, key);
   }

   /** A window item: a tap sets the scene's parameter code to its low 16 bits and presses select. */
   public static void drawWindow(Graphics g, int type, int x, int y, int w, int h, int code) {
      // dispatch treats codes of 0x10000 and above as window items; a smaller code would be taken
      // as a key bit index instead.
      addRegion(g, type, x, y, w, h, code);
   }

   private static void addRegion(Graphics g, int type, int x, int y, int w, int h, int code) {
      RectF area = new RectF(x, y, x + w, y + h);
      // Mapping through the current matrix records the area in image pixels, after any transform
      // the scene has applied; the float edges are then truncated to ints.
      g.getMatrix().mapRect(area);
      regions.addElement(new int[]{type, (int)area.left, (int)area.top, (int)area.right, (int)area.bottom, code});
   }

   /** Starts an effect on this layer; the screens pass time -1, for an effect without a timer. */
   public final Effect spawnEffect(int kind, int x, int y, int time, Object payload) {
      return EffectManager.getInstance().spawn(this, kind, x, y, null, payload);
   }

   /** Paints the stacked scenes into the panel image and draws it scaled into the layer's area. */
   @Override
   public final void draw(Graphics g) {
      int w = Pointer.getScreenWidth();
      int h = Pointer.getScreenHeight();
      // The image is rebuilt only when the screen size changes, and the old graphics and image are
      // disposed first.
      if(frame == null || frame.getWidth() != w || frame.getHeight() != h) {
         if(frame != null) {
            frameGraphics.dispose();
            frame.dispose();
         }

         frame = Image.create(w, h);
         frameGraphics = frame.getGraphics();
      }

      // Clearing before painting leaves only the areas drawn in this frame in the list.
      regions.removeAllElements();
      frameGraphics.setColor(0, 0, 0);
      frameGraphics.fillRect(0.0F, 0.0F, w, h);
      Scene[] scenes = GameLoop.getInstance().getScenes();
      for(int i = 0; i < scenes.length; ++i) {
         try {
            // save and restore around each scene keep one scene's transform or clip from reaching
            // the next one, including when paint throws.
            frameGraphics.save();
            scenes[i].paint(frameGraphics);
         } catch (Exception e) {
            // a scene that cannot be drawn is left out of this frame
            e.printStackTrace();
         } finally {
            frameGraphics.restore();
         }
      }

      // The w by h image is stretched into the layer's area; dispatch undoes this mapping with
      // getX, getY and getSize.
      g.drawImage(frame, getX(), getY(), getWidth(), getHeight(), 0, 0, w, h);
   }

   /** Called by the view for each touch; the loop hands it on in its next frame. */
   public final synchronized void queue(TouchEvent event) {
      touches.addElement(event);
   }

   /**
    * Hands the queued touches to the scene in panel pixels. A touch belongs to the area it went
    * down in (device type 17, the plain touch, outside every area); when the scene leaves a tap
    * to the default handling, a tap on a button or window item presses its key.
    */
   public final void dispatch(Scene scene) {
      for(TouchEvent event = next(); event != null; event = next()) {
         // Converts view pixels to panel pixels: subtract the layer origin, then divide by the
         // size percentage. Example: size 200 and layer x 40 turn view x 140 into panel x 50.
         event.x = (event.x - getX()) * 100 / getSize();
         event.y = (event.y - getY()) * 100 / getSize();
         event.dx = event.dx * 100 / getSize();
         event.dy = event.dy * 100 / getSize();
         // The hit test runs only for action 0. It walks from the last added region backwards, so
         // the area drawn last wins; the right and bottom edges are exclusive.
         if(event.action == 0) {
            touched = null;
            for(int i = regions.size() - 1; i >= 0 && touched == null; --i) {
               int[] r = (int[])regions.elementAt(i);
               if(r[1] <= event.x && event.x < r[3] && r[2] <= event.y && event.y < r[4]) {
                  touched = r;
               }
            }
         }

         event.device.type = touched == null ? 17 : touched[0];
         event.device.code = touched == null ? 0 : touched[5];
         // Actions 0, 8 and 12 count as pressed; for any other action, Pointer gets -1 as the
         // device type.
         boolean down = event.action == 0 || event.action == 8 || event.action == 12;
         Pointer.set(event.x, event.y, down ? event.device.type : -1);
         // A key is pressed only on action 5, only when the scene's allowsCommand returns true,
         // and only when the touch started inside an area whose type is not 17.
         if(scene.allowsCommand(event) && event.action == 5 && touched != null && touched[0] != 17) {
            int code = touched[5];
            // Example: code 4 plays 1 << 4 = 16, while code 0x20003 sets the parameter to 3 and
            // plays 0x20000.
            if(code < 0x10000) {
               UiManager.getInstance().playEffect(1 << code);
            } else {
               scene.setParam(code, code & 0xffff);
               UiManager.getInstance().playEffect(code & ~0xffff);
            }
         }
      }
   }

   private synchronized TouchEvent next() {
      // Takes touches from the head of the queue, so they are handed out in arrival order; the
      // null returned for an empty queue ends the dispatch loop.
      return touches.isEmpty() ? null : (TouchEvent)touches.remove(0);
   }
}
