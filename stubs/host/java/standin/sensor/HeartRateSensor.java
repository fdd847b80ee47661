package standin.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

import taltero.benegearlib.GattUuids;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for one heart-rate sensor on Robolectric's Bluetooth shadows: it advertises under its
 * name and address, accepts a GATT connection, offers the Heart Rate service (measurement with its
 * client config descriptor), and once a second, while connected and while the client config holds
 * the enable value that the service wrote, notifies the next of the heart rates it was given.
 */
public class HeartRateSensor {
    private final String name;
    private final int rssi;
    private final BluetoothDevice device;
    private final Queue<Integer> heartRates = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic measurement;
    private BluetoothGattDescriptor clientConfig;
    private final List<Consumer<BluetoothGatt>> extensions = new ArrayList<>();

    public HeartRateSensor(String address, String name, int rssi, int... heartRates) {
        this.name = name;
        this.rssi = rssi;
        for (int heartRate : heartRates) {
            this.heartRates.add(heartRate);
        }
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Lets another part of the sensor offer its services on each new connection, before the link comes up. */
    public void extend(Consumer<BluetoothGatt> extension) {
        extensions.add(extension);
    }

    /**
     * Sends one advertisement carrying the first heart rate not yet notified.
     */
    public void advertise() {
        int heartRate = heartRates.isEmpty() ? 0 : heartRates.peek();
        SensorAdvertisement.advertise(device, name, heartRate, rssi);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(heartRateService(shadowGatt));
        for (Consumer<BluetoothGatt> extension : extensions) {
            extension.accept(newGatt);
        }
        // the link comes up after the connect call has returned, as with a real device
        handler.post(() -> shadowGatt.notifyConnection(device.getAddress()));
        handler.postDelayed(this::beat, 1000);
    }

    private BluetoothGattService heartRateService(ShadowBluetoothGatt shadowGatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.HEART_RATE_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.HEART_RATE_MEASUREMENT_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        clientConfig = new BluetoothGattDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_DESCRIPTOR),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        measurement.addDescriptor(clientConfig);
        service.addCharacteristic(measurement);
        shadowGatt.allowCharacteristicNotification(measurement);
        return service;
    }

    private void beat() {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        if (!shadowGatt.isConnected()) {
            return;
        }
        if (Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                && !heartRates.isEmpty()) {
            byte[] value = HeartRateMeasurement.encode(heartRates.poll());
            measurement.setValue(value);
            // Unlike Android, which runs the app's callback on a binder thread unless connectGatt
            // was given a handler, this calls it directly on the main looper, inside beat.
            shadowGatt.getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        }
        handler.postDelayed(this::beat, 1000);
    }
}
