/*
 * Holds the screen and key names that are passed as strings to analytics calls, grouped into
 * main-app screens and setup-flow screens, plus one key name.
 */
package com.zaltatro.common;

/**
 * Abstract with only static fields; the fields are public and not final, so any code can reassign
 * them.
 */
public abstract class AnalyticsScreens {
    /**
     * ZaltaTro.sendAnalyticsException also uses this as the event name for every exception report.
     */
    public static String mainScreen = "Main";

    public static String displayScreen = "Display";
    public static String editScheduleScreen = "Edit_Schedule";
    public static String appSettingsScreen = "App_Settings";
    public static String helpScreen = "Help";
    public static String controllerSettingsScreen = "Controller_Settings";
    public static String manualZoneIrrigationScreen = "Manual_Zone_Irrigation";
    public static String editDelayWateringScreen = "Edit_Delay_Watering";
    public static String editAutoSaScreen = "Edit_Auto_SA";
    public static String mainFirmwareScreen = "Main_Firmware";
    public static String editProgramScreen = "Edit_Program";
    public static String frequencyScreen = "Frequency";

    public static String setupCompleteScreen = "Setup_Complete";
    public static String setupWifiLedStatusScreen = "Setup_WiFi_LED_Status";
    public static String setupWifiErrorScreen = "Setup_WiFi_Error";
    public static String setupWifiFailedScreen = "Setup_WiFi_Failed";
    public static String setupWifiTryAgainScreen = "Setup_WiFi_Try_Again";
    public static String setupWifiReconnectScreen = "Setup_WiFi_Reconnect";
    public static String setupWifiScreen = "Setup_WiFi";
    public static String setupWifiBleScreen = "Setup_Wifi_BLE";
    public static String setupWifiScanScreen = "Setup_WiFi_Scan";
    public static String setupControllerScreen = "Setup_Controller";
    public static String setupEmailScreen = "Setup_Email";

    /**
     * Not a screen name but a key name, kept alongside the screen names.
     */
    public static String macAddressKey = "mac_address";
}
