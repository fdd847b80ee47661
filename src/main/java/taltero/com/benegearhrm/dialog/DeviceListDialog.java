/*
 * Shows a searchable list of scanned devices in a dialog and reports the user's choice, or the
 * dialog closing, to a Handler as code 13. Devices are kept in two separate lists chosen by the
 * scan type given to startScan, each with a map of addresses already seen, so a device found twice
 * is listed once. addDevice marks an address seen and posts the device to updateHandler, so the
 * list itself changes on that handler's thread, followed by an adapter refresh with the current
 * search text. stopScan closes the dialog and decides, through dismissRequested, whether the close
 * is reported.
 */
package taltero.com.benegearhrm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import taltero.com.benegearhrm.adapter.DeviceAdapter;
import taltero.com.benegearhrm.data.ScannedDevice;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListDialog {

    private Dialog dialog;
    private ConstraintLayout layoutRoot;
    private View rootView;
    private TextView titleView;
    private ListView listView;
    private SearchView searchView;
    private Handler resultHandler;
    private DeviceAdapter adapter;

    /**
     * Addresses already accepted, per scan type. Key and value are both the address, and only the
     * keys are checked.
     */
    private HashMap<String, String> seenMacsType0 = new HashMap<String, String>();
    private HashMap<String, String> seenMacsType1 = new HashMap<String, String>();

    /**
     * Backing lists shown by the adapter. They outlive the dialog and are emptied only by
     * clearDevices.
     */
    private ArrayList<ScannedDevice> devicesOfType0 = new ArrayList<ScannedDevice>();
    private ArrayList<ScannedDevice> devicesOfType1 = new ArrayList<ScannedDevice>();

    private boolean scanning = false;
    /**
     * Set by stopScan. True means the caller closed the dialog itself and does not want the
     * "dismiss" report.
     */
    private boolean dismissRequested = false;
    private int scanType = 0;

    /**
     * Current search text, reapplied after every list change so newly added devices stay filtered.
     * stopScan resets it to empty.
     */
    private String filterText = "";

    public boolean isScanning() {
        return scanning;
    }

    public Dialog createDialog(Context context) {
        // An existing dialog keeps its adapter and list; only the window size is set again.
        // context must be an Activity here and below, because of the casts.
        if (dialog != null) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Sets the dialog to 70% of the display in each direction. For example, a 1080 by 1920
            // display gives a 756 by 1344 dialog, and the int cast truncates any fraction.
            layoutParams.height = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getHeight() * 0.7);
            layoutParams.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() * 0.7);
            dialog.setContentView(layoutRoot, layoutParams);
            rootView.invalidate();
            return dialog;
        }
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
        layoutRoot = (ConstraintLayout) rootView.findViewById(R.id.ll_root);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        titleView.setText(context.getResources().getString(R.string.ble_device));
        listView = (ListView) rootView.findViewById(R.id.lv);
        searchView = (SearchView) rootView.findViewById(R.id.searchView);

        // The adapter wraps the list for the current scan type. It is rebuilt only with the
        // dialog, which stopScan clears, so a new type shows on the first startScan after
        // stopScan.
        if (scanType == 0) {
            adapter = new DeviceAdapter(context, devicesOfType0);
        } else if (scanType == 1) {
            adapter = new DeviceAdapter(context, devicesOfType1);
        }

        listView.setAdapter(adapter);

        dialog = new Dialog(context, R.style.dialog_loading);
        dialog.setContentView(layoutRoot);

        // The window attributes are read after a first setContentView; the layout is then set
        // again with the 70% size.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.height = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getHeight() * 0.7);
        layoutParams.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() * 0.7);
        dialog.setContentView(layoutRoot, layoutParams);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                android.os.Message msg = new android.os.Message();
                msg.what = 13;

                Bundle clickData = new Bundle();
                clickData.putString("status", "itemSelect");
                clickData.putInt("scanType", scanType);
                // Fields come from the adapter's item at the tapped position. connStatus is taken
                // from isSelected and recLogDataStatus from isConnected. The dialog stays open
                // after a selection.
                clickData.putString("devName", ((ScannedDevice) adapter.getItem(position)).getDisplayName());
                clickData.putString("macAddress", ((ScannedDevice) adapter.getItem(position)).getDeviceAddress());
                clickData.putBoolean("connStatus", ((ScannedDevice) adapter.getItem(position)).isSelected());
                clickData.putBoolean("recLogDataStatus", ((ScannedDevice) adapter.getItem(position)).isConnected());

                msg.obj = clickData;
                resultHandler.sendMessage(msg);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView. Filtering already happens on
                // every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterText = newText;
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A back-key cancel passes false, which clears dismissRequested so the dismiss
                // listener reports "dismiss" to the caller.
                stopScan(false);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // stopScan(true) sets dismissRequested and suppresses the "dismiss" report; the flag
                // stays set until the next stopScan call.
                if (!dismissRequested) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = 13;

                    Bundle clickData = new Bundle();
                    clickData.putString("status", "dismiss");
                    clickData.putInt("scanType", scanType);

                    msg.obj = clickData;
                    resultHandler.sendMessage(msg);

                    scanning = false;
                }
            }
        });

        return dialog;
    }

    public void startScan(Context context, Handler handler, int scanType) {
        // scanning must be true before devices arrive, since addDevice drops everything while it
        // is false.
        scanning = true;
        resultHandler = handler;
        this.scanType = scanType;
        dialog = this.createDialog(context);
        dialog.setCancelable(true);
        dialog.show();
    }

    public void stopScan(boolean manual) {
        // true hides the close from the handler; false lets the dismiss listener report it.
        dismissRequested = manual;
        filterText = "";
        // With no dialog, scanning is left unchanged.
        if (dialog != null) {
            try {
                scanning = false;
                dialog.dismiss();
            } catch (Exception e) {

            }
        }
        // Cleared even when dismiss throws, so the next startScan builds a new dialog and adapter.
        dialog = null;
    }

    public ArrayList<ScannedDevice> getDevices() {
        // Returns the live list for the scan type, not a copy. Any other type gets a new empty
        // list on each call.
        if (scanType == 0) {
            return devicesOfType0;
        } else if (scanType == 1) {
            return devicesOfType1;
        }
        return new ArrayList<>();
    }


    public void addDevice(ScannedDevice device, Bundle deviceData) {
        // Outside a scan, found devices are dropped without being marked seen.
        if (scanning == true) {
            if (scanType == 0) {
                // The address is marked seen at once, but the device reaches the list only when
                // updateHandler handles code 6.
                if (seenMacsType0.containsKey(device.getDeviceAddress()) == false) {
                    seenMacsType0.put(device.getDeviceAddress(), device.getDeviceAddress());

                    android.os.Message msg = new android.os.Message();
                    msg.what = 6;
                    msg.obj = device;

                    updateHandler.sendMessage(msg);
                }
            } else if (scanType == 1) {
                if (seenMacsType1.containsKey(device.getDeviceAddress()) == false) {
                    seenMacsType1.put(device.getDeviceAddress(), device.getDeviceAddress());

                    android.os.Message msg = new android.os.Message();
                    msg.what = 6;
                    msg.obj = device;

                    updateHandler.sendMessage(msg);
                }
            }
        }
    }

    public void clearDevices() {
        // Clears the list and the seen map together, so devices already found can be added again
        // by addDevice.
        if (scanType == 0) {
            devicesOfType0.clear();
            seenMacsType0.clear();
        } else if (scanType == 1) {
            devicesOfType1.clear();
            seenMacsType1.clear();
        }
    }

    public void addDevices(ArrayList<ScannedDevice> devices) {
        if (scanType == 0) {
            // Adds every given device, duplicates included, then marks their addresses seen so
            // addDevice will not add them again. It does not notify the adapter; refresh does
            // that.
            devicesOfType0.addAll(devices);
            for (int i = 0; i < devices.size(); i++) {
                if (!seenMacsType0.containsKey(devices.get(i).getDeviceAddress())) {
                    seenMacsType0.put(devices.get(i).getDeviceAddress(), devices.get(i).getDeviceAddress());
                }
            }
        } else if (scanType == 1) {
            devicesOfType1.addAll(devices);
            for (int i = 0; i < devices.size(); i++) {
                if (!seenMacsType1.containsKey(devices.get(i).getDeviceAddress())) {
                    seenMacsType1.put(devices.get(i).getDeviceAddress(), devices.get(i).getDeviceAddress());
                }
            }
        }
    }

    public void refresh() {
        if (scanning) {
            // Posting to the list view runs the update on the UI thread. Nothing happens unless a
            // scan is active, and listView exists only after createDialog.
            listView.post(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                    adapter.getFilter().filter(filterText);
                }
            });
        }
    }

    // Adds newly found devices to the list on the main thread
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 6:
                    // The seen map was already updated in addDevice. Here the device joins the
                    // visible list and the current filter is reapplied.
                    ScannedDevice device = (ScannedDevice) msg.obj;
                    if (scanType == 0) {
                        devicesOfType0.add(device);
                    } else if (scanType == 1) {
                        devicesOfType1.add(device);
                    }
                    adapter.notifyDataSetChanged();
                    adapter.getFilter().filter(filterText);

                    break;
            }
        }
    };
}
