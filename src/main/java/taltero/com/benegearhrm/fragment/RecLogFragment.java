/*
 * Shows nearby and connected sensors in a grid and lets the user start loading their record logs.
 * The device map merges the activity's connected devices with the sensors listed by the activity's
 * advertising fragment, and the grid adapter reads from that map. Messages that carry a Bundle
 * with a device address reach the inner handler. It shows a per-address ConfirmDialog kept in the
 * activity's dialog map, marks a device as loading and asks the activity to connect, or drops a
 * stored dialog. Every refresh is sent to that handler as message 6, so adapter updates run on the
 * handler's thread whichever thread calls refresh, setDeviceStatus or setDeviceChecked.
 */
package taltero.com.benegearhrm.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.adapter.RecLogGridAdapter;
import taltero.com.benegearhrm.data.SensorData;
import taltero.com.benegearhrm.dialog.ConfirmDialog;

import com.taltero.TalteRoHRM.R;

import java.util.HashMap;

public class RecLogFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Shared instance, filled lazily by getInstance; nothing here clears it, so the same fragment
     * object and its device map are reused after the view is recreated.
     */
    public static RecLogFragment instance;
    private Context  context;
    private GridView gridView;
    private MainActivity     activity;
    private RecLogGridAdapter   adapter;
    /**
     * Built with the no-argument constructor, so it dispatches on the looper of the thread that
     * constructs the fragment. Every case except 6 casts msg.obj to a Bundle, and a missing
     * KEY_ADDRESS makes that case do nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Asks for confirmation only when the address is connected and idle. The dialog
                // for an address is created once and then reused from the activity's dialog map,
                // and it receives this handler, request code 1 and the address.
                case 10: {
                    Bundle bundle = (Bundle) msg.obj;
                    if (bundle.containsKey(Constants.KEY_ADDRESS)) {
                        String selDev = bundle.getString(Constants.KEY_ADDRESS);
                        if (activity.getConnectedDevices().containsKey(selDev) && activity.getConnectedDevices().get(selDev).getState() == Constants.stateIdle) {
                            if (activity.getDialogMap().containsKey(selDev)) {
                                activity.getDialogMap().get(selDev).show(activity, handler, getResources().getString(R.string.confirmation_message), activity.getResources().getString(R.string.prompt_message_want_to_load) + activity.getConnectedDevices().get(selDev).getDeviceName() + activity.getResources().getString(R.string.prompt_message_record_log), 1, selDev);
                            } else {
                                activity.getDialogMap().put(selDev, new ConfirmDialog());
                                activity.getDialogMap().get(selDev).show(activity, handler, getResources().getString(R.string.confirmation_message), activity.getResources()
                                        .getString(R.string.prompt_message_want_to_load) + activity.getConnectedDevices().get(selDev).getDeviceName() + activity.getResources()
                                        .getString(R.string.prompt_message_record_log), 1, selDev);
                            }
                        }
                    }
                    break;
                }
                // Resets the local entry to frame 0 and the loading state before connecting, so
                // the grid shows loading at once. The connect request is sent even when the
                // address is not in the local map.
                case 11: {
                    Bundle dev = (Bundle) msg.obj;
                    if (dev.containsKey(Constants.KEY_ADDRESS)) {
                        if (devices.size() > 0) {
                            if (devices.containsKey(dev.getString(Constants.KEY_ADDRESS))) {
                                devices.get(dev.getString(Constants.KEY_ADDRESS)).advanceFrame(0);
                                devices.get(dev.getString(Constants.KEY_ADDRESS)).setState(Constants.STATE_LOADING);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        activity.connectDevice(dev.getString(Constants.KEY_ADDRESS));
                    }
                    break;
                }
                case 6: {
                    adapter.notifyDataSetChanged();
                    break;
                }
                // Forgets the stored dialog for that address, so the next confirmation for it
                // builds a fresh ConfirmDialog.
                case 14:
                    Bundle bundle = (Bundle) msg.obj;
                    if (bundle.containsKey(Constants.KEY_ADDRESS)) {

                        if (activity.getDialogMap().size() > 0) {
                            if (activity.getDialogMap().containsKey(bundle.getString(Constants.KEY_ADDRESS))) {
                                activity.getDialogMap().remove(bundle.getString(Constants.KEY_ADDRESS));
                            }

                        }
                    }
                    break;
            }
        }
    };
    /**
     * Keyed by device address. reloadDevices replaces this object, so any adapter still holding
     * the old map has to be replaced too, which reloadDevices does.
     */
    private HashMap<String, SensorData> devices  = new HashMap<String, SensorData>();

    /**
     * Returns the same fragment object on every call after the first.
     */
    public static RecLogFragment getInstance() {
        if (instance == null) {
            instance = new RecLogFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity reference is set only when the fragment is already attached at creation
        // time.
        context = getContext();

        if (getActivity() != null) {
            activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View view = inflater.inflate(R.layout.fragment_reclog, container, false);

        gridView = (GridView) view.findViewById(R.id.gv_dev);

        // The adapter is bound to the map object that is current now; reloadDevices later swaps
        // both the map and the adapter.
        adapter = new RecLogGridAdapter(activity, devices);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the view in place for the new configuration. The old children are removed, a
        // freshly inflated layout with a new grid and a new adapter over the current device map is
        // added, and then the activity refreshes its page.
        final ViewGroup parent = (ViewGroup) getView();

        parent.removeAllViewsInLayout();
        parent.addView(onCreateView(getActivity().getLayoutInflater(), parent, null));
        activity.refreshPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void reloadDevices() {

        // Keeps entries in any state other than idle, so a running load or read is not lost when
        // the map is rebuilt. Example: if A is loading and B is idle, only A is kept here.
        HashMap<String, SensorData> nonConnected = new HashMap<>();
        for (String key : devices.keySet()) {
            if (devices.get(key).getState() != Constants.stateIdle) {
                nonConnected.put(key, devices.get(key));
            }

        }
        // The HashMap copy constructor copies references, so the SensorData objects are shared
        // with the activity and state changes on them show in both maps.
        devices = new HashMap<String, SensorData>(activity.getConnectedDevices());

        // Busy local entries overwrite connected entries with the same address, so the local busy
        // state wins.
        devices.putAll(nonConnected);

        if (activity.getAdFragment().getSensors().size() > 0){

            for(int i = 0; i < activity.getAdFragment().getSensors().size(); i++){
                // Adds advertised sensors that are not yet present, skipping any whose name
                // contains "AFG", as fresh entries built with 0 and two false flags. Example:
                // connected A plus advertised A and B gives A (the connected entry) and B (a new
                // entry).
                if (!devices.containsKey(activity.getAdFragment().getSensors().get(i).getDeviceAddress()) && !activity.getAdFragment().getSensors().get(i).getDeviceName().contains("AFG")) {
                    devices.put(activity.getAdFragment().getSensors().get(i).getDeviceAddress(), new SensorData(activity.getAdFragment().getSensors().get(i).getDeviceName(), activity.getAdFragment().getSensors().get(i).getDeviceAddress(), 0, false, false));
                }
            }
        }
        // A new adapter is needed because devices now points at a different map. setAdapter is
        // posted to the grid so it runs on the UI thread, and message 6 then notifies the adapter
        // of the change.
        adapter = new RecLogGridAdapter(context, devices);
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridView.setAdapter(adapter);
            }
        });
        handler.sendEmptyMessage(6);

    }

    public void onDataReceived(String address, String type, String value) {
        // Refreshes only when the grid has devices and the event type is record-log data; the
        // address and value are not used.
        if (adapter.getDevices().size() > 0) {
            if (type.equals("taltero.bluetooth.le.DATA_TYPE_REC_LOG_DATA")) {

                refresh();

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.gv_dev:
                // Only idle devices react to taps; a device in any other state ignores them.
                SensorData dev = (SensorData) adapterView.getItemAtPosition(position);
                if (dev != null && dev.getState() == Constants.stateIdle) {
                    // The label is used as the key into both the connected-device map and the
                    // dialog map.
                    String selDev = dev.getDeviceLabel();
                    if (activity.getConnectedDevices().containsKey(selDev)) {
                        // A connected device with an active session gets the confirmation dialog,
                        // and only while its connected entry is still idle.
                        if (activity.getConnectedDevices().get(selDev).isSessionActive()) {
                            if (activity.getConnectedDevices().get(selDev).getState() == Constants.stateIdle) {
                                if (activity.getDialogMap().containsKey(selDev)) {
                                    activity.getDialogMap().get(selDev).show(activity, handler, getResources().getString(R.string.confirmation_message), activity.getResources().getString(R.string.prompt_message_want_to_load)
                                            + activity.getConnectedDevices().get(selDev).getDeviceName() + activity.getResources().getString(R.string.prompt_message_record_log), 1, selDev);
                                } else {
                                    activity.getDialogMap().put(selDev, new ConfirmDialog());
                                    activity.getDialogMap().get(selDev).show(activity, handler, getResources().getString(R.string.confirmation_message), activity.getResources().getString(R.string.prompt_message_want_to_load)
                                            + activity.getConnectedDevices().get(selDev).getDeviceName() + activity.getResources().getString(R.string.prompt_message_record_log), 1, selDev);
                                }
                            }
                        } else {
                            // With no active session, the connected device is marked reading with
                            // the status "Check" and the grid is redrawn. Then the BLE service
                            // starts the record log and the activity is asked for it.
                            activity.getConnectedDevices().get(selDev).setState(Constants.STATE_READING);
                            activity.getConnectedDevices().get(selDev).setStatusText("Check");
                            refresh();
                            activity.getBleService().startRecLog(selDev);
                            activity.requestRecLog(selDev);
                        }


                    } else {

                        // A device that is not connected but has an active session still gets the
                        // confirmation, using the local entry's name.
                        if (dev.isSessionActive()) {
                            if (activity.getDialogMap().containsKey(selDev)) {
                                activity.getDialogMap().get(selDev).show(activity, handler, getResources().getString(R.string.confirmation_message), activity.getResources().getString(R.string.prompt_message_want_to_load)
                                        + dev.getDeviceName() + activity.getResources().getString(R.string.prompt_message_record_log), 1, selDev);
                            } else {
                                activity.getDialogMap().put(selDev, new ConfirmDialog());
                                activity.getDialogMap().get(selDev).show(activity, handler, getResources().getString(R.string.confirmation_message), activity.getResources().getString(R.string.prompt_message_want_to_load)
                                        + dev.getDeviceName() + activity.getResources().getString(R.string.prompt_message_record_log), 1, selDev);
                            }

                        } else {
                            // Otherwise the address goes to the activity's handler as message 53,
                            // in a Bundle under KEY_ADDRESS.
                            Message msg = new Message();
                            msg.what = 53;
                            Bundle bundle = new Bundle();
                            bundle.putString(Constants.KEY_ADDRESS, dev.getDeviceLabel());
                            msg.obj = bundle;
                            activity.getHandler().sendMessage(msg);
                        }
                    }
                }
                break;
        }

    }

    public void setDeviceChecked(String key, boolean bool) {
        // The session flag changes only for known idle devices, but the grid is refreshed in every
        // case.
        if (devices.containsKey(key) && devices.get(key).getState() == Constants.stateIdle) {
            devices.get(key).setSessionActive(bool);
        }
        refresh();
    }

    public void setDeviceStatus(String key, String statusText) {
        // The key must already be present in the device map.
        devices.get(key).setStatusText(statusText);
        refresh();
    }

    public void refresh() {
        // Goes through the handler instead of calling the adapter directly, so callers on other
        // threads can trigger a redraw.
        this.handler.sendEmptyMessage(6);


    }

    /**
     * Returns the live map, not a copy; changes made by callers show in the grid after the next
     * refresh.
     */
    public HashMap<String, SensorData> getDevices() {
        return devices;
    }

}
