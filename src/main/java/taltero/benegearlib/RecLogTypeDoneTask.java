package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Same steps as RecLogDownTask: the write is retried every 100 ms until accepted, then the state
 * is updated and a broadcast is sent.
 */
class RecLogTypeDoneTask implements Runnable
{
    // fields
    final BluetoothLeService service;
    final BluetoothGattCharacteristic characteristic;
    final BluetoothGatt gatt;
    final String address;
    final int dataLength;
    final int recType;
    final int recordCount;

    RecLogTypeDoneTask(BluetoothLeService service, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, String address, int dataLength, int recType, int recordCount)
    {
        this.service = service;
        this.characteristic = characteristic;
        this.gatt = gatt;
        this.address = address;
        this.dataLength = dataLength;
        this.recType = recType;
        this.recordCount = recordCount;
    }

    @Override
    public void run()
    {
        // The value is set again on every attempt, so each retry writes "*down#".
        characteristic.setValue("*down#");

        // A refused write reposts this task every 100 ms with no limit. The state updates and
        // broadcast happen only after an accepted write.
        if (!gatt.writeCharacteristic(characteristic))
            service.recLogHandler.postDelayed(this, 100);
        else
        {
            // set current data length, record type and record count
            service.recLogStates.get(address).setDataLength(dataLength);
            service.recLogStates.get(address).setRecType(recType);
            service.recLogStates.get(address).setRecordCount(recordCount);

            // completed
            Intent notification;
            // Success needs sensor type 2 and no record-log type (HR, NW, ANW, EI, HRV) pending;
            // otherwise the device gets the "Check" step notice.
            if (service.recLogStates.get(address).getSensorType() == 2 &&
                    !service.sessions.get(address).isEiPending() &&
                    !service.sessions.get(address).isAnwPending() &&
                    !service.sessions.get(address).isNwPending() &&
                    !service.sessions.get(address).isHrPending() &&
                    !service.sessions.get(address).isHrvPending())
            {
                // add to list of devices read
                if (!service.recLogReadDevices.containsKey(address))
                    service.recLogReadDevices.put(address, address);

                // send a notification
                notification = new Intent();
                // A type 1 sensor never reaches this branch and always gets "Check".
                // recLogReadDevices holds each address once, with the address as its own value.
                // Both branches use the same action and address extra, so receivers tell success
                // from progress only by the EXTRA_DATA text.
                notification.setAction("taltero.bluetooth.le.RECLOG");
                notification.putExtra("macAddress", address);
                // The text is "Read Rec Log Success.", a newline, then the results array as JSON.
                notification.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Read Rec Log Success.\n" + service.recLogStates.get(address).getResults().toString());
            } else
            {
                // update the read state for the next step
                // A retry resumes from the last state, but the synced and ready checks below can
                // replace that next state.
                if (service.recLogStates.get(address).getState() == service.STATE_RETRY)
                    service.recLogStates.get(address).setState(service.recLogStates.get(address).getSavedState());

                // A positive data length moves the device to active, otherwise to ready, and the
                // retry count is reset to 0.
                if (service.recLogStates.get(address).getState() == service.STATE_SYNCED)
                {
                    // Any state other than SYNCED or READY, such as ACTIVE, passes through
                    // unchanged and keeps its retry count.
                    if (dataLength > 0)
                        service.recLogStates.get(address).setState(service.STATE_ACTIVE);
                    else
                        service.recLogStates.get(address).setState(service.STATE_READY);

                    service.recLogStates.get(address).setRetryCount(0);
                } else if (service.recLogStates.get(address).getState() == service.STATE_READY)
                {
                    // READY with a data length of 0 is set to READY again, so only the retry reset
                    // has an effect.
                    if (dataLength > 0)
                        service.recLogStates.get(address).setState(service.STATE_ACTIVE);
                    else
                        service.recLogStates.get(address).setState(service.STATE_READY);

                    service.recLogStates.get(address).setRetryCount(0);
                }

                // "Check" tells receivers that the read is still in progress for this address.
                notification = new Intent();
                notification.setAction("taltero.bluetooth.le.RECLOG");
                notification.putExtra("macAddress", address);
                notification.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Check");
            }

            // broadcast notification
            LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(notification);
        }
    }
}
