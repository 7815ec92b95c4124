/*
 * Defines the one-byte message codes used in the upgrade exchange. The request and response
 * classes write these codes and read them back through fromValue.
 */
package com.zaltatro.rainbirdlib.universal;

public enum RCPMessage {

    RCP_ACK ((byte)0),
    RCP_NACK ((byte)1),
    RCP_START_REQUEST ((byte)2),
    RCP_READY_REQUEST ((byte)3),
    RCP_BLOB_TRANSMIT ((byte)4),
    RCP_CRC_CHECK_START_REQUEST ((byte)5),
    RCP_CRC_CHECK_QUERY ((byte)6),
    RCP_CRC_CHECK_QUERY_RESPONSE ((byte)7),
    RCP_COMMIT ((byte)8);

    private final byte value;
    private static final RCPMessage[] enumValues = RCPMessage.values();

    public byte getValue() { return value; }

    RCPMessage(byte value) { this.value = value; }

    public static RCPMessage fromValue(byte value) {
        for (int i=0; i < enumValues.length; i++) {
            if (enumValues[i].getValue() == value)
               return enumValues[i];
        }
        // An unknown code decodes as RCP_ACK, the same result as a real 0.
        return RCP_ACK;
    }

    /**
     * The prefix 11 is a fixed byte and does not come from any of the message codes above.
     */
    public static byte getRCPPrefix() { return (byte)11; }
}
