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
 * Stands in for a sensor's vendor advertising, which carries its readings without a connection: a complete list
 * of one 128-bit service UUID whose top five bytes are the vendor mark and whose low bytes hold, from byte 8 down,
 * the battery level and two fields of one type byte and three value bytes (heart rate as type 0x31, steps as type
 * 0x32), followed by the complete local name. It puts the result on Robolectric's LE scanner as
 * SensorAdvertisement does.
 */
public final class VendorAdvertisement {
    private VendorAdvertisement() {
    }

    public static byte[] payload(String name, int battery, int heartRate, int steps) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] uuid = new byte[16];
        uuid[0] = (byte) steps;
        uuid[1] = (byte) (steps >> 8);
        uuid[2] = (byte) (steps >> 16);
        uuid[3] = 0x32;
        uuid[4] = (byte) heartRate;
        uuid[7] = 0x31;
        uuid[8] = (byte) battery;
        uuid[9] = (byte) 0xA1;
        uuid[11] = 0x1C;
        uuid[12] = 0x41;
        uuid[13] = 0x0C;
        uuid[14] = (byte) 0xDA;
        uuid[15] = (byte) 0xEA;
        byte[] record = new byte[3 + 2 + uuid.length + 2 + nameBytes.length];
        int i = 0;
        record[i++] = 0x02;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = (byte) (uuid.length + 1);
        record[i++] = 0x07;
        System.arraycopy(uuid, 0, record, i, uuid.length);
        i += uuid.length;
        record[i++] = (byte) (nameBytes.length + 1);
        record[i++] = 0x09;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        return record;
    }

    public static void advertise(BluetoothDevice device, String name, int rssi, int battery, int heartRate, int steps) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(payload(name, battery, heartRate, steps)),
                rssi, System.nanoTime());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
            // As in SensorAdvertisement, each running scan gets this result regardless of its
            // filters or settings; Android reports only to scans whose filters match.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
