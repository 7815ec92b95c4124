/*
 * Handles ST8 controllers on top of the RZX processing. It parses the current-queue response into
 * an ST8QueueCommandResponse and returns null for other headers, short strings or parse failures.
 * Schedule responses with a non-zero station go to the parent, while station 0 is read here as the
 * global rain-sensor page. generateGlobalInfoPage builds the matching global page from the
 * controller's rain-sensor flag.
 */
package com.zaltatro.rainbirdlib.controllerType;

import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.ST8QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;

import org.json.JSONObject;

public class ST8SIPProcessing extends RZXSIPProcessing {
    public ST8SIPProcessing(RBController controller) {
        super(controller);
    }

    @Override
    public QueueCommandResponse interpretCurrentQueueResponse(JSONObject JSONResponse) {
        /*

        80 01 ST M NNNN LLLLLLLL FF aa aa aa aa

            80 = the acknowledgment command
            01 = the current queue command
            S = the number of stations in the queue
            M = 0 for manual 1 for auto
            NNNN = the station number
            LLLLL = the number of seconds left to run time
            FF = the irrigation type mask
            aa = the rest of the stations and time left in the queue
         */

        try {
            String response = JSONResponse.getString("data");

            String header = response.substring(0,2);
            // Any other header is treated as a follow-up message and yields null.
            if (!header.equals(SIPCommandKeys.CURRENT_QUEUE_RESPONSE.getCode())) {
                //this isn't the correct response, so it is a follow up message
                return null;
            }

            // Page 0 reads up to character 20, and the check applies to every page.
            if (response.length() < 20) {
                return null;
            }

            ST8QueueCommandResponse st8response = new ST8QueueCommandResponse();
            int page = Integer.parseInt(response.substring(2,4), 16);
            st8response.setPage(page);

            if (st8response.getPage() == 0) {

                st8response.stationsQueued = Integer.parseInt(response.substring(4,6), 16);

                // Read as decimal rather than hex, so "01" means active irrigation.
                int isActiveIn = Integer.parseInt(response.substring(6, 8));
                st8response.isActiveIrrigation = (isActiveIn == 1);

                // Characters 8 to 12 are skipped; the remaining time is four hex digits, so "012C"
                // is 300.
                st8response.setStation(Integer.parseInt(response.substring(12, 14), 16));
                st8response.setRemainingTime(Integer.parseInt(response.substring(16, 20), 16));
                st8response.setIrrigationType(Integer.parseInt(response.substring(14, 16), 16));

            } else if (st8response.getPage() > 0) {

                // Later pages hold repeating 8-character records of station, type mask and time,
                // e.g. "0501003C" is station 5, mask 1, 60. A partial record throws, and the whole
                // response becomes null.
                int currentIndex = 4;
                while (currentIndex < response.length()) {
                    int stationIndex = Integer.parseInt(response.substring(currentIndex,currentIndex+2), 16);
                    currentIndex+=2;
                    int irrigationTypeBitmask = Integer.parseInt(response.substring(currentIndex,currentIndex+2), 16);
                    currentIndex+=2;
                    int remainingWaterTime = Integer.parseInt(response.substring(currentIndex,currentIndex+4), 16);
                    currentIndex+=4;

                    st8response.addStationEntry(irrigationTypeBitmask, stationIndex, remainingWaterTime);

                }
            }

            return st8response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public FollowOrError interpretScheduleResponse(JSONObject JSONResponse) {
        try {
            String response = JSONResponse.getString("data");

            // Checked before the length, so a bare "00" or "01" is still a NAK or ACK.
            if (response.startsWith("00")) {
                return FollowOrError.NAK;
            }

            if (response.startsWith("01")) {
                return FollowOrError.ACK;
            }

            // Eight characters are needed to read both the station byte and the global sensor
            // byte.
            if (response.length()<8) {
                return FollowOrError.BAD_RETURN;
            }

            int stationNumber = Integer.valueOf(response.substring(4,6), 16);

            if (stationNumber != 0) {
                // The parent reads "data" again and applies its own 28-character check.
                return super.interpretScheduleResponse(JSONResponse);
            } else {
                Integer[] sensorBits = BitParsingUtility.getCurrentlySetBits(response.substring(6,8));
                // Listening unless the first reported set bit is 7; "00" reports no bits, which
                // gives true.
                boolean isSensorListening = sensorBits.length == 0 || sensorBits[0] != 7;
                getController().get().setRainSensor(isSensorListening);
                return FollowOrError.NO_ERROR;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only an exception ends here.
        return FollowOrError.BAD_RETURN;
    }

    /**
     * Builds the global page as SET_SCHEDULE + station "0000" + a sensor byte: "80" when the rain
     * sensor is off and "00" when it is on.
     */
    public String generateGlobalInfoPage() {
        String base = SIPCommandKeys.SET_SCHEDULE.getCode() + "0000";

        //check if sensor is listening
        if(!getController().get().isRainSensor()){
            base += "80";
        } else {
            base += "00";
        }
        return base;
    }
}
