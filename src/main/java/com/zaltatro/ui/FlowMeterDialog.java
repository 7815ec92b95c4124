package com.zaltatro.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.ui.binding.FragmentFlowGaugeBinding;

import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBFlowSensorDataRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;
import com.zaltatro.ui.uiHelpers.RpcDialogFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FlowMeterDialog
 * a dialog containing a gauge to represent the current irrigation flow rate (and its min/max thresholds)
 */
public class FlowMeterDialog extends RpcDialogFragment {

    /**
     * Stores the zone and station in the arguments so they come back when the fragment is
     * recreated; the controller is only held in a field and does not survive recreation.
     */
    public static FlowMeterDialog newInstance(RBController controller, int flowZone, int stationId) {
        Bundle args = new Bundle();
        args.putInt("flowZone", flowZone);
        args.putInt("stationId", stationId);
        FlowMeterDialog fragment = new FlowMeterDialog();
        fragment.setArguments(args);
        fragment.controller = controller;
        return fragment;
    }

    private static final String TAG = "FlowMeterDialog";

    /**
     * Poll loop states: Initializing waits for thresholds, CountingDown shows the countdown,
     * CheckingFlow sends the requests, and Transitioning is entered when no single station is
     * active.
     */
    private enum FlowState {
        Initializing,
        CheckingFlow,
        CountingDown,
        Transitioning,
        Idle
    }

    private int countdown = 0;
    private FlowState state = FlowState.Initializing;
    protected RBConstants.FlowUnits flowUnits = RBConstants.FlowUnits.GALLONS;
    private final UniversalResponseProcessor responseProcessor = new UniversalResponseProcessor(
            ControllerType.ESP_ME3);

    private int zone = 0; // The number of the Flow Monitor Zone the gauge is tracking
    private int stationId = 1; // The number of the station the gauge is tracking
    private int activeStationId = 1; // The number of the station active on the controller
    /**
     * Starts at 100 so the labels show percentages until a station flow response replaces it with
     * a value in the chosen units.
     */
    private float maxFlowRate = 100.0f; // This is the highest on-scale flow rate for this gauge, set by the RBStationFlowRequestResponse
    private int lowThreshold = 0; // integer percentage
    private float lowThresholdPercent; // decimal percentage
    private float lowThresholdValue; // value based on units and maxFlowRate
    private int highThreshold = 0; // integer percentage
    private float highThresholdPercent; // decimal percentage
    private float highThresholdValue; // value based on units and maxFlowRate


    private final int startAngle = 35;
    private final int endAngle = 155;
    private final int sweepRange = 100;
    float currentFlowRate = 0;

    FragmentFlowGaugeBinding binding;
    private RBController controller;

    Handler handler;
    Runnable pollRunnable;
    boolean polling;

    /**
     * Remains null until onCreateView, and the polling code only runs after layout, so overlay and
     * the meter bounds are always set before any drawing.
     */
    private ViewOverlay overlay = null; // the gauge graphics are drawn into the gauge image's overlay
    private int meterWidth = 0, meterHeight = 0, meterTop = 0, meterLeft = 0;
    private Resources resources = null;
    private Drawable backgroundDrawable = null;
    private Drawable lowThresholdIcon = null;
    private Drawable highThresholdIcon = null;
    private Drawable needleDrawable = null;

    private String statusText = "";

    /**
     * readArguments
     * Reads the zone and station the gauge is tracking from the arguments
     */
    private void readArguments(Bundle args) {
        if (args != null) {
            this.zone = args.getInt("flowZone");
            this.stationId = args.getInt("stationId");
        }
    }

    /**
     * updateNeedle
     * puts the appropriate drawable for the current needle angle
     */
    private void updateNeedle() {
        // pick the appropriate drawable for the current needle angle
        int id = getNeedleIconId();

        // remove the old one
        if (needleDrawable != null)
            overlay.remove(needleDrawable);

        // replace it with the version for the correct angle
        needleDrawable = null;
        // Resources from getIdentifier can be 0 if no drawable matches the name, and setBounds on
        // the next line would then fail.
        needleDrawable = ResourcesCompat.getDrawable(resources, id, null);
        // The overlay uses the gauge image's own coordinates, so the bounds start at its origin.
        needleDrawable.setBounds(0, 0, meterWidth, meterHeight);
        overlay.add(needleDrawable);
    }

