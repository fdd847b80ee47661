/*
 * Shows the PPG parameter values of one connected device picked from a spinner, keeps asking that
 * device for fresh values over BLE, and opens a setting dialog whose chosen commands are sent back
 * to the device. refreshDevices and onItemSelected turn the activity's connected-device map into
 * spinner entries and resolve selectedDevice. setPolling starts or stops pollRunnable, which every
 * few seconds requests reads of the PPG characteristics. onDeviceData and updateValues only post
 * message 15, which copies values already held in selectedDevice into the text views. All widget
 * updates go through the handler's message codes, and the dialog reports back through message 45.
 */
package taltero.com.benegearhrm.fragment;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import taltero.benegearlib.GattUuids;
import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.adapter.StringSpinnerAdapter;
import taltero.com.benegearhrm.data.SensorData;
import taltero.com.benegearhrm.dialog.MessageDialog;
import taltero.com.benegearhrm.dialog.PpgSettingDialog;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PpgSettingFragment extends android.support.v4.app.Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Shared single instance. getInstance creates it on first use, and later calls return the same
     * object.
     */
    public static PpgSettingFragment instance;

    private MainActivity activity;

    private Spinner devSpinner;
    private TextView iText, nText, t1Text, t2Text, t3Text, t4Text, pd1Text, pd2Text, pd3Text, pd4Text,
            pd1PercentText, pd2PercentText, pd3PercentText, pd4PercentText;

    private StringSpinnerAdapter deviceAdapter;

    /**
     * This same list is handed to deviceAdapter, so refreshDevices changes what the spinner shows
     * once notifyDataSetChanged runs. Each entry is "name\n(label)", and lookups find a device by
     * checking whether its label appears in that text.
     */
    private ArrayList<String> deviceNames = new ArrayList<>();
    /**
     * Entry of the activity's device map for the current spinner choice, or null when no device is
     * connected. Message codes 15, 36 and 45 and onClick read it.
     */
    private SensorData selectedDevice;
    /**
     * Kept across refreshDevices calls so the spinner returns to the same row, and reset to 0 when
     * the list has shrunk below it.
     */
    private int selectedPosition = 0;

    private Button settingButton;
    private ProgressBar statusBar;

    private PpgSettingDialog settingHelper;

    /**
     * Guards against posting pollRunnable a second time, which would start a second five-second
     * chain.
     */
    private boolean polling = false;

    public static PpgSettingFragment getInstance() {
        if (instance == null) {
            instance = new PpgSettingFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity stays null when getActivity() returns null. Most methods here dereference it, and only
        // onDeviceData and pollRunnable check for null.
        if (getActivity() != null) {
            activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system, or onConfigurationChanged, adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_paraset_ppg, container, false);

        devSpinner = (Spinner) view.findViewById(R.id.sp_dev);
        iText = (TextView) view.findViewById(R.id.tv_i);
        nText = (TextView) view.findViewById(R.id.tv_n);
        t1Text = (TextView) view.findViewById(R.id.tv_t1);
        t2Text = (TextView) view.findViewById(R.id.tv_t2);
        t3Text = (TextView) view.findViewById(R.id.tv_t3);
        t4Text = (TextView) view.findViewById(R.id.tv_t4);
        pd1Text = (TextView) view.findViewById(R.id.tv_pd1);
        pd1PercentText = (TextView) view.findViewById(R.id.tv_pd1_percent);
        pd2Text = (TextView) view.findViewById(R.id.tv_pd2);
        pd2PercentText = (TextView) view.findViewById(R.id.tv_pd2_percent);
        pd3Text = (TextView) view.findViewById(R.id.tv_pd3);
        pd3PercentText = (TextView) view.findViewById(R.id.tv_pd3_percent);
        pd4Text = (TextView) view.findViewById(R.id.tv_pd4);
        pd4PercentText = (TextView) view.findViewById(R.id.tv_pd4_percent);
        settingButton = (Button) view.findViewById(R.id.btn_setting);
        statusBar = (ProgressBar) view.findViewById(R.id.pb_status);

        // The bar stays hidden until a verified device is shown or the dialog applies settings.
        statusBar.setVisibility(View.GONE);

        // The adapter is given deviceNames itself rather than a snapshot, which is why
        // refreshDevices can clear and refill the list in place.
        deviceAdapter = new StringSpinnerAdapter(activity, deviceNames);
        devSpinner.setAdapter(deviceAdapter);
        devSpinner.setOnItemSelectedListener(this);

        // Must come after devSpinner and deviceAdapter are assigned, because the posted runnable
        // uses both.
        refreshDevices();

        settingButton.setOnClickListener(this);

        // A new dialog helper is made each time the view is built, including after a configuration
        // change.
        settingHelper = new PpgSettingDialog();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This rebuilds the content inside getView() by calling onCreateView(...) again. That creates fresh
        // widgets, a new adapter and a new PpgSettingDialog, re-runs refreshDevices, and replaces
        // every view field.
        ViewGroup parent = (ViewGroup) getView();
        parent.removeAllViewsInLayout();
        // The fresh view is inflated with attachToRoot false and then added to the old root by
        // hand, so the root view object itself is kept.
        parent.addView(onCreateView(getActivity().getLayoutInflater(), parent, null));

        activity.refreshPage();
    }

    /**
     * Builds the spinner list from the connected devices, leaving out any whose name contains
     * "AFG". For example, a device named "HRM" with label "L1" becomes "HRM\n(L1)". Selection, the
     * status bar and polling are then settled on the UI thread.
     */
    public void refreshDevices() {
        deviceNames.clear();
        if (activity.getConnectedDevices().size() > 0) {
            for (String key : activity.getConnectedDevices().keySet()) {
                if (!activity.getConnectedDevices().get(key).getDeviceName().contains("AFG")) {
                    deviceNames.add(activity.getConnectedDevices().get(key).getDeviceName() + "\n(" + activity.getConnectedDevices().get(key).getDeviceLabel() + ")");
                }
            }
        }

        // Posting to the spinner runs this after the list change. The adapter is notified first,
        // so its count is current before setSelection.
        devSpinner.post(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();

                // Example: the saved position is 2, but only one device is now listed, so position
                // 0 is chosen instead.
                if (selectedPosition >= deviceNames.size()) {
                    selectedPosition = 0;
                }

                if (deviceNames.size() > 0) {
                    devSpinner.setSelection(selectedPosition);
                }

                if (activity.getConnectedDevices().size() > 0) {
                    if (devSpinner.getSelectedItem() != null) {
                        if (devSpinner.getSelectedItem().toString() != null) {
                            if (!devSpinner.getSelectedItem().toString().equals("")) {
                                for (String key : activity.getConnectedDevices().keySet()) {
                                    // The first device whose label appears in the selected text
                                    // becomes selectedDevice. If none matches, the previous
                                    // selectedDevice is kept.
                                    if (devSpinner.getSelectedItem().toString().contains(activity.getConnectedDevices().get(key).getDeviceLabel())) {
                                        selectedDevice = activity.getConnectedDevices().get(key);
                                        if (selectedDevice.isVerified()) {
                                            statusBar.setVisibility(View.VISIBLE);
                                        } else {
                                            statusBar.setVisibility(View.GONE);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Polling starts whenever the map is non-empty, even if every device was
                    // filtered out. pollRunnable then finds no selected item and only reschedules
                    // itself.
                    setPolling(true);
                } else {
                    selectedDevice = null;
                    setPolling(false);
                }
            }
        });
    }

    /**
     * Redraws the fields from whatever selectedDevice holds now.
     */
    public void updateValues() {
        handler.sendEmptyMessage(15);
    }

    /**
     * address is compared with each device's label. Only a match with the spinner's current device
     * and one of the three PPG data types triggers a redraw. The data string is not read here,
     * because message 15 takes its values from selectedDevice. The method returns at the first
     * device that matches both checks, whatever the type.
     */
    public void onDeviceData(String address, String type, String data) {
        if (activity != null) {
            if (activity.getConnectedDevices().size() > 0) {
                for (String key : activity.getConnectedDevices().keySet()) {
                    if (activity.getConnectedDevices().get(key).getDeviceLabel().equals(address)) {
                        if (devSpinner.getSelectedItem() != null) {
                            if (devSpinner.getSelectedItem().toString().contains(activity.getConnectedDevices().get(key).getDeviceLabel())) {
                                if (type.equals("taltero.bluetooth.le.DATA_TYPE_PPG_I_N_DATA")
                                        || type.equals("taltero.bluetooth.le.DATA_TYPE_PPG_T_DATA")
                                        || type.equals("taltero.bluetooth.le.DATA_TYPE_PPG_PD_MEASUREMENT")) {
                                    handler.sendEmptyMessage(15);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turning on posts pollRunnable once, and its first run is immediate, then redraws. Turning
     * off removes the pending run and zeroes the fields. Example: two calls with true start one
     * chain and post two redraws.
     */
    public void setPolling(boolean poll) {
        if (poll) {
            if (!polling) {
                polling = true;
                handler.post(pollRunnable);
            }
            handler.sendEmptyMessage(15);
        } else {
            if (polling) {
                polling = false;
                handler.removeCallbacks(pollRunnable);
            }
            handler.sendEmptyMessage(5);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the device spinner is handled, and other adapter views fall through.
        switch (parent.getId()) {
            case R.id.sp_dev:
                if (activity.getConnectedDevices().size() > 0) {
                    for (String key : activity.getConnectedDevices().keySet()) {
                        // The row's text is matched against labels, and the first match sets both
                        // selectedDevice and selectedPosition. With no match, both keep their old
                        // values, but polling is still turned on.
                        if (deviceAdapter.getItem(position).toString().contains(activity.getConnectedDevices().get(key).getDeviceLabel())) {
                            selectedDevice = activity.getConnectedDevices().get(key);
                            selectedPosition = position;
                            break;
                        }
                    }
                    setPolling(true);
                } else {
                    selectedDevice = null;
                    setPolling(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        // With no device connected, or only devices left out of the spinner so that none is
        // selected, message 30 is sent instead of looking up a gatt.
        if (activity.getConnectedDevices().size() > 0 && selectedDevice != null) {
            // Only the setting button is acted on here.
            switch (v.getId()) {
                case R.id.btn_setting:
                    // The gatt is looked up by the device label. A null gatt ends the click with
                    // no message.
                    BluetoothGatt gatt = activity.getBleService().getBluetoothGatt(selectedDevice.getDeviceLabel());
                    if (gatt != null) {
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        if (gattServices.size() > 0) {
                            for (int i = 0; i < gattServices.size(); i++) {
                                // Services are scanned in order until the PPG service is found. An
                                // empty service or characteristic list shows no message.
                                if (gattServices.get(i).getUuid().equals(UUID.fromString(GattUuids.PPG_SERVICE))) {
                                    List<BluetoothGattCharacteristic> characteristics = gattServices.get(i).getCharacteristics();
                                    if (characteristics.size() > 0) {
                                        for (int j = 0; j < characteristics.size(); j++) {
                                            if (characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.PPG_I_N_CHARACTERISTIC))
                                                    || characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.PPG_T_CHARACTERISTIC))) {
                                                // The dialog opens at the first I/N or T
                                                // characteristic. The handler is passed so the
                                                // dialog can reply with message 45.
                                                settingHelper.show(activity, handler, selectedDevice);
                                                break;
                                            }
                                            // no settable characteristic on this device
                                            if (j == characteristics.size() - 1) {
                                                handler.sendEmptyMessage(36);
                                            }
                                        }
                                    }
                                    // Leaves the service loop once the PPG service has been
                                    // handled, so the no-service check below is only reached while
                                    // no PPG service has been seen.
                                    break;
                                }
                                // device has no PPG service
                                if (i == gattServices.size() - 1) {
                                    handler.sendEmptyMessage(36);
                                }
                            }
                        }
                    }
                    break;
            }
        } else {
            // no device connected
            handler.sendEmptyMessage(30);
        }
    }

    // Reads the PPG characteristics of the selected device every 5 seconds
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity != null) {
                if (activity.getConnectedDevices().size() > 0) {
                    for (String key : activity.getConnectedDevices().keySet()) {
                        if (devSpinner.getSelectedItem() != null) {
                            // Unlike the other lookups, this one matches the spinner label against
                            // the map key, not against getDeviceLabel(). It finds the device only when
                            // the key appears in that label.
                            if (devSpinner.getSelectedItem().toString().contains(key)) {
                                // Here the gatt is looked up by the map key instead of by
                                // getDeviceLabel().
                                BluetoothGatt gatt = activity.getBleService().getBluetoothGatt(key);
                                if (gatt != null) {
                                    List<BluetoothGattService> gattServices = gatt.getServices();
                                    if (gattServices.size() > 0) {
                                        for (int i = 0; i < gattServices.size(); i++) {
                                            if (gattServices.get(i).getUuid().equals(UUID.fromString(GattUuids.PPG_SERVICE))) {
                                                List<BluetoothGattCharacteristic> characteristics = gattServices.get(i).getCharacteristics();
                                                if (characteristics.size() > 0) {
                                                    for (int j = 0; j < characteristics.size(); j++) {
                                                        if (characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.PPG_I_N_CHARACTERISTIC))
                                                                || characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.PPG_T_CHARACTERISTIC))
                                                                || characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.PPG_PD_CHARACTERISTIC))) {
                                                            // One read request is issued for each of the I/N, T
                                                            // and PD characteristics found. Their results are
                                                            // not handled in this runnable.
                                                            activity.getBleService().readCharacteristic(key, characteristics.get(j));
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Stops after the first key found in the spinner text, so at most
                                // one device is read per cycle.
                                break;
                            }
                        }
                    }
                }
            }
            // Reschedules itself every time, even when the activity is null or nothing matched.
            // Only setPolling(false) removes the pending run and ends the chain.
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Message codes: 5 resets every field to "0", 15 copies the selected device's values, 30 and 36
     * tell of no connected device and of a device without PPG settings, and 45 carries the dialog's
     * commands in a Bundle.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is null for the codes sent with sendEmptyMessage. Only case 45 reads the
            // bundle.
            Bundle bundle = (Bundle) msg.obj;
            switch (msg.what) {
                case 5: // clear all values
                    iText.setText("0");
                    nText.setText("0");
                    t1Text.setText("0");
                    t2Text.setText("0");
                    t3Text.setText("0");
                    t4Text.setText("0");
                    pd1Text.setText("0");
                    pd1PercentText.setText("0");
                    pd2Text.setText("0");
                    pd2PercentText.setText("0");
                    pd3Text.setText("0");
                    pd3PercentText.setText("0");
                    pd4Text.setText("0");
                    pd4PercentText.setText("0");
                    break;
                case 15: // show the values of the selected device
                    if (selectedDevice != null) {
                        iText.setText(selectedDevice.getOffsetValue());
                        nText.setText(selectedDevice.getGainValue());
                        t1Text.setText(selectedDevice.getAxisXRaw());
                        t2Text.setText(selectedDevice.getAxisYRaw());
                        t3Text.setText(selectedDevice.getAxisZRaw());
                        t4Text.setText(selectedDevice.getAxisWRaw());
                        pd1Text.setText(selectedDevice.getChannelA());
                        pd2Text.setText(selectedDevice.getChannelB());
                        pd3Text.setText(selectedDevice.getChannelC());
                        pd4Text.setText(selectedDevice.getChannelD());
                        pd1PercentText.setText(selectedDevice.getChannelAPercent());
                        pd2PercentText.setText(selectedDevice.getChannelBPercent());
                        pd3PercentText.setText(selectedDevice.getChannelCPercent());
                        pd4PercentText.setText(selectedDevice.getChannelDPercent());
                        // The status bar follows the device's verified flag every time values are
                        // redrawn.
                        if (selectedDevice.isVerified()) {
                            statusBar.setVisibility(View.VISIBLE);
                        } else {
                            statusBar.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 30:
                    // no device connected
                    MessageDialog.getInstance().show(activity, getString(R.string.prompt_message_are_not_any_devices_connect), R.mipmap.fork, activity.getOrientation());
                    break;
                case 36:
                    // the selected device does not support the PPG parameter setting
                    String msgStr = "\"" + selectedDevice.getDeviceName() + getString(R.string.prompt_message_not_support_ppg_para_setting);
                    MessageDialog.getInstance().show(activity, msgStr, R.mipmap.fork, activity.getOrientation());
                    break;
                case 45: // parameters chosen in the setting dialog
                    // Nothing is sent unless the bundle has both commands. When it does, the
                    // device is marked verified first, so later redraws and refreshDevices keep
                    // the status bar visible.
                    if (bundle.containsKey("I_N_Command")
                            && bundle.containsKey("T_Command")) {
                        selectedDevice.setVerified(true);
                        statusBar.setVisibility(View.VISIBLE);
                        // The two command strings are passed on together, keyed by the device
                        // label.
                        activity.sendParam(selectedDevice.getDeviceLabel(),
                                bundle.getString("I_N_Command"),
                                bundle.getString("T_Command"));
                    }
                    break;
            }
        }

    };
}
