package taltero.com.benegearhrm.data;

/**
 * One broadcast from the BLE service: the sensor's MAC address, the data type and its data,
 * queued for DataDispatchThread.
 */
public class BleEvent {
    private String macAddress;
    private String type;
    private String data;

    /**
     * All three values are kept as passed. Nothing here checks them for null or format.
     */
    public BleEvent(String macAddress, String type, String data){
        this.macAddress = macAddress;
        this.type = type;
        this.data = data;
    }

    public String getMacAddress(){
        return macAddress;
    }

    public String getType(){
        return type;
    }

    public String getData(){
        return data;
    }
}
