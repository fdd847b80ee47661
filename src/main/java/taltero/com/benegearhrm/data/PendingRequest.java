package taltero.com.benegearhrm.data;

import org.json.JSONObject;

public class PendingRequest {
    private String tag;
    private JSONObject payload;
    private String endpoint;
    private int priority;
    private int attempts;

    /**
     * Attempts start at zero and rise only through incrementAttempts.
     */
    public PendingRequest(String tag, JSONObject payload, String endpoint, int priority){
        this.tag = tag;
        this.payload = payload;
        this.endpoint = endpoint;
        this.priority = priority;
    }

    public String getTag(){
        return this.tag;
    }

    public int getPriority(){
        return this.priority;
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
