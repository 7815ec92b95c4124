package com.zaltatro.rainbirdlib.rpc;

import android.util.Log;

import java.net.URL;
import java.net.URLConnection;

public class HttpsChecker {

    // Remove the port and replace http with https in the string
    public static void checkHttpsSupport(String passedURL, Callback<Boolean> callback) {
        String url = passedURL;
        if (url != null) {
            if (!url.contains("https") && url.contains("http")) {
                if (url.contains(":80")) {
                    url = url.replace(":80", "");
                }
                url = url.replace("http", "https");
            } else {
                callback.onResult(false);
                return;
            }
        } else {
            callback.onResult(false);
            return;
        }
        final String finalURL = url;
        // Any failure to open or connect, whether a TLS error, refusal or malformed URL, reports
        // false; nothing is read or sent after connecting.
        new Thread(() -> {
            try {
                Log.d("checkHttps", "checking for https support");
                URL urlObj = new URL(finalURL);
                URLConnection urlConnection = urlObj.openConnection();
                urlConnection.connect();
                callback.onResult(true);
            } catch (Exception e) {
                callback.onResult(false);
            }
        }).start();
    }

    public interface Callback<T> {
        void onResult(T result);

        void onFailure(Exception e);
    }

}
