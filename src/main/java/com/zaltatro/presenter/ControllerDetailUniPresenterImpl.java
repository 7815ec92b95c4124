/*
 * Loads, shows and edits one irrigation controller that speaks the universal message transport,
 * acting as the listener for every request it sends so that all replies return through
 * didUpdateDataFromRPC, handleCustomSIPCommands and communicationFailure. Loading starts in
 * loadController with Wi-Fi parameters, then network status, then notifications. A server snapshot
 * of schedule and settings is replayed through the same handlers that decode live SIP replies.
 * When that snapshot is unusable, the controller is queried directly: stations, firmware and a
 * schedule timestamp, then a schedule reload one message per reply if the timestamp changed, then
 * the live state. Deleting a program is a chain of writes, and the requestType field moves that
 * chain one step forward for each transport reply.
 */
package com.zaltatro.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationProgramRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.WeatherRPCResponse;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFlowSensorDataRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFrequencyRequest;
import com.zaltatro.rainbirdlib.universal.dto.RBFrequencyResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBRuntimeStartTimeResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBSeasonalAdjustResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBStartTimesRuntimesRequest;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;

import callbacks.ControllerDetailView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.binding.StationsFragmentBinding;
import app.ui.binding.MainScreenBinding;

/**
 * Overrides the base presenter's loading, deleting and switching for universal-transport
 * controllers. It also uses inherited state such as the adapter, the view, the schedule and load
 * flags, `now` and schedulesToLoad.
 */
public class ControllerDetailUniPresenterImpl extends ControllerDetailPresenterImpl {
    /**
     * Fixed command strings that onControllerSwitched sends unchanged. The on and off strings
     * differ only in their last two hex digits.
     */
    public static final String ISK_POWER_ON = "0C200001000805000000001300000000000500000003002D3002";
    public static final String ISK_POWER_OFF = "0C200001000805000000001300000000000500000003002D3001";
    private static final String TAG = "ControllerDetailUniPresenterImpl";
    /**
     * Built by deleteISKProgramStartAndRunTimes and sent twice in the ISK delete chain: first as
     * start times, then again as run times once the start-time write has been answered.
     */
    RBStartTimesRuntimesRequest runtimeStartTimeRequest;
    /**
     * Built from the controller at the start of an ISK delete and sent as the third ISK step,
     * after the run-time write is answered.
     */
    RBCycleSoakRequestResponse cycleSoakRequest;
    /**
     * Holds the multi-step write that is in flight, so handleCustomSIPCommands can tell what a
     * transport reply completes. Values that are not delete or save states let replies fall
     * through to schedule or flow handling.
     */
    private RequestType requestType;
    /**
     * Created in loadController for the controller's type. The transport branch recreates it if it
     * is null, but handleScheduleAndSettingsResponse uses it directly, so loadController must run
     * before a server snapshot is processed.
     */
    private UniversalResponseProcessor universalResponse;
    /**
     * Start/run-time part of the schedule. It is combined with the frequency and seasonal adjust
     * parts once every schedule message has been received. loadController clears it to null.
     */
    private RBRuntimeStartTimeResponse scheduleResponse;
    /**
     * Latest frequency part of the schedule, from either the SIP schedule load or the server
     * snapshot.
     */
    private RBFrequencyResponse frequencyResponse;
    /**
     * Latest seasonal adjust part. Its interpretation is applied right away, and it is also passed
     * to the final schedule combination.
     */
    private RBSeasonalAdjustResponse seasonalAdjustResponse;
    /**
     * The program being deleted, kept so the frequency step of the delete chain can build its
     * request from it after the time writes are answered.
     */
    private RBScheduleObject scheduleObjectToDelete;

    /**
     * Both constructors pass everything straight to the base presenter; they differ only in the
     * kind of binding they accept.
     */
    public ControllerDetailUniPresenterImpl(ControllerDetailView controllerDetailView, long controllerId, MainScreenBinding stationAdapter) {
        super(controllerDetailView, controllerId, stationAdapter);
    }

    public ControllerDetailUniPresenterImpl(ControllerDetailView controllerDetailView, long controllerId, StationsFragmentBinding binding) {
        super(controllerDetailView, controllerId, binding);
    }

