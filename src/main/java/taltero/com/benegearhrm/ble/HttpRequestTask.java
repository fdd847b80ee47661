package taltero.com.benegearhrm.ble;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import b.a.a.a.b.c.h;
import b.a.a.a.b.f_2;
import b.a.a.a.g.g;
import b.a.a.a.i.b.m;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a JSON body to a ".php" endpoint in the background and hands the reply to the handler as
 * message 61.
 */
public class HttpRequestTask extends AsyncTask {
    private String endpoint;
    private JSONObject requestBody;
    private Handler handler;

    public HttpRequestTask(Handler handler, JSONObject obj, String endPoint) {
        this.handler = handler;
        requestBody = obj;
        // The suffix is needed later: the data type is cut out between the last "/" and ".php".
        endpoint = endPoint + ".php";
    }

    @Override
    protected Object doInBackground(Object[] params) {
        String response = sendRequest(requestBody, endpoint);
        Log.d("log", "send = " + requestBody.toString());
        Log.d("log", "response = " + response);

        Message msg = new Message();
        Bundle bd = new Bundle();
        bd.putString("HttpDataType", endpoint.substring(endpoint.lastIndexOf("/")+1, endpoint.indexOf(".php")));
        bd.putString("HttpResponse", response);
        if(endpoint.contains("getRecordData")){
            try {
                // Only record requests echo the MAC back, so the receiver knows which device the
                // reply belongs to.
                bd.putString("MacAddress", requestBody.getString("MAC"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        msg.what = 61;
        msg.obj = bd;
        handler.sendMessage(msg);

        return response;
    }

    /**
     * Returns the body text, "timeout" if the socket times out, or null on any other failure.
     */
    private String sendRequest(JSONObject object, String endPoint){
        h request = new h(endPoint);
        String ret = null;

        try{
            // With a null object no body or content type is set.
            if(object!=null) {
                request.a(new g(object.toString()));
                request.b("Content-type", "application/json");
            }

            b.a.a.a.i.b.h reshandler = new b.a.a.a.i.b.h();
            b.a.a.a.l.b_2 localHttpParams = new b.a.a.a.l.b_2();
            // connection and socket timeouts in milliseconds
            b.a.a.a.l.c_2.c(localHttpParams, 3000);
            b.a.a.a.l.c_2.a(localHttpParams, 6000);
            m httpclient = new m(localHttpParams);
            ret = httpclient.a(request, reshandler);
        }
        catch(final SocketTimeoutException e){
            return "timeout";
        }
        catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (f_2 e) {
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }

        return ret;
    }

}
