package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Writes each pending waveform-mode command ("*WM_EXE#" / "*WM_NOR#") to the mode characteristic
 * and reads the mode back, once a second, until a mode report confirms it; confirmed commands and
 * those of devices no longer connected are dropped, and an empty list ends the cycle.
 */
class ModeCommandTask implements Runnable {
    final BluetoothLeService service;

    ModeCommandTask(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The keys are copied first, so entries can be removed inside the loop.
        for (String address : service.modeCommands.keySet().toArray(new String[0])) {
            ModeCommand command = service.modeCommands.get(address);
            if (command.isConnected() || !service.sessions.containsKey(address)) {
                service.modeCommands.remove(address);
                continue;
            }
            BluetoothGatt gatt = service.sessions.get(address).getGatt();
            BluetoothGattService modeService = gatt.getService(UUID.fromString(GattUuids.treadmillServiceUuid));
            if (modeService == null) continue;
            BluetoothGattCharacteristic modeChar = modeService.getCharacteristic(UUID.fromString(GattUuids.waveformModeUuid));
            if (modeChar == null) continue;
            // The name is the exact text written, for example "*WM_EXE#".
            modeChar.setValue(command.getName());
            // The read-back is posted only after an accepted write, 100 ms later, because a GATT
            // handles one operation at a time. A refused write is tried again on the next
            // one-second pass.
            if (gatt.writeCharacteristic(modeChar)) {
                service.commandHandler.postDelayed(new ReadCharacteristicRetry(service, gatt, modeChar), 100);
            }
        }

        // The cycle is reposted only while commands remain; otherwise modeScheduled is cleared.
        if (service.modeCommands.size() > 0) {
            service.commandHandler.postDelayed(this, 1000);
        } else {
            service.modeScheduled = false;
        }
    }
}
