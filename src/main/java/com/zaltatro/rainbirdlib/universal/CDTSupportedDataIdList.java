/*
 * Requests one page of the device's supported data-id ranges and decodes that page. The request is
 * two bytes: zero, then the page number. The reply starts with a little-endian 16-bit page number,
 * a final-page flag and a range count. Each range that follows is a start id byte and an end id
 * byte.
 */
package com.zaltatro.rainbirdlib.universal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class CDTSupportedDataIdList extends UniversalPayload<CDTDataGetRequestBlock> {

    @Override
    public CDTResponse.CDTDataIDResponseListBlock response (byte[] data) {

        int dataLen = data.length;

        ByteBuffer dataIDSupportListBuffer = ByteBuffer.wrap (data, 0, dataLen);
        dataIDSupportListBuffer.order (ByteOrder.LITTLE_ENDIAN);

        CDTResponse cdtResponse = new CDTResponse ();
        CDTResponse.CDTDataIDResponseListBlock cdtDataIDResponseListBlock;

        cdtDataIDResponseListBlock = cdtResponse.new CDTDataIDResponseListBlock();

        // Little-endian order means the bytes 0x01 0x00 give page 1.
        cdtDataIDResponseListBlock.pageNumber = dataIDSupportListBuffer.getShort();
        cdtDataIDResponseListBlock.finalPage = dataIDSupportListBuffer.get() > 0;

        // The count is a signed byte, and each range it counts takes two more bytes of input.
        int numberOfDataIDs = dataIDSupportListBuffer.get();

        cdtDataIDResponseListBlock.ranges = new CDTResponse.CDTDataIDRange[numberOfDataIDs];

        for (int i=0; i < numberOfDataIDs; i++) {

            cdtDataIDResponseListBlock.ranges[i] = new CDTResponse ().new CDTDataIDRange();

            cdtDataIDResponseListBlock.ranges[i].start = CDTDataId.fromValue (dataIDSupportListBuffer.get());
            cdtDataIDResponseListBlock.ranges[i].end= CDTDataId.fromValue (dataIDSupportListBuffer.get());
        }

        return cdtDataIDResponseListBlock;
    }

    @Override
    public byte[] request (List<CDTDataGetRequestBlock> cdtDataGetRequestBlockList) {

        // Only the first block's rankOrPage is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return new byte[] {0, (byte) cdtDataGetRequestBlockList.get (0).rankOrPage};
    }
}
