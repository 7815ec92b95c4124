/*
 * Sends controller requests over one RBJSONRPCClient, which setClient or setSocketClient creates
 * or re-targets. Each executeRPCCall overload wraps its arguments in a SIPRequestHandler and hands
 * it to executeRequest. The handler supplies the method name and parameters and also receives the
 * result. Until a client is set, requests fail at once with the nullClient message, and the other
 * methods do nothing or return false or 0.
 */
package com.zaltatro.rainbirdlib.sipCommands;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.rpc.RBJSONClient;
import com.zaltatro.rainbirdlib.rpc.RBJSONRPCClient;
import com.zaltatro.rainbirdlib.rpc.RBJSONRPCException;
import com.zaltatro.rainbirdlib.rpc.RBJSONWebSocketClient;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCClient;
import com.zaltatro.rainbirdlib.rpc.StickAddressInfo;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;

import org.json.JSONObject;

public class SIPRPCClient extends RPCClient
{
    private static final String TAG = SIPRPCClient.class.getSimpleName();
    /**
     * 120 * 1000 ms is 120000 ms, applied only by setExtendedTimeOut; setDefaultTimeout hands back
     * to the client's own default.
     */
    private static final int EXTENDED_TIMEOUT = 120 * 1000; //2 minutes
    private RBJSONRPCClient client;

    public SIPRPCClient()
    {

    }

    /*****************************************
     Public Methods
     ******************************************/

    public void executeRPCCall(RPCCall call, UpdateFromRPC caller)
    {
        executeRequest(new SIPRequestHandler(call, caller));
    }

    public void executeRPCCall(RPCCall call, SIPCommand command, StickAddressInfo stickAddressInfo, UpdateFromRPC caller)
    {
        executeRequest(new SIPRequestHandler(call, command, stickAddressInfo, caller));
    }

    public void executeRPCCall(RPCCall call, SIPCommand command, UpdateFromRPC caller)
    {
        executeRequest(new SIPRequestHandler(call, command, caller));
    }

    public void executeRPCCall(RPCCall call, JSONObject jsonToEncrypt, UpdateFromRPC caller)
    {
        executeRequest(new SIPRequestHandler(call, jsonToEncrypt, caller));
    }

    public void executeRPCCall(RPCCall call, JSONObject jsonToEncrypt, String url, UpdateFromRPC caller)
    {
        // The handler takes the url before the JSON, the reverse of this method's parameter order.
        executeRequest(new SIPRequestHandler(call, url, jsonToEncrypt, caller));
    }

    @Override
    public boolean activeConnection()
    {
        return client != null && client.activeConnection();
    }

    @Override
    public void cancelAll()
    {
        if (client != null)
        {
            client.cancelAll();
        }
    }

    /**
     * Unlike disconnectClient, this cancels pending calls and drops the client, so setClient or
     * setSocketClient must run again before the next request.
     */
    public void close()
    {
        if (client != null)
        {
            client.cancelAll();
            client = null;
        }
    }

    @Override
    public void disconnectClient()
    {
        if (client != null)
        {
            client.disconnect();
        }
    }

    /**
     * Both the missing-client case and an RBJSONRPCException reach the caller through the
     * handler's onPostExecute, with a message in place of a result.
     */
    protected void executeRequest(SIPRequestHandler requestHandler)
    {
        try
        {
            if (client == null)
            {
                requestHandler.onPostExecute(ZaltaTroApplication.getContext().getString(R.string.nullClient));
            }
            else
            {
                client.call(requestHandler.getCurrentCall().getValue(), requestHandler.getParametersForCall(), requestHandler);
            }
        }
        catch (RBJSONRPCException jre)
        {
            jre.printStackTrace();
            requestHandler.onPostExecute(jre.getMessage());
        }
    }

    public int getTimeoutsSeen()
    {
        if (client != null)
        {
            return client.getTimeouts();
        }

        return 0;
    }

    /**
     * Creates a new HTTP client when there is none or the current one is a websocket client;
     * otherwise it keeps the existing client and only changes its URL. The debug and encryption
     * flags are set again on every call.
     */
    public void setClient(String url, boolean encrypt)
    {
        if (client == null || client instanceof RBJSONWebSocketClient)
        {
            client = RBJSONRPCClient.createHTTPClient(ZaltaTroApplication.getContext(), url);
        }
        else
        {
            client.setServiceUrl(url);
        }
        client.setDebug(true);
        client.setEncryptData(encrypt);
    }

    @Override
    public void setDefaultTimeout()
    {
        if (client != null)
        {
            client.setDefaultTimeout();
        }
    }

    @Override
    public void setExtendedTimeOut()
    {
        if (client != null)
        {
            client.setRequestTimeout(EXTENDED_TIMEOUT);
        }
    }

    @Override
    public void setSocketClient(String url, boolean encrypt)
    {
        // Mirror of setClient: a websocket client replaces a missing client or an RBJSONClient,
        // and any other client only gets the new URL.
        if (client == null || client instanceof RBJSONClient)
        {
            client = RBJSONRPCClient.createWSClient(url);
        }
        else
        {
            client.setServiceUrl(url);
        }
        client.setDebug(true);
        client.setEncryptData(encrypt);
    }

    @Override
    public void setTimeoutsSeen(int timeouts)
    {
        if (client != null)
        {
            client.setTimeouts(timeouts);
        }
    }

    @Override
    public boolean usingRelayClient()
    {
        return client != null && client instanceof RBJSONWebSocketClient;
    }
}
