/*
 * Holds one controller request: its hex command code, the reply code it expects and its byte
 * length. The defaults are the model-and-version request "02", expecting "82", with length 1.
 */
package com.zaltatro.rainbirdlib.sipCommands;

import org.json.JSONException;
import org.json.JSONObject;

public class SIPCommand
{
    private String command = SIPCommandKeys.MODEL_AND_VERSION_REQUEST.getCode();
    private String response = SIPCommandKeys.MODEL_AND_VERSION_RESPONSE.getCode();
    private int length = 1;

    public SIPCommand()
    {
    }

    public String getCommand()
    {
        return command;
    }

    /**
     * Wraps length and hex string as "length" and "data", the same shape decodeTunnelSIPResponse
     * reads from replies.
     */
    public JSONObject getCommandJSON()
    {
        JSONObject commandJSON = new JSONObject();

        try
        {
            commandJSON.put("length", getLength());
            commandJSON.put("data", getCommandString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return commandJSON;
    }

    /**
     * Subclasses override this to append their parameters.
     */
    protected String getCommandString()
    {
        return getCommand();
    }

    public int getLength()
    {
        return length;
    }

    public String getResponse()
    {
        return response;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public void setResponse(String response)
    {
        this.response = response;
    }
}
