package standin.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import taltero.benegearlib.GattUuids;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the sensor's record-log store, on its vendor service, and for the record-log flag in its
 * advertisement:
 * - the advertisement carries the vendor's 128-bit structure, its byte 10 the store's kind: 0xF1 for a sensor that
 *   keeps one log (kind 1), a record-mode bit (0x20) for one that keeps logs of several types (kind 2), 0x00 for one
 *   without a record mode;
 * - the time characteristic (read): the sensor's clock, seconds since 2000, 4 bytes little-endian;
 * - the record-log characteristic (read, write, notify): read, it answers a 9-byte header of the log at hand (its
 *   length as the app counts it, its type, its index; a last byte making the byte sum 0). Kind 1 has its one log at
 *   hand; kind 2 takes "*hrv_read#", "*hr_read#", "*ei_read#", "*anw_read#", "*nw_read#" to put the first log of
 *   that type at hand (length 0 when it has none) and "*next#" to put the next one at hand (the last one stays).
 *   "*pack_N=1#" sends the log at hand as 20-byte packets: sequence 0, type, effective length, total length (24
 *   bits: payload plus 11 header bytes, 15 for exercise density), two settings bytes (gain, or G and T), start
 *   seconds, stop seconds (exercise density only), payload; then sequence 1, 2, ... with 19 payload bytes each; then
 *   "*end#". A kind 2 store sends a heart-rate log's payload newest first. A request written before the app has
 *   enabled notifications is answered once it has.
 */
public class RecordLogStore {
    private final Handler handler = new Handler(Looper.getMainLooper());
    public static final int HR = 0;
    public static final int NORMAL_WAVEFORM = 3;
    public static final int ABNORMAL_WAVEFORM = 5;
    public static final int EXERCISE_DENSITY = 16;
    public static final int HRV = 64;

    /** One record log as the sensor keeps it. */
    public static class Log {
        final int type;
        final long startSeconds;
        final long stopSeconds;
        final int setting1;
        final int setting2;
        final int effectiveLength;
        final byte[] payload;

        Log(int type, long startSeconds, long stopSeconds, int setting1, int setting2, int effectiveLength, byte[] payload) {
            this.type = type;
            this.startSeconds = startSeconds;
            this.stopSeconds = stopSeconds;
            this.setting1 = setting1;
            this.setting2 = setting2;
            this.effectiveLength = effectiveLength;
            this.payload = payload;
        }

        /** Heart rates, one byte each, taken once every interval from the start (seconds since 2000). */
        public static Log heartRates(long startSeconds, int... heartRates) {
            byte[] payload = new byte[heartRates.length];
            for (int i = 0; i < heartRates.length; i++) {
                payload[i] = (byte) heartRates[i];
            }
            return new Log(HR, startSeconds, 0, 0, 0, 0, payload);
        }

        /**
         * Exercise density between start and stop (seconds since 2000) at the given G (tenths) and T (seconds): the
         * count in each of the 96 heart-rate bins ("<96", 97, ..., ">191"; those not given hold 0), then the total
         * counter, 16 bits each.
         */
        public static Log exerciseDensity(long startSeconds, long stopSeconds, int g, int t, int... counts) {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            int counter = 0;
            for (int bin = 0; bin < 96; bin++) {
                int count = bin < counts.length ? counts[bin] : 0;
                payload.write(count);
                payload.write(count >> 8);
                counter += count;
            }
            payload.write(counter);
            payload.write(counter >> 8);
            return new Log(EXERCISE_DENSITY, startSeconds, stopSeconds, g, t, 0, payload.toByteArray());
        }

        int headerSize() {
            return type == EXERCISE_DENSITY || type == 4 ? 15 : 11;
        }

        /** The length the header of a log gives: its records for HRV, its bytes for the rest. */
        int length() {
            return type == HRV ? payload.length / effectiveLength : payload.length;
        }
    }

    private final HeartRateSensor sensor;
    private final int kind;
    private final List<Log> logs = new ArrayList<>();
    private VendorService vendor;
    private BluetoothGattCharacteristic recLog;
    private int selectedType = -1;
    private int cursor = 0;

    /** A store of the given kind (1 or 2) holding the given logs; kind 0 is a sensor without one. */
    public RecordLogStore(HeartRateSensor sensor, int kind, Log... logs) {
        this.sensor = sensor;
        this.kind = kind;
        this.logs.addAll(Arrays.asList(logs));
        sensor.extend(this::accept);
    }

