/*
 * Describes when a station or program waters: a FrequencyType plus its supporting data (cyclic
 * interval, days remaining, a seven-slot weekday mask), along with flow and soil fields.
 * FrequencyType converts to and from two controller integer encodings, and the outer class holds a
 * third mapping pair for the same types. The string getters render labels from the app's string
 * resources, and includesDateComponents decides whether a given calendar day is a watering day.
 */
package com.zaltatro.rainbirdlib.model;

import android.content.Context;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;

import java.io.Serializable;

public class RBFrequency extends RBDataModel implements Serializable {
    private static final String TAG = "RBFrequency";

    /**
     * unitForValue indexes values() by position, which matches each constant's value only because
     * they are declared as 0, 1, 2; any other input throws ArrayIndexOutOfBoundsException.
     */
    public enum RBFlowUnits {
        PER_MINUTE(0),
        PER_HOUR(1),
        NONE(2);

        public int value;

        private RBFlowUnits(int value) {
            this.value = value;
        }

        public static RBFlowUnits unitForValue(int value) {
            return RBFlowUnits.values()[value];
        }
    }

    public enum FrequencyType {
        CUSTOM,
        ODD,
        EVEN,
        CYCLIC,
        ODD_31;

        /**
         * 1 maps to CYCLIC, 2 to ODD, 3 to EVEN; anything else to CUSTOM.
         */
        public static FrequencyType forValue(int value) {
            // The same number means different types across the three encodings: CYCLIC is 1 here
            // and 4 in forValueUniversal, and EVEN is 3 here but 1 in the setter at the end of the
            // outer class.
            FrequencyType type = CUSTOM;
            switch (value) {
                case 1:
                    type = CYCLIC;
                    break;
                case 2:
                    type = ODD;
                    break;
                case 3:
                    type = EVEN;
                    break;
            }
            return type;
        }

        /**
         * Universal Controller Model values to FrequencyType
         */
        public static FrequencyType forValueUniversal(int value) {
            // Unlike forValue, 1 is not CYCLIC here, so an input of 1 falls to CUSTOM.
            FrequencyType type = CUSTOM;
            switch (value) {
                case 2:
                    type = ODD;
                    break;
                case 3:
                    type = EVEN;
                    break;
                case 4:
                    type = CYCLIC;
                    break;
            }
            return type;
        }

        /**
         * CUSTOM and ODD_31 return 0, which forValue reads back as CUSTOM, as ESPMESIPProcessing
         * writes them.
         */
        public int value() {

            int value = 0;
            switch (this) {
                case CYCLIC:
                    value = 1;
                    break;
                case ODD:
                    value = 2;
                    break;
                case EVEN:
                    value = 3;
            }
            return value;
        }

        /**
         * FrequencyType to Universal Controller Model values
         */
        public int valueUniversal() {

            // Inverse of forValueUniversal: CYCLIC, ODD and EVEN each survive a round trip, while
            // CUSTOM and ODD_31 both map to 0 and read back as CUSTOM.
            int value = 0;
            switch (this) {
                case CYCLIC:
                    value = 4;
                    break;
                case ODD:
                    value = 2;
                    break;
                case EVEN:
                    value = 3;
            }
            return value;
        }
    }

    public FrequencyType type;
    public int cyclicDays;
    public int daysRemaining;
    /**
     * Indexed from Sunday at 0 through Saturday at 6; includesDateComponents and
     * getFrequencyString index it directly, so it must hold at least seven entries when type is
     * CUSTOM.
     */
    public boolean[] customDays;
    public long stationId;
    public long programId;
    public int flowRate;
    public int flowUnit;
    /**
     * Each instance gets its own RBSoil from construction.
     */
    public RBSoil soil = new RBSoil();


    /**
     * Returns true as soon as any weekday slot is set; iterating a null customDays throws
     * NullPointerException, so the mask must be set first.
     */
    public boolean customDaySet() {
        for (boolean day : getCustomDays()) {
            if (day) return true;
        }
        return false;
    }

