/*
 * Callback with one success path and one error path, each passing an untyped object.
 */
package com.zaltatro.common;

public interface ResultCallback {
    void onResult(Object successObj);
    void onError(Object errorObj);
}
