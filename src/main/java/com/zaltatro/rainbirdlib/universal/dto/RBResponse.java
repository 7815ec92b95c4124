/*
 * Base for response parsers that read little-endian integers out of a controller reply byte array.
 * Subclasses set the shared cursor idx to the start offset before calling get0DBlockValue, which
 * advances it itself. The 1D and 2D helpers take an explicit offset instead and return the number
 * of bytes they consumed, which callers add to their cursor.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.universal.UniversalUtils;

public abstract class RBResponse {
    protected int idx;

    protected int get0DBlockValue(byte[] data){
        // Layout is one length byte followed by a value of that many bytes.
        int blockLength = data[idx++];
        int rtnVal = UniversalUtils.getLittleEndianValue(data, idx, blockLength);
        idx += blockLength;
        return rtnVal;
    }

    protected int process1DBlockData(byte[] data, int[] valArray, int firstIndex, int subFirstIndex, int subNumItems, int blockLength){
        int subTotalIdx = subNumItems * blockLength;
        int i = firstIndex;
        while (i < firstIndex + subTotalIdx) {
            // Target slots outside the array are not written, but their bytes are still stepped
            // over, so the returned count is always subNumItems * blockLength (3 items of 2 bytes
            // gives 6).
            if(subFirstIndex >= 0 && subFirstIndex < valArray.length) valArray[subFirstIndex] = UniversalUtils.getLittleEndianValue(data, i, blockLength);
            i += blockLength;
            subFirstIndex++;
        }
        return i - firstIndex;
    }

    protected int process2DBlockData(byte[] data, int[][] valArray, int firstIndex, int subFirstIndexD1, int subFirstIndexD2, int subNumItemsD1, int subNumItemsD2, int blockLength){
        int i = firstIndex;
        for(int k = subFirstIndexD1; k < subFirstIndexD1 + subNumItemsD1; k++)
            for(int j = subFirstIndexD2; j < subFirstIndexD2 + subNumItemsD2; j++) {
                // Out-of-range cells are skipped while i still advances, keeping the data offset
                // aligned with the grid.
                if (k >= 0 && k < valArray.length && j >= 0 && j < valArray[k].length)
                    valArray[k][j] = UniversalUtils.getLittleEndianValue(data, i, blockLength);
                i += blockLength;
            }

        return i - firstIndex;
    }

}
