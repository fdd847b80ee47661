/*
 * Holds the live state of one connected sensor: identity and device-information strings, display
 * texts for heart rate, battery, channels and axes, sampled values and counters, JSON arrays for
 * ECG, PPG and acceleration data, and a trimmed running average. The constructor derives the
 * sensor kind and descriptor from the name and configures the filter, which its field initializer
 * has already created. setReady(false) calls resetSensorState, setState(STATE_START) renews the
 * pending array, and advanceFrame blanks the heart rate and battery texts when the second group of
 * four frames begins. setOffsetAndGain must precede setChannels for channel percentages to be
 * computed.
 */
package taltero.com.benegearhrm.data;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

import taltero.com.benegearhrm.Util.Constants;

public class SensorData {

    private String deviceName;
    private String deviceLabel;
    private int mode;
    private boolean started = false;
    private boolean ready;
    public SensorData(String deviceName, String deviceLabel, int mode, boolean sessionActive, boolean ready){
        // A null name becomes a fixed placeholder; otherwise ECG in the name wins over PPG, and a
        // name with neither leaves sensorKind at its int default of 0.
        if(deviceName == null){
            this.deviceName = "Unknow device";
        }else{
            this.deviceName = deviceName;
            if(deviceName.contains("ECG")){
                sensorKind = Constants.SENSOR_ECG;
            }else if(deviceName.contains("PPG")){
                sensorKind = Constants.SENSOR_PPG;
            }
        }
        this.deviceLabel = deviceLabel;
        // The descriptor receives the same placeholder for a null name, so it is never built from
        // null.
        if(deviceName == null){
            deviceDescriptor = new org.a.b.d_2("Unknow device");
        }else{
            deviceDescriptor = new org.a.b.d_2(deviceName);
        }
        // These two filter settings run before setMode, which also hands the mode to the filter.
        this.filter.a(true);
        this.filter.b(3.0F);
        setMode(mode);
        this.sessionActive = sessionActive;
        this.ready = ready;
    }

    public int getMode() {
        return mode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    /**
     * Becoming ready zeroes only the two frame counters; becoming not ready runs resetSensorState,
     * which clears those counters as well as the samples and beat counters.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
        if(ready){
            this.frameIndex = 0;
            this.frameGroup = 0;
        }else{
            resetSensorState();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isStarted() {
        return started;
    }

    private int frameIndex;
    private int frameGroup;
    public int getFrameIndex(){
        return this.frameIndex;
    }

    public void advanceFrame(int newIndex){
        this.frameIndex = newIndex;
        // Every fourth frame index starts a new group; on reaching the second group the heart
        // rate and battery text are cleared to "0".
        if(this.frameIndex % 4 == 0){
            // Example from group 0: index 4 gives group 1, index 8 gives group 2 and blanks the
            // texts, index 12 gives group 3 and blanks nothing; index 0 counts too, since 0 % 4 is
            // 0.
            this.frameGroup++;
            if(this.frameGroup == 2){
                this.heartRate = "0";
                this.batteryText = "0";
            }
        }
    }

    public int getFrameGroup(){
        return this.frameGroup;
    }

    /**
     * Fields starting at Constants.NO_VALUE stand for values not yet received; resetSensorState
     * restores them and zeroes the counters, but leaves sampleE, sampleF, frameCounterK, the
     * boolean flags and the texts unchanged.
     */
    private int minValue = Constants.NO_VALUE;
    private int heartBeatCount;
    private int maxValue = Constants.NO_VALUE;
    private int beatIndex;
    private int avgValue = Constants.NO_VALUE;
    private int lastBeat;
    private int sampleA = Constants.NO_VALUE;
    private int beatCounterC;
    private int sampleB = Constants.NO_VALUE;
    private int beatCounterD;
    private int sampleC = Constants.NO_VALUE;
    private int state = Constants.NO_VALUE;
    private int beatCounterE;
    private int tempX;
    private int tempY;
    private int sampleD = Constants.NO_VALUE;
    private int sampleE = Constants.NO_VALUE;
    private int sampleF = Constants.NO_VALUE;
    private int beatCounterF;
    private boolean hasSignal = false;
    private boolean hasPulse = false;
    private boolean isLocked = false;
    private boolean dirty = false;
    private boolean isFresh = false;
    private String statusText = "";
    private int frameCounterJ;
    private int frameCounterK;
    private String heartRate = "0";
    private String batteryText = "0";

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int value){
        minValue = value;
    }

    /**
     * The filter gets the mode first, so the filter and getMode agree after every call, including
     * the one from the constructor.
     */
    public void setMode(int mode) {
        this.filter.a(mode);
        this.mode = mode;
    }

