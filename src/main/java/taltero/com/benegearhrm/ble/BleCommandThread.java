/*
 * Runs a background polling loop that advances retry counters for four kinds of pending device
 * work and pauses 1.5 s after each pass. It reports each finished or abandoned item to the handler
 * as a Message whose obj is a Bundle holding the device address under Constants.KEY_ADDRESS. Other
 * threads feed the loop through addAddress and the three queue methods. The loop reads and updates
 * the shared SensorData map, using several SensorData fields as per-address attempt counters and
 * pending flags. Write, config and packet items are resent over GATT, through the activity's BLE
 * service, until the device's values match the command or 20 attempts pass. The loop ends only
 * through stopRunning.
 */
package taltero.com.benegearhrm.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import taltero.benegearlib.GattUuids;
import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.data.CommandPacket;
import taltero.com.benegearhrm.data.SensorData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleCommandThread extends Thread {
    /**
     * Addresses being polled for a response. The list is wrapped with
     * Collections.synchronizedList, so each single get, add or remove call from addAddress or the
     * loop is atomic. An address added twice is listed twice.
     */
    private List<String> addresses;
    /**
     * Keyed by device address and shared with the caller; the loop reads and updates the
     * SensorData entries in place, looking each one up again by key on every use.
     */
    private HashMap<String, SensorData> devices;
    private HashMap<String, SensorData> backupDevices;
    private MainActivity activity;
    private Handler handler;

    /**
     * One command per address: queueing again for the same address replaces the stored command but
     * leaves that device's attempt counter as it is.
     */
    private ConcurrentHashMap<String, String> pendingWrites;
    private ConcurrentHashMap<String, String> pendingConfigs;
    /**
     * Each CommandPacket holds two strings. The first must contain "*I=<offset>,N=<samples>#" and
     * the second "*T=<a>,<b>,<c>,<d>#"; the loop parses both on every pass.
     */
    private ConcurrentHashMap<String, CommandPacket> pendingPackets;

    public BleCommandThread(Handler handler, MainActivity activity, HashMap<String, SensorData> devices, HashMap<String, SensorData> backupDevices) {
        addresses = Collections.synchronizedList(new ArrayList<String>());
        pendingWrites = new ConcurrentHashMap<>();
        pendingConfigs = new ConcurrentHashMap<>();
        pendingPackets = new ConcurrentHashMap<>();

        this.handler = handler;
        this.activity = activity;
        this.devices = devices;
        this.backupDevices = backupDevices;
    }

    // Set when the activity that started this thread is destroyed; the loop ends after its pass.
    private volatile boolean stopped = false;

    /**
     * Only sets the flag. The loop checks it at the top of each pass, so a pass in progress, with
     * its GATT waits and final 1.5 s sleep, runs to its end first.
     */
    public void stopRunning() {
        stopped = true;
    }

    @Override
    public void run() {
        // Thread.run does nothing here, because this thread was built without a Runnable.
        super.run();
        // Interrupts during the sleeps are caught and logged, so interrupt() does not end the
        // loop; only stopRunning does.
        while(!stopped){
            // count polls of devices still waiting for a response; give up after 10
            if(addresses.size() > 0){
                // Finished addresses are collected during the scan and removed afterwards, so
                // indexes in the scan never shift under it.
                ArrayList<String> doneAddresses = new ArrayList<>();
                for(int i=0; i<addresses.size(); i++){
                    // While a device is in STATE_READING, its cadence value serves as the poll
                    // counter. Starting from 0, passes 1 to 10 raise it to 10. Pass 11 reads 10,
                    // resets the device to stateIdle with a counter of 0 and sends message 53,
                    // about 16.5 s after the first pass.
                    if(devices.containsKey(addresses.get(i)) && devices.get(addresses.get(i)).getState() == Constants.STATE_READING){
                        if(devices.get(addresses.get(i)).getCadenceValue() < 10){
                            devices.get(addresses.get(i)).setCadenceValue(devices.get(addresses.get(i)).getCadenceValue() + 1);
                        }else{
                            doneAddresses.add(addresses.get(i));
                            devices.get(addresses.get(i)).setState(Constants.stateIdle);
                            devices.get(addresses.get(i)).setCadenceValue(0);

                            Message message = new Message();
                            message.what = 53;
                            Bundle bd = new Bundle();
                            bd.putString(Constants.KEY_ADDRESS, addresses.get(i));
                            message.obj = bd;
                            handler.sendMessage(message);
                        }
                    }else{
                        if(!devices.containsKey(addresses.get(i)) || devices.get(addresses.get(i)).getState() != Constants.STATE_READING){
                            // A device that is gone or no longer waiting is only dropped from the
                            // list.
                            doneAddresses.add(addresses.get(i));
                        }
                    }
                }

                // delete
                if(doneAddresses.size()>0){
                    // Each collected entry removes one matching address, the first one found. An
                    // address listed twice is also collected twice, so both copies are removed.
                    for(int index=0; index<doneAddresses.size(); index++){
                        for(int j=0; j<addresses.size(); j++){
                            if(addresses.get(j).equals(doneAddresses.get(index))){
                                addresses.remove(j);
                                break;
                            }
                        }
                    }
                }
            }

            // resend time/date commands until the device reports the new units, at most 20 times
            if(pendingWrites.size() > 0){
                // Keys are collected and removed after the loop. The maps are concurrent, because
                // other threads queue commands while this loop iterates them.
                ArrayList<String> macs = new ArrayList<>();
                // A key is processed only while its device exists and has its debug-mode flag set.
                // Otherwise the entry stays queued, untouched and uncounted.
                for(String key : pendingWrites.keySet()){
                    if(devices.containsKey(key) && devices.get(key).isDebugMode()){
                        // Battery level serves as the attempt counter here. It is raised before
                        // each check, so from 0 the check-and-resend runs 20 times, and the 21st
                        // pass reports failure with message 34.
                        if(devices.get(key).getBatteryLevel() < 20){
                            devices.get(key).setBatteryLevel(devices.get(key).getBatteryLevel() + 1);
                            // The command must be at least 19 characters long. Characters 6 to 8
                            // are the expected time unit and 16 to 18 the expected date unit; both
                            // are compared with the units the device currently reports.
                            String timeUnit = pendingWrites.get(key).substring(6, 9);
                            String dateUnit = pendingWrites.get(key).substring(16, 19);
                            // The comparison comes before any write, so a device that already
                            // reports the requested units succeeds on the first pass without a
                            // write being sent.
                            if(devices.get(key).getTimeUnit().equals(timeUnit) && devices.get(key).getDateUnit().equals(dateUnit)){
                                // Success clears the flag and the counter, marks the key for
                                // removal and sends message 35.
                                devices.get(key).setDebugMode(false);
                                devices.get(key).setBatteryLevel(0);
                                macs.add(key);
                                Message message = new Message();
                                message.what = 35;
                                Bundle bd = new Bundle();
                                bd.putString(Constants.KEY_ADDRESS, key);
                                message.obj = bd;
                                handler.sendMessage(message);
                            }else{
                                // When the service has no gatt for the address, nothing is sent on
                                // this pass, but the attempt has already been counted.
                                BluetoothGatt gatt = activity.getBleService().getBluetoothGatt(key);
                                if(gatt!=null){
                                    List<BluetoothGattService> services = gatt.getServices();
                                    if(services.size() > 0){
                                        for(int index=0; index<services.size(); index++){
                                            if(services.get(index).getUuid().equals(UUID.fromString(GattUuids.PARAM_SERVICE_UUID))){
                                                List<BluetoothGattCharacteristic> characteristics = services.get(index).getCharacteristics();
                                                if(characteristics.size()>0){
                                                    for(int i=0; i<characteristics.size(); i++){
                                                        // The characteristic must match the UUID and allow
                                                        // both write and read, because the command is
                                                        // written and then read back.
                                                        if(characteristics.get(i).getUuid().equals(UUID.fromString(GattUuids.PARAM_CHARACTERISTIC_UUID))
                                                                && ((characteristics.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                                                                && ((characteristics.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0)){
                                                            // Android allows one outstanding GATT operation per
                                                            // connection. The 500 ms pause gives the write time
                                                            // to finish before the read of the same
                                                            // characteristic is issued.
                                                            characteristics.get(i).setValue(pendingWrites.get(key));
                                                            gatt.writeCharacteristic(characteristics.get(i));
                                                            try {
                                                                // This sleep blocks the whole loop, so every resend
                                                                // adds 500 ms to the pass for all devices.
                                                                Thread.sleep(500);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            gatt.readCharacteristic(characteristics.get(i));
                                                            break;
                                                        }
                                                    }
                                                }
                                                // The search stops after the first matching service,
                                                // whether or not a suitable characteristic was found
                                                // in it.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            // Out of attempts: the flag and counter are cleared, the key is
                            // dropped and message 34 reports the failure.
                            devices.get(key).setDebugMode(false);
                            devices.get(key).setBatteryLevel(0);
                            macs.add(key);
                            Message message = new Message();
                            message.what = 34;
                            Bundle bd = new Bundle();
                            bd.putString(Constants.KEY_ADDRESS, key);
                            message.obj = bd;
                            handler.sendMessage(message);
                        }
                    }
                }

                // delete
                if(macs.size() > 0){
                    // Keys are removed only after the keySet iteration ends. A newer command
                    // queued for the same address during the pass is removed with them.
                    for(int index=0; index<macs.size(); index++){
                        if(pendingWrites.containsKey(macs.get(index)))
                            pendingWrites.remove(macs.get(index));
                    }
                }
            }

            // resend config commands until the device reports the new label value, at most 20 times
            if(pendingConfigs.size() > 0){
                ArrayList<String> macs = new ArrayList<>();
                // The same scheme as the write queue. Here the wearing flag marks an active config
                // and signal quality is the attempt counter; success sends 63 and running out of
                // attempts sends 64.
                for(String key : pendingConfigs.keySet()){
                    if(devices.containsKey(key) && devices.get(key).isWearing()){
                        if(devices.get(key).getSignalQuality() < 20){
                            devices.get(key).setSignalQuality(devices.get(key).getSignalQuality() + 1);

                            // Config commands must be at least 10 characters long. Characters 7 to
                            // 9 are the expected label value, compared with the device's label
                            // text.
                            String labelValue = pendingConfigs.get(key).substring(7, 10);
                            if(devices.get(key).getLabelText().equals(labelValue)){
                                devices.get(key).setWearing(false);
                                devices.get(key).setSignalQuality(0);
                                macs.add(key);
                                Message message = new Message();
                                message.what = 63;
                                Bundle bd = new Bundle();
                                bd.putString(Constants.KEY_ADDRESS, key);
                                message.obj = bd;
                                handler.sendMessage(message);
                            }else{
                                // A missing gatt skips the resend but still uses up the attempt.
                                BluetoothGatt gatt = activity.getBleService().getBluetoothGatt(key);
                                if(gatt!=null){
                                    List<BluetoothGattService> services = gatt.getServices();
                                    if(services.size() > 0){
                                        for(int index=0; index<services.size(); index++){
                                            if(services.get(index).getUuid().equals(UUID.fromString(GattUuids.PARAM_SERVICE_UUID))){
                                                List<BluetoothGattCharacteristic> characteristics = services.get(index).getCharacteristics();
                                                if(characteristics.size()>0){
                                                    for(int i=0; i<characteristics.size(); i++){
                                                        if(characteristics.get(i).getUuid().equals(UUID.fromString(GattUuids.PARAM_CHARACTERISTIC_UUID))
                                                                && ((characteristics.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                                                                && ((characteristics.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0)){
                                                            characteristics.get(i).setValue(pendingConfigs.get(key));
                                                            gatt.writeCharacteristic(characteristics.get(i));
                                                            try {
                                                                Thread.sleep(500);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                            gatt.readCharacteristic(characteristics.get(i));
                                                            break;
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            devices.get(key).setWearing(false);
                            devices.get(key).setSignalQuality(0);
                            macs.add(key);
                            Message message = new Message();
                            message.what = 64;
                            Bundle bd = new Bundle();
                            bd.putString(Constants.KEY_ADDRESS, key);
                            message.obj = bd;
                            handler.sendMessage(message);
                        }
                    }
                }

                // delete
                if(macs.size() > 0){
                    for(int index=0; index<macs.size(); index++){
                        if(pendingConfigs.containsKey(macs.get(index)))
                            pendingConfigs.remove(macs.get(index));
                    }
                }
            }

            // resend each packet until the device reports its values, at most 20 times
            if(pendingPackets.size() > 0){
                ArrayList<String> macs = new ArrayList<>();
                // A packet needs only a known device and no pending flag. Frame count is the
                // attempt counter, on the same 20-attempt scheme; success sends 43 and also clears
                // the verified flag.
                for(String key : pendingPackets.keySet()){
                    if(devices.containsKey(key)){
                        if(devices.get(key).getFrameCount() < 20){
                            devices.get(key).setFrameCount(devices.get(key).getFrameCount() + 1);

                            // Offset is the text between "*I=" and the next comma; samples is the
                            // text between ",N=" and the next "#". For "*I=12,N=250#" this gives
                            // 12 and 250. Both markers must be present and both values numeric.
                            int offset = Integer.valueOf(pendingPackets.get(key).getFirstPacket().substring(pendingPackets.get(key).getFirstPacket().indexOf("*I=")+3, pendingPackets.get(key).getFirstPacket().indexOf(",", pendingPackets.get(key).getFirstPacket().indexOf("*I=")+3)));
                            int samples = Integer.valueOf(pendingPackets.get(key).getFirstPacket().substring(pendingPackets.get(key).getFirstPacket().indexOf(",N=")+3, pendingPackets.get(key).getFirstPacket().indexOf("#", pendingPackets.get(key).getFirstPacket().indexOf(",N=")+3)));
                            // The text from "*T=" up to the string's first "#" is split on commas.
                            // "*T=1,2,3,4#" gives start 1, mid 2, end 3 and fourth 4. At least
                            // four values are needed, and the first "#" must come after "*T=".
                            String[] tValues = pendingPackets.get(key).getSecondPacket().substring(pendingPackets.get(key).getSecondPacket().indexOf("*T=")+3, pendingPackets.get(key).getSecondPacket().indexOf("#")).split(",");
                            int start = Integer.valueOf(tValues[0]);
                            int mid = Integer.valueOf(tValues[1]);
                            int end = Integer.valueOf(tValues[2]);
                            int fourth = Integer.valueOf(tValues[3]);

                            if(Integer.valueOf(devices.get(key).getOffsetValue()) == offset && Integer.valueOf(devices.get(key).getGainValue()) == samples
                                     && Integer.valueOf(devices.get(key).getAxisXRaw()) == start
                                     && Integer.valueOf(devices.get(key).getAxisYRaw()) == mid
                                     && Integer.valueOf(devices.get(key).getAxisZRaw()) == end
                                    && Integer.valueOf(devices.get(key).getAxisWRaw()) == fourth){
                                devices.get(key).setFrameCount(0);
                                devices.get(key).setVerified(false);
                                macs.add(key);
                                Message message = new Message();
                                message.what = 43;
                                Bundle bd = new Bundle();
                                bd.putString(Constants.KEY_ADDRESS, key);
                                message.obj = bd;
                                handler.sendMessage(message);
                            }else{
                                BluetoothGatt gatt = activity.getBleService().getBluetoothGatt(key);
                                if(gatt!=null){
                                    List<BluetoothGattService> services = gatt.getServices();
                                    if(services.size() > 0){
                                        for(int index=0; index<services.size(); index++){
                                            if(services.get(index).getUuid().equals(UUID.fromString(GattUuids.PPG_SERVICE))){
                                                List<BluetoothGattCharacteristic> characteristics = services.get(index).getCharacteristics();
                                                if(characteristics.size()>0){
                                                    // Both checks run for every characteristic of the
                                                    // PPG service, so one pass can write both the I/N
                                                    // packet and the T packet. Each write is followed by
                                                    // a 500 ms wait and a read-back of that
                                                    // characteristic.
                                                    for(int i=0; i<characteristics.size(); i++){
                                                        // only resend the packet the device has not confirmed yet
                                                        if(!(Integer.valueOf(devices.get(key).getOffsetValue()) == offset && Integer.valueOf(devices.get(key).getGainValue()) == samples)){
                                                            if(characteristics.get(i).getUuid().equals(UUID.fromString(GattUuids.PPG_I_N_CHARACTERISTIC))
                                                                    && ((characteristics.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                                                                    && ((characteristics.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0)){
                                                                characteristics.get(i).setValue(pendingPackets.get(key).getFirstPacket());
                                                                gatt.writeCharacteristic(characteristics.get(i));
                                                                try {
                                                                    Thread.sleep(500);
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                gatt.readCharacteristic(characteristics.get(i));
                                                            }
                                                        }

                                                        if(!(Integer.valueOf(devices.get(key).getAxisXRaw()) == start
                                                                && Integer.valueOf(devices.get(key).getAxisYRaw()) == mid
                                                                && Integer.valueOf(devices.get(key).getAxisZRaw()) == end
                                                                && Integer.valueOf(devices.get(key).getAxisWRaw()) == fourth)){
                                                            if(characteristics.get(i).getUuid().equals(UUID.fromString(GattUuids.PPG_T_CHARACTERISTIC))
                                                                    && ((characteristics.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                                                                    && ((characteristics.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0)){
                                                                characteristics.get(i).setValue(pendingPackets.get(key).getSecondPacket());
                                                                gatt.writeCharacteristic(characteristics.get(i));
                                                                try {
                                                                    Thread.sleep(500);
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                gatt.readCharacteristic(characteristics.get(i));
                                                            }
                                                        }
                                                    }
                                                }
                                                // Only the first PPG service found is searched.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            // Running out of attempts resets only the frame count; the verified
                            // flag is left as it was, and message 44 reports the failure.
                            devices.get(key).setFrameCount(0);
                            macs.add(key);
                            Message message = new Message();
                            message.what = 44;
                            Bundle bd = new Bundle();
                            bd.putString(Constants.KEY_ADDRESS, key);
                            message.obj = bd;
                            handler.sendMessage(message);
                        }
                    }
                }

                // delete
                if(macs.size() > 0){
                    for(int index=0; index<macs.size(); index++){
                        if(pendingPackets.containsKey(macs.get(index))){
                            pendingPackets.remove(macs.get(index));
                        }
                    }
                }
            }

            try {
                // The retry limits count passes, so this pause sets how long each item is tried:
                // about 30 s for 20 attempts, plus 500 ms for each write.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The device must already be in STATE_READING, or the next pass drops the address. Its cadence
     * value should start at 0 for the full 10 polls.
     */
    public void addAddress(String address){
        addresses.add(address);
    }

    /**
     * Number of addresses still being polled, duplicates included.
     */
    public int addressCount(){
        return addresses.size();
    }

    /**
     * Only stores the command. The device's debug-mode flag must be set for it to be retried, and
     * a battery level of 0 gives it the full 20 attempts.
     */
    public void queueWrite(String address, String command){
        pendingWrites.put(address, command);
    }

    /**
     * Processed for any device present in the map; no flag is needed.
     */
    public void queuePacket(String address, CommandPacket packet){
        pendingPackets.put(address, packet);
    }

    /**
     * The device's wearing flag must be set for this config to be processed.
     */
    public void queueConfig(String address, String command){
        pendingConfigs.put(address, command);
    }

}
