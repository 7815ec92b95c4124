/*
 * Runs a screen for starting and stopping manual watering of a controller's zones. On resume the
 * presenter loads the controller and calls back showStations with zone names and numbers, then
 * loadWatering. Its showQueue result either fills the queue and starts polling, or, on the first
 * empty result, opens the zone picker dialog. queueEntries is the list the RecyclerView adapter
 * reads, and selectedEntries is the subset whose duration the time picker changes; runtimes are
 * kept in seconds while the picker works in hours and minutes. While polling is set, a Handler
 * reposts pollRunnable every 15 seconds until a stop, an error or onStop clears the flag.
 */
package com.zaltatro.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.ManualQueueEntry;
import com.zaltatro.presenter.ManualWateringPresenter;
import com.zaltatro.presenter.ManualWateringPresenterImpl;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import callbacks.ManualWateringView;

public class ManualWateringActivity extends BaseActivity implements ManualWateringView {

    protected static String TAG = "ManualWateringActivity";

    private Button cancelButton;
    private Button saveButton;
    private RecyclerView queueList;
    private Button adjustDurationButton;
    private Button selectAllButton;
    private TextView totalTextView;
    private RelativeLayout durationLayout;
    private SingleDateAndTimePicker timePicker;
    private Button startWateringButton;
    private Button changeZoneButton;

    private AlertDialog zoneDialog;

    private QueueAdapter queueAdapter;
    /**
     * Entries shown in the list, in display order. showQueue replaces the list object, and the
     * zone dialog's Done button clears and refills it.
     */
    private LinkedList queueEntries = new LinkedList();

    /**
     * Set by showStations. Dialog row 0 is the select-all row, so dialog row i maps to zoneIds[i -
     * 1].
     */
    private String[] zoneNames;
    private int[] zoneIds;
    private boolean[] zoneSelected;
    /**
     * Entries the user has highlighted. contains and remove compare with equals, so membership
     * follows ManualQueueEntry equality.
     */
    private final LinkedList selectedEntries = new LinkedList();

    private final ManualWateringPresenter presenter;
    /**
     * Kept in step with selectedEntries by the row click handler and onSelectAll; only used to
     * enable the adjust-duration button.
     */
    private int selectedCount = 0;
    /**
     * Mirrors the select-all row so the dialog listener can tell a real toggle from a repeat of
     * the same state.
     */
    private boolean allZonesSelected = false;
    /**
     * Gates both reposting in scheduleRefresh and the work inside pollRunnable, so clearing it
     * ends the cycle at the next tick.
     */
    private boolean polling = false;

    /**
     * Last duration in minutes applied from the picker. applyPickedTime compares its hour part
     * with a new pick to decide whether to reset the minute ceiling.
     */
    private int adjustMinutes = 0;
    private final Handler handler = new Handler();

    private final int stepMinutes = 8;
    private final int pollIntervalMs = 15000;

    private final int maxMinutesLimit = 100;
    /**
     * Handed to setResult by both the back button and the dialog's cancel path.
     */
    private int resultCode = 100;
    /**
     * True means picker changes are applied. Only setPickerMinutes clears it, briefly, so that
     * setting the picker from code does not re-enter applyPickedTime.
     */
    private boolean ignoreTimeChanges = true;

    /**
     * Selects between the running layout (remaining and pending labels, stop text, controls
     * locked) and the editing layout.
     */
    public boolean watering = false;
    private boolean initialLoadDone = false;

    public ManualWateringActivity() {
        super();
        // The presenter gets this activity as its view, so its results arrive through the callback
        // methods below.
        this.presenter = new ManualWateringPresenterImpl(this);
    }

    private void showFailure(String str) {
        cancelProgressDialog();
        showCommunicationFailureDialog(str);
    }

    private void onSelectionChanged() {
        updateButtons();
    }

    /**
     * Sums remainingTime in seconds over every entry, selected or not, then redraws the list and
     * the total.
     */
    private void refreshQueueTotals() {
        int total = 0;
        for (int i = 0; i < queueEntries.size(); i++)
            total += ((ManualQueueEntry) queueEntries.get(i)).remainingTime;
        queueAdapter.notifyDataSetChanged();
        showTotal(total);
    }

