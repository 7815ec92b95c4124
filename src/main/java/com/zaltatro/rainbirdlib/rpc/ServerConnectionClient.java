package com.zaltatro.rainbirdlib.rpc;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class ServerConnectionClient.java
 *
 * ServerConnectionClient is used to make server requests.
 *
 */
public class ServerConnectionClient {
    private static final String TAG = "ServerConnectionClient";

    protected static final String APP_VERSION="AppVersion";
    protected static final String COMPANY_ID="CompanyId";
    protected static final String COUNTRY_CODE="Country";
    protected static final String CUSTOM_NAME="customName";
    protected static final String FINGERPRINT="FingerPrint";
    protected static final String LOCATION_ID="locationId";
    protected static final String MAX_STATIONS="maxStations";
    protected static final String NOTIFY_CMD="NotifyCmd";
    protected static final String PARAMS="Params";
    protected static final String PROGRAM_NAMES="ProgramNames";
    protected static final String REFERENCE_DATE_UTC="referenceDateUTC";
    protected static final String STATION_NAMES="StationNames";
    protected static final String STATUS="Status";
    protected static final String STICK_ID="StickId";
    protected static final String SoilTypes="SoilTypes";
    protected static final String Token="Token";
    protected static final String UNITS="units";
    protected static final String ZIP_CODE="ZipCode";

    /**
     * Get a unique export token from the server.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getExportToken(String stickId, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.GET_EXPORT_TOKEN,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate, RPCCall.GET_EXPORT_TOKEN,
                        jsonParams);

        executeRequest(serverRequestHandler);
    }

    /**
     * Update custom names on the server.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param customName
     *              Custom name used to group entries, e.g., Site name.
     * @param programNames
     *              List of program names.
     * @param stationNames
     *              List of station names.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void updateCustomNames(String stickId, String customName, JSONObject programNames,
                                  JSONObject stationNames, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(CUSTOM_NAME, customName);
            jsonParams.put(PROGRAM_NAMES, programNames);
            jsonParams.put(STATION_NAMES, stationNames);
        } catch (JSONException e) {
            rpcDelegate.communicationFailure(RPCCall.UPDATE_CUSTOM_NAMES,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate, RPCCall.UPDATE_CUSTOM_NAMES,
                        jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Get a unique export token from the server with app version.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param appVersion
     *              String used to indicate what app version is used.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getExportToken(String stickId, String appVersion, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(APP_VERSION, appVersion);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.GET_EXPORT_TOKEN,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate, RPCCall.GET_EXPORT_TOKEN,
                        jsonParams);

        executeRequest(serverRequestHandler);
    }

    /**
     * Update custom names on the server.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param programNames
     *              List of program names.
     * @param stationNames
     *              List of station names.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void updateCustomNames(String stickId, JSONObject programNames,
                                  JSONObject stationNames, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(PROGRAM_NAMES, programNames);
            jsonParams.put(STATION_NAMES, stationNames);
        } catch (JSONException e) {
            rpcDelegate.communicationFailure(RPCCall.UPDATE_CUSTOM_NAMES,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate, RPCCall.UPDATE_CUSTOM_NAMES,
                        jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Execute a server request.
     *
     * @param serverRequestHandler
     *              {@link ServerRequestHandler} to execute.
     */
    private void executeRequest(ServerRequestHandler serverRequestHandler) {
        Log.d(TAG, "5Nerds executeRequest 1");

        // Weather calls skip the stored parameters and build their own from the handler's zip and
        // country, so any params set on a weather handler are never sent.
        JSONObject jsonParametersForCall = null;

        // The request for weather takes arguments other than the uniquely
        // identifying StickID arg.
        if (serverRequestHandler.getCurrentCall() ==
                RPCCall.REQUEST_WEATHER) {
            jsonParametersForCall = new JSONObject();

            Log.d(TAG, "5Nerds executeRequest 2");
            try {
                Log.d(TAG, "5Nerds executeRequest 3");
                jsonParametersForCall.put(ZIP_CODE,
                        serverRequestHandler.getZip());
                jsonParametersForCall.put(COUNTRY_CODE,
                        serverRequestHandler.getCountry().toUpperCase());
            } catch (JSONException e) {
                Log.d(TAG, "5Nerds executeRequest 4");
                // A failure before the call is sent goes through onPostExecute, so the delegate
                // gets it as a communicationFailure with the handler's parameters.
                serverRequestHandler.onPostExecute(e.getMessage());
                return;
            }
        } else {
            Log.d(TAG, "5Nerds executeRequest 5");
            jsonParametersForCall =
                    serverRequestHandler.getParametersForCall();
        }

        try {
            // With no client set, the request is never sent and the delegate is told through the
            // nullClient string resource instead.
            if (client == null) {
                Log.d(TAG, "5Nerds executeRequest 6");
                serverRequestHandler.onPostExecute(ZaltaTroApplication.getContext().
                        getString(R.string.nullClient));
            } else {
                Log.d(TAG, "executeRequest server request url: " + client.getServiceUrl());
                // These settings are applied again on every request because the client is shared
                // and may have been reconfigured since setClient.
                client.setTimeouts(0);
                client.setEncryptData(false);

                // The handler itself is the callback, so the response reaches its dataReceived and
                // then its delegate.
                client.call(serverRequestHandler.getCurrentCall().
                                getValue(), jsonParametersForCall,
                        serverRequestHandler);
            }
        } catch (RBJSONRPCException e) {
            Log.d(TAG, "5Nerds executeRequest 8");
            e.printStackTrace();
            serverRequestHandler.onPostExecute(e.getMessage());
        }
    }

