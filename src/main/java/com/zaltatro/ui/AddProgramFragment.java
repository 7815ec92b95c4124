/*
 * Edits one program of a schedule template as the view side of a presenter, which loads and saves
 * the data and calls back into the ScheduleProgramEditView methods here. onViewCreated reads the
 * navigation arguments, wires the listeners and creates the presenter, and onResume then asks it
 * to load. Loaded data arrives through onControllerDataLoaded and is bound on the UI thread by
 * bindScheduleValues. Start times are laid out three per row in extraLayoutB, and station rows go
 * into extraLayoutC; each container is cleared and refilled by the presenter. One shared duration
 * panel edits run time, max cycle or min soak for the selected station row, as durationMode
 * chooses. Validation messages collect in the static InputValidator list and are shown in a
 * HelpDialog.
 */
package com.zaltatro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.ScheduleProgramEditPresenterImpl;
import com.zaltatro.presenter.ScheduleTemplatePresenter;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBFrequency.FrequencyType;
import com.zaltatro.rainbirdlib.model.RBFrequency.RBFlowUnits;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBSoil.SoilType;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.schedule.ScheduleTemplate;
import com.zaltatro.ui.uiHelpers.HelpDialog;

import app.ui.binding.FragmentAddProgramBinding;

import callbacks.ScheduleProgramEditView;

import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.Date;

/**
 * The AddProgramFragment is used to create or edit a program
 */
public class AddProgramFragment extends Fragment implements ScheduleProgramEditView {

    /**
     * Tag passed to ZaltaTro.sendAnalyticsException and to the debug log.
     */
    private static final String logTag = "AddProgramFragment";
    /**
     * View binding set in onCreateView; every view access goes through it, so nothing that touches
     * views may run before that.
     */
    FragmentAddProgramBinding binding;
    /**
     * Filled by addStationRow, and searched by station id in updateStationRuntime.
     */
    private final ArrayList<StationCycleRow> stationRows = new ArrayList<StationCycleRow>();
    /**
     * Created in createPresenter from onViewCreated, so it exists before onResume asks it to load
     * data.
     */
    protected ScheduleTemplatePresenter presenter;
    /**
     * ProgramID used to edit specific program for templates type
     */
    protected long programIndex;
    /**
     * Language code read from a string resource, with "en" as the fallback, and passed to
     * StringUtils.formatSeasonalAdjust.
     */
    protected String language;
    /**
     * In onResume it chooses between presenter.setNewControllerData and loadScheduleTemplate; in
     * bindScheduleValues a false value hides intervalLabelB and runLabelA.
     */
    protected boolean hasControllerData = false;
    /**
     * Seven day TextViews in the order filled in onViewCreated; applyFrequencyType reads them by
     * index 0..6 against frequency.getCustomDays().
     */
    protected ArrayList dayButtons;
    /**
     * Kept so showSeasonalWarning does not open a second warning while one is showing.
     */
    protected Dialog seasonalDialog = null;
    protected boolean saveRequested = false;
    /**
     * True only between onResume and onPause; showErrorDialog shows nothing while it is false.
     */
    public boolean isResumed = false;
    /**
     * Start time being edited; null means the picker is adding a new start time, which changes how
     * onStartTimeValidated applies the result.
     */
    protected RBStartTime selectedStartTime;
    private boolean timeDialogShowing = false;
    /**
     * Station row the duration panel writes to; set by the start*Edit methods and read by
     * applyDuration.
     */
    private StationCycleRow selectedRow;
    /**
     * Which value of selectedRow the duration panel edits; it also sets the minute cap in
     * updateMaxMinutes.
     */
    private DurationMode durationMode;
    /**
     * When true, onSaveClick does nothing; bindScheduleValues clears it for program-based
     * controllers.
     */
    private boolean saveBlocked;
    /**
     * Label of the existing start time being edited; onStartTimeValidated rewrites its text and
     * then clears it together with selectedStartTime.
     */
    protected TextView startTimeLabel;
    /**
     * Taken from the isEditing argument; navigateToTemplate uses it to pick the navigation action.
     */
    boolean isCreatingNew = false;
    protected ProgressDialog progressDialog;
    /**
     * Cancelled and cleared in onPause so the dialog does not stay open over a paused screen.
     */
    protected HelpDialog errorDialog;
    protected SharedPreferences preferences;
    /**
     * Persisted under the "hideSeasonalDialog" preference key, and only when the seasonal
     * warning's OK button is pressed.
     */
    protected boolean hideSeasonalDialog;
    /**
     * Template from the navigation arguments; it is passed to the presenter on load and save, and
     * to the next screen.
     */
    ScheduleTemplate scheduleTemplate;
    String scheduleName;
    /**
     * Program name argument, written into nameInputField for program-based controllers.
     */
    String defaultScheduleName;
    /**
     * Last time picker opened; onStartTimeValidated dismisses it whether or not the time was
     * accepted.
     */
    TimePickerDialog timePickerDialog;

    public AddProgramFragment() {
        // Required empty public constructor
    }

    /**
     * Selects which field the duration panel edits: Runtime allows up to six hours, while MinSoak
     * and MaxCycle allow one hour in the picker.
     */
    enum DurationMode {
        Runtime,
        MinSoak,
        MaxCycle
    }

