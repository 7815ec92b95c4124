/*
 * Marks each calendar day that the supplied predicate accepts with a dot of radius 10 in the given
 * color. The calendar asks shouldDecorate per day, then applies decorate to the matching days.
 */
package com.zaltatro.ui.uiHelpers;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import com.prolificinteractive.materialcalendarview.spans.DotSpan;

public class PredicateSpanDecorator implements DayViewDecorator
{
    /**
     * Implemented by callers to choose which days get a dot.
     */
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
    public void decorate(DayViewFacade view)
    {
        view.addSpan(new DotSpan(10.0F, color));
    }

    @Override
    public boolean shouldDecorate(CalendarDay day)
    {
        return predicate.matches(day);
    }
}
