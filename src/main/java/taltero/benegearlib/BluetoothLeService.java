package taltero.benegearlib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients bind to the service and recover the instance with fromBinder. The only lock taken
 * anywhere in the class is the service's own monitor, held by connect, disconnect and
 * disconnectGatt.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Parsed once when the class loads, from the GattUuids strings; broadcastCharacteristic and
     * broadcastDescriptor compare incoming characteristic UUIDs against these with equals, so a
     * malformed string would make class initialization fail with an IllegalArgumentException.
     */
    public static final UUID heartRateUuid = UUID.fromString(GattUuids.heartRateUuid);
    public static final UUID waveformModeUuid = UUID.fromString(GattUuids.waveformModeUuid);
    public static final UUID waveformUuid = UUID.fromString(GattUuids.waveformUuid);
    public static final UUID signalQualityUuid = UUID.fromString(GattUuids.signalQualityUuid);
    public static final UUID batteryLevelUuid = UUID.fromString(GattUuids.batteryLevelUuid);
    public static final UUID recLogDataUuid = UUID.fromString(GattUuids.recLogDataUuid);
    public static final UUID manufacturerUuid = UUID.fromString(GattUuids.manufacturerUuid);
    public static final UUID modelUuid = UUID.fromString(GattUuids.modelUuid);
    public static final UUID serialUuid = UUID.fromString(GattUuids.serialUuid);
    public static final UUID hardwareUuid = UUID.fromString(GattUuids.hardwareUuid);
    public static final UUID firmwareUuid = UUID.fromString(GattUuids.firmwareUuid);
    public static final UUID edDataUuid = UUID.fromString(GattUuids.edDataUuid);
    public static final UUID ppgInUuid = UUID.fromString(GattUuids.ppgInUuid);
    public static final UUID ppgTUuid = UUID.fromString(GattUuids.ppgTUuid);
    public static final UUID ppgPdUuid = UUID.fromString(GattUuids.ppgPdUuid);
    public static final UUID timeSyncUuid = UUID.fromString(GattUuids.timeSyncUuid);
    public static final UUID atTestUuid = UUID.fromString(GattUuids.atTestUuid);
    public static final UUID treadmillUuid = UUID.fromString(GattUuids.treadmillUuid);

    /**
     * These values equal the literal DATA_TYPE strings that broadcastCharacteristic writes, so
     * receivers can match incoming broadcasts against the constants; other data types, such as the
     * device-information and AT-test ones, exist only as literals in the decoder.
     */
    public static final String DATA_TYPE_HEART_RATE = "taltero.bluetooth.le.DATA_TYPE_HEART_RATE";
    public static final String DATA_TYPE_WAVEFORM = "taltero.bluetooth.le.DATA_TYPE_WAVEFORM";
    public static final String DATA_TYPE_WAVEFORM_MODE = "taltero.bluetooth.le.DATA_TYPE_WAVEFORM_MODE";
    public static final String DATA_TYPE_SQ = "taltero.bluetooth.le.DATA_TYPE_SQ";
    public static final String DATA_TYPE_BATTERY_LEVEL = "taltero.bluetooth.le.DATA_TYPE_BATTERY_LEVEL";

    /**
     * Filled by initialize: the manager is fetched once and reused, while the adapter, scanner and
     * scan settings are fetched again on every call that finds an adapter.
     */
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner leScanner;
    ScanSettings scanSettings;
    /**
     * Created by initialize, replaced on each later initialize and shut down by close;
     * setWorkerActive and isWorkerActive reach it without a null check, so they need initialize to
     * have run.
     */
    private DevicePollerThread workerThread;
    /**
     * Single-thread pool created on the first successful initialize to run initTask; close shuts
     * it down and nulls it, so the next initialize starts a new one.
     */
    private ExecutorService executor;
    /**
     * Address of the device whose AT-test replies are read; set by startAtTest and selectDevice,
     * and compared by stopAtTest before it acts.
     */
    String activeAddress;
    /**
     * Address of the session whose treadmill frames are decoded, set only by setCurrentDevice.
     * Broadcasts built from those frames still carry activeAddress.
     */
    String atTestAddress;
    /**
     * atTestValue holds the last numeric reading from an "*AT=" reply and atTestStartTime is 0
     * until the first such reading stores the wall-clock time; startAtTest resets both along with
     * atTestRetries.
     */
    int atTestValue;
    int atTestRetries;
    long atTestStartTime;

    /**
     * Null until initialize creates one; initialize replaces it only when no lock is held, and
     * close releases it.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * These four gates are read only by setCharacteristicNotification, which silently drops a
     * request for a disabled characteristic; only recLogEnabled can be changed, through
     * setRecording.
     */
    private boolean heartRateEnabled = true;
    private boolean waveformEnabled = true;
    private boolean signalQualityEnabled = true;
    private boolean recLogEnabled = true;
    /**
     * advertisingAllowed is checked first by setAdvertisingMode, which does nothing at all while
     * it is false.
     */
    private boolean advertisingAllowed = true;
    private boolean scanAllowed = true;

    /**
     * Each Handler uses the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the service and runs its Runnables there one at a time. Keeping separate handlers
     * lets code remove one group's callbacks, as the treadmill branch does with setpointTask on
     * atHandler.
     */
    Handler atHandler = new Handler();
    Handler commandHandler = new Handler();
    Handler recLogHandler = new Handler();
    Handler recoveryHandler = new Handler();

    /**
     * True from startScan until a stopScan that is not blocked by advertising mode; isScanning
     * reports it.
     */
    boolean scanning = false;
    /**
     * Rebuilt from advertiseList each time setAdvertisingMode(true) runs, one address filter per
     * entry, and handed to the scanner only while advertising is true.
     */
    List<ScanFilter> scanFilters = new ArrayList<>();
    private HashMap pendingDevices = new HashMap<>();
    private int retryCount = 0;
    /**
     * sessions maps a colon-form address to its DeviceSession; connect refuses new connections
     * once it holds four entries, and the decoders look sessions up by the address of the
     * reporting GATT.
     */
    HashMap<String, DeviceInfo> deviceCache = new HashMap<>();
    HashMap<String, DeviceSession> sessions = new HashMap<>();
    /**
     * Holds the BluetoothGatt returned by connect for each address; disconnectGatt disconnects
     * through it, and close closes every entry before clearing the map.
     */
    HashMap<String, BluetoothGatt> gattByAddress = new HashMap<>();
    private HashMap attemptMap = new HashMap<>();
    /**
     * Used as a set, with key and value both the address. Changes only affect scanning at the next
     * setAdvertisingMode(true).
     */
    HashMap<String, String> advertiseList = new HashMap<>();
    boolean advertising = false;
    /**
     * Advertising-data type codes from the Bluetooth standard: 3 is the complete list of 16-bit
     * service UUIDs, 7 the complete list of 128-bit service UUIDs and 21 the list of 128-bit
     * solicitation UUIDs. The scan-record parsers compare each structure's type byte against them.
     */
    int adTypeUuid16List = 3;
    int adTypeUuid128List = 7;
    int adTypeSolicitUuid128 = 21;
    Queue<Bundle> commandQueue = new ConcurrentLinkedDeque<>();
    /**
     * volatile so that the write in clearFirstRun becomes visible to any other thread reading the
     * flag without taking a lock.
     */
    volatile boolean firstRun = true;
    /**
     * Reset to 0 by stopScan.
     */
    int scanTicks = 0;
    /**
     * Each map below is a per-address work list paired with a boolean set when its Runnable is
     * first posted, so repeated requests add to the list without posting the task twice;
     * disconnect, setWaveformMode, requestModeAck and startRecLog follow this pattern.
     */
    HashMap<String, String> connectingDevices = new HashMap<>();
    boolean disconnectScheduled = false;
    HashMap<String, String> disconnectQueue = new HashMap<>();
    boolean modeScheduled = false;
    /**
     * One ModeCommand per address; setWaveformMode renames an existing entry rather than adding
     * another, and a matching waveform-mode report marks it connected.
     */
    HashMap<String, ModeCommand> modeCommands = new HashMap<>();
    boolean ackScheduled = false;
    /**
     * Entries come from requestModeAck with a null command name; any two-byte waveform-mode report
     * from that address marks its entry connected.
     */
    HashMap<String, ModeCommand> ackCommands = new HashMap<>();
    /**
     * recLogStarted collects addresses passed to startRecLog; recLogReadDevices collects addresses
     * whose read has ended with a success or failure broadcast.
     */
    HashMap<String, String> recLogStarted = new HashMap<>();
    HashMap<String, String> recLogReadDevices = new HashMap<>();
    /**
     * Per-address progress of a record-log read: state, expected packet sequence, lengths, timing,
     * and the accumulated data and results. Rec-log packets from an address with no entry here
     * skip the rec-log part of the decoder.
     */
    HashMap<String, RecLogState> recLogStates = new HashMap<>();
    /**
     * Seeded with 0 for a type-1 sensor when its read completes, if no count is stored yet.
     */
    HashMap<String, Integer> recLogRetries = new HashMap<>();
    boolean recLogScheduled = false;
    /**
     * recLogScheduled guards posting recLogRequestTask from startRecLog; recLogPosted guards
     * posting recLogReadTask after a type-1 sensor finishes a log.
     */
    boolean recLogPosted = false;

    /**
     * States of a RecLogState as driven by broadcastCharacteristic: a time-sync reply moves SYNC
     * to SYNCED for sensor type 1 or READY otherwise; a header that is stored moves SYNCED or
     * READY to ACTIVE when it announces data and to READY when it announces none; the first data
     * packet moves ACTIVE to PENDING; data packets, and stored headers, first replace RETRY with
     * the saved state; STOPPED ends an HR-recovery read.
     */
    int STATE_READY = 1;
    int STATE_ACTIVE = 2;
    private int STATE_PENDING = 3;
    int STATE_SYNC = 4;
    int STATE_SYNCED = 5;
    int STATE_RETRY = 6;
    private int STATE_STOPPED = 7;

    /**
     * recoveryDurations and recoveryStartTimes are written once per address by startHrRecovery;
     * recoveryNoData collects addresses whose recovery read has ended, and recoveryStates holds
     * the per-address read progress, checked separately from recLogStates.
     */
    HashMap<String, Integer> recoveryDurations = new HashMap<>();
    HashMap<String, Long> recoveryStartTimes = new HashMap<>();
    HashMap<String, String> recoveryNoData = new HashMap<>();
    HashMap<String, RecLogState> recoveryStates = new HashMap<>();
    /**
     * Set when startHrRecovery first posts recoveryTask, so later calls do not post it again.
     */
    boolean recoveryScheduled = false;
    /**
     * Fixed command frames kept as fields. Each starts with 0x55 0xAA, the same pair the treadmill
     * branch of broadcastCharacteristic requires at the head of a 12-byte reply, and that branch
     * matches byte 2 of a reply against 0x09, 0xBE and 0x4B, the third bytes of the start, stop
     * and speed or grade frames.
     */
    byte[] treadmillStartCommand = new byte[]{0x55, (byte) 0xAA, 0x09, 0x00, 0x02, 0x02, 0x0E, 0x00, (byte) 0x93, 0x45, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x05, 0x00, 0x00, 0x00, 0x01};
    byte[] treadmillStopCommand = new byte[]{0x55, (byte) 0xAA, (byte) 0xBE, 0x00, 0x01, 0x14, 0x00, 0x00, 0x00, 0x00};
    byte[] treadmillSpeedCommand = new byte[]{0x55, (byte) 0xAA, 0x4B, 0x00, 0x02, 0x05, 0x03, 0x00, 0x3C, 0x7E, 0x05, 0x00, 0x00};
    byte[] treadmillGradeCommand = new byte[]{0x55, (byte) 0xAA, 0x4B, 0x00, 0x02, 0x06, 0x02, 0x00, 0x3C, 0x7E, 0x00, 0x00};
    /**
     * atTestActive is set by stopAtTest; while it is false, each numeric AT reading schedules
     * atFinishTask. atTestStarted records that a numeric reading has arrived. startAtTest clears
     * both.
     */
    boolean atTestActive = false;
    boolean atTestStarted = false;
    /**
     * Cleared when the treadmill acknowledges a speed or grade change; startAtTest clears them
     * too.
     */
    boolean speedAckPending = false;
    boolean gradeAckPending = false;
    /**
     * Treadmill setpoints in tenths, reported divided by ten: the starting 5 is broadcast as
     * "Speed=0.5" and grade 0 as "Grade=0.0". A stop frame from the treadmill sets both to 0.
     */
    int speedTenths = 5;
    int gradeTenths = 0;

    /**
     * One callback instance serves every connectGatt call, so each event has to be told apart by
     * the BluetoothGatt it carries.
     */
    private final BluetoothGattCallback gattCallback = new GattEventHandler(this);

    /**
     * Returned by onBind for every bind; fromBinder casts it back to reach the service.
     */
    private final IBinder binder = new LocalBinder(this);

    /**
     * The Runnables below are created once with the service and reused, so a flag or
     * removeCallbacks can refer to the same instance later, as stopScan does with scanTimeoutTask
     * and the treadmill branch does with setpointTask.
     */
    private Runnable disconnectTask = new StaleDeviceCleaner(this);

    private Runnable scanTimeoutTask = new ScanRestartTask(this);

    //Called when new device is found.
    BluetoothAdapter.LeScanCallback leScanCallback = new BleLeScanListener(this);

    /**
     * Callback for Lollipops new API
     */
    ScanCallback scanCallback = new BleScanResultCallback(this);

    /**
     * Run on the executor by initialize; close shuts the executor down.
     */
    private Runnable initTask = new ScanDataDispatcher(this);

    /**
     * recLogRequestTask and recLogReadTask are separate instances of the same poller, so each can
     * be pending on recLogHandler under its own flag.
     */
    private Runnable recLogRequestTask = new RecLogPoller(this);

    /**
     * Posted on recoveryHandler by the first startHrRecovery call.
     */
    private Runnable recoveryTask = new HrRecoveryPoller(this);

    private Runnable recLogReadTask = new RecLogPoller(this);

    /**
     * Posted on commandHandler when setWaveformMode first queues a mode command.
     */
    private Runnable modeCommandTask = new ModeCommandTask(this);

    /**
     * Posted on commandHandler when requestModeAck first queues an ack request.
     */
    Runnable ackTask = new AckTask(this);

    /**
     * Posted on atHandler by startAtTest, stopAtTest and "*AT=" replies, each time after the
     * session's AT step has been set.
     */
    private Runnable atSendTask = new AtSendTask(this);

    /**
     * Posted on atHandler for each "*A%=" reply; a treadmill stop frame removes any pending copy.
     */
    Runnable setpointTask = new TreadmillSetpointTask(this);

    /**
     * Posted on atHandler with a 120-second delay after a numeric AT reading while atTestActive is
     * false.
     */
    private Runnable atFinishTask = new AerobicTestFinisher(this);

    /**
     * Static bridges such as this one let other classes in the package reach the private parsers
     * and broadcasters, with the service passed in explicitly.
     */
    static int statusByteOf(BluetoothLeService service, byte[] data) {
        return service.parseStatusByte(data);
    }

    // Returns the status byte carried in the device's own 128-bit service UUID, or 255 if none is found.
    private int parseStatusByte(byte[] data) {
        // The scan record is a run of advertising structures, each a length byte followed by that
        // many bytes: one type byte and length minus 1 data bytes. For example 03 03 0D 18 is one
        // structure of type 3 with data 0D 18, after which the walk moves four bytes ahead.
        int adType;
        int currentPos = 0;
        while (currentPos < data.length) {
            // Masked with 0xff so that lengths above 127 stay positive instead of turning negative
            // as a signed byte.
            int dataLength = data[currentPos] & 0xff;

            //no more data
            if (dataLength == 0) break;

            //check if it overflows the array
            if (currentPos + 1 + dataLength > data.length) {
                // A length running past the end of the record stops the walk, so a truncated
                // structure is not read beyond the array.
                break;
            }

            adType = data[currentPos + 1] & 0xff;
            // The copy leaves out the type byte, so a 17-byte structure yields 16 data values.
            int[] adData = new int[dataLength - 1];

            //otherwise copy the data
            for (int i = currentPos + 2, j = 0; i < currentPos + 1 + dataLength; i++, j++) {
                adData[j] = data[i] & 0xff;
            }

            // The next structure starts right after this one's length byte and its dataLength
            // bytes.
            currentPos = currentPos + 1 + dataLength;

            //if there are only the flags or empty, skip this section
            if (adData.length < 2) continue;

            // Only the two 128-bit UUID list types are examined, and only a value of exactly 16
            // bytes.
            if ((adType == adTypeSolicitUuid128 || adType == adTypeUuid128List)) {
                if (adData.length == 16) {
                    // Data bytes keep their order from the record, so indices 11 to 15 are the
                    // last five bytes received; all five must equal the fixed values before byte
                    // 10 is looked at.
                    if (adData[15] == 0xEA && adData[14] == 0xDA && adData[13] == 0x0C && adData[12] == 0x41 && adData[11] == 0x1C) {
                        // 0xF1 is returned as it stands.
                        if (adData[10] == 0xF1) {
                            return adData[10];
                        }
                        // Any other byte 10 is returned only when bit 7 is clear and at least one
                        // of bits 2 to 6 is set: 0x04 and 0x7C pass, while 0x03 (only bits 0 and
                        // 1) and 0x84 (bit 7) fail, and the walk goes on to the next structure.
                        if (((adData[10] & 0x80) == 0) && ((adData[10] & 0x7C) > 0)) {
                            return adData[10];
                        }
                    }
                }
            }
        }
        // Accepted values are 0xF1 or below 0x80, so 255 cannot be mistaken for a status.
        return 255;
    }

    /**
     * The cast assumes the binder came from this service's onBind; any other IBinder throws
     * ClassCastException.
     */
    public static BluetoothLeService fromBinder(IBinder binder) {
        return ((LocalBinder) binder).getService();
    }

    /**
     * Walks the scan record like parseStatusByte but keeps each data byte as a two-digit lowercase
     * hex string, and returns either a heart-rate number as text or a comma-separated list of hex
     * bytes, depending on which AD type queryFor asks for; null means no structure matched.
     */
    private String extractHexValues(int queryFor, byte[] scanRecord) {
        String heartBeat = null;
        int adType;
        int currentPos = 0;
        while (currentPos < scanRecord.length) {
            int length = scanRecord[currentPos] & 0xff;
            if (length == 0) break;

            if (currentPos + 1 + length > scanRecord.length) {
                break;
            }

            adType = scanRecord[currentPos + 1] & 0xff;
            String[] adData = new String[length - 1];

            //otherwise copy the data
            for (int i = currentPos + 2, j = 0; i < currentPos + 1 + length; i++, j++) {
                // Pads single-digit hex with a leading zero: for 0x0A, toHexString gives "a" of
                // length 1, "00".substring(1) is "0", and the result is "0a"; two-digit values get
                // an empty prefix.
                adData[j] = "00".substring(Integer.toHexString(scanRecord[i] & 0xff).length()) + Integer.toHexString(scanRecord[i] & 0xff);
            }

            currentPos = currentPos + 1 + length;

            if (adData.length >= 2) {

                // A 16-bit UUID list whose first two bytes are 0d 18, the little-endian form of
                // 0x180D, carries the value in the byte after them.
                if (queryFor == adTypeUuid16List && adType == queryFor && adData[0].toLowerCase().equals("0d") && adData[1].toLowerCase().equals("18")) {
                    int hr = 0;
                    // length counts the type byte, so a length above 3 means a byte follows the
                    // two UUID bytes. The structure 04 03 0D 18 48 gives "72", while 03 03 0D 18
                    // gives "0".
                    if (length > 3) {
                        hr = Integer.parseInt(adData[2], 16);
                    }
                    heartBeat = String.valueOf(hr);
                    break;
                }
                // The test below mixes && and || without brackets, so it groups as (list type and
                // byte 9 is a1) or (solicit type and byte 9 is a2) or (bit 7 of byte 10 clear);
                // the last alternative alone is enough for either type.
                if (queryFor == adTypeSolicitUuid128 || queryFor == adTypeUuid128List) {
                    if (adType == queryFor) {
                        if (adData.length == 16) {
                            if (adData[15].toLowerCase().equals("ea") && adData[14].toLowerCase().equals("da") && adData[13].toLowerCase().equals("0c") && adData[12].toLowerCase().equals("41") && adData[11].toLowerCase().equals("1c")) {
                                if (queryFor == adTypeUuid128List && adData[9].toLowerCase().equals("a1") || queryFor == adTypeSolicitUuid128 && adData[9].toLowerCase().equals("a2") || (Integer.valueOf(adData[10], 16).intValue() & 0x80) == 0) {
                                    String hex = "";
                                    // Emits data bytes 8 down to 0, nine values in reverse record
                                    // order: bytes 01 to 09 yield "09,08,07,06,05,04,03,02,01".
                                    for (int j = 8; j >= 0; j--) {
                                        hex += adData[j];
                                        if (j > 0) {
                                            hex += ",";
                                        }
                                    }
                                    heartBeat = hex;
                                    // break leaves the whole while loop, so the first structure
                                    // that matches decides the result.
                                    break;
                                }
                            }
                        }
                        // Reached when a 16-byte entry of the requested type fails the pattern
                        // test: all sixteen bytes are returned reversed, byte 15 first.
                        if (adData.length == 16) {
                            String hex = "";
                            for (int j = 15; j >= 0; j--) {
                                hex += adData[j];
                                if (j > 0) {
                                    hex += ",";
                                }
                            }
                            heartBeat = hex;
                            break;
                        }
                    }
                }
            }
        }
        return heartBeat;
    }

    /**
     * Package bridge to extractHexValues for callers outside the class.
     */
    static String hexValuesOf(BluetoothLeService service, int queryFor, byte[] scanRecord) {
        return service.extractHexValues(queryFor, scanRecord);
    }

    /**
     * Turns one characteristic value into a broadcast: the branch chosen by the characteristic
     * UUID fills DATA_TYPE and EXTRA_DATA on the intent or replaces the intent, and the single
     * sendBroadcast after the labelled block sends whatever intent results. Some branches also
     * send intents of their own along the way.
     */
    private void broadcastCharacteristic(final BluetoothGatt gatt, final String action, final BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        // The starting intent names the reporting device; branches that build a new intent put the
        // address on it again.
        intent.putExtra("macAddress", gatt.getDevice().getAddress());

        // break dispatch jumps to the closing sendBroadcast with whatever the intent holds,
        // possibly only the address, whereas return ends the method without that final broadcast.
        dispatch:
        {
            // Bit 0 of the flag byte selects a 16-bit little-endian heart rate instead of an 8-bit
            // one, bit 3 means two further bytes follow that are skipped, and each remaining byte
            // pair is a little-endian 16-bit value. The output is a comma-joined string.
            if (heartRateUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                // Too short to hold the flag and the heart rate it announces; the broadcast then
                // carries only the address.
                if (byteChar == null || byteChar.length < 2 || ((byteChar[0] & 0x01) > 0 && byteChar.length < 3)) {
                    break dispatch;
                }
                int flag = byteChar[0] & 0xff;
                String heartRate = "";

                int pos = 1;
                if ((flag & 0x01) > 0) {
                    // The two post-increments read bytes 1 and 2 in order: 2C 01 gives 44 + 1·256
                    // = 300.
                    heartRate += String.valueOf((byteChar[pos++] & 0xff) + (byteChar[pos++] & 0xff) * 256);
                } else {
                    heartRate += String.valueOf(byteChar[pos++] & 0xff);
                }

                if (pos < byteChar.length) {
                    heartRate += ",";
                }

                if ((flag & 0x08) > 0) {
                    pos += 2;
                }

                // Worked example: 10 48 20 03 has flag 0x10, so the 8-bit rate 72 is read, a comma
                // follows, bit 3 is clear, and the pair 20 03 gives 32 + 3·256 = 800, producing
                // "72,800". A trailing odd byte is left out.
                while (pos + 1 < byteChar.length) {
                    heartRate += String.valueOf((byteChar[pos] & 0xff) + (byteChar[pos + 1] & 0xff) * 256);
                    if (pos != byteChar.length - 2) {
                        heartRate += ",";
                    }
                    pos += 2;
                }
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_HEART_RATE");
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", heartRate);
            } else if (waveformUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                if (byteChar != null && byteChar.length > 1) {
                    if (((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getDataMode() != 0) {
                        ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().setGain((byteChar[0] & 0xF0) >> 4);

                        // Rate code c maps to 2^c for codes 0 to 7; codes 8 to 15 keep the default
                        // of 1.
                        int sampleRate = 1;
                        switch (byteChar[0] & 0x0F) {
                            case 0x00:
                                sampleRate = 1;
                                break;
                            case 0x01:
                                sampleRate = 2;
                                break;
                            case 0x02:
                                sampleRate = 4;
                                break;
                            case 0x03:
                                sampleRate = 8;
                                break;
                            case 0x04:
                                sampleRate = 16;
                                break;
                            case 0x05:
                                sampleRate = 32;
                                break;
                            case 0x06:
                                sampleRate = 64;
                                break;
                            case 0x07:
                                sampleRate = 128;
                                break;
                        }
                        ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().setDataMode(sampleRate);

                        int dataBits = 0;
                        // The number of bits per sample follows from the mode stored just above:
                        // each rate code step adds two bits, from 8 bits at code 0 to 22 at code 7.
                        switch (((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getDataMode()) {
                            case 1:
                                dataBits = 8;
                                break;
                            case 2:
                                dataBits = 10;
                                break;
                            case 4:
                                dataBits = 12;
                                break;
                            case 8:
                                dataBits = 14;
                                break;
                            case 16:
                                dataBits = 16;
                                break;
                            case 32:
                                dataBits = 18;
                                break;
                            case 64:
                                dataBits = 20;
                                break;
                            case 128:
                                dataBits = 22;
                                break;
                        }

                        // Concatenates the payload bytes after the two header bytes as 8-character
                        // bit strings: 0x05 becomes "101", padded by %8s to "     101" and then to
                        // "00000101".
                        String binary = "";
                        for (int i = 2; i < byteChar.length; i++) {
                            binary += String.format("%8s", Integer.toBinaryString(byteChar[i] & 0xFF)).replace(' ', '0');
                        }

                        // Whole samples only: 18 payload bytes give 144 bits, which is 12 samples
                        // at 12 bits, or 10 samples at 14 bits with 4 bits left unused.
                        float[] n = new float[binary.length() / dataBits];

                        // The sequence nibble normally runs 0 to 14; 15 is handled separately so
                        // that the next expected value wraps to 0.
                        if (((byteChar[1] & 0xF0) >> 4) < 15) {
                            // A jump is acted on only when the received sequence is above the
                            // expected one; an equal, lower or wrapped value just resynchronizes
                            // below.
                            if (((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getExpectedSequence() != ((byteChar[1] & 0xF0) >> 4) && ((byteChar[1] & 0xF0) >> 4) > ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getExpectedSequence()) {
                                // n has not been decoded yet at this point, so it is still all
                                // zeros and the filler broadcasts carry zero-valued samples.
                                String extra = Arrays.toString(scaleSamples(((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getGain(), dataBits, n)).replace("[", "").replace("]", "");

                                // The loop runs for i from 1 up to the difference minus one: with
                                // expected 3 and received 6 it sends the same filler intent twice.
                                for (int i = 1; i < ((byteChar[1] & 0xF0) >> 4) - ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getExpectedSequence(); i++) {
                                    intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_WAVEFORM");
                                    intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", extra);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }
                            }
                            ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().setExpectedSequence(((byteChar[1] & 0xF0) >> 4) + 1);
                        } else if (((byteChar[1] & 0xF0) >> 4) == 15) {
                            if (((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getExpectedSequence() != ((byteChar[1] & 0xF0) >> 4) && ((byteChar[1] & 0xF0) >> 4) > ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getExpectedSequence()) {
                                String extra = Arrays.toString(scaleSamples(((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getGain(), dataBits, n)).replace("[", "").replace("]", "");

                                for (int i = 1; i < ((byteChar[1] & 0xF0) >> 4) - ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getExpectedSequence(); i++) {
                                    intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_WAVEFORM");
                                    intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", extra);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }
                            }
                            ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().setExpectedSequence(0);
                        }

                        // Splits the bit string into dataBits-wide chunks and converts them from
                        // two's complement: at 12 bits "111111111111" is 4095, which is at least
                        // 2048, so it becomes 4095 − 4096 = −1.
                        for (int i = 0, j = 0; (i + dataBits) <= binary.length(); i += dataBits) {
                            n[j] = Integer.parseInt(binary.substring(i, i + dataBits), 2);
                            if (n[j] >= Math.pow(2, dataBits - 1)) {
                                n[j] -= (int) Math.pow(2, dataBits);
                            }
                            j++;
                        }
                        // Arrays.toString separates values with ", ", so once the brackets are
                        // removed EXTRA_DATA reads like "-6.1035156E-4, 0.0" for −1 and 0 at 12
                        // bits and gain 1.
                        String extra = Arrays.toString(scaleSamples(((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().getGain(), dataBits, n)).replace("[", "").replace("]", "");
                        intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_WAVEFORM");
                        intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", extra);
                    }
                }
            } else if (waveformModeUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                if (byteChar.length == 2) {
                    int sampleRate = 1;
                    switch (byteChar[0] & 0x0F) {
                        case 0x00:
                            sampleRate = 1;
                            break;
                        case 0x01:
                            sampleRate = 2;
                            break;
                        case 0x02:
                            sampleRate = 4;
                            break;
                        case 0x03:
                            sampleRate = 8;
                            break;
                        case 0x04:
                            sampleRate = 16;
                            break;
                        case 0x05:
                            sampleRate = 32;
                            break;
                        case 0x06:
                            sampleRate = 64;
                            break;
                        case 0x07:
                            sampleRate = 128;
                            break;
                    }
                    ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().setGain((byteChar[0] & 0xF0) >> 4);
                    ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().setDataMode(sampleRate);
                    ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).getWaveformConfig().setModeFlags((byteChar[1] & 0xFF) >> 4);

                    intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_WAVEFORM_MODE");
                    if ((byteChar[1] & 0x01) == 0) {
                        // A pending mode command is marked connected only when the reported mode
                        // matches the command it asked for.
                        if (modeCommands.size() > 0 && modeCommands.containsKey(gatt.getDevice().getAddress()) && ((ModeCommand) modeCommands.get(gatt.getDevice().getAddress())).getName().equals("*WM_NOR#")) {
                            ((ModeCommand) modeCommands.get(gatt.getDevice().getAddress())).setConnected(true);
                        }
                        intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "normal");
                    } else if ((byteChar[1] & 0x01) == 1) {
                        if (modeCommands.size() > 0 && modeCommands.containsKey(gatt.getDevice().getAddress()) && ((ModeCommand) modeCommands.get(gatt.getDevice().getAddress())).getName().equals("*WM_EXE#")) {
                            ((ModeCommand) modeCommands.get(gatt.getDevice().getAddress())).setConnected(true);
                        }
                        intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "exercise");
                    }

                    // Any pending ack request for this address is satisfied by any two-byte mode
                    // report.
                    if (ackCommands.size() > 0 && ackCommands.containsKey(gatt.getDevice().getAddress())) {
                        ((ModeCommand) ackCommands.get(gatt.getDevice().getAddress())).setConnected(true);
                    }
                }
                // With no pending mode or ack request the report is dropped without a broadcast,
                // so mode reports reach receivers only while a request is outstanding.
                if (modeCommands.size() == 0 && ackCommands.size() == 0) return;
            } else if (signalQualityUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                if (byteChar != null && byteChar.length > 0) {
                    // Signal quality and battery level are the first byte read as unsigned, so
                    // 0xC8 is sent as "200"; a missing or empty value leaves only the address on
                    // the intent.
                    intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_SQ");
                    intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", String.valueOf(byteChar[0] & 0xFF));
                }
            } else if (batteryLevelUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                if (byteChar != null && byteChar.length > 0) {
                    intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_BATTERY_LEVEL");
                    intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", String.valueOf(byteChar[0] & 0xFF));
                }
            } else if (recLogDataUuid.equals(characteristic.getUuid())) {
                // Record-log packets are told apart by length: 9 bytes is a header, 20 a data
                // packet, 5 an end marker and 12 a short header. After the rec-log state, the same
                // packet is also offered to the HR-recovery state for the address, so one device
                // can feed both reads.
                byte[] byteChar = characteristic.getValue();
                String macAddress = gatt.getDevice().getAddress();

                // Packets from an address with no rec-log state skip this part; each accepted
                // packet resets the idle tick count.
                if (recLogStates.containsKey(macAddress)) {
                    ((RecLogState) recLogStates.get(macAddress)).setIdleTicks(0);
                    if (byteChar.length == 9) {
                        // record log header: data length, type, position and a zero checksum
                        int recLogDataLength = (byteChar[1] & 0xff) + ((byteChar[2] & 0xff) << 8);
                        int recLogType = byteChar[3] & 0xff;
                        int recLogPosition = (byteChar[4] & 0xff) + (byteChar[5] & 0xff) * (int) Math.pow(2.0, 8.0)
                                + (byteChar[6] & 0xff) * (int) Math.pow(2.0, 16.0)
                                + (byteChar[7] & 0xff) * (int) Math.pow(2.0, 24.0);
                        // byte addition wraps modulo 256, so the header passes only when all nine
                        // bytes sum to a multiple of 256: if the first eight sum to 0x37, the last
                        // must be 0xC9.
                        byte sum = 0;
                        for (int i = 0; i < byteChar.length; i++) {
                            sum += byteChar[i];
                        }
                        Intent recLog;
                        if (sum == 0) {
                            boolean taskPosted;
                            // A header announcing no data: a type-1 sensor is disconnected and
                            // then handled like an ordinary header; a type-2 sensor clears the
                            // pending flag for the log type and posts RecLogDownTask on
                            // recLogHandler; other sensor types are handled like an ordinary
                            // header.
                            if (recLogDataLength == 0) {
                                if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 1) {
                                    disconnect(macAddress);
                                    taskPosted = false;
                                } else if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 2) {
                                    // The stored record type replaces the header's type for the
                                    // rest of this header.
                                    if (recLogType != ((RecLogState) recLogStates.get(macAddress)).getRecType()) {
                                        recLogType = ((RecLogState) recLogStates.get(macAddress)).getRecType();
                                    }
                                    // Log types 0, 3, 5, 16 and 64 each have their own pending
                                    // flag on the session; other types clear none.
                                    if (recLogType == 0) {
                                        ((DeviceSession) sessions.get(macAddress)).setHrPending(false);
                                    } else if (recLogType == 3) {
                                        ((DeviceSession) sessions.get(macAddress)).setNwPending(false);
                                    } else if (recLogType == 5) {
                                        ((DeviceSession) sessions.get(macAddress)).setAnwPending(false);
                                    } else if (recLogType == 16) {
                                        ((DeviceSession) sessions.get(macAddress)).setEiPending(false);
                                    } else if (recLogType == 64) {
                                        ((DeviceSession) sessions.get(macAddress)).setHrvPending(false);
                                    }
                                    recLogHandler.post(new RecLogDownTask(this, characteristic, gatt, macAddress, recLogDataLength, recLogType, recLogPosition));
                                    taskPosted = true;
                                } else {
                                    taskPosted = false;
                                }
                            } else {
                                // don't support different active and normal record log
                                if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 2 && recLogType != ((RecLogState) recLogStates.get(macAddress)).getRecType()) {
                                    return;
                                }
                                // Without brackets this reads as (type-2 sensor, same type and
                                // record count equal to the length) or (record count minus one
                                // equal to the length for a type other than 0, 5 or 64); the
                                // second alternative does not look at the sensor type. A match
                                // means the data was already read.
                                if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 2 && recLogType == ((RecLogState) recLogStates.get(macAddress)).getRecType()
                                        && ((RecLogState) recLogStates.get(macAddress)).getRecordCount() == recLogDataLength
                                        || ((RecLogState) recLogStates.get(macAddress)).getRecordCount() - 1 == recLogDataLength && recLogType != 0 && recLogType != 5 && recLogType != 64) {
                                    // The length is reset to 0 and RecLogTypeDoneTask is posted
                                    // with 0 rather than the header's value.
                                    recLogDataLength = 0;
                                    if (recLogType == 0) {
                                        ((DeviceSession) sessions.get(macAddress)).setHrPending(false);
                                    } else if (recLogType == 3) {
                                        ((DeviceSession) sessions.get(macAddress)).setNwPending(false);
                                    } else if (recLogType == 5) {
                                        ((DeviceSession) sessions.get(macAddress)).setAnwPending(false);
                                    } else if (recLogType == 16) {
                                        ((DeviceSession) sessions.get(macAddress)).setEiPending(false);
                                    } else if (recLogType == 64) {
                                        ((DeviceSession) sessions.get(macAddress)).setHrvPending(false);
                                    }
                                    recLogHandler.post(new RecLogTypeDoneTask(this, characteristic, gatt, macAddress, 0, recLogType, recLogPosition));
                                    taskPosted = true;
                                } else {
                                    taskPosted = false;
                                }
                            }
                            // When no task was posted the header is stored on the state, with its
                            // position kept as the record count.
                            if (!taskPosted) {
                                ((RecLogState) recLogStates.get(macAddress)).setDataLength(recLogDataLength);
                                ((RecLogState) recLogStates.get(macAddress)).setRecType(recLogType);
                                ((RecLogState) recLogStates.get(macAddress)).setRecordCount(recLogPosition);
                                // A type-2 sensor with all five pending flags false has finished
                                // every log type: the address is marked read and the accumulated
                                // results go out in one success broadcast.
                                if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 2 && !((DeviceSession) sessions.get(macAddress)).isEiPending()
                                        && !((DeviceSession) sessions.get(macAddress)).isAnwPending() && !((DeviceSession) sessions.get(macAddress)).isNwPending()
                                        && !((DeviceSession) sessions.get(macAddress)).isHrPending() && !((DeviceSession) sessions.get(macAddress)).isHrvPending()) {
                                    if (!recLogReadDevices.containsKey(macAddress)) {
                                        recLogReadDevices.put(macAddress, macAddress);
                                    }
                                    recLog = new Intent();
                                    recLog.setAction("taltero.bluetooth.le.RECLOG");
                                    recLog.putExtra("macAddress", macAddress);
                                    recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Read Rec Log Success.\n" + ((RecLogState) recLogStates.get(macAddress)).getResults().toString());
                                } else {
                                    // Otherwise a RETRY state is undone first, then SYNCED or
                                    // READY becomes ACTIVE when data is announced or READY when
                                    // not, the retry count restarts at 0, and receivers get
                                    // "Check".
                                    if (((RecLogState) recLogStates.get(macAddress)).getState() == STATE_RETRY) {
                                        ((RecLogState) recLogStates.get(macAddress)).setState(((RecLogState) recLogStates.get(macAddress)).getSavedState());
                                    }
                                    if (((RecLogState) recLogStates.get(macAddress)).getState() == STATE_SYNCED) {
                                        if (recLogDataLength > 0) {
                                            ((RecLogState) recLogStates.get(macAddress)).setState(STATE_ACTIVE);
                                        } else {
                                            ((RecLogState) recLogStates.get(macAddress)).setState(STATE_READY);
                                        }
                                        ((RecLogState) recLogStates.get(macAddress)).setRetryCount(0);
                                    } else if (((RecLogState) recLogStates.get(macAddress)).getState() == STATE_READY) {
                                        if (recLogDataLength > 0) {
                                            ((RecLogState) recLogStates.get(macAddress)).setState(STATE_ACTIVE);
                                        } else {
                                            ((RecLogState) recLogStates.get(macAddress)).setState(STATE_READY);
                                        }
                                        ((RecLogState) recLogStates.get(macAddress)).setRetryCount(0);
                                    }
                                    recLog = new Intent();
                                    recLog.setAction("taltero.bluetooth.le.RECLOG");
                                    recLog.putExtra("macAddress", macAddress);
                                    recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Check");
                                }
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
                            } else {
                                recLog = intent;
                            }
                        } else {
                            recLog = intent;
                        }
                        // From here the closing broadcast sends recLog, or the untouched intent
                        // carrying only the address when a task was posted or the checksum failed.
                        intent = recLog;
                    } else if (byteChar.length == 20) {
                        // Data packets: byte 0 is a 0–255 sequence number, and the first packet
                        // after ACTIVE also carries a header before its payload.
                        if (((RecLogState) recLogStates.get(macAddress)).getState() == STATE_RETRY) {
                            ((RecLogState) recLogStates.get(macAddress)).setState(((RecLogState) recLogStates.get(macAddress)).getSavedState());
                        }

                        boolean start;
                        // The first data packet after a header moves ACTIVE to PENDING and resets
                        // the received count, so later packets are treated as continuations.
                        if (((RecLogState) recLogStates.get(macAddress)).getState() == STATE_ACTIVE) {
                            ((RecLogState) recLogStates.get(macAddress)).setState(STATE_PENDING);
                            ((RecLogState) recLogStates.get(macAddress)).setRetryCount(0);
                            ((RecLogState) recLogStates.get(macAddress)).setReceivedCount(0);
                            start = true;
                        } else {
                            start = false;
                        }

                        int offset;

                        if (start) {
                            // A start packet is rejected only when all three differ: its type from
                            // the stored record type, its type from 128, and its 24-bit total
                            // length from the stored one.
                            if (((RecLogState) recLogStates.get(macAddress)).getRecType() != (byteChar[1] & 0xff) && (byteChar[1] & 0xff) != 128
                                    && ((RecLogState) recLogStates.get(macAddress)).getTotalLength() != (byteChar[3] & 0xff)
                                    + (byteChar[4] & 0xff) * (int) Math.pow(2.0, 8.0)
                                    + (byteChar[5] & 0xff) * (int) Math.pow(2.0, 16.0)) {
                                return;
                            }
                            // Total length is bytes 3–5 little-endian, so 6F 00 00 gives 111; byte
                            // 2 is kept as the effective length.
                            String recLogType = "";
                            ((RecLogState) recLogStates.get(macAddress)).setTotalLength((byteChar[3] & 0xff) + (byteChar[4] & 0xff) * (int) Math.pow(2.0, 8.0) + (byteChar[5] & 0xff) * (int) Math.pow(2.0, 16.0));
                            ((RecLogState) recLogStates.get(macAddress)).setEffectiveLength(byteChar[2] & 0xff);

                            int headerLength;
                            // Types 4 and 16 carry start and stop seconds and use a 16-byte
                            // header; every other type carries start seconds and gain and uses 12
                            // bytes. byte 1 is a signed Java byte, so type 128 is read through &
                            // 0xff, and types 0 and 128 are both named "HR".
                            if (byteChar[1] != 4 && byteChar[1] != 16) {
                                if (byteChar[1] != 0 && (byteChar[1] & 0xff) != 128) {
                                    if (byteChar[1] == 1) {
                                        recLogType = "SQ_HR";
                                    } else if (byteChar[1] == 2) {
                                        recLogType = "RRI";
                                    } else if (byteChar[1] == 3) {
                                        recLogType = "NW";
                                    } else if (byteChar[1] == 5) {
                                        recLogType = "ANW";
                                    } else if (byteChar[1] == 64) {
                                        recLogType = "HRV";
                                    }
                                } else {
                                    recLogType = "HR";
                                }
                                ((RecLogState) recLogStates.get(macAddress)).setLogType(byteChar[1] & 0xff);
                                ((RecLogState) recLogStates.get(macAddress)).setStartSeconds((byteChar[8] & 0xff) + (byteChar[9] & 0xff) * (int) Math.pow(2.0, 8.0) + (byteChar[10] & 0xff) * (int) Math.pow(2.0, 16.0) + (byteChar[11] & 0xff) * (int) Math.pow(2.0, 24.0));
                                ((RecLogState) recLogStates.get(macAddress)).setGain((byteChar[6] & 0xff) + (byteChar[7] & 0xff) * (int) Math.pow(2.0, 8.0));
                                // The header length becomes the offset where payload starts in
                                // this first packet; later packets start at 1, after the sequence
                                // byte.
                                headerLength = 12;
                            } else {
                                if (byteChar[1] == 16) {
                                    ((RecLogState) recLogStates.get(macAddress)).setEiG(byteChar[6] & 0xff);
                                    ((RecLogState) recLogStates.get(macAddress)).setEiT(byteChar[7] & 0xff);
                                    recLogType = "EI";
                                } else {
                                    ((RecLogState) recLogStates.get(macAddress)).setGain((byteChar[6] & 0xff) + (byteChar[7] & 0xff) * (int) Math.pow(2.0, 8.0));
                                    recLogType = "RRI";
                                }
                                ((RecLogState) recLogStates.get(macAddress)).setLogType(byteChar[1] & 0xff);
                                ((RecLogState) recLogStates.get(macAddress)).setStartSeconds((byteChar[8] & 0xff) + (byteChar[9] & 0xff) * (int) Math.pow(2.0, 8.0) + (byteChar[10] & 0xff) * (int) Math.pow(2.0, 16.0) + (byteChar[11] & 0xff) * (int) Math.pow(2.0, 24.0));
                                ((RecLogState) recLogStates.get(macAddress)).setStopSeconds((byteChar[12] & 0xff) + (byteChar[13] & 0xff) * (int) Math.pow(2.0, 8.0) + (byteChar[14] & 0xff) * (int) Math.pow(2.0, 16.0) + (byteChar[15] & 0xff) * (int) Math.pow(2.0, 24.0));
                                headerLength = 16;
                            }

                            Intent recLog = new Intent();
                            recLog.setAction("taltero.bluetooth.le.RECLOG");
                            recLog.putExtra("macAddress", macAddress);
                            recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", recLogType);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
                            offset = headerLength;
                        } else {
                            offset = 1;
                        }

                        // packets were lost: fill the gap with zeros
                        if ((byteChar[0] & 0xff) > ((RecLogState) recLogStates.get(macAddress)).getExpectedSequence()) {
                            // The stored payload is capped at the total length minus this header
                            // size: with a total of 111 and header size 11, at most 100 bytes are
                            // kept.
                            int headerSize = ((RecLogState) recLogStates.get(macAddress)).getLogType() != 4 && ((RecLogState) recLogStates.get(macAddress)).getLogType() != 16 ? 11 : 15;
                            // Zero-fills one packet's worth of bytes per sequence value from the
                            // expected one through the received one, then sets expected to the
                            // received value so the matching branch below stores this packet's own
                            // bytes.
                            for (int seq = ((RecLogState) recLogStates.get(macAddress)).getExpectedSequence(); seq <= (byteChar[0] & 0xff); seq++) {
                                for (int i = offset; i < byteChar.length; i++) {
                                    if (((RecLogState) recLogStates.get(macAddress)).getReceivedCount() + headerSize < ((RecLogState) recLogStates.get(macAddress)).getTotalLength()) {
                                        ((RecLogState) recLogStates.get(macAddress)).getData().put(0);
                                        ((RecLogState) recLogStates.get(macAddress)).setReceivedCount(((RecLogState) recLogStates.get(macAddress)).getReceivedCount() + 1);
                                    }
                                }
                            }
                            ((RecLogState) recLogStates.get(macAddress)).setExpectedSequence(byteChar[0] & 0xff);
                        }

                        // Sequence numbers wrap from 255 to 0; a packet below the expected value
                        // stores nothing.
                        if ((byteChar[0] & 0xff) == ((RecLogState) recLogStates.get(macAddress)).getExpectedSequence()) {
                            if (((RecLogState) recLogStates.get(macAddress)).getExpectedSequence() < 255) {
                                ((RecLogState) recLogStates.get(macAddress)).setExpectedSequence(((RecLogState) recLogStates.get(macAddress)).getExpectedSequence() + 1);
                            } else {
                                ((RecLogState) recLogStates.get(macAddress)).setExpectedSequence(0);
                            }

                            int headerSize = ((RecLogState) recLogStates.get(macAddress)).getLogType() != 4 && ((RecLogState) recLogStates.get(macAddress)).getLogType() != 16 ? 11 : 15;
                            for (; offset < byteChar.length; offset++) {
                                if (((RecLogState) recLogStates.get(macAddress)).getReceivedCount() + headerSize < ((RecLogState) recLogStates.get(macAddress)).getTotalLength()) {
                                    ((RecLogState) recLogStates.get(macAddress)).getData().put(byteChar[offset] & 0xff);
                                    ((RecLogState) recLogStates.get(macAddress)).setReceivedCount(((RecLogState) recLogStates.get(macAddress)).getReceivedCount() + 1);
                                }
                            }
                        }

                        // Each data packet reports "Loading" to receivers.
                        intent = new Intent();
                        intent.setAction("taltero.bluetooth.le.RECLOG");
                        intent.putExtra("macAddress", macAddress);
                        intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Loading");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    } else if (byteChar.length == 5) {
                        // Each byte becomes one char, so the end marker is recognized by its exact
                        // text.
                        String message = "";
                        for (int i = 0; i < byteChar.length; i++) {
                            message += (char) byteChar[i];
                        }
                        if (message.equals("*end#")) {
                            // && binds before ||: types 4 and 16 are complete when the total
                            // equals received + 15, and types below 4, plus 5 and 64, when it
                            // equals received + 11; with total 111 and 100 bytes received a type-0
                            // log is complete. Types such as 128 never count as complete.
                            boolean complete = (((RecLogState) recLogStates.get(macAddress)).getLogType() == 16 || ((RecLogState) recLogStates.get(macAddress)).getLogType() == 4)
                                    && ((RecLogState) recLogStates.get(macAddress)).getTotalLength() == ((RecLogState) recLogStates.get(macAddress)).getReceivedCount() + 15
                                    || !(((RecLogState) recLogStates.get(macAddress)).getLogType() >= 4 && ((RecLogState) recLogStates.get(macAddress)).getLogType() != 5
                                    && ((RecLogState) recLogStates.get(macAddress)).getLogType() != 64)
                                    && ((RecLogState) recLogStates.get(macAddress)).getTotalLength() == ((RecLogState) recLogStates.get(macAddress)).getReceivedCount() + 11;
                            if (complete) {
                                JSONObject jsonObject = new JSONObject();
                                try {

                                    // Types 3 and 5 take the sample branch further down; every
                                    // other type reports Interval (except type 16) and its data.
                                    jsonObject.put("Rec Log Type", ((RecLogState) recLogStates.get(macAddress)).getLogType());
                                    if (((RecLogState) recLogStates.get(macAddress)).getLogType() != 3 && ((RecLogState) recLogStates.get(macAddress)).getLogType() != 5) {
                                        if (((RecLogState) recLogStates.get(macAddress)).getLogType() != 16) {
                                            jsonObject.put("Interval", ((RecLogState) recLogStates.get(macAddress)).getInterval());
                                        }

                                        // For RRI logs the stored values are summed into the
                                        // state's RRI sum, later reported as the Interval and used
                                        // to estimate the start time.
                                        if (((RecLogState) recLogStates.get(macAddress)).getLogType() == 2) {
                                            for (int i = 0; i < ((RecLogState) recLogStates.get(macAddress)).getData().length(); i++) {
                                                ((RecLogState) recLogStates.get(macAddress)).setRriSum(((RecLogState) recLogStates.get(macAddress)).getData().getInt(i) + ((RecLogState) recLogStates.get(macAddress)).getRriSum());
                                            }
                                        }

                                        // HR data from type-2 sensors is emitted newest first
                                        // unless the HR format is 128, which keeps stored order
                                        // and reports EffectiveData; a nonzero effective length
                                        // keeps only indices below it minus 11, so 50 keeps
                                        // indices 0 to 38.
                                        if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 2 && ((RecLogState) recLogStates.get(macAddress)).getLogType() == 0) {
                                            JSONArray hrData = new JSONArray();

                                            if (((RecLogState) recLogStates.get(macAddress)).getHrFormat() != 128) {
                                                for (int i = ((RecLogState) recLogStates.get(macAddress)).getData().length() - 1; i >= 0; i--) {
                                                    if (((RecLogState) recLogStates.get(macAddress)).getEffectiveLength() != 0) {
                                                        if (i < ((RecLogState) recLogStates.get(macAddress)).getEffectiveLength() - 11) {
                                                            hrData.put(((RecLogState) recLogStates.get(macAddress)).getData().getInt(i));
                                                        }
                                                    } else {
                                                        hrData.put(((RecLogState) recLogStates.get(macAddress)).getData().getInt(i));
                                                    }
                                                }
                                            } else {
                                                if (((RecLogState) recLogStates.get(macAddress)).getEffectiveLength() != 0) {
                                                    jsonObject.put("EffectiveData", ((RecLogState) recLogStates.get(macAddress)).getEffectiveLength() - 11);
                                                }
                                                for (int i = 0; i < ((RecLogState) recLogStates.get(macAddress)).getData().length(); i++) {
                                                    if (((RecLogState) recLogStates.get(macAddress)).getEffectiveLength() != 0) {
                                                        if (i < ((RecLogState) recLogStates.get(macAddress)).getEffectiveLength() - 11) {
                                                            hrData.put(((RecLogState) recLogStates.get(macAddress)).getData().getInt(i));
                                                        }
                                                    } else {
                                                        hrData.put(((RecLogState) recLogStates.get(macAddress)).getData().getInt(i));
                                                    }
                                                }
                                            }

                                            jsonObject.put("Rec Log Data", hrData);
                                        } else if (((RecLogState) recLogStates.get(macAddress)).getLogType() == 64) {
                                            JSONArray hrvData = new JSONArray();

                                            // HRV records are getDataBits bytes apart, with
                                            // little-endian fields: mean, max and min RRI and NN50
                                            // from two bytes, PNN50 from one, and SDNN, RMSSD, LF
                                            // and HF from three bytes divided by 100. Bytes 10 27
                                            // 00 give SDNN 10000 / 100 = 100.0.
                                            for (int i = 0; i < ((RecLogState) recLogStates.get(macAddress)).getData().length(); i = ((RecLogState) recLogStates.get(macAddress)).getDataBits() + i) {
                                                JSONObject processedHRVObject = new JSONObject();
                                                processedHRVObject.put("MeanRRI", ((RecLogState) recLogStates.get(macAddress)).getData().getInt(i) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 1) << 8));
                                                processedHRVObject.put("MaxRRI", ((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 2) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 3) << 8));
                                                processedHRVObject.put("MinRRI", ((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 4) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 5) << 8));
                                                processedHRVObject.put("SDNN", ((((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 6) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 7) << 8)) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 8) << 16)) / 100.0F);
                                                processedHRVObject.put("RMSSD", ((((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 9) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 10) << 8)) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 11) << 16)) / 100.0F);
                                                processedHRVObject.put("NN50", ((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 12) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 13) << 8));
                                                processedHRVObject.put("PNN50", ((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 14));
                                                processedHRVObject.put("LF", ((((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 15) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 16) << 8)) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 17) << 16)) / 100.0F);
                                                processedHRVObject.put("HF", ((((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 18) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 19) << 8)) + (((RecLogState) recLogStates.get(macAddress)).getData().getInt(i + 20) << 16)) / 100.0F);

                                                hrvData.put(processedHRVObject);
                                            }

                                            jsonObject.put("Rec Log Data", hrvData);

                                        } else {
                                            jsonObject.put("Rec Log Data", ((RecLogState) recLogStates.get(macAddress)).getData());
                                        }

                                        // The record count becomes the number of stored values, or
                                        // for HRV the number of records, (total − 11) / stride.
                                        if (((RecLogState) recLogStates.get(macAddress)).getLogType() != 64) {
                                            ((RecLogState) recLogStates.get(macAddress)).setRecordCount(((RecLogState) recLogStates.get(macAddress)).getData().length());
                                        } else {
                                            ((RecLogState) recLogStates.get(macAddress)).setRecordCount((((RecLogState) recLogStates.get(macAddress)).getTotalLength() - 11) / ((RecLogState) recLogStates.get(macAddress)).getDataBits());
                                        }
                                    } else {
                                        // Types 3 and 5: every dataBits/8 stored bytes form one
                                        // little-endian sample, sign-converted at dataBits and
                                        // multiplied by the fixed factor and by 1/gain. At 16
                                        // bits, bytes FF FF give 65535, which becomes −1.
                                        int dataBits = ((RecLogState) recLogStates.get(macAddress)).getDataBits();
                                        int bytes = dataBits / 8;
                                        JSONArray effectiveData = new JSONArray();
                                        int index;
                                        // index ends at the sample's last byte, so i = index + 1
                                        // steps to the next sample.
                                        for (int i = 0; i < ((RecLogState) recLogStates.get(macAddress)).getData().length(); i = index + 1) {
                                            float count = 0.0F;
                                            index = i;
                                            for (int x = 0; x < bytes; x++) {
                                                JSONArray data = ((RecLogState) recLogStates.get(macAddress)).getData();
                                                index = i + x;
                                                count += (float) (data.getInt(index) * (int) Math.pow(2.0, x * 8));
                                            }
                                            float scaled = 0.038146973F * (count >= Math.pow(2.0, dataBits - 1) ? count - (int) Math.pow(2.0, dataBits) : count);
                                            effectiveData.put(1.0F / ((RecLogState) recLogStates.get(macAddress)).getGain() * scaled);
                                        }
                                        jsonObject.put("Interval", ((RecLogState) recLogStates.get(macAddress)).getSampleInterval());
                                        jsonObject.put("Rec Log Data", effectiveData);
                                        ((RecLogState) recLogStates.get(macAddress)).setRecordCount(effectiveData.length());
                                    }

                                    // 946684800000 is 2000-01-01 UTC, the device's time base
                                    if (((RecLogState) recLogStates.get(macAddress)).getLogType() != 4 && ((RecLogState) recLogStates.get(macAddress)).getLogType() != 16) {
                                        // Start time choice: device seconds moved to the Unix
                                        // epoch when the result lies past the fixed threshold;
                                        // otherwise the time-sync pair, systemTime −
                                        // (referenceTime − startSeconds)·1000; otherwise an
                                        // estimate back from systemTime. With referenceTime 5000
                                        // and startSeconds 4400 the start is 600000 ms, ten
                                        // minutes, before systemTime.
                                        long startTime;
                                        if (((RecLogState) recLogStates.get(macAddress)).getStartSeconds() * 1000L + 946684800000L > 1483228800000L) {
                                            startTime = ((RecLogState) recLogStates.get(macAddress)).getStartSeconds() * 1000L + 946684800000L;
                                        } else if (((RecLogState) recLogStates.get(macAddress)).getReferenceTime() != 0) {
                                            startTime = ((RecLogState) recLogStates.get(macAddress)).getSystemTime() - (((RecLogState) recLogStates.get(macAddress)).getReferenceTime() - ((RecLogState) recLogStates.get(macAddress)).getStartSeconds()) * 1000L;
                                        } else if (((RecLogState) recLogStates.get(macAddress)).getLogType() != 3 && ((RecLogState) recLogStates.get(macAddress)).getLogType() != 5) {
                                            if (((RecLogState) recLogStates.get(macAddress)).getLogType() == 2) {
                                                startTime = ((RecLogState) recLogStates.get(macAddress)).getSystemTime() - ((RecLogState) recLogStates.get(macAddress)).getRriSum();
                                            } else {
                                                // Without a reference the start is the sync time
                                                // minus interval × total length seconds; RRI logs
                                                // subtract the RRI sum instead.
                                                startTime = ((RecLogState) recLogStates.get(macAddress)).getSystemTime() - ((RecLogState) recLogStates.get(macAddress)).getInterval() * ((RecLogState) recLogStates.get(macAddress)).getTotalLength() * 1000L;
                                            }
                                        } else {
                                            startTime = ((RecLogState) recLogStates.get(macAddress)).getSystemTime() - ((RecLogState) recLogStates.get(macAddress)).getTotalLength() / (int) ((RecLogState) recLogStates.get(macAddress)).getSampleInterval();
                                        }
                                        jsonObject.put("Start Time", startTime);
                                        if (((RecLogState) recLogStates.get(macAddress)).getLogType() == 3 || ((RecLogState) recLogStates.get(macAddress)).getLogType() == 5) {
                                            jsonObject.put("Data bits", ((RecLogState) recLogStates.get(macAddress)).getDataBits());
                                        }
                                        if (((RecLogState) recLogStates.get(macAddress)).getLogType() == 2) {
                                            jsonObject.put("Interval", ((RecLogState) recLogStates.get(macAddress)).getRriSum());
                                        } else {
                                            jsonObject.put("Interval", ((RecLogState) recLogStates.get(macAddress)).getInterval());
                                        }
                                    } else {
                                        // Types 4 and 16 also get a stop time from the same rules;
                                        // without a time reference the stop time is reported as 0.
                                        long startTime;
                                        long stopTime;
                                        if (((RecLogState) recLogStates.get(macAddress)).getStartSeconds() * 1000L + 946684800000L > 1483228800000L) {
                                            startTime = 946684800000L + ((RecLogState) recLogStates.get(macAddress)).getStartSeconds() * 1000L;
                                            stopTime = ((RecLogState) recLogStates.get(macAddress)).getStopSeconds() * 1000L + 946684800000L;
                                        } else if (((RecLogState) recLogStates.get(macAddress)).getReferenceTime() != 0) {
                                            startTime = ((RecLogState) recLogStates.get(macAddress)).getSystemTime() - (((RecLogState) recLogStates.get(macAddress)).getReferenceTime() - ((RecLogState) recLogStates.get(macAddress)).getStartSeconds()) * 1000L;
                                            stopTime = ((RecLogState) recLogStates.get(macAddress)).getSystemTime() - (((RecLogState) recLogStates.get(macAddress)).getReferenceTime() - ((RecLogState) recLogStates.get(macAddress)).getStopSeconds()) * 1000L;
                                        } else {
                                            startTime = ((RecLogState) recLogStates.get(macAddress)).getSystemTime() - ((RecLogState) recLogStates.get(macAddress)).getInterval() * ((RecLogState) recLogStates.get(macAddress)).getTotalLength() * 1000L;
                                            stopTime = 0L;
                                        }
                                        jsonObject.put("Start Time", startTime);
                                        jsonObject.put("Stop Time", stopTime);
                                        if (((RecLogState) recLogStates.get(macAddress)).getLogType() == 16) {
                                            jsonObject.put("G", ((RecLogState) recLogStates.get(macAddress)).getEiG());
                                            jsonObject.put("T", ((RecLogState) recLogStates.get(macAddress)).getEiT());
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A complete type-1 log is broadcast as success with its JSON, and
                                // recLogReadTask is posted only if recLogPosted was not yet set.
                                if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 1) {
                                    if (!recLogReadDevices.containsKey(macAddress)) {
                                        recLogReadDevices.put(macAddress, macAddress);
                                    }
                                    intent = new Intent();
                                    intent.setAction("taltero.bluetooth.le.RECLOG");
                                    intent.putExtra("macAddress", macAddress);
                                    intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Read Rec Log Success.\n" + jsonObject.toString());
                                    if (!recLogRetries.containsKey(macAddress)) {
                                        recLogRetries.put(macAddress, 0);
                                    }
                                    if (!recLogPosted) {
                                        recLogPosted = true;
                                        recLogHandler.post(recLogReadTask);
                                    }
                                } else if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 2 && ((RecLogState) recLogStates.get(macAddress)).getRecordCount() > 0) {
                                    ((RecLogState) recLogStates.get(macAddress)).setExpectedSequence(0);
                                    ((RecLogState) recLogStates.get(macAddress)).setState(STATE_RETRY);
                                    // A type-2 sensor that still has records resets the sequence,
                                    // parks in RETRY, posts NextCommandTask, appends this log's
                                    // JSON to the results and returns, so no closing broadcast
                                    // follows the "Check".
                                    recLogHandler.post(new NextCommandTask(this, characteristic, gatt, macAddress));

                                    Intent recLog = new Intent();
                                    recLog.setAction("taltero.bluetooth.le.RECLOG");
                                    recLog.putExtra("macAddress", macAddress);
                                    recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Check");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);

                                    ((RecLogState) recLogStates.get(macAddress)).getResults().put(jsonObject);
                                    ((RecLogState) recLogStates.get(macAddress)).finishRead();
                                    return;
                                }
                            } else if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 1) {
                                // An incomplete log: type-1 sensors get a failure broadcast and
                                // are marked read, while type-2 sensors return to READY and finish
                                // the read with only the address broadcast.
                                if (!recLogReadDevices.containsKey(macAddress)) {
                                    recLogReadDevices.put(macAddress, macAddress);
                                }
                                intent = new Intent();
                                intent.setAction("taltero.bluetooth.le.RECLOG");
                                intent.putExtra("macAddress", macAddress);
                                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Read Rec Log failure.");
                            } else if (((RecLogState) recLogStates.get(macAddress)).getSensorType() == 2) {
                                ((RecLogState) recLogStates.get(macAddress)).setState(STATE_READY);
                                ((RecLogState) recLogStates.get(macAddress)).finishRead();
                            }
                        }
                    } else if (byteChar.length == 12) {
                        // 12-byte packets carry a short header and no payload; a RETRY state is
                        // undone and ACTIVE moves to PENDING as for data packets.
                        if (((RecLogState) recLogStates.get(macAddress)).getState() == STATE_RETRY) {
                            ((RecLogState) recLogStates.get(macAddress)).setState(((RecLogState) recLogStates.get(macAddress)).getSavedState());
                        }

                        boolean start;
                        if (((RecLogState) recLogStates.get(macAddress)).getState() == STATE_ACTIVE) {
                            ((RecLogState) recLogStates.get(macAddress)).setState(STATE_PENDING);
                            ((RecLogState) recLogStates.get(macAddress)).setRetryCount(0);
                            ((RecLogState) recLogStates.get(macAddress)).setReceivedCount(0);
                            start = true;
                        } else {
                            start = false;
                        }

                        if (start) {
                            // Rejected only when both the type and the 24-bit total length differ
                            // from what is stored.
                            if (((RecLogState) recLogStates.get(macAddress)).getRecType() != (byteChar[1] & 0xff) && ((RecLogState) recLogStates.get(macAddress)).getTotalLength()
                                    != (byteChar[3] & 0xff) + (byteChar[4] & 0xff) * (int) Math.pow(2.0, 8.0)
                                    + (byteChar[5] & 0xff) * (int) Math.pow(2.0, 16.0)) {
                                return;
                            }

                            ((RecLogState) recLogStates.get(macAddress)).setEffectiveLength(byteChar[2] & 0xff);
                            // Type 64 is named "HRV"; any other type is broadcast with an empty
                            // name.
                            String recLogType = byteChar[1] == 64 ? "HRV" : "";

                            ((RecLogState) recLogStates.get(macAddress)).setStartSeconds((byteChar[8] & 0xff) + (byteChar[9] & 0xff) * (int) Math.pow(2.0, 8.0) + (byteChar[10] & 0xff) * (int) Math.pow(2.0, 16.0) + (byteChar[11] & 0xff) * (int) Math.pow(2.0, 24.0));
                            ((RecLogState) recLogStates.get(macAddress)).setGain((byteChar[6] & 0xff) + (byteChar[7] & 0xff) * (int) Math.pow(2.0, 8.0));

                            intent = new Intent();
                            intent.setAction("taltero.bluetooth.le.RECLOG");
                            intent.putExtra("macAddress", macAddress);
                            intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", recLogType);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }

                // HR-recovery reads use the same packet layout on recoveryStates, independently of
                // any rec-log read for the address.
                if (recoveryStates.containsKey(macAddress)) {
                    ((RecLogState) recoveryStates.get(macAddress)).setIdleTicks(0);
                    if (byteChar.length == 9) {
                        int recLogDataLength = (byteChar[1] & 0xff) + (byteChar[2] & 0xff) * (int) Math.pow(2.0, 8.0);
                        int recLogType = byteChar[3] & 0xff;
                        int recLogPosition = (byteChar[4] & 0xff) + (byteChar[5] & 0xff) * (int) Math.pow(2.0, 8.0)
                                + (byteChar[6] & 0xff) * (int) Math.pow(2.0, 16.0)
                                + (byteChar[7] & 0xff) * (int) Math.pow(2.0, 24.0);
                        byte sum = 0;
                        for (int i = 0; i < byteChar.length; i++) {
                            sum += byteChar[i];
                        }

                        if (sum == 0) {
                            // No data ends the recovery: the address is marked, the device
                            // disconnected and "No Rec Log." sent, with no closing broadcast.
                            if (recLogDataLength == 0) {
                                if (!recoveryNoData.containsKey(macAddress)) {
                                    recoveryNoData.put(macAddress, macAddress);
                                }
                                disconnect(macAddress);

                                Intent recLog = new Intent();
                                recLog.setAction("taltero.bluetooth.le.HR_RECOVERY");
                                recLog.putExtra("macAddress", macAddress);
                                recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", "No Rec Log.");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
                                return;
                            }

                            // don't support different active and normal record log
                            if (((RecLogState) recoveryStates.get(macAddress)).getSensorType() == 2 && recLogType != ((RecLogState) recoveryStates.get(macAddress)).getRecType()) {
                                return;
                            }

                            ((RecLogState) recoveryStates.get(macAddress)).setDataLength(recLogDataLength);
                            ((RecLogState) recoveryStates.get(macAddress)).setRecType(recLogType);
                            ((RecLogState) recoveryStates.get(macAddress)).setRecordCount(recLogPosition);

                            if (((RecLogState) recoveryStates.get(macAddress)).getState() == STATE_RETRY) {
                                ((RecLogState) recoveryStates.get(macAddress)).setState(((RecLogState) recoveryStates.get(macAddress)).getSavedState());
                            }
                            // Same transitions as for rec logs: SYNCED or READY become ACTIVE when
                            // data is announced and READY when not.
                            if (((RecLogState) recoveryStates.get(macAddress)).getState() == STATE_SYNCED || ((RecLogState) recoveryStates.get(macAddress)).getState() == STATE_READY) {
                                if (recLogDataLength > 0) {
                                    ((RecLogState) recoveryStates.get(macAddress)).setState(STATE_ACTIVE);
                                } else {
                                    ((RecLogState) recoveryStates.get(macAddress)).setState(STATE_READY);
                                }
                                ((RecLogState) recoveryStates.get(macAddress)).setRetryCount(0);
                            }

                            // The "Check" intent becomes the one sent by the closing broadcast.
                            intent = new Intent();
                            intent.setAction("taltero.bluetooth.le.HR_RECOVERY");
                            intent.putExtra("macAddress", macAddress);
                            intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Check");
                        }
                    } else if (byteChar.length == 20) {
                        boolean start;
                        if (recoveryStates.containsKey(macAddress)) {
                            if (((RecLogState) recoveryStates.get(macAddress)).getState() == STATE_RETRY) {
                                ((RecLogState) recoveryStates.get(macAddress)).setState(((RecLogState) recoveryStates.get(macAddress)).getSavedState());
                            }

                            if (((RecLogState) recoveryStates.get(macAddress)).getState() == STATE_ACTIVE) {
                                ((RecLogState) recoveryStates.get(macAddress)).setState(STATE_PENDING);
                                ((RecLogState) recoveryStates.get(macAddress)).setRetryCount(0);
                                ((RecLogState) recoveryStates.get(macAddress)).setReceivedCount(0);
                                start = true;
                            } else {
                                start = false;
                            }

                            // A recovery already stopped ignores further data packets.
                            if (((RecLogState) recoveryStates.get(macAddress)).getState() == STATE_STOPPED) {
                                return;
                            }
                        } else {
                            start = false;
                        }

                        int offset;

                        if (start) {
                            if (recoveryStates.containsKey(macAddress)) {
                                // Rejected only when both the type and the total length differ
                                // from what is stored.
                                if (((RecLogState) recoveryStates.get(macAddress)).getRecType() != (byteChar[1] & 0xff) && ((RecLogState) recoveryStates.get(macAddress)).getTotalLength()
                                        != (byteChar[3] & 0xff) + (byteChar[4] & 0xff) * (int) Math.pow(2.0, 8.0)
                                        + (byteChar[5] & 0xff) * (int) Math.pow(2.0, 16.0)) {
                                    return;
                                }
                                String recLogType = "";
                                ((RecLogState) recoveryStates.get(macAddress)).setTotalLength((byteChar[3] & 0xff) + (byteChar[4] & 0xff) * (int) Math.pow(2.0, 8.0) + (byteChar[5] & 0xff) * (int) Math.pow(2.0, 16.0));
                                ((RecLogState) recoveryStates.get(macAddress)).setEffectiveLength(byteChar[2] & 0xff);

                                // Only type 0 is named, as "HR"; others go out with an empty name.
                                if (byteChar[1] == 0) {
                                    recLogType = "HR";
                                }

                                ((RecLogState) recoveryStates.get(macAddress)).setStartSeconds((byteChar[8] & 0xff) + (byteChar[9] & 0xff) * (int) Math.pow(2.0, 8.0) + (byteChar[10] & 0xff) * (int) Math.pow(2.0, 16.0) + (byteChar[11] & 0xff) * (int) Math.pow(2.0, 24.0));
                                ((RecLogState) recoveryStates.get(macAddress)).setGain((byteChar[6] & 0xff) + (byteChar[7] & 0xff) * (int) Math.pow(2.0, 8.0));

                                // Prints the timing inputs to standard output.
                                System.out.println("SensorType " + ((RecLogState) recoveryStates.get(macAddress)).getSensorType() + ", StartTime "
                                        + ((RecLogState) recoveryStates.get(macAddress)).getStartSeconds() + ", RecTime "
                                        + (((RecLogState) recoveryStates.get(macAddress)).getStartSeconds() * 1000L + 946684800000L) + ", ReferenceTime "
                                        + ((RecLogState) recoveryStates.get(macAddress)).getReferenceTime() + ", SystemTime " + ((RecLogState) recoveryStates.get(macAddress)).getSystemTime());

                                // for time count check
                                long startTime = 0L;
                                // Unlike the rec-log path, a start of 0 seconds is checked before
                                // the time-sync pair; when no rule applies, startTime stays 0.
                                if (((RecLogState) recoveryStates.get(macAddress)).getStartSeconds() * 1000L + 946684800000L > 1483228800000L) {
                                    startTime = ((RecLogState) recoveryStates.get(macAddress)).getStartSeconds() * 1000L + 946684800000L;
                                } else if (((RecLogState) recoveryStates.get(macAddress)).getStartSeconds() == 0) {
                                    startTime = ((RecLogState) recoveryStates.get(macAddress)).getSystemTime() - ((RecLogState) recoveryStates.get(macAddress)).getInterval() * ((RecLogState) recoveryStates.get(macAddress)).getTotalLength() * 1000L;
                                } else if (((RecLogState) recoveryStates.get(macAddress)).getReferenceTime() != 0) {
                                    startTime = ((RecLogState) recoveryStates.get(macAddress)).getSystemTime()
                                            - (((RecLogState) recoveryStates.get(macAddress)).getReferenceTime() - ((RecLogState) recoveryStates.get(macAddress)).getStartSeconds()) * 1000L;
                                }

                                // The record spans interval × total length seconds from its start:
                                // interval 1 and total 111 give start + 111000 ms.
                                long stopTime = ((RecLogState) recoveryStates.get(macAddress)).getInterval() * ((RecLogState) recoveryStates.get(macAddress)).getTotalLength() * 1000L + startTime;
                                ((RecLogState) recoveryStates.get(macAddress)).setRecordStartTime(startTime);

                                System.out.println("RecDataLen " + ((RecLogState) recoveryStates.get(macAddress)).getTotalLength() + ", RecInterval "
                                        + ((RecLogState) recoveryStates.get(macAddress)).getInterval() + ", StartTime " + startTime + ", StopTime " + stopTime
                                        + ", LostTime " + ((RecLogState) recoveryStates.get(macAddress)).getLostTime());

                                // A lost time later than the record's end leaves nothing to
                                // recover, and the read ends with "No Rec Log.".
                                if (((RecLogState) recoveryStates.get(macAddress)).getLostTime() > stopTime) {
                                    if (!recoveryNoData.containsKey(macAddress)) {
                                        recoveryNoData.put(macAddress, macAddress);
                                    }
                                    disconnect(macAddress);

                                    Intent recLog = new Intent();
                                    recLog.setAction("taltero.bluetooth.le.HR_RECOVERY");
                                    recLog.putExtra("macAddress", macAddress);
                                    recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", "No Rec Log.");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);

                                    return;
                                }

                                System.out.println("Lost num " + ((RecLogState) recoveryStates.get(macAddress)).getLostCount());

                                intent = new Intent();
                                intent.setAction("taltero.bluetooth.le.HR_RECOVERY");
                                intent.putExtra("macAddress", macAddress);
                                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", recLogType);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                // The first packet's payload starts after a 12-byte header.
                                offset = 12;
                            } else {
                                offset = 0;
                            }
                        } else {
                            offset = 1;
                        }

                        if (recoveryStates.containsKey(macAddress)) {
                            if ((byteChar[0] & 0xff) > ((RecLogState) recoveryStates.get(macAddress)).getExpectedSequence()) {
                                // Missing packets are zero-filled, each counted byte expanded to
                                // interval entries just as real bytes are below.
                                for (int seq = ((RecLogState) recoveryStates.get(macAddress)).getExpectedSequence(); seq <= (byteChar[0] & 0xff); seq++) {
                                    for (int i = offset; i < byteChar.length; i++) {
                                        if (((RecLogState) recoveryStates.get(macAddress)).getReceivedCount() + 11 < ((RecLogState) recoveryStates.get(macAddress)).getTotalLength()) {
                                            for (int k = 0; k < ((RecLogState) recoveryStates.get(macAddress)).getInterval(); k++) {
                                                ((RecLogState) recoveryStates.get(macAddress)).getData().put(0);
                                            }
                                            ((RecLogState) recoveryStates.get(macAddress)).setReceivedCount(((RecLogState) recoveryStates.get(macAddress)).getReceivedCount() + 1);
                                        }
                                    }
                                }
                                ((RecLogState) recoveryStates.get(macAddress)).setExpectedSequence(byteChar[0] & 0xff);
                            }

                            if ((byteChar[0] & 0xff) == ((RecLogState) recoveryStates.get(macAddress)).getExpectedSequence()) {
                                if (((RecLogState) recoveryStates.get(macAddress)).getExpectedSequence() < 255) {
                                    ((RecLogState) recoveryStates.get(macAddress)).setExpectedSequence(((RecLogState) recoveryStates.get(macAddress)).getExpectedSequence() + 1);
                                } else {
                                    ((RecLogState) recoveryStates.get(macAddress)).setExpectedSequence(0);
                                }

                                // Each payload byte is stored interval times, so with interval 2 a
                                // byte of 70 adds 70, 70, while the received count still advances
                                // by one byte.
                                for (; offset < byteChar.length; offset++) {
                                    if (((RecLogState) recoveryStates.get(macAddress)).getReceivedCount() + 11 < ((RecLogState) recoveryStates.get(macAddress)).getTotalLength()) {
                                        for (int k = 0; k < ((RecLogState) recoveryStates.get(macAddress)).getInterval(); k++) {
                                            ((RecLogState) recoveryStates.get(macAddress)).getData().put(byteChar[offset] & 0xff);
                                        }
                                        ((RecLogState) recoveryStates.get(macAddress)).setReceivedCount(((RecLogState) recoveryStates.get(macAddress)).getReceivedCount() + 1);
                                    }
                                }
                            }

                            // Early finish: unless the device name contains the text checked here,
                            // a type-2 sensor whose record starts before the lost time stops as
                            // soon as it holds at least lostCount entries.
                            if (!((RecLogState) recoveryStates.get(macAddress)).getDeviceName().contains("ECG125") && ((RecLogState) recoveryStates.get(macAddress)).getSensorType() == 2
                                    && ((RecLogState) recoveryStates.get(macAddress)).getRecordStartTime() < ((RecLogState) recoveryStates.get(macAddress)).getLostTime()
                                    && ((RecLogState) recoveryStates.get(macAddress)).getData().length() >= ((RecLogState) recoveryStates.get(macAddress)).getLostCount()) {

                                ((RecLogState) recoveryStates.get(macAddress)).setState(STATE_STOPPED);
                                if (!recoveryNoData.containsKey(macAddress)) {
                                    recoveryNoData.put(macAddress, macAddress);
                                }
                                disconnect(macAddress);

                                JSONArray effectiveData = new JSONArray();
                                // Takes the newest lostCount entries, newest first: with lostCount
                                // 3 and data a, b, c, d, e the result is e, d, c.
                                for (int i = ((RecLogState) recoveryStates.get(macAddress)).getData().length() - 1; i >= 0; i--) {
                                    try {
                                        effectiveData.put(((RecLogState) recoveryStates.get(macAddress)).getData().get(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (effectiveData.length() == ((RecLogState) recoveryStates.get(macAddress)).getLostCount()) {
                                        break;
                                    }
                                }
                                if (effectiveData.length() > 0) {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("StartTime", ((RecLogState) recoveryStates.get(macAddress)).getLostTime());
                                        jsonObject.put("taltero.bluetooth.le.EXTRA_DATA", effectiveData);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    intent = new Intent();
                                    intent.setAction("taltero.bluetooth.le.HR_RECOVERY");
                                    intent.putExtra("macAddress", macAddress);
                                    intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Read Rec Log Success.\n" + jsonObject.toString());
                                    // Leaves the labelled block so the closing sendBroadcast
                                    // delivers the success intent.
                                    break dispatch;
                                }
                                Intent recLog = new Intent();
                                recLog.setAction("taltero.bluetooth.le.HR_RECOVERY");
                                recLog.putExtra("macAddress", macAddress);
                                recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", "No Rec Log.");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
                                return;
                            }
                            intent = new Intent();
                            intent.setAction("taltero.bluetooth.le.HR_RECOVERY");
                            intent.putExtra("macAddress", macAddress);
                            intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Loading");
                        }
                    } else if (byteChar.length == 5) {
                        String message = "";
                        for (int i = 0; i < byteChar.length; i++) {
                            message += (char) byteChar[i];
                        }
                        // A finished recovery is valid only for log type 0 with a total equal to
                        // received + 11.
                        if (message.equals("*end#")) {
                            boolean validate = recoveryStates.containsKey(macAddress) && ((RecLogState) recoveryStates.get(macAddress)).getLogType() == 0
                                    && ((RecLogState) recoveryStates.get(macAddress)).getTotalLength() == ((RecLogState) recoveryStates.get(macAddress)).getReceivedCount() + 11;
                            if (validate) {
                                // An early-finished read has already reported its result, so the
                                // end marker is ignored.
                                if (((RecLogState) recoveryStates.get(macAddress)).getState() == STATE_STOPPED) return;
                                JSONArray effectiveData = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    // Type-2 sensors without the checked name text report every
                                    // entry newest first; type-1 sensors and devices with that
                                    // text report from index length − 1 − lostCount to the end in
                                    // stored order, so length 10 and lostCount 3 give indices 6 to
                                    // 9.
                                    if (!((RecLogState) recoveryStates.get(macAddress)).getDeviceName().contains("ECG125")
                                            && ((RecLogState) recoveryStates.get(macAddress)).getSensorType() == 2 && ((RecLogState) recoveryStates.get(macAddress)).getLogType() == 0) {
                                        for (int i = ((RecLogState) recoveryStates.get(macAddress)).getData().length() - 1; i >= 0; i--) {
                                            effectiveData.put(((RecLogState) recoveryStates.get(macAddress)).getData().getInt(i));
                                        }
                                    } else if ((((RecLogState) recoveryStates.get(macAddress)).getSensorType() == 1
                                            || ((RecLogState) recoveryStates.get(macAddress)).getDeviceName().contains("ECG125"))
                                            && ((RecLogState) recoveryStates.get(macAddress)).getLogType() == 0) {
                                        for (int i = ((RecLogState) recoveryStates.get(macAddress)).getData().length() - 1
                                                - ((RecLogState) recoveryStates.get(macAddress)).getLostCount(); i < ((RecLogState) recoveryStates.get(macAddress)).getData().length(); i++) {
                                            effectiveData.put(((RecLogState) recoveryStates.get(macAddress)).getData().get(i));
                                        }
                                    }
                                    // The reported start is whichever is later, the lost time or
                                    // the record start time.
                                    if (((RecLogState) recoveryStates.get(macAddress)).getRecordStartTime() < ((RecLogState) recoveryStates.get(macAddress)).getLostTime()) {
                                        jsonObject.put("StartTime", ((RecLogState) recoveryStates.get(macAddress)).getLostTime());
                                    } else {
                                        jsonObject.put("StartTime", ((RecLogState) recoveryStates.get(macAddress)).getRecordStartTime());
                                    }
                                    jsonObject.put("taltero.bluetooth.le.EXTRA_DATA", effectiveData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A validated end disconnects the device whether or not data was
                                // found.
                                if (!recoveryNoData.containsKey(macAddress)) {
                                    recoveryNoData.put(macAddress, macAddress);
                                }
                                disconnect(macAddress);

                                if (effectiveData.length() <= 0) {
                                    Intent recLog = new Intent();
                                    recLog.setAction("taltero.bluetooth.le.HR_RECOVERY");
                                    recLog.putExtra("macAddress", macAddress);
                                    recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", "No Rec Log.");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
                                    return;
                                }
                                intent = new Intent();
                                intent.setAction("taltero.bluetooth.le.HR_RECOVERY");
                                intent.putExtra("macAddress", macAddress);
                                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Read Rec Log Success.\n" + jsonObject.toString());
                            } else if (((RecLogState) recoveryStates.get(macAddress)).getSensorType() == 1) {
                                // Invalid data from a type-1 sensor ends the recovery with a
                                // failure broadcast; a type-2 sensor goes back to READY instead.
                                if (!recoveryNoData.containsKey(macAddress)) {
                                    recoveryNoData.put(macAddress, macAddress);
                                }
                                disconnect(macAddress);

                                intent = new Intent();
                                intent.setAction("taltero.bluetooth.le.HR_RECOVERY");
                                intent.putExtra("macAddress", macAddress);
                                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Read Rec Log failure.");
                            } else if (((RecLogState) recoveryStates.get(macAddress)).getSensorType() == 2) {
                                ((RecLogState) recoveryStates.get(macAddress)).setState(STATE_READY);
                                ((RecLogState) recoveryStates.get(macAddress)).finishRead();
                            }
                        }
                    }
                }
            } else if (manufacturerUuid.equals(characteristic.getUuid())) {
                // Device-information values are decoded as UTF-8 and sent as text; UTF-8 is a
                // charset every Java platform supports, so the catch is not expected to run.
                byte[] byteChar = characteristic.getValue();
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_MANUFACTURER_DATA");
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str);
            } else if (modelUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_MODEL_DATA");
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str);
            } else if (serialUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_SERIAL_DATA");
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str);
            } else if (hardwareUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_HARDWARE_DATA");
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str);
            } else if (firmwareUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_FIRMWARE_DATA");
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str);
            } else if (edDataUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_ED_DATA");
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str);
            } else if (ppgInUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_PPG_I_N_DATA");
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str);
            } else if (ppgTUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_PPG_T_DATA");
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str);
            } else if (ppgPdUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_PPG_PD_MEASUREMENT");
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str);
            } else if (timeSyncUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                // Shorter than the 4-byte timestamp, so only the address is broadcast.
                if (byteChar == null || byteChar.length < 4) {
                    break dispatch;
                }
                // The 4-byte little-endian device time is paired with the phone's clock at
                // arrival, and later start-time calculations subtract the difference between them.
                // The saved state is restored, and SYNC then becomes SYNCED for type-1 sensors or
                // READY for others.
                if (recLogStates.containsKey(gatt.getDevice().getAddress())) {
                    ((RecLogState) recLogStates.get(gatt.getDevice().getAddress())).setIdleTicks(0);
                    ((RecLogState) recLogStates.get(gatt.getDevice().getAddress())).setReferenceTime((byteChar[0] & 0xff) + (byteChar[1] & 0xff) * (int) Math.pow(2.0, 8.0) + (byteChar[2] & 0xff) * (int) Math.pow(2.0, 16.0) + (byteChar[3] & 0xff) * (int) Math.pow(2.0, 24.0));
                    Calendar calendar = Calendar.getInstance();
                    ((RecLogState) recLogStates.get(gatt.getDevice().getAddress())).setSystemTime(calendar.getTimeInMillis());
                    ((RecLogState) recLogStates.get(gatt.getDevice().getAddress())).setState(((RecLogState) recLogStates.get(gatt.getDevice().getAddress())).getSavedState());

                    if (((RecLogState) recLogStates.get(gatt.getDevice().getAddress())).getState() == STATE_SYNC) {
                        if (((RecLogState) recLogStates.get(gatt.getDevice().getAddress())).getSensorType() == 1) {
                            ((RecLogState) recLogStates.get(gatt.getDevice().getAddress())).setState(STATE_SYNCED);
                        } else {
                            ((RecLogState) recLogStates.get(gatt.getDevice().getAddress())).setState(STATE_READY);
                        }
                    }
                }
                // The recovery state, if present, receives the same time-sync pair.
                if (recoveryStates.containsKey(gatt.getDevice().getAddress())) {
                    ((RecLogState) recoveryStates.get(gatt.getDevice().getAddress())).setIdleTicks(0);
                    ((RecLogState) recoveryStates.get(gatt.getDevice().getAddress())).setReferenceTime((byteChar[0] & 0xff) + (byteChar[1] & 0xff) * (int) Math.pow(2.0, 8.0) + (byteChar[2] & 0xff) * (int) Math.pow(2.0, 16.0) + (byteChar[3] & 0xff) * (int) Math.pow(2.0, 24.0));
                    Calendar calendar = Calendar.getInstance();
                    ((RecLogState) recoveryStates.get(gatt.getDevice().getAddress())).setSystemTime(calendar.getTimeInMillis());
                    ((RecLogState) recoveryStates.get(gatt.getDevice().getAddress())).setState(((RecLogState) recoveryStates.get(gatt.getDevice().getAddress())).getSavedState());

                    if (((RecLogState) recoveryStates.get(gatt.getDevice().getAddress())).getState() == STATE_SYNC) {
                        if (((RecLogState) recoveryStates.get(gatt.getDevice().getAddress())).getSensorType() == 1) {
                            ((RecLogState) recoveryStates.get(gatt.getDevice().getAddress())).setState(STATE_SYNCED);
                        } else {
                            ((RecLogState) recoveryStates.get(gatt.getDevice().getAddress())).setState(STATE_READY);
                        }
                    }
                }
            } else if (atTestUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                String str = "";
                try {
                    str = new String(byteChar, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // AT replies are text framed by '*' and '#', and are acted on only while the
                // active address has a session.
                Log.d("log", "AT test = " + str);
                if (activeAddress != null) {
                    if (sessions.containsKey(activeAddress)) {
                        // An acknowledgement advances the session's AT step and sends nothing.
                        if (str.equals("*ACK=1#")) {
                            ((DeviceSession) sessions.get(activeAddress)).setAtStep(((DeviceSession) sessions.get(activeAddress)).getAtStep() + 1);

                            return;
                        } else if (str.contains("*A%=") && str.contains("%#")) {
                            // A percentage reply schedules setpointTask and broadcasts the value
                            // with leading zeros removed but one digit kept: "*A%=007%#" gives
                            // "A%=7 %", and "000" gives "0".
                            atHandler.post(setpointTask);

                            str = str.substring(str.indexOf("*A%=") + 4, str.indexOf("%#"));
                            while (str.length() > 1 && str.substring(0, 1).equals("0")) {
                                str = str.substring(1);
                            }
                            intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_AT_TEST");
                            intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "A%=" + str + " %");

                        } else if (str.contains("*AT=")) {
                            // EXTRA_DATA keeps the text from after '*' to '#', so "*AT=42#" is
                            // sent as "AT=42" and 42 is stored.
                            intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_AT_TEST");
                            intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", str.substring(str.indexOf("*AT=") + 1, str.indexOf("#")));
                            // A value other than "NG" has to be an integer, or Integer.valueOf
                            // throws NumberFormatException.
                            if (!str.substring(str.indexOf("*AT=") + 4, str.indexOf("#")).equals("NG")) {
                                atTestValue = (Integer.valueOf(str.substring(str.indexOf("*AT=") + 4, str.indexOf("#"))));
                                if (atTestStartTime == 0) {
                                    atTestStartTime = System.currentTimeMillis();
                                }
                                if (!atTestActive) {
                                    if (!atTestStarted) {
                                        atTestStarted = true;
                                    }
                                    // Posted again for every numeric reading while atTestActive is
                                    // false, each copy due 120000 ms (two minutes) later.
                                    atHandler.postDelayed(atFinishTask, 120000L);
                                }
                            } else {
                                // An "NG" reading posts a treadmill stop task instead.
                                atHandler.post(new TreadmillStopOnNgTask(this));
                            }

                            ((DeviceSession) sessions.get(activeAddress)).setAtStep(3);
                            // Either way the session moves to AT step 3 before atSendTask runs.
                            atHandler.post(atSendTask);
                        }
                    }
                }
            } else if (treadmillUuid.equals(characteristic.getUuid())) {
                byte[] byteChar = characteristic.getValue();
                if (atTestAddress != null) {
                    if (sessions.containsKey(atTestAddress)) {
                        // Only 12-byte frames starting 0x55 0xAA are decoded, with byte 2
                        // selecting the reply. macAddress is overwritten with activeAddress, so
                        // receivers see the AT-test device rather than the treadmill.
                        if (byteChar.length == 12 && (byteChar[0] & 0xFF) == 0x55 && (byteChar[1] & 0xFF) == 0xAA) {
                            // 0x09 sets treadmill state 1 and reports the current setpoints, such
                            // as "Speed=0.5,Grade=0.0".
                            if ((byteChar[2] & 0xFF) == 0x09) {
                                ((DeviceSession) sessions.get(atTestAddress)).setTreadmillState(1);
                                intent.putExtra("macAddress", activeAddress);
                                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_AT_TEST");
                                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Speed=" + String.valueOf((float) speedTenths / 10f) + "," + "Grade=" + String.valueOf((float) gradeTenths / 10f));

                            } else if ((byteChar[2] & 0xFF) == 0xBE) {
                                ((DeviceSession) sessions.get(atTestAddress)).setTreadmillState(2);
                                // 0xBE sets state 2, cancels any pending setpointTask and zeroes
                                // both setpoints before reporting them.
                                atHandler.removeCallbacks(setpointTask);
                                speedTenths = 0;
                                gradeTenths = 0;
                                intent.putExtra("macAddress", activeAddress);
                                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_AT_TEST");
                                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Speed=" + String.valueOf((float) speedTenths / 10f) + "," + "Grade=" + String.valueOf((float) gradeTenths / 10f));
                            } else if ((byteChar[2] & 0xFF) == 0x4B) {
                                // 0x4B frames are acknowledgements; byte 8 tells speed (0xFA) from
                                // grade (0xA9).
                                if ((byteChar[8] & 0xFF) == 0xFA) {
                                    // speed ack
                                    if (speedAckPending) {
                                        speedAckPending = false;
                                    }
                                } else if ((byteChar[8] & 0xFF) == 0xA9) {
                                    // grade ack
                                    if (gradeAckPending) {
                                        gradeAckPending = false;
                                    }
                                }

                                intent.putExtra("macAddress", activeAddress);
                                intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_AT_TEST");
                                intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Speed=" + String.valueOf((float) speedTenths / 10f) + "," + "Grade=" + String.valueOf((float) gradeTenths / 10f));
                            }
                        }
                    }
                }
            } else {
                // Any other characteristic is sent as its raw text followed by a hex dump, each
                // byte as "%02X ", so bytes 41 42 give "AB\n41 42 "; new String uses the platform
                // default charset.
                byte[] byteChar = characteristic.getValue();
                if (byteChar != null && byteChar.length > 0) {
                    final StringBuilder stringBuilder = new StringBuilder(byteChar.length);
                    for (byte byteChr : byteChar) {
                        stringBuilder.append(String.format("%02X ", byteChr));
                    }
                    intent.putExtra("taltero.bluetooth.le.DATA_TYPE", GattUuids.describe(characteristic.getUuid().toString(), characteristic.getUuid().toString()));
                    intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", new String(byteChar) + "\n" + stringBuilder.toString());
                }
            }
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Reports whether a notification descriptor was switched on: first byte 0 sends "disable", 1
     * sends "enable", and any other value sends no EXTRA_DATA and counts as disabled. A null or
     * empty value throws on the first byte.
     */
    private void broadcastDescriptor(final BluetoothGatt gatt, final String action, final BluetoothGattDescriptor descriptor) {
        Intent intent = new Intent(action);
        intent.putExtra("macAddress", gatt.getDevice().getAddress());
        byte[] byteChar = descriptor.getValue();
        boolean enabled = false;
        if (byteChar[0] == 0x00) {
            intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "disable");
            enabled = false;
        } else if (byteChar[0] == 0x01) {
            intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "enable");
            enabled = true;
        }
        if (heartRateUuid.equals(descriptor.getCharacteristic().getUuid())) {
            intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_HEART_RATE_NOTIFY");
        } else if (waveformUuid.equals(descriptor.getCharacteristic().getUuid())) {
            intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_WAVEFORM_NOTIFY");
        } else if (BluetoothLeService.recLogDataUuid.equals(descriptor.getCharacteristic().getUuid())) {
            // Also records the rec-log notification state on the session, if one exists.
            if (sessions.containsKey(gatt.getDevice().getAddress())) {
                ((DeviceSession) sessions.get(gatt.getDevice().getAddress())).setRecLogNotifyEnabled(enabled);
            }
            intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_REC_LOG_DATA_NOTIFY");
        } else if (signalQualityUuid.equals(descriptor.getCharacteristic().getUuid())) {
            intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_SQ_NOTIFY");
        } else if (atTestUuid.equals(descriptor.getCharacteristic().getUuid())) {
            intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_AT_TEST_NOTIFY");
        } else if (treadmillUuid.equals(descriptor.getCharacteristic().getUuid())) {
            intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_JOHNSON_TREADMILL_NOTIFY");
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Package bridge to broadcastCharacteristic, with the service passed in.
     */
    static void dispatchCharacteristic(BluetoothLeService service, BluetoothGatt gatt, String action,
            BluetoothGattCharacteristic characteristic) {
        service.broadcastCharacteristic(gatt, action, characteristic);
    }

    static void dispatchDescriptor(BluetoothLeService service, BluetoothGatt gatt, String action,
            BluetoothGattDescriptor descriptor) {
        service.broadcastDescriptor(gatt, action, descriptor);
    }

    /**
     * Each raw sample is multiplied by 2.5 / 2^bits and by 1/gain: with bits 12 and gain 4, −1
     * becomes −1 × 2.5 / 4096 × 0.25 ≈ −0.000153. A gain of 0 makes 1f / gain Infinity, so nonzero
     * samples become ±Infinity and zeros NaN.
     */
    private float[] scaleSamples(int gain, int bits, float[] n) {
        float[] scaledSamples = new float[n.length];

        for (int i = 0; i < n.length; i++) {
            scaledSamples[i] = n[i] * (2.5f / (float) Math.pow(2, bits)) * (1f / gain);
        }
        return scaledSamples;
    }

    /**
     * Returns the first 128-bit UUID list entry that does not match the fixed pattern
     * parseStatusByte looks for, as sixteen comma-separated hex bytes with byte 15 first, or null
     * if none. Only adTypeUuid128List is handled, so any other queryFor returns null.
     */
    final String extractForeignUuid128(int queryFor, byte[] scanRecord) {
        String heartBeat = null;
        int adType, currentPos = 0;
        while (currentPos < scanRecord.length) {
            int length = scanRecord[currentPos] & 0xff;
            if (length == 0) break;

            if (currentPos + 1 + length > scanRecord.length) {
                break;
            }

            adType = scanRecord[currentPos + 1] & 0xff;
            String[] adData = new String[length - 1];

            //otherwise copy the data
            for (int i = currentPos + 2, j = 0; i < currentPos + 1 + length; i++, j++) {
                adData[j] = "00".substring(Integer.toHexString(scanRecord[i] & 0xff).length()) + Integer.toHexString(scanRecord[i] & 0xff);
            }

            currentPos = currentPos + 1 + length;

            if (adData.length >= 2) {
                if (adType == queryFor) {
                    if (queryFor == adTypeUuid128List) {
                        if (adData.length == 16) {
                            // Every one of bytes 11 to 15 must differ from its pattern value,
                            // because the negated tests are joined with &&; an entry sharing even
                            // one of those bytes is skipped.
                            if (!adData[15].toLowerCase().equals("ea") && !adData[14].toLowerCase().equals("da") && !adData[13].toLowerCase().equals("0c") && !adData[12].toLowerCase().equals("41") && !adData[11].toLowerCase().equals("1c")) {
                                String hex = "";
                                for (int j = 15; j >= 0; j--) {
                                    hex += adData[j];
                                    if (j > 0) {
                                        hex += ",";
                                    }
                                }
                                heartBeat = hex;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return heartBeat;
    }

    /**
     * Only asks the GATT to disconnect; the object stays in gattByAddress until close closes it.
     * Does nothing before initialize, while the adapter is still null.
     */
    private synchronized void disconnectGatt(String macAddress) {
        if (bluetoothAdapter != null && gattByAddress != null && gattByAddress.containsKey(macAddress)) {
            BluetoothGatt gatt = (BluetoothGatt) gattByAddress.get(macAddress);
            if (gatt != null) {
                gatt.disconnect();
            }
        }
    }

    // Turns "AABBCCDDEEFF" into "AA:BB:CC:DD:EE:FF"; other input is returned unchanged.
    private String formatMacAddress(String macAddress) {
        if (macAddress != null && macAddress.length() == 12 && !macAddress.contains(":")) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                stringBuilder.append(macAddress.substring(i * 2, i * 2 + 2));
                if (i < 5) {
                    stringBuilder.append(":");
                }
            }
            macAddress = stringBuilder.toString();
        }
        return macAddress;
    }

    public String getLibraryVersion() {
        return "2.1.5.1";
    }

    /**
     * Starts an AT test only for an address with a session, otherwise returning silently; it makes
     * that address active, resets the shared timer and every test counter and setpoint (speed back
     * to 5 tenths), sets AT step 0 and posts atSendTask.
     */
    public void startAtTest(String macAddress, int age) {
        macAddress = formatMacAddress(macAddress);
        if (sessions.containsKey(macAddress)) {
            ((DeviceSession) sessions.get(macAddress)).setAge(age);

            HeartRateTimer.reset();
            HeartRateTimer.setAge(age);

            activeAddress = macAddress;
            ((DeviceSession) sessions.get(macAddress)).setAtStep(0);

            atTestActive = false;
            atTestStarted = false;
            atTestRetries = 0;
            atTestValue = 0;
            atTestStartTime = 0;
            speedTenths = 5;
            gradeTenths = 0;
            speedAckPending = false;
            gradeAckPending = false;
            atHandler.post(atSendTask);
        }
    }

    public void startHrRecovery(String macAddress, long time) {
        macAddress = formatMacAddress(macAddress);
        // The cast applies to the millisecond difference before the division, so a time 90 s ago
        // gives 90000 / 1000 = 90; differences beyond int range wrap before dividing.
        int duration = (int) (Calendar.getInstance().getTimeInMillis() - time) / 1000;

        // The first call for an address fixes its duration and start time; later calls keep the
        // stored values.
        if (!recoveryDurations.containsKey(macAddress)) {
            recoveryDurations.put(macAddress, duration);
        }

        if (!recoveryStartTimes.containsKey(macAddress)) {
            recoveryStartTimes.put(macAddress, time);
        }

        if (!recoveryScheduled) {
            recoveryScheduled = true;
            recoveryHandler.post(recoveryTask);
        }

        // Receivers get "Start" on every call.
        Intent recLog = new Intent();
        recLog.setAction("taltero.bluetooth.le.HR_RECOVERY");
        recLog.putExtra("macAddress", macAddress);
        recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Start");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
    }

    public void readCharacteristic(String macAddress, BluetoothGattCharacteristic characteristic) {
        macAddress = formatMacAddress(macAddress);
        // Returns silently when the service is not initialized or the address has no session.
        if (bluetoothAdapter == null || sessions == null || !sessions.containsKey(macAddress)) {
            return;
        }

        // Only characteristics with the READ property are queued; the read is posted to
        // commandHandler rather than issued here.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            BluetoothGatt gatt = ((DeviceSession) sessions.get(macAddress)).getGatt();
            if (gatt == null) return;

            commandHandler.post(new ReadCharacteristicRetry(this, gatt, characteristic));
        }

    }

    //Enables or disables notification on a given characteristic.
    public void setCharacteristicNotification(String macAddress, BluetoothGattCharacteristic characteristic, boolean enabled) {
        macAddress = formatMacAddress(macAddress);
        if (bluetoothAdapter == null || sessions == null || !sessions.containsKey(macAddress)) {
            return;
        }

        // Requires a session with a GATT, and the request is dropped when the matching enable flag
        // is off.
        BluetoothGatt gatt = ((DeviceSession) sessions.get(macAddress)).getGatt();

        if (gatt == null) return;

        //checks if its disabled. If yes then returns
        if ((characteristic.getUuid().equals(heartRateUuid) && !heartRateEnabled) || (characteristic.getUuid().equals(waveformUuid) && !waveformEnabled) || (characteristic.getUuid().equals(signalQualityUuid) && !signalQualityEnabled) || (characteristic.getUuid().equals(recLogDataUuid) && !recLogEnabled)) {
            return;
        }

        // Posted so it runs in order with the other work on commandHandler.
        commandHandler.post(new NotifyEnableTask(this, macAddress, gatt, characteristic, enabled));
    }

    public void setWaveformMode(String macAddress, String mode) {
        macAddress = formatMacAddress(macAddress);
        // Needs a session exposing a writable waveform-mode characteristic under the service named
        // by treadmillServiceUuid; otherwise "No support change waveform mode." is broadcast and
        // nothing is queued.
        BluetoothGatt gatt = getBluetoothGatt(macAddress);
        if (gatt == null || gatt.getService(UUID.fromString(GattUuids.treadmillServiceUuid)) == null || gatt.getService(UUID.fromString(GattUuids.treadmillServiceUuid)).getCharacteristic(UUID.fromString(GattUuids.waveformModeUuid)) == null || (gatt.getService(UUID.fromString(GattUuids.treadmillServiceUuid)).getCharacteristic(UUID.fromString(GattUuids.waveformModeUuid)).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0) {
            Intent intent = new Intent();
            intent.setAction("taltero.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.putExtra("macAddress", macAddress);
            intent.putExtra("taltero.bluetooth.le.DATA_TYPE", "taltero.bluetooth.le.DATA_TYPE_WAVEFORM_MODE");
            intent.putExtra("taltero.bluetooth.le.EXTRA_DATA", "No support change waveform mode.");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            return;
        }

        String command;

        // Matching is case-sensitive: only "Exercise" selects the exercise command, and anything
        // else, including "exercise", selects normal.
        if (mode.equals("Exercise")) {
            command = "*WM_EXE#";
        } else if (mode.equals("Normal")) {
            command = "*WM_NOR#";
        } else {
            command = "*WM_NOR#";
        }

        gatt.getService(UUID.fromString(GattUuids.treadmillServiceUuid));

        // One pending command per address: a new mode replaces the name of the queued one.
        if (modeCommands.containsKey(macAddress)) {
            if (!((ModeCommand) modeCommands.get(macAddress)).getName().equals(command)) {
                ((ModeCommand) modeCommands.get(macAddress)).setName(command);
            }
        } else {
            modeCommands.put(macAddress, new ModeCommand(this, macAddress, command));
        }

        // modeCommandTask is posted only while modeScheduled is still false.
        if (modeCommands.size() > 0) {
            if (!modeScheduled) {
                modeScheduled = true;
                commandHandler.post(modeCommandTask);
            }
        }
    }

    public void setAdvertisingMode(boolean advertise) {
        if (!advertisingAllowed) return;

        // The flag is set before scanning changes because startScan reads it to choose filters and
        // stopScan returns early while it is true; setting it to false first lets the stop go
        // through.
        this.advertising = advertise;
        Intent recLog = new Intent();
        recLog.setAction("taltero.bluetooth.le.MESSAGE");
        if (advertise) {
            // Filters are rebuilt from the current advertising list, one per address, before
            // startScan uses them.
            scanFilters.clear();
            for (String macAddress : (Set<String>) advertiseList.keySet()) {
                ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(macAddress).build();
                scanFilters.add(filter);
            }
            startScan();

            recLog.putExtra("ad message", "Advertising mode start.");
        } else {
            stopScan();

            recLog.putExtra("ad message", "Advertising mode stop.");
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
    }

    public synchronized boolean connect(String macAddress) {
        macAddress = formatMacAddress(macAddress);
        // Refused when Bluetooth is not set up, the address is null, or four sessions already
        // exist.
        if (bluetoothAdapter == null || macAddress == null || sessions.size() == 4) {
            return false;
        }

        // An address already connected at the GATT level is reported as success without opening
        // another connection.
        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAddress().equals(macAddress)) {
                    return true;
                }
            }
        }

        // getRemoteDevice throws IllegalArgumentException for an address that is not
        // colon-separated hex.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);

        if (device == null) {
            return false;
        }

        BluetoothGatt gatt = null;

        // From API 23 the connection is forced onto the LE transport; autoConnect is false in both
        // calls, so a direct connection is attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, gattCallback);
        }

        if (gatt == null) {
            return false;
        }

        // An existing entry is kept, so the map holds the first BluetoothGatt created for each
        // address.
        if (!gattByAddress.containsKey(macAddress) && gatt != null) {

            gattByAddress.put(macAddress, gatt);
        }

        return true;
    }

    public synchronized void disconnect(String macAddress) {
        macAddress = formatMacAddress(macAddress);
        // Disconnects right away, then queues the address for disconnectTask, which is posted only
        // while disconnectScheduled is still false.
        disconnectGatt(macAddress);

        if (!disconnectQueue.containsKey(macAddress)) {
            disconnectQueue.put(macAddress, macAddress);
        }

        if (!disconnectScheduled) {
            disconnectScheduled = true;
            commandHandler.post(disconnectTask);
        }
    }

    public void setWorkerActive(boolean active) {
        // Passes the flag straight to the poller thread.
        workerThread.setPollCharacteristics(active);
    }

    public boolean initialize() {
        // Type 1 is PARTIAL_WAKE_LOCK, which keeps the CPU running with the screen off. It is
        // acquired before any check can return false, unless a lock is already held.
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BluetoothLeService.class.getName());
            wakeLock.acquire();
        }
        // The manager is looked up once and reused; without it initialization fails.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        boolean initialized;
        if (bluetoothAdapter == null) {
            initialized = false;
        } else {
            // A low-latency scan reporting every match is prepared for filtered scans in
            // advertising mode.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
            // Bluetooth is switched on when it is off.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            // A repeated initialize shuts the running poller down and starts a fresh one.
            if (workerThread == null) {
                workerThread = new DevicePollerThread(this);
                workerThread.start();
            } else {
                workerThread.shutdown();
                workerThread = null;
                workerThread = new DevicePollerThread(this);
                workerThread.start();
            }
            // One single-thread executor runs the scan-data dispatcher until close() ends it.
            if (executor == null) {
                executor = Executors.newFixedThreadPool(1);
                executor.execute(initTask);
            }
            initialized = true;
        }
        return initialized;
    }

    public BluetoothGatt getBluetoothGatt(String bleMacAddress) {
        bleMacAddress = formatMacAddress(bleMacAddress);
        if (bleMacAddress != null && bleMacAddress.length() == 12 && !bleMacAddress.contains(":")) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                stringBuilder.append(bleMacAddress.substring(i * 2, i * 2 + 2));
                if (i < 5) {
                    stringBuilder.append(":");
                }
            }
            bleMacAddress = stringBuilder.toString();
        }

        // null when no session exists for the address.
        return !sessions.containsKey(bleMacAddress) ? null : ((DeviceSession) sessions.get(bleMacAddress)).getGatt();
    }

    public void clearFirstRun() {

        if (firstRun) {
            firstRun = false;
        }
    }

    /**
     * Adds the address to the advertising list and reports the outcome; scan filters change only
     * at the next setAdvertisingMode(true).
     */
    public void addAdvertisingDevice(String macAddress) {
        macAddress = formatMacAddress(macAddress);
        Intent recLog = new Intent();
        recLog.setAction("taltero.bluetooth.le.MESSAGE");
        if (!advertiseList.containsKey(macAddress)) {
            advertiseList.put(macAddress, macAddress);
            recLog.putExtra("ad message", "Advertising List - " + macAddress + " add success.");
        } else {
            recLog.putExtra("ad message", "Advertising List - " + macAddress + " already exists.");
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Every call posts scanTimeoutTask on commandHandler, which stopScan later removes. With
     * advertising on, the scan is limited to scanFilters with scanSettings; otherwise an
     * unfiltered scan with default settings starts. Before API 21 the legacy adapter scan is used.
     */
    public void startScan() {
        scanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (advertising) {
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            } else {
                leScanner.startScan(scanCallback);
            }
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
        commandHandler.post(scanTimeoutTask);
    }

    /**
     * Removes the address and reports whether it was present; a running filtered scan keeps its
     * filters until setAdvertisingMode runs again.
     */
    public void removeAdvertisingDevice(String macAddress) {
        macAddress = formatMacAddress(macAddress);
        Intent recLog = new Intent();
        recLog.setAction("taltero.bluetooth.le.MESSAGE");
        if (advertiseList.containsKey(macAddress)) {
            advertiseList.remove(macAddress);
            recLog.putExtra("ad message", "Advertising List - " + macAddress + " delete success.");
        } else {
            recLog.putExtra("ad message", "Advertising List - " + macAddress + " doesn't exists.");
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
    }

    /**
     * Refuses while advertising mode is on, leaving the scan running and scanning true.
     */
    public void stopScan() {
        if (advertising) {
            return;
        }
        scanning = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner.stopScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        // Cancels a pending scan timeout and restarts the tick count.
        commandHandler.removeCallbacks(scanTimeoutTask);

        scanTicks = 0;
    }

    /**
     * Queues an ack request with no command name; the next two-byte waveform-mode report from that
     * address marks it connected. ackTask is posted only while ackScheduled is still false.
     */
    public void requestModeAck(String macAddress) {
        macAddress = formatMacAddress(macAddress);
        if ((!ackCommands.containsKey(macAddress))) {
            ackCommands.put(macAddress, new ModeCommand(this, macAddress, null));
        }

        if (!ackScheduled) {
            ackScheduled = true;
            commandHandler.post(ackTask);
        }
    }

    /**
     * Returns a new list of the session devices in HashMap order, which is unspecified.
     */
    public ArrayList<BluetoothDevice> getDeviceList() {
        ArrayList<BluetoothDevice> devices;
        if (sessions == null) {
            devices = null;
        } else {
            devices = new ArrayList<>();
            ArrayList sessionValues = new ArrayList<>(sessions.values());
            for (int i = 0; i < sessionValues.size(); i++) {
                devices.add(((DeviceSession) sessionValues.get(i)).getDevice());
            }
        }
        return devices;
    }

    /**
     * Marks the address for a record-log read, posts recLogRequestTask only while recLogScheduled
     * is still false, and broadcasts "Start" on every call.
     */
    public void startRecLog(String macAddress) {
        macAddress = formatMacAddress(macAddress);
        if (!recLogStarted.containsKey(macAddress)) {
            recLogStarted.put(macAddress, macAddress);
        }
        if (!recLogScheduled) {
            recLogScheduled = true;
            recLogHandler.post(recLogRequestTask);
        }

        Intent recLog = new Intent();
        recLog.setAction("taltero.bluetooth.le.RECLOG");
        recLog.putExtra("macAddress", macAddress);
        recLog.putExtra("taltero.bluetooth.le.EXTRA_DATA", "Start");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(recLog);
    }

    /**
     * Acts only on the active address, and setting atTestActive stops further finish scheduling.
     * The stop task and atSendTask are posted in that order on atHandler, so the stop task runs
     * before atSendTask sees AT step 4.
     */
    public void stopAtTest(String macAddress) {
        macAddress = formatMacAddress(macAddress);
        if (sessions.containsKey(macAddress)) {
            if (activeAddress != null && macAddress.equals(activeAddress)) {
                atTestActive = true;

                atHandler.post(new TreadmillStopTask(this));
                ((DeviceSession) sessions.get(activeAddress)).setAtStep(4);

                atHandler.post(atSendTask);
            }
        }
    }

    /**
     * Throws NullPointerException when no poller exists, before initialize or after close.
     */
    public boolean isWorkerActive() {
        return workerThread.getPollCharacteristics();
    }

    /**
     * Makes the given device the one the AT test drives the treadmill through.
     */
    public void setCurrentDevice(String macAddress) {
        atTestAddress = formatMacAddress(macAddress);
    }

    /**
     * Makes the given device the active one, whose AT test reports are taken.
     */
    public void selectDevice(String macAddress) {
        activeAddress = formatMacAddress(macAddress);
    }

    /**
     * Turns record-log notifications on or off; while off, setCharacteristicNotification leaves
     * the record-log characteristic alone.
     */
    public void setRecording(boolean recording) {
        recLogEnabled = recording;
    }

    /**
     * Ends the service's work: drops every GATT, stops the poller thread, the scan-data
     * dispatcher and the posted tasks, and releases the wakelock.
     */
    public void close() {
        // GATTs are closed before the maps are cleared; sessions are dropped too, so later lookups
        // find nothing until new sessions appear.
        for (BluetoothGatt gatt : gattByAddress.values()) {
            gatt.close();
        }
        gattByAddress.clear();
        sessions.clear();
        if (workerThread != null) {
            workerThread.shutdown();
            workerThread = null;
        }
        clearFirstRun();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        // Removes every pending task and message on all four handlers, including delayed ones such
        // as atFinishTask.
        commandHandler.removeCallbacksAndMessages(null);
        recLogHandler.removeCallbacksAndMessages(null);
        recoveryHandler.removeCallbacksAndMessages(null);
        atHandler.removeCallbacksAndMessages(null);
        // Released only when held, so a second close does nothing here.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Every bind receives the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Asks every session's GATT to disconnect without closing it or clearing sessions, then
     * returns Service's default result, which is false, so onRebind is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (sessions.size() > 0) {
            for (String macAddress : (Set<String>) sessions.keySet()) {
                disconnectGatt(macAddress);
            }
        }

        return super.onUnbind(intent);
    }
}
