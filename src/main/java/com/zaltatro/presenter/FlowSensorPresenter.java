/*
 * Declares what a flow sensor screen can ask for: loading a controller and its flow sensor data,
 * starting, cancelling and polling flow learning, switching the flow monitor and flow
 * notifications, stepping alarm thresholds, and saving sensor settings and per-station flow
 * values.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;

public interface FlowSensorPresenter {

    void setController(RBController controller);

    void loadController(long controllerId);

    void loadFlowSensorData();

    void learnFlow();

    void saveAllLearnedFlow();

    void resetControllerFlowLearning();

    void cancelLearnFlow();

    void saveController();

    void getFlowLearningStatus();

    void setFlowMonitorStatus(boolean isOn);

    void enableFlowNotifications(boolean isOn);

    /**
     * Each threshold step method returns the threshold as it stands after the step, so the caller
     * can show it without reading the controller again.
     */
    int IncreaseLowThreshold();

    int DecreaseLowThreshold();

    int IncreaseHighThreshold();

    int DecreaseHighThreshold();

    void refreshLearnStatus();

    int setFlowSettlingTime(int time);

    boolean setFlowSensor(int type);

    void saveFlowSensor(float factor, float offset);

    void saveFlowSensor(float factor, float offset, int low, int high);

    void saveFlowSensor();

    void onSaveFlowSensor();

    void setHighAlarmAction(int action);

    void setLowAlarmAction(int action);

    boolean changingFlowSensorWithLearning(int type);


    void startLearningFlowPerZone();


    void updateStationFlow(int stationNumber, boolean learned, int expectedFlow, int expectedDeviation, int lowFlowDeviation, int highFlowDeviation, int settlingTime, boolean lowFlowShutdown, boolean highFlowShutdown, int cycleMinutes, int soakMinutes);
}
