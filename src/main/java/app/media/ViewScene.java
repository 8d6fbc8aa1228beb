/*
 * Builds the two-layer screen, lays it out, and paints short-lived fading effects over it.
 * initialize must run before layout, draw or touch handling, since those use the static panel and
 * board fields it fills. layout measures the display, picks a board mode from the room left beside
 * the panel, sizes and places both layers, and drops the effects anchored to a layer whose size
 * changed. draw clears to black, paints the layers, draws each effect by its kind from the
 * EffectManager list, and then removes the effects whose update reports them finished. Touches are
 * passed to the panel's queue and not handled here.
 */
package app.media;

import android.graphics.Matrix;

import app.battle.MapChip;
import app.game.GameLoop;
import app.game.GameScreen;
import app.state.RanchState;
import game.Unit;
import app.map.Tile;
import kairo.android.device.StatusBar;
import kairo.android.input.TouchEvent;
import kairo.android.scene.Scene;
import kairo.android.storage.FileStore;
import kairo.android.ui.GameView;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.Image;
import kairo.android.util.DataReader;

/**
 * Scene that stacks a panel Renderer above a BoardLayer, sizes both to fit the display, and
 * draws the timed Effects on top of its layers.
 */
public final class ViewScene extends Scene {

   /**
    * Set by initialize and never cleared, which is what limits initialize to a single run of its
    * body.
    */
   protected static ViewScene instance;

   public static Renderer panel;

   public static BoardLayer board;

   protected boolean reversed;

   private ViewScene() {}

   /**
    * Builds the single instance once; later calls do nothing. Saved Renderer and BoardLayer state is
    * read before the two layers are created.
    */
   public static void initialize() {
      if(instance == null) {
         instance = new ViewScene();
         IApplication application = IApplication.getInstance();
         // reversed is true when, at first start, the display was wider than tall in landscape or
         // taller than wide in portrait. layout compares against it to pick the stacking side.
         if(!application.isPortrait()) {
            instance.reversed = application.getDisplayWidth() > application.getDisplayHeight();
         } else {
            instance.reversed = application.getDisplayWidth() < application.getDisplayHeight();
         }

         // The scene is registered with the view before its layers are created.
         GameView.getInstance().addScene(instance);
         DataReader reader = null;

         // Any read failure keeps the defaults, and the reader is closed either way.
         try {
            // The Renderer value is read before the BoardLayer value; if the first read throws,
            // the board size also keeps its default.
            reader = new DataReader(FileStore.open("system.dat"));

            Renderer.readState(reader);
            BoardLayer.readState(reader);
         } catch (Exception e) {
            // keep the defaults when the file can't be read
         } finally {
            if(reader != null) {
               reader.close();
            }
         }

         // The panel is added before the board, so it is the first layer.
         instance.layers.add(panel = Renderer.create());
         instance.layers.add(board = BoardLayer.create());
      }
   }

