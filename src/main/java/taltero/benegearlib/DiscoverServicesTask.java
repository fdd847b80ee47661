/*
 * A Runnable that starts GATT service discovery on the held connection; the GATT callback posts it
 * 500 ms after a successful connect.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;

class DiscoverServicesTask implements Runnable{
    final GattEventHandler callback;
    final BluetoothGatt gatt;
    DiscoverServicesTask(GattEventHandler callback, BluetoothGatt gatt){
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public void run(){
        this.gatt.discoverServices();
    }
}