    /**
     * Add notifications for a particular app.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param appId
     *              String used to identify the app.
     * @param notifications
     *              List of notifications to add.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void addNotification(String stickId, String appId,
                                    ArrayList<String> notifications, UpdateFromRPC rpcDelegate) {
        //Creates the required default notification.
        notifications.add("NSN_PASSCODE");
        notifications.add("NSN_CONTROL");

        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            //Add "and" to indicate Android.
            jsonParams.put(Token, "and-" + appId);
            //Add an array of current notifications for the given app.
            jsonParams.put(NOTIFY_CMD, new JSONArray(notifications));
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.ADD_NOTIFICATION,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.ADD_NOTIFICATION, jsonParams);

        executeRequest(serverRequestHandler);
    }

    /**
     * Clear all notifications.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void clearNotifications(String stickId, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.CLEAR_NOTIFICATION,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.CLEAR_NOTIFICATION, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Disconnect the client.
     */
    public void clearQueue() {
        // Throws a NullPointerException if setClient has not been called, since client is not
        // checked here.
        client.disconnect();
    }

    /**
     * Close the relay.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void closeRelay(String stickId,
                           UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        Log.i(TAG, String.format("********closeRelay stickId: %s", stickId));
        try {
            jsonParams.put(STICK_ID, stickId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.CLOSE_RELAY, null,
                    e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.CLOSE_RELAY, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Get the Connected Home Status.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getConnectedHomeStatus(String stickId,
                                        UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            // The failure is reported under the V2 call while the request itself is sent as
            // GET_CONNECTED_HOME_STATUS, so delegates matching on the call see different values
            // for failure and success.
            rpcDelegate.communicationFailure(RPCCall.GET_CONNECTED_HOME_STATUSV2,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.GET_CONNECTED_HOME_STATUS, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Get the Connected Home Status.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getConnectedHomeStatusLegacy(String stickId, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            rpcDelegate.communicationFailure(RPCCall.GET_CONNECTED_HOME_STATUS,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.GET_CONNECTED_HOME_STATUS, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Get current server time.
     *
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getCurrentServerTime(UpdateFromRPC rpcDelegate) {

        // No parameters are sent, so this is the only request without a StickId.
        JSONObject jsonParams=new JSONObject();
        ServerRequestHandler serverRequestHandler =
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.GET_CURRENT_SERVER_TIME, jsonParams);

        executeRequest(serverRequestHandler);
    }

    /**
     * Get a unique export token from the server with app version and fingerprint.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param appVersion
     *              App version.
     * @param fingerPrint
     *              Fingerprint of the iStick.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getExportTokenWithFingerprint(String stickId, String appVersion,
                                              JSONObject fingerPrint, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(APP_VERSION, appVersion);
            jsonParams.put(FINGERPRINT, fingerPrint);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.GET_EXPORT_TOKEN,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate, RPCCall.GET_EXPORT_TOKEN,
                        jsonParams);

        executeRequest(serverRequestHandler);
    }

    /**
     * Get flow statistics of the controller.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param units
     *              Units.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getFlowStatistics(String stickId, String units,
                                  UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(UNITS, units);
            // A fixed TestData entry is sent with every flow statistics request.
            jsonParams.put("TestData", "TEST");
        } catch (JSONException e) {
            rpcDelegate.communicationFailure(RPCCall.GET_FLOW_STATISTICS,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.GET_FLOW_STATISTICS, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Get log statistics of the controller.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param units
     *              Units.
     * @param maxStations
     *              Maximum number of stations.
     * @param referenceDateUTC
     *              Reference date in UTC.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getLogStatistics(String stickId, String units,
                                 int maxStations, long referenceDateUTC, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(UNITS, units);
            jsonParams.put(MAX_STATIONS, maxStations);
            jsonParams.put(REFERENCE_DATE_UTC, referenceDateUTC);
        } catch (JSONException e) {
            rpcDelegate.communicationFailure(RPCCall.GET_LOG_STATISTICS,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.GET_LOG_STATISTICS, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Get soil moisture types from the Connected Home controller.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getSoilType(String stickId,
                            UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();
        try {
            jsonParams.put(STICK_ID, stickId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.GET_SOIL_TYPE,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.GET_SOIL_TYPE, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Get weather for given zip code
     *
     * @param zip
     *              Zip code.
     * @param countryCode
     *              Country code.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void getWeather(String zip, String countryCode,
                                    UpdateFromRPC rpcDelegate) {
        ServerRequestHandler serverRequestHandler =
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.REQUEST_WEATHER, zip, countryCode);

        executeRequest(serverRequestHandler);
    }

    /**
     * Get export token validation info
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param exportToken
     *              Export token generated by server.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void isExportTokenValid(String stickId, long exportToken, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();
        try {
            jsonParams.put(STICK_ID, stickId);
            // The token is sent as a JSON number, taken from the long argument.
            jsonParams.put("ExportToken", exportToken);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.IS_EXPORT_TOKEN_VALID,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.IS_EXPORT_TOKEN_VALID, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Request that the server open the relay.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void makeRelayRequest(String stickId, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();
        Log.i(TAG, String.format("********makeRelayRequest stickId: %s", stickId));
        try {
            jsonParams.put(STICK_ID, stickId);
        } catch (JSONException e) {
            rpcDelegate.communicationFailure(RPCCall.REQUEST_RELAY, null,
                    e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.REQUEST_RELAY, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Request that the server open the relay with fingerPrint.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param fingerPrint
     *              Fingerprint of the iStick.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void makeRelayRequestWithFingerprint(String stickId, JSONObject fingerPrint,
                                                UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        Log.i(TAG, String.format("********makeRelayRequestFingerprint stickId: %s", stickId));
        Log.i(TAG, String.format("********makeRelayRequestFingerprint fingerprint: %s", fingerPrint));

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(FINGERPRINT, fingerPrint);
        } catch (JSONException e) {
            rpcDelegate.communicationFailure(RPCCall.REQUEST_RELAY, null,
                    e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.REQUEST_RELAY, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Request the IP of the stick from the server.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void makeStickIpRequest(String stickId, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();
        Log.i(TAG, String.format("********makeStickIpRequest stickId: %s", stickId));
        try {
            jsonParams.put(STICK_ID, stickId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.REQUEST_STICK_IP, null,
                    e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.REQUEST_STICK_IP, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Remove existing notifications
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param appId
     *              App id
     * @param createdDefaults
     *              Whether to include the default passcode and control notifications.
     * @param notifications
     *              Array of notifications
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void removeNotification(String stickId, String appId,
                                   boolean createdDefaults, ArrayList<String> notifications,
                                   UpdateFromRPC rpcDelegate) {
        //Creates the required default notification.
        if (createdDefaults) {
            notifications.add("NSN_PASSCODE");
            notifications.add("NSN_CONTROL");
        }

        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            //Add "and" to indicate Android.
            jsonParams.put(Token, "and-" + appId);
            jsonParams.put(NOTIFY_CMD, new JSONArray(notifications));
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.REMOVE_NOTIFICATION,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.REMOVE_NOTIFICATION, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Tell the server to save the schedule.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param schedule
     *              List of commands for the schedule.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void reportSchedule(String stickId, HashMap<String, String> schedule,
                                   UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            JSONObject scheduleCommands=new JSONObject();
            jsonParams.put(STICK_ID, stickId);
            // The nested object is stored before it is filled; later puts still appear in the
            // request because the same object is referenced.
            jsonParams.put("Schedule", scheduleCommands);

            // Entries are removed from the caller's map as they are copied, so the map is empty
            // afterwards; a JSONException part way leaves it partly drained.
            Iterator<Map.Entry<String, String>> schedIt =
                    schedule.entrySet().iterator();

            while (schedIt.hasNext()) {
                Map.Entry<String, String> pairs = schedIt.next();
                System.out.println("schedule commands: " + pairs.getKey() + " = " + pairs.getValue());
                scheduleCommands.put(pairs.getKey(), pairs.getValue());
                schedIt.remove();
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.REPORT_SCHEDULE, null,
                    e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.REPORT_SCHEDULE, jsonParams);

        executeRequest(serverRequestHandler);
    }

    /**
     * Request that the server send back the schedule and settings.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void requestScheduleAndSettings(String stickId,
                                               UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.REQUEST_SCHEDULE_AND_SETTINGS,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.REQUEST_SCHEDULE_AND_SETTINGS, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Request that the server send back the weather and Connected Home status
     * for a given zipcode.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param countryCode
     *              Country code.
     * @param zipCode
     *              Zip code.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void requestWeatherAndStatus(String stickId, String countryCode,
                                         String zipCode, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(ZIP_CODE, zipCode);
            jsonParams.put(COUNTRY_CODE, countryCode);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.REQUEST_WEATHER_AND_STATUS,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.REQUEST_WEATHER_AND_STATUS, jsonParams);

        executeRequest(serverRequestHandler);

    }

    /**
     * Request that the server send back the weather and Connected Home status
     * for a given zipcode and fingerprint.
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param countryCode
     *              Country code.
     * @param zipCode
     *              Zip code.
     * @param fingerPrint
     *              Fingerprint of the iStick.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void requestWeatherAndStatusWithFingerprint(String stickId, String countryCode,
                                                       String zipCode, JSONObject fingerPrint, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(ZIP_CODE, zipCode);
            jsonParams.put(COUNTRY_CODE, countryCode);
            jsonParams.put(FINGERPRINT, fingerPrint);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.REQUEST_WEATHER_AND_STATUS,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.REQUEST_WEATHER_AND_STATUS, jsonParams);

        executeRequest(serverRequestHandler);

    }


    /**
     * Set AlarmCom status for the given controller ID on the server.
     * @param status
     *              Status code.
     * @param controllerId
     *              Controller ID.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void setAlarmDotComStatus(int status,
                                             String controllerId, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();
        try {
            jsonParams.put("status", status);
            jsonParams.put("controller", controllerId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.SET_ALARM_COM_STATUS,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.SET_ALARM_COM_STATUS, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Client to make server requests.
     */
    private RBJSONRPCClient client;
    /**
     * Debug and encryption are switched off whenever a client is set.
     */
    public void setClient(RBJSONRPCClient client) {
        this.client = client;
        client.setDebug(false);
        client.setEncryptData(false);
    }

