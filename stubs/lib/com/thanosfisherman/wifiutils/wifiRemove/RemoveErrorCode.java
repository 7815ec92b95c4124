// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils), which the package registry does not serve.
package com.thanosfisherman.wifiutils.wifiRemove;

public enum RemoveErrorCode { COULD_NOT_REMOVE }
