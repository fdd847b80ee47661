/*
 * Requests a GATT read of one characteristic on the recovery handler, reposting itself every 100
 * ms until the read starts. HrRecoveryPoller posts it for the command characteristic of a device
 * in the sync state.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class HrRecoveryCharacteristicRead implements Runnable {
    final String address;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    final HrRecoveryPoller poller;

    HrRecoveryCharacteristicRead(HrRecoveryPoller poller, String address, BluetoothGatt gatt,
                             BluetoothGattCharacteristic characteristic) {
        this.poller = poller;
        this.address = address;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    /**
     * A false return means no read was started; the loop ends once the address leaves
     * recoveryStates.
     */
    @Override
    public void run() {

        // perform read characteristic.
        if (this.poller.bleService.recoveryStates.containsKey(this.address))
            if (!this.gatt.readCharacteristic(this.characteristic))
                this.poller.bleService.recoveryHandler.postDelayed(this, 100);
    }
}
