/*
 * Locates a controller's stick on the local network by UDP broadcast, falls back to a server relay
 * when it can't, and then confirms that the device reached is the expected controller.
 * doInBackground chooses LAN or relay from the active network and the current Wi‑Fi SSID.
 * onPostExecute either points the stick client at the found address and asks for model and
 * version, or requests a relay. Replies come back through the UpdateFromRPC methods on this same
 * object: relay results first, then the model reply, then the serial reply. The final outcome goes
 * to the OnIPSetListener, with an empty string passed to onIPset when the checks pass.
 */
package com.zaltatro.rainbirdlib.rpc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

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

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.thanosfisherman.wifiutils.WifiUtils;

/**
 * AsyncTask taking no inputs, publishing String status messages and yielding the matching
 * StickAddressInfo, or null when none was found. The instance also passes itself as the RPC
 * callback, so later network replies return to it.
 */
@Deprecated
public class BroadcastAsyncTask extends AsyncTask<Void, String, StickAddressInfo> implements UpdateFromRPC {

    private static final String TAG = BroadcastAsyncTask.class.getSimpleName();
    private final RBController controller;
    private final String controllerZip;
    private final String controllerCountry;
    private final long controllerExpiration;
    private final RPCRequestManager requestManager;
    private final String controllerSerial;
    private final ControllerType type;
    private final String controllerStickId;
    private final String stickMac;
    /**
     * Receives every status message and the final result, either onIPset or onControllerMismatch.
     */
    private final RPCRequestManager.OnIPSetListener listener;
    /**
     * Set only when the constructing Activity implements UpdateFromRPC, otherwise null. It is
     * consulted only in communicationFailure, when listener is null.
     */
    private final UpdateFromRPC callback;
    /**
     * Not final because doInBackground fills it from the current Wi‑Fi SSID when the stored value
     * is null or empty.
     */
    private String controllerSSID;
    private String wifiPassword;
    private Context context;
    /**
     * Once true, a further failure is passed to the listener instead of triggering another relay
     * request, which caps relay attempts per task at one.
     */
    private boolean triedRelay;
    private final boolean controllerOnAP;
    /**
     * Snapshot taken at construction. didUpdateDataFromRPC updates the controller model, not this
     * field.
     */
    private final boolean controllerMacCheckComplete;
    /**
     * Attempt count supplied by the caller. Below 3, onPostExecute reports an error instead of
     * asking for a relay.
     */
    private long retries = 0;

    private boolean hasWifi = false;
    private boolean hasCellular = false;

