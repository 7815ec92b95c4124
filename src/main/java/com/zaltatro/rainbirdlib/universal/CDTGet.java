/*
 * Decodes a CDT data-get reply into one CDTDataResponseBlock per data id by walking a
 * little-endian ByteBuffer, where every read advances one shared position. A block's rank decides
 * how many 16-bit indexes follow. Its width byte decides whether a name string, a numeric value or
 * a status byte comes next.
 */
package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class CDTGet extends UniversalPayload<CDTDataGetRequestBlock> {
    @Override
    public byte[] request(List<CDTDataGetRequestBlock> blocks) {
        return Arrays.copyOfRange(blockData, 0, 1);
    }

    public CDTResponse.CDTDataResponseBlock[] response(byte[] response)
    {
        final ByteBuffer inBuf = ByteBuffer.wrap(response, 0, response.length);
        inBuf.order(ByteOrder.LITTLE_ENDIAN);

        byte numDataIDs = inBuf.get();

        CDTResponse.CDTDataResponseBlock[] dataIDs = new CDTResponse.CDTDataResponseBlock[numDataIDs];

        for (int i = 0; i < dataIDs.length; i++)
        {
            // The block types are inner classes, so each needs an enclosing CDTResponse; a new one
            // is made per block.
            dataIDs[i] = new CDTResponse().new CDTDataResponseBlock();

            // Only the lower id byte is looked up. fromValue returns the first declared constant
            // with that lower byte, or CDI_NONE. The byte after it is skipped.
            dataIDs[i].dataId = CDTDataId.fromValue(inBuf.get());
            inBuf.position(inBuf.position() + 1);

            byte blockRank = inBuf.get();
            dataIDs[i].rank = blockRank;

            // Indexes are read only for the dimensions the rank declares; the rest keep 0.
            if (blockRank > 0)
                dataIDs[i].idx0 = inBuf.getShort();

            if (blockRank > 1)
                dataIDs[i].idx1 = inBuf.getShort();

            if (blockRank > 2)
                dataIDs[i].idx2 = inBuf.getShort();


            byte valueWidth = inBuf.get();
            // A width of 0 or below, which includes the byte values 0x80 to 0xFF, means no value
            // follows, except for the name marker 0xFD; otherwise a status byte follows instead.
            if (valueWidth > 0 || (byte) 0xFD == valueWidth) {
                dataIDs[i].ackNak = CDTAckNak.ACK_OK;

                if ((byte) 0xFD == valueWidth) //isName
                {
                    dataIDs[i].isName = true;

                    // One byte carries both the name's length and its truncation flag, split by
                    // the inherited helpers. The string is decoded from the raw array, so the
                    // buffer must then be moved past it by hand.
                    byte nameValueWidth = inBuf.get();
                    dataIDs[i].isTruncated = isNameValueTruncated(nameValueWidth);
                    int width = getNameValueWidth(nameValueWidth);
                    dataIDs[i].value = (new String(response, inBuf.position(), width));

                    inBuf.position(inBuf.position() + width);
                } else if (valueWidth != (byte) 0xFF && valueWidth != (byte) 0xFE) {
                    dataIDs[i].isName = false;
                    dataIDs[i].isTruncated = false;
                    // getNumericValue reads at the given width from the same buffer and gives the
                    // value as a string.
                    dataIDs[i].value = (getNumericValue(inBuf, valueWidth));
                }
            }
            else
                dataIDs[i].ackNak = CDTAckNak.fromValue(inBuf.get());
        }
        return dataIDs;

    }

}
