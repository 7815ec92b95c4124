/*
 * Callbacks a template program presenter uses to build and update the template program editor:
 * station and start-time rows, start-time validation, day-cycle and day-button state, and
 * navigation to a template. Unlike ProgramEditView it does not extend BaseView.
 */
package callbacks;

import android.app.Activity;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.schedule.ScheduleTemplate;

/**
 * The template program editor (AddProgramFragment) as ScheduleProgramEditPresenterImpl drives it.
 */
public interface ScheduleProgramEditView {

    /**
     * Hands the presenter the hosting Activity for calls that need one.
     */
    Activity getHostActivity();

    void navigateToTemplate(ScheduleTemplate scheduleTemplate);

    void onStartTimeValidated(Object tag, boolean validated, RBStartTime startTime, int minutesFromMidnight);

    void updateStationRuntime(long stationId, int percent, int stationRunTime);

    /**
     * A station row carries the program, the station, a percent adjust and the programmed run
     * time; updateStationRuntime later changes the percent and run time for one station id.
     */
    void addStationRow(RBProgram program, RBStation station, int percentAdjust, int programmedRunTime);

    void onControllerDataLoaded(RBController controller, RBScheduleObject o, String programName, boolean isNew);

    void setStartLabelText(Object tag, String vaildTime, boolean validated);

    void addStartTimeRow(RBStartTime startTime, int rowNum, int startTimeNum);

    void onStartTimesChanged(RBScheduleObject scheduleObject, int maxNumStartTimes);

    void onDayCycleChanged(int minValue, int maxValue);

    /**
     * Passes the button's tag, whether it is active and a day count.
     */
    void setDayButtonState(Object tag, boolean active, int count);
}
