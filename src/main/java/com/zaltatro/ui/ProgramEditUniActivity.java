/*
 * Builds and drives the per-station editing rows of a program edit screen. Each station the
 * presenter reports through showProgramZone becomes an inflated row, held in a CycleSoakRow and
 * kept in rows. Clicking a row's runtime, max cycle or min soak button stores the row in
 * selectedRow and the field in editMode, then opens a shared hour-and-minute picker.
 * onDurationSelected later writes the picked value back to the presenter, the button label and the
 * row. Toggling cycle-and-soak sends fixed minutes to the presenter and shows or hides the extra
 * table rows, and seasonal adjust updates from the presenter are matched to rows by station id.
 */
package com.zaltatro.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.ProgramEditUniPresenterImpl;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import callbacks.ProgramEditView;

import java.util.ArrayList;
import java.util.Date;

public class ProgramEditUniActivity extends ProgramEditActivity implements ProgramEditView
{
    /**
     * Row whose field is being edited in the picker. It is set by each of the three click handlers
     * and read in onDurationSelected, so it refers to the most recently clicked row.
     */
    private CycleSoakRow selectedRow;

    /**
     * Which value the open picker edits. It chooses both the minute limit applied in onDateChanged
     * and the branch taken in onDurationSelected.
     */
    enum EditField {Runtime, MinSoak, MaxCycle }
    private EditField editMode;
    private SingleDateAndTimePicker durationPicker;
    private LinearLayout durationLayout;

    private boolean controllerLoaded = false;

    private static final String TAG = ProgramEditActivity.class.getSimpleName();

    /**
     * One CycleSoakRow per station row added by showProgramZone, searched in order by station id
     * in updateStationSeasonalAdjust.
     */
    private final ArrayList rows = new ArrayList();

    /**
     * Shows both cycle-and-soak table rows only when on, syncs the toggle, and refreshes both
     * minute labels from the row's stored values, so callers must set maxCycleMinutes and
     * minSoakMinutes first.
     */
    private void updateCycleSoakRow(CycleSoakRow row, boolean on) {
        row.cycleSoakTitleRow.setVisibility(on ? View.VISIBLE : View.GONE);
        row.cycleSoakDataRow.setVisibility(on ? View.VISIBLE : View.GONE);
        row.cycleToggle.setChecked(on);
        row.maxCycleButton.setText(StringUtils.formatRunTimeStr(row.maxCycleMinutes));
        row.minSoakButton.setText(StringUtils.formatRunTimeStr(row.minSoakMinutes));
    }

    private void updateAdjustedRate(int duration, CycleSoakRow row)
    {
        // The adjusted time is duration times adjustPercent over 100, raised by 0.499 before
        // rounding so almost any fraction rounds up. For example, 10 min at 81% gives 8.1 + 0.499
        // = 8.599, shown as 9, while 10 min at 80% gives 8.499, shown as 8.
        int adjusted = Math.round((float) duration * row.adjustPercent / 100f + 0.499f);
        // Only the adjusted time shown is capped, at 540 minutes (9 hours); the programmed value
        // is shown as given.
        if (adjusted > 540)
        {
            adjusted = 540;
        }

        // runTime keeps the unadjusted minutes, which onRuntimeClicked loads back into the picker.
        row.runTime = duration;
        row.adjustedRateButton.setText(StringUtils.formatRunTimeStr(adjusted));
        row.programmedRateButton.setText(StringUtils.formatRunTimeStr(duration));
    }

    /**
     * Turning cycle-and-soak on gives both max cycle and min soak 5 minutes, and turning it off
     * sets both to 0. The presenter and the row fields are updated before the row is redrawn.
     */
    public void onCycleToggled(CycleSoakRow row, boolean isChecked)
    {
        if (isChecked)
        {
            presenter.setMaxCycle(row.stationNumber, 5);
            presenter.setMinSoak(row.stationNumber, 5);
            row.maxCycleMinutes = 5;
            row.minSoakMinutes = 5;
        }
        else
        {
            presenter.setMaxCycle(row.stationNumber, 0);
            presenter.setMinSoak(row.stationNumber, 0);
            row.maxCycleMinutes = 0;
            row.minSoakMinutes = 0;
        }
        // The toggle already holds isChecked here, and CompoundButton does not fire its listener
        // when setChecked leaves the state unchanged, so this cannot loop back into this method.
        row.cycleToggle.setChecked(isChecked);
        updateCycleSoakRow(row, isChecked);
    }

