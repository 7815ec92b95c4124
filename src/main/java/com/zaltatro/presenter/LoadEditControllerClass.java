package com.zaltatro.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.ESPTM2SIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.RZXSIPProcessing;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.ST8QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.model.RBWeatherData;
import com.zaltatro.rainbirdlib.model.RBWeatherPlace;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.rpc.WeatherRPCResponse;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;
import com.zaltatro.ui.MainActivity;
import com.zaltatro.ui.ShowControllerActivity;

import org.joda.time.DateTime;
import callbacks.BaseView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter that receives RPC replies as an UpdateFromRPC listener. It is stateful across many
 * asynchronous replies, so one instance drives one load; its counters and flags are reset only at
 * some steps, not at the start of a new load.
 */
public class LoadEditControllerClass extends BasePresenterImpl implements UpdateFromRPC {

    /**
     * Phase of the load. loadControllerSchedule sets LOADING_CONTROLLER_SCHEDULE,
     * restoreProgramsSeasonalAdjust sets RESTORING_PROGRAM_SEASONAL_ADJUST, and the water budget
     * handlers set NONE again; a SET_WATER_BUDGET reply is only counted as a restore step while
     * the state is RESTORING_PROGRAM_SEASONAL_ADJUST.
     */
    public enum LoadState {
        NONE,
        SAVING,
        SYNCING_CONTROLLER,
        LOADING_CONTROLLER_SCHEDULE,
        RESTORING_PROGRAM_SEASONAL_ADJUST,
    }

    /**
     * Running program or station as seen in the current queue. processQueueResponse stores the
     * program plus one when a program-based controller reports a station with time left, the raw
     * program otherwise, and station plus one or 0 for the LCR series; an empty active stations
     * reply resets it to 0.
     */
    public static int setActiveProgram = 0;
    /**
     * Remaining runtime, parsed from hex either from the combined state reply or from a queue
     * reply that shows active irrigation.
     */
    public static int remainingTime;
    /**
     * Rain delay day count; every rain delay reply is parsed, but it is stored here only when the
     * controller type supports seasonal adjust by controller, so for other types it keeps its last
     * value.
     */
    public static int mDelayedDays;
    /**
     * Active station numbers. The stations active reply replaces the whole array (it can be null),
     * while the combined state reply stores a one-element array only when its activeStation value
     * is above 0, leaving the old array in place for 0.
     */
    public static int[] mActiveStations;
    /**
     * Copy of irrigationState taken after every irrigation state read, kept static so it outlives
     * this presenter.
     */
    public static boolean setIrrigationStateAuto = true;
    /**
     * Becomes true once per-program or global seasonal adjust values have finished loading;
     * nothing in this class sets it back to false.
     */
    public static boolean isOnUpdateSeasonalAdjust;
    /**
     * Set when a seasonal adjust value has been read from a controller type that reports one value
     * for the whole controller.
     */
    public static boolean isSetSeasonalAdjust;
    /**
     * True only when the rain sensor state hex value parses to exactly 1; any other value, such as
     * 0 or 2, clears it.
     */
    public static boolean setSensorTripped;
    /**
     * When true, the bundled server load is skipped and a matching schedule timestamp is not
     * trusted, forcing the full SIP schedule read.
     */
    public static boolean isLessThan60Secs = false;
    /**
     * Last seasonal adjust percentage parsed from a combined state or water budget reply, for
     * example hex 64 gives 100.
     */
    public static int seasonalAdjustValue = 0;
    /**
     * Set in a finally block, so it becomes true after a connected home reply even when parsing
     * that reply failed.
     */
    public static boolean onConnectedHomeResponseLoaded;
    /**
     * Set after a weather request fails; this class never clears it.
     */
    public static boolean onFailedToLoadWeather;

    /**
     * Internet and LAN reachability from the network status reply. A reply that fails to parse
     * leaves both at their previous values, and lanConnected starts as true.
     */
    public static boolean internetConnected;
    public static boolean lanConnected = true;

    private static final String TAG = LoadEditControllerClass.class.getSimpleName();
    /**
     * Receives progress and result callbacks. The constructor also casts the same object to
     * BaseView, so whatever is passed in must implement both interfaces or construction throws
     * ClassCastException.
     */
    protected LoadControllerInterface apiInterface;
    public boolean loadME3 = false;

    protected LoadState loadState = LoadState.NONE;
    /**
     * Calls still expected to reply. The list allows duplicates, so each added TUNNEL_SIP stands
     * for one reply, and removePendingResponse drops one entry per reply.
     */
    protected ArrayList<RPCCall> pendingResponses = new ArrayList<>();
    /**
     * Stick settings reply held until handleStickSettingsResponse applies it; that method sets it
     * back to null so the same settings are applied once.
     */
    protected RPCResponse stickSettingsResponse = null;
    /**
     * Countdown of schedule pages still to read. Each RETRIEVE_SCHEDULE_RESPONSE lowers it by one
     * without going below 0, and the page to request next is derived from how far it has fallen.
     */
    protected int schedulesToLoad = 0;
    protected int deleteRequestsCount = 0;
    /**
     * Number of saved program budgets still to be written back during a restore; set to the length
     * of saveWaterBudget and lowered by each SET_WATER_BUDGET reply.
     */
    protected int restoredSACount = 0;
    /**
     * -1 lets a non-program controller accept a water budget reply for any index; any other value
     * restricts acceptance to the global index 0xFF.
     */
    protected int waterBudgetIndex = -1;
    /**
     * Per-program seasonal adjust snapshot indexed by program number minus one and sized to the
     * type's maximum program count, so program 3 lives at index 2. fetchController fills it only
     * when it is still null, and the restore step writes these values back to the controller.
     */
    protected int[] saveWaterBudget;
    /**
     * Copied from the controller type in fetchController; when true, the schedule read starts with
     * a timestamp check that can skip reading unchanged schedules.
     */
    protected boolean usesTimestamp = false;
    /**
     * Completion flags. onLoadCompleted requires the irrigation, seasonal adjust, controller and
     * schedule computed flags; isWeatherLoaded is only logged there, so a missing weather reply
     * does not block completion.
     */
    protected boolean isWeatherLoaded = false;
    protected boolean isScheduleLoaded = false;
    protected boolean isControllerLoaded = false;
    protected boolean isScheduleComputed = false;
    protected boolean isIrrigationStateLoaded = false;
    protected boolean isSeasonalAdjustLoaded = false;
    /**
     * True when the controller type allows the bundled server load; handleNetworkStatusResponse
     * clears it when it falls back to SIP.
     */
    protected boolean canUseServerUpdates = false;
    /**
     * Local copy of the controller's irrigation on/off state; a state set reply flips it without
     * reading the controller again.
     */
    protected boolean irrigationState = true;
    protected boolean isAvailableStationsLoaded = false;
    /**
     * Indices of cyclic schedules to fetch. The station route stores positions in the station
     * list, and the program route stores program numbers minus one.
     */
    protected ArrayList<Integer> cyclicStationList = new ArrayList<>();
    /**
     * Counters for paged schedule reads of program-based controllers: program pages go two per
     * program, then run time pages, then cyclic pages; isFirst16 and oldStationToCheck remember
     * which half of a program pair comes next.
     */
    int cyclicStationListSize = 0;
    int runTimeScheduleLoad = 0;
    int availableProgramScheduleLoad = 0;
    boolean isFirst16 = true;
    int oldStationToCheck = 0;
    /**
     * Program budgets still to request in a per-program seasonal adjust read; it is incremented
     * from its current value rather than reset, so it only counts correctly when it starts from 0.
     */
    int waterBudgetsToLoad = 0;
    boolean isLoadProgramsSeasonalAdjust = false;
    int cyclicalScheduleListLength = 0;
    boolean hasCyclicalSchedule = false;
    /**
     * Set when the controller's schedule timestamp matched the cached one; after all schedule
     * pages are read, a program-based controller restores saved budgets only when this is false.
     */
    private boolean isTimeStampGood;

    /**
     * Set by loadControllerStateViaSip and consumed by the first program-based SET_WATER_BUDGET
     * reply that follows, so that reply starts the schedule page read once.
     */
    private boolean getSchedules = true;
    /**
     * Base from which the restore step subtracts restoredSACount to pick the program index to
     * rewrite; this class never assigns it, so it stays 0.
     */
    private int restoreLength = 0;

    /**
     * Forecast days passed to onControllerLoaded; null when the forecast is empty or the weather
     * request failed.
     */
    protected RBWeatherData[] weatherDatas;
    public static String weatherErrorMessage;

    /**
     * Controller-local date and time built by setControllerTime.
     */
    protected DateTime now;
    protected Context context;

    /**
     * Keeps the same listener as both apiInterface and view; context is later cast to MainActivity
     * in onLoadCompleted, so it must be that activity whenever a load ends incomplete.
     */
    public LoadEditControllerClass(LoadControllerInterface apiInterface, Context context) {
        this.apiInterface = apiInterface;
        this.context = context;
        this.view = (BaseView) apiInterface;
    }

    /**
     * Starts the schedule read: controllers with timestamp support first ask for the timestamp,
     * others go straight to a full read.
     */
    private void loadControllerSchedule() {
        loadState = LoadState.LOADING_CONTROLLER_SCHEDULE;
        if (usesTimestamp) {
            loadTimestampControllerSchedule();
        } else
            loadControllerSchedule(false);
    }

    /**
     * Starts reading schedules. A program-based controller that keeps seasonal adjust per schedule
     * first starts the per-program water budget reads, whose replies later trigger the program
     * page requests; for station-based controllers it sends the first page request here and sets
     * schedulesToLoad to the number of replies to expect. With cyclicalOnly it reads only the
     * enabled cyclic stations, whose schedules change without the timestamp changing. Any
     * exception, including a cast failure or an empty cyclic list, ends in onFailedToLoadSchedule.
     */
    private void loadControllerSchedule(boolean cyclicalOnly) {
        Log.d(TAG + " Kestrel", "Path loadControllerSchedule start");
        try {
            if (getController().getType().isSupportsSeasonalAdjustPerSchedule()) {
                Log.d(TAG + " Kestrel", "Path AAA");
                loadProgramsSeasonalAdjust();
            }

            // Reset after the budget reads are started so the counts below are not added to
            // leftovers from an earlier load.
            schedulesToLoad = 0;

            if (!getController().getType().isProgramBased()) {
                Log.d(TAG + " Kestrel", "Path EEE");
                if (!cyclicalOnly) {
                    Log.d(TAG + " Kestrel", "Path FFF");
                    // Full read: page 0 first, then one page per station; with 4 stations
                    // schedulesToLoad ends at 5, and the replies request each station in turn.
                    RPCRequestManager.getInstance().createCustomCommandRequest(getController().getCustomSIPProcessing().createGetScheduleCommand(0), this);
                    schedulesToLoad++;
                    ArrayList<RBStation> stations = getController().getStations();
                    Log.d(TAG + " Kestrel", "Path stations " + stations.size());

                    for (int i = 0; i < stations.size(); i++) {
                        schedulesToLoad++;
                    }
                } else {
                    Log.d(TAG + " Kestrel", "Path stations PATH 2 ");
                    ArrayList<RBStation> stations = getController().getStations();
                    Log.d(TAG + " Kestrel", "Path stations PATH 3 ");
                    cyclicStationList = new ArrayList<>();
                    for (int i = 0; i < stations.size(); i++) {
                        Log.d(TAG + " Kestrel", "Path stations PATH 4 ");
                        // Station-based controllers are assumed to hold RBRZXStation objects; any
                        // other station type throws here and goes to the catch below.
                        RBRZXStation station = (RBRZXStation) stations.get(i);
                        Log.d(TAG + " Kestrel", "Path stations PATH 5 ");
                        if (station.isEnabled() && station.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {
                            Log.d(TAG + " Kestrel", "Path stations PATH  6");
                            cyclicStationList.add(i);
                            schedulesToLoad++;
                        }
                    }
                    Log.d(TAG + " Kestrel", "Path stations " + stations.size());
                    cyclicStationListSize = cyclicStationList.size();
                    // The first cyclic station is requested here and the rest by the schedule
                    // replies. With cyclic stations at positions 1 and 3, the list is [1, 3] and
                    // schedulesToLoad is 2, so get(2 - 2) picks position 1; with no cyclic
                    // stations get throws and the load fails.
                    RBStation station = (RBRZXStation) stations.get(cyclicStationList.get((cyclicStationListSize - schedulesToLoad)));
                    RPCRequestManager.getInstance().createCustomCommandRequest(getController().getCustomSIPProcessing().createGetScheduleCommand(station.getStationNumber()), this);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "********** Failed to reconnect - Failed to load schedule 3");
            onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }
    }

    /**
     * Applies the combined controller state taken from the server bundle: date, rain sensor,
     * irrigation state, rain delay, time, active station and remaining runtime. Every value is a
     * hex string, so a missing key makes Integer.valueOf throw, and
     * handleScheduleAndSettingsResponse then falls back to the SIP route.
     */
    private void handleCombinedControllerStateRequest(TunnelSIPResponse tunnelResponse) {
        RPCResponseManager.getInstance().handleDateResponse(getController(), tunnelResponse);
        handleRainSensorStateResponse(tunnelResponse);
        boolean state = RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(), tunnelResponse);
        irrigationState = state;
        isIrrigationStateLoaded = true;
        setIrrigationStateAuto = state;

        int daysDelayed = RPCResponseManager.getInstance().handleRainDelayResponse(getController(), tunnelResponse);
        if (getController().getType().isSupportsSAByController()) {
            mDelayedDays = daysDelayed;
        }
        Log.d(TAG, "Kestrel handleCombinedControllerStateRequest daysDelayed= " + daysDelayed + " mDelayedDays= " + mDelayedDays);

        // Only these types carry a seasonal adjust value in the combined reply; hex 50 is stored
        // as 80 on the controller and in the static copy.
        if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2
                || getController().getType().isSupportsSAByController()) {
            String adjustResult = tunnelResponse.getReturnedValues().get("seasonalAdjust");
            assert adjustResult != null;
            int seasonalAdjust = Integer.valueOf(adjustResult, 16);
            getController().setSeasonalAdjust(seasonalAdjust);
            seasonalAdjustValue = seasonalAdjust;
            isSetSeasonalAdjust = true;
        }

        RPCResponseManager.getInstance().handleTimeResponse(getController(), tunnelResponse);
        HashMap<String, String> returnedValues = tunnelResponse.getReturnedValues();
        Log.d(TAG, "Hashmap " + returnedValues);

        String activeStation = returnedValues.get("activeStation");
        assert activeStation != null;
        int activeStationNumber = Integer.valueOf(activeStation, 16);
        // A 0 active station means nothing is running, and the previous array is kept rather than
        // cleared.
        if (activeStationNumber > 0) {
            mActiveStations = new int[]{activeStationNumber};
        }

        String remainingRuntime = returnedValues.get("remainingRuntime");
        assert remainingRuntime != null;
        remainingTime = Integer.valueOf(remainingRuntime, 16);
    }

