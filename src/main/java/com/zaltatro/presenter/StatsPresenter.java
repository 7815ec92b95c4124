/*
 * Declares what a statistics screen needs from its presenter: the controller, its stats, and calls
 * to load both.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerStats;

public interface StatsPresenter {

	RBController getController();

	RBControllerStats[] getStats();


	public void loadController(long controllerId);

	public void loadStatistics();

	}
