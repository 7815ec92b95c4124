/*
 * Finds a controller's stick and sets up a route to it, either directly on the local network or
 * through a server relay. run first does the blocking work: a LAN broadcast matched on the stored
 * MAC, or a wifi check that leads to the relay path, and then posts the rest to the UI thread
 * through runOnUiThread, so the context must be an Activity. On the UI thread it either asks the
 * server for a relay or points the RPCRequestManager stick client at the found address and sends a
 * model-and-version request. The task passes itself as the UpdateFromRPC callback, so relay
 * replies and tunnelled SIP replies come back to didUpdateDataFromRPC. That method checks the
 * model ID and then the serial number before reporting success as an empty string through
 * listener.onIPset. communicationFailure decides whether to stop or to try a relay once, and
 * triedRelay records that a relay was already attempted.
 */
package com.zaltatro.rainbirdlib.rpc;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;

import com.thanosfisherman.wifiutils.WifiUtils;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being an UpdateFromRPC lets the task receive the replies to the relay and SIP command requests
 * it makes. Being a Runnable lets the broadcast phase run away from the UI thread.
 */
public class BroadcastExecutorTask implements Runnable, UpdateFromRPC {
    private static final String TAG = "BroadcastExecutorTask";
    private final Context context;
    /**
     * Set only when the activity itself implements UpdateFromRPC, otherwise null.
     * communicationFailure forwards fatal failures to it only when listener is null.
     */
    private final UpdateFromRPC callback;
    /**
     * Gets progress text through connectionUpdate, and exactly one outcome per path: onIPset
     * (empty for success, otherwise error text) or onControllerMismatch.
     */
    private final RPCRequestManager.OnIPSetListener listener;
    private final RPCRequestManager requestManager = RPCRequestManager.getInstance();
    /**
     * When true, run broadcasts without checking the current wifi network. A failed broadcast then
     * still takes the LAN path, using the configured or default host, instead of a relay.
     */
    private final boolean controllerOnAP;
    private final String stickMac;
    private final String controllerSerial;
    private final ControllerType type;
    private final String controllerStickId;
    private final RBController controller;
    /**
     * Supplied by the caller and never changed here. While it is below 3, a failed lookup reports
     * an error instead of requesting a relay.
     */
    private long retries = 0;
    /**
     * Only read when the controller is in permanent AP mode: a negative value selects the
     * mustBeAPGuest message over controllerUnavailableError.
     */
    private final long controllerExpiration;
    /**
     * Not final because run fills it from the current wifi SSID when the stored value is null or
     * empty.
     */
    private String controllerSSID;
    private String wifiPassword;
    private final boolean controllerMacCheckComplete;
    private final String controllerZip;
    private final String controllerCountry;
    /**
     * Once true, communicationFailure reports the failure code instead of starting another relay
     * request, so at most one relay follows a failure.
     */
    private boolean triedRelay;

    /**
     * Copies values out of the controller's info once. Later changes, such as the stick ID stored
     * by a relay reply, update the controller but not these fields. The controller, its info,
     * network info and access point config must all be non-null.
     */
    public BroadcastExecutorTask(Activity context, RPCRequestManager.OnIPSetListener listener, boolean controllerOnAP, RBController controller, long retries) {
        this.context = context;
        if (context instanceof UpdateFromRPC) {
            this.callback = (UpdateFromRPC) context;
        } else {
            this.callback = null;
        }
        this.listener = listener; // Listener on controller connection
        this.controllerOnAP = controllerOnAP; // Controller on ap
        this.controllerSerial = controller.getSerialNumber();
        this.type = controller.getType();
        this.controller = controller;
        this.controllerExpiration = controller.expiration;
        this.retries = retries;
        RBControllerInfo controllerInfo = controller.getControllerInfo();
        // The original MAC is the key for matching broadcast replies, and the relay key when no
        // stick ID is known.
        this.stickMac = controllerInfo.getNetworkInfo().getOriginalMacAddress();
        this.controllerSSID = controllerInfo.getAccessPointConfig().getWifiSsid();
        this.wifiPassword = controllerInfo.getAccessPointConfig().getWifiPassword();
        this.controllerZip = controllerInfo.getZipCode();
        this.controllerCountry = controllerInfo.getCountryCode();
        this.controllerStickId = controllerInfo.getNetworkInfo().getStickId();
        this.controllerMacCheckComplete = controllerInfo.getNetworkInfo().isMacCheckComplete();
        this.triedRelay = false;
        Log.d(TAG, "new BroadcastExecutorTask mac " + stickMac + " stickId " + controllerStickId + " ssid " + controllerSSID + " macCheck " + controllerMacCheckComplete);
    }

