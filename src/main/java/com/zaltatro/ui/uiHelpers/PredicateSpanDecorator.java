package com.zaltatro.ui.uiHelpers;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.i_2;
import com.prolificinteractive.materialcalendarview.j_2;

import qa.a_2;

/**
 * Calendar decorator that applies a span of size 10 in the given colour to every day the predicate
 * accepts.
 */
public class PredicateSpanDecorator implements i_2
{
    public interface DayPredicate
    {
        boolean matches(CalendarDay d);
    }
    private final int color;

    private final DayPredicate predicate;

    public PredicateSpanDecorator(int aColor, DayPredicate aPredicate)
    {
        color = aColor;
        predicate = aPredicate;
    }

    @Override
    public void a(j_2 view)
    {
        view.a(new a_2(10.0F, color));
    }

    @Override
    public boolean b(CalendarDay day)
    {
        // The predicate is called once per day being checked and must not be null.
        return predicate.matches(day);
    }
}