   @Override
   public final void layout() {
      RanchState state = RanchState.getInstance();
      GameView view = GameView.getInstance();
      EffectManager effects = EffectManager.getInstance();
      GameLoop loop = GameLoop.getInstance();
      // The frame count restarts on every layout.
      loop.setFrameCount(0);
      if(!view.isHeaderMeasured()) {
         // The returned height is discarded here; the call is made only while isHeaderMeasured is
         // false.
         view.getHeaderHeight();
      }

      if(!view.isFooterMeasured()) {
         view.measureFooter();
      }

      IApplication application = IApplication.getInstance();
      int width = application.getDisplayWidth();
      int height = application.getDisplayHeight();
      int viewWidth = GameView.getViewWidth();
      int viewHeight = view.getViewHeight();
      int span;
      // Picks the side along which panel and board are stacked (span). reversed flips the test so
      // the choice matches the startup measurement. In the first branch the board area becomes
      // square.
      if(!this.reversed && (!application.isPortrait() ? width > height : width < height) || this.reversed && (!application.isPortrait() ? width < height : width > height)) {
         // Example: landscape, not reversed, display 1280 by 720. Since width > height, this
         // branch runs, the board area becomes viewWidth square, and span is 1280.
         viewHeight = viewWidth;
         span = width;
      } else {
         // After either branch, span holds one display side and height holds the other, which the
         // status bar test compares.
         span = height;
         height = width;
      }

      // The status bar is subtracted only when the span is the longer display side.
      if(span > height) {
         span -= StatusBar.getHeight();
         viewHeight -= StatusBar.getHeight();
      }

      int scale = application.getScale();
      // Integer math truncates. Example: scale 100 gives boardScale 240 and a board scale of 75
      // (240 * 100 / 320).
      int boardScale = scale * 240 / 100;
      // The panel takes the application scale directly; Renderer then multiplies it by its saved
      // percentage.
      panel.setScale(scale);
      board.setScale(boardScale * 100 / 320);
      // The old sizes are recorded before any resizing, so the end of layout can tell which layer
      // changed.
      int oldPanelWidth = panel.getWidth();
      int oldPanelHeight = panel.getHeight();
      int oldBoardWidth = board.getWidth();
      int oldBoardHeight = board.getHeight();
      int panelSize = panel.getSize();
      int boardSize = board.getSize();
      // Example: panel size 100 gives a 240 by 240 panel.
      panel.setSize(panelSize * 240 / 100, panelSize * 240 / 100);
      // The board first takes the panel's width and viewHeight; it is resized to the full view
      // further down.
      board.setSize(panel.getWidth(), viewHeight);
      // Example with board size 100: preferred board height 160, mode 1 cap 65, and mode 2 below
      // 40 free pixels.
      int boardHeight = boardSize * 160 / 100;
      int maxBoardHeight = boardSize * 65 / 100;
      int minSpace = boardSize * 40 / 100;
      // Example: span 480 with a 240 high panel leaves space 240, which is at least the board
      // height of 160, so the level value or 0 decides the mode.
      int space = span - panel.getHeight();
      int mode;
      // Mode 2 when the room beside the panel is under minSpace, mode 1 when it cannot hold the
      // full board height. Otherwise the level's value at index 18 is used, or 0 without level
      // data.
      if(space < minSpace) {
         mode = 2;
      } else if(space < boardHeight) {
         mode = 1;
      } else if(state.levelData != null && state.levelData.values != null) {
         // The level value is used as given. Any value other than 0 or 1 sets the strip height to
         // 0 below, but only 2 forces the header hidden and gives the panel the whole view.
         mode = state.levelData.values[18];
      } else {
         mode = 0;
      }

      if(mode != board.getMode()) {
         board.setMode(mode);
      }

      if(mode != 0) {
         if(mode == 1) {
            // Mode 1 fits the board into the space left after the header, capped at
            // maxBoardHeight.
            boardHeight = space - view.getHeaderHeight();
            if(boardHeight >= maxBoardHeight) {
               boardHeight = maxBoardHeight;
            }
         } else {
            boardHeight = 0;
         }
      }

      // On the board, setY stores the strip height and does not move the layer.
      board.setY(boardHeight);
      // The header is hidden in mode 2, when panel, board and header exceed the span, and always
      // while the loop is paused.
      boolean hideHeader = false;
      if(mode == 2) {
         hideHeader = true;
      } else if(panel.getHeight() + boardHeight + view.getHeaderHeight() > span) {
         hideHeader = true;
      }

      if(loop.isPaused()) {
         hideHeader = true;
      }

      if(hideHeader != view.isHeaderHidden()) {
         view.setHeaderHidden(hideHeader);
      }

      // The full view size is read again here, with the same status bar deduction as before.
      int fullWidth = GameView.getViewWidth();
      int fullHeight = view.getViewHeight();
      if(span > height) {
         fullHeight -= StatusBar.getHeight();
      }

      // mode 2 gives the panel the whole view
      if(mode == 2) {
         panel.setSize(fullWidth, fullHeight);
         panel.setPosition(0, 0);
      } else {
         // The panel is centred horizontally and sits directly above the board strip at the
         // bottom.
         panel.setY(fullHeight - boardHeight);
         // Example: full view 480 by 800, panel 240 by 240, board 160: x = (480 - 240) / 2 = 120
         // and y = 800 - (160 + 240) = 400.
         panel.setPosition((fullWidth - panel.getWidth()) / 2, fullHeight - (boardHeight + panel.getHeight()));
      }

      // The board covers the whole view, so its centred x is always 0; its strip is drawn along
      // the bottom of this area.
      board.setSize(fullWidth, fullHeight);
      board.setPosition((fullWidth - board.getWidth()) / 2, 0);
      // Keeps a panel taller than the remaining room pinned to the top.
      if(panel.getY() < 0) {
         panel.setPosition(panel.getX(), 0);
      }

      // Effects anchored to a layer whose size changed are dropped.
      if(oldBoardWidth != board.getWidth() || oldBoardHeight != board.getHeight()) {
         effects.removeAllFor(board);
      }

      if(oldPanelWidth != panel.getWidth() || oldPanelHeight != panel.getHeight()) {
         effects.removeAllFor(panel);
      }
   }

