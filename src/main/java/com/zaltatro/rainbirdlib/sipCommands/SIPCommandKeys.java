/*
 * Names every controller message with a readable name and the hex code sent or expected on the
 * wire. codeToCommand maps a received code back to its constant. Most reply codes are the request
 * code with the high bit set, for example 3F | 0x80 gives BF. GET_MODULE_LIST_RESPONSE and
 * GET_MODULE_INFO_RESPONSE use four characters instead of two.
 */
package com.zaltatro.rainbirdlib.sipCommands;

import java.util.HashMap;

public enum SIPCommandKeys
{
    /**
     * "00" and "01" are also the literal cases the decoders in RPCTunnelSIP switch on for NAK and
     * acknowledge replies.
     */
    NOT_ACKNOWLEDGE_RESPONSE("NotAcknowledgeResponse", "00"),
    ACKNOWLEDGE_RESPONSE("AcknowledgeResponse", "01"),
    /**
     * This request and MODEL_AND_VERSION_RESPONSE supply SIPCommand's default codes.
     */
    MODEL_AND_VERSION_REQUEST("ModelAndVersionRequest", "02"),
    AVAILABLE_STATIONS_REQUEST("AvailableStationsRequest", "03"),
    COMMAND_SUPPORT_REQUEST("CommandSupportRequest", "04"),
    SERIAL_NUMBER_REQUEST("SerialNumberRequest", "05"),
    BIT_RATE_REQUEST("AlternateBitRateSupportRequest", "09"),
    CONTROLLER_FIRMWARE_VERSION_REQUEST("ControllerFirmwareVersionRequest", "0B"),
    UNIVERSAL_MESSAGE_TRANSPORT_REQUEST("UniversalMessageRequest", "0C"),
    CURRENT_TIME_REQUEST("CurrentTimeRequest", "10"),
    SET_CURRENT_TIME_REQUEST("SetTimeRequest", "11"),
    SET_TIME_ZONE_REQUEST_GET("currentTimeZone", "FC"),
    SET_TIME_ZONE_REQUEST("SetTimeZoneRequest", "2B"),
    CURRENT_DATE_REQUEST("CurrentDateRequest", "12"),
    SET_CURRENT_DATE_REQUEST("SetDateRequest", "13"),
    RETRIEVE_SCHEDULE_REQUEST("RetrieveScheuleRequest", "20"),
    SET_SCHEDULE("SetSchedule", "21"),
    GET_WATER_BUDGET("WaterBudgetRequest", "30"),
    SET_WATER_BUDGET("WaterBudgetSet", "31"),
    GET_ZONES_SEASONAL_ADJUST_FACTOR("ZonesSeasonalAdjustFactorRequest", "32"),
    SET_ZONES_SEASONAL_ADJUST_FACTOR("ZonesSeasonalAdjustFactorSet", "33"),
    RAIN_DELAY_REQUEST("RainDelayGetRequest", "36"),
    RAIN_DELAY_SET_REQUEST("RainDelaySetRequest", "37"),
    MANUALLY_RUN_PROGRAM_REQUEST("ManuallyRunProgramRequest", "38"),
    MANUALLY_RUN_STATION_REQUEST("ManuallyRunStationRequest", "39"),
    TEST_STATIONS_REQUEST("TestStationsRequest", "3A"),
    CURRENT_QUEUE_REQUEST("CurrentQueueRequest", "3B"),
    CURRENT_STATION_ERROR_REQUEST("CurrentStationErrorRequest", "3D", true),
    CURRENT_RAIN_SENSOR_STATE("CurrentRainSensorStateRequest", "3E"),
    CURRENT_STATIONS_ACTIVE_REQUEST("CurrentStationsActiveRequest", "3F"),
    STOP_IRRIGATION_REQUEST("StopIrrigationRequest", "40"),
    ADVANCE_STATION("AdvanceStationRequest", "42"),
    IRRIGATION_STATE_REQUEST("CurrentIrrigationStateRequest", "48"),
    CURRENT_CONTROLLER_STATE_SET_REQUEST("CurrentControllerStateSet", "49"),
    CONTROLLER_EVENT_TIMESTAMP_REQUEST("ControllerEventTimestampRequest", "4A"),
    STACK_MANUALLY_RUN_STATION_REQUEST("StackManuallyRunStationRequest", "4B"),
    COMBINED_CONTROLLER_STATE_REQUEST("CombinedControllerStateRequest", "4C"),
    IRRIGATION_STATISTICS_REQUEST("IrrigationStatisticsRequest", "4D"),
    START_LEARN_FLOW_SEQUENCE_REQUEST("StartLearnFlowSequenceRequest", "60"),
    CANCEL_LEARN_FLOW_SEQUENCE_REQUEST("CancelLearnFlowSequenceRequest", "61"),
    LEARN_FLOW_SEQUENCE_STATUS_REQUEST("LearnFlowSequenceStatusRequest", "62"),
    FLOW_MONITOR_STATUS_REQUEST("FlowMonitorStatusRequest", "63"),
    FLOW_MONITOR_STATUS_SET_REQUEST("FlowMonitorStatusSetRequest", "64"),
    FLOW_MONITOR_RATE_REQUEST("FlowMonitorRateRequest", "65"),
    LOG_ENTRIES_REQUEST("LogEntriesRequest", "70"),
    MODEL_AND_VERSION_RESPONSE("ModelAndVersionResponse", "82"),
    AVAILABLE_STATIONS_RESPONSE("AvailableStationsResponse", "83"),
    CONTROLLER_FIRMWARE_VERSION_RESPONSE("ControllerFirmwareVersionResponse", "8B"),
    UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE("UniversalMessageTransportResponse", "8C"),
    CURRENT_TIME_RESPONSE("CurrentTimeResponse", "90"),
    CURRENT_DATE_RESPONSE("CurrentDateResponse", "92"),
    RETRIEVE_SCHEDULE_RESPONSE("RetrieveScheduleResponse", "A0"),
    GET_ZONES_SEASONAL_ADJUST_FACTOR_RESPONSE("ZonesSeasonalAdjustFactorResponse", "B2"),
    CURRENT_QUEUE_RESPONSE("CurrentQueueResponse", "BB"),
    CURRENT_RAIN_SENSOR_STATE_RESPONSE("CurrentRainSensorStateResponse", "BE"),
    CURRENT_STATIONS_ACTIVE_RESPONSE("CurrentStationsActiveResponse", "BF"),
    IRRIGATION_STATE_RESPONSE("IrrigationStateResponse", "C8"),
    CONTROLLER_EVENT_TIMESTAMP_RESPONSE("ControllerEventTimestampResponse", "CA"),
    COMBINED_CONTROLLER_STATE_RESPONSE("CombinedControllerStateResponse", "CC"),
    IRRIGATION_STATISTICS_RESPONSE("IrrigationStatisticsResponse", "CD"),
    START_LEARN_FLOW_SEQUENCE_RESPONSE("StartLearnFlowSequenceResponse", "E0"),
    /**
     * Request code 61 | 0x80, like every other reply code.
     */
    CANCEL_LEARN_FLOW_SEQUENCE_RESPONSE("CancelLearnFlowSequenceResponse", "E1"),
    LEARN_FLOW_SEQUENCE_STATUS_RESPONSE("LearnFlowSequenceStatusResponse", "E2"),
    FLOW_MONITOR_STATUS_RESPONSE("FlowMonitorStatusResponse", "E3"),
    /**
     * Request code 64 | 0x80, so codeToCommand keeps "64" for FLOW_MONITOR_STATUS_SET_REQUEST.
     */
    FLOW_MONITOR_STATUS_SET_RESPONSE("FlowMonitorStatusSetResponse", "E4"),
    FLOW_MONITOR_RATE_RESPONSE("FlowMonitorRateResponse", "E5"),
    GET_MODULE_LIST_RESPONSE("GetModuleListResponse", "250B"),
    GET_MODULE_INFO_RESPONSE("GetModuleInfoResponse", "230B"),;

