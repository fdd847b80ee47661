/*
 * Holds app-wide settings as public static fields: FTP connection details, the storage folder
 * layout, state and sensor codes, key names, display labels, date formats and chart line styles.
 * None of the fields is final, so any class can reassign them at runtime. Several state groups
 * reuse the same numbers, so a code only has meaning within the flow that uses it.
 */
package taltero.com.benegearhrm.Util;

import android.graphics.Color;
import android.os.Environment;

import taltero.com.benegearhrm.data.SessionData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;

public class Constants {
    /**
     * Host and port can be overridden with the ftp.host and ftp.port system properties. Without
     * those properties the defaults here apply.
     */
    public static String ftpHost = System.getProperty("ftp.host", "203.0.113.10");
    public static int ftpPort = Integer.getInteger("ftp.port", 21);
    public static String ftpUser = "ftpuser";
    public static String ftpPassword = "YOUR_FTP_PASSWORD";
    public static String firmwareRemotePath = "/Firmware";
    public static String appId = "com.taltero";
    public static String cacheDirName = "cache";
    public static String crashDirName = "crash report";
    public static String firmwareDirName = "Firmware";
    /**
     * Resolves to the app's folder under Android/data on external storage and ends with a
     * separator, so the folder paths below are formed by plain concatenation.
     */
    public static String storageRoot = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android"
                                            + File.separator +"data" + File.separator + appId + File.separator;
    /**
     * Each folder path also ends with a separator, so a file name can be appended directly, as
     * CrashReportSender does with crashDir.
     */
    public static String cacheDir = storageRoot + cacheDirName + File.separator;
    public static String firmwareDir = storageRoot + firmwareDirName + File.separator;
    public static String crashDir = storageRoot + crashDirName + File.separator;

    public static String zipExtension = ".zip";

    public static long epoch2000Seconds = 946684800L;

    /**
     * Connection states 0 to 6. stateDiscovering and stateUpdating are reused as the values of the
     * record-log states below.
     */
    public static int stateIdle = 0;
    public static int stateScanning = 1;
    public static int stateConnecting = 2;
    public static int stateConnected = 3;
    public static int stateDiscovering = 4;
    public static int stateUpdating = 5;
    public static int stateError = 6;

    public static int SENSOR_ECG = 1;
    public static int SENSOR_PPG = 2;

    public static String mbrSizeKey = "settings_mbr_size";

    /**
     * Plain indices 0 to 12, used as the values of the firmware-upgrade outputMode codes further
     * down.
     */
    public static int valueIndex0 = 0;
    public static int valueIndex1 = 1;
    public static int valueIndex2 = 2;
    public static int valueIndex3 = 3;
    public static int valueIndex4 = 4;
    public static int valueIndex5 = 5;
    public static int valueIndex6 = 6;
    public static int valueIndex7 = 7;
    public static int valueIndex8 = 8;
    public static int valueIndex9 = 9;
    public static int valueIndex10 = 10;
    public static int valueIndex11 = 11;
    public static int valueIndex12 = 12;

    public static String deviceFirmwareVersionKey = "DEVICE_FIRMWARE_VERSION";
    public static String latestFirmwareVersionKey = "LATEST_FIRMWARE_VERSION";
    public static String bleConnInfoKey = "BleConnInfo";
    public static String filenameKey = "Filename";
    public static String confirmationTypeKey = "ConfirmationType";
    public static int defaultConfirmationType = 1;

    public static String recLogTypeKey = "RecLogType";
    public static String hrvRecLogLabel = "HRV(Rec Log)";
    public static String heartRateRecLogLabel = "Heart Rate(Rec Log)";
    public static String rriRecLogLabel = "RRI(Rec Log)";
    public static String waveformRecLogLabel = "Waveform(Rec Log)";
    public static String exerciseDensityRecLogLabel = "Exercise Density(Rec Log)";
    public static String abnormalWaveformRecLogLabel = "Abnormal Waveform(Rec Log)";
    public static String normalWaveformRecLogLabel = "Normal Waveform(Rec Log)";
    public static String recLogDataKey = "RecLogData";

    public static String ageKey = "AGE";
    public static String speedKey = "SPEED";
    public static String gradeKey = "GRADE";
    public static String aTitleKey = "A_TITLE";
    public static String aValueKey = "A_VALUE";
    public static String ahrKey = "AHR";

