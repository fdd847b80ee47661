/*
 * Runs BluetoothLeService under Robolectric against HeartRateSensor test devices and checks the
 * local broadcasts it sends. setUp registers one receiver for five prefixed actions, then builds
 * the service, takes it back through its binder and initializes it; tearDown closes it after each
 * test. Each test starts work, advances the main looper with run() so posted and delayed tasks
 * fire, and then filters the collected intents by action with of(). The cases cover two
 * advertisers, a scan result without a record, a connect–notify–disconnect round trip and an
 * address that never answers.
 */
package taltero.benegearlib;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.sensor.HeartRateMeasurement;
import standin.sensor.HeartRateSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private final List<Intent> received = new ArrayList<>();
    private BluetoothLeService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the service is created, so its scan and connect paths run with these
        // permissions from the start.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"SCAN_BLE", "ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED",
                "ACTION_GATT_SERVICES_DISCOVERED", "ACTION_DATA_AVAILABLE"}) {
            // Actions are stored with the full prefix, and of() adds the same prefix when
            // filtering, so the two strings must stay identical.
            filter.addAction("taltero.bluetooth.le." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents are kept in arrival order; the connect test relies on this order to
                // compare the connected and services-discovered broadcasts.
                received.add(intent);
            }
        }, filter);
        BluetoothLeService created = Robolectric.buildService(BluetoothLeService.class).create().get();
        // The instance under test is the one fromBinder returns from onBind's binder, so the
        // binder handoff is exercised as a bound client would use it.
        service = BluetoothLeService.fromBinder(created.onBind(new Intent(app, BluetoothLeService.class)));
        assertTrue(service.initialize());
    }

    @After
    public void tearDown() {
        service.close();
    }

    /** Runs the main looper for the given time, a little at a time, so the dispatcher thread's work lands too. */
    private void run(long millis) throws InterruptedException {
        // For millis = 500, t takes 0, 100, 200, 300 and 400: five slices that give 500 ms of
        // looper time and 25 ms of real sleep. Any millis from 1 to 100 runs one slice, and 0 runs
        // none.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private List<Intent> of(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals("taltero.bluetooth.le." + action)) list.add(intent);
        }
        return list;
    }

    @Test
    public void scanReportsBothSensorsWithNameAndRssi() throws Exception {
        HeartRateSensor first = new HeartRateSensor("C0:11:22:33:44:01", "HRM-A", -48, 70);
        HeartRateSensor second = new HeartRateSensor("C0:11:22:33:44:02", "HRM-B", -77, 90);
        // One sensor advertises before startScan and the other after it, so the count of two
        // covers both an earlier and a later advertiser.
        first.advertise();
        service.startScan();
        second.advertise();
        run(500);

        List<Intent> scans = of("SCAN_BLE");
        assertEquals(2, scans.size());
        // The two broadcasts may come in either order; the loop tells them apart by address.
        for (Intent scan : scans) {
            BluetoothDevice device = scan.getParcelableExtra("device");
            if (device.getAddress().equals("C0:11:22:33:44:01")) {
                assertEquals("HRM-A", device.getName());
                assertEquals(-48, scan.getIntExtra("rssi", 0));
            } else {
                assertEquals("C0:11:22:33:44:02", device.getAddress());
                assertEquals("HRM-B", device.getName());
                assertEquals(-77, scan.getIntExtra("rssi", 0));
            }
        }
    }

    @Test
    public void scanResultWithoutRecordIsStillReported() throws Exception {
        // No HeartRateSensor exists for this address. The result, with a null scan record, is
        // delivered by hand to every registered scan callback.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:04");
        service.startScan();
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(device, null, -70, System.nanoTime()));
        }
        run(500);

        // A result without a scan record still gives exactly one SCAN_BLE broadcast carrying its
        // RSSI.
        assertEquals(1, of("SCAN_BLE").size());
        assertEquals(-70, of("SCAN_BLE").get(0).getIntExtra("rssi", 0));
    }

    @Test
    public void connectNotifyHeartRatesThenDisconnect() throws Exception {
        int[] heartRates = {72, 75, 131, 64};
        // The sensor is created but never advertised; connect() is given its address directly.
        new HeartRateSensor("C0:11:22:33:44:03", "HRM-C", -60, heartRates);
        String address = "C0:11:22:33:44:03";

        assertTrue(service.connect(address));
        run(1000);
        assertEquals(1, of("ACTION_GATT_CONNECTED").size());
        assertEquals(1, of("ACTION_GATT_SERVICES_DISCOVERED").size());
        // The connected broadcast must arrive before the services-discovered one; indexOf over
        // received compares their positions.
        assertTrue(received.indexOf(of("ACTION_GATT_CONNECTED").get(0))
                < received.indexOf(of("ACTION_GATT_SERVICES_DISCOVERED").get(0)));

        // as the app does once services are discovered
        BluetoothGatt gatt = service.getBluetoothGatt(address);
        // Enabling notification on the heart-rate characteristic is what makes the sensor's rates
        // arrive as DATA_AVAILABLE broadcasts.
        service.setCharacteristicNotification(address, gatt.getService(UUID.fromString(GattUuids.HEART_RATE_SERVICE_UUID))
                .getCharacteristic(BluetoothLeService.heartRateUuid), true);
        run(6000);

        List<String> rates = new ArrayList<>();
        for (Intent data : of("ACTION_DATA_AVAILABLE")) {
            String type = data.getStringExtra("taltero.bluetooth.le.DATA_TYPE");
            if (BluetoothLeService.DATA_TYPE_HEART_RATE.equals(type)) {
                rates.add(data.getStringExtra("taltero.bluetooth.le.EXTRA_DATA"));
            } else {
                // Any DATA_AVAILABLE broadcast that is not a heart rate must be the notify
                // acknowledgement, whose data is "enable".
                assertEquals("taltero.bluetooth.le.DATA_TYPE_HEART_RATE_NOTIFY", type);
                assertEquals("enable", data.getStringExtra("taltero.bluetooth.le.EXTRA_DATA"));
            }
        }
        List<String> expected = new ArrayList<>();
        for (int heartRate : heartRates) {
            // Each expected entry is the rate, a comma and rrOf of that rate; for 72 it is "72,"
            // followed by rrOf(72).
            expected.add(heartRate + "," + HeartRateMeasurement.rrOf(heartRate));
        }
        // A list comparison checks order and count as well, so a missing, repeated or reordered
        // rate fails.
        assertEquals(expected, rates);

        service.disconnect(address);
        run(500);
        assertEquals(1, of("ACTION_GATT_DISCONNECTED").size());
        // The device list is empty once the disconnected broadcast has arrived.
        assertEquals(0, service.getDeviceList().size());
    }

    @Test
    public void addressThatNeverAnswersIsNotReportedConnected() throws Exception {
        // connect() returns true even for an address with no sensor behind it, so true means only
        // that the attempt started.
        assertTrue(service.connect("C0:11:22:33:44:09"));
        run(5000);
        // Over 5 s of looper time, no connected broadcast and no device-list entry may appear.
        assertEquals(0, of("ACTION_GATT_CONNECTED").size());
        assertEquals(0, service.getDeviceList().size());
    }
}
