// Stand-in for a library the registry does not serve (MPAndroidChart): only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bar series of one chart, their bar width and their y range. */
public class BarData {
    private final List<BarDataSet> mDataSets;
    private float mBarWidth = 0.85f;
    private float mYMin = 0f, mYMax = 0f;

    public BarData(BarDataSet... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
        calcMinMaxY(-Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public void setBarWidth(float width) { mBarWidth = width; }
    public float getBarWidth() { return mBarWidth; }
    public int getDataSetCount() { return mDataSets.size(); }
    public BarDataSet getDataSetByIndex(int index) { return mDataSets.get(index); }
    public List<BarDataSet> getDataSets() { return mDataSets; }
    public float getYMin() { return mYMin; }
    public float getYMax() { return mYMax; }

    /** The y range of the bars whose x lies within fromX..toX. */
    public void calcMinMaxY(float fromX, float toX) {
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (BarDataSet set : mDataSets)
            for (BarEntry e : set.getValues())
                if (e.getX() >= fromX && e.getX() <= toX) {
                    mYMin = Math.min(mYMin, e.getY());
                    mYMax = Math.max(mYMax, e.getY());
                }
        if (mYMin > mYMax) { mYMin = 0f; mYMax = 0f; }
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (BarDataSet set : mDataSets) for (BarEntry e : set.getValues()) min = Math.min(min, e.getX());
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (BarDataSet set : mDataSets) for (BarEntry e : set.getValues()) max = Math.max(max, e.getX());
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    public int getMaxEntryCountSet() {
        int max = 0;
        for (BarDataSet set : mDataSets) max = Math.max(max, set.getEntryCount());
        return max;
    }

    /** Width of one group: one bar per data set plus the spaces. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return mDataSets.size() * (mBarWidth + barSpace) + groupSpace;
    }

    /** Puts the i-th bars of every set side by side in group i, starting at fromX. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float interval = getGroupWidth(groupSpace, barSpace);
        for (int i = 0; i < getMaxEntryCountSet(); i++) {
            float start = fromX + i * interval + groupSpace / 2f;
            for (int j = 0; j < mDataSets.size(); j++) {
                BarDataSet set = mDataSets.get(j);
                if (i < set.getEntryCount())
                    set.getEntryForIndex(i).setX(start + barSpace / 2f + mBarWidth / 2f + j * (mBarWidth + barSpace));
            }
        }
    }
}
