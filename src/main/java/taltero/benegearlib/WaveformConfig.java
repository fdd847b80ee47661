package taltero.benegearlib;

/**
 * Waveform settings of one session: the data mode and gain reported by the device, its mode flags
 * and the packet sequence expected next. A data mode of 0 means no mode report has arrived yet.
 */
class WaveformConfig {
    /**
     * All four fields start at 0, so a fresh config expects packet sequence 0 first and reports no
     * mode flags.
     */
    private int dataMode = 0;
    private int gain = 0;
    private int expectedSequence = 0;
    private int modeFlags = 0;

    int getDataMode() {
        return dataMode;
    }

    void setDataMode(int dataMode) {
        this.dataMode = dataMode;
    }

    int getGain() {
        return gain;
    }

    void setGain(int gain) {
        this.gain = gain;
    }

    int getExpectedSequence() {
        return expectedSequence;
    }

    /**
     * Stored as given, with no range check or wraparound.
     */
    void setExpectedSequence(int expectedSequence) {
        this.expectedSequence = expectedSequence;
    }

    void setModeFlags(int modeFlags) {
        this.modeFlags = modeFlags;
    }
}
