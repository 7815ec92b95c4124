package com.zaltatro.rainbirdlib.common;

import org.json.JSONObject;

public class JSONHelpers {

    // Returns null for missing or JSON-null values instead of the string "null"
    public static String optString(JSONObject jsonObject, String key)
    {
        // isNull is true both for a missing key and for JSON null.
        if (jsonObject.isNull(key))
            return null;
        return jsonObject.optString(key, null);
    }
}
