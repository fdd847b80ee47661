/*
 * Heart-rate timing state lives in static fields, so the whole process shares one set of values.
 * setAge derives the shortest allowed beat interval, and getHeartRates turns the two stored
 * intervals into beats per minute. reset clears the timing fields, though not index or total, and
 * also resets ThresholdDefaults, ResultCounters and SignalState.
 */
package taltero.benegearlib;

public class HeartRateTimer {
   private static int beatCount = 0;
   private static int age = 0;
   private static float maxBeatInterval = 0.0F;
   private static float interval1 = 0.0F;
   private static float interval2 = 0.0F;
   private static float lastInterval = 0.0F;
   private static float intervalSum = 0.0F;
   private static float prevTime = 0.0F;
   private static float currentTime = 0.0F;
   private static float elapsed = 0.0F;
   private static int index = 0;
   private static int total = 0;
   private static int[] history = new int[32];
   private static int writeIndex = 0;
   private static int readIndex = 0;
   private static int flags = 0;

   /**
    * For example, age 40 gives 60000 / 180 ≈ 333.3 ms, and age 220 divides by zero to give float
    * Infinity instead of throwing.
    */
   public static int setAge(int age) {
      HeartRateTimer.age = age;
      // beat interval in ms at the age-based maximum heart rate (220 - age)
      maxBeatInterval = 60000.0F / (float)(220 - age);
      return 0;
   }

   public static int[] getHeartRates() {
      int[] rates = new int[]{0, 0};
      if(interval1 != 0.0F) {
         // The interval is truncated to int before dividing, so 750.9 becomes 750 and gives 80
         // bpm; an interval between 0 and 1 truncates to 0 and throws ArithmeticException.
         rates[0] = 60000 / (int)interval1;
      }

      if(interval2 != 0.0F) {
         rates[1] = 60000 / (int)interval2;
      }

      return rates;
   }

   public static int getTotal() {
      return total;
   }

   public static int reset() {
      beatCount = 0;
      age = 0;
      maxBeatInterval = 0.0F;
      interval1 = 0.0F;
      interval2 = 0.0F;
      lastInterval = 0.0F;
      intervalSum = 0.0F;
      prevTime = 0.0F;
      currentTime = 0.0F;
      elapsed = 0.0F;
      history = new int[32];
      writeIndex = 0;
      readIndex = 0;
      flags = 0;
      ThresholdDefaults.resetDefaults();
      ResultCounters.clear();
      SignalState.reset();
      return 0;
   }
}
