/*
 * Requests a GATT read of one characteristic on the rec log handler, reposting itself every 100 ms
 * until the read starts. RecLogPoller posts it for the data characteristic of a device in the
 * synced state.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class RecLogCharacteristicReadRetry implements Runnable {
    final RecLogPoller poller;
    final String address;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    
    RecLogCharacteristicReadRetry(RecLogPoller poller, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.poller = poller;
        this.address = address;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }
    
    /**
     * Nothing is read once the address is gone from recLogStates, which is how removal stops
     * retries.
     */
    @Override
    public void run() {

        // perform read characteristic.
        if (this.poller.bleService.recLogStates.containsKey(this.address))
            if (!this.gatt.readCharacteristic(this.characteristic))
                this.poller.bleService.recLogHandler.postDelayed(this, 100);
    }
}
