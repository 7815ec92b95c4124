/*
 * Operations a remote-control screen uses to load a controller, pick, start and stop stations, and
 * see which are running.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBStation;

public interface RemotePresenter {

	void updateStations();

	boolean onStart();

	void onStop();

    long getControllerId();
    void onRefreshStations();

        void onLoadController(long id);
	void onStationSelected(RBStation selectedStation);
	void loadActiveStations();
}
