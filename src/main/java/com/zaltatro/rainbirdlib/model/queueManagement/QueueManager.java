/*
 * Declares the queue operations an implementation provides: ordering start times for a date,
 * finding a station's next or last QueueEvent, and adding, clearing, listing and searching a
 * simulated calendar queue of QueueEvent objects.
 */
package com.zaltatro.rainbirdlib.model.queueManagement;

import com.zaltatro.rainbirdlib.model.RBStartTime;

import org.joda.time.DateTime;

import java.util.ArrayList;

public interface QueueManager {

	public abstract ArrayList<RBStartTime> orderedStartTimesByDate(DateTime date);
	public abstract QueueEvent nextQueueEventForStation(long stationId);
	public abstract QueueEvent lastEventForStation(long stationId);
	public abstract void addSimulatedQueueEvent (long programId, DateTime startTime, long totalDuration, long controllerId, int streamId);
	public abstract void addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(DateTime date);
	public abstract void clearSimulatedCalendarQueue();
	public abstract int indexOfClosestSimulatedCalendarQueueEvent (final DateTime date);
	public abstract ArrayList<QueueEvent> getSimulatedCalendarQueue();

}
