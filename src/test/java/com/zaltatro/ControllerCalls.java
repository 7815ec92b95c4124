package com.zaltatro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Commands the tests send to the stand-in controller through the app's own RPCRequestManager, and
 * the phone's Wi-Fi as the app reads it.
 */
public final class ControllerCalls {

    private ControllerCalls() {
    }

    public static RPCResponse sip(SIPCommandKeys key, int argument) {
        List<RPCResponse> replies = new ArrayList<>();
        RPCRequestManager.getInstance().createCommandRequest(key, argument, callback(replies));
        await(() -> !replies.isEmpty());
        return replies.get(0);
    }

    public static RPCResponse custom(String hex) {
        List<RPCResponse> replies = new ArrayList<>();
        RPCRequestManager.getInstance().createCustomCommandRequest(hex, callback(replies));
        await(() -> !replies.isEmpty());
        return replies.get(0);
    }

    public static UpdateFromRPC callback(List<RPCResponse> replies) {
        return new UpdateFromRPC() {
            @Override public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) { replies.add(response); }
            @Override public void communicationFailure(RPCCall call, JSONObject params, String message) { throw new AssertionError(call + ": " + message); }
        };
    }

    /** runs the main looper until the condition holds, 60 s at most */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** the phone joined to the Wi-Fi network of this name, the active network being Wi-Fi */
    public static void phoneOnWifi(String ssid) {
        Context context = ZaltaTroApplication.getContext();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }
}
