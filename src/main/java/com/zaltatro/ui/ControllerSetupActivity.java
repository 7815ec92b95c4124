/*
 * Runs a step-by-step controller setup wizard. The wizard works either over Bluetooth LE or
 * through the controller's Wi-Fi access point, and an intent extra read in onCreate picks the
 * mode. Each step is a fragment built by createStepFragment and pushed onto the back stack by
 * showStep, and setupStep records the current one. The toolbar's Next button (saveButtonClick)
 * reads that step's fragment from fragmentsByStep, validates it and calls the presenter, which
 * answers through the ProvisioningView callbacks; many of those callbacks pass their work to
 * runOnUiThread before changing steps or dialogs. Runtime permissions, Wi-Fi broadcasts and cached
 * scan results gate the early steps, and a separate template presenter sends schedule templates to
 * the new controller.
 */
package com.zaltatro.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ui.binding.ActivityControllerSetupBinding;

import callbacks.LoadTemplateView;
import callbacks.ProvisioningView;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManager;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.PermissionDialogs;
import com.zaltatro.common.ResultCallback;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.WifiHelper;
import com.zaltatro.common.WifiNetwork;
import com.zaltatro.presenter.ControllerSetupBlePresenterImpl;
import com.zaltatro.presenter.ControllerSetupPresenter;
import com.zaltatro.presenter.ControllerSetupPresenterImpl;
import com.zaltatro.presenter.LoadTemplatePresenter;
import com.zaltatro.presenter.LoadTemplatePresenterImpl;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.common.EmailControllerTask;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.database.ExecuteAfterUpdate;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.SerializedRBController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.StickAddressInfo;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.rainbirdlib.wifi.RBWifiManager;
import com.zaltatro.schedule.ScheduleTemplate;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.HelpDialog;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import pub.devrel.easypermissions.EasyPermissions;

import connectivity.ConnectionChecker;

import java.io.File;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Controller setup
 */

public class ControllerSetupActivity extends BaseActivity implements ProvisioningView, LoadTemplateView, ControllerNameFragment.SetupHost, SetupWifiFragment.WifiNetworkProvider, HotspotSetupFragment.BleSsidProvider, BleScanFragment.BleScanListener, SetupTryAgainFragment.SsidProvider, ControllerSetupCompleteFragment.SetupStateHost {
    private static final String TAG = "ControllerSetupActivity";

    /**
     * Intent extra key read in onCreate. A true value selects the BLE presenter and makes Intro2
     * the first step instead of Intro1.
     */
    public static String bleProvisioningExtra = "com.zaltatro.EXTRA_BLE_PROVISIONING";
    ActivityControllerSetupBinding binding;
    /**
     * Step remembered by checkPermissionsThen. The asynchronous permission callbacks,
     * onPermissionResult and onPermissionsGranted, read it to know which step to continue with
     * once the user answers.
     */
    private ControllerSetupPresenter.SetupStep pendingStep;
    /**
     * Fixed once in onCreate from the intent extra. It decides the presenter class, the first
     * step, which fragment Intro2 shows, and how back and cancel clean up.
     */
    private boolean isBleSetup;

    /**
     * The first showStep call adds its fragment to the container and sets this flag. Every later
     * call replaces the fragment instead, and both paths add a back-stack entry.
     */
    protected boolean fragmentHostAttached = false;
    /**
     * Single slot shared by the help, error, custom and communication dialogs. Their show methods
     * build a new dialog only when this is null or not showing, so a second message arriving while
     * one is visible is dropped. onPause cancels and clears it.
     */
    protected HelpDialog currentDialog;
    /**
     * SSID picked on the Wifi step. connectStickWifi and confirmWeakSignal send it to the
     * presenter, getSsid hands it to fragments, and onBleStatus checks it for the access-point
     * marker string.
     */
    protected String wifiSsid;
    /**
     * Set from the "ExportToken" field of a GET_EXPORT_TOKEN result in handleRpcCall, and passed
     * to presenter.onStartingEmail by sendSetupEmail. If the JSON cannot be parsed, it keeps its
     * previous value.
     */
    protected long exportToken;

    /**
     * Raw map from SetupStep to the fragment last created for that step. saveButtonClick reads
     * input from the current step's entry, so showStep must store each new fragment here before
     * Next can act on it. After recreation, onCreate refills the map from the back stack.
     */
    protected HashMap fragmentsByStep;
    /**
     * Current wizard step. It drives the saveButtonClick switch, updateButtons and the back
     * handling, and onSaveInstanceState saves its value under "setup_step".
     */
    protected ControllerSetupPresenter.SetupStep setupStep;

    /**
     * Request code for the storage permission asked before emailing the setup;
     * onRequestPermissionsResult matches it.
     */
    private final int storageRequestCode = 123;
    /**
     * Request code used when the location rationale dialog asks again; onRequestPermissionsResult
     * and onPermissionsGranted match it.
     */
    private final int locationRequestCode = 456;
    /**
     * Compared against incoming request codes in onPermissionsGranted and
     * onRequestPermissionsResult.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int bleRequestCode = 789;
    /**
     * Static copy of the last SSID typed on the Hotspot step. It is written before that input is
     * validated.
     */
    public static String lastSsid = "";
    /**
     * Holds a plain default until onCreate replaces it with the localized label. updateButtons and
     * onStationsRequest put this text on the Next button.
     */
    private String nextLabel = "Next";
    /**
     * When true, cancelling on the first step finishes at once instead of letting
     * presenter.onCancel run first. setControllerAlreadySetup and handleAlreadySetup set it, and
     * startOverButtonClick clears it.
     */
    protected boolean controllerAlreadySetup = false;
    /**
     * needsEmail and isZaltatroAp are written by onBleStatus and read back through isWifiSetupDone
     * and isSetupFinished. Together they pick WifiFailed, Complete or Email in showAfterWifiStep.
     */
    protected boolean needsEmail = false;
    protected boolean isZaltatroAp = false;

    /**
     * Default labels for the four template buttons, built from the application context so they
     * exist before onCreate. getScheduleTemplateList overwrites them with real template names, and
     * loadTemplate1 to loadTemplate4 send whichever name is current.
     */
    String template1Name = ZaltaTroApplication.getContext().getString(R.string.template) + " 1";
    String template2Name = ZaltaTroApplication.getContext().getString(R.string.template) + " 2";
    String template3Name = ZaltaTroApplication.getContext().getString(R.string.template) + " 3";
    String template4Name = ZaltaTroApplication.getContext().getString(R.string.template) + " 4";

    /**
     * Registered while the activity is being constructed, because AndroidX requires result
     * launchers to exist before the activity is started. The permission map it returns goes to
     * onPermissionResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

    SharedPreferences preferences;
    /**
     * Created in onCreate with this activity as its view. Template lists and update progress come
     * back through getScheduleTemplateList and updatedFromRPCCall.
     */
    LoadTemplatePresenter templatePresenter;
    /**
     * wifiPending is set when the Intro1 permission flow ends, whether granted on newer devices or
     * denied. onStationsRequest consumes it to move from Intro1 to the Name step in Wi-Fi mode.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean wifiPending;
    /**
     * Becomes true when SET_WIFI_PARAMS succeeds or a hotspot reset completes. From then on Intro2
     * shows ControllerIntroFragment instead of the BLE list, the Intro2 toolbar changes, and
     * GET_ZIP_CODE starts a controller search.
     */
    private boolean stickConnected = false;
    /**
     * Lets the first Next on the Hotspot step send the SSID parameters. Later presses check the
     * scan results instead of sending again.
     */
    private boolean ssidSent = false;
    /**
     * Set from outside through setBleDisconnected. In BLE mode, onPause and onResume check it to
     * disconnect and step back, then clear it.
     */
    private boolean bleDisconnected = false;

    /**
     * Static flag, true between onResume and onPause. onSipCommand drops commands while it is
     * false.
     */
    public static boolean resumed;
    private ControllerSetupPresenter presenter = null;
    /**
     * Obtained lazily by the scan methods and also in onCreate. isNetworkInScan uses it without
     * that check, so it relies on onCreate having set it.
     */
    private WifiManager wifiManager = null;

    /**
     * Set by the presenter. The Wi-Fi state receiver consumes it once, on a connected network that
     * is not Wi-Fi, and then calls onConnectToStick.
     */
    public boolean pendingStickConnect = false;

    boolean onWifiHotspot = false;

