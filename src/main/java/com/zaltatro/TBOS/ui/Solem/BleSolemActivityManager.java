package com.zaltatro.TBOS.ui.Solem;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.MasterAction_MainScan;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

/**
 * Runs the Bluetooth scan for nearby TBOS controllers (MasterAction_MainScan) on behalf of one
 * screen at a time and hands its messages to that screen on the main thread.
 */
public abstract class BleSolemActivityManager {

    /**
     * Length of one scan period in ms; the scan then reports message 53 and the screen decides
     * whether to scan again.
     */
    static final int SCAN_DURATION = 10000;

    private static BleSolemActivityManagerI mListener;
    private static Handler mHandler;

    /**
     * Always returns true, so every message counts as handled. The listener is read once into a
     * local before the call.
     */
    private static boolean forward(Message msg) {
        BleSolemActivityManagerI listener = mListener;
        if (listener != null) {
            listener.onBleNotify(msg);
        }
        return true;
    }

    /**
     * Makes the screen the receiver of the scan messages and prepares a scan for every known
     * controller type (type 0). The scan starts with startBleScanner.
     */
    public static void initialize(BleSolemActivityManagerI listener) {
        // The previous screen's scanner and handler go first, so a screen taking over never gets
        // messages meant for the one before.
        deinitialize();
        mListener = listener;
        // One new handler per screen. Messages still queued on the old one were removed by
        // deinitialize.
        mHandler = new Handler(Looper.getMainLooper(), BleSolemActivityManager::forward);
        SolemZaltaTro.setBleScanner(new MasterAction_MainScan(ZaltaTroApplication.getContext(), mHandler, 0, SCAN_DURATION));
    }

    /**
     * Starts (or restarts) a scan period; nothing happens before initialize or after deinitialize.
     */
    public static void startBleScanner() {
        MasterAction_MainScan scanner = SolemZaltaTro.getBleScanner();
        if (scanner != null) {
            // Stop, then start: a call while a period runs starts a fresh period.
            scanner.stopBLEScanDevices();
            scanner.startBLEScanDevices();
        }
    }

    /**
     * Stops the scan and drops the screen, so no message reaches it afterwards.
     */
    public static void deinitialize() {
        MasterAction_MainScan scanner = SolemZaltaTro.getBleScanner();
        if (scanner != null) {
            scanner.stopBLEScanDevices();
            SolemZaltaTro.setBleScanner(null);
        }
        if (mHandler != null) {
            // Drops messages already queued, so none reaches the screen after it has left.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mListener = null;
    }
}
