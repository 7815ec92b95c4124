/*
 * Immutable result of decoding a tunnelled SIP reply, holding the NAK reason and the map of
 * returned values exactly as passed in; getters return the same references.
 */
package com.zaltatro.rainbirdlib.sipCommands;

import java.util.HashMap;

public class TunnelSIPResponse
{

    private final RPCTunnelSIP.ErrorReason error;

    private final HashMap<String, String> returnedValues;


    TunnelSIPResponse(RPCTunnelSIP.ErrorReason error, HashMap<String, String> returnedValues)
    {
        this.error = error;
        this.returnedValues = returnedValues;
    }

    public RPCTunnelSIP.ErrorReason getError()
    {
        return error;
    }

    public HashMap<String, String> getReturnedValues()
    {
        return returnedValues;
    }
}
