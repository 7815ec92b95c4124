/*
 * Wraps one JSON-RPC client and forwards connection, timeout and cancellation calls to it, doing
 * nothing (or returning false) while no client is set. setSocketClient must run first to create
 * the client, and it also sets whether request data is encrypted.
 */
package com.zaltatro.rainbirdlib.rpc;

/**
 * Client connection to the ZaltaTro SIP interface
 */
public class RPCClient {
    private static final int EXTENDED_TIMEOUT = 35000;
    protected RBJSONRPCClient client;

    public boolean activeConnection() {
        return client != null && client.activeConnection();
    }
    public void cancelAll() {
        if (client != null) {
            client.cancelAll();
        }
    }

    public void disconnectClient() {
        if (client != null) {
            client.disconnect();
        }
    }

    public void setDefaultTimeout() {
        if (client != null) {
            client.setDefaultTimeout();
        }
    }

    public void setExtendedTimeOut() {
        if (client != null) {
            client.setRequestTimeout(EXTENDED_TIMEOUT);
        }
    }

    /**
     * Builds a new websocket client when none exists or the current one is an RBJSONClient; any
     * other existing client is kept and only pointed at the new URL. Debug is switched on in both
     * cases.
     */
    public void setSocketClient(String someUrl, boolean encryptData) {
        if (this.client == null || this.client instanceof RBJSONClient) {
            this.client = RBJSONRPCClient.createWSClient(someUrl);
        } else {
            this.client.setServiceUrl(someUrl);
        }

        this.client.setDebug(true);
        this.client.setEncryptData(encryptData);
    }

    public void setTimeoutsSeen(int timeoutCount) {
        if (client != null) {
            client.setTimeouts(timeoutCount);
        }
    }

    public boolean usingRelayClient() {
        return client != null && client instanceof RBJSONWebSocketClient;
    }
}
