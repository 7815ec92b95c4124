/*
 * Shows one controller's settings as an expandable list of sections and passes the user's edits to
 * a presenter. The presenter, built in the constructor, is asked to load the controller in
 * onCreate and answers through onControllerLoaded. That callback builds the adapter, sets its
 * feature flags from the controller type, and installs a group click handler that decides which
 * sections may open. Callbacks that touch views are mostly posted with runOnUiThread before they
 * close the progress dialog or redraw the adapter. Saving first runs validation into the shared
 * InputValidator error list, then calls presenter.save, and a saved controller ends the screen
 * with RESULT_OK. The activity also runs an authorization-code sign-in through AppAuth, and
 * handles connected-home status, location picking and simulstation responses arriving from RPC.
 */
package com.zaltatro.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;

import net.openid.appauth.AuthorizationService;

import callbacks.ControllerSettingsCallbacks;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.ControllerSettingsPresenter;
import com.zaltatro.presenter.ControllerSettingsPresenterImplRF;
import com.zaltatro.presenter.LoadEditUniControllerClass;
import com.zaltatro.rainbirdlib.common.AuthRetryManager;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadType;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.FlowFirmwareDialogs;
import com.zaltatro.ui.uiHelpers.FormField;

import java.util.ArrayList;
import java.util.HashMap;

