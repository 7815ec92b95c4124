/*
 * Backs the program or zone schedule edit screen: it holds the controller being edited and one
 * schedule object, applies each user edit from the view to that model, and sends the resulting
 * labels, rows and valid flags back to the ScheduleProgramEditView. On program-based controllers
 * the schedule object is an RBProgram whose per-station entries carry run times, and otherwise it
 * is a single RBRZXStation. A controller must be set through setController, setNewControllerData
 * or loadScheduleTemplate before the handlers that read its type run. Saving writes the edited
 * frequency, name and enabled stations into a ScheduleTemplate and hands it to the view, while
 * updateProgram persists the program through ProgramRBDataSource.
 */
package com.zaltatro.presenter;

import android.app.Activity;
import android.content.Context;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationProgramRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBDataModel;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.schedule.ScheduleTemplate;

import callbacks.ScheduleProgramEditView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

//This class implement ScheduleTemplatePresenter as well as overrides their methods
public class ScheduleProgramEditPresenterImpl implements ScheduleTemplatePresenter{

    private static final String TAG = ScheduleProgramEditPresenterImpl.class.getSimpleName();
    private final ScheduleProgramEditView view;
    /**
     * Null until setController, setNewControllerData or loadScheduleTemplate assigns it. cancel
     * and onCancel may swap it for the copy that ControllerManager holds under the same id.
     */
    protected RBController controller;
    protected HashMap<Integer, RBStationProgram> relevantStations;
    /**
     * Methods cast this to RBProgram when the controller is program based and to RBRZXStation
     * otherwise, so its concrete class must match the controller type. loadScheduleTemplate
     * assigns it only for program-based controllers.
     */
    protected RBScheduleObject scheduleObject;
    protected boolean isCancelled = false;
    /**
     * saveSchedule sets this to SAVING.
     */
    protected UpdateType updateType = UpdateType.SAVING;
    Activity activity;
    public static  int START_OFF = 65535;
    private enum PresenterState { NONE, FrequencySave, StartTimesRunTimesSave, CycleSoakSave, LoadingCycleSoakData}

    public ScheduleProgramEditPresenterImpl(ScheduleProgramEditView view){

        this.view = view;
        // The host activity is captured once, so the view must already be able to return it when
        // this presenter is constructed.
        activity = view.getHostActivity();
    }

    @Override
    public boolean addProgramZones() {

        // The cast assumes a program-based controller, because this method only handles RBProgram
        // schedules.
        RBProgram program = (RBProgram)scheduleObject;

        ArrayList<RBStation> enabledStations = controller.getEnabledStations();
        for (int s = 0; s < enabledStations.size(); s++) {

            RBStation station = enabledStations.get(s);
            RBStationProgram stationProgram = program.getStationProgramForStationId(station.getId());
            // A station enabled after the program was created has no entry yet. One is created and
            // appended to the program's list, and later run-time edits and validRunTime rely on
            // finding it there.
            if (stationProgram == null) {
                // A new entry starts with no run time.
                stationProgram = new StationProgramRBDataSource().createStationProgram(station.getId(), program.getId(), 0);
                program.getStationProgramList().add(stationProgram);
            }
            view.addStationRow(program, station, program.getSeasonalAdjust(), stationProgram.getRunTime());
        }


        // New entries start at zero, so this returns false unless some existing entry already has
        // a positive run time.
        return validRunTime();


    }

    @Override
    public void cancel(Runnable runnable)
    {

        // Re-reading the controller by id drops the edits made to the in-memory instance whenever
        // the manager still holds a controller with that id. If the lookup returns null, the
        // edited instance is kept, and the runnable runs in either case.
        RBController copyController = ControllerManager.getInstance().getController(controller.getId());
        if(copyController != null) {
            controller = copyController;
        }

        runnable.run();

    }

    @Override
    public RBController getController() {
        return controller;
    }

    @Override
    public long getControllerId() {
        return controller.getId();
    }


