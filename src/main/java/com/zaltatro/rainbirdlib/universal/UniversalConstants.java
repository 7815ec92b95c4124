/*
 * Holds shared static data for talking to several controller families: bundled and minimum
 * firmware version numbers, raw resource ids of bundled firmware images, hex command strings and
 * headers, paired RBNP request and response codes, byte offsets into response arrays, and flow
 * unit factors. Schedule requests are grouped per family into arrays, each with a separate count
 * field. Several statics are not final (the two flags, the flow factors and the message counts),
 * so a change made anywhere is seen by every later reader. Three nested enums map between numeric
 * status codes and constants, returning null when a code has no match.
 */
package com.zaltatro.rainbirdlib.universal;

import com.zaltatro.rainbirdlib.R;

import java.util.Locale;

// Class contains static data that is not really reusable in another object
@SuppressWarnings("ALL")
public class UniversalConstants {
    /**
     * Read together with the minor value below, this gives the version pair 1.14.
     */
    public static final int MIN_FLOW_FIRMWARE_MAJOR_VERSION_ME3 = 1;
    public static final int MIN_FLOW_FIRMWARE_MINOR_VERSION_ME3 = 14;
    public static final int BUNDLED_FIRMWARE_MAJOR_VERSION_ME3 = 2;
    public static final int BUNDLED_FIRMWARE_MINOR_VERSION_ME3 = 41;
    public static final int BUNDLED_BL_MAJOR_VERSION_ME3 = 0;
    public static final int BUNDLED_BL_MINOR_VERSION_ME3 = 24;
    public static final int BUNDLED_FIRMWARE_MAJOR_VERSION_ISK = 2;
    public static final int BUNDLED_FIRMWARE_MINOR_VERSION_ISK = 107;
    public static final int BUNDLED_FIRMWARE_MAJOR_VERSION_ESP2WIRE = 1;
    public static final int BUNDLED_FIRMWARE_MINOR_VERSION_ESP2WIRE = 24;
    public static final int BUNDLED_TX_MAJOR_VERSION_ESP2WIRE = 1;
    public static final int BUNDLED_TX_MINOR_VERSION_ESP2WIRE = 5;
    // ME3 CDT command constants
    public static final String IRRIGATION_MANAGER_HEADER = "0C2000010008050000000009000000000005000000";
    public static final String FIELD_DEVICES_MANAGER_HEADER = "0C2000010008050000000004000000000005000000";
    /**
     * Identical to CONTROLLER_DATA_HEADER and to universalHeaderRCP, so all three produce the same
     * bytes.
     */
    public static final String FIRMWARE_MANAGER_HEADER = "0C200001000101000000000D000000000005000000";
    public static final String SYSTEM_TIME_MANAGER_HEADER = "0C2000010008050000000003000000000005000000";
    public static final String SESSION_MANAGER_HEADER = "0C2000010008050000000018000000000005000000";
    public static final String CONTROLLER_DATA_HEADER = "0C200001000101000000000D000000000005000000";
    public static final String GUI_SCREEN_MANAGER_HEADER = "0C2000010008050000000013000000000005000000";
    // ARC8 command constants
    public static final String RC2_ARC8_LOGICAL_DIAL_POSITION = "0C200001000805000000001300000000000500000002000A30";
    // ME2WIRE command constants
    public static final String ME_2WIRE_GET_GLOBAL_SENSOR_BYPASS = "0C200001000805000000000C0000000000050000000600070B010D0000";
    public static final String ME_2WIRE_GET_MODULE_INFO_COMMAND_SLOT1 = "0C200001000101000000000D0000000000050000000900220B03010000000000";
    public static final String ME_2WIRE_GET_2WIRE_SHORT_DETECTION = "0C200001000805000000001300000000000500000002001330";
    /**
     * Same string as ME_2WIRE_GET_GLOBAL_SENSOR_BYPASS, so both families send identical bytes for
     * this request.
     */
    public static final String ME3_GET_GLOBAL_SENSOR_BYPASS = "0C200001000805000000000C0000000000050000000600070B010D0000";
    // RBNP Command constants
    public static final String FRONT_PANEL_SESSION_START = "0114";
    /**
     * Each *_RESPONSE code in this group and the next is its request code with the first byte
     * raised by one, for example 2350 to 2450 or 3D09 to 3E09. Keep that pairing when adding a
     * code.
     */
    public static final String FRONT_PANEL_SESSION_START_REPLY = "0214";
    public static final String FRONT_PANEL_SESSION_BEACON = "0714";
    public static final String FRONT_PANEL_SESSION_BEACON_REPLY = "0814";
    public static final String FRONT_PANEL_SESSION_END = "0314";
    public static final String FRONT_PANEL_SESSION_END_REPLY = "0414";
    public static final String SIMULSTATIONS_GLOBAL = "1C00";
    public static final String SIMULSTATIONS_PROGRAM = "2100";
    public static final String TWO_WIRE_DIAGNOSTICS = "2350";
    public static final String TWO_WIRE_DIAGNOSTICS_RESPONSE = "2450";
    public static final String AC_CURRENT_TEST = "1F50";
    public static final String AC_CURRENT_TEST_RESPONSE = "2050";
    public static final String AUTO_ASSIGN_ADDRESSES = "4109";
    public static final String REFRESH_ADDRESS_ASSIGNMENTS = "5009";
    public static final String REFRESH_ADDRESS_ASSIGNMENTS_RESPONSE = "5109";
    public static final String MASTER_VALVE_ADDRESS = "5400";
    public static final String DISCOVERY_START_STOP = "3D09";
    public static final String DISCOVERY_START_STOP_RESPONSE = "3E09";
    public static final String CLEAR_ALL_ADDRESSES = "4809";
    public static final String CLEAR_ALL_ADDRESSES_RESPONSE = "4909";
    public static final String GET_DISCOVERY_RESULTS = "4E09";
    public static final String GET_DISCOVERY_RESULTS_RESPONSE = "4F09";
    public static final String GET_TWO_WIRE_LINESURVEY = "2F09";
    public static final String GET_TWO_WIRE_LINE_SURVEY_RESPONSE = "3009";
    public static final String GET_LOGICAL_DIAL = "0A30";
    public static final String GET_LOGICAL_DIAL_RESPONSE = "0B30";
    public static final String SET_LOGICAL_DIAL = "2D30";
    public static final String SET_LOGICAL_DIAL_RESPONSE = "2E30";
    public static final String CLEAR_SINGLE_ADDRESS = "4A09";
    public static final String CLEAR_SINGLE_ADDRESS_RESPONSE = "4B09";
    public static final String GET_DISCOVERY_PROGRESS = "4C09";
    public static final String GET_DISCOVERY_PROGRESS_RESPONSE = "4D09";
    // ESP2WIRE ESP 100 Command Constants
    public static final String GET_MODULE_LIST = "240B";
    public static final String GET_MODULE_LIST_RESPONSE = "250B";
    public static final String GET_MODULE_INFO = "220B";
    public static final String GET_MODULE_INFO_RESPONSE = "230B";
    public static final String GET_PROGRESS_UPDATE = "260B";
    public static final String GET_PROGRESS_UPDATE_RESPONSE = "270B";
    public static final String GET_ALARMS_BITMAP = "1330";
    /**
     * Same string as ME_2WIRE_GET_MODULE_INFO_COMMAND_SLOT1.
     */
    public static final String MODULE_INFO_SLOT_1 =  "0C200001000101000000000D0000000000050000000900220B03010000000000";
    public static final String MODULE_FSM_DEVICE_ID = "01000700";
    public static final String MODULE_FSCM_DEVICE_ID = "02000700";
    public static final String MODULE_2WIRESIDE_DEVICE_ID = "02000400";
    public static final String MODULE_SMBUSSIDE_DEVICE_ID = "01000400";
    public static final String MODULE_APP_IMAGE_ID = "41010000";
    public static final String MODULE_BOOTLOADER_IMAGE_ID = "42010000";
    public static final String MODULE_SLOT_0_ADDRESS = "F90000000000";
    public static final String MODULE_SLOT_1_ADDRESS = "010000000000";
    public static final String RBNP_ACK_NAK = "0100";
    // Schedule CMDs
    public static final String ME3_START_TIMES_REQUEST = "0C200001000805000000000C0000000000050000001200070B011D0003000003000000000000000500";
    /*************************************** PROGRAM RUN TIME SCHEDULING ********************************/
    public static final String ME3_PROGRAM_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B01150002**00000000001500"; //PROGRAM IDX TAKES THE **
    public static final String ME3_PROGRAM_1_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020000000000001500";
    public static final String ME3_PROGRAM_2_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020100010000001500";
    public static final String ME3_PROGRAM_3_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020200020000001500";
    public static final String ME3_PROGRAM_4_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020300030000001500";
    public static final String ME3_CYCLE_SOAK_REQUEST = "0C200001000805000000000C0000000000050000001100070B020A0001000015000B000100001500";
    public static final String ME3_STATION_FLOW_RATES_REQUEST = "0C200001000805000000000C0000000000050000001100070B023E0001000015003D000100001500";
    public static final String ME3_FLOW_SENSOR_DATA_REQUEST = "0C200001000805000000000C0000000000050000002A00070B092600002700002800002900002A00002B00004D0001000000004F00010000000050000100000000";
    public static final String ME3_CYCLE_DAYS_REQUEST = "0C200001000805000000000C0000000000050000001C00070B0312000100000300110001000003001000020000030000000600";
    public static final String ME3_SENSOR_AND_ADJUST_REQUEST = "0C200001000805000000000C0000000000050000001700070B041400000D00001800010000030013000100000300";
    public static final String ME2WIRE_START_TIMES_REQUEST = "0C200001000805000000000C0000000000050000001200070B011D0003000003000000000000000500"; //SAME AS ME3
    public static final String ME2WIRE_PROGRAM_1_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020000000000001800";
    public static final String ME2WIRE_PROGRAM_2_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020000000019003100";
    public static final String ME2WIRE_PROGRAM_3_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020100010000001800";
    public static final String ME2WIRE_PROGRAM_4_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020100010019003100";
    public static final String ME2WIRE_PROGRAM_5_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020200020000001800";
    public static final String ME2WIRE_PROGRAM_6_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020200020019003100";
    public static final String ME2WIRE_PROGRAM_7_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020300030000001800";
    public static final String ME2WIRE_PROGRAM_8_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020300030019003100";
    public static final String ME2WIRE_CYCLE_SOAK_REQUEST = "0C200001000805000000000C0000000000050000001100070B020A0001000018000B000100001800";
    public static final String ME2WIRE_CYCLE2_SOAK_REQUEST = "0C200001000805000000000C0000000000050000001100070B020A0001190031000B000119003100";
    /**
     * Same string as ME3_CYCLE_DAYS_REQUEST.
     */
    public static final String ME2WIRE_CYCLE_DAYS_REQUEST = "0C200001000805000000000C0000000000050000001C00070B0312000100000300110001000003001000020000030000000600";          //CycleDays only
    /**
     * Same string as ME3_SENSOR_AND_ADJUST_REQUEST.
     */
    public static final String ME2WIRE_SENSOR_AND_ADJUST_REQUEST = "0C200001000805000000000C0000000000050000001700070B041400000D00001800010000030013000100000300";
    public static final String ISK_START_TIMES_REQUEST = "0C200001000805000000000C0000000000050000001200070B011D0003000002000000000000000300";
    public static final String ISK_PROGRAM_1_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020000000000000700";
    public static final String ISK_PROGRAM_2_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020100010000000700";
    public static final String ISK_PROGRAM_3_RUNTIMES_REQUEST = "0C200001000805000000000C0000000000050000000E00070B011500020200020000000700";
    public static final String ISK_CYCLE_SOAK_REQUEST = "0C200001000805000000000C0000000000050000001100070B020A0001000007000B000100000700";
    public static final String ISK_CYCLE_DAYS_REQUEST = "0C200001000805000000000C0000000000050000003000070B071400000D0000180001000002001300010000020012000100000200110001000002001000020000020000000600";
    public static final String ISK_SENSOR_AND_ADJUST_REQUEST = "0C200001000805000000000C0000000000050000001700070B041400000D00001800010000020013000100000200";
    /**
     * Initialised from another compile-time constant, so it holds the same value as
     * RC2_ARC8_LOGICAL_DIAL_POSITION and changes with it.
     */
    public static final String ISK_LOGICAL_DIAL_POSITION_REQUEST = RC2_ARC8_LOGICAL_DIAL_POSITION;
    /**
     * These three counts equal the lengths of ME3ScheduleCommands (8), ME2WireScheduleCommands
     * (13) and ISKScheduleCommands (7). They are plain mutable ints, so they must be kept in step
     * by hand when an array changes.
     */
    public static int ME3_SCHEDULE_MESSAGE_COUNT = 8;
    public static int ME2WIRE_SCHEDULE_MESSAGE_COUNT = 13;
    public static int ISK_SCHEDULE_MESSAGE_COUNT = 7;