    /**
     * Opens the picker for max cycle, limited to 1 hour; onDateChanged then narrows the minutes to
     * 39 once the hour reaches 1.
     */
    public void onMaxCycleClicked(CycleSoakRow row) {
        durationLayout.setVisibility(View.VISIBLE);
        selectedRow = row;
        durationPicker.setMaxMinutes(60);
        durationPicker.setMaxHours(1);
        editMode = EditField.MaxCycle;
        // This sends the row's stored minutes before the picker is loaded with the row's value
        // on the next line.
        presenter.setMaxCycle(row.stationNumber, row.maxCycleMinutes);
        setDurationPickerValue(row.maxCycleMinutes);
    }

    public void onMinSoakClicked(CycleSoakRow row) {
        durationLayout.setVisibility(View.VISIBLE);
        selectedRow = row;
        durationPicker.setMaxMinutes(60);
        durationPicker.setMaxHours(1);
        editMode = EditField.MinSoak;
        presenter.setMinSoak(row.stationNumber, row.minSoakMinutes);

        setDurationPickerValue(row.minSoakMinutes);
    }

    /**
     * Opens the picker for the unadjusted runtime with hours up to 6; onDateChanged drops the
     * minute limit to 0 at 6 hours, making 6:00 the largest value.
     */
    public void onRuntimeClicked(CycleSoakRow row) {
        durationLayout.setVisibility(View.VISIBLE);
        durationPicker.setMaxMinutes(59);
        durationPicker.setMaxHours(6);
        selectedRow = row;
        setDurationPickerValue(row.runTime);
        editMode = EditField.Runtime;
    }

    /**
     * Splits total minutes across the two wheels, e.g. 95 becomes 1 hour and 35 minutes.
     */
    public void setDurationPickerValue(int totalMinutes) {
        durationPicker.setHours(totalMinutes / 60);
        durationPicker.setMinutes(totalMinutes % 60);
    }

