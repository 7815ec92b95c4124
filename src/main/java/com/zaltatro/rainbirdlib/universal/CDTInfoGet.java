/*
 * Builds a CDT info request listing data ids and decodes the reply into CDTInfoResponseBlock
 * entries. Each entry gives an id's rank, maximum indexes, units and allowed value ranges. request
 * writes a count byte and two bytes per block into the inherited blockData buffer and returns just
 * the part written, so two blocks give 5 bytes. response walks a little-endian ByteBuffer in a
 * fixed order, each read advancing the shared position.
 */
package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class CDTInfoGet extends UniversalPayload<CDTDataGetRequestBlock> {

    @Override
    public byte[] request(List<CDTDataGetRequestBlock> blocks) {

        int location = 0;
        blockData[location++] = (byte) blocks.size();

        // each block is the data id's lower byte followed by the CDT prefix
        for (CDTDataGetRequestBlock block : blocks) {
            blockData[location++] = block.dataId.lowerByte;
            blockData[location++] = cdtPrefix;
        }
        return Arrays.copyOfRange(blockData,0,location);
    }

    public CDTResponse.CDTInfoResponseBlock[]  response(byte[] response)
    {
        final ByteBuffer inBuf = ByteBuffer.wrap(response, 0, response.length);
        inBuf.order(ByteOrder.LITTLE_ENDIAN);

        byte dataIDCount = inBuf.get();
        CDTResponse.CDTInfoResponseBlock[] dataIDs = new CDTResponse.CDTInfoResponseBlock[dataIDCount];

        for (int i = 0; i < dataIDs.length; i++) {
            dataIDs[i] = new CDTResponse().new CDTInfoResponseBlock();

            // As in the data reply, only the lower id byte is matched and the next byte is
            // skipped.
            dataIDs[i].dataId = CDTDataId.fromValue(inBuf.get());
            inBuf.position(inBuf.position() + 1);

            byte blockRank = inBuf.get();
            dataIDs[i].rank = blockRank;

            // Here each index is the largest allowed one for its dimension, read only for
            // dimensions the rank declares.
            if (blockRank > 0)
                dataIDs[i].maxIdx0 = inBuf.getShort();

            if (blockRank > 1)
                dataIDs[i].maxIdx1 = inBuf.getShort();

            if (blockRank > 2)
                dataIDs[i].maxIdx2 = inBuf.getShort();

            // A reserved byte and a units byte always come between the indexes and the width byte.
            dataIDs[i].reserved = inBuf.get();
            dataIDs[i].units = CDTUnits.fromValue(inBuf.get());

            byte valueWidth = inBuf.get();
            if (valueWidth > 0 || valueWidth == (byte) 0xFD) {
                dataIDs[i].ackNak = CDTAckNak.ACK_OK;

                // For a name only a count byte follows; no ranges are read and values stays null.
                if ((byte) 0xFD == valueWidth)
                {
                    dataIDs[i].valueCount = inBuf.get();
                } else if (valueWidth != (byte) 0xFF && valueWidth != (byte) 0xFE) {
                    byte values = inBuf.get();

                    dataIDs[i].valueCount = values;
                    dataIDs[i].values = new CDTResponse.CDTInfoValueRange[values];

                    // Each entry is a min then a max, both read at the block's width, so a count
                    // of 2 means four reads.
                    for(int j = 0; j < values; j++)
                    {
                        CDTResponse.CDTInfoValueRange valueRange = new CDTResponse().new CDTInfoValueRange();

                        valueRange.min = getNumericValue(inBuf, valueWidth);
                        valueRange.max = getNumericValue(inBuf, valueWidth);
                        dataIDs[i].values[j] = valueRange;
                    }
                }
            }
            else
            {
                // Unlike the data reply, a failed block still carries a count byte before its
                // status byte; both must be read to keep later blocks aligned.
                dataIDs[i].valueCount = inBuf.get();
                dataIDs[i].ackNak = CDTAckNak.fromValue(inBuf.get());
            }
        }
        return dataIDs;
    }

}
