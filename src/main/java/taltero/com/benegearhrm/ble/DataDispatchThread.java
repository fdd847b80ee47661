/*
 * Drains a queue of BLE events on its own thread and applies each one to the SensorData entry for
 * its MAC address in the device map shared with the activity. Other threads add events through
 * enqueue; run polls one event per pass, picks a branch by comparing the event's type string,
 * updates that device, and posts results to messageHandler as Messages carrying a Bundle. The
 * first heart-rate event also starts a one-second tick on tickHandler that feeds every device's
 * stored heart rate to its descriptor until stopSampling is called. stopRunning ends the loop
 * after the pass in progress.
 */
package taltero.com.benegearhrm.ble;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.data.BleEvent;
import taltero.com.benegearhrm.data.SensorData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class DataDispatchThread extends Thread{

    // Data
    private HashMap<String, SensorData> devices = new HashMap<String, SensorData>();
    /**
     * Holds the MAC address of the event being handled. It is overwritten on each poll and read
     * again by the recording-log check after the main device block.
     */
    private String macAddress;
    /**
     * Type string of the current event. It picks the branch in run, and the trailing recording-log
     * check compares against it with "...".equals so that a null type does not throw there.
     */
    private String dataType;
    /**
     * Raw payload of the current event. Every branch parses it from this text, and it is forwarded
     * unchanged in the code-4 message.
     */
    private String dataValue;
    /**
     * A ConcurrentLinkedDeque, so enqueue can add from a BLE callback thread while run polls on
     * this thread without an explicit lock.
     */
    private Queue<BleEvent> pendingEvents = new ConcurrentLinkedDeque<>();

    // Communication
    private MainActivity activity;
    private Handler messageHandler;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object.
     * tickRunnable therefore runs on that thread, not on this one.
     */
    private Handler tickHandler = new Handler();
    /**
     * Volatile because run sets it on this thread while tickRunnable and stopSampling read or
     * clear it on the handler's thread.
     */
    private volatile boolean sampling = false;
    /**
     * Counts completed ticks since sampling started. It is passed to each descriptor as the sample
     * index, and stopSampling resets it to 0.
     */
    private int tickCount = 0;

    // Retries
    private int retryCount = 3;

    private int windowSize = 7;
    private int batchSize = 21;
    private int maxSamples = 100;

    // Sampling: once a second, hand each device's heart rate to its descriptor
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Once stopSampling has cleared the flag, a tick that still runs does not repost
            // itself, so the chain ends.
            if(sampling){
                if(devices.size()>0){
                    Set<String> keys = devices.keySet();
                    Iterator<String> it = keys.iterator();
                    // Every device in the map receives the same tickCount for this tick, so
                    // samples from different devices line up by index.
                    while (it.hasNext()){
                        String macAddress = it.next();
                        // The heart rate is whatever the last HEART_RATE event stored for this
                        // device, boxed as a Double. A device with no new reading repeats its
                        // previous value.
                        devices.get(macAddress).getDeviceDescriptor().a(tickCount,
                                Double.valueOf(devices.get(macAddress).getHeartRate()));
                    }
                }
                tickCount++;
                // Reposting itself with a 1000 ms delay keeps one self-sustaining chain of ticks
                // about a second apart.
                tickHandler.postDelayed(this,1000);
            }
        }
    };

    /**
     * Stores the caller's map reference rather than a copy, so updates made here are seen by the
     * activity and devices the activity adds are seen here.
     */
    public DataDispatchThread(Handler messageHandler, MainActivity activity,
                              HashMap<String, SensorData> devices){
        this.messageHandler = messageHandler;
        this.activity = activity;
        this.devices = devices;
    }

    // Set when the activity that started this thread is destroyed; the loop ends after its pass.
    private volatile boolean stopped = false;

    public void stopRunning() {
        stopped = true;
    }

    public void run(){
        // Each pass handles at most one event. The stopped flag is only checked between events.
        while(!stopped){
            if(pendingEvents.size()>0){
                BleEvent event = pendingEvents.poll();
                macAddress = event.getMacAddress();
                dataType = event.getType();
                dataValue = event.getData();
                // If the map is null or empty, the payload is null, or the MAC is not in the map,
                // nothing below runs and no code-4 message is sent. The recording-log check after
                // this block still runs.
                if(devices!=null && devices.size()>0 && dataValue!=null && devices.containsKey(macAddress)){
                    // Read once per event, so the heart-rate and waveform branches each use a
                    // single answer for the whole event.
                    boolean isRecording = activity.isRecording();
                    // The five *_NOTIFY types each map "enable" to Constants.ENABLED and "disable"
                    // to Constants.DISABLED on their own SensorData field. Any other text leaves
                    // the field unchanged, but the event is still forwarded as code 4.
                    if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_HEART_RATE_NOTIFY")){
                        if(dataValue.equals("enable")) {
                            devices.get(macAddress).setMinValue(Constants.ENABLED);
                        }
                        else {
                            if(dataValue.equals("disable")) {
                                devices.get(macAddress).setMinValue(Constants.DISABLED);
                            }
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_WAVEFORM_NOTIFY")) {
                        if(dataValue.equals("enable")) {
                            devices.get(macAddress).setMaxValue(Constants.ENABLED);
                        }
                        else {
                            if(dataValue.equals("disable")) {
                                devices.get(macAddress).setMaxValue(Constants.DISABLED);
                            }
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_REC_LOG_DATA_NOTIFY")) {
                        if(dataValue.equals("enable")) {
                            devices.get(macAddress).setAvgValue(Constants.ENABLED);
                        }
                        else {
                            if(dataValue.equals("disable")) {
                                devices.get(macAddress).setAvgValue(Constants.DISABLED);
                            }
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_SQ_NOTIFY")) {
                        if(dataValue.equals("enable")) {
                            devices.get(macAddress).setSampleA(Constants.ENABLED);
                        }
                        else {
                            if(dataValue.equals("disable")) {
                                devices.get(macAddress).setSampleA(Constants.DISABLED);
                            }
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_AT_TEST_NOTIFY")) {
                        if(dataValue.equals("enable")) {
                            devices.get(macAddress).setSampleB(Constants.ENABLED);
                        }
                        else {
                            if(dataValue.equals("disable")) {
                                devices.get(macAddress).setSampleB(Constants.DISABLED);
                            }
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_HEART_RATE")) {

                        // Start sample check
                        if(!sampling){
                            sampling = true;
                            tickHandler.post(tickRunnable);
                        }


                        // Splits on a bare comma. For example, "72,1" gives ["72","1"], and only
                        // 72 is stored as the heart rate.
                        String[] values = dataValue.split(",");

                        devices.get(macAddress).setHeartRate(Integer.valueOf(values[0]));

                        // While recording, appends {"time":"HH:mm:ss","data":<full payload>} to
                        // the device's PPG array. The whole string is logged, not just the parsed
                        // rate.
                        if(isRecording) {
                            long time = System.currentTimeMillis();
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("time",
                                        String.valueOf(android.text.format.DateFormat
                                                .format("HH:mm:ss", time)));
                                obj.put("data", dataValue);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            devices.get(macAddress).getPpgArray().put(obj);
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_WAVEFORM")) {

                        JSONObject obj = new JSONObject();

                        long time = System.currentTimeMillis();

                        // Splits on comma followed by a space, unlike the heart-rate branch. "1.5,
                        // 2.0, 3.25" gives three floats, while "1.5,2.0" would be one piece.
                        String[] splitData = dataValue.split(", ");
                        float[] values = new float[splitData.length];

                            for (int i = 0; i < values.length; i++) {
                                values[i] = Float.valueOf(splitData[i]);

                                // One message with code 3 is sent per sample, carrying the MAC and
                                // that single float. Three samples produce three messages, in
                                // order.
                                Message message = new Message();
                                message.what = 3;
                                Bundle data = new Bundle();
                                data.putString("macAddress",macAddress);
                                data.putFloat("wvData",values[i]);
                                message.obj = data;
                                messageHandler.sendMessage(message);
                            }
                        // The recording entry stores the whole unsplit payload in the
                        // accelerometer array, timestamped when this event was handled.
                        if (isRecording) {

                            obj = new JSONObject();
                            try {
                                obj.put("time",
                                        android.text.format.DateFormat.format("HH:mm:ss", time));
                                obj.put("data", dataValue);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            devices.get(macAddress).getAccArray().put(obj);
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_BATTERY_LEVEL")){
                        devices.get(macAddress).setBatteryText(dataValue);
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_MANUFACTURER_DATA")){
                        devices.get(macAddress).setManufacturer(dataValue);
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_MODEL_DATA")){
                        devices.get(macAddress).setSensorName(dataValue);
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_SERIAL_DATA")){
                        devices.get(macAddress).setDeviceSerialNumber(dataValue);
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_HARDWARE_DATA")){
                        devices.get(macAddress).setHardwareRevision(dataValue);
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_FIRMWARE_DATA")){
                        devices.get(macAddress).setFirmwareRevision(dataValue);
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_ED_DATA")){
                        // Uses fixed offsets that assume both tags start the string and each value
                        // is three characters long. For example, "*ED_G=abc#*ED_T=xyz" gives abc
                        // from 6–9 and xyz from 16–19. "*HRV_T=" is seven characters, so its value
                        // is read from 7–10.
                        if(dataValue.contains("*ED_G=") &&
                                dataValue.contains("#*ED_T=")){
                            devices.get(macAddress).setTimeUnit(dataValue.substring(6,9));
                            devices.get(macAddress).setDateUnit(dataValue.substring(16,19));
                        }
                        else if(dataValue.contains("*HRV_T=")){
                            devices.get(macAddress).setLabelText(dataValue.substring(7,10));
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_PPG_I_N_DATA")){
                        // Reads the text between "*I=" and the next comma, and between ",N=" and
                        // the next "#". For example, "*I=12,N=34#" gives "12" and "34".
                        if(dataValue.contains("*I=") &&
                                dataValue.contains(",N=") &&
                                dataValue.contains("#")){
                            String strIWavelength = dataValue.substring(dataValue.
                                    indexOf("*I=")+3,dataValue.indexOf(",",
                                    dataValue.indexOf("*I=")+3));
                            String strNWaveSize = dataValue.substring(
                                    dataValue.indexOf(",N=")+3,
                                    dataValue.indexOf("#",
                                            dataValue.indexOf(",N=")+3));

                            devices.get(macAddress).setOffsetAndGain(strIWavelength, strNWaveSize);
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_PPG_T_DATA")){
                        // The payload must hold exactly three commas. "*T=1,2,3,4#" is cut to
                        // "1,2,3,4" and split into the four values passed to setAxisRaw.
                        if(dataValue.contains("*T=") &&
                                dataValue.contains("#") &&
                                dataValue.split(",").length == 4){
                            String strDevProperties = dataValue.substring(dataValue.
                                    indexOf("*T=")+3,dataValue.indexOf("#"));
                            String[] splitProperties = strDevProperties.split(",");

                            devices.get(macAddress).setAxisRaw(splitProperties[0],
                                    splitProperties[1],
                                    splitProperties[2],
                                    splitProperties[3]);
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_PPG_PD_MEASUREMENT")){
                        // Everything before the first "#" is split into four channel strings. For
                        // example, "5,6,7,8#" gives 5, 6, 7 and 8.
                        if(dataValue.contains("#") &&
                                dataValue.split(",").length == 4){
                            String strPDMeasurement = dataValue.substring(0,dataValue.indexOf("#"));

                            String[] splitPDValues = strPDMeasurement.split(",");

                            devices.get(macAddress).setChannels(splitPDValues[0],
                                    splitPDValues[1],
                                    splitPDValues[2],
                                    splitPDValues[3]);
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_TIME_PACKET")){
                        // Acts only when the payload equals the serial number stored on the
                        // device. Clearing it to null afterwards means a repeated packet with the
                        // same value no longer matches, because dataValue is non-null here.
                        if(dataValue.equals(devices.get(macAddress).getSerialNumber())){
                            devices.get(macAddress).setSampleD(Constants.ENABLED);

                            devices.get(macAddress).setSerialNumber(null);
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_RSSI")){
                        // NumberUtils.isCreatable filters out text that is not a number before it
                        // reaches Integer.valueOf and addSample.
                        if(org.apache.commons.lang3.math.NumberUtils.isCreatable(dataValue)){
                            devices.get(macAddress).addSample(Integer.valueOf(dataValue),true);
                        }
                    }
                    else if(dataType.equals("taltero.bluetooth.le.DATA_TYPE_AT_TEST")){

                    }

                    {
                        // Every event that passed the device check, whatever its type, is
                        // forwarded as code 4 with its raw MAC, type and payload. The branches
                        // above only add device updates before this.
                        Message message = new Message();
                        message.what = 4;
                        Bundle data = new Bundle();
                        data.putString("macAddress", macAddress);
                        data.putString("type", dataType);
                        data.putString("data", dataValue);
                        message.obj = data;
                        messageHandler.sendMessage(message);
                    }
                }

                // Runs for every polled event, even one the main block skipped. It applies the
                // recording-log enable/disable to the entry in activity.getDeviceMap() for the
                // same MAC.
                if("taltero.bluetooth.le.DATA_TYPE_REC_LOG_DATA_NOTIFY".equals(dataType) && activity.getDeviceMap()!=null
                        && activity.getDeviceMap().size()>0 && dataValue!=null
                        && activity.getDeviceMap().containsKey(macAddress)){
                    if(dataValue.equals("enable")) {
                        if(activity.getDeviceMap().containsKey(macAddress)){
                            activity.getDeviceMap().get(macAddress).setAvgValue(Constants.ENABLED);
                        }
                    }
                    else {
                        if(dataValue.equals("disable")) {
                            if(activity.getDeviceMap().containsKey(macAddress)){
                                activity.getDeviceMap().get(macAddress).setAvgValue(Constants.DISABLED);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from other threads. The event waits in the queue until run reaches it, one event per
     * loop pass.
     */
    public void enqueue(BleEvent event){
        pendingEvents.add(event);
    }

    public boolean isSampling(){
        return sampling;
    }

    public int getTickCount(){
        return tickCount;
    }

    /**
     * Removes any pending tick before clearing the flag, and resets tickCount to 0 so the next
     * heart-rate event restarts sampling from index 0.
     */
    public void stopSampling(){
        tickHandler.removeCallbacks(tickRunnable);
        sampling = false;
        tickCount = 0;
    }

}
