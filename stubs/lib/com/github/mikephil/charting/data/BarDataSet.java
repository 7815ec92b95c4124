// Stand-in for a library the registry does not serve (MPAndroidChart): only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/** A series of bars with one colour and a legend label. */
public class BarDataSet {
    private final List<BarEntry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    /**
     * Only stored; BarChart here never draws value labels.
     */
    private boolean mDrawValues = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        mEntries = entries == null ? new ArrayList<>() : entries;
        mLabel = label;
    }

    public void setColor(int color) { mColor = color; }
    public int getColor() { return mColor; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public String getLabel() { return mLabel; }
    public int getEntryCount() { return mEntries.size(); }
    public BarEntry getEntryForIndex(int index) { return mEntries.get(index); }
    public List<BarEntry> getValues() { return mEntries; }
}
