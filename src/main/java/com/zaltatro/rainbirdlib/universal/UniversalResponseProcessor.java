/*
 * Decodes hex-string responses from a controller's universal protocol into typed result objects
 * and controller updates. Each processResponse overload converts the string to bytes and reads a
 * little-endian payload type. When that type is not recognized, it matches a 2-byte response ID in
 * the text instead, then dispatches. Data-get responses walk their blocks with
 * processBlockResponse, set responses read ack/nak codes with processSetDataResponse, and survey,
 * module and discovery replies are cut from fixed hex substrings. Parsing state lives in fields
 * (the byte array, the cursor dataIdx, blockCount, payloadType and the last payloadResponse), so
 * processBlockResponse and processSetDataResponse depend on a processResponse call having set them
 * first.
 */
package com.zaltatro.rainbirdlib.universal;

import android.util.Log;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.DiscoveryDevice;
import com.zaltatro.rainbirdlib.model.DiscoveryProgressResponse;
import com.zaltatro.rainbirdlib.model.DiscoveryResultsResponse;
import com.zaltatro.rainbirdlib.model.Module;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.TwoWireLineSurvey;
import com.zaltatro.rainbirdlib.model.ULog;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.universal.dto.RB2WireShortResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFlowSensorDataRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFrequencyResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBLockFrontPanelResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBMasterValveAddressResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBRuntimeStartTimeResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBSeasonalAdjustResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBSimulstationsGlobalResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBSimulstationsProgramResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;

import java.util.ArrayList;

/**
 * One processor is bound to one controller type, and its result objects persist between calls, so
 * the same instances are filled and returned on every response.
 */
public class UniversalResponseProcessor {
    private static final String TAG = UniversalResponseProcessor.class.toString();
    private UniversalPayloadType payloadType;
    /**
     * Bytes decoded from the latest raw hex string; dataIdx is the read cursor into it, advanced
     * by each parsing step.
     */
    private byte[] responseBytes;
    /**
     * Block count read from a single byte of the response; it bounds the loops in
     * processBlockResponse and processSetDataResponse.
     */
    private int blockCount;
    /**
     * Set only by the three-argument processResponse, from the response's data-size field.
     */
    private int dataSize;
    private int dataIdx;
    private final ControllerType controllerType;
    /**
     * Created with the processor and reused for every frequency block, so each returned list holds
     * this same instance.
     */
    private final RBFrequencyResponse frequencyResponse;
    /**
     * Shared by run-time and start-time blocks; its two loaded flags record which of the two has
     * been parsed.
     */
    private final RBRuntimeStartTimeResponse runtimeStartTimeResponse;
    private RBFlowSensorDataRequestResponse flowSensorDataRequestResponse;
    private RBStationFlowRequestResponse flowStationRequest;
    private RBCycleSoakRequestResponse cycleSoakRequestResponse;
    private RBSeasonalAdjustResponse seasonalAdjustResponse;
    private RBMasterValveAddressResponse masterValveAddressResponse;
    private UniversalPayloadResponse payloadResponse;
    /**
     * Widths in hex characters used by the string parsers: two 2-byte indices take 8 characters
     * and the value-width byte takes 2, so indexed values start at character 10.
     */
    public static int INDEX_PAIR_LENGTH = 8;
    public static int VALUE_WIDTH_LENGTH = 2;
    public static int FIRST_INDEX_OFFSET = 6;
    private RBSimulstationsGlobalResponse simulstationsGlobalResponse;
    private RBSimulstationsProgramResponse simulstationsProgramResponse;
    public UniversalPayloadResponse processResponse(String rawResponse) {
        // Both are cleared so that a response matching no case returns null rather than a result
        // left over from an earlier call.
        payloadType = null;
        payloadResponse = null;

        if (rawResponse != null && rawResponse.length() > 0) {
            // The cursor starts just past the header; the block and set parsers move it from
            // there.
            dataIdx = UniversalConstants.universalHeaderCDT.length;
            responseBytes = UniversalUtils.hexToByteArray(rawResponse);
            payloadType = UniversalPayloadType.fromValue(UniversalUtils.getLittleEndianValue(responseBytes, UniversalConstants.PAYLOAD_TYPE));
            // If payloadType returned null, try processing for two wire responses
            if (payloadType == null) { payloadType = process2WireResponse(rawResponse); }
            // Types without a case in this switch, such as discovery progress or 2-wire
            // diagnostics, leave payloadResponse null.
            if (payloadType != null) {
                switch (payloadType) {
                    case GET_2WIRE_SURVEY_RESPONSE:
                        payloadResponse = new UniversalPayloadResponse(0, payloadType);
                        payloadResponse.responseObjects.add(process2WireLineSurveyResponse(rawResponse));
                        break;
                    case CDT_DATA_BUNCH_GET_RESPONSE:
                        // The count is one byte at BLOCK_COUNT_IDX; dataIdx still points just past
                        // the header, which is where processBlockResponse begins.
                        blockCount = responseBytes[UniversalConstants.BLOCK_COUNT_IDX];
                        payloadResponse = new UniversalPayloadResponse(blockCount, payloadType);
                        payloadResponse.responseObjects.addAll(processBlockResponse());
                        break;
                    case CDT_DATA_SET_RESPONSE:
                    case CDT_DATA_BUNCH_SET_RESPONSE:
                        // Skips the 2-byte payload type so that the cursor lands on the ack/nak
                        // byte.
                        dataIdx = UniversalConstants.PAYLOAD_TYPE + 2;
                        processSetDataResponse();
                        break;
                }
            }
            else {
                // With no known type, the response is read as a set acknowledgement whose ack/nak
                // byte follows the 2-byte data-size field, and any result built carries a null
                // payload type.
                dataIdx = UniversalConstants.RESPONSE_DATA_SIZE + 2;
                processSetDataResponse();
            }
        }
        return payloadResponse;
    }