    /**
     * Asks the controller for its schedule timestamp with selector 1, the same suffix byte used to
     * find the timestamp in a server snapshot. The reply comes back as a tunnelled SIP timestamp
     * reply handled by handleTimestampResponse. If sending throws, the view is told the schedule
     * failed and the exception is reported to analytics.
     */
    private void checkForScheduleLoad() {
        Log.d(TAG, "5Nerds checkForScheduleLoad");
        try {
            // Set before sending. This value is not a delete or save state, so transport replies
            // that arrive during the load are not taken as delete steps.
            requestType = RequestType.LoadingScheduleTimestamp;
            RPCRequestManager.getInstance().getScheduleTimestamp((byte) 1, this);
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "loadSchedule", e);
        }
    }

    /**
     * Passes the decoded reply to the shared response manager together with this controller, which
     * stores the controller's available stations.
     */
    private void handleAvailableStationsResponse(TunnelSIPResponse response) {
        Log.i(TAG, "****************** ControllerDetailUniPresenterImpl::handleAvailableStationsResponse");
        RPCResponseManager.getInstance().handleAvailableStationsResponse(getController(), response);
    }

    /**
     * The data is a hex string whose first two characters identify the reply (see
     * handleCustomSIPCommands), and the next two are one status byte. Only a value of exactly 1
     * enables monitoring: "xx01" gives true, while "xx00" or "xx02" give false. Data shorter than
     * four characters throws, and the caller's catch handles it.
     */
    private void handleFlowMonitorStatusResponse(String data) {
        String flowStatus = data.substring(2, 4);
        boolean flowState = Integer.parseInt(flowStatus, 16) == 1;
        getController().setFlowMonitorEnabled(flowState);
    }

    /**
     * Reads the same status byte as the flow monitor reply but keeps the raw value as progress.
     * Any value other than 0xFF counts as learning: "xx32" gives progress 50 and learning true,
     * while "xxFF" gives 255 and learning false. The view is told the result right away.
     */
    private void handleLearnFlowStatusResponse(String data) {
        String flowStatus = data.substring(2, 4);
        getController().flowLearnProgress = Integer.parseInt(flowStatus, 16);
        getController().isLearningFlow = getController().flowLearnProgress != 0xFF;
        view.onLearningFlowResponse(getController().isLearningFlow);
    }

    /**
     * Compares the controller's schedule timestamp with the cached one to decide between reusing
     * the stored schedule and reloading it. On a match, the schedule is marked loaded and
     * recomputed, seasonal adjust is refreshed, and the live state is loaded. Otherwise the new
     * timestamp is stored and the family-specific schedule sequence is started.
     */
    private void handleTimestampResponse(TunnelSIPResponse tunnelSIPResponse) {
        // The timestamp arrives as hex text, so "1A" parses to 26. A missing or malformed value
        // throws, and the caller's catch handles it.
        long timestamp = Long.valueOf((String) tunnelSIPResponse.getReturnedValues().get("timestamp"), 16);
        Log.d(TAG, "5Nerds timestamp= " + timestamp + " scheduleTimestamp= " + getController().scheduleTimestamp);
        // A zero timestamp never matches, so a controller that reports 0 is always reloaded, even
        // when 0 is also the cached value.
        if (timestamp != 0 && timestamp == getController().scheduleTimestamp) {
            Log.i(TAG, "5Nerds handleTimestampResponse B");
            isScheduleLoaded = true;
            setControllerTime(getController(), true);
            isScheduleComputed = true;
            // Seasonal adjust is requested for zero-based program indices 0 to max-1; a type with
            // four programs asks for 0 to 3.
            if (getController().getType().isUniversalBased())
                UniversalRequestManager.getInstance().getSeasonalAdjust(0, getController().getType().getMaximumAvailablePrograms() - 1, this);
            loadControllerStateViaSip();
        } else {
            // Cleared while the schedule reloads. It is set true again only by later load paths,
            // such as the offline branch of loadControllerStateViaSip or a server snapshot.
            isControllerLoaded = false;
            // Stored before the reload finishes, so a later timestamp check with the same value
            // takes the cached branch above.
            getController().scheduleTimestamp = timestamp;
            view.onLoadingSchedule();
            // ISK is checked first, then 2-wire; every other universal type uses the ME3 sequence.
            if (getController().getType().isISKController()) {
                newLoadScheduleISK();
            } else {
                if (getController().getType().isESP2WIRE())
                    newLoadME2WIRESchedule();
                else
                    newLoadME3Schedule();
            }
        }
    }

    /**
     * Decodes the reply to a SIP command sent through the tunnel and acts on it by the command
     * that was sent. Replies that decode with an error are ignored. Any exception is caught and
     * dropped, so one bad reply never reaches the view.
     */
    private void handleTunnelSIPResponse(SIPRPCResponse response) {
        try {
            SIPCommand command = response.getSentCommand();
            TunnelSIPResponse tunnelSIPResponse = RPCTunnelSIP.decodeTunnelSIPResponse(response.getResult(), command);
            if (tunnelSIPResponse.getError() == null) {
                // Maps the sent command's code to its key. A code missing from the map yields
                // null, and switching on null throws, which the catch below absorbs.
                switch (SIPCommandKeys.codeToCommand.get(command.getCommand())) {
                    case CURRENT_DATE_REQUEST:
                        handleDateResponse(tunnelSIPResponse);
                        view.refreshDisplay();
                        break;
                    case CURRENT_TIME_REQUEST:
                        // Decoded a second time from the same result and sent command, which gives
                        // the same content as the response decoded above.
                        TunnelSIPResponse timeResponse = RPCTunnelSIP.decodeTunnelSIPResponse(response.getResult(), response.getSentCommand());
                        handleTimeResponse(timeResponse);
                        // Rebuilds `now` from the new date and time without recomputing the
                        // schedule.
                        setupControllerSchedulingTime(getController());
                        view.refreshDisplay();
                        break;
                    case CURRENT_STATIONS_ACTIVE_REQUEST:
                    case CURRENT_STATIONS_ACTIVE_RESPONSE:
                        // A null result means no station is running, so the adapter's active
                        // program is set to 0. Otherwise the current queue is requested, and its
                        // reply is handled as a current queue reply in handleCustomSIPCommands.
                        int[] vals = RPCResponseManager.getInstance().handleStationsActiveResponse(tunnelSIPResponse);
                        view.onStationsUpdated(vals);
                        if (vals != null) {
                            RPCRequestManager.getInstance().currentQueueRequest(this);
                        } else {
                            adapter.setActiveProgram(0);
                        }
                        break;
                    case AVAILABLE_STATIONS_REQUEST:
                    case AVAILABLE_STATIONS_RESPONSE:
                        handleAvailableStationsResponse(tunnelSIPResponse);
                        // Available stations only update `now` here (recalculate false) before
                        // telling the view the settings sync has finished.
                        setControllerTime(getController(), false);
                        view.onSettingsSyncFinished();
                        break;
                    case CURRENT_RAIN_SENSOR_STATE_RESPONSE:
                    case CURRENT_RAIN_SENSOR_STATE:
                        handleRainSensorStateResponse(tunnelSIPResponse);
                        view.refreshDisplay();
                        break;
                    case IRRIGATION_STATE_REQUEST:
                    case IRRIGATION_STATE_RESPONSE:
                        // The decoded state drives the adapter's auto switch. The loaded flag is
                        // set both before and after the refresh.
                        irrigationState = RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(), tunnelSIPResponse);
                        isIrrigationStateLoaded = true;
                        adapter.setIrrigationStateAuto(irrigationState);
                        view.refreshDisplay();
                        isIrrigationStateLoaded = true;
                        break;
                    case CONTROLLER_EVENT_TIMESTAMP_REQUEST:
                    case CONTROLLER_EVENT_TIMESTAMP_RESPONSE:
                        view.refreshDisplay();
                        // This may start a full schedule reload when the controller's timestamp
                        // differs from the cached one.
                        handleTimestampResponse(tunnelSIPResponse);
                        view.refreshDisplay();
                        break;
                    case MANUALLY_RUN_STATION_REQUEST:
                    case MANUALLY_RUN_PROGRAM_REQUEST:
                    case STOP_IRRIGATION_REQUEST:
                    case ADVANCE_STATION:
                        Log.d(TAG, "5Nerds ADVANCE_STATION");
                        // After a manual run, program run, stop or advance, the running timer
                        // restarts with the values 30000 and 3000. Control then falls into
                        // default, which does nothing.
                        cancelRunningTimer();
                        setRunningTimer(30000, 3000);
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Country "CA", in any letter case, does not store the code from the settings; it asks the
     * controller for its zip code instead. Any other country stores the code. The country is
     * stored in both cases. If "code" is missing, getString throws before anything is stored.
     */
    private void handleZipCodeSettings(JSONObject settings) {
        try {
            String zipCode = settings.getString("code");
            String countryCode = settings.getString("country");
            if (countryCode.equalsIgnoreCase("CA")) {
                RPCRequestManager.getInstance().getZipCode(this);
            } else {
                getController().getControllerInfo().setZipCode(zipCode);
            }
            getController().getControllerInfo().setCountryCode(countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears the start-time part first so a stale value cannot be combined with new replies, marks
     * the request type, and asks for ME3 start times.
     */
    private void loadScheduleStartTimes() {
        requestType = RequestType.LoadingScheduleStartTimes;
        view.refreshDisplay();
        scheduleResponse = null;
        UniversalRequestManager.getInstance().getME3StartTimes(this);
    }

    /**
     * Requests sensor and adjust data; the reply comes back through the transport branch of
     * handleCustomSIPCommands.
     */
    private void loadSeasonalAdjust() {
        UniversalRequestManager.getInstance().getME3SensorAndAdjust(this);
    }

    /**
     * Handles a failed request. During a program delete it resets the chain; weather failures are
     * shown on the adapter; every other failure goes to the view.
     */
    @Override
    public void communicationFailure(RPCCall call, JSONObject request, String message) {
        Log.e(TAG, "communication failure: " + message);
        // Only the two generic delete states are reset to None; the ISK delete states and other
        // values are left as they are.
        if (requestType == RequestType.DeletingProgramTimes || requestType == RequestType.DeletingProgramFrequency) {
            requestType = RequestType.None;
        }
        // Weather failures never reach the view's failure callback. They clear the weather data
        // and, unless the message is the bad-request text, set an adapter message.
        if (call == RPCCall.REQUEST_WEATHER) {
            weatherDatas = null;
            Context context = ZaltaTroApplication.getContext();
            // Messages are compared with localized strings, so they only match text produced from
            // the same resources. The timeout text gets its own message, and any other text gets
            // the generic unreachable message.
            if (!message.equals(context.getString(R.string.badRequestError))) {
                if (message.equals(context.getString(R.string.manualTimeOutError))) {
                    adapter.setWeatherError(context.getString(R.string.weatherTimeout));
                } else
                    adapter.setWeatherError(context.getString(R.string.unableToContactWeather));
                // The controller is saved and its schedule recomputed even though weather data is
                // now null.
                ControllerManager.getInstance().updateController(getController());
                getController().calculateSchedule();
            }
        } else
            view.onCommunicationFailure(call, message, message);

    }

    /**
     * Disables the object, then picks the ISK or generic delete chain. The object must be a
     * program, because both branches cast it.
     */
    @Override
    public void deleteProgram(RBScheduleObject scheduleObject) {
        scheduleObject.disable();
        if (getController().getType().isISKController())
            deleteISKProgramStartAndRunTimes((RBProgram) scheduleObject);
        else
            deleteProgramStartAndRunTimes((RBProgram) scheduleObject);
    }

    /**
     * Resets the program locally to a blank default, saves it, and starts the ISK write chain.
     * Each transport reply moves requestType one step: start times, then run times, then cycle
     * soak, then frequency, then done. The refresh timer stays off until the last step re-enables
     * it.
     */
    protected void deleteISKProgramStartAndRunTimes(RBProgram program) {
        boolean addProgramVisibility = false;
        isRefreshTimerEnabled = false;
        requestType = RequestType.DeletingISKStartTimes;
        // Run times are zeroed on the objects; they are saved as part of the program through
        // setStations and updateProgram below.
        ArrayList<RBStationProgram> programStationProgramsWithRunTimes = program.getStationsWithRunTimes();
        for (RBStationProgram programStationProgram : programStationProgramsWithRunTimes) {
            programStationProgram.setRunTime(0);
        }
        // The blank frequency: odd days, cyclic every 2 days with 1 remaining, no custom weekdays,
        // flow 0 per hour, and no soil type.
        RBFrequency frequency = new RBFrequency();
        RBSoil soil = new RBSoil();
        soil.Type = RBSoil.SoilType.None;
        frequency.setType(RBFrequency.FrequencyType.ODD);
        frequency.flowRate = 0;
        frequency.flowUnit = RBFrequency.RBFlowUnits.PER_HOUR.value;
        frequency.setCyclicDays(2);
        frequency.setDaysRemaining(1);
        frequency.setCustomDays(new boolean[]{false, false, false, false, false, false, false});
        frequency.soil = soil;
        program.setName("");
        program.setFrequency(frequency);
        // No permanent days off.
        program.setPermanentDaysOff(0b00000000);
        program.setStations(programStationProgramsWithRunTimes);
        // Seasonal adjust goes back to 100 and weather correction off, the same values the generic
        // delete uses.
        program.setSeasonalAdjust(100);
        program.setWeatherCorrectionEnabled(false);
        program.disable();
        // The request covers just this program: program numbers are 1-based and array slots
        // 0-based, so program 3 uses index 2 for both start and end. Stations 0 to 7 are included.
        runtimeStartTimeRequest = new RBStartTimesRuntimesRequest(getController().getType());
        runtimeStartTimeRequest.programStart = program.getNumber() - 1;
        runtimeStartTimeRequest.programEnd = program.getNumber() - 1;
        runtimeStartTimeRequest.stationStart = 0;
        runtimeStartTimeRequest.stationEnd = 7;
        // Every start slot of this program is set to the off marker, so no start times remain on
        // the controller after the write.
        for (int i = 0; i < runtimeStartTimeRequest.startTimes[program.getNumber() - 1].length; i++) {
            runtimeStartTimeRequest.startTimes[program.getNumber() - 1][i] = RBProgram.ESP2_START_OFF;
        }
        scheduleObjectToDelete = program;
        // Built now and sent only as the third step, after the run-time write is answered.
        cycleSoakRequest = new RBCycleSoakRequestResponse(getController());
        // Only universal-based types send the first write. The local reset, save and layout update
        // below happen either way.
        if (getController().getType().isUniversalBased()) {
            UniversalRequestManager.getInstance().setStartTimes(getController(), runtimeStartTimeRequest, this);
        }
        // Saved before any reply arrives, so local storage already shows the blank program even if
        // a write later fails.
        new ProgramRBDataSource().updateProgram(program);
        // Computed after this program was disabled. The add control is shown only for
        // program-based controllers with fewer enabled programs than the type allows; with a
        // maximum of 4 and 3 enabled, it is shown.
        addProgramVisibility = getController().getType().isProgramBased() &&
                ((RBProgramBasedController) getController()).getEnabledPrograms().size() < getController().getType().getMaximumAvailablePrograms();
        showProgramAddLayout(addProgramVisibility);
    }

    /**
     * Generic delete. It zeroes and saves each station's run time, resets the program's name,
     * frequency type, seasonal adjust and weather flag, and writes blank times for this program.
     * The transport handler then moves from times to frequency and then to done, one step per
     * reply it receives.
     */
    @Override
    protected void deleteProgramStartAndRunTimes(RBProgram program) {
        boolean addProgramVisibility = false;
        isRefreshTimerEnabled = false;
        requestType = RequestType.DeletingProgramTimes;
        // Unlike the ISK path, each station program is saved one by one as its run time is zeroed.
        ArrayList<RBStationProgram> programStationProgramsWithRunTimes = program.getStationsWithRunTimes();
        for (RBStationProgram programStationProgram : programStationProgramsWithRunTimes) {
            programStationProgram.setRunTime(0);
            new StationProgramRBDataSource().updateStationProgram(programStationProgram);
        }
        program.setName("");
        // Only the frequency type changes; the rest of the existing frequency is kept and later
        // used to build the frequency request from this program.
        program.getFrequency().setType(RBFrequency.FrequencyType.ODD);
        program.setSeasonalAdjust(100);
        program.setWeatherCorrectionEnabled(false);
        program.disable();
        RBStartTimesRuntimesRequest request = new RBStartTimesRuntimesRequest(getController().getType());
        request.programStart = program.getNumber() - 1;
        request.programEnd = program.getNumber() - 1;
        request.stationStart = 0;
        // Stations 0 to 21 are included here, compared with 0 to 7 in the ISK path.
        request.stationEnd = 21;
        for (int i = 0; i < request.startTimes[program.getNumber() - 1].length; i++) {
            request.startTimes[program.getNumber() - 1][i] = RBProgram.ESP2_START_OFF;
        }
        scheduleObjectToDelete = program;
        // For 2-wire, start times and run times go out as two separate requests, so two replies
        // reach the transport handler. Other universal types send one combined request.
        if (getController().getType().isUniversalBased()) {
            if (getController().getType().isESP2WIRE()) {
                UniversalRequestManager.getInstance().setStartTimes(getController(), request, this);
                UniversalRequestManager.getInstance().setRuntimes(getController(), request, this);
            } else {
                UniversalRequestManager.getInstance().setStartTimeRuntimes(getController(), request, this);
            }
        }
        // The program is saved after the requests are sent, whatever their outcome.
        new ProgramRBDataSource().updateProgram(program);
        addProgramVisibility = getController().getType().isProgramBased() &&
                ((RBProgramBasedController) getController()).getEnabledPrograms().size() < getController().getType().getMaximumAvailablePrograms();
        showProgramAddLayout(addProgramVisibility);
    }

    /**
     * Routes each successful reply by the call that produced it. Tunnel replies of the SIP type
     * are decoded against the sent command; any other tunnel reply is treated as a custom command
     * carrying raw data.
     */
    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) {
        if (call == RPCCall.TUNNEL_SIP) {
            if (response instanceof SIPRPCResponse) {
                handleTunnelSIPResponse((SIPRPCResponse) response);
            } else
                handleCustomSIPCommands(response);
        } else if (call == RPCCall.GET_MANUAL_QUEUE_LIST) {
            // the manual queue list needs no handling here
        } else if (call == RPCCall.GET_WEATHER_ADJUSTMENT) {
            handleWeatherAdjustmentResponse(response);
            view.refreshDisplay();
        } else if (call == RPCCall.REQUEST_WEATHER_AND_STATUS) {
            // The weather reply also carries connected-home status. A MAC duplicate check runs
            // only if one has not finished yet.
            handleWeatherResponse((WeatherRPCResponse) response);
            view.refreshDisplay();
            handleConnectedHomeResponseStatus(response);
            view.refreshDisplay();
            if (!getController().getControllerInfo().getNetworkInfo().isMacCheckComplete()) {
                checkForDuplicateMac(response);
            }
            // Only types that use server data recompute the schedule and finish the sync here.
            if (canUseServerUpdates) {
                setControllerTime(getController(), true);
                view.onSettingsSyncFinished();
            }
        } else if (call == RPCCall.REQUEST_WEATHER) {
            // A plain weather reply completes a load step.
            handleWeatherResponse((WeatherRPCResponse) response);
            Log.d(TAG, "5Nerds rLoad  33");
            onLoadCompleted();
        } else if (call == RPCCall.REQUEST_SCHEDULE_AND_SETTINGS) {
            Log.d(TAG, "5Nerds REQUEST_SCHEDULE_AND_SETTINGS");
            handleScheduleAndSettingsResponse(response);
        } else if (call == RPCCall.GET_STICK_SETTINGS) {
            // Stored in the inherited field first, because handleStickSettingsResponse reads it
            // from there.
            stickSettingsResponse = response;
            handleStickSettingsResponse();
            Log.d(TAG, "5Nerds rLoad  22");
            onLoadCompleted();
            view.refreshDisplay();
        } else if (call == RPCCall.GET_WIFI_PARAMS) {
            // Second link of the chain started in loadController: Wi-Fi parameters lead to a
            // network status request.
            handleWifiParamResponse(response);
            RPCRequestManager.getInstance().getNetworkStatus(this);
        } else if (call == RPCCall.GET_NETWORK_STATUS) {
            // Last link of the chain: once network status is known, notifications are registered.
            handleNetworkStatusResponse(response);
            setNotifications();
        }
    }

    /**
     * Handles tunnel replies that arrive as raw JSON. The "data" field is a hex string, and its
     * first two characters select the handler. A null response or result is ignored.
     */
    @Override
    protected void handleCustomSIPCommands(RPCResponse response) {
        Log.d(TAG, "5Nerds handleCustomSIPCommands");
        if (response == null || response.getResult() == null) {
            return;
        }
        try {
            JSONObject raw = new JSONObject(response.getResult());
            String responseData = raw.getString("data");
            // Two hex characters, one byte, identify the reply type.
            String hexIdentifier = responseData.substring(0, 2);
            // An identifier missing from the map yields null, and switching on null throws; the
            // catch at the end reports that as an unknown-error failure.
            switch (SIPCommandKeys.codeToCommand.get(hexIdentifier)) {
                case CURRENT_QUEUE_RESPONSE:
                    ArrayList<QueueCommandResponse> responses;
                    // 2-wire queues use the universal interpreter and other types the ME2 one;
                    // both are reached through the controller's custom SIP processing.
                    if (getController().getType().isESP2WIRE())
                        responses = ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretCurrentQueueResponseUniversal(raw);
                    else
                        responses = ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretCurrentQueueResponseME2(raw);
                    if (responses != null) {
                        if (responses.size() != 0) {
                            MeQueueCommandResponse queueCommandResponse = (MeQueueCommandResponse) responses.get(0);
                            // The queue comes in pages. A reply whose first entry is page 0 only
                            // triggers a request for page 1; the page-1 reply is the one reported
                            // to the view.
                            if ((queueCommandResponse.getPage() == 0)) {
                                RPCRequestManager.getInstance().currentQueueRequest(1, this);
                            } else {
                                // Collects the station number of each queue entry, in reply order.
                                int[] activeStations = new int[responses.size()];
                                int i = 0;
                                for (QueueCommandResponse q : responses) {
                                    MeQueueCommandResponse qc = (MeQueueCommandResponse) q;
                                    activeStations[i] = qc.stationNum;
                                    i++;
                                }
                                view.onStationsUpdated(activeStations);
                                // With several stations the view gets the whole list. With exactly
                                // one, it gets that entry's program as a zero-based index (program
                                // 2 becomes 1) and its remaining time.
                                if (activeStations.length > 1) {
                                    view.onStationsChanged(activeStations);
                                } else {
                                    queueCommandResponse = (MeQueueCommandResponse) responses.get(0);
                                    view.onProgramStepChanged(queueCommandResponse.getProgram() - 1, queueCommandResponse.getRemainingTime());
                                }
                            }
                        } else {
                            // An empty or unreadable queue both lead to the same call with 255 and
                            // 0.
                            view.onProgramStepChanged(255, 0);
                        }
                    } else {
                        view.onProgramStepChanged(255, 0);
                    }
                    break;
                case FLOW_MONITOR_STATUS_RESPONSE:
                    handleFlowMonitorStatusResponse(responseData);
                    view.refreshDisplay();
                    // Flow data is fetched only while monitoring is enabled. Both replies come
                    // back through the transport branch below.
                    if (getController().isFlowMonitorEnabled()) {
                        UniversalRequestManager.getInstance().getFlowSensorData(getController(), this);
                        UniversalRequestManager.getInstance().getStationFlowRates(getController(), this);
                    }
                    break;
                case LEARN_FLOW_SEQUENCE_STATUS_RESPONSE:
                    // After a learn-flow status, stations and programs are saved and the view is
                    // told the sync has finished.
                    handleLearnFlowStatusResponse(responseData);
                    view.refreshDisplay();
                    ControllerManager.getInstance().updateStationsAndPrograms(getController());
                    view.onSettingsSyncFinished();
                    break;
                case CONTROLLER_FIRMWARE_VERSION_RESPONSE:
                    Log.d(TAG, "ControllerDetailUniPresenterImpl::CONTROLLER_FIRMWARE_VERSION_RESPONSE");
                    // The firmware version is read from the whole JSON object, not only its data
                    // field.
                    RPCResponseManager.handleFirmwareVersionResponse(getController(), raw);
                    view.refreshDisplay();
                    break;
                case UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE:
                    // Created on demand in case this reply arrives before loadController has run.
                    if (universalResponse == null)
                        universalResponse = new UniversalResponseProcessor(getController().getType());
                    // Data containing the text 2E30 anywhere is handled as an on/off switch result
                    // and skips all other transport handling, including onLoadCompleted. Its last
                    // two hex digits are a status: "00" updates the switch state and shows it, and
                    // any other status shows a not-responding toast.
                    if (responseData.contains("2E30")) {
                        String status = responseData.substring(responseData.length() - 2);
                        Log.d(TAG, "%nerds " + status);
                        if (status.equals("00")) {
                            // The shared static flag is copied from the adapter's current auto
                            // state and written back to the adapter; the toast text follows that
                            // same state.
                            LoadEditControllerClass.setIrrigationStateAuto = getAdapter().isAutoOn();
                            getAdapter().setIrrigationStateAuto(LoadEditControllerClass.setIrrigationStateAuto);
                            if (getAdapter().isAutoOn()) {
                                view.showToast("Controller Switched ON");
                            } else {
                                view.showToast("Controller Switched OFF");
                            }
                        } else {
                            view.showToast("Controller Not Responding");
                        }

                    } else {
                        // A null result counts as no error and falls through to the request-type
                        // checks.
                        UniversalPayloadResponse payloadResponse = universalResponse.processResponse(responseData);
                        // The checks below run in order and only one branch runs. Errors come
                        // first, then the save and delete chain states, then schedule loading,
                        // then flow and seasonal updates.
                        if (payloadResponse != null && payloadResponse.hasError) {
                            view.onUnknownError();
                        } else if (requestType == RequestType.SavingController) {
                            isRefreshTimerEnabled = true;
                            view.onSyncProgressToggled(false);
                        } else if (requestType == RequestType.DeletingProgramTimes) {
                            requestType = RequestType.DeletingProgramFrequency;
                            if (getController().getType().isUniversalBased()) {
                                RBFrequencyRequest rbFrequencyRequest = RBFrequencyRequest.frequencyToFrequencyRequest(getController().getType(), getController().getStations().size(), scheduleObjectToDelete);
                                UniversalRequestManager.getInstance().setScheduleFrequency(rbFrequencyRequest, this);
                            }
                            ControllerTimestamps.recordControllerTimestamp(getController());
                        } else if (requestType == RequestType.DeletingProgramFrequency) {
                            view.onSyncCompleted();
                            requestType = RequestType.None;
                            isRefreshTimerEnabled = true;
                        } else if (requestType == RequestType.DeletingISKStartTimes) {
                            requestType = RequestType.DeletingISKRunTimes;
                            UniversalRequestManager.getInstance().setRuntimes(getController(), runtimeStartTimeRequest, this);
                        } else if (requestType == RequestType.DeletingISKRunTimes) {
                            requestType = RequestType.DeletingProgramTimes;
                            UniversalRequestManager.getInstance().setISKCycleSoak(cycleSoakRequest, getController().getType(), this);
                        } else if (!isScheduleLoaded) {
                            for (int i = 0; payloadResponse != null && i < payloadResponse.responseObjects.size(); i++) {
                                RBResponse rbResponse = payloadResponse.responseObjects.get(i);
                                if (rbResponse.getClass() == RBRuntimeStartTimeResponse.class) {
                                    scheduleResponse = (RBRuntimeStartTimeResponse) rbResponse;
                                } else if (rbResponse.getClass() == RBFrequencyResponse.class) {
                                    frequencyResponse = (RBFrequencyResponse) rbResponse;
                                    ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalFrequencyResponse(frequencyResponse);
                                } else if (rbResponse.getClass() == RBCycleSoakRequestResponse.class) {
                                    ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalCycleSoakResponse((RBCycleSoakRequestResponse) rbResponse);
                                } else if (rbResponse.getClass() == RBSeasonalAdjustResponse.class) {
                                    seasonalAdjustResponse = (RBSeasonalAdjustResponse) rbResponse;
                                    ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalSeasonalAdjustResponse(seasonalAdjustResponse);
                                    isSeasonalAdjustLoaded = true;
                                }
                                // The display refreshes once per object in the reply.
                                view.refreshDisplay();
                            }
                            // The next command index is COUNT minus what remains. With a count of
                            // 3, index 0 is sent first; after the first reply 2 remain, so index 1
                            // goes out; after the second, index 2; after the third, none remain
                            // and the parts are combined.
                            schedulesToLoad--;
                            if (schedulesToLoad > 0) {
                                if (getController().getType().isISKController())
                                    UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ISKScheduleCommands[UniversalConstants.ISK_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
                                else if (getController().getType().isESP2WIRE())
                                    UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ME2WireScheduleCommands[UniversalConstants.ME2WIRE_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
                                else
                                    UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ME3ScheduleCommands[UniversalConstants.ME3_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
                            } else {
                                // Combines the three stored parts. Any part that never arrived is
                                // passed as null.
                                isScheduleLoaded = true;
                                ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalScheduleResponse(scheduleResponse, frequencyResponse, seasonalAdjustResponse);
                                setControllerTime(getController(), true);
                                isScheduleComputed = true;
                                view.onSettingsSyncFinished();
                                loadControllerStateViaSip();
                            }
                            // schedule loading does not count as a completed load
                            break;
                        } else {
                            // After the schedule is loaded, only the first object's exact class
                            // decides the handling: flow sensor data, station flow rates, or
                            // seasonal adjust. Other classes and empty replies just complete the
                            // step below.
                            if (payloadResponse != null && !payloadResponse.responseObjects.isEmpty()) {
                                if (payloadResponse.responseObjects.get(0).getClass() == RBFlowSensorDataRequestResponse.class) {
                                    ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalFlowSensorDataResponse(
                                            (RBFlowSensorDataRequestResponse) payloadResponse.responseObjects.get(0));
                                    view.refreshDisplay();
                                } else if (payloadResponse.responseObjects.get(0).getClass() == RBStationFlowRequestResponse.class) {
                                    ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalStationFlowResponse(
                                            (RBProgramBasedController) getController(), (RBStationFlowRequestResponse) payloadResponse.responseObjects.get(0));
                                    // Station flow rates are saved with the stations and programs
                                    // before the view refreshes.
                                    ControllerManager.getInstance().updateStationsAndPrograms(getController());
                                    view.refreshDisplay();
                                } else if (payloadResponse.responseObjects.get(0).getClass() == RBSeasonalAdjustResponse.class) {
                                    seasonalAdjustResponse = (RBSeasonalAdjustResponse) payloadResponse.responseObjects.get(0);
                                    ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalSeasonalAdjustResponse(seasonalAdjustResponse);
                                    isSeasonalAdjustLoaded = true;
                                    view.refreshDisplay();
                                }
                            }
                        }
                        Log.d(TAG, "5Nerds rLoad  44 ");
                        // Reached by every transport reply except switch results and schedule-load
                        // replies, including each step of a delete chain.
                        onLoadCompleted();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception while parsing or dispatching is reported as a tunnel SIP failure with
            // the localized unknown-error text.
            view.onCommunicationFailure(RPCCall.TUNNEL_SIP, "", ZaltaTroApplication.getContext().getString(R.string.unknownError));
        }
    }

    /**
     * Replays a server snapshot of the controller through the same decoders used for live SIP
     * replies, then requests weather and status. A status other than "good", or any exception,
     * falls back to loading over SIP. Both paths then tell the view the server load is complete.
     */
    @Override
    protected void handleScheduleAndSettingsResponse(RPCResponse response) {
        Log.d(TAG, "5Nerds handleScheduleAndSettingsResponse");
        try {
            JSONObject raw = new JSONObject(response.getResult());
            String status = raw.getString("status");
            // Only the exact lowercase text "good" is accepted.
            if (status.equals("good")) {
                // One command object is reused, and its code is set before each decode so the
                // decoder knows which reply format it is reading.
                SIPCommand command = new SIPCommand();
                JSONObject settings = new JSONObject(raw.getString("settings"));
                // Zip code and country come first so the weather request at the end can use them.
                handleZipCodeSettings(settings);
                handleWeatherAdjustmentSettings(settings);
                // handle date
                command.setCommand(SIPCommandKeys.CURRENT_DATE_REQUEST.getCode());
                String dateString = raw.getString(SIPCommandKeys.CURRENT_DATE_REQUEST.getCode());
                handleDateResponse(RPCTunnelSIP.decodeStringResult(dateString, command));
                // handle time
                command.setCommand(SIPCommandKeys.CURRENT_TIME_REQUEST.getCode());
                String timeString = raw.getString(SIPCommandKeys.CURRENT_TIME_REQUEST.getCode());
                handleTimeResponse(RPCTunnelSIP.decodeStringResult(timeString, command));
                setupControllerSchedulingTime(getController());
                // handle stations available
                command.setCommand(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST.getCode());
                // Some snapshot keys carry a selector suffix formatted as two hex digits: 0x00
                // becomes "00", so the key is the command code followed by "00".
                String stationsString = raw.getString(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST.getCode() + String.format("%02X", (byte) 0x00));
                handleAvailableStationsResponse(RPCTunnelSIP.decodeStringResult(stationsString, command));
                // handle irrigation state
                command.setCommand(SIPCommandKeys.IRRIGATION_STATE_REQUEST.getCode());
                String irrigationString = raw.getString(SIPCommandKeys.IRRIGATION_STATE_REQUEST.getCode());
                TunnelSIPResponse irrigationResponse = RPCTunnelSIP.decodeStringResult(irrigationString, command);
                // Same handling as a live irrigation state reply: the state is stored and the
                // adapter's auto switch updated.
                irrigationState = RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(), irrigationResponse);
                isIrrigationStateLoaded = true;
                adapter.setIrrigationStateAuto(irrigationState);
                // handle station active
                command.setCommand(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST.getCode());
                String activeStationsString = raw.getString(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST.getCode() + String.format("%02X", (byte) 0x00));
                TunnelSIPResponse activeStationsResponse = RPCTunnelSIP.decodeStringResult(activeStationsString, command);
                // Active stations are reported to the view, but unlike the live path no queue
                // request follows here.
                int[] s = RPCResponseManager.getInstance().handleStationsActiveResponse(activeStationsResponse);
                view.onStationsUpdated(s);
                // handle timestamp
                command.setCommand(SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode());
                // Suffix "01" matches the selector that checkForScheduleLoad sends for a live
                // timestamp.
                String timestampString = raw.getString(SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode() + String.format("%02X", (byte) 0x01));
                // This may start a live SIP schedule reload while the rest of the snapshot is
                // still being processed.
                handleTimestampResponse(RPCTunnelSIP.decodeStringResult(timestampString, command));
                // handle rain sensor response
                command.setCommand(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode());
                String rainSensorString = raw.getString(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode());
                handleRainSensorStateResponse(RPCTunnelSIP.decodeStringResult(rainSensorString, command));
                // handle schedule
                JSONObject sched = new JSONObject(raw.getString("schedule"));
                // Only keys that start with "0C20" are schedule replies. Each value is decoded,
                // and its objects go into a slot chosen by the exact key text.
                JSONArray keys = sched.names();
                ArrayList<RBRuntimeStartTimeResponse> runTimeResponses = new ArrayList<>();
                ArrayList<RBFrequencyResponse> frequencyResponses = new ArrayList<>();
                ESPMESIPProcessing processing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                for (int i = 0; i < keys.length(); i++) {
                    String scheduleKey = keys.getString(i);
                    if (scheduleKey.startsWith("0C20")) {
                        String scheduleResponseData = sched.getString(scheduleKey);
                        // Uses the processor created in loadController; if it is null this throws,
                        // and the catch below falls back to a SIP load.
                        UniversalPayloadResponse payloadResponse = universalResponse.processResponse(scheduleResponseData);
                        if (payloadResponse != null) {
                            if (payloadResponse.responseObjects.size() > 0) {
                                for (int j = 0; j < payloadResponse.responseObjects.size(); j++) {
                                    Class<?> responseClass = payloadResponse.responseObjects.get(j).getClass();
                                    // The case labels are fixed request strings. A decoded object
                                    // of a different type than its slot expects fails the cast,
                                    // and the whole snapshot falls back to SIP.
                                    switch (scheduleKey) {
                                        // If this reply holds several objects, the last one is the
                                        // one kept.
                                        case "0C200001000805000000000C0000000000050000001200070B011D0003000003000000000000000500":
                                            scheduleResponse = (RBRuntimeStartTimeResponse) payloadResponse.responseObjects.get(j);
                                            break;
                                        // Replies to these requests are gathered into the run-time
                                        // list.
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020000000000001500":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020000000000001800":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020000000019003100":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020100010000001500":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020100010000001800":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020100010019003100":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020200020000001500":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020200020000001800":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020200020019003100":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020300030000001500":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020300030000001800":
                                        case "0C200001000805000000000C0000000000050000000E00070B011500020300030019003100":
                                            runTimeResponses.add((RBRuntimeStartTimeResponse) payloadResponse.responseObjects.get(j));
                                            break;
                                        // Each frequency object is listed and also kept as the
                                        // latest, so the last one processed is the one combined
                                        // below.
                                        case "0C200001000805000000000C0000000000050000001C00070B0312000100000300110001000003001000020000030000000600":
                                        case "0C200001000805000000000C0000000000050000003000070B071400000D0000180001000002001300010000020012000100000200110001000002001000020000020000000600":
                                            frequencyResponses.add((RBFrequencyResponse) payloadResponse.responseObjects.get(j));
                                            frequencyResponse = (RBFrequencyResponse) payloadResponse.responseObjects.get(j);
                                            break;
                                        // This reply may hold either seasonal adjust or frequency,
                                        // so the exact class decides. Seasonal adjust is
                                        // interpreted at once.
                                        case "0C200001000805000000000C0000000000050000001700070B041400000D00001800010000030013000100000300":
                                            if (payloadResponse.responseObjects.get(j).getClass() == RBSeasonalAdjustResponse.class) {
                                                seasonalAdjustResponse = (RBSeasonalAdjustResponse) payloadResponse.responseObjects.get(j);
                                                processing.interpretUniversalSeasonalAdjustResponse((RBSeasonalAdjustResponse) payloadResponse.responseObjects.get(j));
                                            } else {
                                                frequencyResponses.add((RBFrequencyResponse) payloadResponse.responseObjects.get(j));
                                                frequencyResponse = (RBFrequencyResponse) payloadResponse.responseObjects.get(j);
                                            }
                                            break;
                                        // Cycle soak is interpreted immediately; nothing is kept
                                        // for the final combination.
                                        case "0C200001000805000000000C0000000000050000001100070B020A0001000015000B000100001500": // cycle soak
                                            processing.interpretUniversalCycleSoakResponse((RBCycleSoakRequestResponse) payloadResponse.responseObjects.get(j));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                // The fields are not cleared here, so a part missing from this snapshot keeps
                // whatever value it held before, which is null right after loadController.
                processing.interpretUniversalScheduleResponse(this.scheduleResponse, this.frequencyResponse, seasonalAdjustResponse);

                // handle flow config
                handleFlowMonitorStatusResponse(raw.getString(SIPCommandKeys.FLOW_MONITOR_STATUS_REQUEST.getCode()));
                // The snapshot value is read with the same two-character offset as a live flow
                // status reply; flow data is fetched only when monitoring is enabled.
                if (getController().isFlowMonitorEnabled()) {
                    UniversalRequestManager.getInstance().getFlowSensorData(getController(), this);
                    UniversalRequestManager.getInstance().getStationFlowRates(getController(), this);
                }
                // Learn-flow progress is updated and the view notified, without the save done by
                // the live reply.
                handleLearnFlowStatusResponse(raw.getString(SIPCommandKeys.LEARN_FLOW_SEQUENCE_STATUS_REQUEST.getCode()));
                // handle firmware version
                RPCResponseManager.handleFirmwareVersionResponse(getController(), raw);
                // handle active queue
                String junk = SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 0x00);
                // Page 0 is only used to detect an empty queue. This path always uses the ME2
                // interpreter, whatever the controller type.
                String activeQueues = raw.getString(junk);
                ArrayList<QueueCommandResponse> responses = ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretCurrentQueueResponseME2(activeQueues);
                if (responses == null || responses.size() == 0) {
                    view.onProgramStepChanged(255, 0);
                }
                // Each page-1 entry produces its own program-step call, in order.
                activeQueues = raw.getString(SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte) 0x01));
                responses = ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretCurrentQueueResponseME2(activeQueues);
                for (int i = 0; responses != null && i < responses.size(); i++) {
                    MeQueueCommandResponse queueResponse = (MeQueueCommandResponse) responses.get(i);
                    view.onProgramStepChanged(queueResponse.getProgram() - 1, queueResponse.getRemainingTime());
                }
                // The snapshot counts as a full load, so all three flags are set even if some keys
                // carried little data.
                isControllerLoaded = true;
                isIrrigationStateLoaded = true;
                isSeasonalAdjustLoaded = true;

                RBControllerInfo controllerInfo = getController().getControllerInfo();
                // Once the MAC duplicate check is complete the plain request is used; until then
                // the controller fingerprint is sent as well.
                if (controllerInfo.getNetworkInfo().isMacCheckComplete()) {
                    Log.d(TAG, "5Nerds requestWeatherAndStatus 1");
                    RPCRequestManager.getInstance().requestWeatherAndStatus(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), this);
                } else {
                    Log.d(TAG, "5Nerds requestWeatherAndStatus 2");
                    RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), getController().getFingerPrint(), this);
                }
            } else {
                Log.d(TAG, "5Nerds NOT GOOD");
                // A snapshot whose status is not good starts the direct SIP load.
                loadControllerDetailsViaSip();
            }
            // This is called even when the server fallback started a SIP load.
            view.onServerLoadComplete();
        } catch (Exception e) {
            String exc = String.format("%s", e);
            // Any exception in the snapshot, including a missing key or a failed cast, falls back
            // to a SIP load and still ends the server-load state.
            loadControllerDetailsViaSip();
            view.onServerLoadComplete();
        }
    }

    /**
     * Applies a weather opt-out mask: every program is first enabled for weather correction, then
     * each program whose bit is set is disabled. All programs are saved afterwards. A JSON error
     * leaves the in-memory flags partly changed and unsaved.
     */
    @Override
    protected void handleWeatherAdjustmentResponse(RPCResponse response) {
        try {
            JSONObject raw = new JSONObject(response.getResult());
            // LX types parse the mask with their own routine; other types take the positions of
            // the set bits.
            String programOptOutMask = raw.getString("programOptOutMask");
            Integer[] programs;
            if (getController().getType().isLXController()) {
                programs = LoadEditUniControllerClass.processWeatherAdjustMask(programOptOutMask);
            } else {
                programs = BitParsingUtility.getCurrentlySetBits(programOptOutMask);
            }
            RBProgramBasedController controller = (RBProgramBasedController) getController();
            // Programs are reset to enabled first, so only bits present in this mask disable
            // anything.
            for (RBProgram program : controller.getPrograms()) {
                program.setWeatherCorrectionEnabled(true);
            }
            // Bit i maps to program i+1, and bits at or beyond the type's maximum are skipped.
            // With a maximum of 4 and bits {0, 2, 5}, programs 1 and 3 are opted out and bit 5 is
            // ignored.
            for (int i : programs) {
                if (i < controller.getType().getMaximumAvailablePrograms()) {
                    RBProgram program = controller.getProgramWithNumber(i + 1);
                    if (program != null) {
                        program.setWeatherCorrectionEnabled(false);
                    }
                }
            }
            // Every program is saved, not only those that changed.
            for (RBProgram program : controller.getPrograms()) {
                new ProgramRBDataSource().updateProgram(program);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the snapshot's weather opt-out mask the same way as the live reply but always uses
     * plain bit parsing, then sets soil types and saves all programs.
     */
    protected void handleWeatherAdjustmentSettings(JSONObject settings) {
        try {
            // The same bit-to-program rule as above: bit i maps to program i+1, and bits beyond
            // the maximum are skipped.
            Integer[] offPrograms = BitParsingUtility.getCurrentlySetBits(settings.getString("programOptOutMask"));
            RBProgramBasedController controller = (RBProgramBasedController) getController();
            for (RBProgram program : controller.getPrograms()) {
                program.setWeatherCorrectionEnabled(true);
            }
            for (int i : offPrograms) {
                if (i < controller.getType().getMaximumAvailablePrograms()) {
                    RBProgram program = controller.getProgramWithNumber(i + 1);
                    if (program != null) {
                        program.setWeatherCorrectionEnabled(false);
                    }
                }
            }
            // update soil settings
            JSONArray types = settings.getJSONArray("soilTypes");
            // Entry i maps to program i+1, and each value is used as an enum ordinal: [0, 2] sets
            // program 1 to values()[0] and program 2 to values()[2]. An ordinal outside the enum
            // throws, which the snapshot handler catches and answers with a SIP fallback.
            for (int i = 0; i < (types.length()); i++) {
                RBProgram program = controller.getProgramWithNumber(i + 1);
                if (program != null)
                    program.getFrequency().soil.Type = RBSoil.SoilType.values()[types.getInt(i)];
            }
            // Saving happens only after both the mask and the soil types are applied, so an
            // exception above leaves these programs unsaved.
            for (RBProgram program : controller.getPrograms()) {
                new ProgramRBDataSource().updateProgram(program);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the controller up by id and does nothing if it is unknown. Otherwise it resets the
     * per-controller schedule and weather state, creates the response processor for the type, and
     * starts the chain of Wi-Fi parameters, network status and notifications.
     */
    @Override
    public void loadController(long controllerId) {
        RBController controller = ControllerManager.getInstance().getController(controllerId);
        if (controller != null) {
            setController(controller);
            // Taken from the controller type; it decides whether weather-and-status replies
            // recompute the schedule.
            canUseServerUpdates = getController().getType().useServerData();
            universalResponse = new UniversalResponseProcessor(getController().getType());
            weatherDatas = null;
            scheduleResponse = null;
            frequencyResponse = null;
            seasonalAdjustResponse = null;
            view.onServerLoading();
            // Starts the load chain; the reply arrives in didUpdateDataFromRPC.
            RPCRequestManager.getInstance().getWifiParams(this);
        }
    }

    /**
     * Overridden with an empty body, so calling it does nothing for this presenter.
     */
    @Override
    public void loadControllerDetails() {

    }


    /**
     * Direct SIP load. In access-point mode the view shows that mode and weather is marked loaded,
     * since loadControllerStateViaSip also skips the weather request there. Stations, firmware and
     * the schedule timestamp are then requested. Exceptions are dropped.
     */
    @Override
    protected void loadControllerDetailsViaSip() {
        Log.i(TAG, "****************** loadControllerDetailsViaSip ");
        try {
            // The access-point check does not stop the requests below; they are sent in both
            // cases.
            if (RPCRequestManager.getInstance().isControllerOnAP()) {
                view.showOnApMode();
                adapter.setWeatherError(ZaltaTroApplication.getContext().getString(R.string.noWeatherInAP));
                isWeatherLoaded = true;
            }
            // Replies are decoded in handleTunnelSIPResponse or handleCustomSIPCommands; the
            // timestamp reply decides whether the schedule must reload.
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, this);
            RPCRequestManager.getInstance().firmwareVersionRequest(this);
            checkForScheduleLoad();
        } catch (Exception e) {
        }
    }

    /**
     * Requests the live state: date, time, rain sensor, irrigation state, stick settings, flow
     * monitor and learn-flow status, and active stations last. Weather is requested only when the
     * app is online and the controller is not in access-point mode. Exceptions are dropped.
     */
    @Override
    protected void loadControllerStateViaSip() {
        Log.d(TAG, " 5Nerds ****************** loadControllerStateViaSip ");
        try {
            // Each request is answered separately; this method does not wait for any reply.
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_DATE_REQUEST, this);
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_TIME_REQUEST, this);
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.IRRIGATION_STATE_REQUEST, this);
            RPCRequestManager.getInstance().getStickSettings(this);
            RPCRequestManager.getInstance().getFlowMonitorStatus(this);
            RPCRequestManager.getInstance().getLearnFlowStatus(this);
            RBControllerInfo controllerInfo = getController().getControllerInfo();
            // With no route to the weather service, weather and controller are marked loaded and a
            // load step completes at once.
            if (RPCRequestManager.getInstance().isControllerOnAP() || !LoadEditControllerClass.internetConnected) {
                isWeatherLoaded = true;
                isControllerLoaded = true;
                Log.d(TAG, "5Nerds rLoad  11 ");
                onLoadCompleted();
            } else {
                if (controllerInfo.getNetworkInfo().isMacCheckComplete())
                    RPCRequestManager.getInstance().requestWeatherAndStatus(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), this);
                else
                    RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), getController().getFingerPrint(), this);
            }
            // Sent last in every path; its reply may trigger a current queue request.
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);
        } catch (Exception e) {
        }
    }


    /**
     * Marks the schedule as not loaded so transport replies go to the schedule branch, provided no
     * delete or save state is active, since those are checked first. It then sends command 0,
     * because COUNT minus COUNT is 0.
     */
    public void newLoadME2WIRESchedule() {
        isScheduleLoaded = false;
        schedulesToLoad = UniversalConstants.ME2WIRE_SCHEDULE_MESSAGE_COUNT;
        // Each later command is sent from handleCustomSIPCommands as replies arrive, one at a
        // time.
        UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ME2WireScheduleCommands[UniversalConstants.ME2WIRE_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
    }

    /**
     * ME3 version of the same one-command-per-reply sequence, using the ME3 command table and
     * count.
     */
    public void newLoadME3Schedule() {
        isScheduleLoaded = false;
        schedulesToLoad = UniversalConstants.ME3_SCHEDULE_MESSAGE_COUNT;
        UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ME3ScheduleCommands[UniversalConstants.ME3_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
    }

    /**
     * ISK version of the same sequence, using the ISK command table and count.
     */
    public void newLoadScheduleISK() {
        isScheduleLoaded = false;
        schedulesToLoad = UniversalConstants.ISK_SCHEDULE_MESSAGE_COUNT;
        UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ISKScheduleCommands[UniversalConstants.ISK_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
    }

    /**
     * Sends the fixed on or off command string through the universal request manager.
     */
    @Override
    public void onControllerSwitched(boolean switchState) {

        if (switchState) {
            UniversalRequestManager.getInstance().sendSipCommand(ISK_POWER_ON, this);
        } else {
            UniversalRequestManager.getInstance().sendSipCommand(ISK_POWER_OFF, this);
        }
    }

    /**
     * Points the presenter at the given controller and rebuilds `now` from the controller's date
     * and its time in minutes. It recomputes the schedule only when asked to and the available
     * stations are loaded, and always reports that the sync has finished.
     */
    public void setControllerTime(RBController controller, Boolean reCalculate) {
        setController(controller);
        try {
            // Time is in minutes since midnight: 754 gives hours 754 / 60 = 12 and minutes 754 %
            // 60 = 34, so 12:34.
            now = getController().getControllerInfo().getDateAsDateTime().withTime((int) getController().getControllerInfo().getTime() / 60, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        } catch (Exception e) {
            // If the first attempt throws, for example when time 1500 gives hour 25, the hour is
            // forced to 3 and the minutes kept, giving 03:00.
            now = getController().getControllerInfo().getDateAsDateTime().withTime(3, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        }
        // Both conditions must hold; a sync that arrives before the stations are loaded only
        // updates `now`.
        if (reCalculate && isAvailableStationsLoaded) {
            getController().calculateSchedule();
        }
        // Called even when nothing was recomputed.
        view.onSettingsSyncFinished();
    }

    /**
     * Collects the SIP command of each enabled notification setting and registers them against the
     * controller's MAC with the stored notification token.
     */
    @Override
    protected void setNotifications() {
        ArrayList<String> commands = new ArrayList<>();
        for (NotificationSetting setting : getController().getNotificationSettings()) {
            if (setting.isEnabled()) {
                commands.add(setting.getSipCommand());
            }
        }
        // Nothing is sent in access-point mode or when no setting is enabled.
        if (!RPCRequestManager.getInstance().isControllerOnAP() && !commands.isEmpty()) {
            String macAddress = getController().getControllerInfo().getNetworkInfo().getMacAddress();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
            // The token comes from the default shared preferences under "notification_token", with
            // the default used when none is stored.
            String token = sharedPref.getString("notification_token", "");
            RPCRequestManager.getInstance().setNotifications(macAddress, commands, token, this);
        }
    }

    /**
     * Same `now` computation and hour-3 fallback as setControllerTime, but with no schedule
     * recalculation and no view callback.
     */
    public void setupControllerSchedulingTime(RBController controller) {
        setController(controller);
        try {
            now = getController().getControllerInfo().getDateAsDateTime().withTime((int) getController().getControllerInfo().getTime() / 60, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        } catch (Exception e) {
            now = getController().getControllerInfo().getDateAsDateTime().withTime(3, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        }
    }

    /**
     * Steps of the multi-request operations. The ISK delete moves through DeletingISKStartTimes,
     * DeletingISKRunTimes, DeletingProgramTimes, DeletingProgramFrequency and then None; the
     * generic delete starts at DeletingProgramTimes.
     */
    private enum RequestType {
        SavingController,
        LoadingScheduleTimestamp,
        LoadingScheduleRunTimes,
        LoadingScheduleStartTimes,
        LoadingScheduleFrequency,
        DeletingProgramTimes,
        DeletingProgramFrequency,
        CheckingFlowSensorState,
        DeletingISKStartTimes, DeletingISKRunTimes, DeletingISKCycleCloak, None
    }


}
