/*
 * Lets the user set a run time per station in minutes, queue those stations or all enabled
 * stations on the controller through the presenter, and then follow the run in a second view that
 * lists the controller's queue with the remaining time of each entry. The picker writes into
 * stationRuntimes, keyed by station number, where key 0 holds the duration applied to every
 * enabled station. The presenter reports back through updateQueue, which replaces queueEntries and
 * posts refreshQueueUi to the main looper. refreshQueueUi switches to the run view and starts a
 * handler loop that calls presenter.refresh every 15 seconds while isWatering is set and the
 * activity is at least STARTED. Two-wire short alarms arrive as RPC responses in
 * didUpdateDataFromRPC.
 */
package com.zaltatro.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.ScheduleManualWateringBinding;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zaltatro.R;
import com.zaltatro.presenter.ManualQueueEntry;
import com.zaltatro.presenter.ScheduleManualWateringPresenter;
import com.zaltatro.presenter.ScheduleManualWateringPresenterImpl;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadType;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.ValueListener;

import callbacks.ScheduleManualWateringView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import notifications.NotificationTextBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks from the presenter, the station list and RPC responses all arrive on this activity, so
 * these interfaces share the fields below.
 */
public class ScheduleManualWateringActivity extends BaseActivity implements ValueListener, ScheduleManualWateringView, UpdateFromRPC {

    protected static String TAG = "ScheduleManualWateringActivity";

    /**
     * Comes from saved state or the intent extra; when true, exitScreen closes any relay
     * connection and finishes after a one second delay instead of at once.
     */
    boolean hideAddStation;
    /**
     * Upper bound in minutes for any picked run time, enforced in applyPickerDuration and
     * setPickerMinutes; setPickerMaxMinutes allows 40 minutes once an hour is chosen, so 1h 40m
     * meets this same bound.
     */
    private final int maxMinutesLimit = 100;
    private final int maxMinutesLimitLong = 100;
    /**
     * Used by reset when no all-stations duration has been stored under key 0.
     */
    private final int defaultRuntimeMinutes = 2;
    /**
     * 15000 ms between presenter refreshes while watering.
     */
    private final int refreshDelayMillis = 1000 * 15;
    private ManualRunAdapter stationAdapter;
    ScheduleManualWateringBinding binding;
    // The views as ScheduleManualWateringActivity_ViewBinding assigns them; the screen itself
    // reaches them through binding.
    Button cancelButton, saveButton, flowRateButton;
    ImageButton startButton, stopButton, advanceButton;
    TextView totalTextView, irrigationActiveView;
    RecyclerView scheduleList, runtimeList;
    RelativeLayout durationLayout;
    SingleDateAndTimePicker dateSingleDayPicker;
    LinearLayout totalWateringLayout, scheduleFooterLayout, runFooterLayout;
    /**
     * Cleared only while setPickerMinutesSilently writes to the picker, so any change callback
     * arriving in that window is ignored by onPickerTimeChanged instead of re-running
     * applyPickerDuration.
     */
    private boolean pickerListening = true;
    /**
     * Holds ManualQueueEntry items and is replaced as a whole on each updateQueue; the adapter
     * reads it through getQueue, and totalRemainingTime sums it.
     */
    private LinkedList queueEntries = new LinkedList();
    /**
     * Seeded from the intent or saved state and then overwritten by presenter.getIrrigationActive
     * on each queue update; refreshQueueUi and onResume use it to decide whether to show the run
     * view and poll.
     */
    private boolean hasActiveStations = false;
    /**
     * Key in stationRuntimes that onDateSelected writes to; reset sets it to 0, the all-stations
     * entry, and setLimit sets it to a station number.
     */
    private int selectedStation = 0;
    /**
     * Maps station number to minutes. Key 0 is the all-stations duration read by clear through
     * getCurrentIndex, while queueSelectedStations and totalScheduledRuntime use only keys above
     * 0. Picking zero minutes deletes the key rather than storing 0.
     */
    private final SparseIntArray stationRuntimes = new SparseIntArray();
    /**
     * Polling flag: startPolling sets it, and stopPolling, stopWatering and lifecycle checks clear
     * it; refreshIfStarted reschedules itself only while it is true.
     */
    private boolean isWatering = false;
    private ScheduleManualWateringActivity.ManualWateringAdapter queueAdapter;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it is bound
     * to the main looper and refreshRunnable runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set by both start paths; afterwards stopWatering returns to the setup view instead of
     * leaving the screen.
     */
    private boolean programStarted = false;
    private boolean isSending = false;
    /**
     * Returned by isReady; onDateSelected always sets it to the opposite of the start button's
     * enabled state.
     */
    private boolean startEnabled = true;
    private ScheduleManualWateringPresenter presenter = null;
    /**
     * One shared instance, so removeCallbacks in startPolling and stopPolling can cancel a pending
     * post.
     */
    private final Runnable refreshRunnable = this::refreshIfStarted;

