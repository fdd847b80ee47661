/*
 * Turns legacy LE scan callbacks into work for the owning service by packing the device, RSSI and
 * raw scan record into a Bundle on its commandQueue.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

class BleLeScanListener implements BluetoothAdapter.LeScanCallback {
    final BluetoothLeService service;
    BleLeScanListener(BluetoothLeService service) {
        this.service = service;
    }
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Only the first sighting of an address is queued, and later hits are dropped while its
        // entry stays in connectingDevices.
        if (!this.service.connectingDevices.containsKey(device.getAddress())) {
            this.service.connectingDevices.put(device.getAddress(), device.getAddress());
            Bundle bundle = new Bundle();
            bundle.putParcelable("BleDevice", device);
            bundle.putInt("Rssi", rssi);
            bundle.putByteArray("ScanRecord", scanRecord);
            this.service.commandQueue.add(bundle);
        }

    }
}
