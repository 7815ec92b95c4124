/*
 * Callbacks a detail presenter uses to report connection, sync, schedule and settings progress to
 * its screen, on top of BaseView's reconnect callbacks. Several are named as pairs around one
 * phase, such as onServerLoading and onServerLoadComplete, or onButtonsDisabled and
 * onButtonsEnabled.
 */
package callbacks;

import com.zaltatro.rainbirdlib.rpc.RPCCall;

/**
 * The controller detail screen as its presenters (ControllerDetailPresenterImpl and
 * ControllerDetailUniPresenterImpl) see it. Calls may come off the UI thread.
 */
public interface ControllerDetailView extends BaseView {

    void cancelProgressDialog();

    void onValidationError();

    void onButtonsDisabled();

    void onButtonsEnabled();

    /**
     * Carries the failed RPCCall with a message and a detail string, whereas onCommunicationError
     * takes only a message.
     */
    void onCommunicationFailure(RPCCall call, String errorMessage, String errorDetail);

    void onCommunicationError(String errorMessage);

    void onFailedToLoadSchedule();

    void onGatingEnded(String gateError);

    void onIrrigationStateUpdated(boolean isAuto);

    void onLearningFlowResponse(boolean learningFlow);

    void onLoadingSchedule();

    void onLoadingSettings(String message);

    void onProgramStepChanged(int programNumber, int stepNumber);

    void onProgressIncremented();

    void onRefreshRequested();

    void onServerLoadComplete();

    void onServerLoading();

    void onSettingsEnabled();

    void onSettingsRequested();

    void onSettingsSyncFinished();

    /**
     * onStationsUpdated and onStationsChanged both pass the active station ids as an int[].
     */
    void onStationsUpdated(int[] activeStations);

    void onStationsChanged(int[] activeStations);

    void onSyncCompleted();

    void onSyncProgressToggled(boolean isSyncing);

    void onUiHelpDismissed();

    void onUnknownError();

    void refreshDisplay();

    void showOnApMode();

    void showToast(String message);
}