    /**
     * Runs on setReady(false); it zeroes frame and beat counters and returns sampled values to
     * NO_VALUE, so a later measurement starts from no data.
     */
    public void resetSensorState(){
        frameGroup = 0;
        frameIndex = 0;
        frameCounterJ = 0;
        minValue = Constants.NO_VALUE;
        heartBeatCount = 0;
        maxValue = Constants.NO_VALUE;
        beatIndex = 0;
        avgValue = Constants.NO_VALUE;
        lastBeat = 0;
        sampleA = Constants.NO_VALUE;
        beatCounterC = 0;
        sampleB = Constants.NO_VALUE;
        beatCounterD = 0;
        sampleC = Constants.NO_VALUE;
        // these states survive a reset
        if(state != Constants.RETAINED_STATE_FIRST && state != Constants.RETAINED_STATE_SECOND
                && state != Constants.RETAINED_STATE_THIRD){
            // Any state other than the three retained ones drops to NO_VALUE here, without the
            // statusText clearing that setState(NO_VALUE) performs.
            state = Constants.NO_VALUE;
        }
        beatCounterE = 0;
        tempX = 0;
        tempY = 0;
        sampleD = Constants.NO_VALUE;
        beatCounterF = 0;
    }

    public void setMaxValue(int value){
        maxValue = value;
    }

    public void setAvgValue(int value){
        avgValue = value;
    }

    public void setSampleA(int value){
        sampleA = value;
    }

    public void setSampleB(int value){
        sampleB = value;
    }

    public void setSampleE(int value){
        sampleE = value;
    }

    private int cadenceValue;

    public void setCadenceValue(int value){
        cadenceValue = value;
    }

    public int getCadenceValue(){
        return cadenceValue;
    }

    public void setSampleD(int value){
        sampleD = value;
    }

    private String serialNumber;

    public void setSerialNumber(String sn){
        serialNumber = sn;
    }

    public String getSerialNumber(){
        return serialNumber;
    }

    /**
     * Kept as decimal text, e.g. 72 becomes "72", matching the string getter and the "0" that
     * advanceFrame writes.
     */
    public void setHeartRate(int value){
        heartRate = String.valueOf(value);
    }

    public String getHeartRate(){
        return heartRate;
    }

    public void setBatteryText(String battery){
       this.batteryText = battery;
    }

    public String getBatteryText(){
        return batteryText;
    }

    /**
     * firstSample, recentValues and runningSum carry the addSample state between calls;
     * averageResult stays 0 until the first sample arrives.
     */
    private boolean firstSample = true;
    private int averageResult = 0;
    private int sampleIndex = 0;
    ArrayList<Integer> recentValues = new ArrayList<Integer>();
    ArrayList<Integer> sortedValues = new ArrayList<Integer>();
    private int runningSum;

    public int getAverageResult(){
        return averageResult;
    }

    /** Averages the recent samples without the two smallest; otherwise takes the sample as it is. */
    public void addSample(int pps, boolean isJqualChanged){
        // The first call, and any call with isJqualChanged false, takes the sample as the result
        // and ends the first-sample phase; only later calls with the flag set enter the window.
        if(!firstSample && isJqualChanged) {
            recentValues.add(pps);
            // From the third value on, the two smallest are dropped and the rest averaged with
            // integer division: 80, 60, 90, 70 sort to 60, 70, 80, 90, and 170 / 2 gives 85; with
            // one or two values the previous result stays.
            if (recentValues.size() > 2) {
                sortedValues = new ArrayList<Integer>(recentValues);
                Collections.sort(sortedValues);
                for (int i = 2; i < sortedValues.size(); ++i) {
                    runningSum += sortedValues.get(i);
                }
                averageResult = runningSum/(recentValues.size()-2);
                // runningSum is a field, so it must return to 0 before the next average adds into
                // it.
                runningSum = 0;
            }
            // Removing the oldest after averaging means each full average covers 10 values and the
            // list holds 9 between calls.
            if (recentValues.size() == 10) {
                recentValues.remove(0);
            }
        }else{
            averageResult = pps;
            firstSample = false;
        }
    }

    public int getSampleIndex(){
        return sampleIndex;
    }

    public void setSampleIndex(int index){
        this.sampleIndex = index;
    }

    private org.a.c.e filter = new org.a.c.e();
    private org.a.b.d_2 deviceDescriptor;

    public org.a.c.e getFilter(){
        return filter;
    }

    public org.a.b.d_2 getDeviceDescriptor(){
        return deviceDescriptor;
    }

