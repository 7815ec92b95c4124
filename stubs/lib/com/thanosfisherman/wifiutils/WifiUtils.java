// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils), which the package registry does not serve.
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.os.SystemClock;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveErrorCode;
import com.thanosfisherman.wifiutils.wifiRemove.RemoveSuccessListener;

import java.util.List;

/**
 * Joins the phone to a Wi-Fi network and leaves it again, on Android's own API. Only the members
 * the app calls. Listeners are called on the main thread.
 * <ul>
 * <li>Already on the network (WifiManager.getConnectionInfo names it): success at once.</li>
 * <li>API 29+ (the app targets 34, the tests run 35): ConnectivityManager.requestNetwork with a
 * WifiNetworkSpecifier (prefix pattern after patternMatch()). onAvailable binds the process to the
 * network and reports success (again after each re-join); onUnavailable reports
 * CONNECTION_UNAVAILABLE, onLost CONNECTION_LOST; no onAvailable within TIMEOUT_MS releases the
 * request with TIMEOUT_OCCURRED. WEP and EAP are not offered there: COULD_NOT_CONNECT.</li>
 * <li>API 23-28: the SSID is looked up in the scan results (one startScan if absent, else
 * COULD_NOT_SCAN), then addNetwork + enableNetwork (-1/false: COULD_NOT_CONNECT), then
 * getConnectionInfo is polled until it names the SSID (TIMEOUT_OCCURRED after TIMEOUT_MS).</li>
 * </ul>
 * One join is held at a time: a new join, disconnect(), disconnectFrom() and remove() release it.
 */
public final class WifiUtils {
    static final long TIMEOUT_MS = 30_000;
    private static final long POLL_MS = 500;
    private static final long SCAN_WAIT_MS = 5_000;

    /** The join in effect (the requested network on API 29+, the added one before). */
    private static volatile Join active;

    private final Context context;
    private String ssid;
    private String password = "";
    private TypeEnum type;
    private boolean prefix;
    private ConnectionSuccessListener listener = new ConnectionSuccessListener() {
        @Override public void success() { }
        @Override public void failed(ConnectionErrorCode errorCode) { }
    };

