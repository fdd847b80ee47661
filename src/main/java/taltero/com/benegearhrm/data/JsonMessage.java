/*
 * Carries one message for a device: the constructor parses the content once into either a JSON
 * object or a JSON array, and keeps the device id, MAC address and sequence beside a status that
 * callers set later.
 */
package taltero.com.benegearhrm.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonMessage {
    private String deviceId;
    private String macAddress;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private int sequence;

    public JsonMessage(String deviceId, String macAddress, String content, int sequence){
        this.deviceId = deviceId;
        this.macAddress = macAddress;
        try{
            // nextValue reads only the first value, so content holding a bare string or number, or
            // failing to parse, leaves both getters returning null.
            Object o = new JSONTokener(content).nextValue();
            if(o instanceof JSONObject){
                this.jsonObject = (JSONObject) o;
            }else if (o instanceof JSONArray){
                this.jsonArray = (JSONArray) o;
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        // Assigned after the try, so the sequence is kept even when parsing fails.
        this.sequence = sequence;
    }

    public String getDeviceId(){
        return this.deviceId;
    }

    public String getMacAddress(){
        return macAddress;
    }

    public JSONObject getJsonObject(){
        return jsonObject;
    }

    public JSONArray getJsonArray(){
        return jsonArray;
    }

    public int getSequence(){
        return this.sequence;
    }

    private int status;

    public void setStatus(int status){
        this.status = status;
    }

    public int getStatus(){
        return this.status;
    }
}
