/*
 * Static Bluetooth LE helpers that query the application's PackageManager and BluetoothManager,
 * plus shared request and prompt values.
 */
package com.zaltatro.TBOS.ui.Integration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

public class MigBleConstants {
    public static final int GPS_REQ = 5555;

    public static boolean hasBleFeature() {
        PackageManager pm = ZaltaTroApplication.getApplication().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Returns false when the device lacks the BLE feature, has no BluetoothManager or adapter, or
     * Bluetooth is off; true only when the adapter is enabled.
     */
    public static boolean isBluetoothLEStarted() {
        PackageManager pm = ZaltaTroApplication.getApplication().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager manager = (BluetoothManager) ZaltaTroApplication.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                BluetoothAdapter adapter = manager.getAdapter();
                if (adapter != null) {
                    return adapter.isEnabled();
                }
            }
        }
        return false;
    }
    /**
     * Mutable static flag shared across the whole process; nothing in this class reads or writes
     * it.
     */
    public static boolean justAskedBTActivation=false;
}
