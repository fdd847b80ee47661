/*
 * A Thread subclass that only stores duration, delay, repeat and speed as int fields with
 * accessors; run is not overridden, so start runs Thread's default run.
 */
package taltero.benegearlib;

class IntervalThread extends Thread {
   private int duration;
   private int delay;
   private int repeat;
   private int speed;

   public int getDuration() {
      return this.duration;
   }

   public void setSpeed(int speed) {
      this.speed = speed;
   }

   public int getDelay() {
      return this.delay;
   }

   public void setDuration(int duration) {
      this.duration = duration;
   }

   public int getRepeat() {
      return this.repeat;
   }

   public void setDelay(int delay) {
      this.delay = delay;
   }

   public void setRepeat(int repeat) {
      this.repeat = repeat;
   }
}
