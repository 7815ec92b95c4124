/*
 * Builds the payload that writes one or more data values to the device, and parses the device's
 * reply into one status block. request fills the inherited blockData array: index 0 holds the
 * entry count, and each entry is written after it through a little-endian buffer. Each entry holds
 * the data id, cdtPrefix, the rank and its indices, then either a name or a number. response reads
 * the reply's leading byte. If that byte is zero it marks the block acknowledged; otherwise it
 * reads a list of per-id status pairs.
 */
package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class CDTSet extends UniversalPayload<CDTDataSetRequestBlock> {

    @Override
    public byte[] request (List<CDTDataSetRequestBlock> cdtDataSetRequestBlockList) {

        // The slice starts at blockData[1], so buffer position 0 is array index 1 and index 0
        // stays free for the count; the +1 in the final copy converts the buffer position back to
        // an array length.
        ByteBuffer buffer = ByteBuffer.wrap (blockData, 1, blockData.length - 1).slice ();
        buffer.order (ByteOrder.LITTLE_ENDIAN);

        blockData[0] = (byte) cdtDataSetRequestBlockList.size();
        for (CDTDataSetRequestBlock block : cdtDataSetRequestBlockList) {
            buffer.put (block.dataId.lowerByte);
            buffer.put (cdtPrefix);
            buffer.put ((byte)block.rank);

            // The rank decides how many 16-bit start indices follow, from none up to three; for
            // example, rank 2 writes index1Start and then index2Start, 4 bytes in all.
            if (block.rank > 0)
                buffer.putShort ((short)block.index1Start);
            if (block.rank > 1)
                buffer.putShort ((short)block.index2Start);
            if (block.rank > 2)
                buffer.putShort ((short)block.index3Start);

            // Only the first value in each block's list is sent.
            CDTDataValue cdtDataValue0 = block.values.get(0);

            if (block.isName) {
                // A -3 byte takes the place where a numeric entry puts its width.
                buffer.put ((byte) -3);
                // width shifted left by one, high bit flags a truncated name
                byte value = (byte)(block.valueWidth << 1);
                // Masking clears bit 7 of the shifted width, so that bit is free for the
                // truncation flag; for example, width 10 gives 20, or 0x94 when the name is
                // truncated.
                value &= 0x7f;
                if (cdtDataValue0.isTruncated)
                    value |= 0x80;
                buffer.put (value);

                // The byte count is the UTF-8 length, which can exceed the character count for
                // non-ASCII text.
                byte[] valueBytes = cdtDataValue0.value.getBytes (StandardCharsets.UTF_8);
                buffer.put (valueBytes);
            } else {
                buffer.put ((byte) block.valueWidth);

                // A value that is not an integer string makes parseInt throw NumberFormatException
                // before anything more is written.
                int value = Integer.parseInt(cdtDataValue0.value);

                setNumericValue (buffer, value, block.valueWidth);
            }
        }

        // For example, if the entries end at buffer position 9, the returned array is 10 bytes
        // long, count byte included.
        return Arrays.copyOfRange (blockData, 0, buffer.position()+1);
    }

    @Override
    public CDTResponse.CDTStatusResponseBlock response (byte[] data) {

        int dataLen = data.length;

        ByteBuffer buffer = ByteBuffer.wrap (data, 0, dataLen);
        buffer.order (ByteOrder.LITTLE_ENDIAN);

        CDTResponse cdtResponse = new CDTResponse ();
        CDTResponse.CDTStatusResponseBlock cdtStatusResponseBlock = cdtResponse.new CDTStatusResponseBlock();

        // The first byte is read as a signed byte, so only values from 1 to 127 take the
        // status-list branch.
        int nonRC = buffer.get();

        if (nonRC > 0) {

            cdtStatusResponseBlock.ackOK = false;

            // Each status entry is two bytes: the status first, then the data id.
            int numStatuses = buffer.get();
            cdtStatusResponseBlock.statuses = new CDTResponse.CDTDataIDStatusBlock[numStatuses];

            for (int i=0; i < numStatuses; i++) {

                CDTResponse.CDTDataIDStatusBlock cdtDataIDStatusBlock = new CDTResponse ().new CDTDataIDStatusBlock();

                cdtDataIDStatusBlock.status = CDTAckNak.fromValue(buffer.get());

                cdtDataIDStatusBlock.dataId = CDTDataId.fromValue(buffer.get());

                cdtStatusResponseBlock.statuses[i] = cdtDataIDStatusBlock;
            }
        } else {
            cdtStatusResponseBlock.ackOK = true;
        }

        return cdtStatusResponseBlock;
    }
}
