package com.zaltatro.rainbirdlib.rpc;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class ServerRequestHandler.java
 *
 * ServerRequestHandler takes care of how the server serverRequests and server responses
 * are handled. it uses RPCCall to determine which serverRequests it is sending/receiving.
 */

public class ServerRequestHandler
        implements RBJSONRPCClient.ClientCallback {
    private static final String TAG = "ServerRequestHandler";

    private RPCResponse response;

    /**
     * UpdateFromRPC delegate used to launch callbacks.
     */
    private UpdateFromRPC delegate;

    /**
     * The current server request.
     */
    private final RPCCall currentCall;

    /**
     * Parameters (if any) pertaining to the current server request.
     */
    private JSONObject parametersForCall = new JSONObject();

    /**
     * Country for zip code. Only used in request weather call.
     */
    private String country;

    /**
     * Zip code for weather request. Only uses in request weather call.
     */
    private String zip;

    /**
     * ServerRequestHandler constructor
     *
     * @param deleg
     *              Delegate to receive callbacks from latest server request.
     * @param rpcCall
     *              Server request for the controller to run.
     */
    public ServerRequestHandler(UpdateFromRPC deleg, RPCCall rpcCall) {
        delegate = deleg;
        currentCall = rpcCall;
    }

    /**
     * ServerRequestHandler constructor
     *
     * @param deleg
     *              Delegate to receive callbacks from latest server request.
     * @param rpcCall
     *              Server request for the controller to run.
     * @param currentZip
     *              Zipcode.
     * @param currentCountry
     *              Country code.
     */
    public ServerRequestHandler(UpdateFromRPC deleg, RPCCall rpcCall, String currentZip, String currentCountry) {
        this(deleg, rpcCall);
        zip = currentZip;
        country = currentCountry;
    }

    /**
     * ServerRequestHandler constructor
     *
     * @param deleg
     *              Delegate to receive callbacks from latest server request.
     * @param rpcCall
     * Server request for the controller to run.
     * @param jsonParams
     *              All parameters to be sent.
     */
    public ServerRequestHandler(UpdateFromRPC deleg, RPCCall rpcCall, JSONObject jsonParams) {
        this(deleg, rpcCall);
        parametersForCall = jsonParams;
    }

    /**
     * Receive RPC result data from a server serverRequests.
     *
     * @param rpcResultJson
     * Result of the RPC call.
     * @param exception
     * Error of the RPC call, if any.
     */
    @Override
    public void dataReceived(JSONObject rpcResultJson, RBJSONRPCException exception) {
        // An empty string means success; onPostExecute treats any non-empty text as a failure.
        String error = "";
        if (exception != null) {
            error = exception.getMessage();
            if (error == null) {
                error = ZaltaTroApplication.getContext().getString(R.string.unknownError);
            }
            exception.printStackTrace();
        } else {
            try {
                // Only the "result" field is kept; a missing field becomes a failure with the JSON
                // error message.
                String rpcResult = rpcResultJson.getString("result");
                // Weather calls get a WeatherRPCResponse so the delegate also receives the zip and
                // country the request used.
                if (currentCall == RPCCall.REQUEST_WEATHER ||
                        currentCall == RPCCall.REQUEST_WEATHER_AND_STATUS) {
                    response = new WeatherRPCResponse(rpcResult, country, zip);
                }else{
                    response = new RPCResponse(rpcResult);
                }
            } catch (JSONException e) {
                error = e.getMessage();
                e.printStackTrace();
            }
        }
        onPostExecute(error);
    }

    /**
     * Get country for ServerRequestHandler.
     * Only use when making REQUEST_WEATHER call.
     *
     * @return
     * Country.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Get current server request.
     *
     * @return
     * Request
     */
    public RPCCall getCurrentCall() {
        return currentCall;
    }

    /**
     * Get the parameters for the current server request.
     *
     * @return
     * Parameters for the request.
     */
    public JSONObject getParametersForCall() {
        return parametersForCall;
    }

    /**
     * Get zip code for ServerRequestHandler.
     * Only use when making REQUEST_WEATHER call.
     *
     * @return
     * Zip code.
     */
    public String getZip() {
        return zip;
    }

    /**
     * Complete loading once data is received.
     */
    protected void onPostExecute(String result) {

        if (delegate != null) {
            // The result string must not be null, or isEmpty throws; callers pass "" on success.
            if (!result.isEmpty()) {
                try {
                    delegate.communicationFailure(currentCall, parametersForCall, result);
                    // The delegate is cleared only if the callback returns normally; if it throws,
                    // it stays set and could be called again.
                    delegate = null;
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            } else if (response != null) {
                try {
                    delegate.didUpdateDataFromRPC(currentCall, response);
                    delegate = null;
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
    }
}
