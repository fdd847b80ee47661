package taltero.benegearlib;

import org.json.JSONArray;

/**
 * State of one device's record-log or HR-recovery download: the step it is at (the service's
 * STATE_ values), the header of the record being read, the data received so far and the times
 * used to date it. The sensor type (1 or 2, from the advertised flag type) decides the flow; 0
 * while the device is not connected, which pauses polling.
 */
class RecLogState {
    /**
     * These must equal the service's STATE_SYNC and STATE_RETRY, because other classes compare
     * this state with the service's constants.
     */
    private static final int STATE_SYNC = 4;
    private static final int STATE_RETRY = 6;

    /**
     * 0 while the device is not connected, which pauses polling.
     */
    private int sensorType;
    private int state = STATE_SYNC;
    // the state that was current when a request went out and the state became STATE_RETRY
    private int savedState = STATE_SYNC;
    private int retryCount = 0;
    private int idleTicks = 0;
    private boolean syncCharFound = false;
    private boolean dataCharFound = false;
    private int syncAttempts = 0;
    private int noSupportAttempts = 0;

    private int dataLength = 0;
    private int recType = 0;
    private int recordCount = 0;
    private int logType = 0;
    private int totalLength = 0;
    private int effectiveLength = 0;
    private int gain = 0;
    private int eiG = 0;
    private int eiT = 0;
    private int interval = 1;
    private float sampleInterval = 1.0F;

    private JSONArray data = new JSONArray();
    /**
     * Unlike data, results is never reset, so it gathers every record of this state object. The
     * success broadcast sends it.
     */
    private final JSONArray results = new JSONArray();
    private int expectedSequence = 0;
    private int receivedCount = 0;
    private long rriSum = 0;

    private long startSeconds = 0;
    private long stopSeconds = 0;
    private long referenceTime = 0;
    private long systemTime = 0;
    private long recordStartTime = 0;

    private String deviceName = "";
    private int lostCount = 0;
    private long lostTime = 0;

    /**
     * The name stays "" and the lost count and lost time stay 0.
     */
    RecLogState(int sensorType) {
        this.sensorType = sensorType;
    }

    RecLogState(String deviceName, int sensorType, int lostCount, long lostTime) {
        // A null name becomes "", so getDeviceName never returns null. The lost count and lost
        // time have no setters and stay as given.
        this.deviceName = deviceName == null ? "" : deviceName;
        this.sensorType = sensorType;
        this.lostCount = lostCount;
        this.lostTime = lostTime;
    }

    int getSensorType() {
        return sensorType;
    }

    void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    int getState() {
        return state;
    }

    void setState(int state) {
        // savedState is taken only when entering STATE_RETRY and is never cleared. For example,
        // ACTIVE, then RETRY, then RETRY again leaves savedState as ACTIVE.
        if (state == STATE_RETRY && this.state != STATE_RETRY) {
            savedState = this.state;
        }
        this.state = state;
    }

    int getSavedState() {
        return savedState;
    }

    int getRetryCount() {
        return retryCount;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    void setIdleTicks(int idleTicks) {
        this.idleTicks = idleTicks;
    }

    boolean isSyncCharFound() {
        return syncCharFound;
    }

    void setSyncCharFound(boolean syncCharFound) {
        this.syncCharFound = syncCharFound;
    }

    boolean isDataCharFound() {
        return dataCharFound;
    }

    void setDataCharFound(boolean dataCharFound) {
        this.dataCharFound = dataCharFound;
    }

    int getSyncAttempts() {
        return syncAttempts;
    }

    void setSyncAttempts(int syncAttempts) {
        this.syncAttempts = syncAttempts;
    }

    int getNoSupportAttempts() {
        return noSupportAttempts;
    }

    void setNoSupportAttempts(int noSupportAttempts) {
        this.noSupportAttempts = noSupportAttempts;
    }

    // Resets what belongs to one record, so that the next record is read from its header on.
    void finishRead() {
        // The header fields (data length, record type, record count, log type, effective length,
        // gain, EI values), the times and the results are kept; only the progress of one record is
        // reset.
        data = new JSONArray();
        expectedSequence = 0;
        receivedCount = 0;
        totalLength = 0;
        rriSum = 0;
    }

    int getDataLength() {
        return dataLength;
    }

    void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    int getRecType() {
        return recType;
    }

    void setRecType(int recType) {
        this.recType = recType;
    }

    int getRecordCount() {
        return recordCount;
    }

    void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    int getLogType() {
        return logType;
    }

    void setLogType(int logType) {
        this.logType = logType;
    }

    // The HR format is the header's type byte: 128 marks heart rates kept in stored order.
    int getHrFormat() {
        // Same field as logType, so setLogType also changes the HR format.
        return logType;
    }

    int getTotalLength() {
        return totalLength;
    }

    void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    int getEffectiveLength() {
        return effectiveLength;
    }

    void setEffectiveLength(int effectiveLength) {
        this.effectiveLength = effectiveLength;
    }

    // The header byte kept as the effective length gives the sample width (bits) of NW/ANW logs
    // and the record size (bytes) of HRV logs.
    int getDataBits() {
        // Same field as effectiveLength, so setEffectiveLength also sets the data bits.
        return effectiveLength;
    }

    int getGain() {
        return gain;
    }

    void setGain(int gain) {
        this.gain = gain;
    }

    int getEiG() {
        return eiG;
    }

    void setEiG(int eiG) {
        this.eiG = eiG;
    }

    int getEiT() {
        return eiT;
    }

    void setEiT(int eiT) {
        this.eiT = eiT;
    }

    int getInterval() {
        return interval;
    }

    float getSampleInterval() {
        return sampleInterval;
    }

    JSONArray getData() {
        return data;
    }

    JSONArray getResults() {
        return results;
    }

    int getExpectedSequence() {
        return expectedSequence;
    }

    void setExpectedSequence(int expectedSequence) {
        this.expectedSequence = expectedSequence;
    }

    int getReceivedCount() {
        return receivedCount;
    }

    void setReceivedCount(int receivedCount) {
        this.receivedCount = receivedCount;
    }

    long getRriSum() {
        return rriSum;
    }

    void setRriSum(long rriSum) {
        this.rriSum = rriSum;
    }

    long getStartSeconds() {
        return startSeconds;
    }

    void setStartSeconds(long startSeconds) {
        this.startSeconds = startSeconds;
    }

    long getStopSeconds() {
        return stopSeconds;
    }

    void setStopSeconds(long stopSeconds) {
        this.stopSeconds = stopSeconds;
    }

    long getReferenceTime() {
        return referenceTime;
    }

    void setReferenceTime(long referenceTime) {
        this.referenceTime = referenceTime;
    }

    long getSystemTime() {
        return systemTime;
    }

    void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    long getRecordStartTime() {
        return recordStartTime;
    }

    void setRecordStartTime(long recordStartTime) {
        this.recordStartTime = recordStartTime;
    }

    String getDeviceName() {
        return deviceName;
    }

    int getLostCount() {
        return lostCount;
    }

    long getLostTime() {
        return lostTime;
    }
}
