/*
 * Describes one data id to read and its inclusive index ranges, and flattens them into an int
 * payload of id bytes, rank, and start/end index pairs.
 */
package com.zaltatro.rainbirdlib.universal;

public class CDTDataGetRequestBlock implements CDTDataRequestBlock
{
    public CDTDataId dataId;
    /**
     * Copied from the data id's rank by the constructor; it decides how many index pairs the
     * payload holds.
     */
    public int rankOrPage;
    public int index1Start;
    public int index1End;
    public int index2Start;
    public int index2End;
    public int index3Start;
    public int index3End;

    /**
     * Writes the two id bytes and the rank, then 4 entries per rank level: the start and end of
     * that level's index, each as lower then upper byte.
     */
    @Override
    public int[] buildBytePayload ()
    {
        // For example, rank 2 gives 3 + 8 = 11 entries. Ranks above 3 leave trailing entries at
        // their default of 0.
        int payloadLength = 3 + (4 * rankOrPage);
        int[] payload = new int[payloadLength];

        payload[0] = this.dataId.lowerByte;
        payload[1] = this.dataId.upperByte;
        payload[2] = this.rankOrPage;

        int offset = 3;

        if (rankOrPage > 0) {
            payload[offset++] = UniversalUtils.lowerByte(index1Start);
            payload[offset++] = UniversalUtils.upperByte(index1Start);
            payload[offset++] = UniversalUtils.lowerByte(index1End);
            payload[offset++] = UniversalUtils.upperByte(index1End);
        }
        if (rankOrPage > 1) {
            payload[offset++] = UniversalUtils.lowerByte(index2Start);
            payload[offset++] = UniversalUtils.upperByte(index2Start);
            payload[offset++] = UniversalUtils.lowerByte(index2End);
            payload[offset++] = UniversalUtils.upperByte(index2End);
        }
        if (rankOrPage > 2) {
            payload[offset++] = UniversalUtils.lowerByte(index3Start);
            payload[offset++] = UniversalUtils.upperByte(index3Start);
            payload[offset++] = UniversalUtils.lowerByte(index3End);
            payload[offset++] = UniversalUtils.upperByte(index3End);
        }
        return payload;
    }

    /**
     * The rank is taken from the id, so callers only need to set the index fields that the rank
     * uses.
     */
    public CDTDataGetRequestBlock(CDTDataId dataId)
    {
        this.dataId = dataId;
        this.rankOrPage = dataId.rank;
    }
}
