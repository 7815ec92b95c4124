/*
 * Declares the cycle-and-soak screen's steps: load a controller, fetch its zone values, edit cycle
 * and soak per zone, then save.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBStation;

public interface CycleSoakPresenter {

    void loadController(long id);

    void loadCycleAndSoakZone();

    void setMaxCycle(RBStation zone, int maxCycle);

    void setMinSoak(RBStation zone, int minSoak);

    void save();
}
