/*
 * Handles the reply to one JSON-RPC request to the controller and passes the outcome to an
 * UpdateFromRPC delegate. Each constructor records the call type and delegate, plus an optional
 * SIPCommand, custom command string, parameters and address info. The RPC client can read the
 * request parameters from getParametersForCall and later calls dataReceived with either a result
 * or an exception. dataReceived turns the "result" text into an RPCResponse chosen by call type,
 * with TUNNEL_SIP replies checked for NAKs by handleResponse. onPostExecute then reports success
 * or failure, using an empty error string to mean success.
 */
package com.zaltatro.rainbirdlib.sipCommands;

import android.app.Activity;
import android.util.Log;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.rpc.ModelAndVersionResponse;
import com.zaltatro.rainbirdlib.rpc.RBJSONRPCClient;
import com.zaltatro.rainbirdlib.rpc.RBJSONRPCException;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.StickAddressInfo;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;

import org.json.JSONException;
import org.json.JSONObject;

//!
//! Handle RPC requests init by the current call
//
public class SIPRequestHandler  implements RBJSONRPCClient.ClientCallback
{
    private static final String TAG = SIPRequestHandler.class.getSimpleName();

    /**
     * Decides which parsing branch dataReceived takes, and is passed back to the delegate in every
     * callback.
     */
    private final RPCCall currentCall;
    /**
     * Not final because handleResponse sets it to null after handing it to a follow-up request;
     * while it is null, onPostExecute makes no callback.
     */
    private UpdateFromRPC delegate;
    /**
     * Stays null until a branch builds a response, so the delegate can receive null on success,
     * for example after SET_AUTO_QUEUE_LIST or a queue request that got a COMMAND_NOT_SUPPORTED
     * NAK.
     */
    private RPCResponse response = null;
    /**
     * Starts as an empty object so that getParametersForCall and the failure callback have a value
     * even when no constructor supplies parameters.
     */
    private JSONObject parametersForCall = new JSONObject();
    /**
     * Set only by the SIPCommand constructors; handleResponse uses it to build a SIPRPCResponse
     * and to suppress COMMAND_NOT_SUPPORTED errors.
     */
    private SIPCommand sipCommand = null;
    /**
     * Raw command text used when no SIPCommand object exists; its first two characters select a
     * follow-up request in handleResponse.
     */
    private String customSIPCommand = null;
    /**
     * Read only when building a ModelAndVersionResponse.
     */
    private StickAddressInfo addressInfo = null;

    /**
     * Base constructor that every other constructor chains to, directly or through another
     * constructor.
     */
    public SIPRequestHandler(RPCCall currentLabel, UpdateFromRPC inDelegate) {

        delegate = inDelegate;
        currentCall = currentLabel;
    }

    /**
     * Chains through the SIPCommand constructor, so parametersForCall comes from the command
     * before the address info is stored.
     */
    public SIPRequestHandler(RPCCall currentLabel,
                      SIPCommand inSIPCommand,
                      StickAddressInfo fullAddressInfo,
                      UpdateFromRPC inDelegate) {
        this(currentLabel, inSIPCommand, inDelegate);
        addressInfo = fullAddressInfo;
    }

    public SIPRequestHandler(RPCCall currentLabel,
                      SIPCommand inSIPCommand,
                      UpdateFromRPC inDelegate) {
        this(currentLabel, inDelegate);
        sipCommand = inSIPCommand;
        // Parameters come from the command itself, so the command must be non-null.
        parametersForCall = sipCommand.getCommandJSON();
    }

    /**
     * Custom commands carry their own parameters, and the command string is kept for chaining and
     * failure reporting.
     */
    public SIPRequestHandler(RPCCall currentLabel,
                      String inSIPCommand,
                      JSONObject inParams,
                      UpdateFromRPC inDelegate) {
        this(currentLabel, inDelegate);
        customSIPCommand = inSIPCommand;
        parametersForCall = inParams;
    }

    public SIPRequestHandler(RPCCall currentLabel,
                      JSONObject inParams,
                      UpdateFromRPC inDelegate) {
        this(currentLabel, inDelegate);
        parametersForCall = inParams;
    }

