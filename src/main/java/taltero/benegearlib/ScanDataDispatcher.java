/*
 * Drains the service's queue of scan results on a polling thread and turns each advertisement into
 * local broadcasts. Each queued Bundle holds a device, its RSSI and the raw scan-record bytes.
 * While the service is scanning, helper methods on BluetoothLeService pull comma-separated hex
 * tokens out of the record's 16-bit and 128-bit UUID fields and also read a status byte. Devices
 * listed in advertiseList also get MESSAGE broadcasts with decoded readings, and every record
 * processed while scanning gets a SCAN_BLE broadcast. The status byte updates the shared
 * deviceCache of DeviceInfo entries keyed by MAC address, and the loop runs until the service
 * clears firstRun.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Meant to run on its own thread, since run() keeps looping and sleeping until stopped rather than
 * returning after one record.
 */
class ScanDataDispatcher implements Runnable {
    /**
     * Owning service; run() reads its firstRun, scanning and advertising flags afresh on each pass
     * and changes its deviceCache, so these are shared with whatever thread sets them.
     */
    final BluetoothLeService leService;

    ScanDataDispatcher(BluetoothLeService leService) {
        this.leService = leService;
    }

    @Override
    public void run() {
        BluetoothDevice bleDevice;
        int rssi;
        byte[] record;
        String healthData;
        int AdFlagBit;
        boolean isStepReCordMode;
        boolean isHealthReCordMode;
        boolean isNotifyMode;
        boolean isMotoTrlgMode;
        boolean isAutoCfgMode;
        String[] records;
        String[] records2;
        Intent healthIntent;
        // Checked once per pass, so clearing firstRun stops the thread only after the current
        // record is finished and the sleep has passed; interrupts cannot stop it, because the
        // catch at the bottom swallows them.
        while (this.leService.firstRun) {
            // At most one record is handled per pass, with a 10 ms sleep after it, so a backlog
            // drains at no more than about a hundred records per second.
            if (this.leService.commandQueue.size() > 0) {
                // The keys BleDevice, Rssi and ScanRecord must match those used by whatever fills
                // the queue; the polled object is cast to Bundle without a check.
                Bundle bundle = (Bundle) this.leService.commandQueue.poll();
                bleDevice = (BluetoothDevice) bundle.getParcelable("BleDevice");
                rssi = bundle.getInt("Rssi");
                record = bundle.getByteArray("ScanRecord");
                // When not scanning, the polled record is dropped and no broadcast is sent for it.
                if (this.leService.scanning) {
                    // Tokens from the 16-bit UUID list feed the branch that forwards HR as an
                    // unparsed string.
                    String motoTrainerData = BluetoothLeService.hexValuesOf(this.leService, this.leService.adTypeUuid16List, record);
                    // The solicited 128-bit UUID field takes priority; the plain 128-bit UUID list
                    // is read only when the solicited field yields null.
                    String autoConnectData = BluetoothLeService.hexValuesOf(this.leService, this.leService.adTypeSolicitUuid128, record);
                    if (autoConnectData == null) {
                        autoConnectData = BluetoothLeService.hexValuesOf(this.leService, this.leService.adTypeUuid128List, record);
                    }
                    healthData = this.leService.extractForeignUuid128(this.leService.adTypeUuid128List, record);
                    // Only 255 and 241 get special handling below; any other value is decoded bit
                    // by bit into mode flags.
                    int AdFlag = BluetoothLeService.statusByteOf(this.leService, record);
                    // MESSAGE broadcasts go only to devices registered in advertiseList, while the
                    // SCAN_BLE broadcast further down is sent either way.
                    if (this.leService.advertising && this.leService.advertiseList.containsKey(bleDevice.getAddress())) {
                        // A 16-bit value of exactly "0" is treated like no value, so such a device
                        // falls through to the 128-bit decoding.
                        if (motoTrainerData == null || motoTrainerData.equals("0")) {
                            // Nine tokens are needed: battery in records[0], then two slots of
                            // four tokens each, a type code followed by three value tokens
                            // (records[1] to [4] and records[5] to [8]). With fewer tokens no
                            // MESSAGE broadcast is sent on this path.
                            if (autoConnectData != null && (records = autoConnectData.split(",")).length >= 9) {
                                Intent autoConnectIntent = new Intent();
                                autoConnectIntent.setAction("taltero.bluetooth.le.MESSAGE");
                                autoConnectIntent.putExtra("macAddress", bleDevice.getAddress());
                                // Battery is sent whatever the slots hold. Any token that is not
                                // valid hex makes Integer.valueOf throw NumberFormatException,
                                // which nothing here catches, so it would end run() and the loop
                                // with it.
                                autoConnectIntent.putExtra("Battery", Integer.valueOf(records[0], 16));
                                // Type codes are compared as literal token text. SQ, HR and SPO2
                                // read only the last value token, as a single byte.
                                if (records[1].equals("30")) {
                                    autoConnectIntent.putExtra("SQ", Integer.valueOf(records[4], 16));
                                }
                                if (records[1].equals("31")) {
                                    autoConnectIntent.putExtra("HR", Integer.valueOf(records[4], 16));
                                }
                                if (records[1].equals("32")) {
                                    // Step count is two bytes, high byte first: tokens 01 and 2C
                                    // give 1*256 + 44 = 300.
                                    autoConnectIntent.putExtra("STEP", (Integer.valueOf(records[3], 16).intValue() * 256) + Integer.valueOf(records[4], 16).intValue());
                                }
                                if (records[1].equals("35")) {
                                    autoConnectIntent.putExtra("SPO2", Integer.valueOf(records[4], 16));
                                }
                                if (records[1].equals("36")) {
                                    // The three tokens are joined and parsed as one hex number,
                                    // then divided by 100: 00, 0E and 2D become 0x000E2D = 3629,
                                    // sent as 36.29.
                                    autoConnectIntent.putExtra("TEMPERATURE", ((float) Integer.valueOf(records[2] + records[3] + records[4], 16).intValue()) / 100.0f);
                                }
                                if (records[1].equals("37")) {
                                    // PTT reads only the last two value tokens as a 16-bit number
                                    // and ignores records[2].
                                    autoConnectIntent.putExtra("PTT", Integer.valueOf(records[3] + records[4], 16));
                                }
                                if (records[1].equals("50")) {
                                    autoConnectIntent.putExtra("EP PER", Integer.valueOf(records[2], 16));
                                    autoConnectIntent.putExtra("EP NUM", Integer.valueOf(records[3] + records[4], 16));
                                }
                                // SDNN, RMSSD, LF and HF are left out when their value is zero,
                                // unlike SQ, HR, STEP, SPO2, TEMPERATURE, PTT and the EP values,
                                // which are sent even when zero.
                                if (records[1].equals("60") && Integer.valueOf(records[2] + records[3] + records[4], 16).intValue() > 0) {
                                    autoConnectIntent.putExtra("SDNN", ((float) Integer.valueOf(records[2] + records[3] + records[4], 16).intValue()) / 100.0f);
                                }
                                if (records[1].equals("61") && Integer.valueOf(records[2] + records[3] + records[4], 16).intValue() > 0) {
                                    autoConnectIntent.putExtra("RMSSD", ((float) Integer.valueOf(records[2] + records[3] + records[4], 16).intValue()) / 100.0f);
                                }
                                if (records[1].equals("62")) {
                                    // PNN50 and NN50 are checked separately, so either one can be
                                    // sent without the other.
                                    if (Integer.valueOf(records[2], 16).intValue() > 0) {
                                        autoConnectIntent.putExtra("PNN50", Integer.valueOf(records[2], 16).intValue());
                                    }
                                    if (Integer.valueOf(records[3] + records[4], 16).intValue() > 0) {
                                        autoConnectIntent.putExtra("NN50", Integer.valueOf(records[3] + records[4], 16).intValue());
                                    }
                                }
                                if (records[1].equals("64") && Integer.valueOf(records[2] + records[3] + records[4], 16).intValue() > 0) {
                                    autoConnectIntent.putExtra("LF", ((float) Integer.valueOf(records[2] + records[3] + records[4], 16).intValue()) / 100.0f);
                                }
                                if (records[1].equals("65") && Integer.valueOf(records[2] + records[3] + records[4], 16).intValue() > 0) {
                                    autoConnectIntent.putExtra("HF", ((float) Integer.valueOf(records[2] + records[3] + records[4], 16).intValue()) / 100.0f);
                                }
                                // The second slot is decoded the same way from records[5] to [8].
                                // It writes the same extra keys, so when both slots carry the same
                                // code the second slot's value replaces the first.
                                if (records[5].equals("30")) {
                                    autoConnectIntent.putExtra("SQ", Integer.valueOf(records[8], 16));
                                }
                                if (records[5].equals("31")) {
                                    autoConnectIntent.putExtra("HR", Integer.valueOf(records[8], 16));
                                }
                                if (records[5].equals("32")) {
                                    autoConnectIntent.putExtra("STEP", (Integer.valueOf(records[7], 16).intValue() * 256) + Integer.valueOf(records[8], 16).intValue());
                                }
                                if (records[5].equals("35")) {
                                    autoConnectIntent.putExtra("SPO2", Integer.valueOf(records[8], 16));
                                }
                                if (records[5].equals("36")) {
                                    autoConnectIntent.putExtra("TEMPERATURE", ((float) Integer.valueOf(records[6] + records[7] + records[8], 16).intValue()) / 100.0f);
                                }
                                if (records[5].equals("37")) {
                                    autoConnectIntent.putExtra("PTT", Integer.valueOf(records[7] + records[8], 16));
                                }
                                if (records[5].equals("50")) {
                                    autoConnectIntent.putExtra("EP PER", Integer.valueOf(records[6], 16));
                                    autoConnectIntent.putExtra("EP NUM", Integer.valueOf(records[7] + records[8], 16));
                                }
                                if (records[5].equals("60") && Integer.valueOf(records[6] + records[7] + records[8], 16).intValue() > 0) {
                                    autoConnectIntent.putExtra("SDNN", ((float) Integer.valueOf(records[6] + records[7] + records[8], 16).intValue()) / 100.0f);
                                }
                                if (records[5].equals("61") && Integer.valueOf(records[6] + records[7] + records[8], 16).intValue() > 0) {
                                    autoConnectIntent.putExtra("RMSSD", ((float) Integer.valueOf(records[6] + records[7] + records[8], 16).intValue()) / 100.0f);
                                }
                                if (records[5].equals("62")) {
                                    if (Integer.valueOf(records[6], 16).intValue() > 0) {
                                        autoConnectIntent.putExtra("PNN50", Integer.valueOf(records[6], 16).intValue());
                                    }
                                    if (Integer.valueOf(records[7] + records[8], 16).intValue() > 0) {
                                        autoConnectIntent.putExtra("NN50", Integer.valueOf(records[7] + records[8], 16).intValue());
                                    }
                                }
                                if (records[5].equals("64") && Integer.valueOf(records[6] + records[7] + records[8], 16).intValue() > 0) {
                                    autoConnectIntent.putExtra("LF", ((float) Integer.valueOf(records[6] + records[7] + records[8], 16).intValue()) / 100.0f);
                                }
                                if (records[5].equals("65") && Integer.valueOf(records[6] + records[7] + records[8], 16).intValue() > 0) {
                                    autoConnectIntent.putExtra("HF", ((float) Integer.valueOf(records[6] + records[7] + records[8], 16).intValue()) / 100.0f);
                                }
                                // For 255 no RecLogStatus extra is added and deviceCache is left
                                // untouched.
                                if (AdFlag != 255) {
                                    // 241 takes the else branch below; every other value is
                                    // decoded into mode flags.
                                    if (AdFlag != 241) {
                                        AdFlagBit = 0;
                                        isStepReCordMode = false;
                                        isHealthReCordMode = false;
                                        isNotifyMode = false;
                                        isMotoTrlgMode = false;
                                        isAutoCfgMode = false;
                                        // Flag byte as eight binary digits; digits 1 to 5 mark the recording modes
                                        String BinAdFlagByte = ("00000000".substring(Integer.toBinaryString(AdFlag).length()) + Integer.toBinaryString(AdFlag));
                                        // Example: AdFlag 68 is 1000100 in binary, seven digits,
                                        // so one zero is prepended to give 01000100; digits 1 and
                                        // 5 are set, so isStepReCordMode and isAutoCfgMode become
                                        // true and RecLogStatus is true. Digits 0, 6 and 7 never
                                        // affect the result.
                                        if (Integer.valueOf(BinAdFlagByte.substring(1, 2)).intValue() == 1) {
                                            AdFlagBit = 1;
                                            isStepReCordMode = true;
                                        }
                                        if (Integer.valueOf(BinAdFlagByte.substring(2, 3)).intValue() == 1) {
                                            AdFlagBit = 1;
                                            isHealthReCordMode = true;
                                        }
                                        if (Integer.valueOf(BinAdFlagByte.substring(3, 4)).intValue() == 1) {
                                            AdFlagBit = 1;
                                            isNotifyMode = true;
                                        }
                                        if (Integer.valueOf(BinAdFlagByte.substring(4, 5)).intValue() == 1) {
                                            AdFlagBit = 1;
                                            isMotoTrlgMode = true;
                                        }
                                        if (Integer.valueOf(BinAdFlagByte.substring(5, 6)).intValue() == 1) {
                                            AdFlagBit = 1;
                                            isAutoCfgMode = true;
                                        }
                                        // If none of the five digits is set, the cache is left
                                        // untouched, yet RecLogStatus false is still added.
                                        boolean isAdFlagReCordModeEnable = AdFlagBit == 1;
                                        if (isAdFlagReCordModeEnable) {
                                            // An existing entry only has its flags overwritten,
                                            // while a new one is created with the device name;
                                            // either way the entry then gets AdFlagType 2 and all
                                            // five mode flags, the false ones included.
                                            if (this.leService.deviceCache.containsKey(bleDevice.getAddress())) {
                                                ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setRecordModeEnabled(isAdFlagReCordModeEnable);
                                            } else {
                                                this.leService.deviceCache.put(bleDevice.getAddress(), new DeviceInfo(bleDevice.getName(), isAdFlagReCordModeEnable));
                                            }
                                            ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setAdFlagType(2);
                                            ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setStepRecordMode(isStepReCordMode);
                                            ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setHealthRecordMode(isHealthReCordMode);
                                            ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setNotifyMode(isNotifyMode);
                                            ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setMotoTrlgMode(isMotoTrlgMode);
                                            ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setAutoCfgMode(isAutoCfgMode);
                                        }
                                        autoConnectIntent.putExtra("RecLogStatus", isAdFlagReCordModeEnable);
                                    } else {
                                        // For 241, RecLogStatus is true unless the address is in
                                        // recLogRetries, and no mode flags are changed.
                                        boolean isAdFlagReCordModeEnable2 = true;
                                        if (this.leService.recLogRetries.containsKey(bleDevice.getAddress())) {
                                            isAdFlagReCordModeEnable2 = false;
                                        }
                                        autoConnectIntent.putExtra("RecLogStatus", isAdFlagReCordModeEnable2);
                                        if (this.leService.deviceCache.containsKey(bleDevice.getAddress())) {
                                            ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setRecordModeEnabled(isAdFlagReCordModeEnable2);
                                        } else {
                                            // In this branch AdFlagType 1 is set only on a newly
                                            // created entry; the repeated decoding after the
                                            // advertise block sets it on existing entries too.
                                            this.leService.deviceCache.put(bleDevice.getAddress(), new DeviceInfo(bleDevice.getName(), isAdFlagReCordModeEnable2));
                                            ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setAdFlagType(1);
                                        }
                                    }
                                }
                                // Sent whenever the nine-token check passes, even if neither type
                                // code matched, in which case it carries only macAddress, Battery
                                // and possibly RecLogStatus.
                                LocalBroadcastManager.getInstance(this.leService.getApplicationContext()).sendBroadcast(autoConnectIntent);
                            }
                        } else {
                            // A non-zero 16-bit value is forwarded unparsed as the HR string
                            // together with the RSSI, and no status-byte handling happens in this
                            // branch.
                            Intent motoTrlgIntent = new Intent();
                            motoTrlgIntent.setAction("taltero.bluetooth.le.MESSAGE");
                            motoTrlgIntent.putExtra("macAddress", bleDevice.getAddress());
                            motoTrlgIntent.putExtra("HR", motoTrainerData);
                            motoTrlgIntent.putExtra("rssi", rssi);
                            LocalBroadcastManager.getInstance(this.leService.getApplicationContext()).sendBroadcast(motoTrlgIntent);
                        }
                        // Independent of the branches above: a foreign 128-bit UUID with at least
                        // 16 tokens gives a separate MESSAGE broadcast, and unlike the slot
                        // decoding every value here is sent even when zero.
                        if (healthData != null && (records2 = healthData.split(",")).length >= 16) {
                            healthIntent = new Intent();
                            healthIntent.setAction("taltero.bluetooth.le.MESSAGE");
                            healthIntent.putExtra("macAddress", bleDevice.getAddress());
                            healthIntent.putExtra("DelayTime", Integer.valueOf(records2[0], 16).intValue());
                            // Tokens 1 to 3, 4 to 6, 10 to 12 and 13 to 15 are 24-bit values
                            // divided by 100; tokens 7 and 8 form a 16-bit NN50; tokens 0 and 9
                            // are single bytes.
                            healthIntent.putExtra("SDNN", ((float) Integer.valueOf(records2[1] + records2[2] + records2[3], 16).intValue()) / 100.0f);
                            healthIntent.putExtra("RMSSD", ((float) Integer.valueOf(records2[4] + records2[5] + records2[6], 16).intValue()) / 100.0f);
                            healthIntent.putExtra("NN50", Integer.valueOf(records2[7] + records2[8], 16).intValue());
                            healthIntent.putExtra("PNN50", Integer.valueOf(records2[9], 16).intValue());
                            healthIntent.putExtra("LF", ((float) Integer.valueOf(records2[10] + records2[11] + records2[12], 16).intValue()) / 100.0f);
                            healthIntent.putExtra("HF", ((float) Integer.valueOf(records2[13] + records2[14] + records2[15], 16).intValue()) / 100.0f);
                            LocalBroadcastManager.getInstance(this.leService.getApplicationContext()).sendBroadcast(healthIntent);
                        }
                    }
                    boolean hasAdData = true;
                    // AdStatus is false only when both values are null or empty; the string "0",
                    // which the advertise branch treats as absent, still counts as ad data here.
                    if ((motoTrainerData == null || motoTrainerData.equals("")) && (autoConnectData == null || autoConnectData.equals(""))) {
                        hasAdData = false;
                    }
                    // Sent for every record processed while scanning, after any MESSAGE broadcasts
                    // for the same record.
                    Intent scanIntent = new Intent();
                    scanIntent.setAction("taltero.bluetooth.le.SCAN_BLE");
                    scanIntent.putExtra("device", bleDevice);
                    scanIntent.putExtra("rssi", rssi);
                    // Same status-byte decoding as inside the advertise block, repeated so the
                    // scan broadcast carries RecLogStatus and the cache is updated for devices
                    // outside advertiseList too; for advertised devices the cache is written a
                    // second time.
                    if (AdFlag != 255) {
                        if (AdFlag != 241) {
                            AdFlagBit = 0;
                            isStepReCordMode = false;
                            isHealthReCordMode = false;
                            isNotifyMode = false;
                            isMotoTrlgMode = false;
                            isAutoCfgMode = false;
                            String BinAdFlagByte2 = ("00000000".substring(Integer.toBinaryString(AdFlag).length()) + Integer.toBinaryString(AdFlag));
                            if (Integer.valueOf(BinAdFlagByte2.substring(1, 2)).intValue() == 1) {
                                AdFlagBit = 1;
                                isStepReCordMode = true;
                            }
                            if (Integer.valueOf(BinAdFlagByte2.substring(2, 3)).intValue() == 1) {
                                AdFlagBit = 1;
                                isHealthReCordMode = true;
                            }
                            if (Integer.valueOf(BinAdFlagByte2.substring(3, 4)).intValue() == 1) {
                                AdFlagBit = 1;
                                isNotifyMode = true;
                            }
                            if (Integer.valueOf(BinAdFlagByte2.substring(4, 5)).intValue() == 1) {
                                AdFlagBit = 1;
                                isMotoTrlgMode = true;
                            }
                            if (Integer.valueOf(BinAdFlagByte2.substring(5, 6)).intValue() == 1) {
                                AdFlagBit = 1;
                                isAutoCfgMode = true;
                            }
                            boolean isAdFlagReCordModeEnable3 = AdFlagBit == 1;
                            if (isAdFlagReCordModeEnable3) {
                                if (this.leService.deviceCache.containsKey(bleDevice.getAddress())) {
                                    ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setRecordModeEnabled(isAdFlagReCordModeEnable3);
                                } else {
                                    this.leService.deviceCache.put(bleDevice.getAddress(), new DeviceInfo(bleDevice.getName(), isAdFlagReCordModeEnable3));
                                }
                                ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setAdFlagType(2);
                                ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setStepRecordMode(isStepReCordMode);
                                ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setHealthRecordMode(isHealthReCordMode);
                                ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setNotifyMode(isNotifyMode);
                                ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setMotoTrlgMode(isMotoTrlgMode);
                                ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setAutoCfgMode(isAutoCfgMode);
                            }
                            scanIntent.putExtra("RecLogStatus", isAdFlagReCordModeEnable3);
                        } else {
                            // Here AdFlagType 1 is set whether or not the entry already existed.
                            boolean isAdFlagReCordModeEnable4 = true;
                            if (this.leService.recLogRetries.containsKey(bleDevice.getAddress())) {
                                isAdFlagReCordModeEnable4 = false;
                            }
                            scanIntent.putExtra("RecLogStatus", isAdFlagReCordModeEnable4);
                            if (this.leService.deviceCache.containsKey(bleDevice.getAddress())) {
                                ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setRecordModeEnabled(isAdFlagReCordModeEnable4);
                            } else {
                                this.leService.deviceCache.put(bleDevice.getAddress(), new DeviceInfo(bleDevice.getName(), isAdFlagReCordModeEnable4));
                            }
                            ((DeviceInfo) this.leService.deviceCache.get(bleDevice.getAddress())).setAdFlagType(1);
                        }
                    }
                    scanIntent.putExtra("AdStatus", hasAdData);
                    LocalBroadcastManager.getInstance(this.leService.getApplicationContext()).sendBroadcast(scanIntent);
                }
            }
            try {
                // Sleeping on every pass, even with an empty queue, keeps the loop from spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt is logged and discarded; Thread.sleep clears the interrupted
                // status when it throws, so the loop carries on.
                e.printStackTrace();
            }
        }
    }
}
