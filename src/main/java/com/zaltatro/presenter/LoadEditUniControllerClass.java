package com.zaltatro.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.Module;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStation;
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
import com.zaltatro.rainbirdlib.universal.UniversalPayloadType;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFlowSensorDataRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFrequencyRequest;
import com.zaltatro.rainbirdlib.universal.dto.RBFrequencyResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBMasterValveAddressResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBRuntimeStartTimeResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBSeasonalAdjustResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBSimulstationsGlobalResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBSimulstationsProgramResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;
import com.zaltatro.ui.MainActivity;
import com.zaltatro.ui.ShowControllerActivity;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import firmware.FirmwareUpdateConfig;
import com.zaltatro.rainbirdlib.common.Config;

import org.joda.time.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoadEditUniControllerClass extends LoadEditControllerClass {
    /**
     * Static, so every instance shares one power state. The server snapshot path sets it true, and
     * an ISK universal reply carrying the power byte sets it from that byte.
     */
    public static boolean isPowerOn;
    /**
     * Static copy of the learn-flow state. onLearningFlowResponse writes it each time a learn-flow
     * status is parsed, so the value outlives this instance.
     */
    public static boolean isLearningFlow;

    private static final String TAG = LoadEditUniControllerClass.class.getSimpleName();
    /**
     * Built anew in fetchController for the controller's type. It decodes universal transport
     * payloads for both the server snapshot and live replies, so no universal reply can be parsed
     * before a controller has been fetched.
     */
    private UniversalResponseProcessor universalResponse;
    /**
     * Current request state. checkForScheduleLoad sets it to LoadingScheduleTimestamp, and
     * handleCustomSIPCommands moves it through the two delete steps and back to None.
     */
    private RequestType requestType;
    /**
     * Schedule whose frequency request is built in the second delete step. It must be set before
     * requestType reaches DeletingProgramTimes.
     */
    private RBScheduleObject scheduleObjectToDelete;
    /**
     * Makes the ISK set-date shortcut in the CURRENT_TIME_REQUEST case run once per round. The
     * CURRENT_DATE_REQUEST reply that follows clears it again.
     */
    private boolean isRequest;
    /**
     * Set when the server snapshot path is waiting on station flow rates. The station flow reply
     * then clears it and finishes the load with handleMoreScheduleAndSettingsResponse on
     * moreResult.
     */
    private boolean getHandleMoreScheduleAndSettingsResponse;
    /**
     * The whole server snapshot, kept so a deferred finish can still read its firmware and queue
     * entries after the flow replies arrive.
     */
    JSONObject moreResult = null;
    boolean isTimestampGood = false ;
    /**
     * True when the last server snapshot reported status good; the timestamp and flow handlers
     * test it to tell the server path from the SIP path. It is cleared when the deferred finish
     * runs, or when the timestamp check finds no internet.
     */
    boolean hasData = false ;
    /**
     * Latest run-time/start-time, frequency and seasonal-adjust replies. fetchController clears
     * all three, and on the SIP path the final schedule interpretation runs only when all three
     * are non-null.
     */
    private RBRuntimeStartTimeResponse scheduleResponse;
    private RBFrequencyResponse frequencyResponse;
    private RBSeasonalAdjustResponse seasonalAdjustResponse;
    /**
     * Countdown for one extra cyclic pass, pre-decremented each time a schedule pass ends. With
     * the value 2 set in handleTimestampResponse, the first end leaves 1, which is above 0, so
     * loadCyclicSchedule runs; the next end leaves 0 and loading finishes. With 0, the first end
     * leaves -1 and finishes at once.
     */
    private int cyclicSchedulesToLoad = 0;
    /**
     * Number of ME3 schedule commands. The next command index is this count minus schedulesToLoad,
     * so the count must not exceed the length of UniversalConstants.ME3ScheduleCommands.
     */
    private int ME3_SCHEDULE_MESSAGE_COUNT = 8;
    /**
     * Same rule for UniversalConstants.ME2WireScheduleCommands, with indexes 0 through 12.
     */
    private int ME2WIRE_SCHEDULE_MESSAGE_COUNT = 13;
    /**
     * Counts resends of the firmware version request after a failed reply. Nothing in this class
     * resets it, so the resend happens at most once per instance.
     */
    private int versionRequestRetries = 0;
    /**
     * Lets a failed parse of the server snapshot request the snapshot once more before falling
     * back to SIP. fetchController resets it for each controller.
     */
    private boolean scheduleAndSettingsRetried = false;

    /**
     * Shared by both upload callbacks: false means the next failure retries once, true means it is
     * reported. uploadFirmware clears it before each upload.
     */
    private boolean uploadFailed = false;

    /**
     * handleCustomSIPCommands tests only SavingController, DeletingProgramTimes and
     * DeletingProgramFrequency. Any other value, including LoadingScheduleTimestamp and None, lets
     * a plain universal reply reach schedule or flow handling.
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
        None
    }

    /**
     * Passes the presenter callbacks and context to the base class. Nothing loads until
     * fetchController is called.
     */
    public LoadEditUniControllerClass(LoadControllerInterface apiInterface, Context context) {
        super(apiInterface, context);
    }

    /**
     * True when ISK firmware is older than 2.107, which means an update is needed: 2.106 and 1.200
     * give true, 2.107 and 3.0 give false. The firmware version reply handler starts the schedule
     * load only when this returns false. After a successful upload the controller is recorded as
     * 2.107.
     */
    public static boolean checkISKFWVersion(RBController controller) {
        RBControllerInfo controllerInfo = controller.getControllerInfo();
        int majorFirmwareVersion = controllerInfo.majorFirmwareVersion;
        int minorFirmwareVersion = controllerInfo.minorFirmwareVersion;
        return (2 == majorFirmwareVersion && 107 > minorFirmwareVersion) || 2 > majorFirmwareVersion;
    }

    /**
     * True for ME3 firmware older than 2.24: 2.23 and 1.99 give true, 2.24 gives false. A true
     * result leads to an update offer only when the user opened the controller from its card in
     * MainActivity.
     */
    public static boolean checkME3FWVersion(RBController controller) {
        RBControllerInfo controllerInfo = controller.getControllerInfo();
        int majorFirmwareVersion = controllerInfo.majorFirmwareVersion;
        int minorFirmwareVersion = controllerInfo.minorFirmwareVersion;
        return (2 == majorFirmwareVersion && 24 > minorFirmwareVersion) || 2 > majorFirmwareVersion;
    }

    /**
     * For a major version above 0, only 1.x with a minor below 24 gives true (1.23 true; 1.24 and
     * 2.0 false), since major < 1 cannot hold in that branch. For major 0 or below only the minor
     * is tested, so 0.23 gives true and 0.30 gives false.
     */
    public static boolean check2wireVersion(RBController controller) {
        RBControllerInfo controllerInfo = controller.getControllerInfo();
        int majorFirmwareVersion = controllerInfo.majorFirmwareVersion;
        int minorFirmwareVersion = controllerInfo.minorFirmwareVersion;
        if (majorFirmwareVersion > 0) {
            return (1 == majorFirmwareVersion && 24 > minorFirmwareVersion) || 1 > majorFirmwareVersion;
        } else {
            return 24 > minorFirmwareVersion;
        }
    }

    /**
     * Sets and returns module.needsUpdate. A module at 0.5 or below, or with a negative major, is
     * never flagged. Above that, anything older than 1.5 is flagged: 0.6 and 1.4 give true, 1.5
     * and 2.0 give false.
     */
    public static boolean checkModuleVersionForUpdate(Module module) {
        if (module.firmwareVersionMajor > 0 || (module.firmwareVersionMajor == 0 && module.firmwareVersionMinor > 5)) {
            module.needsUpdate = isUpgradeNeeded(module.firmwareVersionMajor, module.firmwareVersionMinor, 1, 5);
        } else {
            module.needsUpdate = false;
        }
        return module.needsUpdate;
    }
    /**
     * Compares the majors first and looks at the minors only when the majors are equal. Against
     * 1.5, both 0.9 and 1.2 need an upgrade, while 1.5 and 2.0 do not.
     */
    private static boolean isUpgradeNeeded(int majorVersion, int minorVersion, int majorVersionRequired, int minorVersionRequired) {
        if (majorVersion < majorVersionRequired) return true;
        else if (majorVersion == majorVersionRequired && minorVersion < minorVersionRequired) return true;
        else return false;
    }

    /**
     * Used for LX opt-out masks, which can be longer than eight hex digits. The characters after
     * the first eight become bits 0 upward, and the first eight become bits 32 upward. So
     * "0000000100000002" gives [1, 32]: the tail 0x2 sets bit 1 and the head 0x1 sets bit 32.
     * Masks of eight digits or fewer go to BitParsingUtility as they are.
     */
    public static Integer[] processWeatherAdjustMask(String mask) {
        Integer[] currentlySetbits;
        if (mask.length() > 8) {
            String leftOver =  mask.substring(8);
            String rightOver =mask.substring(0, 8);
            ArrayList<Integer> list = parseBitMask(Long.parseLong(leftOver, 16), 0);
            list.addAll(parseBitMask(Long.parseLong(rightOver, 16), 32));
            currentlySetbits = list.toArray(new Integer[0]);
        } else {
            currentlySetbits = BitParsingUtility.getCurrentlySetBits(mask);
        }
        return currentlySetbits;
    }

    /**
     * Turns an eight-hex-digit page bitmap into station numbers. Each two-digit byte is read on
     * its own: the first byte covers offset to offset + 7, the second offset + 8 onward, and so
     * on. So "01800000" with offset 1 gives [1, 16], since 0x01 sets bit 0 of the first byte and
     * 0x80 sets bit 7 of the second (1 + 8 + 7). Exactly "00000000" returns an empty list, and a
     * string under eight characters throws from substring.
     */
    static ArrayList<Integer> getStationNumbers(String stationMap, Integer offset) {
        ArrayList<Integer> stationNumbers = new ArrayList<>();
        if (stationMap.equals("00000000")) {
            return stationNumbers;
        }
        Long mask1, mask2, mask3, mask4;
        mask1 = Long.parseLong(stationMap.substring(0, 2), 16);
        mask2 = Long.parseLong(stationMap.substring(2, 4), 16);
        mask3 = Long.parseLong(stationMap.substring(4, 6), 16);
        mask4 = Long.parseLong(stationMap.substring(6, 8), 16);
        stationNumbers.addAll(parseBitMask(mask1, offset));
        if (mask2 > 0) stationNumbers.addAll(parseBitMask(mask2, offset + 8));
        if (mask3 > 0) stationNumbers.addAll(parseBitMask(mask3, offset + 16));
        if (mask4 > 0) stationNumbers.addAll(parseBitMask(mask4, offset + 24));
        Log.d(TAG, "stationMap " + stationMap + " offset " + offset.toString());
        for (Integer stationNumber : stationNumbers) {
            Log.d(TAG, "LoadEditUniControllerClass::getStationNumbers:" + String.format("Station %d", stationNumber));
        }
        return stationNumbers;
    }

    // returns the positions of the set bits, numbered upwards from offset
    static ArrayList<Integer> parseBitMask(Long mask, Integer offset) {
        ArrayList<Integer> stationNumbers = new ArrayList<>();
        Long bit;
        Long remainingBits = mask;
        Integer counter = offset;
        // Each pass tests the lowest bit and halves the value, so mask 5 (binary 101) with offset
        // 10 gives [10, 12]. A mask of 0 or below never enters the loop and yields an empty list.
        while (remainingBits > 0) {
            bit = remainingBits & 0x01;
            if (bit > 0) stationNumbers.add(counter);
            remainingBits = remainingBits/2;
            counter++;
        }
        return stationNumbers;
    }

    /**
     * Finishes a server-snapshot load from the stored JSON, after first reading the firmware
     * version from it. Each queue page is stored under the queue command code plus a two-hex-digit
     * page suffix. If page 0 holds no entries, the active program becomes 0xFF with no remaining
     * time. The load flags are then set, and weather and status are requested; that reply, in
     * didUpdateDataFromRPC, completes the load.
     */
    private void handleMoreScheduleAndSettingsResponse(JSONObject result) throws JSONException {
        RPCResponseManager.getInstance().handleFirmwareVersionResponse(getController(),result);
        String responseString = result.getString(SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte)0));
        ArrayList<QueueCommandResponse> queueCommands = ((ESPMESIPProcessing)getController().getCustomSIPProcessing()).interpretCurrentQueueResponseME2(responseString);

        if (queueCommands == null || queueCommands.size() == 0)
        {
            setActiveProgram = 0xFF;
            remainingTime = 0;
        }

        // Page 1 overwrites the active program and remaining time once per entry, so its last
        // entry wins over page 0.
        responseString = result.getString(SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + String.format("%02X", (byte)1));
        queueCommands = ((ESPMESIPProcessing)getController().getCustomSIPProcessing()).interpretCurrentQueueResponseME2(responseString);

        for (int i=0; i<queueCommands.size(); i++) {
            MeQueueCommandResponse response = (MeQueueCommandResponse)queueCommands.get(i);
            setActiveProgram = response.getProgram();
            remainingTime = response.getRemainingTime();
        }
        isControllerLoaded = true;
        isIrrigationStateLoaded = true;
        isSeasonalAdjustLoaded = true;
        RBControllerInfo controllerInfo = getController().getControllerInfo();
        // A MAC address whose check is not yet complete is sent with the controller's fingerprint.
        // The reply then runs checkForDuplicateMac in didUpdateDataFromRPC.
        if (controllerInfo.getNetworkInfo().isMacCheckComplete()) {
            RPCRequestManager.getInstance().requestWeatherAndStatus(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), this);
        } else {
            RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(controllerInfo.getNetworkInfo().getMacAddress(), controllerInfo.getCountryCode(), controllerInfo.getZipCode(), getController().getFingerPrint(), this);
        }
    }

    /**
     * The reply is hex text whose first byte is the command code. The second byte, characters 2
     * and 3, holds the state, and only the value 1 enables monitoring: "..01" enables, while
     * "..00" or "..02" disables.
     */
    private void handleFlowMonitorStatusResponse(String response) {
        boolean flowMonitorState = Integer.parseInt(response.substring(2, 4), 16) == 1;
        getController().setFlowMonitorEnabled(flowMonitorState);
    }

    /**
     * Overridable hook; this version only records the state in the static isLearningFlow.
     */
    protected void onLearningFlowResponse(boolean state) {
        isLearningFlow = state;
    }

    /**
     * The second byte of the hex reply is the learn progress, and 0xFF means no learning is
     * running. "..FF" gives progress 255 and not learning, while "..32" gives progress 50 and
     * learning.
     */
    private void handleLearnFlowStatusResponse(String response) {
        getController().flowLearnProgress = Integer.parseInt(response.substring(2, 4), 16);
        getController().isLearningFlow = getController().flowLearnProgress != 0xFF;
        onLearningFlowResponse(getController().isLearningFlow);
    }

    /**
     * Compares the controller's hex schedule timestamp with the stored one. A value of 0, a
     * changed value or the isLessThan60Secs flag forces a full paged reload for the controller's
     * family, after the new timestamp is stored so the next check matches. An unchanged value
     * keeps the stored schedule. Without server data, it still sends a single universal command
     * whose reply is handled as one schedule pass.
     */
    private void handleTimestampResponse(TunnelSIPResponse response) {
        long timestampValue = Long.valueOf(response.getReturnedValues().get("timestamp"), 16);
        Log.d(TAG, "5Nerds timestamp= " + timestampValue + " scheduleTimestamp= " + getController().scheduleTimestamp
                + "  isLessThan60Secs  " + isLessThan60Secs);

            if (timestampValue == 0 || timestampValue != getController().scheduleTimestamp || isLessThan60Secs) {
            // Clearing the flag here means each time it is set forces exactly one reload.
            isLessThan60Secs=false;
            if (hasData) {
                apiInterface.onLoadingSchedule();
            }
            // The controller counts as not loaded while the schedule pages are fetched.
            isControllerLoaded = false;
            getController().scheduleTimestamp = timestampValue;
            if (getController().getType().isISKController()) {
                newLoadScheduleISK();
            } else if (getController().getType().isESP2WIRE()) {
                newLoadME2WIRESchedule();
            } else {
                newLoadME3Schedule();
            }
        } else {
            isTimestampGood = true;
            // Without internet, hasData is dropped, which sends control into the single-command
            // branch below instead of the server-loading display.
            if (!internetConnected) {
                hasData = false;
            }
            if (hasData) {
                apiInterface.onServerLoading();
            }
            isScheduleLoaded = true;
            isScheduleComputed = true;

            if (!hasData) {
                loadME3 = true;
                isSeasonalAdjustLoaded = true;
                boolean hasCyclicSchedule = false;
                ArrayList<RBProgram> enabledPrograms = ((RBProgramBasedController)getController()).getEnabledPrograms();
                for (int i = 0, n = enabledPrograms.size(); i < n; i++) {
                    RBProgram program = enabledPrograms.get(i);
                    if (program.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {
                        hasCyclicSchedule = true;
                        break;
                    }
                }
                // isScheduleLoaded must be false so handleCustomSIPCommands treats the coming
                // universal reply as a schedule pass. When schedulesToLoad is 0 or below, that
                // pass ends loading at once, unless cyclicSchedulesToLoad was set to 2 here; then
                // its decrement to 1 runs one loadCyclicSchedule first.
                isScheduleLoaded = false;
                if (hasCyclicSchedule) {
                    cyclicSchedulesToLoad = 2;
                }
                if (getController().getType().isISKController()) {
                    UniversalRequestManager.getInstance().sendSipCommand("0C200001000805000000000C0000000000050000001000070B031400000D000018000100000200", this);
                } else {
                    UniversalRequestManager.getInstance().sendSipCommand("0C200001000805000000000C0000000000050000001000070B031400000D000018000100000300", this);
                }
            }
        }
    }

    /**
     * Reads "code" and "country" from the snapshot settings. For a country of "CA", in any case,
     * the stored code is not used and getZipCode is requested instead; any other country stores
     * the code directly. The country is stored in both cases, after that request is sent. A
     * missing key skips both and is only reported to analytics.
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
            ZaltaTro.sendAnalyticsException(TAG, "handleZipCodeSettings", e);
        }
    }

    /**
     * Starts the schedule check by asking the controller for its schedule timestamp. The reply
     * comes back through handleTunnelSIPResponse to handleTimestampResponse. Setting requestType
     * first sends later plain universal replies to schedule handling. If the request throws, the
     * load is reported with whatever weather data exists and then reported as failed.
     */
    public void checkForScheduleLoad() {
        try {
            requestType = RequestType.LoadingScheduleTimestamp;
            Log.i(TAG, "LoadEditUniControllerClass::checkForScheduleLoad:IRRIGATON_SCHEDULE_CHANGED_EVENT");
            RPCRequestManager.getInstance().getScheduleTimestamp((byte) 1, this);
        } catch (Exception e) {
            apiInterface.onControllerLoaded(getController(), weatherDatas);
            Log.i(TAG, "********** Failed to reconnect - Failed to load schedule 9");
            onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "loadSchedule", e);
        }
    }

    /**
     * Handles replies to SIP commands sent through the tunnel, where each handled reply sends the
     * next request. This forms the state chain time, date, rain sensor, irrigation state, active
     * stations and then queue, whose reply arrives in handleCustomSIPCommands. A reply that
     * decodes with an error is dropped and sends no next request. Any exception, including the
     * null key from an unknown command code that the switch then throws on, is reported to
     * analytics.
     */
    private void handleTunnelSIPResponse(SIPRPCResponse response) {
        try {
            SIPCommand command = response.getSentCommand();
            TunnelSIPResponse tunnelSIPResponse = RPCTunnelSIP.decodeTunnelSIPResponse(response.getResult(), command);
            if (tunnelSIPResponse.getError() == null) {
                SIPCommandKeys commandKey = SIPCommandKeys.codeToCommand.get(command.getCommand());
                Log.d(TAG, "LoadEditUniControllerClass::didUpdateDataFromRPC::TUNNEL_SIP::SIPRPCResponse-" + commandKey);
                switch (commandKey) {
                    case CURRENT_DATE_REQUEST:
                        Log.d(TAG, "LoadEditUniControllerClass::CURRENT_DATE_REQUEST  " + isRequest);
                        handleDateResponse(tunnelSIPResponse);
                        apiInterface.updateProgress();
                        // The date reply closes the ISK set-date round, so a later time reply can
                        // start it again.
                        isRequest = false;
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
                        break;
                    case CURRENT_RAIN_SENSOR_STATE:
                        handleRainSensorStateResponse(tunnelSIPResponse);
                        apiInterface.updateProgress();
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.IRRIGATION_STATE_REQUEST, this);
                        break;
                    case CONTROLLER_EVENT_TIMESTAMP_REQUEST:
                    case CONTROLLER_EVENT_TIMESTAMP_RESPONSE:
                        apiInterface.updateProgress();
                        Log.d(TAG, "LoadEditUniControllerClass::handleTimestampResponse in handleTunnelSIPResponse");
                        handleTimestampResponse(tunnelSIPResponse);
                        apiInterface.updateProgress();
                        break;
                    case IRRIGATION_STATE_REQUEST:
                        // The irrigation state is kept both as the current state and as the auto
                        // state.
                        irrigationState=RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(),tunnelSIPResponse);
                        isIrrigationStateLoaded=true;
                        apiInterface.updateProgress();
                        setIrrigationStateAuto=irrigationState;
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);
                        break;
                    case CURRENT_TIME_REQUEST:
                        Log.d(TAG, "LoadEditUniControllerClass::CURRENT_TIME_REQUEST   " + isRequest);
                        handleTimeResponse(RPCTunnelSIP.decodeTunnelSIPResponse(response.getResult(), response.getSentCommand()));
                        // Rebuilds now from the stored date and the minutes just received, so
                        // later steps see the controller's clock.
                        setupControllerSchedulingTime(getController());
                        apiInterface.updateProgress();
                        // An ISK controller on its access point or without internet gets the
                        // phone's date pushed instead of being asked for its own, once per round.
                        // The load is reported at that point without weather data.
                        if ((getController().getType().isISKController() && RPCRequestManager.getInstance().isControllerOnAP() && !isRequest)
                                || (getController().getType().isISKController() && !internetConnected && !isRequest)) {
                            isRequest = true;
                            DateTime date = new DateTime();
                            RPCRequestManager.getInstance().setControllerDate(date.getMillis(), this);
                            apiInterface.onControllerLoaded(getController(), null);
                        } else {
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_DATE_REQUEST, this);
                        }
                        break;
                    case AVAILABLE_STATIONS_REQUEST:
                        apiInterface.updateProgress();
                        // On the access point, seasonal adjust is marked loaded up front, as
                        // loadControllerDetailsViaSip also does.
                        if (RPCRequestManager.getInstance().isControllerOnAP()) {
                            isSeasonalAdjustLoaded = true;
                        }
                        // Only the final page reply returns true, so the firmware version request
                        // is sent once per paged station load.
                        if (handleAvailableStationsResponse(tunnelSIPResponse)) {
                            RPCRequestManager.getInstance().firmwareVersionRequest(this);
                        }
                        Log.d(TAG, "LoadEditUniControllerClass::NOT onLoadCompleted setController");
                        break;
                    case CURRENT_STATIONS_ACTIVE_REQUEST:
                        apiInterface.updateProgress();
                        // A null result ends the chain here without a queue request. The active
                        // program is set to 0, the schedule is computed and the load is completed.
                        int[] newActiveStations = RPCResponseManager.getInstance().handleStationsActiveResponse(tunnelSIPResponse);
                        mActiveStations = newActiveStations;
                        if (newActiveStations != null) {
                            RPCRequestManager.getInstance().currentQueueRequest(this);
                        } else {
                            setActiveProgram = 0;
                            setControllerTime(getController(), true);
                            isControllerLoaded = true;
                            onLoadCompleted();
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch(Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "handleTunnelSIPResponse", e);
        }
    }

    /**
     * Collects the paged replies to AVAILABLE_STATIONS_REQUEST. The caller sets commandCount to
     * the highest page and requests every page from 0 up to it, one request more than the count.
     * Every reply but the last decrements the count and is stored; the reply that finds the count
     * at 0 processes them all. With a maximum page of 2, replies one and two take the count from 2
     * to 0 and reply three merges. A lone reply with nothing stored goes to the single-reply
     * handler.
     */
    private boolean handleAvailableStationsResponse(TunnelSIPResponse response) {
        if (RPCRequestManager.getInstance().getCommandCount() > 0) {
            RPCRequestManager.getInstance().setCommandCount(RPCRequestManager.getInstance().getCommandCount() - 1);
            RPCRequestManager.getInstance().addResponseToArrayList(response);
            return false;
        } else {
             if (RPCRequestManager.getInstance().getResponseArrayList().isEmpty()) {
                RPCResponseManager.getInstance().handleAvailableStationsResponse(getController(), response);
             } else {
                 RPCRequestManager.getInstance().addResponseToArrayList(response);
                 ArrayList<TunnelSIPResponse> responses = RPCRequestManager.getInstance().getResponseArrayList();
                 ArrayList<Integer> stationNumbers = new ArrayList<>();
                 for (int i = 0; i < responses.size(); i++) {
                     TunnelSIPResponse aResponse = responses.get(i);
                     // Pages are identified by their pageNumber, so the order in which replies
                     // arrive does not matter.
                     int pageNumber = Integer.parseInt(aResponse.getReturnedValues().get("pageNumber"));
                     String setStations = aResponse.getReturnedValues().get("setStations");
                     Log.d(TAG, String.format("handleAvailableStationsResponse: pageNumber %d setStations %s", pageNumber, setStations));
                     if (setStations == null || setStations.equals("00000000")) continue;
                     // Page p is numbered from 1 + p × 32. So "01000000" on page 1 gives station
                     // 33, and "00010000" on page 0 gives station 9; station numbers already added
                     // from another page are skipped.
                     for (Integer stationNumber: LoadEditUniControllerClass.getStationNumbers(setStations, 1 + pageNumber*32)) {
                         if (!stationNumbers.contains(stationNumber)) {
                             stationNumbers.add(stationNumber);
                         }
                     }
                 }
                 RPCRequestManager.getInstance().clearResponseArrayList();
                 // Stations are created only when at least one page had bits set, and the stored
                 // replies are cleared either way.
                 if (!stationNumbers.isEmpty()) {
                     Log.d(TAG, "handleAvailableStationsResponse: creating stationNumbers: " + stationNumbers);
                     ControllerManager.getInstance().createStationsForController(getController(), stationNumbers);
                 }
             }
        }
        return true;
    }

    /**
     * Loads the controller with this id from ControllerManager and resets everything cached from
     * an earlier load, including a new universal decoder for this controller's type. Loading then
     * starts with the Wi-Fi parameter request, whose reply goes to handleWifiParamResponse.
     * Notifications are set up only when the phone is not on the controller's access point. An
     * unknown id just ends the progress display.
     */
    @Override
    public void fetchController(long controllerID) {
        RBController controller = ControllerManager.getInstance().getController(controllerID);
        if (controller != null) {
            setController(controller);
            canUseServerUpdates = getController().getType().useServerData();
            universalResponse = new UniversalResponseProcessor(getController().getType());
            weatherDatas = null;
            scheduleResponse = null;
            frequencyResponse = null;
            seasonalAdjustResponse = null;
            scheduleAndSettingsRetried = false;
            RPCRequestManager.getInstance().getWifiParams(this);
            if (!RPCRequestManager.getInstance().isControllerOnAP() ){
                setNotifications();
            }
        } else {
            apiInterface.endProgress();
        }
    }

    /**
     * Decodes the server snapshot in one pass. With "status" equal to "good", each stored SIP
     * reply is looked up by its command code, plus a two-hex-digit suffix for paged commands, and
     * fed to the handlers the live chain uses. Available stations are still requested live.
     * Universal schedule replies under keys starting "0C20" are matched by their exact command
     * string. Any other status falls back to loadControllerDetailsViaSip, and a parse exception
     * re-requests the snapshot once before that fallback.
     */
    @Override
    protected void handleScheduleAndSettingsResponse(RPCResponse response) {
        Log.d(TAG, "LoadEditUniControllerClass::handleScheduleAndSettingsResponse");
        try {
            JSONObject result = new JSONObject(response.getResult());

            String status = result.getString("status");
            hasData = status.equals("good");

            if (hasData) {
                Log.d(TAG, "LoadEditUniControllerClass::handleScheduleAndSettingsResponse:hasData");
                isPowerOn = true;
                apiInterface.onServerLoading();
                TunnelSIPResponse tunnelSIPResponse = null;
                // One SIPCommand is reused, and its code is set before each decode so the decoder
                // reads the stored string as the reply to that command.
                SIPCommand command = new SIPCommand();

                JSONObject settings = new JSONObject(result.getString("settings"));
                handleZipCodeSettings(settings);
                handleWeatherAdjustmentSettings(settings);

                String responseString = result.getString(SIPCommandKeys.CURRENT_DATE_REQUEST.getCode());
                command.setCommand(SIPCommandKeys.CURRENT_DATE_REQUEST.getCode());
                tunnelSIPResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
                handleDateResponse(tunnelSIPResponse);

                responseString = result.getString(SIPCommandKeys.CURRENT_TIME_REQUEST.getCode());
                command.setCommand(SIPCommandKeys.CURRENT_TIME_REQUEST.getCode());
                tunnelSIPResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
                handleTimeResponse(tunnelSIPResponse);
                setupControllerSchedulingTime(getController());

                // LX and ESP2WIRE controllers list stations on several pages. commandCount is set
                // to the highest page and pages 0 through that number are each requested, one more
                // request than the count, so with a maximum page of 3 four requests go out. That
                // extra request lets handleAvailableStationsResponse recognise the last reply. A
                // failure here is only printed, and the snapshot decode continues.
                try {
                    if (getController().getType().isLXController() || getController().getType().isESP2WIRE()) {
                        int lxMaximumPage = getController().getType().getMaximumAvailableStationPages();
                        RPCRequestManager.getInstance().clearResponseArrayList();
                        RPCRequestManager.getInstance().setCommandCount(lxMaximumPage);
                        for(int i = 0; i < lxMaximumPage + 1; i++){
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, i, this);
                        }
                    }else{
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, this);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                responseString = result.getString(SIPCommandKeys.IRRIGATION_STATE_REQUEST.getCode());
                command.setCommand(SIPCommandKeys.IRRIGATION_STATE_REQUEST.getCode());
                tunnelSIPResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
                irrigationState=RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(),tunnelSIPResponse);
                isIrrigationStateLoaded = true;
                setIrrigationStateAuto = irrigationState;

                // The active-station and timestamp entries are stored under their command code
                // with a page suffix, "00" and "01" here.
                responseString = result.getString(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST.getCode() + String.format("%02X", (byte) 0));
                command.setCommand(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST.getCode());
                tunnelSIPResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
                mActiveStations = RPCResponseManager.getInstance().handleStationsActiveResponse(tunnelSIPResponse);
                // ESP2WIRE controllers also request the module list and simulstation settings
                // live; the replies come back through handleCustomSIPCommands.
                if (getController().getType().isESP2WIRE()) {
                    UniversalRequestManager.getInstance().getModuleListCommand(this);
                    UniversalRequestManager.getInstance().getSimulstationsSettings(getController(), this);
                }
                responseString = result.getString(SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode() + String.format("%02X", (byte) 1));
                command.setCommand(SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode());
                tunnelSIPResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
                Log.d(TAG, "5Nerds handleTimestampResponse in handleScheduleAndSettingsResponse");
                // Only the timestamp is stored here, without running handleTimestampResponse, so
                // the next schedule check compares against the snapshot's value.
                String timestampString = tunnelSIPResponse.getReturnedValues().get("timestamp");
                getController().scheduleTimestamp = Long.valueOf(timestampString, 16);
                responseString = result.getString(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode());
                command.setCommand(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE.getCode());
                tunnelSIPResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
                handleRainSensorStateResponse(tunnelSIPResponse);

                // The snapshot's schedule object maps command strings to reply payloads. Keys that
                // do not start with "0C20", or that match none of the cases below, are ignored.
                JSONObject schedule = new JSONObject(result.getString("schedule"));
                JSONArray sipCommands = schedule.names();
                ESPMESIPProcessing customSIPProcessing = (ESPMESIPProcessing)getController().getCustomSIPProcessing();
                ArrayList<RBRuntimeStartTimeResponse> startTimeResponseArray = new ArrayList<RBRuntimeStartTimeResponse>();
                ArrayList<RBFrequencyResponse> frequencyResponseArray = new ArrayList<RBFrequencyResponse>();

                for(int i = 0; i< sipCommands.length();i++){
                    String sipCommand = sipCommands.getString(i);
                    if(sipCommand.startsWith("0C20")){
                        responseString = schedule.getString(sipCommand);
                        UniversalPayloadResponse payloadResponse =  universalResponse.processResponse(responseString);
                        if(payloadResponse != null && payloadResponse.responseObjects.size() > 0){
                            for(int responseIndex = 0; responseIndex<payloadResponse.responseObjects.size();responseIndex++){
                                Class<? extends RBResponse> responseClass = payloadResponse.responseObjects.get(responseIndex).getClass();
                                // Each group of cases names the command strings whose replies feed
                                // one target: start times, the run-time/start-time response, cycle
                                // and soak, frequency, or seasonal adjust. When several keys feed
                                // the same field, whichever is read last wins.
                                switch (sipCommand) {
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020300030019003100":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020300030000001500":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020300030000001800":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020200020019003100":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020200020000001500":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020200020000001800":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020200020000000700":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020100010019003100":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020100010000001500":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020100010000001800":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020100010000000700":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020000000019003100":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020000000000001500":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020000000000001800":
                                    case "0C200001000805000000000C0000000000050000000E00070B011500020000000000000700":
                                        startTimeResponseArray.add((RBRuntimeStartTimeResponse) payloadResponse.responseObjects.get(responseIndex));
                                        break;
                                    case "0C200001000805000000000C0000000000050000001200070B011D0003000003000000000000000500":
                                    case "0C200001000805000000000C0000000000050000001200070B011D0003000002000000000000000300":
                                        scheduleResponse = (RBRuntimeStartTimeResponse) payloadResponse.responseObjects.get(responseIndex);
                                        break;
                                    case "0C200001000805000000000C0000000000050000001100070B020A0001000007000B000100000700":
                                    case "0C200001000805000000000C0000000000050000001100070B020A0001000015000B000100001500":
                                    case "0C200001000805000000000C0000000000050000001100070B020A0001000018000B000100001800":
                                        customSIPProcessing.interpretUniversalCycleSoakResponse((
                                                RBCycleSoakRequestResponse) payloadResponse.responseObjects.get(responseIndex));
                                        break;
                                    case "0C200001000805000000000C0000000000050000001C00070B0312000100000300110001000003001000020000030000000600":
                                        frequencyResponseArray.add((RBFrequencyResponse) payloadResponse.responseObjects.get(responseIndex));
                                        frequencyResponse = ((RBFrequencyResponse) payloadResponse.responseObjects.get(responseIndex));
                                        break;
                                    // These keys can carry either seasonal adjust or frequency
                                    // objects, so the class of each object decides which field it
                                    // fills.
                                    case "0C200001000805000000000C0000000000050000001700070B041400000D00001800010000020013000100000200":
                                    case "0C200001000805000000000C0000000000050000001700070B041400000D00001800010000030013000100000300":
                                        if(payloadResponse.responseObjects.get(responseIndex).getClass() == RBSeasonalAdjustResponse.class){
                                            seasonalAdjustResponse = (RBSeasonalAdjustResponse)payloadResponse.responseObjects.get(responseIndex);
                                            customSIPProcessing.interpretUniversalSeasonalAdjustResponse((
                                                    RBSeasonalAdjustResponse) payloadResponse.responseObjects.get(responseIndex));
                                        }else{
                                            frequencyResponseArray.add((RBFrequencyResponse) payloadResponse.responseObjects.get(responseIndex));
                                            frequencyResponse = ((RBFrequencyResponse) payloadResponse.responseObjects.get(responseIndex));
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
                // now we have available stations, irrigation state, active stations, and schedule
                customSIPProcessing.interpretUniversalScheduleResponse(scheduleResponse, frequencyResponse, seasonalAdjustResponse);
                // Setting this before the flow and queue steps makes later plain universal replies
                // go to the loaded-schedule branch of handleCustomSIPCommands, not the paging
                // branch.
                isScheduleLoaded = true;

                // The snapshot is kept because the finish may be deferred until the station flow
                // reply arrives.
                moreResult = result;
                // ISK controllers skip the flow steps and finish at once. For the others, flow
                // monitoring on requests flow sensor data and defers the finish to the station
                // flow rates that follow; monitoring off finishes here.
                if (!getController().getType().isISKController()) {
                    responseString = result.getString(SIPCommandKeys.FLOW_MONITOR_STATUS_REQUEST.getCode());
                    handleFlowMonitorStatusResponse(responseString);
                    if (getController().isFlowMonitorEnabled()) {
                        UniversalRequestManager.getInstance().getFlowSensorData(getController(), this);
                    }
                    responseString = result.getString(SIPCommandKeys.LEARN_FLOW_SEQUENCE_STATUS_REQUEST.getCode());
                    handleLearnFlowStatusResponse(responseString);
                    if (!getController().isFlowMonitorEnabled()) {
                        handleMoreScheduleAndSettingsResponse(result);
                    }
                } else {
                    handleMoreScheduleAndSettingsResponse(result);
                }
                // Saves the decoded controller, stations and programs before any deferred step
                // runs.
                ControllerManager.getInstance().updateController(getController());
                ControllerManager.getInstance().updateStationsAndPrograms(getController());
            } else {
                Log.d(TAG, "5Nerds handleScheduleAndSettingsResponse B");
                loadControllerDetailsViaSip();
            }
        } catch (Exception ex) {
            // A parse failure requests the whole snapshot again once, then falls back to SIP.
            if (!scheduleAndSettingsRetried) {
                scheduleAndSettingsRetried = true;
                RPCRequestManager.getInstance().requestScheduleAndSettings(getController().getControllerInfo().getNetworkInfo().getMacAddress(), this);
            } else {
                loadControllerDetailsViaSip();
            }
            Log.e(TAG, ex.getMessage());
            ZaltaTro.sendAnalyticsException(TAG, "handleScheduleAndSettingsResponse", ex);
        }
    }

    /**
     * Applies a weather adjustment opt-out mask. Every program is first marked as
     * weather-corrected, then each set bit i turns correction off for program i + 1, so bits [0,
     * 2] opt out programs 1 and 3. Bits at or beyond the type's program maximum, and numbers with
     * no program, are ignored. LX masks go through processWeatherAdjustMask because they can
     * exceed eight hex digits. Every program is saved afterwards, changed or not.
     */
    @Override
    protected void handleWeatherAdjustmentResponse(RPCResponse response) {
        try {
            String optOutMask = new JSONObject(response.getResult()).getString("programOptOutMask");
            Integer[] optedOutPrograms;
            if (getController().getType().isLXController()) {
                optedOutPrograms = processWeatherAdjustMask(optOutMask);
            } else {
                optedOutPrograms = BitParsingUtility.getCurrentlySetBits(optOutMask);
            }
            RBProgramBasedController controller = (RBProgramBasedController) getController();
            for (RBProgram program : controller.getPrograms()) {
                program.setWeatherCorrectionEnabled(true);
            }
            for (Integer programIndex : optedOutPrograms) {
                if (programIndex < controller.getType().getMaximumAvailablePrograms()) {
                    RBProgram program = controller.getProgramWithNumber(programIndex + 1);
                    if (program != null) {
                        program.setWeatherCorrectionEnabled(false);
                    }
                }
            }
            for (RBProgram program : controller.getPrograms()) {
                new ProgramRBDataSource().updateProgram(program);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ZaltaTro.sendAnalyticsException(TAG, "handleWeatherAdjustmentResponse", e);
        }
    }

    /**
     * Same opt-out rule for the snapshot settings, always parsed with BitParsingUtility, followed
     * by the soil types.
     */
    protected void handleWeatherAdjustmentSettings(JSONObject settings) {
        try {
            Integer[] optedOutPrograms = BitParsingUtility.getCurrentlySetBits(settings.getString("programOptOutMask"));
            RBProgramBasedController controller = (RBProgramBasedController) getController();
            for (RBProgram program : controller.getPrograms()) {
                program.setWeatherCorrectionEnabled(true);
            }
            for (Integer programIndex : optedOutPrograms) {
                if (programIndex < controller.getType().getMaximumAvailablePrograms()) {
                    RBProgram program = controller.getProgramWithNumber(programIndex + 1);
                    if (program != null) {
                        program.setWeatherCorrectionEnabled(false);
                    }
                }
            }
            // one soil type per program, in program order
            JSONArray soilTypes = settings.getJSONArray("soilTypes");
            for (int i = 0; i < soilTypes.length(); i++) {
                RBProgram program = controller.getProgramWithNumber(i + 1);
                if (program != null) {
                    // Each value is an ordinal of RBSoil.SoilType. A value outside the enum throws
                    // ArrayIndexOutOfBoundsException, which this catch does not take, so it
                    // reaches the caller's catch and triggers its retry or SIP fallback.
                    program.getFrequency().soil.Type = RBSoil.SoilType.values()[soilTypes.getInt(i)];
                }
            }
            for (RBProgram program : controller.getPrograms()) {
                new ProgramRBDataSource().updateProgram(program);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ZaltaTro.sendAnalyticsException(TAG, "handleWeatherAdjustmentSettings", e);
        }
    }

    /**
     * SIP fallback entry. It starts the paged available-stations request, whose last reply leads
     * on to the firmware version. On the controller's access point, a no-weather error is shown,
     * and weather, seasonal adjust and connected-home status are marked loaded up front.
     */
    @Override
    public void loadControllerDetailsViaSip() {
        apiInterface.onLoadingSchedule();
        try {
            ShowControllerActivity.progressStep = 23;
            if (RPCRequestManager.getInstance().isControllerOnAP()) {
                onConnectedHomeResponseLoaded = true;
                onWeatherError(context.getString(R.string.noWeatherInAP));
                isWeatherLoaded = true;
                isSeasonalAdjustLoaded = true;
            }

            try {
                if (getController().getType().isLXController() || getController().getType().isESP2WIRE()) {
                    int lxMaximumPage = getController().getType().getMaximumAvailableStationPages();
                    RPCRequestManager.getInstance().clearResponseArrayList();
                    RPCRequestManager.getInstance().setCommandCount(lxMaximumPage);
                    for(int i = 0; i < lxMaximumPage + 1; i++){
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, i, this);
                    }
                }else{
                    RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, this);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "loadControllerDetailsViaSip", e);
        }
    }

    /**
     * Starts the live state chain once the schedule is in. An ISK controller on its access point
     * or without internet has the phone's hour and minute written to it. Every other controller is
     * asked for its time, and that reply leads on, in handleTunnelSIPResponse, to the date and the
     * rest of the chain.
     */
    @Override
    protected void loadControllerStateViaSip() {
        try {
            apiInterface.onLoadingSettings(ZaltaTroApplication.getContext().getString(R.string.gettingSettings));
            ShowControllerActivity.progressStep = 7;
            if ((getController().getType().isISKController() && RPCRequestManager.getInstance().isControllerOnAP()) || (getController().getType().isISKController() && !internetConnected)) {
                DateTime date = new DateTime();
                RPCRequestManager.getInstance().setControllerTime(date.getHourOfDay(), date.getMinuteOfHour(), this);
            } else {
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_TIME_REQUEST, this);
            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "loadControllerStateViaSip", e);
        }
    }

    /**
     * Sends one cyclic-schedule command with schedulesToLoad at 0. When its reply arrives as a
     * schedule pass, the decrement leaves nothing to page through, and control falls to the
     * cyclicSchedulesToLoad countdown in handleCustomSIPCommands.
     */
    public void loadCyclicSchedule() {
        isScheduleLoaded = false;
        schedulesToLoad = 0;
        if (getController().getType().isISKController()) {
            UniversalRequestManager.getInstance().sendSipCommand("0C200001000805000000000C0000000000050000003000070B071400000D0000180001000002001300010000020012000100000200110001000002001000020000020000000600",this);
        }
        else {
            UniversalRequestManager.getInstance().sendSipCommand("0C200001000805000000000C0000000000050000001C00070B0312000100000300110001000003001000020000030000000600",this);
        }
        // handled in didUpdateDataFromRPC - TUNNEL_SIP  -> RESPONSE_TIA
    }

    /**
     * Starts a paged schedule read. schedulesToLoad is set to the family's command count, and
     * index count − remaining, which is 0 here, is sent first. Each reply lowers the count and
     * sends the next index, so for ME3's 8 commands the replies request indexes 1 through 7 and
     * the eighth reply ends loading.
     */
    public void newLoadScheduleISK() {
        isScheduleLoaded = false;
        schedulesToLoad = UniversalConstants.ISK_SCHEDULE_MESSAGE_COUNT;
        UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ISKScheduleCommands[UniversalConstants.ISK_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
    }

    /**
     * ME3 form of the same paging, with this class's own count of 8.
     */
    public void newLoadME3Schedule() {
        isScheduleLoaded = false;
        schedulesToLoad = ME3_SCHEDULE_MESSAGE_COUNT;
        UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ME3ScheduleCommands[ME3_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
    }

    /**
     * ESP2WIRE form with 13 commands; indexes 0 through 12 are each requested once.
     */
    public void newLoadME2WIRESchedule() {
        isScheduleLoaded = false;
        schedulesToLoad = ME2WIRE_SCHEDULE_MESSAGE_COUNT;
        UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ME2WireScheduleCommands[ME2WIRE_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
    }

    /**
     * The inherited view is cast to Context to inflate the layout and build the dialog, so it must
     * be one. The dialog cannot be cancelled, and only its OK button dismisses it.
     */
    private void showRebootControllerPopup() {
        LayoutInflater inflater = LayoutInflater.from((Context) view);
        View dialogView = inflater.inflate(R.layout.reboot_isk_dialog, null);
        new androidx.appcompat.app.AlertDialog.Builder((Context) view)
                .setMessage(((Context) view).getString(R.string.rebootISKInstruction))
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(((Context) view).getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Handles tunnel replies that arrive as raw JSON with a "data" hex string, whose first two
     * characters pick the command key. Flow monitor, learn flow, firmware version, universal
     * transport and current queue replies each update state and send the next request. A null
     * response or result is ignored. Any exception ends in a communication failure, except that a
     * firmware version key is first resent once, or shown as a reboot prompt for an ISK in
     * permanent access-point mode.
     */
    @Override
    protected void handleCustomSIPCommands(RPCResponse response) {

        if (response == null || response.getResult() == null) {
            return;
        }
        SIPCommandKeys commandKey = null;
        try {
            JSONObject result = new JSONObject(response.getResult());

            String responseString = result.getString("data");
            String responseCommand = responseString.substring(0,2);
            commandKey = SIPCommandKeys.codeToCommand.get(responseCommand);
            Log.d(TAG, "LoadEditUniControllerClass::didUpdateDataFromRPC::TUNNEL_SIP::NOT_SIPRPCResponse-" + commandKey);
            Log.d(TAG, "Command Response: " + responseCommand);
            switch (commandKey) {
                case FLOW_MONITOR_STATUS_RESPONSE:
                    Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:FLOW_MONITOR_STATUS_RESPONSE");
                    handleFlowMonitorStatusResponse(responseString);
                    apiInterface.updateProgress();
                    Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:FLOW_MONITOR_STATUS_RESPONSE 2");
                    // With flow monitoring on, flow sensor data is requested next, and its reply,
                    // through the universal branch below, leads to station flow rates. With it
                    // off, the chain goes straight to the stick settings.
                    if(getController().isFlowMonitorEnabled()) {
                        UniversalRequestManager.getInstance().getFlowSensorData(getController(), this);
                    }else{
                        Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:FLOW_MONITOR_STATUS_RESPONSE else");
                        RPCRequestManager.getInstance().getStickSettings(this);
                    }
                    break;
                case LEARN_FLOW_SEQUENCE_STATUS_RESPONSE:
                    Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:LEARN_FLOW_SEQUENCE_STATUS_RESPONSE A");
                    handleLearnFlowStatusResponse(responseString);
                    ControllerManager.getInstance().updateController(getController());
                    apiInterface.updateProgress();
                    Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:LEARN_FLOW_SEQUENCE_STATUS_RESPONSE B");
                    apiInterface.updateProgress();
                    // After the learn-flow state is saved, the chain moves on to the flow monitor
                    // status.
                    RPCRequestManager.getInstance().getFlowMonitorStatus(this);
                    apiInterface.updateProgress();
                    break;
                case CONTROLLER_FIRMWARE_VERSION_RESPONSE:
                    Log.d(TAG, "LoadEditUniControllerClass::CONTROLLER_FIRMWARE_VERSION_RESPONSE");
                    // Records whether a branch below already started the schedule check, so the
                    // test at the end of this case does not send a second timestamp request.
                    boolean scheduleLoadChecked = false;
                    RPCResponseManager.handleFirmwareVersionResponse(getController(), result);
                    apiInterface.updateProgress();
                    // Firmware decisions are made only on the controller's access point or on a
                    // LAN without internet. Online, this block is skipped, and the end of the case
                    // starts the schedule check unless an update is pending and not declined.
                    if(RPCRequestManager.getInstance().isControllerOnAP()
                            || (lanConnected && !internetConnected) ) {
                        // An expiration of -1 or below skips the version checks, clears
                        // needsFirmwareUpdate and goes straight to the schedule check.
                        if(getController().expiration > -1) {
                            RBControllerInfo controllerInfo = getController().getControllerInfo();
                            if (getController().getType().isISKController()) {
                                // ISK firmware at 2.107 or later loads the schedule. Older
                                // firmware sets the upload address and asks the user to update.
                                if (!checkISKFWVersion(getController())) {
                                    checkForScheduleLoad();
                                    scheduleLoadChecked = true;
                                } else {
                                    if(RPCRequestManager.getInstance().isControllerOnAP()) {
                                        // On the access point the upload goes to the access-point address (the
                                        // setting when set); otherwise it goes to the controller's LAN IP.
                                        FirmwareUpdateConfig.uploadUrl = "http://" + (Config.controllerHost != null ? Config.controllerHost : "192.168.0.1") + "/upload";
                                    }else{
                                        FirmwareUpdateConfig.uploadUrl = "http://" + getController().getControllerInfo().getNetworkInfo().getLocalIpAddress() + "/upload";
                                    }
                                    needsFirmwareUpdate = true;
                                    apiInterface.onNeedsFirmwareUpdateISK(getController());
                                }
                            } else if (getController().getType().isESP2WIRE()) {
                                // From MainActivity, the module list is requested only when a card
                                // was clicked or on the access point; its reply then asks for
                                // simulstation settings. Any other context goes straight to
                                // simulstation settings.
                                if(context instanceof MainActivity){
                                    if(((MainActivity) context).isCardClicked || RPCRequestManager.getInstance().isControllerOnAP())
                                    {
                                        if (check2wireVersion(getController())) {
                                            needsFirmwareUpdate = true;
                                        }
                                        // the module versions are checked when the module list response arrives
                                        UniversalRequestManager.getInstance().getModuleListCommand(this);
                                    }
                                }else {
                                    UniversalRequestManager.getInstance().getSimulstationsSettings(getController(), this);
                                }
                            }else {
                                // An ME3 update is offered only when opened from a MainActivity
                                // card. Without that click nothing is offered here, and the test
                                // at the end of the case decides whether to load the schedule.
                                if (checkME3FWVersion(getController())) {
                                    if(context instanceof MainActivity && ((MainActivity) context).isCardClicked)
                                    {
                                        needsFirmwareUpdate = true;
                                        apiInterface.onNeedsFirmwareUpdate(getController(), 0, UniversalConstants.FIRMWARE_IMAGE_RESOURCE);
                                    }
                                } else {
                                    checkForScheduleLoad();
                                    scheduleLoadChecked = true;
                                }
                            }
                        }else {
                            needsFirmwareUpdate = false;
                            checkForScheduleLoad();
                            scheduleLoadChecked = true;
                        }
                    }
                    // A pending forced update stops the schedule load unless the user declined it.
                    // The load is also skipped when the branches above already called checkForScheduleLoad.
                    if(scheduleLoadChecked || (needsFirmwareUpdate && !selectedNoFirmwareUpdate)){
                        // do nothing since the schedule check already ran or a firmware update will be forced
                    } else {
                        checkForScheduleLoad();
                    }
                    break;
                case UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE:
                    // This overload decodes the payload against the controller and reports its
                    // type. When the type is not one handled here, the payload is decoded again
                    // below with the one-argument overload.
                    UniversalPayloadType payloadType = universalResponse.processResponse(getController(), responseString, this);
                    Log.d(TAG, "LoadEditUnitControllerClass::UniversalResponse::isScheduleLoaded:" + isScheduleLoaded);
                    // For an ISK reply containing that marker, the byte before the last holds the
                    // power state. "...0100" yields "01", meaning off; any other value means on.
                    // The stick settings request follows.
                    if (getController().getType().isISKController() && responseString.contains("0B30"))
                    {
                        String responseByte = responseString.substring(responseString.length() - 4, responseString.length() - 2);
                        isPowerOn = !responseByte.equals("01");
                        if (getController().getType().isISKController()) {
                            RPCRequestManager.getInstance().getStickSettings(this);
                        }
                        break;
                    } else if (payloadType == UniversalPayloadType.GET_MODULE_INFO_RESPONSE) {
                        Log.d(TAG, "LoadEditUnitControllerClass::UniversalResponse::GET_MODULE_INFO_RESPONSE");
                        for (Module module:getController().getModules()) {
                            Log.d(TAG, module.toString());
                            // The non-short-circuit | makes checkModuleVersionForUpdate run for
                            // every module, so each module's needsUpdate flag is set even after
                            // one is found outdated.
                            isModuleUpdateAvailable = isModuleUpdateAvailable | checkModuleVersionForUpdate(module);
                        }
                        // Online, meaning neither on the access point nor on a LAN without
                        // internet, the schedule check starts without any update offer.
                        if (!RPCRequestManager.getInstance().isControllerOnAP() && (!lanConnected || internetConnected) ) {
                            checkForScheduleLoad();
                        } else if(getController().expiration > -1) {
                            // Controller firmware 1.x below 1.24 is flagged only after a card
                            // click in MainActivity: 1.23 qualifies, 1.24 and 2.0 do not.
                            if(1 == getController().controllerInfo.majorFirmwareVersion && 24 > getController().controllerInfo.minorFirmwareVersion)
                            {
                                if (context instanceof MainActivity && ((MainActivity) context).isCardClicked) {
                                    int majorToCheck = getController().controllerInfo.majorFirmwareVersion;
                                    int minorToCheck = getController().controllerInfo.minorFirmwareVersion;
                                    Log.d(TAG, "Controller firmware needs updated current version is: " + majorToCheck + "." + minorToCheck);
                                    needsFirmwareUpdate = true;
                                }
                            }

                            // The offer depends on what is outdated. If both controller and
                            // modules are, the ESP2WIRE_TX and controller images are passed; for
                            // the controller alone, only the controller image. For modules alone,
                            // only the ESP2WIRE_TX image is passed, and needsFirmwareUpdate is
                            // set. Each offer clears the card-click flag, and all but the
                            // module-only one require that click. A declined update, or nothing
                            // outdated, starts the schedule check.
                            if (!selectedNoFirmwareUpdate && (needsFirmwareUpdate || isModuleUpdateAvailable)) {
                                if (context instanceof MainActivity) {
                                    ((MainActivity) context).cancelProgressDialog();
                                }
                                if (needsFirmwareUpdate && isModuleUpdateAvailable) {
                                    if (context instanceof MainActivity && ((MainActivity) context).isCardClicked) {
                                        int majorToCheck = 0;
                                        int minorToCheck = 0;
                                        // The first module's version is read only for the log; an
                                        // empty module list logs 0.0.
                                        if(!getController().getModules().isEmpty()) {
                                            Module module = getController().getModules().get(0);
                                            majorToCheck = module.firmwareVersionMajor;
                                            minorToCheck = module.firmwareVersionMinor;
                                        }
                                        Log.d(TAG, "Module firmware needs updated current version is: " + majorToCheck + "." + minorToCheck);
                                        apiInterface.onNeedsFirmwareUpdate(getController(), UniversalConstants.ESP2WIRE_TX_FIRMWARE_IMAGE_RESOURCE, UniversalConstants.ESP2WIRE_FIRMWARE_IMAGE_RESOURCE);
                                        ((MainActivity) context).isCardClicked = false;
                                    }
                                } else if (!selectedNoFirmwareUpdate && needsFirmwareUpdate) {
                                    if (context instanceof MainActivity && ((MainActivity) context).isCardClicked) {
                                        apiInterface.onNeedsFirmwareUpdate(getController(), 0, UniversalConstants.ESP2WIRE_FIRMWARE_IMAGE_RESOURCE);
                                        ((MainActivity) context).isCardClicked = false;
                                    }
                                } else if (!selectedNoFirmwareUpdate && isModuleUpdateAvailable) {
                                    if (context instanceof MainActivity) {
                                        needsFirmwareUpdate = true;
                                        apiInterface.onNeedsFirmwareUpdate(getController(), UniversalConstants.ESP2WIRE_TX_FIRMWARE_IMAGE_RESOURCE, 0);
                                        ((MainActivity) context).isCardClicked = false;
                                    }
                                } else {
                                    checkForScheduleLoad();
                                }
                            } else {
                                checkForScheduleLoad();
                            }
                        }
                        break;
                    } else if (payloadType == UniversalPayloadType.GET_MODULE_LIST_RESPONSE) {
                        Log.d(TAG, "LoadEditUnitControllerClass::UniversalResponse::GET_MODULE_LIST_RESPONSE");
                        UniversalRequestManager.getInstance().getSimulstationsSettings(getController(), this);
                        break;
                    } else {
                        // Plain universal replies. An error flag reports an unknown error, and the
                        // delete states run their steps. Otherwise, while isScheduleLoaded is
                        // false the reply is a schedule pass; once the schedule is in, it carries
                        // flow, seasonal, simulstation or master valve data.
                        UniversalPayloadResponse payloadResponse = universalResponse.processResponse(responseString);
                        Log.d(TAG, "LoadEditUnitControllerClass::UniversalResponse::responses");
                        if(payloadResponse == null) {
                            Log.d(TAG, "*************************RESPONSES NULL************************* dataString:" + responseString);
                        }
                        if(payloadResponse != null && payloadResponse.hasError){
                            Log.d(TAG, "UniversalResponse::hasError");
                            onUnknownError();
                            break;
                        }else if(requestType == RequestType.SavingController){
                            Log.d(TAG, "UniversalResponse::RequestType.SavingController");

                        }
                        else if(requestType == RequestType.DeletingProgramTimes){
                            // Deleting takes two replies: the reply to the times request sends the
                            // frequency built from scheduleObjectToDelete, and the reply to that
                            // returns requestType to None.
                            Log.d(TAG, "UniversalResponse::RequestType.DeletingProgramTimes");
                            requestType = RequestType.DeletingProgramFrequency;
                            if(getController().getType().isUniversalBased()) {
                                RBFrequencyRequest rbFrequency = RBFrequencyRequest.frequencyToFrequencyRequest(getController().getType(), getController().getStations().size(), scheduleObjectToDelete);
                                UniversalRequestManager.getInstance().setScheduleFrequency(rbFrequency, this);
                            }
                        }else if(requestType == RequestType.DeletingProgramFrequency){
                            Log.d(TAG, "UniversalResponse::RequestType.DeletingProgramFrequency");
                            requestType = RequestType.None;

                        }else {
                            // One schedule pass: each object is stored or applied by its class,
                            // and frequency, cycle and soak, and seasonal adjust are interpreted
                            // at once. On the access point, a program-based controller also
                            // requests stick settings after each frequency object.
                            if (payloadResponse != null && isScheduleLoaded == false) {
                                for (int i = 0; i < payloadResponse.responseObjects.size(); i++) {
                                    RBResponse object = payloadResponse.responseObjects.get(i);
                                    Class<?> objectClass = object.getClass();
                                    if (objectClass == RBRuntimeStartTimeResponse.class) {
                                        scheduleResponse = (RBRuntimeStartTimeResponse) object;
                                    } else if (objectClass == RBFrequencyResponse.class) {
                                        frequencyResponse = (RBFrequencyResponse) object;
                                        ((ESPMESIPProcessing)getController().getCustomSIPProcessing()).interpretUniversalFrequencyResponse(frequencyResponse);
                                        if (RPCRequestManager.getInstance().isControllerOnAP() && getController().type.isProgramBased()) {
                                            RPCRequestManager.getInstance().getStickSettings(this);
                                        }
                                    } else if (objectClass == RBCycleSoakRequestResponse.class) {
                                        ((ESPMESIPProcessing)getController().getCustomSIPProcessing()).interpretUniversalCycleSoakResponse((
                                                RBCycleSoakRequestResponse) object);
                                    } else if (objectClass == RBSeasonalAdjustResponse.class) {
                                        seasonalAdjustResponse = (RBSeasonalAdjustResponse) object;
                                        ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalSeasonalAdjustResponse((
                                                RBSeasonalAdjustResponse) seasonalAdjustResponse);
                                        isSeasonalAdjustLoaded = true;
                                    } else if (object instanceof RBSimulstationsGlobalResponse) {
                                        RBSimulstationsGlobalResponse simulstationsGlobal = (RBSimulstationsGlobalResponse) object;
                                        Log.d("Simulstations", String.format("Simulstations Global: %d", simulstationsGlobal.simulstationsGlobal ? 2 : 1));
                                        // A true global flag sets the simulstation maximum to 2,
                                        // and false sets it to 1.
                                        getController().setSimulstationsMax(simulstationsGlobal.simulstationsGlobal ? 2 : 1);
                                    } else if (object instanceof RBSimulstationsProgramResponse) {
                                        RBSimulstationsProgramResponse simulstationsProgram = (RBSimulstationsProgramResponse) object;
                                        int counter = 1;
                                        // Programs are looked up from number 1 upward.
                                        // getProgramWithNumber returning null for a missing number
                                        // would throw here.
                                        for (int max : simulstationsProgram.programUsesMasterValve) {
                                            RBProgram program = ((RBProgramBasedController) getController()).getProgramWithNumber(counter);
                                            program.setSimulstationsMax(max);
                                            Log.d("Simulstations", String.format("Program: %d Max: %d", program.id, max));
                                            counter += 1;
                                        }
                                    } else if (object instanceof RBMasterValveAddressResponse) {
                                        RBMasterValveAddressResponse masterValveAddressResponse = (RBMasterValveAddressResponse) object;
                                        Log.d("Simulstations", String.format("Master valve address: %d", masterValveAddressResponse.masterValveAddress));
                                        for (RBStation station : ((RBProgramBasedController) getController()).getStations()) {
                                            // Any address above 0 makes every station use the
                                            // master valve, while 0 turns it off for all of them.
                                            station.setUseMasterValve(masterValveAddressResponse.masterValveAddress > 0);
                                        }
                                    } else {
                                        Log.d(TAG, "5Nerds RESPONSE_TIA 10 5");
                                    }
                                    apiInterface.updateProgress();
                                }
                                // With passes remaining, the next command index is count −
                                // remaining; for ME3, after the third reply, remaining is 5 and
                                // index 3 is sent. When none remain, the cyclic countdown is
                                // pre-decremented and, if still positive, runs one cyclic pass;
                                // otherwise the schedule is final.
                                schedulesToLoad -= 1;

                                if (schedulesToLoad > 0) {
                                    if (getController().getType().isISKController()) {
                                        UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ISKScheduleCommands[UniversalConstants.ISK_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
                                    } else if (getController().getType().isESP2WIRE()) {
                                        UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ME2WireScheduleCommands[ME2WIRE_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
                                    } else {
                                        UniversalRequestManager.getInstance().sendSipCommand(UniversalConstants.ME3ScheduleCommands[ME3_SCHEDULE_MESSAGE_COUNT - schedulesToLoad], this);
                                    }
                                } else if (--cyclicSchedulesToLoad > 0) {
                                    Log.d(TAG, "UniversalResponse::loadCyclicSchedule --cyclicSchedulesToLoad");
                                    loadCyclicSchedule();
                                } else {
                                    isScheduleLoaded = true;
                                    ESPMESIPProcessing processing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                                    // The combined interpretation runs only when all three
                                    // responses arrived; otherwise the per-object interpretations
                                    // above stand. loadControllerStateViaSip then starts the live
                                    // state chain.
                                    if (scheduleResponse != null && frequencyResponse != null && seasonalAdjustResponse != null)
                                        processing.interpretUniversalScheduleResponse(scheduleResponse, frequencyResponse, seasonalAdjustResponse);
                                    isScheduleComputed = true;
                                    loadControllerStateViaSip();
                                    Log.d(TAG, "UniversalResponse::RESPONSE_TIA kDone THREE dove B");
                                }
                                // The controller, stations and programs are saved after every
                                // pass, not just the last.
                                ControllerManager.getInstance().updateController(getController());
                                ControllerManager.getInstance().updateStationsAndPrograms(getController());
                                Log.d(TAG, "UniversalResponse::lRESPONSE_TIA 10 B");
                            } else if (payloadResponse != null && payloadResponse.responseObjects.size() > 0) {

                                // Once the schedule is loaded, each object is applied by its
                                // class; seasonal adjust and flow sensor data are read from the
                                // first object of the reply.
                                for (int i = 0; i < payloadResponse.responseObjects.size(); i++) {
                                    RBResponse object = payloadResponse.responseObjects.get(i);
                                    Class<?> objectClass = object.getClass();
                                    if (objectClass == RBSeasonalAdjustResponse.class) {
                                        Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:RBSeasonalAdjustResponse");
                                        seasonalAdjustResponse = (RBSeasonalAdjustResponse) payloadResponse.responseObjects.get(0);
                                        ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalSeasonalAdjustResponse((
                                                RBSeasonalAdjustResponse) seasonalAdjustResponse);
                                        isSeasonalAdjustLoaded = true;
                                        apiInterface.updateProgress();
                                    } else if (objectClass == RBFlowSensorDataRequestResponse.class) {
                                        Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:RBFlowSensorDataRequestResponse");
                                        ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalFlowSensorDataResponse((
                                                RBFlowSensorDataRequestResponse) payloadResponse.responseObjects.get(0));
                                        apiInterface.updateProgress();
                                        // Station flow rates are requested only after the last
                                        // object of a flow sensor reply. The flag records that the
                                        // server snapshot finish may be waiting on them.
                                        if(getController().isFlowMonitorEnabled() && i == payloadResponse.responseObjects.size()-1) {
                                            getHandleMoreScheduleAndSettingsResponse = true;
                                            UniversalRequestManager.getInstance().getStationFlowRates(getController(), this);
                                        }
                                    } else if (objectClass == RBStationFlowRequestResponse.class) {
                                        Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:RBStationFlowRequestResponse");
                                        ((ESPMESIPProcessing) getController().getCustomSIPProcessing()).interpretUniversalStationFlowResponse((RBProgramBasedController) getController(), (
                                                RBStationFlowRequestResponse) object);
                                        apiInterface.updateProgress();
                                        // On the SIP path the chain continues to stick settings.
                                        // On the server path the deferred finish runs once, and
                                        // clearing hasData keeps a later reply from repeating it.
                                        if (!hasData) {
                                            RPCRequestManager.getInstance().getStickSettings(this);
                                        } else if (hasData && getHandleMoreScheduleAndSettingsResponse) {
                                            getHandleMoreScheduleAndSettingsResponse = false;
                                            hasData = false;
                                            handleMoreScheduleAndSettingsResponse(moreResult);
                                        }
                                    } else if (objectClass == RBSimulstationsGlobalResponse.class) {
                                        Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:RBSimulstationsGlobalResponse");
                                        RBSimulstationsGlobalResponse simulstationsGlobal = (RBSimulstationsGlobalResponse) object;
                                        Log.d("Simulstations", String.format("Simulstations Global: %d", simulstationsGlobal.simulstationsGlobal?2:1));
                                        getController().setSimulstationsMax(simulstationsGlobal.simulstationsGlobal?2:1);
                                    }
                                    else if (objectClass == RBMasterValveAddressResponse.class) {
                                        Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:RBMasterValveAddressResponse");
                                        RBMasterValveAddressResponse masterValveAddressResponse = (RBMasterValveAddressResponse) object;
                                        Log.d("Simulstations", String.format("Master valve address: %d", masterValveAddressResponse.masterValveAddress));
                                        ArrayList<RBStation> stations = ((RBProgramBasedController) getController()).getStations();
                                        if (!stations.isEmpty()) {
                                            for (RBStation station : stations) {
                                                station.setUseMasterValve(masterValveAddressResponse.masterValveAddress > 0);
                                            }
                                        }
                                    }
                                }
                                Log.d(TAG, "LoadEditUniControllerClass::handleCustomSIPCommands:processed-responses");
                            }
                            else {
                                Log.d(TAG, "UniversalResponse::THIS IS A DEAD END...");
                            }
                        }
                    }
                    break;
                case CURRENT_QUEUE_RESPONSE:
                    // The queue reply is split into pages. A non-empty page 0 stores its first
                    // entry and asks for page 1; any other page stores each entry in turn, so the
                    // last wins. After that, or when the queue is empty, ISK controllers send a
                    // universal command and the others request the learn-flow status, continuing
                    // the chain.
                    ArrayList<QueueCommandResponse> queueCommands = ((ESPMESIPProcessing)getController().getCustomSIPProcessing()).interpretCurrentQueueResponseME2(result);

                    if (queueCommands != null && !queueCommands.isEmpty()) {
                        MeQueueCommandResponse firstEntry = (MeQueueCommandResponse)queueCommands.get(0);

                        Log.d(TAG, "5Nerds  RESPONSE_TIA 14 firstEntry  getPage" + firstEntry.getPage() + "  stationNum  " + firstEntry.stationNum
                                + "  getProgram  " + firstEntry.getProgram() + "  runTime  " + firstEntry.runTime
                                + "  isActiveIrrigation  " + firstEntry.isActiveIrrigation);

                        mActiveStations = new int[] { firstEntry.stationNum };
                        setActiveProgram = firstEntry.getProgram();
                        remainingTime = firstEntry.getRemainingTime();

                        // Only a page 0 reply asks for more, so the chain reaches page 1 at most
                        // once per queue read.
                        if (firstEntry.getPage() == 0) {
                            Log.d(TAG, "5Nerds  RESPONSE_TIA 14 A FIRSTENTRY getPage() == 0");
                            RPCRequestManager.getInstance().currentQueueRequest(1,this);
                        } else {

                            for (int i=0; i<queueCommands.size(); i++) {
                                MeQueueCommandResponse queueCommand = (MeQueueCommandResponse)queueCommands.get(i);
                                mActiveStations = new int[] { queueCommand.stationNum };
                                setActiveProgram = queueCommand.getProgram();
                                remainingTime = queueCommand.getRemainingTime();
                                Log.d(TAG, "5Nerds  RESPONSE_TIA 14 QUEUEENTRY  getPage" + queueCommand.getPage() + "  stationNum  " + queueCommand.stationNum
                                        + "  getProgram  " + queueCommand.getProgram() + "  runTime  " + queueCommand.runTime
                                        + "  isActiveIrrigation  " + queueCommand.isActiveIrrigation);

                            }
                            if(getController().getType().isISKController()) {
                                UniversalRequestManager.getInstance().sendSipCommand("0C200001000805000000001300000000000500000002000A30", this);
                            } else {
                                RPCRequestManager.getInstance().getLearnFlowStatus(this);
                            }
                        }
                    } else {
                        mActiveStations = null;
                        if(getController().getType().isISKController()) {
                            UniversalRequestManager.getInstance().sendSipCommand("0C200001000805000000001300000000000500000002000A30", this);
                            Log.d(TAG, "5Nerds getStickSettings call onLoadCompleted");
                        } else {
                            RPCRequestManager.getInstance().getLearnFlowStatus(this);
                        }
                    }
                    Log.d(TAG, "5Nerds  RESPONSE_TIA 14 B");
                    break;
                default:
                    break;
            }
        } catch(Exception e){
            Log.d(TAG, "LoadEditUniControllerClass::handleCustomSipCommands::catch");
            // The counter allows one resend of the firmware version request, and the return skips
            // the failure report.
            if(commandKey == SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST){
                try {
                    if(versionRequestRetries == 0) {
                        RPCRequestManager.getInstance().createCommandRequest(commandKey, this);
                        versionRequestRetries++;
                        return;
                    } else if(getController().getType().isISKController() && getController().getControllerInfo().getAccessPointConfig().isPermanentAPMode()){
                        showRebootControllerPopup();
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Every other failure reaches the generic communication failure, including a firmware
            // version key after its one resend outside ISK permanent access-point mode.
            onCommunicationFailure(RPCCall.TUNNEL_SIP, "", ZaltaTroApplication.getContext().getString(R.string.unknownError));
        }
    }

    /**
     * Forwards to the presenter callback; it is used when a universal reply has its error flag
     * set.
     */
    void onUnknownError(){
        apiInterface.onUnknownError();
    }

    /**
     * The third parameter is passed on as the failure's context text, not as an Android Context.
     */
    void onCommunicationFailure(RPCCall rpcCall, String response, String context) {
        Log.d(TAG, "showCommunicationFailureDialog  onCommunicationFailure  A");

        apiInterface.onLoadCommunicationFailure(rpcCall, response, context);
    }

    /**
     * Builds now from the controller's date and its time in minutes since midnight, so 605 gives
     * 10:05. If withTime rejects the hour, as 1445 does by giving hour 24, the fallback keeps the
     * minutes and uses hour 3, here 03:05. With needComputation true, the schedule is computed
     * from it.
     */
    @Override
    public void setControllerTime(RBController controller, Boolean needComputation) {
        Log.d(TAG, "LoadEditUniControllerClass::setController");
        setController(controller);
        try {
            now = getController().getControllerInfo().getDateAsDateTime().withTime((int) getController().getControllerInfo().getTime() / 60, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        }catch (Exception e){
            now = getController().getControllerInfo().getDateAsDateTime().withTime(3, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        }
        if(needComputation){
            getController().calculateSchedule();
            isScheduleComputed = true;
        }
    }

    /**
     * Same clock setup as setControllerTime, without computing the schedule.
     */
    public void setupControllerSchedulingTime(RBController controller) {
        setController(controller);
        try {
            now = getController().getControllerInfo().getDateAsDateTime().withTime((int) getController().getControllerInfo().getTime() / 60, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        }catch (Exception e){
            now = getController().getControllerInfo().getDateAsDateTime().withTime(3, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        }
    }

    /**
     * Routes RPC failures by call. For weather, a bad-request code is ignored; a manual timeout or
     * any other code shows a weather message, and the schedule is recomputed without weather. For
     * schedule and settings, a manual timeout marks the phone offline, disables server updates and
     * falls back to SIP; other codes show the failure. Any other call shows the failure unless the
     * code is the null-client one, and always ends the progress display.
     */
    @Override
    public void communicationFailure(RPCCall rpcCall, JSONObject result, String failureCode) {
        if (rpcCall == RPCCall.REQUEST_WEATHER) {
            weatherDatas = null;
            Context appContext = ZaltaTroApplication.getContext();
            if (!failureCode.equals(appContext.getString(R.string.badRequestError))) {
                if (failureCode.equals(appContext.getString(R.string.manualTimeOutError))) {
                    onWeatherError(appContext.getString(R.string.weatherTimeout));
                } else {
                    onWeatherError(appContext.getString(R.string.unableToContactWeather));
                }
                ControllerManager.getInstance().updateController(getController());
                getController().calculateSchedule();
            }
        } else if (rpcCall == RPCCall.REQUEST_SCHEDULE_AND_SETTINGS) {
            Log.d(TAG, "showCommunicationFailureDialog  communicationFailure  B 1 =  " + failureCode + "   after ");
            if (failureCode.equals(context.getString(R.string.manualTimeOutError))) {
                Log.d(TAG, "showCommunicationFailureDialog  communicationFailure  B 2 =  " + failureCode + "   after ");
                internetConnected = false;
                canUseServerUpdates = false;
                loadControllerDetailsViaSip();
            } else {
                Log.d(TAG, "showCommunicationFailureDialog  communicationFailure  B 3 =  " + failureCode + "   after ");
                apiInterface.onLoadCommunicationFailure(rpcCall, failureCode, failureCode);
            }
        } else {
            Log.d(TAG, "showCommunicationFailureDialog  communicationFailure  B failureCode =  " + failureCode + "   after ");
            if (!failureCode.equals(context.getString(R.string.nullClient))) {
                apiInterface.onLoadCommunicationFailure(rpcCall, failureCode, failureCode);
            }
            apiInterface.endProgress();
        }
    }

    /**
     * Dispatches RPC results by call. Tunnel replies that carry their sent command go to
     * handleTunnelSIPResponse, and raw ones to handleCustomSIPCommands. A weather-and-status reply
     * is the last step of a load: it records weather and connected-home status, checks for a
     * duplicate MAC when not yet checked, computes the schedule and completes the load. A plain
     * weather reply only recomputes the schedule.
     */
    @Override
    public void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse rpcResponse) {

        if (rpcCall == RPCCall.TUNNEL_SIP) {

            if (rpcResponse instanceof SIPRPCResponse) {

                handleTunnelSIPResponse((SIPRPCResponse) rpcResponse);

            } else {

                handleCustomSIPCommands(rpcResponse);

            }
        }else if(rpcCall == RPCCall.GET_MANUAL_QUEUE_LIST)
        {
            // nothing to do for the manual queue list
        }
        else if (rpcCall == RPCCall.GET_WEATHER_ADJUSTMENT) {

            handleWeatherAdjustmentResponse(rpcResponse);
            apiInterface.updateProgress();

        }
        else if (rpcCall == RPCCall.REQUEST_WEATHER_AND_STATUS) {
            Log.d(TAG, "LoadEditUnitControllerClass::handleWeatherResponse");
            handleWeatherResponse((WeatherRPCResponse)rpcResponse);
            apiInterface.updateProgress();
            handleConnectedHomeResponseStatus(rpcResponse);
            apiInterface.updateProgress();
            if(!getController().getControllerInfo().getNetworkInfo().isMacCheckComplete()) checkForDuplicateMac(rpcResponse);
            isWeatherLoaded = true;
            setControllerTime(getController(), true);
            onLoadCompleted();
        }
        else if (rpcCall == RPCCall.REQUEST_WEATHER) {

            Log.d(TAG, "5Nerds REQUEST_WEATHER onLoadCompleted");
            handleWeatherResponse((WeatherRPCResponse)rpcResponse);
            Log.d(TAG, "5Nerds loadh A1");
            setControllerTime(getController(), true);

        } else if (rpcCall == RPCCall.REQUEST_SCHEDULE_AND_SETTINGS) {
            handleScheduleAndSettingsResponse(rpcResponse);
        }
        else if (rpcCall == RPCCall.GET_STICK_SETTINGS) {
            // Stored in the inherited field first, since handleStickSettingsResponse takes no
            // argument.
            stickSettingsResponse = rpcResponse;
            handleStickSettingsResponse();
            apiInterface.updateProgress();
        }
        else if (rpcCall == RPCCall.GET_WIFI_PARAMS) {
            handleWifiParamResponse(rpcResponse);
        }
        else if (rpcCall == RPCCall.GET_NETWORK_STATUS) {
            handleNetworkStatusResponse(rpcResponse);
        }
    }

    /**
     * Copies the image stream into fwFile in 1 KiB chunks, because the request body streams from
     * that file. Any I/O error reports failure at 0 percent and stops before uploading.
     * uploadFailed is cleared so this upload gets its single retry.
     */
    public void uploadFirmware(File fwFile, InputStream resource){
        try {
            // copy resource file to accessible file
            fwFile.delete();
            fwFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(fwFile);
            Log.d("FWUPD", "Writing resource file to: " + fwFile.getAbsolutePath());
            byte[] buffer = new byte[1024];
            int bytesRead;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((bytesRead = resource.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.close();
            resource.close();
            Log.d("FWUPD", "Closed file streams");
        } catch(IOException e){
            e.printStackTrace();
            Log.e("FWUPD", "ioException");
            apiInterface.updateFirmwareUploadProgress("Firmware upload failed", 0);
            return;
        }
        // The upload goes to the address found when the update was found needed.
        uploadFailed = false;
        uploadFile(FirmwareUpdateConfig.uploadUrl,fwFile);
    }

    /**
     * Posts the file as the "file" part of a multipart form to serverURL, asynchronously. The
     * retry in both callbacks calls this method again with the same URL and file, so each retry
     * builds a new request and client.
     */
    private void uploadFile(final String serverURL, final File file) {
        try {
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), createCustomRequestBody(MediaType.get("application/pre-encrypted"), file))
                    .build();

            final Request request = new Request.Builder()
                    .url(serverURL)
                    .post(multipartBody)
                    .build();

            // Progress shows 50 percent before the call starts, and is then replaced by the
            // per-chunk percentage from the request body.
            apiInterface.updateFirmwareUploadProgress(ZaltaTroApplication.getContext().getString(R.string.updatingControllerFirmware), 50);

            // Zero timeouts disable OkHttp's connect, read and write timeouts for this client.
            new OkHttpClient.Builder().connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .build()
                    .newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException exception) {
                            // A failure retries the upload once; a second failure is shown.
                            if(uploadFailed){
                                apiInterface.updateFirmwareUploadProgress(exception.getLocalizedMessage(), 0);
                            } else {
                                // retry the upload
                                uploadFailed = true;
                                uploadFile(serverURL, file);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // A 200 reply records the new version in analytics, shows 100 percent
                            // and closes the RPC manager. The reconnect waits 30 seconds on the
                            // main looper.
                            if(response.code() == HttpURLConnection.HTTP_OK){
                                String newFW = String.format("%s.%s","2","107");
                                ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.mainFirmwareScreen, newFW+" updated");
                                apiInterface.updateFirmwareUploadProgress("", 100);
                                apiInterface.updateFirmwareUploadProgress(ZaltaTroApplication.getContext().getString(R.string.finishingFirmwareUpdate), 100);

                                RPCRequestManager.getInstance().close();

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        apiInterface.updateFirmwareUploadProgress(ZaltaTroApplication.getContext().getString(R.string.connecting), 45);
                                        needsFirmwareUpdate = false;
                                        getController().controllerInfo.majorFirmwareVersion = 2;
                                        getController().controllerInfo.minorFirmwareVersion = 107;
                                        ControllerManager.getInstance().updateController(getController());
                                        // The controller is saved as 2.107, the version
                                        // checkISKFWVersion accepts, and fetchController is passed
                                        // to requestOnReconnect to reload it.
                                        requestOnReconnect(getController().controllerInfo.getNetworkInfo(), () -> fetchController(getController().id));
                                    }
                                }, 30000); // wait 30 seconds before reconnecting
                            } else {
                                // A non-200 reply follows the same one-retry rule as onFailure.
                                if(uploadFailed){
                                    apiInterface.updateFirmwareUploadProgress("Firmware upload failed", 0);
                                } else {
                                    // retry the upload
                                    uploadFailed = true;
                                    uploadFile(serverURL, file);
                                }

                            }
                            // The response is closed in both branches.
                            response.close();
                        }
                    });
        } catch (Exception e) {
            Log.e("FWUPD", e.getMessage());
        }
    }

    /**
     * Builds a body that streams the file in reads of up to 8192 bytes, flushing and reporting
     * progress after each read; a 20000-byte file reports 41, 82 and 100 percent. Errors while
     * streaming are printed and not rethrown, and the finally block hands the source to
     * closeQuietly whether or not the copy failed.
     */
    private RequestBody createCustomRequestBody(final MediaType contentType, final File file) {
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) {
                Source source = null;
                try {
                    source = Okio.source(file);
                    Buffer buf = new Buffer();
                    // remaining starts at the full length and drops by each read; it is used only
                    // in the log line.
                    long remaining = contentLength();
                    long sent = 0;
                    for (long readCount; (readCount = source.read(buf, 8192)) != -1; ) {
                        sink.write(buf, readCount);
                        sent += readCount;
                        sink.flush();
                        // The percentage is bytes sent so far over the full length, so after 8192
                        // of 20000 bytes it rounds to 41.
                        float percentage = (float) sent / contentLength() * 100;
                        Log.d("FWUPD", "source size: " + contentLength() + " remaining bytes: " + (remaining-=readCount) + " percentage: " + Math.round(percentage));
                        apiInterface.updateFirmwareUploadProgress(ZaltaTroApplication.getContext().getString(R.string.updatingControllerFirmware), Math.round(percentage));
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally {
                    closeQuietly(source);
                }
            }
        };
    }

}
