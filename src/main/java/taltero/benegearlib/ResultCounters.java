package taltero.benegearlib;

/**
 * Process-wide static tallies of beats, misses, errors, pauses and dropouts, which clear sets to
 * zero.
 */
class ResultCounters {
    static int totalBeats = 0;
    static int missedBeats = 0;
    static int errors = 0;
    static int pauses = 0;
    static int dropouts = 0;

    public static void clear() {
        totalBeats = 0;
        missedBeats = 0;
        errors = 0;
        pauses = 0;
        dropouts = 0;
    }
}