    // Miscellaneous constants
    public static final String LNK_VERSION_25 = "0.25";
    /**
     * Numeric twin of LNK_VERSION_25. Change both together.
     */
    public static final float LNK_VERSION_25_NUMERIC = 0.25f;
    public static final String LNK_VERSION_UNKNOWN = "UNKNOWN";
    public static final int BITMAP_DATA_WIDTH = 255;
    public static final int FIRMWARE_IMAGE_RESOURCE = R.raw.me3_2_4;     // integer identifier in resources of the firmware binary file
    public static final int BOOTLOADER_IMAGE_RESOURCE = R.raw.me3_bl1_0_24;  // integer identifier in resources of the bootloader firmware binary file
    public static final int ISK_FIRMWARE_IMAGE_RESOURCE_SRG = R.raw.isk_univ__2_107_0_app__qc;  // Temporary (maybe) hard-coded bundled firmware image file
    public static final int ESP2WIRE_FIRMWARE_IMAGE_RESOURCE = R.raw.esp2wire_fp_1_24_0_app_ei_qc;
    /**
     * Pairs with BUNDLED_TX_MAJOR/MINOR_VERSION_ESP2WIRE (1.5), just as
     * ESP2WIRE_FIRMWARE_IMAGE_RESOURCE pairs with version 1.24. Update the numbers when the image
     * changes.
     */
    public static final int ESP2WIRE_TX_FIRMWARE_IMAGE_RESOURCE = R.raw.esp2wire_tx_app_1_5_0_ei_qc;

