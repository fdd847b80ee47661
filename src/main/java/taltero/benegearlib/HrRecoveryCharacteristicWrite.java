/*
 * Writes a characteristic whose value HrRecoveryPoller has already set, then reads the same
 * characteristic back through HrRecoveryReadAfterWrite. A write that cannot start is retried every
 * 100 ms on the recovery handler while the device stays in recoveryStates.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class HrRecoveryCharacteristicWrite implements Runnable {
    final HrRecoveryPoller poller;
    final String address;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;

    HrRecoveryCharacteristicWrite(HrRecoveryPoller poller, String address, BluetoothGatt gatt,
                              BluetoothGattCharacteristic characteristic) {
        this.poller = poller;
        this.address = address;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    /**
     * The read-back task is posted only after writeCharacteristic returns true, so reads never run
     * ahead of the write.
     */
    @Override
    public void run() {

        // perform write characteristic.
        if (this.poller.bleService.recoveryStates.containsKey(this.address))
            if (!this.gatt.writeCharacteristic(this.characteristic))
                this.poller.bleService.recoveryHandler.postDelayed(this, 100);
            else
                this.poller.bleService.recoveryHandler.post(new HrRecoveryReadAfterWrite(this));
    }
}