    @Override
    protected StickAddressInfo doInBackground(Void... params) {
        if (controllerOnAP){
            try {

                Log.d(TAG, "doInBackground calling broadcastForController");
                return broadcastForController();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);

            }
        } else {
            // Looks up system services through the application context, so no Activity is needed
            // on the background thread.
            ConnectivityManager connMan = (ConnectivityManager) ZaltaTroApplication.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connMan.getActiveNetwork();

            boolean hasWifi = false;
            boolean hasCellular = false;

            if (network != null) {
                NetworkCapabilities networkCapabilities = connMan.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    hasCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            }

            String wifiSSID = ((WifiManager) ZaltaTroApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();


            // True when the active network uses Wi‑Fi, or has no cellular transport at all. With
            // no active network, both flags stay false and the phone is treated as on Wi‑Fi.
            boolean usingWifi = hasWifi || !hasCellular;
            if (controllerSSID == null || controllerSSID.isEmpty()) {
                // WifiManager reports the SSID wrapped in double quotes, so they are stripped.
                // "\"Home\"" becomes Home, and the match test below then passes for the current
                // network.
                controllerSSID = wifiSSID.replaceAll("^\"(.*)\"$", "$1");
            }


            // The length allowance of 2 covers the surrounding quotes. "\"Home\"" (6 chars)
            // against Home (4) gives a difference of 2 and matches. "\"Home2\"" (7) against Home
            // (4) gives 3 and goes to the relay branch.
            if (wifiSSID.contains(controllerSSID) && Math.abs(wifiSSID.length() - controllerSSID.length()) <= 2 &&
                    usingWifi
            ) {
                try {

                    Log.d(TAG, "doInBackground calling broadcastForController requesting *******(LAN)*******");
                    return broadcastForController();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // On Android 10 and later, a failed LAN broadcast also asks to join the
                    // controller's network. The call goes to the UI thread through the Activity
                    // that constructor requires.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ((Activity) context).runOnUiThread(() -> {
                            requestWifiNetwork(context, controllerSSID, wifiPassword);
                        });
                    }
                }
            } else {
                Log.d(TAG, "doInBackground not calling broadcastForController requesting *******(RELAY)*******");
                // On the relay path, drop a ZALTATRO network the phone is still joined to so
                // traffic can reach the relay server.
                if (wifiSSID.contains("ZALTATRO")) {
                    ((Activity) context).runOnUiThread(() -> {
                        // The disconnect result is only logged. The task still returns null, so
                        // onPostExecute goes on to request a relay whatever happens here.
                        WifiUtils.withContext(context)
                                .disconnectFrom(wifiSSID, new DisconnectionSuccessListener() {
                                    @Override
                                    public void failed(DisconnectionErrorCode error) {
                                        Log.d(TAG, "BroadcastAsyncTask::disconnect:failed");
                                    }

                                    @Override
                                    public void success() {
                                        Log.d(TAG, "BroadcastAsyncTask::disconnect:success");
                                    }
                                });
                    });
                }
            }
        }
        // Reached after a caught LAN failure and on the relay path. onPostExecute treats null as
        // "request relay" unless the controller is on its access point.
        return null;
    }

    @Override
    protected void onPostExecute(StickAddressInfo addressInfo) {
        try {
            Log.d(TAG, "onPostExecute addressInfo " + addressInfo);
            if (addressInfo != null || controllerOnAP) {
                String currentTargetIP;
                if (addressInfo != null) {
                    if (!addressInfo.getStickIpAddr().contains("/")) {
                        currentTargetIP = "/" + addressInfo.getStickIpAddr();
                    } else {
                        currentTargetIP = addressInfo.getStickIpAddr();
                    }
                } else {
                    currentTargetIP = "/" + (Config.controllerHost != null ? Config.controllerHost : "192.168.0.1");
                }
                Log.d(TAG, "onPostExecute requesting *******(LAN)******* targetIP is: " + currentTargetIP);
                listener.connectionUpdate(ZaltaTroApplication.getContext().getString(R.string.waiting));
                Log.d(TAG, "onPostExecute currentTargetIP " + currentTargetIP + " requesting model version");
                requestManager.getStickClient().setClient("http:/" + currentTargetIP + "/stick" + ":80", !controllerOnAP);
                // Raises the stick client's timeout counter by one before the first request over
                // this address.
                requestManager.getStickClient().setTimeoutsSeen(requestManager.getStickClient().getTimeoutsSeen() + 1);
                // The reply arrives at didUpdateDataFromRPC, or at communicationFailure if the
                // request fails.
                requestManager.createCommandRequest(SIPCommandKeys.MODEL_AND_VERSION_REQUEST, this);
            } else {
                Log.d(TAG, "onPostExecute controllerOnAP " + controllerOnAP + " isPermanentAPMode " + controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode());

                // Below 3 attempts, the caller is told to retry rather than the task asking for a
                // relay.
                if (retries < 3){
                    listener.onIPset("retries not complete error");
                } else if (controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode()) {

                    // In permanent AP mode the relay is never used. A negative expiration gets the
                    // must-be-guest message, and any other value gets the unavailable message.
                    if (controllerExpiration < 0) {
                        listener.onIPset(ZaltaTroApplication.getContext().getString(R.string.mustBeAPGuest));
                    } else {
                        listener.onIPset(ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError));
                    }
                } else {
                    Log.d(TAG, "onPostExecute requesting *******(RELAY)*******");
                    listener.connectionUpdate(ZaltaTroApplication.getContext().getString(R.string.requestRelay));
                    // The relay request is sent with a device fingerprint while the MAC check is
                    // pending and the stick id is empty or equals the original MAC. Otherwise the
                    // request is made by stick id, or by MAC when no stick id exists.
                    if (!controllerMacCheckComplete && (controllerStickId.equals(stickMac) || controllerStickId.length() == 0)) {
                        JSONObject deviceInfo = new JSONObject();
                        deviceInfo.put("SerialNumber", controllerSerial);
                        // The model id is a hex string, so for example "000A" is sent as 10.
                        deviceInfo.put("Model", Integer.parseInt(type.getModelId(),16));
                        deviceInfo.put("Ssid", controllerSSID);
                        deviceInfo.put("ZipCode", controllerZip);
                        deviceInfo.put("Country", controllerCountry);
                        Log.d(TAG, "onPostExecute request relay with fingerprint");

                        requestManager.getServerClient().makeRelayRequestWithFingerprint(stickMac, deviceInfo, this);
                    } else {
                        if (controllerStickId != null && controllerStickId.length() > 0) {
                            Log.d(TAG, "onPostExecute request relay with stick id " + controllerStickId);
                            requestManager.getServerClient().makeRelayRequest(controllerStickId, this);
                        } else {
                            Log.d(TAG, "onPostExecute request relay with mac " + stickMac);
                            requestManager.getServerClient().makeRelayRequest(stickMac, this);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the branches above, for example a NumberFormatException from the
            // model id or a JSONException from put, is reported as controller unavailable.
            listener.onIPset(ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (values.length > 0) {
            listener.connectionUpdate(values[0]);

        }
    }

    /**
     * Copies the controller's identity, network and access-point data into fields when the task is
     * built. Later changes to the controller are therefore not seen by the final fields, except
     * through the controller reference itself.
     */
    public BroadcastAsyncTask( Activity context, RPCRequestManager.OnIPSetListener listener, boolean controllerOnAP, RBController controller, long retries) {
        this.requestManager = RPCRequestManager.getInstance();
        this.callback = (context instanceof UpdateFromRPC) ? ((UpdateFromRPC) context) : null;
        this.context = context;
        this.listener = listener;
        this.controllerOnAP = controllerOnAP;
        this.controllerSerial = controller.getSerialNumber();
        this.type = controller.getType();
        this.controller = controller;
        this.controllerExpiration = controller.expiration;
        this.retries = retries;
        RBControllerInfo controllerInfo = controller.getControllerInfo();
        stickMac = controllerInfo.getNetworkInfo().getOriginalMacAddress();
        this.controllerSSID = controllerInfo.getAccessPointConfig().getWifiSsid();
        this.wifiPassword = controllerInfo.getAccessPointConfig().getWifiPassword();
        this.controllerZip = controllerInfo.getZipCode();
        this.controllerCountry = controllerInfo.getCountryCode();
        this.controllerStickId = controllerInfo.getNetworkInfo().getStickId();
        this.controllerMacCheckComplete = controllerInfo.getNetworkInfo().isMacCheckComplete();
        triedRelay = false;
        Log.d(TAG, "new BroadcastAsyncTask mac " + stickMac + " stickId " + controllerStickId + " ssid " + controllerSSID + " macCheck " + controllerMacCheckComplete);
    }

    /**
     * Sends up to 11 broadcasts: one, then up to 10 more while the result is null or empty. It
     * returns the first reply whose MAC equals stickMac, or null. IOException is left to the
     * caller's catch.
     */
    private StickAddressInfo broadcastForController() throws IOException {
        publishProgress(ZaltaTroApplication.getContext().getString(R.string.broadcasting));
        LANBroadCastSocket datagramSocketTest = new LANBroadCastSocket();
        ArrayList<StickAddressInfo> stickAddresses = datagramSocketTest.testDatagram(stickMac);
        int tries = 10;
        // tries-- > 0 counts 10 down to 1, giving exactly 10 extra attempts.
        while (tries-- > 0 && (stickAddresses == null || stickAddresses.size() <= 0)) {
            stickAddresses = datagramSocketTest.testDatagram(stickMac);
        }
        Log.d(TAG, "broadcastForController stickAddresses count " + (stickAddresses == null ? 0 : stickAddresses.size()));
        StickAddressInfo addressInfo = null;
        if (stickAddresses != null && stickAddresses.size() > 0) {
            for (StickAddressInfo currentAddress : stickAddresses) {
                Log.d(TAG, "broadcastForController stickMac " + stickMac + " currentAddress " + currentAddress.getStickMacAddr());
                if (stickMac.equals(currentAddress.getStickMacAddr())) {
                    addressInfo = currentAddress;
                    Log.d(TAG, "broadcastForController found it");
                    break;
                }
            }
        }

        Log.d(TAG, "broadcastForController returning  addressInfo " + addressInfo);
        return addressInfo;
    }

    @Override
    public void communicationFailure(RPCCall sentCall, JSONObject result, String failureCode) {
        Log.d(TAG, "communicationFailure sentCall " + sentCall + " failureCode " + failureCode);
        if (failureCode != null &&
                (failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.badPasswordError)) ||
                        failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.lockedOutError)) ||
                        failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError)) ||
                        failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.dupeMacError)) ||
                        failureCode.equals(ZaltaTroApplication.getContext().getString(R.string.networkError)) ||
                        sentCall == RPCCall.REQUEST_STICK_IP)
        ) {
            if (listener != null) {
                listener.onIPset(failureCode);
                return;
            } else if (callback != null) {
                Log.d(TAG, "contextualize is called here");
                callback.communicationFailure(sentCall, result, failureCode);
            }
        }
        if (listener != null) {
            // On the access point there is no relay to fall back to, so this is treated as already
            // tried.
            if (sentCall == RPCCall.REQUEST_RELAY || RPCRequestManager.getInstance().isControllerOnAP()) {
                triedRelay = true;

            }

            if (triedRelay) {
                listener.onIPset(failureCode);
            } else {
                // Drops the current stick connection before switching to the relay path.
                requestManager.disconnectClient();
                publishProgress(ZaltaTroApplication.getContext().getString(R.string.requestRelay));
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

    @Override
    public void didUpdateDataFromRPC(RPCCall sentCall, RPCResponse response) {
        try {
            Log.d(TAG, "didUpdateDataFromRPC sentCall " + sentCall);
            if (sentCall == RPCCall.REQUEST_RELAY) {
                try {
                    JSONObject relayResult = new JSONObject(response.getResult());
                    boolean duplicateMac = false;
                    // DuplicateMac and StickId are optional, defaulting to false and an empty
                    // string. StickId, when present, is stored on the controller.
                    if (relayResult.has("DuplicateMac")) {
                        duplicateMac = relayResult.getBoolean("DuplicateMac");
                    }
                    String stickId = "";
                    if (relayResult.has("StickId")) {
                        stickId = relayResult.getString("StickId");
                        controller.getControllerInfo().getNetworkInfo().setStickId(stickId);
                    }
                    // The MAC check is marked complete and persisted in both cases except a
                    // duplicate whose stick id equals the original MAC. That case is reported
                    // below as "DuplicateMac".
                    if (!duplicateMac && !controller.getControllerInfo().getNetworkInfo().isMacCheckComplete()){
                        controller.getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                        ControllerManager.getInstance().updateController(controller);
                    }
                    if (duplicateMac && !controller.getControllerInfo().getNetworkInfo().getOriginalMacAddress().equals(stickId)) {
                        controller.getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                        ControllerManager.getInstance().updateController(controller);
                    }
                    if (duplicateMac && controller.getControllerInfo().getNetworkInfo().getOriginalMacAddress().equals(stickId)) {

                        triedRelay = true;
                        communicationFailure(sentCall, null, "DuplicateMac");
                    } else if (relayResult.getBoolean("StickBusy")) {
                        triedRelay = true;

                        communicationFailure(sentCall, null, ZaltaTroApplication.getContext().getString(R.string.errControllerBusy));
                    } else {

                        // Each branch sets triedRelay before calling communicationFailure, so
                        // those calls report to the listener instead of requesting another relay.
                        triedRelay = true;
                        String relayIP = relayResult.getString("RelayIp");
                        // The "No relay IP" reply is handled the same as a busy controller.
                        if (!relayIP.equals("No relay IP")) {
                            publishProgress(ZaltaTroApplication.getContext().getString(R.string.waiting));
                            Log.d(TAG, "didUpdateDataFromRPC request model and version");
                            // Routes later stick requests to the relay using the controller's
                            // current MAC, not the original one used for discovery.
                            requestManager.setRemoteTargetIP(relayIP, controller.getControllerInfo().getNetworkInfo().getMacAddress());
                            requestManager.getStickClient().setTimeoutsSeen(2);
                            requestManager.createCommandRequest(SIPCommandKeys.MODEL_AND_VERSION_REQUEST, this);
                        } else {
                            triedRelay = true;
                            communicationFailure(sentCall, null, ZaltaTroApplication.getContext().getString(R.string.errControllerBusy));
                        }
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    communicationFailure(sentCall, null, e.getMessage());
                }
            } else if (sentCall == RPCCall.TUNNEL_SIP) {
                if (response instanceof SIPRPCResponse) {
                    SIPRPCResponse sipRPCResponse = (SIPRPCResponse) response;
                    TunnelSIPResponse cntlrResponse = RPCTunnelSIP.decodeTunnelSIPResponse(sipRPCResponse.getResult(), sipRPCResponse.getSentCommand());
                    if (cntlrResponse.getError() != null) {
                        listener.onIPset(cntlrResponse.getError().getValue());
                    } else {
                        // A model-and-version reply resets the timeout counter. The model must
                        // equal the expected one, or match the single extra pairing accepted in
                        // the condition below.
                        if (sipRPCResponse.getSentCommand().getCommand().equals(SIPCommandKeys.MODEL_AND_VERSION_REQUEST.getCode())) {
                            requestManager.getStickClient().setTimeoutsSeen(0);
                            String modelID = (String) cntlrResponse.getReturnedValues().get("modelID");
                            if (type.getModelId().equals(modelID) ||
                                    (type.getModelId().equals("0006") && modelID.equals("0008"))) {
                                // Controllers in the LCR series skip the serial check and succeed
                                // at once.
                                if (!type.isInLCRSeries()) {
                                    publishProgress(ZaltaTroApplication.getContext().getString(R.string.validateSerial));
                                    Log.d(TAG, "didUpdateDataFromRPC requesting serial number");
                                    requestManager.createCommandRequest(SIPCommandKeys.SERIAL_NUMBER_REQUEST, this);
                                } else {
                                    listener.onIPset("");
                                }
                            } else {
                                Log.d(TAG, "didUpdateDataFromRPC modelID " + modelID + " expecting " + type.getModelId());
                                listener.onControllerMismatch(RPCRequestManager.OnIPSetListener.ControllerMismatchType.MODEL_ID, modelID);
                            }
                        } else if (sipRPCResponse.getSentCommand().getCommand().equals(SIPCommandKeys.SERIAL_NUMBER_REQUEST.getCode())) {
                            String serialNumber = (String) cntlrResponse.getReturnedValues().get("serialNumber");
                            // A null stored serial never matches, so it is reported as a serial
                            // mismatch.
                            if (controllerSerial != null && controllerSerial.equals(serialNumber)) {
                                listener.onIPset("");
                            } else {
                                listener.onControllerMismatch(RPCRequestManager.OnIPSetListener.ControllerMismatchType.SERIAL_NUMBER, serialNumber);
                            }
                        } else {
                            // A reply to any other command ends the lookup with an unknown error.
                            listener.onIPset(ZaltaTroApplication.getContext().getString(R.string.unknownError));
                        }
                    }
                } else {
                    listener.onIPset(ZaltaTroApplication.getContext().getString(R.string.unknownError));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            communicationFailure(sentCall, null, e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @SuppressLint("MissingPermission")
    public void requestWifiNetwork(Context context, String ssid, String passPhrase) {
        Log.d(TAG, "ControllerSetupPresenterImpl::requestWifiNetwork::" + ssid + " " + passPhrase.length());
        // pad the passphrase to the minimum WPA length of 8 characters
        StringBuilder builder = new StringBuilder(passPhrase);
        // Pads with "0" up to 8 characters, so "abc" becomes "abc00000". Passphrases already 8 or
        // longer are left unchanged.
        while (builder.length() < 8) {
            builder.append("0");
        }

        WifiUtils.withContext(context)
                .connectWith(ssid, builder.toString()).onConnectionResult(new ConnectionSuccessListener() {
                    @Override
                    public void failed(ConnectionErrorCode error) {
                        Log.d(TAG, "Failed to connect to wifi - BroadcastAsyncTask");
                        // After a failed connection attempt, disconnects from the current Wi‑Fi
                        // network.
                        WifiUtils.withContext(context).disconnect(new DisconnectionSuccessListener() {
                    @Override
                    public void failed(DisconnectionErrorCode error) {
                        Log.d(TAG, "Failed to disconnect " + error.toString());

                    }

                    @Override
                    public void success() {
                        Log.d(TAG, "disconnected");
                    }
                });

                    }

                    @Override
                    public void success() {
                        Log.d(TAG, "Success on connecting to wifi - BroadcastAsyncTask");
                    }
                }).start();

    }
}
