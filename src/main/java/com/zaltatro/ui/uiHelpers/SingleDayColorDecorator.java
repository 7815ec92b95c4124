package com.zaltatro.ui.uiHelpers;

import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.i_2;
import com.prolificinteractive.materialcalendarview.j_2;

/**
 * Calendar decorator that colours the text of exactly one day.
 */
public class SingleDayColorDecorator implements i_2
{
    private final int color;

    private final CalendarDay day;

    public SingleDayColorDecorator(int aColor, CalendarDay aDay)
    {
        color = aColor;
        day = aDay;
    }

    @Override
    public void a(j_2 view)
    {
        view.a(new ForegroundColorSpan(color));
    }

    @Override
    public boolean b(CalendarDay day)
    {
        // Equality is checked on the day passed in, so a null argument would throw; the stored day
        // may be null and then simply matches nothing.
        return day.equals(this.day);
    }
}
