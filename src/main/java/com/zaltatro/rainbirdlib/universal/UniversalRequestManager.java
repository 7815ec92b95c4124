/*
 * Builds hex-encoded commands for irrigation controllers and sends each one through
 * sendSipCommand. That method wraps the hex in a JSON object with a byte length and hands it, with
 * the caller's UpdateFromRPC callback, to RPCRequestManager's stick client as an
 * RPCCall.TUNNEL_SIP call. Commands come from fixed hex literals, from lists of CDT request blocks
 * serialized by createUniversalRequest or createUniversalRequestCTR, or from hand-built int arrays
 * whose two length bytes setPayloadCount fills before buildUniversalStringCommand joins them
 * behind the CDT header. For ESP2WIRE or LX controller types, most station-indexed reads and
 * writes are split into 25-station groups chosen by getStationRangesBy25, one command per group.
 * The single instance comes from getInstance, and many senders bump the static commandCount after
 * sending.
 */
package com.zaltatro.rainbirdlib.universal;

import android.util.Log;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.AddressedZone;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFlowSensorDataRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFrequencyRequest;
import com.zaltatro.rainbirdlib.universal.dto.RBSeasonalAdjustRequest;
import com.zaltatro.rainbirdlib.universal.dto.RBStartTimesRuntimesRequest;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton request builder; all state besides the constants lives in static fields, so every
 * caller of getInstance shares the same command counter.
 */
public class UniversalRequestManager {
    private static final String TAG = "UniversalRequestManager";

    /**
     * Shared across the whole process because it is static; senders add one per command they
     * dispatch, and it is only changed through setCommandCount, so callers that want a per-batch
     * count must reset it themselves.
     */
    private static int commandCount = 0;
    private UniversalRPCClient stickClient;

    /**
     * Lazily created by the synchronized getInstance, so concurrent first calls still produce one
     * instance.
     */
    private static UniversalRequestManager instance = null;

    // command IDs
    final String SYSTEM_TIME_MANAGER_HEADER = "0C2000010008050000000003000000000005000000";
    /**
     * Command ids appended after the system-time header and its two-byte length; getPosixTimeZone
     * uses GET_TIME_ZONE with no body and setPosixTimeZone uses SET_TIME_ZONE with an encoded zone
     * string.
     */
    final String GET_TIME_ZONE = "0B05";
    final String SET_TIME_ZONE = "0905";

    private UniversalRequestManager() {
        if (stickClient == null) {
            stickClient = new UniversalRPCClient();
        }
    }

    /**
     * Serializes the start-time block for the program row request.programStart with an explicit
     * count. The header is 16 ints and carries programStartTimeCount as-is in the count field,
     * followed by two bytes per start time. For a count of 4 the result is 16 + 8 = 24 ints. The
     * programStart row of request.startTimes must hold at least programStartTimeCount entries.
     */
    private int[] buildStartTimeBlock(RBStartTimesRuntimesRequest request, int programStartTimeCount) {

        // Header layout: data id (two bytes) and rank, first and last program as two bytes each,
        // six zero bytes, the start-time count as two bytes, and a final 0x02 value width matching
        // the two bytes written per start time.
        int[] headerBytes = {
                CDTDataId.CDI_IRRIGATION_START_TIMES.lowerByte,
                CDTDataId.CDI_IRRIGATION_START_TIMES.upperByte,
                CDTDataId.CDI_IRRIGATION_START_TIMES.rank,
                UniversalUtils.lowerByte(request.programStart),
                UniversalUtils.upperByte(request.programStart),
                UniversalUtils.lowerByte(request.programEnd),
                UniversalUtils.upperByte(request.programEnd),
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                UniversalUtils.lowerByte(programStartTimeCount),
                UniversalUtils.upperByte(programStartTimeCount),
                0x02
        };

        // Sized for the header plus two bytes per start time, so the copy and fill loops below
        // write exactly every slot.
        int[] values = new int[headerBytes.length + (programStartTimeCount * 2)];

        for (int i = 0; i < headerBytes.length; i++) {
            values[i] = headerBytes[i];
        }

        int valueIndex = headerBytes.length;

        for (int i = 0; i < programStartTimeCount; i++) {

            // Only the programStart row is read, even when programEnd names a later program.
            int startTime = request.startTimes[request.programStart][i];

            // Values that RBProgram.isValidStartTime rejects are sent as RBProgram.ESP2_START_OFF,
            // so an unset or out-of-range slot is written as off rather than as a raw number.
            if (!RBProgram.isValidStartTime(startTime)) {
                startTime = RBProgram.ESP2_START_OFF;
            }

            // Each start time goes out as two bytes, positions 0 and 1 from
            // BigEndianToLittleEndian, matching the 0x02 width in the header.
            values[valueIndex++] = UniversalUtils.BigEndianToLittleEndian(startTime, 0);
            values[valueIndex++] = UniversalUtils.BigEndianToLittleEndian(startTime, 1);
        }

        return values;
    }

    /**
     * Serializes the same start-time block, taking the slot count from the length of
     * request.startTimes[0]. The header's count field holds that length minus one, while the body
     * still carries every slot. For rows of 6 slots the header says 5 and the array is 16 + 12 =
     * 28 ints. The programStart row must be at least as long as row 0. setStartTimes and
     * setStartTimeRuntimes use this overload.
     */
    private int[] buildStartTimeBlock(RBStartTimesRuntimesRequest request) {

        int[] headerBytes = {
                CDTDataId.CDI_IRRIGATION_START_TIMES.lowerByte,
                CDTDataId.CDI_IRRIGATION_START_TIMES.upperByte,
                CDTDataId.CDI_IRRIGATION_START_TIMES.rank,
                UniversalUtils.lowerByte(request.programStart),
                UniversalUtils.upperByte(request.programStart),
                UniversalUtils.lowerByte(request.programEnd),
                UniversalUtils.upperByte(request.programEnd),
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                UniversalUtils.lowerByte(request.startTimes[0].length - 1),
                UniversalUtils.upperByte(request.startTimes[0].length - 1),
                0x02
        };

        // Two bytes per slot of row 0, so the fill loop below writes every position after the
        // header.
        int[] values = new int[headerBytes.length + (request.startTimes[0].length * 2)];

        for (int i = 0; i < headerBytes.length; i++) {
            values[i] = headerBytes[i];
        }

        int valueIndex = headerBytes.length;

        // The loop bound comes from row 0 while values come from the programStart row, so a
        // shorter programStart row throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < request.startTimes[0].length; i++) {

            int startTime = request.startTimes[request.programStart][i];

            if (!RBProgram.isValidStartTime(startTime)) {
                startTime = RBProgram.ESP2_START_OFF;
            }

            values[valueIndex++] = UniversalUtils.BigEndianToLittleEndian(startTime, 0);
            values[valueIndex++] = UniversalUtils.BigEndianToLittleEndian(startTime, 1);
        }

