package com.zaltatro.rainbirdlib.wifi;

import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import eb.p_2;
import eb.z_2;

import gb.c_2;

import hb.a_2;
import hb.b_2;

/**
 * Process-wide singleton; every connect, disconnect and remove call builds a fresh request on
 * z_2.T with the application context, so no per-activity context is held.
 */
public class RBWifiManager {

    private static RBWifiManager INSTANCE = null;
    private static final String TAG = RBWifiManager.class.getSimpleName();

    /**
     * Synchronized so two threads calling first at once cannot create two instances.
     */
    public static synchronized RBWifiManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RBWifiManager();
        }
        return INSTANCE;
    }

    private RBWifiManager() {

    }

    public void connectWith(String ssid, String password, c_2 wifiConnectCallback) {
        z_2.T(ZaltaTroApplication.getContext())
                .k(ssid, password)
                .h(wifiConnectCallback)
                .start();
    }

    /**
     * Builds exactly the same chain as connectWith(ssid, password, callback); the name alone does
     * not change behaviour.
     */
    public void connectWithNoScan(String ssid, String password, c_2 wifiConnectCallback) {
        z_2.T(ZaltaTroApplication.getContext())
                .k(ssid, password)
                .h(wifiConnectCallback)
                .start();
    }

    /**
     * Variant with no password, passing only the ssid to e.
     */
    public void connectWith(String ssid, c_2 wifiConnectCallback) {
        z_2.T(ZaltaTroApplication.getContext())
                .e(ssid)
                .h(wifiConnectCallback)
                .start();
    }

    /**
     * Unlike the other overloads this calls c() before passing the ssid, password and security
     * type.
     */
    public void connectWith(String ssid, String password, p_2 security, c_2 wifiConnectCallback) {
        z_2.T(ZaltaTroApplication.getContext())
                .c()
                .i(ssid, password, security)
                .h(wifiConnectCallback)
                .start();
    }

    /**
     * Reports the outcome only through debug log lines; callers that must react should pass their
     * own listener.
     */
    public void disconnect() {
        disconnect(new b_2() {
            @Override
            public void success() {
                Log.d(TAG, "Wifi disconnect success");
            }

            @Override
            public void failed(a_2 errorCode) {
                Log.d(TAG, "Wifi disconnect failed");
            }

        });
    }

    public void disconnect(b_2 wifiDisconnectListener) {
        z_2.T(ZaltaTroApplication.getContext())
                .g(wifiDisconnectListener);
    }

    /**
     * Outcome is only logged; errorCode.toString() is called, so a null error code in failed would
     * throw here.
     */
    public void remove(String ssid) {
        remove(ssid, new ib.b_2() {
            @Override
            public void success() {
                Log.d(TAG, "Removed " + ssid);
            }

            @Override
            public void failed(ib.a_2 errorCode) {
                Log.d(TAG, "Failed to remove " + ssid + " " + errorCode.toString());
            }

        });
    }

    public void remove(String ssid, ib.b_2 wifiRemoveListener) {
        z_2.T(ZaltaTroApplication.getContext())
                .d(ssid, wifiRemoveListener);
    }
}
