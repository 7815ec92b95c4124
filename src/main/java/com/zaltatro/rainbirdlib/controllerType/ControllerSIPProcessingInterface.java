package com.zaltatro.rainbirdlib.controllerType;

import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;

import org.json.JSONObject;

/**
 * Parses controller replies to SIP schedule and queue requests and builds the matching request
 * strings for one controller type.
 */
public interface ControllerSIPProcessingInterface {

    /**
     * Outcome of reading a schedule reply: the controller's NAK or ACK, a reply too short to read,
     * or data that was read.
     */
    enum FollowOrError {
        NO_ERROR,
        NAK,
        ACK,
        BAD_RETURN
    }
    /**
     * Processes the current queue response.
     * @param JSONResponse JSON response
     * @return QueueCommandResponse the appropriate response
     */
    QueueCommandResponse interpretCurrentQueueResponse (JSONObject JSONResponse);

    /**
     * Processes the Schedule Response
     * @param JSONResponse JSON response
     */
    FollowOrError interpretScheduleResponse(JSONObject JSONResponse);

    /**
     * Creates the command for retrieving schedule
     * @param stationNumber zone number
     * @return the appropriate command
     */
    String createGetScheduleCommand(int stationNumber);
}
