// Stand-in for a library the registry does not serve (MPAndroidChart): only the members the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** An axis: its range, granularity and label formatter. */
public abstract class AxisBase extends ComponentBase {
    protected boolean mCustomMin, mCustomMax;
    public float mAxisMinimum = 0f, mAxisMaximum = 0f;
    /**
     * Granularity and grid lines are only stored; nothing reads them here, unlike MPAndroidChart.
     */
    protected float mGranularity = 1f;
    protected boolean mDrawGridLines = true;
    protected boolean mCenterAxisLabels = false;
    protected ValueFormatter mFormatter;

    public void setAxisMinimum(float min) { mCustomMin = true; mAxisMinimum = min; }
    public void setAxisMaximum(float max) { mCustomMax = true; mAxisMaximum = max; }
    public float getAxisMinimum() { return mAxisMinimum; }
    public float getAxisMaximum() { return mAxisMaximum; }

    /** Sets the range from the data, where no fixed minimum / maximum is set. */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomMin) mAxisMinimum = dataMin;
        if (!mCustomMax) mAxisMaximum = dataMax;
    }

    public void setGranularity(float granularity) { mGranularity = granularity; }
    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public void setCenterAxisLabels(boolean enabled) { mCenterAxisLabels = enabled; }
    public boolean isCenterAxisLabelsEnabled() { return mCenterAxisLabels; }
    public void setValueFormatter(ValueFormatter f) { mFormatter = f; }
    public ValueFormatter getValueFormatter() { return mFormatter; }
}
