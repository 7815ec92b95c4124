/*
 * Holds a program range, rain-sensor and rain-delay values, and one seasonal-adjust value per
 * program sized from the controller type.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;

public class RBSeasonalAdjustRequest {
    public int startProgram;
    public int endProgram;
    public int rainSensor;
    public int rainDelay;
    public int seasonalAdjust[];

    public RBSeasonalAdjustRequest(ControllerType controllerType){
        super();

        seasonalAdjust = new int[controllerType.getMaximumAvailablePrograms()];
    }

}
