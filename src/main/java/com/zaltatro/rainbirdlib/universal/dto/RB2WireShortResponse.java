/*
 * Response type whose only data of its own is the public hasShort flag.
 */
package com.zaltatro.rainbirdlib.universal.dto;

public class RB2WireShortResponse extends RBResponse {
    private static final String TAG = RB2WireShortResponse.class.toString();

    public boolean hasShort;
}
