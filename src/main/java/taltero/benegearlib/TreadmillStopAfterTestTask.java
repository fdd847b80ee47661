/*
 * AerobicTestFinisher posts this task on atHandler once the test ends, and the task reaches the
 * shared service through that finisher.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Repeatedly writes the stop command until the test treadmill reports state 2, using the
 * finisher's service.
 */
class TreadmillStopAfterTestTask implements Runnable
{
    // fields
    final AerobicTestFinisher finisher;

    // constructor
    TreadmillStopAfterTestTask(AerobicTestFinisher finisher)
    {
        this.finisher = finisher;
    }

    @Override
    public void run()
    {
        // stop the treadmill setpoint task
        finisher.service.atHandler.removeCallbacks(finisher.service.setpointTask);

        // The setpoint task is removed first so it cannot write start or setpoint commands between
        // stop writes. This lookup has no containsKey check on each repeat, so the session must
        // stay in the map until state 2 is seen.
        BluetoothGatt gatt = finisher.service.sessions.get(finisher.service.atTestAddress).getGatt();
        // With no GATT or no treadmill characteristic, nothing is written, but the state check
        // below still decides whether to repeat.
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
                    // service and characteristic get the stop write.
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
                                bluetoothGattCharacteristic.setValue(finisher.service.treadmillStopCommand);
                                // The write result is ignored; a refused stop is resent on the
                                // next 100 ms repeat as long as the treadmill state is not 2.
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
        if (finisher.service.sessions.get(finisher.service.atTestAddress).getTreadmillState() != 2)
            finisher.service.atHandler.postDelayed(this, 100);
    }
}
