/*
 * Holds the changeable state of one device link, looked up by address from the service's session
 * map. Tasks take the GATT from getGatt() to reach the vendor service, and AtSendTask reads the AT
 * step and age to choose its command. isConnected() stays false until handleServicesDiscovered
 * stores the discovered GATT. The five pending flags start true, so a new session has every
 * record-log type due. The settings copied from the scan cache stay 0 until their setters run.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * One connected device: its GATT, the waveform settings, the record-log types still to be read,
 * the AT test step, the treadmill state and the settings copied from the scan cache. A session
 * exists only while its device is connected.
 */
class DeviceSession {
    /**
     * Not final, because handleServicesDiscovered replaces it; a GATT fetched before discovery may
     * differ from the one getGatt() returns afterwards.
     */
    private BluetoothGatt gatt;
    /**
     * Created with the session and never replaced, so changes made through getWaveformConfig()
     * last for the whole session.
     */
    private final WaveformConfig waveformConfig = new WaveformConfig();
    private boolean servicesDiscovered = false;
    // Each record-log type stays pending until its download is done or found empty.
    private boolean hrPending = true;
    private boolean nwPending = true;
    private boolean anwPending = true;
    private boolean eiPending = true;
    private boolean hrvPending = true;
    /**
     * AtSendTask maps this value to a command: 0 sends the start command with the age, 3 the
     * result, 4 the stop; any other value, 1 and 2 included, sends nothing.
     */
    private int atStep = 0;
    private int age = 0;
    private int treadmillState = 0;
    private boolean recLogNotifyEnabled = false;
    /**
     * Stays 0 until setSensorType copies in the advertised flag type, which is 1 or 2.
     */
    private int sensorType = 0;
    private int mode = 0;
    private int lowLimit = 0;
    private int highLimit = 0;
    private int alertLevel = 0;
    private int alertTime = 0;
    private int sampleInterval = 0;

    DeviceSession(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    BluetoothDevice getDevice() {
        // Read through the current GATT, so it follows whichever link handleServicesDiscovered
        // last stored.
        return gatt.getDevice();
    }

    int getSensorType() {
        return sensorType;
    }

    // Connected once its services are known, so that the pollers find the characteristics.
    boolean isConnected() {
        return servicesDiscovered;
    }

    /**
     * Both steps are needed: storing only the GATT would leave isConnected() false, and setting
     * only the flag would keep the GATT given at construction.
     */
    void handleServicesDiscovered(BluetoothGatt gatt) {
        this.gatt = gatt;
        servicesDiscovered = true;
    }

    WaveformConfig getWaveformConfig() {
        return waveformConfig;
    }

    boolean isHrPending() {
        return hrPending;
    }

    void setHrPending(boolean hrPending) {
        this.hrPending = hrPending;
    }

    boolean isNwPending() {
        return nwPending;
    }

    void setNwPending(boolean nwPending) {
        this.nwPending = nwPending;
    }

    boolean isAnwPending() {
        return anwPending;
    }

    void setAnwPending(boolean anwPending) {
        this.anwPending = anwPending;
    }

    boolean isEiPending() {
        return eiPending;
    }

    void setEiPending(boolean eiPending) {
        this.eiPending = eiPending;
    }

    boolean isHrvPending() {
        return hrvPending;
    }

    void setHrvPending(boolean hrvPending) {
        this.hrvPending = hrvPending;
    }

    int getAtStep() {
        return atStep;
    }

    void setAtStep(int atStep) {
        this.atStep = atStep;
    }

    int getAge() {
        return age;
    }

    void setAge(int age) {
        this.age = age;
    }

    int getTreadmillState() {
        return treadmillState;
    }

    void setTreadmillState(int treadmillState) {
        this.treadmillState = treadmillState;
    }

    void setRecLogNotifyEnabled(boolean recLogNotifyEnabled) {
        this.recLogNotifyEnabled = recLogNotifyEnabled;
    }

    void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    void setLowLimit(int lowLimit) {
        this.lowLimit = lowLimit;
    }

    void setHighLimit(int highLimit) {
        this.highLimit = highLimit;
    }

    void setAlertLevel(int alertLevel) {
        this.alertLevel = alertLevel;
    }

    void setAlertTime(int alertTime) {
        this.alertTime = alertTime;
    }

    void setSampleInterval(int sampleInterval) {
        this.sampleInterval = sampleInterval;
    }
}
