/*
 * Declares the calls a program-edit screen makes on its presenter: loading a controller, program
 * and schedule; editing frequency, seasonal adjustment, start times, days and run times; setting
 * per-station cycle and soak values; copying settings to other zones; and saving or cancelling.
 * The cancel calls take a Runnable for the caller's follow-up once a program is saved.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStation;

import java.util.ArrayList;

public interface ProgramEditPresenter extends BasePresenter {
    /**
     * Two kinds of program update that an implementation can distinguish: saving and copying.
     */
    enum UpdateType {
        SAVING,
        COPYING
    }

    void onDayCycleChanged(int which, int cycles);
    RBController getController();
    RBSoil getSoilType();
    boolean isProgramBased();
    void loadSchedule(long controllerId, long scheduleId);
    void save(String programName, int maxRunTime, int minSoakTime, RBSoil.SoilType soilType);
    void onCancel(Runnable onProgramSaved);
    RBFrequency onFrequencyChanged(RBFrequency.FrequencyType type);
    void onFlowRateUnitChanged(int which);
    int onSeasonalChanged(int seasonal, RBScheduleObject schedule);
    void onSetStartTimes();
    void onDaySet(Object scheduleItem, int which);
    void onTimeSet(Object scheduleItem, int hourOfDay, int minute);
    String[] onShowOtherZones();
    /**
     * Takes one flag per zone offered by onShowOtherZones, true for each selected zone.
     */
    boolean onCopyToZones(boolean[] selectedList);
    ArrayList<RBStation> onProgramStationsError();
    void onDaysRemainingChanged(int which, int daysRemaining);
    void onRunTimeChanged(Object scheduleItem, int runTime, RBStation station);

    void setRuntimeDuration(int stationNo, int runtime);

    void reloadController(long controllerId, long programOneId, long programId);

    void loadController(long controllerId, long programId, long scheduleId);

    void onPlusRuntime(Object scheduleItem, RBStation station);

    void onMinusRuntime(Object scheduleItem, RBStation station);

    void setMaxCycle(int stationNo, int maxcycle);

    void setMinSoak(int stationNo, int minsoak);

    void loadCycleAndSoakZone();

    long getControllerId();

    long getScheduleId();

    void updateProgram();

    boolean addProgramZones();
    void cancel(Runnable onProgramSaved);
}