    /**
     * Posts the broadcasting status, broadcasts via LANBroadCastSocket.testDatagram, and returns
     * the first reply whose stick MAC equals stickMac. It returns null when the list is null,
     * empty or has no match. An IOException propagates to run, which logs it.
     */
    private StickAddressInfo broadcastForController() throws IOException {
        listener.connectionUpdate(ZaltaTroApplication.getContext().getString(R.string.broadcasting));
        LANBroadCastSocket lanBroadcastSocket = new LANBroadCastSocket();
        ArrayList<StickAddressInfo> stickAddresses = lanBroadcastSocket.testDatagram(stickMac);

        Log.d(TAG, "broadcastForController stickAddresses count " + (stickAddresses == null ? 0 : stickAddresses.size()));
        StickAddressInfo addressInfo = null;
        if (stickAddresses != null && !stickAddresses.isEmpty()) {
            for (StickAddressInfo currentAddress : stickAddresses) {
                Log.d(TAG, "broadcastForController stickMac " + stickMac + " currentAddress " + currentAddress.getStickMacAddr());
                // Plain string equality, so the stored MAC and the reply's MAC must use the same
                // text form to match.
                if (stickMac.equals(currentAddress.getStickMacAddr())) {
                    Log.d(TAG, "broadcastForController found it");
                    addressInfo = currentAddress;
                    break;
                }
            }
        }
        Log.d(TAG, "broadcastForController returning  addressInfo " + addressInfo);
        return addressInfo;
    }