    public String getRunTimeStr(int seasonalAdjustPercent, int runTime)
    {
        // Applies the seasonal percentage, and the added 0.499 makes fractions of about 0.001 or
        // more round up. For example, 10 min at 115% gives 11.5 + 0.499 = 11.999, which rounds to
        // 12, while 10 min at 100% gives 10.499, which rounds to 10.
        int totalRunTimeMin = Math.round((((float) runTime * seasonalAdjustPercent) / (float)100) + 0.499f);

        int scheduledHours = totalRunTimeMin / 60;

        // Adjusted totals of ten hours or more are shown as 540 minutes. A total of 650 is 10
        // hours, so it shows 540, while 599 is 9 hours and is kept.
        if(scheduledHours > 9)
            totalRunTimeMin = 540;

        Context context = ZaltaTroApplication.getContext();
        // The label shows the entered run time next to the adjusted total. When both arguments are
        // zero, as in loadScheduleTemplate, both parts are zero.
        return context.getString(R.string.seperatedRuntimes, StringUtils.formatRunTimeStr(runTime), StringUtils.formatRunTimeStr(totalRunTimeMin));
    }

    @Override
    public long getScheduleId() {
        // The schedule object must also be an RBDataModel for its id to be read.
        return ((RBDataModel)scheduleObject).getId();
    }

    @Override
    public RBSoil getSoilType() {
        return scheduleObject.getFrequency().soil;
    }

    @Override
    public ArrayList<RBStation> getStations() {
        return controller.getStations();
    }

    @Override
    public boolean isProgramBased() {
        return controller.getType().isProgramBased();
    }

    @Override
    public void loadController(long controllerId, long scheduleId, long templateId) {

    }

    @Override
    public void loadSchedule(long scheduleId, long controllerId) {

    }



    //loadScheduleTemplate seems to be the function we call to do the necessary program loading operations, from scratch
    @Override
    public void loadScheduleTemplate(int templateIndex, long scheduleIndex, String templateName, ScheduleTemplate selectedTemplate) {
        ArrayList<RBStation> scheduleStations = selectedTemplate.getStations();

        // A controller set earlier is kept. Only when none exists is one built from the template,
        // with a 100% seasonal adjust and an id one above the template index, so index 0 gives id
        // 1.
        if(controller == null){
            controller = new RBController();

            controller.setType(selectedTemplate.getControllerType());
            controller.setSeasonalAdjust(100);
            controller.setId(templateIndex + 1);
            controller.setStations(scheduleStations);
        }
        // Only program-based types take a schedule object from the template, chosen by
        // scheduleIndex. Otherwise the existing scheduleObject, which may be null, is passed on.
        if(controller.getType().isProgramBased()) {
            scheduleObject = selectedTemplate.getRbPrograms().get((int) scheduleIndex);
        }

        view.onControllerDataLoaded(controller, scheduleObject, getRunTimeStr(0,0), true);
    }

    @Override
    public void onCancel(Runnable callback)
    {
        // This uses the same reload-by-id as cancel: a stored copy replaces the edited controller
        // before the callback runs.
        RBController copyController = ControllerManager.getInstance().getController(controller.getId());
        if (copyController != null) {
            controller = copyController;
        }

        callback.run();
    }

    @Override
    public void onDayCycleChanged(int daysRemaining, int cycleDays) {

        // Station-based controllers store the picker value plus one and pull daysRemaining below
        // the new cycle, so picker 2 gives a 3-day cycle and a remaining count of 5 becomes 2. The
        // clamped value only goes to the view here, and onDaysRemainingChanged is what stores it.
        if(!controller.getType().isProgramBased()){

            cycleDays++;

            if(daysRemaining >= cycleDays)
                daysRemaining = cycleDays - 1;
        }
        else
        {
            // Program-based controllers store the picker value plus two, so picker 0 gives a 2-day
            // cycle, and daysRemaining is not clamped.
            cycleDays++;
            cycleDays++;
        }

        scheduleObject.getFrequency().setCyclicDays(cycleDays);

        view.onDayCycleChanged(daysRemaining, cycleDays);

    }



