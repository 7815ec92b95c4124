package com.zaltatro.rainbirdlib.Solem.ble;

/**
 * Keys and notification codes shared by the firmware update steps.
 */
public class CtesBLEWFV4 {

    public static final String TAG = "nRFUART";
    // bundle keywords
    public final static String NOTIFICATION_STEP_PARAM = "fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_PARAM"; // step dependant purpose
    public final static String NOTIFICATION_STEP_PARAM_2 = "fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_PARAM_2";
    public final static String NOTIFICATION_STEP_PARAM_3 = "fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_PARAM_3";
    public final static String NOTIFICATION_STEP_RESULT = "fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_RESULT"; // error status of step
    public final static String NOTIFICATION_STEP_SN = "fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_SN";

    /**
     * Codes are not contiguous; 4, 6 and 7 are not defined here.
     */
    public static final int DFUNOTIFICATION_CHECK_STATE =1; // param = state
    public static final int DFUNOTIFICATION_BOOTLOADER_MODE =2; // NO param
    public static final int DFUNOTIFICATION_DFU_ADVERTISE =3; // true if found
    public static final int DFUNOTIFICATION_DFU_START =5; // param2 = codeProduit
    public static final int DFUNOTIFICATION_DFU_END =8; // NO param
    public static final int DFUNOTIFICATION_DFU_PROGRESS = 9; // param = % of progress
    public static final int DFUNOTIFICATION_ADVERTISE = 10; //  async notification IN DFU !!!! Only for simple bl...
    public static final int DFUNOTIFICATION_INSTALL_END = 11;

    /**
     * In milliseconds.
     */
    public static final int DFU_SCAN_DURATION = 30000; // 30sec.

}
