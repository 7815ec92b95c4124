/*
 * Static helpers for byte-level encoding: picking and reordering the bytes of an int, converting
 * hex text to and from bytes, converting float bits to and from ints and byte arrays, and reading
 * little-endian integers. The methods keep no state; only the hex digit table is shared.
 */
package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UniversalUtils {

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Returns byte number byte_position, counting from the least significant; 0x1234 at position 1
     * gives 0x12.
     */
    public static int BigEndianToLittleEndian(int value, int byte_position)
    {
        return (value >> (byte_position * 8)) & 0xff;
    }

    /**
     * Reverses the order of the lowest rank bytes and drops any bytes above them: 0x0A0B0C with
     * rank 3 gives 0x0C0B0A.
     */
    public static int BigEndianToLittleEndianInt(int value, int rank)
    {
        int result = 0;
        int iRank = rank - 1;
        for (int i = iRank; i >= 0; i--)
        {
            int v = (value >> (i * 8) & 0xff);
            result = result | (v << ((iRank - i) * 8));
        }
        return result;
    }

    /**
     * Only the low eight bits of each element count, so 0x200 encodes as "00"; digits come out
     * upper case.
     */
    public static String bytesToHex(int[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j];
            hexChars[j * 2] = hexArray[(v & 0xFF) >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToByteArray(String str)
    {
        if (str == null) {
            return null;
        } else {
            // An odd-length string gets a leading zero, so "ABC" becomes {0x0A, 0xBC}; a non-hex
            // pair makes parseInt throw NumberFormatException.
            if (str.length() % 2 != 0)
                str = "0" + str;

            byte[] result = new byte[str.length() / 2];
            for (int i = 0; i < result.length; i++) {
                int index = i * 2;
                int j = Integer.parseInt(str.substring(index, index + 2), 16);
                result[i] = (byte) j;
            }
            return result;
        }
    }

    public static int[] floatToBytes(float val)
    {
        int[] result = new int[4];
        int valInt = Float.floatToRawIntBits(val);
        for (int i = 0; i < 4; i++)
        {
            int v = ((valInt >> (i*8)) & 0xff);
            // Fills the array most significant byte first, and the byte cast makes bytes of 0x80
            // and up negative: 1.0f becomes {0x3F, -128, 0, 0}.
            result[3-i] = (byte) v;
        }
        return result;
    }

    public static int floatToInt(float val)
    {
        return Float.floatToRawIntBits(val);
    }

    public static float bytesToFloat(byte[] buffer, int offset)
    {
        byte[] subState = new byte[4];
        int j = 0;
        // Needs offset + 4 bytes in buffer, or the copy throws ArrayIndexOutOfBoundsException.
        for (int i = offset; i < offset + 4; i++)
        {
            subState[j] = buffer[i];
            j++;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(subState);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getFloat();
    }

    public static float intToFloat(int rawFloatInt)
    {
        byte[] bytes = new byte[4];
        // Writing the bytes low first and reading them little-endian rebuilds the same bit
        // pattern, so this undoes floatToInt.
        for (int i = 0; i < 4; i++)
        {
            int v = ((rawFloatInt >> (i*8)) & 0xff);
            bytes[i] = (byte) v;
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getFloat();
    }

    public static int lowerByte(int value)
    {
        return value & 0xFF;
    }

    public static int upperByte(int value)
    {
        return (value >> 8) & 0xFF;
    }

    public static int getLittleEndianValue(byte[] data, int offset)
    {
        return getLittleEndianValue(data, offset, 2);
    }

    /**
     * Treats data[offset] as the lowest byte, so {0x34, 0x12} gives 0x1234; a length below 2 reads
     * only that one byte.
     */
    public static int getLittleEndianValue(byte[] data, int offset, int length)
    {
        int value = data[offset] & 0xFF;
        for (int i = 0; i < length - 1; i++)
        {
            int v = (data[offset + i + 1] & 0xFF);
            value = value | (v << ((i+1) * 8));
        }
        return value;
    }
}
