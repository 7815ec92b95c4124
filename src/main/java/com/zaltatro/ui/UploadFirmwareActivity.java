/*
 * Runs a firmware upload through a bound FirmwareUpdateService and shows its progress in a
 * horizontal dialog. The activity binds in onStart. onUpload starts the transfer and begins
 * polling the service every 15 seconds through a Handler. Polling stops on pause, cancel,
 * completion or failure, and restarts on resume or service connection if the service still reports
 * a transfer. The polling flag gates both running and rescheduling, so a stopped chain ends at its
 * next run. onStop keeps the binding while a transfer is running.
 */
package com.zaltatro.ui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.service.FirmwareUpdateService;
import com.zaltatro.ui.uiHelpers.BaseActivity;

public class UploadFirmwareActivity extends BaseActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    private final int pollIntervalMillis = 15000;
    private FirmwareUpdateService firmwareService;
    private boolean bound = false;
    private boolean polling = false;
    private final Handler handler = new Handler();
    /**
     * Each run reads the service's progress as a fraction and shows it as a percent, for example
     * 0.42 becomes 42.
     */
    private final Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            if (!polling)
                return;

            // While polling is on, a service that is no longer transferring is treated as a failed
            // upload.
            if (firmwareService.isTransferring()) {
                float progress = firmwareService.getProgress();
                progressDialog.setProgress((int) (progress * 100));

                // If all data was transferred, stop polling
                if (progress >= 1) {
                    cancelProgressDialog();
                    stopPolling();
                }
            } else {
                cancelProgressDialog();
                onUploadFailed();
            }

            // Reschedules only if polling is still on, so finishing or failing above ends the
            // chain.
            scheduleNextPoll();
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's local binder type, which gives direct access to
            // the service object.
            FirmwareUpdateService.LocalBinder binder = (FirmwareUpdateService.LocalBinder) service;
            firmwareService = binder.getService();
            bound = true;

            // Resume polling if a transfer is already in progress
            if (firmwareService.isTransferring()) {
                startPolling();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };


    private void scheduleNextPoll() {
        if (polling)
            handler.postDelayed(pollRunnable, pollIntervalMillis);
    }

    private void startPolling() {
        if (!polling) {
            polling = true;
            // Clears any run still queued from an earlier chain, so at most one poll is pending
            // after starting.
            handler.removeCallbacks(pollRunnable);
            scheduleNextPoll();
        }
    }

    private void stopPolling() {
        // Leaves any queued run in place; that run returns at once because the flag is now false.
        polling = false;
    }

    public void onUploadFailed() {
        stopPolling();
        // An empty service error message falls back to the generic firmware error string, which is
        // then shown through the validation error path.
        String errorMsg = firmwareService.getErrorMessage().isEmpty() ? getString(R.string.firmwareReadyRequestError) : firmwareService.getErrorMessage();
        InputValidator.addError(errorMsg);
        onValidationError();
    }

    @Override
    protected void onCancelling() {

    }

    public void onCancel(View view) {
        stopPolling();
        cancelProgressDialog();
        // Polling and the dialog are stopped before the service is told to cancel, so no later
        // poll reports the cancel as a failure.
        firmwareService.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_firmware_test);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops progress polling while paused; onResume restarts it if the service is still bound
        // and transferring.
        stopPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the service is still transferring, resume polling for progress

        if (bound && firmwareService.isTransferring()) {
            startPolling();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the service if not already bound

        if (!bound) {
            Intent serviceIntent = new Intent(this, FirmwareUpdateService.class);
            // The current controller's id is passed to the service as an intent extra.
            serviceIntent.putExtra("ControllerID_Extra", mController.getId());
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stay bound while a transfer is in progress

        if (!bound || !firmwareService.isTransferring()) {
            unbindService(serviceConnection);
            bound = false;
        }

    }

    public void onUpload(View view) {

        // Needs firmwareService, so the service must already be connected when this handler runs.
        showProgressDialog();

        // Start the update process within the service

        firmwareService.startUpload(this,
                UniversalConstants.BOOTLOADER_IMAGE_RESOURCE,
                UniversalConstants.FIRMWARE_IMAGE_RESOURCE);

        // Polling starts right after the upload call, so the first progress check happens one
        // interval later.
        startPolling();
    }

    @Override
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Replaces any previous dialog with a new horizontal bar styled by the progressbar_states
        // drawable before it is shown.
        progressDialog.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.progressbar_states));
        showProgressDialog("Uploading Firmware");
    }
}
