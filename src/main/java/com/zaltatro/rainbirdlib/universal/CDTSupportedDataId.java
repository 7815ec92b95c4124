/*
 * Builds a query asking which data ids the device supports, and decodes the answer. request writes
 * a count byte, then a data id and cdtPrefix for each block. response reads a count, then one data
 * id and one support flag per entry, and maps each flag to an ack or nak status.
 */
package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class CDTSupportedDataId extends UniversalPayload<CDTDataGetRequestBlock> {

    @Override
    public CDTResponse.CDTDataIDStatusBlock[] response (byte[] data) {

        int dataLen = data.length;

        ByteBuffer dataIDSupportBuffer = ByteBuffer.wrap (data, 0, dataLen);
        dataIDSupportBuffer.order (ByteOrder.LITTLE_ENDIAN);

        int numberOfDataIDs = dataIDSupportBuffer.get();

        CDTResponse.CDTDataIDStatusBlock[] dataIDStatuses = new CDTResponse.CDTDataIDStatusBlock[numberOfDataIDs];

        for (int i=0; i < numberOfDataIDs; i++) {

            dataIDStatuses[i] = new CDTResponse().new CDTDataIDStatusBlock();

            dataIDStatuses[i].dataId = CDTDataId.fromValue (dataIDSupportBuffer.get());
            // Any positive flag byte maps to ACK_OK; zero, or a byte above 127 (which reads as
            // negative), maps to NAK_INVALID_ID.
            dataIDStatuses[i].status = (dataIDSupportBuffer.get() > 0)
                                       ? CDTAckNak.ACK_OK : CDTAckNak.NAK_INVALID_ID;
        }

        return dataIDStatuses;
    }

    @Override
    public byte[] request (List<CDTDataGetRequestBlock> cdtDataGetRequestBlockList) {

        int idx = 0;

        blockData[idx++] = (byte) cdtDataGetRequestBlockList.size();

        for (CDTDataGetRequestBlock cdtDataGetRequestBlock : cdtDataGetRequestBlockList) {
            blockData[idx++] = cdtDataGetRequestBlock.dataId.lowerByte;
            blockData[idx++] = cdtPrefix;
        }

        // For example, two blocks give 5 bytes: the count 2, then id, prefix, id, prefix.
        return Arrays.copyOfRange (blockData, 0, idx);
    }
}
