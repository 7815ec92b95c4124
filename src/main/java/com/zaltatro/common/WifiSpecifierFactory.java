/*
 * Returns a new, unconfigured WifiNetworkSpecifier.Builder on every call.
 */
package com.zaltatro.common;

import android.net.wifi.WifiNetworkSpecifier;

public abstract class WifiSpecifierFactory {

    public static WifiNetworkSpecifier.Builder newBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
