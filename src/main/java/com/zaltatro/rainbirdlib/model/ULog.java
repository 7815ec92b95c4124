/*
 * Decodes fields from a universal-log record given as a hex string, and defines the enums and
 * constants used to request such logs. Static helpers cut fixed character ranges from the string,
 * parse them as hex and reverse the byte order. The first eight characters become a timestamp
 * counted from the year-2000 UTC epoch. Four-character slices become little-endian two-byte values
 * for the event id and parameters. parseFlowZones turns a sixteen-bit zone mask into up to four
 * zone numbers stored in the instance's flowZones array.
 */
package com.zaltatro.rainbirdlib.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ULog {
    private static final long YEAR_2000_EPOCH_SECS = 946684800;
    private static final int MAX_FLOW_ZONES = 16;
    public static final int MAX_LOGGED_FLOZONES = 4;
    private static final int FLOWZONE_INDICATORS_START_INDEX = 12;
    private static final int PARAMETERS_START_INDEX = 16;
    public static final int FLOZONE_NONE_INDEX = 16;
    public static final int TIMESTAMP_LENGTH = 8;
    public static final int EVENT_ID_LENGTH = 4;
    private static final int EVENT_ID_INDEX = 12;
    public static final int PARAMETER_LENGTH = 4;
    public static final String DEFAULT_LOG_LEVEL_FILTER = "0400";
    public static final String UNIVERSAL_LOGGING_HEADER = "0C200001000101000000000E000000000005000000";

    public static final String ULOGGING_REQUEST_PAYLOAD_ID = "830B";

    public enum ULogFilterType {
        ALL(0),
        ALARM(1),
        WARNING(2),
        INFORMATION(4),
        DIAGNOSTIC(8),
	    WISTICK1(999);


        private final int value;

        ULogFilterType(int value) {
            this.value = value;
        }

        /**
         * Each listed level maps to four hex characters; ALL and any unlisted value give "0000".
         * DEFAULT_LOG_LEVEL_FILTER equals the INFORMATION result.
         */
        public String filterString() {
            if (value == 1) return "0100";
            if (value == 2) return "0200";
            if (value == 4) return "0400";
            if (value == 8) return "0800";
            if (value == 999) return "FFFF";
            return "0000";
        }

        public int value() {
            return value;
        }
    }

    public enum ULogClientType {
        NONE(0),
        WIFI_STICK(1),
        WIFI_SERVER(2),
        WIFI_APP(3);

        private final int value;

        ULogClientType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum ULogSearchType {
        FROM_BEGINNING(0),
        BY_TIMESTAMP(1);

        private final int value;

        ULogSearchType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum ULogLogType
    {
        EVENT(0),
        FNFY(1),
        FLOW(2);

        private final int value;

        ULogLogType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Four slots, matching MAX_LOGGED_FLOZONES. parseFlowZones writes only as many slots as it
     * finds zones, so slots set by an earlier call keep their old numbers.
     */
    public int[] flowZones = new int[]{0,0,0,0};
    public int[] params = new int[]{0,0,0,0};
    public int eventId;
    public DateTime eventTime;
    public String rawString;
    public String eventName;
    public String eventLegend;

    /**
     * Writes the long little-endian into eight bytes and reads the first four as big-endian, which
     * yields the low 32 bits byte-reversed. For example, 0x01020000 is stored as bytes 00 00 02
     * 01, which read back as 0x00000201 = 513.
     */
    private static int flipLong (long lValue) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(lValue);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.getInt(0);
    }

    private static long getEpochSecs() {
        // Start of the epoch in seconds. It is added to the decoded timestamp before the
        // conversion to milliseconds.
        long secs = new DateTime(2000,1,1,0,0, DateTimeZone.UTC).getMillis() / 1000;
        return secs;
    }

    public static DateTime getLogDateTime (String logString) {
        // The string must hold at least eight characters, or substring throws
        // StringIndexOutOfBoundsException. Non-hex text makes Long.decode throw
        // NumberFormatException.
        int timestampValue = timestampToSeconds(logString.substring(0,TIMESTAMP_LENGTH));
        return new DateTime((timestampValue + getEpochSecs()) * 1000, DateTimeZone.UTC);
    }

    public static int getLogEventId (String logString) {
        String sEventId = logString.substring(EVENT_ID_INDEX,EVENT_ID_INDEX + EVENT_ID_LENGTH);
        return getTwoByteIntValue(sEventId);
    }

    public static int getParameterValue(String logString,int parameterIndex) {
        // Parameter i occupies characters 16 + 4i up to 20 + 4i, so index 0 reads 16..20 and index
        // 3 reads 28..32.
        int start = PARAMETERS_START_INDEX + (parameterIndex * PARAMETER_LENGTH);
        String sParameter = logString.substring(start, start + PARAMETER_LENGTH);
        return getTwoByteIntValue(sParameter);
    }

    public static int getTwoByteIntValue (String input) {
        // Appending four zeros places the two input bytes where flipLong swaps them into the low
        // half, so "0102" yields 513, i.e. the bytes are read little-endian.
        String sValue = String.format("0x%s0000",input);
        return flipLong(Long.decode(sValue));
    }

    private Boolean isZoneIdLogged(int mask, int zoneId) {
        // Zone n is bit n - 1, so zone 1 tests 0x0001 and zone 16 tests 0x8000.
        if ((mask & (1 << (zoneId - 1))) >= 1) {
            return true;
        } else {
            return false;
        }
    }

    private static int timestampToSeconds (String input) {
        // Reads eight hex characters as a little-endian 32-bit value. "10000000" gives 16, and a
        // last byte of 0x80 or more gives a negative int.
        return flipLong(Long.decode(String.format("0x%s",input)));
    }

    public void parseFlowZones(String logString) {
        String sFlowZones = logString.substring(FLOWZONE_INDICATORS_START_INDEX,FLOWZONE_INDICATORS_START_INDEX + EVENT_ID_LENGTH);
        int iFlowZones = getTwoByteIntValue(sFlowZones);
        int zoneCounter = 0;
        // Zones are scanned in ascending order, and only the first four set bits are kept. For
        // example, "0500" gives the mask 0x0005, so flowZones gets 1 and 3 in its first two slots
        // and the remaining slots are left unchanged.
        for (int currentZone = 1; currentZone <= MAX_FLOW_ZONES; currentZone++) {
            if (isZoneIdLogged(iFlowZones, currentZone) && zoneCounter < MAX_LOGGED_FLOZONES) {
                flowZones[zoneCounter] = currentZone;
                zoneCounter++;
            }
        }
    }
}
