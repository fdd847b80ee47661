/*
 * Shows a live page of heart-rate sensors and records their data, in one of two modes held as
 * modeIcon's tag: "phone", which keeps the activity's BLE scan running, or "cloud", which talks to
 * a server over HTTP. Several Runnables reschedule themselves on messageHandler. sensorPollTask
 * and lostTimeTask tick every second to update values, loss statistics and the adapters.
 * realtimePollTask fetches live values, syncSensorsTask registers MACs with the server, and
 * recordFetchTask sends queued record requests every 5 s while a cloud recording runs. Every HTTP
 * reply comes back as message 61, which parses the JSON, updates the matching SessionData in the
 * shared sensors list, and adds PendingRequest entries to recordEvents or moves them to
 * finishedEvents. Stopping a cloud recording posts exportCsvTask, which writes one jxl workbook
 * per sensor and then clears that sensor's recorded data.
 */
package taltero.com.benegearhrm.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.adapter.DeviceGridAdapter;
import taltero.com.benegearhrm.adapter.DeviceListAdapter;
import taltero.com.benegearhrm.ble.ExportThread;
import taltero.com.benegearhrm.ble.HttpRequestTask;
import taltero.com.benegearhrm.data.PendingRequest;
import taltero.com.benegearhrm.data.ScannedDevice;
import taltero.com.benegearhrm.data.SessionData;
import taltero.com.benegearhrm.dialog.HrChartDialog;
import taltero.com.benegearhrm.dialog.TextMessageDialog;
import taltero.com.benegearhrm.dialog.WifiListDialog;

import jxl.write.biff.RowsExceededException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.Workbook;

import com.taltero.TalteRoHRM.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One object is handed out through instance(), and its sensors list is the same list both adapters
 * display and getSensors returns. Callers that change the list are expected to send message 15 so
 * the views catch up.
 */
