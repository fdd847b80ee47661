/*
 * Background thread that wakes about once a second to poll devices. On each pass it can read RSSI
 * on each session's GATT, requests a read of the polled characteristic on every device that
 * exposes it, and turns the Bluetooth adapter back on if it is off. It shares the service's
 * sessions map with other code and copies that map's values on each pass. Only shutdown ends the
 * thread; interrupts do not.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class DevicePollerThread extends Thread
{
    // fields
    final BluetoothLeService service;
    /**
     * Volatile, so a shutdown call from another thread is seen by the loop. The flag is checked
     * only at the top of the loop, so up to one more pass and one more sleep may follow.
     */
    private volatile boolean stopped;
    private boolean pollRssi;
    /**
     * Set through setPollCharacteristics and read once at the start of each pass.
     */
    private boolean pollCharacteristics;

    // constructor
    public DevicePollerThread(BluetoothLeService service)
    {
        super();
        stopped = false;
        pollRssi = false;
        pollCharacteristics = false;
        this.service = service;
    }

    // methods
    public void shutdown()
    {
        stopped = true;
    }

    public void setPollCharacteristics(boolean pollCharacteristics)
    {
        this.pollCharacteristics = pollCharacteristics;
    }

    public boolean getPollCharacteristics()
    {
        return pollCharacteristics;
    }

    @Override
    public void run()
    {
        while (!stopped)
        {
            // read the current rssi on each connected device
            if (pollRssi)
            {
                if (service.sessions != null)
                {
                    // get key set
                    ArrayList<DeviceSession> connections = new ArrayList<>(service.sessions.values());
                    // Walks the list copied above, so sessions added or removed during this pass
                    // are seen on the next one.
                    for (int i = 0; i < connections.size(); i++)
                    {
                        if (connections.get(i).getGatt() != null)
                            connections.get(i).getGatt().readRemoteRssi();
                    }
                }
            }

            // read the supported characteristics
            if (pollCharacteristics)
            {
                if (service.sessions != null)
                {
                    // get key set
                    ArrayList<DeviceSession> connections = new ArrayList<>(service.sessions.values());
                    for (int i = 0; i < connections.size(); i++)
                    {
                        BluetoothGatt gatt = connections.get(i).getGatt();
                        if (gatt != null)
                        {
                            List<BluetoothGattService> services = gatt.getServices();
                            // An empty list means service discovery has not finished for this
                            // device, so the device is skipped on this pass.
                            if (services.size() > 0)
                            {
                                // read the supported characteristics
                                for (int x = 0; x < services.size(); x++)
                                {
                                    if (services.get(x).getUuid().equals(UUID.fromString(GattUuids.POLLED_SERVICE)))
                                    {
                                        List<BluetoothGattCharacteristic> characteristics = services.get(x).getCharacteristics();
                                        if (characteristics.size() > 0 )
                                        {
                                            for (int y = 0; y < characteristics.size(); y++)
                                            {
                                                if (characteristics.get(y).getUuid().equals(UUID.fromString(GattUuids.POLLED_CHARACTERISTIC)))
                                                {
                                                    // schedule the charactersitics reads for this device
                                                    gatt.readCharacteristic(characteristics.get(y));
                                                    // Only the first matching characteristic is read.
                                                    // The read's result is ignored, and the next pass
                                                    // about one second later issues it again.
                                                    break;
                                                }
                                            }
                                        }

                                        // Only the first service with the polled UUID is searched.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // enable the adapter if required
            if (!service.bluetoothAdapter.isEnabled())
                service.bluetoothAdapter.enable();

            // sleep for 1000 msec.
            try
            {
                // The pause sets the polling rate: each pass, including the adapter check, repeats
                // about every second plus the time the read requests take.
                sleep(1000);
            } catch (InterruptedException e)
            {
                // An interrupt is only logged, and the loop goes on until shutdown sets stopped.
                e.printStackTrace();
            }
        }
    }
}