    //Force Staging FOR TESTING ISK UPDATES
    public static final int ISK_FIRMWARE_IMAGE_RESOURCE_SRG_STAGING = R.raw.isk_univ__2_107_1_app__qc_stg;
    public static final int CUSTOM_DAYS_LENGTH = 7;

    public static boolean enableFirmwareUpdate = true;               // Indicates if firmware update is enabled
    public static boolean enableFlowFirmwarePrompt = false;          // Indicates if prompt is to be shown to request firmware update to an ME3 flow-capable version

    /**
     * Flow factors are applied by multiplication. For example, 2 × LPS_TO_GPM gives 31.7006, and
     * 31.7006 × GPM_TO_LPS gives about 2 again, because 0.0630902 is close to 1 / 15.8503. These
     * are mutable statics, so reassigning one affects every later conversion.
     */
    public static float LPS_TO_GPM = 15.8503f;
    public static float GPM_TO_LPS = 0.0630902f;
    /**
     * Multiplying 1000 by this factor gives 1.
     */
    public static float LPS_TO_M3S = 0.001f;
    /**
     * Multiplying 1 by this factor gives 3.6. M3H_TO_LPS (0.2778) is 1 / 3.6 rounded to four
     * places, so a round trip drifts slightly, for example 3.6 × 0.2778 = 1.00008.
     */
    public static float LPS_TO_M3H = 3.6f;              //Cubic Meters Per Hour
    public static float M3H_TO_LPS = 0.2778f;

