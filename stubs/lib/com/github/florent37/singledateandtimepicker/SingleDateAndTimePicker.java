// STAND-IN for the SingleDateAndTimePicker library (com.github.florent37), which the package registry does not serve.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The hours / minutes wheel the app uses as a duration picker, on two plain NumberPickers: the
 * members the app calls, each doing the real work. Every change of the shown time, by the person or
 * by setHours / setMinutes / setDefaultDate or a lower maximum, is reported to the listener.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface Listener {
        void onDateChanged(String displayed, Date date);
    }

    private final NumberPicker hoursPicker;
    private final NumberPicker minutesPicker;
    private Listener listener;
    private boolean isAmPm;
    private int shownHours, shownMinutes;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hoursPicker = new NumberPicker(context);
        minutesPicker = new NumberPicker(context);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        addView(hoursPicker, params);
        addView(minutesPicker, new LayoutParams(params));
        NumberPicker.OnValueChangeListener changed = (picker, oldValue, newValue) -> changed();
        hoursPicker.setOnValueChangedListener(changed);
        minutesPicker.setOnValueChangedListener(changed);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setIsAmPm(boolean isAmPm) {
        this.isAmPm = isAmPm;
        // The hours wheel keeps its 0..23 values and only labels them 12, 1..11. The library
        // instead shows a 12-hour wheel beside a separate AM/PM wheel.
        hoursPicker.setFormatter(isAmPm ? value -> String.valueOf(value % 12 == 0 ? 12 : value % 12) : null);
    }

    public int getHours() {
        return hoursPicker.getValue();
    }

    public int getMinutes() {
        return minutesPicker.getValue();
    }

    public void setHours(int hours) {
        hoursPicker.setValue(hours);
        changed();
    }

    public void setMinutes(int minutes) {
        minutesPicker.setValue(minutes);
        changed();
    }

    public void setMaxHours(int maxHours) {
        hoursPicker.setMaxValue(maxHours);
        changed();
    }

    public void setMaxMinutes(int maxMinutes) {
        minutesPicker.setMaxValue(maxMinutes);
        changed();
    }

    /** today at the shown hours and minutes */
    public Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, getHours());
        calendar.set(Calendar.MINUTE, getMinutes());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** shows the hours and minutes of the date */
    public void setDefaultDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        hoursPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutesPicker.setValue(calendar.get(Calendar.MINUTE));
        changed();
    }

    private void changed() {
        if (getHours() == shownHours && getMinutes() == shownMinutes) return;
        shownHours = getHours();
        shownMinutes = getMinutes();
        if (listener != null) {
            String displayed = isAmPm
                    ? String.format(Locale.US, "%d:%02d %s", shownHours % 12 == 0 ? 12 : shownHours % 12, shownMinutes, shownHours < 12 ? "AM" : "PM")
                    : String.format(Locale.US, "%d:%02d", shownHours, shownMinutes);
            listener.onDateChanged(displayed, getDate());
        }
    }
}
