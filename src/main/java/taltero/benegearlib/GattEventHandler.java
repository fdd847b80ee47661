/*
 * Receives GATT events for the service's connections and turns them into updates of its
 * per-address maps and into local broadcasts. A successful connect creates or reuses a
 * DeviceSession, copies cached DeviceInfo settings into it and into any record-log and recovery
 * state, broadcasts ACTION_GATT_CONNECTED and schedules service discovery; a successful discovery
 * then hands the connection to that session. A disconnect or a non-success status closes and
 * forgets the stored BluetoothGatt, drops the session and pending disconnect entry, and resets
 * record-log state. Characteristic, descriptor and RSSI data go out as ACTION_DATA_AVAILABLE.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class GattEventHandler extends BluetoothGattCallback {
    final BluetoothLeService service;

    GattEventHandler(BluetoothLeService service) {
        super();
        this.service = service;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        // Notifications carry no status parameter, so every change is broadcast.
        BluetoothLeService.dispatchCharacteristic(this.service, gatt, "taltero.bluetooth.le.ACTION_DATA_AVAILABLE", ch);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        // A failed read is dropped, and no broadcast tells listeners it failed.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothLeService.dispatchCharacteristic(this.service, gatt, "taltero.bluetooth.le.ACTION_DATA_AVAILABLE", ch);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        super.onCharacteristicWrite(gatt, ch, status);
        String messageMid = "";
        for (int i = 0; i < ch.getValue().length; i++) {
            messageMid = messageMid + ((char) ch.getValue()[i]);
        }
    }

    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The stored handle is refreshed only for an address already in gattByAddress, so this
        // never adds a new entry.
        if (this.service.gattByAddress.containsKey(gatt.getDevice().getAddress())) {
            this.service.gattByAddress.put(gatt.getDevice().getAddress(), gatt);
        }
        Intent intent;
        // Any non-success status goes to the error path below, whatever newState says.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // An existing session is kept, so a repeated connected event reuses it rather than
                // starting fresh.
                if (!this.service.sessions.containsKey(gatt.getDevice().getAddress())) {
                    this.service.sessions.put(gatt.getDevice().getAddress(), new DeviceSession(gatt));
                }
                // apply cached device settings to the new connection
                if (this.service.deviceCache.containsKey(gatt.getDevice().getAddress())) {
                    // The cast throws ClassCastException if the cached value for this address is
                    // not a DeviceInfo.
                    DeviceInfo hrInfo = (DeviceInfo) this.service.deviceCache.get(gatt.getDevice().getAddress());
                    this.service.sessions.get(gatt.getDevice().getAddress()).setSensorType(hrInfo.getAdFlagType());
                    this.service.sessions.get(gatt.getDevice().getAddress()).setMode(hrInfo.getMode());
                    this.service.sessions.get(gatt.getDevice().getAddress()).setLowLimit(hrInfo.getLowLimit());
                    this.service.sessions.get(gatt.getDevice().getAddress()).setHighLimit(hrInfo.getHighLimit());
                    this.service.sessions.get(gatt.getDevice().getAddress()).setAlertLevel(hrInfo.getAlertLevel());
                    this.service.sessions.get(gatt.getDevice().getAddress()).setAlertTime(hrInfo.getAlertTime());
                    this.service.sessions.get(gatt.getDevice().getAddress()).setSampleInterval(hrInfo.getSampleInterval());
                    // On each new connection both sync states take the cached sensor type and
                    // restart their attempt count at zero.
                    if (this.service.recLogStates.containsKey(gatt.getDevice().getAddress())) {
                        this.service.recLogStates.get(gatt.getDevice().getAddress()).setSensorType(hrInfo.getAdFlagType());
                        this.service.recLogStates.get(gatt.getDevice().getAddress()).setSyncAttempts(0);
                    }
                    if (this.service.recoveryStates.containsKey(gatt.getDevice().getAddress())) {
                        this.service.recoveryStates.get(gatt.getDevice().getAddress()).setSensorType(hrInfo.getAdFlagType());
                        this.service.recoveryStates.get(gatt.getDevice().getAddress()).setSyncAttempts(0);
                    }
                }
                intent = new Intent();
                intent.setAction("taltero.bluetooth.le.ACTION_GATT_CONNECTED");
                intent.putExtra("device", gatt.getDevice());
                LocalBroadcastManager.getInstance(this.service.getApplicationContext()).sendBroadcast(intent);
                // discoverServices runs on commandHandler half a second after the connected
                // broadcast, not inside this callback.
                this.service.commandHandler.postDelayed(new DiscoverServicesTask(this, gatt), 500);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only a registered connection is closed and gets a PostDisconnectTask one second
                // later; an unregistered one still has the rest of its state cleared and the
                // broadcast sent.
                if (this.service.gattByAddress.containsKey(gatt.getDevice().getAddress())) {
                    ((BluetoothGatt) this.service.gattByAddress.get(gatt.getDevice().getAddress())).close();
                    // Removing the entry after close means later callbacks for this address find
                    // no stored handle and skip the close.
                    this.service.gattByAddress.remove(gatt.getDevice().getAddress());
                    this.service.commandHandler.postDelayed(new PostDisconnectTask(this, gatt), 1000);
                }
                // The session is dropped, so a later reconnect builds a new DeviceSession.
                if (this.service.sessions.containsKey(gatt.getDevice().getAddress())) {
                    this.service.sessions.remove(gatt.getDevice().getAddress());
                }
                if (this.service.disconnectQueue.containsKey(gatt.getDevice().getAddress())) {
                    this.service.disconnectQueue.remove(gatt.getDevice().getAddress());
                }
                // On disconnect only the record-log state is reset, to sensor type 0 with no
                // attempts; recoveryStates is left as it is.
                if (this.service.recLogStates.containsKey(gatt.getDevice().getAddress())) {
                    this.service.recLogStates.get(gatt.getDevice().getAddress()).setSensorType(0);
                    this.service.recLogStates.get(gatt.getDevice().getAddress()).setSyncAttempts(0);
                }
                intent = new Intent();
                intent.setAction("taltero.bluetooth.le.ACTION_GATT_DISCONNECTED");
                intent.putExtra("device", gatt.getDevice());
                LocalBroadcastManager.getInstance(this.service.getApplicationContext()).sendBroadcast(intent);
            }
        } else {
            // The error path does the same cleanup as a disconnect, but its delayed follow-up is a
            // PostErrorTask.
            if (this.service.gattByAddress.containsKey(gatt.getDevice().getAddress())) {
                ((BluetoothGatt) this.service.gattByAddress.get(gatt.getDevice().getAddress())).close();
                this.service.gattByAddress.remove(gatt.getDevice().getAddress());
                this.service.commandHandler.postDelayed(new PostErrorTask(this, gatt), 1000);
            }
            if (this.service.sessions.containsKey(gatt.getDevice().getAddress())) {
                this.service.sessions.remove(gatt.getDevice().getAddress());
            }
            if (this.service.disconnectQueue.containsKey(gatt.getDevice().getAddress())) {
                this.service.disconnectQueue.remove(gatt.getDevice().getAddress());
            }
            if (this.service.recLogStates.containsKey(gatt.getDevice().getAddress())) {
                this.service.recLogStates.get(gatt.getDevice().getAddress()).setSensorType(0);
                this.service.recLogStates.get(gatt.getDevice().getAddress()).setSyncAttempts(0);
            }
            // The disconnect broadcast is posted 100 ms later even when no stored handle existed,
            // so listeners hear of every failure.
            this.service.commandHandler.postDelayed(new DisconnectBroadcastTask(this, gatt), 100);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        // Descriptor reads are broadcast whatever their status, unlike characteristic reads.
        BluetoothLeService.dispatchDescriptor(this.service, gatt, "taltero.bluetooth.le.ACTION_DATA_AVAILABLE", descriptor);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // RSSI goes out as a decimal string in EXTRA_DATA, tagged DATA_TYPE_RSSI with the device
        // address: -67 becomes "-67", and status is not checked.
        Intent intent = new Intent("taltero.bluetooth.le.ACTION_DATA_AVAILABLE");
        intent.putExtra("macAddress", gatt.getDevice().getAddress());
        intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_RSSI");
        intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", String.valueOf(rssi));
        LocalBroadcastManager.getInstance(this.service.getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (this.service.gattByAddress.containsKey(gatt.getDevice().getAddress())) {
            this.service.gattByAddress.put(gatt.getDevice().getAddress(), gatt);
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Intent intent = new Intent();
            intent.setAction("taltero.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            intent.putExtra("device", gatt.getDevice());
            LocalBroadcastManager.getInstance(this.service.getApplicationContext()).sendBroadcast(intent);
            // Requires a session for this address, which the connected branch creates; the
            // discovered broadcast is sent before the session handles discovery.
            this.service.sessions.get(gatt.getDevice().getAddress()).handleServicesDiscovered(gatt);
        }
    }
}
