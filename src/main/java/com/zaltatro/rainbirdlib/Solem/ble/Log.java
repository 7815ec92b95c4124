/*
 * Wraps android.util.Log behind a constant false flag, so every call returns without logging;
 * setting LOG to true forwards each level unchanged.
 */
package com.zaltatro.rainbirdlib.Solem.ble;

public class Log {

    // logging is disabled
    private static final boolean LOG = false;

    /**
     * Callers still build the tag and message strings even though nothing is logged.
     */
    public static void i(String tag, String message) {
        if (LOG) {
            android.util.Log.i(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (LOG) {
            android.util.Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (LOG) {
            android.util.Log.e(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (LOG) {
            android.util.Log.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (LOG) {
            android.util.Log.w(tag, message);
        }
    }

}