    /**
     * This variant takes a controller. Besides data and set responses, it handles module list and
     * module info replies, which update rbController and may send a follow-up request. It returns
     * the payload type rather than the result, which is read through getPayloadResponse.
     * payloadResponse is not cleared here, so after a module or alarm reply it still holds the
     * previous result.
     */
    public UniversalPayloadType processResponse(RBController rbController, String rawResponse, UpdateFromRPC updateFromRPC) {
        payloadType = null;

        if (rawResponse != null && rawResponse.length() > 0) {
            responseBytes = UniversalUtils.hexToByteArray(rawResponse);
            dataIdx = UniversalConstants.universalHeaderCDT.length;

            // first check dataSize to see if we have at least a data response
            if (responseBytes.length > UniversalConstants.RESPONSE_DATA_SIZE) {
                // Stored for reference; parsing below is driven by the payload type, not by this
                // size.
                dataSize = UniversalUtils.getLittleEndianValue(responseBytes, UniversalConstants.RESPONSE_DATA_SIZE);
                payloadType = UniversalPayloadType.fromValue(UniversalUtils.getLittleEndianValue(responseBytes, UniversalConstants.PAYLOAD_TYPE));
                if (payloadType == null) { payloadType = process2WireResponse(rawResponse); }
                if (payloadType != null) {
                    switch (payloadType) {
                        case GET_MODULE_INFO_RESPONSE:
                            // Hex strings carry two characters per byte, so skipping 42 characters
                            // passes the 21-byte header, and 8 more characters are skipped before
                            // the module count field.
                            processGetModuleInfoResponse(rbController, rawResponse.substring(42).substring(8));
                            break;
                        case GET_MODULE_LIST_RESPONSE:
                            processGetModuleListResponse(rbController, rawResponse.substring(42), updateFromRPC);
                            break;
                        case GET_ALARMS_BITMAP_RESPONSE:
                            // Returns at once, before any payloadResponse is built, leaving the
                            // alarm data unparsed here.
                            return UniversalPayloadType.GET_ALARMS_BITMAP_RESPONSE;
                        case GET_2WIRE_SURVEY_RESPONSE:
                            payloadResponse = new UniversalPayloadResponse(0, payloadType);
                            payloadResponse.responseObjects.add(process2WireLineSurveyResponse(rawResponse));
                            break;
                        case CDT_DATA_BUNCH_GET_RESPONSE:
                            blockCount = responseBytes[UniversalConstants.BLOCK_COUNT_IDX];
                            payloadResponse = new UniversalPayloadResponse(blockCount, payloadType);
                            payloadResponse.responseObjects.addAll(processBlockResponse());
                            break;
                        case CDT_DATA_SET_RESPONSE:
                        case CDT_DATA_BUNCH_SET_RESPONSE:
                            dataIdx = UniversalConstants.PAYLOAD_TYPE + 2;
                            processSetDataResponse();
                            break;
                    }
                }
                else {
                    dataIdx = UniversalConstants.RESPONSE_DATA_SIZE + 2;
                    processSetDataResponse();
                }
            }
        }
        return payloadType;
    }

