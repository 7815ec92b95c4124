/*
 * Turns the key-value data of a push notification into a two-element array of title and detail
 * text. Every value arrives as a string and is parsed up front, with defaults for missing keys,
 * and the "mac" value then picks the controller whose name and stations fill the text. The "type"
 * value chooses which string resources are formatted, and dates are shown in the device time zone
 * and locale. A controller that is not found yields two empty strings, while any exception during
 * parsing or formatting yields null.
 */
package notifications;

import android.content.Context;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.utilities.ArrayUtilities;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import java.util.Locale;
import java.util.Map;

public abstract class NotificationTextBuilder {
    /**
     * Callers must tell three outcomes apart: null after an exception, two empty strings when no
     * controller matches, and a title and detail pair otherwise. Each value in map must be a
     * String, since the casts below throw a ClassCastException for anything else, which the catch
     * turns into null.
     */
    public static String[] buildNotificationContent(Map map, Context applicationContext) {
        try {
            String type = map.containsKey("type") ? (String) map.get("type") : "";
            String mac = map.containsKey("mac") ? (String) map.get("mac") : "";
            // A mac longer than RBController.MAC_LENGTH is looked up as a duplicate stick,
            // otherwise as a normal stick; a missing mac matches no controller (one not yet set up
            // stores an empty mac).
            RBController controllerForDupeStick = mac.isEmpty() ? null : mac.length() > RBController.MAC_LENGTH ? ControllerManager.getInstance().controllerForDupeStick(mac) : ControllerManager.getInstance().controllerForStick(mac);
            // The server sends the date in seconds
            long dateMillis = map.containsKey("date") ? Long.valueOf((String) map.get("date")) * 1000L : 0L;
            // A non-numeric "date", "station", "hours", "percent" or "runtime" value throws a
            // NumberFormatException here or on the lines around, which the catch turns into null.
            // A missing "station" gives 0, not -1, so the flow alarms then take their per-station
            // text.
            int stationNumber = map.containsKey("station") ? Integer.parseInt((String) map.get("station")) : 0;
            int[] stations = map.containsKey("stations") ? ArrayUtilities.stringToIntArray((String) map.get("stations")) : ArrayUtilities.stringToIntArray("");
            int[] masterStations = map.containsKey("master") ? ArrayUtilities.stringToIntArray((String) map.get("master")) : ArrayUtilities.stringToIntArray("");
            String signal = map.containsKey("signal") ? (String) map.get("signal") : "";
            int hours = map.containsKey("hours") ? Integer.parseInt((String) map.get("hours")) : 0;
            int percent = map.containsKey("percent") ? Integer.parseInt((String) map.get("percent")) : 0;
            int runtime = map.containsKey("runtime") ? Integer.parseInt((String) map.get("runtime")) : 0;
            // Only the seasonal adjust text uses this language code, which falls back to "en" when
            // the resource lookup gives null.
            String string = applicationContext.getString(R.string.lang);
            String language = string == null ? "en" : string;
            // Checked only after all parsing, so a malformed value still produces null even when
            // no controller matches.
            if (controllerForDupeStick == null) {
                return new String[]{"", ""};
            }
            String name = controllerForDupeStick.getName();
            String detail = "";
            String formattedDate;
            String stationName;
            switch (type) {
                case "clockKey":
                    return new String[]{applicationContext.getString(R.string.clockKey), applicationContext.getString(R.string.clockKeyDetails, name)};
                case "controllerCheckKey":
                    // The instant is set from dateMillis and moved from UTC into the default zone,
                    // then formatted in the locale's medium date-time style. For example a "date"
                    // of "1700000000" becomes 1,700,000,000,000 ms, and a missing date shows the
                    // epoch in local time.
                    formattedDate = new DateTime().withZone(DateTimeZone.UTC).withMillis(dateMillis).withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.mediumDateTime());
                    return new String[]{applicationContext.getString(R.string.controllerCheckKey), applicationContext.getString(R.string.controllerCheckKeyDetails, name, formattedDate)};
                case "flowHighAlarmKey":
                    formattedDate = new DateTime().withZone(DateTimeZone.UTC).withMillis(dateMillis).withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.mediumDateTime());
                    // A negative station number selects the text without a zone; a station number
                    // with no matching station is shown as the unknown-station text.
                    if (stationNumber > -1) {
                        stationName = applicationContext.getString(R.string.unknownStation);
                        RBStation highFlowStation = controllerForDupeStick.getStationWithNumber(stationNumber);
                        if (highFlowStation != null) {
                            stationName = highFlowStation.getName();
                        }
                        return new String[]{applicationContext.getString(R.string.flowHighAlarmKey), applicationContext.getString(R.string.flowHighAlarmKeyDetails, name, stationName, formattedDate)};
                    }
                    return new String[]{applicationContext.getString(R.string.flowHighAlarmKey), applicationContext.getString(R.string.flowHighAlarmKeyDetailsNoZone, name, formattedDate)};
                case "flowLowAlarmKey":
                    formattedDate = new DateTime().withZone(DateTimeZone.UTC).withMillis(dateMillis).withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.mediumDateTime());
                    if (stationNumber > -1) {
                        stationName = applicationContext.getString(R.string.unknownStation);
                        RBStation lowFlowStation = controllerForDupeStick.getStationWithNumber(stationNumber);
                        if (lowFlowStation != null) {
                            stationName = lowFlowStation.getName();
                        }
                        return new String[]{applicationContext.getString(R.string.flowLowAlarmKey), applicationContext.getString(R.string.flowLowAlarmKeyDetails, name, stationName, formattedDate)};
                    }
                    return new String[]{applicationContext.getString(R.string.flowLowAlarmKey), applicationContext.getString(R.string.flowLowAlarmKeyDetailsNoZone, name, formattedDate)};
                case "freezeKey":
                    return new String[]{applicationContext.getString(R.string.freezeKey), applicationContext.getString(R.string.freezeKeyDetails, name)};
                case "hotspotKey":
                    return new String[]{applicationContext.getString(R.string.hotspotKey), applicationContext.getString(R.string.hotspotKeyDetails, name)};
                case "irrigationFinishedKey":
                    formattedDate = new DateTime().withZone(DateTimeZone.UTC).withMillis(dateMillis).withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.mediumDateTime());
                    stationName = applicationContext.getString(R.string.unknownStation);
                    // Unlike the flow alarms there is no station-number check here, so a missing
                    // or unmatched station shows the unknown-station text.
                    RBStation finishedStation = controllerForDupeStick.getStationWithNumber(stationNumber);
                    if (finishedStation != null) {
                        stationName = finishedStation.getName();
                    }
                    // A runtime of -1 selects the shorter text without runtime and date; a missing
                    // runtime is 0 and takes the full text.
                    if (runtime == -1) {
                        detail = applicationContext.getString(R.string.irrigationFinishedKeyDetailsNoRuntime, name, stationName);
                    } else {
                        detail = applicationContext.getString(R.string.irrigationFinishedKeyDetails, name, StringUtils.formatRunTimeSecondsFromServer(runtime), stationName, formattedDate);
                    }
                    return new String[]{applicationContext.getString(R.string.irrigationFinishedKey), detail};
                case "passcodeChangedKey":
                    formattedDate = new DateTime().withZone(DateTimeZone.UTC).withMillis(dateMillis).withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.mediumDateTime());
                    return new String[]{applicationContext.getString(R.string.passcodeChangedKey), applicationContext.getString(R.string.passcodeChangedKeyDetails, name, formattedDate)};
                case "rainDelayKey":
                    // Zero hours, including a missing "hours" key, selects the zero-delay text;
                    // any other count is formatted as days and hours.
                    return hours == 0 ? new String[]{applicationContext.getString(R.string.rainDelayKey), applicationContext.getString(R.string.rainDelayKeyDetailsZero, name)} : new String[]{applicationContext.getString(R.string.rainDelayKey), applicationContext.getString(R.string.rainDelayKeyDetails, name, StringUtils.formatDayHourString(hours))};
                case "rebootKey":
                    // Reboot and two-wire short dates go through spaceChineseDate, so under a
                    // Chinese default locale a space follows the first two characters of the
                    // formatted date.
                    formattedDate = spaceChineseDate(new DateTime().withZone(DateTimeZone.UTC).withMillis(dateMillis).withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.mediumDateTime()));
                    return new String[]{applicationContext.getString(R.string.rebootKey), applicationContext.getString(R.string.rebootKeyDetails, name, formattedDate)};
                case "seasonalAdjustKey":
                    String seasonalDetail;
                    // Three families format the percentage differently: ESP_ME3 and types for
                    // which isISKController or isESP2WIRE holds show it as is with negatives
                    // clamped to 0, program-based types round down to a multiple of 5, and LCR
                    // types round down to a multiple of 10 and then shift by -100. Any other type
                    // gets an empty detail.
                    if (controllerForDupeStick.getType().equals(ControllerType.ESP_ME3) || controllerForDupeStick.getType().isISKController() || controllerForDupeStick.getType().isESP2WIRE()) {
                        if (percent < 0) {
                            percent = 0;
                        }
                        seasonalDetail = applicationContext.getString(R.string.seasonalAdjustKeyDetails, name, StringUtils.formatSeasonalAdjust(language, percent, true));
                    } else if (controllerForDupeStick.getType().isProgramBased()) {
                        // For example 37 becomes 35, 40 stays 40, and 3 or any negative value
                        // becomes 5.
                        int roundedPercent = percent < 5 ? 5 : percent - (percent % 5);
                        seasonalDetail = applicationContext.getString(R.string.seasonalAdjustKeyDetails, name, StringUtils.formatSeasonalAdjust(language, roundedPercent, false));
                    } else {
                        if (!controllerForDupeStick.getType().isInLCRSeries()) {
                            seasonalDetail = "";
                        } else {
                            // For example 57 rounds to 50 and is passed as -50, 130 is passed as
                            // 30, and anything below 10 is passed as -90.
                            int roundedLcrPercent = percent < 10 ? 10 : percent - (percent % 10);
                            seasonalDetail = applicationContext.getString(R.string.seasonalAdjustKeyDetails, name, StringUtils.formatSeasonalAdjust(language, roundedLcrPercent - 100, true));
                        }
                    }
                    return new String[]{applicationContext.getString(R.string.seasonalAdjustKey), seasonalDetail};
                case "solenoidKey":
                    // A non-empty master list wins over any station list; with neither, detail
                    // stays empty.
                    if (masterStations.length > 0) {
                        detail = applicationContext.getString(R.string.masterValve);
                    } else if (stations.length == 1) {
                        RBStation solenoidStation = controllerForDupeStick.getStationWithNumber(stations[0]);
                        if (solenoidStation != null) {
                            detail = applicationContext.getString(R.string.stationFS, solenoidStation.getName());
                        } else {
                            detail = applicationContext.getString(R.string.unknownStation);
                        }
                    } else if (stations.length > 1) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(applicationContext.getString(R.string.stationsLC));
                        for (int number : stations) {
                            RBStation listedStation = controllerForDupeStick.getStationWithNumber(number);
                            if (listedStation != null) {
                                builder.append(listedStation.getName());
                            } else {
                                builder.append(number);
                            }
                            builder.append(", ");
                        }
                        String joined = builder.toString();
                        // Drop the trailing ", " separator
                        detail = joined.substring(0, joined.length() - 2);
                    }
                    // The detail is passed twice as format arguments; the resource decides which
                    // positions it uses.
                    return new String[]{applicationContext.getString(R.string.solenoidKey), applicationContext.getString(R.string.solenoidKeyDetails, name, detail, detail)};
                case "twoWireShortKey":
                    formattedDate = spaceChineseDate(new DateTime().withZone(DateTimeZone.UTC).withMillis(dateMillis).withZone(DateTimeZone.getDefault()).toString(DateTimeFormat.mediumDateTime()));
                    return new String[]{applicationContext.getString(R.string.twoWireShortKey), applicationContext.getString(R.string.twoWireShortDetails, name, formattedDate)};
                case "wifiKey":
                    // Any signal other than "Good", ignoring case, including a missing one, is
                    // reported as poor.
                    return new String[]{applicationContext.getString(R.string.wifiKey), applicationContext.getString(R.string.wifiKeyDetails, name, signal.equalsIgnoreCase("Good") ? applicationContext.getString(R.string.Good) : applicationContext.getString(R.string.Poor))};
                default:
                    // Unknown or missing types still return the generic unrecognized text, since
                    // only a missing controller gives empty strings.
                    return new String[]{applicationContext.getString(R.string.unrecognizedNotification), applicationContext.getString(R.string.unrecognizedNotificationDetails, name)};
            }
        } catch (Exception e) {
            // An exception from a cast, a number parse or a resource format is printed and becomes
            // a null result instead of propagating.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inserts a space after the first two characters only when the default locale's language is
     * "zh"; other languages get the string back unchanged. Under that locale a string shorter than
     * two characters makes substring throw.
     */
    public static String spaceChineseDate(String str) {
        return Locale.getDefault().getLanguage().equals("zh") ? str.substring(0, 2) + " " + str.substring(2) : str;
    }
}