    /**
     * The client calls this once per request. An exception becomes the error message; otherwise
     * the "result" member is parsed by call type. Both paths end in onPostExecute.
     */
    @Override
    public void dataReceived(JSONObject result, RBJSONRPCException ex) {
        String errorMessage = "";
        //  Copy our response into the response object and send it back to the controller
        if (null != ex) {
            errorMessage = ex.getMessage();
            if (null != errorMessage) {
                Log.d(TAG, errorMessage);
            } else {
                // An exception without a message still produces a non-empty error, so the delegate
                // sees a failure rather than a success.
                errorMessage = ZaltaTroApplication.getContext().getString(R.string.unknownError);
            }
        } else {
            try {
                // A reply without a "result" member throws JSONException, and that exception's
                // message becomes the reported error.
                String jsonString = result.get("result").toString();

                switch (currentCall) {
                    case TUNNEL_SIP:
                        errorMessage = handleResponse(jsonString, sipCommand, customSIPCommand);
                        break;
                    case SET_AUTO_QUEUE_LIST:
                        try {
                            // The result is only parsed as a check. A parse failure is printed but
                            // not reported, and response stays null.
                            new JSONObject(jsonString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case MODEL_AND_VERSION_SETUP:
                        // Model and version replies also need the address info and command, so
                        // they get a dedicated response type.
                        response = new ModelAndVersionResponse(addressInfo, sipCommand, jsonString);
                        break;
                    default:
                        //  Other requests will handle the JSON response anyway they want...
                        response = new RPCResponse(jsonString);
                        break;

                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
        }

        onPostExecute(errorMessage);
    }

    /**
     * Returns an error string, empty for success, and may set response. A NAK reply is decoded and
     * mapped to an error by reason. Otherwise a SIPCommand or custom command response is built,
     * and some custom set commands queue a follow-up read. Any exception becomes the generic
     * unknown error.
     */
    private String handleResponse(String jsonString, SIPCommand sipCommand, String customSIPCommand) {
        String errorMessage = "";

        try {

            //  Check if this was any kind of error response and report it
            if (RPCTunnelSIP.checkForNak(jsonString)) {

                TunnelSIPResponse tunnelResponse = RPCTunnelSIP.decodeTunnelSIPResponse(jsonString, sipCommand);
                // COMMAND_NOT_SUPPORTED is ignored for a known SIPCommand, which still gets a
                // SIPRPCResponse built from the reply. It is also ignored for a custom command
                // starting with the queue request code, which gets no response object. Every other
                // command reports the reason's value.
                if (RPCTunnelSIP.ErrorReason.COMMAND_NOT_SUPPORTED == tunnelResponse.getError()) {
                    //  'Command Not Supported' is not reported for known commands and queue requests

                    if (sipCommand != null || customSIPCommand.startsWith(SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode()))
                    {
                        if (sipCommand != null) {
                            response = new SIPRPCResponse(sipCommand, jsonString);
                        }
                    } else {
                        errorMessage = tunnelResponse.getError().getValue();
                    }

                } else if ((RPCTunnelSIP.ErrorReason.CHECKSUM_ERROR == tunnelResponse.getError())
                        || (RPCTunnelSIP.ErrorReason.BAD_LENGTH == tunnelResponse.getError())
                        || (RPCTunnelSIP.ErrorReason.INCOMPATIBLE_DATA == tunnelResponse.getError()))
                {
                    // These three reasons report the reason's own value text, while any other NAK
                    // reason falls to the localized generic error.
                    errorMessage = tunnelResponse.getError().getValue();
                } else {
                    errorMessage = ZaltaTroApplication.getContext().getString(R.string.unknownError);
                }
            } else if (null != sipCommand) {
                response = new SIPRPCResponse(sipCommand, jsonString);

            } else if (null != customSIPCommand)
            {
                //  We will do no processing of RPCResponse here. It is up to the response handler in the custom order
                //  To decide what to do with this call's result
                response = new RPCResponse(jsonString);

                // The first two characters of the command text are the code key, so a custom
                // command such as one beginning with the set-date code maps to
                // SET_CURRENT_DATE_REQUEST.
                SIPCommandKeys command = SIPCommandKeys.codeToCommand.get((customSIPCommand.substring(0,2)));

                // After a set of date, time or rain delay, the matching read request is queued
                // with this delegate. The delegate is then cleared so only the follow-up request
                // reports back. Other commands keep the delegate and get the raw response.
                switch (command) {
                    case SET_CURRENT_DATE_REQUEST:
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_DATE_REQUEST, delegate);
                        delegate = null;
                        break;
                    case SET_CURRENT_TIME_REQUEST:
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_TIME_REQUEST, delegate);
                        delegate = null;
                        break;
                    case RAIN_DELAY_SET_REQUEST:
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.RAIN_DELAY_REQUEST, delegate);
                        delegate = null;

                }

            }
        } catch (Exception e) {
            // Any exception here, including a failed lookup or switch on the command code, is
            // reported as the generic unknown error.
            errorMessage = ZaltaTroApplication.getContext().getString(R.string.unknownError);
        }
        return (errorMessage);
    }

    public RPCCall getCurrentCall() { return currentCall; }

    /**
     * The request side reads these parameters; they are also returned in the failure callback.
     */
    public JSONObject getParametersForCall() { return parametersForCall; }

    public RPCResponse getResponse() {
        return response;
    }

    /**
     * Does nothing when the delegate is null, which happens when a follow-up request has taken it
     * over. An empty message leads to didUpdateDataFromRPC and anything else leads to
     * communicationFailure.
     */
    protected void onPostExecute(String errorMessage)
    {
        // We need to get back on the UI thread to do this
        if (delegate != null) {

            if (errorMessage.isEmpty()) {
                try {
                    // Activities are called on their UI thread through runOnUiThread; other
                    // delegates are called directly on the current thread.
                    if (delegate instanceof Activity) {
                        ((Activity) delegate).runOnUiThread(new Runnable() {
                            public void run() {
                                delegate.didUpdateDataFromRPC(currentCall, response);
                            }
                        });
                    } else {
                        delegate.didUpdateDataFromRPC(currentCall, response);
                    }
                } catch (Exception e) {
                    // Exceptions thrown by the delegate are printed and stop here instead of
                    // reaching the RPC client.
                    e.printStackTrace();
                }

            }
            else {
                try {
                    if (delegate instanceof Activity) {
                        ((Activity) delegate).runOnUiThread(new Runnable() {
                            public void run() {
                                // On the Activity path the failure always carries
                                // parametersForCall, unlike the direct path below.
                                delegate.communicationFailure(currentCall, parametersForCall, errorMessage);
                            }
                        });
                    } else {
                        // On the direct path a custom command is reported as {"data": command
                        // text} rather than with its parameters.
                        if (customSIPCommand != null) {
                            delegate.communicationFailure(currentCall, new JSONObject().put("data", customSIPCommand), errorMessage);
                        }
                        else {
                            delegate.communicationFailure(currentCall, parametersForCall, errorMessage);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
