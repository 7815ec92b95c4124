package com.zaltatro.rainbirdlib.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.util.Log;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class StringUtils {

    public static String TAG = "StringUtils";
    public static boolean DEBUG = false;

    /**
     * Only a fontScale strictly above 1.3 counts as large. Exactly 1.3 does not.
     */
    private static final float LARGE_FONT_SCALE_THRESHOLD = 1.3f;
    private static final String DATE_FORMAT_CALENDAR_DATABASE = "yyyy-MM-dd";

    private static final String TIME_FORMAT_WITH_SECOND_24_HOUR = "HH:mm:ss";
    private static final String TIME_FORMAT_WITH_SECOND_12_HOUR = "h:mm:ss a";


    /**
     * checks whether the the Font setting on the device uses larger font.
     * @param context - Context
     * @return - true if the font scale is above the large font threshold
     */
    public static boolean isLargeFontSizeEnabled(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (config.fontScale > LARGE_FONT_SCALE_THRESHOLD) {
            Log.d(TAG, "Configuration.fontScale: " + config.fontScale);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parse input string to map to integer. If the string doesn't represent a valid integer value, 0 is
     * returned.
     * @param string - string to convert
     * @return - integer result
     */
    public static int parseInt(String string) {
        // Null, empty, untrimmed (" 5"), non-numeric and out-of-range input all return 0, so a
        // genuine 0 cannot be told apart from a failure.
        try {
            if (string == null || string.length() <= 0) {
                return 0;
            }
            return Integer.parseInt(string);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Follows the same rules as parseInt, but over the long range.
     */
    public static long parseLong(String string) {
        try {
            if (string == null || string.length() <= 0) {
                return 0;
            }
            return Long.parseLong(string);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Each byte becomes two lower-case hex digits. Masking with 0xFF makes -1 print as "ff" rather
     * than "ffffffff".
     */
    public static String toHex(byte[] bytes){
        StringBuilder hexString = new StringBuilder(2 * bytes.length);

        for (byte aByte : bytes) {
            String hex = String.format("%02x", 0xFF & aByte);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * get a string as a SHA256 byte array
     * @param string - string to return as hash
     * @return sha byte array
     */
    public static byte[] stringToByteArrayHash(String string) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(string.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // This array is returned only when SHA-256 is unavailable. It is 4 bytes long, while a
        // real digest is 32.
        byte[] byteData = new byte[4]; //Dummy digest.
        return md != null ? md.digest() : byteData;
    }

    /**
     * Return a string that is truncated at its maximum length and appended with "..." if wanted
     * @param value    - string
     * @param count    - max length
     * @param suffixly - whether the suffix is going to be added at the end of the string
     * @return truncated string
     */
    public static String truncate(String value, int count, boolean suffixly) {
        // Null and strings no longer than count come back unchanged. The cut part is trimmed, so
        // ("Front yard", 6, false) gives "Front", which is shorter than count.
        if (value != null && value.length() > count) {
            value = value.substring(0, count).trim();
            if (suffixly) {
                value += ZaltaTroApplication.getContext().getString(R.string.elipsis);
            }
        }

        return value;
    }

    /**
     * Return the time format for the user locale
     * @return - 24 or 12 specific
     */
    public static String getTimeFormat() {
        // The choice follows the device's 24-hour setting, not the locale.
        boolean is24Format = DateFormat.is24HourFormat(ZaltaTroApplication.getContext());
        String timeFormatString = is24Format ? "HH:mm" : "h:mm a";
        return timeFormatString;
    }

    /**
     * Return the time format including seconds for the user locale
     * @return - 24 or 12 specific
     */
    public static String getTimeFormatWithSecond() {
        boolean is24Format = DateFormat.is24HourFormat(ZaltaTroApplication.getContext());
        String timeFormatString = is24Format ? TIME_FORMAT_WITH_SECOND_24_HOUR : TIME_FORMAT_WITH_SECOND_12_HOUR;
        return timeFormatString;
    }

    public static String zeroFill(int value, int size) {
        return zeroFill(value + "", size);
    }

    /**
     * Return the string filled with 0 at the left side
     * @param string - input string
     * @param size   - size of the string
     * @return - new buff string
     */
    public static String zeroFill(String string, int size) {
        return charFill(string, size, '0');
    }

    /**
     * Return the string filled with the given character at the left side
     * @param string   - input string
     * @param size     - size of the string
     * @param fillChar - character to fill with
     * @return - new buff string
     */
    public static String charFill(String string, int size, char fillChar) {
        // Pads on the left up to size. A string already at or beyond size is returned as is and
        // never shortened, so ("7", 3, '0') gives "007".
        StringBuffer strBuff = new StringBuffer(string);

        int insert = size - string.length();
        for (int i = 0; i < insert; i++) {
            strBuff.insert(0, fillChar);
        }
        return strBuff.toString();
    }

    /**
     * Returns the formatted string in "day hours" format
     * @param hoursVal - given in hours
     * @return - formatted string
     */
    public static String formatDayHourString(int hoursVal) {
        String valueStr;
        // For example, 50 hours gives 2 days followed by 2 hours, 48 gives days only, and anything
        // under 24 gives hours only.
        int rDays = hoursVal / 24;
        if (rDays == 0) {
            valueStr = ZaltaTroApplication.getContext().getString(R.string.hours, hoursVal);
        } else {
            int rHours = hoursVal % 24;
            if (rHours == 0) {
                valueStr = ZaltaTroApplication.getContext().getString(R.string.days, rDays);
            } else {
                valueStr = ZaltaTroApplication.getContext().getString(R.string.days, rDays)
                        + ZaltaTroApplication.getContext().getString(R.string.hours, rHours);
            }
        }
        return valueStr;
    }

    /**
     * For example, 3725 seconds gives "1:02:05". Hours are neither zero-padded nor capped.
     */
    public static String formatRemainingTimeHoursMinutesSecondsText(int remainingSeconds) {
        int minutes = remainingSeconds / 60;
        int seconds = remainingSeconds % 60;
        int hours = (minutes / 60);
        minutes = minutes - (hours * 60);
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Minutes never roll over into hours, so 3725 seconds gives "62:05".
     */
    public static String formatRemainingTimeMinutesSecondsText(int remainingSeconds) {
        int minutes = remainingSeconds / 60;
        int seconds = remainingSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    public static String formatRunTimeSecondsStrLongText(int secondsVal) {
        return formatRunTimeSecondsStrLongText(secondsVal,false);
    }
    /**
     * Any partial minute rounds up: 61 s gives 2, 60 s gives 1 and 0 s gives 0. pluralOverride
     * selects R.string.minutes instead of R.string.minute.
     */
    public static String formatRunTimeSecondsStrLongText(int secondsVal,boolean pluralOverride) {
        int minutes = secondsVal / 60;
        int seconds = secondsVal % 60;

        if (seconds > 0){
            minutes = minutes+1;
        }

        Context ctx = ZaltaTroApplication.getContext();

        return pluralOverride ? ctx.getString(R.string.minutes, minutes) : ctx.getString(R.string.minute, minutes);
    }

    /**
     * Formats the run time string from minutes input
     * @param minutes - given minutes
     * @return - formatted string
     */
    public static String formatRunTimeStr(int minutes) {
        String valueStr;
        // For example, 135 gives 2 hours, a space, then 15 min. 120 gives hours only, and anything
        // under 60 gives minutes only.
        int rHours = minutes / 60;
        if (rHours == 0) {
            valueStr = ZaltaTroApplication.getContext().getString(R.string.min, minutes);
        } else {
            int rMins = minutes % 60;
            if (rMins == 0) {
                valueStr = ZaltaTroApplication.getContext().getString(R.string.hrs, rHours);
            } else {
                valueStr = ZaltaTroApplication.getContext().getString(R.string.hrs, rHours) + " "
                        + ZaltaTroApplication.getContext().getString(R.string.min, rMins);
            }
        }
        return valueStr;
    }

    /**
     * Formats the run time string from seconds input, rounded to minutes
     * @param secondsValue - given value in seconds
     * @return - formatted string
     */
    public static String formatRunTimeSecondsFromServer(int secondsValue) {
        String valueStr;

        // Rounds to the nearest minute with halves going up: 89 s gives 1 and 90 s gives 2.
        int minutesInt = (int) Math.round(((float) secondsValue / 60.0));

        // The language comes from the JVM default locale, and Arabic uses its own string resource.
        String appLang = Locale.getDefault().getLanguage();
        if (appLang.equals("ar")) {
            valueStr = ZaltaTroApplication.getContext().getString(R.string.minute_notification_irrigation_complete, minutesInt);
        } else {
            valueStr = ZaltaTroApplication.getContext().getString(R.string.minute, minutesInt);
        }
        return valueStr;
    }

    /**
     * Formats the run time string from a minutes value in long type
     * @param secondsValue - given value in minutes
     * @return - formatted string
     */
    public static String formatRunTimeStrLong(long secondsValue) {
        String valueStr;
        // The parameter holds minutes, which are split into hours and minutes as in
        // formatRunTimeStr.
        long rHours = secondsValue / 60;
        if (rHours == 0) {
            valueStr = ZaltaTroApplication.getContext().getString(R.string.minutes, secondsValue);
        } else {
            long rMins = secondsValue % 60;
            if (rMins == 0) {
                valueStr = ZaltaTroApplication.getContext().getString(R.string.hours, rHours);
            } else {
                valueStr = ZaltaTroApplication.getContext().getString(R.string.hours, rHours) + " "
                        + ZaltaTroApplication.getContext().getString(R.string.minutes, rMins);
            }
        }
        return valueStr;
    }

    /**
     * A null language returns null. French puts a space before the sign ("+10 %"), and Turkish
     * puts the sign before the number ("-%10"). A minus is always shown, while a plus appears only
     * with displayPlus, and zero counts as non-negative ("+0%").
     */
    public static String formatSeasonalAdjust(String langStr, int adjustVal,boolean displayPlus) {
        String plusStr = displayPlus && adjustVal >=0 ? "+":"";
        if(langStr==null) return null;
        if(langStr.startsWith("fr")){
            return plusStr+adjustVal+" %";
        }else if(langStr.startsWith("tr")){
            int absOut =adjustVal;
            String preStr="";
            if(adjustVal<0){
                absOut = Math.abs(adjustVal);
                preStr = "-";
            }else{
                preStr = "+";
                preStr = displayPlus ? preStr : "";
            }
            return preStr+"%"+absOut;
        }else{
            return plusStr+adjustVal+"%";
        }
    }

    public static String getRunTimeStr(int percent, int minutes) {
        // Adding .499 before rounding pushes most fractions up. For 30 minutes, 50% gives 15 and
        // 51% (15.3) gives 16.
        float weeklyValueFloat = ((float) minutes * percent / 100.0F + .499F);
        int weeklyValueInt =  Math.round(weeklyValueFloat);
        // Adjusted values of 600 minutes or more become 540 (9 hours). Values from 540 to 599 pass
        // through unchanged.
        if((weeklyValueInt / 60)>9){
            weeklyValueInt = 60*9;
        }
        return ZaltaTroApplication.getContext().getString(R.string.seperatedRuntimes,
                StringUtils.formatRunTimeStr(minutes),
                StringUtils.formatRunTimeStr(weeklyValueInt));
    }

    /**
     * Reads two hex characters per byte, high nibble first, so "0aff" gives {0x0a, (byte) 0xff}.
     * The length must be even, or the final charAt throws.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns comma separated fields as array.
     * @param string - input string
     * @return - array of separated fields
     */
    public static ArrayList<String> getCommaSeparatedValues(String string) {
        return getSeparatedValues(string, ",");
    }

    /**
     * Returns fields separated by specified separator as array
     * @param str       - input string
     * @param separator - separator
     * @return - array of separated fields
     */
    public static ArrayList<String> getSeparatedValues(String str, String separator) {
        ArrayList<String> result = new ArrayList<String>();
        if (str == null) {
            return result;
        }
        // Empty fields are kept, so "a,,b," gives ["a", "", "b", ""] and "" gives [""]. The
        // separator must be a single character, since the search resumes one character after each
        // match.
        int start = 0;
        while (true) {
            int index = str.indexOf(separator, start);
            if (index == -1) {
                break;
            }
            String text = str.substring(start, index);
            result.add(text);
            start = index + 1;
        }
        result.add(str.substring(start));
        return result;
    }

    /**
     * Zero-pads the UTF-8 bytes up to the next multiple of the 16-byte AES block: 20 bytes become
     * 32, while 16 and 0 stay unchanged.
     */
    public static byte[] getPaddedByteArrayFromString(String paddedString){
        byte[] paddedStringBytes = paddedString.getBytes(StandardCharsets.UTF_8);
        //if the text is not padded correctly padd it to be encrypted correctly.
        if(paddedStringBytes.length % 16 != 0)
        {
            int paddedLength = paddedStringBytes.length;
            while(paddedLength%16 != 0)
            {
                paddedLength++;
            }
            paddedStringBytes = Arrays.copyOf(paddedStringBytes, paddedLength);
        }
        return paddedStringBytes;
    }
}
