/*
 * One entry of a manual queue, holding station, remaining time and an active flag. It is built
 * from either of two controller queue responses or from plain values. Equality and hash use the
 * station only.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.ST8QueueCommandResponse;

public class ManualQueueEntry {
    public int station;
    public int remainingTime;
    /**
     * Only the two response constructors set it; the two-value constructor leaves it false.
     */
    public boolean isActiveIrrigation = false;

    public ManualQueueEntry(MeQueueCommandResponse response) {
        station = response.stationNum;
        remainingTime = response.runTime;
        isActiveIrrigation = response.isActiveIrrigation;
    }

    public ManualQueueEntry(ST8QueueCommandResponse response) {
        remainingTime = response.getRemainingTime();
        isActiveIrrigation = response.isActiveIrrigation;
        station = response.getStation();
    }

    public ManualQueueEntry(int station, int remainingTime) {
        this.station = station;
        this.remainingTime = remainingTime;
    }

    /**
     * Entries for the same station are equal even when their remaining time or active flag differ,
     * so collections treat them as one entry per station.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ManualQueueEntry) {
            ManualQueueEntry queueEntry = (ManualQueueEntry) o;
            return this.station == queueEntry.station;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only station, matching equals: station 3 hashes to 17 * 31 + 3 = 530.
        int result = 17;
        result = 31 * result + station;
        return result;
    }
}