   @Override
   public final void draw(Graphics graphics) {
      GameView view = GameView.getInstance();
      EffectManager manager = EffectManager.getInstance();
      // Clears to black before the layers, so uncovered margins stay black.
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0.0F, 0.0F, view.getWidth(), view.getHeight());
      // The layers are painted first, so every effect is drawn above them.
      super.draw(graphics);

      // frame counts 50 ms steps since the effect started. Each kind lowers alpha per frame and
      // grows the drawn area. Example: kind 0 has alpha 160 at frame 0 and 16 at frame 8.
      for(int i = 0; i < manager.effects.size; ++i) {
         try {
            Effect effect = (Effect)manager.effects.items[i];
            // The sprite's size percentage becomes a factor that scales every offset and size
            // below.
            float scale = effect.sprite.getSize() / 100.0F;
            // Example: 420 ms after the start gives frame 8.
            int frame = (int)(System.currentTimeMillis() - effect.startTime) / 50;
            GameLoop loop = GameLoop.getInstance();
            if(effect.kind == 0) {
               // The kind 0 payload is {Image, float[6]}: the draw size is in box[0..1] and the
               // source rectangle in box[2..5], each rounded to nearest.
               Object[] data = (Object[])effect.payload;
               Image image = (Image)data[0];
               float[] box = (float[])data[1];
               int alpha = 160 - frame * 18;
               // From frame 9 on, alpha is -2 or lower, so nothing is drawn; the effect stays in
               // the list until its update reports it finished.
               if(alpha > 0) {
                  // Adding grow to the size and taking half of it off x and y makes the image
                  // swell about its centre.
                  float grow = 2.5F * frame * scale;
                  float x = effect.sprite.getX() + effect.offsetX * scale - grow / 2.0F;
                  float y = effect.sprite.getY() + effect.offsetY * scale - grow / 2.0F;
                  float w = box[0] * scale;
                  float h = box[1] * scale;
                  // Every branch resets the blend to (0, 255, 0) after drawing.
                  graphics.setBlend(1, alpha, 255 - alpha);
                  graphics.drawImage(image, x, y, w + grow, grow + h, (int)(box[2] + 0.5F), (int)(box[3] + 0.5F), (int)(box[4] + 0.5F), (int)(box[5] + 0.5F));
                  graphics.setBlend(0, 255, 0);
               }
            } else if(effect.kind == 1) {
               RanchState state = RanchState.getInstance();
               // From the box, entry 1 picks the image, entries 2 to 5 give the source rectangle,
               // entries 4 and 5 also give the draw size, and entries 6 and 7 give an offset.
               int[] box = state.spriteSet.frames[70].getBox(1, 0);
               int alpha = 180 - frame * 20;
               if(alpha > 0) {
                  // Kind 1 fades from 180 in steps of 20, so it is drawn only for frames 0 to 8,
                  // growing by 3 units per frame.
                  float grow = frame * 3 * scale;
                  float x = effect.sprite.getX() + (effect.offsetX + box[6]) * scale - grow / 2.0F;
                  float y = effect.sprite.getY() + (effect.offsetY + box[7]) * scale - grow / 2.0F;
                  float w = box[4] * scale;
                  float h = box[5] * scale;
                  graphics.setBlend(1, alpha, 255 - alpha);
                  graphics.drawImage(state.spriteSet.images[box[1]], x, y, w + grow, grow + h, box[2], box[3], box[4], box[5]);
                  graphics.setBlend(0, 255, 0);
               }
            } else if(effect.kind == 2) {
               RanchState state = RanchState.getInstance();
               Unit unit = (Unit)effect.payload;
               // The kind 2 payload is a Unit. It is drawn only while shown, still in the
               // unit list and with frames. The loop stops at the first command whose type is not
               // 1 or 11.
               if(unit.isShown() && state.units.indexOf(unit) != -1 && unit.frameCount > 0) {
                  for(int n = 0; n < unit.frameCount; ++n) {
                     int[] command;
                     if(unit.drawCommands[n][0] != 1 && unit.drawCommands[n][0] != 11) {
                        command = null;
                     } else {
                        command = unit.drawCommands[n];
                     }

                     if(command == null) {
                        break;
                     }

                     // alpha does not depend on n, so once the effect has faded the loop ends at
                     // its first command.
                     int alpha = 128 - frame * 15;
                     if(alpha <= 0) {
                        break;
                     }

                     int[] animFrames = unit.getAnimFrames();
                     if(animFrames == null) {
                        break;
                     }

                     // For type 11 commands, animFrames[3] is lowered by 45 when command[3] is 7
                     // or 8, and by 30 otherwise. This shifts the grow pivot's y, which uses
                     // animFrames[3] / 2.
                     if(command[0] == 11) {
                        if(command[3] != 8 && command[3] != 7) {
                           animFrames[3] -= 30;
                        } else {
                           animFrames[3] -= 45;
                        }
                     }

                     // Matrix and filter are restored in finally, so a throwing draw cannot leave
                     // later drawing transformed or filtered.
                     Matrix savedMatrix = graphics.getMatrix();
                     boolean savedFilter = graphics.isFilter();
                     // Here grow is a factor that starts at 2 and adds 0.3 per frame, unlike kinds
                     // 0 and 1, where grow is added in pixels.
                     float grow = frame * 0.3F + 2.0F;

                     try {
                        // zoomLevel is a percentage; for example, 150 gives a zoom of 1.5.
                        float zoom = state.gameScreen.zoomLevel / 100.0F;
                        // When the loop's focus enemy is the state's focus enemy, that enemy's
                        // zoom replaces the screen zoom.
                        if(loop.getFocusScene() == state.ranchScreen) {
                           zoom = state.ranchScreen.zoomLevel / 100.0F;
                        }

                        // Scale to the sprite size, move to the sprite origin, grow about the
                        // pivot and zoom about the origin. The final shift of baseY * (1 - zoom) *
                        // scale keeps the line at baseY * scale in place as zoom changes.
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(effect.sprite.getX(), effect.sprite.getY());
                        float pivotX = effect.sprite.getX() + (int)(command[5] * scale);
                        matrix.postScale(grow, grow, pivotX, (int)((command[6] - animFrames[3] / 2) * scale) + effect.sprite.getY());
                        matrix.postScale(zoom, zoom, effect.sprite.getX(), effect.sprite.getY());
                        matrix.postTranslate(0.0F, (1.0F - zoom) * GameScreen.baseY * scale);
                        graphics.setMatrix(matrix);
                        graphics.setBlend(1, alpha, 255 - alpha);
                        graphics.setFilter(true);
                        state.drawUnit(graphics, command[5], command[6], command[3], command[4], unit);
                        graphics.setBlend(0, 255, 0);
                     } finally {
                        graphics.setFilter(savedFilter);
                        graphics.setMatrix(savedMatrix);
                     }
                  }
               }
            } else if(effect.kind == 3) {
               RanchState state = RanchState.getInstance();
               // The kind 3 payload is int[]{column, row, enemy index, direction}.
               int[] data = (int[])effect.payload;
               int column = data[0];
               int row = data[1];
               MapChip enemy = state.enemies[data[2]];
               int direction = data[3];
               // The tile's pixel position shifted by the game screen's view offset.
               int screenX = RanchState.tilePixelX(column, row) + state.gameScreen.viewOffsetX();
               int screenY = RanchState.tilePixelY(column, row) + state.gameScreen.viewOffsetY();
               // Each offset unit moves the pivot by half of a 30 by 15 pixel step.
               int pivotX = screenX + 30 + (-(enemy.getOffsetX(direction) - 1) + (enemy.getOffsetY(direction) - 1)) * 30 / 2;
               // Example: with both enemy offsets equal to 1, the pivot is (screenX + 30, screenY
               // + 15 - statY).
               int pivotY = (-(enemy.getOffsetX(direction) - 1) - (enemy.getOffsetY(direction) - 1)) * 15 / 2 + (screenY + 15) - enemy.statY;
               int alpha = 128 - frame * 15;
               if(alpha > 0) {
                  Matrix savedMatrix = graphics.getMatrix();
                  boolean savedFilter = graphics.isFilter();
                  // Kind 3 grows slowly, by 5 percent per frame from 1.0, and fades at the same
                  // rate as kind 2.
                  float grow = frame * 0.05F + 1.0F;

                  try {
                     float zoom = state.gameScreen.zoomLevel / 100.0F;
                     Matrix matrix = new Matrix();
                     matrix.postScale(scale, scale);
                     matrix.postTranslate(effect.sprite.getX(), effect.sprite.getY());
                     matrix.postScale(grow, grow, (int)(pivotX * scale) + effect.sprite.getX(), (int)(pivotY * scale) + effect.sprite.getY());
                     matrix.postScale(zoom, zoom, effect.sprite.getX(), effect.sprite.getY());
                     matrix.postTranslate(0.0F, GameScreen.baseY * (1.0F - zoom) * scale);
                     graphics.setMatrix(matrix);
                     graphics.setBlend(1, alpha, 255 - alpha);
                     graphics.setFilter(true);
                     // The chip is raised by the tile's draw lift, and sprite 43 is then drawn at
                     // the tile position raised by the enemy's statY, both under the same matrix
                     // and blend.
                     state.drawChip(graphics, enemy, screenX, screenY - state.tileMap.tiles[row][column].getDrawLift());
                     Tile tile = state.tileMap.tiles[row][column];
                     state.sprites.draw(graphics, tile.pixelX + state.gameScreen.viewOffsetX(), state.gameScreen.viewOffsetY() + tile.pixelY - enemy.statY, 43, 0);
                     graphics.setBlend(0, 255, 0);
                  } finally {
                     graphics.setFilter(savedFilter);
                     graphics.setMatrix(savedMatrix);
                  }
               }
            }
         } catch (Exception e) {
            // skip an effect that cannot be drawn
         }
      }

      // drop the effects that have run out
      for(int i = manager.effects.size - 1; i >= 0; --i) {
         // Walks backwards so remove(i) does not skip the next entry. An effect that threw while
         // drawing is still aged and removed here.
         if(((Effect)manager.effects.items[i]).update()) {
            manager.effects.remove(i);
         }
      }
   }

   /** Touches on the view go to the panel, which hands them to the current scene. */
   @Override
   public final boolean allowsCommand(TouchEvent event) {
      // Every event is queued on the panel, and false is returned for all of them; the panel's
      // dispatch hands them to the scene later.
      panel.queue(event);
      return false;
   }

   @Override
   public final void drawOverlay(Graphics graphics) {
      // The overlay is drawn only while the board is visible and either layer is active.
      if(board.visible && (board.isActive() || panel.isActive())) {
         super.drawOverlay(graphics);
      }

   }
}
