/*
 * Builds a form for editing a program's or a station's watering schedule and hands every user
 * action to a ProgramEditPresenter, which answers through the ProgramEditView callbacks below.
 * onCreate wires the views, creates the presenter and asks it to load the controller. The
 * presenter then calls showSchedule, which fills the form on the UI thread and keeps the schedule
 * in scheduleShown. Save, the frequency controls and the start-time checks all read scheduleShown
 * afterwards. Saving checks the days and start times, shows a progress dialog and asks the
 * presenter to save. The screen closes with RESULT_OK once onScheduleUpdated reports no replies
 * pending.
 */
package com.zaltatro.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.zaltatro.R;
import com.zaltatro.presenter.ProgramEditPresenter;
import com.zaltatro.presenter.ProgramEditPresenterImpl;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import callbacks.ProgramEditView;

import java.text.DateFormatSymbols;

/**
 * Program edit screen for non-universal controllers; ProgramEditUniActivity extends it. Started
 * with "ControllerID_Extra", "ProgramExtra" (program-based controllers) or "StationExtra", and
 * "ViewTitleExtra". The simulstations warning is shared with the controller settings screen.
 */
public class ProgramEditActivity extends BaseActivity implements ProgramEditView {

    /**
     * Created in createPresenter; every listener set up in onCreate calls into it.
     */
    protected ProgramEditPresenter presenter;
    /**
     * Read from the intent as an int and widened; it stays 0 when the extra is missing.
     */
    protected long programId;
    protected long stationId;

    protected EditText programNameEdit;
    protected LinearLayout startTimesLayout;
    protected TextView noStationsLabel;
    protected LinearLayout stationRowsLayout;
    protected Button saveButton;
    protected RadioGroup frequencyGroup;
    protected LinearLayout daysLayout;
    protected LinearLayout cyclicLayout;
    protected SeekBar cyclicSeekBar;
    protected Button addStartTimeButton;

    /**
     * Tells the user that simultaneous zones cannot be turned on while a master valve is set.
     */
    public static void showSimulstationsWarning(Context context) {
        // Only the OK button closes the dialog, because it cannot be cancelled by tapping outside
        // or pressing back.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.simulstations));
        builder.setMessage(context.getString(R.string.simulstationsMasterWarning));
        builder.setCancelable(false);
        builder.setNegativeButton(context.getString(R.string.ok), null);
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_edit);

        programId = getIntent().getIntExtra("ProgramExtra", 0);
        stationId = getIntent().getIntExtra("StationExtra", 0);
        ((TextView) findViewById(R.id.toolbarTitle)).setText(getIntent().getStringExtra("ViewTitleExtra"));

        programNameEdit = findViewById(R.id.programNameEdit);
        startTimesLayout = findViewById(R.id.startTimesLayout);
        noStationsLabel = findViewById(R.id.noStationsLabel);
        stationRowsLayout = findViewById(R.id.stationRowsLayout);
        saveButton = findViewById(R.id.saveButton);
        frequencyGroup = findViewById(R.id.frequencyGroup);
        daysLayout = findViewById(R.id.daysLayout);
        cyclicLayout = findViewById(R.id.cyclicLayout);
        cyclicSeekBar = findViewById(R.id.cyclicSeekBar);
        addStartTimeButton = findViewById(R.id.addStartTimeButton);

