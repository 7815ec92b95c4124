/*
 * Colors the text of exactly one calendar day, the day equal to the one given at construction, in
 * the supplied color.
 */
package com.zaltatro.ui.uiHelpers;

import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class SingleDayColorDecorator implements DayViewDecorator
{
    private final int color;

    private final CalendarDay day;

    public SingleDayColorDecorator(int aColor, CalendarDay aDay)
    {
        color = aColor;
        day = aDay;
    }

    @Override
    public void decorate(DayViewFacade view)
    {
        view.addSpan(new ForegroundColorSpan(color));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day)
    {
        // The parameter shadows the field, so this.day refers to the stored day being matched.
        return day.equals(this.day);
    }
}