    public final static String universalHeaderRCP = "0C200001000101000000000D000000000005000000";
    /**
     * Each array has 21 entries, the same length as the 42-character hex headers above. This array
     * and irrigationManagerHeader differ only at index 11 (12 versus 9).
     */
    public final static int universalHeaderCDT[] = {12, 32, 0, 1, 0, 8, 5, 0, 0, 0, 0, 12, 0, 0, 0, 0, 0, 5, 0, 0, 0};
    /**
     * Written in decimal, it holds the same 21 bytes that IRRIGATION_MANAGER_HEADER spells in hex.
     * Change both if either changes.
     */
    public final static int irrigationManagerHeader[] = {12, 32, 0, 1, 0, 8, 5, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 5, 0, 0, 0};

    public final static int DATA_ID_WIDTH = 2;  // width for DataID field in bytes
    public final static int WIDTH_FIELD_WIDTH = 1;  // width for description data field in bytes
    public final static int RESPONSE_PARAM_START_IDX = 8;   // location in response byte array signifying the beginning of response parameters
    public final static int RESPONSE_DATA_SIZE = 21; // location in response byte array with the data size
    /**
     * 21 + 2 gives offset 23.
     */
    public final static int PAYLOAD_TYPE = RESPONSE_DATA_SIZE + 2;  // location in response byte array that contains the payload type
    /**
     * 23 + 2 gives offset 25.
     */
    public final static int ACK_NACK_SUMMARY = PAYLOAD_TYPE + 2;  // location in response byte array that contains the Ack Nak summary
    /**
     * Shares offset 25 with ACK_NACK_SUMMARY, so both names read the same byte position.
     */
    public final static int BLOCK_COUNT_IDX = ACK_NACK_SUMMARY;     // location in response byte array that contains the block count
    public final static int BLOCK_DATAID_IDX = 5;       // offset in block that contains DataID
    public final static int RESPONSE_PARAM_WIDTH = 2;

