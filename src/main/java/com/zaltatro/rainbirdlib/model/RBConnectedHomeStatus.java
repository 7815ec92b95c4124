/*
 * Represents the link state of one connected-home service for a controller, identified by
 * companyId, with a status, an enabled flag and a stick id. The constructor picks a params object
 * for that service. buildParamsFromJSON fills that object from JSON, and getParamJSONObject writes
 * it back out. Both methods switch on companyId and cast params, so companyId must keep the value
 * used at construction.
 */
package com.zaltatro.rainbirdlib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RBConnectedHomeStatus<T> {
    public static final int ALARM_DOT_COM = 0;
    public static final int ALEXA = 1;
    public static final int GOOGLE_HOME = 2;
    public static final int FLUME = 3;

    public int companyId;
    public int status;

    public boolean enabled;
    public String stickId;

    public T params;

    public RBConnectedHomeStatus(int companyId, int status, String stickId, boolean enabled) {
        this.companyId = companyId;
        this.status = status;
        this.enabled = enabled;
        this.stickId = stickId;

        // Company ids outside the four constants match no case and leave params null. The cast to
        // T is unchecked, so a caller's T must fit the class chosen here.
        switch (companyId) {
            case ALARM_DOT_COM:
                params = (T) new RBAlarmDotComParams();
                break;
            case ALEXA:
                params = (T) new RBAlexaParams();
                break;
            case GOOGLE_HOME:
                params = (T) new RBGoogleHomeParams();
                break;
            case FLUME:
                params = (T) new RBFlumeParams();
                break;
        }
    }

    public void buildParamsFromJSON(JSONObject json) throws JSONException {
        switch(companyId) {
            case ALEXA:
                // A missing or JSON-null key leaves the default empty string in place.
                if (!json.isNull("email")) {
                    ((RBAlexaParams) params).email = json.getString("email");
                }
                break;
            case GOOGLE_HOME:
                if (!json.isNull("email")) {
                    ((RBGoogleHomeParams) params).email = json.getString("email");
                }
                break;
            case FLUME:
                if (!json.isNull("auth_code")) {
                    ((RBFlumeParams) params).auth_code = json.getString("auth_code");
                }
                break;
            // ALARM_DOT_COM and unknown ids read nothing, since their params have no fields.
            default:
                break;
        }
    }

    public JSONObject getParamJSONObject() throws JSONException {

        // ALARM_DOT_COM and unknown ids give an empty object, while ALEXA or GOOGLE_HOME give one
        // "email" key and FLUME one "auth_code" key, holding "" if never filled.
        JSONObject json = new JSONObject();

        switch(companyId) {
            case ALEXA:
                json.put("email", ((RBAlexaParams) params).email);
                break;
            case GOOGLE_HOME:
                json.put("email", ((RBGoogleHomeParams) params).email);
                break;
            case FLUME:
                json.put("auth_code", ((RBFlumeParams) params).auth_code);
                break;
            default:
            case ALARM_DOT_COM:
                break;
        }
        return json;
    }

    /**
     * These are non-static inner classes, so each needs an enclosing RBConnectedHomeStatus, which
     * the constructor supplies.
     */
    public class RBAlarmDotComParams {

    }

    public class RBAlexaParams {
        public String email = "";
    }

    public class RBGoogleHomeParams {
        public String email = "";
    }

    public class RBFlumeParams {
        public String auth_code = "";
    }

}