    /**
     * Runs the same steps as the toolbar back button, result code 100 included, and then the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        stopPolling();
        setResult(100);
        exitScreen();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ScheduleManualWateringBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Saved state takes precedence over the intent extras, so a recreated screen keeps the
        // flags it last saved.
        if (savedInstanceState != null) {
            hideAddStation = savedInstanceState.getBoolean("hideAddStation", false);
            hasActiveStations = savedInstanceState.getBoolean("hasActiveStations", false);
        } else {
            hideAddStation = this.getIntent().getBooleanExtra("hideAddStation", false);
            hasActiveStations = this.getIntent().getBooleanExtra("hasActiveStations", false);
        }

        binding.topToolbarText.toolbarTitle.setText(getString(R.string.manualWater));
        binding.dateSingleDayPicker.setIsAmPm(false);
        binding.dateSingleDayPicker.setListener(this::onPickerTimeChanged);
        binding.topToolbarText.saveButton.setVisibility(View.INVISIBLE);
        binding.topToolbarText.cancelButton.setText(getString(R.string.back));
        binding.topToolbarText.cancelButton.setOnClickListener(this::onBackClicked);
        // Start stays disabled until onDateSelected records a positive runtime for a station.
        binding.startButton.setEnabled(false);
        binding.startButton.setOnClickListener(this::onStartClicked);
        binding.stopButton.setOnClickListener(this::onStopClicked);
        binding.advanceButton.setOnClickListener(this::onAddStationClicked);
        // Only showWateringUi enables this, and only for a universal-based controller whose flow
        // is learned and monitored.
        binding.flowRateButton.setEnabled(false);
        binding.flowRateButton.setOnClickListener(this::onQueueEntryClicked);
        stationAdapter = new ManualRunAdapter(this, mController);
        binding.scheduleList.setAdapter(stationAdapter);
        binding.scheduleList.setLayoutManager(new LinearLayoutManager(this));
        queueAdapter = new ScheduleManualWateringActivity.ManualWateringAdapter();
        binding.runtimeList.setAdapter(queueAdapter);
        binding.runtimeList.setLayoutManager(new LinearLayoutManager(this));
        // The presenter is sized from the controller type's maximum station count and is given the
        // controller here, before any click handler can reach it.
        presenter = new ScheduleManualWateringPresenterImpl(this, mController.getType().maximumStations());
        this.presenter.setController(mController);

    }

    private void onPickerTimeChanged(String str, Date date) {
        // Picker events that arrive while setPickerMinutesSilently is writing are dropped here.
        if (pickerListening) {
            applyPickerDuration();
        }
    }

    private void onBackClicked(View view) {
        stopPolling();
        setResult(100);
        exitScreen();
    }

    private void onStartClicked(View view) {
        queueSelectedStations();
    }

    private void onStopClicked(View view) {
        stopWatering();
    }

    /**
     * A progress dialog covers the advance request; updateQueue cancels it when the presenter
     * reports the new queue.
     */
    private void onAddStationClicked(View view) {
        if (!isSending()) {
            showProgressDialog(getString(R.string.sending_to_controller));
            isSending = true;
            presenter.advanceWatering();
            isSending = false;
        }
    }