    @Override
    public void onDaySet(Object key, int daySelected) {

        // daySelected indexes the seven-entry custom day array, so it must be 0 to 6. Each call
        // flips that day on or off.
        scheduleObject.getFrequency().getCustomDays()[daySelected] = !scheduleObject.getFrequency().getCustomDays()[daySelected];

        int selectionCount = 0;    //number of days selected
        // The count covers all seven days after the toggle and goes to the view with the new state
        // of the toggled day.
        for(int d = 0; d < 7; d++) {
            if (scheduleObject.getFrequency().getCustomDays()[d]) {
                selectionCount++;
            }
        }

        view.setDayButtonState(key, scheduleObject.getFrequency().getCustomDays()[daySelected], selectionCount);
    }

    @Override
    public void onDaysRemainingChanged(int daysRemaining, int cycleDays) {
        int cycle = scheduleObject.getFrequency().getCyclicDays();

        // The cycleDays argument is replaced by the stored cycle length, so the view receives the
        // value that onDayCycleChanged stored.
        cycleDays = cycle;

        if(!controller.getType().isProgramBased()){
            // For a 3-day cycle on a station-based controller, a remaining value of 4 is stored as
            // 2.
            if(daysRemaining >= cycle)
                daysRemaining = cycle - 1;
        }
        scheduleObject.getFrequency().setDaysRemaining(daysRemaining);
        view.onDayCycleChanged(daysRemaining, cycleDays);
    }

    @Override
    public void onFlowRateUnitChanged(int flowRateUnit) {
        scheduleObject.getFrequency().flowUnit = flowRateUnit;
    }

    @Override
    public RBFrequency onFrequencyChanged(RBFrequency.FrequencyType newType) {

        RBFrequency freq = scheduleObject.getFrequency();

        freq.setType(newType);

        return freq;
    }

    @Override
    public ArrayList<RBStation> onProgramStationsError() {
        return controller.getEnabledStations();
    }

    @Override
    public void onRunTimeChanged(Object key, int runTimeMin, RBStation station) {
        int seasonalAdjust;
        if (controller.getType().isProgramBased()) {
            // Program-based run times above 60 are scaled so that each unit past 60 counts as ten
            // minutes: 65 is stored as 60 + 5 * 10 = 110. The label below is built from this
            // scaled value.
            if(runTimeMin > 60){
                int extraRunTimeMin = runTimeMin - 60;
                runTimeMin = 60 + extraRunTimeMin * 10;
            }
            RBProgram program = (RBProgram)scheduleObject;
            RBStationProgram stationProgram = program.getStationProgramForStationId(station.getId());
            // This requires an existing entry for the station in the program, such as the ones
            // addProgramZones creates.
            stationProgram.setRunTime(runTimeMin);

            seasonalAdjust = program.getSeasonalAdjust();
        }
        else
        {
            // Station-based run times are stored unscaled as both the run time and the scheduled
            // run time. The label adjusts them by the controller-wide seasonal percentage.
            station.setRunTime(runTimeMin);
            station.setScheduledRunTime(runTimeMin);
            seasonalAdjust = controller.getSeasonalAdjust();
        }

        // validRunTime is evaluated again after every change, and its result is passed along with
        // the label.
        view.setStartLabelText(key, getRunTimeStr(seasonalAdjust, runTimeMin), validRunTime());

    }

    @Override
    public int onSeasonalChanged(int seekProgress, RBScheduleObject program) {

        ZaltaTro.sendAnalyticsEvent(controller, AnalyticsScreens.editProgramScreen, "Manual_SA_changed");

        // Each seek step is 5 percent, starting at 5: progress 0 gives 5%, 19 gives 100% and 39
        // gives 200%.
        int percent = (seekProgress + 1) * 5;


        // Only program-based controllers store the percentage here, on the passed program, and
        // refresh every station row with it. Otherwise the percentage is just returned.
        if (controller.getType().isProgramBased()) {
            RBProgram chgProgram = (RBProgram) program;
            chgProgram.setSeasonalAdjust(percent);
            ArrayList<RBStationProgram> stationPrograms = chgProgram.getStationProgramList();

            for (int s = 0; s < stationPrograms.size(); s++) {
                RBStationProgram rbStationProgram = stationPrograms.get(s);

                view.updateStationRuntime(rbStationProgram.getStationId(), chgProgram.getSeasonalAdjust(), rbStationProgram.getRunTime());

            }
        }

        return percent;
    }