    /**
     * controllerType must be non-null, since its name is logged. Only the frequency and run/start
     * time results are built here; the others are created on first use by the getters below.
     */
    public UniversalResponseProcessor(ControllerType controllerType) {
        this.controllerType = controllerType;
        Log.d(TAG, "Creating universal response processor with " + controllerType.name());
        frequencyResponse = new RBFrequencyResponse(controllerType);
        runtimeStartTimeResponse = new RBRuntimeStartTimeResponse(controllerType);
    }

        /**
         * Lazy getters: each creates its result on the first block that needs it and returns the
         * same instance afterwards.
         */
        private RBMasterValveAddressResponse getMasterValveAddressResponse() {
            if (masterValveAddressResponse == null) masterValveAddressResponse = new RBMasterValveAddressResponse();
            return masterValveAddressResponse;
        }

        private RBSeasonalAdjustResponse getSeasonalAdjustResponse() {
            if (seasonalAdjustResponse == null) seasonalAdjustResponse = new RBSeasonalAdjustResponse(controllerType);
            return seasonalAdjustResponse;
        }

        private RBSimulstationsGlobalResponse getSimulstationsGlobalResponse() {
            if (simulstationsGlobalResponse == null) simulstationsGlobalResponse = new RBSimulstationsGlobalResponse();
            return simulstationsGlobalResponse;
        }

        private RBSimulstationsProgramResponse getSimulstationsProgramResponse() {
            if (simulstationsProgramResponse == null) simulstationsProgramResponse = new RBSimulstationsProgramResponse(controllerType);
            return simulstationsProgramResponse;
        }

    /**
     * Creates the object on first use and returns true only on the call that creates it.
     */
    private boolean initCycleSoakRequestResponse() {
        boolean isCreated = false;
        if (cycleSoakRequestResponse == null) {
            cycleSoakRequestResponse = new RBCycleSoakRequestResponse(controllerType);
            isCreated = true;
        }
        return isCreated;
    }

    /**
     * Reads a line survey from fixed hex offsets after the 42-character header. If the ID is not
     * 3009, the survey is returned with its default values. The raw string must reach character 86
     * (42 + 44), or substring throws.
     */
    private TwoWireLineSurvey process2WireLineSurveyResponse(String responseData) {
        TwoWireLineSurvey survey = new TwoWireLineSurvey();
        String data = responseData.substring(42);

        // check response ID
        String responseID = data.substring(4, 8);
        if (responseID.equals("3009")) {
            // The timestamp is 4 bytes (8 hex characters) parsed directly as one base-16 number,
            // in the order the characters appear.
            survey.setTimestamp(Long.parseLong(data.substring(8, 16), 16));
            survey.setVoltage1a(ULog.getTwoByteIntValue(data.substring(16, 20)));
            survey.setVoltage1b(ULog.getTwoByteIntValue(data.substring(20, 24)));
            survey.setVoltage2a(ULog.getTwoByteIntValue(data.substring(24, 28)));
            survey.setVoltage2b(ULog.getTwoByteIntValue(data.substring(28, 32)));
            survey.setCurrent1b(ULog.getTwoByteIntValue(data.substring(32, 36)));
            survey.setCurrent2a(ULog.getTwoByteIntValue(data.substring(36, 40)));
            // The current limit comes from the byte at characters 42–44, after the mode-flag byte
            // at 40–42 that is parsed next.
            survey.setCurrentLimit(ULog.getTwoByteIntValue(data.substring(42, 44)));
            int modeFlags = Integer.parseInt(data.substring(40, 42), 16);

            // bitMask is shifted inside each test. Java evaluates the left operand first, so the
            // comparison sees the shifted mask. The masks tested are 1, 2, 8, 16, 64 and 128, and
            // the bare shifts step over bits 2 and 5. For modeFlags 0x89, the overcurrent warning,
            // discovery mode and power-on flags are set.
            int bitMask = 1;
            // bit 0
            boolean bit0 = (modeFlags & bitMask) == bitMask;
            survey.setOvercurrentWarning(bit0);
            // bit 1
            boolean bit1 = (modeFlags & (bitMask<<=1)) == bitMask;
            survey.setShortDetected(bit1);
            // bit 2 (not used)
            bitMask <<= 1;
            // bit 3
            boolean bit3 = (modeFlags & (bitMask<<=1)) == bitMask;
            survey.setDiscoveryMode(bit3);
            // bit 4
            boolean bit4 = (modeFlags & (bitMask<<=1)) == bitMask;
            survey.setPowerMeasureMode(bit4);
            // bit 5 (not used)
            bitMask <<= 1;
            // bit6
            boolean bit6 = (modeFlags & (bitMask<<=1)) == bitMask;
            survey.setShortFindMode(bit6);
            // bit 7
            boolean bit7 = (modeFlags & (bitMask<<=1)) == bitMask;
            survey.setPowerOn(bit7);

            // lower of the two line 1 voltages, divided by 1000
            int vd1a1b = Math.min(survey.getVoltage1a(), survey.getVoltage1b()) / 1000;
            // Average of current1b and current2a, truncated: 121 and 130 give 125.
            int cavg1b2b = (survey.getCurrent1b() + survey.getCurrent2a()) / 2;

            survey.setVoltageDisplay(vd1a1b);
            survey.setCurrentDisplay(cavg1b2b);
        }
        return survey;
    }

