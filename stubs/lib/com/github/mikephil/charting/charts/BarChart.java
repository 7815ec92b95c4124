// Stand-in for a library the registry does not serve (MPAndroidChart): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * A bar chart: draws the bars of its data between the x axis minimum and maximum, scaled to the
 * largest bar, with the x-axis labels from the axis formatter and a legend below.
 */
public class BarChart extends View {
    private BarData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These flags are only stored, and onDraw never reads them, while the library uses them for
     * touch, zooming, the grid background, bar shadows, value labels, fitting the x range and
     * highlight markers.
     */
    private boolean mTouchEnabled = true, mScaleEnabled = true, mDrawGridBackground = true;
    private boolean mDrawBarShadow, mDrawValueAboveBar, mFitBars, mDrawMarkers = true;
    private int mMaxVisibleCount = 100;
    /**
     * Kept but never read, so the drawn range never scrolls, unlike the library's moveViewToX.
     */
    private float mViewX;

    public BarChart(Context context) { super(context); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setData(BarData data) {
        mData = data;
        notifyDataSetChanged();
        invalidate();
    }

    public BarData getBarData() { return mData; }
    public BarData getData() { return mData; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public Legend getLegend() { return mLegend; }
    public Description getDescription() { return mDescription; }

    public void setDrawBarShadow(boolean enabled) { mDrawBarShadow = enabled; }
    public void setDrawValueAboveBar(boolean enabled) { mDrawValueAboveBar = enabled; }
    public void setFitBars(boolean enabled) { mFitBars = enabled; }
    public void setDrawMarkers(boolean enabled) { mDrawMarkers = enabled; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setMaxVisibleValueCount(int count) { mMaxVisibleCount = count; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public void setScaleEnabled(boolean enabled) { mScaleEnabled = enabled; }

    /** Moves the left edge of the view to this x value (all of the axis range is visible here). */
    public void moveViewToX(float xValue) { mViewX = xValue; invalidate(); }

    /** Groups the bars of the data sets side by side (see BarData.groupBars). */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (mData == null) throw new RuntimeException("You need to set data for the chart before grouping bars.");
        mData.groupBars(fromX, groupSpace, barSpace);
        notifyDataSetChanged();
    }

    /** Recomputes the axis ranges from the data. */
    public void notifyDataSetChanged() {
        if (mData == null) return;
        // Half a bar width is always added on both sides, whatever setFitBars says; the library
        // pads the x range this way only with setFitBars(true).
        mXAxis.calculate(mData.getXMin() - mData.getBarWidth() / 2f, mData.getXMax() + mData.getBarWidth() / 2f);
        mData.calcMinMaxY(mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum());
        mAxisLeft.calculate(Math.min(0f, mData.getYMin()), mData.getYMax());
    }

    /** Bars whose x lies between the x-axis minimum and maximum: what the chart draws now. */
    public int getVisibleBarCount() {
        int n = 0;
        if (mData == null) return 0;
        for (BarDataSet set : mData.getDataSets())
            for (BarEntry e : set.getValues())
                if (e.getX() >= mXAxis.getAxisMinimum() && e.getX() <= mXAxis.getAxisMaximum()) n++;
        return n;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float textSize = 10f * density;
        mPaint.setTextSize(textSize);
        float left = 35f * density, right = getWidth() - 10f * density;
        float top = 10f * density, bottom = getHeight() - 3 * textSize - 10f * density;
        if (mData == null || right <= left || bottom <= top) {
            mPaint.setColor(Color.GRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float xMin = mXAxis.getAxisMinimum(), xMax = mXAxis.getAxisMaximum();
        float yMax = mAxisLeft.getAxisMaximum() * (1f + mAxisLeft.getSpaceTop() / 100f);
        float yMin = mAxisLeft.getAxisMinimum();
        if (xMax <= xMin) xMax = xMin + 1f;
        if (yMax <= yMin) yMax = yMin + 1f;
        float sx = (right - left) / (xMax - xMin), sy = (bottom - top) / (yMax - yMin);

        // bars
        mPaint.setStyle(Paint.Style.FILL);
        float half = mData.getBarWidth() / 2f;
        for (BarDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            for (BarEntry e : set.getValues()) {
                if (e.getX() < xMin || e.getX() > xMax) continue;
                float l = left + (e.getX() - half - xMin) * sx, r = left + (e.getX() + half - xMin) * sx;
                canvas.drawRect(Math.max(l, left), bottom - (e.getY() - yMin) * sy, Math.min(r, right), bottom, mPaint);
            }
        }
        // axes
        mPaint.setColor(mXAxis.getTextColor());
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        if (mAxisLeft.isEnabled()) canvas.drawLine(left, top, left, bottom, mPaint);
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (mXAxis.getValueFormatter() != null) {
            float offset = mXAxis.isCenterAxisLabelsEnabled() ? 0.5f : 0f;
            // Labels step by 1 and are always drawn below the bottom edge, ignoring granularity
            // and the axis position, which by default is TOP here and in the library.
            for (float x = (float) Math.ceil(xMin); x + offset <= xMax; x += 1f) {
                if (x + offset < xMin) continue;
                String label = mXAxis.getValueFormatter().getAxisLabel(x + offset, mXAxis);
                canvas.drawText(label, left + (x + offset - xMin) * sx, bottom + textSize + 2f * density, mPaint);
            }
        }
        mPaint.setColor(mAxisLeft.getTextColor());
        mPaint.setTextAlign(Paint.Align.RIGHT);
        // Only the top value is labelled, and the right axis and the description are never drawn,
        // whereas the library draws these by default.
        canvas.drawText(String.valueOf((int) yMax), left - 2f * density, top + textSize, mPaint);
        // legend
        if (mLegend.isEnabled()) {
            float lx = left, ly = getHeight() - textSize;
            mPaint.setTextAlign(Paint.Align.LEFT);
            float form = mLegend.getFormSize() * density;
            for (BarDataSet set : mData.getDataSets()) {
                mPaint.setColor(set.getColor());
                canvas.drawRect(lx, ly - form, lx + form, ly, mPaint);
                mPaint.setColor(mLegend.getTextColor());
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, lx + form + 4f * density, ly, mPaint);
                lx += form + 12f * density + mPaint.measureText(label);
            }
        }
    }
}
