/*
 * Shows a dialog with a flow gauge for one station: a needle for the measured flow over meter arcs
 * for the low and high limits, with labels for the learned, low and high rates. After the first
 * layout pass, a Handler loop walks a small state machine. It waits for the limits, then on each
 * cycle counts down, asks the SIP service for the zone's flow rate and for the active stations,
 * and updates the status text. Replies arrive in onResponseReceived, which decodes the hex payload
 * into the fields the loop reads: currentFlow, learnedFlowRate, the two percents, activeStationId
 * and state. onStop clears isPolling and removes pending callbacks, so the loop ends.
 */
package com.zaltatro.ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.UserPreferences;
import com.zaltatro.core.model.ControllerModel;
import com.zaltatro.core.protocol.EventBus;
import com.zaltatro.core.protocol.FlowConversions;
import com.zaltatro.core.protocol.MessageParser;
import com.zaltatro.core.protocol.ParsedMessage;
import com.zaltatro.core.protocol.messages.ControllerStatusMessage;
import com.zaltatro.core.protocol.messages.FlowValuesMessage;
import com.zaltatro.core.sip.SipCommandResponse;
import com.zaltatro.core.sip.SipConnection;
import com.zaltatro.core.sip.SipMessage;
import com.zaltatro.core.sip.SipService;
import com.zaltatro.core.util.StationListParser;
import com.zaltatro.rainbirdlib.common.VolumeUnit;
import com.zaltatro.rainbirdlib.model.AppModel;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SipCommandFactory;
import com.zaltatro.rainbirdlib.sipCommands.SipCommandType;
import com.zaltatro.ui.uiHelpers.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowGaugeFragment2 extends BaseDialogFragment {

  private static final String TAG = FlowGaugeFragment2.class.getSimpleName();

  /**
   * These are the phases of the runnable in startPolling: CheckingFlow and CountingDown alternate,
   * Transitioning is set from a reply, and any other state takes the default branch, which returns
   * without reposting.
   */
  private enum FlowState {
    Initializing,
    CheckingFlow,
    CountingDown,
    Transitioning,
    Idle
  }

  @BindView(R.id.gaugeRelLayout)
  RelativeLayout gaugeRelLayout;
  @BindView(R.id.gaugeBackground)
  ImageView gaugeBackground;
  @BindView(R.id.flowValueText)
  TextView flowValueText;
  @BindView(R.id.gaugeDismissButton)
  Button gaugeDismissButton;
  @BindView(R.id.learnedFlowLabel)
  TextView learnedFlowLabel;
  @BindView(R.id.learnedFlowText)
  TextView learnedFlowText;
  @BindView(R.id.lowFlowLabels)
  LinearLayout lowFlowLabels;
  @BindView(R.id.lowFlowText)
  TextView lowFlowText;
  @BindView(R.id.highFlowLabels)
  LinearLayout highFlowLabels;
  @BindView(R.id.highFlowText)
  TextView highFlowtext;
  @BindView(R.id.statusText)
  TextView statusText;
  @BindView(R.id.countdownText)
  TextView countdownText;

  /**
   * The handler is created in startPolling, so it is null until the first layout pass; onStop uses
   * it with pollRunnable to cancel queued ticks.
   */
  Handler handler;
  Runnable pollRunnable;
  /**
   * Drops by 5 on each 5-second tick, so a start of 15 shows three countdown messages (15, 10, 5)
   * before the next flow check.
   */
  private int countdownSeconds = 0;
  private FlowState state = FlowState.Initializing;
  /**
   * Set true once by the layout listener and cleared by onStop; the runnable checks it first and
   * stops rescheduling when it is false.
   */
  boolean isPolling;

  protected VolumeUnit units = VolumeUnit.GALLONS;
  /**
   * Decodes universal message transport payloads in onResponseReceived.
   */
  private final MessageParser parser = new MessageParser(ControllerModel.ESP_ME3);

  private int zone = 0;
  private int stationId = 1;
  private int activeStationId = 1; // may be this station or another station

  /**
   * Serves as the full-scale reference until a FlowValuesMessage replaces it; the needle position
   * and the low and high values are all fractions of it.
   */
  private float learnedFlowRate = 100.0f;
  /**
   * These stay 0 until a ControllerStatusMessage arrives, and the Initializing state waits until
   * both are above 0.
   */
  private int lowFlowPercent = 0;
  private int highFlowPercent = 0;
  private float lowFlowValue;
  private float highFlowValue;
  private float lowFraction;
  private float highFraction;

  /**
   * Holds the last decoded flow in the user's unit; needleResourceId divides it by
   * learnedFlowRate, and the Transitioning branch treats 0 as no flow.
   */
  float currentFlow = 0.0f;
  /**
   * The overlay of gaugeBackground, where the background, meter and needle drawables are stacked
   * in the order they are added, so later ones draw on top.
   */
  private ViewOverlay gaugeOverlay = null;
  private int gaugeWidth = 0;
  private int gaugeHeight = 0;
  private int gaugeTop = 0;
  private int gaugeLeft = 0;
  private Resources resources = null;
  private Drawable backgroundDrawable = null;
  private Drawable lowMeterDrawable = null;
  private Drawable highMeterDrawable = null;
  private Drawable needleDrawable = null;

  private String countdownMessage = "";

  /**
   * Maps currentFlow to one of the ic_needle_NN drawables by its percent of learnedFlowRate.
   */
  private int needleResourceId() {
    int resourceId;
    // percent of the learned flow rate, rounded to the nearest 5
    int flowDeg = (int) (Math.round(currentFlow / learnedFlowRate * 100 / 5.0) * 5L);
    // Clamped to 5..195: for example, 3 over 100 is 3 percent, 3 / 5 = 0.6 rounds to 1, and 1
    // times 5 gives 5; any flow above 195 percent keeps the last needle.
    if (flowDeg < 5) {
      flowDeg = 5;
    }
    if (flowDeg > 195) {
      flowDeg = 195;
    }
    // Pads to two digits, so 5 becomes ic_needle_05 and 40 stays ic_needle_40.
    String uri = "ic_needle_" + ((flowDeg < 10) ? "0" + flowDeg : flowDeg);
    // getIdentifier returns 0 when no drawable has that name.
    resourceId = getResources().getIdentifier(uri, "drawable", getContext().getPackageName());
    return resourceId;
  }

  /**
   * Registers this fragment with the shared EventBus under key 22; unregisterFromUpdates removes
   * it under the same key.
   */
  private void registerForUpdates() {
    EventBus.getInstance().subscribe(22, this);
  }

  private void unregisterFromUpdates() {
    EventBus.getInstance().unsubscribe(22, this);
  }

  /**
   * These keys must match readArguments: zone goes to the flow rate request, and stationNumber
   * selects the station name and the learned-flow entry.
   */
  public static FlowGaugeFragment2 newInstance(int zone, int stationNumber) {
    Bundle args = new Bundle();
    args.putInt("flowZone", zone);
    args.putInt("stationId", stationNumber);
    FlowGaugeFragment2 fgf = new FlowGaugeFragment2();
    fgf.setArguments(args);
    return fgf;
  }

  /**
   * Bundle.getInt yields 0 for a missing key; a null bundle keeps the defaults, zone 0 and station
   * 1.
   */
  private void readArguments(Bundle args) {
    if (args != null) {
      zone = args.getInt("flowZone");
      stationId = args.getInt("stationId");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_flow_gauge_2, container, false);
    ButterKnife.bind(this, view);
    activeStationId = stationId; // by default
    setLearnedFlowVisible(false);
    gaugeDismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onStop();
        dismiss();
      }
    });
    readArguments(this.getArguments());
    statusText.setText(getString(R.string.connecting));

    resources = getResources();
    gaugeOverlay = gaugeBackground.getOverlay();
    // after everything is drawn above, then we can add the polling loop
    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Layout passes can repeat, so the gauge size is re-read each time, but the isPolling
        // guard starts the loop only once.
        gaugeWidth = gaugeBackground.getMeasuredWidth();
        gaugeHeight = gaugeBackground.getMeasuredHeight();
        gaugeTop = gaugeBackground.getTop();
        gaugeLeft = gaugeBackground.getLeft();
        if (!isPolling) {
          isPolling = true;
          startPolling();
        }
      }
    });
    return view;
  }

  private void startPolling() {
    // Built inside a layout callback, which runs on the UI thread, so the runnable and its view
    // updates run on the main looper.
    handler = new Handler();
    pollRunnable = new Runnable() {
      @Override
      public void run() {
        // After onStop clears isPolling, a tick that is already queued stops here instead of
        // rescheduling itself.
        if (!isPolling) {
          handler.removeCallbacks(this);
          return;
        }
        // loop thru the gauge startup sequence
        switch (state) {
          // wait until the low and high flow percents have arrived
          case Initializing:
            // Rechecked every 2 seconds until both limits are known; the meters and labels are
            // drawn only then, because they need the percents and the measured gauge size.
            if (lowFlowPercent > 0 && highFlowPercent > 0) {
              String stationName = AppModel.getInstance().stationManager.getStationWithNumber(stationId).getName();
              String irrigating = getString(R.string.irrigating);
              statusText.setText(String.format("%s %s", stationName, irrigating));
              addGaugeDrawables();
              computeFlowRanges();
              updateFlowLabels();
              setLearnedFlowVisible(true);
              state = FlowState.CountingDown;
            }
            // Reset on every pass, so the first countdown after the limits arrive starts at 15.
            countdownSeconds = 15;
            handler.postDelayed(this, 2000);
            return;
          case CountingDown:
            // Trace: 15, 10 and 5 show on successive 5-second ticks, then 0 switches to
            // CheckingFlow after 1 second, and that posts CountingDown 1 second later, so a cycle
            // lasts about 17 seconds.
            if (countdownSeconds > 0) {
              countdownMessage = String
                  .format(getString(R.string.flowUpdateIn), countdownSeconds);
              countdownText.setText(countdownMessage);
              countdownSeconds -= 5;
            } else {
              state = FlowState.CheckingFlow;
              handler.postDelayed(this, 1000);
              return;
            }
            break;
          case CheckingFlow:
            // Both replies come back through onResponseReceived, which sets currentFlow and
            // activeStationId for later ticks.
            SipService.getInstance().requestFlowRate(zone, FlowGaugeFragment2.this);
            requestActiveIrrigation();
            countdownSeconds = 15;
            state = FlowState.CountingDown;
            handler.postDelayed(this, 1000);
            return;
          case Transitioning:
            // The station counts as irrigating only when the single active station is this one and
            // a flow above 0 was measured; otherwise the status reads no active irrigation and the
            // flow text is zeroed.
            if (activeStationId > 0
                && stationId == activeStationId
                && currentFlow > 0) {
              String stationName = AppModel.getInstance().stationManager.getStationWithNumber(stationId).getName();
              String irrigating = getString(R.string.irrigating);
              statusText.setText(String.format("%s %s", stationName, irrigating));
            } else {
              String irrigation;
              // English gets a fixed phrase, while other locales join the none and irrigating
              // strings.
              if (Locale.getDefault().getLanguage().equals("en")) {
                irrigation = "No Active Irrigation";
              } else {
                irrigation = String.format("%s %s",
                    getString(R.string.none), getString(R.string.irrigating));
              }
              statusText.setText(irrigation);
              countdownText.setText("");
              flowValueText.setText("0.0 gpm");
            }
            // A reply that again has no single active station sets Transitioning again.
            requestActiveIrrigation();
            state = FlowState.CountingDown;
            break;
          default:
            return;
        }
        // CountingDown with time left and Transitioning reach this line and tick again after 5
        // seconds.
        handler.postDelayed(this, 5000);
      }
    };
    handler.postDelayed(pollRunnable, 1000);
  }

  /**
   * Runs only from Initializing, after layout has set gaugeWidth and gaugeHeight and both percents
   * are known; the meters are added after the background, so they draw over it.
   */
  private void addGaugeDrawables() {
    backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable
        .ic_app_bg);
    // The overlay uses the gauge view's own coordinates, so bounds start at 0 and span its size.
    backgroundDrawable.setBounds(0, 0, gaugeWidth, gaugeHeight);
    lowMeterDrawable = ContextCompat.getDrawable(getContext(),
        meterResourceId(lowFlowPercent));
    lowMeterDrawable.setBounds(0, 0, gaugeWidth, gaugeHeight);
    highMeterDrawable = ContextCompat.getDrawable(getContext(),
        meterResourceId(highFlowPercent));
    highMeterDrawable.setBounds(0, 0, gaugeWidth, gaugeHeight);
    gaugeOverlay.add(backgroundDrawable);
    gaugeOverlay.add(lowMeterDrawable);
    gaugeOverlay.add(highMeterDrawable);
  }

  /**
   * INVISIBLE keeps each view's space in the layout, so nothing shifts when the labels appear.
   */
  private void setLearnedFlowVisible(boolean visible) {
    learnedFlowLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    learnedFlowText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    lowFlowLabels.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    highFlowLabels.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    flowValueText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Example: percents of 80 and 120 with a learned rate of 50 give a low value of 40.0 and a high
   * value of 60.0.
   */
  private void computeFlowRanges() {
    lowFraction = ((float) lowFlowPercent) / 100.0f;
    highFraction = ((float) highFlowPercent) / 100.0f;
    lowFlowValue = lowFraction * learnedFlowRate;
    highFlowValue = highFraction * learnedFlowRate;
  }

  private void updateFlowLabels() {
    learnedFlowText.setText(String.format("%.1f %s", learnedFlowRate, units.getRateLabel()));
    lowFlowText.setText(String.format("%.1f %s", lowFlowValue, units.getRateLabel()));
    highFlowtext.setText(String.format("%.1f %s", highFlowValue, units.getRateLabel()));
  }

  /**
   * The reply is handled in the CURRENT_STATIONS_ACTIVE_RESPONSE branch; a JSONException from
   * sending is only reported to analytics.
   */
  private void requestActiveIrrigation() {
    try {
      SipService.getInstance().sendCommand(SipCommandType.CURRENT_STATIONS_ACTIVE_REQUEST, this);
    } catch (JSONException e) {
      ZaltaTro.sendAnalyticsException(TAG, "getActiveIrrigation", e);
    }
  }

  /**
   * Uses the same rounding and 5..195 clamp as the needle, applied to the percent directly: 23
   * gives 4.6, which rounds to 5, so ic_meter_25; both 0 and 2 give ic_meter_05.
   */
  private int meterResourceId(int percent) {
    int value = (int) (Math.round(percent / 5.0) * 5L); // nearest multiple of 5
    if (value < 5) {
      value = 5;
    }
    if (value > 195) {
      value = 195;
    }
    String uri = "ic_meter_" + ((value < 10) ? "0" + value : value);
    int resId = getResources().getIdentifier(uri, "drawable", getContext().getPackageName());
    return resId;
  }

  /**
   * Failed requests change nothing, and the loop asks again on later cycles.
   */
  @Override
  public void onRequestFailed(SipConnection connection, JSONObject request, String errorReason) {
  }

  /**
   * The "data" field is a hex string whose first byte is the command code, looked up in
   * SipCommandType.byCode.
   */
  @Override
  public void onResponseReceived(SipConnection connection, SipMessage response) {
    if (response == null || response.getContent() == null) {
      return;
    }
    try {
      JSONObject data = new JSONObject(response.getContent());
      String payload = data.getString("data");
      String commandCodeHex = payload.substring(0, 2);
      SipCommandType commandType = SipCommandType.byCode.get(commandCodeHex);
      // An acknowledgement carries the acknowledged command's code in its second byte, so the
      // second switch dispatches on that. A code missing from byCode gives null, and switching on
      // null throws into the outer catch, leaving every field unchanged.
      switch (commandType) {
        case ACKNOWLEDGE_RESPONSE:
          commandCodeHex = data.getString("data").substring(2, 4);
          commandType = SipCommandType.byCode.get(commandCodeHex);
          break;
        default:
          break;
      }
      switch (commandType) {
        case FLOW_MONITOR_RATE_RESPONSE:
          // hex payload: flow meter number, then the flow value with its low byte first
          String parsedValue = payload.substring(2, 4);
          Integer.parseInt(parsedValue, 16);
          float flowRate = 0.0f;
          // For bytes E8 then 03, the reversed string is 03E8 = 1000, which becomes 1.0 after
          // dividing by 1000; that is then scaled for the unit, and litres multiply it by 60.
          parsedValue = payload.substring(6, 8) + payload.substring(4, 6);
          float rawFlow = Integer.parseInt(parsedValue, 16);
          try {
            flowRate = rawFlow / 1000.0f;
            switch (units) {
              case GALLONS:
                currentFlow = flowRate * FlowConversions.gallonsFactor;
                break;
              case LITRES:
                currentFlow = flowRate * 60;
                break;
              case METERS_CUBED:
                currentFlow = flowRate * FlowConversions.cubicMetersFactor;
                break;
            }
          } catch (Exception e) {
          }
          String flowReading = String.format("%.1f %s", currentFlow, units.getRateLabel());
          flowValueText.setText(flowReading);
          countdownText.setText(getString(R.string.flowUpdated));
          // Swaps the needle to match the new currentFlow.
          updateNeedle();
          break;
        case CURRENT_STATIONS_ACTIVE_RESPONSE:
          SipCommandResponse commandResponse = (SipCommandResponse) response;
          SIPCommand sipCommand = commandResponse.getCommand();
          SIPCommand responseDetails = SipCommandFactory.parse(commandResponse.getContent(), sipCommand);
          String stationIds = (String) responseDetails.getFields().get("activeStations");
          // from this station string get a list of ids
          ArrayList<Integer> stations = StationListParser.parseStations(stationIds);
          int value;
          // Example: a list [4] gives 4, [] gives 0, and [2, 5] gives 0 through the next check.
          if (stations.isEmpty()) {
            value = 0;
          } else {
            value = stations.get(0);
          }
          // more than one active station is treated as none
          if (stations.size() > 1) {
            value = 0;
          }
          activeStationId = value;
          // 0 leaves the status text to the Transitioning branch on the next tick.
          if (activeStationId == 0) {
            state = FlowState.Transitioning;
            break;
          }
          // The label names this fragment's station, not the active one.
          String stationName = AppModel.getInstance().stationManager.getStationWithNumber(stationId).getName();
          String irrigating = getString(R.string.irrigating);
          statusText.setText(String.format("%s %s", stationName, irrigating));
          break;
        case UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE:
          ParsedMessage parsed = parser.parse(payload);
          if (parsed.hasError) {
            // is this an error
            break;
          }
          // Only the first parsed message is examined.
          if (parsed.messages.get(0).getClass() == FlowValuesMessage.class) {
            FlowValuesMessage flowValues = (FlowValuesMessage) parsed.messages.get(0);
            switch (units) {
              case GALLONS:
                // flowValues is indexed from 0 while station numbers start at 1, so station 3
                // reads index 2.
                learnedFlowRate = flowValues.flowValues[stationId - 1] * FlowConversions.gallonsFactor;
                break;
              case LITRES:
                learnedFlowRate = flowValues.flowValues[stationId - 1] * 60;
                break;
              case METERS_CUBED:
                learnedFlowRate = flowValues.flowValues[stationId - 1] * FlowConversions.cubicMetersFactor;
                break;
            }
          } else if (parsed.messages.get(0).getClass() == ControllerStatusMessage.class) {
            ControllerStatusMessage status = (ControllerStatusMessage) parsed.messages.get(0);
            lowFlowPercent = status.lowFlowPercent;
            highFlowPercent = status.highFlowPercent;
            // Refreshes the low and high values for the new percents, which Initializing uses to
            // draw the meters and labels.
            computeFlowRanges();
          }
          break;
        default:
          break;
      }
    } catch (Exception je) {
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Read before any reply is decoded, so flows are converted and labelled in the user's chosen
    // unit.
    units = UserPreferences.getVolumeUnit();
    registerForUpdates();
    unregisterFromUpdates();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Stops the loop and drops the drawable references that addGaugeDrawables and updateNeedle
    // set.
    isPolling = false;
    backgroundDrawable = null;
    lowMeterDrawable = null;
    highMeterDrawable = null;
    needleDrawable = null;
    // handler is created only when polling starts, so it may still be null before the first
    // layout pass.
    if (handler != null) {
      handler.removeCallbacks(pollRunnable);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Any pause closes the dialog instead of keeping it for a later resume.
    this.dismiss();
  }

  /**
   * Removes the previous needle before adding the new one, so at most one needle sits on the
   * overlay, sized to the gauge measured during layout.
   */
  private void updateNeedle() {
    int needle = needleResourceId();
    if (needleDrawable != null) {
      gaugeOverlay.remove(needleDrawable);
    }
    needleDrawable = null;
    needleDrawable = ResourcesCompat.getDrawable(resources, needle, null);
    needleDrawable.setBounds(0, 0, gaugeWidth, gaugeHeight);
    gaugeOverlay.add(needleDrawable);
  }
}
