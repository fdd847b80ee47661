/*
 * Represents one Bluetooth device found in a scan, pairing the platform device with an alias and
 * connected and selected flags that a list can show and toggle.
 */
package taltero.com.benegearhrm.data;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.taltero.TalteRoHRM.R;

public class ScannedDevice {
    String alias;
    boolean selected = false;
    boolean connected = false;
    private BluetoothDevice device;
    private Context context;

    public ScannedDevice(Context context, BluetoothDevice device, String alias, boolean connected, boolean selected){
        // Keeps the application context, not the one passed in, so this object does not hold on to
        // an activity.
        this.context = context.getApplicationContext();
        this.device = device;
        this.alias = alias;
        this.connected = connected;
        this.selected = selected;
    }

    public String getDisplayName(){
        // A device that reports no name shows the localized unknown-device string instead.
        return device.getName() == null ? context.getString(R.string.unknown_device) : device.getName();
    }

    public String getDeviceAddress(){
        return device.getAddress();
    }

    public String getAlias(){
        return alias;
    }

    public void setAlias(String alias){
        this.alias = alias;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
