/*
 * Decodes a program range reply into one integer per program, stored at the program's index and
 * sized from the controller type's program count.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;

public class RBSimulstationsProgramResponse extends RBResponse{

    private final static String TAG = RBSimulstationsProgramResponse.class.toString();

    public int[] programUsesMasterValve;

    public RBSimulstationsProgramResponse(ControllerType controllerType){
        super();
        programUsesMasterValve = new int[controllerType.getMaximumAvailablePrograms()];
    }

    public int processSimulstationsProgram(int phyDeviceHandle, byte[] rtData){
        idx = phyDeviceHandle;

        int startProgram = UniversalUtils.getLittleEndianValue(rtData, idx);
        int endProgram = UniversalUtils.getLittleEndianValue(rtData, idx += 2);
        // Skips the second header field so the block-length byte follows the two 2-byte program
        // numbers.
        idx += 2;
        int blockLength = rtData[idx++];
        // Inclusive count, so equal start and end still read one value; indices past the array are
        // consumed but not stored.
        int subTotalIdx = endProgram + 1 - startProgram;

        idx += process1DBlockData(rtData, programUsesMasterValve, idx, startProgram, subTotalIdx, blockLength);

        return idx - phyDeviceHandle;
    }
}
