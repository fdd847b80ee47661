package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;

/**
 * Runs a second after a disconnected device's GATT was closed: it lets the scan report the device
 * again, since a disconnected sensor goes back to advertising.
 */
class PostDisconnectTask implements Runnable {
    final GattEventHandler callback;
    final BluetoothGatt gatt;

    PostDisconnectTask(GattEventHandler callback, BluetoothGatt gatt) {
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        // Only the device address of the closed GATT is used here; removing it from
        // connectingDevices ends its entry there.
        this.callback.service.connectingDevices.remove(this.gatt.getDevice().getAddress());
    }
}