    /**
     * Filled once from every constant by the static block; since no two constants share a code,
     * each code maps to exactly one constant.
     */
    static public HashMap<String, SIPCommandKeys> codeToCommand = new HashMap<>();
    public final static byte ZERO_BYTE = 0;
    public final static byte ONE_BYTE = 1;
    public final static byte TW0_BYTE = 2;
    public final static byte THREE_BYTE = 3;
    public final static byte IRRIGATION_SCHEDULE_CHANGED_EVENT = 1;

    /**
     * True only for CURRENT_STATION_ERROR_REQUEST, which uses the three-argument constructor;
     * every other constant keeps false. The field is public and not final, so a change applies to
     * every user of that constant.
     */
    public boolean isAutoInc = false;

    /**
     * Enum constants are created before this block runs, and the map's initializer sits above it,
     * so both exist when the map is filled.
     */
    static
    {
        for (SIPCommandKeys commandKey : SIPCommandKeys.values())
        {
            codeToCommand.put(commandKey.getCode(), commandKey);
        }
    }

    private final String value;
    /**
     * Hex code kept as text and compared as strings by the decoders, so letter case matters: "0B"
     * and "0b" differ.
     */
    private final String code;

    SIPCommandKeys(String value, String code)
    {
        this.value = value;
        this.code = code;
    }

    SIPCommandKeys(String value, String code, boolean isAutoInc)
    {
        this.value = value;
        this.code = code;
        this.isAutoInc = isAutoInc;
    }

    public String getCode()
    {
        return code;
    }

    public String getValue()
    {
        return value;
    }
}