    /**
     * Maps the 2-byte response ID at hex characters 4–8 after the header to a payload type, for
     * responses whose little-endian type fromValue did not recognize. Unknown IDs give null. A
     * non-empty string must hold at least 50 characters, or substring throws.
     */
    private UniversalPayloadType process2WireResponse(String responseData) {
        if (responseData != null && responseData.length() > 0) {
            String responseId = responseData.substring(42).substring(4, 8);
            if (responseId.equals("2450")) {
                return UniversalPayloadType.TWO_WIRE_DIAGNOSTICS_RESPONSE;
            }
            if (responseId.equals("3009")) {
                return UniversalPayloadType.GET_2WIRE_SURVEY_RESPONSE;
            }
            if (responseId.equals("5109")) {
                return UniversalPayloadType.REFRESH_ADDRESS_ASSIGNMENTS_RESPONSE;
            }
            if (responseId.equals("4D09")) {
                return UniversalPayloadType.GET_DISCOVERY_PROGRESS_RESPONSE;
            }
            if (responseId.equals("4F09")) {
                return UniversalPayloadType.GET_DISCOVERY_RESULTS_RESPONSE;
            }
            if (responseId.equals("3E09")) {
                return UniversalPayloadType.DISCOVERY_START_STOP_RESPONSE;
            }
            if (responseId.equals("4909")) {
                return UniversalPayloadType.CLEAR_ALL_ADDRESSES_RESPONSE;
            }
            if (responseId.equals("4B09")) {
                return UniversalPayloadType.CLEAR_SINGLE_ADDRESS_RESPONSE;
            }
            if (responseId.equals("4109")) {
                return UniversalPayloadType.AUTO_ASSIGN_ADDRESSES;
            }
            if (responseId.equals("5400")) {
                return UniversalPayloadType.MASTER_VALVE_ADDRESS;
            }

            if  (responseId.equals("1C00")) {
                return UniversalPayloadType.SIMULSTATIONS_GLOBAL;
            }

            if  (responseId.equals("2100")) {
                return UniversalPayloadType.SIMULSTATIONS_PROGRAM;
            }

            if  (responseId.equals("0100")) {
                return UniversalPayloadType.RBNP_ACK_NAK;
            }
        }
        // payloadType here is the field, not a local, so it logs whatever the last call to
        // processResponse left there.
        Log.d(TAG, String.format("Need to add UniversalPayloadType %s", payloadType));
        return null;
    }

    /**
     * Reads a count byte at characters 22–24, then records of 84 hex characters (42 bytes)
     * starting at 24. Only records whose image ID is 41010000 become Module objects; other records
     * are passed over. The module list is replaced only when the count is above zero. The
     * controller is handed to ControllerManager only if at least one module was kept.
     */
    private void processGetModuleInfoResponse(RBController rbController, String moduleInfo) {
        int moduleCount = Integer.valueOf(moduleInfo.substring(22, 24), 16);
        if (moduleCount > 0) {
            moduleInfo = moduleInfo.substring(24);
            rbController.setModules(new ArrayList<>());
            for (int i = 0; i < moduleCount; i++) {
                String deviceId = moduleInfo.substring(0,8);
                String imageId = moduleInfo.substring(8,16);

                // if flo2wire
                if (imageId.equals("41010000")) {
                    Module module = new Module();
                    module.deviceId = deviceId;
                    // Firmware major and minor are 2-byte values at record characters 18–22 and
                    // 22–26; characters 16–18 are not read.
                    module.firmwareVersionMajor = ULog.getTwoByteIntValue(moduleInfo.substring(18, 22));
                    module.firmwareVersionMinor = ULog.getTwoByteIntValue(moduleInfo.substring(22, 26));
                    module.imageId = imageId;
                    rbController.addModule(module);
                }

                // Advances only while a full 84-character record remains; otherwise the string is
                // left unchanged for the next pass.
                if (moduleInfo.length() > 83)
                    moduleInfo = moduleInfo.substring(84);
            }

            if (!rbController.getModules().isEmpty()) {
                ControllerManager.getInstance().updateRBController(rbController, null);
            }
        }
    }

