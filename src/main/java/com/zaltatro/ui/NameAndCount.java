package com.zaltatro.ui;

/**
 * A Wi-Fi network the controller's module found: its SSID and signal strength (RSSI, dBm).
 */
public class NameAndCount {
    public String name;
    /**
     * count holds the RSSI in dBm, so values nearer zero mean a stronger signal.
     */
    public int count;

    public NameAndCount(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
