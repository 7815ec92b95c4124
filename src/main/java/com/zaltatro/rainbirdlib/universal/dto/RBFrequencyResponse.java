/*
 * Decodes a program's frequency data into arrays with one slot for each program the controller
 * type allows. processResponse reads one data id's block: the program range, a station range when
 * the id's rank is above 1, and a size byte. It then reads either a program-by-station grid of
 * custom days or one value per program for counts, days or types, and returns the bytes it
 * consumed counted from startIndex.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.universal.CDTDataId;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;

public class RBFrequencyResponse extends RBResponse {
    private static final String TAG = RBFrequencyResponse.class.toString();

    public int startProgram;
    public int endProgram;
    public int startStation;
    public int endStation;
    public int[] cycleTypes;
    public int[] cycleCounts;
    public int[] cycleDays;

    public int[][] customDays;

    public RBFrequencyResponse(ControllerType controllerType)
    {
        int maxPrograms = controllerType.getMaximumAvailablePrograms();
        customDays = new int[maxPrograms][7];
        cycleCounts = new int[maxPrograms];
        cycleDays = new int[maxPrograms];
        cycleTypes = new int[maxPrograms];
    }

    public int processResponse(CDTDataId dataId, int startIndex, byte[] data)
    {
        startProgram = UniversalUtils.getLittleEndianValue(data, startIndex);
        endProgram = UniversalUtils.getLittleEndianValue(data, startIndex + 2);
        // offset relative to startIndex
        int idx = 4;

        // With rank 1 no station range is read, so startStation and endStation keep any earlier
        // values.
        if (dataId.rank > 1) {
            startStation = UniversalUtils.getLittleEndianValue(data, startIndex + idx);
            endStation = UniversalUtils.getLittleEndianValue(data, startIndex + idx + 2);
            idx += 4;
        }

        int size = data[startIndex + idx];
        idx++;

        int processed = 0;

        if (dataId == CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_CUSTOM_DAYS) {
            int stationCount = endStation - startStation + 1;
            for (int i = startProgram; i <= endProgram && i < customDays.length; i++) {
                for (int j = startStation; j <= endStation && j < customDays[i].length; j++) {
                    // Entries are laid out program by program; with programs starting at 0,
                    // stations 0 to 6 and size 1, program 1 station 2 sits at offset (1 * 7 + 2) *
                    // 1 = 9.
                    int offset = ((i - startProgram) * stationCount + (j - startStation)) * size;
                    // Only the first byte of each entry is read, as a signed value; the loop
                    // bounds skip slots beyond the arrays, while processed still counts the whole
                    // block.
                    customDays[i][j] = data[startIndex + idx + offset];
                }
            }

            if (endProgram >= startProgram && stationCount > 0)
                processed = (endProgram - startProgram + 1) * stationCount * size;

            idx += processed;
        } else {
            int cycleSizes = size;
            int[] cycleResults = null;

            if (dataId == CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_COUNT)
                cycleResults = cycleCounts;
            else if (dataId == CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_DAYS)
                cycleResults = cycleDays;
            else if (dataId == CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_TYPE)
                cycleResults = cycleTypes;

            int processedSize = process1DBlockData(data, cycleResults, startIndex + idx, startProgram,  endProgram + 1 - startProgram, cycleSizes);
            idx += processedSize;
        }

        return idx;
    }
}
