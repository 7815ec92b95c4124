/*
 * Collects a controller's water-use statistics: monthly runtime and gallon totals for 24 months,
 * plus current-month accumulators. Runtime data arrives as hex strings passed to processStatsData,
 * one call per page constant. Gallon data either comes as JSON through processFlowStatsData or is
 * derived by computeGallons, which multiplies runtimes by a flow rate. computeGallons must
 * therefore run after the runtime pages are loaded, and it overwrites any JSON gallon values. The
 * average and year-total methods then read these arrays.
 */
package com.zaltatro.rainbirdlib.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class  RBControllerStats {
    /**
     * Page numbers accepted by processStatsData. Pages 1 and 3 fill months 0 to 11, pages 2 and 4
     * fill months 12 to 23, and page 0 sets the current-month accumulators.
     */
    protected static final  int APPLIED_RUNTIMES2_PAGE = 4;
    protected static final  int APPLIED_RUNTIMES1_PAGE = 3;
    protected static final  int PROGRAMMED_RUNTIMES2_PAGE = 2;
    protected static final  int PROGRAMMED_RUNTIMES1_PAGE = 1;
    protected static final  int CURRENT_MONTH_ACCUMULATORS_PAGE = 0;
    protected static final int MONTHS_IN_YEAR = 12;
    /**
     * Two years of months, the length of each totals array.
     */
    protected static final int NUMBER_OF_MONTHS = 24;

    private static final String TAG = "RBControllerStats";
    private static final String programmedValueKey = "programmed";
    private static final String adjustedValueKey = "adjusted";
    public int currentMonthProgrammedRunTimeAccumulator = 0;
    public int currentMonthAppliedRunTimeAccumulator = 0;
    public int currentMonthProgrammedGallonsAccumulator = 0;
    public int currentMonthAppliedGallonsAccumulator = 0;

    public int [] programmedRuntimeTotals = new int[NUMBER_OF_MONTHS];
    public int [] appliedRuntimeTotals = new int[NUMBER_OF_MONTHS];
    public int [] programmedGallonTotals = new int[NUMBER_OF_MONTHS];
    public int [] appliedGallonTotals = new int[NUMBER_OF_MONTHS];

    /**
     * Set by computeGallons from its unit value, and NONE until then.
     */
    public RBFrequency.RBFlowUnits flowUnit = RBFrequency.RBFlowUnits.NONE;
    /**
     * Holds the rate after any per-hour scaling in computeGallons.
     */
    public int flowRate = 0;


    public void processFlowStatsData(JSONObject json) {
        try {
            // Any failure, such as a missing key, a short array or a non-numeric string, is caught
            // and printed. Months already written keep their new values and later ones stay
            // unchanged.
            JSONArray programmedJArr = json.getJSONArray(programmedValueKey);
            JSONArray adjustedJArr = json.getJSONArray(adjustedValueKey);

            for(int i=0; i<NUMBER_OF_MONTHS; i++) {
                String strProgrammedValue = programmedJArr.getString(i);
                // An empty string counts as 0.
                programmedGallonTotals[i] = (strProgrammedValue.length() > 0) ? Integer.parseInt(strProgrammedValue) : 0;
                String strAppliedValue = adjustedJArr.getString(i);
                appliedGallonTotals[i] = (strAppliedValue.length() > 0) ? Integer.parseInt(strAppliedValue) : 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processStatsData(String statsData, int page){
        // Pages outside 0 to 4 are ignored.
        switch(page) {
            case APPLIED_RUNTIMES2_PAGE:
                parseMonthlyTotals(statsData, appliedRuntimeTotals, MONTHS_IN_YEAR);
                break;
            case APPLIED_RUNTIMES1_PAGE:
                parseMonthlyTotals(statsData, appliedRuntimeTotals, 0);
                break;
            case PROGRAMMED_RUNTIMES2_PAGE:
                parseMonthlyTotals(statsData, programmedRuntimeTotals, MONTHS_IN_YEAR);
                break;
            case PROGRAMMED_RUNTIMES1_PAGE:
                parseMonthlyTotals(statsData, programmedRuntimeTotals, 0);
                break;
            case CURRENT_MONTH_ACCUMULATORS_PAGE:
                // Chars 6 to 9 and 10 to 13 each hold two hex bytes, high then low, e.g. "012C"
                // gives 0x01 << 8 | 0x2C = 300. statsData needs at least 14 chars.
                currentMonthProgrammedRunTimeAccumulator = Integer.parseInt(statsData.substring(6, 8), 16) << 8 | Integer.parseInt(statsData.substring(8, 10), 16);
                currentMonthAppliedRunTimeAccumulator = Integer.parseInt(statsData.substring(10, 12), 16) << 8 | Integer.parseInt(statsData.substring(12, 14), 16);
                break;
        }
    }

    public void computeGallons(int flowUnitValue, int flowRate){
        if (flowUnitValue == RBFrequency.RBFlowUnits.PER_HOUR.value){
            // Scaled once here, e.g. a per-hour rate of 2 becomes 120, and flowRate stores this
            // scaled value.
            flowRate = flowRate * 60;
        }
        this.flowUnit = RBFrequency.RBFlowUnits.unitForValue(flowUnitValue);


        // Overwrites both gallon arrays, including values set by processFlowStatsData, with
        // runtime times rate, e.g. 30 at rate 120 gives 3600.
        for(int i=0; i<NUMBER_OF_MONTHS; i++) {
            programmedGallonTotals[i] = programmedRuntimeTotals[i] * flowRate;
            appliedGallonTotals[i] = appliedRuntimeTotals[i] * flowRate;
        }
        this.flowRate = flowRate;


        currentMonthProgrammedGallonsAccumulator = currentMonthProgrammedRunTimeAccumulator * flowRate;
        currentMonthAppliedGallonsAccumulator = currentMonthAppliedRunTimeAccumulator * flowRate;
    }

    /**
     * page is used as the starting index into intTotalArray, 0 or 12. Twelve 4-hex-digit values
     * are read from char 6 on, so statsData needs at least 54 chars.
     */
    protected void parseMonthlyTotals(String statsData, int[] intTotalArray, int page) {
        for(int i = 0, nDataIndex = 6; i < MONTHS_IN_YEAR; i++){
            intTotalArray[i+page] = Integer.parseInt(statsData.substring(nDataIndex, nDataIndex+2), 16) << 8 | Integer.parseInt(statsData.substring(nDataIndex+2, nDataIndex+4), 16);
            nDataIndex += 4;
        }
    }

    public int getAverageUsagePerMonth() {
        return getAverage(appliedGallonTotals, 0, 0, 0);
    }

    public int getAverageRuntimePerMonth(int seasoned, int offSeason) {
        return getAverage(appliedRuntimeTotals, currentMonthAppliedRunTimeAccumulator, seasoned, offSeason);
    }

    /**
     * Averages totals[seasoned] up to totals[offSeason - 1], counting only positive months, then
     * adds currentMonth if positive. E.g. totals 10, 0, 20 over 0 to 3 with current 30 give (10 +
     * 20 + 30) / 3 = 20. An empty or all-zero set returns 0, and the result is truncated.
     */
    public int getAverage(int[] totals, int currentMonth, int seasoned, int offSeason) {
        float average = 0;
        float totalCount = 0;
        for (int i = seasoned; i < offSeason; i++) {
            if (totals[i] > 0) {
                totalCount++;
                average = average + totals[i];
            }
        }
        if (currentMonth > 0) {
            // Include the current month when it has a value
            totalCount++;
            average = average + currentMonth;
        }
        if (average > 0) {
            average = average / totalCount;
        }
        return (int) average;
    }

    public int getYearProgrammedMinutesTotal() {
        int valueToReturn = getYearTotal(programmedRuntimeTotals);

        // Add the current month accumulator to the total;
        valueToReturn += currentMonthProgrammedRunTimeAccumulator;
        return valueToReturn;
    }

    public int getYearAdjustedMinutesTotal() {
        int valueToReturn = getYearTotal(appliedRuntimeTotals);

        // Add the current month accumulator to the total;
        valueToReturn += currentMonthAppliedRunTimeAccumulator;
        return valueToReturn;
    }

    public int getYearAdjustedGallonsTotal() {
        return getYearTotal(appliedGallonTotals);
    }

    public int getYearProgrammedGallonsTotal() {
        return getYearTotal(programmedGallonTotals);
    }

    /**
     * Sums indices 0 to 10, the first eleven months. The minute totals add the current-month
     * accumulator on top, while the gallon totals return this sum alone.
     */
    protected int getYearTotal(int [] totals) {
        int valueToReturn = 0;
        for (int i=0; i<(MONTHS_IN_YEAR - 1); i++) {
            valueToReturn += totals[i];
        }

        return valueToReturn;
    }

}
