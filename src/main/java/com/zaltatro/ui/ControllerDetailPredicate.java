package com.zaltatro.ui;

import androidx.appcompat.app.s_2;

import java.util.function.Predicate;

/**
 * Predicate that ignores the tested value apart from passing it to s_2.a, and delegates to the
 * activity's never-show check.
 */
public final class ControllerDetailPredicate implements Predicate {
    public final ControllerDetailActivityNewer activity;

    public ControllerDetailPredicate(ControllerDetailActivityNewer activity) {
        this.activity = activity;
    }

    @Override
    public final boolean test(Object value) {
        ControllerDetailActivityNewer target = this.activity;
        // The value is passed to s_2.a before the check; its result is discarded.
        s_2.a(value);
        // The outcome depends only on the activity, so every input value yields the same answer
        // for a given activity state.
        return ControllerDetailActivityNewer.checkNeverShow(target, null);
    }
}