    private WifiUtils(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    /** The SSID given to connectWith is a prefix: "ZALTATRO" joins the first "ZALTATRO…" network. */
    public WifiUtils patternMatch() {
        prefix = true;
        return this;
    }

    public WifiUtils connectWith(String ssid) {
        return connectWith(ssid, "", null);
    }

    public WifiUtils connectWith(String ssid, String password) {
        return connectWith(ssid, password, null);
    }

    /** type null: OPEN when the password is empty, else what the network offers (PSK on API 29+). */
    public WifiUtils connectWith(String ssid, String password, TypeEnum type) {
        this.ssid = ssid;
        this.password = password == null ? "" : password;
        this.type = type;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        if (listener != null) this.listener = listener;
        return this;
    }

    public void start() {
        Handler main = new Handler(Looper.getMainLooper());
        ConnectionSuccessListener l = listener;
        if (ssid == null || ssid.isEmpty()) {
            main.post(() -> l.failed(ConnectionErrorCode.COULD_NOT_CONNECT));
        } else if (matches(ssid, prefix, currentSsid(wifi(context)))) {
            main.post(l::success);
        } else if (Build.VERSION.SDK_INT >= 29) {
            request(main, l);
        } else {
            scanThenJoin(main, l, false);
        }
    }

    /** Turns Wi-Fi on (API 29+ devices ignore this for apps that target 29+). */
    @SuppressWarnings("deprecation")
    public void enableWifi() {
        wifi(context).setWifiEnabled(true);
    }

    /** Turns Wi-Fi off (API 29+ devices ignore this for apps that target 29+). */
    @SuppressWarnings("deprecation")
    public void disableWifi() {
        wifi(context).setWifiEnabled(false);
    }

    /** Leaves the network this class joined (on API 23-28 also whatever the phone is on). */
    @SuppressWarnings("deprecation")
    public void disconnect(DisconnectionSuccessListener l) {
        boolean ok = release(context, null);
        if (Build.VERSION.SDK_INT < 29) ok |= wifi(context).disconnect();
        report(ok, l);
    }

    /** Leaves ssid if it is the network this class joined (on API 23-28: the one the phone is on). */
    @SuppressWarnings("deprecation")
    public void disconnectFrom(String ssid, DisconnectionSuccessListener l) {
        boolean ok = release(context, ssid);
        if (Build.VERSION.SDK_INT < 29 && ssid.equals(currentSsid(wifi(context)))) ok |= wifi(context).disconnect();
        report(ok, l);
    }

    /** Leaves ssid and forgets it (saved networks can only be removed before API 29). */
    @SuppressWarnings("deprecation")
    public void remove(String ssid, RemoveSuccessListener l) {
        boolean ok = release(context, ssid);
        if (Build.VERSION.SDK_INT < 29) {
            WifiManager wifi = wifi(context);
            List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
            if (saved != null) {
                for (WifiConfiguration c : saved) {
                    if (quote(ssid).equals(c.SSID)) ok |= wifi.removeNetwork(c.networkId);
                }
            }
        }
        boolean removed = ok;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (removed) l.success(); else l.failed(RemoveErrorCode.COULD_NOT_REMOVE);
        });
    }

    // ---- API 29+ ----

    private void request(Handler main, ConnectionSuccessListener l) {
        release(context, null);
        ConnectivityManager cm = connectivity(context);
        NetworkRequest networkRequest;
        try {
            WifiNetworkSpecifier.Builder spec = new WifiNetworkSpecifier.Builder();
            if (prefix) spec.setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX));
            else spec.setSsid(ssid);
            TypeEnum t = type != null ? type : password.isEmpty() ? TypeEnum.OPEN : TypeEnum.PSK;
            if (t == TypeEnum.PSK) spec.setWpa2Passphrase(password);
            else if (t != TypeEnum.OPEN) throw new IllegalArgumentException(t + " not offered by WifiNetworkSpecifier");
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(spec.build())
                    .build();
        } catch (IllegalArgumentException e) {
            main.post(() -> l.failed(ConnectionErrorCode.COULD_NOT_CONNECT));
            return;
        }
        Join join = new Join(ssid, prefix, main);
        join.callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                main.removeCallbacks(join.timer);
                join.network = network;
                cm.bindProcessToNetwork(network);
                l.success();
            }

            @Override
            public void onLost(Network network) {
                if (network.equals(cm.getBoundNetworkForProcess())) cm.bindProcessToNetwork(null);
                join.network = null;
                l.failed(ConnectionErrorCode.CONNECTION_LOST);
            }

            @Override
            public void onUnavailable() {
                if (active == join) release(context, null);
                l.failed(ConnectionErrorCode.CONNECTION_UNAVAILABLE);
            }
        };
        join.timer = () -> {
            if (active == join && join.network == null) {
                release(context, null);
                l.failed(ConnectionErrorCode.TIMEOUT_OCCURRED);
            }
        };
        active = join;
        cm.requestNetwork(networkRequest, join.callback, main);
        main.postDelayed(join.timer, TIMEOUT_MS);
    }

    // ---- API 23-28 ----

    private void scanThenJoin(Handler main, ConnectionSuccessListener l, boolean scanned) {
        WifiManager wifi = wifi(context);
        List<ScanResult> results = wifi.getScanResults();
        if (results != null) {
            for (ScanResult r : results) {
                if (matches(ssid, prefix, r.SSID)) {
                    join(main, l, r);
                    return;
                }
            }
        }
        if (scanned || !wifi.startScan()) {
            main.post(() -> l.failed(ConnectionErrorCode.COULD_NOT_SCAN));
        } else {
            main.postDelayed(() -> scanThenJoin(main, l, true), SCAN_WAIT_MS);
        }
    }

    @SuppressWarnings("deprecation")
    private void join(Handler main, ConnectionSuccessListener l, ScanResult network) {
        release(context, null);
        WifiManager wifi = wifi(context);
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = quote(network.SSID);
        String caps = network.capabilities == null ? "" : network.capabilities;
        TypeEnum t = type != null ? type : password.isEmpty() ? TypeEnum.OPEN
                : caps.contains("EAP") ? TypeEnum.EAP : caps.contains("PSK") ? TypeEnum.PSK
                : caps.contains("WEP") ? TypeEnum.WEP : TypeEnum.OPEN;
        if (t == TypeEnum.PSK) {
            conf.preSharedKey = quote(password);
        } else if (t == TypeEnum.WEP) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            conf.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}") ? password : quote(password);
            conf.wepTxKeyIndex = 0;
        } else if (t == TypeEnum.OPEN) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int id = t == TypeEnum.EAP ? -1 : wifi.addNetwork(conf);   // EAP needs an enterprise setup
        if (id == -1 || !wifi.enableNetwork(id, true)) {
            main.post(() -> l.failed(ConnectionErrorCode.COULD_NOT_CONNECT));
            return;
        }
        wifi.reconnect();
        Join join = new Join(network.SSID, false, main);
        long deadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
        join.timer = new Runnable() {
            @Override
            public void run() {
                if (active != join) return;
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED
                        && network.SSID.equals(currentSsid(wifi))) {
                    l.success();
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    active = null;
                    l.failed(ConnectionErrorCode.TIMEOUT_OCCURRED);
                } else {
                    main.postDelayed(this, POLL_MS);
                }
            }
        };
        active = join;
        main.postDelayed(join.timer, POLL_MS);
    }

    // ---- shared ----

    private static final class Join {
        final String ssid;
        final boolean prefix;
        final Handler main;
        Runnable timer;
        ConnectivityManager.NetworkCallback callback;
        Network network;

        Join(String ssid, boolean prefix, Handler main) {
            this.ssid = ssid;
            this.prefix = prefix;
            this.main = main;
        }
    }

    /** Drops the join in effect (only if it is for ssid, when given); false if there was none. */
    private static boolean release(Context context, String ssid) {
        Join join = active;
        if (join == null || (ssid != null && !matches(join.ssid, join.prefix, ssid))) return false;
        active = null;
        join.main.removeCallbacks(join.timer);
        if (join.callback != null) {
            ConnectivityManager cm = connectivity(context);
            if (join.network != null && join.network.equals(cm.getBoundNetworkForProcess())) {
                cm.bindProcessToNetwork(null);
            }
            try {
                cm.unregisterNetworkCallback(join.callback);
            } catch (IllegalArgumentException alreadyReleased) {
                // onUnavailable has released the request already
            }
        }
        return true;
    }

    private static boolean matches(String wanted, boolean prefix, String actual) {
        return actual != null && (prefix ? actual.startsWith(wanted) : actual.equals(wanted));
    }

    /** The SSID the phone is on, without quotes (or "<unknown ssid>"); null if none. */
    @SuppressWarnings("deprecation")
    private static String currentSsid(WifiManager wifi) {
        WifiInfo info = wifi.getConnectionInfo();
        String s = info == null ? null : info.getSSID();
        if (s == null) return null;
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static String quote(String s) {
        return '"' + s + '"';
    }

    private static void report(boolean ok, DisconnectionSuccessListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) l.success(); else l.failed(DisconnectionErrorCode.COULD_NOT_DISCONNECT);
        });
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
