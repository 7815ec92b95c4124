/*
 * Start time of a program or station kept as minutes from midnight, ordered by that value and
 * shown as a time string formatted for the default locale.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.utilities.StringUtils;

import org.joda.time.DateTime;

import org.joda.time.base.AbstractInstant;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RBStartTime extends RBDataModel implements Comparable<RBStartTime>, Serializable {

	public int getMinutesFromMidnight() {
		return minutesFromMidnight;
	}

	/**
	 * @return the programId
	 */
	public long getProgramId() {
		return programId;
	}

	/**
	 * @return the stationId
	 */
	public long getStationId() {
		return stationId;
	}

	/**
	 * @param programId the programId to set
	 */
	public void setProgramId(long programId) {
		this.programId = programId;
	}

	/**
	 * @param stationId the stationId to set
	 */
	public void setStationId(long stationId) {
		this.stationId = stationId;
	}

	public long programId;
	
	public long stationId;

	public int minutesFromMidnight;

	@Override
	public int compareTo(RBStartTime arg0) {
		// Ascending by minutes from midnight; 360 against 390 gives -30, and Collections.sort in
		// orderedStartTimesByDate relies on this order.
		return this.minutesFromMidnight - arg0.getMinutesFromMidnight();
	}
	
	/**
	 * Returns the Hour Part of minutes from Midnight
	 * @return
	 */
	public int getHour(){
		return minutesFromMidnight/60;
	}
	
	/**
	 * Returns the Minutes part of minutes from Midnight
	 * @return
	 */
	public int getMinute(){
		return minutesFromMidnight%60;
	}

	@Override
	public String toString() {
		int hours = minutesFromMidnight / 60;
		int minutes = minutesFromMidnight % 60;

		// Hours of 24 or more map to 0, so the off marker 1440 prints as midnight.
		if (hours >= 24) {
			hours = 0;
		}
		
		AbstractInstant date;
        try {
            // Places the time on today's date; if withTime throws because that hour can't be set,
            // hour 3 with the same minutes is used.
            date = DateTime.now().withTime(hours, minutes, 0, 0);
        } catch (Exception e) {
            date = DateTime.now().withTime(3, minutes, 0, 0);
        }

        // The pattern comes from StringUtils.getTimeFormat and is applied in the default locale.
        DateFormat df = new SimpleDateFormat(StringUtils.getTimeFormat(), Locale.getDefault());

		return df.format(date.toDate());
	}

	public void setMinutesFromMidnight(int minutesFromMidnight) {
		this.minutesFromMidnight = minutesFromMidnight;
	}

}
