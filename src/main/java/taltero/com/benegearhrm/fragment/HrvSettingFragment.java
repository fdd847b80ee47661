/*
 * Lets the user view and write three parameters of one connected sensor over Bluetooth LE. A
 * spinner lists connected devices, a handler redraws their stored values, and a repeating runnable
 * keeps reading the parameter characteristic. refreshDevices and onItemSelected pick
 * selectedDevice by matching its label inside the spinner text, then call setPolling, which starts
 * or stops pollRunnable on the same handler. UI updates go through numbered handler messages, and
 * messages 33 and 62 bring new button text in a Bundle. onClick finds the parameter service and
 * characteristic on the device's GATT before handing command strings to MainActivity.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

import taltero.benegearlib.GattUuids;
import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.adapter.StringSpinnerAdapter;
import taltero.com.benegearhrm.data.SensorData;
import taltero.com.benegearhrm.dialog.MessageDialog;
import taltero.com.benegearhrm.dialog.ThreeDigitPickerDialog;
import taltero.com.benegearhrm.dialog.TwoDigitPickerHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HrvSettingFragment extends android.support.v4.app.Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Single shared instance, created lazily by getInstance and not reset anywhere in this class,
     * so the fragment and its fields (selectedIndex, polling) outlive any one inflated view.
     */
    public static HrvSettingFragment instance;

    public static HrvSettingFragment getInstance() {
        if (instance == null) {
            instance = new HrvSettingFragment();
        }
        return instance;
    }


    private MainActivity activity;
    private Spinner devSpinner;
    /**
     * Spinner rows, each "name\n(label)"; later lookups search for the label in this text with
     * contains().
     */
    private ArrayList<String> devNames = new ArrayList<>();
    /**
     * Spinner position kept across refreshDevices and view rebuilds; it is set only when
     * onItemSelected finds a matching device, and it resets to 0 when it falls past the end of
     * devNames.
     */
    private int selectedIndex = 0;

    /**
     * Device whose values are displayed and written; null when no device is connected. Message 36
     * reads its name, so it must be set before that message is sent.
     */
    private SensorData selectedDevice;
    private TextView gText;
    private TextView tText;
    private TextView hrvTText;
    private EditText gEdit;
    private Button tButton;
    private Button hrvTButton;
    private Button writeButton;
    private ProgressBar statusProgress;

    private TwoDigitPickerHandler edHelper;

    /**
     * True while pollRunnable is scheduled; setPolling checks it so that only one polling loop
     * runs at a time.
     */
    private boolean polling = false;
    /**
     * Bound to the thread that built the fragment, so every view change below happens there.
     * msg.obj is cast to Bundle even for empty messages, where it is null, hence the null checks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = (Bundle) msg.obj;
            switch (msg.what) {
                case 15:
                    // refresh the values shown for the selected device
                    if (selectedDevice != null) {

                        if (selectedDevice.getTimeUnit() != null) {
                            // timeUnit holds tenths: 125 gives 12.5f and is shown as "12.5", while
                            // 120 gives "12.0", whose fractional digit 0 cuts the text to "12".
                            int i = Integer.valueOf(selectedDevice.getTimeUnit());
                            String str = String.valueOf(i / 10.0f);
                            if (str.contains(".")) {
                                int d = Integer.valueOf(str.substring(str.indexOf(".") + 1));
                                if (d == 0) {
                                    gText.setText(str.substring(0, str.indexOf(".")));
                                } else {
                                    gText.setText(str);
                                }
                            }
                        }
                        if (selectedDevice.getDateUnit() != null) {
                            int i = Integer.valueOf(selectedDevice.getDateUnit());
                            tText.setText(String.valueOf(i));
                        }

                        if (selectedDevice.getLabelText() != null) {
                            int i = Integer.valueOf(selectedDevice.getLabelText());
                            hrvTText.setText(String.valueOf(i));
                        }

                        // The bar shows only while both flags are set. onClick sets both after a
                        // write, so the bar stays visible until either flag is cleared.
                        if (selectedDevice.isDebugMode() && selectedDevice.isWearing()) {
                            statusProgress.setVisibility(View.VISIBLE);
                        } else {
                            statusProgress.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 30:
                    // no device connected
                    MessageDialog.getInstance().show(activity, getString(R.string.prompt_message_are_not_any_devices_connect), R.mipmap.fork, activity.getOrientation());
                    break;
                case 32:
                    if (bundle != null && bundle.containsKey("G")) {
                    }
                    break;
                case 33:
                    // Messages 33 and 62 carry new button text in msg.obj. The write path later
                    // parses these texts with Integer.valueOf, so they must stay whole numbers.
                    if (bundle != null && bundle.containsKey("T")) {
                        tButton.setText(bundle.getString("T"));
                    }
                    break;
                case 36:
                    // the selected device does not support the ED parameter setting
                    String msgStr = "\"" + selectedDevice.getDeviceName() + getString(R.string.prompt_message_not_support_ed_para_setting);
                    MessageDialog.getInstance().show(activity, msgStr, R.mipmap.fork, activity.getOrientation());
                    break;
                case 62:
                    if (bundle != null && bundle.containsKey("HRV_TIME")) {
                        hrvTButton.setText(bundle.getString("HRV_TIME"));
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private ThreeDigitPickerDialog tSetter;
    private ThreeDigitPickerDialog hrvTSetter;
    private StringSpinnerAdapter devAdapter;


    /**
     * activity stays null when getActivity() returns null. onDataReceived and pollRunnable check for that
     * case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Also called again by onConfigurationChanged with a hand-built Bundle, so
        // savedInstanceState here can hold the G text and the T button text from the previous
        // layout.
        View view = inflater.inflate(R.layout.fragment_paraset_ed, container, false);
        devSpinner = (Spinner) view.findViewById(R.id.sp_dev);
        gText = (TextView) view.findViewById(R.id.tv_g);
        tText = (TextView) view.findViewById(R.id.tv_t);
        hrvTText = (TextView) view.findViewById(R.id.tv_hrv_t);
        gEdit = (EditText) view.findViewById(R.id.et_g);
        tButton = (Button) view.findViewById(R.id.btn_t);
        hrvTButton = (Button) view.findViewById(R.id.btn_hrv_t);
        writeButton = (Button) view.findViewById(R.id.btn_write);
        statusProgress = (android.widget.ProgressBar) view.findViewById(R.id.pb_status);
        statusProgress.setVisibility(View.GONE);

        // The adapter gets the devNames list, which refreshDevices later clears and refills before
        // calling notifyDataSetChanged.
        devAdapter = new StringSpinnerAdapter(activity, devNames);
        devSpinner.setAdapter(devAdapter);
        devSpinner.setOnItemSelectedListener(this);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("G")) {
                gEdit.setText(savedInstanceState.getString("G"));
            }
            if (savedInstanceState.containsKey("T")) {
                tButton.setText(savedInstanceState.getString("T"));
            }
        }
        // Fills the spinner and, through its posted runnable, picks selectedDevice and starts or
        // stops polling. It needs activity to be set, since it calls
        // activity.getConnectedDevices().
        refreshDevices();

        tButton.setOnClickListener(this);
        hrvTButton.setOnClickListener(this);
        writeButton.setOnClickListener(this);
        // The helpers and pickers are made anew for each inflated view, including after a
        // configuration change.
        edHelper = new TwoDigitPickerHandler();
        tSetter = new ThreeDigitPickerDialog();
        hrvTSetter = new ThreeDigitPickerDialog();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout in place for the new configuration: the current view's children are
        // removed, entered values are packed into a Bundle, and onCreateView inflates a fresh
        // layout into the same parent.
        ViewGroup parent = (ViewGroup) getView();
        parent.removeAllViewsInLayout();
        Bundle savedStates = new Bundle();
        if (devSpinner.getSelectedItem() != null) {
            String selectedItem = devSpinner.getSelectedItem().toString();
            savedStates.putString(Constants.bleConnInfoKey, selectedItem);
        }
        // Only non-empty texts are saved, so an empty field keeps the layout's default text after
        // the rebuild.
        if (tButton.getText() != null && !tButton.getText().toString().equals("")) {
            savedStates.putString("T", tButton.getText().toString());
        }
        if (gEdit.getText() != null && !gEdit.getText().toString().equals("")) {
            savedStates.putString("G", gEdit.getText().toString());
        }

        // onCreateView calls refreshDevices, which restores the spinner position from
        // selectedIndex.
        parent.addView(onCreateView(getActivity().getLayoutInflater(), parent, savedStates));
        activity.refreshPage();
    }

    /**
     * Every button first needs at least one connected device, and write needs a selected one
     * (none is when only devices left out of the spinner are connected). Otherwise message 30 is
     * shown.
     */
    @Override
    public void onClick(View v) {
        // The count is checked before any branch, so even the picker buttons show message 30 when
        // nothing is connected.
        if (activity.getConnectedDevices().size() > 0) {
            BluetoothGattService gattService;
            switch (v.getId()) {
                case R.id.btn_write:
                    if (selectedDevice == null) {
                        handler.sendEmptyMessage(30);
                        break;
                    }
                    // The GATT is looked up by device label here, while the polling loop passes
                    // the connected-device map key instead.
                    BluetoothGatt btGatt = activity.getBleService().getBluetoothGatt(selectedDevice.getDeviceLabel());
                    if (btGatt != null) {
                        List<BluetoothGattService> gattServices = btGatt.getServices();
                        if (gattServices.size() > 0) {
                            // Message 36 is sent only once the last service has been checked
                            // without a match. An empty service list or a null GATT ends the click
                            // with no message.
                            for (int i = 0; i < gattServices.size(); i++) {
                                if (gattServices.get(i).getUuid()
                                        .equals(UUID.fromString(GattUuids.PARAM_SERVICE_UUID))) {
                                    gattService = gattServices.get(i);
                                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                                    if (gattCharacteristics.size() > 0) {
                                        // Same rule for characteristics: message 36 only after the
                                        // last one fails to match, and nothing at all for an empty
                                        // list.
                                        for (int j = 0; j < gattCharacteristics.size(); j++) {
                                            if (gattCharacteristics.get(j).getUuid()
                                                    .equals(UUID.fromString(GattUuids.PARAM_CHARACTERISTIC_UUID))) {
                                                statusProgress.setVisibility(View.VISIBLE);
                                                // G is typed as a decimal and sent in tenths, padded
                                                // to three digits. For example, "12.5" becomes 125
                                                // and "*ED_G=125#", "7" becomes "070", and text that
                                                // isn't a number becomes "000". The int cast drops
                                                // any finer fraction.
                                                String g = "*ED_G=" + (org.apache.commons.lang3.math.NumberUtils.isCreatable(gEdit.getText().toString()) ? String.format("%03d", (int) (Float.valueOf(gEdit.getText().toString()) * 10)) : "000") + "#";
                                                // T comes from the picker button text, so "5"
                                                // becomes "*ED_T=005#". G and T go to applyParam
                                                // together as one concatenated string.
                                                String t = "*ED_T=" + String.format("%03d", Integer.valueOf(tButton.getText().toString())) + "#";
                                                // Setting this flag together with wearing below
                                                // makes message 15 and refreshDevices show
                                                // statusProgress for this device.
                                                selectedDevice.setDebugMode(true);
                                                activity.applyParam(selectedDevice.getDeviceLabel(), g + t);

                                                // The HRV time is sent on its own through
                                                // clearParam, in the same "*KEY=NNN#" form.
                                                String hrvT = "*HRV_T=" + String.format("%03d", Integer.valueOf(hrvTButton.getText().toString())) + "#";
                                                selectedDevice.setWearing(true);
                                                activity.clearParam(selectedDevice.getDeviceLabel(), hrvT);
                                                // Leaves the characteristic loop once the write is
                                                // issued; the break after it then leaves the service
                                                // loop.
                                                break;
                                            } else {
                                                if (j == gattCharacteristics.size() - 1) {
                                                    handler.sendEmptyMessage(36);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                } else {
                                    if (i == gattServices.size() - 1) {
                                        handler.sendEmptyMessage(36);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case R.id.btn_t:
                    tSetter.show(activity, handler, 2, tButton.getText().toString());
                    break;
                case R.id.btn_hrv_t:
                    hrvTSetter.show(activity, handler, 9, hrvTButton.getText().toString());
                    break;
            }
        } else {
            handler.sendEmptyMessage(30);
        }
    }

    /**
     * Rebuilds the spinner rows from activity.getConnectedDevices(), leaving out devices whose
     * name contains "AFG". It then re-selects selectedIndex and resolves selectedDevice on the
     * spinner's thread.
     */
    public void refreshDevices() {
        devNames.clear();
        if (activity.getConnectedDevices().size() > 0) {
            for (String addr : activity.getConnectedDevices().keySet()) {
                if (!activity.getConnectedDevices().get(addr).getDeviceName().contains("AFG")) {
                    devNames.add(activity.getConnectedDevices().get(addr).getDeviceName() + "\n(" +
                            activity.getConnectedDevices().get(addr).getDeviceLabel() + ")");
                }
            }
        }

        // Posted so that the adapter update and selection run after the current UI work. The
        // runnable reads the connected-device map again, which may have changed in between.
        devSpinner.post(new Runnable() {
            @Override
            public void run() {
                devAdapter.notifyDataSetChanged();
                // Example: with selectedIndex 2 and only two rows left, the index resets to 0.
                if (selectedIndex >= devNames.size()) {
                    selectedIndex = 0;
                }
                if (devNames.size() > 0) {
                    devSpinner.setSelection(selectedIndex);
                }
                // Polling follows the connected-device map, not devNames. If every connected
                // device is left out for its name, polling still starts and selectedDevice keeps
                // its previous value.
                if (activity.getConnectedDevices().size() > 0) {
                    if (devSpinner.getSelectedItem() != null && devSpinner.getSelectedItem().toString() != null && !devSpinner.getSelectedItem().toString().equals("")) {
                        for (String addr : activity.getConnectedDevices().keySet()) {
                            if (devSpinner.getSelectedItem().toString().contains(activity.getConnectedDevices().get(addr).getDeviceLabel())) {
                                selectedDevice = activity.getConnectedDevices().get(addr);
                                if (selectedDevice.isDebugMode() && selectedDevice.isWearing()) {
                                    statusProgress.setVisibility(View.VISIBLE);
                                } else {
                                    statusProgress.setVisibility(View.GONE);
                                }
                                break;
                            }
                        }

                    }
                    setPolling(true);
                } else {
                    selectedDevice = null;
                    setPolling(false);
                }
            }
        });
    }

    /**
     * Lets other code ask for a redraw; message 15 does the work on the handler's thread.
     */
    public void updateDisplay() {
        handler.sendEmptyMessage(15);
    }

    /**
     * Redraws only for ED data from the device shown in the spinner. The loop stops at the first
     * connected device whose label matches and is selected, whatever the action.
     */
    public void onDataReceived(String label, String action, String data) {
        if (activity != null && activity.getConnectedDevices().size() > 0) {
            for (String addr : activity.getConnectedDevices().keySet()) {
                if (activity.getConnectedDevices().get(addr).getDeviceLabel().equals(label)) {
                    if (devSpinner.getSelectedItem() != null && devSpinner.getSelectedItem().toString().contains(activity.getConnectedDevices().get(addr).getDeviceLabel())) {
                        if (action.equals("taltero.bluetooth.le.DATA_TYPE_ED_DATA")) {

                            handler.sendEmptyMessage(15);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only a change from off to on posts pollRunnable, and only a change from on to off removes
     * it, so repeated calls never stack loops. Every call that turns polling on also redraws
     * through message 15.
     */
    public void setPolling(boolean polling) {
        if (polling) {
            if (!this.polling) {
                this.polling = polling;
                handler.post(pollRunnable);
            }
            handler.sendEmptyMessage(15);
        } else {
            if (this.polling) {
                this.polling = polling;
                handler.removeCallbacks(pollRunnable);
            }
            handler.sendEmptyMessage(5);
        }
    }

    // every 5 seconds, reads the parameter characteristic of the selected device
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity != null && activity.getConnectedDevices().size() > 0) {
                for (String addr : activity.getConnectedDevices().keySet()) {
                    if (devSpinner.getSelectedItem() != null && devSpinner.getSelectedItem().toString().contains(addr)) {
                        BluetoothGatt btGatt = activity.getBleService().getBluetoothGatt(addr);
                        if (btGatt != null) {
                            List<BluetoothGattService> gattServices = btGatt.getServices();
                            if (gattServices.size() > 0) {
                                for (int i = 0; i < gattServices.size(); i++) {
                                    if (gattServices.get(i).getUuid()
                                            .equals(UUID.fromString(GattUuids.PARAM_SERVICE_UUID))) {
                                        BluetoothGattService gattService = gattServices.get(i);
                                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                                        if (gattCharacteristics.size() > 0) {
                                            for (int j = 0; j < gattCharacteristics.size(); j++) {
                                                if (gattCharacteristics.get(j).getUuid()
                                                        .equals(UUID.fromString(GattUuids.PARAM_CHARACTERISTIC_UUID))) {
                                                    activity.getBleService().readCharacteristic(addr, gattCharacteristics.get(j));
                                                    break;
                                                }

                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        handler.sendEmptyMessage(15);
                        break;
                    }
                }
            }
            // Rescheduled on every run, whether or not a device was found, so only
            // setPolling(false) ends the loop.
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.sp_dev:
                if (activity.getConnectedDevices().size() > 0) {
                    for (String addr : activity.getConnectedDevices().keySet()) {
                        if (devAdapter.getItem(position).toString().contains(activity.getConnectedDevices().get(addr).getDeviceLabel())) {
                            selectedDevice = activity.getConnectedDevices().get(addr);
                            selectedIndex = position;
                            break;
                        }
                    }

                    // When the loop is already running, this call only refreshes the display.
                    setPolling(true);
                } else {
                    selectedDevice = null;
                    setPolling(false);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
