/*
 * Advances rec log reads as one repeating pass on the service's rec log handler. A pass first
 * drops from recLogStates any device listed in recLogReadDevices, then adds a RecLogState for each
 * address in recLogStarted, then tries to move each eligible device one step through sync, a read
 * command chosen from the session's pending flags, re-reads and pack writes by posting one of the
 * RecLog GATT task runnables. STATE_RETRY is set before each post, so later passes leave the
 * device alone while it stays there. The pass reposts itself after 100 ms while recLogStates held
 * entries, and clears recLogScheduled otherwise.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class RecLogPoller implements Runnable {
    /**
     * Shared service whose maps, handler and state constants each pass and each posted task read
     * and change.
     */
    final BluetoothLeService bleService;
    
    RecLogPoller(BluetoothLeService bleService) {
        this.bleService = bleService;
    }
    
    /**
     * The three stages run in order on the same maps, so a state added from recLogStarted is
     * already polled in the same pass.
     */
    @Override
    public void run() {

        // check for read devices.
        if (this.bleService.recLogReadDevices.size() > 0) {

            // Addresses to clear from recLogReadDevices. An address still in recLogStates is only
            // dropped from the states and stays listed; a later pass, finding it no longer in
            // states, clears it then.
            Map<String, String> removeList = new HashMap<>();

            // check whether the device is in states list.
            for (Object deviceObject: this.bleService.recLogReadDevices.keySet().toArray()) {
                String address = (String)deviceObject;
                // Removing entries inside this loop works because it walks an array copy of the
                // keys, not the live key set.
                if (this.bleService.recLogStates.containsKey(address))
                    this.bleService.recLogStates.remove(address);
                else
                    removeList.put(address, address);
            }

            // remove from recLogReadDevices list.
            for (Object deviceObject: removeList.keySet().toArray()) {
                String address = (String)deviceObject;
                if (this.bleService.recLogReadDevices.containsKey(address))
                    this.bleService.recLogReadDevices.remove(address);
            }
        }

        // check for started devices.
        if (this.bleService.recLogStarted.size() > 0) {

            // Every started address is consumed this pass; one that already has a state keeps it,
            // so a repeated start does not reset its progress.
            Map<String, String> removeList = new HashMap<>();

            // check whether the device is in states list.
            for (Object deviceObject: this.bleService.recLogStarted.keySet().toArray()) {
                String address = (String)deviceObject;
                if (!this.bleService.recLogStates.containsKey(address)) {
                    // Despite its name, state holds a type value: the session's sensor type, else
                    // the cache's ad flag type, else STATE_DISCONNECTED when the address is in
                    // neither map.
                    int state = BluetoothProfile.STATE_DISCONNECTED;
                    if (this.bleService.sessions.containsKey(address)) {
                        state = this.bleService.sessions.get(address).getSensorType();
                    } else if (this.bleService.deviceCache.containsKey(address)) {
                        state = this.bleService.deviceCache.get(address).getAdFlagType();
                    }
                    // Only the type is passed here, with no name, duration or start time.
                    this.bleService.recLogStates.put(address,
                            new RecLogState(state));
                }
                // Added for each key, including ones that already had a state, so recLogStarted is
                // emptied for it.
                removeList.put(address, address);
            }

            // remove from started list.
            for (Object deviceObject: removeList.keySet().toArray()) {
                String address = (String)deviceObject;
                if (this.bleService.recLogStarted.containsKey(address))
                    this.bleService.recLogStarted.remove(address);
            }
        }
        
        // poll the devices in states list.
        if (this.bleService.recLogStates.size() > 0) {

            // Devices dropped after the loop, either timed out or reporting no logged data.
            List<String> recLogRemoveDevs = new ArrayList<>();
            
            for (Object deviceObject: this.bleService.recLogStates.keySet().toArray()) {
                // Skipped devices keep their retry count, so passes spent in STATE_RETRY or with a
                // sensor type other than 1 or 2 never count toward the timeout.
                String address = (String)deviceObject;
                
                // skip devices out of phase or waiting for a retry.
                if ((this.bleService.recLogStates.get(address).getSensorType() == 1 ||
                    this.bleService.recLogStates.get(address).getSensorType() == 2) &&
                    this.bleService.recLogStates.get(address).getState() != this.bleService.STATE_RETRY) {

                    // if retry timeout, remove it from the list.
                    if (this.bleService.recLogStates.get(address).getRetryCount() >= 100) {
                        // 100 eligible passes at the 100 ms repost interval is at least about 10
                        // seconds without finishing.
                        Intent rcIntent = new Intent();
                        rcIntent.setAction("taltero.bluetooth.le.RECLOG");
                        rcIntent.putExtra("macAddress", address);
                        rcIntent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Read Rec Log Timeout.");
                        LocalBroadcastManager.getInstance(this.bleService.getApplicationContext()).sendBroadcast(rcIntent);
                        recLogRemoveDevs.add(address);
                        continue;
                    }

                    // Counted before the connection check, so passes while disconnected also use
                    // up the budget of 100.
                    this.bleService.recLogStates.get(address).setRetryCount(this.bleService.recLogStates.get(address).getRetryCount() + 1);

                    // get the connected gatt.
                    BluetoothGatt gatt;
                    // Only a connected session with a gatt is polled; otherwise nothing is posted
                    // this pass.
                    if (this.bleService.sessions.containsKey(address)) {
                        DeviceSession session = this.bleService.sessions.get(address);
                        if (session.isConnected()) {
                            gatt = session.getGatt();
                        } else
                            continue;
                    } else
                        continue;

                    if (gatt == null)
                        continue;

                    // find the service.
                    List<BluetoothGattService> services = gatt.getServices();

                    // A null or empty service list posts nothing; the retry count has already
                    // advanced.
                    if (services != null && services.size() > 0) {
                        for (int j = 0; j < services.size(); j++) {
                            if (services.get(j).getUuid().equals(UUID.fromString(GattUuids.treadmillServiceUuid))) {
                                List<BluetoothGattCharacteristic> characteristics = services.get(j).getCharacteristics();

                                if (characteristics != null && characteristics.size() > 0) {
                                    for (int k = 0; k < characteristics.size(); k++) {

                                        // get the sync char.
                                        if (characteristics.get(k).getUuid().equals(UUID.fromString(GattUuids.recLogCommandUuid)) &&
                                                (characteristics.get(k).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

                                            // check for sync char.
                                            if (!this.bleService.recLogStates.get(address).isSyncCharFound())
                                                this.bleService.recLogStates.get(address).setSyncCharFound(true);

                                            // Setting STATE_RETRY before posting keeps later
                                            // passes from posting a second read of the command
                                            // characteristic.
                                            if (this.bleService.recLogStates.get(address).getState() == this.bleService.STATE_SYNC) {
                                                this.bleService.recLogStates.get(address).setState(this.bleService.STATE_RETRY);

                                                // read sync char.
                                                BluetoothGattCharacteristic cmdChar = characteristics.get(k);
                                                this.bleService.recLogHandler.post(new RecLogCharacteristicRead(this, address, gatt, cmdChar));
                                            }
                                        }

                                        // The data characteristic counts as found only when it is
                                        // both readable and writable, because it is written with
                                        // commands and then read back.
                                        if (characteristics.get(k).getUuid().equals(UUID.fromString(GattUuids.recLogDataUuid)) &&
                                                (characteristics.get(k).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0 &&
                                                (characteristics.get(k).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {

                                            // check for data char.
                                            if (!this.bleService.recLogStates.get(address).isDataCharFound())
                                                this.bleService.recLogStates.get(address).setDataCharFound(true);

                                            if (this.bleService.recLogStates.get(address).getState() == this.bleService.STATE_READY) {
                                                // For sensor type 1 a ready device only waits; the read
                                                // command is sent for sensor type 2 only.
                                                if (this.bleService.recLogStates.get(address).getSensorType() == 2) {
                                                    this.bleService.recLogStates.get(address).setState(this.bleService.STATE_RETRY);

                                                    // determine which rec log type will be read.
                                                    String msgSend = "";
                                                    // The first pending flag picks the command, checked
                                                    // in the order HRV, HR, EI, ANW, NW, with recType
                                                    // set to 64, 0, 16, 5 or 3 to match. The sessions
                                                    // lookup cannot miss here, since the gatt came from
                                                    // that session this pass.
                                                    if (this.bleService.sessions.get(address).isHrvPending()) {
                                                        this.bleService.recLogStates.get(address).setRecType(64);
                                                        msgSend = "*hrv_read#";
                                                    } else if (this.bleService.sessions.get(address).isHrPending()) {
                                                        this.bleService.recLogStates.get(address).setRecType(0);
                                                        msgSend = "*hr_read#";
                                                    } else if (this.bleService.sessions.get(address).isEiPending()) {
                                                        this.bleService.recLogStates.get(address).setRecType(16);
                                                        msgSend = "*ei_read#";
                                                    } else if (this.bleService.sessions.get(address).isAnwPending()) {
                                                        this.bleService.recLogStates.get(address).setRecType(5);
                                                        msgSend = "*anw_read#";
                                                    } else if (this.bleService.sessions.get(address).isNwPending()) {
                                                        this.bleService.recLogStates.get(address).setRecType(3);
                                                        msgSend = "*nw_read#";
                                                    }

                                                    // write message.
                                                    characteristics.get(k).setValue(msgSend);
                                                    // The message is set before posting; the write task
                                                    // sends whatever value the characteristic holds when
                                                    // it runs.
                                                    BluetoothGattCharacteristic dataChar = characteristics.get(k);
                                                    this.bleService.recLogHandler.post(new RecLogCharacteristicWrite(this, address, gatt, dataChar));
                                                }
                                            } else if (this.bleService.recLogStates.get(address).getState() == this.bleService.STATE_SYNCED) {
                                                // The synced state leads to another read of the data
                                                // characteristic through the retry task.
                                                this.bleService.recLogStates.get(address).setState(this.bleService.STATE_RETRY);

                                                // read data char again.
                                                BluetoothGattCharacteristic dataChar = characteristics.get(k);
                                                this.bleService.recLogHandler.post(new RecLogCharacteristicReadRetry(this, address, gatt, dataChar));
                                            } else if (this.bleService.recLogStates.get(address).getState() == this.bleService.STATE_ACTIVE) {
                                                // A positive data length leads to the pack write;
                                                // zero or less ends the read with a No Rec Log
                                                // notice and removal after the loop.
                                                if (this.bleService.recLogStates.get(address).getDataLength() > 0) {
                                                    this.bleService.recLogStates.get(address).setState(this.bleService.STATE_RETRY);

                                                    // write pack command.
                                                    BluetoothGattCharacteristic dataChar = characteristics.get(k);
                                                    this.bleService.recLogHandler.post(new RecLogPackWrite(this, address, dataChar, gatt));
                                                } else {
                                                    Intent rcIntent = new Intent();
                                                    rcIntent.setAction("taltero.bluetooth.le.RECLOG");
                                                    rcIntent.putExtra("macAddress", gatt.getDevice().getAddress());
                                                    rcIntent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "No Rec Log.");
                                                    LocalBroadcastManager.getInstance(this.bleService.getApplicationContext()).sendBroadcast(rcIntent);
                                                    recLogRemoveDevs.add(gatt.getDevice().getAddress());
                                                }
                                            }
                                        }

                                        // Runs once per pass, after the last characteristic, when
                                        // the found flags cover the whole list.
                                        if (k == characteristics.size() - 1) {

                                            // for sync failed.
                                            if (this.bleService.recLogStates.get(address).getState() == this.bleService.STATE_SYNC &&
                                                    !this.bleService.recLogStates.get(address).isSyncCharFound()) {
                                                // Passes with no readable command characteristic
                                                // push attempts from 0 to 20; the twenty-first such
                                                // pass gives up on sync.
                                                if (this.bleService.recLogStates.get(address).getSyncAttempts() < 20) {
                                                    this.bleService.recLogStates.get(address).setSyncAttempts(
                                                            this.bleService.recLogStates.get(address).getSyncAttempts() + 1
                                                    );
                                                } else {
                                                    // Skipping sync stamps the current time and resets
                                                    // the retry count, so the data phase starts with a
                                                    // fresh budget of 100 passes.
                                                    this.bleService.recLogStates.get(address).setState(this.bleService.STATE_SYNCED);
                                                    Calendar calendar = Calendar.getInstance();
                                                    this.bleService.recLogStates.get(gatt.getDevice().getAddress()).setSystemTime(calendar.getTimeInMillis());
                                                    this.bleService.recLogStates.get(gatt.getDevice().getAddress()).setRetryCount(0);
                                                }
                                            } else if (!this.bleService.recLogStates.get(address).isDataCharFound()) {

                                                // Counts passes without a readable and writable data
                                                // characteristic up to 20; after that the No support
                                                // notice is broadcast on each later pass that gets
                                                // here, and the device is not removed by this
                                                // branch.
                                                if (this.bleService.recLogStates.get(address).getNoSupportAttempts() < 20) {
                                                    this.bleService.recLogStates.get(address).setNoSupportAttempts(
                                                            this.bleService.recLogStates.get(address).getNoSupportAttempts() + 1
                                                    );
                                                } else {
                                                    Intent rcIntent = new Intent();
                                                    rcIntent.setAction("taltero.bluetooth.le.RECLOG");
                                                    rcIntent.putExtra("macAddress", gatt.getDevice().getAddress());
                                                    rcIntent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "No support rec log.");
                                                    LocalBroadcastManager.getInstance(this.bleService.getApplicationContext()).sendBroadcast(rcIntent);
                                                }
                                            }
                                        }
                                    }

                                    // Stops the service scan after the first treadmill service
                                    // with characteristics, so any later matching service is never
                                    // examined.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // remove devices to be removed.
            if (recLogRemoveDevs.size() > 0) {
                // Removal is deferred until after the loop; containsKey skips addresses already
                // gone.
                for (int i = 0; i < recLogRemoveDevs.size(); i++) {
                    if (this.bleService.recLogStates.containsKey(recLogRemoveDevs.get(i)))
                        this.bleService.recLogStates.remove(recLogRemoveDevs.get(i));
                }
            }
            
            // put the rec log polling in queue.
            this.bleService.recLogHandler.postDelayed(this, 100L);
        } else {
            // Reached only when recLogStates was empty at polling time. A pass that removes the
            // last device still reposts once, and that next pass ends the loop here.
            this.bleService.recLogScheduled = false;
        }
    }
}