    public boolean[] getCustomDays() {
        return customDays;
    }

    public int getCyclicDays() {
        return cyclicDays;
    }

    public int getDaysRemaining() {
        return daysRemaining;
    }

    /**
     * getFrequencyString
     * <p/>
     * Return a string description of the frequency setting.
     *
     * @return the string description
     */
    public String getFrequencyString() {
        if (this.type == FrequencyType.ODD) {
            return ZaltaTroApplication.getContext().getString(R.string.oddDays);
        } else if (this.type == FrequencyType.EVEN) {
            return ZaltaTroApplication.getContext().getString(R.string.evenDays);
        } else if (this.type == FrequencyType.CUSTOM) {
            // Weekdays are appended with Monday first and Sunday last, even though Sunday sits at
            // index 0 of customDays.
            StringBuilder customFreq = new StringBuilder();
            if (customDays[1]) {
                customFreq.append(ZaltaTroApplication.getContext().getString(R.string.mondaySlash));
            }
            if (customDays[2]) {
                customFreq.append(ZaltaTroApplication.getContext().getString(R.string.tuesdaySlash));
            }
            if (customDays[3]) {
                customFreq.append(ZaltaTroApplication.getContext().getString(R.string.wednesdaySlash));
            }
            if (customDays[4]) {
                customFreq.append(ZaltaTroApplication.getContext().getString(R.string.thursdaySlash));
            }
            if (customDays[5]) {
                customFreq.append(ZaltaTroApplication.getContext().getString(R.string.fridaySlash));
            }
            if (customDays[6]) {
                customFreq.append(ZaltaTroApplication.getContext().getString(R.string.saturdaySlash));
            }
            if (customDays[0]) {
                customFreq.append(ZaltaTroApplication.getContext().getString(R.string.sundaySlash));
            }
            // After joining, at most one slash is trimmed from each end of the text; when no day
            // is set, the no-watering-days label is returned instead.
            if (customFreq.length() > 0) {
                String customString = customFreq.toString();
                if (customString.endsWith("/")) {
                    customString = customString.substring(0, customString.length() - 1);
                }
                if (customString.startsWith("/")) {
                    customString = customString.substring(1);
                }

                return customString;
            } else {
                return ZaltaTroApplication.getContext().getString(R.string.noWateringDays);
            }
        } else {
            // Both CYCLIC and ODD_31 reach this branch, so ODD_31 is also rendered with the
            // every-N-days label filled from cyclicDays.
            return ZaltaTroApplication.getContext().getString(R.string.everyCyclicDays, this.cyclicDays);
        }
    }

    public long getProgramId() {
        return programId;
    }

    /**
     * getSolemStringRepresentation
     *
     * Returns the Solem display string for the frequency type.
     */
    public String getSolemStringRepresentation() {
        // A null type makes the switch throw NullPointerException before this default is used;
        // each constant has its own case below.
        String representation = ZaltaTroApplication.getContext().getString(R.string.perso);

        switch (type) {
            case CYCLIC:
                representation = ZaltaTroApplication.getContext().getString(R.string.periodique);
                break;
            case ODD:
                representation = ZaltaTroApplication.getContext().getString(R.string.impairs);
                break;
            case EVEN:
                representation = ZaltaTroApplication.getContext().getString(R.string.pairs);
                break;
            case CUSTOM:
                representation = ZaltaTroApplication.getContext().getString(R.string.perso);
                break;
            case ODD_31:
                representation = ZaltaTroApplication.getContext().getString(R.string.impairs31);
                break;
        }
        return representation;
    }

    /**
     * getSolemValue
     *
     * Returns the Solem numeric value for the frequency type.
     */
    public int getSolemValue() {
        // Pairs with the type setter at the end of this class: CUSTOM 0, EVEN 1, ODD 2, ODD_31 3,
        // CYCLIC 4, so all five types survive a round trip through this encoding, unlike value().
        int value = 0;

        switch (type) {
            case CYCLIC:
                value = 4;
                break;
            case ODD:
                value = 2;
                break;
            case EVEN:
                value = 1;
                break;
            case ODD_31:
                value = 3;
                break;
        }
        return value;
    }

