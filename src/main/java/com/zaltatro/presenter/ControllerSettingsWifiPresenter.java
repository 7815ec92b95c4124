/*
 * Declares the presenter contract for changing a controller's Wi-Fi network. It covers listening
 * for broadcasts, requesting and saving a network, reconnecting to the controller, and listing
 * nearby networks by name and count.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.ui.NameAndCount;

import java.util.List;

public interface ControllerSettingsWifiPresenter {

    void setupBroadcast();

    void requestWifiNetwork(String ssid, String wifiSecurity);

    void connectToYourWifi(boolean isConnected);

    void save(String ssid, String wifiSecurity, int errorCount);

    void reconnectToController(RBNetworkInfo currentNetworkInfo, boolean newConnection);

    void onRetryReconnect();

    boolean isReconnected();

    List<NameAndCount> getWifiNetworks();
    RBController getController();
    void loadController(long controllerId);
}
