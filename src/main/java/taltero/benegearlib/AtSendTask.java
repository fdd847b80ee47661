package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Sends the aerobic-threshold test command for the tested device's current step over the AT test
 * characteristic: step 0 starts the test with the age, step 3 confirms the result and step 4
 * stops the test; steps 1 and 2 (test running) send nothing. Each post sends one command; the
 * service posts it at start, on a result and on stop.
 */
class AtSendTask implements Runnable {
    final BluetoothLeService service;

    AtSendTask(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Only the active device is served. With no active address, or no session for it, nothing
        // is sent.
        String address = service.activeAddress;
        if (address == null || !service.sessions.containsKey(address)) {
            return;
        }
        DeviceSession session = service.sessions.get(address);
        String command;
        // Steps 1 and 2 return here, before the GATT is touched.
        switch (session.getAtStep()) {
            case 0:
                // For example, age 35 gives "*AT_START=35#".
                command = "*AT_START=" + session.getAge() + "#";
                break;
            case 3:
                command = "*AT_RESULT#";
                break;
            case 4:
                command = "*AT_STOP#";
                break;
            default:
                return;
        }
        BluetoothGatt gatt = session.getGatt();
        BluetoothGattService atService = gatt.getService(UUID.fromString(GattUuids.treadmillServiceUuid));
        // If the service or characteristic is missing, the command is dropped. Each post makes one
        // write attempt and this task does not retry it.
        if (atService == null) return;
        BluetoothGattCharacteristic atChar = atService.getCharacteristic(UUID.fromString(GattUuids.atTestUuid));
        if (atChar == null) return;
        atChar.setValue(command);
        gatt.writeCharacteristic(atChar);
    }
}
