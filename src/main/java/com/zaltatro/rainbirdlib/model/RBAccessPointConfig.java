/*
 * Holds a controller's Wi-Fi access point settings: the network SSID, its security and password,
 * two access point timeouts and the access point's own security. Values are read and written
 * through public fields or matching getters and setters. isPermanentAPMode derives its answer from
 * the no-LAN timeout alone. SecurityOption pairs each security mode with a lowercase, hyphenated
 * string.
 */
package com.zaltatro.rainbirdlib.model;

public class RBAccessPointConfig extends RBDataModel {
    /**
     * Ties this configuration to a controller record by that record's id.
     */
    public long controllerInfoId;

    public String wifiSsid;
    public SecurityOption wifiSecurity;
    public String wifiPassword;
    /**
     * Read by isPermanentAPMode, where 0 has a special meaning.
     */
    public int apTimeoutNoLan;
    public int apTimeoutIdle;

    public SecurityOption apSecurity;

    public RBAccessPointConfig() {
    }

    public long getControllerInfoId() {
        return controllerInfoId;
    }

    public void setControllerInfoId(long controllerInfoId) {
        this.controllerInfoId = controllerInfoId;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public SecurityOption getWifiSecurity() {
        return wifiSecurity;
    }

    public void setWifiSecurity(SecurityOption wifiSecurity) {
        this.wifiSecurity = wifiSecurity;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public int getApTimeoutNoLan() {
        return apTimeoutNoLan;
    }

    public void setApTimeoutNoLan(int apTimeoutNoLan) {
        this.apTimeoutNoLan = apTimeoutNoLan;
    }

    public int getApTimeoutIdle() {
        return apTimeoutIdle;
    }

    public void setApTimeoutIdle(int apTimeoutIdle) {
        this.apTimeoutIdle = apTimeoutIdle;
    }

    public SecurityOption getApSecurity() {
        return apSecurity;
    }

    public void setApSecurity(SecurityOption apSecurity) {
        this.apSecurity = apSecurity;
    }

    // A no-LAN timeout of 0 keeps the access point on permanently
    public boolean isPermanentAPMode() {
        // Any nonzero value, negative ones included, returns false.
        return getApTimeoutNoLan() == 0;
    }

    /**
     * Each constant carries a lowercase string form, e.g. WPA2_AES_TKIP maps to "wpa2-aes-tkip",
     * and UNKNOWN has a string of its own.
     */
    public enum SecurityOption {
        NONE("none"),
        AUTOMATIC("automatic"),
        WEP("wep"),
        WPA_TKIP("wpa-tkip"),
        WPA_AES("wpa-aes"),
        WPA2_AES("wpa2-aes"),
        WPA2_TKIP("wpa2-tkip"),
        WPA2_AES_TKIP("wpa2-aes-tkip"),
        UNKNOWN("unknown");

        private final String value;

        SecurityOption(String value) {
            this.value = value;
        }

        /**
         * Returns the string form rather than name(), e.g. WPA_TKIP gives "wpa-tkip".
         */
        public String getValue() {
            return value;
        }
    }
}
