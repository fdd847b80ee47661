package standin.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the heart-rate sensor's advertising: builds the advertising payload (flags, the
 * 16-bit Heart Rate service with the current rate after it, the complete local name) and puts it
 * on Robolectric's LE scanner, reaching scans already running and scans started later.
 */
public final class SensorAdvertisement {
    private SensorAdvertisement() {
    }

    public static byte[] payload(String name, int heartRate) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[3 + 5 + 2 + nameBytes.length];
        int i = 0;
        record[i++] = 0x02;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = 0x04;
        record[i++] = 0x03;
        record[i++] = 0x0D;
        record[i++] = 0x18;
        record[i++] = (byte) heartRate;
        record[i++] = (byte) (nameBytes.length + 1);
        record[i++] = 0x09;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        return record;
    }

    public static void advertise(BluetoothDevice device, String name, int heartRate, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(payload(name, heartRate)), rssi,
                System.nanoTime());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
            // Each running scan gets this result whatever its filters, unlike Android, which
            // reports only to scans whose filters match.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
