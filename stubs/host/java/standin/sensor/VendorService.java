package standin.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import taltero.benegearlib.GattUuids;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the sensor's vendor GATT service (GattUuids.treadmillServiceUuid) on one connection: a single service
 * object to which the sensor's parts (waveform, AT test) add their characteristics, and the radio link that hands a
 * value written to one of these characteristics to the part that offered it before the app hears of the write, and
 * notifies the app of a characteristic's new value while the app has its client config enabled.
 */
public final class VendorService {
    private static final Map<BluetoothGatt, VendorService> services = new WeakHashMap<>();
    private final BluetoothGatt gatt;
    private final BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.treadmillServiceUuid),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Map<UUID, Consumer<byte[]>> writeHandlers = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private VendorService(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
    }

    /** The vendor service of this connection, offered on its first use. */
    public static synchronized VendorService of(BluetoothGatt gatt) {
        VendorService vendor = services.get(gatt);
        if (vendor == null) {
            vendor = new VendorService(gatt);
            services.put(gatt, vendor);
        }
        return vendor;
    }

    /**
     * Adds a characteristic with the given properties and first value (a notifying one gets its client config
     * descriptor); a value written to it goes to onWrite, when given.
     */
    public BluetoothGattCharacteristic add(String uuid, int properties, byte[] value, Consumer<byte[]> onWrite) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_DESCRIPTOR),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(clientConfig);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
        if (onWrite != null) {
            writeHandlers.put(characteristic.getUuid(), onWrite);
        }
        return characteristic;
    }

    /** Whether the app has not closed this connection yet. */
    public boolean open() {
        return !shadowOf(gatt).isClosed();
    }

    /** Whether the link is up and the app has enabled notifications of the characteristic. */
    public boolean notifying(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(GattUuids.CLIENT_CONFIG_DESCRIPTOR));
        return shadowOf(gatt).isConnected() && clientConfig != null
                && Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Takes the new value and, after the radio's delay, notifies the app of it if the app listens. */
    public void notify(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        handler.post(() -> {
            if (notifying(characteristic)) {
                characteristic.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    /** Runs the task on the sensor's clock after the given delay. */
    public void later(Runnable task, long millis) {
        handler.postDelayed(task, millis);
    }

    /** The link between the app and this service: writes to its characteristics reach their parts first. */
    private class Link extends GattRelay {

        Link(BluetoothGattCallback app) {
            super(app);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Consumer<byte[]> onWrite = writeHandlers.get(characteristic.getUuid());
            if (onWrite != null && characteristic.getService() == service && status == BluetoothGatt.GATT_SUCCESS) {
                onWrite.accept(characteristic.getValue());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
