package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;

/**
 * Runs a second after a GATT that failed was closed: it lets the scan report the device
 * again, since a sensor whose link failed goes back to advertising.
 */
class PostErrorTask implements Runnable {
    final GattEventHandler callback;
    final BluetoothGatt gatt;

    PostErrorTask(GattEventHandler callback, BluetoothGatt gatt) {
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
