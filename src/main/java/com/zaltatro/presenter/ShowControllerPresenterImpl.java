/*
 * Presents the controller list screen: it starts communication with a chosen controller, checks
 * its firmware, and handles password changes, deletion, and the export and import of controllers
 * shared as serialized files. Work is asynchronous: requests go to RPCRequestManager with this
 * presenter as the UpdateFromRPC callback, and didUpdateDataFromRPC routes each reply by RPCCall
 * to its next step, reporting results through the ControllerLoadView. Import runs
 * onImportController, then the token validity reply, then ControllerManager.importController;
 * export runs onRequestExportToken, then the export token reply, then onExportController. Fields
 * carry state from a request to its reply, so they must be set before that reply arrives. Methods
 * that call getController expect a current controller, which startCommunication sets through
 * setController.
 */
package com.zaltatro.presenter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.EmailControllerTask;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.database.NotificationSettingRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBControllerStub;
import com.zaltatro.rainbirdlib.model.RBGroup;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.model.RBOrderedModel;
import com.zaltatro.rainbirdlib.model.SerializedRBController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.ControllerAdapter;

import callbacks.ControllerLoadView;

import org.joda.time.DateTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-flow state in fields because each RPC reply arrives later through didUpdateDataFromRPC
 * with only the call type and response, not the data the request was made with.
 */
public class ShowControllerPresenterImpl extends BasePresenterImpl implements ShowControllerPresenter, UpdateFromRPC {

    private static final String TAG = "ShowControllerPresenterImpl";
    private final ControllerLoadView view;
    /**
     * Access length in seconds for an export or import; 0 means permanent access, and other values
     * are added to inviteToken to get an expiry time in seconds.
     */
    protected int accessSeconds;
    /**
     * Controller parsed from an import file, kept only until the token validity reply decides
     * whether to import it; every failure path resets it to null.
     */
    protected SerializedRBController controllerToImport;
    protected String importMac;
    /**
     * Token carried between steps: read from an import file's elixir, or taken from the
     * ExportToken field of a GET_EXPORT_TOKEN reply before onExportController writes it into the
     * export.
     */
    protected long inviteToken;
    /**
     * Controller waiting for its notification removal reply; REMOVE_NOTIFICATION replies delete
     * whatever this holds.
     */
    protected RBController objectHeldForDelete;
    /**
     * Read only by the firmware check: with it false and the controller neither on an access point
     * nor on relay, a firmware update is allowed.
     */
    protected boolean internetConnected = false;
    protected boolean needsLNKUpdate = false;
    /**
     * Card action and list position of the last startCommunication call, reused by the firmware
     * check to pass the same values on to the view.
     */
    private ControllerAdapter.CardAction currentClickType;
    private int currentItemPosition;
    /**
     * Serial number reported by a SERIAL_NUMBER mismatch, kept so onUpdateMismatchedSerialNumber
     * can store it if the user accepts it.
     */
    protected String mismatchedSerial;

    public ShowControllerPresenterImpl(ControllerLoadView view) {
        this.view = view;
    }



    @Override
    public void onChangePassword(RBController controller, String passwordText) {

        // Setting the password on the passed controller changes it in memory only; the
        // updateController call at the end persists it.
        controller.getControllerInfo().setPassword(passwordText);
        ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.appSettingsScreen, "password changed");
        //Removing the notification settings on changing password
        NotificationSettingRBDataSource ds = new NotificationSettingRBDataSource();
        // Iterates the notification settings of the presenter's current controller and deletes
        // each from the local data source before the controller is saved.
        for(NotificationSetting s : this.getController().getNotificationSettings()){
            ds.deleteRBAutoQueueCommand(s);
        }