    /**
     * Reacts only to NETWORK_STATE_CHANGED broadcasts that report a connected network. It ignores
     * them entirely while the presenter is switching from the controller's access point to the
     * local network.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null && info.isConnected()) {
                    // Any connected type other than Wi-Fi, such as mobile data, takes the else
                    // branch below.
                    onWifiHotspot = info.getType() == ConnectivityManager.TYPE_WIFI;
                    //if we are switching to change from AP to Local, we don't want to calls
                    //these things below
                    if(!presenter.getIsChangingFromAPToLAN()){
                        if (onWifiHotspot) {
                            Log.d("wifiStateReceiver", "ZALTATRO--Connected to WiFi hotspot");
                            // Reaching Wi-Fi closes a pending error dialog.
                            cancelErrorDialog();

                            //if we are upgrading the firmware and we are connected to the controller's access point,
                            //continue with the connection to the stick
                            if (presenter.isUpdatingFirmware() && RPCRequestManager.getInstance().isControllerOnAP()) {
                                presenter.onConnectToStick();
                            }
                        } else {
                            Log.d("wifiStateReceiver", "ZALTATRO--DISConnected from WiFi hotspot");
                            if (pendingStickConnect) {
                                // Cleared before the call, so a later broadcast does not start a
                                // second stick connection.
                                pendingStickConnect = false;
                                presenter.onConnectToStick();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles SCAN_RESULTS_AVAILABLE. The boolean extra is the platform's results-updated flag:
     * true refreshes the cached list and may finish a pending Wi-Fi setup, while false keeps
     * whatever cache already exists.
     */
    BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("resultsUpdated", false)) {
                onScanSuccess();
                // scan succeeded, so finish wifi configuration.
                if (presenter.getFinishingWifiSetup() && presenter.getConnectionSuccessListener()!=null) {
                    // The listener is called once and the flag is cleared, so later scans do not
                    // finish the setup again.
                    presenter.getConnectionSuccessListener().success();
                    presenter.setFinishingWifiSetup(false);
                }
                presenter.stopReconnectToWifiHandler();
            } else {
                onScanFailure();
            }
        }
    };

    /**
     * Cache of the last Wi-Fi scan, shared by scanForNetwork, isNetworkInScan and the scan
     * receiver. The two lookups fetch results only when the cache is null, so they keep reading
     * the same list until onScanSuccess replaces it.
     */
    List scanResults = null;
    /**
     * Number of timed rounds run by startWifiScanning. It is reset to zero when the network is
     * found or after the third miss.
     */
    private int scanAttempts = 0;
    /**
     * Set by the presenter. While it is true, startWifiScanning returns at once, which also ends
     * any chain of retries.
     */
    private boolean scanSuspended = false;

    /**
     * The message is only queued in InputValidator. It is shown later, when a hasErrors check
     * calls showCommunicationError.
     */
    @Override
    public void showModelChange() {
        cancelProgressDialog();
        InputValidator.addError(getString(R.string.modelChange));
    }

    @Override
    public void onSerialNumberChecked(boolean isSameController) {
        // Same serial: this controller is already set up here; another serial: a mismatch.
        onControllerAlreadySetup(isSameController);
    }

    @Override
    public void onConnectionUnavailable() {
        showHelpDialog(getString(R.string.reconnectToAP));
    }

    @Override
    public void onStickConnected() {
        // The stick is set up already: look for the controller on its network again.
        presenter.onRetryController(this);
    }

    /**
     * Uses the tag of the fragment last created for Intro2 to fetch the live fragment. The list is
     * updated only if that fragment is an attached BleScanFragment; when ControllerIntroFragment
     * fills that slot, the scan result is ignored.
     */
    @Override
    public void onBleDiscovered(ArrayList scanList) {
        Log.d(TAG, "ControllerSetupActivity::handleBleDiscovery");
        String tag = ((Fragment) fragmentsByStep.get(ControllerSetupPresenter.SetupStep.Intro2)).getTag();
        if (tag != null) {
            SetupStepFragment currentFragment = findFragmentByTag(tag);
            if(currentFragment instanceof BleScanFragment) {

                BleScanFragment bleScanFragment = (BleScanFragment) currentFragment;
                if (bleScanFragment.isAdded()) {
                    bleScanFragment.showNetworks(scanList);
                }
            }
        }
    }

    /**
     * Runs on the UI thread because it may change fragments. RETRYING returns to the Wifi step:
     * popBackStack with flag 0 pops the entries above the SetupWifiFragment entry and keeps that
     * entry on top. setupStep is set by hand because popping does not update it.
     */
    @Override
    public void showStickSetupProgress(ControllerSetupPresenter.StickSetupState state, String message) {
        runOnUiThread(() -> {
            switch (state) {
                case RETRYING:
                    FragmentManager fm = getSupportFragmentManager();
                    setupStep = ControllerSetupPresenter.SetupStep.Wifi;
                    fm.popBackStack(SetupWifiFragment.class.getSimpleName(), 0);
                    updateButtons();
                    break;
                case CONNECTING:
                    // CONNECTING shows the error dialog only if errors have already been queued,
                    // for example by an earlier UNABLE_TO_CONNECT.
                    if (InputValidator.hasErrors()) {
                        showCommunicationError();
                    }
                    break;
                case UNABLE_TO_CONNECT:
                    InputValidator.addError(getString(R.string.unableToConnect));
                    break;
                case PROGRESS:
                    setProgressDialogMessage(message);
                    break;
                default:
                    break;
            }
        });
    }

    /////
    // Provisioning View Overrides
    /////

    @Override
    public void onSetupCompleted() {
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the
        // task, this one included, instead of stacking a new copy on top.
        Log.d(TAG, "ControllerSetupActivity::onSetupCompleted");
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    /**
     * The progress dialog gets a cancel button whose handler is cancelBleScan, which disconnects
     * and restarts the scan.
     */
    @Override
    public void connectToBleDevice(int deviceNumber) {
        runOnUiThread(this::showConnectingProgress);
        presenter.connectToBleDevice(deviceNumber);
    }

    @Override
    public void onRPCcommunicationFailure(String message) {
        runOnUiThread(() -> handleCommFailure(message));
    }

    /**
     * Skipped while the activity is finishing, so no dialog is built on a closing activity. The
     * request object is not used.
     */
    @Override
    public void onRpcFailure(RPCCall rpcCall, JSONObject request, String message) {
        if (!isFinishing()) {
            runOnUiThread(() -> handleRpcResult(rpcCall, message));
        }
    }

    @Override
    public void onRpcCall(RPCCall rpcCall) {
        onRpcCallWithMessage(rpcCall, null);
    }

    @Override
    public void onRpcCallWithMessage(RPCCall rpcCall, String value) {
        runOnUiThread(() -> handleRpcCall(rpcCall, value));
    }

    /**
     * Waits 30000 ms (30 s) on the main looper, then runs onHotspotReset.
     */
    @Override
    public void onWifiReset() {
        Log.d(TAG, "ControllerSetupActivity::onWiFiReset");
        new Handler(Looper.getMainLooper()).postDelayed(() -> onHotspotReset(), 30000);
    }

    @Override
    public void onBleError() {
        runOnUiThread(() -> showUnknownErrorNow());
    }

    @Override
    public void showStickSetupState(ControllerSetupPresenter.StickSetupState state) {
        showStickSetupProgress(state, null);
    }

    /**
     * Only AVAILABLE_STATIONS_REQUEST is handled. It advances to the Name step from Intro2 when
     * the stick is not yet connected, or from Intro1 in Wi-Fi mode once the permission flow has
     * set wifiPending. wifiPending is then cleared, so that second route advances only once.
     */
    private void onStationsRequest(SIPCommandKeys command) {
        if (command == SIPCommandKeys.AVAILABLE_STATIONS_REQUEST) {
            binding.topToolbar.cancelButton.setText(getString(R.string.back));
            if (!isBleSetup) {
                // In BLE mode the Next label is left unchanged.
                binding.topToolbar.saveButton.setText(nextLabel);
            }
            if (setupStep == ControllerSetupPresenter.SetupStep.Intro2 && !stickConnected) {
                showNameStep();
            }else if(setupStep == ControllerSetupPresenter.SetupStep.Intro1 && !isBleSetup && wifiPending){
                showNameStep();
                wifiPending = false;
            }
        }
    }

    @Override
    public void onUnused() {

    }

    /**
     * Asks the template presenter for the list and shows the picker at once. Names and enabled
     * states arrive later in getScheduleTemplateList.
     */
    public void LoadTemplateData(View view) {
        templatePresenter.scheduleTemplateList();
        binding.loadTemplateLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFirmwareUpdate(boolean didUpdate) {
        runOnUiThread(() -> handleFirmwareResult(didUpdate));
    }

    /**
     * Both arguments are ignored; the activity simply finishes.
     */
    @Override
    public void onSetupFinished(int numControllersAfter, List deletedControllerIds) {
        finish();
    }

    @Override
    public void setSpinnerVisible(boolean visible) {
        if (visible) {
            binding.progressBar.setVisibility(View.VISIBLE);
        } else {
            binding.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the progress dialog on the calling thread, then posts the error dialog to the UI
     * thread.
     */
    @Override
    public void showError(String errorMessage) {
        cancelProgressDialog();
        runOnUiThread(() -> showErrorDialog(errorMessage));
    }

    /**
     * The presenter's access-point flag is forced to true when either the BLE SSID or the chosen
     * wifiSsid contains the marker string also searched for in scans. For example, false from the
     * presenter together with a BLE SSID containing the marker stores true, so showAfterWifiStep
     * moves to Complete or Email instead of WifiFailed. The value is copied into a final local for
     * the lambda.
     */
    @Override
    public void onBleStatus(boolean needsEmail, boolean isZaltatroAp) {
        this.needsEmail = needsEmail;
        this.isZaltatroAp = isZaltatroAp;
        if(presenter.getBleSSID() != null && presenter.getBleSSID().contains("ZALTATRO")){
            this.isZaltatroAp = true;
        }else if(this.wifiSsid != null && this.wifiSsid.contains("ZALTATRO")){
            this.isZaltatroAp = true;
        }
        boolean fIsZaltaTroAp = this.isZaltatroAp;
        runOnUiThread(() -> showAfterWifiStep(fIsZaltaTroAp,needsEmail));
    }

    /**
     * On failure, a non-cancelable dialog is shown whose OK only re-enables Next. On success, the
     * presenter is asked to reset with false, whereas onWifiPasswordSaved passes true on the
     * Hotspot step.
     */
    @Override
    public void onWifiConnectResult(boolean success) {
        if (!success) {
            cancelProgressDialog();
            String errorMessage = getResources().getString(R.string.wifiConnectFailed);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.app_name))
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, id) -> onWifiFailedOk(dialog, id));
            Dialog dialog = builder.create();
            dialog.setOnShowListener(dialog1 -> styleWifiFailedDialog(dialog1));
            dialog.show();
        } else {
            presenter.requestReset(false);
        }
    }

    /**
     * Answers with the needsEmail flag last stored by onBleStatus.
     */
    @Override
    public boolean isWifiSetupDone() {
        return needsEmail;
    }

    @Override
    public void onFinishRequested() {
        finish();
    }

    /**
     * Answers with the access-point flag last stored by onBleStatus.
     */
    @Override
    public boolean isSetupFinished() {
        return isZaltatroAp;
    }

    private void onWifiFailedOk(DialogInterface dialog, int id) {
        binding.topToolbar.saveButton.setEnabled(true);
    }

    private void styleWifiFailedDialog(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ControllerSetupActivity.this, R.color.rbGreen));
    }

    @Override
    public void setPendingStickConnect(boolean pendingConnect) {
        pendingStickConnect = pendingConnect;
    }

    /**
     * Returns true only when a cached scan result's SSID equals networkName exactly, and returns
     * false at once without fine-location permission. If the radio is off, a prompt appears whose
     * OK enables Wi-Fi and calls this again, but the current call carries on with the cached
     * results. Any result containing the marker string makes the presenter connect and re-enables
     * Next, even without an exact match.
     */
    @Override
    public boolean scanForNetwork(String networkName) {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if(result != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        if(wifiManager == null){
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        if(wifiManager.isWifiEnabled() == false) {
            Log.i("wifiInfo", "What!!! Wifi is not enabled?!?!?");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning)
                    .setMessage("Wifi not enabled, would you like to enable it?")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wifiManager.setWifiEnabled(true);
                            scanForNetwork(networkName);
                        }
                    });
            builder.create().show();
        }else{
            Log.i("wifiInfo", "Wifi is enabled, nothing to see here folks!");
        }
        ArrayList<String> zaltatroAPNetworks = new ArrayList<String>();
        ScanResult foundNetwork = null;
        //lets check the cached scan results once
        if(scanResults == null) {
            scanResults = wifiManager.getScanResults();
        }
        // getScanResults can still come back null, which counts as not found.
        if(scanResults == null){
            return false;
        }
        for (ScanResult scanResult : (List<ScanResult>) scanResults) {
            // Only networks whose SSID contains "ZALTATRO" are counted, and the loop stops at the
            // first one that matches exactly.
            if (scanResult.SSID.contains("ZALTATRO")) {
                zaltatroAPNetworks.add(scanResult.SSID);

                Log.d("WifiInfo::scanForWifi", "Detected WiFi Network: " + scanResult.SSID);
                if (scanResult.SSID.equals(networkName)) {
                    Log.d("WifiInfo::scanForWifi", "Detected WiFi Network: " + scanResult.SSID +" matches desired one!");
                    foundNetwork = scanResult;
                    break;
                }
            }
        }
        // An empty list leaves the presenter untouched. Otherwise connectToYourWifi(false) runs
        // once per call, whether or not an exact match was found.
        if(zaltatroAPNetworks.isEmpty()){
            Log.d(TAG,"zaltatroAPNetworks is empty!");
        }else{
            presenter.connectToYourWifi(false);
            enableNextButton();
        }

        if (foundNetwork != null) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Starts a scan, then checks the results 3000 ms later, for up to three rounds. Trace: round 1
     * sets scanAttempts to 1 and, if nothing is found, calls this method again; round 2 sets it to
     * 2; round 3 sets it to 3, which fails the "< 3" test, so the counter resets to 0 and both
     * dialogs close. A hit resets the counter and calls presenter.connectAgain.
     */
    @Override
    public void startWifiScanning(String ssid) {
        Log.d("WifiInfo", "startWifiScanning: "+scanAttempts);
        //if scans are suspended return.
        if (scanSuspended) {
            return;
        }
        if(wifiManager == null){
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        wifiManager.startScan();
        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanAttempts++;
                boolean found = scanForNetwork(ssid);
                //if doesn't find network retry scan again
                if (!found) {
                    if(scanAttempts < 3) {
                        startWifiScanning(ssid);
                    }else{
                        scanAttempts = 0;
                        cancelProgressDialog();
                        cancelErrorDialog();
                    }
                } else {
                    Log.d("wifiInfo","Network found and connected to it!");
                    //if we found the scanned for network, then we can connect again
                    //and starting the connection process again
                    scanAttempts = 0;
                    presenter.connectAgain();
                }
            }
        }, 3000);
    }

    @Override
    public void showWifiStep() {
        cancelProgressDialog();
        runOnUiThread(() -> showWifiStepNow());
    }

    /**
     * Runs on the UI thread after an RPC failure. A failed scan-results call still opens the Wifi
     * step, and a failed export-token call shows the bad-invitation error. Any other call shows
     * the communication failure dialog, whether or not the controller is on its access point.
     * Queued errors are then shown and Next is re-enabled.
     */
    private void handleRpcResult(RPCCall rpcCall, String message) {
        cancelProgressDialog();
        if (rpcCall == RPCCall.GET_SCAN_RESULTS) {
            showStep(ControllerSetupPresenter.SetupStep.Wifi);
        } else if (rpcCall == RPCCall.GET_EXPORT_TOKEN) {
            showError(getString(R.string.errBadInvitation));
        } else if (!RPCRequestManager.getInstance().isControllerOnAP()) {
            showCommunicationFailureDialog(message);
        }else{
            //if we are ON AccessPoint mode i.e. configuring the controller
            showCommunicationFailureDialog(message);
        }

        if (InputValidator.hasErrors()) {
            showCommunicationError();
        }
        binding.topToolbar.saveButton.setEnabled(true);

    }

    @Override
    public void setControllerAlreadySetup(boolean alreadySetup) {
        this.controllerAlreadySetup = alreadySetup;
    }

    @Override
    public void onControllerAlreadySetup(boolean rebooted) {
        runOnUiThread(() -> handleAlreadySetup(rebooted));
    }

    /**
     * Clears the BLE device list under the same conditions as onBleDiscovered: the Intro2 slot
     * must hold an attached BleScanFragment.
     */
    public void refreshIntro2Fragment() {
        String tag = ((Fragment) fragmentsByStep.get(ControllerSetupPresenter.SetupStep.Intro2)).getTag();
        if (tag != null) {
            SetupStepFragment aFragment = findFragmentByTag(tag);
            if (aFragment instanceof BleScanFragment) {
                BleScanFragment bleScanFragment = (BleScanFragment) aFragment;
                if (bleScanFragment.isAdded()) {
                    bleScanFragment.clearList();
                }
            }
        }
    }

    /**
     * Both request codes need all four permissions, location and Bluetooth, before continuing with
     * the step stored in pendingStep. A partial grant does nothing here.
     */
    public void onPermissionsGranted(int requestCode, List perm) {
        if (requestCode == bleRequestCode) {
            if (EasyPermissions.hasPermissions(ControllerSetupActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)) {
                proceedAfterPermissions(pendingStep);
            }
        } else if (requestCode == locationRequestCode) {
            if (EasyPermissions.hasPermissions(ControllerSetupActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)) {
                proceedAfterPermissions(pendingStep);
            }
        }
    }

    /**
     * Replaces the default back behaviour entirely, since super is never called. The BLE checks
     * below run after cancelButtonClick may have changed setupStep, so they see the step reached
     * by the pop. For example, back from Name pops to Intro2, which then clears the device list.
     */
    @Override
    public void onBackPressed() {
        // These steps ignore the cancel action, so the user cannot step back out of the LED and
        // WiFi failure screens. cancelButtonClick does the popping or finishing itself.
        if (setupStep == ControllerSetupPresenter.SetupStep.LedStatus || setupStep == ControllerSetupPresenter.SetupStep.WifiError || setupStep == ControllerSetupPresenter.SetupStep.WifiFailed || setupStep == ControllerSetupPresenter.SetupStep.WifiTryAgain) {
            //do nothing
        } else {
            cancelButtonClick(null);
        }

        if (isBleSetup) {
            if (setupStep == ControllerSetupPresenter.SetupStep.Intro2) {
                presenter.clearBleList();
            }

            // Reached when the pop lands on Name, for example when going back from Zip. The device
            // list is cleared and a new scan starts.
            if (setupStep == ControllerSetupPresenter.SetupStep.Name) {
                presenter.clearBleList();
                presenter.startBleScan();
            }
        }
    }

    /**
     * Swaps the argument order to match updateFirmwareProgress.
     */
    @Override
    public void updateFirmwareUploadProgress(String message, int progress) {
        runOnUiThread(() -> updateFirmwareProgress(progress, message));
    }

    // Progress Dialogs

    public void showProgressWithCancel(String message, boolean showCancel) {
        // Can be called from any thread, because the dialog work is posted to the UI thread.
        runOnUiThread(() -> showProgressNow(message, showCancel));
    }

    @Override
    public void prepareSetup() {
        cancelProgressDialog();
    }

    //////////////////

    @Override
    public void setScanSuspended(boolean b) {
        scanSuspended = b;
    }

    @Override
    public void showLedStatus() {
        runOnUiThread(() -> showLedStatusNow());
    }

    @Override
    public void showWifiConnectFailed() {
        runOnUiThread(() -> showWifiFailedNow());
    }

    @Override
    public void showIntro2Step() {
        showStep(ControllerSetupPresenter.SetupStep.Intro2);
    }

    @Override
    public void showComplete() {
        showStep(ControllerSetupPresenter.SetupStep.Complete);
    }

    @Override
    public void checkAndShowError() {
        runOnUiThread(() -> checkValidationErrors());
    }

    @Override
    public void showWifiYesNoStep() {
        cancelProgressDialog();
        runOnUiThread(() -> showWifiYesNoNow());
    }

    @Override
    public void setBleDeviceName(String name) {
        presenter.setBleDeviceName(name);
    }

    // Dialogs

    @Override
    public void showHelpDialog(String message) {
        // Cancels the progress dialog, re-enables Next and shows the message in a HelpDialog,
        // unless a dialog is already showing or the activity is finishing.
        cancelProgressDialog();
        binding.topToolbar.saveButton.setEnabled(true);
        if (currentDialog == null || !currentDialog.isShowing()) {
            if (!isFinishing()) {
                currentDialog = new HelpDialog(this, 2, Arrays.asList(message));
                currentDialog.show();
            }
        }
    }

    @Override
    public void showCustomDialog(String title, String message) {
        runOnUiThread(() -> showCustomDialogNow(title, message));
    }

    //////////////////////
    // Setup Fragment Methods/callbacks
    /////////////////

    @Override
    public ControllerSetupPresenter.SetupStep getSetupStep() {
        return setupStep;
    }

    @Override
    public void enableNextButton() {
        runOnUiThread(() -> enableNextNow());
    }

    @Override
    public int getStationCount() {
        return presenter.getStationCount();
    }

    @Override
    public List getWifiNetworks() {
        return presenter.onGetWifiNetworks();
    }

    @Override
    public String getSsid() {
        return wifiSsid;
    }

    /**
     * On the Hotspot step the presenter resets with true. On any other step it joins the chosen
     * Wi-Fi network.
     */
    @Override
    public void onWifiPasswordSaved() {
        Log.d(TAG, "onWiFiPasswordSaved step " + setupStep);
        if (setupStep == ControllerSetupPresenter.SetupStep.Hotspot) {
            presenter.requestReset(true);
        } else {
            presenter.requestJoinWiFi();
        }
    }

    /**
     * The zip code argument is not used; only the Zip step is shown.
     */
    @Override
    public void onZipStepRequested(String zipCode) {
        cancelProgressDialog();
        runOnUiThread(() -> showZipStep());
    }

    @Override
    public void showNameStep() {
        cancelProgressDialog();
        runOnUiThread(() -> showNameStepNow());
    }

    @Override
    public void onControllerTypeSelected(ControllerType type, String mac) {
        StickAddressInfo addressInfo = new StickAddressInfo("0.0.0.0", mac, false);
        if (presenter.isCCStickVersion()) {
            presenter.disconnectFromBleDevice();
            runOnUiThread(() -> showLoadFailed());
            return;
        }
        presenter.createController(type, addressInfo);
    }

    @Override
    public String getBleSSID() {
        return presenter.getBleSSID();
    }

    @Override
    public ControllerType getController() {
        return presenter.getController().getType();
    }

    public void updateFirmwareOnHttp(File tempFirmwareUpdateFile, InputStream defaultFirmwareResource) {
        presenter.uploadFirmware(tempFirmwareUpdateFile, defaultFirmwareResource);
    }

    @Override
    public boolean isStickConnected() {
        return stickConnected;
    }

    /**
     * Goes through the permission check with Intro2 as the pending step. Once permissions are
     * granted, proceedAfterPermissions starts the BLE scan while no stick is connected, or else
     * connects to the stick.
     */
    @Override
    public void startBleScan() {
        checkPermissionsThen(ControllerSetupPresenter.SetupStep.Intro2);
    }

    @Override
    public void stopBleScan() {
        presenter.stopBleScan();
    }

    @Override
    public boolean isBleSetup() {
        return isBleSetup;
    }

    /**
     * Shows the inherited progress dialog; onReconnectUpdate later changes its message.
     */
    @Override
    public void onReconnecting(){
        runOnUiThread(this::showProgressDialog);
    }

    @Override
    public void onReconnectUpdate(String msg){
        setProgressDialogMessage(msg);
    }


    //////////////////////////////////////////////
    // Buttons
