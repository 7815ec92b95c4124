// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils), which the package registry does not serve.
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    /** The network was not among the scan results (or the scan failed). */
    COULD_NOT_SCAN,
    /** The system refused the network (addNetwork failed, or the configuration is not possible). */
    COULD_NOT_CONNECT,
    /** The phone was not on the network before the timeout. */
    TIMEOUT_OCCURRED,
    /** API 29+: the system found no such network (NetworkCallback.onUnavailable). */
    CONNECTION_UNAVAILABLE,
    /** API 29+: the joined network went away (NetworkCallback.onLost). */
    CONNECTION_LOST
}
