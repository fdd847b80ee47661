/*
 * Tracks one device session on a Handler bound to the constructing thread's looper. secondsCounter
 * adds one to secondCount every second from construction, and setCurrentValue zeroes it for each
 * real reading taken while not paused, so the count measures time since that reading; commitValue
 * and the stable count measure how often the reading has been confirmed. updateFromSample turns a
 * time value into HH:mm:ss text and starts decreaseTimer, which fills in whole seconds between
 * updates. release must be called when the session is dropped, because both runnables repost
 * themselves.
 */
package taltero.com.benegearhrm.data;

import android.os.Handler;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Live values of one device session: current reading, elapsed time text, body measurements,
 * timestamps and data series.
 */
public class SessionData implements Serializable {
    private String deviceName;
    private String deviceAddress;
    private org.a.b.d_2 primaryBuffer = new org.a.b.d_2("");
    private org.a.b.d_2 secondaryBuffer = new org.a.b.d_2("");
    private org.a.b.d_2 tertiaryBuffer = new org.a.b.d_2("");
    private org.a.b.d_2 quaternaryBuffer = new org.a.b.d_2("");
    private org.a.b.d_2 quinaryBuffer = new org.a.b.d_2("");

    public SessionData(String deviceName, String deviceAddress){
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        // The seconds counter starts with construction and reposts itself every second until
        // release() removes it.
        handler.post(secondsCounter);
    }