public class AdHrFragment extends android.support.v4.app.Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set lazily by instance(). Nothing in this class resets it, so every later call returns the
     * same fragment and its state.
     */
    public static AdHrFragment instance;
    private MainActivity activity;
    private ImageView addDeviceIcon, wifiIcon, modeIcon, recIcon, showTypeIcon;
    private TextView addDeviceText, totalDevText, lostText, recoveryRateText, currMaxLostText, historyMaxLostText;
    private GridView gridView;
    private ListView listView;
    private ConstraintLayout titleLayout;
    private DeviceGridAdapter gridAdapter;
    private DeviceListAdapter listAdapter;
    private WifiListDialog wifiHelper;
    private HrChartDialog recHelper;
    /**
     * Sensor whose chart dialog is open. It is saved as "adItem" across configuration changes and
     * set to null by message 50.
     */
    private SessionData selectedSensor;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment. Every task below and every HTTP reply is handled on that looper,
     * one message at a time.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Message 61 carries an HTTP reply Bundle, 50 replaces the chart dialog and forgets
            // the selection, and 15 refreshes both adapters; any other message is ignored.
            switch (msg.what) {
                case 61:
                    // "HttpDataType" names which request the reply belongs to and "HttpResponse"
                    // holds the body; both must be present, or the reply is dropped. "MacAddress"
                    // is read only for record replies.
                    Bundle bundleHttpPost = (Bundle) msg.obj;
                    if (bundleHttpPost.containsKey("HttpDataType") && bundleHttpPost.containsKey("HttpResponse")) {
                        String httpType = bundleHttpPost.getString("HttpDataType");
                        String result = bundleHttpPost.getString("HttpResponse");
                        Log.d("log", "httpPost " + httpType + " response = " + result);

                        // Each type is the last path segment of its API (see getHttpDataTypes), so
                        // it is matched with contains. "addSensor" is found inside
                        // "api/addSensor", and the first branch whose path contains the type
                        // handles the reply.
                        if (addSensorApi.contains(httpType)) {
                            if (result != null) {
                                Object httpObject = null;
                                try {
                                    // nextValue can also return a JSONArray or a plain value. Only
                                    // a JSONObject goes on, and a parse failure leaves httpObject
                                    // null, which fails instanceof, so the reply is ignored.
                                    httpObject = new JSONTokener(result).nextValue();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (httpObject instanceof JSONObject) {
                                    JSONObject jsonObj = (JSONObject) httpObject;
                                    if (jsonObj.has("code")
                                            && jsonObj.has("info")) {
                                        try {
                                            // Code 100 with "Success" clears the pending adds and
                                            // schedules a resync in 270 s. Code 200 retries in 5
                                            // s. Code 201 means the server is full: the user is
                                            // told, and the sync is retried in 20 s. Each of them
                                            // replaces a sync already scheduled, so one chain runs.
                                            if (jsonObj.getInt("code") == 100) {
                                                if (jsonObj.getString("info").equals("Success")) {
                                                    pendingAddMacs.clear();
                                                    messageHandler.removeCallbacks(syncSensorsTask);
                                                    messageHandler.postDelayed(syncSensorsTask,
                                                            270000);    //sync adding sensors list, every 270 sec
                                                }
                                            }
                                            else if (jsonObj.getInt("code") == 200) {
                                                messageHandler.removeCallbacks(syncSensorsTask);
                                                messageHandler.postDelayed(syncSensorsTask, 5000);
                                            }
                                            else if (jsonObj.getInt("code") == 201) {   //server device limitation
                                                TextMessageDialog.getInstance().showTimed(
                                                        activity,
                                                        activity.getString(R.string.prompt_server_dev_full));
                                                messageHandler.removeCallbacks(syncSensorsTask);
                                                messageHandler.postDelayed(syncSensorsTask, 20000);
                                            }
                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        else if (delSensorApi.contains(httpType)) {
                            // Unlike an add, a successful delete schedules no resync. Code 200
                            // reuses syncSensorsTask, which sends the full sensor list and the
                            // pending deletions together.
                            if (result != null) {
                                Object httpObject = null;
                                try {
                                    httpObject = new JSONTokener(result).nextValue();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (httpObject instanceof JSONObject) {
                                    JSONObject jsonObj = (JSONObject) httpObject;
                                    if (jsonObj.has("code")
                                            && jsonObj.has("info")) {
                                        try {
                                            if (jsonObj.getInt("code") == 100) {
                                                if (jsonObj.getString("info").equals("Success")) {
                                                    // pendingDelMacs is emptied only by this reply.
                                                    // Until then, each syncSensorsTask and
                                                    // uploadPendingSensors run sends the same deletions
                                                    // again.
                                                    pendingDelMacs.clear();
                                                }
                                            }
                                            else if (jsonObj.getInt("code") == 200) {
                                                messageHandler.removeCallbacks(syncSensorsTask);
                                                messageHandler.postDelayed(syncSensorsTask, 5000);
                                            }
                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        else if (realtimeDataApi.contains(httpType)) {
                            if (result != null) {
                                Object httpObject = null;
                                try {
                                    httpObject = new JSONTokener(result).nextValue();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (httpObject instanceof JSONObject) {
                                    JSONObject jsonObj = (JSONObject) httpObject;
                                    // A realtime reply needs both "data" and "WaveformMask".
                                    // Without either, nothing is parsed, including the
                                    // waveformMask update at the end.
                                    if (jsonObj.has("data") && jsonObj.has("WaveformMask")) {
                                        try {
                                            JSONObject subObj = jsonObj.getJSONObject("data");
                                            // An empty "data" object while sensors exist means the
                                            // server reports nothing for them. The MACs are
                                            // registered again, just as syncSensorsTask does, and
                                            // the keys loop below then has nothing to visit.
                                            if ((subObj == null || subObj.names() == null || subObj.names().length() == 0)
                                                    && sensors.size() > 0) {
                                                JSONObject registObj = new JSONObject();
                                                JSONArray macArray = new JSONArray();
                                                for (int i = 0; i < sensors.size(); i++) {
                                                    // At most 200 MACs go out per request, taken in list
                                                    // order. The list is sorted only when addDevice
                                                    // runs, so the first 200 are the lowest by
                                                    // Constants.SensorComparator at that point.
                                                    if (macArray.length() < 200) {
                                                        String macStr = sensors.get(i).getDeviceAddress();
                                                        macArray.put(macStr.replace(":", ""));
                                                    }
                                                    else {
                                                        break;
                                                    }
                                                }
                                                try {
                                                    registObj.put("SensorList", macArray);
                                                    HttpRequestTask httpRequestTask = new HttpRequestTask(messageHandler, registObj, baseUrl + addSensorApi);
                                                    httpRequestTask.execute();
                                                }
                                                catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Keys are colon-less MACs. Each one is compared with
                                            // every sensor address after its colons are stripped.
                                            // Keys with no match are skipped, and the inner break
                                            // stops at the first sensor that matches.
                                            Iterator<String> macIterator = subObj.keys();
                                            while (macIterator.hasNext()) {
                                                String sensorMac = macIterator.next();
                                                for (int j = 0; j < sensors.size(); j++) {
                                                    if (sensors.get(j).getDeviceAddress().replace(":", "").equals(sensorMac)) {
                                                        JSONObject realtimeObj = subObj.getJSONObject(sensorMac);
                                                        if (realtimeObj.has("T")) {
                                                            // "T" must hold exactly four server-second stop
                                                            // times, in the order hr, nw, anw, ed. Any other
                                                            // length leaves all four at 0, and every record
                                                            // branch below then skips.
                                                            JSONArray array = realtimeObj.getJSONArray("T");
                                                            long HrStopTime = 0, NwStopTime = 0, AnwStopTime = 0, EdStopTime = 0;
                                                            if (array.length() == 4) {
                                                                HrStopTime = array.getLong(0);
                                                                NwStopTime = array.getLong(1);
                                                                AnwStopTime = array.getLong(2);
                                                                EdStopTime = array.getLong(3);
                                                            }

                                                            // An hr request is queued only when the server holds
                                                            // hr data newer than what has been fetched and newer
                                                            // than the recording start, and no hr request is in
                                                            // flight. For example, recording from server second
                                                            // 5000 with hr fetched to 5030 and T[0] = 5060
                                                            // queues one. Setting the sensor paused blocks
                                                            // another request until the record reply clears it,
                                                            // and it also stops sensorPollTask from blanking or
                                                            // committing that sensor.
                                                            if (HrStopTime != 0 && recording
                                                                    && sensors.get(j).getHrRecordTime() / 1000 - Constants.epoch2000Seconds < HrStopTime
                                                                    && HrStopTime > recStartTime / 1000 - Constants.epoch2000Seconds
                                                                    && !sensors.get(j).isPaused()) {   //stop receiving hr data
                                                                sensors.get(j).setPaused(true);
                                                                    // If an hr event for this MAC is already queued,
                                                                    // only its stopTime is moved forward. Otherwise a
                                                                    // new event is appended once the scan reaches the
                                                                    // last element, or at once when the queue is empty.
                                                                    // Its start comes from the last
                                                                    // fetched hr time, or from the recording start if
                                                                    // nothing has been fetched yet.
                                                                    for (int k = 0; k < Math.max(recordEvents.size(), 1); k++) {
                                                                        if (recordEvents.size() > 0 && recordEvents.get(k).getMac().equals(sensorMac)
                                                                                && recordEvents.get(k).getType() == 0) {
                                                                            // An appended event makes the list one longer, so
                                                                            // the next pass reaches the new element and ends the
                                                                            // loop here, writing the same stopTime again.
                                                                            recordEvents.get(k).getPayload().put("stopTime", HrStopTime);
                                                                            break;
                                                                        }
                                                                        else if (k >= (recordEvents.size() - 1)) {
                                                                            JSONObject eventObj = new JSONObject();
                                                                            eventObj.put("MAC", sensorMac);
                                                                            if (sensors.get(j).getHrRecordTime() != 0) {
                                                                                eventObj.put("startTime",
                                                                                        sensors.get(j).getHrRecordTime() / 1000 - Constants.epoch2000Seconds);
                                                                            }
                                                                            else {
                                                                                eventObj.put("startTime",
                                                                                        recStartTime / 1000 - Constants.epoch2000Seconds);
                                                                            }
                                                                            eventObj.put("stopTime", HrStopTime);
                                                                            // Type 0 marks hr. Types 1 to 3 below mark nw, anw
                                                                            // and ed, and replies and recordFetchTask find
                                                                            // events by MAC and type.
                                                                            recordEvents.add(new PendingRequest(sensorMac, eventObj,
                                                                                    baseUrl + recordDataApi, 0));
                                                                        }
                                                                    }
                                                            }

                                                            // getNwTime is kept in server seconds, so it is
                                                            // compared without the conversion used for hr. The
                                                            // event asks for the single moment NwStopTime as
                                                            // both start and stop, and the pending flag blocks
                                                            // another nw request until a reply for this MAC
                                                            // clears it.
                                                            if (NwStopTime != 0 && recording
                                                                    && sensors.get(j).getNwTime() < NwStopTime
                                                                    && NwStopTime > recStartTime / 1000 - Constants.epoch2000Seconds
                                                                    && !sensors.get(j).isNwRecordPending()) {   //stop receiving nw data
                                                                sensors.get(j).setNwRecordPending(true);
                                                                JSONObject eventObj = new JSONObject();
                                                                eventObj.put("MAC", sensorMac);
                                                                eventObj.put("startTime", NwStopTime);
                                                                eventObj.put("stopTime", NwStopTime);
                                                                recordEvents.add(new PendingRequest(sensorMac, eventObj,
                                                                        baseUrl + recordDataApi, 1));
                                                            }

                                                            // Same rule as nw, for the anw stop time, with type
                                                            // 2 and its own pending flag, cleared by the "anw"
                                                            // part of a record reply.
                                                            if (AnwStopTime != 0 && recording
                                                                    && sensors.get(j).getAnwTime() < AnwStopTime
                                                                    && AnwStopTime > recStartTime / 1000 - Constants.epoch2000Seconds
                                                                    && !sensors.get(j).isAnwRecordPending()) {   //stop receiving anw data
                                                                sensors.get(j).setAnwRecordPending(true);
                                                                JSONObject eventObj = new JSONObject();
                                                                eventObj.put("MAC", sensorMac);
                                                                eventObj.put("startTime", AnwStopTime);
                                                                eventObj.put("stopTime", AnwStopTime);
                                                                recordEvents.add(new PendingRequest(sensorMac, eventObj,
                                                                        baseUrl + recordDataApi, 2));
                                                            }

                                                            // Same rule again for the ed stop time, with type 3
                                                            // and the ed pending flag, cleared by the "ed" part
                                                            // of a record reply.
                                                            if (EdStopTime != 0 && recording
                                                                    && sensors.get(j).getEdTime() < EdStopTime
                                                                    && EdStopTime > recStartTime / 1000 - Constants.epoch2000Seconds
                                                                    && !sensors.get(j).isEdRecordPending()) {   //stop receiving ed data
                                                                sensors.get(j).setEdRecordPending(true);
                                                                JSONObject eventObj = new JSONObject();
                                                                eventObj.put("MAC", sensorMac);
                                                                eventObj.put("startTime", EdStopTime);
                                                                eventObj.put("stopTime", EdStopTime);
                                                                recordEvents.add(new PendingRequest(sensorMac, eventObj,
                                                                        baseUrl + recordDataApi, 3));
                                                            }
                                                        }

                                                        // Live values arrive as ints and are stored as
                                                        // strings: "H" is the current value, "B" pulse, "Q"
                                                        // cadence and "S" step count. A missing key leaves
                                                        // the previous value in place.
                                                        if (realtimeObj.has("H")) {
                                                            sensors.get(j).setCurrentValue(String.valueOf(realtimeObj.getInt("H")));
                                                        }

                                                        if (realtimeObj.has("B")) {
                                                            sensors.get(j).setPulse(String.valueOf(realtimeObj.getInt("B")));
                                                        }

                                                        if (realtimeObj.has("Q")) {
                                                            sensors.get(j).setCadence(String.valueOf(realtimeObj.getInt("Q")));
                                                        }

                                                        if (realtimeObj.has("S")) {
                                                            sensors.get(j).setStepCount(String.valueOf(realtimeObj.getInt("S")));
                                                        }

                                                        // "D" is in seconds and is formatted in GMT, so no
                                                        // local offset is added. For example, 3725 becomes
                                                        // 01:02:05.
                                                        if (realtimeObj.has("D")) {
                                                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                                                            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                                            sensors.get(j).setTimeText(timeFormat.format(realtimeObj.getInt("D") * 1000));
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            // Read after all sensors are handled. A JSONException
                                            // earlier in this try skips it and leaves the previous
                                            // value.
                                            waveformMask = jsonObj.getBoolean("WaveformMask");
                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        else if (recordDataApi.contains(httpType)) {
                            // A record reply can carry any mix of "hr", "nw", "anw" and "ed". Each
                            // part is tied to its sensor only through the MacAddress that the
                            // request bundle carried.
                            if (result != null) {
                                Object httpObject = null;
                                try {
                                    httpObject = new JSONTokener(result).nextValue();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (httpObject instanceof JSONObject) {
                                    JSONObject jsonObj = (JSONObject) httpObject;
                                    try {
                                        String macAddr = "";
                                        if (bundleHttpPost.containsKey("MacAddress")) {
                                            macAddr = bundleHttpPost.getString("MacAddress");
                                        }

                                        if (jsonObj.has("hr")) {
                                            JSONArray array = jsonObj.getJSONArray("hr");
                                            for (int j = 0; j < sensors.size(); j++) {
                                                if (sensors.get(j).getDeviceAddress().replace(":", "").equals(macAddr)) {
                                                    // Cleared as soon as the reply arrives, even if the
                                                    // array is too short to use. This lets the realtime
                                                    // branch queue the next hr request.
                                                    sensors.get(j).setPaused(false);    //stop requesting record_hr
                                                    // The hr array is [start second, interval,
                                                    // samples...], so at least one sample and a positive
                                                    // interval are needed. For example, start 6000,
                                                    // interval 2 and five samples (length 7) give a
                                                    // stopTime of 6000 + 5 × 2 = 6010.
                                                    if (array.length() > 2 && array.getInt(1) > 0) {
                                                        long startTime = array.getLong(0);
                                                        int interval = array.getInt(1);
                                                        long stopTime = startTime + (array.length() - 2) * interval;

                                                        if (recordEvents.size() > 0) {
                                                            for (int k = 0; k < recordEvents.size(); k++) {
                                                                // An hr event counts as done when its start is
                                                                // within one interval of the reply's start and the
                                                                // reply reaches its stopTime. For example, an event
                                                                // of 6001 to 6008 against a reply starting at 6000
                                                                // with interval 2 matches, because |6001 − 6000| ≤ 2
                                                                // and 6010 ≥ 6008.
                                                                if (recordEvents.get(k).getMac().equals(macAddr)
                                                                        && recordEvents.get(k).getType() == 0
                                                                        && (startTime == recordEvents.get(k).getPayload().getLong("startTime")
                                                                        || Math.abs(recordEvents.get(k).getPayload().getLong("startTime") - startTime) <= interval)
                                                                        && stopTime >= recordEvents.get(k).getPayload().getLong("stopTime")) {
                                                                    // Only the first matching event is marked. It stays
                                                                    // in recordEvents until recordFetchTask removes
                                                                    // everything listed in finishedEvents.
                                                                    finishedEvents.add(recordEvents.get(k));
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        // Batches that end before the recording started are
                                                        // ignored. Otherwise the fetched hr time moves to
                                                        // stopTime, converted back to local milliseconds,
                                                        // which the realtime branch compares with the next
                                                        // T[0].
                                                        if (stopTime >= recStartTime / 1000 - Constants.epoch2000Seconds) {
                                                            sensors.get(j).setHrRecordTime((stopTime + Constants.epoch2000Seconds) * 1000);
                                                            int mapIndex = 0, index = 2;
                                                            if (startTime >= recStartTime / 1000 - Constants.epoch2000Seconds) {
                                                                // This is the chart slot, in seconds, where the
                                                                // batch starts, measured from recording start in
                                                                // server seconds (recStartTime / 1000 -
                                                                // Constants.epoch2000Seconds). If recording started at server
                                                                // second S and the batch starts at S + 12, writing
                                                                // begins at slot 12.
                                                                mapIndex = (int) (startTime - (recStartTime / 1000 - Constants.epoch2000Seconds));
                                                            }
                                                            else {
                                                                mapIndex = 0;
                                                                // When the batch began before recording started,
                                                                // whole intervals are skipped so the first sample
                                                                // kept falls at slot 0. The cast happens before the
                                                                // integer division, and the skip counts from the
                                                                // first sample after the two header entries. For
                                                                // example, a gap of 7 seconds with interval 2 gives
                                                                // index 5.
                                                                index = 2 + (int) (recStartTime / 1000 - Constants.epoch2000Seconds - startTime) / interval;
                                                            }
                                                            // The value returned by the primary buffer's h()
                                                            // bounds the slots this batch may fill. Slots above
                                                            // it are never passed to f().a.
                                                            int endIndex = sensors.get(j).getPrimaryBuffer().h();
                                                            for (int i = index; i < array.length(); i++) {
                                                                int intervalCount = 0;
                                                                while (intervalCount < interval && mapIndex >= 0 && mapIndex <= endIndex) {
                                                                    try {
                                                                        sensors.get(j).getPrimaryBuffer().f().a(
                                                                                mapIndex,
                                                                                (double) mapIndex,
                                                                                (double) array.getInt(i));
                                                                    }
                                                                    catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                        // A bad sample ends only this inner loop, with
                                                                        // mapIndex unchanged, so the next sample starts on
                                                                        // the slot that the bad one would have filled.
                                                                        break;
                                                                    }
                                                                    mapIndex++;
                                                                    intervalCount++;
                                                                }
                                                                // Each sample fills interval consecutive slots. For
                                                                // example, with interval 2 from slot 12, samples 70
                                                                // and 72 go to slots 12 and 13, then 14 and 15. The
                                                                // outer loop stops once the slots pass endIndex.
                                                                if (mapIndex > endIndex)    break;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        if (jsonObj.has("nw")) {
                                            // "nw" is an array of entries, each a JSONArray with
                                            // its time at index 0. Entries of length 2 or less are
                                            // skipped, and the pending flag is cleared only for
                                            // the sensor whose MAC matches.
                                            JSONArray array = jsonObj.getJSONArray("nw");
                                            if (array.length() > 0) {
                                                for (int k = 0; k < sensors.size(); k++) {
                                                    if (sensors.get(k).getDeviceAddress().replace(":", "").equals(macAddr)) {
                                                        sensors.get(k).setNwRecordPending(false);  //stop requesting record_nw
                                                        for (int l = 0; l < array.length(); l++) {
                                                            JSONArray dataArray = array.getJSONArray(l);
                                                            if (dataArray.length() > 2) {
                                                                long time = dataArray.getLong(0);

                                                                if (recordEvents.size() > 0) {
                                                                    for (int m = 0; m < recordEvents.size(); m++) {
                                                                        // An nw event asks for one moment, so any entry at
                                                                        // or after its time completes it. For example, an
                                                                        // event at 7000 is completed by an entry with time
                                                                        // 6990. Only the first matching event per entry is
                                                                        // marked.
                                                                        if (recordEvents.get(m).getMac().equals(macAddr)
                                                                                && recordEvents.get(m).getType() == 1
                                                                                && recordEvents.get(m).getPayload().getLong("startTime") >= time) {
                                                                            finishedEvents.add(recordEvents.get(m));
                                                                            break;
                                                                        }
                                                                    }
                                                                }

                                                                // getNwTime keeps the newest entry time seen. The
                                                                // realtime branch compares it with T[1] to decide
                                                                // whether more nw data is due.
                                                                if (time > sensors.get(k).getNwTime()) {
                                                                    sensors.get(k).setNwTime(time);
                                                                }

                                                                // Only entries after the recording start are kept.
                                                                // The slot is seconds since that start, so recording
                                                                // from server second 5000 and an entry at 5042 gives
                                                                // slot 42.
                                                                if (time > recStartTime / 1000 - Constants.epoch2000Seconds) {
                                                                    sensors.get(k).getSecondaryBuffer().a(
                                                                            (int) (time - (recStartTime / 1000 - Constants.epoch2000Seconds)),
                                                                            20.0);
                                                                    // The first array stored for a given time is kept
                                                                    // and later copies are ignored. exportCsvTask writes
                                                                    // these maps out.
                                                                    if (!sensors.get(k).getNwData().containsKey(time))
                                                                        sensors.get(k).getNwData().put(time, dataArray);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if (jsonObj.has("anw")) {
                                            // Works like the "nw" part, with type 2, getAnwTime,
                                            // the tertiary buffer and getAnwData.
                                            JSONArray array = jsonObj.getJSONArray("anw");
                                            if (array.length() > 0) {
                                                for (int k = 0; k < sensors.size(); k++) {
                                                    if (sensors.get(k).getDeviceAddress().replace(":", "").equals(macAddr)) {
                                                        sensors.get(k).setAnwRecordPending(false); //stop requesting record_anw
                                                        for (int l = 0; l < array.length(); l++) {
                                                            JSONArray dataArray = array.getJSONArray(l);
                                                            if (dataArray.length() > 2) {
                                                                long time = dataArray.getLong(0);

                                                                if (recordEvents.size() > 0) {
                                                                    for (int m = 0; m < recordEvents.size(); m++) {
                                                                        if (recordEvents.get(m).getMac().equals(macAddr)
                                                                                && recordEvents.get(m).getType() == 2
                                                                                && recordEvents.get(m).getPayload().getLong("startTime") >= time) {
                                                                            finishedEvents.add(recordEvents.get(m));
                                                                            break;
                                                                        }
                                                                    }
                                                                }

                                                                if (time > sensors.get(k).getAnwTime()) {
                                                                    sensors.get(k).setAnwTime(time);
                                                                }

                                                                if (time > recStartTime / 1000 - Constants.epoch2000Seconds) {
                                                                    sensors.get(k).getTertiaryBuffer().a(
                                                                            (int) (time - (recStartTime / 1000 - Constants.epoch2000Seconds)),
                                                                            20.0);
                                                                    if (!sensors.get(k).getAnwData().containsKey(time))
                                                                        sensors.get(k).getAnwData().put(time, dataArray);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if (jsonObj.has("ed")) {
                                            // Unlike nw and anw, "ed" is one flat array. It needs
                                            // more than three entries, and its time is at index 0.
                                            // exportCsvTask later reads index 1 as the stop time,
                                            // index 2 as the "T" seconds, and value pairs from
                                            // index 4.
                                            JSONArray array = jsonObj.getJSONArray("ed");
                                            if (array.length() > 3) {
                                                for (int k = 0; k < sensors.size(); k++) {
                                                    if (sensors.get(k).getDeviceAddress().replace(":", "").equals(macAddr)) {
                                                        sensors.get(k).setEdRecordPending(false); //stop requesting record_ed
                                                        // Works like nw with type 3: the first event at or
                                                        // after this time is completed, getEdTime keeps the
                                                        // newest time, and the quaternary buffer gets the
                                                        // slot offset.
                                                        long time = array.getLong(0);

                                                        if (recordEvents.size() > 0) {
                                                            for (int m = 0; m < recordEvents.size(); m++) {
                                                                if (recordEvents.get(m).getMac().equals(macAddr)
                                                                        && recordEvents.get(m).getType() == 3
                                                                        && recordEvents.get(m).getPayload().getLong("startTime") >= time) {
                                                                    finishedEvents.add(recordEvents.get(m));
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        if (time > sensors.get(k).getEdTime()) {
                                                            sensors.get(k).setEdTime(time);
                                                        }
                                                        if (time > recStartTime / 1000 - Constants.epoch2000Seconds) {
                                                            sensors.get(k).getQuaternaryBuffer().a(
                                                                    (int) (time - (recStartTime / 1000 - Constants.epoch2000Seconds)),
                                                                    20.0);
                                                            // The whole array is stored under its time, once.
                                                            if (!sensors.get(k).getEdData().containsKey(time))
                                                                sensors.get(k).getEdData().put(time, array);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        else if (initWaveformApi.contains(httpType)) {
                        }
                        else if (waveformDataApi.contains(httpType)) {
                        }
                    }
                    break;
                // A new dialog object replaces the old one, so the next grid tap opens a fresh
                // chart.
                case 50:
                    recHelper = new HrChartDialog();
                    selectedSensor = null;
                    break;
                // Sent every second by lostTimeTask and at once by addDevice and removeDevice, so
                // both views follow changes to the shared list.
                case 15:
                    gridAdapter.notifyDataSetChanged();
                    listAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Built like messageHandler, during construction, so it shares the same looper. It is used
     * only to post exportCsvTask.
     */
    private Handler backgroundHandler = new Handler();
    /**
     * These flags record whether a self-rescheduling chain is already posted, so setPolling never
     * starts a second copy.
     */
    private boolean dataPolling = false;
    private boolean lostTimePolling = false;
    private ArrayList<SessionData> sensors = new ArrayList<>();
    private boolean recording = false;
    /**
     * lostCount is raised by sensorPollTask in phone mode, lowered through decrementLostCount and
     * reset when a recording stops. currMaxLostTime and historyMaxLostTime are in the units of
     * getSecondsCounter.
     */
    private int totalCount = 0, lostCount = 0, spareCount = 0, currMaxLostTime, historyMaxLostTime;
    /**
     * Holds a device name from getDeviceName, not an address, with "-" meaning no current holder.
     */
    private String maxLostMac = "-";

    /**
     * Read from the "cloud.baseUrl" system property, with a default. Each API name is appended
     * directly, so the base must end with a slash.
     */
    private String baseUrl = System.getProperty("cloud.baseUrl", "http://192.168.2.250/function/");
    private String realtimeDataApi = "getRealtimeData";
    private String recordDataApi = "getRecordData";
    private String addSensorApi = "api/addSensor";
    private String delSensorApi = "api/delSensor";
    private String initWaveformApi = "initWaveform";
    private String waveformDataApi = "gerWaveformData";
    /**
     * Local milliseconds when recording started, or 0 when none is pending. In cloud mode it stays
     * set after stopping until exportCsvTask has written every sensor.
     */
    private long recStartTime;
    private String sessionKey = "";

    private boolean waveformMask = false;
    /**
     * Keys and values are both the MAC with its colons. The add map is emptied only by a
     * successful add reply and the delete map only by a successful delete reply.
     */
    private HashMap<String, String> pendingAddMacs = new HashMap<>();
    private HashMap<String, String> pendingDelMacs = new HashMap<>();
    /**
     * recordEvents is a rotating queue of record requests of types 0 to 3. Replies copy completed
     * ones into finishedEvents, and the next recordFetchTask run removes them from the queue.
     */
    private ArrayList<PendingRequest> recordEvents = new ArrayList<>();
    private ArrayList<PendingRequest> finishedEvents = new ArrayList<>();

    /**
     * Runs every second. A sensor counts as lost on the tick its stable count equals exactly 15,
     * and a paused sensor, which has an hr request in flight, is neither blanked nor committed.
     */
    private Runnable sensorPollTask = new Runnable() {
        @Override
        public void run() {
            if (sensors.size() > 0) {
                for (int i = 0; i < sensors.size(); i++) {
                    if (sensors.get(i).getStableCount() == 15 && !sensors.get(i).isPaused()) {  //lost for 15 sec, no hr record pending
                        sensors.get(i).setCurrentValue("-");
                        sensors.get(i).setTimeText("-");
                        sensors.get(i).setPulse("-");
                        sensors.get(i).setStepCount("-");
                        sensors.get(i).setCadence("-");
                        // The start timestamp is set once per loss, 15 s earlier than now to cover
                        // the time already passed, and lostCount grows once for it. Stopping a
                        // recording resets the timestamp to 0. This happens only in phone mode.
                        if (sensors.get(i).getStartTimestamp() == 0) {
                            if (modeIcon.getTag().equals("phone")) {
                                Calendar calendar = Calendar.getInstance();
                                sensors.get(i).setStartTimestamp(calendar.getTimeInMillis() - 15000);
                                lostCount = lostCount + 1;
                                sensors.get(i).setTargetLevel("");
                            }
                        }
                    } else if (sensors.get(i).getStableCount() < 15 && !sensors.get(i).isPaused()) {
                        sensors.get(i).commitValue();
                    }

                    // When the sensor holding the maximum falls below it, for example its counter
                    // drops from 40 to 0 after recovery, the maximum is cleared so the check below
                    // can choose a new holder on this tick.
                    if (sensors.get(i).getDeviceName().equals(maxLostMac)) {
                        if (sensors.get(i).getSecondsCounter() < currMaxLostTime) {
                            currMaxLostTime = 0;
                            maxLostMac = "-";
                        }
                    }
                    if (sensors.get(i).getSecondsCounter() > currMaxLostTime) {
                        currMaxLostTime = sensors.get(i).getSecondsCounter();
                        maxLostMac = sensors.get(i).getDeviceName();
                    }
                    // The history maximum counts only losses longer than 15, so short dropouts
                    // never raise it.
                    if (sensors.get(i).getSecondsCounter() > historyMaxLostTime && sensors.get(i).getSecondsCounter() > 15) {
                        historyMaxLostTime = sensors.get(i).getSecondsCounter();
                    }

                    // Each tick while recording passes one value per sensor to
                    // getPrimaryBuffer().a, at the slot from its h(). This gives the
                    // one-per-second series that exportCsvTask labels "1 S". The value falls back
                    // to the last valid reading, then to 0.
                    if (recording) {
                        int hr = 0;
                        if (sensors.get(i).getCurrentValue() != null &&
                                !sensors.get(i).getCurrentValue().equals("-")) {
                            hr = Integer.valueOf(sensors.get(i).getCurrentValue());
                        }
                        else if (sensors.get(i).getLastValidValue() != null) {
                            hr = Integer.valueOf(sensors.get(i).getLastValidValue());
                        }
                        sensors.get(i).getPrimaryBuffer().a(sensors.get(i).getPrimaryBuffer().h(), hr);

                        if (recHelper != null && recHelper.isShowing()) {
                            recHelper.refresh();
                        }
                    }
                }
            }

            totalCount = sensors.size();
            // The statistics are shown only in list view, though the counters keep changing in
            // grid view.
            if (showTypeIcon.getTag().toString().equals("List")) {
                totalDevText.setText(String.valueOf(totalCount));
                lostText.setText(String.valueOf(lostCount));
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                // The recovery rate is the share of sensors not lost. For example, 10 sensors with
                // 2 lost give (10 − 2) / 10 × 100 = "80.0 %".
                recoveryRateText.setText(decimalFormat.format(((double) totalCount - lostCount) / totalCount * 100) + " %");
                currMaxLostText.setText(String.valueOf(currMaxLostTime) + " , " + maxLostMac);
                historyMaxLostText.setText(String.valueOf(historyMaxLostTime));
            }

            // It reschedules itself unconditionally. setPolling(false) is what removes the pending
            // post.
            messageHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Sends message 15 each second, so both adapters redraw the values that sensorPollTask
     * changed.
     */
    private Runnable lostTimeTask = new Runnable() {
        @Override
        public void run() {
            sendSensorMessage();
            messageHandler.postDelayed(this, 1000); //1 sec
        }
    };
    /**
     * Runs once per post and does not reschedule itself. Only the add and delete replies and the
     * switch to cloud mode post it again. It registers the full sensor list, up to 200, not just
     * pendingAddMacs.
     */
    private Runnable syncSensorsTask = new Runnable() {
        @Override
        public void run() {
            if (sensors.size() > 0) {
                JSONObject registObj = new JSONObject();
                JSONArray macArray = new JSONArray();
                for (int i = 0; i < sensors.size(); i++) {
                    if (macArray.length() < 200) {
                        String macStr = sensors.get(i).getDeviceAddress();
                        macArray.put(macStr.replace(":", ""));
                    }
                    else {
                        break;
                    }
                }
                try {
                    registObj.put("SensorList", macArray);
                    HttpRequestTask httpRequestTask = new HttpRequestTask(messageHandler, registObj, baseUrl + addSensorApi);
                    httpRequestTask.execute();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Pending deletions go in a second request. Both requests return through message 61,
            // where the add or delete branch handles their codes.
            if (pendingDelMacs.size() > 0) {
                JSONObject registObj = new JSONObject();
                JSONArray macArray = new JSONArray();
                for (String key : pendingDelMacs.keySet()) {
                    if (macArray.length() < 200) {
                        macArray.put(key.replace(":", ""));
                    }
                    else {
                        break;
                    }
                }
                try {
                    registObj.put("SensorList", macArray);
                    HttpRequestTask httpRequestTask = new HttpRequestTask(messageHandler, registObj, baseUrl + delSensorApi);
                    httpRequestTask.execute();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * It reschedules every second even with no sensors, and sends a request with an empty JSON
     * body only when sensors exist.
     */
    private Runnable realtimePollTask = new Runnable() {
        @Override
        public void run() {
            if (sensors.size() > 0) {
                HttpRequestTask httpRequestTask = new HttpRequestTask(messageHandler, new JSONObject(), baseUrl + realtimeDataApi);
                httpRequestTask.execute();
            }
            messageHandler.postDelayed(this, 1000); //1 sec
        }
    };
    /**
     * Runs every 5 s during a cloud recording. It first removes completed events, then drops spent
     * ones, then sends the request at the head of the queue.
     */
    private Runnable recordFetchTask = new Runnable() {
        @Override
        public void run() {
            // finishedEvents gathers events completed by replies since the last run, and a single
            // event may appear more than once. Each entry removes at most one queue entry.
            if (finishedEvents.size() > 0) {
                for (int i = 0; i < finishedEvents.size(); i++) {
                    for (int j = 0; j < recordEvents.size(); j++) {
                        try {
                            // An entry is the same event when MAC, type and startTime all match. A
                            // payload without startTime throws, and that pair is skipped.
                            if (recordEvents.get(j).getMac().equals(finishedEvents.get(i).getMac())
                                    && recordEvents.get(j).getType() == finishedEvents.get(i).getType()
                                    && recordEvents.get(j).getPayload().getLong("startTime") == finishedEvents.get(i).getPayload().getLong("startTime")) {
                                recordEvents.remove(j);
                                break;
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                finishedEvents.clear();
            }

            Log.d("log", "httpPost GetRecRunnable , GetRecListSize = " + String.valueOf(recordEvents.size()));
            if (recordEvents.size() > 0) {
                // Only the head is checked, so a spent event behind a fresh one waits until it
                // rotates to the front. For example, a queue of A (5 attempts), B (5), C (2) drops
                // A and B, then sends C.
                boolean dropSpent = true;
                while (dropSpent) {
                    if (recordEvents.size() > 0 && recordEvents.get(0).getAttempts() == 5) {  //drop requests already sent 5 times
                        recordEvents.remove(0);
                    }
                    else {
                        dropSpent = false;
                    }
                }
                // The queue can be empty after the drops, and then nothing is sent on this run.
                PendingRequest request = recordEvents.size() > 0 ? recordEvents.get(0) : null;
                if (request != null) {
                    Log.d("log", "httpPost GetRecRunnable post data = " + request.getPayload().toString());
                    HttpRequestTask httpRequestTask = new HttpRequestTask(messageHandler, request.getPayload(), request.getEndpoint());
                    httpRequestTask.execute();

                    // Moving the sent event to the tail gives round-robin retries. For example,
                    // [A, B, C] sends A and becomes [B, C, A], so with three events each is resent
                    // every 15 s, up to 5 times.
                    recordEvents.get(0).incrementAttempts();
                    recordEvents.add(recordEvents.get(0));
                    recordEvents.remove(0);
                }
            }
            messageHandler.postDelayed(this, 5000);
        }
    };
    /**
     * Only runs when there are sensors and a recording start is set. It writes one file per
     * sensor, clears that sensor's recorded data, then resets recStartTime and sends message 58 to
     * the activity's handler.
     */
    private Runnable exportCsvTask = new Runnable() {
        @Override
        public void run() {
            if (sensors.size() > 0 && recStartTime > 0) {
                for (int i = 0; i < sensors.size(); i++) {
                    // The name joins the recording start formatted with
                    // Constants.fileTimestampFormat, the device name, and the address with colons
                    // turned into dashes. It is appended to Constants.cacheDir without a
                    // separator.
                    String fileName = Constants.fileTimestampFormat.format(recStartTime) + "_" +
                            sensors.get(i).getDeviceName() + "(" + sensors.get(i).getDeviceAddress().replace(":", "-") + ")" +
                            "_Rec Log Data.csv";
                    // The file is created if absent. Workbook.createWorkbook then writes a jxl
                    // workbook into it through a new FileOutputStream.
                    File file = new File(Constants.cacheDir + fileName);
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        //sheets created so far: HR, abnormal waveform, normal waveform, exercise density
                        int hrSheets = 0, abnormalSheets = 0, normalSheets = 0, edSheets = 0;
                        // The new stream starts the file over, so an export for the same recording
                        // start and sensor replaces the earlier file.
                        WritableWorkbook writableWorkbook = Workbook.createWorkbook(new FileOutputStream(file));
                        WritableSheet writableSheet = null;

                        //HR
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        long startTime = recStartTime;
                        // lineCount is the data row within the current sheet, and computeTime
                        // counts header rows plus values. A new sheet starts whenever computeTime
                        // is a multiple of 60000. For HR the header adds 3, so the first sheet
                        // holds 59997 values and the next sheet starts at value 59997.
                        int lineCount = 0, computeTime = 0;
                        for (int j = 0; j < sensors.get(i).getPrimaryBuffer().h(); j++) {
                            if (computeTime % 60000 == 0) {
                                lineCount = 0;
                                // n is the number of sheets made so far in this workbook, so each
                                // new sheet goes last. Later sheets of a kind get the suffix _1,
                                // _2 and so on.
                                int n = hrSheets + abnormalSheets + normalSheets + edSheets;
                                if (hrSheets > 0) {
                                    writableSheet = writableWorkbook.createSheet("RecLog_HR_" +
                                            String.valueOf(hrSheets), n);
                                }
                                else {
                                    writableSheet = writableWorkbook.createSheet("RecLog_HR", n);
                                }
                                hrSheets++;

                                writableSheet.addCell(new Label(0, 0, "Start Time : "));
                                writableSheet.addCell(new Label(1, 0, simpleDateFormat.format(startTime)));
                                writableSheet.addCell(new Label(0, 1, "Interval : "));
                                writableSheet.addCell(new Label(1, 1, "1 S"));
                                writableSheet.addCell(new Label(0, 2, "HR", ExportThread.createWorkbook()));
                                computeTime += 3;
                            }

                            // Values start on row 3, under the header, and are cast to int. The
                            // header's start time stays the recording start on every HR sheet.
                            writableSheet.addCell(new Label(0, 3 + lineCount, String.valueOf((int) sensors.get(i).getPrimaryBuffer().getY(j))));
                            computeTime++;
                            lineCount++;
                        }

                        //AbnormalNw
                        for (Long key : sensors.get(i).getAnwData().keySet()) {
                            // Each stored anw array is exported separately, in map key order.
                            // computeTime is reset, so each array begins its own sheet, with its
                            // header time taken from the array's index 0.
                            JSONArray array = sensors.get(i).getAnwData().get(key);
                            // Stored times are server seconds. Adding Constants.epoch2000Seconds and multiplying
                            // by 1000 gives local milliseconds for the header.
                            startTime = (array.getLong(0) + Constants.epoch2000Seconds) * 1000;
                            lineCount = 0;
                            // The "Bits" and "Hz" rows get only a label, and data starts on row 4
                            // from the array's index 2, so the header adds 4 to computeTime.
                            computeTime = 0;

                            for (int j = 2; j < array.length(); j++) {
                                if (computeTime % 60000 == 0) {
                                    lineCount = 0;
                                    int n = hrSheets + abnormalSheets + normalSheets + edSheets;
                                    if (abnormalSheets > 0) {
                                        writableSheet = writableWorkbook.createSheet("RecLog_Abnormal Waveform_" +
                                                String.valueOf(abnormalSheets), n);
                                    }
                                    else {
                                        writableSheet = writableWorkbook.createSheet("RecLog_Abnormal Waveform", n);
                                    }
                                    abnormalSheets++;

                                    writableSheet.addCell(new Label(0, 0, "Start Time : "));
                                    writableSheet.addCell(new Label(1, 0, simpleDateFormat.format(startTime)));
                                    writableSheet.addCell(new Label(0, 1, "Bits : "));
                                    writableSheet.addCell(new Label(0, 2, "Hz : "));
                                    writableSheet.addCell(new Label(0, 3, "Abnormal Waveform", ExportThread.createWorkbook()));
                                    computeTime += 4;
                                }
                                writableSheet.addCell(new Label(0, 4 + lineCount, String.valueOf(array.getDouble(j))));
                                computeTime++;
                                lineCount++;
                            }
                        }

                        //NormalNw
                        for (Long key : sensors.get(i).getNwData().keySet()) {
                            // Normal waveform arrays are exported the same way as the abnormal
                            // ones, each on its own sheet, with samples from index 2.
                            JSONArray array = sensors.get(i).getNwData().get(key);
                            startTime = (array.getLong(0) + Constants.epoch2000Seconds) * 1000;
                            lineCount = 0;
                            computeTime = 0;

                            for (int j = 2; j < array.length(); j++) {
                                if (computeTime % 60000 == 0) {
                                    lineCount = 0;
                                    int n = hrSheets + abnormalSheets + normalSheets + edSheets;
                                    if (normalSheets > 0) {
                                        writableSheet = writableWorkbook.createSheet("RecLog_Normal Waveform_" +
                                                String.valueOf(normalSheets), n);
                                    }
                                    else {
                                        writableSheet = writableWorkbook.createSheet("RecLog_Normal Waveform", n);
                                    }
                                    normalSheets++;

                                    writableSheet.addCell(new Label(0, 0, "Start Time : "));
                                    writableSheet.addCell(new Label(1, 0, simpleDateFormat.format(startTime)));
                                    writableSheet.addCell(new Label(0, 1, "Bits : "));
                                    writableSheet.addCell(new Label(0, 2, "Hz : "));
                                    writableSheet.addCell(new Label(0, 3, "Normal Waveform", ExportThread.createWorkbook()));
                                    computeTime += 4;
                                }
                                writableSheet.addCell(new Label(0, 4 + lineCount, String.valueOf(array.getDouble(j))));
                                computeTime++;
                                lineCount++;
                            }
                        }

                        //ED
                        for (Long key : sensors.get(i).getEdData().keySet()) {
                            // An ed array gives start and stop times at indexes 0 and 1 (server
                            // seconds converted to local milliseconds) and the "T" seconds at
                            // index 2. Its values are byte pairs from index 4.
                            JSONArray array = sensors.get(i).getEdData().get(key);
                            startTime = (array.getLong(0) + Constants.epoch2000Seconds) * 1000;
                            long stopTime = (array.getLong(1) + Constants.epoch2000Seconds) * 1000;
                            int time = array.getInt(2);
                            lineCount = 0;
                            computeTime = 0;
                            // counter labels the pairs in order, starting at 96. The first is
                            // written as "<96", and 191 as ">191".
                            int counter = 96;

                            // Each pair is a low byte plus a high byte times 256. For example, 10
                            // and 1 give 266.
                            for (int index = 4; index < array.length(); index = index + 2) {
                                if (computeTime % 60000 == 0) {
                                    lineCount = 0;
                                    int n = hrSheets + abnormalSheets + normalSheets + edSheets;
                                    if (edSheets > 0) {
                                        writableSheet = writableWorkbook.createSheet("RecLog_Exercise Density_" +
                                                String.valueOf(edSheets), n);
                                    }
                                    else {
                                        writableSheet = writableWorkbook.createSheet("RecLog_Exercise Density", n);
                                    }
                                    edSheets++;

                                    writableSheet.addCell(new Label(0, 0, "Start Time : "));
                                    writableSheet.addCell(new Label(1, 0, simpleDateFormat.format(startTime)));
                                    writableSheet.addCell(new Label(0, 1, "Stop Time : "));
                                    writableSheet.addCell(new Label(1, 1, simpleDateFormat.format(stopTime)));
                                    writableSheet.addCell(new Label(0, 2, "G : "));
                                    writableSheet.addCell(new Label(0, 3, "T : "));
                                    writableSheet.addCell(new Label(1, 3, String.valueOf(time) + " S"));
                                    writableSheet.addCell(new Label(0, 5, "Exercise Density", ExportThread.createWorkbook()));
                                    writableSheet.addCell(new Label(1, 5, "Number", ExportThread.createWorkbook()));
                                    computeTime += 6;
                                }

                                // The pair that meets counter 192 is the 97th, at index 196. It
                                // fills the "Counter" cell on row 4 instead of a data row.
                                if (counter == 192) {
                                    writableSheet.addCell(new Label(0, 4, "Counter : "));
                                    writableSheet.addCell(new Label(1, 4, String.valueOf(
                                            (int) (array.getInt(index)
                                                    + array.getInt(index + 1) * Math.pow(2, 8)))));
                                }
                                else {
                                    if (counter == 96) {
                                        writableSheet.addCell(new Label(0, 6 + lineCount, "<96"));
                                    }
                                    else if (counter == 191) {
                                        writableSheet.addCell(new Label(0, 6 + lineCount, ">191"));
                                    }
                                    else {
                                        writableSheet.addCell(new Label(0, 6 + lineCount, String.valueOf(counter)));
                                    }
                                    writableSheet.addCell(new Label(1, 6 + lineCount, String.valueOf(
                                            (int) (array.getInt(index)
                                                    + array.getInt(index + 1) * Math.pow(2, 8)))));
                                }
                                lineCount++;
                                computeTime++;
                                counter++;
                            }
                        }

                        // The workbook is written and closed only when nothing threw. Every
                        // failure is just printed, and the clean-up below runs either way.
                        writableWorkbook.write();
                        writableWorkbook.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch (RowsExceededException e) {
                        e.printStackTrace();
                    }
                    catch (WriteException e) {
                        e.printStackTrace();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //clean up memory
                    sensors.get(i).getPrimaryBuffer().c();
                    sensors.get(i).getAnwData().clear();
                    sensors.get(i).getTertiaryBuffer().c();
                    sensors.get(i).getNwData().clear();
                    sensors.get(i).getSecondaryBuffer().c();
                    sensors.get(i).getEdData().clear();
                    sensors.get(i).getQuaternaryBuffer().c();
                }
                // Cleared only after every sensor is exported. The stop-recording path in cloud
                // mode skips clearing the sensors' data so this task can read it first.
                recStartTime = 0;
                activity.getHandler().sendEmptyMessage(58);
            }
        }
    };

    /**
     * Lazy and unsynchronized. Every caller gets the object stored in the static instance field.
     */
    public static AdHrFragment instance() {
        if (instance == null)	instance = new AdHrFragment();
        return instance;
    }

    /**
     * The activity is captured once here. The MainActivity cast fails for any other host.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            activity = (MainActivity) getActivity();
        }
    }

    /**
     * Also called by onConfigurationChanged with its own bundle. That is where the "recStatus",
     * "mode", "recShowType", "AdRec_StartTime" and "adItem" keys come from.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adhr, container, false);
        addDeviceIcon = (ImageView) view.findViewById(R.id.iv_addDevice);
        addDeviceText = (TextView) view.findViewById(R.id.tv_addDevice);
        recIcon = (ImageView) view.findViewById(R.id.iv_rec);
        modeIcon = (ImageView) view.findViewById(R.id.iv_mode);
        wifiIcon = (ImageView) view.findViewById(R.id.iv_wifi);
        showTypeIcon = (ImageView) view.findViewById(R.id.iv_showType);
        gridView = (GridView) view.findViewById(R.id.gv_dev);
        titleLayout = (ConstraintLayout) view.findViewById(R.id.layout_title);
        totalDevText = (TextView) view.findViewById(R.id.tv_TotalDev);
        lostText = (TextView) view.findViewById(R.id.tv_Lost);
        recoveryRateText = (TextView) view.findViewById(R.id.tv_RecoveryRate);
        currMaxLostText = (TextView) view.findViewById(R.id.tv_CurrMaxLostTime);
        historyMaxLostText = (TextView) view.findViewById(R.id.tv_HistoryMaxLostTime);
        listView = (ListView) view.findViewById(R.id.lv_dev);

        addDeviceIcon.setOnClickListener(this);
        addDeviceText.setOnClickListener(this);
        recIcon.setOnClickListener(this);
        modeIcon.setOnClickListener(this);
        wifiIcon.setOnClickListener(this);
        showTypeIcon.setOnClickListener(this);

        gridAdapter = new DeviceGridAdapter(activity, sensors);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);

        listAdapter = new DeviceListAdapter(activity, sensors);
        listView.setAdapter(listAdapter);

        //init
        if (savedInstanceState != null && savedInstanceState.containsKey("recStatus")) {
            // The saved recording flag is restored before the icons below are chosen from it.
            recording = savedInstanceState.getBoolean("recStatus");
        }
        // Only "cloud" is restored. Otherwise modeIcon keeps whatever tag the inflated layout
        // gives it.
        if (savedInstanceState != null && savedInstanceState.containsKey("mode")
                && savedInstanceState.getString("mode").equals("cloud")) {
            modeIcon.setTag("cloud");
            modeIcon.setBackgroundResource(R.mipmap.cloud_icon);
            wifiIcon.setVisibility(View.VISIBLE);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("recShowType")) {
            if (savedInstanceState.getString("recShowType").equals("List")) {
                showTypeIcon.setTag("List");
                showTypeIcon.setBackgroundResource(R.mipmap.list_icon);
                titleLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
            else {
                showTypeIcon.setTag("Grid");
                showTypeIcon.setBackgroundResource(R.mipmap.grid_icon);
                gridView.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
        }
        // The grid/list toggle is offered only while recording in phone mode.
        if (recording) {
            recIcon.setBackgroundResource(R.mipmap.stop_record_button);
            if (!modeIcon.getTag().equals("cloud"))
                showTypeIcon.setVisibility(View.VISIBLE);
        }
        else {
            recIcon.setBackgroundResource(R.mipmap.rec_icon);
        }

        // A new dialog is made for each view, so a dialog dismissed during a rebuild is not
        // reused.
        recHelper = new HrChartDialog();
        if (savedInstanceState != null && savedInstanceState.containsKey("AdRec_StartTime"))
            recStartTime = savedInstanceState.getLong("AdRec_StartTime");
        if (savedInstanceState != null && savedInstanceState.containsKey("adItem"))
            selectedSensor = (SessionData) savedInstanceState.getSerializable("adItem");
        // Both keys are written only when the chart was showing, so the chart reopens only in that
        // case.
        if (savedInstanceState != null && savedInstanceState.containsKey("AdRec_StartTime")
                && savedInstanceState.containsKey("adItem")) {
            recHelper.show(activity, messageHandler, recStartTime, selectedSensor);
        }

        // The Wi-Fi dialog survives view rebuilds, because it is created only once.
        if (wifiHelper == null)
            wifiHelper = new WifiListDialog();

        return view;
    }

    /**
     * The view is rebuilt in place instead of by recreating the fragment, so recordings, polling
     * chains and sensor data carry on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
        // The old child views are detached, but the fields still point to them, so their tags can
        // be read into the bundle before onCreateView reassigns the fields.
        ViewGroup rootView = (ViewGroup) getView();
        rootView.removeAllViewsInLayout();

        Bundle bundle = new Bundle();
        bundle.putString("mode", modeIcon.getTag().toString());
        bundle.putBoolean("recStatus", recording);
        if (recording)
            bundle.putString("recShowType", showTypeIcon.getTag().toString());
        // The chart is closed before the rebuild and its start time and sensor are saved.
        // onCreateView then reopens it on a new dialog.
        if (recHelper != null && recHelper.isShowing()) {
            bundle.putLong("AdRec_StartTime", recStartTime);
            bundle.putSerializable("adItem", selectedSensor);
            recHelper.dismiss(true);
            recHelper = null;
        }

        // The rebuilt view is added to the existing root.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView.addView(onCreateView(inflater,rootView, bundle));

        // Called last, so the activity refreshes against the new views.
        activity.refreshPage();
    }

    /**
     * Returns the live list the adapters display, not a copy.
     */
    public ArrayList<SessionData> getSensors() {
        return sensors;
    }

    /**
     * Puts the refresh on messageHandler, so the adapters are redrawn on its looper.
     */
    public void sendSensorMessage() {
        messageHandler.sendEmptyMessage(15);
    }

    /**
     * Adds the sensor only if its address is new, then sorts. It also queues the address for
     * upload, but sends nothing; syncSensorsTask or uploadPendingSensors does that.
     */
    public void addDevice(ScannedDevice device) {
        if (sensors.size() > 0) {
            // A new sensor is added when the scan reaches the last element without a match. The
            // list then grows, so the next pass finds the same address and breaks.
            for (int i = 0; i < sensors.size(); i++) {
                if (sensors.get(i).getDeviceAddress().equals(device.getDeviceAddress()))
                    break;
                if (i == (sensors.size() - 1))
                    sensors.add(new SessionData(device.getDisplayName(), device.getDeviceAddress()));
            }
        }
        else {
            sensors.add(new SessionData(device.getDisplayName(), device.getDeviceAddress()));
        }
        // Sorting keeps the list in SensorComparator order, which is also the order in which the
        // first 200 MACs are sent.
        Collections.sort(sensors, new Constants.SensorComparator());

        // The address is queued with its colons. The colons are stripped only when a request is
        // built.
        if (!pendingAddMacs.containsKey(device.getDeviceAddress())) {
            pendingAddMacs.put(device.getDeviceAddress(), device.getDeviceAddress());
        }
        messageHandler.sendEmptyMessage(15);
    }

    /**
     * Removes every entry with this address and calls release on each, then queues the MAC for a
     * server delete on the next sync or upload.
     */
    public void removeDevice(String mac) {
        if (sensors.size() > 0) {
            for (int i = 0; i < sensors.size(); i++) {
                if (sensors.get(i).getDeviceAddress().equals(mac)) {
                    // release is called before the entry leaves the list.
                    sensors.get(i).release();
                    sensors.remove(i);
                    messageHandler.sendEmptyMessage(15);
                    if (!pendingDelMacs.containsKey(mac)) {
                        pendingDelMacs.put(mac, mac);
                    }
                }
            }
        }
    }

    /**
     * Has no floor, so the count can drop below zero if called more often than sensors were marked
     * lost.
     */
    public void decrementLostCount() {
        lostCount--;
    }

    /**
     * Starts or stops the per-second chains. The flags stop a second sensorPollTask or
     * lostTimeTask from being posted. The realtime poll is handled only in cloud mode and is
     * always removed before being posted again.
     */
    public void setPolling(boolean polling) {
        if (polling) {
            if (!dataPolling) {
                dataPolling = true;
                messageHandler.post(sensorPollTask);
            }
            // modeIcon and its tag may not exist before onCreateView has run, so both are checked.
            if (modeIcon != null && modeIcon.getTag() != null
                    && modeIcon.getTag().equals("cloud")) {
                messageHandler.removeCallbacks(realtimePollTask);
                messageHandler.post(realtimePollTask);
            }

            if (!lostTimePolling) {
                lostTimePolling = true;
                messageHandler.post(lostTimeTask);
            }
        } else {
            if (dataPolling) {
                dataPolling = false;
                messageHandler.removeCallbacks(sensorPollTask);
            }
            if (modeIcon != null && modeIcon.getTag() != null
                    && modeIcon.getTag().equals("cloud")) {
                messageHandler.removeCallbacks(realtimePollTask);
            }
            if (lostTimePolling) {
                lostTimePolling = false;
                messageHandler.removeCallbacks(lostTimeTask);
            }
        }
    }

    /**
     * Adding devices and changing mode are refused while recording. The record button toggles
     * between starting and stopping.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The icon and its text both start the activity's scan. During a recording a toast
            // asks the user to stop first.
            case R.id.iv_addDevice:
                if (!recording) {
                    activity.startAdScan();
                }
                else {
                    Toast.makeText(activity,
                            activity.getString(R.string.prompt_message_stop_record_and_retry),
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case R.id.tv_addDevice:
                if (!recording) {
                    activity.startAdScan();
                }
                else {
                    Toast.makeText(activity,
                            activity.getString(R.string.prompt_message_stop_record_and_retry),
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;
            // Switches between the grid and the list with its statistics header. The tag is what
            // sensorPollTask checks before writing statistics.
            case R.id.iv_showType:
                if (showTypeIcon.getTag().toString().equals("Grid")) {
                    showTypeIcon.setTag("List");
                    showTypeIcon.setBackgroundResource(R.mipmap.list_icon);
                    titleLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                }
                else {
                    showTypeIcon.setTag("Grid");
                    showTypeIcon.setBackgroundResource(R.mipmap.grid_icon);
                    gridView.setVisibility(View.VISIBLE);
                    titleLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                }
                break;
            // Mode changes are refused during a recording, because the recording paths differ by
            // mode.
            case R.id.iv_mode:
                if (recording) {
                    Toast.makeText(activity,
                            activity.getString(R.string.prompt_message_stop_record_and_retry_change_mode),
                            Toast.LENGTH_LONG)
                            .show();
                }
                else {
                    if (modeIcon.getTag().toString().equals("phone")) {
                        modeIcon.setTag("cloud");
                        modeIcon.setBackgroundResource(R.mipmap.cloud_icon);
                        wifiIcon.setVisibility(View.VISIBLE);
                        // Going to cloud mode stops the BLE scan and its timer, blanks all shown
                        // values until the server reports, turns Wi-Fi on, and starts syncing and
                        // polling if sensors exist.
                        if (activity.getBleService().isScanning()) {
                            activity.getBleService().stopScan();
                            activity.setTimerRunning(false);
                        }
                        if (sensors.size() > 0) {
                            for (int i = 0; i < sensors.size(); i++) {
                                sensors.get(i).setCurrentValue("-");
                                sensors.get(i).setPulse("-");
                                sensors.get(i).setStepCount("-");
                                sensors.get(i).setCadence("-");
                                sensors.get(i).setTimeText("-");
                            }
                        }
                        // WifiManager.setWifiEnabled is called only when Wi-Fi is off.
                        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                        if (!wifiManager.isWifiEnabled()) {
                            wifiManager.setWifiEnabled(true);
                        }
                        // syncSensorsTask runs once, and realtimePollTask keeps rescheduling
                        // itself until removed.
                        if (sensors.size() > 0) {
                            messageHandler.post(syncSensorsTask);
                            messageHandler.post(realtimePollTask);
                        }
                    }
                    else if (modeIcon.getTag().toString().equals("cloud")) {
                        // Going back to phone mode restarts the BLE scan if needed and removes
                        // both cloud tasks.
                        modeIcon.setTag("phone");
                        modeIcon.setBackgroundResource(R.mipmap.phone_icon);
                        wifiIcon.setVisibility(View.GONE);
                        if (!activity.getBleService().isScanning()) {
                            activity.getBleService().startScan();
                            activity.setTimerRunning(true);
                        }
                        messageHandler.removeCallbacks(syncSensorsTask);
                        messageHandler.removeCallbacks(realtimePollTask);
                    }
                }
                break;
            case R.id.iv_wifi:
                WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                }
                wifiHelper.show(activity);
                break;
            // Starting a recording stores recStartTime. In cloud mode it starts recordFetchTask,
            // and in phone mode it shows the view toggle and tells the BLE service to record.
            case R.id.iv_rec:
                if (!recording) {
                    recIcon.setBackgroundResource(R.mipmap.stop_record_button);
                    recording = true;

                    // recStartTime is local milliseconds. All server comparisons convert it with
                    // /1000 - Constants.epoch2000Seconds.
                    recStartTime = Calendar.getInstance().getTimeInMillis();
                    // The two modes fill the same sensor buffers by different routes: server
                    // record replies in cloud mode and the BLE service in phone mode.
                    if (modeIcon.getTag().equals("cloud")) {
                        messageHandler.post(recordFetchTask);
                    }
                    else {
                        showTypeIcon.setVisibility(View.VISIBLE);
                        activity.getBleService().setRecording(true);
                    }
                }
                else {
                    // In phone mode the view returns to the grid and the toggle is hidden, since
                    // it is offered only while recording.
                    if (!modeIcon.getTag().equals("cloud")) {
                        if (showTypeIcon.getTag().toString().equals("List")) {
                            showTypeIcon.setTag("Grid");
                            showTypeIcon.setBackgroundResource(R.mipmap.grid_icon);
                            titleLayout.setVisibility(View.GONE);
                            listView.setVisibility(View.GONE);
                            gridView.setVisibility(View.VISIBLE);
                        }
                        showTypeIcon.setVisibility(View.GONE);
                    }
                    recIcon.setBackgroundResource(R.mipmap.rec_icon);
                    recording = false;

                        // In cloud mode the export is posted before the queues are cleared, and it
                        // resets recStartTime when done. In phone mode the start time is reset at
                        // once.
                        if (modeIcon.getTag().equals("cloud")) {
                            backgroundHandler.post(exportCsvTask);
                            messageHandler.removeCallbacks(recordFetchTask);
                            recordEvents.clear();
                            finishedEvents.clear();
                        }
                        else {
                            recStartTime = 0;
                        }
                    // Every sensor is unpaused and its loss timing reset, so lost sensors can be
                    // counted again in the next recording.
                    for (int i = 0; i < sensors.size(); i++) {
                        sensors.get(i).setPaused(false);
                        sensors.get(i).setStartTimestamp(0L);
                        sensors.get(i).resetSeconds();
                        // in cloud mode the export task writes the recorded data and clears it afterwards
                        if (modeIcon.getTag().equals("cloud")) continue;
                        sensors.get(i).getPrimaryBuffer().c();
                        sensors.get(i).getAnwData().clear();
                        sensors.get(i).getTertiaryBuffer().c();
                        sensors.get(i).getNwData().clear();
                        sensors.get(i).getSecondaryBuffer().c();
                        sensors.get(i).getEdData().clear();
                        sensors.get(i).getQuaternaryBuffer().c();
                    }
                    // The loss statistics start from zero for the next session.
                    lostCount = 0;
                    historyMaxLostTime = 0;
                    maxLostMac = "-";
                    currMaxLostTime = 0;
                    activity.setAdRecovering(false);
                }
                break;
            default:
                break;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        switch (parent.getId()) {
            case R.id.gv_dev:
                // Only grid taps during a recording open the chart, given the recording start so
                // it can line up the samples.
                if (recording) {
                    selectedSensor = (SessionData) parent.getItemAtPosition(position);
                    if (selectedSensor != null) {
                        recHelper.show(activity, messageHandler, recStartTime, selectedSensor);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns "phone" when no tag is set.
     */
    public String getMode() {
        return modeIcon.getTag() == null ? "phone" : modeIcon.getTag().toString();
    }

    /**
     * Returns the stored key. Nothing in this class sets it to another value.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    // the data types HttpRequestTask reports for this page's requests (the last part of each API path)
    public ArrayList<String> getHttpDataTypes() {
        // The list follows the order of the API fields, and each entry is the part after the last
        // slash.
        ArrayList<String> httpDataTypes = new ArrayList<>();
        for (String api : new String[]{realtimeDataApi, recordDataApi, addSensorApi, delSensorApi, initWaveformApi, waveformDataApi}) {
            // "api/delSensor" gives "delSensor". "getRecordData" has no slash, so lastIndexOf
            // returns −1 and substring(0) keeps the whole name.
            httpDataTypes.add(api.substring(api.lastIndexOf("/") + 1));
        }
        return httpDataTypes;
    }

    public long getRecStartTime() {
        return recStartTime;
    }

    /**
     * Sends only the queued additions and deletions, up to 200 each, unlike syncSensorsTask, which
     * registers every sensor. It then starts or stops the realtime poll depending on whether
     * sensors exist.
     */
    public void uploadPendingSensors() {
        //add sensors
        if (pendingAddMacs.size() > 0) {
            JSONObject registObj = new JSONObject();
            JSONArray macArray = new JSONArray();
            // Iteration follows HashMap order, so which MACs make the first 200 is not set by the
            // order they were added.
            for (String key : pendingAddMacs.keySet()) {
                if (macArray.length() < 200) {
                    macArray.put(key.replace(":", ""));
                }
                else {
                    break;
                }
            }
            try {
                registObj.put("SensorList", macArray);
                HttpRequestTask httpRequestTask = new HttpRequestTask(messageHandler, registObj, baseUrl + addSensorApi);
                httpRequestTask.execute();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //del sensors
        if (pendingDelMacs.size() > 0) {
            // Deletions go out in a separate request, handled by the delete branch of message 61.
            JSONObject registObj = new JSONObject();
            JSONArray macArray = new JSONArray();
            for (String key : pendingDelMacs.keySet()) {
                if (macArray.length() < 200) {
                    macArray.put(key.replace(":", ""));
                }
                else {
                    break;
                }
            }
            try {
                registObj.put("SensorList", macArray);
                HttpRequestTask httpRequestTask = new HttpRequestTask(messageHandler, registObj, baseUrl + delSensorApi);
                httpRequestTask.execute();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (sensors.size() > 0) {
            // The poll reschedules itself, so a chain already posted is removed before starting one.
            messageHandler.removeCallbacks(realtimePollTask);
            messageHandler.post(realtimePollTask);
        }
        else {
            messageHandler.removeCallbacks(realtimePollTask);
        }
    }
}
