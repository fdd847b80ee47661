package standin.sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import taltero.benegearlib.GattUuids;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the sensor's Device Information service: manufacturer name, model number, serial number, hardware
 * revision and firmware revision, each readable and holding, as UTF-8, the text the test hands it (a read returns
 * the characteristic's value). With it the sensor offers its bootloader's DFU service, by which the app tells that
 * the sensor takes firmware upgrades; the DFU protocol itself is not played.
 */
public class DeviceInformation {
    private final String[] values;

    public DeviceInformation(HeartRateSensor sensor, String manufacturer, String model, String serial,
                             String hardwareRevision, String firmwareRevision) {
        this.values = new String[]{manufacturer, model, serial, hardwareRevision, firmwareRevision};
        sensor.extend(gatt -> {
            shadowOf(gatt).addDiscoverableService(deviceInformationService());
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.fromString(GattUuids.DFU_SERVICE_UUID),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY));
        });
    }

    private BluetoothGattService deviceInformationService() {
        String[] uuids = {GattUuids.MANUFACTURER_NAME_UUID, GattUuids.MODEL_NUMBER_UUID, GattUuids.SERIAL_NUMBER_UUID,
                GattUuids.HARDWARE_REVISION_UUID, GattUuids.FIRMWARE_REVISION_UUID};
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.DEVICE_INFO_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < uuids.length; i++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuids[i]),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.setValue(values[i].getBytes(StandardCharsets.UTF_8));
            service.addCharacteristic(characteristic);
        }
        return service;
    }
}
