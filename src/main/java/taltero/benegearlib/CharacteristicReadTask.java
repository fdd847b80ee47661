/*
 * Starts one read of the initial-read characteristic on the owner's GATT connection, using the
 * service, address and gatt held by the NotifyEnableTask that posted it. The search ends at the
 * first service whose UUID matches, whether or not that service holds the characteristic.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

class CharacteristicReadTask implements Runnable
{
    // fields
    final NotifyEnableTask owner;

    CharacteristicReadTask(NotifyEnableTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // Stays false in any of these cases: the services are not yet discovered, no matching
        // service or characteristic exists, or readCharacteristic refuses the request.
        boolean success = false;
        if (owner.service.sessions.containsKey(owner.address))
        {
            List<BluetoothGattService> services = owner.gatt.getServices();
            if (services.size() > 0)
            {
                for (int i = 0; i < services.size(); i++)
                    if (services.get(i).getUuid().equals(UUID.fromString(GattUuids.INITIAL_READ_SERVICE)))
                    {
                        // read the matching characteristic
                        List<BluetoothGattCharacteristic> characteristics = services.get(i).getCharacteristics();
                        if (characteristics.size() > 0)
                            for (int x = 0; x < characteristics.size(); x++)
                                if (characteristics.get(x).getUuid().equals(UUID.fromString(GattUuids.INITIAL_READ_CHARACTERISTIC)))
                                {
                                    success = owner.gatt.readCharacteristic(characteristics.get(x));
                                    break;
                                }

                        break;
                    }
            }

            // Each of those cases retries after 500 ms on commandHandler; once the session for the
            // address is gone, the task ends without reposting.
            if (!success)
                owner.service.commandHandler.postDelayed(this, 500);
        }
    }
}
