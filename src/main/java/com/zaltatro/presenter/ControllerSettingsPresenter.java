/*
 * Declares the presenter contract for a grouped controller settings screen. It covers saving,
 * field validation, Wi-Fi parameter updates from JSON, and loading a controller by id.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.ui.ControllerSettingsAdapter;

public interface ControllerSettingsPresenter {

    /**
     * The group constants are distinct and run from 0 to 7 with no gaps, so each one can index an
     * ordered list of settings sections.
     */
    public static final int CONTROLLER_INFO_GROUP = 0;
    public static final int WEATHER_SETTINGS_GROUP = 1;
    public static final int FLOW_SETTINGS_GROUP = 2;

    public static final int SIMULSTATIONS_SETTINGS_GROUP = 3;

    public static final int NETWORK_SETTINGS_GROUP = 4;
    public static final int NETWORK_INFO_GROUP = 5;
    public static final int NOTIFICATION_GROUP = 6;
    public static final int CONNECTED_HOME_GROUP = 7;

    public void save();
    void onValidateFields();

    boolean canChangeWifiSettings();
    /**
     * The Wi-Fi parameters arrive as a JSON string and the adapter to update is passed in.
     * forcePoll asks for a poll after the update.
     */
    void onUpDateWifiParamsFromJson(String wifiParams, ControllerSettingsAdapter controllerSettingsAdapter, boolean forcePoll);
    RBController getController();
    void loadController(long controllerId);
}
