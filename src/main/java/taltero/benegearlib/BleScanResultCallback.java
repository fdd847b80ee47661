/*
 * Does the legacy listener's job for the ScanCallback API. Each result whose device address is not
 * yet in connectingDevices is recorded there and queued on commandQueue as a Bundle keyed
 * BleDevice, Rssi and ScanRecord.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;

class BleScanResultCallback extends ScanCallback {
    final BluetoothLeService service;
    BleScanResultCallback(BluetoothLeService service){
        super();
        this.service = service;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        if(!this.service.connectingDevices.containsKey(device.getAddress())) {
            // The value repeats the key, so here the map serves as a set of addresses already
            // queued.
            this.service.connectingDevices.put(device.getAddress(), device.getAddress());
            Bundle bundle = new Bundle();
            bundle.putParcelable("BleDevice", device);
            bundle.putInt("Rssi", result.getRssi());
            // A result without a scan record is queued with an empty record.
            bundle.putByteArray("ScanRecord", result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0]);
            this.service.commandQueue.add(bundle);
        }

    }
}
