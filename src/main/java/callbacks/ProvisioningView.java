/*
 * Callbacks the setup presenters and the BLE provisioning helper use to move the setup screen
 * through its steps and to report progress, RPC and SIP replies, BLE scans, firmware updates and
 * errors, on top of BaseView's reconnect callbacks. Some calls read state back from the screen:
 * the current SetupStep, whether setup runs over BLE, whether the stick is connected, and what
 * scanForNetwork returns.
 */
package callbacks;

import com.zaltatro.presenter.ControllerSetupPresenter;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller setup screen as the setup presenters (Wi-Fi and BLE) and the BLE provisioning
 * helper drive it.
 */
public interface ProvisioningView extends BaseView {

    ControllerSetupPresenter.SetupStep getSetupStep();

    boolean isBleSetup();

    boolean isStickConnected();

    void cancelProgressDialog();

    void showProgressDialog(String message);

    /**
     * This overload adds an allowCancel flag; the one-argument form has no such flag.
     */
    void showProgressDialog(String message, boolean allowCancel);

    void setProgressDialogMessage(String message);

    void setSpinnerVisible(boolean visible);

    void enableNextButton();

    void checkAndShowError();

    void showCommunicationError();

    void showError(String errorMessage);

    void showCustomDialog(String title, String message);

    void showHelpDialog(String message);

    void showModelChange();

    void showLedStatus();

    void showWifiConnectFailed();

    void showStickSetupState(ControllerSetupPresenter.StickSetupState state);

    /**
     * Passes the stick state together with a message, whereas showStickSetupState passes the state
     * alone.
     */
    void showStickSetupProgress(ControllerSetupPresenter.StickSetupState state, String message);

    void onStickConnected();

    void onConnectionUnavailable();

    void onSerialNumberChecked(boolean isSameController);

    void onControllerAlreadySetup(boolean rebooted);

    void onRpcCall(RPCCall rpcCall);

    void onRpcCallWithMessage(RPCCall rpcCall, String value);

    /**
     * A failure carries the RPCCall, the JSON request and a message.
     */
    void onRpcFailure(RPCCall rpcCall, JSONObject request, String message);

    void onSipCommand(SIPCommandKeys command);

    void onBleError();

    void onBleStatus(boolean isInternetUp, boolean isLanUp);

    void onSetupCompleted();

    void onFinishRequested();

    void onFirmwareUpdate(boolean didUpdate);

    void onNeedsFirmwareUpdateISK(RBController controller);

    /**
     * The progress int comes with a message for the same update.
     */
    void updateFirmwareUploadProgress(String message, int progress);

    /**
     * Returns a boolean for the given network name, unlike startWifiScanning, which returns
     * nothing.
     */
    boolean scanForNetwork(String networkName);

    void startWifiScanning(String ssid);

    void setScanSuspended(boolean suspended);

    void setPendingStickConnect(boolean pendingConnect);

    // BLE provisioning
    void onBleDiscovered(ArrayList scanList);

    void onControllerTypeSelected(ControllerType type, String mac);

    void onWifiConnectResult(boolean success);

    void onWifiPasswordSaved();

    void onWifiReset();

    void onZipStepRequested(String zipCode);

    void setBleDisconnected(boolean disconnected);

    /**
     * Each of these step calls takes no arguments, so the screen supplies the content of the step
     * it shows.
     */
    void showNameStep();

    void showPasswordStep();

    void showWifiStep();

    void showWifiYesNoStep();

    // steps the screen offers beside the presenter's calls
    void showIntro2Step();

    void showComplete();

    void prepareSetup();

    /**
     * Receives the controller count after setup and a raw List of deleted controller ids.
     */
    void onSetupFinished(int numControllersAfter, List deletedControllerIds);

    void onUnused();
}
