/*
 * Subclass of RPCClient that adds nothing beyond a private log tag.
 */
package com.zaltatro.rainbirdlib.universal;

import com.zaltatro.rainbirdlib.rpc.RPCClient;

public class UniversalRPCClient extends RPCClient {
    private static final String TAG = "UniversalRPCClient";
}
