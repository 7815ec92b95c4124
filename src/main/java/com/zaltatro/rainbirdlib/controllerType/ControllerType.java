/*
 * Catalogues the supported irrigation controller models, giving each its display series, a model
 * ID string, a drawable, and limits for programs, start times and station pages. Predicate methods
 * answer feature questions by comparing the constant against fixed sets, and several of them build
 * on isUpgradedTM2, isISKController, isESP2WIRE and isLXController. The queue methods build
 * per-model arrays of hex command strings for automatic and manual polling, along with parallel
 * int arrays whose positions line up with those lists. The list methods store their result in
 * non-final fields on the constant, and each call overwrites them, so every user of a constant
 * shares that state. A static map of notification keys to localized text is built once and is the
 * same for every constant.
 */
package com.zaltatro.rainbirdlib.controllerType;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;

import java.io.Serializable;
import java.util.LinkedHashMap;

public enum ControllerType implements Serializable {

    /**
     * Constructor arguments are, in order: series label, model ID, drawable, programBased, maximum
     * programs, maximum start times and maximum station pages. Series labels repeat ("ESP-TM2"
     * four times, "TBOS-BT" twice, "ESP-BAT-BT" four times), so only the constant itself
     * identifies a model.
     */
    ESP_RZXe("ESP-RZXe", "0003", R.drawable.esp_rzxe, false, 0, 6, 0),
    ESP_ME("ESP-Me", "0007", R.drawable.esp_me, true, 4, 6, 0),
    ST8X_WF("ST8x-WiFi", "0006", R.drawable.st8wifi, false, 0, 6, 0),
    ESP_TM2("ESP-TM2", "0005", R.drawable.esp_tm2, true, 3, 4, 0),
    ST8X_WF2("ST8x-WiFi2", "0008", R.drawable.st8v2, false, 8, 6, 0),
    ESP_ME3("ESP-ME3", "0009", R.drawable.esp_me2, true, 4, 6, 0),
    RC2("RC2", "0812", R.drawable.rc2, true, 3, 4, 0),
    ARC8("ARC", "0813", R.drawable.arc8, true, 3, 4, 0),
    MOCK_ESP_ME2("ESP=Me2", "0010", R.drawable.esp_me, true, 4, 6, 0),
    /**
     * "0011" is also the model ID of the four CBOS_BT constants below. valueFromModelId returns
     * the first match in declaration order, so looking up "0011" always yields ESP_2WIRE, and
     * moving this line below them would change that result.
     */
    ESP_2WIRE("ESP-2WIRE", "0011", R.drawable.esp_2wire, true, 4, 6,1),
    ESP_TM2v2("ESP-TM2", "000A", R.drawable.esp_tm2v2, true, 3, 4, 0),
    ESP_TM2v3("ESP-TM2", "010A", R.drawable.esp_tm2v3, true, 3, 4, 0),
    TM2R("ESP-TM2", "0014", R.drawable.esp_tm2v3, true, 3, 4, 0),
    TRU("TRU", "0015", R.drawable.tru, true, 3, 4, 0),
    /**
     * TBOS_BT and TBOS_BT_LT carry identical data apart from their model IDs.
     */
    TBOS_BT("TBOS-BT", "0099", R.drawable.tbos_bt_photo, true, 3, 8, 0),
    TBOS_BT_LT("TBOS-BT", "0100", R.drawable.tbos_bt_photo, true, 3, 8, 0),
    ESP_RZXe2("ESP-RZXe2", "0103", R.drawable.esp_rzxe, false, 8, 6, 0),
    /**
     * The LX constants are the only ones apart from ESP_2WIRE with a non-zero station-page limit:
     * 1, 1 and 7, against 0 for most others.
     */
    LXME2("LXME2", "000C", R.drawable.lx_me2, true, 40, 10,1),
    LX_IVM("LX-IVM", "000D", R.drawable.lx_ivm, true, 10, 8,1),
    LX_IVM_PRO("LX-IVM Pro", "000E", R.drawable.lx_ivm, true, 40, 8,7),
    /**
     * The four CBOS_BT constants differ only by drawable. No predicate or queue switch names them,
     * so they fall to defaults everywhere, and only isProgramBased and
     * isSupportsSeasonalAdjustPerSchedule return true for them.
     */
    CBOS_BT("ESP-BAT-BT", "0011", R.drawable.bat_bt_1, true, 4, 8, 0),
    CBOS_BT_2("ESP-BAT-BT", "0011", R.drawable.bat_bt_2, true, 4, 8, 0),
    CBOS_BT_4("ESP-BAT-BT", "0011", R.drawable.bat_bt_4, true, 4, 8, 0),
    CBOS_BT_6("ESP-BAT-BT", "0011", R.drawable.bat_bt_6, true, 4, 8, 0),
    ;

