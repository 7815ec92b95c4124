package com.zaltatro.ui.uiHelpers;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.i_2;
import com.prolificinteractive.materialcalendarview.j_2;
import com.zaltatro.R;

/*
    A decorator to color in the selected date on MaterialCalendarView objects
 */
public class SelectorDrawableDecorator implements i_2
{
    /**
     * Shared by every day, because b accepts all days and the same drawable is applied to each.
     */
    private final Drawable drawable;

    public SelectorDrawableDecorator(Activity context)
    {
        drawable = context.getResources().getDrawable(R.drawable.calendar_selector);
    }

    @Override
    public boolean b(CalendarDay day)
    {
        return true;
    }

    @Override
    public void a(j_2 view)
    {
        view.j(drawable);
    }
}
