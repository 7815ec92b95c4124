package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.schedule.ScheduleTemplate;

import java.util.ArrayList;

/**
 * Contract between the schedule edit screen and its presenter.
 */
public interface ScheduleTemplatePresenter {

    /**
     * Tells whether an update saves the edited schedule or copies it.
     */
    public enum UpdateType { SAVING, COPYING }

    //validates runtimes for all the active stations
    // or current station in case of rz

    boolean addProgramZones();

    //last known valid controller data is written back if there is a discrepancy during the time
    //they were interacting with edit screen
    void cancel(Runnable runnable);

    RBController getController();

    long getControllerId();


    long getScheduleId();

    RBSoil getSoilType();

    ArrayList<RBStation> getStations();

    boolean isProgramBased();

    void loadController(long controllerId, long scheduleId, long templateId);

    void loadSchedule(long scheduleId, long controllerId);

    /**
     * programIndex selects which program of the template is edited when the controller is
     * program-based.
     */
    void loadScheduleTemplate(int controllerIndex, long programIndex, String templateName, ScheduleTemplate scheduleTemplate);

    void onCancel(Runnable callback);

    //contain new values at the time the value is edited by user
    void onDayCycleChanged(int daysRemaining, int cycleDays);

    //updates day chosen for watering
    void onDaySet(Object key, int daySelected);

    void onDaysRemainingChanged(int daysRemaining, int cycleDays);

    void onFlowRateUnitChanged(int flowType);

    RBFrequency onFrequencyChanged(RBFrequency.FrequencyType newType);

    ArrayList<RBStation> onProgramStationsError();

    void onRunTimeChanged(Object key, int runTimeMinutes, RBStation station);

    /**
     * Returns the seasonal adjust percent derived from the seek bar position.
     */
    int onSeasonalChanged(int seekProgress, RBScheduleObject program);

    /**
     * Names of all zones other than the one being edited.
     */
    String[] onShowOtherZones();

    //update the value and try to add it as a start time
    void onTimeSet(Object key, int hourOfDay, int minuteOfHour);

    void saveSchedule(String controllerName, String templateName, int flowRateVolume, int flowRateUnit,
                                 RBSoil.SoilType soilType, ScheduleTemplate scheduleTemplate, long scheduleIndex);

    void onSetStartTimes();

    void setController(RBController selectedController);

    void setIsCancelled(boolean isCancelled);

    void setNewControllerData();

    void updateProgram();

    /**
     * Minimum soak minutes for the zone with this station number.
     */
    void setMinSoak(int zoneNumber, int minSoak);

    /**
     * Maximum cycle minutes for the zone with this station number.
     */
    void setMaxCycle(int zoneNumber, int maxCycle);

    void setRuntimeDuration(int zoneNumber, int runtimeDuration);
}
