/*
 * Decodes a single length-prefixed value into a flag that is true only when the value exceeds 1.
 */
package com.zaltatro.rainbirdlib.universal.dto;

public class RBSimulstationsGlobalResponse extends RBResponse {

    private final static String TAG = RBSimulstationsGlobalResponse.class.toString();

    public boolean simulstationsGlobal;

    public int processSimulstationsGlobal(int phyDeviceHandle, byte[] rtData){
        idx = phyDeviceHandle;

        simulstationsGlobal = (get0DBlockValue(rtData) > 1) ? true : false;

        return idx - phyDeviceHandle;
    }
}