    /**
     * Chooses the address to query for module info by controller type. LXME2 and ESP 2-wire types
     * get fixed addresses, while LX_IVM and LX_IVM_PRO take the 6 bytes at characters 8–20 of the
     * list data. In each case the address is stored on the controller and passed, with
     * updateFromRPC, to getModuleInfoCommandForAddress. Other types send no request, and the log
     * shows whatever address was set before.
     */
    private void processGetModuleListResponse(RBController rbController, String responseData, UpdateFromRPC updateFromRPC) {
        if (rbController.getType().equals(ControllerType.LXME2)) {
            rbController.setModuleInfoAddress("F90000000000");
            UniversalRequestManager.getInstance().getModuleInfoCommandForAddress(rbController.getModuleInfoAddress(), updateFromRPC);
        }
        else
        if (rbController.getType().isESP2WIRE()) {
            rbController.setModuleInfoAddress("010000000000");
            UniversalRequestManager.getInstance().getModuleInfoCommandForAddress(rbController.getModuleInfoAddress(), updateFromRPC);
        }
        else
        if (rbController.getType().equals(ControllerType.LX_IVM) || rbController.getType().equals(ControllerType.LX_IVM_PRO)) {
            String responseId = responseData.substring(8, 20);
            rbController.setModuleInfoAddress(responseId);
            UniversalRequestManager.getInstance().getModuleInfoCommandForAddress(rbController.getModuleInfoAddress(), updateFromRPC);
        }
        Log.d(TAG, String.format("CommunicationManager::didUpdateDataFromRPC::moduleInfoAddress %s", rbController.getModuleInfoAddress()));
    }


    /**
     * Holds the result of the last call that built one; it may be null or left over from an
     * earlier response.
     */
    public UniversalPayloadResponse getPayloadResponse() { return payloadResponse; }

    /**
     * For ID 4D09, reads status and percent as single bytes at characters 8–10 and 10–12 after the
     * header. Any other ID yields the object with its default fields.
     */
    public DiscoveryProgressResponse parseDiscoveryProgressResponse(String rawResponse) {
        DiscoveryProgressResponse response = new DiscoveryProgressResponse();
        String data = rawResponse.substring(42);
        String payloadType = data.substring(4, 8);
        if (payloadType.equals("4D09")) {
            response.status = Integer.parseInt(data.substring(8, 10), 16);
            response.percent = Integer.parseInt(data.substring(10, 12), 16);
            Log.d(TAG, String.format("payloadType: %s status %d percent %d", payloadType, response.status, response.percent));
        }
        return response;
    }

    /**
     * Reads one page of discovery results: a page byte, a 2-byte total device count, then up to 16
     * records of 12 hex characters (6 bytes) each. The ID is not checked here. numDevices is the
     * reported total, so devices may hold fewer entries on a given page.
     */
    public DiscoveryResultsResponse parseDiscoveryResultsResponse(String rawResponse) {
        DiscoveryResultsResponse response = new DiscoveryResultsResponse();
        String data = rawResponse.substring(42);

        // payload type (already processed)
        String payloadType = data.substring(4,8);

        // next byte is page #
        response.page = Integer.parseInt(data.substring(8,10), 16);

        // next two bytes are total number of devices found
        response.numDevices = ULog.getTwoByteIntValue(data.substring(10,14));

        response.devices = new ArrayList<>();
        // next bytes are the results, up to 16 per page
        data = data.substring(14);
        for (int i=0; i< 16; i++) {
            DiscoveryDevice device = new DiscoveryDevice();
            // Enum lookups use the byte's decimal text: a byte of 0A becomes the string 10 that is
            // passed to getByString.
            device.assignment = UniversalConstants.DiscoveryDeviceType.getByString(String.valueOf(Integer.parseInt(data.substring(0,2), 16)));
            device.deviceIndex = ULog.getTwoByteIntValue(data.substring(2,6));
            device.address = ULog.getTwoByteIntValue(data.substring(6,10));
            device.status = UniversalConstants.DeviceStatusType.getByString(String.valueOf(Integer.parseInt(data.substring(10,12), 16)));

            // if entire object is zeroed out, we're done
            if (device.assignment.getNumericType() != 0 || device.deviceIndex != 0 || device.address != 0 || device.status.getNumericType() != 0) {
                response.devices.add(device);
                Log.d(TAG, String.format("Device index %d assignment %d address %d status %d", device.deviceIndex, device.assignment.getNumericType(), device.address, device.status.getNumericType()));
            }
            else {
                // Stops at the first all-zero record, so any records after an empty slot are never
                // read.
                break;
            }

            // move on to the next device record if there is one
            if (data.length() > 11) {
                // Twelve characters is exactly one six-byte record as read above.
                data = data.substring(12);
            }


        }
        Log.d(TAG, String.format("  total devices %d", response.devices.size()));

        return response;
    }

