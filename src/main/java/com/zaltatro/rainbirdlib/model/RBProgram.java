/*
 * Holds one program's schedule (frequency, a set of start-time slots and per-station run times)
 * and provides the checks and edits the library applies to it. A start slot counts as unused when
 * its minutes equal START_OFF. Most methods read or write that marker: disable, reset, isReset,
 * the validity checks and the string builders. setStations keeps station lists sorted by station
 * id, and copyFieldsTo and isDifferent pair start times and stations by index, so both programs
 * are expected to share slot order. Display strings take localized text from the application
 * context.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RBProgram extends RBDataModel implements RBScheduleObject,
		Serializable {
	private String name;
	private int number;
	/**
	 * Minutes value that marks a start-time slot as off; getVaildStartTimes,
	 * getFirstInvalidStartTime and orderStartTimes all test for it.
	 */
	public static int START_OFF = 65535;
	public static int ESP2_START_OFF = 1440;
	/**
	 * Passed with each run time to RBController.getAdjustedRunTime; reset() sets it to 100 and
	 * isReset() treats 100 as the default.
	 */
	private int seasonalAdjust;
	private RBFrequency frequency;
	private ArrayList<RBStartTime> startTimes;
	private ArrayList<RBStationProgram> stations;
	private String imageName;
	private int interOutputsDelay;
	private boolean weatherCorrectionEnabled;
	private int simulstationsMax;
	private int permanentDaysOff;
	private long controller;

	public RBProgram() {
	}

	/**
	 * Accepts any value below 1440, so 0..1439 pass while START_OFF (65535) and 1440 itself fail;
	 * negative values are not rejected here.
	 */
	public static boolean isValidStartTime(int minutes) {
		return minutes < MAX_START_TIME;
	}

	/**
	 * Writes into dest's existing frequency and list elements rather than replacing them, so dest
	 * must already have a frequency and its own lists. Lists are copied pairwise up to the shorter
	 * length: with 4 slots here and 3 in dest, the fourth is dropped and nothing is added. Number,
	 * controller, image, weather flag and station ids in dest are left untouched.
	 */
	public void copyFieldsTo(RBProgram dest) {
		dest.setName(this.getName());
		dest.setSeasonalAdjust(this.getSeasonalAdjust());
		dest.getFrequency().setType(this.getFrequency().getType());
		dest.getFrequency()
				.setCustomDays(this.getFrequency().getCustomDays());
		dest.getFrequency().setDaysRemaining(
				this.getFrequency().getDaysRemaining());
		dest.getFrequency().setCyclicDays(this.getFrequency().getCyclicDays());
		int i;
		for (i = 0; i < this.getStartTimes().size()
				&& i < dest.getStartTimes().size(); i++) {
			dest.getStartTimes()
					.get(i)
					.setMinutesFromMidnight(
							this.getStartTimes().get(i)
									.getMinutesFromMidnight());
		}
		for (i = 0; i < this.getStationProgramList().size()
				&& i < dest.getStationProgramList().size(); i++) {
			dest.getStationProgramList()
					.get(i)
					.setRunTime(this.getStationProgramList().get(i).getRunTime());
		}
		dest.setInterOutputsDelay(this.getInterOutputsDelay());
	}

	/**
	 * Turns every slot off but keeps run times and frequency, so afterwards getVaildStartTimes is
	 * empty and scheduleIsValid returns false.
	 */
	@Override
	public void disable() {
		for (RBStartTime startTime : this.getStartTimes()) {
			startTime.setMinutesFromMidnight(START_OFF);
		}
	}

	/**
	 * Produces one formatted line per station with a positive run time, newline-separated with no
	 * trailing newline. The result is empty if no station has a positive time.
	 */
	public String getActualRunTimesString() {
		StringBuilder sb = new StringBuilder();
		for (RBStationProgram station : this.getStationProgramList()) {
			if (station.getRunTime() > 0) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(StringUtils.formatRunTimeStr(station.getRunTime()));
			}
		}
		return sb.toString();
	}

	/**
	 * Raw sum of all station run times, with no seasonal adjustment.
	 */
	public int getActualTotalTime() {
		int total = 0;
		for (RBStationProgram station : this.getStationProgramList()) {
			total += station.getRunTime();
		}
		return total;
	}

	public int getAdjustedRunTime(int runTime) {
		return RBController.getAdjustedRunTime(runTime, this.seasonalAdjust);
	}

	/**
	 * Uses the same layout as getActualRunTimesString, but each value passes through the seasonal
	 * adjustment. Stations are still filtered on their unadjusted run time.
	 */
	public String getAdjustedRunTimesString() {
		StringBuilder sb = new StringBuilder();
		for (RBStationProgram station : this.getStationProgramList()) {
			if (station.getRunTime() > 0) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(StringUtils.formatRunTimeStr(getAdjustedRunTime(station
						.getRunTime())));
			}
		}
		return sb.toString();
	}

	/**
	 * Adjusts each station's time separately and then sums the results.
	 */
	public int getAdjustedTotalTime() {
		int total = 0;
		for (RBStationProgram station : this.getStationProgramList()) {
			total += getAdjustedRunTime(station.getRunTime());
		}
		return total;
	}

	public long getController() {
		return controller;
	}

	/**
	 * Program number is 1-based: number 1 reads index 0 of the default names array, and 0 or a
	 * number past the array's length throws ArrayIndexOutOfBoundsException.
	 */
	public String getDefaultName() {
		return ZaltaTroApplication.getContext().getResources()
				.getStringArray(R.array.defaultNames)[getNumber() - 1];
	}

	/**
	 * Returns the first off slot in list order, so a caller can fill it with a new start; null
	 * means every slot is in use.
	 */
	@Override
	public RBStartTime getFirstInvalidStartTime() {
		for (RBStartTime startTime : this.getStartTimes()) {
			if (startTime.getMinutesFromMidnight() == RBProgram.START_OFF) {
				return startTime;
			}
		}
		return null;
	}

	@Override
	public RBFrequency getFrequency() {
		return this.frequency;
	}

	public String getImageName() {
		return imageName;
	}

	public int getInterOutputsDelay() {
		return interOutputsDelay;
	}

	public String getName() {
		return this.name;
	}

	public int getNumber() {
		return this.number;
	}

	public int getPermanentDaysOff() {
		return permanentDaysOff;
	}

	@Override
	public int getSeasonalAdjust() {
		return this.seasonalAdjust;
	}

	public int getSimulstationsMax() {
		return this.simulstationsMax;
	}

	/**
	 * Zero valid starts give an empty string and one gives its own text. Several give a
	 * comma-separated list when listAll is true, otherwise the localized multiple-starts label.
	 */
	@Override
	public String getStartTimeString(boolean listAll) {
		String startTimeString = "";
		if (this.getVaildStartTimes().size() == 0) {
			startTimeString = "";
		} else if (this.getVaildStartTimes().size() == 1) {
			startTimeString = this.getVaildStartTimes().get(0).toString();
		} else if (listAll) {
			StringBuilder sb = new StringBuilder();
			for (RBStartTime startTime : this.getVaildStartTimes()) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(startTime.toString());
			}
			startTimeString = sb.toString();
		} else {
			startTimeString = ZaltaTroApplication
					.getContext()
					.getString(R.string.multipleStarts);
		}
		return startTimeString;
	}

	/**
	 * Creates an empty list on first use so this never returns null; the stored list itself is
	 * returned, so changing it changes this program.
	 */
	@Override
	public ArrayList<RBStartTime> getStartTimes() {
		if (this.startTimes == null) {
			this.startTimes = new ArrayList<RBStartTime>();
		}
		return this.startTimes;
	}

	/**
	 * For each station with a positive run time, a stored station record's name wins; otherwise
	 * the label is the zone text plus the controller's station entry; otherwise the bare zone
	 * text. Each label is truncated to 15 characters and lines are newline-joined. A new data
	 * source is built and queried for every listed station.
	 */
	public String getStationLabelsString(RBController controller) {
		StringBuilder sb = new StringBuilder();
		for (RBStationProgram station : this.getStationProgramList()) {
			if (station.getRunTime() > 0) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				String stationName = ZaltaTroApplication.getContext()
						.getString(R.string.zone);
				StationRBDataSource stationDataSource = new StationRBDataSource();
				RBStation stationProperties = stationDataSource
						.getStationWithId(station.getStationId(), true);
				if (controller != null
						&& controller.getStationWithId(station.getStationId()) != null) {
					stationName = ZaltaTroApplication.getContext().getString(
							R.string.zone)
							+ " "
							+ controller.getStationWithId(station
									.getStationId());
				}
				// Checked after the controller branch so a stored name overrides it.
				if (stationProperties != null) {
					stationName = stationProperties.getName();
				}
				sb.append(StringUtils.truncate(stationName, 15, true));
			}
		}
		return sb.toString();
	}

	/**
	 * Linear search; returns the first matching entry or null.
	 */
	public RBStationProgram getStationProgramForStationId(long stationId) {
		for (RBStationProgram station : this.getStationProgramList()) {
			if (station.getStationId() == stationId) {
				return station;
			}
		}
		return null;
	}

	/**
	 * Unlike getStartTimes, no empty list is created; this returns whatever setStations stored.
	 */
	public ArrayList<RBStationProgram> getStationProgramList() {
		return this.stations;
	}

	public ArrayList<RBStationProgram> getStationsWithRunTimes() {
		ArrayList<RBStationProgram> stationList = new ArrayList<RBStationProgram>();
		for (RBStationProgram station : this.getStationProgramList()) {
			if (station.getRunTime() > 0) {
				stationList.add(station);
			}
		}
		return stationList;
	}

	/**
	 * Keeps list order and drops off slots; the list is new on each call, but its elements are the
	 * program's own start-time objects.
	 */
	@Override
	public ArrayList<RBStartTime> getVaildStartTimes() {
		ArrayList<RBStartTime> startTimes = new ArrayList<RBStartTime>();
		for (RBStartTime startTime : this.getStartTimes()) {
			if (startTime.getMinutesFromMidnight() != RBProgram.START_OFF) {
				startTimes.add(startTime);
			}
		}
		return startTimes;
	}

	/**
	 * Compares schedule settings only, so name, number and image are ignored. Custom days are
	 * compared as the integer value of their hex form. Start and run times are matched by index up
	 * to the shorter list, so programs differing only in list length count as equal.
	 */
	public boolean isDifferent(RBProgram program) {
		if (this.getInterOutputsDelay() != program.getInterOutputsDelay()
				|| this.getSeasonalAdjust() != program.getSeasonalAdjust()
				|| !this.getFrequency().getType()
						.equals(program.getFrequency().getType())
				|| Integer.parseInt(BitParsingUtility
						.booleanArrayToHexString(this.getFrequency()
								.getCustomDays()), 16) != Integer
						.parseInt(BitParsingUtility
								.booleanArrayToHexString(program.getFrequency()
										.getCustomDays()), 16)
				|| this.getFrequency().getDaysRemaining() != program
						.getFrequency().getDaysRemaining()
				|| this.getFrequency().getCyclicDays() != program
						.getFrequency().getCyclicDays()) {
			return true;
		}
		int i;
		for (i = 0; i < this.getStartTimes().size()
				&& i < program.getStartTimes().size(); i++) {
			if (this.getStartTimes().get(i).getMinutesFromMidnight() != program
					.getStartTimes().get(i).getMinutesFromMidnight()) {
				return true;
			}
		}
		for (i = 0; i < this.getStationProgramList().size()
				&& i < program.getStationProgramList().size(); i++) {
			if (this.getStationProgramList().get(i).getRunTime() != program
					.getStationProgramList().get(i).getRunTime()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when every value reset() writes still holds: adjust 100, CUSTOM with no custom
	 * days, zero days remaining, cyclic days 1, zero delay, all starts off and all run times zero.
	 */
	public boolean isReset() {
		if (this.getSeasonalAdjust() != 100
				|| !this.getFrequency().getType()
						.equals(RBFrequency.FrequencyType.CUSTOM)
				|| Integer.parseInt(BitParsingUtility
						.booleanArrayToHexString(this.getFrequency()
								.getCustomDays()), 16) != 0
				|| this.getFrequency().getDaysRemaining() != 0
				|| this.getFrequency().getCyclicDays() != 1
				|| this.getInterOutputsDelay() != 0) {
			return false;
		}
		for (RBStartTime startTime : this.getStartTimes()) {
			if (startTime.getMinutesFromMidnight() != RBProgram.START_OFF) {
				return false;
			}
		}
		for (RBStationProgram station : this.getStationProgramList()) {
			if (station.getRunTime() != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isWeatherCorrectionEnabled() {
		return weatherCorrectionEnabled;
	}

	/**
	 * Bubble sort in ascending order; off slots hold 65535, the largest value, so they sink to the
	 * end. When two equal times become adjacent, the later one is turned off and sinks in later
	 * passes. Trace: 600, off, 300, 600 becomes 300, 600, off, off. Reads the field directly, so
	 * startTimes must already be set.
	 */
	public void orderStartTimes() {
		for (int i = this.startTimes.size() - 1; i > 0; i--) {
			for (int j = 0; j < i; j++) {
				int startTime1 = (this.startTimes.get(j)
						.getMinutesFromMidnight() == RBProgram.START_OFF) ? 65535
						: this.startTimes.get(j).getMinutesFromMidnight();
				int startTime2 = (this.startTimes.get(j + 1)
						.getMinutesFromMidnight() == RBProgram.START_OFF) ? 65535
						: this.startTimes.get(j + 1).getMinutesFromMidnight();
				if (startTime1 > startTime2) {
					this.startTimes.get(j)
							.setMinutesFromMidnight(
									(startTime2 == 65535) ? RBProgram.START_OFF
											: startTime2);
					this.startTimes
							.get(j + 1)
							.setMinutesFromMidnight(
									(startTime1 == 65535) ? RBProgram.START_OFF
											: startTime1);
				} else if (startTime1 == startTime2 && startTime1 != 65535) {
					// Duplicate start time: keep one and turn the other off
					this.startTimes.get(j).setMinutesFromMidnight(startTime2);
					this.startTimes
							.get(j + 1)
							.setMinutesFromMidnight(RBProgram.START_OFF);
				}
			}
		}
	}

	/**
	 * Produces the state isReset() checks for. Slots and stations stay in place with only their
	 * values cleared; name, number and weather flag are kept.
	 */
	public void reset() {
		this.setSeasonalAdjust(100);
		this.getFrequency().setType(RBFrequency.FrequencyType.CUSTOM);
		// "%02X" of 0 yields "00", so no custom day is set.
		this.getFrequency().setCustomDays(
				BitParsingUtility.getDaysSetBoolArrayFromHex(String.format(
						"%02X", 0)));
		this.getFrequency().setDaysRemaining(0);
		this.getFrequency().setCyclicDays(1);
		for (RBStartTime startTime : this.getStartTimes()) {
			startTime.setMinutesFromMidnight(RBProgram.START_OFF);
		}
		for (RBStationProgram station : this.getStationProgramList()) {
			station.setRunTime(0);
		}
		this.setInterOutputsDelay(0);
	}

	/**
	 * A valid schedule needs at least one custom day when the type is CUSTOM, at least one slot
	 * not off, and at least one station with a positive run time. Other frequency types skip the
	 * day check.
	 */
	@Override
	public boolean scheduleIsValid() {
		if (this.getFrequency().getType() == RBFrequency.FrequencyType.CUSTOM) {
			if (!this.getFrequency().customDaySet()) {
				return false;
			}
		}

		if (this.getVaildStartTimes().isEmpty()) {
			return false;
		}

		boolean validRunTimes = false;
		for (RBStationProgram station : this.getStationProgramList()) {
			if (station.getRunTime() > 0) {
				validRunTimes = true;
				break;
			}
		}

		return validRunTimes;
	}

	public void setController(long controller) {
		this.controller = controller;
	}

	@Override
	public void setFrequency(RBFrequency frequencyObject) {
		this.frequency = frequencyObject;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setInterOutputsDelay(int interOutputsDelay) {
		this.interOutputsDelay = interOutputsDelay;
	}

	public void setName(String programName) {
		this.name = programName;
	}

	public void setNumber(int programNumber) {
		this.number = programNumber;
	}

	public void setPermanentDaysOff(int permanentDaysOff) {
		this.permanentDaysOff = permanentDaysOff;
	}

	@Override
	public void setSeasonalAdjust(int seasonalAdjust) {
		this.seasonalAdjust = seasonalAdjust;
	}

	public void setSimulstationsMax(int simulstationsMax) {
		this.simulstationsMax = simulstationsMax;
	}

	@Override
	public void setStartTimes(ArrayList<RBStartTime> startTimes) {
		this.startTimes = startTimes;
	}

	/**
	 * Sorts the given list in place by ascending station id, which keeps the index pairing in
	 * copyFieldsTo and isDifferent aligned; null is stored without sorting.
	 */
	public void setStations(ArrayList<RBStationProgram> stations) {
		this.stations = stations;
		if (this.stations != null) {
			Collections.sort(this.stations, new Comparator<RBStationProgram>() {

				@Override
				public int compare(RBStationProgram lhs, RBStationProgram rhs) {
					return (int) (lhs.getStationId() - rhs.getStationId());
				}
			});
		}
	}

	@Override
	public void setWeatherCorrectionEnabled(boolean weatherCorrectionEnabled) {
		this.weatherCorrectionEnabled = weatherCorrectionEnabled;
	}

	/**
	 * Applies the same run-time test scheduleIsValid uses: true as soon as any station has a
	 * positive run time.
	 */
	public boolean validRunTime() {
		for (RBStationProgram station : this.getStationProgramList()) {
			if (station.getRunTime() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exclusive upper bound for isValidStartTime; 1440 equals 24 × 60 minutes.
	 */
	private static final int MAX_START_TIME = 1440;

}
