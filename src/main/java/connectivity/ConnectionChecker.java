/*
 * Process-wide check of whether the phone currently has a connected network. The checker is built
 * once and then shared by every caller.
 */
package connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a connected network at the moment.
 */
public final class ConnectionChecker {
    private static ConnectionChecker instance;
    private final ConnectivityManager connectivityManager;

    private ConnectionChecker(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Synchronized, so two first callers cannot both build one. The application context is stored,
     * so the static field holds no activity.
     */
    public static synchronized ConnectionChecker getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionChecker(context.getApplicationContext());
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // With no active network the call returns null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