    /**
     * Finds the first occurrence of the pattern 0A001430 anywhere in the raw string and tests the
     * top bit of the byte 16 characters after its start. For example, a byte of C3 (195) has bit
     * 0x80 set, so hasShort is true.
     */
    public RB2WireShortResponse parseGetAlarms2WireShortResponse(String rawResponse) {
        RB2WireShortResponse response = new RB2WireShortResponse();
        String startPattern = "0A001430";
        int alarmDataOffset = 0;

        alarmDataOffset = rawResponse.indexOf(startPattern);
        response.hasShort = (Integer.parseInt(rawResponse.substring(alarmDataOffset + 16, alarmDataOffset + 18), 16) & 0x80) > 0;
        Log.d(TAG, "parseGetAlarms2WireShortResponse: " + rawResponse + ", has short: " + response.hasShort);
        return response;
    }

    /**
     * Returns null unless the ID after the header is 0214. Otherwise it keeps an 8-byte reference
     * ID and an 8-byte session ID as hex text, and treats any non-zero following byte as a lock
     * error.
     */
    public RBLockFrontPanelResponse parseLockFrontPanelResponse(String rawResponse) {
        RBLockFrontPanelResponse response = null;
        String data = rawResponse.substring(42);
        Log.d(TAG, String.format("parseLockFrontPanelResponse %s", rawResponse));

        // check response ID
        String responseID = data.substring(4, 8);
        if (responseID.equals("0214")) {
            response = new RBLockFrontPanelResponse();
            response.referenceId = data.substring(8,24);
            response.sessionId = data.substring(24,40);
            response.lockError = Integer.parseInt(data.substring(40,42), 16) == 0 ? false : true;

            Log.d(TAG, String.format("sessionId %s lockError %s", response.sessionId, response.lockError ? "true" : "false"));
        }
        return response;
    }

