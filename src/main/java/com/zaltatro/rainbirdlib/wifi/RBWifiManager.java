/*
 * Connects the device to Wi-Fi networks, disconnects it, and removes saved networks through the
 * WifiUtils library, reporting each outcome asynchronously to a listener. Callers get the one
 * instance from getInstance and may call any method in any order, since no method depends on an
 * earlier call. The connect overloads differ in whether a password and a security type are passed.
 * The disconnect and remove overloads that take no listener pass one that only logs the result.
 */
package com.zaltatro.rainbirdlib.wifi;

import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import com.thanosfisherman.wifiutils.TypeEnum;
import com.thanosfisherman.wifiutils.WifiUtils;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

/**
 * Process-wide singleton; every connect, disconnect and remove call builds a fresh request on
 * WifiUtils.withContext with the application context, so no per-activity context is held.
 */
public class RBWifiManager {

    /**
     * Created lazily by getInstance. The class holds no other state, so the instance only forwards
     * calls to WifiUtils.
     */
    private static RBWifiManager INSTANCE = null;
    private static final String TAG = RBWifiManager.class.getSimpleName();

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances. Every later call returns the same object.
     */
    public static synchronized RBWifiManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RBWifiManager();
        }
        return INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private RBWifiManager() {

    }

    /**
     * Nothing is returned. After start() the result arrives later on wifiConnectCallback.
     */
    public void connectWith(String ssid, String password, ConnectionSuccessListener wifiConnectCallback) {
        WifiUtils.withContext(ZaltaTroApplication.getContext())
                .connectWith(ssid, password)
                .onConnectionResult(wifiConnectCallback)
                .start();
    }

    /**
     * Builds exactly the same request as the three-argument connectWith above.
     */
    public void connectWithNoScan(String ssid, String password, ConnectionSuccessListener wifiConnectCallback) {
        WifiUtils.withContext(ZaltaTroApplication.getContext())
                .connectWith(ssid, password)
                .onConnectionResult(wifiConnectCallback)
                .start();
    }

    /**
     * Variant with no password, passing only the ssid to connectWith.
     */
    public void connectWith(String ssid, ConnectionSuccessListener wifiConnectCallback) {
        WifiUtils.withContext(ZaltaTroApplication.getContext())
                .connectWith(ssid)
                .onConnectionResult(wifiConnectCallback)
                .start();
    }

    /**
     * Unlike the other overloads this calls patternMatch() before passing the ssid, password and security
     * type.
     */
    public void connectWith(String ssid, String password, TypeEnum security, ConnectionSuccessListener wifiConnectCallback) {
        WifiUtils.withContext(ZaltaTroApplication.getContext())
                .patternMatch()
                .connectWith(ssid, password, security)
                .onConnectionResult(wifiConnectCallback)
                .start();
    }

    /**
     * The listener built here only logs under TAG, so the caller gets no result back. The failure
     * log does not include the error code.
     */
    public void disconnect() {
        disconnect(new DisconnectionSuccessListener() {
            @Override
            public void success() {
                Log.d(TAG, "Wifi disconnect success");
            }

            @Override
            public void failed(DisconnectionErrorCode errorCode) {
                Log.d(TAG, "Wifi disconnect failed");
            }

        });
    }

    /**
     * Passes the caller's listener straight to WifiUtils, whose success or failed callback reports
     * the result.
     */
    public void disconnect(DisconnectionSuccessListener wifiDisconnectListener) {
        WifiUtils.withContext(ZaltaTroApplication.getContext())
                .disconnect(wifiDisconnectListener);
    }

    /**
     * The anonymous listener captures ssid, which Java allows because the parameter is effectively
     * final. On failure the log includes the error code's text.
     */
    public void remove(String ssid) {
        remove(ssid, new RemoveSuccessListener() {
            @Override
            public void success() {
                Log.d(TAG, "Removed " + ssid);
            }

            @Override
            public void failed(RemoveErrorCode errorCode) {
                Log.d(TAG, "Failed to remove " + ssid + " " + errorCode.toString());
            }

        });
    }

    /**
     * Gives the ssid and listener to WifiUtils.remove, and the listener receives the result.
     */
    public void remove(String ssid, RemoveSuccessListener wifiRemoveListener) {
        WifiUtils.withContext(ZaltaTroApplication.getContext())
                .remove(ssid, wifiRemoveListener);
    }
}
