/*
 * Models a controller whose watering is organised into programs, each holding per-station run
 * times and start times. Start times from enabled programs whose frequency includes a date are
 * sorted and turned into simulated queue events, and each event is pushed past existing events it
 * overlaps. lastQueueEventForProgram and nextQueueEventForProgram call calculateSchedule and then
 * scan the simulated queue relative to the controller's own date and clock. The program list is
 * created lazily by getPrograms and shared by the lookups, the schedule code, the flow checks,
 * serialization and station removal, which saves each changed program and notifies
 * ControllerManager.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.model.queueManagement.QueueEvent;
import com.zaltatro.rainbirdlib.utilities.ArrayUtilities;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import org.joda.time.ReadableInstant;
import org.joda.time.ReadableInterval;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RBProgramBasedController extends RBController implements Serializable {

	public interface Predicate<T> {
		boolean apply(T type);
	}

	/**
	 * Returns a new list of the elements of target that pass predicate, in iteration order,
	 * leaving target unchanged; nextQueueEventForProgram uses it to pick one program's events from
	 * the simulated queue.
	 */
	public static <T> Collection<T> filter(Collection<T> target, Predicate<T> predicate) {
		Collection<T> result = new ArrayList<T>();
		for (T element : target) {
			if (predicate.apply(element)) {
				result.add(element);
			}
		}
		return result;
	}

	public static final String TAG = "RBProgramBasedController";
	/**
	 * Null until getPrograms first runs, which creates it.
	 */
	public ArrayList<RBProgram> programs;

	/**
	 * True when every station program with a positive run time points at a station whose flow is
	 * learned; run times of 0 and station ids not found on this controller are ignored, so a
	 * program with only those returns true.
	 */
	private boolean isFlowLearnedForAllStationsWithRunTime(RBProgram program) {
		for (int i = 0; i < program.getStationProgramList().size(); ++i) {
			RBStationProgram sp = program.getStationProgramList().get(i);
			if (sp.getRunTime() > 0) {
				RBStation station = this.getStationWithId(sp.getStationId());
				if (station != null) {
					if (station.getFlow().flowLearned == false) {
						return false;
					}
				}
			}
		}

		// If we get here all stations must have learned flow
		return true;
	}

	@Override
	public void addSimulatedQueueEvent(long startMinutes, DateTime date,
			long programId, long stationId, int totalTime) {
		RBProgram program = this.getProgramWithId(programId);
		// One queue event is made per station program with a positive run time, all sharing the
		// same start and using the program's adjusted run time for that station.
		for (RBStationProgram station : program.getStationProgramList()) {
			if (station.getRunTime() > 0) {
				// Hour of the start time on the adjacent days and on the given day
				int[] count = {
						date.withTimeAtStartOfDay().plusDays(1).plusMinutes((int) startMinutes).getHourOfDay(),
						date.withTimeAtStartOfDay().plusMinutes((int) startMinutes).getHourOfDay(),
						date.withTimeAtStartOfDay().minusDays(1).plusMinutes((int) startMinutes).getHourOfDay() };

				DateTime startDate = date.withTimeAtStartOfDay().plusMinutes((int) startMinutes);

				try {
					// The hour comes from ArrayUtilities.mode over the three hours above; for a
					// start at 390 minutes on ordinary days count is {6, 6, 6} and the start
					// becomes 06:30. If that throws, hour 3 is used with the same minutes.
					startDate = startDate.withHourOfDay(ArrayUtilities.mode(count));
				} catch (Exception e) {
					startDate = startDate.withHourOfDay(3);
				}

				DateTime currentDate;
				try {
					// Controller time is minutes from midnight, split into hour and minute;
					// withTime throws when that hour can't be set on the date, for example 24 or
					// more, and the fallback then uses hour 3 with the same minute.
					currentDate = getControllerInfo().getDateAsDateTime().withTime((int) getControllerInfo().getTime() / 60, (int) getControllerInfo().getTime() % 60, 0, 0);
				} catch (Exception e) {
					currentDate = getControllerInfo().getDateAsDateTime().withTime(3, (int) getControllerInfo().getTime() % 60, 0, 0);
				}

				QueueEvent queueEvent = new QueueEvent(controllerInfo.controllerId, currentDate, startDate, programId, station.getStationId(), program.getAdjustedRunTime(station.getRunTime()));

				if (!getSimulatedCalendarQueue().isEmpty()) {
					ArrayList<QueueEvent> deletedQueueEvents = new ArrayList<QueueEvent>(
							getSimulatedCalendarQueue());

					// Walks a copy of the queue in order; when the new event's start or end falls
					// inside an existing event's interval (start included, end excluded), its
					// start moves to that event's end, so an existing 06:00 to 06:20 event moves a
					// new 06:10 start to 06:20.
					for (QueueEvent de : deletedQueueEvents) {
						ReadableInterval deletedRange = new Interval(
								de.getOriginalScheduledStartDate(),
								de.getOriginalScheduledEndDate());

						if (deletedRange.contains(queueEvent
								.getOriginalScheduledStartDate())
								|| deletedRange.contains(queueEvent
										.getOriginalScheduledEndDate())) {

							queueEvent.setOriginalScheduledStartDate(de
									.getOriginalScheduledEndDate());
						}
					}
				}

				getSimulatedCalendarQueue().add(queueEvent);
			}
		}
	}

	@Override
	public void addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(
			DateTime date) {

		// Start times arrive sorted by minutes from midnight, so events are queued in that order
		// and later ones are pushed past those already queued; a program whose adjusted total time
		// is 0 adds nothing.
		for (RBStartTime startTime : this.orderedStartTimesByDate(date)) {
			RBProgram program = this.getProgramWithId(startTime.getProgramId());
			if (program.getAdjustedTotalTime() > 0) {
				addSimulatedQueueEvent(startTime.getMinutesFromMidnight(),
						date, startTime.getProgramId(), startTime.getStationId(),
						this.getProgramWithId(startTime.getProgramId())
								.getAdjustedTotalTime());
			}
		}
	}



	@Override
	public SerializedRBController getAsSerializedController() {
		SerializedRBController serialized = super.getAsSerializedController();
		// Names are keyed by program number as a string and empty names are skipped;
		// setFromSerializedController reads them back by the same key.
		HashMap<String, String> names = new HashMap<String, String>();
		for (RBProgram program : getPrograms()) {
			if (!program.getName().equals("")) {
				names.put(String.valueOf(program.getNumber()),
						program.getName());
			}
		}
		serialized.setCustomProgramNames(names);
		serialized.setSerialNumber(getSerialNumber());

		return serialized;
	}

	/**
	 * Keeps the programs whose validRunTime is true, in list order.
	 */
	public ArrayList<RBProgram> getEnabledPrograms() {
		ArrayList<RBProgram> enabledPrograms = new ArrayList<RBProgram>();

		for (RBProgram program : getPrograms()) {
			if (program.validRunTime()) {
				enabledPrograms.add(program);
			}
		}

		return enabledPrograms;
	}

	@Override
	public ArrayList<Module> getModules() {
		return super.getModules();
	}

	/**
	 * Linear search returning the first program with this id, or null when none matches.
	 */
	public RBProgram getProgramWithId(long programId) {
		for (RBProgram program : getPrograms()) {
			if (program.getId() == programId) {
				return program;
			}
		}

		return null;
	}

	public RBProgram getProgramWithNumber(int number) {
		for (RBProgram program : getPrograms()) {
			if (program.getNumber() == number) {
				return program;
			}
		}

		return null;
	}

	/**
	 * Creates the list on first use, so it never returns null; the returned list is the live
	 * field, not a copy.
	 */
	public ArrayList<RBProgram> getPrograms() {
		if (programs == null) {
			programs = new ArrayList<RBProgram>();
		}

		return programs;
	}

	/**
	 * Only an ESP_ME3 controller can return true, and it does so when every program passes
	 * isFlowLearnedForAllStationsWithRunTime, including when there are no programs; any other type
	 * returns false.
	 */
	public boolean isAllAvailableFlowLearned() {
		if (getType() == ControllerType.ESP_ME3) {
			for (int i = 0; i < programs.size(); ++i) {
				if (isFlowLearnedForAllStationsWithRunTime(programs.get(i))) {
				} else {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	public boolean isFlowLearned() {
		return partialFlowLearned();
	}

	public QueueEvent lastQueueEventForProgram(long programId) {
		QueueEvent retVal = null;

		ReadableInstant now;
		try {
			// now is the controller's date and clock time, with the same hour-3 fallback used when
			// building queue events.
			now = getControllerInfo().getDateAsDateTime().withTime((int) getControllerInfo().getTime() / 60, (int) getControllerInfo().getTime() % 60, 0, 0);
		} catch (Exception e) {
			now = getControllerInfo().getDateAsDateTime().withTime(3, (int) getControllerInfo().getTime() % 60, 0, 0);
		}


		calculateSchedule();

		ArrayList<QueueEvent> queueEvents = new ArrayList<QueueEvent>(
				getSimulatedCalendarQueue());

		// The queue is scanned in order and stops at the first event of this program that starts
		// after now; among earlier ones the latest start wins, and null means none had started by
		// now.
		for (QueueEvent queueEvent : queueEvents) {
			if (queueEvent.getProgram() == programId) {
				if (queueEvent.getOriginalScheduledStartDate().getMillis() > now
						.getMillis()) {
					break;
				}
				if (retVal == null
						|| queueEvent.getOriginalScheduledStartDate()
								.getMillis() > retVal.getOriginalScheduledStartDate()
								.getMillis()) {
					retVal = queueEvent;
				}
			}
		}

		return retVal;
	}

	public QueueEvent nextQueueEventForProgram(final long programId) {
		// Adjusted total time in minutes, later converted to milliseconds by
		// programCurrentlyRunning.
		long programTime = getProgramWithId(programId).getAdjustedTotalTime();
		int snoozeDays = getSnooze();
		long time = 0;

		DateTime controllerDate = getControllerInfo().getDateAsDateTime();

		// Controller is on snooze: use the end of the last snoozed day
		if (snoozeDays > 0) {
			if (snoozeDays > 1) {
				// A snooze of 3 moves the date 2 days ahead and takes 23:59 there; a snooze of 1
				// takes 23:59 today, so only events after the snooze qualify.
				controllerDate = controllerDate.plusDays(snoozeDays - 1);
			}
			time = controllerDate.withTime(23, 59, 0, 0).getMillis();
		} else {
			// controller not on snooze
            try {
                time = controllerDate.withTime((int) getControllerInfo().getTime() / 60, (int) getControllerInfo().getTime() % 60, 0, 0).getMillis();
            } catch (Exception e) {
                time = controllerDate.withTime(3, (int) getControllerInfo().getTime() % 60, 0, 0).getMillis();
            }
		}

		calculateSchedule();

		// Loop for programId's simulated calendar queue based on current calculated schedule's queue
		final DateTime finalControllerDate = controllerDate;
		final long finalTime = time;
		for (QueueEvent qEvent : filter(getSimulatedCalendarQueue(), new Predicate<QueueEvent>() {
			@Override
			public boolean apply(QueueEvent type) {
				return (type.getProgram() == programId);
			}
		})) {
			// Returns the first event of this program, in queue order, that starts and ends after
			// the reference time and is not flagged by programCurrentlyRunning; null when none
			// qualifies.
			if (finalTime < qEvent.getOriginalScheduledStartDate().getMillis()
					&& finalTime < qEvent.getOriginalScheduledEndDate()
							.getMillis()) {
				// Skip the event if its program is currently running
				if (!programCurrentlyRunning(qEvent, finalControllerDate, finalTime, programTime)) {
					return qEvent;
				}
			}
		}
		return null;
	}

	@Override
	public ArrayList<RBStartTime> orderedStartTimesByDate(DateTime date) {
		// Collects valid start times of enabled programs whose frequency includes date, judged
		// against the controller's date, then sorts them by minutes from midnight through
		// RBStartTime.compareTo.
		ArrayList<RBStartTime> startTimes = new ArrayList<RBStartTime>();

		for (RBProgram program : getEnabledPrograms()) {
			if (program.getFrequency().includesDateComponents(date,
					getControllerInfo().getDateAsDateTime())) {
				startTimes.addAll(program.getVaildStartTimes());
			}
		}

		Collections.sort(startTimes);

		return startTimes;
	}

    // Check if queue for a program is currently running.
    public boolean programCurrentlyRunning(QueueEvent qEvent, DateTime currentControllerDate, long currentControllerTime, long programTime) {
        // Uses the event's last start date rather than its scheduled start.
        DateTime startDate = qEvent.getLastStartDate();

        //Return false if program is not currently running (i.e. day and month do not match)
        if (startDate.dayOfMonth().get() != currentControllerDate.dayOfMonth().get()
            || startDate.monthOfYear().get() != currentControllerDate.monthOfYear().get()) {
            return false;
        }

        long qEventStartDate = startDate.getMillis();


        // programTime is minutes, turned into milliseconds, and both bounds are exclusive: a last
        // start of 06:00 with programTime 30 gives true only strictly between 06:00 and 06:30.
        if (currentControllerTime > qEventStartDate && currentControllerTime < qEventStartDate + programTime*60*1000) {
            return true;
        } else {
            return false;
        }
    }


	/**
	 * Rebuilds every program's station list without the given station, saves each program through
	 * ProgramRBDataSource, swaps in the new program list, marks the controller as needing update
	 * and passes it to ControllerManager.
	 */
	public void removeStationFromPrograms(long stationId) {
		ArrayList<RBProgram> newPrograms = new ArrayList<RBProgram>();
		for (RBProgram program : getPrograms()) {
			ArrayList<RBStationProgram> newStationPrograms = new ArrayList<RBStationProgram>();
			for (RBStationProgram stationProgram : program
					.getStationProgramList()) {
				if (stationProgram.stationId != stationId) {
					newStationPrograms.add(stationProgram);
				}
			}
			program.getStationProgramList().clear();
			program.setStations(newStationPrograms);
			new ProgramRBDataSource().updateProgram(program);
			newPrograms.add(program);
		}
		// Clearing the current list does not affect newPrograms, which is a separate list holding
		// the same program objects.
		getPrograms().clear();
		setPrograms(newPrograms);
		needsUpdate = true;
		ControllerManager.getInstance().updateStationsAndPrograms(this);
	}

	@Override
	public void setFromSerializedController(SerializedRBController controller)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Superclass state is restored first, so the program list is in place before names are
		// applied.
		super.setFromSerializedController(controller);
		setSerialNumber(controller.getSerialNumber());
		Iterator<Map.Entry<String, String>> entries = controller
				.getCustomProgramNames().entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			// Each name goes to the program with the matching number, so that program must already
			// be in getPrograms.
			getProgramWithNumber(Integer.valueOf(entry.getKey())).setName(
					entry.getValue());
		}
	}

	public void setPrograms(ArrayList<RBProgram> programs) {
		this.programs = programs;
	}

}