    /**
     * Listener on valueSeekBarA, the cycle length. It sends the current valueSeekBarB progress as
     * the minimum and this progress as the maximum. SeekBar also calls it for programmatic
     * setProgress calls, such as those in applyFrequencyType.
     */
    protected SeekBar.OnSeekBarChangeListener dayCycleListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar,
                                      int progress,
                                      boolean fromUser) {
            int min = binding.valueSeekBarB.getProgress();
            presenter.onDayCycleChanged(min, progress);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Listener on valueSeekBarB, the days remaining. It passes the progress and a fixed 0 to
     * presenter.onDaysRemainingChanged.
     */
    protected SeekBar.OnSeekBarChangeListener daysRemainingListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar,
                                      int progress,
                                      boolean fromUser) {
            presenter.onDaysRemainingChanged(progress, 0);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Forwards the chosen time only while the picker view is still on screen, so a callback from a
     * picker that has been taken down is dropped.
     */
    protected TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker timePicker, int hh, int mm) {
            if (timePicker.isShown()) {
                presenter.onTimeSet(timePicker, hh, mm);
            }
        }
    };

    /**
     * Rebuild all the start time rows
     */
    private void refreshStartTimeRows() {
        // The container must be empty before the presenter refills it through addStartTimeRow.
        // Otherwise old rows would stay, and the getChildAt(rowNum) lookups there would land on
        // the wrong row.
        binding.extraLayoutB.removeAllViews();
        presenter.onSetStartTimes();
    }

    /**
     * Shows or hides both cycle-soak rows, syncs the toggle and prints the row's stored cycle and
     * soak minutes. setChecked fires the toggle's listener only on a real change, and
     * addStationRow attaches that listener after calling this.
     */
    private void setCycleSoakRowState(StationCycleRow row, boolean enabled) {
        row.titleRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
        row.dataRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
        row.cycleToggle.setChecked(enabled);
        row.maxCycleButton.setText(StringUtils.formatRunTimeStr(row.cycleMinutes));
        row.minSoakButton.setText(StringUtils.formatRunTimeStr(row.soakMinutes));
    }

    private void updateRowRunTimes(int programmedRunTime, final StationCycleRow row) {
        // Applies the percentage and rounds almost any fraction up, then caps the result at 540
        // minutes. Example: 10 min at 85% gives 8.5 + 0.499 = 8.999, which rounds to 9, while 10
        // min at 80% gives 8.499, which rounds to 8; 360 min at 200% gives 720, which is capped to
        // 540.
        int adjustedTime = Math.round((float) programmedRunTime * row.percent / 100.0f + .499f);
        if (adjustedTime > 540) {
            adjustedTime = 540;
        }
        // Only the unadjusted time is stored, and startRuntimeEdit loads that value into the
        // picker.
        row.runTime = programmedRunTime;
        row.adjustedRateButton.setText(StringUtils.formatRunTimeStr(adjustedTime));
        row.programmedRateButton.setText(StringUtils.formatRunTimeStr(programmedRunTime));
    }

    /**
     * The add-start-time label stays active while the count is below the maximum. Example: 2 of 3
     * leaves it green and enabled, and 3 of 3 turns it light grey and disabled.
     */
    private void updateStartTimeButton(int currentNumStartTimes, int maxNumStartTimes) {
        if (currentNumStartTimes < maxNumStartTimes) {
            binding.intervalLabelA.setEnabled(true);
            binding.intervalLabelA.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.rbGreen));
        } else {
            binding.intervalLabelA.setEnabled(false);
            binding.intervalLabelA.setTextColor(Color.LTGRAY);
        }
    }

    /**
     * Holds the views of one inflated cycle_soak_item together with its station's values.
     * stationId matches presenter runtime updates, and stationNumber addresses the presenter
     * setters.
     */
    private class StationCycleRow {
        public Button programmedRateButton;
        public Button adjustedRateButton;
        public ToggleButton cycleToggle;
        public TextView zoneLabel;
        public Button maxCycleButton;
        public Button minSoakButton;

        public TableRow titleRow;
        public TableRow dataRow;

        /**
         * Programmed minutes before the percentage adjustment.
         */
        public int runTime;
        public int percent;
        /**
         * Local copies of the station's cycle and soak minutes, shown on the row buttons and
         * loaded into the picker for editing.
         */
        public int cycleMinutes;
        public int soakMinutes;
        public int stationNumber;
        public long stationId;
    }

    private void onCycleToggled(StationCycleRow row, CompoundButton checkBox, boolean isChecked) {
        setCycleSoakEnabled(row, isChecked);
    }

    /**
     * Either rate button opens the same runtime editor for the row.
     */
    private void onProgrammedRateClick(StationCycleRow row, View view) {
        startRuntimeEdit(row);
    }

    private void onAdjustedRateClick(StationCycleRow row, View view) {
        startRuntimeEdit(row);
    }

    private void onMinSoakClick(StationCycleRow row, View view) {
        startMinSoakEdit(row);
    }

    private void onMaxCycleClick(StationCycleRow row, View view) {
        startMaxCycleEdit(row);
    }

    /**
     * Runs on the UI thread, posted there by onControllerDataLoaded.
     */
    private void applyControllerSettings(RBController controller, RBScheduleObject scheduleObject
            , String scheduleName, boolean isCreatingNew) {
        bindScheduleValues(controller, scheduleObject, scheduleName, isCreatingNew);
    }

    private void onSeasonalInfoClick(View view) {
        showSeasonalWarning();
    }

    private void onFrequencyTypeChanged(RadioGroup group, int checkedId) {
        applyFrequencyType(checkedId);
    }

    /**
     * Attached to the host activity's save button. It validates, reads the flow unit and rate, and
     * hands everything to presenter.saveSchedule. An empty rate field counts as 0, and non-numeric
     * text throws inside the try, where the exception is reported to analytics instead of saving.
     */
    private void onSaveClick(final View v) {
        if (!saveBlocked) {
            try {
                validateCustomFrequency();
                // errors is a static list shared with the other error paths here, which is why
                // each check clears it first.
                if (InputValidator.errors.size() == 0) {
                    ScheduleTemplateActivity.isActive = true;
                    int units;
                    // daysGroup holds the flow-unit radios, so perHourRadio selects PER_HOUR and
                    // any other choice selects PER_MINUTE.
                    if (binding.daysGroup.getCheckedRadioButtonId() == R.id.perHourRadio) {
                        units = RBFlowUnits.PER_HOUR.value;
                    } else {
                        units = RBFlowUnits.PER_MINUTE.value;
                    }

                    String programName = binding.nameInputField.getText().toString();

                    // The flow rate is read from nameEditText, the same field bindScheduleValues
                    // fills with frequency.flowRate.
                    String s = binding.nameEditText.getText().toString();
                    int rate = 0;
                    if (!s.isEmpty()) {
                        rate = Integer.parseInt(s);
                    }

                    // Marked before the call, so the flag is already set when the presenter
                    // responds.
                    saveRequested = true;
                    presenter.saveSchedule(
                            programName,
                            scheduleName,
                            rate,
                            units,
                            soilTypeFromId(binding.iconGroup.getCheckedRadioButtonId()),
                            scheduleTemplate,
                            programIndex);
                } else {
                    showErrorDialog();
                }
            } catch (Exception e) {
                // Any failure while saving removes the progress dialog so the screen is not left
                // blocked.
                dismissProgressDialog();
                ZaltaTro.sendAnalyticsException(logTag, "saveButtonClick", e);
            }
        }
    }

    private void onFlowUnitChanged(RadioGroup group, int checkedId) {
        applyFlowRateUnit(checkedId);
    }

    private void onStartTimeErrorClick(View view) {
        showStartTimeError();
    }

    private void onCustomFrequencyClick(View view) {
        showCustomFrequencyError();
    }

    private void onAddStartTimeClick(View view) {
        showNewStartTimePicker();
    }

    /**
     * Called when the picker changes; it caps the minutes so the total cannot pass the limit for
     * the mode. Runtime: once the total reaches 360 minutes, minutes are capped at 0, so 6:00 is
     * the highest value, and below that they run to 59. MaxCycle and MinSoak: from 60 minutes up,
     * minutes are capped at 39.
     */
    private void updateMaxMinutes(String s, Date date) {
        int totalMinutes = binding.dateTimePicker.getHours() * 60 + binding.dateTimePicker.getMinutes();

        switch (durationMode) {
            case Runtime:
                binding.dateTimePicker.setMaxMinutes(totalMinutes >= 6 * 60 ? 0 : 59);
                break;

            case MaxCycle:
            case MinSoak:
                binding.dateTimePicker.setMaxMinutes(totalMinutes >= 1 * 60 ? 39 : 59);
                break;
        }
    }

    private void onDurationOkClick(View view) {
        applyDuration();
    }

    private void onDurationCancelClick(View view) {
        hideDurationPanel();
    }

    /**
     * Attached to the host activity's cancel button. It saves using the template copy built in
     * onViewCreated, with rate and units of 0, after clearing ScheduleTemplateActivity.isActive.
     */
    private void onSaveTemplateClick(final ScheduleTemplate scheduleTemplateOriginal, View view) {
        ScheduleTemplateActivity.isActive = false;
        String programName = binding.nameInputField.getText().toString();
        presenter.saveSchedule(
                programName,
                scheduleName,
                0,
                0,
                soilTypeFromId(binding.iconGroup.getCheckedRadioButtonId()),
                scheduleTemplateOriginal,
                programIndex);

    }

    /**
     * Only records the checkbox state; the preference is written in onSeasonalOkClick.
     */
    private void onHideSeasonalChanged(CompoundButton buttonView, boolean isChecked) {
        hideSeasonalDialog = isChecked;
    }

    private void onSeasonalOkClick(DialogInterface arg0, int which) {
        preferences.edit().putBoolean("hideSeasonalDialog", hideSeasonalDialog).apply();
    }

    /**
     * Reports the ON or OFF change to analytics and stores the flag on the schedule object. The
     * seasonal seek bar is usable only while weather correction is off.
     */
    private void onWeatherCorrectionChanged(RBController controller, RBScheduleObject o, CompoundButton buttonView, boolean isChecked) {
        ZaltaTro.sendAnalyticsEvent(controller, AnalyticsScreens.editProgramScreen,
                "Auto_SA_" + (isChecked ? "ON" : "OFF"));
        o.setWeatherCorrectionEnabled(isChecked);
        if (isChecked) {
            binding.iconSeekBar.setEnabled(false);
            o.setWeatherCorrectionEnabled(true);
        } else {
            binding.iconSeekBar.setEnabled(true);
            o.setWeatherCorrectionEnabled(false);
        }
    }

    /**
     * Collects an error when a custom frequency is shown without any selected day
     */
    private void validateCustomFrequency() {
        // Clears the shared error list first so messages from earlier checks are not shown again.
        // endLabel is visible exactly when a custom frequency has no active day, as set in
        // applyFrequencyType and setDayButtonState.
        InputValidator.clearErrors();
        Resources resources = getResources();
        if (binding.endLabel.getVisibility() == View.VISIBLE) {
            InputValidator.addError(resources.getString(R.string.customFrequencyRequires));
        }
    }

    /**
     * This method binds the various view in the screen to their corresponding values from the
     * passed in ScheduleObject
     */
    protected void bindScheduleValues(RBController controller, final RBScheduleObject o,
                                      String programName, boolean isCreatingNew) {
        try {
            // Each view is filled from the schedule object or the presenter. Any exception ends
            // the binding at that point, dismisses the progress dialog and is reported.
            binding.iconGroup.check(soilTypeToRadioId());

            RBFrequency frequency = o.getFrequency();
            int flowRate = frequency.flowRate;
            // A rate of 0 leaves the field empty, and onSaveClick reads an empty field back as 0.
            if (flowRate > 0) {
                binding.nameEditText.setText(Integer.toString(flowRate));
            }
            int id = frequency.flowUnit == RBFlowUnits.PER_HOUR.value ? R.id.perHourRadio : R.id.perMinRadio;
            binding.daysGroup.check(id);

            // Cycle seek bar progress is the day count minus 2 for program-based controllers and
            // minus 1 otherwise, so a maximum of 29 covers 2..31 days and a maximum of 13 covers
            // 1..14. Example: a 7-day cycle on a program-based controller is progress 5.
            binding.valueSeekBarA.setMax(controller.getType().isProgramBased() ? 29 : 13);
            binding.valueSeekBarA.setOnSeekBarChangeListener(dayCycleListener);
            binding.valueSeekBarB.setMax(controller.getType().isProgramBased() ? 31 : 13);
            binding.valueSeekBarB.setOnSeekBarChangeListener(daysRemainingListener);

            // RadioGroup.check calls the listener set in onViewCreated when the selection changes,
            // which runs applyFrequencyType for the loaded type.
            binding.repeatGroup.check(frequencyTypeToRadioId(o));
            refreshStartTimeRows();

            // Controllers without soil-type support hide both soil sections.
            if (!controller.getType().isSupportsSoilType()) {
                binding.startLayout.setVisibility(View.GONE);
                binding.daysOptionsLayout.setVisibility(View.GONE);
            }

            if (controller.getType().isProgramBased()) {
                // The cast relies on program-based controllers supplying an RBProgram as the
                // schedule object.
                final RBProgram program = (RBProgram) o;
                binding.nameInputField.setText(defaultScheduleName);
                saveBlocked = false;
                binding.repeatValueLabel.setText(program.getDefaultName());
                binding.runLayoutA.setVisibility(View.VISIBLE);
                updateProgramZoneVisibility();
                if (!hasControllerData) {
                    binding.intervalLabelB.setVisibility(View.GONE);
                    binding.runLabelA.setVisibility(View.GONE);
                }
            }

            if (controller.getType().isSupportsSeasonalAdjustPerSchedule()) {
                // Progress steps in 5% units starting at 5%: a 100% adjustment is progress 19, and
                // 5% is progress 0.
                binding.iconSeekBar.setProgress(o.getSeasonalAdjust() / 5 - 1);
                binding.iconSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags reach the presenter, so the setProgress call above does
                        // not count as a change.
                        if (fromUser) {
                            // The presenter returns the percentage to display for the new
                            // position.
                            int percent = presenter.onSeasonalChanged(progress, o);
                            String seasonalString = StringUtils.formatSeasonalAdjust(language,
                                    percent, false);
                            binding.iconLabelB.setText(seasonalString);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                String seasonalString2 = StringUtils.formatSeasonalAdjust(language,
                        o.getSeasonalAdjust(), false);
                binding.iconLabelB.setText(seasonalString2);

                binding.enabledToggle.setChecked(o.isWeatherCorrectionEnabled());
                binding.enabledToggle.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> onWeatherCorrectionChanged(controller, o, buttonView, isChecked));

                // Matches onWeatherCorrectionChanged: the manual adjustment is locked while
                // weather correction is on.
                if (o.isWeatherCorrectionEnabled()) {
                    binding.iconSeekBar.setEnabled(false);
                }

                // The warning opens on load unless the user chose to hide it.
                if (o.isWeatherCorrectionEnabled() && !hideSeasonalDialog) {
                    showSeasonalWarning();
                }
            }
        } catch (Exception e) {
            dismissProgressDialog();
            ZaltaTro.sendAnalyticsException(logTag, "setUIValues", e);
        }
    }

    /**
     * Maps the soil radio id to a SoilType. Any unmatched id, including -1 when nothing is
     * checked, gives None.
     */
    protected SoilType soilTypeFromId(int viewId) {
        SoilType type = SoilType.None;

        if (viewId == R.id.nosoilRadio) {
            type = SoilType.None;
        } else if (viewId == R.id.clayRadio) {
            type = SoilType.Clay;
        } else if (viewId == R.id.sandRadio) {
            type = SoilType.Sand;
        } else if (viewId == R.id.otherRadio) {
            type = SoilType.Other;
        }
        return type;
    }

    /**
     * A new start time opens at 06:00, and an existing one opens at its own time. The clock
     * follows the device's 24-hour setting, and setCancelable(false) stops back or outside taps
     * from closing the picker.
     */
    void showStartTimePicker() {
        int initHour = 6;
        int initMin = 0;
        if (selectedStartTime != null) {
            initHour = selectedStartTime.getHour();
            initMin = selectedStartTime.getMinute();
        }
        timePickerDialog = new TimePickerDialog(requireContext(), timeSetListener, initHour,
                initMin, DateFormat.is24HourFormat(requireContext()));
        timePickerDialog.setCancelable(false);
        timePickerDialog.show();
    }

    /**
     * Replaces any pending messages with the start-time error and shows it.
     */
    public void showStartTimeError() {
        InputValidator.clearErrors();
        InputValidator.addError(getResources().getString(R.string.startTimeError));
        showErrorDialog();
    }

    public void showNewStartTimePicker() {
        // Clearing the selection makes onStartTimeValidated treat the result as a new start time.
        selectedStartTime = null;
        showStartTimePicker();
    }

    /**
     * Clears the zone container and lets the presenter refill it through addStationRow. A row view
     * is attached only when its station has a station program, so the container can stay empty
     * even when rows were built. If the container is empty or the presenter reports no zones,
     * runLabelA is shown; otherwise intervalLabelB is hidden.
     */
    protected void updateProgramZoneVisibility() {
        binding.extraLayoutC.removeAllViews();
        boolean zonesAdded = presenter.addProgramZones();
        if (presenter.isProgramBased()) {
            if ((binding.extraLayoutC.getChildCount() == 0) || !zonesAdded) {
                binding.runLabelA.setVisibility(View.VISIBLE);
            } else {
                binding.intervalLabelB.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The reference is nulled after dismissal, so repeated calls are harmless.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void applyFlowRateUnit(int checkedId) {
        // The per-minute radio maps to 0, and any other id maps to 1.
        int flowUnit = (checkedId == R.id.perMinRadio) ? 0 : 1;
        presenter.onFlowRateUnitChanged(flowUnit);
    }

    public void showCustomFrequencyError() {
        InputValidator.clearErrors();
        InputValidator.addError(getResources().getString(R.string.customFrequencyRequires));
        showErrorDialog();
    }

    /**
     * Switches the visible frequency options and tells the presenter the new type. The frequency
     * returned by the first presenter call supplies the custom days and cyclic values shown. count
     * is the number of active custom days, and 0 makes endLabel visible, which
     * validateCustomFrequency then reports as an error.
     */
    protected void applyFrequencyType(int checkedId) {
        int count = 0;
        final int dayCount = 7;
        RBFrequency frequency = presenter.onFrequencyChanged(FrequencyType.ODD);
        FrequencyType type = FrequencyType.ODD;
        if (checkedId == R.id.evenRadio) {
            type = FrequencyType.EVEN;
        }
        if (checkedId == R.id.oddRadio) {
            type = FrequencyType.ODD;
        }
        if (checkedId == R.id.customRadio) {
            type = FrequencyType.CUSTOM;
            // CustomGroup
            for (int i = 0; i < dayCount; ++i) {
                TextView view = (TextView) dayButtons.get(i);
                boolean active = frequency.getCustomDays()[i];
                if (active) {
                    view.setText(getString(R.string.awesome_icon_check));
                    view.setTextColor(
                            ContextCompat.getColor(requireContext(), R.color.rbGreen));
                    count++;
                } else {
                    view.setText(getString(R.string.awesome_icon_x));
                    view.setTextColor(
                            ContextCompat.getColor(requireContext(), R.color.dividerGray));
                }
            }
            // optionsLayoutA holds the seven day buttons and is shown only for the custom type.
            binding.optionsLayoutA.setVisibility(View.VISIBLE);
        } else {
            binding.optionsLayoutA.setVisibility(View.GONE);
        }

        // cyclic group
        if (checkedId == R.id.cyclicRadio) {
            type = FrequencyType.CYCLIC;
            binding.valueLabelB.setText(getString(R.string.days, frequency.getCyclicDays()));
            // The offsets match the seek bar ranges set in bindScheduleValues. These setProgress
            // calls also run dayCycleListener and daysRemainingListener.
            binding.valueSeekBarA.setProgress(
                    frequency.getCyclicDays() - (presenter.isProgramBased() ? 2 : 1));
            binding.unitLabelB.setText(getString(R.string.days, frequency.getDaysRemaining()));
            binding.valueSeekBarB.setProgress(frequency.getDaysRemaining());
            binding.optionsLayoutB.setVisibility(View.VISIBLE);
        } else {
            binding.optionsLayoutB.setVisibility(View.GONE);
        }

        // set the days style and update count
        presenter.onFrequencyChanged(type);

        // Visibility of endLabel uses the frequency's own type together with the counted days.
        if (frequency.getType() == RBFrequency.FrequencyType.CUSTOM) {
            binding.endLabel.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        } else {
            binding.endLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Frequency types other than ODD, EVEN and CUSTOM fall back to the cyclic radio.
     */
    protected int frequencyTypeToRadioId(RBScheduleObject o) {
        int frequencyRadioId = R.id.cyclicRadio;
        if (o.getFrequency().getType() == RBFrequency.FrequencyType.ODD) {
            frequencyRadioId = R.id.oddRadio;
        } else if (o.getFrequency().getType() == RBFrequency.FrequencyType.EVEN) {
            frequencyRadioId = R.id.evenRadio;
        } else if (o.getFrequency().getType() == RBFrequency.FrequencyType.CUSTOM) {
            frequencyRadioId = R.id.customRadio;
        }
        return frequencyRadioId;
    }

    /**
     * Reverse of soilTypeFromId, using the presenter's soil type; any unmatched type selects the
     * no-soil radio.
     */
    protected int soilTypeToRadioId() {
        SoilType soilType = presenter.getSoilType().Type;
        int viewId = R.id.nosoilRadio;
        if (soilType == SoilType.None) {
            viewId = R.id.nosoilRadio;
        } else if (soilType == SoilType.Sand) {
            viewId = R.id.sandRadio;
        } else if (soilType == SoilType.Clay) {
            viewId = R.id.clayRadio;
        } else if (soilType == SoilType.Other) {
            viewId = R.id.otherRadio;
        }
        return viewId;
    }

    @Override
    public Activity getHostActivity() {
        return requireActivity();
    }

    /**
     * Removes the progress dialog, then leaves the screen. When isCreatingNew is true, the
     * template number from the arguments goes to actionToScheduleTemplate; otherwise
     * actionToScheduleCreateTemplate is used without it.
     */
    @Override
    public void navigateToTemplate(ScheduleTemplate scheduleTemplate) {
        dismissProgressDialog();
        if (isCreatingNew) {
            AddProgramFragmentArgs templateArgs = AddProgramFragmentArgs.fromBundle(getArguments());
            int templateNumber = templateArgs.getTemplateNumber();
            Navigation.findNavController(requireView()).navigate(
                    AddProgramFragmentDirections.actionToScheduleTemplate(scheduleName, scheduleTemplate, templateNumber));
        } else {
            Navigation.findNavController(requireView()).navigate(
                    AddProgramFragmentDirections.actionToScheduleCreateTemplate(scheduleName, scheduleTemplate));
        }
    }

    /**
     * Each day button's tag must be a numeric string giving its day index; a non-numeric tag
     * throws NumberFormatException here.
     */
    public void dayButtonClick(View v) {
        TextView textView = (TextView) v;
        int tagVal = Integer.parseInt((String) textView.getTag());
        presenter.onDaySet(v, tagVal);
    }

    /**
     * The start time is not removed. It is set to the START_OFF value for the controller family,
     * and the rows are then rebuilt.
     */
    public void deleteLabelClick(View v) {
        RBStartTime startTime = (RBStartTime) v.getTag();
        if (presenter.isProgramBased()) {
            startTime.setMinutesFromMidnight(RBProgram.START_OFF);
        } else {
            startTime.setMinutesFromMidnight(RBRZXStation.START_OFF);
        }
        refreshStartTimeRows();
    }

    /**
     * A rejected time shows the startTimeExists message and closes the picker without changing
     * anything. An accepted time updates the existing start time and its label when one was
     * selected; otherwise it updates the presenter-supplied startTime and hides the no-start-time
     * label. Both selections are cleared so the next picker starts fresh.
     */
    @Override
    public void onStartTimeValidated(Object tag, boolean validated, RBStartTime startTime,
                                     int minutesFromMidnight) {
        if (!validated) {
            InputValidator.clearErrors();
            InputValidator.addError(getString(R.string.startTimeExists));
            showErrorDialog();
            timePickerDialog.dismiss();
        } else {
            if (selectedStartTime != null) {
                selectedStartTime.setMinutesFromMidnight(minutesFromMidnight);
                startTimeLabel.setText(selectedStartTime.toString());
                selectedStartTime = null;
                startTimeLabel = null;
            } else if (startTime != null) {
                startTime.setMinutesFromMidnight(minutesFromMidnight);
                binding.extraLabelA.setVisibility(View.GONE);
            }
            timePickerDialog.dismiss();
            refreshStartTimeRows();
        }
    }

    /**
     * Updates only the first row with the matching station id; if none matches, nothing changes.
     */
    @Override
    public void updateStationRuntime(long stationId, int percent, int stationRunTime) {
        for (int i = 0; i < stationRows.size(); ++i) {
            StationCycleRow row = stationRows.get(i);
            if (row.stationId == stationId) {
                row.percent = percent;
                updateRowRunTimes(stationRunTime, row);
                break;
            }
        }
    }

    @Override
    public void addStationRow(RBProgram program, RBStation station, int percentAdjust, int
            programmedRunTime) {

        try {
            // The view is inflated without attaching so it can be added conditionally below.
            View view = getLayoutInflater().inflate(R.layout.cycle_soak_item,
                    binding.extraLayoutC, false);
            StationCycleRow row = new StationCycleRow();
            row.programmedRateButton = view.findViewById(R.id.programmedRateButton);
            row.adjustedRateButton = view.findViewById(R.id.adjustedRateButton);
            row.cycleToggle = view.findViewById(R.id.cycleToggle);
            row.zoneLabel = view.findViewById(R.id.zoneTextView);
            row.maxCycleButton = view.findViewById(R.id.maxCycleButton);
            row.minSoakButton = view.findViewById(R.id.minSoakButton);
            row.titleRow = view.findViewById(R.id.cycleSoakTitleRow);
            row.dataRow = view.findViewById(R.id.cycleSoakDataRow);
            row.stationNumber = station.getStationNumber();
            row.percent = percentAdjust;
            row.stationId = station.getId();
            // The row is recorded even when no station program exists and its view is never
            // attached.
            stationRows.add(row);
            row.zoneLabel.setText(station.getName());
            RBFlow flow = station.getFlow();
            row.soakMinutes = flow.soakMinutes;
            row.cycleMinutes = flow.cycleMinutes;
            boolean cycleSoakEnabled = flow.isCycleSoakEnabled();
            setCycleSoakRowState(row, cycleSoakEnabled);
            RBStationProgram stationProgram = program.getStationProgramForStationId(station.getId());
            if (stationProgram != null) {
                int runTime = stationProgram.getRunTime();
                updateRowRunTimes(runTime, row);
                binding.extraLayoutC.addView(view);
            }
            // Each lambda captures its own row, so every button edits the station it was built
            // for.
            row.cycleToggle.setOnCheckedChangeListener(
                    (checkBox, isChecked) -> onCycleToggled(row, checkBox, isChecked));
            row.adjustedRateButton.setOnClickListener(view1 -> onProgrammedRateClick(row, view1));
            row.programmedRateButton.setOnClickListener(view1 -> onAdjustedRateClick(row, view1));
            row.minSoakButton.setOnClickListener(view1 -> onMinSoakClick(row, view1));
            row.maxCycleButton.setOnClickListener(view1 -> onMaxCycleClick(row, view1));
        } catch (Exception e) {
            dismissProgressDialog();
            ZaltaTro.sendAnalyticsException(logTag, "addStationRow", e);
        }
    }

    @Override
    public void onControllerDataLoaded(final RBController controller, final RBScheduleObject o, final String programName,
                                       final boolean isNew) {
        // The presenter may call back off the main thread, so the binding is posted to the UI
        // thread.
        requireActivity().runOnUiThread(() -> applyControllerSettings(controller, o, programName, isNew));
    }

    @Override
    public void setStartLabelText(Object tag, String vaildTime, boolean validated) {
        ((TextView) ((View) tag).getTag()).setText(vaildTime);
    }

    /**
     * Lays out start times three to a row. Slot 0 inflates a new row and keeps slots 2 and 3
     * invisible, so they still take space. Slots 1 and 2 fill child 1 or child 2 of the existing
     * row at rowNum, so that row must already hold slot 0. Any other startTimeNum is ignored. Each
     * label and delete label carries the RBStartTime as its tag.
     */
    @Override
    public void addStartTimeRow(RBStartTime startTime, int rowNum, int startTimeNum) {
        View rowView;
        if (startTimeNum == 0) {
            rowView = getLayoutInflater().inflate(R.layout.program_edit_start_row,
                    binding.extraLayoutB, false);

            RelativeLayout startLayout1 = rowView.findViewById(R.id.startTime1Layout);
            RelativeLayout startLayout2 = rowView.findViewById(R.id.startTime2Layout);
            RelativeLayout startLayout3 = rowView.findViewById(R.id.startTime3Layout);
            TextView startLabel = startLayout1.findViewById(R.id.start1Label);
            TextView deleteLabel = startLayout1.findViewById(R.id.delete1Label);
            startLabel.setOnClickListener(this::startLabelClick);
            deleteLabel.setOnClickListener(this::deleteLabelClick);

            startLabel.setText(startTime.toString());
            startLabel.setTag(startTime);
            deleteLabel.setTag(startTime);

            startLayout2.setVisibility(View.INVISIBLE);
            startLayout3.setVisibility(View.INVISIBLE);
            binding.extraLayoutB.addView(rowView);

        } else if (startTimeNum == 1) {
            rowView = binding.extraLayoutB.getChildAt(rowNum);
            LinearLayout linearLayout = (LinearLayout) rowView;
            RelativeLayout startLayout2 = (RelativeLayout) linearLayout.getChildAt(1);
            TextView startLabel = startLayout2.findViewById(R.id.start2Label);
            TextView deleteLabel = startLayout2.findViewById(R.id.delete2Label);
            startLabel.setOnClickListener(this::startLabelClick);
            deleteLabel.setOnClickListener(this::deleteLabelClick);

            startLabel.setText(startTime.toString());
            startLabel.setTag(startTime);
            deleteLabel.setTag(startTime);
            startLayout2.setVisibility(View.VISIBLE);

        } else if (startTimeNum == 2) {
            rowView = binding.extraLayoutB.getChildAt(rowNum);
            LinearLayout linearLayout = (LinearLayout) rowView;
            RelativeLayout startLayout3 = (RelativeLayout) linearLayout.getChildAt(2);
            TextView startLabel = startLayout3.findViewById(R.id.start3Label);
            TextView deleteLabel = startLayout3.findViewById(R.id.delete3Label);
            startLabel.setOnClickListener(this::startLabelClick);
            deleteLabel.setOnClickListener(this::deleteLabelClick);
            startLabel.setText(startTime.toString());
            startLabel.setTag(startTime);
            deleteLabel.setTag(startTime);
            startLayout3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartTimesChanged(RBScheduleObject scheduleObject, int maxNumStartTimes) {
        // With no valid start times, the warning label is shown, and tapping it opens
        // showStartTimeError.
        if (scheduleObject.getVaildStartTimes().isEmpty()) {
            binding.extraLabelA.setVisibility(View.VISIBLE);
        } else {
            binding.extraLabelA.setVisibility(View.GONE);
        }
        updateStartTimeButton(scheduleObject.getVaildStartTimes().size(), maxNumStartTimes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework attaches the returned root view.
        binding = FragmentAddProgramBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        return view;
    }

    /**
     * valueLabelB shows the cycle length (maxValue), and unitLabelB shows the days remaining
     * (minValue).
     */
    @Override
    public void onDayCycleChanged(int minValue, int maxValue) {
        if (minValue >= maxValue) {
            binding.valueSeekBarB.setProgress(minValue);
        }
        binding.valueLabelB.setText(getString(R.string.days, maxValue));
        binding.unitLabelB.setText(getString(R.string.days, minValue));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first so showErrorDialog stops opening dialogs while paused.
        isResumed = false;
        if (errorDialog != null) {
            errorDialog.cancel();
            errorDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is requested on every resume, not only the first, so the screen is refreshed after
        // returning from another screen.
        if (hasControllerData) {
            presenter.setNewControllerData();
        } else {
            AddProgramFragmentArgs templateArgs = AddProgramFragmentArgs.fromBundle(getArguments());
            int templateNumber = templateArgs.getTemplateNumber();
            if (isCreatingNew) {
                presenter.loadScheduleTemplate(templateNumber, programIndex, scheduleName, scheduleTemplate);
            } else {
                presenter.loadScheduleTemplate(templateNumber, programIndex, scheduleName, scheduleTemplate);
            }
        }
        // Set only after the load request has been made.
        isResumed = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to "en" if the resource lookup gives null.
        language = this.getString(R.string.lang);
        if (language == null) {
            language = "en";
        }

        // Reads all arguments before the presenter is created and before any listener can fire.
        AddProgramFragmentArgs templateArgs = AddProgramFragmentArgs.fromBundle(getArguments());
        defaultScheduleName = templateArgs.getProgramName();
        scheduleName = templateArgs.getTemplateName();

        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        hideSeasonalDialog = preferences.getBoolean("hideSeasonalDialog", false);
        programIndex = templateArgs.getProgramId();
        scheduleTemplate = templateArgs.getScheduleTemplate();

        // A separate ScheduleTemplate object, given the name, programs, stations and controller
        // type the arguments hold at this point, for the host activity's cancel button.
        ScheduleTemplate scheduleTemplateOriginal = new ScheduleTemplate();
        scheduleTemplateOriginal.setTemplateName(scheduleTemplate.getTemplateName());
        scheduleTemplateOriginal.setRbPrograms(scheduleTemplate.getRbPrograms());
        scheduleTemplateOriginal.setStations(scheduleTemplate.getStations());
        scheduleTemplateOriginal.setControllerType(scheduleTemplate.getControllerType());
        isCreatingNew = templateArgs.isEditing();
        // The insertion order defines the day index used by applyFrequencyType.
        dayButtons = new ArrayList<TextView>();
        dayButtons.add(binding.extraLabelB);
        dayButtons.add(binding.repeatLabel);
        dayButtons.add(binding.footerLabelA);
        dayButtons.add(binding.footerLabelB);
        dayButtons.add(binding.inputHintLabel);
        dayButtons.add(binding.startLabel);
        dayButtons.add(binding.runLabelB);

        binding.iconImage.setOnClickListener(this::onSeasonalInfoClick);
        binding.repeatGroup.setOnCheckedChangeListener(this::onFrequencyTypeChanged);
        binding.daysGroup.setOnCheckedChangeListener(this::onFlowUnitChanged);
        // Group listeners are attached before this, but they reach the presenter only once they
        // fire, after the view exists.
        createPresenter();

        binding.extraLabelA.setOnClickListener(this::onStartTimeErrorClick);
        binding.endLabel.setOnClickListener(this::onCustomFrequencyClick);
        binding.intervalLabelA.setOnClickListener(this::onAddStartTimeClick);

        binding.repeatLabel.setOnClickListener(this::dayButtonClick);
        binding.footerLabelA.setOnClickListener(this::dayButtonClick);
        binding.footerLabelB.setOnClickListener(this::dayButtonClick);
        binding.inputHintLabel.setOnClickListener(this::dayButtonClick);
        binding.startLabel.setOnClickListener(this::dayButtonClick);
        binding.runLabelB.setOnClickListener(this::dayButtonClick);
        binding.extraLabelB.setOnClickListener(this::dayButtonClick);

        // Initial picker limits of 5 h 59 min; each start*Edit method resets them for its mode.
        binding.dateTimePicker.setIsAmPm(false);
        binding.dateTimePicker.setMaxHours(5);
        binding.dateTimePicker.setMaxMinutes(59);
        binding.dateTimePicker.setListener((s, date) -> updateMaxMinutes(s, date));
        binding.cancelButton.setOnClickListener(this::onDurationOkClick);
        binding.saveButton.setOnClickListener(this::onDurationCancelClick);
        Log.d(logTag, "alex programid scheduleTemplateOriginal A  " + ((RBProgram) scheduleTemplateOriginal.getRbPrograms().get((int) programIndex)).getStartTimes());
        ((ScheduleTemplateActivity) requireActivity())
                .binding.cancelButton.setOnClickListener(v -> onSaveTemplateClick(scheduleTemplateOriginal, v));
        ((ScheduleTemplateActivity) requireActivity())
                .binding.saveButton.setOnClickListener(this::onSaveClick);
    }

    /**
     * Either way, both the presenter and the row get 0 cycle and 0 soak minutes before the row is
     * redrawn for the new state.
     */
    public void setCycleSoakEnabled(StationCycleRow row, boolean enabled) {
        if (enabled) {
            presenter.setMaxCycle(row.stationNumber, 0);
            presenter.setMinSoak(row.stationNumber, 0);
            row.cycleMinutes = 0;
            row.soakMinutes = 0;
        } else {
            presenter.setMaxCycle(row.stationNumber, 0);
            presenter.setMinSoak(row.stationNumber, 0);
            row.cycleMinutes = 0;
            row.soakMinutes = 0;
        }
        row.cycleToggle.setChecked(enabled);
        setCycleSoakRowState(row, enabled);
    }

    /**
     * Hides the panel without writing the picked value anywhere.
     */
    public void hideDurationPanel() {
        binding.timeLayout.setVisibility(View.GONE);
    }

    @Override
    public void setDayButtonState(Object tag, boolean active, int count) {
        // The tag is the day TextView itself. count is the number of days still active, and 0
        // shows endLabel.
        TextView btn = (TextView) tag;
        if (active) {
            btn.setText(getString(R.string.awesome_icon_check));
            btn.setTextColor(ContextCompat.getColor(requireContext(), R.color.rbGreen));
        } else {
            btn.setText(getString(R.string.awesome_icon_x));
            btn.setTextColor(ContextCompat.getColor(requireContext(), R.color.dividerGray));
        }
        binding.endLabel.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    public void applyDuration() {

        try {
            // Example: 1 hour 15 minutes on the picker is 75 minutes.
            int totalMinutes = binding.dateTimePicker.getHours() * 60 +
                    binding.dateTimePicker.getMinutes();
            binding.timeLayout.setVisibility(View.GONE);

            // Runtime updates the row's displayed times through updateRowRunTimes before telling
            // the presenter. The other two modes store the value in the presenter, on the button
            // and in the row. Failures, such as no row being selected yet, are only reported.
            switch (durationMode) {
                case Runtime:
                    updateRowRunTimes(totalMinutes, selectedRow);
                    presenter.setRuntimeDuration(selectedRow.stationNumber, totalMinutes);
                    break;

                case MaxCycle:
                    presenter.setMaxCycle(selectedRow.stationNumber, totalMinutes);
                    selectedRow.maxCycleButton.setText(StringUtils.formatRunTimeStr(totalMinutes));
                    selectedRow.cycleMinutes = totalMinutes;
                    break;

                case MinSoak:
                    presenter.setMinSoak(selectedRow.stationNumber, totalMinutes);
                    selectedRow.minSoakButton.setText(StringUtils.formatRunTimeStr(totalMinutes));
                    selectedRow.soakMinutes = totalMinutes;
                    break;
            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(logTag, "onDurationSelected", e);
        }
    }

    /**
     * Limits the picker to one hour, sends the row's saved cycle minutes to the presenter, and then
     * loads the row's saved cycle value into the picker.
     */
    public void startMaxCycleEdit(StationCycleRow row) {
        binding.timeLayout.setVisibility(View.VISIBLE);
        selectedRow = row;
        // The picker is limited to one hour here, and updateMaxMinutes then caps the minutes once
        // the hour is reached.
        binding.dateTimePicker.setMaxMinutes(60);
        binding.dateTimePicker.setMaxHours(1);
        durationMode = DurationMode.MaxCycle;
        presenter.setMaxCycle(row.stationNumber, row.cycleMinutes);
        setDurationPickerValue(row.cycleMinutes);
    }

    /**
     * The tag is the RBStartTime shown by this label. The label is also kept so
     * onStartTimeValidated can rewrite its text.
     */
    public void startLabelClick(View v) {
        selectedStartTime = (RBStartTime) v.getTag();
        startTimeLabel = (TextView) v;
        showStartTimePicker();
    }

    /**
     * Same flow as startMaxCycleEdit, but for the row's soak minutes and MinSoak mode.
     */
    public void startMinSoakEdit(StationCycleRow row) {
        binding.timeLayout.setVisibility(View.VISIBLE);
        selectedRow = row;
        binding.dateTimePicker.setMaxMinutes(60);
        binding.dateTimePicker.setMaxHours(1);
        durationMode = DurationMode.MinSoak;
        presenter.setMinSoak(row.stationNumber, row.soakMinutes);
        setDurationPickerValue(row.soakMinutes);
    }

    /**
     * Allows up to six hours and loads the unadjusted run time. updateMaxMinutes keeps 6:00 as the
     * ceiling.
     */
    public void startRuntimeEdit(StationCycleRow row) {
        binding.timeLayout.setVisibility(View.VISIBLE);
        binding.dateTimePicker.setMaxMinutes(59);
        binding.dateTimePicker.setMaxHours(6);
        selectedRow = row;
        setDurationPickerValue(row.runTime);
        durationMode = DurationMode.Runtime;
    }

    /**
     * Opens only while resumed, with errors pending, with no error dialog already showing and with
     * the activity not finishing. The dialog receives the shared error list, and any exception is
     * only printed.
     */
    public void showErrorDialog() {
        try {
            if (isResumed && InputValidator.hasErrors()) {
                if (errorDialog == null || !errorDialog.isShowing()) {
                    if (!requireActivity().isFinishing()) {
                        errorDialog = new HelpDialog(requireContext(), InputValidator.errors);
                        errorDialog.show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable warning whose checkbox starts from the stored choice. Only the OK
     * button writes that choice to preferences.
     */
    public void showSeasonalWarning() {
        if (seasonalDialog == null || !seasonalDialog.isShowing()) {
            View checkBoxView = View.inflate(requireContext(), R.layout.checkbox_layout, null);
            TextView messageTextView = checkBoxView.findViewById(R.id.messageTextView);
            CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(this::onHideSeasonalChanged);
            checkBox.setText(getString(R.string.hideMessage));
            checkBox.setChecked(hideSeasonalDialog);
            String seasonalWarningText = getString(R.string.seasonalAdjustWarningText);
            messageTextView.setText(seasonalWarningText);

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(getString(R.string.seasonalAdjustWarning));
            builder.setView(checkBoxView);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), this::onSeasonalOkClick);
            seasonalDialog = builder.create();
            seasonalDialog.show();
        }
    }

    /**
     * Splits minutes into hours and minutes for the picker; for example, 75 becomes 1 h 15 min.
     */
    public void setDurationPickerValue(int minutes) {
        binding.dateTimePicker.setHours(minutes / 60);
        binding.dateTimePicker.setMinutes(minutes % 60);
    }

    /**
     * Protected, so a subclass can supply a different presenter.
     */
    protected void createPresenter() {
        presenter = new ScheduleProgramEditPresenterImpl(this);
    }
}
