package com.zaltatro.presenter;

/**
 * Presenter interface for the flow rate per zone screen.
 *
 */
public interface FlowRatesPerZonePresenter {

    /**
     * Load controller.
     *
     * @param id the local DB controller ID
     */
    void loadController(long id);

    /**
     * Load flow ratees for each zone.
     */
    void loadFlowRatesPerZone();


    /**
     * save enabled or Disabled state for each zone
     *
     * @param enableFlowZones flow enable flag for each zone
     */
    void save(boolean[] enableFlowZones);

}
