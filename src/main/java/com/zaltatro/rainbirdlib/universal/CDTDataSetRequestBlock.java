/*
 * Holds one CDT data id, its index ranges and the values to write, and turns them into the
 * int-per-byte array returned by buildBytePayload. Pick the constructor that matches the id's rank
 * (0 to 3 index ranges). Then call one setValuePayload overload before buildBytePayload, because
 * the byte count is taken from payloadValues.length. Each value is two bytes wide, or one for ISK
 * controllers.
 */
package com.zaltatro.rainbirdlib.universal;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;

import java.util.List;

public class CDTDataSetRequestBlock implements CDTDataRequestBlock
{
  /**
   * Write cursor for buildBytePayload; it is reset on every call and ends one past the last byte
   * written.
   */
  private int idx;

  public CDTDataId dataId;
  public int rank;
  public int index1Start, index1End;
  public int index2Start, index2End;
  public int index3Start, index3End;
  public boolean isName;
  public List<CDTDataValue> values;
  public int valueWidth;
  public int[] payloadValues;

  public CDTDataSetRequestBlock(CDTDataId dataId)
  {
    idx =0;
    this.dataId = dataId;
    // Rank comes from the id, not from the constructor used: an id of rank 2 built with the
    // one-range constructor writes index2 as 0 to 0.
    rank = dataId.rank;
    this.valueWidth = 2;
  }

  /// <summary>
  /// Set the value on this data set request block.
  /// </summary>
  /// <param name="value">The value to set on the data set request block.</param>
  public void setValuePayload(int value)
  {
    payloadValues = new int[1];
    payloadValues[0] = value;
  }
  
  public CDTDataSetRequestBlock(CDTDataId dataId, int index1Start, int index1End)
  {
    this(dataId);

    this.index1Start = index1Start;
    this.index1End = index1End;
  }

  /// <summary>
  /// Set the values on this data set request block.
  /// </summary>
  /// <param name="values">The values to set on the data set request block.</param>
  public void setValuePayload(int[] values)
  {
    payloadValues = new int[values.length];
    int i = 0;
    for (int v : values)
    {
      payloadValues[i++] = v;
    }      
  }

  public CDTDataSetRequestBlock(CDTDataId dataId, int index1Start, int index1End, int index2Start, int index2End)
  {
    this(dataId, index1Start, index1End);

    this.index2Start = index2Start;
    this.index2End = index2End;
  }

  public void setValuePayload(int[] values, int idx1Start, int idx1End)
  {
    // The range is inclusive at both ends, so start 2 and end 4 copy values[2], values[3] and
    // values[4]; the index1 fields are left unchanged.
    payloadValues = new int[idx1End - idx1Start+1];
    int j = 0;
    for (int i = idx1Start; i <= idx1End; i++)
    {
      payloadValues[j++] = values[i];
    }
  }

  public void setValuePayload(int[][] values)

  {
    // Sized from the three inclusive index ranges, where an unset range (0 to 0) counts as 1:
    // ranges 0..2 and 0..1 give 3 × 2 × 1 = 6 slots. The rows are flattened in order, so together
    // they must hold exactly that many elements.
    payloadValues = new int[(index1End + 1 - index1Start) * (index2End+1-index2Start)*(index3End+1-index3Start)];
    int k = 0;
    for (int i = 0; i < values.length; i++)
    {
      int[] ints = values[i];
      for (int j = 0; j < ints.length; j++)
      {
        payloadValues[k++] = values[i][j];        
      }
    }
  }

  public CDTDataSetRequestBlock(CDTDataId dataId, int index1Start, int index1End, int index2Start, int index2End, int index3Start, int index3End)
  {
    this(dataId, index1Start, index1End, index2Start, index2End);

    this.index3Start = index3Start;
    this.index3End = index3End;
  }

  /// <summary>
  /// Uses a one-byte value width for ISK controllers.
  /// </summary>
  public CDTDataSetRequestBlock(CDTDataId dataId, ControllerType controllerType)
  {    
      this.dataId = dataId;    
      this.rank = dataId.rank;      
      this.valueWidth = 2;
      // This constructor sets no index ranges, so they stay 0 unless assigned through the public
      // fields.
      if (controllerType.isISKController())
        {
          this.valueWidth = 1;
        }
  }
  
  /// <summary>
  /// Returns an array containing the payload of this data set block.
  /// </summary>
  /// <returns>
  /// An array containing the payload of this data set block.
  /// </returns>
  public int[] buildBytePayload()
  {    
      idx = 0;
      int cdtSize;
      // The size is 3 header bytes (id low, id high, rank), then 4 per rank dimension, 1 width
      // byte and the values: rank 1 with three 2-byte values gives 4 + 4 + 6 = 14.
      if (valueWidth == 255)
      {
          cdtSize = 4 + (rank * 4) + payloadValues.length;
      }
      else
      {
          cdtSize = 4 + (rank * 4) + payloadValues.length * valueWidth;
      }
      int[] payloadBytes = new int[cdtSize];
      idx = 1;
      payloadBytes[0] = dataId.lowerByte;
      idx = 2;
      payloadBytes[1] = dataId.upperByte;
      idx = 3;
      payloadBytes[2] = rank;
      // Each declared dimension writes start then end, each as lower byte then upper byte; with
      // rank 0 this is skipped and the width lands at position 3.
      if (rank > 0)
      {
          idx = 4;
          payloadBytes[3] = UniversalUtils.lowerByte(index1Start);
          payloadBytes[idx++] = UniversalUtils.upperByte(index1Start);
          payloadBytes[idx++] = UniversalUtils.lowerByte(index1End);
          payloadBytes[idx++] = UniversalUtils.upperByte(index1End);
      }
      if (rank > 1)
      {
          payloadBytes[idx++] = UniversalUtils.lowerByte(index2Start);
          payloadBytes[idx++] = UniversalUtils.upperByte(index2Start);
          payloadBytes[idx++] = UniversalUtils.lowerByte(index2End);
          payloadBytes[idx++] = UniversalUtils.upperByte(index2End);
      }
      if (rank > 2)
      {
          payloadBytes[idx++] = UniversalUtils.lowerByte(index3Start);
          payloadBytes[idx++] = UniversalUtils.upperByte(index3Start);
          payloadBytes[idx++] = UniversalUtils.lowerByte(index3End);
          payloadBytes[idx++] = UniversalUtils.upperByte(index3End);
      }
      payloadBytes[idx++] = valueWidth;
      // a width of 255 copies the values as they are
      if (valueWidth == 255)
      {
          for (int i : payloadValues)
          {
              payloadBytes[idx++] = i;
          }
      }
      else
      {
          // Each value takes valueWidth slots, slot j taken from BigEndianToLittleEndian(i, j).
          for (int i : payloadValues)
          {
              for (int j = 0; j < valueWidth; ++j)
              {
                  payloadBytes[idx++] = UniversalUtils.BigEndianToLittleEndian(i, j);
              }
          }
      }
    return payloadBytes;
  }
}
