package taltero.benegearlib;

/**
 * What the scan learned about a device from its advertisement: its name and the record-mode flags.
 * The flag type (1 for the 0xF1 flag, 2 for the bit flags) is handed on as the sensor type of the
 * session and the record-log state.
 */
class DeviceInfo {
    private String name;
    private boolean recordModeEnabled;
    /**
     * 0 means no flag was seen; 1 is the 0xF1 flag and 2 is the bit flags.
     */
    private int adFlagType = 0;
    private boolean stepRecordMode = false;
    private boolean healthRecordMode = false;
    private boolean notifyMode = false;
    private boolean motoTrlgMode = false;
    private boolean autoCfgMode = false;
    /**
     * These six have getters but no setters here, so they keep 0 for the life of the object.
     */
    private int mode = 0;
    private int lowLimit = 0;
    private int highLimit = 0;
    private int alertLevel = 0;
    private int alertTime = 0;
    private int sampleInterval = 0;

    /**
     * Every field not passed in starts at 0 or false until its setter is called.
     */
    DeviceInfo(String name, boolean recordModeEnabled) {
        this.name = name;
        this.recordModeEnabled = recordModeEnabled;
    }

    String getName() {
        return name;
    }

    void setRecordModeEnabled(boolean recordModeEnabled) {
        this.recordModeEnabled = recordModeEnabled;
    }

    void setAdFlagType(int adFlagType) {
        this.adFlagType = adFlagType;
    }

    int getAdFlagType() {
        return adFlagType;
    }

    void setStepRecordMode(boolean stepRecordMode) {
        this.stepRecordMode = stepRecordMode;
    }

    void setHealthRecordMode(boolean healthRecordMode) {
        this.healthRecordMode = healthRecordMode;
    }

    void setNotifyMode(boolean notifyMode) {
        this.notifyMode = notifyMode;
    }

    void setMotoTrlgMode(boolean motoTrlgMode) {
        this.motoTrlgMode = motoTrlgMode;
    }

    void setAutoCfgMode(boolean autoCfgMode) {
        this.autoCfgMode = autoCfgMode;
    }

    int getMode() {
        return mode;
    }

    int getLowLimit() {
        return lowLimit;
    }

    int getHighLimit() {
        return highLimit;
    }

    int getAlertLevel() {
        return alertLevel;
    }

    int getAlertTime() {
        return alertTime;
    }

    int getSampleInterval() {
        return sampleInterval;
    }
}
