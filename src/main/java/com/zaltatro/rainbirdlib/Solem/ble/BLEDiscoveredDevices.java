package com.zaltatro.rainbirdlib.Solem.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Contains the information from each device as it is reported in Advertising mode
 */
public class BLEDiscoveredDevices {
    /**
     * All fields are filled by the scan code from one advertising report. mAddress is the key in
     * the nearby-device map.
     */
    public String mName = "";//Initial name from Advertising data
    public boolean mbIsInDFU = false;//defined from received advertising
    public boolean mbIsInInstall = false;//defined from received advertising
    public int mRssi = 0;
    public String mAddress = "";
    public BluetoothDevice mBLEDevice = null;
    public int mType = 0;
}
