/*
 * Station that carries its own schedule, exposed through RBScheduleObject: a frequency, a list of
 * start times and a seasonal adjustment. A start time equal to START_OFF counts as off; the
 * valid-start list, the display string and the first-invalid lookup all test that marker, and
 * disable sets it on every start. copyScheduleFrom deletes this station's stored frequency and
 * start times and creates new database rows from another station's values.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.database.FrequencyRBDataSource;
import com.zaltatro.rainbirdlib.database.StartTimeRBDataSource;

import java.io.Serializable;
import java.util.ArrayList;

public class RBRZXStation extends RBStation implements RBScheduleObject,
		Serializable {

	/**
	 * 1440 minutes is a full day after midnight, a value used here to mark a start as off.
	 */
	public static int START_OFF = 1440;

	public RBFrequency frequency;
	public ArrayList<RBStartTime> startTimes;
	public int seasonalAdjust;

	@Override
	public RBFrequency getFrequency() {
		return frequency;
	}


	@Override
	public ArrayList<RBStartTime> getStartTimes() {
		// Created on first use, so callers always get a list.
		if (this.startTimes == null) {
			this.startTimes = new ArrayList<RBStartTime>();
		}

		return startTimes;
	}

	@Override
	public void setFrequency(RBFrequency frequency) {
		this.frequency = frequency;
	}

	@Override
	public void setStartTimes(ArrayList<RBStartTime> startTimes) {
		this.startTimes = startTimes;
	}

	@Override
	public int getSeasonalAdjust() {
		return seasonalAdjust;
	}

	@Override
	public void setSeasonalAdjust(int seasonalAdjust) {
		this.seasonalAdjust = seasonalAdjust;
	}

	@Override
	public String getStartTimeString(boolean includeSeconds) {
		// Zero valid starts give an empty string and one gives its formatted time; several give
		// the localized multipleStarts text when includeSeconds is false, otherwise every time
		// joined by commas.
		if (getVaildStartTimes().size() == 0) {
			return "";
		} else if (getVaildStartTimes().size() == 1) {
			return getVaildStartTimes().get(0).toString();
		} else {
			if (includeSeconds == false) {
				return ZaltaTroApplication.getContext().getString(
						R.string.multipleStarts);
			} else {
				StringBuilder sb = new StringBuilder();
				for (RBStartTime st : getVaildStartTimes()) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(st.toString());
				}

				return sb.toString();
			}
		}
	}

	@Override
	public ArrayList<RBStartTime> getVaildStartTimes() {
		ArrayList<RBStartTime> validStarts = new ArrayList<RBStartTime>();
		for (RBStartTime startTime : getStartTimes()) {
			if (startTime.getMinutesFromMidnight() != START_OFF) {
				validStarts.add(startTime);
			}
		}

		return validStarts;
	}

	@Override
	public boolean scheduleIsValid() {
		// Always false for this station type.
		return false;
	}

	@Override
	public RBStartTime getFirstInvalidStartTime() {
		for (RBStartTime startTime : getStartTimes()) {
			if (startTime.getMinutesFromMidnight() == START_OFF) {
				return startTime;
			}
		}

		return null;
	}

	@Override
	public void disable() {
		for (RBStartTime startTime : getStartTimes()) {
			startTime.setMinutesFromMidnight(START_OFF);
		}

		// Along with turning every start off, run time is put back to the scheduled run time and
		// the station is disabled.
		setRunTime(getScheduledRunTime());

		setEnabled(false);
	}

	public void copyScheduleFrom(RBRZXStation stationToCopyFrom) {
		RBFrequency sourceFrequency = stationToCopyFrom.getFrequency();
		setRunTime(stationToCopyFrom.getRunTime());
		setScheduledRunTime(stationToCopyFrom.getRunTime());
		ArrayList<RBStartTime> sourceStartTimes = stationToCopyFrom
				.getStartTimes();
		StartTimeRBDataSource startTimeDS = new StartTimeRBDataSource();

		// Delete start times in database
		int frequencyCount = getStartTimes().size();
		setWeatherCorrectionEnabled(stationToCopyFrom
				.isWeatherCorrectionEnabled());
		for (int i = 0; i < frequencyCount; ++i) {
			RBStartTime startTime = startTimes.get(i);
			if (startTime.getId() != 0) {
				startTimeDS.deleteStartTime(startTime);
			}
		}

		// Delete frequency in database
		FrequencyRBDataSource frequencyDS = new FrequencyRBDataSource();
		frequencyDS.deleteFrequency(frequency);

		// The new frequency copies the source's type, remaining, cyclic and custom days, soil type
		// value and flow settings, but is linked to this station's id with 0 in the id argument
		// before it.
		frequency = frequencyDS.createFrequency(sourceFrequency.getType(),
				sourceFrequency.getDaysRemaining(),
				sourceFrequency.getCyclicDays(),
				sourceFrequency.getCustomDays(), 0, getId(),
				sourceFrequency.soil.Type.value, sourceFrequency.flowRate,
				sourceFrequency.flowUnit);

		startTimes = new ArrayList<RBStartTime>();
		frequencyCount = sourceStartTimes.size();
		// Each source start is recreated for this station's id with its minutes from midnight.
		for (int i = 0; i < frequencyCount; ++i) {
			RBStartTime startTime = sourceStartTimes.get(i);
			startTime = startTimeDS.createStartTime(
					startTime.getMinutesFromMidnight(), getId(), 0);
			startTimes.add(startTime);
		}
	}
}
