package com.zaltatro.ui;

import com.zaltatro.common.RB1ControllerPromoRemoteConfig;

import java.util.function.Predicate;

/**
 * Keeps the promos the user has not asked never to see again, through the activity's never-show
 * check.
 */
public final class ControllerDetailPredicate implements Predicate<RB1ControllerPromoRemoteConfig> {
    public final ControllerDetailActivityNewer activity;

    public ControllerDetailPredicate(ControllerDetailActivityNewer activity) {
        this.activity = activity;
    }

    @Override
    public final boolean test(RB1ControllerPromoRemoteConfig value) {
        ControllerDetailActivityNewer target = this.activity;
        return !ControllerDetailActivityNewer.checkNeverShow(target, value);
    }
}