        // One toggle per weekday, Sunday first as RBFrequency keeps the custom days.
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        // getShortWeekdays is indexed from 1 (Sunday) to 7 (Saturday), so toggle i shows
        // dayNames[i + 1]: i = 0 gives Sunday and i = 6 gives Saturday. The tag i is the day index
        // passed to the presenter.
        for (int i = 0; i < 7; i++) {
            ToggleButton day = new ToggleButton(this);
            day.setTextOn(dayNames[i + 1]);
            day.setTextOff(dayNames[i + 1]);
            day.setTag(i);
            day.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            day.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // v is the toggle itself, and it comes back as the tag in onDaySelected.
                    presenter.onDaySet(v, (Integer) v.getTag());
                }
            });
            daysLayout.addView(day);
        }
        // Fires only when the checked radio actually changes; showFrequency covers the case where
        // the same radio is re-checked.
        frequencyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                applyFrequencyType(checkedId);
            }
        });
        cyclicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags reach the presenter, so the setProgress call in
                // applyFrequencyType does not feed back into it.
                if (fromUser) {
                    presenter.onDayCycleChanged(scheduleShown.getFrequency().getDaysRemaining(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addStartTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new start time opens the picker at 360 minutes, which is 6:00.
                showStartTimePicker(v, 6 * 60);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The presenter decides when to run finish, so the screen stays open until it
                // does.
                presenter.onCancel(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

        // The presenter must exist before onControllerReady, which calls into it at once.
        createPresenter();
        onControllerReady();
    }

    /**
     * A protected hook, so a subclass can supply its own presenter.
     */
    protected void createPresenter() {
        presenter = new ProgramEditPresenterImpl(this);
    }

    /** Loads the controller and the edited program or station into the presenter. */
    public void onControllerReady() {
        // controllerId comes from the base activity; programId and stationId come from the intent
        // and are 0 when their extra is missing.
        presenter.loadController(controllerId, programId, stationId);
    }

    public void onStationsAvailable(boolean hasStations) {
        noStationsLabel.setVisibility(hasStations ? View.GONE : View.VISIBLE);
    }

    protected void save() {
        // A custom frequency needs at least one day and every program at least one start time.
        if (scheduleShown.getFrequency().getType() == RBFrequency.FrequencyType.CUSTOM && !scheduleShown.getFrequency().customDaySet()) {
            showCustomDialog(getString(R.string.customFrequencyRequires), null);
            return;
        }
        if (scheduleShown.getVaildStartTimes().isEmpty()) {
            showCustomDialog(getString(R.string.startTimeError), null);
            return;
        }
        showProgressDialog();
        RBFrequency frequency = scheduleShown.getFrequency();
        // The flow rate, flow unit and soil type are taken from the shown frequency and go to the
        // presenter along with the typed name.
        presenter.save(programNameEdit.getText().toString(), frequency.flowRate, frequency.flowUnit,
                frequency.soil.Type);
    }

    /**
     * The schedule on screen, set by setUIValues. The save, seek-bar, day-cycle and start-time
     * code reads its frequency and start times.
     */
    private RBScheduleObject scheduleShown;

    /** Fills the screen from the loaded schedule: name, start times and one row per zone. */
    protected void setUIValues(RBController controller, RBScheduleObject schedule, String runTimeStr, boolean validRunTime) {
        scheduleShown = schedule;
        if (schedule instanceof RBProgram) {
            programNameEdit.setText(((RBProgram) schedule).getName());
        }
        // Both layouts are emptied first, so loading a schedule again does not duplicate the
        // start-time buttons or zone rows.
        startTimesLayout.removeAllViews();
        stationRowsLayout.removeAllViews();
        onStationsAvailable(!controller.getEnabledStations().isEmpty());
        showFrequency(schedule.getFrequency());
        presenter.onSetStartTimes();
        // A program-based controller gets its zone rows from the presenter. Otherwise the schedule
        // is a single station, shown as one row with its own run time.
        if (presenter.isProgramBased()) {
            presenter.addProgramZones();
        } else {
            RBStation station = (RBStation) schedule;
            showProgramZone(null, station, controller.getSeasonalAdjust(), station.getRunTime());
        }
        presenter.loadCycleAndSoakZone();
        // The save button starts enabled or disabled according to the run time validity reported
        // with the schedule.
        setRunTimeValid(validRunTime);
    }

    /** Checks the frequency's radio button and shows its days or its cycle. */
    protected void showFrequency(RBFrequency frequency) {
        // Any type other than CUSTOM, ODD or EVEN falls back to the cyclic radio.
        int radioId = R.id.cyclicRadio;
        if (frequency.getType() == RBFrequency.FrequencyType.CUSTOM) {
            radioId = R.id.customRadio;
        } else if (frequency.getType() == RBFrequency.FrequencyType.ODD) {
            radioId = R.id.oddRadio;
        } else if (frequency.getType() == RBFrequency.FrequencyType.EVEN) {
            radioId = R.id.evenRadio;
        }
        for (int i = 0; i < 7; i++) {
            ((ToggleButton) daysLayout.getChildAt(i)).setChecked(frequency.getCustomDays()[i]);
        }
        // RadioGroup.check does not fire the listener when that radio is already checked, so
        // applyFrequencyType is called directly to still update the presenter and the panels.
        if (frequencyGroup.getCheckedRadioButtonId() == radioId) {
            applyFrequencyType(radioId);
        } else {
            frequencyGroup.check(radioId);
        }
    }

    protected void applyFrequencyType(int checkedId) {
        // Any id other than the custom, odd or even radio counts as CYCLIC.
        RBFrequency.FrequencyType type = RBFrequency.FrequencyType.CYCLIC;
        if (checkedId == R.id.customRadio) {
            type = RBFrequency.FrequencyType.CUSTOM;
        } else if (checkedId == R.id.oddRadio) {
            type = RBFrequency.FrequencyType.ODD;
        } else if (checkedId == R.id.evenRadio) {
            type = RBFrequency.FrequencyType.EVEN;
        }
        // The presenter returns the frequency in effect after the change; the seek bar and the
        // label are set from it.
        RBFrequency frequency = presenter.onFrequencyChanged(type);
        daysLayout.setVisibility(type == RBFrequency.FrequencyType.CUSTOM ? View.VISIBLE : View.GONE);
        cyclicLayout.setVisibility(type == RBFrequency.FrequencyType.CYCLIC ? View.VISIBLE : View.GONE);
        // The bar starts at the shortest cycle: 2 days for programs, 1 day for stations.
        int shortest = presenter.isProgramBased() ? 2 : 1;
        // For a program with a 3-day cycle the progress is 3 − 2 = 1, and for a station with a
        // 1-day cycle it is 0. A cycle shorter than the minimum is clamped to 0.
        cyclicSeekBar.setProgress(Math.max(0, frequency.getCyclicDays() - shortest));
        ((TextView) findViewById(R.id.cyclicLabel)).setText(frequency.getFrequencyString());
    }

    /** Opens the time picker for a start time button, or for the add button with a new time. */
    protected void showStartTimePicker(final View tag, int minutesFromMidnight) {
        // The tapped view travels through presenter.onTimeSet and comes back as the tag in
        // onStartTimeChecked.
        TimePickerDialog picker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                presenter.onTimeSet(tag, hourOfDay, minute);
            }
        }, minutesFromMidnight / 60, minutesFromMidnight % 60, true);
        picker.show();
    }

    @Override
    public void onControllerLoaded(RBController controller) {
        // Stored in the base activity's controller field.
        mController = controller;
    }

    @Override
    public void showSchedule(final RBController controller, final RBScheduleObject schedule, final String runTimeStr, final boolean validRunTime) {
        // Callers may be on another thread, so the views are filled on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUIValues(controller, schedule, runTimeStr, validRunTime);
            }
        });
    }

    /** One row per zone: its name, then minus, the run time and plus. */
    @Override
    public void showProgramZone(RBProgram program, final RBStation station, int seasonalAdjust, int runTime) {
        // The row is tagged with the station id. Both buttons share runTimeLabel, which the
        // presenter passes back as the tag so that only this row's time changes.
        LinearLayout row = new LinearLayout(this);
        row.setTag(station.getId());
        TextView name = new TextView(this);
        name.setText(station.getName());
        name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final TextView runTimeLabel = new TextView(this);
        runTimeLabel.setText(StringUtils.formatRunTimeStr(runTime));
        Button minus = new Button(this);
        minus.setText("-");
        minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.onMinusRuntime(runTimeLabel, station);
            }
        });
        Button plus = new Button(this);
        plus.setText("+");
        plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.onPlusRuntime(runTimeLabel, station);
            }
        });
        row.addView(name);
        row.addView(minus);
        row.addView(runTimeLabel);
        row.addView(plus);
        stationRowsLayout.addView(row);
        // Any zone row replaces the empty-list message.
        noStationsLabel.setVisibility(View.GONE);
    }

    @Override
    public void updateStationSeasonalAdjust(long stationId, int seasonalAdjust, int runTime) {
    }

    @Override
    public void onRunTimeIncreased(Object tag, int displayRunTime, String runTimeStr, boolean validRunTime) {
        // Increase and decrease both update the label and the save button the same way.
        onRunTimeUpdated(tag, runTimeStr, validRunTime);
    }

    @Override
    public void onRunTimeDecreased(Object tag, int displayRunTime, String runTimeStr, boolean validRunTime) {
        onRunTimeUpdated(tag, runTimeStr, validRunTime);
    }

    @Override
    public void onRunTimeUpdated(Object tag, String runTimeStr, boolean validRunTime) {
        ((TextView) tag).setText(runTimeStr);
        // An invalid run time disables saving until a later update reports it valid.
        setRunTimeValid(validRunTime);
    }

    @Override
    public void onDayCycleChanged(int value, int maxValue) {
        ((TextView) findViewById(R.id.cyclicLabel)).setText(scheduleShown.getFrequency().getFrequencyString());
    }

    @Override
    public void onDaySelected(Object tag, boolean selected, int dayCount) {
        ((ToggleButton) tag).setChecked(selected);
    }

    /** An accepted time goes to the tapped start time, or for the add button to the first free one. */
    @Override
    public void onStartTimeChecked(Object tag, boolean valid, RBStartTime startTime, int minutesFromMidnight) {
        // A rejected time shows a message and leaves every start time as it was.
        if (!valid) {
            showCustomDialog(getString(R.string.startTimeExists), null);
            return;
        }
        // A start-time button carries its RBStartTime as its tag, so that time is edited; the add
        // button has no such tag, so the start time given by the presenter is used.
        RBStartTime edited = ((View) tag).getTag() instanceof RBStartTime ? (RBStartTime) ((View) tag).getTag() : startTime;
        if (edited != null) {
            edited.setMinutesFromMidnight(minutesFromMidnight);
        }
        // All buttons are rebuilt through the presenter, so the list shows the times as they now
        // stand.
        startTimesLayout.removeAllViews();
        presenter.onSetStartTimes();
    }

    @Override
    public void showStartTime(final RBStartTime startTime, int row, int column) {
        Button time = new Button(this);
        // The tag lets onStartTimeChecked find the time to change after the picker closes.
        time.setTag(startTime);
        time.setText(startTime.toString());
        time.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStartTimePicker(v, startTime.getMinutesFromMidnight());
            }
        });
        startTimesLayout.addView(time);
    }

    @Override
    public void showStartTimes(RBScheduleObject schedule, int maxStartTimes) {
        // The add button hides once the limit is reached; for example, with 4 valid times and a
        // maximum of 4 it is gone.
        addStartTimeButton.setVisibility(schedule.getVaildStartTimes().size() < maxStartTimes ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onScheduleUpdated(ProgramEditPresenter.UpdateType type, final int pendingCount) {
        // Runs on the UI thread because it finishes the activity. With 2 replies pending nothing
        // happens; at 0 the dialog closes and the screen returns RESULT_OK.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saving is done once no reply is outstanding.
                if (pendingCount == 0) {
                    cancelProgressDialog();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    @Override
    public void onRPCcommunicationFailure(final String error) {
        // Posted to the UI thread because it dismisses the progress dialog and shows the failure
        // dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                showCommunicationFailureDialog(error);
            }
        });
    }

    @Override
    public void onCycleSoakLoaded() {
        cancelProgressDialog();
    }

    @Override
    public void setRunTimeValid(boolean valid) {
        // The only control of the save button's enabled state in this class.
        saveButton.setEnabled(valid);
    }

    @Override
    public void onReconnecting() {
        // The progress dialog stays up until a reply, the cycle-and-soak load or a failure cancels
        // it.
        showProgressDialog();
    }

    @Override
    public void onReconnectUpdate(String message) {
        setProgressDialogMessage(message);
    }

    @Override
    public void onFailedToReconnect(final String error) {
        // A failed reconnect is shown the same way as a communication failure.
        onRPCcommunicationFailure(error);
    }
}
