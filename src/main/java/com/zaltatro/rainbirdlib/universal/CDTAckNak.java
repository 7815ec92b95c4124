/*
 * Status codes a controller returns for universal data requests, each pairing a one-byte wire
 * value with a readable name.
 */
package com.zaltatro.rainbirdlib.universal;

public enum CDTAckNak
{
    ACK_OK((byte)0x00, "OK"),
    NAK_INVALID_DATA((byte) 0x01, "Invalid Data"),
    NAK_INVALID_RANK((byte)0x02, "Invalid Rank"),
    NAK_INVALID_ID((byte)0x03, "Invalid ID"),
    NAK_INVALID_INDEX((byte)0x04, "Invalid Index"),
    NAK_INVALID_DATATYPE((byte)0x05, "Invalid Datatype");

    private final byte value;
    private final String name;

    /**
     * Cached once, because values() creates a new array on every call.
     */
    private static final CDTAckNak[] enumValues = CDTAckNak.values();

    CDTAckNak(byte value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Linear search by wire byte. Unknown codes return null, which callers store directly as a
     * block's status.
     */
    public static CDTAckNak fromValue(byte value) {
        for (int i = 0; i < enumValues.length; i++) {
            if (enumValues[i].getValue() == value) {
                return enumValues[i];
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public byte getValue() { return value; };


}