    /**
     * Converts the picker to minutes and writes that duration, in seconds, to each selected entry.
     * Example: a pick of 1 h 20 min gives 80, and each selected entry gets 4800 seconds.
     */
    private void applyPickedTime() {
        int minutes = (timePicker.getHours() * 60) + timePicker.getMinutes();
        // The minute ceiling depends on the hour, so it is recomputed only when the hour part
        // changes. Example: going from 45 to 80 minutes crosses hour 0 to 1, and the ceiling
        // becomes 40.
        if (minutes / 60 != adjustMinutes / 60) {
            // Caps the duration at 100 minutes. A pick of 1 h 50 min becomes 100, and the picker
            // is moved back to 1 h 40 min.
            if (minutes > 100) {
                minutes = 100;
                setPickerMinutes(100);
                setMaxMinutes(100);
            }
            setPickerMinutes(minutes);
            setMaxMinutes(minutes);
        }
        adjustMinutes = minutes;
        int total = 0;
        for (int i = 0; i < queueEntries.size(); i++) {
            ManualQueueEntry entry = (ManualQueueEntry) queueEntries.get(i);
            // Only selected entries change, but the total still covers the whole queue.
            if (selectedEntries.contains(entry)) {
                entry.remainingTime = adjustMinutes * 60;
                // Also records the new runtime per station through the presenter class, so a later
                // start uses it.
                ManualWateringPresenterImpl.setPendingRuntime(entry.station,
                        entry.remainingTime);
            }
            total += entry.remainingTime;
        }
        queueAdapter.notifyDataSetChanged();
        showTotal(total);
    }

    /**
     * Posts only while polling, which makes every poll cycle depend on the flag.
     */
    private void scheduleRefresh() {
        if (polling) {
            handler.postDelayed(pollRunnable, pollIntervalMs);
        }
    }

    // Sets the picker without triggering its change listener
    private void setPickerMinutes(int val) {
        // Clearing the flag makes the picker listener skip the changes made by the next two calls.
        ignoreTimeChanges = false;
        timePicker.setHours(val / 60);
        // Subtracts a single hour, which matches the 100-minute cap. For example, 100 becomes hour
        // 1 with minute 40.
        timePicker.setMinutes(val >= 60 ? val - 60 : val);
        ignoreTimeChanges = true;
    }

