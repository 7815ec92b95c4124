/*
 * Operations a manual watering screen uses to start, stop and advance watering, queue programs or
 * timed stations, and read the queue and whether irrigation is running.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;

import java.util.ArrayList;

public interface ScheduleManualWateringPresenter
{
    void startWatering();

    void stopWatering();

    void advanceWatering();

    void clearQueue();

    void startProgramWatering(int programNumber);

    void refresh();

    void closeRelay();

    void setController(RBController controller);

    void queueProgram(int programNumber);

    void queueStation(int station, int duration);

    ArrayList<ManualQueueEntry> getControllerQueuedEntries();

    boolean getIrrigationActive();


}
