/*
 * Immutable holder for a stick's IP address, MAC address and HTTPS flag; the constructor sets all
 * three and the getters only read them back.
 */
package com.zaltatro.rainbirdlib.rpc;

public class StickAddressInfo {
    private final String stickIpAddr;
    private final String stickMacAddr;
    private final boolean isHttpsController;

    public StickAddressInfo(String stickIpAddr, String stickMacAddr, boolean isHttpsController) {
        this.stickIpAddr = stickIpAddr;
        this.stickMacAddr = stickMacAddr;
        this.isHttpsController = isHttpsController;
    }

    /**
     * Returns the isHttpsController flag given to the constructor.
     */
    public boolean getHttpsController() {
        return isHttpsController;
    }

    public String getStickIpAddr() {
        return stickIpAddr;
    }

    public String getStickMacAddr() {
        return stickMacAddr;
    }
}
