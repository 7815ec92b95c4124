/*
 * Holds one forecast entry for a controller and formats it for display. The time is stored as
 * seconds and turned into a UTC Joda DateTime to get a weekday name. The high and low are stored
 * as doubles and printed as whole degrees. The icon code is mapped to an Android drawable resource
 * through the application context.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.Serializable;

public class RBWeatherData extends RBDataModel implements Serializable {

    private String description;
    private double high;
    private double low;
    private String icon;

    private long controllerId;
    private long dateTime;
    private String countryCode;
    private String zipCode;

    public long getControllerId() {
        return controllerId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getDateTime() {
        return dateTime;
    }

    public DateTime getDateTimeAsDate() {
        // dateTime holds seconds, so it is multiplied by 1000 to get the milliseconds Joda
        // expects; the zone is UTC.
        DateTime date = new DateTime().withZone(DateTimeZone.UTC).withMillis(dateTime * 1000);
        return date;
    }

    public String getDateTimeString() {
        // Returns the weekday of that UTC instant as text in the JVM's default locale.
        return getDateTimeAsDate().dayOfWeek().getAsText();
    }

    public String getDescription() {
        return description;
    }

    public String getForecastString(boolean isCelsius) {
        return getDescription() + "\n" + getFormattedHighLowSlash(isCelsius);
    }

    public String getFormattedHighLow(boolean isCelsius) {
        double useHigh = high;
        double useLow = low;
        // When the flag is true, the stored values pass through (x * 1.8) + 32 before printing, so
        // 20 prints as 68°; when false they print as stored. %.0f rounds to whole degrees.
        if (isCelsius) {
            useHigh = celsiusToFarenheit(high);
            useLow = celsiusToFarenheit(low);
        }
        return String.format("%.0f\u00B0 %.0f\u00B0", useHigh, useLow);
    }

    /**
     * Same values and conversion as getFormattedHighLow, but joined by a slash instead of a space,
     * e.g. 68°/50°.
     */
    public String getFormattedHighLowSlash(boolean isCelsius) {
        double useHigh = high;
        double useLow = low;
        if (isCelsius) {
            useHigh = celsiusToFarenheit(useHigh);
            useLow = celsiusToFarenheit(useLow);
        }
        return String.format("%.0f\u00B0/%.0f\u00B0", useHigh, useLow);
    }

    public double getHigh() {
        return high;
    }

    public String getIcon() {
        // Null is replaced by an empty string and stored, so later calls and getIconAsImageRef
        // never see null.
        if (icon == null) {
            icon = "";
        }
        return icon;
    }

    public int getIconAsImageRef() {
        // Every 'n' in the icon code becomes 'd' before the lookup, e.g. "10n" looks up
        // "weather10d". getIdentifier returns 0 when no drawable has that name, including the
        // empty name used for a blank icon.
        String iconFileName = getIcon().isEmpty() ? "" : "weather" + getIcon().replace("n", "d");
        int iconID = ZaltaTroApplication.getContext().getResources().getIdentifier(iconFileName, "drawable", ZaltaTroApplication.getContext().getPackageName());
        return iconID;
    }

    public double getLow() {
        return low;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    private double celsiusToFarenheit(double degreesIn) {
        double converted = (degreesIn * 1.8) + 32.0;
        return converted;
    }
}