    /** Sends one advertisement with the sensor's name and the record-log flag of the store. */
    public void advertise() {
        BluetoothDevice device = sensor.getDevice();
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] vendorUuid = new byte[16];
        vendorUuid[8] = 100;
        vendorUuid[9] = (byte) 0xA1;
        vendorUuid[10] = (byte) (kind == 1 ? 0xF1 : kind == 2 ? 0x20 : 0x00);
        byte[] base = {0x1C, 0x41, 0x0C, (byte) 0xDA, (byte) 0xEA};
        System.arraycopy(base, 0, vendorUuid, 11, base.length);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(1);
        record.write(6);
        record.write(17);
        record.write(7);
        record.write(vendorUuid, 0, vendorUuid.length);
        record.write(name.length + 1);
        record.write(9);
        record.write(name, 0, name.length);
        // Unlike a real scan result, the RSSI is fixed at -50 whatever rssi the sensor was given,
        // and the timestamp comes from System.nanoTime rather than the elapsed-realtime clock
        // Android uses.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, System.nanoTime());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        // Every registered callback gets the result. Android would first apply each scan's filters
        // and settings, which are ignored here.
        for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void accept(BluetoothGatt gatt) {
        vendor = VendorService.of(gatt);
        long now = System.currentTimeMillis() / 1000 - 946684800L;
        // The clock is read once per connection, so unlike a real sensor's clock this value does
        // not advance between reads.
        vendor.add(GattUuids.timeSyncUuid, BluetoothGattCharacteristic.PROPERTY_READ,
                new byte[]{(byte) now, (byte) (now >> 8), (byte) (now >> 16), (byte) (now >> 24)}, null);
        selectedType = kind == 1 && !logs.isEmpty() ? logs.get(0).type : -1;
        cursor = 0;
        recLog = vendor.add(GattUuids.recLogDataUuid, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                header(), this::command);
    }

    private List<Log> ofSelectedType() {
        List<Log> selected = new ArrayList<>();
        for (Log log : logs) {
            if (log.type == selectedType) {
                selected.add(log);
            }
        }
        return selected;
    }

    private Log atHand() {
        List<Log> selected = ofSelectedType();
        return cursor < selected.size() ? selected.get(cursor) : null;
    }

    private byte[] header() {
        Log log = atHand();
        int length = log == null ? 0 : log.length();
        int type = log == null ? Math.max(selectedType, 0) : log.type;
        byte[] header = {0x01, (byte) length, (byte) (length >> 8), (byte) type, (byte) cursor, (byte) (cursor >> 8),
                (byte) (cursor >> 16), (byte) (cursor >> 24), 0};
        byte sum = 0;
        for (byte b : header) {
            sum += b;
        }
        header[8] = (byte) -sum;
        return header;
    }

    private void command(byte[] written) {
        String command = new String(written, StandardCharsets.US_ASCII);
        if (command.endsWith("_read#")) {
            String type = command.substring(1, command.indexOf("_read#"));
            selectedType = type.equals("hrv") ? HRV : type.equals("hr") ? HR : type.equals("ei") ? EXERCISE_DENSITY
                    : type.equals("anw") ? ABNORMAL_WAVEFORM : NORMAL_WAVEFORM;
            cursor = 0;
        } else if (command.equals("*next#")) {
            if (cursor + 1 < ofSelectedType().size()) {
                cursor++;
            }
        } else if (command.equals("*pack_N=1#")) {
            send(atHand());
        }
        // the app reads back what the characteristic holds after its write: the header of the log at hand
        recLog.setValue(header());
    }

    private void send(Log log) {
        if (log == null) {
            return;
        }
        byte[] payload = log.payload.clone();
        if (kind == 2 && log.type == HR) {
            for (int i = 0; i < payload.length; i++) {
                payload[i] = log.payload[payload.length - 1 - i];
            }
        }
        int total = payload.length + log.headerSize();
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        first.write(0);
        first.write(log.type);
        first.write(log.effectiveLength);
        first.write(total);
        first.write(total >> 8);
        first.write(total >> 16);
        first.write(log.setting1);
        first.write(log.setting2);
        for (long seconds : log.type == EXERCISE_DENSITY || log.type == 4
                ? new long[]{log.startSeconds, log.stopSeconds} : new long[]{log.startSeconds}) {
            for (int i = 0; i < 4; i++) {
                first.write((int) (seconds >> (8 * i)));
            }
        }
        int sent = Math.min(20 - first.size(), payload.length);
        first.write(payload, 0, sent);
        List<byte[]> packets = new ArrayList<>();
        packets.add(Arrays.copyOf(first.toByteArray(), 20));
        for (int sequence = 1; sent < payload.length; sequence++) {
            byte[] packet = new byte[20];
            packet[0] = (byte) sequence;
            int n = Math.min(19, payload.length - sent);
            System.arraycopy(payload, sent, packet, 1, n);
            sent += n;
            packets.add(packet);
        }
        packets.add("*end#".getBytes(StandardCharsets.US_ASCII));
        deliver(packets);
    }

    /** Sends the packets once the app listens to the characteristic, keeping them until then. */
    private void deliver(final List<byte[]> packets) {
        if (!vendor.notifying(recLog)) {
            handler.postDelayed(() -> deliver(packets), 100);
            return;
        }
        for (byte[] packet : packets) {
            vendor.notify(recLog, packet);
        }
    }
}
