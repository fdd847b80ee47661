/*
 * Asks the GATT connection to read one characteristic and reposts itself on commandHandler every
 * 500 ms while the request is refused. There is no session check, so only an accepted read ends
 * the retries.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class ReadCharacteristicRetry implements Runnable
{
    // fields
    final BluetoothLeService service;
    final BluetoothGatt gatt;
    final BluetoothGattCharacteristic characteristic;

    ReadCharacteristicRetry(BluetoothLeService service, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        this.service = service;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    @Override
    public void run()
    {
        if (!gatt.readCharacteristic(characteristic))
            service.commandHandler.postDelayed(this, 500);
    }
}