    /**
     * Builds a non-cancelable multi-choice dialog over zoneNames. Cancel leaves the screen through
     * cancelButtonClick, and Done rebuilds the queue from the checked rows.
     */
    private void showZoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelButtonClick(null);
                    }
                });
        builder.setPositiveButton(getString(R.string.done),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Done starts from an empty queue and an empty selection. The presenter
                        // then creates a fresh entry for each checked zone row, skipping row 0.
                        selectedEntries.clear();
                        queueEntries.clear();
                        queueAdapter.notifyDataSetChanged();
                        for (int i = 1; i < zoneSelected.length; i++) {
                            if (zoneSelected[i]) {
                                ManualQueueEntry newEntry =
                                        presenter.addQueueEntry(zoneIds[i - 1]);
                                queueEntries.add(newEntry);
                            }
                        }
                        updateButtons();
                        refreshQueue();
                        // The selection was just cleared, so no runtime changes here; this only
                        // recomputes the total and may reset the picker's ceiling.
                        applyPickedTime();
                    }
                });
        // Item 0 toggles all zones
        DialogInterface.OnMultiChoiceClickListener checkListener =
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                        final AlertDialog alert = (AlertDialog) dialog;
                        final AbsListView list = alert.getListView();
                        if (which == 0) {
                            // Acts only on a real change. setItemChecked updates the visible
                            // checks, and zoneSelected keeps the state that Done reads.
                            if (isChecked != allZonesSelected) {
                                allZonesSelected = isChecked;
                                for (int i = 1; i < zoneSelected.length; i++) {
                                    zoneSelected[i] = allZonesSelected;
                                    list.setItemChecked(i, allZonesSelected);
                                }
                            }
                            zoneSelected[0] = isChecked;
                        } else {
                            zoneSelected[which] = isChecked;
                            // Unchecking any single zone also unchecks the select-all row and its
                            // mirror flag.
                            if (!isChecked) {
                                zoneSelected[0] = false;
                                list.setItemChecked(0, false);
                                allZonesSelected = false;
                            }
                        }
                    }
                };
        builder.setTitle(getString(R.string.selectZonesForWatering))
                .setMultiChoiceItems(zoneNames, zoneSelected, checkListener);
        zoneDialog = builder.create();
        zoneDialog.show();
    }

    /**
     * Each tick shows a loading dialog, asks the presenter to refresh, redraws the totals from the
     * current entries, and reposts itself if still polling.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (polling) {
                showProgressDialog(getString(R.string.loading));
                presenter.refresh();
                refreshQueueTotals();
                scheduleRefresh();
            }
        }
    };

    /**
     * Removing any pending post before scheduling keeps a second start from running two cycles at
     * once.
     */
    private void startPolling() {
        if (!polling) {
            polling = true;
            handler.removeCallbacks(pollRunnable);
            scheduleRefresh();
        }
    }

    /**
     * A callback already posted still runs once, sees the cleared flag, and does nothing.
     */
    private void stopPolling() {
        polling = false;
    }

    /**
     * Used when the controller reports an empty queue: polling stops and the screen returns to
     * editing mode.
     */
    private void resetQueue() {
        stopPolling();
        queueEntries.clear();
        watering = false;
        refreshQueue();
    }

    private void updateButtons() {
        // While watering, the selection is dropped and the editing controls are locked until the
        // run ends.
        if (watering) {
            selectAllButton.setEnabled(false);
            adjustDurationButton.setEnabled(false);
            queueList.setEnabled(false);
            startWateringButton.setText(getString(R.string.stopWatering));
            selectedEntries.clear();
            refreshQueue();
            changeZoneButton.setEnabled(false);
        } else {
            queueList.setEnabled(true);
            selectAllButton.setEnabled(queueEntries.size() > 0);
            adjustDurationButton.setEnabled(selectedCount > 0);
            startWateringButton.setText(getString(R.string.waterNow));
            changeZoneButton.setEnabled(true);
        }
    }

    /**
     * Splits seconds into hours and minutes, adding one minute when more than 30 seconds remain.
     * Example: 3695 s gives 61 min with 35 s left, shown as 1 h 2 min.
     */
    private void showTotal(int seconds) {
        int minutes = seconds / 60;
        int remainder = seconds % 60;
        int roundUp = 0;
        // Round up to the next minute past half a minute
        if (remainder > 30) {
            roundUp++;
        }
        if (watering) {
            String str = String.format(getString(R.string.totalRemainingTime),
                    minutes / 60, minutes % 60 + roundUp);
            totalTextView.setText(str);
        } else {
            String str = String.format(getString(R.string.totalWateringTimeHours),
                    minutes / 60, minutes % 60 + roundUp);
            totalTextView.setText(str);
        }

        // Watering can start only when the queue holds some runtime.
        startWateringButton.setEnabled(seconds > 0);
    }

    private void refreshQueue() {
        queueAdapter.notifyDataSetChanged();
        refreshQueueTotals();
    }

    /**
     * The minute wheel tops out at 40 once the hour is 1, so the largest pick is 1 h 40 min (100
     * minutes); otherwise it allows 59.
     */
    private void setMaxMinutes(int val) {
        timePicker.setMaxMinutes(val >= 60 ? 40 : 59);
    }

    /**
     * Opens the picker preset to the longest selected runtime in whole minutes. Selected entries
     * of 600 s and 930 s give 15.
     */
    public void onAdjustDuration(View v) {
        int def = 0;
        for (int i = 0; i < queueEntries.size(); i++) {
            ManualQueueEntry entry = (ManualQueueEntry) queueEntries.get(i);
            if (entry.remainingTime / 60 > def && selectedEntries.contains(entry))
                def = entry.remainingTime / 60;
        }
        adjustMinutes = def;
        setMaxMinutes(def);
        setPickerMinutes(def);
        durationLayout.setVisibility(View.VISIBLE);
        adjustMinutes = def;
    }

    public void onDatePickerCancelled(View v) {
        durationLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the picker and applies its value to the selected entries.
     */
    public void onDateSelected(View v) {
        durationLayout.setVisibility(View.GONE);
        applyPickedTime();
    }

    public void cancelButtonClick(View v) {
        setResult(resultCode);
        finish();
    }

    public void onSelectAll(View v) {
        selectedEntries.clear();
        for (int i = 0; i < queueEntries.size(); i++) {
            selectedEntries.add(queueEntries.get(i));
        }
        selectedCount = selectedEntries.size();
        queueAdapter.notifyDataSetChanged();
        updateButtons();
    }

    public void onChangeZoneList(View v) {
        showZoneDialog();
    }

    /**
     * Toggles between stopping and starting. Stopping clears watering first and leaves the final
     * cleanup to onStopped. Starting hands the whole queue to the presenter and switches to the
     * running layout.
     */
    public void onStartWatering(View v) {
        try {
            if (watering) {
                showProgressDialog(getString(R.string.stoppingWatering));
                watering = false;
                presenter.stop();
            } else {
                showProgressDialog(getString(R.string.runningStation));
                presenter.start(queueEntries);
                watering = true;
                // watering is set before the refresh so the rows redraw in the remaining and
                // pending format.
                refreshQueue();
                startPolling();
            }
            updateButtons();
        } catch (Exception e) {
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "processItemClick", e);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_manual_watering);
        this.cancelButton = findViewById(R.id.cancelButton);
        this.saveButton = findViewById(R.id.saveButton);
        this.queueList = findViewById(R.id.manualList);
        this.adjustDurationButton = findViewById(R.id.adjustDurationButton);
        this.selectAllButton = findViewById(R.id.selectAllButton);
        this.totalTextView = findViewById(R.id.totalTextView);
        this.durationLayout = findViewById(R.id.durationLayout);
        this.timePicker = findViewById(R.id.dateSingleDayPicker);
        this.startWateringButton = findViewById(R.id.startWateringButton);
        this.changeZoneButton = findViewById(R.id.changeZoneButton);

        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.manualWater));
        // The picker uses 24-hour hours so they read as a duration.
        this.timePicker.setIsAmPm(false);
        this.timePicker.setListener(new SingleDateAndTimePicker.Listener() {
            @Override
            public void onDateChanged(String displayed, Date date) {
                // Applies only user changes; setPickerMinutes clears the flag around its own
                // changes.
                if (ignoreTimeChanges) applyPickedTime();
            }
        });
        // Nothing on this screen is saved, so the save button is hidden and cancel acts as Back.
        this.saveButton.setVisibility(View.INVISIBLE);
        this.cancelButton.setText(getString(R.string.back));
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(resultCode);
                finish();
            }
        });

        queueAdapter = new QueueAdapter();
        queueList.setAdapter(queueAdapter);
        queueList.setLayoutManager(new LinearLayoutManager(this));
        // Runs before any data is loaded, with watering false, so the screen starts in editing
        // mode.
        updateButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the controller on every resume using the base class's controllerId, which
        // restarts the showStations, loadWatering, showQueue chain.
        this.presenter.loadController(this.controllerId);

        if (watering) startPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops reposting while the screen is not visible; onResume restarts polling if watering
        // is still set.
        this.stopPolling();
    }

    @Override
    public void onBackPressed() {
        cancelButtonClick(null);
    }

    /**
     * Stores the zone arrays and resets the dialog checks, then asks for the current watering
     * queue.
     */
    @Override
    public void showStations(RBController controller, int[] stationNumbers, String[] stationNames, int[] additionalValues) {
        this.zoneNames = stationNames;
        this.zoneIds = stationNumbers;
        this.zoneSelected = new boolean[this.zoneNames.length];
        showProgressDialog(getString(R.string.loading));
        this.presenter.loadWatering();
    }

    @Override
    public void onReconnectUpdate(String message) {
        setProgressDialogMessage(message);
    }

    @Override
    public void showError(String str) {
        // Polling stops on the calling thread; dialog work runs on the UI thread.
        this.stopPolling();
        ManualWateringActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                showFailure(str);
            }
        });
    }

    @Override
    public void onIrrigationStopped() {
        ManualWateringActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                queueEntries.clear();
                selectedEntries.clear();
                queueAdapter.notifyDataSetChanged();
                updateButtons();
            }
        });
    }

    @Override
    public void showQueue(final ArrayList entries) {
        ManualWateringActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                if (entries == null || entries.size() == 0) {
                    resetQueue();
                    if (!initialLoadDone) {
                        showZoneDialog();
                    }
                } else {
                    queueEntries = new LinkedList(entries);
                    watering = true;
                    refreshQueue();
                    startPolling();
                }
                updateButtons();
                initialLoadDone = true;
            }
        });
    }

    @Override
    public void onQueueComplete() {
        ManualWateringActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onFailedToReconnect(String str) {
        cancelProgressDialog();
        showFailure(str);
    }

    @Override
    public void onStopped() {
        stopPolling();
        ManualWateringActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                queueEntries.clear();
                watering = false;
                updateButtons();
                refreshQueue();
            }
        });
    }

    @Override
    public void onReconnecting() {
        showProgressDialog();
    }

    /**
     * Reads queueEntries and selectedEntries directly, so callers notify it after changing either
     * list.
     */
    public class QueueAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return queueEntries.size();
        }

        /**
         * Rows past the end of the queue are hidden. While watering, a row shows minutes and
         * seconds left, labeled active or pending; otherwise it shows whole minutes. The zone name
         * comes from the base class's controller by station number.
         */
        public void bindEntry(QueueViewHolder holder, int position) {
            if (position < queueEntries.size()) {
                ManualQueueEntry entry = (ManualQueueEntry) queueEntries.get(position);
                int remaining = entry.remainingTime;
                holder.itemLayout.setVisibility(View.VISIBLE);
                String zoneName = mController.getStationWithNumber(entry.station).getName();
                holder.zoneText.setText(zoneName);
                if (watering) {
                    holder.durationText.setText(StringUtils.formatRemainingTimeMinutesSecondsText(remaining));
                    holder.statusText.setText(entry.isActiveIrrigation ? R.string.Remaining :
                            R.string.Pending);
                    holder.statusText.setVisibility(View.VISIBLE);
                } else {
                    String zoneLabel = String.format("%d min",
                            remaining / 60);
                    holder.durationText.setText(zoneLabel);
                    holder.statusText.setVisibility(View.GONE);
                }
                holder.setHighlighted(selectedEntries.contains(entry));
                // Stored so the click handler can find this row's entry.
                holder.position = position;
            } else {
                holder.itemLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.manual_water_item, parent, false);
            return new QueueViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindEntry((QueueViewHolder) holder, i);
        }
    }

    /**
     * A row view that toggles its entry's selection on tap and shows selection with a green
     * background.
     */
    public class QueueViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView durationText, zoneText, statusText;
        public RelativeLayout itemLayout;
        public int position;
        public boolean selected = false;

        public QueueViewHolder(View view) {
            super(view);
            this.durationText = view.findViewById(R.id.durationTextView);
            this.zoneText = view.findViewById(R.id.zoneTextView);
            this.itemLayout = view.findViewById(R.id.itemLayout);
            this.statusText = view.findViewById(R.id.statusTextView);
            view.setOnClickListener(this);
        }

        public void setHighlighted(boolean newSelected) {
            this.selected = newSelected;
            int color = newSelected ? R.color.rbGreen : R.color.transparent;
            itemLayout.setBackgroundColor(getResources().getColor(color));
        }

        @Override
        public void onClick(View v) {
            if (position < queueEntries.size()) {
                setHighlighted(!selected);
                ManualQueueEntry entry = (ManualQueueEntry) queueEntries.get(position);
                if (this.selected) {
                    selectedEntries.add(entry);
                } else {
                    selectedEntries.remove(entry);
                }
                selectedCount += (selected) ? 1 : -1;

                onSelectionChanged();
            }
        }
    }
}
