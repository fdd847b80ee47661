package taltero.benegearlib;

/**
 * Static threshold settings shared process-wide; resetDefaults restores threshold 80 and zeroes
 * the rest.
 */
class ThresholdDefaults {
    static int threshold = 80;
    static int lastValue = 0;
    static int offset = 0;

    public static void resetDefaults() {
        threshold = 80;
        lastValue = 0;
        offset = 0;
    }
}
