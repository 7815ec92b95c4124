package com.zaltatro.rainbirdlib.universal;

import com.zaltatro.rainbirdlib.universal.dto.RBResponse;

import java.util.ArrayList;

public class UniversalPayloadResponse {
    public ArrayList<RBResponse> responseObjects = new ArrayList<RBResponse>();
    public int blocks;                          // Count of blocks in payload
    public UniversalPayloadType payloadType;    // Type of payload
    public CDTAckNak summaryAckNack;            // Summary of all blocks (if multiple blocks)
    public CDTAckNak[] blockAckNack;            // Array of ack/nak for each block
    public CDTDataId[] blockDataIDs;            // Array of Data id's for each block
    public boolean hasError = false;

    /**
     * The per-block arrays start with null entries, and their size is fixed at blockCount; blocks
     * itself is not set here.
     */
    public UniversalPayloadResponse(int blockCount, UniversalPayloadType payloadType) {
        this.payloadType = payloadType;
        blockAckNack = new CDTAckNak[blockCount];
        blockDataIDs = new CDTDataId[blockCount];
    }
}
