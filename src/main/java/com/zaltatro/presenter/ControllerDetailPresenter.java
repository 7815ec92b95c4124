/*
 * Declares what a controller detail screen can ask of its presenter. This covers checking access,
 * polling the controller and its weather and sensor state, running stations, managing schedule
 * programs and templates, sending SIP commands, and exposing the list adapter. The interface holds
 * only signatures, so the order of calls and any shared state belong to the implementing class.
 */
package com.zaltatro.presenter;

import android.app.Activity;
import android.view.View;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.ui.ControllerEditAdapter;

public interface ControllerDetailPresenter extends BasePresenter {

    String onAuthenticating();
    boolean onPasswordValidated(String tempPassword);
    void pollController();
    void runStationForTime(Activity activity, int stationNumber, int runTime);
    void deleteProgram(RBScheduleObject scheduleObject);
    RBScheduleObject onScheduleSelected(int position);
    void save();
    RBController onActionSheet();
    RBController onItemClick(int position);
    void onControllerSwitched(boolean isUpdate);
    void onTurnOnOffController();
    boolean onDataSetChanged();
    boolean getIrrigationStateAuto();
    void setIrrigationStateAuto(boolean irrigationStateAuto);
    void enableSettingsButton();
    ControllerEditAdapter getAdapter();
    boolean isTemporaryAccess();
    void closeRelay();
    void setSensorOn(boolean sensorOn);
    void setSensorTripped(boolean sensorTripped);
    void setWeatherError(String error);
    void requestWeatherAndStatus();
    void forceRequestWeatherAndStatus();
    /**
     * The noUpdateV2Model flag lets a caller refresh from an already loaded controller while
     * asking the implementation to skip updating its V2 model.
     */
    void refreshController(final RBController loadedController, boolean noUpdateV2Model);
    void setActiveProgram(int activeProgram);
    void clearLoadedState();
    void restoreController();
    void prepareForSettingsLoad();
    void loadNetworkSettings();
    void onUpdateSeasonalAdjustNeeded();
    boolean isProgramBased();
    void setLearningFlow(boolean isLearningFlow);
    long getControllerId();
    void setSnooze(int snoozeMinutes);
    void setSeasonalAdjust(int seasonalAdjustPercent);
    void restartPollController();
    void cancelRunningTimer();
    void notifyDataSetChanged();
    void notifyDataSetChangedQueueOnly();
    void setIsSwitchOn();
    void restartPollController(int pollInterval, int delay);
    void setFlowLearned(boolean isFlowLearned);
    void cancelTemplateLoad();
    void scheduleTemplateList();
    /**
     * The four template loaders have the same shape, one per template slot, and each receives the
     * View that triggered the load.
     */
    void loadTemplate1(View view);

    void loadTemplate2(View view);

    void loadTemplate3(View view);

    void loadTemplate4(View view);

    void loadController(long controllerId);

    int[] getActiveStations();

    void setActiveStations(int[] stations);

    void requestCommand(Activity activity, SIPCommandKeys commandKey);

    /**
     * Same as the two-argument form, but an integer argument goes along with the command key.
     */
    void requestCommand(Activity activity, SIPCommandKeys commandKey, int commandArg);

    void SetOnItemClickListener(ControllerEditAdapter.OnItemActionListener listener);

    void setRemainingTime(int timeInSeconds);

    void loadControllerDetails();
    RBController getController();

    @Override
    void setController(RBController controller);
}
