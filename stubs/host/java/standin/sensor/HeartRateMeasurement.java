package standin.sensor;

/**
 * Stands in for the heart-rate sensor's measurement encoder: turns one heart rate into the value of
 * the standard Heart Rate Measurement characteristic (flags, 8- or 16-bit rate, one RR interval in
 * 1/1024 s computed from the rate).
 */
public final class HeartRateMeasurement {
    private HeartRateMeasurement() {
    }

    public static byte[] encode(int heartRate) {
        // Unlike a real sensor, which sends the intervals it measured, this one follows from the
        // rate: 60 bpm gives 1024.
        int rr = Math.round(60f * 1024f / heartRate);
        if (heartRate > 255) {
            return new byte[]{0x11, (byte) heartRate, (byte) (heartRate >> 8), (byte) rr, (byte) (rr >> 8)};
        }
        return new byte[]{0x10, (byte) heartRate, (byte) rr, (byte) (rr >> 8)};
    }

    public static int rrOf(int heartRate) {
        return Math.round(60f * 1024f / heartRate);
    }
}
