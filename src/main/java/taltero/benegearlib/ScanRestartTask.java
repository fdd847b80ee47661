/*
 * Runs once a second on commandHandler, clearing connectingDevices on each run and restarting the
 * BLE scan on every 211th run.
 */
package taltero.benegearlib;

import android.os.Build;

class ScanRestartTask implements Runnable
{
    // fields
    final BluetoothLeService service;

    // constructor
    ScanRestartTask(BluetoothLeService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        // scanTicks counts up from 0, and the run that finds 210 restarts the scan and resets the
        // count. Starting from 0, the restart therefore comes 211 runs later, about 211 seconds.
        if (service.scanTicks == 210)
        {
            // reset the tick count
            service.scanTicks = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                service.leScanner.stopScan(service.scanCallback);
                // With advertising set, the new scan uses the service's filters and settings;
                // otherwise it scans without filters.
                if (service.advertising)
                    service.leScanner.startScan(service.scanFilters, service.scanSettings, service.scanCallback);
                else
                    service.leScanner.startScan(service.scanCallback);
            } else
            {
                service.bluetoothAdapter.stopLeScan(service.leScanCallback);
                service.bluetoothAdapter.startLeScan(service.leScanCallback);
            }
        } else
            service.scanTicks++;

        // clear out the connecting devices list
        service.connectingDevices.clear();

        // re-schedule this task
        service.commandHandler.postDelayed(this, 1000);
    }
}
