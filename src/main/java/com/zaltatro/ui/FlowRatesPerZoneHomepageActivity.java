/*
 * Shows each enabled station of one controller with its flow rate in the user's chosen unit, and
 * lets the user edit rates and pick stations to relearn flow. Changes are saved through the
 * presenter. onResume asks the presenter for the controller. showController binds the list and
 * requests flow rates. showFlowRates rebinds and sets controllerLoaded, which stops further
 * reloads and lets typed rates be written back. Edited rates are converted to litres per second
 * and stored directly on the station objects, while learn choices live in selectedStations and
 * selectedCount. Saving asks for confirmation when any station is selected, and onSaved finishes
 * the activity.
 */
package com.zaltatro.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.Locale;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.FlowRatesView;
import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.presenter.FlowRatesPerZonePresenter;
import com.zaltatro.presenter.FlowRatesPerZonePresenterImpl;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.ui.uiHelpers.BaseActivity;

public class FlowRatesPerZoneHomepageActivity extends BaseActivity implements FlowRatesView {

    private Button cancelButton;
    private Button saveButton;
    private TextView flowUnitsLabel;
    private RecyclerView flowRatesList;
    private FlowRatesAdapter adapter;
    private final FlowRatesPerZonePresenter presenter = new FlowRatesPerZonePresenterImpl(this);
    /**
     * Id of the controller to show; 0 when neither the intent nor saved state supplies one.
     */
    private long controllerId = 0;
    /**
     * Becomes true only in showFlowRates; until then onResume reloads the controller and typed
     * flow rates are not written to stations.
     */
    private boolean controllerLoaded = false;
    /**
     * One flag per possible station of the controller type, indexed by station number minus one,
     * so station 1 is index 0.
     */
    private boolean [] selectedStations = null;
    private RBConstants.FlowUnits flowUnits;
    /**
     * Number of learn toggles switched on. It is adjusted by setStationSelected and overwritten by
     * relearn all. It is compared with zero to decide whether to prompt before saving and whether
     * to return RESULT_OK.
     */
    private int selectedCount = 0;
    /** Selection and count from before relearn all, kept until its confirmation is answered. */
    private boolean [] selectionBeforeRelearnAll = null;
    private int countBeforeRelearnAll = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_homepage_flow_rate_per_zone);
        flowRatesList = findViewById(R.id.flowPerZoneList);
        flowRatesList.setLayoutManager(new LinearLayoutManager(this));
        
        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(getString(R.string.flowRates));
        
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                finish();
            }

        });

        saveButton = findViewById(R.id.saveButton);
        saveButton.setText(getString(R.string.action_save));
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                confirmSave();
            }

        });

        // Saved state wins over the intent, so a recreated activity keeps the same controller.
        if (savedInstanceState != null) {
            controllerId = savedInstanceState.getLong("ControllerID_Extra", 0);
        } else {
            controllerId = getIntent().getLongExtra("ControllerID_Extra", 0);
        }
        
        flowUnitsLabel = findViewById(R.id.flowUnitsLabel);
        flowUnits = UnitPreferences.getFlowUnits();
        // Only the label is chosen here; the same flowUnits value drives both conversions in the
        // adapter.
        switch (flowUnits) {
            case LITRES:
                flowUnitsLabel.setText(R.string.litersPerMinute);
                break;
            case GALLONS:
                flowUnitsLabel.setText(R.string.gallonsPerMinute);
                break;
            case METERS_CUBED:
                flowUnitsLabel.setText(R.string.metersCubedPerHour);
                break;
        }
        
        // Sized from the controller type's station limit rather than the enabled count, so any
        // station number up to that limit can be used as an index.
        selectedStations = new boolean[mController.getType().maximumStations()];
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("ControllerID_Extra", controllerId);
        super.onSaveInstanceState(outState);
    }


    // Dismiss the progress dialog after 10 seconds in case loading never completes.
    private void scheduleProgressCancel() {
        // The Handler is tied to the calling thread's looper; the only caller runs inside
        // runOnUiThread, so the cancel also runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FlowRatesPerZoneHomepageActivity.this.cancelProgressDialog();
            }
        }, 10000);
    }

    /**
     * Marks every enabled station for relearning and counts all enabled stations as selected. Because
     * the count is then above zero, the confirmation prompt is always shown.
     */
    public void onRelearnAllZones(View v) {
        // The copy lets the No answer in confirmSave put the earlier choices back; a non-null
        // snapshot also marks the pending save as a relearn all.
        selectionBeforeRelearnAll = selectedStations.clone();
        countBeforeRelearnAll = selectedCount;
        for (RBStation s : mController.getEnabledStations()) {
            selectedStations[s.getStationNumber() -1] = true;
        }
        // Set to the enabled count rather than added to, since every enabled station is now
        // selected whatever was chosen before.
        selectedCount = mController.getEnabledStations().size();
        confirmSave();
    }
    
    /**
     * With no station selected the save starts at once; otherwise the user must confirm first.
     * Either way the presenter gets the whole selectedStations array and answers through onSaved
     * or showError.
     */
    private void confirmSave() {
        if (selectedCount > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(getString(R.string.relearnFlow));
            alertDialog.setMessage(getString(R.string.learnSelectedFlowPrompt));

            alertDialog.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            showProgressDialog();
                            // Only a relearn all clears the controller's existing flow learning
                            // before the save; dropping the snapshot makes a later ordinary save
                            // skip this step.
                            if (selectionBeforeRelearnAll != null) {
                                mController.clearAllFlowLearning();
                                selectionBeforeRelearnAll = null;
                            }
                            presenter.save(selectedStations);
                        }
                    });

            alertDialog.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Declining a relearn all restores the earlier selection and count;
                            // declining an ordinary save changes nothing.
                            if (selectionBeforeRelearnAll != null) {
                                selectedStations = selectionBeforeRelearnAll;
                                selectedCount = countBeforeRelearnAll;
                                selectionBeforeRelearnAll = null;
                            }
                        }
                    });
            alertDialog.show();
        } else {
            showProgressDialog();
            presenter.save(selectedStations);
        }
    }
    
    @Override
    public void onReconnecting() {
        // ignore
    }

    @Override
    public void onReconnectUpdate(String message) {
        // ignore

    }

    @Override
    public void onFailedToReconnect(String message) {
        // ignore

    }

    @Override
    public void showController(final RBController controller) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    bindController(controller);
                    showProgressDialog();
                    // The controller is bound first so the list shows right away. The flow rates
                    // come later through showFlowRates, and the delayed cancel hides the
                    // spinner if they never arrive.
                    presenter.loadFlowRatesPerZone();
                    scheduleProgressCancel();
                } catch (Exception e) {
                    ZaltaTro.sendAnalyticsException("FlowRatesPerZoneHomeAct", "onControllerLoaded", e);
                    showError(getString(R.string.unknownError));
                }
            }
        });

    }


    /**
     * Reuses one adapter across both loads, pointing it at the newest controller object and
     * redrawing every row.
     */
    private void bindController(RBController controller) {

        if (adapter == null) {
            adapter = new FlowRatesAdapter();
        }
        adapter.controller = controller;
        flowRatesList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * One row per enabled station of the bound controller; the controller field must be set before
     * the adapter is attached, which bindController does.
     */
    private class FlowRatesAdapter extends RecyclerView.Adapter<FlowRatesAdapter.ZoneViewHolder> {

        public RBController controller;

        @Override
        public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.flow_rate_per_zone_item, parent, false);
            ZoneViewHolder vh = new ZoneViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ZoneViewHolder holder, int position) {
            // Rows follow the order of the controller's enabled stations. selectedStations is
            // indexed by station number.
            RBStation station = controller.getEnabledStations().get(position);

            holder.stationName.setText(station.getName());

            // For example, 0.5 stored with LITRES gives 0.5 × 60 = 30, shown as 30.00; the watcher
            // divides an entered 30 by 60 to store 0.5 again.
            float flowRate = station.getFlow().flowRate;
            float unitsFactor;

            // Convert the stored litres-per-second rate to the display unit
            try {
                // A null flowUnits makes the switch throw, and the catch falls back to the gallons
                // factor, as the default branch does for any other value.
                switch (flowUnits) {
                    case LITRES:
                        unitsFactor = 60.F;
                        break;

                    case GALLONS:
                        unitsFactor = UniversalConstants.LPS_TO_GPM;
                        break;

                    case METERS_CUBED:
                        unitsFactor = UniversalConstants.LPS_TO_M3H;
                        break;

                    default:
                        unitsFactor = UniversalConstants.LPS_TO_GPM;
                        break;
                }
            } catch (Exception e) {
                unitsFactor = UniversalConstants.LPS_TO_GPM;
            }

            // Uses a fixed locale so the decimal separator is a point, which Float.parseFloat
            // in the text watcher accepts.
            holder.flowRateEdit.setText(String.format(Locale.ROOT, "%.2f", flowRate * unitsFactor));

            // The holder remembers its position so the text watcher and toggle can find their
            // station, and it is marked not recyclable so that position and its listeners stay
            // with this row.
            holder.position = position;
            holder.setIsRecyclable(false);

            // The listener is detached while the checked state is set, so binding a row does not
            // change selectedCount.
            holder.learnToggle.setOnCheckedChangeListener(null);
            if (selectedStations[station.getStationNumber() - 1]) {
                holder.learnToggle.setChecked(true);
            } else {
                holder.learnToggle.setChecked(false);
            }
            holder.learnToggle.setOnCheckedChangeListener(holder);

            // The cast requires a program-based controller. The toggle is shown only when at least
            // one program gives this station a run time above zero; otherwise a label replaces it,
            // so the station cannot be toggled here.
            RBProgramBasedController controller2 = (RBProgramBasedController)controller;
            boolean enableButton = false;
            for (int i = 0; i < controller2.getPrograms().size(); ++i) {
                RBProgram program = controller2.getPrograms().get(i);
                RBStationProgram sp = program.getStationProgramForStationId(station.getId());
                if (sp != null && sp.getRunTime() > 0) {
                    holder.learnLabel.setVisibility(View.GONE);
                    holder.learnToggle.setVisibility(View.VISIBLE);
                    enableButton = true;
                    break;
                }
            }
            if (!enableButton) {
                holder.learnLabel.setVisibility(View.VISIBLE);
                holder.learnToggle.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Uses the same list as onBindViewHolder, so row positions and the count stay in step.
            return controller.getEnabledStations().size();
        }

        public class ZoneViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
            public ToggleButton learnToggle;
            public EditText flowRateEdit;
            public TextView stationName;

            public TextView learnLabel;

            public int position;


            public ZoneViewHolder(View base) {
                super(base);
                learnToggle = base.findViewById(R.id.flowLearnToggle);
                flowRateEdit = base.findViewById(R.id.flowRateEditText);
                stationName = base.findViewById(R.id.stationNameTextView);
                learnLabel = base.findViewById(R.id.flowZoneLearnTextView);
                flowRateEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The focus check keeps the setText in onBindViewHolder from writing back,
                        // and controllerLoaded blocks writes before the real rates arrive.
                        if (controllerLoaded && flowRateEdit.isFocused()) {
                            RBStation station = controller.getEnabledStations().get(position);
                            float f;
                            try {
                                // An empty or non-numeric entry is ignored and the station keeps
                                // its last stored rate.
                                f = Float.parseFloat(s.toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                return;
                            }
                            // Convert the entered value back to litres per second
                            try {
                                // Each branch inverts the display conversion; a null or unknown
                                // unit falls back to gallons, matching onBindViewHolder.
                                switch (flowUnits) {
                                    case LITRES:
                                        f /= 60.F;
                                        break;
                                    case GALLONS:
                                        f *= UniversalConstants.GPM_TO_LPS;
                                        break;
                                    case METERS_CUBED:
                                        f *= UniversalConstants.M3H_TO_LPS;
                                        break;
                                    default:
                                        f *= UniversalConstants.GPM_TO_LPS;
                                        break;
                                }
                            } catch (Exception e) {
                                f *= UniversalConstants.GPM_TO_LPS;
                            }
                            try {
                                // The new rate is written directly onto the flow object of the
                                // station held by the adapter's controller.
                                station.getFlow().flowRate = f;
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
                learnToggle.setOnCheckedChangeListener(this);
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Maps the toggle back to its station through the position saved at bind time.
                setStationSelected(controller.getEnabledStations().get(position), isChecked);
            }
        }
    }

    @Override
    public void showFlowRates(final RBController controller) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebinding with the controller that carries the loaded rates refreshes every row;
                // setting controllerLoaded afterwards enables rate edits and stops onResume from
                // reloading.
                bindController(controller);
                cancelProgressDialog();
                controllerLoaded = true;
            }
        });

    }


    @Override
    public void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the progress dialog before showing the failure, whatever step failed.
                cancelProgressDialog();
                showCommunicationFailureDialog(message);
            }
        });
    }

    @Override
    public void onSaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refreshes mController from ControllerManager by id once the save has completed.
                mController = ControllerManager.getInstance().getController(controllerId);
                cancelProgressDialog();
                // RESULT_OK is set only when stations were chosen for learning; a save of rates
                // alone finishes without setting a result here.
                if (selectedCount > 0) {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }
        });

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Bundle.getLong returns 0 when the key is missing.
        controllerId = savedInstanceState.getLong("ControllerID_Extra");
    }


    /**
     * Counts changes rather than recomputing, so it relies on the bind code detaching the
     * listener. For example, checking stations 2 and 5 and then unchecking 2 leaves selectedCount
     * at 1 with only index 4 true.
     */
    public void setStationSelected(RBStation station, boolean isChecked) {
        if (isChecked) {
            ++selectedCount;
        } else {
            --selectedCount;
        }
        selectedStations[station.getStationNumber()-1] = isChecked;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Once the flow rates have been shown, returning to the activity keeps the on-screen edits
        // instead of reloading.
        if (!controllerLoaded) {
            presenter.loadController(controllerId);
        }
    }
}
