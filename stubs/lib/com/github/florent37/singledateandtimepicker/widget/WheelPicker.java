// STAND-IN for the SingleDateAndTimePicker library (com.github.florent37), which the package registry does not serve.
package com.github.florent37.singledateandtimepicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's wheel of items, on a plain NumberPicker: an adapter's items are shown as text, the
 * person turns the wheel, and the selected position goes to onItemSelected and the listener.
 */
public abstract class WheelPicker extends NumberPicker {

    public interface OnWheelChangeListener {
        void onWheelScrolled(int offset);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }

    public static class Adapter {
        private final List data;

        public Adapter(List data) {
            this.data = data != null ? data : new ArrayList();
        }

        public int getItemCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }
    }

    private Adapter adapter = new Adapter(null);
    private OnWheelChangeListener onWheelChangeListener;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnValueChangedListener((picker, oldValue, newValue) -> {
            if (onWheelChangeListener != null) {
                onWheelChangeListener.onWheelScrolled(newValue - oldValue);
                onWheelChangeListener.onWheelSelected(newValue);
            }
            onItemCurrentScroll(newValue, adapter.getItem(newValue));
            onItemSelected(newValue, adapter.getItem(newValue));
        });
        setOnScrollListener((view, state) -> {
            if (onWheelChangeListener != null) onWheelChangeListener.onWheelScrollStateChanged(state);
        });
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        onWheelChangeListener = listener;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        int count = adapter.getItemCount();
        String[] shown = new String[Math.max(1, count)];
        for (int i = 0; i < shown.length; i++) shown[i] = i < count ? String.valueOf(adapter.getItem(i)) : "";
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(shown.length - 1);
        setDisplayedValues(shown);
        setValue(Math.min(Math.max(0, getDefaultItemPosition()), shown.length - 1));
    }

    public void setSelectedItemPosition(int position) {
        setValue(position);
    }

    public int getDefaultItemPosition() {
        return 0;
    }

    /** text for a value, for subclasses that show their own values */
    protected String getFormattedValue(Object value) {
        return String.valueOf(value);
    }

    protected void onItemSelected(int position, Object item) {
    }

    protected void onItemCurrentScroll(int position, Object item) {
    }
}
