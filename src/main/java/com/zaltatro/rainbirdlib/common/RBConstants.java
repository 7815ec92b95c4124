/*
 * Shared constants for the library: key strings, activity request codes, numeric limits, endpoint
 * and remote-configuration strings, and a FlowUnits enum that ties each flow unit to a number and
 * to display and parameter strings. Classes that implement the interface, as EmailControllerTask
 * does, can use every member without qualification. Interface fields are implicitly public static
 * final. The primitive and String values are compile-time constants that are inlined into the code
 * that uses them, so a changed value reaches other classes only when they are recompiled.
 */
package com.zaltatro.rainbirdlib.common;

public interface RBConstants {
    String DATA_DIRECTORY = "ZaltaTro";
    int NOT_FOUND = 65000;

    /**
     * A value stored or sent under one of these strings can only be read back with identical text,
     * so editing a value leaves data stored under the old text unreachable.
     */
    String ALLOW_ZALTATRO_MARKETING_NOTIFICATIONS = "allowZaltatroMarketingCommunications";
    String RECEIVE_NOTIFICATIONS = "receiveNotifications";

    String CONTROLLERID_EXTRA = "ControllerID_Extra";
    String PROGRAM_EXTRA = "ProgramExtra";
    String STATION_EXTRA = "StationExtra";
    String STATION_NAME_EXTRA = "StationNameExtra";
    String STATION_IMAGE_NAME_EXTRA = "StationImageNameExtra";
    String GROUP_EXTRA = "GroupExtra";
    String VIEW_TITLE_EXTRA = "ViewTitleExtra";
    String HAS_INITIALIZED_EXTRA = "hasInitialized";
    String NUMBER_OF_CONTROLLERS_EXTRA = "numberOfControllersExtra";
    String WIFI_SETTINGS_EXTRA = "WifiSettings";
    String TEMPLATE_TO_LOAD = "templateToLoad";

    String TEMPLATE_NAME = "template_name";
    String WEATHERDATAS_ARRAY = "weatherDatas_array";
    String TEMPLATE_NAME_NOT_SET = "templateNameNotSet";

    String FAHRENHEIT_KEY = "fahrenheitKey";
    String FLOW_UNITS_KEY = "flowUnitsKey";

    String HAS_ACTIVE_STATIONS = "hasActiveStations";
    /**
     * A minimum length, so a four-character password passes and a three-character one does not.
     */
    int MIN_PASSWORD_LENGTH = 4;

    String RESULT_KEY = "result";
    String RESULT_SUCCESS = "Success";

    String SCHEDULE_TEMPLATE_DATA = "schedule_template";
    String CREATE_TEMPLATE = "createTemplate";
    String USE_MOCK_PRESENTER = "use_mock_presenter";
    String HAS_CHECKED_AUTOQUEUE = "has_checked_autoqueue";
    String FIRST_PROGRAM_ID = "first_program_id";
    String TEMP_IP_ADDRESS_FIX = "temp_ip_address_fix";
    String TEMP_IP_ADDRESS_FIX_VALUE = "temp_ip_address_fix_value";
    String AUTOTAP_CARD = "automatically_tap_card";
    String AUTH_FAIL_COUNT = "authFailCount";
    String AUTH_FAIL_TIMESTAMP = "authFailedTimestamp";

    /**
     * RSSI readings are negative, so -65 lies above this floor of -70 and -80 lies below it.
     */
    int MIN_STICK_RSSI = -70;

    /**
     * Fixed identifiers made of hexadecimal digits and kept as text: the device and image IDs have
     * eight characters and the slot addresses twelve, and string form keeps leading zeros such as
     * those in "010000000000".
     */
    String MODULE_2WIRESIDE_DEVICE_ID = "02000400";
    String MODULE_FSCM_DEVICE_ID = "02000700";
    String MODULE_FSM_DEVICE_ID = "01000700";
    String MODULE_SMBUSSIDE_DEVICE_ID = "01000400";
    String MODULE_SLOT_0_ADDRESS = "F90000000000";
    String MODULE_SLOT_1_ADDRESS = "010000000000";
    String MODULE_APP_IMAGE_ID = "41010000";
    String MODULE_BOOTLOADER_IMAGE_ID = "42010000";

