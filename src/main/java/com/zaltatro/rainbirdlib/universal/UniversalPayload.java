package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class UniversalPayload<T> {

    /**
     * Fixed 128-byte scratch buffer; a request that writes past it makes ByteBuffer throw.
     */
    protected final int CDT_BUFFER_SIZE = 128;
    protected final byte[] blockData = new byte[CDT_BUFFER_SIZE];
    protected final byte nameDataConstant = -3;
    protected final byte stringDataConstant = -2;
    protected final byte bitfieldDataConstant = -1;
    protected byte cdtPrefix = CDTDataId.getCDTPrefix();

    public abstract byte[] request(List<T> input);
    public abstract Object response(byte[] blockData);

    protected boolean isNameValueTruncated(byte widthField) {
        // True when the high bit of the width byte is set: shifting left by 24 moves bit 7 into the
        // int sign bit.
        return (widthField << 24) < 0;
    }
    protected int getNameValueWidth(byte widthField) {
        // The width sits shifted left by one under the high flag bit, which is masked off before
        // >>>, so 0x94 gives 10.
        return ((widthField & 0x7F) >>> 1);
    }

    /**
     * Has no body, so calling it writes nothing to the buffer.
     */
    protected void setNameValue(ByteBuffer bleBuffer, String name, int maxLength, boolean truncation) {
        //Universal C.1.9 Name Data Type
        //Todo add name length max
    }

    protected void setNumericValue(ByteBuffer bleBuffer, int data, int fieldWidth)
    {
        // Only widths 1, 2 and 4 are written; any other width writes nothing and leaves the buffer
        // position where it was.
        if (fieldWidth == 1)
        {
            bleBuffer.put ((byte)data);
        }
        else if (fieldWidth == 2)
        {
            bleBuffer.putShort((short) data);
        }
        else if (fieldWidth == 4)
        {
            bleBuffer.putInt(data);
        }
    }

    protected String getNumericValue(ByteBuffer bleBuffer, int fieldWidth)
    {
        if (fieldWidth == 1)
        {
            // Values are signed, e.g. byte 0xFF reads as "-1".
            return String.format("%s",bleBuffer.get());
        }
        else if (fieldWidth == 2)
        {
            return String.format("%s",bleBuffer.getShort());
        }
        else if (fieldWidth == 4)
        {
            return String.format("%s",bleBuffer.getInt());
        }

        // An unsupported width returns "0" without reading, so later fields are read from the
        // wrong offset.
        return String.format("%s",0);
    }
}
