/*
 * Holds a controller's flow sensor settings and a learned flag for each station. One constructor
 * sizes the flags for decoding; the other copies a controller's values and stores the K-factor and
 * offset as raw float bits. getFlowLearnMask packs the flags into bytes for sending, and
 * processFlowSensorResponse decodes one data id at a time into the matching field, returning how
 * far the inherited idx moved.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.universal.CDTDataId;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;

public class RBFlowSensorDataRequestResponse extends RBResponse {
    /**
     * Sets the length of the learned-flag array and the byte count used by getFlowLearnMask.
     */
    private int stationCount;

    public int    flowLowThreshold;
    public int    flowLowSettleTime;
    public int    flowLowAction;
    public int    flowHighThreshold;
    public int    flowHighSettle;
    public int    flowHighAction;
    public int    flowSensorType;
    public float  flowSensorKFactor;
    public float  flowSensorOffset;
    /**
     * Set false by both constructors and never changed in this class.
     */
    public boolean isFlowSensorDirty;
    /**
     * Only the controller constructor fills the raw fields; decoding fills the float fields
     * instead.
     */
    public int flowSensorKFactorRaw;
    public int flowSensorOffsetRaw;

    public boolean[] flowLearnedByStation;

    public RBFlowSensorDataRequestResponse(int stationCount)
    {
        isFlowSensorDirty = false;
        this.stationCount = stationCount;
        this.flowLearnedByStation = new boolean[stationCount];
    }

    public RBFlowSensorDataRequestResponse(RBController controller)
    {
        isFlowSensorDirty = false;
        this.stationCount = 0;
        this.flowHighAction = controller.flowHighAction;
        this.flowHighSettle = controller.flowHighSettleTime;
        this.flowHighThreshold = controller.flowHighThreshold;
        this.flowLowAction = controller.flowLowAction;
        this.flowLowSettleTime = controller.flowLowSettleTime;
        this.flowLowThreshold = controller.flowLowThreshold;
        this.flowSensorType = controller.flowSensorType;
        // Keeps the exact IEEE 754 bit pattern of each float in an int.
        this.flowSensorKFactorRaw = UniversalUtils.floatToInt(controller.flowSensorKFactor);
        this.flowSensorOffsetRaw = UniversalUtils.floatToInt(controller.flowSensorOffset);

        this.stationCount = controller.getStations().size();
        this.flowLearnedByStation = new boolean[stationCount];
        for (int i = 0; i < stationCount; i++)
        {
            // Flags follow the order of the station list, not the station numbers.
            this.flowLearnedByStation[i] = ((RBStation) controller.getStations().get(i)).getFlow().flowLearned;
        }
    }

    public int[] getFlowLearnMask()
    {
        // Rounds up to whole bytes, so 10 stations need 2 bytes.
        int byteCount = (stationCount / 8) + ((stationCount % 8 > 0) ? 1 : 0);
        int[] results = new int[byteCount];

        int value = 0;
        for (int i = 0; i < flowLearnedByStation.length; i++)
        {
            // Expects at most 32 stations, because all flags go into one int and Java takes the
            // shift count modulo 32.
            int v = (flowLearnedByStation[i] ? 1 << (i) : 0);
            value |= v;
        }

        for (int i = 0; i < byteCount; i++)
        {
            // Bytes go out low byte first: with stations 0 and 9 learned, value is 0x201 and the
            // result is {0x01, 0x02}.
            results[i] = (value >> (i * 8)) & 0xFF;
        }

        return results;
    }

    public int processFlowSensorResponse(CDTDataId dataId, int startIndex, byte data[])
    {
        idx = startIndex;

        // These three ids carry a ranged header: a two-byte start, a two-byte end and one size
        // byte.
        if (dataId == CDTDataId.CDI_FLOW_MANAGER_STATIONS_LEARNED || dataId == CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_K_FACTOR || dataId == CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_OFFSET) {
            int start = UniversalUtils.getLittleEndianValue(data, idx);
            idx += 2;

            int end = UniversalUtils.getLittleEndianValue(data, idx);
            idx += 2;

            int size = data[idx];
            idx++;

            if (dataId == CDTDataId.CDI_FLOW_MANAGER_STATIONS_LEARNED)
            {
                int DIVISOR = 8;
                int length = end - start + 1;
                // A range of 0 to 9 covers 10 stations, read from 2 bytes low byte first; bytes
                // 0x01 and 0x02 mark stations 0 and 9 as learned.
                int byteCount = (length / DIVISOR) + ((length % DIVISOR > 0) ? 1 : 0);

                int results = 0;
                for (int i = 0; i < byteCount; i++)
                {
                    int b = data[idx + i] & 0xFF;
                    b <<= ((i) * 8);
                    results |= b;
                }

                for (int i = 0; i < flowLearnedByStation.length; i++)
                {
                    // Only as many flags as the array holds are taken; any extra bits are ignored.
                    flowLearnedByStation[i] = (results & (1 << i)) > 0;
                }

                // Advances by the mask length, not by the size byte.
                idx += byteCount;
            }
            else if (dataId == CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_K_FACTOR)
            {
                // Reads four bytes little-endian as a float, then skips by the header's element
                // size.
                float flowSensorKFactorRaw = UniversalUtils.bytesToFloat(data, idx);
                flowSensorKFactor = flowSensorKFactorRaw;
                idx += size;
            }
            else if (dataId == CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_OFFSET)
            {
                float flowSensorOffsetRaw = UniversalUtils.bytesToFloat(data, idx);
                flowSensorOffset = flowSensorOffsetRaw;
                idx += size;
            }
        } else if (dataId == CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_SENSOR_TYPE) {
            // Moves past four bytes before get0DBlockValue reads the sensor type.
            idx += 4;
            flowSensorType = get0DBlockValue(data);
        } else {
            // Each remaining id reads one value and stores it in the field the switch picks; an id
            // the switch does not list changes nothing.
            int result = get0DBlockValue(data);
            switch (dataId)
            {
                case CDI_MODULE_CONFIGURATION_FLOW_SENSOR_TYPE:
                    flowSensorType = result;
                    break;
                case CDI_FLOW_MONITOR_HIGH_FLOW_THRESHOLD:
                    flowHighThreshold = result;
                    break;
                case CDI_FLOW_MONITOR_HIGH_FLOW_ACTION:
                    flowHighAction = result;
                    break;
                case CDI_FLOW_MONITOR_HIGH_FLOW_SETTLE_TIME:
                    flowHighSettle = result;
                    break;
                case CDI_FLOW_MONITOR_LOW_FLOW_ACTION:
                    flowLowAction = result;
                    break;
                case CDI_FLOW_MONITOR_LOW_FLOW_SETTLE_TIME:
                    flowLowSettleTime = result;
                    break;
                case CDI_FLOW_MONITOR_LOW_FLOW_THRESHOLD:
                    flowLowThreshold = result;
                    break;
                default:
                    break;
            }
        }

        return idx - startIndex;
    }
}