    /**
     * Reads each program's water budget in turn, starting at index 0. waterBudgetsToLoad is set to
     * the program count minus the request sent here; with 3 programs it is 2, and the
     * GET_WATER_BUDGET replies then request index 3 - 2 = 1 and 3 - 1 = 2 before the count reaches
     * 0. With no programs it becomes -1 and is treated as nothing left to read.
     */
    private void loadProgramsSeasonalAdjust() {
        isSeasonalAdjustLoaded = false;
        isLoadProgramsSeasonalAdjust = true;

        RBProgramBasedController controller;
        // Only called for types that support seasonal adjust per schedule, which are expected to
        // be program based; another type throws ClassCastException, which the caller catches.
        controller = (RBProgramBasedController) getController();

        for (int i = 0; i < controller.getPrograms().size(); i++) {
            waterBudgetsToLoad++;
        }
        waterBudgetsToLoad--;

        try {
            Log.d(TAG, "Kestrel   GET_WATER_BUDGET  3");
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, 0, this);
        } catch (Exception e) {
            catchError("loadProgramsSeasonalAdjust", e);
        }
    }

    /**
     * Reads the single controller-wide budget at index 0xFF; resetting waterBudgetIndex to -1
     * makes a non-program controller accept the reply whatever index it carries.
     */
    private void loadSeasonalAdjust() {
        isSeasonalAdjustLoaded = false;
        isLoadProgramsSeasonalAdjust = false;
        this.waterBudgetIndex = -1;
        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, 0xFF, this);
    }

    /**
     * Asks the controller for its schedule timestamp; the CONTROLLER_EVENT_TIMESTAMP_REQUEST case
     * compares the returned value with the cached one to decide between skipping, a cyclic-only
     * read and a full read. Without timestamp support it reads everything.
     */
    private void loadTimestampControllerSchedule() {

        Log.d(TAG, "Kestrel usesTimestamp2 " + usesTimestamp);

        try {
            if (usesTimestamp) {
                RPCRequestManager.getInstance().getScheduleTimestamp((byte) 0x1, this);
            } else {
                loadControllerSchedule(false);
            }
        } catch (Exception e) {
            Log.d(TAG, "Kestrel onControllerLoaded 5");

            Log.i(TAG, "********** Failed to reconnect - Failed to load schedule 2");
            onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }
    }

    /**
     * Handles a failed RPC. Notification changes fail silently; a failed stick settings read falls
     * back to reading the weather adjustment mask; a failed weather request is recorded as an
     * error and completion is retried without weather; any other call ends the load by handing
     * whatever is already loaded to onControllerLoaded. Only the weather branch reaches the
     * failure dialog below.
     */
    @Override
    public void communicationFailure(RPCCall call, JSONObject data, String message) {
        try {
            Log.d(TAG, "LoadEditController::communicationFailure");

            removePendingResponse(call);
            // Any failure drops the schedule countdown, so later schedule replies no longer
            // request further pages.
            schedulesToLoad = 0;
            if (call == RPCCall.ADD_NOTIFICATION || call == RPCCall.REMOVE_NOTIFICATION) {
                // failed notification updates are not reported to the user
                return;
            }

            if (call == RPCCall.GET_STICK_SETTINGS) {
                RPCRequestManager.getInstance().getWeatherAdjustmentMask(this);
                return;
            } else if (call == RPCCall.REQUEST_WEATHER || call == RPCCall.REQUEST_WEATHER_AND_STATUS) {
                this.weatherDatas = null;

                Context context = ZaltaTroApplication.getContext();
                // The message text is compared with resource strings to pick the shown error; a
                // bad request sets none. A null message throws here and is handled by the catch at
                // the end.
                if (message.equals(context.getString(R.string.badRequestError))) {
                    // a bad request sets no weather error message
                } else if (message.equals(context.getString(R.string.manualTimeOutError))) {
                    onWeatherError(context.getString(R.string.weatherTimeout));
                } else {
                    onWeatherError(context.getString(R.string.unableToContactWeather));
                }
                // Weather is marked loaded even though it failed, so onLoadCompleted is not left
                // waiting for it.
                isWeatherLoaded = true;
                Log.d(TAG, "Kestrel loadH 5");
                onLoadCompleted();
                onFailedToLoadWeather = true;
            } else {
                apiInterface.onControllerLoaded(getController(), weatherDatas);
                return;
            }

            // Optional detail for the failure dialog, taken from the "data" field; it stays empty
            // when data is null or has no such field.
            String dataStr = "";
            if (data != null) {
                try {
                    dataStr = data.getString("data");
                } catch (JSONException e) {
                    // ignore this and report the failure
                }
            }
            Log.d(TAG, "showCommunicationFailureDialog  communicationFailure  E");

            apiInterface.onLoadCommunicationFailure(call, message, dataStr);
        } catch (Exception e) {
            // If handling the failure throws, the view still gets the controller as loaded so far,
            // and is then told the schedule failed.
            apiInterface.onControllerLoaded(getController(), weatherDatas);
            Log.i(TAG, "********** Failed to reconnect - Failed to load schedule 8");
            onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "communicationFailure", e);
        }

    }

    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) {
        if (isCancelled)
            return;
        try {

            removePendingResponse(call);
            if (call == RPCCall.TUNNEL_SIP) {
                handleTunnelCommandResponse(response);
            } else if (call == RPCCall.GET_ZIP_CODE) {
                handleZipCodeResponse(response);
            } else if (call == RPCCall.GET_WEATHER_ADJUSTMENT) {
                handleWeatherAdjustmentResponse(response);
            } else if (call == RPCCall.GET_WIFI_PARAMS) {
                handleWifiParamResponse(response);
            } else if (call == RPCCall.GET_NETWORK_STATUS) {
                handleNetworkStatusResponse(response);
            } else if (call == RPCCall.GET_PROGRAM_INFO) {
                handleProgramInfoResponse(response);
            } else if (call == RPCCall.REQUEST_WEATHER) {
                handleWeatherResponse((WeatherRPCResponse) response);
            } else if (call == RPCCall.GET_AUTO_QUEUE_LIST) {
                handleAutoQueueResponse(response);
            } else if (call == RPCCall.REQUEST_SCHEDULE_AND_SETTINGS) {
                handleScheduleAndSettingsResponse(response);
                // After the bundle is applied, the updated stations and programs are saved through
                // ControllerManager.
                ControllerManager.getInstance().updateStationsAndPrograms(getController());
            } else if (call == RPCCall.GET_STICK_SETTINGS) {
                // On the controller's own access point the irrigation and seasonal adjust flags
                // are forced true, so onLoadCompleted does not wait for reads the stick settings
                // path does not send.
                stickSettingsResponse = response;
                if (RPCRequestManager.getInstance().isControllerOnAP()) {
                    isIrrigationStateLoaded = true;
                    isSeasonalAdjustLoaded = true;
                }
                handleStickSettingsResponse();
            } else if (call == RPCCall.REQUEST_WEATHER_AND_STATUS) {
                // Combined weather and status reply: applies the forecast and connected home data,
                // runs the duplicate MAC check until it has completed once, then computes the
                // schedule and tries to complete the load.
                WeatherRPCResponse weatherRPCResponse = (WeatherRPCResponse) response;
                Log.d(TAG, "LoadEditControllerClass::handleWeatherResponse call 2 " + weatherRPCResponse);
                handleWeatherResponse(weatherRPCResponse);
                handleConnectedHomeResponseStatus(response);
                if (!(getController().getControllerInfo().getNetworkInfo().isMacCheckComplete())) {
                    checkForDuplicateMac(response);
                }

                Log.d(TAG, "LoadEditControllerClass::setController 6");
                isWeatherLoaded = true;
                setControllerTime(getController(), true);
                onLoadCompleted();

            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
        }
    }

    /**
     * Acts on the DuplicateMac flag in a weather and status reply. A missing or false flag marks
     * the check done and saves the controller; a true flag with a StickId asks the user when the
     * stick id still equals the controller's original MAC address, and otherwise takes the new
     * stick id without asking. A true flag without a StickId leaves the check pending.
     */
    public void checkForDuplicateMac(RPCResponse response) {
        try {
            JSONObject rpcJSON = new JSONObject(response.getResult());

            boolean isDuplicate = false;

            if (rpcJSON.has("DuplicateMac")) {
                isDuplicate = rpcJSON.getBoolean("DuplicateMac");
            }

            if (!isDuplicate) {
                // the mac address is unique, so the check is complete
                if (!(getController().getControllerInfo().getNetworkInfo().isMacCheckComplete())) {
                    Log.d(TAG, "kDone checkForDuplicateMac A1");
                    getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                    ControllerManager.getInstance().updateController(getController());
                }
            }

            if (isDuplicate) {
                String stickId = "";

                boolean foundStickId = false;
                if (rpcJSON.has("StickId")) {
                    foundStickId = true;
                    stickId = rpcJSON.getString("StickId");
                }

                // only act if we actually found the stickId
                if (foundStickId) {

                    if (getController().getControllerInfo().getNetworkInfo().getOriginalMacAddress().equals(stickId)) {
                        apiInterface.showDuplicateMacDialogOnConnect();

                    } else {
                        Log.d(TAG, "kDone checkForDuplicateMac A2");
                        // it already has been changed, so don't bother asking the user
                        getController().getControllerInfo().getNetworkInfo().setStickId(stickId);
                        getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                        ControllerManager.getInstance().updateController(getController());
                    }

                }
            }

        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
        }
    }

    /**
     * Reports a handled exception to analytics under the given method name without affecting the
     * load.
     */
    protected void catchError(String message, Exception e) {
        ZaltaTro.sendAnalyticsException(TAG, message, e);
    }

    /**
     * Entry point of a load. It takes the controller from ControllerManager by id, copies the
     * server and timestamp capabilities from its type, snapshots each program's seasonal adjust
     * into saveWaterBudget, and starts the chain by asking for wifi params; notification
     * registration is sent alongside. An unknown id only ends the progress indicator.
     */
    public void fetchController(long controllerId) {
        RBController controller = ControllerManager.getInstance().getController(controllerId);
        if (controller != null) {
            setController(controller);
            canUseServerUpdates = getController().getType().useServerData();
            usesTimestamp = getController().getType().isSupportingScheduleTimestamp();
            // The snapshot is taken only when the array is still null, so a repeated fetch keeps
            // the first values; program 2 with seasonal adjust 80 is stored at index 1.
            if (getController().getType().isProgramBased() && saveWaterBudget == null) {
                RBProgramBasedController programBasedController = (RBProgramBasedController) getController();
                saveWaterBudget = new int[getController().getType().getMaximumAvailablePrograms()];
                for (RBProgram program : programBasedController.getPrograms())
                    saveWaterBudget[program.getNumber() - 1] = program.getSeasonalAdjust();
            }
            RPCRequestManager.getInstance().getWifiParams(this);
            setNotifications();
        } else
            apiInterface.endProgress();
    }

    /**
     * Makes sure the controller's auto queue list holds this type's commands. A preference keyed
     * by the MAC address records that the check ran; view is cast to Context for that, so the view
     * must be one. When listLength differs from the command count plus one, every command is
     * written again at positions 1 to n, with its auto-increment setting; with 3 commands, a
     * listLength of 4 leaves the list alone.
     */
    protected void handleAutoQueueResponse(RPCResponse response) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences((Context) view);
            pref.edit().putBoolean("has_checked_autoqueue" + getController().getControllerInfo().getNetworkInfo().getMacAddress(), true).apply();

            JSONObject rpcJSON = new JSONObject(response.getResult());
            int listLength = rpcJSON.getInt("listLength");

            int count = 1;
            String[] commands = getController().getType().getAutoQueueCommands();
            if (listLength != (commands.length + 1)) {
                for (String command : commands) {
                    boolean increments = getController().getType().isCommandAutoInc(command);
                    RPCRequestManager.getInstance().setAutoQueueList(command, count, increments, this);
                    count++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ZaltaTro.sendAnalyticsException(TAG, "handleAutoQueueResponse", e);
        }
    }

    /**
     * Reads the ConnectedStatus array into the shared connectedHomeStatuses map keyed by company
     * id. When the entry for company id 2 is present with status 1, the controller name and
     * station names from the "Controller" object replace the local ones. The loaded flag is set in
     * finally, so it is true even when parsing failed.
     */
    protected void handleConnectedHomeResponseStatus(RPCResponse response) {

        try {

            JSONObject rpcJSON = new JSONObject(response.getResult());
            Object status = rpcJSON.get("ConnectedStatus");

            // ConnectedStatus may be something other than an array, in which case no entries are
            // added but the map check below still runs on earlier entries.
            if (status instanceof JSONArray) {
                JSONArray connectedHomeArray = (JSONArray) status;

                for (int i = 0; i < connectedHomeArray.length(); i++) {
                    JSONObject connectedHomeInfo = connectedHomeArray.getJSONObject(i);
                    int companyId = connectedHomeInfo.getInt("CompanyId");
                    RBConnectedHomeStatus connectedHomeStatus = new RBConnectedHomeStatus(companyId,
                            connectedHomeInfo.optInt("Status"),
                            getController().getControllerInfo().getNetworkInfo().getMacAddress(),
                            connectedHomeInfo.optBoolean("Enabled"));
                    JSONObject params = connectedHomeInfo.getJSONObject("Params");
                    connectedHomeStatus.buildParamsFromJSON(params);
                    // Google entries are only kept while Google is active

                    if (ZaltaTro.GOOGLE_ACTIVE || companyId != 2) {
                        ZaltaTro.connectedHomeStatuses.put(companyId, connectedHomeStatus);
                    }
                }

            }
            RBConnectedHomeStatus googleStatus = ZaltaTro.connectedHomeStatuses.get(2);
            if (googleStatus != null) {
                if (googleStatus.status == 1) {
                    JSONObject controller = (JSONObject) rpcJSON.get("Controller");
                    String customName = controller.getString("customName");
                    if (customName.length() > 0) {
                        getController().setName(customName);
                    }

                    JSONObject customStationNames = (JSONObject) controller.get("customStationNames");
                    String zone = ZaltaTroApplication.getContext().getResources().getString(R.string.zone);
                    // Default names use the resource word with its first letter in upper case
                    // followed by the station number, so a resource of zone names station 3 Zone 3
                    // when no custom name is sent.
                    String Capitalized = Character.toUpperCase(zone.charAt(0)) + zone.substring(1);

                    for (RBStation station : getController().getStations()) {
                        String zonKey = Integer.toString(station.getStationNumber());
                        String customStationName = "";
                        try {
                            customStationName = customStationNames.getString(zonKey);
                        } catch (Exception e) {
                            // will use default params when it isnt supplied
                        }

                        if (customStationName.length() > 0) {
                            station.setName(customStationName);
                        } else {
                            station.setName(String.format("%s %s", Capitalized, zonKey));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            catchError("handleConnectedHomeResponseStatus", e);
            e.printStackTrace();
        } finally {
            onConnectedHomeResponseLoaded = true;
        }
    }

    /**
     * Handles replies that are not decoded tunnel responses: the first two hex characters of the
     * "data" string name the command, and an acknowledge reply is looked up again by its next two
     * characters. An unknown code gives a null command, which makes the switch throw and ends in
     * onFailedToLoadSchedule.
     */
    protected void handleCustomSIPCommands(RPCResponse response) {
        if (response == null || response.getResult() == null) {
            return;
        }

        try {
            JSONObject rpcJSON = new JSONObject(response.getResult());
            SIPCommandKeys command = SIPCommandKeys.codeToCommand.get(rpcJSON.getString("data").substring(0, 2));

            if (command == SIPCommandKeys.ACKNOWLEDGE_RESPONSE) {
                String dataStr = rpcJSON.getString("data");
                command = SIPCommandKeys.codeToCommand.get(dataStr.substring(2, 4));
            }

            switch (command) {
                // Queue reply on the SIP route: after storing the queue state it moves on to a
                // firmware read, a stick settings read, or a state read, depending on the type.
                case CURRENT_QUEUE_RESPONSE:
                    apiInterface.updateProgress();
                    processQueueResponse(rpcJSON);
                    if (getController().getType().isReportFirmwareNonUniversal()) {
                        RPCRequestManager.getInstance().firmwareVersionRequest(this);
                    } else if (!getController().getType().isSupportingScheduleTimestamp()) {
                        RPCRequestManager.getInstance().getStickSettings(this);
                    } else {
                        loadControllerStateViaSip();
                    }
                    break;

                // One schedule page has arrived. It is parsed and saved when it has no error, the
                // countdown is lowered, and either the next page is requested or, when the count
                // reaches 0, the load moves on to restoring budgets or reading the controller
                // state.
                case RETRIEVE_SCHEDULE_RESPONSE:
                    switch (getController().getCustomSIPProcessing().interpretScheduleResponse(rpcJSON)) {
                        case NO_ERROR:
                            ControllerManager.getInstance().updateStationsAndPrograms(getController());
                            apiInterface.updateProgress();
                            break;
                    }
                    Log.d(TAG, "Kestrel RETRIEVE_SCHEDULE_RESPONSE");

                    // Never goes below 0, so a reply that arrives after a failure reset the count
                    // to 0 goes straight to the finishing branch.
                    schedulesToLoad = (schedulesToLoad > 0 ? --schedulesToLoad : 0);
                    if (schedulesToLoad == 0) {
                        isScheduleLoaded = true;
                        hasCyclicalSchedule = false;
                        Log.d(TAG, "Kestrel Path DDD END  ");

                        // A program-based controller whose timestamp did not match writes its
                        // saved program budgets back before reading state; otherwise state is read
                        // directly.
                        if (getController().getType().isProgramBased() && !isTimeStampGood) {
                            Log.d(TAG, "Kestrel RETRIEVE_SCHEDULE_RESPONSE 1");
                            restoreProgramsSeasonalAdjust();
                        } else {
                            Log.d(TAG, "Kestrel RETRIEVE_SCHEDULE_RESPONSE 2");

                            if (getController().getType().isSupportsCombinedStateRequest()) {
                                Log.d(TAG, "Kestrel COMBINED_CONTROLLER_STATE_REQUEST B");
                                pendingResponses.add(RPCCall.TUNNEL_SIP);
                                RPCRequestManager.getInstance().getControllerState(this);
                            } else {
                                Log.d(TAG, "Kestrel NO setController 44444");
                                // Without the combined state request, the state is read one
                                // command at a time, starting with the current time.
                                ShowControllerActivity.progressStep = 10;
                                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_TIME_REQUEST, this);
                            }

                        }
                    } else {
                        // Program-based page order: for each program two pages, j plus 0x10 and
                        // then j plus 0x60, then the run time pages from 0x80, then the cyclic
                        // pages. With 4 programs and 2 run time pages the count started at 1 + 8 +
                        // 2 = 11, matching page 0, eight program pages and two run time pages.
                        if (getController().getType().isProgramBased()) {
                            ESPMESIPProcessing sipProcessing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                            if (availableProgramScheduleLoad > 0) {
                                // j counts programs already done; with a maximum of 4 and
                                // availableProgramScheduleLoad at 3, j is 1, so the next pair is
                                // 0x11 and 0x61.
                                int j = getController().getType().getMaximumAvailablePrograms() - availableProgramScheduleLoad;
                                if (isFirst16) {
                                    isFirst16 = false;
                                    RPCRequestManager.getInstance().createCustomCommandRequest(sipProcessing.createGetScheduleCommand(j + 0x10), this);
                                    oldStationToCheck = j;
                                } else {
                                    isFirst16 = true;
                                    RPCRequestManager.getInstance().createCustomCommandRequest(sipProcessing.createGetScheduleCommand(oldStationToCheck + 0x60), this);
                                    availableProgramScheduleLoad--;
                                }
                            } else if (runTimeScheduleLoad > 0) {
                                int i = (sipProcessing.getRunTimePages() - runTimeScheduleLoad);
                                RPCRequestManager.getInstance().createCustomCommandRequest(sipProcessing.createGetScheduleCommand(i + 0x80), this);
                                runTimeScheduleLoad--;
                            } else if (cyclicalScheduleListLength > 0) {
                                // Cyclic programs are fetched as page 0x10 plus the program index
                                // stored in cyclicStationList. The first entry was already
                                // requested when the list was built, so the counter starts one
                                // below the list size.
                                RPCRequestManager.getInstance().createCustomCommandRequest(sipProcessing.createGetScheduleCommand((cyclicStationList.get(cyclicStationList.size() - cyclicalScheduleListLength) + 0x10)), this);
                                cyclicalScheduleListLength--;
                            }
                        } else {
                            // Station-based order: the position is the station count minus the
                            // pages left. With 4 stations and 4 left it is 0, and with 1 left it
                            // is 3, the last station.
                            ArrayList<RBStation> stations = getController().getStations();
                            int i = stations.size() - schedulesToLoad;

                            if (hasCyclicalSchedule) {
                                // In a cyclic-only read the position comes from the cyclic list
                                // instead; with [1, 3] and 1 page left, get(2 - 1) gives position
                                // 3.
                                i = cyclicStationList.get((cyclicStationListSize - schedulesToLoad));
                            }

                            RBRZXStation station = (RBRZXStation) stations.get(i);
                            RPCRequestManager.getInstance().createCustomCommandRequest(getController().getCustomSIPProcessing().createGetScheduleCommand(station.getStationNumber()), this);
                        }
                    }
                    break;

                // Each schedule write reply on a program-based controller lowers
                // deleteRequestsCount.
                case SET_SCHEDULE:
                    if (getController().getType().isProgramBased()) {
                        deleteRequestsCount--;
                    }
                    break;

                // A water budget write reply. During a restore it counts down the saved budgets,
                // sends the value for the next index when that program exists, and reads
                // controller state after the last one. Separately, the first such reply after
                // loadControllerStateViaSip starts the program schedule page read, once per
                // getSchedules.
                case SET_WATER_BUDGET:
                    if (getController().getType().isProgramBased()) {
                        if (loadState == LoadState.RESTORING_PROGRAM_SEASONAL_ADJUST) {
                            restoredSACount--;
                            int i = restoreLength - restoredSACount;
                            RBProgram program = (RBProgram) ((RBProgramBasedController) getController()).getProgramWithNumber((i + 1));

                            if (program != null) {
                                program.setSeasonalAdjust((int) saveWaterBudget[i]);
                                pendingResponses.add(RPCCall.TUNNEL_SIP);
                                RPCRequestManager.getInstance().setWaterBudget(i, (int) saveWaterBudget[i], this);
                            }


                            // With 4 saved budgets restoredSACount starts at 4, and the fourth
                            // reply brings it to 0, which saves the controller and moves on to its
                            // state.
                            if (restoredSACount == 0) {
                                loadState = LoadState.NONE;
                                Log.d(TAG, "Kestrel NO  setController 4");
                                ControllerManager.getInstance().updateController(getController());
                                if (getController().getType().isSupportsCombinedStateRequest()) {
                                    Log.d(TAG, "Kestrel COMBINED_CONTROLLER_STATE_REQUEST B2");
                                    pendingResponses.add(RPCCall.TUNNEL_SIP);
                                    RPCRequestManager.getInstance().getControllerState(this);
                                } else {
                                    Log.d(TAG, "Kestrel NO setController 44444");
                                    ShowControllerActivity.progressStep = 10;
                                    RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_TIME_REQUEST, this);
                                }
                            }
                        }

                        Log.d(TAG + " Kestrel", "Path DDD  " + getSchedules);

                        // getSchedules is cleared here so later budget writes do not start another
                        // page read.
                        if (getSchedules) {
                            Log.d(TAG + " Kestrel", "Path DDD");
                            getSchedules = false;
                            schedulesToLoad = 0;
                            ESPMESIPProcessing sipProcessing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();

                            if (hasCyclicalSchedule) {
                                RBProgramBasedController programBasedController = (RBProgramBasedController) getController();
                                ArrayList<RBProgram> enabledPrograms = programBasedController.getEnabledPrograms();

                                // Cyclic pages are requested all at once here; program number plus
                                // 0x0F equals program index plus 0x10, so program 3 asks for page
                                // 0x12, the same page the cyclic list route uses.
                                for (int c = 0; c < enabledPrograms.size(); c++) {
                                    RBProgram program = enabledPrograms.get(c);
                                    if (program.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {
                                        RPCRequestManager.getInstance().createCustomCommandRequest(sipProcessing.createGetScheduleCommand((program.getNumber() + 0x0F)), this);
                                        schedulesToLoad++;
                                    }
                                }
                            } else {
                                Log.d(TAG + " Kestrel", "Path JA_JA");

                                // Full read: one for page 0, two per program and one per run time
                                // page, all counted before page 0 is requested; the rest follow
                                // one per reply.
                                schedulesToLoad++;
                                for (int j = 0; j < getController().getType().getMaximumAvailablePrograms(); j++) {
                                    availableProgramScheduleLoad++;
                                    schedulesToLoad++;
                                    schedulesToLoad++;


                                }


                                for (int j = 0; j < sipProcessing.getRunTimePages(); j++) {
                                    runTimeScheduleLoad++;
                                    schedulesToLoad++;
                                }


                                RPCRequestManager.getInstance().createCustomCommandRequest(sipProcessing.createGetScheduleCommand(0), this);
                            }
                        }
                    }
                    break;

                // After the firmware version: an ESP_TM2v2 continues with the rain sensor read,
                // and other types go to the state and settings reads.
                case CONTROLLER_FIRMWARE_VERSION_RESPONSE:
                    Log.d(TAG, "LoadEditControllerClass::CONTROLLER_FIRMWARE_VERSION_RESPONSE");

                    if (getController().getType() == ControllerType.ESP_TM2v2) {

                        Log.d(TAG, "LoadEditControllerClass:handleCustomSipCommand::COMBINED_CONTROLLER_STATE_REQUEST::TM2v2");
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);

                    } else {
                        loadControllerStateViaSip();
                    }
                    break;

                // Any other command recomputes the schedule from the data already held, without
                // requesting anything further.
                default:
                    Log.d(TAG, "LoadEditController default   setController 5");
                    Log.d(TAG, "Kestrel loadH  set  18");
                    setControllerTime(getController(), true);
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "Kestrel onControllerLoaded 9");

            Log.i(TAG, "********** Failed to reconnect - Failed to load schedule 7");
            onFailedToLoadSchedule();
            e.printStackTrace();
            ZaltaTro.sendAnalyticsException(TAG, "handleCustomSIPCommandsError", e);
        }
    }

    /**
     * Applies a date reply to the controller and saves it.
     */
    protected void handleDateResponse(TunnelSIPResponse tunnelResponse) {
        RPCResponseManager.getInstance().handleDateResponse(getController(), tunnelResponse);

        ControllerManager.getInstance().updateController(getController());
    }

    /**
     * Decides how to load after the network status reply. A stick firmware that needs an update is
     * reported first. Otherwise the bundled server load is used only when internet is up, the type
     * and stick firmware support it, the phone is not on the controller's access point and
     * isLessThan60Secs is false; in every other case the step-by-step SIP route is used, and
     * canUseServerUpdates is cleared.
     */
    protected void handleNetworkStatusResponse(RPCResponse response) {
        float stickFirmT;
        boolean serverSupported;
        try {
            JSONObject rpcJSON = new JSONObject(response.getResult());

            internetConnected = rpcJSON.getBoolean("internetUp");
            lanConnected = rpcJSON.getBoolean("networkUp");
        } catch (JSONException e) {
            Log.d(TAG, "handleNetworkStatusResponse exception " + e.getMessage());
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
        }

        stickFirmT = getController().getControllerInfo().stickFirmwareFloat();
        // The stick firmware must be at least ZaltaTro.MIN_STICK_FW_FOR_SERVER_LOAD for the server
        // bundle to be requested.
        serverSupported = stickFirmT >= ZaltaTro.MIN_STICK_FW_FOR_SERVER_LOAD;

        Log.d(TAG, "handleNetworkStatusResponse"
                + " internet " + internetConnected
                + " lan " + lanConnected
                + " stickFW " + stickFirmT);

        if (needsLnkUpdate(stickFirmT)) {
            apiInterface.onNeedsLNKUpdate(internetConnected);

        } else if (internetConnected && canUseServerUpdates && serverSupported && !RPCRequestManager.getInstance().isControllerOnAP() && !isLessThan60Secs) {
            Log.d(TAG, "handleNetworkStatusResponse calling requestScheduleAndSettings");
            isLessThan60Secs = false;
            RPCRequestManager.getInstance().requestScheduleAndSettings(getController().getControllerInfo().getNetworkInfo().getMacAddress(), this);
        } else {
            Log.d(TAG, "handleNetworkStatusResponse calling loadControllerDetailsViaSip");
            canUseServerUpdates = false;
            loadControllerDetailsViaSip();
        }
    }

    /**
     * Applies soil type, flow rate and flow unit to each schedule object by position: programs for
     * program-based controllers, enabled stations otherwise. All three arrays must be present or
     * nothing changes; a shorter array gives 0 for the rest, so with 3 programs and 2 soil types
     * the third program gets soil type 0. A parse error is reported as a failed schedule load.
     */
    protected void handleProgramInfoResponse(RPCResponse response) {
        try {
            JSONObject rpcJSON = new JSONObject(response.getResult());
            if (rpcJSON.has("SoilTypes") && rpcJSON.has("FlowRates") && rpcJSON.has("FlowUnits")) {

                JSONArray soilTypes = rpcJSON.getJSONArray("SoilTypes");
                JSONArray flowRates = rpcJSON.getJSONArray("FlowRates");
                JSONArray flowUnits = rpcJSON.getJSONArray("FlowUnits");

                ArrayList<? extends RBScheduleObject> scheduleObjects;
                if (getController().getType().isProgramBased()) {
                    RBProgramBasedController controller = (RBProgramBasedController) getController();
                    scheduleObjects = controller.getPrograms();
                } else {
                    scheduleObjects = (ArrayList) getController().getEnabledStations();
                }

                for (int i = 0; i < scheduleObjects.size(); i++) {
                    int flowRate = i < flowRates.length() ? flowRates.getInt(i) : 0;
                    int flowUnit = i < flowUnits.length() ? flowUnits.getInt(i) : 0;
                    int soilType = i < soilTypes.length() ? soilTypes.getInt(i) : 0;

                    RBScheduleObject object = scheduleObjects.get(i);
                    if (object != null) {
                        RBFrequency frequency = object.getFrequency();
                        frequency.soil.Type = RBSoil.SoilType.valueOf(soilType);
                        frequency.flowRate = flowRate;
                        frequency.flowUnit = flowUnit;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, "********** Failed to reconnect - Failed to load schedule 1");
            ZaltaTro.sendAnalyticsException(TAG, "handleProgramInfoResponse", e);
            onFailedToLoadSchedule();
        }
    }

    /**
     * Parses the sensorState hex value; a missing value throws to the caller, which treats it as a
     * failed load.
     */
    protected void handleRainSensorStateResponse(TunnelSIPResponse tunnelResponse) {
        String temp = tunnelResponse.getReturnedValues().get("sensorState");
        assert temp != null;
        Integer sensorState = Integer.valueOf(temp, 16);
        setSensorTripped = sensorState == 1;
    }

    /**
     * Applies the server bundle, whose entries are keyed by a SIP command code followed by a
     * two-digit hex argument, for example the available stations code plus "00". It applies
     * settings, available stations, the schedule timestamp, combined state, active stations and
     * queue for program types other than ESP_ME3, schedules and seasonal adjusts, then marks
     * everything but weather as loaded and requests weather. A status other than "good", or any
     * exception, falls back to the SIP route.
     */
    protected void handleScheduleAndSettingsResponse(RPCResponse response) {
        Log.d(TAG, "Kestrel rLoad  handleScheduleAndSettingsResponse");

        try {
            JSONObject rpcJSON = new JSONObject(response.getResult());
            boolean hasData = rpcJSON.getString("status").equals("good");
            Log.d(TAG + " Kestrel", "hasData AAA " + hasData);

            if (hasData) {
                apiInterface.onServerLoading();
                // settings
                SIPCommand sipCommand = new SIPCommand();
                JSONObject settingsObj = new JSONObject(rpcJSON.getString("settings"));
                RPCResponseManager.getInstance().handleZipCodeSettings(getController(), settingsObj);
                RPCResponseManager.getInstance().handleWeatherAdjustmentSettings(getController(), settingsObj);
                SIPCommandKeys command = SIPCommandKeys.AVAILABLE_STATIONS_REQUEST;

                // (byte) 0 formatted with %02X gives "00", so the key is the command code followed
                // by 00.
                String dataString = command.getCode() + String.format("%02X", (byte) (0));
                dataString = rpcJSON.getString(dataString);

                sipCommand.setCommand(command.getCode());

                TunnelSIPResponse availableStationsResp = RPCTunnelSIP.decodeStringResult(dataString, sipCommand);
                RPCResponseManager.getInstance().handleAvailableStationsResponse(getController(), availableStationsResp);

                command = SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST;

                String key = command.getCode() + String.format("%02X", (byte) (1));

                // The timestamp entry uses argument 01; when present it becomes the cached
                // schedule timestamp that later timestamp checks compare against.
                if (rpcJSON.has(key)) {
                    Log.d(TAG, "COMBINED_CONTROLLER_STATE_REQUEST handleScheduleAndSettingsResponse");
                    dataString = rpcJSON.getString(key);
                    sipCommand.setCommand(command.getCode());
                    TunnelSIPResponse TimeStampResp = RPCTunnelSIP.decodeStringResult(dataString, sipCommand);

                    String timestam = TimeStampResp.getReturnedValues().get("timestamp");
                    assert timestam != null;
                    getController().scheduleTimestamp = Long.valueOf(timestam, 16);

                } else {
                    Log.d("LoadEditControllerClass", "------------------> response code " + command.getCode() + " not processed.");
                }

                command = SIPCommandKeys.COMBINED_CONTROLLER_STATE_REQUEST;

                // The combined state entry is keyed by the command code alone, without an
                // argument.
                if (rpcJSON.has(command.getCode())) {
                    Log.d(TAG, "COMBINED_CONTROLLER_STATE_REQUEST handleScheduleAndSettingsResponse");
                    dataString = rpcJSON.getString(command.getCode());
                    sipCommand.setCommand(command.getCode());
                    TunnelSIPResponse tunnelResponse = RPCTunnelSIP.decodeStringResult(dataString, sipCommand);
                    handleCombinedControllerStateRequest(tunnelResponse);
                } else {

                    Log.d("LoadEditControllerClass", "------------------> response code " + command.getCode() + " not processed.");
                }

                // Active stations and the current queue are taken from the bundle only for
                // program-based types other than ESP_ME3, and only when their "00" entries exist.
                if (getController().getType().isProgramBased() && getController().getType() != ControllerType.ESP_ME3) {


                    command = SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST;
                    dataString = command.getCode() + String.format("%02X", (byte) (0));

                    if (rpcJSON.has(dataString)) {
                        dataString = rpcJSON.getString(dataString);
                        sipCommand.setCommand(command.getCode());
                        TunnelSIPResponse active = RPCTunnelSIP.decodeStringResult(dataString, sipCommand);
                        mActiveStations = RPCResponseManager.getInstance().handleStationsActiveResponse(active);
                    }

                    command = SIPCommandKeys.CURRENT_QUEUE_REQUEST;
                    dataString = command.getCode() + String.format("%02X", (byte) (0));

                    if (rpcJSON.has(dataString)) {
                        processQueueResponse(rpcJSON);
                    }
                }


                //schedules
                JSONObject scheduleRPCJSON = new JSONObject(rpcJSON.getString("schedule"));
                JSONArray scheduleTitles = scheduleRPCJSON.names();
                // For these types every schedule string in the bundle is parsed; the switch
                // discards the result, so parse errors are not acted on.
                if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2) {
                    RZXSIPProcessing sipProcessing = (RZXSIPProcessing) getController().getCustomSIPProcessing();
                    if (scheduleTitles != null) {
                        for (int i = 0; i < scheduleTitles.length(); i++) {
                            String scheduleTitle = scheduleTitles.getString(i);
                            String schedule = scheduleRPCJSON.getString(scheduleTitle);

                            switch (sipProcessing.interpretScheduleResponseString(schedule)) {
                                default:
                                    break;
                            }
                        }
                    }
                    command = SIPCommandKeys.GET_ZONES_SEASONAL_ADJUST_FACTOR;

                    // Zone seasonal adjusts use the argument FF and hold eight 4-digit hex values,
                    // which processSeasonalAdjustValues splits.
                    if (rpcJSON.has(command.getCode() + String.format("FF"))) {
                        dataString = rpcJSON.getString(command.getCode() + String.format("FF"));
                        sipCommand.setCommand(command.getCode());
                        TunnelSIPResponse seasonalAjust = RPCTunnelSIP.decodeStringResult(dataString, sipCommand);

                        String result = seasonalAjust.getReturnedValues().get("stationsSA");
                        final int[] saValues = processSeasonalAdjustValues(result);


                        List<RBStation> stations = getController().getEnabledStations();

                        StationRBDataSource stationDataSource = new StationRBDataSource();
                        for (RBStation station : stations) {
                            // One-based station numbers map to slot number minus one, and numbers
                            // past 8 are skipped.
                            if (station.getStationNumber() > 0 && station.getStationNumber() <= saValues.length) {
                                station.setSeasonalAdjust(saValues[station.getStationNumber() - 1]);
                                stationDataSource.updateStation(station);
                            }
                        }
                    } else {
                        Log.d("LoadEditControllerClass", "------------------> response code " + command.getCode() + "FF not processed.");
                    }
                } else if (getController().getType().isUpgradedTM2()) {

                    RPCResponseManager.getInstance().handleFirmwareVersionResponse(getController(), rpcJSON);


                    command = SIPCommandKeys.GET_WATER_BUDGET;

                    String dataString1 = rpcJSON.getString(command.getCode() + String.format("%02X", (byte) (0)));
                    sipCommand.setCommand(command.getCode());
                    TunnelSIPResponse tunnelResponse1 = RPCTunnelSIP.decodeStringResult(dataString1, sipCommand);
                    String sWaterBudget1 = tunnelResponse1.getReturnedValues().get("seasonalAdjust");
                    assert sWaterBudget1 != null;
                    int waterBudget0 = Integer.valueOf(sWaterBudget1, 16);

                    String dataString2 = rpcJSON.getString(command.getCode() + String.format("%02X", (byte) (1)));
                    sipCommand.setCommand(command.getCode());
                    TunnelSIPResponse tunnelResponse2 = RPCTunnelSIP.decodeStringResult(dataString2, sipCommand);
                    String sWaterBudget2 = tunnelResponse2.getReturnedValues().get("seasonalAdjust");
                    assert sWaterBudget2 != null;
                    int waterBudget1 = Integer.valueOf(sWaterBudget2, 16);

                    String dataString3 = rpcJSON.getString(command.getCode() + String.format("%02X", (byte) (2)));
                    sipCommand.setCommand(command.getCode());
                    TunnelSIPResponse tunnelResponse3 = RPCTunnelSIP.decodeStringResult(dataString3, sipCommand);
                    String sWaterBudget3 = tunnelResponse3.getReturnedValues().get("seasonalAdjust");
                    assert sWaterBudget3 != null;
                    int waterBudget2 = Integer.valueOf(sWaterBudget3, 16);


                    scheduleTitles = scheduleRPCJSON.names();
                    ESPMESIPProcessing sipProcessing = (ESPTM2SIPProcessing) getController().getCustomSIPProcessing();
                    Log.d(TAG, "Kestrel sh keys= " + scheduleTitles);

                    if (scheduleTitles != null) {
                        for (int i = 0; i < scheduleTitles.length(); i++) {
                            String scheduleTitle = scheduleTitles.getString(i);
                            Log.d(TAG, "Kestrel sh key= " + scheduleTitle);

                            // Only schedule keys starting with "20" are parsed for this type;
                            // other keys are skipped.
                            if (scheduleTitle.startsWith("20")) {
                                String schedule = scheduleRPCJSON.getString(scheduleTitle);
                                Log.d(TAG, "Kestrel sh scheduleString startWith20= " + schedule);

                                switch (sipProcessing.interpretScheduleResponseString(schedule)) {
                                    default:
                                        break;
                                }
                            }

                        }
                    }


                    // The three budgets go to programs 1 to 3 and to the matching saveWaterBudget
                    // slots, so a later restore writes these values rather than the earlier
                    // snapshot.
                    RBProgram program1 = (RBProgram) ((RBProgramBasedController) getController()).getProgramWithNumber(1);

                    if (program1 != null) {
                        saveWaterBudget[0] = waterBudget0;
                        program1.setSeasonalAdjust(waterBudget0);
                    }

                    RBProgram program2 = (RBProgram) ((RBProgramBasedController) getController()).getProgramWithNumber(2);

                    if (program2 != null) {
                        saveWaterBudget[1] = waterBudget1;
                        program2.setSeasonalAdjust(waterBudget1);
                    }


                    RBProgram program3 = (RBProgram) ((RBProgramBasedController) getController()).getProgramWithNumber(3);

                    if (program3 != null) {
                        saveWaterBudget[2] = waterBudget2;
                        program3.setSeasonalAdjust(waterBudget2);
                    }


                }

                Log.d(TAG, "Kestrel NO  setController 7");
                // Everything except weather is now loaded; weather is cleared and then set by the
                // weather and status reply, which also completes the load.
                isControllerLoaded = true;
                isIrrigationStateLoaded = true;
                isSeasonalAdjustLoaded = true;
                isScheduleLoaded = true;
                isScheduleComputed = true;
                isWeatherLoaded = false;
                RBControllerInfo controllerInfo = getController().getControllerInfo();
                // fetch the weather

                if (controllerInfo.getNetworkInfo().isMacCheckComplete()) {
                    RPCRequestManager.getInstance().requestWeatherAndStatus(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), this);
                } else {
                    RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), getController().getFingerPrint(), this);

                }
                ControllerManager.getInstance().updateController(getController());
                ControllerManager.getInstance().updateStationsAndPrograms(getController());

            } else {
                loadControllerDetailsViaSip();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ZaltaTro.sendAnalyticsException(TAG, "handleScheduleAndSettingsResponse", e);
            loadControllerDetailsViaSip();
        }
    }

    /**
     * Applies the held stick settings as program info, zip code and weather adjustment, then
     * either requests weather or, when on the access point or offline, computes the schedule and
     * completes the load without weather. Nothing happens if the stick cannot report settings or
     * no reply is held.
     */
    protected void handleStickSettingsResponse() {
        if (getController().getControllerInfo().isStickSupportsGetSettings() && stickSettingsResponse != null) {
            Log.d(TAG, "LoadEditControllerClass::handleStickSettingsResponse:if");
            handleProgramInfoResponse(stickSettingsResponse);
            handleZipCodeResponse(stickSettingsResponse);
            handleWeatherAdjustmentResponse(stickSettingsResponse);
            stickSettingsResponse = null;
            Log.d(TAG, "Kestrel onLoadCompleted call 2");

            apiInterface.updateProgress();
            RBControllerInfo controllerInfo = getController().getControllerInfo();

            if (!RPCRequestManager.getInstance().isControllerOnAP() && internetConnected) {
                if (controllerInfo.getNetworkInfo().isMacCheckComplete()) {
                    RPCRequestManager.getInstance().requestWeatherAndStatus(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), this);
                } else {
                    RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), getController().getFingerPrint(), this);
                }
            } else {
                Log.d(TAG, "LoadEditControllerClass::handleStickSettingsResponse:else");
                isWeatherLoaded = true;
                isControllerLoaded = true;
                setControllerTime(getController(), true);
                onLoadCompleted();
            }
        }
    }

    /**
     * Applies a time reply only when it carries no error, then saves the controller.
     */
    protected void handleTimeResponse(TunnelSIPResponse tunnelResponse) {
        if (tunnelResponse.getError() == null) {
            RPCResponseManager.getInstance().handleTimeResponse(getController(), tunnelResponse);
            ControllerManager.getInstance().updateController(getController());
        }
    }

    /**
     * Decodes a tunnel reply against the command that was sent and continues the SIP chain for
     * that command. Replies that are not SIPRPCResponse go to handleCustomSIPCommands. A
     * COMMAND_NOT_SUPPORTED error is ignored except for the irrigation state read, which is
     * treated as loaded; any other error is reported to the view and the schedule is computed from
     * what is held. An exception fails the load and clears every pending entry.
     */
    protected void handleTunnelCommandResponse(RPCResponse response) {

        try {


            if (response instanceof SIPRPCResponse) {
                SIPRPCResponse sipResponse = (SIPRPCResponse) response;
                SIPCommand command = sipResponse.getSentCommand();
                TunnelSIPResponse tunnelResponse = RPCTunnelSIP.decodeTunnelSIPResponse(sipResponse.getResult(), command);

                if (tunnelResponse.getError() == null) {
                    String dataString;
                    SIPCommandKeys getCommandEnum = SIPCommandKeys.codeToCommand.get(command.getCommand());

                    switch (getCommandEnum) {
                        // Station availability is known, so the schedule read can start.
                        case AVAILABLE_STATIONS_REQUEST:
                            RPCResponseManager.getInstance().handleAvailableStationsResponse(getController(), tunnelResponse);
                            isAvailableStationsLoaded = true;
                            apiInterface.onLoadingSettings("Getting Schedule");
                            Log.d(TAG, "kDone isAvailableStationsLoaded = true");
                            this.loadControllerSchedule();
                            break;

                        // Compares the controller's schedule timestamp with the cached one. A
                        // nonzero match while isLessThan60Secs is false keeps the stored schedules
                        // and rereads only cyclic ones, if any; otherwise the new timestamp is
                        // cached and everything is reread. A returned 0 always forces the full
                        // read.
                        case CONTROLLER_EVENT_TIMESTAMP_REQUEST:

                            String timestampStr = tunnelResponse.getReturnedValues().get("timestamp");
                            assert timestampStr != null;
                            // The timestamp is parsed as a long from its hex form.
                            long timestamp = Long.valueOf(timestampStr, 16);
                            long scheduleTimestamp = getController().scheduleTimestamp;

                            Log.d(TAG, "CONTROLLER_EVENT_TIMESTAMP_REQUEST hasCyclicalSchedule timestamp= " + timestamp + " scheduleTimestamp= " + scheduleTimestamp);

                            Log.d(TAG, "CONTROLLER_EVENT_TIMESTAMP_REQUEST hasCyclicalSchedule  timestamp= " + timestamp + " isLessThan60Secs= " + isLessThan60Secs);

                            if (timestamp != 0L && timestamp == scheduleTimestamp && !isLessThan60Secs) {
                                isTimeStampGood = true;

                                hasCyclicalSchedule = false;
                                // For program-based controllers, stations in an enabled program's
                                // station list are marked enabled and saved, but only for programs
                                // checked before the first cyclic one, because the loop stops
                                // there.
                                if (getController().getType().isProgramBased()) {
                                    Log.d(TAG, "CONTROLLER_EVENT_TIMESTAMP_REQUEST Program based.");
                                    RBProgramBasedController controller = (RBProgramBasedController) getController();

                                    ArrayList<RBProgram> programs = controller.getEnabledPrograms();
                                    for (int i = 0; i < programs.size(); i++) {
                                        RBProgram program = programs.get(i);
                                        if (program.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {
                                            hasCyclicalSchedule = true;
                                            break;
                                        }
                                        for (RBStationProgram stationProgram : program.getStationProgramList()) {
                                            if (stationProgram.enabled) {
                                                RBStation station = getController().getStationWithId(stationProgram.getStationId());
                                                station.enabled = true;
                                                StationRBDataSource stationDataSource = new StationRBDataSource();
                                                stationDataSource.updateStation(station);
                                            }

                                        }

                                    }
                                } else {
                                    Log.d(TAG, "CONTROLLER_EVENT_TIMESTAMP_REQUEST NOT Program based.");
                                    ArrayList<RBStation> stations = getController().getEnabledStations();
                                    for (int i = 0; i < stations.size(); i++) {
                                        RBRZXStation station = (RBRZXStation) stations.get(i);
                                        if (station.isEnabled() && station.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {

                                            hasCyclicalSchedule = true;
                                            break;
                                        }
                                    }
                                }

                                if (hasCyclicalSchedule) {
                                    Log.d(TAG, "CONTROLLER_EVENT_TIMESTAMP_REQUEST  hasCyclicalSchedule true");
                                    // Cyclic schedules are reread even when the timestamp matched;
                                    // for program types this goes through the water budget reads,
                                    // whose last reply requests the cyclic pages.
                                    loadControllerSchedule(true);


                                } else {
                                    isScheduleLoaded = true;
                                    Log.d(TAG, "CONTROLLER_EVENT_TIMESTAMP_REQUEST hasCyclicalSchedule is false, controllerType: " + getController().getType());
                                    Log.d(TAG, "CONTROLLER_EVENT_TIMESTAMP_REQUEST isSeasonalAdjustLoaded " + isSeasonalAdjustLoaded);
                                    // Nothing needs rereading, so the load goes straight to the
                                    // controller state.
                                    RPCRequestManager.getInstance().getControllerState(this);


                                }


                            } else {
                                isTimeStampGood = false;
                                Log.d(TAG, "CONTROLLER_EVENT_TIMESTAMP_REQUEST timeStamp is different isProgramBased:" + getController().getType().isProgramBased());

                                isControllerLoaded = false;
                                // The new timestamp is cached before the reread, so the next load
                                // can skip it if nothing changes.
                                getController().scheduleTimestamp = timestamp;
                                loadControllerSchedule(false);
                            }


                            break;
                        // Seasonal adjusts arrive as eight values and are given to enabled
                        // stations by list position, not by station number; more than eight
                        // enabled stations throws and fails the load. These types then read stick
                        // settings, or zip code, weather mask and weather separately, like
                        // loadControllerStateViaSip.
                        case GET_ZONES_SEASONAL_ADJUST_FACTOR:
                            dataString = tunnelResponse.getReturnedValues().get("stationsSA");
                            int[] saValues = processSeasonalAdjustValues(dataString);
                            ArrayList<RBStation> stations = getController().getEnabledStations();

                            for (int i = 0; i < stations.size(); i++) {
                                RBStation station = stations.get(i);
                                station.setSeasonalAdjust(saValues[i]);

                            }
                            if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2) {
                                apiInterface.updateProgress();
                                if (getController().getControllerInfo().isStickSupportsGetSettings()) {
                                    RPCRequestManager.getInstance().getStickSettings(this);
                                } else {
                                    // otherwise query the data
                                    RPCRequestManager.getInstance().getZipCode(this);
                                    RPCRequestManager.getInstance().getWeatherAdjustmentMask(this);
                                    apiInterface.updateProgress();
                                    RBControllerInfo controllerInfo = getController().getControllerInfo();

                                    if (!RPCRequestManager.getInstance().isControllerOnAP() && internetConnected) {
                                        if (controllerInfo.getNetworkInfo().isMacCheckComplete()) {
                                            RPCRequestManager.getInstance().requestWeatherAndStatus(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), this);
                                        } else {
                                            RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), getController().getFingerPrint(), this);
                                        }
                                    } else {
                                        // Offline or on the access point, weather is skipped and
                                        // marked loaded.
                                        isWeatherLoaded = true;
                                        isControllerLoaded = true;
                                        Log.d(TAG, "LoadEditControllerClass::isWeatherLoaded=true, isControllerLoaded=true");
                                    }
                                }
                            }
                            break;
                        // A state change was acknowledged, so the local copy flips instead of
                        // rereading it.
                        case CURRENT_CONTROLLER_STATE_SET_REQUEST:
                            // flip the irrigation state
                            irrigationState = !irrigationState;

                            break;
                        // A water budget reply; programCode gives the index in hex. In a
                        // per-program read the next index is requested until the count runs out;
                        // then the global budget is reset to 100 when no cyclic schedule exists,
                        // or the cyclic pages are requested. Every reply here also sends a
                        // stations active request.
                        case GET_WATER_BUDGET:
                            Log.d(TAG, "LoadEditControllerClass::GET_WATER_BUDGET  Entry");
                            int index = Integer.valueOf(tunnelResponse.getReturnedValues().get("programCode"), 16);

                            newHandleWaterBudgetCommand(tunnelResponse, index);

                            apiInterface.updateProgress();
                            isSeasonalAdjustLoaded = true;

                            if (isLoadProgramsSeasonalAdjust) {
                                RBProgramBasedController controller = (RBProgramBasedController) getController();

                                // nextIndex is the program count minus the budgets left; with 3
                                // programs and 2 left it asks for index 1.
                                int nextIndex = controller.getPrograms().size() - waterBudgetsToLoad;

                                if (waterBudgetsToLoad > 0) {
                                    Log.d(TAG, "LoadEditControllerClass::Path DDD done main");
                                    waterBudgetsToLoad--;
                                    RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, nextIndex, this);
                                } else {

                                    if (!hasCyclicalSchedule) {
                                        Log.d(TAG, "LoadEditControllerClass::Path DDD done 1");
                                        isLoadProgramsSeasonalAdjust = false;
                                        resetControllerSeasonalAdjust();
                                    } else {

                                        isLoadProgramsSeasonalAdjust = false;
                                        schedulesToLoad = 0;

                                        Log.d(TAG, "LoadEditControllerClass::Path DDD done");
                                        ESPMESIPProcessing sipProcessing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                                        if (hasCyclicalSchedule) {
                                            cyclicStationList = new ArrayList<>();


                                            RBProgramBasedController programBasedController = (RBProgramBasedController) getController();
                                            ArrayList<RBProgram> enabledPrograms = programBasedController.getEnabledPrograms();

                                            for (int c = 0; c < enabledPrograms.size(); c++) {
                                                RBProgram program = enabledPrograms.get(c);
                                                if (program.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {
                                                    cyclicStationList.add((program.getNumber() - 1));
                                                    cyclicalScheduleListLength++;
                                                    schedulesToLoad++;
                                                }
                                            }
                                            // One less than the number of cyclic programs because
                                            // the first page is requested just below. With cyclic
                                            // programs 2 and 5 the list is [1, 4], page 0x11 goes
                                            // now, and the next schedule reply asks for 4 plus
                                            // 0x10, page 0x14.
                                            cyclicalScheduleListLength--;
                                            RPCRequestManager.getInstance().createCustomCommandRequest(sipProcessing.createGetScheduleCommand((cyclicStationList.get(0) + 0x10)), this);

                                        } else {
                                            Log.d(TAG + " Kestrel", "Path JA_JA");

                                            schedulesToLoad++;
                                            for (int j = 0; j < getController().getType().getMaximumAvailablePrograms(); j++) {
                                                availableProgramScheduleLoad++;
                                                schedulesToLoad++;
                                                schedulesToLoad++;


                                            }


                                            for (int j = 0; j < sipProcessing.getRunTimePages(); j++) {
                                                runTimeScheduleLoad++;
                                                schedulesToLoad++;
                                            }


                                            RPCRequestManager.getInstance().createCustomCommandRequest(sipProcessing.createGetScheduleCommand(0), this);

                                        }


                                    }
                                }
                            }
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);


                            break;
                        // SIP state chain: time, then date, then rain delay, then rain sensor,
                        // then irrigation state, then seasonal adjust, then active stations.
                        case CURRENT_DATE_REQUEST:
                            Log.d(TAG, "LoadEditControllerClass::CURRENT_DATE_REQUEST");
                            RPCResponseManager.getInstance().handleDateResponse(getController(), tunnelResponse);
                            ControllerManager.getInstance().updateControllerInfo(getController().controllerInfo);
                            apiInterface.updateProgress();
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.RAIN_DELAY_REQUEST, this);
                            break;
                        case CURRENT_TIME_REQUEST: {
                            Log.d(TAG, "LoadEditControllerClass::CURRENT_TIME_REQUEST");
                            apiInterface.onLoadingSettings(ZaltaTroApplication.getContext().getString(R.string.gettingSettings));

                            // The raw result is decoded again against the sent command before the
                            // time is applied.
                            TunnelSIPResponse timeResponse = RPCTunnelSIP.decodeTunnelSIPResponse(sipResponse.getResult(), sipResponse.getSentCommand());
                            if (timeResponse.getError() == null) {
                                RPCResponseManager.getInstance().handleTimeResponse(getController(), timeResponse);
                            }
                            apiInterface.updateProgress();
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_DATE_REQUEST, this);

                        }
                        break;
                        // A null result means no station is active, so there is no queue to read
                        // and the schedule is computed and the load finished here; otherwise the
                        // current queue is read next.
                        case CURRENT_STATIONS_ACTIVE_REQUEST:
                            mActiveStations = RPCResponseManager.getInstance().handleStationsActiveResponse(tunnelResponse);
                            apiInterface.updateProgress();
                            if (mActiveStations != null) {
                                RPCRequestManager.getInstance().currentQueueRequest(this);
                            } else {
                                setActiveProgram = 0;
                                setControllerTime(getController(), true);
                                isControllerLoaded = true;
                                onLoadCompleted();
                            }

                            break;
                        case CURRENT_RAIN_SENSOR_STATE:
                            handleRainSensorStateResponse(tunnelResponse);

                            // Only ST8X_WF is marked as having its irrigation state after the rain
                            // sensor read.
                            if (getController().getType() == ControllerType.ST8X_WF) {
                                isIrrigationStateLoaded = true;

                            }

                            apiInterface.updateProgress();
                            // ESP_TM2v2 skips the separate irrigation state read and goes to the
                            // settings reads.
                            if (getController().getType() == ControllerType.ESP_TM2v2) {
                                loadControllerStateViaSip();
                            } else {
                                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.IRRIGATION_STATE_REQUEST, this);
                            }
                            break;
                        // One reply carrying date, rain sensor, irrigation state, rain delay,
                        // seasonal adjust, time and active station. The follow-up requests depend
                        // on the type, and more than one may be sent from the same reply.
                        case COMBINED_CONTROLLER_STATE_REQUEST: {

                            Log.d(TAG, "LoadEditControllerClass::COMBINED_CONTROLLER_STATE_REQUEST");

                            apiInterface.onLoadingSettings(ZaltaTroApplication.getContext().getString(R.string.gettingSettings));
                            RPCResponseManager.getInstance().handleDateResponse(getController(), tunnelResponse);
                            handleRainSensorStateResponse(tunnelResponse);
                            boolean state = RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(), tunnelResponse);
                            irrigationState = state;
                            isIrrigationStateLoaded = true;
                            setIrrigationStateAuto = state;
                            Log.d(TAG, "LoadEditControllerClass::COMBINED_CONTROLLER_STATE_REQUEST irrigationState = " + irrigationState);

                            int daysDelayed = RPCResponseManager.getInstance().handleRainDelayResponse(getController(), tunnelResponse);
                            if (getController().getType().isSupportsSAByController()) {
                                mDelayedDays = daysDelayed;
                            }
                            Log.d(TAG, "LoadEditControllerClass::COMBINED_CONTROLLER_STATE_REQUEST daysDelayed= " + daysDelayed + " mDelayedDays= " + mDelayedDays);
                            apiInterface.updateProgress();

                            // The seasonal adjust in this reply is applied as index 0 for these
                            // two types and as the global index 0xFF for upgraded TM2.
                            if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2) {
                                handleWaterBudgetCommand(tunnelResponse, 0);
                            } else if (getController().getType().isUpgradedTM2()) {
                                handleWaterBudgetCommand(tunnelResponse, 0xFF);
                            }

                            RPCResponseManager.getInstance().handleTimeResponse(getController(), tunnelResponse);
                            HashMap<String, String> returnedValues = tunnelResponse.getReturnedValues();
                            String activeStation = returnedValues.get("activeStation");
                            assert activeStation != null;
                            // A 0 active station leaves mActiveStations as it was.
                            if (Integer.valueOf(activeStation, 16) > 0) {
                                mActiveStations = new int[]{Integer.valueOf(returnedValues.get("activeStation"), 16)};
                            }
                            isIrrigationStateLoaded = true;

                            if (getController().getType().isReportFirmwareNonUniversal()) {
                                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);
                            }
                            if (getController().getType().isSupportsSAByZone()) {
                                loadControllerStateViaSip();
                            }
                            if (getController().getType() == ControllerType.ESP_TM2v2) {
                                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
                            }
                        }
                        break;
                        case RAIN_DELAY_REQUEST:
                            // The rain delay is always parsed but stored in mDelayedDays only for
                            // types that support seasonal adjust by controller.
                            int daysDelayed = RPCResponseManager.getInstance().handleRainDelayResponse(getController(), tunnelResponse);

                            if (getController().getType().isSupportsSAByController()) {
                                mDelayedDays = daysDelayed;
                            }

                            Log.d(TAG, "LoadEditControllerClass::RAIN_DELAY_REQUEST" + " daysDelayed= " + daysDelayed + " mDelayedDays= " + mDelayedDays);

                            apiInterface.updateProgress();
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
                            break;
                        // After the irrigation state, the global seasonal adjust is read next.
                        case IRRIGATION_STATE_REQUEST: {
                            Log.d(TAG, "LoadEditControllerClass::isIrrigationStateLoaded A");
                            boolean state = RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(), tunnelResponse);
                            irrigationState = state;
                            isIrrigationStateLoaded = true;
                            setIrrigationStateAuto = state;
                            Log.d(TAG, "LoadEditControllerClass::isIrrigationStateLoaded B");
                            apiInterface.updateProgress();

                            loadSeasonalAdjust();
                        }
                        break;
                        default:

                            break;
                    }
                } else {
                    if (tunnelResponse.getError() == RPCTunnelSIP.ErrorReason.COMMAND_NOT_SUPPORTED) {
                        if (SIPCommandKeys.codeToCommand.get(command.getCommand()) == SIPCommandKeys.IRRIGATION_STATE_REQUEST) {
                            Log.d(TAG, "ignoring COMMAND_NOT_SUPPORTED for IRRIGATION_STATE_REQUEST");
                            isIrrigationStateLoaded = true;
                            apiInterface.updateProgress();
                            loadSeasonalAdjust();
                        }
                    } else {
                        apiInterface.onGatingEnded(tunnelResponse.getError().getValue());
                        Log.d(TAG, "LoadEditControllerClass::error has occurred");
                        setControllerTime(getController(), true);
                    }
                }
            } else {
                handleCustomSIPCommands(response);
            }
        } catch (Exception e) {
            Log.i(TAG, "********** Failed to reconnect - Failed to load schedule 4");
            onFailedToLoadSchedule();
            pendingResponses.clear();
            ZaltaTro.sendAnalyticsException(TAG, "handleTunnelCommandResponse", e);
        }
    }

    /**
     * Applies a seasonal adjust reply outside the per-program read. Index 0xFF sets the controller
     * value unless the type ignores the global budget. A program index stores the value, requests
     * the next index until the last program, and then reads schedules except on TM2 types. A
     * non-program controller accepts the value when waterBudgetIndex is -1 or the index is 0xFF.
     * Once loaded, the ETO notification may be turned off.
     */
    protected void handleWaterBudgetCommand(TunnelSIPResponse tunnelResponse, int index) {
        try {
            String adjustResult = tunnelResponse.getReturnedValues().get("seasonalAdjust");
            assert adjustResult != null;
            int result = Integer.valueOf(adjustResult, 16);

            if (getController().getType().isProgramBased()) {

                if (index == 0xFF) {

                    if (!getController().getType().ignoreGlobalWaterBudget()) {
                        getController().setSeasonalAdjust(result);
                    }
                    isSeasonalAdjustLoaded = true;

                } else {
                    RBProgramBasedController controller = (RBProgramBasedController) getController();

                    if (index < controller.getPrograms().size()) {
                        RBProgram program = (RBProgram) controller.getProgramWithNumber((index + 1));
                        if (program != null) {
                            saveWaterBudget[index] = result;
                            program.setSeasonalAdjust(result);

                        }

                        Log.d(TAG, "Kestrel   GET_WATER_BUDGET  1");
                        // With 3 programs, index 1 requests index 2, and index 2 ends the read.
                        if (index < controller.getPrograms().size() - 1) {
                            int nextIndex = index + 1;
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, nextIndex, this);
                        } else {

                            isSeasonalAdjustLoaded = true;
                            loadState = LoadState.NONE;

                            // ESP_TM2 and upgraded TM2 types do not start a schedule read here.
                            if (getController().getType() != ControllerType.ESP_TM2 && !getController().getType().isUpgradedTM2()) {

                                loadControllerSchedule(false);
                            }


                            onUpdateSeasonalAdjust();
                            isOnUpdateSeasonalAdjust = true;
                        }

                    }
                }
            } else {
                if (this.waterBudgetIndex == -1 || index == 0xFF) {
                    apiInterface.updateProgress();

                    getController().setSeasonalAdjust(result);
                    isSeasonalAdjustLoaded = true;

                    onUpdateSeasonalAdjust();
                    isOnUpdateSeasonalAdjust = true;
                }
            }

            // Weather correction is off when the controller flag is off or, for program types,
            // when no program has it on; in that case the first enabled NSN_ETO notification is
            // disabled locally and removed on the server with the saved token.
            if (isSeasonalAdjustLoaded) {
                // the ETO notification is dropped when the controller, or every program, has weather correction off
                boolean noWeatherCorrection = !getController().isWeatherCorrectionEnabled();

                if (!noWeatherCorrection && getController().getType().isProgramBased()) {
                    RBProgramBasedController controller = (RBProgramBasedController) getController();

                    List<RBProgram> programs = controller.getPrograms();

                    noWeatherCorrection = true;
                    for (RBProgram program : programs) {
                        if (program.isWeatherCorrectionEnabled()) {
                            noWeatherCorrection = false;
                            break;
                        }
                    }
                }

                if (noWeatherCorrection) {
                    List<NotificationSetting> settings = getController().getNotificationSettings();

                    for (NotificationSetting setting : settings) {
                        if (setting.getSipCommand().equals("NSN_ETO") && setting.isEnabled()) {

                            Context context = ZaltaTroApplication.getContext();
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            String token = pref.getString("notification_token", "");

                            setting.setEnabled(false);
                            RPCRequestManager.getInstance().removeNotification(getController().getControllerInfo().getNetworkInfo().getMacAddress(), new ArrayList(Arrays.asList(setting.getSipCommand())), token, false, this);
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "********** Failed to reconnect - Failed to load schedule 6");
            onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }
    }

    /**
     * Applies the weather adjustment settings. The opt-out mask becomes a list of zero-based
     * indices, parsed by the LX helper for LX controllers and as set bits otherwise. Every program
     * or station is first enabled and then the listed ones disabled, so index 0 disables program
     * or station 1, and indices past the maximum program count or station count are ignored. A
     * parse error leaves everything unchanged.
     */
    protected void handleWeatherAdjustmentResponse(RPCResponse response) {
        boolean globalDisable;
        String programOptOutMask;
        Integer[] indexArray;

        try {
            JSONObject rpcJSON = new JSONObject(response.getResult());
            globalDisable = rpcJSON.getBoolean("globalDisable");
            programOptOutMask = rpcJSON.getString("programOptOutMask");

            if (getController().getType().isLXController()) {
                indexArray = LoadEditUniControllerClass.processWeatherAdjustMask(programOptOutMask);
            } else {
                indexArray = BitParsingUtility.getCurrentlySetBits(programOptOutMask);

            }

            boolean disableAll = globalDisable;
            if (getController().getType().isProgramBased()) {
                RBProgramBasedController controller = (RBProgramBasedController) getController();
                List<RBProgram> programs = controller.getPrograms();
                for (RBProgram program : programs) {
                    program.setWeatherCorrectionEnabled(true);
                }

                for (Integer index : indexArray) {
                    if (index < controller.getType().getMaximumAvailablePrograms()) {
                        RBProgram program = (RBProgram) controller.getProgramWithNumber((index + 1));
                        if (program != null) {
                            program.setWeatherCorrectionEnabled(false);
                        }
                    }
                }

                // Each program is saved after its flag is set; the station branch changes station
                // flags in memory without saving them here.
                for (RBProgram program : controller.getPrograms()) {
                    ProgramRBDataSource programDataSource = new ProgramRBDataSource();
                    programDataSource.updateProgram(program);
                }
            } else {
                List<RBStation> stations = getController().getStations();

                for (int i = 0; i < stations.size(); i++) {
                    RBStation station = stations.get(i);
                    station.setWeatherCorrectionEnabled(true);
                }

                for (Integer index : indexArray) {
                    if (index < stations.size()) {
                        RBStation station = getController().getStationWithNumber((index + 1));
                        station.setWeatherCorrectionEnabled(false);
                    }
                }

                // The controller flag is set true only when globalDisable is true and fewer
                // stations are opted out than exist; with globalDisable true and 2 of 6 stations
                // opted out it is true, and with globalDisable false it is false.
                disableAll = globalDisable;
                if (disableAll && indexArray.length < stations.size()) {
                    disableAll = true;
                } else {
                    disableAll = false;
                }
                getController().setWeatherCorrectionEnabled(disableAll);
            }
        } catch (JSONException e) {
            ZaltaTro.sendAnalyticsException(TAG, "handleWeatherAdjustmentResponse", e);
        }
    }

    /**
     * Parses the weather reply with Gson: the Weather object gives the city and forecast, and
     * ForecastedRain gives the rain forecast settings. A missing city with a zip code set shows
     * the data delay message as the city, and an empty forecast records a weather error. The
     * finally block marks weather and controller as loaded whatever happened.
     */
    protected void handleWeatherResponse(WeatherRPCResponse response) {
        Log.d(TAG, "LoadEditControllerClass::handleWeatherResponse");

        try {
            RBControllerInfo controllerInfo = getController().getControllerInfo();
            String orgCountryZip = controllerInfo.getCountryCode();
            String orgCodeZip = controllerInfo.getZipCode();

            Gson gson = new Gson();
            JsonObject weatherJSON = JsonParser.parseString(response.getResult()).getAsJsonObject();
            RBWeatherPlace weatherPlace = gson.fromJson((weatherJSON.getAsJsonObject("Weather")), RBWeatherPlace.class);
            String city = weatherPlace.getCity();

            if (city == null && orgCodeZip != null && orgCodeZip.length() > 0) {
                if (orgCountryZip.equals("CA") && orgCodeZip.length() == 6) {
                    orgCodeZip.substring(0, 3);
                    orgCodeZip.substring(3);
                }
                city = ZaltaTroApplication.getContext().getString(R.string.weatherDataDelay);
            }

            controllerInfo.setCity(city);
            List<? extends RBWeatherData> forecast = weatherPlace.getForecast();

            JsonObject forecastedRainJSON = weatherJSON.getAsJsonObject("ForecastedRain");
            // Rain forecast is on only when Status is 1; the other values default to 0.125
            // predicted, 1 day and 50 probability when absent.
            boolean isForecastedRainEnabled = forecastedRainJSON.has("Status") && forecastedRainJSON.getAsJsonPrimitive("Status").getAsInt() == 1;
            getController().rainForecastEnabled = isForecastedRainEnabled;
            getController().rainForecastPredicted = forecastedRainJSON.has("Predicted") ? forecastedRainJSON.getAsJsonPrimitive("Predicted").getAsFloat() : 0.125f;
            getController().rainForecastDays = forecastedRainJSON.has("Days") ? forecastedRainJSON.getAsJsonPrimitive("Days").getAsInt() : 1;
            getController().rainForecastProbability = forecastedRainJSON.has("Probability") ? forecastedRainJSON.getAsJsonPrimitive("Probability").getAsInt() : 50;

            if (forecast != null && forecast.size() > 0) {
                weatherDatas = forecast.toArray(new RBWeatherData[0]);
            } else {
                this.weatherDatas = null;
                isWeatherLoaded = false;
                onWeatherError(ZaltaTroApplication.getContext().getString(R.string.weatherDataDelay));
            }
        } catch (Exception e) {
            e.printStackTrace();
            catchError("handleWeatherResponse", e);
        } finally {
            isWeatherLoaded = true;
            isControllerLoaded = true;
        }
    }

    /**
     * Applies the wifi params and asks for network status next, which decides the load route.
     */
    protected void handleWifiParamResponse(RPCResponse response) {
        RPCResponseManager.getInstance().handleWifiParamResponse(getController(), response);
        RPCRequestManager.getInstance().getNetworkStatus(this);
        Log.d(TAG, "handleWifiParamResponse calling getNetworkStatus");
    }

    /**
     * Both code and country must be present; if either is missing the stored zip and country are
     * left unchanged.
     */
    protected void handleZipCodeResponse(RPCResponse response) {
        try {
            JSONObject rpcJSON = new JSONObject(response.getResult());
            String code = rpcJSON.getString("code");
            String country = rpcJSON.getString("country");
            getController().getControllerInfo().setZipCode(code);
            getController().getControllerInfo().setCountryCode(country);
        } catch (JSONException e) {
            e.printStackTrace();
            catchError("handleZipCodeResponse", e);
        }
    }

    /**
     * Starts the step-by-step SIP route; the available stations reply starts the schedule read.
     */
    public void loadControllerDetailsViaSip() {
        try {
            apiInterface.onLoadingSchedule();
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, LoadEditControllerClass.this);
        } catch (Exception e) {
            catchError("loadControllerDetailsViaSip", e);
        }
    }

    /**
     * Reads seasonal adjust and settings after the queue, firmware or combined state step, and
     * arms getSchedules for the next water budget write reply. ST8X_WF2 and ESP_RZXe2 first read
     * zone seasonal adjusts; other types read stick settings when supported, or zip code, weather
     * mask and weather separately. Offline or on the access point, weather and controller are only
     * marked loaded, without calling onLoadCompleted.
     */
    protected void loadControllerStateViaSip() {

        Log.d(TAG, "LoadEditControllerClass::loadControllerStateViaSip");

        getSchedules = true;
        try {
            if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2) {
                RPCRequestManager.getInstance().getZonesSeasonalAdjustFactor(0xFF, this);
            } else {
                apiInterface.updateProgress();
                if (getController().getControllerInfo().isStickSupportsGetSettings()) {
                    RPCRequestManager.getInstance().getStickSettings(this);
                } else {
                    // otherwise query the data
                    RPCRequestManager.getInstance().getZipCode(this);
                    RPCRequestManager.getInstance().getWeatherAdjustmentMask(this);
                    apiInterface.updateProgress();
                    RBControllerInfo controllerInfo = getController().getControllerInfo();

                    if (!RPCRequestManager.getInstance().isControllerOnAP() && internetConnected) {
                        if (controllerInfo.getNetworkInfo().isMacCheckComplete()) {
                            RPCRequestManager.getInstance().requestWeatherAndStatus(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), this);
                        } else {
                            RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), getController().getFingerPrint(), this);
                        }
                    } else {

                        Log.d(TAG, "Kestrel kDone loadControllerStateViaSip A 777");
                        Log.d(TAG, "Kestrel onLoadCompleted call ");
                        isWeatherLoaded = true;
                        isControllerLoaded = true;
                        Log.d(TAG, "Kestrel loadH 4");
                    }

                }
            }


        } catch (Exception e) {

            Log.d(TAG, "Kestrel kDone loadControllerStateViaSip A 888");

            catchError("loadControllerStateViaSip", e);
        }
    }

    /**
     * The stick needs an update only for ESP_ME3 or ISK controllers whose stick firmware is at
     * most 0.25; 0.25 qualifies and 0.26 does not.
     */
    protected boolean needsLnkUpdate(float stickFirmVersion) {
        return (getController().getType() == ControllerType.ESP_ME3 || getController().getType().isISKController()) && stickFirmVersion <= 0.25;
    }

    /**
     * Applies a water budget reply during the per-program read. Unlike handleWaterBudgetCommand it
     * never requests the next index, because the GET_WATER_BUDGET case does that; after the last
     * program it marks seasonal adjust loaded and the state NONE. The ETO notification check
     * matches handleWaterBudgetCommand but returns after removing it.
     */
    protected void newHandleWaterBudgetCommand(TunnelSIPResponse tunnelResponse, int index) {

        try {
            String adjustResult = tunnelResponse.getReturnedValues().get("seasonalAdjust");
            assert adjustResult != null;
            int result = Integer.valueOf(adjustResult, 16);
            seasonalAdjustValue = result;
            if (getController().getType().isProgramBased()) {
                // Index 0xFF is the global budget, stored unless the type ignores it.
                if (index == 0xFF) {
                    if (!getController().getType().ignoreGlobalWaterBudget()) {
                        getController().setSeasonalAdjust(result);
                    }
                    isSeasonalAdjustLoaded = true;
                } else {
                    RBProgramBasedController controller = (RBProgramBasedController) getController();
                    if (index < controller.getPrograms().size()) {
                        RBProgram program = (RBProgram) controller.getProgramWithNumber((index + 1));
                        if (program != null) {
                            saveWaterBudget[index] = result;
                            program.setSeasonalAdjust(result);
                        }

                        // Only the reply for the last program index, for example 2 with 3
                        // programs, ends the read.
                        if (index == controller.getPrograms().size() - 1) {
                            isSeasonalAdjustLoaded = true;
                            loadState = LoadState.NONE;
                            onUpdateSeasonalAdjust();
                            isOnUpdateSeasonalAdjust = true;
                        }
                    }
                }
            } else {
                if (this.waterBudgetIndex == -1 || index == 0xFF) {
                    apiInterface.updateProgress();

                    getController().setSeasonalAdjust(result);
                    if (getController().getType().isSupportsSAByController()) {
                        isSetSeasonalAdjust = true;
                    }
                    isSeasonalAdjustLoaded = true;
                }
            }
            if (isSeasonalAdjustLoaded) {
                // the ETO notification is dropped when the controller, or every program, has weather correction off
                boolean noWeatherCorrection = !getController().isWeatherCorrectionEnabled();
                String token;
                if (!noWeatherCorrection && getController().getType().isProgramBased()) {
                    RBProgramBasedController controller = (RBProgramBasedController) getController();
                    List<RBProgram> programs = controller.getPrograms();
                    noWeatherCorrection = true;
                    for (RBProgram program : programs) {
                        if (program.isWeatherCorrectionEnabled()) {
                            noWeatherCorrection = false;
                            break;
                        }
                    }
                }
                if (noWeatherCorrection) {
                    List<NotificationSetting> settings = getController().getNotificationSettings();
                    for (NotificationSetting setting : settings) {
                        if (setting.getSipCommand().equals("NSN_ETO") && setting.isEnabled()) {
                            Context context = ZaltaTroApplication.getContext();
                            token = PreferenceManager.getDefaultSharedPreferences(context).getString("notification_token", "");
                            setting.setEnabled(false);
                            RPCRequestManager.getInstance().removeNotification(getController().getControllerInfo().getNetworkInfo().getMacAddress(), new ArrayList(Arrays.asList(setting.getSipCommand())), token, false, this);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Kestrel onControllerLoaded 7");
            Log.i(TAG, "********** Failed to reconnect - Failed to load schedule 5");
            onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }
    }

    /**
     * Passes the failure to the view; the load continues only if later replies still arrive.
     */
    public void onFailedToLoadSchedule() {
        apiInterface.onFailedToLoadSchedule();
    }

    /**
     * Reports the controller once the irrigation, seasonal adjust, controller and schedule flags
     * are all set; weather is not required. Otherwise it clears isCardClicked on the MainActivity
     * held as context, so this path needs context to be that activity.
     */
    protected void onLoadCompleted() {
        Log.d(TAG, "LoadEditControllerClass::onLoadCompleted " + isIrrigationStateLoaded + "  " + isSeasonalAdjustLoaded + "  " + isControllerLoaded + "  " + isScheduleComputed + "  " + isWeatherLoaded);
        if (isIrrigationStateLoaded && isSeasonalAdjustLoaded && isControllerLoaded && isScheduleComputed) {
            Log.d(TAG, "LoadEditControllerClass::onLoadCompleted everything IS loaded");
            if (apiInterface != null) {
                apiInterface.onControllerLoaded(getController(), weatherDatas);
            }
        } else {
            ((MainActivity) context).isCardClicked = false;
            Log.d(TAG, "LoadEditControllerClass::onLoadCompleted everything IS NOT loaded");
        }
    }

    /**
     * Stores the message in a static field so it outlives this presenter.
     */
    public void onWeatherError(String error) {
        weatherErrorMessage = error;
    }

    /**
     * Has an empty body, so calls to it have no effect.
     */
    private void onUpdateSeasonalAdjust() {
    }

    /**
     * Stores the running program or station from a queue reply. Program-based types use the ME
     * form: a station of 0 or no time left stores the raw program, otherwise program plus one and
     * the remaining time. LCR series types store station plus one when irrigation is active, or 0.
     * Other types and a null reply leave the fields unchanged.
     */
    private void processQueueResponse(JSONObject rpcJSON) {
        QueueCommandResponse response = getController().getCustomSIPProcessing().interpretCurrentQueueResponse(rpcJSON);
        if (response != null) {
            if (getController().getType().isProgramBased()) {
                MeQueueCommandResponse meQueue = (MeQueueCommandResponse) response;

                if (meQueue.stationNum == 0 || meQueue.getRemainingTime() <= 0) {
                    setActiveProgram = meQueue.getProgram();
                } else {
                    setActiveProgram = meQueue.getProgram() + 1;
                    remainingTime = meQueue.getRemainingTime();
                }
            } else if (getController().getType().isInLCRSeries()) {
                ST8QueueCommandResponse st8Queue = (ST8QueueCommandResponse) response;
                if (st8Queue.isActiveIrrigation && st8Queue.getStation() != 0) {
                    setActiveProgram = st8Queue.getStation() + 1;
                    remainingTime = st8Queue.getRemainingTime();
                } else {
                    setActiveProgram = 0;
                }
            }
        }
    }

    /**
     * Splits a 32-character hex string into eight 4-digit values, so "0064" gives 100. A shorter
     * string throws StringIndexOutOfBoundsException and a null string throws NullPointerException.
     */
    private int[] processSeasonalAdjustValues(String dataString) {
        final int[] saValues = new int[8];

        for (int i = 0; i < 8; i++) {
            int index = i * 4;
            String sub = dataString.substring(index, index + 4);
            saValues[i] = Integer.parseInt(sub, 16);
        }
        return saValues;
    }

    /**
     * Removes only the first matching entry, so two pending TUNNEL_SIP entries need two replies to
     * clear.
     */
    private void removePendingResponse(RPCCall call) {
        for (int i = 0; i < pendingResponses.size(); i++) {
            RPCCall rpcCall = pendingResponses.get(i);
            if (rpcCall == call) {
                pendingResponses.remove(rpcCall);
                break;
            }
        }
    }

    /**
     * Writes every saved program budget back to the controller, one SET_WATER_BUDGET request per
     * existing program, each with a pending entry. restoredSACount is the full array length even
     * when some programs are missing; the SET_WATER_BUDGET case counts it down to decide when to
     * read state.
     */
    private void restoreProgramsSeasonalAdjust() {
        loadState = LoadState.RESTORING_PROGRAM_SEASONAL_ADJUST;
        restoredSACount = saveWaterBudget.length;
        for (int i = 0; i < restoredSACount; i++) {
            RBProgramBasedController controller = (RBProgramBasedController) getController();
            RBProgram program = (RBProgram) controller.getProgramWithNumber((i + 1));
            if (program != null) {
                program.setSeasonalAdjust((int) saveWaterBudget[i]);
                pendingResponses.add(RPCCall.TUNNEL_SIP);
                RPCRequestManager.getInstance().setWaterBudget(i, (int) saveWaterBudget[i], this);
            }
        }

        if (restoredSACount > 0) {
            ControllerManager.getInstance().updateStationsAndPrograms(getController());
        }
    }

    /**
     * Sets the global budget, index 0xFF, to 100.
     */
    protected void resetControllerSeasonalAdjust() {
        RPCRequestManager.getInstance().setWaterBudget(0xFF, 100, this);

    }

    /**
     * Builds now from the controller date and its time, read as minutes since midnight: 615 gives
     * 10:15. A time whose hour is out of range, such as 1500, makes withTime throw, and hour 3 is
     * used with the same minutes. When flag is true it also computes the schedule and marks it
     * computed, which onLoadCompleted requires.
     */
    public void setControllerTime(RBController controller, Boolean flag) {
        Log.d(TAG, "LoadEditControllerClass::setController calculateSchedule: " + flag);
        try {
            now = controller.getControllerInfo().getDateAsDateTime().withTime((int) getController().getControllerInfo().getTime() / 60, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        } catch (Exception e) {
            now = controller.getControllerInfo().getDateAsDateTime().withTime(3, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        }
        if (flag) {
            controller.calculateSchedule();
            isScheduleComputed = true;
        }
    }

    /**
     * Registers every enabled notification's SIP command for this MAC address with the saved
     * token. Nothing is sent on the controller's access point or when no notification is enabled.
     */
    protected void setNotifications() {
        ArrayList<String> notificationForSIP = new ArrayList<>();
        for (NotificationSetting setting : this.getController().getNotificationSettings()) {
            if (setting.isEnabled()) {
                notificationForSIP.add(setting.getSipCommand());
            }
        }
        if (!RPCRequestManager.getInstance().isControllerOnAP() && !notificationForSIP.isEmpty()) {
            String macAddress = getController().getControllerInfo().getNetworkInfo().getMacAddress();
            String token = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext()).getString("notification_token", "");
            RPCRequestManager.getInstance().setNotifications(macAddress, notificationForSIP, token, this);
        }
    }

}
