/*
 * Runs a controller firmware update over RPC and shows its progress in a dialog on the calling
 * activity. startUpdate starts a FirmwareUpdater and asks the RPC manager for a universal firmware
 * update. The reply arrives in didUpdateDataFromRPC, which opens a progress dialog and polls the
 * update status every 5000 ms through scheduleStatusCheck and requestFwUpdateStatus. Busy replies
 * move the bar, LNK stage first and then the controller stage; error, done or failed replies go
 * through finishWithMessage, which closes the dialog and stops the updater. The activity,
 * controller id and retry flag are kept between calls so a delayed restart can reuse them.
 */
package com.zaltatro.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;

import java.io.IOException;

import org.json.JSONObject;

import firmware.FirmwareUpdater;

public class FirmwareHTTPDUpdateService extends Service implements UpdateFromRPC {
    public String tag = FirmwareHTTPDUpdateService.class.getSimpleName();

    /**
     * Delay in milliseconds before startUpdate is called again once both stages report 100%.
     */
    private final int timeoutMs = 45000;

    private Activity activity;
    /**
     * Static, so the id is shared across instances and is read back through getControllerId when
     * the delayed restart runs.
     */
    private static int controllerId;
    private final IBinder binder = new LocalBinder();
    /**
     * Set when the update request is answered; the next busy status reply swaps the
     * "Initializing..." dialog for one that names the running stage, then clears it.
     */
    boolean startPending = false;


    private int lastStatus = 0;
    private long lastUpdateTime = 0;
    private final boolean verbose = false;

    ProgressDialog progressDialog;
    private FirmwareUpdater firmwareUpdater;

    private boolean connected = false;

    public JSONObject statusObject;
    /**
     * Static flag that lets the case where both stages report 100% restart the update only once;
     * the second time that case is seen, the update is finished, and finishWithMessage resets the
     * flag.
     */
    private static boolean retryScheduled;
    private String message = "";



    /**
     * Values of the updateStatus field in a status reply, compared through getValue.
     */
    public enum FirmwareStatus{
        RB_FW_UPDATE_STATUS_OK(0),
        RB_FW_UPDATE_STATUS_ERROR(1),
        RB_FW_UPDATE_STATUS_BUSY(2);

        private final int value;

        FirmwareStatus(int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }
    }

    public class LocalBinder extends Binder {
    }

    public enum UpdateState {
        NONE,
        INITIATED,
        IN_PROGRESS,
        COMPLETED
    }

