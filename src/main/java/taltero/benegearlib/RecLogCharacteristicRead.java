/*
 * Requests a GATT read of one characteristic on the rec log handler, reposting itself every 100 ms
 * until the read starts. RecLogPoller posts it for the command characteristic of a device in the
 * sync state.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class RecLogCharacteristicRead implements Runnable {
    final String address;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    final RecLogPoller poller;
    
    RecLogCharacteristicRead(RecLogPoller poller, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.poller = poller;
        this.address = address;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }
    
    /**
     * A false return means no read was started; removing the address from recLogStates ends the
     * loop.
     */
    @Override
    public void run() {

        // perform read characteristic.
        if (this.poller.bleService.recLogStates.containsKey(this.address))
            if (!this.gatt.readCharacteristic(this.characteristic))
                this.poller.bleService.recLogHandler.postDelayed(this, 100);
    }
}
