/*
 * Gives each GATT attribute one lower-case UUID string, with extra names that alias an existing
 * field rather than hold a new value, so changing a base constant moves all of its aliases with
 * it. Callers turn these strings into UUIDs with UUID.fromString before looking up services and
 * characteristics, as the tasks do with the treadmill service and its mode and AT test
 * characteristics. describe() returns a readable name only for the nine standard UUIDs registered
 * in the static block. For every other string, including every vendor UUID, it returns the
 * caller's default.
 */
package taltero.benegearlib;

import java.util.HashMap;

/**
 * GATT service, characteristic and descriptor UUIDs as lower-case strings. Standard names carry the
 * Bluetooth SIG values; the vendor values share the base that the scan path checks for in the
 * sensor's own 128-bit service UUID (eada0c41-1c...). Names that stand for one attribute share one
 * value.
 */
public class GattUuids {
    /**
     * Keyed by the exact strings below and compared with String.equals, so an upper-case form of a
     * known UUID finds no name and gets the default.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();

    // standard services
    public static final String HEART_RATE_SERVICE_UUID = "0000180d-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";

    // standard characteristics and descriptor
    public static final String CLIENT_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String heartRateUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    /**
     * Both names refer to the same string, so either one works as a key for describe() or as input
     * to UUID.fromString.
     */
    public static final String HEART_RATE_MEASUREMENT_UUID = heartRateUuid;
    public static final String batteryLevelUuid = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String manufacturerUuid = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String MANUFACTURER_NAME_UUID = manufacturerUuid;
    public static final String modelUuid = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String MODEL_NUMBER_UUID = modelUuid;
    public static final String serialUuid = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUMBER_UUID = serialUuid;
    public static final String hardwareUuid = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String HARDWARE_REVISION_UUID = hardwareUuid;
    public static final String firmwareUuid = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION_UUID = firmwareUuid;

    // vendor service: waveform, mode, signal quality, record log, time sync, AT test and treadmill
    public static final String treadmillServiceUuid = "eada0c41-1c00-4000-8000-000000000100";
    /**
     * Six names resolve to this one service, and the characteristics grouped under it, from the
     * one ending in 0101 to the one ending in 0108, are all looked up within it.
     */
    public static final String TREADMILL_SERVICE = treadmillServiceUuid;
    public static final String TREADMILL_SERVICE_UUID = treadmillServiceUuid;
    public static final String SYNC_SERVICE_UUID = treadmillServiceUuid;
    public static final String INITIAL_READ_SERVICE = treadmillServiceUuid;
    public static final String POLLED_SERVICE = treadmillServiceUuid;
    public static final String SENSOR_SERVICE_UUID = treadmillServiceUuid;
    public static final String waveformUuid = "eada0c41-1c00-4000-8000-000000000101";
    public static final String TREADMILL_DATA_UUID = waveformUuid;
    public static final String waveformModeUuid = "eada0c41-1c00-4000-8000-000000000102";
    public static final String INITIAL_READ_CHARACTERISTIC = waveformModeUuid;
    public static final String signalQualityUuid = "eada0c41-1c00-4000-8000-000000000103";
    public static final String POLLED_CHARACTERISTIC = signalQualityUuid;
    public static final String recLogDataUuid = "eada0c41-1c00-4000-8000-000000000104";
    public static final String SENSOR_DATA_UUID = recLogDataUuid;
    public static final String timeSyncUuid = "eada0c41-1c00-4000-8000-000000000105";
    /**
     * The record-log command and the time sync resolve to the same characteristic (0105), so a
     * write under either name goes to one attribute.
     */
    public static final String recLogCommandUuid = timeSyncUuid;
    public static final String SYNC_CHARACTERISTIC_UUID = timeSyncUuid;
    public static final String atTestUuid = "eada0c41-1c00-4000-8000-000000000106";
    /**
     * This name resolves to the AT test characteristic (0106), the one AtSendTask writes its
     * start, result and stop commands to.
     */
    public static final String TREADMILL_STATUS_UUID = atTestUuid;
    public static final String treadmillUuid = "eada0c41-1c00-4000-8000-000000000107";
    public static final String TREADMILL_CHARACTERISTIC = treadmillUuid;
    public static final String TREADMILL_CONTROL_UUID = treadmillUuid;
    public static final String edDataUuid = "eada0c41-1c00-4000-8000-000000000108";

    // vendor command service (parameters, commands and firmware packets)
    public static final String COMMAND_SERVICE = "eada0c41-1c00-4000-8000-000000000200";
    public static final String PARAM_SERVICE_UUID = COMMAND_SERVICE;
    public static final String COMMAND_CHARACTERISTIC = "eada0c41-1c00-4000-8000-000000000201";
    /**
     * Resolves to edDataUuid, whose value ends in 0108 and is grouped under the treadmill service,
     * not under the 0200 service of the names around it.
     */
    public static final String PARAM_CHARACTERISTIC_UUID = edDataUuid;
    public static final String FIRST_PACKET_CHARACTERISTIC = "eada0c41-1c00-4000-8000-000000000203";
    public static final String SECOND_PACKET_CHARACTERISTIC = "eada0c41-1c00-4000-8000-000000000204";

    // vendor PPG service
    public static final String PPG_SERVICE = "eada0c41-1c00-4000-8000-000000000300";
    public static final String PPG_SERVICE_UUID = PPG_SERVICE;
    public static final String ppgInUuid = "eada0c41-1c00-4000-8000-000000000301";
    public static final String PPG_I_N_CHARACTERISTIC = ppgInUuid;
    public static final String ppgTUuid = "eada0c41-1c00-4000-8000-000000000302";
    public static final String PPG_T_CHARACTERISTIC = ppgTUuid;
    public static final String ppgPdUuid = "eada0c41-1c00-4000-8000-000000000303";
    public static final String PPG_PD_CHARACTERISTIC = ppgPdUuid;
    public static final String PPG_DATA_UUID = "eada0c41-1c00-4000-8000-000000000304";

    // Nordic legacy DFU service
    public static final String DFU_SERVICE_UUID = "00001530-1212-efde-1523-785feabcd123";

    static {
        // Only these nine entries are registered. Vendor and DFU UUIDs have no entry, so
        // describe() returns the default for them.
        attributes.put(HEART_RATE_SERVICE_UUID, "Heart Rate Service");
        attributes.put(DEVICE_INFO_SERVICE_UUID, "Device Information Service");
        attributes.put(heartRateUuid, "Heart Rate Measurement");
        attributes.put(batteryLevelUuid, "Battery Level");
        attributes.put(manufacturerUuid, "Manufacturer Name String");
        attributes.put(modelUuid, "Model Number String");
        attributes.put(serialUuid, "Serial Number String");
        attributes.put(hardwareUuid, "Hardware Revision String");
        attributes.put(firmwareUuid, "Firmware Revision String");
    }

    /**
     * Returns the known name of a UUID string, or the given default for an unknown one.
     */
    public static String describe(String uuid, String defaultName) {
        // A null or unknown uuid finds no entry in the HashMap and yields defaultName; for example
        // describe(treadmillServiceUuid, "Unknown") returns "Unknown".
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
