/*
 * Runs a once-a-second loop that moves pending device MAC addresses through a firmware check and
 * update cycle. addPending queues a device and scheduleRemoval drops one. When a network is
 * connected, each pass advances every pending device by its output mode: check its version against
 * an FTP listing, read a sync characteristic on non-ECG sensors, download the firmware zip and
 * start a DFU, or report the DFU result. Finished devices leave the list and the UI hears through
 * numbered messageHandler codes. Without a network, all pending devices are reset to connected and
 * dropped.
 */
package taltero.com.benegearhrm.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import taltero.benegearlib.GattUuids;
import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.Service.DfuService;
import taltero.com.benegearhrm.Util.Constants;
import taltero.com.benegearhrm.data.SensorData;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class DeviceSyncThread extends Thread{

    private MainActivity activity;
    /**
     * Written by addPending from other threads. Wrapping it in Collections.synchronizedList makes
     * single calls atomic; loops over it hold its lock only where a synchronized block is shown.
     */
    private List<String> pendingMacs = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Removals are queued here and applied at the start of a pass, so pendingMacs is not shortened
     * from outside while the per-device loop walks it by index.
     */
    private List<String> pendingRemovals = Collections.synchronizedList(new ArrayList<String>());
    private Handler messageHandler;
    /**
     * Keyed by firmware file name, with each entry holding the expected byte size and a retry
     * count. An entry means a download is unfinished, and the upgrade step starts DFU only once
     * the entry for its file is gone. This map is only touched by run.
     */
    private HashMap<String,FileProgress> fileTrackers = new HashMap<>();
    /**
     * The same map object the activity passes in. Each device's channelIndex and outputMode here
     * carry this thread's per-device state between passes.
     */
    private HashMap<String,SensorData> devices;

    public DeviceSyncThread(Handler messageHandler, MainActivity activity, HashMap<String,SensorData>
            devices){
        this.activity = activity;
        this.messageHandler = messageHandler;
        this.devices = devices;
    }

    // Set when the activity that started this thread is destroyed; the loop ends after its pass.
    private volatile boolean stopped = false;

    public void stopRunning() {
        stopped = true;
    }

    @Override
    public void run() {
        super.run();
        while(!stopped){
            // get rid of removed devices
            synchronized (pendingRemovals) {
                if(pendingRemovals.size() > 0 && pendingMacs.size()>0){
                    for (int i = 0; i < pendingRemovals.size(); i++) {
                        for (int j = 0; j < pendingMacs.size(); j++) {
                            if (pendingMacs.get(j).equals(pendingRemovals.get(i))) {
                                pendingMacs.remove(j);
                                break;
                            }
                        }
                    }
                    pendingRemovals.clear();
                    // the diagnosis page redraws the status of the devices taken off
                    messageHandler.sendEmptyMessage(15);
                }
                else if(pendingRemovals.size() > 0 && pendingMacs.size()==0){
                    pendingRemovals.clear();
                }
            }

            if(pendingMacs.size()>0){

                ArrayList<String> doneMacs = new ArrayList<String>();

                ConnectivityManager cm =
                        (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // A null active network counts as disconnected and leads to the reset-all branch.
                boolean isConnected = activeNetwork != null &&
                                            activeNetwork.isConnected();

                // do network tasks
                if(isConnected){
                    for (int i = 0; i < pendingMacs.size(); i++) {

                        // check if device is in active device list, otherwise remove from pendingMacs
                        if(!devices.containsKey(pendingMacs.get(i))){
                            doneMacs.add(pendingMacs.get(i));
                            continue;
                        }

                        // channelIndex counts passes spent on this device. Once it reaches 120,
                        // the else branch gives up with code 18. With the one-second sleep, that
                        // takes at least about two minutes.
                        if(devices.get(pendingMacs.get(i)).getChannelIndex()<120){
                            devices.get(pendingMacs.get(i)).setChannelIndex(
                                    devices.get(pendingMacs.get(i)).getChannelIndex()+1);

                            // A device passes only if its minValue is not DISABLED or its DFU has
                            // just completed. Any other device still uses up a pass of its 120.
                            if(devices.get(pendingMacs.get(i)).getMinValue()!=Constants.DISABLED ||
                                    devices.get(pendingMacs.get(i)).getOutputMode()==Constants.STATE_DFU_COMPLETED){
                                if(devices.get(pendingMacs.get(i)).getOutputMode()==Constants.valueIndex1){
                                    // The listing is fetched before the sensor kind is checked. On
                                    // an IOException, files stays empty, so an ECG device with a
                                    // known revision takes the no-versions path with code 17.
                                    FTPClient client = new FTPClient();
                                    FTPFile[] files = {};

                                    try{
                                        client.connect(Constants.ftpHost, Constants.ftpPort);
                                        client.login(Constants.ftpUser, Constants.ftpPassword);

                                        // Get listing for newest file(s)
                                        files = client.listFiles(Constants.firmwareRemotePath);
                                        client.logout();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    ArrayList<String> versions = new ArrayList<String>();

                                    // non-ECG devices: hand the matching characteristic to the BLE service and go on to the next device
                                    if(devices.get(pendingMacs.get(i)).getSensorKind()!=Constants.SENSOR_ECG){
                                        BluetoothGatt gatt = activity.getBleService().getBluetoothGatt(pendingMacs.get(i));
                                        if(gatt!=null){
                                            // Get correct service and characteristic
                                            List<BluetoothGattService> gattServices = gatt.getServices();
                                            if(gattServices.size()>0){
                                                for (int serviceIndex = 0; serviceIndex < gattServices.size(); serviceIndex++) {
                                                    if(gattServices.get(serviceIndex).getUuid()
                                                            .equals(UUID.fromString(GattUuids.SYNC_SERVICE_UUID))){
                                                        List<BluetoothGattCharacteristic> gattChar =
                                                                gattServices.get(serviceIndex).getCharacteristics();
                                                        if(gattChar.size()>0){
                                                            for (int charIndex = 0; charIndex < gattChar.size(); charIndex++) {
                                                                if(gattChar.get(charIndex).getUuid().equals(
                                                                        UUID.fromString(GattUuids.SYNC_CHARACTERISTIC_UUID))){
                                                                    // readCharacteristic is called for at most one
                                                                    // characteristic: the first match in the first
                                                                    // service whose UUID matches. Both loops break after
                                                                    // that.
                                                                    activity.getBleService().readCharacteristic(gatt.getDevice()
                                                                            .getAddress(),gattChar.get(charIndex));
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        continue;
                                    }

                                    // With no firmware revision known yet, nothing is done and the
                                    // device stays pending. A later pass retries until the
                                    // 120-pass limit.
                                    if(devices.get(pendingMacs.get(i)).getFirmwareRevision()!=null) {
                                        String deviceVersion =
                                                devices.get(pendingMacs.get(i)).getFirmwareRevision().replace(".", "_");

                                        for (int j = 0; j < files.length; j++) {
                                            if(files[j].getName().contains("ECG") &&
                                                    devices.get(pendingMacs.get(
                                                            i)).getSensorKind()==Constants.SENSOR_ECG){
                                                // Takes the text between the first "_" and the zip
                                                // extension from Constants. A name such as ECG_1_3_0
                                                // followed by that extension gives "1_3_0".
                                                versions.add(files[j].getName().substring(
                                                        files[j].getName().indexOf("_")+1,
                                                        files[j].getName().indexOf(Constants.zipExtension)));
                                            }
                                            else if(files[j].getName().contains("PPG") &&
                                                        devices.get(pendingMacs.get(
                                                                i)).getSensorKind()==Constants.SENSOR_PPG){

                                            }

                                        }

                                        // compare the newest file version to the device version
                                        if (versions.size() > 0) {
                                            // An ascending sort under VERSION_ORDER leaves the
                                            // newest version last.
                                            Collections.sort(versions, VERSION_ORDER);
                                            String latestVersion = versions.get(versions.size() - 1);
                                            // A newer remote version sets mode valueIndex12 and
                                            // sends code 20 with the device and latest versions
                                            // shown with dots again. The device stays pending; it
                                            // is not marked done.
                                            if (VERSION_ORDER.compare(latestVersion, deviceVersion) > 0) {
                                                if(devices.get(pendingMacs.get(i)).getSensorKind()==Constants.SENSOR_ECG){
                                                    devices.get(pendingMacs.get(i)
                                                            ).setOutputMode(Constants.valueIndex12);
                                                    Message message = new Message();
                                                    message.what = 20;
                                                    Bundle data = new Bundle();
                                                    data.putString(Constants.KEY_ADDRESS,
                                                            pendingMacs.get(i));
                                                    data.putString(Constants.deviceFirmwareVersionKey,
                                                            deviceVersion.replace("_", "."));
                                                    data.putString(Constants.latestFirmwareVersionKey,
                                                            latestVersion.replace("_", "."));
                                                    message.obj = data;
                                                    messageHandler.sendMessage(message);
                                                }
                                            } else {
                                                // The device is already at or above the newest
                                                // listed version. It is set connected, code 19 is
                                                // sent, and it is marked done.
                                                devices.get(pendingMacs.get(i)
                                                        ).setOutputMode(Constants.STATE_CONNECTED);
                                                messageHandler.sendEmptyMessage(19);
                                                doneMacs.add(pendingMacs.get(i));
                                            }
                                        } else {
                                            // No ECG versions were listed, for example after a
                                            // failed FTP call. The device is set connected, code
                                            // 17 is sent, and it is marked done.
                                            devices.get(pendingMacs.get(i)
                                                    ).setOutputMode(Constants.STATE_CONNECTED);
                                            messageHandler.sendEmptyMessage(17);

                                            doneMacs.add(pendingMacs.get(i));
                                        }
                                    }
                                }
                                else if(devices.get(pendingMacs.get(i)).getOutputMode()==Constants.STATE_UPGRADING){

                                    // initialize our size to 0
                                    long remFileSize = 0;

                                    // if it's an ecg device, setup root for ecg files
                                    String remVer = "";
                                    // The local name prefix is "ECG_" plus the calibration code
                                    // with dots replaced. For example, calibration "1.4" gives
                                    // "ECG_1_4". For other sensor kinds the prefix stays "".
                                    if(devices.get(pendingMacs.get(i)).getSensorKind()==Constants.SENSOR_ECG){
                                        remVer = "ECG";

                                        remVer += "_" + devices.get(pendingMacs.get(i)).
                                                getCalibrationCode().replace(".", "_");
                                    }

                                    File destination =
                                            new File(Constants.firmwareDir);

                                    if(!destination.exists()) {
                                        // mkdir creates only the last path level. If it fails, the
                                        // exists check below skips the whole download and DFU step
                                        // for this pass.
                                        destination.mkdir();
                                    }

                                    if(destination.exists()){
                                        boolean download = false;
                                        // The local scan has four outcomes. An exact-name match
                                        // that is tracked is checked against its expected size; an
                                        // untracked match is deleted and re-downloaded; no match
                                        // by the last file means download; an empty directory also
                                        // means download.
                                        File[] files = destination.listFiles();
                                        if(files.length > 0) {
                                            for (int j = 0; j < files.length; j++) {
                                                if (files[j].getName().equals(remVer)) {
                                                    if (fileTrackers.containsKey(remVer)) {

                                                        // A shorter tracked file uses up one retry per pass.
                                                        // After 60 retries the file is deleted and fetched
                                                        // again. A file of exactly the expected size drops
                                                        // its tracker, which lets DFU start.
                                                        if (files[j].length()
                                                                < fileTrackers.get(remVer).getSize()) {
                                                            // check retry counts
                                                            if (fileTrackers.get(remVer).getRetries() <
                                                                    60) {
                                                                // if we have less than the max retries
                                                                // increment retry count and continue
                                                                fileTrackers.get(remVer)
                                                                        .setRetries(fileTrackers.get(
                                                                                remVer).getRetries() + 1);
                                                            } else {
                                                                // delete existing file and break out.
                                                                // download should execute due to
                                                                // download var being true.
                                                                files[j].delete();
                                                                download = true;
                                                            }
                                                        } else if (files[j].length() ==
                                                                fileTrackers.get(remVer).getSize()) {
                                                            // our file was completely written.
                                                            // remove the entry
                                                            fileTrackers.remove(remVer);
                                                        }

                                                        break;

                                                    } else {
                                                        // the file is not being tracked,
                                                        // delete and download it again
                                                        files[j].delete();
                                                        download = true;
                                                        break;
                                                    }
                                                } else if (j == files.length - 1) {
                                                    // this is the last file in our files array
                                                    // to check and it is not the file we are looking
                                                    // for so we need to download our file.
                                                    download = true;
                                                }
                                            }
                                        } else {
                                            download = true;
                                        }

                                        if (download) {
                                            FTPClient client = new FTPClient();
                                            FTPFile[] remoteFiles = {};

                                            try {
                                                client.connect(Constants.ftpHost, Constants.ftpPort);
                                                client.login(Constants.ftpUser, Constants.ftpPassword);

                                                // Get listing for newest file(s)
                                                remoteFiles = client.listFiles(Constants.firmwareRemotePath);

                                                client.changeWorkingDirectory(Constants.firmwareRemotePath);

                                                if (remoteFiles.length > 0) {
                                                    for (int j = 0; j < remoteFiles.length; j++) {
                                                        // Picks the first remote name that contains the
                                                        // prefix and the zip extension and stays inside the
                                                        // firmware directory. remVer then becomes that full
                                                        // file name, its size is kept as the expected
                                                        // length, and it is stored on the device with
                                                        // setReserved.
                                                        if (remoteFiles[j].getName().contains(remVer)
                                                                && remoteFiles[j].getName().contains(Constants.zipExtension)
                                                                && isInsideDirectory(destination, remoteFiles[j].getName())) {

                                                            remVer = remoteFiles[j].getName();
                                                            remFileSize = remoteFiles[j].getSize();

                                                            devices.get(pendingMacs.get(i)
                                                                    ).setReserved(remVer);
                                                            break;
                                                        }
                                                    }
                                                }

                                                // create FileProgress obj with expected file size
                                                if (!fileTrackers.containsKey(remVer)) {
                                                    fileTrackers.put(remVer,
                                                            new FileProgress(remFileSize));
                                                }

                                                // The local path is firmwareDir with the file name
                                                // appended directly, the same form used by
                                                // isInsideDirectory and the checks below.
                                                FileOutputStream f =
                                                        new FileOutputStream(
                                                                Constants.firmwareDir + remVer);
                                                // Binary mode is set before retrieveFile so the zip
                                                // bytes are written unchanged.
                                                client.setFileType(FTP.BINARY_FILE_TYPE);

                                                client.retrieveFile(remVer, f);

                                                f.close();
                                                client.logout();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            // delete our file if it is incomplete
                                            File finalFile =
                                                    new File(Constants.firmwareDir +
                                                            remVer);
                                            // A short file is deleted, which leaves its tracker in
                                            // place. A file exactly as long as the listed size has
                                            // its tracker removed, and that removal is what allows
                                            // DFU to start below.
                                            if (finalFile.length() < remFileSize) {
                                                finalFile.delete();
                                            } else if (finalFile.length() == remFileSize) {
                                                // our file was completely written.
                                                // remove the entry
                                                if (fileTrackers.containsKey(remVer)) {
                                                    fileTrackers.remove(remVer);
                                                }
                                            }
                                        }

                                        // start the firmware update with the downloaded file
                                        File destFile =
                                                new File(Constants.firmwareDir + remVer);
                                        // DFU starts only for a file that exists, is non-empty and
                                        // is no longer tracked, which is the state a complete
                                        // download leaves.
                                        if (destFile.exists() && destFile.length() > 0 &&
                                                !fileTrackers.containsKey(remVer)) {

                                            // disconnect and reconnect
                                            BluetoothGatt bgatt = activity.getBleService().getBluetoothGatt(pendingMacs.get(i));

                                            if(bgatt!=null){
                                                // The GATT link is disconnected and reconnected
                                                // right before the DFU is started. Nothing is
                                                // started when the service has no GATT object for
                                                // this address.
                                                bgatt.disconnect();
                                                bgatt.connect();

                                                final Uri fileUri = Uri.fromFile(destFile);
                                                final String bytesString = String.valueOf(destFile.length());
                                                SharedPreferences prefs = PreferenceManager
                                                        .getDefaultSharedPreferences(activity);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                // The zip's byte length is saved as a string in the
                                                // default SharedPreferences under mbrSizeKey before
                                                // the DFU begins.
                                                editor.putString(Constants.mbrSizeKey,
                                                        bytesString);
                                                editor.apply();

                                                // start the DFU service
                                                final DfuServiceInitiator starter =
                                                        new DfuServiceInitiator(pendingMacs
                                                                .get(i));
                                                // The DFU is addressed by MAC and started as a
                                                // foreground DfuService with its notification
                                                // disabled, using the downloaded zip's Uri and path.
                                                starter.setDeviceName(devices.get(
                                                        pendingMacs.get(i)).getDeviceName())
                                                        .setForeground(true).setZip(fileUri, destFile.getPath())
                                                        .setDisableNotification(true).start(activity, DfuService.class);

                                                // After starting DFU, the device is moved from the
                                                // upgrading mode to valueIndex12, the same mode set
                                                // when a newer version was found.
                                                devices.get(pendingMacs.get(i)
                                                ).setOutputMode(Constants.valueIndex12);

                                                try {
                                                    // An extra one-second pause after starting a DFU, on
                                                    // top of the loop's own sleep.
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                }
                                else if(devices.get(pendingMacs.get(i)).getOutputMode()==Constants.STATE_DFU_COMPLETED){

                                    // A completed DFU is reported as code 22 with the address. The
                                    // device is set connected and marked done, so its channelIndex
                                    // is reset.
                                    devices.get(pendingMacs.get(i)).setOutputMode(
                                            Constants.STATE_CONNECTED);
                                    Message message = new Message();
                                    message.what = 22;
                                    Bundle data = new Bundle();
                                    data.putString(Constants.KEY_ADDRESS, pendingMacs.get(i));
                                    message.obj = data;
                                    messageHandler.sendMessage(message);
                                    doneMacs.add(pendingMacs.get(i));
                                }
                                else if(devices.get(pendingMacs.get(i)).getOutputMode()==Constants.STATE_DFU_ABORTED ||
                                        devices.get(pendingMacs.get(i)).getOutputMode()==Constants.STATE_DFU_ERROR){

                                    // An aborted DFU and a DFU error share one outcome: connected
                                    // mode, code 23 with the address, and marked done.
                                    devices.get(pendingMacs.get(i)).setOutputMode(
                                            Constants.STATE_CONNECTED);
                                    Message message = new Message();
                                    message.what = 23;
                                    Bundle data = new Bundle();
                                    data.putString(Constants.KEY_ADDRESS, pendingMacs.get(i));
                                    message.obj = data;
                                    messageHandler.sendMessage(message);
                                    doneMacs.add(pendingMacs.get(i));
                                }
                            }
                        }
                        else{
                            // Reached after 120 passes without finishing. The device is set
                            // connected, code 18 is sent, and it is marked done.
                            devices.get(pendingMacs.get(i)).setOutputMode(
                                    Constants.STATE_CONNECTED);
                            messageHandler.sendEmptyMessage(
                                    18);
                            doneMacs.add(pendingMacs.get(i));
                        }
                    }
                    if(doneMacs.size()>0){
                        // Each done MAC removes only its first entry in pendingMacs. Its
                        // channelIndex is reset to 0 so a later addPending counts from zero again.
                        for (int i = 0; i < doneMacs.size(); i++) {
                            for (int j = 0; j < pendingMacs.size(); j++) {
                                if(pendingMacs.get(j).equals(doneMacs.get(i))){
                                    if(devices.containsKey(pendingMacs.get(j))){
                                        devices.get(pendingMacs.get(j)).setChannelIndex(0);
                                    }
                                    pendingMacs.remove(j);
                                    break;
                                }
                            }
                        }
                        doneMacs.clear();
                        // remove the firmware directory once nothing is pending
                        if(pendingMacs.size()==0){
                            // File.delete removes a directory only when it is empty. A leftover
                            // firmware zip keeps the directory in place.
                            File purge = new File(Constants.firmwareDir);
                            purge.delete();
                        }
                    }
                }
                else{
                    // Offline, the list's lock is held while every pending device still in the map
                    // is set connected and the list is cleared, so an addPending waits for the
                    // clear to finish.
                    synchronized (pendingMacs) {
                        for (int i = 0; i < pendingMacs.size(); i++) {
                            if(devices.containsKey(pendingMacs.get(i))){
                                devices.get(pendingMacs.get(i)).setOutputMode(
                                        Constants.STATE_CONNECTED);
                            }
                        }
                        pendingMacs.clear();
                    }
                    messageHandler.sendEmptyMessage(16);
                }
                // Sent after every pass that had pending devices, whether online or offline.
                messageHandler.sendEmptyMessage(15);
            }
            else{
                // force our files to clear
                File purge = new File(Constants.firmwareDir);
                if(purge.exists()) {
                    purge.delete();
                }
            }
            try {
                // Paces the loop at one pass per second plus the time spent on FTP and file work.
                // The 120-pass limit is counted in these passes.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // orders "a_b_c" versions part by part: the longer number is the larger, numbers of one length compare as text
    private static final Comparator<String> VERSION_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            String[] x = a.split("_");
            String[] y = b.split("_");
            for (int k = 0; k < Math.min(x.length, y.length); k++) {
                if (x[k].length() != y[k].length()) {
                    return x[k].length() - y[k].length();
                }
                if (!x[k].equals(y[k])) {
                    return x[k].compareTo(y[k]);
                }
            }
            return x.length - y.length;
        }
    };

    /**
     * Resolves firmwareDir plus the name to a canonical path and accepts it only if it begins with
     * the directory's canonical path plus a separator. A name such as "../x" resolves outside and
     * returns false, and any IOException also returns false.
     */
    private static boolean isInsideDirectory(File base, String name) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            String targetPath = new File(Constants.firmwareDir + name).getCanonicalPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called from other threads. The device is picked up on the next pass, starting from its
     * current channelIndex.
     */
    public void addPending(String macAddress){
        pendingMacs.add(macAddress);
    }

    /**
     * Takes effect at the start of the next pass, not immediately.
     */
    public void scheduleRemoval(String macAddress){
        pendingRemovals.add(macAddress);
    }

    /**
     * Tracks one firmware download in fileTrackers. size is the byte length listed on the FTP
     * server, and retries counts passes on which the local file was still shorter than that size.
     */
    public class FileProgress{

        private long size;
        private int retries;

        public FileProgress(long size){
            this.size = size;
        }

        public long getSize(){
            return size;
        }

        public int getRetries(){
            return retries;
        }

        public void setRetries(int retries){
            this.retries = retries;
        }

    }
}