        return values;
    }

    /**
     * Builds the global sensor-bypass read as a binary UniversalMessage through the CDTGet encoder
     * instead of a hex string; nothing here sends it, so the caller decides how to deliver it.
     */
    public UniversalMessage getGlobalSensorBypass() {

        CDTDataGetRequestBlock bypassGetRequestBlock = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_GLOBAL_SENSOR_BYPASS);

        ArrayList<CDTDataGetRequestBlock> sensorBypassBlocks = new ArrayList<>();
        sensorBypassBlocks.add(bypassGetRequestBlock);

        CDTGet encoder = new CDTGet();
        byte[] payload = encoder.request(sensorBypassBlocks);
        return new UniversalMessage(UniversalPayloadType.CDT_DATA_GET_REQUEST, payload);
    }

    /**
     * Sends a fixed hex request for the global sensor-bypass value through sendSipCommand;
     * setGlobalSensorBypass writes the same setting.
     */
    public void getGlobalSensorBypass(UpdateFromRPC callback) {

        String requestString = "0C200001000101000000000C0000000000050000000600030B010D0000";

        sendSipCommand(requestString, callback);
    }

    /**
     * Concatenates the hex of each int array in argument order, so callers must pass the CDT
     * header first, then the length/type header, then the data blocks.
     */
    private static String buildUniversalStringCommand(int[]... parts) {

        StringBuilder builder = new StringBuilder();

        for (int[] part : parts) {
            builder.append(UniversalUtils.bytesToHex(part));
        }

        return builder.toString();
    }

    /**
     * Wraps an already hex-encoded payload for the irrigation manager. The header is followed by a
     * two-byte length, the two data-id bytes, and then the payload. The length counts the payload
     * bytes plus the two id bytes: a 10-hex-digit payload is 5 bytes, so the count is 7. That
     * count passes through BigEndianToLittleEndianInt before being written as four hex digits.
     */
    private static String createIrrigationManagerRequest(CDTDataId id, String dataPayload) {

        int[] idArray = {
                id.lowerByte,
                id.upperByte
        };

        // dataPayload.length() / 2 assumes an even number of hex digits; an odd digit would be
        // dropped from the count but still appended.
        return UniversalUtils.bytesToHex(UniversalConstants.irrigationManagerHeader) +
                String.format("%04X",  UniversalUtils.BigEndianToLittleEndianInt((idArray.length + dataPayload.length() / 2), 2)) + // payload bytes plus the two id bytes
                UniversalUtils.bytesToHex(idArray) +
                dataPayload;
    }

    /**
     * wrap a payload in the CDT header, followed by its byte length and the payload type
     * @return hex string, the fully formed command to the controller
     */
    private static String createSetDataBunchRequestCommand(UniversalPayloadType payloadType, String commandPayload) {

        // The payload type's two bytes come first after the length, and they are counted in it.
        int[] components = {
                payloadType.lowerByte,
                payloadType.upperByte,
        };

        // Produces the same layout as createUniversalRequest (header, length, type, then payload),
        // but the length goes through BigEndianToLittleEndianInt and four-digit formatting instead
        // of lowerByte/upperByte.
        return UniversalUtils.bytesToHex(UniversalConstants.universalHeaderCDT) +
                String.format("%04X",  UniversalUtils.BigEndianToLittleEndianInt((components.length + commandPayload.length() / 2), 2)) + // payload bytes plus the two type bytes
                UniversalUtils.bytesToHex(components) +
                commandPayload;
    }

    /**
     * Serializes a bunch request. The CDT header is followed by a five-int header (two length
     * bytes, two payload-type bytes, block count) and then each block's bytes from
     * buildBytePayload. The length counts everything after the two length bytes. With two blocks
     * of 14 and 16 bytes it is 30 + 3 = 33, so the first two ints become 0x21 and 0x00.
     */
    private static String createUniversalRequest(UniversalPayloadType payloadType, ArrayList<CDTDataRequestBlock> requestBlocks) {

        StringBuilder builder = new StringBuilder();

        // The block count in the header comes from the list size, so every block added by a caller
        // must be in requestBlocks before this call.
        int[] components = getPayloadHeader(payloadType, requestBlocks.size());

        int payloadSize = 0;

        // Blocks are serialized in list order, which is the order the controller receives them.
        for (CDTDataRequestBlock cdtRequestBlock : requestBlocks) {

            int[] bytePayload = cdtRequestBlock.buildBytePayload();

            builder.append(UniversalUtils.bytesToHex(bytePayload));

            payloadSize += bytePayload.length;
        }

        // don't count bytes 0 and 1
        payloadSize += components.length - 2;

        // fix up bytes 0 and 1
        components[0] = UniversalUtils.lowerByte(payloadSize);
        components[1] = UniversalUtils.upperByte(payloadSize);

        // Inserting the counted header at position 0 first and the CDT header at position 0 second
        // leaves CDT header, length/type/count header, then blocks; swapping the two inserts would
        // put the CDT header after the length.
        builder.insert(0, UniversalUtils.bytesToHex(components));
        builder.insert(0, UniversalUtils.bytesToHex(UniversalConstants.universalHeaderCDT));

        return builder.toString();
    }

    /**
     * Serializes a bunch request through createSetDataBunchRequestCommand instead of patching
     * length bytes. The block count is written as one byte ahead of the blocks, and the wrapper
     * adds header, length and type. The count is formatted with %02X, so it must stay within 0–255
     * to remain one byte. setSimulstationsSettings is the only caller in this class.
     */
    private static String createUniversalRequestCTR(UniversalPayloadType payloadType, ArrayList<CDTDataRequestBlock> requestBlocks) {

        StringBuilder builder = new StringBuilder();

        builder.append(String.format("%02X", requestBlocks.size()));

        for (CDTDataRequestBlock cdtRequestBlock : requestBlocks) {
            int[] bytePayload = cdtRequestBlock.buildBytePayload(); // payload - byte array converted to hex string
            builder.append(UniversalUtils.bytesToHex(bytePayload));
        }

        String ctrRequestString = builder.toString();

        return createSetDataBunchRequestCommand(payloadType, ctrRequestString);
    }

    /**
     * Builds a one-block bunch get for start times over a program range, with startTime1Index
     * written as the single start-time index after six zero bytes. The array is 20 ints long, so
     * its length field is 18 (0x12, 0x00) once the two length ints are excluded.
     */
    private static String getStartTimesCommand(int program1Start, int program1End, int startTime1Index) {

        int[] components = new int[] {
                0x00, 0x00,     // placeholder - header length
                UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST.lowerByte,
                UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST.upperByte,
                0x01, // block count

                // block header
                CDTDataId.CDI_IRRIGATION_START_TIMES.lowerByte,
                CDTDataId.CDI_IRRIGATION_START_TIMES.upperByte,
                CDTDataId.CDI_IRRIGATION_START_TIMES.rank,
                UniversalUtils.lowerByte(program1Start),
                UniversalUtils.upperByte(program1Start),
                UniversalUtils.lowerByte(program1End),
                UniversalUtils.upperByte(program1End),

                0x00,0x00,
                0x00,0x00,
                0x00,0x00,

                // start time indices
                UniversalUtils.lowerByte(startTime1Index),
                UniversalUtils.upperByte(startTime1Index),
        };

        // The length excludes the two length bytes themselves, which is why 2 is subtracted from
        // the 20-int array.
        components[0] = UniversalUtils.lowerByte(components.length - 2);
        components[1] = UniversalUtils.upperByte(components.length - 2);

        return buildUniversalStringCommand(UniversalConstants.universalHeaderCDT, components);
    }

    /**
     * Returns a fresh five-int header each call because createUniversalRequest overwrites the
     * first two entries with the computed length.
     */
    private static int[] getPayloadHeader(UniversalPayloadType payloadType, int requestCount) {
         return new int[] {
            0x00, 0x00, // bytes to follow
            payloadType.lowerByte,
            payloadType.upperByte,
            requestCount
        };
    }

    /**
     * Synchronized so the lazy creation cannot race; the constructor also creates a
     * UniversalRPCClient.
     */
    public static synchronized UniversalRequestManager getInstance() {
        if (instance == null) {
            instance = new UniversalRequestManager();
        }

        return instance;
    }

    /**
     * get the commands to fetch a controller's manual queue details
     * @return Array of string commands to get manual queue details
     */
    public static String[] getManualQueueCommands(RBController controller) {

        // Returns prebuilt hex commands chosen by controller type: ISK types get 7 commands,
        // ESP2WIRE types 13 (runtimes and cycle/soak split into two station ranges), and every
        // other type 8. The order inside each array groups settings reads, cycle reads, start
        // times, runtimes per program, then cycle and soak times.
        if (controller.getType().isISKController()) {

            String[] commands =  new String[] {
                    // rain delay, sensor bypass, seasonal adjust and cycle type
                    "0C200001000805000000000C0000000000050000001700070B041400000D00001800010000020013000100000200",

                    // cycle counts, cycle days and custom days
                    "0C200001000805000000000C0000000000050000001C00070B0312000100000200110001000002001000020000020000000600",

                    // start times
                    "0C200001000805000000000C0000000000050000001200070B011D0003000002000000000000000300",

                    // runtimes per program
                    "0C200001000805000000000C0000000000050000000E00070B011500020000000000000700",
                    "0C200001000805000000000C0000000000050000000E00070B011500020100010000000700",
                    "0C200001000805000000000C0000000000050000000E00070B011500020200020000000700",

                    // cycle and soak times
                    "0C200001000805000000000C0000000000050000001100070B020A0001000007000B000100000700"
            };

            return commands;
        } else if (controller.getType().isESP2WIRE()) {

            String[] commands =  new String[] {
                // rain delay, sensor bypass, seasonal adjust and cycle type
                "0C200001000805000000000C0000000000050000001700070B041400000D00001800010000030013000100000300",

                // cycle counts, cycle days and custom days
                "0C200001000805000000000C0000000000050000001C00070B0312000100000300110001000003001000020000030000000600",

                // start times
                "0C200001000805000000000C0000000000050000001200070B011D0003000003000000000000000500",

                // runtimes per program, in two station ranges
                "0C200001000805000000000C0000000000050000000E00070B011500020000000000001800",
                "0C200001000805000000000C0000000000050000000E00070B011500020000000019003100",
                "0C200001000805000000000C0000000000050000000E00070B011500020100010000001800",
                "0C200001000805000000000C0000000000050000000E00070B011500020100010019003100",
                "0C200001000805000000000C0000000000050000000E00070B011500020200020000001800",
                "0C200001000805000000000C0000000000050000000E00070B011500020200020019003100",
                "0C200001000805000000000C0000000000050000000E00070B011500020300030000001800",
                "0C200001000805000000000C0000000000050000000E00070B011500020300030019003100",

                // cycle and soak times
                "0C200001000805000000000C0000000000050000001100070B020A0001000018000B000100001800",
                "0C200001000805000000000C0000000000050000001100070B020A0001190031000B000119003100"
            };

            return commands;
        } else {

            String[] commands =  new String[] {

                // rain delay, sensor bypass, seasonal adjust and cycle type
                "0C200001000805000000000C0000000000050000001700070B041400000D00001800010000030013000100000300",

                // cycle counts, cycle days and custom days
                "0C200001000805000000000C0000000000050000001C00070B0312000100000300110001000003001000020000030000000600",

                // start times
                "0C200001000805000000000C0000000000050000001200070B011D0003000003000000000000000500",

                // runtimes per program
                "0C200001000805000000000C0000000000050000000E00070B011500020000000000001500",
                "0C200001000805000000000C0000000000050000000E00070B011500020100010000001500",
                "0C200001000805000000000C0000000000050000000E00070B011500020200020000001500",
                "0C200001000805000000000C0000000000050000000E00070B011500020300030000001500",

                // cycle and soak times
                "0C200001000805000000000C0000000000050000001100070B020A0001000015000B000100001500"};

            return commands;
        }
    }

    /**
     * Builds the manual-queue reads from request blocks instead of literals, returning 2 +
     * maximumAvailablePrograms + 1 commands. For a type with 4 programs that is 7: the settings
     * bunch, the cycle bunch, one runtime command per program, and the start-times command. The
     * program, station and start-time limits all come from controller.getType().
     */
    public static String[] legacyGetManualQueueCommands(RBController controller) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();
        ArrayList<String> commands = new ArrayList<>();

        // A set-type block carrying the controller's snooze value is placed first in this get
        // bunch, ahead of the three get blocks.
        CDTDataSetRequestBlock rdBlock = new CDTDataSetRequestBlock(CDTDataId.CDI_IRRIGATION_RAIN_DELAY);
        rdBlock.setValuePayload(controller.getSnooze());
        rdBlock.valueWidth = 1;
        requestBlocks.add(rdBlock);

        // get rain sensor bypass
        requestBlocks.add(new CDTDataGetRequestBlock(CDTDataId.CDI_IRRIGATION_GLOBAL_SENSOR_BYPASS));

        // get seasonal adjustment per program
        CDTDataGetRequestBlock seasonalAdjustRequest = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_SEASONAL_ADJUST_BY_PROGRAM);
        // Program indexes are zero-based, so the range 0 to maximumAvailablePrograms - 1 covers
        // every program the type supports.
        seasonalAdjustRequest.index1Start = 0;
        seasonalAdjustRequest.index1End = controller.getType().getMaximumAvailablePrograms() - 1;
        requestBlocks.add(seasonalAdjustRequest);

        // get water cycle types for all programs
        CDTDataGetRequestBlock cycleTypeRequest = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_TYPE);
        cycleTypeRequest.index1Start = 0;
        cycleTypeRequest.index1End = controller.getType().getMaximumAvailablePrograms() - 1;
        requestBlocks.add(cycleTypeRequest);

        // The first command carries four blocks: rain delay, sensor bypass, seasonal adjust and
        // cycle type.
        commands.add(createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks));

        // Cycle counts, cycle days and custom days go in a second bunch with a fresh block list,
        // so the first command's blocks are not repeated.
        ArrayList<CDTDataRequestBlock> requestBlocks2 = new ArrayList<>();

        // get water cycle counts for all programs
        CDTDataGetRequestBlock cycleCountRequest = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_COUNT);
        cycleCountRequest.index1Start = 0;
        cycleCountRequest.index1End = controller.getType().getMaximumAvailablePrograms() - 1;
        requestBlocks2.add(cycleCountRequest);

        // get water cycle days for all programs
        CDTDataGetRequestBlock cycleDaysRequest = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_DAYS);
        cycleDaysRequest.index1Start = 0;
        cycleDaysRequest.index1End = controller.getType().getMaximumAvailablePrograms() - 1;
        requestBlocks2.add(cycleDaysRequest);

        // get days of the week for custom cycle type for all programs
        CDTDataGetRequestBlock customDaysRequest = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_CUSTOM_DAYS);
        customDaysRequest.index1Start = 0;
        customDaysRequest.index1End = controller.getType().getMaximumAvailablePrograms() - 1;
        customDaysRequest.index2Start = 0;
        // The second index 0–6 asks for seven custom-day entries per program.
        customDaysRequest.index2End = 6;
        requestBlocks2.add(customDaysRequest);

        commands.add(createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks2));

        // one runtime request per program
        for (int programNumber = 0; programNumber < controller.getType().getMaximumAvailablePrograms(); programNumber++) {

            // Each program gets its own runtime request spanning stations 0 to maximumStations -
            // 1, keeping each response limited to one program row.
            ArrayList<CDTDataRequestBlock> programRuntimeRequests = new ArrayList<>();
            CDTDataGetRequestBlock programRuntimesRequest = new CDTDataGetRequestBlock(
                    CDTDataId.CDI_IRRIGATION_RUN_TIMES);
            programRuntimesRequest.index1Start = programNumber;
            programRuntimesRequest.index1End = programNumber;
            programRuntimesRequest.index2Start = 0;
            programRuntimesRequest.index2End = controller.getType().maximumStations() - 1;
            programRuntimeRequests.add(programRuntimesRequest);

            commands.add(createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, programRuntimeRequests));
        }

        // The start-times command covers all programs and passes the last start-time index as the
        // index argument.
        commands.add(getStartTimesCommand(0,
                controller.getType().getMaximumAvailablePrograms()  - 1, controller.getType().getMaximumStartTimes() - 1));

        return commands.toArray(new String[commands.size()]);
    }

    /**
     * Writes into counterArray[0] and [1] the byte count of every following array plus
     * counterArray itself minus its two counter bytes. Example for setRuntimes with 25 stations:
     * 12 block-header ints + 100 runtime ints + 5 header ints - 2 = 115, giving 0x73 and 0x00. The
     * array is changed in place, so a header reused across loop iterations must be recounted
     * before each use.
     */
    private void setPayloadCount(int[] counterArray, int[]... commands) {

        int commandLength = 0;

        for (int[] command : commands) {
            commandLength += command.length;
        }

        commandLength += counterArray.length - 2; // two for the counter bytes

        counterArray[0] = UniversalUtils.lowerByte(commandLength);
        counterArray[1] = UniversalUtils.upperByte(commandLength);
    }

    /**
     * Encodes the string's bytes in the platform default charset as lowercase hex through a
     * positive BigInteger; "UTC" becomes "555443".
     */
    private String toHex(String arg) {
        return String.format("%x", new BigInteger(1, arg.getBytes()));
    }

    /**
     * Appends 01 or 00 for enabled and a trailing 00 to a fixed 2-wire auto-assign request.
     */
    public void autoAssign2WireAddresses(boolean enabled, UpdateFromRPC callback) {

        String request = "0C200001000805000000000400000000000500000004004109" + (enabled ? "01" : "00") + "00";
        Log.d("UnivRequestMgr", "autoAssign2WireAddresses:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Clears one 2-wire address, or all of them when address is -1.
     */
    public void clear2WireAddress(int address, UpdateFromRPC callback) {

        String request;

        // -1 clears all addresses
        if (address == -1) {
            // The clear-all form has no address byte, and its length field is one less than the
            // single-address form below.
            request = "0C200001000805000000000400000000000500000002004809";
        } else {
            // The address is written with %02X, so only values 0–255 fit the one byte the fixed
            // header counts on.
            request = "0C200001000805000000000400000000000500000003004A09" + String.format("%02X", address);
        }

        Log.d("UnivRequestMgr", "clear2WireAddress:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Prefixes the system-time header and a one-byte length, with a 00 upper byte, before the
     * command id and body. The length is the body's byte count plus the two command-id bytes: a
     * 4-byte body gives 6, written as 0600. Because only one byte is formatted, bodies over 253
     * bytes would spill past the two digits.
     */
    String createSystemTimeManagerRequest(String commandId, String body) {

        int length = body.length() / 2 + 2;

        return SYSTEM_TIME_MANAGER_HEADER + String.format("%02X00", length) + commandId + body;
    }

    /**
     * Starts or stops 2-wire device discovery by appending 01 or 00 to a fixed request.
     */
    public void discover2WireDevices(boolean enabled, UpdateFromRPC callback) {

        String request = "0C200001000805000000000400000000000500000003003D09" + (enabled ? "01" : "00");
        Log.d("UnivRequestMgr", "discover2WireDevices:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Sends a fixed request for 2-wire discovery progress; it takes no parameters.
     */
    public void get2WireDiscoveryProgress(UpdateFromRPC callback) {

        String request = "0C200001000805000000000400000000000500000002004C09";
        Log.d("UnivRequestMgr", "get2WireDiscoveryProgress:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Requests one discovery result; index is formatted as two hex digits, so it must be 0–255.
     */
    public void get2WireDiscoveryResults(int index, UpdateFromRPC callback) {

        String request = "0C200001000805000000000400000000000500000003004E09" + String.format("%02X", index);
        Log.d("UnivRequestMgr", "get2WireDiscoveryResults:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Sends a fixed request for the 2-wire line survey.
     */
    public void get2WireLineSurvey(UpdateFromRPC callback) {

        String request = "0C200001000805000000000400000000000500000002002F09";
        Log.d("UnivRequestMgr", "get2WireLineSurvey:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Sends the same string that getAlarmsBitmapCommand returns.
     */
    public void getAlarmsBitmap(UpdateFromRPC callback) {

        sendSipCommand(getAlarmsBitmapCommand(), callback);
    }

    /**
     * Returns the fixed alarm-bitmap request without sending it, so it can be queued or sent
     * later.
     */
    public String getAlarmsBitmapCommand() {

        String request = "0C200001000805000000001300000000000500000002001330";
        Log.d("UnivRequestMgr", "getAlarmsBitmap:" + request);
        return request;
    }

    /**
     * Copies values[start..end], both ends inclusive, into a new array. For start 25 and end 49 it
     * returns 25 elements. It throws IllegalArgumentException when start is negative, end is past
     * the last index, or start is after end, so grouped callers fail fast when a source array is
     * shorter than the 25-station group being sent.
     */
    public int[] getArraySubset(int[] values, int start, int end) {

        if ((start < 0) || (end >= values.length) || (start > end)) {
            throw new IllegalArgumentException("Invalid indexes");
        }

        // The inclusive range gives end - start + 1 elements.
        int[] substr = new int[end - start + 1];

        for (int ndx = 0; ndx < substr.length; ndx++) {

            substr[ndx] = values[start + ndx];

        }

        return substr;
    }

    /**
     * Reads the static counter, so all instances and callers see the same value.
     */
    public int getCommandCount() {
        return commandCount;
    }

    /**
     * Sends a fixed request for the controller's logical dial.
     */
    public void getControllerLogicalDial(UpdateFromRPC callback) {
        String request = "0C200001000805000000001300000000000500000002000A30";
        Log.d("UnivRequestMgr", "getControllerLogicalDial:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Reads cycle and soak times for stations. ESP2WIRE and LX types send one command per
     * populated 25-station group, and other types send one command for every station. With
     * stations 3 and 30 on an LX controller, groups 0 and 1 are populated, so two commands go out
     * for stations 0–24 and 25–49. commandCount is raised once per command.
     */
    public void getCycleSoak(RBController controller, UpdateFromRPC callback) {

        int maxStations = controller.getType().maximumStations();

        if (controller.getType().isESP2WIRE() || controller.getType().isLXController()) {

            // station count valid for ESP-2Wire and LX
            List<Boolean> stationRanges = getStationRangesBy25(controller);
            int rangeStart;
            int rangeEnd;
            int groupIndex = 0;

            for (Boolean rangeHasStation : stationRanges) {

                if (rangeHasStation) {

                    // Group g covers zero-based stations g*25 through g*25+24; group 2 is 50–74,
                    // whether or not every station in it exists.
                    rangeStart = groupIndex * 25;
                    rangeEnd = rangeStart + 24;

                    ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();
                    CDTDataGetRequestBlock cycleRequest = new CDTDataGetRequestBlock(
                            CDTDataId.CDI_IRRIGATION_CYCLE_TIME);
                    cycleRequest.index1Start = rangeStart;
                    cycleRequest.index1End = rangeEnd;
                    // Cycle and soak blocks share the same station range so both results line up
                    // index by index.
                    requestBlocks.add(cycleRequest);

                    CDTDataGetRequestBlock soakRequest = new CDTDataGetRequestBlock(
                            CDTDataId.CDI_IRRIGATION_SOAK_TIME);
                    soakRequest.index1Start = rangeStart;
                    soakRequest.index1End = rangeEnd;
                    requestBlocks.add(soakRequest);

                    String request = createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks);

                    sendSipCommand(request, callback);
                    setCommandCount(getCommandCount() + 1);
                }

                // groupIndex advances for empty groups too, keeping it equal to the list position
                // and the station offset correct.
                groupIndex++;
            }
        } else {

            ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();
            CDTDataGetRequestBlock cycleRequest = new CDTDataGetRequestBlock(
                    CDTDataId.CDI_IRRIGATION_CYCLE_TIME);
            cycleRequest.index1Start = 0;
            // Indexes are zero-based, so the last station is maximumStations - 1.
            cycleRequest.index1End = maxStations - 1;
            requestBlocks.add(cycleRequest);

            CDTDataGetRequestBlock soakRequest = new CDTDataGetRequestBlock(
                    CDTDataId.CDI_IRRIGATION_SOAK_TIME);
            soakRequest.index1Start = 0;
            soakRequest.index1End = maxStations - 1;
            requestBlocks.add(soakRequest);

            String request = createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks);

            sendSipCommand(request, callback);
            setCommandCount(getCommandCount() + 1);
        }
    }

    /**
     * Sends a fixed firmware-progress request rather than returning the command.
     */
    public void getFirmwareProgressCommand(UpdateFromRPC callback) {

        String request = "0C200001000101000000000D0000000000050000000200260B";
        Log.d("UnivRequestMgr", "getFirmwareProgressCommand:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Reads all flow-monitor settings in one bunch request. The order is the six high/low flow
     * action, settle and threshold blocks, the sensor type, the learned-stations blocks, then K
     * factor and offset. For an LX controller with stations in groups 0 and 2 the request holds 7
     * + 2 + 2 = 11 blocks, and commandCount rises by one.
     */
    public void getFlowSensorData(RBController controller, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataGetRequestBlock action = new CDTDataGetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_HIGH_FLOW_ACTION);
        requestBlocks.add(action);

        CDTDataGetRequestBlock settle = new CDTDataGetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_HIGH_FLOW_SETTLE_TIME);
        requestBlocks.add(settle);

        CDTDataGetRequestBlock threshold = new CDTDataGetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_HIGH_FLOW_THRESHOLD);
        requestBlocks.add(threshold);

        CDTDataGetRequestBlock lowFlowAction = new CDTDataGetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_LOW_FLOW_ACTION);
        requestBlocks.add(lowFlowAction);

        CDTDataGetRequestBlock lowFlowSettle = new CDTDataGetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_LOW_FLOW_SETTLE_TIME);
        requestBlocks.add(lowFlowSettle);

        CDTDataGetRequestBlock lowFlowThreshold = new CDTDataGetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_LOW_FLOW_THRESHOLD);
        requestBlocks.add(lowFlowThreshold);

        CDTDataGetRequestBlock flowSensorType = new CDTDataGetRequestBlock(
                CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_SENSOR_TYPE);
        requestBlocks.add(flowSensorType);

        // special case for ESP-2WIRE and LX
        int maxStations = controller.getType().maximumStations();

        // ESP2WIRE and LX controllers ask for learned flow in 25-station blocks for populated
        // groups only, all within the same single request.
        if (controller.getType().isESP2WIRE() || controller.getType().isLXController()) {

            // build up request for all learned stations in chunks of 25 stations
            List<Boolean> stationRangesBy25 = getStationRangesBy25(controller);
            int rangeStart = 0;
            int groupIndex = 0;

            // Unlike getCycleSoak, each group adds a block to the shared list instead of sending
            // its own command.
            for (Boolean hasRange : stationRangesBy25) {
                if (hasRange) {

                    rangeStart = groupIndex * 25;
                    int rangeEnd = rangeStart + 24;

                    CDTDataGetRequestBlock flowLearned = new CDTDataGetRequestBlock(
                            CDTDataId.CDI_FLOW_MANAGER_STATIONS_LEARNED);
                    flowLearned.index1Start = rangeStart;
                    flowLearned.index1End = rangeEnd;
                    requestBlocks.add(flowLearned);
                }

                groupIndex++;
            }
        } else {

            // get learned flow stations
            CDTDataGetRequestBlock flowLearned = new CDTDataGetRequestBlock(
                    CDTDataId.CDI_FLOW_MANAGER_STATIONS_LEARNED);
            // Other types ask for every station in one block, from 0 to maximumStations - 1.
            flowLearned.index1Start = 0;
            flowLearned.index1End = maxStations - 1;
            requestBlocks.add(flowLearned);
        }

        // K factor and offset are appended after the learned blocks, so their position in the
        // request shifts with the number of populated groups.
        CDTDataGetRequestBlock flowSensorKFactor = new CDTDataGetRequestBlock(
                CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_K_FACTOR);
        requestBlocks.add(flowSensorKFactor);

        CDTDataGetRequestBlock flowSensorOffset = new CDTDataGetRequestBlock(
                CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_OFFSET);
        requestBlocks.add(flowSensorOffset);

        // All blocks go out in one command regardless of controller type.
        String request = createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks);

        sendSipCommand(request, callback);
        setCommandCount(getCommandCount() + 1);
    }

    /**
     * Reads custom days, cycle count, cycle days and cycle type for programs programIndex1 through
     * programIndex2 in one request; the repeat index parameters are not read, and commandCount is
     * not changed.
     */
    public void getFrequency(int programIndex1, int programIndex2, int repeatIndex1, int repeatIndex2, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataGetRequestBlock customDays = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_CUSTOM_DAYS);
        customDays.index1Start = programIndex1;
        customDays.index1End = programIndex2;
        customDays.index2Start = 0;
        // Custom days use a second index 0–6, giving seven entries for each program in the range.
        customDays.index2End = 6;

        requestBlocks.add(customDays);

        CDTDataGetRequestBlock cycleCount = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_COUNT);
        cycleCount.index1Start = programIndex1;
        cycleCount.index1End = programIndex2;
        requestBlocks.add(cycleCount);

        CDTDataGetRequestBlock cycleDays = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_DAYS);
        cycleDays.index1Start = programIndex1;
        cycleDays.index1End = programIndex2;
        requestBlocks.add(cycleDays);

        CDTDataGetRequestBlock cycleType = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_TYPE);
        cycleType.index1Start = programIndex1;
        cycleType.index1End = programIndex2;
        requestBlocks.add(cycleType);

        String request = createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks);

        sendSipCommand(request, callback);
    }

    public void getLearnedFlowStations(UpdateFromRPC callback) {

    }

    /**
     * Sends the same fixed cycle-count, cycle-days and custom-days string used by the default
     * branch of getManualQueueCommands.
     */
    public void getME3CycleDays(UpdateFromRPC controller) {

        sendSipCommand("0C200001000805000000000C0000000000050000001C00070B0312000100000300110001000003001000020000030000000600", controller);
    }

    /**
     * Sends the fixed cycle-and-soak string from the default branch of getManualQueueCommands.
     */
    public void getME3CycleSoak(UpdateFromRPC controller) {

        sendSipCommand("0C200001000805000000000C0000000000050000001100070B020A0001000015000B000100001500", controller);
    }

    /**
     * Sends a fixed flow-sensor read; the parameter is the callback despite its name.
     */
    public void getME3FlowSensorData(UpdateFromRPC controller) {

        sendSipCommand("0C200001000805000000000C0000000000050000002A00070B092600002700002800002900002A00002B00004D0001000000004F00010000000050000100000000", controller);
    }

    /**
     * Sends a runtime read from a fixed template, filling one two-digit slot with the program
     * number.
     */
    public void getME3Runtimes(int programNumber, UpdateFromRPC controller) {

        // set the program number to the correct index, starting with 0x00, in this String:
        String me3RuntimesString = "0C200001000805000000000C0000000000050000000E00070B01150002**00000000001500";

        // Formatted lowercase with two digits, so program 10 becomes "0a" and values above 255
        // widen the string past its slot.
        String programNumberString = String.format("%02x", programNumber);

        // Only the "**" marker changes; the rest of the template stays exactly as written.
        me3RuntimesString = me3RuntimesString.replace("**", programNumberString);

        sendSipCommand(me3RuntimesString, controller);
    }

    /**
     * Sends the fixed settings string (rain delay, sensor bypass, seasonal adjust, cycle type)
     * from the default branch of getManualQueueCommands.
     */
    public void getME3SensorAndAdjust(UpdateFromRPC controller) {

        sendSipCommand("0C200001000805000000000C0000000000050000001700070B041400000D00001800010000030013000100000300", controller);
    }

    /**
     * Sends the fixed start-times string from the default branch of getManualQueueCommands.
     */
    public void getME3StartTimes(UpdateFromRPC controller) {

        sendSipCommand("0C200001000805000000000C0000000000050000001200070B011D0003000003000000000000000500", controller);
    }

    /**
     * Sends a fixed station-flow read.
     */
    public void getME3StationFlowRates(UpdateFromRPC callback) {

        sendSipCommand("0C200001000805000000000C0000000000050000001100070B023E0001000015003D000100001500", callback);
    }

    public void getModuleInfoCommandForAddress(String address, UpdateFromRPC callback) {

        // create command string using UDD request:
        String command = "0C200001000101000000000D0000000000050000000900220B03";
        // The address is appended as-is, so the caller must pass it already hex-encoded at the
        // width the fixed length field expects.
        command = command + address;
        Log.d("UnivRequestMgr", "getModuleInfoCommandForAddress:" + command);
        this.sendSipCommand(command, callback);
    }

    /**
     * Sends a fixed module-list request.
     */
    public void getModuleListCommand(UpdateFromRPC callback) {

        String command = "0C200001000101000000000D0000000000050000000400240B0300";
        Log.d("UnivRequestMgr", "getModuleListCommand:" + command);
        this.sendSipCommand(command, callback);
    }

    /**
     * Sends the time-zone read and counts it in commandCount.
     */
    public void getPosix(UpdateFromRPC callback) {

        String command = getPosixTimeZone();

        sendSipCommand(command, callback);

        setCommandCount(getCommandCount() + 1);
    }

    String getPosixTimeZone() {

        // "0200" is the one-byte length form used by createSystemTimeManagerRequest for an empty
        // body: 0 body bytes + 2 id bytes.
        return SYSTEM_TIME_MANAGER_HEADER + "0200" + GET_TIME_ZONE;
    }

    /**
     * Reads runtimes for a program range and a station range, both zero-based and inclusive, in
     * one block; commandCount is not changed.
     */
    public void getRuntimes(int programStart, int programEnd, int stationStart, int stationEnd, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataGetRequestBlock runTimesRequest = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_RUN_TIMES);
        runTimesRequest.index1Start = programStart;
        runTimesRequest.index1End = programEnd;
        runTimesRequest.index2Start = stationStart;
        runTimesRequest.index2End = stationEnd;
        requestBlocks.add(runTimesRequest);

        String message = UniversalRequestManager.createUniversalRequest(
                UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks);

        sendSipCommand(message, callback);
    }

    /**
     * Reads seasonal adjust for a program range together with the global sensor bypass and rain
     * delay in one three-block request.
     */
    public void getSeasonalAdjust(int programStart, int programEnd, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataGetRequestBlock seasonalRequest = new CDTDataGetRequestBlock(
                CDTDataId.CDI_IRRIGATION_SEASONAL_ADJUST_BY_PROGRAM);
        seasonalRequest.index1Start = programStart;
        seasonalRequest.index1End = programEnd;
        requestBlocks.add(seasonalRequest);

        // get rain sensor bypass
        requestBlocks.add(new CDTDataGetRequestBlock(CDTDataId.CDI_IRRIGATION_GLOBAL_SENSOR_BYPASS));

        // get rain delay value
        CDTDataGetRequestBlock rainDelayBlock = new CDTDataGetRequestBlock(CDTDataId.CDI_IRRIGATION_RAIN_DELAY);
        requestBlocks.add(rainDelayBlock);

        String message = UniversalRequestManager.createUniversalRequest(
                UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks);

        sendSipCommand(message, callback);
    }

    /**
     * Sends the request built by getSimulstationsSettingsCommand; commandCount is not changed.
     */
    public void getSimulstationsSettings(RBController controller, UpdateFromRPC callback) {

        String request = getSimulstationsSettingsCommand(controller);

        sendSipCommand(request, callback);
    }

    /**
     * Builds a three-block read for the global simultaneous-station limit, the master valve
     * address at index 0, and the per-program limit for programs 0 to maximumAvailablePrograms -
     * 1. It returns the hex string after logging it.
     */
    public String getSimulstationsSettingsCommand(RBController controller) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataGetRequestBlock simulstationsGlobalBlock = new CDTDataGetRequestBlock(
                CDTDataId.SIMULSTATIONS_GLOBAL);
        requestBlocks.add(simulstationsGlobalBlock);

        CDTDataGetRequestBlock valveAddressBlock = new CDTDataGetRequestBlock(
                CDTDataId.MASTER_VALVE_ADDRESS);

        // get master valve address
        valveAddressBlock.index1Start = 0;
        // A 0–0 range asks for exactly one master valve entry.
        valveAddressBlock.index1End = 0;
        requestBlocks.add(valveAddressBlock);

        CDTDataGetRequestBlock simulstationsProgramBlock = new CDTDataGetRequestBlock(
                CDTDataId.SIMULSTATIONS_PROGRAM);
        simulstationsProgramBlock.index1Start = 0;
        simulstationsProgramBlock.index1End = controller.getType().getMaximumAvailablePrograms() - 1;
        requestBlocks.add(simulstationsProgramBlock);

        String createdRequest = createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks);

        Log.d("Simulstations", String.format ("getSimulstationsSettings: %s", createdRequest));

        return createdRequest;
    }

    /**
     * Sends getStartTimesCommand for the program range, with fromStartTime as the start-time
     * index.
     */
    public void getStartTimes(int fromProgram, int toProgram, int fromStartTime, UpdateFromRPC callback) {

        sendSipCommand(getStartTimesCommand(fromProgram, toProgram, fromStartTime), callback);
    }

    // to save space in the command queue we are grouping stations together in groups of 25 on
    // getStationFlowRates and setStationFlowRates.

    public void getStationFlowRates(RBController controller, UpdateFromRPC callback) {

        // Reads station flow rates. LX types send one command per populated 25-station group;
        // ESP2WIRE types send one per group, populated or not; other types send one command for
        // every station. With maximumStations of 50 an ESP2WIRE controller always gets two
        // commands, for stations 0–24 and 25–49. commandCount rises per command.
        int maxStations = controller.getType().maximumStations();

        if (controller.getType().isLXController() || controller.getType().isESP2WIRE()) {

            List<Boolean> stationRangesBy25 = getStationRangesBy25(controller);

            int rangeStart = 0;
            int groupIndex = 0;
            ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

            for (Boolean hasRange: stationRangesBy25) {

                // The ESP2WIRE check makes every group qualify for that type, so only LX depends
                // on the populated flags.
                if (hasRange || controller.getType().isESP2WIRE()) {

                    rangeStart = groupIndex * 25;
                    int rangeEnd = rangeStart + 24;

                    CDTDataGetRequestBlock getRequest = new CDTDataGetRequestBlock(
                            CDTDataId.CDI_FLOW_MANAGER_STATION_FLOW);
                    getRequest.index1Start = rangeStart;
                    getRequest.index1End = rangeEnd;
                    requestBlocks.add(getRequest);

                    String request = createUniversalRequest(
                            UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks);

                    Log.d("UnivRequestMgr", String.format("getStationFlowRates %s", request));

                    sendSipCommand(request, callback);
                    setCommandCount(getCommandCount() + 1);
                    // The list is reused across groups, so clearing it after each send keeps one
                    // block per command.
                    requestBlocks.clear();

                }

                groupIndex++;

            }
        } else {

            ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

            CDTDataGetRequestBlock getRequest = new CDTDataGetRequestBlock(
                    CDTDataId.CDI_FLOW_MANAGER_STATION_FLOW);
            getRequest.index1Start = 0;
            getRequest.index1End = maxStations - 1;
            requestBlocks.add(getRequest);

            String request = createUniversalRequest(
                    UniversalPayloadType.CDT_DATA_BUNCH_GET_REQUEST, requestBlocks);

            sendSipCommand(request, callback);
            setCommandCount(getCommandCount() + 1);
        }
    }

    /**
     * Returns one flag per 25-station group, true when the controller has a station in it. Station
     * numbers are one-based and shifted to zero-based, so station 1 is index 0 and station 26
     * falls in group 1. The list has ceil(maximumStations / 25) entries; 50 stations give 2, 51
     * give 3. Callers walk it in order and use the position times 25 as the first station index.
     */
    public List<Boolean> getStationRangesBy25(RBController controller) {

        int maxStations = controller.getType().maximumStations();
        // Dividing by 25.0 keeps the fraction so ceil rounds a partial last group up.
        int rangeCount = (int)Math.ceil(maxStations / 25.0);
        List<Boolean> stationRanges = new ArrayList<>(rangeCount);
        int groupIndex = 0;

        // figure out which blocks of 25 stations are used, so we can set the correct indexes for
        // CDI_FLOW_MANAGER_STATIONS_LEARNED

        // init to false
        for (int index = 0; index < rangeCount; index++) {
            // Every group starts false so that groups with no stations stay false.
            stationRanges.add(index, false);
        }

        // make block of 25 true if a station exists in it
        for (RBStation station : controller.getStations()) {

            // getStationNumber is treated as one-based; station 25 maps to index 24 and stays in
            // group 0.
            int stationNumber = station.getStationNumber() - 1;

            // find the groupIndex
            if (stationNumber < 25) {
                groupIndex = 0;
            } else if (stationNumber < 50) {
                groupIndex = 1;
            } else if (stationNumber < 75) {
                groupIndex = 2;
            } else if (stationNumber < 100) {
                groupIndex = 3;
            } else if (stationNumber < 125) {
                groupIndex = 4;
            } else if (stationNumber < 150) {
                groupIndex = 5;
            } else if (stationNumber < 175) {
                groupIndex = 6;
            } else if (stationNumber < 200) {
                groupIndex = 7;
            } else if (stationNumber < 225) {
                groupIndex = 8;
            } else if (stationNumber < 250) {
                groupIndex = 9;
            } else {
                // Zero-based indexes of 250 or more are skipped, so only the first ten groups can
                // be marked.
                continue;
            }

            // A station whose group is past the list length, such as station 60 when
            // maximumStations is 40, makes set throw IndexOutOfBoundsException.
            stationRanges.set(groupIndex, true);
        }

        return stationRanges;
    }

    /**
     * Sends the beacon lock with the caller's hex key appended unchanged; the key must already be
     * hex at the length the fixed header expects.
     */
    public void lockControllerBeacon(String key, UpdateFromRPC callback) {

        // send beacon key to sip helper
        String hexString = "0C20000100080500000000180000000000050000000A000714" + key;
        Log.d("UnivRequestMgr", "lockControllerBeacon:" + hexString);
        sendSipCommand(hexString, callback);
    }

    /**
     * Sends a fixed request to lock the controller's front panel.
     */
    public void lockControllerFrontPanel(UpdateFromRPC callback) {

        String request = "0C2000010008050000000018000000000005000000160001140000000000000000000000000400000000000000";
        Log.d("UnivRequestMgr", "lockControllerFrontPanel:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Sends a fixed request to refresh 2-wire address assignments.
     */
    public void refresh2WireAddressAssignments(UpdateFromRPC callback) {

        String request = "0C200001000805000000000400000000000500000002005009";
        Log.d("UnivRequestMgr", "refresh2WireAddressAssignments:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Writes the flow-learn mask from a fresh RBFlowSensorDataRequestResponse sized to
     * maximumStations, and writes zero flow rates for the same stations. ESP2WIRE and LX types
     * send both blocks once per populated 25-station group, and other types send them once for all
     * stations. commandCount rises per command.
     */
    public void resetFlowLearn(RBController controller, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        RBFlowSensorDataRequestResponse request = new RBFlowSensorDataRequestResponse(controller.getType().maximumStations());

        if (controller.getType().isESP2WIRE() || controller.getType().isLXController()) {

            List<Boolean> stationRangesBy25 = getStationRangesBy25(controller);
            int rangeStart;

            // The mask comes from a new response object, so its values come from
            // RBFlowSensorDataRequestResponse's construction, not from any state the controller
            // holds.
            int[] flowLearnMask = request.getFlowLearnMask();
            int groupIndex = 0;

            for (Boolean hasRange: stationRangesBy25) {

                if (hasRange) {

                    CDTDataSetRequestBlock createdWaterSourceGroup = new CDTDataSetRequestBlock(
                            CDTDataId.CDI_FLOW_MANAGER_STATIONS_LEARNED);

                    rangeStart = groupIndex * 25;
                    createdWaterSourceGroup.index1Start = rangeStart;

                    // A mask shorter than 25 is sent whole, starting at this group's first
                    // station, and the range ends after mask.length entries. For a 12-entry mask
                    // in group 0 the range is 0–11.
                    if (flowLearnMask.length < 25) {
                        createdWaterSourceGroup.index1End = rangeStart + flowLearnMask.length - 1;
                        createdWaterSourceGroup.payloadValues = flowLearnMask;
                    } else {
                        // Otherwise 25 entries are cut at the group offset; getArraySubset throws
                        // when the mask does not reach rangeStart + 24.
                        int[] rangeMask = getArraySubset(flowLearnMask, rangeStart, rangeStart + 24);
                        createdWaterSourceGroup.index1End = rangeStart + 24;
                        createdWaterSourceGroup.payloadValues = rangeMask;
                    }

                    // The learned block uses a value width of 255 in both branches, while the
                    // flow-rate block below uses 4.
                    createdWaterSourceGroup.valueWidth = 255;

                    requestBlocks.add(createdWaterSourceGroup);

                    CDTDataSetRequestBlock flowByStationBlock = new CDTDataSetRequestBlock(
                            CDTDataId.CDI_FLOW_MANAGER_STATION_FLOW);
                    flowByStationBlock.index1Start = rangeStart;
                    flowByStationBlock.index1End = rangeStart + 24;
                    // A new int[25] holds zeros, so each group's 25 flow rates are written as
                    // zero.
                    final int[] flowGroup25 = new int[25];
                    flowByStationBlock.setValuePayload(flowGroup25);
                    flowByStationBlock.valueWidth = 4;
                    requestBlocks.add(flowByStationBlock);

                    String universalRequest =
                            createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

                    sendSipCommand(universalRequest, callback);
                    setCommandCount(getCommandCount() + 1);
                    // Clearing the shared list keeps each group's command to its own two blocks.
                    requestBlocks.clear();
                }

                groupIndex++;
            }

        } else {

            CDTDataSetRequestBlock createdWaterSourceGroup = new CDTDataSetRequestBlock(
                    CDTDataId.CDI_FLOW_MANAGER_STATIONS_LEARNED);
            // Only the end index is set here; the start index keeps whatever
            // CDTDataSetRequestBlock initializes it to.
            createdWaterSourceGroup.index1End = controller.getType().maximumStations() - 1;

            int[] flowLearnMask = request.getFlowLearnMask();
            createdWaterSourceGroup.payloadValues = flowLearnMask;
            createdWaterSourceGroup.valueWidth = 255;

            requestBlocks.add(createdWaterSourceGroup);

            CDTDataSetRequestBlock flowByStationBlock = new CDTDataSetRequestBlock(
                    CDTDataId.CDI_FLOW_MANAGER_STATION_FLOW);
            flowByStationBlock.index1Start = 0;
            flowByStationBlock.index1End = controller.getType().maximumStations() - 1;
            final int[] flowGroup = new int[controller.getType().maximumStations()];
            flowByStationBlock.setValuePayload(flowGroup);
            flowByStationBlock.valueWidth = 4;
            requestBlocks.add(flowByStationBlock);

            String universalRequest =
                    createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

            sendSipCommand(universalRequest, callback);
            setCommandCount(getCommandCount() + 1);
        }
    }

    /**
     * Replaces the controller's 2-wire station map. Local stations are deleted first, the first
     * zone is taken as the master valve when its type is DISCOVERY_DEVICE_MV, and up to 50
     * remaining zones are written as station addresses in list order. Local stations are recreated
     * only for zones with a positive address. zones must not be empty, because get(0) runs before
     * any check.
     */
    public void save2WireAddresses(RBController controller, List<AddressedZone> zones, UpdateFromRPC callback) {

        // Stations are deleted before any parsing, so an exception later in this method leaves the
        // controller with only the stations recreated up to that point.
        ControllerManager.getInstance().deleteStations(controller);

        // Working on a copy lets the master valve be removed without changing the caller's list.
        List<AddressedZone> zoneList = new ArrayList<>();
        zoneList.addAll(zones);

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        // pull master valve out of the zone list, and set its address to the master valve
        AddressedZone masterValve = zoneList.get(0);

        // Only the first element is considered; a master valve at any other position is treated as
        // an ordinary zone.
        if (masterValve.getType() == UniversalConstants.DiscoveryDeviceType.DISCOVERY_DEVICE_MV) {
            zoneList.remove(masterValve);
        } else {
            masterValve = null;
        }

        // At most 50 addresses go out; with only a master valve present the count is 0 and the end
        // index becomes -1.
        int stationCount = Math.min(zoneList.size(), 50);

        CDTDataSetRequestBlock stationAddresses = new CDTDataSetRequestBlock(CDTDataId.STATION_ADDRESS);
        stationAddresses.index1Start = 0;
        stationAddresses.index1End = stationCount - 1;

        int[] addressValues = new int[stationCount];

        // capture the address value by station number
        for (int index = 0; index < stationCount; index++) {
            AddressedZone zone = zoneList.get(index);

            if (zone != null) {

                int addressValue = 0;

                // An empty address becomes 0. A null address reaches Integer.parseInt, whose
                // NumberFormatException is caught below, so it also becomes 0, as does any
                // non-numeric text.
                if (null != zone.getAddress() && zone.getAddress().isEmpty()) {
                    addressValue = 0;
                } else {
                    try {
                        addressValue = Integer.parseInt(zone.getAddress());
                    } catch (NumberFormatException e) {
                        addressValue = 0;
                    }
                }

                addressValues[index] = addressValue;

                Log.d("save2WireAddresses", String.format("saving device address %d for index %d station %s",
                        addressValue, index, zone.getStation()));

                // create stations
                if (addressValue > 0) {
                    // zone.getStation() is parsed without a catch, so a zone with a positive
                    // address must carry a numeric station.
                    ControllerManager.getInstance().createStationForController(controller, Integer.parseInt(zone.getStation()), zone.getName());
                }
            } else {

                Log.d("save2WireAddresses", String.format("saving device address %d for index %d station NULL",
                        addressValues[index], index));
            }
        }

        // Sets the payload using the block's own index range, so it spans exactly the stationCount
        // addresses.
        stationAddresses.setValuePayload(addressValues, stationAddresses.index1Start, stationAddresses.index1End);
        stationAddresses.valueWidth = 2;
        requestBlocks.add(stationAddresses);

        if (masterValve != null) {

            // Unlike station addresses, the master valve address is parsed without a fallback, so
            // a non-numeric value throws NumberFormatException.
            int mvAddress = Integer.parseInt(masterValve.getAddress());

            CDTDataSetRequestBlock masterValveBlock = new CDTDataSetRequestBlock(CDTDataId.MASTER_VALVE_ADDRESS);
            masterValveBlock.index1Start = 0;
            masterValveBlock.index1End = 0;
            masterValveBlock.valueWidth = 2;
            masterValveBlock.setValuePayload(mvAddress);
            requestBlocks.add(masterValveBlock);

            Log.d("save2WireAddresses", String.format("saving master valve address %d", mvAddress));
        }

        String request = createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);
        Log.d("UnivRequestMgr", "save2WireAddresses:" + request);
        sendSipCommand(request, callback);

    }

    /**
     * send a request string to the Universal helper through the SIP tunnel
     * @param requestString hex command
     * @param callback receives the result
     */
    public void sendSipCommand(String requestString, UpdateFromRPC callback) {

        // The JSON holds the byte length and the hex text; the hex is also passed separately to
        // executeRPCCall.
        JSONObject JSONCommand = new JSONObject();

        try {
            // Byte length is hex digits over two: "0C20" gives 2.
            JSONCommand.put("length", requestString.length() / 2);
            JSONCommand.put("data", requestString);
        } catch (JSONException e) {
            // A JSONException is only printed, and the call below is still made with whatever
            // fields were set.
            e.printStackTrace();
        }

        RPCCall call = RPCCall.TUNNEL_SIP;

        // Goes through RPCRequestManager's stick client, so every command from this class shares
        // that client's queue and callbacks.
        RPCRequestManager.getInstance().getStickClient().executeRPCCall(
                call, JSONCommand, requestString, callback);
    }

    /**
     * Ends the 2-wire current test; it differs from set2WireCurrentTestOn only in its last byte,
     * 00 instead of 01.
     */
    public void set2WireCurrentTestOff(UpdateFromRPC callback) {

        // turn 2W off:  SET_WIRELESS_CURRENT_TEST  INT8  turn off

        String request = "0C200001000805000000000400000000000500000004001F500000";
        Log.d("UnivRequestMgr", "set2WireCurrentTestOff:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Starts the 2-wire current test with the same fixed request as the off form, ending in 01.
     */
    public void set2WireCurrentTestOn(UpdateFromRPC callback) {

        String request = "0C200001000805000000000400000000000500000004001F500001";
        Log.d("UnivRequestMgr", "set2WireCurrentTestOn:" + request);
        sendSipCommand(request, callback);
    }

    /**
     * Turns 2-wire diagnostics on or off by appending 01 or 00.
     */
    public void set2WireDiagnostics(Boolean status, UpdateFromRPC callback) {
        // on: "0C200001000805000000000400000000000500000003002350 01"
        // off: "0C200001000805000000000400000000000500000003002350 00"

        String request = "0C200001000805000000000400000000000500000003002350";
        // status is unboxed here, so a null Boolean throws NullPointerException.
        String commandString = request + (status ? "01" : "00");
        Log.d("UnivRequestMgr", "set2WireDiagnostics:" + commandString);
        sendSipCommand(commandString, callback);
    }

    /**
     * Replaces the shared static counter and logs the new value; callers add one by passing
     * getCommandCount() + 1.
     */
    public void setCommandCount(int count) {

        UniversalRequestManager.commandCount = count;
        Log.d(TAG, String.format("UniversalRequestManager.commandCount = %d", count));
    }

    /**
     * Writes cycle and soak minutes per station. ESP2WIRE and LX types send one two-block command
     * per populated 25-station group, and other types send one command covering the array length.
     * commandCount rises per command.
     */
    public void setCycleSoak(RBController controller, RBCycleSoakRequestResponse request, UpdateFromRPC callback) {

        Log.d(TAG, "setCycleSoak");

        if (controller.getType().isESP2WIRE() || controller.getType().isLXController()) {

            List<Boolean> stationRangesBy25 = getStationRangesBy25(controller);
            int rangeStart;
            int rangeEnd;
            int groupIndex = 0;
            ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

            for (Boolean hasRange: stationRangesBy25) {

                if (hasRange) {

                    rangeStart = groupIndex * 25;
                    rangeEnd = rangeStart + 24;

                    CDTDataSetRequestBlock cycleBlock = new CDTDataSetRequestBlock(
                            CDTDataId.CDI_IRRIGATION_CYCLE_TIME);
                    cycleBlock.index1Start = rangeStart;
                    cycleBlock.index1End = rangeEnd;
                    // The range is passed with the source array, so cycleMinutes and soakMinutes
                    // are indexed by absolute station number and must reach rangeEnd for every
                    // populated group.
                    cycleBlock.setValuePayload(request.cycleMinutes, rangeStart, rangeEnd);
                    requestBlocks.add(cycleBlock);

                    CDTDataSetRequestBlock soakBlock = new CDTDataSetRequestBlock(
                            CDTDataId.CDI_IRRIGATION_SOAK_TIME);
                    soakBlock.index1Start = rangeStart;
                    soakBlock.index1End = rangeEnd;
                    soakBlock.setValuePayload(request.soakMinutes, rangeStart, rangeEnd);
                    requestBlocks.add(soakBlock);

                    String universalRequest =
                            createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

                    sendSipCommand(universalRequest, callback);
                    setCommandCount(getCommandCount() + 1);
                    requestBlocks.clear();
                }

                groupIndex++;
            }

            // The list was already cleared after each send; this clears it once more after the
            // loop.
            requestBlocks.clear();

        } else {

            ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

            CDTDataSetRequestBlock cycleBlock = new CDTDataSetRequestBlock(
                    CDTDataId.CDI_IRRIGATION_CYCLE_TIME);
            cycleBlock.index1Start = 0;
            // Both blocks take their range from cycleMinutes, so soakMinutes must have the same
            // length for the ranges to match the payloads.
            cycleBlock.index1End = request.cycleMinutes.length - 1;
            cycleBlock.setValuePayload(request.cycleMinutes);
            requestBlocks.add(cycleBlock);

            CDTDataSetRequestBlock soakBlock = new CDTDataSetRequestBlock(
                    CDTDataId.CDI_IRRIGATION_SOAK_TIME);
            soakBlock.index1Start = 0;
            soakBlock.index1End = request.cycleMinutes.length - 1;
            soakBlock.setValuePayload(request.soakMinutes);
            requestBlocks.add(soakBlock);

            String universalRequest =
                    createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

            sendSipCommand(universalRequest, callback);
            setCommandCount(getCommandCount() + 1);
        }
    }

    /**
     * Asks the irrigation manager to learn flow for the chosen zones, sending a 02 FF FF prefix
     * followed by a bitmap. The bitmap has one bit per zone, least significant bit first. Zone
     * index 0 sets bit 0 of byte 0, and index 9 sets bit 1 of byte 1 (0x02). The request is
     * wrapped by createIrrigationManagerRequest and counted once.
     */
    public void setFlowLearnByStation(RBController controller, RBStationFlowRequestResponse request, UpdateFromRPC callback) {

        int[] headerBytes = {
                0x02,
                0xFF,
                0xFF
        };

        StringBuilder builder = new StringBuilder();
        builder.append(UniversalUtils.bytesToHex(headerBytes));

        // one bit per station, set for each station whose flow should be learned
        int numberOfBytes = (controller.getType().maximumStations() / 8) + 1;
        // maximumStations / 8 + 1 bytes: 12 stations give 2 and 16 stations give 3, always at
        // least one more than a whole-byte division.
        int[] values = new int[numberOfBytes];
        for (int index = 0; index < request.enableFlowLearnByZone.length; index++) {
            if (request.enableFlowLearnByZone[index]) {
                // enableFlowLearnByZone longer than numberOfBytes * 8 entries would index past
                // values and throw.
                int byteIndex = index / 8;
                // index + 1 - byteIndex * 8 gives the bit position 1–8 within the byte, which
                // turnOnBitK turns into a shift of 0–7.
                values[byteIndex] = this.turnOnBitK(values[byteIndex], (index + 1 - (byteIndex * 8)));
            }
        }

        for (int valueByte : values) {
            builder.append(String.format("%02X", valueByte));
        }

        // The header and bitmap are already hex, so the wrapper only adds the header, length and
        // data id.
        String request23 = createIrrigationManagerRequest(
                CDTDataId.UPT_IMAN_INITIATE_LEARNED_FLOW_MAP,
                builder.toString());

        sendSipCommand(request23, callback);
        setCommandCount(getCommandCount() + 1);
    }

    /**
     * Sets bit k-1 of n, so k is one-based: k=3 ORs in 0x04. A k of zero or less returns n
     * unchanged.
     */
    private int turnOnBitK(int n, int k) {
        if (k <= 0) return n;
        return n | (1 << (k - 1));
    }

    /**
     * Writes flow-monitor settings in one request. The six high/low action, settle and threshold
     * blocks are always sent, with the two action values at width 1. Sensor type is added only
     * when greater than 0, and the raw K factor and offset only when isFlowSensorDirty is set.
     * commandCount rises by one.
     */
    public void setFlowSensorData(RBFlowSensorDataRequestResponse request, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataSetRequestBlock action = new CDTDataSetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_HIGH_FLOW_ACTION);
        // Settle and threshold blocks below set no width, so they use whatever
        // CDTDataSetRequestBlock defaults to.
        action.setValuePayload(request.flowHighAction);
        action.valueWidth = 1;
        requestBlocks.add(action);

        CDTDataSetRequestBlock settle = new CDTDataSetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_HIGH_FLOW_SETTLE_TIME);
        settle.setValuePayload(request.flowHighSettle);
        requestBlocks.add(settle);

        CDTDataSetRequestBlock threshold = new CDTDataSetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_HIGH_FLOW_THRESHOLD);
        threshold.setValuePayload(request.flowHighThreshold);
        requestBlocks.add(threshold);

        CDTDataSetRequestBlock lowFlowAction = new CDTDataSetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_LOW_FLOW_ACTION);
        lowFlowAction.setValuePayload(request.flowLowAction);
        lowFlowAction.valueWidth = 1;
        requestBlocks.add(lowFlowAction);

        CDTDataSetRequestBlock lowFlowSettle = new CDTDataSetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_LOW_FLOW_SETTLE_TIME);
        lowFlowSettle.setValuePayload(request.flowLowSettleTime);
        requestBlocks.add(lowFlowSettle);

        CDTDataSetRequestBlock lowFlowThreshold = new CDTDataSetRequestBlock(
                CDTDataId.CDI_FLOW_MONITOR_LOW_FLOW_THRESHOLD);
        lowFlowThreshold.setValuePayload(request.flowLowThreshold);
        requestBlocks.add(lowFlowThreshold);

        // send sensor type only if one is set
        if (request.flowSensorType > 0) {
            // A sensor type of 0 or less is left out, so the controller keeps its current type.
            CDTDataSetRequestBlock flowSensorType = new CDTDataSetRequestBlock(
                    CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_SENSOR_TYPE);
            flowSensorType.setValuePayload(request.flowSensorType);
            flowSensorType.valueWidth = 1;
            requestBlocks.add(flowSensorType);
        }

        // send K factor and offset only if dirty ...
        if (request.isFlowSensorDirty) {

            // Raw K factor and offset go out as four-byte values and only together.
            CDTDataSetRequestBlock flowSensorKFactor = new CDTDataSetRequestBlock(
                    CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_K_FACTOR);
            flowSensorKFactor.setValuePayload(request.flowSensorKFactorRaw);
            flowSensorKFactor.valueWidth = 4;
            requestBlocks.add(flowSensorKFactor);

            CDTDataSetRequestBlock flowSensorOffset = new CDTDataSetRequestBlock(
                    CDTDataId.CDI_MODULE_CONFIGURATION_FLOW_OFFSET);
            flowSensorOffset.setValuePayload(request.flowSensorOffsetRaw);
            flowSensorOffset.valueWidth = 4;
            requestBlocks.add(flowSensorOffset);
        }
        
        String universalRequest =
                createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

        sendSipCommand(universalRequest, callback);
        setCommandCount(getCommandCount() + 1);
    }

    /**
     * Writes the global sensor bypass; the fixed string ends in "010", so the appended digit makes
     * the last byte 01 for bypass or 00 otherwise.
     */
    public void setGlobalSensorBypass(boolean bypassMode, UpdateFromRPC callback) {
        String stringRequest = "0C200001000101000000000C0000000000050000000800010B010D0000010" +
                (bypassMode ? "1" : "0");

        sendSipCommand(stringRequest, callback);
    }

    /**
     * Writes cycle and soak minutes for ISK types in one command. The controller type is passed
     * into each block, and the range runs from 0 to cycleMinutes.length - 1 for both blocks.
     * soakMinutes must be as long as cycleMinutes. commandCount rises by one.
     */
    public void setISKCycleSoak(RBCycleSoakRequestResponse request, ControllerType controllerType, UpdateFromRPC callback) {

        Log.d(TAG, "setISKCycleSoak");

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataSetRequestBlock cycleBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_CYCLE_TIME, controllerType);
        cycleBlock.index1Start = 0;
        cycleBlock.index1End = request.cycleMinutes.length - 1;
        cycleBlock.setValuePayload(request.cycleMinutes);
        requestBlocks.add(cycleBlock);

        CDTDataSetRequestBlock soakBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_SOAK_TIME, controllerType);
        soakBlock.index1Start = 0;
        soakBlock.index1End = request.cycleMinutes.length - 1;
        soakBlock.setValuePayload(request.soakMinutes);
        requestBlocks.add(soakBlock);

        String universalRequest =
                createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

        sendSipCommand(universalRequest, callback);
        setCommandCount(getCommandCount() + 1);
    }

    /**
     * Writes custom days, cycle count, cycle days, cycle type and seasonal adjust for
     * request.startProgram through request.endProgram in one command. Cycle blocks use width 1,
     * and seasonal adjust keeps the block's default width. setScheduleFrequency sends the same
     * data in reverse block order with seasonal adjust at width 2.
     */
    public void setISScheduleFrequency(RBFrequencyRequest request, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        // The second index runs 0 to customDays.length - 1, so the array length decides how many
        // day entries each program gets.
        CDTDataSetRequestBlock customDaysBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_CUSTOM_DAYS, request.startProgram, request.endProgram,
                0, request.customDays.length - 1);
        customDaysBlock.valueWidth = 1;
        customDaysBlock.setValuePayload(request.customDays);
        requestBlocks.add(customDaysBlock);

        CDTDataSetRequestBlock cycleCountBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_COUNT, request.startProgram, request.endProgram);
        cycleCountBlock.valueWidth = 1;
        cycleCountBlock.setValuePayload(request.cycleCounts);
        requestBlocks.add(cycleCountBlock);

        CDTDataSetRequestBlock cycleDaysBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_DAYS, request.startProgram, request.endProgram);
        cycleDaysBlock.valueWidth = 1;
        cycleDaysBlock.setValuePayload(request.cycleDays);
        requestBlocks.add(cycleDaysBlock);

        CDTDataSetRequestBlock cycleTypeBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_TYPE, request.startProgram, request.endProgram);
        cycleTypeBlock.valueWidth = 1;
        cycleTypeBlock.setValuePayload(request.cycleTypes);
        requestBlocks.add(cycleTypeBlock);

        CDTDataSetRequestBlock seasonalAdjustBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_SEASONAL_ADJUST_BY_PROGRAM, request.startProgram, request.endProgram);
        seasonalAdjustBlock.setValuePayload(request.seasonalAdjust);
        requestBlocks.add(seasonalAdjustBlock);
        
        String universalRequest = createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

        sendSipCommand(universalRequest, callback);
        setCommandCount(getCommandCount() + 1);
    }

    /**
     * Sends the encoded time zone and counts it in commandCount.
     */
    public void setPosix(String posixString, UpdateFromRPC callback) {

        String command = setPosixTimeZone(posixString);

        sendSipCommand(command, callback);

        setCommandCount(getCommandCount() + 1);
    }

    String setPosixTimeZone(String posixString) {

        // The zone string is hex-encoded and followed by a 00 byte terminator; "UTC" becomes
        // "55544300", a 4-byte body written with length 0600.
        String body = toHex("" + posixString) + "00";

        return createSystemTimeManagerRequest(SET_TIME_ZONE, body);
    }

    /**
     * Writes runtimes as hand-built bytes: the CDT header, a five-int header with block count 1, a
     * 12-int block header, then four bytes per station. ESP2WIRE and LX types send one command per
     * populated 25-station group, and other types send the caller's station range.
     * request.stationStart and stationEnd are overwritten in the grouped path.
     */
    public void setRuntimes(RBController controller, RBStartTimesRuntimesRequest request, UpdateFromRPC callback) {

        Log.d(TAG, "setRuntimes");

        // This array is shared by every group's command; setPayloadCount rewrites its first two
        // entries before each use.
        int[] headerBytes = {
                0x00, 0x00, // placeholder for length
                UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST.lowerByte,
                UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST.upperByte,
                0x01,
        };

        if (controller.getType().isESP2WIRE() || controller.getType().isLXController()) {

            List<Boolean> stationRangesBy25 = getStationRangesBy25(controller);
            int rangeStart;
            int groupIndex = 0;

            for (Boolean hasRange: stationRangesBy25) {

                if (hasRange) {

                    // Group 1 starts at station 25 and runs to 49 unless capped below.
                    rangeStart = groupIndex * 25;

                    request.stationStart = rangeStart;
                    request.stationEnd = rangeStart + 24;

                    // The end is capped at maximumStations, not maximumStations - 1, so the last
                    // group for 60 stations ends at index 60.
                    if (request.stationEnd > controller.getType().maximumStations()) {
                        request.stationEnd = controller.getType().maximumStations();
                    }

                    // Inclusive range: 25 stations give 25 runtimes and 100 bytes.
                    int runTimeCountRange = request.stationEnd - request.stationStart + 1;

                    int[] runTimesRange = new int[runTimeCountRange * 4];

                    int runTimeIndexRange = 0;

                    for (int index = request.stationStart; index <= request.stationEnd; index++) {

                        // runTimes is indexed by absolute station number, so it must reach
                        // stationEnd.
                        int runTime = request.runTimes[index];

                        for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
                            // Each runtime is split into four bytes in the order
                            // BigEndianToLittleEndian returns for positions 0–3, matching the 0x04
                            // width below.
                            runTimesRange[runTimeIndexRange + byteIndex] = UniversalUtils.BigEndianToLittleEndian(runTime, byteIndex);
                        }

                        runTimeIndexRange += 4;
                    }

                    // Block header: data id and rank, program range and station range as two bytes
                    // each, then the value width of 4.
                    int[] runtimeBlockBytesRange = {
                            CDTDataId.CDI_IRRIGATION_RUN_TIMES.lowerByte,
                            CDTDataId.CDI_IRRIGATION_RUN_TIMES.upperByte,
                            CDTDataId.CDI_IRRIGATION_RUN_TIMES.rank,
                            UniversalUtils.lowerByte(request.programStart),
                            UniversalUtils.upperByte(request.programStart),
                            UniversalUtils.lowerByte(request.programEnd),
                            UniversalUtils.upperByte(request.programEnd),
                            UniversalUtils.lowerByte(request.stationStart),
                            UniversalUtils.upperByte(request.stationStart),
                            UniversalUtils.lowerByte(request.stationEnd),
                            UniversalUtils.upperByte(request.stationEnd),
                            0x04,
                    };

                    // With 25 stations the length is 12 + 100 + 3 = 115, written as 0x73 0x00.
                    setPayloadCount(headerBytes, runtimeBlockBytesRange, runTimesRange);

                    String universalRequest = buildUniversalStringCommand(UniversalConstants.universalHeaderCDT, headerBytes, runtimeBlockBytesRange, runTimesRange);

                    sendSipCommand(universalRequest, callback);
                    setCommandCount(getCommandCount() + 1);
                }

                groupIndex++;

            }
        } else {

            // Uses the caller's station range unchanged; runTimes must reach request.stationEnd.
            int runTimeCount = request.stationEnd - request.stationStart + 1;

            int[] runTimes = new int[runTimeCount * 4];

            int runTimeIndex = 0;

            for (int index = request.stationStart; index <= request.stationEnd; index++) {

                int runTime = request.runTimes[index];

                for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
                    runTimes[runTimeIndex + byteIndex] = UniversalUtils.BigEndianToLittleEndian(runTime, byteIndex);
                }

                runTimeIndex += 4;
            }

            int[] runtimeBlockBytes = {
                    CDTDataId.CDI_IRRIGATION_RUN_TIMES.lowerByte,
                    CDTDataId.CDI_IRRIGATION_RUN_TIMES.upperByte,
                    CDTDataId.CDI_IRRIGATION_RUN_TIMES.rank,
                    UniversalUtils.lowerByte(request.programStart),
                    UniversalUtils.upperByte(request.programStart),
                    UniversalUtils.lowerByte(request.programEnd),
                    UniversalUtils.upperByte(request.programEnd),
                    UniversalUtils.lowerByte(request.stationStart),
                    UniversalUtils.upperByte(request.stationStart),
                    UniversalUtils.lowerByte(request.stationEnd),
                    UniversalUtils.upperByte(request.stationEnd),
                    0x04, // data width
            };

            setPayloadCount(headerBytes, runtimeBlockBytes, runTimes);

            String universalRequest = buildUniversalStringCommand(UniversalConstants.universalHeaderCDT, headerBytes, runtimeBlockBytes, runTimes);

            sendSipCommand(universalRequest, callback);
            setCommandCount(getCommandCount() + 1);
        }
    }

    /**
     * Writes seasonal adjust at width 2 and cycle type, cycle days, cycle count and custom days at
     * width 1, for one program range in one command; commandCount rises by one.
     */
    public void setScheduleFrequency(RBFrequencyRequest request, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataSetRequestBlock seasonalAdjustBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_SEASONAL_ADJUST_BY_PROGRAM, request.startProgram, request.endProgram);
        seasonalAdjustBlock.setValuePayload(request.seasonalAdjust);
        seasonalAdjustBlock.valueWidth = 2;
        requestBlocks.add(seasonalAdjustBlock);

        CDTDataSetRequestBlock cycleTypeBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_TYPE, request.startProgram, request.endProgram);
        cycleTypeBlock.setValuePayload(request.cycleTypes);
        cycleTypeBlock.valueWidth = 1;
        requestBlocks.add(cycleTypeBlock);

        CDTDataSetRequestBlock cycleDaysBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_DAYS, request.startProgram, request.endProgram);
        cycleDaysBlock.setValuePayload(request.cycleDays);
        cycleDaysBlock.valueWidth = 1;
        requestBlocks.add(cycleDaysBlock);

        CDTDataSetRequestBlock cycleCountBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_COUNT, request.startProgram, request.endProgram);
        cycleCountBlock.setValuePayload(request.cycleCounts);
        cycleCountBlock.valueWidth = 1;
        requestBlocks.add(cycleCountBlock);

        // Custom days take their second index range from the array length, as in
        // setISScheduleFrequency.
        CDTDataSetRequestBlock customDaysBlock = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_PROGRAM_CYCLE_CUSTOM_DAYS, request.startProgram, request.endProgram,
                0, request.customDays.length - 1);
        customDaysBlock.valueWidth = 1;
        customDaysBlock.setValuePayload(request.customDays);
        requestBlocks.add(customDaysBlock);

        String universalRequest = createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

        sendSipCommand(universalRequest, callback);
        setCommandCount(getCommandCount() + 1);
    }

    /**
     * Writes seasonal adjust for a program range plus the global sensor bypass and rain delay,
     * both width 1, in one command; commandCount rises by one.
     */
    public void setSeasonalAdjustRainSensor(RBSeasonalAdjustRequest request, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataSetRequestBlock seasonalRequest = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_SEASONAL_ADJUST_BY_PROGRAM, request.startProgram, request.endProgram);
        seasonalRequest.setValuePayload(request.seasonalAdjust);
        requestBlocks.add(seasonalRequest);

        CDTDataSetRequestBlock sensorRequest = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_GLOBAL_SENSOR_BYPASS);
        sensorRequest.setValuePayload(request.rainSensor);
        sensorRequest.valueWidth = 1;
        requestBlocks.add(sensorRequest);

        CDTDataSetRequestBlock rainRequest = new CDTDataSetRequestBlock(
                CDTDataId.CDI_IRRIGATION_RAIN_DELAY);
        rainRequest.setValuePayload(request.rainDelay);
        rainRequest.valueWidth = 1;
        requestBlocks.add(rainRequest);

        String universalRequest =
                createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

        sendSipCommand(universalRequest, callback);
        setCommandCount(getCommandCount() + 1);
    }

    /**
     * Writes the controller's global simultaneous-station limit and each program's limit through
     * createUniversalRequestCTR. Programs are looked up by number 1 through
     * maximumAvailablePrograms and stored at index number - 1. The controller must be an
     * RBProgramBasedController, or the cast throws ClassCastException. commandCount is not
     * changed.
     */
    public void setSimulstationsSettings(RBController controller, UpdateFromRPC callback) {

        ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

        CDTDataSetRequestBlock globalBlock = new CDTDataSetRequestBlock(
                CDTDataId.SIMULSTATIONS_GLOBAL);
        // The global limit is sent as one byte, so values above 255 do not fit.
        int globalMax = controller.getSimulstationsMax();
        globalBlock.valueWidth = 1;
        globalBlock.setValuePayload(globalMax);
        requestBlocks.add(globalBlock);

        Log.d("Simulstations", String.format ("setting simulstations global to: %d", controller.getSimulstationsMax()));
        
        CDTDataSetRequestBlock simulstationsProgramBlock = new CDTDataSetRequestBlock(
                CDTDataId.SIMULSTATIONS_PROGRAM);

        int[] programValues = new int[controller.getType().getMaximumAvailablePrograms()];

        for (int programNumber = 1; programNumber < controller.getType().getMaximumAvailablePrograms() + 1; programNumber++) {

            // The cast runs on each loop pass; a controller that is not program-based fails on the
            // first program.
            RBProgramBasedController controllerWithPrograms = (RBProgramBasedController)controller;

            RBProgram program = controllerWithPrograms.getProgramWithNumber(programNumber);

            // getProgramWithNumber must return a program for every number in range, since its
            // result is used without a null check.
            programValues[programNumber - 1] = program.getSimulstationsMax();

            Log.d("Simulstations", String.format ("setting program %d to: %d", programNumber, program.getSimulstationsMax()));
        }

        simulstationsProgramBlock.index1Start = 0;
        simulstationsProgramBlock.index1End = controller.getType().getMaximumAvailablePrograms() - 1;
        simulstationsProgramBlock.valueWidth = 1;
        // Rank is set explicitly to 1 for this one-dimensional per-program block.
        simulstationsProgramBlock.rank = 1;
        simulstationsProgramBlock.setValuePayload(programValues);
        requestBlocks.add(simulstationsProgramBlock);

        // The CTR builder writes the block count as one byte before the blocks and lets
        // createSetDataBunchRequestCommand compute the length.
        String universalRequest =
                createUniversalRequestCTR(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

        Log.d("UnivRequestMgr", "setSimulstationsSettings: " + universalRequest);

        sendSipCommand(universalRequest, callback);
    }

    /**
     * runTimes is built before the group loop from the range the caller passed in. Inside the loop
     * it is rebuilt for each group's range, along with the runtime block header. The block count
     * byte is 2: runtimes plus start times.
     */
    public void setStartTimeRuntimes(RBController controller, RBStartTimesRuntimesRequest request, UpdateFromRPC callback) {

        Log.d(TAG, "setStartTimeRuntimes");

        // Block count 2: the runtime block and the start-time block are both counted in this
        // header.
        int[] headerBytes = {
                0x00, 0x00, // placeholder for length
                UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST.lowerByte,
                UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST.upperByte,
                0x02, // block count
        };

        // Builds runtimes from the caller's station range; the non-grouped branch sends these, and
        // the grouped branch rebuilds them per group.
        int runTimeCount = request.stationEnd - request.stationStart + 1;

        int[] runTimes = new int[runTimeCount * 4];

        int runTimeIndex = 0;

        for (int index = request.stationStart; index <= request.stationEnd; index++) {

            int runTime = request.runTimes[index];

            for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
                runTimes[runTimeIndex + byteIndex] = UniversalUtils.BigEndianToLittleEndian(runTime, byteIndex);
            }

            runTimeIndex += 4;
        }

        if (controller.getType().isESP2WIRE() || controller.getType().isLXController()) {

            List<Boolean> stationRangesBy25 = getStationRangesBy25(controller);
            int rangeStart;
            int groupIndex = 0;

            for (Boolean hasRange: stationRangesBy25) {

                if (hasRange) {

                    rangeStart = groupIndex * 25;

                    // The grouped path overwrites the caller's station range with each group's
                    // 0-based range and does not cap it at maximumStations.
                    request.stationStart = rangeStart;
                    request.stationEnd = rangeStart + 24;

                    // A group always spans 25 stations, giving 100 runtime bytes, so
                    // request.runTimes must reach rangeStart + 24.
                    runTimes = new int[(request.stationEnd - request.stationStart + 1) * 4];
                    runTimeIndex = 0;

                    for (int index = request.stationStart; index <= request.stationEnd; index++) {
                        for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
                            runTimes[runTimeIndex + byteIndex] = UniversalUtils.BigEndianToLittleEndian(request.runTimes[index], byteIndex);
                        }
                        runTimeIndex += 4;
                    }

                    int[] runtimeBlockBytesRange = {
                            CDTDataId.CDI_IRRIGATION_RUN_TIMES.lowerByte,
                            CDTDataId.CDI_IRRIGATION_RUN_TIMES.upperByte,
                            CDTDataId.CDI_IRRIGATION_RUN_TIMES.rank,
                            UniversalUtils.lowerByte(request.programStart),
                            UniversalUtils.upperByte(request.programStart),
                            UniversalUtils.lowerByte(request.programEnd),
                            UniversalUtils.upperByte(request.programEnd),
                            UniversalUtils.lowerByte(request.stationStart),
                            UniversalUtils.upperByte(request.stationStart),
                            UniversalUtils.lowerByte(request.stationEnd),
                            UniversalUtils.upperByte(request.stationEnd),
                            0x04
                    };

                    // buildStartTimeBlock does not read the station range, so every group's
                    // command carries the same start-time block.
                    int[] startTimesBlock = buildStartTimeBlock(request);

                    setPayloadCount(headerBytes, runtimeBlockBytesRange, runTimes, startTimesBlock);

                    String universalRequest = buildUniversalStringCommand(UniversalConstants.universalHeaderCDT, headerBytes, runtimeBlockBytesRange, runTimes, startTimesBlock);

                    sendSipCommand(universalRequest, callback);
                }

                groupIndex++;
            }
        } else {

            // Uses the request's own program and station ranges, matching the runtimes built above
            // the branch.
            int[] runtimeBlockBytes = {
                    CDTDataId.CDI_IRRIGATION_RUN_TIMES.lowerByte,
                    CDTDataId.CDI_IRRIGATION_RUN_TIMES.upperByte,
                    CDTDataId.CDI_IRRIGATION_RUN_TIMES.rank,
                    UniversalUtils.lowerByte(request.programStart),
                    UniversalUtils.upperByte(request.programStart),
                    UniversalUtils.lowerByte(request.programEnd),
                    UniversalUtils.upperByte(request.programEnd),
                    UniversalUtils.lowerByte(request.stationStart),
                    UniversalUtils.upperByte(request.stationStart),
                    UniversalUtils.lowerByte(request.stationEnd),
                    UniversalUtils.upperByte(request.stationEnd),
                    0x04
            };

            // Length = 12 + runtime bytes + start-time block + 3, set by setPayloadCount before
            // the command is joined.
            int[] startTimesBlock = buildStartTimeBlock(request);

            setPayloadCount(headerBytes, runtimeBlockBytes, runTimes, startTimesBlock);

            String universalRequest = buildUniversalStringCommand(UniversalConstants.universalHeaderCDT, headerBytes, runtimeBlockBytes, runTimes, startTimesBlock);

            sendSipCommand(universalRequest, callback);
        }
    }

    /**
     * Writes start times with block count 1 through buildStartTimeBlock. ESP2WIRE and LX types
     * send one command per populated 25-station group, and other types send one command. The
     * start-time block ignores the station range, so each group's command carries the same
     * content. commandCount rises per command.
     */
    public void setStartTimes(RBController controller, RBStartTimesRuntimesRequest request, UpdateFromRPC callback) {

        int[] headerBytes = {
                0x00, 0x00, // placeholder for length
                UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST.lowerByte,
                UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST.upperByte,
                0x01,
        };

        if (controller.getType().isESP2WIRE() || controller.getType().isLXController()) {

            List<Boolean> stationRangesBy25 = getStationRangesBy25(controller);
            int rangeStart;
            int groupIndex = 0;

            for (Boolean hasRange: stationRangesBy25) {

                if (hasRange) {

                    rangeStart = groupIndex * 25;

                    // The loop still rewrites request.stationStart and stationEnd for each group,
                    // leaving the last group's range in the caller's request.
                    request.stationStart = rangeStart;
                    request.stationEnd = rangeStart + 24;

                    int[] startTimeBlock = {
                            CDTDataId.CDI_IRRIGATION_RUN_TIMES.lowerByte,
                            CDTDataId.CDI_IRRIGATION_RUN_TIMES.upperByte,
                            CDTDataId.CDI_IRRIGATION_RUN_TIMES.rank,
                            UniversalUtils.lowerByte(request.programStart),
                            UniversalUtils.upperByte(request.programStart),
                            UniversalUtils.lowerByte(request.programEnd),
                            UniversalUtils.upperByte(request.programEnd),
                            UniversalUtils.lowerByte(request.stationStart),
                            UniversalUtils.upperByte(request.stationStart),
                            UniversalUtils.lowerByte(request.stationEnd),
                            UniversalUtils.upperByte(request.stationEnd),
                            0x04
                    };

                    // Rebuilt per group; the bytes depend only on the program range and start
                    // times.
                    final int[] startTimesBlockForRange = buildStartTimeBlock(request);

                    setPayloadCount(headerBytes, startTimesBlockForRange);

                    String universalRequest = buildUniversalStringCommand(UniversalConstants.universalHeaderCDT, headerBytes, startTimesBlockForRange);

                    sendSipCommand(universalRequest, callback);
                    setCommandCount(getCommandCount() + 1);
                }

                groupIndex++;
            }
        } else {

            // Length = start-time block + 3 header ints, computed by setPayloadCount.
            final int[] startTimesBlock = buildStartTimeBlock(request);

            setPayloadCount(headerBytes, startTimesBlock);

            String universalRequest = buildUniversalStringCommand(UniversalConstants.universalHeaderCDT, headerBytes, startTimesBlock);

            sendSipCommand(universalRequest, callback);
            setCommandCount(getCommandCount() + 1);
        }
    }

    /**
     * Writes station flow rates at four bytes each. ESP2WIRE and LX types send one command per
     * populated 25-station group, cutting rawFlowRates at the group offset; other types send the
     * whole array from index 0. commandCount rises per command.
     */
    public void setStationFlowRate(RBController controller, RBStationFlowRequestResponse request, UpdateFromRPC callback) {

        if (controller.getType().isESP2WIRE() || controller.getType().isLXController()) {

            List<Boolean> stationRangesBy25 = getStationRangesBy25(controller);
            int[] rawFlowRates = request.rawFlowRates;
            int rangeStart;
            int groupIndex = 0;

            for (Boolean hasRange: stationRangesBy25) {

                if (hasRange) {

                    ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

                    CDTDataSetRequestBlock flowBlock = new CDTDataSetRequestBlock(
                            CDTDataId.CDI_FLOW_MANAGER_STATION_FLOW);
                    rangeStart = groupIndex * 25;
                    flowBlock.index1Start = rangeStart;
                    flowBlock.index1End = rangeStart + 24;
                    // getArraySubset throws when rawFlowRates does not reach rangeStart + 24, so
                    // the array must be padded to full groups.
                    flowBlock.setValuePayload(getArraySubset(rawFlowRates, rangeStart, flowBlock.index1End));
                    flowBlock.valueWidth = 4;
                    requestBlocks.add(flowBlock);

                    String universalRequest =
                            createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

                    Log.d("UnivRequestMgr", String.format("setStationFlowRate %s", universalRequest));

                    sendSipCommand(universalRequest, callback);
                    setCommandCount(getCommandCount() + 1);
                    requestBlocks.clear();
                }

                groupIndex++;
            }
        } else {

            ArrayList<CDTDataRequestBlock> requestBlocks = new ArrayList<>();

            CDTDataSetRequestBlock flowBlock = new CDTDataSetRequestBlock(
                    CDTDataId.CDI_FLOW_MANAGER_STATION_FLOW);
            flowBlock.index1Start = 0;
            // The range follows the array length, so the caller decides how many stations are
            // written.
            flowBlock.index1End = request.rawFlowRates.length - 1;
            flowBlock.setValuePayload(request.rawFlowRates);
            flowBlock.valueWidth = 4;
            requestBlocks.add(flowBlock);

            String universalRequest =
                    createUniversalRequest(UniversalPayloadType.CDT_DATA_BUNCH_SET_REQUEST, requestBlocks);

            sendSipCommand(universalRequest, callback);
            setCommandCount(getCommandCount() + 1);
        }
    }

    /**
     * Sends the front-panel unlock with the caller's hex key appended unchanged; the key must
     * match the length the fixed header counts.
     */
    public void unLockControllerFrontPanel(String key, UpdateFromRPC callback) {

        String hexString = "0C20000100080500000000180000000000050000000A000314" + key;
        Log.d("UnivRequestMgr", "unLockControllerFrontPanel:" + hexString);
        sendSipCommand(hexString, callback);
    }
}
