/*
 * Decodes two kinds of range replies into per-program tables: run times per program and station,
 * and start times per program. Each process method reads its own header from the given offset,
 * then a block-length byte, then one value per slot, and returns the bytes consumed. The arrays
 * are allocated from the controller type's limits, with run times fixed at 50 stations per program
 * and start times pre-filled with RBProgram.START_OFF so unreported slots read as off.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;

public class RBRuntimeStartTimeResponse extends RBResponse {

    private final static String TAG = RBRuntimeStartTimeResponse.class.toString();

    public int startProgram;
    public int endProgram;
    public int runTimeProgramNumLoaded = 0;
    public int startStation;
    public int endStation;
    public int minCount;
    public int maxCount;

    public boolean isRunTimesLoaded;
    public boolean isStartTimesLoaded;

    public int[][] runTimes;
    public int[][][] startTimes;

    public RBRuntimeStartTimeResponse(ControllerType controllerType){
        super();
        int maximumPrograms = controllerType.getMaximumAvailablePrograms();
        int maximumStartTimes = controllerType.getMaximumStartTimes();
        runTimes = new int[maximumPrograms][50];
        // The middle dimension has length 1, so processStartTimesResponse only stores values for
        // station index 0.
        startTimes = new int[maximumPrograms][1][maximumStartTimes];
        for(int i = 0; i < maximumPrograms; i++){
            for(int j = 0; j < maximumStartTimes; j++){
                startTimes[i][0][j] = RBProgram.START_OFF;
            }
        }
    }

    /**
     * Header is four 2-byte fields (start/end program, start/end station) and then the length
     * byte, so the values begin 9 bytes after phyDeviceHandle.
     */
    public int processRunTimesResponse(int phyDeviceHandle, byte[] rtData) {
        int idx = phyDeviceHandle;
        startProgram = UniversalUtils.getLittleEndianValue(rtData, idx);
        endProgram = UniversalUtils.getLittleEndianValue(rtData, idx+=2);
        startStation = UniversalUtils.getLittleEndianValue(rtData, idx+=2);
        endStation = UniversalUtils.getLittleEndianValue(rtData, idx+=2);
        idx += 2;
        int blockLength = rtData[idx++];
        // Stores endProgram itself, not the number of programs in the range.
        runTimeProgramNumLoaded = endProgram;

        // The bound reduces to endProgram + 1, so both program and station ranges are inclusive;
        // programs 0..1 with stations 0..2 and blockLength 2 consume 12 value bytes, returning 21.
        for(int i = startProgram; i < startProgram + endProgram + 1 - startProgram; i++)
            for(int j = startStation; j < startStation + endStation + 1 - startStation; j++) {
                // Cells beyond the allocated table are not written but their bytes are still
                // skipped.
                if (i >= 0 && i < runTimes.length && j >= 0 && j < runTimes[i].length)
                    runTimes[i][j] = UniversalUtils.getLittleEndianValue(rtData, idx, blockLength);
                idx += blockLength;
            }

        return idx - phyDeviceHandle;
    }

    public int processStartTimesResponse(int phyDeviceHandle, byte[] rtData) {
        int idx = phyDeviceHandle;
        startProgram = UniversalUtils.getLittleEndianValue(rtData, idx);
        endProgram = UniversalUtils.getLittleEndianValue(rtData, idx+=2);
        startStation = UniversalUtils.getLittleEndianValue(rtData, idx+=2);
        endStation = UniversalUtils.getLittleEndianValue(rtData, idx+=2);
        // The header here has six 2-byte fields, so the length byte sits at offset 12 and values
        // start at 13.
        minCount = UniversalUtils.getLittleEndianValue(rtData, idx+=2);
        maxCount = UniversalUtils.getLittleEndianValue(rtData, idx+=2);

        idx += 2;
        int blockLength = rtData[idx++];

        for(int i = startProgram; i < startProgram + endProgram + 1 - startProgram; i++)
            for(int j = startStation; j < startStation + endStation + 1 - startStation; j++)
                for(int k = 0; k <= maxCount; k++) {
                    // With only one station slot, every station above index 0 is read past without
                    // being stored.
                    if (i >= 0 && i < startTimes.length && j >= 0 && j < startTimes[i].length
                            && k < startTimes[i][j].length)
                        startTimes[i][j][k] = UniversalUtils.getLittleEndianValue(rtData, idx,
                                blockLength);
                    idx += blockLength;
                }

        return idx - phyDeviceHandle;
    }
}
