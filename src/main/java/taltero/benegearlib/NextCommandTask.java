/*
 * Writes the text command "*next#" to a device's characteristic as one step of the rec log
 * exchange.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class NextCommandTask implements Runnable
{
    // fields
    final BluetoothLeService service;
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGatt gatt;
    final String address;

    NextCommandTask(BluetoothLeService service, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, String address)
    {
        this.service = service;
        this.characteristic = characteristic;
        this.gatt = gatt;
        this.address = address;
    }

    @Override
    public void run()
    {
        characteristic.setValue("*next#");

        // A refused write retries after one second on recLogHandler. An accepted write marks the
        // device's rec log state as synced, which needs an entry for the address in recLogStates.
        if (!gatt.writeCharacteristic(characteristic))
            service.recLogHandler.postDelayed(this, 1000);
        else
            service.recLogStates.get(address).setState(service.STATE_SYNCED);
    }
}
