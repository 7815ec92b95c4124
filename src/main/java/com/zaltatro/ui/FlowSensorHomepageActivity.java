/*
 * Runs a flow-sensor settings screen. It shows the high and low flow thresholds, the alarm
 * actions, the settle time and the sensor calibration, and it drives the flow-learning procedure
 * through a presenter. User actions on the buttons, the seek bar and a shared wheel picker call
 * the presenter, which answers through the FlowSensorView callbacks; most callbacks switch to the
 * UI thread with runOnUiThread before touching widgets. Loading begins in onResume with
 * loadController, and a learn-status reply that arrives before the sensor data asks for that data.
 * While learning is active, a Handler asks for learn status again every 15 seconds until a cancel,
 * a finished-progress report or onPause clears the polling flag.
 */
package com.zaltatro.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.InputValidator;
import com.zaltatro.presenters.FlowSensorPresenter;
import com.zaltatro.presenters.FlowSensorPresenterImpl;
import com.zaltatro.util.format.TimeFormatter;
import com.zaltatro.views.FlowSensorView;
import com.zaltatro.rainbirdlib.model.FlowSensorModel;
import com.zaltatro.rainbirdlib.model.LearnedFlowStatus;
import com.zaltatro.rainbirdlib.model.FlowSensorStatus;
import com.zaltatro.rainbirdlib.model.Station;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Implements the presenter's view interface, the wheel picker listener and the seek bar listener
 * itself, so picker choices and settle-time drags arrive directly in this activity.
 */
