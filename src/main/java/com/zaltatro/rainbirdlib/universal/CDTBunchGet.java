/*
 * Builds bunch-get requests and decodes their replies into flat lists of data response blocks, one
 * block per returned value. The request carries only the block count. The reply is read as a
 * little-endian stream: a count byte, then per block a data id, a skipped byte, a rank, up to
 * three low/high index pairs and a width byte. Values follow when the width byte is positive or
 * the name constant; otherwise an ack/nak byte follows instead.
 */
package com.zaltatro.rainbirdlib.universal;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CDTBunchGet extends UniversalPayload<CDTDataGetRequestBlock>
{
    @Override
    public byte[] request(List<CDTDataGetRequestBlock> requestBlocks)
    {
        //  Only the number of requested blocks is sent
        blockData[0] = (byte)requestBlocks.size();
        return Arrays.copyOfRange(blockData, 0, 1);
    }

    /**
     * Reading is strictly sequential, so every get must consume exactly the bytes the controller
     * sent; one misread width shifts all later blocks.
     */
    @Override
    public CDTResponse.CDTDataResponseBlock[] response(byte[] dataBlock)
    {
        CDTResponse.CDTDataResponseBlock responseBlock;
        List<CDTResponse.CDTDataResponseBlock> responseBlocks = new ArrayList<CDTResponse.CDTDataResponseBlock>();

        CDTDataId controllerDataId;
        short idx0Low, idx0High;
        int idx0range;
        short idx1Low, idx1High;
        int idx1range;
        short idx2Low, idx2High;
        int idx2range;
        byte bytesPerUnit;

        byte blocksReturned;
        byte rank;

        ByteBuffer buffer = ByteBuffer.wrap(dataBlock, 0, dataBlock.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Read as a signed byte, so the loop runs only for counts from 0 to 127.
        blocksReturned = buffer.get();

        for (int i = 0; i < blocksReturned; i++) {
            // The byte after the data id is skipped by moving the position, with the Buffer cast
            // keeping the call on the Buffer method.
            controllerDataId = CDTDataId.fromValue(buffer.get());
            ((Buffer) buffer).position(buffer.position() + 1);
            rank = buffer.get();

            // Each index range is inclusive, so low 1 and high 4 give 4 values.
            if (rank > 0) {
                idx0Low = buffer.getShort();
                idx0High = buffer.getShort();
                idx0range = idx0High - idx0Low + 1;
            }
            else {
                // Unused dimensions get range 0 and bounds -1, which keeps the inner loops from
                // running and marks those indexes as absent.
                idx0range = 0;
                idx0Low = -1;
                idx0High = -1;
            }
            if (rank > 1) {
                idx1Low = buffer.getShort();
                idx1High = buffer.getShort();
                idx1range = idx1High - idx1Low + 1;
            }
            else {
                idx1range = 0;
                idx1Low = -1;
                idx1High = -1;
            }
            if (rank > 2) {
                idx2Low = buffer.getShort();
                idx2High = buffer.getShort();
                idx2range = idx2High - idx2Low + 1;
            }
            else {
                idx2range = 0;
                idx2Low = -1;
                idx2High = -1;
            }
            // Signed byte: a positive value is the numeric width in bytes, while zero or negative
            // values are markers.
            bytesPerUnit = buffer.get();

            // Only the loop for the block's own rank reads values, so for rank 2 there are
            // idx0range times idx1range reads in row-major order. A rank of 0 with a positive
            // width reads a single scalar value.
            if (bytesPerUnit > 0 || bytesPerUnit == nameDataConstant) {
                if (rank == 0) {
                    responseBlock = buildResponseBlock(buffer, controllerDataId, rank, -1, -1, -1, bytesPerUnit);
                    responseBlocks.add(responseBlock);
                }
                for (int j = 0; j < idx0range; j++) {
                    if (rank == 1) {
                        responseBlock = buildResponseBlock(buffer, controllerDataId, rank, idx0Low+j, -1, -1, bytesPerUnit);
                        responseBlocks.add(responseBlock);
                    }

                    for (int k = 0; k < idx1range; k++) {
                        if (rank == 2) {
                            responseBlock = buildResponseBlock(buffer, controllerDataId, rank, idx0Low+j, idx1Low+k, -1, bytesPerUnit);
                            responseBlocks.add(responseBlock);
                        }

                        for (int l = 0; l < idx2range; l++) {
                            if (rank == 3) {
                                responseBlock = buildResponseBlock(buffer, controllerDataId, rank, idx0Low+j, idx1Low+k, idx2Low+l, bytesPerUnit);
                                responseBlocks.add(responseBlock);
                            }
                        }
                    }
                }
            }
            else {
                // Failure block: no values follow, so one ack/nak byte is read and the requested
                // bounds are kept as text.
                responseBlock = new CDTResponse().new CDTDataResponseBlock();
                responseBlock.dataId = controllerDataId;
                responseBlock.rank = rank;
                responseBlock.ackNak = CDTAckNak.fromValue(buffer.get());
                responseBlock.idx0 = -1;
                responseBlock.idx1 = -1;
                responseBlock.idx2 = -1;
                // For example, rank 1 with bounds 1 to 4 gives "1:4 -1:-1 -1:-1".
                responseBlock.value = String.format("%s:%s %s:%s %s:%s", idx0Low, idx0High, idx1Low, idx1High, idx2Low, idx2High);
                responseBlocks.add(responseBlock);
            }
        }
        // Sized array for toArray, so the list contents are copied into it in order.
        CDTResponse.CDTDataResponseBlock[] rvalue = new CDTResponse.CDTDataResponseBlock[responseBlocks.size()];
        rvalue = responseBlocks.toArray(rvalue);
        return rvalue;
    }

    /**
     * Reads one value at the buffer position and fills a block marked ACK_OK with the given
     * indexes. A width of -1 or -2 consumes nothing and leaves value unset.
     */
    private CDTResponse.CDTDataResponseBlock buildResponseBlock(ByteBuffer buffer, CDTDataId controllerDataId, int rank, int index0, int index1, int index2, int bytesPerUnit) {

        CDTResponse.CDTDataResponseBlock responseBlock = new CDTResponse().new CDTDataResponseBlock();
        responseBlock.ackNak = CDTAckNak.ACK_OK;
        responseBlock.dataId = controllerDataId;
        responseBlock.rank = rank;
        responseBlock.idx0 = index0;
        responseBlock.idx1 = index1;
        responseBlock.idx2 = index2;

        // Name values start with a flag byte that holds both the truncation bit and the byte
        // length of the UTF-8 text that follows.
        if (-3 == bytesPerUnit) {
            responseBlock.isName = true;
            byte bitflag = buffer.get();
            responseBlock.isTruncated = isNameValueTruncated(bitflag);
            int valuelen = getNameValueWidth(bitflag);
            // Decodes straight from the backing array at the current position, then advances past
            // the name by hand, because this String constructor does not move the buffer.
            responseBlock.value = new String(buffer.array(), buffer.arrayOffset() + buffer.position(), valuelen, StandardCharsets.UTF_8);
            ((Buffer) buffer).position(buffer.position() + valuelen);
        }
        else if ((-1 != bytesPerUnit) && (-2 != bytesPerUnit)) {
            // Numeric values are read by the shared helper using the given width.
            responseBlock.value = getNumericValue(buffer, bytesPerUnit);
        }
        return responseBlock;
    }


    private String getNameDataValue (byte[] dataBlock, int offset, int dataSize)
    {
        return ByteBuffer.wrap(dataBlock, offset, dataSize).toString();
    }
}
