// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils), which the package registry does not serve.
package com.thanosfisherman.wifiutils.wifiDisconnect;

public enum DisconnectionErrorCode { COULD_NOT_DISCONNECT }