    /**
     * Walks blockCount consecutive blocks, starting 5 bytes past the current cursor. Each block
     * opens with a data ID and a pad byte; the handler for that ID parses the block's data and
     * returns how many bytes it used, which moves dataIdx to the next block. A block's length is
     * known only from its handler, so every ID must have a case here and every handler's count
     * must be exact, or each later block is misread.
     */
    public ArrayList<RBResponse> processBlockResponse() {
        ArrayList<RBResponse> objectList = new ArrayList<>();
        dataIdx += 5;

        for (int i = 0; i < blockCount; i++) {
            // get the data id
            int dataId = UniversalUtils.getLittleEndianValue(responseBytes, dataIdx);
            dataIdx += 3; // skip over dataId and pad byte

            // The cast keeps only the low byte of the value read, and that byte alone selects the
            // CDTDataId.
            CDTDataId cdtDataId = CDTDataId.fromValue((byte)dataId);
            switch (cdtDataId) {
                case CDI_IRRIGATION_RUN_TIMES:
                    dataIdx += runtimeStartTimeResponse.processRunTimesResponse(dataIdx, responseBytes);
                    // the same runtimeStartTimeResponse object is added for every block
                    objectList.add(runtimeStartTimeResponse);
                    runtimeStartTimeResponse.isRunTimesLoaded = true;
                    break;
                case CDI_IRRIGATION_START_TIMES:
                    dataIdx += runtimeStartTimeResponse.processStartTimesResponse(dataIdx, responseBytes);
                    // the same runtimeStartTimeResponse object is added for every block
                    objectList.add(runtimeStartTimeResponse);
                    runtimeStartTimeResponse.isStartTimesLoaded = true;
                    break;
                case CDI_IRRIGATION_PROGRAM_CYCLE_CUSTOM_DAYS:
                case CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_COUNT:
                case CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_DAYS:
                case CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_TYPE:
                    // the same frequencyResponse object is added for every block
                    dataIdx += frequencyResponse.processResponse(cdtDataId, dataIdx, responseBytes);
                    objectList.add(frequencyResponse);
                    break;
                case CDI_IRRIGATION_CYCLE_TIME:
                    // Cycle and soak blocks share one object; the contains check keeps it in the
                    // list only once, even when both blocks are present.
                    initCycleSoakRequestResponse();
                    if (!objectList.contains(cycleSoakRequestResponse)) objectList.add(cycleSoakRequestResponse);
                    dataIdx += cycleSoakRequestResponse.processCycleResponse(dataIdx, responseBytes);
                    break;
                case CDI_IRRIGATION_SOAK_TIME:
                    initCycleSoakRequestResponse();
                    if (!objectList.contains(cycleSoakRequestResponse)) objectList.add(cycleSoakRequestResponse);
                    dataIdx += cycleSoakRequestResponse.processSoakResponse(dataIdx, responseBytes);
                    break;
                case CDI_IRRIGATION_SEASONAL_ADJUST_BY_PROGRAM:
                    dataIdx += getSeasonalAdjustResponse().processSeasonalAdjustResponse(dataIdx, responseBytes);
                    objectList.add(seasonalAdjustResponse);
                    break;
                // Rain delay and sensor bypass fill the seasonal adjust object without adding it
                // to the list; it appears only if a seasonal-adjust-by-program block is also in
                // the response.
                case CDI_IRRIGATION_RAIN_DELAY:
                    dataIdx += getSeasonalAdjustResponse().processRainDelayResponse(dataIdx, responseBytes);
                    break;
                case CDI_IRRIGATION_GLOBAL_SENSOR_BYPASS:
                    dataIdx += getSeasonalAdjustResponse().processSensorBypassResponse(dataIdx, responseBytes);
                    break;
                case CDI_FLOW_MONITOR_HIGH_FLOW_THRESHOLD:
                case CDI_FLOW_MONITOR_LOW_FLOW_THRESHOLD:
                case CDI_FLOW_MONITOR_HIGH_FLOW_ACTION:
                case CDI_FLOW_MONITOR_LOW_FLOW_ACTION:
                case CDI_FLOW_MONITOR_HIGH_FLOW_SETTLE_TIME:
                case CDI_FLOW_MONITOR_LOW_FLOW_SETTLE_TIME:
                case CDI_MODULE_CONFIGURATION_FLOW_SENSOR_TYPE:
                case CDI_MODULE_CONFIGURATION_FLOW_K_FACTOR:
                case CDI_MODULE_CONFIGURATION_FLOW_OFFSET:
                case CDI_FLOW_MANAGER_STATIONS_LEARNED:

                    // Created once and then added for every flow block, so a response with several
                    // flow blocks lists the same object several times.
                    if (flowSensorDataRequestResponse == null) flowSensorDataRequestResponse = new RBFlowSensorDataRequestResponse(22);
                    objectList.add(flowSensorDataRequestResponse);
                    dataIdx += flowSensorDataRequestResponse.processFlowSensorResponse(cdtDataId, dataIdx, responseBytes);
                    break;

                case CDI_FLOW_MANAGER_STATION_FLOW:
                    // A new object sized to the controller's maximum station count is built for
                    // each such block, replacing the earlier field value.
                    flowStationRequest = new RBStationFlowRequestResponse(controllerType.maximumStations());
                    objectList.add(flowStationRequest);
                    dataIdx += flowStationRequest.processStationFlowResponse(dataIdx, responseBytes);
                    break;
                case MASTER_VALVE_ADDRESS:
                    dataIdx += getMasterValveAddressResponse().processMasterValveAddress(dataIdx, responseBytes);
                    objectList.add(masterValveAddressResponse);
                    break;
                case SIMULSTATIONS_GLOBAL:
                    dataIdx += getSimulstationsGlobalResponse().processSimulstationsGlobal(dataIdx, responseBytes);
                    objectList.add(simulstationsGlobalResponse);
                    break;
                // fromValue gives the first constant with this lower byte: 0x21 comes back as
                // CDI_IRRIGATION_STATIONS_MAX.
                case CDI_IRRIGATION_STATIONS_MAX:
                case SIMULSTATIONS_PROGRAM:
                    dataIdx += getSimulstationsProgramResponse().processSimulstationsProgram(dataIdx, responseBytes);
                    objectList.add(simulstationsProgramResponse);
                    break;
            }
        }
        return objectList;
    }

