/*
 * Carries a controller event tagged with one of the type codes declared here, plus a Bundle
 * payload for details.
 */
package com.zaltatro.rainbirdlib.Solem.ble;

import android.os.Bundle;

import com.zaltatro.rainbirdlib.Solem.model.SolemController;

public class ControllerEvent {

    // Controller error events
    public static final int ERROR_COM = 1;
    public static final int KEY_CHANGED = 2;

    public static final int DEVICE_IDENTIFIED = 3;
    public static final int DEVICE_UPDATED = 4;
    public static final int DEVICE_WRITTEN = 6;


    public SolemController controller;
    public int type;
    public Bundle body = new Bundle();


    /**
     * Delegates with a fresh empty Bundle, so body starts non-null even when the event has no
     * payload to attach.
     */
    public ControllerEvent(SolemController controller, int type) {
        this(controller, type, new Bundle());
    }

    public ControllerEvent(SolemController controller, int type, Bundle body) {
        this.controller = controller;
        this.type = type;
        this.body = body;
    }
}
