/*
 * Writes a characteristic whose value RecLogPoller has already set to a read command, then reads
 * it back through RecLogReadAfterWrite. A write that cannot start is retried every 100 ms while
 * the device stays in recLogStates.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class RecLogCharacteristicWrite implements Runnable {
    final RecLogPoller poller;
    final String address;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;
    
    RecLogCharacteristicWrite(RecLogPoller poller, String address, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.poller = poller;
        this.address = address;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }
    
    /**
     * The read-back task is posted only after writeCharacteristic returns true, so the read never
     * runs ahead of the write.
     */
    @Override
    public void run() {

        // perform write characteristic.
        if (this.poller.bleService.recLogStates.containsKey(this.address))
            if (!this.gatt.writeCharacteristic(this.characteristic))
                this.poller.bleService.recLogHandler.postDelayed(this, 100);
            else
                this.poller.bleService.recLogHandler.post(new RecLogReadAfterWrite(this));
    }
}
