/*
 * Hands out one shared, lazily created manager that recycles Effect objects. allocated keeps every
 * Effect it has created, and effects holds the active ones. spawn reuses the first allocated
 * effect that is not active, creating one only when none is free. removeAllFor takes a sprite's
 * effects out of the active pool, which frees them for later spawns.
 */
package app.media;

import kairo.android.scene.Layer;
import kairo.android.scene.Timer;
import kairo.android.util.Pool;

public final class EffectManager {

   protected static EffectManager instance;
   private Pool<Effect> allocated;
   public Pool<Effect> effects;


   private EffectManager() {
      this.effects = new Pool<>();
      this.allocated = new Pool<>();
   }

   public static EffectManager getInstance() {
      EffectManager manager;
      if(instance != null) {
         manager = instance;
      } else {
         manager = new EffectManager();
         instance = manager;
      }

      return manager;
   }

   public final Effect spawn(Layer sprite, int kind, float offsetX, float offsetY, Timer timer, Object payload) {
      // reuse an allocated effect that is no longer active
      Effect effect = null;
      // Each candidate is checked against the whole active pool, so the search grows with both
      // pool sizes.
      for(int i = 0; i < this.allocated.size; ++i) {
         Effect candidate = (Effect)this.allocated.items[i];
         if(!this.effects.contains(candidate)) {
            effect = candidate;
            break;
         }
      }

      if(effect == null) {
         effect = new Effect();
         this.allocated.add(effect);
      }

      effect.start(sprite, kind, offsetX, offsetY, timer, payload);
      // While it is in the active pool, the effect cannot be handed out again.
      this.effects.add(effect);
      return effect;
   }

   public final void removeAllFor(Layer sprite) {
      // Runs from the end, so a removal only touches indices that were already checked.
      for(int i = this.effects.size - 1; i >= 0; --i) {
         if(((Effect)this.effects.items[i]).sprite == sprite) {
            this.effects.remove(i);
         }
      }

   }
}
