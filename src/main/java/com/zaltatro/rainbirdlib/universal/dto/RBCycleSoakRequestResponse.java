/*
 * Holds cycle and soak minutes per station, in arrays sized to the controller type's station
 * maximum. The arrays are either left empty for decoding or filled from a controller's stations
 * for sending. Both process methods read the same block layout into their own array, through the
 * inherited idx field and process1DBlockData, and return the number of bytes they consumed.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;

import java.util.ArrayList;

public class RBCycleSoakRequestResponse  extends RBResponse {
    public int startProgram;
    public int endProgram;
    public int[] cycleMinutes;
    public int[] soakMinutes;

    public RBCycleSoakRequestResponse(ControllerType controllerType)
    {
        soakMinutes = new int[controllerType.maximumStations()];
        cycleMinutes = new int[controllerType.maximumStations()];
    }

    public RBCycleSoakRequestResponse(RBController controller)
    {
        ArrayList<RBStation> stations = controller.getStations();
        soakMinutes = new int[controller.getType().maximumStations()];
        cycleMinutes = new int[controller.getType().maximumStations()];
        for (int i = 0; i < stations.size(); i++)
        {
            RBStation station = stations.get(i);
            // Slots are indexed by station number minus one, so a station numbered 0, or above the
            // type's maximum, throws ArrayIndexOutOfBoundsException.
            cycleMinutes[station.getStationNumber()-1] = station.getFlow().cycleMinutes;
            soakMinutes[station.getStationNumber()-1] = station.getFlow().soakMinutes;
        }
    }

    public int processCycleResponse(int startIndex, byte data[])
    {
        idx = startIndex;

        startProgram = UniversalUtils.getLittleEndianValue(data, idx);
        idx += 2;

        endProgram = UniversalUtils.getLittleEndianValue(data, idx);
        idx += 2;

        int size = data[idx];
        idx++;

        // After the five header bytes (a two-byte start, a two-byte end and one size byte), start
        // 0 and end 3 hand four entries of that size to process1DBlockData, and the count it
        // returns moves idx forward.
        idx += process1DBlockData(data, cycleMinutes, idx, startProgram, endProgram - startProgram + 1, size);
        return idx - startIndex;
    }

    public int processSoakResponse(int startIndex, byte data[])
    {
        idx = startIndex;

        startProgram = UniversalUtils.getLittleEndianValue(data, idx);
        idx += 2;

        endProgram = UniversalUtils.getLittleEndianValue(data, idx);
        idx += 2;

        int size = data[idx];
        idx++;

        idx += process1DBlockData(data, soakMinutes, idx, startProgram, endProgram - startProgram + 1, size);
        return idx - startIndex;
    }
}
