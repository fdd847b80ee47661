/*
 * Stops the test treadmill by cancelling the setpoint loop on atHandler and writing the stop
 * command to the treadmill characteristic of the session at atTestAddress. It repeats every 100 ms
 * until that session reports treadmill state 2. It works like TreadmillStopAfterTestTask but
 * reaches the service directly rather than through a finisher.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;
import java.util.UUID;

class TreadmillStopOnNgTask implements Runnable
{
    // fields
    final BluetoothLeService service;

    // constructor
    TreadmillStopOnNgTask(BluetoothLeService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        // stop the treadmill setpoint task
        service.atHandler.removeCallbacks(service.setpointTask);

        // The removeCallbacks call just above only works if service.setpointTask is the instance
        // posted on atHandler. This lookup assumes a session exists for atTestAddress on every
        // repeat.
        BluetoothGatt gatt = service.sessions.get(service.atTestAddress).getGatt();
        if (gatt != null)
        {
            List<BluetoothGattService> services = gatt.getServices();
            if (services != null && services.size() > 0)
            {
                // find the treadmill service
                for (BluetoothGattService bluetoothGattService : services)
                {
                    UUID uuid = bluetoothGattService.getUuid();
                    // Matching is on the lowercase UUID.toString(), and only the first matching
                    // service and characteristic are used.
                    if (uuid.toString().equals(GattUuids.TREADMILL_SERVICE))
                    {
                        // find the treadmill characteristic
                        List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics)
                        {
                            uuid = bluetoothGattCharacteristic.getUuid();
                            if (uuid.toString().equals(GattUuids.TREADMILL_CHARACTERISTIC))
                            {
                                // send the stop command
                                Log.d("log", "Treadmill stop.");
                                bluetoothGattCharacteristic.setValue(service.treadmillStopCommand);
                                // The write result is not checked. Repeats come from the state
                                // check below, which runs even when no write happened.
                                gatt.writeCharacteristic(bluetoothGattCharacteristic);
                                break;
                            }
                        }

                        break;
                    }
                }
            }
        }

        // repeat until the treadmill state is 2
        if (service.sessions.get(service.atTestAddress).getTreadmillState() != 2)
            service.atHandler.postDelayed(this, 100);
    }
}