    public long getStationId() {
        return stationId;
    }

    public FrequencyType getType() {
        return type;
    }

    /**
     * Reports whether date is a watering day for this frequency; currDate anchors the cyclic count
     * and is ignored by the other types, and ODD_31 has no case, so it always yields false.
     */
    public boolean includesDateComponents(DateTime date, DateTime currDate) {

        switch (this.getType()) {

            case CYCLIC:
                // Worked example: currDate Jan 1 noon, daysRemaining 2 and cyclicDays 3 give a
                // target of Jan 3. For Jan 3 the day gap is 0, so it waters. For Jan 6 the gap is
                // -3 and -3 % 3 == 0, so it waters. For Jan 4 the gap is -1, so it does not.
                DateTime daysRemainingDate = currDate.plusDays(this.getDaysRemaining());
                int daysInNonCurrentCalendar = Days.daysBetween(date.withTimeAtStartOfDay(), daysRemainingDate.withTimeAtStartOfDay()).getDays();

                boolean isRemainingDate = false;
                if (daysInNonCurrentCalendar > 0) {
                    // The target date is beyond our daysRemaining date skip this
                    Interval daysRemainingRange = new Interval(currDate, daysRemainingDate);
                    // A Joda Interval includes its start, excludes its end and compares full
                    // instants, so dates strictly between currDate and the target do not water
                    // even when the gap is a multiple of cyclicDays.
                    isRemainingDate = daysRemainingRange.contains(date);
                }

                // The zero check prevents a modulo by zero, which would throw ArithmeticException;
                // with cyclicDays 0 the CYCLIC case always yields false.
                if (getCyclicDays() != 0 && !isRemainingDate && daysInNonCurrentCalendar % getCyclicDays() == 0) {
                    return true;
                }
                break;
            case ODD:
                // Example: Mar 1 and Jan 29 match, while Jan 31 and Feb 29 do not.
                if ((date.getDayOfMonth() % 2) == 1 &&
                        date.getDayOfMonth() != 31 &&
                        !(date.getMonthOfYear() == 2 && date.getDayOfMonth() == 29))
                    return true;//Not 31st of any month. Not 29th of February.
                break;
            case EVEN:
                if ((date.getDayOfMonth() % 2) == 0) return true;
                break;
            case CUSTOM:
                // Adjust index of weekday because Sunday is index 0 in setCustomDays().
                int dayOfWeek = date.getDayOfWeek();
                // getDayOfWeek() reports Sunday as 7, which is folded to 0 to match the customDays
                // layout.
                if (dayOfWeek == 7) {
                    dayOfWeek = 0;
                }

                // Joda reports Monday as 1, which already lines up with customDays index 1.
                return getCustomDays()[dayOfWeek];
        }
        return false;
    }

    public void setCustomDays(boolean[] customDays) {
        this.customDays = customDays;
    }

    public void setCyclicDays(int cyclicDays) {
        this.cyclicDays = cyclicDays;
    }

    public void setDaysRemaining(int daysRemaining) {
        this.daysRemaining = daysRemaining;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public void setStationId(long stationId) {
        this.stationId = stationId;
    }

    public void setType(FrequencyType type) {
        this.type = type;
    }

    /**
     * setTypeFromSolemValue: sets the frequency type from a Solem numeric value.
     */
    public void setTypeFromSolemValue(int value) {
        // Inputs other than 1 to 4, including 0, leave the type as CUSTOM.
        FrequencyType type = FrequencyType.CUSTOM;
        switch (value) {
            case 1:
                type = FrequencyType.EVEN;
                break;
            case 2:
                type = FrequencyType.ODD;
                break;
            case 3:
                type = FrequencyType.ODD_31;
                break;
            case 4:
                type = FrequencyType.CYCLIC;
                break;
        }
        this.setType(type);
    }
}
