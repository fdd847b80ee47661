/*
 * Shows the device information and firmware upgrade status of one connected sensor, chosen in a
 * spinner, and starts an upgrade when the upgrade icon is tapped. The spinner is filled from the
 * activity's connected-device map, and a selection sets selectedDevice and turns polling on.
 * pollTask then reads the missing device information characteristics through the BLE service and
 * reschedules itself until the device reports its information complete. Incoming values arrive
 * through handleDeviceData, which sends message 15 to the handler so the views are filled from the
 * SensorData fields; message 25 redraws the upgrade status and message 5 clears the fields. The
 * fields selectedDevice, selectedIndex, polling and deviceNames are shared by the handler, the
 * listeners and pollTask.
 */
package taltero.com.benegearhrm.fragment;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import taltero.benegearlib.GattUuids;
import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.adapter.StringSpinnerAdapter;
import taltero.com.benegearhrm.data.SensorData;
import taltero.com.benegearhrm.dialog.MessageDialog;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The fragment handles its own spinner selections and upgrade icon clicks, so both listener
 * interfaces route back into the same selection and polling state.
 */
public class DiagnosisFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Holds the single instance that getInstance() returns on every call after the first, so
     * fields such as selectedIndex and polling keep their values between uses of the fragment.
     */
    public static DiagnosisFragment instance = null;
    private MainActivity activity;
    private Spinner deviceSpinner;
    private ImageView firmwareUpgradeIcon;
    private TextView manufacturerNameView;
    private TextView modelNumberView;
    private TextView serialNumberView;
    private TextView hardwareRevisionView;
    private TextView firmwareRevisionView;
    private TextView statusTextView;
    private ProgressBar progressBar;
    private StringSpinnerAdapter deviceAdapter;
    /**
     * The device whose information the views show. It is resolved by finding a device label inside
     * the selected spinner text, and it is set to null when no device is connected.
     */
    private SensorData selectedDevice;
    /**
     * A no-argument Handler runs on the looper of the thread that built the fragment. Message 15
     * fills the info views, 25 redraws the upgrade status and 5 blanks the info views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // show the information of the selected device
                case 15: {
                    // Case 15 looks the device up again only when none is held. A device that is
                    // already held is kept as it is.
                    if (selectedDevice == null) {
                        if (activity.getConnectedDevices().size() > 0) {
                            // Spinner entries read as name, newline, then label in parentheses, so
                            // contains(label) finds the entry. The first device in map iteration
                            // order whose label occurs in the text is taken.
                            if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString() != null && !deviceSpinner.getSelectedItem().toString().equals("")) {
                                for (String key : activity.getConnectedDevices().keySet()) {
                                    if (deviceSpinner.getSelectedItem().toString().contains(activity.getConnectedDevices().get(key).getDeviceLabel())) {
                                        selectedDevice = activity.getConnectedDevices().get(key);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (selectedDevice != null) {
                        // Each view shows the field paired with its characteristic in pollTask,
                        // the sensor name being the model number. Null values are passed straight to
                        // setText.
                        manufacturerNameView.setText(selectedDevice.getManufacturer());
                        modelNumberView.setText(selectedDevice.getSensorName());
                        serialNumberView.setText(selectedDevice.getDeviceSerialNumber());
                        hardwareRevisionView.setText(selectedDevice.getHardwareRevision());
                        firmwareRevisionView.setText(selectedDevice.getFirmwareRevision());
                    }
                } break;
                // update the firmware upgrade status of the selected device
                case 25: {
                    // The status follows the device shown in the spinner, which is looked up again
                    // on every message instead of being read from selectedDevice.
                    if (activity.getConnectedDevices().size() > 0) {
                        if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString() != null && !deviceSpinner.getSelectedItem().toString().equals("")) {
                            for (String key : activity.getConnectedDevices().keySet()) {
                                if (deviceSpinner.getSelectedItem().toString().contains(activity.getConnectedDevices().get(key).getDeviceLabel())) {
                                    // STATE_CONNECTED is the idle mode that hides the bar and text.
                                    // Every other mode shows them. A mode with no branch below
                                    // keeps whatever text was shown before.
                                    if (activity.getConnectedDevices().get(key).getOutputMode() != Constants.STATE_CONNECTED) {
                                        if (progressBar.getVisibility() == View.GONE) {
                                            progressBar.setVisibility(View.VISIBLE);
                                        }

                                        if (statusTextView.getVisibility() == View.GONE) {
                                            statusTextView.setVisibility(View.VISIBLE);
                                        }

                                        // valueIndex1 is the mode that onClick sets when an
                                        // upgrade is requested, and it is shown here as the check
                                        // step.
                                        if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.valueIndex1) {
                                            statusTextView.setText(getString(R.string.check));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_UPGRADING) {
                                            statusTextView.setText(getString(R.string.prepare));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_DFU_CONNECTING) {
                                            statusTextView.setText(getString(R.string.connect));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_DFU_STARTING) {
                                            statusTextView.setText(getString(R.string.start_dfu));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_DFU_ENABLING) {
                                            statusTextView.setText(getString(R.string.start_bootloader));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_DFU_PROGRESS) {
                                            statusTextView.setText(getString(R.string.upgrade));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_DFU_COMPLETED) {
                                            statusTextView.setText(getString(R.string.success));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_DFU_ERROR) {
                                            statusTextView.setText(getString(R.string.wrong));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_DFU_ABORTED) {
                                            statusTextView.setText(getString(R.string.aborted));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_DFU_DISCONNECTING) {
                                            statusTextView.setText(getString(R.string.disconnect));
                                        } else if (activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_DFU_VALIDATING) {
                                            statusTextView.setText(getString(R.string.validating));
                                        }
                                    } else {
                                        if (progressBar.getVisibility() == View.VISIBLE) {
                                            progressBar.setVisibility(View.GONE);
                                        }

                                        if (statusTextView.getVisibility() == View.VISIBLE) {
                                            statusTextView.setText("");
                                            statusTextView.setVisibility(View.GONE);
                                        }
                                    }
                                    // The loop stops at the first matching device, so only one
                                    // device drives the status views.
                                    break;
                                }
                            }
                        }
                    } else {
                        // When no device is connected, the bar is hidden and the status text is
                        // emptied and hidden.
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }

                        if (statusTextView.getVisibility() == View.VISIBLE) {
                            statusTextView.setText("");
                            statusTextView.setVisibility(View.GONE);
                        }
                    }
                } break;
                // clear the information fields
                case 5: {
                    // setPollingEnabled(false) sends this message, so the info fields go blank
                    // whenever polling is turned off, for example after the last device
                    // disconnects.
                    manufacturerNameView.setText("");
                    modelNumberView.setText("");
                    serialNumberView.setText("");
                    hardwareRevisionView.setText("");
                    firmwareRevisionView.setText("");
                } break;
                default:
                    break;
            }
        }

    };
    private ArrayList<String> deviceNames = new ArrayList<>();
    private int selectedIndex = 0;
    private boolean polling = false;

    /**
     * The instance is created on the first call and reused afterwards. A later caller gets the
     * same fragment, with its previous field values intact.
     */
    public static DiagnosisFragment getInstance() {
        if (instance == null) {
            instance = new DiagnosisFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity stays null if the fragment is not attached here. onCreateView,
        // updateDeviceList, onItemSelected and the handler use it without checking it, so the
        // fragment must be created while attached.
        if (getActivity() != null) {
            activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View diagView = inflater.inflate(R.layout.fragment_devinfo, container, false);
        deviceSpinner = (Spinner) diagView.findViewById(R.id.sp_dev);
        firmwareUpgradeIcon = (ImageView) diagView.findViewById(R.id.iv_firmwareUpgrade);
        manufacturerNameView = (TextView) diagView.findViewById(R.id.tv_manufacturerName);
        modelNumberView = (TextView) diagView.findViewById(R.id.tv_modelNumber);
        serialNumberView = (TextView) diagView.findViewById(R.id.tv_serialNumber);
        hardwareRevisionView = (TextView) diagView.findViewById(R.id.tv_hardwareRevision);
        firmwareRevisionView = (TextView) diagView.findViewById(R.id.tv_firmwareRevision);
        statusTextView = (TextView) diagView.findViewById(R.id.tv_pbStatus);
        progressBar = (ProgressBar) diagView.findViewById(R.id.pb_status);
        // The progress bar and status text start hidden. Message 25 shows them once the selected
        // device leaves STATE_CONNECTED.
        progressBar.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);

        // The adapter is given the deviceNames list. updateDeviceList refills that same list
        // object and then calls notifyDataSetChanged instead of building a new adapter.
        deviceAdapter = new StringSpinnerAdapter(activity, deviceNames);
        deviceSpinner.setAdapter(deviceAdapter);
        deviceSpinner.setOnItemSelectedListener(this);
        // This call fills the spinner, restores selectedIndex and starts or stops polling, so a
        // rebuilt view resumes where the old one left off.
        updateDeviceList();

        firmwareUpgradeIcon.setOnClickListener(this);
        return diagView;
    }

    /**
     * The view is rebuilt inside the existing container instead of recreating the fragment. The
     * spinner selection comes back through selectedIndex when onCreateView() calls updateDeviceList.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup vg = (ViewGroup) getView();
        // Removes the old view tree from the container before the replacement is inflated into it,
        // so only the new layout is left in place.
        vg.removeAllViewsInLayout();
        Bundle bundle = new Bundle();
        if (deviceSpinner.getSelectedItem() != null) {
            bundle.putString(Constants.bleConnInfoKey, deviceSpinner.getSelectedItem().toString());
        }
        // onCreateView() inflates a fresh layout, so every view field is reassigned. Handler messages sent
        // after this point update the new views.
        vg.addView(onCreateView(getActivity().getLayoutInflater(), vg, bundle));
        activity.refreshPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void updateDeviceList() {
        // The names are rebuilt from scratch on each call. A device named "HRM" with label "A1"
        // becomes "HRM\n(A1)", and later lookups match that text with contains(label).
        deviceNames.clear();
        if (activity.getConnectedDevices().size() > 0) {
            for (String key : activity.getConnectedDevices().keySet()) {
                deviceNames.add(activity.getConnectedDevices().get(key).getDeviceName() + "\n(" + activity.getConnectedDevices().get(key).getDeviceLabel() + ")");
            }
        }

        // Posting to the spinner defers the work to a later pass of the UI thread's queue. This
        // means notifyDataSetChanged and setSelection act on the list once it has been refilled.
        deviceSpinner.post(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();

                // The saved index is clamped to the new list size. For example, with selectedIndex
                // 3 and only two names left, the index resets to 0 and the first entry is
                // selected.
                if (selectedIndex >= deviceNames.size()) {
                    selectedIndex = 0;
                }

                if (deviceNames.size() > 0) {
                    deviceSpinner.setSelection(selectedIndex);
                }

                // selectedDevice is resolved again from the entry now selected. If no label
                // matches, the previous value stays, and polling is turned on either way.
                if (activity.getConnectedDevices().size() > 0) {
                    if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString() != null && !deviceSpinner.getSelectedItem().toString().equals("")) {
                        for (String key : activity.getConnectedDevices().keySet()) {
                            if (deviceSpinner.getSelectedItem().toString().contains(activity.getConnectedDevices().get(key).getDeviceLabel())) {
                                selectedDevice = activity.getConnectedDevices().get(key);
                                break;
                            }
                        }
                    }
                    setPollingEnabled(true);
                } else {
                    // With no devices connected, the selection is dropped, the status views are
                    // hidden and polling is stopped. Stopping polling also blanks the info fields
                    // through message 5.
                    selectedDevice = null;
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }

                    if (statusTextView.getVisibility() == View.VISIBLE) {
                        statusTextView.setText("");
                        statusTextView.setVisibility(View.GONE);
                    }
                    setPollingEnabled(false);
                }
            }
        });
    }

    /**
     * Only queues message 25, so the status views are updated on the handler's thread whichever
     * thread calls this.
     */
    public void refreshStatus() {
        handler.sendEmptyMessage(25);
    }

    public void handleDeviceData(final String label, String type, String value) {
        if (activity != null && activity.getConnectedDevices().size() > 0) {
            for (String key : activity.getConnectedDevices().keySet()) {
                // The label is compared exactly with equals here, while the spinner check uses
                // contains. The loop stops at the first device that passes both checks, whatever
                // the data type.
                if (activity.getConnectedDevices().get(key).getDeviceLabel().equals(label)) {
                    if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString().contains(activity.getConnectedDevices().get(key).getDeviceLabel())) {
                        // Only the five device-information types trigger a redraw. The views then
                        // read their text from the SensorData fields.
                        if (type.equals("taltero.bluetooth.le.DATA_TYPE_MANUFACTURER_DATA") || type.equals("taltero.bluetooth.le.DATA_TYPE_MODEL_DATA") || type.equals("taltero.bluetooth.le.DATA_TYPE_SERIAL_DATA") || type.equals("taltero.bluetooth.le.DATA_TYPE_HARDWARE_DATA") || type.equals("taltero.bluetooth.le.DATA_TYPE_FIRMWARE_DATA")) {
                            handler.sendEmptyMessage(15);
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The sp_dev case has no break and falls into default, which only breaks.
        switch (parent.getId()) {
            case R.id.sp_dev: {
                if (activity.getConnectedDevices().size() > 0) {
                    for (String key : activity.getConnectedDevices().keySet()) {
                        // Matches by label against the adapter item at position. selectedIndex is
                        // saved only on a match, so that updateDeviceList can restore the
                        // selection later.
                        if (deviceAdapter.getItem(position).toString().contains(activity.getConnectedDevices().get(key).getDeviceLabel())) {
                            selectedDevice = activity.getConnectedDevices().get(key);
                            selectedIndex = position;
                            break;
                        }
                    }
                    // Polling is turned on even when no label matched, and in that case
                    // selectedDevice keeps its previous value.
                    setPollingEnabled(true);
                } else {
                    selectedDevice = null;
                    setPollingEnabled(false);
                }
            }
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_firmwareUpgrade:
                if (activity != null && activity.getConnectedDevices().size() > 0) {
                    // This lookup matches the spinner text against the map key, where the other
                    // lookups use the device label.
                    for (String key : activity.getConnectedDevices().keySet()) {
                        // An upgrade starts only while the device is in output mode STATE_CONNECTED. A
                        // tap while any other mode is set does nothing.
                        if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString().contains(key) && activity.getConnectedDevices().get(key).getOutputMode() == Constants.STATE_CONNECTED) {
                            // Upgrade support is judged by the DFU service on the device's GATT
                            // connection. Both a missing connection and a missing service give the
                            // not-supported prompt, prefixed with the device name.
                            BluetoothGatt bluetoothGatt = activity.getBleService().getBluetoothGatt(key);

                            if (bluetoothGatt != null) {
                                BluetoothGattService dfuService = bluetoothGatt.getService(UUID.fromString(GattUuids.DFU_SERVICE_UUID));
                                if (dfuService != null) {
                                    // Only sensor kinds SENSOR_ECG or SENSOR_PPG may upgrade; any
                                    // other kind gets the check-device-type prompt.
                                    if (activity.getConnectedDevices().get(key).getSensorKind() == Constants.SENSOR_ECG || activity.getConnectedDevices().get(key).getSensorKind() == Constants.SENSOR_PPG) {
                                        // Setting valueIndex1 moves the device out of
                                        // STATE_CONNECTED, so message 25 shows the bar with the
                                        // check text. Further taps then fail the mode test until
                                        // the mode is set back to STATE_CONNECTED.
                                        activity.getConnectedDevices().get(key).setOutputMode(Constants.valueIndex1);
                                        refreshStatus();
                                        // The info request is made with the map key, the same key
                                        // that was used to open the GATT connection above.
                                        activity.requestDeviceInfo(key);
                                    } else {
                                        MessageDialog.getInstance().show(activity, getString(R.string.prompt_message_check_device_type), R.mipmap.fork, activity.getOrientation());
                                    }
                                } else {
                                    MessageDialog.getInstance().show(activity, activity.getConnectedDevices().get(key).getDeviceName() + getString(R.string.prompt_message_not_support_firmware_upgrade), R.mipmap.fork, activity.getOrientation());
                                }
                            } else {
                                MessageDialog.getInstance().show(activity, activity.getConnectedDevices().get(key).getDeviceName() + getString(R.string.prompt_message_not_support_firmware_upgrade), R.mipmap.fork, activity.getOrientation());
                            }
                            // Only the first device that passes the checks is handled.
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The polling flag keeps pollTask from being posted twice. Enabling always redraws the info
     * views with message 15, while disabling removes any pending run and blanks the views with
     * message 5. Both paths end with a status redraw through message 25.
     */
    public void setPollingEnabled(boolean enable) {
        if (enable) {
            if (!polling) {
                polling = true;
                // post() starts the first pass without delay, and each later pass is scheduled by
                // pollTask itself.
                handler.post(pollTask);
            }
            handler.sendEmptyMessage(15);
        } else {
            if (polling) {
                polling = false;
                handler.removeCallbacks(pollTask);
            }
            handler.sendEmptyMessage(5);
        }
        refreshStatus();
    }

    // Reads the missing device information characteristics until all values are known
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // With no activity or no connected devices, the task clears polling and does not
            // reschedule, so the next setPollingEnabled(true) posts it again.
            if (activity != null && activity.getConnectedDevices().size() > 0) {
                for (String key : activity.getConnectedDevices().keySet()) {
                    // A key that does not occur in the selected entry's text clears polling, and
                    // the loop moves on to the next key. Only a matching key does the reads, after
                    // which the loop stops.
                    if (deviceSpinner.getSelectedItem() != null && deviceSpinner.getSelectedItem().toString().contains(key)) {
                        // Reads are issued only while at least one of the five info fields is null
                        // or empty. The same field-to-view pairing as handler case 15 applies
                        // here: each field comes from the characteristic it is named after, and
                        // the sensor name from model number. Change both places together.
                        if (activity.getConnectedDevices().get(key).getManufacturer() == null || activity.getConnectedDevices().get(key).getManufacturer().equals("") ||
                                activity.getConnectedDevices().get(key).getSensorName() == null || activity.getConnectedDevices().get(key).getSensorName().equals("") ||
                                activity.getConnectedDevices().get(key).getDeviceSerialNumber() == null || activity.getConnectedDevices().get(key).getDeviceSerialNumber().equals("") ||
                                activity.getConnectedDevices().get(key).getHardwareRevision() == null || activity.getConnectedDevices().get(key).getHardwareRevision().equals("") ||
                                activity.getConnectedDevices().get(key).getFirmwareRevision() == null || activity.getConnectedDevices().get(key).getFirmwareRevision().equals("")) {

                            // If the key has no GATT connection, or no device information service
                            // is found, nothing is read on this pass. The task is still
                            // rescheduled below while the information is incomplete.
                            BluetoothGatt bluetoothGatt = activity.getBleService().getBluetoothGatt(key);

                            if (bluetoothGatt != null) {
                                List<BluetoothGattService> services = bluetoothGatt.getServices();
                                if (services != null && services.size() > 0) {
                                    for (int i = 0; i < services.size(); i++) {
                                        // Only the first service with the device information UUID
                                        // is scanned, because the loop breaks after it.
                                        if (services.get(i).getUuid().equals(UUID.fromString(GattUuids.DEVICE_INFO_SERVICE_UUID))) {
                                            List<BluetoothGattCharacteristic> characteristics = services.get(i).getCharacteristics();
                                            if (characteristics != null && characteristics.size() > 0) {
                                                // Each characteristic is checked against every field
                                                // that is still missing. One pass can therefore
                                                // queue up to five reads, one for each matching
                                                // characteristic.
                                                for (int j = 0; j < characteristics.size(); j++) {
                                                    if (activity.getConnectedDevices().get(key).getManufacturer() == null || activity.getConnectedDevices().get(key).getManufacturer().equals("")) {
                                                        if (characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.MANUFACTURER_NAME_UUID))) {
                                                            activity.getBleService().readCharacteristic(key, characteristics.get(j));
                                                        }
                                                    }

                                                    if (activity.getConnectedDevices().get(key).getSensorName() == null || activity.getConnectedDevices().get(key).getSensorName().equals("")) {
                                                        if (characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.MODEL_NUMBER_UUID))) {
                                                            activity.getBleService().readCharacteristic(key, characteristics.get(j));
                                                        }
                                                    }

                                                    if (activity.getConnectedDevices().get(key).getDeviceSerialNumber() == null || activity.getConnectedDevices().get(key).getDeviceSerialNumber().equals("")) {
                                                        if (characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.SERIAL_NUMBER_UUID))) {
                                                            activity.getBleService().readCharacteristic(key, characteristics.get(j));
                                                        }
                                                    }

                                                    if (activity.getConnectedDevices().get(key).getHardwareRevision() == null || activity.getConnectedDevices().get(key).getHardwareRevision().equals("")) {
                                                        if (characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.HARDWARE_REVISION_UUID))) {
                                                            activity.getBleService().readCharacteristic(key, characteristics.get(j));
                                                        }
                                                    }

                                                    if (activity.getConnectedDevices().get(key).getFirmwareRevision() == null || activity.getConnectedDevices().get(key).getFirmwareRevision().equals("")) {
                                                        if (characteristics.get(j).getUuid().equals(UUID.fromString(GattUuids.FIRMWARE_REVISION_UUID))) {
                                                            activity.getBleService().readCharacteristic(key, characteristics.get(j));
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Completion is decided by isInfoComplete, not by the five checks above.
                        // While it is false the task runs again after 1500 ms; for example,
                        // information complete on the third pass ends polling about 3000 ms after
                        // the first.
                        if (!activity.getConnectedDevices().get(key).isInfoComplete()) {
                            handler.postDelayed(this, 1500);
                        } else {
                            // The flag is cleared without removeCallbacks because no run is
                            // pending, and the views are redrawn once with message 15.
                            polling = false;
                            handler.sendEmptyMessage(15);
                        }
                        break;
                    } else {
                        polling = false;
                    }
                }
            } else {
                polling = false;
            }
        }
    };
}