    /**
     * showBackgroundIcons
     * put all the gauge graphics into the overlay layers
     */
    private void showBackgroundIcons() {
        // Put the meter background frame
        backgroundDrawable = ContextCompat.getDrawable(getContext(), com.zaltatro.R.drawable.ic_app_bg);
        backgroundDrawable.setBounds(0, 0, meterWidth, meterHeight);

        // Put the meter low threshold icon
        lowThresholdIcon = ContextCompat.getDrawable(getContext(), getMeterIconId(lowThreshold));
        lowThresholdIcon.setBounds(0, 0, meterWidth, meterHeight);

        // Put the meter high threshold icon
        highThresholdIcon = ContextCompat.getDrawable(getContext(), getMeterIconId(highThreshold));
        highThresholdIcon.setBounds(0, 0, meterWidth, meterHeight);

        overlay.add(backgroundDrawable);
        overlay.add(lowThresholdIcon);
        overlay.add(highThresholdIcon);
    }

    /**
     * startPolling
     * Loop through requests for gauge values to update the display
     */
    private void startPolling() {
        handler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                if (!polling) {
                    handler.removeCallbacks(this);
                    return;
                }
                // Checked every 2 seconds until both thresholds are nonzero, so a threshold
                // reported as 0 keeps the gauge in this state.
                if (state == FlowState.Initializing) {

                    // once the thresholds are known, set the station's name and
                    // make sure the meter is "on"
                    if (lowThreshold > 0 && highThreshold > 0) {
                        String footerText = String.format("%s %s", controller.getStationWithNumber(stationId).getName(), getString(com.zaltatro.R.string.irrigating));
                        binding.footerLabel.setText(footerText);

                        showBackgroundIcons();
                        recomputeThresholds();
                        updateLabels();
                        setLabelsVisible(true);

                        // We're done. Start polling.
                        state = FlowState.CountingDown;
                    }

                    // Tell the user to wait before checking for flow
                    countdown = 15;
                    handler.postDelayed(this, 2 * 1_000);
                } else if (state == FlowState.CountingDown) {
                    // With steps of 5 starting at 15, the label reads 15, 10 and 5, each shown for
                    // 5 seconds, before the flow check runs.
                    if (countdown > 0) {
                        // Update the label
                        statusText = String.format(getString(com.zaltatro.R.string.flowUpdateIn), countdown);
                        binding.titleText.setText(statusText);
                        countdown -= 5;
                        handler.postDelayed(this, 5 * 1_000);
                    } else {
                        state = FlowState.CheckingFlow;
                        handler.postDelayed(this, 1_000);
                    }
                } else if (state == FlowState.CheckingFlow) {
                    // Responses come back later through didUpdateDataFromRPC; the loop does not
                    // wait for them.
                    RPCRequestManager.getInstance().getFlowRate(zone, FlowMeterDialog.this); // ask for flow; while waiting:
                    requestActiveStations();
                    countdown = 15;
                    state = FlowState.CountingDown;
                    handler.postDelayed(this, 1_000); // start counting down in a sec
                } else if (state == FlowState.Transitioning) {
                    // update footer label as needed
                    if (activeStationId > 0 && stationId == activeStationId && currentFlowRate > 0) {
                        String nameStr = controller.getStationWithNumber(stationId).getName();
                        String irrigatingStr = getString(com.zaltatro.R.string.irrigating);
                        String footerText = String.format("%s %s", nameStr, irrigatingStr);
                        binding.footerLabel.setText(footerText);
                    } else {
                        String footerText;
                        if (Locale.getDefault().getLanguage().equals("en")) {
                            // Special case English to have #footerLabel on 2 lines
                            footerText = "No Active Irrigation";
                        } else {
                            footerText = String.format("%s %s", getString(com.zaltatro.R.string.none), getString(com.zaltatro.R.string.irrigating));
                        }
                        binding.footerLabel.setText(footerText);

                        // Clear the title text
                        binding.titleText.setText("");

                        // Set the flow reading to 0.0
                        String tmpString = "0.0 gpm";
                        binding.valueText.setText(tmpString);
                    }

                    requestActiveStations();
                    {
                        state = FlowState.CountingDown;
                        handler.postDelayed(this, 5_000); // start counting down again
                    }
                }
            }
        };
        handler.postDelayed(pollRunnable, 1_000);
    }

    private void setLabelsVisible(boolean visible) {
        binding.minText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.maxText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.footerLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.infoLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        binding.valueText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * recomputeThresholds
     * Called when either the low or high thresholds change. Recomputes the decimal percentages and the
     * values scaled to maxFlowRate
     */
    private void recomputeThresholds() {
        // Example: lowThreshold 20 and maxFlowRate 50 give a percent of 0.2 and a value of 10.0.
        lowThresholdPercent = lowThreshold / 100f;
        highThresholdPercent = highThreshold / 100f;
        lowThresholdValue = lowThresholdPercent * maxFlowRate;
        highThresholdValue = highThresholdPercent * maxFlowRate;
    }

    /**
     * updateLabels
     * Display the max flow rate and the low and high threshold values
     */
    private void updateLabels() {
        // Show the Max Flow Rate

        binding.maxText.setText(String.format("%.1f %s", maxFlowRate, maxFlowRate == 100.0f ? "%" : flowUnits.getShortLabel()));

        // The units here fall back to "%" when the value equals percent × 100, which happens while
        // maxFlowRate is 100.
        binding.footerText.setText(String.format("%.1f %s", lowThresholdValue, lowThresholdValue == (lowThresholdPercent * 100f) ? "%" : flowUnits.getShortLabel()));
        binding.unitText.setText(String.format("%.1f %s", highThresholdValue, highThresholdValue == (highThresholdPercent * 100f) ? "%" : flowUnits.getShortLabel()));
    }

    /**
     * requestActiveStations
     * ask the controller for all the stations currently running; if some come back, put it in [activeStationId]
     */
    private void requestActiveStations() {
        try {
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "getActiveIrrigation", e);
        }
    }

    /**
     * requestFlowRates
     * ask the controller for all the stations' flow rates
     */
    private void requestFlowRates() {
        UniversalRequestManager.getInstance().getStationFlowRates(controller, this);
    }

    /**
     * getMeterIconId
     * Find the best fitting drawable for this threshold; needles should fall on the notches and this snaps them into place
     */
    private int getMeterIconId(int percent) {
        // Rounds to the nearest multiple of 5 and clamps it to 5..195, for example 23 becomes
        // ic_meter_25 and 2 becomes ic_meter_05.
        int lowerNearest5 = ((int) Math.round(percent / 5d)) * 5;
        if (lowerNearest5 < 5) lowerNearest5 = 5;
        if (lowerNearest5 > 195) lowerNearest5 = 195;

        String iconName = String.format("ic_meter_%s", lowerNearest5 < 10 ? "0" + lowerNearest5 : lowerNearest5);
        return getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
    }

    /**
     * getNeedleIconId
     *
     * @return the resource id of the appropriate icon to use for the current flow level
     */
    private int getNeedleIconId() {
        // Gives the flow as a share of maxFlowRate in steps of 5, so 37 out of 100 picks
        // ic_needle_35, and anything above 195% is pinned to 195.
        int percent = ((int) Math.round((currentFlowRate / maxFlowRate * 100) / 5d)) * 5;
        if (percent < 5) percent = 5;
        if (percent > 195) percent = 195;

        // set up the filename for the appropriate drawable, with padding if it's one digit
        String iconName = String.format("ic_needle_%s", percent < 10 ? "0" + percent : percent);
        return getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
    }

    /**
     * requestFlowSensorData
     * Requests the flow sensor thresholds from the controller
     */
    private void requestFlowSensorData() {
        UniversalRequestManager.getInstance().getFlowSensorData(controller, this);
    }

    /**
     * onCloseClicked
     * when the close "button" is pressed, close the popup
     */
    private void onCloseClicked(View view) {
        // Stops polling right away instead of waiting for the lifecycle, and since it is called
        // here the framework will run onStop a second time.
        onStop();
        dismiss();
    }

    /**
     * onLayoutReady
     * the top-level ViewGroup's layout is finally finished; it's safe to use it for positioning now
     */
    private void onLayoutReady() {
        // Get gauge bounds
        meterWidth = binding.gaugeImage.getMeasuredWidth();
        meterHeight = binding.gaugeImage.getMeasuredHeight();
        meterTop = binding.gaugeImage.getTop();
        meterLeft = binding.gaugeImage.getLeft();

        // now we can set up overlay; and everything else that depends on the imageview being settled
        if (!polling) {
            polling = true;
            startPolling();
        }
    }

    @Override
    public void communicationFailure(RPCCall call, JSONObject error, String communicationError) {

    }

    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) {
        if (response == null || response.getResult() == null) return;

        try {
            JSONObject result = new JSONObject(response.getResult());
            String dataResult = result.getString("data");
            // The first two hex characters give the command code, and for an acknowledge response
            // the code that was acknowledged follows in the next two.
            String responseType = dataResult.substring(0, 2);
            SIPCommandKeys responseCommand = SIPCommandKeys.codeToCommand.get(responseType);
            if (responseCommand == SIPCommandKeys.ACKNOWLEDGE_RESPONSE)
                responseCommand = SIPCommandKeys.codeToCommand.get(result.getString("data")
                        .substring(2, 4));
            // If the code is unknown, responseCommand is null and the switch throws; the outer
            // catch swallows that.
            switch (responseCommand) {
                case FLOW_MONITOR_RATE_RESPONSE:
                    int flowMonitorId = Integer.parseInt(dataResult.substring(2, 4), 16);
                    // A 16-bit little-endian value with the low byte in 4..6 and the high byte in
                    // 6..8, read as thousandths, so "E803" means 0x03E8, which is 1000 and gives
                    // 1.0.
                    float flowMonitorRate = Integer.parseInt(dataResult.substring(6, 8) + dataResult.substring(4, 6), 16) / 1000f;

                    // display the value and the units
                    try {
                        switch (flowUnits) {
                            case GALLONS:
                                currentFlowRate = flowMonitorRate * UniversalConstants.LPS_TO_GPM;
                                break;
                            case LITRES:
                                // Turns litres per second into litres per minute.
                                currentFlowRate = flowMonitorRate * 60f;
                                break;
                            case METERS_CUBED:
                                currentFlowRate = flowMonitorRate * UniversalConstants.LPS_TO_M3H;
                                break;
                        }
                    } catch (Exception ignored) {
                    }

                    String flowRateLabel = String.format("%.1f %s", currentFlowRate, flowUnits.getShortLabel());
                    binding.valueText.setText(flowRateLabel);
                    binding.titleText.setText(getString(com.zaltatro.R.string.flowUpdated));

                    updateNeedle();
                    break;

                case CURRENT_STATIONS_ACTIVE_RESPONSE:
                    SIPRPCResponse sipResponse = (SIPRPCResponse) response;

                    // Interpret the returned value
                    SIPCommand sentCommand = sipResponse.getSentCommand();

                    // Extract the station number
                    ArrayList<Integer> activeStations = BitParsingUtility.parseBitMask((String) RPCTunnelSIP.decodeTunnelSIPResponse(sipResponse.getResult(), sentCommand).getReturnedValues().get("activeStations"));
                    // The response is ignored unless exactly one station is active; both zero and
                    // several active stations are stored as 0.
                    int activeStationId = activeStations.isEmpty() ? 0 : activeStations.get(0);
                    if (activeStations.size() > 1) {
                        // More than one active station; treat it as no single active station
                        activeStationId = 0;
                    }

                    this.activeStationId = activeStationId;

                    // Without a single active station, let the poller update the footer
                    if (activeStationId == 0) {
                        state = FlowState.Transitioning;
                    } else {
                        String footerText = String.format("%s %s", controller.getStationWithNumber(activeStationId).getName(), getString(com.zaltatro.R.string.irrigating));
                        binding.footerLabel.setText(footerText);
                    }

                    break;

                case UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE:

                    UniversalPayloadResponse universalResponse = responseProcessor.processResponse(dataResult);
                    if (universalResponse == null || universalResponse.hasError) {
                        break;
                    }

                    // Only the first response object is checked, and an empty list throws into the
                    // outer catch.
                    if (universalResponse.responseObjects.get(0).getClass() == RBStationFlowRequestResponse.class) {
                        RBStationFlowRequestResponse stationFlowRequestResponse = (RBStationFlowRequestResponse) universalResponse.responseObjects.get(0);
                        switch (flowUnits) {
                            case GALLONS:
                                // stationId is 1-based, which is why it is shifted to index
                                // flowRates.
                                maxFlowRate = stationFlowRequestResponse.flowRates[stationId - 1] * UniversalConstants.LPS_TO_GPM;
                                break;
                            case LITRES:
                                maxFlowRate = stationFlowRequestResponse.flowRates[stationId - 1] * 60f;
                                break;
                            case METERS_CUBED:
                                maxFlowRate = stationFlowRequestResponse.flowRates[stationId - 1] * UniversalConstants.LPS_TO_M3H;
                                break;
                        }
                        recomputeThresholds();
                        updateLabels();
                    } else if (universalResponse.responseObjects.get(0).getClass() == RBFlowSensorDataRequestResponse.class) {
                        RBFlowSensorDataRequestResponse flowSensorRequestResponse = (RBFlowSensorDataRequestResponse) universalResponse.responseObjects.get(0);
                        this.lowThreshold = flowSensorRequestResponse.flowLowThreshold;
                        this.highThreshold = flowSensorRequestResponse.flowHighThreshold;
                        // Changes to the thresholds only reach the labels once the poller runs
                        // updateLabels during Initializing.
                        recomputeThresholds();
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        flowUnits = UnitPreferences.getFlowUnits();
        requestFlowSensorData();
        requestFlowRates();
    }

    /**
     * onCreateView
     * Sets up the gauge and waits for the layout before starting to poll for data
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set up the basic interface
        binding = FragmentFlowGaugeBinding.inflate(inflater,container,false);
        // This runs before readArguments, so it copies the default of 1 rather than the station
        // from the arguments.
        activeStationId = stationId;
        setLabelsVisible(false);
        binding.actionButton.setOnClickListener(this::onCloseClicked);

        // Set up the values
        readArguments(getArguments());
        binding.footerLabel.setText(getString(com.zaltatro.R.string.connecting));

        // Prepare animation resources and slots
        resources = getResources();
        overlay = binding.gaugeImage.getOverlay();

        // wait for layout to finish before opening animation
        binding.getRoot().getViewTreeObserver().addOnGlobalLayoutListener(this::onLayoutReady);

        return binding.getRoot();
    }

    /**
     * onPause
     * dismiss the dialog when it is paused
     */
    @Override
    public void onPause() {
        super.onPause();
        // Dismisses whenever the dialog pauses, so it never outlives being backgrounded.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * onStop
     * when the dialog is actually hidden, shut down everything and leave
     */
    @Override
    public void onStop() {
        super.onStop();

        polling = false;

        this.backgroundDrawable = null;
        lowThresholdIcon = null;
        highThresholdIcon = null;
        needleDrawable = null;
        // handler is set only once polling begins, so it may still be null when stopping before
        // the first layout pass.
        if (handler != null)
            handler.removeCallbacks(pollRunnable);
    }
}
