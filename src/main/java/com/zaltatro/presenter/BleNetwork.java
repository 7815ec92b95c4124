/*
 * Holds one Bluetooth scan result: a network name, its signal strength and the device.
 */
package com.zaltatro.presenter;

import android.bluetooth.BluetoothDevice;

public class BleNetwork {
    public String ssid;
    public int rssi;
    public BluetoothDevice device;

    public BleNetwork(String ssid, int rssi, BluetoothDevice pDevice) {
        this.ssid = ssid;
        this.rssi = rssi;
        this.device = pDevice;
    }

    /**
     * Equality uses only ssid, so results with the same name but different devices or signal
     * strengths count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (getClass() != o.getClass()) return false;
        BleNetwork bleNetwork = (BleNetwork) o;
        return ssid.equals(bleNetwork.ssid);
    }
}
