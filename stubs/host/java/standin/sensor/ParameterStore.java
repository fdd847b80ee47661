package standin.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import taltero.benegearlib.GattUuids;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the sensor's parameter store: the PPG service with its I/N and T characteristics and the parameter
 * service with its ED/HRV characteristic, each one writable and readable. It keeps the frames written to each
 * characteristic, one frame for each head (the text before the first '=', e.g. "*I", "*T", "*ED_G", "*HRV_T"), and
 * answers a read with the kept frames in turn, starting with the frame written last; the app reads them back as
 * written ("*I=i,N=n#", "*T=a,b,c,d#", "*ED_G=ggg#*ED_T=ttt#", "*HRV_T=hhh#").
 */
public class ParameterStore {
    private final Map<UUID, Deque<String>> frames = new HashMap<>();

    public ParameterStore(HeartRateSensor sensor) {
        frames.put(UUID.fromString(GattUuids.PPG_I_N_CHARACTERISTIC), new ArrayDeque<String>());
        frames.put(UUID.fromString(GattUuids.PPG_T_CHARACTERISTIC), new ArrayDeque<String>());
        frames.put(UUID.fromString(GattUuids.PARAM_CHARACTERISTIC_UUID), new ArrayDeque<String>());
        sensor.extend(this::accept);
    }

    /** Keeps a frame written to the characteristic, in place of the kept frame with the same head. */
    public synchronized void write(String characteristicUuid, String frame) {
        Deque<String> kept = frames.get(UUID.fromString(characteristicUuid));
        String head = frame.substring(0, frame.indexOf('=') + 1);
        kept.removeIf(f -> f.startsWith(head));
        kept.addFirst(frame);
    }

    /** The kept frame whose head is given, e.g. "*I", or null. */
    public synchronized String frame(String head) {
        for (Deque<String> kept : frames.values()) {
            for (String frame : kept) {
                if (frame.startsWith(head + "=")) {
                    return frame;
                }
            }
        }
        return null;
    }

    private synchronized byte[] answer(UUID characteristic) {
        Deque<String> kept = frames.get(characteristic);
        if (kept.isEmpty()) {
            return new byte[0];
        }
        String frame = kept.pollFirst();
        kept.addLast(frame);
        return frame.getBytes(StandardCharsets.UTF_8);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service(GattUuids.PPG_SERVICE, GattUuids.PPG_I_N_CHARACTERISTIC,
                GattUuids.PPG_T_CHARACTERISTIC));
        shadowGatt.addDiscoverableService(service(GattUuids.PARAM_SERVICE_UUID, GattUuids.PARAM_CHARACTERISTIC_UUID));
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
    }

    private BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String characteristic : characteristics) {
            BluetoothGattCharacteristic kept = new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Robolectric reads only a characteristic that holds a value
            kept.setValue(new byte[0]);
            service.addCharacteristic(kept);
        }
        return service;
    }

    private boolean isKept(BluetoothGattCharacteristic characteristic) {
        return frames.containsKey(characteristic.getUuid());
    }

    /**
     * The radio link between the app and this store: writes to the kept characteristics reach the store, reads of
     * them carry the store's answer; everything else passes to the app's callback unchanged.
     */
    private class Link extends GattRelay {

        Link(BluetoothGattCallback app) {
            super(app);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (isKept(characteristic) && status == BluetoothGatt.GATT_SUCCESS) {
                write(characteristic.getUuid().toString(),
                        new String(characteristic.getValue(), StandardCharsets.UTF_8));
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                                         int status) {
            if (isKept(characteristic)) {
                value = answer(characteristic.getUuid());
                characteristic.setValue(value);
            }
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }
    }
}
