/*
 * Groups the result types the CDT parsers fill in. They are inner classes, so they are created
 * through an instance, as in new CDTResponse().new CDTDataResponseBlock(); status fields start as
 * ACK_OK until a parser sets them.
 */
package com.zaltatro.rainbirdlib.universal;

public class CDTResponse
{


  /**
   * value stays null for blocks whose width byte signalled a status.
   */
  public class CDTDataResponseBlock {
    public CDTDataId dataId;
    public CDTAckNak ackNak = CDTAckNak.ACK_OK;
    public int rank = 0;
    public int idx0 = 0;
    public int idx1 = 0;
    public int idx2 = 0;
    public boolean isName;
    public boolean isTruncated;
    public String value;
  }

  public class CDTDataIDStatusBlock {

    public CDTDataId dataId;
    public CDTAckNak status = CDTAckNak.ACK_OK;
  }

  public class CDTInfoValueRange {
    public String min;
    public String max;
  }

  public class CDTDataIDRange {
    public CDTDataId start;
    public CDTDataId end;
  }

  public class CDTInfoResponseBlock {
    public CDTDataId dataId;
    public CDTAckNak ackNak = CDTAckNak.ACK_OK;
    public int rank = 0;
    public int maxIdx0 = 0;
    public int maxIdx1 = 0;
    public int maxIdx2 = 0;
    public byte reserved = 0;
    public CDTUnits units;
    public int valueCount;
    /**
     * Left null when no ranges follow, as for names or failed blocks.
     */
    public CDTInfoValueRange[] values = null;
  }

  public class CDTDataIDResponseListBlock{
    public int pageNumber;
    public CDTDataIDRange[] ranges=null;
    boolean finalPage;
  }

  public class CDTStatusResponseBlock{
    public boolean ackOK = true;// is overall status OK/false (NAK)
    public CDTDataIDStatusBlock[] statuses = null;  // list of payload items
  }
 }