    @Override
    public void onSetStartTimes() {

        if(!scheduleObject.getVaildStartTimes().isEmpty()) {
            // The start-time list is sorted in place before the valid start times are added as
            // rows.
            Collections.sort(scheduleObject.getStartTimes());
            for(int s = 0; s < scheduleObject.getVaildStartTimes().size(); s++) {
                RBStartTime time = scheduleObject.getVaildStartTimes().get(s);
                // Each row holds three start times, so the fifth one (s = 4) goes to row 1, column
                // 1.
                view.addStartTimeRow(time, s/3, s%3);

            }
        }


        // The view also receives the controller type's maximum start-time count.
        view.onStartTimesChanged(scheduleObject, controller.getType().getMaximumStartTimes());
    }

    @Override
    public String[] onShowOtherZones()
    {
        // The array holds one name for every station except the one being edited, which is station
        // count minus one. This requires the schedule object to be an RBRZXStation.
        String[] zoneNames = new String[controller.getStations().size()-1];
        int zoneNum = 1;
        int zoneCount = 0;
        RBStation station = (RBRZXStation)scheduleObject;

        // Numbers run from 1 and skip the current station's number. With four stations and current
        // number 2, the result is Zone 1, Zone 3, Zone 4.
        while(zoneCount < zoneNames.length)
        {
            if(zoneNum == station.getStationNumber())
            {
                zoneNum++;
                continue;
            }else
            {
                zoneNames[zoneCount] = String.format("Zone %d",zoneNum);
                zoneCount++;
                zoneNum++;
            }
        }

        return zoneNames;
    }

    //update the value and try to add it as a start time
    @Override
    public void onTimeSet(Object key, int hourOfDay, int minuteOfHour) {

        int mod = controller.getType().isInLCRSeries() ? 10 : 15;

        // The threshold is half the interval using integer division. With 15 the cut is 7, so
        // minute 7 becomes 15 and minute 6 becomes 0. With 10, minute 5 becomes 10.
        int modMinute = minuteOfHour % mod;


        /*
            Round up or down to the nearest interval:
            10 min for LCR series controllers, 15 min otherwise
         */
        if (modMinute >= (mod/2))
        {
            minuteOfHour += (mod - modMinute);
        }
        else
        {
            minuteOfHour -= modMinute;
        }

        // Rounding can give minute 60, and only 23:60 is wrapped to midnight. Other hours keep
        // minute 60, which still gives the right count: 10:55 rounds to 10:60, which is 660
        // minutes, or 11:00.
        if(hourOfDay == 23 && minuteOfHour == 60)
        {
            hourOfDay = 0;
            minuteOfHour = 0;
        }
        if (!controller.getType().isProgramBased()) {
            // Station-based controllers reject a time equal to an existing start time, report
            // failure to the view and stop. Program-based controllers skip this check.
            for (RBStartTime startTime :  scheduleObject.getStartTimes()) {
                if (startTime.getMinutesFromMidnight() == ((hourOfDay * 60) + minuteOfHour)) {
                    view.onStartTimeValidated(key, false, null, 0);
                    return;
                }
            }
        }

        int minutesFromMidnight = (hourOfDay * 60) + minuteOfHour;

        // The accepted minutes go to the view together with the first invalid start-time slot.
        // This method itself changes no start time.
        RBStartTime startTime = scheduleObject.getFirstInvalidStartTime();

        view.onStartTimeValidated(key, true, startTime, minutesFromMidnight);

    }