    /**
     * Five labels; the trailing comma in the initializer adds no element.
     */
    public static String[] ecgGainLabels  = {"5mm/mV", "10mm/mV", "20mm/mV", "50mm/mV", "100mm/mV", };

    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat timeMillisFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Dashes in the time part keep colons out of the result, so the formatted text can be used in
     * file names such as the crash report files.
     */
    public static SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

    public static String KEY_ADDRESS = "macAddress";
    public static int EVENT_REC_LOG = 1;
    // notify state of a characteristic as the device reports it ("enable" / "disable"); 0 = not reported yet
    public static int ENABLED = 1;
    public static int DISABLED = 2;

    // SensorData.state in the record log flow; a new or reset entry is idle
    public static int NO_VALUE = stateIdle;
    public static int STATE_READING = stateDiscovering;
    public static int STATE_LOADING = stateUpdating;
    public static int STATE_START = 7;
    /**
     * The three retained states are aliases, in order, of STATE_READING, STATE_LOADING and
     * STATE_START, that is 4, 5 and 7.
     */
    public static int RETAINED_STATE_FIRST = STATE_READING;
    public static int RETAINED_STATE_SECOND = STATE_LOADING;
    public static int RETAINED_STATE_THIRD = STATE_START;
    // HistoryChartDialog's load state: preparing, then STATE_LOADING, then finished
    public static int STATE_PREPARING = 8;
    public static int STATE_FINISHED = 9;

    // SensorData.outputMode (firmware upgrade), in the order DiagnosisFragment labels them
    public static int STATE_CONNECTED = valueIndex0;
    public static int STATE_UPGRADING = valueIndex2;
    public static int STATE_DFU_CONNECTING = valueIndex3;
    public static int STATE_DFU_STARTING = valueIndex4;
    public static int STATE_DFU_ENABLING = valueIndex5;
    public static int STATE_DFU_PROGRESS = valueIndex6;
    public static int STATE_DFU_VALIDATING = valueIndex7;
    public static int STATE_DFU_DISCONNECTING = valueIndex8;
    public static int STATE_DFU_COMPLETED = valueIndex9;
    public static int STATE_DFU_ABORTED = valueIndex10;
    public static int STATE_DFU_ERROR = valueIndex11;

    /**
     * Built once during class initialization, keyed by line index 0 to 3.
     */
    public static HashMap<Integer, ChartLineStyle> lineStyles = createLineStyles();

    /**
     * Pairs a parsed color int with a fill flag for one chart line. It has no setters, so a style
     * stays as constructed.
     */
    public static class ChartLineStyle {
        private int color;
        private boolean filled;

        public ChartLineStyle(int color, boolean filled) {
            this.color = color;
            this.filled = filled;
        }

        public int getColor() {
            return color;
        }
        public boolean isFilled() {
            return filled;
        }
    }

    private static HashMap<Integer, ChartLineStyle> createLineStyles() {
        HashMap<Integer, ChartLineStyle> lineStyles = new HashMap<Integer, ChartLineStyle>();
        // Each key is the map's size before the put, so the four lines get keys 0, 1, 2 and 3 in
        // order, and a put line appended here takes the next index. All four styles are unfilled.
        lineStyles.put(lineStyles.size(), new ChartLineStyle(Color.parseColor("#000000"), false));
        lineStyles.put(lineStyles.size(), new ChartLineStyle(Color.parseColor("#0000ff"), false));
        lineStyles.put(lineStyles.size(), new ChartLineStyle(Color.parseColor("#008b45"), false));
        lineStyles.put(lineStyles.size(), new ChartLineStyle(Color.parseColor("#ff0000"), false));
        return lineStyles;
    }

    /**
     * Raw Comparator that orders SessionData objects by device name with String.compareTo. That
     * comparison is case-sensitive and puts uppercase before lowercase, e.g. "Zeta" before
     * "alpha".
     */
    public static class SensorComparator implements Comparator {


        @Override
        public int compare(Object o1, Object o2) {
            // Any other object type fails the cast with a ClassCastException, and a null device
            // name throws a NullPointerException.
            return compareByName((SessionData) o1, (SessionData) o2);

        }

        public int compareByName(SessionData sd1, SessionData sd2) {
            return sd1.getDeviceName().compareTo(sd2.getDeviceName());
        }


    }
}