//////////////////////////////////

    public void cancelButtonClick(View view) {
        // Called by the toolbar Back/Cancel button and, with a null view, by onBackPressed and
        // onPause. On the first step of the mode it cancels the whole setup; on other steps it
        // undoes the current step and pops one back-stack entry. Any exception is reported to
        // analytics and the screen stays as it was.
        try {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (setupStep == ControllerSetupPresenter.SetupStep.Intro1 || (setupStep == ControllerSetupPresenter.SetupStep.Intro2 && isBleSetup)) {
                setResult(RESULT_CANCELED);
                binding.topToolbar.cancelButton.setEnabled(false);
                // If the controller is not already set up, finish is handed to presenter.onCancel
                // as the callback to run after its update. Otherwise the activity finishes at
                // once.
                if (controllerAlreadySetup == false) {
                    ExecuteAfterUpdate afterCancel = this::finish;
                    presenter.onCancel(afterCancel);
                } else {
                    finish();
                }
                return;
            }
            // Leaving Name in BLE mode drops the device connection. In Wi-Fi mode it leaves the
            // controller's access point and deletes the controller created for this setup.
            if (setupStep == ControllerSetupPresenter.SetupStep.Name && isBleSetup) {
                presenter.disconnectFromBleDevice();
            }
            if (setupStep == ControllerSetupPresenter.SetupStep.Name && !isBleSetup) {
                if (RPCRequestManager.getInstance().disconnectWifiIfOnAP()) {
                    Log.d("cancelButtonClick","Disconnecting Wifi due to back pressed");
                }
                RBController cont = presenter.getController();
                if (cont != null) {
                    ControllerManager.getInstance().deleteController(cont);
                }
            }
            if( setupStep == ControllerSetupPresenter.SetupStep.Hotspot){
                Log.d(TAG, "APlllllllll   back");
            }
            FragmentManager manager = getSupportFragmentManager();
            // The immediate pop runs synchronously, so the back-stack count read next already
            // reflects it.
            boolean wasPopped = manager.popBackStackImmediate();
            Log.d(TAG,"cancelButtonClick wasPopped " + (wasPopped ? "YES" : "NO"));
            if (manager.getBackStackEntryCount() > 0) {
                // This lookup works because showStep uses the fragment's class simple name as both
                // the tag and the back-stack entry name. The step is then read back from the
                // fragment now on top.
                String tag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
                SetupStepFragment fragment = (SetupStepFragment) getSupportFragmentManager().findFragmentByTag(tag);
                setupStep = fragment.setupStep;
            } else {
                // An empty back stack falls back to the mode's first step.
                if (isBleSetup) {
                    setupStep = ControllerSetupPresenter.SetupStep.Intro2;
                } else {
                    setupStep = ControllerSetupPresenter.SetupStep.Intro1;
                }
            }
            // The presenter is told which step is now current, and only then is the toolbar
            // updated for it.
            presenter.onStepCancelled(setupStep);
            updateButtons();
        } catch (Exception exception) {
            ZaltaTro.sendAnalyticsException(TAG, "cancelButtonClick", exception);
        }
    }


    public void cancelLoad(View view) {
        binding.loadTemplateLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the picker and sends whichever name the field holds: either the default label or the
     * name written by getScheduleTemplateList. loadTemplate2 to loadTemplate4 work the same way.
     */
    public void loadTemplate1(View view) {
        binding.loadTemplateLayout.setVisibility(View.GONE);
        sendTemplate(template1Name);
    }

    public void loadTemplate2(View view) {
        binding.loadTemplateLayout.setVisibility(View.GONE);
        sendTemplate(template2Name);
    }

    public void loadTemplate3(View view) {
        binding.loadTemplateLayout.setVisibility(View.GONE);
        sendTemplate(template3Name);
    }

    public void loadTemplate4(View view) {
        binding.loadTemplateLayout.setVisibility(View.GONE);
        sendTemplate(template4Name);
    }

    public void multipleNetworksButtonClick(View view) {
        showStep(ControllerSetupPresenter.SetupStep.Intro4);
    }

    public void noNetworksButtonClick(View view) {
        showStep(ControllerSetupPresenter.SetupStep.Intro3);
    }

    /**
     * Results arrive through scanResultsReceiver, which refreshes the cache used by
     * isNetworkInScan.
     */
    public void startWifiScan() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
        wifiManager.startScan();
    }

    /**
     * Handles the next button for the current setup step.
     */
    public void saveButtonClick(View view) {
        // Any exception inside this switch is reported to analytics and swallowed.
        try {
            //this turns to false when cancel is clicked
            presenter.setIsCancelled(false);

            //disable controls
            binding.topToolbar.saveButton.setEnabled(false);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            switch (setupStep) {
                // The Intro1 outcome arrives later through proceedAfterPermissions or
                // onPermissionDenied.
                case Intro1:
                    binding.topToolbar.cancelButton.setText(getString(R.string.back));
                    //Location Permission Checker
                    checkPermissionsThen(setupStep);
                    break;
                case Intro2:
                    // Old errors are cleared first, so they do not reappear in a later dialog.
                    InputValidator.clearErrors();
                    checkPermissionsThen(setupStep);
                    break;
                // Missing input is checked before format, so an empty field reports only
                // completeAllFields. Valid input goes to presenter.onSetDateTimeZip. Wi-Fi mode
                // then shows Password itself, while BLE mode waits for the presenter to move on.
                case Zip:
                    ZipCodeSetupFragment fragment = (ZipCodeSetupFragment) fragmentsByStep.get(setupStep);
                    if (fragment != null) {
                        InputValidator.clearErrors();
                        if (!fragment.hasZipOrCityInput()) {
                            InputValidator.addError(getString(R.string.completeAllFields));
                        } else if (!fragment.isZipValid()) {
                            InputValidator.addError(getString(R.string.invalidZip));
                        }
                        if (InputValidator.hasErrors()) {
                            showCommunicationError();
                        } else {
                            presenter.onSetDateTimeZip(fragment.getZipOrCityCode(), fragment.getCountryCode());
                            if (!isBleSetup()) {
                                showStep(ControllerSetupPresenter.SetupStep.Password);
                            }
                        }
                    } else {
                        showError(getString(R.string.fragmentNotFoundError));
                    }
                    break;
                case Name: {
                    ControllerNameFragment frag = (ControllerNameFragment) fragmentsByStep.get(setupStep);
                    if (frag != null) {
                        // Only the length is checked, so any non-empty name, even one made of
                        // spaces, is passed to the presenter and Next is re-enabled at once.
                        if (frag.getEnteredName().length() > 0) {
                            presenter.onSetName(frag.getEnteredName());
                            binding.topToolbar.saveButton.setEnabled(true);
                        } else {
                            InputValidator.addError(getString(R.string.controllerName));
                            showCommunicationError();
                        }
                    } else {
                        showError(getString(R.string.fragmentNotFoundError));
                    }
                    break;

                }
                // The typed SSID must pass validatePassword, which requires at least 8 characters.
                // In Wi-Fi mode, with the controller on its access point or the presenter in AP
                // mode, it connects to the stick at once. The same happens when the phone is on
                // the access point matching this controller's MAC.
                case Hotspot: {
                    HotspotSetupFragment fragment7 = (HotspotSetupFragment) fragmentsByStep.get(setupStep);

                    if (fragment7 != null) {
                        String inputName = fragment7.getSsid();
                        String password = fragment7.getPassword2();
                        lastSsid = inputName;
                        String wifiError = validatePassword(inputName);
                        if (wifiError ==null) {
                            if (!isBleSetup && (RPCRequestManager.getInstance().isControllerOnAP() ||  presenter.isInAPMode())) {
                                setSpinnerVisible(false);
                                InputValidator.clearErrors();
                                presenter.onConnectToStick();
                            } else if (RPCRequestManager.getInstance().isControllerOnAP(presenter.getController().getControllerInfo().getNetworkInfo().macAddress)) {
                                InputValidator.clearErrors();
                                presenter.onConnectToStick();
                            } else {
                                // On the first press the parameters are sent once, a progress
                                // dialog appears and a scan starts 2000 ms later. On later presses
                                // the getPassword2 value is looked up in the cached scan: if it is
                                // missing, another scan starts and Next is re-enabled; if it is
                                // present, the stick connection starts.
                                try {
                                    if (!ssidSent) {
                                        ssidSent = true;
                                        presenter.setSSID(password, inputName, 20);
                                        showProgressDialog(getString(R.string.settingWifiParameters), false);
                                        //after a short delay, scan for the controller's network
                                        new Handler(Looper.getMainLooper()).postDelayed(this::startWifiScan, 2000);
                                    } else if(!isNetworkInScan(password)){
                                        this.startWifiScan();
                                        enableNextButton();
                                    } else {
                                        presenter.onConnectToStick();
                                    }
                                    break;
                                } catch (Exception exception) {
                                    String rbExceptionString = "android.bluetooth.BluetoothGatt";
                                    if(exception.getMessage().contains(rbExceptionString)){
                                        presenter.connectToYourWifi(true);
                                    }
                                }
                            }
                        } else {
                            showError(wifiError);
                        }
                    } else {
                        showError(getString(R.string.fragmentNotFoundError));
                    }

                    break;
                }
                // Invalid input shows the fragment's own error. Valid input shows a loading dialog
                // and hands the text to the presenter, whose callback chooses the next step.
                case Password: {
                    ControllerPasswordFragment fragment2 = (ControllerPasswordFragment) fragmentsByStep.get(setupStep);
                    if (fragment2 != null) {
                        InputValidator.clearErrors();
                        if (!fragment2.isPasswordValid()) {
                            showError(fragment2.getError());
                        } else {
                            showProgressDialog(getString(R.string.loading));
                            presenter.setPassword(fragment2.getPasswordText());
                        }
                    } else {
                        showError(getString(R.string.fragmentNotFoundError));
                    }
                    break;
                }
                case Wifi: {
                    SetupWifiFragment fragment5 = (SetupWifiFragment) fragmentsByStep.get(setupStep);
                    if (fragment5 != null) {
                        // The SSID is stored before validation, so later callbacks see it even if
                        // this press fails.
                        wifiSsid = fragment5.getSsid();
                        int selectedRssi = fragment5.getSelectedRssi();
                        InputValidator.clearErrors();
                        if (fragment5.isPasswordValid()) {
                            // An RSSI of 0 is treated as no valid SSID chosen.
                            if (selectedRssi == 0) {

                                showError(getString(R.string.invalidWiFiSSID));
                            } else if (selectedRssi < -70) {
                                // prompt user with dialog to confirm
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                // Reached only for readings below -70: -75 asks for confirmation,
                                // while -70 or -60 go on to the branches below. Yes sends the
                                // parameters straight through confirmWeakSignal, skipping the
                                // connectivity branches; No re-enables Next.
                                builder.setTitle(getResources().getString(R.string.app_name))
                                        .setMessage(getResources().getString(R.string.weakStickWifiSignalMessage))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.yes, (dialog, id) -> confirmWeakSignal(fragment5, dialog, id))
                                        .setNegativeButton(R.string.no, (dialog, id) -> declineWeakSignal(dialog, id));
                                Dialog dialog = builder.create();
                                dialog.setOnShowListener(dialog1 -> styleWifiDialog(dialog1));
                                dialog.show();
                            } else if (ConnectionChecker.getInstance(getApplicationContext()).isConnected()) {
                                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                                    @Override
                                    public void onAvailable(Network network) {
                                        super.onAvailable(network);
                                        ConnectivityManager cm = (ConnectivityManager) ZaltaTroApplication.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                        // Unregistering inside onAvailable makes connectStickWifi
                                        // run once, even if further networks appear.
                                        cm.unregisterNetworkCallback(this);
                                        connectStickWifi(fragment5);
                                    }

                                    @Override
                                    public void onLost(Network network) {
                                        super.onLost(network);
                                    }

                                    @Override
                                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                                        super.onLinkPropertiesChanged(network, linkProperties);
                                    }

                                    @Override
                                    public void onUnavailable() {
                                        super.onUnavailable();
                                        // Reported when the platform gives up on the requested
                                        // network.
                                        showError(getString(R.string.wifiConnectFailed));
                                    }
                                };


                                WifiManager systemWifiManager = (WifiManager) ZaltaTroApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                ConnectivityManager cm = (ConnectivityManager) ZaltaTroApplication.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                WifiHelper wifiHelper = new WifiHelper(cm, systemWifiManager, networkCallback);
                                WifiNetwork wifiNetwork = new WifiNetwork(wifiSsid, 0, "WPA2");
                                presenter.setIsChangingFromAPToLAN(true);
                                showProgressDialog(getString(R.string.checkingSecurityToken));

                                wifiHelper.connectToNetwork(systemWifiManager, wifiNetwork, fragment5.getPassword(), networkCallback);

                            } else {
                                // Without a current connection, the parameters are sent at once.
                                connectStickWifi(fragment5);
                            }
                        } else if (InputValidator.hasErrors()) {
                            showCommunicationError();
                        }
                    } else {
                        showError(getString(R.string.fragmentNotFoundError));
                    }
                    break;
                }
                // Marks the result as OK before asking the presenter to complete the setup.
                case Complete:
                    setResult(RESULT_OK);
                    presenter.onSetupComplete();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "saveButtonClick", e);
        }
    }

    /**
     * In BLE mode the parameters go over the existing link, and the finishing flag makes the scan
     * receiver call the presenter's connection listener after the next successful scan. In Wi-Fi
     * mode the phone first joins the controller's access point through RBWifiManager. The same
     * parameters are sent only on success, and a failure shows the connection error.
     */
    private void connectStickWifi(SetupWifiFragment fragment5) {
        if (isBleSetup) {
            presenter.setFinishingWifiSetup(true);
            presenter.setIsChangingFromAPToLAN(true);
            cancelErrorDialog();
            showProgressDialog(getString(R.string.settingWifiParameters), false);
            presenter.setSSID(wifiSsid, fragment5.getPassword(), fragment5.getTimeoutMinutes());
        } else {
            String macAddress = fragment5.controller.getControllerInfo().getNetworkInfo().macAddress;
            // The AP SSID is "ZALTATRO" followed by the MAC address from index 6 onward. For
            // example, "AABBCC112233" gives "ZALTATRO112233".
            String networkSSID = macAddress.substring(6);
            RBWifiManager.getInstance().connectWith("ZALTATRO" + networkSSID, "", new ConnectionSuccessListener() {
                @Override
                public void failed(ConnectionErrorCode error) {
                    showError(getString(R.string.wifiConnectFailed));
                }

                @Override
                public void success() {
                    presenter.setIsChangingFromAPToLAN(true);
                    cancelErrorDialog();
                    showProgressDialog(getString(R.string.settingWifiParameters), false);
                    presenter.setSSID(wifiSsid, fragment5.getPassword(), fragment5.getTimeoutMinutes());
                }
            });
        }
    }

    /**
     * Skipping leads to Hotspot in BLE mode and straight to Complete in Wi-Fi mode. The analytics
     * event includes the controller when one exists.
     */
    public void skipButtonPressed(View view) {
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiScreen, "Skip");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiScreen, "Skip");
        }
        if (isBleSetup) {
            showStep(ControllerSetupPresenter.SetupStep.Hotspot);
        } else {
            showStep(ControllerSetupPresenter.SetupStep.Complete);
        }
    }

    /**
     * No step is shown here. A GET_SCAN_RESULTS result, success or failure, opens the Wifi step
     * through handleRpcCall or handleRpcResult.
     */
    public void wifiYesButtonClick(View view) {
        Log.d(TAG, " wifiYesButtonClick A");
        showProgressDialog(getString(R.string.gettingWifiParameters));
        presenter.onWIFISelected();
        if (mController != null) {
            ZaltaTro.sendAnalyticsEvent(mController, AnalyticsScreens.setupWifiScreen, "Yes");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiScreen, "Yes");
        }
    }

    /**
     * Same routing as skipButtonPressed, after telling the presenter that Wi-Fi was declined.
     */
    public void wifiNoButtonClick(View view) {
        presenter.onWIFINotSelected();
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiScreen, "No");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiScreen, "No");
        }
        if (isBleSetup) {
            showStep(ControllerSetupPresenter.SetupStep.Hotspot);
        } else {
            showStep(ControllerSetupPresenter.SetupStep.Complete);
        }
    }

    public void failedNoButtonClick(View view) {
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiFailedScreen, "No");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiFailedScreen, "No");
        }
        showStep(ControllerSetupPresenter.SetupStep.Complete);
    }

    /**
     * Clears the cancelled flag that onCancelling sets, then asks the presenter to look for the
     * controller again.
     */
    public void failedYesButtonClick(View view) {
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiFailedScreen, "Yes");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiFailedScreen, "Yes");
        }
        showProgressDialog(getString(R.string.lookingForController));
        presenter.setIsCancelled(false);
        presenter.onRetryController(this);
    }

    /**
     * When presenter.onDeleteController returns false, the flag is reset and the activity finishes
     * here. When it returns true, this method leaves the activity open.
     */
    public void startOverButtonClick(View view) {
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiErrorScreen, "Start Over");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiErrorScreen, "Start Over");
        }
        setResult(RESULT_CANCELED);
        if (!presenter.onDeleteController()) {
            controllerAlreadySetup = false;
            finish();
        }
    }

    /**
     * Unlike failedYesButtonClick, this leaves the cancelled flag as it is before retrying.
     */
    public void tryAgainButtonClick(View view) {
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiTryAgainScreen, "Try Again");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiTryAgainScreen, "Try Again");
        }
        showProgressDialog(getString(R.string.lookingForController));
        presenter.onRetryController(this);
    }

    public void tryCancelButtonClick(View view) {
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiTryAgainScreen, "Cancel");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiTryAgainScreen, "Cancel");
        }
        showStep(ControllerSetupPresenter.SetupStep.Complete);
    }

    public void setBleDisconnected(boolean b) {
        bleDisconnected = b;
    }

    /**
     * handleRpcCall later turns a GET_EXPORT_TOKEN result into the storage permission check and
     * then sendSetupEmail.
     */
    public void emailYesButtonClick(View view) {
        showProgressDialog(getString(R.string.requestingSecurityToken));
        presenter.onSendingEmail();
    }

    public void emailNoButtonClick(View view) {
        ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupEmailScreen, "no email created");
        showStep(ControllerSetupPresenter.SetupStep.Complete);
    }

    // FRAGMENT SUPPORT
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Reloads the controller from ControllerManager by id, so the presenter holds the copy updated
     * by the template; if none is found, the old one is kept. Next is re-enabled and the success
     * dialog is posted.
     */
    private void onLoadComplete() {
        Log.d("ControllerSetupActivity", "loadComplete");
        controllerId = presenter.getController().getId();
        // get the newest controller for updates
        RBController controller = ControllerManager.getInstance().getController(controllerId);
        if (controller != null) {
            presenter.setController(controller);
        }
        binding.topToolbar.saveButton.setEnabled(true);
        runOnUiThread(() -> showLoadComplete());
    }

    /**
     * Checks only the length. "" gives completeAllFields, "abc" (3 characters) gives the
     * 8-character message, and "abcdefgh" returns null, meaning valid.
     */
    public String validatePassword(String controllerNetworkName) {
        if (controllerNetworkName.length() == 0) {
            return getString(R.string.completeAllFields);
        } else if (controllerNetworkName.length() < 8) {
            return getString(R.string.passwordsChars, 8);
        }
        return null;
    }

    /**
     * Sets only the properties listed for the step; everything else keeps its earlier state, and
     * steps not listed leave the toolbar unchanged. For example, after Complete hides the cancel
     * button, Password shows Next but does not bring cancel back.
     */
    protected void updateButtons() {
        switch (setupStep) {
            case Wifi:
                binding.topToolbar.cancelButton.setVisibility(View.VISIBLE);
                binding.topToolbar.saveButton.setVisibility(View.VISIBLE);
                break;
            case WifiYesNo:
                binding.topToolbar.saveButton.setVisibility(View.INVISIBLE);
                break;
            case Password:
                binding.topToolbar.saveButton.setVisibility(View.VISIBLE);
                break;
            case Complete:
                binding.topToolbar.cancelButton.setVisibility(View.INVISIBLE);
                binding.topToolbar.saveButton.setVisibility(View.VISIBLE);
                binding.topToolbar.saveButton.setText(getString(R.string.done));
                break;
            case Intro2:
                binding.topToolbar.cancelButton.setText(getString(R.string.back));
                binding.topToolbar.saveButton.setText(nextLabel);
                // With the stick connected, the back button is hidden. In BLE mode without a
                // stick, Next is hidden because the user picks a device from the list.
                if (stickConnected) {
                    binding.topToolbar.cancelButton.setVisibility(View.INVISIBLE);
                    binding.topToolbar.saveButton.setVisibility(View.VISIBLE);
                } else if(isBleSetup){
                    binding.topToolbar.saveButton.setVisibility(View.INVISIBLE);
                }else{
                    binding.topToolbar.saveButton.setVisibility(View.VISIBLE);
                    binding.topToolbar.saveButton.setEnabled(true);
                }
                break;
            case Intro1:
                binding.topToolbar.cancelButton.setText(getString(R.string.cancel));
                break;
            case Intro3:
                binding.topToolbar.saveButton.setVisibility(View.INVISIBLE);
                break;
            case Intro4:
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
            case Email:
                binding.topToolbar.cancelButton.setVisibility(View.VISIBLE);
                binding.topToolbar.saveButton.setVisibility(View.INVISIBLE);
                break;
            case Name:
                binding.topToolbar.cancelButton.setText(getString(R.string.back));
                binding.topToolbar.saveButton.setText(nextLabel);
                binding.topToolbar.saveButton.setVisibility(View.VISIBLE);
                break;
            case LedStatus:
                binding.topToolbar.cancelButton.setVisibility(View.INVISIBLE);
                binding.topToolbar.saveButton.setVisibility(View.INVISIBLE);
                break;
            case Hotspot:
                binding.topToolbar.cancelButton.setText(getString(R.string.back));
                binding.topToolbar.saveButton.setText(nextLabel);
                binding.topToolbar.cancelButton.setEnabled(true);
                binding.topToolbar.saveButton.setEnabled(true);
                binding.topToolbar.saveButton.setVisibility(View.VISIBLE);
                binding.topToolbar.cancelButton.setVisibility(View.VISIBLE);
                break;
            case Zip:
                binding.topToolbar.cancelButton.setText(getString(R.string.back));
                binding.topToolbar.saveButton.setText(nextLabel);
                binding.topToolbar.cancelButton.setEnabled(true);
                binding.topToolbar.saveButton.setEnabled(true);
                break;
            default:
                break;
        }

    }

    /**
     * Same exact-match lookup as scanForNetwork, but without side effects: no Wi-Fi prompt, no
     * presenter call and no change to Next. It returns false without fine-location permission or
     * when no result matches.
     */
    public boolean isNetworkInScan(String networkSsid) {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if(result != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        ScanResult foundNetwork = null;

            if(this.scanResults == null){
                scanResults = wifiManager.getScanResults();
            }
            if(this.scanResults != null) {
                for (ScanResult scanResult : (List<ScanResult>) scanResults) {
                    if (scanResult.SSID.contains("ZALTATRO")) {
                        Log.d("WifiInfo::checkScanForWifi", "Detected WiFi Network: " + scanResult.SSID);
                        if (scanResult.SSID.equals(networkSsid)) {
                            Log.d("WifiInfo::checkScanForWifi", "Detected WiFi Network: " + scanResult.SSID + " matches desired one!");
                            foundNetwork = scanResult;
                            break;
                        }
                    }
                }
            }
        if(foundNetwork !=null){
            return true;
        }else {return false;}
    }

    /**
     * Builds a fresh fragment, records it in fragmentsByStep, gives it the presenter's controller
     * if it is a ControllerBaseFragment, and pushes it under its class simple name. Revisiting a
     * step therefore adds another back-stack entry. Exceptions go to analytics, and by then
     * setupStep has already changed.
     */
    protected void showStep(ControllerSetupPresenter.SetupStep step) {
        try {
            setupStep = step;
            Fragment frag = createStepFragment(setupStep);
            fragmentsByStep.put(setupStep, frag);
            RBController controller = presenter.getController();
            if (controller != null && frag instanceof ControllerBaseFragment) {
                ControllerBaseFragment baseFragment = (ControllerBaseFragment) frag;
                baseFragment.setController(controller);
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            String name = frag.getClass().getSimpleName();
            if (!fragmentHostAttached) {
                t.add(R.id.fragmentLayout, frag, name);
                t.addToBackStack(name);
                fragmentHostAttached = true;
            } else {
                t.replace(R.id.fragmentLayout, frag, name);
                t.addToBackStack(name);
            }
            t.commit();
            // Pending transactions run right away only when state is not saved, so the new
            // fragment is in place before the toolbar update and the step actions below.
            if (!fm.isStateSaved()) {
                fm.executePendingTransactions();
            }

            binding.scrollView.scrollTo(0, 0);
            updateButtons();
            //make sure when you go into ssid screen it is enabled again
            binding.topToolbar.saveButton.setEnabled(true);
            // Entering Wifi shows the help text. Complete in BLE mode posts completeBleSetup plus
            // a 10000 ms timer that closes the progress dialog. Complete in Wi-Fi mode asks for
            // the firmware version instead.
            if (setupStep == ControllerSetupPresenter.SetupStep.Wifi) {
                showHelpDialog(getString(R.string.wifiModeHelp));
            } else if (setupStep == ControllerSetupPresenter.SetupStep.Complete && isBleSetup) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(()->this.completeBleSetup());
                new Handler(Looper.getMainLooper()).postDelayed(this::cancelProgressNow, 10000);
            } else if (setupStep == ControllerSetupPresenter.SetupStep.Complete) {
                presenter.onFirmwareVersionRequest();
            }
        } catch (Exception exception) {
            ZaltaTro.sendAnalyticsException(TAG, "addFragment", exception);
        }
    }

    /**
     * Marks the presenter as cancelled and re-enables both toolbar buttons, so the user can act
     * again.
     */
    @Override
    protected void onCancelling() {
        super.onCancelling();
        presenter.setIsCancelled(true);
        binding.topToolbar.saveButton.setEnabled(true);
        binding.topToolbar.cancelButton.setEnabled(true);
    }

    /**
     * Request code 10 jumps to Complete, with a Done label and no cancel button. Any other
     * successful result checks the "templateToLoad" preference, where "templateNameNotSet" means
     * nothing is pending. The key is reset before the dialog is shown, so each template is offered
     * only once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult requestCode " + requestCode);
        if (requestCode == 10) {
            binding.topToolbar.cancelButton.setVisibility(View.GONE);
            binding.topToolbar.saveButton.setText(getString(R.string.done));
            showStep(ControllerSetupPresenter.SetupStep.Complete);
        } else {
            if (resultCode == RESULT_OK) {
                String template = preferences.getString("templateToLoad", "templateNameNotSet");
                if (!template.equals("templateNameNotSet")) {
                    //clear it up afterwards
                    preferences.edit().putString("templateToLoad", "templateNameNotSet").apply();
                    runOnUiThread(() -> loadTemplateSafely(template));
                }
            }
        }
    }

    @Override
    public void showPasswordStep() {
        cancelProgressDialog();
        runOnUiThread(() -> showPasswordStepNow());
    }

    /**
     * Commands arriving while the activity is not resumed are dropped, not queued.
     */
    @Override
    public void onSipCommand(SIPCommandKeys command) {
        if (!resumed) {
            return;
        }
        runOnUiThread(() -> onStationsRequest(command));
    }

    /**
     * Reset page
     */
    public void ledGreenButtonClick(View view) {
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiLedStatusScreen, "Green Only");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiLedStatusScreen, "Green Only");
        }
        // Green only leads to WifiTryAgain, red and green to WifiFailed, and anything else to
        // WifiError. onBackPressed ignores back on all three of these steps.
        showStep(ControllerSetupPresenter.SetupStep.WifiTryAgain);
    }

    public void ledRedButtonClick(View view) {
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiLedStatusScreen, "Red and Green");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiLedStatusScreen, "Red and Green");
        }
        showStep(ControllerSetupPresenter.SetupStep.WifiFailed);

    }

    public void ledOtherButtonClick(View view) {
        if (presenter.getController() != null) {
            ZaltaTro.sendAnalyticsEvent(presenter.getController(), AnalyticsScreens.setupWifiLedStatusScreen, "None of above");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiLedStatusScreen, "None of above");
        }
        showStep(ControllerSetupPresenter.SetupStep.WifiError);
    }


    /**
     * Serializes the controller with the stored export token and runs the email task. Any
     * exception replaces the queued errors with the single export-failure message and shows it.
     */
    protected void sendSetupEmail() {
        ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupEmailScreen, "start email client");
        String subject = getString(R.string.setupEmailSubject);
        String emailBody = getString(R.string.setupEmailBody);
        String lang = getString(R.string.lang);

        try {
            SerializedRBController serializedRBController = presenter.onStartingEmail(exportToken);
            EmailControllerTask task = new EmailControllerTask(this, serializedRBController, subject, emailBody, lang, 10);
            task.execute();
        } catch (Exception ex) {
            InputValidator.clearErrors();
            InputValidator.addError(getString(R.string.exportFailGeneral));
            showCommunicationError();
        }
    }

    /**
     * API 33 and later ask for READ_MEDIA_AUDIO, and older versions ask for
     * WRITE_EXTERNAL_STORAGE. If the permission is already granted, the email is sent now.
     * Otherwise the answer arrives in onRequestPermissionsResult under storageRequestCode, because
     * this uses the platform request rather than the launcher.
     */
    private void requestStoragePermission() {
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, storageRequestCode);
        } else {
            sendSetupEmail();
        }
    }

    @Override
    public void onFailedToReconnect(String message) {
        Log.d(TAG," onFailedToReconnect");
        cancelProgressDialog();
        showCommunicationFailureDialog(message);
    }

    /**
     * The controller argument is not used; the firmware is read from a raw resource.
     */
    @Override
    public void onNeedsFirmwareUpdateISK(RBController controller) {
        runOnUiThread(() -> startFirmwareUpdate());
    }

    private void loadTemplateSafely(String template) {
        try {
            showSaveTemplateDialog(template);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK dismisses the dialog and sends the template; No only dismisses it.
     */
    private void showSaveTemplateDialog(String str) {
        Log.d("ControllerSetupActivity", "saveCompleteApplyTemplate");
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog_Rain)
                .setTitle(getString(R.string.save_complete))
                .setMessage(getString(R.string.save_complete_message))
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> confirmSaveTemplate(str, dialog, which))
                .setNegativeButton(getString(R.string.no), (dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    private void confirmSaveTemplate(String template, DialogInterface dialog, int which) {
        dialog.dismiss();
        sendTemplate(template);
    }

    /**
     * Picks the staging firmware resource when Config reports the staging environment, and the
     * default one otherwise. Its stream is passed, together with a temporary file in the app's
     * files directory, to the presenter's upload.
     */
    private void startFirmwareUpdate() {
        int temp = UniversalConstants.ISK_FIRMWARE_IMAGE_RESOURCE_SRG;
        if (Config.appEnvironment == Config.AppEnvironment.STAGING) {
            temp = UniversalConstants.ISK_FIRMWARE_IMAGE_RESOURCE_SRG_STAGING;
        }
        InputStream inputStream = getResources().openRawResource(temp);
        File tempFirmwareUpdateFile = new File(getFilesDir() + File.separator + "temp_firmware_data.enc");
        updateFirmwareOnHttp(tempFirmwareUpdateFile, inputStream);
    }

    /**
     * If a progress dialog already exists, it sets the progress and shows the message without a
     * cancel option. Otherwise it first creates a dialog with a horizontal bar and the custom
     * progress drawable.
     */
    private void updateFirmwareProgress(int progress, String message) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
            progressDialog.setCancelable(false);
            showProgressDialog(message, false);
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progressbar_states));
            showProgressDialog(message);
        }
    }

    /**
     * The progress dialog is shown before applyTemplate changes its message.
     */
    private void sendTemplate(String template) {
        showProgressDialog(getString(R.string.sending_to_controller), true);
        applyTemplate(template);
    }

    private void showNameStepNow() {
        showStep(ControllerSetupPresenter.SetupStep.Name);
    }

    private void showWifiYesNoNow() {
        showStep(ControllerSetupPresenter.SetupStep.WifiYesNo);
    }

    private void showZipStep() {
        showStep(ControllerSetupPresenter.SetupStep.Zip);
    }

    private void showWifiStepNow() {
        showStep(ControllerSetupPresenter.SetupStep.Wifi);
    }

    /**
     * Cancels the progress dialog before the error; showError cancels it again.
     */
    private void showWifiFailedNow() {
        cancelProgressDialog();
        showError(getString(R.string.wifiConnectFailed));
    }

    private void showUnknownErrorNow() {
        cancelProgressDialog();
        showError(getString(R.string.unknownError));
    }

    private void showPasswordStepNow() {
        showStep(ControllerSetupPresenter.SetupStep.Password);
    }

    private void showLedStatusNow() {
        cancelProgressDialog();
        showStep(ControllerSetupPresenter.SetupStep.LedStatus);
    }

    private void checkValidationErrors() {
        if (InputValidator.hasErrors()) {
            showCommunicationError();
        }
    }

    private void showConnectingProgress() {
        showProgressWithCancel(getString(R.string.connecting), true);
    }

    /**
     * A failed scan keeps any older cached list and fills the cache only when it is empty.
     */
    private void onScanFailure() {
        if (wifiManager != null) {
            Log.d(TAG, "Getting wifiScan results on scanFailure!");
            if (scanResults == null) {
                scanResults = wifiManager.getScanResults();
            }
        }
    }

    /**
     * A successful scan always replaces the cache.
     */
    private void onScanSuccess() {
        if (wifiManager != null) {
            Log.d(TAG, "Getting wifiScan results on scanSuccess!");
            scanResults = wifiManager.getScanResults();
        }
    }

    ///////////////////////
    // Permission Handling methods
    /////////////////////////

    private void checkPermissionsThen( ControllerSetupPresenter.SetupStep step) {
        // Stores the step first, because the launcher answers asynchronously. Below API 31 only
        // location is requested; from API 31 the Bluetooth connect and scan permissions are added.
        pendingStep = step;
        if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.S){ //Android 11 or less
            requestLocationPermissions(step);
        }else{
            requestBlePermissions(step);
        }
    }

    /**
     * Launches only the permissions still missing. If none is missing, it continues with the step
     * synchronously.
     */
    private void requestBlePermissions(ControllerSetupPresenter.SetupStep step) {
        List<String> permissionsNeeded = new ArrayList<>();
        if (!isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!isGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (!isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        if (!permissionsNeeded.isEmpty()) {
            permissionLauncher.launch(permissionsNeeded.toArray(new String[0]));
        } else {
            proceedAfterPermissions(step);
        }
    }

    /**
     * Asks for both location permissions together, even if one of them is already granted.
     */
    private void requestLocationPermissions(ControllerSetupPresenter.SetupStep step) {
        boolean hasFine = isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasCoarse = isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (hasFine && hasCoarse) {
            proceedAfterPermissions(step);
        } else {
            String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            permissionLauncher.launch(perms);
        }
    }

    private boolean isGranted(String perm) {
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any denial runs onPermissionDenied for the pending step.
     * EasyPermissions.somePermissionDenied is true when the system would show a rationale. In that
     * case, each group still missing, location and, from API 31, Bluetooth, can open its own
     * settings dialog.
     */
    private void onPermissionResult(Map<String, Boolean> permissionsResult) {
        List<String> denied = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : permissionsResult.entrySet()) {
            if (!entry.getValue()) {
                denied.add(entry.getKey());
            }
        }
        if (denied.isEmpty()) {
            proceedAfterPermissions(pendingStep);
        } else {
            onPermissionDenied(pendingStep);
            if (EasyPermissions.somePermissionDenied(this, denied.toArray(new String[0]))) {
                if (denied.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||denied.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                    if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (EasyPermissions.somePermissionDenied(this, perms)) {
                            new AppSettingsDialog.Builder(this).build().show();

                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    String[] bluetoothPermissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                    if (!EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)) {
                        if (EasyPermissions.somePermissionDenied(this, bluetoothPermissions)) {
                            new AppSettingsDialog.Builder(this).build().show();
                        }
                    }
                }
            } else {
              // When no rationale applies, the system settings dialog is offered.
              new AppSettingsDialog.Builder(this).build().show();
            }
        }
    }

    /**
     * Intro1 on API 29 and later marks Wi-Fi as pending and asks the presenter to connect to the
     * user's Wi-Fi; older versions go straight to Intro2. Intro2 starts a BLE scan in BLE mode
     * while no stick is connected, and otherwise connects to the stick. Other steps are ignored.
     */
    private void proceedAfterPermissions(ControllerSetupPresenter.SetupStep step) {
        switch (step) {
            case Intro1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    this.wifiPending = true;
                    presenter.connectToYourWifi(false);
                } else {
                    showStep(ControllerSetupPresenter.SetupStep.Intro2);
                }
                break;
            case Intro2:
                if (isBleSetup && !stickConnected) {
                    presenter.startBleScan();
                } else {
                    presenter.onConnectToStick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A denial on Intro1 still sets wifiPending and re-enables Next, so the user can try again.
     * Intro2 needs no action.
     */
    private void onPermissionDenied(ControllerSetupPresenter.SetupStep step) {
        switch (step) {
            case Intro1:
                wifiPending = true;
                enableNextButton();
                break;
            case Intro2:
                break;
            default:
                Log.d("AfterPermissionDenied", "default step not matched");
                break;
        }
    }
    ///////
    // Fragment Support
    ///////

    public Fragment createStepFragment(ControllerSetupPresenter.SetupStep stepName) {

        // Returns a new fragment on each call, so showStep never reuses one. Name is skipped in
        // Wi-Fi mode for a controller whose isISKController() is true and which is reached over
        // its access point: the controller id is stored under "automatically_tap_card", the
        // expiration is changed, the serial number is requested, and null is returned. Unknown
        // steps get DefaultSetupFragment.
        Fragment fragment;
        switch (stepName) {
            case Name:
                if (!isBleSetup() && getController().isISKController() && RPCRequestManager.getInstance().isControllerOnAP()) {
                    //bypass the controller name screen, we already filled this up from ISKController
                    SharedPreferences.Editor preferenceEditor = preferences.edit();
                    long uniqueId = presenter.getController().getId();
                    preferenceEditor.putLong("automatically_tap_card", uniqueId);
                    preferenceEditor.apply();
                    presenter.getController().expiration = -1;
                    presenter.onRequestSerialNumber();
                    fragment = null;
                } else {
                    fragment = new ControllerNameFragment(this, presenter.getController(), isBleSetup);
                }
                break;
            case Intro3:
                fragment = new NoNetworksFragment();
                break;
            case WifiError:
                fragment = new WifiErrorFragment();
                break;
            case WifiTryAgain:
                fragment = new SetupTryAgainFragment();
                break;
            case Intro2:
                if (isBleSetup && !stickConnected) {
                    fragment = new BleScanFragment();
                } else {
                    fragment = new ControllerIntroFragment();
                }
                break;
            case Password:
                fragment = new ControllerPasswordFragment();
                break;
            case Zip:
                fragment = new ZipCodeSetupFragment();
                break;
            case Complete:
                fragment = new ControllerSetupCompleteFragment();
                break;
            case Wifi:
                fragment = new SetupWifiFragment();
                break;
            case WifiFailed:
                fragment = new WifiTryAgainFragment();
                break;
            case WifiYesNo:
                fragment = new WifiYesNoFragment();
                break;
            case LedStatus:
                fragment = new LedStatusSetupFragment();
                break;
            case Hotspot:
                fragment = new HotspotSetupFragment();
                break;
            case Email:
                fragment = new ControllerSetupEmailFragment();
                break;
            case Intro4:
                fragment = new MultipleNetworksFragment();
                break;
            default:
                fragment = new DefaultSetupFragment();
                break;
        }

        return fragment;

    }


    /**
     * Any exception while closing the progress dialog or building the dialog is only printed.
     */
    private void showLoadFailed() {
        try {
            cancelProgressDialog();
            showZaltatroTwoDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable. The positive button deinitializes BleSolemActivityManager before opening the
     * store page, while close only cancels the dialog.
     */
    private void showZaltatroTwoDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialogTitleZaltatroTwoPointOh));
        builder.setMessage(getString(R.string.dialogMessageOnlyRBTwoPointOh)).setCancelable(false);

        builder.setPositiveButton(getString(R.string.zaltatroTwoPointOh), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                BleSolemActivityManager.deinitialize();

                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.zaltatro.zaltatro2");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        });
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showLoadComplete() {
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_App_MaterialAlertDialog_Rain)
                .setTitle(getString(R.string.load_complete))
                .setMessage(getString(R.string.success_loading))
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> dismissTemplateDialog(dialog, which))
                .show();
    }

    private static void dismissTemplateDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    private void onTemplateUpdated() {
        try {
            cancelProgressDialog();
            onLoadComplete();
        } catch (Exception exception) {
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "updatedFromRPCCall", exception);
        }
    }

    /**
     * Looks the template up by name and sends it for the presenter's current controller.
     * Completion comes back through updatedFromRPCCall.
     */
    private void applyTemplate(String template) {
        setProgressDialogMessage(getString(R.string.sending_to_controller));
        ScheduleTemplate templateToSend = templatePresenter.getSelectedTemplate(template);
        templatePresenter.setController(presenter.getController());
        templatePresenter.updateControllerWithTemplate(templateToSend);
    }

    /**
     * Fills at most the first four slots; extra templates are ignored, and unused slots keep their
     * default label and state. For example, two templates enable and rename slots 1 and 2, while
     * slots 3 and 4 keep their default labels ending in 3 and 4. A null list changes nothing.
     */
    @Override
    public void getScheduleTemplateList(ArrayList<ScheduleTemplate> scheduleTemplateList) {

        final Context context = this;
        if (scheduleTemplateList != null) {
            int numberOfTemplates = scheduleTemplateList.size();

            for (int i = 0; i < numberOfTemplates; i++) {
                if (i == 0) {
                    binding.template1TextView.setTextColor(ContextCompat.getColor(context, R.color.apptheme_color));
                    binding.template1TextView.setEnabled(true);
                    binding.template1TextView.setText(scheduleTemplateList.get(i).getTemplateName());
                    template1Name = scheduleTemplateList.get(i).getTemplateName();
                }
                if (i == 1) {
                    binding.template2TextView.setTextColor(ContextCompat.getColor(context, R.color.apptheme_color));
                    binding.template2TextView.setEnabled(true);
                    binding.template2TextView.setText(scheduleTemplateList.get(i).getTemplateName());
                    template2Name = scheduleTemplateList.get(i).getTemplateName();
                }
                if (i == 2) {
                    binding.template3TextView.setTextColor(ContextCompat.getColor(context, R.color.apptheme_color));
                    binding.template3TextView.setEnabled(true);
                    binding.template3TextView.setText(scheduleTemplateList.get(i).getTemplateName());
                    template3Name = scheduleTemplateList.get(i).getTemplateName();
                }
                if (i == 3) {
                    binding.template4TextView.setTextColor(ContextCompat.getColor(context, R.color.apptheme_color));
                    binding.template4TextView.setEnabled(true);
                    binding.template4TextView.setText(scheduleTemplateList.get(i).getTemplateName());
                    template4Name = scheduleTemplateList.get(i).getTemplateName();
                }
            }
        }
    }


    /**
     * Only the DONE update type triggers any action, and the int argument is ignored.
     */
    @Override
    public void updatedFromRPCCall(LoadTemplatePresenter.UpdateType updateType, int i) {
        if (updateType == LoadTemplatePresenter.UpdateType.DONE) {
            runOnUiThread(() -> onTemplateUpdated());
        }
    }

    /**
     * Returns null when no fragment has the tag.
     */
    private SetupStepFragment findFragmentByTag(String aTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentByTag(aTag);
        return (SetupStepFragment) currentFragment;
    }

    private void handleCommFailure(String errorMessage) {
        try {
            cancelProgressDialog();
            showCommunicationFailureDialog(errorMessage);
        } catch (Exception exception) {
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "onRPCommunicationFailure", exception);
        }
    }

    /**
     * Shows a non-cancelable progress dialog and the Done label before the presenter finishes the
     * BLE setup. showStep also schedules this dialog to close after 10000 ms.
     */
    private void completeBleSetup() {
        showProgressDialog(getString(R.string.completingSetup), false);
        binding.topToolbar.saveButton.setText(getString(R.string.done));
        presenter.completeBleSetup();
    }

    /**
     * Each handled RPC moves the wizard on. SET_WIFI_PARAMS marks the stick connected, so Intro2
     * is rebuilt as ControllerIntroFragment; GET_AUTO_QUEUE_LIST opens WifiYesNo; GET_SCAN_RESULTS
     * opens Wifi. Unlisted calls do nothing.
     */
    private void handleRpcCall(RPCCall rpcCall, String s) {
        switch (rpcCall) {
            case SET_WIFI_PARAMS:
                cancelProgressDialog();
                stickConnected = true;
                showStep(ControllerSetupPresenter.SetupStep.Intro2);
                break;
            case GET_ZIP_CODE: {
                // From Name the Zip step follows, and from WifiFailed the Complete step follows.
                // In either case, a connected stick also starts a controller search.
                if (this.setupStep == ControllerSetupPresenter.SetupStep.Name) {
                    showZipStep();
                } else if (this.setupStep == ControllerSetupPresenter.SetupStep.WifiFailed) {
                    showStep(ControllerSetupPresenter.SetupStep.Complete);
                }
                if (stickConnected) {
                    showProgressDialog();
                    setProgressDialogMessage(getString(R.string.searching_for_controllers));
                    presenter.onRetryController(this);
                }
                break;
            }
            case GET_EXPORT_TOKEN:
                cancelProgressDialog();
                try {
                    // A parse failure keeps the previous token but still goes on to the permission
                    // check and the email.
                    exportToken = new JSONObject(s).getLong("ExportToken");
                } catch (JSONException e) {
                }
                requestStoragePermission();
                break;
            case GET_AUTO_QUEUE_LIST:
                cancelProgressDialog();
                showWifiYesNoNow();
                break;
            case GET_SCAN_RESULTS:
                cancelProgressDialog();
                showWifiStepNow();
                break;
            default:
                break;
        }
    }

    /**
     * Only queues the message. A true argument also sets controllerAlreadySetup, so a later cancel
     * on the first step finishes without presenter.onCancel.
     */
    private void handleAlreadySetup(boolean controllerSetup) {
        cancelProgressDialog();
        if (controllerSetup) {
            controllerAlreadySetup = true;
            InputValidator.addError(getString(R.string.controllerAlreadySetup));
        } else {
            InputValidator.addError(getString(R.string.errMismatchSameType));
        }
    }

    /**
     * OK asks for location again under locationRequestCode, whose answer reaches
     * onRequestPermissionsResult. Cancel shows an explanation dialog.
     */
    private void showLocationRationale() {
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setMessage(getString(R.string.requestLocationPermission));
        dialog.setCancelable(true);
        dialog.setPositiveButton(getResources().getString(R.string.ok),
                (dialog1, id) -> requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode));

        dialog.setNegativeButton(getResources().getString(R.string.cancel),
                (dialog12, id) -> showCustomDialog("Location permission denied", getString(R.string.requestLocationPermission)));

        androidx.appcompat.app.AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Success marks the presenter as updating firmware; wifiStateReceiver then connects to the
     * stick when Wi-Fi connects while the controller is on its access point. Failure on an
     * ISK-type controller stores major version 2 and minor version 107 in its info and saves it.
     * Both paths re-enable Next and close the dialogs.
     */
    private void handleFirmwareResult(boolean success) {
        if (success) {
            presenter.setIsUpdatingFirmware(true);
            cancelProgressDialog();
        } else {
            if (presenter.getController().getType().isISKController()) {
                presenter.getController().getControllerInfo().majorFirmwareVersion = 2;
                presenter.getController().getControllerInfo().minorFirmwareVersion = 107;
                ControllerManager.getInstance().updateController(presenter.getController());
            }
            cancelProgressDialog();
        }
        enableNextButton();
        cancelErrorDialog();
    }

    /**
     * The access-point check comes first: a setup not on the access point goes to WifiFailed
     * whatever the email flag says. Otherwise, no email needed gives Complete, and a needed email
     * gives Email.
     */
    private void showAfterWifiStep(boolean isZaltatroAp, boolean needEmail) {
        if (!isZaltatroAp) {
            showStep(ControllerSetupPresenter.SetupStep.WifiFailed);
        } else if (!needEmail) {
            showStep(ControllerSetupPresenter.SetupStep.Complete);
        } else {
            showStep(ControllerSetupPresenter.SetupStep.Email);
        }
        cancelProgressDialog();
    }

    /**
     * Runs 30 s after onWifiReset. On the Hotspot step it marks the stick connected. On API 29 and
     * later it connects to the stick if the phone is on this controller's access point, and
     * otherwise asks the presenter to reconnect to the user's Wi-Fi; older versions show Intro2.
     * On any other step it shows a connecting dialog and lets the presenter reconnect.
     */
    private void onHotspotReset() {
        if (setupStep == ControllerSetupPresenter.SetupStep.Hotspot) {
            cancelProgressDialog();
            stickConnected = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (RPCRequestManager.getInstance().isControllerOnAP(presenter.getController().getControllerInfo().getNetworkInfo().macAddress)) {
                    InputValidator.clearErrors();
                    presenter.onConnectToStick();
                } else {
                    presenter.connectToYourWifi(true);

                }
            } else {
                showStep(ControllerSetupPresenter.SetupStep.Intro2);
            }
        } else { //step other than Hotspot
            runOnUiThread(() -> showConnecting());
            presenter.onConnectAfterReset();
        }
    }

    private void showConnecting() {
        showProgressDialog(getString(R.string.connecting));
    }

    private void enableNextNow() {
        binding.topToolbar.saveButton.setEnabled(true);
    }

    private void declineWeakSignal(DialogInterface dialog, int id) {
        binding.topToolbar.saveButton.setEnabled(true);
    }

    /**
     * Sends the parameters directly, without the connectivity checks in saveButtonClick.
     */
    private void confirmWeakSignal(SetupWifiFragment fragment5, DialogInterface dialog, int id) {
        presenter.setSSID(wifiSsid, fragment5.getPassword(), fragment5.getTimeoutMinutes());
        showProgressDialog(getString(R.string.settingWifiParameters), false);
    }

    /**
     * Runs from the show listener, when getButton no longer returns null; both buttons get the
     * same green color.
     */
    private void styleWifiDialog(DialogInterface dialog) {
        AlertDialog alertdialog = (AlertDialog) dialog;
        Button negativeButton = alertdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.rbGreen));

        Button positiveButton = alertdialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.rbGreen));
    }

    /**
     * Same guard as showHelpDialog, but this dialog carries a title.
     */
    private void showCustomDialogNow(String title, String message) {
        cancelProgressDialog();
        binding.topToolbar.saveButton.setEnabled(true);
        if (currentDialog == null || !currentDialog.isShowing()) {
            if (!isFinishing()) {
                currentDialog = new HelpDialog(this, title, Arrays.asList(message));
                currentDialog.show();
            }
        }
    }

    private void showErrorDialog(String errorMessage) {
        binding.topToolbar.saveButton.setEnabled(true);
        if (currentDialog == null || !currentDialog.isShowing()) {
            if (!isFinishing()) {
                currentDialog = new HelpDialog(this, Collections.singletonList(errorMessage));
                currentDialog.show();
            }
        }
    }

    /**
     * The progress dialog's cancel drops the current device, restarts the BLE scan and dismisses
     * the dialog, returning the user to the device list.
     */
    private void cancelBleScan(DialogInterface dialog, int which) {
        presenter.disconnectFromBleDevice();
        presenter.startBleScan();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Does nothing unless the inherited interactive flag is set, and it reuses any existing
     * dialog. getButton returns null until the dialog has been created, so setButton adds the
     * cancel button on an early call; later calls only change the button's visibility.
     */
    private void showProgressNow(String message, boolean showCancel) {
        try {
            if (isActivityInteractive) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                }
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                View cancelButton = progressDialog.getButton(Dialog.BUTTON_NEGATIVE);
                if (showCancel) {
                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.VISIBLE);
                    } else {
                        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> cancelBleScan(dialog, which));
                    }
                } else {
                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.INVISIBLE);
                    }
                }
                progressDialog.show();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shows every error queued in InputValidator. The list is not cleared here, so callers clear
     * it before validating.
     */
    public void showCommunicationError() {
        cancelProgressDialog();
        runOnUiThread(() -> showCommunicationDialog());
    }

    private void showCommunicationDialog() {
        binding.topToolbar.saveButton.setEnabled(true);
        if (currentDialog == null || !currentDialog.isShowing()) {
            if (!isFinishing()) {
                currentDialog = new HelpDialog(this, InputValidator.errors);
                currentDialog.show();
            }
        }
    }

    /**
     * Exists as a method reference for the delayed close scheduled in showStep.
     */
    private void cancelProgressNow() {
        cancelProgressDialog();
    }

    /**
     * Lifecycle Methods
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the view and picks the presenter for the mode. It then either shows the first
        // step or, after recreation, restores the step and controller. The receivers are
        // registered on each create and unregistered in onDestroy.
        super.onCreate(savedInstanceState);
        binding = ActivityControllerSetupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        templatePresenter = new LoadTemplatePresenterImpl(this);
        Intent intent = getIntent();
        isBleSetup = intent.getBooleanExtra(bleProvisioningExtra, false);

        if (isBleSetup) {
            presenter = new ControllerSetupBlePresenterImpl(this);
        } else {
            presenter = new ControllerSetupPresenterImpl(this);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        nextLabel = getString(R.string.next);

        binding.template1TextView.setText(getString(R.string.template) + " 1");
        binding.template2TextView.setText(getString(R.string.template) + " 2");
        binding.template3TextView.setText(getString(R.string.template) + " 3");
        binding.template4TextView.setText(getString(R.string.template) + " 4");

        binding.topToolbar.toolbarTitle.setText(getString(R.string.setupController));
        binding.topToolbar.saveButton.setText(nextLabel);
        binding.topToolbar.cancelButton.setOnClickListener(this::cancelButtonClick);
        binding.topToolbar.saveButton.setOnClickListener(this::saveButtonClick);
        fragmentsByStep = new HashMap();
        if (savedInstanceState == null) {
            if (isBleSetup) {
                showStep(ControllerSetupPresenter.SetupStep.Intro2);
            } else {
                showStep(ControllerSetupPresenter.SetupStep.Intro1);
            }
        } else {
            // A missing key falls back to the step whose value is 1.
            setupStep = ControllerSetupPresenter.SetupStep.setupStepForValue(savedInstanceState.getInt("setup_step", 1));
            String macAddress = savedInstanceState.getString("mac_address");
            if (macAddress != null && !macAddress.isEmpty()) {
                // Restored fragments are matched to steps through their own setupStep and handed
                // the reloaded controller. If no controller can be loaded, the map stays empty.
                presenter.loadControllerByMacAddress(macAddress);

                RBController controller = presenter.getController();
                if (controller != null) {
                    try {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                            String tag = fragmentManager.getBackStackEntryAt(i).getName();
                            Fragment aFragment = getSupportFragmentManager().findFragmentByTag(tag);
                            SetupStepFragment baseFragment = (SetupStepFragment) aFragment;
                            if (baseFragment != null) {
                                baseFragment.setController(controller);
                                fragmentsByStep.put(baseFragment.setupStep, aFragment);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "caught: " + e);
                    }
                }
            }
            updateButtons();
            //make sure when you go into ssid screen it is enabled again
            binding.topToolbar.saveButton.setEnabled(true);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, filter);

        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(scanResultsReceiver, scanFilter);
        if (wifiManager == null) {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wifiStateReceiver);
        unregisterReceiver(scanResultsReceiver);

    }

    /**
     * When the flag was set after the last onPause, the next resume sends the user back one step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (isBleSetup && bleDisconnected) {
            bleDisconnected = false;
            this.onBackPressed();
        }
    }

    /**
     * Clears resumed so onSipCommand ignores commands, hides the spinner and drops the current
     * dialog. In BLE mode with the link lost, it disconnects, steps back once and clears the flag,
     * so onResume does not step back a second time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        binding.progressBar.setVisibility(View.GONE);
        if (currentDialog != null) {
            currentDialog.cancel();
            currentDialog = null;
        }
        if (isBleSetup && bleDisconnected) {
            presenter.disconnectFromBleDevice();
            cancelButtonClick(null);
            bleDisconnected = false;
        }
    }

    /**
     * Saves the controller's MAC and the step value. onCreate reads them back to reload the
     * controller and rebuild fragmentsByStep.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (presenter.getController() != null) {
            outState.putString("mac_address", presenter.getController().getControllerInfo().getNetworkInfo().getMacAddress());
        }
        outState.putInt("setup_step", setupStep.value);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setupStep.value = savedInstanceState.getInt("setup_step", 0);
    }

    /**
     * Handles requests made with the platform requestPermissions, not the launcher, and checks
     * only the first grant result. Location granted connects to the stick; location denied shows
     * the rationale again and re-enables Next. The BLE code starts the scan, or shows the
     * Bluetooth confirmation dialog, whose callbacks do nothing. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == storageRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendSetupEmail();
            } else {
                showCustomDialog(getString(R.string.permissionDenied), getString(R.string.exportFailPermission));
            }
        } else if (requestCode == locationRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.onConnectToStick();
            } else {
                showLocationRationale();
                binding.topToolbar.saveButton.setEnabled(true);
            }
        } else if (requestCode == bleRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.startBleScan();
            } else {
                PermissionDialogs.showBluetoothConfirmDialog(this, new ResultCallback() {
                    @Override
                    public void onResult(Object obj) {
                    }

                    @Override
                    public void onError(Object error) {
                    }
                }, null);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
