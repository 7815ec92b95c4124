/*
 * Holds a front panel lock result: session and reference ids plus an error flag.
 */
package com.zaltatro.rainbirdlib.universal.dto;

public class RBLockFrontPanelResponse extends RBResponse {
    private static final String TAG = RBLockFrontPanelResponse.class.toString();

    public String sessionId;
    public String referenceId;
    public boolean lockError;
}
