/*
 * Runs the Wi-Fi settings flow for one controller. It loads the controller through a presenter and
 * shows a series of setup fragments in one container. Before handing the Wi-Fi form's values to
 * the presenter, it checks them. The presenter reports back through the view callbacks, and most
 * of those switch to the UI thread before changing fragments or the progress dialog. A broadcast
 * receiver shares the connectedToHotspot and awaitingReconnect flags with the presenter, and asks
 * it to reconnect once the phone rejoins a Wi-Fi network. The current setupStep decides what the
 * toolbar buttons show and what Next and Cancel do. The result is the access-point config as JSON
 * under "WifiSettings", or a cancel.
 */
package com.zaltatro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.ControllerSettingsWifiPresenter;
import com.zaltatro.presenter.ControllerSettingsWifiPresenterImpl;
import com.zaltatro.presenter.ControllerSetupPresenter;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.HelpDialog;

import callbacks.ControllerSettingsWifiView;

import app.ui.binding.ActivityControllerSettingsWifiBinding;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the presenter's view and as the host that the setup fragments query for the SSID, the
 * setup state and the scanned networks.
 */
public class ControllerSettingsWifiActivity extends BaseActivity implements ControllerSettingsWifiView, SetupTryAgainFragment.SsidProvider, ControllerSetupCompleteFragment.SetupStateHost, SetupWifiFragment.WifiNetworkProvider {
    private static final String TAG = ControllerSettingsWifiActivity.class.getSimpleName();
    /**
     * Read from the saved state when there is one, otherwise from the launching intent; 0 when
     * neither holds it.
     */
    private long controllerId;
    /**
     * Set only by onSetupResult and read by ControllerSetupCompleteFragment through
     * SetupStateHost, together with setupFinished.
     */
    private boolean wifiSetupDone = false;
    private boolean setupFinished = false;
    private ControllerSettingsWifiPresenter presenter = null;
    /**
     * Changed by addFragment whenever a SetupStepFragment is shown, and reset to Wifi by
     * restartWifiSetup.
     */
    private ControllerSetupPresenter.SetupStep setupStep;
    /**
     * Maps a fragment's simple class name to the last fragment of that class shown;
     * saveButtonClick finds the Wi-Fi form here.
     */
    private HashMap fragments;
    /**
     * Taken from the controller info in onControllerLoaded and passed to SetupWifiFragment as the
     * "permanent_wifi_supported" argument.
     */
    private boolean permanentHotspotSupported = false;
    /**
     * The SSID captured when the form passes validation; getSsid returns it and the weak-signal
     * save path reads it.
     */
    private String networkName;
    /**
     * Static, so it is shared by every instance; true only between onResume and onPause.
     */
    public static boolean resumed;
    protected HelpDialog errorDialog;

    /**
     * Updated only when a connected network event arrives, so it keeps its last value after a
     * disconnect.
     */
    boolean onWifi = false;
    /**
     * Set before saving from the access point, so that the receiver only logs the next Wi-Fi join
     * instead of reconnecting.
     */
    boolean connectedToHotspot = false;
    /**
     * Set by the presenter through setAwaitingReconnect and cleared by the receiver once it starts
     * a reconnect.
     */
    boolean awaitingReconnect = false;
    ActivityControllerSettingsWifiBinding binding;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityControllerSettingsWifiBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.topToolbar.toolbarTitle.setText(R.string.wifiSettings);
        binding.topToolbar.saveButton.setText(getString(R.string.next));
        // Next and, on the Complete step, Done both go through saveButtonClick.
        binding.topToolbar.saveButton.setOnClickListener(this::saveButtonClick);

        Intent intent = getIntent();
        // A saved bundle takes priority over the intent, because the bundle holds the value from
        // before the activity was recreated.
        if (savedInstanceState != null) {
            controllerId = savedInstanceState.getLong("ControllerID_Extra");
        } else {
            controllerId = intent.getLongExtra("ControllerID_Extra", 0L);
        }
        presenter = new ControllerSettingsWifiPresenterImpl(this);
        // The controller is loaded first; onControllerLoaded then starts the broadcast setup,
        // which in turn drives the first fragment.
        presenter.loadController(controllerId);
        fragments = new HashMap<>();
        // The flow starts on the Wifi step, so Next validates the form and Cancel cancels until
        // another step fragment is shown.
        setupStep = ControllerSetupPresenter.SetupStep.Wifi;

