/*
 * Translates between a program-based irrigation controller's in-memory model and the hex-string
 * pages of its protocol. Builders read the controller's settings, programs and stations and emit
 * SET_SCHEDULE pages or a schedule request. Interpreters parse queue and schedule replies, or
 * already decoded Universal DTOs, back into the same model objects. Page numbers tie the two
 * directions together: global page 0x00, program pages 0x10–0x13, start-time pages 0x60–0x63 and
 * run-time pages 0x80–0x8A are written and read with matching field layouts. Most methods reach
 * the controller through one weak reference, and parsed station changes are persisted through the
 * two data sources.
 */
package com.zaltatro.rainbirdlib.controllerType;

import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFlowSensorDataRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFrequencyResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBRuntimeStartTimeResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBSeasonalAdjustResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class ESPMESIPProcessing implements ControllerSIPProcessingInterface{

    /**
     * Total string length that selects the 12-character-per-entry pending queue layout: a
     * 4-character header plus 8 entries of 12 characters gives 4 + 96 = 100.
     */
    private final int NEW_ME3_PENDING_QUEUE_ENTRY_LENGTH = 100;
    /**
     * Every method except interpretUniversalStationFlowResponse, getMaxPrograms, getRunTimePages
     * and createGetScheduleCommand calls get() on this and dereferences the result. The controller
     * must therefore stay strongly reachable elsewhere, because get() returns null once it is
     * collected.
     */
    private final WeakReference<RBProgramBasedController> programController;
    private static final String TAG = "ESPMESIPProcessing";

    /**
     * Persists per-station run times for a program; created once in the constructor and shared by
     * the run-time and Universal schedule parsers.
     */
    private final StationProgramRBDataSource stationProgramRBDataSource;
    private final StationRBDataSource stationRBDataSource;
    /**
     * Interprets a current queue response for the ME controllers.
     */
    public ArrayList<QueueCommandResponse> interpretCurrentQueueResponseME2(String data)
    {
        // Layout: characters 0–1 hold the command code and 2–3 hold the page in hex. A string too
        // short to slice, or with bad hex, throws and ends in the catch below, which returns null,
        // the same as a wrong command code.
        try
        {
            ArrayList<QueueCommandResponse> response = new ArrayList<QueueCommandResponse>();

            // The page is parsed before the command code is checked, so a string under four
            // characters fails here rather than at the code comparison.
            int page = Integer.parseInt(data.substring(2,4), 16);
            String commandCode = data.substring(0, 2);

            if(!commandCode.equals(SIPCommandKeys.CURRENT_QUEUE_RESPONSE.getCode()))
            {
                return null;
            }

            if(page == 0)
            {
                // The running page carries the irrigation type in characters 4–5 and the
                // running-station count in 6–7. Nothing else is read, so one entry is always
                // returned for page 0.
                int irrigationType = Integer.parseInt(data.substring(4,6), 16);
                int stationsRunning = Integer.parseInt(data.substring(6,8), 16);

                MeQueueCommandResponse queueResponse = new MeQueueCommandResponse();
                queueResponse.setIrrigationType(irrigationType);
                queueResponse.setStationsRunning(stationsRunning);
                queueResponse.setPage(page);
                response.add(queueResponse);
            }
            else if(page == 1)
            {
                // Entry i starts at character 4 + 8i. It holds program (2 chars), station (2
                // chars) and a 4-char time, so all eight entries need at least 68 characters.
                // Example: i = 2 reads program from 20–21, station from 22–23 and time from 24–27.
                for(int i = 0; i < 8; i++) //8 stations, 8 characters per station
                {
                    int program = Integer.parseInt(data.substring(4 + (8 * i), 6 + (8 * i)), 16);
                    int station = Integer.parseInt(data.substring(6 + (8 * i), 8 + (8 * i)), 16);
                    int lsbRemainingTime = Integer.parseInt(data.substring(8 + (8 * i), 12 + (8 * i)),16);

                    // Entries with a zero time are dropped, so the returned list may be empty for
                    // page 1.
                    if(lsbRemainingTime > 0)
                    {
                        MeQueueCommandResponse queueResponse = new MeQueueCommandResponse();
                        queueResponse.setProgram(program);
                        queueResponse.stationNum = station;
                        // The time field is sent low byte first, so the two bytes are swapped.
                        // Example: "2C01" parses as 0x2C01 and becomes (0x01 << 8) | 0x2C = 0x012C
                        // = 300.
                        queueResponse.setRemainingTime(((lsbRemainingTime & 0xFF) << 8) | ((lsbRemainingTime & 0xFF00) >> 8));
                        queueResponse.setPage(page);
                        response.add(queueResponse);
                    }

                }
            }
            else
            {
                // Any other length falls to the 4-character layout below, including lengths too
                // short for it, which throw and return null.
                if(data.length() == NEW_ME3_PENDING_QUEUE_ENTRY_LENGTH)
                {
                    //new way
                    for(int i = 0; i < 8; i++) //12 characters per station
                    {
                        // Entry i starts at 4 + 12i, but only its first 8 characters (program,
                        // station, time) are read. The last 4 characters of each entry are
                        // skipped. Example: i = 1 reads program 16–17, station 18–19 and time
                        // 20–23.
                        int program = Integer.parseInt(data.substring(4 + (12 * i), 6 + (12 * i)), 16);
                        int station = Integer.parseInt(data.substring(6 + (12 * i), 8 + (12 * i)), 16);
                        int lsbRemainingTime = Integer.parseInt(data.substring(8 + (12 * i), 12 + (12 * i)), 16);

                        // Same byte swap as page 1. A zero time is left as zero, which the swap
                        // would also produce.
                        if(lsbRemainingTime > 0)
                            lsbRemainingTime = ((lsbRemainingTime & 0xFF00) >> 8) | ((lsbRemainingTime & 0xFF) << 8);

                        // Unlike page 1, this layout filters on the station number, so a queued
                        // station with zero remaining time is still reported.
                        if(station > 0)
                        {
                            MeQueueCommandResponse queueResponse = new MeQueueCommandResponse();
                            queueResponse.setProgram(program);
                            queueResponse.stationNum = station;
                            queueResponse.setRemainingTime(lsbRemainingTime);
                            queueResponse.setPage(page);
                            response.add(queueResponse);
                        }
                    }
                }
                else
                {
                    //old way
                    for(int i = 0; i < 17; i++) //4 characters per station
                    {
                        // Seventeen 4-character entries after the 4-character header need 72
                        // characters. Entry i has program at 4 + 4i and station at 6 + 4i. No time
                        // is carried, so remaining time is set to 0.
                        int program = Integer.parseInt(data.substring(4 + 4 * i, 6 + 4 * i), 16);
                        int station = Integer.parseInt(data.substring(6 + 4 * i, 8 + 4 * i), 16);

                        if(station > 0)
                        {
                            MeQueueCommandResponse queueResponse = new MeQueueCommandResponse();
                            queueResponse.setProgram(program);
                            queueResponse.stationNum = station;
                            queueResponse.setRemainingTime(0);
                            queueResponse.setPage(page);
                            response.add(queueResponse);
                        }
                    }
                }

            }

            return response;
        }
        catch(Exception ex)
        {
            Log.e("ESPMESIPProcess", ex.getMessage());
            return null;
        }
    }

    /**
     * Interprets a current queue response for the ME controllers from the "data" field.
     */
    public ArrayList<QueueCommandResponse> interpretCurrentQueueResponseME2(JSONObject mainJob)
    {
        try {
            // A missing "data" key makes getString throw a JSONException. That is caught here and
            // gives null, the same result as a parse failure in the String overload.
            return interpretCurrentQueueResponseME2(mainJob.getString("data"));

        }
        catch(Exception ex)
        {
            Log.e("ESPMESIPProcess", ex.getMessage());
            return null;
        }
    }

    /**
     * Constructor to processing protocol commands for the ESP-ME
     */
    public ESPMESIPProcessing(RBProgramBasedController controller)
    {
        // The weak reference keeps this processor from holding the controller alive. The data
        // sources are owned by this instance and reused across calls.
        programController = new WeakReference<>(controller);
        stationProgramRBDataSource = new StationProgramRBDataSource();
        stationRBDataSource = new StationRBDataSource();
    }

    /**
     * generates a run time command segment based on input
     */
    private String addToCommandString(RBStation station)
    {
        // Emits one 4-hex-character run-time field per program, in getPrograms() order, with
        // "0000" when the program has no entry for this station. Example: a run time of 90 gives
        // "005A". The segment is 4 × the program count long; callers pad missing stations with
        // getMaxPrograms() × 4 zeros, so both halves of a page have equal width only when the
        // controller holds getMaxPrograms() programs.
        String newCommandString = "";
        for(RBProgram program : programController.get().getPrograms())
        {
            RBStationProgram stationProgram = program.getStationProgramForStationId(station.getId());
            if(stationProgram == null)
            {
                newCommandString += StringUtils.zeroFill(0,4);
            }
            else
            {
                // %04X pads to at least four digits. A run time above 0xFFFF would print more and
                // shift every later field on the page.
                newCommandString += String.format("%04X",stationProgram.getRunTime());
            }
        }
        return newCommandString;
    }

    private String addToTM2CommandString(RBStation station)
    {
        // Builds the same per-program sequence of 4-character run-time fields as
        // addToCommandString, for use by generateTM2ProgramRunTimePage.
        String newCommandString = "";
        for(RBProgram program : programController.get().getPrograms())
        {
            RBStationProgram stationProgram = program.getStationProgramForStationId(station.getId());
            if(stationProgram == null)
            {
                // A missing station program adds one 4-character zero field, as in addToCommandString.
                newCommandString += String.format("%04X",0);
            }
            else
            {
                newCommandString += String.format("%04X",stationProgram.getRunTime());
            }
        }
        return newCommandString;
    }

    @Override
    public String createGetScheduleCommand(int pagesToRequest)
    {
        // Result is command code + "00" + the page count as two hex digits. Example: 3 pages gives
        // code + "0003". Counts above 255 print more than two digits.
        String getSchedule = SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode();
        getSchedule += "00";//Debug Command?
        getSchedule += (String.format("%02X", pagesToRequest));
        return getSchedule;
    }

    public String generateGlobalInfoPage()
    {
        // "0000" is the "00" prefix used on every SET_SCHEDULE page followed by page id 0x00.
        // interpretScheduleResponseString reads that same id for the global page.
        String commandString = SIPCommandKeys.SET_SCHEDULE.getCode();
        commandString+="0000"; //Debug Command?
        // Payload order, mirrored by the global-page parser: inter-station delay (4 hex), snooze
        // (2 hex), rain-sensor flag (2 hex).
        commandString +=  String.format("%04X",programController.get().getInterStationDelay());
        commandString +=  String.format("%02X",programController.get().getSnooze());
        // The flag is inverted on the wire: an active rain sensor is sent as 00 and an inactive
        // one as 01. The parser treats any value other than 1 as active, so the two directions
        // agree.
        if(programController.get().isRainSensor())
            commandString +=  String.format("%02X",0x0);
        else
            commandString +=  String.format("%02X",0x1);

        return commandString;
    }

    public String generateProgramInfoPage(int programNumber)
    {
        // A program number without a matching program gives null here and a NullPointerException
        // at the frequency read below. This method has no catch, so the exception reaches the
        // caller.
        RBProgram program = programController.get().getProgramWithNumber(programNumber);
        String commandString = SIPCommandKeys.SET_SCHEDULE.getCode();
        commandString+="00"; //Debug Command?
        commandString += String.format("%02X", programNumber + 15); //This is how 16,17,18,19 == program 1,2,3,4
        // Field order matches the program-page parser: custom-day bits, cyclic days, days
        // remaining and permanent days off, each as hex.
        commandString += BitParsingUtility.booleanArrayToHexString(program.getFrequency().getCustomDays());
        commandString += String.format("%02X", program.getFrequency().getCyclicDays());
        commandString += String.format("%02X", program.getFrequency().getDaysRemaining());
        commandString += String.format("%02X", program.getPermanentDaysOff());
        //Adding the seasonal adjust
        commandString += String.format("%02X",100); //magic number
        //Filling in with the number of the frequency types
        commandString += String.format("%02X", program.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC ? 1 :
                program.getFrequency().getType() == RBFrequency.FrequencyType.ODD ? 2 :
                        program.getFrequency().getType() == RBFrequency.FrequencyType.EVEN ? 3 : 0);

        return commandString;
    }

    /**
     * Generate a set of run time commands for a station or stations
     */
    public String generateProgramRunTimePage(int[] stations)
    {

        // A run-time page always covers an odd station and the even station after it. A single
        // station is widened to its pair, so 5 and 6 both give the pair (5, 6). With two entries,
        // both are used exactly as given, and the page is derived from the first one, so callers
        // should pass the odd station first.
        int station1;
        int station2;

        //What is the other station related to this station?
        if(stations.length == 1)
        {
            station1 = stations[0];
            if(station1 % 2 != 0) //on modulus 2 station1 is odd
            {
                //station 2 is 1 more than station 1
                station2 = station1 + 1;
            }
            else
            {
                //station 1 is 1 less than station 2
                station2 = station1;
                station1 = station2 - 1;
            }
        }
        else
        {
            //there's 2 stations in the array
            station1 = stations[0];
            station2 = stations[1];
        }

        String commandString = SIPCommandKeys.SET_SCHEDULE.getCode();
        commandString+="00"; //Debug Command?
        // Example: station1 = 5 gives floor(2.5) = 2, plus 128 = 130 = 0x82. The parser maps 0x82
        // back to (0x82 − 0x80) × 2 + 1 = 5 and + 2 = 6, so the pair round-trips.
        int page = (int) Math.floor(station1/2.0f); //this is fixed to the station numbers and not indexes
        page+=128;   //Offset of where the program run times start
        commandString += String.format("%02X", page);

        RBStation station = programController.get().getStationWithNumber(station1);
        // A missing or disabled station is sent as getMaxPrograms() × 4 = 16 zero characters,
        // which clears its run times on the controller.
        if(station != null && station.isEnabled())
        {
            commandString += addToCommandString(station);
        }
        else
        {
            commandString += (StringUtils.zeroFill(0,getMaxPrograms()*4));
        }

        station = programController.get().getStationWithNumber(station2);
        if(station != null && station.isEnabled())
        {
            commandString += addToCommandString(station);
        }
        else
        {
            commandString += (StringUtils.zeroFill(0,getMaxPrograms()*4));
        }

        return commandString;
    }

    /**
     * Start times are indexed by program position
     */
    public String generateProgramStartTimePage(int programIndex)
    {
        // Program 1 lands on page 96 = 0x60 and program 4 on 0x63. The parser subtracts 0x5F to
        // recover the program number.
        int startingPage = 95;   //Offset of where the start times are for programs

        // Despite the parameter name, the value is passed to getProgramWithNumber and added to the
        // page offset, so it is a 1-based program number. A number with no program causes a
        // NullPointerException in the loop below.
        RBProgram program = programController.get().getProgramWithNumber(programIndex);

        String commandString = SIPCommandKeys.SET_SCHEDULE.getCode();

        commandString+="00"; //Debug Command?
        commandString += String.format("%02X", startingPage + programIndex);

        // One 4-hex-character field of minutes from midnight per start time, in list order.
        // Example: 6:30 is 390 minutes, which gives "0186". The page length follows the size of
        // the program's start-time list.
        for(RBStartTime startTime : program.getStartTimes())
        {
            commandString += String.format("%04X",startTime.getMinutesFromMidnight());
        }

        return commandString;
    }

    /**
     * To disable runtime for a station
     * @param stations, should only be 2 stations per message
     */
    public String generateStationDisablePage(Integer[] stations, ArrayList<Integer> disableStations)
    {
        String commandString = SIPCommandKeys.SET_SCHEDULE.getCode();
        commandString+="00"; //Debug Command?

        int station1;
        int station2;

        // Same odd/even pairing and page number as generateProgramRunTimePage. Example: station 8
        // gives the pair (7, 8) and page floor(3.5) + 128 = 131 = 0x83.
        if(stations.length == 1)
        {
            if(stations[0] % 2 == 0)
            {
                //even so our other station is 1 less
                station2 = stations[0];
                station1 = stations[0] - 1;
            }
            else
            {
                station1 = stations[0];
                station2 = stations[0] + 1;
            }
        }
        else
        {
            station1 = stations[0];
            station2 = stations[1];
        }

        int page = (int) Math.floor(station1/2.0f); //this is fixed to the station numbers and not indexes
        page+=128;   //Offset of where the program run times start
        commandString += String.format("%02X", page);

        //add all the runtimes for stations 1 and 2
        RBStation station = programController.get().getStationWithNumber(station1);

        // A station is zeroed if it is missing or listed in disableStations; otherwise its stored
        // run times are sent whether or not it is marked enabled. The int is autoboxed, so
        // contains matches by Integer value.
        if(station == null || disableStations.contains(station1))
        {
            commandString += StringUtils.zeroFill(0,getMaxPrograms()*4);
        }
        else
        {
            commandString += addToCommandString(station);
        }

        station = programController.get().getStationWithNumber(station2);
        if(station == null || disableStations.contains(station2))
        {
            commandString += StringUtils.zeroFill(0,getMaxPrograms()*4);
        }
        else
        {
            commandString += addToCommandString(station);
        }

        return commandString;
    }

    /**
     * generates the TM2 version of a program run time with the 4 byte padding
     */
    public String generateTM2ProgramRunTimePage(int[] stations)
    {

        int station1;
        int station2;

        //What is the other station related to this station?
        if(stations.length == 1)
        {
            // Pairing and paging are the same as generateProgramRunTimePage; only the helper that
            // builds each station's segment differs.
            station1 = stations[0];
            if(station1 % 2 != 0) //on modulus 2 station1 is odd
            {
                //station 2 is 1 more than station 1
                station2 = station1 + 1;
            }
            else
            {
                //station 1 is 1 less than station 2
                station2 = station1;
                station1 = station2 - 1;
            }
        }
        else
        {
            //there's 2 stations in the array
            station1 = stations[0];
            station2 = stations[1];
        }

        String commandString = SIPCommandKeys.SET_SCHEDULE.getCode();
        commandString+="00"; //Debug Command?
        int page = (int) Math.floor(station1/2.0f); //this is fixed to the station numbers and not indexes
        page+=128;   //Offset of where the program run times start
        commandString += String.format("%02X", page);

        RBStation station = programController.get().getStationWithNumber(station1);
        if(station != null && station.isEnabled())
        {
            commandString += addToTM2CommandString(station);
        }
        else
        {
            // Missing or disabled stations get getMaxPrograms() × 4 zero characters, the same
            // padding as the non-TM2 page.
            commandString += (StringUtils.zeroFill(0,getMaxPrograms()*4));
        }

        station = programController.get().getStationWithNumber(station2);
        if(station != null && station.isEnabled())
        {
            commandString += addToTM2CommandString(station);
        }
        else
        {
            commandString += (StringUtils.zeroFill(0,getMaxPrograms()*4));
        }

        return commandString;
    }

    public int getMaxPrograms()
    {
        // Fixed at 4. It sets the zero-padding width of a station segment (16 characters) and, in
        // the run-time parser, splits a page into a first-station half and a second-station half.
        return 4;
    }

    public int getRunTimePages()
    {
        //fixed number of run time pages
        return  11;
    }

    @Override
    public QueueCommandResponse interpretCurrentQueueResponse(JSONObject mainJob) {
        try {
            // The payload comes from "data" after a command-code check, or else from the request
            // code + "00" key without that check. If neither key exists, data stays empty and the
            // substring below throws, so the catch returns null.
            String data = "";
            if (mainJob.has("data")) {
                data = mainJob.getString("data");
                String commandCode = data.substring(0, 2);
                if (!commandCode.equals(SIPCommandKeys.CURRENT_QUEUE_RESPONSE.getCode())) {
                    return null;
                }
            } else if (mainJob.has(SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + "00"))
                data = mainJob.getString(SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + "00");

            MeQueueCommandResponse response = new MeQueueCommandResponse();
            response.setPage(Integer.parseInt(data.substring(2, 4), 16));
            if (response.getPage() == 0) {
                // Page 0 fields sit at fixed positions: remaining time in characters 8–11, read
                // without a byte swap, station in 16–17 and program in 18–19.
                int station = Integer.parseInt(data.substring(16, 18), 16);
                int program = Integer.parseInt(data.substring(18, 20), 16);
                int waterTime = Integer.parseInt(data.substring(8, 12), 16);

                // A program number above what this controller type supports is reported as 0.
                if(program > programController.get().getType().getMaximumAvailablePrograms()) {
                    program = 0;
                }

                // Now determine the status of irrigation
                // If there is no watering and no station or program we know nothing is happening
                response.isActiveIrrigation = waterTime > 0 && !((station <= 0) && (program <= 0));

                response.stationNum = station;
                response.setProgram(program);
                response.setRemainingTime(waterTime);

            } else if (response.getPage() > 0) {
                //there are 11 entries per page, parse the station and its runtime
                for (int i = 0; i < 11; i++) {
                    int station = Integer.parseInt(data.substring(4 + (6 * i), 6 + (6 * i)), 16);
                    // Keeps the low five bits, so station values range 0–31. Example: 0x83 & 0x1F
                    // = 3.
                    station &= 0b00011111;  //clear flags, strip out the high order three bits.
                    // A zero station marks the end of the list. The stations added so far are
                    // returned and no further characters are read.
                    if (station == 0)
                        return response;

                    response.addStation(station, Integer.parseInt(data.substring(6 + (6 * i), 10 + (6 * i)), 16));
                }
            }

            return response;
        } catch (Exception ex) {
            Log.e("ESPMESIPProcess", ex.getMessage());
            return null;
        }
    }

    public ArrayList<QueueCommandResponse> interpretCurrentQueueResponseUniversal(JSONObject mainJob) {
        try
        {
            ArrayList<QueueCommandResponse> response = new ArrayList<QueueCommandResponse>();
            String data = mainJob.getString("data");

            // The same header as the ME2 parser: command code in 0–1 and page in 2–3. A missing
            // "data" key or a short string ends in the catch and returns null.
            int page = Integer.parseInt(data.substring(2,4), 16);
            String commandCode = data.substring(0, 2);

            if(!commandCode.equals(SIPCommandKeys.CURRENT_QUEUE_RESPONSE.getCode()))
            {
                return null;
            }

            Log.d(TAG, String.format("Interpret queue: %s page: %d", data, page));

            if(page != 0)
            {
                //processing a pending queue
                for(int i = 0; i < 8; i++) //12 characters per station
                {
                    // Entry i spans 12 characters from 4 + 12i. Its first two characters are
                    // skipped, the station is read from 6 + 12i, and the run time is the next 8
                    // hex characters, decoded as four bytes by UniversalUtils.
                    int station = Integer.parseInt(data.substring((6 + (12 * i)), (8 + (12 * i))), 16);
                    byte[] hexBytes = UniversalUtils.hexToByteArray(data.substring((8 + (12 * i)),(16 + (12 * i))));
                    int runTime = UniversalUtils.getLittleEndianValue(hexBytes, 0, hexBytes.length);
                    Log.d(TAG, String.format("station: %s runtime: %s result -> station: %d runtime: %d", data.substring((6 + (12 * i)), (8 + (12 * i))), data.substring((8 + (12 * i)),(16 + (12 * i))), station, runTime));

                    // The first zero station ends parsing and returns what has been collected.
                    // Stations with a zero run time are skipped, but the loop continues past them.
                    if(station == 0) //no stations left in the queue
                        return response;

                    if(runTime > 0)
                    {
                        MeQueueCommandResponse queueResponse = new MeQueueCommandResponse();
                        queueResponse.stationNum = station;
                        queueResponse.setRemainingTime(runTime);
                        queueResponse.setPage(page);
                        response.add(queueResponse);
                    }
                }
            }
            else
            {
                //processing the running queue (currently running irrigation)
               int irrigationType = Integer.parseInt(data.substring(6,8), 16);
               byte[] hexArray = UniversalUtils.hexToByteArray(data.substring(8,12));
               int runningStations = UniversalUtils.getLittleEndianValue(hexArray,0, hexArray.length);

                MeQueueCommandResponse queueResponse = new MeQueueCommandResponse();
                queueResponse.setIrrigationType(irrigationType);
                queueResponse.setStationsRunning(runningStations);
                queueResponse.setPage(page);
                response.add(queueResponse);

                // Besides the returned entry, the running-station value is pushed to the shared
                // ControllerManager instance. This is a global side effect of every page-0 parse.
                ControllerManager.getInstance().setCurrentQueueActive(runningStations);

                Log.d(TAG, String.format("runningState: %d runningStations: %d", irrigationType, runningStations));


            }
            return response;
        }
        catch(Exception ex)
        {
            Log.e("ESPMESIPProcess", ex.getMessage());
            return null;
        }
    }

    @Override
    public FollowOrError interpretScheduleResponse(JSONObject mainJob) {
        try {
            // Results from the String overload pass through unchanged. If "data" is missing, the
            // exception is logged and NO_ERROR is returned.
            return interpretScheduleResponseString(mainJob.getString("data"));
        } catch (Exception ex) {
            Log.e("ESPMESIPProcess", ex.getMessage());
        }
        return FollowOrError.NO_ERROR;
    }

    public FollowOrError interpretScheduleResponseString(String data) {
        try {
            // A reply starting "00" is taken as a NAK and one starting "01" as an ACK. Anything
            // else is a schedule page with its id at characters 4–5 and its payload from character
            // 6.
            if (data.startsWith("00")) {
                //it was a nak.
                return FollowOrError.NAK;
            } else if (data.startsWith("01")) {
                //It was an ACK
                return FollowOrError.ACK;
            } else {
                // Fields are written into the model one by one. If a later substring or parse
                // throws, the earlier fields stay applied, and the method still returns NO_ERROR
                // after logging.
                int scheduleMessageId = Integer.valueOf(data.substring(4, 6), 16);
                String actualData = data.substring(6);
                if (scheduleMessageId == 0x00) {
                    //Global parameters, should be the inter-station delay and snooze
                    programController.get().setInterStationDelay(Integer.parseInt(actualData.substring(0, 4), 16));
                    programController.get().setSnooze(Integer.parseInt(actualData.substring(4, 6), 16));
                    //any value other than 1 sets the rain sensor
                    programController.get().setRainSensor(Integer.parseInt(actualData.substring(6, 8), 16) != 1);
                } else if (scheduleMessageId >= 0x10 && scheduleMessageId <= 0x13) {
                    //Program info pages
                    RBProgram program = programController.get().getProgramWithNumber(scheduleMessageId - 0x0F);
                    String customDays = actualData.substring(0, 2);
                    program.getFrequency().setCustomDays(BitParsingUtility.getDaysSetBoolArrayFromHex(customDays));
                    customDays = actualData.substring(2, 4);
                    program.getFrequency().setCyclicDays(Integer.parseInt(customDays, 16));
                    customDays = actualData.substring(4, 6);
                    program.getFrequency().setDaysRemaining(Integer.parseInt(customDays, 16));
                    customDays = actualData.substring(6, 8);
                    program.setPermanentDaysOff(Integer.valueOf(customDays, 16));

                    //This is the seasonal adjust
                    String adjust = actualData.substring(8, 10);
                    program.setSeasonalAdjust(Integer.valueOf(adjust, 16));

                    String frequencyNumber = actualData.substring(10, 12);
                    // The generator writes CYCLIC 1, ODD 2, EVEN 3 and 0 otherwise into this slot;
                    // forValue maps the received code back to a type.
                    RBFrequency.FrequencyType type = RBFrequency.FrequencyType.forValue(Integer.valueOf(frequencyNumber, 16));
                    program.getFrequency().setType(type);
                } else if (scheduleMessageId == 0x20) {
                    //Sensor page
                    StationRBDataSource stationRBDataSource = new StationRBDataSource();
                    // Two characters per station, in getStations() order, parsed as decimal and
                    // compared with 1. Each station is persisted as soon as it is read, so a
                    // failure partway leaves earlier stations saved.
                    int val = 0;
                    for (RBStation sta : programController.get().getStations()) {
                        sta.setSensorEnabled(Integer.parseInt(actualData.substring(val, val + 2)) == 1);
                        stationRBDataSource.updateStation(sta);
                        val += 2;
                    }
                } else if (scheduleMessageId >= 0x60 && scheduleMessageId <= 0x63) {
                    //Getting the time from the page 96, 97, 98, 99
                    RBProgram program = programController.get().getProgramWithNumber(scheduleMessageId - 0x5f);
                    //each start time is 4 characters
                    for (int i = 0; i < actualData.length(); i += 4) {
                        int courseTime = Integer.parseInt(actualData.substring(i, i + 4), 16);
                        program.getStartTimes().get(i / 4).setMinutesFromMidnight(courseTime);
                    }
                } else if (scheduleMessageId >= 0x80 && scheduleMessageId <= 0x8a) {
                    RBProgram program;
                    RBStation station;

                    //get the runtime
                    //within a run time page there are two stations, each with a run time per program
                    for (int i = 0; i < actualData.length(); i += 4) {
                        // With field index f = i / 4, the first four fields belong to the page's
                        // first station (programs 1–4) and the rest to its second station, with
                        // the program number wrapping through modulo 4. Example: page 0x81, f = 6
                        // gives program 6 % 4 + 1 = 3 and station 2 + 2 = 4.
                        int programNumber = ((i / 4) < getMaxPrograms() ? (i / 4) : (i / 4) % getMaxPrograms()) + 1; //Modulus program
                        int stationNumber = (scheduleMessageId - 0x80) * 2; //what index in stations is this at?
                        stationNumber += ((i / 4) < getMaxPrograms() ? 1 : 1 + 1);//offset into that by 1, if it is in the first section of page

                        program = programController.get().getProgramWithNumber(programNumber);
                        station = programController.get().getStationWithNumber(stationNumber);
                        // Fields for a station or program that the controller lacks are skipped
                        // without error.
                        if (station != null && program != null) {
                            long stationId = station.getId();
                            int runTime = Integer.parseInt(actualData.substring(i, i + 4), 16);

                            //did we get this information before, or it it from this page?
                            RBStationProgram stationProgram = program.getStationProgramForStationId(stationId);
                            // A run time seen for the first time creates a station program and
                            // appends it to the program's list; otherwise the existing one is
                            // overwritten. Both paths are persisted below.
                            if (stationProgram == null) {
                                stationProgram = stationProgramRBDataSource.createStationProgram(stationId, program.getId(), runTime);
                                program.getStationProgramList().add(stationProgram);
                            } else {
                                stationProgram.setRunTime(runTime);
                            }

                            //if this is greater than 0, we can assume this station has actual run times.
                            if (runTime > 0) {
                                station.setEnabled(true);
                                stationRBDataSource.updateStation(station);
                            }

                            stationProgramRBDataSource.updateStationProgram(stationProgram);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("ESPMESIPProcess", ex.getMessage());
        }
        return FollowOrError.NO_ERROR;
    }

    public void interpretUniversalCycleSoakResponse(RBCycleSoakRequestResponse cycleSoakRequestResponse) {

        // Array index i maps to station i + 1. A missing RBFlow is created before the cycle
        // minutes are stored, so soakMinutes must be at least as long as cycleMinutes. Nothing is
        // persisted here.
        for(int i = 0; i < cycleSoakRequestResponse.cycleMinutes.length; i ++)
        {
            RBStation station = programController.get().getStationWithNumber(i + 1);
            if(station != null)
            {
                if(station.getFlow() == null)
                {
                    station.setFlow(new RBFlow());
                }
                station.getFlow().cycleMinutes = cycleSoakRequestResponse.cycleMinutes[i];
                station.getFlow().soakMinutes = cycleSoakRequestResponse.soakMinutes[i];
            }
        }
    }

    public void interpretUniversalFlowSensorDataResponse(RBFlowSensorDataRequestResponse flowSensorDataRequestResponse) {
        // Only stations that already have an RBFlow receive flowLearned; unlike the cycle-soak
        // handler, no RBFlow is created here. The controller-wide sensor settings below are copied
        // unconditionally.
        for(int i = 0; i < flowSensorDataRequestResponse.flowLearnedByStation.length; i ++)
        {
            RBStation station = programController.get().getStationWithNumber(i + 1);
            if(station != null)
            {
                RBFlow flow = station.getFlow();
                if(flow != null)
                {
                    flow.flowLearned = flowSensorDataRequestResponse.flowLearnedByStation[i];
                }
            }
        }

        //set the additional sensor data
        programController.get().flowHighAction = flowSensorDataRequestResponse.flowHighAction;
        programController.get().flowLowAction = flowSensorDataRequestResponse.flowLowAction;
        programController.get().flowSensorType = flowSensorDataRequestResponse.flowSensorType;
        programController.get().flowLowThreshold = flowSensorDataRequestResponse.flowLowThreshold;
        programController.get().flowHighThreshold = flowSensorDataRequestResponse.flowHighThreshold;
        programController.get().flowHighSettleTime = flowSensorDataRequestResponse.flowHighSettle;
        programController.get().flowLowSettleTime = flowSensorDataRequestResponse.flowLowSettleTime;
        programController.get().flowSensorKFactor = flowSensorDataRequestResponse.flowSensorKFactor;
        programController.get().flowSensorOffset = flowSensorDataRequestResponse.flowSensorOffset;
    }

    public void interpretUniversalFrequencyResponse(RBFrequencyResponse frequencyResponse) {

        try
        {
            //only go as far as the programs that are available, don't process any more
            for(int int0 = 0; int0 < programController.get().getType().getMaximumAvailablePrograms(); int0++)
            {
                RBProgram program = programController.get().getProgramWithNumber(int0 + 1);
                if(program != null)
                {
                    // Values equal to 1 become true and any other value false. Example: {1,0,1}
                    // gives {true,false,true}. The array length follows the response.
                    boolean [] tempCustomDays = new boolean [frequencyResponse.customDays[int0].length];
                    for(int int1 = 0; int1 < tempCustomDays.length; int1++)
                    {
                        tempCustomDays[int1] = (frequencyResponse.customDays[int0][int1] == 1);
                    }
                    program.getFrequency().setCustomDays(tempCustomDays);
                    program.getFrequency().setCyclicDays(frequencyResponse.cycleDays[int0]);
                    // cycleCounts fills days remaining, and forValueUniversal decodes the
                    // Universal type code. None of these changes is persisted here.
                    program.getFrequency().setDaysRemaining(frequencyResponse.cycleCounts[int0]);
                    RBFrequency.FrequencyType type = RBFrequency.FrequencyType.forValueUniversal(frequencyResponse.cycleTypes[int0]);
                    program.getFrequency().setType(type);
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("ESPMESIPProcess", ex.getMessage());
        }
    }

    public void interpretUniversalScheduleResponse(RBRuntimeStartTimeResponse startTimeRequestResponse, RBFrequencyResponse frequencyResponse, RBSeasonalAdjustResponse seasonalAdjustResponse) {
        try {

            // The rain sensor is active when the response reports 0, matching the inverted flag of
            // the global page. The rain delay becomes the snooze value.
            programController.get().setRainSensor((seasonalAdjustResponse.rainSensor == 0));
            programController.get().setSnooze(seasonalAdjustResponse.rainDelay);

            //only go as far as the programs that are available, don't process any more
            for (int int0 = 0; int0 < programController.get().getType().getMaximumAvailablePrograms(); int0++) {
                RBProgram program = programController.get().getProgramWithNumber(int0 + 1);
                if (program != null) {
                    boolean[] tempCustomDays = new boolean[frequencyResponse.customDays[int0].length];
                    for (int int1 = 0; int1 < tempCustomDays.length; int1++) {
                        tempCustomDays[int1] = (frequencyResponse.customDays[int0][int1] == 1);
                    }
                    program.getFrequency().setCustomDays(tempCustomDays);
                    program.getFrequency().setCyclicDays(frequencyResponse.cycleDays[int0]);
                    program.getFrequency().setDaysRemaining(frequencyResponse.cycleCounts[int0]);
                    RBFrequency.FrequencyType type = RBFrequency.FrequencyType.forValueUniversal(frequencyResponse.cycleTypes[int0]);
                    program.getFrequency().setType(type);

                    program.setSeasonalAdjust(seasonalAdjustResponse.seasonalAdjust[int0]);

                    //adding in the start times from the current page to the current program
                    for (int int1 = 0; int1 < startTimeRequestResponse.startTimes[int0][0].length; int1++) {
                        int candidateStartTime = startTimeRequestResponse.startTimes[int0][0][int1];
                        RBStartTime startTime = program.getStartTimes().get(int1);
                        candidateStartTime = RBProgram.isValidStartTime(candidateStartTime) ? candidateStartTime : RBProgram.START_OFF;
                        startTime.setMinutesFromMidnight(candidateStartTime);
                    }

                    //update program in database
                    ProgramRBDataSource programRBDataSource = new ProgramRBDataSource();
                    // The program row is saved before the station-program pass below, so its
                    // frequency, seasonal adjust and start times persist even if a later step
                    // throws.
                    programRBDataSource.updateProgram(program);

                    //This page represents a single program, so make sure to add the runTime to each array
                    ArrayList<RBStation> stations = programController.get().getStations();
                    // Guarantees a station program, created with run time 0, for every station in
                    // getStations(). The run-time loop below relies on this to get a non-null
                    // entry for those stations.
                    for (int int1 = 0; int1 < stations.size(); int1++) {
                        long stationId = stations.get(int1).getId();

                        //If we don't have the station program, we're going to create a new version and add it to the program
                        RBStationProgram stationProgram = program.getStationProgramForStationId(stationId);
                        if (stationProgram == null) {
                            stationProgram = stationProgramRBDataSource.createStationProgram(stationId, program.getId(), 0);
                            program.getStationProgramList().add(stationProgram);
                        }
                    }

                    //iterate over run times
                    for(int int1 = 0; int1 < startTimeRequestResponse.runTimes[int0].length; int1++)
                    {
                        // Run-time index j maps to station j + 1. Stations the controller lacks
                        // are skipped.
                        RBStation station = (programController.get()).getStationWithNumber(int1 +1);
                        if(station != null)
                        {
                            RBStationProgram stationProgram = program.getStationProgramForStationId(station.getId());

                            //Add in the information for the run time, divided by 60
                            stationProgram.setRunTime(startTimeRequestResponse.runTimes[int0][int1] / 60);

                            //if this is greater than 0, we can assume this station has actual run times.
                            if(startTimeRequestResponse.runTimes[int0][int1] > 0 || programController.get().getType().isESP2WIRE())
                            {
                                station.setEnabled(true);
                                stationRBDataSource.updateStation(station);
                            }

                            stationProgramRBDataSource.updateStationProgram(stationProgram);
                        }
                    }
                }
            }

        }
        catch(Exception ex)
        {
            Log.e("ESPMESIPProcess", ex.getMessage());
        }
    }

    public void interpretUniversalSeasonalAdjustResponse(RBSeasonalAdjustResponse seasonalAdjustResponse) {
        try
        {
            // Program numbers run from 1 to the type's maximum, taking seasonalAdjust[n − 1]. A
            // response array shorter than that maximum throws, which is logged after the earlier
            // programs are set.
            for(int int0 = 0; int0 < programController.get().getType().getMaximumAvailablePrograms(); int0++)
            {
                RBProgram program = programController.get().getProgramWithNumber(int0 + 1); //note a RB program indexes from 1 to 4 not 0 to 3
                if(program != null)
                    program.setSeasonalAdjust(seasonalAdjustResponse.seasonalAdjust[int0]);
            }

            //update the rain delay as well
            (programController.get()).setSnooze(seasonalAdjustResponse.rainDelay);
        }
        catch(Exception ex)
        {
            Log.e("ESPMESIPProcess", ex.getMessage());
        }
    }

    /**
     * Uses the controller passed in, not the weak reference. It handles a block of 25 stations,
     * startIndex + 1 through startIndex + 25.
     */
    public void interpretUniversalStationFlowResponse(RBProgramBasedController programBasedController, RBStationFlowRequestResponse flowRequestResponse)
    {
        int index = flowRequestResponse.startIndex;
        for(int i = index; i < index + 25; i++)
        {
            RBStation station = programBasedController.getStationWithNumber(i + 1);
            if(station != null)
            {
                // flowRates is read at the absolute index i, not i − startIndex, so it must hold
                // at least startIndex + 25 entries. Example: startIndex 25 reads indexes 25–49 for
                // stations 26–50.
                float flowRate = flowRequestResponse.flowRates[i];
                RBFlow flow = station.getFlow();
                // Stations without an RBFlow are skipped. The same rate is stored both as the
                // current flow rate and as the expected flow.
                if(flow != null)
                {
                    flow.flowRate = flowRate;
                    flow.setExpectedFlow(flowRate);
                }
            }

        }
    }
}