    /**
     * Array order is the order the requests are listed: start times, three program runtimes,
     * cycle/soak, cycle days, then sensor and adjust.
     */
    public final static String ISKScheduleCommands [] = new String [] {
            ISK_START_TIMES_REQUEST,
            ISK_PROGRAM_1_RUNTIMES_REQUEST,
            ISK_PROGRAM_2_RUNTIMES_REQUEST,
            ISK_PROGRAM_3_RUNTIMES_REQUEST,
            ISK_CYCLE_SOAK_REQUEST,
            ISK_CYCLE_DAYS_REQUEST,
            ISK_SENSOR_AND_ADJUST_REQUEST
    };

    /**
     * Unlike the ISK and ME3 arrays, this one starts with cycle days and places start times
     * second. The trailing comma after the last entry adds no element, so the length stays 13.
     */
    public final static String ME2WireScheduleCommands [] = new String [] {
            ME2WIRE_CYCLE_DAYS_REQUEST,
            ME2WIRE_START_TIMES_REQUEST,
            ME2WIRE_PROGRAM_1_RUNTIMES_REQUEST,
            ME2WIRE_PROGRAM_2_RUNTIMES_REQUEST,
            ME2WIRE_PROGRAM_3_RUNTIMES_REQUEST,
            ME2WIRE_PROGRAM_4_RUNTIMES_REQUEST,
            ME2WIRE_PROGRAM_5_RUNTIMES_REQUEST,
            ME2WIRE_PROGRAM_6_RUNTIMES_REQUEST,
            ME2WIRE_PROGRAM_7_RUNTIMES_REQUEST,
            ME2WIRE_PROGRAM_8_RUNTIMES_REQUEST,
            ME2WIRE_CYCLE_SOAK_REQUEST,
            ME2WIRE_CYCLE2_SOAK_REQUEST,
            ME2WIRE_SENSOR_AND_ADJUST_REQUEST,
    };

    /**
     * Same order as the ISK array, with a fourth program runtime request, for 8 entries.
     */
    public final static String ME3ScheduleCommands [] = new String [] {
            ME3_START_TIMES_REQUEST,
            ME3_PROGRAM_1_RUNTIMES_REQUEST,
            ME3_PROGRAM_2_RUNTIMES_REQUEST,
            ME3_PROGRAM_3_RUNTIMES_REQUEST,
            ME3_PROGRAM_4_RUNTIMES_REQUEST,
            ME3_CYCLE_SOAK_REQUEST,
            ME3_CYCLE_DAYS_REQUEST,
            ME3_SENSOR_AND_ADJUST_REQUEST
    };


    // Progress states of a two-wire device discovery
    public enum DiscoveryProgressStatusType {
        /**
         * Each constant keeps its code as a decimal string. Lookups compare strings, so the code
         * "1" matches but "01" does not.
         */
        DISCOVERY_NOT_STARTED("0"),
        DISCOVERY_IN_PROGRESS("1"),
        DISCOVERY_COMPLETED("2"),
        DISCOVERY_ABORTED("3");

