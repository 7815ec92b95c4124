/*
 * Base for JSON-RPC clients: call wraps a method name and params into a JSON-RPC 2.0 request
 * object, resets the timeout counter and passes it to the subclass's doJSONRequest. The subclass
 * reports the outcome through ClientCallback. Static factories pick the HTTP or WebSocket
 * subclass, and the timeouts counter and encryptData flag are shared with subclasses.
 */
package com.zaltatro.rainbirdlib.rpc;

import android.content.Context;
import android.util.Log;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RBJSONRPCClient {

    /**
     * RBJSONClient refuses new requests and stops retrying timeouts once timeouts reaches this
     * value.
     */
    public static final int MAX_TIMEOUTS = 3;
    protected static final String JSON_ID = "id";
    protected static final String JSON_ERROR = "error";

    private static final String JSON_METHOD = "method";
    private static final String JSON_PARAMS = "params";
    private static final String JSON_PROTOCOL_VERSION = "2.0";
    private static final String JSON_PROTOCOL = "jsonrpc";
    private String serviceUrl;
    protected int requestTimeout = 10000;
    protected boolean debug = false;
    protected boolean encryptData = false;
    protected int timeouts;


    public static RBJSONRPCClient createHTTPClient(Context context, String serviceUrl) {
        return new RBJSONClient(context, serviceUrl);
    }

    public static RBJSONRPCClient createWSClient(String serviceUrl) {
        return new RBJSONWebSocketClient(serviceUrl);
    }

    public abstract boolean activeConnection();

    public void call(String method, JSONObject params, ClientCallback errorHandler) throws RBJSONRPCException {
        doRequest(method, params, errorHandler);
    }

    public abstract void cancelAll();

    public abstract void disconnect();

    protected abstract void doJSONRequest(final JSONObject jsonRequest, final ClientCallback errorHandler);

    protected void doRequest(String method, JSONObject params, final ClientCallback errorHandler) throws RBJSONRPCException {
        // The id is random in 1..100, so two requests in flight can share an id.
        Random rand = new Random();
        // Create JSON rpc request
        int r = rand.nextInt(100) + 1;

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put(JSON_ID, r);
            jsonRequest.put(JSON_PROTOCOL, JSON_PROTOCOL_VERSION);
            jsonRequest.put(JSON_METHOD, method);
            // Android's JSONObject.put with a null value removes the key, so null params leave
            // "params" out.
            jsonRequest.put(JSON_PARAMS, params);
        } catch (JSONException e) {
            String msg = ZaltaTroApplication.getContext().getString(R.string.invalidJSONReq);
            throw new RBJSONRPCException(msg, e);
        }

        // Each new call starts from zero timeouts, so a limit reached by earlier calls does not
        // block it.
        timeouts = 0;
        doJSONRequest(jsonRequest, errorHandler);
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public int getTimeouts() {
        return timeouts;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Uses the WebSocket client's connection timeout constant as the default for this client too.
     */
    public void setDefaultTimeout() {
        this.requestTimeout = RBJSONWebSocketClient.WEB_SOCKET_CONNECTION_TIMEOUT;
    }

    public void setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setServiceUrl(String serviceUrl) {
        Log.i("setServiceUrl", String.format("Setting url to: %s", serviceUrl));
        this.serviceUrl = serviceUrl;
    }

    public void setTimeouts(int timeouts) {
        this.timeouts = timeouts;
    }

    /**
     * On success e is null; in RBJSONClient an RPC error passes the parsed response together with
     * the exception.
     */
    public interface ClientCallback {
        void dataReceived(JSONObject response, RBJSONRPCException e);
    }
}
