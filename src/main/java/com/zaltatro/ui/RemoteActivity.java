/*
 * Runs a single station manually, chosen from a list of the controller's enabled stations.
 * onResume asks the presenter to load the controller, and onControllerLoaded then builds the
 * adapter and requests the active stations, which onActiveStationsLoaded shows. Choosing a runtime
 * for one station clears the others, and the start button hands off to the presenter.
 * onStationStarted begins polling with a Timer whose task calls presenter.onRefreshStations on a
 * background thread. Presenter callbacks post their UI work with runOnUiThread, and onStop cancels
 * the polling.
 */
package com.zaltatro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.RemotePresenter;
import com.zaltatro.presenter.RemotePresenterImpl;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import callbacks.RemoteView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteActivity extends BaseActivity implements RemoteView
{
    private static final String TAG = "RemoteActivity";
    private ListView stationList;
    private Button startButton;
    private TextView noStationsLabel;

    /**
     * At most one timer exists at a time: startRefreshTimer cancels any earlier one and onStop
     * clears it.
     */
    private Timer refreshTimer;

    private final RemotePresenter presenter = new RemotePresenterImpl(this);

    private StationRunAdapter stationAdapter;
    /**
     * Read from the launching intent in onCreate; when true, onResume starts polling right away.
     */
    private boolean hasActiveStations = false;

    /**
     * Shows the empty label in place of the list; used when there is no controller or no stations
     * to show.
     */
    private void applyNoStationsView()
    {
        noStationsLabel.setVisibility(View.VISIBLE);
        stationList.setVisibility(View.GONE);
    }

    /**
     * Locks the start button and tells the adapter a station is running so its rows redraw in that
     * state.
     */
    private void applyRunningState()
    {
        startButton.setEnabled(false);
        startButton.setTextColor(ContextCompat.getColor(this, R.color.text_gray_disabled));
        stationAdapter.setStationRunning(true);
        stationAdapter.notifyDataSetChanged();
    }

    /**
     * The first refresh comes after delay ms, then every 30000 ms. onStationStarted passes 10000,
     * so refreshes happen at 10 s, 40 s, 70 s and so on.
     */
    private void startRefreshTimer(int delay)
    {
        // Start timer to refresh active station list
        if (refreshTimer != null) {
            stopRefreshTimer();
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread.
                presenter.onRefreshStations();

            }
        }, delay, 30000);
    }

    private void stopRefreshTimer()
    {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onUpdated(final int stationNumber, RBStation station)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    cancelProgressDialog();

                    if (stationNumber != 0) {
                        stationAdapter.activeStation = stationNumber;
                        applyRunningState();
                    } else {
                        onStationStopped();
                    }
                } catch (Exception e) {
                    ZaltaTro.sendAnalyticsException(TAG, "onUpdated", e);
                }
            }
        });
    }

    @Override
    public void enableStartButton()
    {
        startButton.setEnabled(true);
        startButton.setTextColor(ContextCompat.getColor(RemoteActivity.this, R.color.white));
    }

    @Override
    public void onStationStarted() {

        // The timer is started on the calling thread; only the button and list changes are posted
        // to the UI thread.
        startRefreshTimer(10000);   // get new active stations list after 10 sec

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                applyRunningState();

            }
        });
    }

    @Override
    public void showError(final String msg)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                cancelProgressDialog();
                showHelpDialog(msg);
            }
        });
    }

    @Override
    public void onControllerLoaded(final RBController controller)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (controller != null) {
                        // A new adapter is created each time the controller loads, and onResume
                        // triggers a load on every resume.
                        stationAdapter = new StationRunAdapter(RemoteActivity.this, R.layout.station_run_row, controller.getEnabledStations());

                        stationAdapter.setOnRunTimeChangeListener(new StationRunAdapter.OnRunTimeChangeListener() {
                            @Override
                            public void onRunTimeChange(RBStation station) {
                                processRunTimeChange(station);
                            }
                        });

                        stationList.setAdapter(stationAdapter);

                        // With no enabled stations, nothing is requested from the presenter;
                        // otherwise the active list replaces these rows once it loads.
                        if (stationAdapter.getCount() == 0) {
                            applyNoStationsView();

                        } else {
                            presenter.loadActiveStations();
                        }
                    } else {
                        applyNoStationsView();
                    }
                }
                catch (Exception e) {
                    ZaltaTro.sendAnalyticsException(TAG, "onControllerLoaded", e);
                }
            }
        });
    }

    @Override
    public void onCommunicationFailure(final String msg) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelProgressDialog();
                    // The dialog is skipped when the activity is finishing or destroyed, since it
                    // can no longer show a window.
                    if (!isFinishing() && !isDestroyed()) {
                        showCommunicationFailureDialog(msg);
                    }
                }
            });
        }
        catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "onCommunicationFailure", e);
        }
    }

    /**
     * Also called from onBackPressed with a null view; either way, the result is RESULT_OK.
     */
    public void cancelButtonClick(View view)
    {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onRequestCompleted() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });

    }

    @Override
    public void onActiveStationsLoaded(final ArrayList stations) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                stationAdapter.clear();

                stationAdapter.addAll(stations);
                stationAdapter.notifyDataSetChanged();

                if (stationAdapter.getCount() == 0) {
                    applyNoStationsView();
                } else {
                    noStationsLabel.setVisibility(View.GONE);
                    stationList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used when adding a station
        if (requestCode == 100) {
            // On success, the controller whose id came back in the result is reloaded and its
            // stations are updated.
            if (resultCode == RESULT_OK) {
                try {
                    presenter.onLoadController(data.getLongExtra("ControllerID_Extra", 0));
                    presenter.updateStations();
                } catch (Exception e) {
                    ZaltaTro.sendAnalyticsException(TAG, "onActivityResult", e);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        cancelButtonClick(null);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.manualStation));

        Button cancelButton = findViewById(R.id.cancelButton);
        Button saveButton = findViewById(R.id.saveButton);
        startButton = findViewById(R.id.startButton);
        stationList = findViewById(R.id.listView);
        noStationsLabel = findViewById(R.id.noStationsLabel);

        // The toolbar's save button serves as the add-station button, and cancel serves as back.
        saveButton.setText(getString(R.string.add));
        cancelButton.setText(getString(R.string.back));

        // The hideAddStation extra hides and disables the add button while keeping its space in
        // the layout.
        if (getIntent().getBooleanExtra("hideAddStation", false)) {
            saveButton.setVisibility(View.INVISIBLE);
            saveButton.setEnabled(false);
        }

        hasActiveStations = getIntent().getBooleanExtra("hasActiveStations", false);
    }

    @Override
    public void onFailedToReconnect(final String msg)
    {
        cancelProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.communicationError));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onReconnectUpdate(final String status) {
        setProgressDialogMessage(status);
    }

    @Override
    public void onReconnecting() {
        showProgressDialog();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        long id = savedInstanceState.getLong("ControllerID_Extra");
        if (id > 0) {
            presenter.onLoadController(id);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        presenter.onLoadController(controllerId);
        // Polling starts at once only when the intent said stations were active; otherwise it
        // waits for onStationStarted.
        if (hasActiveStations) {
            startRefreshTimer(0);   // start refresh timer immediately
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The id is saved only when positive, under the same key the intent extra uses;
        // onRestoreInstanceState likewise ignores values of 0 or below.
        if (presenter.getControllerId() > 0) {
            outState.putLong("ControllerID_Extra", presenter.getControllerId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops polling while the screen is not visible.
        stopRefreshTimer();
    }

    /**
     * Sets the scheduled runtime of every other station to 0 so at most the chosen one keeps a
     * runtime, redraws the list, then reports the choice to the presenter.
     */
    protected void processRunTimeChange(RBStation station)
    {
        for (int i = 0; i < stationAdapter.getCount(); ++i) {

            RBStation selectedStation = (RBStation) stationAdapter.getItem(i);
            if (selectedStation.getId() != station.getId()) {
                selectedStation.setScheduledRunTime(0);
            }
        }

        stationAdapter.notifyDataSetChanged();

        presenter.onStationSelected(station);
    }

    @Override
    public void onStationStopped()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                cancelProgressDialog();
                stationAdapter.setStationRunning(false);

                startButton.setEnabled(true);
                startButton.setTextColor(ContextCompat.getColor(RemoteActivity.this, R.color.white));
                stationAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens the add-station screen for this controller; its result is handled in onActivityResult.
     */
    public void saveButtonClick(View view)
    {
        Intent intent = new Intent(RemoteActivity.this, AddStationActivity.class);
        intent.putExtra("ControllerID_Extra", controllerId);
        startActivityForResult(intent, 100);
    }

    public void startButtonClick(View view)
    {
        // Analytics and the progress dialog follow only when presenter.onStart returns true; later
        // presenter callbacks such as onUpdated or showError close the dialog.
        if (presenter.onStart()) {
            RBController controller = this.mController;
            if (controller != null) {
                ZaltaTro.sendAnalyticsEvent(controller, AnalyticsScreens.manualZoneIrrigationScreen, "started");
            } else {
                ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.manualZoneIrrigationScreen, "started");
            }
            showProgressDialog(getString(R.string.runningStation));
        }
    }

    /**
     * Logs the stop with the controller when one is loaded, otherwise without it, then asks the
     * presenter to stop.
     */
    public void stopButtonClick(View view)
    {
        RBController controller = this.mController;
        if (controller != null) {
            ZaltaTro.sendAnalyticsEvent(controller, AnalyticsScreens.manualZoneIrrigationScreen, "stopped");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.manualZoneIrrigationScreen, "stopped");
        }
        presenter.onStop();
    }
}
