/*
 * Edits the flow rate of each enabled zone on one controller and marks which zones should relearn
 * flow. On the first resume the presenter loads the controller. showController then binds a
 * FlowRatesAdapter and requests per-zone flow data, and showFlowRates redraws the list and marks
 * the screen as loaded. Each row writes a typed rate straight into its station's flow data, and
 * learn toggles go through onStationChecked, which keeps selectedStates and changedCount in step.
 * Saving sends selectedStates to the presenter and asks for confirmation first when changedCount
 * is positive; in that case onSaved also returns RESULT_OK to the caller.
 */
package com.zaltatro.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.FlowRatesPerZonePresenter;
import com.zaltatro.presenter.FlowRatesPerZonePresenterImpl;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import callbacks.FlowRatesView;

public class FlowRatesPerZoneActivity extends BaseActivity implements FlowRatesView {
    private static final String TAG = "FlowRatesPerZoneActivity";
    private final FlowRatesPerZonePresenter presenter = new FlowRatesPerZonePresenterImpl(this);

    private RecyclerView zoneList;
    private FlowRatesAdapter adapter;

    private long controllerId = 0;
    private boolean loaded = false;
    /**
     * One flag per possible station number, where station N sits at index N-1; the array is sized
     * from the controller type's maximum station count.
     */
    private boolean[] selectedStates = null;
    /**
     * Goes up by one for each toggle switched on and down by one for each switched off. Turning on
     * zones 2 and 3 and then off zone 3 leaves 1.
     */
    private int changedCount = 0;

