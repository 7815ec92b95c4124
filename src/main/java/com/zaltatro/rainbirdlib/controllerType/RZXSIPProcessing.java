/*
 * Builds hex SIP command strings from a controller's stations and parses schedule responses back
 * into those station objects. The command builder and the parser use the same layout: run time,
 * six start times in ten-minute steps, a frequency type sent as its enum position, custom days,
 * cyclic days, and a last byte whose bit 7 is the sensor flag. interpretScheduleResponse pulls
 * "data" from the JSON and hands it to interpretScheduleResponseString. That method returns ACK or
 * NAK from the header, treats a short station-0 page as the global rain-sensor page, and otherwise
 * decodes a station page and saves it.
 */
package com.zaltatro.rainbirdlib.controllerType;

import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class RZXSIPProcessing implements ControllerSIPProcessingInterface {
    private static final String TAG = RZXSIPProcessing.class.getSimpleName();

    /**
     * Held weakly, so this object does not keep the controller alive; callers must keep it
     * reachable, because each method dereferences get() directly.
     */
    private final WeakReference<RBController> controller;

    public RZXSIPProcessing(RBController controller) {
        super();
        this.controller = new WeakReference<>(controller);
    }

    @Override
    public String createGetScheduleCommand(int stationNumber) {
        // Station number goes in one byte after a "00" byte, e.g. station 12 gives code + "00" +
        // "0C".
        return SIPCommandKeys.RETRIEVE_SCHEDULE_REQUEST.getCode() + "00" +
                String.format("%02X", stationNumber);
    }

    /**
     * Creates the proper sip command from a station and a controller
     * @param zoneNumber int: zone number
     */
    public String createSetScheduleCommand(int zoneNumber) {
        StringBuilder command = new StringBuilder(SIPCommandKeys.SET_SCHEDULE.getCode());

        // Looks the station up by list position, so zoneNumber is 1-based and the list must be in
        // zone order; the cast requires RZX station objects.
        RBRZXStation station = (RBRZXStation) controller.get().getStations().get(zoneNumber-1);

        command.append(String.format("%04X", station.getStationNumber()));
        //runtime
        command.append(String.format("%02X", station.getRunTime() & 0xFF));

        //Start Times
        for (RBStartTime st : station.getStartTimes()) {
            // Start times go in ten-minute steps and integer division drops the rest: 395 minutes
            // becomes 39, or "27". The parser multiplies back to 390.
            command.append(String.format("%02X",st.getMinutesFromMidnight() / 10));
        }

        //Frequency
        int frequencyNumberMapping = 0;
        // Counts the enum position of the station's type, so enum order is part of the wire
        // format; the parser reverses it with values()[n].
        for (RBFrequency.FrequencyType type: RBFrequency.FrequencyType.values()) {
            if (type == station.getFrequency().getType()) {
                break;
            }
            frequencyNumberMapping++;
        }

        command.append(String.format("%02X", frequencyNumberMapping));
        command.append(BitParsingUtility.booleanArrayToHexString(station.getFrequency().getCustomDays()));
        command.append(String.format("%02X", station.getFrequency().getCyclicDays()));

        //Days Remaining + Sensor Enabled
        int daysRemaining = station.getFrequency().getDaysRemaining();
        // A negative int would format as eight hex digits ("FFFFFFFF" for -1) and break the
        // fixed-width layout, so it is clamped to 0.
        if (daysRemaining < 0) {
            daysRemaining = 0;
        }
        // Bit 7 carries the sensor flag, so 5 days with the sensor on is sent as 0x85 ("85"), and
        // with it off as "05"; the else clears any bit 7 a count above 127 would bring.
        if (station.isSensorEnabled()) {
            daysRemaining = daysRemaining | (1 << 7);
        } else {
            daysRemaining = daysRemaining & (~(1<<7));
        }
        command.append(String.format("%02X", daysRemaining));

        return command.toString();
    }

    /**
     * Example: three available programs and an adjust of 100 give code + "FF" + "0064" + "0064" +
     * "0064". The same value is also stored on the first enabled stations, one per slot.
     */
    public String createSetZonesSeasonalAdjustFactorCommand() {
        StringBuilder command = new StringBuilder(SIPCommandKeys.SET_ZONES_SEASONAL_ADJUST_FACTOR.getCode());
        command.append(String.format("%02X", 255));

        RBController controller = this.controller.get();
        int seasonalAdjust = controller.getSeasonalAdjust();

        ArrayList<RBStation> stations = controller.getEnabledStations();
        for (int i = 0; i < controller.getType().getMaximumAvailablePrograms(); i++) {
            // With fewer enabled stations than slots, the extra slots are still written but no
            // station is updated.
            if (i < stations.size()) {
                stations.get(i).setSeasonalAdjust(seasonalAdjust);
            }
            command.append(String.format("%04X", seasonalAdjust));
        }

        return command.toString();
    }

    public WeakReference<RBController> getController() {
        return controller;
    }

    @Override
    public QueueCommandResponse interpretCurrentQueueResponse(JSONObject JSONResponse) {
        return null;
    }

    @Override
    public FollowOrError interpretScheduleResponse(JSONObject JSONResponse) {
        // If "data" is missing, an empty string is passed on. The substring call then throws, the
        // exception is caught, and the result is BAD_RETURN.
        String response = "";
        try {
            response = JSONResponse.getString("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return interpretScheduleResponseString(response);
    }

    /**
     * Reads byte 0 as the header, skips byte 1, takes byte 2 as the station number, and treats
     * everything from character 6 on as data; any exception yields BAD_RETURN.
     */
    public FollowOrError interpretScheduleResponseString(String response) {
        try {

            String header = response.substring(0,2);
            // An unknown header maps to null and falls through to page parsing.
            SIPCommandKeys key = SIPCommandKeys.codeToCommand.get(header);

            if (key == SIPCommandKeys.NOT_ACKNOWLEDGE_RESPONSE){
                return FollowOrError.NAK;
            }

            if (key == SIPCommandKeys.ACKNOWLEDGE_RESPONSE){
                return FollowOrError.ACK;
            }

            String stationHex = response.substring(4,6);
            int stationNumber = Integer.valueOf(stationHex, 16);

            // A full station page needs 28 hex characters: 6 for the header bytes plus 11 data
            // bytes, sections 0 to 10.
            if (response.length() < 28 && stationNumber != 0) {
                return FollowOrError.BAD_RETURN;
            }

            if (stationNumber == 0 &&response.length() < 28) {
                //global page response
                int data = Integer.valueOf(response.substring(6,8), 16);
                // A data byte of "00" sets the rain sensor to true; any other value, e.g. "80",
                // sets it to false.
                controller.get().setRainSensor(data==0);
                //we return here because nothing needs to be done
                return FollowOrError.NO_ERROR;
            }

            stationNumber = Integer.valueOf(stationHex, 16);

            //Find correct station
            RBRZXStation station = null;
            // Matches by station number rather than list position; an unknown number returns
            // NO_ERROR and changes nothing.
            for (RBStation s :controller.get().getStations()) {
                if (s.getStationNumber() == stationNumber) {
                    station = (RBRZXStation) s;
                    break;
                }
            }

            if (station == null) {
                return FollowOrError.NO_ERROR;
            }

            //get the data
            String data = response.substring(6);

            // Walks the data one byte (two characters) at a time, with section as the byte index;
            // bytes past section 10 are read but ignored.
            for (int i = 0; i < data.length(); i+=2) {
                String part = data.substring(i,i+2);

                int section = i/2;
                if (section == 0) {
                    //run time
                    String byteToParse = part;
                    int runTime = Integer.valueOf(byteToParse, 16);
                    // A positive run time only switches the station on; zero never switches it off
                    // here.
                    if (runTime > 0) {
                        station.setEnabled(true);
                    }
                    station.setRunTime(runTime);
                    station.setScheduledRunTime(runTime);

                } else if (section > 0 && section < 7) {
                    //start times
                    String byteToParse = part;
                    // Sections 1 to 6 fill the station's first six start times, so its list must
                    // hold at least six; "27" is 39, or 390 minutes.
                    int minutesFromMidnight = Integer.valueOf(byteToParse, 16) * 10;
                    if (minutesFromMidnight != RBRZXStation.START_OFF) {
                        station.setEnabled(true);
                    }
                    station.getStartTimes().get(section-1).setMinutesFromMidnight(minutesFromMidnight);
                } else if (section == 7) {
                    //frequency type
                    String byteToParse = part;
                    int freqTypeMapping = Integer.valueOf(byteToParse, 16);
                    // The byte is used as an enum index; a value past the last constant throws and
                    // the page returns BAD_RETURN.
                    RBFrequency.FrequencyType type = RBFrequency.FrequencyType.values()[freqTypeMapping];
                    station.getFrequency().setType(type);
                } else if (section == 8) {
                    //custom days
                    String byteToParse = part;
                    boolean[] customDays = BitParsingUtility.getDaysSetBoolArrayFromHex(byteToParse);
                    station.getFrequency().setCustomDays(customDays);
                } else if (section == 9) {
                    //cyclic days
                    String byteToParse = part;
                    int cyclicDays = Integer.valueOf(byteToParse, 16);
                    station.getFrequency().setCyclicDays(cyclicDays);
                } else if (section == 10) {
                    //days remaining and is sensor enabled
                    String byteToParse = part;
                    // For "85" this is 133; if bit 7 is reported set, the mask leaves 5 days and
                    // the sensor flag is true.
                    int daysRemaining = Integer.valueOf(byteToParse, 16);

                    Integer[] setBits = BitParsingUtility.getCurrentlySetBits(byteToParse);

                    boolean sensorEnabled = false;
                    for (int bit : setBits) {
                        if (bit == 7) {
                            daysRemaining = daysRemaining & ~(1<<7);
                            sensorEnabled = true;
                            break;
                        }
                    }

                    station.setSensorEnabled(sensorEnabled);

                    // Saving happens only at section 10, which the 28-character check guarantees
                    // for every accepted station page; earlier sections already changed the
                    // in-memory station.
                    station.getFrequency().setDaysRemaining(daysRemaining);
                    //once we reach this, we can assemble the values
                    new StationRBDataSource().updateStation(station);
                }
            }

        } catch (Exception e) {
            // Any parse failure is logged here, and the method returns BAD_RETURN.
            e.printStackTrace();
            return FollowOrError.BAD_RETURN;
        }
        return FollowOrError.NO_ERROR;
    }
}