    @Override
    public void saveSchedule(String controllerName, String templateName, int flowRate, int flowRateUnitType,
                             RBSoil.SoilType soilTypeType,  ScheduleTemplate scheduleTemplate, long scheduleIndex)
    {
        try {
            Log.i(TAG, "ScheduleProgramEditPresenter::saveSchedule");
            updateType = UpdateType.SAVING;

            ArrayList<RBProgram> scheduleTemplatePrograms = scheduleTemplate.getRbPrograms();
            int scheduleIdx = (int) scheduleIndex;
            // scheduleIndex selects the template program that receives the new name. An index out
            // of range throws and is caught below, so no navigation happens.
            RBProgram scheduleProgram = scheduleTemplatePrograms.get(scheduleIdx);


            // Soil type and flow settings are written to the edited schedule object's frequency,
            // not to the template program fetched above.
            RBFrequency freq = scheduleObject.getFrequency();
            RBSoil soil = freq.soil;
            soil.Type = soilTypeType;

            freq.flowRate = flowRate;
            freq.flowUnit = flowRateUnitType;

            scheduleProgram.setName(controllerName);
            // Before the view receives the template, the template takes the controller's current
            // enabled stations, the controller type and the given name.
            scheduleTemplate.setStations(controller.getEnabledStations());
            scheduleTemplate.setControllerType(controller.getType());
            scheduleTemplate.setTemplateName(templateName);

            scheduleTemplate.getRbPrograms().set(scheduleIdx, scheduleProgram);

            view.navigateToTemplate(scheduleTemplate);
        }catch (Exception e) {
            // Any exception is only printed, and the view is not navigated.
            e.printStackTrace();
        }
    }

    @Override
    public void setController(RBController selectedController)
    {
        controller = selectedController;
    }

    @Override
    public void setIsCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    @Override
    public void setMaxCycle(int stationNumber, int maxCycle)
    {
        Log.d(TAG,"stationin "+ maxCycle);
        // Here a station number, not an id, selects the station. The value is stored in that
        // station's flow settings as cycle minutes.
        controller.getStationWithNumber(stationNumber).getFlow().cycleMinutes = maxCycle;
    }

    @Override
    public void setMinSoak(int stationNumber, int minSoak) {
        // The station is selected by number, and the value is stored as its soak minutes.
        controller.getStationWithNumber(stationNumber).getFlow().soakMinutes = minSoak;

    }


    //creates/assigns blank object to model's variable controller
    @Override
    public void setNewControllerData() {
        controller = new RBController();
    }

    @Override
    public void setRuntimeDuration(int zoneNumber, int runTimeMin)
    {
        Log.d(TAG, "Stationnnnnnn  stationNumber" +   zoneNumber);

        // The zone number is passed to getStationWithId, so it is matched against station ids.
        RBStation station = controller.getStationWithId(zoneNumber);

        RBProgram program = (RBProgram) scheduleObject;

        Log.d(TAG, "Stationnnnnnn " + station.getId());

        // This requires the program to already have an entry for that station.
        RBStationProgram stationProgram = program.getStationProgramForStationId(station.getId());

        stationProgram.setRunTime(runTimeMin);
    }

    @Override
    public void updateProgram() {
        ProgramRBDataSource programRBDataSource = new ProgramRBDataSource();
        // This requires a program-based schedule object, because of the cast.
        programRBDataSource.updateProgram((RBProgram)scheduleObject);
    }

    public boolean validRunTime()
    {
        boolean valid = true;
        // Program-based: the result is true as soon as one entry has a positive run time. An empty
        // list or all zeros gives false.
        if(controller.getType().isProgramBased())
        {
            //valid when at least one station program has a run time
            RBProgram program = (RBProgram)scheduleObject;
            ArrayList<RBStationProgram> stationPrograms = program.getStationProgramList();

            for (RBStationProgram stationProgram :  stationPrograms) {
                if (stationProgram.getRunTime() > 0) {
                    return true;
                }
            }
            return false;
        }
        else
        {
            //return validRunTime for the current station
            RBRZXStation station = (RBRZXStation)scheduleObject;
            // Station-based: the result is valid only when the edited station has a positive run
            // time.
            if(station.getRunTime() <= 0)
            {
                valid = false;
            }
        }

        return valid;
    }
}
