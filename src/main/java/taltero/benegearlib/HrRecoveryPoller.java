/*
 * Advances HR recovery log reads as one repeating pass on the service's recovery handler. A pass
 * first drops from recoveryStates any device listed in recoveryNoData, then turns queued
 * recoveryDurations entries into new RecLogState entries, then tries to move each eligible device
 * one step through sync, the hr_read command, re-reads and pack writes by posting one of the GATT
 * task runnables. A device is set to STATE_RETRY before its task is posted, so later passes skip
 * it while it stays in that state. The pass reposts itself after 100 ms while recoveryStates held
 * entries, and clears recoveryScheduled otherwise.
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

class HrRecoveryPoller implements Runnable {
    
    /**
     * Shared service whose maps, handler and state constants each pass and each posted task read
     * and change.
     */
    final BluetoothLeService bleService;

    HrRecoveryPoller(BluetoothLeService bleService) {
        this.bleService = bleService;
    }

    /**
     * The three stages run in order on the same maps, so a state added from recoveryDurations is
     * already polled in the same pass.
     */
    @Override
    public void run() {

        // check for no data.
        if (this.bleService.recoveryNoData.size() > 0) {

            // Addresses to clear from recoveryNoData. An address still in recoveryStates is only
            // dropped from the states here and stays in recoveryNoData; a later pass, finding it
            // no longer in states, clears it then.
            Map<String, String> removeList = new HashMap<>();

            // check whether the device is in states list.
            for (Object deviceObject: this.bleService.recoveryNoData.keySet().toArray()) {
                String address = (String)deviceObject;
                // Removing entries inside this loop works because it walks an array copy of the
                // keys, not the live key set.
                if (this.bleService.recoveryStates.containsKey(address)) {
                    this.bleService.recoveryStates.remove(address);
                }
                else
                    removeList.put(address, address);
            }

            // remove from no data list.
            for (Object deviceObject: removeList.keySet().toArray()) {
                String address = (String) deviceObject;
                if (this.bleService.recoveryNoData.containsKey(address))
                    this.bleService.recoveryNoData.remove(address);
            }
        }

        // check for durations.
        if (this.bleService.recoveryDurations.size() > 0) {

            // Every queued duration is consumed this pass; an address that already has a state
            // keeps it, so a repeated start does not reset its progress.
            Map<String, String> removeList = new HashMap<>();

            // check whether the device is in states list.
            for (Object deviceObject: this.bleService.recoveryDurations.keySet().toArray()) {
                String address = (String)deviceObject;
                if (!this.bleService.recoveryStates.containsKey(address)) {
                    // Despite its name, state holds a type value here: the session's sensor type,
                    // else the cache's ad flag type, else STATE_DISCONNECTED when the address is
                    // in neither map.
                    String name = "";
                    int state = BluetoothProfile.STATE_DISCONNECTED;
                    if (this.bleService.sessions.containsKey(address)) {
                        name = this.bleService.sessions.get(address).getDevice().getName();
                        state = this.bleService.sessions.get(address).getSensorType();
                    } else if (this.bleService.deviceCache.containsKey(address)) {
                        name = this.bleService.deviceCache.get(address).getName();
                        state = this.bleService.deviceCache.get(address).getAdFlagType();
                    }
                    // Duration and start time are looked up by the same address and are removed
                    // together below.
                    this.bleService.recoveryStates.put(address,
                            new RecLogState(name, state,
                                    this.bleService.recoveryDurations.get(address),
                                    this.bleService.recoveryStartTimes.get(address)));
                }
                // Added for each key, including ones that already had a state, so both queues are
                // emptied for it.
                removeList.put(address, address);
            }

            // remove from durations and start times lists.
            for (Object deviceObject: removeList.keySet().toArray()) {
                String address = (String) deviceObject;
                if (this.bleService.recoveryDurations.containsKey(address))
                    this.bleService.recoveryDurations.remove(address);
                if (this.bleService.recoveryStartTimes.containsKey(address))
                    this.bleService.recoveryStartTimes.remove(address);
            }
        }

        // poll the devices in states list.
        if (this.bleService.recoveryStates.size() > 0) {
            // Devices dropped after the loop, either timed out or reporting no logged data.
            List<String> recoveryRemoveDevs = new ArrayList<>();

            for (Object deviceObject : this.bleService.recoveryStates.keySet().toArray()) {
                // Skipped devices keep their retry count, so passes spent in STATE_RETRY or with a
                // sensor type other than 1 or 2 never count toward the timeout.
                String address = (String) deviceObject;

                // skip devices out of phase or waiting for a retry.
                if ((this.bleService.recoveryStates.get(address).getSensorType() == 1 ||
                        this.bleService.recoveryStates.get(address).getSensorType() == 2) &&
                        this.bleService.recoveryStates.get(address).getState() != this.bleService.STATE_RETRY) {

                    // if retry timeout, remove it from the list.
                    if (this.bleService.recoveryStates.get(address).getRetryCount() >= 100) {
                        // 100 eligible passes at the 100 ms repost interval is at least about 10
                        // seconds without finishing.
                        Intent rcIntent = new Intent();
                        rcIntent.setAction("taltero.bluetooth.le.HR_RECOVERY");
                        rcIntent.putExtra("macAddress", address);
                        rcIntent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Read Rec Log Timeout.");
                        LocalBroadcastManager.getInstance(this.bleService.getApplicationContext()).sendBroadcast(rcIntent);
                        recoveryRemoveDevs.add(address);
                        continue;
                    }

                    // Counted before the connection check, so passes while disconnected also use
                    // up the budget of 100.
                    this.bleService.recoveryStates.get(address).setRetryCount(this.bleService.recoveryStates.get(address).getRetryCount() + 1);

                    // get the connected gatt.
                    BluetoothGatt gatt;
                    // Only a connected session with a gatt is polled; otherwise nothing is posted
                    // this pass.
                    if (this.bleService.sessions.containsKey(address)) {
                        DeviceSession session = this.bleService.sessions.get(address);
                        if (session.isConnected())
                            gatt = session.getGatt();
                        else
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
                                            if (!this.bleService.recoveryStates.get(address).isSyncCharFound())
                                                this.bleService.recoveryStates.get(address).setSyncCharFound(true);

                                            // Setting STATE_RETRY before posting keeps later
                                            // passes from posting a second read of the command
                                            // characteristic.
                                            if (this.bleService.recoveryStates.get(address).getState() == this.bleService.STATE_SYNC) {
                                                this.bleService.recoveryStates.get(address).setState(this.bleService.STATE_RETRY);

                                                // read sync char.
                                                BluetoothGattCharacteristic cmdChar = characteristics.get(k);
                                                this.bleService.recoveryHandler.post(new HrRecoveryCharacteristicRead(this, address, gatt, cmdChar));
                                            }
                                        }

                                        // The data characteristic counts as found only when it is
                                        // both readable and writable, because it is written with
                                        // commands and then read back.
                                        if (characteristics.get(k).getUuid().equals(UUID.fromString(GattUuids.recLogDataUuid)) &&
                                                (characteristics.get(k).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0 &&
                                                (characteristics.get(k).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {

                                            // check for data char.
                                            if (!this.bleService.recoveryStates.get(address).isDataCharFound())
                                                this.bleService.recoveryStates.get(address).setDataCharFound(true);

                                            if (this.bleService.recoveryStates.get(address).getState() == this.bleService.STATE_READY) {
                                                // A READY device of sensor type 1 posts nothing here
                                                // and only uses up retry passes.
                                                if (this.bleService.recoveryStates.get(address).getSensorType() == 2) {
                                                    this.bleService.recoveryStates.get(address).setState(this.bleService.STATE_RETRY);

                                                    // HR recovery always reads the HR rec log.
                                                    this.bleService.recoveryStates.get(address).setRecType(0);

                                                    // write message.
                                                    characteristics.get(k).setValue("*hr_read#");
                                                    // The value is set before posting; the write task
                                                    // sends whatever value the characteristic holds when
                                                    // it runs.
                                                    BluetoothGattCharacteristic dataChar = characteristics.get(k);
                                                    this.bleService.recoveryHandler.post(new HrRecoveryCharacteristicWrite(this, address, gatt, dataChar));
                                                }
                                            } else if (this.bleService.recoveryStates.get(address).getState() == this.bleService.STATE_SYNCED) {
                                                this.bleService.recoveryStates.get(address).setState(this.bleService.STATE_RETRY);

                                                // read data char again.
                                                BluetoothGattCharacteristic dataChar = characteristics.get(k);
                                                this.bleService.recoveryHandler.post(new HrRecoveryCharacteristicReadRetry(this, address, gatt, dataChar));
                                            } else if (this.bleService.recoveryStates.get(address).getState() == this.bleService.STATE_ACTIVE) {
                                                // A positive data length leads to the pack write;
                                                // zero or less ends the read with a No Rec Log
                                                // notice and removal after the loop.
                                                if (this.bleService.recoveryStates.get(address).getDataLength() > 0) {
                                                    this.bleService.recoveryStates.get(address).setState(this.bleService.STATE_RETRY);

                                                    // write pack command.
                                                    BluetoothGattCharacteristic dataChar = characteristics.get(k);
                                                    this.bleService.recoveryHandler.post(new HrRecoveryPackWrite(this, address, dataChar, gatt));
                                                } else {
                                                    Intent rcIntent = new Intent();
                                                    rcIntent.setAction("taltero.bluetooth.le.HR_RECOVERY");
                                                    rcIntent.putExtra("macAddress", gatt.getDevice().getAddress());
                                                    rcIntent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "No Rec Log.");
                                                    LocalBroadcastManager.getInstance(this.bleService.getApplicationContext()).sendBroadcast(rcIntent);
                                                    recoveryRemoveDevs.add(gatt.getDevice().getAddress());
                                                }
                                            }
                                        }

                                        // Runs once per pass, after the last characteristic, when
                                        // the found flags cover the whole list.
                                        if (k == characteristics.size() - 1) {

                                            // for sync failed.
                                            if (this.bleService.recoveryStates.get(address).getState() == this.bleService.STATE_SYNC &&
                                                    !this.bleService.recoveryStates.get(address).isSyncCharFound()) {
                                                // Passes with no readable command characteristic
                                                // push attempts from 0 to 20; the twenty-first such
                                                // pass gives up on sync.
                                                if (this.bleService.recoveryStates.get(address).getSyncAttempts() < 20) {
                                                    this.bleService.recoveryStates.get(address).setSyncAttempts(
                                                            this.bleService.recoveryStates.get(address).getSyncAttempts() + 1
                                                    );
                                                } else {
                                                    // Skipping sync stamps the current time and resets
                                                    // the retry count, so the data phase starts with a
                                                    // fresh budget of 100 passes.
                                                    this.bleService.recoveryStates.get(address).setState(this.bleService.STATE_SYNCED);
                                                    Calendar calendar = Calendar.getInstance();
                                                    this.bleService.recoveryStates.get(gatt.getDevice().getAddress()).setSystemTime(calendar.getTimeInMillis());
                                                    this.bleService.recoveryStates.get(gatt.getDevice().getAddress()).setRetryCount(0);
                                                }
                                            } else if (!this.bleService.recoveryStates.get(address).isDataCharFound()) {

                                                // Counts passes without a readable and writable data
                                                // characteristic up to 20; after that the No support
                                                // notice is broadcast on each later pass that gets
                                                // here, and the device is not removed by this
                                                // branch.
                                                if (this.bleService.recoveryStates.get(address).getNoSupportAttempts() < 20) {
                                                    this.bleService.recoveryStates.get(address).setNoSupportAttempts(
                                                            this.bleService.recoveryStates.get(address).getNoSupportAttempts() + 1
                                                    );
                                                } else {
                                                    Intent rcIntent = new Intent();
                                                    rcIntent.setAction("taltero.bluetooth.le.HR_RECOVERY");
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
            if (recoveryRemoveDevs.size() > 0) {
                // Removal is deferred until after the loop; containsKey skips addresses already
                // gone.
                for (int i = 0; i < recoveryRemoveDevs.size(); i++) {
                    if (this.bleService.recoveryStates.containsKey(recoveryRemoveDevs.get(i)))
                        this.bleService.recoveryStates.remove(recoveryRemoveDevs.get(i));
                }
            }

            // put the rec log polling in queue.
            this.bleService.recoveryHandler.postDelayed(this, 100L);
        } else {
            // Reached only when recoveryStates was empty at polling time. A pass that removes the
            // last device still reposts once, and that next pass ends the loop here.
            this.bleService.recoveryScheduled = false;
        }
    }
}