    private UpdateState updateState = UpdateState.NONE;


    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulled so the next showProgressDialog builds a fresh dialog and a repeated call here
            // does nothing.
            progressDialog = null;
        }
    }


    /**
     * The activity is kept for the dialog and for UI-thread calls, so it has to stay valid while
     * the update runs. An IOException from any step leaves firmwareUpdater null, and the RPC
     * request is only sent after the updater has started and the file name was obtained.
     */
    public void startUpdate(int id, Activity callingActivity) {
        try {

            activity = callingActivity;
            controllerId = id;
            firmwareUpdater = new FirmwareUpdater(id, activity);
            firmwareUpdater.start();
            String updateFileName = FirmwareUpdater.getUpdateFile(FirmwareUpdater.UpdateTarget.CONTROLLER);
            RPCRequestManager.getInstance().requestUniversalFwUpdate(updateFileName, this);

        } catch (IOException e) {
            e.printStackTrace();
            firmwareUpdater = null;
        }
    }

    public void requestFwUpdateStatus(){
        RPCRequestManager.getInstance().getFwUpdateStatus(this);
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall call, final RPCResponse response ) {
        // Cleared first so an error or a non-status reply leaves no stale status in the public
        // field.
        statusObject = null;

        if (response == null) {
            String msg = String.format("ERROR: Response object was null for: %s", call.toString());
             finishWithMessage(msg);
            return;
        }

        // Reply to the update request: mark it in progress, show an initial dialog and ask for the
        // status 5000 ms later.
        if (call == RPCCall.REQUEST_FW_UPDATE) {
            updateState = UpdateState.IN_PROGRESS;
            showProgressDialog("Initializing...");
            startPending = true;
            scheduleStatusCheck();

        } else if (call == RPCCall.GET_FIRMWARE_UPDATE_STATUS) {
            try {
                statusObject = new JSONObject(response.getResult());
                int updateStatus = statusObject.getInt("updateStatus");
                if (updateStatus == FirmwareStatus.RB_FW_UPDATE_STATUS_ERROR.getValue()) {
                    finishWithMessage("Firmware update has returned an error.");
                } else if (updateStatus == FirmwareStatus.RB_FW_UPDATE_STATUS_OK.getValue()) {
                    finishWithMessage("Firmware update is reporting as done.");
                } else if (updateStatus == FirmwareStatus.RB_FW_UPDATE_STATUS_BUSY.getValue()){
                    // The stages run in order, so the LNK percent drives the bar until it reaches
                    // 100 and the controller percent drives it after that. For example,
                    // lnkProgress 100 and unvProgress 40 set the bar to 40 and schedule another
                    // check.
                    int lnkPercent = statusObject.getInt("lnkProgress");
                    int ctrlPercent = statusObject.getInt("unvProgress");
                    if (lnkPercent < 100) {
                        progressDialog.setProgress(lnkPercent);
                        scheduleStatusCheck();
                    } else if (ctrlPercent < 100) {
                        progressDialog.setProgress(ctrlPercent);
                        scheduleStatusCheck();
                    } else {
                        // Both stages report 100%: start the update once more after a delay
                        if (!retryScheduled) {
                            retryScheduled = true;
                            // The running updater is stopped here, and the restarted startUpdate
                            // creates a new one.
                            cancelPendingRequest();
                            // This Handler is bound to the calling thread's looper, not the main
                            // looper. After 45000 ms it calls startUpdate again for the same
                            // controller.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    startUpdate(getControllerId(), getActivity(FirmwareHTTPDUpdateService.this));
                                }
                            }, timeoutMs);
                        } else finishWithMessage("Update complete, rebooting. \n (You may need to reconnect)");
                    }
                    // Only on the first busy reply after the request: the "Initializing..." dialog
                    // is dismissed and reopened with the stage name. When both stages are already
                    // at 100%, no new dialog is shown.
                    if (startPending) {
                        dismissProgressDialog();
                        if (lnkPercent < 100) {
                            showProgressDialog("Updating LNK Wifi...");
                        } else if (ctrlPercent < 100) {
                            showProgressDialog("Updating Controller...");
                        }
                        startPending = false;
                    }
                }

            } catch (Exception e) {
                // Any parse failure, such as a missing key in the status JSON, ends the update the
                // same way as an error reply.
                finishWithMessage(String.format("*ERROR* : %s", e));

            }
        } else {
            finishWithMessage("Unknown Error Encountered in didUpdataRPC");
        }
    }


    /**
     * Runs on the stored activity's UI thread. A dialog that is already showing is kept as it is,
     * so msg is ignored in that case.
     */
    private void showProgressDialog(final String msg) {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = new ProgressDialog(getActivity(FirmwareHTTPDUpdateService.this));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setProgressDrawable(ContextCompat.getDrawable(getActivity(FirmwareHTTPDUpdateService.this), R.drawable.progressbar_states));
                            progressDialog.setMessage(msg);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    }
                });
    }

    /**
     * msg is currently not shown. Finishing only dismisses the dialog, stops the updater and clears
     * the retry flag. Any status check already posted will still run once.
     */
    private void finishWithMessage(String msg) {
        dismissProgressDialog();
        cancelPendingRequest();
        retryScheduled = false;
    }

    @Override
    public void communicationFailure(RPCCall rpcCall, JSONObject jsonRequest, String errorMessage) {
        // The updater is stopped at once. An empty error message is replaced with a generic one,
        // and finishing, which dismisses the dialog, is posted to the activity's UI thread.
        cancelPendingRequest();

        final String failureMessage;
        if (!errorMessage.isEmpty()) failureMessage = errorMessage;
        else failureMessage = "Communication Failure";
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        reportFailure(FirmwareHTTPDUpdateService.this, failureMessage);
                    }
                });
    }

    public void scheduleStatusCheck() {

        // Uses the main looper, so the poll is delivered there whichever thread calls this. Each
        // call posts one status request, so polling continues only while each busy reply schedules
        // the next one.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
                                public void run() {
                                    requestFwUpdateStatus();
                                }
                            }, 5000);
    }

    static void reportFailure(FirmwareHTTPDUpdateService service, String failureMessage) {
        service.finishWithMessage(failureMessage);

    }

    /**
     * Calling this again does nothing once the updater has been nulled.
     */
    private void cancelPendingRequest() {
        if (firmwareUpdater != null) {
            firmwareUpdater.stop();
            firmwareUpdater = null;
        }
    }

    /**
     * Static accessors let the anonymous Runnables reach the stored activity and controller id.
     */
    static Activity getActivity(FirmwareHTTPDUpdateService service) {
        return service.activity;
    }

    static int getControllerId() {
        return controllerId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder. LocalBinder declares no members, so it exposes
        // nothing beyond the bind itself.
        return binder;
    }


}
