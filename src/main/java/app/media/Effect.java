/*
 * Keeps one short-lived motion of an offset attached to a sprite layer. start resets the effect's
 * state and must run before update, because update measures time from the timestamps that start
 * records. Each update call advances offset and velocity by the time since the previous call and
 * reports when the effect has run its course.
 */
package app.media;

import kairo.android.scene.Layer;
import kairo.android.scene.Timer;

public final class Effect {

   /**
    * Wall-clock time of start; update uses it only to decide when the effect ends.
    */
   public long startTime;
   public int kind;
   public float offsetX;
   public float offsetY;
   public float velocityX;
   public float velocityY;
   public float accelX;
   public float accelY;
   public Object payload;
   public Layer sprite;
   /**
    * Time of the last start or update; the next step's seconds are measured from it.
    */
   protected long lastUpdate;
   /**
    * Comes from the timer when one is given, otherwise 0; update never reads it.
    */
   public long lifeTime;


   public final void start(Layer sprite, int kind, float offsetX, float offsetY, Timer timer, Object payload) {
      long now = System.currentTimeMillis();
      this.sprite = sprite;
      this.kind = kind;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.lastUpdate = now;
      this.startTime = now;
      this.payload = payload;
      // With a null timer the life time stays 0 instead of failing.
      long life = 0L;
      if(timer != null) {
         life = timer.getTime();
      }

      this.lifeTime = life;
      // Motion is cleared, so a reused effect stands still until its velocity or acceleration is
      // set again.
      this.velocityY = 0.0F;
      this.velocityX = 0.0F;
      this.accelY = 0.0F;
      this.accelX = 0.0F;
   }

   public final boolean update() {
      boolean finished = false;
      // an effect ends after 8 steps of 50 ms
      if((int)(System.currentTimeMillis() - this.startTime) / 50 >= 8) {
         finished = true;
      } else {
         // Moves the offset by the velocity, then adds the acceleration over the elapsed seconds.
         // A velocity that crosses zero stops at zero instead of reversing.
         double previousVelocityX = this.velocityX;
         double previousVelocityY = this.velocityY;
         // For example, velocityX 10, accelX -40 and 0.5 s move offsetX by 5, and velocityX
         // becomes -10, which crosses zero and is set to 0.
         double seconds = (System.currentTimeMillis() - this.lastUpdate) / 1000.0D;
         this.offsetX = (float)(this.offsetX + this.velocityX * seconds);
         this.offsetY = (float)(this.offsetY + this.velocityY * seconds);
         this.velocityX = (float)(this.velocityX + this.accelX * seconds);
         this.velocityY = (float)(this.velocityY + this.accelY * seconds);
         if(previousVelocityX >= 0.0D && this.velocityX < 0.0F || this.velocityX >= 0.0F && previousVelocityX < 0.0D) {
            this.velocityX = 0.0F;
         }

         if(previousVelocityY >= 0.0D && this.velocityY < 0.0F || this.velocityY >= 0.0F && previousVelocityY < 0.0D) {
            this.velocityY = 0.0F;
         }

         this.lastUpdate = System.currentTimeMillis();
      }

      return finished;
   }
}
