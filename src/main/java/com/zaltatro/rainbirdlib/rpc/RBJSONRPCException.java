/*
 * Checked exception for JSON-RPC failures; the two-argument constructor also reports its cause to
 * the crash-reporting library.
 */
package com.zaltatro.rainbirdlib.rpc;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class RBJSONRPCException extends Exception {

    public RBJSONRPCException(Object msg) {
        // Any object works, e.g. a JSON error value; its toString() becomes the message.
        super(msg.toString());
    }

    public RBJSONRPCException(String msg, Throwable err) {
        super(msg, err);

        FirebaseCrashlytics.getInstance().recordException(err);
    }

}
