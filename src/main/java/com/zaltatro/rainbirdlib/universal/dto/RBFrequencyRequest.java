/*
 * Carries one program's frequency settings for a request, built from the model by two factory
 * methods that run the same steps. Program numbers change from one-based to zero-based, the
 * station range covers stations 0 to stationCount - 1, and custom-day flags become 1 or 0.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;

public class RBFrequencyRequest {
    public int startProgram;
    public int endProgram;
    public int startStation;
    public int endStation;
    public int cycleTypes;
    public int cycleCounts;
    public int cycleDays;
    public int seasonalAdjust;
    public int[] customDays;

    public RBFrequencyRequest(ControllerType controllerType)
    {
        // Starts with seven entries; both factories replace the array with one as long as the
        // frequency's custom-day flags.
        customDays = new int[7];
    }

    public static RBFrequencyRequest frequencyToFrequencyRequest(ControllerType controllerType, int stationCount, RBScheduleObject scheduleObject)
    {
        // Throws ClassCastException when scheduleObject is not an RBProgram.
        RBProgram program = (RBProgram) scheduleObject;
        RBFrequency frequency = scheduleObject.getFrequency();
        RBFrequencyRequest results = new RBFrequencyRequest(controllerType);

        // Program number 3 gives both start and end of 2, so the request names a single program;
        // stationCount 8 gives endStation 7, and 0 gives -1.
        results.startProgram = program.getNumber() - 1;
        results.endProgram = program.getNumber() - 1;
        results.startStation = 0;
        results.endStation = stationCount - 1;

        results.cycleCounts = frequency.getDaysRemaining();
        results.cycleDays = frequency.getCyclicDays();

        boolean[] customDays = frequency.getCustomDays();

        // cycleTypes takes the universal code of the frequency type from valueUniversal.
        results.cycleTypes = frequency.getType().valueUniversal();

        results.seasonalAdjust = program.getSeasonalAdjust();

        results.customDays = new int[customDays.length];
        for (int i = 0; i < customDays.length; i++) {
            results.customDays[i] = customDays[i] ? 1 : 0;
        }

        return results;
    }

    /**
     * Runs the same steps as frequencyToFrequencyRequest, with the program passed in already
     * typed.
     */
    public static RBFrequencyRequest frequencyToFrequencyRequestTemplate(ControllerType controllerType, int stationCount, RBProgram program)
    {
        RBFrequency frequency = program.getFrequency();
        RBFrequencyRequest results = new RBFrequencyRequest(controllerType);

        results.startProgram = program.getNumber() - 1;
        results.endProgram = program.getNumber() - 1;
        results.startStation = 0;
        results.endStation = stationCount - 1;

        results.cycleCounts = frequency.getDaysRemaining();
        results.cycleDays = frequency.getCyclicDays();

        boolean[] customDays = frequency.getCustomDays();

        results.cycleTypes = frequency.getType().valueUniversal();

        results.seasonalAdjust = program.getSeasonalAdjust();

        results.customDays = new int[customDays.length];
        for (int i = 0; i < customDays.length; i++) {
            results.customDays[i] = customDays[i] ? 1 : 0;
        }

        return results;
    }
}