    /**
     * Reached both from RPC failures and from didUpdateDataFromRPC, which passes the error text it
     * built as failureCode.
     */
    @Override
    public void communicationFailure(RPCCall sentCall, JSONObject sentCallParams, String failureCode) {
        Log.d(TAG, "communicationFailure sentCall " + sentCall + " failureCode " + failureCode);

        // Known fatal codes, or any failure of REQUEST_STICK_IP, end the attempt. A null
        // failureCode is never fatal and falls through to the relay branch.
        if (failureCode != null && (failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.badPasswordError)) || failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.lockedOutError)) || failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError)) || failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.dupeMacError)) || failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.networkError)) || sentCall == RPCCall.REQUEST_STICK_IP)) {
            // don't continue
            if (listener != null) {
                listener.onIPset(failureCode);
            } else if (callback != null) {
                Log.d(TAG, "contextualize is called here");
                callback.communicationFailure(sentCall, sentCallParams, failureCode);
            }
        } else if (this.listener != null) {
            // A failed relay request, or a manager that says the controller is on AP, makes this
            // failure final rather than starting a relay.
            if(sentCall == RPCCall.REQUEST_RELAY || RPCRequestManager.getInstance().isControllerOnAP())
                triedRelay = true;
            if (triedRelay) {
                this.listener.onIPset(failureCode);
            } else {
                // Drops the current stick connection before asking the server for a relay; a
                // usable relay reply later sets a new remote target.
                requestManager.disconnectClient();
                listener.connectionUpdate(ZaltaTroApplication.getContext().getString(R.string.requestRelay));
                // A non-empty stick ID is preferred over the MAC. The reply arrives in
                // didUpdateDataFromRPC as REQUEST_RELAY.
                if (controllerStickId != null && controllerStickId.length() > 0) {
                    Log.d(TAG, "communicationFailure requesting relay with stick id " + controllerStickId);
                    requestManager.getServerClient().makeRelayRequest(controllerStickId, this);
                } else {
                    Log.d(TAG, "communicationFailure requesting relay with mac " + stickMac);

                    requestManager.getServerClient().makeRelayRequest(stickMac, this);
                }
            }
        }
    }

    /**
     * Routes on sentCall. Any exception thrown while handling a reply, including in listener
     * calls, is turned into communicationFailure with the exception message.
     */
    @Override
    public void didUpdateDataFromRPC(RPCCall sentCall, RPCResponse result) {
        try {
            Log.d(TAG, "didUpdateDataFromRPC sentCall " + sentCall);
            if (sentCall == RPCCall.REQUEST_RELAY) {
                try {
                    // DuplicateMac and StickId are optional. StickBusy and RelayIp are read with
                    // getBoolean and getString, which throw JSONException if they are absent; the
                    // catch below handles that.
                    JSONObject responseBody = new JSONObject(result.getResult());
                    boolean duplicateMac = false;
                    String stickId = "";

                    if (responseBody.has("DuplicateMac"))
                        duplicateMac = responseBody.getBoolean("DuplicateMac");
                    if (responseBody.has("StickId")) {
                        stickId = responseBody.getString("StickId");
                        // Stored on the controller at once, but this task's controllerStickId
                        // keeps the value copied at construction.
                        controller.getControllerInfo().getNetworkInfo().setStickId(stickId);
                    }
                    // The controller is saved through ControllerManager only when the MAC check
                    // goes from incomplete to complete, avoiding a save on every reply.
                    if (!duplicateMac && !controller.getControllerInfo().getNetworkInfo().isMacCheckComplete()) {
                        // first time passing the dup MAC check.
                        controller.getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                        ControllerManager.getInstance().updateController(controller);
                    }
                    // A duplicate flag is overridden when the server's stick ID differs from the
                    // original MAC. For example, DuplicateMac true with a new StickId marks the
                    // check complete and continues to the busy and relay-IP tests.
                    if (duplicateMac && !controller.getControllerInfo().getNetworkInfo().getOriginalMacAddress().equals(stickId)) {
                        // When the server's stick ID differs from the original MAC, the check is
                        // marked complete and the relay goes on as for a unique MAC.
                        controller.getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                        ControllerManager.getInstance().updateController(controller);
                        duplicateMac = false;
                    }
                    // Every remaining branch sets triedRelay, so the communicationFailure call
                    // below reports stickId as the error instead of asking for another relay.
                    if (duplicateMac) {
                        triedRelay = true;
                        stickId = "DuplicateMac";
                    } else if (responseBody.getBoolean("StickBusy")) {
                        triedRelay = true;
                        RPCRequestManager.getInstance().disconnectClient();
                        stickId = ZaltaTroApplication.getContext().getString(R.string.errControllerBusy);
                    } else {
                        triedRelay = true;
                        String relayIP = responseBody.getString("RelayIp");
                        // A usable relay IP retargets the stick client, sets its timeout count to
                        // 2 and requests model and version. The return skips the failure report,
                        // and the reply comes back as TUNNEL_SIP.
                        if (!relayIP.equals("No relay IP")) {
                            listener.connectionUpdate(ZaltaTroApplication.getContext().getString(R.string.waiting));
                            Log.d(TAG, "didUpdateDataFromRPC request model and version");
                            requestManager.setRemoteTargetIP(relayIP, controller.getControllerInfo().getNetworkInfo().getMacAddress());
                            requestManager.getStickClient().setTimeoutsSeen(2);
                            requestManager.createCommandRequest(SIPCommandKeys.MODEL_AND_VERSION_REQUEST, this);
                            return;
                        } else {
                            stickId = ZaltaTroApplication.getContext().getString(R.string.errControllerBusy);
                        }
                    }
                    // Reached for a duplicate MAC, a busy stick or the "No relay IP" reply;
                    // stickId now holds the error text.
                    this.communicationFailure(sentCall, null, stickId);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    this.communicationFailure(sentCall, null, e.getMessage());
                }
            } else if (sentCall == RPCCall.TUNNEL_SIP) {
                // Stays empty on success, so the final onIPset(error) after a matching serial
                // reports success.
                String error = "";
                if (result instanceof SIPRPCResponse) {
                    // Decoding needs the command that was sent, because the command code decides
                    // which returned values are read below.
                    TunnelSIPResponse tunnelSIPResponse = RPCTunnelSIP.decodeTunnelSIPResponse(((SIPRPCResponse) result).getResult(), ((SIPRPCResponse) result).getSentCommand());
                    if (tunnelSIPResponse.getError() != null) {
                        error = tunnelSIPResponse.getError().getValue();
                    } else if (((SIPRPCResponse) result).getSentCommand().getCommand().equals(SIPCommandKeys.MODEL_AND_VERSION_REQUEST.getCode())) {
                        // Resets the timeout count that run increments and the relay path sets to
                        // 2.
                        requestManager.getStickClient().setTimeoutsSeen(0);

                        String modelId = (String) tunnelSIPResponse.getReturnedValues().get("modelID");
                        // The reported model must equal the type's model ID, with one exception: a
                        // type of "0006" also accepts "0008". LCR-series types then report success
                        // at once; others go on to a serial-number check.
                        if (type.getModelId().equals(modelId) || (type.getModelId().equals("0006") && modelId.equals("0008"))) {
                            // Model ID matches
                            if (type.isInLCRSeries()) {
                                // LCR series controllers skip the serial number check
                                listener.onIPset(error);
                            } else {
                                // Validate serial number
                                listener.connectionUpdate(ZaltaTroApplication.getContext().getString(R.string.validateSerial));
                                Log.d(TAG, "didUpdateDataFromRPC requesting serial number");
                                // The reply returns here under TUNNEL_SIP with the serial-number
                                // command code.
                                requestManager.createCommandRequest(SIPCommandKeys.SERIAL_NUMBER_REQUEST, this);
                            }
                            return;
                        } else {
                            Log.d(TAG, "didUpdateDataFromRPC modelID " + modelId + " expecting " + type.getModelId());
                            listener.onControllerMismatch(RPCRequestManager.OnIPSetListener.ControllerMismatchType.MODEL_ID, modelId);
                            return;
                        }
                    } else if (((SIPRPCResponse) result).getSentCommand().getCommand().equals(SIPCommandKeys.SERIAL_NUMBER_REQUEST.getCode())) {
                        String serial = (String) tunnelSIPResponse.getReturnedValues().get("serialNumber");
                        // A null stored serial always counts as a mismatch. A match falls through
                        // to onIPset with an empty error, meaning success.
                        if ((controllerSerial == null) || !controllerSerial.equals(serial)) {
                            listener.onControllerMismatch(RPCRequestManager.OnIPSetListener.ControllerMismatchType.SERIAL_NUMBER, serial);
                            return;
                        }
                    } else {
                        // Any other command code ends the attempt with the unknown-error text.
                        error = ZaltaTroApplication.getContext().getString(R.string.unknownError);
                    }
                } else {
                    // A TUNNEL_SIP reply that is not a SIPRPCResponse cannot be decoded, so it is
                    // reported as unknown.
                    error = ZaltaTroApplication.getContext().getString(R.string.unknownError);
                }
                listener.onIPset(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.communicationFailure(sentCall, null, e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Starts an asynchronous WifiUtils connection and returns at once. The outcome is only logged;
     * on failure it disconnects from the current wifi, and nothing reaches the listener. password
     * must be non-null.
     */
    public void requestWifiNetwork(Context context, String ssid, String password) {
        Log.d(TAG, "BroadcastExecutorTask::requestWifiNetwork::" + ssid + " " + password.length());

        // Pads the password to 8 characters with '0', the minimum WPA passphrase length. For
        // example, "abc12" becomes "abc12000".
        if (password.length() < 8) {
            StringBuilder sb = new StringBuilder(password);
            while (sb.length() < 8) {
                sb.append("0");
            }
            password = sb.toString();
        }
        WifiUtils.withContext(context)
                .connectWith(ssid, password)
                .onConnectionResult(new ConnectionSuccessListener() {
                    @Override
                    public void success() {
                        Log.d(TAG, "Success on connecting to wifi - BroadcastExecutorTask");
                    }
                    @Override
                    public void failed(ConnectionErrorCode error) {
                        Log.d(TAG, "Failed to connect to wifi - BroadcastExecutorTask");
                        WifiUtils.withContext(context)
                                .disconnect(new DisconnectionSuccessListener() {
                                    @Override
                                    public void success() {
                                        Log.d(TAG, "disconnected");
                                    }

                                    @Override
                                    public void failed(DisconnectionErrorCode error) {
                                        Log.d(TAG, "Failed to disconnect " + error.toString());
                                    }
                                });
                    }
                })
                .start();
    }


    /**
     * Runs the blocking lookup on the calling thread, then hands the result to the UI thread.
     * Every path ends in either an onIPset, a relay request or a model request.
     */
    @Override
    public void run() {
        StickAddressInfo addressInfo = null;
        // A controller on AP is always broadcast for, without any wifi checks.
        if (controllerOnAP) {
            try {
                Log.d(TAG, "calling broadcastForController");
                addressInfo = broadcastForController();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // Determine if wifi is available.  If so check to see if it is the wifi network connected
            // reported by the mobile device.
            ConnectivityManager connectivityManager = (ConnectivityManager) ZaltaTroApplication.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected = false;
            boolean wifiAvailable = false;
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null) {
                    // wifiAvailable means the active network is wifi; connected means it is
                    // cellular.
                    wifiAvailable = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    connected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            }

            WifiInfo wifiInfo = ((WifiManager) ZaltaTroApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // Android reports named networks in quotes, so the regex strips one pair: "\"Garden\""
            // becomes Garden.
            if (controllerSSID == null || controllerSSID.isEmpty())
                controllerSSID = wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
            String wifiSSID = wifiInfo.getSSID();
            // checking the wifi state and that if it connects to the controller ID
            boolean mismatch = !((wifiAvailable || !connected) && wifiSSID.contains(controllerSSID));
            Log.d(TAG, "wifiSSID " + wifiSSID + " controllerSSID " + controllerSSID);
            // The length test allows only the two quote characters. "\"Garden\"" against Garden
            // differs by 2 and broadcasts; "\"Garden2\"" differs by 3 and takes the relay path.
            if (wifiSSID.contains(controllerSSID) && (wifiSSID.length() - controllerSSID.length() <= 2) && !mismatch) {
                try {
                    Log.d(TAG, "calling broadcastForController requesting *******(LAN)*******");
                    addressInfo = broadcastForController();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // On API 29 and above, a failed broadcast also asks to join the controller's
                    // network. addressInfo stays null, so the UI phase still runs.
                    if (Build.VERSION.SDK_INT>=29) {
                        // Broadcast failed: request the controller's wifi network
                        ((Activity) context).runOnUiThread(() -> {
                            requestWifiNetwork(context, controllerSSID, wifiPassword);
                        });
                    }
                }
            } else {
                Log.d(TAG, "not calling broadcastForController requesting *******(RELAY)*******");
                // When the current SSID contains this fixed marker, it is disconnected on the UI
                // thread before the relay path continues.
                if (wifiSSID.contains("ZALTATRO")) {
                    // disconnect from the controller's wifi network before requesting a relay
                    ((Activity) context).runOnUiThread(() -> {
                        WifiUtils.withContext(context)
                                .disconnectFrom(wifiSSID, new DisconnectionSuccessListener() {
                                    @Override
                                    public void success() {
                                        Log.d(TAG, "BroadcastExecutorTask::disconnect:success");
                                    }
                                    @Override
                                    public void failed(DisconnectionErrorCode error) {
                                        Log.d(TAG, "BroadcastExecutorTask::disconnect:failed");
                                    }
                                });
                    });

                }

            }
        }
        // Continue on the UI thread with the broadcast result
        StickAddressInfo info = addressInfo;

        ((Activity) context).runOnUiThread(() -> {
            // Any exception in this phase, such as from the JSON puts or parseInt, is reported as
            // controllerUnavailableError.
            try {
                Log.d(TAG, "addressInfo " + info);
                // A relay is considered only when nothing was found and the controller is not on
                // AP. An AP controller with no reply goes to the LAN branch with the default host.
                if ((info == null) && !controllerOnAP) { // not on same wifi network or broadcast not working... Let's make a relay request
                    Log.d(TAG, "controllerOnAP " + controllerOnAP + " isPermanentAPMode " + controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode());
                    // With fewer than 3 retries the attempt ends with text such as "1 retries not
                    // complete error", and no relay is requested.
                    if (retries < 3) {
                        listener.onIPset(retries+" retries not complete error");
                    }else if (!controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode()) {
                        Log.d(TAG, "requesting *******(RELAY)*******");
                        listener.connectionUpdate(ZaltaTroApplication.getContext().getString(R.string.requestRelay));
                        // A fingerprint relay is used until the MAC check is complete, while the
                        // stick ID is empty or still equals the MAC. The model is parsed as hex,
                        // so "000A" is sent as 10.
                        if (!controllerMacCheckComplete && (controllerStickId.equals(stickMac) || controllerStickId.isEmpty())) {
                            JSONObject fingerPrintParams = new JSONObject();
                            fingerPrintParams.put("SerialNumber", controllerSerial);
                            fingerPrintParams.put("Model",  Integer.parseInt(type.getModelId(), 16));
                            fingerPrintParams.put("Ssid", controllerSSID);
                            fingerPrintParams.put("ZipCode", controllerZip);
                            fingerPrintParams.put("Country", controllerCountry);
                            Log.d(TAG, "request relay with fingerprint");
                            requestManager.getServerClient().makeRelayRequestWithFingerprint(stickMac, fingerPrintParams, BroadcastExecutorTask.this);
                            return;
                        } else if (controllerStickId != null && !controllerStickId.isEmpty()) {
                            Log.d(TAG, "request relay with stick id " + controllerStickId);
                            // Inside a lambda, this still refers to the enclosing task, the same
                            // object as BroadcastExecutorTask.this above.
                            requestManager.getServerClient().makeRelayRequest(controllerStickId, this);
                            return;
                        } else {
                            Log.d(TAG, "request relay with mac " + stickMac);
                            requestManager.getServerClient().makeRelayRequest(stickMac, this);
                            return;
                        }
                    }else{
                        String ipError;
                        // Permanent AP mode never gets a relay; the expiration sign only chooses
                        // which error text is shown.
                        if(controllerExpiration<0)
                            ipError = ZaltaTroApplication.getContext().getString(R.string.mustBeAPGuest);
                        else
                            ipError = ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError);
                        listener.onIPset(ipError);
                    }
                } else {
                    String currentTargetIP = "/" + (Config.controllerHost != null ? Config.controllerHost : "192.168.0.1");
                    if (info != null) {
                        if (!info.getStickIpAddr().contains("/")) {
                            currentTargetIP = "/" + info.getStickIpAddr();
                        } else {
                            currentTargetIP = info.getStickIpAddr();
                        }
                    }
                    Log.d(TAG, "requesting *******(LAN)******* targetIP is: " + currentTargetIP);
                    listener.connectionUpdate(ZaltaTroApplication.getContext().getString(R.string.waiting));
                    Log.d(TAG, "currentTargetIP " + currentTargetIP + " requesting model version");
                    // HTTPS is used only when the broadcast reply flags it. The default-host case
                    // has no reply, so it always uses HTTP.
                    if (info != null && info.getHttpsController())
                        requestManager.getStickClient().setClient("https:/" + currentTargetIP + "/stick", !controllerOnAP);
                    else
                        requestManager.getStickClient().setClient("http:/" + currentTargetIP + "/stick:80", !controllerOnAP);
                    // Counts one more attempt before the model request; a matching model reply
                    // resets the count to 0.
                    requestManager.getStickClient().setTimeoutsSeen(requestManager.getStickClient().getTimeoutsSeen() + 1);
                    // The reply comes back to didUpdateDataFromRPC as TUNNEL_SIP, which starts the
                    // model and serial checks.
                    requestManager.createCommandRequest(SIPCommandKeys.MODEL_AND_VERSION_REQUEST, this);
                }
            } catch (Exception e) {
                // Any failure here ends the attempt with the controller-unavailable message rather
                // than leaving the listener without an outcome.
                listener.onIPset(ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });

    }



}