        ControllerManager cm = ControllerManager.getInstance();
        cm.updateController(controller);

    }

    @Override
    public void onChangePassword(RBControllerStub controllerStub, String passwordText) {
        ControllerManager cm = ControllerManager.getInstance();
        // Acts only when the stub still maps to a stored controller; then the password goes on the
        // current controller and only its info record is persisted, not the whole controller.
        if(cm.getController(controllerStub.getId()) != null) {
            ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.appSettingsScreen,  "password changed");
            this.getController().getControllerInfo().setPassword(passwordText);
            ControllerManager.getInstance().updateControllerInfo(this.getController().getControllerInfo());
        }
    }

    @Override
    public void onImportController(String scheme, Uri uri) {
        try {
            ContentResolver contentResolver = ZaltaTroApplication.getContext().getContentResolver();
            // Only content and file URIs are read; any other scheme returns with no message to the
            // view.
            if (scheme.compareTo("content") == 0 || scheme.compareTo("file") == 0) {
                onImportController(contentResolver.openInputStream(uri));
            }
        } catch (Exception e) {
            // Any failure reading or parsing the file lands here, and a message containing
            // Permission denied gets its own view callback so the user can be asked for access
            // instead of seeing a bad import error.
            if (e.getMessage().contains("Permission denied")) {
                this.view.onPermissionDenied();
            } else {
                this.view.showError(ZaltaTroApplication.getContext().getString(R.string.importController), ZaltaTroApplication.getContext().getString(R.string.errBadImport));
            }
            e.printStackTrace();
            ZaltaTro.sendAnalyticsException(TAG, "onImportController", e);
        }
    }

    @Override
    public void onImportController(InputStream inputStream) throws IOException {
        Context context = ZaltaTroApplication.getContext();
        // readLine strips line breaks, so the file is joined into one string; JSON ignores the
        // missing whitespace between tokens.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder fileContents = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            fileContents.append(line);
        }
        inputStream.close();
        // A malformed file makes Gson throw an unchecked exception that leaves this method;
        // through the URI overload it is caught and shown as a bad import.
        SerializedRBController serializedController = this.controllerToImport = new Gson()
                .fromJson(fileContents.toString(), SerializedRBController.class);
        //reject files whose model is not a known controller type
        try {
            // Enum valueOf throws for an unknown or null model name, so the catch covers both and
            // drops the pending import.
            ControllerType.valueOf(serializedController.getModel());
        } catch (Exception e) {
            this.view.showError(context.getString(R.string.importController), context.getString(R.string.unknownControllerTypeError));
            this.controllerToImport = null;
            return;
        }
        //elixir holds mac, invite token and access seconds
        ArrayList<String> elixirValues = StringUtils.getCommaSeparatedValues(this.controllerToImport.getElixir());
        // The elixir must split into exactly three comma separated values, for example
        // "mac,1000,86400"; any other count is treated as a file from an incompatible app version.
        if (elixirValues.size() != 3) {
            this.view.showError(context.getString(R.string.importController), context.getString(R.string.incompatibleVersion));
            this.controllerToImport = null;
        } else {
            String stickId = this.controllerToImport.getStickId();
            // A stick id in the file takes priority over the MAC in the elixir as the key used for
            // the duplicate check and the token request.
            this.importMac = stickId == null ? elixirValues.get(0) : stickId;
            // A controller already stored for this stick id stops the import before any network
            // call, so the same controller cannot be imported twice.
            if (ControllerManager.getInstance().controllerForStick(this.importMac) == null) {
                this.inviteToken = StringUtils.parseLong(elixirValues.get(1));
                this.accessSeconds = StringUtils.parseInt(elixirValues.get(2));
                this.view.showProgressDialog(context.getString(R.string.checkingSecurityToken));
                // Validity is checked on the server; the result comes back as
                // IS_EXPORT_TOKEN_VALID in didUpdateDataFromRPC, which uses inviteToken,
                // accessSeconds and controllerToImport set above.
                RPCRequestManager.getInstance().isExportTokenValid(this.importMac, this.inviteToken, this);
            } else {
                this.view.showError(context.getString(R.string.controllerImportExportErrorDomain),
                        context.getString(R.string.alreadyExists));
                this.controllerToImport = null;
            }
        }
    }

    /**
     * Returns true when fewer than CONTROLLER_ACCESS_DELAY seconds have passed since the time
     * stored under the controller's changed preference key, both in seconds since the epoch.
     */
    protected boolean checkForAccessDelay(RBController tmpController) {
        boolean rval = false;
        final long MIN_ACCESS_DELAY = ZaltaTro.CONTROLLER_ACCESS_DELAY;
        try{
            long currentTime = DateTime.now().getMillis()/1000;
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
            // A missing key reads as 0, so the computed delay equals the current epoch seconds and
            // the check reports no delay unless the constant is larger.
            long lastAccessTime = prefs.getLong(tmpController.controllerChangedPreferenceKey(), 0L);
            long delay = currentTime - lastAccessTime;
            if(delay<MIN_ACCESS_DELAY){
                return true;
            }
        }
        catch (Exception ex){
            //catch the error and return false so we allow the user
        }
        return rval;
    }

    @Override
    public void communicationFailure(RPCCall call, JSONObject response, String error) {
        this.view.onCommunicationFailure(call, response, error);
    }

    @Override
    public void deleteController(RBOrderedModel orderedModel) {

        // Exact class comparison: only RBGroup itself is deleted as a group, and every other model
        // falls through to the controller branch.
        if(orderedModel.getClass() == RBGroup.class){

            ControllerManager cm = ControllerManager.getInstance();
            cm.deleteGroup((RBGroup) orderedModel);
            this.view.onControllerDeleted(orderedModel);

        }else {

            // The cast requires each non-group model passed here to be an RBControllerStub,
            // otherwise a ClassCastException leaves the method.
            RBControllerStub controllerStub = (RBControllerStub) orderedModel;

            ControllerManager cm = ControllerManager.getInstance();
            // A stub whose controller is no longer stored is ignored, with no view callback.
            RBController tmpController = cm.getController(controllerStub.getId());

            //Checking if the controller is present with the app
            if (tmpController != null){
                objectHeldForDelete = tmpController;
                ArrayList<String> sipCommands = new ArrayList<String>();
                ArrayList<NotificationSetting> notificationSettings = tmpController.getNotificationSettings();
                // Only enabled settings are collected, because their SIP commands are what the
                // server must stop; disabled ones need no removal.
                for(int i = 0, iMax = notificationSettings.size(); i < iMax; i++){
                    NotificationSetting currentSetting = notificationSettings.get(i);
                    if(currentSetting.isEnabled()){
                        sipCommands.add(currentSetting.getSipCommand());
                    }
                }
                //Only removes if exists
                if(sipCommands.isEmpty()){
                    // With nothing to remove on the server the controller is deleted at once, with
                    // no RPC round trip.
                    cm.deleteController(tmpController);
                    this.view.onControllerDeleted(orderedModel);
                }else{
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
                    // The stored notification token is sent with the removal request, and an empty
                    // string is sent if none was ever saved; deletion then waits for the
                    // REMOVE_NOTIFICATION reply.
                    String tokenID = prefs.getString("notification_token", "");
                    RPCRequestManager.getInstance().removeNotification(tmpController.getControllerInfo().getNetworkInfo().getMacAddress(), sipCommands, tokenID, true, this);
                }
            }
        }
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) {
        Context context = ZaltaTroApplication.getContext();

        // The view hears about every reply first, whatever the call type, before the branch
        // specific handling below.
        this.view.onRpcResponse(call);

       if(call == RPCCall.REMOVE_NOTIFICATION){
            // Deletes the controller saved by deleteController once the server confirms its
            // notifications are gone.
            onNotificationsRemoved(objectHeldForDelete);
        }else if(call == RPCCall.GET_EXPORT_TOKEN){
            try {
            JSONObject result = new JSONObject(response.getResult());
                boolean duplicateMac = false;
                if(result.has("DuplicateMac"))
                {
                    duplicateMac = result.getBoolean("DuplicateMac");
                }

                // A reply without a duplicate MAC marks the MAC check complete and persists it, so
                // later onRequestExportToken calls use the plain token request instead of the
                // fingerprint one.
                if(!duplicateMac && !this.getController().getControllerInfo().getNetworkInfo().isMacCheckComplete()){
                    this.getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                    ControllerManager cm = ControllerManager.getInstance();
                    cm.updateController(this.getController());
                }

                if(duplicateMac)
                {
                  if(result.has("StickId")){
                      String newStickId = result.getString(("StickId"));
                      String originalStickId = this.getController().getControllerInfo().getNetworkInfo().getOriginalMacAddress();
                      // When the server's stick id equals the original MAC nothing is stored and
                      // only the view is told; otherwise the new stick id, the completed check and
                      // the export token are saved and the view is told the stick id changed,
                      // without exporting yet.
                      if(originalStickId.equals(newStickId)){
                          this.view.onStickIdMatchesOriginal();
                      }else {
                          this.getController().getControllerInfo().getNetworkInfo().setStickId(newStickId);
                          this.getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                          long exportToken = result.getLong("ExportToken");
                          ControllerManager cm = ControllerManager.getInstance();
                          cm.updateController(this.getController());
                          this.inviteToken = exportToken;
                          this.view.onStickIdUpdated();

                      }
                  }

                }else {
                    // No duplicate: the token is stored first because onExportController appends
                    // inviteToken to the exported elixir.
                    this.inviteToken = result.getLong("ExportToken");
                    onExportController(this.view.getSelectedStub());
                }
            } catch (JSONException e) {
                ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC",e);
            }
        }else if(call == RPCCall.IS_EXPORT_TOKEN_VALID) {
            try {
                JSONObject result = new JSONObject(response.getResult());
                boolean tokenValid = result.getBoolean("IsValid");

                // The invite token is used as a start time in seconds; for example a token of 1000
                // with 86400 access seconds expires at 87400.
                long expiration = this.inviteToken + this.accessSeconds;
                long currentTime = (new DateTime()).getMillis() / 1000;

                if (!tokenValid) {
                    this.view.showError(context.getString(R.string.expiredInvitation), context.getString(R.string.errBadImport));
                } else {
                    if (tokenValid) {
                        // A timed invitation is refused once the current time passes its expiry;
                        // accessSeconds of 0 skips the check.
                        if(this.accessSeconds!=0 && currentTime>expiration){
                            this.view.showError(context.getString(R.string.expiredInvitation), context.getString(R.string.errBadImport));
                        }else{
                            if (this.accessSeconds == 0) {
                                // Permanent access is passed to importController as an expiration
                                // of 0 rather than the token value.
                                expiration = 0;
                            }
                            String errorMessage = ControllerManager.getInstance().importController(this.controllerToImport, expiration);
                            // importController reports success with the string Success; any other
                            // string is the error text shown to the user.
                            if (errorMessage.equals("Success")) {
                                this.view.onImportSuccess();
                            } else {
                                this.view.showError(
                                        context.getString(
                                                R.string.controllerImportExportErrorDomain
                                        ),
                                        errorMessage
                                );
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                this.view.showError(context.getString(R.string.expiredInvitation), context.getString(R.string.errBadImport));
            }
            // Cleared after every outcome of the validity reply, including a parse error, so a
            // later reply cannot import a stale controller.
            this.controllerToImport = null;
        }else if(call == RPCCall.TUNNEL_SIP){
            handleCustomSIPCommands(response);
        }
    }

    @Override
    public ControllerAdapter.CardAction getCurrentClickType() {
        return currentClickType;
    }

    @Override
    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    /**
     * Handles TUNNEL_SIP replies: the first two characters of the data field select the SIP
     * command, and only the firmware version response is acted on.
     */
    protected void handleCustomSIPCommands(RPCResponse response){
        Log.i(TAG, "**3A **************** handleControllerFirmwareVersionResponse");

        // A missing response or result returns without any view callback.
        if (response == null || response.getResult() == null) return;
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(response.getResult());

            String firmwareVersion = jsonObject.getString("data");

            String typeOfResponse = firmwareVersion.substring(0, 2);
            SIPCommandKeys command = SIPCommandKeys.codeToCommand.get(typeOfResponse);
            // Every exception in parsing or handling, including a short data string, ends in the
            // catch below and is reported as a TUNNEL_SIP communication failure.
            switch (command) {
                case CONTROLLER_FIRMWARE_VERSION_RESPONSE:
                    Log.d(TAG, "ShowControllerPresenterImpl::CONTROLLER_FIRMWARE_VERSION_RESPONSE");
                    // The version fields read just below are taken from the controller info after
                    // this handler has processed the response.
                    RPCResponseManager.handleFirmwareVersionResponse(getController(), jsonObject);
                    if (getController().getType().isUniversalBased()) {
                        RBControllerInfo controllerInfo =
                                getController().getControllerInfo();
                        int majorfw = controllerInfo.majorFirmwareVersion;
                        int minorfw = controllerInfo.minorFirmwareVersion;
                        int majorBoot = controllerInfo.blMajorFirmwareVersion;
                        int minorBoot = controllerInfo.blMinorFirmwareVersion;
                        // Updates are refused when the controller's expiration is negative or
                        // firmware update is disabled; otherwise allowed when the controller is on
                        // an access point, or when it is neither on relay nor connected to the
                        // internet.
                        boolean updateAllowed = this.getController().expiration < 0 ||
                                !UniversalConstants.enableFirmwareUpdate ? false :
                                (RPCRequestManager.getInstance().isControllerOnAP() ||
                                        !RPCRequestManager.getInstance().isControllerOnRelay() &&
                                                !this.internetConnected) ? true : false;
                        if (getController().getType().isESP2WIRE()) {
                            // A 1.x version below 1.24 needs firmware and a 1.x version below 1.5
                            // needs a boot loader, so 1.23 sets updateFW while 1.24 does not.
                            boolean updateFW = 1 == majorfw && 24 > minorfw ? true : false;
                            boolean updateBL = 1 == majorBoot && 5 > minorBoot ? true : false;
                            // Each image resource is passed only for the part that needs updating
                            // and 0 for the other; with nothing to update, or update not allowed,
                            // communication starts normally with the saved position and click
                            // type.
                            if (updateAllowed && (updateBL || updateFW)) {
                                this.view.onNeedsFirmwareUpdate(getController(),
                                        updateBL ?
                                                UniversalConstants.ESP2WIRE_TX_FIRMWARE_IMAGE_RESOURCE :
                                                0,
                                        updateFW ?
                                                UniversalConstants.ESP2WIRE_FIRMWARE_IMAGE_RESOURCE : 0);
                            } else {
                                this.view.onCommunicationStarted("", getController(), this.currentItemPosition, this.currentClickType);
                            }
                        } else {
                            // Boot loader versions 0.x below 0.24 or any negative major need
                            // updating, and firmware 2.x below 2.41 or any negative major does;
                            // for example firmware 2.40 gives updateFW true.
                            boolean updateBL = majorBoot == 0 && minorBoot < 24 || majorBoot < 0 ? true : false;
                            boolean updateFW = majorfw == 2 && minorfw < 41 || majorfw < 0 ? true : false;
                            if (updateAllowed && (updateBL || updateFW)) {
                                this.view.onNeedsFirmwareUpdate(getController(),
                                        updateBL ?
                                                UniversalConstants.BOOTLOADER_IMAGE_RESOURCE : 0,
                                        updateFW ?
                                                UniversalConstants.FIRMWARE_IMAGE_RESOURCE : 0);
                            } else {
                                this.view.onCommunicationStarted("", getController(), this.currentItemPosition, this.currentClickType);
                            }
                        }
                    } else {
                        Log.d(TAG, "ShowControllerPresenterImpl::onCommunicationStarted");
                        this.view.onCommunicationStarted("", getController(), this.currentItemPosition, this.currentClickType);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception exception) {
            this.view.onCommunicationFailure(RPCCall.TUNNEL_SIP, jsonObject, ZaltaTroApplication.getContext().getString(R.string.unknownError));
        }
    }

    @Override
    public boolean isProgramBased() {
        Log.d("ShowControllerPresenterImpl 5Nerds", "isProgramBased");

        return this.getController().getType().isProgramBased();
    }

    @Override
    public RBController loadExportController(RBControllerStub controllerStub) {
        ControllerManager cm = ControllerManager.getInstance();
        RBController tmpController = cm.getController(controllerStub.getId());

        return tmpController;
    }

    @Override
    public void onCheckControllerExpiration(final RBControllerStub controllerStub, final int position) {
        // Uses a separate anonymous callback so the server time reply is handled here and not
        // routed through didUpdateDataFromRPC.
        RPCRequestManager.getInstance().getCurrentServerTime(new UpdateFromRPC() {
            @Override
            public void communicationFailure(RPCCall call, JSONObject response, String error) {
                ShowControllerPresenterImpl.this.view.onServerTimeFailed();
            }

            @Override
            public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) {
                try {
                    JSONObject json = new JSONObject(response.getResult());
                    long serverTime = json.getLong("ServerTime");
                    // The view receives the server time with the stub and its position; a reply
                    // without a numeric ServerTime only prints a stack trace and the view gets no
                    // callback.
                    ShowControllerPresenterImpl.this.view.onServerTimeReceived(controllerStub, serverTime, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onExportController(RBControllerStub controllerStub) {

        ControllerManager cm = ControllerManager.getInstance();
        // The stub id only confirms the controller is stored; the data exported comes from the
        // current controller.
        if(cm.getController(controllerStub.getId()) != null) {
            Context context = ZaltaTroApplication.getContext();
            String exportAccessString = "";
            String exportAccessStringLower = "";
            try {

                SerializedRBController serializedRBController = this.getController().getAsSerializedController();

                // A serialized controller with no stick id gets the current MAC, so the importer
                // always finds a stick id to check for duplicates.
                if( serializedRBController.getStickId()==null || serializedRBController.getStickId().equals(""))
                {
                    serializedRBController.setStickId(this.getController().getControllerInfo().getNetworkInfo().getMacAddress());
                }

                StringBuilder elixirData = new StringBuilder(serializedRBController.getElixir());
                // Appends the token and access seconds to the elixir so the import side can split
                // them back out, taking the MAC from the first value when no stick id is present.
                elixirData.append("," + this.inviteToken+ "," + this.accessSeconds);

                serializedRBController.setElixir(elixirData.toString());

                // Known lengths map to labels: 0 is permanent, 86400 is 24 hours, 172800 is 48
                // hours, 2592000 is one month, 7776000 is three months and 15552000 is six months;
                // any other value leaves the label empty.
                if (this.accessSeconds==0){
                    exportAccessString=  context.getString(R.string.permanent);
                }else if(this.accessSeconds== (60*60*24)){
                    exportAccessString=  context.getString(R.string.hours24);
                }else if(this.accessSeconds== (60*60*24*2)){
                    exportAccessString=  context.getString(R.string.hours48);
                }else if(this.accessSeconds== (60*60*24*30)){
                    exportAccessString=  context.getString(R.string.one_month);
                }else if(this.accessSeconds== (60*60*24*30*3)){
                    exportAccessString= context.getString(R.string.three_months) ;
                }else if(this.accessSeconds== (60*60*24*30*6)){
                    exportAccessString= context.getString(R.string.six_months);
                }

                exportAccessStringLower = exportAccessString.toLowerCase();

                String title = this.getController().getName()+ " " + exportAccessStringLower + " " +context.getString(R.string.access);
                ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.mainScreen,"Controller exported " + exportAccessString);
                // The view must be an Activity for the email task; if the cast or anything above
                // throws, the catch shows a general export failure.
                EmailControllerTask emailControllerTask = new EmailControllerTask((Activity)this.view, serializedRBController, title, true);
                emailControllerTask.execute();

            } catch (Exception e) {
                this.view.showError(
                        context.getString(
                                R.string.controllerImportExportErrorDomain
                        ),
                        context.getString(
                                R.string.exportFailGeneral
                        ) );
            }

        }else{
            Log.d(TAG, "Error getting controller");
        }
    }

    @Override
    public void onFinishFirmwareUpdate() {

        // After a completed update the stored version is set to the lowest version the firmware
        // check accepts, 1.24 for ESP2WIRE and 2.41 for the others, so the next check finds no
        // firmware update needed.
        if (this.getController().getType() == ControllerType.ESP_ME3 || this.getController().getType().isISKController()
                || this.getController().getType().isESP2WIRE()) {

            if (this.getController().getType().isESP2WIRE()) {
                this.getController().getControllerInfo().majorFirmwareVersion = 1;
                this.getController().getControllerInfo().minorFirmwareVersion = 24;

            } else {
                this.getController().getControllerInfo().majorFirmwareVersion = 2;
                this.getController().getControllerInfo().minorFirmwareVersion = 41;

            }
            ControllerManager cm = ControllerManager.getInstance();
            cm.updateController(this.getController());
        }
    }

    /**
     * Deletes the controller and tells the view; called by the REMOVE_NOTIFICATION reply with the
     * controller held from deleteController.
     */
    public void onNotificationsRemoved(RBController controllerToDelete){
        ControllerManager cm = ControllerManager.getInstance();
        cm.deleteController(controllerToDelete);
        this.view.onControllerDeleted(controllerToDelete);
    }

    @Override
    public void onRequestExportToken(int selectedAccessTime) {
        // Stored now because the reply handler and onExportController read accessSeconds after the
        // token arrives.
        this.accessSeconds = selectedAccessTime;
        if (this.getController().getControllerInfo().getNetworkInfo().isMacCheckComplete()) {
            RPCRequestManager.getInstance().getExportToken(this.getController().getControllerInfo().getNetworkInfo().getMacAddress(), ZaltaTro.getVersionName(), this);
        }
        else
        {
            // Until the MAC check is complete the request also sends the controller's fingerprint,
            // and the reply's DuplicateMac and StickId fields are handled in didUpdateDataFromRPC.
            RPCRequestManager.getInstance().getExportTokenWithFingerprint(this.getController().getControllerInfo().getNetworkInfo().getMacAddress(), ZaltaTro.getVersionName(), this.getController().getFingerPrint(), this);
        }
    }

    @Override
    public void onUpdateMismatchedSerialNumber(RBController currentController) {
        // Stores the serial from the last SERIAL_NUMBER mismatch on the current controller, then
        // persists the controller passed in.
        this.getController().setSerialNumber(this.mismatchedSerial);
        ControllerManager cm = ControllerManager.getInstance();
        cm.updateController(currentController);
    }

    @Override
    public void startCommunication(Activity activity, RBControllerStub selectedControllerStub, int position, ControllerAdapter.CardAction clickType) {
        Log.d("ShowControllerPresenterImpl", "startCommunication setup  " + position + "   " + clickType);
        // Position and click type are saved first because the firmware check later reuses them
        // when it starts communication.
        currentItemPosition = position;
        currentClickType = clickType;
        RBController tmpController = null;
        ControllerManager cm = ControllerManager.getInstance();
        // A stub whose controller is not stored does nothing and the view gets no callback.
        tmpController = cm.getController(selectedControllerStub.getId());
        if(tmpController != null) {
            // Makes this the current controller, which the listener below and the other presenter
            // methods read through getController.
            this.setController(tmpController);
            RBNetworkInfo networkInfo = tmpController.getControllerInfo().getNetworkInfo();
            Log.d("ShowControllerPresenterImpl", "startCommunication localIpAddress "+networkInfo.getLocalIpAddress());
            RPCRequestManager.getInstance().setCurrentTargetIP(activity, networkInfo.getLocalIpAddress(), this.getController(), new RPCRequestManager.OnIPSetListener() {
                @Override
                public void onControllerMismatch(ControllerMismatchType mismatchType, String newId) {
                    switch(mismatchType){
                        case SERIAL_NUMBER:
                            ShowControllerPresenterImpl.this.mismatchedSerial = newId;
                            // The serial mismatch is only reported with the same type message; the
                            // new serial is kept for onUpdateMismatchedSerialNumber.
                            view.onCommunicationStarted(ZaltaTroApplication.getContext().getString(R.string.errMismatchSameType), ShowControllerPresenterImpl.this.getController(), position, clickType);
                            break;
                        case MODEL_ID:
                            //checking to see if it is one of the adjustable controllers that has a modelID change
                            if(getController().getType() == ControllerType.ST8X_WF && newId.equals(ControllerType.ST8X_WF2.getModelId())){
                                getController().setType(ControllerType.ST8X_WF2);
                                ControllerManager cm = ControllerManager.getInstance();
                                cm.updateController(getController());
                                view.onCommunicationStarted("", getController(), position, clickType);
                            }else if(getController().getType() == ControllerType.ESP_RZXe && newId.equals(ControllerType.ESP_RZXe2.getModelId())){
                                getController().setType(ControllerType.ESP_RZXe2);
                                ControllerManager cm = ControllerManager.getInstance();
                                cm.updateController(getController());
                                view.onCommunicationStarted("", getController(), position, clickType);
                            }else if(getController().getType().getModelId().equals(newId)){
                                view.onCommunicationStarted(ZaltaTroApplication.getContext().getString(R.string.errMismatchSameType), getController(), position, clickType);
                            }else {
                                view.onCommunicationStarted(ZaltaTroApplication.getContext().getString(R.string.errMismatchDiffType), getController(), position, clickType);
                            }
                            break;
                    }
                }

                @Override
                public void connectionUpdate(String update) {
                    Log.d("ShowControllerPresenterImpl", "connectionUpdate "+update);
                    view.setProgressDialogMessage(update);
                }

                @Override
                public void onIPset(String message) {
                    Log.d("ShowControllerPresenterImpl", "startCommunication onIPset result "+message);
                    // An empty message means the IP was set, so communication starts and the view
                    // learns whether the controller is program based; any text is a failure
                    // reason.
                    if(message.isEmpty()){
                        Log.d("ShowControllerPresenterImpl", "startCommunication calling view.onCommunicationStarted");
                        view.onCommunicationStarted(message, getController(), position, clickType);
                        view.setProgramBased(getController().getType().isProgramBased());
                    }else{
                        Log.d("ShowControllerPresenterImpl", "startCommunication calling view.onCommunicationFailedToStart ");
                        view.onCommunicationFailedToStart(message);
                    }
                }
            });
        }
    }
}
