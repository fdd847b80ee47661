/*
 * Describes a request waiting to be sent for one device, identified by MAC address: the JSON
 * payload, the target endpoint and a type code, plus an attempt count that starts at 0 and grows
 * by one per incrementAttempts call.
 */
package taltero.com.benegearhrm.data;

import org.json.JSONObject;

public class PendingRequest {
    private String mac;
    private JSONObject payload;
    private String endpoint;
    private int type;
    private int attempts;

    public PendingRequest(String mac, JSONObject payload, String endpoint, int type){
        this.mac = mac;
        this.payload = payload;
        this.endpoint = endpoint;
        this.type = type;
    }

    public String getMac(){
        return this.mac;
    }

    public int getType(){
        return this.type;
    }

    public JSONObject getPayload(){
        return payload;
    }

    public String getEndpoint(){
        return this.endpoint;
    }

    public void incrementAttempts(){
        this.attempts++;
    }

    public int getAttempts(){
        return  this.attempts;
    }
}
