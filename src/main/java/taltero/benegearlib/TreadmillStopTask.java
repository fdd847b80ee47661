/*
 * Cancels any pending setpoint task, writes the stop command to the control characteristic of the
 * test connection, and posts itself again on atHandler every 100 ms until that connection's
 * treadmill state reads 2.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;

class TreadmillStopTask implements Runnable {
    final BluetoothLeService leService;

    TreadmillStopTask(BluetoothLeService leService) {
        this.leService = leService;
    }

    @Override
    public void run() {
        // Cancelling first keeps a queued setpointTask from running after the stop command is
        // sent.
        this.leService.atHandler.removeCallbacks(this.leService.setpointTask);
        BluetoothGatt gatt = this.leService.sessions.get(this.leService.atTestAddress).getGatt();
        // With no gatt the write is skipped, but the state check below still reschedules this
        // task.
        if (gatt != null) {
            List<BluetoothGattService> gattServiceData = gatt.getServices();
            if (gattServiceData != null && gattServiceData.size() > 0) {
                // Only the first matching service and characteristic are used
                for (BluetoothGattService service : gattServiceData) {
                    if (service.getUuid().toString().equals(GattUuids.TREADMILL_SERVICE_UUID)) {
                        for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                            if (gattCharacteristic.getUuid().toString().equals(GattUuids.TREADMILL_CONTROL_UUID)) {
                                Log.d("log", "Treadmill stop.");
                                gattCharacteristic.setValue(this.leService.treadmillStopCommand);
                                // The write result is not checked; a failed write is simply sent
                                // again on the next pass if the state is still not 2.
                                gatt.writeCharacteristic(gattCharacteristic);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Repeat until the connection reports status 2
        if (this.leService.sessions.get(this.leService.atTestAddress).getTreadmillState() != 2) {
            this.leService.atHandler.postDelayed(this, 100);
        }
    }
}
