/*
 * Writes the pack command to the data characteristic of an active device that reported logged
 * data. A write that cannot start is retried every 100 ms while the device stays in recLogStates.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class RecLogPackWrite implements Runnable {
    final RecLogPoller poller;
    final String address;
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGatt gatt;
    
    RecLogPackWrite(RecLogPoller poller, String address, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        this.poller = poller;
        this.address = address;
        this.characteristic = characteristic;
        this.gatt = gatt;
    }
    
    @Override
    public void run() {

        // perform write characteristic.
        if (this.poller.bleService.recLogStates.containsKey(this.address)) {
            // Set inside run, so every retry resends the pack command; unlike the command write,
            // no read-back follows.
            this.characteristic.setValue("*pack_N=1#");
            if (!this.gatt.writeCharacteristic(this.characteristic))
                this.poller.bleService.recLogHandler.postDelayed(this, 100);
        }
    }
}
