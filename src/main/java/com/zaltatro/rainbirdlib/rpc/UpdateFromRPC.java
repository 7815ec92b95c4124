/*
 * ServerRequestHandler calls one of these at most once per request: a failure message or a parsed
 * response.
 */
package com.zaltatro.rainbirdlib.rpc;

import org.json.JSONObject;

public interface UpdateFromRPC {
    void communicationFailure(RPCCall rpcCall, JSONObject parametersForCall, String message);
    void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse rpcResult);
}
