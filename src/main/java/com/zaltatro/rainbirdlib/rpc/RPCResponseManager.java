/*
 * Turns controller replies into updates on RBController objects and, for stations, programs and
 * firmware, into database or ControllerManager changes. Most handlers read fields from a
 * TunnelSIPResponse's returned-values map and parse them as hex; the others read a JSONObject or
 * the raw JSON string of an RPCResponse. A single lazily created instance is reached through
 * getInstance, though the firmware handler is static. The JSON handlers catch JSONException and
 * print its stack trace.
 */
package com.zaltatro.rainbirdlib.rpc;

import com.google.gson.GsonBuilder;
import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;
import com.zaltatro.rainbirdlib.utilities.JSONResourceReadingUtility;

import org.joda.time.DateTime;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the handling for various ZaltaTro commands
 */
public class RPCResponseManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static RPCResponseManager ourInstance;

    /**
     * Reads the activeStations hex mask from the returned values and copies the station numbers
     * parsed from it into an array sized to the parsed list. Returns null when the map is null,
     * the key is absent or the mask yields no stations.
     */
    public int[] handleStationsActiveResponse(TunnelSIPResponse response) {
        int[] parsedStations = null;
        HashMap<String, String> returnedValues = response.getReturnedValues();
        if (returnedValues != null && returnedValues.containsKey("activeStations")) {
            ArrayList<Integer> temp = null;
            temp = BitParsingUtility.parseBitMask(response.getReturnedValues().get("activeStations"));
            if (!temp.isEmpty()) {
                parsedStations = new int[temp.size()];
                int count = 0;
                for (Integer ignored : temp) {
                    if (temp.get(count) > 0) {
                        parsedStations[count] = temp.get(count);
                        count++;
                    }
                }
            }
        }
        return parsedStations;
    }

    /**
     * Same parse as the TunnelSIPResponse overload, but for a raw reply string: only a string
     * beginning with BF is parsed, with those two prefix characters dropped before the mask is
     * read; anything else gives null.
     */
    public int[] handleStationsActiveResponse(String response) {
        int[] parsedStations = null;
        if (response.startsWith("BF")) {
            ArrayList<Integer> temp = null;
            temp = BitParsingUtility.parseBitMask(response.substring(2));
            if (!temp.isEmpty()) {
                parsedStations = new int[temp.size()];
                int count = 0;
                for (Integer ignored : temp) {
                    if (temp.get(count) > 0) {
                        parsedStations[count] = temp.get(count);
                        count++;
                    }
                }
            }
        }
        return parsedStations;
    }

    private RPCResponseManager() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized RPCResponseManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new RPCResponseManager();
        }
        return ourInstance;
    }

    /**
     * Parses out the firmware version.
     */
    public static void handleFirmwareVersionResponse(RBController controller, JSONObject response) {
        // The version text is read under the firmware-version request code when that key holds a
        // non-null value, otherwise under data; if data is missing too, the JSONException is
        // caught below.
        try {
            String requestKey;
            if (!response.isNull(SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST.getCode())) {
                requestKey = SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST.getCode();
            } else {
                requestKey = "data";
            }
            String versionString = response.getString(requestKey);

            if (!versionString.isEmpty()) {
                String firwmwareMajorVersionString, firwmwareMinorVersionString, bootLoaderMinorVersionString, bootLoaderMajorVersionString;
                int majorVersion = 0, minorVersion = 0, blMajorVersion = 0, blMinorVersion = 0;
                // Each version part is two hex characters: firmware major at indexes 2-3 and minor
                // at 4-5, so a string with 0A14 there gives 10 and 20. Universal-based types other
                // than ESP2WIRE also carry the bootloader major and minor at 12-13 and 14-15.
                if (controller.getType().isUniversalBased()) {
                    firwmwareMajorVersionString = versionString.substring(2, 4);
                    firwmwareMinorVersionString = versionString.substring(4, 6);
                    majorVersion = Integer.parseInt(firwmwareMajorVersionString, 16);
                    minorVersion = Integer.parseInt(firwmwareMinorVersionString, 16);
                    if (!controller.getType().isESP2WIRE()) {
                        bootLoaderMajorVersionString = versionString.substring(12, 14);
                        bootLoaderMinorVersionString = versionString.substring(14, 16);
                        blMajorVersion = Integer.parseInt(bootLoaderMajorVersionString, 16);
                        blMinorVersion = Integer.parseInt(bootLoaderMinorVersionString, 16);
                    }
                } else {
                    firwmwareMajorVersionString = versionString.substring(2, 4);
                    firwmwareMinorVersionString = versionString.substring(4, 6);
                    majorVersion = Integer.parseInt(firwmwareMajorVersionString, 16);
                    minorVersion = Integer.parseInt(firwmwareMinorVersionString, 16);
                }

                // Set when any stored version number differs, so the controller is only pushed to
                // ControllerManager when something changed.
                Boolean needElgibilityCheck = false;
                RBControllerInfo controllerInfo = controller.getControllerInfo();

                if (majorVersion != controllerInfo.majorFirmwareVersion || minorVersion != controllerInfo.minorFirmwareVersion) {
                    controllerInfo.minorFirmwareVersion = minorVersion;
                    controllerInfo.majorFirmwareVersion = majorVersion;
                    needElgibilityCheck = true;
                }
                // ESP2WIRE skips the bootloader comparison since its bootloader values are never
                // parsed above.
                if (!controller.getType().isESP2WIRE() && (blMajorVersion != controllerInfo.blMajorFirmwareVersion || blMinorVersion != controllerInfo.blMinorFirmwareVersion)) {
                    controllerInfo.blMajorFirmwareVersion = blMajorVersion;
                    controllerInfo.blMinorFirmwareVersion = blMinorVersion;
                    needElgibilityCheck = true;
                }

                if (needElgibilityCheck) {
                    ControllerManager.getInstance().updateController(controller);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses out the setStations
     */
    public void handleAvailableStationsResponse(RBController controller, TunnelSIPResponse response) {
        // setStations is a hex bit mask of the station numbers the controller reports; an absent
        // value or the eight-zero string leaves the stored stations untouched.
        String stationsSet = response.getReturnedValues().get("setStations");
        if (stationsSet != null && !stationsSet.equals("00000000")) {
            ArrayList<Integer> availableStations = BitParsingUtility.parseBitMask(stationsSet);

            ArrayList<RBStation> stations = controller.getStations();

            StationRBDataSource stationRBDataSource = new StationRBDataSource();
            // First pass: each stored station missing from the mask is deleted along with its
            // station-program rows.
            for (RBStation station: stations) {
                if (!availableStations.contains(station.stationNumber)) {
                    stationRBDataSource.deleteStation(station, controller);
                    StationProgramRBDataSource stationProgramRBDataSource = new StationProgramRBDataSource();
                    stationProgramRBDataSource.deleteStationProgramsForStationId(station.getId());
                }
            }


            // Reloading from the database replaces the in-memory list, so the lookups below no
            // longer see the deleted stations.
            stations = stationRBDataSource.getStationsFromParentId(controller.getId(), ControllerManager.getInstance().getTable());
            controller.setStations(stations);

            // Second pass: each mask station with no stored match is created with a localized zone
            // name formatted with its number.
            for (int stationNumber : availableStations) {
                RBStation station = controller.getStationWithNumber(stationNumber);
                if (station == null) {
                    Log.v("RPCResponseManager", "handleAvailableStationsResponse: creating station for: " + stationNumber);
                    String name = String.format(ZaltaTroApplication.getContext().getString(R.string.zone_number), stationNumber);
                    ControllerManager.getInstance().createStationForController(controller, stationNumber,name, false);
                }
            }
        }
    }

    /**
     * Parses out the date stamp
     */
    public void handleDateResponse(RBController controller, TunnelSIPResponse response) {
        // Runs only when the response carries no error. day, month and year are hex, so a day of
        // 1F is 31; the date is built at midnight in the default time zone and stored as epoch
        // milliseconds.
        if (response.getError() == null) {
            HashMap<String, String> responses = response.getReturnedValues();
            int dayOfMonth = Integer.valueOf(responses.get("day"), 16);
            int month = Integer.valueOf(responses.get("month"), 16);
            int year = Integer.valueOf(responses.get("year"), 16);
            DateTime calendarDay = new DateTime(year, month, dayOfMonth, 0, 0);
            controller.getControllerInfo().setDate(BigInteger.valueOf(calendarDay.getMillis()));
        }
    }

    /**
     * Parses out the irrigation state
     */
    public boolean handleIrrigationStateResponse(RBController controller, TunnelSIPResponse response) {
        // True only when the hex irrigationState value equals 1; the controller argument is not
        // read.
        return Integer.valueOf(response.getReturnedValues().get("irrigationState"), 16) == 1;
    }

    /**
     * Parses out the rain delay settings
     */
    public int handleRainDelayResponse(RBController controller, TunnelSIPResponse response) {
        // delaySetting is hex, so 0A stores and returns a snooze of 10.
        int value = Integer.valueOf(response.getReturnedValues().get("delaySetting"), 16);
        controller.setSnooze(value);
        return value;

    }

    /**
     * Parses out the time stamp
     */
    public void handleTimeResponse(RBController controller, TunnelSIPResponse response) {
        // Skipped when the response carries an error. The stored time is minutes since midnight:
        // hour 0E and minute 1E give 14 * 60 + 30 = 870.
        if (response.getError() == null) {
            int hours = Integer.valueOf(response.getReturnedValues().get("hour"), 16);
            int minutes = Integer.valueOf(response.getReturnedValues().get("minute"), 16);
            controller.getControllerInfo().setTime((hours * 60) + minutes);
        }
    }

    /**
     * Parses out the weather adjustments.
     */
    public void handleWeatherAdjustmentSettings(RBController controller, JSONObject response) {
        try {
            // Despite its key, the app sends and reads this as the "correction enabled" flag
            // (LoadEditControllerClass does the same).
            boolean enabled = response.getBoolean("globalDisable");
            // Each set bit in programOptOutMask marks one opted-out program or station, counted
            // from 0.
            Integer[] bitsSet = BitParsingUtility.getCurrentlySetBits(response.getString("programOptOutMask"));
            // Program-based controllers: every program is enabled first, then each set bit below
            // the type's program maximum disables program bit + 1, so bits 0 and 2 turn off
            // programs 1 and 3. All programs are then written back through ProgramRBDataSource;
            // the enabled flag is not read on this path.
            if (controller.getType().isProgramBased()) {
                RBProgramBasedController programBasedController = (RBProgramBasedController) controller;
                ArrayList<RBProgram> programs = programBasedController.getPrograms();
                for (RBProgram program : programs) {
                    program.setWeatherCorrectionEnabled(true);
                }

                for (Integer bitSet : bitsSet) {
                    if (bitSet < programBasedController.getType().getMaximumAvailablePrograms()) {
                        programBasedController.getProgramWithNumber(bitSet + 1).setWeatherCorrectionEnabled(false);
                    }
                }

                for (RBProgram program: programBasedController.getPrograms()) {
                    ProgramRBDataSource programRBDataSource = new ProgramRBDataSource();
                    programRBDataSource.updateProgram(program);
                }

            } else {
                ArrayList<RBStation> stations = controller.getStations();
                boolean weatherCorrection = false;

                // For these two types only the controller-level flag changes: it is true when
                // fewer bits are set than there are stations, whatever enabled holds, and no
                // station is touched.
                if (controller.getType() ==  ControllerType.ST8X_WF2 || controller.getType() ==  ControllerType.ESP_RZXe2) {
                    if (bitsSet.length < stations.size()) {
                        weatherCorrection = true;
                    }
                } else {
                    // Other types: enable every station, then disable each opted-out one; with
                    // four stations and bit 1 set, only station 2 ends disabled.
                    for (int i = 0; i < stations.size(); i++) {
                        stations.get(i).setWeatherCorrectionEnabled(true);
                    }

                    for (Integer bitSet : bitsSet) {
                        //these bits start at 0 for station 1, stations start at 1
                        if (bitSet < stations.size()) {
                            RBStation optOutStation = controller.getStationWithNumber(bitSet + 1);
                            if (optOutStation != null) {
                                optOutStation.setWeatherCorrectionEnabled(false);
                            }
                        }
                    }

                    // The controller flag becomes true only when enabled is set and fewer bits are
                    // set than there are stations; otherwise it stays false.
                    if (enabled) {
                        if (bitsSet.length < stations.size()) {
                            weatherCorrection = true;
                        }
                    }
                }

                controller.setWeatherCorrectionEnabled(weatherCorrection);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses out the wifi params
     */
    public void handleWifiParamResponse(RBController controller, RPCResponse response) {
        // The MAC address and wifi password are saved first because the Gson populate calls below
        // fill the network info and access point config from the same JSON; both saved values are
        // put back right after.
        String originalMacAddress = controller.getControllerInfo().getNetworkInfo().getOriginalMacAddress();
        GsonBuilder networkInfogson = new GsonBuilder();
        JSONResourceReadingUtility.populate(networkInfogson, response.getResult(), RBNetworkInfo.class, controller.getControllerInfo().getNetworkInfo());

        String originalPassword = controller.getControllerInfo().accessPointConfig.wifiPassword;
        GsonBuilder gsonBuilder = new GsonBuilder();
        JSONResourceReadingUtility.populate(gsonBuilder, response.getResult(), RBAccessPointConfig.class, controller.getControllerInfo().getAccessPointConfig());
        controller.getControllerInfo().getAccessPointConfig().setWifiPassword(originalPassword);
        controller.getControllerInfo().getNetworkInfo().setMacAddress(originalMacAddress);

        // A stick ID longer than RBController.MAC_LENGTH marks the MAC check complete; a null or
        // shorter ID leaves the flag as it was.
        String stickId = controller.getControllerInfo().getNetworkInfo().getStickId();

        if (stickId != null) {
            if (stickId.length() > RBController.MAC_LENGTH) {
                controller.getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
            }
        }

        try {
            JSONObject object = new JSONObject(response.getResult());
            RBAccessPointConfig accessPointConfig = controller.getControllerInfo().getAccessPointConfig();

            // wifiSecurity is matched against each SecurityOption value in order and the first
            // match is kept.
            for (RBAccessPointConfig.SecurityOption securityOption: RBAccessPointConfig.SecurityOption.values()) {
                if (securityOption.getValue().equals(object.getString("wifiSecurity"))) {
                    accessPointConfig.setWifiSecurity(securityOption);
                    break;
                }
            }

            // UNKNOWN is applied only when no security value is held after matching, so an earlier
            // value stays in place when the string matches nothing.
            if (accessPointConfig.getWifiSecurity() == null) {
                accessPointConfig.setWifiSecurity(RBAccessPointConfig.SecurityOption.UNKNOWN);
            }

            // apSecurity is matched the same way, with the same UNKNOWN fallback.
            for (RBAccessPointConfig.SecurityOption securityOption: RBAccessPointConfig.SecurityOption.values()) {
                if (securityOption.getValue().equals(object.getString("apSecurity"))) {
                    accessPointConfig.setApSecurity(securityOption);
                    break;
                }
            }

            if (accessPointConfig.getApSecurity() == null) {
                accessPointConfig.setApSecurity(RBAccessPointConfig.SecurityOption.UNKNOWN);
            }

        } catch (JSONException e) {
            // Unparseable JSON or a missing wifiSecurity or apSecurity key sets wifi security to
            // NONE.
            controller.getControllerInfo().getAccessPointConfig().setWifiSecurity(RBAccessPointConfig.SecurityOption.NONE);
            e.printStackTrace();
        }
        // The saved MAC address is put back again after the security parsing.
        controller.getControllerInfo().getNetworkInfo().setMacAddress(originalMacAddress);
    }

    /**
     * Parses out the zipcode
     */
    public void handleZipCodeSettings(RBController controller, JSONObject response) {
        try {
            // Both keys are read before either is stored, so a missing code or country leaves the
            // zip and country codes unchanged.
            String code = response.getString("code");
            String country = response.getString("country");
            controller.getControllerInfo().setZipCode(code);
            controller.getControllerInfo().setCountryCode(country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
