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
        // Same per-address deduplication as BleLeScanListener, so both scan paths share one
        // connectingDevices map and never queue a device twice.
        if(!this.service.connectingDevices.containsKey(device.getAddress())) {
            this.service.connectingDevices.put(device.getAddress(), device.getAddress());
            Bundle bundle = new Bundle();
            bundle.putParcelable("BleDevice", device);
            bundle.putInt("Rssi", result.getRssi());
            // getScanRecord() can be null, which would throw here and leave the address marked in
            // connectingDevices without a queued bundle.
            bundle.putByteArray("ScanRecord", result.getScanRecord().getBytes());
            this.service.commandQueue.add(bundle);
        }

    }
}
