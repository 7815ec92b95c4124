/*
 * Shows and edits one controller's flow sensor settings: sensor type, K-factor and offset, high
 * and low alarm thresholds and actions, settling time, and the flow learning run. Screen actions
 * call flowSensorPresenter, and the presenter answers through the FlowSensorView callbacks, most
 * of which switch to the UI thread with runOnUiThread before touching views. One wheel picker
 * panel serves both the alarm-action choice and the sensor-type choice, and pickerTarget records
 * which of them it is serving. During a learn, a Handler re-posts a status refresh every
 * learnTimeoutMs. The flags learnInProgress, timerRunning and awaitingLearnResult decide when
 * polling stops, when learned flow is saved and when the notification prompt appears.
 */
package com.zaltatro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.EditText;


import app.ui.binding.FlowSensorsBinding;

import callbacks.FlowSensorView;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.presenter.BasePresenterImpl;
import com.zaltatro.presenter.FlowSensorPresenter;
import com.zaltatro.presenter.NewFlowSensorPresenterImpl;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFlowSensor;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Listens to wheel picker item changes and to the settling-time seek bar, and receives presenter
 * results as the FlowSensorView.
 */
public class NewFlowSensorHomepageActivity extends BaseActivity implements FlowSensorView, RBWheelPicker.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = NewFlowSensorHomepageActivity.class.getSimpleName();
    FlowSensorsBinding binding;
    // Views NewFlowSensorHomepageActivity_ViewBinding binds (the screen itself works through binding).
    TextView flowHigherTextView, flowLowerTextView, flowLearnStatusTextView, flowLearnStatusTextView1, flowLearnStatusTextView2, setHighAlarmTextView, setLowAlarmTextView, flowHighThresholdTextView, flowLowThresholdTextView, settlingTimeTextView, alarmsText;
    SeekBar settlingTimeSeekBar;
    Button cancelButton, saveButton, highAlarmActionButton, lowAlarmActionButton, sensorTypeButton, flowLearnButton, highThresholdPlusButton, highThresholdMinusButton, lowThresholdMinusButton, lowThresholdPlusButton;
    LinearLayout wheelPickerPanel, flowLearnLayout, relearnFlowLayout, flowSensorParamLayout;
    EditText kfactorEditText, offsetEditText;
    /**
     * lowAlarmAction and highAlarmAction hold the controller's action indices and only preselect
     * the picker. selectedSensorIndex is a position in sensorNameList, but onItemSelected
     * overwrites it on every wheel move, whichever list the picker is showing.
     */
    private int lowAlarmAction, highAlarmAction, selectedSensorIndex;

    private String[] alarmActionLabels;
    private String[] sensorNames;
    /**
     * The refresh loop re-polls learn status every 17000 ms, which is 17 seconds.
     */
    private final int learnTimeoutMs = 17000, settlingStep = 1;

    /**
     * flowDataLoaded stops onControllerLoaded from requesting the sensor data a second time.
     * timerRunning guards the refresh loop. controllerLoaded lets onResume skip reloading the
     * controller.
     */
    private boolean flowDataLoaded = false, timerRunning = false, learnInProgress = false, controllerLoaded = false;

    // Flow Sensor settings
    private RBFlowSensor.FlowSensorType flowSensorType;
    /**
     * These hold the last parsed or chosen values that are passed to saveFlowSensor. They are
     * reset to 0 before each parse, so a failed parse leaves 0, and the K-factor range check then
     * rejects it.
     */
    private float kFactor = 0, flowOffset = 0;
    /**
     * The presenter is built with this activity as its view, so its results arrive in the
     * FlowSensorView methods further down.
     */
    private final FlowSensorPresenter flowSensorPresenter = new NewFlowSensorPresenterImpl(this);
    /**
     * The Handler is created during activity construction, so it posts to the main thread. It is
     * used only to post refreshRunnable.
     */
    private final Handler handler = new Handler();

    private PickerTarget pickerTarget = PickerTarget.NONE;
    /**
     * This raw list mirrors sensorNames so indexOf can find a type's position, and it can grow by
     * an appended unknown label.
     */
    private final ArrayList sensorNameList = new ArrayList();
    /**
     * Set when this screen starts a learn. It stays true until the first finished state that has
     * partial flow learned, so the save and the notification prompt happen once.
     */
    private boolean awaitingLearnResult = false;
    /**
     * Set when the notification prompt is due, and cleared when the prompt is shown or answered.
     */
    private boolean notificationPromptPending = false;

    /**
     * Replaced in onCreate from UnitPreferences. It selects the conversion and the unit label in
     * showLearningProgress.
     */
    RBConstants.FlowUnits flowUnits = RBConstants.FlowUnits.GALLONS;

    /**
     * NONE means onPickerSelected only hides the panel.
     */
    enum PickerTarget {NONE, LOW_ALARM_ACTION, HIGH_ALARM_ACTION, FLOW_SENSOR}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view access in this class goes through binding, not through the individual view
        // fields declared above.
        binding = FlowSensorsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Log.d(TAG, "FLOW SENSOR ACTIVITY New activity_homepage_flow_sensors");

        // Read once per creation, so a units change made while this screen is open shows up only
        // after it is recreated.
        flowUnits = UnitPreferences.getFlowUnits();

        binding.mainLayout.cancelButton.setText(getString(R.string.back));
        binding.mainLayout.saveButton.setText(getString(R.string.action_save));
        binding.mainLayout.saveButton.setOnClickListener(this::onSaveClicked);
        binding.mainLayout.cancelButton.setOnClickListener(this::onBackClicked);
        binding.settlingTimeSeekBar.setOnSeekBarChangeListener(this);
        binding.wheelPicker.selectionListener = this;
        binding.mainLayout.toolbarTitle.setText(getString(R.string.flowSensor));
        binding.flowHigherTextView.setText(getString(R.string.ifFlowHigherThan));
        binding.flowLowerTextView.setText(getString(R.string.ifFlowLowerThan));
        binding.setHighAlarmTextView.setText(getString(R.string.thenSetAlarmTo));
        binding.setLowAlarmTextView.setText(getString(R.string.thenSetAlarmTo));

        // This order is the picker's display order. onPickerSelected maps a position back to a
        // type by name through sensorNameList, and it passes position + 1 to
        // changingFlowSensorWithLearning.
        sensorNames = new String[]{
                RBFlowSensor.FlowSensorType.OTHER.name,
                RBFlowSensor.FlowSensorType.UFS100.name,
                RBFlowSensor.FlowSensorType.UFS150.name,
                RBFlowSensor.FlowSensorType.UFS200.name,
                RBFlowSensor.FlowSensorType.FS100P.name,
                RBFlowSensor.FlowSensorType.FS150P.name,
                RBFlowSensor.FlowSensorType.FS200P.name,
                RBFlowSensor.FlowSensorType.FS300P.name,
                RBFlowSensor.FlowSensorType.FS400P.name,
                RBFlowSensor.FlowSensorType.FS100B.name,
                RBFlowSensor.FlowSensorType.FS150B.name,
                RBFlowSensor.FlowSensorType.FS200B.name,
                RBFlowSensor.FlowSensorType.MJ100B.name,
                RBFlowSensor.FlowSensorType.CST_1_INCH.name,
                RBFlowSensor.FlowSensorType.CST_1_5_INCH.name,
                RBFlowSensor.FlowSensorType.CST_2_INCH.name,
                RBFlowSensor.FlowSensorType.CST_3_INCH.name

        };
        // Kept as a list so findSensorIndex can use indexOf and onFlowSensorDataLoaded can append
        // an unknown entry.
        Collections.addAll(sensorNameList, sensorNames);
        // The index into this array is the action value. The picker position is passed straight to
        // the presenter, and controller.flowLowAction and controller.flowHighAction index this
        // array, so a value outside 0..2 throws inside onFlowSensorDataLoaded's try.
        alarmActionLabels = new String[]{
                getString(R.string.alarmOnly),
                getString(R.string.skipProblem),
                getString(R.string.skipZone)
        };
    }

    // ──────────────────────────────────────────────────────────────────────
    // User interaction
    // ──────────────────────────────────────────────────────────────────────

    private void onSaveClicked(View v) {
        // Validates the K-factor and offset only for sensor types that need them, then saves.
        saveIfValid();
    }

    private void onBackClicked(View v) {
        // Closes the screen without calling saveIfValid.
        finish();
    }

    /**
     * Behaves the same as onBackClicked.
     */
    public void cancelButtonClick(View v) {
        finish();
    }

    public void onPickerCancelled(View v) {
        // Only hides the panel. pickerTarget is unchanged, and selectedSensorIndex keeps any
        // position onItemSelected recorded while the wheel was scrolled.
        binding.wheelPickerPanel.setVisibility(View.GONE);
    }

    public void onPickerSelected(View v) {
        // Wrapped so that an out-of-range picker position or a presenter failure is sent to
        // analytics instead of crashing the screen.
        try {
            binding.wheelPickerPanel.setVisibility(View.GONE);
            switch (pickerTarget) {
                case LOW_ALARM_ACTION:
                    // The wheel position equals the action index, because showAlarmActionPicker
                    // loaded alarmActionLabels in their fixed order.
                    binding.lowAlarmActionButton.setText(alarmActionLabels[binding.wheelPicker.selectedPosition]);
                    flowSensorPresenter.setLowAlarmAction(binding.wheelPicker.selectedPosition);
                    break;
                case HIGH_ALARM_ACTION:
                    binding.highAlarmActionButton.setText(alarmActionLabels[binding.wheelPicker.selectedPosition]);
                    flowSensorPresenter.setHighAlarmAction(binding.wheelPicker.selectedPosition);
                    break;
                case FLOW_SENSOR:
                    // The type is resolved from the selected label, so it follows the order of
                    // sensorNameList, including an appended unknown entry.
                    flowSensorType = RBFlowSensor.FlowSensorType.sensorForName((String) sensorNameList.get(binding.wheelPicker.selectedPosition));
                    // If the presenter reports that the change affects learned flow, Yes runs
                    // resetFlowLearning and No only closes the dialog. Otherwise the sensor is
                    // applied at once.
                    if (flowSensorPresenter.changingFlowSensorWithLearning(binding.wheelPicker.selectedPosition + 1)) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.warning));
                        builder.setMessage(getString(R.string.flowSensorPrompt));
                        builder.setPositiveButton(getString(R.string.yes), this::resetFlowLearning);
                        builder.setNegativeButton(getString(R.string.no), NewFlowSensorHomepageActivity::dismissFlowSensorDialog);
                        builder.show();
                    } else {
                        applyFlowSensor();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "onPickerSelected", e);
        }
    }

    public void onSetLowAlarmAction(View v) {
        // pickerTarget is set first so that onPickerSelected routes the confirmed choice to the
        // low alarm action.
        pickerTarget = PickerTarget.LOW_ALARM_ACTION;
        showAlarmActionPicker();
        // The position is set after showAlarmActionPicker replaces the data items, so it applies
        // to the alarm list.
        binding.wheelPicker.setSelectedItemPosition(lowAlarmAction);
    }

    public void onSetHighAlarmAction(View v) {
        pickerTarget = PickerTarget.HIGH_ALARM_ACTION;
        showAlarmActionPicker();
        binding.wheelPicker.setSelectedItemPosition(highAlarmAction);
    }

    /**
     * The presenter returns the new threshold, and the label rounds and clamps it. Here an
     * exception is only printed, while the other three threshold buttons let exceptions propagate.
     */
    public void onHighPlus(View v) {
        try {
            updateHighThresholdLabel(flowSensorPresenter.IncreaseHighThreshold());
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onHighMinus(View v) {
        updateHighThresholdLabel(flowSensorPresenter.DecreaseHighThreshold());
    }

    public void onLowPlus(View v) {
        updateLowThresholdLabel(flowSensorPresenter.IncreaseLowThreshold());
    }

    public void onLowMinus(View v) {
        updateLowThresholdLabel(flowSensorPresenter.DecreaseLowThreshold());
    }

    public void onSensorTypeSelect(View v) {
        pickerTarget = PickerTarget.FLOW_SENSOR;
        // Uses sensorNames, which can include the unknown label appended when the controller's
        // type was not in the list.
        binding.wheelPicker.setDataItems(Arrays.asList(sensorNames));
        binding.wheelPicker.setSelectedItemPosition(selectedSensorIndex);
        binding.wheelPickerPanel.setVisibility(View.VISIBLE);
    }

    /**
     * One button both starts and cancels a learn, and learnInProgress decides which. Cancelling
     * stops the presenter's learn, stops polling, saves whatever was learned, and then refreshes
     * the UI with zero progress values.
     */
    public void onLearnFlow(View v) {
        if (learnInProgress) {
            showProgressDialog();
            flowSensorPresenter.cancelLearnFlow();
            stopRefreshTimer();
            flowSensorPresenter.saveAllLearnedFlow();
            // With elapsedMinutes 0, a controller that still reports learning shows only the
            // "starting" text.
            updateLearnUi(mController, 0, 0, 0);
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.learnFlow));
            builder.setMessage(getString(R.string.learnFlowPrompt));
            builder.setPositiveButton(getString(R.string.yes), (d, wh) -> startLearnFlow(d, wh));
            builder.setNegativeButton(getString(R.string.no), (d, wh) -> ignoreDialogClick(d, wh));
            builder.show();
        }
    }
    public void onEditFlowRatePerZone(View v) {
        Intent flowRatesActivity = new Intent(this, FlowRatesPerZoneHomepageActivity.class);
        // Started with request code 0. A RESULT_OK reply starts per-zone learning in
        // onActivityResult.
        flowRatesActivity.putExtra("ControllerID_Extra", controllerId);
        startActivityForResult(flowRatesActivity, 0);
    }
    private void startLearnFlow(DialogInterface d, int wh) {
        showProgressDialog();
        // Set before the request so that the later finished state triggers the one-time save and
        // the notification prompt.
        awaitingLearnResult = true;
        flowSensorPresenter.learnFlow();
    }

    /**
     * The No button of the learn prompt does nothing.
     */
    private static void ignoreDialogClick(DialogInterface d, int wh) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is zero-based and the settling time starts at 1 minute: progress 0 gives 1
        // minute and progress 4 gives 5 minutes. This also fires when onFlowSensorDataLoaded calls
        // setProgress with a new value, which sends the loaded time back to the presenter.
        flowSensorPresenter.setFlowSettlingTime(1 + progress);
        binding.settlingTimeTextView.setText(String.format(getString(R.string.minutes), 1 + progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // no special handling
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // no special handling
    }

    /**
     * After the user confirms the sensor change, learned flow is cleared, the new sensor is
     * applied and saved, and the learn status is requested again. The answer arrives in
     * handleLearnStatus.
     */
    private void resetFlowLearning(DialogInterface d, int which) {
        learnInProgress = false;
        flowSensorPresenter.resetControllerFlowLearning();
        applyFlowSensor();
        showProgressDialog();
        flowSensorPresenter.getFlowLearningStatus();
    }

    private static void dismissFlowSensorDialog(DialogInterface d, int which) {
    }

    /**
     * A flowLearnProgress of 255 is treated as "no learn running", and any other value starts or
     * keeps the polling loop. When a learn that was running ends, the sensor data is reloaded
     * before the UI is reset.
     */
    private void handleLearnStatus(RBController controller) {
        cancelProgressDialog();
        if (controller.flowLearnProgress != 255) {
            learnInProgress = true;
            if (!timerRunning) {
                startRefreshTimer();
            }
        } else {
            if (learnInProgress) {
                showProgressDialog();
                flowSensorPresenter.loadFlowSensorData();
            }
            learnInProgress = false;
            stopRefreshTimer();
            updateLearnUi(controller, 0, 0, 0);
        }
    }

    /**
     * Runs on the UI thread through onStationFlowRatesLoaded, and fills every control from the
     * controller.
     */
    private void onFlowSensorDataLoaded(RBController controller) {
        try {
            updateHighThresholdLabel(controller.flowHighThreshold);
            updateLowThresholdLabel(controller.flowLowThreshold);
            binding.settlingTimeTextView.setText(String.format(getString(R.string.minutes), controller.flowHighSettleTime));
            // Zero-based progress: a settle time of 3 minutes gives progress 2.
            binding.settlingTimeSeekBar.setProgress(controller.flowHighSettleTime - 1);

            // This first holds the raw type value. It is replaced by a list index further down.
            selectedSensorIndex = controller.flowSensorType;
            lowAlarmAction = controller.flowLowAction;
            highAlarmAction = controller.flowHighAction;

            // Identify UFS sensors reported as OTHER by their K-factor and offset
            if ((controller.flowSensorType == RBFlowSensor.FlowSensorType.OTHER.value) && (controller.flowSensorKFactor == NewFlowSensorPresenterImpl.UFS100_K_FACTOR && controller.flowSensorOffset == NewFlowSensorPresenterImpl.UFS100_OFFSET)) {
                controller.flowSensorType = RBFlowSensor.FlowSensorType.UFS100.value;
            } else if ((controller.flowSensorType == RBFlowSensor.FlowSensorType.OTHER.value) && (controller.flowSensorKFactor == NewFlowSensorPresenterImpl.UFS150_K_FACTOR && controller.flowSensorOffset == NewFlowSensorPresenterImpl.UFS150_OFFSET)) {
                controller.flowSensorType = RBFlowSensor.FlowSensorType.UFS150.value;
            } else if ((controller.flowSensorType == RBFlowSensor.FlowSensorType.OTHER.value) && (controller.flowSensorKFactor == NewFlowSensorPresenterImpl.UFS200_K_FACTOR && controller.flowSensorOffset == NewFlowSensorPresenterImpl.UFS200_OFFSET)) {
                controller.flowSensorType = RBFlowSensor.FlowSensorType.UFS200.value;
            }

            flowSensorType = RBFlowSensor.FlowSensorType.sensorForValue(controller.flowSensorType);

            updateSensorFields(flowSensorType);
            // Looks the type up by name. A type whose name is not in sensorNames gives -1.
            selectedSensorIndex = findSensorIndex(flowSensorType);

            if (selectedSensorIndex < 0) {
                // An upper-cased unknown label is appended and sensorNames is rebuilt, so the
                // button and the picker can both show the unmatched type.
                sensorNameList.add(getString(R.string.unknown).toUpperCase());
                selectedSensorIndex = sensorNameList.size() - 1;
                sensorNames = (String[]) sensorNameList.toArray(new String[0]);
            }

            binding.sensorTypeButton.setText(sensorNames[selectedSensorIndex]);
            binding.lowAlarmActionButton.setText(alarmActionLabels[controller.flowLowAction]);
            binding.highAlarmActionButton.setText(alarmActionLabels[controller.flowHighAction]);
            // "%02.4f" gives four decimals, so 1.5 becomes "1.5000". String.format uses the
            // default locale, which matches the locale NumberFormat uses when validation parses
            // the field back.
            binding.kfactorEditText.setText(String.format("%02.4f", controller.flowSensorKFactor));
            binding.offsetEditText.setText(String.format("%02.4f", controller.flowSensorOffset));
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "onFlowSensorDataLoaded", e);
        } finally {
            // Set even after an exception, so onControllerLoaded will not request the data again.
            flowDataLoaded = true;
        }
    }

    /**
     * Reached when a learn is cancelled. It shows the learned or not-learned layout from
     * partialFlowLearned and then saves the controller.
     */
    private void onLearnStateSaved(RBController controller) {
        cancelProgressDialog();
        learnInProgress = false;
        updateLearnedState(controller.partialFlowLearned());
        flowSensorPresenter.saveController();
    }

    private void showLearnStatusLoading() {
        showProgressDialog(getString(R.string.loading));
        // The loading dialog is closed by whichever status callback answers this request.
        flowSensorPresenter.refreshLearnStatus();
    }

    private void handleFlowLearningProgress(RBController controller, int elapsedMinutes, int stationName, float flowRate) {
        cancelProgressDialog();
        updateLearnUi(controller, elapsedMinutes, stationName, flowRate);
    }

    /**
     * While learning, controls are locked, progress is shown, and learned flow is saved once all
     * flow is learned. Otherwise controls are unlocked and the learned state is shown. If a learn
     * started from this screen produced partial results, they are saved once, and the user is
     * prompted unless both flow notifications are already on.
     */
    private void updateLearnUi(RBController controller, int elapsedMinutes, int stationName, float flowRate) {
        if (controller.isLearningFlow) {
            setControlsEnabled(false);
            showLearningProgress(elapsedMinutes, stationName, flowRate);
            if (controller.allFlowLearned()) {
                flowSensorPresenter.saveAllLearnedFlow();
            }
        } else {
            setControlsEnabled(true);
            boolean partial = controller.partialFlowLearned();
            updateLearnedState(partial);
            if (partial && awaitingLearnResult) {
                awaitingLearnResult = false;
                flowSensorPresenter.saveAllLearnedFlow();
                notificationPromptPending = true;
                if (!hasFlowNotificationsEnabled()) {
                    showFlowNotificationPrompt();
                }
            }
        }
    }

    private void updateSensorFields(RBFlowSensor.FlowSensorType sensor) {
        // Sensor types with no data requirement hide the K-factor and offset fields and blank
        // them.
        if (sensor.getDataRequirement() == RBFlowSensor.SensorDataRqmt.NONE) {
            binding.flowSensorParamLayout.setVisibility(View.GONE);
            binding.kfactorEditText.setText("");
            binding.offsetEditText.setText("");
        } else {
            binding.flowSensorParamLayout.setVisibility(View.VISIBLE);
        }
    }

    public void saveIfValid() {
        // For a type that needs no data, validation returns true without parsing, and the current
        // kFactor and flowOffset are saved unchanged.
        if (validateFlowSensor()) {
            flowSensorPresenter.saveFlowSensor(kFactor, flowOffset);
        }
    }

    /**
     * Applies flowSensorType: it updates the fields and the button, then validates and saves right
     * away, without waiting for the Save button.
     */
    private void applyFlowSensor() {
        try {
            selectedSensorIndex = findSensorIndex(flowSensorType);

            // When the presenter accepts the type, the fields are filled from the controller's
            // stored K-factor and offset.
            if (flowSensorPresenter.setFlowSensor(flowSensorType.value)) {
                binding.kfactorEditText.setText(String.format("%02.4f", mController.flowSensorKFactor));
                binding.offsetEditText.setText(String.format("%02.4f", mController.flowSensorOffset));
            }

            // For OTHER, the fields are then overwritten with the FG100 constants, so those
            // constants are what is validated and saved.
            if (flowSensorType == RBFlowSensor.FlowSensorType.OTHER) {
                binding.kfactorEditText.setText(String.format("%02.4f", NewFlowSensorPresenterImpl.FG100_K_FACTOR));
                binding.offsetEditText.setText(String.format("%02.4f", NewFlowSensorPresenterImpl.FG100_OFFSET));
            }
            binding.sensorTypeButton.setText(sensorNames[selectedSensorIndex]);
            updateSensorFields(flowSensorType);

            // Uses the same parse and range checks as validateFlowSensor.
            if (flowSensorType.getDataRequirement() != RBFlowSensor.SensorDataRqmt.NONE) {
                InputValidator.clearErrors();
                InputValidator.clearErrorState(binding.kfactorEditText, this);
                InputValidator.clearErrorState(binding.offsetEditText, this);
                kFactor = 0;
                flowOffset = 0;
                try {
                    kFactor = NumberFormat.getInstance().parse(binding.kfactorEditText.getText().toString()).floatValue();
                    flowOffset = NumberFormat.getInstance().parse(binding.offsetEditText.getText().toString()).floatValue();
                } catch (Exception e) {
                    InputValidator.addError(getString(R.string.requiredFields));
                }
                // Allowed K-factor range is 0.001 to 999.99. The 0 left by a failed parse fails
                // here.
                if (kFactor < 0.001 || kFactor > 999.99) {
                    InputValidator.addError(getString(R.string.validKFactorRange));
                    InputValidator.showFieldError(binding.kfactorEditText, this);
                }
                // Allowed offset range is -99.999 to 99.999.
                if (flowOffset < -99.999 || flowOffset > 99.999) {
                    InputValidator.addError(getString(R.string.validOffsetRange));
                    InputValidator.showFieldError(binding.offsetEditText, this);
                }
                if (InputValidator.hasErrors()) {
                    // With any error present, the required-fields message is added as well, and
                    // the result is shown through onValidationError.
                    InputValidator.addError(getString(R.string.requiredFields));
                    onValidationError();
                } else {
                    binding.flowSensorParamLayout.setVisibility(View.VISIBLE);
                    flowSensorPresenter.saveFlowSensor(kFactor, flowOffset);
                }
            } else {
                // Types with no data requirement save the default constants. UFS100, UFS150 and
                // UFS200 use their own pairs, the same pairs onFlowSensorDataLoaded matches to
                // recognise them.
                binding.flowSensorParamLayout.setVisibility(View.GONE);
                kFactor = NewFlowSensorPresenterImpl.defaultFlowSensorKFactor;
                flowOffset = NewFlowSensorPresenterImpl.defaultFlowSensorOffset;
                if (flowSensorType == RBFlowSensor.FlowSensorType.UFS100) {
                    kFactor = NewFlowSensorPresenterImpl.UFS100_K_FACTOR;
                    flowOffset = NewFlowSensorPresenterImpl.UFS100_OFFSET;
                }
                if (flowSensorType == RBFlowSensor.FlowSensorType.UFS150) {
                    kFactor = NewFlowSensorPresenterImpl.UFS150_K_FACTOR;
                    flowOffset = NewFlowSensorPresenterImpl.UFS150_OFFSET;
                }
                if (flowSensorType == RBFlowSensor.FlowSensorType.UFS200) {
                    kFactor = NewFlowSensorPresenterImpl.UFS200_K_FACTOR;
                    flowOffset = NewFlowSensorPresenterImpl.UFS200_OFFSET;
                }
                flowSensorPresenter.saveFlowSensor(kFactor, flowOffset);
            }
        } catch (Exception e) {
            // Closes any progress dialog, such as the one resetFlowLearning opened before the
            // failure.
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "onSetFlowSensor", e);
        }
    }

    public void showAlarmActionPicker() {
        // The picker's items are replaced each time, and the caller sets the preselected position
        // afterwards.
        binding.wheelPicker.setDataItems(Arrays.asList(alarmActionLabels));
        binding.wheelPickerPanel.setVisibility(View.VISIBLE);
    }

    /**
     * When learned, the relearn layout is shown and the learn status and button are hidden. When
     * not learned, the not-learned text and a "learn flow" button are shown.
     */
    protected void updateLearnedState(boolean learned) {
        if (learned) {
            binding.relearnFlowLayout.setVisibility(View.VISIBLE);
            binding.flowLearnLayout.setVisibility(View.GONE);
            binding.flowLearnStatusTextView.setVisibility(View.GONE);
            binding.flowLearnStatusTextView1.setVisibility(View.GONE);
            binding.flowLearnStatusTextView2.setVisibility(View.GONE);
            binding.flowLearnButton.setVisibility(View.GONE);
        } else {
            binding.relearnFlowLayout.setVisibility(View.GONE);
            binding.flowLearnLayout.setVisibility(View.VISIBLE);
            binding.flowLearnStatusTextView.setVisibility(View.VISIBLE);
            binding.flowLearnStatusTextView1.setVisibility(View.GONE);
            binding.flowLearnStatusTextView2.setVisibility(View.GONE);
            binding.flowLearnStatusTextView.setText(getString(R.string.flowHasNotBeenLearned));
            binding.flowLearnButton.setText(R.string.learnFlow);
            binding.flowLearnButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The editing controls are toggled together so nothing can be changed while a learn runs.
     */
    protected void setControlsEnabled(boolean enabled) {
        binding.mainLayout.saveButton.setEnabled(enabled);
        binding.highAlarmActionButton.setEnabled(enabled);
        binding.lowAlarmActionButton.setEnabled(enabled);
        binding.settlingTimeSeekBar.setEnabled(enabled);
        binding.sensorTypeButton.setEnabled(enabled);
        binding.kfactorEditText.setEnabled(enabled);
        binding.kfactorEditText.clearFocus();
        binding.offsetEditText.setEnabled(enabled);
        binding.kfactorEditText.clearFocus();
        binding.highThresholdPlusButton.setEnabled(enabled);
        binding.highThresholdMinusButton.setEnabled(enabled);
        binding.lowThresholdMinusButton.setEnabled(enabled);
        binding.lowThresholdPlusButton.setEnabled(enabled);
    }

    protected void showLearningProgress(int elapsedMinutes, int stationName, float flowRate) {
        // A positive elapsedMinutes shows the rate, the remaining time and the running station.
        // Zero shows only the "starting" text.
        if (elapsedMinutes > 0) {
            String remainingTime = StringUtils.formatRemainingTimeMinutesSecondsText(elapsedMinutes);
            binding.flowLearnStatusTextView1.setVisibility(View.VISIBLE);
            binding.flowLearnStatusTextView2.setVisibility(View.VISIBLE);
            float litersPerSecond;
            try {
                switch (flowUnits) {
                    case GALLONS:
                        // The rate is scaled for the chosen unit. LITRES multiplies by 60, so 0.5
                        // becomes 30. METERS_CUBED multiplies by LPS_TO_M3S and then by 3600. Any
                        // other unit, or an exception, falls back to the gallons factor.
                        litersPerSecond = flowRate * UniversalConstants.LPS_TO_GPM;
                        break;
                    case LITRES:
                        litersPerSecond = flowRate * 60;
                        break;
                    case METERS_CUBED:
                        litersPerSecond = flowRate * UniversalConstants.LPS_TO_M3S * 60 * 60;
                        break;
                    default:
                        litersPerSecond = flowRate * UniversalConstants.LPS_TO_GPM;
                        break;
                }
            } catch (Exception e) {
                litersPerSecond = flowRate * UniversalConstants.LPS_TO_GPM;
            }
            binding.flowLearnStatusTextView.setText(String.format("%s %.2f %s",
                    getString(R.string.currentFlowRate), litersPerSecond, flowUnits.getShortLabel()));
            binding.flowLearnStatusTextView1.setText(String.format("%s:  %s", getString(R.string.timeRemaining), remainingTime));
            // stationName receives the sprinkler number passed in by onLearnProgress.
            binding.flowLearnStatusTextView2.setText(getString(R.string.stationRunning, String.valueOf(stationName)));
        } else {
            binding.flowLearnStatusTextView.setText(getString(R.string.learnFlowStarting));
        }
        // The button is relabelled "cancel", which matches onLearnFlow's learnInProgress branch.
        binding.flowLearnButton.setText(getString(R.string.cancelLearn));
        binding.flowLearnButton.setVisibility(View.VISIBLE);
        binding.wheelPickerPanel.setVisibility(View.GONE);
        binding.relearnFlowLayout.setVisibility(View.GONE);
        binding.flowLearnLayout.setVisibility(View.VISIBLE);
        binding.flowLearnStatusTextView.setVisibility(View.VISIBLE);
    }

    private void updateHighThresholdLabel(int threshold) {
        // Rounds to the nearest multiple of 5, then clamps to 105..200. For example, 123 gives
        // 24.6, which rounds to 25, so 125. 98 rounds to 100 and is clamped to 105.
        int rounded = (int) (5 * Math.round(threshold / 5.0));
        if (rounded < 105) {
            rounded = 105;
        } else if (rounded > 200) {
            rounded = 200;
        }
        binding.flowHighThresholdTextView.setText(String.format("%d%%", rounded));
    }

    private void updateLowThresholdLabel(int threshold) {
        // Same rounding, clamped to 5..95. For example, 2 gives 0.4, which rounds to 0 and is
        // raised to 5. 98 rounds to 100 and is lowered to 95.
        int rounded = (int) (5 * Math.round(threshold / 5.0));
        if (rounded < 5) {
            rounded = 5;
        } else if (rounded > 95) {
            rounded = 95;
        }
        binding.flowLowThresholdTextView.setText(String.format("%d%%", rounded));
    }

    public void showFlowNotificationPrompt() {
        // Cleared as soon as the prompt is shown, whatever the user answers.
        notificationPromptPending = false;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.flowAlarmNotifications));
        builder.setMessage(getString(R.string.flowNotificationsPrompt));
        builder.setPositiveButton(getString(R.string.yes), (d, wh) -> enableFlowNotifications(d, wh));
        builder.setNegativeButton(getString(R.string.no), (d, wh) -> declineFlowNotifications(d, wh));
        builder.show();
    }

    private void enableFlowNotifications(DialogInterface d, int wh) {
        // Only the Yes button asks the presenter to enable notifications. No leaves the settings
        // as they are.
        flowSensorPresenter.enableFlowNotifications(true);
        notificationPromptPending = false;
    }

    private void declineFlowNotifications(DialogInterface d, int wh) {
        // keep current state
        notificationPromptPending = false;
    }

    private int findSensorIndex(RBFlowSensor.FlowSensorType sensorType) {
        // Matches by name with equals. Returns -1 when the type is not in the list.
        return sensorNameList.indexOf(sensorType.name);
    }

    private void startRefreshTimer() {
        // Pending callbacks are removed first. Otherwise a runnable left queued by an earlier
        // stop, followed by a restart, would make two refresh chains.
        if (!timerRunning) {
            timerRunning = true;
            handler.removeCallbacks(refreshRunnable);
            scheduleRefresh();
        }
    }

    private void stopRefreshTimer() {
        // Only clears the flag. A runnable already queued still runs once, sees the flag off, and
        // neither polls nor reposts.
        timerRunning = false;
    }

    private void scheduleRefresh() {
        if (timerRunning) {
            handler.postDelayed(refreshRunnable, learnTimeoutMs);
        }
    }

    /**
     * Posted by scheduleRefresh. It runs on the Handler's thread each time the delay ends.
     */
    private final Runnable refreshRunnable = () -> {
        refreshLearnStatusIfActive();
    };

    /**
     * Each tick requests fresh status and then reposts itself, so polling repeats every 17 seconds
     * until timerRunning is cleared.
     */
    private void refreshLearnStatusIfActive() {
        if (timerRunning) {
            showLearnStatusLoading();
            scheduleRefresh();
        }
    }

    private void showCommunicationFailure(String detail) {
        // The progress dialog is closed first so it does not cover the failure dialog.
        cancelProgressDialog();
        showCommunicationFailureDialog(detail);
    }

    // ──────────────────────────────────────────────────────────────────────
    // FlowSensorView callbacks
    // ──────────────────────────────────────────────────────────────────────

    @Override
    public void onControllerLoaded(RBController controller) {
        // Sensor data is requested only the first time. If a learn was already in progress and
        // polling is stopped, polling restarts with an immediate status request.
        controllerLoaded = true;
        if (!flowDataLoaded) {
            flowSensorPresenter.loadFlowSensorData();
        }
        if (learnInProgress && !timerRunning) {
            showLearnStatusLoading();
            startRefreshTimer();
        }
    }

    @Override
    public void onLearnFlowStarted(RBController controller) {
        // When the learn starts, the screen marks learning, refreshes the UI with zero progress,
        // and starts polling.
        runOnUiThread(() -> onControllerLearnedFully(controller));
    }

    private void onControllerLearnedFully(RBController controller) {
        cancelProgressDialog();
        learnInProgress = true;
        updateLearnUi(controller, 0, 0, 0);
        startRefreshTimer();
    }

    @Override
    public void onFlowRateUpdated(int sprinklerNumber, float flowRate) {
    }

    @Override
    public void onLearnFlowCancelled(RBController controller) {
        runOnUiThread(() -> onLearnStateSaved(controller));
    }

    @Override
    public void onLearnProgress(RBController controller, int sprinklerNumber, int elapsedMinutes, float flowRate) {
        // The sprinkler number is passed in the stationName position of
        // handleFlowLearningProgress.
        runOnUiThread(() -> handleFlowLearningProgress(controller, elapsedMinutes, sprinklerNumber, flowRate));
    }

    @Override
    public void onLearnFlowStatusUpdated(RBController controller) {
        runOnUiThread(() -> handleLearnStatus(controller));
    }

    @Override
    public void onStationFlowRatesLoaded(RBController controller) {
        // This callback is what delivers the controller's sensor settings to
        // onFlowSensorDataLoaded.
        runOnUiThread(() -> onFlowSensorDataLoaded(controller));
    }

    @Override
    public void showError(String result) {
        // Any presenter error closes the progress dialog and shows a communication failure dialog.
        runOnUiThread(() -> showCommunicationFailure(result));
    }

    @Override
    public void onFlowSensorSaved() {
        runOnUiThread(this::cancelProgressDialog);
    }

    @Override
    public void onFlowMonitorStatusLoaded(boolean connected) {
    }

    @Override
    public void onFailedToReconnect(String reason) {
    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public void onReconnectUpdate(String message) {
    }

    @Override
    public void onFlowMonitorStatusSet() {
        runOnUiThread(this::cancelProgressDialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the screen is paused. onResume restarts it if a learn is still in
        // progress.
        stopRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the controller is already loaded, only polling is resumed. Otherwise the controller
        // is loaded again by controllerId, and that leads back to onControllerLoaded.
        if (controllerLoaded && ((BasePresenterImpl) flowSensorPresenter).getController() != null) {
            if (learnInProgress && !timerRunning) {
                showLearnStatusLoading();
                startRefreshTimer();
            }
        } else {
            flowSensorPresenter.loadController(controllerId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK reply starts per-zone learning and
        // sets the flags that lead to the later save and prompt.
        if (resultCode == RESULT_OK) {
            learnInProgress = true;
            awaitingLearnResult = true;
            flowSensorPresenter.startLearningFlowPerZone();
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Called as the wheel moves, whichever list the picker is showing.
        selectedSensorIndex = position;
    }

    public boolean hasFlowNotificationsEnabled() {
        boolean highEnabled = false;
        boolean lowEnabled = false;
        // Returns true only when both a high-flow and a low-flow entry are found and enabled.
        // Commands are matched by substring, and a later matching entry overwrites an earlier one.
        // With no matching entries, the result is false and the prompt is shown.
        for (NotificationSetting setting : mController.getNotificationSettings()) {
            if (setting.getSipCommand().contains("NSN_FLOW_HIGH")) {
                highEnabled = setting.isEnabled();
            } else if (setting.getSipCommand().contains("NSN_FLOW_LOW")) {
                lowEnabled = setting.isEnabled();
            }
        }
        return highEnabled && lowEnabled;
    }

    public boolean validateFlowSensor() {
        // Types that need no data pass without checks. Otherwise both fields are parsed with the
        // default-locale NumberFormat, and parse failures and range errors collect in
        // InputValidator, which is cleared at the start so earlier errors are not carried over.
        if (flowSensorType.getDataRequirement() != RBFlowSensor.SensorDataRqmt.NONE) {
            updateSensorFields(flowSensorType);
            InputValidator.clearErrors();
            InputValidator.clearErrorState(binding.kfactorEditText, this);
            InputValidator.clearErrorState(binding.offsetEditText, this);
            kFactor = 0;
            flowOffset = 0;
            try {
                kFactor = NumberFormat.getInstance().parse(binding.kfactorEditText.getText().toString()).floatValue();
                flowOffset = NumberFormat.getInstance().parse(binding.offsetEditText.getText().toString()).floatValue();
            } catch (Exception e) {
                InputValidator.addError(getString(R.string.requiredFields));
            }
            if (kFactor < 0.001 || kFactor > 999.99) {
                InputValidator.addError(getString(R.string.validKFactorRange));
                InputValidator.showFieldError(binding.kfactorEditText, this);
            }
            if (flowOffset < -99.999 || flowOffset > 99.999) {
                InputValidator.addError(getString(R.string.validOffsetRange));
                InputValidator.showFieldError(binding.offsetEditText, this);
            }
            if (InputValidator.hasErrors()) {
                InputValidator.addError(getString(R.string.requiredFields));
                onValidationError();
                return false;
            }
        }
        return true;
    }
}
