/*
 * Hosts the app's single screen. It binds the Bluetooth LE service, swaps ten page fragments by a
 * mode number, and coordinates connections, recordings, record-log reads, firmware upgrades and
 * the recovery of advertising sensors. A local broadcast receiver splits the service's intents
 * into two queues, which two executor loops drain off the main thread; those loops update shared
 * maps, post numbered codes to the main-thread handler, or pass work to the dispatch, command,
 * export and sync worker threads. The handler is the central switch that shows dialogs and routes
 * device data to the visible page. A connection check, guarded by checkScheduled, reposts itself
 * every second to retry connections, apply deferred disconnects and enable notifications until no
 * device needs it. Chart colour slots in Constants.lineStyles are shared state: each connected
 * device keeps one slot's colour as its mode, and every disconnect path frees the slots or
 * rebuilds them.
 */
package taltero.com.benegearhrm;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.TalteRoHRM.R;

import taltero.benegearlib.BluetoothLeService;
import taltero.benegearlib.GattUuids;
import taltero.com.benegearhrm.adapter.DeviceAdapter;
import taltero.com.benegearhrm.ble.BleCommandThread;
import taltero.com.benegearhrm.ble.DataDispatchThread;
import taltero.com.benegearhrm.ble.DeviceSyncThread;
import taltero.com.benegearhrm.ble.ExportThread;
import taltero.com.benegearhrm.data.BleEvent;
import taltero.com.benegearhrm.data.CommandPacket;
import taltero.com.benegearhrm.data.JsonMessage;
import taltero.com.benegearhrm.data.ScannedDevice;
import taltero.com.benegearhrm.data.SensorData;
import taltero.com.benegearhrm.data.SessionData;
import taltero.com.benegearhrm.dialog.ChartDialog;
import taltero.com.benegearhrm.dialog.ConfirmDialog;
import taltero.com.benegearhrm.dialog.DeviceListDialog;
import taltero.com.benegearhrm.dialog.LoadingDialog;
import taltero.com.benegearhrm.dialog.MessageDialog;
import taltero.com.benegearhrm.dialog.TextMessageDialog;
import taltero.com.benegearhrm.fragment.AdHrFragment;
import taltero.com.benegearhrm.fragment.AtTestFragment;
import taltero.com.benegearhrm.fragment.DiagnosisFragment;
import taltero.com.benegearhrm.fragment.HeartRateFragment;
import taltero.com.benegearhrm.fragment.HistoryFragment;
import taltero.com.benegearhrm.fragment.HrvSettingFragment;
import taltero.com.benegearhrm.fragment.ParameterSetFragment;
import taltero.com.benegearhrm.fragment.PpgSettingFragment;
import taltero.com.benegearhrm.fragment.RecLogFragment;
import taltero.com.benegearhrm.fragment.WaveformFragment;
import taltero.com.benegearhrm.Util.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private DrawerLayout drawerLayout;
    /**
     * Bound service instance. It stays null until onServiceConnected runs, which the platform
     * delivers after onCreate has returned. onServiceDisconnected and onDestroy set it back to
     * null, so calls made before binding or after teardown find no service.
     */
    private BluetoothLeService bleService;
    /**
     * Fills bleService from the binder. If the service's initialize call reports failure the
     * activity finishes, because every Bluetooth path in this class goes through that service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = BluetoothLeService.fromBinder(iBinder);
            if (bleService != null && !bleService.initialize()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };
    /**
     * Side list of advertising sensors, backed by deviceItems through deviceAdapter. A tap toggles
     * an item as a sensor in adFragment, and leaving the advertised heart-rate page prunes the
     * items whose addresses are no longer sensors.
     */
    private ListView lv;
    private DeviceAdapter deviceAdapter;
    private ExecutorService executor;
    private ArrayList<ScannedDevice> deviceItems = new ArrayList<ScannedDevice>();
    /**
     * Loop flags for bleRunnable and dataRunnable. onDestroy clears them, so each while loop ends
     * once its current pass finishes.
     */
    private boolean bleLoopRunning = true, dataLoopRunning = true;
    /**
     * The receiver queues MESSAGE actions in adIntentQueue for dataRunnable and every other action
     * in bleIntentQueue for bleRunnable. The queues are concurrent deques because the receiver
     * adds on the main thread while the executor threads poll.
     */
    private Queue<Intent> bleIntentQueue = new ConcurrentLinkedDeque<Intent>();
    private Queue<Intent> adIntentQueue = new ConcurrentLinkedDeque<Intent>();
    /**
     * True while timerRunnable is posted. setTimerRunning reads it so that only one repeating
     * timer chain ever exists.
     */
    private boolean timerRunning = false;
    /**
     * Devices the user connected, keyed by address. The dispatch, command and sync workers receive
     * this same map, and bleRunnable, the handler and the connection check all read it or change
     * it.
     */
    private HashMap<String, SensorData> connectedDevices = new HashMap<String, SensorData>();
    /**
     * Addresses whose removal from connectedDevices waits for the next connection-check pass. That
     * pass removes each of them and then empties this map.
     */
    private HashMap<String, String> disconnectingDevices = new HashMap<String, String>();
    /**
     * Passed to bleCommandThread together with connectedDevices. No other code in this class reads
     * it.
     */
    private HashMap<String, SensorData> recDevices = new HashMap<String, SensorData>();

    /**
     * Scan dialog for connectable devices, scan type 0. bleRunnable adds results while holding a
     * lock on this object, and the dismiss handling rebuilds the list under the same lock, so the
     * two threads never edit the list at the same time.
     */
    private DeviceListDialog bleScanList = new DeviceListDialog();

    /**
     * When this is set, refreshViews calls stopProcessing once connectedDevices becomes empty, and
     * then clears the flag.
     */
    private boolean stopPending = false;
    /**
     * One confirmation dialog per device address. An existing entry is reused for the next prompt.
     * Case 14 drops the entry unless the closed dialog was of type 2, and case 47 dismisses the
     * entry before dropping it.
     */
    private HashMap<String, ConfirmDialog> dialogMap = new HashMap<String, ConfirmDialog>();

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Whether a recording is running. The record button sets it, and codes 27 and 14 (type 5)
     * clear it. While it is set, a timed-out connection keeps retrying unless its address is in
     * pendingRecDevices.
     */
    private boolean recording = false;

    /**
     * Worker threads, started in onCreate and stopped in onDestroy. Data events go to dataWorker,
     * queued parameter and record-log commands to bleCommandThread, record-log exports to
     * recLogWorker, and device-info requests to deviceInfoWorker.
     */
    private DataDispatchThread dataWorker;
    private BleCommandThread bleCommandThread;
    private ExportThread recLogWorker;
    private HashMap<String, String> nameMap = new HashMap<String, String>();

    private DeviceSyncThread deviceInfoWorker;
    /**
     * Page fragments. onCreate adds all of them, and showFragment shows one at a time according to
     * currentMode.
     */
    private HeartRateFragment hrmFragment;
    private HistoryFragment historyFragment;
    private WaveformFragment waveFragment;
    private RecLogFragment deviceListFragment;
    private AdHrFragment adFragment;
    private ParameterSetFragment parameterFragment;
    private DiagnosisFragment diagnosisFragment;
    private PpgSettingFragment ppgSettingFragment;
    private HrvSettingFragment hrvSettingFragment;
    private AtTestFragment advancedFragment;
    private ChartDialog chartDialog;
    /**
     * Wall-clock bounds of the current recording in milliseconds, with 0 meaning unset. Code 27
     * fills recEndTime only while it is still 0, so the first stop time is kept.
     */
    private long recStartTime, recEndTime;
    /**
     * Advertising sensors waiting for heart-rate recovery, mapped from address to their index in
     * adFragment.getSensors(). recoveryRunnable serves one entry at a time.
     */
    private ConcurrentHashMap<String, Integer> adRecoveryQueue = new ConcurrentHashMap<String, Integer>();
    /**
     * True while one recovery is under way, which stops recoveryRunnable from starting another. A
     * recovery reply, a connection timeout in checkDeviceState or setAdRecovering(false) clears
     * it.
     */
    private boolean adRecovering = false;
    /**
     * Shared dialog for the recording prompts (stop type 4, save type 5, saved type 8) and for the
     * disconnect-while-recording prompt (type 6). Unlike dialogMap, it is not tied to one device.
     */
    private ConfirmDialog confirmDialog;
    /**
     * Visible page, numbered 1 to 10 as listed at showFragment. It starts at 0, and showFragment's
     * default branch turns that into 1.
     */
    private int currentMode;
    /**
     * Time of the last back press that showed the exit toast, used by the two-second double-press
     * rule in onBackPressed.
     */
    private long lastBackPressTime = 0;
    /**
     * Start of the current ten-second tap window on the bar logo, and the number of taps counted
     * in that window.
     */
    private long lastCloudClickTime;
    private int cloudClickCount;
    private BleBroadcastReceiver bleReceiver;
    /**
     * Connection attempts in progress, keyed by address. false means the attempt waits for the
     * device to appear in a scan. true means a scan result, or a direct pick from the scan list,
     * makes a connect call worthwhile. GATT_CONNECTED removes the entry, which ends the retry
     * runnable posted by checkDeviceState.
     */
    private ConcurrentHashMap<String, Boolean> connectingFlags = new ConcurrentHashMap<String, Boolean>();
    /**
     * Disconnect requests made while a connection check was already scheduled. The next pass
     * disconnects these addresses and clears the map.
     */
    private HashMap<String, String> pendingDisconnects = new HashMap<String, String>();
    /**
     * Devices connected during a recording. While recording is on, only these devices may time out
     * in checkDeviceState.
     */
    private HashMap<String, String> pendingRecDevices = new HashMap<String, String>();
    /**
     * Scan dialog for advertising sensors, scan type 1. bleRunnable only adds rows to it that
     * carry the AdStatus flag.
     */
    private DeviceListDialog adScanList = new DeviceListDialog();
    private boolean historyReset = false;
    /**
     * True while checkConnectionRunnable is posted or running. Every caller sets it before
     * posting, so at most one chain runs. The runnable clears it when a pass finds nothing left to
     * check.
     */
    private boolean checkScheduled = false;
    private String packageName;
    /**
     * Orientation captured at the end of onCreate. Dialogs use getOrientation() instead, which
     * reads the current configuration.
     */
    int orientation;
    /**
     * Created along with the activity on the main thread, so every message runs on the main
     * looper, and the runOnUiThread calls inside execute at once. msg.obj is cast to a Bundle.
     * Messages sent empty, such as code 30, leave data null, so only cases that never read data
     * may be sent that way.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Bundle data = (Bundle) msg.obj;
            // deviceName stays empty unless a case fills it. Cases 53, 54 and 57 use it as the
            // label when no name is found, so the message then starts with a blank.
            String deviceName = "";
            String macAddress = "";
            // Most cases take the address from KEY_ADDRESS. Cases 3 and 4 read the "macAddress"
            // key instead.
            if (data != null && data.containsKey(Constants.KEY_ADDRESS)) {
                macAddress = data.getString(Constants.KEY_ADDRESS);
            }
            switch (msg.what) {
                // Code 1 repaints the connectable scan list on the UI thread.
                case 1:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bleScanList.refresh();
                        }
                    });
                    break;

                // Code 3 carries one float waveform value. It goes only to the waveform page (mode
                // 3) or the test page (mode 10), and every other page drops it.
                case 3:
                    if (currentMode == 3 && data.containsKey("macAddress") && data.containsKey("wvData")) {
                        waveFragment.pushValue(data.getString("macAddress"), data.getFloat("wvData"));
                    }
                    if (currentMode == 10 && data.containsKey("macAddress") && data.containsKey("wvData")) {
                        advancedFragment.onDeviceValue(data.getString("macAddress"), data.getFloat("wvData"));
                    }
                    break;

                // Code 4 carries a data event with an address, a type and text content.
                // dispatchData routes it to the visible page.
                case 4: {
                    String pAddress = data.getString("macAddress");
                    String dataType = data.getString("type");
                    String content = data.getString("data");

                    dispatchData(pAddress, dataType, content);
                    break;
                }

                case 7:
                    // reading the record log timed out
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        // The name comes from the record-log page's map. If that page does not
                        // know the address, the timeout message starts with an empty name.
                        String deviceAddress = data.getString(Constants.KEY_ADDRESS);
                        String devName = "";
                        if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(deviceAddress)) {
                            devName = deviceListFragment.getDevices().get(deviceAddress).getDeviceName();
                        }
                        final String fDeviceName = devName;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, fDeviceName + " " + getString(R.string.prompt_message_load_record_log_timeout), R.mipmap.fork, getOrientation());
                            }
                        });
                    }
                    break;

                case 9:
                    // record log saved to a file
                    if (data.containsKey(Constants.filenameKey) && data.containsKey(Constants.KEY_ADDRESS)) {
                        // A record log of type 16 that has its data attached is also drawn in the
                        // chart dialog, before the share prompt appears.
                        if (data.containsKey(Constants.recLogTypeKey) && data.getInt(Constants.recLogTypeKey) == 16 && data.containsKey(Constants.recLogDataKey)) {
                            chartDialog.show(MainActivity.this, handler, data.getString(Constants.recLogDataKey));
                        }
                        final String fileName = data.getString(Constants.filenameKey);
                        // The share prompt (type 7) appears only for devices on the record-log
                        // page. It reuses that address's dialog from dialogMap or creates one, and
                        // the page entry then returns to idle.
                        if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                            final String devName = deviceListFragment.getDevices().get(macAddress).getDeviceName();
                            final String deviceAddress = macAddress;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialogMap.containsKey(deviceAddress)) {
                                        dialogMap.get(deviceAddress).show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.prompt_message_load_record_log_success) + fileName + "\n" + getString(R.string.prompt_message_want_to_share) + devName + getString(R.string.prompt_message_record_log_file), 7, deviceAddress);
                                    } else {
                                        dialogMap.put(deviceAddress, new ConfirmDialog());
                                        dialogMap.get(deviceAddress).show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.prompt_message_load_record_log_success) + fileName + "\n" + getString(R.string.prompt_message_want_to_share) + devName + getString(R.string.prompt_message_record_log_file), 7, deviceAddress);
                                    }
                                }
                            });

                            deviceListFragment.getDevices().get(macAddress).setState(Constants.stateIdle);
                            deviceListFragment.refresh();
                        }
                        // A connection opened only to read the log is dropped once the file is
                        // saved. A device the user connected stays connected.
                        if (!connectedDevices.containsKey(macAddress)) {
                            bleService.disconnect(macAddress);
                        }
                    }
                    break;

                case 10:
                    // ask whether to load the record log of a connected device
                    if (data.containsKey(Constants.KEY_ADDRESS) && connectedDevices.containsKey(macAddress) && connectedDevices.get(macAddress).getState() == Constants.stateIdle) {
                        // Asks only while the device is connected and idle. bleRunnable sends this
                        // code when a scan result shows a record log on a connected device that
                        // was in STATE_READING. The prompt is type 1, reusing or creating the
                        // address's dialog.
                        if (dialogMap.containsKey(macAddress)) {
                            dialogMap.get(macAddress).show(MainActivity.this, handler, getResources().getString(R.string.confirmation_message), getString(R.string.prompt_message_want_to_load) + connectedDevices.get(macAddress).getDeviceName() + getString(R.string.prompt_message_record_log), 1, macAddress);
                        } else {
                            dialogMap.put(macAddress, new ConfirmDialog());
                            dialogMap.get(macAddress).show(MainActivity.this, handler, getResources().getString(R.string.confirmation_message), getString(R.string.prompt_message_want_to_load) + connectedDevices.get(macAddress).getDeviceName() + getString(R.string.prompt_message_record_log), 1, macAddress);
                        }
                    }
                    break;

                case 11:
                    // start loading the record log
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        // Marks the entry as loading, preferring the connected map. The record-log
                        // page is refreshed only when the device is not a connected one.
                        // connectDevice then makes sure a connection gets scheduled and starts the
                        // read.
                        if (connectedDevices.containsKey(macAddress)) {
                            connectedDevices.get(macAddress).setState(Constants.STATE_LOADING);
                        } else if (deviceListFragment != null) {
                            if (deviceListFragment.getDevices().size() > 0 && deviceListFragment.getDevices().containsKey(macAddress)) {
                                deviceListFragment.getDevices().get(macAddress).setState(Constants.STATE_LOADING);
                            }
                            deviceListFragment.refresh();
                        }
                        connectDevice(macAddress);
                    }
                    break;

                case 13:
                    // events from the device list dialogs
                    if (data != null && data.containsKey("status")) {
                        // Status "dismiss": a closed scan dialog keeps only its selected devices.
                        // If the dialog is still scanning, nothing is pruned and the break also
                        // skips the scan stop below.
                        if (data.getString("status").equals("dismiss")) {
                            if (data.containsKey("scanType")) {
                                // Scan type 0 is bleScanList. The list is rebuilt from the
                                // selected items while holding the lock that bleRunnable holds
                                // when it adds results.
                                if (data.getInt("scanType") == 0) {
                                    if (bleScanList.isScanning()) {
                                        break;
                                    }
                                    ArrayList<ScannedDevice> devices = new ArrayList<ScannedDevice>();
                                    synchronized (bleScanList) {
                                        for (int i = 0; i < bleScanList.getDevices().size(); i++) {
                                            if (bleScanList.getDevices().get(i).isSelected()) {
                                                devices.add(bleScanList.getDevices().get(i));
                                            }
                                        }
                                        bleScanList.clearDevices();
                                        bleScanList.addDevices(devices);
                                    }
                                } else if (data.getInt("scanType") == 1) {
                                    // Scan type 1 is adScanList, pruned the same way. In cloud
                                    // mode the sensors that remain are then uploaded through
                                    // adFragment.
                                    if (adScanList.isScanning()) {
                                        break;
                                    }
                                    ArrayList<ScannedDevice> devices = new ArrayList<ScannedDevice>();
                                    synchronized (adScanList) {
                                        for (int i = 0; i < adScanList.getDevices().size(); i++) {
                                            if (adScanList.getDevices().get(i).isSelected()) {
                                                devices.add(adScanList.getDevices().get(i));
                                            }
                                        }
                                        adScanList.clearDevices();
                                        adScanList.addDevices(devices);
                                    }
                                    if (adFragment != null && adFragment.getMode().equals("cloud")) {
                                        adFragment.uploadPendingSensors();
                                    }
                                }
                            }
                            // Closing a dialog stops the service scan and the list timer. The
                            // exception is the advertised heart-rate page (7) and the record-log
                            // page (4), which need ongoing results, unless the advertising page is
                            // in cloud mode.
                            if (bleService.isScanning() && ((currentMode != 7 && currentMode != 4) || adFragment.getMode().equals("cloud"))) {
                                bleService.stopScan();
                                setTimerRunning(false);
                            }
                        } else if (data.getString("status").equals("bleScan")) {
                            // Status "bleScan" starts the service scan and the one-second list
                            // timer if they are not already running.
                            if (!bleService.isScanning()) {
                                bleService.startScan();
                                setTimerRunning(true);
                            }
                        } else if (data.getString("status").equals("itemSelect")) {
                            // Status "itemSelect" is a tap on a scan-list row. connStatus carries
                            // the row's current selection, so for scan type 0, true leads to a
                            // disconnect and false to a connect. A missing scanType is treated as
                            // 0.
                            int scanType = 0;
                            if (data.containsKey("scanType")) {
                                scanType = data.getInt("scanType");
                            }
                            String devName = data.getString("devName");
                            String address = data.getString("macAddress");
                            boolean selected = data.getBoolean("connStatus");
                            if (scanType == 0) {
                                boolean recLog = data.getBoolean("recLogDataStatus");
                                // Scanning pauses before every connect or disconnect on scan type
                                // 0, and the list timer stops with it.
                                if (bleService.isScanning()) {
                                    bleService.stopScan();
                                    setTimerRunning(false);
                                }
                                if (selected) {
                                    // During a recording the user must confirm a disconnect first,
                                    // through confirmDialog with type 6 and the address as key.
                                    if (recording) {
                                        confirmDialog.show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.prompt_message_being_record) + getString(R.string.prompt_message_sure_to_disconnect), 6, address);
                                        break;
                                    }
                                    if (!LoadingDialog.getInstance().isShowing()) {
                                        showProgress(true, getString(R.string.ble_disconnecting));
                                    }

                                    // Unselects the device's row and repaints the dialog on the UI
                                    // thread, so the list shows the disconnect before it
                                    // completes.
                                    if (bleScanList != null) {
                                        if (bleScanList.getDevices().size() > 0) {
                                            for (int i = 0; i < bleScanList.getDevices().size(); i++) {
                                                if (bleScanList.getDevices().get(i).getDeviceAddress().equals(address)) {
                                                    bleScanList.getDevices().get(i).setSelected(false);
                                                    break;
                                                }
                                            }
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                bleScanList.refresh();
                                            }
                                        });
                                    }

                                    // While a check pass is scheduled, the disconnect is left to
                                    // that pass. The pass also frees the colour slot and queues
                                    // the removal.
                                    if (checkScheduled) {
                                        pendingDisconnects.put(address, address);
                                        break;
                                    }
                                    bleService.disconnect(address);
                                    // Frees the slot whose colour equals the device's mode. The
                                    // device is removed now, or at the next pass if bleRunnable
                                    // has scheduled a check in the meantime, because bleRunnable
                                    // sets checkScheduled from its own thread.
                                    if (connectedDevices.size() > 0 && connectedDevices.containsKey(address)) {
                                        for (Integer slot : Constants.lineStyles.keySet()) {
                                            if (Constants.lineStyles.get(slot).getColor() == connectedDevices.get(address).getMode()) {
                                                Constants.lineStyles.put(slot, new Constants.ChartLineStyle(Constants.lineStyles.get(slot).getColor(), false));
                                                break;
                                            }
                                        }
                                        if (checkScheduled) {
                                            disconnectingDevices.put(address, address);
                                        } else {
                                            connectedDevices.remove(address);
                                        }
                                        refreshViews();
                                    } else {
                                        // rebuild the slot usage from the connected devices
                                        for (Integer slot : Constants.lineStyles.keySet()) {
                                            // Example: with slot colours A, B, C and D and one
                                            // connected device whose mode is B, only B's slot
                                            // stays filled and the others become free.
                                            boolean used = false;
                                            if (connectedDevices.size() > 0) {
                                                for (String deviceAddress : connectedDevices.keySet()) {
                                                    if (connectedDevices.get(deviceAddress).getMode() == Constants.lineStyles.get(slot).getColor()) {
                                                        used = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            Constants.lineStyles.put(slot, new Constants.ChartLineStyle(Constants.lineStyles.get(slot).getColor(), used));
                                        }
                                    }
                                } else {
                                    // Connect path. With four devices already in connectedDevices
                                    // the tap does nothing, which caps the devices added here at
                                    // four.
                                    if (connectedDevices.size() != 4) {
                                        // Picking an address already in progress disconnects the
                                        // earlier attempt and keeps its flag. A fresh pick marks
                                        // the flag true, since the device was just seen in the
                                        // scan list, which lets the retry runnable call connect
                                        // right away.
                                        if (connectingFlags.containsKey(address)) {
                                            bleService.disconnect(address);
                                        } else {
                                            connectingFlags.put(address, true);
                                        }
                                        if (!LoadingDialog.getInstance().isShowing()) {
                                            showProgress(true, getString(R.string.ble_connecting));
                                        }

                                        if (bleScanList != null) {
                                            if (bleScanList.getDevices().size() > 0) {
                                                for (int i = 0; i < bleScanList.getDevices().size(); i++) {
                                                    if (bleScanList.getDevices().get(i).getDeviceAddress().equals(address)) {
                                                        bleScanList.getDevices().get(i).setSelected(true);
                                                        break;
                                                    }
                                                }
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bleScanList.refresh();
                                                }
                                            });
                                        }
                                        // take the first free slot
                                        int offset = 0;
                                        // The device's mode becomes this slot's colour, and the
                                        // disconnect paths use that colour to find the slot to
                                        // free. If no slot is free, offset stays 0.
                                        for (Integer slot : Constants.lineStyles.keySet()) {
                                            if (!Constants.lineStyles.get(slot).isFilled()) {
                                                offset = Constants.lineStyles.get(slot).getColor();
                                                Constants.lineStyles.put(slot, new Constants.ChartLineStyle(offset, true));
                                                break;
                                            }
                                        }
                                        // The device enters connectedDevices before any connection
                                        // exists. The connection check then drives the connect and
                                        // gives up after about thirty passes.
                                        connectedDevices.put(address, new SensorData(devName, address, offset, recLog, selected));
                                        refreshViews();
                                        // A device added during a recording is recorded here so
                                        // that it may time out. Devices connected before the
                                        // recording began keep retrying while recording is on.
                                        if (recording) {
                                            pendingRecDevices.put(address, address);
                                        }
                                        // Starts the check chain unless one is already scheduled,
                                        // so two chains never run at once.
                                        if (!checkScheduled) {
                                            checkScheduled = true;
                                            handler.post(checkConnectionRunnable);
                                        }
                                    }
                                }
                            } else if (scanType == 1) {
                                // Scan type 1 toggles an advertising sensor. The service's
                                // advertising-device set, adFragment's sensor list and the row's
                                // selection change together, and a selected row is turned off.
                                if (adFragment != null) {
                                    if (selected) {
                                        bleService.removeAdvertisingDevice(address);
                                        if (adScanList.getDevices().size() > 0) {
                                            for (int i = 0; i < adScanList.getDevices().size(); i++) {
                                                if (adScanList.getDevices().get(i).getDeviceAddress().equals(address)) {
                                                    if (adFragment != null) {
                                                        adFragment.removeDevice(adScanList.getDevices().get(i).getDeviceAddress());
                                                    }
                                                    adScanList.getDevices().get(i).setSelected(false);
                                                    adScanList.refresh();
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        bleService.addAdvertisingDevice(address);
                                        if (adScanList.getDevices().size() > 0) {
                                            for (int i = 0; i < adScanList.getDevices().size(); i++) {
                                                if (adScanList.getDevices().get(i).getDeviceAddress().equals(address)) {
                                                    if (adFragment != null) {
                                                        adFragment.addDevice(adScanList.getDevices().get(i));
                                                    }
                                                    adScanList.getDevices().get(i).setSelected(true);
                                                    adScanList.refresh();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The record-log page reloads after either toggle, as onItemClick
                                // also does for the side list.
                                if (deviceListFragment != null) {
                                    deviceListFragment.reloadDevices();
                                }
                            }
                        }
                    }
                    break;

                case 14:
                    // a confirmation dialog was closed
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        // A closed type 3 dialog (firmware prompt) calls
                        // deviceInfoWorker.scheduleRemoval. A closed type 5 dialog (save prompt)
                        // ends the recording, zeroes both timestamps, resets both time labels and
                        // the record icon, and clears each connected device's arrays.
                        if (data.containsKey(Constants.confirmationTypeKey) && data.getInt(Constants.confirmationTypeKey) == 3) {
                            deviceInfoWorker.scheduleRemoval(macAddress);
                        }
                        if (data.containsKey(Constants.confirmationTypeKey) && data.getInt(Constants.confirmationTypeKey) == 5) {
                            recording = false;
                            recStartTime = 0;
                            recEndTime = 0;
                            if (hrmFragment != null) {
                                hrmFragment.setRecordTime("00:00:00");
                            }
                            if (waveFragment != null) {
                                waveFragment.setRecTime("00:00:00");
                            }
                            findViewById(R.id.rec_btn).setBackgroundResource(R.mipmap.rec_icon);
                            for (String deviceAddress : connectedDevices.keySet()) {
                                connectedDevices.get(deviceAddress).clearArrays();
                            }
                        }
                        // A connected device's output mode returns to STATE_CONNECTED. That ends
                        // any firmware-prompt state, because code 20 only prompts while the mode
                        // differs from STATE_CONNECTED.
                        if ((connectedDevices.containsKey(macAddress) || deviceListFragment.getDevices().containsKey(macAddress)) && connectedDevices.containsKey(macAddress)) {
                            connectedDevices.get(macAddress).setOutputMode(Constants.STATE_CONNECTED);
                        }
                        // The device's dialogMap entry is dropped unless the closed dialog was of
                        // type 2.
                        if (dialogMap.size() > 0 && dialogMap.containsKey(macAddress) && data.getInt(Constants.confirmationTypeKey) != 2) {
                            dialogMap.remove(macAddress);
                        }
                    }
                    break;

                // Code 15 refreshes the diagnosis page's status if that page exists.
                case 15:
                    if (diagnosisFragment != null) {
                        diagnosisFragment.refreshStatus();
                    }
                    break;

                // Codes 16 to 19 show fixed messages. The network-check and upgrade-timeout
                // messages use the fork icon, and the no-firmware and latest-version messages use
                // the tick icon.
                case 16:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.getInstance().show(MainActivity.this, getString(R.string.prompt_message_check_netwaork), R.mipmap.fork, getOrientation());
                        }
                    });
                    break;

                case 17:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.getInstance().show(MainActivity.this, getString(R.string.prompt_message_no_firmware_version_available), R.mipmap.tick, getOrientation());
                        }
                    });
                    break;

                case 18:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.getInstance().show(MainActivity.this, getString(R.string.prompt_message_firmware_upgrade_timeout), R.mipmap.fork, getOrientation());
                        }
                    });
                    break;

                case 19:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.getInstance().show(MainActivity.this, getString(R.string.prompt_message_latest_version), R.mipmap.tick, getOrientation());
                        }
                    });
                    break;

                case 20:
                    // a newer firmware is available
                    if (data.containsKey(Constants.KEY_ADDRESS) && data.containsKey(Constants.deviceFirmwareVersionKey) && data.containsKey(Constants.latestFirmwareVersionKey) && connectedDevices.get(macAddress).getOutputMode() != Constants.STATE_CONNECTED) {
                        // Prompts (type 3) only while the device's output mode is not
                        // STATE_CONNECTED. The address is looked up in connectedDevices both for
                        // that mode and for the name in the text, which joins both versions with
                        // the resource strings.
                        final String deviceVersion = data.getString(Constants.deviceFirmwareVersionKey);
                        final String latestVersion = data.getString(Constants.latestFirmwareVersionKey);
                        final String address = macAddress;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dialogMap.containsKey(address)) {
                                    dialogMap.get(address).show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.device_firmware_version) + deviceVersion + getString(R.string.latest_firmware_version) + latestVersion + getString(R.string.prompt_message_want_to_upgrade) + connectedDevices.get(address).getDeviceName() + getString(R.string.prompt_message_firmware), 3, address);

                                } else {
                                    dialogMap.put(address, new ConfirmDialog());
                                    dialogMap.get(address).show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.device_firmware_version) + deviceVersion + getString(R.string.latest_firmware_version) + latestVersion + getString(R.string.prompt_message_want_to_upgrade) + connectedDevices.get(address).getDeviceName() + getString(R.string.prompt_message_firmware), 3, address);
                                }
                            }
                        });
                    }
                    break;

                case 21:
                    // Code 21 means the upgrade starts. The output mode becomes STATE_UPGRADING,
                    // and setCalibrationCode stores the target version.
                    if (data.containsKey(Constants.KEY_ADDRESS) && data.containsKey(Constants.latestFirmwareVersionKey)) {
                        String latestVersion = data.getString(Constants.latestFirmwareVersionKey);
                        connectedDevices.get(macAddress).setOutputMode(Constants.STATE_UPGRADING);
                        connectedDevices.get(macAddress).setCalibrationCode(latestVersion);
                    }
                    break;

                case 22:
                    // Codes 22 and 23 end an upgrade. They disconnect, then report success or
                    // failure under the device's name. The name is read from connectedDevices when
                    // the runnable executes, which is immediately on this main-thread handler.
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        bleService.disconnect(macAddress);
                        final String deviceAddress = macAddress;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, connectedDevices.get(deviceAddress).getDeviceName() + getString(R.string.prompt_message_firmware_upgrade_success), R.mipmap.tick, getOrientation());
                            }
                        });
                    }
                    break;

                case 23:
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        bleService.disconnect(macAddress);
                        final String deviceAddress = macAddress;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, connectedDevices.get(deviceAddress).getDeviceName() + getString(R.string.prompt_message_firmware_upgrade_failure), R.mipmap.fork, getOrientation());
                            }
                        });
                    }
                    break;

                case 26: {
                    // Code 26 posts the save prompt (type 5, no key) to this handler, so it
                    // appears half a second later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            confirmDialog.show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.prompt_message_want_to_save_record_data), 5, null);
                        }
                    }, 500);
                    break;
                }

                case 27: {
                    // Code 27 stops the recording and starts the export. The progress dialog shows
                    // if none is up, recEndTime keeps an earlier stop time if one exists, and the
                    // export thread is switched on only while idle.
                    if (!LoadingDialog.getInstance().isShowing()) {
                        showProgress(true, getString(R.string.save_record_data));
                    }
                    recording = false;
                    if (recEndTime == 0) {
                        recEndTime = System.currentTimeMillis();
                    }
                    if (!recLogWorker.isRunning()) {
                        recLogWorker.setRunning(true);
                    }
                    break;
                }

                case 28: {
                    // Code 28 means saved. It hides the progress dialog unless that dialog is the
                    // history loader, then offers sharing (type 8) keyed by the recording's start
                    // time in fileTimestampFormat. That key is formatted before recStartTime is
                    // reset to 0 below, so the order matters.
                    if (LoadingDialog.getInstance().isShowing() && !LoadingDialog.getInstance().getInfo().equals(getString(R.string.load_history_data))) {
                        showProgress(false, null);
                    }
                    confirmDialog.show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.prompt_message_record_data_save_success), 8, Constants.fileTimestampFormat.format(recStartTime));
                    recStartTime = 0;
                    recEndTime = 0;
                    findViewById(R.id.rec_btn).setBackgroundResource(R.mipmap.rec_icon);
                    if (hrmFragment != null) {
                        hrmFragment.setRecordTime("00:00:00");
                    }
                    if (waveFragment != null) {
                        waveFragment.setRecTime("00:00:00");
                    }
                    // The history page reloads on a new thread because that path sleeps 500 ms
                    // before calling setLoading. If a load is already running, setPendingLoad asks
                    // for another one instead.
                    if (historyFragment != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (historyFragment != null) {
                                    if (!historyFragment.isLoading()) {
                                        if (currentMode == 2) {
                                            showProgress(true, getString(R.string.load_history_data));
                                        }
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        historyFragment.setLoading(true);
                                    } else {
                                        historyFragment.setPendingLoad(true);
                                    }
                                }
                            }
                        }).start();
                    }
                    break;
                }

                case 29:
                    // Code 29 means the save timed out. It hides the progress dialog as code 28
                    // does and offers saving again with the type 5 prompt.
                    if (LoadingDialog.getInstance().isShowing() && !LoadingDialog.getInstance().getInfo().equals(getString(R.string.load_history_data))) {
                        showProgress(false, null);
                    }
                    confirmDialog.show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.prompt_message_save_record_data_timeout), 5, null);
                    break;

                // Code 30 is sent empty by the record button when no device is connected and
                // nothing is recording.
                case 30:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.getInstance().show(MainActivity.this, getString(R.string.prompt_message_are_not_any_devices_connect), R.mipmap.fork, getOrientation());
                        }
                    });
                    break;

                case 31:
                    // disconnect a device
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        // Same deferral as the itemSelect disconnect: a scheduled pass does the
                        // work. Otherwise the slot is freed and the address is queued in
                        // disconnectingDevices, and a later check pass removes it from
                        // connectedDevices.
                        if (checkScheduled) {
                            pendingDisconnects.put(macAddress, macAddress);
                        } else {
                            bleService.disconnect(macAddress);
                            if (connectedDevices.size() > 0 && connectedDevices.containsKey(macAddress)) {
                                for (Integer slot : Constants.lineStyles.keySet()) {
                                    if (Constants.lineStyles.get(slot).getColor() == connectedDevices.get(macAddress).getMode()) {
                                        Constants.lineStyles.put(slot, new Constants.ChartLineStyle(Constants.lineStyles.get(slot).getColor(), false));
                                        break;
                                    }
                                }
                                if (!disconnectingDevices.containsKey(macAddress)) {
                                    disconnectingDevices.put(macAddress, macAddress);
                                }

                            } else {
                                // The address is not connected, so every slot's filled flag is
                                // recomputed from the modes of the devices in connectedDevices, as
                                // in the itemSelect path.
                                for (Integer slot : Constants.lineStyles.keySet()) {
                                    boolean used = false;
                                    if (connectedDevices.size() > 0) {
                                        for (String address : connectedDevices.keySet()) {
                                            if (connectedDevices.get(address).getMode() == Constants.lineStyles.get(slot).getColor()) {
                                                used = true;
                                                break;
                                            }
                                        }
                                    }
                                    Constants.lineStyles.put(slot, new Constants.ChartLineStyle(Constants.lineStyles.get(slot).getColor(), used));
                                }
                            }
                        }
                    }
                    break;

                // Codes 34 and 35 (ed parameter setting), 43 and 44 (PPG parameters) and 63 and 64
                // (HRV time parameters) report failure or success by device name, with the text
                // opening with a quote mark. Each then refreshes its settings page if that page is
                // visible. Unknown addresses show no message.
                case 34:
                    if (connectedDevices.containsKey(macAddress)) {
                        final String mAddress = macAddress;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, "\"" + connectedDevices.get(mAddress).getDeviceName() + getString(R.string.prompt_message_ed_para_setting_failure), R.mipmap.fork, getOrientation());
                            }
                        });
                    }
                    if (currentMode == 9) {
                        hrvSettingFragment.updateDisplay();
                    }
                    break;

                case 35:
                    if (connectedDevices.containsKey(macAddress)) {
                        final String mAddress = macAddress;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, "\"" + connectedDevices.get(mAddress).getDeviceName() + getString(R.string.prompt_message_ed_para_setting_success), R.mipmap.tick, getOrientation());
                            }
                        });
                    }
                    if (currentMode == 9) {
                        hrvSettingFragment.updateDisplay();
                    }
                    break;

                case 43:
                    if (connectedDevices.containsKey(macAddress)) {
                        final String mAddress = macAddress;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, "\"" + connectedDevices.get(mAddress).getDeviceName() + getString(R.string.prompt_message_ppg_para_setting_success), R.mipmap.tick, getOrientation());
                            }
                        });
                    }
                    if (currentMode == 8) {
                        ppgSettingFragment.updateValues();
                    }
                    break;

                case 44:
                    if (connectedDevices.containsKey(macAddress)) {
                        final String mAddress = macAddress;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, "\"" + connectedDevices.get(mAddress).getDeviceName() + getString(R.string.prompt_message_ppg_para_setting_failure), R.mipmap.fork, getOrientation());
                            }
                        });
                    }
                    if (currentMode == 8) {
                        ppgSettingFragment.updateValues();
                    }
                    break;

                case 46:
                    // Code 46 saves a screenshot under the given name. View drawing has to run on
                    // the main thread.
                    if (data.containsKey(Constants.filenameKey)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveScreenshot(data.getString(Constants.filenameKey));
                            }
                        });
                    }
                    break;

                case 47:
                    // share a record log file
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        // Code 47 closes that address's dialog, then shares the one cached file.
                        // From Android N on, the file is passed as a FileProvider content URI with
                        // a read grant, because file URIs may not leave the app on those versions.
                        // A missing file shares nothing.
                        if (dialogMap.size() > 0 && dialogMap.containsKey(macAddress)) {
                            dialogMap.get(macAddress).dismiss();
                            dialogMap.remove(macAddress);
                        }
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        String fileName = data.getString(Constants.filenameKey);
                        File file = new File(Constants.cacheDir + fileName);
                        if (file.exists()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uris.add(FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", file));
                            } else {
                                uris.add(Uri.fromFile(file));
                            }
                        }
                        if (uris.size() > 0) {
                            Intent intent = new Intent();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.setType("text/plain");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            // The subject is the name up to ".csv" with underscores turned into
                            // spaces; for example, "HRM_01.csv" gives "HRM 01". The name must
                            // contain ".csv", because indexOf returning -1 would make substring
                            // throw.
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName.substring(0, fileName.indexOf(".csv")).replace("_", " "));
                            startActivity(Intent.createChooser(intent, getString(R.string.share)));
                        }
                    }
                    break;

                case 48:
                    // share all files of a saved record
                    if (data.containsKey(Constants.filenameKey)) {
                        // Code 48 shares every cache file whose name contains the given text,
                        // which gathers all files of one recording named after its timestamp. An
                        // open confirmDialog is dismissed first.
                        String fileName = data.getString(Constants.filenameKey);
                        if (confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                        }
                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        // listFiles returns null when the directory cannot be read. The list then
                        // stays empty and nothing is shared.
                        File[] subFiles = new File(Constants.cacheDir).listFiles();
                        if (subFiles != null && subFiles.length > 0) {
                            for (int i = 0; i < subFiles.length; i++) {
                                if (subFiles[i].getName().contains(fileName)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        uris.add(FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".provider", subFiles[i]));
                                    } else {
                                        uris.add(Uri.fromFile(subFiles[i]));
                                    }
                                }
                            }
                        }
                        if (uris.size() > 0) {
                            Intent intent = new Intent();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            intent.setType("text/plain");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + " record data");
                            startActivity(Intent.createChooser(intent, getString(R.string.share)));
                        }
                    }
                    break;

                case 52: {
                    // elapsed recording time as hh:mm:ss
                    int recTime = (int) (System.currentTimeMillis() - recStartTime);
                    int totalMin = recTime / 1000 / 60;
                    int sec = recTime / 1000 % 60;
                    int hour = totalMin / 60;
                    int min = totalMin % 60;

                    String recTimeStr = String.format("%02d", hour) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec);

                    // Only the visible page's label is updated. The other label catches up on the
                    // next code 52 after the user switches pages.
                    if (currentMode == 1 && hrmFragment != null) {
                        hrmFragment.setRecordTime(recTimeStr);
                    }
                    if (currentMode == 3 && waveFragment != null) {
                        waveFragment.setRecTime(recTimeStr);
                    }
                    break;
                }

                case 53:
                    // the device has no record log
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        // Drops a connection opened only for the read, resets the page entry to
                        // idle with no active session, then reports the empty log by name.
                        if (!connectedDevices.containsKey(macAddress)) {
                            bleService.disconnect(macAddress);
                        }
                        if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                            deviceName = deviceListFragment.getDevices().get(macAddress).getDeviceName();
                            deviceListFragment.getDevices().get(macAddress).setSessionActive(false);
                            deviceListFragment.getDevices().get(macAddress).setState(Constants.stateIdle);
                            deviceListFragment.refresh();
                        }
                        final String fDevName = deviceName;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, fDevName + " " + getString(R.string.prompt_message_record_log_no_data), R.mipmap.fork, getOrientation());
                            }
                        });
                    }
                    break;

                case 54:
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        // Code 54 means the read failed. The label falls back to the empty
                        // deviceName when the record-log page does not know the address.
                        String devName = deviceName;
                        if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                            devName = deviceListFragment.getDevices().get(macAddress).getDeviceName();
                        }
                        final String fDevName = devName;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, fDevName + " " + getString(R.string.prompt_message_load_record_log_failure), R.mipmap.fork, getOrientation());
                            }
                        });
                    }
                    break;

                case 57:
                    // Code 57 means the device does not support a record log. The name comes from
                    // connectedDevices first, then from the record-log page.
                    if (data.containsKey(Constants.KEY_ADDRESS)) {
                        String deviceAddress = data.getString(Constants.KEY_ADDRESS);
                        if (connectedDevices.containsKey(deviceAddress)) {
                            deviceName = connectedDevices.get(deviceAddress).getDeviceName();
                        } else if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(deviceAddress)) {
                            deviceName = deviceListFragment.getDevices().get(deviceAddress).getDeviceName();
                        }
                        final String fDeviceName = deviceName;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, fDeviceName + " " + getString(R.string.prompt_message_not_support_record_log), R.mipmap.fork, getOrientation());
                            }
                        });
                    }
                    break;

                case 58:
                    // Code 58 reloads the history page as code 28 does, but without a separate
                    // thread, so the 500 ms sleep runs on this handler's thread.
                    if (historyFragment != null) {
                        if (!historyFragment.isLoading()) {
                            if (currentMode == 2) {
                                showProgress(true, getString(R.string.load_history_data));
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            historyFragment.setLoading(true);
                        } else {
                            historyFragment.setPendingLoad(true);
                        }
                    }
                    break;

                case 61:
                    // server response; show the server version
                    if (data.containsKey("HttpDataType") && data.containsKey("HttpResponse")) {
                        String httpDataType = data.getString("HttpDataType");
                        String httpResponse = data.getString("HttpResponse");
                        // Shown as a timed text message only for response types that adFragment
                        // lists in getHttpDataTypes.
                        if (adFragment != null && adFragment.getHttpDataTypes().contains(httpDataType)) {
                            TextMessageDialog.getInstance().showTimed(MainActivity.this, getString(R.string.prompt_server_version) + httpResponse);
                        }
                    }
                    break;

                case 63:
                    if (connectedDevices.containsKey(macAddress)) {
                        final String mAddress = macAddress;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, "\"" + connectedDevices.get(mAddress).getDeviceName() + getString(R.string.prompt_message_hrv_time_para_setting_success), R.mipmap.tick, getOrientation());
                            }
                        });
                    }
                    if (currentMode == 9) {
                        hrvSettingFragment.updateDisplay();
                    }
                    break;

                case 64:
                    if (connectedDevices.containsKey(macAddress)) {
                        final String mAddress = macAddress;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.getInstance().show(MainActivity.this, "\"" + connectedDevices.get(mAddress).getDeviceName() + getString(R.string.prompt_message_hrv_time_para_setting_failure), R.mipmap.fork, getOrientation());
                            }
                        });
                    }
                    if (currentMode == 9) {
                        hrvSettingFragment.updateDisplay();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Maps each firmware-update (DFU) progress callback to an output mode on the connected device.
     * Unknown addresses are ignored, and the callbacks with empty bodies change nothing. Code 20's
     * prompt, the GATT_DISCONNECTED reconnect rule and checkDeviceState all read these modes.
     */
    private final DfuProgressListener dfuListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            if (connectedDevices.containsKey(deviceAddress)) {
                connectedDevices.get(deviceAddress).setOutputMode(Constants.STATE_DFU_CONNECTING);
            }
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            if (connectedDevices.containsKey(deviceAddress)) {
                connectedDevices.get(deviceAddress).setOutputMode(Constants.STATE_DFU_STARTING);
            }
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            if (connectedDevices.containsKey(deviceAddress)) {
                connectedDevices.get(deviceAddress).setOutputMode(Constants.STATE_DFU_ENABLING);
            }
        }

        @Override
        public void onProgressChanged(String deviceAddress, int progress, float currentSpeed, float avgSpeed, int currentPart, int partsTotal) {
            if (connectedDevices.containsKey(deviceAddress)) {
                connectedDevices.get(deviceAddress).setOutputMode(Constants.STATE_DFU_PROGRESS);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            if (connectedDevices.containsKey(deviceAddress)) {
                connectedDevices.get(deviceAddress).setOutputMode(Constants.STATE_DFU_VALIDATING);
            }
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            if (connectedDevices.containsKey(deviceAddress)) {
                connectedDevices.get(deviceAddress).setOutputMode(Constants.STATE_DFU_DISCONNECTING);
            }
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // A device already set back to STATE_CONNECTED keeps that mode, so a late completion
            // callback does not move it out of the normal state.
            if (connectedDevices.containsKey(deviceAddress) && connectedDevices.get(deviceAddress).getOutputMode() != Constants.STATE_CONNECTED) {
                connectedDevices.get(deviceAddress).setOutputMode(Constants.STATE_DFU_COMPLETED);
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            if (connectedDevices.containsKey(deviceAddress)) {
                connectedDevices.get(deviceAddress).setOutputMode(Constants.STATE_DFU_ABORTED);
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            if (connectedDevices.containsKey(deviceAddress)) {
                connectedDevices.get(deviceAddress).setOutputMode(Constants.STATE_DFU_ERROR);
            }
        }
    };

    /**
     * Lets fragments and dialogs post numbered codes to this main-thread handler.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Returns null until the service is bound and after onDestroy.
     */
    public BluetoothLeService getBleService() {
        return bleService;
    }

    /**
     * A tap on the side list toggles an advertising sensor. The work is posted to the list view,
     * so it runs on the UI thread after the click returns.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
        switch (adapterView.getId()) {
            case R.id.lv:
                lv.post(new Runnable() {
                    @Override
                    public void run() {
                        // A selected item is removed from adFragment and an unselected one is
                        // added. The record-log page then reloads and the list repaints.
                        if (deviceItems.get(position).isSelected()) {
                            deviceItems.get(position).setSelected(false);
                            if (adFragment != null) {
                                adFragment.removeDevice(deviceItems.get(position).getDeviceAddress());
                            }
                        } else {
                            deviceItems.get(position).setSelected(true);
                            if (adFragment != null) {
                                adFragment.addDevice(deviceItems.get(position));
                            }
                        }
                        if (deviceListFragment != null) {
                            deviceListFragment.reloadDevices();
                        }
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Drives the reconnect and notification setup of one device; returns whether the check should run again.
     */
    private boolean checkDeviceState(final HashMap<String, SensorData> devices, final String address, boolean baseService) {
        // keepChecking stays true for any output mode other than STATE_CONNECTED, so a device in a
        // DFU or upgrade state keeps the chain alive. For STATE_CONNECTED it takes the value of
        // ct.
        boolean keepChecking = true;
        boolean ct = false;
        if (devices.get(address).getOutputMode() == Constants.STATE_CONNECTED) {
            // Not ready, not started and not reading means the device still needs a connection.
            // Scanning is kept on so the device can be seen, and the frame index counts check
            // passes.
            if (!devices.get(address).isReady() && !devices.get(address).isStarted() && devices.get(address).getState() != Constants.STATE_READING) {
                if (!bleService.isScanning()) {
                    bleService.startScan();
                    setTimerRunning(true);
                }
                // The attempt times out after thirty passes. Since a pass repeats every second,
                // that is about thirty seconds. While recording, only devices added during the
                // recording (pendingRecDevices) may time out; the others keep retrying.
                if (devices.get(address).getFrameIndex() >= 30 && (!recording || pendingRecDevices.containsKey(address))) {
                    // give up on the connection
                    final String label = devices.get(address).getDeviceName();
                    // Giving up frees the colour slot, drops the connecting flag and the scan-list
                    // row, and stops scanning unless a dialog or page 7 or 4 needs it. It also
                    // hides the progress dialog unless that is the history loader, and queues the
                    // address so the next pass removes it from connectedDevices.
                    for (Integer slot : Constants.lineStyles.keySet()) {
                        if (Constants.lineStyles.get(slot).getColor() == devices.get(address).getMode()) {
                            Constants.lineStyles.put(slot, new Constants.ChartLineStyle(Constants.lineStyles.get(slot).getColor(), false));
                            break;
                        }
                    }
                    if (connectingFlags.containsKey(address)) {
                        connectingFlags.remove(address);
                    }
                    synchronized (bleScanList) {
                        if (bleScanList.getDevices().size() > 0) {
                            for (int i = 0; i < bleScanList.getDevices().size(); i++) {
                                if (bleScanList.getDevices().get(i).getDeviceAddress().equals(address)) {
                                    bleScanList.getDevices().remove(i);
                                    break;
                                }
                            }
                        }
                    }
                    if (bleService.isScanning() && !bleScanList.isScanning() && currentMode != 7 && currentMode != 4) {
                        bleService.stopScan();
                        setTimerRunning(false);
                    }
                    if (LoadingDialog.getInstance().isShowing() && !LoadingDialog.getInstance().getInfo().equals(getString(R.string.load_history_data))) {
                        showProgress(false, null);
                    }
                    if (!disconnectingDevices.containsKey(address)) {
                        disconnectingDevices.put(address, address);
                    }
                    refreshViews();
                    // Scanning restarts afterwards if the scan dialog is open or the advertising
                    // page is visible.
                    if ((bleScanList.isScanning() || currentMode == 7) && !bleService.isScanning()) {
                        bleService.startScan();
                        setTimerRunning(true);
                    }
                    if (pendingRecDevices.containsKey(address)) {
                        pendingRecDevices.remove(address);
                    }
                    // A timed-out connection also ends any running recovery and idles its page
                    // entry, so recoveryRunnable can move on.
                    if (adRecovering) {
                        adRecovering = false;
                        if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(address)) {
                            deviceListFragment.getDevices().get(address).setState(Constants.stateIdle);
                            deviceListFragment.refresh();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageDialog.getInstance().show(MainActivity.this, label + getString(R.string.prompt_message_connection_timeout), R.mipmap.ble_conn_error, getOrientation());
                        }
                    });
                    ct = true;
                } else if (devices.get(address).getFrameIndex() == 0) {
                    // The first pass posts a retry runnable and later passes only advance the
                    // index. The runnable calls connect every second while the flag is true and
                    // connect fails, rechecks every 500 ms while the flag is false, and stops once
                    // the flag is removed or a connect succeeds.
                    devices.get(address).advanceFrame(devices.get(address).getFrameIndex() + 1);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // retry until the device is seen and the connect call succeeds
                            if (connectingFlags.containsKey(address) && connectingFlags.get(address) && !bleService.connect(address)) {
                                handler.postDelayed(this, 1000);
                            }
                            if (connectingFlags.containsKey(address) && !connectingFlags.get(address)) {
                                handler.postDelayed(this, 500);
                            }
                        }
                    });
                    ct = true;
                } else {
                    devices.get(address).advanceFrame(devices.get(address).getFrameIndex() + 1);
                    ct = true;
                }
            } else if (!devices.get(address).isReady() && !devices.get(address).isStarted() && devices.get(address).getState() == Constants.STATE_READING) {
                // A device that is reading its log keeps the chain alive without advancing the
                // timeout index.
                ct = true;
            } else {
                // A ready or started device gets notifications enabled on the characteristics it
                // exposes. ct stays false, so this device asks for no further pass, but the
                // enabling repeats on every pass that other devices keep alive.
                BluetoothGatt gatt = bleService.getBluetoothGatt(address);
                if (gatt != null) {
                    List<BluetoothGattService> gattServices = gatt.getServices();

                    if (gattServices != null && gattServices.size() > 0) {
                        for (int j = 0; j < gattServices.size(); j++) {
                            // Connected devices (baseService true) subscribe to the heart-rate
                            // measurement, all three treadmill characteristics, PPG data and
                            // sensor data, in whichever services the device has.
                            if (baseService) {
                                if (gattServices.get(j).getUuid().equals(UUID.fromString(GattUuids.HEART_RATE_SERVICE_UUID))) {
                                    List<BluetoothGattCharacteristic> characteristics = gattServices.get(j).getCharacteristics();
                                    if (characteristics != null && characteristics.size() > 0) {
                                        for (int c = 0; c < characteristics.size(); c++) {
                                            if (characteristics.get(c).getUuid().equals(UUID.fromString(GattUuids.HEART_RATE_MEASUREMENT_UUID))) {
                                                bleService.setCharacteristicNotification(address, characteristics.get(c), true);
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (gattServices.get(j).getUuid().equals(UUID.fromString(GattUuids.TREADMILL_SERVICE_UUID))) {
                                    List<BluetoothGattCharacteristic> characteristics = gattServices.get(j).getCharacteristics();
                                    if (characteristics != null && characteristics.size() > 0) {
                                        for (int c = 0; c < characteristics.size(); c++) {
                                            if (characteristics.get(c).getUuid().equals(UUID.fromString(GattUuids.TREADMILL_DATA_UUID))) {
                                                bleService.setCharacteristicNotification(address, characteristics.get(c), true);
                                            }
                                            if (characteristics.get(c).getUuid().equals(UUID.fromString(GattUuids.TREADMILL_CONTROL_UUID))) {
                                                bleService.setCharacteristicNotification(address, characteristics.get(c), true);
                                            }
                                            if (characteristics.get(c).getUuid().equals(UUID.fromString(GattUuids.TREADMILL_STATUS_UUID))) {
                                                bleService.setCharacteristicNotification(address, characteristics.get(c), true);
                                            }
                                        }
                                    }
                                }
                                if (gattServices.get(j).getUuid().equals(UUID.fromString(GattUuids.PPG_SERVICE_UUID))) {
                                    List<BluetoothGattCharacteristic> characteristics = gattServices.get(j).getCharacteristics();
                                    if (characteristics != null && characteristics.size() > 0) {
                                        for (int c = 0; c < characteristics.size(); c++) {
                                            if (characteristics.get(c).getUuid().equals(UUID.fromString(GattUuids.PPG_DATA_UUID))) {
                                                bleService.setCharacteristicNotification(address, characteristics.get(c), true);
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (gattServices.get(j).getUuid().equals(UUID.fromString(GattUuids.SENSOR_SERVICE_UUID))) {
                                    List<BluetoothGattCharacteristic> characteristics = gattServices.get(j).getCharacteristics();
                                    if (characteristics != null && characteristics.size() > 0) {
                                        for (int c = 0; c < characteristics.size(); c++) {
                                            if (characteristics.get(c).getUuid().equals(UUID.fromString(GattUuids.SENSOR_DATA_UUID))) {
                                                bleService.setCharacteristicNotification(address, characteristics.get(c), true);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (gattServices.get(j).getUuid().equals(UUID.fromString(GattUuids.TREADMILL_SERVICE_UUID))) {
                                // Record-log devices only look for the sensor-data characteristic,
                                // and only inside the treadmill service.
                                List<BluetoothGattCharacteristic> characteristics = gattServices.get(j).getCharacteristics();
                                if (characteristics != null && characteristics.size() > 0) {
                                    for (int c = 0; c < characteristics.size(); c++) {
                                        if (characteristics.get(c).getUuid().equals(UUID.fromString(GattUuids.SENSOR_DATA_UUID))) {
                                            bleService.setCharacteristicNotification(address, characteristics.get(c), true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            keepChecking = ct;
        }
        return keepChecking;
    }

    /**
     * Builds the UI and requests runtime permissions. When BLE and an adapter exist, it also adds
     * the ten fragments, shows the start page and starts the four workers; otherwise it finishes
     * early with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        packageName = getApplicationContext().getPackageName();

        // Called first, so the service binding, the receiver and both intent loops are set up
        // before any page uses them. bleService itself arrives later through the connection
        // callback.
        initBleService();

        confirmDialog = new ConfirmDialog();
        chartDialog = new ChartDialog();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        // lock the right-hand drawer closed
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.nav_view_right));
        // The version label shows versionName. Tapping the label or the logo appends or removes
        // the library version.
        try {
            ((TextView) findViewById(R.id.tv_version)).setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.iv_barlogo).setOnClickListener(this);
        findViewById(R.id.rec_btn).setOnClickListener(this);
        findViewById(R.id.ble_btn).setOnClickListener(this);
        findViewById(R.id.iv_logo).setOnClickListener(this);
        findViewById(R.id.tv_version).setOnClickListener(this);
        findViewById(R.id.menu_hrm).setOnClickListener(this);
        findViewById(R.id.menu_history_record).setOnClickListener(this);
        findViewById(R.id.menu_wm).setOnClickListener(this);
        findViewById(R.id.menu_rl).setOnClickListener(this);
        findViewById(R.id.menu_ah).setOnClickListener(this);
        findViewById(R.id.menu_di).setOnClickListener(this);
        findViewById(R.id.menu_ps).setOnClickListener(this);
        findViewById(R.id.menu_at).setOnClickListener(this);

        lv = (ListView) findViewById(R.id.lv);
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceAdapter(MainActivity.this, deviceItems);
        }
        lv.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();
        lv.setOnItemClickListener(this);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

            if (bluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Missing permissions are joined with commas and split back into an array.
                    // With location and read storage missing, that gives two entries. With
                    // location alone there is a trailing comma, which split drops, leaving one
                    // entry. The result arrives in onRequestPermissionsResult with code 4.
                    String permission = "";
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permission += Manifest.permission.ACCESS_COARSE_LOCATION + ",";
                    }
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permission += Manifest.permission.WRITE_EXTERNAL_STORAGE + ",";
                    }
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permission += Manifest.permission.READ_EXTERNAL_STORAGE;
                    }
                    if (permission != null && !permission.equals("")) {
                        ActivityCompat.requestPermissions(this, permission.split(","), 4);
                    }
                }
                // Each fragment is added and committed in its own transaction. showFragment later
                // hides or shows them without adding again.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (hrmFragment == null) {
                    hrmFragment = HeartRateFragment.getInstance();
                    transaction.add(R.id.contentView, hrmFragment, HeartRateFragment.class.getSimpleName());
                    transaction.commit();
                }
                if (historyFragment == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    historyFragment = HistoryFragment.getInstance();
                    transaction.add(R.id.contentView, historyFragment, HistoryFragment.class.getSimpleName());
                    transaction.commit();
                }
                if (waveFragment == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    waveFragment = WaveformFragment.getInstance();
                    transaction.add(R.id.contentView, waveFragment, WaveformFragment.class.getSimpleName());
                    transaction.commit();
                }
                if (deviceListFragment == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    deviceListFragment = RecLogFragment.getInstance();
                    transaction.add(R.id.contentView, deviceListFragment, RecLogFragment.class.getSimpleName());
                    transaction.commit();
                }
                if (adFragment == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    adFragment = AdHrFragment.instance();
                    transaction.add(R.id.contentView, adFragment, AdHrFragment.class.getSimpleName());
                    transaction.commit();
                }
                if (parameterFragment == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    parameterFragment = ParameterSetFragment.getInstance(this);
                    transaction.add(R.id.contentView, parameterFragment, ParameterSetFragment.class.getSimpleName());
                    transaction.commit();
                }
                if (diagnosisFragment == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    diagnosisFragment = DiagnosisFragment.getInstance();
                    transaction.add(R.id.contentView, diagnosisFragment, DiagnosisFragment.class.getSimpleName());
                    transaction.commit();
                }
                if (ppgSettingFragment == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    ppgSettingFragment = PpgSettingFragment.getInstance();
                    transaction.add(R.id.contentView, ppgSettingFragment, PpgSettingFragment.class.getSimpleName());
                    transaction.commit();
                }
                if (hrvSettingFragment == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    hrvSettingFragment = HrvSettingFragment.getInstance();
                    transaction.add(R.id.contentView, hrvSettingFragment, HrvSettingFragment.class.getSimpleName());
                    transaction.commit();
                }
                if (advancedFragment == null) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    advancedFragment = AtTestFragment.getInstance();
                    transaction.add(R.id.contentView, advancedFragment, AtTestFragment.class.getSimpleName());
                    transaction.commit();
                }
                // currentMode is still 0 here, so showFragment's default branch sets mode 1 and
                // shows the heart-rate page.
                showFragment(currentMode);
                // The workers share connectedDevices (plus recDevices for the command thread) and
                // report back through handler, which is why they are built after the fragments
                // exist.
                dataWorker = new DataDispatchThread(handler, this, connectedDevices);
                dataWorker.start();
                bleCommandThread = new BleCommandThread(handler, this, connectedDevices, recDevices);
                bleCommandThread.start();
                recLogWorker = new ExportThread(handler, this);
                recLogWorker.start();
                deviceInfoWorker = new DeviceSyncThread(handler, this, connectedDevices);
                deviceInfoWorker.start();
                orientation = getOrientation();
            }
        }
    }

    /**
     * Starts and binds the service, registers the local receiver for the service's actions and the
     * DFU library's broadcasts, registers the DFU progress listener and launches the two intent
     * loops. bleService is set only later by onServiceConnected, so the null check passes when
     * onCreate calls this.
     */
    private void initBleService() {
        if (bleService == null) {
            Intent intent = new Intent(MainActivity.this, BluetoothLeService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting the service as well as binding it keeps the service running regardless of
            // this binding, until it is stopped.
            startService(intent);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);

            HandlerThread bleHandlerThread = new HandlerThread("bleReceiver");
            bleHandlerThread.start();
            new Handler(bleHandlerThread.getLooper());
            bleReceiver = new BleBroadcastReceiver();
            IntentFilter filter = new IntentFilter();

            filter.addAction("taltero.bluetooth.le.SCAN_BLE");
            filter.addAction("taltero.bluetooth.le.MESSAGE");
            filter.addAction("taltero.bluetooth.le.RECLOG");
            filter.addAction("taltero.bluetooth.le.HR_RECOVERY");
            filter.addAction("taltero.bluetooth.le.ACTION_GATT_CONNECTED");
            filter.addAction("taltero.bluetooth.le.ACTION_GATT_DISCONNECTED");
            filter.addAction("taltero.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            filter.addAction("taltero.bluetooth.le.ACTION_DATA_AVAILABLE");

            filter.addAction("bleListDialog");
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
            filter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(bleReceiver, filter);

            DfuServiceListenerHelper.registerProgressListener(this, dfuListener);

            // The pool has exactly two threads for the two endless loops. Each loop holds its
            // thread until onDestroy clears its flag.
            executor = Executors.newFixedThreadPool(2);
            executor.execute(bleRunnable);
            executor.execute(dataRunnable);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asks the user to turn Bluetooth on each time the activity resumes while it is off. The
        // answer, request code 1, is not acted on in onActivityResult.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Open scan dialogs are closed and reopened with the same scan type, so they lay out for the
     * new configuration, and scanning restarts if needed. An open chart dialog is replaced by a
     * new one fed the same JSON.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // reopen the visible dialogs for the new orientation
        if (bleScanList.isScanning()) {
            bleScanList.stopScan(true);
            bleScanList.startScan(this, handler, 0);
            if (!bleService.isScanning()) {
                bleService.startScan();
                setTimerRunning(true);
            }
        }
        if (adScanList.isScanning()) {
            adScanList.stopScan(true);
            adScanList.startScan(this, handler, 1);
            if (!bleService.isScanning()) {
                bleService.startScan();
                setTimerRunning(true);
            }
        }
        if (chartDialog.isShowing()) {
            String json = chartDialog.getJson();
            chartDialog.dismiss(true);
            chartDialog = new ChartDialog();
            chartDialog.show(MainActivity.this, handler, json);
        }
    }

    /**
     * Modes: 1 heart rate, 2 history, 3 waveform, 4 record log, 5 parameters, 6 diagnosis,
     * 7 advertised heart rate, 8 PPG settings, 9 HRV settings, 10 test.
     */
    private void showFragment(int mode) {
        // Every page is hidden first, so each call shows exactly one. Pages 4 and 7 start scanning
        // because they need results. Page 7 hides the record and scan buttons, and every other
        // mode makes them visible again.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideFragments(transaction);

        switch (mode) {
            case 1:
                transaction.show(hrmFragment);
                break;

            case 2:
                if (historyFragment.isLoading()) {
                    showProgress(true, getString(R.string.load_history_data));
                }
                transaction.show(historyFragment);
                break;

            case 3:
                transaction.show(waveFragment);
                break;

            case 4:
                if (!bleService.isScanning()) {
                    bleService.startScan();
                    setTimerRunning(true);
                }
                transaction.show(deviceListFragment);
                break;

            case 5:
                transaction.show(parameterFragment);
                break;

            case 6:
                transaction.show(diagnosisFragment);
                break;

            case 7:
                findViewById(R.id.rec_btn).setVisibility(View.GONE);
                findViewById(R.id.ble_btn).setVisibility(View.GONE);
                // In phone mode the service also enters advertising mode. In cloud mode the page
                // shows without scanning. Polling turns on for mode 7 in either case.
                if (adFragment != null && adFragment.getMode().equals("phone")) {
                    if (!bleService.isScanning()) {
                        bleService.startScan();
                        setTimerRunning(true);
                    }
                    bleService.setAdvertisingMode(true);
                }
                transaction.show(adFragment);
                adFragment.setPolling(true);
                break;

            case 8:
                transaction.show(ppgSettingFragment);
                break;

            case 9:
                transaction.show(hrvSettingFragment);
                break;

            case 10:
                transaction.show(advancedFragment);
                break;

            default:
                currentMode = 1;
                transaction.show(hrmFragment);
                break;
        }
        if (mode != 7) {
            findViewById(R.id.rec_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.ble_btn).setVisibility(View.VISIBLE);
        }

        transaction.commit();
    }

    /**
     * Hiding also clears the heart-rate page's running flag and stops the advertising page's
     * polling. Since showFragment calls this first, polling stays on only while mode 7 is shown.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (hrmFragment != null) {
            if (hrmFragment.isRunning())
                hrmFragment.setRunning(false);
            transaction.hide(hrmFragment);
        }
        if (historyFragment != null) {
            transaction.hide(historyFragment);
        }
        if (waveFragment != null) {
            transaction.hide(waveFragment);
        }
        if (deviceListFragment != null) {
            transaction.hide(deviceListFragment);
        }
        if (adFragment != null) {
            transaction.hide(adFragment);
            adFragment.setPolling(false);
        }
        if (parameterFragment != null) {
            transaction.hide(parameterFragment);
        }
        if (diagnosisFragment != null) {
            transaction.hide(diagnosisFragment);
        }
        if (ppgSettingFragment != null) {
            transaction.hide(ppgSettingFragment);
        }
        if (hrvSettingFragment != null) {
            transaction.hide(hrvSettingFragment);
        }
        if (advancedFragment != null) {
            transaction.hide(advancedFragment);
        }
    }

    public void refreshPage() {
        showFragment(currentMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The PPG and HRV settings pages (8 and 9) go back to the parameter page (5). Otherwise an
     * open start drawer closes, and the activity is left only by a second press within two
     * seconds.
     */
    @Override
    public void onBackPressed() {
        if (currentMode == 8 || currentMode == 9) {
            // the settings pages go back to the parameter page
            currentMode = 5;
            showFragment(currentMode);
        } else {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                // press back twice within two seconds to leave
                long now = System.currentTimeMillis();
                long timeDiff = now - lastBackPressTime;

                // Example: presses 1500 ms apart exit on the second press, while presses 2500 ms
                // apart show the toast twice.
                if (timeDiff > 2000) {
                    Toast.makeText(this, getString(R.string.exit_tips, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
                    lastBackPressTime = now;
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the fragments, unregisters the receiver and the DFU listener, stops scanning and
        // advertising mode, closes and unbinds the service, and stops every loop and worker.
        super.onDestroy();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (hrmFragment != null) {
            transaction.remove(hrmFragment);
        }
        if (historyFragment != null) {
            transaction.remove(historyFragment);
        }
        if (waveFragment != null) {
            transaction.remove(waveFragment);
        }
        if (deviceListFragment != null) {
            transaction.remove(deviceListFragment);
        }
        if (adFragment != null) {
            transaction.remove(adFragment);
        }
        if (parameterFragment != null) {
            transaction.remove(parameterFragment);
        }
        if (diagnosisFragment != null) {
            transaction.remove(diagnosisFragment);
        }
        if (advancedFragment != null) {
            transaction.remove(advancedFragment);
        }
        if (bleReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(bleReceiver);
        }
        if (bleService != null) {
            bleService.setAdvertisingMode(false);
            if (bleService.isScanning()) {
                bleService.stopScan();
                setTimerRunning(false);
            }
            bleService.close();
            unbindService(serviceConnection);
            bleService = null;
        }
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuListener);

        if (bleScanList.isScanning()) {
            bleScanList.stopScan(false);
        }
        // Clearing the flags ends both executor loops after their current pass.
        if (bleLoopRunning) {
            bleLoopRunning = false;
        }
        if (dataLoopRunning) {
            dataLoopRunning = false;
        }
        // the worker threads end with this activity; the next one starts its own
        if (dataWorker != null) {
            // All four workers are created together in onCreate, so one null check covers them. It
            // fails only when onCreate finished early.
            dataWorker.stopRunning();
            bleCommandThread.stopRunning();
            recLogWorker.stopRunning();
            deviceInfoWorker.stopRunning();
        }
    }

    /**
     * Handles the toolbar buttons, the version label and the drawer menu. confirmed marks a page
     * change: the new page is shown, and onBackPressed then closes the drawer. The buttons clear
     * it, and so does a menu tap on the page already shown.
     */
    @Override
    public void onClick(View view) {
        boolean confirmed = true;
        int lastMode = currentMode;
        switch (view.getId()) {
            case R.id.ble_btn:

                // The scan button starts the service scan and the list timer if needed, then opens
                // the scan dialog with type 0. The page does not change.
                if (!bleService.isScanning()) {
                    bleService.startScan();
                    setTimerRunning(true);
                }
                bleScanList.startScan(MainActivity.this, handler, 0);

                confirmed = false;
                break;

            // The record button starts a recording when a device is connected. While a recording
            // runs, it asks for confirmation (type 4) before stopping, whether or not devices
            // remain. With nothing connected and nothing recording, code 30 reports that.
            case R.id.rec_btn:
                if (connectedDevices.size() > 0) {
                    if (!recording) {
                        if (hrmFragment != null) {
                            hrmFragment.startRecording();
                        }
                        recording = true;
                        recStartTime = System.currentTimeMillis();
                        findViewById(R.id.rec_btn).setBackgroundResource(R.mipmap.stop_record_button);
                    } else {
                        if (!confirmDialog.isShowing()) {
                            confirmDialog.show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.prompt_message_want_to_stop_record), 4, null);
                        }
                    }
                } else {
                    if (!recording) {
                        handler.sendEmptyMessage(30);
                    } else if (recording && !confirmDialog.isShowing()) {
                        confirmDialog.show(MainActivity.this, handler, getString(R.string.confirmation_message), getString(R.string.prompt_message_want_to_stop_record), 4, null);
                    }
                }
                confirmed = false;
                break;

            case R.id.tv_version:
            case R.id.iv_logo:
                // Toggles the library-version line. If present, the text is cut at its first
                // newline; if absent, the line is appended with the service's version.
                String txt = ((TextView) findViewById(R.id.tv_version)).getText().toString();

                if (txt.contains("Lib Version")) {
                    ((TextView) findViewById(R.id.tv_version)).setText(txt.substring(0, txt.indexOf("\n")));
                } else {
                    ((TextView) findViewById(R.id.tv_version)).setText(txt + "\nLib Version " + bleService.getLibraryVersion());
                }
                confirmed = false;
                break;

            // Each menu case changes currentMode only when it differs. The chosen page is then
            // shown by showFragment after the switch.
            case R.id.menu_hrm:
                if (currentMode != 1) {
                    currentMode = 1;
                    if (hrmFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        hrmFragment = HeartRateFragment.getInstance();
                        transaction.add(R.id.contentView, hrmFragment, HeartRateFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                } else {
                    confirmed = false;
                }
                break;

            case R.id.menu_history_record:
                if (currentMode != 2) {
                    currentMode = 2;
                    // historyReset forces a fresh history fragment. If a history load is running,
                    // its progress dialog shows again.
                    if (historyFragment == null || historyReset) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        historyReset = false;
                        historyFragment = HistoryFragment.getInstance();
                        transaction.add(R.id.contentView, historyFragment, HistoryFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                    if (historyFragment.isLoading()) {
                        showProgress(true, getString(R.string.load_history_data));
                    }
                } else {
                    confirmed = false;
                }
                break;

            case R.id.menu_wm:
                if (currentMode != 3) {
                    currentMode = 3;
                    if (waveFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        waveFragment = WaveformFragment.getInstance();
                        transaction.add(R.id.contentView, waveFragment, WaveformFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                } else {
                    confirmed = false;
                }
                break;

            case R.id.menu_rl:
                if (currentMode != 4) {
                    currentMode = 4;
                    if (deviceListFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        deviceListFragment = RecLogFragment.getInstance();
                        transaction.add(R.id.contentView, deviceListFragment, RecLogFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                    // The record-log page refreshes its list on entry. showFragment also starts
                    // scanning for mode 4.
                    deviceListFragment.refresh();
                } else {
                    confirmed = false;
                }
                break;

            case R.id.menu_ah:
                if (currentMode != 7) {
                    currentMode = 7;
                    if (adFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        adFragment = AdHrFragment.instance();
                        transaction.add(R.id.contentView, adFragment, AdHrFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                } else {
                    confirmed = false;
                }
                break;

            case R.id.menu_di:
                if (currentMode != 6) {
                    currentMode = 6;
                    if (diagnosisFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        diagnosisFragment = DiagnosisFragment.getInstance();
                        transaction.add(R.id.contentView, diagnosisFragment, DiagnosisFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                    // The diagnosis page polls only while visible. Leaving it turns polling off in
                    // the page-leave block below.
                    diagnosisFragment.setPollingEnabled(true);
                } else {
                    confirmed = false;
                }
                break;

            case R.id.menu_ps:
                if (currentMode != 5) {
                    currentMode = 5;
                    if (parameterFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        parameterFragment = ParameterSetFragment.getInstance(this);
                        transaction.add(R.id.contentView, parameterFragment, ParameterSetFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                } else {
                    confirmed = false;
                }
                break;

            case R.id.menu_at:
                if (currentMode != 10) {
                    currentMode = 10;
                    if (advancedFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        advancedFragment = AtTestFragment.getInstance();
                        transaction.add(R.id.contentView, advancedFragment, AtTestFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                } else {
                    confirmed = false;
                }
                break;

            // In cloud mode the bar logo counts taps. The first tap opens a ten-second window with
            // count 1, each later tap inside it adds one, and the fifth tap, when the count is 4,
            // shows the version toast. Outside cloud mode the method returns at once, skipping the
            // page-leave handling.
            case R.id.iv_barlogo:
                if (adFragment != null && adFragment.getMode().equals("cloud")) {
                    // count taps on the logo within a ten second window
                    if (cloudClickCount == 4 && lastCloudClickTime != 0 && System.currentTimeMillis() < lastCloudClickTime + 10000) {
                        Toast.makeText(MainActivity.this, "Show version", Toast.LENGTH_LONG).show();
                    } else if (lastCloudClickTime != 0 && System.currentTimeMillis() < lastCloudClickTime + 10000) {
                        cloudClickCount++;
                    } else if (lastCloudClickTime == 0 || System.currentTimeMillis() > lastCloudClickTime + 10000) {
                        lastCloudClickTime = System.currentTimeMillis();
                        cloudClickCount = 1;
                    }
                } else {
                    return;
                }
                confirmed = false;
                break;

            default:
                confirmed = false;
                break;
        }
        // Page-leave handling, chosen by the page that was left. It clears the waveform, resets
        // the test chart or stops diagnosis polling. Leaving the advertising page for any page but
        // the record log also ends advertising mode and scanning and prunes the side list.
        if (lastMode == 3 && currentMode != 3) {
            if (waveFragment != null) {
                waveFragment.clearWaveform();
            }
        } else if (lastMode == 10 && currentMode != 10) {
            if (advancedFragment != null) {
                advancedFragment.resetChart();
            }
        } else if (lastMode == 6 && currentMode != 6) {
            if (diagnosisFragment != null) {
                diagnosisFragment.setPollingEnabled(false);
            }
        } else if (lastMode == 7 && currentMode != 7 && currentMode != 4) {
            bleService.setAdvertisingMode(false);
            if (bleService.isScanning()) {
                bleService.stopScan();
                setTimerRunning(false);
            }
            if (adFragment != null) {
                lv.post(new Runnable() {
                    @Override
                    public void run() {
                        // keep only the list items that are still added as sensors
                        if (adFragment.getSensors().size() > 0) {
                            // An item is kept if some sensor has its address. Reaching the last
                            // sensor without a match removes the item, and i-- revisits the index
                            // the next item moved into. Example: items X and Y with sensor Y
                            // removes X, then checks Y at index 0 and keeps it.
                            for (int i = 0; i < deviceItems.size(); i++) {
                                for (int j = 0; j < adFragment.getSensors().size(); j++) {
                                    if (deviceItems.get(i).getDeviceAddress().equals(adFragment.getSensors().get(j).getDeviceAddress())) {
                                        break;
                                    }
                                    if (j == adFragment.getSensors().size() - 1) {
                                        deviceItems.remove(i);
                                        i--;
                                        break;
                                    }
                                }
                            }
                        } else {
                            deviceItems.clear();
                        }
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        // After a menu choice, onBackPressed closes the drawer when it is open.
        if (confirmed) {
            showFragment(currentMode);
            onBackPressed();
        }
    }

    /**
     * onCreate only issues request code 4. Its results are mapped by permission name, and each of
     * the three permissions gets one toast saying whether it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, R.string.coarse_location_permission, Toast.LENGTH_SHORT).show();
                }
                break;

            case 2:
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, R.string.read_storage_permission, Toast.LENGTH_SHORT).show();
                }
                break;

            case 3:
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, R.string.storage_permission, Toast.LENGTH_SHORT).show();
                }
                break;

            case 4:
                HashMap<String, Integer> permissionMap = new HashMap<String, Integer>();
                if (grantResults.length > 0) {
                    // permissions and grantResults are parallel arrays of the same length, so
                    // index i pairs a name with its result.
                    for (int i = 0; i < permissions.length; i++) {
                        permissionMap.put(permissions[i], grantResults[i]);
                    }
                    if (permissionMap.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) && permissionMap.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.coarse_location_permission, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.enable_message_coarse_location_permission, Toast.LENGTH_SHORT).show();
                    }

                    if (permissionMap.containsKey(Manifest.permission.READ_EXTERNAL_STORAGE) && permissionMap.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.read_storage_permission, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.enable_message_read_storage_permission, Toast.LENGTH_SHORT).show();
                    }

                    if (permissionMap.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE) && permissionMap.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.storage_permission, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.enable_message_storage_permission, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Pushes device-list changes to every page that shows devices. Callers use it after changing
     * connectedDevices, the record-log map or a device's readiness.
     */
    public void refreshViews() {
        if (hrmFragment != null) {
            hrmFragment.updateData();
        }
        if (waveFragment != null) {
            waveFragment.updateDeviceList();
        }
        if (deviceListFragment != null) {
            deviceListFragment.reloadDevices();
        }
        if (diagnosisFragment != null) {
            diagnosisFragment.updateDeviceList();
        }
        if (advancedFragment != null) {
            advancedFragment.refreshDevices();
        }
        // A pending stop of the data worker's sampling runs once the last connected device is
        // gone.
        if (connectedDevices.size() == 0 && stopPending) {
            stopPending = false;
            stopProcessing();
        }
        if (ppgSettingFragment != null) {
            ppgSettingFragment.refreshDevices();
        }
        if (hrvSettingFragment != null) {
            hrvSettingFragment.refreshDevices();
        }
    }

    /**
     * Routes one data event to the visible page only, so other pages miss it. The one exception is
     * the waveform page, which always receives waveform data.
     */
    private void dispatchData(String pAddress, String dataType, String content) {
        // waveform data always reaches the waveform page
        if (dataType.equals("taltero.bluetooth.le.DATA_TYPE_WAVEFORM_MODE") && currentMode != 3 && waveFragment != null) {
            // Waveform data is delivered here only when page 3 is not visible, because case 3
            // below already hands every event to that page. Without the guard page 3 would get
            // each waveform event twice.
            waveFragment.handleDataEvent(pAddress, dataType, content);
        }

        switch (currentMode) {
            case 1:
                if (hrmFragment != null) {
                    hrmFragment.onDataReceived(pAddress, dataType, content);
                }
                break;

            case 3:
                if (waveFragment != null) {
                    waveFragment.handleDataEvent(pAddress, dataType, content);
                }
                break;

            case 4:
                if (deviceListFragment != null) {
                    deviceListFragment.onDataReceived(pAddress, dataType, content);
                }
                break;

            case 6:
                if (diagnosisFragment != null) {
                    diagnosisFragment.handleDeviceData(pAddress, dataType, content);
                }
                break;

            case 8:
                if (ppgSettingFragment != null) {
                    ppgSettingFragment.onDeviceData(pAddress, dataType, content);
                }
                break;

            case 9:
                if (hrvSettingFragment != null) {
                    hrvSettingFragment.onDataReceived(pAddress, dataType, content);
                }
                break;

            case 10:
                if (advancedFragment != null) {
                    advancedFragment.onBleData(pAddress, dataType, content);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Posts to the UI thread, so any thread may call it. A show request while a dialog is up is
     * ignored and keeps the earlier message. A hide request with nothing showing does nothing.
     */
    public void showProgress(final boolean show, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show && !LoadingDialog.getInstance().isShowing()) {
                    LoadingDialog.getInstance().show(MainActivity.this, message, getOrientation());
                } else if (!show && LoadingDialog.getInstance().isShowing()) {
                    LoadingDialog.getInstance().dismiss();
                }
            }
        });
    }

    /**
     * Used for record-log reads. It schedules a connection attempt unless the service already
     * lists the address, then asks the service to start reading the record log.
     */
    public void connectDevice(String address) {
        // schedule a connection check unless the device is already connected
        if (bleService.getDeviceList().size() > 0) {
            // The loop stops early at a matching address, so reaching the last index without a
            // match means the address is not connected. Example: with list A, B, address C fires
            // at i = 1, while address B stops the loop at i = 1 without firing.
            for (int i = 0; i < bleService.getDeviceList().size() && !bleService.getDeviceList().get(i).getAddress().equals(address); i++) {
                if (i == bleService.getDeviceList().size() - 1) {
                    if (!connectingFlags.containsKey(address)) {
                        connectingFlags.put(address, false);
                    }
                    if (!checkScheduled) {
                        checkScheduled = true;
                        handler.post(checkConnectionRunnable);
                    }
                    break;
                }
            }
        } else {
            // An empty device list means nothing is connected, so the attempt is scheduled
            // directly, with the flag false until a scan sees the device.
            if (!connectingFlags.containsKey(address)) {
                connectingFlags.put(address, false);
            }
            if (!checkScheduled) {
                checkScheduled = true;
                handler.post(checkConnectionRunnable);
            }
        }
        // startRecLog is called whether or not a connection exists yet.
        bleService.startRecLog(address);
    }

    /**
     * One pass of the connection check, reposted every second while any step asks for it. Deferred
     * disconnects go first, so their addresses enter disconnectingDevices and leave
     * connectedDevices in the same pass, before the per-device checks run.
     */
    private Runnable checkConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            boolean keepChecking = true;
            if (bleService != null) {
                try {
                    // Only addresses the service still lists are disconnected. Each pending
                    // address that is also connected frees its colour slot and is queued for
                    // removal.
                    if (pendingDisconnects.size() > 0) {
                        for (String address : pendingDisconnects.keySet()) {
                            if (bleService.getDeviceList().size() > 0) {
                                for (int i = 0; i < bleService.getDeviceList().size(); i++) {
                                    if (bleService.getDeviceList().get(i).getAddress().equals(address)) {
                                        bleService.disconnect(address);
                                        break;
                                    }
                                }
                            }
                            if (connectedDevices.containsKey(address)) {
                                for (Integer slot : Constants.lineStyles.keySet()) {
                                    if (Constants.lineStyles.get(slot).getColor() == connectedDevices.get(address).getMode()) {
                                        Constants.lineStyles.put(slot, new Constants.ChartLineStyle(Constants.lineStyles.get(slot).getColor(), false));
                                        break;
                                    }
                                }
                                if (!disconnectingDevices.containsKey(address)) {
                                    disconnectingDevices.put(address, address);
                                }
                                refreshViews();
                            }
                        }
                        pendingDisconnects.clear();
                    }

                    // Removal runs while iterating disconnectingDevices, so the keys are collected
                    // in delItems and deleted afterwards. Removing from a HashMap during its own
                    // iteration would throw ConcurrentModificationException. Every key is
                    // collected, so the map ends empty.
                    if (disconnectingDevices.size() > 0) {
                        HashMap<String, String> delItems = new HashMap<String, String>();
                        for (String address : disconnectingDevices.keySet()) {
                            if (connectedDevices.containsKey(address)) {
                                connectedDevices.remove(address);
                                refreshViews();
                                delItems.put(address, address);
                            } else {
                                delItems.put(address, address);
                            }
                            // Once an address is no longer connected, a busy record-log entry for
                            // it returns to idle and its sensor state is reset.
                            if (!connectedDevices.containsKey(address) && deviceListFragment.getDevices().containsKey(address) && deviceListFragment.getDevices().get(address).getState() != Constants.stateIdle) {
                                deviceListFragment.getDevices().get(address).setState(Constants.stateIdle);
                                deviceListFragment.getDevices().get(address).resetSensorState();
                                deviceListFragment.refresh();
                            }
                        }
                        if (delItems.size() > 0) {
                            for (String address : delItems.keySet()) {
                                if (disconnectingDevices.containsKey(address)) {
                                    disconnectingDevices.remove(address);
                                }
                            }
                        }
                    }
                    // ct becomes true if any device asks for another pass. Every device is still
                    // checked, because each call may enable notifications or advance a timeout.
                    boolean ct = false;
                    if (connectedDevices.size() > 0) {
                        for (String address : connectedDevices.keySet()) {
                            boolean state = checkDeviceState(connectedDevices, address, true);
                            ct = ct || state;
                        }
                    }
                    // Record-log entries that are not connected devices and are not idle are
                    // checked with baseService false.
                    if (deviceListFragment != null && deviceListFragment.getDevices().size() > 0) {
                        for (String address : deviceListFragment.getDevices().keySet()) {
                            if (!connectedDevices.containsKey(address) && deviceListFragment.getDevices().get(address).getState() != Constants.stateIdle) {
                                boolean state = checkDeviceState(deviceListFragment.getDevices(), address, false);
                                ct = ct || state;
                            }
                        }
                    }

                    // drop connections nothing is tracking
                    if (bleService.getDeviceList().size() > 0) {
                        for (int i = 0; i < bleService.getDeviceList().size(); i++) {
                            // A connection is kept only if connectedDevices, the record-log map or
                            // adRecoveryQueue knows its address. Dropping one asks for another
                            // pass, so the result is seen next time.
                            String address = bleService.getDeviceList().get(i).getAddress();
                            if (!connectedDevices.containsKey(address) && !deviceListFragment.getDevices().containsKey(address) && !adRecoveryQueue.containsKey(address)) {
                                bleService.disconnect(address);
                                ct = true;
                            }
                        }
                    }
                    keepChecking = ct;
                } catch (Exception e) {
                    // a failed pass keeps the check scheduled
                }
            }
            // An exception or a missing service leaves keepChecking true, so the check retries a
            // second later. Only a completed pass with nothing to do clears checkScheduled.
            if (keepChecking) {
                handler.postDelayed(this, 1000);
            } else {
                checkScheduled = false;
            }
        }
    };

    /**
     * Opens the advertising-sensor scan dialog (type 1), starting the service scan and the list
     * timer first if needed.
     */
    public void startAdScan() {
        if (!bleService.isScanning()) {
            bleService.startScan();
            setTimerRunning(true);
        }
        adScanList.startScan(this, handler, 1);
    }

    /**
     * Every second, repaints the scan dialog while it scans and, on page 7, the side list.
     * setTimerRunning starts and stops it. It runs on the main handler, so the runOnUiThread calls
     * execute directly.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (bleScanList.isScanning()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bleScanList.refresh();
                    }
                });
            }
            if (currentMode == 7) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Serves adRecoveryQueue one address at a time. It pauses the sensor at the queued index,
     * marks the record-log entry as loading, and schedules a connection if the service does not
     * list the address; GATT_CONNECTED then starts the recovery read. A failure reply clears
     * adRecovering but leaves the address queued, so a later run starts it again.
     */
    private Runnable recoveryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!adRecovering) {
                Iterator<String> iterator = adRecoveryQueue.keySet().iterator();
                if (iterator.hasNext()) {
                    String address = iterator.next();
                    adRecovering = true;
                    int index = adRecoveryQueue.get(address);
                    adFragment.getSensors().get(index).setPaused(true);
                    if (deviceListFragment != null) {
                        if (deviceListFragment.getDevices().size() > 0 && deviceListFragment.getDevices().containsKey(address)) {
                            deviceListFragment.getDevices().get(address).setState(Constants.STATE_LOADING);
                        }
                        deviceListFragment.refresh();
                    }
                    if (bleService.getDeviceList().size() > 0) {
                        // Same not-listed test as connectDevice: the schedule step runs only after
                        // the last listed address fails to match.
                        for (int i = 0; i < bleService.getDeviceList().size() && !bleService.getDeviceList().get(i).getAddress().equals(address); i++) {
                            if (i == bleService.getDeviceList().size() - 1) {
                                if (!connectingFlags.containsKey(address)) {
                                    connectingFlags.put(address, false);
                                }
                                if (!checkScheduled) {
                                    checkScheduled = true;
                                    handler.post(checkConnectionRunnable);
                                }
                                break;
                            }
                        }
                    } else {
                        if (!connectingFlags.containsKey(address)) {
                            connectingFlags.put(address, false);
                        }
                        if (!checkScheduled) {
                            checkScheduled = true;
                            handler.post(checkConnectionRunnable);
                        }
                    }
                }
            }
            // Keeps reposting itself while a recovery runs or addresses wait.
            // setAdRecovering(false) empties the queue and so ends it on the next run.
            if (adRecovering || adRecoveryQueue.size() > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Local broadcasts are delivered on the main thread, so onReceive only queues them and leaves
     * the parsing to the executor loops.
     */
    private class BleBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("taltero.bluetooth.le.MESSAGE")) {
                adIntentQueue.add(intent);
            } else {
                bleIntentQueue.add(intent);
            }
        }
    }

    /**
     * Drains bleIntentQueue on an executor thread. Each pass handles one intent and then sleeps 10
     * ms, so a loop handles at most about 100 intents a second; passes that end in continue skip
     * the sleep. Each action updates the shared maps and scan dialogs, posts handler codes or
     * passes work to the worker threads.
     */
    private Runnable bleRunnable = new Runnable() {
        @Override
        public void run() {
            while (bleLoopRunning) {
                if (bleIntentQueue.size() > 0) {
                    Intent msg = bleIntentQueue.poll();
                    Bundle bundle = msg.getExtras();
                    String action = msg.getAction();
                    // SCAN_BLE is one scan result, carrying the device, its rssi and optional
                    // status flags. A result without a device is skipped.
                    if (action.equals("taltero.bluetooth.le.SCAN_BLE")) {
                        BluetoothDevice device = bundle.getParcelable("device");
                        if (device == null) {
                            continue;
                        }
                        // Seeing the device switches a waiting attempt's flag to true, so the
                        // retry runnable starts calling connect.
                        if (connectingFlags.containsKey(device.getAddress())) {
                            connectingFlags.put(device.getAddress(), true);
                        }
                        boolean recLog = false;
                        if (bundle.containsKey("RecLogStatus")) {
                            recLog = bundle.getBoolean("RecLogStatus");
                        }

                        // A connected device that was reading and now reports a record log becomes
                        // idle and stores the session flag. It then triggers code 10, the load
                        // prompt.
                        if (connectedDevices.containsKey(device.getAddress()) && connectedDevices.get(device.getAddress()).getState() == Constants.STATE_READING) {
                            if (bundle.containsKey("RecLogStatus") && bundle.getBoolean("RecLogStatus")) {
                                connectedDevices.get(device.getAddress()).setState(Constants.stateIdle);
                                connectedDevices.get(device.getAddress()).setSessionActive(recLog);
                                Message msgNew = new Message();
                                msgNew.what = 10;
                                Bundle data = new Bundle();
                                data.putString(Constants.KEY_ADDRESS, device.getAddress());
                                msgNew.obj = data;
                                handler.sendMessage(msgNew);
                            }
                        }
                        // On the record-log page, unconnected devices are ticked according to
                        // their record-log flag.
                        if (currentMode == 4 && deviceListFragment != null && !connectedDevices.containsKey(device.getAddress())) {
                            deviceListFragment.setDeviceChecked(device.getAddress(), recLog);
                        }

                        // Advertising results (AdStatus true) update the rssi label of a known
                        // row, or append a new row once the last row fails to match. The connected
                        // mark changes only for devices not in connectedDevices.
                        if (adScanList != null && adScanList.getDevices() != null && adScanList.isScanning()) {
                            if (bundle.containsKey("AdStatus") && bundle.getBoolean("AdStatus")) {
                                synchronized (adScanList) {
                                    if (adScanList.getDevices().size() > 0) {
                                        for (int i = 0; i < adScanList.getDevices().size(); i++) {
                                            if (adScanList.getDevices().get(i).getDeviceAddress().equals(device.getAddress())) {
                                                adScanList.getDevices().get(i).setAlias(String.valueOf(bundle.getInt("rssi")));
                                                if (!connectedDevices.containsKey(device.getAddress())) {
                                                    adScanList.getDevices().get(i).setConnected(recLog);
                                                }
                                                break;
                                            }
                                            if (i == adScanList.getDevices().size() - 1) {
                                                adScanList.addDevice(new ScannedDevice(MainActivity.this, device, String.valueOf(bundle.getInt("rssi")), recLog, false), bundle);
                                            }
                                        }
                                    } else {
                                        adScanList.addDevice(new ScannedDevice(MainActivity.this, device, String.valueOf(bundle.getInt("rssi")), recLog, false), bundle);
                                    }
                                }
                            }
                        }

                        // The connectable scan dialog is updated the same way, but without the
                        // AdStatus filter.
                        if (bleScanList != null && bleScanList.getDevices() != null && bleScanList.isScanning()) {
                            synchronized (bleScanList) {
                                if (bleScanList.getDevices().size() > 0) {
                                    for (int i = 0; i < bleScanList.getDevices().size(); i++) {
                                        if (bleScanList.getDevices().get(i).getDeviceAddress().equals(device.getAddress())) {
                                            bleScanList.getDevices().get(i).setAlias(String.valueOf(bundle.getInt("rssi")));
                                            if (!connectedDevices.containsKey(device.getAddress())) {
                                                bleScanList.getDevices().get(i).setConnected(recLog);
                                            }
                                            break;
                                        }
                                        if (i == bleScanList.getDevices().size() - 1) {
                                            bleScanList.addDevice(new ScannedDevice(MainActivity.this, device, String.valueOf(bundle.getInt("rssi")), recLog, false), bundle);
                                        }
                                    }
                                } else {
                                    bleScanList.addDevice(new ScannedDevice(MainActivity.this, device, String.valueOf(bundle.getInt("rssi")), recLog, false), bundle);
                                }
                            }
                        }
                    } else if (action.equals("taltero.bluetooth.le.MESSAGE")) {
                        // these are handled by the data loop
                    } else if (action.equals("taltero.bluetooth.le.RECLOG")) {
                        // RECLOG is the reply to a record-log read. It is either a fixed status
                        // text or a success text followed by a newline and the data.
                        if (bundle.containsKey("macAddress") && bundle.containsKey("taltero.bluetooth.le.EXTRA_DATA")) {
                            String macAddress = bundle.getString("macAddress");
                            String content = bundle.getString("taltero.bluetooth.le.EXTRA_DATA");

                            // Each failure reply posts its code (53 no log, 54 failure, 7 timeout,
                            // 57 unsupported), returns the page entry to idle, and closes a
                            // connection that was opened only for the read.
                            if (content.equals("No Rec Log.")) {
                                Message msgNew = new Message();
                                msgNew.what = 53;
                                Bundle data = new Bundle();
                                data.putString(Constants.KEY_ADDRESS, macAddress);
                                msgNew.obj = data;
                                handler.sendMessage(msgNew);
                                if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                                    deviceListFragment.getDevices().get(macAddress).setState(Constants.stateIdle);
                                    deviceListFragment.refresh();
                                }
                                if (!connectedDevices.containsKey(macAddress)) {
                                    bleService.disconnect(macAddress);
                                }
                            } else if (content.equals("Read Rec Log failure.")) {
                                Message msgNew = new Message();
                                msgNew.what = 54;
                                Bundle data = new Bundle();
                                data.putString(Constants.KEY_ADDRESS, macAddress);
                                msgNew.obj = data;
                                handler.sendMessage(msgNew);
                                if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                                    deviceListFragment.getDevices().get(macAddress).setState(Constants.stateIdle);
                                    deviceListFragment.refresh();
                                }
                                if (!connectedDevices.containsKey(macAddress)) {
                                    bleService.disconnect(macAddress);
                                }
                            } else if (content.equals("Read Rec Log Timeout.")) {
                                Message msgNew = new Message();
                                msgNew.what = 7;
                                Bundle data = new Bundle();
                                data.putString(Constants.KEY_ADDRESS, macAddress);
                                msgNew.obj = data;
                                handler.sendMessage(msgNew);
                                if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                                    deviceListFragment.getDevices().get(macAddress).setState(Constants.stateIdle);
                                    deviceListFragment.refresh();
                                }
                                if (!connectedDevices.containsKey(macAddress)) {
                                    bleService.disconnect(macAddress);
                                }
                            } else if (content.contains("Read Rec Log Success.")) {
                                // A success whose text after the first newline is "[]" is treated
                                // as having no log.
                                if (content.substring(content.indexOf("\n") + 1).equals("[]")) {
                                    Message msgNew = new Message();
                                    msgNew.what = 53;
                                    Bundle data = new Bundle();
                                    data.putString(Constants.KEY_ADDRESS, macAddress);
                                    msgNew.obj = data;
                                    handler.sendMessage(msgNew);
                                    if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                                        deviceListFragment.getDevices().get(macAddress).setState(Constants.stateIdle);
                                        deviceListFragment.refresh();
                                    }
                                    if (!connectedDevices.containsKey(macAddress)) {
                                        bleService.disconnect(macAddress);
                                    }
                                    continue;
                                }
                                // The name comes from the service's device list, and a reply
                                // without one is dropped. The payload handed to the export thread
                                // starts at the newline itself.
                                String deviceName = "";
                                if (bleService.getDeviceList().size() > 0) {
                                    for (int i = 0; i < bleService.getDeviceList().size(); i++) {
                                        if (bleService.getDeviceList().get(i).getAddress().equals(macAddress)) {
                                            deviceName = bleService.getDeviceList().get(i).getName();
                                            break;
                                        }
                                    }
                                }
                                if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                                    deviceListFragment.getDevices().get(macAddress).setSessionActive(false);
                                    deviceListFragment.refresh();
                                }
                                if (deviceName.equals("")) {
                                    continue;
                                }
                                recLogWorker.enqueue(new JsonMessage(deviceName, macAddress, content.substring(content.indexOf("\n")), Constants.EVENT_REC_LOG));
                            } else if (content.equals("No support rec log.")) {
                                Message msgNew = new Message();
                                msgNew.what = 57;
                                Bundle data = new Bundle();
                                data.putString(Constants.KEY_ADDRESS, macAddress);
                                msgNew.obj = data;
                                handler.sendMessage(msgNew);
                                if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                                    deviceListFragment.getDevices().get(macAddress).setState(Constants.stateIdle);
                                    deviceListFragment.refresh();
                                }
                                if (!connectedDevices.containsKey(macAddress)) {
                                    bleService.disconnect(macAddress);
                                }
                            } else if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(macAddress)) {
                                // Any other text is passed to the record-log page as the device's
                                // status.
                                deviceListFragment.setDeviceStatus(macAddress, content);
                            }
                        }
                    } else if (action.equals("taltero.bluetooth.le.HR_RECOVERY")) {
                        // HR_RECOVERY is the reply to startHrRecovery for an advertising sensor.
                        // Its success payload is JSON after the first newline, holding StartTime
                        // and an array under the EXTRA_DATA key.
                        if (bundle.containsKey("macAddress") && bundle.containsKey("taltero.bluetooth.le.EXTRA_DATA")) {
                            String deviceAddress = bundle.getString("macAddress");
                            String content = bundle.getString("taltero.bluetooth.le.EXTRA_DATA");

                            if (content.contains("Read Rec Log Success.")) {
                                String jsonStr = bundle.getString("taltero.bluetooth.le.EXTRA_DATA").substring(bundle.getString("taltero.bluetooth.le.EXTRA_DATA").indexOf("\n") + 1);
                                JSONArray hrData = new JSONArray();
                                long startTime = 0;
                                // A parse failure leaves startTime at 0 and the array empty, so no
                                // values are written.
                                try {
                                    JSONObject json = new JSONObject(jsonStr);
                                    if (json.has("StartTime")) {
                                        startTime = json.getLong("StartTime");
                                    }
                                    if (json.has("taltero.bluetooth.le.EXTRA_DATA")) {
                                        hrData = json.getJSONArray("taltero.bluetooth.le.EXTRA_DATA");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // fill the recovered heart rates into the sensor's chart data
                                if (adFragment != null && adFragment.getSensors().size() > 0 && hrData.length() > 0) {
                                    for (int i = 0; i < adFragment.getSensors().size(); i++) {
                                        if (adFragment.getSensors().get(i).getDeviceAddress().equals(deviceAddress)) {
                                            adFragment.getSensors().get(i).setTargetLevel(Constants.timeFormat.format(System.currentTimeMillis()));
                                            // offset is the whole seconds from the advertising
                                            // recording's start to the log's start, or 0 if the
                                            // log began earlier. Example: a recording start of
                                            // 1,000,000 ms and a StartTime of 1,065,000 ms give
                                            // offset 65, so the first value is passed with
                                            // position 65 and the next with 66.
                                            int offset = (startTime > adFragment.getRecStartTime()) ? (int) ((startTime - adFragment.getRecStartTime()) / 1000) : 0;
                                            System.out.println("Ad Rec Start Time " + adFragment.getRecStartTime() + ", StartTime " + startTime + ", XY Map " + adFragment.getSensors().get(i).getPrimaryBuffer().h() + ", Index " + offset + ", Response recovery data len " + hrData.length());
                                            for (int j = 0; j < hrData.length(); j++) {
                                                try {
                                                    adFragment.getSensors().get(i).getPrimaryBuffer().f().a(offset + j, Double.valueOf((double) offset + j), Double.valueOf(hrData.getInt(j)));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Zeroing the start timestamp keeps dataRunnable from
                                            // queuing this sensor again. The sensor is then
                                            // unpaused, its seconds reset, and its queue entry and
                                            // adFragment's lost count each drop by one.
                                            adFragment.getSensors().get(i).setStartTimestamp(0);
                                            adFragment.getSensors().get(i).setPaused(false);
                                            adFragment.getSensors().get(i).resetSeconds();
                                            if (adRecoveryQueue.containsKey(deviceAddress)) {
                                                adRecoveryQueue.remove(deviceAddress);
                                                adFragment.decrementLostCount();
                                            }
                                            adRecovering = false;
                                            break;
                                        }
                                    }
                                }
                                if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(deviceAddress)) {
                                    deviceListFragment.getDevices().get(deviceAddress).setState(Constants.stateIdle);
                                    deviceListFragment.refresh();
                                }
                            } else if (bundle.getString("taltero.bluetooth.le.EXTRA_DATA").equals("No support rec log.") || bundle.getString("taltero.bluetooth.le.EXTRA_DATA").equals("Read Rec Log failure.") || bundle.getString("taltero.bluetooth.le.EXTRA_DATA").equals("No Rec Log.") || bundle.getString("taltero.bluetooth.le.EXTRA_DATA").equals("Read Rec Log Timeout.")) {
                                // The four failure texts end the current recovery and idle the
                                // page entry.
                                System.out.println(bundle.getString("taltero.bluetooth.le.EXTRA_DATA"));
                                adRecovering = false;
                                if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(deviceAddress)) {
                                    deviceListFragment.getDevices().get(deviceAddress).setState(Constants.stateIdle);
                                    deviceListFragment.refresh();
                                }
                            }
                        }

                    } else if (action.equals("taltero.bluetooth.le.ACTION_GATT_CONNECTED")) {
                        // GATT_CONNECTED means the connection succeeded. Removing the connecting
                        // flag stops checkDeviceState's retry runnable.
                        BluetoothDevice device = bundle.getParcelable("device");
                        if (connectingFlags.containsKey(device.getAddress())) {
                            connectingFlags.remove(device.getAddress());
                        }
                        if (connectedDevices.size() > 0) {
                            if (connectedDevices.containsKey(device.getAddress())) {
                                connectedDevices.get(device.getAddress()).setReady(true);
                                // During a firmware upgrade, when the output mode is not
                                // STATE_CONNECTED, nothing more is done for this device.
                                if (connectedDevices.get(device.getAddress()).getOutputMode() != Constants.STATE_CONNECTED) {
                                    continue;
                                }
                            }
                            if (!bleService.isWorkerActive()) {
                                bleService.setWorkerActive(true);
                            }
                            refreshViews();
                        }
                        if (deviceListFragment != null && deviceListFragment.getDevices().containsKey(device.getAddress())) {
                            deviceListFragment.getDevices().get(device.getAddress()).setReady(true);
                        }
                        // While adFragment records, a sensor that reconnects starts heart-rate
                        // recovery from its start timestamp when its stable count is 15 or it is
                        // queued for recovery.
                        if (adFragment.isRecording()) {
                            for (int i = 0; i < adFragment.getSensors().size(); i++) {
                                if (adFragment.getSensors().get(i).getDeviceAddress().equals(device.getAddress())) {
                                    if (adFragment.getSensors().get(i).getStableCount() != 15 && !adRecoveryQueue.containsKey(device.getAddress())) {
                                        break;
                                    }
                                    bleService.startHrRecovery(device.getAddress(), adFragment.getSensors().get(i).getStartTimestamp());
                                    break;
                                }
                            }
                        }
                    } else if (action.equals("taltero.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                        // GATT_DISCONNECTED restarts scanning when the scan dialog or page 7 or 4
                        // needs it.
                        BluetoothDevice device = bundle.getParcelable("device");
                        if ((bleScanList != null || currentMode == 7 || currentMode == 4) && (bleScanList.isScanning() || currentMode == 7 || currentMode == 4) && !bleService.isScanning()) {
                            bleService.startScan();
                            setTimerRunning(true);
                        }
                        // With no connected devices, no record-log entries and no sensors, the
                        // service's worker is switched off.
                        if (connectedDevices.size() <= 0 && deviceListFragment.getDevices().size() <= 0 && adFragment.getSensors().size() <= 0) {
                            if (bleService.isWorkerActive()) {
                                bleService.setWorkerActive(false);
                            }
                            refreshViews();
                        } else {
                            // reconnect devices that dropped unexpectedly
                            if (connectedDevices.containsKey(device.getAddress()) && (connectedDevices.get(device.getAddress()).getOutputMode() == Constants.STATE_CONNECTED || connectedDevices.get(device.getAddress()).getOutputMode() == Constants.STATE_DFU_COMPLETED)) {
                                // Only devices in the normal or DFU-completed mode reconnect. Such
                                // a device is marked not ready, any lingering GATT connection is
                                // closed, and its flag is set to wait for a scan hit before
                                // scanning and the check start.
                                if (connectedDevices.containsKey(device.getAddress())) {
                                    connectedDevices.get(device.getAddress()).setReady(false);
                                }
                                if (bleService.getDeviceList().size() > 0) {
                                    for (int i = 0; i < bleService.getDeviceList().size(); i++) {
                                        if (bleService.getDeviceList().get(i).getAddress().equals(device.getAddress())) {
                                            bleService.disconnect(device.getAddress());
                                            break;
                                        }
                                    }
                                }
                                refreshViews();
                                if (!connectingFlags.containsKey(device.getAddress())) {
                                    connectingFlags.put(device.getAddress(), false);
                                }
                                if (!bleService.isScanning()) {
                                    bleService.startScan();
                                    setTimerRunning(true);
                                }
                                if (!checkScheduled) {
                                    checkScheduled = true;
                                    handler.post(checkConnectionRunnable);
                                }
                            } else {
                                refreshViews();
                            }
                            // Record-log entries reconnect in the same way.
                            if (deviceListFragment.getDevices().containsKey(device.getAddress())) {
                                if (deviceListFragment.getDevices().containsKey(device.getAddress())) {
                                    deviceListFragment.getDevices().get(device.getAddress()).setReady(false);
                                }
                                if (bleService.getDeviceList().size() > 0) {
                                    for (int i = 0; i < bleService.getDeviceList().size(); i++) {
                                        if (bleService.getDeviceList().get(i).getAddress().equals(device.getAddress())) {
                                            bleService.disconnect(device.getAddress());
                                            break;
                                        }
                                    }
                                }
                                refreshViews();
                                if (!connectingFlags.containsKey(device.getAddress())) {
                                    connectingFlags.put(device.getAddress(), false);
                                }

                                if (!bleService.isScanning()) {
                                    bleService.startScan();
                                    setTimerRunning(true);
                                }
                                if (!checkScheduled) {
                                    checkScheduled = true;
                                    handler.post(checkConnectionRunnable);
                                }
                            } else {
                                refreshViews();
                            }
                            // Advertising sensors depend on scan results, so scanning resumes
                            // while any sensor is added.
                            if (adFragment != null && adFragment.getSensors().size() > 0 && !bleService.isScanning()) {
                                bleService.startScan();
                                setTimerRunning(true);
                            }
                        }
                    } else if (action.equals("taltero.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                        // SERVICES_DISCOVERED first settles scanning. In cloud mode it stops when
                        // no page or queued command needs results, and it starts when page 7, page
                        // 4 or a queued command needs them.
                        BluetoothDevice device = bundle.getParcelable("device");
                        if (bleScanList != null) {
                            if (bleScanList.isScanning()) {
                                if (!bleService.isScanning()) {
                                    bleService.startScan();
                                    setTimerRunning(true);
                                }
                            } else if (bleService.isScanning() && currentMode != 7 && currentMode != 4 && adFragment.getMode().equals("cloud") && bleCommandThread != null && bleCommandThread.addressCount() == 0) {
                                bleService.stopScan();
                                setTimerRunning(false);
                            } else if (!bleService.isScanning() && (currentMode == 7 || currentMode == 4 || bleCommandThread != null && bleCommandThread.addressCount() > 0)) {
                                bleService.startScan();
                                setTimerRunning(true);
                            }
                        }
                        // A tracked device resets its sensor state and schedules a check pass.
                        // That pass enables its notifications once the device is ready.
                        if ((connectedDevices.size() > 0 || deviceListFragment.getDevices().size() > 0) && (connectedDevices.containsKey(device.getAddress()) || deviceListFragment.getDevices().containsKey(device.getAddress()))) {
                            if (connectedDevices.containsKey(device.getAddress())) {
                                connectedDevices.get(device.getAddress()).resetSensorState();
                            }
                            if (!connectedDevices.containsKey(device.getAddress()) && deviceListFragment.getDevices().containsKey(device.getAddress())) {
                                deviceListFragment.getDevices().get(device.getAddress()).resetSensorState();
                            }
                            if (!checkScheduled) {
                                checkScheduled = true;
                                handler.post(checkConnectionRunnable);
                            }
                        }
                    } else if (action.equals("taltero.bluetooth.le.ACTION_DATA_AVAILABLE") && bundle != null && bleService.getDeviceList().size() > 0) {
                        // Only events from addresses the service lists, with the address, type and
                        // content all present, reach dataWorker.
                        for (int i = 0; i < bleService.getDeviceList().size(); i++) {
                            if (bleService.getDeviceList().get(i).getAddress().equals(bundle.getString("macAddress"))) {
                                if (bundle.getString("macAddress") != null && bundle.getString("taltero.bluetooth.le.DATA_TYPE") != null && bundle.getString("taltero.bluetooth.le.EXTRA_DATA") != null) {
                                    dataWorker.enqueue(new BleEvent(bundle.getString("macAddress"), bundle.getString("taltero.bluetooth.le.DATA_TYPE"), bundle.getString("taltero.bluetooth.le.EXTRA_DATA")));
                                }
                                break;
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Copies advertised measurements into the matching advertising sensor.
     */
    private Runnable dataRunnable = new Runnable() {
        @Override
        public void run() {
            // Drains adIntentQueue on the second executor thread, sleeping 10 ms per pass. Only
            // phone mode uses the values, and an intent without an address matches no sensor.
            while (dataLoopRunning) {
                if (adIntentQueue.size() > 0) {
                    Bundle bundle = adIntentQueue.poll().getExtras();
                    String address;
                    if (bundle.containsKey("macAddress")) {
                        address = bundle.getString("macAddress");
                    } else {
                        address = "";
                    }
                    if (adFragment != null && adFragment.getSensors().size() > 0 && adFragment.getMode().equals("phone")) {
                        for (int i = 0; i < adFragment.getSensors().size(); i++) {
                            if (adFragment.getSensors().get(i).getDeviceAddress().equals(address)) {
                                SessionData sensor = adFragment.getSensors().get(i);
                                // a sensor counted lost while recording is heard again: recover the heart rates it logged meanwhile
                                if (sensor.getStartTimestamp() != 0 && adFragment.isRecording() && !adRecoveryQueue.containsKey(address)) {
                                    // The stored index points into adFragment.getSensors(), and
                                    // recoveryRunnable uses it to pause that sensor.
                                    adRecoveryQueue.put(address, i);
                                    handler.post(recoveryRunnable);
                                }
                                // Each present extra is copied into the sensor as text. SDNN, LF
                                // and HF are formatted with Locale.US, so 12.5 always becomes
                                // "12.50" with a dot.
                                if (bundle.containsKey("HR")) {
                                    sensor.setCurrentValue(String.valueOf(bundle.get("HR")));
                                }
                                if (bundle.containsKey("STEP")) {
                                    sensor.setStepCount(String.valueOf(bundle.getInt("STEP")));
                                }
                                if (bundle.containsKey("SQ")) {
                                    sensor.setCadence(String.valueOf(bundle.getInt("SQ")));
                                }
                                if (bundle.containsKey("Battery")) {
                                    sensor.setPulse(String.valueOf(bundle.getInt("Battery")));
                                }
                                if (bundle.containsKey("EP NUM") && bundle.containsKey("EP PER")) {
                                    sensor.updateFromSample(bundle.getInt("EP PER"), bundle.getInt("EP NUM"));
                                }
                                if (bundle.containsKey("SDNN")) {
                                    sensor.setBodyHeight(String.format(Locale.US, "%.2f", bundle.getFloat("SDNN")));
                                }
                                if (bundle.containsKey("RMSSD")) {
                                    sensor.setBodyWeight(String.format("%.2f", bundle.getFloat("RMSSD")));
                                }
                                if (bundle.containsKey("PNN50")) {
                                    sensor.setBodyFat(String.valueOf(bundle.getInt("PNN50")));
                                }
                                if (bundle.containsKey("NN50")) {
                                    sensor.setWaist(String.valueOf(bundle.getInt("NN50")));
                                }
                                if (bundle.containsKey("LF")) {
                                    sensor.setHip(String.format(Locale.US, "%.2f", bundle.getFloat("LF")));
                                }
                                if (bundle.containsKey("HF")) {
                                    sensor.setMuscle(String.format(Locale.US, "%.2f", bundle.getFloat("HF")));
                                }
                                if (bundle.containsKey("SPO2")) {
                                    sensor.setExtraValueA(String.valueOf(bundle.getInt("SPO2")));
                                }
                                if (bundle.containsKey("TEMPERATURE")) {
                                    sensor.setExtraValueB(String.format("%.2f", bundle.getFloat("TEMPERATURE")));
                                }
                                if (bundle.containsKey("PTT")) {
                                    sensor.setExtraValueC(String.valueOf(bundle.getInt("PTT")));
                                }
                                break;
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Returns the live map shared with the workers, not a copy.
     */
    public HashMap<String, SensorData> getConnectedDevices() {
        return connectedDevices;
    }

    public long getRecStartTime() {
        return recStartTime;
    }

    public long getRecEndTime() {
        return recEndTime;
    }

    /**
     * Delegates to dataWorker, so this method and the next two assume onCreate completed.
     */
    public boolean isSampling() {
        return dataWorker.isSampling();
    }

    public int getProcessingCount() {
        return dataWorker.getTickCount();
    }

    public void stopProcessing() {
        dataWorker.stopSampling();
    }

    /**
     * Returns the live per-address dialog map.
     */
    public HashMap<String, ConfirmDialog> getDialogMap() {
        return dialogMap;
    }

    /**
     * Queues a record-log command only for a connected device in STATE_READING. Other calls are
     * ignored.
     */
    public void requestRecLog(String deviceAddress) {
        if (connectedDevices.containsKey(deviceAddress) && connectedDevices.get(deviceAddress).getState() == Constants.STATE_READING) {
            bleCommandThread.addAddress(deviceAddress);
        }
    }

    /**
     * Queues an info request only for connected devices.
     */
    public void requestDeviceInfo(String macAddress) {
        if (connectedDevices.containsKey(macAddress)) {
            deviceInfoWorker.addPending(macAddress);
        }
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Passing false also empties adRecoveryQueue, which ends recoveryRunnable's reposting on its
     * next run.
     */
    public void setAdRecovering(boolean bRecovering) {
        if (!bRecovering) {
            adRecoveryQueue.clear();
        }
        adRecovering = bRecovering;
    }

    /**
     * applyParam, clearParam and sendParam queue writes on the command thread. The null check
     * covers an activity that finished in onCreate.
     */
    public void applyParam(String address, String msg) {
        if (bleCommandThread != null) {
            bleCommandThread.queueWrite(address, msg);
        }
    }

    public void clearParam(String address, String msg) {
        if (bleCommandThread != null) {
            bleCommandThread.queueConfig(address, msg);
        }
    }

    public void sendParam(String address, String key, String value) {
        if (bleCommandThread != null) {
            bleCommandThread.queuePacket(address, new CommandPacket(key, value));
        }
    }

    /**
     * Replaces any earlier file of the same name in the cache directory with a JPEG at quality 100
     * of the window's root view, built from its drawing cache. Errors are only printed, so the
     * file may then be missing or partial.
     */
    public void saveScreenshot(String fileName) {
        try {
            File imageFile = new File(Constants.cacheDir + fileName + ".jpg");
            if (imageFile.exists()) {
                imageFile.delete();
            }

            View rootView = getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getMode() {
        return currentMode;
    }

    public AdHrFragment getAdFragment() {
        return adFragment;
    }

    /**
     * Returns the record-log page's own live map, the second device set the connection check
     * walks.
     */
    public HashMap<String, SensorData> getDeviceMap() {
        return deviceListFragment.getDevices();
    }

    /**
     * Posts timerRunnable only on a change from false to true and removes it only on a change from
     * true to false, so repeated starts never create two chains.
     */
    public void setTimerRunning(boolean running) {
        if (!timerRunning && running) {
            timerRunning = running;
            handler.post(timerRunnable);
        } else if (timerRunning && !running) {
            timerRunning = running;
            handler.removeCallbacks(timerRunnable);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Switches to the PPG (8) or HRV (9) settings page for callers outside the menu. Other modes,
     * and the page already shown, are ignored. Unlike a menu choice it does not call
     * onBackPressed, and a back press from these pages returns to page 5.
     */
    public void switchPage(int mode) {
        boolean confirmed = true;

        switch (mode) {

            case 8:
                if (currentMode != 8) {
                    currentMode = 8;
                    if (ppgSettingFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        ppgSettingFragment = PpgSettingFragment.getInstance();
                        transaction.add(R.id.contentView, ppgSettingFragment, PpgSettingFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                } else {
                    confirmed = false;
                }
                break;

            case 9:
                if (currentMode != 9) {
                    currentMode = 9;
                    if (hrvSettingFragment == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        hrvSettingFragment = HrvSettingFragment.getInstance();
                        transaction.add(R.id.contentView, hrvSettingFragment, HrvSettingFragment.class.getSimpleName());
                        hideFragments(transaction);
                    }
                } else {
                    confirmed = false;
                }
                break;

            default:
                confirmed = false;
                break;
        }
        if (confirmed) {
            showFragment(currentMode);
        }
    }
}