    /**
     * Send a server request to set the Connected Home status.
     *
     * @param chStatus
     *              {@link RBConnectedHomeStatus} to set on the server.
     * @param controller
     *              JSON description of the controller to set the status.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void setConnectedHomeStatus(RBConnectedHomeStatus<?> chStatus,
                                           String controller, UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, chStatus.stickId);
            jsonParams.put(COMPANY_ID, chStatus.companyId);
            jsonParams.put(STATUS, chStatus.status);
            jsonParams.put(PARAMS, chStatus.getParamJSONObject());
            jsonParams.put("Enabled", chStatus.enabled);

            // The controller string is parsed into an object; malformed JSON fails the call
            // through the delegate rather than being sent as text.
            JSONObject controllerfixed = new JSONObject(controller);

            jsonParams.put("Controller", controllerfixed);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.SET_CONNECTED_HOME_STATUS,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.SET_CONNECTED_HOME_STATUS, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Send a server request to set Flume location.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param locationId
     *              Location ID.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void setFlumeLocation(String stickId, int locationId,
                                     UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(LOCATION_ID, locationId);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.SET_FLUME_LOCATION,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.SET_FLUME_LOCATION, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Send a server request to set rain values
     *
     * @param status
     *              Status
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param probability
     *              Probability
     * @param predicted
     *              Predicted value
     * @param days
     *              Number of days
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void setForecastedRainValues(int status, String stickId,
                                        int probability, float predicted, int days,
                                         UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put("Probability", probability);
            jsonParams.put("Predicted", predicted);
            jsonParams.put("Days", days);
            jsonParams.put(STATUS, status);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.SET_FORECASTED_RAIN_VALUES,
                    null, e.getMessage());
            return;
        }

        ServerRequestHandler serverRequestHandler =
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.SET_FORECASTED_RAIN_VALUES, jsonParams);
        executeRequest(serverRequestHandler);
    }

    /**
     * Send a server request to set the Soil Type.
     *
     * @param stickId
     *              String used to uniquely identify the iStick in the request.
     * @param soilTypes
     *              Soil type for each program.
     * @param rpcDelegate
     *              {@link UpdateFromRPC} delegate.
     */
    public void setSoilType(String stickId, int[] soilTypes,
                            UpdateFromRPC rpcDelegate) {
        JSONObject jsonParams=new JSONObject();

        try {
            int size = soilTypes.length;
            // The array starts as a copy of the raw ints, and each index is then replaced by an
            // object, e.g. {2, 5} becomes [{"Program":0,"SoilType":2},{"Program":1,"SoilType":5}].
            JSONArray soilTypesJSONArray = new JSONArray(soilTypes);
            for(int i = 0; i < size; i++) {
                JSONObject soilTypeObj = new JSONObject();
                soilTypeObj.put("Program", i);
                soilTypeObj.put("SoilType", soilTypes[i]);
                soilTypesJSONArray.put(i, soilTypeObj);
            }
            jsonParams.put(STICK_ID, stickId);
            jsonParams.put(SoilTypes, soilTypesJSONArray);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            rpcDelegate.communicationFailure(RPCCall.SET_SOIL_TYPE,
                    null, e.getMessage());
            return;
        }
        ServerRequestHandler serverRequestHandler=
                new ServerRequestHandler(rpcDelegate,
                        RPCCall.SET_SOIL_TYPE, jsonParams);
        executeRequest(serverRequestHandler);

    }

}
