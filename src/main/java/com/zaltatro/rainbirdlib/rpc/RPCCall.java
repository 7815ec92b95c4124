/*
 * Enumerates the RPC operations, each holding the method-name string that getValue returns.
 */
package com.zaltatro.rainbirdlib.rpc;

public enum RPCCall {
    //Program
    TUNNEL_SIP("tunnelSip"),
    GET_AUTO_QUEUE_LIST("getAutoQueueList"),
    SET_AUTO_QUEUE_LIST("setAutoQueueList"),
    GET_MANUAL_QUEUE_LIST("getManualQueueList"),
    SET_MANUAL_QUEUE_LIST("setManualQueueList"),
    SET_MANUAL_QUEUE_LIST_WITH_RESPONSE_BYTES("setManualQueueListWithCmdResponseBytes"),
    SET_AUTO_QUEUE_CONSECUTIVE("setAutoQueueConsecutive"),
    SET_MANUAL_QUEUE_CONSECUTIVE("setManualQueueConsecutive"),
    CLEAR_AUTO_QUEUE_LIST("clearAutoQueueList"),
    GET_AUTO_QUEUE_INTERVAL("getAutoQueueInterval"),
    SET_AUTO_QUEUE_INTERVAL("setAutoQueueInterval"),

    //Notifications
    ADD_NOTIFICATION("addNotification"),
    REMOVE_NOTIFICATION("removeNotification"),
    CLEAR_NOTIFICATION("clearNotifications"),

    //Network Settings
    SET_PASSWORD("setPassword"),
    GET_WIFI_PARAMS("getWifiParams"),
    SET_WIFI_PARAMS("setWifiParams"),
    GET_SERVER_MODE("getServerMode"),
    SET_SERVER_MODE("setServerMode"),
    GET_ZIP_CODE("getZipCode"),
    SET_ZIP_CODE("setZipCode"),
    GET_WEATHER_ADJUSTMENT("getWeatherAdjustmentMask"),
    SET_WEATHER_ADJUSTMENT("setWeatherAdjustmentMask"),

    //Controller Info status
    MODEL_AND_VERSION_SETUP("tunnelSip"),
    REQUEST_RELAY("requestRelay"),
    CLOSE_RELAY("closeRelay"),

    //Stick Ip
    REQUEST_STICK_IP("getStickIpAddress"),
    REQUEST_WEATHER("requestWeather"),

    /* alarm com */
    GET_NETWORK_STATUS("getNetworkStatus"),
    GET_SCAN_RESULTS("getScanResults"),
    SET_ALARM_COM_STATUS("setAlarmDotComStatus"),
    GET_CONNECTED_HOME_STATUS("getConnectedHomeStatus"),

    /**
     * Holds the same string as GET_CONNECTED_HOME_STATUS.
     */
    GET_CONNECTED_HOME_STATUSV2("getConnectedHomeStatus"),

    GET_EXPORT_TOKEN("getExportToken"),
    IS_EXPORT_TOKEN_VALID("isExportTokenValid"),

    GET_CURRENT_SERVER_TIME("getCurrentServerTime"),

    GET_SOIL_TYPE("getSoilType"),
    SET_SOIL_TYPE("setSoilType"),

    /**
     * The constant name and the string differ: REPORT_SCHEDULE maps to "setSchedule".
     */
    REPORT_SCHEDULE("setSchedule"),
    GET_PROGRAM_INFO("getProgramInfo"),
    SET_PROGRAM_INFO("setProgramInfo"),
    /**
     * The string is "getSettings", without the "stick" wording of the constant name.
     */
    GET_STICK_SETTINGS("getSettings"),

    UPDATE_CUSTOM_NAMES("updateCustomNames"),

    REQUEST_WEATHER_AND_STATUS("requestWeatherAndStatus"),
    SET_FORECASTED_RAIN_VALUES("setForecastedRainValues"),
    SET_CONNECTED_HOME_STATUS("setConnectedHomeStatus"),

    SET_AUTO_QUEUE_MULTI_LIST("setQueueListMulti"),

    // Firmware Update
    REQUEST_FW_UPDATE("requestFwUpdate"),
    GET_FIRMWARE_UPDATE_STATUS("getFwUpdateStatus"),

    // AP switching
    GET_AP_MODE("getApMode"),
    SET_AP_MODE("setApMode"),

    GET_FLOW_STATISTICS("getFlowStatistics"),

    GET_LOG_STATISTICS("getLogStatistics"),

    // combined
    REQUEST_SCHEDULE_AND_SETTINGS("requestScheduleAndSettings"),

    // Flume
    SET_FLUME_LOCATION("setFlumeLocation"),

    // Terminal Numbers
    DISCOVER_2WIRE_DEVICES("discover2WireDevices"),
    GET_2WIRE_DISCOVERY_PROGRESS("get2WireDiscoveryProgress"),
    AUTO_ASSIGN_2WIRE_ADDRESSES("autoAssign2WireAddresses"),
    GET_2WIRE_ADDRESSES("get2WireAddresses"),
    SAVE_2WIRE_ADDRESSES("save2WireAddresses"),
    REFRESH_2WIRE_ADDRESS_ASSIGNMENTS("refresh2WireAddressAssignments"),
    CLEAR_2WIRE_ADDRESS("clear2WireAddress"),
    ;

    /**
     * The string set by the constructor; final and never changed.
     */
    private final String value;

    RPCCall(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }


}
