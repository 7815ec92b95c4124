package callbacks;

import com.zaltatro.rainbirdlib.model.RBController;

/**
 * What the flow sensor screens show for FlowSensorPresenterImpl / NewFlowSensorPresenterImpl:
 * the sensor data, learn flow start, progress, status and cancel, the flow monitor state and saves.
 */
public interface FlowSensorView extends BaseView {

    void onControllerLoaded(RBController controller);

    void onStationFlowRatesLoaded(RBController controller);

    void onLearnFlowStarted(RBController controller);

    void onLearnFlowCancelled(RBController controller);

    void onLearnFlowStatusUpdated(RBController controller);

    /**
     * Reports progress for one station: its number, the time remaining and the flow amount
     * measured.
     */
    void onLearnProgress(RBController controller, int stationNumber, int timeRemaining, float flowAmount);

    /**
     * Updates the flow of a single station; no controller is passed.
     */
    void onFlowRateUpdated(int stationNumber, float flowAmount);

    void onFlowMonitorStatusLoaded(boolean enabled);

    void onFlowMonitorStatusSet();

    void onFlowSensorSaved();

    void showError(String message);
}
