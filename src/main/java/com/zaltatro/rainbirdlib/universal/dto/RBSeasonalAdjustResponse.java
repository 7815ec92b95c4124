/*
 * Parses three separate controller replies into one object: a rain-delay value, a sensor-bypass
 * value, and a seasonal-adjust table with one slot per program. Each method resets the inherited
 * cursor idx to the given offset and returns the number of bytes it consumed.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;

public class RBSeasonalAdjustResponse extends RBResponse {


    private final static String TAG = RBSeasonalAdjustResponse.class.toString();

    public int startProgram;
    public int endProgram;
    public int rainSensor;
    public int rainDelay;
    public int seasonalAdjust[];

    public RBSeasonalAdjustResponse(ControllerType controllerType){
        super();
        seasonalAdjust = new int[controllerType.getMaximumAvailablePrograms()];
    }

    public int processRainDelayResponse(int phyDeviceHandle, byte[] rtData){
        // Resetting idx is required because get0DBlockValue reads and advances the shared cursor.
        idx = phyDeviceHandle;
        rainDelay = get0DBlockValue(rtData);
        return idx - phyDeviceHandle;
    }

    /**
     * Header is start and end program as 2-byte little-endian values, then one block-length byte.
     */
    public int processSeasonalAdjustResponse(int phyDeviceHandle, byte[] rtData){
        idx = phyDeviceHandle;
        startProgram = UniversalUtils.getLittleEndianValue(rtData, idx);
        endProgram = UniversalUtils.getLittleEndianValue(rtData, idx += 2);
        idx += 2;
        int blockLength = rtData[idx++];
        // Inclusive program count; start 2 and end 4 give 3 values.
        int subTotalIdx = endProgram + 1 - startProgram;

        idx += process1DBlockData(rtData, seasonalAdjust, idx, startProgram, subTotalIdx, blockLength);

        return idx - phyDeviceHandle;
    }

    public int processSensorBypassResponse(int phyDeviceHandle, byte[] rtData){
        idx = phyDeviceHandle;
        rainSensor = get0DBlockValue(rtData);
        return idx - phyDeviceHandle;
    }

}