    int RPC_CONNECTION_TIMEOUT = 10000;

    /**
     * Two minimum and maximum pairs for seasonal values, each minimum below its maximum: 10 to 100
     * for one and 5 to 200 for the other.
     */
    int SEASONAL_MIN_RZX = 10;
    int SEASONAL_MAX_RZX = 100;
    int SEASONAL_MIN_ME = 5;
    int SEASONAL_MAX_ME = 200;

    /**
     * Each unit carries a number that matches its declaration order (0, 1, 2), a long label, a
     * short label and a parameter string; for example, METERS_CUBED gives 2, "Cubic Meters", "M3H"
     * and "meters3".
     */
    enum FlowUnits {
        GALLONS(0, "Gallons", "GPM", "gallons"),
        LITRES(1, "Liters", "LPM", "liters"),
        METERS_CUBED(2, "Cubic Meters", "M3H", "meters3");

        private final String label;

        /**
         * The int argument becomes value; Java allows the final fields assigned here to be
         * declared below the constructor.
         */
        FlowUnits(int i, String _label, String _shortLabel, String _parmValue) {
            this.value = i;
            this.label = _label;
            this.shortLabel = _shortLabel;
            this.parmValue = _parmValue;
        }

        private final int value;
        private final String shortLabel;
        private final String parmValue;

        public String getLabel() {
            return label;
        }

        public String getParmValue() {
            return parmValue;
        }

