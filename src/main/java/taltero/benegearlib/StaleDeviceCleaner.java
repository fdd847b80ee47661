/*
 * Prunes the service's disconnect queue once a second while disconnectScheduled is set. Each
 * queued address whose device no longer appears among the connected GATT devices is dropped. When
 * the queue is empty, the flag is cleared and the task stops reposting.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.HashMap;
import java.util.List;

class StaleDeviceCleaner implements Runnable
{
    // fields
    final BluetoothLeService service;

    // constructor
    StaleDeviceCleaner(BluetoothLeService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        if (service.disconnectScheduled)
        {
            if (service.disconnectQueue.size() > 0)
            {
                // check if any stale devices exist in the queue
                HashMap<String, String> staleDevices = new HashMap<>();
                for (String address : service.disconnectQueue.keySet())
                {
                    // The connected list is fetched again for each queued address.
                    List<BluetoothDevice> devices = service.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                    if (devices.size() > 0)
                    {
                        int i = 0;
                        // check if the device is connected
                        for (; i < devices.size(); i++)
                        {
                            if (devices.get(i).getAddress().equals(address))
                                break;

                            // An address is stale only if the loop reaches the last device without
                            // a match. With connected devices A and B, address C fails at index 0,
                            // then fails at index 1, which equals size minus 1, so it is marked;
                            // address A breaks at index 0.
                            if (i == devices.size() - 1)
                                staleDevices.put(address, address);
                        }
                    } else
                    {
                        // clear the disconnect queue since no devices are connected
                        service.disconnectQueue.clear();
                    }
                }

                // remove the stale devices from the disconnect queue
                if (staleDevices.size() > 0)
                {
                    // Removal happens after the scan, so the queue's key set is not changed while
                    // the loop above iterates it.
                    for (String address : staleDevices.keySet())
                    {
                        if (service.disconnectQueue.containsKey(address))
                            service.disconnectQueue.remove(address);
                    }
                }

                // re-schedule this check
                service.commandHandler.postDelayed(this, 1000);
            } else
                service.disconnectScheduled = false;
        }
    }
}
