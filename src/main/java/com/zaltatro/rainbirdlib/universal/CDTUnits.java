/*
 * Lists the unit codes attached to device data values, each stored as a one-byte wire code. The
 * codes run from 0 to 61 in declaration order. fromValue turns a received byte back into a
 * constant by matching it against every constant's code.
 */
package com.zaltatro.rainbirdlib.universal;

public enum CDTUnits {

    /**
     * Code 0 also serves as the fallback that fromValue returns for any byte with no match.
     */
    CDU_NONE ((byte)0),
    CDU_STRING ((byte)1),
    CDU_TRUE_FALSE ((byte)2),
    CDU_SECONDS ((byte)3),
    CDU_MINUTES ((byte)4),
    CDU_HOURS ((byte)5),
    CDU_DAYS ((byte)6),
    CDU_DAY_OF_WEEK ((byte)7),
    CDU_DAY_OF_MONTH ((byte)8),
    CDU_MONTH ((byte)9),
    CDU_YEAR ((byte)10),
    CDU_SECONDS_SINCE_EPOCH ((byte)11),
    CDU_MINUTES_FROM_MIDNIGHT ((byte)12),
    CDU_LITERS ((byte)13),
    CDU_CUBIC_METERS ((byte)14),
    CDU_GALLONS ((byte)15),
    CDU_LITERS_PER_SECOND ((byte)16),
    CDU_LITERS_PER_MINUTE ((byte)17),
    CDU_CUBIC_METERS_PER_HOUR ((byte)18),
    CDU_GALLONS_PER_MINUTE ((byte)19),
    CDU_MILLIMETERS ((byte)20),
    CDU_MILLIMETERS_TIMES_10000 ((byte)21),
    CDU_INCHES ((byte)22),
    CDU_CLOCK_MODE ((byte)23),
    CDU_DECODER_ADDRESS ((byte)24),
    CDU_DECODER_TYPE ((byte)25),
    CDU_DIAL_POSITION ((byte)26),
    CDU_FACTORY_FRESH ((byte)27),
    CDU_FLOW ((byte)28),
    CDU_FLOW_ACTION ((byte)29),
    CDU_FLOW_KFACTOR ((byte)30),
    CDU_FLOW_MEASURE ((byte)31),
    CDU_FLOW_OFFSET ((byte)32),
    CDU_FLOW_SENSOR_TYPE ((byte)33),
    CDU_FLOW_THRESHOLD_PERCENTAGE ((byte)34),
    CDU_FLOW_ZONE ((byte)35),
    CDU_HEX_DIGIT ((byte)36),
    CDU_LANGUAGE ((byte)37),
    CDU_LCD_CONTRAST ((byte)38),
    CDU_MV ((byte)39),
    CDU_MV_TYPE ((byte)40),
    CDU_NON_VOLATILE_KEY ((byte)41),
    CDU_NUMBER_OF_SOLENOIDS ((byte)42),
    CDU_NUMBER_OF_STATIONS ((byte)43),
    CDU_NUMBER_OF_VALVES ((byte)44),
    CDU_PIN_CODE ((byte)45),
    CDU_PIN_CODE_PROTECTION_LEVEL ((byte)46),
    CDU_PROGRAM ((byte)47),
    CDU_SEASONAL_ADJUST_PERCENTAGE_100 ((byte)48),
    CDU_SERIAL_NUMBER ((byte)49),
    CDU_STATION_PRIORITY ((byte)50),
    CDU_STATION_SEQUENCE ((byte)51),
    CDU_VALVE_SUBTYPE ((byte)52),
    CDU_VALVE_TYPE ((byte)53),
    CDU_VERSION_NUMBER ((byte)54),
    CDU_WATER_CYCLE ((byte)55),
    CDU_WEATHER_SENSOR_TYPE ((byte)56),
    CDU_DEGREES_CELSIUS ((byte)57),
    CDU_GRAMS_PER_CUBIC_METER ((byte)58),
    CDU_MILES_PER_HOUR ((byte)59),
    CDU_ZIP_CODE ((byte)60),
    /**
     * Codes must stay unique, because fromValue returns the first constant whose code matches.
     */
    CDU_NAME ((byte)61);

    private final byte value;
    /**
     * values() returns a new array on each call, so it is cached once here and every lookup reuses
     * it.
     */
    private static final CDTUnits[] enumValues = CDTUnits.values();

    public byte getValue() { return value; }

    CDTUnits(byte value) { this.value = value; }

    /**
     * A linear scan over the cached array; a byte such as 62, or any negative byte, finds no match
     * and returns CDU_NONE, so an unknown code cannot be told apart from a real 0.
     */
    public static CDTUnits fromValue(byte value) {
        for (int i=0; i < enumValues.length; i++) {
            if (enumValues[i].getValue() == value)
                return enumValues[i];
        }
        return CDU_NONE;
    }
}
