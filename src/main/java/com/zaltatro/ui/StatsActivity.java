/*
 * Displays run-time statistics for a controller in two bar charts, a usage chart comparing a
 * current and a previous twelve-month series and a savings chart comparing programmed with applied
 * run times, plus minute totals and a zone picker. On resume the presenter loads the controller.
 * onControllerLoaded then records the controller date, styles both charts and asks for statistics.
 * onStatsLoaded draws the entry picked by the zone spinner on the UI thread. Picking another zone
 * redraws from the presenter's stored array, indexed by station number with 0 for all zones, and
 * each chart is shown six x units at a time through a ChartPager driven by its previous and next
 * buttons.
 */
package com.zaltatro.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.StatsPresenter;
import com.zaltatro.presenter.StatsPresenterImpl;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerStats;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBUControllerStats;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import callbacks.StatsView;

import formatters.DateAxisValueFormatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

import java.util.ArrayList;
import java.util.Date;

public class StatsActivity extends BaseActivity implements StatsView {

    /**
     * Width of one chart page in x units; updateChartPage shows x from pageSize*page+1 to
     * pageSize*(page+1)+1.
     */
    protected final int pageSize = 6;
    private final String TAG = StatsActivity.class.getSimpleName();

    protected TextView toolbarTitle;
    protected BarChart waterUsageChart, waterSavingsChart;
    protected Button savingsPrevButton, savingsNextButton;
    protected Button usagePrevButton, usageNextButton;
    protected TextView averageMonthGallonsText, currentGallonsText, waterSavingsTotalText;
    protected TextView thisYearMinutesText, thisMonthGallonsText, thisMonthMinutesText, thisYearGallonsText;
    protected Date controllerDate;
    protected StatsPresenter presenter;
    protected Spinner zoneSpinner;
    /**
     * Label text of the chosen spinner item, either the all-zones string or a station number; null
     * until the spinner first reports a selection, which onStatsLoaded treats as all zones.
     */
    protected String selectedZone;
    protected ChartPager savingsPager;
    protected ChartPager usagePager;
    /**
     * Set by onStatsLoaded from the presenter's cached flag before the drawing is posted.
     */
    protected boolean fromCache = false;

    /**
     * Redraws both charts from the presenter's stored stats array, using the station number parsed
     * from selectedZone as the index and 0 for all zones; a selection of "3" draws stats[3].
     * selectedZone must already be set when this runs.
     */
    private void updateForSelectedZone() {
        int selected = 0;

        if (!selectedZone.equals(this.getString(R.string.allZones))) {
            selected = Integer.parseInt(selectedZone);

        }
        RBControllerStats[] stats = this.presenter.getStats();
        showSavingsChart(stats[selected]);
        showUsageChart(stats[selected]);

    }

    @Override
    public void showLoading() {
        showProgressDialog(getString(R.string.loading));
    }

    @Override
    public void onControllerLoaded(RBController controller) {
        // The controller date must be set before styleChart, because each chart's
        // DateAxisValueFormatter is built from it.
        this.controllerDate = new Date(controller.getControllerInfo().getDate().longValue());
        this.showProgressDialog(getString(R.string.loading));
        styleChart(waterUsageChart);
        styleChart(waterSavingsChart);
        // Statistics are requested only after both charts are styled; the results come back
        // through onStatsLoaded.
        this.presenter.loadStatistics();
    }

    public void cancelButtonClick(View view) {
        finish();
    }

    /**
     * Needs the charts and buttons already found, since each ChartPager enables its buttons at
     * once. Usage pages 0 to 1 cover x 1 to 13, its twelve months plus the current one. Savings
     * pages 2 to 3 cover x 13 to 25, where the savings chart's last entry lands when its totals
     * arrays hold 24 values. Both pagers start on their last page.
     */
    protected void createChartPagers() {
        savingsPager = new ChartPager(waterSavingsChart, savingsPrevButton, savingsNextButton, 2, 3);
        usagePager = new ChartPager(waterUsageChart, usagePrevButton, usageNextButton, 0, 1);
    }

    /**
     * Position 0 is the all-zones string, then each station number in the order mController lists
     * them, so stations 1, 2 and 5 give [all zones, "1", "2", "5"].
     */
    String[] buildZoneLabels() {

        String[] labels = new String[mController.getStations().size() + 1];
        labels[0] = getString(R.string.allZones);
        int cnt = 1;
        for (RBStation stat : mController.getStations()) {
            labels[cnt] = String.valueOf(stat.stationNumber);
            cnt++;
        }
        return labels;
    }


