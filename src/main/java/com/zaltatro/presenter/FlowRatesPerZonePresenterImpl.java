/*
 * Loads and saves per-zone flow rates for one controller through UniversalRequestManager and
 * handles the replies in handleCustomSIPCommands. One request can produce several replies, so the
 * manager's shared command count works as a countdown: each reply lowers it, and the reply that
 * finds it at 1 resets it to 0 and finishes the job, storing stations on load or recording the
 * change on save. The state field tells that handler whether a load or a save is under way. Saving
 * first checks that each positive rate converts to between 0.5 and 200 GPM, and stops with a
 * validation error otherwise.
 */
package com.zaltatro.presenter;

import android.util.Log;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;
import com.zaltatro.rainbirdlib.universal.dto.RBResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;

import callbacks.FlowRatesView;

import java.util.List;

import org.json.JSONObject;

/**
 * Implementation of the FlowRatesPerZonePresenter interface.
 */
public class FlowRatesPerZonePresenterImpl extends BasePresenterImpl<FlowRatesView> implements FlowRatesPerZonePresenter,
        UpdateFromRPC {
    private final static String TAG = "FlowRatesPerZonePresImpl";
    /**
     * Replaced on every universal reply, built for the controller's current type.
     */
    private UniversalResponseProcessor universalResponse;
    private enum PresenterState { NONE, SAVING, LOADING_FLOW_DATA }
    /**
     * Set inside the request lambdas, so it only changes once a load or save is actually issued.
     */
    private PresenterState state = PresenterState.NONE;


    /**
     * Instantiates a new flow rates per zone presenter impl.
     *
     * @param view the view
     */
    public FlowRatesPerZonePresenterImpl(FlowRatesView view) {
        // The command count lives on the UniversalRequestManager singleton and is shared, so it is
        // cleared here before this screen starts counting replies.
        this.view = view;

        // Reset command count for Universal message processing.
        UniversalRequestManager.getInstance().setCommandCount(0);
    }


    /**
     * Returns false at the first positive raw value whose converted flow lies outside minFlow to
     * maxFlow inclusive. Values of zero or below are skipped as unset, so an all-zero array
     * passes. With bounds 0.5 and 200, a converted 0.4 fails while 0.5 and 200.0 pass.
     */
    private boolean checkValues(int[] values, float minFlow, float maxFlow) {
        for (int val : values) {
            // Each raw value is turned into a float by intToFloat and scaled by LPS_TO_GPM, and
            // the bounds are compared with that result.
            float gpm = UniversalUtils.intToFloat(val) * UniversalConstants.LPS_TO_GPM;
            if (val > 0) {
                if (minFlow > gpm || gpm > maxFlow) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the same kind of request object that save sends and checks its raw flow rates. It
     * returns false when any checked value is out of range, and for ESP2WIRE and LX controllers
     * also when no 25-station block is enabled.
     */
    private boolean validateFlowRanges(boolean[] enableFlowZones) {
        RBStationFlowRequestResponse response = new RBStationFlowRequestResponse(getController(), enableFlowZones);

        // These two controller types group stations into blocks of 25 and only the enabled blocks
        // are validated; other types validate the whole array at once.
        if (getController().getType().isESP2WIRE() || getController().getType().isLXController()) {
            // Each enabled block of 25 stations is checked
            List<Boolean> masterRanges = UniversalRequestManager.getInstance().getStationRangesBy25(getController());
            int start;
            int end;
            int i = 0;
            boolean anyEnabled = false;
            for (Boolean mr : masterRanges) {
                if (mr) {
                    // Block i spans start to start plus 24, so the third flag (i = 2) passes 50
                    // and 74 to getArraySubset.
                    start = i * 25;
                    end = start + 24;
                    anyEnabled = true;
                    // Returns at the first enabled block that holds an out-of-range flow.
                    if (!checkValues(UniversalRequestManager.getInstance().getArraySubset(response.rawFlowRates, start, end), 0.5F, 200.0F)) {
                        return false;
                    }
                }
                // The index advances for disabled blocks too, so each flag keeps its own block
                // position.
                i++;
            }
            // Reached only when every enabled block passed; with none enabled the code drops to
            // the final return false.
            if (anyEnabled) {
                return true;
            }
        } else {
            return checkValues(response.rawFlowRates, 0.5F, 200.0F);
        }

        // No station range is enabled
        return false;
    }


    /**
     * Reports a communication failure to the view.
     *
     * @param rpcCall call details
     * @param params RPC params
     * @param error RPC error
     */
    @Override
    public void communicationFailure(RPCCall rpcCall, JSONObject params, String error) {
        view.showError(error);
    }

    /**
     * Handles the generic RPC update data.
     *
     * @param call     the call type
     * @param response the response JSON
     */
    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) {
        // Only tunnelled SIP replies reach the parser; replies to other calls are ignored.
        switch (call) {
            case TUNNEL_SIP:
                handleCustomSIPCommands(response);
                break;
        }
    }

    /**
     * Parses the RPC response and updates the respective objects
     *
     * @param response the response object from the RPC call
     */
    protected void handleCustomSIPCommands(RPCResponse response) {
        if (response == null || response.getResult() == null) {
            return;
        }
        try {
            JSONObject jResult = new JSONObject(response.getResult());
            String data = jResult.getString("data");
            // The first two characters of data are the command code; an unknown code leaves key
            // null, and the switch below then throws into the catch.
            String command = data.substring(0, 2);
            SIPCommandKeys key = SIPCommandKeys.codeToCommand.get(command);
            Log.d("UnivRequestMgr", String.format("data is: %s", data));
            // An acknowledge response carries the acknowledged command code next
            if (key == SIPCommandKeys.ACKNOWLEDGE_RESPONSE) {
                command = jResult.getString("data").substring(2, 4);
                key = SIPCommandKeys.codeToCommand.get(command);
            }
            ESPMESIPProcessing esiProcessing;
            UniversalPayloadResponse payloadResponse;
            switch (key) {
                // Handle responses from UniversalRequestManager commands
                case UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE:
                    universalResponse = new UniversalResponseProcessor(getController().getType());
                    payloadResponse = universalResponse.processResponse(data);
                    if (payloadResponse != null && payloadResponse.hasError) {
                        // Show unknown error
                        view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
                    } else if (state == PresenterState.LOADING_FLOW_DATA) {
                        // Apply each station flow response to the controller
                        for (RBResponse rbResponse: payloadResponse.responseObjects) {
                            // Only station flow responses are applied; a controller that is not an
                            // RBProgramBasedController, or whose processing is not
                            // ESPMESIPProcessing, fails the cast and ends in the catch.
                            if (rbResponse instanceof RBStationFlowRequestResponse) {
                                RBStationFlowRequestResponse stationFlowRequestResponse = (RBStationFlowRequestResponse) rbResponse;
                                esiProcessing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                                esiProcessing.interpretUniversalStationFlowResponse((RBProgramBasedController)getController(), stationFlowRequestResponse);

                                Log.d(TAG, String.format("Loading...command count is: %d",
                                                UniversalRequestManager.getInstance().getCommandCount()));
                            }
                        }

                        // This is the countdown's last reply. With a count of 3, the first two
                        // replies lower it to 2 and then 1, and the third persists the stations
                        // and programs once, shows the rates and leaves the count at 0.
                        if (UniversalRequestManager.getInstance().getCommandCount() == 1) {
                            UniversalRequestManager.getInstance().setCommandCount(0);
                            ControllerManager.getInstance().updateStationsAndPrograms(getController());
                            view.showFlowRates(getController());
                        } else {
                            UniversalRequestManager.getInstance().setCommandCount(
                                    UniversalRequestManager.getInstance().getCommandCount() - 1);
                        }

                    } else if (state == PresenterState.SAVING) {

                        Log.d(TAG, String.format("Saving...command count is: %d",
                                UniversalRequestManager.getInstance().getCommandCount()));
                        // Same countdown as loading; only the last reply records the controller
                        // change timestamp and tells the view the save is done, so with a count of
                        // 2 the save finishes on the second reply.
                        if (UniversalRequestManager.getInstance().getCommandCount() == 1) {
                            UniversalRequestManager.getInstance().setCommandCount(0);
                            ControllerTimestamps.recordControllerChange(getController());
                            view.onSaved();
                        } else {
                            UniversalRequestManager.getInstance().setCommandCount(
                                    UniversalRequestManager.getInstance().getCommandCount() - 1);
                        }

                    }
                    break;
                // An available-stations reply triggers a flow-rate request and also counts one
                // reply off the shared count.
                case AVAILABLE_STATIONS_RESPONSE:
                    // Request the flow rates after the available stations response
                    UniversalRequestManager.getInstance().getStationFlowRates(getController(), this);
                    UniversalRequestManager.getInstance().setCommandCount(
                            UniversalRequestManager.getInstance().getCommandCount() - 1);
                    break;
            }
        } catch (Exception e) {
            // Parse, cast and null failures are sent to analytics and shown as a generic error.
            ZaltaTro.sendAnalyticsException(TAG, "handleCustomSIPCommands", e);
            view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
        }

        return;
    }


    /**
     * This method is used to load the information for the specified controller from the local database
     *
     * @param id local DB controller ID
     */
    @Override
    public void loadController(long id) {
        RBController rbController = ControllerManager.getInstance().getController(id);
        if (rbController != null) {
            setController(rbController);
            view.showController(rbController);
        }
    }

    /**
     * Loads the flow rates per zones.
     */
    @Override
    public void loadFlowRatesPerZone() {
        // The request is handed to requestOnReconnect with the controller's network info, so the
        // actual work runs inside the lambda rather than here.
        requestOnReconnect(getController().getControllerInfo().getNetworkInfo(),
                () -> {
                    state = PresenterState.LOADING_FLOW_DATA;
                    // Cleared before requesting, so a count left over from an earlier exchange
                    // cannot end this countdown early.
                    UniversalRequestManager.getInstance().setCommandCount(0);
                    UniversalRequestManager.getInstance().getStationFlowRates(getController(), this);
                }
        );
    }

    /**
     * Saves the enabled or disable flow rates for each zone.
     *
     */
    @Override
    public void save(boolean[] enableFlowZones) {
        // Validation runs before any network work, so an invalid range sends nothing.
        if (validateFlowRanges(enableFlowZones)) {
            requestOnReconnect(getController().getControllerInfo().getNetworkInfo(),
                    () -> {
                        state = PresenterState.SAVING;
                        RBStationFlowRequestResponse flowRateRequestResponse;
                        flowRateRequestResponse = new RBStationFlowRequestResponse(getController(), enableFlowZones);
                        UniversalRequestManager.getInstance().setStationFlowRate(getController(),
                                flowRateRequestResponse, this);
                        // The learn-by-station request is sent only when the zone mask is
                        // non-zero, so a save with the mask at 0 sends a single request.
                        if (flowRateRequestResponse.enableZoneMask() != 0) {
                            UniversalRequestManager.getInstance().setFlowLearnByStation(getController(), flowRateRequestResponse, this);
                        }
                    }
            );
        } else {
            // Only a BaseActivity view gets the validation message; for any other view an invalid
            // save ends silently.
            if (view instanceof BaseActivity) {
                InputValidator.clearErrors();
                // The message states the allowed range in both GPM and LPM, but the check itself
                // uses only the GPM bounds 0.5 to 200.
                InputValidator.addError("Invalid flow range found. Please keep values between 0.5 and 200 GPM or 1.9 and 757 LPM.");
                ((BaseActivity)view).cancelProgressDialog();
                ((BaseActivity)view).onValidationError();
            }
        }
    }
}