    public void clearDescriptor(){
        deviceDescriptor.c();
    }

    public void setStatusText(String statusText){
        // Any text except exactly "Loading" replaces the status, so a loading notice never
        // overwrites what is shown.
        if(!statusText.equals("Loading")){
            this.statusText = statusText;
        }
    }

    public String getStatusText(){
        return statusText;
    }

    private boolean sessionActive;

    public void setSessionActive(boolean flag){
        this.sessionActive = flag;
    }

    public boolean isSessionActive(){
        return this.sessionActive;
    }
    private String spareText = "";

    public void setState(int state){
        this.state = state;
        // Entering STATE_START begins a fresh pending array, discarding the old one; NO_VALUE also
        // blanks the status text.
        if(state == Constants.STATE_START){
            pendingArray = new JSONArray();
        }else if(state == Constants.NO_VALUE){
            this.statusText = "";
        }
    }

    public int getState(){
        return this.state;
    }

    private String manufacturer;
    private String sensorName;
    private String deviceSerialNumber;
    private String hardwareRevision;
    private String firmwareRevision;
    private String calibrationCode;
    private String reserved;

    public void setManufacturer(String manufacturer){
        this.manufacturer = manufacturer;
    }

    public String getManufacturer(){
        return manufacturer;
    }

    private int sensorKind;

    public void setSensorName(String sensorName){
        this.sensorName = sensorName;
        // Uses the constructor's rule, ECG before PPG; a name with neither keeps the previous
        // kind.
        if(this.sensorName.contains("ECG")){
            sensorKind = Constants.SENSOR_ECG;
        }else if(this.sensorName.contains("PPG")){
            sensorKind = Constants.SENSOR_PPG;
        }
    }

