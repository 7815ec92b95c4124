/*
 * Drives a controller settings screen. It builds grouped FormField lists from the loaded
 * controller, keeps those fields in step with replies from the controller and the cloud, and sends
 * edited values back on save. loadController looks up the controller and sends status requests,
 * then prepareListData fills listDataHeader and listDataChild, which the view shows through its
 * adapter. Replies arrive in didUpdateDataFromRPC and communicationFailure and write into fields
 * by fixed positions inside each group, so those positions must match the order in which the
 * prepare methods add fields. Anonymous and inner FormField subclasses capture this presenter and
 * change the controller, the notification sets and the pending connected home status as the user
 * edits. save leads to executeSave, which sends every updated field and then stores the controller
 * locally.
 */
package com.zaltatro.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.CountryCodes;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.SerializedRBController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.universal.CDTAckNak;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBFlowSensorDataRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;
import com.zaltatro.rainbirdlib.utilities.JSONResourceReadingUtility;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.ControllerSettingsAdapter;
import com.zaltatro.ui.ProgramEditActivity;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;
import com.zaltatro.ui.uiHelpers.FormField;

import callbacks.ControllerSettingsCallbacks;

import org.joda.time.DateTime;

import org.joda.time.base.AbstractDateTime;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControllerSettingsPresenterImplRF extends BasePresenterImpl<ControllerSettingsCallbacks> implements ControllerSettingsPresenter, UpdateFromRPC {

    /**
     * Used as the log tag and as the source label in analytics exception reports.
     */
    private static final String TAG = "ControllerSettingsPresenterImplRF";

    /**
     * Positions inside the weather settings group built by prepareWeatherSettingsFields, where 0
     * is the country field and 1 the zip field. executeSave reads the four forecast values from
     * these slots, so the constants must follow that method's add order.
     */
    private static final int WEATHER_SETTINGS_ENABLED_INDEX = 2;
    private static final int WEATHER_SETTINGS_PROBABILITY_INDEX = 3;
    private static final int WEATHER_SETTINGS_RAIN_AMOUNT_INDEX = 4;
    private static final int WEATHER_SETTINGS_RAIN_DELAY_INDEX = 5;

    /**
     * Fields whose validate() runs in onValidateFields: every controller info field, plus the zip
     * field of the weather group. prepareInfoFields and prepareWeatherSettingsFields fill it.
     */
    private final ArrayList<FormField> fieldsToValidate = new ArrayList<>();
    /**
     * Both error codes hold the same value, so a code alone does not tell the two services apart;
     * communicationFailure routes on the company id of the pending status instead.
     */
    public static final int ALEXA_EMAIL_ALREADY_EXISTS_FAILURE = -32001;
    public static final int GOOGLE_HOME_EMAIL_ALREADY_EXISTS_FAILURE = -32001;
    /**
     * Static, so every presenter instance shares it. prepareListData clears it and adds one id per
     * group it builds, in the order 0, 2, 3, 1, 4, 5, 6, 7, leaving out the ids of optional groups
     * the controller type lacks.
     */
    public static ArrayList<Integer> settingsHeadersEnabled = new ArrayList<>();

    /**
     * After prepareNotificationFields runs, this refers to the controller's own notification list;
     * getNotificationSettingIndex searches it and executeSave hands it back to the controller.
     */
    private ArrayList<NotificationSetting> notificationSettings;
    /**
     * A static list reused for the simulstations group. prepareSimulstationsSettings clears and
     * refills it, and the same object is stored in listDataChild, so resetSimulstationsList
     * changes what the screen shows.
     */
    private static ArrayList<FormField> simulstationsList = new ArrayList<>();
    /**
     * Set after the first program-level hydraulic warning, so that dialog appears once per
     * presenter.
     */
    private Boolean isProgramWarningAlreadyShown = false;
    protected SharedPreferences sharedPreferences;
    /**
     * Zip and country as edited but not yet sent. The country field and the zip field each update
     * their own buffer and read the other buffer when sending, so either field can send the pair.
     * originalZipCode holds the stored zip only when these fields sit in the controller info
     * group.
     */
    private String originalZipCode, bufferedZipCode, bufferedCountryCode;
    /**
     * The connected home status whose change is in flight. The result and failure handlers read it
     * to pick the view callback, and the failure path resets its status to 0.
     */
    private RBConnectedHomeStatus<?> connectedHomeStatusUpdating = null;
    protected int alarmDotComStatus, alarmConnectedIndex;
    /**
     * Assigned while the groups are built and written later by reply handlers; each stays null
     * until its prepare method has run.
     */
    private FormField flowSensorUpdateField = null, flowSensorButtonField = null, rainSensorUpdateField = null;
    protected boolean hideSimulstationsWarningDialog;
    /**
     * Which service asked for the last name sync, 1 or 2 as passed to
     * syncCustomProgramAndStationNames; the UPDATE_CUSTOM_NAMES reply uses it to choose the view
     * callback. 0 means no sync was asked for.
     */
    private int syncRequestedServiceId = 0;

    /**
     * Maps each group title to its fields. It is built as a LinkedHashMap, so iteration follows
     * the order in which groups were added; listDataHeader holds the same titles as a list.
     */
    private HashMap<String, ArrayList<FormField>> listDataChild;
    private ArrayList<String> listDataHeader;

    /**
     * Sorted sets of notification command codes to switch on and to switch off, without
     * duplicates. Toggling a notification moves its code from one set to the other, and
     * executeSave sends each non-empty set as a list.
     */
    private final Set<String> notificationsToSet;
    private final Set<String> notificationsToRemove;

    /**
     * Stores the callbacks as view. The two notification sets are made once here, so they keep
     * their contents across later loadController calls.
     */
    public ControllerSettingsPresenterImplRF(ControllerSettingsCallbacks callbackHandler) {
        this.view = callbackHandler;
        notificationsToRemove = new TreeSet<>();
        notificationsToSet = new TreeSet<>();
    }

    /**
     * Wi-Fi settings may be changed only while the phone talks to the controller over its access
     * point.
     */
    @Override
    public boolean canChangeWifiSettings() {
        return RPCRequestManager.getInstance().isControllerOnAP();
    }

    /**
     * Failures of any call other than SET_CONNECTED_HOME_STATUS go straight to the view together
     * with the current groups. A connected home failure that arrives while no status is pending is
     * dropped without telling the view.
     */
    @Override
    public void communicationFailure(RPCCall call, JSONObject request, String result) {
        // A failure on a connected home update is routed by provider: company id 1 is Alexa, 2 is
        // Google Home, 3 is Flume, any other is alarm.com. The pending status is reset to 0 afterwards. When the error
        // body cannot be parsed, the error code stays 0.
        if (call == RPCCall.SET_CONNECTED_HOME_STATUS && connectedHomeStatusUpdating != null) {
            // The error body is parsed as JSON for its code; for example, a body whose code is
            // -32001 passes -32001 on. The view also receives the status that was being requested.
            if (connectedHomeStatusUpdating.companyId == 1) {
                int errorCode = 0;
                try {
                    JSONObject errorResponse = new JSONObject(result);
                    errorCode = errorResponse.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                view.onAlexaResult(connectedHomeStatusUpdating.status, errorCode);
                connectedHomeStatusUpdating.status = 0;
            } else if (connectedHomeStatusUpdating.companyId == 2) {
                int errorCode = 0;
                try {
                    JSONObject errorResponse = new JSONObject(result);
                    errorCode = errorResponse.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                view.onGoogleHomeResult(connectedHomeStatusUpdating.status, errorCode);
                connectedHomeStatusUpdating.status = 0;
            } else if (connectedHomeStatusUpdating.companyId == 3) {
                int errorCode = 0;
                try {
                    JSONObject errorResponse = new JSONObject(result);
                    errorCode = errorResponse.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                view.onFlumeResult(connectedHomeStatusUpdating.status, errorCode);
                connectedHomeStatusUpdating.status = 0;
            } else {
                // The alarm path carries no error code; the view only learns that the change
                // failed, along with the status that was attempted.
                view.onAlarmComResult(false, connectedHomeStatusUpdating.status);
                connectedHomeStatusUpdating.status = 0;
            }
        } else if (call != RPCCall.SET_CONNECTED_HOME_STATUS) {
            // The view gets the request, the raw result and the current groups, and decides itself
            // how to report the failure.
            view.onCommunicationFailure(call, request, result, alarmDotComStatus, listDataChild);
        }
    }

    /**
     * Dispatches each successful reply by call type. Any exception thrown while a reply is handled
     * is reported to analytics and shown as an unknown error, so a malformed reply does not reach
     * the caller.
     */
    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse rpcResponse) {
        try {
            ControllerSettingsAdapter adapter = view.getSettingsAdapter();
            Context context = ZaltaTroApplication.getContext();

            // Tunnel replies come in two shapes: a SIPRPCResponse carries a standard command such
            // as time or date, and anything else is a raw custom command payload.
            if (call == RPCCall.TUNNEL_SIP) {
                if (rpcResponse instanceof SIPRPCResponse) {
                    handleTunnelCommandResponse(rpcResponse);
                } else {
                    handleCustomSIPCommands(rpcResponse);
                }
            } else if (call == RPCCall.GET_ZIP_CODE) {
                try {
                    JSONObject zipCodeResponse = new JSONObject(rpcResponse.getResult());
                    String zipCode = zipCodeResponse.getString("code");
                    String countryCode = zipCodeResponse.getString("country");
                    getController().getControllerInfo().setZipCode(zipCode);
                    getController().getControllerInfo().setCountryCode(countryCode);
                    String displayableZipCode = CountryCodes.formatZipCodeForDisplay(countryCode, zipCode);
                    // Index 1 of the weather group is the zip field. The reply's code and country
                    // are stored on the controller and shown formatted for that country; if the
                    // reply has no zip fields, the old value stays.
                    FormField formField = ((ArrayList<FormField>) adapter.getChildrenByGroup().get(context.getString(R.string.weatherSettings))).get(1);
                    formField.setFieldValue(displayableZipCode);
                } catch (JSONException e) {
                    //Just leave the old value in the UI
                }
            } else if (call == RPCCall.SET_PASSWORD) {
                //Do nothing, but prevent from falling through
            } else if (call == RPCCall.SET_FORECASTED_RAIN_VALUES) {
                // Closes the progress indicator shown while the forecast values were sent.
                view.onProgressFinished();
            } else if (call == RPCCall.GET_CONNECTED_HOME_STATUS) {
                // Only the position of the entry whose name starts with "alarm", ignoring case, is
                // kept; setAlarmDotComStatus later uses that position to flip the field back. The
                // connected home group is then rebuilt from ZaltaTro.connectedHomeStatuses.
                try {
                    JSONObject payload = new JSONObject(rpcResponse.getResult());
                    JSONArray connectedHomeStatus = payload.getJSONArray("ConnectedStatus");
                    for (int index = 0; index < connectedHomeStatus.length(); ++index) {
                        JSONObject statusObject = connectedHomeStatus.getJSONObject(index);
                        ConnectedStatus status = new ConnectedStatus(statusObject.optString("Name"), statusObject.optInt("Status"), statusObject.optBoolean("Enabled"));
                        if (status.name.toLowerCase().startsWith("alarm")) {
                            alarmConnectedIndex = index;
                        }
                    }
                    prepareConnectedHomeFields(getController().getControllerInfo());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (call == RPCCall.GET_CONNECTED_HOME_STATUSV2) {
                //Do nothing, but prevent from falling through
            } else if (call == RPCCall.GET_SERVER_MODE) {
                // Fills the controller's network info in place from the reply; the settings list
                // is refreshed only while the phone is on the access point.
                GsonBuilder gsonBuilder = new GsonBuilder();
                JSONResourceReadingUtility.populate(gsonBuilder, rpcResponse.getResult(), RBNetworkInfo.class, getController().getControllerInfo().getNetworkInfo());
                if (RPCRequestManager.getInstance().isControllerOnAP()) {
                    view.refreshSettings();
                }
            } else if (call == RPCCall.GET_WIFI_PARAMS) {
                onUpDateWifiParamsFromJson(rpcResponse.getResult(), adapter, false);
            } else if (call == RPCCall.GET_AUTO_QUEUE_LIST) {

                // After entry 0, the queue list must hold each of the type's auto queue commands.
                // If it is shorter, every command is written at positions 1 to n. If it is long
                // enough and this reply is for entry 0, entries 1 to listLength - 1 are requested
                // one by one. For example, with 3 commands, listLength 2 leads to 3 writes, and
                // listLength 4 at index 0 leads to 3 reads.
                try {
                    JSONObject resultJson = new JSONObject(rpcResponse.getResult());

                    int listLength = resultJson.getInt("listLength");
                    int queueIndex = resultJson.getInt("index");
                    ControllerType controllerType = getController().getType();

                    if (listLength < getController().getType().getAutoQueueCommands().length + 1) {

                        String[] autoQueueCommands = controllerType.getAutoQueueCommands();

                        for (int i = 0; i < autoQueueCommands.length; ++i) {
                            boolean isAutoInc = controllerType.isCommandAutoInc(autoQueueCommands[i]);
                            RPCRequestManager.getInstance().setAutoQueueList(autoQueueCommands[i], i + 1, isAutoInc, this);
                        }
                    } else if (queueIndex == 0) {
                        if (listLength > 1) {
                            for (int i = 1; i < listLength; ++i) {
                                RPCRequestManager.getInstance().getAutoQueueList(i, this);
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            } else if (call == RPCCall.SET_CONNECTED_HOME_STATUS) {
                // The view judges from the raw reply how the pending connected home change went.
                view.onConnectedHomeStatus(getController(), connectedHomeStatusUpdating, rpcResponse.getResult());
            } else if (call == RPCCall.UPDATE_CUSTOM_NAMES) {
                // The id recorded by syncCustomProgramAndStationNames picks the callback; with 0
                // nothing is reported.
                if (syncRequestedServiceId == 1) {
                    view.onAlexaNamesSynced();
                } else if (syncRequestedServiceId == 2) {
                    view.onGoogleHomeNamesSynced();
                }
            }

        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
            Log.d(TAG, "Unknoww onFailure 6");
            view.showUnknownError();
        }
    }

    /**
     * Asks the controller for flow sensor data. The reply comes back through
     * handleCustomSIPCommands as a universal message whose first response object is
     * RBFlowSensorDataRequestResponse.
     */
    public void getFlowSensorData() {
        UniversalRequestManager.getInstance().getFlowSensorData(getController(), this);
    }

    /**
     * Parses a raw tunnel reply whose data field is a hex string. The first two characters select
     * the command; for an acknowledge reply, the next two characters name the command being
     * acknowledged. Null responses and null results are ignored, and any parse or lookup error
     * shows an unknown error.
     */
    protected void handleCustomSIPCommands(RPCResponse rpcResponse) {

        if (rpcResponse != null && rpcResponse.getResult() != null) {
            try {
                JSONObject payload = new JSONObject(rpcResponse.getResult());

                String sipCode = payload.getString("data");
                sipCode = sipCode.substring(0, 2);

                SIPCommandKeys command = SIPCommandKeys.codeToCommand.get(sipCode);

                if (command == SIPCommandKeys.ACKNOWLEDGE_RESPONSE) {

                    sipCode = payload.getString("data");
                    sipCode = sipCode.substring(2, 4);
                    command = SIPCommandKeys.codeToCommand.get(sipCode);
                }

                // Characters 2 to 4 hold the state in hex. "01" turns monitoring on, and any other
                // value, such as "00", turns it off; both flow fields and the view are then
                // brought in line.
                if (command == SIPCommandKeys.FLOW_MONITOR_STATUS_RESPONSE) {
                    //flow returned
                    String command_response = payload.getString("data");
                    command_response = command_response.substring(2, 4);
                    int returnedState = Integer.parseInt(command_response, 16);
                    getController().setFlowMonitorEnabled(returnedState == 1);
                    getController().setFlowMonitorEnabled(getController().isFlowMonitorEnabled());
                    flowSensorUpdateField.setFieldValue(getController().isFlowMonitorEnabled() ? "true" : "false");
                    flowSensorButtonField.setFieldValue(getController().isFlowMonitorEnabled() ? "true" : "false");
                    view.onSettingsUpdated(getController().isFlowMonitorEnabled());

                } else if (command == SIPCommandKeys.FLOW_MONITOR_STATUS_SET_REQUEST || command == SIPCommandKeys.FLOW_MONITOR_STATUS_SET_RESPONSE) {
                    // A set request or set response only tells the view that the status changed;
                    // the fields are left as they are.
                    view.onFlowMonitorStatusChanged();
                } else if (command == SIPCommandKeys.RETRIEVE_SCHEDULE_RESPONSE) {

                } else if (command == SIPCommandKeys.UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE) {

                    // The whole data string goes to the universal processor, and an ACK is only
                    // logged. When the first response object is flow sensor data or station flow,
                    // array slot i is written to station i + 1, and slots for stations the
                    // controller lacks are skipped.
                    String command_response = payload.getString("data");
                    UniversalResponseProcessor universalResponseProcessor = new UniversalResponseProcessor(getController().getType());
                    UniversalPayloadResponse response = universalResponseProcessor.processResponse(command_response);
                    if (response != null && response.summaryAckNack == CDTAckNak.ACK_OK) {
                        Log.d("UniversalMessage", "ACK_OK");
                    }

                    if (response != null && response.responseObjects != null && response.responseObjects.size() > 0) {

                        // The class is compared exactly, so a subclass of either response type
                        // would match neither branch.
                        if (response.responseObjects.get(0).getClass() == RBFlowSensorDataRequestResponse.class) {

                            RBFlowSensorDataRequestResponse flowSensorDataResponse = (RBFlowSensorDataRequestResponse) response.responseObjects.get(0);

                            for (int i = 0; i < flowSensorDataResponse.flowLearnedByStation.length; ++i) {
                                RBStation thisStation = getController().getStationWithNumber(i + 1);

                                if (thisStation != null) {
                                    thisStation.getFlow().flowLearned = flowSensorDataResponse.flowLearnedByStation[i];
                                }
                            }
                        } else if (response.responseObjects.get(0).getClass() == RBStationFlowRequestResponse.class) {

                            RBStationFlowRequestResponse flowSensorDataResponse = (RBStationFlowRequestResponse) response.responseObjects.get(0);

                            for (int i = 0; i < flowSensorDataResponse.flowRates.length; ++i) {
                                RBStation thisStation = getController().getStationWithNumber(i + 1);

                                if (thisStation != null) {
                                    thisStation.getFlow().flowRate = flowSensorDataResponse.flowRates[i];
                                }
                            }
                        }
                    } else if (command_response.length() > 52) {
                        //This is the response to the request for rain sensor status
                        String rainSensorRaw = command_response.substring(command_response.length() - 1);
                        // Only the last character counts: "0" sets the rain sensor flag true and
                        // anything else sets it false, so data ending in "1" gives false. The rain
                        // sensor field and the view are updated to match.
                        getController().setRainSensor(rainSensorRaw.equals("0"));
                        rainSensorUpdateField.setFieldValue(getController().isRainSensor() ? "true" : "false");
                        view.updateRainSensor(getController().isRainSensor());

                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Unknown onFailure 4");
                view.showUnknownError();
            }
        }
    }

    /**
     * Does nothing when the id has no controller, and the view is not told. Otherwise it seeds
     * notificationsToSet from the enabled settings, because prepareNotificationFields reads that
     * set for the toggle values. It then sends the time and date requests, plus flow monitor and
     * rain sensor reads for types that have them, builds the groups and hands them to the view.
     * The replies write into fields and adapter groups that are created here.
     */
    @Override
    public void loadController(long controllerID) {
        setController(ControllerManager.getInstance().getController(controllerID));
        if (getController() != null) {
            for (NotificationSetting notification : getController().getNotificationSettings()) {
                if (notification.isEnabled()) {
                    notificationsToSet.add(notification.getSipCommand());
                }
            }
            getControllerDateAndTime();
            if (getController().getType().isUniversalBased() && !getController().getType().isISKController()) {
                loadFlowMonitorStatus();
            }
            if (getController().getType().isUseHomepageLayout()) {
                loadRainSensorStatus();
            }
            prepareListData();
            view.onControllerLoaded(getController(), listDataChild, listDataHeader);
        }
    }

    /**
     * Fills the network info (unless updatingAP is set) and the access point config from the JSON,
     * then copies values by position into the network settings group and, unless updatingAP is
     * set, into the network info group. The MAC address read first is written back, so the reply
     * never replaces it.
     */
    @Override
    public void onUpDateWifiParamsFromJson(String rpcResult, ControllerSettingsAdapter adapter, boolean updatingAP) {
        String originalMacAddress = getController().getControllerInfo().getNetworkInfo().getOriginalMacAddress();
        Context context = ZaltaTroApplication.getContext();
        if (!updatingAP) JSONResourceReadingUtility.populate(new GsonBuilder(), rpcResult, RBNetworkInfo.class, getController().getControllerInfo().getNetworkInfo());
        JSONResourceReadingUtility.populate(new GsonBuilder(), rpcResult, RBAccessPointConfig.class, getController().getControllerInfo().getAccessPointConfig());

        //restore the original MAC address
        getController().getControllerInfo().getNetworkInfo().setMacAddress(originalMacAddress);
        // A stick id longer than RBController.MAC_LENGTH marks the MAC check as done.
        if (getController().getControllerInfo().getNetworkInfo().getStickId() != null && getController().getControllerInfo().getNetworkInfo().getStickId().length() > RBController.MAC_LENGTH) {
            getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
        }
        // Security options are matched on their string value, and the first match wins. A JSON
        // error anywhere in this block, such as a missing key, sets wifi security to NONE.
        try {

            JSONObject wifiParamsResult = new JSONObject(rpcResult);
            for (RBAccessPointConfig.SecurityOption securityOption : RBAccessPointConfig.SecurityOption.values()) {
                if (securityOption.getValue().equals(wifiParamsResult.getString("wifiSecurity"))) {
                    getController().getControllerInfo().getAccessPointConfig().setWifiSecurity(securityOption);
                    break;
                }
            }
            for (RBAccessPointConfig.SecurityOption securityOption : RBAccessPointConfig.SecurityOption.values()) {
                if (securityOption.getValue().equals(wifiParamsResult.getString("apSecurity"))) {
                    getController().getControllerInfo().getAccessPointConfig().setApSecurity(securityOption);
                    break;
                }
            }
        } catch (JSONException e) {
            getController().getControllerInfo().getAccessPointConfig().setWifiSecurity(RBAccessPointConfig.SecurityOption.NONE);
        }


        getController().getControllerInfo().getNetworkInfo().setMacAddress(originalMacAddress);
        RBAccessPointConfig apConfig = getController().getControllerInfo().getAccessPointConfig();

        ArrayList<FormField> networkSettings = (ArrayList<FormField>) adapter.getChildrenByGroup().get(context.getString(R.string.networkSettings));
        // Positions follow prepareNetworkSettingFields: 0 idle timeout, 1 SSID, 2 password, 3
        // security.
        networkSettings.get(0).setFieldValue("" + apConfig.getApTimeoutIdle());
        networkSettings.get(1).setFieldValue(apConfig.getWifiSsid());
        networkSettings.get(2).setFieldValue(apConfig.getWifiPassword());
        networkSettings.get(3).setFieldValue(apConfig.getWifiSecurity().name());
        if (!updatingAP) {
            RBNetworkInfo partialNetworkInfo = getController().getControllerInfo().getNetworkInfo();
            ArrayList<FormField> networkFields = (ArrayList<FormField>) adapter.getChildrenByGroup().get(context.getString(R.string.networkInfo));
            //ip address
            String localIP = partialNetworkInfo.getLocalIpAddress();
            // A leading slash on the IP is removed, so "/a.b.c.d" shows as "a.b.c.d". The other
            // positions follow prepareNetworkInfoFields.
            networkFields.get(0).setFieldValue(localIP.contains("/") ? localIP.substring(1) : localIP);
            //subnet mask
            networkFields.get(1).setFieldValue(partialNetworkInfo.getLocalNetMask());
            //default gateway
            networkFields.get(2).setFieldValue(partialNetworkInfo.getLocalGateway());
            //stick mac address
            networkFields.get(3).setFieldValue(partialNetworkInfo.getMacAddressForDisplay());
            //stick version heading
            networkFields.get(4).setFieldValue(partialNetworkInfo.getDisplayableStickVersion());
        }
    }

    /**
     * Runs each tracked field's validate(). Fields report problems through InputValidator.addError
     * rather than through a return value.
     */
    @Override
    public void onValidateFields() {
        for (FormField field : fieldsToValidate) {
            field.validate();
        }
    }

    /**
     * Flips the given connected home field between "true" and "false" and redraws, undoing a
     * toggle that could not be applied. Any value other than "false" (ignoring case) becomes
     * "false".
     */
    private void resetConnectedHomeFieldValue(int fieldIndex) {
        ArrayList<FormField> connectedHomeFields = listDataChild.get(ZaltaTroApplication.getContext().getString(R.string.connectedHome));
        FormField field = connectedHomeFields.get(fieldIndex);
        if (field.getFieldValue().equalsIgnoreCase("false")) {
            field.setFieldValue("true");
        } else {
            field.setFieldValue("false");
        }
        view.notifyAdapterChanged();
    }

    /**
     * Hands executeSave to the base class's requestOnReconnect together with the controller's
     * network info, instead of sending at once.
     */
    @Override
    public void save() {
        requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), this::executeSave);
    }

    /**
     * Sends every change, then saves the controller locally. An error while sending is caught by
     * the inner block, so the local update, the refresh, the timestamp and onControllerSaved still
     * run; only errors after that reach the outer handler.
     */
    private void executeSave() {
        try {
            Context context = ZaltaTroApplication.getContext();
            ArrayList<FormField> controllerInfo = listDataChild.get(context.getString(R.string.controllerInfo));
            //Format the controller info values before sending them
            if (controllerInfo != null) {
                // For the zip fields this rewrites bufferedZipCode, which their sendUpdatedValue
                // then sends.
                for (FormField controllerGroupFields : controllerInfo) {
                    controllerGroupFields.formatUpdatedValue();
                }
            }

            try {
                String notificationKey = context.getString(R.string.notifications);
                // A null list is replaced by an empty one before the controller takes it.
                if (notificationSettings == null) {
                    notificationSettings = new ArrayList<>();
                }
                getController().setNotificationSettings(notificationSettings);
                // The notifications group is saved by sending the two code sets with the device
                // token stored under "notification_token", or an empty string when there is none.
                // Every other group sends its updated fields one by one.
                for (Map.Entry<String, ArrayList<FormField>> entry : listDataChild.entrySet()) {
                    if (entry.getKey().equals(notificationKey)) {
                        String controllerMac = getController().getControllerInfo().getNetworkInfo().getMacAddress();
                        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("notification_token", "");
                        if (!notificationsToSet.isEmpty()) {
                            ArrayList<String> list = new ArrayList<>(notificationsToSet);
                            RPCRequestManager.getInstance().setNotifications(controllerMac, list, token, this);
                        }
                        if (!notificationsToRemove.isEmpty()) {
                            ArrayList<String> list = new ArrayList<>(notificationsToRemove);
                            RPCRequestManager.getInstance().removeNotification(controllerMac, list, token, false, this);
                        }
                    } else {
                        // The password field is held back so it can be sent before the other
                        // updated fields of its group.
                        ArrayList<FormField> fieldsWithUpdatesToSend = new ArrayList<>();
                        FormField controllerPasswordField = null;
                        for (FormField field : entry.getValue()) {
                            if (field.isUpdated()) {
                                if (field.getFieldName().equals(context.getString(R.string.controllerPassword))) {
                                    controllerPasswordField = field;
                                } else {
                                    fieldsWithUpdatesToSend.add(field);
                                }
                            }
                        }

                        //send the password before the other updated fields
                        if (controllerPasswordField != null) {
                            controllerPasswordField.sendUpdatedValue();
                        }

                        for (FormField field : fieldsWithUpdatesToSend) {
                            // The zip is also written to the controller info from the raw field
                            // value before the field sends.
                            if (field.getFieldName().equals(context.getString(R.string.controllerZip))) {
                                getController().getControllerInfo().setZipCode(field.fieldValue);
                            }
                            field.sendUpdatedValue();
                        }
                    }
                }

                // Any updated field in the group sends the whole simulstations state once. Field 0
                // sets the controller maximum to 2 or 1, and field j + 1 sets program j. For
                // example, fields true, false, true give a controller maximum of 2, program 0 a
                // maximum of 1 and program 1 a maximum of 2.
                ArrayList<FormField> fields = listDataChild.get(context.getString(R.string.simulstations));

                if (fields != null) {
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).isUpdated()) {
                            boolean globalSimulstations = fields.get(0).fieldValue.equals("true");
                            getController().setSimulstationsMax(globalSimulstations ? 2 : 1);
                            ArrayList<RBProgram> enabledPrograms = ((RBProgramBasedController) getController()).getPrograms();
                            for (int j = 0; j < enabledPrograms.size(); j++) {
                                RBProgram program = enabledPrograms.get(j);
                                boolean simulstationsEnabled = fields.get(j + 1).fieldValue.equals("true");
                                program.setSimulstationsMax(simulstationsEnabled ? 2 : 1);
                            }
                            UniversalRequestManager.getInstance().setSimulstationsSettings(getController(), this);
                            break;
                        }
                    }
                }

                // The weather group follows the same pattern. A change in any field from the
                // enabled switch onward rereads all four forecast values from their positions and
                // sends them in one request. A non-numeric value makes parseInt or parseFloat
                // throw, which the inner catch handles.
                fields = listDataChild.get(context.getString(R.string.weatherSettings));
                if (fields != null) {
                    for (int i = WEATHER_SETTINGS_ENABLED_INDEX; i < fields.size(); i++) {
                        if (fields.get(i).isUpdated()) {
                            getController().rainForecastEnabled = fields.get(WEATHER_SETTINGS_ENABLED_INDEX).fieldValue.equals("true");
                            getController().rainForecastProbability = Integer.parseInt(fields.get(WEATHER_SETTINGS_PROBABILITY_INDEX).fieldValue);
                            getController().rainForecastPredicted = Float.parseFloat(fields.get(WEATHER_SETTINGS_RAIN_AMOUNT_INDEX).fieldValue);
                            getController().rainForecastDays = Integer.parseInt(fields.get(WEATHER_SETTINGS_RAIN_DELAY_INDEX).fieldValue);
                            RPCRequestManager.getInstance().setForecastedRainValues(getController().getControllerInfo().getNetworkInfo().getMacAddress(), getController().rainForecastEnabled, getController().rainForecastProbability, getController().rainForecastPredicted, getController().rainForecastDays, this);
                            break;
                        }
                    }
                }

                // Universal-based types get the sensor bypass, which is the inverse of the rain
                // sensor flag, and all of them except ISK also get the flow monitor state. Other
                // types send the ESPME global info page, but only when their custom processing is
                // ESPMESIPProcessing.
                if (getController().getType().isUniversalBased()) {
                    //send the global sensor bypass
                    UniversalRequestManager.getInstance().setGlobalSensorBypass(!getController().isRainSensor(), this);

                    if (!getController().getType().isISKController()) {
                        RPCRequestManager.getInstance().setFlowMonitorStatus(getController().isFlowMonitorEnabled(), this);
                    }
                } else {
                    if (getController().getCustomSIPProcessing() instanceof ESPMESIPProcessing) {
                        ESPMESIPProcessing espmeCustomProcessing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                        RPCRequestManager.getInstance().createCustomCommandRequest(espmeCustomProcessing.generateGlobalInfoPage(), this);
                    }
                }
            } catch (Exception e) {
                ZaltaTro.sendAnalyticsException(TAG, "onObjectLoaded", e);
                Log.d(TAG, "Unknown onFailure 1");
                view.showUnknownError();
            }

            // These local steps run whether or not sending failed.
            ControllerManager.getInstance().updateController(getController());
            ControllerManager.getInstance().updateStationsAndPrograms(getController());
            view.refreshSettings();
            ControllerTimestamps.recordControllerChange(getController());
            view.onControllerSaved(getController());
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "onSave", e);
            Log.d(TAG, "Unknoww onFailure 2");
            view.showUnknownError();
        }
    }

    /**
     * The reply arrives in handleCustomSIPCommands as FLOW_MONITOR_STATUS_RESPONSE.
     */
    private void loadFlowMonitorStatus() {
        RPCRequestManager.getInstance().getFlowMonitorStatus(this);
    }

    /**
     * Universal-based types read the global sensor bypass. Program-based types send a get-schedule
     * command with argument 0 through ESPMESIPProcessing, and a failed cast or request is only
     * printed. Other types request nothing.
     */
    private void loadRainSensorStatus() {
        if (getController().getType().isUniversalBased()) {
            UniversalRequestManager.getInstance().getGlobalSensorBypass(this);
        } else {
            try {
                if (getController().getType().isProgramBased()) {
                    ESPMESIPProcessing espmeCustomProcessing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                    RPCRequestManager.getInstance().createCustomCommandRequest(espmeCustomProcessing.createGetScheduleCommand(0), this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the flow sensor group, with the installed toggle at position 0 and the
     * change-settings button at position 1; both start from the controller's flow monitor flag.
     * handleCustomSIPCommands keeps both fields in step with the controller's reply.
     */
    private void prepareFlowSensorSettings() {
        ArrayList<FormField> fields = new ArrayList<>();

        Context context = ZaltaTroApplication.getContext();
        String header = context.getString(R.string.flowSensorSettings);

        // The button only opens the flow sensor screen while monitoring is on; otherwise a tap
        // just stores the value.
        flowSensorButtonField = new FormField(context.getString(R.string.changeFlowSettings), getController().isFlowMonitorEnabled() ? "true" : "false", 0) {
            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                if (getController().isFlowMonitorEnabled()) {
                    ControllerSettingsPresenterImplRF.this.view.openFlowSensor();
                }
            }
        };

        // The toggle updates the controller, tells the view, sends the new state through
        // setFlowMonitorStatus and mirrors the value into the button field.
        flowSensorUpdateField = new FormField(context.getString(R.string.flowSensorInstalled), getController().isFlowMonitorEnabled() ? "true" : "false", 0) {
            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                getController().setFlowMonitorEnabled(value.equals("true"));
                getController().setFlowMonitorEnabled(value.equals("true"));
                ControllerSettingsPresenterImplRF.this.view.onFlowMonitorStatusChanged();
                ControllerSettingsPresenterImplRF.this.view.onSettingsSaved(value.equals("true"));
                setFieldValue(value);
                ControllerSettingsPresenterImplRF.this.setFlowMonitorStatus(value.equals("true"));
                flowSensorButtonField.setFieldValue(value);
            }
        };

        fields.add(flowSensorUpdateField);
        fields.add(flowSensorButtonField);

        listDataHeader.add(header);
        listDataChild.put(header, fields);
    }

    /**
     * Builds the weather group in the order country, zip, forecast switch, probability, amount,
     * delay; the WEATHER_SETTINGS constants and the GET_ZIP_CODE handler rely on this order. The
     * country and zip fields share the buffered values, and only the zip field is added to
     * fieldsToValidate.
     */
    private void prepareWeatherSettingsFields(RBControllerInfo info) {
        ArrayList<FormField> fields = new ArrayList<>();
        Context context = ZaltaTroApplication.getContext();
        String header = context.getString(R.string.weatherSettings);

        String zipcode = info.getZipCode();
        String countryCode = info.getCountryCode();

        // Seeds the shared buffers with the stored values, so sending one field before the other
        // is edited still sends a full pair.
        bufferedZipCode = zipcode;
        bufferedCountryCode = countryCode;

        String displayableZipCode = CountryCodes.formatZipCodeForDisplay(countryCode, zipcode, false);

        fields.add(new FormField(context.getString(R.string.controllerCountry), info.getCountryCode(), 0) {

            // Sends this field's country with whatever zip is buffered, so a country change on its
            // own still sends the zip.
            @Override
            public void sendUpdatedValue() {
                String countryCode = fieldValue;
                String zipCode = bufferedZipCode;
                getController().getControllerInfo().setZipCode(zipCode);
                getController().getControllerInfo().setCountryCode(countryCode);
                RPCRequestManager.getInstance().setZipCode(getController().getControllerInfo().getZipCode(), getController().getControllerInfo().getCountryCode(), ControllerSettingsPresenterImplRF.this);
            }

            @Override
            public void updateControllerWithValue(String countryCode, View view) {
                super.updateControllerWithValue(countryCode, view);
                setFieldValue(countryCode);
                bufferedCountryCode = countryCode;
            }
        });

        FormField zipCode = new FormField(context.getString(R.string.controllerZip), displayableZipCode, 8) {

            // Normalises the buffered zip only when it is longer than 6 characters: spaces and
            // hyphens are removed and letters are upper-cased, so "a1b 2c3" becomes "A1B2C3".
            // Shorter values stay as typed.
            @Override
            public void formatUpdatedValue() {
                String zip = bufferedZipCode;
                String country = bufferedCountryCode;

                if (country.equals("PT")) {
                    if (zip.length() > 4) {
                        zip = zip.substring(0, 4);
                    }
                }

                if (zip.length() > 6) {
                    zip = zip.replace(" ", "");
                    zip = zip.replace("-", "");
                    zip = zip.toUpperCase();
                    bufferedZipCode = zip;
                }
            }

            // Sends the buffered pair. For NL and CA, spaces are removed first, so "1234 AB" is
            // sent as "1234AB", while the controller info keeps the spaced form.
            @Override
            public void sendUpdatedValue() {
                String zipCode = bufferedZipCode;
                String countryCode = bufferedCountryCode;
                getController().getControllerInfo().setZipCode(zipCode);
                getController().getControllerInfo().setCountryCode(countryCode);
                String code = countryCode.equals("NL") || countryCode.equals("CA") ? zipCode.replace(" ", "") : zipCode;
                RPCRequestManager.getInstance().setZipCode(code, countryCode, ControllerSettingsPresenterImplRF.this);
            }

            @Override
            public void updateControllerWithValue(String zipCode, View view) {
                super.updateControllerWithValue(zipCode, view);
                setFieldValue(zipCode);
                bufferedZipCode = zipCode;
            }

            // Checks the buffered zip against the buffered country, so a country change alters
            // what counts as valid.
            @Override
            public void validate() {
                String zip = bufferedZipCode;
                String country = bufferedCountryCode;
                if (!InputValidator.isValidPostalCode(zip, country)) {
                    InputValidator.addError(context.getString(R.string.invalidZip));
                }
            }
        };
        // The buffer is reset to the displayed, country-formatted value, and the field length
        // follows the stored country.
        bufferedZipCode = zipCode.getFieldValue();
        zipCode.setFieldLength(CountryCodes.zipCodeLength(getController().getControllerInfo().getCountryCode()));
        fields.add(zipCode);
        // Each forecast field writes its parsed value into the controller on every change;
        // executeSave still rereads all of them from the fields before sending.
        fields.add(new FormField(context.getString(R.string.forecastedRainSwitch), Boolean.toString(getController().rainForecastEnabled), 0) {
            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                setFieldValue(value);
                getController().rainForecastEnabled = value.equals("true");
            }
        });
        fieldsToValidate.add(zipCode);

        fields.add(new FormField(context.getString(R.string.forecastedProbabilitySegment), Integer.toString(getController().rainForecastProbability), 0) {
            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                setFieldValue(value);
                getController().rainForecastProbability = Integer.parseInt(value);
            }
        });

        fields.add(new FormField(context.getString(R.string.forecastedAmountSegment), Float.toString(getController().rainForecastPredicted), 0) {
            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                setFieldValue(value);
                getController().rainForecastPredicted = Float.parseFloat(value);
            }
        });

        fields.add(new FormField(context.getString(R.string.delayDueToForecastSegment), Integer.toString(getController().rainForecastDays), 0) {
            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                setFieldValue(value);
                getController().rainForecastDays = Integer.parseInt(value);
            }
        });

        listDataHeader.add(header);
        listDataChild.put(header, fields);
    }

    /**
     * Builds the controller info group and returns the controller info for the other prepare
     * methods. The order is name; then country and zip, only when the type lacks weather settings
     * or is ISK; then password, time, date, and the optional firmware and rain sensor fields.
     * handleTunnelCommandResponse relies on this order to find time and date at 2 and 3, or at 4
     * and 5 when the zip pair is present.
     */
    private RBControllerInfo prepareInfoFields() {
        RBControllerInfo info = getController().getControllerInfo();
        //build group of Controller Info
        ArrayList<FormField> fields = new ArrayList<>();
        Context context = ZaltaTroApplication.getContext();
        //Add the controller name now
        fields.add(new FormField(context.getString(R.string.controllerName), getController().getName(), 20) {
            @Override
            public void sendUpdatedValue() {
                getController().setName(fieldValue);
            }

            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                setFieldValue(value);
            }
        });
        //set the country code and zip here when there are no weather settings
        if (!getController().getType().isSupportsWeatherSettings() || getController().getType().isISKController()) {
            String zipCode = info.getZipCode();
            String country = info.getCountryCode();

            // originalZipCode is set only in this branch; the zip validate below compares against
            // it.
            originalZipCode = zipCode;
            bufferedZipCode = zipCode;
            bufferedCountryCode = country;

            String displayableZipCode = CountryCodes.formatZipCodeForDisplay(country, zipCode, false);
            fields.add(new FormField(context.getString(R.string.controllerCountry), info.getCountryCode(), 0) {

                @Override
                public void sendUpdatedValue() {
                    String countryCode = fieldValue;
                    String zipCode = bufferedZipCode;
                    getController().getControllerInfo().setZipCode(zipCode);
                    getController().getControllerInfo().setCountryCode(countryCode);
                    RPCRequestManager.getInstance().setZipCode(getController().getControllerInfo().getZipCode(), getController().getControllerInfo().getCountryCode(), ControllerSettingsPresenterImplRF.this);
                }

                @Override
                public void updateControllerWithValue(String countryCode, View view) {

                    super.updateControllerWithValue(countryCode, view);
                    setFieldValue(countryCode);
                    bufferedCountryCode = countryCode;
                }
            });

            FormField zipCode2 = new FormField(context.getString(R.string.controllerZip), displayableZipCode, 8) {

                @Override
                public void formatUpdatedValue() {
                    String zip = bufferedZipCode;
                    String country = bufferedCountryCode;

                    if (country.equals("PT")) {
                        if (zip.length() > 4) {
                            zip = zip.substring(0, 4);
                        }
                    }

                    if (zip.length() > 6) {
                        zip = zip.replace(" ", "");
                        zip = zip.replace("-", "");
                        zip = zip.toUpperCase();
                        bufferedZipCode = zip;
                    }
                }

                @Override
                public void sendUpdatedValue() {
                    String zipCode = bufferedZipCode;
                    String countryCode = bufferedCountryCode;
                    getController().getControllerInfo().setZipCode(zipCode);
                    getController().getControllerInfo().setCountryCode(countryCode);
                    String code = countryCode.equals("NL") || countryCode.equals("CA") ? zipCode.replace(" ", "") : zipCode;
                    RPCRequestManager.getInstance().setZipCode(code, countryCode, ControllerSettingsPresenterImplRF.this);
                }

                @Override
                public void updateControllerWithValue(String zipCode, View view) {

                    super.updateControllerWithValue(zipCode, view);
                    setFieldValue(zipCode);
                    bufferedZipCode = zipCode;
                }

                // Apart from the postal code check, a valid zip that differs from originalZipCode
                // deletes the controller's stored weather through ControllerManager. This happens
                // during validation, before any save.
                @Override
                public void validate() {
                    String zip = bufferedZipCode;
                    String country = bufferedCountryCode;
                    if (!InputValidator.isValidPostalCode(zip, country)) {
                        InputValidator.addError(context.getString(R.string.invalidZip));
                    } else if (!originalZipCode.equals(zip)) {
                        ControllerManager.getInstance().deleteWeatherForController(getController());
                    }
                }
            };
            bufferedZipCode = zipCode2.getFieldValue();
            zipCode2.setFieldLength(CountryCodes.zipCodeLength(getController().getControllerInfo().getCountryCode()));
            fields.add(zipCode2);
        }

        // On send, lockout tries of 5 and a timeout of 15 are stored and sent with the new
        // password. An edit equal to the stored password is ignored, and validate needs at least 4
        // characters, so "123" adds the passwordsChars error.
        fields.add(new FormField(context.getString(R.string.controllerPassword), info.getPassword(), 16) {
            @Override
            public void sendUpdatedValue() {
                ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.controllerSettingsScreen, "Password changed");
                getController().getControllerInfo().setPassword(fieldValue);
                getController().getControllerInfo().setLockoutTimeout(15);
                getController().getControllerInfo().setLockoutTries(5);
                RPCRequestManager.getInstance().setPassword(getController().getControllerInfo().getPassword(), 5, 15, ControllerSettingsPresenterImplRF.this);
            }

            @Override
            public void updateControllerWithValue(String password, View view) {
                if (!password.equals(getController().getControllerInfo().getPassword())) {
                    super.updateControllerWithValue(password, view);
                    setFieldValue(password);
                }
            }

            @Override
            public void validate() {
                if (fieldValue.length() < 4) {
                    InputValidator.addError(context.getString(R.string.passwordsChars, 4));
                }
            }
        });

        // Parses the field in the app's time format and sends the minutes since midnight, so 14:30
        // becomes 870. A value that does not parse is logged and reported, and nothing is sent.
        fields.add(new FormField(
                context.getString(R.string.controllerTime), getController().getControllerInfo().getTimeString(), 0) {
            @Override
            public void sendUpdatedValue() {
                try {
                    AbstractDateTime parsedTime = DateTime.parse(fieldValue, org.joda.time.format.DateTimeFormat.forPattern(StringUtils.getTimeFormat())); // throws IllegalArgumentException
                    getController().getControllerInfo().setTime(parsedTime.getMinuteOfDay());
                    RPCRequestManager.getInstance().setControllerTime(getController().getControllerInfo().getTime(), ControllerSettingsPresenterImplRF.this);
                } catch (IllegalArgumentException e) {
                    Log.e(ControllerSettingsPresenterImplRF.TAG, e.getMessage());
                    ZaltaTro.sendAnalyticsException(ControllerSettingsPresenterImplRF.TAG, "ControllerSettings", e);
                }
            }

            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                setFieldValue(value);
            }
        });
        // Parses the field as a medium-style date, stores its epoch milliseconds and sends them as
        // a long. A parse error is only logged and reported.
        DateUpdateField controllerDate = new DateUpdateField(context.getString(R.string.controllerDate), getController().getControllerInfo().getDateString(), 0) {
            @Override
            public void sendUpdatedValue() {
                try {
                    BigInteger milliseconds = BigInteger.valueOf(DateTime.parse(fieldValue, org.joda.time.format.DateTimeFormat.mediumDate()).getMillis()); // throws IllegalArgumentException
                    getController().getControllerInfo().setDate(milliseconds);
                    RPCRequestManager.getInstance().setControllerDate(getController().getControllerInfo().getDate().longValue(), ControllerSettingsPresenterImplRF.this);
                } catch (IllegalArgumentException e) {
                    Log.e(ControllerSettingsPresenterImplRF.TAG, e.getMessage());
                    ZaltaTro.sendAnalyticsException(ControllerSettingsPresenterImplRF.TAG, "ControllerSettings", e);
                }
            }

            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                setFieldValue(value);
            }
        };

        {
            // Upper and lower bounds for the date field; the lower bound differs for
            // universal-based types. DateUpdateField only carries these values and does not check
            // them itself.
            controllerDate.maximumValidDate = new DateTime().withDate(2039, 12, 21);

            if (getController().getType().isUniversalBased()) {
                controllerDate.minimumValidDate = new DateTime().withDate(2018, 1, 1);
            } else {
                controllerDate.minimumValidDate = new DateTime().withDate(2015, 7, 15);
            }
        }
        fields.add(controllerDate);

        // Shown for universal-based types and for types that report firmware. ESP2WIRE appends the
        // first module's version after a slash, so controller 3.2 with module 1.5 reads "3.2/1.5";
        // with no modules or a null first module, the second part is "0.0".
        if (getController().getType().isUniversalBased() || getController().getType().isReportFirmwareNonUniversal()) {
            if (getController().getType().isESP2WIRE()) {
                //get the firmware version of the first module
                int stickMajor = 0;
                int stickMinor = 0;
                if (!getController().getModules().isEmpty()) {
                    com.zaltatro.rainbirdlib.model.Module stick = (com.zaltatro.rainbirdlib.model.Module) getController().getModules().get(0);
                    if (stick != null) {
                        stickMajor = stick.firmwareVersionMajor;
                        stickMinor = stick.firmwareVersionMinor;
                    }
                }
                fields.add(new FormField(context.getString(R.string.firmwareVersion), String.format("%d.%d/%d.%d", info.majorFirmwareVersion, info.minorFirmwareVersion, stickMajor, stickMinor), 64) {

                });
            } else {
                fields.add(new FormField(context.getString(R.string.firmwareVersion), String.format("%d.%d", info.majorFirmwareVersion, info.minorFirmwareVersion), 64) {

                });
            }
        }


        // Only homepage-layout types get a rain sensor field. A change tells the view at once, and
        // sending reads the field's own value and passes it through synchRainSensorStatus.
        if (getController().getType().isUseHomepageLayout()) {
            rainSensorUpdateField = new FormField(context.getString(R.string.rainSensor), getController().isRainSensor() ? "true" : "false", 0) {
                @Override
                public void sendUpdatedValue() {
                    boolean rainSensor = rainSensorUpdateField.getFieldValue().equals("true");
                    getController().setRainSensor(rainSensor);
                    ControllerSettingsPresenterImplRF.this.synchRainSensorStatus(rainSensor);
                }

                @Override
                public void updateControllerWithValue(String value, View view) {
                    super.updateControllerWithValue(value, view);
                    ControllerSettingsPresenterImplRF.this.view.onNotificationsUpdated();
                    ControllerSettingsPresenterImplRF.this.view.updateRainSensor(value.equals("true"));
                    setFieldValue(value);
                }
            };
            fields.add(rainSensorUpdateField);
        }

        String headerName = context.getString(R.string.controllerInfo);
        listDataHeader.add(headerName);
        listDataChild.put(headerName, fields);
        // Every field of this group is validated, including read-only ones such as firmware.
        fieldsToValidate.addAll(fields);
        return info;
    }

    /**
     * Builds the simulstations group in the static simulstationsList: a global toggle at position
     * 0 and, for program-based types, one toggle per program at i + 1, tagged with i. Both kinds
     * refuse changes when the controller has a master valve; they uncheck the toggle and show a
     * warning. Casting view to Context requires the callbacks object to be a Context.
     */
    private void prepareSimulstationsSettings() {
        Context context = ZaltaTroApplication.getContext();
        String header = context.getString(R.string.simulstations);
        if (simulstationsList == null) {
            simulstationsList = new ArrayList<>();
        }
        simulstationsList.clear();

        // Turning global off drops the controller and every program to a maximum of 1, saves,
        // clears all toggles and refreshes. Turning it on sets the controller maximum to 2, saves
        // and shows the global warning; programs are not raised.
        FormField global = new FormField(context.getString(R.string.global), getController().isSimulstationsEnabled() ? "true" : "false", 0) {
            @Override
            public void updateControllerWithValue(String value, View view) {
                super.updateControllerWithValue(value, view);
                if (!getController().hasMasterValve()) {
                    setFieldValue(value);
                    if (value.equals("false")) {
                        getController().setSimulstationsMax(1);
                        ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getPrograms();
                        for (int i = 0; i < programs.size(); i++) {
                            RBProgram program = programs.get(i);
                            program.setSimulstationsMax(1);
                        }
                        ControllerManager.getInstance().updateController(getController());
                        ControllerManager.getInstance().updateStationsAndPrograms(getController());
                        resetSimulstationsList();
                        ControllerSettingsPresenterImplRF.this.view.refreshSettings();
                    } else {
                        getController().setSimulstationsMax(2);
                        ControllerManager.getInstance().updateController(getController());
                        simulstationsGlobalWarning((Context) ControllerSettingsPresenterImplRF.this.view);
                    }
                    setFieldValue(value);
                } else {
                    ((ToggleButton) view).setChecked(false);
                    ProgramEditActivity.showSimulstationsWarning((Context) ControllerSettingsPresenterImplRF.this.view);
                }
            }
        };

        simulstationsList.add(global);
        if (getController().getType().isProgramBased()) {
            ArrayList<RBProgram> enabledPrograms = ((RBProgramBasedController) getController()).getPrograms();
            for (int i = 0; i < enabledPrograms.size(); i++) {
                RBProgram program = enabledPrograms.get(i);
                // A program starts enabled only if global is on and its maximum is above 1, and
                // its maximum is snapped to 2 or 1 to match. For example, global on with a program
                // maximum of 3 gives true and a maximum of 2.
                boolean simulstationsEnabled = getController().isSimulstationsEnabled() && program.getSimulstationsMax() > 1;
                program.setSimulstationsMax(simulstationsEnabled ? 2 : 1);
                FormField enabledField = new FormField(getProgramName(i), simulstationsEnabled ? "true" : "false", 0) {
                    @Override
                    public void updateControllerWithValue(String value, View view) {
                        super.updateControllerWithValue(value, view);
                        // A program toggle sticks only while the controller maximum is above 1;
                        // otherwise it is unchecked again. The hydraulic warning appears on the
                        // first enable only.
                        if (!getController().hasMasterValve()) {
                            if (getController().getSimulstationsMax() > 1) {
                                setFieldValue(value);
                                if (value.equals("true") && !isProgramWarningAlreadyShown) {
                                    simulstationHydraulicWarning((Context) ControllerSettingsPresenterImplRF.this.view);
                                    isProgramWarningAlreadyShown = true;
                                }
                            } else {
                                ((ToggleButton) view).setChecked(false);
                            }
                        } else {
                            ((ToggleButton) view).setChecked(false);
                            ProgramEditActivity.showSimulstationsWarning((Context) ControllerSettingsPresenterImplRF.this.view);
                        }
                    }
                };
                enabledField.setTagValue(i);
                simulstationsList.add(enabledField);
            }
        }
        listDataHeader.add(header);
        listDataChild.put(header, simulstationsList);
    }

    /**
     * The replies come back as SIPRPCResponse tunnel replies for handleTunnelCommandResponse; a
     * failure to send is only logged.
     */
    private void getControllerDateAndTime() {
        try {
            RPCRequestManager rpcRequestManager = RPCRequestManager.getInstance();
            rpcRequestManager.createCommandRequest(SIPCommandKeys.CURRENT_TIME_REQUEST, this);
            rpcRequestManager.createCommandRequest(SIPCommandKeys.CURRENT_DATE_REQUEST, this);
        } catch (Exception e) {
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Sets every simulstations toggle to "false"; it is called after global is turned off.
     */
    private void resetSimulstationsList() {
        if (simulstationsList != null && simulstationsList.size() > 0) {
            for (FormField field : simulstationsList) {
                field.setFieldValue("false");
            }
        }
    }

    /**
     * Requests time, date and server mode; a failure shows an unknown error and is reported to
     * analytics.
     */
    private void getStateOfController() {
        try {
            RPCRequestManager rpcRequestManager = RPCRequestManager.getInstance();
            rpcRequestManager.createCommandRequest(SIPCommandKeys.CURRENT_TIME_REQUEST, this);
            rpcRequestManager.createCommandRequest(SIPCommandKeys.CURRENT_DATE_REQUEST, this);
            rpcRequestManager.getServerMode(this);
        } catch (Exception e) {
            Log.d(TAG, "Unknoww onFailure 3");
            view.showUnknownError();
            ZaltaTro.sendAnalyticsException(TAG, "getStateOfController", e);
        }
    }

    /**
     * Decodes standard tunnel replies for time, date and rain sensor state, then writes them into
     * the controller and the screen. Any exception shows an unknown error.
     */
    private void handleTunnelCommandResponse(RPCResponse rpcResponse) {
        try {
            Context context = ZaltaTroApplication.getContext();
            ControllerSettingsAdapter adapter = view.getSettingsAdapter();

            SIPRPCResponse sipResponse = (SIPRPCResponse) rpcResponse;
            // Time and date sit at positions 4 and 5 of the controller info group, or at 2 and 3
            // when the type has weather settings and is not ISK, because prepareInfoFields then
            // leaves out country and zip.
            int dateFieldIndex = 5;
            int timeFieldIndex = 4;

            if (getController().getType().isSupportsWeatherSettings() && !getController().getType().isISKController()) {
                dateFieldIndex = 3;
                timeFieldIndex = 2;
            }

            JSONObject response = new JSONObject(rpcResponse.getResult());
            String statusData = response.getString("data");
            SIPCommandKeys command = SIPCommandKeys.codeToCommand.get(statusData.substring(0, 2));

            if (command == SIPCommandKeys.CURRENT_TIME_REQUEST || command == SIPCommandKeys.CURRENT_TIME_RESPONSE) {
                TunnelSIPResponse sipResponse1 = RPCTunnelSIP.decodeTunnelSIPResponse(sipResponse.getResult(), sipResponse.getSentCommand());
                // The field is refreshed from the stored value even when decoding reports an
                // error, so the screen keeps the last known time.
                if (sipResponse1.getError() == null) {
                    // Hour and minute arrive as hex, so "0E" and "1E" give 14 and 30, which is
                    // stored as 14 * 60 + 30 = 870 minutes and saved.
                    int hours = Integer.valueOf((String) sipResponse1.getReturnedValues().get("hour"), 16);
                    int minutes = Integer.valueOf((String) sipResponse1.getReturnedValues().get("minute"), 16);
                    getController().getControllerInfo().setTime((hours * 60L) + minutes);
                    ControllerManager.getInstance().updateController(getController());
                    Log.d(TAG, String.format("Controller Time (from controller) set in DB to: " + getController().getControllerInfo().getTimeString()));
                }
                ArrayList<FormField> controllerInfo = (ArrayList<FormField>) adapter.getChildrenByGroup().get(context.getString(R.string.controllerInfo));
                //set the new value for the controller time
                controllerInfo.get(timeFieldIndex).setFieldValue(getController().getControllerInfo().getTimeString());
            } else if (command == SIPCommandKeys.CURRENT_DATE_REQUEST || command == SIPCommandKeys.CURRENT_DATE_RESPONSE) {
                TunnelSIPResponse sipResponse1 = RPCTunnelSIP.decodeTunnelSIPResponse(sipResponse.getResult(), sipResponse.getSentCommand());
                // Date decoding and storage are left to RPCResponseManager; the date field then
                // shows whatever date the controller info holds.
                if (sipResponse1.getError() == null) {
                    RPCResponseManager.getInstance().handleDateResponse(getController(), sipResponse1);
                }
                ArrayList<FormField> controllerInfo = (ArrayList<FormField>) adapter.getChildrenByGroup().get(context.getString(R.string.controllerInfo));
                //set the new value for the controller date
                controllerInfo.get(dateFieldIndex).setFieldValue(getController().getControllerInfo().getDateString());
            } else if (command == SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE_RESPONSE) {
                TunnelSIPResponse sipResponse1 = RPCTunnelSIP.decodeTunnelSIPResponse(sipResponse.getResult(), sipResponse.getSentCommand());
                // A sensorState of hex "01" means true, and anything else means false.
                boolean rainSensorState = Integer.valueOf((String) sipResponse1.getReturnedValues().get("sensorState"), 16) == 1;
                getController().setRainSensor(rainSensorState);
                rainSensorUpdateField.setFieldValue(getController().isRainSensor() ? "true" : "false");
                view.updateRainSensor(getController().isRainSensor());
            }
        } catch (Exception e) {
            Log.d(TAG, "Unknoww onFailure 5");
            view.showUnknownError();
        }
    }

    /**
     * Builds the connected home group only when the stored country code is US, CA, GB, AU or IN;
     * other countries get no group. Fields come from ZaltaTro.connectedHomeStatuses keys 0 to 3,
     * skipping null entries, and key 0 is used only for types that support it.
     */
    private void prepareConnectedHomeFields(RBControllerInfo info) {
        if (getController().getControllerInfo().getCountryCode().equals("US") || getController().getControllerInfo().getCountryCode().equals("CA") || getController().getControllerInfo().getCountryCode().equals("GB") || getController().getControllerInfo().getCountryCode().equals("AU") || getController().getControllerInfo().getCountryCode().equals("IN")) {

            ArrayList<FormField> fields = new ArrayList<>();

            if (getController().getType().isSupportedAlarmDotCom()) {
                RBConnectedHomeStatus templateParams = ZaltaTro.connectedHomeStatuses.get(0);
                if (templateParams != null) {
                    // A status of 1 shows as "true", and any other status shows as "false".
                    String status = templateParams.status == 1 ? "true" : "false";
                    fields.add(new FormField(ZaltaTroApplication.getContext().getString(R.string.alarmCom), status, 0) {
                        @Override
                        public void updateControllerWithValue(String value, View view) {
                            super.updateControllerWithValue(value, view);
                            setFieldValue(value);
                            setAlarmDotComStatus(Boolean.parseBoolean(value));
                        }
                    });
                }
            }


            RBConnectedHomeStatus alexaParams = ZaltaTro.connectedHomeStatuses.get(1);
            if (alexaParams != null) {
                FormField alexaField = new AlexaUpdateField(ZaltaTroApplication.getContext().getString(R.string.amazon_alexa), alexaParams.status == 1 ? "true" : "false", 0, ((RBConnectedHomeStatus.RBAlexaParams) alexaParams.params).email, alexaParams.enabled);
                fields.add(alexaField);
            }

            RBConnectedHomeStatus googleParams = ZaltaTro.connectedHomeStatuses.get(2);
            if (googleParams != null) {
                FormField googleField = new GoogleUpdateField(ZaltaTroApplication.getContext().getString(R.string.google_home), googleParams.status == 1 ? "true" : "false", 0, ((RBConnectedHomeStatus.RBGoogleHomeParams) googleParams.params).email, googleParams.enabled);
                fields.add(googleField);
            }

            RBConnectedHomeStatus flumeParams = ZaltaTro.connectedHomeStatuses.get(3);
            if (flumeParams != null) {
                FormField flumeField = new FlumeUpdateField(ZaltaTroApplication.getContext().getString(R.string.flume), flumeParams.status == 1 ? "true" : "false", 0, ((RBConnectedHomeStatus.RBFlumeParams) flumeParams.params).auth_code, flumeParams.enabled);
                fields.add(flumeField);
            }

            String header = ZaltaTroApplication.getContext().getString(R.string.connectedHome);
            // The method runs at load and again after GET_CONNECTED_HOME_STATUS, so the header is
            // added once and the field list is replaced.
            if (!listDataHeader.contains(header)) {
                listDataHeader.add(header);
            }
            listDataChild.put(header, fields);
        }
    }

    /**
     * Read-only network info group in the order IP, netmask, gateway, MAC, stick version;
     * onUpDateWifiParamsFromJson rewrites these fields by position.
     */
    private void prepareNetworkInfoFields(RBControllerInfo info) {
        RBNetworkInfo rawNetworkInfo = info.getNetworkInfo();
        ArrayList<FormField> fields = new ArrayList<>();

        String localIP = rawNetworkInfo.getLocalIpAddress();
        Context context = ZaltaTroApplication.getContext();

        //add all the network fields now

        //ip address
        fields.add(new FormField(context.getString(R.string.wifiIpAddress), localIP.contains("/") ? localIP.substring(1) : localIP, 0) {

        });

        //subnet mask
        fields.add(new FormField(context.getString(R.string.subnetMask), rawNetworkInfo.getLocalNetMask(), 0) {

        });

        //default gateway
        fields.add(new FormField(context.getString(R.string.defaultGateway), rawNetworkInfo.getLocalGateway(), 0) {

        });

        //stick mac address
        fields.add(new FormField(context.getString(R.string.stickMacAddress), rawNetworkInfo.getMacAddressForDisplay(), 0) {

        });

        //stick version heading
        fields.add(new FormField(context.getString(R.string.stickVersionHeading), rawNetworkInfo.getDisplayableStickVersion(), 0) {

        });

        String headerName = context.getString(R.string.networkInfo);

        listDataHeader.add(headerName);
        listDataChild.put(headerName, fields);
    }

    /**
     * Network settings group with idle timeout, SSID, password, security and a change Wi-Fi entry,
     * in that order. The SSID label is padded with a space on each side.
     */
    private void prepareNetworkSettingFields(RBControllerInfo info) {
        RBAccessPointConfig apConfig = info.getAccessPointConfig();
        ArrayList<FormField> fields = new ArrayList<>();
        String apSsidFormat = " %s ";
        Context context = ZaltaTroApplication.getContext();

        //add all the network fields now
        fields.add(new FormField(context.getString(R.string.hotspotTimeoutMins), "" + apConfig.getApTimeoutIdle(), 2) {

        });

        fields.add(new FormField(String.format(apSsidFormat, context.getString(R.string.wifiSSID)), apConfig.getWifiSsid(), 32) {

        });
        // The password is shown empty while the phone is on the access point.
        String password = RPCRequestManager.getInstance().isControllerOnAP() ? "" : apConfig.getWifiPassword();

        fields.add(new FormField(context.getString(R.string.wifiPassword), password, 64) {

        });

        fields.add(new FormField(context.getString(R.string.wifiSecurity), apConfig.getWifiSecurity().name(), 0) {

        });

        // This entry only opens the Wi-Fi settings and stores nothing; its value is set to "true"
        // after construction.
        FormField changeWifi = new FormField(context.getString(R.string.changeWifi), "", 0) {
            @Override
            public void updateControllerWithValue(String value, View view) {
                ControllerSettingsPresenterImplRF.this.view.openWifiSettings();
            }
        };
        changeWifi.setFieldValue("true");
        fields.add(changeWifi);

        String headerName = context.getString(R.string.networkSettings);

        listDataHeader.add(headerName);
        listDataChild.put(headerName, fields);
    }

    /**
     * Builds one toggle per notification the type offers, reusing the controller's
     * NotificationSetting for each code or appending a new one marked as needing an update.
     * Toggles start from notificationsToSet, and changes move codes between notificationsToSet and
     * notificationsToRemove, which executeSave sends.
     */
    private void prepareNotificationFields() {
        ArrayList<FormField> fields = new ArrayList<>();
        Context context = ZaltaTroApplication.getContext();
        String controllerToken = PreferenceManager.getDefaultSharedPreferences(context).getString("notification_token", "");

        // ETO notifications stay available only if some program has weather correction, or for
        // non-program types the controller itself has it. Otherwise an enabled NSN_ETO setting is
        // switched off and queued for removal.
        boolean disableEtoNotification = true;
        if (getController().getType().isProgramBased()) {
            ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getPrograms();
            for (RBProgram program : programs) {
                if (program.isWeatherCorrectionEnabled()) {
                    disableEtoNotification = false;
                    break;
                }
            }
        } else {
            disableEtoNotification = !getController().isWeatherCorrectionEnabled();
        }
        if (disableEtoNotification) {
            //find the ETO setting and if it's enabled then set it to disabled.
            ArrayList<NotificationSetting> notificationSettings = getController().getNotificationSettings();
            for (NotificationSetting setting : notificationSettings) {
                if (setting.getSipCommand().equals("NSN_ETO") && setting.isEnabled()) {
                    setting.setEnabled(false);
                    notificationsToRemove.add(setting.getSipCommand());
                    break;
                }
            }
        }

        LinkedHashMap<String, String> notifications = getController().getType().getNotifications();
        notificationSettings = getController().getNotificationSettings();

        int stationValueIncremental = 0;
        // ESP2WIRE adds one entry whose code is the station error request code followed by "00".
        // The entry is put into the map returned by getNotifications.
        if (getController().getType().isESP2WIRE()) {
            notifications.put(SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode() + "00", ZaltaTroApplication.getContext().getString(R.string.shortDetected));
        }
        /** flow notifications are only shown for ESP_ME3 and ESP_2WIRE */
        boolean disableFlowNotifications = !(getController().getType() == ControllerType.ESP_ME3 || getController().getType() == ControllerType.ESP_2WIRE);
        for (Map.Entry<String, String> entry : notifications.entrySet()) {
            NotificationSetting notify;
            // The index must be looked up after notificationSettings has been assigned above,
            // because getNotificationSettingIndex searches that field.
            int index = getNotificationSettingIndex(entry.getKey());
            if (index >= 0) {
                notify = notificationSettings.get(index);
            } else {
                notify = new NotificationSetting(false, entry.getKey(), (int) getController().getId());
                notify.setNeedsUpdate(true);
                notificationSettings.add(notify);
            }
            NotificationSetting autoQueueCommand = notify;
            // Flow notifications are skipped for other types before stationValue is taken, so
            // stationValue counts only the toggles that are shown and matches each toggle's
            // position in the group.
            if (disableFlowNotifications && (autoQueueCommand.getSipCommand().equals("NSN_FLOW_LOW") || autoQueueCommand.getSipCommand().equals("NSN_FLOW_HIGH"))) {
                continue;
            }
            final int stationValue = stationValueIncremental++;
            final boolean hideEto = disableEtoNotification;
            String value = notificationsToSet.contains(entry.getKey()) ? "true" : "false";
            FormField formField = new FormField(entry.getValue(), value, 0) {
                @Override
                public void updateControllerWithValue(String value, View view) {
                    super.updateControllerWithValue(value, view);
                    // Without a stored device token, the setting is switched off, neither set
                    // changes and the view is not told.
                    if (controllerToken.isEmpty()) {
                        autoQueueCommand.setEnabled(false);
                        return;
                    } else if (Boolean.parseBoolean(value)) {
                        if (autoQueueCommand.getSipCommand().equals("NSN_ETO") && hideEto) {
                            autoQueueCommand.setEnabled(false);
                            ControllerSettingsPresenterImplRF.this.view.showNotificationUnavailable(view, autoQueueCommand.getSipCommand());
                            return;
                        } else if ((autoQueueCommand.getSipCommand().equals("NSN_FLOW_LOW") && (!(getController().isFlowMonitorEnabled() && ((RBProgramBasedController) getController()).isFlowLearned())))) {
                            autoQueueCommand.setEnabled(false);
                            ControllerSettingsPresenterImplRF.this.view.showNotificationUnavailable(view, autoQueueCommand.getSipCommand());
                            return;
                        } else if ((autoQueueCommand.getSipCommand().equals("NSN_FLOW_HIGH") && (!(getController().isFlowMonitorEnabled() && ((RBProgramBasedController) getController()).isFlowLearned())))) {
                            autoQueueCommand.setEnabled(false);
                            ControllerSettingsPresenterImplRF.this.view.showNotificationUnavailable(view, autoQueueCommand.getSipCommand());
                            return;
                        } else {
                            autoQueueCommand.setEnabled(true);
                            notificationsToSet.add(autoQueueCommand.getSipCommand());
                            notificationsToRemove.remove(autoQueueCommand.getSipCommand());
                        }
                    } else {
                        autoQueueCommand.setEnabled(false);

                        notificationsToRemove.add(autoQueueCommand.getSipCommand());
                        notificationsToSet.remove(autoQueueCommand.getSipCommand());
                    }
                    // Reports the resulting state at this toggle's position.
                    ControllerSettingsPresenterImplRF.this.view.setNotificationFieldValue(stationValue, String.valueOf(autoQueueCommand.isEnabled()));
                }
            };
            fields.add(formField);
        }

        String headerName = context.getString(R.string.notifications);

        listDataHeader.add(headerName);
        listDataChild.put(headerName, fields);
    }

    /**
     * Returns the position of the first setting with this code, or -1 when there is none. It reads
     * the notificationSettings field, so that field must already be set.
     */
    private int getNotificationSettingIndex(String sipCommand) {
        for (NotificationSetting setting : notificationSettings) {
            if (setting.getSipCommand().equals(sipCommand)) {
                return notificationSettings.indexOf(setting);
            }
        }
        return -1;
    }

    /**
     * Maps 0 to 3 to the short program names A to D; any other number falls back to A, so 5 gives
     * pgmA.
     */
    private String getName(int programNumber) {
        switch (programNumber) {
            case 0:
                return ZaltaTroApplication.getContext().getString(R.string.pgmA);
            case 1:
                return ZaltaTroApplication.getContext().getString(R.string.pgmB);
            case 2:
                return ZaltaTroApplication.getContext().getString(R.string.pgmC);
            case 3:
                return ZaltaTroApplication.getContext().getString(R.string.pgmD);
            default:
                return ZaltaTroApplication.getContext().getString(R.string.pgmA);
        }
    }

    /**
     * Maps 0 to 3 to the program names A to D, with A for any other number.
     * prepareSimulstationsSettings passes the program's list position.
     */
    private String getProgramName(int programNumber) {
        switch (programNumber) {
            case 0:
                return ZaltaTroApplication.getContext().getString(R.string.programA);
            case 1:
                return ZaltaTroApplication.getContext().getString(R.string.programB);
            case 2:
                return ZaltaTroApplication.getContext().getString(R.string.programC);
            case 3:
                return ZaltaTroApplication.getContext().getString(R.string.programD);
            default:
                return ZaltaTroApplication.getContext().getString(R.string.programA);
        }
    }

    /**
     * Starts new header and group collections, rebuilds settingsHeadersEnabled, then builds groups
     * in this order: controller info, flow sensor, simulstations, weather, network settings,
     * network info, notifications, connected home. Groups the type lacks are skipped. Controller
     * info goes first because its returned info feeds the later groups.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<>();
        listDataChild = new LinkedHashMap<>();
        settingsHeadersEnabled.clear();

        settingsHeadersEnabled.add(0);
        RBControllerInfo rawControllerInfo = prepareInfoFields();

        if (getController().getType().isUniversalBased() && !getController().getType().isISKController()) {
            settingsHeadersEnabled.add(2);
            prepareFlowSensorSettings();
        }

        if (getController().getType().isESP2WIRE()) {
            settingsHeadersEnabled.add(3);
            prepareSimulstationsSettings();
        }

        if (getController().getType().isSupportsWeatherSettings()) {
            settingsHeadersEnabled.add(1);
            prepareWeatherSettingsFields(rawControllerInfo);
        }

        settingsHeadersEnabled.add(4);
        prepareNetworkSettingFields(rawControllerInfo);

        settingsHeadersEnabled.add(5);
        prepareNetworkInfoFields(rawControllerInfo);

        settingsHeadersEnabled.add(6);
        prepareNotificationFields();

        settingsHeadersEnabled.add(7);
        prepareConnectedHomeFields(rawControllerInfo);
    }

    /**
     * Updates the controller first and then sends; the reply is handled as a flow monitor status
     * command.
     */
    public void setFlowMonitorStatus(boolean newStatus) {
        getController().setFlowMonitorEnabled(newStatus);
        RPCRequestManager.getInstance().setFlowMonitorStatus(newStatus, this);
    }

    /**
     * Stores the flag, then sends it: universal-based types send the inverse as the bypass, and
     * program-based types send the ESPME global info page. Other types only keep the flag locally.
     */
    public void synchRainSensorStatus(boolean isRainSensor) {
        getController().setRainSensor(isRainSensor);
        if (getController().getType().isUniversalBased()) {
            UniversalRequestManager.getInstance().setGlobalSensorBypass(!isRainSensor, this);
            return;
        }
        if (!getController().getType().isProgramBased()) return;
        ESPMESIPProcessing espmeCustomProcessing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
        RPCRequestManager.getInstance().createCustomCommandRequest(espmeCustomProcessing.generateGlobalInfoPage(), this);
    }

    /**
     * Shows a non-cancelable dialog whose single OK button just dismisses it.
     */
    private void simulstationsGlobalWarning(final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getString(R.string.simulstations));
        alertDialogBuilder.setMessage(context.getString(R.string.simulstationsGlobalWarning));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(context.getString(R.string.ok), null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void simulstationHydraulicWarning(final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getString(R.string.simulstations));
        alertDialogBuilder.setMessage(context.getString(R.string.simulstationsHydraulicWarning));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(context.getString(R.string.ok), null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

//region Alexa
    public class AlexaUpdateField extends FormField {
        /**
         * Connected home field for company id 1. email holds the address being edited, and enabled
         * comes from the status entry. The status object is fetched lazily from
         * ZaltaTro.connectedHomeStatuses and cached.
         */
        public String email;
        public boolean enabled;
        private RBConnectedHomeStatus<RBConnectedHomeStatus.RBAlexaParams> alexaParams = null;

        public AlexaUpdateField(String fieldName, String fieldValue, int fieldType, String email, boolean enabled) {
            super(fieldName, fieldValue, fieldType);
            this.email = email;
            this.enabled = enabled;
        }

        private RBConnectedHomeStatus<RBConnectedHomeStatus.RBAlexaParams> getAlexaParams() {
            if (alexaParams == null) {
                alexaParams = (RBConnectedHomeStatus<RBConnectedHomeStatus.RBAlexaParams>) ZaltaTro.connectedHomeStatuses.get(1);
            }
            return alexaParams;
        }

        /**
         * Requires a status entry at key 1.
         */
        public boolean isActive() {
            RBConnectedHomeStatus<RBConnectedHomeStatus.RBAlexaParams> alexaParams = getAlexaParams();
            return alexaParams.status == 1;
        }

        /**
         * Shows progress, marks this status as the pending change so the result or failure handler
         * can find it, and sends it with the controller serialised by Gson. Any exception is only
         * printed.
         */
        @Override
        public void sendUpdatedValue() {
            ControllerSettingsPresenterImplRF.this.view.showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.sendingRequest));
            connectedHomeStatusUpdating = alexaParams;
            try {
                SerializedRBController serController = getController().getAsSerializedController();
                String controllerRaw = (new Gson()).toJson(serController);
                RPCRequestManager.getInstance().setConnectedHomeStatus(alexaParams, controllerRaw, ControllerSettingsPresenterImplRF.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The value tells which part changed. The alexa_email string means the email box, so its
         * trimmed text is kept. The amazon_alexa string means the toggle: its checked state sets
         * status 1 or 0, the email is cleared when off, and the change is sent at once. Nothing
         * happens when there is no status entry.
         */
        @Override
        public void updateControllerWithValue(String value, View view) {
            super.updateControllerWithValue(value, view);
            setFieldValue(value);
            if (getAlexaParams() == null) {
                return;
            }
            if (value.equals(ZaltaTroApplication.getContext().getString(R.string.alexa_email))) {
                EditText editText = (EditText) view;
                email = editText.getText().toString().trim();
            } else if (value.equals(ZaltaTroApplication.getContext().getString(R.string.amazon_alexa))) {
                ToggleButton button = (ToggleButton) view;
                alexaParams.status = button.isChecked() ? 1 : 0;
                if (alexaParams.status == 0) {
                    email = "";
                    alexaParams.params.email = "";
                }
                sendUpdatedValue();
            }
        }

        /**
         * Starts a name sync tagged as service 1; a JSON error is only printed.
         */
        public void syncCustomProgramAndStationNames() {
            try {
                ControllerSettingsPresenterImplRF.this.syncCustomProgramAndStationNames(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies the edited email into the status and passes it to the view with the enabled flag.
         */
        @Override
        public void validate() {
            alexaParams = getAlexaParams();
            if (alexaParams != null) {
                alexaParams.params.email = email;
                ControllerSettingsPresenterImplRF.this.view.onAlexaValidated(enabled, alexaParams.params.email);
            }
        }
    }
//endregion

//region Flume
    public class FlumeUpdateField extends FormField {
        /**
         * Connected home field for company id 3. It holds an auth code instead of an email, and
         * the status entry is cached lazily like the other services.
         */
        public String auth_code;
        public boolean enabled;
        private RBConnectedHomeStatus<RBConnectedHomeStatus.RBFlumeParams> flumeParams = null;

        public FlumeUpdateField(String fieldName, String fieldValue, int fieldType, String auth_code, boolean enabled) {
            super(fieldName, fieldValue, fieldType);
            this.auth_code = auth_code;
            this.enabled = enabled;
        }

        private RBConnectedHomeStatus<RBConnectedHomeStatus.RBFlumeParams> getFlumeParams() {
            if (flumeParams == null) {
                flumeParams = (RBConnectedHomeStatus<RBConnectedHomeStatus.RBFlumeParams>) ZaltaTro.connectedHomeStatuses.get(3);
            }
            return flumeParams;
        }

        public boolean isActive() {
            RBConnectedHomeStatus<RBConnectedHomeStatus.RBFlumeParams> flumeParams = getFlumeParams();
            return flumeParams.status == 1;
        }

        @Override
        public void sendUpdatedValue() {
            ControllerSettingsPresenterImplRF.this.view.showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.sendingRequest));
            connectedHomeStatusUpdating = flumeParams;
            try {
                SerializedRBController serController = getController().getAsSerializedController();
                String controllerRaw = (new Gson()).toJson(serController);
                RPCRequestManager.getInstance().setConnectedHomeStatus(flumeParams, controllerRaw, ControllerSettingsPresenterImplRF.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Every change is treated as a toggle and sent at once. Off clears the auth code; on
         * stores a non-empty value as the new code and otherwise keeps the old one.
         */
        @Override
        public void updateControllerWithValue(String value, View view) {
            super.updateControllerWithValue(value, view);
            setFieldValue(value);
            if (getFlumeParams() == null) {
                return;
            }
            ToggleButton button = (ToggleButton) view;
            flumeParams.status = button.isChecked() ? 1 : 0;
            if (flumeParams.status == 0) {
                auth_code = "";
                flumeParams.params.auth_code = "";
            } else if (value != null && !value.isEmpty()) {
                auth_code = value;
                flumeParams.params.auth_code = value;
            }
            sendUpdatedValue();
        }

        @Override
        public void validate() {
            flumeParams = getFlumeParams();
            if (flumeParams != null) {
                flumeParams.params.auth_code = auth_code;
                ControllerSettingsPresenterImplRF.this.view.onFlumeValidated(enabled, flumeParams.params.auth_code);
            }
        }
    }
//endregion

//region Google Home
    public class GoogleUpdateField extends FormField {
        /**
         * Connected home field for company id 2, working like AlexaUpdateField with its status
         * cached from key 2.
         */
        public String email;
        public boolean enabled;
        private RBConnectedHomeStatus<RBConnectedHomeStatus.RBGoogleHomeParams> googleParams = null;

        public GoogleUpdateField(String fieldName, String fieldValue, int fieldType, String email, boolean enabled) {
            super(fieldName, fieldValue, fieldType);
            this.email = email;
            this.enabled = enabled;
        }

        private RBConnectedHomeStatus<RBConnectedHomeStatus.RBGoogleHomeParams> getGoogleParams() {
            if (googleParams == null) {
                googleParams = (RBConnectedHomeStatus<RBConnectedHomeStatus.RBGoogleHomeParams>) ZaltaTro.connectedHomeStatuses.get(2);
            }
            return googleParams;
        }

        public boolean isActive() {
            RBConnectedHomeStatus<RBConnectedHomeStatus.RBGoogleHomeParams> googleParams = getGoogleParams();
            return googleParams.status == 1;
        }

        @Override
        public void sendUpdatedValue() {
            ControllerSettingsPresenterImplRF.this.view.showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.sendingRequest));
            connectedHomeStatusUpdating = googleParams;
            try {
                SerializedRBController serController = getController().getAsSerializedController();
                String controllerRaw = (new Gson()).toJson(serController);
                RPCRequestManager.getInstance().setConnectedHomeStatus(googleParams, controllerRaw, ControllerSettingsPresenterImplRF.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The google_email string reads the trimmed email; the google_home string reads the
         * toggle, clears the email when off and sends at once.
         */
        @Override
        public void updateControllerWithValue(String value, View view) {
            super.updateControllerWithValue(value, view);
            setFieldValue(value);
            if (getGoogleParams() == null) {
                return;
            }
            if (value.equals(ZaltaTroApplication.getContext().getString(R.string.google_email))) {
                EditText editText = (EditText) view;
                email = editText.getText().toString().trim();
            } else if (value.equals(ZaltaTroApplication.getContext().getString(R.string.google_home))) {
                ToggleButton button = (ToggleButton) view;
                googleParams.status = button.isChecked() ? 1 : 0;
                if (googleParams.status == 0) {
                    email = "";
                    googleParams.params.email = "";
                }
                sendUpdatedValue();
            }
        }

        /**
         * Starts a name sync tagged as service 2; a JSON error is only printed.
         */
        public void syncCustomProgramAndStationNames() {
            try {
                ControllerSettingsPresenterImplRF.this.syncCustomProgramAndStationNames(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void validate() {
            googleParams = getGoogleParams();
            if (googleParams != null) {
                googleParams.params.email = email;
                ControllerSettingsPresenterImplRF.this.view.onGoogleHomeValidated(enabled, googleParams.params.email);
            }
        }
    }
//endregion

//region Date
    public class DateUpdateField extends FormField {

        /**
         * Date limits set in prepareInfoFields; nothing in this class checks values against them.
         */
        public DateTime maximumValidDate, minimumValidDate;

        public DateUpdateField(String fieldName, String fieldValue, int fieldType) {
            super(fieldName, fieldValue, fieldType);
        }
    }
//endregion

    private void setAlarmDotComStatus(boolean newStatus) {
        // The status at key 0 becomes the pending change. If it is not enabled, the view shows a
        // contact message and the field at alarmConnectedIndex is flipped back. Otherwise the new
        // status is sent, and a serialisation failure is reported to the view as a failed result.
        RBConnectedHomeStatus params = ZaltaTro.connectedHomeStatuses.get(0);
        connectedHomeStatusUpdating = params;
        if (!params.enabled) {
            view.showCustomDialog(ZaltaTroApplication.getContext().getString(R.string.alarmCom), ZaltaTroApplication.getContext().getString(R.string.contactAlarmCom));
            resetConnectedHomeFieldValue(alarmConnectedIndex);
        } else {
            view.showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.sendingRequest));
            params.status = newStatus ? 1 : 0;
            try {
                SerializedRBController serController = getController().getAsSerializedController();
                String controllerRaw = (new Gson()).toJson(serController);
                RPCRequestManager.getInstance().setConnectedHomeStatus(params, controllerRaw, this);
            } catch (Exception e) {
                view.onAlarmComResult(false, params.status);
            }
        }
    }

    /**
     * Holder for one entry of the connected home reply; only name is read, to find the alarm
     * entry.
     */
    public static class ConnectedStatus {
        public String name;
        public int status;
        public boolean enabled;

        public ConnectedStatus(String name, int status, boolean enabled) {
            this.name = name;
            this.status = status;
            this.enabled = enabled;
        }
    }

    /**
     * Records the service id for the UPDATE_CUSTOM_NAMES reply, then collects non-empty names
     * keyed by number as strings: enabled programs for program-based types, and every station. For
     * example, program 1 named "Front" and an unnamed station 3 give {"1":"Front"} and {}.
     */
    private void syncCustomProgramAndStationNames(int serviceType) throws JSONException {
        syncRequestedServiceId = serviceType;
        JSONObject programNickNames = new JSONObject();
        JSONObject stationNickNames = new JSONObject();
        if (getController().getType().isProgramBased()) {
            ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getEnabledPrograms();
            RBProgram program;
            for (int i = 0, len = programs.size(); i < len; ++i) {
                program = programs.get(i);
                if (program.getName() != null && !program.getName().isEmpty())
                    programNickNames.put(Long.toString(program.getNumber()), program.getName());
            }
        }
        ArrayList<RBStation> stations = getController().getStations();
        RBStation station;
        for (int i = 0, len = stations.size(); i < len; ++i) {
            station = stations.get(i);
            if (station.getName() != null && !station.getName().isEmpty())
                stationNickNames.put(Long.toString(station.getStationNumber()), station.getName());
        }
        // When both maps are empty, no request is sent and the matching synced callback fires at
        // once; service ids other than 1 and 2 get no callback.
        if (programNickNames.length() > 0 || stationNickNames.length() > 0) {
            view.showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.sendingRequest));
            RPCRequestManager.getInstance().updateCustomNames(getController().getControllerInfo().getNetworkInfo().getMacAddress(), getController().getName(), programNickNames, stationNickNames, this);
        } else {
            switch (serviceType) {
                case 1:
                    view.onAlexaNamesSynced();
                    break;
                case 2:
                    view.onGoogleHomeNamesSynced();
                    break;
            }
        }
    }

}