import com.zaltatro.ui.uiHelpers.FlumeAuthenticationActivity;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControllerSettingsActivity extends BaseActivity implements ControllerSettingsCallbacks, UpdateFromRPC {
    
    private static final String TAG = ControllerSettingsActivity.class.getSimpleName();
    /**
     * Request code passed to requestPermissions for the notification permission, both from the
     * group click dialog and from the rationale dialog's OK button.
     */
    private final int notificationRequestCode = 789;
    
    protected Button cancelButton;
    protected Button saveButton;
    private ExpandableListView expandableList;

    protected ControllerSettingsAdapter adapter;
    /**
     * One flag per visible group, allocated in onControllerLoaded once the adapter exists;
     * onGroupClicked reads and writes it, so it stays null until the controller has loaded.
     */
    protected boolean expandedGroups[];
    private final ControllerSettingsPresenter presenter;

    /**
     * True from a load until a communication failure, a refresh or a cancel clears it; together
     * with hasInitialized it decides whether onCancelling closes the screen.
     */
    private boolean connectionOk = true;
    /**
     * Set once refreshSettings has redrawn the adapter, and kept across recreation through the
     * saved instance state.
     */
    private boolean hasInitialized = false;

    public ControllerSettingsActivity() {
        // Created here rather than in onCreate, so the final field is set before any lifecycle
        // method runs; the presenter gets this activity as its callback target.
        presenter = new ControllerSettingsPresenterImplRF(this);
    }

    /**
     * Checks whether the controller requires a firmware update based on the version of the controller.
     *
     * @param controller the controller to check for updates
     * @return true if the controller requires a firmware update, false otherwise
     */
    private boolean needsFirmwareUpdate(RBController controller) {
        // Only for universal controllers or controllers that report their firmware
        if (!controller.getType().isUniversalBased() && !controller.getType().isReportFirmwareNonUniversal()) {
            return false;
        }
        // Two-wire controllers check every module and then the two-wire version, OR-ing the
        // results so one true sticks; for example, modules false and true with a two-wire result
        // of false still give true.
        if(controller.getType().isESP2WIRE()){
            boolean updateRequired = false;
            for(com.zaltatro.rainbirdlib.model.Module module : controller.getModules()){
                com.zaltatro.rainbirdlib.Solem.ble.Log.d(TAG,module.toString());
                updateRequired |= LoadEditUniControllerClass.checkModuleVersionForUpdate(module);
            }
            updateRequired |= LoadEditUniControllerClass.check2wireVersion(controller);

            return updateRequired;
        }
        // The remaining universal controllers use the ISK check or else the ME3 check; a type that
        // only reports firmware without being universal-based falls through to the final false.
        if (controller.getType().isUniversalBased()) {

            if(controller.getType().isISKController()){
                return LoadEditUniControllerClass.checkISKFWVersion(controller);
            }

            return LoadEditUniControllerClass.checkME3FWVersion(controller);
        }
        return false;
    }

    /**
     * Both bottom buttons always change together, with their text greyed while disabled so the
     * inactive state is visible.
     */
    private void setButtonsEnabled(boolean enable) {
        cancelButton.setEnabled(enable);
        saveButton.setEnabled(enable);
        if (enable) {
            cancelButton.setTextColor(Color.WHITE);
            saveButton.setTextColor(Color.WHITE);
        } else {
            cancelButton.setTextColor(Color.LTGRAY);
            saveButton.setTextColor(Color.LTGRAY);
        }
    }

    /**
     * Handles every header tap, because the listener set in onControllerLoaded consumes the event;
     * a group opens only where this method calls expandGroup, and tapping an open group always
     * collapses it. The branches are tested in order, so a temporary-access controller (expiration
     * not 0) tapping notifications gets the temporary-access dialog before any notification or
     * AP-mode check.
     */
    private void onGroupClicked(int groupPosition) {
        RBController controller = presenter.getController();
        // expandedGroups is indexed by the visible position, while the section checks use the
        // group's header id (0 info, 1 weather, 2 flow, 3 simulstations ... 7 connected home).
        int mappedGroupPosition = ControllerSettingsPresenterImplRF.settingsHeadersEnabled.get(groupPosition);
        if (this.expandedGroups[groupPosition]) {
            // Collapse the group
            this.expandableList.collapseGroup(groupPosition);
            this.expandedGroups[groupPosition] = false;
        } else {
            // This test uses the visible position, not the mapped header id, so whichever section
            // is shown first is the one blocked for temporary access.
            if (groupPosition == 0) // general
            {
                if (controller.expiration != 0) {
                    showCustomDialog(getString(R.string.controllerSettings),
                            getString(R.string.notAvailableTempAccess));
                } else {
                    this.expandableList.expandGroup(groupPosition);
                    this.expandedGroups[groupPosition] = true;
                }
            } else if (mappedGroupPosition == 6 // notifications
                    && controller.expiration != 0) {
                showCustomDialog(getString(R.string.notifications), getString(R.string.notAvailableTempAccess));
            } else if (mappedGroupPosition == 3 // simulstations
                    && controller.hasMasterValve()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.simulstations));
                builder.setMessage(getString(R.string.simulstationsMasterWarning));
                builder.setCancelable(false);
                builder.setNegativeButton(getString(R.string.ok), null);
                builder.create().show();
            } else if (mappedGroupPosition == 6 // notifications
                    && (!PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext())
                    .getBoolean("receiveNotifications", true)
                    || !NotificationManagerCompat.from(getApplicationContext())
                    .areNotificationsEnabled())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.notifications));
                builder.setMessage(getString(R.string.notificationsAreDisabledEnable));
                builder.setCancelable(false);
                builder.setNegativeButton(getString(R.string.no), null);
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Below API 33 the Yes button only closes the dialog; on 33 and later a
                        // missing permission leads to the rationale dialog or a direct request,
                        // and neither expands the group here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                                    showNotificationPermissionDialog();
                                } else {
                                    requestPermissions(
                                            new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                            notificationRequestCode);
                                }
                            } else {
                                // Only when the permission is already granted is the preference
                                // switched back on and the section opened.
                                sharedPreferences.edit()
                                        .putBoolean("receiveNotifications", true).apply();
                                expandableList.expandGroup(groupPosition);
                                expandedGroups[groupPosition] = true;
                            }
                        }
                    }
                });
                builder.create().show();
            } else if (mappedGroupPosition == 6 && presenter.canChangeWifiSettings()) {
                showCustomDialog(getString(R.string.notifications), getString(R.string.notAvailableApMode));
            } else if (mappedGroupPosition == 7) {
                if (controller.expiration != 0) {
                    showCustomDialog(getString(R.string.connectedHome), getString(R.string.notAvailableTempAccess));
                } else if (presenter.canChangeWifiSettings()) {
                    showCustomDialog(getString(R.string.connectedHome), getString(R.string.notAvailableApMode));
                } else if (!controller.getControllerInfo().getCountryCode().equalsIgnoreCase("US")
                        && !controller.getControllerInfo().getCountryCode().equalsIgnoreCase("CA")
                ) {
                    showCustomDialog(getString(R.string.connectedHome), getString(R.string.notAvailableArea));
                } else {
                    this.expandableList.expandGroup(groupPosition);
                    this.expandedGroups[groupPosition] = true;
                }
            } else if (mappedGroupPosition == 2 && isWifiSettingsNeeded()) {
                // An update the user already chose for this controller is still pending: remind them of it.
                if (sharedPreferences.getLong(RBConstants.PREF_PENDING_FLOW_FW_UPDATE, 0) == controller.getId()) {
                    FlowFirmwareDialogs.showFlowFwRetryPrompt(this, controller.getId());
                } else {
                    FlowFirmwareDialogs.showFlowFwUpdatePrompt(this, controller.getId());
                }
            } else {
                this.expandableList.expandGroup(groupPosition);
                this.expandedGroups[groupPosition] = true;
            }
        }
    }

    /**
     * True for ESP-ME3 controllers with firmware older than 1.14
     *
     * @return boolean
     */
    protected boolean isWifiSettingsNeeded() {
        // Reads mController, not the presenter's controller. Traced: firmware 1.13 gives true,
        // 1.14 gives false, 0.9 gives true, 2.0 gives false.
        ControllerType type = this.mController.getType();
        if (type == ControllerType.ESP_ME3) {
            RBControllerInfo info = this.mController.getControllerInfo();
            if (info.majorFirmwareVersion == 1 && info.minorFirmwareVersion < 14 || info.majorFirmwareVersion < 1) {
                return true;
            }

        }
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller_settings);

        // Sets toolbar text
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getResources().getString(R.string.controllerSettings));

        cancelButton = findViewById(R.id.cancelButton);
        saveButton = findViewById(R.id.saveButton);
        // The list, adapter and expandedGroups are built only in onControllerLoaded, so methods
        // that use expandableList must not run before that callback.
        presenter.loadController(controllerId);
    }

    @Override
    public void onControllerLoaded(RBController controller, HashMap<String, ArrayList<FormField>> childrenByGroup,
                                   ArrayList<String> groupKeys) {
        try {
            // Each load marks the connection as good again, which onCancelling relies on.
            connectionOk = true;

            this.adapter = new ControllerSettingsAdapter(this, groupKeys, childrenByGroup,
                    controller.getControllerInfo().getZipCode());
            // Forecast needs one of three type groups and stick support for reading settings; for
            // example, an ESP_RZXe2 whose stick lacks that support gets false.
            this.adapter.forecastEnabled = (controller.getType() == ControllerType.ST8X_WF2 || controller.getType() == ControllerType.ESP_RZXe2 || controller.getType().isISKController())
                    && controller.getControllerInfo().isStickSupportsGetSettings();
            this.adapter.zonesEnabled = controller.getType().isUniversalBased() && !controller.getType().isISKController();
            this.adapter.alexaEnabled = controller.getType().isESP2WIRE();
            this.adapter.hasExtendedOptions =
                    controller.getType().isUniversalBased() || controller.getType().isReportFirmwareNonUniversal();
            this.adapter.legacyLayout = controller.getType().isUseHomepageLayout();
            this.adapter.isProbabilityAlt = controller.getType().isISKController();
            this.adapter.isAlternateRange = controller.getType().isSupportedAlarmDotCom();
            // The guard matches the first test in needsFirmwareUpdate, so the firmware checks are
            // skipped for types that would return false anyway.
            if (adapter.hasExtendedOptions) {
                adapter.hasExtraStep = needsFirmwareUpdate(controller);
            }

            expandableList = findViewById(R.id.configSettings);
            expandableList.setAdapter(this.adapter);

            // Sized from the adapter's group count, so every visible group position has a flag.
            this.expandedGroups = new boolean[this.adapter.getGroupCount()];
            expandableList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
                ControllerSettingsActivity.this.onGroupClicked(groupPosition);
                // Returning true consumes the click so the list never toggles a group itself;
                // onGroupClicked alone decides.
                return true;
            });

            AuthRetryManager.isLockedOut(controller.getControllerInfo().getNetworkInfo().getMacAddress());
        } catch (Exception ex) {
            // Any failure while building the list only closes the progress dialog and reports to
            // analytics; nothing is retried.
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "onControllerLoaded", ex);
        }
    }

    @Override
    public void onSettingsSaved(boolean success) {
        // Both outcomes take the same path: the dialog closes and the list redraws from the
        // adapter's current fields.
        runOnUiThread(this::refreshAfterSave);
    }
    
    private void refreshAfterSave() {
        cancelProgressDialog();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateRainSensor(boolean success) {
        // Same refresh as after a save, whatever the success flag.
        runOnUiThread(this::refreshAfterFailure);
    }
    
    private void refreshAfterFailure() {
        cancelProgressDialog();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSettingsUpdated(boolean success) {
        runOnUiThread(this::refreshAfterUpdate);
    }

    private void refreshAfterUpdate() {
        cancelProgressDialog();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showHelpDialog(String help) {
        // Delegates straight to BaseActivity without posting to the UI thread, unlike the
        // neighbouring callbacks.
        super.showHelpDialog(help);
    }

    @Override
    public void showUnknownError() {
        runOnUiThread(this::showUnknownErrorOnUi);
    }
    
    private void showUnknownErrorOnUi() {
        // Buttons come back so the user can retry, then any open progress dialog is replaced by
        // one carrying the unknown-error text.
        setButtonsEnabled(true);
        cancelProgressDialog();
        showProgressDialog(getString(R.string.unknownError));
    }

    @Override
    public void refreshSettings() {
        runOnUiThread(this::onAdapterRefreshed);
    }
    
    private void onAdapterRefreshed() {
        ((ControllerSettingsAdapter) this.expandableList.getExpandableListAdapter()).notifyDataSetChanged();
        cancelProgressDialog();
        hasInitialized = true;
        connectionOk = false;
    }

    @Override
    public void onCommunicationFailure(RPCCall command, JSONObject jsonParams, String errorData, int code, HashMap<String, ArrayList<FormField>> extraData) {
        // Only errorData is used; command, params, code and extraData are not read here.
        runOnUiThread(() -> handleCommunicationFailure(errorData));

    }

    private void handleCommunicationFailure(String errorData) {
        try {
            setButtonsEnabled(true);
            cancelProgressDialog();
            connectionOk = false;
            showCommunicationFailureDialog(errorData);
        } catch (Exception ex) {
            setButtonsEnabled(true);
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "onCommunicationFailure", ex);
        }
    }

    @Override
    public ControllerSettingsAdapter getSettingsAdapter() {
        // Casts whatever adapter the list holds; before onControllerLoaded expandableList is null
        // and this throws.
        return (ControllerSettingsAdapter) expandableList.getExpandableListAdapter();
    }

    @Override
    public void setNotificationFieldValue(int position, String value) {
        int index = position;
        // The map key is the localized notifications title, so the lookup finds the list only when
        // the presenter keyed that group with the same string; a position outside the list throws
        // IndexOutOfBoundsException.
        HashMap<String, ArrayList<FormField>> map = ((ControllerSettingsAdapter) this.expandableList
                .getExpandableListAdapter())
                .getChildrenByGroup();
        ArrayList<FormField> notificationFields = map.get(getString(R.string.notifications));
        FormField field = notificationFields.get(index);
        field.setFieldValue(value);
    }

    public void cancelButtonClick(View view) {
        try {
            // view is null when called from onBackPressed, and then the keyboard is left alone.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            setButtonsEnabled(false);
        setResult(Activity.RESULT_CANCELED);
            InputValidator.clearErrors();
        finish();
        } catch (Exception ex) {
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "cancelButtonClick", ex);
        }
    }

    public void saveButtonClick(View view) {
        try {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // The presenter fills the static InputValidator.errors list during validation;
            // clearing it first keeps errors from an earlier attempt out of this check.
            InputValidator.clearErrors();
            presenter.onValidateFields();
            // The save is sent only with an empty error list; the buttons then stay disabled until
            // an unknown error, a communication failure or a failed reconnect re-enables them, or
            // onControllerSaved finishes the screen.
            if (InputValidator.errors.size() == 0) {
                showProgressDialog();
                setButtonsEnabled(false);
                presenter.save();
            } else {
                onValidationError();
            }
        } catch (Exception ex) {
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "saveButtonClick", ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog so none is left showing while the activity is paused.
        cancelProgressDialog();
    }

    @Override
    public void onReconnectUpdate(String message) {
        // Updates the progress text directly, without runOnUiThread.
        setProgressDialogMessage(message);
    }

    @Override
    public void onReconnecting() {
        setProgressDialogMessage(getString(R.string.lookingForController));
    }

    @Override
    public void onFailedToReconnect(String message) {
        // A failed reconnect is treated like a communication failure, via onCommunicationFailed.
        runOnUiThread(() -> ControllerSettingsActivity.this.onCommunicationFailed(message));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only hasInitialized survives recreation; connectionOk restarts as true.
        hasInitialized = savedInstanceState.getBoolean("hasInitialized");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("hasInitialized", hasInitialized);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall command, RPCResponse response) {
        // For SET_FLUME_LOCATION any non-null result counts as success, and the message depends on
        // whether the type is program-based.
        if (command == RPCCall.SET_FLUME_LOCATION) {
            if (response.getResult() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControllerSettingsActivity.this);
                builder.setTitle(getString(R.string.flume));
                if (mController.getType().isProgramBased()) {
                    builder.setMessage(getString(R.string.flumeActivationSuccessME));
                } else {
                    builder.setMessage(getString(R.string.flumeActivationSuccessST8));
                }
                builder.setCancelable(false);
                builder.setNeutralButton(getString(R.string.ok), null);
                builder.create().show();
            }
        }
        // Every response for a two-wire controller, whatever its command, goes through the
        // universal processor, which also receives this activity; only the two simulstation
        // payload types are handled further here.
        if (mController.getType().isESP2WIRE()) {
            UniversalResponseProcessor processor = new UniversalResponseProcessor(mController.getType());
            UniversalPayloadType payloadType = processor.processResponse(mController, response.getResult(), this);
            String controllerResponse = response.getResult();
            if (payloadType == UniversalPayloadType.SIMULSTATIONS_GLOBAL) {
                // The payload starts at character 42 of the response, and its characters 8 and 9
                // are read as one hex byte; for example "0C" gives 12, so the length passed on is
                // 24.
                String payload = controllerResponse.substring(42);
                String simultaationsMaxString = payload.substring(8, 10);
                int simultaationsMax = Integer.parseInt(simultaationsMaxString, 16);
                int simultaationsMaxLength = simultaationsMax * 2;
                // The payload is advanced by FIRST_INDEX_OFFSET, and the processor reads one value
                // of that length, which replaces the hex byte as the stored maximum.
                payload = payload.substring(UniversalResponseProcessor.FIRST_INDEX_OFFSET);
                simultaationsMax = processor.processSingleIndexedValue(payload, simultaationsMaxLength);

                mController.setSimulstationsMax(simultaationsMax);
                Log.d("Simulstations", String.format("global simulstationsMax %d", mController.getSimulstationsMax()));
            } else if (payloadType == UniversalPayloadType.SIMULSTATIONS_PROGRAM) {
                // The program payload uses the same offsets; the processor takes the payload from
                // its index pair and the record width in hex characters.
                String simultaationsMaxString = controllerResponse.substring(42).substring(8, 10);
                int simultaationsMax = Integer.parseInt(simultaationsMaxString, 16);
                processor.processSimulstationsProgram(mController, controllerResponse.substring(42), simultaationsMax * 2);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the wifi screen started by openWifiSettings with code 109 is handled; results
        // without data or with an empty WifiSettings extra are ignored.
        if (requestCode == 109 && resultCode == RESULT_OK && data != null) {
            try {
                String wifiParamsJson = data.getStringExtra("WifiSettings");
                if (wifiParamsJson != null && !wifiParamsJson.isEmpty()) {
                    ControllerSettingsAdapter adapter = (ControllerSettingsAdapter) expandableList.getExpandableListAdapter();
                    presenter.onUpDateWifiParamsFromJson(wifiParamsJson, adapter, true);
                    // The presenter writes the returned values into this adapter's fields, so the
                    // list is redrawn right after.
                    adapter.notifyDataSetChanged();

                }
            } catch (Exception ex) {
                cancelProgressDialog();
                ZaltaTro.sendAnalyticsException(TAG, "onActivityResult", ex);
            }
        }
    }

    private void onCommunicationFailed(String message) {
        // Same steps as handleCommunicationFailure but without its try/catch.
        setButtonsEnabled(true);
        cancelProgressDialog();
        connectionOk = false;
        showCommunicationFailureDialog(message);
    }

    @Override
    public void onGoogleHomeNamesSynced() {
        // Posted, because the success dialog must be built on the UI thread.
        runOnUiThread(ControllerSettingsActivity.this::showGoogleHomeNamesUpdated);
    }

    @Override
    public void onAlexaNamesSynced() {
        runOnUiThread(this::showAlexaNamesUpdated);
    }
    
    private void showAlexaNamesUpdated() {
        cancelProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerSettingsActivity.this);
        builder.setTitle(getString(R.string.amazon_alexa));
        builder.setMessage(getString(R.string.alexaUpdateNamesSuccess));
        builder.setCancelable(false);
        builder.setNeutralButton(getString(R.string.ok), null);
        builder.create().show();
    }

    @Override
    public void onNotificationsUpdated() {
        runOnUiThread(ControllerSettingsActivity.this::refreshAfterNotifications);
    }

    private void refreshAfterNotifications() {
        cancelProgressDialog();
        adapter.notifyDataSetChanged();
    }
    
    private void showGoogleHomeNamesUpdated() {
        cancelProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerSettingsActivity.this);
        builder.setTitle(getString(R.string.google_home));
        builder.setMessage(getString(R.string.googleHomeUpdateNamesSuccess));
        builder.setCancelable(false);
        builder.setNeutralButton(getString(R.string.ok), null);
        builder.create().show();
    }

    @Override
    public void onCancelling() {
        super.onCancelling();
        // Closes the screen only while the first load is still pending with a good connection; a
        // controller on the relay has its relay closed by stick id first. After refreshSettings
        // has run, cancelling only does what the base class does.
        if(connectionOk && !hasInitialized) {
            cancelProgressDialog();
            connectionOk = false;
            if (RPCRequestManager.getInstance().isControllerOnRelay()) {
                String stickId = presenter.getController().getControllerInfo().getNetworkInfo().stickId;
                RPCRequestManager.getInstance().closeRelay(stickId, null);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passes a null view, so no keyboard is hidden, but the result is still set to
        // RESULT_CANCELED before finish.
        this.cancelButtonClick(null);
    }

    @Override
    public void onFlowMonitorStatusChanged() {
        // A flow monitor change only closes the progress dialog; the list is not redrawn.
        runOnUiThread(ControllerSettingsActivity.this::cancelProgressDialog);
    }

    @Override
    public void onProgressFinished() {
        runOnUiThread(this::cancelProgressDialog);
    }

    @Override
    public void openWifiSettings() {
        // Opens the wifi screen only when the presenter allows it; otherwise the mustBeAP message
        // goes through the shared error list, cleared first so it appears alone.
        if (presenter.canChangeWifiSettings()) {
            Intent intent = new Intent(this, ControllerSettingsWifiActivity.class);
            intent.putExtra("ControllerID_Extra", controllerId);
            startActivityForResult(intent, 109);
        } else {
            InputValidator.clearErrors();
            InputValidator.addError(getString(R.string.mustBeAP));
            onValidationError();
        }
    }

    @Override
    public void openFlowSensor() {
        // Homepage-layout types open NewFlowSensorHomepageActivity, others FlowSensorActivity; no
        // result is expected back.
        Class<?> activityClass = mController.getType().isUseHomepageLayout() ? NewFlowSensorHomepageActivity.class
                : FlowSensorActivity.class;
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("ControllerID_Extra", controllerId);
        startActivity(intent);
    }

    @Override
    public void onControllerSaved(RBController controller) {
        Intent intent = new Intent();
        // Returns the saved controller's id under the same extra key this screen uses when
        // starting its child activities.
        intent.putExtra("ControllerID_Extra", controller.getId());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * For result type 1, a result of 0 gives the generic failure text, while a non-zero result
     * shows flumeError from the last communicationFailure, or the generic text if it is empty. For
     * example, an error with code 3 and message X shows X. Any other result type gets the
     * deactivation-failure text.
     */
    private void onFlumeActivationResult(int resultType, int result) {
        cancelProgressDialog();
        if (resultType == 1) {
            adapter.notifyDataSetChanged();
            if (result == 0) {
                showCustomDialog(getString(R.string.flume), getString(R.string.flumeActivationFailed));
            } else {
                if (!flumeError.isEmpty()) {
                    showCustomDialog(getString(R.string.flume), flumeError);
                } else {
                    showCustomDialog(getString(R.string.flume), getString(R.string.flumeActivationFailed));
                }
            }
        } else {
            showCustomDialog(getString(R.string.flume), getString(R.string.flumeDectivationFailed));
        }
    }

    private void onGoogleHomeActivationResult(int resultType, int result) {
        cancelProgressDialog();
        if (resultType == 1) // activation
        {
            adapter.notifyDataSetChanged();
            // Only the email-already-exists code gets its own text; any other result gets the
            // generic activation failure.
            if (result == ControllerSettingsPresenterImplRF.GOOGLE_HOME_EMAIL_ALREADY_EXISTS_FAILURE) {
                showCustomDialog(getString(R.string.google_home), getString(R.string.googleHomeEmailAlreadyExistsError));
            } else {
                showCustomDialog(getString(R.string.google_home), getString(R.string.googleHomeActivationFailed));
            }
        } else {
            showCustomDialog(getString(R.string.google_home), getString(R.string.googleHomeDectivationFailed));
        }
    }

    @Override
    public void onAlarmComResult(boolean operationSuccess, int resultType) {
        runOnUiThread(() -> showAlarmComResult(resultType, operationSuccess));
    }
    
    private void showAlarmComResult(int resultType, boolean operationSuccess) {
        // Result type 1 picks the activation texts, any other the deactivation texts; on failure
        // the list is redrawn so it shows the controller's current state.
        if (resultType == 1) // activation
        {
            showCustomDialog(getString(R.string.alarmCom), operationSuccess ? getString(R.string.alarmComActivationSuccess) : getString(R.string.alarmComActivationFailed));
        } else {
            showCustomDialog(getString(R.string.alarmCom), operationSuccess ? getString(R.string.alarmComDeactivationSuccess) : getString(R.string.alarmComDeactivationFailed));
        }

        if (!operationSuccess) {
            notifyAdapterChanged();
        }
    }

    @Override
    public void onAlexaResult(int resultType, int result) {
        runOnUiThread(() -> onAlexaActivationResult(resultType, result));
    }

    private void onAlexaActivationResult(int resultType, int result) {
        cancelProgressDialog();
        if (resultType == 1) // activation
        {
            adapter.notifyDataSetChanged();
            if (result == ControllerSettingsPresenterImplRF.ALEXA_EMAIL_ALREADY_EXISTS_FAILURE) {
                showCustomDialog(getString(R.string.amazon_alexa), getString(R.string.alexaEmailAlreadyExistsError));
            } else {
                showCustomDialog(getString(R.string.amazon_alexa), getString(R.string.alexaActivationFailed));
            }
        } else {
            showCustomDialog(getString(R.string.amazon_alexa), getString(R.string.alexaDectivationFailed));
        }
    }

    @Override
    public void onConnectedHomeStatus(RBController controller, RBConnectedHomeStatus status, String flumeLocations) {
        runOnUiThread(() -> showConnectedHomeStatus(status, controller, flumeLocations));
    }

    private void showConnectedHomeStatus(RBConnectedHomeStatus status, RBController controller, String flumeLocations) {
        cancelProgressDialog();
        // A null status only closes the progress dialog.
        if (status == null) {
            return;
        }
        int companyId = status.companyId;
        // Company 0 is routed through onAlarmComResult with success true and status.status as the
        // result type, so status 1 shows activation success and anything else deactivation
        // success; that call posts to the UI thread again.
        if (companyId == 0) // alarm.com
        {
            onAlarmComResult(true, status.status);
        } else if (companyId == 1) // alexa
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ControllerSettingsActivity.this);
            builder.setTitle(getString(R.string.amazon_alexa));
            // Status 1 gives an activation message chosen by program-based type; any other status
            // gives the deactivation success.
            if (status.status == 1) {
                if (controller.getType().isProgramBased()) {
                    builder.setMessage(getString(R.string.alexaActivationSuccessME));
                } else {
                    builder.setMessage(getString(R.string.alexaActivationSuccessST8));
                }
            } else {
                builder.setMessage(getString(R.string.alexaDectivationSuccess));
            }
            builder.setCancelable(false);
            builder.setNeutralButton(getString(R.string.ok), null);
            builder.create().show();
        } else if (companyId == 2) // google home
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ControllerSettingsActivity.this);
            builder.setTitle(getString(R.string.google_home));
            if (status.status == 1) {
                if (controller.getType().isProgramBased()) {
                    builder.setMessage(getString(R.string.googleHomeActivationSuccessME));
                } else {
                    builder.setMessage(getString(R.string.googleHomeActivationSuccessST8));
                }
            } else {
                builder.setMessage(getString(R.string.googleHomeDectivationSuccess));
            }
            builder.setCancelable(false);
            builder.setNeutralButton(getString(R.string.ok), null);
            builder.create().show();
        } else if (companyId == 3) // flume
        {
            // Status 0 is a deactivation; any other status expects flumeLocations to be JSON with
            // a locations array of objects that carry name and id.
            if (status.status == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ControllerSettingsActivity.this);
                builder.setTitle(getString(R.string.flume));
                builder.setMessage(getString(R.string.flumeDectivationSuccess));
                builder.setCancelable(false);
                builder.setNeutralButton(getString(R.string.ok), null);
                builder.create().show();
            } else {
                try {
                    JSONObject object = new JSONObject(flumeLocations);
                    JSONArray locationsArray = object.getJSONArray("locations");
                    String[] names = null;
                    String[] ids = null;
                    boolean hasLoc = false;
                    // names and ids are filled at the same index, so a picker position maps
                    // straight to its id; a missing locations key throws JSONException, which is
                    // rethrown unchecked.
                    if (locationsArray != null) {
                        int locationCount = locationsArray.length();
                        names = new String[locationCount];
                        ids = new String[locationCount];
                        for (int y = 0; y < locationCount; y++) {
                            JSONObject obj = locationsArray.getJSONObject(y);
                            if (obj != null) {
                                names[y] = obj.getString("name");
                                ids[y] = obj.getString("id");
                                hasLoc = true;
                            }
                        }

                    }

                    // No location is reported as an activation failure (1, 0); more than one opens
                    // a picker that sends the chosen id; exactly one shows the success dialog
                    // without sending any location request.
                    if (!hasLoc) {
                        onFlumeResult(1, 0);
                    } else if (names.length > 1) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(ControllerSettingsActivity.this);
                        builder.setTitle(R.string.location)
                                .setItems(names, new LocationPickerListener(ControllerSettingsActivity.this, ids, controller));
                        builder.create().show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerSettingsActivity.this);
                        builder.setTitle(getString(R.string.flume));
                        if (mController.getType().isProgramBased()) {
                            builder.setMessage(getString(R.string.flumeActivationSuccessME));
                        } else {
                            builder.setMessage(getString(R.string.flumeActivationSuccessST8));
                        }
                        builder.setCancelable(false);
                        builder.setNeutralButton(getString(R.string.ok), null);
                        builder.create().show();
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

        }
    }

    /**
     * Holds the message from the last failed SET_FLUME_LOCATION, read by onFlumeActivationResult
     * for non-zero results.
     */
    private String flumeError = "";

    @Override
    public void communicationFailure(RPCCall command, JSONObject jsonParams, String errorData) {
        // Only location-setting failures are handled. errorData must be JSON with an int code and
        // a string message; flumeError is reset first, and since message is read after code, a
        // parse failure or a missing field leaves it empty and reports (1, 0).
        if (command == RPCCall.SET_FLUME_LOCATION) {
            flumeError = "";
            try {
                JSONObject object = new JSONObject(errorData);

                int code = object.getInt("code");
                flumeError = object.getString("message");
                onFlumeResult(1, code);
            } catch (JSONException e) {
                e.printStackTrace();
                onFlumeResult(1, 0);
            }
        }
    }

    @Override
    public void onFlumeResult(int resultType, int result) {
        runOnUiThread(() -> onFlumeActivationResult(resultType, result));
    }

    @Override
    public void onGoogleHomeValidated(boolean isActivationAllowed, String serialNumber) {
        // Clears the list, then adds at most one error; an allowed activation with a valid email
        // in serialNumber adds nothing and shows no dialog.
        InputValidator.clearErrors();
        if (!isActivationAllowed) {
            InputValidator.addError(getString(R.string.googleHomeIsNotEnabled));
            onValidationError();
        } else if (!InputValidator.isValidEmail(serialNumber)) {
            InputValidator.addError(getString(R.string.invalidEmail));
            onValidationError();
        }
    }

    @Override
    public void onFlumeValidated(boolean isActivationAllowed, String serialNumber) {
        InputValidator.clearErrors();
        // Only the activation permission is checked; serialNumber is not validated.
        if (!isActivationAllowed) {
            InputValidator.addError(getString(R.string.flumeIsNotEnabled));
            onValidationError();
        }
    }

    @Override
    public void onGoogleHomeResult(int resultType, int result) {
        runOnUiThread(() -> onGoogleHomeActivationResult(resultType, result));
    }

    @Override
    public void onAlexaValidated(boolean isActivationAllowed, String serialNumber) {
        InputValidator.clearErrors();
        if (!isActivationAllowed) {
            InputValidator.addError(getString(R.string.alexaIsNotEnabled));
            onValidationError();
        } else if (!InputValidator.isValidEmail(serialNumber)) {
            InputValidator.addError(getString(R.string.invalidEmail));
            onValidationError();
        }
    }

    @Override
    public void showNotificationUnavailable(View sender, String notificationType) {
        String message = getString(R.string.unknownError);
        // Types other than these three keep the unknown-error text.
        if (notificationType.equals("NSN_ETO")) {
            message = getString(R.string.etoNotifUnavailable);
        } else if (notificationType.equals("NSN_FLOW_LOW") || notificationType.equals("NSN_FLOW_HIGH")) {
            message = getString(R.string.flowNotifUnavailable);
        }

        InputValidator.clearErrors();
        InputValidator.addError(message);
        onValidationError();

        // sender must be a ToggleButton; it is unchecked so the switch shows that the notification
        // was refused.
        ToggleButton toggle = (ToggleButton) sender;
        toggle.setChecked(false);
    }

    private void requestNotificationPermission(DialogInterface dialog, int i) {
        // The dialog and button index are not used; the request repeats the one made from the
        // group click.
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                notificationRequestCode);
    }

    private void onPermissionDenied(DialogInterface dialog, int i) {
        // Declining the rationale clears isCardClicked and closes the whole settings screen.
        isCardClicked = false;
        finish();
    }
    
    private void showNotificationPermissionDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.requestNotificationPermission));
        // Cancelable, so dismissing it outside the buttons runs neither handler.
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.ok),
                (dialog, i) -> requestNotificationPermission(dialog, i));
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                (dialog, i) -> onPermissionDenied(dialog, i));
        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires; the result of both the AppAuth intent and the in-app
     * activity arrives here.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) { // User authenticated the app, read the response from the intent
                        // The AppAuth response is tried first; when the intent holds none, the
                        // in-app activity's extra is used.
                        AuthorizationResponse resp = AuthorizationResponse.fromIntent(result.getData());
                        // The in-app sign-in (FlumeAuthenticationActivity) returns its code as the
                        // "auth_code" extra. A missing authorization code is passed on as an empty
                        // string, so callers treat "" as failure.
                        String code = resp != null ? resp.authorizationCode : result.getData().getStringExtra("auth_code");
                        if (code != null) {
                            if (authCallback != null) {
                                authCallback.onResult(code);
                            }
                        } else {
                            // Nothing in the response, send an empty value
                            if (authCallback != null) {
                                authCallback.onResult("");
                            }
                        }
                    } else { // User unauthenticated or something went wrong
                        // On any other result the reason is only logged, trying the AppAuth
                        // exception first and then the auth_error extra, and the callback gets an
                        // empty string.
                        AuthorizationException ex = result.getData() == null ? null : AuthorizationException.fromIntent(result.getData());

                        if (ex != null) {
                            Log.d(TAG, "unable to request authorization token" + ex.errorDescription);
                        } else if (result.getData() != null && result.getData().hasExtra("auth_error")) {
                            Log.d(TAG, "unable to request authorization token" + result.getData().getStringExtra("auth_error"));
                        } else {
                            Log.d(TAG, "unable to request authorization token");
                        }

                        authCallback.onResult("");
                    }
                }
            });

    private AuthorizationServiceConfiguration authConfig;
    private AuthorizationService authService;
    /**
     * Set by startFlumeAuthorization and read when the launcher returns; a second call before that
     * replaces it, so only the latest callback is answered.
     */
    private ControllerSettingsAdapter.StringResultCallback authCallback;

    public void startFlumeAuthorization(ControllerSettingsAdapter.StringResultCallback callback) {
        this.authCallback = callback;
        // The same URL serves as both the authorization and the token endpoint; the request asks
        // for an authorization code with the openid and profile scopes, returned to
        // FLUME_REDIRECT_URI.
        authConfig = new AuthorizationServiceConfiguration(
                Uri.parse(ZaltaTro.FLUME_ENDPOINT_URL),
                Uri.parse(ZaltaTro.FLUME_ENDPOINT_URL));

        AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
                authConfig,
                "appliance-zaltatro",
                ResponseTypeValues.CODE,
                Uri.parse(ZaltaTro.FLUME_REDIRECT_URI))
                .setScopes("openid", "profile").setCodeVerifier(null).build();

        // Built on the application context, and used here only to produce the request intent.
        authService = new AuthorizationService(ZaltaTroApplication.getContext());
        Intent authIntent;
        try {
            authIntent = authService.getAuthorizationRequestIntent(authRequest);
        } catch (ActivityNotFoundException e) {
            // No browser for AppAuth: sign in on the in-app page instead.
            authIntent = new Intent(this, FlumeAuthenticationActivity.class);
        }
        // Both intents go through the same launcher, so every outcome reaches the callback
        // registered above.
        activityResultLauncher.launch(authIntent);
    }

    @Override
    public void notifyAdapterChanged() {
        ((BaseExpandableListAdapter) expandableList.getExpandableListAdapter()).notifyDataSetChanged();
    }
}