        // This loading dialog stays up until a fragment is shown or an error dialog cancels it.
        showProgressDialog(getString(R.string.loading));

        // Listen for Wi-Fi state changes while the setup is running
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onDestroy, so it keeps listening while the activity
        // is paused.
        registerReceiver(stateReceiver, filter);
    }

    /**
     * Detects the phone rejoining Wi-Fi after the controller's network changed and triggers the
     * presenter's reconnect at that moment.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Disconnect events are ignored; only a connected network can change onWifi or
                // trigger a reconnect.
                if (networkInfo != null && networkInfo.isConnected()
                ) {
                    onWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                    if (onWifi) {
                        // While the hotspot flag is set, a Wi-Fi join is only logged. A reconnect
                        // starts only when the flag is clear and a reconnect is awaited.
                        if (connectedToHotspot) {
                            Log.d("wifiStateReceiver", "ControllerSettingsWifiActivity::ZALTATRO--Connected to WiFi hotspot");

                        } else if (awaitingReconnect) {
                            // The flag is cleared before calling the presenter, so that a repeated
                            // broadcast does not start a second connect.
                            awaitingReconnect = false;
                            Log.d("wifiStateReceiver", "ControllerSettingsWifiActivity::ZALTATRO--DISConnected from WiFi hotspot");
                            presenter.connectToYourWifi(true);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        // The dialog is cancelled so it does not outlive the paused window, and the field is
        // cleared so the next error builds a new dialog.
        if (errorDialog != null) {
            errorDialog.cancel();
            errorDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same key as the intent extra, so that onCreate can read either source the same
        // way.
        outState.putLong("ControllerID_Extra", controllerId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        controllerId = savedInstanceState.getLong("ControllerID_Extra", 0);
    }

    // In case the user hits the back button or gesture
    @Override
    public void onBackPressed() {
        // Passing a null view skips hiding the keyboard. On the Wifi step this sets
        // RESULT_CANCELED and finishes; on other steps the base class handles back alone.
        cancelButtonClick(null);
        super.onBackPressed();
    }


    @Override
    protected void onCancelling() {
        super.onCancelling();
        // Both toolbar buttons are re-enabled, because save disables Next while a request is
        // pending.
        binding.topToolbar.cancelButton.setEnabled(true);
        binding.topToolbar.saveButton.setEnabled(true);

        // An open relay is closed using the stick id from the controller's network info, which
        // requires the controller to be loaded already.
        if (RPCRequestManager.getInstance().isControllerOnRelay()) {
            String stickId = presenter.getController().getControllerInfo().getNetworkInfo().stickId;
            RPCRequestManager.getInstance().closeRelay(stickId, null);
        }
    }


    //------------------------------------ ControllerSettingsWifiView implementations ---------------------------------

    @Override
    public void showPendingError() {
        // Shows the errors that earlier callbacks, such as showUnableToConnectMessage, collected
        // without displaying them.
        if (InputValidator.hasErrors()) {
            showErrorDialog();
        }
    }

    public void showErrorDialog() {
        cancelProgressDialog();
        binding.topToolbar.saveButton.setEnabled(true);
        // Only one error dialog is shown at a time, and none while the activity is finishing,
        // because a dialog cannot attach to a closing window.
        if (errorDialog == null || !errorDialog.isShowing()) {
            if (!this.isFinishing()) {
                // Shows every message collected in the shared InputValidator error list.
                errorDialog = new HelpDialog(this, InputValidator.errors);
                errorDialog.show();
            }
        }
    }

    public void showErrorMessage(String message) {
        cancelProgressDialog();
        binding.topToolbar.saveButton.setEnabled(true);
        if (errorDialog == null || !errorDialog.isShowing()) {
            if (!this.isFinishing()) {
                errorDialog = new HelpDialog(this, Arrays.asList(message));
                errorDialog.show();
            }
        }
    }

    @Override
    public void showHelpDialog(String message) {
        cancelProgressDialog();
        binding.topToolbar.saveButton.setEnabled(true);
        if (errorDialog == null || !errorDialog.isShowing()) {
            if (!this.isFinishing()) {
                // Same guards as showErrorDialog, but uses the HelpDialog constructor form for a
                // single help message.
                errorDialog = new HelpDialog(this, 2, Arrays.asList(message));
                errorDialog.show();
            }
        }
    }

    // Button clicks
    public void failedYesButtonClick(View v) {
        // On the access point, a successful reconnect returns to the Wi-Fi form and otherwise the
        // broadcast setup is retried. Off the access point, the user is told to reconnect.
        if (RPCRequestManager.getInstance().isControllerOnAP()) {
            if (presenter.isReconnected()) {
                restartWifiSetup();
            } else {
                presenter.setupBroadcast();
            }
        } else {
            showHelpDialog(getString(R.string.reconnectToAP));
        }
    }

    public void failedNoButtonClick(View v) {
        // Each of these handlers goes through showFragment, which also moves setupStep to the new
        // fragment's step.
        Fragment fragment = new ControllerSetupCompleteFragment();
        showFragment(fragment);
    }

    public void ledGreenButtonClick(View v) {
        Fragment fragment = new SetupTryAgainFragment();
        showFragment(fragment);
    }

    public void ledRedButtonClick(View v) {
        Fragment fragment = new WifiTryAgainFragment();
        showFragment(fragment);
    }

    /**
     * Shows the try-again fragment or the LED status fragment
     *
     * @param tryAgain boolean Try again?
     */
    private void showNextFragment(boolean tryAgain) {
        // Called from onControllerReady. A true flag shows the try-again screen, and false shows
        // the LED status screen.
        cancelProgressDialog();
        Fragment fragment;
        if (tryAgain) {

            fragment = new SetupTryAgainFragment();
        } else {
            fragment = new LedStatusSetupFragment();
        }
        showFragment(fragment);
    }

    public void saveButtonClick(View v) {
        // Next is disabled to block repeat taps. Every validation failure re-enables it, directly
        // or through showErrorDialog.
        binding.topToolbar.saveButton.setEnabled(false);

        if (v != null) {
            //Hide soft keyboard if needed
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // Only the Wifi and Complete steps act here; on the other steps both buttons are hidden.
        if (setupStep == ControllerSetupPresenter.SetupStep.Wifi) {
            // Null when the Wi-Fi form was never shown; in that case the activity finishes without
            // setting a result.
            SetupWifiFragment wifiFragment = (SetupWifiFragment) fragments.get(SetupWifiFragment.class.getSimpleName());
            // Errors from earlier attempts are cleared so that only this submission's problems are
            // shown.
            InputValidator.clearErrors();
            if (wifiFragment != null) {
                int timeoutIndex = wifiFragment.getTimeoutMinutes();
                // Values outside 0–255 are rejected, but the later checks still run, so all errors
                // appear together.
                if (timeoutIndex < 0 || timeoutIndex > 255) {
                    InputValidator.addError(getString(R.string.invalidHotspotTimeout));
                }

                // A timeout of 0 checks only the password length. Any other value also needs a
                // name of at least 2 characters. Example: timeout 5, name "A", password "abc"
                // gives two errors.
                if (timeoutIndex == 0) {
                    if (wifiFragment.getPassword().length() < 8) {
                        InputValidator.addError(getString(R.string.WPA2Password));
                    }
                } else {
                    if (wifiFragment.getSsid().length() < 2) {
                        InputValidator.addError(getString(R.string.enterNameOrSelect));
                    }
                    if (wifiFragment.getPassword().length() < 8) {
                        InputValidator.addError(getString(R.string.WPA2Password));
                    }
                }

                if (InputValidator.hasErrors()) {
                    binding.topToolbar.saveButton.setEnabled(true);
                    showErrorDialog();
                } else {
                    // The SSID is captured before any branch runs, because the weak-signal
                    // confirmation later saves using this field.
                    networkName = wifiFragment.getSsid();
                    int selectedRssi = wifiFragment.getSelectedRssi();

                    // Home Wi-Fi is ticked with a name. On the AP, the settings are saved and
                    // returned at once. Off the AP, a signal weaker than -70 prompts for
                    // confirmation (for example, -75 prompts but -65 does not). A reading of 0
                    // counts as unknown and does not prompt.
                    if (wifiFragment.binding.homeWifiCheckBox.isChecked() && !networkName.isEmpty()) {
                        // Checkbox ticked and a network name entered
                        if (RPCRequestManager.getInstance().isControllerOnAP()) {
                            // On the access point the settings are saved and the activity returns
                            // at once, without waiting for a presenter callback.
                            presenter.save(networkName, wifiFragment.getPassword(), timeoutIndex);
                            Intent resultIntent = new Intent();
                            // The caller receives the controller's access-point config serialized
                            // with Gson under "WifiSettings".
                            String accessPointConfig = new Gson().toJson(presenter.getController().getControllerInfo().getAccessPointConfig());
                            resultIntent.putExtra("WifiSettings", accessPointConfig);
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        } else if (selectedRssi != 0 && selectedRssi < -70 && timeoutIndex != 0) {
                            final ControllerSettingsWifiActivity activity = this;

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // The dialog is not cancellable, so the user must choose: Yes saves
                            // the settings, No only re-enables Next.
                            Dialog dlg = builder.setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(getResources().getString(R.string.weakStickWifiSignalMessage))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, (dialogInterface, which) -> saveWeakSignalSettings(wifiFragment, timeoutIndex, dialogInterface, which))
                                    .setNegativeButton(R.string.no, (dialogInterface, which) -> reenableSaveButton(dialogInterface, which))
                                    .create();

                            // Styling waits for the show listener, because an AlertDialog's
                            // buttons exist only after it is shown.
                            dlg.setOnShowListener(dialogInterface -> styleAlertButtons(dialogInterface));

                            dlg.show();
                        } else {
                            RBNetworkInfo networkInfo = presenter.getController().controllerInfo.getNetworkInfo();
                            Log.d(TAG, "DEBUG_ToPermHotspot********* " + networkInfo.getLocalIpAddress() + " " + networkInfo.serverMode);

                            // Saves and keeps a non-cancellable progress dialog up until a
                            // presenter callback replaces it with a fragment or an error.
                            presenter.save(networkName, wifiFragment.getPassword(), timeoutIndex);
                            showProgressDialog(getString(R.string.settingWifiParameters), false);
                        }
                    } else {
                        if (!wifiFragment.binding.homeWifiCheckBox.isChecked()) {
                            if (RPCRequestManager.getInstance().isControllerOnAP()) {
                                RBNetworkInfo networkInfo = presenter.getController().controllerInfo.getNetworkInfo();
                                Log.d(TAG, "DEBUG_ToWifi********* " + networkInfo.getLocalIpAddress() + " " + networkInfo.serverMode);
                                // The hotspot flag is set before saving, so the receiver does not
                                // treat the coming Wi-Fi change as a reconnect.
                                setConnectedToHotspot(true);
                                presenter.save(networkName, wifiFragment.getPassword(), timeoutIndex);
                                showProgressDialog(getString(R.string.settingWifiParameters), false);
                            } else {
                                // Off the access point, the client is disconnected and the
                                // reconnect is scheduled for later.
                                RPCRequestManager.getInstance().disconnectClient();

                                // Wait before reconnecting; the wait is shorter in permanent AP mode
                                boolean isPermanentAPMode = mController.getControllerInfo().getAccessPointConfig().isPermanentAPMode();

                                // The delay is 2.5 s in permanent AP mode and 20 s otherwise, and
                                // the callback runs on the main thread.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(() -> reconnectAfterDelay(isPermanentAPMode), isPermanentAPMode ? 2500 : 20000);
                            }
                        } else {
                            // The box is ticked but the name is empty, so validation is reported
                            // as a missing network name.
                            InputValidator.addError(getString(R.string.enterNameOrSelect));
                            showErrorDialog();
                        }
                    }
                }
            } else {
                // There is no Wi-Fi form to read, so the activity closes without setting a result.
                finish();
            }
        } else if (setupStep == ControllerSetupPresenter.SetupStep.Complete) {
            // On the Complete step, Done returns the current access-point config the same way the
            // access-point save path does.
            Intent resultIntent = new Intent();
            String accessPointConfig = new Gson().toJson(presenter.getController().getControllerInfo().getAccessPointConfig());
            resultIntent.putExtra("WifiSettings", accessPointConfig);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Re-enables the save button when the signal warning is declined
     *
     * @param dialogInterface
     * @param which
     */
    private void reenableSaveButton(DialogInterface dialogInterface, int which) {
        // Only restores Next, which saveButtonClick disabled; no settings are sent.
        binding.topToolbar.saveButton.setEnabled(true);
    }

    /**
     * Helper method for styling alert dialog buttons
     *
     * @param dialogInterface alert dialog interface
     */
    private void styleAlertButtons(DialogInterface dialogInterface) {
        // The cast holds because the dialog was built with the androidx AlertDialog.Builder.
        AlertDialog alertDialog = ((AlertDialog) dialogInterface);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.rbGreen));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.rbGreen));
    }


    /**
     * Calls presenter.reconnectToController() once the delay has passed
     *
     * @param isPermanentHotspot boolean is permanentHotspot
     */
    private void reconnectAfterDelay(boolean isPermanentHotspot) {
        // Network info is read when the delay fires, not when the reconnect was scheduled.
        RBNetworkInfo networkInfo = mController.getControllerInfo().getNetworkInfo();
        presenter.reconnectToController(networkInfo, isPermanentHotspot);
    }

    /**
     * Saves the Wi-Fi settings after the user confirmed the signal warning
     *
     * @param wifiFragment wifi fragment
     * @param wifiTimeout  wifi timeout
     * @param dialog       dialog interface
     * @param which        which button
     */
    private void saveWeakSignalSettings(SetupWifiFragment wifiFragment, int wifiTimeout, DialogInterface dialog, int which) {

        // Saves with the SSID captured at validation and the timeout that passed the range check.
        presenter.save(networkName, wifiFragment.getPassword(), wifiTimeout);
        showProgressDialog(getString(R.string.settingWifiParameters), false);
    }

    public void tryAgainButtonClick(View v) {
        showProgressDialog(getString(R.string.lookingForController));
        presenter.onRetryReconnect();
    }

    public void tryCancelButtonClick(View v) {
        Fragment fragment = new ControllerSetupCompleteFragment();
        showFragment(fragment);
    }

    protected void restartWifiSetup() {
        // Popping with flags 0 removes the entries above the Wi-Fi form's back-stack entry and
        // leaves the form on top. Popping does not run addFragment, so setupStep is reset here.
        getSupportFragmentManager().popBackStack(SetupWifiFragment.class.getSimpleName(), 0);
        setupStep = ControllerSetupPresenter.SetupStep.Wifi;
        updateBottomButtons();
    }

    protected void updateBottomButtons() {
        // Wifi shows both buttons. LedStatus, WifiFailed and WifiTryAgain hide both. Complete
        // shows only save, relabelled Done. Any other step leaves the buttons unchanged.
        switch (setupStep) {
            case Wifi:
                binding.topToolbar.cancelButton.setText(getString(R.string.cancel));
                binding.topToolbar.cancelButton.setVisibility(View.VISIBLE);
                binding.topToolbar.saveButton.setVisibility(View.VISIBLE);
                break;
            case LedStatus:
                binding.topToolbar.cancelButton.setVisibility(View.INVISIBLE);
                binding.topToolbar.saveButton.setVisibility(View.INVISIBLE);
                break;
            case WifiFailed:
                binding.topToolbar.cancelButton.setVisibility(View.INVISIBLE);
                binding.topToolbar.saveButton.setVisibility(View.INVISIBLE);
                break;
            case WifiTryAgain:
                binding.topToolbar.cancelButton.setVisibility(View.INVISIBLE);
                binding.topToolbar.saveButton.setVisibility(View.INVISIBLE);
                break;
            case Complete:
                binding.topToolbar.cancelButton.setVisibility(View.INVISIBLE);
                binding.topToolbar.saveButton.setVisibility(View.VISIBLE);
                binding.topToolbar.saveButton.setText(getString(R.string.done));
                break;
        }
    }

    private void addFragment(Fragment fragment) {
        // The simple class name serves as the map key, the fragment tag and the back-stack name;
        // restartWifiSetup pops by this name.
        String tag = fragment.getClass().getSimpleName();

        fragments.put(tag, fragment);
        RBController controller = presenter.getController();
        // The controller is passed on only after it has loaded; fragments created earlier never
        // receive it from here.
        if (controller != null && fragment instanceof ControllerBaseFragment) {
            ControllerBaseFragment cf = (ControllerBaseFragment) fragment;
            cf.setController(controller);
        }
        if (fragment instanceof SetupStepFragment) {
            ((SetupStepFragment) fragment).setShowControllerInfo(false);

            SetupStepFragment csf = (SetupStepFragment) fragment;
            // Showing a step fragment is what moves the activity to that step.
            setupStep = csf.setupStep;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        try {
            // Replacing within the back stack lets back return to the previous step.
            // executePendingTransactions applies the change now instead of later.
            transaction.replace(R.id.fragmentLayout, fragment, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
            fm.executePendingTransactions();

        } catch (Exception ex) {
            // Failures are logged and reported to analytics, and the toolbar is still refreshed
            // below.
            ex.printStackTrace();

            ZaltaTro.sendAnalyticsException(TAG, "addFragment", ex);
        }

        // Each new step starts scrolled to the top, with buttons matching the step and Next
        // enabled.
        binding.scrollView.scrollTo(0, 0);
        updateBottomButtons();
        binding.topToolbar.saveButton.setEnabled(true);
    }



    @Override
    public List getWifiNetworks() {
        return presenter.getWifiNetworks();
    }

    @Override
    public void onControllerLoaded(final RBController controller) {
        // The flag is read before the broadcast setup starts, so the Wi-Fi form gets the right
        // argument when it is shown later.
        permanentHotspotSupported = controller.getControllerInfo().isStickSupportsPermanentHotspot();

        presenter.setupBroadcast();
    }

    @Override
    public boolean isWifiSetupDone() {
        return wifiSetupDone;
    }

    @Override
    public boolean isSetupFinished() {
        return setupFinished;
    }

    @Override
    public void onProgressMessage(String message) {
        // Presenter callbacks may arrive off the UI thread, so these handlers post their UI work
        // through runOnUiThread.
        runOnUiThread(() -> setProgressMessage(message));
    }

    @Override
    public void onControllerReady(RBController controller, final boolean setupFinished) {
        // The presenter's setupFinished flag selects the next screen in showNextFragment.
        runOnUiThread(() -> showNextFragment(setupFinished));
    }

    @Override
    public void exitSetup() {
        runOnUiThread(this::finishSetup);
    }

    private void finishSetup() {
        cancelProgressDialog();
        finish();
    }

    @Override
    public void onUnableToConnect() {
        runOnUiThread(this::showUnableToConnectMessage);
    }

    @Override
    public void setConnectedToHotspot(boolean isConnected) {
        connectedToHotspot = isConnected;
    }

    public boolean isConnectedToHotspot() {
        return connectedToHotspot;
    }

    @Override
    public void setAwaitingReconnect(boolean isAwaiting) {
        awaitingReconnect = isAwaiting;
    }

    /**
     * @return isAwaitingReconnect boolean
     */
    @Override
    public boolean isAwaitingReconnect() {
        return awaitingReconnect;
    }

    @Override
    public void onConnectionError(final boolean communicationFailed) {
        runOnUiThread(() -> showConnectionError(communicationFailed));
    }

    @Override
    public void onShowHotspotSettings() {
        runOnUiThread(this::showWifiSettingsFragment);
    }

    @Override
    public void onShowSetupComplete() {
        runOnUiThread(this::showSetupComplete);
    }

    @Override
    public void onSetupResult(boolean setupDone, boolean setupFinished) {
        // This callback cancels progress on the calling thread; the fragment change itself goes
        // through showFragment.
        cancelProgressDialog();
        wifiSetupDone = setupDone;
        this.setupFinished = setupFinished;
        // An unfinished setup leads to Wi-Fi try-again. A finished one leads to the complete
        // screen in stick-only mode, which hides card C there.
        if (!setupFinished) {
            showFragment(new WifiTryAgainFragment());
        } else {
            ControllerSetupCompleteFragment fragment = new ControllerSetupCompleteFragment();
            fragment.setStickOnly(true);
            fragment.setRelayMode(false);
            showFragment(fragment);
        }
    }

    @Override
    public void onReconnecting() {
        runOnUiThread(this::showLookingForController);
    }

    @Override
    public void onWifiConnectFailed() {
        runOnUiThread(this::showWifiConnectFailed);
    }

    private void updateProgressMessage2(final String progressText) {
        // Assumes a dialog already exists; showProgressDialog calls this only in that case.
        progressDialog.setMessage(progressText);
    }


    private void setProgressMessage(String message) {
        showProgressDialog();
        progressDialog.setMessage(message);
    }

    private void showLookingForController() {
        showProgressDialog();
        progressDialog.setMessage(getString(R.string.lookingForController));
    }

    private void showSetupComplete() {
        cancelProgressDialog();

        ControllerSetupCompleteFragment completeFragment = new ControllerSetupCompleteFragment();
        // Relay mode also hides card C on the complete screen.
        completeFragment.setRelayMode(true);
        completeFragment.setStickOnly(false);
        showFragment(completeFragment);
    }

    private void showWifiSettingsFragment() {
        Fragment fragment = new SetupWifiFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("permanent_wifi_supported", permanentHotspotSupported);
        fragment.setArguments(arguments);

        showFragment(fragment);
        // Progress is cancelled after posting the fragment, so the form replaces the loading
        // dialog.
        cancelProgressDialog();
    }


    private void showUnableToConnectMessage() {
        // Only records the error; it appears later, through showPendingError or another error
        // dialog.
        InputValidator.addError(getString(R.string.unableToConnect));
    }

    private void showConnectionError(boolean communicationFailed) {
        // The flag only chooses which message is added; both paths then show every collected
        // error.
        if (communicationFailed) {
            InputValidator.addError(getString(R.string.errorWhileCommunicating));
        } else {
            InputValidator.addError(getString(R.string.unableToConnect));
        }
        cancelProgressDialog();
        if (InputValidator.hasErrors()) {
            showErrorDialog();
        }
    }

    private void showWifiConnectFailed() {
        cancelProgressDialog();
        showErrorMessage(getString(R.string.wifiConnectFailed));
    }


    @Override
    public String getSsid() {
        return networkName;
    }

    protected void showFragment(Fragment fragment) {
        // Fragment transactions must run on the UI thread, whichever thread calls this.
        runOnUiThread(() -> addFragment(fragment));
    }

    @Override
    public void cancelProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // The field is cleared so that the next showProgressDialog call builds a new dialog.
            progressDialog = null;
        }
    }

    @Override
    public void showProgressDialog(String message) {
        // The first call creates the dialog and lets the base class show it. Later calls only
        // change the message, for example "loading" then "setting Wi-Fi parameters".
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            super.showProgressDialog(message);
        } else {
            runOnUiThread(() -> updateProgressMessage2(message));
        }
    }

    public void cancelButtonClick(View view) {
        if (view != null) {
            // Hide soft keyboard if needed
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Cancel acts only on the Wifi step: it closes any relay and finishes with
        // RESULT_CANCELED.
        if (setupStep == ControllerSetupPresenter.SetupStep.Wifi) {
            if (RPCRequestManager.getInstance().isControllerOnRelay()) {
                String stickId = presenter.getController().getControllerInfo().getNetworkInfo().stickId;

                RPCRequestManager.getInstance().closeRelay(stickId, null);
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

}
