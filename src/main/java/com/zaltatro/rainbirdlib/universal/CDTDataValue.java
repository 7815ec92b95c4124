/*
 * Pairs a string value with a flag saying whether it was truncated.
 */
package com.zaltatro.rainbirdlib.universal;

public class CDTDataValue
{
  public boolean isTruncated;
  public String value;

  public CDTDataValue(boolean isTruncated, String value)
  {
    this.isTruncated = isTruncated;
    this.value = value;
  }
}