    private void onQueueEntryClicked(View view) {
        // Opens the flow meter dialog for the station at the head of the queue; with an empty
        // queue the click does nothing.
        if (!queueEntries.isEmpty()) {
            FlowMeterDialog.newInstance(mController, 0, ((ManualQueueEntry) queueEntries.get(0)).station).show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Starts program i. The queue is rebuilt and shown before the start command is sent, and the
     * progress dialog is opened after updateQueue (which cancels dialogs), so it stays up until
     * the next queue report.
     */
    @Override
    public void setCurrentIndex(int i) {
        presenter.clearQueue();
        presenter.queueProgram(i);
        programStarted = true;
        updateQueue(presenter.getControllerQueuedEntries());
        presenter.startProgramWatering(i);
        this.showProgressDialog();
        showWateringUi();
        startPolling();
    }

    @Override
    public void showStartFailure() {
        // Posted to the main looper so the dialog is shown on the UI thread, whichever thread
        // reports the failure.
        new Handler(Looper.getMainLooper()).post(this::showInternetFailure);
    }

    /**
     * Opens the duration picker for station i, prefilled with its stored runtime, or 0 if none is
     * stored.
     */
    @Override
    public void setLimit(int i) {
        this.selectedStation = i;
        this.setPickerMinutes(this.stationRuntimes.get(i, 0));
        this.binding.durationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Selects key 0, the all-stations entry. With nothing stored under 0 the picker shows 0h 2m;
     * with 45 stored it shows 0h 45m.
     */
    @Override
    public void reset() {
        this.selectedStation = 0;

        int allStationsMinutes = stationRuntimes.get(0, 0);
        if (allStationsMinutes > 0) {
            setPickerMinutes(allStationsMinutes);
        } else {
            this.setPickerMinutes(defaultRuntimeMinutes);
        }
        this.binding.durationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * SparseIntArray iterates in ascending key order and key 0 is skipped. Example: {0:5, 3:10,
     * 7:4} queues station 3 for 10 minutes and station 7 for 4, then starts.
     */
    public void queueSelectedStations() {
        presenter.clearQueue();
        for (int i = 0; i < this.stationRuntimes.size(); i++) {
            int key = this.stationRuntimes.keyAt(i);
            int minutes = this.stationRuntimes.get(key);
            if (key > 0) {
                presenter.queueStation(key, minutes);
            }
        }
        startQueuedWatering();
    }

    @Override
    public void updateQueue(ArrayList arrayList) {

        Log.d(TAG, String.format("********** ON QUEUE UPDATED entries:", arrayList.size()));
        queueEntries.clear();
        // A new list instance replaces the old one; the adapter reads it through getQueue, so it
        // sees the new entries at the next notify.
        queueEntries = new LinkedList(arrayList);
        hasActiveStations = presenter.getIrrigationActive();
        // Closes any dialog opened by start, advance or resume, because a queue report ends those
        // waits.
        cancelProgressDialog();
        // UI changes are posted to the main looper, since the presenter may call this from another
        // thread.
        new Handler(Looper.getMainLooper()).post(this::refreshQueueUi);
    }

    @Override
    public void showLoading(String str) {
        new Handler(Looper.getMainLooper()).post(() -> showProgressMessage(str));
    }

    @Override
    public boolean isReady() {
        // onDateSelected keeps this as the inverse of the start button's enabled state.
        return startEnabled;
    }

    @Override
    public void onStopIrrigation() {
    }

    @Override
    public void onReconnectUpdate(String str) {
    }

    @Override
    public void onStackComplete() {
    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public void showError(String str) {
        // The message argument is not shown; every error produces the same unstable-internet
        // dialog, posted to the UI thread.
        new Handler(Looper.getMainLooper()).post(this::showInternetLost);
    }

    @Override
    public void onFailedToReconnect(String str) {
        showCommunicationFailureDialog(str);
    }

    /**
     * Each run either ends the loop, by stopping polling once the activity is below STARTED, or
     * refreshes and posts itself again while isWatering is set. If isWatering is already false,
     * the chain ends without a refresh.
     */
    private void refreshIfStarted() {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            stopPolling();
            return;
        }
        if (isWatering) {
            presenter.refresh();
            scheduleRefresh();
        }
    }

    private void showInternetFailure() {
        showCommunicationFailureDialog(getString(R.string.errUnstableInternet));
    }

    private void showInternetLost() {
        showCommunicationFailureDialog(getString(R.string.errUnstableInternet));
    }

    private void refreshQueueUi() {
        // startPolling does nothing when polling is already running, so a queue report during a
        // run does not start a second loop.
        if (this.hasActiveStations) {
            showWateringUi();
            startPolling();
        } else {
            // With no active stations the label reads zero time and the off text; ESP2WIRE
            // controllers then request the alarms bitmap, and didUpdateDataFromRPC handles the
            // reply.
            updateRemainingTimeLabel(0);
            if (mController.getType().isESP2WIRE()) {
                UniversalRequestManager.getInstance().getAlarmsBitmap(this);
            }
        }
        // Notified after the list swap in updateQueue, so rows bind against the new entries.
        queueAdapter.notifyDataSetChanged();
    }

    private void showProgressMessage(String message) {
        showProgressDialog(message);
    }

    private void updateRemainingTimeText(String timeString, String statusString) {
        binding.totalTextView.setText(String.format(getString(R.string.totalRemainingTime), timeString));
        binding.irrigationActiveView.setText(statusString);

        // Large-font mode raises both labels to 20 after the text is set.
        if (StringUtils.isLargeFontSizeEnabled(this)) {
            binding.totalTextView.setTextSize(20);
            binding.irrigationActiveView.setTextSize(20);
        }
    }

    /**
     * Reads the picker as total minutes and caps it. Example: 1h 50m gives 110, above 100, so the
     * picker is set silently to 1h 40m and total becomes 100, which makes setPickerMaxMinutes
     * allow 40. With 0h 30m the total is 30 and the limit stays 59.
     */
    private void applyPickerDuration() {
        int totalMinutes = (binding.dateSingleDayPicker.getHours() * 60) + (binding.dateSingleDayPicker.getMinutes());
        if (totalMinutes > maxMinutesLimit) {
            setPickerMinutesSilently(maxMinutesLimit);
            totalMinutes = maxMinutesLimit;
        }
        setPickerMaxMinutes(totalMinutes);
    }

    private void scheduleRefresh() {
        // No post is made below STARTED or when not watering, and each call posts at most one
        // runnable.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }

        if (this.isWatering) {
            handler.postDelayed(this.refreshRunnable, refreshDelayMillis);
        }
    }

    private void setPickerMinutes(int minutes) {
        // After the cap minutes is at most 100, so subtracting 60 once equals taking the
        // remainder. Example: 75 becomes 1h 15m, and 130 becomes 1h 40m.
        if (minutes > maxMinutesLimit) {
            minutes = maxMinutesLimit;
        }

        int hours = minutes / 60;
        minutes = minutes >= 60 ? minutes - 60 : minutes;
        binding.dateSingleDayPicker.setHours(hours);
        binding.dateSingleDayPicker.setMinutes(minutes);
        binding.dateSingleDayPicker.setDefaultDate(binding.dateSingleDayPicker.getDate());
    }

    // Updates the picker without triggering the change listener logic.
    private void setPickerMinutesSilently(int minutes) {
        // Splits minutes as setPickerMinutes does but without the cap; the only caller passes
        // maxMinutesLimit.
        pickerListening = false;
        binding.dateSingleDayPicker.setHours(minutes / 60);
        binding.dateSingleDayPicker.setMinutes(minutes >= 60 ? minutes - 60 : minutes);
        pickerListening = true;
    }

    /**
     * Switches from the station setup list to the running queue, relabels the back button Close
     * and shows the total remaining time.
     */
    private void showWateringUi() {
        this.binding.scheduleList.setVisibility(View.GONE);
        this.binding.scheduleFooterLayout.setVisibility(View.GONE);
        this.binding.runFooterLayout.setVisibility(View.VISIBLE);
        this.binding.runtimeList.setVisibility(View.VISIBLE);
        this.binding.topToolbarText.cancelButton.setText(getString(R.string.close));
        this.binding.totalWateringLayout.setVisibility(View.VISIBLE);

        if (this.mController.getType().isUniversalBased()) {
            // Universal-based controllers are treated as RBProgramBasedController to read their
            // flow learning and monitoring state.
            RBProgramBasedController controller = (RBProgramBasedController) this.mController;
            if (controller.isFlowLearned() && controller.isFlowMonitorEnabled()) {
                this.binding.flowRateButton.setEnabled(true);
                this.binding.flowRateButton.setVisibility(View.VISIBLE);
            }
        }
        // The total is the sum of the remaining times of all queue entries, in seconds.
        updateRemainingTimeLabel(totalRemainingTime());
    }

    private void startPolling() {
        // The guard keeps repeated calls from setCurrentIndex, refreshQueueUi and onResume from
        // stacking runnables, and removeCallbacks clears any pending post before a new one is
        // scheduled.
        if (!this.isWatering) {
            this.isWatering = true;
            this.handler.removeCallbacks(this.refreshRunnable);
            scheduleRefresh();
        }
    }

    /**
     * The queued entries are shown before the start command is sent, then polling begins; the cast
     * holds because onCreate always creates ScheduleManualWateringPresenterImpl.
     */
    private void startQueuedWatering() {
        programStarted = true;
        updateQueue(((ScheduleManualWateringPresenterImpl) presenter).getControllerQueuedEntries());
        presenter.startWatering();
        startPolling();
    }

    private void stopPolling() {
        this.isWatering = false;
        this.handler.removeCallbacks(this.refreshRunnable);
    }

    private void stopWatering() {
        presenter.stopWatering();
        // Clearing the flag ends the refresh loop: a post that is already pending still fires once
        // but neither refreshes nor reschedules.
        isWatering = false;
        // After a start the screen returns to setup; otherwise polling is cancelled and the screen
        // closes.
        if (programStarted) {
            showSetupUi();
        } else {
            stopPolling();
            exitScreen();
        }
    }

    /**
     * Reverses showWateringUi: the setup list and footer return, the run views and flow button are
     * hidden and the button reads Back again.
     */
    private void showSetupUi() {
        binding.scheduleList.setVisibility(View.VISIBLE);
        binding.scheduleFooterLayout.setVisibility(View.VISIBLE);
        binding.runFooterLayout.setVisibility(View.GONE);
        binding.runtimeList.setVisibility(View.GONE);
        binding.totalWateringLayout.setVisibility(View.GONE);
        binding.topToolbarText.cancelButton.setText(getString(R.string.back));
        binding.flowRateButton.setVisibility(View.GONE);
    }

    private void updateRemainingTimeLabel(int remainingSeconds) {
        // Any positive remaining time counts as active irrigation; zero or less shows the off
        // text.
        String string = getString(remainingSeconds > 0 ? R.string.irrigationIsActive : R.string.irrigationOff);
        String displayText = StringUtils.formatRemainingTimeHoursMinutesSecondsText(remainingSeconds);
        new Handler(Looper.getMainLooper()).post(() -> updateRemainingTimeText(displayText, string));

    }

    private void setPickerMaxMinutes(int minutes) {
        // The argument is the total in minutes; at 60 or more an hour is selected, so minutes are
        // limited to 40 to keep the total at most 100, otherwise to 59.
        binding.dateSingleDayPicker.setMaxMinutes(minutes >= 60 ? 40 : 59);
    }

    /**
     * Static accessor through which the inner adapter reads the current queue list.
     */
    static LinkedList getQueue(ScheduleManualWateringActivity scheduleManualWateringActivity) {
        return scheduleManualWateringActivity.queueEntries;
    }

    /**
     * Sums remainingTime over every entry and returns 0 for an empty queue;
     * updateRemainingTimeLabel treats the result as seconds.
     */
    private int totalRemainingTime() {
        int tally = 0;
        Iterator it = this.queueEntries.iterator();
        while (it.hasNext()) tally += ((ManualQueueEntry) it.next()).remainingTime;
        return tally;
    }

    private boolean isSending() {
        return isSending;
    }


    private void showTwoWireShortAlert(String dialogTitle, String twoWireShortDetails) {
        isCardClicked = false;
        // The alert cannot be cancelled, so it closes only through its OK button.
        new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setMessage(twoWireShortDetails)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new WateringDialogDismissListener(this)).show();
    }

    private void finishActivity() {
        // The shared RPC request manager is closed before the activity finishes.
        RPCRequestManager.getInstance().close();
        finish();
    }

    /**
     * Hides the picker without storing anything, so the station's previous runtime stays.
     */
    public void onDatePickerCancelled(View v) {
        this.binding.durationLayout.setVisibility(View.GONE);
    }

    /**
     * Stores the picked total under the selected key, or removes the key when the total is zero,
     * and then refreshes the station list.
     */
    public void onDateSelected(View v) {
        this.binding.durationLayout.setVisibility(View.GONE);
        int minutes = (this.binding.dateSingleDayPicker.getHours() * 60) + this.binding.dateSingleDayPicker.getMinutes();
        if (minutes > 0) {
            this.stationRuntimes.put(this.selectedStation, minutes);
        } else {
            this.stationRuntimes.delete(this.selectedStation);
        }

        // Key 0 never enables start. For a station, start is enabled only if the positive-key
        // runtimes add up to more than 0. Example: station 4 set to 10 gives a total of 10, so the
        // button is enabled and startEnabled becomes false.
        if (this.selectedStation == 0) {
            startEnabled = true;
            this.binding.startButton.setEnabled(false);
        } else if (totalScheduledRuntime() > 0) {
            startEnabled = false;
            this.binding.startButton.setEnabled(true);
        } else {
            startEnabled = true;
            this.binding.startButton.setEnabled(false);
        }
        this.stationAdapter.notifyDataSetChanged();
        // The selection is passed to the presenter class through its static setter, along with the
        // key it belongs to.
        ScheduleManualWateringPresenterImpl.setPendingRuntime(selectedStation, minutes);
    }

    public void exitScreen() {
        // With hideAddStation set, a relay connection is closed first, and finishActivity runs
        // after 1000 ms, which also closes the RPC manager; otherwise the screen finishes at once.
        if (hideAddStation) {
            if (RPCRequestManager.getInstance().isControllerOnRelay()) {
                presenter.closeRelay();
            }
            new Handler().postDelayed(this::finishActivity, 1000);
        } else {
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // With no default given, a missing key reads as false.
        hideAddStation = savedInstanceState.getBoolean("hideAddStation");
        hasActiveStations = savedInstanceState.getBoolean("hasActiveStations");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops whenever the activity leaves the foreground; onResume restarts it if
        // stations are active.
        stopPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume asks the presenter for fresh state; the progress dialog opened here is
        // cancelled by the next updateQueue.
        this.presenter.refresh();
        if (hasActiveStations) {
            this.showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.majencours));
            startPolling();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both flags are saved so onCreate and onRestoreInstanceState can restore them after
        // recreation.
        outState.putBoolean("hideAddStation", hideAddStation);
        outState.putBoolean("hasActiveStations", hasActiveStations);
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getItemAt(int i) {
        // Returns the stored runtime for station i, or 0 when none is stored.
        return this.stationRuntimes.get(i, 0);
    }

    /**
     * Queues every enabled station for the all-stations duration from getCurrentIndex, which is
     * key 0 or 2 minutes by default.
     */
    @Override
    public void clear() {
        presenter.clearQueue();
        int currentIndex = this.getCurrentIndex();

        ControllerType controllerType = this.mController.getType();
        // Controllers other than LX, ESP2WIRE and ESP_ME3 are started through the presenter's
        // queue; those three take a single request that tests all stations.
        if (!controllerType.isLXController() && !controllerType.isESP2WIRE() && controllerType != ControllerType.ESP_ME3) {
            for (RBStation rbStation : mController.getEnabledStations()) {
                presenter.queueStation(rbStation.getStationNumber(), currentIndex);
            }
            startQueuedWatering();
        } else {
            try {
                // Run all stations with a single request, then mirror them in the local queue.
                RPCRequestManager.getInstance().testAllStationsForTime(currentIndex, (ScheduleManualWateringPresenterImpl) this.presenter);

                // After the single request, the same stations are queued locally so the run list
                // can show them.
                for (RBStation rbStation : mController.getEnabledStations()) {
                    presenter.queueStation(rbStation.getStationNumber(), currentIndex);
                }

                queueAdapter.notifyDataSetChanged();

                updateQueue(presenter.getControllerQueuedEntries());
            } catch (Exception e) {
                // Any exception from the request or queueing is rethrown unchecked.
                throw new RuntimeException(e);
            }

        }
    }

    @Override
    public int getCurrentIndex() {
        // Key 0 holds the all-stations duration; the default of 2 matches defaultRuntimeMinutes.
        return this.stationRuntimes.get(0, 2);
    }


    /**
     * Sums runtimes over keys above 0 only, so the all-stations entry is not counted. Example:
     * {0:5, 3:10, 8:6} gives 16.
     */
    public int totalScheduledRuntime() {
        int tally = 0;
        for (int i = 0; i < this.stationRuntimes.size(); i++) {
            int key = this.stationRuntimes.keyAt(i);
            if (key > 0) {
                tally += this.stationRuntimes.get(key);
            }
        }
        return tally;
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse rpcResponse) {
        UniversalResponseProcessor processor = new UniversalResponseProcessor(mController.getType());
        try {
            String str = new JSONObject(rpcResponse.getResult()).getString("data");
            UniversalPayloadType responseType = processor.processResponse(mController, str, this);

            // The alert is shown only for an alarms bitmap response that reports a two-wire short.
            if (responseType != null && responseType.equals(UniversalPayloadType.GET_ALARMS_BITMAP_RESPONSE)
                    && processor.parseGetAlarms2WireShortResponse(str).hasShort) {
                String twoWireShortDialogTitle = ZaltaTroApplication.getContext().getString(R.string.twoWireShortKey);
                // The details text holds the controller name and the current local time in medium
                // date-time format, passed through NotificationTextBuilder.spaceChineseDate.
                String twoWireShortDetails = getString(R.string.twoWireShortDetails, mController.getName(), NotificationTextBuilder.spaceChineseDate(new DateTime().withZone(DateTimeZone.UTC).withMillis(DateTime.now().getMillis()).withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.mediumDateTime())));
                // RPC callbacks may arrive off the UI thread, so the dialog is shown through
                // runOnUiThread.
                runOnUiThread(() -> showTwoWireShortAlert(twoWireShortDialogTitle, twoWireShortDetails));
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    public void communicationFailure(RPCCall call, JSONObject result, String errorMessage) {
    }

    /**
     * Binds one row per queue entry; it reads the list through getQueue on each call, so a list
     * swapped in by updateQueue is used after notifyDataSetChanged.
     */
    public class ManualWateringAdapter extends RecyclerView.Adapter {
        /**
         * Read once when a view holder is created and then applied to every row bound afterwards.
         */
        private boolean isLargeFont = false;

        @Override
        public int getItemCount() {

            LinkedList linkedList = getQueue(ScheduleManualWateringActivity.this);
            return linkedList != null ? linkedList.size() : 0;
        }


        public void bindItem(ManualWateringViewHolder viewHolder, int queueIndex) {
            // With an empty queue no row is filled in.
            if (getQueue(ScheduleManualWateringActivity.this).size() > 0) {
                ManualQueueEntry queueEntry = (ManualQueueEntry) getQueue(ScheduleManualWateringActivity.this).get(queueIndex);
                RBStation station = ScheduleManualWateringActivity.this.mController.getStationWithNumber(queueEntry.station);

                // Used when the controller has no station with this number, so the row still shows
                // the number.
                String stationName = String.format(getString(R.string.stationRunning), String.format("%d", queueEntry.station));
                Log.d("SchedManWatering", String.format("Watering %s time remaining: %d", String.format("%d", queueEntry.station), queueEntry.remainingTime));

                if (station != null) {
                    stationName = station.getName();
                }

                // Position is 1-based: the first entry for a station named Front reads "1 -
                // Front".
                String zoneString = String.format("%s - %s", Integer.valueOf(queueIndex + 1), stationName);
                viewHolder.zoneText.setText(zoneString);
                viewHolder.durationText.setText(StringUtils.formatRemainingTimeHoursMinutesSecondsText(queueEntry.remainingTime));

                // Both branches set text and typeface explicitly, because recycled holders keep
                // the style of the row they last showed.
                if (queueEntry.isActiveIrrigation) {
                    viewHolder.statusText.setText(R.string.Remaining);
                    viewHolder.statusText.setTypeface(null, Typeface.BOLD);
                    viewHolder.durationText.setTypeface(null, Typeface.BOLD);
                } else {
                    viewHolder.statusText.setText(R.string.Pending);
                    viewHolder.statusText.setTypeface(null, Typeface.NORMAL);
                    viewHolder.durationText.setTypeface(null, Typeface.NORMAL);
                }

                if (isLargeFont) {
                    viewHolder.statusText.setTextSize(14);
                    viewHolder.durationText.setTextSize(14);
                }
            }
        }

        @Override
        public ManualWateringViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.manual_water_item, viewGroup, false);
            isLargeFont = StringUtils.isLargeFontSizeEnabled(getApplicationContext());
            return new ManualWateringViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItem((ManualWateringViewHolder) viewHolder, i);
        }

        public class ManualWateringViewHolder extends RecyclerView.ViewHolder {
            public TextView durationText;
            public TextView statusText;
            public TextView zoneText;

            public ManualWateringViewHolder(View itemView) {
                super(itemView);
                zoneText = (TextView) itemView.findViewById(R.id.zoneTextView);
                durationText = (TextView) itemView.findViewById(R.id.durationTextView);
                statusText = (TextView) itemView.findViewById(R.id.statusTextView);
                // Status text is forced visible so the Remaining or Pending label always shows.
                statusText.setVisibility(View.VISIBLE);
            }
        }
    }

}
