/*
 * Shows a controller's watering statistics as two monthly bar charts. One compares previous-year
 * and current-year applied amounts. The other compares programmed and applied amounts and reports
 * savings. Stats first arrive through onUControllerStats and are drawn for station 0, the
 * all-zones entry; picking a zone in the spinner redraws both charts from the presenter's stored
 * stats for that station. Each chart holds twelve months but shows six at a time, with the window
 * chosen by its ChartPager page. styleChart needs controllerDate, so onControllerLoaded sets it
 * before styling the charts. The unitsKey on the stats picks runtime arrays with a minutes label
 * or flow arrays with the flowUnits label.
 */
package com.zaltatro.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.presenter.StatsFlowPresenterImpl;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBUControllerStats;

import formatters.DateAxisValueFormatter;

import callbacks.StatsView;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StatsFlowActivity extends StatsActivity implements StatsView {
    /**
     * Used as the tag when exceptions from the stats callback are reported to analytics.
     */
    private final String logTag = StatsFlowActivity.class.getSimpleName();

    /**
     * Default only; onCreate replaces it with the stored unit preference before the presenter is
     * created.
     */
    protected RBConstants.FlowUnits flowUnits = RBConstants.FlowUnits.GALLONS;

    /**
     * The "all zones" label maps to station 0; any other label is parsed as a station number, so a
     * non-numeric label throws NumberFormatException. The number is then used directly as the
     * first index into the stats arrays.
     */
    private void updateForSelectedZone() {
        int station = 0;
        if (!selectedZone.equals(getString(R.string.allZones)))
            station = Integer.parseInt(selectedZone);

        RBUControllerStats stats = ((StatsFlowPresenterImpl) presenter).getFlowStats();
        // The usage chart is updated before the savings chart, so the savings chart sets its own
        // paging buttons last.
        updatePreviousYearChart(stats, station);
        updateProgrammedChart(stats, station);

        waterUsageChart.invalidate();
        waterSavingsChart.invalidate();
    }

    @Override
    public void onControllerLoaded(RBController controller) {
        // The controller's date value is read as epoch milliseconds; both charts are styled only
        // after this, because styleChart builds its axis formatter from controllerDate.
        controllerDate = new Date(controller.getControllerInfo().getDate().longValue());
        styleChart(waterUsageChart);
        styleChart(waterSavingsChart);
    }

    @Override
    protected void createChartPagers() {
        savingsPager = new ChartPager(waterSavingsChart, savingsPrevButton, savingsNextButton, 0, 1);
        usagePager = new ChartPager(waterUsageChart, usagePrevButton, usageNextButton, 0, 1);
    }

    @Override
    protected void updateChartPage(ChartPager pager) {
        // Each page shows six of the twelve bars
        AxisBase xAxis = pager.chart.getXAxis();
        // Page 0 shows x from 0 to 6 and page 1 shows x from 6 to 12, which matches the twelve
        // one-unit bar groups laid out from x 0.
        xAxis.setAxisMinimum(pager.page * 6);
        xAxis.setAxisMaximum((pager.page + 1) * 6);
        xAxis.calculate(pager.page * 6, (pager.page + 1) * 6);
        // After setData(null) there is no bar data, so the y range is recalculated only when data
        // exists, and only over the visible six months.
        if (pager.chart.getBarData() != null)
            pager.chart.getBarData().calcMinMaxY(pager.page * 6, (pager.page + 1) * 6);
        int labelCount = pager.page == 0 ? 0 : 7;
        pager.chart.moveViewToX(labelCount);
        pager.chart.notifyDataSetChanged();
        pager.chart.invalidate();
    }

    @Override
    protected void inflateLayout() {
        setContentView(R.layout.activity_flow_stats);
    }

    @Override
    public void onUControllerStats(final RBUControllerStats controllerStats) {
        // All chart and view work is posted with runOnUiThread. A null stats object only closes
        // the progress dialog, and any exception is reported to analytics instead of being thrown.
        StatsFlowActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    cancelProgressDialog();
                    if (controllerStats != null) {
                        // Station 0 is the same all-zones entry that updateForSelectedZone uses
                        // when no single zone is picked.
                        updatePreviousYearChart(controllerStats, 0);
                        updateProgrammedChart(controllerStats, 0);
                        waterUsageChart.invalidate();
                        waterSavingsChart.invalidate();
                    }
                } catch (Exception e) {
                    ZaltaTro.sendAnalyticsException(logTag, "onFlowStatsLoaded", e);
                }
            }
        });
    }

    @Override
    protected void styleChart(BarChart chart) {
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);
        chart.setFitBars(true);
        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setEnabled(false);

        chart.setDrawMarkers(false);
        chart.setTouchEnabled(false);

        chart.setMaxVisibleValueCount(60);
        chart.setDrawGridBackground(false);
        chart.setScaleEnabled(false);

        // Resolves the cardTextColor theme attribute; themeValue.data is then used as the color
        // int for legend and axis text.
        TypedValue themeValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.cardTextColor, themeValue, true);


        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setYOffset(10);
        legend.setXOffset(20);
        legend.setFormSize(10);
        legend.setTextSize(8f);
        legend.setTextColor(themeValue.data);

        Calendar cal = Calendar.getInstance();
        // Requires controllerDate to be set already; the formatter receives the controller date
        // moved forward one month.
        cal.setTime(controllerDate);
        cal.add(Calendar.MONTH, 1);
        Date offsetDate = cal.getTime();
        DateAxisValueFormatter formatter = new DateAxisValueFormatter(chart, offsetDate, this);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 gives one label step per bar group, and centering puts each label under
        // its group instead of on its edge.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(formatter);
        xAxis.setCenterAxisLabels(true);
        xAxis.setTextColor(themeValue.data);

        YAxis leftAxis = chart.getAxisLeft();
        // The left axis starts at 0, with 35 percent extra headroom above the tallest bar.
        leftAxis.setSpaceTop(35f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(themeValue.data);
    }

    @Override
    protected void createPresenter() {
        // Reads flowUnits, which onCreate has set from preferences by this point.
        presenter = new StatsFlowPresenterImpl(this, flowUnits);
    }

    @Override
    public void onChartPageButtonClick(View view) {
        Button button = (Button) view;
        int id = button.getId();
        // Usage buttons are matched by id; any other button reaching this handler is treated as a
        // savings button.
        if (id == R.id.waterUsageNextButton || id == R.id.waterUsagePrevButton) {
            usagePager.shiftPage(button);
            updateChartPage(usagePager);
        } else {
            savingsPager.shiftPage(button);
            updateChartPage(savingsPager);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Units are read before super.onCreate, which builds the presenter with them.
        flowUnits = UnitPreferences.getFlowUnits();
        super.onCreate(savedInstanceState);
        // Paging stays disabled until stats arrive; updatePreviousYearChart then enables or
        // disables it based on whether there is data.
        setControlsEnabled(false);
    }

    @Override
    protected void setUpZoneSpinner() {
        zoneSpinner = (Spinner) findViewById(R.id.spinnerZones);
        zoneSpinner.setAdapter(new SpinnerZoneAdapter(this,
                R.layout.spinner_item_stats, buildZoneLabels()));

        zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The adapter item's text becomes selectedZone, which updateForSelectedZone
                    // turns into a station index.
                    selectedZone = zoneSpinner.getAdapter().getItem(position).toString();
                    updateForSelectedZone();
                } catch (Exception e) {
                    // The message may be null, so it is logged through String.valueOf.
                    Log.e("StatsFlowActivity", String.valueOf(e.getMessage()), e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection, the charts fall back to the all-zones entry, which needs no
                // parsing.
                selectedZone = getString(R.string.allZones);
                updateForSelectedZone();
            }
        });
    }

    /**
     * Toggles all four paging buttons, both usage and savings, together.
     */
    protected void setControlsEnabled(boolean enabled) {
        savingsPrevButton.setEnabled(enabled);
        savingsNextButton.setEnabled(enabled);
        usagePrevButton.setEnabled(enabled);
        usageNextButton.setEnabled(enabled);
    }

    /**
     * Builds the programmed-versus-applied chart and the savings texts for one station, from
     * either runtime or flow arrays. A chart with no positive value in any month gets null data
     * and so shows as empty.
     */
    protected void updateProgrammedChart(RBUControllerStats stats, int forStation) {
        ArrayList<BarEntry> programmedSecondaryEntries = new ArrayList<>();
        ArrayList<BarEntry> programmedPrimaryEntries = new ArrayList<>();

        boolean dataLoaded = false;

        // Any unitsKey other than "minutes" selects the gallon arrays and the flowUnits label.
        boolean useFlowUnits = !stats.unitsKey.equals("minutes");

        if (useFlowUnits) {
            // monthIndex = 12 - i maps to x = i, so for example index 0 is drawn at x 12 and
            // index 11 at x 1. Inserting at 0 keeps each list sorted by ascending x.
            for (int i = 12; i > 0; i--) {
                float x = i;
                int monthIndex = 12 - i;
                programmedSecondaryEntries.add(0, new BarEntry(x, stats.programmedGallonTotals[forStation][monthIndex]));
                programmedPrimaryEntries.add(0, new BarEntry(x, stats.appliedGallonTotals[forStation][monthIndex]));
                // Becomes true as soon as any month has a positive value in either series; twelve
                // zero months leave the chart without data.
                dataLoaded |= stats.programmedGallonTotals[forStation][monthIndex] > 0 || stats.appliedGallonTotals[forStation][monthIndex] > 0;
            }
        } else {
            for (int i = 12; i > 0; i--) {
                float x = i;
                int monthIndex = 12 - i;
                programmedSecondaryEntries.add(0, new BarEntry(x, stats.programmedRuntimeTotals[forStation][monthIndex]));
                programmedPrimaryEntries.add(0, new BarEntry(x, stats.appliedRuntimeTotals[forStation][monthIndex]));
                dataLoaded |= stats.programmedRuntimeTotals[forStation][monthIndex] > 0 || stats.appliedRuntimeTotals[forStation][monthIndex] > 0;
            }
        }

        BarDataSet programmedDataSet = new BarDataSet(programmedSecondaryEntries, getString(R.string.programmed));
        programmedDataSet.setDrawValues(false);
        programmedDataSet.setColor(Color.rgb(170, 170, 170));

        BarDataSet actualDataSet = new BarDataSet(programmedPrimaryEntries, getString(R.string.adjustedUL));
        actualDataSet.setColor(Color.rgb(0, 0, 0));
        actualDataSet.setDrawValues(false);

        BarData data = new BarData(programmedDataSet, actualDataSet);
        // A bar width of 0.30 with groupBars(0, 0.30, 0.05) makes each two-bar group 2 * (0.30 +
        // 0.05) + 0.30 = 1.0 wide, so month groups sit at x 0 to 1, 1 to 2, and so on up to 12.
        data.setBarWidth(.30f);
        if (dataLoaded) {
            waterSavingsChart.setData(data);
            waterSavingsChart.groupBars(0, 0.30f, 0.05f);
        } else
            waterSavingsChart.setData(null);

        int currentMonthSavings = stats.getCurrentWaterSavings(forStation);
        int yearSavings = stats.getYearlyWaterSavings(forStation);
        int yearSavingsPercent = stats.getYearlyWaterSavingsPercent(forStation);
        thisMonthGallonsText.setVisibility(View.VISIBLE);
        thisYearGallonsText.setVisibility(View.VISIBLE);
        waterSavingsTotalText.setVisibility(View.VISIBLE);

        // Negative savings are shown as 0, for example -40 becomes 0.
        currentMonthSavings = currentMonthSavings > 0 ? currentMonthSavings : 0;
        yearSavings = yearSavings > 0 ? yearSavings : 0;
        if (useFlowUnits) {
            thisMonthGallonsText.setText(String.format("%d %s", currentMonthSavings, flowUnits.getLabel()));
            thisYearGallonsText.setText(String.format("%d %s", yearSavings, flowUnits.getLabel()));
        } else {
            thisMonthGallonsText.setText(String.format("%d %s", currentMonthSavings, getString(R.string.minutesText)));
            thisYearGallonsText.setText(String.format("%d %s", yearSavings, getString(R.string.minutesText)));
        }

        // When yearly savings clamp to 0, the percent is forced to 0 too, and it is clamped again
        // before formatting into a string such as "(12 %)".
        yearSavingsPercent = yearSavings > 0 ? yearSavingsPercent : 0;
        waterSavingsTotalText.setText(String.format("(%d %%)", (yearSavingsPercent) > 0 ? (yearSavingsPercent) : 0));
        // Reapplies the current page window, because setData replaced the data the window was
        // calculated on.
        updateChartPage(savingsPager);
        // Only the savings paging buttons follow this chart's data.
        savingsPrevButton.setEnabled(dataLoaded);
        savingsNextButton.setEnabled(dataLoaded);
    }

    /**
     * Builds the year-ago-versus-current usage chart and the monthly average and current use texts
     * for one station. The unit choice works as in updateProgrammedChart.
     */
    protected void updatePreviousYearChart(RBUControllerStats stats, int forStation) {
        ArrayList<BarEntry> yearAgoEntries = new ArrayList<>();
        ArrayList<BarEntry> currentYearEntries = new ArrayList<>();
        boolean useFlowUnits = stats != null && !stats.unitsKey.equals("minutes");
        boolean dataLoaded = false;
        if (useFlowUnits) {
            for (int i = 12; i > 0; i--) {
                float x = i;
                int monthIndex = 12 - i;
                yearAgoEntries.add(0, new BarEntry(x, stats.previousAppliedGallonTotals[forStation][monthIndex]));
                currentYearEntries.add(0, new BarEntry(x, stats.appliedGallonTotals[forStation][monthIndex]));
                dataLoaded |= stats.previousAppliedGallonTotals[forStation][monthIndex] > 0 || stats.appliedGallonTotals[forStation][monthIndex] > 0;
            }
            // The average and current values come from the stats object for the same station and
            // are printed as whole numbers with the unit label.
            averageMonthGallonsText.setText(String.format("%d %s", stats.getCurrentMonthlyAverage(forStation), flowUnits.getLabel()));
            currentGallonsText.setText(String.format("%d %s", stats.getCurrentUseForStation(forStation), flowUnits.getLabel()));
        } else {
            for (int i = 12; i > 0; i--) {
                float x = i;
                int monthIndex = 12 - i;
                yearAgoEntries.add(0, new BarEntry(x, stats.previousAppliedRuntimeTotals[forStation][monthIndex]));
                currentYearEntries.add(0, new BarEntry(x, stats.appliedRuntimeTotals[forStation][monthIndex]));
                dataLoaded |= stats.previousAppliedRuntimeTotals[forStation][monthIndex] > 0 || stats.appliedRuntimeTotals[forStation][monthIndex] > 0;
            }
            averageMonthGallonsText.setText(String.format("%d %s", stats.getCurrentMonthlyAverage(forStation), getString(R.string.minutesText)));
            currentGallonsText.setText(String.format("%d %s", stats.getCurrentUseForStation(forStation), getString(R.string.minutesText)));
        }

        BarDataSet yearAgoDataSet = new BarDataSet(yearAgoEntries, getString(R.string.previousYear));
        yearAgoDataSet.setDrawValues(false);
        yearAgoDataSet.setColor(Color.rgb(124, 159, 171));

        BarDataSet currentYearDataSet = new BarDataSet(currentYearEntries, getString(R.string.currentYear));
        currentYearDataSet.setColor(Color.rgb(37, 66, 76));
        currentYearDataSet.setDrawValues(false);

        BarData data = new BarData(yearAgoDataSet, currentYearDataSet);
        data.setBarWidth(.30f);
        if (dataLoaded) {
            waterUsageChart.setData(data);
            // Same grouping as the savings chart, so each month takes exactly one x unit.
            waterUsageChart.groupBars(0f, 0.30f, 0.05f);
        } else
            waterUsageChart.setData(null);

        updateChartPage(usagePager);
        // Sets all four paging buttons from this chart's data; both callers then run
        // updateProgrammedChart, which resets the savings pair.
        setControlsEnabled(dataLoaded);
    }
}