    /** Stops the seconds counter and the catch-up timer of a session that is discarded. */
    public void release() {
        handler.removeCallbacks(secondsCounter);
        handler.removeCallbacks(decreaseTimer);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    private String currentValue;

    public void setCurrentValue(String val) {
        // Only a real reading, anything but "-", taken while not paused restarts the stable count
        // and the seconds counter; a dash or a paused session leaves both running.
        if (!val.equals("-") && !paused) {
            stabilizeCount = 0;
            secondCount = 0;
        }
        this.currentValue = val;
    }

    public String getCurrentValue() {
        return this.currentValue;
    }

    public void commitValue() {
        // lastValidValue is updated before the comparison, so any non-null reading other than "-"
        // matches it and adds 1, while a dash never matches because lastValidValue never holds
        // one.
        if (currentValue != null && !currentValue.equals("-")) {
            lastValidValue = currentValue;
        }
        if (currentValue != null && lastValidValue != null && lastValidValue.equals(currentValue)) {
            // Example: setCurrentValue("72") then commitValue gives 1; a second commitValue with
            // no new reading gives 2.
            stabilizeCount++;
        }
    }

    public String getLastValidValue() {
        return lastValidValue;
    }

    private String stepCount;

    private String pulse;
    private String cadence;
    private String timeText;

    public String getStepCount(){
        return stepCount;
    }

    public void setStepCount(String stepCount) {
        this.stepCount = stepCount;
    }

    public void setPulse(String pulse) {
        this.pulse = pulse;
    }

    public String getPulse() {
        return pulse;
    }

    public void setCadence(String cadence){
        this.cadence = cadence;
    }

    public String getCadence(){
        return cadence;
    }

    public void setTimeText(String timeText){
        this.timeText = timeText;
    }

    public String getTimeText(){
        return timeText;
    }

    private String lastValidValue;
    private int secondCount = 0;
    private transient Handler handler = new Handler();

    private boolean paused = false;
    private boolean nwRecordPending = false;
    private boolean anwRecordPending = false;
    private boolean edRecordPending = false;
    private int remainingCount = 0;
    /**
     * lastValue is the newest value that set the pending ticks; remainingCount is how many
     * one-second steps decreaseTimer still owes.
     */
    private int lastValue;
    private boolean runFlag = false;

    /** Updates the elapsed time text; while time runs, the timer fills in the seconds between updates. */
    public void updateFromSample(int time, int id) {
        // The value is in milliseconds, e.g. time 5 and id 2 give 10000.
        int newVal = time * id * 1000;
        // The first value of at least one second starts decreaseTimer with 3 ticks pending; a zero
        // stops it and sets the shown time back to 0.
        if (newVal >= 1000 && !runFlag) {
            runFlag = true;
            lastValue = newVal;
            decreaseCount = newVal;
            remainingCount = 3;
            handler.post(decreaseTimer);
        } else if (newVal == 0) {
            decreaseCount = newVal;
            runFlag = false;
            handler.removeCallbacks(decreaseTimer);
        }

        // If the shown time is behind, it jumps to the new value with 3 ticks allowed; otherwise,
        // if the value grew and the shown time is under 3 s ahead of it, the pending ticks become
        // the whole seconds gained, e.g. 5000 to 8000 gives 3.
        if (decreaseCount < newVal) {
            decreaseCount = newVal;
            remainingCount = 3;
        } else if (newVal > lastValue) {
            if (decreaseCount - newVal < 3000) {
                remainingCount = (newVal - lastValue) / 1000;
                lastValue = newVal;
            }
        }

        // Formatting milliseconds in GMT yields clock time with no zone offset, e.g. 3725000 shows
        // 01:02:05; 24 hours or more wraps back to 00.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.timeText = formatter.format(decreaseCount);
    }

    private String bodyHeight;
    private String bmi;
    private String bodyWeight;
    private String bodyFat;
    private String waist;
    private String hip;
    private String muscle;
    private String targetLevel;

    /**
     * Set true by every body-measurement setter except setTargetLevel and never set back to false.
     */
    private boolean dataReceived = false;

    public String getBodyHeight() {
        return bodyHeight;
    }

    public boolean isDataReceived() {
        return dataReceived;
    }

    public void setBodyHeight(String bodyHeight) {
        this.dataReceived = true;
        this.bodyHeight = bodyHeight;
        // bmi becomes the height squared at two decimals in the default locale, e.g. "1.75" gives
        // "3.06"; a non-numeric height throws NumberFormatException after bodyHeight and
        // dataReceived are already set.
        bmi = String.format("%.2f", Math.pow(Double.parseDouble(bodyHeight), 2));
    }

    public String getBmi() {
        return bmi;
    }

    public void setBodyWeight(String bodyWeight) {
        this.dataReceived = true;
        this.bodyWeight = bodyWeight;
    }

    public String getBodyWeight() {
        return bodyWeight;
    }

    public void setBodyFat(String bodyFat) {
        this.dataReceived = true;
        this.bodyFat = bodyFat;
    }

    public String getBodyFat() {
        return bodyFat;
    }

    public void setWaist(String waist) {
        this.dataReceived = true;
        this.waist = waist;
    }

    public String getWaist() {
        return waist;
    }

    public void setHip(String hip) {
        this.dataReceived = true;
        this.hip = hip;
    }

    public String getHip() {
        return hip;
    }

    public void setMuscle(String muscle) {
        this.dataReceived = true;
        this.muscle = muscle;
    }

    public String getMuscle() {
        return muscle;
    }

    public void setTargetLevel(String targetLevel) {
        this.targetLevel = targetLevel;
    }

    public String getTargetLevel() {
        return targetLevel;
    }

    public int getSecondsCounter() {
        return secondCount;
    }

    public void setPaused(boolean paused){
        this.paused = paused;
        // Resuming zeroes the stable count; while paused, setCurrentValue stops resetting it and
        // the seconds counter.
        if(!paused){
            stabilizeCount = 0;
        }
    }

    public void resetSeconds(){
        secondCount = 0;
    }

    public boolean isPaused(){
        return paused;
    }

    public void setNwRecordPending(boolean nwRecordPending){
        this.nwRecordPending = nwRecordPending;
    }

    public boolean isNwRecordPending(){
        return nwRecordPending;
    }

    public void setAnwRecordPending(boolean anwRecordPending){
        this.anwRecordPending = anwRecordPending;
    }

    public boolean isAnwRecordPending(){
        return anwRecordPending;
    }

    public void setEdRecordPending(boolean edRecordPending){
        this.edRecordPending = edRecordPending;
    }

    public boolean isEdRecordPending(){
        return edRecordPending;
    }

    private int stabilizeCount = 0;

    public void setStableCount(int count){
        stabilizeCount = count;
    }

    public int getStableCount() {
        return stabilizeCount;
    }

    private transient Runnable secondsCounter = new Runnable(){
        @Override
        public void run() {
            // secondCount is zeroed by resetSeconds and by any real reading passed to
            // setCurrentValue while not paused.
            secondCount++;
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Becomes true once any of the three extra values is set and is never cleared.
     */
    private boolean extraSet = false;
    public boolean isExtraSet() {
        return extraSet;
    }

    private String extraValueA;
    private String extraValueB;
    private String extraValueC;

    public void setExtraValueA(String value) {
        this.extraSet = true;
        this.extraValueA = value;
    }

    public String getExtraValueA() {
        return extraValueA;
    }

    public void setExtraValueB(String value) {
        this.extraSet = true;
        this.extraValueB = value;
    }

    public String getExtraValueB() {
        return extraValueB;
    }

    public void setExtraValueC(String value) {
        this.extraSet = true;
        this.extraValueC = value;
    }

    public String getExtraValueC() {
        return extraValueC;
    }

    private long startTimestamp;
    private int frameOffset;

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
        // A non-zero timestamp fixes frameOffset at 15 below primaryBuffer.h() at that moment;
        // clearing the timestamp with 0 clears the offset.
        if (startTimestamp != 0) {
            frameOffset = primaryBuffer.h() - 15;
        } else {
            frameOffset = 0;
        }
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    private long hrRecordTime;
    private long nwTime;
    private long anwTime;
    private long edTime;

    public org.a.b.d_2 getPrimaryBuffer(){
        return primaryBuffer;
    }

    public void setHrRecordTime(long hrRecordTime) {
        this.hrRecordTime = hrRecordTime;
    }

    public long getHrRecordTime() {
        return hrRecordTime;
    }

    public void setNwTime(long nwTime) {
        this.nwTime = nwTime;
    }

    public long getNwTime() {
        return nwTime;
    }

    public void setAnwTime(long anwTime) {
        this.anwTime = anwTime;
    }

    public long getAnwTime() {
        return anwTime;
    }

    public void setEdTime(long edTime) {
        this.edTime = edTime;
    }

    public long getEdTime() {
        return edTime;
    }

    public org.a.b.d_2 getSecondaryBuffer(){
        return secondaryBuffer;
    }
    public org.a.b.d_2 getTertiaryBuffer(){
        return tertiaryBuffer;
    }
    public org.a.b.d_2 getQuaternaryBuffer(){
        return quaternaryBuffer;
    }

    /**
     * Each map keys a JSONArray by a long; the getters hand out the live maps, so callers fill
     * them directly.
     */
    private HashMap<Long, JSONArray> nwData = new HashMap<>();
    private HashMap<Long, JSONArray> anwData = new HashMap<>();
    private HashMap<Long, JSONArray> edData = new HashMap<>();
    private HashMap<Long, JSONArray> extraSamples = new HashMap<>();

    public HashMap<Long, JSONArray> getNwData() {
        return nwData;
    }

    public HashMap<Long, JSONArray> getAnwData(){
        return anwData;
    }

    public HashMap<Long, JSONArray> getEdData(){
        return edData;
    }

    // Advances the elapsed time text by one second while catch-up ticks remain
    private transient Runnable decreaseTimer = new Runnable() {

        @Override
        public void run() {
            // With no ticks pending it only reposts, so it keeps running until updateFromSample
            // receives 0 or release is called.
            if(remainingCount > 0){
                // Example: 3 ticks pending from 5000 show 00:00:06, 00:00:07 and 00:00:08 over the
                // next three seconds.
                decreaseCount = decreaseCount + 1000;
                SimpleDateFormat d = new SimpleDateFormat("HH:mm:ss");
                d.setTimeZone(TimeZone.getTimeZone("GMT"));
                timeText = d.format(decreaseCount);
                remainingCount--;
            }
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * decreaseCount is the shown elapsed time in milliseconds, written by updateFromSample and
     * advanced by decreaseTimer.
     */
    private int decreaseCount;
}