    private Button cancelButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_rate_per_zone);

        // mController is read here, before the id below is resolved, so it must already be set
        // when onCreate runs.
        selectedStates = new boolean[mController.getType().maximumStations()];
        zoneList = findViewById(R.id.flowPerZoneList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        zoneList.setLayoutManager(layoutManager);

        cancelButton = findViewById(R.id.cancelButton);
        saveButton = findViewById(R.id.saveButton);

        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.changeFlowSettings));
        cancelButton.setText(getString(R.string.cancel));
        saveButton.setText(getString(R.string.action_save));

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmAndSave();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // A recreated activity uses its saved bundle and a fresh one uses the intent, with 0 when
        // the key is missing.
        if (savedInstanceState != null) {
            controllerId = savedInstanceState.getLong("ControllerID_Extra", 0);
        } else {
            controllerId = getIntent().getLongExtra("ControllerID_Extra", 0);
        }

        selectedStates = new boolean[mController.getType().maximumStations()];
    }

    private void confirmAndSave() {
        // A positive count means more toggles were switched on than off, so the relearn prompt is
        // shown and the save runs only after "yes".
        if (changedCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.relearnFlow));
            builder.setMessage(getString(R.string.learnFlowPrompt));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showProgressDialog();
                    presenter.save(selectedStates);
                }
            });

            // "No" only closes the dialog; nothing is saved and the screen stays open.
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.show();
        } else {
            // With no net toggle change the flags are saved straight away, without a prompt.
            showProgressDialog();
            presenter.save(selectedStates);
        }
    }

    public void onStationChecked(RBStation station, boolean isChecked) {
        changedCount = isChecked ? changedCount+1 : changedCount-1;
        // For example, station 1 writes index 0. A station number above the array size would
        // throw.
        selectedStates[station.getStationNumber()-1] = isChecked;
    }

    /**
     * Lists only enabled stations, so a row position indexes getEnabledStations and not the
     * station number.
     */
    private class FlowRatesAdapter extends RecyclerView.Adapter {
        public RBController controller;

        @Override
        public int getItemCount() {
            return controller.getEnabledStations().size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RBStation station = controller.getEnabledStations().get(position);
            FlowRateViewHolder tempHolder = (FlowRateViewHolder)holder;

            tempHolder.nameText.setText(station.getName());
            // The stored rate is shown multiplied by 15.85 and read back divided by it
            tempHolder.flowRateEdit.setText(String.format("%.2f", (station.getFlow().flowRate * 15.85f)));
            // The listener is detached while the checked state is set, so binding does not move
            // changedCount.
            tempHolder.learnToggle.setOnCheckedChangeListener(null);
            tempHolder.learnToggle.setChecked(station.getFlow().flowLearned);
            tempHolder.learnToggle.setOnCheckedChangeListener(tempHolder);
            // Stored because view holders are reused; the text watcher and toggle listener use it
            // to find the station the row currently shows.
            tempHolder.stationIndex = position;

            // The controller is read as program-based so that its programs can be scanned.
            RBProgramBasedController controller = (RBProgramBasedController)this.controller;

            // The learn toggle is only offered for stations that run in some program
            for (int index = 0; index < controller.getPrograms().size(); index++) {
                RBProgram program = controller.getPrograms().get(index);

                // The first program that gives this station a run time above zero shows the
                // toggle, hides the label and ends the bind.
                if (program.getStationProgramForStationId(station.getId()).getRunTime() > 0) {
                    tempHolder.learnedLabel.setVisibility(View.GONE);
                    tempHolder.learnToggle.setVisibility(View.VISIBLE);
                    return;
                }
            }

            // Reached only when no program runs this station, so the label is shown in place of
            // the toggle.
            tempHolder.learnedLabel.setVisibility(View.VISIBLE);
            tempHolder.learnToggle.setVisibility(View.GONE);
        }

        /**
         * The holder is also its own toggle listener, so a toggle change reports the station at
         * the holder's current stationIndex.
         */
        public class FlowRateViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
            public ToggleButton learnToggle;
            public TextView nameText;
            public TextView learnedLabel;

            public EditText flowRateEdit;

            public int stationIndex;

            public FlowRateViewHolder(View view) {
                super(view);

                learnToggle = view.findViewById(R.id.flowLearnToggle);
                flowRateEdit = view.findViewById(R.id.flowRateEditText);
                nameText = view.findViewById(R.id.stationNameTextView);
                learnedLabel = view.findViewById(R.id.flowZoneLearnTextView);

                flowRateEdit.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // Rates are written only after showFlowRates and only while this field has
                        // focus, so the text set during binding is not written back. A comma is
                        // turned into a dot first, so "31,70" stores 31.70 / 15.85 = 2.0. Text
                        // that cannot be parsed leaves the stored rate unchanged.
                        if (loaded && flowRateEdit.isFocused()) {
                            RBStation station = FlowRatesAdapter.this.controller.getEnabledStations().get(stationIndex);

                            try {
                                station.getFlow().flowRate = Float.parseFloat(s.toString().replace(',', '.')) / 15.85f;
                            }
                            catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });

                // Registered once here; onBindViewHolder detaches and re-attaches it around each
                // setChecked.
                learnToggle.setOnCheckedChangeListener(this);
            }

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onStationChecked(FlowRatesAdapter.this.controller.getEnabledStations().get(stationIndex), isChecked);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The row is not attached to the parent here; the RecyclerView attaches it when it
            // lays out the row.
            View itemView = inflater.inflate(R.layout.flow_rate_per_zone_item, parent, false);

            return new FlowRateViewHolder(itemView);
        }
    }

    @Override
    public void showController(final RBController controller) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new adapter is built for each loaded controller.
                    adapter = new FlowRatesAdapter();
                    adapter.controller = controller;

                    zoneList.setAdapter(adapter);

                    showProgressDialog();
                    // The loaded response is delivered through showFlowRates, which sets loaded and lets
                    // onResume skip reloading the controller.
                    presenter.loadFlowRatesPerZone();
                } catch (Exception e) {
                    ZaltaTro.sendAnalyticsException(TAG, "onControllerLoaded", e);
                    // Besides the analytics report, the user sees an error dialog, and that also
                    // dismisses the progress dialog shown above.
                    showError(getString(R.string.unknownError));
                }
            }
        });
    }

    @Override
    public void showFlowRates(final RBController controller) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                cancelProgressDialog();

                // Once set, onResume stops reloading the controller, so edits already made in the
                // rows are kept across pauses.
                loaded = true;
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
    protected void onSaveInstanceState(Bundle outState) {
        // The id is saved under the key that onCreate and onRestoreInstanceState read.
        outState.putLong("ControllerID_Extra", controllerId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getLong without a default returns 0 when the key is missing.
        controllerId = savedInstanceState.getLong("ControllerID_Extra");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The controller is reloaded only until the first flow-rate response arrives.
        if (!loaded) {
            presenter.loadController(controllerId);
        }
    }

    @Override
    public void onSaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();

                // RESULT_OK is set only when changedCount is positive; otherwise no result is set
                // before finishing.
                if (changedCount > 0) {
                    setResult(Activity.RESULT_OK);
                }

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