    /**
     * Display label, not unique across constants.
     */
    private final String series;

    /**
     * Compared with String.equals in valueFromModelId, so case and leading zeros must match
     * exactly, and "000A" does not match "000a".
     */
    private final String modelId;

    /**
     * Android drawable resource ID from the generated R class.
     */
    private final int imageResource;

    /**
     * Non-final and rewritten on every getAutoQueueCommands call. An enum constant is a single
     * shared instance, so every caller sees the latest array.
     */
    private String[] autoQueCommands;

    /**
     * Written by both getManualQueueCommands and getLegacyManualQueueCommands. For a constant with
     * no case in either switch, it keeps whatever was last stored, which is null until one of them
     * assigns it.
     */
    private String[] manualQueCommands;

    /**
     * Read by both isProgramBased and isSupportsSeasonalAdjustPerSchedule.
     */
    private final boolean programBased;

    private final int maximumAvailablePrograms;

    private final int maximumStartTimes;

    /**
     * Zero for most models; only ESP_2WIRE and the LX constants set it.
     */
    private final int maximumAvailableStationPages;

    /**
     * Rebuilt on each getAutoQueueAutoIncBytes call, so its contents follow the current auto queue
     * length.
     */
    private int[] autoQueAutoIncBytes;

    /**
     * Static, so one map serves every constant. The static block reads each text through
     * ZaltaTroApplication.getContext() when the enum class is first initialized, so that context
     * must be ready by then, and the strings stay fixed from that moment on.
     */
    private static final LinkedHashMap<String, String> notifications = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps the insertion order of the entries
        notifications.put(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST.getCode() + "00", ZaltaTroApplication.getContext().getString(R.string.station_ended_irrigation));
        // Keys take two forms. Some are command codes, a few with the "00" argument suffix,
        // written exactly as they appear in the auto queue lists. The rest are fixed "NSN_" tags.
        notifications.put("NSN_ETO", ZaltaTroApplication.getContext().getString(R.string.wifi_seasonal_adjust));
        notifications.put(SIPCommandKeys.RAIN_DELAY_REQUEST.getCode(), ZaltaTroApplication.getContext().getString(R.string.system_snooze));
        notifications.put("NSN_FREEZE", ZaltaTroApplication.getContext().getString(R.string.wifi_freeze_warning));
        // This key is the same string as the second entry of every auto queue list that starts
        // with CURRENT_DATE_REQUEST.
        notifications.put(SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode() + "00", ZaltaTroApplication.getContext().getString(R.string.station_error));
        notifications.put("NSN_FLOW_HIGH", ZaltaTroApplication.getContext().getString(R.string.highFlowAlarm));
        notifications.put("NSN_FLOW_LOW", ZaltaTroApplication.getContext().getString(R.string.lowFlowAlarm));
        notifications.put("NSN_AP_MODE", ZaltaTroApplication.getContext().getString(R.string.wifi_stick_ap_mode));
        // The bare CURRENT_DATE_REQUEST code, equal to the first entry of those same auto queue
        // lists.
        notifications.put(SIPCommandKeys.CURRENT_DATE_REQUEST.getCode(), ZaltaTroApplication.getContext().getString(R.string.date_error));
        notifications.put("NSN_REBOOT", ZaltaTroApplication.getContext().getString(R.string.wifi_stick_reset_occurred));
    }

    /**
     * Scans the constants in declaration order and returns the first whose model ID equals the
     * argument, or null if none does. A null argument also gives null, because equals(null) is
     * false. For example, "000A" yields ESP_TM2v2, and "0011" yields ESP_2WIRE, never a CBOS_BT
     * constant.
     */
    public static ControllerType valueFromModelId(String modelId) {
        final ControllerType[] values = ControllerType.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].getModelId().equals(modelId)) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * Sets only the final fields. The three array fields stay null until their getters first run.
     */
    ControllerType(String series, String modelId, int imageResource, boolean programBased, int maximumAvailablePrograms, int maximumStartTimes, int maximumAvailableStationPages) {
        this.series = series;
        this.modelId = modelId;
        this.imageResource = imageResource;
        this.programBased = programBased;
        this.maximumAvailablePrograms = maximumAvailablePrograms;
        this.maximumStartTimes = maximumStartTimes;
        this.maximumAvailableStationPages = maximumAvailableStationPages;
        }

    /**
     * True for seven constants: ESP_ME3, RC2, ARC8, ESP_2WIRE, LXME2, LX_IVM and LX_IVM_PRO.
     */
    public boolean isUniversalBased() {
        return this == ESP_ME3 || isISKController() || isESP2WIRE() || isLXController();
    }

    /**
     * Returns the same field as isSupportsSeasonalAdjustPerSchedule, so the two always agree.
     */
    public boolean isProgramBased() {
        return this.programBased;
    }

    public boolean isLXController(){ return this == LXME2 || this == LX_IVM || this == LX_IVM_PRO; }

    /**
     * Same four constants as isInLCRSeries and isSupportsSAByController.
     */
    public boolean isST8ORRZX() {
        return this == ST8X_WF || this == ESP_RZXe || this == ST8X_WF2 || this == ESP_RZXe2;
    }

    /**
     * ESP_TM2 itself is excluded. Many predicates call this method, so adding a constant here
     * turns on all of those features for it at once.
     */
    public boolean isUpgradedTM2() {
        return this == ESP_TM2v2 || this == ESP_TM2v3 || this == TM2R || this == TRU;
    }

    /**
     * The full TM2 family: ESP_TM2 plus the four upgraded constants, the same five that get 12
     * stations in maximumStations.
     */
    public boolean isTM2() {
        return this == ESP_TM2 || isUpgradedTM2();
    }

    public boolean isISKController() {
        return this == RC2 || this == ARC8;
    }

    public boolean isESP2WIRE() {
        return this == ESP_2WIRE;
    }

    /**
     * Currently equivalent to isUpgradedTM2.
     */
    public boolean isReportFirmwareNonUniversal() {
        return isUpgradedTM2();
    }

    /**
     * Covers ST8X_WF2, ESP_RZXe2, ESP_ME3, the upgraded TM2s, RC2, ARC8 and ESP_2WIRE. The LX
     * constants are not included.
     */
    public boolean isSupportingScheduleTimestamp() {
        return this == ST8X_WF2 || this == ESP_RZXe2 || isUpgradedTM2() || this == ESP_ME3 || isISKController() || isESP2WIRE();
    }

    /**
     * The only predicate here that is true for the original ESP_TM2 but false for ESP_ME3.
     */
    public boolean ignoreGlobalWaterBudget() {
        return this == ESP_TM2 || isUpgradedTM2() || this == ESP_ME;
    }

    /**
     * Same set of constants as supportsAdvanceStation.
     */
    public boolean isUseHomepageLayout() {
        return this == ESP_ME3 || isISKController() || isUpgradedTM2() || isESP2WIRE() || isLXController();
    }

    /**
     * Same set of constants as isSupportsStackedWatering, with the checks in a different order.
     */
    public boolean useServerData() {
        return this == ST8X_WF2 || this == ESP_RZXe2 || this == ESP_ME3 || this.isISKController() || this.isUpgradedTM2() || this.isLXController() || this.isESP2WIRE();
    }

    public boolean isSupportsStackedWatering() {
        return this == ST8X_WF2 || this == ESP_RZXe2 || this == ESP_ME3 || this.isISKController() || this.isUpgradedTM2() || this.isESP2WIRE() || this.isLXController();
    }

    public boolean supportsAdvanceStation() {
        return this == ESP_ME3 || isISKController() || isUpgradedTM2() || isESP2WIRE() || isLXController();
    }

    /**
     * True only for four first-generation constants, none of which is in isUniversalBased.
     */
    public boolean isSupportedAlarmDotCom() {
        return this == ESP_ME || this == ST8X_WF || this == ESP_RZXe || this == ESP_TM2;
    }

    public boolean isSupportsStats() {
        return this == ST8X_WF2 || this == ESP_RZXe2;
    }

    public boolean isSupportsWeatherSettings() {
        return this == ST8X_WF2 || this == ESP_RZXe2 || this.isISKController();
    }

    /**
     * The LX constants are not included.
     */
    public boolean isSupportsSoilType() {
        return this == ESP_ME || this == ESP_TM2 || this == ST8X_WF2 || this == ESP_RZXe2 || isUpgradedTM2() || this == ESP_ME3 || isISKController() || isESP2WIRE();
    }

    public boolean isSupportsSensorBypassByZone() {
        return this == ESP_ME || this == ESP_TM2 || isUpgradedTM2();
    }

    /**
     * Identical to isProgramBased.
     */
    public boolean isSupportsSeasonalAdjustPerSchedule() {
        return this.programBased;
    }

    public boolean isSupportsSAByController() {
        return this == ESP_RZXe || this == ST8X_WF || this == ESP_RZXe2 || this == ST8X_WF2;
    }

    public boolean isSupportsSAByZone() {
        return this == ST8X_WF2 || this == ESP_RZXe2;
    }

    /**
     * ST8X_WF2, ESP_RZXe2 and the upgraded TM2s are the constants whose auto queue lists contain
     * COMBINED_CONTROLLER_STATE_REQUEST.
     */
    public boolean isSupportsCombinedStateRequest() {
        return this == ST8X_WF2 || this == ESP_RZXe2 || isUpgradedTM2();
    }

    public boolean isSupportsConfigureAutoIrrigation() {
        return this == ST8X_WF2 || this == ESP_RZXe2;
    }

    /**
     * getManualQueueCommands has cases only for ESP_ME, ST8X_WF2, ESP_RZXe2 and the TM2 family.
     * The other constants in this set (ESP_ME3, RC2, ARC8, ESP_2WIRE) fall through that switch.
     */
    public boolean isSupportsManualQueue() {
        return this == ST8X_WF2 || this == ESP_RZXe2 || isUpgradedTM2() || this == ESP_ME || this == ESP_ME3 || isISKController() || isESP2WIRE();
    }

    public boolean isInLCRSeries() {
        return this == ST8X_WF || this == ST8X_WF2 || this == ESP_RZXe || this == ESP_RZXe2;
    }

    public String getSeries() {
        return series;
    }

    public String getModelId() {
        return modelId;
    }

    public int getImageResource() {
        return imageResource;
    }

    public int getMaximumAvailablePrograms() {
        return this.maximumAvailablePrograms;
    }

    /**
     * Returns 0 for every constant except ESP_2WIRE (1), LXME2 (1), LX_IVM (1) and LX_IVM_PRO (7).
     */
    public int getMaximumAvailableStationPages() {
        return this.maximumAvailableStationPages;
    }

    public int getMaximumStartTimes() {
        return this.maximumStartTimes;
    }

    /**
     * Starts at 8 and overrides only named cases, so any other constant, including TBOS, CBOS and
     * LX, gets 8. For example, TRU falls into the TM2 group and returns 12, ESP_ME3 returns 22 and
     * ESP_2WIRE returns 50.
     */
    public int maximumStations() {
        int result = 8;
        switch (this) {
            case ESP_TM2v2:
            case ESP_TM2v3:
            case TM2R:
            case TRU:
            case ESP_TM2:
                result = 12;
                break;

            case ESP_ME:
            case ESP_ME3:
                result = 22;
                break;
            case ESP_2WIRE:
                result = 50;
                break;
        }
        return result;
    }

    /**
     * Calls getAutoQueueCommands first, which rebuilds autoQueCommands as a side effect. It then
     * returns an array of that length with every entry 0 except index 1. For ST8X_WF2's seven
     * commands, the result is {0,1,0,0,0,0,0}.
     */
    public int[] getAutoQueueAutoIncBytes() {
        autoQueAutoIncBytes = new int[getAutoQueueCommands().length];
        // In lists that start with CURRENT_DATE_REQUEST, index 1 is the
        // CURRENT_STATION_ERROR_REQUEST + "00" entry. Every list has at least four entries, so
        // this index is always in range.
        autoQueAutoIncBytes[1] = 1;
        return autoQueAutoIncBytes;
    }

    /**
     * Builds a fresh array on each call and stores it in autoQueCommands before returning it. The
     * "%02X" format turns a byte into two uppercase hex digits, so (byte) 1 becomes "01", and "00"
     * through "03" are appended to GET_WATER_BUDGET.
     */
    public String[] getAutoQueueCommands() {
        switch (this) {
            case ST8X_WF2:
            case ESP_RZXe2:
                // Seven entries. These are the only lists that query zone seasonal adjust factors,
                // with the "FF" argument.
                autoQueCommands = new String[] {
                        SIPCommandKeys.CURRENT_DATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode() + "00",
                        SIPCommandKeys.RAIN_DELAY_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode(),
                        SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.COMBINED_CONTROLLER_STATE_REQUEST.getCode(),
                        SIPCommandKeys.GET_ZONES_SEASONAL_ADJUST_FACTOR.getCode() + "FF"};
                break;
            case ESP_TM2v2:
            case ESP_TM2v3:
            case TM2R:
            case TRU:
                // Twelve entries. In each list that includes GET_WATER_BUDGET, the arguments run
                // from 00 up to one less than getMaximumAvailablePrograms: three here for a limit
                // of 3, and four for ESP_ME3 and ESP_2WIRE with a limit of 4.
                autoQueCommands = new String[] {
                        SIPCommandKeys.CURRENT_DATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode() + "00",
                        SIPCommandKeys.RAIN_DELAY_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode(),
                        SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 2),
                        SIPCommandKeys.COMBINED_CONTROLLER_STATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST.getCode() + "00",
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST.getCode()};
                break;
            case RC2:
            case ARC8:
                // Sixteen entries. The last two are literal hex strings sent as they stand, and
                // the first of them also appears in the ESP_ME3 and ESP_2WIRE lists.
                autoQueCommands = new String[] { SIPCommandKeys.CURRENT_DATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode() + "00",
                        SIPCommandKeys.RAIN_DELAY_REQUEST.getCode(), SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode(),
                        SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_TIME_REQUEST.getCode(), SIPCommandKeys.IRRIGATION_STATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 2),
                        SIPCommandKeys.AVAILABLE_STATIONS_REQUEST.getCode() + String.format("%02X", (byte) 0),
                        "0C200001000805000000000C0000000000050000000600070B010D0000",
                        "0C200001000805000000001300000000000500000002000A30"};
                break;
            case ESP_ME3:
                // Eighteen entries. It adds flow-learning and flow-monitor status requests and a
                // fourth water budget query to the RC2 list, and drops the second literal string.
                autoQueCommands = new String[] { SIPCommandKeys.CURRENT_DATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode() + "00",
                        SIPCommandKeys.RAIN_DELAY_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode(),
                        SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_TIME_REQUEST.getCode(),
                        SIPCommandKeys.IRRIGATION_STATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.LEARN_FLOW_SEQUENCE_STATUS_REQUEST.getCode(),
                        SIPCommandKeys.FLOW_MONITOR_STATUS_REQUEST.getCode(),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 2),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 3),
                        SIPCommandKeys.AVAILABLE_STATIONS_REQUEST.getCode() + String.format("%02X", (byte) 0),
                        "0C200001000805000000000C0000000000050000000600070B010D0000", };
                break;
            case ESP_2WIRE:
                // Twenty-one entries. The last is fetched from the UniversalRequestManager
                // singleton on each call, so that manager must be usable whenever this list is
                // built, including indirectly through getAutoQueueAutoIncBytes.
                autoQueCommands = new String[] { SIPCommandKeys.CURRENT_DATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode() + "00",
                        SIPCommandKeys.RAIN_DELAY_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode(),
                        SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_TIME_REQUEST.getCode(),
                        SIPCommandKeys.IRRIGATION_STATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.LEARN_FLOW_SEQUENCE_STATUS_REQUEST.getCode(),
                        SIPCommandKeys.FLOW_MONITOR_STATUS_REQUEST.getCode(),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 2),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 3),
                        SIPCommandKeys.AVAILABLE_STATIONS_REQUEST.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.AVAILABLE_STATIONS_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        "0C200001000805000000000C0000000000050000000600070B010D0000",
                        "0C200001000101000000000D0000000000050000000900220B03010000000000",
                        UniversalRequestManager.getInstance().getAlarmsBitmapCommand() };
                break;
            case LX_IVM:
            case LX_IVM_PRO:
                // Six entries. These and the LXME2 list start with the firmware request rather
                // than the date and station-error requests used by the other lists.
                autoQueCommands = new String[] {
                        SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST.getCode(),
                        SIPCommandKeys.IRRIGATION_STATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.LEARN_FLOW_SEQUENCE_STATUS_REQUEST.getCode(),
                        SIPCommandKeys.FLOW_MONITOR_STATUS_REQUEST.getCode() };
                break;
            case LXME2:
                autoQueCommands = new String[] {
                        SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST.getCode(),
                        SIPCommandKeys.IRRIGATION_STATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 1) };
                break;
            default:
                // Four-entry fallback for ESP_RZXe, ST8X_WF, ESP_ME, ESP_TM2, MOCK_ESP_ME2 and the
                // TBOS and CBOS constants.
                autoQueCommands = new String[] { SIPCommandKeys.CURRENT_DATE_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode() + "00",
                        SIPCommandKeys.RAIN_DELAY_REQUEST.getCode(),
                        SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode()};
                break;
        }
        return autoQueCommands;
    }

    /**
     * Matches the command code with any argument, e.g. the queue entry "3D00".
     */
    public boolean isCommandAutoInc(String command) {
        // Reads no field of the constant, so the result is the same for every model. A null
        // command throws NullPointerException because startsWith is called on it.
        return command.startsWith(SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode());
    }

    /**
     * Rebuilds and stores manualQueCommands for the constants named in the switch. Any other
     * constant returns the field unchanged.
     */
    public String[] getManualQueueCommands() {
        switch (this) {
            case ESP_ME:
                // Twenty-one schedule requests: arguments 0010–0013, 0060–0063, 0080–008A, and
                // 0096 and 0097.
                manualQueCommands = new String[] {
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0010",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0011",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0012",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0013",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0060",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0061",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0062",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0063",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0080",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0081",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0082",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0083",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0084",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0085",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0086",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0087",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0088",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0089",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "008A",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0096",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0097", };
                break;
            case ST8X_WF2:
            case ESP_RZXe2:
                // Nine schedule requests with arguments 0000 through 0008.
                manualQueCommands = new String[] {
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0000",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0001",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0002",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0003",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0004",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0005",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0006",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0007",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0008", };
                break;
            case ESP_TM2:
            case ESP_TM2v2:
            case ESP_TM2v3:
            case TM2R:
            case TRU:
                // Twenty entries. Positions 0–2 are water budgets 00–02, position 3 is the literal
                // "31FF0064", positions 4–16 are schedule requests, and positions 17–19 are the
                // literals "3100", "3101" and "3102". The three getManualQueueResp arrays set
                // values only at positions 17–19, so these positions must stay where they are.
                manualQueCommands = new String[] { SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 0),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 1),
                        SIPCommandKeys.GET_WATER_BUDGET.getCode() + String.format("%02X", (byte) 2),
                        "31" + "FF" + "0064",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0000",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0010",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0011",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0012",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0060",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0061",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0062",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0080",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0081",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0082",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0083",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0084",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0085",
                        "3100",
                        "3101",
                        "3102", };
                break;
        }
        return manualQueCommands;
    }

    /**
     * Writes the same manualQueCommands field as getManualQueueCommands, so calling either method
     * replaces what the other stored. The ESP_ME and ST8/RZX lists match the non-legacy ones.
     */
    public String[] getLegacyManualQueueCommands() {
        switch (this) {
            case ESP_ME:
                manualQueCommands = new String[] { SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0010",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0011",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0012",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0013",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0060",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0061",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0062",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0063",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0080",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0081",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0082",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0083",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0084",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0085",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0086",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0087",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0088",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0089",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "008A",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0096",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0097", };
                break;
            case ST8X_WF2:
            case ESP_RZXe2:
                manualQueCommands = new String[] {
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0000",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0001",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0002",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0003",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0004",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0005",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0006",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0007",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0008", };
                break;
            case ESP_TM2:
            case ESP_TM2v2:
            case ESP_TM2v3:
            case TM2R:
            case TRU:
                // Twelve schedule requests starting at 0010. This omits the water budgets,
                // "31FF0064", 0000 and the three 31xx literals found in the non-legacy TM2 list.
                manualQueCommands = new String[] { SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0010",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0011",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0012",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0060",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0061",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0062",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0080",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0081",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0082",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0083",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0084",
                        SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "0085", };
                break;
        }
        return manualQueCommands;
    }

    public int[] getManualQueueAutoIncBytes() {
        // Returns a single zero entry for every constant.
        return new int[1];
    }

    /**
     * For the TM2 family, returns an array parallel to the manual queue list. Entries 17–19 are 2
     * and all other entries are 0, so only "3100", "3101" and "3102" get a non-zero value. Other
     * constants get one zero entry.
     */
    public int[] getManualQueueRespByteIdx() {
        int[] manualQueRespByteIdx;
        switch (this) {
            case ESP_TM2:
            case ESP_TM2v2:
            case ESP_TM2v3:
            case TM2R:
            case TRU:
                // Calls getManualQueueCommands, which also overwrites manualQueCommands. The array
                // length comes from that list (20 for TM2), so indexes 17–19 stay valid only while
                // the list has at least 20 entries. A shorter list would make these writes throw
                // ArrayIndexOutOfBoundsException.
                manualQueRespByteIdx = new int[this.getManualQueueCommands().length];
                manualQueRespByteIdx[17] = 2;
                manualQueRespByteIdx[18] = 2;
                manualQueRespByteIdx[19] = 2;
                break;
            default:
                manualQueRespByteIdx = new int[1];
                break;
        }
        return manualQueRespByteIdx;
    }

    public int[] getManualQueueRespCmdIdx() {
        int[] manualQueRespCmdIdx;
        switch (this) {
            case ESP_TM2:
            case ESP_TM2v2:
            case ESP_TM2v3:
            case TM2R:
            case TRU:
                // Same length and positions as getManualQueueRespByteIdx. "3100", "3101" and
                // "3102" get 0, 1 and 2, and the other positions also hold 0.
                manualQueRespCmdIdx = new int[this.getManualQueueCommands().length];
                manualQueRespCmdIdx[17] = 0;
                manualQueRespCmdIdx[18] = 1;
                manualQueRespCmdIdx[19] = 2;
                break;
            default:
                manualQueRespCmdIdx = new int[1];
                break;
        }
        return manualQueRespCmdIdx;
    }

    public int[] getManualQueueRespNumBytes() {
        int[] manualQueRespNumBytes;
        switch (this) {
            case ESP_TM2:
            case ESP_TM2v2:
            case ESP_TM2v3:
            case TM2R:
            case TRU:
                // Same length and positions as the other two arrays, with 2 at each of entries
                // 17–19.
                manualQueRespNumBytes = new int[this.getManualQueueCommands().length];
                manualQueRespNumBytes[17] = 2;
                manualQueRespNumBytes[18] = 2;
                manualQueRespNumBytes[19] = 2;
                break;
            default:
                manualQueRespNumBytes = new int[1];
                break;
        }
        return manualQueRespNumBytes;
    }

    /**
     * Returns the shared static map itself, not a copy, so any change a caller makes is seen
     * through every constant.
     */
    public LinkedHashMap<String, String> getNotifications() {
        return notifications;
    }
}
