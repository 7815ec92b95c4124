/*
 * A contract through which a controller detail presenter pushes controller state into the detail
 * card list and reads some of it back. Active stations, seasonal adjust, snooze, weather
 * correction and the auto irrigation state each have both a getter and a setter, while the other
 * setters only push state in. setPresenter gives the adapter the presenter that drives it.
 */
package callbacks;

import com.zaltatro.presenter.ControllerDetailPresenter;
import com.zaltatro.rainbirdlib.model.RBController;

/**
 * The card list of the controller detail screen as its presenter drives it; ControllerEditAdapter
 * (and HomepageControllerEditAdapter, the homepage variant) implement it.
 */
public interface ControllerDetailAdapter {

    void setPresenter(ControllerDetailPresenter presenter);

    void setController(RBController controller);

    void setZipCode(String zipCode);

    /**
     * Returns station ids in the same int[] form that setActiveStations takes.
     */
    int[] getActiveStations();

    void setActiveStations(int[] stationIds);

    void setActiveProgram(int activeProgram);

    void setRemainingTime(int remainingTime);

    int getSeasonalAdjust();

    void setSeasonalAdjust(int seasonalAdjust);

    int getSnooze();

    void setSnooze(int snooze);

    boolean isRainSensor();

    void setSensorOn(boolean sensorOn);

    void setSensorTripped(boolean sensorTripped);

    boolean isWeatherCorrection();

    void setWeatherCorrection(boolean weatherCorrection);

    void setWeatherError(String message);

    boolean getIrrigationStateAuto();

    void setIrrigationStateAuto(boolean state);

    void setLearningFlow(boolean learningFlow);

    void setFlowLearned(boolean flowLearned);

    void setAutoSwitch(boolean autoSwitchOn);
}
