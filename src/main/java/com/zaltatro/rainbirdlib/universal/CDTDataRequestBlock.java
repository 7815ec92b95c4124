package com.zaltatro.rainbirdlib.universal;

/**
 * A block of a CDT request that turns itself into wire bytes.
 */
public interface CDTDataRequestBlock
{
  /**
   * Builds the wire payload of this block, one byte value per array element.
   */
  int[] buildBytePayload();
}