    @Override
    public void onStationsAvailable(boolean hasStations) {
        noStationsLabel.setVisibility(hasStations ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onControllerLoaded(RBController controller) {

    }

    @Override
    public void updateStationSeasonalAdjust(long stationId, int adjustPercent, int duration) {

        // Finds the first row with the given station id, stores the new percent and recomputes
        // both time labels from duration; if no row matches, only the analytics event is sent.
        Log.d(TAG, "updateStationRow 2");
        ZaltaTro.sendAnalyticsEvent(mController, AnalyticsScreens.editProgramScreen, "Manual_SA_" + adjustPercent);
        for (int i = 0; i < rows.size(); ++i)
        {
            CycleSoakRow row = (CycleSoakRow)rows.get(i);
            if (row.stationId == stationId)
            {
                row.adjustPercent = adjustPercent;
                updateAdjustedRate(duration, row);
                break;
            }
        }
    }

    @Override
    public void showProgramZone(RBProgram program, RBStation station, int adjustPercent, int duration) {

        try {
            View stationRow = getLayoutInflater().inflate(R.layout.cycle_soak_item, stationRowsLayout, false);
            final CycleSoakRow row = new CycleSoakRow();

            row.programmedRateButton = stationRow.findViewById(R.id.programmedRateButton);
            row.adjustedRateButton = stationRow.findViewById(R.id.adjustedRateButton);
            row.cycleToggle = stationRow.findViewById(R.id.cycleToggle);
            row.zoneTextView = stationRow.findViewById(R.id.zoneTextView);
            row.maxCycleButton = stationRow.findViewById(R.id.maxCycleButton);
            row.minSoakButton = stationRow.findViewById(R.id.minSoakButton);
            row.cycleSoakTitleRow = stationRow.findViewById(R.id.cycleSoakTitleRow);
            row.cycleSoakDataRow = stationRow.findViewById(R.id.cycleSoakDataRow);
            row.stationNumber = station.getStationNumber();
            row.adjustPercent = adjustPercent;
            row.stationId = station.getId();

            // The row is added to rows before its views are filled in, so updateStationSeasonalAdjust
            // can find it as soon as it exists.
            rows.add(row);

            row.zoneTextView.setText(station.getName());
            // The row starts with the station's stored soak and cycle minutes and its
            // cycle-and-soak state from the flow settings.
            RBFlow flow = station.getFlow();
            row.minSoakMinutes = flow.soakMinutes;
            row.maxCycleMinutes = flow.cycleMinutes;
            // These updates run before any listener is attached below, so the initial setChecked
            // does not reach onCycleToggled or send values to the presenter.
            updateCycleSoakRow(row, flow.isCycleSoakEnabled());
            updateAdjustedRate(duration, row);

            stationRowsLayout.addView(stationRow);

            row.cycleToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCycleToggled(row, isChecked);
                }
            });

            row.adjustedRateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRuntimeClicked(row);
                }
            });

            row.programmedRateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRuntimeClicked(row);
                }
            });

            row.minSoakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMinSoakClicked(row);
                }
            });

            row.maxCycleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMaxCycleClicked(row);
                }
            });
            // Any added station row hides the empty-list label; onStationsAvailable can show it
            // again.
            noStationsLabel.setVisibility(View.GONE);
        }
        catch (Exception e) {
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "addStationRow", e);
        }
    }

    @Override
    public void showSchedule(final RBController controller, final RBScheduleObject schedule, final String runTimeStr, final boolean validRunTime) {
        // Posts setUIValues to the UI thread so this callback may arrive on any thread.
        final ProgramEditUniActivity view = this;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setUIValues(controller, schedule, runTimeStr, validRunTime);
            }
          });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Picks the dark or light theme from the night-mode bits of the current configuration.
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (mode == Configuration.UI_MODE_NIGHT_YES) {
            // Night mode is active, we're using dark theme
            setTheme(R.style.DarkTheme);
        } else {
            // Night mode is not active, we're using the light theme
            setTheme(R.style.LightTheme);
        }

        durationLayout = (LinearLayout) findViewById(R.id.durationLayout);

        durationPicker = (SingleDateAndTimePicker)findViewById(R.id.durationPicker);
        durationPicker.setIsAmPm(false);

        // These are the initial limits before any row is opened; each click handler replaces them.
        durationPicker.setMaxHours(5);
        durationPicker.setMaxMinutes(59);

        // Runs on each wheel change and resets the minute limit from the current total, so the
        // picker cannot pass the field's maximum: 6:00 for runtime, and 1:39 (99 minutes) for max
        // cycle and min soak.
        durationPicker.setListener(new SingleDateAndTimePicker.Listener() {
            @Override
            public void onDateChanged(String displayed, Date date) {
                int minutes = durationPicker.getHours() * 60 + durationPicker.getMinutes();

                switch (editMode) {
                    case Runtime:
                        durationPicker.setMaxMinutes(minutes >= 360 ? 0 : 59);
                        break;

                    case MaxCycle:
                    case MinSoak:
                        durationPicker.setMaxMinutes(minutes >= 60 ? 39 : 59);
                        break;
                }
            }
        });
    }

    /**
     * Hides the picker without writing anything; selectedRow and editMode keep their values.
     */
    public void onDurationCancelled(View v) {
        durationLayout.setVisibility(View.GONE);
    }

    /**
     * Applies the picker value to whichever field was opened last. The presenter, the button label
     * and the row field are updated together; each is sent with the station number.
     */
    public void onDurationSelected(View v) {
        try {
            // Total minutes from both wheels, e.g. 2 hours and 15 minutes gives 135.
            int minutes = durationPicker.getHours() * 60 + durationPicker.getMinutes();
            durationLayout.setVisibility(View.GONE);

            switch (editMode) {
                case Runtime:
                    // The presenter receives the unadjusted minutes; updateAdjustedRate then
                    // recalculates the displayed adjusted time from the row's current percent.
                    presenter.setRuntimeDuration(selectedRow.stationNumber, minutes);
                    updateAdjustedRate(minutes, selectedRow);
                    break;
                case MinSoak:
                    presenter.setMinSoak(selectedRow.stationNumber, minutes);
                    selectedRow.minSoakButton.setText(StringUtils.formatRunTimeStr(minutes));
                    selectedRow.minSoakMinutes = minutes;
                    break;

                case MaxCycle:
                    presenter.setMaxCycle(selectedRow.stationNumber, minutes);
                    selectedRow.maxCycleButton.setText(StringUtils.formatRunTimeStr(minutes));
                    selectedRow.maxCycleMinutes = minutes;
                    break;
            }
        }
        catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "onDurationSelected", e);
        }
    }

    @Override
    public void onControllerReady() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                controllerLoaded = true;

                cancelProgressDialog();
                presenter.loadController(controllerId, programId, stationId);
            }
        });
    }

    @Override
    protected void createPresenter() {
        presenter = new ProgramEditUniPresenterImpl(this);
    }

    /**
     * Holds the views and current values of one station row, so handlers and presenter callbacks
     * can update it without searching the layout again.
     */
    private class CycleSoakRow {
        public Button programmedRateButton;
        public Button adjustedRateButton;
        public ToggleButton cycleToggle;
        public TextView zoneTextView;
        public Button maxCycleButton;
        public Button minSoakButton;
        public TableRow cycleSoakTitleRow;
        public TableRow cycleSoakDataRow;
        /**
         * Unadjusted runtime in minutes. maxCycleMinutes and minSoakMinutes are also minutes, and
         * onCycleToggled sets both to 0 when cycle-and-soak is turned off.
         */
        public int runTime;
        public int maxCycleMinutes;
        public int minSoakMinutes;
        public int stationNumber;
        public long stationId;
        public int adjustPercent;
    }
}
