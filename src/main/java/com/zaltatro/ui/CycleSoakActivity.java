/*
 * Edits the cycle and soak settings of each zone on one controller. The controller id comes from
 * the launching intent, or from saved state after the activity is recreated. On every resume the
 * presenter loads the controller. showController then binds a StationListAdapter with this
 * activity as its row listener, and before the first showCycleSoak it also requests zone data
 * behind a progress dialog. Row callbacks either switch a zone's cycle and soak values on or off
 * or open the duration picker, and a confirmed pick is passed to the presenter for the remembered
 * station. Save waits for onSaved or showError, which arrive off the UI thread and are posted back
 * with runOnUiThread.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.CycleSoakPresenter;
import com.zaltatro.presenter.CycleSoakPresenterImpl;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import callbacks.CycleSoakView;

import java.util.Date;

public class CycleSoakActivity extends BaseActivity implements CycleSoakView, StationListAdapter.StationActionListener {
    private static final String TAG = "CycleSoakActivity";
    /**
     * Built with this activity as its view, so each load and save result comes back through the
     * CycleSoakView callbacks below.
     */
    private final CycleSoakPresenter presenter = new CycleSoakPresenterImpl(this);

    private RecyclerView zoneList;
    private StationListAdapter adapter;

    private long controllerId = 0;
    /**
     * Set only by showCycleSoak and never cleared here, so after the first successful load the
     * later showController calls only rebind the list.
     */
    private boolean loaded = false;

    private Button cancelButton;
    private Button saveButton;

    private LinearLayout durationLayout;
    private SingleDateAndTimePicker durationPicker;

    /**
     * selectedButton is set by every row click callback, and selectedStation only by the soak and
     * cycle ones; onDurationSelected reads both when the picker is confirmed.
     */
    private Button selectedButton;
    private RBStation selectedStation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cycle_soak);

        zoneList = findViewById(R.id.cycleSoakPerZoneList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        zoneList.setLayoutManager(layoutManager);

        durationLayout = findViewById(R.id.durationLayout);
        durationPicker = findViewById(R.id.durationPicker);

        cancelButton = findViewById(R.id.cancelButton);
        saveButton = findViewById(R.id.saveButton);

        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText("Edit Schedule");
        cancelButton.setText(getString(R.string.back));
        saveButton.setText(getString(R.string.action_save));

        durationPicker.setIsAmPm(false);
        // Starting limit before any change; the listener below replaces it after each change.
        durationPicker.setMaxMinutes(99);

        durationPicker.setListener(new SingleDateAndTimePicker.Listener() {
            @Override
            public void onDateChanged(String displayed, Date date) {
                // The limit depends on the whole picked duration: 1 h 10 min gives 70, so minutes
                // are capped at 39, while 0 h 45 min gives 45 and a cap of 59.
                int duration = durationPicker.getHours() * 60 + durationPicker.getMinutes();
                int max = duration >= 60 ? 39 : 59;
                durationPicker.setMaxMinutes(max);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // A recreated activity takes the id from its saved bundle, and a fresh one takes it from
        // the intent; either falls back to 0 when the key is missing.
        if (savedInstanceState != null) {
            controllerId = savedInstanceState.getLong("ControllerID_Extra", 0);
        } else {
            controllerId = getIntent().getLongExtra("ControllerID_Extra", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putLong("ControllerID_Extra", controllerId);
    }

    private void save() {
        // The dialog stays up until onSaved or showError dismisses it.
        showProgressDialog();
        presenter.save();
    }

    @Override
    public void onCycleSoakToggled(RBStation station, boolean isChecked) {
        // Checking a zone sets both its cycle and soak values to 5, and unchecking sets both to 0;
        // the list is then redrawn so every row shows the new values.
        if (isChecked) {
            presenter.setMaxCycle(station, 5);
            presenter.setMinSoak(station, 5);
        } else {
            presenter.setMaxCycle(station, 0);
            presenter.setMinSoak(station, 0);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMinSoakClick(Button soakButton, RBStation station) {
        durationLayout.setVisibility(View.VISIBLE);
        selectedButton = soakButton;
        selectedStation = station;
    }

    @Override
    public void onMaxCycleClick(Button cyclesButton, RBStation station) {
        durationLayout.setVisibility(View.VISIBLE);
        selectedButton = cyclesButton;
        selectedStation = station;
    }

    @Override
    public void onAdjustedRateClick(Button adjustedButton, RBStation station) {
        durationLayout.setVisibility(View.VISIBLE);
        selectedButton = adjustedButton;
    }

    @Override
    public void onProgrammedRateClick(Button programmedButton, RBStation station) {
        durationLayout.setVisibility(View.VISIBLE);
        selectedButton = programmedButton;
    }

    public void onDurationCancelled(View view) {
        durationLayout.setVisibility(View.GONE);
    }

    public void onDurationSelected(View view) {
        // The two string resources, joined by a space, act as one format string filled with the
        // hours and then the minutes.
        String hours = String.format(getString(R.string.hrs) + " " + getString(R.string.min), durationPicker.getHours(), durationPicker.getMinutes());
        selectedButton.setText(hours);
        // The picked duration is kept for the zone whose soak or cycle button opened the picker.
        int minutes = durationPicker.getHours() * 60 + durationPicker.getMinutes();
        // The value is stored only when the button's id matches the soak or cycle button; any
        // other button just gets the label. For example, 1 h 30 min is passed as 90.
        if (selectedButton.getId() == R.id.minSoakButton) {
            presenter.setMinSoak(selectedStation, minutes);
        } else if (selectedButton.getId() == R.id.maxCycleButton) {
            presenter.setMaxCycle(selectedStation, minutes);
        }

        durationLayout.setVisibility(View.GONE);
    }

    @Override
    public void showController(final RBController controller) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new adapter is built on each call, because onResume reloads the controller
                    // every time.
                    adapter = new StationListAdapter();
                    adapter.controller = controller;
                    adapter.listener = CycleSoakActivity.this;

                    zoneList.setAdapter(adapter);

                    // Zone data is requested only until the first showCycleSoak; later resumes rebind
                    // the adapter without showing the progress dialog or requesting it again.
                    if (!loaded) {
                        showProgressDialog();
                        presenter.loadCycleAndSoakZone();
                    }
                } catch (Exception e) {
                    // A failure while binding is reported to analytics instead of being thrown out
                    // of the UI thread.
                    ZaltaTro.sendAnalyticsException(TAG, "onControllerLoaded", e);
                }
            }
        });
    }

    @Override
    public void showCycleSoak() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting this before the redraw stops later showController calls from requesting
                // zone data again.
                loaded = true;
                adapter.notifyDataSetChanged();
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void showError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                showCommunicationFailureDialog(error);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, and its result arrives through showController.
        presenter.loadController(controllerId);
    }

    @Override
    public void onSaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                finish();
            }
        });
    }

    @Override
    public void onReconnecting() {
    }


    @Override
    public void onFailedToReconnect(String message) {
    }

    @Override
    public void onReconnectUpdate(String update) {
    }
}
