// Stand-in for a library the registry does not serve (MPAndroidChart): only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** What every chart part (axes, legend, description) shares. */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected int mTextColor = Color.BLACK;
    /**
     * Text size and offsets are only stored; nothing draws with them.
     */
    protected float mTextSize = 10f;
    protected float mXOffset = 5f;
    protected float mYOffset = 5f;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
    public void setTextSize(float size) { mTextSize = size; }
    public float getTextSize() { return mTextSize; }
    public void setXOffset(float offset) { mXOffset = offset; }
    public void setYOffset(float offset) { mYOffset = offset; }
}