        public String getShortLabel() {
            return shortLabel;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Two promotion kinds; ordinal() gives 0 and 1 in declaration order.
     */
    enum PROMO_TYPES {LNK2_PROMO, FLUME_PROMO}

    /**
     * Web links for two promotions, the app store listing and a tester sign-up page.
     */
    String ZALTATRO_LNK_PROMO_URL = "https://store.vendor.example/lnkpromo-save-big-with-your-upgrade";
    String ZALTATRO_FLUME_PROMO_URL = "https://store.vendor.example/f2000-flume-smart-home-water-monitor.html";
    String ZALTATRO_ZALTATRO_2_0_URL = "https://play.google.com/store/apps/details?id=com.zaltatro.zaltatro2";
    String ZALTATRO_TESTER_URL = "https://info.vendor.example/p/4HQY-486/mobile-app-field-test";

    /**
     * Remote-configuration keys come in production and staging pairs that differ only in the
     * environment word, so code that picks an environment must take the matching member of each
     * pair.
     */
    String RB1_PRODUCTION_REMOTE_CONFIG_PROMOS = "AndroidZaltatro1_Production_RemotePromos";
    String RB1_STAGING_REMOTE_CONFIG_PROMOS = "AndroidZaltatro1_Staging_RemotePromos";
    String RB2_PROMPT_FOR_ISK_PRODUCTION = "AndroidZaltatro1_Production_ISK_Prompt_For_RB2";
    String RB2_PROMPT_FOR_ISK_STAGING = "AndroidZaltatro1_Staging_ISK_Prompt_For_RB2";
    String RB2_ISK_CHECK_FOR_US_PRODUCTION = "AndroidZaltatro1_Production_ISK_check_for_US";
    String RB2_ISK_CHECK_FOR_US_STAGING = "AndroidZaltatro1_Staging_ISK_check_for_US";
    String RB2_PROMPT_ENABLED_PRODUCTION = "AndroidZaltatro1_Production_Prompt_For_RB2";
    String RB2_PROMPT_ENABLED_STAGING = "AndroidZaltatro1_Staging_Prompt_For_RB2";
    String RB2_ISK_CHECK_FOR_CONNECTED_HOME_PRODUCTION = "AndroidZaltatro1_Production_Home_Connected_Prompt_For_RB2";
    String RB2_ISK_CHECK_FOR_CONNECTED_HOME_STAGING = "AndroidZaltatro1_Staging_Home_Connected_Prompt_For_RB2";

    /**
     * Login settings: an endpoint and a custom-scheme redirect for each of production and staging,
     * plus one client ID and one state value shared by both.
     */
    String FLUME_PROD_ENDPOINT_URL = "https://flumewater.com/login";
    String FLUME_PROD_REDIRECT_URL = "com.zaltatro.mobile://flume";
    String FLUME_STAGING_ENDPOINT_URL = "https://staging.flumewater.com/login";
    String FLUME_STAGING_REDIRECT_URL = "com.zaltatro.staging://flume";
    String FLUME_CLIENT_ID = "appliance-zaltatro";
    String FLUME_STATE = "ZaltatroLogin";

    String PREF_HIDE_GOOGLEHOME_DIALOG = "hideGooglehomeDialog";
    String PREF_RB2_PROMO_ALERT_DELAY = "Zaltatro2_Alert_Promo_Delay";
    String PREF_HIDE_SEASONAL_DIALOG = "hideSeasonalDialog";
    String PREF_HIDE_SIMULSTATIONS_WARNING_DIALOG = "hideSimulstationsWarningDialog";
    String PREF_EULA_ACCEPTED = "eulaAccepted";
    String FIELD_TESTER_ELIGIBLE = "fieldTesterEligible";
    String SHOW_FIELD_TESTER_ALERT = "showFieldTesterAlert";
    String PREF_PENDING_FLOW_FW_UPDATE = "pendingFlowFwUpdate";
    String PREF_CONTROLLER_GROUPS_ENABLED = "groups_enabled";

    /**
     * Minimum major versions of 4 and 3; a major version below the matching constant falls short.
     */
    int ZALTATRO_MINIMUM_LNK2CC_MAJOR_VERSION = 4;
    int ZALTATRO_MINIMUM_LNK2IDF5_MAJOR_VERSION = 3;

    String NOTIFICATION_TOKEN = "notification_token";
    String NOTIFICATION_MESSAGE = "notification_message";
    String MAXIMUM_PROGRAMS = "maximumPrograms";
    String MAXIMUM_STATIONS = "maximum_stations";
    String MAXIMUM_START_TIMES = "maximum_start_times";

    String HIDE_ADD_STATION = "hideAddStation";
    String WHICH_FIELD_TESTER_ALERT = "whichFieldTesterAlert";
    String DO_NOT_SHOW_LNK_UPGRADE_ALERT = "doNotShowLNKUpgradePromoAgain";

    /**
     * Request codes from 100 to 116 used to tell returning activities apart; onActivityResult
     * receives only this number, so two screens that share a code cannot be distinguished.
     */
    int ACTIVITY_DONE = 100;
    int ACTIVITY_PROGRAMEDIT_REQUEST_CODE = 101;
    int ACTIVITY_MANUAL_WATERING_CODE = 102;
    int ACTIVITY_ADD_STATION_CODE = 103;
    int ACTIVITY_CONTROLLER_SETTINGS = 104;
    int ACTIVITY_CALENDAR_QUEUE = 105;
    int ACTIVITY_DELAY_WATERING = 106;
    int ACTIVITY_CONFIGURE_2WIRE_CODE = 107;
    int ACTIVITY_CONTROLLER_SETUP_REQUEST_CODE = 108;
    int ACTIVITY_CONTROLLER_SETTINGS_WIFI_REQUEST_CODE = 109;
    int ACTIVITY_HELP_REQUEST_CODE = 112;
    int ACTIVITY_CONTROLLER_SETTINGS_REQUEST_CODE = 111; // same as ACTIVITY_TBOS_CONTROLLER_SELECTION_REQUEST_CODE
    int ACTIVITY_2WIRE_ZONE_DECODER_CODE = 113;
    int ACTIVITY_2WIRE_SWAP_ADDRESS_CODE = 114;
    int ACTIVITY_2WIRE_EDIT_STATION_CODE = 115;
    int ACTIVITY_EDIT_GROUP_CODE = 116;

    /**
     * Alias with the value 111, so results for either name arrive with the same request code and
     * can only be told apart by other data in the result.
     */
    int ACTIVITY_TBOS_CONTROLLER_SELECTION_REQUEST_CODE = ACTIVITY_CONTROLLER_SETTINGS_REQUEST_CODE;
}
