/*
 * Serves fixed sample controller data to a StatsView in place of real readings. loadController
 * gives the presenter's controller a new info object stamped with a set date and passes it to the
 * view. loadStatistics fills a nine-slot stats array, sums it into slot 0 with computeTotals, and
 * hands the array to the view. getStats returns null until loadStatistics has run.
 */
package com.zaltatro.presenter;

import callbacks.StatsView;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBControllerStats;

import java.math.BigInteger;
import java.util.Calendar;

public class MockStatsPresenterImpl implements StatsPresenter {
    private final StatsView       view;
    /**
     * Null until loadStatistics runs; slot 0 holds the totals and later slots hold one controller
     * each.
     */
    private       RBControllerStats[] controllerStats = null;
    private final RBController    controller = new RBController();

    public MockStatsPresenterImpl(StatsView _view) {
        view = _view;
    }

    // Sums the per-controller stats (indices 1..n) into slot 0.
    private void computeTotals() {
        // A fresh object on each call keeps repeated calls from adding onto old totals.
        controllerStats[0] = new RBControllerStats();

        for (int i = 1; i < controllerStats.length; ++i) {
            // Slots 5 to 8 are left null by loadStatistics and are skipped here.
            if (controllerStats[i] != null) {
                controllerStats[0].currentMonthAppliedGallonsAccumulator += controllerStats[i].currentMonthAppliedGallonsAccumulator;
                controllerStats[0].currentMonthAppliedRunTimeAccumulator += controllerStats[i].currentMonthAppliedRunTimeAccumulator;
                controllerStats[0].currentMonthProgrammedGallonsAccumulator += controllerStats[i].currentMonthProgrammedGallonsAccumulator;
                controllerStats[0].currentMonthProgrammedRunTimeAccumulator += controllerStats[i].currentMonthProgrammedRunTimeAccumulator;

                // The bound comes from the controller's own array, so slot 0's arrays must be at
                // least that long.
                for (int j = 0; j < controllerStats[i].appliedGallonTotals.length; ++j) {
                    controllerStats[0].appliedGallonTotals[j] += controllerStats[i].appliedGallonTotals[j];
                    controllerStats[0].appliedRuntimeTotals[j] += controllerStats[i].appliedRuntimeTotals[j];
                    controllerStats[0].programmedGallonTotals[j] += controllerStats[i].programmedGallonTotals[j];
                    controllerStats[0].programmedRuntimeTotals[j] += controllerStats[i].programmedRuntimeTotals[j];
                }
            }
        }
    }

    @Override
    public RBControllerStats[] getStats() {
        return controllerStats;
    }

    @Override
    public RBController getController() {
        // Returns null rather than the controller field that loadController fills.
        return null;
    }

    @Override
    public void loadController(long controllerLocalId) {
        controller.setControllerInfo(new RBControllerInfo());

        final Calendar now = Calendar.getInstance();
        // Calendar months are zero-based, so 6 is July; milliseconds keep the current time's
        // value.
        now.set(Calendar.YEAR, 2017);
        now.set(Calendar.MONTH, 6);
        now.set(Calendar.DAY_OF_MONTH, 17);
        now.set(Calendar.HOUR_OF_DAY, 10);
        now.set(Calendar.MINUTE, 45);
        now.set(Calendar.SECOND, 0);
        controller.getControllerInfo().setDate(BigInteger.valueOf(now.getTimeInMillis()));

        view.onControllerLoaded(controller);
    }

    @Override
    public void loadStatistics() {
        final int[] appliedRuntimesToAdd = new int[24];
        final int[] programmedRuntimeToAdd = new int[24];

        for (int i = 0; i < 24; ++i) {
            // For example, hour 0 gets 100 + 1 * 10 = 110 and hour 23 gets 100 + 24 * 10 = 340.
            appliedRuntimesToAdd[i] = 100 + (i + 1) * 10;
            programmedRuntimeToAdd[i] = 100 + (i + 1) * 20;
        }

        controllerStats = new RBControllerStats[9];
        for (int i = 1; i < 5; ++i) {
            controllerStats[i] = new RBControllerStats();
            controllerStats[i].currentMonthProgrammedRunTimeAccumulator = 300;
            controllerStats[i].currentMonthAppliedRunTimeAccumulator = 250;
            // All four slots share these same two array objects, so a change to one changes them
            // all.
            controllerStats[i].appliedRuntimeTotals = appliedRuntimesToAdd;
            controllerStats[i].programmedRuntimeTotals = programmedRuntimeToAdd;
        }

        // With four slots at 250 each, the applied run-time total comes to 1000, and the
        // programmed total to 1200.
        computeTotals();

        view.onStatsLoaded(controllerStats, false);
    }
}
