/*
 * Callbacks a program-edit presenter uses to draw a schedule and answer each edit: run-time steps,
 * day selection, day-cycle changes and start-time checks. The edit answers carry an opaque Object
 * tag back to the screen along with the result.
 */
package callbacks;

import com.zaltatro.presenter.ProgramEditPresenter;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;

/**
 * The program editor (ProgramEditActivity, ProgramEditUniActivity) as ProgramEditPresenterImpl and
 * ProgramEditUniPresenterImpl drive it.
 */
public interface ProgramEditView extends BaseView {

    void onControllerLoaded(RBController controller);

    /**
     * runTimeStr is the run time as text and validRunTime its validity; the run-time callbacks
     * below repeat this pair.
     */
    void showSchedule(RBController controller, RBScheduleObject schedule, String runTimeStr, boolean validRunTime);

    void showProgramZone(RBProgram program, RBStation station, int seasonalAdjust, int runTime);

    void updateStationSeasonalAdjust(long stationId, int seasonalAdjust, int runTime);

    /**
     * The increase and decrease callbacks also pass the new display value as an int, while
     * onRunTimeUpdated passes only the text and its validity.
     */
    void onRunTimeIncreased(Object tag, int displayRunTime, String runTimeStr, boolean validRunTime);

    void onRunTimeDecreased(Object tag, int displayRunTime, String runTimeStr, boolean validRunTime);

    void onRunTimeUpdated(Object tag, String runTimeStr, boolean validRunTime);

    void onDayCycleChanged(int value, int maxValue);

    void onDaySelected(Object tag, boolean selected, int dayCount);

    /**
     * minutesFromMidnight gives the start time in minutes, so 6:30 is 6 × 60 + 30 = 390.
     */
    void onStartTimeChecked(Object tag, boolean valid, RBStartTime startTime, int minutesFromMidnight);

    void showStartTime(RBStartTime startTime, int row, int column);

    void showStartTimes(RBScheduleObject schedule, int maxStartTimes);

    /**
     * pendingCount is an int that comes with the ProgramEditPresenter update type.
     */
    void onScheduleUpdated(ProgramEditPresenter.UpdateType type, int pendingCount);

    void onRPCcommunicationFailure(String error);

    void onCycleSoakLoaded();

    void setRunTimeValid(boolean valid);
}