    public String getSensorName(){
        return sensorName;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber){
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceSerialNumber(){
        return deviceSerialNumber;
    }

    public void setHardwareRevision(String hardwareRevision){
        this.hardwareRevision = hardwareRevision;
    }

    public String getHardwareRevision(){
        return hardwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision){
        this.firmwareRevision = firmwareRevision;
    }

    public String getFirmwareRevision(){
        return firmwareRevision;
    }

    /**
     * Only the five identity strings are checked, each needing to be non-null and non-empty; the
     * calibration code, the reserved text and serialNumber are not required.
     */
    public boolean isInfoComplete(){
        if(manufacturer == null || manufacturer.equals("")){
            return false;
        }
        if(sensorName == null || sensorName.equals("")){
            return false;
        }
        if(deviceSerialNumber == null || deviceSerialNumber.equals("")){
            return false;
        }
        if(hardwareRevision == null || hardwareRevision.equals("")){
            return false;
        }
        if(firmwareRevision == null || firmwareRevision.equals("")){
            return  false;
        }
        return true;
    }

    public int getSensorKind(){
        return sensorKind;
    }

    private int outputMode = Constants.STATE_CONNECTED;

    public void setOutputMode(int mode){
        this.outputMode = mode;
    }

    public int getOutputMode(){
        return outputMode;
    }

    private int tempU;
    private int tempV;
    private int tempW;
    private int channelIndex;

    public void setChannelIndex(int index){
        this.channelIndex = index;
    }

    public int getChannelIndex(){
        return channelIndex;
    }

    public void setCalibrationCode(String code){
        this.calibrationCode = code;
    }

    public String getCalibrationCode(){
        return calibrationCode;
    }

    public void setReserved(String res){
        this.reserved = res;
    }


    /**
     * pendingArray is renewed only by setState(STATE_START); the other three arrays are renewed
     * together by clearArrays and handed out live by their getters.
     */
    private JSONArray pendingArray = new JSONArray();
    private JSONArray ecgArray = new JSONArray();
    private JSONArray ppgArray = new JSONArray();
    private JSONArray accArray = new JSONArray();

    public JSONArray getEcgArray(){
        return ecgArray;
    }

    public JSONArray getPpgArray(){
        return ppgArray;
    }

    public JSONArray getAccArray(){
        return accArray;
    }

    /**
     * Swaps in new arrays instead of emptying them, so an array fetched earlier keeps its contents
     * and is detached from this object; the pending array is left alone.
     */
    public void clearArrays(){
        this.ecgArray = new JSONArray();
        this.ppgArray = new JSONArray();
        this.accArray = new JSONArray();
    }

    private boolean debugMode;

    public void setDebugMode(boolean debugMode){
        this.debugMode = debugMode;
    }

    public boolean isDebugMode(){
        return debugMode;
    }

    private int batteryLevel;

    /**
     * batteryLevel is independent of batteryText; setting one leaves the other, and the
     * frame-group blanking, unaffected.
     */
    public void setBatteryLevel(int batteryLevel){
        this.batteryLevel = batteryLevel;
    }

    public int getBatteryLevel(){
        return batteryLevel;
    }

    private String timeUnit = "0";
    private String dateUnit = "0";
    public void setTimeUnit(String unit){
        this.timeUnit = unit;
    }
    public void setDateUnit(String unit){
        this.dateUnit = unit;
    }

    public String getTimeUnit(){
        return timeUnit;
    }

    public String getDateUnit(){
        return dateUnit;
    }

    private boolean wearing;

    public void setWearing(boolean wearing){
        this.wearing = wearing;
    }

    public boolean isWearing(){
        return wearing;
    }

    private int signalQuality;

    public void setSignalQuality(int quality){
        this.signalQuality = quality;
    }

    public int getSignalQuality(){
        return signalQuality;
    }

    private int tempT;

    private String labelText = "0";

    public void setLabelText(String text){
        this.labelText = text;
    }

    public String getLabelText(){
        return labelText;
    }

    private String offsetValue = "0";
    private String gainValue = "0";

    /**
     * setChannels divides by the gain stored here, so this must run first for percentages to be
     * computed.
     */
    public void setOffsetAndGain(String offsetValue, String gainValue){
        this.offsetValue = offsetValue;
        this.gainValue = gainValue;
    }

    public String getOffsetValue(){
        return offsetValue;
    }

    public String getGainValue(){
        return gainValue;
    }

    private String axisXRaw = "0";
    private String axisYRaw = "0";
    private String axisZRaw = "0";
    private String axisWRaw = "0";

    public void setAxisRaw(String x, String y, String z, String w){
        this.axisXRaw = x;
        this.axisYRaw = y;
        this.axisZRaw = z;
        this.axisWRaw = w;
    }

    private String channelA = "0";
    private String channelAPercent = "0";
    private String channelB = "0";
    private String channelBPercent = "0";
    private String channelC = "0";
    private String channelCPercent = "0";
    private String channelD = "0";
    private String channelDPercent = "0";

    /** Stores the channel values and, when a gain is known, their percentage of the full 13-bit range. */
    public void setChannels(String a, String b, String c, String d){
        this.channelA = a;
        this.channelB = b;
        this.channelC = c;
        this.channelD = d;
        // Percentages change only when the gain parses to a non-zero number; otherwise the raw
        // values update but the previous percentages stay, and text that is not a number makes
        // Float.valueOf throw NumberFormatException.
        if(gainValue != null && !gainValue.equals("") && Float.valueOf(gainValue).floatValue() != 0){
            // Example: channel 4095.5 with gain 1 gives 4095.5 / 8191 * 100 = 50; with gain 2 the
            // same value gives 25.
            this.channelAPercent = String.valueOf(Math.round((Float.valueOf(this.channelA).floatValue()/(Float.valueOf(gainValue).floatValue()*8191))*100));
            this.channelBPercent = String.valueOf(Math.round((Float.valueOf(this.channelB).floatValue()/(Float.valueOf(gainValue).floatValue()*8191))*100));
            this.channelCPercent = String.valueOf(Math.round((Float.valueOf(this.channelC).floatValue()/(Float.valueOf(gainValue).floatValue()*8191))*100));
            this.channelDPercent = String.valueOf(Math.round((Float.valueOf(this.channelD).floatValue()/(Float.valueOf(gainValue).floatValue()*8191))*100));
        }
    }

    public String getAxisXRaw(){
        return axisXRaw;
    }

    public String getAxisYRaw(){
        return axisYRaw;
    }

    public String getAxisZRaw(){
        return axisZRaw;
    }

    public String getAxisWRaw(){
        return axisWRaw;
    }

    public String getChannelA(){
        return channelA;
    }

    public String getChannelB(){
        return channelB;
    }

    public String getChannelC(){
        return  channelC;
    }

    public String getChannelD(){
        return channelD;
    }

    public String getChannelAPercent(){
        return channelAPercent;
    }

    public String getChannelBPercent(){
        return channelBPercent;
    }

    public String getChannelCPercent(){
        return channelCPercent;
    }

    public String getChannelDPercent(){
        return channelDPercent;
    }

    private boolean verified;

    public void setVerified(boolean verified){
        this.verified = verified;
    }

    public boolean isVerified(){
        return verified;
    }

    private int frameCount;

    public int getFrameCount(){
        return frameCount;
    }

    public void setFrameCount(int frameCount){
        this.frameCount = frameCount;
    }
}
