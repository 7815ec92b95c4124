/*
 * Holds a controller's settings: password, date and time, location, lockout limits, firmware
 * versions, network info and access point config. Besides getters and setters, it turns the stored
 * date and minute-of-day time into locale-formatted strings. It also reads the stick firmware
 * version string from networkInfo to decide which features the stick supports. Those checks
 * compare either an integer form, major * 100 + minor, or a float form of that version against
 * fixed thresholds. networkInfo must be set before any of them is called.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.utilities.StringUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RBControllerInfo extends RBDataModel {

    /**
     * Threshold for isStickSupportsConsecutiveQueue, compared against the float form of the stick
     * version.
     */
    public static float MIN_STICK_FW_FOR_SERVER_LOAD = 1.41f;

    public long controllerId;
    public String password;
    /**
     * Read as epoch milliseconds by getDateAsDateTime through longValue.
     */
    public BigInteger date;
    /**
     * Treated by getTimeString as minutes since midnight.
     */
    public long time;
    public String city;
    public String zipCode;
    public String countryCode;
    public int lockoutTries;
    public int lockoutTimeout;
    public int majorFirmwareVersion;
    public int minorFirmwareVersion;
    public int blMajorFirmwareVersion;
    public int blMinorFirmwareVersion;
    /**
     * Supplies the stick version string that each stick feature check reads.
     */
    public RBNetworkInfo networkInfo;
    public RBAccessPointConfig accessPointConfig;
    
    public RBControllerInfo() {
    }

    public long getControllerId() {
        return controllerId;
    }

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public BigInteger getDate() {
        return date;
    }

    public void setDate(BigInteger date) {
        this.date = date;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Builds today's date with the stored time of day and formats it. The result depends on the
     * current date, the default locale and the time format pattern.
     */
    public String getTimeString() {
        // Truncates time to int and splits it, e.g. 615 gives 10 hours and 15 minutes.
        int minutes = (int)getTime();
        int hours = minutes / 60;
        minutes = minutes % 60;

        LocalDateTime currentLdt = LocalDateTime.now();
        // Extract the date components from currentLdt and use them in the new LocalDateTime
        int year = currentLdt.getYear();
        Month month = currentLdt.getMonth();
        int day = currentLdt.getDayOfMonth();

        LocalDateTime newLdt;
        try {
            // Only today's date is kept. A time of 1500 gives hour 25 and a negative time gives
            // negative minutes, and both throw and take the fallback below.
            newLdt = LocalDateTime.of(year, month, day, hours, minutes);
        } catch (DateTimeException e) {
            // Handle invalid hours or minutes by using current time
            newLdt = LocalDateTime.of(year, month, day, currentLdt.getHour(), currentLdt.getMinute());
        }

        // The pattern comes from StringUtils.getTimeFormat, and locale-dependent text uses the
        // default locale.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(com.zaltatro.rainbirdlib.utilities.StringUtils.getTimeFormat()).withLocale(Locale.getDefault());
        return newLdt.format(formatter);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getLockoutTries() {
        return lockoutTries;
    }

    public void setLockoutTries(int lockoutTries) {
        this.lockoutTries = lockoutTries;
    }

    public int getLockoutTimeout() {
        return lockoutTimeout;
    }

    public void setLockoutTimeout(int lockoutTimeout) {
        this.lockoutTimeout = lockoutTimeout;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public RBNetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(RBNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public RBAccessPointConfig getAccessPointConfig() {
        return accessPointConfig;
    }

    public void setAccessPointConfig(RBAccessPointConfig accessPointConfig) {
        this.accessPointConfig = accessPointConfig;
    }

    public DateTime getDateAsDateTime() {
        // date must be non-null. withMillis sets the whole instant, so the result is exactly date
        // milliseconds in the default zone, e.g. 0 gives the epoch.
        return new DateTime().withTimeAtStartOfDay().withMillis(getDate().longValue());
    }

    public String getDateString() {
        Locale locale = Locale.getDefault();
        // Uses Joda's medium date style, so the layout follows the default locale.
        org.joda.time.format.DateTimeFormatter dateFormatter = DateTimeFormat.mediumDate().withLocale(locale);
        return getDateAsDateTime().toString(dateFormatter);
    }

    private boolean isInDaylightSavingTime() {
        TimeZone tz = TimeZone.getTimeZone(TimeZone.getDefault().getID());
        Calendar c = Calendar.getInstance(tz);
        // True when the default zone currently applies a nonzero daylight offset.
        return c.get(Calendar.DST_OFFSET) != 0;
    }

    /**
     * networkInfo must be non-null, since only NumberFormatException is caught. A null stick
     * version or any parse failure gives 0.
     */
    private int stickFirmwareInt() {
        try {
            if (networkInfo.getStickVersion() != null){
                // Reads the first "major.minor" as major * 100 + minor, so "0.26" becomes 26,
                // "1.26" becomes 126 and "v2.5" becomes 205; other strings keep only their digits.
                Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)").matcher(networkInfo.getStickVersion());
                if (matcher.find()) {
                    return Integer.parseInt(matcher.group(1)) * 100 + Integer.parseInt(matcher.group(2));
                }
                // E.g. "v7" gives 7. A string with no digits becomes empty, fails to parse and
                // ends in 0, as does a digit run too long for an int.
                return Integer.parseInt(networkInfo.getStickVersion().replaceAll("[^0-9]", ""));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Keeps the last major.minor match, e.g. "1.41 rev 2.10" gives 2.1. No match, a null version
     * or a parse failure gives 0, and networkInfo must be non-null.
     */
    public float stickFirmwareFloat() {
        float version = 0;
        try {
            if (networkInfo.getStickVersion() != null){
                Pattern pattern = Pattern.compile("\\d+\\.\\d+");
                Matcher matcher = pattern.matcher(networkInfo.getStickVersion());

                while (matcher.find()) {
                    version = Float.parseFloat(matcher.group());
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    public boolean isStickSupportsPermanentHotspot() {
        // Compares against the integer form, so "1.26" giving 126 and "2.5" giving 205 pass.
        return (stickFirmwareInt() > 25);
    }

    public boolean isStickSupportsGetSettings() {
        // Uses the same integer threshold as the hotspot check, so "0.26" and later pass.
        return (stickFirmwareInt() > 25);
    }

    public boolean isStickSupportsConsecutiveQueue() {
        // "1.41" equals the threshold and fails, while "1.5" reads as 1.5 and passes, though its
        // integer form would be 105.
        return (stickFirmwareFloat() > MIN_STICK_FW_FOR_SERVER_LOAD);
    }

    public boolean isSupportingWatersense() {
        // Shares the integer threshold of 25 with the two checks above.
        return (stickFirmwareInt() > 25);
    }

}
