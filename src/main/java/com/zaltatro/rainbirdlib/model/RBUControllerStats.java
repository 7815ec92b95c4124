/*
 * Holds per-station monthly water statistics parsed from a flow-stats JSON object and derives
 * averages and savings from them. processFlowStatsData must run first: it sets maxStations,
 * unitsKey and hasStationData, and fills either the four volume tables or the four runtime tables,
 * and every query method reads those fields. Each query uses the runtime tables when unitsKey is
 * "minutes" and the volume tables otherwise, so liters and cubic meters share the arrays named for
 * gallons. A station with no positive applied value in either year returns a fixed result without
 * touching the tables.
 */
package com.zaltatro.rainbirdlib.model;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class RBUControllerStats extends RBControllerStats {
    /**
     * Highest station index. Tables hold maxStations + 1 rows, so indices 0 through maxStations
     * are valid.
     */
    public int maxStations = 0;
    /**
     * Accepted values of the units field. The first three select the volume tables and MINUTES_KEY
     * selects the runtime tables; any other value leaves all eight tables unallocated.
     */
    public static final String GALLONS_KEY = "gallons";
    public static final String LITERS_KEY = "liters";
    public static final String METERS_CUBED_KEY = "meters3";
    public static final String MINUTES_KEY = "minutes";

    private static final String UNITS_KEY = "units";
    private static final String MAX_STATIONS_KEY = "maxStations";
    private static final String PROGRAMMED_CURRENT_KEY = "programmedCurrent";
    private static final String ADJUSTED_CURRENT_KEY = "adjustedCurrent";
    private static final String PROGRAMMED_PREVIOUS_KEY = "programmedPrevious";
    private static final String ADJUSTED_PREVIOUS_KEY = "adjustedPrevious";

    /**
     * Width of every table row, giving each station one slot per month index 0 to 11.
     */
    protected static final int NUMBER_OF_MONTHS = 12;

    /**
     * Indexed [station][month]. Only the four tables that match the parsed units are allocated;
     * the other four stay null.
     */
    public int[][] appliedGallonTotals;
    public int[][] programmedGallonTotals;
    public int[][] previousAppliedGallonTotals;
    public int[][] previousProgrammedGallonTotals;
    public int[][] appliedRuntimeTotals;
    public int[][] programmedRuntimeTotals;
    public int[][] previousAppliedRuntimeTotals;
    public int[][] previousProgrammedRuntimeTotals;
    /**
     * True for a station when any month of the current or previous year has a positive applied
     * value. Every query except getCurrentUseForStation checks it before reading the tables.
     */
    public boolean hasStationData[];
    public String unitsKey = "";

    /**
     * Averages only months with positive applied use, so idle months do not pull the value down:
     * months of 30, 0 and 60 give 90 / 2 = 45.
     */
    public int getCurrentMonthlyAverage(int station) {
        if (hasStationData[station]) {
            int totalWaterForStation = 0;
            int totalWaterMonthsForStation = 0;
            for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
                int useThisYear = unitsKey.equals(MINUTES_KEY) ? appliedRuntimeTotals[station][i] : appliedGallonTotals[station][i];
                if (useThisYear > 0) {
                    totalWaterForStation += useThisYear;
                    totalWaterMonthsForStation++;
                }
            }

            // When no month is positive the count stays zero and the integer division throws
            // ArithmeticException, which the catch turns into 0.
            try {
                return totalWaterForStation / totalWaterMonthsForStation;
            } catch(Exception e) {
                return 0;
            }


        } else {
            return 0;
        }
    }

    /**
     * Returns month slot 0 of the applied table for the parsed units without checking
     * hasStationData, so that table must already be allocated.
     */
    public int getCurrentUseForStation(int station) {
        if (unitsKey.equals(MINUTES_KEY))
            return appliedRuntimeTotals[station][0];
        else
            return appliedGallonTotals[station][0];
    }

    /**
     * @param station Station you're checking for
     * @return Water Savings for the station, as an int, in the relevant units
     */
    public int getCurrentWaterSavings(int station) {
        if (hasStationData[station]) {
            int programmedForStation = unitsKey.equals(MINUTES_KEY) ? programmedRuntimeTotals[station][0] : programmedGallonTotals[station][0];
            int appliedForStation = unitsKey.equals(MINUTES_KEY) ? appliedRuntimeTotals[station][0] : appliedGallonTotals[station][0];
            // Programmed minus applied for month slot 0. The result is negative when more was
            // applied than programmed, e.g. 80 programmed and 95 applied gives -15.
            return programmedForStation - appliedForStation;
        } else {
            return 0;
        }
    }

    /**
     * @param station Station you're checking for
     * @return Water Savings for the station, as an int, in the relevant units
     */
    public int getYearlyWaterSavings(int station) {
        if (hasStationData[station]) {
            int programmedForStation = 0;
            int appliedForStation = 0;
            for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
                programmedForStation += unitsKey.equals(MINUTES_KEY) ? programmedRuntimeTotals[station][i] : programmedGallonTotals[station][i];
                appliedForStation += unitsKey.equals(MINUTES_KEY) ? appliedRuntimeTotals[station][i] : appliedGallonTotals[station][i];
            }

            // All twelve current-year months are summed before subtracting, so a saving in one
            // month can be offset by overuse in another. The previous-year tables are not read.
            return programmedForStation - appliedForStation;
        } else {
            return 0;
        }
    }

    /**
     * @param station Station you're checking for
     * @return Water Savings for the station, as a percentage of how much was applied vs what was programmed
     */
    public int getYearlyWaterSavingsPercent(int station) {
        if (hasStationData[station]) {
            int programmedForStation = 0;
            int appliedForStation = 0;
            for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
                programmedForStation += unitsKey.equals(MINUTES_KEY) ? programmedRuntimeTotals[station][i] : programmedGallonTotals[station][i];
                appliedForStation += unitsKey.equals(MINUTES_KEY) ? appliedRuntimeTotals[station][i] : appliedGallonTotals[station][i];
            }
            int percentUsed = 0;
            // The float division is truncated toward zero by the int cast. For example, 200
            // programmed and 150 applied give 0.75, so percentUsed is 75 and the result is 25. 3
            // programmed and 2 applied give 66.66, which becomes 66 and a result of 34. Applied
            // above programmed gives a negative result, e.g. 120 of 100 gives -20.
            if (programmedForStation > 0) {
                percentUsed = (int) (((float) appliedForStation / (float) programmedForStation) * 100);
            } else if (appliedForStation > 0) {
                percentUsed = 100;
            }
            // When both totals are zero, percentUsed stays 0 and the method reports 100.
            return 100 - percentUsed;
        } else {
            // A station with no data also reports 100, the same as the all-zero case above.
            return 100;
        }
    }

    /**
     * Rebuilds the parsed state from one JSON object. A second call replaces maxStations,
     * unitsKey, hasStationData and the tables for the new units, but tables for the other units
     * keep what an earlier call stored.
     */
    @Override
    public void processFlowStatsData(JSONObject flowData) {
        try {
            // maxStations and unitsKey are assigned before any array lookup, so they keep their
            // new values even when a later step throws.
            maxStations = flowData.getInt(MAX_STATIONS_KEY);
            unitsKey = flowData.getString(UNITS_KEY);
            // A new boolean array already starts all false. The fill keeps every flag cleared
            // before the OR-accumulation below sets them.
            hasStationData = new boolean[maxStations + 1];
            Arrays.fill(hasStationData, false);
            if (unitsKey.equals(GALLONS_KEY) || unitsKey.equals(LITERS_KEY) || unitsKey.equals(METERS_CUBED_KEY)) {
                //Don't forget stations are zero-indexed here.
                programmedGallonTotals = new int[maxStations + 1][NUMBER_OF_MONTHS];
                appliedGallonTotals = new int[maxStations + 1][NUMBER_OF_MONTHS];
                previousProgrammedGallonTotals = new int[maxStations + 1][NUMBER_OF_MONTHS];
                previousAppliedGallonTotals = new int[maxStations + 1][NUMBER_OF_MONTHS];
                // Each of the four keys must hold at least maxStations + 1 inner arrays of at
                // least twelve integers. A missing or shorter array throws and stops the loop
                // part-way, leaving earlier rows filled and later rows zero.
                JSONArray programmedEntriesCurrentYear = flowData.getJSONArray(PROGRAMMED_CURRENT_KEY);
                JSONArray appliedEntriesCurrentYear = flowData.getJSONArray(ADJUSTED_CURRENT_KEY);
                JSONArray programmedEntriesPreviousYear = flowData.getJSONArray(PROGRAMMED_PREVIOUS_KEY);
                JSONArray appliedEntriesPreviousYear = flowData.getJSONArray(ADJUSTED_PREVIOUS_KEY);

                for (int station = 0; station < maxStations + 1; station++) {
                    JSONArray programmedGallonsForStationThisYear = programmedEntriesCurrentYear.getJSONArray(station);
                    JSONArray appliedGallonsForStationThisYear = appliedEntriesCurrentYear.getJSONArray(station);
                    JSONArray programmedGallonsForStationLastYear = programmedEntriesPreviousYear.getJSONArray(station);
                    JSONArray appliedGallonsForStationLastYear = appliedEntriesPreviousYear.getJSONArray(station);
                    for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
                        programmedGallonTotals[station][i] = programmedGallonsForStationThisYear.getInt(i);
                        appliedGallonTotals[station][i] = appliedGallonsForStationThisYear.getInt(i);
                        previousProgrammedGallonTotals[station][i] = programmedGallonsForStationLastYear.getInt(i);
                        previousAppliedGallonTotals[station][i] = appliedGallonsForStationLastYear.getInt(i);
                        // OR-accumulates across months, so one positive applied value in either
                        // year is enough. Programmed values alone never mark a station.
                        hasStationData[station] |= ((appliedGallonTotals[station][i] > 0) || (previousAppliedGallonTotals[station][i] > 0));
                    }
                }
            } else if (unitsKey.equals(MINUTES_KEY)) {
                programmedRuntimeTotals = new int[maxStations + 1][NUMBER_OF_MONTHS];
                appliedRuntimeTotals = new int[maxStations + 1][NUMBER_OF_MONTHS];
                previousProgrammedRuntimeTotals = new int[maxStations + 1][NUMBER_OF_MONTHS];
                previousAppliedRuntimeTotals = new int[maxStations + 1][NUMBER_OF_MONTHS];

                JSONArray programmedEntriesCurrentYear = flowData.getJSONArray(PROGRAMMED_CURRENT_KEY);
                JSONArray appliedEntriesCurrentYear = flowData.getJSONArray(ADJUSTED_CURRENT_KEY);
                JSONArray programmedEntriesPreviousYear = flowData.getJSONArray(PROGRAMMED_PREVIOUS_KEY);
                JSONArray appliedEntriesPreviousYear = flowData.getJSONArray(ADJUSTED_PREVIOUS_KEY);

                for (int station = 0; station < maxStations + 1; station++) {
                    JSONArray programmedMinutesForStationThisYear = programmedEntriesCurrentYear.getJSONArray(station);
                    JSONArray appliedMinutesForStationThisYear = appliedEntriesCurrentYear.getJSONArray(station);
                    JSONArray programmedMinutesForStationLastYear = programmedEntriesPreviousYear.getJSONArray(station);
                    JSONArray appliedMinutesForStationLastYear = appliedEntriesPreviousYear.getJSONArray(station);
                    for (int i = 0; i < NUMBER_OF_MONTHS; i++) {
                        programmedRuntimeTotals[station][i] = programmedMinutesForStationThisYear.getInt(i);
                        appliedRuntimeTotals[station][i] = appliedMinutesForStationThisYear.getInt(i);
                        previousProgrammedRuntimeTotals[station][i] = programmedMinutesForStationLastYear.getInt(i);
                        previousAppliedRuntimeTotals[station][i] = appliedMinutesForStationLastYear.getInt(i);
                        hasStationData[station] |= ((appliedRuntimeTotals[station][i] > 0) || (previousAppliedRuntimeTotals[station][i] > 0));
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is only printed. The object keeps whatever was assigned before the
            // failure, and the caller gets no exception.
            e.printStackTrace();
        }
    }
}
