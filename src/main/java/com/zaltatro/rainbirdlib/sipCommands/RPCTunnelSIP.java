/*
 * Builds controller command objects from the request table in the raw sipcommands resource, and
 * decodes controller replies with the matching response table. createCommandInstanceFromKey picks
 * SIPCommand, SIPCommandParameter or SIPCommandTwoParam by which parameter fields the request
 * entry has, then fills it through Gson. The decode methods read a two-character reply code. When
 * the reply matches, processResponse slices the hex payload into named fields; otherwise a NAK
 * ("00") is turned into an ErrorReason. Both tables are loaded lazily into static fields and
 * shared by every call.
 */
package com.zaltatro.rainbirdlib.sipCommands;

import com.google.gson.GsonBuilder;
import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;
import com.zaltatro.rainbirdlib.utilities.JSONResourceReadingUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RPCTunnelSIP
{
    private static final String TAG = RPCTunnelSIP.class.getSimpleName();
    private static JSONObject allResponses;
    private static JSONObject allRequests;

    private enum CommandType
    {
        BASIC,
        PARAMETER,
        TWO_PARAM
    }

    /**
     * Takes the first two characters of the reply's "data" field and compares them with the NAK
     * code; when the JSON can't be parsed the key is left empty, so the result is false.
     */
    public static boolean checkForNak(String response)
    {
        String key;
        try
        {
            JSONObject object = new JSONObject(response);
            key = object.getString("data").substring(0, 2);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            key = "";
        }

        return key.equals(SIPCommandKeys.NOT_ACKNOWLEDGE_RESPONSE.getCode());
    }

    /**
     * Looks the key up in the request table and scans the entry's field names: "parameter" selects
     * PARAMETER and "parameterOne" selects TWO_PARAM. If both appear, whichever the iterator
     * returns last decides.
     */
    public static SIPCommand createCommandInstanceFromKey(String key)
    {
        try
        {
            SIPCommand commandInstance = null;
            GsonBuilder builder;
            CommandType commandType = CommandType.BASIC;

            String jsonCommand = getAllRequests().getString(key);

            JSONObject jsonDictionary = new JSONObject(jsonCommand);
            for (Iterator<String> iter = jsonDictionary.keys(); iter.hasNext(); )
            {
                String id = iter.next();

                if (id.equals("parameter"))
                {
                    commandType = CommandType.PARAMETER;
                }

                if (id.equals("parameterOne"))
                {
                    commandType = CommandType.TWO_PARAM;
                }
            }

            switch (commandType)
            {
                case BASIC:
                    commandInstance = new SIPCommand();
                    builder = new GsonBuilder();
                    JSONResourceReadingUtility.populate(builder, jsonCommand, SIPCommand.class, commandInstance);
                    break;
                case PARAMETER:
                    commandInstance = new SIPCommandParameter();
                    builder = new GsonBuilder();
                    JSONResourceReadingUtility.populate(builder, jsonCommand, SIPCommandParameter.class, (SIPCommandParameter) commandInstance);
                    break;
                case TWO_PARAM:
                    commandInstance = new SIPCommandTwoParam();
                    builder = new GsonBuilder();
                    JSONResourceReadingUtility.populate(builder, jsonCommand, SIPCommandTwoParam.class, (SIPCommandTwoParam) commandInstance);
                    break;
            }

            return commandInstance;
        }
        catch (Throwable e)
        {
            // Any failure, including the JSONException for a key absent from the table, leaves
            // unchanged as an unchecked throw, so callers need no catch clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Slices the reply with the "01" layout; the fields are not returned, and a missing layout
     * raises JSONException to the calling decode method.
     */
    private static void decodeAcknowledgeResponse(String response) throws JSONException
    {
        JSONObject json = getAllResponses().getJSONObject(SIPCommandKeys.ACKNOWLEDGE_RESPONSE.getCode());
        HashMap<String, String> processedResponse = processResponse(new HashMap<String, String>(), response, json);

        for (Map.Entry entry : processedResponse.entrySet())
        {
            String key = (String) entry.getKey();
            if (key.equals("commandEcho"))
            {
                // the echoed command is not handled
            }
        }
    }

    private static ErrorReason decodeNAKResponse(String response) throws JSONException
    {
        JSONObject json = getAllResponses().getJSONObject(SIPCommandKeys.NOT_ACKNOWLEDGE_RESPONSE.getCode());
        HashMap<String, String> processedResponse = processResponse(new HashMap<String, String>(), response, json);
        // The first entry returned indexes ErrorReason in declaration order, so 0 gives
        // COMMAND_NOT_SUPPORTED and 3 gives CHECKSUM_ERROR; an empty result gives UNKNOWN.
        Integer[] forBits = BitParsingUtility.getCurrentlySetBits(processedResponse.get("NAKCode"));
        if (forBits.length > 0)
        {
            return ErrorReason.values()[forBits[0]];
        }
        else
        {
            return ErrorReason.UNKNOWN;
        }
    }

    /**
     * Decodes a bare hex reply string. With a command and a non-NAK code, the layout is found by
     * the reply's own code. Fields are extracted only when the string holds exactly the layout's
     * byte count, at two characters per byte: a 10-character reply matches length 5. On a mismatch
     * the map stays empty and the reason stays null.
     */
    public static TunnelSIPResponse decodeStringResult(String responseString, SIPCommand command)
    {
        HashMap<String, String> processedResponse = new HashMap<>();
        ErrorReason errorReason = null;

        try
        {
            String identifier = responseString.substring(0, 2);

            if (command != null && !identifier.equals(SIPCommandKeys.NOT_ACKNOWLEDGE_RESPONSE.getCode()))
            {
                JSONObject json = getAllResponses().getJSONObject(identifier);
                if (responseString.length() / 2 == json.getInt("length"))
                {
                    processedResponse = processResponse(processedResponse, responseString, json);
                }
            }
            else
            {
                // Reached when no command is given or the reply is a NAK; an acknowledge leaves
                // the reason null, and any other code becomes UNKNOWN.
                switch (identifier)
                {
                    case "00":
                        errorReason = decodeNAKResponse(responseString);
                        break;
                    case "01":
                        decodeAcknowledgeResponse(responseString);
                        break;
                    default:
                        errorReason = ErrorReason.UNKNOWN;
                        break;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return new TunnelSIPResponse(errorReason, processedResponse);
    }

    /**
     * Decodes a JSON reply whose "data" holds the hex string and whose "length" already counts
     * bytes, so that field is compared directly with the layout. Fields are extracted only when
     * the reply code equals the command's expected code; any other code, such as a NAK, goes to
     * the switch.
     */
    public static TunnelSIPResponse decodeTunnelSIPResponse(String jsonResonse, SIPCommand command)
    {
        HashMap<String, String> processedResponse = new HashMap<>();
        ErrorReason errorReason = null;
        try
        {
            JSONObject base = new JSONObject(jsonResonse);
            String responseString = base.getString("data");

            String identifier = responseString.substring(0, 2);

            if (command != null && identifier.equals(command.getResponse()))
            {
                JSONObject json = getAllResponses().getJSONObject(command.getResponse());
                if (base.getInt("length") == json.getInt("length"))
                {
                    processedResponse = processResponse(processedResponse, responseString, json);
                }
            }
            else
            {
                switch (identifier)
                {
                    case "00":
                        errorReason = decodeNAKResponse(responseString);
                        break;
                    case "01":
                        decodeAcknowledgeResponse(responseString);
                        break;
                    default:
                        errorReason = ErrorReason.UNKNOWN;
                        break;
                }
            }
        }
        catch (JSONException e)
        {
            // The error is only logged; the response is still built from whatever was set before
            // it.
            e.printStackTrace();
        }

        return new TunnelSIPResponse(errorReason, processedResponse);
    }

    /**
     * Parses the resource on first use and keeps its "ControllerCommands" section; if parsing
     * fails the field stays null and the next call tries again.
     */
    private static JSONObject getAllRequests()
    {
        if (allRequests == null)
        {
            try
            {
                allRequests = new JSONObject(JSONResourceReadingUtility.stringResourceReader(ZaltaTroApplication.getContext().getResources(),
                        R.raw.sipcommands)).getJSONObject("ControllerCommands");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return allRequests;
    }

    /**
     * Same lazy load as getAllRequests, keeping "ControllerResponses" and parsing the resource a
     * second time.
     */
    private static JSONObject getAllResponses()
    {
        if (allResponses == null)
        {
            try
            {
                allResponses = new JSONObject(JSONResourceReadingUtility.stringResourceReader(ZaltaTroApplication.getContext().getResources(),
                        R.raw.sipcommands)).getJSONObject("ControllerResponses");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return allResponses;
    }

    /**
     * Each layout key other than "length" and "type" names a field whose "position" and "length"
     * are character offsets: position 2 with length 4 stores characters 2 to 5. Results go into
     * the map passed in, which is returned.
     */
    private static HashMap<String, String> processResponse(HashMap<String, String> processedResponse, String responseString, JSONObject json) throws JSONException
    {
        for (Iterator<String> iter = json.keys(); iter.hasNext(); )
        {
            String key = iter.next();

            if (!key.equals("length") && !key.equals("type"))
            {
                JSONObject object = json.getJSONObject(key);
                int index = object.getInt("position");
                String value = responseString.substring(index, index + object.getInt("length"));
                processedResponse.put(key, value);
            }
        }
        return processedResponse;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the original throwable leaves as it is; the RuntimeException
        // return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Messages are read from string resources when the enum first loads, so an application context
     * must exist by then; the declaration order is the index decodeNAKResponse uses.
     */
    public enum ErrorReason
    {
        COMMAND_NOT_SUPPORTED(ZaltaTroApplication.getContext().getString(R.string.errControllerSipSevere) + "(01)"),
        BAD_LENGTH(ZaltaTroApplication.getContext().getString(R.string.errControllerSipSevere) + "(02)"),
        INCOMPATIBLE_DATA(ZaltaTroApplication.getContext().getString(R.string.errControllerSipSevere) + "(04)"),
        CHECKSUM_ERROR(ZaltaTroApplication.getContext().getString(R.string.errControllerSipSevere) + "(08)"),
        UNKNOWN(ZaltaTroApplication.getContext().getString(R.string.errControllerSipSevere));

        private final String value;

        ErrorReason(String s)
        {
            value = s;
        }


        public String getValue()
        {
            return value;
        }
    }
}