    /**
     * Moves the x window to the pager's page: page 1 gives 7 to 13 and page 3 gives 19 to 25.
     * calculate applies the new range to the axis labels at once, and the Y range is recomputed
     * from the entries on this page so the left axis fits the visible bars. The bar data is null
     * when a chart was cleared for having no data, so that step is skipped then.
     */
    protected void updateChartPage(ChartPager chartPager) {
        AxisBase xAxis = chartPager.chart.getXAxis();
        xAxis.setAxisMinimum((pageSize * chartPager.page) + 1);
        xAxis.setAxisMaximum((pageSize * (chartPager.page + 1)) + 1);
        xAxis.calculate((pageSize * chartPager.page) + 1, (pageSize * (chartPager.page + 1)) + 1);
        if (chartPager.chart.getBarData() != null)
            chartPager.chart.getBarData().calcMinMaxY((pageSize * chartPager.page) + 2, (pageSize * (chartPager.page + 1)) + 1);
        chartPager.chart.notifyDataSetChanged();
        chartPager.chart.invalidate();

    }

    /**
     * Spinner adapter whose closed and drop-down rows both use spinner_item_stats, showing either
     * all zones or the station number formatted with zone_number.
     */
    public class SpinnerZoneAdapter extends ArrayAdapter {
        public SpinnerZoneAdapter(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            // A new row is inflated on every call; cnvtView is not reused.
            View mySpinner = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_stats, prnt, false);
            TextView main_txt = (TextView) mySpinner
                    .findViewById(R.id.spinnerZone);
            if (((String) getItem(pos)).equals(getString(R.string.allZones))) {
                main_txt.setText(getString(R.string.allZones));
                // Zero is Id for all Zones
                main_txt.setTag(0);
            } else {
                main_txt.setText(String.format(StatsActivity.this.getString(R.string.zone_number), Integer.valueOf((String) getItem(pos))));
                // The tag holds the station number, the same number updateForSelectedZone uses as
                // the stats index.
                main_txt.setTag(Integer.valueOf((String) getItem(pos)));
            }
            return mySpinner;
        }
    }

    protected void inflateLayout() {
        setContentView(R.layout.activity_stats);
    }

    @Override
    public void showError(String message) {
        // Dialog changes are posted with runOnUiThread so they run on the UI thread whichever
        // thread calls this; the progress dialog closes before the failure dialog appears.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StatsActivity.this.cancelProgressDialog();
                StatsActivity.this.showCommunicationFailureDialog(message);
            }
        });
    }

    /**
     * Builds the savings chart from programmed and applied run times. Entry i goes at x = i+1 and
     * reads index 23-i, so x 1 reads index 23 and x 12 reads index 12; arrays longer than 24 would
     * push the index below zero. The current month's accumulators form one more entry after the
     * last. If every value is zero the chart gets null data and shows its empty state.
     */
    protected void showSavingsChart(RBControllerStats stats) {
        ArrayList<BarEntry> programmedEntries = new ArrayList<>();
        ArrayList<BarEntry> appliedEntries = new ArrayList<>();
        boolean hasData = false;
        for (int i = 0; i < stats.programmedRuntimeTotals.length; i++) {
            programmedEntries.add(new BarEntry(1 + i, stats.programmedRuntimeTotals[12 - 1 - i + 12]));
            appliedEntries.add(new BarEntry(1 + i, stats.appliedRuntimeTotals[12 - 1 - i + 12]));

            hasData |= (stats.programmedRuntimeTotals[12 - 1 - i + 12] > 0 || stats.appliedRuntimeTotals[12 - 1 - i + 12] > 0);
        }

        // The current month counts toward hasData, so a chart with only this month's values still
        // draws.
        hasData |= (stats.currentMonthProgrammedRunTimeAccumulator > 0 || stats.currentMonthAppliedRunTimeAccumulator > 0);
        programmedEntries.add(new BarEntry(programmedEntries.size() + 1, stats.currentMonthProgrammedRunTimeAccumulator));
        appliedEntries.add(new BarEntry(appliedEntries.size() + 1, stats.currentMonthAppliedRunTimeAccumulator));

        BarDataSet programmedDataSet = new BarDataSet(programmedEntries, getString(R.string.programmed));
        programmedDataSet.setDrawValues(false);
        programmedDataSet.setColor(Color.rgb(170, 170, 170));

        BarDataSet appliedDataSet = new BarDataSet(appliedEntries, getString(R.string.adjustedUL));
        appliedDataSet.setColor(Color.rgb(37, 66, 76));
        appliedDataSet.setDrawValues(false);

        BarData data = new BarData(programmedDataSet, appliedDataSet);
        data.setBarWidth(0.30f);

        // In night mode the legend and axis label text turn white so they stay readable on a dark
        // background.
        if ((getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            waterSavingsChart.getLegend().setTextColor(Color.WHITE);
            waterSavingsChart.getXAxis().setTextColor(Color.WHITE);
            waterSavingsChart.getAxisLeft().setTextColor(Color.WHITE);
        }

        if (hasData) {
            waterSavingsChart.setData(data);
            // With bar width 0.30, bar space 0.05 and group space 0.3, each group of two bars is
            // 2*(0.30+0.05)+0.3 = 1.0 wide, so groups stay one x unit apart and match the axis
            // granularity of 1.
            waterSavingsChart.groupBars(0, 0.3f, 0.05f);
        } else {
            waterSavingsChart.setData(null);

        }
        // Re-applies the current page's x window and Y range to the new data.
        updateChartPage(savingsPager);

        // Savings are programmed minus applied minutes, shown as 0 when negative.
        int currentMonthSavings = stats.currentMonthProgrammedRunTimeAccumulator - stats.currentMonthAppliedRunTimeAccumulator;
        int yearSavings = stats.getYearProgrammedMinutesTotal() - stats.getYearAdjustedMinutesTotal();

        // Percent of the programmed yearly minutes saved, truncated: 400 programmed and 300
        // adjusted give 100 saved and 25%. With 0 programmed and 0 saved the division is 0/0, NaN,
        // which the int cast turns into 0.
        int yearPercentSavings = (int) (((float) yearSavings / (float) stats.getYearProgrammedMinutesTotal()) * 100);

        thisMonthMinutesText.setText(String.format(getString(R.string.minutes), currentMonthSavings > 0 ? currentMonthSavings : 0));
        thisYearMinutesText.setText(String.format(getString(R.string.minutes), yearSavings > 0 ? yearSavings : 0));

        // Only the minute totals are shown; both gallon fields are hidden.
        thisMonthGallonsText.setVisibility(View.GONE);
        thisYearGallonsText.setVisibility(View.GONE);

        waterSavingsTotalText.setText(String.format("%d%%", yearPercentSavings > 0 ? yearPercentSavings : 0));

    }

    @Override
    public void onUControllerStats(RBUControllerStats stats) {
    }

    /**
     * Builds the usage chart from applied run times only. The current-year entry at x = i+1 reads
     * index 11-i and the previous-year entry reads 23-i, so x 1 pairs indexes 11 and 23 and x 12
     * pairs 0 and 12. At x 13 the current year shows the running month's accumulator and the
     * previous year shows index 11.
     */
    protected void showUsageChart(RBControllerStats stats) {
        ArrayList<BarEntry> lastYearEntries = new ArrayList<>();
        ArrayList<BarEntry> currentYearEntries = new ArrayList<>();
        boolean hasData = false;

        for (int i = 0; i < 12; i++) {
            lastYearEntries.add(new BarEntry(1 + i, stats.appliedRuntimeTotals[24 - 1 - i]));
            currentYearEntries.add(new BarEntry(1 + i, stats.appliedRuntimeTotals[(12 - 1 - i)]));

            hasData |= (stats.appliedRuntimeTotals[24 - 1 - i] > 0 || stats.appliedRuntimeTotals[12 - 1 - i] > 0);
        }

        // Average taken over indexes 0 through 11 by getAverageRuntimePerMonth; both texts use the
        // minutes format.
        averageMonthGallonsText.setText(String.format(getString(R.string.minutes), stats.getAverageRuntimePerMonth(0,11)));
        currentGallonsText.setText(String.format(getString(R.string.minutes),stats.currentMonthAppliedRunTimeAccumulator));
        hasData |= (stats.appliedRuntimeTotals[24 - 1 - 12] > 0 || stats.currentMonthAppliedRunTimeAccumulator > 0);
        lastYearEntries.add(new BarEntry(lastYearEntries.size() + 1, stats.appliedRuntimeTotals[24 - 1 - 12]));
        currentYearEntries.add(new BarEntry(currentYearEntries.size() + 1, stats.currentMonthAppliedRunTimeAccumulator));

        BarDataSet lastYearDataSet = new BarDataSet(lastYearEntries, getString(R.string.previousYear));
        lastYearDataSet.setDrawValues(false);
        lastYearDataSet.setColor(Color.rgb(124, 159, 171));

        BarDataSet currentYearDataSet = new BarDataSet(currentYearEntries, getString(R.string.currentYear));
        currentYearDataSet.setColor(Color.rgb(37, 66, 76));
        currentYearDataSet.setDrawValues(false);

        BarData data = new BarData(lastYearDataSet, currentYearDataSet);
        data.setBarWidth(0.30f);

        if ((getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            waterUsageChart.getLegend().setTextColor(Color.WHITE);
            waterUsageChart.getXAxis().setTextColor(Color.WHITE);
            waterUsageChart.getAxisLeft().setTextColor(Color.WHITE);
        }

        if (hasData) {
            waterUsageChart.setData(data);
            waterUsageChart.groupBars(0, 0.3f, 0.05f);
        } else {
            waterUsageChart.setData(null);

        }
        updateChartPage(usagePager);

    }

    /**
     * Applies fixed styling. Touch and scaling are off so only the pager buttons move the view,
     * the right axis and description are hidden, the legend sits centered below the chart, and the
     * left axis starts at zero with 35 percent headroom above the tallest bar. It runs on every
     * controller load, so a new formatter built from the current controllerDate replaces the old
     * one.
     */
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

        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setYOffset(10f);
        legend.setXOffset(20f);
        legend.setFormSize(10f);
        legend.setTextSize(8f);

        DateAxisValueFormatter formatter = new DateAxisValueFormatter(chart, controllerDate, this);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 allows at most one label per x unit, and centered labels sit in the middle
        // of each one-unit bar group.
        xAxis.setGranularity(1f);

        xAxis.setValueFormatter(formatter);
        xAxis.setCenterAxisLabels(true);

        YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setSpaceTop(35f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setAxisMinimum(0f);

    }


    /**
     * Overridable hook; onCreate calls it last, and onResume needs presenter to be set.
     */
    protected void createPresenter() {
        presenter = new StatsPresenterImpl(this);
    }

    @Override
    public void onCancelling() {
        // The base class handles the cancel first, then the screen closes.
        super.onCancelling();
        finish();
    }

    /**
     * Shared click handler for all four page buttons: the pager that owns the button shifts one
     * page and its chart is redrawn. A button that belongs to neither pager is ignored.
     */
    public void onChartPageButtonClick(View view) {
        Button button = (Button) view;
        ChartPager pager = null;
        if (savingsPager.isButtonOf(button)) {
            pager = savingsPager;
        } else if (usagePager.isButtonOf(button)) {
            pager = usagePager;
        }
        if (pager != null) {
            pager.shiftPage(button);
            updateChartPage(pager);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById. The pagers are made after their
        // charts and buttons are found, and the presenter is made last.
        inflateLayout();

        waterUsageChart = findViewById(R.id.waterUsageChart);
        waterSavingsChart = findViewById(R.id.waterSavingsChart);

        toolbarTitle = findViewById(R.id.toolbarTitle);

        savingsPrevButton = findViewById(R.id.waterSavingsPrevButton);
        savingsNextButton = findViewById(R.id.waterSavingsNextButton);

        usagePrevButton = findViewById(R.id.waterUsagePrevButton);
        usageNextButton = findViewById(R.id.waterUsageNextButton);

        averageMonthGallonsText = findViewById(R.id.averageMonthGallonsTextView);
        currentGallonsText = findViewById(R.id.currentGallonsTextView);
        waterSavingsTotalText = findViewById(R.id.waterSavingsTotalTextView);
        thisYearMinutesText = findViewById(R.id.thisYearMinutesTextView);
        thisYearGallonsText = findViewById(R.id.thisYearGallonsTextView);
        thisMonthMinutesText = findViewById(R.id.thisMonthMinutesTextView);
        thisMonthGallonsText = findViewById(R.id.thisMonthGallonsTextView);

        setUpZoneSpinner();

        toolbarTitle.setText(getResources().getString(R.string.statsScreenName));
        Button cancelButton = findViewById(R.id.cancelButton);
        Button saveButton = findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog("Placeholder text for marketing");
            }
        });
        // The save button is hidden on this screen; its listener only opens a help dialog.
        saveButton.setVisibility(View.INVISIBLE);

        cancelButton.setText(getString(R.string.back));
        createChartPagers();
        createPresenter();
    }

    @Override
    public void onFailedToReconnect(String address) {
        // Closes the progress dialog and shows the failure dialog with the address that could not
        // be reached.
        cancelProgressDialog();
        showCommunicationFailureDialog(address);
    }

    public void onHelpButtonClick(View view) {
        this.showHelpDialog("Placeholder for marketing.");
    }

    @Override
    public void onReconnectUpdate(String message) {
        setProgressDialogMessage(message);
    }

    @Override
    public void onReconnecting() {
        showProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the controller on every resume, which restarts the load, style and statistics
        // sequence.
        presenter.loadController(this.controllerId);
    }

    /**
     * The adapter holds the labels from buildZoneLabels, so the station numbers come from
     * mController as it is when this runs.
     */
    protected void setUpZoneSpinner() {
        zoneSpinner = (Spinner) this.findViewById(R.id.spinnerZones);

        SpinnerZoneAdapter s = new SpinnerZoneAdapter(this, R.layout.spinner_item_stats, buildZoneLabels());
        zoneSpinner.setAdapter(s);

        zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                                       long id) {
                // Any exception from the redraw is caught and logged, and the charts stay as they
                // were.
                try {
                    selectedZone = zoneSpinner.getAdapter().getItem(pos).toString();
                    updateForSelectedZone();
                } catch (Exception e) {
                    Log.e("StatsActivity", e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Falls back to all zones, entry 0 of the stats array.
                selectedZone = getString(R.string.allZones);
                updateForSelectedZone();

            }

        });
    }

    @Override
    public void onStatsLoaded(final RBControllerStats[] statsArray, boolean cached) {
        // Stored on the calling thread, before the drawing is posted to the UI thread.
        this.fromCache = cached;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    cancelProgressDialog();
                    // Draws the entry for the zone the spinner shows, or entry 0, the all-zones
                    // totals, when no zone is selected yet. If that entry is null the charts are
                    // left untouched.
                    int selected = 0;
                    if (selectedZone != null && !selectedZone.equals(getString(R.string.allZones))) {
                        selected = Integer.parseInt(selectedZone);
                    }
                    RBControllerStats stats = statsArray[selected];
                    if (stats != null) {
                        showSavingsChart(stats);
                        showUsageChart(stats);
                    }
                } catch (Exception ex) {
                    // Failures while drawing are reported through ZaltaTro's analytics instead of
                    // ending the screen.
                    ZaltaTro.sendAnalyticsException(TAG, "onStatsLoaded", ex);
                }
            }
        });
    }

    // Pages a chart between minPage and maxPage with its previous/next buttons, starting on the last page.
    protected class ChartPager {
        public BarChart chart;
        public Button prevButton, nextButton;
        /**
         * Current page index, which shiftPage keeps between minPage and maxPage.
         */
        public int page;
        private int maxPage;
        private final int minPage;

        /**
         * Starts on _max and sets the buttons to match, so prev is enabled and next disabled
         * whenever _min is below _max; both buttons must be non-null.
         */
        public ChartPager(BarChart _chart, Button _prev, Button _next, int _min, int _max) {
            chart = _chart;
            prevButton = _prev;
            nextButton = _next;
            maxPage = _max;
            minPage = _min;
            page = _max;
            updateButtons();
        }

        private void updateButtons() {
            // Each button is disabled at its own end of the range; a range of a single page
            // disables both.
            prevButton.setEnabled(page != minPage);
            nextButton.setEnabled(page != maxPage);
        }

        public boolean isButtonOf(Button b) {
            return prevButton == b || nextButton == b;
        }

        /**
         * The prev button steps back one page and any other button steps forward; a step that
         * would leave the range leaves both the page and the buttons unchanged.
         */
        public void shiftPage(Button b) {
            int newPage = (b == prevButton) ? (page - 1) : (page + 1);
            if (newPage >= minPage && newPage <= maxPage) {
                page = newPage;
                updateButtons();
            }
        }
    }
}
