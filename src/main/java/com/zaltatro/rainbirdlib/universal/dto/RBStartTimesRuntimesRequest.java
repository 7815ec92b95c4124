/*
 * Carries program and station ranges plus start times per program and run times per station; the
 * arrays are sized from the controller type's program, start-time and station limits.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;

public class RBStartTimesRuntimesRequest {
    public int programStart;
    public int programEnd;
    public int stationStart;
    public int stationEnd;
    public int startTimesCount;
    public int[] runTimes;
    public int[][] startTimes;

    public RBStartTimesRuntimesRequest(ControllerType controllerType){
        int maximumAvailablePrograms = controllerType.getMaximumAvailablePrograms();
        int maximumStartTimes = controllerType.getMaximumStartTimes();
        startTimes = new int[maximumAvailablePrograms][maximumStartTimes];
        runTimes = new int[controllerType.maximumStations()];
    }
}
