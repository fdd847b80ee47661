/*
 * Posts an optional JSON body to a server endpoint on the AsyncTask background thread and hands
 * the response to a Handler as message 61. The constructor fixes the URL by appending ".php".
 * doInBackground sends the request, then tags the reply with the endpoint's last path segment and,
 * for getRecordData requests, with the MAC taken from the body.
 */
package taltero.com.benegearhrm.ble;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<Void, Void, String> {
    private String endpoint;
    private JSONObject requestBody;
    private Handler handler;

    public HttpRequestTask(Handler handler, JSONObject obj, String endPoint) {
        this.handler = handler;
        requestBody = obj;
        // Example: a base ending in "/api/getRecordData" becomes "/api/getRecordData.php", and
        // doInBackground later derives "getRecordData" from it.
        endpoint = endPoint + ".php";
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = sendRequest(requestBody, endpoint);
        Log.d("log", "send = " + requestBody);
        Log.d("log", "response = " + response);

        Message msg = new Message();
        Bundle bd = new Bundle();
        // Takes the text after the last "/" up to the first ".php", so the base must not contain
        // ".php" before its last slash.
        bd.putString("HttpDataType", endpoint.substring(endpoint.lastIndexOf("/")+1, endpoint.indexOf(".php")));
        bd.putString("HttpResponse", response);
        // A body without a "MAC" key throws JSONException, which is logged; the message is still
        // sent, without a MacAddress entry.
        if(endpoint.contains("getRecordData") && requestBody != null){
            try {
                bd.putString("MacAddress", requestBody.getString("MAC"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sent from the background thread, so the handler's looper runs it. HttpResponse may be
        // null after a failure, or "timeout".
        msg.what = 61;
        msg.obj = bd;
        handler.sendMessage(msg);

        return response;
    }

    private String sendRequest(JSONObject object, String endPoint){
        HttpPost request = new HttpPost(endPoint);
        // Stays null when any exception other than a socket timeout occurs. This includes status
        // codes of 300 or above, which BasicResponseHandler rejects by throwing.
        String ret = null;

        try{
            if(object!=null) {
                request.setEntity(new StringEntity(object.toString()));
                request.setHeader("Content-type", "application/json");
            }

            cz.msebera.android.httpclient.impl.client.BasicResponseHandler responseHandler = new cz.msebera.android.httpclient.impl.client.BasicResponseHandler();
            cz.msebera.android.httpclient.params.BasicHttpParams httpParams = new cz.msebera.android.httpclient.params.BasicHttpParams();
            // connection and socket timeouts in milliseconds
            cz.msebera.android.httpclient.params.HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            cz.msebera.android.httpclient.params.HttpConnectionParams.setSoTimeout(httpParams, 6000);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
            ret = httpclient.execute(request, responseHandler);
        }
        catch(final SocketTimeoutException e){
            // Returning the literal "timeout" rather than null lets the handler tell a socket
            // timeout apart from other failures.
            return "timeout";
        }
        catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }

        return ret;
    }

}
