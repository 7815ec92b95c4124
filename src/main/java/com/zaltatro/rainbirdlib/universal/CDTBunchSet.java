/*
 * Encodes bunch-set requests and decodes their status replies. Each request block is written as a
 * data id byte, a prefix byte, a rank byte and then either name entries or a numeric width and
 * values. The reply reports overall success or a list of per-id failure statuses.
 */
package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class CDTBunchSet extends UniversalPayload<CDTDataSetRequestBlock>
{
    public CDTBunchSet()
    {
        super();
    }

    @Override
    public byte[] request(List<CDTDataSetRequestBlock> requestBlocks)
    {
        // Wraps the shared blockData, so each call writes from its start and the payload size is
        // limited by that buffer.
        ByteBuffer wrapped = ByteBuffer.wrap(blockData);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);


        //  Fill out the Universal Command Request
        wrapped.put((byte)requestBlocks.size());

        // Every value in a block is written in the same format, chosen once per block by isName.
        for (CDTDataSetRequestBlock requestBlock : requestBlocks) {
            wrapped.put(requestBlock.dataId.lowerByte);
            wrapped.put(cdtPrefix);
            wrapped.put((byte)requestBlock.rank);
            if (requestBlock.isName) {
                // 0xfd is the name marker in place of a numeric width.
                wrapped.put((byte) 0xfd);
                for (CDTDataValue value : requestBlock.values) {
                    byte[] eByteArray = value.value.getBytes(StandardCharsets.UTF_8);
                    // Flag byte is the UTF-8 length shifted left by one, with bit 7 set when
                    // truncated; for example, 5 bytes gives 0x0A, or 0x8A when truncated.
                    byte bitflag = (byte) eByteArray.length;
                    bitflag <<= 1;
                    //  High bit marks a truncated name
                    if (value.isTruncated) {
                        bitflag |= (byte)0x80;
                    }
                    else {
                        bitflag &= (byte)0x7f;
                    }
                    wrapped.put(bitflag);
                    wrapped.put(eByteArray);
                }
            }
            else {
                wrapped.put((byte)requestBlock.valueWidth);
                for (CDTDataValue value : requestBlock.values) {
                    // Each value must be a decimal integer string, because Integer.parseInt throws
                    // NumberFormatException otherwise.
                    setNumericValue(wrapped, Integer.parseInt(value.value), requestBlock.valueWidth);
                }
            }
        }


        // The copy takes exactly the written data from blockData.
        byte[] payload = Arrays.copyOfRange(blockData, 0, wrapped.position());
        return payload;
    }

    /**
     * Reply layout: an error count byte, and when it is non-zero, an entry count followed by that
     * many status-byte and data-id-byte pairs.
     */
    @Override
    public CDTResponse.CDTStatusResponseBlock response(byte[] dataBlock) {
        CDTResponse.CDTStatusResponseBlock rvalue;
        CDTResponse.CDTDataIDStatusBlock set;

        byte noErrors;
        byte idArrayLength;

        ByteBuffer buffer = ByteBuffer.wrap(dataBlock, 0, dataBlock.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        rvalue = new CDTResponse().new CDTStatusResponseBlock();
        noErrors = buffer.get();
        // A zero count means every set succeeded and no more bytes are read, so statuses stays
        // unset.
        if (noErrors > 0) {
            rvalue.ackOK = false;
            idArrayLength = buffer.get();
            // The array size comes from the reply's entry count, not from the error count.
            rvalue.statuses = new CDTResponse.CDTDataIDStatusBlock[idArrayLength];
            for (int i = 0; i < idArrayLength; i++) {
                set = new CDTResponse().new CDTDataIDStatusBlock();
                set.status = CDTAckNak.fromValue(buffer.get());
                set.dataId = CDTDataId.fromValue(buffer.get());
                rvalue.statuses[i] = set;
            }
        }
        else {
            rvalue.ackOK = true;
        }
        return rvalue;
    }
}
