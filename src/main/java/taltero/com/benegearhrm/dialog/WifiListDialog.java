/*
 * Shows a scrollable, searchable list of nearby Wi-Fi access points in a dialog sized to 70% of
 * the screen, and joins the one the user taps. show() stores the activity and builds the dialog
 * once, seeding the list from the current connection and the last scan results. A handler then
 * runs scanRunnable every second, merging new scan results into one shared list keyed by BSSID and
 * keeping the connected entry at index 0. A tap either posts connectRunnable directly or first
 * opens a password prompt whose reply comes back through the handler. connectRunnable then retries
 * connect() every five seconds until the connection info reports the chosen BSSID.
 */
package taltero.com.benegearhrm.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.adapter.WifiListAdapter;
import taltero.com.benegearhrm.data.SmoothedDevice;

import com.taltero.TalteRoHRM.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiListDialog {
    /**
     * Kept after a dismiss only until dismiss() nulls it, so each show() after a dismissal
     * inflates a fresh view tree while reusing the same item list.
     */
    private Dialog dialog;
    private View contentView;
    private TextView titleView;
    private ListView listView;
    private SearchView searchView;
    private ConstraintLayout rootLayout;
    private WifiManager wifiManager;
    /**
     * Set only from a handler message and read by connect() when it builds a WEP key or WPA
     * passphrase.
     */
    private String password;
    private MainActivity activity;
    private PasswordDialog passwordPrompt;
    /**
     * Shared target of the click listener, the handler message and connectRunnable;
     * connectRunnable reads it on every retry.
     */
    private SmoothedDevice selectedItem;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The bundle carried by this message must hold the entered password under
                // "password" and the chosen entry under "wifiItem", as the password prompt
                // receives this handler.
                case 60:
                    Bundle bundle = (Bundle) msg.obj;
                    password = bundle.getString("password");
                    selectedItem = (SmoothedDevice) bundle.getSerializable("wifiItem");
                    // Posting rather than calling directly lets the connect attempt run later on
                    // this handler's queue, where it can also reschedule itself.
                    handler.post(connectRunnable);
                    break;
            }
        }
    };

    private WifiListAdapter adapter;
    private ArrayList<SmoothedDevice> wifiItems = new ArrayList<>();
    /**
     * Used as a set: each BSSID maps to itself, so a BSSID present here already has exactly one
     * entry in wifiItems and is updated in place instead of appended.
     */
    private HashMap<String, String> knownBssids = new HashMap<>();
    /**
     * Gates refresh(), so adapter updates are skipped while the dialog is not on screen.
     */
    private boolean showing = false;
    /**
     * Read by the dismiss listener; true only after dismiss(true).
     */
    private boolean dismissRequested = false;
    /**
     * Remembered so refresh() can reapply the current search after the data changes.
     */
    private String filterText = "";

    @SuppressLint("WifiManagerLeak")
    public Dialog createDialog(Context context) {
        // On a repeated call the existing dialog is only resized to 70% of the display, for
        // example a 1080 by 1920 screen gives 756 by 1344 pixels, and no scan or listener is set
        // up again.
        if (dialog != null) {
            android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.height = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getHeight() * 0.7);
            params.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() * 0.7);
            dialog.setContentView(rootLayout, params);
            contentView.invalidate();
            return dialog;
        }
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
        rootLayout = contentView.findViewById(R.id.ll_root);
        titleView = contentView.findViewById(R.id.tv_title);
        titleView.setText(context.getResources().getString(R.string.wifi));
        listView = contentView.findViewById(R.id.lv);
        searchView = contentView.findViewById(R.id.searchView);

        // activity must already be set, which show() does before calling this method.
        this.wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = this.wifiManager.getConnectionInfo();
        if (!knownBssids.containsKey(info.getBSSID()) && info.getBSSID() != null && !info.getBSSID().equals("<none>")) {
            String name = activity.getString(R.string.unknown_wifi);
            // The connection info reports the SSID wrapped in double quotes, so they are stripped
            // before comparing; for example "\"Office\"" becomes Office.
            if (!info.getSSID().replace("\"", "").equals("<unknown ssid>")) {
                name = info.getSSID().replace("\"", "");
            }
            // The current connection is seeded with a security type of 0; the loop below
            // overwrites it once its scan result is seen.
            wifiItems.add(new SmoothedDevice(name, info.getBSSID(), info.getRssi(), true, 0));
            this.knownBssids.put(info.getBSSID(), info.getBSSID());
        }

        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults.size() > 0) {
            for (int i = 0; i < scanResults.size(); i++) {
                // The security type comes from the capabilities text, with WEP checked first; for
                // example "[WPA2-PSK-CCMP][ESS]" contains "WPA" and gives 2, while a string with
                // neither token stays 0.
                int threshold = 0;
                if (scanResults.get(i).capabilities.contains("WEP") || scanResults.get(i).capabilities.contains("wep")) {
                    threshold = 1;
                } else if (scanResults.get(i).capabilities.contains("WPA") || scanResults.get(i).capabilities.contains("wpa")) {
                    threshold = 2;
                }

                // The current connection's own scan result only updates the type of the first
                // entry and is never added as a second entry.
                if (scanResults.get(i).BSSID.equals(info.getBSSID())) {
                    wifiItems.get(0).setThreshold(threshold);
                    continue;
                }

                if (!this.knownBssids.containsKey(scanResults.get(i).BSSID)) {
                    String name = this.activity.getString(R.string.unknown_wifi);
                    if (!scanResults.get(i).SSID.equals("<unknown ssid>")) {
                        name = scanResults.get(i).SSID;
                    }
                    wifiItems.add(new SmoothedDevice(name, scanResults.get(i).BSSID, scanResults.get(i).level, false, threshold));
                    this.knownBssids.put(scanResults.get(i).BSSID, scanResults.get(i).BSSID);
                }
            }
        }
        adapter = new WifiListAdapter(context, wifiItems);
        listView.setAdapter(adapter);

        // The content is set once without and once with layout params so the window takes the 70%
        // width and height computed from the display.
        this.dialog = new Dialog(context, R.style.dialog_loading);
        dialog.setContentView(rootLayout);
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.height = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getHeight() * 0.7);
        params.width = (int) (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() * 0.7);
        dialog.setContentView(rootLayout, params);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View selectedView, int position, long id) {
                SmoothedDevice selected = (SmoothedDevice) listView.getItemAtPosition(position);
                // An enabled entry is the one already connected, so tapping it does nothing.
                if (selected.isEnabled()) {
                    return;
                }

                // Secured networks (WEP or WPA) need a password first; open networks go straight
                // to a connect attempt without touching password.
                if (selected.getThreshold() == 1 || selected.getThreshold() == 2) {
                    passwordPrompt.show(activity, handler, selected);
                } else {
                    selectedItem = selected;
                    handler.post(connectRunnable);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Stored before filtering so refresh() can reapply the same query after each scan.
                filterText = newText;
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Passing false makes the dismiss listener below stop the scan and connect loops.
                dismiss(false);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dismissRequested) {
                    // The periodic scan and a pending connect retry are stopped only when the
                    // dismissal did not come from dismiss(true); after dismiss(true) scanRunnable
                    // keeps reposting itself while the dialog is hidden.
                    handler.removeCallbacks(scanRunnable);
                    handler.removeCallbacks(connectRunnable);
                    showing = false;
                }
            }
        });

        // Starts the one-second scan loop; it runs on this handler until a dismissal not requested
        // through dismiss(true) removes it.
        handler.post(scanRunnable);

        // Created after the listeners but before the dialog is shown, so it already exists when
        // the first tap can arrive.
        if (passwordPrompt == null) {
            passwordPrompt = new PasswordDialog();
        }

        return dialog;
    }

    private Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {
            // Read on every pass so entries can be re-flagged when the device joins or leaves a
            // network between scans.
            WifiInfo info = wifiManager.getConnectionInfo();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults.size() > 0) {
                for (int i = 0; i < scanResults.size(); i++) {
                    int threshold = 0;
                    if (scanResults.get(i).capabilities.contains("WEP") || scanResults.get(i).capabilities.contains("wep")) {
                        threshold = 1;
                    } else if (scanResults.get(i).capabilities.contains("WPA") || scanResults.get(i).capabilities.contains("wpa")) {
                        threshold = 2;
                    }

                    // Known BSSIDs only update their existing entry: a new signal sample, the
                    // connected flag, its position and a late-arriving name.
                    if (knownBssids.containsKey(scanResults.get(i).BSSID)) {
                        for (int j = 0; j < wifiItems.size(); j++) {
                            // Entries or scan results without an address are skipped, which keeps
                            // the equals calls below from failing on null.
                            if (wifiItems.get(j).getDeviceAddress() == null || scanResults.get(i).BSSID == null) {
                                continue;
                            }

                            if (wifiItems.get(j).getDeviceAddress().equals(scanResults.get(i).BSSID)) {
                                wifiItems.get(j).addSample(scanResults.get(i).level);

                                // Only the entry matching the current connection that is not yet
                                // flagged gets moved, so an entry already at the top stays put.
                                if (wifiItems.get(j).getDeviceAddress().equals(info.getBSSID()) && !wifiItems.get(j).isEnabled()) {
                                    // set connected wifi on top of list
                                    wifiItems.get(j).setEnabled(true);
                                    wifiItems.add(0, wifiItems.get(j));
                                    // Moving the connected entry to index 0 shifts every later
                                    // element right by one, so its old copy now sits at j + 1;
                                    // removing j + 1 leaves exactly one entry for this BSSID. j then
                                    // points at the moved entry, and the loop breaks right after,
                                    // so the shifted indices are not revisited.
                                    wifiItems.remove(j + 1);
                                    j = 0;
                                } else if (!wifiItems.get(j).getDeviceAddress().equals(info.getBSSID()) && wifiItems.get(j).isEnabled()) {
                                    // disconnected
                                    wifiItems.get(j).setEnabled(false);
                                }

                                // A placeholder name is replaced once a scan reports a real SSID
                                // for the same BSSID.
                                if (wifiItems.get(j).getDeviceName().equals(activity.getString(R.string.unknown_wifi)) &&
                                        !scanResults.get(i).SSID.equals("<unknown ssid>")) {
                                    wifiItems.get(j).setDeviceName(scanResults.get(i).SSID);
                                }

                                break;
                            }
                        }
                    } else {
                        // A BSSID seen for the first time is flagged enabled when it is the
                        // current connection.
                        boolean isEnabled = scanResults.get(i).BSSID.equals(info.getBSSID());
                        String name = activity.getString(R.string.unknown_wifi);
                        if (!scanResults.get(i).SSID.equals("<unknown ssid>")) {
                            name = scanResults.get(i).SSID;
                        }

                        wifiItems.add(new SmoothedDevice(name, scanResults.get(i).BSSID, scanResults.get(i).level, isEnabled, threshold));
                        if (isEnabled) { // set connected wifi on top of list
                            // The new entry is appended, copied to index 0 and its last copy
                            // removed; for example with 3 items the new one sits at index 3, moves
                            // to 0 with its copy at 4, and removing index 4 leaves 4 items.
                            wifiItems.add(0, wifiItems.get(wifiItems.size() - 1));
                            wifiItems.remove(wifiItems.size() - 1);
                        }

                        knownBssids.put(scanResults.get(i).BSSID, scanResults.get(i).BSSID);
                    }
                }
                // The list is refreshed only when the scan returned results; an empty scan leaves
                // the entries unchanged.
                refresh();
            }

            // Reposted every second whether or not results arrived, until removeCallbacks stops
            // it.
            handler.postDelayed(this, 1000);
        }
    };

    public void show(Context context) {
        // Set before createDialog so refresh() calls from the first scan pass reach the adapter.
        showing = true;
        // The context must be a MainActivity; the cast fails for any other type.
        this.activity = (MainActivity) context;
        dialog = createDialog(context);
        dialog.setCancelable(true);
        dialog.show();
    }

    public void dismiss(boolean manual) {
        // The dismiss listener reads this flag when dialog.dismiss() below fires it.
        dismissRequested = manual;
        filterText = "";
        if (dialog != null) {
            try {
                // Cleared before dismissing so no refresh runs against a dialog on its way out.
                showing = false;
                dialog.dismiss();
            } catch (Exception ex) {
            }
        }

        // Forces the next show() to build a new dialog; wifiItems and knownBssids are kept, so
        // earlier entries reappear.
        dialog = null;
    }

    public void refresh() {
        if (!showing) {
            return;
        }

        // Posting to the list view runs the adapter update through the view's message queue rather
        // than inside the current scan pass.
        listView.post(new Runnable() {

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // Reapplying the stored query keeps a search active after new data arrives; an
                // empty string follows a dismiss.
                adapter.getFilter().filter(filterText);
            }
        });
    }

    private Runnable connectRunnable = new Runnable() {

        @SuppressLint("WifiManagerLeak")
        @Override
        public void run() {
            // Gets the Wi-Fi manager here if createDialog has not yet done so, since this runnable
            // can also be posted from a handler message.
            if (wifiManager == null) {
                wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            }

            WifiInfo info = wifiManager.getConnectionInfo();
            // Once the connection reports the selected BSSID, its entry is flagged and moved to
            // index 0 the same way the scan loop does, and the retries stop because nothing
            // reposts.
            if (info.getBSSID() != null && info.getBSSID().equals(selectedItem.getDeviceAddress())) {
                for (int i = 0; i < wifiItems.size(); i++) {
                    if (wifiItems.get(i).getDeviceAddress().equals(selectedItem.getDeviceAddress())) {
                        wifiItems.get(i).setEnabled(true);
                        wifiItems.add(0, wifiItems.get(i));
                        wifiItems.remove(i + 1);
                        break;
                    }
                }
                refresh();
                return;
            }

            connect(selectedItem);
            // This reschedules itself every 5 seconds, calling connect again, until the connection
            // info reports the selected BSSID or the list is closed.
            handler.postDelayed(this, 5000);
        }
    };

    private void connect(SmoothedDevice selectedDevice) {
        // Clears the connected flag on the first enabled entry only, since the list keeps at most
        // one entry at the top marked as connected.
        for (int i = 0; i < wifiItems.size(); i++) {
            if (wifiItems.get(i).isEnabled()) {
                wifiItems.get(i).setEnabled(false);
                break;
            }
        }

        WifiConfiguration conf = new WifiConfiguration();
        conf.allowedAuthAlgorithms.clear();
        conf.allowedGroupCiphers.clear();
        conf.allowedKeyManagement.clear();
        conf.allowedPairwiseCiphers.clear();
        conf.allowedProtocols.clear();
        // The SSID is wrapped in double quotes, as the Wi-Fi manager expects for text SSIDs.
        conf.SSID = "\"" + selectedDevice.getDeviceName() + "\"";
        conf.BSSID = selectedDevice.getDeviceAddress();
        // Only the first saved network whose SSID matches is removed, so the new configuration
        // replaces it rather than sitting beside it.
        List<WifiConfiguration> existingConfigs = this.wifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + selectedDevice.getDeviceName() + "\"")) {
                this.wifiManager.removeNetwork(existingConfig.networkId);
                break;
            }
        }

        // Security type: 0 open, 1 WEP, 2 WPA
        if (selectedDevice.getThreshold() == 0) {
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.status = WifiConfiguration.Status.ENABLED;
        } else if (selectedDevice.getThreshold() == 1) {
            conf.hiddenSSID = true;
            // The password is quoted so it is taken as a text WEP key rather than a hex string.
            conf.wepKeys[0] = "\"" + this.password + "\"";
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.wepTxKeyIndex = 0;
        } else if (selectedDevice.getThreshold() == 2) {
            // Quoting marks the password as a text passphrase.
            conf.preSharedKey = "\"" + this.password + "\"";
            conf.hiddenSSID = true;
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.status = WifiConfiguration.Status.ENABLED;
        }

        // The new network gets a priority one above the highest saved one; for example saved
        // priorities 3 and 7 give 8, and no saved networks give 1.
        int priority = 0;
        for (WifiConfiguration existingConfig : this.wifiManager.getConfiguredNetworks()) {
            if (existingConfig.priority > priority) {
                priority = existingConfig.priority;
            }
        }

        conf.priority = priority + 1;
        WifiInfo info = this.wifiManager.getConnectionInfo();
        // The current network is disabled and dropped before the new one is added and enabled with
        // disableOthers set to true.
        this.wifiManager.disableNetwork(info.getNetworkId());
        this.wifiManager.disconnect();
        this.wifiManager.enableNetwork(wifiManager.addNetwork(conf), true);
    }
}
