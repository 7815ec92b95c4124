/*
 * Presenter for a controller's flow-sensor screen. It keeps sensor type, k-factor, offset, low and
 * high thresholds, alarm actions and settle times on the shared controller object, and sends them
 * through the universal and RPC request managers. Every reply comes back through
 * didUpdateDataFromRPC into handleCustomSIPCommands. There the PresenterState field decides the
 * next step: a load chains sensor data into station flow rates and then a learn-status refresh. A
 * save chains an acknowledge either into a learn-flow start or into the final station-flow reply
 * that reports the save as done.
 */
package com.zaltatro.presenter;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.database.FlowRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBFlowSensor;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBFlowSensorDataRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;

import callbacks.FlowSensorView;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewFlowSensorPresenterImpl extends BasePresenterImpl<FlowSensorView> implements FlowSensorPresenter, UpdateFromRPC{

    private static final String TAG = "NewFlowSensorPresenterImpl";
    /**
     * Paired k-factor and offset presets for named sensor types; each *_K_FACTOR goes with the
     * *_OFFSET of the same prefix.
     */
    public static float UFS100_K_FACTOR = 0.73f;
    public static float UFS100_OFFSET = -1.66f;
    public static float UFS150_K_FACTOR = 1.70f;
    public static float UFS150_OFFSET = -0.316f;
    public static float UFS200_K_FACTOR = 2.849f;
    public static float UFS200_OFFSET = 0.1439f;
    public static float FG100_K_FACTOR = 2.822f;
    public static float FG100_OFFSET = 0.1083f;
    public static float defaultFlowSensorKFactor = 1f;
    public static float defaultFlowSensorOffset = .001f;
    /**
     * Tells handleCustomSIPCommands which multi-step exchange a reply belongs to, since the same
     * reply code can end a load, a save or a learn start.
     */
    private enum PresenterState{
        NONE,
        LOADING_FLOW_SENSOR_DATA,
        MONITORING_FLOW,
        SAVING,
        SENDING_LEARN
    };

    /**
     * Reset to NONE when a load or save chain finishes and on any communication failure.
     */
    private PresenterState state= PresenterState.NONE;

    /**
     * Decodes universal transport payloads for this controller type; it is created when loading
     * starts, or lazily when a learn sequence begins.
     */
    private UniversalResponseProcessor universalResponse = null;

    /**
     * Recomputed by setFlowSensor and both parameterised saveFlowSensor overloads, then copied
     * into the outgoing sensor-data request.
     */
    private boolean isFlowSensorDirty = false;

    /**
     * Zone taken from the last flow-rate reply; refreshLearnStatus uses it to ask for that zone's
     * flow rate again.
     */
    int currentLearningZone = 0;
    /**
     * Flow rate in the units produced by dividing the raw reading by 1000, and passed along with
     * each queue entry in learn progress updates.
     */
    float currentStationFlow = 0;
    int currentStationNumber = 0;
    /**
     * Sensor type as last read from the controller, so setFlowSensor can tell whether the user's
     * choice differs from what is installed.
     */
    int originalSensorType = 0;
    public NewFlowSensorPresenterImpl(FlowSensorView view) {
        this.view = view;
    }

    @Override
    public void onSaveFlowSensor() {

    }

    @Override
    public void loadFlowSensorData() {

        RBController controller = getController();
        requestOnReconnect(controller.getControllerInfo().getNetworkInfo(), ()-> {
            state = PresenterState.LOADING_FLOW_SENSOR_DATA;
            universalResponse = new UniversalResponseProcessor(getController().getType());
            UniversalRequestManager.getInstance().setCommandCount(0);
            UniversalRequestManager.getInstance().getFlowSensorData(getController(), this);
        });
    }


    @Override
    public int IncreaseHighThreshold()
    {
        // Keeps the high threshold within 105..200 in steps of 5; e.g. 195 becomes 200, and 198 is
        // clamped to 200 rather than going to 203. Only the in-memory value changes until a save
        // is sent.
        if (getController().flowHighThreshold > 195) // At 200, don't let the threshold go higher.
        {
            getController().flowHighThreshold = 200;
        }
        else
        {
            getController().flowHighThreshold += 5;
        }
        return getController().flowHighThreshold;
    }

    @Override
    public int DecreaseHighThreshold()
    {
        // Lower bound of the high threshold: 110 steps to 105, and anything below 110 is pinned at
        // 105.
        if (getController().flowHighThreshold < 110) // At 105, don't let the threshold go lower.
        {
            getController().flowHighThreshold = 105;
        }
        else
        {
            getController().flowHighThreshold -= 5;
        }
        return getController().flowHighThreshold;
    }

    @Override
    public int IncreaseLowThreshold()
    {
        // Keeps the low threshold within 5..95; e.g. 90 becomes 95, and 93 is clamped to 95.
        if (getController().flowLowThreshold > 90) // At 95, don't let the threshold go higher.
        {
            getController().flowLowThreshold = 95;
        }
        else
        {
            getController().flowLowThreshold += 5;
        }
        return getController().flowLowThreshold;
    }

    @Override
    public int DecreaseLowThreshold()
    {
        // 10 steps down to 5; anything below 10 is pinned at 5.
        if (getController().flowLowThreshold < 10) // At 5, don't let the threshold go lower.
        {
            getController().flowLowThreshold = 5;
        }
        else
        {
            getController().flowLowThreshold -= 5;
        }
        return getController().flowLowThreshold;
    }

    @Override
    public void setLowAlarmAction(int action){
        getController().flowLowAction = action;
    }

    @Override
    public void setHighAlarmAction(int action){
        getController().flowHighAction = action;
    }




    @Override
    public void startLearningFlowPerZone() {
        // Only sets the local flag; the request to learn goes out later through learnFlow or
        // saveFlowSensor.
        getController().isLearningFlow = true;
        view.onLearnFlowStarted(getController());
    }

    @Override
    public void cancelLearnFlow() {
        RPCRequestManager.getInstance().cancelLearningFlowSequence(this);
    }

    /**
     * Sends five independent requests; each reply is handled separately in
     * handleCustomSIPCommands, so their order of arrival is not assumed. An exception while
     * sending is reported to analytics and shown as a generic error.
     */
    @Override
    public void refreshLearnStatus() {
        try{
            RPCRequestManager.getInstance().getLearnFlowStatus(this);
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST,this);
            RPCRequestManager.getInstance().currentQueueRequest( this);
            RPCRequestManager.getInstance().getFlowRate(currentLearningZone, this);
            UniversalRequestManager.getInstance().getFlowSensorData(getController(), this);
        } catch (Exception e)
        {
            ZaltaTro.sendAnalyticsException("NewFlowSensorPresenterImpl", "refresh", e);
            view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
        }
    }

    @Override
    public void setFlowMonitorStatus(boolean enabled) {
        // Local state is set before the request, so the view reflects the choice even before
        // FLOW_MONITOR_STATUS_SET_REQUEST confirms it.
        getController().setFlowMonitorEnabled(enabled);
        RPCRequestManager.getInstance().setFlowMonitorStatus(enabled, this);
    }


    /**
     * For every enabled station with learned flow, stores its expected flow together with the
     * controller-wide thresholds and high settle time, zero expected deviation, low shutdown off
     * and high shutdown on. The controller is then saved once after the loop.
     */
    @Override
    public void saveAllLearnedFlow()
    {
        for(RBStation station : getController().getEnabledStations())
        {
            if(station.getFlow().flowLearned)
            {
                updateStationFlow(station.getStationNumber(), true, (int) station.getFlow().expectedFlow,
                        0, getController().flowLowThreshold, getController().flowHighThreshold,
                        getController().flowHighSettleTime, false, true,
                        station.getFlow().cycleMinutes, station.getFlow().soakMinutes);
            }

        }
        saveController();
    }

    /**
     * Writes the values into the station's flow object and persists it, updating the existing row
     * when it has a positive id and creating one otherwise. It expects a station with this number
     * to exist on the controller.
     */
    @Override
    public void updateStationFlow(int stationNumber, boolean flowLearned, int expectedFlow, int expectedDeviation, int lowFlowDeviation,
                                  int highFlowDeviation, int settlingTime, boolean lowFlowShutdown, boolean highFlowShutdown, int cycleTime, int soakTime) {
        RBStation station = getController().getStationWithNumber(stationNumber);
        RBFlow flow = station.getFlow();
        flow.flowLearned = flowLearned;
        flow.expectedFlow = expectedFlow;
        flow.expectedDeviation = expectedDeviation;
        flow.lowFlowDeviation = lowFlowDeviation;
        flow.highFlowDeviation = highFlowDeviation;
        flow.settlingTime = settlingTime;
        flow.lowFlowShutdown = lowFlowShutdown;
        flow.highFlowShutdown = highFlowShutdown;
        flow.cycleMinutes = cycleTime;
        flow.soakMinutes = soakTime;
        FlowRBDataSource flowDataSource = new FlowRBDataSource();
        if(flow.getId()>0){
            flowDataSource.updateFlow(flow);
        }else{
            flowDataSource.createFlow(flowLearned, expectedFlow, expectedDeviation, lowFlowDeviation, highFlowDeviation, settlingTime, lowFlowShutdown, highFlowShutdown, station.getId(), cycleTime, soakTime);
        }
    }

    @Override
    public void resetControllerFlowLearning() {
        // Local learning data is cleared before the reset request is sent, so the screen shows
        // cleared values without waiting for the reply.
        getController().clearAllFlowLearning();

        RBController controller = getController();
        UniversalRequestManager.getInstance().resetFlowLearn(controller, this);
    }


    @Override
    public int setFlowSettlingTime(int seconds) {
        // One value drives both low and high settle times, and it is returned unchanged for
        // display.
        getController().flowLowSettleTime = seconds;
        getController().flowHighSettleTime = seconds;
        return seconds;
    }

    @Override
    public boolean setFlowSensor(int flowSensor) {
        // The type is always stored, and the result reports whether it differs from the type last
        // read from the controller; e.g. original 2 and choice 3 gives true and marks the sensor
        // dirty.
        if(originalSensorType != flowSensor){
            getController().flowSensorType = flowSensor;
            isFlowSensorDirty = true;
            return true;
        }else{
            getController().flowSensorType = flowSensor;
            isFlowSensorDirty = false;
            return false;
        }
    }

    @Override
    public boolean changingFlowSensorWithLearning(int newFlowSensor) {

        // True only when the type would change and the controller already has learned flow, so the
        // caller can warn that learning may be lost. The controller must be program-based, or the
        // cast throws.
        if(getController().flowSensorType != newFlowSensor ){

            RBProgramBasedController controller = (RBProgramBasedController)getController();
            if(controller.isFlowLearned()){
                return true;
            }

        }
        return false;
    }

    @Override
    public void enableFlowNotifications( boolean turnOn) {

        // Both flow notification keys are sent together, whatever their previous state.
        ArrayList<String> sipCommandString = new ArrayList<String>();
        sipCommandString.add("NSN_FLOW_LOW");
        sipCommandString.add("NSN_FLOW_HIGH");

        // Updates the matching local settings and flags them as needing update before saving the
        // controller.
        ArrayList<NotificationSetting> nsList = getController().getNotificationSettings();
        for(NotificationSetting ns : nsList) {
            if(ns.getSipCommand().equals("NSN_FLOW_LOW")) {
                ns.setEnabled(turnOn);
                ns.setNeedsUpdate(true);
            }
            if(ns.getSipCommand().equals("NSN_FLOW_HIGH")) {
                ns.setEnabled(turnOn);
                ns.setNeedsUpdate(true);
            }
        }
        getController().setNotificationSettings(nsList);
        saveController();

        String mac = getController().getControllerInfo().getNetworkInfo().getMacAddress();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        // Falls back to an empty token when none has been stored.
        String fcmToken = prefs.getString("notification_token", "");
        RPCRequestManager.getInstance().setNotifications(mac, sipCommandString, fcmToken, this);

    }

    @Override
    public void getFlowLearningStatus() {
        RPCRequestManager.getInstance().getLearnFlowStatus(this);
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall sentCall, RPCResponse response) {

        Log.d(TAG, "didUpdateDataFromRPC sentCall " + sentCall + " response " + response);

        // Only tunnelled SIP replies carry flow data; other calls are ignored here.
        if (sentCall == RPCCall.TUNNEL_SIP)
        {
            handleCustomSIPCommands(response);
        }
    }

    /**
     * The reply's "data" field is a hex string whose first two characters name the command. An
     * acknowledge carries the acknowledged command in the next two characters, and that code is
     * what the switch then dispatches on. Any parsing or processing exception is printed and shown
     * as a generic error.
     */
    protected void handleCustomSIPCommands(RPCResponse response){

        if (response == null || response.getResult() == null)
            return;

        try {

            JSONObject result = new JSONObject(response.getResult());

            String data = result.getString("data");
            String callbackData = data.substring(0, 2);


            SIPCommandKeys callbackSIPKey = SIPCommandKeys.codeToCommand.get(callbackData);

            int count = UniversalRequestManager.getInstance().getCommandCount();
            // Each universal response consumes one pending universal command; the value read before
            // the decrement is what the station-flow branch checks to decide whether this was the
            // last reply of a save.
            if (callbackSIPKey == SIPCommandKeys.UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE) UniversalRequestManager.getInstance().setCommandCount(count - 1);
            if (callbackSIPKey == SIPCommandKeys.ACKNOWLEDGE_RESPONSE) {
                //universal commands return the sipKey in the second byte of the response message.
                callbackData = result.getString("data").substring(2, 4);
                callbackSIPKey = SIPCommandKeys.codeToCommand.get(callbackData);
                // An acknowledge during a save with learning requested starts the learn sequence
                // instead of the normal save handling; the SENDING_LEARN state makes the next
                // universal reply finish the save.
                if(getController().isLearningFlow && state == PresenterState.SAVING){
                    if(universalResponse == null) {
                        universalResponse = new UniversalResponseProcessor(getController().getType());
                    }
                    RPCRequestManager.getInstance().startLearningFlowSequence(this);
                    state = PresenterState.SENDING_LEARN;
                    return;
                }
            }
            switch (callbackSIPKey) {

                case UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE:
                    // Errors in the payload are shown first; otherwise SENDING_LEARN takes
                    // priority over the contents of the payload.
                    UniversalPayloadResponse payloadResponse = universalResponse.processResponse(data);
                    if (payloadResponse != null && payloadResponse.hasError) {
                        view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
                    } else if (state == PresenterState.SENDING_LEARN) {
                        // Ends a save that started learning: the controller is saved, the view is
                        // told, and fresh learn status is requested.
                        saveController();
                        view.onFlowSensorSaved();
                        refreshLearnStatus();
                        state = PresenterState.NONE;
                    } else if (payloadResponse != null && payloadResponse.responseObjects != null && payloadResponse.responseObjects.isEmpty() == false) {
                        // Dispatch is by the exact class of the first decoded object; subclasses
                        // would match neither branch.
                        if (payloadResponse.responseObjects.get(0).getClass() == RBFlowSensorDataRequestResponse.class) {
                            RBFlowSensorDataRequestResponse response1 = (RBFlowSensorDataRequestResponse) payloadResponse.responseObjects.get(0);

                            //copy learned flow by station
                            for (int i = 0; i < response1.flowLearnedByStation.length; i++) {
                                RBStation station = getController().getStationWithNumber(i + 1);
                                if (station != null) {
                                    station.getFlow().flowLearned = response1.flowLearnedByStation[i];
                                }
                            }
                            getController().flowHighAction = response1.flowHighAction;
                            getController().flowLowAction = response1.flowLowAction;

                            getController().flowSensorType = response1.flowSensorType;
                            getController().flowLowThreshold = response1.flowLowThreshold;
                            getController().flowHighThreshold = response1.flowHighThreshold;

                            getController().flowHighSettleTime = response1.flowHighSettle;

                            getController().flowLowSettleTime = response1.flowLowSettleTime;

                            getController().flowSensorKFactor = response1.flowSensorKFactor;
                            getController().flowSensorOffset = response1.flowSensorOffset;
                            // Records the loaded type as the baseline for setFlowSensor.
                            originalSensorType = response1.flowSensorType;
                            view.onStationFlowRatesLoaded(getController());

                            // During a load, the sensor data is persisted and the chain continues
                            // with station flow rates; in other states the data only refreshes the
                            // view.
                            if (state == PresenterState.LOADING_FLOW_SENSOR_DATA) {
                                saveController();
                                UniversalRequestManager.getInstance().getStationFlowRates(getController(), this);
                            }

                        } else if (payloadResponse.responseObjects.get(0).getClass() == RBStationFlowRequestResponse.class) {

                            RBStationFlowRequestResponse response1 = (RBStationFlowRequestResponse) payloadResponse.responseObjects.get(0);
                            ESPMESIPProcessing espmeSIPProcessing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                            espmeSIPProcessing.interpretUniversalStationFlowResponse((RBProgramBasedController) getController(), response1);
                            ControllerManager.getInstance().updateStationsAndPrograms(getController());
                            // count is the pending-command value read before this reply's
                            // decrement, so 1 or less means this was the last outstanding reply;
                            // the count is then zeroed and the save reported.
                            if (state == PresenterState.SAVING) {
                                if (count <= 1) {
                                    UniversalRequestManager.getInstance().setCommandCount(0);
                                    view.onFlowSensorSaved();
                                }
                            } else if (state == PresenterState.LOADING_FLOW_SENSOR_DATA) {
                                refreshLearnStatus();
                            }

                            // Cleared in every state once station flow has been handled, ending
                            // both load and save chains.
                            state = PresenterState.NONE;
                        }
                    }

                    break;

                case START_LEARN_FLOW_SEQUENCE_REQUEST:
                case START_LEARN_FLOW_SEQUENCE_RESPONSE:
                    // Progress restarts at 0 for a new learn sequence, and status polling begins
                    // immediately.
                    getController().isLearningFlow = true;
                    getController().flowLearnProgress = 0;
                    view.onLearnFlowStarted(getController());
                    refreshLearnStatus();
                    break;
                case CANCEL_LEARN_FLOW_SEQUENCE_REQUEST:
                case CANCEL_LEARN_FLOW_SEQUENCE_RESPONSE:
                    view.onLearnFlowCancelled(getController());
                    getController().isLearningFlow = false;
                    break;
                case LEARN_FLOW_SEQUENCE_STATUS_REQUEST:
                case LEARN_FLOW_SEQUENCE_STATUS_RESPONSE:
                    // Progress is the byte after the command code; a value of 255 is treated as
                    // the end of learning.
                    getController().flowLearnProgress = Integer.parseInt(
                            data.substring(2, 4), 16);
                    getController().isLearningFlow = (getController().flowLearnProgress != 255);
                    view.onLearnFlowStatusUpdated(getController());
                    break;
                case FLOW_MONITOR_STATUS_SET_REQUEST:
                    view.onFlowMonitorStatusSet();

                    break;
                case FLOW_MONITOR_RATE_RESPONSE:
                    // E.g. data "xx03E803" gives zone 0x03 = 3 and flow bytes "E8","03" reordered
                    // to "03E8" = 1000, so 1.0.
                    String zoneHex = data.substring(2, 4);
                    currentLearningZone = Integer.parseInt(zoneHex, 16);
                    // flow value is little-endian: low byte first, then high byte
                    String zoneData = data.substring(6, 8) + data.substring(4, 6);
                    currentStationFlow = Integer.parseInt(zoneData,16)/1000.0f;
                    view.onFlowRateUpdated(currentLearningZone, currentStationFlow);
                    break;

                case CURRENT_QUEUE_RESPONSE:
                    ESPMESIPProcessing esmpProcesser = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                    ArrayList<QueueCommandResponse> responseCommands = esmpProcesser.interpretCurrentQueueResponseME2(result);
                    // The queue comes in pages: a page 0 reply only triggers a request for page 1,
                    // and progress is reported from page 1 entries.
                    if (responseCommands != null && responseCommands.size() > 0) {
                        MeQueueCommandResponse queueResponse;
                        if(responseCommands.get(0).getPage() == 0)
                        {
                            //get page 2
                            RPCRequestManager.getInstance().currentQueueRequest(1,this);
                        }
                        else {
                            for (int i = 0; i < responseCommands.size(); i++) {
                                queueResponse = (MeQueueCommandResponse) responseCommands.get(i);

                                // Each entry is reported with the most recent flow rate, not one
                                // read for that station.
                                currentStationNumber = queueResponse.stationNum;
                                view.onLearnProgress(getController(), queueResponse.stationNum, queueResponse.getRemainingTime(), currentStationFlow);
                            }
                        }
                    }
                    break;

                default:
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
            return;
        }
    }

    @Override
    public void communicationFailure(RPCCall sentCall, JSONObject params, String errorMsg) {
        // Any failed call abandons the current chain and learning, so later replies are not
        // treated as part of it.
        state = PresenterState.NONE;
        getController().isLearningFlow = false;
        view.showError(errorMsg);
    }

    @Override
    public void loadController(long controllerId) {
        // An unknown id leaves the presenter and view unchanged.
        RBController controller = ControllerManager.getInstance().getController(controllerId);
        if (controller != null){
            setController(controller);
            view.onControllerLoaded(controller);
        }
    }

    @Override
    public void learnFlow() {
        // The flag must be set before saving so the acknowledge of the sensor data triggers the
        // learn sequence.
        getController().isLearningFlow = true;
        saveFlowSensor();
    }

    @Override
    public void saveFlowSensor() {

        RBController controller = getController();
        // Inside the reconnect callback, flow monitoring is enabled and the sensor settings are
        // packed into a request object. The replies are matched by the SAVING state.
        requestOnReconnect(controller.getControllerInfo().getNetworkInfo(), ()-> {
            state = PresenterState.SAVING;
            getController().setFlowMonitorEnabled(true);
            RPCRequestManager.getInstance().setFlowMonitorStatus(true, this);

            RBFlowSensorDataRequestResponse response = new RBFlowSensorDataRequestResponse(getController());
            response.flowSensorType = getController().flowSensorType;

            response.isFlowSensorDirty = isFlowSensorDirty;
            response.flowHighThreshold = getController().flowHighThreshold;
            response.flowLowThreshold = getController().flowLowThreshold;
            response.flowSensorKFactor = getController().flowSensorKFactor;
            response.flowSensorOffset = getController().flowSensorOffset;
            response.flowHighAction = getController().flowHighAction;
            response.flowLowAction = getController().flowLowAction;

            UniversalRequestManager.getInstance().setFlowSensorData(response, this);
        });
    }

    @Override
    public void saveFlowSensor(float kFactor, float offset) {
        // Dirty is computed before the new values are written, comparing the caller's values with
        // the stored ones.
        isFlowSensorDirty = (getController().flowSensorKFactor != kFactor ||
                getController().flowSensorOffset != offset);
        // For the three UFS preset types, the sensor type is switched to OTHER, since custom
        // values no longer match a preset.
        if (getController().flowSensorType == RBFlowSensor.FlowSensorType.UFS100.value) {
            getController().flowSensorType = RBFlowSensor.FlowSensorType.OTHER.value;  //set sensor type to other when the kfactor and offset of the flow sensor change.
            getController().flowSensorKFactor = UFS100_K_FACTOR;
            getController().flowSensorOffset = UFS100_OFFSET;
        }
        else if (getController().flowSensorType == RBFlowSensor.FlowSensorType.UFS150.value) {
            getController().flowSensorType = RBFlowSensor.FlowSensorType.OTHER.value;  //set sensor type to other when the kfactor and offset of the flow sensor change.
            getController().flowSensorKFactor = UFS150_K_FACTOR;
            getController().flowSensorOffset = UFS150_OFFSET;
        }
        else if (getController().flowSensorType == RBFlowSensor.FlowSensorType.UFS200.value) {
            getController().flowSensorType = RBFlowSensor.FlowSensorType.OTHER.value;  //set sensor type to other when the kfactor and offset of the flow sensor change.
            getController().flowSensorKFactor = UFS200_K_FACTOR;
            getController().flowSensorOffset = UFS200_OFFSET;
        }

        // The caller's values are the ones stored and sent.
        getController().flowSensorKFactor = kFactor;
        getController().flowSensorOffset = offset;
        saveFlowSensor();
    }

    @Override
    public void saveFlowSensor(float kFactor, float offset, int thresholdLow, int thresholdHigh) {
        // Compared before overwriting, so any one of the four values differing marks the sensor
        // dirty.
        isFlowSensorDirty = (getController().flowSensorKFactor != kFactor ||
                getController().flowSensorOffset != offset ||
                getController().flowLowThreshold != thresholdLow ||
                getController().flowHighThreshold != thresholdHigh);

        getController().flowSensorKFactor = kFactor;
        getController().flowSensorOffset = offset;
        getController().flowLowThreshold = thresholdLow;
        getController().flowHighThreshold = thresholdHigh;
        saveFlowSensor();
    }

    @Override
    public void saveController(){
        ControllerManager.getInstance().updateController(getController());
    }

}
