/*
 * Callbacks through which a Wi-Fi settings presenter reports loading, hotspot connection, setup
 * results and connection failures to the screen. It does not extend BaseView, so it declares its
 * own onReconnecting. isAwaitingReconnect is the getter that matches setAwaitingReconnect.
 */
package callbacks;

import com.zaltatro.rainbirdlib.model.RBController;

/**
 * The controller Wi-Fi settings screen as ControllerSettingsWifiPresenterImpl drives it.
 */
public interface ControllerSettingsWifiView {

    void onControllerLoaded(RBController controller);

    void onProgressMessage(String message);

    void onControllerReady(RBController controller, boolean setupFinished);

    void exitSetup();

    void onUnableToConnect();

    void setConnectedToHotspot(boolean isConnected);

    void setAwaitingReconnect(boolean isAwaiting);

    boolean isAwaitingReconnect();

    void onConnectionError(boolean communicationFailed);

    void onShowHotspotSettings();

    void onShowSetupComplete();

    void onSetupResult(boolean setupDone, boolean setupFinished);

    void onReconnecting();

    void onWifiConnectFailed();

    void showPendingError();
}
