/*
 * Adapts the library's wheel picker to a plain list of strings and registers itself as its own
 * wheel-change listener in the constructor. Callers get positions two ways: through the public
 * selectedPosition field and through the optional selectionListener.
 */
package com.zaltatro.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.github.florent37.singledateandtimepicker.widget.WheelPicker;

import java.util.List;

/**
 * Wheel picker that records the last position reported through onWheelSelected and forwards positions from onItemSelected to
 * selectionListener.
 */
public class RBWheelPicker extends WheelPicker implements WheelPicker.OnWheelChangeListener
{
    private WheelPicker.Adapter dataAdapter;
    private List dataItems;
    /**
     * Updated both by onWheelSelected and by setSelectedItemPosition, so it holds whichever of the two happened
     * last.
     */
    public int selectedPosition;

    public RBWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {
        this.setOnWheelChangeListener(this);
    }

    @Override
    public int getDefaultItemPosition() {
        return 0;
    }

    @Override
    protected String getFormattedValue(Object o) {
        return null;
    }

    @Override
    protected void onItemCurrentScroll(int i, Object o) {

    }

    @Override
    public void onWheelScrolled(int position)
    {
    }

    @Override
    public void onWheelScrollStateChanged(int position)
    {
    }

    @Override
    public void onWheelSelected(int position)
    {
        selectedPosition = position;
    }

    @Override
    protected void onItemSelected(int position, Object o) {

        if (null != selectionListener) {
            selectionListener.onItemSelected(position);
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    public RBWheelPicker.OnItemSelectedListener selectionListener;

    /**
     * Wraps the given list in a new adapter and installs it, replacing any earlier items.
     */
    public void setDataItems(List<String> data)
    {
        dataItems = data;
        dataAdapter = new WheelPicker.Adapter(data);
        setAdapter(dataAdapter);
    }

    @Override
    public void setSelectedItemPosition(int position)
    {
        selectedPosition = position;
        super.setSelectedItemPosition(position);
    }
}
