package formatters;

import android.content.Context;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Month labels for the statistics charts: group i of the chart's bars (value i to i + 1 once the
 * bars are grouped) is the month that lies (groups - 1 - i) months before the given date, so the
 * last group is the date's own month.
 */
public class DateAxisValueFormatter extends ValueFormatter {
    private final BarChart chart;
    private final Date date;
    private final SimpleDateFormat format;

    public DateAxisValueFormatter(BarChart chart, Date date, Context context) {
        this.chart = chart;
        this.date = date;
        this.format = new SimpleDateFormat("MMM", context.getResources().getConfiguration().getLocales().get(0));
    }

    @Override
    public String getFormattedValue(float value) {
        BarData data = chart.getBarData();
        // groups is the largest entry count of any data set; with no bar data it is 0, so every
        // value gets an empty label.
        int groups = data == null ? 0 : data.getMaxEntryCountSet();
        // Floor rather than a plain cast, so a value such as -0.5 becomes -1 and gets no label,
        // while 2.7 falls in group 2.
        int group = (int) Math.floor(value);
        if (group < 0 || group >= groups || date == null) return "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Example: with 12 groups, group 11 moves 0 months and group 0 goes back 11 months.
        cal.add(Calendar.MONTH, group - (groups - 1));
        return format.format(cal.getTime());
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
