/*
 * Holds the raw result string returned for one request; the value cannot change after
 * construction.
 */
package com.zaltatro.rainbirdlib.rpc;

/**
 * Response from a ZaltaTro controller
 */
public class RPCResponse {
    private final String result;

    public RPCResponse(String result) {

        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
