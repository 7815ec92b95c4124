/*
 * Decodes a master valve address: idx starts four bytes past startIndex, get0DBlockValue reads the
 * value, and the method returns how far idx moved.
 */
package com.zaltatro.rainbirdlib.universal.dto;

public class RBMasterValveAddressResponse extends RBResponse {
    private static final String TAG = RBMasterValveAddressResponse.class.toString();

    public int masterValveAddress;

    public int processMasterValveAddress(int startIndex, byte[] masterValveData)
    {
        idx = startIndex + 4;

        this.masterValveAddress = get0DBlockValue(masterValveData);

        return idx - startIndex;
    }
}
