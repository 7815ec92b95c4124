/*
 * Activity screen for a controller's flow-sensor settings: sensor type, k-factor and offset, high
 * and low thresholds, alarm actions, settling time, and flow learning. onCreate binds views and
 * reads the controller id. onResume asks the presenter to load the controller, onControllerLoaded
 * then requests the sensor data, and onStationFlowRatesLoaded fills the controls. User edits go
 * straight to the presenter, and Save validates through applySensorSettings before calling
 * saveFlowSensor. While learning runs, the learning and polling flags drive a Handler loop that
 * asks for learn status every 15 seconds, and each presenter callback that touches views is posted
 * with runOnUiThread.
 */
package com.zaltatro.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.FlowSensorPresenter;
import com.zaltatro.presenter.FlowSensorPresenterImpl;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFlowSensor;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import callbacks.FlowSensorView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;

public class  FlowSensorActivity extends BaseActivity implements FlowSensorView,
        RBWheelPicker.OnItemSelectedListener,
        SeekBar.OnSeekBarChangeListener
{
    private static final String TAG                 = "FlowSensorActivity";
    /**
     * Delay between learn-status requests while polling: 15000 ms, or 15 seconds.
     */
    private final  int          refreshDelayMs      = 15000;

    /**
     * Added to seek bar progress to get minutes, so progress 0 means 1 minute and loaded values
     * are shifted back by the same amount.
     */
    private final    int default_settling_time  = 1;


    private TextView     flowHigherLabel, flowLowerLabel, lowAlarmLabel, highAlarmLabel, highThresholdText,
                         lowThresholdText, settlingTimeText, flowLearnStatusLabel;
    private Button       cancelButton, saveButton, sensorTypeButton,
                         highAlarmActionButton, lowAlarmActionButton, flowLearnButton,
                         highThresholdPlusButton, highThresholdMinusButton,
                         lowThresholdMinusButton, lowThresholdPlusButton, editFlowRatePerZoneButton;
    private SeekBar      settlingTimeSeekBar;
    private String []    sensorTypeNames, alarmActionNames;
    private RBWheelPicker        wheelPicker;
    private LinearLayout wheelPickerPanel, flowLearnPanel, flowSensorParamPanel;
    private EditText     kFactorEdit, offsetEdit;

    /**
     * These indices match wheel picker positions, so reopening a picker preselects the current
     * choice.
     */
    private int     sensorTypeIndex, lowAlarmActionIndex, highAlarmActionIndex;
    /**
     * dataLoaded is set once sensor data has been shown, polling gates pollRunnable, and learning
     * tracks whether the controller is learning flow.
     */
    private boolean dataLoaded      = false, polling = false, learning = false;

    private boolean controllerLoaded = false; // Tracks whether the controller has been loaded
    /**
     * Last parsed values, sent by saveSensorSettings. Types that need no data resend whatever was
     * last parsed.
     */
    private float   kFactor = 0.0f;
    private float   offset  = 0.0f;

    /**
     * The presenter gets this activity as its view and reports back through the FlowSensorView
     * methods below.
     */
    private final FlowSensorPresenter presenter = new FlowSensorPresenterImpl(this);
    private long controllerId = 0;
    /**
     * No-argument Handler, bound to the looper of the thread that builds the activity;
     * pollRunnable is posted here.
     */
    private final Handler            handler         = new Handler();
    /**
     * Says which control a wheel picker choice applies to. It is set by the button handlers before
     * the panel is shown.
     */
    private PickerTarget             pickerTarget    = PickerTarget.NONE;
    /**
     * Null until a data load or a picker choice sets it; applySensorSettings reads it.
     */
    private RBFlowSensor.FlowSensorType flowSensorType;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_flow_sensors);

        Log.d(TAG, "FLOW SENSOR ACTIVITY OPENED");

        flowHigherLabel         = (TextView)     findViewById(R.id.flowHigherTextView);
        flowLowerLabel          = (TextView)     findViewById(R.id.flowLowerTextView);
        settlingTimeSeekBar     = (SeekBar)      findViewById(R.id.settlingTimeSeekBar);
        highAlarmLabel          = (TextView)     findViewById(R.id.setHighAlarmTextView);
        lowAlarmLabel           = (TextView)     findViewById(R.id.setLowAlarmTextView);
        highThresholdText       = (TextView)     findViewById(R.id.flowHighThresholdTextView);
        lowThresholdText        = (TextView)     findViewById(R.id.flowLowThresholdTextView);
        settlingTimeText        = (TextView)     findViewById(R.id.settlingTimeTextView);
        wheelPickerPanel        = (LinearLayout) findViewById(R.id.wheelPickerPanel);
        flowLearnPanel          = (LinearLayout) findViewById(R.id.flowLearnLayout);
        cancelButton            = (Button)       findViewById(R.id.cancelButton);
        saveButton              = (Button)       findViewById(R.id.saveButton);
        sensorTypeButton        = (Button)       findViewById(R.id.sensorTypeButton);
        wheelPicker             = (RBWheelPicker)findViewById(R.id.wheelPicker);
        highAlarmActionButton   = (Button)       findViewById(R.id.highAlarmActionButton);
        lowAlarmActionButton    = (Button)       findViewById(R.id.lowAlarmActionButton);
        flowLearnButton         = (Button)       findViewById(R.id.flowLearnButton);
        flowLearnStatusLabel    = (TextView)     findViewById(R.id.flowLearnStatusTextView);
        kFactorEdit             = (EditText)     findViewById(R.id.kfactorEditText);
        offsetEdit              = (EditText)     findViewById(R.id.offsetEditText);
        flowSensorParamPanel    = (LinearLayout) findViewById(R.id.flowSensorParamLayout);
        highThresholdPlusButton = (Button)       findViewById(R.id.highThresholdPlusButton);
        highThresholdMinusButton= (Button)       findViewById(R.id.highThresholdMinusButton);
        lowThresholdMinusButton = (Button)       findViewById(R.id.lowThresholdMinusButton);
        lowThresholdPlusButton  = (Button)       findViewById(R.id.lowThresholdPlusButton);
        editFlowRatePerZoneButton = (Button) findViewById(R.id.editFlowRatePerZoneButton);

        cancelButton.setText(getString(R.string.back));
        saveButton.setText(getString(R.string.action_save));
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {saveSettings();}
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });


        // The activity handles seek bar changes itself and gets wheel picker notifications through
        // selectionListener.
        settlingTimeSeekBar.setOnSeekBarChangeListener(this);
        wheelPicker.selectionListener = this;
        ((TextView)findViewById(R.id.toolbarTitle)).setText(this.getString(R.string.flowSensor));

        flowHigherLabel.setText(Html.fromHtml(this.getString(R.string.flowThresholdHigher)));
        flowLowerLabel.setText(Html.fromHtml(this.getString(R.string.flowThresholdLower)));
        highAlarmLabel.setText(Html.fromHtml(this.getString(R.string.thenSetAlarm)));
        lowAlarmLabel.setText(Html.fromHtml(this.getString(R.string.thenSetAlarm)));

        // Order matters: picker position p maps to sensor value p + 1, and sensorTypeIndex is
        // value - 1. Position 3 therefore gives value 4 and index 3.
        sensorTypeNames       = new String[]{ RBFlowSensor.FlowSensorType.MJ100B.name, RBFlowSensor.FlowSensorType.FS100P.name,
                                                RBFlowSensor.FlowSensorType.FS150P.name, RBFlowSensor.FlowSensorType.FS200P.name,
                                                RBFlowSensor.FlowSensorType.FS300P.name, RBFlowSensor.FlowSensorType.FS400P.name,
                                                RBFlowSensor.FlowSensorType.FS100B.name, RBFlowSensor.FlowSensorType.FS150B.name,
                                                RBFlowSensor.FlowSensorType.FS200B.name, RBFlowSensor.FlowSensorType.OTHER.name,
                                                RBFlowSensor.FlowSensorType.CST_1_INCH.name, RBFlowSensor.FlowSensorType.CST_1_5_INCH.name,
                                                RBFlowSensor.FlowSensorType.CST_2_INCH.name, RBFlowSensor.FlowSensorType.CST_3_INCH.name
                                              };
        // Alarm action codes are used directly as positions in this three-element array and are
        // sent to the presenter unchanged.
        alarmActionNames      = new String []{this.getString(R.string.alarmOnly), this.getString(R.string.skipProblem), this.getString(R.string.skipZone)};

        // After recreation the id comes from the saved state, otherwise from the launching intent.
        // It defaults to 0 if absent.
        if(savedInstanceState != null)
            controllerId = savedInstanceState.getLong("ControllerID_Extra", 0);
        else
            controllerId = getIntent().getLongExtra("ControllerID_Extra", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored so a recreated activity loads the same controller.
        outState.putLong("ControllerID_Extra", controllerId);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // After the first load, resuming only restarts learn polling, which onPause stopped.
        // Before that, a progress dialog stays up while the controller loads and
        // onControllerLoaded continues the chain.
        if(controllerLoaded)
        {
            if(learning && !polling)
            {
                requestLearnStatus();
                startPolling();
            }
        }
        else
        {
            showProgressDialog();
            presenter.loadController(controllerId);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Only clears the flag. A pending pollRunnable still runs once but does nothing, because
        // it checks polling first.
        stopPolling();
    }

    private void requestLearnStatus()
    {
        // The progress dialog is cancelled by the learn callbacks below, or by showError.
        showProgressDialog(getString(R.string.loading));
        presenter.refreshLearnStatus();
    }

    @Override
    public void onFlowSensorSaved()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onFlowMonitorStatusSet()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onControllerLoaded(RBController controller)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The first load goes on to fetch sensor data, and the dialog stays open until
                // onStationFlowRatesLoaded. Later loads find data already shown, so they just
                // close the dialog.
                controllerLoaded = true;

                if(dataLoaded)
                    cancelProgressDialog();
                else
                    presenter.loadFlowSensorData();

                // Starts polling if learning was flagged before the controller arrived, for
                // example by onActivityResult.
                if(learning && !polling)
                {
                    requestLearnStatus();
                    startPolling();
                }
            }
        });
    }

    @Override
    public void showError(final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog is dismissed before the failure dialog is shown.
                cancelProgressDialog();
                showCommunicationFailureDialog(message);
            }
        });
    }

    /**
     * Reconnection and monitor-status events are not shown on this screen.
     */
    @Override
    public void onReconnecting()
    {

    }

    @Override
    public void onReconnectUpdate(String message)
    {

    }

    @Override
    public void onFailedToReconnect(String message)
    {

    }

    @Override
    public void onFlowMonitorStatusLoaded(boolean connected)
    {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Shifts progress by default_settling_time, so progress 4 sends and shows 5 minutes. It
        // also fires when setProgress is called from onStationFlowRatesLoaded, so the presenter
        // receives the loaded value.
        presenter.setFlowSettlingTime(progress + default_settling_time);
        settlingTimeText.setText(String.format(this.getString(R.string.minutes), progress + default_settling_time));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * Hides the panel, then applies the chosen position according to pickerTarget; NONE matches no
     * case and changes nothing. Exceptions are reported to analytics instead of thrown.
     */
    public void onPickerSelected(View v)
    {
        try
        {
            wheelPickerPanel.setVisibility(View.GONE);

            switch (pickerTarget)
            {
                case FLOW_SENSOR:
                    // Converts the 0-based wheel position to the 1-based sensor value.
                    final RBFlowSensor.FlowSensorType selectedType = RBFlowSensor.FlowSensorType.sensorForValue(wheelPicker.selectedPosition + 1);

                    // When the presenter returns true for the new value, the change waits for
                    // confirmation. Choosing No leaves the type, index and button as they were.
                    if(presenter.changingFlowSensorWithLearning(wheelPicker.selectedPosition +  1))
                    {
                        AlertDialog.Builder dialogAlarmBuilder = new AlertDialog.Builder(this);
                        dialogAlarmBuilder.setTitle(getString(R.string.warning));
                        dialogAlarmBuilder.setMessage(getString(R.string.flowSensorPrompt));
                        dialogAlarmBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                flowSensorType = selectedType;
                                applySensorSettings();
                            }
                        });

                        dialogAlarmBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        dialogAlarmBuilder.show();
                    }
                    else
                    {
                        flowSensorType = selectedType;
                        applySensorSettings();
                    }

                    break;

                case LOW_ALARM_ACTION:
                    // The position is both the displayed name's index and the action code sent to
                    // the presenter. It is stored so the picker preselects it next time.
                    lowAlarmActionButton.setText(alarmActionNames[wheelPicker.selectedPosition]);
                    presenter.setLowAlarmAction(wheelPicker.selectedPosition);
                    lowAlarmActionIndex = wheelPicker.selectedPosition;
                    break;

                case HIGH_ALARM_ACTION:
                    highAlarmActionButton.setText(alarmActionNames[wheelPicker.selectedPosition]);
                    presenter.setHighAlarmAction(wheelPicker.selectedPosition);
                    highAlarmActionIndex = wheelPicker.selectedPosition;
                    break;
            }
        }
        catch (Exception e)
        {ZaltaTro.sendAnalyticsException(TAG, "onPickerSelected", e);}
    }

    @Override
    public void onItemSelected(int val)
    {
    }

    /**
     * Records the chosen type and tells the presenter. For types needing data, it validates
     * k-factor and offset and saves only if both pass; other types hide the parameter panel and
     * save at once. On invalid input, errors are shown and nothing is sent.
     */
    private void applySensorSettings()
    {
        final String requiredFields = this.getString(R.string.requiredFields);

        try
        {
            // Sensor values are 1-based and the names array is 0-based, so value 1 gives index 0.
            sensorTypeIndex = (flowSensorType.value - 1);

          // When setFlowSensor returns true the fields are emptied, so for a type needing data the
          // checks below flag them and the user must enter new values before a save is sent.
          if(presenter.setFlowSensor(flowSensorType.value))
          {
              kFactorEdit.setText("");
              offsetEdit.setText("");
          }

            sensorTypeButton.setText(sensorTypeNames[sensorTypeIndex]);

            if(flowSensorType.getDataRequirement() != RBFlowSensor.SensorDataRqmt.NONE)
            {
                updateParamPanel(flowSensorType);

                // InputValidator is used statically, so errors from an earlier attempt are cleared
                // first.
                InputValidator.clearErrors();

                // The offset field is checked only when the k-factor field passes.
                if(InputValidator.validateRequiredField(kFactorEdit))
                    InputValidator.validateRequiredField(offsetEdit);

                try
                {
                    // Reset first so a failed parse leaves 0. For example, "abc" throws
                    // ParseException, kFactor stays 0, and that is below 0.001, so the range check
                    // also flags it. If the k-factor parse throws, the offset is never parsed and
                    // stays 0.
                    kFactor = 0;
                    offset  = 0;
                    // NumberFormat uses the default locale, so a decimal comma works where that
                    // locale uses one. Parsing reads the leading number, so "1.5x" gives 1.5.
                    kFactor = NumberFormat.getInstance().parse(kFactorEdit.getText().toString()).floatValue();
                    offset  = NumberFormat.getInstance().parse(offsetEdit.getText().toString()).floatValue();
                }
                catch (NumberFormatException | ParseException nfe)
                {InputValidator.addError(requiredFields);}

                // Accepted k-factor range is 0.001 to 999.99 inclusive; the offset must be within
                // -99.999 to 99.999.
                if(kFactor < 0.001f || kFactor > 999.99f)
                {
                    InputValidator.addError(requiredFields);
                    InputValidator.showFieldError(kFactorEdit, this);
                }

                if(offset < -99.999f || offset > 99.999)
                {
                    InputValidator.addError(requiredFields);
                    InputValidator.showFieldError(offsetEdit, this);
                }

                if (InputValidator.hasErrors())
                {
                    InputValidator.addError(requiredFields);
                    onValidationError();
                }
                else
                {
                    flowSensorParamPanel.setVisibility(View.VISIBLE);
                    saveSensorSettings();
                }
            }
            else
            {
                // Types that need no data hide the panel and save with the current kFactor and
                // offset.
                flowSensorParamPanel.setVisibility(View.GONE);
                saveSensorSettings();
            }
        }
        catch(Exception e)
        {
            // Closes any open progress dialog so the screen is not left blocked after a failure.
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "onSetFlowSensor", e);
        }
    }



    /**
     * While learning, shows progress and remaining time (or a "starting" text when no time is
     * known yet), turns the learn button into cancel, locks every editing control and hides the
     * picker. Otherwise it unlocks them and shows whether flow has been learned.
     */
    private void renderLearnState(RBController controller, int timeRemaining, int stationNum)
    {
        if(controller.isLearningFlow)
        {
           // With progress 40 the first line reads the progress label followed by "40%", then the
           // remaining time, then the station number.
           if(timeRemaining > 0)
               flowLearnStatusLabel.setText(String.format("%s %d%%\n%s %s\nStation %d", this.getString(R.string.learningFlowProgress), controller.flowLearnProgress,
                                                                                       this.getString(R.string.timeRemaining), StringUtils.formatRemainingTimeMinutesSecondsText(timeRemaining), stationNum));
           else
               flowLearnStatusLabel.setText(getString(R.string.learnFlowStarting));

            flowLearnButton.setText(getString(R.string.cancelLearn));
            saveButton.setEnabled(false);
            highAlarmActionButton.setEnabled(false);
            lowAlarmActionButton.setEnabled(false);
            settlingTimeSeekBar.setEnabled(false);
            sensorTypeButton.setEnabled(false);
            highThresholdPlusButton.setEnabled(false);
            highThresholdMinusButton.setEnabled(false);
            lowThresholdMinusButton.setEnabled(false);
            lowThresholdPlusButton.setEnabled(false);

            editFlowRatePerZoneButton.setEnabled(false);

            wheelPickerPanel.setVisibility(View.GONE);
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

            editFlowRatePerZoneButton.setEnabled(true);

            // Precondition: the controller must be an RBProgramBasedController here, because it is
            // cast without a check.
            if (((RBProgramBasedController) controller).isFlowLearned())
            {
                flowLearnStatusLabel.setText(getString(R.string.flowHasBeenLearned));
                flowLearnButton.setText(getString(R.string.relearnFlow));
            } else
            {
                flowLearnStatusLabel.setText(getString(R.string.flowHasNotBeenLearned));
                flowLearnButton.setText(getString(R.string.learnFlow));
            }
        }
    }

    /**
     * Reposts only while polling is set, so clearing the flag ends the chain after at most one
     * pending run.
     */
    private void schedulePollDelayed()
    {
        if(polling)
            handler.postDelayed(pollRunnable, refreshDelayMs);
    }

    private void saveSensorSettings()
    {
        // The dialog is closed by onFlowSensorSaved or by showError.
        showProgressDialog(getString(R.string.sendingRequest));

        presenter.saveFlowSensor(kFactor, offset);
    }

    private void startPolling()
    {
        // removeCallbacks keeps a single pollRunnable pending. The first scheduled poll comes 15
        // seconds after starting; callers that need status at once call requestLearnStatus
        // themselves.
        if(!polling)
        {
            polling = true;
            handler.removeCallbacks(pollRunnable);
            schedulePollDelayed();
        }
    }

    private void stopPolling()
    {
        polling = false;
    }

    private void updateParamPanel(final RBFlowSensor.FlowSensorType fsType)
    {
        // Hiding the panel also empties both fields, so values from a previous type are not shown.
        if (fsType.getDataRequirement() != RBFlowSensor.SensorDataRqmt.NONE)
            flowSensorParamPanel.setVisibility(View.VISIBLE);
        else
        {
            flowSensorParamPanel.setVisibility(View.GONE);
            kFactorEdit.setText("");
            offsetEdit.setText("");
        }
    }

    private void setHighThresholdText(int val)
    {
        // Shown as a whole percentage, for example 20 becomes "20%".
        highThresholdText.setText(String.format("%d%%", val));
    }

    private void setLowThresholdText(int val)
    {
        lowThresholdText.setText(String.format("%d%%", val));
    }

        /**
         * Each run requests learn status and reschedules itself, giving one request every 15
         * seconds while polling stays set.
         */
        private final Runnable pollRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(polling)
                {
                    requestLearnStatus();

                    schedulePollDelayed();
                }
            }
        };

        public void cancelButtonClick(View v)
        {
            finish();
        }

        /**
         * The learn button toggles on the learning flag. Cancelling stops polling at once, and
         * onLearnFlowCancelled later clears learning. Starting asks for confirmation, and
         * onLearnFlowStarted then sets learning and starts polling.
         */
        public void onLearnFlow(View v)
        {
            if(learning)
            {
                showProgressDialog();
                presenter.cancelLearnFlow();
                stopPolling();
            }
            else
            {
                AlertDialog.Builder dialogAlarmBuilder = new AlertDialog.Builder(this);
                dialogAlarmBuilder.setTitle(getString(R.string.learnFlow));
                dialogAlarmBuilder.setMessage(getString(R.string.learnFlowPrompt));
                dialogAlarmBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showProgressDialog();
                        presenter.learnFlow();
                    }
                });

                dialogAlarmBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                dialogAlarmBuilder.show();
            }
        }


    /**
     * setDataItems replaces the picker items, so callers set pickerTarget before this call and the
     * selected position after it.
     */
    public void showAlarmActionPicker()
    {
        wheelPicker.setDataItems(Arrays.asList(alarmActionNames));
        wheelPickerPanel.setVisibility(View.VISIBLE);
    }

    public void onSensorTypeSelect(View v)
    {
        pickerTarget = PickerTarget.FLOW_SENSOR;
        wheelPicker.setDataItems(Arrays.asList(sensorTypeNames));
        // Preselects the current type so confirming without scrolling keeps it.
        wheelPicker.setSelectedItemPosition(sensorTypeIndex);
        wheelPickerPanel.setVisibility(View.VISIBLE);
    }

    public void onSetHighAlarmAction(View v)
    {
        pickerTarget = PickerTarget.HIGH_ALARM_ACTION;
        showAlarmActionPicker();
        wheelPicker.setSelectedItemPosition(highAlarmActionIndex);
    }

    public void onSetLowAlarmAction(View v)
    {
        pickerTarget = PickerTarget.LOW_ALARM_ACTION;
        showAlarmActionPicker();
        wheelPicker.setSelectedItemPosition(lowAlarmActionIndex);
    }

    /**
     * Hides the panel without applying anything. pickerTarget keeps its last value, but each
     * picker button sets it again before showing.
     */
    public void onPickerCancelled(View v)
    {
        wheelPickerPanel.setVisibility(View.GONE);
    }

    @Override
    public void onLearnFlowStarted(final RBController controller)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                cancelProgressDialog();
                // Passing 0 remaining time shows the "starting" text until progress reports
                // arrive.
                renderLearnState(controller, 0, 0);
                learning = true;
                startPolling();
            }
        });
    }

    @Override
    public void onFlowRateUpdated(final int stationNum, final float flowAmount)
    {

    }

    @Override
    public void onLearnFlowCancelled(final RBController controller)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                cancelProgressDialog();
                learning = false;
                renderLearnState(controller, 0, 0);
            }
        });
    }

    @Override
    public void onStationFlowRatesLoaded(final RBController controller)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Thresholds are shown as percentages, and the settling time is shown in
                    // minutes.
                    setHighThresholdText(controller.flowHighThreshold);
                    setLowThresholdText(controller.flowLowThreshold);
                    settlingTimeText.setText(String.format(FlowSensorActivity.this.getString(R.string.minutes), controller.flowHighSettleTime));

                    // Loaded minutes minus default_settling_time give the seek bar progress: 5
                    // minutes becomes progress 4. This fires onProgressChanged.
                    settlingTimeSeekBar.setProgress(controller.flowHighSettleTime - default_settling_time);

                    // A sensor value of 0 or less falls back to index 0.
                    sensorTypeIndex       = controller.flowSensorType >= 1 ? controller.flowSensorType - 1 : 0;
                    lowAlarmActionIndex   = controller.flowLowAction;
                    highAlarmActionIndex  = controller.flowHighAction;
                    flowSensorType        = RBFlowSensor.FlowSensorType.sensorForValue(controller.flowSensorType);

                    updateParamPanel(flowSensorType);
                    sensorTypeButton.setText(sensorTypeNames[sensorTypeIndex]);
                    // Action codes index the three-element names array. An out-of-range code
                    // throws, the exception is reported, and the finally block still completes the
                    // load.
                    lowAlarmActionButton.setText(alarmActionNames[controller.flowLowAction]);
                    highAlarmActionButton.setText(alarmActionNames[controller.flowHighAction]);

                    // Formatted with four decimals in the default locale, for example 1.5 becomes
                    // "1.5000".
                    kFactorEdit.setText(String.format("%02.4f", controller.flowSensorKFactor));
                    offsetEdit.setText(String.format("%02.4f", controller.flowSensorOffset));
                }
                catch (Exception e)
                {ZaltaTro.sendAnalyticsException(TAG, "onFlowSensorDataLoaded", e);}
                finally
                {
                    // Runs in finally so the progress dialog closes and later controller loads
                    // skip reloading, even if filling the controls failed.
                    dataLoaded = true;
                    cancelProgressDialog();
                }
            }
        });
    }

    /**
     * The save button's listener routes here, so saving always goes through validation.
     */
    public void saveSettings()
    {
        applySensorSettings();
    }


    public void onLowMinus(View v)
    {
        // The presenter returns the new threshold after the change, and it is shown as a
        // percentage.
        setLowThresholdText(presenter.DecreaseLowThreshold());
    }

    public void onLowPlus(View v)
    {
       setLowThresholdText(presenter.IncreaseLowThreshold());
    }

    public void onHighMinus(View v)
    {
        setHighThresholdText(presenter.DecreaseHighThreshold());
    }

    public void onHighPlus(View v)
    {
        try
        {
            // Exceptions from the increase are printed and the text is left as it was.
            setHighThresholdText(presenter.IncreaseHighThreshold());
        }
        catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Target for the shared wheel picker; NONE means no picker has been opened yet.
     */
    enum PickerTarget
    {
        NONE,
        LOW_ALARM_ACTION,
        HIGH_ALARM_ACTION,
        FLOW_SENSOR
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from the per-zone screen marks learning and starts per-zone learning.
        // onResume runs afterwards and, with the controller loaded, requests status and starts
        // polling.
        if(resultCode == Activity.RESULT_OK)
        {
            learning = true;
            presenter.startLearningFlowPerZone();
        }
    }

    @Override
    public void onLearnFlowStatusUpdated(final RBController controller)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                cancelProgressDialog();

                // Any progress value other than 0xFF is treated as learning still running, and
                // polling is kept going.
                if(controller.flowLearnProgress != 0xFF)
                {
                    learning = true;

                    if (!polling)
                        startPolling();
                }
                else
                {
                    // If this screen was tracking a learn that has now ended, the sensor data is
                    // reloaded to show the result. The progress dialog stays up until
                    // onStationFlowRatesLoaded.
                    if(learning)
                    {
                        showProgressDialog();
                        presenter.loadFlowSensorData();
                    }

                    learning = false;
                    stopPolling();

                    renderLearnState(controller, 0, 0);
                }
                renderLearnState(controller, 0, 0);
            }
        });
    }

    @Override
    public void onLearnProgress(final RBController controller, final int stationNumber, final int timeRemaining, final float flowAmount)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                cancelProgressDialog();
                // Unlike the other learn callbacks, this passes the real remaining time and
                // station, so the progress text replaces the "starting" message.
                renderLearnState(controller, timeRemaining, stationNumber);
            }
        });
    }

    public void onEditFlowRatePerZone(View view)
    {
        // Passes the same controller id. The result comes back to onActivityResult, which ignores
        // the request code.
        Intent i = new Intent(this, FlowRatesPerZoneActivity.class);
        i.putExtra("ControllerID_Extra", controllerId);
        startActivityForResult(i, 0);
    }
}
