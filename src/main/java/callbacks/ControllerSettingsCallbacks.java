/*
 * Callbacks that a settings presenter and ControllerSettingsAdapter use to push the loaded
 * controller, the settings form, save results and integration outcomes to the settings screen, on
 * top of BaseView's reconnect callbacks. The form arrives in onControllerLoaded as groupKeys, an
 * ordered list of group keys, and childrenByGroup, which maps each key to its FormField rows.
 */
package callbacks;

import android.view.View;

import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.ui.ControllerSettingsAdapter;
import com.zaltatro.ui.uiHelpers.FormField;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The controller settings screen as ControllerSettingsPresenterImplRF and ControllerSettingsAdapter
 * see it. Calls may come off the UI thread.
 */
public interface ControllerSettingsCallbacks extends BaseView {

    void onControllerLoaded(RBController controller, HashMap<String, ArrayList<FormField>> childrenByGroup, ArrayList<String> groupKeys);

    /**
     * Lets a caller reach the adapter behind the screen directly rather than through these
     * callbacks.
     */
    ControllerSettingsAdapter getSettingsAdapter();

    void refreshSettings();

    void notifyAdapterChanged();

    void onControllerSaved(RBController controller);

    void onSettingsSaved(boolean success);

    void onSettingsUpdated(boolean success);

    void updateRainSensor(boolean success);

    void onNotificationsUpdated();

    void onFlowMonitorStatusChanged();

    void onProgressFinished();

    void showUnknownError();

    void showProgressDialog(String msg);

    void showCustomDialog(String message, String extraDetail);

    void showHelpDialog(String help);

    /**
     * Besides the failed command, its JSON parameters, an error string and an int code, a map of
     * the same HashMap<String, ArrayList<FormField>> shape as in onControllerLoaded comes back as
     * extraData.
     */
    void onCommunicationFailure(RPCCall command, JSONObject jsonParams, String errorData, int code, HashMap<String, ArrayList<FormField>> extraData);

    void openWifiSettings();

    void openFlowSensor();

    void setNotificationFieldValue(int position, String value);

    void showNotificationUnavailable(View sender, String notificationType);

    void onConnectedHomeStatus(RBController controller, RBConnectedHomeStatus status, String flumeLocations);

    /**
     * The Alexa, Google Home and Flume results each carry a result type and an int result, whereas
     * this one reports success as a boolean.
     */
    void onAlarmComResult(boolean operationSuccess, int resultType);

    void onAlexaResult(int resultType, int result);

    void onGoogleHomeResult(int resultType, int result);

    void onFlumeResult(int resultType, int result);

    /**
     * Each of the three validation callbacks passes whether activation is allowed, together with a
     * serial number.
     */
    void onAlexaValidated(boolean isActivationAllowed, String serialNumber);

    void onGoogleHomeValidated(boolean isActivationAllowed, String serialNumber);

    void onFlumeValidated(boolean isActivationAllowed, String serialNumber);

    void onAlexaNamesSynced();

    void onGoogleHomeNamesSynced();
}
