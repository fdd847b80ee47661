package taltero.benegearlib;

/**
 * Shared static signal flags, returned to their initial values by HeartRateTimer.reset().
 */
class SignalState {
    static boolean signalLost = false;
    static int lostCount = 0;

    public static void reset() {
        signalLost = false;
        lostCount = 0;
    }
}
