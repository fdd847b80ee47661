/*
 * Keeps a named device with an enabled flag, a threshold and a window size, and smooths integer
 * samples into averageValue through addSample.
 */
package taltero.com.benegearhrm.data;

import com.taltero.TalteRoHRM.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class SmoothedDevice implements Serializable {
    private String deviceName;
    private String deviceAddress;

    private int windowSize = 0;
    private int averageValue = 0;
    private boolean firstSample = true;
    private ArrayList<Integer> samples = new ArrayList<Integer>();
    private ArrayList<Integer> sortedSamples = new ArrayList<Integer>();
    /**
     * runningSum is zeroed after each average, so it holds 0 between calls.
     */
    private int runningSum;
    private boolean enabled = false;
    private int threshold = 0;

    public SmoothedDevice(String name, String address, int windowSize, boolean enabled, int threshold){
        this.deviceName = name;
        this.deviceAddress = address;
        this.enabled = enabled;
        this.threshold = threshold;
    }

    public void setDeviceName(String deviceName){
        this.deviceName = deviceName;
    }

    public String getDeviceName(){
        return (deviceName != null && !deviceName.equals("")) ? deviceName : String.valueOf(R.string.unknown_device);
    }

    public String getDeviceAddress(){
        return this.deviceAddress;
    }

    public void setWindowSize(int windowSize){
        this.windowSize = windowSize;
    }

    public int getAverageValue(){
        return this.averageValue;
    }

    public void setThreshold(int threshold){
        this.threshold = threshold;
    }

    public int getWindowSize(){
        return this.windowSize;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean flag){
        this.enabled = flag;
    }

    public int getThreshold(){
        return this.threshold;
    }

    /** Averages the recent samples without the two smallest; the first sample is taken as it is. */
    public void addSample(int sample){
        // The first sample becomes the average as it is and is not stored; every later sample
        // enters the window.
        if(firstSample){
            this.averageValue = sample;
            firstSample = false;
        }else{
            samples.add(sample);
            // From the third stored sample on, the two smallest are dropped and the rest averaged
            // with integer division: 80, 90, 60 keep only 90, giving 90; with fewer the previous
            // average stays.
            if (samples.size() > 2) {
                sortedSamples = new ArrayList<Integer>(samples);
                Collections.sort(sortedSamples);
                for (int i = 2; i < sortedSamples.size(); ++i) {
                    runningSum += sortedSamples.get(i);
                }
                averageValue = runningSum/(samples.size()-2);
                runningSum = 0;
            }
            // The oldest is removed after averaging, so each full average covers the last 10
            // samples, 8 of them kept.
            if (samples.size() == 10) {
                samples.remove(0);
            }
        }
    }
}
