/*
 * Requests a GATT read of one characteristic on the recovery handler, reposting itself every 100
 * ms until the read starts. HrRecoveryPoller posts it for the data characteristic of a device in
 * the synced state.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class HrRecoveryCharacteristicReadRetry implements Runnable {
    final HrRecoveryPoller poller;
    final String address;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;

    HrRecoveryCharacteristicReadRetry(HrRecoveryPoller poller, String address, BluetoothGatt gatt,
                                  BluetoothGattCharacteristic characteristic) {
        this.poller = poller;
        this.address = address;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    /**
     * Nothing is read once the address is gone from recoveryStates, which is how removal stops the
     * retries.
     */
    @Override
    public void run() {

        // perform read characteristic.
        if (this.poller.bleService.recoveryStates.containsKey(this.address))
            if (!this.gatt.readCharacteristic(this.characteristic))
                this.poller.bleService.recoveryHandler.postDelayed(this, 100);
    }
}
