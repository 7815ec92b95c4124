/*
 * Holds a controller's network and check-in details and derives display values from them.
 * getMacAddress chooses between the reported mac address and the stick id based on
 * macCheckComplete, getMacAddressForDisplay adds colons, and getDisplayableStickVersion extracts
 * one segment of stickVersion.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

public class RBNetworkInfo extends RBDataModel {

    public int checkInInterval;
    public long controllerInfoId;
    public String localGateway;
    public String localIpAddress;
    public String localNetmask;
    public boolean macCheckComplete;
    public String macAddress;
    public int missedCheckins;
    public int rssi;
    public boolean serverMode;
    public String serverUrl;
    public String stickId;
    public String stickVersion;

    public int getCheckInInterval() {
        return checkInInterval;
    }

    public long getControllerInfoId() {
        return controllerInfoId;
    }

    /**
     * Takes the text between the first slash and the next one, so "a/1.2" and "a/1.2/b" both give
     * "1.2"; when the value is null or has no slash, the unknown resource string is returned.
     */
    public String getDisplayableStickVersion() {
        if (this.stickVersion != null && this.stickVersion.contains("/")) {
            return this.stickVersion.split("/")[1];
        }
        return ZaltaTroApplication.getContext().getString(R.string.unknown);
    }

    public String getLocalGateway() {
        return localGateway;
    }

    public String getLocalIpAddress() {
        return localIpAddress;
    }

    /**
     * The getter and setter use NetMask, while the backing field is spelled localNetmask.
     */
    public String getLocalNetMask() {
        return localNetmask;
    }

    /**
     * getMacAddress
     *
     * Returns the stick id when it is set, differs from the mac address and the mac check
     * is complete; otherwise returns the mac address.
     *
     * @return The mac address to use
     */
    public String getMacAddress() {
        // A null or empty stickId, or one equal to macAddress, leaves the mac address in place;
        // the else branch assigns the same value as this default.
        String macAddressToUse = this.macAddress;
        if (this.stickId != null && this.stickId.length() != 0) {
            if (!stickId.equals(macAddress)) {
                if (macCheckComplete) {
                    macAddressToUse = this.stickId;
                } else {
                    macAddressToUse = this.macAddress;
                }
            }
        }
        return macAddressToUse;
    }

    public String getMacAddressForDisplay() {
        // Each insert shifts the later characters right, so the positions step by three and
        // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF"; other lengths are returned unformatted.
        StringBuilder str = new StringBuilder(macAddress);
        if (getMacAddress().length() == 12) {
            str.insert(2, ":");
            str.insert(5, ":");
            str.insert(8, ":");
            str.insert(11, ":");
            str.insert(14, ":");
        }
        return str.toString();
    }

    public int getMissedCheckins() {
        return missedCheckins;
    }

    /**
     * Bypasses the stick id choice in getMacAddress and returns the stored field as it is.
     */
    public String getOriginalMacAddress() {
        return this.macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getStickId() {
        // Maps null to an empty string, unlike the field itself, which getMacAddress reads
        // directly.
        return (stickId == null)?"":stickId;
    }

    public String getStickVersion() {
        return stickVersion;
    }

    public boolean isMacCheckComplete() {
        return macCheckComplete;
    }

    public boolean isServerMode() {
        return serverMode;
    }

    public void setCheckInInterval(int checkInInterval) {
        this.checkInInterval = checkInInterval;
    }

    public void setControllerInfoId(long controllerInfoId) {
        this.controllerInfoId = controllerInfoId;
    }

    public void setLocalGateway(String localGateway) {
        this.localGateway = localGateway;
    }

    public void setLocalIpAddress(String localIpAddress) {
        this.localIpAddress = localIpAddress;
    }

    public void setLocalNetMask(String localNetMask) {
        this.localNetmask = localNetMask;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setMacCheckComplete(boolean macCheckComplete) {
        this.macCheckComplete = macCheckComplete;
    }

    public void setMissedCheckins(int missedCheckins) {
        this.missedCheckins = missedCheckins;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setStickId(String stickId){ this.stickId = stickId; }

    public void setStickVersion(String stickVersion) {
        this.stickVersion = stickVersion;
    }
}
