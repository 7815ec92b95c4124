package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;

/**
 * Presenter interface for the flowrate screen.
 */
public interface FlowPresenter extends BasePresenter {

    /**
     * Load controller.
     *
     * @param id the local DB controller ID
     */
    void loadController(long id);

    /**
     * Gets controller.
     *
     * @return the controller
     */
    RBController getController();

    /**
     * Load active stations.
     */
    void loadActiveStations();

    /**
     * Sets shut down.
     *
     * @param station the station
     * @param setting the setting
     */
    void setLowFlowShutdown(RBStation station, boolean setting);

    /**
     * Sets shut down.
     *
     * @param station the station
     * @param setting the setting
     */
    void setHighFlowShutdown(RBStation station, boolean setting);

    /**
     * Sets high flow.
     *
     * @param station the station
     * @param flow the flow
     */
    void setHighFlowThreshold(RBStation station, int flow);

    /**
     * Sets low flow.
     *
     * @param station the station
     * @param flow the flow
     */
    void setLowFlowThreshold(RBStation station, int flow);

    /**
     * Sets settling time.
     *
     * @param station the station
     * @param settlingTime the settling time
     */
    void setSettlingTime(RBStation station, int settlingTime);


    /**
     * Updated the station flow rate.
     *
     * @param zoneNumber   the zone number
     * @param enabled      the enabled
     * @param flowRate     the flow rate
     * @param minimumFlow  the minimum flow
     * @param maximumFlow  the maximum flow
     * @param lowFlowLimit the low flow limit
     * @param highFlowLimit the high flow limit
     * @param shutDownUnderLowFlow the shut down under low flow
     * @param shutDownUnderHighFlow the shut down under high flow
     * @param cycles the cycles
     * @param soak the soak
     */
    void updateStationFlow(int zoneNumber, boolean enabled, int flowRate, int minimumFlow, int maximumFlow,
                           int lowFlowLimit, int highFlowLimit, boolean shutDownUnderLowFlow, boolean shutDownUnderHighFlow,
                           int cycles, int soak);

    /**
     * Start learning.
     *
     * @param stationID the station id
     */
    void startLearning(int stationID);

    /**
     * Gets next zone to learn.
     *
     * @return the next zone to learn
     */
    int getNextZoneToLearn();

    /**
     * Writes the edited flow settings to the controller.
     */
    void save();

    /**
     * Called when flow learning finishes for a zone.
     */
    void onLearningCompleted();
}