public class FlowSensorHomepageActivity extends BaseActivity implements FlowSensorView, RBWheelPicker.WheelPickerListener,
        SeekBar.OnSeekBarChangeListener {

    private static final String TAG = FlowSensorHomepageActivity.class.getSimpleName();

    /**
     * Records which control opened the shared wheel picker, so onPickerSelected can tell whether
     * the chosen index is a sensor type or an alarm action; with NONE no case matches and a
     * selection only hides the panel.
     */
    enum PickerTarget
    {
        NONE,
        LOW_ALARM_ACTION,
        HIGH_ALARM_ACTION,
        FLOW_SENSOR
    }

    @BindView(R.id.cancelButton)
    Button cancelButton;

    @BindView(R.id.flowLearnButton)
    Button flowLearnButton;

    @BindView(R.id.saveButton)
    Button saveButton;

    @BindView(R.id.highThresholdMinusButton)
    Button highThresholdMinusButton;

    @BindView(R.id.highThresholdPlusButton)
    Button highThresholdPlusButton;

    @BindView(R.id.lowThresholdMinusButton)
    Button lowThresholdMinusButton;

    @BindView(R.id.lowThresholdPlusButton)
    Button lowThresholdPlusButton;

    @BindView(R.id.wheelPickerPanel)
    LinearLayout wheelPickerPanel;

    @BindView(R.id.alarmsText)
    TextView alarmsText;

    @BindView(R.id.flowHighThresholdTextView)
    TextView flowHighThresholdTextView;

    @BindView(R.id.flowHigherTextView)
    TextView flowHigherTextView;

    @BindView(R.id.flowLearnStatusTextView)
    TextView flowLearnStatusTextView;

    @BindView(R.id.flowLearnStatusTextView1)
    TextView flowLearnStatusTextView1;

    @BindView(R.id.flowLearnStatusTextView2)
    TextView flowLearnStatusTextView2;

    @BindView(R.id.flowLowThresholdTextView)
    TextView flowLowThresholdTextView;

    @BindView(R.id.flowLowerTextView)
    TextView flowLowerTextView;

    @BindView(R.id.setHighAlarmTextView)
    TextView setHighAlarmTextView;

    @BindView(R.id.setLowAlarmTextView)
    TextView setLowAlarmTextView;

    @BindView(R.id.settlingTimeTextView)
    TextView settlingTimeTextView;

    @BindView(R.id.flowLearnLayout)
    LinearLayout flowLearnLayout;

    /**
     * Display names shown on the sensor type button and in the picker, kept in the same order as
     * sensorTypeList; rebuilt from that list when an UNKNOWN entry is appended.
     */
    private String[] sensorTypes;

    private String[] alarmActions;

    @BindView(R.id.highAlarmActionButton)
    Button highAlarmActionButton;

    /**
     * Position of the current sensor type in sensorTypes, used to preselect the picker and to
     * label the sensor type button.
     */
    private int sensorIndex;

    /**
     * Index into alarmActions (0 to 2) taken from the loaded status; used only to preselect the
     * alarm-action picker.
     */
    private int lowAlarmAction;

    private int highAlarmAction;

    @BindView(R.id.lowAlarmActionButton)
    Button lowAlarmActionButton;

    @BindView(R.id.kfactorEditText)
    EditText kfactorEditText;

    @BindView(R.id.offsetEditText)
    EditText offsetEditText;

    @BindView(R.id.sensorTypeButton)
    Button sensorTypeButton;

    private FlowSensorModel.SensorType sensorType;

    @BindView(R.id.settlingTimeSeekBar)
    SeekBar settlingTimeSeekBar;

    @BindView(R.id.flowSensorParamLayout)
    LinearLayout flowSensorParamLayout;

    @BindView(R.id.relearnFlowLayout)
    LinearLayout relearnFlowLayout;

    /**
     * Set in the finally block of onFlowSensorDataLoaded even when filling the widgets failed;
     * decides whether a learn-status reply just closes the dialog or first loads the sensor data.
     */
    private boolean dataLoaded = false;

    /**
     * Gate read by pollRunnable and schedulePoll; clearing it ends the loop at the next tick
     * without removing an already queued callback.
     */
    private boolean polling = false;

    /**
     * Whether a learn run is believed active; it decides whether the learn button cancels or
     * starts, and whether polling resumes in onResume.
     */
    private boolean flowLearning = false;

    /**
     * Set by the first learn-status reply; onResume uses it to choose between a full controller
     * load and only resuming polling.
     */
    private boolean flowDataReceived = false;

    /**
     * Last parsed calibration values passed to saveFlowSensorSettings; applySensorSettings resets
     * them to 0 before parsing, so a failed kFactor parse leaves 0, which is below the 0.001
     * minimum and raises a range error.
     */
    private float kFactor = 0;

    private float offset = 0;

    /**
     * Created with this view during field initialisation, so the presenter exists before onCreate
     * runs.
     */
    private FlowSensorPresenter controller = new FlowSensorPresenterImpl(this);

    private long controllerId = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so
     * pollRunnable runs on the UI thread.
     */
    private Handler handler = new Handler();

    private PickerTarget pickerTarget = PickerTarget.NONE;

    private RBWheelPicker wheelPicker;

    private ArrayList<String> sensorTypeList = new ArrayList<String>();

    /**
     * Set when the user confirms a learn or returns OK from the per-zone screen; together with
     * notificationPrompted it limits the notification prompt to at most one showing per activity
     * instance.
     */
    private boolean learnRequested = false;

    private boolean notificationPrompted = false;

    /**
     * Each tick asks for learn status and posts itself again, so status arrives every 15 s while
     * polling is true; checking the flag first makes a tick that fires after stopPolling do
     * nothing.
     */
    private Runnable pollRunnable = new Runnable() {
        public void run() {
            if (polling)
            {
                requestFlowData();
                schedulePoll();
            }
        }
    };

    /**
     * Only the displayed text is rounded and clamped; the presenter's value is left as it is. The
     * percent is rounded to the nearest multiple of 5 and then held within 105..200, e.g. 122
     * gives 24.4, rounds to 24 and shows 120%, while 212 becomes 210 and is clamped to 200%.
     */
    private void setHighThresholdPercent(int percent) {
        percent = (int) (Math.round(percent / 5.0) * 5);
        if (percent < 105)
            percent = 105;
        else if (percent > 200)
            percent = 200;
        flowHighThresholdTextView.setText(String.format("%d%%", percent));
    }

    /**
     * Same rounding as the high threshold but held within 5..95, e.g. 3 gives 0.6, rounds to 1,
     * becomes 5 and shows 5%; 98 gives 19.6, rounds to 20, becomes 100 and is clamped to 95%.
     */
    private void setLowThresholdPercent(int percent) {
        percent = (int) (Math.round(percent / 5.0) * 5);
        if (percent < 5)
            percent = 5;
        else if (percent > 95)
            percent = 95;
        flowLowThresholdTextView.setText(String.format("%d%%", percent));
    }

    /**
     * Matches by display name and returns -1 when the name is not in the list, which
     * onFlowSensorDataLoaded handles by appending an UNKNOWN entry.
     */
    private int indexOfSensorType(FlowSensorModel.SensorType flowSensorType) {
        return sensorTypeList.indexOf(flowSensorType.displayName);
    }

    /**
     * Shows a loading dialog before asking for learn status; onFlowLearnStatus closes it at once
     * when data is already loaded, and otherwise it stays up until the sensor data arrives.
     */
    private void requestFlowData() {
        showProgressDialog(getString(R.string.loading));
        controller.requestFlowLearnStatus();
    }

    /**
     * Validates the calibration fields and then sends kFactor and offset. The accepted kFactor
     * range is 0.001..999.99 and the accepted offset range is -99.999..99.999. For a sensor
     * category of NONE, validation is skipped and the previous kFactor and offset are sent as they
     * are. Any exception closes the progress dialog and is reported to analytics instead of
     * propagating.
     */
    private void applySensorSettings() {
        float kFactorMin = 0.001f;
        float kFactorMax = 999.99f;
        float offsetMin = -99.999f;
        float offsetMax = 99.999f;

        try {
            sensorIndex = indexOfSensorType(sensorType);
            // For types that use default calibration, the fields are overwritten with 1.0 and 0.0
            // first, so those are the values parsed and sent.
            boolean kFactorAuto = controller.usesDefaultCalibration(sensorType.typeId);

            if(kFactorAuto) {
                // String.format and the NumberFormat parse below both use the default locale, so a
                // comma-decimal locale writes "1,0" and parses it back as 1.0.
                kfactorEditText.setText(String.format("%.1f", 1.0f));
                offsetEditText.setText(String.format("%.1f", 0.0f));
            }

            sensorTypeButton.setText(sensorTypes[sensorIndex]);

            if(sensorType.getCategory() != FlowSensorModel.SensorCategory.NONE) {
                updateParamVisibility(sensorType);

                // InputValidator is used through static calls, so reset clears the fields and
                // errors of an earlier attempt before the two fields are registered again.
                InputValidator.reset();
                InputValidator.addRequiredField(kfactorEditText, this);
                InputValidator.addRequiredField(offsetEditText, this);

                if(InputValidator.checkRequired(kfactorEditText) &&
                        InputValidator.checkRequired(offsetEditText)) {
                    // results are not used here
                }

                kFactor = 0;
                offset = 0;

                try {
                    // NumberFormat.parse throws ParseException when the text does not start with a
                    // number, for example when it is empty; if the kFactor parse fails, offset is
                    // not parsed and stays 0.
                    kFactor = NumberFormat.getInstance().parse(kfactorEditText.getText().toString()).floatValue();
                    offset = NumberFormat.getInstance().parse(offsetEditText.getText().toString()).floatValue();
                }
                catch (Exception nfe){
                    InputValidator.addError(getString(R.string.requiredFields));
                }

                // For example, 1000 is above 999.99 and 0.0005 is below 0.001, so both are
                // rejected and the field is marked invalid.
                if(kFactor < kFactorMin || kFactor > kFactorMax) {
                    InputValidator.addError(getString(R.string.validKFactorRange));
                    InputValidator.markInvalid(kfactorEditText, this);
                }

                if(offset < offsetMin || offset > offsetMax) {
                    InputValidator.addError(getString(R.string.validOffsetRange));
                    InputValidator.markInvalid(offsetEditText, this);
                }

                // Any error returns before sendFlowSettings, so nothing is sent and the user sees
                // the validation errors.
                if(InputValidator.hasErrors()) {
                    InputValidator.addError(getString(R.string.requiredFields));
                    onValidationError();
                    return;

                }

                flowSensorParamLayout.setVisibility(View.VISIBLE);

            } else {
                flowSensorParamLayout.setVisibility(View.GONE);
            }

            // Reached both for a validated sensor and for a NONE-category sensor.
            sendFlowSettings();
        }
        catch(Exception ex) {
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "onSetFlowSensor", ex);

        }
    }

    /**
     * Switches the screen between learning and idle. While learning, it shows progress text, turns
     * the learn button into cancel, disables every editing control and hides the picker and
     * relearn layout. When learning is reported as complete, it also pushes each enabled station's
     * flow settings and then sends them in one batch. When idle, it re-enables the controls and
     * shows either the relearn layout or the learn button.
     */
    private void updateLearnUi(FlowSensorStatus status, int flowSettlingSeconds, int zone, float flowRate) {
        if(status.isLearningFlow)
        {
            // Callers other than onFlowZoneUpdate pass 0 here, so they get the starting message
            // instead of the rate, time and zone lines.
            if(flowSettlingSeconds > 0)
            {
                String time = TimeFormatter.formatDuration(flowSettlingSeconds);
                flowLearnStatusTextView1.setVisibility(View.VISIBLE);
                flowLearnStatusTextView2.setVisibility(View.VISIBLE);
                // The rate is shown with two decimals, so 3.456 is shown as 3.46 GPM.
                flowLearnStatusTextView.setText(String.format("%s %.2f GPM", getString(R.string.currentFlowRate), flowRate));
                flowLearnStatusTextView1.setText(String.format("%s %s", getString(R.string.timeRemaining), time));
                flowLearnStatusTextView2.setText(String.format("Zone %d", zone));
            }
            else
            {
                flowLearnStatusTextView.setText(getString(R.string.learnFlowStarting));
            }

            flowLearnButton.setText(getString(R.string.cancelLearn));
            flowLearnButton.setVisibility(View.VISIBLE);
            saveButton.setEnabled(false);
            highAlarmActionButton.setEnabled(false);
            lowAlarmActionButton.setEnabled(false);
            settlingTimeSeekBar.setEnabled(false);
            sensorTypeButton.setEnabled(false);
            highThresholdPlusButton.setEnabled(false);
            highThresholdMinusButton.setEnabled(false);
            lowThresholdMinusButton.setEnabled(false);
            lowThresholdPlusButton.setEnabled(false);
            wheelPickerPanel.setVisibility(View.GONE);
            relearnFlowLayout.setVisibility(View.GONE);
            alarmsText.setVisibility(View.VISIBLE);
            flowLearnStatusTextView.setVisibility(View.VISIBLE);

            LearnedFlowStatus learnedFlowStatus = (LearnedFlowStatus)status;

            // Each enabled station is sent with the status thresholds and settle time; its learned
            // rate is cast to int, so 12.7 is sent as 12.
            if(learnedFlowStatus.allFlowLearned())
            {
                // all flow learned: send each enabled station's flow settings
                for(Station station: status.getEnabledStations())
                {
                    controller.setStationFlow(
                            station.getStationNumber(),
                            true,
                            (int)station.getFlowSettings().flowRate,
                            0,
                            status.flowLowThreshold,
                            status.flowHighThreshold,
                            status.flowHighSettleTime,
                            false, true,
                            station.getFlowSettings().lowLimit,
                            station.getFlowSettings().highLimit);
                }

                // Called after the loop so every station's values, queued by setStationFlow, go
                // out together.
                controller.sendStationFlows();
            }
        }
        else
        {
            saveButton.setEnabled(true);
            highAlarmActionButton.setEnabled(true);
            lowAlarmActionButton.setEnabled(true);
            settlingTimeSeekBar.setEnabled(true);
            sensorTypeButton.setEnabled(true);
            highThresholdPlusButton.setEnabled(true);
            highThresholdMinusButton.setEnabled(true);
            lowThresholdMinusButton.setEnabled(true);
            lowThresholdPlusButton.setEnabled(true);

            // After a partial or full learn, the relearn layout takes the place of the alarm text,
            // the status lines and the learn button.
            if(status.partialFlowLearned()) {
                relearnFlowLayout.setVisibility(View.VISIBLE);
                alarmsText.setVisibility(View.GONE);
                flowLearnStatusTextView.setVisibility(View.GONE);
                flowLearnStatusTextView1.setVisibility(View.GONE);
                flowLearnStatusTextView2.setVisibility(View.GONE);

                flowLearnButton.setVisibility(View.GONE);

                // The prompt appears only after a learn requested from this activity finishes with
                // all flow learned; notificationPrompted is set before showing it, so later status
                // updates do not show it again.
                if(learnRequested && !notificationPrompted && status.allFlowLearned())
                {
                    notificationPrompted = true;
                    showNotificationPrompt();
                }
            }
            else {
                flowLearnStatusTextView.setVisibility(View.VISIBLE);
                flowLearnStatusTextView1.setVisibility(View.GONE);
                flowLearnStatusTextView2.setVisibility(View.GONE);

                flowLearnButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void schedulePoll() {
        if(polling) {
            // The delay is 15000 ms, so one learn-status request goes out every 15 seconds while
            // polling lasts.
            handler.postDelayed(pollRunnable, 15000);
        }
    }

    private void sendFlowSettings() {
        showProgressDialog(getString(R.string.sendingRequest));
        controller.saveFlowSensorSettings(kFactor, offset);
    }

    /**
     * removeCallbacks clears any queued tick, so starting never leaves two runnables posted. The
     * first request comes only after 15 s, which is why onFlowLearnStatus and onResume call
     * requestFlowData right before this.
     */
    private void startPolling() {
        if(!polling) {
            polling = true;
            handler.removeCallbacks(pollRunnable);
            schedulePoll();
        }
    }

    /**
     * Only clears the flag; a tick already queued still fires once but does nothing, and onResume
     * can start polling again.
     */
    private void stopPolling() {
        polling = false;
    }

    /**
     * For a NONE category it also empties the calibration fields along with hiding them.
     */
    private void updateParamVisibility(FlowSensorModel.SensorType flowSensorType) {
        if(flowSensorType.getCategory() != FlowSensorModel.SensorCategory.NONE) {
            flowSensorParamLayout.setVisibility(View.VISIBLE);
        } else {
            flowSensorParamLayout.setVisibility(View.GONE);
            kfactorEditText.setText("");
            offsetEditText.setText("");
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {

    }

    /**
     * Fills every widget from the controller status on the UI thread and marks data as loaded.
     */
    @Override
    public void onFlowSensorDataLoaded(final FlowSensorStatus status) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    setHighThresholdPercent(status.flowHighThreshold);
                    setLowThresholdPercent(status.flowLowThreshold);
                    settlingTimeTextView.setText(String.format(getString(R.string.minutes), status.flowHighSettleTime));
                    // The seek bar is 0-based while minutes start at 1, matching
                    // onProgressChanged, which adds 1; setProgress calls onProgressChanged when
                    // the value changes, which sends the same minutes back to the presenter.
                    settlingTimeSeekBar.setProgress(status.flowHighSettleTime - 1);

                    sensorIndex = (status.flowSensorType >= 1 ? status.flowSensorType - 1 : 0);

                    lowAlarmAction = status.flowLowAction;
                    highAlarmAction = status.flowHighAction;
                    sensorType = FlowSensorModel.SensorType.fromTypeId(status.flowSensorType);

                    updateParamVisibility(sensorType);

                    sensorIndex = indexOfSensorType(sensorType);

                    // A type id whose display name is not in the list gets an UNKNOWN entry
                    // appended, and the array is rebuilt so the button and picker can show it.
                    if(sensorIndex < 0) {
                        sensorTypeList.add(new String("UNKNOWN"));
                        sensorIndex = sensorTypeList.size() - 1;
                        sensorTypes = sensorTypeList.toArray(new String[0]);
                    }
                    sensorTypeButton.setText(sensorTypes[sensorIndex]);
                    // The action values are used directly as indexes into the three-entry
                    // alarmActions, so a value outside 0..2 throws and ends in the catch block.
                    lowAlarmActionButton.setText(alarmActions[status.flowLowAction]);
                    highAlarmActionButton.setText(alarmActions[status.flowHighAction]);

                    // "%02.4f" always gives four decimals, so 1.5 shows as 1.5000.
                    kfactorEditText.setText(String.format("%02.4f", status.flowSensorKFactor));
                    offsetEditText.setText(String.format("%02.4f", status.flowSensorOffset));

                }
                catch(Exception ex) {
                    ZaltaTro.sendAnalyticsException(TAG, "onFlowSensorDataLoaded", ex);
                }
                finally {
                    // Runs even when filling failed partway, so the dialog always closes and later
                    // learn-status replies no longer reload the data.
                    dataLoaded = true;
                    cancelProgressDialog();
                }
            }});
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onRequestDone() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cancelProgressDialog();
            }});
    }

    @Override
    public void onLearnFlowStarted(final FlowSensorStatus status) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cancelProgressDialog();
                // Zeros make updateLearnUi show the starting message; polling then takes over the
                // status updates.
                updateLearnUi(status, 0, 0, 0);
                flowLearning = true;
                startPolling();
            }});
    }

    /**
     * The first reply sets flowDataReceived. If the sensor data has not loaded yet, it is
     * requested now and the loading dialog stays up until it arrives. If learning is active but
     * not polling, one request goes out at once and polling starts.
     */
    @Override
    public void onFlowLearnStatus(FlowSensorStatus status) {
        flowDataReceived = true;

        if(dataLoaded) {
            cancelProgressDialog();
        } else {
            controller.loadFlowSensorData();
        }

        if(flowLearning)
        {
            if(!polling) {
                requestFlowData();
                startPolling();
            }
        }
    }

    @Override
    public void onFlowRateUpdate(int zone, float flowRate) {

    }

    @Override
    public void onLearnFlowCancelled(final FlowSensorStatus status) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cancelProgressDialog();
                flowLearning = false;
                // The not-learning branch of updateLearnUi changes only visibility and enabled
                // state, so this text and the button label set here stay as they are.
                flowLearnStatusTextView.setText(R.string.flowHasNotBeenLearned);
                flowLearnButton.setText(getString(R.string.learnFlow));
                updateLearnUi(status, 0, 0, 0);
            }});
    }

    @Override
    public void onCommunicationFailure(final String message) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cancelProgressDialog();
                // The progress dialog is closed first, then the presenter's message is shown in a
                // failure dialog.
                showCommunicationFailureDialog(message);
            }});
    }

    public void cancelButtonClick(View view) {
        finish();
    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onOperationComplete() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cancelProgressDialog();
            }});
    }

    @Override
    public void onProgressUpdate(int percent) {
    }

    @Override
    public void onFlowZoneUpdate(final FlowSensorStatus status, final int zone, final int flowSettlingSeconds, final float flowRate) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cancelProgressDialog();
                updateLearnUi(status, flowSettlingSeconds, zone, flowRate);
            }});
    }

    @Override
    public void onMessageReceived(String message) {

    }

    /**
     * requestCode is not checked, so any OK result, such as one from the per-zone flow rate
     * screen, marks learning as active and requested and asks the presenter to refresh its
     * learning state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            flowLearning = true;
            learnRequested = true;
            controller.refreshFlowLearning();
        }
    }

    /**
     * Binds the views, wires the listeners, fills the sensor and alarm lists and reads the
     * controller id; loading itself waits for onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_flow_sensors);

        ButterKnife.bind(this);

        wheelPicker = (RBWheelPicker)findViewById(R.id.wheelPicker);

        cancelButton.setText(getString(R.string.back));
        saveButton.setText(getString(R.string.action_save));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        settlingTimeSeekBar.setOnSeekBarChangeListener(this);

        wheelPicker.listener = this;

        TextView toolbarTitle = ((TextView)findViewById(R.id.toolbarTitle));
        toolbarTitle.setText(getString(R.string.flowSensor));

        flowHigherTextView.setText(getString(R.string.ifFlowHigherThan));
        flowLowerTextView.setText(getString(R.string.ifFlowLowerThan));
        setHighAlarmTextView.setText(getString(R.string.thenSetAlarmTo));
        setLowAlarmTextView.setText(getString(R.string.thenSetAlarmTo));

        // This order fixes the picker indexes: onPickerSelected passes the chosen index plus 1 to
        // requiresSensorChangeWarning, so MJ100B at index 0 is checked as 1.
        sensorTypes = new String[] {
                FlowSensorModel.SensorType.MJ100B.displayName,
                FlowSensorModel.SensorType.FS100P.displayName,
                FlowSensorModel.SensorType.FS150P.displayName,
                FlowSensorModel.SensorType.FS200P.displayName,
                FlowSensorModel.SensorType.FS300P.displayName,
                FlowSensorModel.SensorType.FS400P.displayName,
                FlowSensorModel.SensorType.FS100B.displayName,
                FlowSensorModel.SensorType.FS150B.displayName,
                FlowSensorModel.SensorType.FS200B.displayName,
                FlowSensorModel.SensorType.OTHER.displayName,
                FlowSensorModel.SensorType.CST_1_INCH.displayName,
                FlowSensorModel.SensorType.CST_1_5_INCH.displayName,
                FlowSensorModel.SensorType.CST_2_INCH.displayName,
                FlowSensorModel.SensorType.CST_3_INCH.displayName,
        };

        Collections.addAll(sensorTypeList, sensorTypes);

        // The index order (0 to 2) is the action value stored in flowLowAction and flowHighAction
        // and passed to setLowAlarmAction and setHighAlarmAction.
        alarmActions = new String[] {
                getString(R.string.alarmOnly),
                getString(R.string.skipProblem),
                getString(R.string.skipZone)
        };

        // A saved state takes precedence over the launching intent, so the id survives recreation;
        // 0 is used when neither has it.
        controllerId = savedInstanceState != null ?
                savedInstanceState.getLong("ControllerExtra", 0) :
                getIntent().getLongExtra("ControllerExtra", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putLong("ControllerExtra", controllerId);
    }


    public void onEditFlowRatePerZone(View view) {
        // Passes the same controller id along; the result comes back to onActivityResult.
        Intent intent = new Intent(FlowSensorHomepageActivity.this, FlowRatesPerZoneHomepageActivity.class);
        intent.putExtra("ControllerExtra", controllerId);
        startActivityForResult(intent, 0);
    }

    public void onHighMinus(View view) {
        // The presenter holds the threshold value; the activity only shows its rounded and clamped
        // form.
        int percent = controller.decrementHighThreshold();
        setHighThresholdPercent(percent);
    }

    public void onHighPlus(View view) {
        try {
            int percent = controller.incrementHighThreshold();
            setHighThresholdPercent(percent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts as a toggle. While learning, it cancels and stops polling at once. Otherwise it starts
     * a learn only after the user confirms, and polling begins later in onLearnFlowStarted.
     */
    public void onLearnFlow(View view) {
        if(flowLearning)
        {
            showProgressDialog();
            controller.cancelLearnFlow();
            stopPolling();
        }
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle(getString(R.string.learnFlow));
            builder.setMessage(getString(R.string.learnFlowPrompt));
            builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener(){
                @Override
                public void onClick( DialogInterface dialog, int id ) {
                    showProgressDialog();
                    learnRequested = true;
                    controller.startLearnFlow();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
                @Override
                public void onClick( DialogInterface dialog, int id ) {
                }
            });

            builder.show();
        }
    }

    public void onLowMinus(View view) {
        int percent = controller.decrementLowThreshold();
        setLowThresholdPercent(percent);
    }

    public void onLowPlus(View view) {
        int percent = controller.incrementLowThreshold();
        setLowThresholdPercent(percent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the status loop while the screen is hidden; onResume restarts it if learning is
        // still active.
        stopPolling();
    }

    public void onPickerCancelled(View view) {
        wheelPickerPanel.setVisibility(View.GONE);
    }

    /**
     * Applies the wheel picker choice to whichever control opened it, always hiding the panel
     * first; exceptions are reported to analytics.
     */
    public void onPickerSelected(View view) {
        try {
            wheelPickerPanel.setVisibility(View.GONE);

            switch(pickerTarget) {
                case FLOW_SENSOR:
                    // sensorType is set before the warning dialog, and the warning check uses the
                    // 1-based position, e.g. index 2 is checked as 3.
                    sensorType = FlowSensorModel.SensorType.fromDisplayName(sensorTypeList.get(wheelPicker.selectedIndex));

                    if(controller.requiresSensorChangeWarning(wheelPicker.selectedIndex+1)) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(FlowSensorHomepageActivity.this );
                        builder.setTitle(getString(R.string.warning));
                        builder.setMessage(getString(R.string.flowSensorPrompt));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                                // Confirming the change clears flowLearning before the new
                                // settings are validated and sent.
                                flowLearning = false;
                                applySensorSettings();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick( DialogInterface dialog, int id ) {
                            }
                        });

                        builder.show();
                    }
                    else {
                        applySensorSettings();
                    }
                    break;
                case LOW_ALARM_ACTION:
                    // The picker index is used directly as the alarm action value for the
                    // presenter.
                    lowAlarmActionButton.setText(alarmActions[wheelPicker.selectedIndex]);
                    controller.setLowAlarmAction(wheelPicker.selectedIndex);
                    break;
                case HIGH_ALARM_ACTION:
                    highAlarmActionButton.setText(alarmActions[wheelPicker.selectedIndex]);
                    controller.setHighAlarmAction(wheelPicker.selectedIndex);
                    break;
            }
        }
        catch(Exception ex) {
            ZaltaTro.sendAnalyticsException(TAG, "onPickerSelected", ex);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The 0-based progress becomes minutes starting at 1, e.g. progress 4 sends 5 minutes;
        // this also runs for programmatic changes from setProgress.
        int minutes = progress + 1;
        controller.setSettleTime(minutes);
        settlingTimeTextView.setText(String.format(getString(R.string.minutes), minutes));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Until a learn-status reply has arrived, each resume shows a dialog and loads the
        // controller by id; after that, a resume only restarts polling when a learn is active.
        if (flowDataReceived) {
            if(flowLearning)
            {
                if (!polling) {
                    requestFlowData();
                    startPolling();
                }
            }
        } else {
            showProgressDialog();
            controller.loadController(controllerId);
        }
    }

    public void onSensorTypeSelect(View view) {
        pickerTarget = PickerTarget.FLOW_SENSOR;
        wheelPicker.setDataItems(Arrays.asList(sensorTypes));
        // Preselects the current sensor so the picker opens on it.
        wheelPicker.setSelectedItemPosition(sensorIndex);
        wheelPickerPanel.setVisibility(View.VISIBLE);
    }

    public void onSetHighAlarmAction(View view) {
        pickerTarget = PickerTarget.HIGH_ALARM_ACTION;
        // showAlarmActionPicker loads the alarm list first, so the position set next applies to
        // that list.
        showAlarmActionPicker();
        wheelPicker.setSelectedItemPosition(highAlarmAction);
    }

    public void onSetLowAlarmAction(View view) {
        pickerTarget = PickerTarget.LOW_ALARM_ACTION;
        showAlarmActionPicker();
        wheelPicker.setSelectedItemPosition(lowAlarmAction);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Turns flow notifications on only if the user answers yes; no does nothing.
     */
    public void showNotificationPrompt() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.flowAlarmNotifications));
        builder.setMessage(getString(R.string.flowNotificationsPrompt));
        builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener(){
            @Override
            public void onClick( DialogInterface dialog, int id ) {
                controller.setFlowNotificationsEnabled(true);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
            @Override
            public void onClick( DialogInterface dialog, int id ) {
            }
        });

        builder.show();
    }

    public void onSaveClicked() {
        applySensorSettings();
    }

    public void showAlarmActionPicker() {
        wheelPicker.setDataItems(Arrays.asList(alarmActions));
        wheelPickerPanel.setVisibility(View.VISIBLE);
    }

    /**
     * A progress value of 255 marks learning as not running; any other value marks it active and
     * starts polling if needed. When 255 arrives while flowLearning was still true, the learn has
     * just ended, so the sensor data is reloaded before the flag and polling are cleared and the
     * idle UI is shown.
     */
    @Override
    public void onFlowLearnProgress(final FlowSensorStatus status) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cancelProgressDialog();

                // a progress other than 255 means flow learning is running
                if(status.flowLearnProgress != 255)  {
                    flowLearning = true;
                    if(!polling)
                        startPolling();
                }
                else {
                    if(flowLearning) {
                        showProgressDialog();
                        controller.loadFlowSensorData();
                    }
                    flowLearning = false;
                    stopPolling();
                    updateLearnUi(status, 0, 0, 0.0f);
                }
            }});
    }

}
