/*
 * Holds a SIP command's raw reply together with the address information of the device that
 * answered, passing the command and reply text to SIPRPCResponse.
 */
package com.zaltatro.rainbirdlib.rpc;

import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;

public class ModelAndVersionResponse extends SIPRPCResponse {

    private final StickAddressInfo stickAddressInfo;

    public ModelAndVersionResponse(StickAddressInfo stickAddressInfo, SIPCommand sipCommand, String response) {
        super(sipCommand, response);
        this.stickAddressInfo = stickAddressInfo;
    }

    public StickAddressInfo getStickAddressInfo() {
        return stickAddressInfo;
    }
}
