package standin.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import taltero.benegearlib.GattUuids;

/**
 * Stands in for the sensor's anaerobic-threshold (AT) test part and the treadmill linked to it, on the sensor's vendor
 * service:
 * - the AT test characteristic (write, notify) keeps each command written to it ("*AT_START=&lt;age&gt;#",
 *   "*AT_RESULT#", "*AT_STOP#") and answers it with "*ACK=1#"; a test runs from the start command to the stop
 *   command, and while it runs the sensor reports the A% and AT values the test hands it ("*A%=nnn%#", "*AT=nnn#");
 * - the treadmill characteristic (write, notify) keeps each frame written to it and answers a start frame (55 AA 09 ..)
 *   and a stop frame (55 AA BE ..) with a 12-byte frame of the same kind (the frame cut or filled to twelve bytes), which tells
 *   that the treadmill has started or stopped.
 */
public class AtTestSensor {
    private final List<String> commands = new ArrayList<>();
    private final List<byte[]> treadmillFrames = new ArrayList<>();
    private boolean running = false;
    private VendorService vendor;
    private BluetoothGattCharacteristic atTest;
    private BluetoothGattCharacteristic treadmill;

    public AtTestSensor(HeartRateSensor sensor) {
        sensor.extend(this::accept);
    }

    /** The commands written to the AT test characteristic, in order. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** Frame kinds (byte 2) written to the treadmill, in order. */
    public synchronized List<Integer> treadmillFrameKinds() {
        List<Integer> kinds = new ArrayList<>();
        for (byte[] frame : treadmillFrames) {
            kinds.add(frame.length > 2 ? frame[2] & 0xFF : -1);
        }
        return kinds;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** Reports the anaerobic percentage while a test runs. */
    public synchronized void reportPercent(int percent) {
        if (running) {
            vendor.notify(atTest, String.format("*A%%=%03d%%#", percent).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reports the anaerobic threshold heart rate while a test runs. */
    public synchronized void reportThreshold(int heartRate) {
        if (running) {
            vendor.notify(atTest, ("*AT=" + heartRate + "#").getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void accept(BluetoothGatt gatt) {
        vendor = VendorService.of(gatt);
        int properties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        atTest = vendor.add(GattUuids.atTestUuid, properties, new byte[0], this::atTestWritten);
        treadmill = vendor.add(GattUuids.treadmillUuid, properties, new byte[0], this::treadmillWritten);
    }

    private synchronized void atTestWritten(byte[] value) {
        String command = new String(value, StandardCharsets.UTF_8);
        commands.add(command);
        if (command.startsWith("*AT_START=")) {
            running = true;
        } else if (command.equals("*AT_STOP#")) {
            running = false;
        }
        vendor.notify(atTest, "*ACK=1#".getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void treadmillWritten(byte[] frame) {
        treadmillFrames.add(frame.clone());
        if (frame.length > 2 && (frame[0] & 0xFF) == 0x55 && (frame[1] & 0xFF) == 0xAA
                && ((frame[2] & 0xFF) == 0x09 || (frame[2] & 0xFF) == 0xBE)) {
            vendor.notify(treadmill, Arrays.copyOf(frame, 12));
        }
    }
}
