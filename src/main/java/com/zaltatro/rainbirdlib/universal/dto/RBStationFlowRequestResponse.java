/*
 * Serves both directions of a station flow exchange. The controller constructor gathers each
 * station's flow rate as an integer indexed by station number minus one, and enableZoneMask packs
 * the per-zone learn flags into bits. The numStations constructor prepares flowRates, which
 * processStationFlowResponse fills from a reply's index range by converting each raw value back to
 * a float.
 */
package com.zaltatro.rainbirdlib.universal.dto;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;

public class RBStationFlowRequestResponse extends RBResponse {

    public boolean enableFlowLearnByZone[];
    public int rawFlowRates[];

    public int startIndex = 0;
    public int endIndex = 0;
    public float flowRates[];

    /**
     * Only flowRates is allocated here, so enableZoneMask and the raw rates are usable only after
     * the other constructor.
     */
    public RBStationFlowRequestResponse(int numStations) {
        flowRates = new float[numStations];
    }

    public RBStationFlowRequestResponse(final RBController controller, boolean enableZone[]) {
        // The caller's array is kept as is, so later changes to it change the mask.
        enableFlowLearnByZone = enableZone;

        rawFlowRates = new int[controller.getType().maximumStations()];
        for (int i = 0; i < rawFlowRates.length; i++) {
            int stationNumber = i + 1;

            RBStation station = controller.getStationWithNumber(stationNumber);
            // Station numbers with no station leave their slot at 0.
            if (station == null) continue;

            rawFlowRates[station.getStationNumber() - 1] = UniversalUtils
                    .floatToInt(station.getFlow().flowRate);
        }
    }

    public int enableZoneMask() {
        int mask = 0;

        for (int i = 0; i < enableFlowLearnByZone.length; i++) {
            if (enableFlowLearnByZone[i]) {
                // Zone i sets bit i; flags true, false, true give 5.
                mask = mask | (1 << i);
            }
        }

        return mask;
    }

    public int processStationFlowResponse(int phyDeviceHandle, byte[] rtData) {
        int idx = phyDeviceHandle;

        startIndex = UniversalUtils.getLittleEndianValue(rtData, idx);
        endIndex = UniversalUtils.getLittleEndianValue(rtData, (idx += 2));

        idx += 2;

        int blockLength = rtData[idx++];

        // Raw values are decoded into a scratch array of the same length, then converted, so slots
        // outside startIndex..endIndex keep their earlier float values.
        int flowRateArray[] = new int[flowRates.length];
        idx += process1DBlockData(rtData, flowRateArray, idx, startIndex, endIndex + 1
                - startIndex, blockLength);
        for (int i = startIndex; i < endIndex + 1; i++) {
            // Indices outside flowRates are skipped; process1DBlockData already stepped over their
            // bytes.
            if (i < 0 || i >= flowRates.length) continue;
            flowRates[i] = UniversalUtils.intToFloat(flowRateArray[i]);
        }

        return idx - phyDeviceHandle;
    }
}
