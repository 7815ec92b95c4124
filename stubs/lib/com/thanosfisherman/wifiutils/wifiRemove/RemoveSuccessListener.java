// Stand-in for the WifiUtils library (com.thanosfisherman.wifiutils), which the package registry does not serve.
package com.thanosfisherman.wifiutils.wifiRemove;

public interface RemoveSuccessListener {
    void success();

    void failed(RemoveErrorCode errorCode);
}
