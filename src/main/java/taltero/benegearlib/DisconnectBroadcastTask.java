/*
 * A Runnable that broadcasts ACTION_GATT_DISCONNECTED with the connection's BluetoothDevice in the
 * device extra; the GATT callback posts it 100 ms after a failed state change.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class DisconnectBroadcastTask implements Runnable{
    final GattEventHandler callback;
    final BluetoothGatt gatt;
    DisconnectBroadcastTask(GattEventHandler callback, BluetoothGatt gatt){
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public void run(){
        Intent intent = new Intent();
        intent.setAction("taltero.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intent.putExtra("device", this.gatt.getDevice());
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this.callback.service.getApplicationContext()).sendBroadcast(intent);
    }
}
