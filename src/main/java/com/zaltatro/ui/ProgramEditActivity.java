package com.zaltatro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * Program edit screen for non-universal controllers; ProgramEditUniActivity extends it. Started
 * with "ControllerID_Extra", "ProgramExtra" (program-based controllers) or "StationExtra", and
 * "ViewTitleExtra". The simulstations warning is shared with the controller settings screen.
 */
public class ProgramEditActivity extends BaseActivity implements ProgramEditView {

    protected ProgramEditPresenter presenter;
    protected long programId;
    protected long stationId;

    protected EditText programNameEdit;
    protected LinearLayout startTimesLayout;
    protected TextView noStationsLabel;
    protected LinearLayout stationRowsLayout;
    protected Button saveButton;

    /**
     * Tells the user that simultaneous zones cannot be turned on while a master valve is set.
     */
    public static void showSimulstationsWarning(Context context) {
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

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.onCancel(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

        createPresenter();
        onControllerReady();
    }

    protected void createPresenter() {
        presenter = new ProgramEditPresenterImpl(this);
    }

    /** Loads the controller and the edited program or station into the presenter. */
    public void onControllerReady() {
        presenter.loadController(controllerId, programId, stationId);
    }

    public void onStationsAvailable(boolean hasStations) {
        noStationsLabel.setVisibility(hasStations ? View.GONE : View.VISIBLE);
    }

    protected void save() {
        showProgressDialog();
        RBFrequency frequency = scheduleShown.getFrequency();
        presenter.save(programNameEdit.getText().toString(), frequency.flowRate, frequency.flowUnit,
                frequency.soil.Type);
    }

    private RBScheduleObject scheduleShown;

    /** Fills the screen from the loaded schedule: name, start times and one row per zone. */
    protected void setUIValues(RBController controller, RBScheduleObject schedule, String runTimeStr, boolean validRunTime) {
        scheduleShown = schedule;
        if (schedule instanceof RBProgram) {
            programNameEdit.setText(((RBProgram) schedule).getName());
        }
        startTimesLayout.removeAllViews();
        stationRowsLayout.removeAllViews();
        onStationsAvailable(!controller.getEnabledStations().isEmpty());
        presenter.onSetStartTimes();
        if (presenter.isProgramBased()) {
            presenter.addProgramZones();
        }
        presenter.loadCycleAndSoakZone();
        setRunTimeValid(validRunTime);
    }

    @Override
    public void onControllerLoaded(RBController controller) {
        mController = controller;
    }

    @Override
    public void showSchedule(final RBController controller, final RBScheduleObject schedule, final String runTimeStr, final boolean validRunTime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUIValues(controller, schedule, runTimeStr, validRunTime);
            }
        });
    }

    @Override
    public void showProgramZone(RBProgram program, RBStation station, int seasonalAdjust, int runTime) {
        TextView row = new TextView(this);
        row.setTag(station.getId());
        row.setText(station.getName() + "  " + StringUtils.formatRunTimeStr(runTime));
        stationRowsLayout.addView(row);
        noStationsLabel.setVisibility(View.GONE);
    }

    @Override
    public void updateStationSeasonalAdjust(long stationId, int seasonalAdjust, int runTime) {
    }

    @Override
    public void onRunTimeIncreased(Object tag, int displayRunTime, String runTimeStr, boolean validRunTime) {
        setRunTimeValid(validRunTime);
    }

    @Override
    public void onRunTimeDecreased(Object tag, int displayRunTime, String runTimeStr, boolean validRunTime) {
        setRunTimeValid(validRunTime);
    }

    @Override
    public void onRunTimeUpdated(Object tag, String runTimeStr, boolean validRunTime) {
        setRunTimeValid(validRunTime);
    }

    @Override
    public void onDayCycleChanged(int value, int maxValue) {
    }

    @Override
    public void onDaySelected(Object tag, boolean selected, int dayCount) {
    }

    @Override
    public void onStartTimeChecked(Object tag, boolean valid, RBStartTime startTime, int minutesFromMidnight) {
        if (!valid) {
            showCustomDialog(getString(R.string.unknownError), null);
        }
    }

    @Override
    public void showStartTime(RBStartTime startTime, int row, int column) {
        TextView time = new TextView(this);
        int minutes = startTime.getMinutesFromMidnight();
        time.setText(String.format("%d:%02d", minutes / 60, minutes % 60));
        startTimesLayout.addView(time);
    }

    @Override
    public void showStartTimes(RBScheduleObject schedule, int maxStartTimes) {
    }

    @Override
    public void onScheduleUpdated(ProgramEditPresenter.UpdateType type, final int pendingCount) {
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
        saveButton.setEnabled(valid);
    }

    @Override
    public void onReconnecting() {
        showProgressDialog();
    }

    @Override
    public void onReconnectUpdate(String message) {
        setProgressDialogMessage(message);
    }

    @Override
    public void onFailedToReconnect(final String error) {
        onRPCcommunicationFailure(error);
    }
}
