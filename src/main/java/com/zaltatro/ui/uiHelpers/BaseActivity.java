/*
 * Shared base for screens that work with one controller. On create it picks the day or night
 * theme, takes the controller id from saved state or the launching intent, and looks up the
 * matching controller. It manages one progress dialog and one error dialog. Most dialog methods
 * post to the UI thread and show something only while isActivityInteractive is true, which
 * onResume sets and onPause clears. Showing an error first dismisses the progress dialog; the exit
 * variant also finishes the activity when its dialog is dismissed. Communication error strings are
 * mapped to user messages by getErrorMessage.
 */
package com.zaltatro.ui.uiHelpers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;

import java.util.Arrays;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    // Preferences
    protected SharedPreferences sharedPreferences;

    // Controller ID
    protected long controllerId;

    /**
     * Set by refreshController only when controllerId is positive; otherwise it keeps its previous
     * value.
     */
    protected RBController mController;

    protected static final int CAMERA_INTENT_RESULT = 1000;

    public boolean isActivityInteractive = false; // Dialogs are only shown while true
    public boolean isCardClicked = false;
    protected ProgressDialog progressDialog; // The current progress dialog
    protected HelpDialog errorDialog; // The current error dialog

    /**
     * Defaults to a dialog the user can cancel.
     */
    public void showProgressDialog(String msg) {
        showProgressDialog(msg, true);
    }

    /**
     * Posting to the UI thread lets background callbacks call this; the dialog is built and shown
     * there.
     */
    public void showProgressDialog(final String msg, final boolean allowCancel) {
        runOnUiThread(() -> showProgressDialogNow(msg, allowCancel));
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.connecting));
    }

    /**
     * Clearing the field lets the next error request build a new dialog instead of checking the
     * dismissed one.
     */
    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Creates the dialog if needed but never shows it, so a new message becomes visible only when
     * the dialog is already up or on the next show.
     */
    private void updateProgressMessage(final String message) {
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
    }

    private void showCommunicationError(final String message) {
        // Messages equal to the nullClient string or the literal "reconnect" are dropped without a
        // dialog; all others pass through getErrorMessage.
        if (!(message.equals(getString(R.string.nullClient)) || message.equals("reconnect"))) {
            showCustomDialog(getString(R.string.communicationError), getErrorMessage(message));
        }
    }

    /**
     * Registered only by showCustomDialogWithActivityExit, so only that dialog closes the screen
     * on dismissal.
     */
    private void onErrorDialogDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * The null check covers the case where onCancelling has already cleared the field, since the
     * click arrives on the UI thread and the posted dismissal runs at once.
     */
    private void onProgressCancelClicked(DialogInterface dialogInterface, int i) {
        onCancelling();

        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Reuses an existing dialog. The cancel button exists only after a first cancellable show: a
     * non-cancellable first show has no button to hide, and a later cancellable show makes a
     * hidden button visible again. Any exception is printed and swallowed.
     */
    private void showProgressDialogNow(String msg, boolean allowCancel) {
        try {
            if (isActivityInteractive) {
                if (progressDialog == null) progressDialog = new ProgressDialog(BaseActivity.this);

                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(false);
                // Back presses and outside taps cannot close it; only the optional cancel button
                // can.
                progressDialog.setCancelable(false);

                View button = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                if (allowCancel) {
                    if (button != null) {
                        button.setVisibility(View.VISIBLE);
                    } else {
                        progressDialog.setButton(
                                DialogInterface.BUTTON_NEGATIVE,
                                getString(R.string.cancel),
                                this::onProgressCancelClicked);
                    }
                } else if (button != null) {
                    button.setVisibility(View.INVISIBLE);
                }

                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelErrorDialog() {
        runOnUiThread(this::dismissErrorDialog);
    }

    public void cancelProgressDialog() {
        runOnUiThread(this::dismissProgressDialog);
    }

    /**
     * For example, a message equal to the badPasswordError string becomes errBadPassword, and a
     * message matching none of the six is returned unchanged.
     */
    public String getErrorMessage(String message) {
        // Each check compares the original message; the last match wins
        String result = message;

        if (message.equals(getString(R.string.badRequestError))) {
            result = getString(R.string.errBadRequest);
        }

        if (message.equals(getString(R.string.badPasswordError))) {
            result = getString(R.string.errBadPassword);
        }

        if (message.equals(getString(R.string.lockedOutError))) {
            result = getString(R.string.errPasswordLock);
        }

        if (message.equals(getString(R.string.internalControllerError))) {
            result = getString(R.string.errControllerSipSevere);
        }

        if (message.equals(getString(R.string.controllerUnavailableError))) {
            result = getString(R.string.errControllerBusySevere);
        }

        if (message.equals(getString(R.string.manualTimeOutError))) {
            result = getString(R.string.errTimeout);
        }

        return result;
    }

    /**
     * Runs from the progress cancel button. It stops pending work through both RPCRequestManager
     * cancel calls and clears both dialogs; an override replaces all of this unless it calls
     * super.
     */
    protected void onCancelling() {
        cancelProgressDialog();

        RPCRequestManager.getInstance().cancelAll();
        RPCRequestManager.getInstance().cancelAllRequests();

        cancelErrorDialog();
    }

    // Called when this activity is first started
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);

        // Set theme (night mode support)
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // setTheme works only before any views exist, so it runs before this or a subclass sets a
        // layout.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) setTheme(R.style.DarkTheme);
            // Night mode is active, we're using dark theme
        else setTheme(R.style.LightTheme);

        // Set ControllerId
        if (savedInstanceState != null)
            controllerId = savedInstanceState.getLong("ControllerID_Extra", 0);
        else
            controllerId = getIntent().getLongExtra("ControllerID_Extra", 0);

        // A saved state wins over the intent extra, so a recreated activity keeps the id stored in
        // onSaveInstanceState. A missing id reads as 0, and refreshController then skips the
        // lookup.
        refreshController();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // From here on the dialog methods show nothing. The error dialog is cancelled so it does
        // not outlive the visible screen, while the progress dialog is left as is.
        isActivityInteractive = false;

        if (errorDialog != null) { // Clean up dialog
            errorDialog.cancel();
            errorDialog = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same key as onCreate, falling back to 0 when it is absent.
        controllerId = savedInstanceState.getLong("ControllerID_Extra", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Dialog requests made while paused were dropped, not queued, so they do not appear now.
        isActivityInteractive = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Uses the key that onCreate and onRestoreInstanceState read back.
        savedInstanceState.putLong("ControllerID_Extra", controllerId);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Used for displaying validation errors
    public void onValidationError() {
        // Shows InputValidator.errors only when no dialog is already showing and the activity is
        // not finishing. Unlike showCustomDialog, it leaves the progress dialog up and runs on the
        // caller's thread.
        try {
            /*
              Presents a validation message to the user
             */
            if (isActivityInteractive && InputValidator.hasErrors()) {
                if (errorDialog == null || !errorDialog.isShowing()) {
                    if (!this.isFinishing()) {
                        errorDialog = new HelpDialog(this, InputValidator.errors);
                        errorDialog.show();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void refreshController() {

        // Ids of 0 or below mean no controller and skip the ControllerManager lookup.
        if (controllerId > 0) {
            // Refresh controller
            Log.d(TAG, "controllerId is: " + controllerId);

            mController = ControllerManager.getInstance().getController(controllerId);
        }

    }

    public void setProgressDialogMessage(final String message) {
        runOnUiThread(() -> updateProgressMessage(message));
    }

    public void showCommunicationFailureDialog(final String error) {
        Log.d(TAG, "Acme showCommunicationFailureDialog");

        // Posted to the UI thread so it can be called from communication callbacks; the filtering
        // happens in showCommunicationError.
        runOnUiThread(() -> showCommunicationError(error));
    }

    public void showCommunicationFailureDialogAndExitActivity(final String error) {
        Log.d(TAG, "Acme showCommunicationFailureDialogAndExitActivity");

        // Unlike showCommunicationFailureDialog, this runs on the caller's thread. An empty error
        // only closes the progress dialog, and the activity stays open.
        if (!error.isEmpty()) {
            showCustomDialogWithActivityExit(
                    getString(R.string.communicationError),  getErrorMessage(error));
        } else {
            cancelProgressDialog();
        }

    }

    /**
     * Clears any progress dialog first, then shows message with extraDetail as a single-entry
     * detail list. If an error dialog is already showing, it is kept and this message is dropped.
     */
    public void showCustomDialog(String message, String extraDetail) {
        cancelProgressDialog();

        if (isActivityInteractive) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                if (!this.isFinishing()) {
                    errorDialog = new HelpDialog(this,
                                                 message,
                                                 Arrays.asList(extraDetail));
                    errorDialog.show();
                }
            }
        }
    }

    public void showCustomDialogWithActivityExit(String message, String extraDetail) {
        cancelProgressDialog();

        if (isActivityInteractive) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                if (!this.isFinishing()) {
                    errorDialog = new HelpDialog(this,
                                                 message,
                                                 Arrays.asList(extraDetail));
                    // The listener makes any dismissal of this dialog finish the activity through
                    // onErrorDialogDismissed.
                    errorDialog.setOnDismissListener(this::onErrorDialogDismissed);
                    errorDialog.show();
                }
            }
        }
    }

    protected static final int FLOW_FW_UPDATE_RESULT = 2000;

    /**
     * Firmware progress is shown without a cancel button, so the user cannot stop it from the
     * dialog.
     */
    public void showFirmwareProgressDialog(final String msg) {
        showProgressDialog(msg, false);
    }

    /**
     * Follows the same checks as showCustomDialog but builds the HelpDialog from the int argument
     * and a one-entry message list.
     */
    public void showHelpDialog(String message) {
        cancelProgressDialog();

        if (isActivityInteractive) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                if (!this.isFinishing()) {
                    errorDialog = new HelpDialog(this,
                                                 2,
                                                 Arrays.asList(message));
                    errorDialog.show();
                }
            }
        }
    }
}
