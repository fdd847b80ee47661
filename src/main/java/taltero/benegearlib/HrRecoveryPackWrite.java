/*
 * Writes the pack command to the data characteristic of an active device that reported logged
 * data. A write that cannot start is retried every 100 ms while the device stays in
 * recoveryStates.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class HrRecoveryPackWrite implements Runnable {
    final HrRecoveryPoller poller;
    final String address;
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGatt gatt;

    HrRecoveryPackWrite(HrRecoveryPoller poller, String address, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        this.poller = poller;
        this.address = address;
        this.characteristic = characteristic;
        this.gatt = gatt;
    }

    @Override
    public void run() {

        // perform write characteristic.
        if (this.poller.bleService.recoveryStates.containsKey(this.address)) {
            // The value is set inside run, so every retry resends the pack command; no read-back
            // follows this write.
            this.characteristic.setValue("*pack_N=1#");
            if (!this.gatt.writeCharacteristic(this.characteristic))
                this.poller.bleService.recoveryHandler.postDelayed(this, 100);
        }
    }
}
