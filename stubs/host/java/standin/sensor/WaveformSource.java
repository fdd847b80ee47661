package standin.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;

import taltero.benegearlib.GattUuids;

/**
 * Stands in for the sensor's ECG waveform part, on its vendor service:
 * - the waveform characteristic (notify): every 100 ms it sends the next samples of those the test handed it (in
 *   volts), up to ten to a packet: byte 0 the gain (high nibble) and the sample format code the test chose (low
 *   nibble; code n gives 8 + 2n bits a sample), byte 1 the packet sequence 0..15 (high nibble), then each sample as a
 *   two's complement count of 2.5 V / 2^bits / gain, the bits run together;
 * - the waveform-mode characteristic (read, write): gain and format as in byte 0 above, then the mode in bit 0
 *   (0 normal, 1 exercise); "*WM_EXE#" written to it turns exercise mode on, "*WM_NOR#" off;
 * - the signal-quality characteristic (read): the quality the test sets.
 */
public class WaveformSource {
    private final int format;
    private final int bits;
    private static final int PER_PACKET = 10;
    private final int gain;
    private final Queue<Double> samples = new ArrayDeque<>();
    private boolean exercise = false;
    private int signalQuality = 0;
    private int sequence = 0;
    private VendorService vendor;
    private BluetoothGattCharacteristic waveform;
    private BluetoothGattCharacteristic mode;
    private BluetoothGattCharacteristic quality;

    public WaveformSource(HeartRateSensor sensor, int gain, int format) {
        this.gain = gain;
        this.format = format;
        this.bits = 8 + 2 * format;
        sensor.extend(this::accept);
    }

    /** The smallest step between two samples that the packets can tell apart, in volts. */
    public double step() {
        return 2.5 / (1 << bits) / gain;
    }

    /** Hands the sensor samples to send, in volts. */
    public synchronized void stream(double... volts) {
        for (double v : volts) {
            samples.add(v);
        }
    }

    public synchronized void setSignalQuality(int signalQuality) {
        this.signalQuality = signalQuality;
        if (quality != null) {
            quality.setValue(new byte[]{(byte) signalQuality});
        }
    }

    public synchronized boolean isExercise() {
        return exercise;
    }

    private synchronized void accept(BluetoothGatt gatt) {
        vendor = VendorService.of(gatt);
        sequence = 0;
        waveform = vendor.add(GattUuids.waveformUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0], null);
        mode = vendor.add(GattUuids.waveformModeUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, modeValue(),
                this::modeWritten);
        quality = vendor.add(GattUuids.signalQualityUuid, BluetoothGattCharacteristic.PROPERTY_READ,
                new byte[]{(byte) signalQuality}, null);
        vendor.later(this::send, 100);
    }

    private byte[] modeValue() {
        return new byte[]{(byte) (gain << 4 | format), (byte) (exercise ? 1 : 0)};
    }

    private synchronized void modeWritten(byte[] command) {
        String text = new String(command, StandardCharsets.UTF_8);
        if (text.equals("*WM_EXE#")) {
            exercise = true;
        } else if (text.equals("*WM_NOR#")) {
            exercise = false;
        }
        // what the app reads next is the mode the sensor is in, not the command
        mode.setValue(modeValue());
    }

    private synchronized void send() {
        if (!vendor.open()) {
            return;
        }
        if (vendor.notifying(waveform) && !samples.isEmpty()) {
            int count = Math.min(PER_PACKET, samples.size());
            byte[] packet = new byte[2 + (count * bits + 7) / 8];
            packet[0] = (byte) (gain << 4 | format);
            packet[1] = (byte) (sequence << 4);
            sequence = (sequence + 1) % 16;
            int bit = 16;
            for (int i = 0; i < count; i++) {
                long raw = Math.round(samples.poll() / step()) & ((1 << bits) - 1);
                for (int b = bits - 1; b >= 0; b--, bit++) {
                    if (((raw >> b) & 1) != 0) {
                        packet[bit / 8] |= (byte) (0x80 >> (bit % 8));
                    }
                }
            }
            vendor.notify(waveform, packet);
        }
        vendor.later(this::send, 100);
    }
}
