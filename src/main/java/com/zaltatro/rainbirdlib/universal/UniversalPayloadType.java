/*
 * Maps each payload type of the universal protocol to a 16-bit code built from a low byte and a
 * high byte, and back again. getValue adds the low byte to the high byte shifted left by eight,
 * and fromValue scans a cached copy of the constants for the first one whose getValue equals the
 * given number, returning null when none matches. Constants given only a low byte take 0x0B as
 * their high byte.
 */
package com.zaltatro.rainbirdlib.universal;

public enum UniversalPayloadType {
    /**
     * One-byte constants take the high byte 0x0B, so CDT_DATA_GET_REQUEST has the code 0x0B03 and
     * UPT_RCP_NACK has 0x0B10, which differs from RBNP_ACK_NAK at 0x0010.
     */
    CDT_DATA_SET_REQUEST((byte) 0x01),
    CDT_DATA_SET_RESPONSE((byte) 0x02),
    CDT_DATA_GET_REQUEST((byte) 0x03),
    CDT_DATA_GET_RESPONSE((byte) 0x04),

    CDT_DATA_BUNCH_SET_REQUEST((byte) 0x05),
    CDT_DATA_BUNCH_SET_RESPONSE((byte) 0x06),
    CDT_DATA_BUNCH_GET_REQUEST((byte) 0x07),
    CDT_DATA_BUNCH_GET_RESPONSE((byte) 0x08),
    CDT_DATA_BUNCH_GET_SAME_REQUEST((byte) 0x1b),
    CDT_DATA_BUNCH_GET_SAME_RESPONSE((byte) 0x1c),

    CDT_DATA_INFO_GET_REQUEST((byte) 0x09),
    CDT_DATA_INFO_GET_RESPONSE((byte) 0x0a),

    CDT_SUPPORTED_DATA_ID_REQUEST((byte) 0x0b),
    CDT_SUPPORTED_DATA_ID_RESPONSE((byte) 0x0c),
    CDT_SUPPORTED_DATA_ID_LIST_REQUEST((byte) 0x0d),
    CDT_SUPPORTED_DATA_ID_LIST_RESPONSE((byte) 0x0e),

    GET_MODULE_INFO_RESPONSE((byte) 0x23),
    GET_MODULE_LIST_RESPONSE((byte) 0x25),
    GET_MODULE_PROGRESS_UPDATE_RESPONSE((byte) 0x27),

    DISCOVERY_START_STOP_RESPONSE((byte) 0x3e, (byte) 0x09),
    AUTO_ASSIGN_ADDRESSES((byte) 0x41, (byte) 0x09),
    GET_DISCOVERY_PROGRESS_RESPONSE((byte) 0x4d, (byte) 0x09),
    GET_DISCOVERY_RESULTS_RESPONSE((byte) 0x4F, (byte) 0x09),

    GET_2WIRE_SURVEY_RESPONSE((byte) 0x30, (byte) 0x09),
    TWO_WIRE_DIAGNOSTICS_RESPONSE((byte) 0x24, (byte) 0x50),
    CLEAR_ALL_ADDRESSES_RESPONSE((byte) 0x49, (byte) 0x09),
    CLEAR_SINGLE_ADDRESS_RESPONSE((byte) 0x4b, (byte) 0x09),
    REFRESH_ADDRESS_ASSIGNMENTS_RESPONSE((byte) 0x51, (byte) 0x09),
    SAVE_2WIRE_ADDRESSES((byte) 0x51, (byte) 0x10),

    MASTER_VALVE_ADDRESS((byte) 0x54, (byte) 0x00),
    SIMULSTATIONS_GLOBAL((byte) 0x1C, (byte) 0x00),
    SIMULSTATIONS_PROGRAM((byte) 0x21, (byte) 0x00),

    FRONT_PANEL_SESSION_START((byte) 0x01, (byte) 0x14),
    LOCK_CONTROLLER_FRONT_PANEL_RESPONSE((byte) 0x02, (byte) 0x14),
    FRONT_PANEL_SESSION_END((byte) 0x03, (byte) 0x14),
    FRONT_PANEL_SESSION_END_RESPONSE((byte) 0x04, (byte) 0x14),
    FRONT_PANEL_SESSION_BEACON((byte) 0x07, (byte) 0x14),
    FRONT_PANEL_SESSION_BEACON_RESPONSE((byte) 0x08, (byte) 0x14),

    GET_ALARMS_BITMAP((byte) 0x13, (byte) 0x03),
    GET_ALARMS_BITMAP_RESPONSE((byte) 0x14, (byte) 0x30),

    UPT_RCP_ACK((byte) 0x0F),
    UPT_RCP_NACK((byte) 0x10),
    RBNP_ACK_NAK((byte) 0x10, (byte) 0x00),
    UPT_RCP_START_REQUEST((byte) 0x11),
    UPT_RCP_READY_REQUEST((byte) 0x12),
    UPT_RCP_BLOB_TRANSMIT((byte) 0x13),
    UPT_RCP_CRC_CHECK_START_REQUEST((byte) 0x14),
    UPT_RCP_CRC_CHECK_QUERY((byte) 0x15),
    UPT_RCP_CRC_CHECK_QUERY_RESPONSE((byte) 0x16),
    UPT_RCP_COMMIT((byte) 0x17)
    ;

    /**
     * Cached once because values() builds a new array on each call, and fromValue walks this array
     * on every lookup.
     */
    private static final UniversalPayloadType[] enumValues = UniversalPayloadType.values();

    public byte lowerByte;
    public byte upperByte;

    UniversalPayloadType(byte lowerByte)
    {
        this.lowerByte = lowerByte;
        this.upperByte = 0x0B;
    }

    UniversalPayloadType(byte lowerByte, byte upperByte)
    {
        this.lowerByte = lowerByte;
        this.upperByte = upperByte;
    }

    public static UniversalPayloadType fromValue(int value)
    {
        for (UniversalPayloadType payloadType: enumValues)
        {
            if (payloadType.getValue() == value)
                return payloadType;
        }

        return null;
    }

    /**
     * Both fields are signed bytes, so the sum equals the unsigned two-byte code only while each
     * byte is at most 0x7F, which holds for every constant listed; FRONT_PANEL_SESSION_START gives
     * 0x01 + (0x14 << 8) = 0x1401.
     */
    public int getValue()
    {
        return lowerByte + (upperByte << 8);
    }
}
