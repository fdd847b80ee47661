package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Asks each device with a pending acknowledgement request for its mode report, once a second,
 * until any mode report answers it; answered requests and those of devices no longer connected
 * are dropped, and an empty list ends the cycle.
 */
class AckTask implements Runnable {
    final BluetoothLeService service;

    AckTask(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The keys are copied first, so entries can be removed inside the loop without disturbing
        // it.
        for (String address : service.ackCommands.keySet().toArray(new String[0])) {
            // The request's connected flag marks it answered. A missing session means the device
            // is gone, and either case drops the entry.
            if (service.ackCommands.get(address).isConnected() || !service.sessions.containsKey(address)) {
                service.ackCommands.remove(address);
                continue;
            }
            BluetoothGatt gatt = service.sessions.get(address).getGatt();
            BluetoothGattService modeService = gatt.getService(UUID.fromString(GattUuids.treadmillServiceUuid));
            // A device without the vendor service or mode characteristic stays pending and is
            // asked again a second later.
            if (modeService == null) continue;
            BluetoothGattCharacteristic modeChar = modeService.getCharacteristic(UUID.fromString(GattUuids.waveformModeUuid));
            if (modeChar != null) {
                gatt.readCharacteristic(modeChar);
            }
        }

        if (service.ackCommands.size() > 0) {
            // The cycle is reposted only while requests remain; otherwise ackScheduled is cleared
            // to show no cycle is posted.
            service.commandHandler.postDelayed(this, 1000);
        } else {
            service.ackScheduled = false;
        }
    }
}
