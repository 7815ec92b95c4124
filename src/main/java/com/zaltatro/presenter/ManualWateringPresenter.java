/*
 * Declares what a manual-watering screen can ask for: load a controller and its queue, build queue
 * entries, and start or stop watering.
 */
package com.zaltatro.presenter;

import java.util.LinkedList;

public interface ManualWateringPresenter
{
    void refresh();

    void start(LinkedList<ManualQueueEntry> stations);

    void stop();

    void loadWatering();

    String getStationDurationString(int position);

    long getControllerId();

    void loadController(long controllerId);

    ManualQueueEntry addQueueEntry(int stationNumber);
}