    /**
     * Skips the 2-character value-width prefix and converts the next valueLength characters: for
     * the buffer 021E00 with valueLength 4, the characters 1E00 are converted.
     */
    public int processNonIndexedValue(String responseBuffer, int valueLength) {
        int start = VALUE_WIDTH_LENGTH;
        int end = start + valueLength;
        return ULog.getTwoByteIntValue(responseBuffer.substring(start, end));
    }

    /**
     * Reads an ack/nak code at dataIdx. ACK_OK yields a result with no blocks. NAK_INVALID_DATA is
     * followed by a block count and one 3-byte entry per block: the ack/nak code, the data ID and
     * one skipped byte. Any other code builds nothing and leaves payloadResponse as it was.
     */
    public void processSetDataResponse() {
        // next byte should be ack/nak code
        CDTAckNak cdtAckNak = CDTAckNak.fromValue(responseBytes[dataIdx++]);
        if (cdtAckNak == CDTAckNak.ACK_OK) {
            payloadResponse = new UniversalPayloadResponse(0, payloadType);
            payloadResponse.summaryAckNack = cdtAckNak;
        }
        else if (cdtAckNak == CDTAckNak.NAK_INVALID_DATA) {
            blockCount = responseBytes[dataIdx++];
            payloadResponse = new UniversalPayloadResponse(blockCount, payloadType);
            payloadResponse.summaryAckNack = cdtAckNak;
            // hasError is already true from the summary NAK; the per-block check below cannot
            // clear it.
            payloadResponse.hasError = true;

            for (int i=0; i<blockCount; i++) {
                CDTAckNak ackNack = CDTAckNak.fromValue(responseBytes[dataIdx++]);
                payloadResponse.blockAckNack[i] = ackNack;
                payloadResponse.blockDataIDs[i] = CDTDataId.fromValue(responseBytes[dataIdx]);
                dataIdx++;
                // The second increment steps over the byte that follows the data ID.
                dataIdx++;
                if (ackNack != CDTAckNak.ACK_OK) { payloadResponse.hasError = true; }
            }
        }
    }

    /**
     * Reads a 2-byte start index and end index, skips the 2-character value width, and gives one
     * recordLength-character record to each program in that range. With start 0, end 3 and
     * recordLength 4, it reads 16 characters from character 10 and fills programs 1 to 4.
     * controller must be an RBProgramBasedController with enough programs, or the cast or get
     * throws. Returns the characters consumed after the 10-character prefix.
     */
    public int processSimulstationsProgram(RBController controller, String responseBuffer, int recordLength) {
        int startIndex  = ULog.getTwoByteIntValue(responseBuffer.substring(0,4));
        int endIndex  = ULog.getTwoByteIntValue(responseBuffer.substring(4,8));
        int start = INDEX_PAIR_LENGTH + VALUE_WIDTH_LENGTH;
        int totalLength = (endIndex - startIndex + 1) * recordLength;
        String dataString = responseBuffer.substring(start, start + totalLength);
        ArrayList<RBProgram> programs = ((RBProgramBasedController)controller).getPrograms();

        int dataIndex = 0;
        // each record holds a program's maximum simulstations
        while (dataIndex < dataString.length()) {
            startIndex++;
            // startIndex now counts from 1: the record's program number
            RBProgram program = programs.get(startIndex - 1);
            // dataIndex serves as the start before the += inside the call takes effect, so each
            // pass reads one record and steps past it.
            program.setSimulstationsMax(ULog.getTwoByteIntValue(dataString.substring(dataIndex, dataIndex += recordLength)));
            Log.d("Simulstations", String.format("programNumber %d simulstationsMax %d", startIndex, program.getSimulstationsMax()));
        }
        return dataString.length();
    }

    /**
     * Like processNonIndexedValue, but it also skips the 8-character index pair, so the value
     * starts at character 10.
     */
    public int processSingleIndexedValue(String responseBuffer, int valueLength) {
        int start = INDEX_PAIR_LENGTH + VALUE_WIDTH_LENGTH;
        int end = start + valueLength;
        return ULog.getTwoByteIntValue(responseBuffer.substring(start, end));
    }
}
