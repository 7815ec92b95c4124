/*
 * Drives the screen that moves a controller's Wi-Fi settings between its own hotspot and a home
 * network, and acts as the RPC callback for each request it issues. save stores the new SSID,
 * password and timeouts on the controller and sends them with an extended timeout; the reply
 * decides whether to exit setup, rejoin the controller over Wi-Fi after a delay, or report
 * failure. Reconnecting joins a Wi-Fi network, waits 2.5 seconds on the main thread, points the
 * RPC manager at the controller's IP and then reads back the Wi-Fi parameters and, when needed,
 * the network status. A separate path finds the stick by LAN broadcast on a worker thread and
 * pages its scan results into the shared network list. The view must also be an Activity, since it
 * is cast to Activity and Context.
 */
package com.zaltatro.presenter;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.rpc.LANBroadCastSocket;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager.OnIPSetListener;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.StickAddressInfo;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.utilities.JSONResourceReadingUtility;
import com.zaltatro.rainbirdlib.wifi.RBWifiManager;
import com.zaltatro.ui.ControllerSettingsWifiActivity;
import com.zaltatro.ui.ControllerSetupActivity;
import com.zaltatro.ui.NameAndCount;

import callbacks.ControllerSettingsWifiView;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControllerSettingsWifiPresenterImpl implements ControllerSettingsWifiPresenter, UpdateFromRPC {
    private final static String TAG = "ControllerSettingsWifiPresenterImpl";
    private final ControllerSettingsWifiView view;
    /**
     * Scan results gathered across paged GET_SCAN_RESULTS replies; cleared before each new scan
     * starts and handed out directly by getWifiNetworks.
     */
    private final ArrayList<NameAndCount> networks = new ArrayList<>();
    private RBController controller;
    /**
     * True only after a reconnect's target IP was set with an empty payload; reset to false at the
     * start of each reconnectToController.
     */
    private boolean reconnected = false;
    private ConnectivityManager connectivityManager = null;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Main-looper handler that delays contacting the controller by 2.5 seconds after a Wi-Fi join
     * succeeds, so the delayed runnables touch the view on the UI thread.
     */
    private final Handler connectToWifiHandler = new Handler(Looper.getMainLooper());
    private Runnable connectToWifiRunnable;

    public ControllerSettingsWifiPresenterImpl(ControllerSettingsWifiView view) {
        this.view = view;
    }

    @Override
    public void loadController(long controllerId) {
        // An unknown id leaves the controller field as it was, and the view is not notified.
        RBController controller = ControllerManager.getInstance().getController(controllerId);
        if(controller != null) {
            this.controller = controller;
            view.onControllerLoaded(controller);
        }
    }

    @Override
    public void communicationFailure(RPCCall call, JSONObject errorObject, final String result) {
        // A SET_WIFI_PARAMS failure whose text contains the controller-unavailable message leads,
        // after 25 seconds, to the controller being re-read from ControllerManager and a reconnect
        // being tried. Every other failure restores the default timeout that save replaced and
        // reports the error, passing whether the controller is on its access point.
        if((call == RPCCall.SET_WIFI_PARAMS) && result.contains(ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError))){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                RBController controller = ControllerManager.getInstance().getController(this.controller.getId());
                if(controller != null) {
                    reconnectToController(controller.getControllerInfo().getNetworkInfo(), controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode());
                }
            }, 25000);
        } else {
            RPCRequestManager.getInstance().setDefaultTimeout();
            view.onConnectionError(RPCRequestManager.getInstance().isControllerOnAP());
        }
    }

    @Override
    public void connectToYourWifi(final boolean onIpConnect) {
        Log.d(TAG,"ControllerSettingsWifiPresenter::connectToYourWifi");
        String actualSsid = "ZALTATRO";
        if(onIpConnect){
            // The SSID of the controller's hotspot is derived from its stored MAC address.
            final String requiredSsid = controller.getControllerInfo().getNetworkInfo().getMacAddress();
            // Only a MAC longer than 6 characters changes the SSID: its part from index 6 on is
            // appended. For example "AABBCCDDEEFF" gives "RAINBIRDDDEEFF". Otherwise the plain
            // "ZALTATRO" prefix is used.
            if(requiredSsid != null && requiredSsid.length() > 6) {
                actualSsid = "ZALTATRO" + requiredSsid.substring(6);
            }

            // The password is built from ControllerSetupActivity.lastSsid and right-padded with
            // '0' to the 8-character WPA minimum, e.g. "abc12" becomes "abc12000"; longer values
            // are kept whole.
            StringBuilder password = new StringBuilder(ControllerSetupActivity.lastSsid);
            while(password.length() < 8){
                password.append("0");
            }

            RBWifiManager.getInstance().connectWith(actualSsid, password.toString(), new ConnectionSuccessListener() {
                @Override
                public void failed(ConnectionErrorCode error) {
                    Log.d(TAG,"Failed to connect error: "+error.toString());
                }

                @Override
                public void success() {
                    // Already waiting for a reconnect: leave setup right away
                    if(view.isAwaitingReconnect()){
                        view.exitSetup();
                        return;
                    }

                    connectToWifiRunnable = () -> {
                        InputValidator.clearErrors();
                        onConnectToStick();
                    };

                    // The 2.5 second delay gives the new Wi-Fi link time to settle before
                    // onConnectToStick targets the controller's IP.
                    connectToWifiHandler.postDelayed(connectToWifiRunnable, 2500);
                }
            });
        } else {
            // Without onIpConnect the plain "ZALTATRO" SSID is joined through the overload that
            // takes no password.
            RBWifiManager.getInstance().connectWith(actualSsid, new ConnectionSuccessListener() {
                @Override
                public void failed(ConnectionErrorCode error) {
                    Log.d(TAG,"Failed to connect error: "+error.toString());
                }

                @Override
                public void success() {
                    // Already waiting for a reconnect: leave setup right away
                    if(view.isAwaitingReconnect()){
                        view.exitSetup();
                        return;
                    }

                    connectToWifiRunnable = () -> {
                        InputValidator.clearErrors();
                        onConnectToStick();
                    };

                    connectToWifiHandler.postDelayed(connectToWifiRunnable, 2500);

                }
            });
        }
    }

    /**
     * Points the RPC manager at the controller's stored local IP. In onIPset an empty payload sets
     * reconnected and requests the Wi-Fi parameters, which continue in didUpdateDataFromRPC under
     * GET_WIFI_PARAMS; a non-empty payload hands the controller straight to the view as ready.
     */
    private void onConnectToStick() {
        RBNetworkInfo back = this.controller.controllerInfo.getNetworkInfo();
        RPCRequestManager.getInstance().setCurrentTargetIP((Activity) view, back.getLocalIpAddress(), controller, new OnIPSetListener(){
            @Override
            public void connectionUpdate(String message) {
                view.onProgressMessage(message);
            }

            @Override
            public void onControllerMismatch(ControllerMismatchType controllerMismatchType, String currentOrigin) {

            }

            @Override
            public void onIPset(String payload) {
                if(payload.isEmpty()) {
                    reconnected = true;
                    RPCRequestManager.getInstance().getWifiParams(ControllerSettingsWifiPresenterImpl.this);
                } else {
                    view.onControllerReady(controller, controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode());
                }
            }
        });
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse result) {
        if(call == RPCCall.GET_SCAN_RESULTS){
            try {
                JSONObject object = new JSONObject(result.getResult());
                // Each reply carries one page: index is its start, numThis its size and numTotal
                // the full count; ssids and rssis are parallel arrays read at the same position.
                int index = object.getInt("index");
                int numTotal = object.getInt("numTotal");
                int numThis = object.getInt("numThis");
                JSONArray ssids = object.getJSONArray("ssids");
                JSONArray rssis = object.getJSONArray("rssis");

                for(int i=0;i<ssids.length(); i++){
                    networks.add(new NameAndCount(ssids.getString(i), rssis.getInt(i)));
                }

                // More pages remain while index + numThis is below numTotal, and the next request
                // starts six past index. For example, index 0, numThis 6 and numTotal 14 ask for
                // index 6, then 12, and the page at 12 with numThis 2 reaches 14 and ends paging.
                if(index + numThis < numTotal){
                    RPCRequestManager.getInstance().getScanResults(index+6, this);
                } else {
                    // Once all pages are in, networks are sorted by signal value, highest first,
                    // so -40 comes before -70, and then the hotspot settings are shown.
                    Collections.sort(networks, new Comparator<NameAndCount>() {
                        @Override
                        public int compare(NameAndCount lhs, NameAndCount rhs) {
                            return rhs.count - lhs.count;
                        }
                    });
                    view.onShowHotspotSettings();
                }

            } catch (JSONException e) {
                // A malformed page stops paging and reports an error with the controller taken as
                // being on its access point.
                e.printStackTrace();
                view.onConnectionError(true);
            }
        } else if (call == RPCCall.SET_WIFI_PARAMS) {
            try {
                JSONObject object = new JSONObject(result.getResult());
                Log.d(TAG,"Its getting hot in here Settings");
                // The controller is re-read from ControllerManager by id; if it is no longer
                // there, nothing is reported.
                final RBController controller =  ControllerManager.getInstance().getController(this.controller.getId());
                if(controller!=null) {
                    try {
                        // In permanent AP mode the view is flagged to await a reconnect and leaves
                        // setup without checking joinedNetwork.
                        if (controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode()) {
                            view.setAwaitingReconnect(true);
                            view.exitSetup();
                        } else if (object.getBoolean("joinedNetwork")) {

                            Log.d(TAG,"Its getting hot in here Settings::unregisterNetworkCallback");


                            if (connectivityManager == null) {
                                connectivityManager = (ConnectivityManager) ((Context) view).getSystemService(Context.CONNECTIVITY_SERVICE);
                            }

                            // In either activity the RPC client is disconnected once the
                            // controller reports it joined the network.
                            if(view instanceof ControllerSetupActivity){
                                RPCRequestManager.getInstance().disconnectClient();
                            } else if ( view instanceof ControllerSettingsWifiActivity){
                                view.setConnectedToHotspot(true);
                                RPCRequestManager.getInstance().disconnectClient();
                                // On Android 10 (API 29) and newer the settings activity waits 25
                                // seconds. It then joins the saved home network itself if the
                                // phone has no Wi-Fi connection, or else reconnects to the
                                // controller directly. Older versions only show a Wi-Fi failure
                                // message.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(() -> {

                                        if (!checkWifiOnAndConnected()) {
                                            requestWifiNetwork(controller.getControllerInfo().getAccessPointConfig().getWifiSsid(), controller.getControllerInfo().getAccessPointConfig().getWifiPassword());
                                            ((ControllerSettingsWifiActivity) view).showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.lookingForController));
                                        } else {
                                            reconnectToController(controller.getControllerInfo().getNetworkInfo(), controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode());
                                        }

                                    }, 25000);
                                } else {
                                    final String wififail = ZaltaTroApplication.getContext().getString(R.string.wifiConnectFailed);
                                    ((ControllerSettingsWifiActivity) view).showErrorMessage(wififail);
                                }
                            }
                        } else {
                            // joinedNetwork false means the controller did not join the requested
                            // network.
                            view.onWifiConnectFailed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        view.onConnectionError(true);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                view.onConnectionError(true);
            }
        } else if(call == RPCCall.GET_WIFI_PARAMS){
            // The expected mode is captured before populate overwrites the access point config
            // from the reply, so the two can be compared afterwards.
            final boolean expectedMode = this.controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode();
            JSONResourceReadingUtility.populate(new GsonBuilder(), result.getResult(), RBAccessPointConfig.class, controller.getControllerInfo().getAccessPointConfig());
            try {
                final JSONObject settings = new JSONObject(result.getResult());
                // Security strings are mapped onto enum values by matching getValue; a string with
                // no match leaves the previous setting unchanged.
                for(RBAccessPointConfig.SecurityOption option : RBAccessPointConfig.SecurityOption.values()) {
                    if(option.getValue().equals(settings.getString("wifiSecurity"))) {
                        controller.getControllerInfo().getAccessPointConfig().setWifiSecurity(option);
                        break;
                    }
                }

                for(RBAccessPointConfig.SecurityOption option : RBAccessPointConfig.SecurityOption.values()) {
                    if(option.getValue().equals(settings.getString("apSecurity"))) {
                        controller.getControllerInfo().getAccessPointConfig().setApSecurity(option);
                        break;
                    }
                }
            }
            catch (JSONException e) {
                // A missing or unreadable wifiSecurity or apSecurity field resets Wi-Fi security
                // to NONE, even if the first loop had already set it.
                controller.getControllerInfo().getAccessPointConfig().setWifiSecurity(RBAccessPointConfig.SecurityOption.NONE);
                e.printStackTrace();
            }

            // If the controller was expected in permanent AP mode and still reports it, setup is
            // complete; if that mode was dropped, the controller is handed back as ready with AP
            // mode true. Otherwise network status is fetched to learn whether the network and
            // internet are up.
            if(expectedMode) {
                if(controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode()) {
                    view.onShowSetupComplete();
                } else {
                    view.onControllerReady(controller, true);
                }
            }
            else {
                RPCRequestManager.getInstance().getNetworkStatus(this);
            }

        } else if(call == RPCCall.GET_NETWORK_STATUS){
            try {
                // A malformed status reply is only logged, so the view gets no setup result.
                final JSONObject response = new JSONObject(result.getResult());
                final boolean networkUp = response.getBoolean("networkUp");
                final boolean internetUp = response.getBoolean("internetUp");

                view.onSetupResult(internetUp, networkUp);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whether the Wi-Fi adapter is on and associated; WifiManager gives network id -1 when
     * no network is connected.
     */
    private boolean checkWifiOnAndConnected() {
        WifiManager wifiMgr = (WifiManager) ((Activity) view).getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            return wifiInfo.getNetworkId() != -1;
        }
        else {
            return false; // Wi-Fi adapter is OFF
        }
    }


    @Override
    public List<NameAndCount> getWifiNetworks() {
        return networks;
    }

    @Override
    public void requestWifiNetwork(String wirelessNetwork, String password) {
        // Only the password length is logged, not its text.
        Log.d(TAG,"RPCRequestManager.getInstance().requestWifiNetwork::" +wirelessNetwork + " "+password.length());
        // Short passwords are right-padded with '0' to 8 characters, e.g. "pass" becomes
        // "pass0000".
        StringBuilder convertible = new StringBuilder(password);
        while(convertible.length() < 8){
            convertible.append("0");
        }

        RBWifiManager.getInstance().connectWith(wirelessNetwork, convertible.toString(), new ConnectionSuccessListener() {
            @Override
            public void failed(ConnectionErrorCode error) {

            }

            @Override
            public void success() {
                // The controller's network info and mode are read when the join succeeds and
                // captured in the runnable, and reconnectToController runs 2.5 seconds later on
                // the main thread.
                final RBController back =  ControllerManager.getInstance().getController(controller.getId());
                if(back!=null) {
                    final RBNetworkInfo networkInfo = back.getControllerInfo().getNetworkInfo();
                    final boolean permanentAPMode = back.getControllerInfo().getAccessPointConfig().isPermanentAPMode();

                    connectToWifiRunnable = () -> {
                        reconnectToController(networkInfo, permanentAPMode);
                    };

                    connectToWifiHandler.postDelayed(connectToWifiRunnable, 2500);
                }
            }
        });

    }

    @Override
    public boolean isReconnected() {
        return reconnected;
    }

    @Override
    public void onRetryReconnect() {
        // Retries with the held controller's current in-memory network info and mode.
        reconnectToController(controller.getControllerInfo().getNetworkInfo(), controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode());
    }

    @Override
    public void reconnectToController(final RBNetworkInfo network, final boolean expectedMode) {
        // reconnected is cleared first so isReconnected stays false until this attempt's onIPset
        // gets an empty payload.
        reconnected = false;
        view.onReconnecting();

        // Same IP-set handling as onConnectToStick, but for the supplied network info; progress
        // messages go to the view.
        RPCRequestManager.getInstance().setCurrentTargetIP((Activity) view, network.getLocalIpAddress(), controller, new OnIPSetListener(){
            @Override
            public void connectionUpdate(String message) {
                view.onProgressMessage(message);
            }

            @Override
            public void onControllerMismatch(ControllerMismatchType controllerMismatchType, String currentOrigin) {

            }

            @Override
            public void onIPset(String payload) {
                if(payload.isEmpty()) {
                    reconnected = true;
                    RPCRequestManager.getInstance().getWifiParams(ControllerSettingsWifiPresenterImpl.this);
                } else {
                    view.onControllerReady(controller, controller.getControllerInfo().getAccessPointConfig().isPermanentAPMode());
                }
            }
        });
    }

    @Override
    public RBController getController() {
        return controller;
    }

    @Override
    public void save(final String ssid, final String password, final int apTimeout) {
        // The config object is changed in place and saved through ControllerManager before the RPC
        // sends it.
        final RBAccessPointConfig accessPoint = this.controller.getControllerInfo().getAccessPointConfig();
        // Without permanent hotspot support, a zero timeout becomes 2
        final int timeout = !controller.getControllerInfo().isStickSupportsPermanentHotspot() && apTimeout == 0 ? 2 : apTimeout;
        accessPoint.setWifiSsid(ssid);
        accessPoint.setWifiPassword(password);
        accessPoint.setApTimeoutNoLan(timeout);
        accessPoint.setApTimeoutIdle(timeout);
        // A timeout of 0 selects WPA2_AES for both Wi-Fi and access point. Any other value, such
        // as the 2 substituted for a stick without permanent hotspot support given 0, sets Wi-Fi
        // security UNKNOWN and AP security NONE.
        accessPoint.setWifiSecurity(timeout == 0 ? RBAccessPointConfig.SecurityOption.WPA2_AES : RBAccessPointConfig.SecurityOption.UNKNOWN);
        accessPoint.setApSecurity(timeout == 0 ? RBAccessPointConfig.SecurityOption.WPA2_AES : RBAccessPointConfig.SecurityOption.NONE);
        ControllerManager.getInstance().updateController(this.controller);

        // The extended timeout stays in effect until communicationFailure restores the default for
        // failures other than controller-unavailable.
        RPCRequestManager.getInstance().setExtendedTimeout();
        RPCRequestManager.getInstance().setWifiParams(controller.getControllerInfo().getAccessPointConfig(), this);
    }

    @Override
    public void setupBroadcast() {
        setUpBroadcastBackgroundTask();
    }

    public interface OnProcessedListener{
        void onProcessed(StickAddressInfo info);
    }

    /**
     * Single worker thread for the blocking broadcast discovery; results are posted back through
     * mHandler on the main looper.
     */
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Finds the stick by LAN broadcast and, if it is found, targets its IP and starts a fresh scan
     * that continues in didUpdateDataFromRPC under GET_SCAN_RESULTS.
     */
    private void setUpBroadcastBackgroundTask() {
        InputValidator.clearErrors();

        final OnProcessedListener listener = new OnProcessedListener() {
            @Override
            public void onProcessed(final StickAddressInfo stickAddressInfo) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null address means discovery found nothing or threw.
                        if(stickAddressInfo == null){
                            view.onUnableToConnect();
                        } else {
                            RPCRequestManager.getInstance().setCurrentTargetIP(stickAddressInfo.getStickIpAddr(), false, new OnIPSetListener() {
                                @Override
                                public void connectionUpdate(String message) {
                                    // On this path any progress message is treated as a failure to
                                    // connect.
                                    view.onUnableToConnect();
                                }

                                @Override
                                public void onControllerMismatch(ControllerMismatchType controllerMismatchType, String currentOrigin) {

                                }

                                @Override
                                public void onIPset(String payload) {
                                    if(payload.isEmpty()){
                                        // The list is cleared before requesting page 0 so results
                                        // from an earlier scan are not mixed in.
                                        networks.clear();
                                        RPCRequestManager.getInstance().getScanResults(0, ControllerSettingsWifiPresenterImpl.this);
                                    } else {
                                        view.onUnableToConnect();
                                    }
                                }
                            });
                        }

                        // Runs after either branch, without waiting for the asynchronous IP set to
                        // finish.
                        view.showPendingError();
                    }
                });
            }
        };

        Runnable run = new Runnable() {
            @Override
            public void run() {
                StickAddressInfo value = null;
                try {
                    LANBroadCastSocket socket = new LANBroadCastSocket();
                    // Only the first entry returned by testDatagram is used; any exception from
                    // creating the socket, receiving or reading that entry leaves value null.
                    value = (StickAddressInfo) socket.testDatagram(null).get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The listener is called on the worker thread and itself posts to the main thread.
                listener.onProcessed(value);
            }
        };
        mExecutor.execute(run);
    }
}
