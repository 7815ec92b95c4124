/*
 * Volley request that hands the raw response body to its listener as boxed Byte[] values. The
 * encryptData flag set at construction picks an octet-stream or JSON body type, and network errors
 * record their HTTP status in errorCode for later reading.
 */
package com.zaltatro.rainbirdlib.rpc;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zaltatro.rainbirdlib.utilities.ArrayUtilities;

/**
 * Request / response object holder
 */
public class ZaltaTroRequest extends Request {

    private final Response.Listener<Byte[]> mListener;
    private final boolean encryptData;

    /**
     * Volley calls this untyped overload; it casts to Byte[], the type parseNetworkResponse
     * produces, and forwards to the listener.
     */
    @Override
    protected void deliverResponse(Object o) {
        this.deliverResponse((Byte[]) o);
    }

    protected void deliverResponse(Byte[] response) {
        mListener.onResponse(response);
    }

    public ZaltaTroRequest(int method, String url, Response.Listener<Byte[]> listener,
                           Response.ErrorListener errorListener, boolean encryptData) {
        super(method, url, errorListener);
        this.mListener = listener;
        this.encryptData = encryptData;
    }

    @Override
    public String getBodyContentType() {
        if (encryptData) {
            return "application/octet-stream";
        }
        return "application/json";
    }

    /**
     * Stays 0 until a network error arrives with a response body.
     */
    private int errorCode = 0;
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            errorCode = volleyError.networkResponse.statusCode;
            // Only 403 and 500 are matched by text in RBJSONClient; other codes keep their
            // networkResponse so RBJSONClient.onVolleyError maps them (400, 420, 503, ...).
            if (errorCode == 403 || errorCode == 500) volleyError = new VolleyError(String.valueOf(errorCode));
        }

        return volleyError;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        // Converts the primitive body bytes to boxed Bytes to match the listener type; cache
        // headers are parsed from the same response.
        Byte buffer[] = ArrayUtilities.primitiveByteToObject(response.data);
        return Response.success(buffer, HttpHeaderParser.parseCacheHeaders(response));
    }
}
