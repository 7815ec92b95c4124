package com.zaltatro.TBOS.ui.Solem;

import android.os.Message;

/**
 * A screen that listens to the Bluetooth scan of TBOS controllers: message 1 is a new or changed
 * nearby controller (its bundle holds the CtesWFBL keys), 2 an already known one, 53 the end of a
 * scan period.
 */
public interface BleSolemActivityManagerI {

    /**
     * Called on the main thread, through the handler BleSolemActivityManager creates.
     */
    void onBleNotify(Message msg);
}
