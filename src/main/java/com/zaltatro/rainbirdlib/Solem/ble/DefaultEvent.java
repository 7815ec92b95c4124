/*
 * Event holding only an int type and a Bundle payload, with no controller; the short constructor
 * supplies an empty Bundle.
 */
package com.zaltatro.rainbirdlib.Solem.ble;

import android.os.Bundle;

public class DefaultEvent {

    public int type;
    public Bundle body = new Bundle();

    public DefaultEvent(int type) {
        this(type, new Bundle());
    }

    public DefaultEvent(int type, Bundle body) {
        this.type = type;
        this.body = body;
    }
}
