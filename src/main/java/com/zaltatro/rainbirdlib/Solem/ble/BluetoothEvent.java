/*
 * Carries an event about a controller: an int type code and a Bundle payload. The short
 * constructor passes a fresh empty Bundle, so body starts non-null.
 */
package com.zaltatro.rainbirdlib.Solem.ble;

import android.os.Bundle;

import com.zaltatro.rainbirdlib.Solem.model.SolemController;

public class BluetoothEvent {

    public SolemController controller;
    public int type;
    public Bundle body = new Bundle();

    public BluetoothEvent(SolemController controller, int type) {
        this(controller, type, new Bundle());
    }

    public BluetoothEvent(SolemController controller, int type, Bundle body) {
        this.controller = controller;
        this.type = type;
        this.body = body;
    }
}
