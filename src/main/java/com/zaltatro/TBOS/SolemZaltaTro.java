package com.zaltatro.TBOS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zaltatro.TBOS.common.InfoManager;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.MasterAction_MainScan;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

/**
 * General application
 */

public class SolemZaltaTro extends ZaltaTro{

    /**
     * BLE scanner
     */
    private static MasterAction_MainScan mBleScanner = null;

    /**
     * Information manager
     */
    private static InfoManager mInfoManager = null;

    /**
     * Store the fact that the user was just asked to activate gps or bluetooth
     */
    public boolean mJustAskedGPSActivation;
    /**
     * Each flag stays false from onCreate until code elsewhere sets it.
     */
    public boolean mJustAskedBTActivation;

    public boolean noLocationPermission;

    /**
     * Indicate whether or not the location callback came because of a click handling
     */
    public boolean mbFromHandleClick;

    /**
     * Created lazily on the first call and then shared by every caller. There is no
     * synchronization, so two threads calling this together could each build their own instance.
     */
    public static InfoManager getInfoManager() {
        if (mInfoManager == null)
            mInfoManager = new InfoManager();
        return mInfoManager;
    }


    /**
     * Returns null until setBleScanner has been called, or after it was called with null.
     */
    public static MasterAction_MainScan getBleScanner() {
        return mBleScanner;
    }

    public static void setBleScanner(MasterAction_MainScan ble) {
        mBleScanner = ble;
    }

    /**
     * Resets every per-run flag so that no state survives into a new application instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        noLocationPermission = false;
        mbFromHandleClick = false;
        mJustAskedBTActivation = false;
        mJustAskedGPSActivation = false;
    }

    /**
     * Return true if bluetooth LE works with this device
     */
    public static boolean hasBleFeature() {
        return ZaltaTroApplication.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Return true when bluetooth LE is started
     */
    public static boolean isBluetoothLEStarted() {
        // Use this check to determine whether BLE is supported on the device.
        if (ZaltaTroApplication.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Get the Bluetooth adapter through BluetoothManager.
            final BluetoothManager bluetoothManager = (BluetoothManager) ZaltaTroApplication.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            // getSystemService may return null when the service is missing, so each lookup is
            // guarded. Any missing link yields false.
            if (bluetoothManager != null) {
                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter != null) {
                    // Whether Bluetooth is enabled on the device.
                    return bluetoothAdapter.isEnabled();
                }
            }
        }
        // Also reached when the device lacks the BLE feature, so false does not tell "off" apart
        // from "unsupported".
        return false;
    }

}
