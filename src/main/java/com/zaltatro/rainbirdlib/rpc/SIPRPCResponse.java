/*
 * Extends the raw result holder with the SIPCommand that was sent, so a reply is kept together
 * with the command it answers.
 */
package com.zaltatro.rainbirdlib.rpc;

import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;

/**
 * Report from a ZaltaTro controller.
 */
public class SIPRPCResponse extends RPCResponse {
        private final SIPCommand sentCommand;

    public SIPRPCResponse(SIPCommand sentCommand, String result) {
        super(result);
        this.sentCommand = sentCommand;

    }

    public SIPCommand getSentCommand() {
        return sentCommand;
    }
}