        /**
         * Cached once because values() builds a new array on every call. Lookups then loop over
         * this shared copy.
         */
        private static final DiscoveryProgressStatusType[] enumValues = DiscoveryProgressStatusType.values();
        private String type;

        DiscoveryProgressStatusType(String type) {
            this.type = type;
        }

        /**
         * Formats with Locale.ROOT so the digits are always ASCII, whatever the device locale,
         * before reusing the string lookup. For example, 2 becomes "2" and returns
         * DISCOVERY_COMPLETED.
         */
        public static DiscoveryProgressStatusType getByInt(Integer type) {
            return getByString(String.format(Locale.ROOT, "%d", type));
        }

        /**
         * Linear search over the cached constants. It returns null for an unknown code such as "7"
         * and for a null argument, since equals(null) is false, so callers must check for null.
         */
        public static DiscoveryProgressStatusType getByString(String type) {
            for (DiscoveryProgressStatusType enumType : enumValues) {
                if (enumType.type.equals(type))
                    return enumType;
            }
            return null;
        }

        /**
         * Parses the stored code back to an int, so DISCOVERY_ABORTED gives 3. Parsing cannot
         * fail, because every code here is a digit string.
         */
        public int getNumericType() {
            return Integer.parseInt(type);
        }
    }

    /**
     * Maps the codes "0" to "3" to kinds of device found during two-wire discovery. Lookups work
     * like those of DiscoveryProgressStatusType and return null for any other code.
     */
    public enum DiscoveryDeviceType {
        DISCOVERY_DEVICE_UNASSIGNED("0"),           // Device Type assigned only to device that are excess
        DISCOVERY_DEVICE_MV("1"),                   // Device type assigned to Master Valves discovered on line
        DISCOVERY_DEVICE_STATION("2"),              // Device Type assigned Irrigation Stations discovered on line
        DISCOVERY_DEVICE_PUMP("3");                 // Device type assigned to Pumps discovered on line

        /**
         * Cached so that lookups do not copy values() each time.
         */
        private static final DiscoveryDeviceType[] enumValues = DiscoveryDeviceType.values();
        private String type;

        DiscoveryDeviceType(String type) {
            this.type = type;
        }

        /**
         * Integer 3, for example, becomes "3" and yields DISCOVERY_DEVICE_PUMP.
         */
        public static DiscoveryDeviceType getByInt(Integer type) {
            return getByString(String.format(Locale.ROOT, "%d", type));
        }

        /**
         * Returns null when no code matches, including for a null argument.
         */
        public static DiscoveryDeviceType getByString(String type) {
            for (DiscoveryDeviceType enumType : enumValues) {
                if (enumType.type.equals(type))
                    return enumType;
            }
            return null;
        }

        /**
         * For example, DISCOVERY_DEVICE_STATION gives 2.
         */
        public int getNumericType() {
            return Integer.parseInt(type);
        }
    }


    /**
     * Five status codes, "0" to "4". Lookups mirror the other enums and return null for any other
     * code, so an unmatched 5 gives null rather than DEVICE_STATUS_UNKNOWN.
     */
    public enum DeviceStatusType {
        DEVICE_STATUS_EXISTING("0"),
        DEVICE_STATUS_LOST("1"),
        DEVICE_STATUS_NEW("2"),
        DEVICE_STATUS_EXCESS("3"),
        DEVICE_STATUS_UNKNOWN("4");

        /**
         * Cached so that lookups do not copy values() each time.
         */
        private static final DeviceStatusType[] enumValues = DeviceStatusType.values();
        private String type;

        DeviceStatusType(String type) {
            this.type = type;
        }

        /**
         * Integer 4, for example, becomes "4" and yields DEVICE_STATUS_UNKNOWN.
         */
        public static DeviceStatusType getByInt(Integer type) {
            return getByString(String.format(Locale.ROOT, "%d", type));
        }

        /**
         * Loops over the cached constants and returns null on no match or a null argument.
         */
        public static DeviceStatusType getByString(String type) {
            for (DeviceStatusType enumType : enumValues) {
                if (enumType.type.equals(type))
                    return enumType;
            }
            return null;
        }

        /**
         * For example, DEVICE_STATUS_EXCESS gives 3.
         */
        public int getNumericType() {
            return Integer.parseInt(type);
        }
    }
}
