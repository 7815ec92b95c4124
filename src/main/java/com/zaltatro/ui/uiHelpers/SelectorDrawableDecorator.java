package com.zaltatro.ui.uiHelpers;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.zaltatro.R;

/*
    A decorator to color in the selected date on MaterialCalendarView objects
 */
public class SelectorDrawableDecorator implements DayViewDecorator
{
    /**
     * Shared by every day, because shouldDecorate accepts all days and the same drawable is applied to each.
     */
    private final Drawable drawable;

    public SelectorDrawableDecorator(Activity context)
    {
        drawable = context.getResources().getDrawable(R.drawable.calendar_selector);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day)
    {
        return true;
    }

    @Override
    public void decorate(DayViewFacade view)
    {
        view.setSelectionDrawable(drawable);
    }
}
